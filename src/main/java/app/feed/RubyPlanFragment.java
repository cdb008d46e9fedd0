/*
 * Shows one subscription plan card. newInstance packs a monthly price, a yearly price and a
 * billing-period word into the fragment arguments. onCreateView inflates the layout, binds its
 * views and loads the card image with Picasso, then reads the arguments back and passes the period
 * to updatePrices. updatePrices chooses which price to show and, for a yearly period, works out
 * the saving against twelve monthly payments. The view fields and typeface are set before
 * updatePrices reads them, so that order must hold.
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

public class RubyPlanFragment extends Fragment {

    String priceMonthly;
    String priceYearly;
    FrameLayout subscribeLayout;
    FrameLayout discountBanner;
    TextView rubyPrice;
    TextView discountContent;
    ImageView cardPhoto;
    TextView subscriptionName;
    TextView subDur;
    private Typeface typeface;

    public RubyPlanFragment() {

    }

    /**
     * The values go into a Bundle rather than constructor parameters so the framework can recreate
     * the fragment through its no-argument constructor and still get the prices back.
     */
    public static RubyPlanFragment newInstance (String monthly, String yearly, String subDur) {
        RubyPlanFragment rubyPlanFragment = new RubyPlanFragment();

        Bundle args = new Bundle();

        args.putString("priceMonthly", monthly);
        args.putString("priceYearly", yearly);
        args.putString("subDur", subDur);

        rubyPlanFragment.setArguments(args);
        return rubyPlanFragment;
    }

    /**
     * Only "month" and "year" change the views; any other period leaves the price text unset, and
     * a null period throws from the string switch.
     */
    private void updatePrices(String subDur) {

        switch (subDur) {
            case "month":
                // Monthly billing has no saving to show, so the banner is removed from the layout.
                discountBanner.setVisibility(View.GONE);
                rubyPrice.setText(priceMonthly);
                rubyPrice.setTypeface(typeface);

                break;
            case "year":
                rubyPrice.setText(priceYearly);

                // The discount is computed only when both price strings have text; otherwise the
                // yearly price is shown without discount text or the custom typeface.
                if (!priceYearly.isEmpty() && !priceMonthly.isEmpty()
                        && !priceYearly.equals("")
                        && !priceMonthly.equals("")) {
                    // Every non-digit character is dropped before parsing. For example, monthly
                    // "$10" gives 10, so a year of monthly payments is 120; yearly "$96" gives 96;
                    // (120 − 96) / 120 × 100 = 20, which is shown as "Save 20% on annual".
                    float monthlyPriceStripped = Integer.parseInt(priceMonthly.replaceAll("[^0-9]", ""));
                    float priceInYear = monthlyPriceStripped * 12;
                    float yearlyPriceStripped = Integer.parseInt(priceYearly.replaceAll("[^0-9]", ""));
                    float discountPercent = ((priceInYear - yearlyPriceStripped) / (priceInYear)) * 100;

                    Log.d("prices", String.valueOf(monthlyPriceStripped));

                    Log.d("prices : yearly", String.valueOf(yearlyPriceStripped));
                    Log.d("prices : discount", String.valueOf(discountPercent));
                    // %.0f rounds to a whole percent, so a 16.67 saving shows as 17.
                    discountContent.setText("Save " + String.format("%.0f", discountPercent) + "% on annual");
                    rubyPrice.setTypeface(typeface);
                    discountContent.setTypeface(typeface);
                }

                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final View view = inflater.inflate(R.layout.fragment_ruby, container, false);
        subscribeLayout = view.findViewById(R.id.layout_subscribe);
        discountBanner = view.findViewById(R.id.discount_banner);
        subDur = view.findViewById(R.id.sub_dur);
        subscriptionName = view.findViewById(R.id.subscription_name);
        discountContent = view.findViewById(R.id.discount_banner_content);
        rubyPrice = view.findViewById(R.id.ruby_price);
        cardPhoto = view.findViewById(R.id.card_photo_ruby_plan);
        subDur = view.findViewById(R.id.sub_dur);

        //setting up the font
        typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/montserrat/Montserrat-Regular.otf");

        //setting up the corresponding typefaces
        subscriptionName.setTypeface(typeface);

        // The drawable is looked up by name at runtime. fit and centerCrop scale it to the
        // ImageView, and the placeholder colour is shown if loading fails.
        RequestCreator requestCreator = Picasso.get()
                .load(getResources().getIdentifier("ruby", "drawable", getActivity().getPackageName()));
        requestCreator.fit();
        requestCreator.centerCrop();
        requestCreator.error(R.color.placeholder_color);
        requestCreator.into(cardPhoto);

        // These fields must be filled before updatePrices runs, because it reads them.
        priceMonthly = getArguments().getString("priceMonthly");
        priceYearly = getArguments().getString("priceYearly");

        // The period word is shown after a slash, so "month" becomes " / month".
        subDur.setText(" / " + getArguments().getString("subDur"));
        updatePrices(getArguments().getString("subDur"));

        return view;
    }
}
