/*
 * Shows a three-column grid of posts fetched page by page from a JSON endpoint with Volley, and
 * lets the user open one. onCreateView reads the url and tag arguments, wires up the grid and
 * starts loadFirstPage, which builds a fresh adapter; scrolling then calls loadPage, which appends
 * pages through loadMore. Both requests share parsePosts and the same error handling, and the page
 * field tracks which page to fetch next or retry. The floating button is hidden while a request
 * runs and shown after failures, and tapping it repeats either the first page or the stalled one.
 * Local broadcasts about edited or deleted posts reload the whole list or drop a single item.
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
import androidx.fragment.app.Fragment;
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
 * Also serves as the SwipeRefreshLayout listener, though onCreateView disables swiping, so
 * onRefresh is only reachable programmatically.
 */
public class PostsGridFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    RecyclerView recyclerView;
    JsonObjectRequest request;
    public GridLayoutAdapter postsAdapter;
    private SwipeRefreshLayout refreshLayout;
    private FloatingActionButton fab;
    private String url;
    private String tag;
    /**
     * Page number to request next; 1 means nothing past the first page has loaded, which
     * onFabClicked uses to choose a full reload over a page retry.
     */
    private int page = 1;
    /**
     * Listens for the LocalBroadcast action registered in onCreateView; the message extra selects
     * either a full reload or the removal of a single item.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getStringExtra("message");
            if (type.equals("postDeleted") || type.equals("postEdit")) {
                // Dropping the adapter and resetting page to 1 makes loadFirstPage rebuild the
                // grid from scratch; url stays null until onCreateView has run, hence the check.
                postsAdapter = null;
                page = 1;
                if (url != null) {
                    loadFirstPage(url);
                }
            } else if (type.equals("postDeletedUserPost")) {
                String postId = intent.getStringExtra("post_id");
                if (postsAdapter != null && postId != null) {
                    // post_id arrives as a string and is converted to an int here, so a
                    // non-numeric value throws NumberFormatException.
                    postsAdapter.removeByType(Integer.valueOf(postId));
                    postsAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Receives status text from showMessage; onAttach sets it only when the activity implements
     * ValueCallback, otherwise it stays null and messages are silently dropped.
     */
    ValueCallback host;

    /**
     * Arguments go into a Bundle because the framework restores a fragment's arguments when it
     * recreates it, and onCreateView reads them back from there.
     */
    public static PostsGridFragment newInstance(String url, String tag) {
        PostsGridFragment fragment = new PostsGridFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("tag", tag);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns an empty list when error is true (its message goes to showMessage) or when success
     * is anything but 1. Numeric fields arrive as strings and pass through Integer.parseInt, so a
     * missing or non-numeric one throws NumberFormatException; the callers' catch blocks absorb
     * it, and the whole page is discarded. For example,
     * {"error":false,"success":"1","posts":[a,b]} yields two Listings in array order.
     */
    private List<Listing> parsePosts(JSONObject response) throws JSONException {

        List<Listing> items = new ArrayList();
        recyclerView.setVisibility(View.VISIBLE);
        boolean error = response.getBoolean("error");
        if (!error) {
            int success = Integer.parseInt(response.optString("success"));
            if (success == 1) {
                JSONArray posts = response.optJSONArray("posts");
                for (int i = 0; i < posts.length(); i++) {
                    JSONObject obj = posts.optJSONObject(i);
                    Listing item = new Listing(obj.optString("title"),
                            obj.optString("body"), obj.optString("caption"), Integer.parseInt(obj.optString("text_color")),
                            Integer.parseInt(obj.optString("bg_color")), Integer.parseInt(obj.optString("text_align")),
                            Integer.parseInt(obj.optString("text_size")), obj.optString("text_font"),
                            Integer.parseInt(obj.optString("post_id")), obj.optString("background_image_url"));
                    item.setTextBgColor(Integer.parseInt(obj.optString("text_bg_color")));
                    items.add(item);
                }
            }
        } else {
            showMessage(response.getString("message"));
        }

        return items;
    }

    /**
     * Appends a page to the adapter that loadFirstPage created, so it depends on that earlier
     * request having succeeded; the url already carries the page query added by loadPage.
     */
    private void loadMore(String url) {
        refreshLayout.setRefreshing(true);
        // page is advanced once its items are added. For example, loadPage(2) leaves page at 3
        // when it succeeds, and at 2 after a failure, so a later FAB retry asks for page 2 again.
        // The FAB is hidden while loading and is shown again only from the error paths. A
        // successful page leaves it hidden.
        setFabVisibility(View.GONE);
        request = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                refreshLayout.setRefreshing(false);
                try {
                    List<Listing> items = parsePosts(response);
                    postsAdapter.addItems(items);
                    page = page + 1;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                refreshLayout.setRefreshing(false);
                setFabVisibility(View.VISIBLE);
                // A response body takes priority: it is decoded as UTF-8 JSON, and its message is
                // shown only when error is true. An unparseable body shows nothing.
                if (error != null) {
                    if (error.networkResponse != null) {
                        try {
                            String responseBody = new String(error.networkResponse.data, "utf-8");
                            JSONObject obj = new JSONObject(responseBody);
                            boolean err = obj.getBoolean("error");
                            if (err) {
                                showMessage(obj.getString("message"));
                            }
                        } catch (JSONException e) {
                        } catch (UnsupportedEncodingException ex) {
                        }
                    } else {
                        // Without a body, the Volley error subclass picks a fixed message; any
                        // other subclass shows nothing.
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

        // Volley grows the timeout by the multiplier on each retry: 5000 ms, then 5000 + 5000*2 =
        // 15000 ms, then 15000 + 15000*2 = 45000 ms. That makes three attempts in all before the
        // error listener runs.
        request.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                2,
                2.0F));

        // The response is not cached, so every refresh or retry reaches the server.
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * Loads page 1 and replaces postsAdapter with a new adapter holding only those items, so
     * anything shown before is discarded. page is left at whatever the caller set, normally 1.
     */
    private void loadFirstPage(String url) {
        setFabVisibility(View.GONE);
        refreshLayout.setRefreshing(true);
        // The (String) null cast selects the constructor that takes a request body string; null
        // sends the GET with no body.
        request = new JsonObjectRequest(Request.Method.GET, url, (String) null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                refreshLayout.setRefreshing(false);
                try {
                    List<Listing> items = parsePosts(response);
                    if (items != null) {
                        postsAdapter = new GridLayoutAdapter(getActivity(), items);
                        recyclerView.setAdapter(postsAdapter);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                refreshLayout.setRefreshing(false);
                setFabVisibility(View.VISIBLE);
                // Same handling as the loadMore error path: a JSON body's message first, otherwise
                // a fixed message per error subclass.
                if (error != null) {
                    if (error.networkResponse != null) {
                        try {
                            String responseBody = new String(error.networkResponse.data, "utf-8");
                            JSONObject obj = new JSONObject(responseBody);
                            boolean err = obj.getBoolean("error");
                            if (err) {
                                showMessage(obj.getString("message"));
                            }
                        } catch (JSONException e) {
                        } catch (UnsupportedEncodingException ex) {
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
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2.0F));
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * False when the fragment is detached (no activity) or no active network is connected. This is
     * only a snapshot, so a request can still fail afterwards.
     */
    private boolean isNetworkAvailable() {
        boolean isConnected = false;
        if (getActivity() != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            isConnected = (activeNetwork != null && activeNetwork.isConnected());
        }
        return isConnected;
    }

    /**
     * Stores page before the request so that both the success and failure paths work on it; for
     * example, loadPage(3) requests url followed by "?page=3".
     */
    public void loadPage(int page) {
        this.page = page;
        if (isNetworkAvailable()) {
            loadMore(url + "?page=" + page);
        } else {
            setFabVisibility(View.VISIBLE);
            showMessage("No internet connection");
        }
    }

    public void showMessage(String message) {
        if (host != null) {
            host.onValue(message);
        }
    }

    /**
     * Swiping is disabled in onCreateView, so this only clears the spinner and never reloads.
     */
    @Override
    public void onRefresh() {
        refreshLayout.setRefreshing(false);
    }

    /**
     * Empties the current grid at once and refetches page 1; when offline, the cleared grid stays
     * empty and the button is shown for a retry.
     */
    public void refreshPosts() {

        if (postsAdapter != null) {
            postsAdapter.clear();
        }
        page = 1;
        if (isNetworkAvailable()) {
            loadFirstPage(url);
        } else {
            setFabVisibility(View.VISIBLE);
            showMessage("No internet connection");
        }
    }

    public void setFabVisibility(int visibility) {
        fab.setVisibility(visibility);
    }

    /**
     * If the first page failed, page is still 1 and the tap calls refreshPosts; otherwise loadPage
     * re-requests the page that failed, since a failure leaves page unchanged.
     */
    public void onFabClicked() {
        if (isNetworkAvailable()) {
            setFabVisibility(View.GONE);
            if (page == 1) {
                refreshPosts();
            } else {
                loadPage(page);
            }
        } else {
            setFabVisibility(View.VISIBLE);
            showMessage("No internet connection");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that is not a ValueCallback is tolerated by ignoring the cast failure.
            host = (ValueCallback) context;
        } catch (ClassCastException e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.posts_grid_layout, container, false);
        fab = (FloatingActionButton) v.findViewById(R.id.fab);
        recyclerView = (RecyclerView) v.findViewById(R.id.rv);
        url = getArguments().getString("url");
        tag = getArguments().getString("tag");
        // Three columns per row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setHasFixedSize(true);

        // A tap reads the post id from the tapped cell's post_id TextView and opens UserPost with
        // that id and this fragment's tag; cells without that view are ignored.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override public void onItemClick(View view, int position) {

                TextView id = (TextView) view.findViewById(R.id.post_id);
                if (id != null) {
                    String post_id = ((TextView) view.findViewById(R.id.post_id)).getText().toString();
                    Intent intent = new Intent(getActivity(), UserPost.class);
                    intent.putExtra("tag", tag);
                    intent.putExtra("post_id", post_id);
                    startActivity(intent);

                }
            }
        }));
        // The listener supplies its own page number, and loadPage stores it in the page field
        // before requesting.
        EndlessScrollListener scrollListener = new EndlessScrollListener(gridLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                loadPage(page);
            }
        };
        recyclerView.addOnScrollListener(scrollListener);

        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(this);
        // Posted so that it runs after the view is attached; the spinner and the first request
        // then start once the layout exists.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                if (isNetworkAvailable()) {
                    refreshLayout.setRefreshing(true);
                    loadFirstPage(url);
                } else {
                    refreshLayout.setRefreshing(false);
                    showMessage("No internet connection");
                    setFabVisibility(View.VISIBLE);

                }
            }
        });

        refreshLayout.setColorSchemeResources(R.color.style_color_primary);
        // Disables the pull gesture, so the spinner is driven only by the load methods.
        refreshLayout.setEnabled(false);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFabClicked();
            }
        });
        // Registered here and removed in onDestroy; the receiver uses url, postsAdapter and the
        // load methods, which depend on the views set up above.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver, new IntentFilter("LocalBroadcast"));
        return v;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver so broadcasts stop reaching a destroyed fragment.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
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
