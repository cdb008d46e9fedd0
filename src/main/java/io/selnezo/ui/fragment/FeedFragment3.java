/*
 * Shows a paged feed of posts fetched with Volley and carries out the actions a reader takes on a
 * post: liking, deleting, editing, reposting, nominating, reporting, searching and sharing it as a
 * watermarked image. loadFeed parses the first page into Listing objects, builds a new
 * FeedAdapter3 and records maxId. loadPage and loadNextPage append later pages to that adapter,
 * sending the same maxId each time. Adapter callbacks open dialogs, start activities or send
 * tagged requests whose replies update the adapter and raise local broadcasts. A receiver
 * registered in onResume reloads the feed or refreshes one post's counts when broadcasts report
 * edits, comments or likes.
 */
package io.selnezo.ui.fragment;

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
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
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
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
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
import io.mi.ra.kee.ui.adapter.FeedAdapter3;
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

/**
 * The fragment is also the adapter's FeedListener and the post views' PostItemListener, so item
 * clicks, menu picks and share taps from FeedAdapter3 all land in the callback methods below. It
 * has to be created through newInstance, because onCreateView reads the "url" argument.
 */
public class FeedFragment3 extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener, FeedAdapter3.FeedListener, PostItemView.PostItemListener{

    private RecyclerView feedList;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Each successful loadFeed replaces this with a new instance. loadNextPage appends to
     * whichever instance is current, and callbacks such as onShareClick, onBoostClick and
     * onSearchClick look posts up in it, so they rely on a first page having loaded.
     */
    public FeedAdapter3 feedAdapter;
    /**
     * Base feed address taken from the "url" argument. The query strings "?view=list" and
     * "?page=N&view=list&max_id=M" are appended to it, and onTopFeedClick compares it against two
     * fixed addresses.
     */
    private String postsUrl;
    private String username;
    /**
     * Read once in onCreateView and sent only by sendLike and sendUnlike. The other requests read
     * the token from the helper's user each time their headers are built, so a token change after
     * creation reaches only those requests.
     */
    private String authToken;
    private final int defaultPage = 1;
    private boolean isLoading = false;
    private boolean loadingMore = false;
    /**
     * Adapter position of the post whose more menu was opened last, set in onMoreClick. deletePost
     * removes the row at this position when the server confirms, not the row carrying the deleted
     * id.
     */
    private int selectedPosition;
    private String likesCount;
    /**
     * Written by fetchCommentsCount's reply handler and read in its finally block. When a reply
     * arrives null, the field keeps whatever count an earlier reply left, and that value is
     * applied again to the new post id.
     */
    private String commentsCount;
    /**
     * captionText, postIdText and postAttribution are filled by onShareClick and read later by the
     * share dialog, saveImage and the share intents, so every share path depends on onShareClick
     * having run first for the same post.
     */
    private String captionText;
    private String postIdText;
    private String postAttribution;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    private FirebaseAnalytics analytics;
    private String profileUserId;
    /**
     * Holds whichever request deletePost, fetchCommentsCount, fetchLikeList, loadFeed or
     * loadNextPage built last. Each call overwrites it, and cancellation goes through
     * MyApplication tags rather than through this field.
     */
    private JsonObjectRequest pendingRequest;
    /**
     * Set in onAttach when the host activity implements ValueCallback; showMessage drops text
     * while it is null.
     */
    ValueCallback messageListener;
    private int isLiked;
    /**
     * post_id of the first entry in the latest first-page reply. loadPage sends it as max_id with
     * each later page, and parseMorePosts leaves it unchanged, so every page request after a load
     * carries the same anchor value.
     */
    private int maxId;
    /**
     * Holds the list from the latest loadFeed. parsePosts returns a new list object each time, so
     * the adapter built in loadFeed receives that fresh list rather than a shared one.
     */
    public List<Listing> posts = new ArrayList<Listing>();
    /**
     * The vImageRoot view inside the post last passed to onShareClick. captureView, shareViewImage
     * and shareToFacebook draw it into a bitmap of its current size, and Bitmap.createBitmap
     * rejects a width or height of zero, so the view must be laid out.
     */
    private FrameLayout imageRoot;
    private FloatingActionButton fabButton;
    /**
     * Paging counter. loadPage sets it to the requested page, loadNextPage adds one before
     * sending, a failed page takes one off again, and refreshFeed resets it to 1. refresh() reads
     * it to choose between a full reload and a page retry.
     */
    private int page = 1;
    private String logTag = FeedFragment3.class.getSimpleName();
    /**
     * Facebook SDK callback manager created in onCreateView; onActivityResult forwards activity
     * results to it.
     */
    CallbackManager callbackManager;
    ShareDialog shareDialog;
    FeedFragment3 instance;

    public FeedFragment3() {
        // Required empty public constructor
    }

    /**
     * Stores the feed address under the key "url". onCreateView reads it through getArguments(),
     * which returns null for a fragment built with the empty constructor alone.
     */
    public static FeedFragment3 newInstance(String url) {
        FeedFragment3 fragment = new FeedFragment3();

        Bundle args = new Bundle();
        args.putString("url", url);
        fragment.setArguments(args);

        return fragment;
    }

    /*Parse feed response*/
    private List<Listing> parsePosts(JSONObject response) throws JSONException{
        // Builds the first page. When error is false and success parses to 1, each entry in the
        // posts array becomes a Listing with its owner as a User. An error reply shows its message
        // and returns an empty list, and a success value other than 1 also returns an empty list.
        List<Listing> posts = new ArrayList<Listing>();
        if(!response.getBoolean("error")){
            // success is read as a string and parsed, so a missing key yields "" from optString
            // and Integer.parseInt throws NumberFormatException, which the catch in loadFeed
            // absorbs.
            if (Integer.parseInt(response.optString("success")) == 1) {

                JSONArray feedArray = response.optJSONArray("posts");
                // maxId is taken from the first entry before the loop, so it reflects the top post
                // of this reply, and later page requests carry it as max_id.
                maxId = Integer.parseInt(feedArray.optJSONObject(0).optString("post_id"));

                for (int i = 0; i < feedArray.length(); i++) {
                    JSONObject feedObj = feedArray.optJSONObject(i);
                    JSONObject userObj = feedArray.optJSONObject(i).getJSONObject("user");
                    // Numeric fields arrive as strings and go through Integer.parseInt. One entry
                    // with a missing or non-numeric user id, post id, color, alignment, size or
                    // like flag throws and abandons the whole page, not just that entry.
                    User user = new User(userObj.optString("username"), Integer.parseInt(userObj.optString("user_id")), userObj.optString("photo"));
                    // The constructor arguments are positional: title, body, timestamp, post id,
                    // caption, comment text, owner, text color, background color, alignment, size,
                    // font, like flag, likes count, comments count, background image URL and id.
                    // parseMorePosts repeats this exact call, so any change to the order has to be
                    // made in both places.
                    Listing listing = new Listing(feedObj.optString("title"),feedObj.optString("body"), feedObj.optString("timestamp"), Integer.parseInt(feedObj.optString("post_id")), feedObj.optString("caption"), feedObj.optString("comment_view_text"), user,Integer.parseInt(feedObj.optString("text_color")), Integer.parseInt(feedObj.optString("bg_color")), Integer.parseInt(feedObj.optString("text_align")), Integer.parseInt(feedObj.optString("text_size")), feedObj.optString("text_font"), Integer.parseInt(feedObj.optString("is_liked")), feedObj.optString("likes_count"), feedObj.optString("comments_count"), feedObj.optString("background_image_url"), feedObj.optString("background_image_id"));
                    // Fields outside the constructor are set afterwards. reposted is kept as the
                    // raw string, and onEditPost compares it with "true".
                    listing.setReposted(feedObj.optString("reposted"));
                    listing.setLanguage(feedObj.optString("language"));
                    listing.setRepostsCount(feedObj.optString("reposts_count"));
                    listing.setTextBgColor(Integer.parseInt(feedObj.optString("text_bg_color")));
                    // Add post to posts array
                    posts.add(listing);
                }
            }
        }else{
            String message = response.getString("message");
            showMessage(message);
        }

        return posts;
    }


    /*Apply like update*/
    private void applyLikeUpdate(JSONObject response, String postId) throws JSONException {

        // Reads the single post object under posts (an object in this reply, unlike the array in a
        // feed reply) and pushes its like flag and count into the adapter entry whose id equals
        // postId. The adapter is then told its whole data set changed.
        if(!response.getBoolean("error")){
            JSONObject feedObj = response.optJSONObject("posts");
            isLiked = Integer.parseInt(feedObj.optString("is_liked"));
            likesCount = feedObj.optString("likes_count");

            if(likesCount != null) {
                // postId arrives as a string from the broadcast and is converted with
                // Integer.valueOf; a non-numeric id throws, and fetchLikeList's catch prints it
                // and leaves the list unchanged.
                feedAdapter.updateLikeState(Integer.valueOf(postId), likesCount, isLiked);
                feedAdapter.notifyDataSetChanged();
            }
        }else{
            String message = response.getString("message");
            showMessage(message);
        }
    }


