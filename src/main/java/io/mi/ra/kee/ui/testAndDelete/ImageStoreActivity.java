/*
 * Sets the "Image Store" toolbar title and back navigation, then builds a vertical three-column
 * grid backed by a SampleBadgeAdapter. Taps are detected by a RecyclerItemClickListener, which
 * reads the tapped cell's text.
 */
package io.mi.ra.kee.ui.testAndDelete;

import android.content.Intent;
import android.os.Bundle;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.ToolbarActivity;
import io.mi.ra.kee.ui.adapter.RecyclerItemClickListener;
import io.mi.ra.kee.ui.adapter.SampleBadgeAdapter;

/**
 * Shows a three-column grid of sample badges; tapping a badge opens HashTagResultsActivity with
 * that badge's name as the "hashtag" extra.
 */
public class ImageStoreActivity extends ToolbarActivity {

  private RecyclerView recyclerView;
  private SampleBadgeAdapter adapter;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_genre);
    setActionBarTitle("Image Store");
    enableBackNavigation();
    recyclerView = (RecyclerView) findViewById(R.id.rv);

    GridLayoutManager gridLayoutManager = new GridLayoutManager(this,3);
    recyclerView.setLayoutManager(gridLayoutManager);
    gridLayoutManager.setOrientation(GridLayoutManager.VERTICAL);

    // Tells RecyclerView that adapter changes never change its own size, so updates can skip a
    // full re-layout.
    recyclerView.setHasFixedSize(true);

    recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
      @Override
      public void onItemClick(View view, int position) {
        // Reads the name from the tapped cell's view rather than from adapter data, so every badge
        // layout needs a TextView with id name.
        String hashTagData = ((TextView) view.findViewById(R.id.name)).getText().toString();
        startActivity(new Intent(ImageStoreActivity.this, HashTagResultsActivity.class).putExtra("hashtag", hashTagData));
      }
    }));

    // Attached last, after the layout manager and touch listener are in place.
    adapter = new SampleBadgeAdapter(this);
    recyclerView.setAdapter(adapter);
  }
}
