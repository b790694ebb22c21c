/*
 * Replacement for the publisher's SDK: in-app purchase. The billing service is a stand-in that
 * answers unpaid: no purchase or restore succeeds, and nothing here can make it paid.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.util.Log;

public class bfgPurchase {
    private static final String LOG_TAG = "bfgPurchase";
    private static final String PRODUCT_ID = "full_version";
    private static final bfgPurchase INSTANCE = new bfgPurchase();

    /** What the billing account has bought; the stand-in has bought nothing. */
    private boolean paid;

    public static bfgPurchase sharedInstance() {
        return INSTANCE;
    }

    public void setupService(Activity activity) {
        Log.d(LOG_TAG, "setupService");
    }

    /** True: billing is up. */
    public boolean startUsingService() {
        Log.d(LOG_TAG, "startUsingService");
        return true;
    }

    public void stopUsingService() {
        Log.d(LOG_TAG, "stopUsingService");
    }

    public void resumeUsingService() {
        Log.d(LOG_TAG, "resumeUsingService");
    }

    public void cleanupService() {
        Log.d(LOG_TAG, "cleanupService");
    }

    public boolean isPurchased() {
        return paid;
    }

    /** Asks the game to confirm: posts the ask-user notification with the product id. */
    public boolean beginPurchase() {
        bfgManager.post("NOTIFICATION_PURCHASE_ASKUSER", PRODUCT_ID);
        return true;
    }

    public void completePurchase(String productId) {
        Log.d(LOG_TAG, "completePurchase " + productId);
        bfgManager.post("NOTIFICATION_PURCHASE_STARTED", productId);
        bfgManager.post(paid ? "NOTIFICATION_PURCHASE_SUCCEEDED" : "NOTIFICATION_PURCHASE_FAILED", productId);
    }

    public void restorePurchase() {
        bfgManager.post(paid ? "NOTIFICATION_RESTORE_SUCCEEDED" : "NOTIFICATION_RESTORE_FAILED", PRODUCT_ID);
    }
}
