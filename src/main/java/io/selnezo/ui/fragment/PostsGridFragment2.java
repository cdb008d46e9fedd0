/*
 * Shows a feed of posts in a three-column grid, fetched page by page from the URL passed in the
 * fragment arguments. On creation, on refresh or after some local broadcasts, loadFirstPosts
 * requests the first page; parseFirstPage builds a new adapter and records lastPostId from its
 * first post. Scrolling then calls loadPage, which requests later pages with that id as max_id,
 * and parsePageResponse appends their items to the same adapter. The page field, the adapter and
 * the FAB visibility are shared between these paths, and the FAB is the retry control after any
 * failure.
 */
package io.selnezo.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import io.mi.ra.kee.ui.activity.UserPost;
import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.helper.ValueCallback;
import io.mi.ra.kee.ui.model.Listing;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The url and tag fields are only valid after onCreateView has read them from the arguments, and
 * every loader and the broadcast receiver depend on them.
 */
public class PostsGridFragment2 extends androidx.fragment.app.Fragment implements SwipeRefreshLayout.OnRefreshListener {
    public GridLayoutAdapter adapter;
    RecyclerView recyclerView;
    ValueCallback callback;
    JsonObjectRequest request;
    private int page = 1;
    /**
     * Set only from the first post of the first page and never from later pages, so every later
     * page request sends the same max_id until the feed is reloaded.
     */
    private int lastPostId;
    private String url;
    private FloatingActionButton fab;
    private SwipeRefreshLayout swipeRefresh;
    private String tag;

    /**
     * Listens for "LocalBroadcast" intents. Edits and deletions reload the whole feed, while a
     * deletion made from a user post screen only removes that item from the current adapter.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");

            if (message.equals("postDeleted") || message.equals("postEdit")) {
                // The adapter is dropped before the reload so that loadFirstPosts installs a fresh
                // one. This reload does not check isOnline first.
                adapter = null;
                page = 1;
                loadFirstPosts(url);
            } else if (message.equals("postDeletedUserPost") && adapter != null) {
                String delete_post_id = intent.getStringExtra("post_id");
                // The "post_id" extra is a string and is parsed to an int here. A non-numeric
                // value throws NumberFormatException inside the receiver.
                adapter.removeByType(Integer.valueOf(delete_post_id));
                adapter.notifyDataSetChanged();
            }

        }
    };

    /**
     * Arguments are the only way url and tag reach the fragment, and onCreateView reads them back
     * out of the bundle.
     */
    public static PostsGridFragment2 newInstance(String url, String tag) {
        PostsGridFragment2 fragment = new PostsGridFragment2();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("tag", tag);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Parsing json response and setting up the view
     */
    private List<Listing> parseFirstPage(JSONObject response) throws JSONException {
        List<Listing> listings = new ArrayList<>();
        recyclerView.setVisibility(View.VISIBLE);

        // When the server sets "error", the message is passed to showMessage and an empty list is
        // returned. The caller then installs an empty adapter.
        if (!response.getBoolean("error")) {

            // "success" is read as a string and parsed. Any value other than 1 also yields an
            // empty list, but without a message.
            int success = Integer.parseInt(response.optString("success"));

            if (success == 1) {

                JSONArray posts = response.optJSONArray("posts");
                JSONObject poObject = posts.optJSONObject(0);
                // Taken from index 0 before the loop runs, so it is the first post the server
                // lists. loadPage later sends it as max_id.
                lastPostId = Integer.parseInt(poObject.optString("post_id"));
                for (int i = 0; i < posts.length(); i++) {

                    JSONObject post = posts.optJSONObject(i);
                    // Every numeric field is read with optString and parsed. A missing or
                    // non-numeric field throws NumberFormatException, which the response listener
                    // catches: it shows "Something went wrong" and the FAB, and keeps any items
                    // already shown.
                    Listing item = new Listing(post.optString("title"), post.optString("body"),
                            post.optString("caption"), Integer.parseInt(post.optString("text_color")),
                            Integer.parseInt(post.optString("bg_color")), Integer.parseInt(post.optString("text_align")),
                            Integer.parseInt(post.optString("text_size")), post.optString("text_font"),
                            Integer.parseInt(post.optString("post_id")), post.optString("background_image_url"));
                    item.setTextBgColor(Integer.parseInt(post.optString("text_bg_color")));
                    listings.add(item);

                }

            }
        } else {
            showMessage(response.getString("message"));
        }

        return listings;
    }

    /**
     * Parsing json response and setting up the view
     */
    private List<Listing> parsePageResponse(JSONObject response) throws JSONException {
        // Follows the same rules as parseFirstPage, but leaves lastPostId untouched, so paging
        // stays anchored to the first page.
        List<Listing> listings = new ArrayList<>();
        recyclerView.setVisibility(View.VISIBLE);

        if (!response.getBoolean("error")) {

            int success = Integer.parseInt(response.optString("success"));

            if (success == 1) {

                JSONArray posts = response.optJSONArray("posts");


                for (int i = 0; i < posts.length(); i++) {

                    JSONObject post = posts.optJSONObject(i);
                    Listing item = new Listing(post.optString("title"), post.optString("body"),
                            post.optString("caption"), Integer.parseInt(post.optString("text_color")),
                            Integer.parseInt(post.optString("bg_color")), Integer.parseInt(post.optString("text_align")),
                            Integer.parseInt(post.optString("text_size")), post.optString("text_font"),
                            Integer.parseInt(post.optString("post_id")), post.optString("background_image_url"));
                    item.setTextBgColor(Integer.parseInt(post.optString("text_bg_color")));
                    listings.add(item);

                }

            }
        } else {
            showMessage(response.getString("message"));
        }

        return listings;
    }

    /*
     * this method is called when the user scrolls to load the next page
     */
    private void loadPosts(String urlToFetch) {

        // The refresh indicator serves as the loading spinner even though the swipe gesture itself
        // is disabled in onCreateView.
        swipeRefresh.setRefreshing(true);
        // page is incremented once this page's items are added. After loadPage(2) succeeds the
        // field holds 3; after a failure it stays 2, and onFabClick retries with that value.
        setFabVisibility(View.GONE);

        // Overwrites the request field, so it only ever refers to the most recent request from
        // either loader.
        request = new JsonObjectRequest(Request.Method.GET,
                urlToFetch, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                swipeRefresh.setRefreshing(false);

                try {

                    // Parsing the json response and passing the data to recyclerview adapter
                    List<Listing> listings = parsePageResponse(response);
                    // Appends to the adapter created by loadFirstPosts. Items from a failed parse
                    // are not added.
                    adapter.addItems(listings);
                    page++;

                } catch (Exception e) {
                    e.printStackTrace();
                    setFabVisibility(View.VISIBLE);
                    showMessage("Something went wrong");
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                swipeRefresh.setRefreshing(false);
                setFabVisibility(View.VISIBLE);


                // On an HTTP error response, the body is decoded as UTF-8 JSON and its "message"
                // is shown only when the body's "error" flag is true. Any body that cannot be
                // parsed is ignored silently, leaving the FAB as the only signal.
                if (error == null)
                    return;
                if (error.networkResponse != null) {
                    String body;

                    try {
                        body = new String(error.networkResponse.data, "utf-8");
                        JSONObject data = new JSONObject(body);
                        if (data.getBoolean("error"))
                            showMessage(data.getString("message"));
                    } catch (JSONException | UnsupportedEncodingException e) {
                        //not important
                    }
                } else {


                    // Without a response body, the error's Volley subclass picks the message. The
                    // first matching branch wins, and a type not listed shows nothing.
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
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }
        };

        int socketTimeout = 5000;
        // With Volley's DefaultRetryPolicy, the timeout grows by timeout times the multiplier on
        // each retry. That gives attempts of 5000, 15000 and 45000 ms, two retries after the first
        // try.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 2,
                2f);
        request.setRetryPolicy(policy);

        // disable the cache for this url, so the content
        // always fetched from server
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request);

    }


