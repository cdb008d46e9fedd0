/*
 * Shows the fonts as a single sideways row and, when one is tapped, passes the path at that
 * position in FontPaths.fontPaths to the host's setFont. onCreateView inflates the layout, sets
 * the layout manager, attaches the adapter through setupAdapter and then adds the tap listener.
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
import io.mi.ra.kee.ui.activity.NewPostPublishEditActivity;

/**
 * Edit-screen copy of FontTypePublishFragment. It differs only in the host it casts to,
 * NewPostPublishEditActivity.
 */
public class PostEditFontFragment extends Fragment {

    private RecyclerView recyclerView;

    private void setupAdapter(RecyclerView rv) {
        // The adapter gets both the paths and the names; the click handler indexes the same paths
        // array, so a tapped position maps to the font drawn there.
        FontAdapter adapter = new FontAdapter(getActivity(), FontPaths.fontPaths,FontNames.fontNames);
        rv.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.activity_font_type, container, false);

        recyclerView = (RecyclerView)rootView.findViewById(R.id.rv);
        // A single span in horizontal orientation makes this one row that scrolls sideways.
        LinearLayoutManager layoutManager = new GridLayoutManager(getActivity(),1,LinearLayoutManager.HORIZONTAL,false);
        // Repeats the horizontal orientation already passed to the constructor.
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        setupAdapter(recyclerView);

        // The host is cast at tap time; any activity other than NewPostPublishEditActivity makes
        // the cast throw ClassCastException.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                ((NewPostPublishEditActivity)getActivity()).setFont(FontPaths.fontPaths[position]);
            }
        }));

        return rootView;
    }
}
