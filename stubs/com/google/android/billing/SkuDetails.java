// Stand-in for the billing helper's product details: the store's JSON for one product.
package com.google.android.billing;

public class SkuDetails {
    private final String json;

    public SkuDetails(String json) {
        this.json = json;
    }

    public String getJson() {
        return json;
    }
}