    /*Check permission*/
    public static boolean hasPermissions(Context context, String... permissions) {
        // Returns false at the first permission that is not granted. A null context or null array
        // skips the loop and returns true, and an empty array does too: hasPermissions(ctx) with
        // no names is true.
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /*Parse more feeds*/
    private List<Listing> parseMorePosts(JSONObject response) throws JSONException{

        // Same parsing as parsePosts but without touching maxId, so every later page is requested
        // with the max_id recorded from the first page. loadNextPage appends the returned list to
        // the current adapter.
        List<Listing> posts = new ArrayList<Listing>();

        if(!response.getBoolean("error")){
            if (Integer.parseInt(response.optString("success")) == 1) {

                JSONArray feedArray = response.optJSONArray("posts");
                for (int i = 0; i < feedArray.length(); i++) {
                    JSONObject feedObj = feedArray.optJSONObject(i);
                    JSONObject userObj = feedArray.optJSONObject(i).getJSONObject("user");
                    User user = new User(userObj.optString("username"), Integer.parseInt(userObj.optString("user_id")), userObj.optString("photo"));
                    Listing listing = new Listing(feedObj.optString("title"),feedObj.optString("body"), feedObj.optString("timestamp"), Integer.parseInt(feedObj.optString("post_id")), feedObj.optString("caption"), feedObj.optString("comment_view_text"), user,Integer.parseInt(feedObj.optString("text_color")), Integer.parseInt(feedObj.optString("bg_color")), Integer.parseInt(feedObj.optString("text_align")), Integer.parseInt(feedObj.optString("text_size")), feedObj.optString("text_font"), Integer.parseInt(feedObj.optString("is_liked")), feedObj.optString("likes_count"), feedObj.optString("comments_count"), feedObj.optString("background_image_url"), feedObj.optString("background_image_id"));
                    listing.setReposted(feedObj.optString("reposted"));
                    listing.setLanguage(feedObj.optString("language"));
                    listing.setRepostsCount(feedObj.optString("reposts_count"));
                    listing.setTextBgColor(Integer.parseInt(feedObj.optString("text_bg_color")));
                    // Add post to posts array
                    posts.add(listing);
                }
            }
        }else{
            String message = response.getString("message");
            showMessage(message);
        }
        return posts;
    }

    /*Send like to like a post*/
    private void sendLike(String postUrl, final String postId){
        // POSTs a like under tag "LIKE". A reply with error false and success 1 only raises a
        // postLike broadcast; this method leaves the adapter untouched, and an error reply shows
        // the server's message.
        JsonObjectRequest sendLikeRequest = new JsonObjectRequest(Request.Method.POST, postUrl,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response){
                        if (response != null) {
                            try {
                                if(!response.getBoolean("error")){
                                    // getInt accepts both the number 1 and the string "1"; a
                                    // missing key throws a JSONException that lands in the catch
                                    // below and is only printed.
                                    if(response.getInt("success") == 1) {
                                        // The broadcast carries message_list "none", and
                                        // messageReceiver acts only on message_list
                                        // "postLikeList", so this fragment takes no action on its
                                        // own like broadcast.
                                        broadcastPostLiked(postId);
                                    }
                                }else{
                                    String message = response.getString("message");
                                    showMessage(message);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Error handling used with the same texts by each request in this class.
                        // When the failure carries a body, it is parsed as JSON and its message
                        // shown if error is true, with JSON or encoding failures dropped silently.
                        // Without a body, the Volley error class picks a fixed text, tested in
                        // order so the first matching class wins.
                        if (error != null) {

                            if (error.networkResponse != null) {
                                try {

                                    // networkResponse.data holds the raw error body bytes, decoded
                                    // here as UTF-8 whatever charset the response declared.
                                    String responseBody = new String(error.networkResponse.data, "utf-8");
                                    JSONObject data = new JSONObject(responseBody);
                                    if (data.getBoolean("error")) {
                                        String message = data.getString("message");
                                        showMessage(message);
                                    }

                                } catch (JSONException e) {
                                } catch (UnsupportedEncodingException errorres) {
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
                                    // Error types outside the listed classes return here without
                                    // calling showMessage, so the user sees nothing for them.
                                    return;
                                }
                                showMessage(message);
                            }
                        }
                    }
                })
        {
            @Override
            public Map<String, String> getHeaders() {
                Map<String,String> headers = new HashMap<>();
                // authtoken comes from the field captured in onCreateView, while authapi is
                // fetched from the helper on each header build.
                headers.put("authtoken", authToken);
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }
        };

        // setShouldCache(false) keeps the like reply out of Volley's cache; loadFeed and
        // loadNextPage leave caching on so their forced cache entries get stored.
        sendLikeRequest.setShouldCache(false);
        // The "LIKE" tag lets likePost cancel a like that is still pending before queuing a new
        // one, so after rapid taps only the latest request's reply is delivered.
        MyApplication.getInstance().addToRequestQueue(sendLikeRequest, "LIKE");
    }

    /*Parse comments count*/
    private String parseCommentsCount(JSONObject response) throws JSONException{
        // Returns the comments_count string of the single post object, or null after an error
        // reply, which also shows the server message.
        String commentsCount = null;
        if(!response.getBoolean("error")){
            JSONObject feedObj = response.optJSONObject("posts");
            commentsCount = feedObj.optString("comments_count");
        }else{
            String message = response.getString("message");
            showMessage(message);
        }

        return commentsCount;
    }


    /*Send unlike to unlike a post*/
    private void sendUnlike(String postUrl, final String postId){
        // Mirror of sendLike using DELETE and tag "UNLIKE". A confirmed unlike raises the same
        // postLike broadcast, whose extras hold only the post id, so a listener cannot tell a like
        // from an unlike by the intent alone.
        JsonObjectRequest unlikeRequest = new JsonObjectRequest(Request.Method.DELETE, postUrl,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response){
                        if (response != null) {
                            try {
                                if(!response.getBoolean("error")){
                                    if(response.getInt("success") == 1) {
                                        broadcastPostLiked(postId);
                                    }
                                }else{
                                    String message = response.getString("message");
                                    showMessage(message);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error != null) {

                            if (error.networkResponse != null) {
                                try {

                                    String responseBody = new String(error.networkResponse.data, "utf-8");
                                    JSONObject data = new JSONObject(responseBody);
                                    if (data.getBoolean("error")) {
                                        String message = data.getString("message");
                                        showMessage(message);
                                    }

                                } catch (JSONException e) {
                                } catch (UnsupportedEncodingException errorres) {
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
                    }
                })
        {
            @Override
            public Map<String, String> getHeaders() {
                Map<String,String> headers = new HashMap<>();
                headers.put("authtoken", authToken);
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }
        };

        unlikeRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(unlikeRequest, "UNLIKE");
    }


    /*Delete post*/
    private void deletePost(String postUrl, final String postId){
        // Sends DELETE to the post's address and keeps the request in pendingRequest. It is queued
        // without an explicit tag, unlike the like, unlike and SEND_POST requests.
        pendingRequest = new JsonObjectRequest(Request.Method.DELETE, postUrl,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response){
                        if (response != null) {
                            try {
                                if(!response.getBoolean("error")){
                                    // Removal uses selectedPosition from onMoreClick, not postId,
                                    // so the list must not have been reloaded or reordered between
                                    // opening the menu and this reply arriving.
                                    if(Integer.parseInt(response.optString("success")) == 1) {
                                        showMessage("Post deleted");
                                        feedAdapter.removeAt(selectedPosition);
                                        feedAdapter.notifyDataSetChanged();
                                        // messageReceiver listens for postDeletedUserPost, not
                                        // postDeleted, so this fragment does not react to its own
                                        // deletion broadcast.
                                        broadcastPostDeleted(postId);
                                    }
                                }else{
                                    String message = response.getString("message");
                                    showMessage(message);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error != null) {

                            if (error.networkResponse != null) {
                                try {

                                    String responseBody = new String(error.networkResponse.data, "utf-8");
                                    JSONObject data = new JSONObject(responseBody);
                                    if (data.getBoolean("error")) {
                                        String message = data.getString("message");
                                        showMessage(message);
                                    }

                                } catch (JSONException e) {
                                } catch (UnsupportedEncodingException errorres) {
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
                    }
                })
        {
            @Override
            public Map<String, String> getHeaders() {
                Map<String,String> headers = new HashMap<>();
                headers.put("authapi",  MyApplication.getInstance().getHelper().getAuthApi());
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                return headers;
            }
        };

        pendingRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(pendingRequest);
    }


    /*Fetch comments count*/
    private void fetchCommentsCount(String postUrl, final String postId){
        // GETs one post and writes its comments_count into the adapter entry with this postId. The
        // parsed value goes into the shared commentsCount field, and the finally block applies it
        // whether parsing succeeded or the reply was null.
        pendingRequest = new JsonObjectRequest(Request.Method.GET, postUrl,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response){
                        try {
                            if (response != null) {
                                try {
                                    commentsCount = parseCommentsCount(response);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // Resetting to null on a parse failure stops the finally block
                                    // from pushing a stale count from an earlier reply.
                                    commentsCount = null;
                                }
                            }
                        } finally {
                            // feedAdapter is null when the broadcast arrives before the first page
                            // has loaded; the update is skipped then.
                            if(commentsCount != null && feedAdapter != null) {
                                feedAdapter.setCommentCount(Integer.valueOf(postId), commentsCount);
                                feedAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error != null) {

                            if (error.networkResponse != null) {
                                try {

                                    String responseBody = new String(error.networkResponse.data, "utf-8");
                                    JSONObject data = new JSONObject(responseBody);
                                    if (data.getBoolean("error")) {
                                        String message = data.getString("message");
                                        showMessage(message);
                                    }

                                } catch (JSONException e) {
                                } catch (UnsupportedEncodingException errorres) {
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
                    }
                })
        {
            @Override
            public Map<String, String> getHeaders() {
                Map<String,String> headers = new HashMap<>();
                headers.put("authapi",  MyApplication.getInstance().getHelper().getAuthApi());
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                return headers;
            }
        };

        int timeOut = 5000;
        // DefaultRetryPolicy(5000, 2, 2.0F) allows two retries and raises the timeout by timeout
        // times multiplier each time: 5000 ms, then 15000 ms, then 45000 ms. An unresponsive
        // server can therefore hold the request for about 65 seconds before the error listener
        // runs.
        RetryPolicy policy = new DefaultRetryPolicy(timeOut, 2, 2.0F);
        pendingRequest.setRetryPolicy(policy);

        pendingRequest.setShouldCache(false);
        // Shares the "USER_POST_LIST" tag with fetchLikeList. messageReceiver cancels that tag
        // before starting either fetch, so a new comment fetch also cancels a pending like fetch,
        // and the reverse.
        MyApplication.getInstance().addToRequestQueue(pendingRequest, "USER_POST_LIST");
    }

    /*Fetch like state of a post*/
    private void fetchLikeList(String postUrl, final String postId){
        // GETs one post and applies its like flag and count through applyLikeUpdate; parse
        // failures are printed and leave the adapter unchanged.
        pendingRequest = new JsonObjectRequest(Request.Method.GET, postUrl,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response){
                        if (response != null) {
                            try {
                                applyLikeUpdate(response, postId);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error != null) {

                            if (error.networkResponse != null) {
                                try {

                                    String responseBody = new String(error.networkResponse.data, "utf-8");
                                    JSONObject data = new JSONObject(responseBody);
                                    if (data.getBoolean("error")) {
                                        String message = data.getString("message");
                                        showMessage(message);
                                    }

                                } catch (JSONException e) {
                                } catch (UnsupportedEncodingException errorres) {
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
                    }
                })
        {
            @Override
            public Map<String, String> getHeaders() {
                Map<String,String> headers = new HashMap<>();
                headers.put("authapi",  MyApplication.getInstance().getHelper().getAuthApi());
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                return headers;
            }
        };

        int timeOut = 5000;
        RetryPolicy policy = new DefaultRetryPolicy(timeOut, 2, 2.0F);
        pendingRequest.setRetryPolicy(policy);

        pendingRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(pendingRequest, "USER_POST_LIST");

    }


    /*Load feed*/
    private void loadFeed(String postsUrl){
        // Starts a first-page load with the spinner on and the retry button hidden. Success
        // replaces the adapter, failure shows the retry button again. The request keeps Volley
        // caching on and forces its own cache lifetimes in parseNetworkResponse below.
        refreshLayout.setRefreshing(true);
        setFabVisibility(View.GONE);

        pendingRequest = new JsonObjectRequest(Request.Method.GET, postsUrl,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response){
                        refreshLayout.setRefreshing(false);
                        try {
                            if (response != null) {
                                try {
                                    // When parsing throws, posts keeps its previous list and the
                                    // finally block rebuilds the adapter from it. An error reply
                                    // makes parsePosts return an empty list without throwing,
                                    // which leaves the feed empty.
                                    posts = parsePosts(response);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } finally {
                            if(posts != null) {
                                // A fresh adapter on each load drops any row state the old adapter
                                // held. Both listener roles, passed to the constructor and to
                                // setListener, point back at this fragment.
                                feedAdapter = new FeedAdapter3(getActivity(), posts, FeedFragment3.this);
                                feedAdapter.setListener(FeedFragment3.this);
                                feedList.setAdapter(feedAdapter);

                                // setOnScrollListener holds a single listener, so each reload
                                // replaces this TouchTracker hook rather than adding another. The
                                // EndlessScrollListener added with addOnScrollListener in
                                // onCreateView stays in place alongside it.
                                feedList.setOnScrollListener(new RecyclerView.OnScrollListener() {
                                    @Override
                                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                                        TouchTracker.getInstance().onScrolled(recyclerView, dx, dy);
                                    }
                                });

                                feedList.setItemAnimator(new NotificationItemAnimator());
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure the retry button reappears; its click runs refresh(), which
                        // at page 1 calls refreshFeed and loads the feed again.
                        setFabVisibility(View.VISIBLE);
                        refreshLayout.setRefreshing(false);

                        if (error != null) {

                            if (error.networkResponse != null) {
                                try {

                                    String responseBody = new String(error.networkResponse.data, "utf-8");
                                    JSONObject data = new JSONObject(responseBody);
                                    if (data.getBoolean("error")) {
                                        String message = data.getString("message");
                                        showMessage(message);
                                    }

                                } catch (JSONException e) {
                                } catch (UnsupportedEncodingException errorres) {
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
                    }
                })
        {
            @Override
            public Map<String, String> getHeaders() {
                Map<String,String> headers = new HashMap<>();
                headers.put("authapi",  MyApplication.getInstance().getHelper().getAuthApi());
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                return headers;
            }

            @Override
            protected VolleyError parseNetworkError(VolleyError volleyError) {
                return super.parseNetworkError(volleyError);
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                try
                {
                    // Turns the body into a JSONObject and builds a cache entry whose lifetimes
                    // come from the client clock rather than the server's headers.
                    // parseCacheHeaders returns null when the headers forbid caching; a blank
                    // entry is created then, so the reply is cached regardless.
                    Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);
                    if (cacheEntry == null)
                    {
                        cacheEntry = new Cache.Entry();
                    }
                    final long cacheHitButRefreshed = 3 * 60 * 60 * 1000; // in 3 hours cache will be hit, but also refreshed on background
                    final long cacheExpired = 24 * 60 * 60 * 1000; // in 24 hours this cache entry expires completely
                    long now = System.currentTimeMillis();
                    // With the reply received at time t, Volley serves it from cache without a
                    // network call until t + 10,800,000 ms, serves the cached copy and refreshes
                    // in the background until t + 86,400,000 ms, and fetches afresh after that.
                    final long softExpire = now + cacheHitButRefreshed;
                    final long ttl = now + cacheExpired;
                    cacheEntry.data = response.data;
                    cacheEntry.softTtl = softExpire;
                    cacheEntry.ttl = ttl;
                    String headerValue;
                    headerValue = response.headers.get("Date");
                    if (headerValue != null)
                    {
                        cacheEntry.serverDate = HttpHeaderParser.parseDateAsEpoch(headerValue);
                    }
                    headerValue = response.headers.get("Last-Modified");
                    if (headerValue != null)
                    {
                        cacheEntry.lastModified = HttpHeaderParser.parseDateAsEpoch(headerValue);
                    }
                    // Date and Last-Modified are kept on the entry, so a later background refresh
                    // can ask the server whether the content changed since then.
                    cacheEntry.responseHeaders = response.headers;
                    // The charset comes from the Content-Type header through parseCharset. A body
                    // that is not valid JSON becomes a ParseError without a network response,
                    // which the error listener shows as "Something went wrong".
                    final String jsonString = new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers));
                    return Response.success(new JSONObject(jsonString), cacheEntry);
                }
                catch (UnsupportedEncodingException e)
                {
                    return Response.error(new ParseError(e));
                }
                catch (JSONException e)
                {
                    return Response.error(new ParseError(e));
                }
            }
        };

        int timeOut = 5000;
        RetryPolicy policy = new DefaultRetryPolicy(timeOut, 2, 2.0F);
        pendingRequest.setRetryPolicy(policy);

        // Queued without setShouldCache(false), so the forced entry above is stored under this
        // URL, and "?view=list" on its own keys the first page.
        MyApplication.getInstance().addToRequestQueue(pendingRequest);
    }


    /*Load feed in the next page*/
    private void loadNextPage(String postsUrl){
        // page is advanced before sending, and the error listener takes it back. Appended rows go
        // through feedAdapter.appendItems, so the first page must have created the adapter;
        // otherwise the call throws inside the try and the exception is only printed.
        refreshLayout.setRefreshing(true);
        // loadPage(3) stores 3 and builds its URL with page=3, then this line makes page 4. If the
        // request fails, page returns to 3, and the retry button requests page 3 again through
        // refresh().
        page += 1;
        setFabVisibility(View.GONE);

        pendingRequest = new JsonObjectRequest(Request.Method.GET, postsUrl,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response){
                        refreshLayout.setRefreshing(false);
                        if (response != null) {
                            try {
                                List<Listing> morePosts = parseMorePosts(response);
                                feedAdapter.appendItems(morePosts);
                                // A new NotificationItemAnimator is set after every append,
                                // replacing the previous animator.
                                feedList.setItemAnimator(new NotificationItemAnimator());

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed page leaves the items already shown in place and offers the fab
                        // for a retry of that page.
                        page--;
                        setFabVisibility(View.VISIBLE);
                        refreshLayout.setRefreshing(false);

                        if (error != null) {

                            if (error.networkResponse != null) {
                                try {

                                    String responseBody = new String(error.networkResponse.data, "utf-8");
                                    JSONObject data = new JSONObject(responseBody);
                                    if (data.getBoolean("error")) {
                                        String message = data.getString("message");
                                        showMessage(message);
                                    }

                                } catch (JSONException e) {
                                } catch (UnsupportedEncodingException errorres) {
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
                    }
                })
        {
            @Override
            public Map<String, String> getHeaders() {
                Map<String,String> headers = new HashMap<>();
                headers.put("authapi",  MyApplication.getInstance().getHelper().getAuthApi());
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                return headers;
            }

            @Override
            protected VolleyError parseNetworkError(VolleyError volleyError) {
                return super.parseNetworkError(volleyError);
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                try
                {
                    // Same client-side cache lifetimes as loadFeed. Each page URL includes page
                    // and max_id, so each page gets its own cache entry.
                    Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);
                    if (cacheEntry == null)
                    {
                        cacheEntry = new Cache.Entry();
                    }
                    final long cacheHitButRefreshed = 3 * 60 * 60 * 1000; // in 3 hours cache will be hit, but also refreshed on background
                    final long cacheExpired = 24 * 60 * 60 * 1000; // in 24 hours this cache entry expires completely
                    long now = System.currentTimeMillis();
                    final long softExpire = now + cacheHitButRefreshed;
                    final long ttl = now + cacheExpired;
                    cacheEntry.data = response.data;
                    cacheEntry.softTtl = softExpire;
                    cacheEntry.ttl = ttl;
                    String headerValue;
                    headerValue = response.headers.get("Date");
                    if (headerValue != null)
                    {
                        cacheEntry.serverDate = HttpHeaderParser.parseDateAsEpoch(headerValue);
                    }
                    headerValue = response.headers.get("Last-Modified");
                    if (headerValue != null)
                    {
                        cacheEntry.lastModified = HttpHeaderParser.parseDateAsEpoch(headerValue);
                    }
                    cacheEntry.responseHeaders = response.headers;
                    final String jsonString = new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers));
                    return Response.success(new JSONObject(jsonString), cacheEntry);
                }
                catch (UnsupportedEncodingException e)
                {
                    return Response.error(new ParseError(e));
                }
                catch (JSONException e)
                {
                    return Response.error(new ParseError(e));
                }
            }
        };

        int timeOut = 5000;
        RetryPolicy policy = new DefaultRetryPolicy(timeOut, 2, 2.0F);
        pendingRequest.setRetryPolicy(policy);

        MyApplication.getInstance().addToRequestQueue(pendingRequest);
    }


    /*Check if network is available*/
    private boolean isNetworkAvailable() {
        // Returns false while the fragment is detached, since getActivity() is null then;
        // otherwise true only when an active network reports itself connected.
        if(getActivity() != null){
            ConnectivityManager cm =
                    (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected   = activeNetwork != null && activeNetwork.isConnected();
            return isConnected;
        }

        return false;
    }

    /*Send a broadcast to notify post has been deleted*/
    private void broadcastPostDeleted(String postId){
        // Raises a LocalBroadcast with message "postDeleted" and the post id as a string; any
        // receiver registered for the LocalBroadcast action gets it, though messageReceiver here
        // has no branch for it.
        Intent intent = new Intent("LocalBroadcast");
        intent.putExtra("message", "postDeleted");
        intent.putExtra("post_id", postId);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

    }

    /*Send a broadcast to notify post has been liked/unliked*/
    private void broadcastPostLiked(String postId){
        // The message_list value "none" does not match the postLikeList branch in messageReceiver,
        // so this broadcast starts no like refresh in this fragment.
        Intent intent = new Intent("LocalBroadcast");
        intent.putExtra("message", "postLike");
        intent.putExtra("message_list", "none");
        intent.putExtra("post_id", postId);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

    }


    /**
     * Overlays the watermark bitmap at the left edge near the bottom through the watermark library
     * and returns the library's output image. The vertical position is the fraction 1 - 70/height:
     * a 700 px capture gives 0.9, and a 1400 px capture gives 0.95.
     */
    public Bitmap addWatermark(Bitmap original, Bitmap withWatermark) {

        // The float casts force floating-point division; as integers, 70/height would be 0 for any
        // height above 70 and put the watermark at the very bottom.
        float scale = (float)1.0-(float)70/original.getHeight();

        com.watermark.androidwm_light.bean.WatermarkImage builder = new com.watermark.androidwm_light.bean.WatermarkImage(withWatermark)
                .setPositionX(0.0)
                .setPositionY(scale)
                .setImageAlpha(500)
                .setSize(0.25);


        com.watermark.androidwm_light.WatermarkBuilder before = com.watermark.androidwm_light.WatermarkBuilder.create(getActivity(), original);

        Bitmap afterResult = before.loadWatermarkImage(builder)
                .getWatermark()
                .getOutputImage();

        return afterResult;

    }

    /*Load next page*/
    public void loadPage(int page){
        // Called by EndlessScrollListener with its page number and by refresh() with the current
        // page. For page 3 and maxId 120 the request goes to postsUrl +
        // "?page=3&view=list&max_id=120". Offline, only the retry button and a message are shown.
        this.page = page;
        if(isNetworkAvailable()){
            String tmp = postsUrl + "?page=" + page + "&view=list" + "&max_id=" + maxId;
            loadNextPage(tmp);
        }else {
            setFabVisibility(View.VISIBLE);
            String message = "No internet connection";
            showMessage(message);
        }

    }


    /*Handle selected option in the popupmenu*/
    @Override
    public void onPostAction(int postId, int viewType) {

        // Any TouchTracker menu is hidden first. viewType 1 comes from onMoreClick for the user's
        // own post, so the report button in that menu opens the delete dialog; viewType 0 opens
        // ReportActivity with the id as a string.
        TouchTracker.getInstance().hideMenu();

        if(isNetworkAvailable()) {
            if (viewType == 1) {
                showDeleteDialog(postId);
            } else {
                Intent intent = new Intent(getActivity(), ReportActivity.class);
                intent.putExtra("post_id", String.valueOf(postId));
                startActivity(intent);
            }
        }else{
            String message = "No internet connection";
            showMessage(message);
        }
    }

    @Override
    public void onShareClick(int postId, View rootView) {
        // Looks up the post, keeps the view to capture and the texts that the share paths read
        // later, then shows a notice and asks for storage permission. The actual clipboard copy
        // happens afterwards in copyShareText, once a share target is picked.
        Listing listing = feedAdapter.getPostById(postId);
        String body = null;
        imageRoot = null;
        // imageRoot is searched inside the tapped row's root view, so a share captures only that
        // post's image area.
        imageRoot = (FrameLayout)rootView.findViewById(R.id.vImageRoot);
        if (listing != null) {
            // getPostId() also names the saved image file.
            postIdText = String.valueOf(listing.getPostId());
            String creator = listing.getOwner().getUsername();
            body = listing.getCaption();
            // postAttribution, such as "Posted by @name", starts the share text built in
            // shareViaChooser, shareToWhatsapp and shareToInstagram.
            postAttribution = "Posted by @" + creator;
        }

        captionText = body;
        // The literal "none" marks a post without a caption and becomes an empty string; other
        // captions are HTML-unescaped, so "&amp;" becomes "&".
        if(captionText.equals("none")){
            captionText = "";
        }else {
            captionText = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(body);
        }

        String message = "Caption copied to clipboard, paste before sharing.";
        showMessage(message);
        checkPermissionsAndShare();
    }

    @Override
    public void onEditPost(int postId, ViewGroup rootView) {
        TouchTracker.getInstance().hideMenu();

        Listing listing = feedAdapter.getPostById(postId);

        // Reposts are rejected before anything is written to preferences.
        if(listing != null && listing.getReposted().equals("true")){
            showMessage("Reposted post cannot be edited");
        }else if (listing != null) {
            String title = null;
            String subtitle = null;
            String password = null;

            if (listing != null) {
                title = listing.getTitle();
                subtitle = listing.getBody();
                String creator = listing.getOwner().getUsername();
                password = listing.getCaption();
            }

            // Title, body and caption travel through the "SELNEZO" preferences rather than the
            // intent, HTML-escaped so "<" is stored as "&lt;". commit() writes synchronously, so
            // the values are saved before NewPostActivityEdit starts.
            prefsEditor.putString("title", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(title));
            prefsEditor.commit();

            prefsEditor.putString("body", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(subtitle));
            prefsEditor.commit();

            prefsEditor.putString("caption", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(password));
            prefsEditor.commit();

            // Formatting values travel as string extras together with post_type "EDIT";
            // background_image_id and language are passed as the Listing stores them.
            Intent editIntent = new Intent(getActivity(), NewPostActivityEdit.class);
            editIntent.putExtra("post_id", String.valueOf(listing.getPostId()));
            editIntent.putExtra("text_color", String.valueOf(listing.getTextColor()));
            editIntent.putExtra("bg_color", String.valueOf(listing.getBgColor()));
            editIntent.putExtra("text_size", String.valueOf(listing.getTextSize()));
            editIntent.putExtra("text_align", String.valueOf(listing.getTextAlign()));
            editIntent.putExtra("font_type", String.valueOf(listing.getTextFont()));
            editIntent.putExtra("background_image_url", String.valueOf(listing.getBackgroundImageUrl()));
            editIntent.putExtra("background_image_id", listing.getBackgroundImageId());
            editIntent.putExtra("language", listing.getLanguage());
            editIntent.putExtra("text_bg_color", String.valueOf(listing.getTextBgColor()));
            editIntent.putExtra("post_type", "EDIT");
            startActivity(editIntent);
        }
    }


    /*Save image to cache and share it*/
    public void saveImageOrShare(Bitmap finalBitmap, String shareTarget) {

        // Writes the bitmap as PNG to images/image.png under the app's cache directory,
        // overwriting the previously shared image, then dispatches to the share method named by
        // shareTarget. Those methods read the same file back through FileProvider, so this write
        // has to complete first. An unknown target does nothing; a write failure shows a toast.
        FileOutputStream out = null;
        boolean error = false;
        try {
            File cachePath = new File(getActivity().getCacheDir(), "images");
            // mkdirs returns false when the folder already exists; its result is not checked, and
            // a missing folder makes the FileOutputStream below throw FileNotFoundException.
            cachePath.mkdirs(); // don't forget to make the directory
            out = new FileOutputStream(cachePath + "/image.png");
            // PNG is lossless, so the quality value 100 does not affect the output.
            finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            error = true;
        } catch (IOException e) {
            e.printStackTrace();
            error = true;
        }

        if(error != true) {
            switch (shareTarget) {
                case "instagram":
                    shareToInstagram();
                    break;
                case "whatsapp":
                    shareToWhatsapp();
                    break;
                case "others":
                    shareViaChooser();
                    break;
            }
        }else{
            Toast.makeText(getActivity(), "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
        }
    }


    /*Apply actions when user clicks on top view of the feed item*/
    @Override
    public void onTopFeedClick(View rootView) {
        // Opens the author's profile only when this fragment shows one of two fixed feed
        // addresses; in any other feed the tap does nothing. The start point is moved to the
        // view's horizontal center while y stays at its top edge, and it goes to
        // OtherUserProfile.openProfile with the username shown in the row.
        if(postsUrl.equals("https://www.quillpost.example/api/v1/posts/explore")
                || postsUrl.equals("https://static.quillpost.example/output_EN.json")) {
            int[] startingLocation = new int[2];
            rootView.getLocationOnScreen(startingLocation);
            startingLocation[0] += rootView.getWidth() / 2;
            TextView usernameTxt = (TextView) rootView.findViewById(R.id.username);

            String username = usernameTxt.getText().toString();

            OtherUserProfile.openProfile(startingLocation, getActivity(), username);
            // overridePendingTransition(0, 0) turns off the default activity transition animation.
            getActivity().overridePendingTransition(0, 0);
        }
    }


    /*Show dialog when more menu item clicked on feed view*/
    @Override
    public void onMoreClick(View moreButton, int postId, int owner_post, int position) {
        // Remembers the position for deletePost, then picks the menu style: 1 when the post
        // owner's id equals the signed-in user's id, else 0.
        selectedPosition = position;
        int viewStyleNumber;
        if (owner_post == (MyApplication.getInstance().getHelper().getUser().getUserId())) {
            viewStyleNumber = 1;
        } else {
            viewStyleNumber = 0;
        }
        showPostMenu((ViewGroup) moreButton.getRootView(), postId, owner_post, position, viewStyleNumber);
    }

    @Override
    public void onItemClick(View v, int position, int owner_post, String viewer) {
        // Opens comments with the tapped view's on-screen y position as
        // arg_drawing_start_location, and user_post "yes" when viewer equals the signed-in
        // username. The post_id extra is filled from the owner_post argument.
        Intent intent = new Intent(getActivity(), CommentsActivity.class);
        int[] startingLocation = new int[2];
        v.getLocationOnScreen(startingLocation);
        intent.putExtra("arg_drawing_start_location", startingLocation[1]);

        if(viewer.equals(MyApplication.getInstance().getHelper().getUser().getUsername())){
            intent.putExtra("user_post", "yes");
        }else{
            intent.putExtra("user_post", "no");
        }

        intent.putExtra("post_id", String.valueOf(owner_post));
        startActivity(intent);
        getActivity().overridePendingTransition(0, 0);

    }

    /*Share post as a watermarked image*/
    public void shareViewImage(View thisView, String shareTarget){
        // The view is drawn over a translucent light fill (alpha 100 of 255), so transparent parts
        // of the view come out tinted in the PNG rather than fully transparent.
        Bitmap bitmap = Bitmap.createBitmap(thisView.getWidth(),thisView.getHeight(), Bitmap.Config.ARGB_8888); //use ARGB_8888 for better quality
        Canvas canvas = new Canvas(bitmap);
        canvas.drawARGB(100,225,225,255);
        thisView.draw(canvas);

        // The watermark drawable is decoded again on each call.
        Bitmap bmpWithWatermark = BitmapFactory.decodeResource(getResources(),R.drawable.selnezo);

        Bitmap afterResult = addWatermark(bitmap, bmpWithWatermark);
        saveImageOrShare(afterResult, shareTarget);
    }

    /*Show new dialog with menu items*/
    public void showPostMenu(ViewGroup rootView, int postId, int owner_post, int position, int viewStyleNumber) {

        // Builds a title-less dialog. viewStyleNumber 0 uses the layout with a repost button, 1
        // the layout with edit and boost buttons. Both layouts must contain btnPlagiarism and
        // btnReport, because those are looked up after the branch and used without a null check.
        // Each button dismisses the dialog before acting.
        final Dialog menuDialog = new Dialog(getActivity());
        menuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (viewStyleNumber == 0) {
            menuDialog.setContentView(R.layout.dialog_view_context_menu);

            Button searchBtn = (Button) menuDialog.findViewById(R.id.btnRepost);
            searchBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menuDialog.dismiss();
                    onRepostClick(postId, rootView);
                }
            });

        } else {
            menuDialog.setContentView(R.layout.dialog_view_context_menu_delete);
            Button editBtn = (Button) menuDialog.findViewById(R.id.btnEdit);
            editBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menuDialog.dismiss();
                    onEditPost(postId, rootView);
                }
            });

            Button boostBtn = (Button) menuDialog.findViewById(R.id.btnBoost);
            boostBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menuDialog.dismiss();
                    onBoostClick(postId, rootView);
                }
            });
        }

        Button searchBtn = (Button) menuDialog.findViewById(R.id.btnPlagiarism);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuDialog.dismiss();
                onSearchClick(postId, rootView);
            }
        });

        Button reportBtn = (Button) menuDialog.findViewById(R.id.btnReport);
        reportBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuDialog.dismiss();
                // Passing viewStyleNumber makes this one button report other users' posts and
                // delete the user's own; see onPostAction.
                onPostAction(postId, viewStyleNumber);
            }
        });

        menuDialog.show();
    }

