/*
 * Shows a three-column grid of badges from SampleBadgeAdapter under a toolbar titled with the
 * "hashtag" extra that started this screen. Tapping a cell reads the text of that cell's name view
 * and opens HashTagActivity with that text as the new "hashtag" extra, so one tag screen leads to
 * another.
 */
package io.mi.ra.kee.ui.testAndDelete;

import android.content.Intent;
import android.os.Bundle;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.HashTagActivity;
import io.mi.ra.kee.ui.activity.ToolbarActivity;
import io.mi.ra.kee.ui.adapter.RecyclerItemClickListener;
import io.mi.ra.kee.ui.adapter.SampleBadgeAdapter;

public class HashTagResultsActivity extends ToolbarActivity {
	private RecyclerView recyclerView;
	private SampleBadgeAdapter adapter;
	String hashTag;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_genre);
		// getStringExtra returns null when the extra is absent, and the toolbar title is then set
		// from that null.
		hashTag = getIntent().getStringExtra("hashtag");

		setActionBarTitle(hashTag);
		enableBackNavigation();

		recyclerView = (RecyclerView) findViewById(R.id.rv);
		GridLayoutManager llm = new GridLayoutManager(this, 3);

		recyclerView.setLayoutManager(llm);
		llm.setOrientation(GridLayoutManager.VERTICAL);
		recyclerView.setHasFixedSize(true);



		recyclerView.addOnItemTouchListener(
				new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
					@Override
					public void onItemClick(View view, int position) {
						// The tag comes from the tapped cell's view, not from the adapter's data,
						// so every cell layout needs an R.id.name TextView or this cast and
						// getText call fail.
						String hashTag = ((TextView) view.findViewById(R.id.name)).getText().toString();

						Intent intent = new Intent(HashTagResultsActivity.this, HashTagActivity.class);
						intent.putExtra("hashtag", hashTag);
						startActivity(intent);

					}
				})
		);

		adapter = new SampleBadgeAdapter(this);
		recyclerView.setAdapter(adapter);

    }
}
