/*
 * Shows a challenge's entries and winners in two swipeable tabs, with a bottom navigation bar, a
 * banner ad and a first-run language-preference flow. onCreate reads challenge_id from the
 * launching intent and builds two feed pages whose URLs embed that id. It then links the content
 * tabs to the pager, wires the navbar, and may open the first-run dialog. That dialog leads to a
 * multi-choice picker whose choice is stored in the languages field and posted by
 * sendLanguageUpdate; on success the preference is saved through the app helper and the activity
 * restarts itself. Request errors without a response body reach the user as a snackbar through
 * onValue.
 */
package io.mi.ra.kee.ui.activity;

import android.app.Dialog;
import android.content.DialogInterface;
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
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.adapter.ProfilePagerAdapter;
import io.mi.ra.kee.ui.adapter.TabEntry;
import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.game.GameActivity;
import io.mi.ra.kee.ui.helper.ValueCallback;
import io.mi.ra.kee.ui.testAndDelete.FeedFragmentFactory;
import io.mi.ra.kee.ui.testAndDelete.FeedItemCallback;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ValueCallback so that error text from the language update request can be shown
 * through onValue.
 */
public class EntriesListActivity extends ToolbarActivity implements ValueCallback {

    // UI
    private CoordinatorLayout coordinatorLayout; private Snackbar snackbar;
    /**
     * Built in setupViewPager from the two TabEntry pages.
     */
    private ProfilePagerAdapter pagerAdapter;
    /**
     * contentTabs mirror the viewPager pages; navbarTabs is the bottom bar whose taps launch other
     * screens.
     */
    TabLayout contentTabs, navbarTabs; ViewPager viewPager;
    /**
     * Records whether the no-ads preference hid the banner; it is only set in onCreate.
     */
    private Boolean isAdHidden = false;
    private com.google.android.gms.ads.AdView adView;

    // Misc
    private String languages;
    /**
     * Request body, rebuilt on every sendLanguageUpdate call.
     */
    private JSONObject userJson;
    /**
     * Read from the "challenge_id" intent extra and substituted into both feed URLs.
     */
    private String challengeId;

    // Tag for logging
    private String tag = EntriesListActivity.class.getSimpleName();

    /**
     * Assigned in onCreate after the navbar listener is attached; the listener only reads it when
     * a tab is tapped later.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Each page's URL has _ID_ replaced by challengeId, so id "42" gives
     * .../challenges/42/entries; a missing extra makes String.valueOf produce "null" in the path.
     * The add order fixes the tab order (0 entries, 1 winners), which setupTabTitles and
     * showFirstRunDialog rely on.
     */
    private void setupViewPager(ViewPager viewPager) {
        ArrayList<TabEntry> tabList = new ArrayList<>();

        tabList.add(new TabEntry("Fragment1", FeedFragmentFactory
                .newInstance("https://www.app.example/api/v1/challenges/_ID_/entries".replace("_ID_", String.valueOf(challengeId)) , "Entries")));

        tabList.add(new TabEntry("Fragment2", FeedItemCallback
                .newInstance("https://www.app.example/api/v1/challenges/_ID_/winners".replace("_ID_", String.valueOf(challengeId)) , "Winner(s)")));

        pagerAdapter = new ProfilePagerAdapter(getSupportFragmentManager(), tabList);
        viewPager.setAdapter(pagerAdapter);
    }

