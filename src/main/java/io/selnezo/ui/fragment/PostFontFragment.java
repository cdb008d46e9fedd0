/*
 * Builds a single scrolling row of fonts from FontPaths and FontNames. A tap sends the chosen
 * font's path to whichever publish activity hosts the fragment. The tapped position is used
 * directly as an index into FontPaths.fontPaths, the same array the adapter was given, so the two
 * stay aligned only while the adapter keeps that order.
 */
package io.selnezo.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.mi.ra.kee.ui.adapter.RecyclerItemClickListener;
import io.mi.ra.kee.ui.adapter.FontAdapter;
import app.model.FontNames;
import app.model.FontPaths;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.NewChallengeEntryPublishActivity;
import io.mi.ra.kee.ui.activity.NewPostPublishActivity;

/**
 * Horizontal strip of fonts for the publish screen. Picking one passes its asset path to
 * NewPostPublishActivity (or NewChallengeEntryPublishActivity, which also hosts this page).
 */
public class PostFontFragment extends Fragment {

    private RecyclerView recyclerView;

    private void setupAdapter(RecyclerView rv) {
        FontAdapter adapter = new FontAdapter(getActivity(), FontPaths.fontPaths,FontNames.fontNames);
        rv.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.activity_font_type, container, false);

        recyclerView = (RecyclerView)rootView.findViewById(R.id.rv);
        // A GridLayoutManager with one span, laid out horizontally, gives one row that scrolls
        // sideways.
        LinearLayoutManager layoutManager = new GridLayoutManager(getActivity(),1,LinearLayoutManager.HORIZONTAL,false);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        setupAdapter(recyclerView);

        // Taps are caught by a touch listener on the whole list rather than by listeners on each
        // item view.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The host must be one of the two publish activities. Anything that is not the
                // challenge screen is cast to NewPostPublishActivity, and each of the two takes
                // the path through a setter with a different name.
                if (getActivity() instanceof NewChallengeEntryPublishActivity) ((NewChallengeEntryPublishActivity)getActivity()).setFont(FontPaths.fontPaths[position]);
                else ((NewPostPublishActivity)getActivity()).setFontFamily(FontPaths.fontPaths[position]);
            }
        }));

        return rootView;
    }
}
