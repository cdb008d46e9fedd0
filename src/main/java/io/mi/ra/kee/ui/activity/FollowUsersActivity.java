/*
 * Runs the follow-friends screen: a three-page pager of Facebook friends, contacts to invite and
 * suggested users, with matching top tabs, a banner ad and a dialog to unlink Facebook. onCreate
 * builds the pager, binds the tabs to it, sets up the ad and names the tabs last, once they exist.
 * Activity results are passed on to the hosted fragments, and onValue shows messages in a long
 * snackbar.
 */
package io.mi.ra.kee.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import androidx.viewpager.widget.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.adapter.ProfilePagerAdapter;
import io.mi.ra.kee.ui.adapter.TabEntry;
import io.mi.ra.kee.ui.app.MyApplication;
import io.selnezo.ui.fragment.ContactsInviteFragment;
import io.selnezo.ui.fragment.FacebookFriendsFragment;
import io.selnezo.ui.fragment.SuggestedUsersFragment;
import io.mi.ra.kee.ui.helper.ValueCallback;

import java.util.ArrayList;

public class FollowUsersActivity extends ToolbarActivity implements ValueCallback {
	ViewPager viewPager;
	TabLayout profileTabs;
	private CoordinatorLayout coordinatorLayout;
	private Snackbar snackbar;
	private ProfilePagerAdapter pagerAdapter;
	private AdView adView;
	private Boolean adsDisabled = false;
	private String logTag = FollowUsersActivity.class.getSimpleName();
	/**
	 * Page order here (Facebook, contacts, suggested) is the order setupTabTitles relies on when
	 * it names tabs by position.
	 */
	private void setupPager(ViewPager pager) {

		ArrayList<TabEntry> fragmentsList = new ArrayList<TabEntry>();

		fragmentsList.add(new TabEntry("Fragment1", FacebookFriendsFragment.newInstance()));
		fragmentsList.add(new TabEntry("Fragment2", ContactsInviteFragment.newInstance()));
		fragmentsList.add(new TabEntry("Fragment3", SuggestedUsersFragment.newInstance()));

		pagerAdapter = new ProfilePagerAdapter(getSupportFragmentManager(), fragmentsList);
		pager.setAdapter(pagerAdapter);
	}

	/**
	 * Titles are set by index, so they must follow the page order in setupPager, and this must run
	 * after setupWithViewPager has created the three tabs.
	 */
	private void setupTabTitles() {
		profileTabs.getTabAt(0).setText("Facebook");
		profileTabs.getTabAt(1).setText("Contacts");
		profileTabs.getTabAt(2).setText("Suggested");
	}

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.activity_follow_friends);
		setActionBarTitle("Follow Friends");
		enableBackNavigation();

		/*handling tabs */

		viewPager = (ViewPager) findViewById(R.id.viewpager);
		profileTabs = (TabLayout) findViewById(R.id.tlUserProfileTabs);

		if (viewPager != null) {
			setupPager(viewPager);
		}

		profileTabs.setupWithViewPager(viewPager);
		coordinatorLayout = (CoordinatorLayout) findViewById(R.id.content);
		MobileAds.initialize(this, getString(R.string.admob_app_id));
		adView =  (AdView) findViewById(R.id.adview);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		// Only "1" hides the banner and sets adsDisabled; "0", a missing value or any other string
		// leave ads on.
		if (MyApplication.getInstance().getHelper().getNoAds() != null) {
			if (MyApplication.getInstance().getHelper().getNoAds().equals("1")) {
				adsDisabled = true;
				if (adView != null) {
					adView.setVisibility(View.GONE);
				}
			} else if (MyApplication.getInstance().getHelper().getNoAds().equals("0")) {
				adsDisabled = false;
			}
		} else {
			adsDisabled = false;
		}
		setupTabTitles();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_linked_account, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {

			// Both menu entries open the same unlink dialog.
			case R.id.menu_linked_accounts:
			case R.id.popular:
				showUnlinkDialog();
				return true;

			default:
				return super.onOptionsItemSelected(menuItem);
		}
	}

	/**
	 * Facebook's login screen is started from this activity for the Facebook tab (the SDK takes no
	 * androidx Fragment), so its result is handed on to the tabs.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every fragment currently held by the support manager receives the same result, so each
		// fragment has to tell its own result apart by requestCode.
		for (androidx.fragment.app.Fragment fragment : getSupportFragmentManager().getFragments()) {
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Shows the text as a long snackbar in the coordinator layout; the unlink dialog also uses it
	 * for its confirmation.
	 */
	@Override
	public void onValue(String str) {
		snackbar = Snackbar
			.make(coordinatorLayout, str, Snackbar.LENGTH_LONG);
		snackbar.show();
	}

	/**
	 * Unlinking only stores "0" as the Facebook-connect flag and confirms it with a snackbar. The
	 * reject button just closes the dialog and leaves the flag unchanged.
	 */
	public void showUnlinkDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.logout_dialog);
		Button btnAccept = (Button) dialog.findViewById(R.id.btnAccept);
		TextView tvValueOfGallery = (TextView) dialog.findViewById(R.id.btnGallery);
		tvValueOfGallery.setText("Your Facebook account is connected to find your Facebook friends. Do you want to unlink your Facebook account?");
		btnAccept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				onValue("Your Facebook account is unlinked");
				MyApplication.getInstance().getHelper().setFacebookConnect("0");
			}
		});
		Button btnReject = (Button) dialog.findViewById(R.id.btnReject);
		btnReject.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