    public void unlikePost(String url, int like_id){
        // Cancels a still-pending unlike before sending a new one. The URL is built from like_id
        // alone, by replacing _ID_ in the fixed path.
        MyApplication.getInstance().cancelPendingRequests("UNLIKE");
        String postUrl = "https://www.quillpost.example/api/v1/posts/_ID_/unlike".replace("_ID_", String.valueOf(like_id));
        sendUnlike(postUrl, String.valueOf(like_id));
    }


    /*Function to copy formatted caption to clipboard*/
    public void copyShareText(String destination, String postBody){
        // Appends a destination-specific line after the caption and puts the result on the
        // clipboard as plain text. destination must match one of the four capitalized case labels;
        // any other value leaves attribution null, and string concatenation then appends the word
        // "null".
        String attribution = null;
        switch(destination){
            case "Facebook":
                attribution = "\nFollow my writings on www.quillpost.example/" + MyApplication.getInstance().getHelper().getUser().getUsername() + " #quillpost " + "@Quillpost";
                break;
            case "Instagram":
                attribution = "\nFollow @" + MyApplication.getInstance().getHelper().getUser().getUsername() + " on @quillpostapp" + "\n\n#quillpost #poems #poetry  #writersnetwork #quotes #quote #writersofinstagram #stories #ttt #quoteoftheday #writersofig #writersofquillpost  #wordporn #writing #writer ";
                break;
            case "Whatsapp":
                attribution = "\nFollow my writings on www.quillpost.example/" + MyApplication.getInstance().getHelper().getUser().getUsername() + " #quillpost ";
                break;
            case "Others":
                attribution = "\nFollow my writings on www.quillpost.example/" + MyApplication.getInstance().getHelper().getUser().getUsername() + " #quillpost ";
                break;
        }

        // Each attribution starts with a newline, so the clipboard holds the caption, a blank
        // line, then the attribution; an empty caption gives two leading newlines.
        final String captionForClipboard = postBody + "\n" + attribution;

        ClipboardManager clipboardManager = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData  = ClipData.newPlainText("Caption : ", captionForClipboard);
        clipboardManager.setPrimaryClip(clipData);

    }

