/*
 * Shows the signed-in user's notifications in a paged, pull-to-refresh list and hosts the app's
 * bottom tab bar. onCreate wires up the views and, once the refresh layout has run its posted
 * task, calls loadNotifications. That method sends an authenticated GET and hands the JSON to
 * parseNotifications, which builds a fresh NotificationAdapter. Scrolling then calls loadPage,
 * which fetches "?page=N" through loadMoreNotifications and parseMoreNotifications and appends the
 * items to that same adapter. The page counter, the adapter and the reportingAllowed level are
 * shared across these callbacks, and the level read from a first-page response decides whether the
 * options-menu item is shown and which screen it opens.
 */
package io.mi.ra.kee.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import io.mi.ra.kee.ui.adapter.EndlessScrollListener;
import io.mi.ra.kee.ui.adapter.NotificationAdapter;
import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.model.Listing;
import io.mi.ra.kee.ui.model.Message;
import io.mi.ra.kee.ui.model.User;
import io.mi.ra.kee.ui.game.GameActivity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnRefreshListener so the swipe gesture calls onRefresh on this activity directly.
 */
public class NotificationActivity extends ToolbarActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Base notifications endpoint, assigned in onCreate; first-page loads use it as is and later
     * pages append a page query to it.
     */
    private String url;
    private RecyclerView recyclerView;
    private NotificationAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Page counter starting at 1. loadPage sets it to the requested page and loadMoreNotifications
     * then increments it, rolling it back by one on failure, so the floating button's retry can
     * tell a first-page failure (still 1) from a later one.
     */
    private int page = 1;
    private FloatingActionButton fab;
    private ImageView notFoundImage;
    private TextView notFoundText;
    private MenuItem searchMenuItem;
    /**
     * Read from each first-page response: 1 or 2 show the menu item and choose which screen it
     * opens, and 0 hides it when tapped. It stays 0, its default, until a first page has been
     * parsed.
     */
    private int reportingAllowed;

    // Tag used for logging
    private String tag = NotificationActivity.class.getSimpleName();
    private RelativeLayout notFoundLayout;
    /**
     * Holds the most recently built request; each load overwrites it.
     */
    private JsonObjectRequest request;
    private Snackbar snackbar;
    private FirebaseAnalytics analytics;
    TabLayout tabLayout;
    private AdView adView;
    /**
     * Set in onCreate from the helper's no-ads value: true for "1", false for "0" or when no value
     * is stored.
     */
    private Boolean adFree;

    /**
     * Turns a first-page response into Message items and updates the screen state along the way. A
     * response with "error" false and "success" "1" yields one Message per array entry. "success"
     * "0" yields an empty list plus the "No new notifications" empty view. "error" true yields an
     * empty list and shows the server's "message" in the empty view and a snackbar. Any other
     * success value returns an empty list with no empty view.
     */
    private List<Message> parseNotifications(JSONObject response) throws JSONException {

        List<Message> list = new ArrayList<>();
        // Read before the error check, so even an error response updates the reporting level. A
        // missing or non-numeric value makes parseInt throw here, and the caller's catch then
        // shows "Could Not Load".
        reportingAllowed = Integer.parseInt(response.optString("reporting_allowed"));

        // Only reveals the item; hiding is left to onCreateOptionsMenu and to tapping the item
        // while the level is 0.
        if (reportingAllowed == 1 || reportingAllowed == 2) {
            searchMenuItem.setVisible(true);
        }

        if (!response.getBoolean("error")) {

            Log.d(tag, response.toString());

            // success is read through optString and parsed, so both the string "1" and the number
            // 1 match.
            if (Integer.parseInt(response.optString("success")) == 1) {

                JSONArray notifications = response.optJSONArray("notifications");

                for (int i = 0; i < notifications.length(); i++) {

                    JSONObject object = notifications.optJSONObject(i);
                    // getJSONObject throws if "user" or "post" is missing, which aborts the whole
                    // page rather than skipping one entry.
                    JSONObject userObj = object.getJSONObject("user");
                    JSONObject postObj = object.getJSONObject("post");

                    // Now create a user object
                    User user = new User(
                            userObj.optString("username"),
                            Integer.parseInt(userObj.optString("user_id")),
                            userObj.optString("photo")
                    );

                    // Create a listing holding the post id
                    Listing listing = new Listing();
                    // Only the post id is set on the listing; the adapter gets no other post
                    // fields from this response.
                    listing.setPostId(Integer.parseInt(postObj.optString("post_id")));

                    // Create Notification
                    Message message = new Message(
                            user,
                            object.optString("message"),
                            object.optString("type"),
                            listing,
                            object.optString("timestamp")
                    );

                    // notification_id and is_read may arrive as strings or numbers; both are
                    // parsed to ints, and a non-numeric value throws and fails the whole page.
                    message.setMessageId(Integer.parseInt(object.optString("notification_id")));
                    message.setRead(Integer.parseInt(object.optString("is_read")));

                    // game and personal_note are optional per notification. Both parsers
                    // read them, so items from later pages keep these ids too.
                    if(object.has("game"))
                        message.setGameId(object.getJSONObject("game").optString("game_id"));

                    if(object.has("personal_note"))
                        message.setPersonalNoteId(object.getJSONObject("personal_note").optString("personal_note_id"));

                    // Add the notification to the list
                    list.add(message);
                }
            } else if (Integer.parseInt(response.optString("success")) == 0) {
                // Covers a successful call with nothing to show; the caller still installs an
                // adapter over the empty list, so no rows appear behind the empty view.
                setEmptyViewVisibility(View.VISIBLE);
                notFoundText.setText("No new notifications");
            }

        } else {
            // The server reported an error, so its message appears both in the empty view and in a
            // snackbar.
            setEmptyViewVisibility(View.VISIBLE);
            notFoundText.setText(response.getString("message"));
            showMessage(response.getString("message"));
        }

        // Never null; on every non-success path it is empty.
        return list;
    }

    /**
     * Builds the list when we get a next page.
     */
    private List<Message> parseMoreNotifications(JSONObject response) throws JSONException {
        // Same per-item parsing as parseNotifications, except it leaves reportingAllowed and the
        // menu alone and shows nothing for "success" "0". That keeps rows already on screen free
        // of an empty view, and appending the empty list changes nothing.
        List<Message> list = new ArrayList<>();

        // Get data from response
        if (!response.getBoolean("error")) {

            // Any success value other than 1 falls through and an empty list is returned.
            if (Integer.parseInt(response.optString("success")) == 1) {

                JSONArray notifications = response.optJSONArray("notifications");

                for (int i = 0; i < notifications.length(); i++) {

                    JSONObject object = notifications.optJSONObject(i);
                    JSONObject userObj = object.getJSONObject("user");
                    JSONObject postObj = object.getJSONObject("post");

                    // Now create a user object
                    User user = new User(
                            userObj.optString("username"),
                            Integer.parseInt(userObj.optString("user_id")),
                            userObj.optString("photo")
                    );

                    // Create a listing holding the post id
                    Listing listing = new Listing();
                    listing.setPostId(Integer.parseInt(postObj.optString("post_id")));

                    Message message = new Message(
                            user,
                            object.optString("message"),
                            object.optString("type"),
                            listing,
                            object.optString("timestamp")
                    );

                    message.setMessageId(Integer.parseInt(object.optString("notification_id")));
                    message.setRead(Integer.parseInt(object.optString("is_read")));

                    if(object.has("game"))
                        message.setGameId(object.getJSONObject("game").optString("game_id"));

                    if(object.has("personal_note"))
                        message.setPersonalNoteId(object.getJSONObject("personal_note").optString("personal_note_id"));

                    // Add the notification to the list
                    list.add(message);
                }
            }

        } else {

            // An error on a later page shows the empty view and the server message over the rows
            // already loaded.
            setEmptyViewVisibility(View.VISIBLE);
            notFoundText.setText(response.getString("message"));
            showMessage(response.getString("message"));
        }

        return list;
    }

    /**
     * Fetches the first page from the bare url and, on success, replaces the adapter with one
     * built from the parsed list, discarding any rows from earlier loads. The button is hidden and
     * the spinner started before sending. Every outcome stops the spinner, and every failure path
     * shows the empty view with "Could Not Load" and brings the button back for a retry.
     */
    private void loadNotifications(String url) {

        setFabVisibility(View.GONE);
        swipeRefresh.setRefreshing(true);
        setEmptyViewVisibility(View.GONE);

        // Request a JSON response from the provided URL.
        request = new JsonObjectRequest(

                Request.Method.GET,
                url,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // Parsing is wrapped so that a JSONException, a NumberFormatException from
                        // parseInt or any other runtime error lands in the catch below instead of
                        // escaping the callback.
                        try {
                            // Stopped first, so the spinner ends even if parsing then fails.
                            swipeRefresh.setRefreshing(false);

                            // Parsing json
                            List<Message> newList = parseNotifications(response);

                            if (newList != null) {
                                // A new adapter is made for each first-page load, and
                                // loadMoreNotifications appends to this instance. A later page can
                                // therefore only be added after a first page has loaded
                                // successfully.
                                adapter = new NotificationAdapter(NotificationActivity.this, newList);
                                recyclerView.setAdapter(adapter);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            setEmptyViewVisibility(View.VISIBLE);
                            notFoundText.setText("Could Not Load");
                            setFabVisibility(View.VISIBLE);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Set before the error is inspected, so a body that can't be decoded still
                        // leaves "Could Not Load" on screen.
                        setEmptyViewVisibility(View.VISIBLE);
                        notFoundText.setText("Could Not Load");

                        swipeRefresh.setRefreshing(false);
                        setFabVisibility(View.VISIBLE);

                        if (error != null) {
                            // When a response body is present, the server's own JSON message
                            // replaces the generic text if its error flag is true; otherwise the
                            // message is chosen from the Volley error class.
                            if (error.networkResponse != null) {

                                String responseBody = null;

                                try {
                                    // Decoding and JSON failures are swallowed here, which keeps
                                    // the generic "Could Not Load" text and shows no snackbar.
                                    responseBody = new String(error.networkResponse.data, "utf-8");
                                    JSONObject data = new JSONObject(responseBody);

                                    if (data.getBoolean("error")) {
                                        notFoundText.setText(data.getString("message"));
                                        showMessage(data.getString("message"));
                                    }

                                } catch (JSONException e) {

                                } catch (UnsupportedEncodingException errorr) {

                                }

                            } else {

                                // The classes are checked in order and only the first match shows
                                // a message; an error of none of these classes shows no snackbar.
                                if (error instanceof NetworkError) {
                                    showMessage("Network issue");
                                } else if (error instanceof ServerError) {
                                    showMessage("Something went wrong");
                                } else if (error instanceof AuthFailureError) {
                                    showMessage("Authentication Failure");
                                } else if (error instanceof ParseError) {
                                    showMessage("Something went wrong");
                                } else if (error instanceof NoConnectionError) {
                                    showMessage("No internet connection");
                                } else if (error instanceof TimeoutError) {
                                    showMessage("Timeout");
                                }
                            }
                        }
                    }
                }
        ) {

            // Volley calls this when it sends the request, so the current user's auth token and
            // the api value are read at send time, not when the request object is built.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();

                headers.put("authtoken",
                        MyApplication.getInstance().getHelper().getUser().getAuthToken());

                headers.put("authapi",
                        MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }
        };

        // 5000 ms initial timeout, up to 2 retries and a backoff multiplier of 2. Volley adds
        // timeout times multiplier to the timeout on each retry, so the attempts wait about 5000,
        // 15000 and 45000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                2,
                2));

        // Caching is off, so a refresh always goes to the server instead of replaying an earlier
        // list.
        request.setShouldCache(false);

        // Add to request queue
        MyApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * Fetches one later page from a url that already carries the page query and appends the parsed
     * items to the existing adapter. page is incremented first and decremented on every failure
     * path, so a failed fetch leaves it back at the requested number for the button's retry.
     * Example: loadPage(3) sets page to 3, this method makes it 4, a timeout brings it back to 3,
     * and the button then calls loadPage(3) again.
     */
    private void loadMoreNotifications(String url) {

        page++;

        setFabVisibility(View.GONE);
        swipeRefresh.setRefreshing(true);
        setEmptyViewVisibility(View.GONE);

        request = new JsonObjectRequest(

                Request.Method.GET,
                url,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            swipeRefresh.setRefreshing(false);

                            // Build the list on pagination
                            List<Message> newList = parseMoreNotifications(response);

                            if (newList != null) {
                                // Appends to the adapter created by loadNotifications, so items
                                // from the new page follow the existing rows.
                                adapter.appendItems(newList);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            // The guard keeps the counter from going below zero.
                            if (page != 0)
                                page--;
                            setEmptyViewVisibility(View.VISIBLE);
                            notFoundText.setText("Could Not Load");
                            setFabVisibility(View.VISIBLE);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Unlike a first-page failure, this shows the empty view over rows that
                        // are already loaded.
                        setEmptyViewVisibility(View.VISIBLE);
                        if (page != 0)
                            page--;
                        notFoundText.setText("Could Not Load");

                        swipeRefresh.setRefreshing(false);
                        setFabVisibility(View.VISIBLE);

                        if (error != null) {
                            if (error.networkResponse != null) {

                                String responseBody = null;

                                try {
                                    // Same handling as the first-page error path: a decodable
                                    // server message with error true replaces the generic text,
                                    // and other body failures are ignored.
                                    responseBody = new String(error.networkResponse.data, "utf-8");
                                    JSONObject data = new JSONObject(responseBody);

                                    if (data.getBoolean("error")) {
                                        notFoundText.setText(data.getString("message"));
                                        showMessage(data.getString("message"));
                                    }

                                } catch (JSONException e) {

                                } catch (UnsupportedEncodingException e) {

                                }

                            } else {
                                // Same class-to-message mapping as the first-page path, with the
                                // first matching class winning.
                                if (error instanceof NetworkError) {
                                    showMessage("Network issue");
                                } else if (error instanceof ServerError) {
                                    showMessage("Something went wrong");
                                } else if (error instanceof AuthFailureError) {
                                    showMessage("Authentication Failure");
                                } else if (error instanceof ParseError) {
                                    showMessage("Something went wrong");
                                } else if (error instanceof NoConnectionError) {
                                    showMessage("No internet connection");
                                } else if (error instanceof TimeoutError) {
                                    showMessage("Timeout");
                                }
                            }
                        }
                    }
                }

        ) {

            // Same headers as the first-page request, read when the page request is sent.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();

                headers.put("authtoken",
                        MyApplication.getInstance().getHelper().getUser().getAuthToken());

                headers.put("authapi",
                        MyApplication.getInstance().getHelper().getAuthApi());

                return headers;
            }
        };

        // Same retry policy as the first page: 5000 ms initial timeout, 2 retries, multiplier 2.
        request.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                2,
                2));

        request.setShouldCache(false);
        // Add to request queue
        MyApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * Builds the five-tab bottom bar and routes taps: 0 to the feed, 1 to explore, 2 to a compose
     * bottom sheet and 4 to the profile. Tab 3 is this screen and has no case, so tapping it does
     * nothing.
     */
    private void setupTabs() {
        tabLayout.addTab(tabLayout.newTab().setIcon(R.mipmap.ic_action_home_white));
        tabLayout.addTab(tabLayout.newTab().setIcon(R.mipmap.ic_action_compass_white));
        tabLayout.addTab(tabLayout.newTab().setIcon(R.mipmap.ic_action_pen_white));
        tabLayout.addTab(tabLayout.newTab().setIcon(R.mipmap.ic_action_bell_white));
        tabLayout.addTab(tabLayout.newTab().setIcon(R.mipmap.ic_action_user_white));
        // Selected before the listener is attached, so marking this screen's tab does not fire
        // onTabSelected and navigate away.
        tabLayout.getTabAt(3).select();

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                switch (tab.getPosition()) {

                    case 0: {
                        Intent intent = new Intent(NotificationActivity.this, MainFeed.class);
                        startActivity(intent);
                        break;
                    }

                    case 1: {
                        Intent intent = new Intent(NotificationActivity.this, ExploreActivity.class);
                        startActivity(intent);
                        break;
                    }

                    // Compose opens a bottom sheet instead of a new screen. "tab_compose" is
                    // logged when the sheet opens, and each button in the sheet starts its own
                    // activity and logs its own event.
                    case 2: {

                        Bundle bundleAnalytics = new Bundle();
                        analytics.logEvent("tab_compose", bundleAnalytics);

                        // A new dialog and sheet view are inflated on every tap, and the buttons
                        // below start activities without dismissing it.
                        final BottomSheetDialog dialog = new BottomSheetDialog(NotificationActivity.this);
                        View sheetView = NotificationActivity.this.getLayoutInflater().inflate(R.layout.bottom_sheet, null);
                        dialog.setContentView(sheetView);
                        dialog.show();

                        LinearLayout composePostButton = (LinearLayout) sheetView.findViewById(R.id.fragment_history_bottom_sheet_compose_post);
                        LinearLayout wordBattleButton = (LinearLayout) sheetView.findViewById(R.id.fragment_history_bottom_sheet_word_battle);

                        composePostButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                Intent intent = new Intent(NotificationActivity.this, NewPostActivity.class);
                                startActivity(intent);

                                Bundle bundleAnalytics = new Bundle();
                                analytics.logEvent("tab_new_post", bundleAnalytics);
                            }
                        });

                        wordBattleButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                Intent intent = new Intent(NotificationActivity.this, GameActivity.class);
                                startActivity(intent);

                                Bundle bundleAnalytics = new Bundle();
                                analytics.logEvent("tab_creative_arena", bundleAnalytics);
                            }
                        });

                        break;
                    }

                    case 4: {
                        Intent intent = new Intent(NotificationActivity.this, UserProfile.class);
                        // Passes a fixed two-int array under "reveal_start_location" for
                        // UserProfile to read.
                        intent.putExtra("reveal_start_location", new int[]{144, 120});
                        startActivity(intent);
                        break;
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            // Mirrors onTabSelected because a tab that stays selected, such as compose after its
            // sheet closes, only reports reselection when tapped again; without this, a second tap
            // would do nothing.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

                switch (tab.getPosition()) {

                    case 0: {
                        Intent intent = new Intent(NotificationActivity.this, MainFeed.class);
                        startActivity(intent);
                        break;
                    }

                    case 1: {
                        Intent intent = new Intent(NotificationActivity.this, ExploreActivity.class);
                        startActivity(intent);
                        break;
                    }

                    case 2: {

                        Bundle bundleAnalytics = new Bundle();
                        analytics.logEvent("tab_compose", bundleAnalytics);

                        final BottomSheetDialog dialog = new BottomSheetDialog(NotificationActivity.this);
                        View sheetView = NotificationActivity.this.getLayoutInflater().inflate(R.layout.bottom_sheet, null);
                        dialog.setContentView(sheetView);
                        dialog.show();

                        LinearLayout composePostButton = (LinearLayout) sheetView.findViewById(R.id.fragment_history_bottom_sheet_compose_post);
                        LinearLayout wordBattleButton = (LinearLayout) sheetView.findViewById(R.id.fragment_history_bottom_sheet_word_battle);

                        composePostButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                Intent intent = new Intent(NotificationActivity.this, NewPostActivity.class);
                                startActivity(intent);

                                Bundle bundleAnalytics = new Bundle();
                                analytics.logEvent("tab_new_post", bundleAnalytics);
                            }
                        });

                        wordBattleButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                Intent intent = new Intent(NotificationActivity.this, GameActivity.class);
                                startActivity(intent);

                                Bundle bundleAnalytics = new Bundle();
                                analytics.logEvent("tab_creative_arena", bundleAnalytics);
                            }
                        });

                        break;
                    }

                    case 4: {
                        Intent intent = new Intent(NotificationActivity.this, UserProfile.class);
                        intent.putExtra("reveal_start_location", new int[]{144, 120});
                        startActivity(intent);
                        break;
                    }
                }
            }
        });
    }

    /**
     * Checks for internet connectivity.
     */
    private boolean isNetworkAvailable() {
        // Reads the active network's NetworkInfo; no active network gives null and so false. Only
        // the connection state is checked, not whether the server can be reached.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Shown after failures and when offline so the user can retry; hidden while a load is in
     * flight.
     */
    public void setFabVisibility(int status) {
        fab.setVisibility(status);
    }

    /**
     * Method to display a message to the screen
     */
    public void showMessage(String message) {
        // Each call makes a new long snackbar and keeps it in the field, replacing the previous
        // reference.
        snackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    /**
     * Pull-to-refresh and the button's first-page retry both come here: rows are cleared, the
     * counter is reset and the bare url is reloaded. When offline, the spinner the gesture started
     * is stopped and the button is shown instead.
     */
    @Override
    public void onRefresh() {
        // adapter is null until a first page has loaded, so a refresh before that skips clearing.
        if (adapter != null) {
            adapter.clear();
        }

        // Set default to 1
        page = 1;
        if (isNetworkAvailable()) {
            loadNotifications(url);
        } else {
            swipeRefresh.setRefreshing(false);
            showMessage("No internet connection");
            setFabVisibility(View.VISIBLE);
        }
    }

    /**
     * Method call when we reach at end of page in list.
     * Called automatically on scroll
     */
    public void loadPage(int page) {

        // Called by the scroll listener with the next page number and by the button's retry. The
        // counter is set before the network check, so a retry made while offline still targets the
        // intended page. Page numbers above 12 send no request but still update the counter. When
        // offline, the spinner is stopped and the button shown.
        this.page = page;
        if (isNetworkAvailable()) {
            if (page <= 12) {
                loadMoreNotifications(url + "?page=" + page);
            }
        } else {
            setFabVisibility(View.VISIBLE);
            swipeRefresh.setRefreshing(false);
            showMessage("No internet connection");
        }
    }

    /**
     * The image, layout and text of the empty state always change together.
     */
    public void setEmptyViewVisibility(int status) {
        notFoundImage.setVisibility(status);
        notFoundLayout.setVisibility(status);
        notFoundText.setVisibility(status);
    }

    /**
     * Sets up views, tabs, ads, analytics, paging and the first load. The views used by the load
     * callbacks are looked up before the first load is posted, and the button is assigned before
     * that posted load runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        url = "https://www.notes.example/api/v1/notifications";

        setActionBarTitle("Notifications");

        recyclerView = (RecyclerView) findViewById(R.id.rv);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.content);
        notFoundImage = (ImageView) findViewById(R.id.item_not_found_image);
        notFoundText = (TextView) findViewById(R.id.item_not_found_text);
        notFoundLayout = (RelativeLayout) findViewById(R.id.item_not_found_layout);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set bottom TabLayout
        tabLayout = (TabLayout) findViewById(R.id.navbar);
        // tabLayout is assigned first because setupTabs uses it.
        setupTabs();

        // The banner request is sent before the no-ads preference is read; when that value is "1",
        // the view is hidden afterwards.
        MobileAds.initialize(this, getString(R.string.admob_app_id));

        adView = (AdView) findViewById(R.id.adview);
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        adView.loadAd(adRequest);

        if (MyApplication.getInstance().getHelper().getNoAds() != null) {

            if (MyApplication.getInstance().getHelper().getNoAds().equals("1")) {
                adFree = true;

                if (adView != null)
                    adView.setVisibility(View.GONE);

            } else if (MyApplication.getInstance().getHelper().getNoAds().equals("0")) {
                adFree = false;
            }

        } else {
            adFree = false;
        }

        analytics = FirebaseAnalytics.getInstance(this);

        // The scroll listener keeps its own page numbering and passes it to loadPage, which copies
        // it into this activity's counter.
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {

                loadPage(page);
            }
        });

        // The first load below is posted to the refresh layout's queue, so it runs after onCreate
        // returns. By then fab, assigned further down, is non-null for the setFabVisibility calls
        // in loadNotifications, and the layout can draw its spinner.
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);

        // Load initial data when the activity is created.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {

                // Lets check for internet
                if (isNetworkAvailable()) {
                    // Load the initial data
                    loadNotifications(url);
                } else {
                    // When offline at start, no spinner was started, so only the snackbar and the
                    // retry button are shown.
                    showMessage("No internet connection");
                    setFabVisibility(View.VISIBLE);
                }
            }
        });

        swipeRefresh.setColorSchemeResources(R.color.style_color_primary);

        // Assigned after the post call but before the posted load runs, since that load executes
        // only after onCreate finishes.
        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (isNetworkAvailable()) {

                    setFabVisibility(View.GONE);

                    // page is still 1 when the first page failed or no later page has been
                    // requested, so a full refresh is done; otherwise the page that failed is
                    // fetched again.
                    if (page == 1) {
                        onRefresh();
                    } else {
                        loadPage(page);
                    }

                } else {
                    showMessage("No internet connection");
                    setFabVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * The search item starts hidden; parseNotifications shows it once a first page reports level 1
     * or 2.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_notifications_activity, menu);

        searchMenuItem = menu.findItem(R.id.menu_search);
        searchMenuItem.setVisible(false);

        return true;
    }

    /**
     * Passes this activity to the application's cancelPendingRequests once it is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.getInstance().cancelPendingRequests(this);
    }

    /**
     * Level 0 hides the item when tapped, 1 opens ReportScreenActivity and 2 opens
     * ScreenReportsActivity; any other value does nothing. true is returned for every item, so
     * each selection counts as handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        if (menuItem.getItemId() == R.id.menu_search) {
            if (reportingAllowed == 0) {
                searchMenuItem.setVisible(false);
            } else {

                Intent intent;

                if (reportingAllowed == 1) {
                    intent = new Intent(NotificationActivity.this, ReportScreenActivity.class);
                    startActivity(intent);
                }

                if (reportingAllowed == 2) {
                    intent = new Intent(NotificationActivity.this, ScreenReportsActivity.class);
                    startActivity(intent);
                }
            }
        }

        return true;
    }

    /**
     * Returns true without changes, so the menu keeps the state set by onCreateOptionsMenu and by
     * later visibility calls.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }
}
