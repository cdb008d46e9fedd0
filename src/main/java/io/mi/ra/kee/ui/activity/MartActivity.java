package io.mi.ra.kee.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.helper.BillingHelper;
import io.mi.ra.kee.ui.helper.BillingResult;
import io.mi.ra.kee.ui.helper.Purchase;

/**
 * The store opened by the design-purchase dialogs and the rate nag: the design editor, no ads, and
 * the subscription plans (TrialActivity). Purchases go through BillingHelper; a purchase that
 * succeeds unlocks its feature in SessionPrefs. The billing stand-in answers unpaid, so here every
 * purchase ends cancelled and nothing is unlocked.
 */
public class MartActivity extends ToolbarActivity {

    static final String SKU_DESIGN = "design_editor";
    static final String SKU_NO_ADS = "no_ads";
    private static final int PURCHASE_REQUEST = 10002;

    private BillingHelper billingHelper;

    BillingHelper.PurchaseListener purchaseListener = new BillingHelper.PurchaseListener() {
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
            if (billingHelper == null) return;

            if (result.isFailure() || purchase == null) {
                showToast(result.getMessage());
                return;
            }

            if (SKU_DESIGN.equals(purchase.getSku())) {
                MyApplication.getInstance().getHelper().saveDesignPurchase(purchase.getToken(), purchase.getOrderId(), purchase.getSku());
                MyApplication.getInstance().getHelper().setDesignPurchase("1");
            } else if (SKU_NO_ADS.equals(purchase.getSku())) {
                MyApplication.getInstance().getHelper().savePurchase(purchase.getToken(), purchase.getOrderId(), purchase.getSku());
                MyApplication.getInstance().getHelper().setNoAds("1");
            }
            showToast("Thank you for your purchase");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mart);
        enableBackNavigation();
        setActionBarTitle("Selnezo Mart");

        billingHelper = new BillingHelper(this, "");
        billingHelper.startSetup(new BillingHelper.SetupListener() {
            public void onSetupFinished(BillingResult result) {
                if (result.isFailure()) {
                    showToast(result.getMessage());
                }
            }
        });

        Button designButton = (Button) findViewById(R.id.btn_buy_design);
        designButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchase(SKU_DESIGN);
            }
        });

        Button noAdsButton = (Button) findViewById(R.id.btn_buy_no_ads);
        noAdsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchase(SKU_NO_ADS);
            }
        });

        Button plansButton = (Button) findViewById(R.id.btn_view_plans);
        plansButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MartActivity.this, TrialActivity.class));
            }
        });
    }

    private void purchase(String sku) {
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
