// Stand-in for an ad network's SDK (ad networks are not rebuilt): the result of a load.
package com.amoad;

public enum AdResult { Success, Failure, Empty }
