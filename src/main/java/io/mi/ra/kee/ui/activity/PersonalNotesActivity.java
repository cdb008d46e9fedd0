/*
 * Shows the signed-in user's personal notes as a paged, swipe-to-refresh list filled from a JSON
 * web API through Volley. The first page goes through fetchNotes and parseNotes into a freshly
 * built NotesAdapter, and later pages come from the endless scroll listener through loadPage,
 * fetchNextPage and parseMoreNotes, which append to that adapter. The page counter, adapter and
 * latest request are fields shared by these paths. Failures show a snackbar and reveal the
 * floating button, whose handler either reloads from scratch or retries the current page. A local
 * broadcast carrying "postEdit" forces a full reload.
 */
package io.mi.ra.kee.ui.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.adapter.EndlessScrollListener;
import io.mi.ra.kee.ui.adapter.NotesAdapter;
import io.mi.ra.kee.ui.adapter.RecyclerItemClickListener;
import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.model.Contact;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity holding the list, its empty-state views, a banner ad and the upgrade dialog; it is its
 * own swipe-refresh listener, so a pull-down gesture calls onRefresh.
 */
public class PersonalNotesActivity extends ToolbarActivity implements
        SwipeRefreshLayout.OnRefreshListener {
    private CoordinatorLayout coordinatorLayout;
    /**
     * Log tag taken from the class's simple name.
     */
    private String tag = PersonalNotesActivity.class
            .getSimpleName();
    private RecyclerView recyclerView;
    private FloatingActionButton fab;
    private NotesAdapter adapter;
    /**
     * Set true by parseNotes when a note on the first page was sent by the signed-in user.
     */
    private boolean outgoing;
    /**
     * The list parsed from the most recent first-page response; the adapter built in fetchNotes
     * wraps it.
     */
    private List<Contact> notes;
    private String notesUrl;
    /**
     * Created in onCreate; its onLoadMore callback feeds loadPage, which the floating button
     * handler also uses for retries.
     */
    EndlessScrollListener scrollListener;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Holds only the most recently built request; each fetch overwrites it.
     */
    private JsonObjectRequest request;
    private ImageView notFoundImage;
    private TextView notFoundText;
    private RelativeLayout notFoundLayout;
    /**
     * Number of the last page requested. onRefresh resets it to 1, fetchNextPage raises it before
     * sending, and both failure paths in fetchNextPage lower it again, so onFabClicked can tell a
     * first-page failure (page still 1) from a later one.
     */
    private int page = 1;
    private Button additionalNotesButton;
    /**
     * Count of further unread notes reported by the server; only parseNotes updates it, and it
     * decides whether the additional-notes button is shown.
     */
    int additionalNotesCount = 0;
    /**
     * Lower bound the adapter size is checked against after each extra page is appended.
     */
    private int minItemCount = 0;
    private Snackbar snackbar;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    private AdView adView;
    /**
     * Set in onCreate from the helper's no-ads flag.
     */
    private Boolean adsHidden = false;
    private FirebaseAnalytics analytics;

    /**
     * Listens on the local action registered in onCreate; only a "message" extra equal to
     * "postEdit" triggers a full reload through onRefresh.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            if(message.equals("postEdit")){
                onRefresh();
            }
        }
    };

    /**
     * Turns a first-page response into notes and, as side effects, updates the empty state and the
     * additional-notes button. It throws JSONException if "error" is missing, and
     * NumberFormatException if "success" or "additional_personal_notes" is absent or not numeric,
     * because optString then hands "" to parseInt; fetchNotes catches all of these. When "error"
     * is true, the server's "message" goes both to the empty-state text and to a snackbar, and an
     * empty list is returned.
     */
    private List<Contact> parseNotes(JSONObject response)
            throws JSONException {
        List<Contact> items = new ArrayList<Contact>();
        if (response.getBoolean("error") == false) {
            Log.d(tag, response.toString());
            // A success value other than 1 yields no notes but still reaches the empty-state check
            // and the button update below.
            if (Integer.parseInt(response.optString("success")) == 1) {
                // Example: "additional_personal_notes":"3" makes the button below read "You have 3
                // new unread personal note(s) ".
                additionalNotesCount = Integer.parseInt(response.optString("additional_personal_notes"));
                JSONArray postsArray = response
                        .optJSONArray("personal_notes");
                // optJSONArray returns null when the key is missing, so a success response without
                // the array throws here and ends in the caller's catch block.
                for (int i = 0; i < postsArray.length(); i++) {
                    JSONObject itemObj = postsArray.optJSONObject(i);
                    Contact item = new Contact();

                    item.setPersonalNoteId(itemObj.optString("personal_note_id"));
                    item.setBody(itemObj.optString("body"));
                    item.setSubject(itemObj.optString("subject"));
                    Log.d(tag, itemObj.optString("subject"));
                    // getJSONObject throws if a note lacks a sender, which fails the whole page
                    // rather than skipping that note.
                    JSONObject profile = itemObj.getJSONObject("sender");
                    // For notes sent by the current user, show the recipient instead
                    if(profile.optString("username").equals(MyApplication.getInstance().getHelper().getUser().getUsername())){
                        profile = itemObj.getJSONObject("recipient");
                        outgoing = true;
                    }
                    item.setPhoto(profile.optString("photo"));
                    item.setUsername(profile.optString("username"));
                    items.add(item);

                }
            }
            // The empty state appears only when the array exists and has zero items; a missing
            // array leaves it hidden.
            if (response.has("personal_notes") == true) {
                if (response.optJSONArray("personal_notes").length() == 0) {
                    setNotFoundVisibility(View.VISIBLE);
                    notFoundText.setText("No Personal Notes");
                }
            }
        } else {
            setNotFoundVisibility(View.VISIBLE);
            notFoundText.setText(response.getString("message"));

            showMessage(response.getString("message"));
        }
        // Runs on both branches, so after an error response the button still reflects the count
        // kept from the previous successful parse.
        if(additionalNotesCount == 0){
            additionalNotesButton.setVisibility(View.GONE);
        } else {
            additionalNotesButton.setVisibility(View.VISIBLE);
            additionalNotesButton.setText("You have " + String.valueOf(additionalNotesCount) + " new unread personal note(s) ");
        }
        return items;
    }

    /**
     * Parses a follow-up page, filling the same fields as parseNotes, the other party's photo and
     * username included. The additional-notes count is left untouched.
     */
    private List<Contact> parseMoreNotes(JSONObject response)
            throws JSONException {
        List<Contact> items = new ArrayList<Contact>();
        Log.d("personal_notes", response.toString());
        // On success this never touches the empty-state views, so an empty later page shows no
        // empty-state text; the same parseInt and missing-array failures as in parseNotes
        // propagate to fetchNextPage's catch block.
        if (response.getBoolean("error") == false) {

            if (Integer.parseInt(response.optString("success")) == 1) {
                JSONArray postsArray = response
                        .optJSONArray("personal_notes");
                for (int i = 0; i < postsArray.length(); i++) {
                    JSONObject itemObj = postsArray.optJSONObject(i);
                    Contact item = new Contact();
                    item.setPersonalNoteId(itemObj.optString("personal_note_id"));
                    item.setBody(itemObj.optString("body"));
                    item.setSubject(itemObj.optString("subject"));
                    JSONObject profile = itemObj.getJSONObject("sender");
                    // The row shows the other party: if the signed-in user sent the note, the
                    // recipient object supplies the photo and username.
                    if(profile.optString("username").equals(MyApplication.getInstance().getHelper().getUser().getUsername())){
                        profile = itemObj.getJSONObject("recipient");
                    }
                    item.setPhoto(profile.optString("photo"));
                    item.setUsername(profile.optString("username"));
                    items.add(item);
                }
            }
        } else {
            setNotFoundVisibility(View.VISIBLE);
            notFoundText.setText(response.getString("message"));
            showMessage(response.getString("message"));
        }
        return items;
    }

    /**
     * Requests one more page at url and appends the parsed notes to the adapter built by
     * fetchNotes; if no adapter exists yet, addNotes throws and lands in the catch block below.
     * Before sending, it raises page, shows the spinner and hides the floating button and empty
     * state, and the callbacks undo these. Example: loadPage(3) stores 3, this raises page to 4
     * and requests "?page=3"; on any failure page drops back to 3, so a later floating-button tap
     * calls loadPage(3) and asks for the same page again.
     */
    private void fetchNextPage(String url) {
        page = page + 1;
        swipeRefresh.setRefreshing(true);
        setFabVisibility(View.GONE);
        setNotFoundVisibility(View.GONE);
        request = new JsonObjectRequest(Request.Method.GET, url,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object o) {
                        handleResponse((JSONObject) o);
                    }
                    private void handleResponse(JSONObject response) {

                        try {
                            // The spinner is stopped before parsing, so it also stops when parsing
                            // throws.
                            swipeRefresh.setRefreshing(false);
                            List<Contact> moreItems = parseMoreNotes(response);
                            adapter.addNotes(moreItems);
                            if (adapter.getItemCount() < minItemCount) {
                            } else {
                                if (adapter.getItemCount() == 0) {
                                    showMessage("No posts fount");
                                }

                            }
                        } catch (Exception e) {

                            e.printStackTrace();
                            // A parse failure counts as a failed page: the counter is stepped back
                            // and the floating button offered for a retry, and the guard keeps
                            // page from going below zero.
                            if (page != 0) {
                                page--;
                            }
                            setFabVisibility(View.VISIBLE);
                            showMessage("Something went wrong");

                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // Same rollback as the parse-failure path, so the floating button retries the page
                // that failed.
                if (page != 0) {
                    page--;
                }
                swipeRefresh.setRefreshing(false);
                setFabVisibility(View.VISIBLE);
                String errorMsg;
                // A response body means the server answered; without one, the exception type picks
                // the text.
                if (error != null) {
                    if (error.networkResponse != null) {
                        String json = null;
                        try {
                            // The body is read as UTF-8 JSON and its "message" is shown only when
                            // its "error" flag is true; a body that is not JSON shows a generic
                            // message instead.
                            json = new String(error.networkResponse.data, "utf-8");
                            JSONObject jresponse = new JSONObject(json);
                            if (jresponse.getBoolean("error")) {
                                showMessage(jresponse.getString("message"));
                            }

                        } catch (JSONException e) {
                            showMessage("Something went wrong");
                        } catch (UnsupportedEncodingException e) {
                        }

                    } else {
                        // The instanceof checks run in order and the first match picks the text;
                        // an error of none of these types shows nothing.
                        if (error instanceof NetworkError) {
                            errorMsg = "Network issue";
                            showMessage(errorMsg);
                        } else if (error instanceof ServerError) {
                            errorMsg = "Something went wrong";
                            showMessage(errorMsg);
                        } else if (error instanceof AuthFailureError) {
                            errorMsg = "Authentication Failure";
                            showMessage(errorMsg);
                        } else if (error instanceof ParseError) {
                            errorMsg = "Something went wrong";
                            showMessage(errorMsg);
                        } else if (error instanceof NoConnectionError) {

                            errorMsg = "No internet connection";
                            showMessage(errorMsg);
                        } else if (error instanceof TimeoutError) {

                            errorMsg = "Timeout";
                            showMessage(errorMsg);
                        }
                    }

                }
            }
        }

        ) {
            // Each attempt, retries included, carries the signed-in user's auth token and the
            // helper's authapi value, both read when the headers are built.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                params.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return params;
            }
            };

        // Adding request to volley request queue
        int socketTimeout = 5000;//5 seconds
        // DefaultRetryPolicy grows the timeout by the multiplier on each retry: 5000 ms, then 5000
        // + 5000 × 2 = 15000 ms, then 15000 + 15000 × 2 = 45000 ms, for at most three attempts.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                2,
                2.0F);

        request.setRetryPolicy(policy);
        // Responses are not stored in Volley's cache, so a repeated request for the same page goes
        // to the network.
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request);

    }

    /**
     * Loads the first page at url and replaces the adapter with one built from the parsed notes,
     * dropping anything fetchNextPage appended. The spinner, floating button and empty state are
     * set here and reset by the callbacks. Unlike fetchNextPage, it leaves the page counter alone;
     * onRefresh sets that.
     */
    private void fetchNotes(String url) {
        swipeRefresh.setRefreshing(true);
        setFabVisibility(View.GONE);
        setNotFoundVisibility(View.GONE);
        request = new JsonObjectRequest(Request.Method.GET, url,
                (String) null, new Response.Listener() {
            @Override
            public void onResponse(Object o) {
                handleResponse((JSONObject) o);
            }
            private void handleResponse(JSONObject response) {
                // Parsing json
                try {
                    // If parsing throws, the notes field is emptied, the adapter below is rebuilt
                    // from the empty list, and an error message is shown.
                    notes = parseNotes(response);

                } catch (Exception e) {

                    e.printStackTrace();
                    notes = new ArrayList<Contact>();
                    setFabVisibility(View.VISIBLE);
                    showMessage("Something went wrong");
                }
                if (notes != null) {
                    // A new adapter is built on every first-page load, and later pages are
                    // appended to it through addNotes.
                    adapter = new NotesAdapter(PersonalNotesActivity.this,
                            notes);
                    recyclerView.setAdapter(adapter);
                }
                swipeRefresh.setRefreshing(false);
            }
        }, new Response.ErrorListener() {

                    // Any failure on the first page shows "Could Not Load" in the empty state and
                    // offers the floating button, which reloads from scratch since page is still
                    // 1.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        swipeRefresh.setRefreshing(false);
                        setFabVisibility(View.VISIBLE);
                        setNotFoundVisibility(View.VISIBLE);
                        notFoundText.setText("Could Not Load");
                        String errorMsg;
                        if (error != null) {
                            if (error.networkResponse != null) {
                                String json = null;
                                try {
                                    // A server body is parsed as JSON and its "message" shown when
                                    // "error" is true; decoding or parse failures are dropped
                                    // here, leaving only the empty-state text.
                                    json = new String(error.networkResponse.data, "utf-8");
                                    JSONObject jresponse = new JSONObject(json);
                                    if (jresponse.getBoolean("error")) {
                                        showMessage(jresponse.getString("message"));
                                    }

                                } catch (JSONException e) {
                                } catch (UnsupportedEncodingException e) {
                                }

                            } else {
                            // Same ordered instanceof mapping as in fetchNextPage; unmatched types
                            // add no snackbar.
                            if (error instanceof NetworkError) {
                                errorMsg = "Network issue";
                                showMessage(errorMsg);
                            } else if (error instanceof ServerError) {
                                errorMsg = "Something went wrong";
                                showMessage(errorMsg);
                            } else if (error instanceof AuthFailureError) {
                                errorMsg = "Authentication Failure";
                                showMessage(errorMsg);
                            } else if (error instanceof ParseError) {
                                errorMsg = "Something went wrong";
                                showMessage(errorMsg);
                            } else if (error instanceof NoConnectionError) {

                                errorMsg = "No internet connection";
                                showMessage(errorMsg);
                            } else if (error instanceof TimeoutError) {

                                errorMsg = "Timeout";
                                showMessage(errorMsg);
                            }
                        }

                    }
                }
            }

        ) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                params.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return params;
            }
        };

        // Adding request to volley request queue
        int socketTimeout = 5000;//5 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                2,
                2.0F);

        request.setRetryPolicy(policy);
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request);

    }

    /**
     * Uses the system connectivity service's active network; getActiveNetworkInfo returns null
     * when there is none, so the null check comes before isConnected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) this
                .getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager
                .getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Entry point for later pages, from the scroll listener and from onFabClicked. It stores the
     * given number in page before fetchNextPage raises it by one, and the URL carries the given
     * number as the page query parameter. Without a connection nothing is sent and the floating
     * button is offered instead.
     */
    public void loadPage(int page) {
        this.page = page;
        if (isNetworkAvailable()) {
            fetchNextPage(notesUrl + "?page=" + page);
        } else {
            setFabVisibility(View.VISIBLE);
            swipeRefresh.setRefreshing(false);
            showMessage("No internet connection");
        }
    }

    /**
     * Each call builds a new long-duration snackbar on the coordinator layout and keeps it in the
     * snackbar field, replacing the earlier reference.
     */
    public void showMessage(String text) {

        snackbar = Snackbar.make(coordinatorLayout,
                text, Snackbar.LENGTH_LONG);
        snackbar.show();

    }

    /**
     * Full reload, run by the pull gesture, the refresh broadcast and the floating button when
     * page is 1. The null check covers a refresh before any first page has built an adapter.
     */
    @Override
    public void onRefresh() {
        if (adapter != null) {
            adapter.clear();
        }
        // Resetting to 1 makes the floating button choose a full reload if this request fails.
        page = 1;
        if (isNetworkAvailable()) {
            fetchNotes(notesUrl);
        } else {
            setFabVisibility(View.VISIBLE);
            swipeRefresh.setRefreshing(false);
            showMessage("No internet connection");
        }
    }

    /**
     * fab is assigned near the end of onCreate, so this must not run before then.
     */
    public void setFabVisibility(int visibility) {
        fab.setVisibility(visibility);
    }

    /**
     * Image, container and text are switched together so the empty state never appears half shown.
     */
    public void setNotFoundVisibility(int visibility) {
        notFoundImage.setVisibility(visibility);
        notFoundLayout.setVisibility(visibility);
        notFoundText.setVisibility(visibility);
    }
    /**
     * Shows an untitled dialog from the dialog_ads layout with upgrade text. Its accept button
     * logs an analytics event whose "medium" parameter names this screen's button, then opens
     * MartActivity.
     */
    public void showPremiumDialog() {

        final Dialog dialog = new Dialog(PersonalNotesActivity.this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_ads);
        Button OkeyButton = (Button) dialog.findViewById(R.id.btnAccept);
        TextView titleTV = (TextView) dialog.findViewById(R.id.txtTitle);
        titleTV.setText("Go Premium");
        TextView descTV = (TextView) dialog.findViewById(R.id.desc);
        descTV.setText("Purchase the Emerald Pack to access unlimited personal notes.");
        OkeyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle params = new Bundle();
                params.putString("medium", "personal_notes_cart_button");
                analytics.logEvent("visit_selnezo_mart", params);
                Intent intent = new Intent(PersonalNotesActivity.this, MartActivity.class);
                startActivity(intent);
            }
        });

        dialog.show();

    }
    /**
     * Retry handler. With page 1 the failure was on the first page, so the whole list reloads;
     * otherwise loadPage(page) re-requests the page the failure paths rolled back to. The button
     * is hidden here, and the failure callbacks show it again.
     */
    public void onFabClicked() {
        if (isNetworkAvailable()) {
            setFabVisibility(View.GONE);
            if (page == 1) {
                onRefresh();
            } else {
                loadPage(page);
            }
        } else {
            setFabVisibility(View.VISIBLE);
            swipeRefresh.setRefreshing(false);
            showMessage("No internet connection");
        }
    }

    /**
     * After the default back handling, three stored text entries in the preferences opened in
     * onCreate are overwritten with "none"; commit writes each one synchronously.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        prefsEditor.putString("title", "none");
        prefsEditor.commit();
        prefsEditor.putString("body", "none");
        prefsEditor.commit();
        prefsEditor.putString("caption", "none");
        prefsEditor.commit();
    }

    /**
     * Opens the upgrade dialog. The View argument is not used, but it gives the method the public
     * void (View) signature that layout click handlers need.
     */
    public void onButtonClicked(View v) {
        showPremiumDialog();

    }

    /**
     * Binds the views, list layout and listeners, sets up the ad, then schedules the first load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_notes);
        enableBackNavigation();
        setActionBarTitle("Personal Notes");
        // The editor opened here is kept in a field and reused by onBackPressed.
        prefs = this.getSharedPreferences("SELNEZO", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.content);
        recyclerView = (RecyclerView) findViewById(R.id.rv);


        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(
                this);
        recyclerView.setLayoutManager(linearLayoutManager);

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.content);
        notFoundImage = (ImageView) findViewById(R.id.item_not_found_image);
        notFoundText = (TextView) findViewById(R.id.item_not_found_text);
        notFoundLayout = (RelativeLayout) findViewById(R.id.item_not_found_layout);
        additionalNotesButton = (Button) findViewById(R.id.additional_personal_notes);

        analytics = FirebaseAnalytics.getInstance(this);
        // Item taps open the single-note screen. adapter is read at tap time, so a tap resolves
        // against whichever adapter the latest first-page load built.
        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        Contact contact = adapter.getNote(position);
                        Intent intent = new Intent(PersonalNotesActivity.this, PersonalNoteActivity.class);
                        // The note id travels as the personalNoteId field set during parsing.
                        intent.putExtra("personal_note_id", String.valueOf(contact.getPersonalNoteId()));
                        startActivity(intent);
                    }
                })
        );

        // The ad is requested before the no-ads flag is read, so for a user whose flag is "1" the
        // ad still loads but its view is hidden.
        MobileAds.initialize(this, getString(R.string.admob_app_id));
        adView = (AdView) findViewById(R.id.adview);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        // Start loading the ad in the background.
        adView.loadAd(adRequest);

        // "1" means ads are switched off for this user
        if(MyApplication.getInstance().getHelper().getNoAds() != null) {
            if (MyApplication.getInstance().getHelper().getNoAds().equals("1")) {
                adsHidden = true;
                if (adView != null) {
                    adView.setVisibility(View.GONE);
                }
            } else if (MyApplication.getInstance().getHelper().getNoAds().equals("0")) {
                adsHidden = false;

            }
        } else {
            adsHidden = false;

        }

        // Pairs with the unregister call in onDestroy; the receiver reacts only to intents sent
        // through LocalBroadcastManager with this action.
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("LocalBroadcast"));
        // Built on the same layout manager the list uses; its onLoadMore supplies the page number
        // that loadPage receives.
        scrollListener = new EndlessScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                loadPage(page);
            }
        };
        recyclerView.addOnScrollListener(scrollListener);

        // Set before the posted first fetch runs, and before any scroll callback can read it.
        notesUrl = "https://www.notes.example/api/v1/user/personal_notes";
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);
        // Posting defers the first load until the layout's message queue runs it, after onCreate
        // has finished and assigned fab below, which the no-network branch touches.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                if (isNetworkAvailable()) {
                    fetchNotes(notesUrl);
                } else {
                    swipeRefresh.setRefreshing(false);
                    showMessage("No internet connection");
                    setFabVisibility(View.VISIBLE);
                }
            }
        });
        swipeRefresh.setColorSchemeResources(R.color.style_color_primary);
        // Clicks are routed to onFabClicked, which picks between a full reload and retrying the
        // current page.
        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFabClicked();

            }
        });


    }

    /**
     * Hands this activity to the application's cancelPendingRequests, then unregisters the
     * receiver added in onCreate, so refresh broadcasts stop reaching this instance.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.getInstance().cancelPendingRequests(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);

    }

    /**
     * This and the following lifecycle callbacks only delegate to the superclass.
     */
    @Override
    protected void onResume() {
        super.onResume();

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
