package io.mi.ra.kee.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import io.mi.ra.kee.ui.helper.BillingHelper;
import io.mi.ra.kee.ui.helper.BillingResult;
import io.mi.ra.kee.ui.helper.Purchase;

/**
 * What MartActivity and TrialActivity share: a BillingHelper set up with the screen and disposed
 * with it, purchases launched through it, and a failed or cancelled purchase shown as a toast.
 * The billing stand-in answers unpaid, so onPurchased never runs here.
 */
public abstract class StoreActivity extends ToolbarActivity {

    private static final int PURCHASE_REQUEST = 10002;

    private BillingHelper billingHelper;

    private final BillingHelper.PurchaseListener purchaseListener = new BillingHelper.PurchaseListener() {
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
            if (billingHelper == null) return;

            if (result.isFailure() || purchase == null) {
                showToast(result.getMessage());
                return;
            }
            onPurchased(purchase);
        }
    };

    /** Called for a purchase that went through. */
    protected abstract void onPurchased(Purchase purchase);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        billingHelper = new BillingHelper(this, "");
        billingHelper.startSetup(new BillingHelper.SetupListener() {
            public void onSetupFinished(BillingResult result) {
                if (result.isFailure()) {
                    showToast(result.getMessage());
                }
            }
        });
    }

    protected void purchase(String sku) {
        try {
            billingHelper.launchPurchaseFlow(this, sku, PURCHASE_REQUEST, purchaseListener, "");
        } catch (BillingHelper.AsyncInProgressException e) {
            showToast("Another purchase is in progress");
        }
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (billingHelper == null || !billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (billingHelper != null) {
            billingHelper.dispose();
            billingHelper = null;
        }
    }
}
