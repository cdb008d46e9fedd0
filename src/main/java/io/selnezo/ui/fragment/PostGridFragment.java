/*
 * Shows a three-column grid of posts fetched with Volley from a URL and a search tag passed in as
 * fragment arguments. onCreateView wires up the grid, a retry button and a local-broadcast
 * receiver, then posts the first fetchPosts call, which builds a new GridLayoutAdapter. Scrolling
 * calls loadPage, whose fetchNextPage appends the parsed items to that adapter. Both fetches share
 * the page counter, the swipe spinner and the button visibility: the spinner is shown and the
 * button hidden while a request runs, and an error shows the button again so onFabClicked can
 * retry. Messages for the user go to the host activity through ValueCallback.
 */
package io.selnezo.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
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

public class PostGridFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Host activity, set in onAttach; stays null when the host does not implement ValueCallback,
     * and then showMessage drops every message.
     */
    ValueCallback listener;
    /**
     * Created by each fetchPosts whose parse completes, appended to by fetchNextPage, and set to
     * null by the receiver before it refetches page one.
     */
    public GridLayoutAdapter adapter;
    /**
     * Holds only the most recently built request; none of the shown methods read it back.
     */
    JsonObjectRequest request;
    RecyclerView recyclerView;
    /**
     * Read from the arguments in onCreateView; url is the base endpoint, and tag goes into every
     * request as the search[q] query parameter.
     */
    private String url;
    private String tag;
    /**
     * Page counter shared by loadPage, fetchNextPage and onFabClicked; a value of 1 makes
     * onFabClicked retry through reload instead of loadPage.
     */
    private int page=1;
    private SwipeRefreshLayout swipeRefresh;
    private FloatingActionButton fab;


    /**
     * Registered for the LocalBroadcast action; the message extra decides whether to rebuild the
     * grid or drop a single post.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String msg_for_me = intent.getStringExtra("message");

            // A deleted or edited post resets to page one and rebuilds the grid from scratch,
            // because fetchPosts replaces the adapter.
            if (msg_for_me.equals("postDeleted")) {
                adapter=null;
                page=1;
                fetchPosts(url);
            } else if (msg_for_me.equals("postEdit")) {
                adapter=null;
                page=1;
                fetchPosts(url);
            }else if (msg_for_me.equals("postDeletedUserPost") && adapter != null) {
                String post_id = intent.getStringExtra("post_id");
                adapter.removeByType(Integer.valueOf(post_id));
                adapter.notifyDataSetChanged();
            }


        }

    };

    /**
     * Stores url and tag in the argument bundle, so they come back with the fragment when it is
     * re-created; onCreateView reads them.
     */
    public static PostGridFragment newInstance(String url,String tag) {
        PostGridFragment fragment = new PostGridFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("tag", tag);
        fragment.setArguments(args);

        return fragment;
    }
    /**
     * Turns a response into Listing objects and returns an empty list, never null, when error is
     * true or success is not 1; only the error case reports the server's message. Numeric fields
     * arrive as strings and are parsed, so a missing or non-numeric field throws
     * NumberFormatException, which the callers catch, and the whole response is then dropped.
     */
    private List<Listing> parsePosts(JSONObject response) throws JSONException {
        List<Listing> array = new ArrayList<>();
        // The grid is made visible on every parse, including responses that carry an error.
        recyclerView.setVisibility(View.VISIBLE);
        boolean error = response.getBoolean("error");
        if (!error) {
            int success = Integer.parseInt(response.optString("success"));
            if (success==1){
                JSONArray posts = response.optJSONArray("posts");
                for(int i=0; i<posts.length(); i++){
                    JSONObject obj = posts.optJSONObject(i);
                    Listing post = new Listing(obj.optString("title"), obj.optString("body"), obj.optString("caption"),
                            Integer.parseInt(obj.optString("text_color")), Integer.parseInt(obj.optString("bg_color")),
                            Integer.parseInt(obj.optString("text_align")), Integer.parseInt(obj.optString("text_size")),
                            obj.optString("text_font"), Integer.parseInt(obj.optString("post_id")),obj.optString("background_image_url"));

                    // The text background colour is not a constructor argument, so it is set
                    // separately after construction.
                    post.setTextBgColor(Integer.parseInt(obj.optString("text_bg_color")));

                    array.add(post);
                }
            }
        } else {
            showMessage(response.getString("message"));
        }
        return array;
    }

    /**
     * Loads the next page and appends its posts to the existing adapter. The counter goes up
     * before the request and back down on error: after loadPage(2) it ends at 3 on success and at
     * 2 on failure.
     */
    private void fetchNextPage(String url) {
        swipeRefresh.setRefreshing(true);
        page=page+1;
        setFabVisibility(FloatingActionButton.GONE);
        Uri.Builder builder = Uri.parse(url).buildUpon();
        // appendQueryParameter encodes the key and value and joins them to the query already
        // present, so page 2 gives a URL like base?page=2&search%5Bq%5D=tag.
        builder.appendQueryParameter("search[q]",tag);

        request = new JsonObjectRequest(Request.Method.GET, builder.toString(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        swipeRefresh.setRefreshing(false);
                        try {
                            List<Listing> items = parsePosts(response);
                            // Relies on fetchPosts having created the adapter; if it is null, the
                            // exception is caught below and the items are not shown.
                            adapter.addItems(items);


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                swipeRefresh.setRefreshing(false);
                setFabVisibility(View.VISIBLE);
                // Undoes the increment so that a retry from the button asks for the same page
                // again.
                page=page-1;
                if (error == null) {
                    return;
                }

                // A response body means the server answered; its JSON message is shown when error
                // is true, and a body that does not parse is ignored without any message.
                if (error.networkResponse != null) {
                    try {
                        String responseBody = new String(error.networkResponse.data, "utf-8");
                        JSONObject obj = new JSONObject(responseBody);
                        boolean error500 = obj.getBoolean("error");
                        if(error500){
                            showMessage(obj.getString("message"));
                        }

                    } catch (JSONException jsonError) {
                    } catch (UnsupportedEncodingException downloadedError) {
                    }
                } else {
                    // Without a response body, the Volley error subclass picks the text; any other
                    // subclass shows nothing.
                    String message = null;
                    if (error instanceof NetworkError) {
                        message = "Network issue";
                    } else if (error instanceof ServerError) {
                        message = "Something went wrong";
                    } else if (error instanceof AuthFailureError) {
                        message = "Authentication Failure";
                    } else if (error instanceof ParseError) {
                        message = "Something went wrong";
                    } else if (error instanceof NoConnectionError) {
                        message = "No internet connection";
                    } else if (error instanceof TimeoutError) {
                        message = "Timeout";
                    } else {
                        return;
                    }
                    showMessage(message);
                }
            }
        }) {
            /*
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                // Volley asks for the headers per request, so each request carries the token the
                // current user has at that moment.
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }
        };

        // First timeout of 5000 ms, two retries and a backoff multiplier of 2. Volley grows the
        // timeout by itself times the multiplier, so the three attempts wait 5000, 15000 and 45000
        // ms.
        request.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                2,
                2));

        // Keeps responses out of Volley's cache, so every page is read from the server.
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request);
    }
    /**
     * Loads the first page from the bare url plus the search tag. It replaces the adapter with a
     * new one built from the result, which clears whatever the grid showed before. It leaves the
     * page counter untouched; reload and the receiver set it to 1 first.
     */
    private void fetchPosts(String url) {
        setFabVisibility(View.GONE);
        swipeRefresh.setRefreshing(true);
        Uri.Builder builder = Uri.parse(url).buildUpon();
        builder.appendQueryParameter("search[q]",tag);
        request = new JsonObjectRequest(Request.Method.GET, builder.toString(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        swipeRefresh.setRefreshing(false);
                        try {
                            List<Listing> items = parsePosts(response);

                            // parsePosts never returns null, so any parse that completes installs
                            // a new adapter, even an empty one.
                            if(items!=null){
                                adapter = new GridLayoutAdapter(getActivity(), items);
                                recyclerView.setAdapter(adapter);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Error handling matches fetchNextPage, except that there is no page counter to
                // roll back.
                swipeRefresh.setRefreshing(false);
                setFabVisibility(View.VISIBLE);
                if (error == null) {
                    return;
                }

                if (error.networkResponse != null) {
                    try {
                        String responseBody = new String(error.networkResponse.data, "utf-8");
                        JSONObject obj = new JSONObject(responseBody);
                        boolean error500 = obj.getBoolean("error");
                        if(error500){
                            showMessage(obj.getString("message"));
                        }

                    } catch (JSONException jsonError) {
                    } catch (UnsupportedEncodingException downloadedError) {
                    }
                } else {
                    String message = null;
                    if (error instanceof NetworkError) {
                        message = "Network issue";
                    } else if (error instanceof ServerError) {
                        message = "Something went wrong";
                    } else if (error instanceof AuthFailureError) {
                        message = "Authentication Failure";
                    } else if (error instanceof ParseError) {
                        message = "Something went wrong";
                    } else if (error instanceof NoConnectionError) {
                        message = "No internet connection";
                    } else if (error instanceof TimeoutError) {
                        message = "Timeout";
                    } else {
                        return;
                    }
                    showMessage(message);
                }
            }
        }) {
            /*
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                2,
                2));

        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * Returns false while the fragment is detached, since there is no activity to query; otherwise
     * returns whether the active network is connected.
     */
    private boolean isNetworkAvailable() {
       if(getActivity()!=null){
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }else{
            return false;
        }
    }

    /**
     * Stores the requested page, then fetches url with ?page=N appended, and fetchNextPage
     * increments the counter. When offline, it shows the retry button instead.
     */
    public void loadPage(int page) {
        this.page=page;
        if(isNetworkAvailable()){
            fetchNextPage(url+"?page="+page);
        }else{
            setFabVisibility(FloatingActionButton.VISIBLE);
            showMessage("No internet connection");
        }

    }


    /**
     * Forwards text to the host through ValueCallback; does nothing when there is no listener.
     */
    public void showMessage(String value){
        if (listener!=null)
            listener.onValue(value);
    }
    @Override
    public void onRefresh() {
        // The swipe gesture is disabled in onCreateView, so this only stops a spinner and starts
        // no fetch.
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Empties the current adapter first so the old posts vanish at once; fetchPosts then swaps in
     * a new adapter when its response arrives.
     */
    public void reload(){
        if(adapter!=null){
            adapter.clear();
        }

        this.page=1;

        if(isNetworkAvailable()){
            fetchPosts(url);
        }else{
            setFabVisibility(View.VISIBLE);
            showMessage("No internet connection");
        }

    }

    public void setFabVisibility(int visible) {
        fab.setVisibility(visible);
    }

    /**
     * The button appears after a failed or skipped load. A page of 1 goes through reload, and any
     * other value retries that stored page through loadPage.
     */
    public void onFabClicked() {
        if(isNetworkAvailable()){
            setFabVisibility(View.GONE);
            if(this.page==1){
                reload();
            }else {
                loadPage(this.page);
            }
        }else{
            setFabVisibility(View.VISIBLE);
            showMessage("No internet connection");
        }


    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // A host that is not a ValueCallback leaves listener null; the failed cast is ignored.
        try {
            listener = (ValueCallback) activity;
        } catch (ClassCastException e) {
        }
    }
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle
            savedInstanceState) {
        final View view = inflater.inflate(R.layout.posts_grid_layout, container, false);
        fab = (FloatingActionButton) view.findViewById(R.id.fab);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv);

        url = getArguments().getString("url");
        tag = getArguments().getString("tag");
        // Three columns; the same manager is handed to the endless-scroll listener so that it
        // works with this grid's layout.
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setHasFixedSize(true);

        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // Only item views that contain a post_id view open a post; the id is read
                        // from its text and passed, together with the tag, to UserPost.
                        if (view.findViewById(R.id.post_id) != null) {
                            final String post_id = ((TextView) view.findViewById(R.id.post_id)).getText().toString();
                            final Intent i = new Intent(getActivity(), UserPost.class);
                            i.putExtra("tag",tag);
                            i.putExtra("post_id",post_id);
                            startActivity(i);
                        }
                    }
                })
        );
        recyclerView.addOnScrollListener(new EndlessScrollListener(gridLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // The listener supplies the page number; loadPage stores it, and fetchNextPage
                // requests that page.
                loadPage(page);
            }
        });
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);
        // Posted to the view's queue, so the first load runs after onCreateView has returned and
        // the view is in place; when offline, it shows the retry button instead.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                if(isNetworkAvailable()){
                    swipeRefresh.setRefreshing(true);
                    fetchPosts(url);
                }else{
                    swipeRefresh.setRefreshing(false);
                    showMessage("No internet connection");
                    setFabVisibility(FloatingActionButton.VISIBLE);
                }

            }
        });
        swipeRefresh.setColorSchemeResources(R.color.style_color_primary);
        // Turns off the pull gesture; the spinner still serves as a busy indicator set from code.
        swipeRefresh.setEnabled(false);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFabClicked();
            }
        });

        // Paired with the unregister calls in onDestroyView and onDestroy.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver,
                new IntentFilter("LocalBroadcast"));
        return view;
    }

    @Override
    public void onDestroyView() {
        // Unregistered when the view is destroyed, because the receiver's handlers use
        // swipeRefresh and recyclerView, which belong to that view.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                receiver);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // LocalBroadcastManager ignores a receiver that is no longer registered, so this second
        // call has nothing to remove once onDestroyView has run.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                receiver);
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
