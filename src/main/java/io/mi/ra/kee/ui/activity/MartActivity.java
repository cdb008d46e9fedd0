package io.mi.ra.kee.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.helper.Purchase;

/**
 * The store opened by the design-purchase dialogs and the rate nag: the design editor and no ads.
 * Purchases go through BillingHelper; a purchase that
 * succeeds unlocks its feature in SessionPrefs. The billing stand-in answers unpaid, so here every
 * purchase ends cancelled and nothing is unlocked.
 */
public class MartActivity extends StoreActivity {

    static final String SKU_DESIGN = "design_editor";
    static final String SKU_NO_ADS = "no_ads";

    @Override
    protected void onPurchased(Purchase purchase) {
        if (SKU_DESIGN.equals(purchase.getSku())) {
            MyApplication.getInstance().getHelper().saveDesignPurchase(purchase.getToken(), purchase.getOrderId(), purchase.getSku());
            MyApplication.getInstance().getHelper().setDesignPurchase("1");
        } else if (SKU_NO_ADS.equals(purchase.getSku())) {
            MyApplication.getInstance().getHelper().savePurchase(purchase.getToken(), purchase.getOrderId(), purchase.getSku());
            MyApplication.getInstance().getHelper().setNoAds("1");
        }
        showToast("Thank you for your purchase");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mart);
        enableBackNavigation();
        setActionBarTitle("Selnezo Mart");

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
    }
}
