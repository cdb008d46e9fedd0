/*
 * Lists the available fonts in a single-row, horizontally scrolling RecyclerView and sends the
 * tapped font's path to the hosting NewEntryPublishActivity through setFontType. The adapter and
 * the click handler both read FontPaths.fontPaths, so a tapped position maps straight to a path in
 * that array.
 */
package app.feed;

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
import io.mi.ra.kee.ui.activity.NewEntryPublishActivity;

public class FontTypeFragment extends Fragment {

    private RecyclerView fontList;

    /**
     * The framework needs this public no-argument constructor to recreate the fragment.
     */
    public FontTypeFragment() {
    }

    private void setupAdapter(RecyclerView recyclerView) {
        FontAdapter adapter = new FontAdapter(getActivity(), FontPaths.fontPaths, FontNames.fontNames);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_font_type, container, false);
        fontList = (RecyclerView) v.findViewById(R.id.rv);
        // A GridLayoutManager with one span in HORIZONTAL orientation lays the items out as one
        // scrolling row.
        LinearLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 1, GridLayoutManager.HORIZONTAL, false);
        gridLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        fontList.setLayoutManager(gridLayoutManager);
        setupAdapter(fontList);
        // The tapped position indexes fontPaths directly, so it is only correct while the
        // adapter's items follow that array's order and length.
        fontList.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(),
                new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View childView, int position) {
                        ((NewEntryPublishActivity)getActivity()).setFontType(FontPaths.fontPaths[position]);
                    }
                }));
        return v;
    }

}
