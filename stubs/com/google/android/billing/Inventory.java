// Stand-in for the billing helper's inventory. The billing stand-in's store knows no product
// details and holds no purchase, so every look-up finds nothing.
package com.google.android.billing;

public class Inventory {
    public SkuDetails getSkuDetails(String sku) {
        return null;
    }

    public boolean hasPurchase(String sku) {
        return false;
    }

    public Purchase getPurchase(String sku) {
        return null;
    }
}
