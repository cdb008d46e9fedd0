/*
 * Lays out genre badges from SampleBadgeAdapter in a four-column vertical grid and opens
 * HashTagActivity for the tapped badge. The tap handler reads the label straight from the tapped
 * row's view, so the text shown on screen is the value sent on, with no lookup by position.
 */
package io.selnezo.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.HashTagActivity;
import io.mi.ra.kee.ui.adapter.RecyclerItemClickListener;
import io.mi.ra.kee.ui.adapter.SampleBadgeAdapter;

public class GenreFragment extends Fragment {

    private RecyclerView recyclerView;
    private SampleBadgeAdapter genreAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.activity_genre, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv);
        // With the two-argument constructor the span count of 4 means four columns, and the
        // orientation is set to vertical just below.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 4);
        recyclerView.setLayoutManager(gridLayoutManager);
        gridLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
        // Tells RecyclerView that adapter changes won't alter the list's own size, so it can skip
        // a full relayout when the content changes.
        recyclerView.setHasFixedSize(true);

        // Tapping a genre opens the hashtag screen for its name
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Every row layout must hold a TextView with id name, or findViewById returns null
                // and getText throws.
                TextView clickTextView = (TextView) view.findViewById(R.id.name);
                String hashTagString = clickTextView.getText().toString();
                Intent intent = new Intent(getActivity(), HashTagActivity.class);
                // The receiving activity must read this same "hashtag" key to get the label.
                intent.putExtra("hashtag", hashTagString);
                startActivity(intent);
            }
        }));

        genreAdapter = new SampleBadgeAdapter(getActivity());
        recyclerView.setAdapter(genreAdapter);
        return view;
    }
}
