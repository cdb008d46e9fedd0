/*
 * Runs the main feed screen: it loads pages of posts from the API with Volley, parses each JSON
 * item into a Listing, and hands the list to a FeedAdapter4 shown in a swipe-to-refresh
 * RecyclerView. A full load (loadFeed) builds a fresh adapter and records the activity id of the
 * first post. Scroll paging (loadPage, then loadMoreFeed) appends later pages that are anchored to
 * that id. Callbacks from the adapter and the post views open dialogs for repost, boost, edit,
 * delete, report and share, and each path ends in a tagged Volley request or a new activity. A
 * local broadcast receiver keeps the list in step with changes made on other screens, and sharing
 * draws the post view into a bitmap that goes to a cache file, the gallery or the Facebook share
 * dialog.
 */
package io.mi.ra.kee.ui.activity;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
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
import com.google.android.material.bottomsheet.BottomSheetDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.adapter.EndlessScrollListener;
import io.mi.ra.kee.ui.adapter.FeedAdapter4;
import io.mi.ra.kee.ui.adapter.NotificationItemAnimator;
import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.game.GameActivity;
import io.mi.ra.kee.ui.helper.RandomHolder;
import io.mi.ra.kee.ui.helper.RateThisApp;
import io.mi.ra.kee.ui.login.SignUpActivity;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the refresh listener for the swipe layout, the click listener for adapter items and
 * the listener for post item views, so most user actions on a post come back into this activity as
 * one of the overridden callbacks below.
 */