    /**
     * Unlike loadPosts, this replaces the adapter rather than appending to it. It is the only
     * place lastPostId is set.
     */
    private void loadFirstPosts(String urlToFetch) {

        setFabVisibility(View.GONE);

        swipeRefresh.setRefreshing(true);

        request = new JsonObjectRequest(Request.Method.GET,
                urlToFetch, (String) null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {


                swipeRefresh.setRefreshing(false);

                try {

                    // Parsing the json response and passing the data to recyclerview adapter
                    List<Listing> listings = parseFirstPage(response);
                    if (listings != null) {

                        // A new adapter is created for every successful response, even an empty
                        // one. An old adapter is therefore discarded rather than cleared here.
                        adapter = new GridLayoutAdapter(getActivity(), listings);
                        recyclerView.setAdapter(adapter);
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    // The FAB appears here so that a parse failure can be retried with onFabClick.
                    // Because page is still 1 on this path, the retry calls refresh.
                    setFabVisibility(View.VISIBLE);
                    showMessage("Something went wrong");
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                swipeRefresh.setRefreshing(false);
                setFabVisibility(View.VISIBLE);

                if (error == null)
                    return;
                if (error.networkResponse != null) {
                    String body;

                    try {
                        body = new String(error.networkResponse.data, "utf-8");
                        JSONObject data = new JSONObject(body);
                        if (data.getBoolean("error"))
                            showMessage(data.getString("message"));
                    } catch (JSONException | UnsupportedEncodingException e) {
                        //not important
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
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();

                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());

                return headers;
            }
        };

        int socketTimeout = 5000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 2,
                2f);
        request.setRetryPolicy(policy);

        // disable the cache for this url, so the content always fetched from server
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request);

    }

    /**
     * Checks whether a network connection is available
     */
    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager)
                getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active. Every load path checks this
        // before sending a request, except the broadcast reload.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Fetch data for the given page
     */
    public void loadPage(int page) {

        this.page = page;

        if (isOnline()) {
            // With url "…/posts", page 2 and lastPostId 150, this requests
            // "…/posts?page=2&max_id=150". A "?" is always added, so the URL passed in the
            // arguments is joined as if it had no query string.
            loadPosts(url + "?page=" + page + "&max_id=" + lastPostId);
        } else {
            // setting the visibilty of FAB to visible, so the user can refresh the feed by clicking on it
            setFabVisibility(View.VISIBLE);
            showMessage("No internet connection");
        }

    }

