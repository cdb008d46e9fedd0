/*
 * Shows a paged, scrolling list of posts fetched with Volley from the URL and search tag passed in
 * the fragment arguments, and handles the actions on each post: like, comment, repost, nominate,
 * edit, delete, report, search and share. loadPosts fetches the first page and builds a fresh
 * PostAdapter. The EndlessScrollListener calls loadPage, which goes through loadMorePosts and
 * appends to that adapter, sending the maxPostId taken from the first page as an anchor. A
 * LocalBroadcastManager receiver on the "LocalBroadcast" action links this list to other screens:
 * edits reload it, and deletions, new comments and like changes update single rows, while this
 * fragment broadcasts its own likes and deletions on the same action. Sharing renders the tapped
 * post's view to a bitmap and stamps a logo on it, then saves it, hands it to the Facebook share
 * dialog, or writes it to the cache for a FileProvider URI sent to another app; user messages go
 * to the host activity through ValueCallback.
 */
package io.selnezo.ui.fragment;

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
import com.watermark.androidwm_light.WatermarkBuilder;
import com.watermark.androidwm_light.bean.WatermarkImage;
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
import io.mi.ra.kee.ui.adapter.PostAdapter;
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

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the SwipeRefreshLayout listener, the adapter's PostActionListener and the item views'
 * PostItemListener, so taps on rows arrive in the methods below; several of those callbacks' int
 * arguments are post ids looked up with adapter.findPostById, whatever their parameter names.
 */
public class FeedFragment2 extends Fragment implements SwipeRefreshLayout.OnRefreshListener, PostAdapter.PostActionListener, PostItemView.PostItemListener{

    /**
     * Filled by onMoreClicked from its ownerId argument and read when deletePost succeeds, as the
     * index handed to adapter.removeAt; it carries the row chosen in the menu across the network
     * round trip.
     */
    private int adapterPosition;
    /**
     * Opened in onCreateView on a private preferences file; onEditPost writes the HTML-escaped
     * title, body and caption through prefsEditor before starting the edit screen.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Both are created in onCreateView; onActivityResult forwards every result to callbackManager
     * so the share dialog opened by sharePhotoToFacebook can complete.
     */
    ShareDialog shareDialog;
    CallbackManager callbackManager;

    FeedFragment2 instance;
    private FirebaseAnalytics analytics;

    /**
     * Set in onAttach when the hosting activity implements ValueCallback; showMessage drops
     * messages while this is null.
     */
    ValueCallback host;
    /**
     * Scratch copies of is_liked and likes_count, written by updateLikes just before they are
     * passed to the adapter.
     */
    private int isLiked;
    private String likesCount;

    /**
     * deletePost, refreshPostLikes, loadPosts, loadCommentsCount and loadMorePosts each overwrite
     * this, so it refers to whichever of them built a request last; the like, unlike, repost and
     * boost requests are held in locals instead.
     */
    private JsonObjectRequest currentRequest;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Null until the first loadPosts response and replaced by a new PostAdapter on every later
     * response; refreshPosts, loadCommentsCount and the receiver check it for null, while the
     * other callers assume it exists.
     */
    public PostAdapter adapter;

    /**
     * authToken is captured once in onCreateView and used by the like and unlike headers, while
     * the other requests read the token from the helper when they are sent; baseUrl and searchTag
     * come from the arguments; caption, postId and attribution are set by onShareClicked for the
     * share paths; commentsCount is written by loadCommentsCount.
     */
    private String authToken, userId, baseUrl, searchTag, currentUserName, caption, commentsCount, postId, attribution;
    /**
     * post_id of the first element on the first page, set by parsePosts and sent as max_id by
     * every loadPage call; parseMorePosts leaves it unchanged, so all pages after one first-page
     * load share one anchor. It stays 0 until a first page parses.
     */
    private int maxPostId;
    /**
     * The vImageRoot frame of the row whose share button was tapped last; createViewBitmap,
     * shareView and sharePhotoToFacebook render whatever this points to when a dialog option is
     * chosen.
     */
    private FrameLayout postView;
    /**
     * Hidden when a load starts and shown again by error listeners and offline checks; a tap calls
     * refreshFeed to retry.
     */
    private FloatingActionButton fab;

    private boolean isLoading = false;

    private final int initialPage =1;

    private String logTag = FeedFragment2.class.getSimpleName();
    /**
     * Replaced by the result of parsePosts on each first-page response and handed to the new
     * adapter, which builds its rows from it.
     */
    public List<Listing> posts = new ArrayList<>();

    /**
     * Current page number: refreshPosts resets it to 1, loadPage sets it, loadMorePosts moves it
     * forward and its error listener moves it back, and refreshFeed reads it to choose between
     * reloading everything and retrying one page.
     */
    private int page = 1;