    @Override
    public void onRefresh(){
        // Swipe-to-refresh is disabled in onCreateView, so this only clears the indicator; reloads
        // go through the floating button and refresh().
        refreshLayout.setRefreshing(false);
    }

    public void refreshFeed(){
        // Empties the current adapter at once, so the list stays blank while the request runs,
        // then resets paging to 1 and reloads the first page. With a null postsUrl nothing loads,
        // but the list stays cleared.
        if(feedAdapter != null){
            feedAdapter.clear();
        }
        page = 1;

        if(isNetworkAvailable()){
            if(postsUrl != null) {
                String refreshUrl = postsUrl + "?view=list";
                // A reload asks the server again: the cached list may hold posts edited or
                // deleted since.
                MyApplication.getInstance().removeCachedGet(refreshUrl);
                loadFeed(refreshUrl);
            }
        }else {
            setFabVisibility(View.VISIBLE);
            String message = "No internet connection";
            showMessage(message);
        }
    }


    public void likePost(int like_id){
        // Logs engagement and consumption events with medium "like" plus a bare like event, then
        // cancels any pending like and sends a new one for like_id.
        Bundle husk = new Bundle();
        husk.putString("medium", "like");
        analytics.logEvent("engagement", husk);

        Bundle husk1 = new Bundle();
        husk1.putString("medium", "like");
        analytics.logEvent("consumption", husk1);

        Bundle husk2 = new Bundle();
        analytics.logEvent("like", husk2);
        MyApplication.getInstance().cancelPendingRequests("LIKE");
        String postUrl = "https://www.quillpost.example/api/v1/posts/_ID_/like".replace("_ID_", String.valueOf(like_id));
        sendLike(postUrl, String.valueOf(like_id));
    }