    /**
     * Messages reach the host activity only if it implements ValueCallback. Otherwise onAttach
     * leaves callback null and every message is dropped.
     */
    public void showMessage(String msg) {
        if (callback != null) {
            callback.onValue(msg);
        }
    }

    @Override
    public void onRefresh() {
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Refresh the feed
     */
    public void refresh() {

        // clearing up the adapter data
        if (adapter != null) {
            // Clearing the old adapter here empties the grid right away. loadFirstPosts then
            // replaces it once the response arrives.
            adapter.clear();
        }

        page = 1;

        if (isOnline()) {
            loadFirstPosts(url);
        } else {
            // setting the visibilty of FAB to visible, so the user can refresh the feed by clicking on it
            setFabVisibility(View.VISIBLE);

            showMessage("No internet connection");
        }
    }

    /**
     * sets visibility to @visibilityVal for fab
     */
    public void setFabVisibility(int visibilityVal) {
        fab.setVisibility(visibilityVal);
    }

    /**
     * Action click event for FAB
     */
    public void onFabClick() {

        if (isOnline()) {

            // hiding the FAB while the feed is loading
            setFabVisibility(View.GONE);

            // Page 1 means the first page never loaded, so the whole feed is reloaded. Any other
            // value retries the page that failed, because page is only incremented after a
            // success.
            if (page == 1)
                refresh();
            else
                loadPage(page);

        } else {
            // setting the visibilty of FAB to visible, so the user can refresh the feed by clicking on it
            setFabVisibility(View.VISIBLE);
            showMessage("No internet connection");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host may not implement ValueCallback. The cast failure is swallowed, leaving
            // callback null so that showMessage does nothing.
            callback = (ValueCallback) context;
        } catch (ClassCastException ignored) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // fab and recyclerView must be assigned before the deferred first load and the FAB
        // listener run, since both use them.
        View v = inflater.inflate(R.layout.posts_grid_layout, container, false);

        // Casting objects
        fab = (FloatingActionButton) v.findViewById(R.id.fab);
        recyclerView = (RecyclerView) v.findViewById(R.id.rv);

        // Getting the fetch url passed through fragment bundle
        url = getArguments().getString("url");
        // Forwarded to UserPost with each clicked post.
        tag = getArguments().getString("tag");

        // Creating a grid layout manager
        GridLayoutManager manager = new GridLayoutManager(getActivity(), 3);

        // Applying the layout manager to recyclerview
        recyclerView.setLayoutManager(manager);

        recyclerView.setHasFixedSize(true);


        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Opens a post only when the tapped item view contains a post_id TextView. The id
                // is sent as the text shown there, not looked up by adapter position.
                if (view.findViewById(R.id.post_id) != null) {
                    String post_id = ((TextView) view.findViewById(R.id.post_id)).getText().toString();
                    Intent intent2 = new Intent(getActivity(), UserPost.class);
                    intent2.putExtra("tag", tag);
                    intent2.putExtra("post_id", post_id);
                    startActivity(intent2);
                }
            }
        }));

        // Scroll listener added to detect the scroll events over the recyclerview
        recyclerView.addOnScrollListener(new EndlessScrollListener(manager) {

            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Passes the listener's own page number through. loadPage stores it in the page
                // field, overriding whatever the success path incremented it to.
                loadPage(page);
            }
        });

        // implements pull to refresh listener
        swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);

        // Queued on the view so the first load runs after onCreateView has returned. By then
        // swipeRefresh, fab and url are all assigned for the callbacks that follow.
        swipeRefresh.post(new Runnable() {
                              @Override
                              public void run() {
                                  if (isOnline()) {

                                      // setting refresh to true
                                      swipeRefresh.setRefreshing(true);
                                      // fetching the data from url passed in bundle
                                      loadFirstPosts(url);

                                  } else {
                                      // making the refresh false
                                      swipeRefresh.setRefreshing(false);
                                      showMessage("No internet connection");

                                      // setting the visibilty of FAB to visible, so the user can refresh the feed by clicking on it
                                      setFabVisibility(View.VISIBLE);
                                  }
                              }
                          }
        );

        swipeRefresh.setColorSchemeResources(R.color.style_color_primary);
        // Turns off the swipe gesture, so setRefreshing is used only to show request progress from
        // code.
        swipeRefresh.setEnabled(false);


        // If FAB is clicked, then calling onFabClick method
        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onFabClick();
            }
        });

        // Registering BroadcastReceiver
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageReceiver,
                new IntentFilter("LocalBroadcast")
        );

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistered in onDestroy, not onDestroyView, which matches the registration being tied
        // to the fragment instance. Broadcasts can therefore arrive while no view exists.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onStop() {
        super.onStop();

    }


}
