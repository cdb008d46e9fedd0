/*
 * Shows a paged list of posts fetched as JSON from the "url" argument and lets the user like,
 * unlike, delete, repost, boost, report, edit, search and share them. onCreateView schedules the
 * first full load through loadFeed. That load parses the response into Listing objects and builds
 * a fresh FeedAdapter. As the list scrolls, EndlessScrollListener calls loadPage, which appends
 * later pages through loadNextPage; the shared page counter and maxId tie those requests together.
 * Count changes and deletions made on other screens arrive as "LocalBroadcast" intents and patch
 * single items. Every user-facing message goes through onValue to the host activity, and the
 * requests go through the application-wide Volley queue with tags so that newer requests can
 * cancel older ones.
 */
package io.mi.ra.kee.ui.testAndDelete;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.CommentsActivity;
import io.mi.ra.kee.ui.activity.NewPostActivityEdit;
import io.mi.ra.kee.ui.activity.OtherUserProfile;
import io.mi.ra.kee.ui.activity.ReportActivity;
import io.mi.ra.kee.ui.activity.UsersListActivity;
import io.mi.ra.kee.ui.adapter.EndlessScrollListener;
import io.mi.ra.kee.ui.adapter.NotificationItemAnimator;
import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.helper.ValueCallback;
import io.mi.ra.kee.ui.model.Listing;
import io.mi.ra.kee.ui.model.User;
import io.mi.ra.kee.ui.view.PostItemView;
import io.mi.ra.kee.ui.view.TouchTracker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscoverFeed extends Fragment implements SwipeRefreshLayout.OnRefreshListener, ValueCallback, FeedAdapter.FeedActionListener, PostItemView.PostItemListener {
    private RecyclerView recyclerView;
    /**
     * Null until the first full load succeeds, and replaced by a new FeedAdapter on every
     * successful loadFeed. That is why the broadcast and comment-count paths check it for null
     * before touching it.
     */
    public FeedAdapter adapter;
    /**
     * Set by onPositionAction to the tapped item's R.id.ImageRoot frame. The share and save
     * actions later render this frame into a bitmap, so onPositionAction must have run before any
     * share dialog button is pressed.
     */
    private FrameLayout imageRoot;
    public List<Listing> posts;
    /**
     * Holds the most recently built request from loadFeed, loadNextPage, the count fetches or
     * sendDeleteRequest. Each of these overwrites it, and it is only used to configure and enqueue
     * the request just built.
     */
    private JsonObjectRequest currentRequest;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Cached once in onCreateView. Only the like and unlike requests send this cached token; the
     * other requests read the token from the helper each time their headers are built.
     */
    private String authToken;
    /**
     * Id of the post last picked for sharing, as a string. The save-image option uses it to name
     * the file "Image-<id>.png".
     */
    private String postId;
    /**
     * Holds the unescaped caption prepared in onPositionAction. showShareDialog receives it as
     * captionText, either directly or after the storage permission is granted in
     * onRequestPermissionsResult.
     */
    private String pendingPostId;
    /**
     * Base feed address from the arguments, without a query string. loadFeed callers append
     * "?view=list", and loadPage appends page, view and max_id parameters.
     */
    private String feedUrl;
    /**
     * Set by onPositionAction to "Posted by @<author>". shareToWhatsapp and shareGeneric put it at
     * the start of their shared text.
     */
    private String caption;
    private String commentsCount;
    /**
     * post_id of the first entry of the last full load, written only by parsePosts. Every later
     * page request sends it as max_id, so all pages after a reload refer to the same top post.
     */
    private int maxId;
    private String likesCount;
    private int isLiked;
    private String tag;
    private String userId;
    /**
     * Adapter position of the item whose like area last opened the context menu. sendDeleteRequest
     * removes the row at this position once the server confirms the delete.
     */
    private int selectedPosition;
    private String username;
    private boolean isLoading;
    /**
     * The "SELNEZO" private preferences. onEditPost writes the post text here for the edit screen
     * to read.
     */
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;
    /**
     * Receives the results that onActivityResult forwards from the host.
     */
    CallbackManager callbackManager;
    ShareDialog shareDialog;
    /**
     * Page numbering starts at 1. refreshFeed resets page to this value, and onFabClick treats
     * page 1 as "no later page loaded yet".
     */
    private final int firstPage = 1;
    /**
     * Shared paging counter. loadPage stores the requested page, loadNextPage adds one, and a
     * failed page subtracts one again. Example: loadPage(2) requests page=2 and leaves page at 3
     * on success; on failure page drops back to 2, and a FAB tap calls loadPage(2) again.
     */
    private int page = firstPage;
    /**
     * Retry button. It is hidden while a full load or a page load is running and shown again when
     * the load fails or no network is found.
     */
    private FloatingActionButton fab;
    private FirebaseAnalytics analytics;
    DiscoverFeed self;

    private String logTag = DiscoverFeed.class.getSimpleName();
    /**
     * Passed to each new FeedAdapter. It becomes true only when the stored counts setting is
     * exactly "1". A null setting, "0" or any other value leaves it false.
     */
    private Boolean showCounts = false;


    /**
     * Built in the instance initializer so that it already exists when onCreateView registers it
     * for the "LocalBroadcast" action. onDestroy unregisters it.
     */
    private BroadcastReceiver messageReceiver;

    {


        messageReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // "message" selects the item-level update. "message_list" is checked separately
                // below, so one intent can trigger both paths.
                String message = intent.getStringExtra("message");
                String messageList = intent.getStringExtra("message_list");


                // Every broadcast on this action is expected to carry a "message" extra. After an
                // edit, the tab reloads its own feedUrl.
                if (message.equals("editProfile") || message.equals("editPhoto") || message.equals("postEdit")) {
                    userId = MyApplication.getInstance().getHelper().getUser().getUsername();
                    if (isNetworkConnected()) {
                        // The reload rebuilds the whole adapter, so the edited profile or post
                        // appears with fresh server data rather than being patched in place.
                        loadFeed(feedUrl + "?view=list");
                    }

                } else if (message.equals("postDeletedUserPost")) {


                    // broadcastDeleted in this class sends "postDeleted", not
                    // "postDeletedUserPost", so this branch runs only for deletions announced by
                    // other senders.
                    String postId = intent.getStringExtra("post_id");

                    if (adapter != null) {
                        // The post id extra must be a decimal integer string; Integer.valueOf
                        // throws NumberFormatException on anything else, including a missing
                        // extra.
                        adapter.removeById(Integer.valueOf(postId));
                        adapter.notifyDataSetChanged();
                    }


                } else if (message.equals("postComment")) {

                    String postId = intent.getStringExtra("post_id");


                    if (isNetworkConnected()) {

                        // Cancels any comment or like count fetch still queued under the same tag.
                        // When several broadcasts arrive quickly, only the newest fetch can
                        // complete.
                        MyApplication.getInstance().cancelPendingRequests("USER_POST_LIST");

                        String url = "https://www.inkfeed.example/api/v1/posts/_ID_";
                        // Fills the single-post endpoint template: for post_id "42", the _ID_
                        // placeholder becomes 42 and the request fetches that one post.
                        String newUrl = url.replace("_ID_", postId);

                        fetchCommentsCount(newUrl, postId);


                    }


                }


                // broadcastLiked sets message_list to "none" and broadcastDeleted omits it.
                // Neither therefore enters this branch, and this fragment does not refetch likes
                // for its own like broadcasts.
                if (messageList != null) {

                    if (messageList.equals("postLikeList")) {

                        String postId = intent.getStringExtra("post_id");

                        if (isNetworkConnected()) {

                            // Shares the tag with fetchCommentsCount, so a like refresh also
                            // cancels a comment-count fetch still queued, and the reverse.
                            MyApplication.getInstance().cancelPendingRequests("USER_POST_LIST");

                            String url = "https://www.inkfeed.example/api/v1/posts/_ID_";
                            String newUrl = url.replace("_ID_", postId);

                            fetchLikesCount(newUrl, postId);
                        }
                    }
                }

            }
        };


    }


    ValueCallback messageListener;


    /**
     * Fragments are recreated through the public no-argument constructor. posts starts as an empty
     * list so that it is non-null before any load, and configuration comes only through the
     * arguments set in newInstance.
     */
    public DiscoverFeed() {
        posts = new ArrayList<>();
    }


    /**
     * Stores the feed address and adapter tag under "url" and "tag", which onCreateView reads
     * back. A fragment built any other way has no arguments, and getArguments() returns null
     * there.
     */
    public static DiscoverFeed newInstance(String url, String tag) {
        DiscoverFeed fragment = new DiscoverFeed();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("tag", tag);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns the "comments_count" string from the "posts" object of a successful response. When
     * "error" is true, it reports the server message through onValue and returns null. A missing
     * "error" key throws JSONException, which fetchCommentsCount catches and treats as null.
     */
    private String parseCommentsCount(JSONObject response) throws JSONException {
        String count;
        if (!response.getBoolean("error")) {
            JSONObject p_root = response.optJSONObject("posts");
            count = p_root.optString("comments_count");


        } else {
            onValue(response.getString("message"));
            count = null;
        }

        return count;

    }


    /**
     * Writes the server's like state into the isLiked and likesCount fields and pushes both to the
     * adapter row whose post id matches. "is_liked" must be a numeric string, or Integer.parseInt
     * throws before the adapter is touched.
     */
    private void updateLikes(JSONObject response, String postId) throws JSONException {
        if (!response.getBoolean("error")) {

            JSONObject p_root = response.optJSONObject("posts");

            isLiked = Integer.parseInt(p_root.optString("is_liked"));
            likesCount = p_root.optString("likes_count");

            if (likesCount != null) {
                adapter.updateItemLike(Integer.valueOf(postId), likesCount, isLiked);
                adapter.notifyDataSetChanged();
            }


        } else {
            onValue(response.getString("message"));
        }


    }

    /**
     * Returns false at the first permission not granted. It returns true when every permission is
     * granted, and also when the context or the array is null, because no check runs then.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Builds the first page. It also records maxId, which is the one thing it does differently
     * from parseNextPosts. A response with "error" true yields an empty list plus a message
     * through onValue, and a "success" other than 1 yields an empty list silently.
     */
    private List<Listing> parsePosts(JSONObject response) throws JSONException {


        List<Listing> listing = new ArrayList<>();

        Log.d(logTag, response.toString());

        if (!response.getBoolean("error")) {

            // "success" is read as a string and parsed. A missing key gives an empty string, and
            // Integer.parseInt throws, so loadFeed's catch keeps the previous posts list.
            if (Integer.parseInt(response.optString("success")) == 1) {
                JSONArray posts = response.optJSONArray("posts");


                // Reads the first entry before the loop. An empty "posts" array makes this lookup
                // throw, so loadFeed keeps its previous list and maxId keeps its old value.
                maxId = Integer.parseInt(posts.optJSONObject(0).optString("post_id"));

                for (int i = 0; i < posts.length(); i++) {
                    JSONObject p_root = posts.optJSONObject(i);
                    // getJSONObject, unlike the opt calls around it, throws when "user" is
                    // missing. One post without a user object therefore fails the whole page.
                    JSONObject userJil = posts.optJSONObject(i).getJSONObject("user");

                    User user = new User(userJil.optString("username"), Integer.parseInt(userJil.optString("user_id")), userJil.optString("photo"));

                    // Every field passed through Integer.parseInt
                    // must be present and numeric, or the whole response is lost.
                    Listing post = new Listing(p_root.optString("title"), p_root.optString("body"), p_root.optString("timestamp"), Integer.parseInt(p_root.optString("post_id")), p_root.optString("caption"), p_root.optString("comment_view_text"), user, Integer.parseInt(p_root.optString("text_color")), Integer.parseInt(p_root.optString("bg_color")), Integer.parseInt(p_root.optString("text_align")), Integer.parseInt(p_root.optString("text_size")), p_root.optString("text_font"), Integer.parseInt(p_root.optString("is_liked")), p_root.optString("likes_count"), p_root.optString("comments_count"), p_root.optString("background_image_url"), p_root.optString("background_image_id"));


                    post.setReposted(p_root.optString("reposted"));
                    post.setLanguage(p_root.optString("language"));
                    post.setRepostsCount(p_root.optString("reposts_count"));
                    // text_bg_color is parsed like the constructor's numeric fields. A missing
                    // value aborts the page just as they do.
                    post.setTextBgColor(Integer.parseInt(p_root.optString("text_bg_color")));

                    listing.add(post);
                }
            }

        } else {

            onValue(response.getString("message"));

        }

        return listing;


    }


    /**
     * Same field mapping as parsePosts, except that maxId is not touched. Later pages therefore
     * keep the anchor from the last full load, and an empty "posts" array simply returns an empty
     * list.
     */
    private List<Listing> parseNextPosts(JSONObject response) throws JSONException {
        List<Listing> listing = new ArrayList<>();


        if (!response.getBoolean("error")) {

            if (Integer.parseInt(response.optString("success")) == 1) {
                JSONArray posts = response.optJSONArray("posts");


                for (int i = 0; i < posts.length(); i++) {
                    JSONObject p_root = posts.optJSONObject(i);
                    JSONObject userJil = posts.optJSONObject(i).getJSONObject("user");

                    User user = new User(userJil.optString("username"), Integer.parseInt(userJil.optString("user_id")), userJil.optString("photo"));

                    Listing post = new Listing(p_root.optString("title"), p_root.optString("body"), p_root.optString("timestamp"), Integer.parseInt(p_root.optString("post_id")), p_root.optString("caption"), p_root.optString("comment_view_text"), user, Integer.parseInt(p_root.optString("text_color")), Integer.parseInt(p_root.optString("bg_color")), Integer.parseInt(p_root.optString("text_align")), Integer.parseInt(p_root.optString("text_size")), p_root.optString("text_font"), Integer.parseInt(p_root.optString("is_liked")), p_root.optString("likes_count"), p_root.optString("comments_count"), p_root.optString("background_image_url"), p_root.optString("background_image_id"));


                    post.setReposted(p_root.optString("reposted"));
                    post.setRepostsCount(p_root.optString("reposts_count"));
                    post.setLanguage(p_root.optString("language"));
                    post.setTextBgColor(Integer.parseInt(p_root.optString("text_bg_color")));


                    listing.add(post);
                }

            }


        } else {

            onValue(response.getString("message"));
        }


        return listing;


    }

    /**
     * Appends one page to the existing adapter. It shows the spinner and hides the FAB before the
     * request is sent. On success the parsed posts go to adapter.addItems; on failure the page
     * counter is rolled back and the FAB becomes the retry control.
     */
    private void loadNextPage(String url) {
        refreshLayout.setRefreshing(true);
        // page is incremented on top of the value loadPage has just stored, and it is rolled
        // back when the request fails. onFabClick passes this value back to loadPage when the user
        // retries.
        page++;
        setFabVisibility(View.GONE);


        currentRequest = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                refreshLayout.setRefreshing(false);

                List<Listing> posts = null;

                try {
                    posts = parseNextPosts(response);

                    // Runs only after loadFeed has created an adapter. A parse exception skips the
                    // append, and the same catch leaves the page counter at its incremented value.
                    adapter.addItems(posts);


                    recyclerView.setItemAnimator(new NotificationItemAnimator());

                } catch (Exception ex) {
                    ex.printStackTrace();
                }


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // The FAB is shown before the counter is rolled back. Either way, onFabClick then
                // reads the restored page number and retries the same page.
                setFabVisibility(View.VISIBLE);
                page--;
                refreshLayout.setRefreshing(false);


                // A response body, when present, is read as JSON and its "message" is shown only
                // if "error" is true; unreadable bodies show nothing. Without a response, the
                // Volley error class chooses a fixed message, and the first matching instanceof
                // check wins.
                if (error != null) {
                    if (error.networkResponse != null) {
                        String body;
                        try {
                            body = new String(error.networkResponse.data, "utf-8");
                            JSONObject jsonObject = new JSONObject(body);

                            if (jsonObject.getBoolean("error")) {
                                onValue(jsonObject.getString("message"));
                            }
                        } catch (JSONException e) {
                        } catch (UnsupportedEncodingException error2) {


                        }


                    } else {


                        if (error instanceof NetworkError) {
                            onValue("Network issue");

                        } else if (error instanceof ServerError) {
                            onValue("Something went wrong");

                        } else if (error instanceof AuthFailureError) {
                            onValue("Authentication Failure");

                        } else if (error instanceof ParseError) {
                            onValue("Something went wrong");

                        } else if (error instanceof NoConnectionError) {
                            onValue("No internet connection");

                        } else if (error instanceof TimeoutError) {
                            onValue("Timeout");
                        }
                    }
                }


            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                // Both headers are built when Volley sends the request, so each retry carries the
                // API key and token as they stand at that moment.
                params.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                params.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                return params;
            }

            @Override
            protected VolleyError parseNetworkError(VolleyError volleyError) {
                return super.parseNetworkError(volleyError);
            }
        };


        // Volley timeout of 5000 ms, at most 2 retries and a backoff multiplier of 2. Each retry
        // adds timeout times multiplier, so the three attempts wait 5000, 15000 and 45000 ms.
        currentRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2));

        // Disables Volley's response cache, so every page request goes to the network instead of
        // replaying an older page.
        currentRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(currentRequest);

    }


    /**
     * Replaces the whole list. The parsed posts become the posts field, and a new FeedAdapter is
     * built around them and attached to the RecyclerView. Any rows added by earlier page loads are
     * dropped with the old adapter.
     */
    private void loadFeed(String url) {

        refreshLayout.setRefreshing(true);
        setFabVisibility(View.GONE);

        currentRequest = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                refreshLayout.setRefreshing(false);


                try {

                    // If parsing throws, the assignment is skipped and the previous list is reused
                    // for the new adapter below.
                    DiscoverFeed.this.posts = parsePosts(response);


                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (DiscoverFeed.this.posts != null) {

                    // The fragment is handed to the adapter twice: in the constructor and through
                    // setListener. The adapter thus reaches both interfaces this class implements.
                    adapter = new FeedAdapter(getActivity(), DiscoverFeed.this.posts, DiscoverFeed.this, tag, showCounts);
                    adapter.setListener(DiscoverFeed.this);

                    recyclerView.setAdapter(adapter);
                    // setOnScrollListener fills a single slot that is separate from the list used
                    // by addOnScrollListener. The EndlessScrollListener added in onCreateView
                    // therefore stays attached, and each reload replaces only this touch-tracking
                    // listener.
                    recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                            TouchTracker.getInstance().onScrolled(recyclerView, dx, dy);
                        }
                    });
                    recyclerView.setItemAnimator(new NotificationItemAnimator());

                }


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Unlike loadNextPage, a failed full load leaves page unchanged; refreshFeed has
                // already reset it to 1.
                setFabVisibility(View.VISIBLE);
                refreshLayout.setRefreshing(false);


                if (error != null) {
                    if (error.networkResponse != null) {
                        String body;
                        try {
                            body = new String(error.networkResponse.data, "utf-8");
                            JSONObject jsonObject = new JSONObject(body);


                            if (jsonObject.getBoolean("error")) {
                                onValue(jsonObject.getString("message"));
                            }
                        } catch (JSONException e) {
                        } catch (UnsupportedEncodingException error2) {


                        }


                    } else {


                        if (error instanceof NetworkError) {
                            onValue("Network issue");

                        } else if (error instanceof ServerError) {
                            onValue("Something went wrong");

                        } else if (error instanceof AuthFailureError) {
                            onValue("Authentication Failure");

                        } else if (error instanceof ParseError) {
                            onValue("Something went wrong");

                        } else if (error instanceof NoConnectionError) {
                            onValue("No internet connection");

                        } else if (error instanceof TimeoutError) {
                            onValue("Timeout");
                        }
                    }
                }


            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                params.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                return params;
            }

            @Override
            protected VolleyError parseNetworkError(VolleyError volleyError) {
                return super.parseNetworkError(volleyError);
            }


        };


        currentRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2));

        currentRequest.setShouldCache(false);

        MyApplication.getInstance().addToRequestQueue(currentRequest);

    }


    /**
     * Fetches one post and applies its like state to the matching row through updateLikes. It runs
     * under the USER_POST_LIST tag so that the broadcast receiver can cancel an earlier fetch
     * before starting a newer one.
     */
    private void fetchLikesCount(String url, String postId) {

        currentRequest = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    // postId is the broadcast's string id; updateLikes converts it with
                    // Integer.valueOf to find the row.
                    updateLikes(response, postId);


                } catch (Exception ex) {
                    ex.printStackTrace();
                }


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (error != null) {
                    if (error.networkResponse != null) {
                        String body;
                        try {
                            body = new String(error.networkResponse.data, "utf-8");
                            JSONObject jsonObject = new JSONObject(body);


                            if (jsonObject.getBoolean("error")) {
                                onValue(jsonObject.getString("message"));
                            }
                        } catch (JSONException e) {
                        } catch (UnsupportedEncodingException error2) {


                        }


                    } else {


                        if (error instanceof NetworkError) {
                            onValue("Network issue");

                        } else if (error instanceof ServerError) {
                            onValue("Something went wrong");

                        } else if (error instanceof AuthFailureError) {
                            onValue("Authentication Failure");

                        } else if (error instanceof ParseError) {
                            onValue("Something went wrong");

                        } else if (error instanceof NoConnectionError) {
                            onValue("No internet connection");

                        } else if (error instanceof TimeoutError) {
                            onValue("Timeout");
                        }
                    }
                }


            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                params.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                return params;
            }


        };


        currentRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2));
        MyApplication.getInstance().addToRequestQueue(currentRequest, "USER_POST_LIST");


    }


    /**
     * Fetches one post and writes its comment count into the matching row's text. Any parse
     * failure, and any response with "error" true, leaves the adapter unchanged because
     * commentsCount ends up null.
     */
    private void fetchCommentsCount(String url, String postId) {


        currentRequest = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    commentsCount = parseCommentsCount(response);


                } catch (Exception ex) {
                    commentsCount = null;
                    ex.printStackTrace();
                }

                // The adapter check covers broadcasts that arrive before the first full load has
                // built an adapter.
                if (commentsCount != null && adapter != null) {
                    adapter.updateItemText(Integer.valueOf(postId), commentsCount);
                    adapter.notifyDataSetChanged();
                }


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (error != null) {
                    if (error.networkResponse != null) {
                        String body;
                        try {
                            body = new String(error.networkResponse.data, "utf-8");
                            JSONObject jsonObject = new JSONObject(body);


                            if (jsonObject.getBoolean("error")) {
                                onValue(jsonObject.getString("message"));
                            }
                        } catch (JSONException e) {
                        } catch (UnsupportedEncodingException error2) {


                        }


                    } else {


                        if (error instanceof NetworkError) {
                            onValue("Network issue");

                        } else if (error instanceof ServerError) {
                            onValue("Something went wrong");

                        } else if (error instanceof AuthFailureError) {
                            onValue("Authentication Failure");

                        } else if (error instanceof ParseError) {
                            onValue("Something went wrong");

                        } else if (error instanceof NoConnectionError) {
                            onValue("No internet connection");

                        } else if (error instanceof TimeoutError) {
                            onValue("Timeout");
                        }
                    }
                }


            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                params.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                return params;
            }


        };

        currentRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2));


        currentRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(currentRequest, "USER_POST_LIST");


    }

    /**
     * POSTs to the post's like endpoint. On a success response, it only broadcasts postLike so
     * that other screens can refresh; the response handler changes no row in this fragment.
     */
    private void sendLikeRequest(String url, final String postId) {

        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {


                try {

                    if (!response.getBoolean("error")) {
                        // getInt accepts "success" as a number or a numeric string; any other
                        // value throws and is caught below, so no broadcast is sent.
                        if (response.getInt("success") == 1) {

                            broadcastLiked(postId);


                        }
                    } else {

                        onValue(response.getString("message"));


                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }


                List<Listing> posts = DiscoverFeed.this.posts;


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (error != null) {
                    if (error.networkResponse != null) {
                        String body;
                        try {
                            body = new String(error.networkResponse.data, "utf-8");
                            JSONObject jsonObject = new JSONObject(body);


                            if (jsonObject.getBoolean("error")) {
                                onValue(jsonObject.getString("message"));
                            }
                        } catch (JSONException e) {
                        } catch (UnsupportedEncodingException error2) {


                        }


                    } else {


                        if (error instanceof NetworkError) {
                            onValue("Network issue");

                        } else if (error instanceof ServerError) {
                            onValue("Something went wrong");

                        } else if (error instanceof AuthFailureError) {
                            onValue("Authentication Failure");

                        } else if (error instanceof ParseError) {
                            onValue("Something went wrong");

                        } else if (error instanceof NoConnectionError) {
                            onValue("No internet connection");

                        } else if (error instanceof TimeoutError) {
                            onValue("Timeout");
                        }
                    }
                }


            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                // Uses the token cached in onCreateView, not a fresh read from the helper.
                params.put("authtoken", authToken);
                params.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());

                return params;
            }


        };


        postRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2));
        postRequest.setShouldCache(false);


        // Queued under "LIKE", the tag that likePost cancels before each new like. A quick second
        // tap therefore replaces a like still waiting in the queue.
        MyApplication.getInstance().addToRequestQueue(postRequest, "LIKE");

    }


    /**
     * Sends DELETE to the post's unlike endpoint. On success it sends the same postLike broadcast
     * as sendLikeRequest, so listeners refresh the count the same way for likes and unlikes.
     */
    private void sendUnlikeRequest(String url, final String postId) {

        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.DELETE, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {


                try {

                    if (!response.getBoolean("error")) {
                        if (response.getInt("success") == 1) {

                            broadcastLiked(postId);


                        }
                    } else {

                        onValue(response.getString("message"));


                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }


                List<Listing> posts = DiscoverFeed.this.posts;


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (error != null) {
                    if (error.networkResponse != null) {
                        String body;
                        try {
                            body = new String(error.networkResponse.data, "utf-8");
                            JSONObject jsonObject = new JSONObject(body);


                            if (jsonObject.getBoolean("error")) {
                                onValue(jsonObject.getString("message"));
                            }
                        } catch (JSONException e) {
                        } catch (UnsupportedEncodingException error2) {


                        }


                    } else {


                        if (error instanceof NetworkError) {
                            onValue("Network issue");

                        } else if (error instanceof ServerError) {
                            onValue("Something went wrong");

                        } else if (error instanceof AuthFailureError) {
                            onValue("Authentication Failure");

                        } else if (error instanceof ParseError) {
                            onValue("Something went wrong");

                        } else if (error instanceof NoConnectionError) {
                            onValue("No internet connection");

                        } else if (error instanceof TimeoutError) {
                            onValue("Timeout");
                        }
                    }
                }


            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("authtoken", authToken);
                params.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return params;
            }


        };


        postRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2));
        // Queued under "UNLIKE", the tag that unlikePost cancels before sending again.
        MyApplication.getInstance().addToRequestQueue(postRequest, "UNLIKE");

    }


    /**
     * Deletes a post on the server. On confirmation it removes the row at selectedPosition rather
     * than searching by id, then broadcasts postDeleted with the id. The caller must therefore
     * have come through onLikeAreaClick so that selectedPosition points at this post.
     */
    private void sendDeleteRequest(String url, final String postId) {
        currentRequest = new JsonObjectRequest(Request.Method.DELETE, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {

                    if (!response.getBoolean("error")) {
                        if (Integer.parseInt(response.optString("success")) == 1) {

                            onValue("Post deleted");
                            adapter.removeAt(selectedPosition);

                            adapter.notifyDataSetChanged();


                            broadcastDeleted(postId);

                        }


                    } else {

                        onValue(response.getString("message"));


                    }


                } catch (Exception ex) {
                    ex.printStackTrace();
                }


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null) {
                    if (error.networkResponse != null) {
                        String body;
                        try {
                            body = new String(error.networkResponse.data, "utf-8");
                            JSONObject jsonObject = new JSONObject(body);


                            if (jsonObject.getBoolean("error")) {
                                onValue(jsonObject.getString("message"));
                            }
                        } catch (JSONException e) {
                        } catch (UnsupportedEncodingException error2) {


                        }


                    } else {


                        if (error instanceof NetworkError) {
                            onValue("Network issue");

                        } else if (error instanceof ServerError) {
                            onValue("Something went wrong");

                        } else if (error instanceof AuthFailureError) {
                            onValue("Authentication Failure");

                        } else if (error instanceof ParseError) {
                            onValue("Something went wrong");

                        } else if (error instanceof NoConnectionError) {
                            onValue("No internet connection");

                        } else if (error instanceof TimeoutError) {
                            onValue("Timeout");
                        }
                    }
                }


            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                params.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());

                return params;
            }


        };


        currentRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2));
        MyApplication.getInstance().addToRequestQueue(currentRequest);

    }

    /**
     * message_list "none" keeps this fragment's own receiver out of its like-list branch.
     * "postLike" matches none of the message branches handled here.
     */
    private void broadcastLiked(String postId) {
        Intent intent = new Intent("LocalBroadcast");
        intent.putExtra("message", "postLike");
        intent.putExtra("message_list", "none");
        intent.putExtra("post_id", postId);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * No message_list extra is set, so the receiver's list check sees null and skips.
     * "postDeleted" is not one of the messages this class handles.
     */
    private void broadcastDeleted(String postId) {
        Intent intent = new Intent("LocalBroadcast");
        intent.putExtra("message", "postDeleted");
        intent.putExtra("post_id", postId);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Reports no connection whenever the fragment is detached. The check relies on the active
     * NetworkInfo, whose isConnected is true only for an established network.
     */
    private boolean isNetworkConnected() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            return ni != null && ni.isConnected();
        } else {
            return false;
        }

    }


    /**
     * Stamps the overlay onto the image through the watermark library; the shown code applies no
     * blur. The overlay sits at the left edge, a quarter of the image size, with its top at 1 -
     * 70/height of the height. Example: a 1000-pixel-tall image puts it at 0.93. The alpha
     * argument is ceil(500), which is 500.
     */
    public Bitmap blurWithOverlay(final Bitmap sentBitmap, Bitmap overlay) {

        float bitmapScale = 1f - (70f / sentBitmap.getHeight());


        float blurRadius = 500f;


        com.watermark.androidwm_light.bean.WatermarkImage builder = new com.watermark.androidwm_light.bean.WatermarkImage(overlay).setPositionX(0.0).setPositionY(bitmapScale).setImageAlpha((int) Math.ceil(blurRadius)).setSize(0.25);


        final Bitmap output = com.watermark.androidwm_light.WatermarkBuilder.create(getActivity(), sentBitmap).loadWatermarkImage(builder).getWatermark().getOutputImage();

        return output;
    }

    /**
     * Prepares sharing for the tapped row and remembers its image frame, id and author line in
     * fields. It copies a caption plus a follow line to the clipboard, then opens the share dialog
     * through the permission check. If no item is found, the id and author fields keep their
     * values from the previous share.
     */
    @Override
    public void onPositionAction(int position, View parentView) {


        Listing mCurrentItem = adapter.findItem(position);
        String caption = null;
        imageRoot = null;
        imageRoot = (FrameLayout) parentView.findViewById(R.id.ImageRoot);


        if (mCurrentItem != null) {


            postId = String.valueOf(mCurrentItem.getPostId());
            String author = mCurrentItem.getOwner().getUsername();


            caption = mCurrentItem.getCaption();
            this.caption = "Posted by @" + author;


        }


        // A caption of "none" or null becomes empty text. Any other caption has its HTML entities
        // decoded, for example "&amp;" becomes "&".
        if (caption != null && !caption.equals("none")) {
            caption = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(caption);
        } else {
            caption = "";
        }


        if (caption != null && !caption.isEmpty()) {

        } else {
            caption = "";
        }

        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        // The follow line names the signed-in user, not the post's author. The author appears only
        // in the caption field used by the WhatsApp and generic shares.
        ClipData clip = ClipData.newPlainText("Caption : ", caption + "\nFollow www.inkfeed.example/" + MyApplication.getInstance().getHelper().getUser().getUsername() + " on Inkfeed @inkfeedapp #inkfeed ");

        clipboard.setPrimaryClip(clip);
        onValue("Caption copied to clipboard, paste before sharing.");

        pendingPostId = caption;
        checkPermissionsAndShare();


    }

    /**
     * Writes the bitmap to images/image.png in the app cache, overwriting the previous share, then
     * hands off to the chosen target. The three share methods read this exact file through
     * FileProvider, so the file must be written before they run. A platform name outside the three
     * cases saves the file and does nothing more.
     */
    public void shareImage(Bitmap bitmap, String platform) {


        boolean isSaved;


        FileOutputStream fileOutputStream;
        {
            try {


                File cachePath = new File(getActivity().getCacheDir(), "images");
                // mkdirs returns false when the folder already exists; the result is ignored
                // because the next line fails with an exception if the folder is really missing.
                cachePath.mkdirs();

                fileOutputStream = new FileOutputStream(cachePath + "/image.png");

                // PNG is lossless, so the quality value 100 has no effect here.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);


                fileOutputStream.close();
                isSaved = true;


            } catch (FileNotFoundException e) {
                isSaved = false;
                e.printStackTrace();


            } catch (IOException e) {
                isSaved = false;
                e.printStackTrace();

            }

        }

        if (isSaved) {

            switch (platform) {
                case "instagram":
                    shareToInstagram();
                    break;
                case "whatsapp":
                    shareToWhatsapp();
                    break;
                case "others":
                    shareGeneric();
                    break;
            }
        } else {
            Toast.makeText(getActivity(), "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Renders the view into an ARGB_8888 bitmap of the same size, stamps the overlay and passes
     * the result to shareImage. The view must already be laid out: a zero width or height makes
     * Bitmap.createBitmap throw.
     */
    public void captureAndShare(View view, String platform) {

        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Fills the bitmap with a light tint at alpha 100 out of 255 before the view is drawn, so
        // transparent parts of the view come out tinted rather than clear.
        canvas.drawARGB(100, 225, 225, 255);


        view.draw(canvas);

        Bitmap overlay = BitmapFactory.decodeResource(getResources(), R.drawable.selnezo);
        Bitmap blurredBitmap = blurWithOverlay(bitmap, overlay);

        shareImage(blurredBitmap, platform);


    }


    /**
     * Saves the bitmap as a 90-quality PNG under an "Inkfeed" folder in external storage and asks
     * the media scanner to index it. A file with the same name is not overwritten and reports
     * "Image already saved". Every failure ends in the generic error message through onValue.
     */
    public void saveImage(Bitmap bitmap, String name) {


        String path;
        String result = "notStored";

        path = (Environment.getExternalStorageDirectory().getAbsolutePath() + "/Inkfeed");


        File dir = new File(path);

        if (!dir.exists()) {
            // mkdir creates only the last path level; the external storage root is expected to
            // exist already.
            dir.mkdir();
        }


        File file = new File(dir, name);


        // Since saved names are "Image-<postId>.png", each post can be saved once; the second save
        // of the same post takes the already-saved path.
        if (!file.exists()) {

            FileOutputStream fileOutputStream;
            try {


                fileOutputStream = new FileOutputStream(file);


                bitmap.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();


                // API level 19 is Android 4.4.
                if (Build.VERSION.SDK_INT >= 19) {


                    // newer devices: let the media scanner scan only this file
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri contentUri = Uri.fromFile(file);
                    intent.setData(contentUri);
                    getActivity().sendBroadcast(intent);


                } else {


                    // older devices: rescan the whole external storage
                    getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));


                }

                result = "success";


            } catch (Exception e) {
                e.printStackTrace();


            }
        } else if (file.exists()) {
            result = "storedAlready";
        }


        if (result.equals("success")) {
            result = "Image saved";
        } else if (result.equals("storedAlready")) {
            result = "Image already saved";
        } else {
            result = "Something went wrong. Please try again later.";
        }


        onValue(result);


    }


    /**
     * Renders imageRoot straight into memory and hands it to the Facebook share dialog; it does
     * not use the cache file written by shareImage. imageRoot must have been set by
     * onPositionAction, or the first size lookup throws.
     */
    public void shareToFacebook() {
        FrameLayout root = imageRoot;


        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawARGB(100, 225, 225, 255);


        root.draw(canvas);
        Bitmap overlay = BitmapFactory.decodeResource(getResources(), R.drawable.selnezo);
        Bitmap blurredBitmap = blurWithOverlay(bitmap, overlay);


        SharePhoto photo = new SharePhoto.Builder()
                .setBitmap(blurredBitmap)
                .build();

        SharePhotoContent content = new SharePhotoContent.Builder()
                .addPhoto(photo)
                .build();


        shareDialog.show(content);


    }


    public void shareToWhatsapp() {
        // A launch intent exists only when the WhatsApp package is installed and launchable. If it
        // is missing, the user is sent to that package's store listing instead.
        boolean isWhatsappInstalled = getActivity().getPackageManager().getLaunchIntentForPackage("com.whatsapp") != null;
        if (isWhatsappInstalled) {

            File cachePath = new File(getActivity().getCacheDir(), "images");
            File newFile = new File(cachePath, "image.png");


            // The authority must match the FileProvider declared in the manifest, and the cache
            // "images" folder must be one of its configured paths; otherwise getUriForFile throws
            // IllegalArgumentException.
            Uri bmpUri = FileProvider.getUriForFile(getActivity(), "io.mi.ra.kee.fileprovider", newFile);
            if (bmpUri != null) {
                // Construct a ShareIntent with link to image
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                String sharedSubject = this.caption + " on Inkfeed app.\n\n";
                shareIntent.putExtra(Intent.EXTRA_TEXT, sharedSubject + "Join Inkfeed - the most exciting social network for writers, readers and poets. \n\nDownload Inkfeed and start writing : \n\n https://play.google.com/store/apps/details?id=io.mi.ra.kee&hl=en" );
                // Lets the receiving app read the content URI without any storage permission of
                // its own.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.setDataAndType(bmpUri, getActivity().getContentResolver().getType(bmpUri));
                shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                // Targets the WhatsApp package directly, so no chooser is shown.
                shareIntent.setPackage("com.whatsapp");
                try {

                    startActivity(shareIntent);


                } catch (Exception ex) {
                    Toast.makeText(getActivity(), "Something went wrong. Please try again later.", Toast.LENGTH_SHORT).show();
                }
            }


        } else {

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            intent.setData(Uri.parse("market://details?id=com.whatsapp"));
            startActivity(intent);
        }


    }


    public void shareToInstagram() {
        // Instagram is required only to decide between sharing and opening its store page. The
        // send itself goes through a chooser that can list any app accepting images.
        boolean isInstagramInstalled = getActivity().getPackageManager().getLaunchIntentForPackage("com.instagram.android") != null;
        if (isInstagramInstalled) {

            File cachePath = new File(getActivity().getCacheDir(), "images");

            File newFile = new File(cachePath, "image.png");


            Uri bmpUri = FileProvider.getUriForFile(getActivity(), "io.mi.ra.kee.fileprovider", newFile);
            if (bmpUri != null) {
                // Construct a ShareIntent with link to image
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("image/*");
                String sharedSubject = this.caption + " on Inkfeed app.\n\n";
                // Only the image stream is attached; the caption reaches the target app only
                // through the clipboard text set before capture.
                shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);

                try {

                    startActivity(Intent.createChooser(shareIntent, "Share to"));


                } catch (Exception ex) {
                }
            }


        } else {

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            intent.setData(Uri.parse("market://details?id=com.instagram.android"));
            startActivity(intent);
        }


    }

    /**
     * Offers the cached image and promotional text to any app through the system chooser. It needs
     * no installed-app check, but it still relies on shareImage having written the file first.
     */
    public void shareGeneric() {

        File cachePath = new File(getActivity().getCacheDir(), "images");
        File newFile = new File(cachePath, "image.png");
        Uri bmpUri = FileProvider.getUriForFile(getActivity(), "io.mi.ra.kee.fileprovider", newFile);
        if (bmpUri != null) {
            // Construct a ShareIntent with link to image
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            String sharedSubject = this.caption + " on Inkfeed app.\n\n";
            shareIntent.putExtra(Intent.EXTRA_TEXT, sharedSubject + "Join Inkfeed - a community for writers, readers and poets. Download the android app today : \n\n https://play.google.com/store/apps/details?id=io.mi.ra.kee&hl=en");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setDataAndType(bmpUri, getActivity().getContentResolver().getType(bmpUri));
            shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);

            try {
                // Launch sharing dialog for image
                startActivity(Intent.createChooser(shareIntent, "Share via"));


            } catch (Exception ex) {
                Toast.makeText(getActivity(), "Something went wrong. Please try again later.", Toast.LENGTH_SHORT).show();


            }
        }


    }


    /**
     * Routes all messages of this fragment to the host activity. When the host does not implement
     * ValueCallback, onAttach leaves messageListener null and the messages are dropped.
     */
    @Override
    public void onValue(String value) {
        if (messageListener != null) {
            messageListener.onValue(value);
        }
    }


    /**
     * Reuses the logout_dialog layout and replaces its text with the repost prompt. Accepting logs
     * engagement, consumption and repost analytics events, then calls repostPost.
     */
    public void showRepostDialog(final String postId) {
        final Dialog repostDialog = new Dialog(getActivity());
        repostDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        repostDialog.setContentView(R.layout.logout_dialog);
        TextView btnGallery = (TextView) repostDialog.findViewById(R.id.btnGallery);
        btnGallery.setText("Recommend this post to your followers?\n\nRepost it. It'll go on your profile and will be shared with your followers");
        Button btnAccept = (Button) repostDialog.findViewById(R.id.btnAccept);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                repostDialog.dismiss();

                Bundle bundle5 = new Bundle();
                bundle5.putString("medium", "repost");
                analytics.logEvent("engagement", bundle5);


                Bundle bundle6 = new Bundle();
                bundle6.putString("medium", "repost");

                analytics.logEvent("consumption", bundle6);

                Bundle bundle = new Bundle();
                analytics.logEvent("repost", bundle);


                repostPost(postId);

            }
        });
        Button btnReject = (Button) repostDialog.findViewById(R.id.btnReject);
        btnReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                repostDialog.dismiss();
            }
        });

        repostDialog.show();


    }

    /**
     * Uses the same dialog layout as the repost prompt with nomination text. Accepting starts
     * boostPost and then logs a "boost" analytics event.
     */
    public void showBoostDialog(final String postId) {
        final Dialog boostDialog = new Dialog(getActivity());
        boostDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        boostDialog.setContentView(R.layout.logout_dialog);
        TextView btnGallery = (TextView) boostDialog.findViewById(R.id.btnGallery);
        btnGallery.setText("You can nominate your post to be considered for reposting by community veterans.\n\nReposting is not guaranteed. Be sure to write original content and strive to reach more readers.");
        Button btnAccept = (Button) boostDialog.findViewById(R.id.btnAccept);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boostDialog.dismiss();
                boostPost(postId);

                Bundle bundle = new Bundle();

                analytics.logEvent("boost", bundle);
            }
        });
        Button btnReject = (Button) boostDialog.findViewById(R.id.btnReject);
        btnReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boostDialog.dismiss();
            }
        });

        boostDialog.show();


    }


    /**
     * Empties the current adapter before the request, so the list stays blank until loadFeed
     * replaces the adapter. Resetting page to 1 makes the next FAB tap retry the full load.
     * feedUrl is null before onCreateView, and then nothing is loaded.
     */
    public void refreshFeed() {
        if (adapter != null) {
            adapter.clear();
        }


        page = 1;
        if (isNetworkConnected()) {
            if (feedUrl != null) {
                loadFeed(feedUrl + "?view=list");
            }
        } else {

            setFabVisibility(View.VISIBLE);

            // The message is sent only while attached. onValue itself would still forward it if a
            // listener had been kept.
            if (DiscoverFeed.this.getActivity() != null) {
                onValue("No internet connection");
            }
        }
    }


    /**
     * Logs three analytics events, drops any like still queued under "LIKE", and sends the like
     * for this post id.
     */
    public void likePost(int postId) {

        Bundle bundle = new Bundle();
        bundle.putString("medium", "like");
        analytics.logEvent("engagement", bundle);

        Bundle bundle1 = new Bundle();
        bundle1.putString("medium", "like");
        analytics.logEvent("consumption", bundle1);

        Bundle bundle2 = new Bundle();
        analytics.logEvent("like", bundle2);

        MyApplication.getInstance().cancelPendingRequests("LIKE");
        String apiUrl = "https://www.inkfeed.example/api/v1/posts/_ID_/like";
        apiUrl = apiUrl.replace("_ID_", String.valueOf(postId));

        sendLikeRequest(apiUrl, String.valueOf(postId));
    }


    public void boostPost(final String postId) {


        // boostPost and repostPost share the "SEND_POST" tag, so starting one cancels a pending
        // request from the other.
        MyApplication.getInstance().cancelPendingRequests("SEND_POST");

        String url = "https://www.inkfeed.example/api/v1/posts/_ID_/boost";
        String newUrl = url.replace("_ID_", postId);


        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, newUrl, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {


                try {

                    if (!response.getBoolean("error")) {

                        // getString throws JSONException when "success" is missing, which the
                        // catch reports as "Something went wrong"; values other than 1 give the
                        // same message.
                        if (Integer.parseInt(response.getString("success")) == 1) {
                            onValue("Post successfully nominated!");
                        } else {
                            onValue("Something went wrong");
                        }
                    } else {
                        onValue(response.getString("message"));
                    }

                } catch (JSONException e) {
                    onValue("Something went wrong");
                }


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (error != null) {
                    if (error.networkResponse != null) {
                        String body;
                        try {
                            body = new String(error.networkResponse.data, "utf-8");
                            JSONObject jsonObject = new JSONObject(body);


                            if (jsonObject.getBoolean("error")) {
                                onValue(jsonObject.getString("message"));
                            }
                        } catch (JSONException e) {


                        } catch (UnsupportedEncodingException error2) {

                        }


                    } else {


                        if (error instanceof NetworkError) {
                            onValue("Network issue");

                        } else if (error instanceof ServerError) {
                            onValue("Something went wrong");

                        } else if (error instanceof AuthFailureError) {
                            onValue("Authentication Failure");

                        } else if (error instanceof ParseError) {
                            onValue("Something went wrong");

                        } else if (error instanceof NoConnectionError) {
                            onValue("No internet connection");

                        } else if (error instanceof TimeoutError) {
                            onValue("Timeout");
                        }
                    }
                }


            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // Both headers are read from the helper when the request is sent, not from the
                // cached authToken.
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2));
        request.setShouldCache(false);


        MyApplication.getInstance().addToRequestQueue(request, "SEND_POST");
    }

    /**
     * POSTs to the post's repostings endpoint and reports the outcome through onValue. It shares
     * the tag and the response handling used by boostPost.
     */
    public void repostPost(final String postId) {


        MyApplication.getInstance().cancelPendingRequests("SEND_POST");

        String url = "https://www.inkfeed.example/api/v1/posts/_ID_/repostings";
        String newUrl = url.replace("_ID_", postId);


        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, newUrl, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {


                try {

                    if (!response.getBoolean("error")) {

                        if (Integer.parseInt(response.getString("success")) == 1) {
                            onValue("Post successfully reposted!");
                        } else {
                            onValue("Something went wrong");
                        }
                    } else {
                        onValue(response.getString("message"));
                    }

                } catch (JSONException e) {
                    onValue("Something went wrong");
                }


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (error != null) {
                    if (error.networkResponse != null) {
                        String body;
                        try {
                            body = new String(error.networkResponse.data, "utf-8");
                            JSONObject jsonObject = new JSONObject(body);


                            if (jsonObject.getBoolean("error")) {
                                onValue(jsonObject.getString("message"));
                            }
                        } catch (JSONException e) {


                        } catch (UnsupportedEncodingException error2) {

                        }


                    } else {


                        if (error instanceof NetworkError) {
                            onValue("Network issue");

                        } else if (error instanceof ServerError) {
                            onValue("Something went wrong");

                        } else if (error instanceof AuthFailureError) {
                            onValue("Authentication Failure");

                        } else if (error instanceof ParseError) {
                            onValue("Something went wrong");

                        } else if (error instanceof NoConnectionError) {
                            onValue("No internet connection");

                        } else if (error instanceof TimeoutError) {
                            onValue("Timeout");
                        }
                    }
                }


            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2));
        request.setShouldCache(false);


        MyApplication.getInstance().addToRequestQueue(request, "SEND_POST");
    }

    /**
     * Forwards every result to callbackManager, so the share SDK can see the results of activities
     * it started from this fragment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * captionText is the caption copied from the post. Each destination first puts captionText
     * plus a platform-specific follow line on the clipboard, then captures imageRoot. The save
     * option skips the clipboard and writes the stamped image to storage. A "share" analytics
     * event is logged when the dialog opens and again, with the medium, when an option is picked.
     */
    public void showShareDialog(final String captionText) {

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_share);


        Bundle bundle = new Bundle();
        bundle.putString("method", "share_button");
        bundle.putString("content_type", "image");

        analytics.logEvent("share", bundle);


        ImageButton btnFacebook = (ImageButton) dialog.findViewById(R.id.btnFacebook);
        btnFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
                copyCaptionForApp("Facebook", captionText);
                // Facebook receives the rendered image directly. The other options go through
                // captureAndShare and the cache file.
                shareToFacebook();


                Bundle bundle = new Bundle();
                bundle.putString("medium", "facebook");
                bundle.putString("content_type", "image");

                analytics.logEvent("share", bundle);

            }
        });

        ImageButton btnInstagram = (ImageButton) dialog.findViewById(R.id.btnInstagram);
        btnInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();


                copyCaptionForApp("Instagram", captionText);


                captureAndShare(imageRoot, "instagram");


                Bundle bundle = new Bundle();
                bundle.putString("medium", "instagram");
                bundle.putString("content_type", "image");
                analytics.logEvent("share", bundle);


            }
        });

        ImageButton btnWhatsapp = (ImageButton) dialog.findViewById(R.id.btnWhatsapp);
        btnWhatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                copyCaptionForApp("Whatsapp", captionText);
                captureAndShare(imageRoot, "whatsapp");


                Bundle bundle = new Bundle();
                bundle.putString("medium", "whatsapp");
                bundle.putString("content_type", "image");
                analytics.logEvent("share", bundle);


            }
        });


        LinearLayout btnSaveImage = (LinearLayout) dialog.findViewById(R.id.layoutSaveImage);
        btnSaveImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();


                // Same rendering as captureAndShare, but the stamped bitmap goes to saveImage
                // instead of the cache file.
                Bitmap blurredBitmap = blurWithOverlay(captureView(imageRoot), BitmapFactory.decodeResource(getResources(), R.drawable.selnezo));


                // The file name comes from the postId field set by onPositionAction, so the same
                // post keeps the same name across saves.
                saveImage(blurredBitmap, "Image-" + DiscoverFeed.this.postId + ".png");


                Bundle bundle = new Bundle();
                bundle.putString("medium", "image_gallery");
                bundle.putString("content_type", "image");
                analytics.logEvent("share", bundle);


            }
        });

        LinearLayout btnOthers = (LinearLayout) dialog.findViewById(R.id.layout_others);
        btnOthers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                copyCaptionForApp("Others", captionText);

                captureAndShare(imageRoot, "others");


                Bundle bundle = new Bundle();
                bundle.putString("medium", "others");
                bundle.putString("content_type", "image");
                analytics.logEvent("share", bundle);


            }
        });


        dialog.show();

    }


    /**
     * Reads the repost count shown in the row. At zero it only shows a message; otherwise it opens
     * the user list for that post's reposts, using the id text in the same row. The txtRepost text
     * must be a plain integer, or Integer.valueOf throws.
     */
    @Override
    public void onShareClick(View view) {
        TextView repostCount = (TextView) view.findViewById(R.id.txtRepost);


        if (Integer.valueOf(repostCount.getText().toString()) == 0) {
            onValue("No reposts");
        } else {
            Intent intent = new Intent(getActivity(), UsersListActivity.class);
            intent.putExtra("url", "https://www.inkfeed.example/api/v1/posts/_ID_/reposts".replace("_ID_", ((TextView) view.findViewById(R.id.post_id)).getText().toString()));
            intent.putExtra("tag", "Reposts");
            startActivity(intent);
        }

    }


    /**
     * Places the caption text, a newline and a follow line for the signed-in user on the
     * clipboard. The switch picks the follow line by platform, and the four callers in
     * showShareDialog pass exactly the four names it matches. A null or empty caption becomes an
     * empty first line.
     */
    public void copyCaptionForApp(String platform, String captionText) {

        String caption = null;


        switch (platform) {
            case "Facebook":
                caption = "\nFollow my writings on www.inkfeed.example/" + MyApplication.getInstance().getHelper().getUser().getUsername() + " #inkfeed @Inkfeed";
                break;
            case "Whatsapp":
                caption = "\nFollow my writings on www.inkfeed.example/" + MyApplication.getInstance().getHelper().getUser().getUsername() + " #inkfeed ";
                break;
            case "Instagram":
                caption = "\nFollow @" + MyApplication.getInstance().getHelper().getUser().getUsername() + " on @inkfeedapp\n\n#inkfeed #poems #poetry  #writersnetwork #quotes #quote #writersofinstagram #stories #ttt #quoteoftheday #writersofig #writersofinkfeed  #wordporn #writing #writer ";
                break;
            case "Others":
                caption = "\nFollow my writings on www.inkfeed.example/" + MyApplication.getInstance().getHelper().getUser().getUsername() + " #inkfeed ";
                break;
            default:
                break;
        }

        String text;
        if (captionText != null && !captionText.isEmpty()) {
            text = captionText;
        } else {
            text = "";
        }
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Caption : ", text + "\n" + caption);

        clipboard.setPrimaryClip(clip);


    }

    /**
     * Sets up the share SDK, analytics, the preferences editor, the RecyclerView and the receiver,
     * then schedules the first load. Every field that the request and share paths use is assigned
     * here, so no load or share can run before this method.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FacebookSdk.sdkInitialize(getActivity());
        callbackManager = CallbackManager.Factory.create();


        shareDialog = new ShareDialog(getActivity());

        analytics = FirebaseAnalytics.getInstance(getActivity());

        self = this;

        View rootView = inflater.inflate(R.layout.activity_list_view_post_explore, container, false);

        fab = (FloatingActionButton) rootView.findViewById(R.id.fab);


        // Only "1" and "0" are checked. Any other non-null setting leaves showCounts at its
        // current value, which starts as false.
        if (MyApplication.getInstance().getHelper().getCountsSetting() != null) {
            if (MyApplication.getInstance().getHelper().getCountsSetting().equals("1")) {
                showCounts = true;
            } else if (MyApplication.getInstance().getHelper().getCountsSetting().equals("0")) {
                showCounts = false;
            }
        } else {
            showCounts = false;
        }

        authToken = MyApplication.getInstance().getHelper().getUser().getAuthToken();
        username = MyApplication.getInstance().getHelper().getUser().getUsername();
        // Both arguments come from newInstance; a fragment created without them fails here.
        feedUrl = getArguments().getString("url");
        tag = getArguments().getString("tag");
        preferences = getActivity().getSharedPreferences("SELNEZO", Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rvFeed);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        // The listener counts pages itself and passes its page number to loadPage, which sets the
        // shared counter.
        recyclerView.addOnScrollListener(new EndlessScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {


                loadPage(page);
            }
        });


        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(this);
        // Posting the first load to the layout's queue delays it until the view is attached, so
        // the refreshing spinner set inside it is actually drawn.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {

                if (isNetworkConnected()) {
                    refreshLayout.setRefreshing(true);
                    loadFeed(feedUrl + "?view=list");
                } else {
                    refreshLayout.setRefreshing(false);
                    onValue("No internet connection");
                    setFabVisibility(View.VISIBLE);
                }


            }
        });
        refreshLayout.setColorSchemeResources(R.color.style_color_primary);
        // The swipe gesture is disabled, so onRefresh is not reached by pulling. Reloads come from
        // the FAB, refreshFeed and edit broadcasts.
        refreshLayout.setEnabled(false);
        // Paired with the unregister call in onDestroy.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageReceiver, new IntentFilter("LocalBroadcast"));


        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFabClick();
            }
        });


        return rootView;
    }


    /**
     * Same tinted rendering as captureAndShare, without the overlay or sharing. The view must have
     * a non-zero size.
     */
    public Bitmap captureView(View view) {

        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawARGB(100, 225, 225, 255);


        view.draw(canvas);

        return bitmap;


    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops edit and count broadcasts from reaching a destroyed fragment whose views and
        // adapter are gone.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);

        MyApplication.getInstance().cancelPendingRequests(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling in onPause drops in-flight loads when the screen is left. Volley calls
        // neither listener for a cancelled request, so their UI updates do not run.
        MyApplication.getInstance().cancelPendingRequests(getActivity());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);


        // A host that does not implement ValueCallback raises ClassCastException here. It is
        // ignored, and messageListener stays null.
        try {
            messageListener = (ValueCallback) context;


        } catch (ClassCastException e) {


        }
    }

    @Override
    public void onRefresh() {
        // Only stops the spinner; no data is reloaded.
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onAvatarClick(View view) {
        int[] revealFrom = new int[2];
        view.getLocationOnScreen(revealFrom);
        // The reveal starts at the horizontal centre and the top edge of the tapped avatar.
        // Example: an avatar at x=40 with width 80 gives x=80.
        revealFrom[0] += view.getWidth() / 2;
        String username = ((TextView) view.findViewById(R.id.username)).getText().toString();
        OtherUserProfile.openProfile(revealFrom, getActivity(), username);

        getActivity().overridePendingTransition(0, 0);

    }

    /**
     * Opens the comments screen. It passes the tapped row's vertical screen position for the
     * opening animation, and a "yes"/"no" flag that is "yes" when the post's author name equals
     * the signed-in username.
     */
    @Override
    public void onItemClick(View view, int position, int postId, String userPost) {


        Intent intent = new Intent(getActivity(), CommentsActivity.class);
        int[] startingLocation = new int[2];
        view.getLocationOnScreen(startingLocation);
        intent.putExtra("arg_drawing_start_location", startingLocation[1]);

        if (userPost.equals(MyApplication.getInstance().getHelper().getUser().getUsername())) {
            userPost = "yes";
        } else {
            userPost = "no";
        }
        intent.putExtra("user_post", userPost);
        intent.putExtra("post_id", String.valueOf(postId));
        startActivity(intent);

        getActivity().overridePendingTransition(0, 0);
    }

    /**
     * Records the row's adapter position for a later delete, then decides which context menu to
     * show by comparing the post owner's id with the signed-in user's id.
     */
    @Override
    public void onLikeAreaClick(View view, int postId, int userId, int adapterPosition) {

        this.selectedPosition = adapterPosition;
        int isOwnPost;
        if (userId == MyApplication.getInstance().getHelper().getUser().getUserId()) {
            isOwnPost = 1;
        } else {
            isOwnPost = 0;
        }

        ViewGroup mainContainer = (ViewGroup) view.getRootView();

        showContextMenu(mainContainer, postId, userId, adapterPosition, isOwnPost);

    }


    /**
     * Builds one of two menus. Posts by others get Repost; the user's own posts get Edit and
     * Boost. Both layouts have the plagiarism search and report buttons, but for own posts the
     * report button leads through onPostAction to the delete dialog.
     */
    public void showContextMenu(final ViewGroup container, final int postId, int userId, final int position, final int isOwnPost) {

        final Dialog mBottomSheetDialog;
        mBottomSheetDialog = new Dialog(getActivity());
        mBottomSheetDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);


        if (isOwnPost == 0) {


            mBottomSheetDialog.setContentView(R.layout.dialog_view_context_menu);


            Button btnRepost = (Button) mBottomSheetDialog.findViewById(R.id.btnRepost);
            btnRepost.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mBottomSheetDialog.dismiss();
                    onRepostClick(postId, container);


                }
            });
        } else {


            mBottomSheetDialog.setContentView(R.layout.dialog_view_context_menu_delete);


            Button btnEdit = (Button) mBottomSheetDialog.findViewById(R.id.btnEdit);
            btnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mBottomSheetDialog.dismiss();
                    onEditPost(postId, container);


                }
            });

            Button btnBoost = (Button) mBottomSheetDialog.findViewById(R.id.btnBoost);
            btnBoost.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mBottomSheetDialog.dismiss();
                    onBoostClick(postId, container);


                }
            });


        }

        Button btnSearch = (Button) mBottomSheetDialog.findViewById(R.id.btnPlagiarism);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBottomSheetDialog.dismiss();
                onSearchClick(postId, container);


            }
        });

        Button btnReport = (Button) mBottomSheetDialog.findViewById(R.id.btnReport);
        btnReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBottomSheetDialog.dismiss();
                onPostAction(postId, isOwnPost);


            }
        });


        mBottomSheetDialog.show();


    }

    /**
     * Cancels any unlike still queued under "UNLIKE" before sending a new one, so repeated taps
     * leave only the latest request.
     */
    public void unlikePost(String url, int postId) {


        MyApplication.getInstance().cancelPendingRequests("UNLIKE");
        String apiUrl = "https://www.inkfeed.example/api/v1/posts/_ID_/unlike";
        apiUrl = apiUrl.replace("_ID_", String.valueOf(postId));

        sendUnlikeRequest(apiUrl, String.valueOf(postId));

    }

    /**
     * Like onShareClick, but it reads the like count and opens the list of users who liked the
     * post. The txtLike text must parse as an integer.
     */
    @Override
    public void onMoreClick(View view) {

        TextView likeCount = (TextView) (view.findViewById(R.id.txtLike));

        if (Integer.valueOf(likeCount.getText().toString()) == 0) {
            onValue("no likes");
        } else {
            Intent intent = new Intent(getActivity(), UsersListActivity.class);
            intent.putExtra("url", "https://www.inkfeed.example/api/v1/posts/_ID_/likes".replace("_ID_", ((TextView) view.findViewById(R.id.post_id)).getText().toString()));
            intent.putExtra("tag", "Likers");
            startActivity(intent);
        }
    }

    @Override
    public void onEditPost(int postId, ViewGroup container) {

        // Resets the shared touch tracker before leaving the list, as the other menu actions below
        // do.
        TouchTracker.getInstance().reset();
        Listing mCurrentItem = adapter.findItem(postId);

        // A getReposted value of "true" blocks editing.
        if (mCurrentItem != null && mCurrentItem.getReposted().equals("true")) {
            onValue("Reposted post cannot be edited");
        } else if (mCurrentItem != null) {
            String title = null, subtitle = null, caption = null;

            if (mCurrentItem != null) {
                title = mCurrentItem.getTitle();
                subtitle = mCurrentItem.getBody();
                String author = mCurrentItem.getOwner().getUsername();


                caption = mCurrentItem.getCaption();

            }


            // Text content reaches the edit screen through the "SELNEZO" preferences under the
            // keys title, body and caption, while styling travels as intent extras below. Each
            // commit writes to disk synchronously.
            preferencesEditor.putString("title", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(title));
            preferencesEditor.commit();
            preferencesEditor.putString("body", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(subtitle));
            preferencesEditor.commit();
            preferencesEditor.putString("caption", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(caption));
            preferencesEditor.commit();


            Intent i = new Intent(getActivity(), NewPostActivityEdit.class);
            i.putExtra("post_id", String.valueOf(mCurrentItem.getPostId()));
            i.putExtra("text_color", String.valueOf(mCurrentItem.getTextColor()));
            i.putExtra("bg_color", String.valueOf(mCurrentItem.getBgColor()));
            i.putExtra("text_size", String.valueOf(mCurrentItem.getTextSize()));
            i.putExtra("text_align", String.valueOf(mCurrentItem.getTextAlign()));
            i.putExtra("font_type", String.valueOf(mCurrentItem.getTextFont()));
            i.putExtra("background_image_url", String.valueOf(mCurrentItem.getBackgroundImageUrl()));
            // The background image id is passed as stored, not through String.valueOf like the
            // other extras.
            i.putExtra("background_image_id", mCurrentItem.getBackgroundImageId());
            i.putExtra("text_bg_color", String.valueOf(mCurrentItem.getTextBgColor()));
            i.putExtra("language", mCurrentItem.getLanguage());
            i.putExtra("post_type", "EDIT");


            startActivity(i);

        }


    }

    /**
     * With a connection, own posts (isOwnPost 1) go to the delete confirmation and all other posts
     * open the report screen with the id as a string.
     */
    @Override
    public void onPostAction(int postId, int isOwnPost) {
        TouchTracker.getInstance().reset();
        if (isNetworkConnected()) {

            if (isOwnPost == 1) {

                showDeleteDialog(postId);


            } else {

                Intent i = new Intent(getActivity(), ReportActivity.class);


                i.putExtra("post_id", String.valueOf(postId));


                startActivity(i);


            }


        } else {
            onValue("No internet connection");
        }
    }

    @Override
    public void onRepostClick(int postId, ViewGroup container) {

        TouchTracker.getInstance().reset();
        // The result is used without a null check, so the adapter must find an item for the given
        // id.
        Listing mCurrentItem = adapter.findItem(postId);
        String postId2 = String.valueOf(mCurrentItem.getPostId());
        showRepostDialog(postId2);

    }

    @Override
    public void onBoostClick(int postId, ViewGroup container) {


        TouchTracker.getInstance().reset();
        // Same lookup and id round trip as onRepostClick, ending in the boost prompt instead.
        Listing mCurrentItem = adapter.findItem(postId);
        String postId2 = String.valueOf(mCurrentItem.getPostId());
        showBoostDialog(postId2);
    }

    /**
     * Builds a web search from the post text. A title of "none" searches the body alone, a body of
     * "none" searches the title alone, and otherwise both are joined with a space. Example: title
     * "Rain" and body "Soft light" become "Rain Soft light", encoded as Rain%20Soft%20light.
     */
    @Override
    public void onSearchClick(int postId, ViewGroup container) {

        TouchTracker.getInstance().reset();
        Listing mCurrentItem = adapter.findItem(postId);
        String title = null, subtitle = null;
        if (mCurrentItem != null) {
            title = mCurrentItem.getTitle();
            subtitle = mCurrentItem.getBody();
        }

        try {
            if (title != null && subtitle != null) {
                if (title.equals("none")) {
                    title = subtitle;


                } else if (!subtitle.equals("none")) {
                    title = title + " " + subtitle;

                }
            } else {
                title = "";
            }

            if (title != null) {

                Uri webpage = Uri.parse("http://www.google.com/#q=" + Uri.encode(title));
                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                startActivity(intent);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Sets the counter before the network check. An offline call still records the requested page,
     * and the FAB later retries that page.
     */
    public void loadPage(int page) {
        this.page = page;

        if (isNetworkConnected()) {
            // Example: page 3 with maxId 900 requests <feedUrl>?page=3&view=list&max_id=900.
            loadNextPage(feedUrl + "?page=" + page + "&view=list&max_id=" + maxId);
        } else {
            setFabVisibility(View.VISIBLE);
            onValue("No internet connection");
        }
    }


    /**
     * Asks for confirmation, checks the connection again at the moment of acceptance, then sends
     * the delete for the post's endpoint.
     */
    public void showDeleteDialog(final int postId) {
        final Dialog deleteDialog = new Dialog(getActivity());
        deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        deleteDialog.setContentView(R.layout.view_dialog_delete);
        Button btnAccept = (Button) deleteDialog.findViewById(R.id.btnAccept);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();

                if (isNetworkConnected()) {
                    String deleteUrl = "https://www.inkfeed.example/api/v1/posts/_ID_";
                    deleteUrl = deleteUrl.replace("_ID_", String.valueOf(postId));
                    sendDeleteRequest(deleteUrl, String.valueOf(postId));
                } else {
                    onValue("No internet connection");
                }


            }
        });
        Button btnReject = (Button) deleteDialog.findViewById(R.id.btnReject);
        btnReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
            }
        });

        deleteDialog.show();


    }


    public void setFabVisibility(int visibilty) {

        fab.setVisibility(visibilty);

    }

    /**
     * Retry entry point for the FAB. It checks the connection first; offline, the FAB stays
     * visible and a message is shown.
     */
    public void onFabClick() {

        if (isNetworkConnected()) {

            setFabVisibility(View.GONE);

            // Page 1 means no later page has loaded yet (or the first one failed), so a full
            // refresh runs; otherwise loadPage is called again with the stored page.
            if (this.page == 1) {


                refreshFeed();

            } else {
                loadPage(this.page);
            }
        } else {
            setFabVisibility(View.VISIBLE);
            onValue("No internet connection");
        }


    }

    /**
     * Request code 1 is the one used by checkPermissionsAndShare. Only the first result, the read
     * permission, decides whether the share dialog opens with the caption kept in pendingPostId.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onValue("Permission granted");
                    showShareDialog(pendingPostId);
                } else {
                    onValue("Permission denied");
                }
                return;
            }
        }
    }


    /**
     * Needs both external storage permissions before opening the share dialog, because saving an
     * image writes to external storage. If either one is missing, both are requested and the
     * dialog opens from onRequestPermissionsResult instead.
     */
    public void checkPermissionsAndShare() {


        String permission1 = Manifest.permission.READ_EXTERNAL_STORAGE;
        String permission2 = Manifest.permission.WRITE_EXTERNAL_STORAGE;


        String permissions[] = {permission1, permission2};


        if (!hasPermissions(getActivity(), permissions)) {


            requestPermissions(permissions, 1);


        } else {

            showShareDialog(pendingPostId);

        }


    }


}
