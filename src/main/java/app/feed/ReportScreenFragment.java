/*
 * Inflates a vertical list screen and shows its progress bar only while a network connection is
 * active. The endless scroll listener reports page numbers, which setPage stores in the page
 * field.
 */
package app.feed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.feed.adapter.EndlessScrollListener;

import io.mi.ra.kee.R;

public class ReportScreenFragment extends Fragment {
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    EndlessScrollListener scrollListener;
    private int page = 0;


    /**
     * Returns false when the fragment is detached, otherwise true only for a connected active
     * network.
     */
    private boolean isOnline() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ConnectivityManager connManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();
        }
        return false;
    }

    /**
     * Takes no arguments, so no bundle is attached.
     */
    public static ReportScreenFragment newInstance() {
        ReportScreenFragment fragment = new ReportScreenFragment();

        return fragment;
    }

    /**
     * Called from the scroll listener with the page number it reports.
     */
    public void setPage(int page) {
        this.page = page;
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v= inflater.inflate(R.layout.fragment_report_screen, container, false);
        recyclerView = v.findViewById(R.id.reportList);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        progressBar = v.findViewById(R.id.progressBar);
        ImageView itemNotFoundImage = (ImageView) v.findViewById(R.id.item_not_found_image);
        TextView itemNotFoundText = (TextView) v.findViewById(R.id.item_not_found_text);
        RelativeLayout itemNotFounLayout = (RelativeLayout) v.findViewById(R.id.item_not_found_layout);
        recyclerView.setLayoutManager(linearLayoutManager);
        // The listener is given the list's own layout manager and is kept in a field.
        scrollListener = new EndlessScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                setPage(page);
            }
        };
        recyclerView.addOnScrollListener(scrollListener);


        // Checked once when the view is created; the bar does not follow later changes in
        // connectivity.
        if (isOnline()) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
        return v;
    }
}