    /*Show repost dialog*/
    @Override
    public void onRepostClick(int postId, ViewGroup rootView) {
        TouchTracker.getInstance().hideMenu();

        // getPostById must find the post in the current adapter; its getPostId() value becomes the
        // id sent to the server.
        showRepostDialog(String.valueOf(feedAdapter.getPostById(postId).getPostId()));
    }

    /**
     * Saves the bitmap as PNG under a fixed folder in external storage and announces it to the
     * media scanner. The file name decides reuse: saving "Image-42.png" a second time reports
     * "Image already saved" and leaves the first file as it is. Any exception while writing shows
     * the generic failure text.
     */
    public void saveImage(Bitmap finalBitmap, String imageName) {
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();

        String store = "notStored";

        File myDir = new File(root + "/Selnezo");
        if (!myDir.exists()) {
            myDir.mkdir();
        }

        String fname = imageName;
        File file = new File(myDir, fname);
        if (!file.exists()) {
            try (FileOutputStream out1 = new FileOutputStream(file)) {
                finalBitmap.compress(Bitmap.CompressFormat.PNG, 90, out1);
                out1.flush();
                out1.close();
                // From KitKat on, a scan request for the single file is broadcast; older versions
                // broadcast ACTION_MEDIA_MOUNTED for the whole storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    intent.setData(Uri.fromFile(file));
                    getActivity().sendBroadcast(intent);
                }else{
                    getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                }

                store = "success";
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            if (file.exists()) {
                store = "storedAlready";
            }
        }

        String message = null;
        if (store.equals("success")) {
            message = "Image saved";
        } else if (store.equals("storedAlready")) {
            message = "Image already saved";
        } else {
            message = "Something went wrong. Please try again later.";
        }

        showMessage(message);

    }


