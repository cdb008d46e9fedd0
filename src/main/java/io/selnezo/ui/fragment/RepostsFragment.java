/*
 * Shows a vertically scrolling, paged list of posts from the URL passed to newInstance, and
 * handles the per-post actions the list raises: like, unlike, repost, boost, edit, delete, report,
 * search, count lists and image sharing. onCreateView sets up the views and posts the first
 * loadPosts call, which parses the reply and builds a fresh FeedAdapter2; EndlessScrollListener
 * then drives loadNextPage and loadMorePosts, which append later pages anchored to maxPostId.
 * Actions pass through menus and confirmation dialogs into Volley requests queued on MyApplication
 * with auth headers. Results reach the user through showMessage, and other screens learn of them
 * through app-local "LocalBroadcast" intents, which this fragment also receives while resumed. The
 * share flow depends on call order: onPostActionSelected fills postId, caption, postedByText and
 * postImageContainer before any share target reads them.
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
import io.mi.ra.kee.ui.adapter.FeedAdapter2;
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

public class RepostsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        FeedAdapter2.OnFeedItemListener, PostItemView.PostItemListener {

    /**
     * Set to this in onCreateView and handed to every FeedAdapter2 that loadPosts builds.
     */
    RepostsFragment selfRef;
    /**
     * Rebuilt from scratch on each successful loadPosts. loadMorePosts only appends to it, so a
     * first page must have loaded before any later page can be shown.
     */
    public FeedAdapter2 postAdapter;
    /**
     * Holds the host activity when it implements ValueCallback (see onAttach). Otherwise it is
     * null and showMessage drops every message.
     */
    ValueCallback messageDisplay;
    SharedPreferences preferences;
    /**
     * Editor on the "SELNEZO" preferences opened in onCreateView. onEditPost uses it to pass post
     * text to NewPostActivityEdit.
     */
    SharedPreferences.Editor preferencesEditor;
    /**
     * Created in onCreateView. onActivityResult forwards every activity result to it.
     */
    CallbackManager callbackManager;
    ShareDialog shareDialog;
    /**
     * Share caption set by onPostActionSelected: empty when the post's caption is "none",
     * otherwise HTML-unescaped. shareWithPermission and onRequestPermissionsResult hand it to
     * showShareDialog.
     */
    private String caption;
    private FloatingActionButton fab;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView feedView;
    /**
     * Image root (R.id.RootImage) of the post chosen for sharing. Every capture path renders this
     * view, so onPostActionSelected must set it before a share target runs.
     */
    private FrameLayout postImageContainer;
    private String currentUsername;
    /**
     * Decimal id of the post chosen for sharing. It names the gallery file written by the save
     * option.
     */
    private String postId;
    /**
     * post_id of the first element of the last first-page reply. loadNextPage sends it as max_id
     * with every later page.
     */
    private int maxPostId;
    private String postedByText;
    private String commentsCount;
    private String likesCount;
    private int isLiked;
    private String userId;
    /**
     * The most recent delete, fetch or list request. Each of those calls overwrites it.
     */
    private JsonObjectRequest currentRequest;
    /**
     * Token read once in onCreateView. Only the like and unlike headers use it; the other requests
     * read the token again when they are sent.
     */
    private String authToken;
    private final int startPage = 1;
    private boolean loadingMore = false;
    private boolean isBusy = false;
    /**
     * Replaced by each successful parsePosts. Later pages go into the adapter, not into this list.
     */
    public List<Listing> posts = new ArrayList<Listing>();
    /**
     * Last page number requested. While it is 1, onFabClicked reloads everything; above 1, it asks
     * for that page again.
     */
    private int page = 1;
    /**
     * The "url" argument from newInstance. Every list request appends its query string to this
     * value.
     */
    private String baseUrl;
    /**
     * Adapter position stored by onRepostClicked when a post menu opens. sendDeleteRequest removes
     * this position on success, so it must still point at the deleted post when the reply arrives.
     */
    private int deletePosition;
    private String logTag = RepostsFragment.class.getSimpleName();
    private FirebaseAnalytics analytics;

    /**
     * Stores the list URL under "url" in the arguments bundle, and onCreateView reads it back from
     * there. Fragment arguments are kept when the system re-creates the fragment, so the URL
     * survives that.
     */
    public static RepostsFragment newInstance(String url) {
        RepostsFragment f = new RepostsFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        f.setArguments(args);
        return f;
    }

    /**
     * Turns a first-page reply into Listing objects. Posts come back only when "error" is false
     * and "success" parses to 1. An error reply shows its message and returns an empty list; any
     * other success value also returns an empty list. The local list shadows the posts field, so
     * the caller decides whether to store the result.
     */
    private List<Listing> parsePosts(JSONObject object) throws JSONException {

        List<Listing> posts = new ArrayList<Listing>();

        Log.d(logTag, object.toString());
        // getBoolean throws JSONException when "error" is missing or not boolean-like. The catch
        // in loadPosts absorbs that exception and keeps the previous list.
        if (!object.getBoolean("error")) {
            if (Integer.parseInt(object.optString("success")) == 1) {
                JSONArray array = object.optJSONArray("posts");
                // Only the first element sets maxPostId. For example, with post ids 540, 537 and
                // 530 in that order, maxPostId becomes 540 and page 2 is later requested with
                // max_id=540.
                this.maxPostId = Integer.parseInt(array.optJSONObject(0).optString("post_id"));

                for (int index = 0; index < array.length(); index++) {

                    JSONObject post = array.optJSONObject(index);
                    // "user" is required: getJSONObject throws when it is absent, and the whole
                    // parse stops.
                    JSONObject userObject = array.optJSONObject(index).getJSONObject("user");
                    User user = new User(userObject.optString("username"), Integer.parseInt(userObject.optString("user_id")), userObject.optString("photo"));
                    // Numeric fields arrive as strings and go through Integer.parseInt. A missing
                    // key gives "" from optString, which throws NumberFormatException and drops
                    // the whole batch, not just this post.
                    Listing listing = new Listing(post.optString("title"), post.optString("body"), post.optString("timestamp"), Integer.parseInt(post.optString("post_id")),
                            post.optString("caption"), post.optString("comment_view_text"), user,
                            Integer.parseInt(post.optString("text_color")), Integer.parseInt(post.optString("bg_color")), Integer.parseInt(post.optString("text_align")), Integer.parseInt(post.optString("text_size")),
                            post.optString("text_font"), Integer.parseInt(post.optString("is_liked")), post.optString("likes_count"), post.optString("comments_count"), post.optString("background_image_url"), post.optString("background_image_id"));

                    // The remaining fields are set after construction. reposted stays a string,
                    // and onEditPost compares it with "true".
                    listing.setReposted(post.optString("reposted"));
                    listing.setLanguage(post.optString("language"));
                    listing.setRepostsCount(post.optString("reposts_count"));
                    listing.setRepostedByUsername(post.optString("reposted_by_username"));
                    // text_bg_color also goes through parseInt, so it must be present and numeric
                    // in every post.
                    listing.setTextBgColor(Integer.parseInt(post.optString("text_bg_color")));
                    posts.add(listing);
                }

            }
        } else {
            showMessage(object.getString("message"));
        }

        return posts;
    }

    /**
     * Applies a single-post reply to the adapter. It reads is_liked and likes_count, keeps them in
     * fields, and updates the item with the same post id. On an error reply it only shows the
     * server's message.
     */
    private void updateLikes(JSONObject object, final String postId) throws JSONException {

        if (!object.getBoolean("error")) {
            // In this reply "posts" is one object, not the array used by the list replies.
            JSONObject post = object.optJSONObject("posts");
            isLiked = Integer.parseInt(post.optString("is_liked"));
            likesCount = post.optString("likes_count");

            if (likesCount != null) {
                // The string id is parsed back to the adapter's int key; for example, "812"
                // updates the item whose post id is 812.
                postAdapter.updateItemLike(Integer.valueOf(postId), likesCount, isLiked);
                postAdapter.notifyDataSetChanged();
            }
        } else {
            showMessage(object.getString("message"));
        }
    }

    /**
     * Returns true only when every listed permission is granted. A null context, a null array or
     * an empty array also returns true.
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
     * Parses a later page the same way parsePosts does, but leaves maxPostId untouched and writes
     * no log line. Every page is therefore anchored to the id from the first load.
     */
    private List<Listing> parseMorePosts(JSONObject response) throws JSONException {

        List<Listing> posts = new ArrayList<Listing>();

        if (!response.getBoolean("error")) {
            if (Integer.parseInt(response.optString("success")) == 1) {
                JSONArray array = response.optJSONArray("posts");
                for (int index = 0; index < array.length(); index++) {

                    JSONObject post = array.optJSONObject(index);


                    JSONObject userObject = array.optJSONObject(index).getJSONObject("user");
                    User user = new User(userObject.optString("username"), Integer.parseInt(userObject.optString("user_id")), userObject.optString("photo"));
                    Listing listing = new Listing(post.optString("title"), post.optString("body"), post.optString("timestamp"), Integer.parseInt(post.optString("post_id")),
                            post.optString("caption"), post.optString("comment_view_text"), user,
                            Integer.parseInt(post.optString("text_color")), Integer.parseInt(post.optString("bg_color")), Integer.parseInt(post.optString("text_align")), Integer.parseInt(post.optString("text_size")),
                            post.optString("text_font"), Integer.parseInt(post.optString("is_liked")), post.optString("likes_count"), post.optString("comments_count"), post.optString("background_image_url"),
                            post.optString("background_image_id"));

                    listing.setReposted(post.optString("reposted"));
                    listing.setLanguage(post.optString("language"));
                    listing.setRepostsCount(post.optString("reposts_count"));
                    listing.setRepostedByUsername(post.optString("reposted_by_username"));
                    listing.setTextBgColor(Integer.parseInt(post.optString("text_bg_color")));
                    posts.add(listing);
                }
            }
        } else {
            showMessage(response.getString("message"));
        }

        return posts;
    }

    /**
     * POSTs a like for one post. On success the listener changes nothing locally; it only
     * broadcasts postLike. Parse failures are printed and no message is shown.
     */
    private void sendLikeRequest(String url, final String postId) {

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                if (response != null) {
                    try {
                        if (!response.getBoolean("error")) {
                            // getInt accepts "success" as a JSON number or as a numeric string.
                            if (response.getInt("success") == 1) {
                                broadcastPostLiked(postId);
                            }
                        } else {
                            // Show error message
                            showMessage(response.getString("message"));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (posts != null) {
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // HTTP failures carrying a body are read as UTF-8 JSON, and the body's "message"
                // is shown when its "error" is true; a body that is not JSON is dropped silently.
                // Failures without any response pick a fixed message from the Volley error
                // subclass below.
                if (error != null) {
                    if (error.networkResponse != null) {
                        try {
                            String data = new String(error.networkResponse.data, "utf-8");
                            JSONObject object = new JSONObject(data);
                            if (object.getBoolean("error")) {
                                showMessage(object.getString("message"));
                            }

                        } catch (JSONException | UnsupportedEncodingException e) {

                        }
                    } else {
                        String errorMessage = null;
                        // The subclasses are tested in this order and the first match wins. Any
                        // other VolleyError returns without showing a message.
                        if (error instanceof NetworkError) {
                            errorMessage = "Network issue";
                        } else if (error instanceof ServerError) {
                            errorMessage = "Something went wrong";
                        } else if (error instanceof AuthFailureError) {
                            errorMessage = "Authentication Failure";
                        } else if (error instanceof ParseError) {
                            errorMessage = "Something went wrong";
                        } else if (error instanceof NoConnectionError) {
                            errorMessage = "No internet connection";
                        } else if (error instanceof TimeoutError) {
                            errorMessage = "Timeout";
                        } else {
                            return;
                        }

                        showMessage(errorMessage);

                    }
                }
            }
        }) {

            // Volley calls getHeaders when it performs the request. These headers send the token
            // cached in onCreateView instead of reading the current user again.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("authtoken", authToken);
                params.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());

                return params;
            }

        };
        // setShouldCache(false) keeps this reply out of Volley's response cache.
        request.setShouldCache(false);
        // Queued under "LIKE", the tag likePost passes to cancelPendingRequests just before it
        // calls this method.
        MyApplication.getInstance().addToRequestQueue(request, "LIKE");
    }

    /**
     * Returns comments_count from a single-post reply. It returns null only when the reply reports
     * an error, after showing the server's message.
     */
    private String parseCommentsCount(JSONObject object) throws JSONException {

        String commentsCount = null;

        if (!object.getBoolean("error")) {
            JSONObject data = object.optJSONObject("posts");
            // optString returns "" rather than null for a missing key, so a reply without
            // comments_count still yields a non-null value.
            commentsCount = data.optString("comments_count");
        } else {
            showMessage(object.getString("message"));
        }

        return commentsCount;
    }

    /**
     * Unlike counterpart of sendLikeRequest. It uses the same reply handling and broadcast, but
     * sends DELETE and queues under "UNLIKE", which unlikePost cancels first.
     */
    private void sendUnlikeRequest(String url, final String postId) {

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.DELETE, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                if (response != null) {
                    try {
                        if (!response.getBoolean("error")) {
                            if (response.getInt("success") == 1) {
                                // Unlike sends the same postLike broadcast as like. The intent
                                // carries only the post id, not whether the post is now liked.
                                broadcastPostLiked(postId);
                            }

                        } else {

                            showMessage(response.getString("message"));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (posts != null) {
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (error != null) {
                    if (error.networkResponse != null) {
                        try {
                            String data = new String(error.networkResponse.data, "utf-8");
                            JSONObject object = new JSONObject(data);
                            if (object.getBoolean("error")) {
                                showMessage(object.getString("message"));
                            }

                        } catch (JSONException | UnsupportedEncodingException e) {

                        }
                    } else {
                        String errorMessage = null;
                        if (error instanceof NetworkError) {
                            errorMessage = "Network issue";
                        } else if (error instanceof ServerError) {
                            errorMessage = "Something went wrong";
                        } else if (error instanceof AuthFailureError) {
                            errorMessage = "Authentication Failure";
                        } else if (error instanceof ParseError) {
                            errorMessage = "Something went wrong";
                        } else if (error instanceof NoConnectionError) {
                            errorMessage = "No internet connection";
                        } else if (error instanceof TimeoutError) {
                            errorMessage = "Timeout";
                        } else {
                            return;
                        }

                        showMessage(errorMessage);

                    }
                }
            }
        }) {

            // Same headers as sendLikeRequest, with the token taken from the field cached in
            // onCreateView.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("authtoken", authToken);
                params.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());

                return params;
            }

        };
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, "UNLIKE");
    }

    /**
     * Sends DELETE to whichever URL onPostAction built, which is either the post itself or the
     * current user's reposting of it. On success it removes the adapter item at deletePosition,
     * not the item found by postId, and then broadcasts postDeleted with that id.
     */
    private void sendDeleteRequest(String url, final String postId) {

        currentRequest = new JsonObjectRequest(Request.Method.DELETE, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                if (response != null) {
                    try {
                        if (!response.getBoolean("error")) {
                            if (Integer.parseInt(response.optString("success")) == 1) {
                                showMessage("Post deleted");
                                // removeAt works by position, so deletePosition must still index
                                // this post when the reply arrives.
                                postAdapter.removeAt(deletePosition);
                                postAdapter.notifyDataSetChanged();
                                // This fragment's own receiver has no postDeleted branch; it
                                // reacts only to postDeletedUserPost.
                                broadcastPostDeleted(postId);
                            }
                        } else {
                            // Show error message
                            showMessage(response.getString("message"));
                        }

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
                        try {
                            String data = new String(error.networkResponse.data, "utf-8");
                            JSONObject object = new JSONObject(data);
                            if (object.getBoolean("error")) {
                                showMessage(object.getString("message"));
                            }

                        } catch (JSONException | UnsupportedEncodingException e) {

                        }
                    } else {
                        String errorMessage = null;
                        if (error instanceof NetworkError) {
                            errorMessage = "Network issue";
                        } else if (error instanceof ServerError) {
                            errorMessage = "Something went wrong";
                        } else if (error instanceof AuthFailureError) {
                            errorMessage = "Authentication Failure";
                        } else if (error instanceof ParseError) {
                            errorMessage = "Something went wrong";
                        } else if (error instanceof NoConnectionError) {
                            errorMessage = "No internet connection";
                        } else if (error instanceof TimeoutError) {
                            errorMessage = "Timeout";
                        } else {
                            return;
                        }

                        showMessage(errorMessage);

                    }
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                // Unlike the like and unlike requests, this reads the current user's token each
                // time the headers are built.
                params.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                params.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());

                return params;
            }

        };
        currentRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(currentRequest);
    }

    /**
     * GETs one post and writes its comments_count into the adapter item with the same id. The
     * receiver starts it when a postComment broadcast arrives.
     */
    private void fetchCommentsCount(String url, final String postId) {

        currentRequest = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                if (response != null) {
                    try {
                        // If parsing fails, commentsCount is reset to null so the check below
                        // skips the update instead of applying a stale count.
                        commentsCount = parseCommentsCount(response);
                    } catch (Exception e) {
                        e.printStackTrace();
                        commentsCount = null;
                    }
                }

                if (commentsCount != null) {
                    if (postAdapter != null) {
                        postAdapter.updateItemText(Integer.valueOf(postId), commentsCount);
                        postAdapter.notifyDataSetChanged();
                    }
                }


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (error != null) {
                    if (error.networkResponse != null) {
                        try {
                            String data = new String(error.networkResponse.data, "utf-8");
                            JSONObject object = new JSONObject(data);
                            if (object.getBoolean("error")) {
                                showMessage(object.getString("message"));
                            }

                        } catch (JSONException | UnsupportedEncodingException e) {

                        }
                    } else {
                        String errorMessage = null;
                        if (error instanceof NetworkError) {
                            errorMessage = "Network issue";
                        } else if (error instanceof ServerError) {
                            errorMessage = "Something went wrong";
                        } else if (error instanceof AuthFailureError) {
                            errorMessage = "Authentication Failure";
                        } else if (error instanceof ParseError) {
                            errorMessage = "Something went wrong";
                        } else if (error instanceof NoConnectionError) {
                            errorMessage = "No internet connection";
                        } else if (error instanceof TimeoutError) {
                            errorMessage = "Timeout";
                        } else {
                            return;
                        }

                        showMessage(errorMessage);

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
        // Volley's DefaultRetryPolicy(5000, 2, 2) allows two retries, and each retry adds twice
        // the current timeout. The three attempts therefore wait 5000, 15000 and 45000 ms.
        currentRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2));
        currentRequest.setShouldCache(false);
        // Queued under "USER_POST_LIST". The receiver passes this tag to cancelPendingRequests
        // before starting either this fetch or fetchLikesUpdate.
        MyApplication.getInstance().addToRequestQueue(currentRequest,"USER_POST_LIST");
    }

    /**
     * Same pattern as fetchCommentsCount, but the reply goes to updateLikes, which refreshes
     * is_liked and likes_count for that id. The receiver starts it when message_list is
     * postLikeList.
     */
    private void fetchLikesUpdate(String url, final String postId) {

        currentRequest = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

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
                        try {
                            String data = new String(error.networkResponse.data, "utf-8");
                            JSONObject object = new JSONObject(data);
                            if (object.getBoolean("error")) {
                                showMessage(object.getString("message"));
                            }

                        } catch (JSONException | UnsupportedEncodingException e) {

                        }
                    } else {
                        String errorMessage = null;
                        if (error instanceof NetworkError) {
                            errorMessage = "Network issue";
                        } else if (error instanceof ServerError) {
                            errorMessage = "Something went wrong";
                        } else if (error instanceof AuthFailureError) {
                            errorMessage = "Authentication Failure";
                        } else if (error instanceof ParseError) {
                            errorMessage = "Something went wrong";
                        } else if (error instanceof NoConnectionError) {
                            errorMessage = "No internet connection";
                        } else if (error instanceof TimeoutError) {
                            errorMessage = "Timeout";
                        } else {
                            return;
                        }

                        showMessage(errorMessage);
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
     * Loads the first page and replaces the whole list: a new FeedAdapter2 is built from posts and
     * set on feedView. The FAB is hidden while the request runs and shown again only on error, so
     * the user can retry.
     */
    private void loadPosts(final String url) {

        refreshLayout.setRefreshing(true);
        setFabVisibility(View.GONE);

        currentRequest = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                refreshLayout.setRefreshing(false);

                if (response != null) {
                    try {
                        // If parsing throws, posts keeps its previous list, and the code below
                        // rebuilds the adapter from that list.
                        posts = parsePosts(response);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (posts != null) {
                    // Each successful load builds a fresh adapter, so the previous adapter's items
                    // and listener are dropped.
                    postAdapter = new FeedAdapter2(getActivity(), posts, selfRef);
                    postAdapter.setListener(RepostsFragment.this);

                    feedView.setAdapter(postAdapter);

                    // setOnScrollListener replaces only the listener set through this same method.
                    // The EndlessScrollListener added with addOnScrollListener in onCreateView
                    // keeps running alongside it.
                    feedView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                            // Every scroll delta goes to the shared TouchTracker; the action
                            // handlers reset it before they act.
                            TouchTracker.getInstance().onScrolled(recyclerView, dx, dy);
                        }
                    });


                    feedView.setItemAnimator(new NotificationItemAnimator());

                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Only the error path brings the FAB back. With page still 1, a FAB tap then
                // reloads the first page.
                setFabVisibility(View.VISIBLE);
                refreshLayout.setRefreshing(false);
                if (error != null) {
                    if (error.networkResponse != null) {
                        try {
                            String data = new String(error.networkResponse.data, "utf-8");
                            JSONObject errorResponse = new JSONObject(data);
                            if (errorResponse.getBoolean("error")) {
                                showMessage(errorResponse.getString("message"));
                            }

                        } catch (JSONException | UnsupportedEncodingException e) {

                        }
                    } else {
                        String errorMessage = null;
                        if (error instanceof NetworkError) {
                            errorMessage = "Network issue";
                        } else if (error instanceof ServerError) {
                            errorMessage = "Something went wrong";
                        } else if (error instanceof AuthFailureError) {
                            errorMessage = "Authentication Failure";
                        } else if (error instanceof ParseError) {
                            errorMessage = "Something went wrong";
                        } else if (error instanceof NoConnectionError) {
                            errorMessage = "No internet connection";
                        } else if (error instanceof TimeoutError) {
                            errorMessage = "Timeout";
                        } else {
                            return;
                        }

                        showMessage(errorMessage);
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
        MyApplication.getInstance().addToRequestQueue(currentRequest);
    }

    /**
     * Appends a later page to the existing adapter, so a first-page load must have built
     * postAdapter beforehand. A parse or adapter failure is caught and printed, and the list stays
     * as it was.
     */
    private void loadMorePosts(final String url) {

        refreshLayout.setRefreshing(true);
        // page keeps the value loadNextPage set, so a later FAB tap requests the same page again.
        // For example, loadNextPage(2) leaves page at 2, and a retry then calls loadNextPage(2).

        setFabVisibility(View.GONE);

        currentRequest = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                refreshLayout.setRefreshing(false);

                if (response != null) {
                    try {
                        // This local list shadows the posts field, so the field keeps only the
                        // first page.
                        List<Listing> posts = parseMorePosts(response);
                        postAdapter.addItems(posts);

                        // The item animator is reset after each append, as loadPosts does after
                        // each rebuild.
                        feedView.setItemAnimator(new NotificationItemAnimator());

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // A failed page stops the spinner and shows the FAB; page still holds the failed
                // number for the retry.
                setFabVisibility(View.VISIBLE);
                refreshLayout.setRefreshing(false);

                if (error != null) {
                    if (error.networkResponse != null) {
                        try {
                            String data = new String(error.networkResponse.data, "utf-8");
                            JSONObject errorResponse = new JSONObject(data);
                            if (errorResponse.getBoolean("error")) {
                                showMessage(errorResponse.getString("message"));
                            }

                        } catch (JSONException | UnsupportedEncodingException e) {

                        }
                    } else {
                        String errorMessage = null;
                        if (error instanceof NetworkError) {
                            errorMessage = "Network issue";
                        } else if (error instanceof ServerError) {
                            errorMessage = "Something went wrong";
                        } else if (error instanceof AuthFailureError) {
                            errorMessage = "Authentication Failure";
                        } else if (error instanceof ParseError) {
                            errorMessage = "Something went wrong";
                        } else if (error instanceof NoConnectionError) {
                            errorMessage = "No internet connection";
                        } else if (error instanceof TimeoutError) {
                            errorMessage = "Timeout";
                        } else {
                            return;
                        }

                        showMessage(errorMessage);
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
        MyApplication.getInstance().addToRequestQueue(currentRequest);
    }

    /**
     * Returns true only while attached to an activity whose active network reports connected. A
     * detached fragment reads as offline, so each caller takes its offline branch.
     */
    private boolean isOnline() {

        boolean isOnline = false;

        if (getActivity() != null) {

            ConnectivityManager manager = (ConnectivityManager) getActivity()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
            isOnline = activeNetwork != null && activeNetwork.isConnected();

        }

        return isOnline;
    }

    /**
     * Sends postDeleted and the post id on the app-local "LocalBroadcast" action.
     */
    private void broadcastPostDeleted(String postId) {

        Intent intent = new Intent("LocalBroadcast");
        intent.putExtra("message", "postDeleted");
        intent.putExtra("post_id", postId);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Sends message "postLike" with message_list "none". The receiver below matches neither a
     * message branch nor "postLikeList", so this fragment ignores its own like broadcasts.
     */
    private void broadcastPostLiked(String postId) {

        Intent intent = new Intent("LocalBroadcast");
        intent.putExtra("message", "postLike");
        intent.putExtra("message_list", "none");
        intent.putExtra("post_id", postId);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Places overlay on frame through the watermark builder and returns the combined bitmap; no
     * blur filter is applied.
     */
    public Bitmap applyBlur(Bitmap frame, Bitmap overlay) {

        // The Y position moves toward 1 as the frame gets taller: a 700-pixel frame gives 1 -
        // 70/700 = 0.9, and a 1400-pixel frame gives 0.95. The 1f factor forces float division;
        // integer division would give 70/700 = 0.
        float proportion = 1f - ((1f * 70) / frame.getHeight());

        com.watermark.androidwm_light.bean.WatermarkImage builder = new com.watermark.androidwm_light.bean.WatermarkImage(overlay)
                .setPositionX(0.0)
                .setPositionY(proportion)
                .setImageAlpha(500)
                .setSize(0.25);

        return com.watermark.androidwm_light.WatermarkBuilder.create(getActivity(), frame).loadWatermarkImage(builder).getWatermark().getOutputImage();
    }

    /**
     * Records page and requests it with view=list and the first load's max_id. For example, page 3
     * with maxPostId 540 appends "?page=3&view=list&max_id=540" to baseUrl. When offline it shows
     * the FAB so the page can be retried.
     */
    public void loadNextPage(int page) {

        this.page = page;
        if (isOnline()) {

            loadMorePosts(baseUrl + "?page=" + page + "&view=list" + "&max_id=" + maxPostId);

        } else {
            setFabVisibility(View.VISIBLE);
            showMessage("No internet connection");
        }
    }

    /**
     * Reached from the post menu's report button, which passes the post id as action and the menu
     * kind as id. Kind 1 deletes the post, kind 2 deletes the user's reposting of it, kind 0 opens
     * ReportActivity, and any other kind does nothing. Both delete kinds go through the
     * confirmation dialog first.
     */
    @Override
    public void onPostAction(int action, int id) {

        // Each action handler resets TouchTracker before it does anything else.
        TouchTracker.getInstance().reset();
        if (isOnline()) {
            String url = null;
            if (id == 1) {
                url = "https://www.versewell.example/api/v1/posts/_ID_";
            } else if (id == 0) {

                Intent intent = new Intent(getActivity(), ReportActivity.class);
                intent.putExtra("post_id", String.valueOf(action));
                startActivity(intent);
                return;

            } else if (id == 2) {
                url = "https://www.versewell.example/api/v1/posts/_ID_/repostings";
            } else {
                return;
            }
            // The _ID_ placeholder becomes the decimal post id; for example, post 812 with kind 2
            // targets the path ending in 812/repostings.
            showDeleteDialog(action, url.replace("_ID_", String.valueOf(action)));

        } else {
            showMessage("No internet connection");
        }
    }

    @Override
    public void onPostActionSelected(int id, View postView) {

        Listing selected = postAdapter.getItemById(id);
        String title = null;

        postImageContainer = null;

        postImageContainer = (FrameLayout) postView.findViewById(R.id.RootImage);

        if (selected != null) {

            postId = String.valueOf(selected.getPostId());
            String authorName = String.valueOf(selected.getOwner().getUsername());

            title = selected.getCaption();
            postedByText = "Posted by @" + authorName;

        }

        // "none" marks a post without a caption. Otherwise HTML entities are decoded; for example,
        // "Rain &amp; sun" becomes "Rain & sun".
        this.caption = title.equals("none") ? "" : org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(title);
        // The clipboard is actually filled later, by copyShareText, when the user picks a share
        // target.
        showMessage("Caption copied to clipboard, paste before sharing.");
        shareWithPermission();

    }

    /**
     * Opens NewPostActivityEdit for the post found by id, unless its reposted flag is "true". Text
     * fields go through the preferences HTML-escaped, style values go as string extras, and
     * post_type is "EDIT".
     */
    @Override
    public void onEditPost(int pos, ViewGroup parent) {

        TouchTracker.getInstance().reset();
        Listing selected = postAdapter.getItemById(pos);
        String title = null, body = null, username = null, caption = null;

        if (selected != null && selected.getReposted().equals("true")) {

            showMessage("Reposted post cannot be edited");

        } else if (selected != null) {
            if (selected != null) {
                title = selected.getTitle();
                body = selected.getBody();
                username = selected.getOwner().getUsername();
                caption = selected.getCaption();
            }

            // Title, body and caption go through the "SELNEZO" preferences file; style values go
            // as string extras below. commit writes synchronously, so all three are stored before
            // the activity starts.
            preferencesEditor.putString("title", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(title));
            preferencesEditor.commit();

            preferencesEditor.putString("body", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(body));
            preferencesEditor.commit();
            preferencesEditor.putString("caption", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(caption));
            preferencesEditor.commit();

            Intent intent = new Intent(getActivity(), NewPostActivityEdit.class);
            intent.putExtra("post_id", String.valueOf(selected.getPostId()));
            intent.putExtra("text_color", String.valueOf(selected.getTextColor()));
            intent.putExtra("bg_color", String.valueOf(selected.getBgColor()));
            intent.putExtra("text_size", String.valueOf(selected.getTextSize()));
            intent.putExtra("text_align", String.valueOf(selected.getTextAlign()));
            intent.putExtra("font_type", String.valueOf(selected.getTextFont()));
            intent.putExtra("background_image_url", String.valueOf(selected.getBackgroundImageUrl()));
            // background_image_id and language are passed as stored, without String.valueOf.
            intent.putExtra("background_image_id", selected.getBackgroundImageId());
            intent.putExtra("language", selected.getLanguage());
            intent.putExtra("text_bg_color", String.valueOf(selected.getTextBgColor()));
            intent.putExtra("post_type", "EDIT");
            startActivity(intent);

        }
    }

    /**
     * Confirmation dialog shared by both delete kinds. toDeleteUrl is already complete, and postId
     * is passed as a string so the success path can broadcast it. Connectivity is checked when the
     * user confirms, not when the dialog opens.
     */
    public void showDeleteDialog(final int postId, String toDeleteUrl) {

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.view_dialog_delete);

        Button dialogButton = (Button) dialog.findViewById(R.id.btnAccept);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();

                if (isOnline()) {
                    String id = String.valueOf(postId);
                    sendDeleteRequest(toDeleteUrl, String.valueOf(postId));
                } else {
                    showMessage("No internet connection");
                }

            }
        });

        Button strictRejectButton = (Button) dialog.findViewById(R.id.btnReject);
        // if button is clicked, close the custom dialog
        strictRejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();

            }
        });

        dialog.show();
    }

    /**
     * Writes bitmap as PNG to images/image.png in the app cache, overwriting the previous share,
     * then hands off to the target named by area. The three share methods read that same file, so
     * this write must finish first. Area keys are lower case, unlike copyShareText's, and an
     * unknown key writes the file and does nothing else.
     */
    public void shareImageTo(Bitmap bitmap, String area) {

        //Save the image to local cache
        boolean status = false;

        try {
            File cachePath = new File(getActivity().getCacheDir(), "images");
            cachePath.mkdirs(); // don't forget to make the directory
            FileOutputStream stream = new FileOutputStream(cachePath + "/image.png"); // overwrites this image every time
            // Quality 100 has no effect here, because PNG compression is lossless and ignores the
            // quality hint.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.close();
            status = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (status) {

            switch (area) {
                case "instagram":
                    shareToInstagram();
                    break;
                case "whatsapp":
                    shareToWhatsapp();
                    break;
                case "others":
                    shareViaChooser();
                    break;

                default:

            }

        } else {
            Toast.makeText(getActivity(), "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Opens the profile named by the R.id.username text inside the clicked view, starting from the
     * view's horizontal centre. For example, a view at x=40 that is 200 pixels wide starts at
     * x=140.
     */
    @Override
    public void onProfileClicked(View view) {

        int[] startingLocation = new int[2];
        view.getLocationOnScreen(startingLocation);

        startingLocation[0] += view.getWidth() / 2;

        String username = ((TextView) view.findViewById(R.id.username)).getText().toString();
        OtherUserProfile.openProfile(startingLocation, getActivity(), username);
        // overridePendingTransition(0, 0) turns off the system transition for this activity start.
        getActivity().overridePendingTransition(0, 0);
    }

    /**
     * Opens the post menu for one item. isOld is compared with the current user's id, so it
     * carries the post owner's user id. For example, a post owned by user 17 viewed by user 17
     * gives postAuth 1; owned by someone else but with reposted_by_username equal to the viewer's
     * name gives 2; anything else gives 0.
     */
    @Override
    public void onRepostClicked(View view, int postId, int isOld, int pos) {

        this.deletePosition = pos;
        // When the owner differs, this listing must exist, because getRepostedByUsername is called
        // on it.
        Listing listing = postAdapter.getItemById(postId);

        // 1: own post, 2: reposted by the current user, 0: anything else
        int postAuth = 0;

        if (isOld == MyApplication.getInstance().getHelper().getUser().getUserId()) {

            postAuth = 1;

        } else if (listing.getRepostedByUsername().equals(MyApplication.getInstance().getHelper().getUser().getUsername())) {

            postAuth = 2;

        }

        showPostMenu((ViewGroup) view.getRootView(), postId, isOld, pos, postAuth);
    }

    /**
     * Opens CommentsActivity for postId. It passes the view's on-screen y position, and "yes" or
     * "no" depending on whether the author name equals the current user's.
     */
    @Override
    public void onItemClicked(View view, int pos, int postId, String username) {

        Intent intent = new Intent(getActivity(), CommentsActivity.class);

        int[] startingLocation = new int[2];
        view.getLocationOnScreen(startingLocation);
        intent.putExtra("arg_drawing_start_location", startingLocation[1]);
        intent.putExtra("user_post", username.equals(MyApplication.getInstance().getHelper().getUser().getUsername()) ? "yes" : "no");
        intent.putExtra("post_id", String.valueOf(postId));
        startActivity(intent);
        getActivity().overridePendingTransition(0, 0);
    }

    /**
     * Renders captureView into an ARGB_8888 bitmap of its current size, adds the drawable through
     * applyBlur, and shares the result through shareImageTo. The view must be laid out, because
     * createBitmap throws for a zero width or height.
     */
    public void shareView(View captureView, String app) {

        Bitmap bitmapCapture = Bitmap.createBitmap(captureView.getWidth(), captureView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmapCapture);
        // The translucent fill is drawn first, so transparent parts of the view show this tint in
        // the image.
        canvas.drawARGB(100, 225, 225, 255);
        captureView.draw(canvas);

        Bitmap backDrop = BitmapFactory.decodeResource(getResources(), R.drawable.selnezo);
        Bitmap result = applyBlur(bitmapCapture, backDrop);

        shareImageTo(result, app);
    }

    /**
     * Builds the post menu with the layout chosen by action: 0, 1 or 2. Action 0 wires repost, and
     * action 1 wires edit and boost. Search and report are wired after the branch, so all three
     * layouts must contain btnPlagiarism and btnReport.
     */
    public void showPostMenu(final ViewGroup parent, final int postId, int isOld, int pos, int action) {

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Button optionButton;
        View.OnClickListener clickListener;

        if (action == 0) {

            dialog.setContentView(R.layout.dialog_view_context_menu);

            optionButton = (Button) dialog.findViewById(R.id.btnRepost);
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dialog.dismiss();

                    // onRepostClick receives the post id in its pos parameter and looks the item
                    // up by id.
                    onRepostClick(postId, parent);

                }
            };

            optionButton.setOnClickListener(clickListener);

        } else if (action == 1) {

            dialog.setContentView(R.layout.dialog_view_context_menu_delete);

            optionButton = (Button) dialog.findViewById(R.id.btnEdit);
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dialog.dismiss();
                    onEditPost(postId, parent);

                }
            };

            optionButton.setOnClickListener(clickListener);


            optionButton = (Button) dialog.findViewById(R.id.btnBoost);
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dialog.dismiss();
                    onBoostClick(postId, parent);

                }
            };

            optionButton.setOnClickListener(clickListener);

        } else if (action == 2) {

            // This is a reposted one
            dialog.setContentView(R.layout.dialog_view_context_menu_repost);
        }

        optionButton = (Button) dialog.findViewById(R.id.btnPlagiarism);
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
                // btnPlagiarism starts a web search on the post's text through onSearchClick.
                onSearchClick(postId, parent);

            }
        };

        optionButton.setOnClickListener(clickListener);

        Button strictRejectButton = (Button) dialog.findViewById(R.id.btnReport);
        strictRejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
                // The post id goes first and the menu kind second, filling onPostAction's action
                // and id parameters in that order.
                onPostAction(postId, action);

            }
        });

        dialog.show();
    }

    /**
     * Ignores the url argument and builds the unlike URL from postId. Pending "UNLIKE" requests
     * are cancelled before the new one is queued.
     */
    public void unlikePost(String url, int postId) {

        MyApplication.getInstance().cancelPendingRequests("UNLIKE");
        String unlikePost = "https://www.versewell.example/api/v1/posts/_ID_/unlike";
        url = unlikePost.replace("_ID_", String.valueOf(postId));

        sendUnlikeRequest(url, String.valueOf(postId));

    }

    /**
     * Puts the caption, a newline and a footer for the chosen target on the clipboard; the footer
     * includes the current username. Option keys are capitalized: "Instagram", "Whatsapp",
     * "Others" and "Facebook".
     */
    public void copyShareText(String shareOption, String caption) {

        String copiedText = null;

        switch (shareOption) {

            case "Instagram":

                copiedText = "\nFollow @" + MyApplication.getInstance().getHelper().getUser().getUsername() + " on @versewellapp\n\n#versewell #poems #poetry  " +
                        "#writersnetwork #quotes #quote #writersofinstagram #stories #ttt #quoteoftheday #writersofig #writersofversewell  #wordporn #writing #writer ";

                break;

            case "Whatsapp":

                copiedText = "\nFollow my writings on www.versewell.example/" + MyApplication.getInstance().getHelper().getUser().getUsername() + " #versewell ";
                break;

            case "Others":

                copiedText = "\nFollow my writings on www.versewell.example/" + MyApplication.getInstance().getHelper().getUser().getUsername() + " #versewell ";
                break;

            case "Facebook":

                copiedText = "\nFollow my writings on www.versewell.example/" + MyApplication.getInstance().getHelper().getUser().getUsername() + " #versewell @Versewell";
                break;
        }

        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        // "Caption : " is only the ClipData label and is not part of the pasted text.
        ClipData clip = ClipData.newPlainText("Caption : ", caption + "\n" + copiedText);
        clipboard.setPrimaryClip(clip);

    }

    /**
     * onCreateView disables the pull gesture, so this only stops the spinner. Reloads go through
     * refreshPosts, onFabClicked and the receiver.
     */
    @Override
    public void onRefresh() {
        refreshLayout.setRefreshing(false);
    }

    /**
     * Clears the adapter, resets page to 1 and reloads the first page. The clear happens before
     * the connectivity check, so an offline refresh leaves the list empty with the FAB shown.
     */
    public void refreshPosts() {
        if (postAdapter != null) {
            postAdapter.clear();
        }
        page = 1;
        if (isOnline()) {

            if (baseUrl != null) {
                loadPosts(baseUrl + "?view=list");
            }
        } else {
            setFabVisibility(View.VISIBLE);
            showMessage("No internet connection");

        }
    }

    /**
     * Logs the engagement, consumption and like events, cancels pending "LIKE" requests and sends
     * the like. The events are logged before the request, so they count taps rather than confirmed
     * likes.
     */
    public void likePost(int postId) {

        Bundle bundle = new Bundle();
        bundle.putString("medium", "like");
        analytics.logEvent("engagement", bundle);

        Bundle bundle2 = new Bundle();
        bundle2.putString("medium", "like");
        analytics.logEvent("consumption", bundle2);

        Bundle bundle3 = new Bundle();
        analytics.logEvent("like", bundle3);

        MyApplication.getInstance().cancelPendingRequests("LIKE");
        String like = "https://www.versewell.example/api/v1/posts/_ID_/like";
        like = like.replace("_ID_", String.valueOf(postId));
        sendLikeRequest(like, String.valueOf(postId));

    }

    /**
     * getItemById treats pos as a post id. The dialog receives that post id as a string.
     */
    @Override
    public void onRepostClick(int pos, ViewGroup parent) {
        TouchTracker.getInstance().reset();
        Listing selected = postAdapter.getItemById(pos);
        showRepostDialog(String.valueOf(selected.getPostId()));
    }

    /**
     * Saves bitmap as PNG under imageName in a "Selnezo" folder at the root of external storage,
     * then asks the media scanner to index it. An existing file is never overwritten: saving the
     * same post twice reports "Image already saved". Any I/O failure reports the generic message.
     */
    public void saveImageToGallery(Bitmap bitmap, String imageName) {

        String results = "notStored";
        String imagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Selnezo";

        // Create a folder to store images
        File sdCard = new File(imagePath);
        if (!sdCard.exists()) {
            // mkdir creates only one level, which is enough because the parent is the storage root
            // itself.
            sdCard.mkdir();
        }

        // Check for existing image
        File file = new File(sdCard, imageName);
        if (!file.exists()) {

            try {
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                // Quality 90 has no effect, because PNG output is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
                // Add the image to gallery
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri contentUri = Uri.fromFile(file);
                    mediaScanIntent.setData(contentUri);
                    getActivity().sendBroadcast(mediaScanIntent);
                } else {
                    getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                            Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                }
                results = "success";

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (file.exists()) {
            results = "storedAlready";
        }

        showMessage(results.equals("success") ? "Image saved" :
                results.equals("storedAlready") ? "Image already saved" : "Something went wrong. Please try again later.");
    }

    /**
     * Reads the reposts count from R.id.txtRepost. When the count is non-zero, it opens
     * UsersListActivity with the post's reposts URL and the tag "Reposts". The post id comes from
     * the R.id.post_id text in the same view, and the count text must be a plain integer for
     * Integer.valueOf.
     */
    @Override
    public void onCommentsClicked(View view) {

        TextView repostsCountText = (TextView) view.findViewById(R.id.txtRepost);
        String count = repostsCountText.getText().toString();
        int comments = Integer.valueOf(count);

        if (comments == 0) {
            showMessage("No reposts");
        } else {
            Intent intent = new Intent(getActivity(), UsersListActivity.class);
            String url = "https://www.versewell.example/api/v1/posts/_ID_/reposts".replace("_ID_", ((TextView) view.findViewById(R.id.post_id)).getText().toString());

            intent.putExtra("url", url);
            intent.putExtra("tag", "Reposts");

            startActivity(intent);
        }
    }

    /**
     * Same pattern for likes: the count comes from R.id.txtLike, the URL is the likes path, and
     * the tag is "Likers".
     */
    @Override
    public void onLikeCountClick(View view) {

        TextView likesCountText = (TextView) view.findViewById(R.id.txtLike);
        String count = likesCountText.getText().toString();
        int likes = Integer.valueOf(count);

        if (likes == 0) {
            showMessage("No likes");
        } else {
            Intent intent = new Intent(getActivity(), UsersListActivity.class);
            String url = "https://www.versewell.example/api/v1/posts/_ID_/likes".replace("_ID_", ((TextView) view.findViewById(R.id.post_id)).getText().toString());

            intent.putExtra("url", url);
            intent.putExtra("tag", "Likers");

            startActivity(intent);
        }
    }

    /**
     * Confirmation dialog for a boost nomination. It reuses the logout_dialog layout and replaces
     * the text of its btnGallery view. On accept, the request is sent first and the boost event is
     * logged afterwards.
     */
    public void showBoostDialog(final String postId) {

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.logout_dialog);

        TextView dialogText = (TextView) dialog.findViewById(R.id.btnGallery);
        dialogText.setText("You can nominate your post to be considered for reposting by community veterans.\n\nReposting is not guaranteed. Be sure to write original content and strive to reach more readers.");

        Button dialogButton = (Button) dialog.findViewById(R.id.btnAccept);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
                sendBoostRequest(postId);

                Bundle bundle = new Bundle();
                analytics.logEvent("boost", bundle);

            }
        });

        Button strictRejectButton = (Button) dialog.findViewById(R.id.btnReject);
        // if button is clicked, close the custom dialog
        strictRejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();

            }
        });

        dialog.show();
    }

    /**
     * Retry entry point for the FAB. While page is 1, the whole list is reloaded; after a later
     * page has been requested, that page is asked for again.
     */
    public void onFabClicked() {

        if (isOnline()) {
            setFabVisibility(View.GONE);
            if (page == 1) {
                refreshPosts();
            } else {
                loadNextPage(page);
            }
        } else {
            setFabVisibility(View.VISIBLE);
            showMessage("No internet connection");
        }
    }

    /**
     * fab is assigned in onCreateView, so this must not run before the view exists.
     */
    public void setFabVisibility(int visibility) {
        this.fab.setVisibility(visibility);
    }

    /**
     * pos is used as a post id for getItemById, as in the other menu handlers.
     */
    @Override
    public void onBoostClick(int pos, ViewGroup parent) {
        TouchTracker.getInstance().reset();
        showBoostDialog(String.valueOf(postAdapter.getItemById(pos).getPostId()));
    }

    /**
     * POSTs a boost nomination for postId. It first cancels pending requests under "SEND_POST",
     * the same tag sendRepostRequest uses.
     */
    public void sendBoostRequest(String postId) {

        MyApplication.getInstance().cancelPendingRequests("SEND_POST");
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "https://www.versewell.example/api/v1/posts/_ID_/boost".replace("_ID_", String.valueOf(postId)),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            if (!response.getBoolean("error")) {
                                // getString turns a JSON number into text, so "success" can arrive
                                // as 1 or "1". Any other value shows the generic message.
                                int success = Integer.parseInt(response.getString("success"));

                                if (success == 1) {

                                    showMessage("Post successfully nominated!");

                                } else {
                                    showMessage("Something went wrong");
                                }
                            } else {
                                showMessage(response.getString("message"));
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
                        try {
                            String data = new String(error.networkResponse.data, "utf-8");
                            JSONObject object = new JSONObject(data);
                            if (object.getBoolean("error")) {
                                showMessage(object.getString("message"));
                            }

                        } catch (JSONException | UnsupportedEncodingException e) {

                        }
                    } else {
                        String errorMessage = null;
                        if (error instanceof NetworkError) {
                            errorMessage = "Network issue";
                        } else if (error instanceof ServerError) {
                            errorMessage = "Something went wrong";
                        } else if (error instanceof AuthFailureError) {
                            errorMessage = "Authentication Failure";
                        } else if (error instanceof ParseError) {
                            errorMessage = "Something went wrong";
                        } else if (error instanceof NoConnectionError) {
                            errorMessage = "No internet connection";
                        } else if (error instanceof TimeoutError) {
                            errorMessage = "Timeout";
                        } else {
                            return;
                        }

                        showMessage(errorMessage);
                    }
                }

            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                params.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2));
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, "SEND_POST");

    }

    /**
     * Same rendering as shareView, without the overlay. The save option adds the overlay to the
     * returned bitmap itself.
     */
    public Bitmap captureView(View captureView) {

        Bitmap bitmapCapture = Bitmap.createBitmap(captureView.getWidth(), captureView.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmapCapture);
        canvas.drawARGB(100, 225, 225, 255);
        captureView.draw(canvas);
        return bitmapCapture;
    }

    /**
     * Requests read and write external storage with request code 1 when either is missing;
     * onRequestPermissionsResult then opens the share dialog. When both are already granted, the
     * dialog opens at once with caption.
     */
    public void shareWithPermission() {

        String[] PERMISSIONS = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE

        };

        if (!hasPermissions(getActivity(), PERMISSIONS)) {
            requestPermissions(PERMISSIONS, 1);
        } else {
            showShareDialog(caption);
        }
    }

    /**
     * Opens a web search for the post's text: the body alone when the title is "none", the title
     * alone when the body is "none", otherwise "title body". For example, title "Rain" and body
     * "falls" become "Rain falls", which is encoded as "Rain%20falls". Any exception, including
     * having no app to open the URL, ends the call silently.
     */
    @Override
    public void onSearchClick(int pos, ViewGroup parent) {

        TouchTracker.getInstance().reset();
        Listing selected = postAdapter.getItemById(pos);
        String title = null, body = null;

        if (selected != null) {
            title = selected.getTitle();
            body = selected.getBody();
        }

        try {
            if ((title != null) && (body != null)) {
                if (title.equals("none")) {
                    title = body;
                } else {
                    if (body.equals("none")) {

                    } else {
                        title = title + " " + body;
                    }

                }
            } else {
                title = "";
            }

            if (title != null) {
                String query = "http://www.google.com/#q=" + Uri.encode(title);
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(query));
                startActivity(i);
            }
        } catch (Exception e) {
            return;
        }

    }

    /**
     * Repost confirmation dialog. On accept it logs the engagement, consumption and repost events
     * before sending the request.
     */
    public void showRepostDialog(final String postId) {

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.logout_dialog);

        TextView dialogText = (TextView) dialog.findViewById(R.id.btnGallery);
        dialogText.setText("Recommend this post to your followers?\n\nRepost it. It'll go on your profile and will be shared with your followers");

        Button dialogButton = (Button) dialog.findViewById(R.id.btnAccept);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
                Bundle bundle = new Bundle();
                bundle.putString("medium", "repost");

                analytics.logEvent("engagement", bundle);
                Bundle bundle2 = new Bundle();
                bundle2.putString("medium", "repost");
                analytics.logEvent("consumption", bundle2);

                Bundle bundle3 = new Bundle();
                analytics.logEvent("repost", bundle3);

                sendRepostRequest(postId);

            }
        });

        Button strictRejectButton = (Button) dialog.findViewById(R.id.btnReject);
        // if button is clicked, close the custom dialog
        strictRejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();

            }
        });

        dialog.show();
    }

    /**
     * Captures postImageContainer, adds the drawable and shows the result as a single photo in the
     * Facebook ShareDialog. It builds the bitmap in memory and does not use the cache file the
     * other targets read.
     */
    public void shareToFacebook() {

        View view = postImageContainer;

        Bitmap bitmapCapture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmapCapture);
        canvas.drawARGB(100, 225, 225, 255);
        view.draw(canvas);

        Bitmap backDrop = BitmapFactory.decodeResource(getResources(), R.drawable.selnezo);
        Bitmap result = applyBlur(bitmapCapture, backDrop);

        SharePhoto sharePhoto = new SharePhoto.Builder()
                .setBitmap(result)
                .build();

        SharePhotoContent sharePhotoContent = new SharePhotoContent.Builder()
                .addPhoto(sharePhoto)
                .build();

        // Any activity result the dialog produces reaches onActivityResult, which forwards it to
        // callbackManager.
        shareDialog.show(sharePhotoContent);

    }

    /**
     * POSTs a reposting for postId to its repostings path. onPostAction's kind 2 sends DELETE to
     * the same path. The "SEND_POST" tag is shared with sendBoostRequest.
     */
    public void sendRepostRequest(String postId) {

        MyApplication.getInstance().cancelPendingRequests("SEND_POST");
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "https://www.versewell.example/api/v1/posts/_ID_/repostings".replace("_ID_", String.valueOf(postId)),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            if (!response.getBoolean("error")) {
                                int success = Integer.parseInt(response.getString("success"));

                                if (success == 1) {

                                    showMessage("Post successfully reposted!");

                                } else {
                                    showMessage("Something went wrong");
                                }
                            } else {
                                showMessage(response.getString("message"));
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
                        try {
                            String data = new String(error.networkResponse.data, "utf-8");
                            JSONObject object = new JSONObject(data);
                            if (object.getBoolean("error")) {
                                showMessage(object.getString("message"));
                            }

                        } catch (JSONException | UnsupportedEncodingException e) {

                        }
                    } else {
                        String errorMessage = null;
                        if (error instanceof NetworkError) {
                            errorMessage = "Network issue";
                        } else if (error instanceof ServerError) {
                            errorMessage = "Something went wrong";
                        } else if (error instanceof AuthFailureError) {
                            errorMessage = "Authentication Failure";
                        } else if (error instanceof ParseError) {
                            errorMessage = "Something went wrong";
                        } else if (error instanceof NoConnectionError) {
                            errorMessage = "No internet connection";
                        } else if (error instanceof TimeoutError) {
                            errorMessage = "Timeout";
                        } else {
                            return;
                        }

                        showMessage(errorMessage);
                    }
                }

            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                params.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2));
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, "SEND_POST");

    }

    /**
     * Shares the cached images/image.png through any app via the system chooser. The authority
     * string must match a FileProvider the app declares, and that provider must cover the cache
     * images folder, or getUriForFile throws IllegalArgumentException.
     * FLAG_GRANT_READ_URI_PERMISSION lets the receiving app open the content URI.
     */
    public void shareViaChooser() {
        //Access the image we saved
        File imagePath = new File(getActivity().getCacheDir(), "images");
        File file = new File(imagePath, "image.png");
        Uri contentUri = null;
        contentUri = FileProvider.getUriForFile(getActivity(),
                "io.mi.ra.kee.fileprovider", file);
        if (contentUri != null) {
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);

            // postedByText is whatever the last onPostActionSelected stored.
            String imageText = postedByText + " on Versewell app.\n\n";
            share.putExtra(Intent.EXTRA_TEXT, imageText + "Join Versewell - a community for writers, readers and poets. Download the android app today : \n\n " +
                    "https://play.google.com/store/apps/details?id=io.mi.ra.kee&hl=en");

            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share.setDataAndType(contentUri, getActivity().getContentResolver().getType(contentUri));
            share.putExtra(Intent.EXTRA_STREAM, contentUri);

            try {
                startActivity(Intent.createChooser(share, "Share via"));
            } catch (Exception e) {
                Toast.makeText(getActivity(), "Something went wrong. Please try again later.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Passes text to the host's ValueCallback. When no host implements it, the message is dropped.
     */
    public void showMessage(String message) {
        if (messageDisplay != null)
            messageDisplay.onValue(message);
    }

    /**
     * Checks for the com.whatsapp package through its launch intent. If it is installed, the
     * cached image is sent there; otherwise the package's store listing opens through a market
     * URI.
     */
    public void shareToWhatsapp() {

        boolean isInstalled = false;

        PackageManager packageManager = getActivity().getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage("com.whatsapp");
        if (intent != null) {
            isInstalled = true;
        }

        if (isInstalled) {
            //Access the image we saved
            File imagePath = new File(getActivity().getCacheDir(), "images");
            File file = new File(imagePath, "image.png");
            Uri contentUri = null;
            contentUri = FileProvider.getUriForFile(getActivity(),
                    "io.mi.ra.kee.fileprovider", file);
            if (contentUri != null) {
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);

                String imageText = postedByText + " on Versewell app.\n\n";
                share.putExtra(Intent.EXTRA_TEXT, imageText + "Join Versewell - the most exciting social network for writers, readers and poets. " +
                        "\n\nDownload Versewell and start writing : \n\n " +
                        "https://play.google.com/store/apps/details?id=io.mi.ra.kee&hl=en");
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                share.setDataAndType(contentUri, getActivity().getContentResolver().getType(contentUri));
                share.putExtra(Intent.EXTRA_STREAM, contentUri);

                // setPackage limits delivery to that one package. If it cannot take the intent,
                // startActivity throws and the toast is shown.
                share.setPackage("com.whatsapp");

                try {
                    startActivity(share);
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "Something went wrong. Please try again later.", Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setData(Uri.parse("market://details?id=com.whatsapp"));
            startActivity(i);
        }
    }

    /**
     * Opens the share picker. The parameter carries the caption text, since both callers pass
     * caption, and each target hands it to copyShareText. One SHARE event is logged when the
     * dialog opens and another, with a medium, for each choice.
     */
    public void showShareDialog(final String postId) {

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_share);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.METHOD, "share_button");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
        analytics.logEvent(FirebaseAnalytics.Event.SHARE, bundle);

        ImageButton shareOptionImageButton = (ImageButton) dialog.findViewById(R.id.btnFacebook);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
                // The text is copied before sharing, so it is already on the clipboard when the
                // target app opens.
                copyShareText("Facebook", postId);
                shareToFacebook();

                Bundle bundle = new Bundle();
                bundle.putString("medium", "facebook");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
                analytics.logEvent(FirebaseAnalytics.Event.SHARE, bundle);

            }
        };

        shareOptionImageButton.setOnClickListener(clickListener);

        shareOptionImageButton = (ImageButton) dialog.findViewById(R.id.btnInstagram);
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
                copyShareText("Instagram", postId);
                shareView(postImageContainer, "instagram");
                Bundle bundle = new Bundle();
                bundle.putString("medium", "instagram");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
                analytics.logEvent(FirebaseAnalytics.Event.SHARE, bundle);

            }
        };

        shareOptionImageButton.setOnClickListener(clickListener);

        shareOptionImageButton = (ImageButton) dialog.findViewById(R.id.btnWhatsapp);
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
                copyShareText("Whatsapp", postId);
                shareView(postImageContainer, "whatsapp");

                Bundle bundle = new Bundle();
                bundle.putString("medium", "whatsapp");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
                analytics.logEvent(FirebaseAnalytics.Event.SHARE, bundle);

            }
        };

        shareOptionImageButton.setOnClickListener(clickListener);

        LinearLayout imageSave = (LinearLayout) dialog.findViewById(R.id.layoutSaveImage);

        imageSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
                // The file name comes from the postId field; for example, post 812 is saved as
                // Image-812.png. RepostsFragment.this is needed because the parameter named postId
                // shadows the field.
                saveImageToGallery(applyBlur(captureView(postImageContainer), BitmapFactory.decodeResource(getResources(), R.drawable.selnezo)), "Image-" + RepostsFragment.this.postId + ".png");

                Bundle bundle = new Bundle();
                bundle.putString("medium", "image_gallery");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
                analytics.logEvent(FirebaseAnalytics.Event.SHARE, bundle);


            }
        });

        LinearLayout others = (LinearLayout) dialog.findViewById(R.id.layout_others);
        others.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
                copyShareText("Others", postId);
                shareView(postImageContainer, "others");
                Bundle bundle = new Bundle();
                bundle.putString("medium", "others");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
                analytics.logEvent(FirebaseAnalytics.Event.SHARE, bundle);


            }
        });
        dialog.show();

    }

    /**
     * Same flow as shareToWhatsapp, for the com.instagram.android package.
     */
    public void shareToInstagram() {

        boolean isInstalled = false;

        PackageManager packageManager = getActivity().getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage("com.instagram.android");
        if (intent != null) {
            isInstalled = true;
        }


        if (isInstalled) {
            //Access the image we saved
            File imagePath = new File(getActivity().getCacheDir(), "images");
            File file = new File(imagePath, "image.png");
            Uri contentUri = null;
            contentUri = FileProvider.getUriForFile(getActivity(),
                    "io.mi.ra.kee.fileprovider", file);
            if (contentUri != null) {
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);

                String imageText = postedByText + " on Versewell app.\n\n";
                share.putExtra(Intent.EXTRA_TEXT, imageText
                        + "Join Versewell - the most exciting social network for writers, readers and poets. " +
                        "\n\nDownload Versewell and start writing : \n\n " +
                        "https://play.google.com/store/apps/details?id=io.mi.ra.kee&hl=en");
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                share.setDataAndType(contentUri, getActivity().getContentResolver().getType(contentUri));
                share.putExtra(Intent.EXTRA_STREAM, contentUri);
                share.setPackage("com.instagram.android");

                try {
                    startActivity(share);
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "Something went wrong. Please try again later.", Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setData(Uri.parse("market://details?id=com.instagram.android"));
            startActivity(i);
        }

    }

    /**
     * Handles app-local "LocalBroadcast" intents. Profile, photo and post edits reload the first
     * page; postDeletedUserPost removes that id from the adapter; postComment refetches one post's
     * comment count. A message_list of postLikeList refetches likes, and that check runs
     * independently of the message branches. Every sender must set "message", since equals is
     * called on it directly.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String messageId = intent.getStringExtra("message");
            String messageList = intent.getStringExtra("message_list");

            if (messageId.equals("editProfile") || messageId.equals("editPhoto") || messageId.equals("postEdit")) {

                // userId holds the username here. The list reloads from the URL given to
                // newInstance.
                userId = MyApplication.getInstance().getHelper().getUser().getUsername();
                if (isOnline()) {
                    // loadPosts swaps in a new adapter, so no clear is needed first. page is not
                    // reset here.
                    loadPosts(baseUrl + "?view=list");
                }

            } else if (messageId.equals("postDeletedUserPost")) {

                String deletePostId = intent.getStringExtra("post_id");
                if (postAdapter != null) {
                    postAdapter.removeById(Integer.valueOf(deletePostId));
                    postAdapter.notifyDataSetChanged();
                }

            } else if (messageId.equals("postComment")) {

                String commentedPostId = intent.getStringExtra("post_id");
                if (isOnline()) {
                    String url = "https://www.versewell.example/api/v1/posts/_ID_".replace("_ID_", commentedPostId);
                    // Pending "USER_POST_LIST" requests are cancelled before the new fetch is
                    // queued under that same tag.
                    MyApplication.getInstance().cancelPendingRequests("USER_POST_LIST");
                    fetchCommentsCount(url, commentedPostId);
                }
            }

            if (messageList != null) {
                if (messageList.equals("postLikeList")) {
                    String likedPostId = intent.getStringExtra("post_id");
                    if (isOnline()) {
                        String url = "https://www.versewell.example/api/v1/posts/_ID_".replace("_ID_", likedPostId);
                        MyApplication.getInstance().cancelPendingRequests("USER_POST_LIST");
                        fetchLikesUpdate(url, likedPostId);
                    }

                }
            }
        }

    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook callbackManager receives each result after the default handling.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        // A host that does not implement ValueCallback is tolerated; messageDisplay then stays
        // null.
        super.onAttach(context);
        try {
            messageDisplay = (ValueCallback) context;
        } catch (ClassCastException e) {
        }

    }

    /**
     * Builds the state in the order later calls need. The Facebook SDK and share objects come
     * first, then analytics, the token, baseUrl and preferences, so requests can be built. Next
     * come the list with its endless-scroll listener, and finally the first load, posted to run
     * once the layout is attached.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // sdkInitialize must run before the ShareDialog two lines below is created.
        FacebookSdk.sdkInitialize(getActivity());
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(getActivity());
        selfRef = this;
        View view = inflater.inflate(R.layout.activity_list_view_post, container, false);
        fab = (FloatingActionButton) view.findViewById(R.id.fab);
        analytics = FirebaseAnalytics.getInstance(getActivity());

        authToken = MyApplication.getInstance().getHelper().getUser().getAuthToken();
        // getArguments is null unless the fragment was created through newInstance.
        baseUrl = getArguments().getString("url");

        currentUsername = MyApplication.getInstance().getHelper().getUser().getUsername();

        // Mode 0 is Context.MODE_PRIVATE.
        preferences = getActivity().getSharedPreferences("SELNEZO", 0);
        preferencesEditor = preferences.edit();

        feedView = (RecyclerView) view.findViewById(R.id.rvFeed);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        feedView.setLayoutManager(layoutManager);
        // EndlessScrollListener supplies the page number, and loadNextPage stores it so a failed
        // page can be retried from the FAB.
        feedView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                loadNextPage(page);
            }
        });

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(this);
        // post runs the first load after the view is attached, when setRefreshing can show the
        // spinner.
        refreshLayout.post(new Runnable() {
                               @Override
                               public void run() {
                                   if (isOnline()) {
                                       refreshLayout.setRefreshing(true);
                                       loadPosts(baseUrl + "?view=list");
                                   } else {
                                       //Show internet not available
                                       refreshLayout.setRefreshing(false);
                                       showMessage("No internet connection");
                                       setFabVisibility(View.VISIBLE);
                                   }
                               }
                           }
        );

        refreshLayout.setColorSchemeResources(R.color.style_color_primary);
        // The pull gesture is disabled, so only code turns the spinner on or off.
        refreshLayout.setEnabled(false);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                onFabClicked();

            }
        });

        return view;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The receiver registered in onResume is removed, and pending requests are cancelled with
        // the activity as argument.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
        MyApplication.getInstance().cancelPendingRequests(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        // The same cancel call as onDestroy runs on every pause.
        MyApplication.getInstance().cancelPendingRequests(getActivity());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Code 1 comes from shareWithPermission. Only grantResults[0], the read permission in
            // that request's order, decides the outcome.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showMessage("Permission granted");
                    showShareDialog(caption);
                } else {
                    showMessage("Permission denied");

                }
                return;
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unregistering first means repeated resumes leave a single registration.
        // LocalBroadcastManager ignores an unregister call for a receiver that was never
        // registered.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver,
                new IntentFilter("LocalBroadcast"));
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
