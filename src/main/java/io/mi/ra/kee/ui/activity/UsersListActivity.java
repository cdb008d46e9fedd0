/*
 * Shows a paged list of users fetched from the URL in the launching intent, using the intent's tag
 * both as the title and to choose between the Facebook-friends parser and the plain one. onCreate
 * starts a full load through loadUsers, which builds a fresh adapter and resets the page counter.
 * Reaching the end of the list, through the scroll listener or onLoadMore, calls loadMoreUsers
 * with that counter in the query; it appends to the same adapter and moves the counter on.
 * followUser and unfollowUser send per-user requests that only report messages. The fab and a
 * local "userFollow" broadcast both trigger a full reload, and onDestroy cancels requests tagged
 * with the activity and drops the receiver.
 */
package io.mi.ra.kee.ui.activity;

import android.app.Dialog;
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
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

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.adapter.EndlessScrollListener;
import io.mi.ra.kee.ui.adapter.LoadingAdapter;
import io.mi.ra.kee.ui.adapter.UsersListAdapter;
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

/**
 * Implementing LoadingAdapter.OnLoadMoreListener lets a loading adapter ask for the next page
 * through onLoadMore, which shares the page counter with the scroll listener.
 */
public class UsersListActivity extends ToolbarActivity implements LoadingAdapter.OnLoadMoreListener {

    private FloatingActionButton fab;
    private Snackbar snackbar;
    private CoordinatorLayout coordinatorLayout;
    private String url;
    private UsersListAdapter adapter;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private AdView adView;
    EndlessScrollListener endlessScrollListener;

