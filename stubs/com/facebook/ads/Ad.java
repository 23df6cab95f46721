// Stand-in for an ad network's SDK (ad networks are not rebuilt): what every ad has.
package com.facebook.ads;

public interface Ad {
    String getPlacementId();

    void loadAd();

    void destroy();
}
