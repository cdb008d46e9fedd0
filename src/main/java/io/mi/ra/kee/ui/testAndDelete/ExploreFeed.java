/*
 * Shows a vertical feed of text posts and lets the user like, comment, repost, boost, edit,
 * delete, report, search and share each one. onCreateView reads the list URL from the fragment
 * arguments and posts the first load. loadFeed and parsePosts then replace the whole adapter,
 * while the endless scroll listener sends later pages through loadPage, loadMore and parseFeed,
 * which append to the existing FeedAdapter2. Every server call is a Volley JsonObjectRequest with
 * the same authtoken/authapi header pair, retry policy and error-to-message mapping, and most
 * user-facing text goes through onValue to the host's ValueCallback. Local broadcasts keep rows in
 * step with other screens. Sharing depends on onShareClicked first filling imageRoot, byline,
 * caption and postIdText, which the share dialog and share helpers read later.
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
import io.mi.ra.kee.ui.adapter.EndlessScrollListener;
import io.mi.ra.kee.ui.adapter.NotificationItemAnimator;
import io.mi.ra.kee.ui.activity.CommentsActivity;
import io.mi.ra.kee.ui.activity.NewPostActivityEdit;
import io.mi.ra.kee.ui.activity.OtherUserProfile;
import io.mi.ra.kee.ui.activity.ReportActivity;
import io.mi.ra.kee.ui.activity.UsersListActivity;
import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.helper.ValueCallback;
import io.mi.ra.kee.ui.model.Listing;
import io.mi.ra.kee.ui.model.User;
import io.mi.ra.kee.ui.view.PostItemView.PostItemListener;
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
 * Implements four listener roles at once (refresh, value messages, adapter actions and post item
 * actions), so the adapter and item views call straight back into the methods below. The fragment
 * must be created through newInstance, because onCreateView reads "url" and "tag" from
 * getArguments() with no null check. Messages reach the user only if the host activity implements
 * ValueCallback.
 */
