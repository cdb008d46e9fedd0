package io.mi.ra.kee.ui.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Billing stand-in written for this project. It reaches no store and answers unpaid: setup
 * succeeds, the inventory holds no purchase, every purchase flow ends cancelled, and consuming
 * fails because nothing is owned. It never makes a purchase succeed and keeps no key. Each answer
 * is given at once, on the caller's thread.
 */
public class BillingHelper {
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    /**
     * The key is not kept: no purchase is ever verified here.
     */
    public BillingHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(SetupListener listener) {
        listener.onSetupFinished(new BillingResult(RESULT_OK, "Setup successful."));
    }

    public void queryInventoryAsync(InventoryListener listener) throws AsyncInProgressException {
        listener.onQueryInventoryFinished(new BillingResult(RESULT_OK, "Inventory refresh successful."), new Inventory());
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseListener listener,
                                   String developerPayload) throws AsyncInProgressException {
        listener.onPurchaseFinished(new BillingResult(RESULT_USER_CANCELED, "Purchase cancelled: billing is not available."), null);
    }

    public void consumeAsync(Purchase purchase, ConsumeListener listener) throws AsyncInProgressException {
        listener.onConsumeFinished(purchase, new BillingResult(RESULT_ITEM_NOT_OWNED, "Item not owned."));
    }

    /**
     * No purchase screen is ever started, so no activity result is the helper's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
    }

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface ConsumeListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    /**
     * Thrown when another operation is still running. The stand-in answers each call at once, so
     * it never throws it.
     */
    public static class AsyncInProgressException extends Exception {
    }
}
