/*
 * Shows posts for one hashtag, taken from the "hashtag" intent extra, in two swipeable pages: a
 * grid and a feed, each built with the same search endpoint and the tag. A second TabLayout acts
 * as a bottom bar of five icons that launches other top-level screens. onCreate fills the pager
 * first, then links the top tabs to it, then sets their icons, because those tabs only exist once
 * they are linked. onValue shows any string it receives in a long Snackbar.
 */
package io.mi.ra.kee.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import androidx.viewpager.widget.ViewPager;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.adapter.FragmentTabAdapter;
import io.mi.ra.kee.ui.helper.ValueCallback;
import io.selnezo.ui.fragment.FeedFragment2;
import io.selnezo.ui.fragment.PostGridFragment;

public class HashTagActivity extends ToolbarActivity implements ValueCallback {

	private String tag = HashTagActivity.class.getSimpleName();
	private Snackbar snackbar;
	private CoordinatorLayout coordinatorLayout;
	ViewPager viewPager;
	TabLayout tabs;
	TabLayout navBar;
	private String hashTag;
	private Boolean isActive = false;

	private void setupViewPager(ViewPager viewPager) {
		FragmentTabAdapter adapter = new FragmentTabAdapter(getSupportFragmentManager());
		adapter.addFragment(PostGridFragment.newInstance("https://www.app.example/api/v1/posts/search", hashTag), "");
		adapter.addFragment(FeedFragment2.newInstance("https://www.app.example/api/v1/posts/search", hashTag), "");
		viewPager.setAdapter(adapter);
	}

	private void setupNavBar() {

		navBar.addTab(navBar.newTab().setIcon(R.mipmap.ic_action_home_white));
		navBar.addTab(navBar.newTab().setIcon(R.mipmap.ic_action_compass_white));
		navBar.addTab(navBar.newTab().setIcon(R.mipmap.ic_action_pen_white));
		navBar.addTab(navBar.newTab().setIcon(R.mipmap.ic_action_bell_white));
		navBar.addTab(navBar.newTab().setIcon(R.mipmap.ic_action_user_white));

		// Tab 1 is selected before the listener is attached, so this first selection launches
		// nothing; a later tap on it goes to onTabReselected instead.
		navBar.getTabAt(1).select();

		navBar.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

			@Override
			public void onTabSelected(TabLayout.Tab tab) {

				Intent intent = null;
				switch (tab.getPosition()) {
					case 0:
						intent = new Intent(io.mi.ra.kee.ui.activity.HashTagActivity.this, MainFeed.class);
						break;
					case 1:
						intent = new Intent(io.mi.ra.kee.ui.activity.HashTagActivity.this, ExploreActivity.class);
						break;
					case 2:
						intent = new Intent(io.mi.ra.kee.ui.activity.HashTagActivity.this, NewPostActivity.class);
						break;
					case 3:
						intent = new Intent(io.mi.ra.kee.ui.activity.HashTagActivity.this, NotificationActivity.class);
						break;
					case 4:
						intent = new Intent(io.mi.ra.kee.ui.activity.HashTagActivity.this, UserProfile.class);
						// Only this branch adds the reveal_start_location extra, an int pair. It
						// starts the activity itself and returns, so the shared startActivity
						// below is skipped.
						intent.putExtra("reveal_start_location", new int[]{144, 120});
						startActivity(intent);
						return;
					default:
						return;
				}
				startActivity(intent);

			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {

			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {

				// Mirrors onTabSelected for positions 0 to 3, while reselecting position 4 falls
				// to default and does nothing. Since tab 1 starts selected, its first tap lands
				// here and opens ExploreActivity.
				Intent intent = null;
				switch (tab.getPosition()) {
					case 0:
						intent = new Intent(io.mi.ra.kee.ui.activity.HashTagActivity.this, MainFeed.class);
						break;
					case 1:
						intent = new Intent(io.mi.ra.kee.ui.activity.HashTagActivity.this, ExploreActivity.class);
						break;
					case 2:
						intent = new Intent(io.mi.ra.kee.ui.activity.HashTagActivity.this, NewPostActivity.class);
						break;
					case 3:
						intent = new Intent(io.mi.ra.kee.ui.activity.HashTagActivity.this, NotificationActivity.class);
						break;
					default:
						return;
				}
				startActivity(intent);

			}
		});
	}

	private void setupTabIcons() {
		// getTabAt only returns these tabs once setupWithViewPager has built them from the
		// adapter's two pages, so this must run after that call in onCreate.
		tabs.getTabAt(0).setIcon(R.mipmap.ic_action_grid);
		tabs.getTabAt(1).setIcon(R.mipmap.ic_action_list);
	}

	@Override
	public void onValue(String value) {
		snackbar = Snackbar.make(coordinatorLayout, value, Snackbar.LENGTH_LONG);
		snackbar.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_explore1);

		Intent intent = getIntent();

		hashTag = intent.getStringExtra("hashtag");
		viewPager = (ViewPager) findViewById(R.id.viewpager);

		tabs = (TabLayout) findViewById(R.id.tlUserProfileTabs);

		if (viewPager != null) {
			setupViewPager(viewPager);
		}

		tabs.setupWithViewPager(viewPager);

		coordinatorLayout = (CoordinatorLayout) findViewById(R.id.content);
		enableBackNavigation();
		// If the extra is absent, hashTag is null and Java string concatenation gives the title
		// "#null".
		setActionBarTitle("#" + hashTag);
		navBar = (TabLayout) findViewById(R.id.navbar);
		setupNavBar();
		setupTabIcons();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
