/*
 * Shows the available fonts as one sideways-scrolling row and, when a row is tapped, hands the
 * matching font path to the hosting publish screen. The tapped position indexes the same
 * FONT_PATHS array the adapter was built from, which links what is shown to what is sent.
 */
package io.selnezo.ui.fragment;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.NewEntryPublishActivity;
import io.mi.ra.kee.ui.adapter.FontAdapter;
import io.mi.ra.kee.ui.adapter.RecyclerItemClickListener;
import io.mi.ra.kee.ui.model.FontNames;
import io.mi.ra.kee.ui.model.FontPaths;

public class FontTypeFragment extends Fragment {
    private RecyclerView recyclerView;

    private void setupAdapter(RecyclerView recyclerView) {
        // The adapter gets the path and family-name arrays side by side, and the tap handler
        // indexes FONT_PATHS by row position, so both arrays must keep the same order.
        recyclerView.setAdapter(new FontAdapter(getActivity(), FontPaths.FONT_PATHS, FontNames.FAMILY_NAMES));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_font_type, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv);
        // Span count 1 with horizontal orientation gives a single row that scrolls sideways, and
        // false keeps items in normal order.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 1, GridLayoutManager.HORIZONTAL, false);
        gridLayoutManager.setOrientation(GridLayoutManager.HORIZONTAL);

        recyclerView.setLayoutManager(gridLayoutManager);
        setupAdapter(recyclerView);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The host must be NewEntryPublishActivity, or this cast throws at tap time.
                NewEntryPublishActivity activity = (NewEntryPublishActivity) getActivity();
                activity.setFontType(FontPaths.FONT_PATHS[position]);
            }
        }));
        return view;
    }
}
