/*
 * Hosts a single horizontal row of art style previews. The view inflates a layout holding a list
 * and a progress bar, hides the bar, and gives the list a DesignAdapter built on the hosting
 * activity.
 */
package app.feed.adapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.mi.ra.kee.R;

import java.util.ArrayList;

public class ImageBackgroundFragment extends Fragment {

    private RecyclerView recyclerView;
    private DesignAdapter adapter;
    private ProgressBar progressBar;


    public ImageBackgroundFragment() {
        new ArrayList<String>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_image_background, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.rv);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        // A GridLayoutManager with one span laid out horizontally puts every item in a single
        // scrolling row.
        LinearLayoutManager layoutManager = new GridLayoutManager(getActivity(), 1, GridLayoutManager.HORIZONTAL, false);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);


        recyclerView.setLayoutManager(layoutManager);
        // The adapter holds its own fixed style names, so it needs no data from this fragment.
        adapter = new DesignAdapter(getActivity());
        recyclerView.setAdapter(adapter);

        return view;


    }


}
