/*
 * Shows a paged, three-column grid of posts fetched as JSON from a URL passed in the fragment's
 * arguments, and keeps it in step with post changes announced by local broadcast. reloadPosts
 * loads the first page and replaces the adapter, while fetchPosts loads later pages and appends to
 * them; both send auth headers through the app's shared Volley queue and hand the JSON to
 * parsePosts. The page field is shared by scrolling, the retry button and the broadcast receiver.
 * The floating button is hidden while a request runs and shown again after a failed request or a
 * missing network, so the user can retry.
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
import androidx.fragment.app.FragmentActivity;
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
 * Implements the refresh listener only to clear the spinner; the swipe gesture itself is disabled
 * in onCreateView, so loads start from code, not from the user.
 */
public class PostsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private String postsUrl;
    private String tag;

    /**
     * Page to request next when appending; starts at 1, is set by loadPage and refresh, and is
     * reset to 1 when a broadcast forces a reload.
     */
    private int page = 1;

    private FloatingActionButton fab;
    /**
     * Null until the first page loads; each successful reloadPosts swaps in a new instance and
     * fetchPosts appends to whichever one is current.
     */
    public GridLayoutAdapter adapter;
    RecyclerView recyclerView;
    JsonObjectRequest request;
    /**
     * The host activity when it implements ValueCallback, otherwise null, in which case
     * showMessage drops every message.
     */
    ValueCallback listener;

    private SwipeRefreshLayout refreshLayout;

    public PostsFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the URL and tag under the "url" and "tag" keys that onCreateView reads back, so they
     * survive fragment re-creation.
     */
    public static PostsFragment newInstance(String url, String tag) {
        PostsFragment fragment = new PostsFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("tag", tag);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Turns one server reply into listings and shows the grid. With "error" true the server's
     * "message" goes to the host and an empty list comes back. For example
     * {"error":false,"success":"1","posts":[a,b]} yields two listings in array order.
     */
    private List<Listing> parsePosts(JSONObject data) throws JSONException {
        List<Listing> feedItems = new ArrayList<>();

        //set recyclerview visibility
        recyclerView.setVisibility(View.VISIBLE);

        // A false "error" with "success" other than 1 gives an empty list and no message; a
        // missing "error" key throws JSONException to the caller.
        if(!data.getBoolean("error")) {
            if (Integer.parseInt(data.optString("success")) == 1) {
                JSONArray jsonArray = data.optJSONArray("posts");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject feedObj = jsonArray.optJSONObject(i);
                    // Numeric fields arrive as strings and go through Integer.parseInt; a missing
                    // or non-numeric one throws, and because the callers catch Exception the whole
                    // batch is lost, not just this item.
                    Listing listing = new Listing(feedObj.optString("title"), feedObj.optString("body"), feedObj.optString("caption"),
                            Integer.parseInt(feedObj.optString("text_color")), Integer.parseInt(feedObj.optString("bg_color")),
                            Integer.parseInt(feedObj.optString("text_align")), Integer.parseInt(feedObj.optString("text_size")),
                            feedObj.optString("text_font"), Integer.parseInt(feedObj.optString("post_id")), feedObj.optString("background_image_url"));

                    listing.setTextBgColor(Integer.parseInt(feedObj.optString("text_bg_color")));
                    feedItems.add(listing);
                }
            }
        }
        else{
            String error_message = data.getString("message");
            showMessage(error_message);
        }
        return feedItems;
    }

    /**
     * Requests one later page and appends its items. It is reached only through loadPage, which
     * has already stored the requested page number.
     */
    private void fetchPosts(String newURL) {
        refreshLayout.setRefreshing(true);
        // The page counter is bumped only once a response arrives. After loadPage(n), page holds
        // n + 1 on success and stays n on failure, so the FAB passes the failed page back to
        // loadPage.
        setFabVisibility(View.GONE);
        request = new JsonObjectRequest(Request.Method.GET, newURL,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // stopping swipe refresh
                        refreshLayout.setRefreshing(false);
                        // Counted before parsing, so a page whose body fails to parse is not asked
                        // for again by the retry button.
                        page ++;
                        //Parse the posts
                        List<Listing> feedItems;
                        try {
                            feedItems = parsePosts(response);
                            // Appends to the adapter built by the last successful reloadPosts.
                            adapter.addItems(feedItems);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // stopping swipe refresh
                refreshLayout.setRefreshing(false);
                // The FAB acts as the retry control; onFabClick resumes from the page that failed.
                setFabVisibility(View.VISIBLE);
                if (error != null){
                    // When the server sent a body, its own "message" is shown and the error type
                    // is ignored. A body that is not JSON, or that lacks "error", shows a generic message.
                    if(error.networkResponse != null) {
                        try {
                            // The raw error body is decoded as UTF-8; a JSON body whose "error" is
                            // false shows nothing.
                            String responseBody = new String(error.networkResponse.data, "utf-8");
                            JSONObject data = new JSONObject(responseBody);
                            if (data.getBoolean("error")) {
                                String error_messages = data.getString("message");
                                showMessage(error_messages);
                            }
                        } catch (JSONException e) {
                            showMessage("Something went wrong");
                        } catch (UnsupportedEncodingException error2) {
                        }
                    }
                    else {
                        // With no response body the message depends on the Volley error class,
                        // checked in this order; an error of any other class shows nothing.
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
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                // Read from the app helper each time Volley asks for headers, not when the request
                // is built.
                String token = MyApplication.getInstance().getHelper().getUser().getAuthToken();
                String application = MyApplication.getInstance().getHelper().getAuthApi();
                params.put("authtoken", token);
                params.put("authapi", application);
                return params;
            }

            @Override
            protected VolleyError parseNetworkError(VolleyError volleyError) {
                return super.parseNetworkError(volleyError);
            }
        };

        // Timeout starts at 5000 ms with up to 2 retries and a backoff of 2.0, so the attempts
        // wait about 5 s, then 15 s, then 45 s before the error listener runs.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2.0f));

        // Goes on the app-wide queue, so the response arrives on the main thread and may come back
        // after the view is gone.
        MyApplication.getInstance().addToRequestQueue(request);
    }

    /**
     *
     * loading the first page of posts into views
     *
     * */
    private void reloadPosts(String newURL) {
        // Loads the first page from the bare URL, with no page parameter, and replaces whatever
        // the grid held.
        setFabVisibility(View.GONE);
        refreshLayout.setRefreshing(true);
        // The (String) null body picks the constructor that takes a request body, and this one
        // sends none.
        request = new JsonObjectRequest(Request.Method.GET, newURL, (String) null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // stopping swipe refresh
                        refreshLayout.setRefreshing(false);

                        //Parse the posts
                        List<Listing> feedItems;
                        try {
                            feedItems = parsePosts(response);

                            // A new adapter replaces the old one instead of clearing it, so the
                            // grid shows only this page. The page field is left untouched, so it
                            // stays at 1 until scrolling calls loadPage.
                            if (feedItems != null) {
                                adapter = new GridLayoutAdapter(getActivity(), feedItems);
                                recyclerView.setAdapter(adapter);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // stopping swipe refresh
                refreshLayout.setRefreshing(false);
                setFabVisibility(View.VISIBLE);
                // Error handling matches fetchPosts: the server's own message when it sent a body,
                // otherwise a text chosen by error class.
                if (error != null) {
                    if (error.networkResponse != null) {

                        try {
                            String responseBody = new String(error.networkResponse.data, "utf-8");
                            JSONObject data = new JSONObject(responseBody);
                            if (data.getBoolean("error")) {
                                String error_messages = data.getString("message");
                                showMessage(error_messages);
                            }
                        } catch (JSONException e) {
                            showMessage("Something went wrong");
                        } catch (UnsupportedEncodingException error2) {
                        }
                    }
                    else {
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

            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                String token = MyApplication.getInstance().getHelper().getUser().getAuthToken();
                String application = MyApplication.getInstance().getHelper().getAuthApi();
                params.put("authtoken", token);
                params.put("authapi", application);
                return params;
            }

            @Override
            protected VolleyError parseNetworkError(VolleyError volleyError) {
                return super.parseNetworkError(volleyError);
            }

        };

            request.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2.0f));

        MyApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * get network status
     * */
    private boolean isNetworkAvailable() {
        // Returns false while the fragment is detached, so callers then behave as if offline and
        // show the no-connection message.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();
        }
        return false;
    }

    // Load paginated data when the scroll hits the bottom of the page
    public void loadPage(int requestedPage) {
        // Stored before the network check, so a failed or offline attempt leaves page pointing at
        // the page the FAB should retry.
        page = requestedPage;
        if (isNetworkAvailable()) {
            // For example, page 3 requests postsUrl followed by "?page=3".
            fetchPosts(postsUrl + "?page=" + requestedPage);
        }
        else{
            setFabVisibility(View.VISIBLE);
            showMessage("No internet connection");
        }
    }

    /**
     * Delivers text to the host activity through ValueCallback instead of showing it here.
     */
    public void showMessage(String message){
        if(listener != null){
            listener.onValue(message);
        }
    }

    /*
    *
    * If SwipeRefreshLayout is responsible for intiating the refresh
    * */
    @Override
    public void onRefresh() {
        // Only clears the spinner; it loads nothing.
        refreshLayout.setRefreshing(false);
    }

    public void refresh(){
        // Empties the current adapter at once, so the grid is blank until the first page comes
        // back.
        if(adapter != null) adapter.clear();
        page = 1;
        if (isNetworkAvailable()) {
            reloadPosts(postsUrl);
        }
        else{
            setFabVisibility(View.VISIBLE);
            showMessage("No internet connection");
        }
    }

    /*
    *
    * Set Fab Visibilty
    * */
    public void setFabVisibility(int vis){
        fab.setVisibility(vis);
    }

    public void onFabClick(){
        if (isNetworkAvailable()) {
            setFabVisibility(View.GONE);
            // Page 1 means the first load never succeeded, so the whole list is rebuilt; any other
            // value retries that page and appends.
            if (page == 1)
                refresh();
            else
                loadPage(page);
        }
        else{
            setFabVisibility(View.VISIBLE);
            showMessage("No internet connection");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement ValueCallback is accepted silently and listener stays
            // null.
            listener = ((ValueCallback) context);
        } catch (ClassCastException e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.posts_grid_layout, container, false);

        fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv);
        // Reads the arguments set by newInstance.
        postsUrl = getArguments().getString("url");
        tag = getArguments().getString("tag");

        // Three items per row.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The post id is read back from a TextView inside the tapped item; items without
                // that view ignore the tap.
                TextView id_textview = (TextView) view.findViewById(R.id.post_id);
                if (id_textview != null) {
                    String post_id = ((TextView) view.findViewById(R.id.post_id)).getText().toString();
                    Intent i = new Intent(PostsFragment.this.getActivity(), UserPost.class);
                    i.putExtra("tag", tag);
                    // Both values are sent as String extras, so the post id stays text here.
                    i.putExtra("post_id", post_id);
                    startActivity(i);
                }
            }
        }));

        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Uses the listener's own page count, which overwrites the page field inside
                // loadPage.
                loadPage(page);
            }
        });

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        // listening swipe refresh
        refreshLayout.setOnRefreshListener(this);
        // Posted so it runs after the layout is attached, which lets the refresh spinner show for
        // the first load.
        refreshLayout.post(new Runnable() {

            @Override
            public void run() {
                if (isNetworkAvailable()) {
                    refreshLayout.setRefreshing(true);
                    // First load after the view is created; later first-page loads come from
                    // refresh, the FAB or a broadcast.
                    reloadPosts(postsUrl);
                } else {
                    refreshLayout.setRefreshing(false);
                    showMessage("No internet connection");
                    setFabVisibility(View.VISIBLE);
                }
            }
        });
        refreshLayout.setColorSchemeResources(R.color.style_color_primary);
        // Turns off the pull gesture only; the spinner can still be started from code.
        refreshLayout.setEnabled(false);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFabClick();
            }
        });

        // Registered here and removed in onDestroyView, so updates are received only while the
        // view exists.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver,
                new IntentFilter("LocalBroadcast"));
        return rootView;
    }

    /**
     * Reacts to the "message" extra: "postDeleted" and "postEdit" reload the first page, and
     * "postDeletedUserPost" removes one post from the grid in place.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            if (message.equals("postDeleted") || message.equals("postEdit")){
                // The old adapter reference is dropped; reloadPosts installs a new one when its
                // reply arrives.
                adapter = null;
                page = 1;
                // postsUrl is set in onCreateView, so a broadcast that arrives before it has run
                // starts no reload.
                if (postsUrl != null){
                    reloadPosts(postsUrl);
                }
            }
            else if(message.equals("postDeletedUserPost")){
                String post_id = intent.getStringExtra("post_id");
                if(adapter != null && post_id != null){
                    // The "post_id" extra is parsed as an Integer before it is passed to
                    // removeByType, so a non-numeric value throws here.
                    adapter.removeByType(Integer.valueOf(post_id));
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    @Override
    public void onDestroyView() {
        // Removed before the superclass tears the view down, matching the registration in
        // onCreateView.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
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
