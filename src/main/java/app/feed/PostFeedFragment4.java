/*
 * Shows a paged list of reposted posts from a feed service in a RecyclerView and handles every
 * action the adapter reports back through RepostAdapter.RepostListener and PostActionListener:
 * like, unlike, delete, repost, nominate, boost, edit, report, share, save and text-to-speech
 * playback. onCreateView starts the first page through refreshFeed and fetchFeed, which build a
 * new RepostAdapter; after that, EndlessScrollListener drives loadPage, loadNextPage and
 * fetchNextPage, which append pages keyed by nextPageId. Each page response is also written to a
 * cache file named profile_reposts_page_N, and like and unlike responses patch is_liked and
 * likes_count in pages 0 to 10 of that cache. A local broadcast receiver registered in onResume
 * refetches the feed or refreshes one post's counts when other screens report changes. User-facing
 * results go through showMessage, which forwards them to the hosting activity's ResultListener.
 */
package app.feed;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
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

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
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
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.feed.adapter.EndlessScrollListener;
import app.feed.adapter.HeartItemAnimator;
import app.feed.adapter.RepostAdapter;
import app.model.Account;
import app.model.Post;
import app.model.UnsplashPhoto;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.CommentsActivity;
import io.mi.ra.kee.ui.activity.NewPostActivityEdit;
import io.mi.ra.kee.ui.activity.NewPostPublishEditActivity;
import io.mi.ra.kee.ui.activity.OtherUserProfile;
import io.mi.ra.kee.ui.activity.ReportActivity;
import io.mi.ra.kee.ui.activity.TrialActivity;
import io.mi.ra.kee.ui.activity.UsersListActivity;
import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.helper.PreferenceStore;
import io.mi.ra.kee.ui.helper.ResultListener;
import io.mi.ra.kee.ui.view.FeedScrollManager;
import io.mi.ra.kee.ui.view.listeners.PostActionListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The fragment plays three callback roles: item actions from the adapter through RepostListener
 * and PostActionListener, and OnRefreshListener for the swipe layout. Many fields below carry
 * state from the start of an action to its asynchronous Volley callback, such as pendingJson,
 * pendingPosition, rootImage and postId. Each of them holds only the values of the latest action
 * that set it.
 */
