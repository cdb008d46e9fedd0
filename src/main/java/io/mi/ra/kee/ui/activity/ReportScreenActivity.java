package io.mi.ra.kee.ui.activity;

import android.os.Bundle;
import com.google.android.material.tabs.TabLayout;
import androidx.viewpager.widget.ViewPager;
import android.widget.TextView;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.adapter.ProfilePagerAdapter;
import io.mi.ra.kee.ui.adapter.TabEntry;
import io.selnezo.ui.fragment.ReportListFragment;
import io.selnezo.ui.fragment.UserVotesFragment;

import java.util.ArrayList;

/**
 * Community screening of reports: one tab lists the reports to vote on, the other the user's own
 * votes. The report list hands back the user's reporting record through setReportStats.
 */
public class ReportScreenActivity extends ToolbarActivity {
	ViewPager viewPager;
	TabLayout reportTabs;
	private TextView statsText;
	private ProfilePagerAdapter pagerAdapter;

	/**
	 * The order must match setupTabTitles: Reports, My votes.
	 */
	private void setupPager(ViewPager pager) {
		ArrayList<TabEntry> fragmentsList = new ArrayList<TabEntry>();

		fragmentsList.add(new TabEntry("Fragment1", ReportListFragment.newInstance()));
		fragmentsList.add(new TabEntry("Fragment2", UserVotesFragment.newInstance()));

		pagerAdapter = new ProfilePagerAdapter(getSupportFragmentManager(), fragmentsList);
		pager.setAdapter(pagerAdapter);
	}

	private void setupTabTitles() {
		reportTabs.getTabAt(0).setText("Reports");
		reportTabs.getTabAt(1).setText("My votes");
	}

	/**
	 * Shows how many of the user's own reports were judged wrong and right, and how many wrong
	 * ones are allowed.
	 */
	public void setReportStats(String wrong, String right, String max) {
		statsText.setText("Your reports: " + right + " right, " + wrong + " wrong (" + max + " wrong reports allowed)");
	}

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.activity_report_screen);
		setActionBarTitle("Screen Reports");
		enableBackNavigation();

		statsText = (TextView) findViewById(R.id.report_stats);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		reportTabs = (TabLayout) findViewById(R.id.tlUserProfileTabs);

		setupPager(viewPager);
		reportTabs.setupWithViewPager(viewPager);
		setupTabTitles();
	}
}
