// Stand-in for the billing helper's exception, carrying the failed result.
package com.google.android.billing;

public class IabException extends Exception {
    private final IabResult result;

    public IabException(IabResult result) {
        super(result.toString());
        this.result = result;
    }

    public IabResult getResult() {
        return result;
    }
}
