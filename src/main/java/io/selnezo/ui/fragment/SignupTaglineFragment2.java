/*
 * Shows the second signup tagline page: newInstance puts the given text into the arguments Bundle,
 * and onCreateView inflates the signup layout, sets that text in Lato Bold from assets, and loads
 * the second frame drawable into the image view.
 */
package io.selnezo.ui.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import io.mi.ra.kee.R;

public class SignupTaglineFragment2 extends Fragment {

    TextView topText;
    ImageView frameImage;
    Typeface typeface;
    /**
     * Static, so every instance of this class shares one value; each onCreateView overwrites it
     * with its own argument first.
     */
    static String tagLine;

    public static SignupTaglineFragment2 newInstance(String tag) {
        SignupTaglineFragment2 fragmentFirst = new SignupTaglineFragment2();
        Bundle args = new Bundle();
        args.putString("tagLine", tag);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_signup, container, false);

        topText = (TextView) view.findViewById(R.id.top_text);
        frameImage = (ImageView) view.findViewById(R.id.frame_image);

        // Read from the arguments Bundle, which survives fragment recreation; a fragment made
        // without newInstance has no arguments and this line throws.
        tagLine = getArguments().getString("tagLine");
        typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/lato/Lato-Bold.ttf");
        topText.setTypeface(typeface);

        topText.setText(tagLine);
        // NO_CACHE keeps Picasso from reading or storing this image in its memory cache; the same
        // drawable serves as placeholder.
        com.squareup.picasso.Picasso.get().load(R.drawable.frame2)
                .memoryPolicy(com.squareup.picasso.MemoryPolicy.NO_CACHE, new com.squareup.picasso.MemoryPolicy[0]).placeholder(R.drawable.frame2).into(frameImage);

        return view;
    }
}
