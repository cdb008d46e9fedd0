/*
 * Shows a three-column grid of posts for a URL prefix given to newInstance, loading pages from the
 * server as JSON with Volley. The first page is requested as prefix + "0.json" by loadPosts, which
 * replaces the adapter. Later pages come through loadPage and loadNextPage, which append to the
 * existing adapter and advance the shared page counter. Both paths hide the floating button while
 * a request runs and show it again when the request fails, and tapping that button calls
 * reloadOrLoadMore to retry either a full reload or the same page. A local broadcast receiver
 * keeps the grid in step with post edits and deletions, and user messages go to the host's
 * ResultListener when the host implements one.
 */
package app.feed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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

public class ExplorePostsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Page number that loadPage last set, or the next one after it succeeds; 1 means only the
     * initial "0.json" load has been made or the grid was reset, which reloadOrLoadMore treats as
     * needing a full refresh.
     */
    private int page = 1;
    public GridAdapter adapter;
    RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private FloatingActionButton fab;
    /**
     * Holds the most recently built request; each load overwrites it.
     */
    JsonObjectRequest request;
    /**
     * When non-null, posts whose author's user_id is in this list are left out of the parsed
     * results.
     */
    private ArrayList<Integer> blockedUserIds;

    private String url;
    private String tag;

    /**
     * Stays null when the attached context does not implement ResultListener, and then showMessage
     * drops every message.
     */
    ResultListener host;


    public ExplorePostsFragment() {
    }

    /**
     * Receives intents sent on the "LocalBroadcast" action registered in onCreateView.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String message = intent.getStringExtra("message");
            // An edit or deletion reloads the grid from scratch: the adapter is dropped so
            // loadPosts installs a new one, and page goes back to 1 so paging restarts.
            if(message.equals("postDeleted") || message.equals("postEdit")) {
                adapter = null;
                page = 1;
                loadPosts(url + "0.json");
            } else if(message.equals("postDeletedUserPost")) {
                // The id arrives as a string and is parsed with Integer.valueOf, so a non-numeric
                // value throws NumberFormatException here; with no adapter yet there is nothing to
                // remove.
                String id = intent.getStringExtra("post_id");
                if(adapter != null) {
                    adapter.removeItemsById(Integer.valueOf(id));
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Only error false with success 1 yields posts. Error false with any other success value
     * returns an empty list and shows nothing, while error true forwards the server's message and
     * also returns empty. A missing required field such as text_color or user throws
     * JSONException, which loadPosts catches.
     */
    private List<Post> parsePosts(org.json.JSONObject jArray) throws org.json.JSONException {
        List<Post> pods = new ArrayList<Post>();

        // The grid is made visible before parsing, so even an empty result shows the list area.
        recyclerView.setVisibility(View.VISIBLE);

        int success;
        String message;
        if (jArray.getBoolean("error") == false) {
            success = jArray.getInt("success");
            if(success == 1) {
                org.json.JSONArray pArray = jArray.getJSONArray("posts");
                int lastPostId = Integer.parseInt(pArray.getJSONObject(0).optString("post_id"));

                for(int i = 0; i < pArray.length(); i++) {
                    org.json.JSONObject obj = pArray.getJSONObject(i);

                    org.json.JSONObject user = pArray.getJSONObject(i).getJSONObject("user");

                    Post post = new Post(obj.optString("title"), obj.optString("body"), obj.optString("caption"), obj.getInt("text_color"), obj.getInt("bg_color"), obj.getInt("text_align"),
                            obj.getInt("text_size"), obj.optString("text_font"), obj.getInt("post_id"), obj.optString("background_image_url"));
                    post.setViews(obj.getInt("text_bg_color"));

                    // an empty "unsplash_photo" value means the post has no Unsplash background
                    if(!obj.optString("unsplash_photo").toString().equals("")) {
                        org.json.JSONObject p = pArray.getJSONObject(i).getJSONObject("unsplash_photo");
                        post.setAuthor(new UnsplashPhoto(p.optString("unsplash_id"), p.optString("photo_link"), p.optString("photographer_name"), p.optString("photographer_link")));
                    } else {
                        post.setAuthor(new UnsplashPhoto("", "", "", ""));
                    }

                    // optInt with a default of 0 means a post whose user has no user_id is checked
                    // against id 0.
                    if(blockedUserIds != null && blockedUserIds.contains(user.optInt("user_id", 0))) {
                        Log.d("pod_list_blocked_user", "Blocked user ID: " + user.optInt("user_id", 0));
                    } else {
                        pods.add(post);
                    }
                }
            }

        } else {
            message = jArray.getString("message");
            showMessage(message);
        }

        // returing pods

        return pods;
    }

    /**
     * Works like parsePosts for later pages, but it requires user_id as an int (getInt throws when
     * it is missing), and it sets no UnsplashPhoto author on the posts.
     */
    private List<Post> parseNextPosts(org.json.JSONObject jArray) throws org.json.JSONException {
        List<Post> posts = new ArrayList<Post>();

        recyclerView.setVisibility(View.VISIBLE);

        int success;
        String message;
        if (jArray.getBoolean("error") == false) {
            success = jArray.getInt("success");
            if(success == 1) {
                org.json.JSONArray pArray = jArray.getJSONArray("posts");

                for(int i = 0; i < pArray.length(); i++) {
                    org.json.JSONObject obj = pArray.getJSONObject(i);

                    org.json.JSONObject user = pArray.getJSONObject(i).getJSONObject("user");
                    String username = user.optString("username");
                    int user_id = user.getInt("user_id");
                    String photoUrl = user.optString("photo");


                    Post post = new Post(obj.optString("title"), obj.optString("body"), obj.optString("caption"), obj.getInt("text_color"), obj.getInt("bg_color"), obj.getInt("text_align"),
                            obj.getInt("text_size"), obj.optString("text_font"), obj.getInt("post_id"), obj.optString("background_image_url"));
                    post.setViews(obj.getInt("text_bg_color"));
                    if(blockedUserIds != null && blockedUserIds.contains(user.optInt("user_id", 0))) {
                        Log.d("pod_list_blocked_user", "Blocked user ID: " + user.optInt("user_id", 0));
                    } else {
                        posts.add(post);
                    }
                }

            }

        } else {
            message = (jArray.getString("message"));
            showMessage(message);
        }

        // returing pods

        return posts;
    }

    /**
     * Replaces the whole grid with a new GridAdapter over the parsed posts instead of appending.
     * The spinner is on and the button hidden while the request runs, and failures show the button
     * again.
     */
    private void loadPosts(final String url) {
        setFabVisibility(View.GONE);
        swipeRefresh.setRefreshing(true);

        request = new JsonObjectRequest(Request.Method.GET, url, (String) null, new Response.Listener<org.json.JSONObject>() {
            @Override
            public void onResponse(org.json.JSONObject response) {
                Log.d("grid_explore_posts_" + tag, response.toString());
                swipeRefresh.setRefreshing(false);
                try {
                    List<Post> posts = parsePosts(response);
                    if(posts != null) {
                        // A fresh adapter discards every previously shown item, which refresh and
                        // the broadcast receiver rely on to reset the grid.
                        adapter = new GridAdapter(getActivity(), posts);
                        recyclerView.setAdapter(adapter);
                    }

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
                if(error != null) {
                    // The server sent a response, so its body is decoded as UTF-8 JSON and its
                    // message is shown only when it carries error true; a body that is not JSON is
                    // ignored, leaving just the visible button.
                    if(error.networkResponse != null) {
                        try {
                            String body = new String(error.networkResponse.data,"utf-8");
                            org.json.JSONObject jsonObject = new org.json.JSONObject(body);
                            if (jsonObject.getBoolean("error")) {
                                String message = jsonObject.getString("message");
                                showMessage(message);
                            }

                        } catch (org.json.JSONException e) {
                        } catch (UnsupportedEncodingException e) {
                        }
                    } else {
                        // No response arrived, so the message depends on the Volley error's class,
                        // and the first matching branch wins.
                        if(error instanceof NetworkError) {
                            showMessage("Network issue");
                        } else if(error instanceof ServerError) {
                            showMessage("Something went wrong");
                        } else if(error instanceof AuthFailureError) {
                            showMessage("Authentication Failure");
                        } else if(error instanceof ParseError) {
                            showMessage("Something went wrong");
                        } else if(error instanceof NoConnectionError) {
                            showMessage("No internet connection");
                        } else if(error instanceof TimeoutError) {
                            showMessage("Timeout");
                        }
                    }

                }
            }
        }){
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                // Volley asks for headers when it sends the request, so the current user's auth
                // token and the helper's auth API value are read at that moment.
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }
        };

        // 5000 ms initial timeout, at most 2 retries, backoff multiplier 2: Volley adds timeout ×
        // multiplier on each retry, so the attempts wait 5000, 15000 and then 45000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                2, 2));
        // Adding request to request queue
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * Appends the posts from url to the existing adapter, so loadPosts must already have installed
     * one. Together with loadPage it keeps page on the number of any page that failed, so a retry
     * asks for that page again.
     */
    private void loadNextPage(final String url) {
        swipeRefresh.setRefreshing(true);
        // The page set by loadPage is advanced once its posts are added. For example,
        // loadPage(3) requests url + "3.json" and leaves page at 4 when it succeeds.
        setFabVisibility(View.GONE);
        request = new JsonObjectRequest(Request.Method.GET, url, new com.android.volley.Response.Listener<org.json.JSONObject>() {

            @Override
            public void onResponse(org.json.JSONObject response) {
                Log.d("grid_explore_posts_" + tag, response.toString());
                swipeRefresh.setRefreshing(false);
                try {
                    // Parsing json object response
                    // response will be a json object
                    // response will be a json object
                    List<Post> posts = parseNextPosts(response);
                    // Items are added before page is advanced, so an exception while parsing or
                    // adding leaves page unchanged; such failures only print a stack trace and
                    // keep the button hidden.
                    adapter.addItems(posts);
                    page = page + 1;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                swipeRefresh.setRefreshing(false);
                // Showing the button lets reloadOrLoadMore request the same page again, because
                // page still holds the number of the page that failed.
                setFabVisibility(View.VISIBLE);
                if(error != null) {
                    if(error.networkResponse != null) {
                        try {
                            String body = new String(error.networkResponse.data,"utf-8");
                            org.json.JSONObject jsonObject = new org.json.JSONObject(body);
                            if (jsonObject.getBoolean("error")) {
                                String message = jsonObject.getString("message");
                                showMessage(message);
                            }

                        } catch (org.json.JSONException e) {
                        } catch (UnsupportedEncodingException e) {
                        }
                    } else {
                        if(error instanceof NetworkError) {
                            showMessage("Network issue");
                        } else if(error instanceof ServerError) {
                            showMessage("Something went wrong");
                        } else if(error instanceof AuthFailureError) {
                            showMessage("Authentication Failure");
                        } else if(error instanceof ParseError) {
                            showMessage("Something went wrong");
                        } else if(error instanceof NoConnectionError) {
                            showMessage("No internet connection");
                        } else if(error instanceof TimeoutError) {
                            showMessage("Timeout");
                        }
                    }
                }
            }
        }){
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                2, 2));
        // Caching is off so every reload or page request goes to the network instead of returning
        // a stored response.
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * Needs an attached activity, since getActivity() is dereferenced; it returns true only when
     * there is an active network and it is connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * url is a prefix that gets the page number and ".json" appended: url "posts/" leads to
     * "posts/0.json" for the first load, then "posts/1.json", "posts/2.json" and so on through
     * loadPage. tag only appears in log tags and is passed on to UserPost.
     */
    public static ExplorePostsFragment newInstance(String url, String tag) {
        ExplorePostsFragment fragment = new ExplorePostsFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("tag", tag);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * page is stored before the request so that both the advance after success and a retry from
     * reloadOrLoadMore start from it; when offline it shows the button and a message and sends
     * nothing.
     */
    public void loadPage(int page) {
        this.page = page;
        if(isNetworkAvailable()) {
            loadNextPage(url + page + ".json");
            Log.d("load_more_request", url + page + ".json");
        } else {
            setFabVisibility(View.VISIBLE);
            showMessage("No internet connection");
        }

    }

    /**
     * Clearing the items first makes the old posts disappear at once, and loadPosts then installs
     * a new adapter for page 0 when it succeeds.
     */
    public void refresh() {
        if(adapter != null) {
            adapter.clearItems();
        }
        page = 1;

        if(isNetworkAvailable()) {
            loadPosts(url + "0.json");
        } else {
            setFabVisibility(View.VISIBLE);
            showMessage("No internet connection");
        }
    }

    public void setFabVisibility(int visibility) {
        fab.setVisibility(visibility);
    }

    /**
     * Only stops the spinner; the pull gesture is disabled in onCreateView, so reloading goes
     * through refresh or the button instead.
     */
    @Override
    public void onRefresh() {
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            host = (ResultListener)context;
        } catch(ClassCastException e) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.posts_grid_layout, container, false);
        swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_layout);

        fab = (FloatingActionButton) v.findViewById(R.id.fab);

        recyclerView = (RecyclerView) v.findViewById(R.id.rv);

        // Requires arguments such as newInstance sets; without them getArguments() returns null
        // and this line throws.
        url = getArguments().getString("url");
        tag = getArguments().getString("tag");

        // Three columns per row.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Only item views that contain the post_id TextView open a post, and the id is
                // read from that view's text rather than from the adapter.
                if((TextView)view.findViewById(R.id.post_id) != null) {
                    String post_id = ((TextView) view.findViewById(R.id.post_id)).getText().toString();
                    Intent i = new Intent(getActivity(), UserPost.class);
                    i.putExtra("tag", tag);
                    i.putExtra("post_id", post_id);
                    startActivity(i);
                }
            }
        }));

        // The page number computed by EndlessScrollListener goes straight to loadPage, which
        // overwrites the page field with it.
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                loadPage(page);
            }

        });

        blockedUserIds = null;
        swipeRefresh.setOnRefreshListener(this);
        // Posting to the view's queue starts the first load after the view is attached and laid
        // out, so setRefreshing(true) can show the spinner.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
               if(isNetworkAvailable()) {
                   swipeRefresh.setRefreshing(true);
                   Log.d("explore_url", url);
                   loadPosts(url + "0.json");
               } else {
                   swipeRefresh.setRefreshing(false);
                   showMessage("No internet connection");
                   setFabVisibility(View.VISIBLE);
               }
            }
        });
        swipeRefresh.setColorSchemeResources(R.color.style_color_primary);//Set All paging layout to disable swipe pull to refresh
        // Loads still show the spinner through setRefreshing, but the user can no longer pull to
        // refresh.
        swipeRefresh.setEnabled(false);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadOrLoadMore();
            }
        });
        // Register to receive messages.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter("LocalBroadcast"));


        return v;
    }




    /**
     * Undoes the receiver registration made in onCreateView, using the activity that getActivity()
     * still returns at this point.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregister since the fragment is being destroyed.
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
     * Forwards the text to the host activity and does nothing when host is null.
     */
    public void showMessage(String message) {
        if(host != null) {
            host.onResult(message);
        }
    }

    /**
     * Called by the button. page 1 means no later page has been requested, or the grid was reset,
     * so the whole grid reloads; any other value retries that page. For example, if loadPage(3)
     * fails, page stays 3 and a tap requests url + "3.json" again.
     */
    public void reloadOrLoadMore() {
        if(isNetworkAvailable()) {
            setFabVisibility(View.GONE);

            if (page == 1) {
                refresh();
            } else {
                loadPage(page);
            }
        } else {
            setFabVisibility(View.VISIBLE);
            showMessage("No internet connection");
        }
    }


}