public class PostFeedFragment4 extends Fragment implements RepostAdapter.RepostListener, PostActionListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Built anew by each successful fetchFeed response and appended to by fetchNextPage, so it is
     * null until the first page has arrived. Callers that use it without a null check rely on that
     * first response having come in.
     */
    public RepostAdapter adapter;
    /**
     * Replaced by the parsed first page in fetchFeed. Later pages are appended inside the adapter
     * through addItems, not to this list.
     */
    public List<Post> posts = new ArrayList<>();
    private String TAG = PostFeedFragment4.class.getSimpleName();
    /**
     * The application's PreferenceStore, assigned in onCreateView before the first fetch. It keeps
     * the feed cache time, the per-page cache times and the refresh flag.
     */
    private PreferenceStore cacheHelper;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    /**
     * Holds the request built most recently by fetchFeed, fetchNextPage, fetchCommentsCount,
     * requestDeletePost or fetchLikesCount. Each of those calls overwrites it.
     */
    private JsonObjectRequest feedRequest;
    /**
     * Read once in onCreateView. The like and unlike requests send this stored copy in their
     * authtoken header, while the other requests read the token from the helper each time they
     * build headers.
     */
    private String authToken;
    /**
     * Starts as the url argument set by newInstance. The broadcast receiver may replace it after a
     * profile or post edit.
     */
    private String feedUrl;
    /**
     * Page counter used to name cache files. It is 0 for the first page, raised by fetchNextPage
     * and set by loadPage, and reloadFeedFromStart puts it back to 0.
     */
    private int pageNo = 0;
    /**
     * Cursor for paging. After each parse it holds the reposting_id of the last post in that
     * response, and loadNextPage sends it as page_id.
     */
    private int nextPageId = 0;
    /**
     * Adapter position removed after a successful delete. onCommentClick sets it before the
     * context menu opens.
     */
    private int pendingPosition;
    /**
     * The host context cast in onAttach. It stays null when the host does not implement
     * ResultListener, and showMessage then does nothing.
     */
    private ResultListener callbacks;
    private FloatingActionButton fab;
    private FloatingActionButton stopAudioButton;
    /**
     * Request body shared by like, unlike, delete, nominate and repost. Each of them overwrites it
     * just before building its request.
     */
    private org.json.JSONObject pendingJson;
    CallbackManager callbackManager;
    ShareDialog shareDialog;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Only the dialog from the latest showProgress call is kept here, so hideProgress can dismiss
     * that one alone.
     */
    private ProgressDialog progressDialog;
    private String commentsCount;
    private String likesCount;
    private int liked;
    private FrameLayout rootImage;
    private FirebaseAnalytics analytics;
    private String postId;
    private String caption;
    private String shareHeader;
    /**
     * True when the shared post's author username equals the signed-in user's. It selects the
     * share layout that has the extra edit item.
     */
    private boolean isOwnPost = false;
    /**
     * The value passed to onShareClick. The share dialog's edit item uses it to look the post up
     * again with findItemById.
     */
    private int selectedPosition;
    private String username;
    private String lastCacheTime;

    /**
     * A new player is made for each playback in startAudioPlayback; stopAudio and onStop release
     * it and set the field back to null.
     */
    private MediaPlayer mediaPlayer;
    private String audioUrl;
    /**
     * Starts true, so the first playAudio call is allowed to send a request.
     */
    private boolean audioIdle = true;
    /**
     * Handles the LocalBroadcast action registered in onResume. The message extra is compared
     * without a null check, so every broadcast on this action is expected to carry it.
     * message_list is optional and is tested separately below.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            String messageList = intent.getStringExtra("message_list");

            // A profile or post edit somewhere else: rebuild feedUrl and refetch the first page,
            // but only when online.
            if (message.equals("editProfile")
                    || message.equals("editPhoto")
                    || message.equals("postEdit")) {
                // The username is read from the helper again on every such broadcast rather than
                // taken from a field.
                username = MyApplication.getInstance().getHelper().getUser().getUsername();
                feedUrl = "https://api.versebook.example/prod/repost".replace("_ID_", username);

                if (isNetworkConnected()) {
                    fetchFeed(feedUrl);
                }
            } else if (message.equals("postDeletedUserPost")) {
                String postId = intent.getStringExtra("post_id");
                if (adapter != null) {
                    // notifyDataSetChanged after the removal redraws every row, not just the
                    // removed one.
                    adapter.removeItemById(Integer.valueOf(postId));
                    adapter.notifyDataSetChanged();
                }
            } else if (message.equals("postComment")) {
                String postId = intent.getStringExtra("post_id");
                if (isNetworkConnected()) {
                    MyApplication.getInstance().cancelPendingRequests("USER_POST_LIST");
                    fetchCommentsCount("https://api.versebook.example/prod/viewpost".replace("_ID_", postId), postId);
                }
            }
            // This check runs independently of the branches above. broadcastPostLiked sets
            // message_list to none, so the like broadcasts this fragment sends itself match none
            // of the branches here.
            if (messageList != null && messageList.equals("postLikeList")) {
                String postId = intent.getStringExtra("post_id");
                if (isNetworkConnected()) {
                    // fetchCommentsCount and fetchLikesCount use the same USER_POST_LIST tag.
                    // Cancelling it here therefore also drops a pending comments-count request,
                    // and the comments branch above drops a pending likes-count request.
                    MyApplication.getInstance().cancelPendingRequests("USER_POST_LIST");
                    fetchLikesCount("https://api.versebook.example/prod/viewpost".replace("_ID_", postId), postId);
                }
            }
        }
    };

    /**
     * Sends the unlike POST with the shared pendingJson body. On success 1 it broadcasts the
     * change and patches every cached page through markPostUnlikedInCache. When error is true,
     * only the server message is shown.
     */
    private void unlikePost(String requestURL, final String postId) {
        try {
            // post_id and the token go into the text without quotes, so they are parsed as JSON
            // numbers. A JSONException here is only logged, and the request below then uses
            // whatever pendingJson holds.
            pendingJson = new org.json.JSONObject("{\"post_id\": " + postId + ", \"primary_user_id\": " + MyApplication.getInstance().getHelper().getUser().getAuthToken() + " }");
        } catch (org.json.JSONException e) {
            Log.d("unlike_test", e.toString());
        }
        Log.d("unlike_test", pendingJson.toString());

        Request<org.json.JSONObject> request = new JsonObjectRequest(Request.Method.POST, requestURL, pendingJson, new Response.Listener<org.json.JSONObject>() {
            @Override
            public void onResponse(org.json.JSONObject response) {
                if (response != null) {
                    try {
                        if (!response.getBoolean("error")) {
                            int success = response.getInt("success");
                            if (success == 1) {

                                // The broadcast has no direction, so a like and an unlike send the
                                // same extras.
                                broadcastPostLiked(postId);
                                // update the post in every cached page
                                for (int i = 0; i <= 10; i++) {
                                    // Cache pages 0 to 10 are visited, eleven files in all.
                                    // readCache returns null for a page that was never written,
                                    // and that page is skipped. Each existing file is read twice:
                                    // once to test for it and once to parse it.
                                    if (readCache("profile_reposts_page_" + i) != null) {
                                        org.json.JSONObject cacheRes = new org.json.JSONObject(readCache("profile_reposts_page_" + i));
                                        markPostUnlikedInCache(cacheRes, Integer.valueOf(postId), i);
                                    }
                                }

                            }
                        } else {
                            // With error true, no cache page is touched and only the server's
                            // message is shown.
                            String message = response.getString("message");
                            showMessage(message);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                List<Post> posts1 = PostFeedFragment4.this.posts;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Every request in this fragment handles errors the same way. A response body is
                // decoded as UTF-8 JSON and its message is shown only when error is true. Without
                // a body, the Volley error class picks a fixed text. A body that fails to decode
                // or parse is dropped silently, and a null error does nothing.
                if (error == null)
                    return;
                if (error.networkResponse != null) {
                    try {
                        String body = new String(error.networkResponse.data, "utf-8");
                        org.json.JSONObject object = new org.json.JSONObject(body);
                        if (object.getBoolean("error")) {
                            showMessage(object.getString("message"));
                        }
                    } catch (org.json.JSONException e) {
                    } catch (UnsupportedEncodingException e) {
                    }
                } else if (error instanceof NetworkError) {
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
        }) {
            // Uses the authToken field read in onCreateView, not a fresh read from the helper.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("authtoken", authToken);
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }
        };
        // setShouldCache(false) keeps Volley from storing or serving this response from its HTTP
        // cache. The fragment's own file cache is separate from it.
        request.setShouldCache(false);
        // Tagged UNLIKE, so unlikeRequest can cancel an unlike that is still pending before it
        // sends a new one.
        MyApplication.getInstance().addToRequestQueue(request, "UNLIKE");
    }

    /**
     * Tells other screens that a post was removed. This fragment's receiver handles
     * postDeletedUserPost, not postDeleted, so it does not act on its own broadcast and the row is
     * not removed twice.
     */
    private void broadcastPostDeleted(String postId) {
        Intent postLiked = new Intent("LocalBroadcast");
        postLiked.putExtra("message", "postDeleted");
        postLiked.putExtra("post_id", postId);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(postLiked);
    }

    /**
     * Sent after a successful like or unlike. message_list is set to none, so receivers that test
     * it for postLikeList skip this broadcast.
     */
    private void broadcastPostLiked(String postId) {
        Intent postLiked = new Intent("LocalBroadcast");
        postLiked.putExtra("message", "postLike");
        postLiked.putExtra("message_list", "none");
        postLiked.putExtra("post_id", postId);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(postLiked);
    }

    /**
     * When online, shows the spinner and fetches the first page. Offline, it stops the spinner and
     * shows the fab, so the user can retry through onFabClick.
     */
    private void refreshFeed() {
        if (isNetworkConnected()) {
            refreshLayout.setRefreshing(true);
            fetchFeed(feedUrl);
        } else {
            refreshLayout.setRefreshing(false);
            showMessage("No internet connection");
            setFabVisibility(View.VISIBLE);
        }
    }

    /**
     * Requests the page that follows nextPageId. The ampersand starts a new query parameter only
     * if feedUrl already has a query string; fetchNextPage then adds primary_user_id. With
     * nextPageId 57, the URL gains page_id=57 before that parameter.
     */
    private void loadNextPage() {
        if (isNetworkConnected()) {
            String url = feedUrl + "&page_id=" + nextPageId;
            fetchNextPage(url);
        } else {
            setFabVisibility(View.VISIBLE);
            showMessage("No internet connection");
        }
    }

    /**
     * Finds post_id in one cached page, sets is_liked to 1, adds one to likes_count and rewrites
     * that page file. A likes_count of 4 becomes 5 in the cache. The in-memory list is not changed
     * here.
     */
    private void markPostLikedInCache(final org.json.JSONObject respose, int post_id, int cache_page_no) {
        org.json.JSONArray jsonArray = respose.getJSONArray("posts");

        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                org.json.JSONObject post = jsonArray.getJSONObject(i);
                if (post != null && post.getInt("post_id") == post_id) {
                    Log.d("cache_data", "Found post with post id : " + post_id + " in cache with page no. : "
                            + cache_page_no + " editing is_liked to 1");
                    post.put("is_liked", 1); // update value with is_liked.
                    if (post.optString("likes_count") != null) {
                        // Integer.valueOf throws NumberFormatException when likes_count is empty
                        // or not a decimal. The catch in requestLike then ends the loop over
                        // pages, and later pages keep their old values.
                        int likes_count = Integer.valueOf(post.optString("likes_count"));
                        post.put("likes_count", likes_count + 1); // update value with likes_count + 1.
                    }
                    // write the cache.
                    try {
                        // Runs inside the loop, so the file is written again after every match.
                        // The page number is the one the caller read the JSON from, so the data
                        // goes back to the same file.
                        writeCache(respose.toString(), "profile_reposts_page_" + cache_page_no);
                    } catch (IOException e) {
                        Log.d("cache_data", e.toString());
                    }
                }
            }
        }
    }

    /**
     * Same steps as markPostLikedInCache for an unlike: is_liked becomes 0 and likes_count drops
     * by one, never below 0. A count of 3 becomes 2, and 0 stays 0.
     */
    private void markPostUnlikedInCache(final org.json.JSONObject respose, int post_id, int cache_page_no) {
        org.json.JSONArray jsonArray = respose.getJSONArray("posts");

        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                org.json.JSONObject post = jsonArray.getJSONObject(i);
                if (post != null && post.getInt("post_id") == post_id) {
                    Log.d("cache_data", "Found post with post id : " + post_id + " in cache with page no. : "
                            + cache_page_no + " editing is_liked to 0");
                    post.put("is_liked", 0); // update value with is_liked.
                    if (post.optString("likes_count") != null) {
                        int likes_count = Integer.valueOf(post.optString("likes_count"));
                        // The lower bound keeps a cached count from going negative when the cache
                        // was already at 0.
                        if (likes_count > 0)
                            post.put("likes_count", likes_count - 1); // update value with likes_count - 1.
                    }
                    // write the cache.
                    try {
                        writeCache(respose.toString(), "profile_reposts_page_" + cache_page_no);
                    } catch (IOException e) {
                        Log.d("cache_data", e.toString());
                    }
                }
            }
        }
    }

    //Checking permission for storage
    public static boolean hasPermissions(Context context, String... permissions) {
        // Returns false at the first permission that is not granted. A null context, a null array
        // or an empty array all return true, so in those cases checkPermissionAndSave goes
        // straight to saving.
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
     * onCreateView disables pull-to-refresh, so this only stops the spinner and loads nothing.
     */
    @Override
    public void onRefresh() {
        refreshLayout.setRefreshing(false);
    }

    /**
     * Reports false when the fragment has no activity. Actions guarded by this check then show No
     * internet connection or do nothing while the fragment is detached.
     */
    private boolean isNetworkConnected() {
        boolean connected = false;
        if (getActivity() != null) {
            ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo nInfo = cm.getActiveNetworkInfo();
            connected = nInfo != null && nInfo.isConnected();
        }
        return connected;
    }

    /**
     * The only place the url argument is set. onCreateView reads it through getArguments, so a
     * fragment made without this factory has no bundle to read.
     */
    public static PostFeedFragment4 newInstance(String value) {
        PostFeedFragment4 feedFragment = new PostFeedFragment4();
        Bundle bundle = new Bundle();
        bundle.putString("url", value);
        feedFragment.setArguments(bundle);
        return feedFragment;
    }

    /**
     * Turns a feed response into Post objects. With error true it shows the server message and
     * returns an empty list; a success value other than 1 returns an empty list with no message.
     * As a side effect, nextPageId ends as the last post's reposting_id, and an empty posts array
     * leaves it unchanged. A required key read with getInt throws JSONException and aborts the
     * whole page.
     */
    private List<Post> parseFeedPosts(org.json.JSONObject response) throws org.json.JSONException {
        List<Post> posts = new ArrayList<>();
        Log.d(TAG, response.toString());

        if (!response.getBoolean("error")) {
            int success = response.getInt("success");
            if (success == 1) {
                org.json.JSONArray jPosts = response.getJSONArray("posts");
                for (int i = 0; i < jPosts.length(); i++) {

                    org.json.JSONObject jPost = jPosts.getJSONObject(i);
                    org.json.JSONObject user = jPosts.getJSONObject(i).getJSONObject("user");

                    // The Account comes from the nested user object. A missing user object or
                    // user_id throws and ends the parse of this page.
                    Account account = new Account(user.optString("username"), user.getInt("user_id"), user.optString("photo"));
                    Post post = new Post(
                            jPost.optString("title"),
                            jPost.optString("body"),
                            jPost.optString("timestamp"),
                            jPost.getInt("post_id"),
                            jPost.optString("caption"),
                            jPost.optString("comment_view_text"),
                            account,
                            jPost.getInt("text_color"),
                            jPost.getInt("bg_color"),
                            jPost.getInt("text_align"),
                            jPost.getInt("text_size"),
                            jPost.optString("text_font"),
                            jPost.getInt("is_liked"),
                            jPost.optString("likes_count"),
                            jPost.optString("comments_count"),
                            jPost.optString("background_image_url"),
                            jPost.optString("background_image_id")
                    );
                    post.setReposted(jPost.optString("reposted"));
                    post.setLanguage(jPost.optString("language"));
                    post.setRepostsCount(jPost.optString("reposts_count"));
                    post.setRepostedByUsername(jPost.optString("reposted_by_username"));
                    // text_bg_color is read with getInt, so a post without it fails the whole
                    // page.
                    post.setTextBgColor(jPost.getInt("text_bg_color"));
                    // optString gives an empty string when unsplash_photo is absent. That selects
                    // the placeholder photo below, so later getters such as those in
                    // onPostEditClick always find a photo object.
                    if (!jPost.optString("unsplash_photo").toString().equals("")) {
                        org.json.JSONObject mUnsplashPhoto = jPosts.getJSONObject(i).getJSONObject("unsplash_photo");
                        UnsplashPhoto unsplashPhoto = new UnsplashPhoto(mUnsplashPhoto.optString("unsplash_id"),
                                mUnsplashPhoto.optString("photo_link"), mUnsplashPhoto.optString("photographer_name"),
                                mUnsplashPhoto.optString("photographer_link"));
                        post.setUnsplashPhoto(unsplashPhoto);
                    } else {
                        // Four empty strings stand for no photo.
                        UnsplashPhoto unsplashPhoto = new UnsplashPhoto("", "", "", "");
                        post.setUnsplashPhoto(unsplashPhoto);
                    }

                    posts.add(post);
                    // Overwritten for every post, so only the last post's value survives. That
                    // value is the cursor for the next page request.
                    nextPageId = jPost.getInt("reposting_id");
                }
            }
        } else {
            String message = response.getString("message");
            showMessage(message);
        }

        return posts;
    }

    /**
     * Same mapping as parseFeedPosts, without the response log, and used for the pages after the
     * first. It also moves nextPageId forward to this page's last reposting_id.
     */
    private List<Post> parseCachedPosts(final org.json.JSONObject response) throws org.json.JSONException {
        List<Post> posts = new ArrayList<>();
        if (!response.getBoolean("error")) {
            int success = response.getInt("success");
            if (success == 1) {
                org.json.JSONArray jPosts = response.getJSONArray("posts");
                for (int i = 0; i < jPosts.length(); i++) {
                    org.json.JSONObject jPost = jPosts.getJSONObject(i);
                    org.json.JSONObject user = jPosts.getJSONObject(i).getJSONObject("user");
                    Account account = new Account(user.optString("username"), user.getInt("user_id"), user.optString("photo"));
                    Post post = new Post(
                            jPost.optString("title"),
                            jPost.optString("body"),
                            jPost.optString("timestamp"),
                            jPost.getInt("post_id"),
                            jPost.optString("caption"),
                            jPost.optString("comment_view_text"),
                            account,
                            jPost.getInt("text_color"),
                            jPost.getInt("bg_color"),
                            jPost.getInt("text_align"),
                            jPost.getInt("text_size"),
                            jPost.optString("text_font"),
                            jPost.getInt("is_liked"),
                            jPost.optString("likes_count"),
                            jPost.optString("comments_count"),
                            jPost.optString("background_image_url"),
                            jPost.optString("background_image_id")
                    );
                    post.setReposted(jPost.optString("reposted"));
                    post.setLanguage(jPost.optString("language"));
                    post.setRepostsCount(jPost.optString("reposts_count"));
                    post.setRepostedByUsername(jPost.optString("reposted_by_username"));
                    post.setTextBgColor(jPost.getInt("text_bg_color"));

                    if (!jPost.optString("unsplash_photo").toString().equals("")) {
                        org.json.JSONObject mUnsplashPhoto = jPosts.getJSONObject(i).getJSONObject("unsplash_photo");
                        UnsplashPhoto unsplashPhoto = new UnsplashPhoto(mUnsplashPhoto.optString("unsplash_id"),
                                mUnsplashPhoto.optString("photo_link"), mUnsplashPhoto.optString("photographer_name"),
                                mUnsplashPhoto.optString("photographer_link"));
                        post.setUnsplashPhoto(unsplashPhoto);
                    } else {
                        UnsplashPhoto unsplashPhoto = new UnsplashPhoto("", "", "", "");
                        post.setUnsplashPhoto(unsplashPhoto);
                    }
                    posts.add(post);
                    nextPageId = jPost.getInt("reposting_id");
                }
            }
        } else {
            String message = response.getString("message");
            showMessage(message);
        }
        return posts;
    }

    /**
     * Returns the comments_count of the single post object under posts, or null when the response
     * reports an error. fetchCommentsCount skips the adapter update when it gets null.
     */
    private String parseCommentsCount(org.json.JSONObject response) throws org.json.JSONException {
        String commentsCount = null;
        if (!response.getBoolean("error")) {
            org.json.JSONObject postJson = response.optJSONObject("posts");
            commentsCount = postJson.optString("comments_count");
        } else {
            String message = response.getString("message");
            showMessage(message);
        }
        return commentsCount;
    }

    /**
     * Stores is_liked and likes_count in the liked and likesCount fields, then pushes both to the
     * adapter row with that post id and redraws the whole list.
     */
    private void updateLikeCount(org.json.JSONObject response, String postId) throws org.json.JSONException {
        if (!response.getBoolean("error")) {
            org.json.JSONObject postJson = response.optJSONObject("posts");
            liked = postJson.getInt("is_liked");
            likesCount = postJson.optString("likes_count");
            if (likesCount != null) {
                // postId must be a decimal integer string, or Integer.valueOf throws.
                // fetchLikesCount catches that and prints it.
                adapter.updateRepostInfo(Integer.valueOf(postId), likesCount, liked);
                adapter.notifyDataSetChanged();
            }
        } else {
            String message = response.getString("message");
            showMessage(message);
        }
    }

    /**
     * Builds a new player for audioUrl and prepares it asynchronously behind a progress dialog the
     * user cannot cancel. prepareAsync returns at once. Later, onPrepared starts playback, shows
     * the stop button and closes the dialog, and onCompletion calls stopAudio to release the
     * player and reset audioIdle.
     */
    private void startAudioPlayback() {
        showProgress("Please wait while we play your musical poetry");
        // STREAM_MUSIC sends playback to the media volume stream.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // An IOException from setDataSource or prepareAsync closes the dialog and releases the
        // player through stopAudio, which also sets audioIdle back to true.
        try {
            mediaPlayer.setDataSource(audioUrl);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            hideProgress();
            stopAudio();
            return;
        }
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mediaPlayer.start();
                stopAudioButton.setVisibility(View.VISIBLE);
                hideProgress();
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                stopAudio();
            }
        });
    }

    /**
     * Cleans the title, body and caption, asks the text-to-speech endpoint for an audio URL, and
     * hands that URL to startAudioPlayback. The response handler and the error listener run later
     * on the main thread.
     */
    private void requestAudio(String title, String body, String caption, String postId) {
        audioUrl = "";
        // audioIdle goes false before the request is sent. Only the error listener, an exception
        // in the response handler or in opening the source, or stopAudio set it back, and
        // playAudio will not start another request until then.
        audioIdle = false;
        // Shown before any request is sent, so it also appears when the request later fails.
        showMessage("Playing musical post");
        // "none", compared ignoring case after escapeHtml4, marks an absent part, which becomes an
        // empty string.
        if (org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(title.trim()).equalsIgnoreCase("none")) {
            title = "";
        } else {
            // HTML entities are decoded first. Then every character other than letters, digits,
            // space, period, straight or curly apostrophe, question mark and comma becomes a
            // space. Hi! there becomes Hi  there, with two spaces. Trim runs before the
            // replacement, so spaces it creates at the ends stay.
            title = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(title).trim().replaceAll("[^ .’'?,a-zA-Z0-9]", " ");
        }
        if (org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(caption.trim()).equalsIgnoreCase("none")) {
            caption = "";
        } else {
            // Hashtags and mentions, meaning # or @ followed by letters, digits or underscores,
            // are removed before trimming and filtering. Rain #poem @user becomes Rain.
            String captionNoHashTag = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(caption).replaceAll("(\\#[a-zA-Z0-9_]+\\b)|(\\@[a-zA-Z0-9_]+\\b)", "");
            Log.d("nohashtag", captionNoHashTag);
            caption = captionNoHashTag.trim().replaceAll("[^ .’'?,a-zA-Z0-9]", " ");
            logCharCount(caption);
        }
        // Same test as for the title and caption, written negated: any body except none is
        // cleaned, and none becomes empty.
        if (!(org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(body.trim()).equalsIgnoreCase("none"))) {
            body = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(body).trim().replaceAll("[^ .’'?,a-zA-Z0-9]", " ");
            Log.d("BodyForAudio", body);
            logCharCount(body);
        } else {
            body = "";
        }

        Log.d(TAG, "title = " + title + " body = " + body + " caption = " + caption);

        Uri.Builder buildURL = Uri.parse("https://tts.versebook.example/prod/steve").buildUpon();
        // The parts are joined as caption, title and body with two periods between each. With all
        // three absent, str is four periods.
        buildURL.appendQueryParameter("str", caption + ".." + title + ".." + body);
        buildURL.appendQueryParameter("speaker", "Amy");
        buildURL.appendQueryParameter("style", "conversational");
        buildURL.appendQueryParameter("rate", "80");
        buildURL.appendQueryParameter("bkmus", "Chill");
        buildURL.appendQueryParameter("octave", "0");
        buildURL.appendQueryParameter("post_id", postId);
        // The signed-in user's auth token is sent as the user_id query parameter.
        buildURL.appendQueryParameter("user_id", String.valueOf(MyApplication.getInstance().getHelper().getUser().getAuthToken()));

        Request<org.json.JSONObject> request = new JsonObjectRequest(Request.Method.GET, buildURL.toString(), new Response.Listener<org.json.JSONObject>() {
            @Override
            public void onResponse(org.json.JSONObject response) {
                try {
                    Log.d("audio_response", response.toString());
                    // Any backslash left in the returned url is removed. Without a url key,
                    // audioUrl stays empty and playback is still attempted with it.
                    if (response.has("url"))
                        audioUrl = response.getString("url").replace("\\", "");
                    else
                        audioUrl = "";
                    startAudioPlayback();
                } catch (Exception e) {
                    e.printStackTrace();
                    audioIdle = true;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                audioIdle = true;
                if (error == null)
                    return;
                Log.d(TAG, error.toString());
                if (error.networkResponse != null) {
                    try {
                        String body = new String(error.networkResponse.data, "utf-8");
                        org.json.JSONObject object = new org.json.JSONObject(body);
                        if (object.getBoolean("error")) {
                            showMessage(object.getString("message"));
                        }
                    } catch (org.json.JSONException e) {
                    } catch (UnsupportedEncodingException e) {
                    }
                } else if (error instanceof NetworkError) {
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
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }
        };
        // Zero initial timeout and zero retries, so Volley makes a single attempt and a slow or
        // failed synthesis is never requested twice.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, "AUDIO");
    }

    /**
     * Loads the first page. It shows the spinner, hides the fab and adds primary_user_id to
     * requestURL. On success the raw response is cached as page pageNo and a new adapter replaces
     * the old one, so the list starts over from the top. On failure the fab comes back for a
     * retry.
     */
    private void fetchFeed(String requestURL) {
        refreshLayout.setRefreshing(true);
        setFabVisibility(View.GONE);
        Uri.Builder buildURL = Uri.parse(requestURL).buildUpon();
        buildURL.appendQueryParameter("primary_user_id", String.valueOf(MyApplication.getInstance().getHelper().getUser().getAuthToken()));

        feedRequest = new JsonObjectRequest(Request.Method.GET, buildURL.toString(), new Response.Listener<org.json.JSONObject>() {
            @Override
            public void onResponse(org.json.JSONObject response) {
                refreshLayout.setRefreshing(false);
                //write cache to file , cache datetime to share preference
                try {
                    // Times use day-month-year and 24-hour time. loadPage and onCreateView parse
                    // stored times with the same pattern, so changing it here alone would make
                    // their parse throw ParseException.
                    SimpleDateFormat ft =
                            new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                    lastCacheTime = ft.format(new Date());
                    cacheHelper.setFeedCacheTime(lastCacheTime); //pref cache time
                    // The response is cached before it is parsed, so a reply with error true is
                    // cached too. writeCache uses writeUTF, which throws for text over 65535
                    // encoded bytes. That failure is only printed, and the list is still built.
                    writeCache(response.toString(), "profile_reposts_page_" + pageNo); //write cache
                    Log.d("cache_data", "Cached data for profile_reposts_page_" + pageNo + " Length of data : " + getCacheSizeKb("profile_reposts_page_" + pageNo) + "KB");

                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (response != null) {
                    try {
                        // parseFeedPosts always returns a list, so the adapter is rebuilt even for
                        // an empty or error reply, and the list then shows no rows.
                        posts = parseFeedPosts(response);
                        if (posts != null) {
                            // The fragment is passed both as the constructor listener and through
                            // setListener. The old adapter and its rows are dropped.
                            adapter = new RepostAdapter(getActivity(), posts, PostFeedFragment4.this);
                            adapter.setListener(PostFeedFragment4.this);

                            recyclerView.setAdapter(adapter);

                            // setOnScrollListener keeps a single listener in its own slot, apart
                            // from those added through addOnScrollListener. The
                            // EndlessScrollListener from onCreateView therefore keeps working, and
                            // repeated fetches replace this forwarder instead of stacking copies.
                            recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                                @Override
                                public void onScrolled(RecyclerView recyclerView, int dX, int dY) {
                                    FeedScrollManager.getInstance().onScrolled(recyclerView, dX, dY);
                                }
                            });
                            recyclerView.setItemAnimator(new HeartItemAnimator());

                        }
                    } catch (org.json.JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Fab and spinner are reset before the null check, so even a null error leaves the
                // screen ready for a retry.
                setFabVisibility(View.VISIBLE);
                refreshLayout.setRefreshing(false);
                if (error == null)
                    return;
                if (error.networkResponse != null) {
                    try {
                        String body = new String(error.networkResponse.data, "utf-8");
                        org.json.JSONObject object = new org.json.JSONObject(body);
                        if (object.getBoolean("error")) {
                            showMessage(object.getString("message"));
                        }
                    } catch (org.json.JSONException e) {
                    } catch (UnsupportedEncodingException e) {
                    }
                } else if (error instanceof NetworkError) {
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
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                return headers;
            }
        };
        // The first timeout is 5000 ms, with up to 2 retries and backoff 2. Volley adds timeout
        // times the multiplier after each failure, so the three attempts wait 5000, 15000 and
        // 45000 ms.
        feedRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2f));
        feedRequest.setShouldCache(false);
        // Added without a tag, unlike the like, unlike, audio and count requests.
        MyApplication.getInstance().addToRequestQueue(feedRequest);
    }


    /**
     * Appends the page at requestURL. pageNo is raised before the request is sent, and the
     * response is cached under the number before that raise: pageNo - 1, or 0 when pageNo is 0.
     * Parsed posts go to the existing adapter through addItems, so fetchFeed must have built the
     * adapter first.
     */
    private void fetchNextPage(String requestURL) {
        refreshLayout.setRefreshing(true);
        pageNo = pageNo + 1;
        setFabVisibility(View.GONE);
        Uri.Builder buildURL = Uri.parse(requestURL).buildUpon();
        buildURL.appendQueryParameter("primary_user_id", String.valueOf(MyApplication.getInstance().getHelper().getUser().getAuthToken()));
        feedRequest = new JsonObjectRequest(Request.Method.GET, buildURL.toString(), new Response.Listener<org.json.JSONObject>() {
            @Override
            public void onResponse(org.json.JSONObject response) {
                refreshLayout.setRefreshing(false);

                try {
                    // For example, loadPage(3) sets pageNo to 3 and this method raises it to 4.
                    // The response is then written as profile_reposts_page_3, and its time is
                    // stored for page 3.
                    int page;
                    if (pageNo == 0)
                        page = pageNo;
                    else
                        page = pageNo - 1;

                    // Only cache files 0 to 10 are written, which matches the loops in requestLike
                    // and unlikePost that patch cached likes. Later pages are shown but not
                    // cached.
                    if (page <= 10) {
                        writeCache(response.toString(), "profile_reposts_page_" + page);
                        Log.d("cache_data", "Cached data for profile_reposts_page_" + page + " Length of data : " + getCacheSizeKb("profile_reposts_page_" + page) + "KB");
                        SimpleDateFormat ft =
                                new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                        lastCacheTime = ft.format(new Date());

                        cacheHelper.setPageCacheTime(lastCacheTime, page);
                        Log.d("cache_data", "Storing cache time : " + lastCacheTime + " for page : profile_reposts_page_" + page);
                        Log.d("cache_data", "response length : " + response.toString().length() / 1024 + "KB");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (response != null) {
                    try {
                        // parseCachedPosts also moves nextPageId to this page's last reposting_id,
                        // so the next loadPage continues after it.
                        List<Post> posts1 = parseCachedPosts(response);
                        if (posts1 != null) {
                            // addItems appends to the adapter's own list. The posts field still
                            // holds only the first page.
                            adapter.addItems(posts1);
                            recyclerView.setItemAnimator(new HeartItemAnimator());
                        }
                    } catch (org.json.JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                setFabVisibility(View.VISIBLE);
                refreshLayout.setRefreshing(false);
                if (error == null)
                    return;
                if (error.networkResponse != null) {
                    try {
                        String body = new String(error.networkResponse.data, "utf-8");
                        org.json.JSONObject object = new org.json.JSONObject(body);
                        if (object.getBoolean("error")) {
                            showMessage(object.getString("message"));
                        }
                    } catch (org.json.JSONException e) {
                    } catch (UnsupportedEncodingException e) {
                    }
                } else if (error instanceof NetworkError) {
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
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                return headers;
            }
        };
        feedRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2f));
        feedRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(feedRequest);
    }


    /**
     * Sends the like POST with the user id, username and photo. On success 1 it broadcasts the
     * change and patches cached pages 0 to 10 through markPostLikedInCache.
     */
    private void requestLike(String requestURL, final String postId) {
        try {
            // post_id is quoted here and so goes out as a JSON string, while unlikePost,
            // requestDeletePost and nominatePost send it unquoted as a number. A double quote
            // inside the username or photo makes this parse throw, and the error is only logged.
            pendingJson = new org.json.JSONObject("{\"post_id\": \"" + postId + "\", \"primary_user_id\": " + MyApplication.getInstance().getHelper().getUser().getAuthToken() + ", \"username\": \"" + MyApplication.getInstance().getHelper().getUser().getUsername() + "\", \"photo\": \"" + MyApplication.getInstance().getHelper().getUser().getPhoto() + "\" }");
        } catch (org.json.JSONException e) {
            Log.d("like_test", e.toString());
        }
        Log.d("like_test", pendingJson.toString());

        Request<org.json.JSONObject> request = new JsonObjectRequest(Request.Method.POST, requestURL, pendingJson, new Response.Listener<org.json.JSONObject>() {
            @Override
            public void onResponse(org.json.JSONObject response) {
                if (response != null) {
                    try {
                        if (!response.getBoolean("error")) {
                            int success = response.getInt("success");
                            if (success == 1) {

                                broadcastPostLiked(postId);
                                // update the post in every cached page
                                for (int i = 0; i <= 10; i++) {
                                    if (readCache("profile_reposts_page_" + i) != null) {
                                        org.json.JSONObject cacheRes = new org.json.JSONObject(readCache("profile_reposts_page_" + i));
                                        markPostLikedInCache(cacheRes, Integer.valueOf(postId), i);
                                    }
                                }
                            }
                        } else {
                            String message = response.getString("message");
                            showMessage(message);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                List<Post> posts1 = PostFeedFragment4.this.posts;

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error == null)
                    return;
                if (error.networkResponse != null) {
                    try {
                        String body = new String(error.networkResponse.data, "utf-8");
                        org.json.JSONObject object = new org.json.JSONObject(body);
                        if (object.getBoolean("error")) {
                            showMessage(object.getString("message"));
                        }
                    } catch (org.json.JSONException e) {
                    } catch (UnsupportedEncodingException e) {
                    }
                } else if (error instanceof NetworkError) {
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
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("authtoken", authToken);
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }
        };
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, "LIKE");
    }

    /**
     * Fetches a single post's data and updates only its comments count in the adapter. The request
     * shares the USER_POST_LIST tag with fetchLikesCount.
     */
    private void fetchCommentsCount(String requestURL, final String postId) {
        Uri.Builder buildURL = Uri.parse(requestURL).buildUpon();
        buildURL.appendQueryParameter("post_id", postId);
        buildURL.appendQueryParameter("primary_user_id", String.valueOf(MyApplication.getInstance().getHelper().getUser().getAuthToken()));

        feedRequest = new JsonObjectRequest(Request.Method.GET, buildURL.toString(), new Response.Listener<org.json.JSONObject>() {
            @Override
            public void onResponse(org.json.JSONObject response) {
                if (response != null) {
                    try {
                        commentsCount = parseCommentsCount(response);
                    } catch (Exception e) {
                        e.printStackTrace();
                        commentsCount = null;
                    }
                }
                // A null count, from a server error or a parse failure, leaves the adapter
                // untouched.
                if (commentsCount != null) {
                    if (adapter != null) {
                        adapter.updateCaption(Integer.valueOf(postId), commentsCount);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error == null)
                    return;
                if (error.networkResponse != null) {
                    try {
                        String body = new String(error.networkResponse.data, "utf-8");
                        org.json.JSONObject object = new org.json.JSONObject(body);
                        if (object.getBoolean("error")) {
                            showMessage(object.getString("message"));
                        }
                    } catch (org.json.JSONException e) {
                    } catch (UnsupportedEncodingException e) {
                    }
                } else if (error instanceof NetworkError) {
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
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                return headers;
            }
        };
        feedRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2f));
        feedRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(feedRequest, "USER_POST_LIST");
    }


    /**
     * Posts the delete with post_id and the user id. On success 1 it removes the row at
     * pendingPosition rather than looking the post up by id, so pendingPosition must still point
     * at the deleted post's row when the response arrives.
     */
    private void requestDeletePost(String requestURL, final String postId) {
        try {
            pendingJson = new org.json.JSONObject("{\"post_id\": " + postId + ", \"primary_user_id\": " + MyApplication.getInstance().getHelper().getUser().getAuthToken() + " }");
        } catch (org.json.JSONException e) {
            Log.d("delete_repost_test", e.toString());
        }
        Log.d("delete_repost_test", pendingJson.toString());

        feedRequest = new JsonObjectRequest(Request.Method.POST, requestURL, pendingJson, new Response.Listener<org.json.JSONObject>() {
            @Override
            public void onResponse(org.json.JSONObject response) {
                if (response != null) {
                    try {
                        if (!response.getBoolean("error")) {
                            int success = response.getInt("success");
                            if (success == 1) {
                                // The row is removed here first, then postDeleted is broadcast to
                                // other screens, and finally the refresh flag is set.
                                showMessage("Post deleted");
                                adapter.removeItemAt(pendingPosition);
                                adapter.notifyDataSetChanged();
                                broadcastPostDeleted(postId);
                                // Sets the store's refresh flag to 1. repostPost sets the same
                                // flag through MyApplication's helper, which is the same helper
                                // cacheHelper was taken from in onCreateView.
                                cacheHelper.setRefreshFlag("1");
                            }
                        } else {
                            String message = response.getString("message");
                            showMessage(message);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error == null)
                    return;
                if (error.networkResponse != null) {
                    try {
                        String body = new String(error.networkResponse.data, "utf-8");
                        org.json.JSONObject object = new org.json.JSONObject(body);
                        if (object.getBoolean("error")) {
                            showMessage(object.getString("message"));
                        }
                    } catch (org.json.JSONException e) {
                    } catch (UnsupportedEncodingException e) {
                    }
                } else if (error instanceof NetworkError) {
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
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());

                return headers;
            }
        };
        // No retry policy is set here, so Volley's default policy applies.
        feedRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(feedRequest);
    }

    /**
     * Same request shape and tag as fetchCommentsCount. The response goes to updateLikeCount,
     * which updates the like state and the count for this post.
     */
    private void fetchLikesCount(String requestURL, final String postId) {
        Uri.Builder buildURL = Uri.parse(requestURL).buildUpon();
        buildURL.appendQueryParameter("post_id", postId);
        buildURL.appendQueryParameter("primary_user_id", String.valueOf(MyApplication.getInstance().getHelper().getUser().getAuthToken()));

        feedRequest = new JsonObjectRequest(Request.Method.GET, buildURL.toString(), new Response.Listener<org.json.JSONObject>() {
            @Override
            public void onResponse(org.json.JSONObject response) {
                if (response != null) {
                    try {
                        updateLikeCount(response, postId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error == null)
                    return;
                if (error.networkResponse != null) {
                    try {
                        String body = new String(error.networkResponse.data, "utf-8");
                        org.json.JSONObject object = new org.json.JSONObject(body);
                        if (object.getBoolean("error")) {
                            showMessage(object.getString("message"));
                        }
                    } catch (org.json.JSONException e) {
                    } catch (UnsupportedEncodingException e) {
                    }
                } else if (error instanceof NetworkError) {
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
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                return headers;
            }
        };
        feedRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2f));
        feedRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(feedRequest, "USER_POST_LIST");
    }

    //Share Image
    public void shareBitmap(Bitmap bitmap, String fileType) {   //---share the bitmap shot
        // Saves the bitmap as a full-quality PNG at images/image.png in the app cache, overwriting
        // the previous share image. It then starts the share path named by fileType. A fileType
        // not listed in the switch saves the file and shares nothing. Each of the three share
        // methods reads this same fixed file through the FileProvider.
        boolean saved;
        try {
            File file = new File(getActivity().getCacheDir(), "images");
            // The result of mkdirs is ignored. If the folder cannot be made, the FileOutputStream
            // below throws and the save is reported as failed.
            file.mkdirs();
            // The path is the folder's string form plus /image.png, the file the shareTo methods
            // open.
            FileOutputStream fileout = new FileOutputStream(file + "/image.png");
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileout);
            fileout.close();
            saved = true;
        } catch (FileNotFoundException fileNotFound) {
            fileNotFound.printStackTrace();
            saved = false;
        } catch (IOException io) {
            io.printStackTrace();
            saved = false;
        }
        if (saved) {
            switch (fileType) {
                case "others":
                    shareToOthers();
                    break;

                case "instagram":
                    shareToInstagram();
                    break;

                case "whatsapp":
                    shareToWhatsapp();
                    break;
            }
        } else {
            Toast.makeText(getActivity(),
                    "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Saves the bitmap to shared storage and shows success, already saved, or the exception text.
     * From API 29 it inserts a JPEG into MediaStore under DCIM, with the display name title plus
     * .jpg, so Image-42.png becomes Image-42.png.jpg. Below 29 it writes a PNG at quality 90 to a
     * folder at the root of external storage and has the media scanner pick it up.
     */
    public void saveImageToGallery(Bitmap bitmap, String title) { //Save bitmap to gallery
        String extr = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Penlane";
        File folder = new File(extr);
        if (!folder.exists()) {
            folder.mkdirs();//If there is no folder it will be created.
        }
        File myPath = new File(folder, title);
        String reply;
        // The existence test uses the legacy folder path, and only the branches below API 29 write
        // to that path.
        if (!myPath.exists()) {
            try {
                if (Build.VERSION.SDK_INT >= 29) {
                    ContentResolver resolver = getActivity().getContentResolver();
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, title + ".jpg");
                    contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpg");
                    contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
                    Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                    // requireNonNull turns a failed insert or a failed open into a
                    // NullPointerException. The catch below shows that exception's text as the
                    // reply.
                    OutputStream fos = resolver.openOutputStream(Objects.requireNonNull(imageUri));
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    Objects.requireNonNull(fos).close();
                } else if (Build.VERSION.SDK_INT >= 19) {
                    FileOutputStream fOut = new FileOutputStream(myPath);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, fOut);
                    fOut.flush();
                    fOut.close();
                    // From API 19 to 28 only the new file is scanned. Below 19, a media-mounted
                    // broadcast for the whole external storage root is sent instead.
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri contentUri = Uri.fromFile(myPath);
                    intent.setData(contentUri);
                    getActivity().sendBroadcast(intent);
                } else {
                    FileOutputStream fOut = new FileOutputStream(myPath);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, fOut);
                    fOut.flush();
                    fOut.close();
                    getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                            Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                }
                reply = "success";
            } catch (Exception e) {
                reply = e.toString();
                e.printStackTrace();
            }
        } else if (myPath.exists()) {
            reply = "storedAlready";
        } else {
            reply = "notStored";
        }
        if (reply.equals("success")) {
            showMessage("Image saved");
        } else if (reply.equals("storedAlready")) {
            Toast.makeText(getActivity(), "Image already saved", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), reply, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Draws the view over a partly transparent fill, alpha 100 of 255, adds the watermark and
     * shares the result through shareBitmap. The view must already be laid out with nonzero width
     * and height, because createBitmap throws for a size of zero.
     */
    public void shareViewImage(View view, String fromWhere) { //Share a view as image
        Bitmap bitmap = Bitmap.createBitmap(
                view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawARGB(100, 225, 225, 255);
        view.draw(canvas);

        Bitmap toShareOrSave = addWatermark(bitmap, BitmapFactory.decodeResource(getResources(), R.drawable.selnezo));
        shareBitmap(toShareOrSave, fromWhere);
    }

    /**
     * Same drawing as shareViewImage, without the watermark or any sharing. checkPermissionAndSave
     * and onRequestPermissionsResult add the watermark themselves.
     */
    public Bitmap captureView(View view) {   //create a viewImage for share or save
        Bitmap bitmap = Bitmap.createBitmap(
                view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawARGB(100, 225, 225, 255);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Posts post_id and the user id to url. Success 1 shows a confirmation, any other success
     * value a generic message, and error true the server's message.
     */
    public void nominatePost(String postId, String url) {
        try {
            pendingJson = new org.json.JSONObject("{\"post_id\": " + postId + ", \"primary_user_id\": " + MyApplication.getInstance().getHelper().getUser().getAuthToken() + " }");
        } catch (org.json.JSONException e) {
            Log.d("nominate_test", e.toString());
        }
        Log.d("nominate_test", pendingJson.toString());

        // Cancelled before the new request is queued, so at most one SEND_POST request is pending.
        // repostPost uses the same tag, so a nomination and a repost cancel each other.
        MyApplication.getInstance().cancelPendingRequests("SEND_POST");

        Request<org.json.JSONObject> request = new JsonObjectRequest(Request.Method.POST, url, pendingJson, new Response.Listener<org.json.JSONObject>() {
            @Override
            public void onResponse(org.json.JSONObject response) {
                try {
                    if (!response.getBoolean("error")) {
                        int success = response.getInt("success");
                        if (success == 1) {
                            showMessage("Post successfully nominated!");
                        } else {
                            showMessage("Something went wrong");
                        }
                    } else {
                        String message = response.getString("message");
                        showMessage(message);
                    }
                } catch (org.json.JSONException e) {
                    showMessage("Something went wrong");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error == null)
                    return;
                if (error.networkResponse != null) {
                    try {
                        String body = new String(error.networkResponse.data, "utf-8");
                        org.json.JSONObject object = new org.json.JSONObject(body);
                        if (object.getBoolean("error")) {
                            showMessage(object.getString("message"));
                        }
                    } catch (org.json.JSONException e) {
                    } catch (UnsupportedEncodingException e) {
                    }
                } else if (error instanceof NetworkError) {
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
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }
        };
        // Same retry policy as the feed requests: attempts at 5000, 15000 and 45000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2f));
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, "SEND_POST");
    }

    public void repostPost(String postId) {
        try {
            pendingJson = new org.json.JSONObject("{\"post_id\": " + postId + ", \"primary_user_id\": " + MyApplication.getInstance().getHelper().getUser().getAuthToken() + ", \"username\": \"" + MyApplication.getInstance().getHelper().getUser().getUsername() + "\", \"photo\": \"" + MyApplication.getInstance().getHelper().getUser().getPhoto() + "\" }");
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }

        MyApplication.getInstance().cancelPendingRequests("SEND_POST");

        Request<org.json.JSONObject> request = new JsonObjectRequest(Request.Method.POST, "https://api.versebook.example/prod/reposts".replace("_ID_", postId), pendingJson, new Response.Listener<org.json.JSONObject>() {
            @Override
            public void onResponse(org.json.JSONObject response) {
                try {
                    if (!response.getBoolean("error")) {
                        int success = response.getInt("success");
                        if (success == 1) {
                            showMessage("Post successfully reposted!");
                            // The helper is read from MyApplication here, while requestDeletePost
                            // uses the cacheHelper field. Both come from the same getHelper call.
                            MyApplication.getInstance().getHelper().setRefreshFlag("1");
                        } else {
                            showMessage("Something went wrong");
                        }
                    } else {
                        String message = response.getString("message");
                        showMessage(message);
                    }
                } catch (org.json.JSONException e) {
                    showMessage("Something went wrong");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error == null)
                    return;
                if (error.networkResponse != null) {
                    try {
                        String body = new String(error.networkResponse.data, "utf-8");
                        org.json.JSONObject object = new org.json.JSONObject(body);
                        if (object.getBoolean("error")) {
                            showMessage(object.getString("message"));
                        }
                    } catch (org.json.JSONException e) {
                    } catch (UnsupportedEncodingException e) {
                    }
                } else if (error instanceof NetworkError) {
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
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2f));
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, "SEND_POST");
    }

    /**
     * Puts the caption, a newline and a per-app footer with the user's profile handle on the
     * clipboard. showShareDialog passes one of the four names handled here, and Others and
     * Whatsapp get the same footer.
     */
    public void copyCaptionToClipboard(String app, String caption) {
        String shareCaption = null;
        switch (app) {
            case "Facebook":
                shareCaption = "\n" + "Follow my writings on www.versebook.example/" + MyApplication.getInstance().getHelper().getUser().getUsername() + " #versebook #penlane  @Penlane";
                break;
            case "Instagram":
                shareCaption = "\n" + "Follow @" + MyApplication.getInstance().getHelper().getUser().getUsername() + " on @versebookapp" + "\n\n" + "#versebook #penlane  #poems #poetry  #writersnetwork #quotes #quote #writersofinstagram #stories #ttt #quoteoftheday #writersofig #writersofpenlane  #wordporn #writing #writer ";
                break;
            case "Others":
                shareCaption = "\n" + "Follow my writings on www.versebook.example/" + MyApplication.getInstance().getHelper().getUser().getUsername() + " #versebook #penlane  ";
                break;
            case "Whatsapp":
                shareCaption = "\n" + "Follow my writings on www.versebook.example/" + MyApplication.getInstance().getHelper().getUser().getUsername() + " #versebook #penlane  ";
                break;
        }
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Caption : ", caption + "\n" + shareCaption);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * fab is assigned in onCreateView, so this must not run before it.
     */
    public void setFabVisibility(int mode) {
        fab.setVisibility(mode);
    }

    /**
     * Shares the cached images/image.png through the FileProvider authority, with a read grant and
     * the header text set in onShareClick, using a chooser. shareBitmap must have written the file
     * first. If the chooser cannot start, a toast is shown.
     */
    public void shareToOthers() {
        File imageDirectory = new File(getActivity().getCacheDir(), "images");
        File newFile = new File(imageDirectory, "image.png");
        Uri contentUri = FileProvider.getUriForFile(getActivity(), "io.mi.ra.kee.fileprovider", newFile);
        if (contentUri != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            String caption = shareHeader + " on Versebook app.\n\n";
            shareIntent.putExtra(Intent.EXTRA_TEXT, caption + "Join Versebook - a community for writers, readers and poets. Download the android app today : " + "\n\n" + " https://play.google.com/store/apps/details?id=io.mi.ra.kee&hl=en");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setDataAndType(contentUri, getActivity().getContentResolver().getType(contentUri));
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            try {
                startActivity(Intent.createChooser(shareIntent, "Share via"));
            } catch (Exception e) {
                Toast.makeText(getActivity(),
                        "Something went wrong. Please try again later.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Draws rootImage directly instead of reading the cached file, adds the watermark, and opens
     * the Facebook share dialog with that bitmap. rootImage must have been set by onShareClick and
     * be laid out.
     */
    public void shareToFacebook() {
        Bitmap bitmap = Bitmap.createBitmap(rootImage.getWidth(), rootImage.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawARGB(100, 225, 225, 255);
        rootImage.draw(canvas);
        Bitmap fbBitmap = addWatermark(bitmap, BitmapFactory.decodeResource(getResources(), R.drawable.selnezo));
        SharePhoto photo = new SharePhoto.Builder()
                .setBitmap(fbBitmap)
                .build();
        SharePhotoContent photoContent =
                new SharePhotoContent.Builder().addPhoto(photo).build();
        shareDialog.show(photoContent);
    }

    /**
     * Same steps as shareToOthers, but limited to one app package and with its own text.
     */
    public void shareToInstagram() {
        File imageDirectory = new File(getActivity().getCacheDir(), "images");
        File newFile = new File(imageDirectory, "image.png");
        Uri contentUri = FileProvider.getUriForFile(getActivity(), "io.mi.ra.kee.fileprovider", newFile);
        if (contentUri != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            String tagLine = shareHeader + " on Versebook app.\n\n";
            shareIntent.putExtra(Intent.EXTRA_TEXT, tagLine + "Join Versebook - the most exciting social network for writers, readers and poets. \n\nDownload Versebook and start writing : \n\n https://play.google.com/store/apps/details?id=io.mi.ra.kee&hl=en");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setDataAndType(contentUri, getActivity().getContentResolver().getType(contentUri));
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            // setPackage limits the intent to that one app, so no chooser appears. If the app is
            // missing, startActivity throws and a toast is shown.
            shareIntent.setPackage("com.instagram.android");
            try {
                startActivity(shareIntent);
            } catch (Exception e) {
                Toast.makeText(getActivity(),
                        "Something went wrong. Please try again later.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Same steps as shareToInstagram with a different package. The text differs from shareToOthers
     * only in its wording.
     */
    public void shareToWhatsapp() {
        File imageDirectory = new File(getActivity().getCacheDir(), "images");
        File newFile = new File(imageDirectory, "image.png");
        Uri contentUri = FileProvider.getUriForFile(getActivity(), "io.mi.ra.kee.fileprovider", newFile);
        if (contentUri != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            String caption = shareHeader + " on Versebook app.\n\n";
            shareIntent.putExtra(Intent.EXTRA_TEXT, caption + "Join Versebook - the most exciting social network for writers, readers and poets. \n\nDownload Versebook and start writing : \n\n https://play.google.com/store/apps/details?id=io.mi.ra.kee&hl=en");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setDataAndType(contentUri, getActivity().getContentResolver().getType(contentUri));
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            shareIntent.setPackage("com.whatsapp");
            try {
                startActivity(shareIntent);
            } catch (Exception e) {
                Toast.makeText(getActivity(),
                        "Something went wrong. Please try again later.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Reuses the logout dialog layout and puts the boost text in its btnGallery view. On accept,
     * it nominates the post at the boost endpoint when the stored plan matches the plan string
     * checked, and opens the trial screen otherwise. The boost event is logged in both cases.
     */
    public void showBoostDialog(final String postId) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.logout_dialog);

        //Add the description text
        TextView textView = dialog.findViewById(R.id.btnGallery);
        textView.setText(getString(R.string.action_boost_post));

        Button btnAccept = (Button) dialog.findViewById(R.id.btnAccept);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // getPlan is checked for null before the comparison, so a user with no stored plan
                // sees the trial screen.
                if (MyApplication.getInstance().getHelper().getPlan() != null && MyApplication.getInstance().getHelper().getPlan().equals("sapphire"))
                    nominatePost(postId, "https://api.versebook.example/prod/boost-nomination".replace("_ID_", postId));
                else
                    showTrialScreen("boost_post");
                //Firebase event analytics
                Bundle bundle = new Bundle();
                analytics.logEvent("boost", bundle);
            }
        });
        Button btnReject = (Button) dialog.findViewById(R.id.btnReject);
        btnReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Asks for confirmation before calling requestDeletePost with the URL chosen by
     * onPostDeleteClick. Connectivity is checked again when the user accepts.
     */
    public void showDeleteDialog(final int postId, final String url) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.view_dialog_delete);

        Button btnAccept = (Button) dialog.findViewById(R.id.btnAccept);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (isNetworkConnected()) {
                    String postId2 = String.valueOf(postId);
                    requestDeletePost(url, String.valueOf(postId));
                } else {
                    showMessage("No internet connection");
                }
            }
        });
        Button btnReject = (Button) dialog.findViewById(R.id.btnReject);
        btnReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Picks a layout by viewType: 0 adds repost and nominate buttons, 1 adds edit and boost, and 2
     * adds neither. viewType must be 0, 1 or 2, because btnPlagiarism and btnReport are looked up
     * in the chosen layout after the switch. position and layoutType are not read here.
     */
    public void showContextMenu(final ViewGroup view, final int postId, int position, final int layoutType, final int viewType) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        switch (viewType) {
            case 0:
                dialog.setContentView(R.layout.dialog_view_context_menu);
                Button btnRepost = (Button) dialog.findViewById(R.id.btnRepost);
                btnRepost.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        onPostRepostClick(postId, view);
                    }
                });
                Button btnNominate = (Button) dialog.findViewById(R.id.btnNominate);
                btnNominate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        onPostNominateClick(postId, view);
                    }
                });

                break;
            case 1:
                dialog.setContentView(R.layout.dialog_view_context_menu_delete);
                Button btnEdit = (Button) dialog.findViewById(R.id.btnEdit);
                btnEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        onPostEditClick(postId, view);
                    }
                });
                Button btnBoost = (Button) dialog.findViewById(R.id.btnBoost);
                btnBoost.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        onPostBoostClick(postId, view);
                    }
                });
                break;
            case 2:
                dialog.setContentView(R.layout.dialog_view_context_menu_repost);
                break;
        }

        Button btnPlagiarism = (Button) dialog.findViewById(R.id.btnPlagiarism);
        btnPlagiarism.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                onPostPlagiarismClick(postId, view);
            }
        });
        Button btnReport = (Button) dialog.findViewById(R.id.btnReport);
        btnReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The report button calls onPostDeleteClick with the same viewType. That method
                // reports the post for 0, deletes the post for 1 and deletes the repost for 2.
                onPostDeleteClick(postId, viewType);
            }
        });

        dialog.show();
    }

    /**
     * Logs the sales banner event to Firebase Analytics and to the helper's own log, with
     * fromWhere as the medium, then opens TrialActivity.
     */
    public void showTrialScreen(String fromWhere) {
        Bundle bundle = new Bundle();
        bundle.putString("medium", fromWhere);
        analytics.logEvent("sub_sales_banner", bundle);
        MyApplication.getInstance().getHelper().logEvent("trial_banner", fromWhere, "profile_repost");
        startActivity(new Intent(getActivity(), TrialActivity.class));
    }

    /**
     * On accept, logs the engagement, consumption and repost events, then calls repostPost.
     */
    public void showRepostDialog(final String postId) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.logout_dialog);

        //Add the description text
        TextView textView = dialog.findViewById(R.id.btnGallery);
        textView.setText("Recommend this post to your followers?" +
                "\n\nRepost it. It'll go on your profile and will be shared with your followers");

        Button btnAccept = (Button) dialog.findViewById(R.id.btnAccept);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                //Firebase event analytics
                Bundle bundle = new Bundle();
                bundle.putString("medium", "repost");
                analytics.logEvent("engagement", bundle);
                bundle = new Bundle();
                bundle.putString("medium", "repost");
                analytics.logEvent("consumption", bundle);
                bundle = new Bundle();
                analytics.logEvent("repost", bundle);
                repostPost(postId);
            }
        });
        Button btnReject = (Button) dialog.findViewById(R.id.btnReject);
        btnReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Builds the share sheet for the post chosen in onShareClick. For the user's own posts, a
     * layout with an extra item opens the publish editor for that post, and reposted posts are
     * refused. Each share target copies the caption to the clipboard first, then shares rootImage
     * as a watermarked image. The save item goes through checkPermissionAndSave.
     */
    public void showShareDialog(final String caption) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layoutShareVideo;
        if (isOwnPost) {
            dialog.setContentView(R.layout.dialog_share_video);
            layoutShareVideo = dialog.findViewById(R.id.layoutShareVideo);
            layoutShareVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    //Firebase event analytics
                    Bundle bundle = new Bundle();
                    bundle.putString("medium", "video_gallery");
                    bundle.putString("content_type", "video");
                    analytics.logEvent("share", bundle);
                    // The post is looked up again with the value onShareClick stored in
                    // selectedPosition.
                    Post post = adapter.findItemById(selectedPosition);
                    if (post.getReposted().equals("true")) {
                        showMessage("Reposted post cannot be edited");
                    } else {
                        String title = null, body = null, caption = null;

                        if (post != null) {
                            title = post.getTitle();
                            body = post.getBody();
                            caption = post.getCaption();
                        }

                        prefsEditor.putString("title", org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(title));
                        prefsEditor.commit();

                        prefsEditor.putString("body", org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(body));
                        prefsEditor.commit();

                        prefsEditor.putString("caption", org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(caption));
                        prefsEditor.commit();

                        // Style and background values go as string extras, with post_type EDIT.
                        // Unlike onPostEditClick, this path sends no photographer extras and wraps
                        // background_image_id in String.valueOf.
                        Intent editPost = new Intent(getActivity(), NewPostPublishEditActivity.class);
                        editPost.putExtra("post_id", String.valueOf(post.getPostId()));
                        editPost.putExtra("text_color", String.valueOf(post.getTextColor()));
                        editPost.putExtra("bg_color", String.valueOf(post.getBgColor()));
                        editPost.putExtra("text_size", String.valueOf(post.getTextSize()));
                        editPost.putExtra("text_align", String.valueOf(post.getTextAlign()));
                        editPost.putExtra("font_type", String.valueOf(post.getTextFont()));
                        editPost.putExtra("background_image_url", String.valueOf(post.getBackgroundImageUrl()));
                        editPost.putExtra("background_image_id", String.valueOf(post.getBackgroundImageId()));
                        editPost.putExtra("text_bg_color", String.valueOf(post.getTextBgColor()));
                        editPost.putExtra("language", post.getLanguage());
                        editPost.putExtra("post_type", "EDIT");
                        startActivity(editPost);

                    }
                }
            });
        } else
            dialog.setContentView(R.layout.dialog_share);

        //Firebase event analytics
        Bundle bundle = new Bundle();
        bundle.putString("method", "share_button");
        bundle.putString("content_type", "image");
        // This share event is logged every time the dialog opens, before any target is chosen.
        analytics.logEvent("share", bundle);

        ImageButton btnShareFb = dialog.findViewById(R.id.btnFacebook);
        btnShareFb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // From API 29 the Facebook button uses the generic share path instead of the
                // Facebook dialog. On that path it neither copies the caption nor logs the
                // facebook share event.
                if (android.os.Build.VERSION.SDK_INT >= 29)
                    shareViewImage(rootImage, "others");
                else {
                    copyCaptionToClipboard("Facebook", caption);
                    shareToFacebook();
                    //Firebase event analytics

                    Bundle bundle = new Bundle();
                    bundle.putString("medium", "facebook");
                    bundle.putString("content_type", "image");
                    analytics.logEvent("share", bundle);
                }
            }
        });

        ImageButton btnShareInst = dialog.findViewById(R.id.btnInstagram);
        btnShareInst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                copyCaptionToClipboard("Instagram", caption);
                shareViewImage(rootImage, "instagram");
                //Firebase event analytics
                Bundle bundle = new Bundle();
                bundle.putString("medium", "instagram");
                bundle.putString("content_type", "image");
                analytics.logEvent("share", bundle);
            }
        });

        ImageButton btnShareWpp = dialog.findViewById(R.id.btnWhatsapp);
        btnShareWpp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                copyCaptionToClipboard("Whatsapp", caption);
                shareViewImage(rootImage, "whatsapp");
                //Firebase event analytics
                Bundle bundle = new Bundle();
                bundle.putString("medium", "whatsapp");
                bundle.putString("content_type", "image");
                analytics.logEvent("share", bundle);
            }
        });

        LinearLayout layoutSaveImage = dialog.findViewById(R.id.layoutSaveImage);
        layoutSaveImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                checkPermissionAndSave();
            }
        });

        LinearLayout otherLayout = (LinearLayout) dialog.findViewById(R.id.layout_others);
        otherLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                copyCaptionToClipboard("Others", caption);
                shareViewImage(rootImage, "others");
                //Firebase event analytics
                Bundle bundle = new Bundle();
                bundle.putString("medium", "others");
                bundle.putString("content_type", "image");
                analytics.logEvent("share", bundle);
            }
        });

        dialog.show();
    }

    /**
     * Creates a new dialog on every call and replaces the field. The user cannot cancel it, so a
     * later hideProgress call must close it.
     */
    public void showProgress(String message) {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Without both storage permissions, asks for them with request code 1, which
     * onRequestPermissionsResult matches to repeat the save. With them, it watermarks a capture of
     * rootImage and saves it as Image- plus postId plus .png, for example Image-42.png for post
     * 42.
     */
    public void checkPermissionAndSave() {
        String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (!hasPermissions(getActivity(), PERMISSIONS)) {
            requestPermissions(PERMISSIONS, 1);
        } else {
            Bitmap bmp = addWatermark(captureView(rootImage), BitmapFactory.decodeResource(getResources(), R.drawable.selnezo));
            saveImageToGallery(bmp, "Image-" + postId + ".png");
            //Firebase event analytics
            Bundle bundle = new Bundle();
            bundle.putString("medium", "image_gallery");
            bundle.putString("content_type", "image");
            analytics.logEvent("share", bundle);
        }
    }

    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Writes the string with ObjectOutputStream.writeUTF to fileName.json in the cache directory.
     * The file therefore holds Java serialization framing and modified UTF-8, not plain JSON, and
     * readCache is the matching reader. Text over 65535 encoded bytes throws
     * UTFDataFormatException. The stream is closed even when the write fails.
     */
    public void writeCache(String jsonObjStr, String fileName) throws IOException {

        File file = new File(getContext().getCacheDir(), fileName
                .concat(".json"));
        ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(
                file));
        try {
            oos.writeUTF(jsonObjStr);
        } finally {
            oos.close();
        }

    }

    /**
     * Opens the context menu with viewType 2 and keeps commentBtnTapped in pendingPosition, the
     * row requestDeletePost removes on success. The same value is passed on as layoutType, and the
     * findItemById result is discarded.
     */
    @Override
    public void onCommentClick(View v, int postId, int position, int commentBtnTapped) {
        pendingPosition = commentBtnTapped;
        adapter.findItemById(postId);
        showContextMenu((ViewGroup) v.getRootView(), postId, position, commentBtnTapped, 2);
    }

    /**
     * Logs the number of characters that are not a plain space. Tabs and newlines are counted, so
     * a b c logs 3.
     */
    public void logCharCount(String caption) {
        int charCount = 0;
        for (int i = 0; i < caption.length(); i++) {
            if (caption.charAt(i) != ' ') charCount++;
        }
        String count = String.valueOf(charCount);
        Log.d("count_chars", count);
    }


    /**
     * Stores the post id, author header, caption and selected value in fields, then opens the
     * share dialog. rootImage comes from the tapped item's view, and every share and save path
     * draws it.
     */
    @Override
    public void onShareClick(int position, View view) {
        Post post = adapter.findItemById(position);
        String username = null, caption = null;
        rootImage = null;
        rootImage = view.findViewById(R.id.RootImage);
        if (post != null) {
            postId = String.valueOf(post.getPostId());
            username = post.getUser().getUsername();
            caption = post.getCaption();
            shareHeader = "Posted by @" + username;
        }
        selectedPosition = position;
        isOwnPost = username.equals(MyApplication.getInstance().getHelper().getUser().getUsername());
        // A caption of exactly none becomes empty. Any other caption is HTML-unescaped and later
        // used as the clipboard text by copyCaptionToClipboard.
        this.caption = caption.equals("none") ? "" : org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(caption);
        showMessage("Caption copied to clipboard, paste before sharing.");
        showShareDialog(this.caption);
    }

    /**
     * Retry entry point after a failed or offline load. Page 0 reloads the list from the start; a
     * later page retries that page through loadPage with the current nextPageId.
     */
    public void onFabClick() {
        if (isNetworkConnected()) {
            setFabVisibility(View.GONE);
            if (pageNo == 0)
                reloadFeedFromStart();
            else
                loadPage(pageNo);
        } else {
            setFabVisibility(View.VISIBLE);
            showMessage("No internet connection");
        }
    }

    /**
     * Whole kilobytes by integer division: 2047 bytes gives 1, and a missing file gives 0.
     */
    public long getCacheSizeKb(String fileName) {

        File file = new File(getContext().getCacheDir(), fileName
                .concat(".json"));
        if (file.exists() == false)
            return 0;
        long kb = file.length() / 1024;
        return kb;
    }

    /**
     * Opens CommentsActivity with the tapped view's on-screen y position and a flag saying whether
     * user_id equals the signed-in username. The transition animation is then turned off.
     */
    @Override
    public void onOpenPost(View view, int hashCode, int postId, String user_id) {
        Intent commentIntent = new Intent(getActivity(), CommentsActivity.class);
        int[] startingLocation = new int[2];
        view.getLocationOnScreen(startingLocation);
        commentIntent.putExtra("arg_drawing_start_location", startingLocation[1]);
        commentIntent.putExtra("user_post", user_id.equals(MyApplication.getInstance().getHelper().getUser().getUsername()) ? "yes" : "no");
        commentIntent.putExtra("post_id", String.valueOf(postId));
        startActivity(commentIntent);

        getActivity().overridePendingTransition(0, 0);
    }

    /**
     * Entry point for post audio. It logs the event; for the plan string checked, it calls
     * requestAudio only while audioIdle is true, so taps during a request or playback are ignored.
     * Other plans see the trial screen.
     */
    public void playAudio(String title, String post, String caption, int postId) {
        if (isNetworkConnected()) {
            //Firebase event analytics
            Bundle bundle = new Bundle();
            analytics.logEvent("post_audio", bundle);
            // getPlan is checked for null first, so with no stored plan the trial screen opens.
            if (MyApplication.getInstance().getHelper().getPlan() != null && MyApplication.getInstance().getHelper().getPlan().equals("sapphire")) {
                if (audioIdle)
                    requestAudio(title, post, caption, String.valueOf(postId));
            } else
                showTrialScreen("post_audio");
        } else {
            showMessage("No internet connection");
        }
    }

    /**
     * The player is stopped if it is playing and released whatever its state, as onStop does.
     * audioIdle and the stop button are reset as well.
     */
    @SuppressLint("RestrictedApi")
    public void stopAudio() {
        audioIdle = true;
        if (mediaPlayer != null) {
            // stop is called only while playing. reset and release follow in every state, and
            // clearing the field keeps onStop from releasing the player a second time.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Hidden even when no player existed, so a failed preparation also removes the button.
        stopAudioButton.setVisibility(View.GONE);
    }

    /**
     * Logs the engagement, consumption and like events before the request is sent through
     * requestLike.
     */
    public void likePost(int postId) {
        //Firebase event analytics
        Bundle bundle = new Bundle();
        bundle.putString("medium", "like");
        analytics.logEvent("engagement", bundle);
        bundle = new Bundle();
        bundle.putString("medium", "like");
        analytics.logEvent("consumption", bundle);
        bundle = new Bundle();
        analytics.logEvent("like", bundle);
        // Cancelling the "LIKE" tag here drops an earlier pending like.
        MyApplication.getInstance().cancelPendingRequests("LIKE");
        String likeUrl = "https://api.versebook.example/prod/likes".replace("_ID_", String.valueOf(postId));
        requestLike(likeUrl, String.valueOf(postId));
    }

    /**
     * Opens NewPostActivityEdit with the post's style, background and photo credit fields as
     * extras, and the text parts in shared preferences. Reposted posts are refused with a message.
     */
    @Override
    public void onPostEditClick(int postId, ViewGroup view) {
        FeedScrollManager.getInstance().hideContextMenu();
        Post post = adapter.findItemById(postId);
        if (post.getReposted().equals("true")) {
            showMessage("Reposted post cannot be edited");
        } else {
            String title = null, body = null, caption = null;

            if (post != null) {
                title = post.getTitle();
                body = post.getBody();
                caption = post.getUser().getUsername();
                caption = post.getCaption();
            }

            // Stored with commit before startActivity, so the values are in the SELNEZO
            // preferences by the time the editor opens. These go through escapeHtml4, while the
            // share-dialog edit path uses unescapeHtml4.
            prefsEditor.putString("title", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(title));
            prefsEditor.commit();

            prefsEditor.putString("body", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(body));
            prefsEditor.commit();

            prefsEditor.putString("caption", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(caption));
            prefsEditor.commit();

            Intent editPost = new Intent(getActivity(), NewPostActivityEdit.class);
            editPost.putExtra("post_id", String.valueOf(post.getPostId()));
            editPost.putExtra("text_color", String.valueOf(post.getTextColor()));
            editPost.putExtra("bg_color", String.valueOf(post.getBgColor()));
            editPost.putExtra("text_size", String.valueOf(post.getTextSize()));
            editPost.putExtra("text_align", String.valueOf(post.getTextAlign()));
            editPost.putExtra("font_type", String.valueOf(post.getTextFont()));
            editPost.putExtra("background_image_url", String.valueOf(post.getBackgroundImageUrl()));
            editPost.putExtra("background_image_id", post.getBackgroundImageId());
            editPost.putExtra("language", post.getLanguage());
            editPost.putExtra("text_bg_color", String.valueOf(post.getTextBgColor()));
            // photo_link repeats the background image URL. The photographer fields come from the
            // post's photo object, which both parsers always set, with empty strings when there is
            // no photo.
            editPost.putExtra("photo_link", post.getBackgroundImageUrl());
            editPost.putExtra("photographer_name", post.getUnsplashPhoto().getPhotographerName());
            editPost.putExtra("unsplash_id", post.getUnsplashPhoto().getUnsplashId());
            editPost.putExtra("photographer_link", post.getUnsplashPhoto().getPhotographerLink());
            editPost.putExtra("post_type", "EDIT");
            startActivity(editPost);

        }
    }

    /**
     * Called by EndlessScrollListener with the next page number and by onFabClick with the current
     * one. It sets pageNo, stores a first cache time for the page, and then calls loadNextPage for
     * any page number. The parsed times are only logged.
     */
    public void loadPage(int page) {
        pageNo = page;
        Log.d("cache_data", "*********** Page no. " + page + "profile_reposts_page_ Load more **********");
        try {
            SimpleDateFormat ft =
                    new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            lastCacheTime = ft.format(new Date());
            Date mLastCacheTime;

            // store the page cache time on first load
            if (cacheHelper.getPageCacheTime(page) == null) {
                cacheHelper.setPageCacheTime(lastCacheTime, page);
                mLastCacheTime = ft.parse(lastCacheTime);
            } else {
                // A stored time in another format throws ParseException. The catch below then
                // skips loadNextPage, so that page is not requested.
                mLastCacheTime = ft.parse(cacheHelper.getPageCacheTime(page));
            }
            ft.parse(lastCacheTime).getTime();
            mLastCacheTime.getTime();

            Log.d("cache_data", "get cache time from shared pref : " + mLastCacheTime);
            Log.d("cache_data", "diff in time in minutes : " + String.valueOf(2L));

            // the next page is always requested from the service
            if (page <= 10) {
                loadNextPage();
                Log.d("cache_data", "sending request after " + 2L + " min");
            } else {
                loadNextPage();
                Log.d("cache_data", "sending request because only caching 10 pages");
            }
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks the post up by the given id and confirms through showRepostDialog, using the post's
     * own id.
     */
    @Override
    public void onPostRepostClick(int postId, ViewGroup view) {
        FeedScrollManager.getInstance().hideContextMenu();
        Post post = adapter.findItemById(postId);
        showRepostDialog(String.valueOf(post.getPostId()));
    }

    /**
     * Cancels any pending UNLIKE before sending, so after quick repeated taps only the latest
     * unlike's response is delivered.
     */
    public void unlikeRequest(String url, int postId) {
        MyApplication.getInstance().cancelPendingRequests("UNLIKE");
        String likeUrl = "https://api.versebook.example/prod/unlike";
        unlikePost(likeUrl, String.valueOf(postId));
    }

    /**
     * Passes the post id taken from the adapter to showBoostDialog.
     */
    @Override
    public void onPostBoostClick(int postId, ViewGroup view) {
        FeedScrollManager.getInstance().hideContextMenu();
        showBoostDialog(String.valueOf(adapter.findItemById(postId).getPostId()));
    }

    /**
     * Callers pass the captured view as src and the R.drawable.selnezo bitmap as dest.
     */
    public Bitmap addWatermark(Bitmap src, Bitmap dest) {
        src.getHeight();
        // The dest bitmap becomes the watermark image. Position, size and alpha are given in the
        // watermark library's own units, and WatermarkBuilder, created from src, returns the
        // output bitmap.
        com.watermark.androidwm_light.bean.WatermarkImage bo = new com.watermark.androidwm_light.bean.WatermarkImage(dest);
        bo.setPositionX(0.0);
        bo.setPositionY(0.0);
        bo.setImageAlpha(500);
        bo.setSize(0.2);
        com.watermark.androidwm_light.WatermarkBuilder bb = com.watermark.androidwm_light.WatermarkBuilder.create(getActivity(), src);
        bb.loadWatermarkImage(bo);
        return bb.getWatermark().getOutputImage();
    }

    /**
     * viewType selects the action. 1 deletes the user's post and 2 deletes a repost, both after
     * showDeleteDialog confirms. 0 opens ReportActivity at once, and any other value does nothing.
     * Offline, only a message is shown, even for reports.
     */
    @Override
    public void onPostDeleteClick(int postId, int viewType) {
        FeedScrollManager.getInstance().hideContextMenu();
        // Logic to delete post, show dialog
        if (isNetworkConnected()) {
            String deleteUrl;
            if (viewType == 1)
                deleteUrl = "https://api.versebook.example/prod/posts/delete-post?post_id=" + postId;
            else if (viewType == 0) {
                Intent reportPost = new Intent(getActivity(), ReportActivity.class);
                reportPost.putExtra("post_id", String.valueOf(postId));
                startActivity(reportPost);
                return;
            } else if (viewType == 2)
                deleteUrl = "https://api.versebook.example/prod/reposts/delete".replace("_ID_", String.valueOf(postId));
            else
                return;
            showDeleteDialog(postId, deleteUrl);
        } else {
            showMessage("No internet connection");
        }
    }

    /**
     * Falls back to post id 0 when the adapter has no such post, so a nomination is still sent,
     * with id 0.
     */
    @Override
    public void onPostNominateClick(int postId, ViewGroup group) {
        FeedScrollManager.getInstance().hideContextMenu();
        String post_id = "0";
        Post post = adapter.findItemById(postId);
        if (post != null) {
            post_id = String.valueOf(post.getPostId());
        }
        String nominateUrl = "https://api.versebook.example/prod/nominate-pod".replace("_ID_", post_id);
        nominatePost(post_id, nominateUrl);

    }

    /**
     * Forwards results to the Facebook callback manager. ShareDialog was created with this
     * fragment, so its results arrive here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A host that is not a ResultListener is accepted. callbacks then stays null, and every
     * showMessage call is dropped.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            callbacks = (ResultListener) context;
        } catch (ClassCastException e) {
        }
    }

    /**
     * Order matters here. The Facebook SDK, fab, stop button, auth token, feedUrl, recycler,
     * refresh layout and cacheHelper are all set before refreshFeed, because fetchFeed and its
     * response use them. Since the swipe gesture is off, loading is driven by the first fetch,
     * endless scrolling and the fab.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // sdkInitialize runs before the CallbackManager and ShareDialog below are created.
        FacebookSdk.sdkInitialize(getActivity()); //initialize facebook sdk
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);
        // Inflate layout for fragment
        View fragmentRootLayout = inflater.inflate(R.layout.activity_list_view_post, container, false);
        fab = fragmentRootLayout.findViewById(R.id.fab);
        stopAudioButton = fragmentRootLayout.findViewById(R.id.fab_stop_audio);
        stopAudioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopAudio();
            }
        });

        analytics = FirebaseAnalytics.getInstance(getActivity());

        authToken = MyApplication.getInstance().getHelper().getUser().getAuthToken();
        // Needs the bundle set by newInstance; without it, getArguments returns null and this line
        // throws.
        feedUrl = getArguments().getString("url");
        MyApplication.getInstance().getHelper().getUser().getUsername();

        // These preferences hold the title, body and caption that the two edit paths hand to their
        // editors.
        prefs = getActivity().getSharedPreferences("SELNEZO", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        recyclerView = fragmentRootLayout.findViewById(R.id.rvFeed);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        // EndlessScrollListener reports the next page number, which loadPage stores as pageNo.
        recyclerView.addOnScrollListener(new EndlessScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                loadPage(page);
            }
        });
        refreshLayout = fragmentRootLayout.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.style_color_primary);
        // Turns off the pull gesture. setRefreshing still shows the spinner during fetches.
        refreshLayout.setEnabled(false);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFabClick();
            }
        });

        // Must be set before refreshFeed below, because the first page's response handler stores
        // the cache time through it.
        cacheHelper = MyApplication.getInstance().getHelper();
        try {
            SimpleDateFormat ft =
                    new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            lastCacheTime = ft.format(new Date());
            Date mLastCacheTime;

            // store the feed cache time on first load
            if (cacheHelper.getFeedCacheTime() == null) {
                cacheHelper.setFeedCacheTime(lastCacheTime);
                mLastCacheTime = ft.parse(lastCacheTime);
            } else {
                mLastCacheTime = ft.parse(cacheHelper.getFeedCacheTime());
            }

            ft.parse(lastCacheTime).getTime();
            mLastCacheTime.getTime();

            Log.d("cache_data", "diff in time in minutes : " + String.valueOf(2L));
            Log.d("cache_data", "*********** Page no. " + pageNo + "profile_reposts_page_ **********");

            // the feed is always requested from the service
            refreshFeed();
            Log.d("cache_data", "sending request after " + 2L + " min");
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }
        Log.d("cache_data", "shared_pref" + cacheHelper.getFeedCacheTime() + " current time : " + lastCacheTime);
        return fragmentRootLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver and cancels, through MyApplication, the requests tagged with
        // the activity.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);
        MyApplication.getInstance().cancelPendingRequests(getActivity());
    }

    /**
     * Reads the count from the txtLike text, which must be a plain integer or Integer.valueOf
     * throws. 0 shows No likes; otherwise the likers list opens for the id text in the post_id
     * view.
     */
    @Override
    public void onLikesCountClick(View view) {
        TextView txtLikesCount = view.findViewById(R.id.txtLike);
        int likesCount = Integer.valueOf(txtLikesCount.getText().toString());
        if (likesCount == 0) {
            showMessage("No likes");
        } else {
            Intent userList = new Intent(getActivity(), UsersListActivity.class);

            TextView postId = view.findViewById(R.id.post_id);
            String url = "https://api.versebook.example/prod/likes?post_id=" + postId.getText().toString();

            userList.putExtra("url", url);
            userList.putExtra("tag", "Recognition");
            startActivity(userList);
        }
    }

    /**
     * Each pause cancels the requests tagged with the activity, through MyApplication.
     */
    @Override
    public void onPause() {
        super.onPause();
        MyApplication.getInstance().cancelPendingRequests(getActivity());
    }

    @Override
    public void onProfileClick(View view) {
        int[] startingLocation = new int[2];
        view.getLocationOnScreen(startingLocation);
        // Moves x to the view's horizontal center: a view at x 100 that is 60 wide gives 130. The
        // profile is opened by the text of the username view.
        startingLocation[0] += view.getWidth() / 2;
        TextView username = view.findViewById(R.id.username);
        String user = username.getText().toString();
        OtherUserProfile.start(startingLocation, getActivity(), user);

        getActivity().overridePendingTransition(0, 0);
    }

    /**
     * Same as onLikesCountClick for reposts: a plain integer in txtRepost is required, and 0 shows
     * No reposts.
     */
    @Override
    public void onRepostCountClick(View view) {
        TextView txtRepostCount = view.findViewById(R.id.txtRepost);
        int repostCount = Integer.valueOf(txtRepostCount.getText().toString());
        if (repostCount == 0) {
            showMessage("No reposts");
        } else {
            Intent userList = new Intent(getActivity(), UsersListActivity.class);

            TextView postId = view.findViewById(R.id.post_id);
            String url = "https://api.versebook.example/prod/reposts-count?post_id=" + postId.getText().toString();

            userList.putExtra("url", url);
            userList.putExtra("tag", "Reposts");
            startActivity(userList);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        switch (requestCode) {
            case 1:
                // Only request code 1 from checkPermissionAndSave is handled, and only the first
                // result, the read permission, is checked.
                if (results.length >= 1 && results[0] == PackageManager.PERMISSION_GRANTED) { //if permission is granted call the method
                    showMessage("Permission granted");
                    Bitmap bmp = addWatermark(captureView(rootImage), BitmapFactory.decodeResource(getResources(), R.drawable.selnezo));
                    saveImageToGallery(bmp, "Image-" + postId + ".png");
                    //Firebase event analytics
                    Bundle bundle = new Bundle();
                    bundle.putString("medium", "image_gallery");
                    bundle.putString("content_type", "image");
                    analytics.logEvent("share", bundle);
                } else
                    showMessage("Permission denied");
                return;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unregistering first keeps the receiver from being registered twice when the fragment
        // resumes again. LocalBroadcastManager ignores the unregister of a receiver it does not
        // hold.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageReceiver, new IntentFilter("LocalBroadcast"));
    }

    /**
     * Releases the player when the fragment stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Returns null when fileName.json does not exist; otherwise returns the string stored by
     * writeCache. A file not written by writeCache fails the stream header check and throws
     * IOException.
     */
    public String readCache(String fileName) throws IOException {

        File file = new File(getContext().getCacheDir(), fileName
                .concat(".json"));
        if (file.exists() == false)
            return null;
        String response = null;
        ObjectInputStream ois = new ObjectInputStream(new FileInputStream(
                file));
        // readUTF reads the two-byte length and then the modified UTF-8 text, the reverse of
        // writeUTF.
        response = ois.readUTF();
        ois.close();
        return response;

    }

    public void reloadFeedFromStart() {
        // Rows are cleared and pageNo is reset before the fetch, so the first page is cached again
        // as page 0. A null feedUrl skips the fetch.
        if (adapter != null)
            adapter.clearItems();
        pageNo = 0;
        if (isNetworkConnected()) {
            if (feedUrl != null) {
                fetchFeed(feedUrl);
            }
        } else {
            setFabVisibility(View.VISIBLE);
            showMessage("No internet connection");
        }
    }

    /**
     * Opens a web search for the post's text. A title of none searches the body; a body of none
     * searches the title alone; otherwise title and body are joined by a space. If either is null
     * the query is empty. Title Rain with body none gives Rain. Any failure, such as no app for
     * the view intent, is swallowed.
     */
    @Override
    public void onPostPlagiarismClick(int postId, ViewGroup view) {
        FeedScrollManager.getInstance().hideContextMenu();
        Post post = adapter.findItemById(postId);
        String title = null, body = null;
        if (post != null) {
            title = post.getTitle();
            body = post.getBody();
        }
        try {
            String query = title;
            if (title != null && body != null) {
                if (title.equals("none")) {
                    query = body;
                } else if (!body.equals("none")) {
                    query = title + " " + body;
                }
            } else {
                query = "";
            }
            if (query != null) {
                // The text is URL encoded after "#q=", which puts it in the URI fragment.
                Uri uri = Uri.parse("http://www.google.com/#q=" + Uri.encode(query));
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Forwards to the host. Without a ResultListener host, the message is dropped.
     */
    public void showMessage(String message) {
        if (callbacks != null) {
            callbacks.showMessage(message);
        }
    }

}
