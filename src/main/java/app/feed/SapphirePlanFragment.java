/*
 * Builds the card for another subscription plan. newInstance stores the monthly price, yearly
 * price and period in the arguments. onCreateView binds the views and loads the card image, shows
 * the monthly price by default, then passes the period to updatePrices, which sets the final price
 * and any annual saving.
 */
package app.feed;

import android.graphics.Typeface;
import android.os.Bundle;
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

public class SapphirePlanFragment extends Fragment {

    String priceMonthly;
    String priceYearly;
    FrameLayout discountBanner;
    TextView sapphirePrice;
    TextView discountContent;
    TextView subDur;
    TextView subscriptionName;
    ImageView cardPhoto;
    private Typeface typeface;

    public SapphirePlanFragment() {

    }

    /**
     * Arguments travel in the Bundle so they survive when the framework recreates the fragment
     * through the empty constructor.
     */
    public static SapphirePlanFragment newInstance (String priceMonthly, String priceYearly, String subDur) {
        SapphirePlanFragment sapphirePlanFragment = new SapphirePlanFragment();

        Bundle args = new Bundle();

        args.putString("priceMonthly", priceMonthly);
        args.putString("priceYearly", priceYearly);
        args.putString("subDur", subDur);

        sapphirePlanFragment.setArguments(args);
        return sapphirePlanFragment;
    }

    /**
     * A "month" period hides the discount banner, and a "year" period leaves it visible with the
     * computed saving. Any other value changes nothing.
     */
    private void updatePrices(String subDur) {

        switch (subDur) {
            case "month":
                discountBanner.setVisibility(View.GONE);
                sapphirePrice.setText(priceMonthly);
                sapphirePrice.setTypeface(typeface);
                break;
            case "year":

                sapphirePrice.setText(priceYearly);

                // Parsing runs only when both strings have text. Otherwise the yearly price is
                // shown without discount text.
                if (!priceYearly.isEmpty() && !priceMonthly.isEmpty()
                        && !priceYearly.equals("")
                        && !priceMonthly.equals("")) {
                    // Non-digit characters are stripped before parsing. For example, monthly "£5"
                    // gives 5, so twelve months come to 60; yearly "£50" gives 50; (60 − 50) / 60
                    // × 100 ≈ 16.67, which is shown as "Save 17% on annual".
                    float monthlyPriceStripped = Integer.parseInt(priceMonthly.replaceAll("[^0-9]", ""));
                    float priceInYear = monthlyPriceStripped * 12;
                    float yearlyPriceStripped = Integer.parseInt(priceYearly.replaceAll("[^0-9]", ""));
                    float discountPercent = ((priceInYear - yearlyPriceStripped) / (priceInYear)) * 100;
                    discountContent.setText("Save " + String.format("%.0f", discountPercent) + "% on annual");
                    sapphirePrice.setTypeface(typeface);
                    discountContent.setTypeface(typeface);
                }

                break;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_sapphire, container, false);
        sapphirePrice = view.findViewById(R.id.sapphire_price);
        subDur = view.findViewById(R.id.sub_dur);
        subscriptionName = view.findViewById(R.id.subscription_name);
        discountBanner = view.findViewById(R.id.discount_banner);
        discountContent = view.findViewById(R.id.discount_banner_content);
        cardPhoto = view.findViewById(R.id.card_photo_sapphire_plan);

        //setting up the font
        typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/montserrat/Montserrat-Regular.otf");

        //setting up the corresponding typefaces
        subscriptionName.setTypeface(typeface);

        // The image resource is looked up by the name "sapphire" and cropped to fit the card. The
        // placeholder colour is used on error.
        RequestCreator requestCreator = Picasso.get()
                .load(getResources().getIdentifier("sapphire", "drawable", getActivity().getPackageName()));
        requestCreator.fit();
        requestCreator.centerCrop();
        requestCreator.error(R.color.placeholder_color);
        requestCreator.into(cardPhoto);

        priceMonthly = getArguments().getString("priceMonthly");
        priceYearly = getArguments().getString("priceYearly");

        // default, behaves based on subDur
        sapphirePrice.setText(priceMonthly);
        subDur.setText(" / " +  getArguments().getString("subDur"));
        updatePrices( getArguments().getString("subDur"));

        return view;
    }
}