public class ExploreFeed extends Fragment implements SwipeRefreshLayout.OnRefreshListener, ValueCallback, FeedAdapter2.FeedActionListener, PostItemListener {
    /**
     * Holds the list last returned by parsePosts, and loadFeed hands this list to a new
     * FeedAdapter2. loadMore passes later pages to the adapter's appendItems and never assigns
     * this field. If parsePosts throws, the field keeps whatever it held before.
     */
    public List<Listing> posts;
    /**
     * Stays null until the first successful loadFeed response. The broadcast receiver and
     * reloadFeed check for null, but the item callbacks (share, edit, repost, boost, search) use
     * it directly, because only rows that the adapter has bound can trigger them.
     */
    public FeedAdapter2 adapter;
    ExploreFeed instance;
    /**
     * Opened in onCreateView in private mode. onEditPost writes the escaped title, body and
     * caption through prefsEditor just before it starts the edit screen.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Created in onCreateView and fed every activity result through onActivityResult, which the
     * Facebook SDK needs in order to deliver the outcome of shareDialog.
     */
    CallbackManager callbackManager;
    ShareDialog shareDialog;
    private FirebaseAnalytics analytics;
    private FloatingActionButton fab;
    private RecyclerView feedView;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Each feed, comment-count, like-refresh and delete call overwrites this field, so it only
     * ever refers to the most recently built of those requests. Like, unlike, boost and repost
     * requests use local variables and never touch it.
     */
    private JsonObjectRequest pendingRequest;
    private String logTag = ExploreFeed.class.getSimpleName();
    /**
     * listUrl is the base feed address without a query string, and the "?view=list" or
     * "?page=...&view=list&max_id=..." suffixes are appended at each call site. postIdText, byline
     * and caption are set in onShareClicked and read later by the share dialog, saveImage and the
     * share intents, so they always describe the post whose share button was pressed last.
     */
    private String listUrl, tag, username, authToken, userId, postIdText, byline, caption, commentsCount, likesCount;
    /**
     * maxPostId is the id of the first post in the last full load, and every page request sends it
     * as max_id. selectedPostId is written by onMoreClicked and read by deleteRemotePost. isLiked
     * is overwritten by each applyLikeUpdate.
     */
    private int isLiked, selectedPostId, maxPostId;
    /**
     * Set in onShareClicked to the clicked row's vImageRoot frame. Every capture and share helper
     * renders this view, so it must be set before any share path runs.
     */
    private FrameLayout imageRoot;
    /**
     * Set from the design purchase flag in onCreateView: true for "1", false for "0" or a missing
     * value, and left at this default for any other value.
     */
    private Boolean featureEnabled = false;
    /**
     * firstPage marks the state where nothing beyond the first load has been requested. onFabClick
     * and reloadFeed compare page against it to choose between a full reload and a retry of one
     * page.
     */
    private final int firstPage = 1;
    private boolean isLoading = false;
    private int page = firstPage;
    /**
     * Updated on every parsePosts call from "is_sapphire_user". It decides both how many posts the
     * first load shows and whether loadPage fetches more pages at all.
     */
    private Boolean sapphireUser = false;
    /**
     * Listens on the "LocalBroadcast" action registered in onCreateView. The "message" extra picks
     * one of the first three branches. The "message_list" extra is checked on its own afterwards,
     * so a single intent can trigger both a message branch and the like refresh.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("message");
            String type = intent.getStringExtra("message_list");
            // Any profile, photo or post edit refetches the first page. loadFeed replaces the
            // whole adapter, so the page counter is not reset here and any pages already appended
            // are dropped from view.
            if (action.equals("editProfile") || action.equals("editPhoto") || action.equals("postEdit")) {
                // Copies the signed-in user's username into the userId field before refetching.
                userId = MyApplication.getInstance().getHelper().getUser().getUsername();
                if (isNetworkAvailable()) {
                    loadFeed(listUrl + "?view=list");
                }
            } else if (action.equals("postDeletedUserPost")) {
                String postId = intent.getStringExtra("post_id");
                if (adapter != null) {
                    // post_id must be a numeric string, or Integer.valueOf throws inside
                    // onReceive. removeItemById matches on post id, so it does not depend on the
                    // row's current position.
                    adapter.removeItemById(Integer.valueOf(postId));
                    adapter.notifyDataSetChanged();
                }
            } else if (action.equals("postComment")) {
                String postId = intent.getStringExtra("post_id");
                if (isNetworkAvailable()) {
                    // Substitutes the post id into the _ID_ placeholder to address a single post.
                    // loadCommentsCount then reads only comments_count from the reply and patches
                    // that one row.
                    String url = "https://www.quillnest.example/api/v1/posts/_ID_".replace("_ID_", postId);
                    // loadCommentsCount and refreshPostLikes both queue under "USER_POST_LIST".
                    // Cancelling the tag first means that when comment and like broadcasts arrive
                    // quickly, only the newest single-post request is still live.
                    MyApplication.getInstance().cancelPendingRequests("USER_POST_LIST");
                    loadCommentsCount(url, postId);
                }
            }
            if (type != null) {
                // Only "postLikeList" triggers a refresh. The like broadcast this fragment sends
                // itself carries "none" here and the message "postLike", which matches no branch,
                // so its own likes do not come back as a second refetch.
                if (type.equals("postLikeList")) {
                    String postId = intent.getStringExtra("post_id");
                    if (isNetworkAvailable()) {
                        String url = "https://www.quillnest.example/api/v1/posts/_ID_".replace("_ID_", postId);
                        MyApplication.getInstance().cancelPendingRequests("USER_POST_LIST");
                        refreshPostLikes(url, postId);
                    }
                }
            }
        }
    };
    private ValueCallback callback;

    /**
     * Stores the feed URL and tag in the argument Bundle instead of in fields. The framework
     * restores arguments when it recreates the fragment, so onCreateView can always read them.
     */
    public static ExploreFeed newInstance(String url, String tag) {
        ExploreFeed fragment = new ExploreFeed();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("tag", tag);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Parses the first-page response into Listing objects and, as side effects, sets maxPostId and
     * sapphireUser. Any JSONException, or a NumberFormatException from the many Integer.parseInt
     * calls, aborts the whole parse. loadFeed catches it and leaves posts unchanged, so one
     * malformed node hides the entire page.
     */
    private List<Listing> parsePosts(JSONObject response) throws JSONException {

        List<Listing> parsedPosts = new ArrayList<>();
        Log.d(logTag, response.toString());
        // A true "error" flag sends the server's message to the host and yields an empty list. A
        // false flag with "success" other than 1 also yields an empty list, but shows no message.
        if (response.getBoolean("error") == false) {

            // optString returns an empty string when "success" is absent, and parseInt then
            // throws, so the key is effectively required.
            if (Integer.parseInt(response.optString("success")) == 1) {

                JSONArray array = response.optJSONArray("posts");
                // Records the newest post id from element 0 for use as max_id in later page
                // requests. For example, if the first post has post_id "812", every loadPage URL
                // ends with max_id=812 until the next full load. An empty posts array makes
                // optJSONObject(0) return null, and this line throws before any post is parsed.
                maxPostId = Integer.parseInt(array.optJSONObject(0).optString("post_id"));

                int loopCount = 0;
                // getBoolean throws if "is_sapphire_user" is missing, so the flag is required. It
                // is read again in the else-if rather than once, but both reads see the same
                // value, so exactly one branch runs.
                if (response.getBoolean("is_sapphire_user") == false) {
                    sapphireUser = false;
                    // non-sapphire users see at most 5 posts
                    loopCount = Math.min(5, array.length());
                } else if (response.getBoolean("is_sapphire_user") == true) {
                    sapphireUser = true;
                    loopCount = array.length();
                }

                for (int i = 0; i < loopCount; i++) {
                    JSONObject node = array.optJSONObject(i);
                    // getJSONObject, unlike the opt calls around it, throws when a post has no
                    // "user" object, which makes the nested user block mandatory.
                    JSONObject userNode = array.optJSONObject(i).getJSONObject("user");

                    User user = new User(
                            userNode.optString("username"),
                            Integer.parseInt(userNode.optString("user_id")),
                            userNode.optString("photo")
                    );

                    // The seven integer fields (post_id, user colours, alignment, size, is_liked)
                    // go through Integer.parseInt, so each must be a plain decimal string. Counts,
                    // texts and image references stay as strings exactly as optString returned
                    // them, which is an empty string for a missing key.
                    Listing item = new Listing(
                            node.optString("title"),
                            node.optString("body"),
                            node.optString("timestamp"),
                            Integer.parseInt(node.optString("post_id")),
                            node.optString("caption"),
                            node.optString("comment_view_text"),
                            user,
                            Integer.parseInt(node.optString("text_color")),
                            Integer.parseInt(node.optString("bg_color")),
                            Integer.parseInt(node.optString("text_align")),
                            Integer.parseInt(node.optString("text_size")),
                            node.optString("text_font"),
                            Integer.parseInt(node.optString("is_liked")),
                            node.optString("likes_count"),
                            node.optString("comments_count"),
                            node.optString("background_image_url"),
                            node.optString("background_image_id")

                    );

                    // The reposted flag set here is what onEditPost later compares with "true" to
                    // refuse editing a repost.
                    item.setReposted(node.optString("reposted"));
                    item.setLanguage(node.optString("language"));
                    item.setRepostsCount(node.optString("reposts_count"));
                    item.setTextBgColor(Integer.parseInt(node.optString("text_bg_color")));

                    // adding the post to array
                    parsedPosts.add(item);
                }
            }

        } else {
            // Forwards the server's error text to the host and returns the empty list, which
            // loadFeed still wraps in a new adapter, clearing the feed on screen.
            onValue(response.getString("message"));
            return parsedPosts;
        }

        return parsedPosts;
    }

    /**
     * Applies the fresh like state of one post from a single-post GET. It reads is_liked and
     * likes_count from the "posts" object, keeps them in the isLiked and likesCount fields, and
     * patches only the row whose id matches postId.
     */
    private void applyLikeUpdate(JSONObject response, String postId) throws JSONException {
        if (response.getBoolean("error") == false) {
            JSONObject posts = response.optJSONObject("posts");
            // is_liked must be a decimal string. If it is missing, parseInt throws and
            // refreshPostLikes' catch only prints the trace.
            isLiked = Integer.parseInt(posts.optString("is_liked"));
            likesCount = posts.optString("likes_count");

            if (likesCount != null) {
                // Matches the row by post id, so the update reaches the right row even if rows
                // were removed or appended since the request started.
                adapter.updateItemLike(Integer.valueOf(postId), likesCount, isLiked);
                adapter.notifyDataSetChanged();
            }

        } else {
            onValue(response.getString("message"));
        }
    }

    /**
     * Returns false as soon as any permission is not granted, checking them in array order. A null
     * context or null array skips all checks and returns true, so callers in a detached state see
     * the permissions as already granted.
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
     * Parses a follow-up page for loadMore. It builds the same Listing objects as parsePosts but
     * shows every post without the five-item cap, and it touches neither maxPostId nor
     * sapphireUser. The same parse failures apply: one bad node throws and loadMore's catch drops
     * the whole page.
     */
    private List<Listing> parseFeed(JSONObject response) throws JSONException {

        List<Listing> parsedPosts = new ArrayList<>();
        if (response.getBoolean("error") == false) {

            if (Integer.parseInt(response.optString("success")) == 1) {
                JSONArray array = response.optJSONArray("posts");

                for (int i = 0; i < array.length(); i++) {
                    JSONObject node = array.optJSONObject(i);
                    JSONObject userNode = array.optJSONObject(i).getJSONObject("user");

                    User user = new User(
                            userNode.optString("username"),
                            Integer.parseInt(userNode.optString("user_id")),
                            userNode.optString("photo")
                    );

                    Listing item = new Listing(
                            node.optString("title"),
                            node.optString("body"),
                            node.optString("timestamp"),
                            Integer.parseInt(node.optString("post_id")),
                            node.optString("caption"),
                            node.optString("comment_view_text"),
                            user,
                            Integer.parseInt(node.optString("text_color")),
                            Integer.parseInt(node.optString("bg_color")),
                            Integer.parseInt(node.optString("text_align")),
                            Integer.parseInt(node.optString("text_size")),
                            node.optString("text_font"),
                            Integer.parseInt(node.optString("is_liked")),
                            node.optString("likes_count"),
                            node.optString("comments_count"),
                            node.optString("background_image_url"),
                            node.optString("background_image_id")
                    );

                    item.setReposted(node.optString("reposted"));
                    item.setRepostsCount(node.optString("reposts_count"));
                    item.setLanguage(node.optString("language"));
                    item.setTextBgColor(Integer.parseInt(node.optString("text_bg_color")));

                    // adding the post to array
                    parsedPosts.add(item);
                }
            }

        } else {
            // On a server-reported error the list stays empty and loadMore still appends it, which
            // leaves the feed unchanged.
            onValue(response.getString("message"));
        }

        return parsedPosts;
    }

    /**
     * Returns null only when the server flags an error. On success, optString gives the raw
     * comments_count text, or an empty string if the key is absent, and loadCommentsCount treats
     * both as an update.
     */
    private String parseCommentsCount(JSONObject response) throws JSONException {
        String commentCount = null;

        if (response.getBoolean("error") == false) {
            JSONObject posts = response.optJSONObject("posts");
            commentCount = posts.optString("comments_count");

        } else {
            onValue(response.getString("message"));
        }
        return commentCount;
    }

    /**
     * Posts a like for one post. On a success reply it broadcasts "postLike" so other screens can
     * update, and it does not touch this fragment's adapter. The like count shown here changes
     * only if the item view updates itself or a "postLikeList" broadcast later triggers
     * refreshPostLikes.
     */
    private void sendLike(String url, final String postId) {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                url, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                try {
                    if (response.getBoolean("error") == false) {

                        if (response.getInt("success") == 1) {
                            // Only a "success" of exactly 1 broadcasts. getInt also accepts the
                            // number as a numeric string.
                            broadcastPostLiked(postId);
                        }

                    } else {
                        onValue(response.getString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace(); // or some other handling
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Two kinds of failure are handled. When the server sent a body, that body is
                // decoded as UTF-8 JSON and its "message" is shown if "error" is true. Without a
                // body, the Volley error subclass is mapped to a fixed text. A body that is not
                // JSON is swallowed silently, and a subclass outside the list shows nothing.
                if (error != null) {
                    if (error.networkResponse != null) {
                        try {

                            String responseBody = new String(error.networkResponse.data, "utf-8");
                            JSONObject jsonObject = new JSONObject(responseBody);

                            if (jsonObject.getBoolean("error") == true) {
                                onValue(jsonObject.getString("message"));
                            }

                        } catch (JSONException e) {
                        } catch (UnsupportedEncodingException errorr) {
                        }
                    } else {

                        // The checks run top to bottom and the first matching instanceof wins. A
                        // subclass of an earlier-listed type never reaches its own later branch.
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

            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() {

                // The header names and order match every other request in this class. This one
                // sends the authToken captured in onCreateView, not a fresh read.
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("authtoken", authToken);
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }

        };
        // Volley's DefaultRetryPolicy here starts with a 5000 ms timeout and allows 2 retries with
        // backoff multiplier 2. Each retry adds the current timeout times the multiplier, so the
        // attempts wait up to 5000, 15000 and 45000 ms, which is three tries in all.
        request.setRetryPolicy(new DefaultRetryPolicy(5 * 1000,
                2, 2));
        // Disables Volley's response cache so a repeated like is always sent to the server.
        request.setShouldCache(false);

        // likePost cancels "LIKE" before calling this, so quick repeated taps leave only the last
        // like request in flight.
        MyApplication.getInstance().addToRequestQueue(request, "LIKE");

    }

    /**
     * Mirrors sendLike with an HTTP DELETE on the unlike endpoint. It broadcasts the same
     * "postLike" message on success, so listeners refresh the same way for a like or an unlike.
     */
    private void sendUnlike(String url, final String postId) {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.DELETE,
                url, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                try {
                    if (response.getBoolean("error") == false) {

                        if (response.getInt("success") == 1) {
                            broadcastPostLiked(postId);
                        }

                    } else {
                        onValue(response.getString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace(); // or some other handling
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (error != null) {
                    if (error.networkResponse != null) {
                        try {

                            String responseBody = new String(error.networkResponse.data, "utf-8");
                            JSONObject jsonObject = new JSONObject(responseBody);

                            if (jsonObject.getBoolean("error") == true) {
                                onValue(jsonObject.getString("message"));
                            }

                        } catch (JSONException e) {
                        } catch (UnsupportedEncodingException errorr) {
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

            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> headers = new HashMap<String, String>();
                headers.put("authtoken", authToken);
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }

        };
        request.setRetryPolicy(new DefaultRetryPolicy(5 * 1000,
                2, 2));

        // Queued under "UNLIKE", which unlikePost cancels first, so like and unlike requests use
        // separate tags and never cancel each other.
        MyApplication.getInstance().addToRequestQueue(request, "UNLIKE");

    }

    /**
     * Deletes a post on the server after the user confirms in confirmDelete. On success it reports
     * "Post deleted", removes the row locally, then broadcasts the deletion. The local removal and
     * the broadcast happen only after the server confirms, so a failed request leaves the row in
     * place.
     */
    private void deleteRemotePost(String url, final String postId) {

        pendingRequest = new JsonObjectRequest(Request.Method.DELETE,
                url, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                try {
                    if (response.getBoolean("error") == false) {

                        if (Integer.parseInt(response.optString("success")) == 1) {
                            onValue("Post deleted");

                            // Removes by the position value held in selectedPostId, which
                            // onMoreClicked last set, not by the postId argument.
                            adapter.removeItemAt(selectedPostId);
                            adapter.notifyDataSetChanged();

                            // Broadcasts "postDeleted", which this fragment's own receiver does
                            // not match (it listens for "postDeletedUserPost"). The row removed
                            // just above is therefore not removed a second time.
                            broadcastPostDeleted(postId);
                        }

                    } else {
                        onValue(response.getString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace(); // or some other handling
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (error != null) {
                    if (error.networkResponse != null) {
                        try {

                            String responseBody = new String(error.networkResponse.data, "utf-8");
                            JSONObject jsonObject = new JSONObject(responseBody);

                            if (jsonObject.getBoolean("error") == true) {
                                onValue(jsonObject.getString("message"));
                            }

                        } catch (JSONException e) {
                        } catch (UnsupportedEncodingException errorr) {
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

            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() {

                // Reads the auth token fresh from the helper each time the request is built,
                // unlike sendLike and sendUnlike.
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                return headers;
            }

        };
        pendingRequest.setRetryPolicy(new DefaultRetryPolicy(5 * 1000,
                2, 2));

        // Queued without a string tag, so none of the tagged cancels in this class affect it.
        MyApplication.getInstance().addToRequestQueue(pendingRequest);

    }

    /**
     * Fetches one post and rewrites only its comment count in the adapter. The receiver's
     * "postComment" branch is the only caller and supplies both the URL and the id.
     */
    private void loadCommentsCount(String url, final String postId) {

        pendingRequest = new JsonObjectRequest(Request.Method.GET,
                url, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                try {
                    // Any parse failure resets commentsCount to null so that the check below skips
                    // the adapter update instead of writing stale text.
                    commentsCount = parseCommentsCount(response);
                } catch (Exception e) {
                    commentsCount = null;
                    e.printStackTrace(); // or some other handling
                }

                // Also guards against a broadcast that arrives before the first feed load has
                // created an adapter.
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
                        try {

                            String responseBody = new String(error.networkResponse.data, "utf-8");
                            JSONObject jsonObject = new JSONObject(responseBody);

                            if (jsonObject.getBoolean("error") == true) {
                                onValue(jsonObject.getString("message"));
                            }

                        } catch (JSONException e) {
                        } catch (UnsupportedEncodingException errorr) {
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

            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> headers = new HashMap<String, String>();
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                return headers;
            }

        };
        pendingRequest.setRetryPolicy(new DefaultRetryPolicy(5 * 1000,
                2, 2));
        pendingRequest.setShouldCache(false);

        MyApplication.getInstance().addToRequestQueue(pendingRequest, "USER_POST_LIST");

    }

    /**
     * Fetches a full feed page and replaces the adapter with a fresh FeedAdapter2 built from the
     * result. reloadFeed, the initial posted load and edit broadcasts all go through here.
     */
    private void loadFeed(final String url) {

        // Shows the spinner and hides the retry FAB while loading. On success the FAB stays
        // hidden, and only the error path below shows it again.
        swipeRefresh.setRefreshing(true);
        setFabVisibility(View.GONE);

        pendingRequest = new JsonObjectRequest(Request.Method.GET,
                url, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                // stopping swipe refresh
                swipeRefresh.setRefreshing(false);

                try {
                    // A failed parse leaves posts at its old value. On the very first load that
                    // value is null and the feed stays empty. On a later load, the previous list
                    // is wrapped in a new adapter again.
                    posts = parsePosts(response);
                } catch (Exception e) {
                    e.printStackTrace(); // or some other handling
                }

                if (posts != null) {

                    // The adapter receives tag and the sapphireUser value that parsePosts has just
                    // set, so the parse must run before this line.
                    adapter = new FeedAdapter2(getActivity(), posts, ExploreFeed.this, tag, sapphireUser);
                    adapter.setActionListener(ExploreFeed.this);
                    feedView.setAdapter(adapter);

                    // setOnScrollListener holds a single listener slot that is separate from the
                    // list filled by addOnScrollListener. Setting it on each load replaces the
                    // previous tracker and leaves the endless scroll listener from onCreateView in
                    // place.
                    feedView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                            TouchTracker.getInstance().onScrolled(recyclerView, dx, dy);
                        }
                    });

                    feedView.setItemAnimator(new NotificationItemAnimator());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Makes the FAB visible again so the user can retry, because the pull-to-refresh
                // gesture is disabled in onCreateView.
                setFabVisibility(View.VISIBLE);
                // stopping swipe refresh
                swipeRefresh.setRefreshing(false);

                if (error != null) {
                    if (error.networkResponse != null) {
                        try {

                            String responseBody = new String(error.networkResponse.data, "utf-8");
                            JSONObject jsonObject = new JSONObject(responseBody);

                            if (jsonObject.getBoolean("error") == true) {
                                onValue(jsonObject.getString("message"));
                            }

                        } catch (JSONException e) {
                        } catch (UnsupportedEncodingException errorr) {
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

            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> headers = new HashMap<String, String>();
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                return headers;
            }

            // Delegates straight to Volley's default, so errors reach the listener unchanged.
            @Override
            protected VolleyError parseNetworkError(VolleyError volleyError) {
                return super.parseNetworkError(volleyError);
            }
        };

        pendingRequest.setRetryPolicy(new DefaultRetryPolicy(5 * 1000,
                2, 2));
        pendingRequest.setShouldCache(false);

        // Queued without a tag.
        MyApplication.getInstance().addToRequestQueue(pendingRequest);

    }

    /**
     * Fetches one post to refresh its like state after a "postLikeList" broadcast, and passes the
     * reply to applyLikeUpdate. Exceptions there are only printed, so a bad reply leaves the row
     * as it was.
     */
    private void refreshPostLikes(String url, final String postId) {

        pendingRequest = new JsonObjectRequest(Request.Method.GET,
                url, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                try {
                    applyLikeUpdate(response, postId);
                } catch (Exception e) {
                    e.printStackTrace(); // or some other handling
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (error != null) {
                    if (error.networkResponse != null) {
                        try {

                            String responseBody = new String(error.networkResponse.data, "utf-8");
                            JSONObject jsonObject = new JSONObject(responseBody);

                            if (jsonObject.getBoolean("error") == true) {
                                onValue(jsonObject.getString("message"));
                            }

                        } catch (JSONException e) {
                        } catch (UnsupportedEncodingException errorr) {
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

            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> headers = new HashMap<String, String>();
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                return headers;
            }

        };
        pendingRequest.setRetryPolicy(new DefaultRetryPolicy(5 * 1000,
                2, 2));

        // Shares the "USER_POST_LIST" tag with loadCommentsCount, so the receiver's cancel before
        // either call also drops a pending request of the other kind.
        MyApplication.getInstance().addToRequestQueue(pendingRequest, "USER_POST_LIST");

    }

    /**
     * Appends one more page to the current adapter. The page counter is moved forward before the
     * request and rolled back on failure, so after a failure onFabClick retries the same page
     * number.
     */
    private void loadMore(String url) {

        swipeRefresh.setRefreshing(true);
        // loadPage first sets page to the requested number, and this line then adds one. After
        // loadPage(2), page therefore holds 3, or 2 again if the request fails.
        page = page + 1;

        setFabVisibility(View.GONE);

        pendingRequest = new JsonObjectRequest(Request.Method.GET,
                url, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                // stopping swipe refresh
                swipeRefresh.setRefreshing(false);

                try {
                    // This local posts hides the field of the same name, so appended pages never
                    // replace the list that loadFeed stored.
                    List<Listing> posts = parseFeed(response);
                    // appendItems needs an adapter, which exists because loadPage is only reached
                    // from the scroll listener after a feed is shown, or from onFabClick once page
                    // has moved past firstPage.
                    adapter.appendItems(posts);
                    feedView.setItemAnimator(new NotificationItemAnimator());
                } catch (Exception e) {
                    e.printStackTrace(); // or some other handling
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Undoes the increment made before the request. For example, loadPage(3) sets page
                // to 3, the increment makes it 4, this failure restores 3, and the FAB then calls
                // loadPage(3) again.
                page--;
                setFabVisibility(View.VISIBLE);
                // stopping swipe refresh
                swipeRefresh.setRefreshing(false);

                if (error != null) {
                    if (error.networkResponse != null) {
                        try {

                            String responseBody = new String(error.networkResponse.data, "utf-8");
                            JSONObject jsonObject = new JSONObject(responseBody);

                            if (jsonObject.getBoolean("error") == true) {
                                onValue(jsonObject.getString("message"));
                            }

                        } catch (JSONException e) {
                        } catch (UnsupportedEncodingException errorr) {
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

            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> headers = new HashMap<String, String>();
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                return headers;
            }

            @Override
            protected VolleyError parseNetworkError(VolleyError volleyError) {
                return super.parseNetworkError(volleyError);
            }
        };

        pendingRequest.setRetryPolicy(new DefaultRetryPolicy(5 * 1000,
                2, 2));

        MyApplication.getInstance().addToRequestQueue(pendingRequest);

    }

    /**
     * Tells other screens that this post is gone, using the same "LocalBroadcast" action that
     * every receiver in the app is registered for here.
     */
    private void broadcastPostDeleted(String postId) {
        Intent intent = new Intent("LocalBroadcast");
        intent.putExtra("message", "postDeleted");
        intent.putExtra("post_id", postId);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Returns false whenever the fragment is detached, because getActivity() is null then.
     * Callbacks that arrive after detach therefore take their offline branch instead of starting
     * new requests.
     */
    private boolean isNetworkAvailable() {

        FragmentActivity activity = getActivity();
        boolean isAvailable = false;

        if (activity != null) {
            ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            isAvailable = networkInfo != null && networkInfo.isConnected();

        }

        return isAvailable;
    }

    /**
     * The "message_list" value "none" keeps this fragment's own receiver from treating the like as
     * a "postLikeList" refresh.
     */
    private void broadcastPostLiked(String postId) {
        Intent intent = new Intent("LocalBroadcast");
        intent.putExtra("message", "postLike");
        intent.putExtra("message_list", "none");
        intent.putExtra("post_id", postId);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Overlays the watermark at the left edge with the watermark library, scaled to a quarter of
     * the image. positionY is a fraction of the height chosen so that a 70-pixel band stays below
     * the watermark's top edge. For a 1000-pixel-high image, finalHeight is 1 - 70/1000 = 0.93,
     * and for a 350-pixel image it is 0.8.
     */
    public Bitmap applyWatermark(Bitmap main, Bitmap watermark) {

        float imageHeightInPixel = 70;

        float finalHeight = 1 - (imageHeightInPixel / main.getHeight());

        com.watermark.androidwm_light.bean.WatermarkImage watermarkImage = new com.watermark.androidwm_light.bean.WatermarkImage(watermark)
                .setPositionX(0.0).setPositionY(finalHeight).setImageAlpha(500).setSize(0.25);

        return com.watermark.androidwm_light.WatermarkBuilder.create(getActivity(), main).loadWatermarkImage(watermarkImage).getWatermark().getOutputImage();
    }

    /**
     * Entry point for the endless scroll listener and the FAB retry. Page loading happens only for
     * sapphire users, so for other users the feed never grows beyond the capped first load.
     */
    public void loadPage(int page) {

        this.page = page;

        if (sapphireUser == true) {
            if (isNetworkAvailable()) {
                // For example, with page 2 and maxPostId 812 the query becomes
                // "?page=2&view=list&max_id=812", so each page is requested relative to the newest
                // post from the last full load.
                String url = listUrl + "?page=" + page + "&view=list&max_id=" + maxPostId;
                loadMore(url);
            } else {
                // Offline, page keeps the value just assigned and loadMore never increments it, so
                // a later FAB tap retries this same page.
                setFabVisibility(View.VISIBLE);
                onValue("No internet connection");
            }
        }
    }

    @Override
    public void onPostAction(int postId, int code) {

        TouchTracker.getInstance().reset();

        if (isNetworkAvailable()) {
            if (code == 1) {
                confirmDelete(postId);
            } else {
                Intent intent = new Intent(getActivity(), ReportActivity.class);
                intent.putExtra("post_id", String.valueOf(postId));
                startActivity(intent);
            }
        } else {
            onValue("No internet connection");
        }
    }

    @Override
    public void onShareClicked(int postId, View view) {

        String extraText = null;
        String userName = "";

        // The frame is looked up inside the clicked row's view, so the image captured later is the
        // one currently drawn on screen for that row.
        imageRoot = (FrameLayout) view.findViewById(R.id.vImageRoot);

        Listing item = adapter.findItemById(postId);

        if (item != null) {
            // The "post_id" extras and the saved image name both use getPostId.
            postIdText = String.valueOf(item.getPostId());
            userName = item.getOwner().getUsername();
            extraText = item.getCaption();

            byline = "Posted by @" + userName;
        }

        // A caption of exactly "none" becomes empty, and any other caption is HTML-unescaped, so
        // "Tea &amp; toast" becomes "Tea & toast". extraText is assigned only when the item was
        // found.
        caption = extraText.equals("none") ? "" : StringEscapeUtils.unescapeHtml4(extraText);


        // The text is only shown at this point. The clipboard itself is written later, in
        // copyCaptionToClipboard, when one of the share targets is tapped.
        onValue("Caption copied to clipboard, paste before sharing.");

        requestStoragePermission();

    }

    @Override
    public void onEditPost(int postId, ViewGroup container) {
        TouchTracker.getInstance().reset();

        Listing item = adapter.findItemById(postId);

        // getReposted holds the "reposted" field set during parsing, and the string "true" marks a
        // repost.
        if (item != null && item.getReposted().equals("true")) {
            // The TouchTracker reset above runs even when the edit is refused.
            onValue("Reposted post cannot be edited");
        } else if (item != null) {

            String title = null;
            String content = null;
            String extraText = null;
            String username = null;

            if (item != null) {
                title = item.getTitle();
                content = item.getBody();
                username = item.getOwner().getUsername();
                extraText = item.getCaption();
            }

            // Each text field is HTML-escaped before it is stored, so "a<b" is saved as "a&lt;b".
            // commit() writes synchronously, and all three writes finish before startActivity
            // runs.
            prefsEditor.putString("title", StringEscapeUtils.escapeHtml4(title));
            prefsEditor.commit();

            prefsEditor.putString("body", StringEscapeUtils.escapeHtml4(content));
            prefsEditor.commit();

            prefsEditor.putString("caption", StringEscapeUtils.escapeHtml4(extraText));
            prefsEditor.commit();

            Intent intent = new Intent(getActivity(), NewPostActivityEdit.class);
            // Numeric styling values are converted to strings. background_image_id and language
            // are already strings and go in unchanged.
            intent.putExtra("post_id", String.valueOf(item.getPostId()));

            intent.putExtra("text_color", String.valueOf(item.getTextColor()));
            intent.putExtra("bg_color", String.valueOf(item.getBgColor()));
            intent.putExtra("text_size", String.valueOf(item.getTextSize()));
            intent.putExtra("text_align", String.valueOf(item.getTextAlign()));
            intent.putExtra("font_type", String.valueOf(item.getTextFont()));
            intent.putExtra("background_image_url", String.valueOf(item.getBackgroundImageUrl()));
            intent.putExtra("background_image_id", item.getBackgroundImageId());
            intent.putExtra("text_bg_color", String.valueOf(item.getTextBgColor()));
            intent.putExtra("language", item.getLanguage());

            // Marks the launch as an edit of an existing post.
            intent.putExtra("post_type", "EDIT");

            startActivity(intent);
        }
    }

    /**
     * Writes a watermarked post image into a folder at the root of external storage and reports
     * the result through onValue. An existing file with the same name is never overwritten and
     * produces "Image already saved". Any exception during the write leaves status as "notStored",
     * which produces the generic failure text.
     */
    public void saveImage(Bitmap bitmap, String filename) {

        String status = "notStored";

        // Builds a fixed folder path directly under external storage. It depends on the storage
        // permission requested in requestStoragePermission.
        String root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Selnezo";

        File myDir = new File(root);
        // mkdir creates only the last path segment. Its result is not checked, so a failure shows
        // up later as an exception when the stream is opened.
        if (!myDir.exists()) {
            myDir.mkdir();
        }

        File file = new File(myDir, filename);
        FileOutputStream out;
        if (!file.exists()) {
            try {

                out = new FileOutputStream(file);
                // PNG is lossless, so Bitmap.compress ignores the quality value of 90.
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                out.flush();
                out.close();

                // On API 19 and later only the new file is submitted to the media scanner. Older
                // versions get a media-mounted broadcast for the whole external storage root
                // instead.
                if (Build.VERSION.SDK_INT >= 19) {
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri contentUri = Uri.fromFile(file);
                    mediaScanIntent.setData(contentUri);
                    getActivity().sendBroadcast(mediaScanIntent);

                } else {
                    getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                }

                status = "success";

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            if (file.exists()) {

                status = "storedAlready";
            }
        }

        // Maps the three status strings to user messages. "notStored" is the only value that
        // reaches the final else.
        String msg;
        if (status.equals("success")) {
            msg = "Image saved";

        } else if (status.equals("storedAlready")) {
            msg = "Image already saved";
        } else {
            msg = "Something went wrong. Please try again later.";
        }
        onValue(msg);
    }

    @Override
    public void onTopFeedClicked(View view) {

        int location[] = new int[2];
        view.getLocationOnScreen(location);
        location[0] += view.getWidth() / 2;

        TextView username = (TextView) view.findViewById(R.id.username);
        String usernameText = username.getText().toString();

        // Launch the user profile activity
        OtherUserProfile.openProfile(location, getActivity(), usernameText);
        // Zero animation resources suppress the default activity transition.
        getActivity().overridePendingTransition(0, 0);

    }

    @Override
    public void onMoreClicked(View view, int popUpLocation, final int postId, int userId) {

        selectedPostId = userId;
        ViewGroup container = (ViewGroup) view.getRootView();

        int code = 0;

        // code 1 selects the owner menu (edit, boost, delete) when postId equals getUserId() of the
        // signed-in user. The same code travels through showPostMenu into onPostAction, where 1
        // means delete.
        if (postId == MyApplication.getInstance().getHelper().getUser().getUserId()) {
            code = 1;
        }

        // The code value also decides which layout showPostMenu inflates.
        showPostMenu(container, popUpLocation, postId, userId, code);
    }

    @Override
    public void onUserClicked(View view, int drawingStartLocation, int postId, String username) {

        Intent commentIntent = new Intent(getActivity(), CommentsActivity.class);
        int array[] = new int[2];
        view.getLocationOnScreen(array);
        // Passes only the vertical screen coordinate (index 1) as the drawing start location.
        commentIntent.putExtra("arg_drawing_start_location", array[1]);
        commentIntent.putExtra("user_post", username.equals(MyApplication.getInstance().getHelper().getUser().getUsername()) ? "yes" : "no");
        commentIntent.putExtra("post_id", String.valueOf(postId));

        startActivity(commentIntent);
        getActivity().overridePendingTransition(0, 0);
    }

    /**
     * Renders the view into a bitmap of its current size, watermarks it and hands it to
     * shareImageToApp. A view that has not been laid out has zero width or height, and
     * Bitmap.createBitmap throws for those sizes.
     */
    public void shareViewAsImage(View imageRoot, String whichApp) {

        Bitmap bitmap = Bitmap.createBitmap(imageRoot.getWidth(),
                imageRoot.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Fills the canvas with a translucent tint before drawing the view, so transparent parts
        // of the post show that tint in the exported image.
        canvas.drawARGB(100, 225, 225, 255);
        imageRoot.draw(canvas);

        Bitmap watermark = BitmapFactory.decodeResource(getResources(), R.drawable.selnezo);


        bitmap = applyWatermark(bitmap, watermark);

        shareImageToApp(bitmap, whichApp);

    }

    /**
     * Builds the per-post dialog. code 0 shows the layout with a repost button, and any other code
     * shows the owner layout with edit and boost. Both layouts must contain btnPlagiarism and
     * btnReport, because those two are wired after the branch with no null check. Every button
     * passes postNo on as the post id, and postId and userId are not used inside this method.
     */
    public void showPostMenu(final ViewGroup container, final int postNo, final int postId, final int userId, final int code) {

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Each listener dismisses the dialog before starting its action, so the action's own
        // dialogs never stack on top of this one.
        if (code == 0) {
            dialog.setContentView(R.layout.dialog_view_context_menu);
            Button btnRepost = (Button) dialog.findViewById(R.id.btnRepost);

            btnRepost.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                    onRepostClick(postNo, container);
                }
            });
        } else {
            dialog.setContentView(R.layout.dialog_view_context_menu_delete);

            Button btnEdit = (Button) dialog.findViewById(R.id.btnEdit);
            btnEdit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                    onEditPost(postNo, container);
                }
            });

            Button btnBoost = (Button) dialog.findViewById(R.id.btnBoost);
            btnBoost.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                    onBoostClick(postNo, container);
                }
            });
        }

        Button btnPlagiarism = (Button) dialog.findViewById(R.id.btnPlagiarism);
        btnPlagiarism.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                onSearchClick(postNo, container);
            }
        });

        Button btnReport = (Button) dialog.findViewById(R.id.btnReport);
        btnReport.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                // The same button asks onPostAction to confirm a delete when code is 1, and to
                // open the report screen otherwise.
                onPostAction(postNo, code);
            }
        });

        dialog.show();
    }

    @Override
    public void onValue(String val) {

        if (callback != null) {
            callback.onValue(val);
        }

    }

    /**
     * Builds the unlike endpoint for the post. The title parameter is not used.
     */
    public void unlikePost(String title, int postId) {

        String url = "https://www.quillnest.example/api/v1/posts/_ID_/unlike".replace("_ID_", String.valueOf(postId));

        MyApplication.getInstance().cancelPendingRequests("UNLIKE");
        sendUnlike(url, String.valueOf(postId));
    }

    @Override
    public void onRefresh() {
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Clears the rows and resets paging, then refetches the first page. It is safe to call before
     * onCreateView because adapter and listUrl are null-checked. The offline message is suppressed
     * while the fragment is detached.
     */
    public void reloadFeed() {
        if (adapter != null) {
            adapter.clear();
        }
        // Resetting page to firstPage makes the next FAB tap call reloadFeed again instead of
        // retrying a later page.
        page = firstPage;
        if (isNetworkAvailable()) {
            if (listUrl != null) {
                loadFeed(listUrl + "?view=list");
            }
        } else {
            setFabVisibility(View.VISIBLE);
            if(getActivity()!=null){
                onValue("No internet connection");
            }

        }
    }

    /**
     * Logs three analytics events (engagement and consumption, both with medium "like", then a
     * bare "like") before sending. The events are recorded even if the request later fails.
     */
    public void likePost(int postId) {

        // log event
        Bundle bundle = new Bundle();
        bundle.putString("medium", "like");
        analytics.logEvent("engagement", bundle);

        // log event
        bundle = new Bundle();
        bundle.putString("medium", "like");
        analytics.logEvent("consumption", bundle);

        bundle = new Bundle();
        analytics.logEvent("like", bundle);

        // Cancels the previous like request first, so quick repeated taps leave only one like in
        // flight.
        MyApplication.getInstance().cancelPendingRequests("LIKE");
        String url = "https://www.quillnest.example/api/v1/posts/_ID_/like".replace("_ID_", String.valueOf(postId));

        sendLike(url, String.valueOf(postId));
    }

    @Override
    public void onRepostClick(int messageId, ViewGroup container) {
        TouchTracker.getInstance().reset();

        Listing item = adapter.findItemById(messageId);
        showRepostDialog(String.valueOf(item.getPostId()));

    }

    /**
     * Writes the bitmap to cache/images/image.png and hands off to the chosen share target. The
     * file name is fixed, so each share overwrites the previous image. The helpers read the file
     * back through FileProvider, which is why they all depend on this write succeeding first.
     */
    public void shareImageToApp(Bitmap bitmap, String whichApp) {

        boolean isSaved = false;

        FileOutputStream outputStream = null;
        try {

            // mkdirs creates the folder on first use, and its result is ignored because an
            // existing folder also returns false.
            File outputDirectory = new File(getActivity().getCacheDir(), "images");
            outputDirectory.mkdirs();

            outputStream = new FileOutputStream(outputDirectory + "/" + "image.png");

            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            // The stream is closed only on the success path, and isSaved turns true only after
            // close returns.
            outputStream.close();

            isSaved = true;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (isSaved) {
            // The keys are lower case ("whatsapp", "instagram", "others"), unlike the capitalised
            // keys of copyCaptionToClipboard. Any other value saves the file and then shares
            // nothing.
            switch (whichApp) {
                case "whatsapp":
                    shareToWhatsapp();
                    break;
                case "instagram":
                    shareToInstagram();
                    break;
                case "others":
                    shareViaChooser();
                    break;
            }
        } else {
            // Failures here use a Toast directly instead of onValue, so they appear even if the
            // host does not implement ValueCallback.
            Toast.makeText(getActivity(), "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onLikesClicked(View view) {

        TextView likesText = (TextView) view.findViewById(R.id.txtLike);

        int likeCount = Integer.valueOf(likesText.getText().toString());
        if (likeCount == 0) {
            onValue("no likes");
        } else {
            Intent intent = new Intent(getActivity(), UsersListActivity.class);
            String url = "https://www.quillnest.example/api/v1/posts/_ID_/likes";

            TextView postIdText = (TextView) view.findViewById(R.id.post_id);
            String postId = postIdText.getText().toString();
            // The post id text is substituted into the likes endpoint, and the list screen
            // receives that URL with the title tag "Likers".
            url = url.replace("_ID_", postId);
            intent.putExtra("url", url);
            intent.putExtra("tag", "Likers");
            startActivity(intent);
        }
    }

    public void showBoostDialog(final String postId) {

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.logout_dialog);

        TextView texty = (TextView) dialog.findViewById(R.id.btnGallery);
        texty.setText("You can nominate your post to be considered for reposting by community veterans.\n\nReposting is not guaranteed. Be sure to write original content and strive to reach more readers.");

        Button btnAccept = (Button) dialog.findViewById(R.id.btnAccept);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                boostPost(postId);

                Bundle bundle = new Bundle();
                analytics.logEvent("boost", bundle);
            }
        });

        Button btnReject = (Button) dialog.findViewById(R.id.btnReject);
        btnReject.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Puts the caption on the system clipboard, followed by a target-specific follow line that
     * contains the signed-in username. The user is expected to paste it in the target app before
     * sharing.
     */
    public void copyCaptionToClipboard(String whichApp, String caption) {
        String tags = null;
        // Keys are capitalised ("Facebook", "Whatsapp", "Instagram", "Others"), and each share
        // button in showShareDialog passes the matching one.
        switch (whichApp) {
            case "Facebook":
                tags = "\n"
                        + "Follow my writings"
                        + " on " + "www.quillnest.example/"
                        + MyApplication.getInstance().getHelper().getUser().getUsername()
                        + " " + "#quillnest @Quillnest";
                break;
            case "Whatsapp":
                tags = "\n"
                        + "Follow my writings"
                        + " on " + "www.quillnest.example/"
                        + MyApplication.getInstance().getHelper().getUser().getUsername()
                        + " " + "#quillnest ";

                break;
            case "Instagram":

                // This variant tags the username with @ and appends a fixed hashtag list instead
                // of a profile-site line.
                tags = "\n"
                        + "Follow " + "@" + MyApplication.getInstance().getHelper().getUser().getUsername() + " on @quillnestapp\n\n"
                        + "#quillnest #poems #poetry  #writersnetwork #quotes #quote #writersofinstagram " +
                        "#stories #ttt #quoteoftheday #writersofig #writersofquillnest  #wordporn #writing #writer ";
                break;
            case "Others":

                tags = "\n"
                        + "Follow my writings"
                        + " on " + "www.quillnest.example/"
                        + MyApplication.getInstance().getHelper().getUser().getUsername()
                        + " " + "#quillnest ";

                break;
        }

        // Gets a handle to the clipboard service.
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

        // Creates a new text clip to put on the clipboard
        ClipData clip = ClipData.newPlainText("Caption : ", caption + "\n" + tags);

        // Set the clipboard's primary clip.
        clipboard.setPrimaryClip(clip);

    }

    /**
     * Retry path for the FAB. Before any page beyond the first has been requested, it reloads
     * everything. Otherwise it retries page, which loadMore's error handler rolled back to the
     * failed page number. The FAB is hidden first and shown again only on failure.
     */
    public void onFabClick() {
        if (isNetworkAvailable()) {
            setFabVisibility(View.GONE);
            if (page == firstPage) {
                reloadFeed();
            } else {
                loadPage(page);
            }
        } else {
            setFabVisibility(View.VISIBLE);
            onValue("No internet connection");
        }
    }

    public void confirmDelete(final int postId) {

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.view_dialog_delete);

        Button btnAccept = (Button) dialog.findViewById(R.id.btnAccept);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                if (isNetworkAvailable()) {
                    String url = "https://www.quillnest.example/api/v1/posts/_ID_".replace("_ID_", String.valueOf(postId));
                    deleteRemotePost(url, String.valueOf(postId));
                } else {
                    onValue("No internet connection");
                }
            }
        });

        Button btnReject = (Button) dialog.findViewById(R.id.btnReject);
        btnReject.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    public void onBoostClick(int messageId, ViewGroup container) {
        TouchTracker.getInstance().reset();

        Listing item = adapter.findItemById(messageId);
        showBoostDialog(String.valueOf(item.getPostId()));
    }

    @Override
    public void onRepostClicked(View view) {

        TextView likesText = (TextView) view.findViewById(R.id.txtRepost);

        int likeCount = Integer.valueOf(likesText.getText().toString());
        if (likeCount == 0) {
            onValue("No reposts");
        } else {
            Intent intent = new Intent(getActivity(), UsersListActivity.class);
            String url = "https://www.quillnest.example/api/v1/posts/_ID_/reposts";

            TextView postIdText = (TextView) view.findViewById(R.id.post_id);
            String postId = postIdText.getText().toString();
            url = url.replace("_ID_", postId);
            intent.putExtra("url", url);
            intent.putExtra("tag", "Reposts");
            startActivity(intent);
        }
    }

    /**
     * Nominates a post for boosting. It cancels any request under "SEND_POST" first, and
     * repostPost uses the same tag, so starting one cancels a pending request of the other.
     * Success and failure both end in an onValue message.
     */
    public void boostPost(String postId) {
        MyApplication.getInstance().cancelPendingRequests("SEND_POST");
        String url = "https://www.quillnest.example/api/v1/posts/_ID_/boost".replace("_ID_", postId);

        JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.POST,
                url, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                try {
                    JSONObject resObj = response;
                    if (resObj.getBoolean("error") == false) {

                        String message = "";

                        // "success" is read as a string and parsed, so both 1 and "1" count as
                        // success, and any other number shows the generic failure text.
                        if (Integer.parseInt(resObj.getString("success")) == 1) {
                            message = "Post successfully nominated!";

                        } else {
                            message = "Something went wrong";
                        }
                        onValue(message);
                    } else {
                        onValue(resObj.getString("message"));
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
                        try {

                            String responseBody = "";

                            responseBody = new String(error.networkResponse.data, "utf-8");
                            JSONObject jsonObject = new JSONObject(responseBody);

                            if (jsonObject.getBoolean("error") == true) {
                                onValue(jsonObject.getString("message"));
                            }

                        } catch (JSONException e) {
                        } catch (UnsupportedEncodingException errorr) {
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

            /**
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

        jsonReq.setRetryPolicy(new DefaultRetryPolicy(5 * 1000,
                2, 2));
        jsonReq.setShouldCache(false);

        // Queued under "SEND_POST", the tag cancelled at the top of this method and of repostPost.
        MyApplication.getInstance().addToRequestQueue(jsonReq, "SEND_POST");
    }

    /**
     * Same rendering as in shareViewAsImage, tinted background then the view, but without a
     * watermark. The save-image button adds the watermark itself.
     */
    public Bitmap captureView(View imageRoot) {

        Bitmap bitmap = Bitmap.createBitmap(imageRoot.getWidth(),
                imageRoot.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawARGB(100, 225, 225, 255);
        imageRoot.draw(canvas);

        return bitmap;

    }

    /**
     * Checks read and write external storage together, then either asks for both or opens the
     * share dialog at once. The request code 1 must match the case in onRequestPermissionsResult,
     * which reopens the dialog after a grant. It relies on caption having been set by
     * onShareClicked.
     */
    public void requestStoragePermission() {
        final int PERMISSION_REQUEST_CODE = 1;
        String[] PERMISSIONS_READ_WRITE_STORAGE = {
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        if (!hasPermissions(getActivity(), PERMISSIONS_READ_WRITE_STORAGE)) {
            requestPermissions(PERMISSIONS_READ_WRITE_STORAGE, PERMISSION_REQUEST_CODE);
        } else {
            showShareDialog(caption);
        }
    }

    /**
     * fab is assigned in onCreateView, so network callbacks or FAB logic that run before it would
     * dereference null.
     */
    public void setFabVisibility(int status) {
        fab.setVisibility(status);
    }

    @Override
    public void onSearchClick(int messageId, ViewGroup container) {

        TouchTracker.getInstance().reset();

        String title = null;
        String content = null;

        Listing item = adapter.findItemById(messageId);
        if (item != null) {
            title = item.getTitle();
            content = item.getBody();
        }

        try {

            String message = null;
            if (title != null && content != null) {
                if (title.equals("none")) {
                    message = content;
                } else if (content.equals("none")) {
                    message = title;
                } else {
                    message = title + " " + content;
                }
            } else {
                message = "";
            }

            if (message != null) {
                // Uri.encode escapes spaces and reserved characters, so "Rain falls" is sent as
                // Rain%20falls in the query.
                Uri uri = Uri.parse("http://www.google.com/#q=" + Uri.encode(message));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Confirms a repost with the same generic layout as showBoostDialog. On accept it logs
     * engagement, consumption and repost events before calling repostPost, so the events are
     * recorded even if the request fails.
     */
    public void showRepostDialog(final String postId) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.logout_dialog);

        TextView texty = (TextView) dialog.findViewById(R.id.btnGallery);
        texty.setText("Recommend this post to your followers?\n\nRepost it. It'll go on your profile and will be shared with your followers");

        Button btnAccept = (Button) dialog.findViewById(R.id.btnAccept);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();

                // log event
                Bundle bundle = new Bundle();
                bundle.putString("medium", "repost");
                analytics.logEvent("engagement", bundle);

                // log event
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
            public void onClick(View v) {
                dialog.dismiss();

            }
        });
        dialog.show();
    }

    /**
     * Renders and watermarks imageRoot exactly as shareViewAsImage does, but passes the bitmap
     * straight to the Facebook ShareDialog in memory instead of through the cache file. Its result
     * comes back through onActivityResult and callbackManager.
     */
    public void shareToFacebook() {

        Bitmap bitmap = Bitmap.createBitmap(imageRoot.getWidth(),
                imageRoot.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawARGB(100, 225, 225, 255);
        imageRoot.draw(canvas);

        Bitmap watermark = BitmapFactory.decodeResource(getResources(), R.drawable.selnezo);

        bitmap = applyWatermark(bitmap, watermark);

        SharePhoto photo = new SharePhoto.Builder()
                .setBitmap(bitmap)
                .build();

        SharePhotoContent content = new SharePhotoContent.Builder()
                .addPhoto(photo)
                .build();

        shareDialog.show(content);
    }

    /**
     * Same request shape and tag as boostPost, posted to the repost endpoint. Only the success
     * message differs.
     */
    public void repostPost(String postId) {
        MyApplication.getInstance().cancelPendingRequests("SEND_POST");
        String url = "https://www.quillnest.example/api/v1/posts/_ID_/repostings".replace("_ID_", postId);

        JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.POST,
                url, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                try {
                    JSONObject resObj = response;

                    if (resObj.getBoolean("error") == false) {

                        String message = "";

                        if (Integer.parseInt(resObj.getString("success")) == 1) {
                            message = "Post successfully reposted!";

                        } else {
                            message = "Something went wrong";
                        }
                        onValue(message);
                    } else {
                        onValue(resObj.getString("message"));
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
                        try {

                            String responseBody = "";

                            responseBody = new String(error.networkResponse.data, "utf-8");
                            JSONObject jsonObject = new JSONObject(responseBody);

                            if (jsonObject.getBoolean("error") == true) {
                                onValue(jsonObject.getString("message"));
                            }

                        } catch (JSONException e) {
                        } catch (UnsupportedEncodingException errorr) {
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

            /**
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

        jsonReq.setRetryPolicy(new DefaultRetryPolicy(5 * 1000,
                2, 2));
        jsonReq.setShouldCache(false);

        MyApplication.getInstance().addToRequestQueue(jsonReq, "SEND_POST");
    }

    /**
     * Shares the cached image.png through the system chooser with a byline and invitation text. It
     * depends on shareImageToApp having just written the file. byline comes from the last
     * onShareClicked.
     */
    public void shareViaChooser() {
        File outputDirectory = new File(getActivity().getCacheDir(), "images");
        File imagePath = new File(outputDirectory, "image.png");

        // The authority must match a FileProvider declared for the app, and the file must sit
        // under a path that provider exposes, or getUriForFile throws IllegalArgumentException.
        Uri contentUri = FileProvider.getUriForFile(getActivity(),
                "io.mi.ra.kee.fileprovider", imagePath);

        if (contentUri != null) {

            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);

            String msg = byline + " on Quillnest app.\n\n";

            share.putExtra(Intent.EXTRA_TEXT, msg + "Join Quillnest - a community for writers, readers and poets. " +
                    "Download the android app today : \n\n https://play.google.com/store/apps/details?id=io.mi.ra.kee&hl=en");

            // Grants the receiving app temporary read access to the content URI. Without it, the
            // target could not open the cached file.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // The MIME type is resolved from the provider instead of being hard-coded.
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
     * Opens the share target picker and logs a generic share event as soon as it appears. Each
     * target copies the caption to the clipboard first, then renders imageRoot, then logs its own
     * medium-specific share event. Every path reads fields filled by onShareClicked.
     */
    public void showShareDialog(final String caption) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_share);

        // log event
        Bundle bundle = new Bundle();
        bundle.putString("method", "share_button");
        bundle.putString("content_type", "image");
        analytics.logEvent("share", bundle);

        ImageButton btnFb = (ImageButton) dialog.findViewById(R.id.btnFacebook);
        btnFb.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                // The clipboard is written before the share starts, so the caption is ready to
                // paste when the target app opens.
                copyCaptionToClipboard("Facebook", caption);
                shareToFacebook();

                // log event
                Bundle bundle = new Bundle();
                bundle.putString("medium", "facebook");
                bundle.putString("content_type", "image");
                analytics.logEvent("share", bundle);

            }
        });

        ImageButton btnInsta = (ImageButton) dialog.findViewById(R.id.btnInstagram);
        btnInsta.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                copyCaptionToClipboard("Instagram", caption);
                shareViewAsImage(imageRoot, "instagram");

                // log event
                Bundle bundle = new Bundle();
                bundle.putString("medium", "instagram");
                bundle.putString("content_type", "image");
                analytics.logEvent("share", bundle);
            }
        });

        ImageButton btnWhat = (ImageButton) dialog.findViewById(R.id.btnWhatsapp);
        btnWhat.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                copyCaptionToClipboard("Whatsapp", caption);
                shareViewAsImage(imageRoot, "whatsapp");

                // log event
                Bundle bundle = new Bundle();
                bundle.putString("medium", "whatsapp");
                bundle.putString("content_type", "image");
                analytics.logEvent("share", bundle);
            }
        });

        LinearLayout saveImage = (LinearLayout) dialog.findViewById(R.id.layoutSaveImage);
        saveImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();

                // Saving does not touch the clipboard and writes to external storage, not to the
                // cache file used by the other targets.
                Bitmap bitmap = captureView(imageRoot);
                Bitmap watermark = BitmapFactory.decodeResource(getResources(), R.drawable.selnezo);

                bitmap = applyWatermark(bitmap, watermark);

                // For example, postIdText "42" gives "Image-42.png". Saving the same post twice
                // therefore hits the "already saved" case in saveImage.
                saveImage(bitmap, "Image" + "-" + postIdText + ".png");

                // log event
                Bundle bundle = new Bundle();
                bundle.putString("medium", "image_gallery");
                bundle.putString("content_type", "image");
                analytics.logEvent("share", bundle);
            }
        });

        LinearLayout btnChooser = (LinearLayout) dialog.findViewById(R.id.layout_others);
        btnChooser.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                copyCaptionToClipboard("Others", caption);
                shareViewAsImage(imageRoot, "others");

                // log event
                Bundle bundle = new Bundle();
                bundle.putString("medium", "others");
                bundle.putString("content_type", "image");
                analytics.logEvent("share", bundle);
            }
        });

        dialog.show();
    }

    /**
     * Shares the cached image with one specific messaging app. getLaunchIntentForPackage returns
     * null when that package is not installed, and the user is then sent to its store listing
     * instead.
     */
    public void shareToWhatsapp() {

        PackageManager pm = getActivity().getPackageManager();
        Intent waIntent = pm.getLaunchIntentForPackage("com.whatsapp");

        if (waIntent != null) {

            File outputDirectory = new File(getActivity().getCacheDir(), "images");
            File imagePath = new File(outputDirectory, "image.png");

            Uri contentUri = FileProvider.getUriForFile(getActivity(),
                    "io.mi.ra.kee.fileprovider", imagePath);

            if (contentUri != null) {
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);

                String msg = byline + " on Quillnest app.\n\n";


                share.putExtra(Intent.EXTRA_TEXT, msg + "Join Quillnest - the most exciting social network for writers, readers and poets. " +
                        "\n\nDownload Quillnest and start writing : \n\n https://play.google.com/store/apps/details?id=io.mi.ra.kee&hl=en");

                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                share.setDataAndType(contentUri, getActivity().getContentResolver().getType(contentUri));
                share.putExtra(Intent.EXTRA_STREAM, contentUri);
                // setPackage limits the send to that one app, so no chooser is shown.
                share.setPackage("com.whatsapp");

                try {
                    startActivity(share);
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "Something went wrong. Please try again later.", Toast.LENGTH_SHORT).show();
                }

            }
        } else {
            // FLAG_ACTIVITY_NEW_TASK is added to the store intent. startActivity is not wrapped in
            // a try, so a device without a store app throws here.
            Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .setData(Uri.parse("market://details?id=com.whatsapp"));
            startActivity(goToMarket);
        }
    }