    private void setupNavbarTabs() {
        // Five icons at positions 0 to 4; the switches below map these positions, so adding or
        // reordering tabs changes which screen opens.
        navbarTabs.addTab(navbarTabs.newTab().setIcon(R.mipmap.ic_action_home_white)); //Home
        navbarTabs.addTab(navbarTabs.newTab().setIcon(R.mipmap.ic_action_compass_white));
        navbarTabs.addTab(navbarTabs.newTab().setIcon(R.mipmap.ic_action_pen_white));
        navbarTabs.addTab(navbarTabs.newTab().setIcon(R.mipmap.ic_action_bell_white));
        navbarTabs.addTab(navbarTabs.newTab().setIcon(R.mipmap.ic_action_user_white));

        // Position 1 is selected before the listener is attached, so this selection launches
        // nothing.
        TabLayout.Tab tabNotif = navbarTabs.getTabAt(1);
        tabNotif.select(); // mark default selected tab

        // Selected and reselected run the same switch, so tapping the already highlighted tab
        // still navigates.
        navbarTabs.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Handle tab select
                Intent i;
                switch(tab.getPosition()) {
                    case 0: i = new Intent(EntriesListActivity.this, MainFeed.class);
                        startActivity(i); break;
                    // Compose logs an event and opens a newly inflated bottom sheet each time; its
                    // two option views are looked up after show.
                    case 2:
                        Bundle params = new Bundle();
                        mFirebaseAnalytics.logEvent("tab_compose", params);
                        final com.google.android.material.bottomsheet.BottomSheetDialog mBottomSheetDialog = new
                                com.google.android.material.bottomsheet.BottomSheetDialog(EntriesListActivity.this);
                        View sheetView = getLayoutInflater().
                                inflate(R.layout.bottom_sheet, null);
                        mBottomSheetDialog.setContentView(sheetView);
                        mBottomSheetDialog.show();

                        LinearLayout newPost = (LinearLayout)sheetView
                                .findViewById(R.id.fragment_history_bottom_sheet_compose_post);
                        LinearLayout wordBattle = (LinearLayout)sheetView
                                .findViewById(R.id.fragment_history_bottom_sheet_word_battle);

                        // Each option starts its activity and logs its own analytics event; the
                        // sheet is not dismissed here.
                        newPost.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent(EntriesListActivity.this, NewPostActivity.class);
                                startActivity(i);

                                Bundle params = new Bundle();
                                mFirebaseAnalytics.logEvent("tab_new_post", params);
                            }
                        });

                        wordBattle.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent(EntriesListActivity.this, GameActivity.class);
                                startActivity(i);

                                Bundle params = new Bundle();
                                mFirebaseAnalytics.logEvent("tab_creative_arena", params);
                            }
                        });
                        break;
                    case 3: i = new Intent(EntriesListActivity.this, NotificationActivity.class);
                        startActivity(i); break;
                    case 4:
                        Intent rIntent = new Intent(EntriesListActivity.this, UserProfile.class);
                        // Passes a fixed two-int array under "reveal_start_location" for
                        // UserProfile to read.
                        rIntent.putExtra("reveal_start_location", new int[]{144, 120});
                        startActivity(rIntent);
                        break;
                    // Position 1 and any unmapped position do nothing.
                    default:
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Same mapping as onTabSelected; both switches must be edited together to keep tap
                // and re-tap behaviour the same.
                Intent i;
                switch(tab.getPosition()) {
                    case 0: i = new Intent(EntriesListActivity.this, MainFeed.class);
                        startActivity(i); break;
                    case 2:
                        Bundle params = new Bundle();
                        mFirebaseAnalytics.logEvent("tab_compose", params);
                        final com.google.android.material.bottomsheet.BottomSheetDialog mBottomSheetDialog = new
                                com.google.android.material.bottomsheet.BottomSheetDialog(EntriesListActivity.this);
                        View sheetView = getLayoutInflater().
                                inflate(R.layout.bottom_sheet, null);
                        mBottomSheetDialog.setContentView(sheetView);
                        mBottomSheetDialog.show();

                        LinearLayout newPost = (LinearLayout)sheetView
                                .findViewById(R.id.fragment_history_bottom_sheet_compose_post);
                        LinearLayout wordBattle = (LinearLayout)sheetView
                                .findViewById(R.id.fragment_history_bottom_sheet_word_battle);

                        newPost.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent(EntriesListActivity.this, NewPostActivity.class);
                                startActivity(i);

                                Bundle params = new Bundle();
                                mFirebaseAnalytics.logEvent("tab_new_post", params);
                            }
                        });

                        wordBattle.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent(EntriesListActivity.this, GameActivity.class);
                                startActivity(i);

                                Bundle params = new Bundle();
                                mFirebaseAnalytics.logEvent("tab_creative_arena", params);
                            }
                        });
                        break;
                    case 3: i = new Intent(EntriesListActivity.this, NotificationActivity.class);
                        startActivity(i); break;
                    case 4:
                        Intent rIntent = new Intent(EntriesListActivity.this, UserProfile.class);
                        rIntent.putExtra("reveal_start_location", new int[]{144, 120});
                        startActivity(rIntent);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Runs after setupWithViewPager has created one tab per adapter page; called earlier, getTabAt
     * would return null. These texts overwrite whatever titles the tabs took from the adapter.
     */
    private void setupTabTitles() {
        contentTabs.getTabAt(0).setText("Entries");
        contentTabs.getTabAt(1).setText("Winner(s)");
    }

    /**
     * The body is built by concatenation, so "English,Hindi" becomes
     * {"user":{"prefered_language_placeholder":"English,Hindi"}}. A JSONException here only prints
     * a stack trace.
     */
    private void sendLanguageUpdate() {
        try {
            userJson = new JSONObject("{\"user\":{" +
                    "\"prefered_language_placeholder\":" +
                    "\""+ languages +"\" }}");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST,
                "https://www.app.example/api/v1/user/update_user", userJson,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The response must carry a boolean "error" and, when that is false, a
                            // "success" string parsed as an integer where 1 means saved. A missing
                            // key lands in the catch and shows the generic toast.
                            boolean error = response.getBoolean("error");
                            Toast toast;
                            if(!error) {
                                if(Integer.parseInt(response.getString("success")) == 1) {

                                    // Saved before the restart so the new instance's picker
                                    // pre-checks these languages.
                                    MyApplication.getInstance().getHelper().setLanguagePref(languages);

                                    // The restart reuses the same intent, so challenge_id carries
                                    // over and both pages reload.
                                    Intent intent = getIntent();
                                    finish();
                                    startActivity(intent);
                                } else { toast = Toast.makeText(getApplicationContext(), "There was some error",
                                        Toast.LENGTH_SHORT); toast.show();}
                            } else { toast = Toast.makeText(getApplicationContext(), ""+response.getString("message"),
                                    Toast.LENGTH_SHORT); toast.show();}
                        } catch (JSONException e) {
                            Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                        }
                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // With a network response, the body's message is shown as a toast only when its
                // "error" flag is true. Without one, the error type is mapped to snackbar text
                // through onValue; the first matching instanceof wins, and any other type shows
                // nothing.
                String message = null;
                if (error != null) {
                    if (error.networkResponse != null) {
                        try {
                            // The raw body bytes are decoded as UTF-8 before JSON parsing; decode
                            // or parse failures fall to the generic toast.
                            String jsonString = new String(error.networkResponse.data, "utf-8");
                            JSONObject json = new JSONObject(jsonString);
                            boolean errorFlag = json.getBoolean("error");
                            if(errorFlag) {
                                Toast.makeText(getApplicationContext(), "" +
                                        json.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException | UnsupportedEncodingException e1) {
                            // Error body could not be read; show a generic message
                            Toast.makeText(getApplicationContext(), "Something went wrong",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                    else {
                        if (error instanceof NetworkError) { message = "Network issue";
                            onValue(message);
                        } else if (error instanceof ServerError) { message = "Something went wrong";
                            onValue(message);
                        } else if (error instanceof AuthFailureError) { message = "Authentication Failure";
                            onValue(message);
                        } else if (error instanceof ParseError) { message = "Something went wrong";
                            onValue(message);
                        } else if (error instanceof NoConnectionError) { message = "No internet connection";
                            onValue(message);
                        } else if (error instanceof TimeoutError) { message = "Timeout"; onValue(message); }
                    }
                }
            }
        }) {

            // Each request carries the helper's user auth token under "authtoken" and getAuthApi's
            // value under "authapi".
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("authtoken",
                        MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi",
                        MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }

            // Form-style map that holds the same languages string under a bracketed key.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user[prefered_language_placeholder]", languages);
                return params;
            }
        };

        //Retry policy
        int socketTimeout = 5000;//5 seconds
        // 5000 ms first timeout, up to 2 retries, multiplier 2. Each retry adds timeout times
        // multiplier, giving 5000, 15000 and 45000 ms over at most three attempts.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                2, 2f);
        req.setRetryPolicy(policy);

        // Adding request to request queue
        req.setShouldCache(false);
        // Caching is off, so every update reaches the server.
        MyApplication.getInstance().addToRequestQueue(req);
    }

    // ValueCallback Listener
    @Override
    public void onValue(String value) {
        // Each call creates a new long snackbar on coordinatorLayout, which onCreate must have
        // looked up first.
        snackbar = Snackbar.make(coordinatorLayout, value, Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    /**
     * Drops the last character whatever it is, so callers must pass a string ending in a comma:
     * "English,Hindi," gives "English,Hindi". null or "" is returned unchanged, so no selection
     * yields "".
     */
    public String trimTrailingComma(String s)
    {
        // check null and empty strings.
        if(s == null || s.length() == 0) {
            return s;
        }
        // remove the last character (the trailing ',').
        s = s.substring(0, s.length() - 1);
        return s;
    }

    /**
     * Untitled, non-cancelable dialog that also switches the content pager to the Winners tab
     * behind it. Accept is the only way out; it records the first-run flag as "true" so onCreate
     * skips the dialog next time, then opens the picker.
     */
    public void showFirstRunDialog() {
                        final Dialog dialog = new Dialog(EntriesListActivity.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dialog_first_run_language);
                        dialog.setCancelable(false);
                        contentTabs.getTabAt(1).select(); // mark winners tab selected
                        Button dialogButton = (Button) dialog.findViewById(R.id.btnAccept);
                        dialogButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();

                                MyApplication.getInstance().getHelper().setFirstRunLanguage("true");
                                showLanguagePicker();
                            }
                        });
                        dialog.show();
    }

    public void showLanguagePicker() {

        androidx.appcompat.app.AlertDialog.Builder builder = new
                androidx.appcompat.app.AlertDialog.Builder(
                EntriesListActivity.this);

        // Parallel to checked below: both hold 46 entries in the same order, and flag i belongs to
        // name i, so adding a language needs a matching flag.
        final String[] languageList = new String[] {"English",
                "Arabic", "Hindi", "Urdu", "Assamese", "Bengali",
                "Croatian", "Filipino", "French",
                "German", "Gujarati", "Indonesian", "Italian",
                "Korean", "Malayalam", "Marathi", "Telugu",
                "Kannada", "Oriya", "Portuguese",
                "Punjabi", "Russian", "Spanish", "Tamil",
                "Turkish", "Vietnamese", "Dutch", "Chinese",
                "Danish", "Bosnian", "Finnish", "Greek",
                "Norwegian", "Persian", "Polish", "Romanian",
                "Serbian", "Bulgarian", "Czech", "Hebrew",
                "Hungarian", "Icelandic", "Swedish",
                "Thai", "Ukranian", "Other"};

        final boolean[] checked = {false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false,
                false, false, false, false
        };

        // The saved preference is a comma-joined list, or null if never set; null is treated as
        // "0", meaning nothing is pre-checked.
        String setPreferences;

        if(MyApplication.getInstance().getHelper().getLanguagePref() != null) {
            setPreferences = MyApplication.getInstance().getHelper().getLanguagePref();
        } else {
            setPreferences = "0";
        }

        List<String> languageListItems = Arrays.asList(languageList);

        if(setPreferences != null && !setPreferences.equals("0")) {
            // Splitting trims whitespace around commas, so "English, Hindi" checks indices 0 and
            // 2. Matching is exact and case-sensitive; unknown names are skipped.
            List<String> items = Arrays.asList(setPreferences.split("\\s*,\\s*"));
            for(String s : items) {
                if(languageListItems.contains(s)) {
                    int pos = languageListItems.indexOf(s);
                    checked[pos] = true;
                }
            }
        }

        final List<String> finalLanguageList = Arrays.asList(languageList);

        // Keeps checked in step with each tap, because the Okay handler reads this array and not
        // the dialog's own state.
        builder.setMultiChoiceItems(languageList, checked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                checked[which] = isChecked;
            }
        });

        // Back and outside touches do nothing, so only the two buttons close the picker.
        builder.setCancelable(false);
        builder.setTitle("Select language preferences");

        builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // Reset, then append in list order whatever the tap order: checking Hindi then
                // English gives "English,Hindi,".
                languages = "";

                for(int i = 0; i<checked.length; i++) {
                    if(checked[i]) {
                        languages = languages + finalLanguageList.get(i) + ",";
                    }
                }

                // After the trailing comma is removed, the request is sent even when nothing is
                // checked, with an empty string.
                languages = trimTrailingComma(languages).trim();

                sendLanguageUpdate();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            // Cancel closes the picker without changing languages or sending anything.
            public void onClick(DialogInterface dialog, int i) {}
        });

        androidx.appcompat.app.AlertDialog languageDialog = builder.create();
        languageDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout and toolbar setup come first, because every findViewById below needs the
        // inflated layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_explore1);
        setActionBarTitle("Results");
        enableBackNavigation();

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        contentTabs = (TabLayout) findViewById(R.id.tlUserProfileTabs);

        Intent intent = getIntent();
        challengeId = intent.getStringExtra("challenge_id");
        // The pager gets its adapter before setupWithViewPager, so a content tab is created for
        // each of the two pages.
        if (viewPager != null) {setupViewPager(viewPager);}
        navbarTabs = (TabLayout) findViewById(R.id.navbar);
        contentTabs.setupWithViewPager(viewPager);
        // Needed by onValue to anchor snackbars.
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.content);
        setupTabTitles();

        //Setting up navbar tabs - Home, explore, compose, notifications, profile
        setupNavbarTabs();

        // Admob
        MobileAds.initialize(this, getString(R.string.admob_app_id));
        adView = (com.google.android.gms.ads.AdView) findViewById(R.id.adview);
        // The ad loads before the no-ads check below, which can only hide the view afterwards.
        AdRequest adRequest = new AdRequest.Builder().build(); adView.loadAd(adRequest);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Show language preferences if first run
        if(MyApplication.getInstance().getHelper().getFirstRunLanguage() == null ||
                MyApplication.getInstance().getHelper().getFirstRunLanguage().equals("false")) {
            showFirstRunDialog();
        }

        // "1" hides the banner and sets isAdHidden; "0", null or any other value leaves the banner
        // visible and isAdHidden false.
        if(MyApplication.getInstance().getHelper().getNoAds() != null) {
            if(MyApplication.getInstance().getHelper().getNoAds().equals("1")) {
                isAdHidden = true;
                if(adView!=null) {
                    adView.setVisibility(View.GONE);
                }
            } else if (MyApplication.getInstance().getHelper().getNoAds().equals("0")) {
                isAdHidden = false;
            }
        } else {
            isAdHidden = false;
        }

    }

    /**
     * Returns true without adding any menu items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater();
        return true;
    }

    /**
     * Every item goes to the inherited handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Both lifecycle overrides only forward to the superclass; no work starts or stops here.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
