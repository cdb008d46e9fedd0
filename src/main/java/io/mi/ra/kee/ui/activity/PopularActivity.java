/*
 * Shows the signed-in user's liked posts as a three-column grid that is filled from paged JSON
 * responses, with pull-to-refresh, endless scrolling and a retry button. onCreate wires the views
 * and posts the first load; loadFirstPage replaces the adapter with freshly parsed posts, while
 * scrolling goes through loadPage and loadNextPage, which append to it. Both loaders share the
 * page counter, the refresh indicator and the retry button: on failure they hide the spinner, show
 * the button and a Snackbar, and the paging path rolls the counter back. Requests are tagged with
 * the activity so onDestroy can cancel them.
 */
package io.mi.ra.kee.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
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

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.adapter.EndlessScrollListener;
import io.mi.ra.kee.ui.adapter.GridLayoutAdapter;
import io.mi.ra.kee.ui.adapter.RecyclerItemClickListener;
import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.model.Listing;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopularActivity extends ToolbarActivity implements SwipeRefreshLayout.OnRefreshListener {
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private CoordinatorLayout coordinatorLayout;
    private GridLayoutAdapter adapter;
    /**
     * Posts from the latest first-page load; it keeps its earlier value when a parse fails.
     */
    private List<Listing> posts;
    private String url;
    /**
     * Page counter shared by the load paths; loadPage sets it and loadNextPage then adds one, so
     * after loadPage(3) it holds 4 while the request asks for page 3.
     */
    private int page = 1;
    /**
     * Most recently built request; each load overwrites it.
     */
    private JsonObjectRequest request;

    private FloatingActionButton fab;
    private Snackbar snackbar;

    /**
     * Returns an empty list when "error" is true (after showing the server message) or when
     * "success" is not "1". A missing or non-numeric "success" or numeric post field makes
     * Integer.parseInt throw NumberFormatException, which the callers catch together with
     * JSONException.
     */
    private List<Listing> parsePosts(JSONObject response) throws JSONException {
        List<Listing> listings = new ArrayList<>();
        if (!response.getBoolean("error")) {
            if (Integer.parseInt(response.optString("success")) == 1) {
                final JSONArray jsonArray = response.optJSONArray("posts");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    listings.add(new Listing(
                            jsonObject.optString("title"),
                            jsonObject.optString("body"),
                            jsonObject.optString("caption"),
                            Integer.parseInt(jsonObject.optString("text_color")),
                            Integer.parseInt(jsonObject.optString("bg_color")),
                            Integer.parseInt(jsonObject.optString("text_align")),
                            Integer.parseInt(jsonObject.optString("text_size")),
                            jsonObject.optString("text_font"),
                            Integer.parseInt(jsonObject.optString("post_id")),
                            jsonObject.optString("background_image_url")
                    ));
                    // Each loop pass adds exactly one listing, so index i is the one just created.
                    listings.get(i).setTextBgColor(Integer.parseInt(jsonObject.optString("text_bg_color")));
                }
            }
        } else {
            showMessage(response.getString("message"));
        }
        return listings;
    }

    /**
     * Appends the next page to the existing adapter; adapter must already exist, so this relies on
     * loadFirstPage having succeeded first.
     */
    private void loadNextPage(String url) {
        // Incremented before the request so the error paths can step it back by one.
        page = page + 1;

        swipeRefresh.setRefreshing(true);
        setFabVisibility(View.GONE);

        request = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
            private void handleResponse(JSONObject response) {
                swipeRefresh.setRefreshing(false);
                try {
                    List<Listing> listings = parsePosts(response);
                    adapter.addItems(listings);
                } catch (Exception e) {
                    e.printStackTrace();
                    // The guard keeps the counter from dropping below zero.
                    if (page != 0) {
                        page = page - 1;
                    }
                    // Showing the button lets retry() reload the page the counter now points at.
                    setFabVisibility(View.VISIBLE);
                    showMessage("Something went wrong");
                }
            }

            @Override
            public void onResponse(JSONObject response) {
                handleResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Undoes the increment from loadNextPage, e.g. 4 back to 3, so retry() requests
                // page 3 again.
                if (page != 0) {
                    page = page - 1;
                }
                swipeRefresh.setRefreshing(false);
                setFabVisibility(View.VISIBLE);
                if (error != null) {
                    // A server reply with a body is decoded as UTF-8 JSON and its "message" shown
                    // only when "error" is true; other replies with a body show nothing.
                    if (error.networkResponse != null) {
                        try {
                            String jsonString = new String(error.networkResponse.data, "utf-8");
                            JSONObject response = new JSONObject(jsonString);
                            if (response.getBoolean("error")) {
                                showMessage(response.getString("message"));
                            }
                        } catch (JSONException e) {
                            // unreadable error body is ignored
                        } catch (UnsupportedEncodingException e) {
                            // unreadable error body is ignored
                        }
                    } else {
                        // Without a response body, the Volley error type picks the message; types
                        // not listed show nothing.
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
                Map<String, String> params = new HashMap<>();
                // Headers are built each time Volley asks for them, so the current user's token is
                // sent.
                params.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                params.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return params;
            }
        };

        // Volley's DefaultRetryPolicy starts at 5000 ms, allows 2 retries and grows the timeout by
        // the 2.0 multiplier each time, so 5000, 15000 and then 45000 ms.
        int socketTimeout = 5 * 1000;
        RetryPolicy retryPolicy = new DefaultRetryPolicy(socketTimeout, 2, 2.0F);
        request.setRetryPolicy(retryPolicy);
        request.setShouldCache(false);
        // This tag is what onDestroy passes to cancelPendingRequests.
        request.setTag(this);
        MyApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * Loads page one and replaces the adapter, so it discards whatever the grid showed before.
     */
    private void loadFirstPage(String url) {
        swipeRefresh.setRefreshing(true);
        setFabVisibility(View.GONE);

        request = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
            private void handleResponse(JSONObject response) {
                try {
                    // If parsing throws, posts keeps its previous value, which is null before any
                    // success.
                    posts = parsePosts(response);
                } catch (Exception e) {
                    e.printStackTrace();
                    setFabVisibility(View.VISIBLE);
                    showMessage("Something went wrong");
                }

                // When posts is still null the grid keeps its current adapter, or none at all.
                if (posts != null) {
                    adapter = new GridLayoutAdapter(PopularActivity.this, posts);
                    recyclerView.setAdapter(adapter);
                }

                // Runs on both success and parse failure, so the spinner always stops here.
                swipeRefresh.setRefreshing(false);
            }

            @Override
            public void onResponse(JSONObject response) {
                handleResponse(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Unlike loadNextPage, this path leaves the page counter untouched because it
                // never incremented it.
                swipeRefresh.setRefreshing(false);
                setFabVisibility(View.VISIBLE);
                if (error != null) {
                    if (error.networkResponse != null) {
                        try {
                            String jsonString = new String(error.networkResponse.data, "utf-8");
                            JSONObject response = new JSONObject(jsonString);
                            if (response.getBoolean("error")) {
                                showMessage(response.getString("message"));
                            }
                        } catch (JSONException e) {
                            // unreadable error body is ignored
                        } catch (UnsupportedEncodingException e) {
                            // unreadable error body is ignored
                        }
                    } else {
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
                Map<String, String> params = new HashMap<>();
                params.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                params.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return params;
            }
        };

        int socketTimeout = 5 * 1000;
        RetryPolicy retryPolicy = new DefaultRetryPolicy(socketTimeout, 2, 2.0F);
        request.setRetryPolicy(retryPolicy);
        request.setShouldCache(false);
        request.setTag(this);
        MyApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Called by the scroll listener with its own page number and by retry(); the given number
     * overrides the counter before the request is built.
     */
    public void loadPage(int page) {
        this.page = page;
        if (isNetworkAvailable()) {
            // The query uses the requested page; the counter is incremented afterwards inside
            // loadNextPage.
            loadNextPage(url + "?page=" + page);
        } else {
            setFabVisibility(View.VISIBLE);
            swipeRefresh.setRefreshing(false);
            showMessage("No internet connection");
        }
    }

    /**
     * Each call replaces the stored Snackbar with a new long one.
     */
    public void showMessage(final String message) {
        snackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    @Override
    public void onRefresh() {
        // Null until a first-page load has succeeded.
        if (adapter != null) {
            adapter.clear();
        }
        // Reset before loading, so a failed refresh leaves retry() taking the first-page path.
        page = 1;
        if (isNetworkAvailable()) {
            loadFirstPage(url);
        } else {
            setFabVisibility(View.VISIBLE);
            swipeRefresh.setRefreshing(false);
            showMessage("No internet connection");
        }
    }

    public void setFabVisibility(int code) {
        fab.setVisibility(code);
    }

    /**
     * Hides the button only when a network exists; page 1 restarts from scratch, any other value
     * reloads that page through loadPage.
     */
    public void retry() {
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_popular);

        enableBackNavigation();

        setActionBarTitle("Posts Liked");

        recyclerView = (RecyclerView) findViewById(R.id.rv);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.content);

        // Three columns per row.
        final GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        recyclerView.setHasFixedSize(true);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this,
                new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // The post id is read from the text of the tapped row's post_id view and
                        // sent as a String extra.
                        final String id = ((TextView) view.findViewById(R.id.post_id)).getText().toString();
                        Intent intent = new Intent(PopularActivity.this, UserPost.class);
                        intent.putExtra("post_id", id);
                        startActivity(intent);
                    }
                }));

        // The listener's page number is forwarded unchanged to loadPage.
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                loadPage(page);
            }
        });

        /*** Network specific ***/
        url = "https://www.poetryapp.example/api/v1/user/likes";
        // The refresh layout must be assigned before any load, since every load toggles its
        // indicator.
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);
        // The runnable runs after onCreate returns, by which point fab is assigned below; loading
        // directly here would reach setFabVisibility before fab exists.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                if (isNetworkAvailable()) {
                    loadFirstPage(url);
                } else {
                    swipeRefresh.setRefreshing(false);
                    showMessage("No internet connection");
                    setFabVisibility(View.VISIBLE);
                }
            }
        });
        swipeRefresh.setColorSchemeResources(R.color.style_color_primary);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                retry();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels requests tagged with this activity so their callbacks do not touch views after
        // destruction.
        MyApplication.getInstance().cancelPendingRequests(this);
    }

    @Override
    protected void onStart() {
        // Only delegates; no requests are started or stopped here.
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Only delegates; in-flight requests keep running until onDestroy cancels them.
        super.onStop();
    }
}