    /**
     * The url is later joined to "?view=list" or "?page=..." by plain string concatenation, so it
     * is expected to carry no query string of its own; the tag goes out as the search[q] parameter
     * on every list request.
     */
    public static FeedFragment2 newInstance(String url, String searchTag) {

        FeedFragment2 fragment = new FeedFragment2();

        // For passing arguments to the fragment
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("tag", searchTag);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Turns a list response into Listings. With "error" false and "success" equal to 1, each
     * element of "posts" becomes a Listing with its User owner; with "error" true the server
     * message is shown and an empty list returned; any other success value also yields an empty
     * list. Numeric fields arrive as strings for Integer.parseInt, and optString gives "" for a
     * missing key, so one missing or non-numeric field throws NumberFormatException and the whole
     * page is lost to the caller's catch.
     */
    private List<Listing> parsePosts(JSONObject response) throws JSONException {

        List<Listing> listings = new ArrayList<>();

        JSONObject responseObj = response;

        // getBoolean throws JSONException when "error" is absent, so such a response reaches
        // neither branch.
        boolean error = responseObj.getBoolean("error");

        if (!error) {

            // "success" is read as a string and parsed; a missing key gives "" and throws here.
            int success = Integer.parseInt(responseObj.optString("success"));

            if (success == 1) {

                JSONArray postsArray = responseObj.optJSONArray("posts");

                // The first element anchors paging: if it carries post_id 512, the following page
                // requests carry max_id=512. With an empty "posts" array optJSONObject(0) returns
                // null and the next line throws NullPointerException, which loadPosts catches.
                JSONObject zeroIndexObj = postsArray.optJSONObject(0);
                String zeroId = zeroIndexObj.optString("post_id");

                int zeroIndexPostId = Integer.parseInt(zeroId);

                maxPostId = zeroIndexPostId;

                for (int i = 0; i < postsArray.length(); i++) {

                    // Get current json object
                    JSONObject objectPost = postsArray.optJSONObject(i);

                    // getJSONObject, unlike the opt calls around it, throws JSONException when a
                    // post has no "user" object, ending the parse instead of skipping that post.
                    JSONObject objectOwner = postsArray.optJSONObject(i).getJSONObject("user");
                    String ownerName = objectOwner.optString("username");
                    String ownerStrId = objectOwner.optString("user_id");
                    // The owner id has to be numeric; an empty or missing user_id throws
                    // NumberFormatException here.
                    int ownerId = Integer.parseInt(ownerStrId);
                    String savedImgUrl = objectOwner.optString("photo");

                    User owner = new User(ownerName, ownerId, savedImgUrl);

                    // Holds the post_id; it becomes the Listing's id, which findPostById,
                    // removeById and the like and comment updates later match against.
                    String scoreString = objectPost.optString("post_id");

                    // "reposted", "language", "reposts_count" and "text_bg_color" go
                    // through the setters below, and onEditPost relies on these placements.
                    Listing listing = new Listing(
                            objectPost.optString("title"),
                            objectPost.optString("body"),
                            objectPost.optString("timestamp"),
                            Integer.parseInt(scoreString),
                            objectPost.optString("caption"),
                            objectPost.optString("comment_view_text"),
                            owner,
                            Integer.parseInt(objectPost.optString("text_color")),
                            Integer.parseInt(objectPost.optString("bg_color")),
                            Integer.parseInt(objectPost.optString("text_align")),
                            Integer.parseInt(objectPost.optString("text_size")),
                            objectPost.optString("text_font"),
                            Integer.parseInt(objectPost.optString("is_liked")),
                            objectPost.optString("likes_count"),
                            objectPost.optString("comments_count"),
                            objectPost.optString("background_image_url"),
                            objectPost.optString("background_image_id")
                    );

                    listing.setLanguage(objectPost.optString("language"));
                    listing.setReposted(objectPost.optString("reposted"));
                    listing.setRepostsCount(objectPost.optString("reposts_count"));
                    // text_bg_color is parsed like the constructor's colour fields, so it too has
                    // to be present and numeric.
                    listing.setTextBgColor(Integer.parseInt(objectPost.optString("text_bg_color")));

                    listings.add(listing);
                }
            }
        } else {
            String message = responseObj.getString("message");
            showMessage(message);
        }
        return listings;
    }

    /**
     * Parses the comments count of a single post
     */
    private String parseCommentsCount(JSONObject response) throws JSONException {

        // Returns comments_count from a single-post response, where "posts" is one object rather
        // than the array found in list responses, or null after showing the message when "error"
        // is true. A response without a "posts" object leaves objectPost null and throws, which
        // loadCommentsCount turns into null.
        String count = null;

        JSONObject responseObj = response;
        boolean error = responseObj.getBoolean("error");

        if (!error) {

            JSONObject objectPost = responseObj.optJSONObject("posts");

            count = objectPost.optString("comments_count");

        } else {
            String message = responseObj.getString("message");
            showMessage(message);
        }

        return count;
    }

    /**
     * Parses a single post and updates its likes in the adapter
     */
    private void updateLikes(JSONObject response, String postId) throws JSONException {

        // Reads is_liked and likes_count from a single-post response into the fields and writes
        // them into the row; the post id string is parsed back to an int and passed as the first
        // argument of updatePostLikes. notifyDataSetChanged then redraws every visible row, not
        // just this one.
        JSONObject responseObj = response;
        boolean error = responseObj.getBoolean("error");

        if (!error) {

            JSONObject objectPost = responseObj.optJSONObject("posts");

            isLiked = Integer.parseInt(objectPost.optString("is_liked"));
            likesCount = objectPost.optString("likes_count");

            if(likesCount != null){

                int pos = Integer.valueOf(postId);
                adapter.updatePostLikes(pos, likesCount, isLiked);
                adapter.notifyDataSetChanged();
            }

        } else {
            String message = responseObj.getString("message");
            showMessage(message);
        }
    }

    /**
     * Parsing more posts json reponse
     */
    private List<Listing> parseMorePosts(JSONObject response) throws JSONException {

        // Same per-post mapping as parsePosts, with two differences: maxPostId is left alone, so
        // later pages keep the first page's anchor, and no element is read before the loop, so an
        // empty "posts" array yields an empty list rather than an exception.
        List<Listing> list = new ArrayList<>();

        JSONObject responseObj = response;
        boolean error = responseObj.getBoolean("error");

        if (!error) {

            int success = Integer.parseInt(responseObj.optString("success"));

            if(success == 1){

                // Parsing json
                JSONArray postsArray = responseObj.optJSONArray("posts");

                for (int i = 0; i < postsArray.length(); i++) {

                    // Get current json object
                    JSONObject objectPost = postsArray.optJSONObject(i);

                    JSONObject objectOwner = postsArray.optJSONObject(i).getJSONObject("user");
                    String ownerName = objectOwner.optString("username");
                    String ownerStrId = objectOwner.optString("user_id");
                    int ownerId = Integer.parseInt(ownerStrId);
                    String savedImgUrl = objectOwner.optString("photo");

                    User owner = new User(ownerName, ownerId, savedImgUrl);

                    String scoreString = objectPost.optString("post_id");

                    Listing listing = new Listing(
                            objectPost.optString("title"),
                            objectPost.optString("body"),
                            objectPost.optString("timestamp"),
                            Integer.parseInt(scoreString),
                            objectPost.optString("caption"),
                            objectPost.optString("comment_view_text"),
                            owner,
                            Integer.parseInt(objectPost.optString("text_color")),
                            Integer.parseInt(objectPost.optString("bg_color")),
                            Integer.parseInt(objectPost.optString("text_align")),
                            Integer.parseInt(objectPost.optString("text_size")),
                            objectPost.optString("text_font"),
                            Integer.parseInt(objectPost.optString("is_liked")),
                            objectPost.optString("likes_count"),
                            objectPost.optString("comments_count"),
                            objectPost.optString("background_image_url"),
                            objectPost.optString("background_image_id")
                    );

                    listing.setReposted(objectPost.optString("reposted"));
                    listing.setLanguage(objectPost.optString("language"));
                    listing.setRepostsCount(objectPost.optString("reposts_count"));
                    listing.setTextBgColor(Integer.parseInt(objectPost.optString("text_bg_color")));

                    list.add(listing);
                }
            }

        } else {
            String message = responseObj.getString("message");
            showMessage(message);
        }

        return list;
    }



    /**
     * Sends an authenticated DELETE for one post. Only when the server answers with "error" false
     * and success 1 is the row at adapterPosition removed, the list redrawn and a "postDeleted"
     * broadcast sent, so a failed or refused delete leaves the list as it was. The request is
     * stored in currentRequest and queued without a tag.
     */
    private void deletePost(String url, final String postId) {

        currentRequest = new JsonObjectRequest(Request.Method.DELETE, url,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        if (response != null) {

                            try {

                                JSONObject responseObj = response;
                                boolean error = responseObj.getBoolean("error");

                                if (!error) {

                                    // parseInt on a missing "success" throws; the catch below only
                                    // prints the trace, so the user sees nothing.
                                    int success = Integer.parseInt(responseObj.optString("success"));

                                    if(success == 1){

                                        showMessage("Post deleted");
                                        adapter.removeAt(adapterPosition);
                                        adapter.notifyDataSetChanged();
                                        // Sent after the local removal; this fragment's receiver
                                        // handles "postDeletedUserPost", not "postDeleted", so it
                                        // does not remove the post a second time.
                                        broadcastPostDeleted(postId);
                                    }

                                } else {
                                    String message = responseObj.getString("message");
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

                // When the server returned a body, it is decoded as UTF-8 JSON and its "message"
                // shown if "error" is true; a body that is not such JSON is dropped silently by
                // the empty catch. Without a body, the Volley error class picks a fixed message,
                // tested in the order written, and an error of none of these types shows nothing.
                if (error != null) {

                    if (error.networkResponse != null) {

                        String jsonError = null;

                        try {
                            jsonError = new String(error.networkResponse.data, "utf-8");

                            JSONObject json = new JSONObject(jsonError);
                            boolean isError = json.getBoolean("error");

                            if (isError) {

                                String errorMsg = json.getString("message");
                                showMessage(errorMsg);
                            }

                        } catch (JSONException | UnsupportedEncodingException e) {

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
            }
        }) {
            // Volley calls this while sending, so both header values are read from the helper at
            // that moment rather than when deletePost was called.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                params.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                return params;
            }
        };

        // Keeps Volley from storing the response in its cache.
        currentRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(currentRequest);
    }

    /**
     * POSTs a like for one post and, on success 1, only broadcasts "postLike" without changing the
     * row itself. That broadcast carries message_list "none", so this fragment's own receiver
     * matches neither its "message" cases nor "postLikeList" and ignores it. The request is tagged
     * "LIKE", which lets likePostById cancel a like still waiting in the queue before sending the
     * next.
     */
    private void likePost(String url, final String postId) {

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        if (response != null) {

                            try {

                                JSONObject responseObj = response;

                                boolean error = responseObj.getBoolean("error");

                                // Check for error node in json
                                if (!error) {

                                    // getInt accepts either a JSON number or a numeric string,
                                    // unlike the parseInt of optString used in the list parsers.
                                    int success = responseObj.getInt("success");

                                    if(success == 1){

                                        broadcastPostLiked(postId);
                                    }

                                } else {

                                    String errorMsg = responseObj.getString("message");
                                    showMessage(errorMsg);
                                }

                            } catch (Exception e) {

                                e.printStackTrace();
                            }
                        }

                        List<Listing> feedItems = posts;
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                if (error != null) {

                    if (error.networkResponse != null) {

                        String jsonError = null;

                        try {
                            jsonError = new String(error.networkResponse.data, "utf-8");

                            JSONObject json = new JSONObject(jsonError);
                            boolean isError = json.getBoolean("error");

                            if (isError) {

                                String errorMsg = json.getString("message");
                                showMessage(errorMsg);
                            }

                        } catch (JSONException | UnsupportedEncodingException e) {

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

            }
        }) {
            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> headers = new HashMap<>();
                // Sends the token captured in onCreateView, not the helper's current one as
                // deletePost does.
                headers.put("authtoken", authToken);
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }

        };

        req.setShouldCache(false);
        // Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(req, "LIKE");
    }

    /**
     * Fetches a single post and passes it to updateLikes, which writes the new like count and
     * state into the row. It is queued under "USER_POST_LIST", the tag the receiver cancels before
     * every single-post refresh, so a newer like or comment refresh cancels one still pending.
     */
    private void refreshPostLikes(String url, final String postId) {

        currentRequest = new JsonObjectRequest(Request.Method.GET, url,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        // Any exception from updateLikes, such as a missing "posts" object or a
                        // non-numeric is_liked, is printed and the row left unchanged.
                        if (response != null) {

                            try {

                                updateLikes(response, postId);

                            } catch (Exception e) {

                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (error != null) {

                    if (error.networkResponse != null) {

                        String jsonError = null;

                        try {
                            jsonError = new String(error.networkResponse.data, "utf-8");

                            JSONObject json = new JSONObject(jsonError);
                            boolean isError = json.getBoolean("error");

                            if (isError) {

                                String errorMsg = json.getString("message");
                                showMessage(errorMsg);
                            }

                        } catch (JSONException | UnsupportedEncodingException e) {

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
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                params.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                return params;
            }
        };

        // 5000 ms first timeout, two retries and backoff 2.0: Volley grows the timeout by itself
        // times the multiplier on each retry, so the attempts wait 5000, 15000 and 45000 ms, three
        // attempts in all, before the error listener runs.
        currentRequest.setRetryPolicy(new DefaultRetryPolicy(5000,
                2,
                2.0F));
        currentRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(currentRequest, "USER_POST_LIST");
    }

    /**
     * Mirror of likePost with a DELETE to the unlike URL and the "UNLIKE" tag; on success it
     * broadcasts the same "postLike" message, so receivers cannot tell a like from an unlike from
     * the intent alone.
     */
    private void unlikePost(String url, final String postId) {

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.DELETE, url,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        if (response != null) {

                            try {

                                JSONObject responseObj = response;

                                boolean error = responseObj.getBoolean("error");

                                // Check for error node in json
                                if (!error) {

                                    int success = responseObj.getInt("success");

                                    if(success == 1){

                                        broadcastPostLiked(postId);
                                    }

                                } else {
                                    // Error in fetching the json data.
                                    String errorMsg = responseObj.getString("message");
                                    showMessage(errorMsg);
                                }

                            } catch (Exception e) {

                                e.printStackTrace();
                            }
                        }

                        List<Listing> feedItems = posts;
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                if (error != null) {

                    if (error.networkResponse != null) {

                        String jsonError = null;

                        try {
                            jsonError = new String(error.networkResponse.data, "utf-8");

                            JSONObject json = new JSONObject(jsonError);
                            boolean isError = json.getBoolean("error");

                            if (isError) {

                                String errorMsg = json.getString("message");
                                showMessage(errorMsg);
                            }

                        } catch (JSONException | UnsupportedEncodingException e) {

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
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> headers = new HashMap<>();
                // Uses the token captured in onCreateView.
                headers.put("authtoken", authToken);
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }
        };

        MyApplication.getInstance().addToRequestQueue(req, "UNLIKE");
    }

    /**
     * Loads the first page: turns the spinner on, hides the fab, appends search[q] with the tag,
     * and on a response swaps in a brand-new PostAdapter over the parsed posts, which discards the
     * rows the previous adapter held. Its success path leaves the fab hidden; the error listener
     * is what shows it again.
     */
    private void loadPosts(String url) {

        swipeRefresh.setRefreshing(true);
        setFabVisibility(View.GONE);

        Uri.Builder builder = Uri
                .parse(url)
                .buildUpon();

        // Uri.Builder percent-encodes key and value, so for the tag "love" the request becomes the
        // base plus "?view=list&search%5Bq%5D=love".
        builder.appendQueryParameter("search[q]", searchTag);

        currentRequest = new JsonObjectRequest(Request.Method.GET,
                builder.toString(), new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                swipeRefresh.setRefreshing(false);

                if (response != null) {

                    try {
                        // If parsing throws, posts keeps its previous list and the block below
                        // still builds a new adapter around it.
                        posts = parsePosts(response);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (posts != null) {

                    // A new adapter is built on each response, with this fragment as both its item
                    // listener and its action listener.
                    adapter = new PostAdapter(getActivity(), posts, FeedFragment2.this);
                    adapter.setPostActionListener(FeedFragment2.this);
                    recyclerView.setAdapter(adapter);

                    // setOnScrollListener fills only the single legacy listener slot, so the
                    // EndlessScrollListener added with addOnScrollListener in onCreateView keeps
                    // running alongside this one, which passes scroll deltas to TouchTracker.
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

                // Shows the fab so the user can retry through refreshFeed.
                setFabVisibility(View.VISIBLE);
                swipeRefresh.setRefreshing(false);

                if (error != null) {

                    if (error.networkResponse != null) {

                        String jsonError = null;

                        try {
                            jsonError = new String(error.networkResponse.data, "utf-8");

                            JSONObject json = new JSONObject(jsonError);
                            boolean isError = json.getBoolean("error");

                            if (isError) {

                                String errorMsg = json.getString("message");
                                showMessage(errorMsg);
                            }

                        } catch (JSONException | UnsupportedEncodingException e) {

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

        // Same 5000, 15000 and 45000 ms retry schedule as refreshPostLikes.
        currentRequest.setRetryPolicy(new DefaultRetryPolicy(5000,
                2,
                2.0F));
        currentRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(currentRequest);
    }

    /**
     * Fetches one post and writes its comments count into the row through
     * adapter.updateRepostCount, keyed by the numeric post id; tagged "USER_POST_LIST" like
     * refreshPostLikes, so the two cancel each other's pending requests through the receiver.
     */
    private void loadCommentsCount(String url, final String postId) {

        currentRequest = new JsonObjectRequest(Request.Method.GET, url,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        if (response != null) {

                            try {

                                commentsCount = parseCommentsCount(response);

                            } catch (Exception e) {

                                e.printStackTrace();
                                // Resetting to null keeps a failed parse from applying a count
                                // left over from an earlier post.
                                commentsCount = null;
                            }
                        }

                        if(commentsCount != null){

                            if(adapter != null) {

                                int pos = Integer.valueOf(postId);
                                adapter.updateRepostCount(pos, commentsCount);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (error != null) {

                    if (error.networkResponse != null) {

                        String jsonError = null;

                        try {
                            jsonError = new String(error.networkResponse.data, "utf-8");

                            JSONObject json = new JSONObject(jsonError);
                            boolean isError = json.getBoolean("error");

                            if (isError) {

                                String errorMsg = json.getString("message");
                                showMessage(errorMsg);
                            }

                        } catch (JSONException | UnsupportedEncodingException e) {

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
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                params.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                return params;
            }
        };

        currentRequest.setRetryPolicy(new DefaultRetryPolicy(5000,
                2,
                2.0F));
        currentRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(currentRequest, "USER_POST_LIST");
    }

    private void loadMorePosts(String url) {

        // loadPage has already stored page_no, so after this line page is page_no + 1, while the
        // URL built by loadPage still carries page_no. The error listener steps page back to
        // page_no, so refreshFeed requests the failed page again.
        this.page++;
        // Spinner and fab are handled as in loadPosts; the fab comes back only through the error
        // listener here.
        swipeRefresh.setRefreshing(true);
        setFabVisibility(View.GONE);

        Uri.Builder builder = Uri
                .parse(url)
                .buildUpon();

        builder.appendQueryParameter("search[q]", searchTag);

        currentRequest = new JsonObjectRequest(Request.Method.GET,
                builder.toString(), new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                swipeRefresh.setRefreshing(false);

                if (response != null) {

                    try {
                        List<Listing> listings = parseMorePosts(response);
                        // Appends to the existing adapter; if no first page has produced an
                        // adapter yet, this throws and the catch drops the page.
                        adapter.addPosts(listings);
                        recyclerView.setItemAnimator(new NotificationItemAnimator());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                FeedFragment2.this.page--;
                setFabVisibility(View.VISIBLE);
                swipeRefresh.setRefreshing(false);

                if (error != null) {

                    if (error.networkResponse != null) {

                        String jsonError = null;

                        try {
                            jsonError = new String(error.networkResponse.data, "utf-8");

                            JSONObject json = new JSONObject(jsonError);
                            boolean isError = json.getBoolean("error");

                            if (isError) {

                                String errorMsg = json.getString("message");
                                showMessage(errorMsg);
                            }

                        } catch (JSONException | UnsupportedEncodingException e) {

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

        currentRequest.setRetryPolicy(new DefaultRetryPolicy(5000,
                2,
                2.0F));
        currentRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(currentRequest);
    }

    /**
     * Pull-to-refresh is disabled in onCreateView, so this handler only clears the indicator;
     * reloading goes through the fab and refreshFeed.
     */
    @Override
    public void onRefresh() {

        swipeRefresh.setRefreshing(false);
    }


    /**
     * True when the fragment has an activity and the system's active network reports connected;
     * despite the local name, any network type counts. Without an activity it reports offline, so
     * callers skip the load.
     */
    private boolean isNetworkAvailable() {

        FragmentActivity fragmentActivity = getActivity();

        if(fragmentActivity != null){

            final ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

            final NetworkInfo wifi = connMgr.getActiveNetworkInfo();
            if (wifi != null && wifi.isConnected()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onResume() {

        super.onResume();

        // Any earlier registration is dropped first so the receiver is held once; it is removed
        // in onDestroy, so broadcasts still arrive while the fragment is paused.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(localReceiver);
        // The "LocalBroadcast" action is the same one broadcastPostLiked and broadcastPostDeleted
        // send on, so this fragment also receives its own broadcasts.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver
                (localReceiver, new IntentFilter("LocalBroadcast"));
    }

    /**
     * Empties the current adapter first so the old rows disappear at once, resets paging to 1,
     * then reloads; loadPosts replaces the adapter when the response arrives. Offline, the list
     * stays empty and the fab is shown for a retry; a null baseUrl skips the load with no message.
     */
    public void refreshPosts() {

        if(adapter != null){

            adapter.clear();
        }

        this.page = 1;

        if (isNetworkAvailable()) {

            if (baseUrl != null) {

                loadPosts(baseUrl + "?view=list");
            }

        } else {

            setFabVisibility(View.VISIBLE);
            showMessage("No internet connection");
        }
    }

    /**
     * Reacts to broadcasts from other screens. The "message" extra selects one of the first
     * branches and "message_list" is tested separately afterwards, so one intent can trigger both.
     * A broadcast on this action without a "message" extra leaves messageAction null and the first
     * equals call throws.
     */
    private BroadcastReceiver localReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String messageAction = intent.getStringExtra("message");
            String messageAction2 = intent.getStringExtra("message_list");

            if(messageAction.equals("editProfile")
                    || messageAction.equals("editPhoto")
                    || messageAction.equals("postEdit")){

                // Edits to the profile or to a post reload the list this fragment shows, with the
                // same URL. The current searchTag is kept.
                userId = MyApplication.getInstance().getHelper().getUser().getUsername();

                if(isNetworkAvailable()){

                    loadPosts(baseUrl + "?view=list");
                }
            }
            else if(messageAction.equals("postDeletedUserPost")){

                String postId = intent.getStringExtra("post_id");

                if(adapter != null){

                    // Removal is by post id because the sender knows the post, not this list's
                    // positions; "postDeleted", which this fragment sends itself, is not handled
                    // here.
                    adapter.removeById(Integer.valueOf(postId));
                    adapter.notifyDataSetChanged();
                }
            }
            else if(messageAction.equals("postComment")){

                String postId = intent.getStringExtra("post_id");

                if(isNetworkAvailable()){

                    // Cancels any single-post refresh still queued under "USER_POST_LIST" so the
                    // newest request wins.
                    MyApplication.getInstance().cancelPendingRequests("USER_POST_LIST");

                    // The _ID_ placeholder is replaced by the post id, so post 42 gives the
                    // single-post path ending in "/42".
                    String url2 = "https://www.inkwell.example/api/v1/posts/_ID_".replace("_ID_", postId);
                    loadCommentsCount(url2, postId);
                }
            }

            // "postLikeList" refetches the post so its like count and state can be written into
            // the row; the "none" carried by this fragment's own like broadcasts does not match.
            if(messageAction2!= null && messageAction2.equals("postLikeList")){

                String postId = intent.getStringExtra("post_id");

                if(isNetworkAvailable()){

                    MyApplication.getInstance().cancelPendingRequests("USER_POST_LIST");

                    String url2 = "https://www.inkwell.example/api/v1/posts/_ID_".replace("_ID_", postId);
                    refreshPostLikes(url2, postId);
                }
            }

        }
    };

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(localReceiver);
        // Cancels with the activity object as the tag, not with one of the string tags used for
        // the like, list and post requests.
        MyApplication.getInstance().cancelPendingRequests(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        MyApplication.getInstance().cancelPendingRequests(getActivity());
    }

    /**
     * Sets up the sharing and analytics objects before inflating, reads the arguments, builds the
     * list with endless paging, and posts the first load so it runs once the swipe layout is
     * attached. getArguments() must be non-null, so the fragment has to be created through
     * newInstance.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        FacebookSdk.sdkInitialize(getActivity());
        this.callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(getActivity());
        analytics = FirebaseAnalytics.getInstance(getActivity());
        instance = this;

        View rootView = inflater.inflate(R.layout.activity_list_view_post, container, false);

        fab = (FloatingActionButton) rootView.findViewById(R.id.fab);

        // Captured once; likePost and unlikePost send this value even if the helper's token
        // changes later.
        authToken = MyApplication.getInstance().getHelper().getUser().getAuthToken();

        baseUrl = getArguments().getString("url");
        searchTag = getArguments().getString("tag");
        currentUserName = MyApplication.getInstance().getHelper().getUser().getUsername();

        prefs = getActivity().getSharedPreferences("SELNEZO", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        recyclerView = (RecyclerView) rootView.findViewById(R.id.rvFeed);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // EndlessScrollListener decides when the end is near and which page number to ask for;
        // that number goes straight to loadPage.
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int current_page, int totalItemsCount) {

                loadPage(current_page);
            }
        });

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);

        // Posting defers the first load until the layout is attached, so setRefreshing(true) shows
        // the spinner; offline, the spinner is cleared and the fab shown instead.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {

                if (isNetworkAvailable()) {

                    swipeRefresh.setRefreshing(true);
                    loadPosts(baseUrl + "?view=list");

                } else {

                    swipeRefresh.setRefreshing(false);
                    showMessage("No internet connection");
                    setFabVisibility(View.VISIBLE);
                }
            }
        });

        swipeRefresh.setColorSchemeResources(R.color.style_color_primary);
        // Disables only the pull gesture; setRefreshing still shows and hides the spinner during
        // loads.
        swipeRefresh.setEnabled(false);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                refreshFeed();
            }
        });

        return rootView;
    }

    /**
     * Stores the page and builds the paging URL: page 3 with maxPostId 512 gives the base plus
     * "?page=3&view=list&max_id=512", to which loadMorePosts adds search[q]. Offline, the page is
     * still stored, so a later refreshFeed retries this page.
     */
    public void loadPage(int page_no){

        this.page = page_no;

        if (isNetworkAvailable()) {

            loadMorePosts(baseUrl + "?page=" + page + "&view=list&max_id=" + maxPostId);

        } else {

            setFabVisibility(View.VISIBLE);
            showMessage("No internet connection");
        }
    }

    /**
     * The first argument is a post id despite its name, and the second picks the action: 1 opens
     * the delete dialog, anything else opens the report screen. showPostMenu passes isMine here,
     * so the same report button deletes on the user's own posts and reports on other users' posts.
     */
    @Override
    public void onPostAction(int userName, int position) {

        TouchTracker.getInstance().reset();

        if (isNetworkAvailable()) {

            if (position == 1) {

                showDeleteDialog(userName);

            } else {

                Intent intent = new Intent(getActivity(), ReportActivity.class);
                intent.putExtra("post_id", String.valueOf(userName));
                startActivity(intent);
            }

        } else {

            showMessage("No internet connection");
        }
    }


    @Override
    public void onShareClicked(int postId, View v) {

        String pId = null, caption = null;

        Listing listing = adapter.findPostById(postId);

        postView = null;
        postView = (FrameLayout) v.findViewById(R.id.vImageRoot);

        if (listing != null) {

            pId = String.valueOf(listing.getPostId());
            this.postId = pId;
            String ownerName = listing.getOwner().getUsername();
            caption = listing.getCaption();

            attribution = "Posted by @" + ownerName;
        }

        String finalCaption = caption.equals("none") ? "" : StringEscapeUtils.unescapeHtml4(caption);
        this.caption = finalCaption;

        showMessage("Caption copied to clipboard, paste before sharing.");
        checkPermissionsAndShare();
    }

    /**
     * Returns true when context or permissions is null, and false at the first permission that is
     * not granted.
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
     * Request code 1 is what onRequestPermissionsResult matches; when both permissions are already
     * granted, the dialog opens at once with the stored caption.
     */
    public void checkPermissionsAndShare() {

        String[] permissions = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

        if (!hasPermissions(getActivity(), permissions)) {

            requestPermissions(permissions, 1);

        } else {

            showShareDialog(caption);
        }
    }

    /**
     * Ignores other request codes; the first result, for the read permission, decides alone
     * whether the share dialog opens.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode != 1) {
            return;
        }

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            showMessage("Permission granted");
            showShareDialog(caption);

        } else {

            showMessage("Permission denied");
        }
    }
    
    /**
     * Logs one share event when the dialog opens and a second one with the chosen medium when an
     * option is picked. Every option dismisses the dialog first; the Facebook, Instagram, WhatsApp
     * and other options copy the caption with a medium-specific suffix before sharing, while
     * saving to the gallery copies nothing.
     */
    public void showShareDialog(final String caption) {

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_share);

        Bundle btn_share = new Bundle();
        btn_share.putString(FirebaseAnalytics.Param.METHOD, "share_button");
        btn_share.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
        analytics.logEvent(FirebaseAnalytics.Event.SHARE, btn_share);

        ImageButton imgBtnAddPhotoFromCamera = (ImageButton) dialog.findViewById(R.id.btnFacebook);
        imgBtnAddPhotoFromCamera.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                copyCaption("Facebook", caption);
                // Shares the watermarked bitmap directly through the share dialog, without writing
                // a file.
                sharePhotoToFacebook();
                Bundle btn_facebook = new Bundle();
                btn_facebook.putString(FirebaseAnalytics.Param.MEDIUM, "facebook");
                btn_facebook.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
                analytics.logEvent(FirebaseAnalytics.Event.SHARE, btn_facebook);
            }
        });

        ImageButton imgBtnAddPhotoFromGallary = (ImageButton) dialog.findViewById(R.id.btnInstagram);
        imgBtnAddPhotoFromGallary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                copyCaption("Instagram", caption);

                // shareView writes the image to the cache and then hands it to the Instagram
                // intent.
                shareView(postView, "instagram");

                Bundle btn_instagram = new Bundle();
                btn_instagram.putString(FirebaseAnalytics.Param.MEDIUM, "instagram");
                btn_instagram.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
                analytics.logEvent(FirebaseAnalytics.Event.SHARE, btn_instagram);
            }

        });

        ImageButton imgBtnShareWhatsapp = (ImageButton) dialog.findViewById(R.id.btnWhatsapp);
        imgBtnShareWhatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                copyCaption("Whatsapp", caption);

                shareView(postView, "whatsapp");

                Bundle btn_whatsapp = new Bundle();
                btn_whatsapp.putString(FirebaseAnalytics.Param.MEDIUM, "whatsapp");
                btn_whatsapp.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
                analytics.logEvent(FirebaseAnalytics.Event.SHARE, btn_whatsapp);
            }

        });

        LinearLayout layoutSaveImage = (LinearLayout) dialog.findViewById(R.id.layoutSaveImage);
        layoutSaveImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // Renders and watermarks as shareView does, but the result goes to public storage
                // instead of the cache.
                Bitmap bitmapToSave = createViewBitmap(postView);

                Bitmap bitmap2 = BitmapFactory.decodeResource(getResources(), R.drawable.selnezo);

                Bitmap resultBitmap = applyBlur(bitmapToSave, bitmap2);

                // The file name depends only on the post id, so saving the same post twice reports
                // it as already saved.
                saveImageToGallery(resultBitmap, "Image-" + postId + ".png");

                Bundle btn_image_gallery = new Bundle();
                btn_image_gallery.putString(FirebaseAnalytics.Param.MEDIUM, "image_gallery");
                btn_image_gallery.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
                analytics.logEvent(FirebaseAnalytics.Event.SHARE, btn_image_gallery);
            }

        });

        LinearLayout layout_others = (LinearLayout) dialog
                .findViewById(R.id.layout_others);
        layout_others.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                copyCaption("Others", caption);

                shareView(postView, "others");

                Bundle btn_others = new Bundle();
                btn_others.putString(FirebaseAnalytics.Param.MEDIUM, "others");
                btn_others.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
                analytics.logEvent(FirebaseAnalytics.Event.SHARE, btn_others);
            }

        });

        dialog.show();

    }

    /**
     * Creates an ARGB_8888 bitmap the size of the view as currently laid out and draws the view
     * over a translucent light fill (alpha 100), so transparent parts of the post come out tinted
     * rather than clear. A view that is not laid out yet has width or height 0, for which
     * Bitmap.createBitmap throws IllegalArgumentException.
     */
    public Bitmap createViewBitmap(View v) {

        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawARGB(100, 225, 225, 255);
        v.draw(canvas);

        return bitmap;
    }

    /**
     * Places the logo bitmap near the bottom of the rendered post.
     */
    public Bitmap applyBlur(Bitmap bitmapToSave, Bitmap bitmap2){

        // The logo sits at the left edge, and its vertical position is the fraction 1 - 70 /
        // height, so a 1000-pixel-high capture gives 1 - 70/1000 = 0.93, 70 pixels up from the
        // bottom in the library's relative coordinates. A capture under 70 pixels high gives a
        // negative fraction. The logo size is 0.25 in the same relative terms.
        float margin = 1.0F - 70.0F / bitmapToSave.getHeight();

        WatermarkImage builder = new WatermarkImage(bitmap2)
                .setPositionX(0.0D)
                .setPositionY(margin)
                .setImageAlpha(500)
                .setSize(0.25D);

        return WatermarkBuilder.create(getActivity(), bitmapToSave)
                .loadWatermarkImage(builder)
                .getWatermark()
                .getOutputImage();
    }

    /**
     * Performs the same capture as createViewBitmap, written inline, then watermarks the result
     * and passes it to shareToApp with the target name.
     */
    public void shareView(View v, String which_app) {

        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawARGB(100, 225, 225, 255);
        v.draw(canvas);

        Bitmap bitmap2 = BitmapFactory.decodeResource(getResources(), R.drawable.selnezo);

        Bitmap resultBitmap = applyBlur(bitmap, bitmap2);

        shareToApp(resultBitmap, which_app);
    }

    /**
     * A host that does not implement ValueCallback leaves host null, and every showMessage call
     * becomes a no-op.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            host = (ValueCallback) context;
        } catch (ClassCastException e) {
            // The hosting activity does not implement ValueCallback
        }
    }

    public void showMessage(String message){

        if(host != null){

            host.onValue(message);
        }
    }

    /**
     * Forwarding to callbackManager is what lets the Facebook share dialog receive its result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Passes the tapped view's screen position, with x moved to its horizontal centre, as the
     * point the profile screen opens from; the username is read from the row's text rather than
     * from the adapter. overridePendingTransition(0, 0) turns off the default activity animation.
     */
    @Override
    public void onTopFeedClicked(View v) {

        int[] startingLocation = new int[2];

        v.getLocationOnScreen(startingLocation);
        startingLocation[0] += v.getWidth() / 2;

        TextView userNameTxt = (TextView) v.findViewById(R.id.username);

        String postUsername = userNameTxt.getText().toString();

        OtherUserProfile.openProfile(startingLocation, getActivity(), postUsername);
        getActivity().overridePendingTransition(0, 0);
    }

    /**
     * The ownerId argument is stored as adapterPosition for a later delete and passed on as the
     * menu's position; isMine is 1 when authUserId equals the logged-in user's id.
     */
    @Override
    public void onMoreClicked(View view, int postId, int authUserId, int ownerId) {

        adapterPosition = ownerId;
        int isMine = authUserId == MyApplication.getInstance().getHelper().getUser().getUserId() ? 1 : 0;

        showPostMenu((ViewGroup) view.getRootView(), postId, authUserId, ownerId, isMine);
    }

    /**
     * Passes only the vertical screen position on; "user_post" is "yes" when the row's username
     * equals the logged-in user's username.
     */
    @Override
    public void onCommentsClicked(View v, int userID, int postId, String userName) {

        Intent intent = new Intent(getActivity(), CommentsActivity.class);

        int[] startingLocation = new int[2];

        v.getLocationOnScreen(startingLocation);
        intent.putExtra("arg_drawing_start_location", startingLocation[1]);

        // check whether the post belongs to the current user
        if (userName.equals(MyApplication.getInstance().getHelper().getUser().getUsername())) {

            intent.putExtra("user_post", "yes");

        } else {

            intent.putExtra("user_post", "no");
        }

        intent.putExtra("post_id", String.valueOf(postId));
        startActivity(intent);
        getActivity().overridePendingTransition(0, 0);
    }

    /**
     * Picks the layout by ownership: other users' posts get a repost button, and the user's own
     * posts get edit and boost. Both layouts have to contain btnPlagiarism and btnReport, since
     * those are looked up after either branch and a missing one makes findViewById return null.
     */
    public void showPostMenu(final ViewGroup root, final int postId, final int authUserId, final int position, final int isMine){

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        if(isMine == 0){

            dialog.setContentView(R.layout.dialog_view_context_menu);
            Button btnRepost = (Button) dialog.findViewById(R.id.btnRepost);
            btnRepost.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                        onRepostClick(postId, root);
                }
            });

        }else{

            dialog.setContentView(R.layout.dialog_view_context_menu_delete);
            Button btnEdit = (Button) dialog.findViewById(R.id.btnEdit);
            btnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();

                    onEditPost(postId, root);
                }
            });

            Button btnBoost = (Button) dialog.findViewById(R.id.btnBoost);
            btnBoost.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();

                    onBoostClick(postId, root);
                }
            });
        }

        // Opens a web search of the post's text through onSearchClick.
        Button btnPlagiarism = (Button) dialog.findViewById(R.id.btnPlagiarism);
        btnPlagiarism.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                onSearchClick(postId, root);
            }
        });

        Button btnReport = (Button) dialog.findViewById(R.id.btnReport);
        btnReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                onPostAction(postId, isMine);
            }
        });

        dialog.show();
    }

    /**
     * Refuses reposted posts, whose reposted field is the string "true". Title, body and caption
     * travel through shared preferences, HTML-escaped, while the layout values travel as intent
     * extras, most converted to strings, and the edit screen starts with post_type "EDIT".
     */
    @Override
    public void onEditPost(int position, ViewGroup root) {

        TouchTracker.getInstance().reset();

        Listing listing = adapter.findPostById(position);

        if(listing != null && listing.getReposted().equals("true")){

            showMessage("Reposted post cannot be edited");

        }else if (listing != null) {

            String title = null, subtitle = null, caption = null;

            if (listing != null) {

                title = listing.getTitle();
                subtitle = listing.getBody();
                String ownerName = listing.getOwner().getUsername();
                caption = listing.getCaption();
            }

            // commit is synchronous, so each value is persisted before startActivity runs below.
            prefsEditor.putString("title", StringEscapeUtils.escapeHtml4(title));
            prefsEditor.commit();

            prefsEditor.putString("body", StringEscapeUtils.escapeHtml4(subtitle));
            prefsEditor.commit();

            prefsEditor.putString("caption", StringEscapeUtils.escapeHtml4(caption));
            prefsEditor.commit();



            Intent intent = new Intent(getActivity(), NewPostActivityEdit.class);
            intent.putExtra("post_id", String.valueOf(listing.getPostId()));
            intent.putExtra("text_color", String.valueOf(listing.getTextColor()));
            intent.putExtra("bg_color", String.valueOf(listing.getBgColor()));
            intent.putExtra("text_size", String.valueOf(listing.getTextSize()));
            intent.putExtra("text_align", String.valueOf(listing.getTextAlign()));
            intent.putExtra("font_type", String.valueOf(listing.getTextFont()));
            intent.putExtra("background_image_url", String.valueOf(listing.getBackgroundImageUrl()));
            // background_image_id is passed as read, not through String.valueOf like the extras
            // around it.
            intent.putExtra("background_image_id", listing.getBackgroundImageId());
            intent.putExtra("text_bg_color", String.valueOf(listing.getTextBgColor()));
            intent.putExtra("language", listing.getLanguage());
            intent.putExtra("post_type", "EDIT");

            startActivity(intent);
        }
    }

    /**
     * Opens a confirmation dialog; the repost request is sent only if the user accepts.
     */
    @Override
    public void onRepostClick(int position, ViewGroup root) {

        TouchTracker.getInstance().reset();

        showRepostDialog(String.valueOf(adapter.findPostById(position).getPostId()));
    }

    /**
     * Same pattern for nominating the post; the request goes out only if the user accepts.
     */
    @Override
    public void onBoostClick(int position, ViewGroup root) {

        TouchTracker.getInstance().reset();

        Listing listing = adapter.findPostById(position);

        showBoostDialog(String.valueOf(listing.getPostId()));
    }

    /**
     * Builds search text from the post's title and body (held here in postBody and postCaption),
     * treating "none" as absent: title "none" with body "rain" searches "rain", and two real
     * values are joined with a space. A post that is not found gives an empty search. The
     * URI-encoded text is opened with ACTION_VIEW, and any exception, such as no app handling the
     * URI, is swallowed.
     */
    @Override
    public void onSearchClick(int userId, ViewGroup root) {

        TouchTracker.getInstance().reset();

        String postBody = null, postCaption = null;

        Listing listing = adapter.findPostById(userId);

        if (listing != null) {

            postBody = listing.getTitle();
            postCaption = listing.getBody();
        }

        try{

            String searchTxt;

            if(postBody != null && postCaption != null){

                if(postBody.equals("none")){

                    searchTxt = postCaption;

                }else{

                    if(postCaption.equals("none")){

                        searchTxt = postBody;

                    }else{

                        searchTxt = postBody + " " + postCaption;
                    }
                }

            }else{

                searchTxt = "";
            }

            if(searchTxt != null){

                Uri uri = Uri.parse( "http://www.google.com/#q=" + Uri.encode(searchTxt) );

                Intent intent = new Intent( Intent.ACTION_VIEW, uri );

                startActivity( intent );
            }

        }catch(Exception e){

        }
    }

    /**
     * The count shown in txtLike decides: 0 shows a message, and anything else opens the user list
     * for the post's likes with the "Likers" tag. The post id comes from a post_id TextView inside
     * the row, and count text that is not a number throws NumberFormatException.
     */
    @Override
    public void onLikesClicked(View v) {

        TextView fvTxt = (TextView) v.findViewById(R.id.txtLike);

        if(Integer.valueOf(fvTxt.getText().toString()) == 0){

            showMessage("No likes");
            
        }else{

            Intent intent = new Intent(getActivity(), UsersListActivity.class);
            TextView postIdTxt = (TextView) v.findViewById(R.id.post_id);

            String postIdStr = postIdTxt.getText().toString();

            intent.putExtra("url", "https://www.inkwell.example/api/v1/posts/_ID_/likes".replace("_ID_", postIdStr));
            intent.putExtra("tag", "Likers");
            startActivity(intent);
        }
    }

    /**
     * Same as onLikesClicked for reposts, using txtRepost and the "Reposts" tag.
     */
    @Override
    public void onRepostClicked(View v) {

        TextView fvTxt = (TextView) v.findViewById(R.id.txtRepost);

        if(Integer.valueOf(fvTxt.getText().toString()) == 0){

            showMessage("No reposts");

        }else{

            Intent intent = new Intent(getActivity(), UsersListActivity.class);
            TextView postIdTxt = (TextView) v.findViewById(R.id.post_id);

            String postIdStr = postIdTxt.getText().toString();

            intent.putExtra("url", "https://www.inkwell.example/api/v1/posts/_ID_/reposts".replace("_ID_", postIdStr));
            intent.putExtra("tag", "Reposts");
            startActivity(intent);
        }
    }

    /**
     * The int argument is the post id to delete; connectivity is checked when accept is tapped,
     * not when the dialog opens.
     */
    public void showDeleteDialog(final int userId) {

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.view_dialog_delete);

        Button imgBtnAddPhotoFromGallary = (Button) dialog.findViewById(R.id.btnAccept);
        imgBtnAddPhotoFromGallary.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();

                if (isNetworkAvailable()) {

                    String strUrl = "https://www.inkwell.example/api/v1/posts/_ID_".replace("_ID_", String.valueOf(userId));
                    deletePost(strUrl, String.valueOf(userId));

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
     * Cancels anything still queued under "SEND_POST" first; boostPost uses the same tag, so
     * starting a repost cancels a pending boost and the reverse. Any success value other than 1 is
     * reported as "Something went wrong".
     */
    public void repost(String postId) {

        String tag_json_obj = "SEND_POST";
        MyApplication.getInstance().cancelPendingRequests(tag_json_obj);

        String boostUrl = "https://www.inkwell.example/api/v1/posts/_ID_/repostings".replace("_ID_", postId);

        JsonObjectRequest postObjReq = new JsonObjectRequest(Request.Method.POST, boostUrl,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        try {

                            JSONObject responseObj = response;

                            boolean error = responseObj.getBoolean("error");

                            if (!error) {

                                int success = Integer.parseInt(responseObj.getString("success"));

                                if (success == 1) {

                                    showMessage("Post successfully reposted!");

                                } else {

                                    showMessage("Something went wrong");
                                }

                            } else {
                                String message = responseObj.getString("message");
                                showMessage(message);
                            }

                        } catch (JSONException e) {
                            showMessage("Something went wrong");
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                if (error != null) {

                    if (error.networkResponse != null) {

                        String jsonError = null;

                        try {
                            jsonError = new String(
                                    error.networkResponse.data,
                                    "utf-8");

                            JSONObject json = new JSONObject(jsonError);
                            boolean isError = json.getBoolean("error");

                            if (isError) {

                                String errorMsg = json.getString("message");
                                showMessage(errorMsg);
                            }

                        } catch (JSONException | UnsupportedEncodingException e) {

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

        // Same 5000, 15000 and 45000 ms retry schedule as the list loads.
        postObjReq.setRetryPolicy(new DefaultRetryPolicy(5000,
                2,
                2.0F));
        postObjReq.setShouldCache(false);

        // Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(postObjReq, tag_json_obj);
    }

    /**
     * Reuses the logout dialog layout, writing the question into its btnGallery text view.
     * Accepting sends the repost and logs the engagement, consumption and repost events at once,
     * before the server has answered.
     */
    public void showRepostDialog(final String postId) {

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.logout_dialog);

        TextView textMessage = (TextView) dialog.findViewById(R.id.btnGallery);
        String txt = "Recommend this post to your followers?" + "\n\nRepost it. It'll go on your profile and will be shared with your followers";
        textMessage.setText(txt);

        Button imgBtnAddPhotoFromGallary = (Button) dialog.findViewById(R.id.btnAccept);
        imgBtnAddPhotoFromGallary.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();
                repost(postId);

                Bundle btn_repost_engagement = new Bundle();
                btn_repost_engagement.putString(FirebaseAnalytics.Param.MEDIUM, "repost");
                analytics.logEvent("engagement", btn_repost_engagement);

                Bundle btn_repost = new Bundle();
                btn_repost.putString(FirebaseAnalytics.Param.MEDIUM, "repost");
                analytics.logEvent("consumption", btn_repost);

                Bundle params = new Bundle();
                analytics.logEvent("repost", params);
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
     * Nominates a post through the boost endpoint under the shared "SEND_POST" tag; its messages
     * follow the same success and error rules as repost.
     */
    public void boostPost(String postId) {

        String tag_json_obj = "SEND_POST";
        MyApplication.getInstance().cancelPendingRequests(tag_json_obj);

        String boostUrl = "https://www.inkwell.example/api/v1/posts/_ID_/boost".replace("_ID_", postId);
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, boostUrl,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {

                            JSONObject responseObj = response;
                            boolean error = responseObj.getBoolean("error");

                            if (!error) {

                                int success = Integer.parseInt(responseObj.getString("success"));

                                if (success == 1) {

                                    showMessage("Post successfully nominated!");

                                } else {

                                    showMessage("Something went wrong");
                                }

                            } else {
                                String message = responseObj.getString("message");
                                showMessage(message);
                            }

                        } catch (JSONException e) {

                            showMessage("Something went wrong");
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                if (error != null) {

                    if (error.networkResponse != null) {

                        String jsonError = null;

                        try {
                            jsonError = new String(
                                    error.networkResponse.data,
                                    "utf-8");

                            JSONObject json = new JSONObject(jsonError);
                            boolean isError = json.getBoolean("error");

                            if (isError) {

                                String errorMsg = json.getString("message");
                                showMessage(errorMsg);
                            }

                        } catch (JSONException | UnsupportedEncodingException e) {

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

            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> params = new HashMap<>();
                params.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                params.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return params;
            }
        };

        req.setRetryPolicy(new DefaultRetryPolicy(5000,
                2,
                2.0F));
        req.setShouldCache(false);

        MyApplication.getInstance().addToRequestQueue(req, tag_json_obj);
    }

    /**
     * Same dialog layout as showRepostDialog, with the nomination text; accepting sends boostPost
     * and logs a "boost" event.
     */
    public void showBoostDialog(final String postId) {

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.logout_dialog);

        TextView textMessage = (TextView) dialog.findViewById(R.id.btnGallery);
        String message = "You can nominate your post to be considered for reposting by community veterans." +
                "\n\nReposting is not guaranteed. Be sure to write original content and strive to reach more readers.";
        textMessage.setText(message);

        Button imgBtnAddPhotoFromGallary = (Button) dialog.findViewById(R.id.btnAccept);
        imgBtnAddPhotoFromGallary.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();
                boostPost(postId);

                Bundle btn_boost = new Bundle();
                analytics.logEvent("boost", btn_boost);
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
     * Writes the PNG into a folder at the external storage root, creating that one level with
     * mkdir if needed, and skips the write when a file of that name exists. After a write it asks
     * the media scanner to index the file on KitKat and later, or broadcasts a media-mounted
     * intent before that, so gallery apps list it. storeState becomes "success" or
     * "storedAlready", or stays "notStored" after an exception, and picks the message.
     */
    public void saveImageToGallery(Bitmap bitmap, String fileName){

        String storeState = "notStored";
        String file_path = Environment.getExternalStorageDirectory().getAbsolutePath() +"/Inkwell";
        File dir = new File(file_path);

        if (!dir.exists())
            dir.mkdir();

        File file = new File(dir, fileName);
        if (!file.exists()) {

            try {

                FileOutputStream fOut = new FileOutputStream(file);
                // PNG is lossless, so the quality value 90 does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, fOut);
                fOut.flush();
                fOut.close();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                    Intent intent =
                            new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri contentUri = Uri.fromFile(file);
                    intent.setData(contentUri);
                    getActivity().sendBroadcast(intent);

                } else {

                    getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                            Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                }

                storeState = "success";

            } catch (Exception e) {

                e.printStackTrace();
            }

        }else if(file.exists()) {

            storeState = "storedAlready";
        }

        if(storeState.equals("success")){

            showMessage("Image saved");

        }else if(storeState.equals("storedAlready")){

            showMessage("Image already saved");

        }else{
            showMessage("Something went wrong. Please try again later.");
        }
    }

    /**
     * Writes the bitmap to images/image.png under the app cache, overwriting the previous share,
     * then dispatches on the target name; the WhatsApp, Instagram and generic paths read that same
     * file through the FileProvider. An unknown name writes the file and does nothing more, and an
     * I/O failure shows a toast instead.
     */
    public void shareToApp(Bitmap bitmap, String i){

        File imagePath;
        boolean success = false;
        FileOutputStream out = null;

        try {
            imagePath = new File(getActivity().getCacheDir(), "images");
            // The result of mkdirs is ignored; if the folder cannot be made, the FileOutputStream
            // constructor throws and success stays false.
            imagePath.mkdirs();
            out = new FileOutputStream(imagePath + "/" + "image.png");
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            success = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if(success){

            switch(i){
                case "whatsapp": shareToWhatsapp();
                    break;
                case "instagram": shareToInstagram();
                    break;
                case "others": shareImageGeneric();
                    break;
                default: break;
            }

        }else{

            Toast.makeText(getActivity(), "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Copies the caption plus a suffix with the logged-in username to the clipboard. Each of the
     * four names showShareDialog passes matches a case; any other name leaves moreCaption null,
     * which string concatenation writes as "null".
     */
    public void copyCaption(String app, String caption_this){

        String moreCaption = null;

        switch(app){
            case "Whatsapp": moreCaption = "\nFollow my writings on www.inkwell.example/" + MyApplication.getInstance().getHelper().getUser().getUsername()+ " #inkwell ";
                break;
            case "Instagram": moreCaption = "\nFollow @" + MyApplication.getInstance().getHelper().getUser().getUsername()+ " on @inkwellapp" +
                        "\n\n#inkwell #poems #poetry  #writersnetwork #quotes #quote #writersofinstagram #stories #ttt #quoteoftheday #writersofig #writersofinkwell  #wordporn #writing #writer ";
                break;
            case "Facebook": moreCaption = "\nFollow my writings on www.inkwell.example/" + MyApplication.getInstance().getHelper().getUser().getUsername()+ " #inkwell @Inkwell";
                break;
            case "Others": moreCaption = "\nFollow my writings on www.inkwell.example/" + MyApplication.getInstance().getHelper().getUser().getUsername()+ " #inkwell ";
                break;
            default: break;
        }

        ClipboardManager clipboard = (ClipboardManager) getActivity()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Caption : ", caption_this + "\n" + moreCaption);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Renders and watermarks the last tapped post and opens the Facebook share dialog with the
     * bitmap itself, so no cache file is involved.
     */
    public void sharePhotoToFacebook() {

        Bitmap bitmapToSave = createViewBitmap(postView);

        Bitmap bitmap2 = BitmapFactory.decodeResource(getResources(), R.drawable.selnezo);

        Bitmap resultBitmap = applyBlur(bitmapToSave, bitmap2);

        SharePhoto photo = new SharePhoto.Builder()
                .setBitmap(resultBitmap)
                .build();

        SharePhotoContent content = new SharePhotoContent.Builder()
                .addPhoto(photo)
                .build();

        shareDialog.show(content);
    }

    /**
     * getLaunchIntentForPackage serves only as an installed check; the intent is then replaced by
     * an ACTION_SEND aimed at that package, carrying the cached image, read permission for its
     * content URI, and the attribution text. The FileProvider authority has to match one declared
     * by the app, and shareToApp must have written the image first. Without Instagram installed,
     * the store page for it is opened instead.
     */
    public void shareToInstagram(){

        PackageManager pm = getActivity().getPackageManager();
        Intent instagramIntent = pm.getLaunchIntentForPackage("com.instagram.android");

        if(instagramIntent != null){

            File imagePath = new File(getActivity().getCacheDir(), "images");
            File newFile = new File(imagePath, "image.png");
            Uri mUri = FileProvider.getUriForFile(getActivity(), "io.mi.ra.kee.fileprovider", newFile);

            if (mUri != null)
            {
                instagramIntent = new Intent();
                instagramIntent.setAction(Intent.ACTION_SEND);
                String post = attribution + " on Inkwell app.\n\n";

                instagramIntent.putExtra(Intent.EXTRA_TEXT, post + "Join Inkwell - the most exciting social network for writers, readers and poets. \n\nDownload Inkwell and start writing : \n\n https://play.google.com/store/apps/details?id=io.mi.ra.kee&hl=en");
                instagramIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                instagramIntent.setDataAndType(mUri, getActivity().getContentResolver().getType(mUri));
                instagramIntent.putExtra(Intent.EXTRA_STREAM, mUri);
                instagramIntent.setPackage("com.instagram.android");

                try {

                    startActivity(instagramIntent);

                } catch (Exception e){

                    Toast.makeText(getActivity(), "Something went wrong. Please try again later.", Toast.LENGTH_SHORT).show();
                }
            }

        }else{

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Try Google play
            intent.setData(Uri.parse("market://details?id=com.instagram.android"));
            startActivity(intent);

        }

    }

    /**
     * Same flow as shareToInstagram, for WhatsApp.
     */
    public void shareToWhatsapp(){

        PackageManager pm = getActivity().getPackageManager();
        Intent waIntent = pm.getLaunchIntentForPackage("com.whatsapp");

        if(waIntent != null) {

            File imagePath = new File(getActivity().getCacheDir(), "images");
            File newFile = new File(imagePath, "image.png");
            Uri mUri = FileProvider.getUriForFile(getActivity(), "io.mi.ra.kee.fileprovider", newFile);

            if (mUri != null)
            {
                waIntent = new Intent();
                waIntent.setAction(Intent.ACTION_SEND);
                String post = attribution + " on Inkwell app.\n\n";

                waIntent.putExtra(Intent.EXTRA_TEXT, post + "Join Inkwell - the most exciting social network for writers, readers and poets. \n\nDownload Inkwell and start writing : \n\n https://play.google.com/store/apps/details?id=io.mi.ra.kee&hl=en");
                waIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                waIntent.setDataAndType(mUri, getActivity().getContentResolver().getType(mUri));
                waIntent.putExtra(Intent.EXTRA_STREAM, mUri);
                waIntent.setPackage("com.whatsapp");

                try {

                    startActivity(waIntent);

                } catch (Exception e){

                    Toast.makeText(getActivity(), "Something went wrong. Please try again later.", Toast.LENGTH_SHORT).show();
                }
            }

        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Try Google play
            intent.setData(Uri.parse("market://details?id=com.whatsapp"));
            startActivity(intent);
        }

    }

    /**
     * Same image and permission setup with no target package, shown through a system chooser so
     * the user picks the app; its invitation text differs from the targeted shares.
     */
    public void shareImageGeneric() {
        File imagePath = new File(getActivity().getCacheDir(), "images");
        File newFile = new File(imagePath, "image.png");
        Uri mUri = FileProvider.getUriForFile(getActivity(), "io.mi.ra.kee.fileprovider", newFile);

        if (mUri != null)
        {
            Intent chooserIntent = new Intent();
            chooserIntent.setAction(Intent.ACTION_SEND);

            String post = attribution + " on Inkwell app.\n\n";

            chooserIntent.putExtra(Intent.EXTRA_TEXT, post + "Join Inkwell - a community for writers, readers and poets. Download the android app today : \n\n https://play.google.com/store/apps/details?id=io.mi.ra.kee&hl=en");
            chooserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            chooserIntent.setDataAndType(mUri, getActivity().getContentResolver().getType(mUri));
            chooserIntent.putExtra(Intent.EXTRA_STREAM, mUri);

            try {

                startActivity(Intent.createChooser(chooserIntent, "Share via"));

            } catch (Exception e){

                Toast.makeText(getActivity(), "Something went wrong. Please try again later.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * With page at 1 the whole list is reloaded; otherwise only the page stored in page is
     * requested again, which after a failed loadMorePosts is the page that failed.
     */
    public void refreshFeed(){

        if(isNetworkAvailable()){

            setFabVisibility(View.GONE);

            if(page == 1){

                refreshPosts();

            } else{

                loadPage(page);
            }

        } else {

            setFabVisibility(View.VISIBLE);
            showMessage("No internet connection");
        }

    }

    /**
     * message_list "none" keeps receivers that test for "postLikeList", this fragment's included,
     * from refetching the post.
     */
    private void broadcastPostLiked(String postId){

        Intent intent2 = new Intent("LocalBroadcast");
        intent2.putExtra("message", "postLike");
        intent2.putExtra("message_list", "none");
        intent2.putExtra("post_id", postId);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent2);
    }

    /**
     * Sends the id of the deleted post on the shared action; this fragment itself listens for
     * "postDeletedUserPost" instead.
     */
    private void broadcastPostDeleted(String postId){

        Intent intent2 = new Intent("LocalBroadcast");
        intent2.putExtra("message", "postDeleted");
        intent2.putExtra("post_id", postId);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent2);
    }

    /**
     * Logs the engagement, consumption and like analytics events before the request is built, so
     * they are recorded even if the like fails; any like still queued under "LIKE" is cancelled
     * first.
     */
    public void likePostById(int post_id) {

        Bundle engagement = new Bundle();
        engagement.putString(FirebaseAnalytics.Param.MEDIUM, "like");
        analytics.logEvent("engagement", engagement);

        Bundle consumption = new Bundle();
        consumption.putString(FirebaseAnalytics.Param.MEDIUM, "like");
        analytics.logEvent("consumption", consumption);

        Bundle like_article = new Bundle();
        analytics.logEvent("like", like_article);

        MyApplication.getInstance().cancelPendingRequests("LIKE");

        String strUrl = "https://www.inkwell.example/api/v1/posts/_ID_/like".replace("_ID_", String.valueOf(post_id));

        likePost(strUrl, String.valueOf(post_id));
    }

    /**
     * Cancels a pending unlike under "UNLIKE" before sending the new one.
     */
    public void unlikeById(String uName, int post_id) {

        MyApplication.getInstance().cancelPendingRequests("UNLIKE");

        String strUrl = "https://www.inkwell.example/api/v1/posts/_ID_/unlike".replace("_ID_", String.valueOf(post_id));

        unlikePost(strUrl, String.valueOf(post_id));
    }

    /**
     * fab is assigned in onCreateView, so this must not run before the view exists.
     */
    public void setFabVisibility(int visibility){

         fab.setVisibility(visibility);
    }
}