    /*Show the users who liked a post*/
    @Override
    public void onLikeCountClick(View thisView){
        // The count and post id are read back from the row's TextViews, so the count text must be
        // a plain integer or Integer.valueOf throws. Zero shows a message; any other count opens
        // UsersListActivity with the post's likes address and the tag "Likers".
        int like_count = Integer.valueOf(((TextView)thisView.findViewById(R.id.txtLike)).getText().toString());
        if(like_count == 0){
            showMessage("No likes");
        }else {
            String like_id = ((TextView) thisView.findViewById(R.id.post_id)).getText().toString();
            Intent intent = new Intent(getActivity(), UsersListActivity.class);
            String url = "https://www.quillpost.example/api/v1/posts/_ID_/likes".replace("_ID_", like_id);
            intent.putExtra("url", url);
            intent.putExtra("tag", "Likers");
            startActivity(intent);
        }
    }


    /*Show boost dialog*/
    public void showBoostDialog(String like_id){
        // Reuses the logout_dialog layout, where the view with id btnGallery is a TextView and
        // receives the nomination text. Accept dismisses, calls boostPost and logs a bare boost
        // event; reject only dismisses.
        final Dialog boostDialog = new Dialog(getActivity());
        boostDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        boostDialog.setContentView(R.layout.logout_dialog);

        TextView dialogTitle = (TextView)boostDialog.findViewById(R.id.btnGallery);
        dialogTitle.setText("You can nominate your post to be considered for reposting by community veterans.\n\nReposting is not guaranteed. Be sure to write original content and strive to reach more readers.");



        Button btnAccept = (Button) boostDialog.findViewById(R.id.btnAccept);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boostDialog.dismiss();
                boostPost(like_id);
                Bundle husk = new Bundle();
                analytics.logEvent("boost", husk);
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

    public void refresh(){
        // Click handler of the floating button. At page 1 the whole feed reloads through
        // refreshFeed; at a higher page loadPage requests that same page again, for example page 3
        // after the page-3 request failed and the error listener took the counter back.
        if(isNetworkAvailable()){
            setFabVisibility(View.GONE);
            if(page == 1){
                refreshFeed();
            }else{
                loadPage(page);
            }
        }else{
            setFabVisibility(View.VISIBLE);
            String message = "No internet connection";
            showMessage(message);
        }
    }

    /*Show delete dialog*/
    public void showDeleteDialog(final int deleteId){
        // Connectivity is checked again when the user confirms, because the network may drop while
        // the dialog is open. The DELETE goes to the post's address with _ID_ replaced by the id.
        final Dialog deleteDialog = new Dialog(getActivity());
        deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        deleteDialog.setContentView(R.layout.view_dialog_delete);

        Button btnAccept = (Button) deleteDialog.findViewById(R.id.btnAccept);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
                if(isNetworkAvailable()){
                    String deleteUrl = "https://www.quillpost.example/api/v1/posts/_ID_".replace("_ID_", String.valueOf(deleteId));
                    deletePost(deleteUrl, String.valueOf(deleteId));
                }else {
                    String message = "No internet connection";
                    showMessage(message);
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



    @Override
    public void onBoostClick(final int like_id, final ViewGroup rootView) {
        TouchTracker.getInstance().hideMenu();

        // The adapter must hold a post with this id, because getPostById's result is used without
        // a null check; its getPostId() value is what gets nominated.
        showBoostDialog(String.valueOf(feedAdapter.getPostById(like_id).getPostId()));
    }

    @Override
    public void onRepostClicked(View view) {
        // Reads the repost count and post id back from the row as onLikeCountClick does; zero
        // shows a message, otherwise UsersListActivity lists the reposters under the tag
        // "Reposts".
        int repost_count = Integer.valueOf(((TextView)view.findViewById(R.id.txtRepost)).getText().toString());
        if(repost_count == 0){
            showMessage("No reposts");
        }else {
            String like_id = ((TextView) view.findViewById(R.id.post_id)).getText().toString();
            Intent intent = new Intent(getActivity(), UsersListActivity.class);
            String url = "https://www.quillpost.example/api/v1/posts/_ID_/reposts".replace("_ID_", like_id);
            intent.putExtra("url", url);
            intent.putExtra("tag", "Reposts");
            startActivity(intent);
        }
    }

    /*Make request to boost a post*/
    public void boostPost(String like_id){
        // Cancels any pending request tagged "SEND_POST", a tag repostPost shares, so starting a
        // nomination drops an unfinished repost and the reverse. The success text appears only
        // when error is false and success parses to 1; other success values and JSON errors show
        // the generic text.
        MyApplication.getInstance().cancelPendingRequests("SEND_POST");
        String postUrl = "https://www.quillpost.example/api/v1/posts/_ID_/boost".replace("_ID_", like_id);
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, postUrl,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response){
                        try {
                            if(!response.getBoolean("error")){
                                int n = Integer.parseInt(response.getString("success"));
                                if(n == 1){
                                    String message = "Post successfully nominated!";
                                    showMessage(message);
                                }else{
                                    String message = "Something went wrong";
                                    showMessage(message);
                                }

                            }else{
                                String message = response.getString("message");
                                showMessage(message);
                            }
                        } catch (JSONException e) {
                            String message = "Something went wrong";
                            showMessage(message);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error != null) {

                            if (error.networkResponse != null) {
                                try {

                                    String responseBody = new String(error.networkResponse.data, "utf-8");
                                    JSONObject data = new JSONObject(responseBody);
                                    if (data.getBoolean("error")) {
                                        String message = data.getString("message");
                                        showMessage(message);
                                    }

                                } catch (JSONException e) {
                                } catch (UnsupportedEncodingException errorres) {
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
                    }
                }
        ){
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }
        };

        int timeOut = 5000;
        RetryPolicy policy = new DefaultRetryPolicy(timeOut, 2, 2.0F);
        postRequest.setRetryPolicy(policy);

        postRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(postRequest, "SEND_POST");
    }

    /**
     * Same capture as shareViewImage without the watermark: the view is drawn over a translucent
     * fill into a new ARGB_8888 bitmap of its current size, so the view has to be laid out with
     * nonzero width and height.
     */
    public Bitmap captureView(View v) {

        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888); //use ARGB_8888 for better quality
        Canvas c = new Canvas(bitmap);
        c.drawARGB(100, 225, 225, 255);

        v.draw(c);
        return bitmap;

    }


    /*Check for permissions*/
    public void checkPermissionsAndShare(){
        // Both storage permissions are requested under request code 1, which
        // onRequestPermissionsResult matches; when both are already granted, the share dialog
        // opens straight away with captionText.
        String[] PERMISSIONS = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
        };
        if (!hasPermissions(getActivity(), PERMISSIONS)) {
            // Calling requestPermissions on the fragment routes the answer to this fragment's
            // onRequestPermissionsResult rather than only the activity's.
            requestPermissions(PERMISSIONS, 1);
        }else{
            showShareDialog(captionText);
        }
    }

