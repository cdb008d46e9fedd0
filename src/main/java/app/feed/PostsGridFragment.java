/*
 * Shows a three-column grid of posts fetched as JSON through Volley. The first page loads once the
 * view is attached, and further pages load as the user scrolls. Each request carries the user id
 * as a query parameter plus auth headers, and parsePosts turns the response into Post objects
 * while recording the last post id, which later requests send as page_id to continue the feed. The
 * swipe spinner serves only as a progress indicator, the FAB appears after failures as a retry
 * button, and every error text goes to the host activity through showError. A local broadcast
 * receiver reloads or prunes the grid when a post is edited or deleted elsewhere.
 */
package app.feed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.mi.ra.kee.ui.adapter.RecyclerItemClickListener;
import app.feed.adapter.EndlessScrollListener;
import app.feed.adapter.GridAdapter;
import app.model.Post;
import app.model.UnsplashPhoto;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.UserPost;
import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.helper.ResultListener;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Built through newInstance so url and tag live in the arguments bundle, which onCreateView reads
 * before any load starts.
 */
public class PostsGridFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    ResultListener host;
    RecyclerView recyclerView;
    public GridAdapter adapter;
    private FloatingActionButton fab;
    private SwipeRefreshLayout swipeRefresh;
    private String url;
    private String tag;
    /**
     * The most recent request built by loadFirstPage or loadNextPage; each build overwrites it.
     */
    JsonObjectRequest volleyRequest;
    /**
     * Pagination cursor holding the post_id of the last post in the most recently parsed response,
     * sent as page_id by loadPage; neither reload nor the broadcast receiver resets it.
     */
    private int lastPostId = 0;
    /**
     * Page counter that decides in onFabClicked whether a retry reloads the first page or requests
     * a later one.
     */
    private int page = 1;


    // get posts from json
    private List<Post> parsePosts(org.json.JSONObject jsonObject) throws org.json.JSONException {
        List<Post> posts = new ArrayList<>();
        // Made visible before anything is read, so the grid shows even when the response reports
        // an error or carries no posts.
        recyclerView.setVisibility(View.VISIBLE);
        // An error response reports its message and returns an empty list; a response with error
        // false but success other than 1 also returns an empty list, with no message.
        if (!jsonObject.getBoolean("error")) {
            if (jsonObject.getInt("success") == 1) {
                org.json.JSONArray postsJsonArray = jsonObject.getJSONArray("posts");
                for (int i = 0; i < postsJsonArray.length(); i++) {
                    org.json.JSONObject jsonObj = postsJsonArray.getJSONObject(i);
                    // Text fields use optString, which yields an empty string when a key is
                    // absent, but the numeric fields use getInt, so a post missing any of them
                    // throws JSONException, which ends the whole parse and reaches the caller's
                    // catch.
                    Post post = new Post(jsonObj.optString("title"),
                            jsonObj.optString("body"), jsonObj.optString("caption"), jsonObj.getInt("text_color"),
                            jsonObj.getInt("bg_color"), jsonObj.getInt("text_align"),
                            jsonObj.getInt("text_size"), jsonObj.optString("text_font"),
                            jsonObj.getInt("post_id"),
                            jsonObj.optString("background_image_url"));
                    post.setViews(jsonObj.getInt("text_bg_color"));
                    // set author if img came from unsplash
                    if (!jsonObj.optString("unsplash_photo").toString().equals("")) {
                        org.json.JSONObject objUnsplash = postsJsonArray.getJSONObject(i).getJSONObject("unsplash_photo");
                        UnsplashPhoto unsplashObj = new UnsplashPhoto(
                                objUnsplash.optString("unsplash_id"),
                                objUnsplash.optString("photo_link"),
                                objUnsplash.optString("photographer_name"),
                                objUnsplash.optString("photographer_link"));
                        post.setAuthor(unsplashObj);
                    } else {
                        UnsplashPhoto unsplashObj = new UnsplashPhoto("", "", "", "");
                        post.setAuthor(unsplashObj);
                    }
                    // adding post to posts list
                    posts.add(post);
                    // Overwritten for each post, so after the loop it holds the id of the last
                    // post in array order: for ids 12, 9, 7 it ends at 7. An empty array leaves it
                    // unchanged.
                    lastPostId = jsonObj.getInt("post_id");

                }
            }
        } else {
            showError(jsonObject.getString("message"));
        }
        return posts;
    }

    /**
     * On success the adapter is replaced by a fresh one, so items shown before are discarded
     * rather than appended to.
     */
    private void loadFirstPage(String url) {
        setFabVisibility(View.GONE);
        swipeRefresh.setRefreshing(true);
        Uri.Builder builder = Uri.parse(url).buildUpon();
        // buildUpon keeps any query already in url and adds primary_user_id after it.
        builder.appendQueryParameter("primary_user_id", String.valueOf(MyApplication.getInstance().getHelper().getUser().getUserId()));
        volleyRequest = new JsonObjectRequest(Request.Method.GET, builder.toString(), new Response.Listener<org.json.JSONObject>() {
            @Override
            public void onResponse(org.json.JSONObject response) {
                swipeRefresh.setRefreshing(false);
                Log.d("grid_posts_test",response.toString());
                try {
                    // Any exception while parsing is printed and reported, leaving the grid and
                    // adapter as they were and the FAB shown for a retry.
                    List<Post> posts = parsePosts(response);
                    if (posts != null) {
                        // A new adapter is built even for an empty list, which leaves the grid
                        // empty.
                        adapter = new GridAdapter(getActivity(), posts);
                        recyclerView.setAdapter(adapter);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    setFabVisibility(View.VISIBLE);
                    showError("Something went wrong");
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                swipeRefresh.setRefreshing(false);
                setFabVisibility(View.VISIBLE);

                if( error != null ){

                    // When the server answered with a body, its JSON message is shown only if
                    // error is true, and an undecodable body shows nothing; without a body, the
                    // Volley error type selects the text.
                    if (error.networkResponse != null) {
                        String response = null;
                        try {
                            response = new String(error.networkResponse.data, "utf-8");
                            org.json.JSONObject jsonObject = new org.json.JSONObject(response);
                            if (jsonObject.getBoolean("error")) {
                                showError(jsonObject.getString("message"));
                            }
                        } catch (org.json.JSONException | UnsupportedEncodingException e) {
                            // Couldn't properly decode data to string
                        }
                    }
                    else{
                        if(error instanceof  NetworkError) {
                            showError("Network issue");
                        }
                        else if (error instanceof ServerError){
                            showError("Something went wrong");
                        }
                        else if (error instanceof AuthFailureError){
                            showError("Authentication Failure");
                        }
                        else if (error instanceof ParseError){
                            showError("Something went wrong");
                        }
                        else if (error instanceof NoConnectionError) {
                            showError("No internet connection");
                        } else if (error instanceof TimeoutError) {
                            showError("Timeout");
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

        // Initial timeout 5000 ms, at most 2 retries, backoff multiplier 2: Volley grows the
        // timeout by timeout times multiplier on each retry, so the attempts wait 5000, 15000 and
        // 45000 ms.
        volleyRequest.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                2,
                2));
        // Caching is off so each load reaches the server instead of reusing a stored response.
        volleyRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(volleyRequest);
    }

    /**
     * Sends the same request as loadFirstPage, but on success appends the posts to the existing
     * adapter; the url arrives from loadPage with page_id already joined.
     */
    private void loadNextPage(String url) {
        swipeRefresh.setRefreshing(true);
        // Incremented after loadPage has stored its argument, so loadPage(3) leaves page at 4.
        page++;
        setFabVisibility(View.GONE);
        Uri.Builder builder = Uri.parse(url).buildUpon();
        builder.appendQueryParameter("primary_user_id", String.valueOf(MyApplication.getInstance().getHelper().getUser().getUserId()));
        volleyRequest = new JsonObjectRequest(Request.Method.GET, builder.toString(), new Response.Listener<org.json.JSONObject>() {
            @Override
            public void onResponse(org.json.JSONObject response) {
                swipeRefresh.setRefreshing(false);
                Log.d("grid_posts_test",response.toString());
                try {
                    List<Post> posts = parsePosts(response);
                    // If adapter is null, the resulting exception is caught below like a parse
                    // failure: it is only printed, and neither the FAB nor a message is shown.
                    adapter.addItems(posts);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                swipeRefresh.setRefreshing(false);
                // Error handling matches loadFirstPage: the FAB is shown for a retry and either
                // the server's message or a text chosen by error type is reported.
                setFabVisibility(View.VISIBLE);

                if( error != null ){

                    if (error.networkResponse != null) {
                        String response = null;
                        try {
                            response = new String(error.networkResponse.data, "utf-8");
                            org.json.JSONObject jsonObject = new org.json.JSONObject(response);
                            if (jsonObject.getBoolean("error")) {
                                showError(jsonObject.getString("message"));
                            }
                        } catch (org.json.JSONException | UnsupportedEncodingException e) {
                            // Couldn't properly decode data to string
                        }
                    }
                    else{
                        if(error instanceof  NetworkError) {
                            showError("Network issue");
                        }
                        else if (error instanceof ServerError){
                            showError("Something went wrong");
                        }
                        else if (error instanceof AuthFailureError){
                            showError("Authentication Failure");
                        }
                        else if (error instanceof ParseError){
                            showError("Something went wrong");
                        }
                        else if (error instanceof NoConnectionError) {
                            showError("No internet connection");
                        } else if (error instanceof TimeoutError) {
                            showError("Timeout");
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

        volleyRequest.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                2,
                2));
        volleyRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(volleyRequest);
    }

    /**
     * Returns false while detached from an activity, since there is then no context to query;
     * otherwise it is true only if an active network reports connected.
     */
    private boolean isNetworkAvailable() {
        boolean isAvailable = false;
        if( getActivity() != null ){
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            isAvailable = (activeNetworkInfo != null && activeNetworkInfo.isConnected());
        }

        return isAvailable;
    }

    /**
     * url is the base feed endpoint used by every load, and tag is passed on to UserPost when a
     * post is opened.
     */
    public static PostsGridFragment newInstance(String url,String tag) {
        PostsGridFragment frag = new PostsGridFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("tag", tag);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Empties the current adapter at once so the grid is blank while the first page reloads; page
     * goes back to 1 but lastPostId keeps its value.
     */
    public void reload() {
        if (adapter != null) {
            adapter.clearItems();
        }
        page = 1;

        if (isNetworkAvailable()) {
            loadFirstPage(url);
        } else {
            setFabVisibility(View.VISIBLE);
            showError("No internet connection");
        }
    }

    public void setFabVisibility(int visibility) {

        fab.setVisibility(visibility);

    }

    //SwipeRefreshLayout swipeRefresh implements classes
    @Override
    public void onRefresh() {
        // The pull gesture is disabled in onCreateView, so the spinner is driven only by the load
        // methods; this just stops it.
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        // If the host does not implement ResultListener, host stays null and showError drops every
        // message.
        try {
            host = (ResultListener  )context;
        }catch (ClassCastException exception){

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        //inflating posts_grid_layout with root container
        final View view = inflater.inflate(R.layout.posts_grid_layout, container, false);
        fab = view.findViewById(R.id.fab);
        recyclerView = view.findViewById(R.id.rv);
        url = getArguments().getString("url");
        tag = getArguments().getString("tag");

        // Three columns per row.
        final GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(),3);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setHasFixedSize(true);

        // set an OnItemClickListener to the RecyclerView
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(),
                new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The post id is read from a TextView inside the tapped item; an item without that
                // view does nothing on tap.
                if( ((TextView)view.findViewById(R.id.post_id)) != null ){
                    String postId = ((TextView)view.findViewById(R.id.post_id)).getText().toString();
                    Intent showPost = new Intent(getActivity(), UserPost.class);
                    showPost.putExtra("tag",tag);
                    showPost.putExtra("post_id",postId);
                    startActivity(showPost);
                }
            }
        }));

        // set EndlessScrollListener listener (for load more functionality)
        recyclerView.addOnScrollListener(new EndlessScrollListener(mLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // page comes from the scroll listener's own counter and overwrites this fragment's
                // page inside loadPage.
                loadPage(page);
            }
        });

            swipeRefresh = view.findViewById(R.id.swipe_refresh_layout);
            swipeRefresh.setOnRefreshListener(this);
            // Deferred with post so the first load and its spinner start once the view is attached
            // rather than during inflation.
            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    if (isNetworkAvailable()) {
                        swipeRefresh.setRefreshing(true);
                        loadFirstPage(url);
                    } else {
                        swipeRefresh.setRefreshing(false);
                        showError("No internet connection");
                        setFabVisibility(View.VISIBLE);
                    }
                }
            });
            swipeRefresh.setColorSchemeResources(R.color.style_color_primary);
            // Disables the pull gesture, so the user cannot trigger onRefresh; setRefreshing still
            // shows the spinner during loads.
            swipeRefresh.setEnabled(false);


        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFabClicked();
            }
        });

        // Register the local broadcast receiver
        IntentFilter messageFilter = new IntentFilter("LocalBroadcast");
        // Paired with the unregister in onDestroyView.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, messageFilter);

        return view;
    }

    // Define the local broadcast receiver
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent
            String message = intent.getStringExtra("message");
            // An edit or delete elsewhere resets paging and fetches the first page, whose response
            // builds a new adapter.
            if (message.equals("postDeleted") || message.equals("postEdit")) {
                adapter = null;
                page = 1;
                if (url != null) {
                    loadFirstPage(url);
                }
            } else if (message.equals("postDeletedUserPost")) {
                String postId = intent.getStringExtra("post_id");
                // post_id arrives as a string and is parsed with Integer.valueOf, which throws
                // NumberFormatException for non-numeric text.
                if (adapter != null && postId != null) {
                    adapter.removeItemsById(Integer.valueOf(postId));
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregister the local broadcast receiver.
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

    /**
     * Every user-facing error passes through here to the host's onResult.
     */
    public void showError(String message) {
        if (host != null) {
            host.onResult(message);
        }
    }

    /**
     * Retry: while page is 1 the whole first page is reloaded, otherwise the current page number
     * is requested again with the same lastPostId cursor.
     */
    public void onFabClicked() {
        if (isNetworkAvailable()) {
            setFabVisibility(View.GONE);
            if(page == 1){
                reload();
            }
            else{
                loadPage(page);
            }
        } else {
            setFabVisibility(View.VISIBLE);
            showError("No internet connection");

        }

    }

    public void loadPage(int page) {
        // The page number is kept only for bookkeeping; the request itself continues from
        // lastPostId.
        this.page = page;
        if (isNetworkAvailable()) {
            // The cursor is joined with &, so url must already carry a query string: with url
            // feed?sort=new and lastPostId 42 the request becomes feed?sort=new&page_id=42, and
            // loadNextPage then appends primary_user_id.
            String temp = url + "&page_id="+lastPostId;
            loadNextPage(temp);
        } else {
            setFabVisibility(View.VISIBLE);
            showError("No internet connection");
        }
    }

}