    private String tag;
    /**
     * count holds the "count" value of the last parsed response. page is the page number that the
     * next loadMoreUsers call puts in its query; each successful full load sets it back to 1.
     */
    private int count, page = 1;
    /**
     * Each send overwrites this field, so it only ever refers to the most recent request.
     */
    private JsonObjectRequest request;
    private String logTag = UsersListActivity.class.getSimpleName();
    /**
     * Set from the stored no-ads value. If that value is non-null but neither "1" nor "0", the
     * field stays null.
     */
    private Boolean adsDisabled;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Must come first: ToolbarActivity's setContentView installs the toolbar that
        // enableBackNavigation and setActionBarTitle rely on further down.
        setContentView(R.layout.activity_users_list);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.content);
        recyclerView = (RecyclerView) findViewById(R.id.rv);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        MobileAds.initialize(this, getString(R.string.admob_app_id));
        adView = (AdView) findViewById(R.id.adview);
        AdRequest adRequest = new AdRequest.Builder().build();
        // The ad is requested before the stored preference is read, so a value of "1" only hides
        // the view afterwards.
        adView.loadAd(adRequest);
        if (MyApplication.getInstance().getHelper().getNoAds() != null ) {
            if(MyApplication.getInstance().getHelper().getNoAds().equals("1")){
                adsDisabled = true;
                if (adView != null) {
                    adView.setVisibility(View.GONE);
                }
            }else if (MyApplication.getInstance().getHelper().getNoAds().equals("0")) {
                adsDisabled = false;
            }
        }else{
            adsDisabled = false;
        }
        // The page argument passed to onLoadMore is not used here. The activity's own counter
        // picks the page, which keeps this path in step with onLoadMore.
        endlessScrollListener = new EndlessScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {

                if (isNetworkAvailable()) {
                    loadMoreUsers(url + "?page=" + UsersListActivity.this.page);
                } else {
                    showMessage("No internet connection");
                }
            }
        };
        recyclerView.addOnScrollListener(endlessScrollListener);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        // The fab serves as the manual retry control. Error paths make it visible again, and
        // loadUsers hides it as soon as it starts.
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

        // Receives intents with action "LocalBroadcast" through the local broadcast manager. The
        // matching unregister happens in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,
                new IntentFilter("LocalBroadcast"));

        Intent intent = getIntent();
        // The launching intent must supply both extras. tag is dereferenced with equals in both
        // response listeners and in onPrepareOptionsMenu, and url is the base of every list
        // request.
        url = intent.getStringExtra("url");
        tag = intent.getStringExtra("tag");

        // With no connection, no request is queued. The progress bar is hidden and the fab is
        // shown so the user can retry by hand.
        if (isNetworkAvailable()) {
            progressBar.setVisibility(View.VISIBLE);
            loadUsers(url);
        } else {
            progressBar.setVisibility(View.GONE);
            showMessage("No internet connection");
            setFabVisibility(View.VISIBLE);
        }

        enableBackNavigation();
        setActionBarTitle(tag);

        ActivityHelper.setup(this);
        ActivityHelper.prepare(this);
    }

    /**
     * An intent whose "message" extra equals "userFollow" triggers the same full reload as the
     * fab. A missing or different message is ignored.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            if (message != null)
                if (message.equals("userFollow")) {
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
     * Reads "count" before the error flag, so a response without a numeric count throws, and the
     * caller's catch handles it. Users are read only when error is false and success is 1. Each
     * user_id and is_following must parse as an integer, because optString gives "" for a missing
     * key and parseInt rejects that. The method returns the list it builds, which is empty when
     * the server flags an error or success is not 1; it is never null.
     */
    private List<User> parseUsers(JSONObject jsonObject) throws JSONException {
        List<User> usersList = new ArrayList<User>();
        count = Integer.valueOf(jsonObject.getString("count"));
        if (!(jsonObject.getBoolean("error"))) {
            if (Integer.parseInt(jsonObject.optString("success")) == 1) {
                JSONArray jsonArray = jsonObject.optJSONArray("users");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject result = jsonArray.optJSONObject(i);
                    User user = new User(result.optString("username"), Integer.parseInt(result.optString("user_id")),
                            result.optString("photo"));
                    user.setFollowStatus(Integer.parseInt(result.optString("is_following")));
                    user.setCount(result.optString("count"));
                    usersList.add(user);
                }
            }
        } else {
            // The server's message is shown and the empty list is still returned to the caller.
            showMessage(jsonObject.getString("message"));
        }
        return usersList;
    }

    /**
     * Same shape as parseUsers, with two extra checks. A count of 0 shows an invite hint before
     * the error flag is even read. A non-zero token_expired clears the stored Facebook link flag,
     * asks the user to try again and returns an empty list without reading any users.
     */
    private List<User> parseFacebookUsers(JSONObject jsonObject) throws JSONException {
        List<User> usersList = new ArrayList<User>();
        count = Integer.valueOf(jsonObject.getString("count"));
        if (count == 0) {
            showMessage("No Facebook friends found yet. Invite your friends to Facebook.");
        }
        if (!(jsonObject.getBoolean("error"))) {
            if(Integer.parseInt(jsonObject.optString("token_expired")) == 0) {
                if (Integer.parseInt(jsonObject.optString("success")) == 1) {
                    JSONArray jsonArray = jsonObject.optJSONArray("users");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject result = jsonArray.optJSONObject(i);
                        User user = new User(result.optString("username"), Integer.parseInt(result.optString("user_id")),
                                result.optString("photo"));
                        user.setFollowStatus(Integer.parseInt(result.optString("is_following")));
                        user.setCount(result.optString("count"));
                        usersList.add(user);
                    }
                }
            }else {
                MyApplication.getInstance().getHelper().setFacebookConnect("0");
                showMessage("Please try again");
                return usersList;
            }
        } else {
            showMessage(jsonObject.getString("message"));
        }
        return usersList;

    }

    /**
     * Full reload of the first result set. The fab stays hidden until an error response or an
     * unreadable one shows it again; a successful response leaves it hidden.
     */
    private void loadUsers(String url) {
        setFabVisibility(View.GONE);
        request = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    progressBar.setVisibility(View.GONE);
                    List<User> users = null;
                    // The parser is chosen only by the tag text matching "Facebook Friends"
                    // exactly.
                    if (tag.equals("Facebook Friends")) {
                        users = parseFacebookUsers(response);
                    } else {
                        users = parseUsers(response);
                    }

                    // Both parsers always return a list, so this branch runs even for an empty or
                    // error-flagged result. In that case the old adapter is replaced by an empty
                    // one and page goes back to 1. After a successful full load, the first
                    // load-more therefore requests url?page=1.
                    if (users != null) {
                        adapter = new UsersListAdapter(UsersListActivity.this, users);
                        recyclerView.setAdapter(adapter);
                        page = 1;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    setFabVisibility(View.VISIBLE);
                    showMessage("Something went wrong");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                progressBar.setVisibility(View.GONE);
                setFabVisibility(View.VISIBLE);

                // The progress bar and fab are already reset before this early return, so even a
                // null error leaves the screen ready for a retry.
                if (volleyError == null)
                    return;

                // With an HTTP response, its body is read as JSON and the message is shown only
                // when its error flag is true. A body that is not JSON shows a generic message.
                if (volleyError.networkResponse != null) {
                    String responseBody = null;
                    try {
                        responseBody = new String(volleyError.networkResponse.data, "utf-8");
                        JSONObject jsonObject = new JSONObject(responseBody);
                        if (jsonObject.getBoolean("error")) {
                            showMessage(jsonObject.getString("message"));
                        }
                    } catch (JSONException | UnsupportedEncodingException e) {
                        showMessage("Something went wrong");
                    }
                } else {
                    // With no response body, the message depends on the error's class. The checks
                    // run in order and stop at the first match, and an error of none of these
                    // classes shows nothing.
                    if (volleyError instanceof NetworkError) {
                        showMessage("Network issue");
                    } else if (volleyError instanceof ServerError) {
                        showMessage("Something went wrong");
                    } else if (volleyError instanceof AuthFailureError) {
                        showMessage("Authentication Failure");
                    } else if (volleyError instanceof ParseError) {
                        showMessage("Something went wrong");
                    } else if (volleyError instanceof NoConnectionError) {
                        showMessage("No internet connection");
                    } else if (volleyError instanceof TimeoutError) {
                        showMessage("Timeout");
                    }
                }
            }
        }) {
            // Volley calls this for the request's headers. Each call reads the stored user's auth
            // token and the auth API value, so a stored user must exist when the request runs.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }
        };

        // Volley starts with a 5 s timeout and after each failure adds the timeout times the
        // multiplier: 5 000 ms, then 5 000 + 10 000 = 15 000 ms, then 15 000 + 30 000 = 45 000 ms,
        // giving up to three attempts.
        request.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 2,
                2.0F));
        // With caching off, every reload goes to the server instead of being answered from
        // Volley's response cache.
        request.setShouldCache(false);
        // Tagging the request with the activity lets the cancel call in onDestroy find it.
        request.setTag(this);
        MyApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * Builds no URL itself: the caller has already put the current page into it. The counter
     * advances only when the page's users arrive, so a failed page is asked for again.
     */
    private void loadMoreUsers(String url) {
        request = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    List<User> users = null;
                    if (tag.equals("Facebook Friends")) {
                        users = parseFacebookUsers(jsonObject);
                    } else {
                        users = parseUsers(jsonObject);
                    }

                    // As with the full load, this branch always runs. An error-flagged page
                    // appends nothing but still moves the counter on: for example, a flagged reply
                    // to page=3 makes the next request ask for page=4.
                    if (users != null) {
                        // Needs the adapter built by a successful loadUsers. Without it the call
                        // throws into the catch below, and page stays unchanged.
                        adapter.addUsers(users);
                        page++;
                    }

                } catch (Exception e) {
                    // Failures here are only logged. No message is shown and the counter stays, so
                    // the next scroll to the end asks for the same page.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                // Unlike the full load, this path does not touch the progress bar, and it shows
                // nothing when the error body is not JSON.
                setFabVisibility(View.VISIBLE);
                if (volleyError == null)
                    return;

                if (volleyError.networkResponse != null) {
                    String responseBody = null;
                    try {
                        responseBody = new String(volleyError.networkResponse.data, "utf-8");
                        JSONObject jsonObject = new JSONObject(responseBody);
                        if (jsonObject.getBoolean("error")) {
                            showMessage(jsonObject.getString("message"));
                        }
                    } catch (JSONException | UnsupportedEncodingException e) {
                    }
                } else {
                    if (volleyError instanceof NetworkError) {
                        showMessage("Network issue");
                    } else if (volleyError instanceof ServerError) {
                        showMessage("Something went wrong");
                    } else if (volleyError instanceof AuthFailureError) {
                        showMessage("Authentication Failure");
                    } else if (volleyError instanceof ParseError) {
                        showMessage("Something went wrong");
                    } else if (volleyError instanceof NoConnectionError) {
                        showMessage("No internet connection");
                    } else if (volleyError instanceof TimeoutError) {
                        showMessage("Timeout");
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }
        };

        // Same timeouts as loadUsers: 5, 15 and 45 seconds over up to three attempts.
        request.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 2,
                2.0F));
        request.setShouldCache(false);
        request.setTag(this);
        MyApplication.getInstance().addToRequestQueue(request);
    }

    private void sendFollowRequest(String url) {
        // Follow and unfollow of one user share a tag (the URL up to the user), so a new tap
        // cancels only that user's queued request. A cancelled Volley request does not deliver to
        // its listeners.
        String followTag = url.substring(0, url.lastIndexOf('/'));
        MyApplication.getInstance().cancelPendingRequests(followTag);
        // This request only produces messages: neither listener changes the list or a user's
        // follow state.
        request = new JsonObjectRequest(Request.Method.POST, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    if (!(jsonObject.getBoolean("error"))) {
                        // A success value other than 1, while error is false, shows a generic
                        // message. A non-numeric value throws and is only logged.
                        int success = Integer.valueOf(jsonObject.getString("success"));
                        if (success != 1) {
                            showMessage("Something went wrong");
                        }
                    } else {
                        showMessage(jsonObject.getString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                if (volleyError == null)
                    return;

                if (volleyError.networkResponse != null) {
                    String responseBody = null;
                    try {
                        responseBody = new String(volleyError.networkResponse.data, "utf-8");
                        JSONObject jsonObject = new JSONObject(responseBody);
                        if (jsonObject.getBoolean("error")) {
                            showMessage(jsonObject.getString("message"));
                        }
                    } catch (JSONException | UnsupportedEncodingException e) {
                    }
                } else {
                    if (volleyError instanceof NetworkError) {
                        showMessage("Network issue");
                    } else if (volleyError instanceof ServerError) {
                        showMessage("Something went wrong");
                    } else if (volleyError instanceof AuthFailureError) {
                        showMessage("Authentication Failure");
                    } else if (volleyError instanceof ParseError) {
                        showMessage("Something went wrong");
                    } else if (volleyError instanceof NoConnectionError) {
                        showMessage("No internet connection");
                    } else if (volleyError instanceof TimeoutError) {
                        showMessage("Timeout");
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }
        };

        // No retries: after a single 5 s timeout the POST is not sent again. The unfollow DELETE,
        // by contrast, allows two retries.
        request.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setShouldCache(false);
        // Queued with followTag, the same key that the cancel call above used.
        MyApplication.getInstance().addToRequestQueue(request, followTag);
    }

    /**
     * Mirrors sendFollowRequest but uses DELETE. For a URL ending in users/42/unfollow, followTag
     * ends in users/42, the same key a follow of user 42 produces, so a still-pending follow for
     * that user is cancelled first.
     */
    private void sendUnfollowRequest(String url) {
        String followTag = url.substring(0, url.lastIndexOf('/'));
        MyApplication.getInstance().cancelPendingRequests(followTag);
        request = new JsonObjectRequest(Request.Method.DELETE, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    if (!(jsonObject.getBoolean("error"))) {
                        int success = Integer.valueOf(jsonObject.getString("success"));
                        if (success != 1) {
                            showMessage("Something went wrong");
                        }
                    } else {
                        showMessage(jsonObject.getString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                if (volleyError == null)
                    return;

                if (volleyError.networkResponse != null) {
                    String responseBody = null;
                    try {
                        responseBody = new String(volleyError.networkResponse.data, "utf-8");
                        JSONObject jsonObject = new JSONObject(responseBody);
                        if (jsonObject.getBoolean("error")) {
                            showMessage(jsonObject.getString("message"));
                        }
                    } catch (JSONException | UnsupportedEncodingException e) {
                    }
                } else {
                    if (volleyError instanceof NetworkError) {
                        showMessage("Network issue");
                    } else if (volleyError instanceof ServerError) {
                        showMessage("Something went wrong");
                    } else if (volleyError instanceof AuthFailureError) {
                        showMessage("Authentication Failure");
                    } else if (volleyError instanceof ParseError) {
                        showMessage("Something went wrong");
                    } else if (volleyError instanceof NoConnectionError) {
                        showMessage("No internet connection");
                    } else if (volleyError instanceof TimeoutError) {
                        showMessage("Timeout");
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }
        };

        // The DELETE can be retried twice on timeout, with the same 5, 15 and 45 second steps as
        // the list loads.
        request.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 2,
                2.0F));
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, followTag);
    }

    public void setFabVisibility(int visibility) {
        fab.setVisibility(visibility);
    }

    public void showMessage(String message) {
        // Each call replaces the stored snackbar with a new long one anchored on the coordinator
        // layout.
        snackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    /**
     * id is substituted for _ID_ unchanged. With no connection, only a message is shown and
     * nothing is queued.
     */
    public void followUser(String id) {
        if (isNetworkAvailable()) {
            String url = "https://www.api-host.example/api/v1/users/_ID_/follow";
            sendFollowRequest(url.replace("_ID_", id));
        } else {
            showMessage("No internet connection");
        }
    }

    /**
     * Same URL pattern and connection check as followUser, with unfollow at the end of the path.
     */
    public void unfollowUser(String id) {
        if (isNetworkAvailable()) {
            String url = "https://www.api-host.example/api/v1/users/_ID_/unfollow";
            sendUnfollowRequest(url.replace("_ID_", id));
        } else {
            showMessage("No internet connection");
        }
    }

    /**
     * Builds the same page query as the scroll listener, so both triggers read and advance the one
     * page counter.
     */
    @Override
    public void onLoadMore() {

        if (isNetworkAvailable()) {
            loadMoreUsers(url + "?page=" + page);
        } else {
            showMessage("No internet connection");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels requests tagged with this activity, which covers the two list loads that call
        // setTag(this). The follow and unfollow requests do not set that tag.
        MyApplication.getInstance().cancelPendingRequests(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_linked_account, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem linkedAccounts = menu.findItem(R.id.menu_linked_accounts);
        // The linked-accounts item is shown only on the Facebook friends list. The menu is
        // inflated before this runs, so the item exists.
        if (tag.equals("Facebook Friends")) {
            linkedAccounts.setVisible(true);
        } else {
            linkedAccounts.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        // Every item returns true, but only the linked-accounts item has an action.
        if (itemId == R.id.menu_linked_accounts) {
            showLinkedAccountDialog();
        }
        return true;
    }


    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // True only when an active network exists and reports itself connected. It does not check
        // that the API host can actually be reached.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Reuses the logout_dialog layout, whose btnGallery view holds the question text. Accepting
     * only sets the stored Facebook link flag to "0" and shows a message, with no server request;
     * rejecting just closes the dialog.
     */
    public void showLinkedAccountDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.logout_dialog);
        Button btnAccept = (Button) dialog.findViewById(R.id.btnAccept);
        TextView textMessage = (TextView) dialog.findViewById(R.id.btnGallery);
        textMessage.setText("Your Facebook account is linked. Do you want to unlink your Facebook account?");

        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showMessage("Your Facebook account is unlinked");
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
