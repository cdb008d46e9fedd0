/*
 * Shows one subscription plan card. newInstance stores monthly and yearly price strings and a
 * duration as arguments, and onCreateView fills the card's texts and image from them. For "year",
 * applyDuration shows the yearly price and a discount percentage computed from both prices; for
 * "month", it hides the discount banner.
 */
package app.feed;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import io.mi.ra.kee.R;

public class SubscriptionPlanFragment extends Fragment {
    FrameLayout discountBanner;
    String priceMonthly, priceYearly;
    TextView priceText, nameText, durationText, discountText;
    ImageView planImage;
    private Typeface typeface;

    /**
     * Values go into the arguments Bundle, which Android restores when it recreates the fragment.
     * subDur is read as "year" or "month".
     */
    public static SubscriptionPlanFragment newInstance(String priceMonths, String priceYear, String subDur) {
        SubscriptionPlanFragment f = new SubscriptionPlanFragment();
        Bundle args = new Bundle();
        args.putString("priceMonthly", priceMonths);
        args.putString("priceYearly", priceYear);
        args.putString("subDur", subDur);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_emerald, container, false);
        priceText = (TextView) v.findViewById(R.id.emerald_price);
        nameText = (TextView) v.findViewById(R.id.subscription_name);
        discountBanner = (FrameLayout) v.findViewById(R.id.discount_banner);
        durationText = (TextView) v.findViewById(R.id.sub_dur);
        discountText = (TextView) v.findViewById(R.id.discount_banner_content);
        planImage = (ImageView) v.findViewById(R.id.card_photo_emerald_plan);
        typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/montserrat/Montserrat-Regular.otf");
        nameText.setTypeface(typeface);
        // Finds a drawable named "emerald" by name at runtime. If loading fails, the placeholder
        // colour is shown instead.
        RequestCreator load = Picasso.get().load(this.getResources().getIdentifier("emerald", "drawable", getActivity().getPackageName()));
        load.fit();
        load.centerCrop();
        load.error(R.color.placeholder_color);
        load.into(planImage);
        priceMonthly = getArguments().getString("priceMonthly");
        priceYearly = getArguments().getString("priceYearly");
        priceText.setText(priceMonthly);
        // Shows the duration after a slash, for example " / month".
        durationText.setText(" / " + getArguments().getString("subDur"));
        applyDuration(getArguments().getString("subDur"));
        return v;
    }

    /**
     * Only "year" and "month" change the card. Any other value keeps the monthly price and leaves
     * the banner as laid out, and a null value throws in the switch.
     */
    private void applyDuration(String opt) {
        switch (opt) {
            case "year":
                priceText.setText(priceYearly);
                if (!priceYearly.isEmpty() && !priceMonthly.isEmpty()) {
                    if (!priceYearly.equals("") && !priceMonthly.equals("")) {
                        // Keeps only digits, so "$4.99" becomes 499 and "$49.99" becomes 4999.
                        // Both prices need the same number of decimals for the ratio to hold. A
                        // digit string beyond int range makes parseInt throw.
                        String pm = priceMonthly.replaceAll("[^0-9]", "");
                        String py = priceYearly.replaceAll("[^0-9]", "");
                        float m = pm.isEmpty() ? 0f : Integer.parseInt(pm);
                        float y = py.isEmpty() ? 0f : Integer.parseInt(py);
                        Log.d("prices", String.valueOf(m));
                        // Example: 499 × 12 = 5988, minus 4999 gives 989, and 989 / 5988 × 100 ≈
                        // 16.5, shown as "Save 17% on annual". A monthly price with no digits
                        // makes the divisor 0, so the percentage is not finite.
                        float mYearly = (m * 12);
                        float yearlyDiff = mYearly - y;
                        float dPercentage = (yearlyDiff / mYearly) * 100f;
                        Log.d("prices : yearly", String.valueOf(y));
                        Log.d("prices : discount", String.valueOf(dPercentage));
                        discountText.setText("Save " + String.format("%.0f", dPercentage) + "% on annual");

                        priceText.setTypeface(typeface);
                        discountText.setTypeface(typeface);
                    }
                }
                break;
            case "month":
                discountBanner.setVisibility(View.GONE);
                priceText.setText(priceMonthly);
                priceText.setTypeface(typeface);
                break;
        }
    }
}
