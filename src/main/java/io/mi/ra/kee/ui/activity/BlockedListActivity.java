/*
 * Shows the signed-in user's blocked accounts in a paged RecyclerView and lets the user unblock
 * each one through authenticated Volley requests. onCreate calls loadBlockedUsers when a network
 * is up; its success callback builds a BlockedUsersAdapter, wraps it in a LoadingAdapter with this
 * activity as the load-more listener, and resets page. Each onLoadMore then requests "?page=N"
 * through loadNextPage, which appends the rows and advances page, and compares the adapter size
 * with the totalCount that parseUsers stored. unblockUser records the tapped row in
 * pendingUserPosition before sending a DELETE, and a successful response removes that row. Volley
 * delivers the callbacks on the main thread, so the shared fields page, totalCount, the adapters
 * and request are only touched there.
 */
package io.mi.ra.kee.ui.activity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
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

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.adapter.BlockedUsersAdapter;
import io.mi.ra.kee.ui.adapter.LoadingAdapter;
import io.mi.ra.kee.ui.app.MyApplication;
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
 * Implements OnLoadMoreListener because it passes itself to the LoadingAdapter it builds, so that
 * adapter can call onLoadMore for the next page.
 */
public class BlockedListActivity extends ToolbarActivity implements LoadingAdapter.OnLoadMoreListener {
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private BlockedUsersAdapter userAdapter;
    private LoadingAdapter pagingAdapter;
    /**
     * Page number for the next load-more request. onLoadMore builds the URL from this value before
     * loadNextPage advances it on success, so each call asks for page N and leaves N+1 behind.
     */
    private int page = 1;
    /**
     * Tags every list request so onDestroy can cancel them together; unblock requests use the
     * separate "UNBLOCK" tag instead.
     */
    private String tag = BlockedListActivity.class.getSimpleName();
    private Boolean loading = false;
    /**
     * Holds whichever request was built most recently; each of the three request builders
     * overwrites it.
     */
    private JsonObjectRequest request;
    private Snackbar snackbar;
    private CoordinatorLayout coordinatorLayout;
    private FloatingActionButton fab;
    private String blockedUsersUrl;
    private String title;
    /**
     * Server-reported total number of blocked users, rewritten by every parseUsers call and read
     * by loadNextPage to decide whether more pages remain.
     */
    private int totalCount;
    /**
     * Row to remove when the current unblock succeeds; unblockUser writes it just before sending
     * the request.
     */
    private int pendingUserPosition;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown on this screen.
        return false;
    }

    /**
     * The button doubles as a retry control: it is hidden while a list load is running and shown
     * again after a failure.
     */
    public void setFabVisibility(int visibility) {
        fab.setVisibility(visibility);
    }

    /**
     * Never returns null: it returns the parsed users, or an empty list when the server reports an
     * error or a success value other than 1.
     */
    private List<User> parseUsers(JSONObject response) throws JSONException {
        List<User> users = new ArrayList<>();

        // Read before the error flag is checked. A missing or non-numeric "count" throws here, and
        // the caller's catch then drops the whole response.
        totalCount = Integer.valueOf(response.getString("count"));

        // An error response shows the server's message and yields an empty list; a success value
        // other than 1 yields an empty list with no message.
        if (response.getBoolean("error") == false) {
            int success = Integer.parseInt(response.optString("success"));

            if (success == 1) {
                //Retrieving json array
                JSONArray jsonArrayUsers = response.optJSONArray("users");

                // optJSONArray gives null when "users" is absent, so length() throws a
                // NullPointerException, which the caller's catch absorbs.
                for (int i = 0; i < jsonArrayUsers.length(); i++) {
                    JSONObject jsonObjectUser = jsonArrayUsers.optJSONObject(i);

                    User user = new User();
                    user.setUsername(jsonObjectUser.optString("username"));
                    // A missing or non-numeric user_id throws NumberFormatException and discards
                    // the entire page, not just this entry.
                    user.setUserId(Integer.parseInt(jsonObjectUser.optString("user_id")));
                    user.setPhoto(jsonObjectUser.optString("photo"));
                    users.add(user);
                }
            }
        } else {
            showMessage(response.getString("message"));
        }
        return users;
    }

    /**
     * Fetches the unpaged list URL and rebuilds the adapters. The retry policy allows three
     * attempts with timeouts growing as t += t * 2: 5000 ms, then 15000 ms, then 45000 ms.
     */
    private void loadBlockedUsers(String url) {
        // Hidden while the request is in flight so the user can't start a second load; the error
        // listener shows it again.
        setFabVisibility(View.GONE);
        request = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    progressBar.setVisibility(View.GONE);
                    List<User> users = parseUsers(response);

                    if (users != null) {
                        // A fresh adapter pair replaces any rows already on screen, so paging
                        // starts over and the next onLoadMore asks for page 1.
                        page = 1;
                        userAdapter = new BlockedUsersAdapter(BlockedListActivity.this, users);
                        pagingAdapter = new LoadingAdapter(BlockedListActivity.this, userAdapter, BlockedListActivity.this);
                        recyclerView.setAdapter(pagingAdapter);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the button comes back so the user can retry the full load.
                progressBar.setVisibility(View.GONE);
                setFabVisibility(View.VISIBLE);
                if (error != null) {
                    // If the server sent a body, its JSON "message" is shown; otherwise the
                    // message is chosen from the Volley error subclass.
                    if (error.networkResponse != null) {
                        String errorString = null;
                        try {
                            // The body is decoded as UTF-8 JSON; if it can't be parsed, or its
                            // "error" flag is false, no message is shown at all.
                            errorString = new String(error.networkResponse.data, "utf-8");
                            JSONObject parsedObject = new JSONObject(errorString);
                            if (parsedObject.getBoolean("error")) {
                                showMessage(parsedObject.getString("message"));
                            }
                        } catch (JSONException | UnsupportedEncodingException e) {
                            //exception json parsing/encoding
                        }
                    } else {
                        // network response is null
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
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Volley calls this when it sends the request, so the token and API values are
                // read from the stored user at that moment, not when the request is built.
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                params.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return params;
            }
        };
        // Setting timeout to the json object request
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2));
        request.setShouldCache(false);
        // Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(request, tag);
    }

    /**
     * Appends one page to the existing adapter. It needs loadBlockedUsers to have succeeded first,
     * because it uses userAdapter and pagingAdapter directly. It uses the same three-attempt retry
     * policy.
     */
    private void loadNextPage(String url) {
        request = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    List<User> users = parseUsers(response);
                    userAdapter.addUsers(users);
                    // Advanced only after parsing and appending succeed, so a failed or malformed
                    // page is requested again with the same number.
                    page++;

                    // For example, with totalCount 25, an adapter holding 20 rows passes true
                    // below and keeps paging; once it holds 25, false is passed.
                    if (userAdapter.getItemCount() >= totalCount) {
                        // This is the only place an empty list is reported: when count is 0, the
                        // adapter is also empty after the first page.
                        if (userAdapter.getItemCount() == 0) {
                            showMessage("No blocked users");
                        }
                        pagingAdapter.onLoadFinished(false);
                    } else {
                        pagingAdapter.onLoadFinished(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The error path leaves page and the adapters unchanged, so the next onLoadMore
                // retries the same page.
                setFabVisibility(View.VISIBLE);
                if (error != null) {
                    if (error.networkResponse != null) {
                        String errorString = null;
                        try {
                            errorString = new String(error.networkResponse.data, "utf-8");
                            JSONObject parsedObject = new JSONObject(errorString);
                            if (parsedObject.getBoolean("error")) {
                                showMessage(parsedObject.getString("message"));
                            }
                        } catch (JSONException | UnsupportedEncodingException e) {
                            //exception json parsing/encoding
                        }
                    } else {
                        // network response is null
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
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                params.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return params;
            }
        };
        // Setting timeout to the json object request
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2));
        request.setShouldCache(false);
        // Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(request, tag);
    }

    /**
     * Sends a DELETE for one user with a single 5000 ms attempt and no retries. It is tagged
     * "UNBLOCK" so that unblockUser can cancel an earlier unblock that is still in flight.
     */
    private void sendUnblockRequest(String url) {
        request = new JsonObjectRequest(Request.Method.DELETE, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The row is removed only when "error" is false and "success" is 1; any other
                    // response leaves the list unchanged.
                    if (response.getBoolean("error") == false) {
                        int success = Integer.valueOf(response.getString("success"));

                        if (success == 1) {
                            showMessage("User unblocked");
                            // Uses the position saved when the request started, so the list must
                            // not be reordered while the unblock is pending.
                            userAdapter.removeUser(pendingUserPosition);
                            // Notifying the single removal, not the whole data set, lets
                            // RecyclerView animate the row out and keep the other rows in place.
                            userAdapter.notifyItemRemoved(pendingUserPosition);
                        } else {
                            showMessage("Something went wrong success 0");
                        }
                    } else {
                        showMessage(response.getString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null) {
                    if (error.networkResponse != null) {
                        String errorString = null;
                        try {
                            errorString = new String(error.networkResponse.data, "utf-8");
                            JSONObject parsedObject = new JSONObject(errorString);
                            if (parsedObject.getBoolean("error")) {
                                showMessage(parsedObject.getString("message"));
                            }
                        } catch (JSONException | UnsupportedEncodingException e) {
                            //exception json parsing/encoding
                        }
                    } else {
                        // network response is null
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
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                params.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return params;
            }
        };
        // Setting timeout without retries
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1));
        request.setShouldCache(false);
        // Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(request, "UNBLOCK");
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
        // Base endpoint shared by the first load and every paged request; onLoadMore adds the
        // "?page=" query to it.
        blockedUsersUrl = "https://www.app.example/api/v1/user/blocks";
        title = "Blocked Users";

        fab = (FloatingActionButton) findViewById(R.id.fab);
        // Retries the full load when connected; when offline it shows the message and keeps itself
        // visible so the user can try again.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNetworkAvailable()) {
                    progressBar.setVisibility(View.VISIBLE);
                    loadBlockedUsers(blockedUsersUrl);
                } else {
                    progressBar.setVisibility(View.GONE);
                    showMessage("No internet connection");
                    setFabVisibility(View.VISIBLE);
                }
            }
        });

        // Same connectivity check as the button, so the screen behaves the same on first open and
        // on a retry.
        if (isNetworkAvailable()) {
            progressBar.setVisibility(View.VISIBLE);
            loadBlockedUsers(blockedUsersUrl);
        } else {
            progressBar.setVisibility(View.GONE);
            showMessage("No internet connection");
            setFabVisibility(View.VISIBLE);
        }

        enableBackNavigation();
        setActionBarTitle(title);
    }

    public void showMessage(String message) {
        // The snackbar is anchored to the coordinator layout, so it needs onCreate to have already
        // looked that view up.
        snackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    public void unblockUser(String userId, int position) {
        if (isNetworkAvailable()) {
            // Cancelling first means that only the newest unblock can deliver a response. Without
            // it, an older response could remove the row recorded for the newer tap.
            MyApplication.getInstance().cancelPendingRequests("UNBLOCK");
            pendingUserPosition = position;
            // The user id is placed into the "_ID_" slot of the URL template.
            sendUnblockRequest("https://www.app.example/api/v1/users/_ID_/unblock".replace("_ID_", userId));
        } else {
            showMessage("No internet connection");
        }
    }

    @Override
    public void onLoadMore() {
        if (isNetworkAvailable()) {
            // Requests the page number that loadBlockedUsers or the previous successful page left
            // in page.
            loadNextPage(blockedUsersUrl + "?page=" + page);
        } else {
            showMessage("No internet connection");
        }
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is null when no network is active; the null check makes that case count as offline.
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        boolean isAvailable = (networkInfo != null && networkInfo.isConnected());
        return isAvailable;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling by tag stops list callbacks after the activity is gone. Requests tagged
        // "UNBLOCK" are not covered by this call.
        MyApplication.getInstance().cancelPendingRequests(tag);
    }
}
