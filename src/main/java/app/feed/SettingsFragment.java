/*
 * Builds a settings screen from a preferences XML resource and connects its entries to
 * notification switches, a language choice, account actions and outside web pages. The
 * notification switches are filled once from a profile GET when the screen is created. Each switch
 * change is posted back to an edit-profile endpoint through the application-wide Volley queue, and
 * a master checkbox fans out to all four switches at once. Logout and deactivation post to their
 * own endpoints and, on success, reset cached preference keys and the search history table before
 * handing off to the application's logout. Network calls share one non-cancelable progress dialog
 * that their callbacks dismiss, and onPause dismisses and drops it.
 */
package app.feed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.DeleteActivity;
import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.helper.SearchHistoryDbHelper;
import io.mi.ra.kee.ui.helper.ResultListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the state that the preference listeners and the Volley callbacks share. Volley delivers
 * its callbacks on the main thread, and the listeners run only after onCreate has assigned every
 * field. That is why the master checkbox listener can use the switch fields even though they are
 * assigned further down in onCreate.
 */
public class SettingsFragment extends PreferenceFragment {
	/**
	 * Set in onAttach only when the attaching context implements ResultListener; otherwise it
	 * keeps its previous value.
	 */
	ResultListener host;
	/**
	 * Private preferences file opened in onCreate; its editor is what logout and deactivation use
	 * to reset the cached title, body and caption keys.
	 */
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	String profileUrl;
	Preference clearSearchPref;
	/**
	 * The four per-type switches; each listener posts to the matching server field allow_like,
	 * allow_comment, allow_tag or allow_general_notification.
	 */
	SwitchPreference likesPref, commentsPref, tagsPref, generalPref;
	/**
	 * Mirrors the master checkbox. The master listener toggles from this field instead of reading
	 * newValue, so onCreate must restore it from the stored flag before any click can arrive.
	 */
	private boolean notificationsEnabled;
	/**
	 * Scratch body rebuilt by each request method just before its JsonObjectRequest is
	 * constructed. The request serialises the object when it is built, so a later overwrite by
	 * another call does not alter a request already queued.
	 */
	private JSONObject requestBody;
	/**
	 * Language code, english or hindi, seeded and updated by the language dialog; updateLanguage
	 * sends it and stores it locally only after the server accepts it.
	 */
	private String language;
	/**
	 * Last profile GET built by loadNotificationSettings; the POST methods use local request
	 * variables instead.
	 */
	private JsonObjectRequest profileRequest;
	/**
	 * Captured once in onCreate: true when no Facebook access token exists, in which case logout
	 * skips the Facebook SDK sign-out.
	 */
	boolean facebookSignedOut;