    /**
     * Shares the cached image through a chooser after checking that the photo app's package is
     * installed, and otherwise opens its store listing. Only the image stream is attached, and the
     * msg string is built but never added to the intent. Failures to start the chooser are
     * swallowed.
     */
    public void shareToInstagram() {

        PackageManager pm = getActivity().getPackageManager();
        Intent instaIntent = pm.getLaunchIntentForPackage("com.instagram.android");

        if (instaIntent != null) {

            File outputDirectory = new File(getActivity().getCacheDir(), "images");
            File imagePath = new File(outputDirectory, "image.png");
            Uri contentUri = FileProvider.getUriForFile(getActivity(),
                    "io.mi.ra.kee.fileprovider", imagePath);

            if (contentUri != null) {

                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.setType("image/*");
                String msg = byline + " on Quillnest app.\n\n";

                share.putExtra(Intent.EXTRA_STREAM, contentUri);

                try {
                    startActivity(Intent.createChooser(share, "Share to"));
                } catch (Exception e) {

                }

            }
        } else {

            Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .setData(Uri.parse("market://details?id=com.instagram.android"));
            startActivity(goToMarket);

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        try {
            // If the host does not implement ValueCallback, callback stays null and onValue
            // silently drops every message.
            callback = (ValueCallback) context;
        } catch (ClassCastException e) {

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Facebook SDK is initialised before the CallbackManager and ShareDialog that depend
        // on it are created.
        FacebookSdk.sdkInitialize(getActivity());
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(getActivity());

        analytics = FirebaseAnalytics.getInstance(getActivity());

        instance = this;
        View rootView = inflater.inflate(R.layout.activity_list_view_post_explore, container, false);

        fab = (FloatingActionButton) rootView.findViewById(R.id.fab);


        if (MyApplication.getInstance().getHelper().getDesignPurchase() != null) {
            if (MyApplication.getInstance().getHelper().getDesignPurchase().equals("1")) {
                featureEnabled = true;
            } else if (MyApplication.getInstance().getHelper().getDesignPurchase().equals("0")) {
                featureEnabled = false;
            }
        } else {
            featureEnabled = false;
        }

        // authToken is captured once here. sendLike and sendUnlike send this copy, while every
        // other request reads getAuthToken() again each time it builds its headers.
        authToken = MyApplication.getInstance().getHelper().getUser().getAuthToken();
        username = MyApplication.getInstance().getHelper().getUser().getUsername();

        // These arguments come from newInstance. listUrl must be set before the posted load below
        // runs.
        listUrl = getArguments().getString("url");

        tag = getArguments().getString("tag");

        prefs = getActivity().getSharedPreferences("SELNEZO", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        feedView = (RecyclerView) rootView.findViewById(R.id.rvFeed);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        feedView.setLayoutManager(linearLayoutManager);

        // The listener's page number goes straight to loadPage, which overwrites this fragment's
        // page counter with it.
        feedView.addOnScrollListener(new EndlessScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                loadPage(page);
            }
        });

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);

        // Posting defers the first load until the layout is attached and running on the UI thread,
        // so setRefreshing(true) actually shows the spinner.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                if (isNetworkAvailable()) {
                    swipeRefresh.setRefreshing(true);
                    loadFeed(listUrl + "?view=list");
                } else {
                    swipeRefresh.setRefreshing(false);
                    onValue("No internet connection");
                    setFabVisibility(View.VISIBLE);
                }
            }
        });

        swipeRefresh.setColorSchemeResources(R.color.style_color_primary);
        // Disabling the layout turns off the pull gesture, and the spinner is then driven only
        // from code.
        swipeRefresh.setEnabled(false);

        // Register to receive messages.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageReceiver,
                new IntentFilter("LocalBroadcast"));


        // The FAB is the only manual retry, and onFabClick decides between a full reload and a
        // single page.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFabClick();
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregister the local broadcast receiver.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);

        // cancel pending request
        MyApplication.getInstance().cancelPendingRequests(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();

        // cancel pending request
        MyApplication.getInstance().cancelPendingRequests(getActivity());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    onValue("Permission granted");

                    showShareDialog(caption);
                } else {

                    onValue("Permission denied");
                }
                return;
            }

        }
    }

}
