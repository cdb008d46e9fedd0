/*
 * Shows a three-column vertical grid of items supplied by SampleBadgeAdapter, titled with the
 * "hashtag" string from the launching intent. Tapping a cell reads the text of that cell's
 * R.id.name view and opens HashTagActivity with it as the "hashtag" extra.
 */
package io.mi.ra.kee.ui.testAndDelete;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.mi.ra.kee.ui.adapter.RecyclerItemClickListener;
import io.mi.ra.kee.ui.adapter.SampleBadgeAdapter;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.BaseActivity;
import io.mi.ra.kee.ui.activity.HashTagActivity;

public class HashTagListActivity extends BaseActivity {

	private RecyclerView recyclerView;
	private SampleBadgeAdapter adapter;
    String hashtag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_genre);
        hashtag = getIntent().getStringExtra("hashtag");
        setActionBarTitle(hashtag);
        setupBackNavigation();


		recyclerView = findViewById(R.id.rv);
		// GridLayoutManager extends LinearLayoutManager, so it fits this variable; the 3 is the
		// span count, giving three cells per row.
		LinearLayoutManager linearLayout = new GridLayoutManager(this, 3);
		recyclerView.setLayoutManager(linearLayout);
		linearLayout.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setHasFixedSize(true);

		recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
			@Override
			public void onItemClick(View v, int position) {
				// The tag comes from the text the tapped cell shows, not from the adapter data at
				// the position.
				String hashtag = ((TextView) v.findViewById(R.id.name)).getText().toString();

				Intent intent = new Intent(HashTagListActivity.this, HashTagActivity.class);
				intent.putExtra("hashtag", hashtag);
				startActivity(intent);
			}
		}));

		adapter = new SampleBadgeAdapter(this);
		recyclerView.setAdapter(adapter);
	}
}