    public void setFabVisibility(int level){
        // Takes a View visibility constant: callers pass GONE while a load runs and VISIBLE
        // whenever a load failed or there is no connection, so the button doubles as the retry
        // control.
        fabButton.setVisibility(level);
    }

    /*Search web for posts*/
    @Override
    public void onSearchClick(int postId, ViewGroup rootView) {
        // Builds a web search from the post text, where "none" marks an empty part: title "none"
        // with body "Rain" searches "Rain", title "Ode" with body "none" searches "Ode", and both
        // set search "Ode Rain". A missing post gives an empty query, and any exception, such as
        // no app to open the URL, is ignored.
        TouchTracker.getInstance().hideMenu();
        Listing listing = feedAdapter.getPostById(postId);
        String title = null;
        String subtitle = null;
        if (listing != null) {
            title = listing.getTitle();
            subtitle = listing.getBody();
        }

        try {
            if(title != null && subtitle != null) {
                if (title.equals("none")) {
                    title = subtitle;
                } else if (!subtitle.equals("none")) {
                    title = title + " " + subtitle;
                }
            }else{
                subtitle = "";
                title = subtitle;
            }

            if(title != null){
                // Uri.encode escapes spaces and symbols so the post text fits safely after "#q="
                // in the search address.
                Uri uri = Uri.parse("http://www.google.com/#q=" + Uri.encode(title));
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }

        } catch (Exception e) {
            ;
        }
    }


    /*Show repost dialog*/
    public void showRepostDialog(final String thisPostId){
        // Uses the same reused layout as showBoostDialog. Accepting logs engagement and
        // consumption with medium "repost" plus a bare repost event, then calls repostPost with
        // the id chosen in onRepostClick.
        final Dialog repostDialog = new Dialog(getActivity());
        repostDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        repostDialog.setContentView(R.layout.logout_dialog);

        TextView dialogTitle = (TextView)repostDialog.findViewById(R.id.btnGallery);
        dialogTitle.setText("Recommend this post to your followers?\n\nRepost it. It'll go on your profile and will be shared with your followers");


        Button btnAccept = (Button) repostDialog.findViewById(R.id.btnAccept);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                repostDialog.dismiss();
                Bundle husk = new Bundle();
                husk.putString("medium", "repost");
                analytics.logEvent("engagement", husk);

                Bundle husk1 = new Bundle();
                husk1.putString("medium", "repost");
                analytics.logEvent("consumption", husk1);

                Bundle husk2 = new Bundle();
                analytics.logEvent("repost", husk2);
                repostPost(thisPostId);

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

    public void shareToFacebook(){
        // Captures imageRoot and adds the watermark as shareViewImage does, but hands the bitmap
        // straight to the Facebook ShareDialog, so this path needs neither the cached file nor a
        // FileProvider URI.
        Bitmap bitmap2 = Bitmap.createBitmap(imageRoot.getWidth(),imageRoot.getHeight(), Bitmap.Config.ARGB_8888); //use ARGB_8888 for better quality
        Canvas canvas2 = new Canvas(bitmap2);
        canvas2.drawARGB(100,225,225,255);
        imageRoot.draw(canvas2);
        Bitmap bmpWithWatermark = BitmapFactory.decodeResource(getResources(),R.drawable.selnezo);
        Bitmap bitmap3 = addWatermark(bitmap2, bmpWithWatermark);

        SharePhoto sharePhoto = new SharePhoto.Builder()
                .setBitmap(bitmap3)
                .build();

        SharePhotoContent content = new SharePhotoContent.Builder()
                .addPhoto(sharePhoto)
                .build();

        shareDialog.show(content);
    }

    /*Repost*/
    public void repostPost(String like_id){
        // POSTs to the post's repostings path under tag "SEND_POST"; replies are handled as in
        // boostPost, with a repost success text.
        MyApplication.getInstance().cancelPendingRequests("SEND_POST");
        String postUrl = "https://www.quillpost.example/api/v1/posts/_ID_/repostings".replace("_ID_", like_id);
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, postUrl,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response){
                        try {
                            if(!response.getBoolean("error")){
                                int n = Integer.parseInt(response.getString("success"));
                                if(n == 1){
                                    String message = "Post successfully reposted!";
                                    showMessage(message);
                                }else{
                                    String message = "Something went wrong";
                                    showMessage(message);
                                }

                            }else{
                                String message = response.getString("message");
                                showMessage(message);
                            }
                        } catch (JSONException e) {
                            String message = "Something went wrong";
                            showMessage(message);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error != null) {

                            if (error.networkResponse != null) {
                                try {

                                    String responseBody = new String(error.networkResponse.data, "utf-8");
                                    JSONObject data = new JSONObject(responseBody);
                                    if (data.getBoolean("error")) {
                                        String message = data.getString("message");
                                        showMessage(message);
                                    }

                                } catch (JSONException e) {
                                } catch (UnsupportedEncodingException errorres) {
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
                    }
                }
        ){
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }
        };

        int timeOut = 5000;
        RetryPolicy policy = new DefaultRetryPolicy(timeOut, 2, 2.0F);
        postRequest.setRetryPolicy(policy);

        postRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(postRequest, "SEND_POST");
    }