public class MainFeed extends ToolbarActivity implements SwipeRefreshLayout.OnRefreshListener, FeedAdapter4.OnFeedItemClickListener,
        RandomHolder.Listener, PostItemView.PostItemListener {

    private SwipeRefreshLayout refreshLayout;
    /**
     * Replaced with a new instance on every full load in loadFeed and appended to by loadMoreFeed.
     * Every by-id update (likes, comments, removal) goes through this reference, so it must be
     * non-null before those paths run.
     */
    public FeedAdapter4 postAdapter;
    private String feedUrl;
    /**
     * authToken is copied once in onCreate and used only by the like and unlike requests.
     * captionText is set in onShareClick and reused when the storage permission result arrives
     * later.
     */
    private String authToken, captionText;
    /**
     * Holds the post id as text, set in onShareClick, and forms the gallery file name, for example
     * Image-42.png for post 42.
     */
    String imageName;
    /**
     * Shared slot overwritten by each feed, refresh and delete request, so it always points at the
     * most recently built request, not at one particular call.
     */
    private JsonObjectRequest currentRequest;
    private RecyclerView feedList;
    private FloatingActionButton fab;
    /**
     * Adapter position of the post whose menu was opened in onMoreClick. deletePost removes this
     * position when the server confirms, so it must still point at that post when the reply
     * arrives.
     */
    private int pendingPostPosition;
    private String likesCount, commentsCount;
    private int isLiked;
    private CoordinatorLayout rootLayout;
    private Snackbar snackbar;
    private String postedBy;
    private LinearLayoutManager layoutManager;
    private ProgressDialog progressDialog;
    /**
     * Reused by registerDeviceToken and connectFacebook as the JSON body. Each call rebuilds it
     * just before it builds its request.
     */
    private JSONObject requestBody;
    /**
     * Opened in onCreate on the SELNEZO preferences file. It supplies the acquisition value for
     * analytics and carries the escaped title, body and caption that onEditPost hands to the edit
     * screen.
     */
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;
    /**
     * Filled from the Facebook login result just before connectFacebook runs, which sends it to
     * the server as access_token.
     */
    private String facebookAccessToken;
    private FirebaseAnalytics analytics;
    CallbackManager callbackManager;
    ShareDialog shareDialog;
    private Button facebookLoginButton, exploreButton, newPostButton;
    TabLayout navTabs;
    EndlessScrollListener scrollListener;
    private LinearLayout firstTimeLayout;
    private CardView firstTimeCard;
    private ImageView firstTimeImage;
    /**
     * Activity id of the first post in the last full load. loadPage sends it as max_activity_id on
     * every page after page 0.
     */
    private int lastActivityId;
    /**
     * The image frame of the post chosen for sharing. captureView, shareViewAsImage and
     * shareFacebookPhoto draw it into a bitmap, so it must be set by onShareClick before any share
     * button is pressed.
     */
    private FrameLayout postImageRoot;
    /**
     * Vertical start point of the reveal animation, paired with an x of 144 in the int array sent
     * under revealStartLocationKey to the profile screens.
     */
    private final int revealStartY = 120;
    private boolean hasLoadedOnce = false;
    private AdView adView;
    /**
     * Extra key under which the two-element {x, y} reveal start array is passed to
     * OtherUserProfile and UserProfile.
     */
    public final String revealStartLocationKey = "reveal_start_location";
    /**
     * Set to the requested page by loadPage, raised by one in loadMoreFeed and lowered again if
     * that request fails. For example, a call for page 3 leaves it at 4 on success and at 3 after
     * an error.
     */
    private int pageNumber = 0;
    /**
     * The list that the last full load parsed and gave to the adapter. If parsing throws, the
     * assignment in loadFeed does not happen, so the previous list is kept.
     */
    public List<Listing> posts = new ArrayList<>();
    private String tag = MainFeed.class.getSimpleName();
    /**
     * Read from the no-ads flag in onCreate and passed into each new FeedAdapter4, so a change to
     * the flag takes effect only when the activity is created again.
     */
    private Boolean adsHidden = false;
    private final int defaultLayoutMode = 1;
    private final int defaultSortMode = 1;


    /**
     * Parses the response of a full feed load. It returns an empty list when the server reports an
     * error (the message is shown in a snackbar) or when success is not 1. The first-time view is
     * hidden when success is 1 and shown when success is 0.
     */
    private List<Listing> parsePosts(JSONObject response)
            throws JSONException {
        List<Listing> postItems = new ArrayList<>();
        if (!response.getBoolean("error")) {
            Log.d(tag, response.toString());
            // success arrives as text and is parsed with Integer.parseInt, so a missing or
            // non-numeric value throws NumberFormatException. The caller catches that, and no list
            // is produced.
            if (Integer.parseInt(response.optString("success")) == 1) {
                setFirstTimeVisibility(View.INVISIBLE);
                JSONArray feedArray = response.optJSONArray("posts");
                // Only the first item supplies lastActivityId, which becomes the anchor sent with
                // later pages. An empty posts array makes item null, and the dereference on the
                // next line throws into the caller's catch.
                JSONObject item = feedArray.optJSONObject(0);
                lastActivityId = Integer.parseInt(item.optString("activity_id"));
                for (int i = 0; i < feedArray.length(); i++) {
                    JSONObject postToAdd = feedArray.optJSONObject(i);
                    JSONObject user = feedArray.optJSONObject(i).getJSONObject("user");
                    // Numeric fields such as user_id, post_id, the colors, alignment, size and
                    // is_liked come through optString and then parseInt. A missing field gives "",
                    // which throws and aborts the whole page, not just that item.
                    User feedUser = new User(user.optString("username"), Integer.parseInt(user.optString("user_id")), user.optString("photo"));
                    Listing listing = new Listing(
                            postToAdd.optString("title"),
                            postToAdd.optString("body"),
                            postToAdd.optString("timestamp"),
                            Integer.parseInt(postToAdd.optString("post_id")),
                            postToAdd.optString("caption"),
                            postToAdd.optString("comment_view_text"),
                            feedUser,
                            Integer.parseInt(postToAdd.optString("text_color")),
                            Integer.parseInt(postToAdd.optString("bg_color")),
                            Integer.parseInt(postToAdd.optString("text_align")),
                            Integer.parseInt(postToAdd.optString("text_size")),
                            postToAdd.optString("text_font"),
                            Integer.parseInt(postToAdd.optString("is_liked")),
                            postToAdd.optString("likes_count"),
                            postToAdd.optString("comments_count"),
                            postToAdd.optString("background_image_url"),
                            postToAdd.optString("background_image_id")
                    );
                    // onEditPost reads getReposted as the repost flag, and sends getLanguage and
                    // getTextBgColor back as language and text_bg_color.
                    listing.setReposted(postToAdd.optString("is_repost"));
                    listing.setLanguage(postToAdd.optString("language"));
                    listing.setRepostsCount(postToAdd.optString("reposts_count"));
                    listing.setRepostedByUsername(postToAdd.optString("reposted_by_username"));
                    // text_bg_color is parsed like the other numeric fields, so it must also be
                    // present and numeric for the item to be kept.
                    listing.setTextBgColor(Integer.parseInt(postToAdd.optString("text_bg_color")));
                    postItems.add(listing);
                }
            } else if(Integer.parseInt(response.optString("success")) == 0) {
                // A success value of 0 marks an empty feed and shows the first-time panel with its
                // explore, Facebook and new-post buttons. Any success value other than 0 or 1
                // leaves the panel as it was.
                setFirstTimeVisibility(View.VISIBLE);
            }
        } else {
            // On a server-side error the message text is taken from the body, and the list stays
            // empty.
            showSnackbar(response.getString("message"));
        }
        return postItems;
    }

    /**
     * Applies a single refreshed post to the adapter. It reads the post object under posts, stores
     * is_liked and likes_count in the isLiked and likesCount fields, and updates the matching item
     * by post id.
     */
    private void updateLikeCount(JSONObject response,String postId)
            throws JSONException{
        if(!response.getBoolean("error")) {
            // The single-post endpoint returns one object under posts, not an array as in the feed
            // responses. A missing object makes the next line throw, and refreshPostLike catches
            // it.
            JSONObject itemToUpdate = response.optJSONObject("posts");
            isLiked = Integer.parseInt(itemToUpdate.optString("is_liked"));
            likesCount = itemToUpdate.optString("likes_count");
            if(likesCount != null) {
                // postId arrives as text from the broadcast and is turned into an Integer here.
                // updateById is followed by a full notifyDataSetChanged, which rebinds every
                // visible row.
                postAdapter.updateById(Integer.valueOf(postId), likesCount, isLiked);
                postAdapter.notifyDataSetChanged();
            }
        } else {
            showSnackbar(response.getString("message"));
        }
    }

    /**
     * Returns false as soon as any permission is not granted. It returns true when all are
     * granted, when the array is empty, or when context or permissions is null, because then no
     * check runs.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
    /**
     * Parses one scroll page in the same way as parsePosts, field by field. It neither records
     * lastActivityId nor shows the first-time panel for success 0. loadMoreFeed decides that panel
     * from the adapter's item count instead.
     */
    private List<Listing> parseFeedPage(JSONObject response)
            throws JSONException {
        List<Listing> postItems = new ArrayList<>();
        if (!response.getBoolean("error")) {
            // As in parsePosts, a non-numeric or missing success throws. loadMoreFeed catches it,
            // and nothing is appended.
            if (Integer.parseInt(response.optString("success")) == 1) {
                setFirstTimeVisibility(View.INVISIBLE);
                JSONArray feedArray = response.optJSONArray("posts");
                for (int i = 0; i < feedArray.length(); i++) {
                    JSONObject postToAdd = feedArray.optJSONObject(i);
                    JSONObject user = feedArray.optJSONObject(i).getJSONObject("user");
                    User feedUser = new User(user.optString("username"), Integer.parseInt(user.optString("user_id")), user.optString("photo"));
                    Listing listing = new Listing(
                            postToAdd.optString("title"),
                            postToAdd.optString("body"),
                            postToAdd.optString("timestamp"),
                            Integer.parseInt(postToAdd.optString("post_id")),
                            postToAdd.optString("caption"),
                            postToAdd.optString("comment_view_text"),
                            feedUser,
                            Integer.parseInt(postToAdd.optString("text_color")),
                            Integer.parseInt(postToAdd.optString("bg_color")),
                            Integer.parseInt(postToAdd.optString("text_align")),
                            Integer.parseInt(postToAdd.optString("text_size")),
                            postToAdd.optString("text_font"),
                            Integer.parseInt(postToAdd.optString("is_liked")),
                            postToAdd.optString("likes_count"),
                            postToAdd.optString("comments_count"),
                            postToAdd.optString("background_image_url"),
                            postToAdd.optString("background_image_id")
                    );
                    listing.setLanguage(postToAdd.optString("language"));
                    listing.setReposted(postToAdd.optString("is_repost"));
                    listing.setRepostsCount(postToAdd.optString("reposts_count"));
                    listing.setRepostedByUsername(postToAdd.optString("reposted_by_username"));
                    listing.setTextBgColor(Integer.parseInt(postToAdd.optString("text_bg_color")));
                    postItems.add(listing);
                }
            }
        } else {
            showSnackbar(response.getString("message"));
        }
        return postItems;
    }

    /**
     * Fetches a single post after a comment was posted elsewhere and updates only its comment
     * count in the adapter. Requests are tagged USER_POST, so the receiver can cancel an older one
     * before it sends a newer one.
     */
    private void loadCommentCount(String url, final String postId){
        currentRequest = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // parseCommentsCount returns null when the server reports an error. Any JSON
                    // or parse exception is also turned into null, so the adapter is left
                    // untouched in both cases.
                    commentsCount = parseCommentsCount(response);
                }catch (Exception e) {
                    e.printStackTrace();
                    commentsCount = null;
                }
                // The adapter may not exist yet if this reply arrives before the first full load
                // has built it, so both checks guard the update.
                if (commentsCount != null) {
                    if(postAdapter != null) {
                        // The new count is written through setCaptionById, matched by post id, and
                        // followed by a full notifyDataSetChanged.
                        postAdapter.setCaptionById(Integer.valueOf(postId),commentsCount);
                        postAdapter.notifyDataSetChanged();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The error handling repeated in every request of this activity: if the server
                // answered with a body, it is decoded as UTF-8 JSON and its message field is
                // shown. A body that is not JSON is ignored without a message. With no response at
                // all, the Volley error class picks a short snackbar text.
                if (error != null) {
                    // networkResponse is non-null only when an HTTP response was received, for
                    // example a 4xx or 5xx with a JSON body. Timeouts and connection failures
                    // carry none and fall to the type checks below.
                    if (error.networkResponse != null) {
                        try {
                            String responseBody = new String(
                                    error.networkResponse.data, "utf-8");
                            JSONObject response = new JSONObject(responseBody);
                            if (response.getBoolean("error")) {
                                String message = response.getString("message");
                                showSnackbar(message);
                            }
                        } catch (JSONException e) {
                        } catch (UnsupportedEncodingException errorjson) {
                        }
                    } else {
                        // These instanceof checks run in order and stop at the first match, so
                        // when one Volley error class extends another, the earlier branch decides
                        // the text.
                        if (error instanceof NetworkError) {
                            showSnackbar("Network issue");
                        } else if (error instanceof ServerError) {
                            showSnackbar("Something went wrong");
                        } else if (error instanceof AuthFailureError) {
                            showSnackbar("Authentication Failure");
                        } else if (error instanceof ParseError) {
                            showSnackbar("Something went wrong");
                        } else if (error instanceof NoConnectionError) {
                            showSnackbar("No internet connection");
                        } else if (error instanceof TimeoutError) {
                            showSnackbar("Timeout");
                        }
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // Volley reads headers when it sends the request, not when the request is built,
                // so the stored user must still be present at that time. The authToken is sent as
                // authtoken next to the API key.
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                return headers;
            }

        };
        // With Volley's DefaultRetryPolicy, each retry grows the timeout by timeout times the
        // multiplier. So this request gets up to three attempts, with timeouts of 5000 ms, then
        // 15000 ms (5000 + 5000×2), then 45000 ms (15000 + 15000×2).
        currentRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2.0f));
        // Disables Volley's response cache, so each call reaches the server and counts are never
        // served from an earlier response.
        currentRequest.setShouldCache(false);
        // The USER_POST tag is what the broadcast receiver passes to cancelPendingRequests before
        // it queues a newer like or comment refresh.
        MyApplication.getInstance().addToRequestQueue(currentRequest, "USER_POST");
    }

    /**
     * Returns the comments_count of the single post object, or null when the server reports an
     * error. In that case the message is shown in a snackbar first.
     */
    private String parseCommentsCount(JSONObject response)
            throws JSONException {
        String addCommentCount = null;
        if(!response.getBoolean("error")) {
            JSONObject commentCount = response.optJSONObject("posts");
            addCommentCount = commentCount.optString("comments_count");
        } else {
            showSnackbar(response.getString("message"));
        }
        return addCommentCount;
    }

    /**
     * Fetches a single post after a like or unlike made elsewhere and copies its like state and
     * count into the adapter through updateLikeCount. Like loadCommentCount, it shares the
     * USER_POST tag, so a newer refresh cancels an older pending one.
     */
    private void refreshPostLike(String url, final String postId){
        currentRequest = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Any exception from the parse or the adapter update is printed and dropped,
                    // so a bad reply leaves the row as it was.
                    updateLikeCount(response, postId);
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null) {
                    if (error.networkResponse != null) {
                        try {
                            String responseBody = new String(
                                    error.networkResponse.data, "utf-8");
                            JSONObject response = new JSONObject(responseBody);
                            if (response.getBoolean("error")) {
                                String message = response.getString("message");
                                showSnackbar(message);
                            }
                        } catch (JSONException e) {
                        } catch (UnsupportedEncodingException errorjson) {
                        }
                    } else {
                        if (error instanceof NetworkError) {
                            showSnackbar("Network issue");
                        } else if (error instanceof ServerError) {
                            showSnackbar("Something went wrong");
                        } else if (error instanceof AuthFailureError) {
                            showSnackbar("Authentication Failure");
                        } else if (error instanceof ParseError) {
                            showSnackbar("Something went wrong");
                        } else if (error instanceof NoConnectionError) {
                            showSnackbar("No internet connection");
                        } else if (error instanceof TimeoutError) {
                            showSnackbar("Timeout");
                        }
                    }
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
        currentRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2.0f));
        currentRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(currentRequest, "USER_POST");
    }


    /**
     * Broadcast receiver for feed updates (deletions, edits, comments, likes)
     */

    private BroadcastReceiver refreshReceiver = new BroadcastReceiver()
    {
        // Handles the LocalBroadcast intents registered in onCreate. The message extra picks the
        // action: remove a post, reload the whole feed, or refresh one post's comment or like
        // count. A separate message_feed extra can also ask for a full reload.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The placeholder is replaced by the intent's message extra whenever an intent is
            // present, so the string comparisons below run on whatever that extra holds.
            String message = "message";

            if(intent != null){
                message = intent.getStringExtra("message");
            }

            // Both delete messages remove the post by id from the adapter without asking the
            // server, because the other screen has already deleted it.
            if(message.equals("postDeleted") || message.equals("postDeletedUserPost")) {
                if(intent.getStringExtra("post_id") != null){
                    String postId = intent.getStringExtra("post_id");
                    if(postId != null){
                        if(postAdapter != null) {
                            postAdapter.removeById(Integer.valueOf(postId));
                            postAdapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if(message.equals("editProfile") || message.equals("editPhoto") || message.equals("postRepost")) {
                // Profile, photo and repost changes can alter many rows at once (owner name,
                // avatar, repost entries), so the whole first page is reloaded instead of patched.
                onRefresh();
            } else if (message.equals("postComment")){
                // postId is read before the null check, but it is used only inside the check. With
                // no network the update is skipped, and the count refreshes on the next full load.
                String postId = intent.getStringExtra("post_id");
                if(intent.getStringExtra("post_id") != null) {
                    if (isNetworkAvailable()) {
                        // Cancels any USER_POST refresh still in flight, so that replies from
                        // quick successive actions do not arrive out of order and overwrite newer
                        // counts.
                        MyApplication.getInstance().cancelPendingRequests("USER_POST");
                        // The _ID_ placeholder in the single-post URL is replaced with the post
                        // id. For example, post 57 produces the path ending in posts/57.
                        String commentCountUrl = "https://www.writeloom.example/api/v1/posts/_ID_".replace("_ID_", postId);
                        loadCommentCount(commentCountUrl,postId);
                    }
                }
            } else if(message.equals("postLike")){
                String postId = intent.getStringExtra("post_id");
                if(postId != null) {
                    if (isNetworkAvailable()) {
                        // The like refresh cancels the same USER_POST tag as the comment refresh,
                        // so a like refresh also drops a pending comment refresh, and the reverse.
                        MyApplication.getInstance().cancelPendingRequests("USER_POST");
                        String commentCountUrl = "https://www.writeloom.example/api/v1/posts/_ID_".replace("_ID_", postId);
                        refreshPostLike(commentCountUrl,postId);
                    }
                }
            }

            // Checked after and apart from the message dispatch, so one intent can both trigger a
            // message action and request a full reload.
            String messageFeed = intent.getStringExtra("message_feed");
            if(messageFeed != null && messageFeed.equals("postEditFeed")) {
                onRefresh();
            }
        }
    };

    /**
     * Load feed data
     */

    private void loadFeed(String contentUrl) {
        // The refresh FAB is hidden while a load is running. It returns only in the error listener
        // or when a network check fails, and a successful load leaves it hidden.
        setFabVisibility(View.GONE);
        // Shows the pull-to-refresh spinner even when the load was not started by a swipe, for
        // example from onCreate or onRestart.
        refreshLayout.setRefreshing(true);
        String url = contentUrl;
        // Full reload of the first page. The reply replaces the adapter instead of merging into
        // it, so every item and scroll position starts over.
        currentRequest = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // If parsePosts throws, posts keeps its earlier value, and the check below
                    // rebuilds the adapter from that older list.
                    posts = parsePosts(response);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (posts != null) {
                    // A new adapter is created each time with the current adsHidden value. This
                    // activity is registered as its click listener before it is attached to the
                    // list.
                    postAdapter = new FeedAdapter4(MainFeed.this, posts,adsHidden);
                    postAdapter.setOnItemClickListener(MainFeed.this);

                    feedList.setAdapter(postAdapter);
                    // resetState is called each time a fresh adapter replaces the old one, so the
                    // scroll listener's paging state matches the list now shown.
                    scrollListener.resetState();
                    feedList.setItemAnimator(new NotificationItemAnimator());
                }
                refreshLayout.setRefreshing(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the FAB is shown again so the user can retry, and the spinner is
                // stopped.
                setFabVisibility(View.VISIBLE);
                refreshLayout.setRefreshing(false);
                if (error != null) {
                    if (error.networkResponse != null) {
                        try {
                            String responseBody = new String(
                                    error.networkResponse.data, "utf-8");
                            JSONObject response = new JSONObject(responseBody);
                            if (response.getBoolean("error")) {
                                String message = response.getString("message");
                                showSnackbar(message);
                            }
                        } catch (JSONException e) {
                        } catch (UnsupportedEncodingException errorjson) {
                        }
                    } else {
                        if (error instanceof NetworkError) {
                            showSnackbar("Network issue");
                        } else if (error instanceof ServerError) {
                            showSnackbar("Something went wrong");
                        } else if (error instanceof AuthFailureError) {
                            showSnackbar("Authentication Failure");
                        } else if (error instanceof ParseError) {
                            showSnackbar("Something went wrong");
                        } else if (error instanceof NoConnectionError) {
                            showSnackbar("No internet connection");
                        } else if (error instanceof TimeoutError) {
                            showSnackbar("Timeout");
                        }
                    }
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

            @Override
            protected VolleyError parseNetworkError(VolleyError volleyError) {
                return super.parseNetworkError(volleyError);
            }
        };
        currentRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2.0f));
        currentRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(currentRequest);
    }


    /**
     * Scroll paging
     */

    private void loadMoreFeed(String url) {
        // Appends one page to the existing adapter. It requires the adapter built by loadFeed,
        // because the listener calls addItems and getItemCount on it directly.
        setFabVisibility(View.GONE);
        refreshLayout.setRefreshing(true);
        // Raised before the request is sent and lowered again in the error listener. See the field
        // comment for a worked trace.
        pageNumber++;
        currentRequest = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // parseFeedPage returns an empty list on server error or when success is not
                    // 1, so addItems then appends nothing.
                    List<Listing> newItems = parseFeedPage(response);
                    postAdapter.addItems(newItems);
                    feedList.setItemAnimator(new NotificationItemAnimator());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // An adapter with zero items after a page shows the first-time panel, which covers
                // an empty feed reached by paging instead of by the first load.
                if (postAdapter.getItemCount() == 0) {
                    setFirstTimeVisibility(View.VISIBLE);
                }
                refreshLayout.setRefreshing(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only lowered when above zero, so a failed page 0 request leaves the counter at 0
                // instead of at -1.
                if (pageNumber != 0) {
                    pageNumber--;
                }
                setFabVisibility(View.VISIBLE);
                refreshLayout.setRefreshing(false);
                if (error != null) {
                    if (error.networkResponse != null) {
                        try {
                            String responseBody = new String(
                                    error.networkResponse.data, "utf-8");
                            JSONObject response = new JSONObject(responseBody);
                            if (response.getBoolean("error")) {
                                String message = response.getString("message");
                                showSnackbar(message);
                            }
                        } catch (JSONException e) {
                        } catch (UnsupportedEncodingException errorjson) {
                        }
                    } else {
                        if (error instanceof NetworkError) {
                            showSnackbar("Network issue");
                        } else if (error instanceof ServerError) {
                            showSnackbar("Something went wrong");
                        } else if (error instanceof AuthFailureError) {
                            showSnackbar("Authentication Failure");
                        } else if (error instanceof ParseError) {
                            showSnackbar("Something went wrong");
                        } else if (error instanceof NoConnectionError) {
                            showSnackbar("No internet connection");
                        } else if (error instanceof TimeoutError) {
                            showSnackbar("Timeout");
                        }
                    }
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

            @Override
            protected VolleyError parseNetworkError(VolleyError volleyError) {
                return super.parseNetworkError(volleyError);
            }
        };
        currentRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2.0f));
        currentRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(currentRequest);
    }

    /**
     * Like and unlike post
     */

    private void sendLike(String url) {
        // POST to the like endpoint. A successful reply updates nothing here; the visible count
        // changes only when the postLike broadcast path refreshes the post.
        JsonObjectRequest logInRequest = new JsonObjectRequest(Request.Method.POST, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Only the error case produces visible feedback, through a snackbar with the
                    // server's message.
                    if (!response.getBoolean("error")) {
                        int result = response.getInt("success");
                    } else {
                        showSnackbar(response.getString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null) {
                    if (error.networkResponse != null) {
                        try {
                            String responseBody = new String(
                                    error.networkResponse.data, "utf-8");
                            JSONObject response = new JSONObject(responseBody);
                            if (response.getBoolean("error")) {
                                String message = response.getString("message");
                                showSnackbar(message);
                            }
                        } catch (JSONException e) {
                        } catch (UnsupportedEncodingException errorjson) {
                        }
                    } else {
                        if (error instanceof NetworkError) {
                            showSnackbar("Network issue");
                        } else if (error instanceof ServerError) {
                            showSnackbar("Something went wrong");
                        } else if (error instanceof AuthFailureError) {
                            showSnackbar("Authentication Failure");
                        } else if (error instanceof ParseError) {
                            showSnackbar("Something went wrong");
                        } else if (error instanceof NoConnectionError) {
                            showSnackbar("No internet connection");
                        } else if (error instanceof TimeoutError) {
                            showSnackbar("Timeout");
                        }
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // authToken was copied from the user's authToken in onCreate. Most other requests read the
                // authToken fresh from the preference manager.
                headers.put("authtoken", authToken);
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }
        };
        logInRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2.0f));
        logInRequest.setShouldCache(false);
        // The LIKE tag lets likePost cancel an earlier like still in flight before it sends a new
        // one.
        MyApplication.getInstance().addToRequestQueue(logInRequest, "LIKE");

    }

    /**
     * Sends a DELETE to the unlike endpoint, built by unlikePost. The UNLIKE tag, separate from
     * LIKE, means a pending like is not cancelled by an unlike, and the reverse.
     */
    private void sendUnlike(String url) {
        // Like sendLike, it reports only server errors and changes no adapter state itself.
        JsonObjectRequest logInRequest = new JsonObjectRequest(Request.Method.DELETE, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (!response.getBoolean("error")) {
                        int result = response.getInt("success");
                    } else {
                        showSnackbar(response.getString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                List<Listing> currentPosts = posts;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null) {
                    if (error.networkResponse != null) {
                        try {
                            String responseBody = new String(
                                    error.networkResponse.data, "utf-8");
                            JSONObject response = new JSONObject(responseBody);
                            if (response.getBoolean("error")) {
                                String message = response.getString("message");
                                showSnackbar(message);
                            }
                        } catch (JSONException e) {
                        } catch (UnsupportedEncodingException errorjson) {
                        }
                    } else {
                        if (error instanceof NetworkError) {
                            showSnackbar("Network issue");
                        } else if (error instanceof ServerError) {
                            showSnackbar("Something went wrong");
                        } else if (error instanceof AuthFailureError) {
                            showSnackbar("Authentication Failure");
                        } else if (error instanceof ParseError) {
                            showSnackbar("Something went wrong");
                        } else if (error instanceof NoConnectionError) {
                            showSnackbar("No internet connection");
                        } else if (error instanceof TimeoutError) {
                            showSnackbar("Timeout");
                        }
                    }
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
        logInRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2.0f));
        logInRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(logInRequest, "UNLIKE");

    }

    /**
     * Deletes a post on the server and, after a success of 1, removes the row at
     * pendingPostPosition with an item-removed animation instead of a full rebind.
     */
    private void deletePost(String url) {
        currentRequest = new JsonObjectRequest(Request.Method.DELETE, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (!response.getBoolean("error")) {
                        // The row is removed only when both error is false and success is 1. Any
                        // other reply leaves the list unchanged.
                        if (Integer.parseInt(response.optString("success")) == 1) {
                            Toast.makeText(MainFeed.this,"Post deleted",Toast.LENGTH_SHORT).show();
                            // Removal is by position, not by id, so it relies on onMoreClick
                            // having stored the position of the post whose menu led here.
                            postAdapter.removeAt(pendingPostPosition);
                            postAdapter.notifyItemRemoved(pendingPostPosition);
                        }
                    } else {
                        showSnackbar(response.getString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null) {
                    if (error.networkResponse != null) {
                        try {
                            String responseBody = new String(
                                    error.networkResponse.data, "utf-8");
                            JSONObject response = new JSONObject(responseBody);
                            if (response.getBoolean("error")) {
                                String message = response.getString("message");
                                showSnackbar(message);
                            }
                        } catch (JSONException e) {
                        } catch (UnsupportedEncodingException errorjson) {
                        }
                    } else {
                        if (error instanceof NetworkError) {
                            showSnackbar("Network issue");
                        } else if (error instanceof ServerError) {
                            showSnackbar("Something went wrong");
                        } else if (error instanceof AuthFailureError) {
                            showSnackbar("Authentication Failure");
                        } else if (error instanceof ParseError) {
                            showSnackbar("Something went wrong");
                        } else if (error instanceof NoConnectionError) {
                            showSnackbar("No internet connection");
                        } else if (error instanceof TimeoutError) {
                            showSnackbar("Timeout");
                        }
                    }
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
        currentRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2.0f));
        currentRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(currentRequest);
    }

    /**
     * Opens the list of users who liked a post, unless the like count shown in the row is 0.
     */
    @Override
    public void onLikesCountClick(View sharedView) {
        // The count and the post id are read back from the row's TextViews, so these views must
        // hold plain numbers for Integer.valueOf and the URL below to work.
        String likesCount = ((TextView) sharedView.findViewById(R.id.txtLike)).getText().toString();
        if(Integer.valueOf(likesCount) == 0){
            showSnackbar("No likes");
        } else {
            Intent intent = new Intent(this, UsersListActivity.class);
            // The id text from the row's post_id view replaces _ID_ in the likes URL. The tag
            // extra gives the list screen its title.
            intent.putExtra("url", "https://www.writeloom.example/api/v1/posts/_ID_/likes".replace("_ID_", ((TextView) sharedView.findViewById(R.id.post_id)).getText().toString()));
            intent.putExtra("tag", "Likers");
            startActivity(intent);
        }
    }

    /**
     * Same flow as onLikesCountClick, but with the repost count view, the reposts URL and the
     * Reposts tag.
     */
    @Override
    public void onRepostCountClick(View sharedView) {
        String repostCount = ((TextView) sharedView.findViewById(R.id.txtRepost)).getText().toString();
        if(Integer.valueOf(repostCount) == 0){
            showSnackbar("No reposts");
        } else {
            Intent intent = new Intent(this, UsersListActivity.class);
            intent.putExtra("url", "https://www.writeloom.example/api/v1/posts/_ID_/reposts".replace("_ID_", ((TextView) sharedView.findViewById(R.id.post_id)).getText().toString()));
            intent.putExtra("tag", "Reposts");
            startActivity(intent);
        }
    }

    /**
     * Opens another user's profile by the username shown in the row, with a reveal starting at the
     * fixed point (144, revealStartY).
     */
    @Override
    public void onProfileClick(View sharedView) {
        String otherUsername = ((TextView) sharedView.findViewById(R.id.username)).getText().toString();
        final Intent revealIntent = new Intent(getApplicationContext(), OtherUserProfile.class);
        // A fixed screen point is used, not the clicked view's location, so the reveal always
        // starts from the same place.
        final int[] revealStartLocation = {144, revealStartY};
        revealIntent.putExtra(revealStartLocationKey, revealStartLocation);
        revealIntent.putExtra("username", otherUsername);
        startActivity(revealIntent);
    }

    /**
     * Sends the push token to the server. On success the sync status becomes "0", so
     * sendStoredFcmToken skips it on later launches, and sentTokenToServer is broadcast locally.
     * Returns early when no user is stored, since the headers need the authToken.
     */
    private void registerDeviceToken(String deviceToken) {
        if (MyApplication.getInstance().getHelper().getUser() == null) {
            return;
        }
        try {
            // JSONObject.quote escapes the token, so quotes or backslashes in it cannot break the
            // JSON body, which nests the value as user.device_token_attributes.value.
            String jsonPostParams = "{\"user\":{\"device_token_attributes\":{\"value\": " + JSONObject.quote(String.valueOf(deviceToken)) + "}}}";
            requestBody = new JSONObject(jsonPostParams);
        } catch (JSONException e) {
        }
        final String finalDeviceToken = deviceToken;
        // Queued without a tag, so no cancelPendingRequests call with a string tag in this
        // activity removes it.
        JsonObjectRequest logInRequest = new JsonObjectRequest(Request.Method.POST, "https://www.writeloom.example/api/v1/user/update_user", requestBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (!response.getBoolean("error")) {
                        // Marking the token as sent ("0") makes sendStoredFcmToken skip the upload
                        // on later launches until something sets the flag back to "1".
                        MyApplication.getInstance().getHelper().setUpdateFcmToken("0");
                        Intent fcmRegistrationComplete = new Intent("sentTokenToServer");
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(fcmRegistrationComplete);
                    } else {
                        Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null) {
                    if (error.networkResponse != null) {
                        try {
                            String responseBody = new String(
                                    error.networkResponse.data, "utf-8");
                            JSONObject response = new JSONObject(responseBody);
                            if (response.getBoolean("error")) {
                                Toast.makeText(getApplicationContext(), "" + response.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            Log.d(tag, e.toString());
                        } catch (UnsupportedEncodingException errorjson) {
                            Log.d(tag, errorjson.toString());
                        }
                    } else {
                        if (error instanceof NetworkError) {
                            showSnackbar("Network issue");
                        } else if (error instanceof ServerError) {
                            showSnackbar("Something went wrong");
                        } else if (error instanceof AuthFailureError) {
                            showSnackbar("Authentication Failure");
                        } else if (error instanceof ParseError) {
                            showSnackbar("Something went wrong");
                        } else if (error instanceof NoConnectionError) {
                            showSnackbar("No internet connection");
                        } else if (error instanceof TimeoutError) {
                            showSnackbar("Timeout");
                        }
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("gcm_registration_id", finalDeviceToken);
                return params;
            }
        };
        logInRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2.0f));
        MyApplication.getInstance().addToRequestQueue(logInRequest);

    }

    /**
     * Firebase Cloud Messaging implementation
     */

    private void sendStoredFcmToken() {
        // The push token is read from the ah_firebase preferences under regId. It is null until a
        // token has been stored there.
        SharedPreferences pref = getApplicationContext().getSharedPreferences("ah_firebase", 0);
        String token = pref.getString("regId", null); //Get Token
        // A null flag means no sync state has been saved yet, so a stored token is uploaded. A
        // flag of "1" also triggers an upload, "0" means already sent, and any other value does
        // nothing.
        if (MyApplication.getInstance().getHelper().getUpdateFcmToken() == null) {
            if (token != null) {
                //Send Device Token
                registerDeviceToken(token);
            }
        } else if (!MyApplication.getInstance().getHelper().getUpdateFcmToken().equals("0")) {
            // Unlike the first branch, this path does not check token for null before it calls
            // registerDeviceToken.
            if (MyApplication.getInstance().getHelper().getUpdateFcmToken().equals("1")) {
                //Send Device Token
                registerDeviceToken(token);
            }
        }
    }

    /**
     * Builds the five bottom tabs: home, explore, compose, notifications and profile, in that
     * order. Their positions 0 to 4 are what the switch statements below test.
     */
    private void setupTabs() {
        // Tab 0 (home) has no case in either switch, so selecting it keeps the user on this
        // screen.
        navTabs.addTab(navTabs.newTab().setIcon(R.mipmap.ic_action_home_white));
        navTabs.addTab(navTabs.newTab().setIcon(R.mipmap.ic_action_compass_white));
        navTabs.addTab(navTabs.newTab().setIcon(R.mipmap.ic_action_pen_white));
        navTabs.addTab(navTabs.newTab().setIcon(R.mipmap.ic_action_bell_white));
        navTabs.addTab(navTabs.newTab().setIcon(R.mipmap.ic_action_user_white));
        // setOnTabSelectedListener replaces any earlier listener, so this one listener handles
        // both selection and reselection.
        navTabs.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Intent i;
                // Each non-home tab launches another screen or opens a sheet. The feed activity
                // stays in the back stack.
                switch (tab.getPosition()) {
                    case 1:
                        i = new Intent(MainFeed.this, ExploreActivity.class);
                        startActivity(i);
                        break;
                    case 2:
                        Bundle params3 = new Bundle();
                        analytics.logEvent("tab_compose", params3);
                        // The compose tab opens a bottom sheet with two choices, a new post or the
                        // word game. Each choice logs its own analytics event after it starts the
                        // activity.
                        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(MainFeed.this);
                        View bottomView = getLayoutInflater().inflate(R.layout.bottom_sheet, null);
                        bottomSheetDialog.setContentView(bottomView);
                        bottomSheetDialog.show();
                        LinearLayout compose = (LinearLayout) bottomView.findViewById(R.id.fragment_history_bottom_sheet_compose_post);
                        LinearLayout wordBattle = (LinearLayout) bottomView.findViewById(R.id.fragment_history_bottom_sheet_word_battle);
                        compose.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(MainFeed.this, NewPostActivity.class);
                                startActivity(intent);
                                Bundle params = new Bundle();
                                analytics.logEvent("tab_new_post", params);
                            }
                        });
                        wordBattle.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(MainFeed.this, GameActivity.class);
                                startActivity(intent);
                                Bundle params2 = new Bundle();
                                analytics.logEvent("tab_creative_arena", params2);
                            }
                        });
                        break;
                    case 3:
                        i = new Intent(MainFeed.this, NotificationActivity.class);
                        startActivity(i);
                        break;
                    case 4:
                        // The profile tab uses the same fixed reveal point as onProfileClick, so
                        // both profile screens animate from one spot.
                        final int[] revealStartLocation2 = { 144, revealStartY};
                        final Intent revealIntent2 = new Intent(MainFeed.this, UserProfile.class);
                        revealIntent2.putExtra(revealStartLocationKey, revealStartLocation2);
                        startActivity(revealIntent2);
                        break;
                }

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            // The tab layout calls onTabReselected, not onTabSelected, when the tab that is
            // already selected is tapped again. Without this copy of the switch, a second tap on
            // the same tab after returning here would do nothing.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                Intent i;
                switch (tab.getPosition()) {
                    case 1:
                        i = new Intent(MainFeed.this, ExploreActivity.class);
                        startActivity(i);
                        break;
                    case 2:
                        Bundle params3 = new Bundle();
                        analytics.logEvent("tab_compose", params3);
                        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(MainFeed.this);
                        View bottomView = getLayoutInflater().inflate(R.layout.bottom_sheet, null);
                        bottomSheetDialog.setContentView(bottomView);
                        bottomSheetDialog.show();
                        LinearLayout compose = (LinearLayout) bottomView.findViewById(R.id.fragment_history_bottom_sheet_compose_post);
                        LinearLayout wordBattle = (LinearLayout) bottomView.findViewById(R.id.fragment_history_bottom_sheet_word_battle);
                        compose.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(MainFeed.this, NewPostActivity.class);
                                startActivity(intent);
                                Bundle params = new Bundle();
                                analytics.logEvent("tab_new_post", params);
                            }
                        });
                        wordBattle.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(MainFeed.this, GameActivity.class);
                                startActivity(intent);
                                Bundle params2 = new Bundle();
                                analytics.logEvent("tab_creative_arena", params2);
                            }
                        });
                        break;
                    case 3:
                        i = new Intent(MainFeed.this, NotificationActivity.class);
                        startActivity(i);
                        break;
                    case 4:
                        final int[] revealStartLocation2 = { 144, revealStartY};
                        final Intent revealIntent2 = new Intent(MainFeed.this, UserProfile.class);
                        revealIntent2.putExtra(revealStartLocationKey, revealStartLocation2);
                        startActivity(revealIntent2);
                        break;
                }
            }
        });
    }


    /**
     * Checks Google Play services. If the problem is one the user can fix, the platform's error
     * dialog is shown (request code 9000). Otherwise the activity is finished. It returns false in
     * both failure cases.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                // The request code 9000 comes back through onActivityResult, which forwards it to
                // the Facebook callback manager.
                apiAvailability.getErrorDialog(this, resultCode, 9000)
                        .show();
            } else {
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * True only when there is an active network and it reports connected. Many actions check this
     * first so they can show a snackbar instead of sending a request that would fail.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();
        return isConnected;
    }


    /**
     * Replaces the whole task with the sign-up screen and finishes this one, so Back cannot return
     * to a feed with no user.
     */
    private void goToSignUp() {
        Intent i = new Intent(this, SignUpActivity.class);
        // CLEAR_TASK together with NEW_TASK removes every activity in the current task before
        // sign-up starts.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }

    /**
     * Facebook friends
     */

    private void connectFacebook() {
        try {
            // The Facebook token is quoted with JSONObject.quote so the body is valid JSON for any
            // token characters, giving {"access_token":"..."}.
            String jsonPostParams = "{\"access_token\":" + JSONObject.quote(String.valueOf(facebookAccessToken)) + "}";
            requestBody = new JSONObject(jsonPostParams);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest logInRequest = new JsonObjectRequest(Request.Method.POST, "https://www.writeloom.example/api/v1/user/new_facebook_connect", requestBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if(!response.getBoolean("error")) {
                        int result = Integer.parseInt(response.getString("success"));
                        // Only a success of 1 opens the friends list. Any other value, or a server
                        // error, shows a toast.
                        if(result == 1) {
                            Intent i = new Intent(MainFeed.this, UsersListActivity.class);
                            // The friends list screen gets its URL and a "Facebook Friends" title.
                            // The replace call leaves the URL unchanged, because that URL contains
                            // no _ID_ placeholder.
                            i.putExtra("url", "https://www.writeloom.example/api/v1/user/facebook_friends".replace("_ID_", MyApplication.getInstance().getHelper().getUser().getUsername()));
                            i.putExtra("tag", "Facebook Friends");
                            startActivity(i);
                        } else {
                            Toast.makeText(getApplicationContext(), "There was some error", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "" + response.getString("message"), Toast.LENGTH_SHORT).show();
                    }

                } catch(JSONException e) {
                    Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null) {
                    if (error.networkResponse != null) {
                        try {
                            String responseBody = new String(
                                    error.networkResponse.data, "utf-8");
                            JSONObject response = new JSONObject(responseBody);
                            if (response.getBoolean("error")) {
                                Toast.makeText(getApplicationContext(), "" + response.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                        } catch (UnsupportedEncodingException errorjson) {
                        }
                    } else {
                        if (error instanceof NetworkError) {
                            showSnackbar("Network issue");
                        } else if (error instanceof ServerError) {
                            showSnackbar("Something went wrong");
                        } else if (error instanceof AuthFailureError) {
                            showSnackbar("Authentication Failure");
                        } else if (error instanceof ParseError) {
                            showSnackbar("Something went wrong");
                        } else if (error instanceof NoConnectionError) {
                            showSnackbar("No internet connection");
                        } else if (error instanceof TimeoutError) {
                            showSnackbar("Timeout");
                        }
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("access_token", facebookAccessToken);
                return params;
            }
        };
        logInRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2.0f));
        logInRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(logInRequest);
    }

    /**
     * Stamps the overlay bitmap onto the lower-left area of the original using the watermark
     * library, and returns the library's output image.
     */
    public Bitmap blurBackground(Bitmap originalBitmap,Bitmap overlayBitmap) {
        Bitmap bm;

        float imageHeight = originalBitmap.getHeight();
        // For a 700 px tall image, 70 / 700 = 0.1, so the Y position set below is 1 − 0.1 = 0.9.
        // The overlay's position is given as a fraction of the image, and that fraction changes
        // with the image height.
        float percentage = 70; // blur boundary in pixels from the bottom

        com.watermark.androidwm_light.bean.WatermarkImage blurBuilder = new com.watermark.androidwm_light.bean.WatermarkImage( overlayBitmap )
                .setPositionX( 0.0 )
                .setPositionY( 1 - percentage / imageHeight )
                .setImageAlpha( 500 )
                .setSize( 0.25 )
                ;

        // WatermarkBuilder draws onto a copy taken from originalBitmap and returns it through
        // getOutputImage, so callers use the returned bitmap.
        bm = com.watermark.androidwm_light.WatermarkBuilder.create( this, originalBitmap )
                .loadWatermarkImage( blurBuilder )
                .getWatermark()
                .getOutputImage();
        return bm;
    }

    /**
     * Draws a view into a new ARGB_8888 bitmap the size of the view. The view must already be laid
     * out, because a width or height of 0 makes createBitmap throw.
     */
    public Bitmap captureView(View view) {
        Bitmap bm = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        // Fills the canvas with a light, partly transparent color (alpha 100 of 255) before
        // drawing, so transparent parts of the view come out tinted instead of fully clear.
        canvas.drawARGB(100,225,225,255);
        view.draw(canvas);
        return bm;
    }

    /**
     * FEED ACTIONS
     * LIKE
     * UNLIKE
     * DELETE
     * REPOST
     */

    public void likePost(int postId) {
        // With a network, three analytics events are logged (engagement and consumption with
        // medium "like", plus a bare like event) before the request is sent.
        if (isNetworkAvailable()) {
            Bundle params = new Bundle();
            params.putString("medium", "like");
            analytics.logEvent("engagement", params);
            Bundle likeParams = new Bundle();
            analytics.logEvent("like", likeParams);
            Bundle consumptionParams = new Bundle();
            consumptionParams.putString("medium", "like");
            analytics.logEvent("consumption", consumptionParams);
            // Cancels any like request that is still pending, so rapid taps leave only the latest
            // POST in the queue.
            MyApplication.getInstance().cancelPendingRequests("LIKE");
            String likeUrl = "https://www.writeloom.example/api/v1/posts/_ID_/like".replace("_ID_", String.valueOf(postId));
            sendLike(likeUrl);
        } else {
            showSnackbar("No internet connection");
        }
    }

    /**
     * The FAB's click action: it tells the user to pull down when online. When offline, it also
     * stops the spinner and keeps the FAB visible.
     */
    public void checkNetworkForRefresh() {
        String message;
        if (isNetworkAvailable()) {
            message = "Pull down to refresh";
        } else {
            setFabVisibility(View.VISIBLE);
            refreshLayout.setRefreshing(false);
            message = "No internet connection";
        }
        showSnackbar(message);
    }

    /**
     * Unlike likePost, it logs no analytics. It cancels pending UNLIKE requests before it sends
     * the DELETE.
     */
    public void unlikePost(int postId) {
        if (isNetworkAvailable()) {
            MyApplication.getInstance().cancelPendingRequests("UNLIKE");
            String likeUrl = "https://www.writeloom.example/api/v1/posts/_ID_/unlike".replace("_ID_", String.valueOf(postId));
            sendUnlike(likeUrl);
        } else {
            showSnackbar("No internet connection");
        }
    }

    /**
     * Sends the delete only with a network present. postId is not used here; the URL already holds
     * it.
     */
    public void confirmDeletePost(int postId,String url) {
        if(isNetworkAvailable()) {
            deletePost(url);
        }else{
            showSnackbar("No internet connection");
        }
    }

    /**
     * STORAGE PERMISSION FOR SAVING IMAGE
     */

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Request code 1 is the one checkStoragePermission passes to requestPermissions. Other
        // codes are ignored.
        switch (requestCode) {
            case 1: {
                // Only the first result is checked, which belongs to READ_EXTERNAL_STORAGE, the
                // first entry in the requested array. A granted result goes straight on to the
                // share dialog with the caption stored earlier.
                if(grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //we have permission
                    showSnackbar("Permission granted");
                    showShareDialog(captionText);
                }else{
                    showSnackbar("Permission denied");
                }
                break;
            }
        }
    }

    /**
     * Requests storage permissions if missing, otherwise shows the share dialog.
     */
    public void checkStoragePermission(){
        // Both storage permissions are needed because the share dialog can save a PNG to external
        // storage and can write the cache file that share targets read.
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

        // When either permission is missing, the share dialog is deferred until
        // onRequestPermissionsResult reports a grant.
        if (!hasPermissions(this, permissions)) {
            ActivityCompat.requestPermissions(this, permissions,1);
        } else {
            showShareDialog(captionText);
        }
    }

    /**
     * SHARE IMAGE IN THREE WAYS
     * WHATSAPP
     * INSTAGRAM
     * OTHERS
     */

    public void shareToWhatsapp() {
        // getLaunchIntentForPackage returns null when the app is not installed. In that case the
        // store listing is opened instead.
        if (getPackageManager().getLaunchIntentForPackage("com.whatsapp") != null)
        {
            File imagePath = new File(getCacheDir(), "images");
            // Points at the PNG that shareImageTo writes just before this call.
            // FileProvider.getUriForFile needs the authority to match a provider declared for the
            // app, or it throws.
            Uri uri = FileProvider.getUriForFile(this, "io.mi.ra.kee.fileprovider", new File(imagePath, "image.png"));

            if(uri != null) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);

                // The share text starts with postedBy, for example "Posted by @name on ... app.",
                // and the invitation text follows.
                String shareBody = postedBy + " on Writeloom app.\n\n";
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody + "Join Writeloom - the most exciting social network for writers, readers and poets. \n\nDownload Writeloom and start writing : \n\n https://play.google.com/store/apps/details?id=io.mi.ra.kee&hl=en");

                // Temp permission for receiving app to read this file
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The content URI with a read grant lets the target app open the private cache
                // file without storage access. setPackage then limits delivery to WhatsApp.
                shareIntent.setDataAndType(uri, getContentResolver().getType(uri));
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                shareIntent.setPackage("com.whatsapp");

                try
                {
                    startActivity(shareIntent);
                }catch (Exception e)
                {
                    Toast.makeText(this, "Something went wrong. Please try again later.", Toast.LENGTH_SHORT).show();
                }
            }

        } else {
            // NEW_TASK is added so the store opens in its own task.
            Intent whatsappIntent = new Intent(Intent.ACTION_VIEW);
            whatsappIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            whatsappIntent.setData(Uri.parse("market://details?id=com.whatsapp"));
            startActivity(whatsappIntent);
        }
    }

    /**
     * Shares the cached PNG and the invitation text through the system chooser, so any app that
     * takes ACTION_SEND can receive it.
     */
    public void shareToOthers() {
        File imagePath = new File(getCacheDir(), "images");
        Uri uri = FileProvider.getUriForFile(this, "io.mi.ra.kee.fileprovider", new File(imagePath, "image.png"));
        if(uri != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);

            String shareBody = postedBy + " on Writeloom app.\n\n";

            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody + "Join Writeloom - a community for writers, readers and poets. Download the android app today : \n\n https://play.google.com/store/apps/details?id=io.mi.ra.kee&hl=en");
            // Temp permission for receiving app to read this file
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setDataAndType(uri, getContentResolver().getType(uri));
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

            try
            {
                // The chooser lets the user pick the target app. The catch turns a failed start
                // into a toast.
                startActivity(Intent.createChooser(shareIntent, "Share via"));
            }catch (Exception e)
            {
                Toast.makeText(this, "Something went wrong. Please try again later.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void shareToInstagram() {

        if (getPackageManager().getLaunchIntentForPackage("com.instagram.android") != null)
        {
            File imagePath = new File(getCacheDir(), "images");
            Uri uri = FileProvider.getUriForFile(this, "io.mi.ra.kee.fileprovider", new File(imagePath, "image.png"));

            if(uri != null) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);

                String shareBody = postedBy + " on Writeloom app.\n\n";
                // The caption is not put in the intent; copyShareCaption has already placed it on
                // the clipboard for the user to paste.
                shareIntent.setType("image/*");

                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

                try
                {
                    startActivity(Intent.createChooser(shareIntent, "Share to"));
                }catch (Exception e)
                {
                    Toast.makeText(this, "Something went wrong. Please try again later.", Toast.LENGTH_SHORT).show();
                }
            }

        }
        else
        {
            // Same store fallback as the WhatsApp branch when the app is missing.
            Intent InstaIntent = new Intent(Intent.ACTION_VIEW);
            InstaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            InstaIntent.setData(Uri.parse("market://details?id=com.instagram.android"));
            startActivity(InstaIntent);
        }

    }

    /**
     * Reads the system animator duration scale
     */

    public float getAnimatorDurationScale() {
        // Stays 0 when the setting is not found, so callers get 0 instead of an exception.
        float durationScale = 0;
        try {
            durationScale= android.provider.Settings.System.getFloat(
                    getContentResolver(),
                    android.provider.Settings.Global.ANIMATOR_DURATION_SCALE);
        } catch (android.provider.Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return durationScale;
    }

    /**
     * Post options dialog
     * @param isOwner 1 for the current user's own post, 0 otherwise
     */

    public void showPostDialog(final ViewGroup rootView,final int postId, int userId, int position, final int isOwner){
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Button btnAction;
        // isOwner 0 shows the menu for someone else's post, with a repost action. Any other value
        // shows the owner's menu, with edit and boost actions.
        if (isOwner == 0) {
            dialog.setContentView(R.layout.dialog_view_context_menu);

            btnAction = (Button) dialog.findViewById(R.id.btnRepost);
            btnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    onRepostClick(postId,rootView);
                }
            });
        } else {
            dialog.setContentView(R.layout.dialog_view_context_menu_delete);

            Button btnEdit = (Button) dialog.findViewById(R.id.btnEdit);
            btnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    onEditPost(postId, rootView);
                }
            });

            btnAction = (Button) dialog.findViewById(R.id.btnBoost);
            btnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    onBoostClick(postId, rootView);
                }
            });
        }
        // Both layouts must contain btnPlagiarism and btnReport, because these two are looked up
        // after the branch no matter which layout was set.
        Button btnPlagiarism = (Button) dialog.findViewById(R.id.btnPlagiarism);
        btnPlagiarism.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                onSearchClick(postId, rootView);
            }
        });
        Button btnReport = (Button) dialog.findViewById(R.id.btnReport);
        btnReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The report button passes isOwner on, so for the owner it opens the delete
                // confirmation, and for others it opens the report screen (see onPostAction).
                onPostAction(postId,isOwner);
            }
        });

        dialog.show();
    }

    /**
     * Asks the user to confirm a boost nomination. Accept sends the boost request and logs a boost
     * event, and reject only closes the dialog.
     */
    public void showBoostDialog(final String postId){
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Reuses the logout dialog layout, so the message is written into its btnGallery TextView
        // and the accept and reject buttons are that layout's.
        dialog.setContentView(R.layout.logout_dialog);

        TextView whatsNew = (TextView) dialog.findViewById(R.id.btnGallery);
        whatsNew.setText("You can nominate your post to be considered for reposting by community veterans.\n\nReposting is not guaranteed. Be sure to write original content and strive to reach more readers.");

        Button btnAccept = (Button) dialog.findViewById(R.id.btnAccept);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The dialog is dismissed before the request is sent, and the outcome is reported
                // later in a snackbar from boostPost.
                boostPost(postId);
                Bundle params = new Bundle();
                analytics.logEvent("boost", params);
            }
        });

        Button btnReject = (Button) dialog.findViewById(R.id.btnReject);
        btnReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Puts the post caption and a footer for the chosen platform on the clipboard. Each footer
     * names the current user's username, and Instagram gets a hashtag block instead of the profile
     * line.
     */
    public void copyShareCaption(String platform,String caption){
        String default_msg = null;
        switch(platform){
            case "Facebook":
                default_msg = "\nFollow my writings on www.writeloom.example/"+ MyApplication.getInstance().getHelper().getUser().getUsername() + " #writeloom @Writeloom";
                break;
            case "Whatsapp":
                default_msg = "\nFollow my writings on www.writeloom.example/"+ MyApplication.getInstance().getHelper().getUser().getUsername() + " #writeloom ";
                break;
            case "Others":
                default_msg = "\nFollow my writings on www.writeloom.example/"+ MyApplication.getInstance().getHelper().getUser().getUsername() + " #writeloom ";
                break;
            case "Instagram":
                default_msg = "\nFollow @" + MyApplication.getInstance().getHelper().getUser().getUsername() + " on @writeloomapp\n\n" +
                        "#writeloom #poems #poetry  #writersnetwork #quotes #quote #writersofinstagram #stories #ttt #quoteoftheday #writersofig #writersofwriteloom  #wordporn #writing #writer ";
                break;
        }

        // For example, caption "Rain" and platform Whatsapp give "Rain", a newline, then the
        // footer, which itself starts with a newline.
        String total_msg = caption + "\n" + default_msg;

        android.content.ClipboardManager clipboard = (android.content.ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip label "Caption : " is only metadata; what gets pasted is total_msg.
        android.content.ClipData clip = android.content.ClipData.newPlainText("Caption : ", total_msg);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Reloads the feed from its first page.
     */
    @Override
    public void onRefresh() {
        // Used by the swipe gesture and by the broadcast receiver, so every full refresh goes
        // through loadFeed with the base feed URL and no page parameter.
        loadFeed(feedUrl);
    }

    /**
     * Called with isOwner 1 for the user's own post, which asks to confirm the delete, and 0 for
     * someone else's, which opens the report screen. Other values do nothing.
     */
    @Override
    public void onPostAction(int postId, int isOwner) {
        // The touch tracker is reset before any dialog or screen opens. The repost, boost, search
        // and edit handlers do the same.
        TouchTracker.getInstance().reset();
        if(isNetworkAvailable()) {
            // Without a network, neither the delete dialog nor the report screen opens.
            if (isOwner == 1) {
                showDeleteDialog(postId);
            } else if(isOwner == 0) {
                Intent report = new Intent(this, ReportActivity.class);
                report.putExtra("post_id", String.valueOf(postId));
                startActivity(report);
            }
        }else{
            showSnackbar("No internet connection");
        }
    }

    /**
     * Prepares the shared state that the share dialog and the render methods read later: the
     * post's image frame, the post id for the file name, the posted-by line and the caption. Then
     * it goes through the permission check.
     */
    @Override
    public void onShareClick(int postId, View sharedView) {
        Listing post = postAdapter.findById(postId);
        String caption = null;
        // The frame is taken from the clicked row's view, so later bitmaps show that row as it is
        // drawn on screen.
        postImageRoot = null;
        postImageRoot = (FrameLayout) sharedView.findViewById(R.id.vImageRoot);
        if(post != null){
            imageName = String.valueOf(post.getPostId());
            String username = post.getOwner().getUsername();
            caption = post.getCaption();
            postedBy = "Posted by @" + username;
        }
        // A caption of "none" becomes empty. Any other caption is HTML-unescaped, so a stored
        // "&amp;" is copied as "&".
        captionText = caption.equals("none") ? "" : org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(caption);
        showSnackbar("Caption copied to clipboard, paste before sharing.");
        // The clipboard is written later, by copyShareCaption, once a target is picked in the
        // share dialog that this check leads to.
        checkStoragePermission();
    }

    /**
     * Looks up the post in the adapter by id and asks for repost confirmation with its id as text.
     * rootView is not used.
     */
    @Override
    public void onRepostClick(int postId, ViewGroup rootView) {
        TouchTracker.getInstance().reset();
        Listing post = postAdapter.findById(postId);
        String postIdentifier = String.valueOf(post.getPostId());
        showRepostDialog(postIdentifier);
    }

    @Override
    public void onSearchClick(int postId, ViewGroup rootView) {
        TouchTracker.getInstance().reset();
        Listing post = postAdapter.findById(postId);
        String postTitle = null, postSubtitle = null;
        if(post != null){
            postTitle = post.getTitle();
            postSubtitle = post.getBody();
        }

        // The web search query is built from the post text. If no app handles ACTION_WEB_SEARCH,
        // startActivity throws and the empty catch ignores it.
        try {
            Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
            String searchQuery;
            // "none" marks an empty title or body. For example, title "none" and body "Ode" search
            // for "Ode"; title "Sea" and body "Ode" search for "Sea Ode".
            if(postTitle.equals("none")){
                searchQuery = postSubtitle;
            }else if(postSubtitle.equals("none")){
                searchQuery = postTitle;
            }else{
                searchQuery = postTitle + " " + postSubtitle;
            }
            intent.putExtra("query", searchQuery);
            startActivity(intent);
        }catch (Exception e) {}

    }

    /**
     * Same lookup as onRepostClick, but it opens the boost nomination dialog.
     */
    @Override
    public void onBoostClick(int postId, ViewGroup rootView){
        TouchTracker.getInstance().reset();
        Listing post = postAdapter.findById(postId);
        String postIdentifier = String.valueOf(post.getPostId());
        showBoostDialog(postIdentifier);
    }

    /**
     * Shows or hides all six parts of the empty-feed panel together. onRestart checks the card and
     * the layout to decide whether to reload.
     */
    public void setFirstTimeVisibility(int visibility){
        firstTimeLayout.setVisibility(visibility);
        firstTimeCard.setVisibility(visibility);
        firstTimeImage.setVisibility(visibility);
        exploreButton.setVisibility(visibility);
        facebookLoginButton.setVisibility(visibility);
        newPostButton.setVisibility(visibility);
    }

    /**
     * The int passed as username is compared with the stored user's id to choose the owner or
     * non-owner menu.
     */
    @Override
    public void onMoreClick(View sharedView, int postId,int username,int position) {
        // Stored before the dialog opens, because a later delete removes this position once the
        // server confirms.
        pendingPostPosition = position;
        int isOwner = 0;
        // For example, if the stored user id is 12 and the post's id value is 12, isOwner becomes
        // 1 and the edit, boost and delete menu is shown.
        if(username == MyApplication.getInstance().getHelper().getUser().getUserId()) {
            isOwner = 1;
        }
        getAnimatorDurationScale();
        showPostDialog((ViewGroup) sharedView.getRootView(),postId,username,position,isOwner);
    }

    /**
     * Opens the comments screen for a post, passing the tapped view's vertical screen position,
     * the post id, and whether the post belongs to the current user.
     */
    @Override
    public void onCommentClick(View sharedView, int position, int postId, String username) {
        Intent i = new Intent(this,CommentsActivity.class);
        int[] screenLocation = new int[2];
        sharedView.getLocationOnScreen(screenLocation);
        // Only the y value (index 1) of getLocationOnScreen is sent, as the start location for the
        // comments screen's drawing.
        i.putExtra("arg_drawing_start_location", screenLocation[1]);
        String user_post = "no";
        // Ownership here is decided by comparing usernames, not ids as in onMoreClick, and is sent
        // as "yes" or "no".
        if(username.equals(MyApplication.getInstance().getHelper().getUser().getUsername())) {
            user_post = "yes";
        }
        i.putExtra("user_post",user_post);
        i.putExtra("post_id", String.valueOf(postId));
        startActivity(i);
        // Passing 0 and 0 turns off the default window transition for this start.
        overridePendingTransition(0, 0);
    }

    /**
     * Refuses to edit reposts. Otherwise it copies the post's text into preferences and its
     * styling into intent extras, then opens the edit screen in EDIT mode.
     */
    @Override
    public void onEditPost(int postId,ViewGroup rootView) {
        TouchTracker.getInstance().reset();
        Listing post = postAdapter.findById(postId);
        // The repost flag is compared as text, so only the exact string "true" blocks editing.
        if(post.getReposted().equals("true"))
        {
            showSnackbar("Reposted post cannot be edited");
        }
        else
        {
            String postTitle = null, postSubtitle = null, postCaption = null;
            int postWeight = 0, postWidth = 0, postHeight = 0, postLength = 0;
            String postCode = null;
            int postCount = 0;
            String postAvatar = null;
            String postNote = null;
            String postBrand = null;

            if(post != null)
            {
                postTitle = post.getTitle();
                postSubtitle = post.getBody();
                postCaption = post.getCaption();
                // The locals hold the style values: postWidth holds the text color, postHeight the
                // background color, postLength the text size, postWeight the text alignment, and
                // postCount the text background color.
                postWidth = post.getTextColor();
                postHeight = post.getBgColor();
                postLength = post.getTextSize();
                postWeight = post.getTextAlign();
                postCode = post.getTextFont();
                postAvatar = post.getBackgroundImageUrl();
                postNote = post.getBackgroundImageId();
                postBrand = post.getLanguage();
                postCount = post.getTextBgColor();

            }
            // Title, body and caption travel through the SELNEZO preferences, HTML-escaped,
            // instead of through extras. commit runs after each put, so every value is written
            // before the edit screen starts.
            preferencesEditor.putString("title", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(postTitle));
            preferencesEditor.commit();
            preferencesEditor.putString("body", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(postSubtitle));
            preferencesEditor.commit();
            preferencesEditor.putString("caption", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(postCaption));
            preferencesEditor.commit();

            // Every numeric extra is sent as a String built with String.valueOf, so the edit
            // screen must parse it back. For example, a text size of 18 arrives as "18".
            Intent i = new Intent(this, NewPostActivityEdit.class);
            String strPostId = String.valueOf(post.getPostId());
            String strPostWidth = String.valueOf(postWidth);
            String strPostHeight = String.valueOf(postHeight);
            String strPostLength = String.valueOf(postLength);
            String strPostWeight = String.valueOf(postWeight);
            String strPostCode = String.valueOf(postCode);
            String strPostAvatar = String.valueOf(postAvatar);
            String strPostNote = String.valueOf(postNote);
            String strPostCount = String.valueOf(postCount);
            String strPostBrand = postBrand;

            // Keep these extra names in step with the keys parsed in parsePosts. For example,
            // getTextBgColor comes from text_bg_color and getLanguage from language.
            i.putExtra("post_id", strPostId);
            i.putExtra("text_color", strPostWidth);
            i.putExtra("bg_color", strPostHeight);
            i.putExtra("text_size", strPostLength);
            i.putExtra("text_align", strPostWeight);
            i.putExtra("font_type", strPostCode);
            i.putExtra("background_image_url", strPostAvatar);
            i.putExtra("background_image_id", strPostNote);
            i.putExtra("text_bg_color", strPostCount);
            i.putExtra("language", strPostBrand);
            i.putExtra("post_type", "EDIT");
            startActivity(i);
        }

    }

    /**
     * Confirms a delete. Accept builds the post URL and goes through confirmDeletePost, which
     * checks the network before sending the DELETE.
     */
    public void showDeleteDialog(final int postId){
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.view_dialog_delete);

        Button btnAccept = (Button) dialog.findViewById(R.id.btnAccept);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The same _ID_ substitution as the single-post refresh URL, so the DELETE targets
                // the post's own resource.
                String deleteUrl = "https://www.writeloom.example/api/v1/posts/_ID_".replace("_ID_", String.valueOf(postId));
                confirmDeletePost(postId,deleteUrl);
            }
        });

        Button btnReject = (Button) dialog.findViewById(R.id.btnReject);
        btnReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Boost post method
     **/

    public void boostPost(final String postId) {

        // Boost and repost share the SEND_POST tag, so starting either one cancels the other if it
        // is still pending.
        MyApplication.getInstance().cancelPendingRequests("SEND_POST");

        // A POST with no body to the post's boost path. Headers are read from the stored user when
        // the request is sent.
        JsonObjectRequest logInRequest = new JsonObjectRequest(Request.Method.POST, "https://www.writeloom.example/api/v1/posts/_ID_/boost".replace("_ID_", postId), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    Log.d(tag ,response.toString());
                    if (!response.getBoolean("error")) {
                        int result = Integer.parseInt(response.getString("success"));
                        // Only a success of 1 counts as nominated. Other values show a generic
                        // failure snackbar.
                        if (result == 1) {

                            showSnackbar("Post successfully nominated!");

                        } else {
                            showSnackbar("Something went wrong");
                        }
                    } else {
                        String message = response.getString("message");
                        showSnackbar(message);
                    }
                } catch (JSONException e) {
                    showSnackbar("Something went wrong");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null) {
                    if (error.networkResponse != null) {
                        try {
                            String responseBody = new String(
                                    error.networkResponse.data, "utf-8");
                            JSONObject response = new JSONObject(responseBody);
                            if (response.getBoolean("error")) {
                                String message = response.getString("message");
                                showSnackbar(message);
                            }
                        } catch (JSONException e) {
                        } catch (UnsupportedEncodingException errorjson) {
                        }
                    } else {
                        if (error instanceof NetworkError) {
                            showSnackbar("Network issue");
                        } else if (error instanceof ServerError) {
                            showSnackbar("Something went wrong");
                        } else if (error instanceof AuthFailureError) {
                            showSnackbar("Authentication Failure");
                        } else if (error instanceof ParseError) {
                            showSnackbar("Something went wrong");
                        } else if (error instanceof NoConnectionError) {
                            showSnackbar("No internet connection");
                        } else if (error instanceof TimeoutError) {
                            showSnackbar("Timeout");
                        }
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }
        };
        logInRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2.0f));
        logInRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(logInRequest, "SEND_POST");
    }

    /**
     * Called by the endless scroll listener with the page it wants. Page 0 is fetched without an
     * anchor, and every later page carries max_activity_id.
     */
    public void loadPage(int page) {
        // The counter is set to the requested page first, and loadMoreFeed raises it again before
        // it sends the request.
        pageNumber = page;
        if (isNetworkAvailable()) {
            // For page 0 the query is just "?page=0", because no anchor is needed for the first
            // page.
            if (pageNumber == 0) {
                loadMoreFeed(feedUrl+"?page="+page);
            } else {
                // For example, page 2 with lastActivityId 981 requests the feed URL followed by
                // "?page=2&max_activity_id=981".
                loadMoreFeed(feedUrl+"?page="+page
                        +"&max_activity_id="+lastActivityId);
            }
        } else {
            setFabVisibility(View.VISIBLE);
            showSnackbar("No internet connection");
        }
    }

    /**
     * Floating action button
     */

    public void setFabVisibility(int visibility){
        // The FAB is hidden whenever a load starts and shown again when a load fails or there is
        // no network, so it acts as the offline retry hint.
        fab.setVisibility(visibility);
    }

    /**
     * Confirms a repost with the same reused dialog layout as the boost dialog. Accept sends the
     * repost and logs engagement, consumption and repost analytics events.
     */
    public void showRepostDialog(final String postId){
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.logout_dialog);

        TextView whatsNew = (TextView) dialog.findViewById(R.id.btnGallery);
        whatsNew.setText("Recommend this post to your followers?\n\nRepost it. It'll go on your profile and will be shared with your followers");

        Button btnAccept = (Button) dialog.findViewById(R.id.btnAccept);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The request is sent before the analytics events are logged. Its result is shown
                // later by repostPost.
                repostPost(postId);
                Bundle params = new Bundle();
                params.putString("medium", "repost");
                analytics.logEvent("engagement", params);
                Bundle consumptionParams = new Bundle();
                consumptionParams.putString("medium", "repost");
                analytics.logEvent("consumption", consumptionParams);
                Bundle repostParams = new Bundle();
                analytics.logEvent("repost", repostParams);
            }
        });

        Button btnReject = (Button) dialog.findViewById(R.id.btnReject);
        btnReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Reposts a post for the current user. It shows a blocking progress dialog, and both the
     * response listener and the error listener dismiss it.
     */
    public void repostPost(final String postId) {

        // Cancels any pending boost or repost sharing the SEND_POST tag before it queues this one.
        MyApplication.getInstance().cancelPendingRequests("SEND_POST");

        // The progress dialog cannot be cancelled by the user, so dismissProgress in both
        // listeners is what closes it. onPause also closes it if the activity is paused first.
        showProgress("Reposting...");

        JsonObjectRequest logInRequest = new JsonObjectRequest(Request.Method.POST, "https://www.writeloom.example/api/v1/posts/_ID_/repostings".replace("_ID_", postId), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Dismissed before the JSON is read, so a parse failure still closes the
                    // dialog before the catch shows its snackbar.
                    dismissProgress();
                    if (!response.getBoolean("error")) {
                        int result = Integer.parseInt(response.getString("success"));
                        if (result == 1) {

                            showSnackbar("Post successfully reposted!");

                        } else {
                            showSnackbar("Something went wrong");
                        }
                    } else {
                        String message = response.getString("message");
                        showSnackbar(message);
                    }
                } catch (JSONException e) {
                    showSnackbar("Something went wrong");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Dismissed first on the error path too, before any message is shown.
                dismissProgress();
                if (error != null) {
                    if (error.networkResponse != null) {
                        try {
                            String responseBody = new String(
                                    error.networkResponse.data, "utf-8");
                            JSONObject response = new JSONObject(responseBody);
                            if (response.getBoolean("error")) {
                                // Unlike the other requests, a server error message here is shown
                                // as a toast, not a snackbar.
                                Toast.makeText(getApplicationContext(), "" + response.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                        } catch (UnsupportedEncodingException errorjson) {
                        }
                    } else {
                        if (error instanceof NetworkError) {
                            showSnackbar("Network issue");
                        } else if (error instanceof ServerError) {
                            showSnackbar("Something went wrong");
                        } else if (error instanceof AuthFailureError) {
                            showSnackbar("Authentication Failure");
                        } else if (error instanceof ParseError) {
                            showSnackbar("Something went wrong");
                        } else if (error instanceof NoConnectionError) {
                            showSnackbar("No internet connection");
                        } else if (error instanceof TimeoutError) {
                            showSnackbar("Timeout");
                        }
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }
        };
        logInRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2.0f));
        logInRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(logInRequest, "SEND_POST");
    }

    /**
     * Share Dialog [REGION]
     */

    public void showShareDialog(final String caption) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_share);
        Bundle params = new Bundle();
        params.putString("method", "share_button");
        params.putString("content_type", "image");
        // A share event with method share_button is logged as soon as the dialog opens, before any
        // target is chosen. Each button logs a second share event with its own medium.
        analytics.logEvent("share", params);

        ImageButton btnFacebook = (ImageButton) dialog.findViewById(R.id.btnFacebook);
        btnFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The Facebook photo is built and shown before the caption is copied. The other
                // targets copy the caption first and then write and share the image.
                shareFacebookPhoto();
                copyShareCaption("Facebook",caption);
                Bundle params = new Bundle();
                params.putString("medium", "facebook");
                params.putString("content_type", "image");
                analytics.logEvent("share", params);
            }
        });

        ImageButton btnInstagram = (ImageButton) dialog.findViewById(R.id.btnInstagram);
        btnInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                copyShareCaption("Instagram",caption);
                // Each image target renders postImageRoot, writes it to the cache file, and
                // dispatches by the lowercase name that shareImageTo's switch expects.
                shareViewAsImage(postImageRoot, "instagram");
                Bundle params = new Bundle();
                params.putString("medium", "instagram");
                params.putString("content_type", "image");
                analytics.logEvent("share", params);
            }
        });

        ImageButton btnWhatsapp = (ImageButton) dialog.findViewById(R.id.btnWhatsapp);
        btnWhatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                copyShareCaption("Whatsapp",caption);
                shareViewAsImage(postImageRoot, "whatsapp");
                Bundle params = new Bundle();
                params.putString("medium", "whatsapp");
                params.putString("content_type", "image");
                analytics.logEvent("share", params);
            }
        });

        LinearLayout btnGallery = (LinearLayout) dialog.findViewById(R.id.layoutSaveImage);
        btnGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The gallery option stamps the overlay on the rendered view and saves it as
                // Image-<postId>.png. It copies no caption.
                saveImageToGallery(blurBackground(captureView(postImageRoot),BitmapFactory.decodeResource(getResources(),
                        R.drawable.selnezo)), "Image-" + imageName + ".png");
                Bundle params = new Bundle();
                params.putString("medium", "image_gallery");
                params.putString("content_type", "image");
                analytics.logEvent("share", params);

            }
        });
        LinearLayout btnOthers;
        btnOthers = (LinearLayout) dialog.findViewById(R.id.layout_others);
        btnOthers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                copyShareCaption("Others",caption);
                shareViewAsImage(postImageRoot, "others");
                Bundle params = new Bundle();
                params.putString("medium", "others");
                params.putString("content_type", "image");
                analytics.logEvent("share", params);
            }
        });

        dialog.show();

    }

    /**
     * Renders the view with the same tinted background as captureView, stamps the overlay through
     * blurBackground, then hands the result to shareImageTo for the chosen target.
     */
    public void shareViewAsImage(final View rootView,String type){
        // The view must have a non-zero size, because Bitmap.createBitmap throws for a width or
        // height of 0.
        Bitmap bm = Bitmap.createBitmap(rootView.getWidth(), rootView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        canvas.drawARGB(100,225,225,255);
        rootView.draw(canvas);
        Bitmap icon = BitmapFactory.decodeResource(getResources(),R.drawable.selnezo);
        Bitmap image = blurBackground(bm,icon);
        shareImageTo(image, type);
    }

    /**
     * Builds the same stamped bitmap as shareViewAsImage from postImageRoot and passes it to the
     * Facebook ShareDialog in memory, without writing a file.
     */
    public void shareFacebookPhoto(){

        // postImageRoot is the frame saved by onShareClick, so this only works after a share was
        // started from a row.
        final View rootView = this.postImageRoot;
        Bitmap bm = Bitmap.createBitmap(rootView.getWidth(), rootView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        canvas.drawARGB(100,225,225,255);
        rootView.draw(canvas);

        Bitmap background = BitmapFactory.decodeResource(getResources(),
                R.drawable.selnezo);
        Bitmap image = blurBackground(bm,background);

        //Facebook Sharing
        SharePhoto photo = new SharePhoto.Builder()
                .setBitmap(image)
                .build();
        SharePhotoContent content = new SharePhotoContent.Builder()
                .addPhoto(photo)
                .build();
        // The ShareDialog was created in onCreate with this activity. Its result goes through
        // onActivityResult and the callback manager.
        shareDialog.show(content);

    }

    /**
     * Writes the bitmap to cache/images/image.png, the fixed path that the three share methods
     * read, then dispatches to the target named by place. A failed write shows a toast instead.
     */
    public void shareImageTo(Bitmap image,String place){
        boolean shared = false;
        try {
            File imagePath = new File(getCacheDir(), "images");
            // mkdirs creates the images folder on first use and has no effect when the folder
            // already exists.
            imagePath.mkdirs();
            FileOutputStream stream = new FileOutputStream(imagePath + "/image.png");
            // PNG is lossless, so the quality value of 100 does not change the output. Each share
            // overwrites the same file.
            image.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.close();
            shared = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A place other than instagram, whatsapp or others writes the file but starts no share.
        if(shared){
            switch (place) {
                case "instagram":
                    shareToInstagram();
                    break;
                case "whatsapp":
                    shareToWhatsapp();
                    break;
                case "others":
                    shareToOthers();
                    break;
            }
        } else {
            Toast.makeText(this, "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
        }

    }

    /*
    SAVE IMAGE TO GALLERY
     */

    public void saveImageToGallery(Bitmap bitmap, String fileName){

        // Tracks the outcome as a string: "success", "storedAlready", or the exception text. This
        // string picks the toast shown at the end.
        String imageSaved="notStored";
        File sd = Environment.getExternalStorageDirectory();
        // Saves into a folder at the root of external storage, which needs the storage permissions
        // requested in checkStoragePermission.
        String dest = sd.getAbsolutePath() + "/Writeloom";
        File dir = new File(dest);
        if(!dir.exists()) {
            dir.mkdirs();
        }

        File dst = new File(dir, fileName);

        // An existing file is never overwritten. Because the name is built from the post id,
        // saving the same post twice gives "Image already saved".
        if(!dst.exists()) {
            try {
                FileOutputStream out = new FileOutputStream(dst);
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                out.flush();
                out.close();
                // Tell the media scanner about the new file so that it is immediately available to the user.
                Intent i;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    i = new Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    i.setData(Uri.fromFile(dst));

                // Older devices rescan the whole external storage
                } else {
                    i = new Intent(Intent.ACTION_MEDIA_MOUNTED);
                    i.setData(Uri.parse("file://" +  Environment.getExternalStorageDirectory()));
                }
                sendBroadcast(i);
                imageSaved = "success";

            } catch (Exception e) {
                e.printStackTrace();
                // On failure, the exception's own text becomes the toast message.
                imageSaved=e.toString();
            }
        }else if(dst.exists()){
            imageSaved="storedAlready";
        }

        Toast toast;
        // The internal state words are turned into readable text before the toast is built.
        if (imageSaved.equals("success")){
            imageSaved = "Image saved";
            toast = Toast.makeText(this, imageSaved, Toast.LENGTH_SHORT);
        }else if(imageSaved.equals("storedAlready")) {
            imageSaved = "Image already saved";
            toast = Toast.makeText(this, imageSaved, Toast.LENGTH_SHORT);
        }else{
            toast = Toast.makeText(this, imageSaved, Toast.LENGTH_SHORT);
        }
        toast.show();
    }

    /**
     * Creates a new progress dialog on each call and keeps it in progressDialog, the reference
     * that dismissProgress and onPause later close.
     */
    public void showProgress(String message){
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Anchors every snackbar to the root layout found in onCreate, so it can only be used after
     * onCreate has set rootLayout.
     */
    public void showSnackbar(String message){
        snackbar = Snackbar.make(rootLayout, message, Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    /**
     * Forwards every result to the Facebook callback manager. Without this, the login callback in
     * loginWithFacebook and the share dialog result would never be delivered.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Null-checked because onPause clears the reference, and because a reply can arrive after the
     * dialog is gone.
     */
    public void dismissProgress(){
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Sets up the screen in a fixed order: the SDK and the layout, a signed-in check, ads and the
     * no-ads flag, Facebook callbacks, views and listeners, analytics, the push token sync, the
     * feed list with paging, the first load, and the broadcast receiver.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Facebook SDK is initialized before the layout is inflated and before the
        // CallbackManager and ShareDialog are created later on.
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.activity_main_feed);

        // Without a stored user, the activity goes to sign-up and returns at once. Every later
        // step reads the user or its authToken.
        if (MyApplication.getInstance().getHelper().getUser() == null) {
            goToSignUp();
            return;
        }
        // The ad is requested and loaded before the no-ads flag is checked, so with the flag set
        // it is loaded and then hidden.
        MobileAds.initialize(this, getString(R.string.admob_app_id));
        adView = (AdView) findViewById(R.id.adview);
        final AdRequest adRequest = new AdRequest.Builder().build();

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                // Code to be executed when an ad opens an overlay that
                // covers the screen.

            }

            @Override
            public void onAdLeftApplication() {
                // Code to be executed when the user has left the app.
            }

            @Override
            public void onAdClosed() {
                // Code to be executed when when the user is about to return
                // to the app after tapping on an ad.
            }
        });

        adView.loadAd(adRequest);
        //Ads Status
        if (MyApplication.getInstance().getHelper().getNoAds() != null) {
            // A flag of "1" hides the banner and tells each new adapter through adsHidden. "0",
            // any other value, or no flag at all keeps ads shown.
            if (MyApplication.getInstance().getHelper().getNoAds().equals("1")) {
                //Hide Ads
                adsHidden = true;
                if(adView != null) {
                    adView.setVisibility(View.GONE);
                }
            } else if (MyApplication.getInstance().getHelper().getNoAds().equals("0")) {
                //Show Ads
                adsHidden = false;
            }
        } else {
            adsHidden = false;
        }

        // The CallbackManager must exist before loginWithFacebook registers with it and before
        // onActivityResult forwards results to it.
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);

        fab = findViewById(R.id.fab);
        rootLayout = findViewById(R.id.content);
        // The FAB does not reload by itself. It shows a hint to pull down, or a no-connection
        // message.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkNetworkForRefresh();
            }
        });

        navTabs = findViewById(R.id.navbar);
        setupTabs();

        exploreButton = (Button) findViewById(R.id.first_time_button1);
        exploreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainFeed.this,ExploreActivity.class);
                startActivity(intent);
            }
        });

        facebookLoginButton = (Button) findViewById(R.id.first_time_button2);
        facebookLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginWithFacebook();
            }
        });

        newPostButton = (Button) findViewById(R.id.first_time_button3);
        newPostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainFeed.this,NewPostActivity.class);
                startActivity(intent);
            }
        });

        // The preferences file and its editor are shared with onEditPost, which writes the escaped
        // post text through the same editor.
        preferences = getSharedPreferences("SELNEZO",MODE_PRIVATE);
        preferencesEditor = preferences.edit();

        // Obtain the FirebaseAnalytics instance.
        analytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        // The same stored af_message value (default "0") is used as a user property and as an
        // analytics event name.
        analytics.setUserProperty("acquisition_source", preferences.getString("af_message","0"));
        Bundle afParams1 = new Bundle();
        analytics.logEvent(preferences.getString("af_message", "0"), afParams1);

        firstTimeLayout = (LinearLayout) findViewById(R.id.first_time_linear_layout);
        firstTimeCard = (CardView) findViewById(R.id.first_time_card);
        firstTimeImage = (ImageView) findViewById(R.id.first_time_image);

        // Needs the user check above, because registerDeviceToken reads the authToken.
        sendStoredFcmToken();

        // Copied once here. Only sendLike and sendUnlike read this copy; the other requests read
        // the token from the stored user at send time.
        authToken = MyApplication.getInstance().getHelper().getUser().getAuthToken();
        setActionBarTitle("Feed");
        feedUrl = "https://www.writeloom.example/api/v1/user/modified_feed";

        // Adding recycler view as feed list

        feedList = findViewById(R.id.rvFeed);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        feedList.setLayoutManager(layoutManager);
        // The scroll listener turns reaching the end of the list into loadPage calls with the page
        // number it computes.
        scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                loadPage(page);
            }
        };
        feedList.addOnScrollListener(scrollListener);

        // SWIPE TO REFRESH
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.style_color_primary);

        // The spinner is shown before the first load, and loadFeed sets it again when it starts.
        refreshLayout.setRefreshing(true);
        loadFeed(feedUrl);

        // The receiver listens only for the LocalBroadcast action, through the local broadcast
        // manager, so only intents sent inside the app reach it.
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("LocalBroadcast"));
        // The result is not checked here. If services are missing and cannot be fixed,
        // checkPlayServices finishes the activity itself.
        checkPlayServices();

        //Rate This App
        RateThisApp.onLaunch(this);
        // onLaunch is called before maybeShowRateDialog, so this launch is recorded before the
        // check for whether to prompt.
        RateThisApp.maybeShowRateDialog(this);
    }

    /**
     * Inflates the feed menu with the search, magazine and game entries handled in
     * onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_feed, menu);
        return true;
    }

    /**
     * Undoes what onCreate set up: it removes the local receiver and cancels pending requests
     * filed under this activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this, the local broadcast manager would keep a reference to the receiver and to
        // this activity after it is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
        // This call passes the activity as the tag. The string-tagged requests (LIKE, UNLIKE,
        // USER_POST, SEND_POST) are cancelled only through their own tags.
        MyApplication.getInstance().cancelPendingRequests(this);
    }

    /**
     * Each known item builds an intent and shares one startActivity call at the end. The game
     * entry also logs an analytics event first.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent intnt;
        switch (id){
            case R.id.menu_search:
                intnt = new Intent(this, SearchActivity.class);
                break;
            case R.id.menu_mag:
                intnt = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.writeloom.example/pages/digimag"));
                break;
            case R.id.menu_game:
                Bundle params = new Bundle();
                params.putString("medium", "feed_action_bar");
                analytics.logEvent("feed_creative_arena", params);
                intnt = new Intent(this, GameActivity.class);
                break;
            // Unknown items return true without starting anything.
            default:
                return true;
        }
        startActivity(intnt);
        return true;
    }

    /**
     * Closes a progress dialog that is still open and drops the reference, so no dialog window
     * stays attached to a paused activity.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // After this, dismissProgress calls from late replies find null and do nothing.
        progressDialog = null;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * On returning to the activity, the feed is reloaded only while the empty-feed panel is
     * showing, so a user who has since followed people or posted sees the new content.
     */
    @Override
    protected void onRestart() {
        super.onRestart(); // Always call the superclass method first
        // Both the card and the layout must be visible. setFirstTimeVisibility always changes them
        // together.
        if(firstTimeCard.getVisibility() == View.VISIBLE && firstTimeLayout.getVisibility() == View.VISIBLE) {
            if (isNetworkAvailable()) {
                refreshLayout.setRefreshing(true);
                loadFeed(feedUrl);
            }else{
                refreshLayout.setRefreshing(false);
                showSnackbar("No internet connection");
                setFabVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Login to Facebook and send the access token to the server [REGION]
     */

    public void loginWithFacebook(){
        // Starts the login flow with three read permissions. The result comes back through
        // onActivityResult to the callback manager and then to the callback registered next.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email", "user_friends"));
        // The callback is registered after the login call. This works because the result is
        // delivered only later, through onActivityResult.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {

                // Read the user information from the graph

                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        // The access token is taken from the login result, not from the graph
                        // response, and is stored for connectFacebook to send.
                        facebookAccessToken = loginResult.getAccessToken().getToken();
                        connectFacebook();
                        // Logging out of the SDK after the token is sent means the next Facebook
                        // connect starts a fresh login.
                        LoginManager.getInstance().logOut();
                        // Setting the no-ads flag to "1" hides the banner from the next onCreate
                        // onward. The current screen keeps its ads.
                        MyApplication.getInstance().getHelper().setNoAds("1");

                    }

                });

                Bundle parameters = new Bundle();
                // Only the id and email fields are requested, and the graph call runs
                // asynchronously after login succeeds.
                parameters.putString("fields", "id,email");
                request.setParameters(parameters);
                request.executeAsync();

            }

            @Override
            public void onCancel() {
                Toast.makeText(getApplicationContext(), "Cancelled", Toast.LENGTH_SHORT).show();
                LoginManager.getInstance().logOut();

            }

            @Override
            public void onError(FacebookException e) {
                Toast.makeText(getApplicationContext(), "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
                LoginManager.getInstance().logOut();

            }
        });
    }

}
