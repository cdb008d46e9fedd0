/*
 * Fetches the leaderboard from the server with a Volley GET, turns the JSON into User objects and
 * shows them in a vertical RecyclerView through LeaderboardAdapter. A load starts in onCreate,
 * from the floating button, and when a local broadcast on the "LocalBroadcast" action carries the
 * message "userFollow". Each of these paths first checks connectivity; without it, the path shows
 * a Snackbar and reveals the button. The button is hidden while a request runs and shown again on
 * an error response, so it works as a retry control. onDestroy asks the application to cancel
 * pending requests and unregisters the receiver registered in onCreate.
 */
package io.mi.ra.kee.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;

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

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.adapter.LeaderboardAdapter;
import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.helper.ActivityHelper;
import io.mi.ra.kee.ui.model.User;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaderboardActivity extends ToolbarActivity {


    private JsonObjectRequest request;
    private String tag = LeaderboardActivity.class.getSimpleName();
    private String url;
    private CoordinatorLayout coordinatorLayout;
    private RecyclerView recyclerView;
    private LeaderboardAdapter userAdapter;
    private ProgressBar progressBar;
    private Snackbar snackbar;
    private Boolean adsHidden;
    private AdView adView;
    private FloatingActionButton fab;

    /**
     * Reuses the url field, so it reloads the same endpoint that onCreate set. A missing extra or
     * any message other than "userFollow" is ignored.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {

            // Get extra data included in the Intent
            String message = intent.getStringExtra("message");
            if (message != null && message.equals("userFollow")) {
                if (isNetworkAvailable()) {
                    progressBar.setVisibility(View.VISIBLE);
                    loadUsers(url);
                } else {
                    progressBar.setVisibility(View.GONE);
                    showMessage("No internet connection");
                    setFabVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * Parsing json object response
     * response will be a json object
     */
    private List<User> parseUsers(JSONObject response) throws JSONException {

        List<User> users = new ArrayList<User>();
        Log.d(tag, response.toString());
        // getBoolean throws JSONException when "error" is missing or not a boolean. That
        // exception, like any other thrown here, ends in the catch in onResponse, and the shown
        // list is not replaced.
        boolean error = response.getBoolean("error");
        if (!error) {
            String success = response.optString("success");
            // success arrives as text and must parse as an int. optString yields an empty string
            // when the key is absent, so Integer.parseInt then throws NumberFormatException. Only
            // the value 1 fills the list; any other number returns an empty list.
            int successInt = Integer.parseInt(success);
            if (successInt == 1) {

                JSONArray items = response.optJSONArray("users");
                // optJSONArray returns null when "users" is absent, which makes items.length()
                // throw.
                for (int i = 0; i < items.length(); i++) {

                    JSONObject entry = items.optJSONObject(i);
                    // id must be numeric text such as "42", while trophies_count is kept as a
                    // string.
                    User item = new User(entry.optString("username"), Integer.parseInt(entry.optString("id")), entry.optString("photo"));
                    item.setTrophiesCount(entry.optString("trophies_count"));
                    users.add(item);
                }
            }
        } else {
            String message = response.getString("message");
            showMessage(message);
        }


        // Always returns a list, possibly empty, unless it throws. When error is true the server's
        // message is shown and the list is empty, so the adapter is then replaced with an empty
        // one.
        return users;

    }

    private void loadUsers(String url) {

        setFabVisibility(View.GONE);

        request = new JsonObjectRequest(Request.Method.GET,
                url, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The progress bar is hidden before parsing, so it disappears even if parsing
                    // throws.
                    progressBar.setVisibility(View.GONE);
                    List<User> users = parseUsers(response);

                    if (users != null) {

                        // A fresh adapter is built for each response, so every load replaces the
                        // whole list rather than appending to it.
                        userAdapter = new LeaderboardAdapter(LeaderboardActivity.this, users);
                        recyclerView.setAdapter(userAdapter);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError response) {
                progressBar.setVisibility(View.GONE);
                setFabVisibility(View.VISIBLE);
                if (response != null) {
                    if (response.networkResponse != null) {
                        try {
                            // A response body is read as UTF-8 JSON. Its message is shown only
                            // when it carries error true, and a body that is not valid JSON is
                            // silently ignored.
                            String errorString = new String(response.networkResponse.data, "utf-8");
                            JSONObject obj = new JSONObject(errorString);
                            boolean error = obj.getBoolean("error");
                            if (error) {
                                String message = obj.getString("message");
                                showMessage(message);
                            }
                        } catch (JSONException | UnsupportedEncodingException e1) {
                            // Couldn't properly decode error string
                        }

                    } else {
                        // With no response body, the Volley error subclass picks a fixed message.
                        // An error type matching none of these branches shows nothing.
                        String message = null;
                        if (response instanceof NetworkError) {
                            message = "Network issue";
                        } else if (response instanceof ServerError) {
                            message = "Something went wrong";
                        } else if (response instanceof AuthFailureError) {
                            message = "Authentication Failure";
                        } else if (response instanceof ParseError) {
                            message = "Something went wrong";
                        } else if (response instanceof NoConnectionError) {
                            message = "No internet connection";

                        } else if (response instanceof TimeoutError) {
                            message = "Timeout";
                        }
                        if (message != null) {
                            showMessage(message);
                        }
                    }


                }
            }
        }) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();

                // Volley calls getHeaders when it sends the request, so the token and API value
                // are read from the application helper at send time, not when this request object
                // is built.
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());

                return headers;
            }

        };

        // Initial timeout 5000 ms, two retries, backoff multiplier 2. Volley grows the timeout by
        // the timeout times the multiplier, so the attempts wait 5000, 15000 and 45000 ms, three
        // attempts in all.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2.0F));
        // Caching is off, so each load, including a refresh after a follow, goes to the server
        // rather than Volley's cache.
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request);
    }

    public void setFabVisibility(int visibility) {
        fab.setVisibility(visibility);
    }

    public void showMessage(String message) {
        snackbar = Snackbar
                .make(coordinatorLayout, message, Snackbar.LENGTH_LONG);
        {
            snackbar.show();
        }
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when no network is active. The result is true only for an
        // active network that is connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_users_list);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.content);
        recyclerView = (RecyclerView) findViewById(R.id.rv);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        MobileAds.initialize(this, getString(R.string.admob_app_id));

        adView = (AdView) findViewById(R.id.adview);
        // The ad is always requested; it is hidden afterwards only when the helper's no-ads flag
        // is "1".
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // adsHidden becomes true for "1" and false for "0" or a null flag. It stays null for any
        // other value.
        if (MyApplication.getInstance().getHelper().getNoAds() != null) {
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

        fab = (FloatingActionButton) findViewById(R.id.fab);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (isNetworkAvailable()) {
                    progressBar.setVisibility(View.VISIBLE);
                    loadUsers(url);
                } else {
                    progressBar.setVisibility(View.GONE);
                    showMessage("No internet connection");
                    setFabVisibility(View.VISIBLE);
                }

            }
        });

        // Registered here and unregistered in onDestroy, so refresh broadcasts reach the activity
        // for its whole life, including while it is in the background.
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver,
                new IntentFilter("LocalBroadcast"));


        // url must be set before the loadUsers call below, because the receiver and the button
        // both reload from this field.
        url = "https://www.app.example/api/v1/games/leaderboard";


        if (isNetworkAvailable()) {
            progressBar.setVisibility(View.VISIBLE);
            loadUsers(url);

        } else {
            progressBar.setVisibility(View.GONE);
            showMessage("No internet connection");
            setFabVisibility(View.VISIBLE);
        }


        enableBackNavigation();

        setActionBarTitle("Leader Board");

        ActivityHelper.initialize(LeaderboardActivity.this);
        ActivityHelper.configure(LeaderboardActivity.this);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returns true without inflating anything, so no items are added to the options menu.
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();


        // Runs before the receiver is unregistered. It passes this activity to the application's
        // cancel helper, so that pending requests it matches are dropped before the views go away.
        MyApplication.getInstance().cancelPendingRequests(this);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
    }

}