    /*Create intent and show share dialogue*/
    public void shareViaChooser(){

        // Reads back images/image.png written by saveImageOrShare and shares it through a content
        // URI from the app's FileProvider authority, with text starting from postAttribution set
        // in onShareClick. The read-URI flag lets the chosen app open the file, and a failure to
        // start the chooser shows a toast.
        File imagePath = new File(getActivity().getCacheDir(), "images");
        File newFile = new File(imagePath, "image.png");
        Uri contentUri = FileProvider.getUriForFile(getActivity(), "io.mi.ra.kee.fileprovider", newFile);


        if (contentUri != null) {

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            String shareBody = postAttribution +  " on Quillpost app." + "\n\n";
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody + "Join Quillpost - a community for writers, readers and poets. Download the android app today : \n\n https://play.google.com/store/apps/details?id=io.mi.ra.kee&hl=en");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The MIME type is looked up from the content resolver for the cached PNG rather than
            // written out by hand.
            shareIntent.setDataAndType(contentUri, getActivity().getContentResolver().getType(contentUri));
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            try {
                startActivity(Intent.createChooser(shareIntent, "Share via"));
            }catch(Exception ear){
                Toast.makeText(getActivity(), "Something went wrong. Please try again later.", Toast.LENGTH_SHORT).show();
            }
        }

    }

    public void showMessage(String message){
        // Messages reach the user only through the host activity's ValueCallback; when onAttach
        // could not cast the host, they are dropped. The share and save paths that call
        // Toast.makeText directly do not pass through here.
        if(messageListener != null){
            messageListener.onValue(message);
        }
    }

    /*Share to whatsapp*/
    public void shareToWhatsapp(){
        // getLaunchIntentForPackage returns null when the target app is not installed, and the
        // user is then sent to its store listing. Otherwise the cached image and share text go out
        // with setPackage, so only that app receives the intent.
        PackageManager pm = getActivity().getPackageManager();

        Intent intrnt = pm.getLaunchIntentForPackage("com.whatsapp");

        if (intrnt != null) {


            File imagePath = new File(getActivity().getCacheDir(), "images");
            File newFile = new File(imagePath, "image.png");
            Uri contentUri = FileProvider.getUriForFile(getActivity(), "io.mi.ra.kee.fileprovider", newFile);


            if (contentUri != null) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                String shareBody = postAttribution + " on Quillpost app." + "\n\n";
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody + "Join Quillpost - the most exciting social network for writers, readers and poets. \n\nDownload Quillpost and start writing : \n\n https://play.google.com/store/apps/details?id=io.mi.ra.kee&hl=en");
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.setDataAndType(contentUri, getActivity().getContentResolver().getType(contentUri));
                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                shareIntent.setPackage("com.whatsapp");
                try {
                    startActivity(shareIntent);
                } catch (Exception ear) {
                    Toast.makeText(getActivity(), "Something went wrong. Please try again later.", Toast.LENGTH_SHORT).show();
                }
            }
        }else{
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setData(Uri.parse("market://details?id=com.whatsapp"));
            startActivity(i);
        }

    }

    /*Show share dialog*/
    public void showShareDialog(final String caption){
        // The local Dialog named shareDialog hides the Facebook ShareDialog field inside this
        // method; shareToFacebook uses the field. A share event is logged on opening, and each
        // option logs its own after acting. The four share options copy the caption with their
        // destination label before capturing imageRoot; the save option skips the clipboard and
        // stores Image-<postIdText>.png.
        final Dialog shareDialog = new Dialog(getActivity());
        shareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        shareDialog.setContentView(R.layout.dialog_share);

        Bundle husk = new Bundle();
        husk.putString(FirebaseAnalytics.Param.METHOD, "share_button");
        husk.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
        analytics.logEvent(FirebaseAnalytics.Event.SHARE, husk);

        ImageButton btnFacebook = (ImageButton) shareDialog.findViewById(R.id.btnFacebook);
        btnFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareDialog.dismiss();
                copyShareText("Facebook", caption);
                shareToFacebook();

                Bundle husk = new Bundle();
                husk.putString(FirebaseAnalytics.Param.MEDIUM, "facebook");
                husk.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
                analytics.logEvent(FirebaseAnalytics.Event.SHARE, husk);
            }
        });

        ImageButton btnInstagram = (ImageButton) shareDialog.findViewById(R.id.btnInstagram);
        btnInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareDialog.dismiss();
                copyShareText("Instagram", caption);
                // The lowercase target names passed here must match the cases in saveImageOrShare,
                // while copyShareText expects the capitalized labels.
                shareViewImage(imageRoot, "instagram");

                Bundle husk = new Bundle();
                husk.putString(FirebaseAnalytics.Param.MEDIUM, "instagram");
                husk.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
                analytics.logEvent(FirebaseAnalytics.Event.SHARE, husk);
            }
        });


        ImageButton btnWhatsapp = (ImageButton) shareDialog.findViewById(R.id.btnWhatsapp);
        btnWhatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareDialog.dismiss();
                copyShareText("Whatsapp", caption);
                shareViewImage(imageRoot, "whatsapp");

                Bundle husk = new Bundle();
                husk.putString(FirebaseAnalytics.Param.MEDIUM, "whatsapp");
                husk.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
                analytics.logEvent(FirebaseAnalytics.Event.SHARE, husk);
            }
        });


        LinearLayout saveImageBtn = (LinearLayout)shareDialog.findViewById(R.id.layoutSaveImage);
        saveImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                shareDialog.dismiss();
                Bitmap bitmap = captureView(imageRoot);
                Bitmap bmpWithWatermark = BitmapFactory.decodeResource(getResources(),R.drawable.selnezo);
                Bitmap bitmap2 = addWatermark(bitmap, bmpWithWatermark );
                saveImage(bitmap2, "Image-" + postIdText + ".png");

                Bundle husk = new Bundle();
                husk.putString(FirebaseAnalytics.Param.MEDIUM, "image_gallery");
                husk.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
                analytics.logEvent(FirebaseAnalytics.Event.SHARE, husk);

            }
        });


        LinearLayout moreLayout = (LinearLayout)shareDialog.findViewById(R.id.layout_others);
        moreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareDialog.dismiss();
                copyShareText("Others", caption);
                shareViewImage(imageRoot, "others");

                Bundle husk = new Bundle();
                husk.putString(FirebaseAnalytics.Param.MEDIUM, "others");
                husk.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
                analytics.logEvent(FirebaseAnalytics.Event.SHARE, husk);
            }
        });

        shareDialog.show();
    }

    /*Share to instagram*/
    public void shareToInstagram(){
        // Same flow as shareToWhatsapp with the other app's package: a missing app opens its store
        // listing, otherwise the cached image is sent to that app alone.
        PackageManager pm = getActivity().getPackageManager();

        Intent intrnt = pm.getLaunchIntentForPackage("com.instagram.android");

        if (intrnt != null) {


            File imagePath = new File(getActivity().getCacheDir(), "images");
            File newFile = new File(imagePath, "image.png");
            Uri contentUri = FileProvider.getUriForFile(getActivity(), "io.mi.ra.kee.fileprovider", newFile);


            if (contentUri != null) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                String shareBody = postAttribution + " on Quillpost app." + "\n\n";
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody + "Join Quillpost - the most exciting social network for writers, readers and poets. \n\nDownload Quillpost and start writing : \n\n https://play.google.com/store/apps/details?id=io.mi.ra.kee&hl=en");
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.setDataAndType(contentUri, getActivity().getContentResolver().getType(contentUri));
                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                shareIntent.setPackage("com.instagram.android");
                try {
                    startActivity(shareIntent);
                } catch (Exception ear) {
                    Toast.makeText(getActivity(), "Something went wrong. Please try again later.", Toast.LENGTH_SHORT).show();
                }
            }
        }else{
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setData(Uri.parse("market://details?id=com.instagram.android"));
            startActivity(i);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Activity results are forwarded to the CallbackManager created in onCreateView, so the
        // Facebook SDK receives them.
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity is cast to ValueCallback; a host without that interface leaves
        // messageListener null silently, and showMessage then does nothing.
        try {
            messageListener = (ValueCallback) context;
        } catch (ClassCastException e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Facebook SDK, share dialog and analytics are set up before the layout is inflated,
        // since shareToFacebook, likePost and the dialogs use them. The token, username, feed
        // address and preferences are read here, once per view creation.
        FacebookSdk.sdkInitialize(getActivity());
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(getActivity());
        analytics = FirebaseAnalytics.getInstance(getActivity());
        instance = this;

        View view = inflater.inflate(R.layout.activity_list_view_post, container, false);

        fabButton = (FloatingActionButton)view.findViewById(R.id.fab);

        authToken = MyApplication.getInstance().getHelper().getUser().getAuthToken();

        // getArguments() is non-null only when the fragment came from newInstance. The queries
        // appended later begin with "?", so the stored address is used as a base without a query
        // of its own.
        postsUrl = getArguments().getString("url");
        username = MyApplication.getInstance().getHelper().getUser().getUsername();
        prefs = getActivity().getSharedPreferences("SELNEZO", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        feedList = (RecyclerView) view.findViewById(R.id.rvFeed);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        feedList.setLayoutManager(linearLayoutManager);
        // EndlessScrollListener's page count is passed to loadPage, which overwrites this
        // fragment's page field with it before loadNextPage adds one.
        feedList.addOnScrollListener(new EndlessScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                loadPage(page);
            }
        });

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(this);
        // The first load is posted to the refresh layout's message queue, so it runs after the
        // layout is attached and the indicator set with setRefreshing(true) can be drawn.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                if(isNetworkAvailable()){
                    refreshLayout.setRefreshing(true);
                    String tmp = postsUrl + "?view=list";
                    // This first load does not clear the cached entry, so within the 3-hour window
                    // set in loadFeed's parseNetworkResponse the feed is shown from cache without
                    // a network call.
                    loadFeed(tmp);
                }else {
                    refreshLayout.setRefreshing(false);
                    String message = "No internet connection";
                    showMessage(message);
                    setFabVisibility(View.VISIBLE);
                }
            }
        });


        refreshLayout.setColorSchemeResources(R.color.style_color_primary);
        // The pull gesture is disabled; the layout serves only as a progress indicator, with the
        // floating button as the way to reload.
        refreshLayout.setEnabled(false);

        fabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refresh();
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregisters the receiver added in onResume and cancels the requests MyApplication keeps
        // under the activity as tag.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);
        MyApplication.getInstance().cancelPendingRequests(getActivity());
    }

    @Override
    public void onPause(){
        super.onPause();

        // Requests MyApplication keeps under the activity as tag are cancelled on every pause, not
        // only on destroy; the broadcast receiver stays registered until onDestroy.
        MyApplication.getInstance().cancelPendingRequests(getActivity());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only request code 1 from checkPermissionsAndShare is handled, and only the first result
        // is checked, which is READ_EXTERNAL_STORAGE in that request's order. When it is granted,
        // the share dialog opens with the captionText stored by onShareClick.
        switch (requestCode) {
            case 1: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    String message = "Permission granted";
                    showMessage(message);

                    showShareDialog(captionText);


                } else {

                    // permission denied
                    String message = "Permission denied";
                    showMessage(message);

                }

            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Any earlier registration is dropped first so the receiver is held once; it is removed
        // in onDestroy, so broadcasts are still received while the fragment is paused.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageReceiver,
                new IntentFilter("LocalBroadcast"));

    }

    @Override
    public void onStop(){
        super.onStop();
    }

    /**
     * Handles LocalBroadcast intents. The message extra is compared with equals directly, so each
     * intent sent with this action must carry it. The first chain handles at most one of reload,
     * removal or comment refresh; message_list is checked separately, so one intent can also start
     * a like refresh.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            String messageList = intent.getStringExtra("message_list");
            String postId = null;
            if(message.equals("editProfile") || message.equals("editPhoto") || message.equals("postEdit")){
                profileUserId = MyApplication.getInstance().getHelper().getUser().getUsername();
                // After a profile or post edit, the feed reloads from the URL this fragment was
                // created with.
                if(isNetworkAvailable()){
                    String tmp = postsUrl + "?view=list";
                    // A reload asks the server again: the cached list may hold posts edited or
                    // deleted since.
                    MyApplication.getInstance().removeCachedGet(tmp);
                    loadFeed(tmp);
                }
            }else if(message.equals("postDeletedUserPost")){
                postId = intent.getStringExtra("post_id");
                if(feedAdapter != null){
                    // Removal here goes by id, unlike deletePost's removal by position; the id
                    // arrives as a string and is parsed with Integer.valueOf.
                    feedAdapter.removeById(Integer.valueOf(postId));
                    feedAdapter.notifyDataSetChanged();
                }
            }else if(message.equals("postComment")){
                postId = intent.getStringExtra("post_id");
                if(isNetworkAvailable()){
                    // Cancelling "USER_POST_LIST" first means that when several comment or like
                    // broadcasts arrive in a row, only the newest per-post refresh is delivered.
                    MyApplication.getInstance().cancelPendingRequests("USER_POST_LIST");
                    String postUrl = "https://www.quillpost.example/api/v1/posts/_ID_".replace("_ID_", postId);
                    fetchCommentsCount(postUrl, postId);
                }
            }

            if(messageList != null) {
                if (messageList.equals("postLikeList")) {
                    postId = intent.getStringExtra("post_id");
                    if (isNetworkAvailable()) {
                        MyApplication.getInstance().cancelPendingRequests("USER_POST_LIST");
                        String postUrl = "https://www.quillpost.example/api/v1/posts/_ID_".replace("_ID_", postId);
                        fetchLikeList(postUrl, postId);
                    }
                }
            }


        }
    };
}
