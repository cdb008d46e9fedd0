/*
 * Runs the explore screen: a two-page pager of post feeds, a five-icon bottom navigation bar that
 * opens the other top-level screens, a banner ad and a language-preference flow. onCreate builds
 * the pager first, binds the top tabs to it and names them last, because the tabs only exist once
 * the adapter is set. The options menu refills the same adapter, switching the two pages between
 * feed and grid views of the same two endpoints. Language choices start in showFirstRunDialog or
 * the menu and go to showLanguagePicker, which fills languagePreference and calls updateLanguage
 * to post it; onValue is the shared snackbar outlet for messages.
 */
package io.mi.ra.kee.ui.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.adapter.ProfilePagerAdapter;
import io.mi.ra.kee.ui.adapter.TabEntry;
import io.mi.ra.kee.ui.app.MyApplication;
import io.selnezo.ui.fragment.PostsGridFragment2;
import io.mi.ra.kee.ui.game.GameActivity;
import io.mi.ra.kee.ui.helper.ValueCallback;
import io.mi.ra.kee.ui.testAndDelete.DiscoverFeed;
import io.mi.ra.kee.ui.testAndDelete.ExploreFeed;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ExploreActivity extends ToolbarActivity implements ValueCallback {

	ViewPager viewPager;
	TabLayout profileTabs;
	TabLayout navBar;
	private JSONObject userJson;
	private String languagePreference;
	private CoordinatorLayout coordinatorLayout;
	private Snackbar snackbar;
	private ProfilePagerAdapter pagerAdapter;
	private AdView adView;
	private Boolean adsDisabled = false;
	private String logTag = ExploreActivity.class.getSimpleName();
	private FirebaseAnalytics analytics;




	/**
	 * Builds the two pages, the personalised feed first and the general explore feed second, and
	 * keeps the adapter in pagerAdapter so the options menu can later swap its fragments instead
	 * of creating a new adapter.
	 */
	private void setupPager(ViewPager pager) {



		ArrayList<TabEntry> fragmentsList = new ArrayList<TabEntry>();

		fragmentsList.add(new TabEntry("Fragment1", DiscoverFeed.newInstance("https://www.app.example/api/v1/posts/personalised_explore", "Discover")));
		fragmentsList.add(new TabEntry("Fragment2", ExploreFeed.newInstance("https://www.app.example/api/v1/posts/explore", "Editor's Choice")));

		pagerAdapter = new ProfilePagerAdapter(getSupportFragmentManager(), fragmentsList);
		pager.setAdapter(pagerAdapter);
	}

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.activity_explore1);
		setActionBarTitle("Explore");

		/* handling tabs */
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		profileTabs = (TabLayout) findViewById(R.id.tlUserProfileTabs);

		if (viewPager != null) {
			setupPager(viewPager);
		}

		navBar = (TabLayout)findViewById(R.id.navbar);


		// setupWithViewPager creates one tab per adapter page, so it has to run after setupPager,
		// and setupTabTitles below relies on those tabs already existing.
		profileTabs.setupWithViewPager(viewPager);
		coordinatorLayout = (CoordinatorLayout) findViewById(R.id.content);

		setupTabTitles();
		setupTabs();

		// The ad is requested before the no-ads flag is read, so when that flag is "1" the already
		// loaded banner is hidden rather than never requested.
		MobileAds.initialize(this, getString(R.string.admob_app_id));
		adView =  (AdView) findViewById(R.id.adview);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		analytics = FirebaseAnalytics.getInstance(this);

		// A first-run flag that is null or "false" means the language prompt has not been accepted
		// yet; accepting it in showFirstRunDialog stores "true", so the prompt does not come back.
		if (MyApplication.getInstance().getHelper().getFirstRunLanguage() == null || MyApplication.getInstance().getHelper().getFirstRunLanguage().equals("false")) {
			showFirstRunDialog();
		}

		// Only the value "1" turns ads off; "0", a missing value or any other string leave
		// adsDisabled false and the banner visible.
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
	}



	/**
	 * Adds five icon tabs to the bottom bar at positions 0 to 4: home, compass, pen, bell and
	 * user. The listener's switch cases depend on this order, and position 1 stands for this
	 * screen, so it has no case.
	 */
	private void setupTabs() {

		navBar.addTab(navBar.newTab().setIcon(R.mipmap.ic_action_home_white));
		navBar.addTab(navBar.newTab().setIcon(R.mipmap.ic_action_compass_white));
		navBar.addTab(navBar.newTab().setIcon(R.mipmap.ic_action_pen_white));
		navBar.addTab(navBar.newTab().setIcon(R.mipmap.ic_action_bell_white));
		navBar.addTab(navBar.newTab().setIcon(R.mipmap.ic_action_user_white));

		// Position 1 is selected before the listener is attached, so this initial selection does
		// not launch anything.
		navBar.getTabAt(1).select();

		// Position 0 opens the main feed, 2 opens the compose sheet, 3 opens notifications and 4
		// opens the profile; any other position does nothing.
		navBar.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tabLayout) {
				Intent intent;

				switch (tabLayout.getPosition()) {

					case 0:

						intent = new Intent(ExploreActivity.this, MainFeed.class);
						startActivity(intent);
						break;

					case 2:
						// The compose tab opens a bottom sheet instead of a screen. Its event is
						// logged when the sheet opens, and each of the sheet's two rows logs its
						// own event and starts its own activity when tapped.
						Bundle bundle = new Bundle();
						analytics.logEvent("tab_compose", bundle);

						final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(ExploreActivity.this);
						View sheetView = getLayoutInflater().inflate(R.layout.bottom_sheet, null);
						bottomSheetDialog.setContentView(sheetView);
						bottomSheetDialog.show();

						LinearLayout layPost = (LinearLayout) sheetView.findViewById(R.id.fragment_history_bottom_sheet_compose_post);

						LinearLayout layWordBattle = (LinearLayout) sheetView.findViewById(R.id.fragment_history_bottom_sheet_word_battle);

						layPost.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								Intent intent = new Intent(ExploreActivity.this, NewPostActivity.class);
								startActivity(intent);
								Bundle bundle = new Bundle();
								analytics.logEvent("tab_new_post", bundle);
							}
						});

						layWordBattle.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								Intent intent = new Intent(ExploreActivity.this, GameActivity.class);
								startActivity(intent);
								Bundle bundle = new Bundle();
								analytics.logEvent("tab_creative_arena", bundle);
							}
						});

						break;
					case 3:
						intent = new Intent(ExploreActivity.this, NotificationActivity.class);
						startActivity(intent);
						break;
					case 4:
						// The profile screen is given a fixed two-value int array under the key
						// reveal_start_location.
						Intent intentx = new Intent(ExploreActivity.this, UserProfile.class);
						intentx.putExtra("reveal_start_location", new int[]{144, 120});
						startActivity(intentx);
						break;


					default:
						break;
				}
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tabLayout) {

			}

			// Repeats the onTabSelected actions. The bar keeps its selection after it launches
			// another screen, so without this a second tap on the same icon would do nothing.
			@Override
			public void onTabReselected(TabLayout.Tab tabLayout) {
				Intent intent;

				switch (tabLayout.getPosition()) {

					case 0:
						intent = new Intent(ExploreActivity.this, MainFeed.class);
						startActivity(intent);
						break;

					case 2:
						Bundle bundle = new Bundle();
						analytics.logEvent("tab_compose", bundle);

						final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(ExploreActivity.this);
						View sheetView = getLayoutInflater().inflate(R.layout.bottom_sheet, null);
						bottomSheetDialog.setContentView(sheetView);
						bottomSheetDialog.show();

						LinearLayout layPost = (LinearLayout) sheetView.findViewById(R.id.fragment_history_bottom_sheet_compose_post);

						LinearLayout layWordBattle = (LinearLayout) sheetView.findViewById(R.id.fragment_history_bottom_sheet_word_battle);

						layPost.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								Intent intent = new Intent(ExploreActivity.this, NewPostActivity.class);
								startActivity(intent);
								Bundle bundle = new Bundle();
								analytics.logEvent("tab_new_post", bundle);
							}
						});

						layWordBattle.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								Intent intent = new Intent(ExploreActivity.this, GameActivity.class);
								startActivity(intent);
								Bundle bundle = new Bundle();
								analytics.logEvent("tab_creative_arena", bundle);
							}
						});

						break;
					case 3:
						intent = new Intent(ExploreActivity.this, NotificationActivity.class);
						startActivity(intent);
						break;
					case 4:
						Intent intentx = new Intent(ExploreActivity.this, UserProfile.class);
						intentx.putExtra("reveal_start_location", new int[]{144, 120});
						startActivity(intentx);
						break;


					default:
						break;
				}
			}
		});
	}

	/**
	 * Sets titles by position for the first two tabs only. It has to run again after every
	 * setupWithViewPager call, because that call replaces the tabs.
	 */
	private void setupTabTitles() {
		profileTabs.getTabAt(0).setText("Discover");
		profileTabs.getTabAt(1).setText("Editor's Choice");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_popular, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {

			case R.id.menu_search:
				Intent intent = new Intent(this, SearchActivity.class);
				startActivity(intent);
				return true;

			// Puts the feed fragments back on both pages by refilling and reattaching the same
			// adapter. The tabs are then rebuilt from the pager and renamed.
			case R.id.discover:
				if (viewPager != null) {

					ArrayList<TabEntry> fragmentsList = new ArrayList<TabEntry>();

					fragmentsList.add(new TabEntry("Fragment1", DiscoverFeed.newInstance("https://www.app.example/api/v1/posts/personalised_explore", "Discover")));
					fragmentsList.add(new TabEntry("Fragment2", ExploreFeed.newInstance("https://www.app.example/api/v1/posts/explore", "Editor's Choice")));

					if (pagerAdapter != null) {
						pagerAdapter.setFragments(fragmentsList);
						pagerAdapter.notifyDataSetChanged();
						viewPager.setAdapter(pagerAdapter);
					}

					profileTabs.setupWithViewPager(viewPager);
					setupTabTitles();
				}
				return true;


			// Shows the same two endpoints as post grids instead of feeds, passing logTag to each
			// grid fragment.
			case R.id.popular:
				if (viewPager != null) {

					ArrayList<TabEntry> fragmentsList = new ArrayList<TabEntry>();

					fragmentsList.add(new TabEntry("Fragment1", PostsGridFragment2.newInstance("https://www.app.example/api/v1/posts/personalised_explore", logTag)));
					fragmentsList.add(new TabEntry("Fragment2", PostsGridFragment2.newInstance("https://www.app.example/api/v1/posts/explore", logTag)));

					if (pagerAdapter != null) {
						pagerAdapter.setFragments(fragmentsList);
						pagerAdapter.notifyDataSetChanged();
						viewPager.setAdapter(pagerAdapter);
					}

					profileTabs.setupWithViewPager(viewPager);
					setupTabTitles();
				}
				return true;


			case R.id.language_preferences:
				showLanguagePicker();
				return true;

			default:
				return super.onOptionsItemSelected(menuItem);
		}
	}

	/**
	 * Posts languagePreference to the user-update endpoint with the stored auth headers. The
	 * response listener reads the error and success fields; the error listener shows either the
	 * server's own message or a snackbar chosen by the error type.
	 */
	private void updateLanguage() {
		/* post variables */

		try {
			// The body is built by string concatenation, e.g. "English,Hindi" becomes
			// {"user":{"prefered_language_placeholder":"English,Hindi"}}.
			userJson = new JSONObject("{\"user\":{\"prefered_language_placeholder\":\"" + languagePreference + "\" }}");
		} catch (JSONException e2) {
			e2.printStackTrace();
		}

		JsonObjectRequest apost = new JsonObjectRequest(Request.Method.POST, "https://www.app.example/api/v1/user/update_user", userJson,
			new Response.Listener<JSONObject>() {
				public void handleResponse(JSONObject response) {
					Toast toast;
					try {
						// Success needs error to be false and success to parse to 1. The
						// preference is then stored locally and the activity restarts from its own
						// intent, which rebuilds its pages.
						if (!response.getBoolean("error")) {
							if (Integer.parseInt(response.getString("success")) == 1) {
								MyApplication.getInstance().getHelper().setLanguagePref(languagePreference);
								Intent intent = getIntent();
								finish();
								startActivity(intent);
							} else {
								toast = Toast.makeText(getApplicationContext(), "There was some error", Toast.LENGTH_SHORT);
								toast.show();
							}
						} else {
							// With error true, the server's message field is shown as the toast
							// text.
							toast = Toast.makeText(getApplicationContext(), "" + response.getString("message"), Toast.LENGTH_SHORT);
							toast.show();
						}
					} catch (JSONException e2) {
						toast = Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_SHORT);
						toast.show();
					}
				}

				@Override
				public void onResponse(JSONObject jSONObject) {
					handleResponse(jSONObject);
				}
			}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (error == null) {
					return;
				}
				// When the error response has a body, it is decoded as UTF-8 JSON and its message
				// is shown only if error is true, and unreadable bodies are dropped silently. When
				// there is no response, the error class picks the snackbar text through onValue.
				if (error.networkResponse != null) {
					try {
						JSONObject object2 = new JSONObject(new String(error.networkResponse.data, "utf-8"));
						if (object2.getBoolean("error")) {
							Toast.makeText(getApplicationContext(), "" + object2.getString("message"), Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException jSONException) {
					} catch (UnsupportedEncodingException unsupportedEncoding) {
					}
				} else {
					if (error instanceof NetworkError) {
						onValue("Network issue");
					} else if (error instanceof ServerError) {
						onValue("Something went wrong");
					} else if (error instanceof AuthFailureError) {
						onValue("Authentication Failure");
					} else if (error instanceof ParseError) {
						onValue("Something went wrong");
					} else if (error instanceof NoConnectionError) {
						onValue("No internet connection");
					} else if (error instanceof TimeoutError) {
						onValue("Timeout");
					}
				}
			}
		}) {

			/** Passing some request headers * */
			@Override
			public Map<String, String> getHeaders() {
				HashMap<String, String> headers = new HashMap<String, String>();
				// Both header values are read from the application helper each time the headers
				// are built; the token comes from the stored user.
				headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
				headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
				return headers;
			}


			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("user[prefered_language_placeholder]", languagePreference);
				return params;
			}
		};
		// 5000 ms first timeout, at most 2 retries, multiplier 2.0. Volley adds timeout times
		// multiplier on each retry, so the attempts wait 5000, 15000 and 45000 ms.
		apost.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2.0F));

		// Caching is off, so a repeated update is never answered from a stored response.
		apost.setShouldCache(false);
		// Adding request to request queue
		MyApplication.getInstance().addToRequestQueue(apost);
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
	 * Shows the text as a long snackbar in the coordinator layout. It is the ValueCallback entry
	 * point and the outlet for network errors in updateLanguage.
	 */
	@Override
	public void onValue(String str) {
		snackbar = Snackbar
			.make(coordinatorLayout, str, Snackbar.LENGTH_LONG);
		snackbar.show();
	}

	/**
	 * Drops the last character whatever it is, so callers must pass a string ending in a comma:
	 * "English,Hindi," becomes "English,Hindi". null and "" are returned unchanged, so an empty
	 * selection stays "".
	 */
	public String trimTrailingComma(String s) {
		if (null == s || "".equals(s)) {
			return s;
		} else {
			return s.substring(0, s.length() - 1);
		}
	}

	/**
	 * The dialog cannot be cancelled, so the accept button is the only way out. That button stores
	 * the first-run flag as "true" and then opens the language picker. The top tabs are moved to
	 * the second page behind the dialog.
	 */
	public void showFirstRunDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_first_run_language);
		dialog.setCancelable(false);

		profileTabs.getTabAt(1).select();

		Button btnAccept = (Button) dialog.findViewById(R.id.btnAccept);
		btnAccept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				MyApplication.getInstance().getHelper().setFirstRunLanguage("true");
				showLanguagePicker();
			}
		});
		dialog.show();
	}

	/**
	 * Lists the entries of defaultLanguages with checkboxes, ticks those found in the stored
	 * preference, and on Okay rebuilds languagePreference from the ticks and posts it through
	 * updateLanguage.
	 */
	public void showLanguagePicker() {
		AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
		final String[] Languages = {"English", "Arabic", "Hindi", "Urdu", "Assamese", "Bengali", "Croatian", "Filipino", "French",
			"German", "Gujarati", "Indonesian", "Italian", "Korean", "Malayalam", "Marathi", "Telugu", "Kannada", "Oriya", "Portuguese", "Punjabi",
			"Russian", "Spanish", "Tamil", "Turkish", "Vietnamese", "Dutch", "Chinese", "Danish", "Bosnian", "Finnish", "Greek", "Norwegian", "Persian", "Polish",
			"Romanian", "Serbian", "Bulgarian", "Czech", "Hebrew", "Hungarian", "Icelandic", "Swedish", "Thai", "Ukranian", "Other"};

		final String[] defaultLanguages = {"English", "Hindi"};
		final boolean[] checked = {false, false};

		// "0" marks that no preference is stored, and such a value leaves every box unticked.
		String temp = "0";

		if (MyApplication.getInstance().getHelper().getLanguagePref() != null) {
			temp = MyApplication.getInstance().getHelper().getLanguagePref();
		} else {
			temp = "0";
		}

		List<String> items = Arrays.asList(defaultLanguages);

		if (temp != null) {
			if (!temp.equals("0")) {
				String storedLanguages = temp;
				String str = storedLanguages;
				// The stored string is split on commas with any surrounding whitespace removed,
				// e.g. "Hindi , English" gives [Hindi, English] and ticks both boxes; names that
				// are not in defaultLanguages are skipped.
				List<String> items2 = Arrays.asList(str.split("\\s*,\\s*"));
				for (String item : items2) {
					if (items.contains(item)) {
						int index = items.indexOf(item);
						checked[index] = true;
					}
				}
			}
		}

		// Same order as checked, so index i of the ticks maps to entry i here.
		final List<String> LanguagesArray = Arrays.asList(defaultLanguages);

		builderSingle.setMultiChoiceItems(defaultLanguages, checked, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				// The builder uses this same checked array, so each toggle is kept for the Okay
				// handler.
				checked[which] = isChecked;
			}
		});

		// With cancelling off, Cancel is the only way to close the dialog without posting, and it
		// changes neither the stored preference nor languagePreference.
		builderSingle.setCancelable(false);
		builderSingle.setTitle("Select language preferences");
		builderSingle.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				languagePreference = "";
				// Example: only Hindi ticked gives "Hindi," and then "Hindi" after trimming.
				// Nothing ticked gives "", which is still posted.
				for (int i = 0; i < checked.length; i++) {
					if (checked[i]) {
						languagePreference += LanguagesArray.get(i) + ",";
					}
				}
				languagePreference = trimTrailingComma(languagePreference).trim();
				updateLanguage();
			}
		});

		builderSingle.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		builderSingle.create().show();
	}
}
