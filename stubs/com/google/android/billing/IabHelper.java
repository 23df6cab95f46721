// Stand-in for the in-app billing helper (billing services are not rebuilt): set-up succeeds,
// the store knows no product details, and no purchase is ever paid: a purchase flow ends as
// cancelled by the user.
package com.google.android.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_DISPOSED = -1009;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private boolean disposed;

    public IabHelper(Context context, String base64PublicKey) {
    }

    /**
     * Setup always succeeds at once here, where the real helper binds the billing service and may
     * report failure later.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(result(BILLING_RESPONSE_RESULT_OK));
    }

    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        if (disposed) {
            throw new IabException(result(IABHELPER_DISPOSED));
        }
        return new Inventory();
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
        try {
            listener.onQueryInventoryFinished(result(BILLING_RESPONSE_RESULT_OK), queryInventory(querySkuDetails, moreSkus));
        } catch (IabException e) {
            listener.onQueryInventoryFinished(e.getResult(), null);
        }
    }

    /**
     * Opens no purchase screen, unlike the real helper: every flow ends as cancelled by the user.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        listener.onIabPurchaseFinished(result(IABHELPER_USER_CANCELLED), null);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        listener.onConsumeFinished(purchase, result(disposed ? IABHELPER_DISPOSED : BILLING_RESPONSE_RESULT_OK));
    }

    public void dispose() {
        disposed = true;
    }

    private IabResult result(int response) {
        return new IabResult(response);
    }
}