	/**
	 * Reports whether an active network is connected. It returns false while the fragment is
	 * detached, because there is no activity to get the connectivity service from.
	 */
	private boolean isNetworkConnected() {
		boolean isConnected = false;

		if (getActivity() != null) {
			ConnectivityManager connMgr = (ConnectivityManager) getActivity()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isConnected())
				isConnected = true;
			else
				isConnected = false;
		}
		return isConnected;
	}

	/**
	 * Inflates the preferences, then wires every entry. The order of steps matters: the four
	 * switches are reset to unchecked before the profile GET, because its callback only ever
	 * checks switches whose field is 1. Whatever the server reports as 0 therefore stays off.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		// Initialize SharedPreferences
		prefs = getActivity().getSharedPreferences("SELNEZO", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		// Master checkbox. Its listener ignores newValue and decides the direction from
		// notificationsEnabled.
		CheckBoxPreference notificationsAll = (CheckBoxPreference) getPreferenceScreen()
				.findPreference("notifications_all");

		notificationsAll.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Turning on: the helper flag is saved as the string 1 and the checkbox is set
				// first. Even offline, the master state changes locally, while the four switches
				// and the server stay as they were.
				if (notificationsEnabled == false) {
					MyApplication.getInstance().getHelper().setNotificationsAll("1");
					notificationsEnabled = true;
					notificationsAll.setChecked(true);
					if (isNetworkConnected()) {
						// update server with changes in notification settings.
						showProgress("Changing notification settings...");
						updateNotificationSetting("allow_like_notification", String.valueOf(true),
								"Likes Notifications");
						updateNotificationSetting("allow_comment_notification", String.valueOf(true),
								"Comments Notifications");
						updateNotificationSetting("allow_tag_notification", String.valueOf(true),
								"Tags Notifications");
						updateNotificationSetting("allow_general_notification", String.valueOf(true),
								"General Notifications");
						// Calling setChecked in code does not run a switch's change listener. That
						// is why the four updates are posted explicitly above rather than
						// triggered by toggling the switches.
						likesPref.setChecked(true);
						commentsPref.setChecked(true);
						tagsPref.setChecked(true);
						generalPref.setChecked(true);
						// Only this enabling branch touches the messaging topic; the disabling
						// branch below makes no topic call.
						subscribeToGeneralTopic();

					} else {
						showToast("No internet connection");
					}
				} else {

					// Turning off mirrors the branch above, with the flag 0 and false for every
					// field.
					MyApplication.getInstance().getHelper().setNotificationsAll("0");
					notificationsEnabled = false;
					notificationsAll.setChecked(false);
					if (isNetworkConnected()) {
						// update server with changes in notification settings.
						showProgress("Changing notification settings...");
						updateNotificationSetting("allow_like_notification", String.valueOf(false),
								"Likes Notifications");
						updateNotificationSetting("allow_comment_notification", String.valueOf(false),
								"Comments Notifications");
						updateNotificationSetting("allow_tag_notification", String.valueOf(false),
								"Tags Notifications");
						updateNotificationSetting("allow_general_notification", String.valueOf(false),
								"General Notifications");
						likesPref.setChecked(false);
						commentsPref.setChecked(false);
						tagsPref.setChecked(false);
						generalPref.setChecked(false);

					} else {
						showToast("No internet connection");
					}
				}
				// Returning true lets the framework apply the new checked state from the click.
				return true;
			}
		});

		facebookSignedOut = (AccessToken.getCurrentAccessToken() == null)
				? true
				: false;

		likesPref = (SwitchPreference) getPreferenceScreen().findPreference("notifications_likes");
		commentsPref = (SwitchPreference) getPreferenceScreen().findPreference("notifications_comments");
		tagsPref = (SwitchPreference) getPreferenceScreen().findPreference("notifications_tags");
		generalPref = (SwitchPreference) getPreferenceScreen().findPreference("notifications_general");
		// Endpoint used only for the initial settings fetch in loadNotificationSettings.
		profileUrl = "https://api.backend.example/prod/user-profile";

		commentsPref.setChecked(false);
		tagsPref.setChecked(false);
		likesPref.setChecked(false);
		generalPref.setChecked(false);

		// Offline, no fetch is made and the switches are disabled. Nothing else in this class
		// enables them again, so they stay locked until the screen is created anew.
		if (isNetworkConnected()) {
			loadNotificationSettings(profileUrl);
		} else {
			commentsPref.setEnabled(false);
			likesPref.setEnabled(false);
			tagsPref.setEnabled(false);
			generalPref.setEnabled(false);
			showToast("No internet connection");
		}

		// Inside onPreferenceChange the switch still holds its old state, so !isChecked() is the
		// value being switched to. For example, tapping an off switch sends true, which
		// updateNotificationSetting turns into 1. Returning false offline keeps the old state on
		// screen and posts nothing.
		likesPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (isNetworkConnected()) {
					showProgress("Changing notification settings...");
					updateNotificationSetting("allow_like_notification", String.valueOf(!likesPref.isChecked()),
							"Likes Notifications");

				} else {
					showToast("No internet connection");
					return false;
				}
				return true;
			}
		});

		// Same pattern as the likes switch, for the comment notification field.
		commentsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (isNetworkConnected()) {
					showProgress("Changing notification settings...");
					updateNotificationSetting("allow_comment_notification", String.valueOf(!commentsPref.isChecked()),
							"Comments Notifications");

				} else {
					showToast("No internet connection");
					return false;
				}
				return true;
			}
		});

		// Same pattern, for the tag notification field.
		tagsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (isNetworkConnected()) {
					showProgress("Changing notification settings...");
					updateNotificationSetting("allow_tag_notification", String.valueOf(!tagsPref.isChecked()),
							"Tags Notifications");

				} else {
					showToast("No internet connection");
					return false;
				}
				return true;
			}
		});

		// Same pattern, for the general notification field. Unlike the master checkbox, it makes
		// no topic subscription call.
		generalPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (isNetworkConnected()) {
					showProgress("Changing notification settings...");
					updateNotificationSetting("allow_general_notification", String.valueOf(!generalPref.isChecked()),
							"General Notifications");

				} else {
					showToast("No internet connection");
					return false;
				}
				return true;
			}
		});

		// Restores the master state from the stored flag. Null means the flag was never set and
		// counts as enabled; 0 disables and 1 enables. Any other string leaves
		// notificationsEnabled at its default false and the checkbox untouched.
		if (MyApplication.getInstance().getHelper().getNotificationsAll() != null) {
			if (MyApplication.getInstance().getHelper().getNotificationsAll().equals("0")) {
				notificationsEnabled = false;
				notificationsAll.setChecked(false);
			} else {
				if (MyApplication.getInstance().getHelper().getNotificationsAll().equals("1")) {
					notificationsEnabled = true;
					notificationsAll.setChecked(true);
				}
			}
		} else {
			notificationsEnabled = true;
			notificationsAll.setChecked(true);
		}

		// The clear-search entry is kept in a field because clearSearchHistory later writes its
		// summary.
		clearSearchPref = findPreference(getString(R.string.clear_search_button));
		clearSearchPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference paramPreference) {
				// The dialog needs an activity context, so a click while the fragment is detached
				// does nothing but still reports the click as handled.
				if (getActivity() != null) {
					showClearHistoryDialog();

				}

				return true;
			}
		});

		Preference myPref = (Preference) findPreference(getString(R.string.action_language_pref));
		myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				showLanguageDialog();
				return true;
			}
		});

		// Opens the store's subscription management page with an ACTION_VIEW intent.
		Preference manageSubscriptions = (Preference) findPreference(getString(R.string.manage_subscriptions));
		manageSubscriptions.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://play.google.com/store/account/subscriptions"));
				startActivity(browserIntent);
				return true;
			}
		});

		// Logout goes through a confirmation dialog; only its accept button calls logout().
		Preference myPref2 = (Preference) findPreference(getString(R.string.action_logout));
		myPref2.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {

				showLogoutDialog();
				return true;
			}
		});

		// This entry, and the licences, social, blog, guidelines, privacy and terms entries after
		// it, each open a fixed web page with an ACTION_VIEW intent and report the click as
		// handled.
		Preference myPrefHelp = (Preference) findPreference(getString(R.string.contact));
		myPrefHelp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {

				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.appsite.example/help.html"));
				startActivity(browserIntent);
				return true;
			}
		});

		Preference myPrefLicences = (Preference) findPreference(getString(R.string.action_licences));
		myPrefLicences.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://www.appsite.example/licences.html"));
				startActivity(browserIntent);

				return true;
			}
		});

		Preference myPrefInsta = (Preference) findPreference(getString(R.string.instagram));
		myPrefInsta.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://www.instagram.com/examplebrand/"));
				startActivity(browserIntent);

				return true;
			}
		});
		
		Preference myPrefFb = (Preference) findPreference(getString(R.string.facebook_page));
		myPrefFb.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://www.facebook.com/examplebrand/"));
				startActivity(browserIntent);

				return true;
			}
		});
		
		
		Preference myPrefblog = (Preference) findPreference(getString(R.string.blog));
		myPrefblog.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://medium.com/@examplebrand"));
				startActivity(browserIntent);

				return true;
			}
		});
		
		// This entry is looked up by the literal key rate rather than a string resource, and its
		// market: URI is meant for a store app rather than a browser.
		Preference myPrefrate = (Preference) findPreference("rate");
		myPrefrate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				String url = "market://details?id=com.example.app";
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			}
		});


		Preference myPrefGuidelines = (Preference) findPreference(getString(R.string.team_selnezo));
		myPrefGuidelines.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// open web browser.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://www.appsite.example/community-guidelines.html"));
				startActivity(browserIntent);
				return true;
			}
		});

		Preference myPrefPrivacy = (Preference) findPreference(getString(R.string.privacy));
		myPrefPrivacy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {

				Intent browserIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://www.appsite.example/privacy-policy.html"));
				startActivity(browserIntent);
				return true;
			}
		});

		Preference myPrefTerms = (Preference) findPreference(getString(R.string.terms));
		myPrefTerms.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {

				Intent browserIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://www.appsite.example/terms-of-use.html"));
				startActivity(browserIntent);
				return true;
			}
		});

		// Deactivation asks for confirmation first, while deletion is handed off entirely to
		// DeleteActivity.
		Preference myPrefDeactivate = (Preference) findPreference(getString(R.string.action_deactivate));
		myPrefDeactivate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				showDeactivateDialog();
				return true;
			}
		});

		Preference myPrefDelete = (Preference) findPreference(getString(R.string.action_delete));
		myPrefDelete.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(getActivity(), DeleteActivity.class);
				startActivity(i);
				return true;
			}
		});
	}

	/**
	 * Posts schedule_delete 0 together with the user id to the deactivate endpoint. When the
	 * response has error false and success 1, it performs the same local cleanup as logout, minus
	 * the Facebook sign-out. Error false with any other success value changes nothing and shows
	 * nothing.
	 */
	private void deactivateAccount() {

		// prepare json for request
		try {
			// The body is built by string concatenation, with the user id inserted unquoted as a
			// bare JSON value.
			requestBody = new JSONObject(
					"{\"schedule_delete\": 0, \"primary_user_id\": " + MyApplication.getInstance().getHelper().getUser().getId() + " }");

		} catch (JSONException e2) {
			Log.d("deactivate_test", e2.toString());
		}

		Log.d("deactivate_test", requestBody.toString());
		// Shown after the body is built; the success and error callbacks each call hideProgress.
		showProgress("Deactivating your account. See you soon!");

		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, "https://api.backend.example/prod/deactivate",
				requestBody, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						Log.d("deactivate_test", response.toString());
						hideProgress();

						try {
							if (!response.getBoolean("error")) {
								if (response.getInt("success") == 1) {

									// Resets three cached keys to the string none, committing
									// after each put.
									prefsEditor.putString("title", "none");
									prefsEditor.commit();
									prefsEditor.putString("body", "none");
									prefsEditor.commit();
									prefsEditor.putString("caption", "none");
									prefsEditor.commit();
									// The search history table is cleared through a fresh helper
									// that is closed right after, before the application-level
									// logout runs.
									SearchHistoryDbHelper dbHelper = new SearchHistoryDbHelper(getActivity());
									dbHelper.clearTable();
									dbHelper.close();
									MyApplication.getInstance().logout();
								}
							} else {
								showToast("Something went wrong");
							}
						} catch (JSONException e) {
							showToast("Something went wrong");
						}

					}
				}, new Response.ErrorListener() {

					// When the server sent a body, a JSON payload with error true supplies the
					// toast text. A body that fails to parse, or has error false, shows nothing.
					// With no response body, the Volley error subclass picks a fixed toast, tested
					// in the order written, and a subclass not listed returns silently.
					@Override
					public void onErrorResponse(VolleyError error) {
						hideProgress();

						if (error != null) {
							if (error.networkResponse != null) {
								String json = null;

								NetworkResponse response = error.networkResponse;

								try {
									json = new String(response.data, "utf-8");
									JSONObject jObj = new JSONObject(json);
									if (jObj.getBoolean("error")) {
										showToast(jObj.getString("message"));
										return;
									}
								} catch (JSONException e) {

								} catch (UnsupportedEncodingException e) {

								}

							} else {
								if (error instanceof NetworkError) {

									showToast("Network issue");
								} else if (error instanceof ServerError) {

									showToast("Something went wrong");
								} else if (error instanceof AuthFailureError) {

									showToast("Authentication Failure");
								} else if (error instanceof ParseError) {

									showToast("Something went wrong");
								} else if (error instanceof NoConnectionError) {

									showToast("No internet connection");
								} else if (error instanceof TimeoutError) {

									showToast("Timeout");
								} else {
									return;
								}
							}
						}
					}
				}) {

			@Override
			public Map<String, String> getHeaders() {
				HashMap<String, String> headers = new HashMap<String, String>();
				// Headers are read from the helper when Volley asks for them, so they carry the
				// token of the user signed in at send time.
				headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
				headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());

				return headers;
			}
		};

		// Zero initial timeout, zero retries and backoff multiplier 1, so Volley does not resend
		// this POST.
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 1));

		// Add the request to the RequestQueue.
		MyApplication.getInstance().addToRequestQueue(jsObjRequest);

	}

	/**
	 * Uses the same request, callback and header scheme as deactivateAccount, against the logout
	 * endpoint with only the user id in the body. Here the progress dialog is shown before the
	 * body is built.
	 */
	private void logout() {

		showProgress("Logging you out. See you soon!");

		// prepare json for request
		try {
			requestBody = new JSONObject("{ \"primary_user_id\": " + MyApplication.getInstance().getHelper().getUser().getId() + " }");

		} catch (JSONException e2) {
			Log.d("logout_test", e2.toString());
		}

		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, "https://api.backend.example/prod/logout",
				requestBody, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						Log.d("logout_test", response.toString());
						hideProgress();

						try {
							if (!response.getBoolean("error")) {
								if (response.getInt("success") == 1) {

									// Logout from facebook
									if(!facebookSignedOut) {
										// Reached only when a Facebook token existed when onCreate
										// ran.
										LoginManager.getInstance().logOut();
									}
									prefsEditor.putString("title", "none");
									prefsEditor.commit();
									prefsEditor.putString("body", "none");
									prefsEditor.commit();
									prefsEditor.putString("caption", "none");
									prefsEditor.commit();
									SearchHistoryDbHelper dbHelper = new SearchHistoryDbHelper(getActivity());
									dbHelper.clearTable();
									dbHelper.close();
									MyApplication.getInstance().logout();
								}
							} else {
								showToast("Something went wrong");
							}
						} catch (JSONException e) {
							showToast("Something went wrong");
						}

					}
				}, new Response.ErrorListener() {

					// Same error-to-toast mapping as the deactivation request.
					@Override
					public void onErrorResponse(VolleyError error) {
						hideProgress();

						if (error != null) {
							if (error.networkResponse != null) {
								String json = null;

								NetworkResponse response = error.networkResponse;

								try {
									json = new String(response.data, "utf-8");
									JSONObject jObj = new JSONObject(json);
									if (jObj.getBoolean("error")) {
										showToast(jObj.getString("message"));
										return;
									}
								} catch (JSONException e) {

								} catch (UnsupportedEncodingException e) {

								}

							} else {
								if (error instanceof NetworkError) {

									showToast("Network issue");
								} else if (error instanceof ServerError) {

									showToast("Something went wrong");
								} else if (error instanceof AuthFailureError) {

									showToast("Authentication Failure");
								} else if (error instanceof ParseError) {

									showToast("Something went wrong");
								} else if (error instanceof NoConnectionError) {

									showToast("No internet connection");
								} else if (error instanceof TimeoutError) {

									showToast("Timeout");
								} else {
									return;
								}
							}
						}
					}
				}) {

			@Override
			public Map<String, String> getHeaders() {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
				headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());

				return headers;
			}
		};

		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 1));

		// Add the request to the RequestQueue.
		MyApplication.getInstance().addToRequestQueue(jsObjRequest);
	}

	/**
	 * GETs the profile with the user id and username as query parameters, then checks each switch
	 * whose field is 1. It never unchecks a switch, and relies on onCreate having cleared all four
	 * first. A missing user object or field throws into the catch, which keeps whatever was set
	 * before it. For example, with general 1 and no like field, only the general switch ends up
	 * on, because the comment and tag checks come after the failing like lookup.
	 */
	private void loadNotificationSettings(String url) {

		Uri.Builder b = Uri.parse(url).buildUpon();
		b.appendQueryParameter("primary_user_id",
				String.valueOf(MyApplication.getInstance().getHelper().getUser().getId()));
		b.appendQueryParameter("secondary_user_username",
				String.valueOf(MyApplication.getInstance().getHelper().getUser().getUsername()));

		Log.d("noti_settings_test", b.toString());

		profileRequest = new JsonObjectRequest(Request.Method.GET, b.toString(), new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.d("noti_settings_test", response.toString());
				if (null != response) {

					try {
						JSONObject user = response.getJSONObject("user");

						if (user.getInt("allow_general_notification") == 1) {
							generalPref.setChecked(true);
						}

						if (user.getInt("allow_like_notification") == 1) {
							likesPref.setChecked(true);
						}

						if (user.getInt("allow_comment_notification") == 1) {
							commentsPref.setChecked(true);
						}

						if (user.getInt("allow_tag_notification") == 1) {
							tagsPref.setChecked(true);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			}
		}, new Response.ErrorListener() {
			// No progress dialog is shown for this GET, so nothing is hidden here. Otherwise the
			// error mapping is the same as in the POST methods.
			@Override
			public void onErrorResponse(VolleyError error) {
				if (error != null) {
					if (error.networkResponse != null) {
						String json = null;

						NetworkResponse response = error.networkResponse;

						try {
							json = new String(response.data, "utf-8");
							// Check for error.
							JSONObject jObj = new JSONObject(json);
							if (jObj.getBoolean("error")) {
								showToast(jObj.getString("message"));
								return;
							}
						} catch (JSONException e) {

						} catch (UnsupportedEncodingException e) {

						}

					} else {
						if (error instanceof NetworkError) {

							showToast("Network issue");
						} else if (error instanceof ServerError) {

							showToast("Something went wrong");
						} else if (error instanceof AuthFailureError) {

							showToast("Authentication Failure");
						} else if (error instanceof ParseError) {

							showToast("Something went wrong");
						} else if (error instanceof NoConnectionError) {

							showToast("No internet connection");
						} else if (error instanceof TimeoutError) {

							showToast("Timeout");
						} else {
							return;
						}
					}
				}
			}
		}) {
			@Override
			public Map<String, String> getHeaders() {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
				headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
				return headers;
			}
		};

		profileRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 1));

		// Caching is turned off so that each fetch reflects the server's current flags rather than
		// a stored response.
		profileRequest.setShouldCache(false);
		// Add the request to the RequestQueue.
		MyApplication.getInstance().addToRequestQueue(profileRequest);
	}

	/**
	 * Posts the chosen language code and the user id to edit-profile. Only error false with
	 * success 1 saves the code through the helper. Error true shows the server's message, another
	 * success value shows a fixed error toast, and a missing key shows the generic toast.
	 */
	private void updateLanguage() {
		
		try {
			requestBody = new JSONObject("{\"prefered_language\": " + this.language + ", \"primary_user_id\": " + MyApplication.getInstance().getHelper().getUser().getId() + " }");
			Log.d("edit_profile", requestBody.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Shown after the body is built; both callbacks hide it.
		showProgress("Please wait");

		JsonObjectRequest profileRequest = new JsonObjectRequest(Request.Method.POST, "https://api.backend.example/prod/edit-profile",requestBody, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				hideProgress();
				try {
					Log.d("pref_lang_test", response.toString());
					if (!response.getBoolean("error")) {
						if (response.getInt("success") == 1) {
							showToast("Your preferred language has been successfully changed.");
							MyApplication.getInstance().getHelper().setPreferredLanguage(SettingsFragment.this.language);
						} else {
							showToast("There was some error");
						}
					} else {

						// Error. Get the error message
						showToast(response.getString("message"));
					}
				} catch (JSONException e) {

					showToast("Something went wrong");
				}

			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				hideProgress();

				if (error != null) {
					if (error.networkResponse != null) {
						String json = null;

						NetworkResponse response = error.networkResponse;

						try {
							json = new String(response.data, "utf-8");
							// Check for error.
							JSONObject jObj = new JSONObject(json);
							if (jObj.getBoolean("error")) {
								showToast(jObj.getString("message"));
								return;
							}
						} catch (JSONException e) {

						} catch (UnsupportedEncodingException e) {

						}

					} else {
						if (error instanceof NetworkError) {

							showToast("Network issue");
						} else if (error instanceof ServerError) {

							showToast("Something went wrong");
						} else if (error instanceof AuthFailureError) {

							showToast("Authentication Failure");
						} else if (error instanceof ParseError) {

							showToast("Something went wrong");
						} else if (error instanceof NoConnectionError) {

							showToast("No internet connection");
						} else if (error instanceof TimeoutError) {

							showToast("Timeout");
						} else {
							return;
						}
					}
				}
			}
		}) {
			@Override
			public Map<String, String> getHeaders() {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
				headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
				return headers;
			}

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				
				params.put("user[prefered_language_placeholder]", SettingsFragment.this.language);

				return params;
			}

		};

		// As with the other POSTs, Volley makes no retry and does not cache the response.
		profileRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 1));
		profileRequest.setShouldCache(false);

		// Add the request to the RequestQueue.
		MyApplication.getInstance().addToRequestQueue(profileRequest);
	}

	/**
	 * Subscribes the device to the general messaging topic asynchronously. The helper flag is set
	 * to 1 only when the task succeeds and a helper exists, and either outcome is only logged.
	 */
	private void subscribeToGeneralTopic() {
		
		FirebaseMessaging.getInstance().subscribeToTopic("general").addOnCompleteListener(new OnCompleteListener<Void>() {
			@Override
			public void onComplete(Task<Void> task) {
				String msg = "Subscribed";
				if (!task.isSuccessful()) {
					msg = "Subscribe failed";
				}
				
				if (task.isSuccessful() && MyApplication.getInstance().getHelper() != null) {
					MyApplication.getInstance().getHelper().setGeneralTopicSubscribed("1");
				}
				
				Log.d("topic_subscription", msg);
			}
		});

	}

	/**
	 * Posts a single notification field to edit-profile. value is parsed case-insensitively into 1
	 * or 0; for example, key allow_like_notification with value true gives a body of
	 * allow_like_notification 1 plus primary_user_id. typeOfNotification only labels the toast.
	 * Callers show the progress dialog, and every response or error here dismisses it.
	 */
	private void updateNotificationSetting(final String key, final String value, final String typeOfNotification) {

		boolean switchValue = value.equalsIgnoreCase("true") ? true : false;

		int apiParamValue = switchValue ? 1 : 0;
		// prepare json for request
		try {
			requestBody = new JSONObject("{\"" + key + "\":" + String.valueOf(apiParamValue) + " , \"primary_user_id\": " + MyApplication.getInstance().getHelper().getUser().getId() + " }");

		} catch (JSONException e2) {
			e2.printStackTrace();
		}

		Log.d("toggle_noti_test", requestBody.toString());

		JsonObjectRequest profileRequest = new JsonObjectRequest(Request.Method.POST, "https://api.backend.example/prod/edit-profile",requestBody, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {

				Log.d("toggle_noti_test", response.toString());

				try {

					// Dismissed before any parsing, so even a malformed response clears the
					// dialog.
					hideProgress();

					if (!response.getBoolean("error")) {
						if (response.getInt("success") == 1) {
							// success
							response.getJSONObject("user");

							// Exact, case-sensitive match; the callers pass
							// String.valueOf(boolean), which is always lowercase.
							if (value.equals("true")) {
								showToast(typeOfNotification + " turned on");
							} else {
								showToast(typeOfNotification + " turned off");
							}

						} else {
							showToast("There was some error");
						}
					} else {

						// Error. Get the error message
						showToast(response.getString("message"));
					}
				} catch (JSONException e) {
					showToast("Something went wrong");
				}

			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Hidden first so that every error path, including the silent ones, clears the
				// dialog.
				hideProgress();

				if (error != null) {
					if (error.networkResponse != null) {
						String json = null;

						NetworkResponse response = error.networkResponse;

						try {
							json = new String(response.data, "utf-8");
							// Check for error.
							JSONObject jObj = new JSONObject(json);
							if (jObj.getBoolean("error")) {
								showToast(jObj.getString("message"));
								return;
							}
						} catch (JSONException e) {

						} catch (UnsupportedEncodingException e) {

						}

					} else {
						if (error instanceof NetworkError) {

							showToast("Network issue");
						} else if (error instanceof ServerError) {

							showToast("Something went wrong");
						} else if (error instanceof AuthFailureError) {

							showToast("Authentication Failure");
						} else if (error instanceof ParseError) {

							showToast("Something went wrong");
						} else if (error instanceof NoConnectionError) {

							showToast("No internet connection");
						} else if (error instanceof TimeoutError) {

							showToast("Timeout");
						} else {
							return;
						}
					}
				}
			}
		}) {
			@Override
			public Map<String, String> getHeaders() {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
				headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());

				return headers;
			}

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();

				return params;
			}

		};

		profileRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 1));
		profileRequest.setShouldCache(false);

		// Add the request to the RequestQueue.
		MyApplication.getInstance().addToRequestQueue(profileRequest);
	}

	/**
	 * Dismisses the progress dialog if it is showing, then drops the reference. A Volley callback
	 * that arrives later finds the field null, so hideProgress does nothing.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	/**
	 * If the context is not a ResultListener, the cast throws, the exception is swallowed, and
	 * host keeps its previous value.
	 */
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		try {
			host = (ResultListener) activity;
		} catch (ClassCastException e) {
			// NOP
		}
	}

	// Method for building the dialog which is shown if a user wants to clear
	// searches.

	public void showClearHistoryDialog() {
		// Untitled custom dialog built from the clear_history_dialog layout. Accept dismisses it
		// and then clears the history; reject only dismisses.
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.setContentView(R.layout.clear_history_dialog);
		Button btnAccept = (Button) dialog.findViewById(R.id.btnAccept);
		btnAccept.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// delete from database.
				clearSearchHistory();

			}

		});

		final Button btnReject = (Button) dialog.findViewById(R.id.btnReject);
		btnReject.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}

		});
		dialog.show();

	}

	// Method for showing the dialog for deactivating the account.

	public void showDeactivateDialog() {
		// Reuses the logout layout and replaces the text of its btnGallery view with the
		// deactivation message. Accept dismisses the dialog before deactivateAccount shows its own
		// progress dialog.
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.setContentView(R.layout.logout_dialog);

		TextView dialogText = (TextView) dialog.findViewById(R.id.btnGallery);
		dialogText
				.setText("You can take a break by deactivating your account. Your account will be temporarily disabled and will not be accessible to other users.You can re-login to activate your account anytime.\n\nAre you sure you want to deactivate your account?");

		Button btnAccept = (Button) dialog.findViewById(R.id.btnAccept);
		btnAccept.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				deactivateAccount();

			}

		});

		final Button btnReject = (Button) dialog.findViewById(R.id.btnReject);
		btnReject.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

			}

		});

		dialog.show();

	}

	// Method for showing the dialog for logout account.

	public void showLogoutDialog() {
		// Same layout as the deactivation dialog. Accept dismisses it and calls logout(), which
		// shows its own progress dialog.
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.logout_dialog);
		TextView dialogText = (TextView) dialog.findViewById(R.id.btnGallery);
		// With an empty photo, the layout's own text is kept.
		if (!MyApplication.getInstance().getHelper().getUser().getPhoto().isEmpty()) {
			dialogText.setText("Are you sure you want to log out?\n\nNOTE : Email id associated with your account is : "
					+ MyApplication.getInstance().getHelper().getUser().getPhoto());
		}

		Button btnAccept = (Button) dialog.findViewById(R.id.btnAccept);
		btnAccept.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				logout();

			}

		});

		final Button btnReject = (Button) dialog.findViewById(R.id.btnReject);
		btnReject.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

			}

		});

		dialog.show();

	}

	// Method for clearing search preferences of a user.

	public void clearSearchHistory() {

		// Remove all search queries from database.
		SearchHistoryDbHelper dbHelper = new SearchHistoryDbHelper(getActivity());
		// Clears the table through a fresh helper and closes it, then updates the entry's summary.
		// Unlike logout, this touches no preference keys and makes no network call.
		dbHelper.clearTable();
		dbHelper.close();
		clearSearchPref.setSummary("Search history cleared");
	}



	/**
	 * Single-choice dialog over two languages. The stored preference picks the preselected row by
	 * substring, with english tested before hindi, and null or no match falls back to english.
	 * this.language is seeded with that code, so pressing Okay without tapping a row resends the
	 * current choice. Tapping a row only updates this.language; Okay posts it, and Cancel sends
	 * nothing.
	 */
	public void showLanguageDialog() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        CharSequence labels[] = new CharSequence[] {"English", "Hindi (Devanagari script)"};
        String languageCodes[] = new String[] {"english", "hindi"};
        int selectedChoiceIndex = 0;
        
    	// Get the default selected language.
        String languageFromServer = "english";
        if(MyApplication.getInstance().getHelper().getPreferredLanguage() == null) {
        	languageFromServer = "english";
        } else {
        	
        	if(MyApplication.getInstance().getHelper().getPreferredLanguage().contains("english")) {
        		languageFromServer = "english";
        	} else if(MyApplication.getInstance().getHelper().getPreferredLanguage().contains("hindi")) {
        		languageFromServer = "hindi";
        	}
        }
        
        this.language = languageFromServer;
        String lang = languageFromServer;

		// Maps the code to a row index: hindi gives 1, while english and anything else give 0.
		switch (lang.toLowerCase()) {

		case "english":
			selectedChoiceIndex = 0;
			break;
		case "hindi":
			selectedChoiceIndex = 1;
			break;

		default:
			selectedChoiceIndex = 0;
			break;

		}
        // The tapped row index selects the code from languageCodes directly, so labels and codes
        // must stay in the same order.
        builder.setSingleChoiceItems(labels, selectedChoiceIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                    switch (i) {

                        case 0:
                        	SettingsFragment.this.language = languageCodes[i].toString();
                            break;

                        case 1:
                        	SettingsFragment.this.language = languageCodes[i].toString();
                            break;

                        default:
                            break;
                    }

            }
        });
        builder.setCancelable(false); // if cancel on touch outside disabled.
        builder.setTitle("Select language preferences");
        // updateLanguage shows its own progress dialog, and the choice dialog is dismissed after
        // the request is queued.
        builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            	
            	//Save to server and locally
            	SettingsFragment.this.updateLanguage();

                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

	}

	/**
	 * Callbacks can arrive after the fragment is detached; with no activity, the toast is silently
	 * dropped.
	 */
	public void showToast(String message) {

		if (getActivity() != null) {
			Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Shared by every request. Only one reference is kept, and each showProgress call replaces it.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Non-cancelable, so the back button cannot dismiss it; only hideProgress or onPause take it
	 * down.
	 */
	public void showProgress(String message) {
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(message);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);

		progressDialog.show();

	}

	/**
	 * Does nothing when no dialog is held or the dialog is already hidden, as happens after
	 * onPause has cleared the field.
	 */
	public void hideProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

	}
}
