/*
 * Shows a three-column grid of posts fetched as JSON with Volley, and pages through them by post
 * id. onCreateView reads the url and tag arguments, wires the grid, scroll, swipe and button
 * listeners, registers a local broadcast receiver and requests the first page. fetchPosts builds a
 * new GridAdapter2 from each response. loadPage, called by the endless scroll listener and the
 * button, goes through fetchNextPage to fetchPageUrl, which appends to the existing adapter.
 * parsePosts turns each response into Post objects and records the last post id, which the next
 * page request sends as page_id; the page counter, adapter and request fields are shared by these
 * paths, and network and parse failures go through showError to the host activity.
 */
package app.feed;

import android.annotation.SuppressLint;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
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
import app.feed.adapter.GridAdapter2;
import app.model.Post;
import app.model.UnsplashPhoto;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.UserPost;
import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.helper.PreferenceStore;
import io.mi.ra.kee.ui.helper.ResultListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PostsGridFragment2 extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * url is the base endpoint from the arguments; tag is passed on to UserPost when an item is
     * opened.
     */
    private String url, tag;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Set from the host activity in onAttach; it stays null when the host is not a ResultListener,
     * and showError then does nothing.
     */
    ResultListener errorHandler;
    RecyclerView recyclerView;
    /**
     * Replaced on each first-page load and set to null by the postDeleted and postEdit broadcasts;
     * later pages are appended to it.
     */
    public GridAdapter2 adapter;
    /**
     * Current time as text in dd-MM-yyyy HH:mm:ss, set in onCreateView and loadPage.
     */
    private String lastRefreshTime;

    private FloatingActionButton floatingButton;

    private PreferenceStore prefs;

    /**
     * Page counter: 0 until a later page is requested. fetchPageUrl raises it before each request
     * and its error path lowers it again, so a failure leaves it at the value loadPage set.
     */
    private int page = 0;
    /**
     * post_id of the last post parsed; fetchNextPage sends it as page_id, so the next page
     * continues after the last post shown. Example: a page ending with post 57 makes the next
     * request carry page_id=57.
     */
    private int lastPostId = 0;
    /**
     * Holds the most recent request; each fetch overwrites it.
     */
    JsonObjectRequest request;


    /**
     * Returns an empty list when error is true (after showing the server message), when success is
     * not 1, or when the posts array is missing. Text fields use optString and fall back to empty
     * strings, but the numeric fields use getInt, so one post missing any of them throws
     * JSONException and no list is returned for the whole response.
     */
    private List<Post> parsePosts(JSONObject response) throws JSONException {
        List<Post> posts = new ArrayList<>();
        Log.d("postsloadgrid",response.toString());
        // The grid is made visible even when no posts come back.
        recyclerView.setVisibility(View.VISIBLE);
        if (!response.getBoolean("error")) {

            if (response.getInt("success") == 1) {
                JSONArray contacts = new JSONArray();
                if (response.has("posts"))
                    contacts = response.getJSONArray("posts");

                for (int i = 0; i < contacts.length(); i++) {
                    JSONObject jo = contacts.getJSONObject(i);
                    Post post = new Post(jo.optString("title"), jo.optString("body"),
                            jo.optString("caption"), jo.getInt("text_color"),jo.getInt("bg_color"), jo.getInt("text_align"),jo.getInt("text_size"), jo.optString("text_font"),jo.getInt("post_id"),jo.optString("background_image_url"));

                    // The text_bg_color value is stored through setViews.
                    post.setViews(jo.getInt("text_bg_color"));

                    // A post gets photo credits only when unsplash_photo is present and not an
                    // empty string; otherwise it gets an UnsplashPhoto of four empty strings, so
                    // every parsed post has an author object.
                    if(jo.has("unsplash_photo")){

                        if(!jo.optString("unsplash_photo").toString().equals("")) {
                            // getJSONObject throws JSONException when the value is present but not
                            // an object.
                            JSONObject unsplash_photoObject = contacts.getJSONObject(i).getJSONObject("unsplash_photo");
                            UnsplashPhoto unsplashPhoto = new UnsplashPhoto(unsplash_photoObject.optString("unsplash_id"),unsplash_photoObject.optString("photo_link"),unsplash_photoObject.optString("photographer_name"),unsplash_photoObject.optString("photographer_link"));
                            post.setAuthor(unsplashPhoto);
                        }else{
                            UnsplashPhoto unsplashPhoto = new UnsplashPhoto("","","","");
                            post.setAuthor(unsplashPhoto);

                        }
                    }else {
                        UnsplashPhoto unsplashPhoto = new UnsplashPhoto("","","","");
                        post.setAuthor(unsplashPhoto);

                    }


                    posts.add(post);
                    // Overwritten for each post, so after the loop it holds the id of the last
                    // post in the array; with an empty array it keeps its previous value.
                    lastPostId = jo.getInt("post_id");
                }
            }
        } else {
            showError(response.getString("message"));
        }
        return posts;
    }

    /**
     * Loads the first page: the response replaces the adapter, so earlier items are dropped. The
     * button is hidden while the request runs and shown again on failure.
     */
    private void fetchPosts(@NonNull String url) {
        setFabVisibility(View.GONE);
        swipeRefresh.setRefreshing(true);
        Uri.Builder builder = Uri.parse(url).buildUpon();
        // Adds the logged-in user's id as primary_user_id, read from the preference store on each
        // call.
        builder.appendQueryParameter("primary_user_id", String.valueOf(MyApplication.getInstance().getPreferenceStore().getUser().getUserId()));
        request = new JsonObjectRequest(Request.Method.GET,
                builder.toString(), (String) null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                swipeRefresh.setRefreshing(false);
                List<Post> items = null;
                try {
                    items = parsePosts(response);
                    // parsePosts returns a list on every path that does not throw, so a successful
                    // parse always installs a new adapter, even an empty one.
                    if (items != null) {
                        adapter = new GridAdapter2(getActivity(),items);
                        recyclerView.setAdapter(adapter);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // On a parse error the old adapter stays in place.
                    showError("Something went wrong");
                    setFabVisibility(View.VISIBLE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String message = null;
                swipeRefresh.setRefreshing(false);
                setFabVisibility(View.VISIBLE);
                if (error != null) {
                    // With a response body, only a JSON body whose error is true shows a message;
                    // any other body shows nothing.
                    if (error.networkResponse != null) {
                        String body;
                        try {
                            body = new String(error.networkResponse.data, "utf-8");
                            JSONObject object = new JSONObject(body);
                            if (object.getBoolean("error")) {
                                showError(object.getString("message"));

                            }

                        } catch (JSONException | UnsupportedEncodingException ignored) {
                            // an unreadable error body is ignored
                        }
                    } else {
                        // Volley's NoConnectionError extends NetworkError, so a missing connection
                        // takes this branch and shows Network issue. Errors of any class not
                        // listed here show nothing.
                        if (error instanceof NetworkError) {
                            message = "Network issue";
                            showError(message);
                        } else if (error instanceof ServerError) {
                            message = "Something went wrong";
                            showError(message);
                        } else if (error instanceof AuthFailureError) {
                            message = "Authentication Failure";
                            showError(message);
                        } else if (error instanceof ParseError) {
                            message = "Something went wrong";
                            showError(message);
                        } else if (error instanceof NoConnectionError) {
                            message = "No internet connection";
                            showError(message);
                        } else if (error instanceof TimeoutError) {
                            message = "Timeout";
                            showError(message);
                        }
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("authtoken", MyApplication.getInstance().getPreferenceStore().getUser().getFirstName());
                headers.put("authapi", MyApplication.getInstance().getPreferenceStore().getAuthApi());
                return headers;
            }

            @Override
            protected VolleyError parseNetworkError(VolleyError volleyError) {
                return super.parseNetworkError(volleyError);
            }
        };
        int socket = 5000;// timeout in milliseconds
        // On each retry Volley adds the current timeout times the multiplier: 5000 ms, then 15000
        // ms, then 45000 ms, for at most three attempts.
        request.setRetryPolicy(new DefaultRetryPolicy(socket, 2, 2.0F));
        // Queued on the application's request queue; Volley delivers the callbacks on the main
        // thread.
        MyApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * Loads a later page and appends it to the existing adapter. The counter moves from 0 to 1 or
     * up by one; loadPage has already set it, so loadPage(3) leaves it at 4 while the request
     * runs.
     */
    private void fetchPageUrl(@NonNull String url) {
        swipeRefresh.setRefreshing(true);
        if (page == 0) {
            page = 1;
        } else {
            page++;
        }
        setFabVisibility(View.GONE);
        Uri.Builder builder = Uri.parse(url).buildUpon();
        builder.appendQueryParameter("primary_user_id", String.valueOf(MyApplication.getInstance().getPreferenceStore().getUser().getUserId()));
        request = new JsonObjectRequest(Request.Method.GET,
                builder.toString(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                swipeRefresh.setRefreshing(false);
                try {
                    if (page != 0) {
                        int currentPage = page;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                List<Post> items = null;
                try {
                    if (response != null) {
                        items = parsePosts(response);
                    }
                    // If adapter is null when the response arrives, the parsed posts are dropped.
                    if (items != null) {
                        if (adapter != null) {
                            adapter.addItems(items);
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // The exception text is appended to the message shown to the host.
                    showError("Something went wrong" + e.toString());
                }
            }
        }

                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Undoes the increment made when the request started, so a retry through
                // onFabClick asks for the same page again.
                if (page != 0)
                    page--;
                String message = null;
                swipeRefresh.setRefreshing(false);
                // Showing the button lets the user retry.
                setFabVisibility(View.VISIBLE);
                if (error != null) {
                    if (error.networkResponse != null) {
                        String body;
                        try {
                            body = new String(error.networkResponse.data, "utf-8");
                            JSONObject object = new JSONObject(body);
                            if (object.getBoolean("error")) {
                                showError(object.getString("message"));

                            }

                        } catch (JSONException | UnsupportedEncodingException ignored) {
                            // an unreadable error body is ignored
                        }
                    } else {
                        if (error instanceof NetworkError) {
                            message = "Network issue";
                            showError(message);
                        } else if (error instanceof ServerError) {
                            message = "Something went wrong";
                            showError(message);
                        } else if (error instanceof AuthFailureError) {
                            message = "Authentication Failure";
                            showError(message);
                        } else if (error instanceof ParseError) {
                            message = "Something went wrong";
                            showError(message);
                        } else if (error instanceof NoConnectionError) {
                            message = "No internet connection";
                            showError(message);
                        } else if (error instanceof TimeoutError) {
                            message = "Timeout";
                            showError(message);
                        }
                    }
                }

            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("authtoken", MyApplication.getInstance().getPreferenceStore().getUser().getFirstName());
                headers.put("authapi", MyApplication.getInstance().getPreferenceStore().getAuthApi());
                return headers;
            }

            @Override
            protected VolleyError parseNetworkError(VolleyError volleyError) {
                return super.parseNetworkError(volleyError);
            }};
        int socket = 5000;// timeout in milliseconds
        request.setRetryPolicy(new DefaultRetryPolicy(socket, 2, 2.0F));
        MyApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * Called from onCreateView; when offline it shows the button instead of requesting.
     */
    private void fetchFirstPage() throws IOException, JSONException {
        if (isOnline()) {
            swipeRefresh.setRefreshing(true);
            fetchPosts(url);
        } else {
            swipeRefresh.setRefreshing(false);
            showError("No internet connection");
            setFabVisibility(View.VISIBLE);
        }
    }

    private void fetchNextPage() throws IOException, JSONException {
        if (isOnline()) {
            // page_id is joined with &, so url must already contain a query string; fetchPageUrl
            // then adds primary_user_id through Uri.Builder. Example: with lastPostId 57 the
            // request carries page_id=57 and the user id.
            fetchPageUrl(url + "&page_id=" + lastPostId);
        } else {
            setFabVisibility(View.VISIBLE);
            showError("No internet connection");
        }

    }

    /**
     * Returns false when the fragment is not attached, so no request is made then; otherwise true
     * only for a connected active network.
     */
    private boolean isOnline() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ConnectivityManager connManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();
        }
        return false;
    }

    /**
     * onCreateView reads both arguments from the bundle, so the fragment must be created here; a
     * bare constructor leaves getArguments null.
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
     * Entry point for the endless scroll listener and the button retry. Sets the counter to i,
     * stores the current time as the cache time of page i if none is stored yet, then requests the
     * posts after lastPostId.
     */
    public void loadPage(final int i) {
        page = i;
        Log.d("cache_data", "*********** Page no. " + i + "profile_posts_page_ Load more **********");
        // Triggered when a new page needs to be loaded from server


        try {
            @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            lastRefreshTime = simpleDateFormat1.format(new Date());
            Date cacheTime;
            if (prefs.getCacheTimeProfileGridAt(i) == null) {
                prefs.setCacheTimeProfileGridAt(lastRefreshTime, i);
                cacheTime = simpleDateFormat1.parse(lastRefreshTime);
            } else {
                cacheTime = simpleDateFormat1.parse(prefs.getCacheTimeProfileGridAt(i));
            }
            long differenceInDate = (simpleDateFormat1.parse(lastRefreshTime).getTime() - cacheTime.getTime());

            // the cache age is not used; the logged wait time is fixed
            long differenceInMinutesCache = 2;
            Log.d("cache_data", "get cache time from shared pref : " + cacheTime);

            Log.d("cache_data", "diff in time in minutes : " + String.valueOf(differenceInMinutesCache));


            // Both branches request the next page; only the logged text differs.
            if (i <= 20) {
                fetchNextPage();
                Log.d("cache_data", "sending request after " + differenceInMinutesCache + " min");
            } else {
                fetchNextPage();
                Log.d("cache_data", "sending request because only caching 10 pages");
            }
        } catch (ParseException e) {
            // A stored time that does not parse is only printed, and no request is sent.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Clears the shown items and resets the counter before fetching; fetchPosts then installs a
     * new adapter.
     */
    public void refresh() {
        if (adapter != null) {
            adapter.clearItems();
        }
        page = 0;
        if (isOnline()) {
            fetchPosts(url);
        } else {
            setFabVisibility(View.VISIBLE);
            showError("No internet connection");
        }

    }

    /**
     * Needs the view: floatingButton is set in onCreateView.
     */
    public void setFabVisibility(int visibility) {
        floatingButton.setVisibility(visibility);
    }

    @Override
    public void onRefresh() {
        // Pull to refresh only hides the spinner; swiping is disabled in onCreateView, so loads
        // come from the scroll listener, the button and broadcasts.
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // A ClassCastException leaves errorHandler null, so errors from this fragment are then
            // dropped.
            errorHandler = (ResultListener) context;
        } catch (ClassCastException ignored) {

        }

    }

    /**
     * Handles LocalBroadcast intents by their message extra, which must be present. postDeleted
     * and postEdit reload the first page into a new adapter; postDeletedUserPost removes one post
     * by id from the current adapter without a request.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("message");
            if (action.equals("postDeleted")) {
                adapter = null;
                page = 0;
                if (url != null)
                    fetchPosts(url);
            }
            else if (action.equals("postEdit")) {
                adapter = null;
                page = 0;
                if (url != null)
                    fetchPosts(url);
            } else if (action.equals("postDeletedUserPost")) {
                String post_id = intent.getStringExtra("post_id");
                if (adapter != null) {
                    if (post_id != null) {
                        // post_id arrives as a string and must be a decimal integer, otherwise
                        // Integer.valueOf throws NumberFormatException.
                        adapter.removeItemsById(Integer.valueOf(post_id));
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.posts_grid_layout, container, false);
        floatingButton = v.findViewById(R.id.fab);
        recyclerView = v.findViewById(R.id.rv);
        // Arguments come from newInstance; url is the base for every request.
        url = getArguments().getString("url");
        tag = getArguments().getString("tag");


        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The post id is read from a TextView inside the item layout; items without that
                // view do nothing on click.
                if ((TextView) view.findViewById(R.id.post_id)!=null) {
                    String post_id = ((TextView) view.findViewById(R.id.post_id)).getText().toString();
                    Intent intent = new Intent(PostsGridFragment2.this.getActivity(), UserPost.class);
                    intent.putExtra("tag", tag);
                    intent.putExtra("post_id", post_id);
                    PostsGridFragment2.this.startActivity(intent);
                }
            }
        }));

        recyclerView.addOnScrollListener(new EndlessScrollListener(gridLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Forwards the listener's page number; loadPage stores it as the counter.
                loadPage(page);
            }
        });
        swipeRefresh = v.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.style_color_primary);
        // Swipe gestures are off, so the spinner is only driven from code to show loading.
        swipeRefresh.setEnabled(false);

        floatingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFabClick();
            }
        });

        // Unregistering first keeps the receiver from being registered twice when the view is
        // recreated; it stays registered until onDestroy.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageReceiver, new IntentFilter("LocalBroadcast"
        ));

        prefs = MyApplication.getInstance().getPreferenceStore();
        try {
            @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            lastRefreshTime = simpleDateFormat1.format(new Date());
            Date cacheTime;
            // On the first run the current time is stored as the grid cache time.
            if (prefs.getCacheTimeProfileGrid() == null) {
                prefs.setCacheTimeProfileGrid(lastRefreshTime);
                cacheTime = simpleDateFormat1.parse(lastRefreshTime);
            } else {
                cacheTime = simpleDateFormat1.parse(prefs.getCacheTimeProfileGrid());
            }
            long differenceInDate = (simpleDateFormat1.parse(lastRefreshTime).getTime() - cacheTime.getTime());

            // the cache age is not used; the logged wait time is fixed
            long differenceInMinutesCache = 2;

            Log.d("cache_data", "diff in time in minutes : " + String.valueOf(differenceInMinutesCache));

            Log.d("cache_data", "*********** Page no. " + page + "profile_posts_page_ **********");

            // The first page is requested every time the view is created.
            fetchFirstPage();
            Log.d("cache_data","sending request after " + differenceInMinutesCache + " min");


        } catch (ParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d("cache_data", "shared_pref" + prefs.getCacheTime()+" current time : "+lastRefreshTime);

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreateView.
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


    /**
     * Forwards a message to the host activity's ResultListener, if there is one.
     */
    public void showError(String error) {
        if (errorHandler != null) errorHandler.onResult(error);
    }

    /**
     * When page is 1 or no first page has loaded, starts over from the first page. Otherwise it re-requests the current page
     * number. Because the error path rolls the counter back, this retries the page that failed: 3
     * fails → 2 → loadPage(2) → request for 3.
     */
    public void onFabClick() {
        if (isOnline()) {
            setFabVisibility(View.GONE);
            if (page == 1 || adapter == null) {
                refresh();
            } else {
                loadPage(page);
            }
        } else {
            setFabVisibility(View.VISIBLE);
            showError("No internet connection");
        }
    }
}
