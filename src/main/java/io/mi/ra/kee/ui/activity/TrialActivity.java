package io.mi.ra.kee.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.feed.RubyPlanFragment;
import app.feed.SapphirePlanFragment;
import app.feed.SubscriptionPlanFragment;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.helper.Purchase;

/**
 * The plans paywall: one page per plan (Ruby, Emerald, Sapphire), shown with the monthly or the
 * yearly price. Subscribing goes through BillingHelper; the billing stand-in answers unpaid, so a
 * subscription never starts here.
 */
public class TrialActivity extends StoreActivity {

    private static final String[] PLAN_SKUS = {"ruby", "emerald", "sapphire"};
    private static final String[][] PRICES = {{"$2.99", "$29.99"}, {"$4.99", "$49.99"}, {"$9.99", "$99.99"}};

    private ViewPager viewPager;
    private String duration = "month";

    @Override
    protected void onPurchased(Purchase purchase) {
        MyApplication.getInstance().getPreferenceStore().setSubscriptionStatus(purchase.getSku());
        MyApplication.getInstance().getHelper().setPremium("1");
        showToast("Subscribed to " + purchase.getSku());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trial);
        enableBackNavigation();
        setActionBarTitle("Plans");

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        showPlans("month");

        Button monthlyButton = (Button) findViewById(R.id.btn_monthly);
        monthlyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPlans("month");
            }
        });

        Button yearlyButton = (Button) findViewById(R.id.btn_yearly);
        yearlyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPlans("year");
            }
        });

        Button subscribeButton = (Button) findViewById(R.id.btn_subscribe);
        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchase(PLAN_SKUS[viewPager.getCurrentItem()] + "_" + duration);
            }
        });
    }

    /**
     * Sets the pages up again for "month" or "year", keeping the plan that was on screen.
     */
    private void showPlans(final String subDur) {
        int current = viewPager.getCurrentItem();
        duration = subDur;
        viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return RubyPlanFragment.newInstance(PRICES[0][0], PRICES[0][1], subDur);
                    case 1:
                        return SubscriptionPlanFragment.newInstance(PRICES[1][0], PRICES[1][1], subDur);
                    default:
                        return SapphirePlanFragment.newInstance(PRICES[2][0], PRICES[2][1], subDur);
                }
            }

            @Override
            public int getCount() {
                return PLAN_SKUS.length;
            }
        });
        viewPager.setCurrentItem(current);
    }
}
