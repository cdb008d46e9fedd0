/*
 * Shows one user's posts in a vertical RecyclerView, loaded page by page from a JSON API through
 * Volley, and handles the actions offered on each post. onCreateView builds the views and calls
 * refreshPosts, which runs loadFeed to fetch the first page and create a new FeedAdapter5.
 * Scrolling calls loadPageAt, then loadMorePosts, then loadPostsPage, which appends to that
 * adapter; the fields pageIndex, maxId and lastPostId carry the paging state between these calls.
 * Every page response is written raw to a cache file. Like, unlike and delete responses then patch
 * the cached profile_posts_page_ and feed_page_ files and send local broadcasts. messageReceiver,
 * registered in onResume, reacts to broadcasts from other screens, and user messages go to the
 * host activity through ResultListener.
 */
package app.feed;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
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
import app.feed.adapter.FeedAdapter5;
import app.feed.adapter.HeartItemAnimatorCompat;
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
import io.mi.ra.kee.ui.view.listeners;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * FeedAdapter5 gets this fragment both as its constructor argument and through setListener, so the
 * adapter's item events arrive in the on*Click methods below. The listeners.PostActionListener
 * methods (edit, repost, boost, nominate, report, plagiarism) are called from showContextMenu's
 * buttons.
 */
public class ProfilePostsFragment extends Fragment implements
        FeedAdapter5.FeedActionListener,
        listeners.PostActionListener,
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Gets its layout manager and endless-scroll listener in onCreateView. Gets its adapter only
     * when loadFeed succeeds, so it shows nothing until the first page arrives.
     */
    private RecyclerView feedView;

    /**
     * Read once in onCreateView from the user session. Only sendLike and sendUnlike send this
     * cached value; the other requests read the session again inside getHeaders.
     */
    private String authToken;
    /**
     * Comes from the "url" argument set by newInstance. messageReceiver replaces it after profile
     * or post edits. loadFeed uses it as given, and loadMorePosts appends paging parameters to it.
     */
    private String postsUrl;
    /**
     * Shared by loadFeed, loadPostsPage, fetchCommentsCount, refreshPostLikes and deletePost, and
     * overwritten each time one of them runs. It always refers to the most recently built of these
     * requests.
     */
    private JsonObjectRequest pendingRequest;
    /**
     * Set by parsePosts and parseMorePosts to the id of the last post in the page just parsed.
     * loadMorePosts sends it as page_id for the next page.
     */
    private int lastPostId = 0;
    /**
     * Both are set by onShareClick. postId names the saved gallery file, and postedBy starts the
     * text attached to shared images.
     */
    private String postId, postedBy;
    /**
     * Filled from the text-to-speech response in requestTextToSpeech and read by playAudio as the
     * MediaPlayer data source. It is an empty string when the response has no "url".
     */
    private String audioUrl;
    private String commentsCount;
    /**
     * Replaced with a new instance on every successful loadFeed. loadPostsPage, the like and
     * comment refreshers and the receiver reach the current list through it.
     */
    public app.feed.adapter.FeedAdapter5 adapter;
    /**
     * fab is shown whenever a load fails or the device is offline, and tapping it runs
     * reloadPosts. fabStopAudio is shown while audio plays and hidden by stopAudio.
     */
    private FloatingActionButton fab, fabStopAudio;
    private int isLiked;
    /**
     * A private preferences file that onEditClick and the edit entry in showShareDialog fill with
     * title, body and caption before they open an edit screen.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    MediaPlayer mediaPlayer;
    /**
     * The host activity, when it implements ResultListener. When it does not, onAttach leaves this
     * null and showMessage drops every message.
     */
    ResultListener messageListener;

    private SwipeRefreshLayout swipeRefresh;

    private String likesCount;
    private String caption;
    CallbackManager callbackManager;
    ShareDialog shareDialog;
    /**
     * Formatted "dd-MM-yyyy HH:mm:ss" (day, month, year, 24-hour time, to the second) and stored
     * in cacheStore as the time a page was cached.
     */
    private String cacheTime;
    private String username;

    /**
     * The post view captured for sharing and saving. onShareClick sets it; shareToFacebook,
     * shareViewAsImage calls and the save-to-gallery path draw it.
     */
    private FrameLayout imageRoot;
    /**
     * clickedPosition holds the post id from onShareClick and is passed to findItemById.
     * selectedPosition is the adapter position from onMoreClick that deletePost removes. maxId is
     * the first post id of the first page, sent as max_id on every later page request.
     */
    private int clickedPosition, selectedPosition, maxId;
    /**
     * Set by onShareClick by comparing the post owner's name with the session name. It picks the
     * share layout that has the extra edit entry.
     */
    private boolean isOwnPost = false;
    /**
     * The application helper; it stores the cache time for the first page and for each later page.
     */
    private PreferenceStore cacheStore;
    /**
     * The list parsed by the latest successful loadFeed and handed to the adapter it builds.
     */
    public List<Post> posts = new ArrayList<>();
    /**
     * Rebuilt by sendLike, sendUnlike, deletePost, nominatePost and repostPost just before each
     * request. If building the JSON throws, the catch only logs, so the field keeps the previous
     * call's body, or null on the first call.
     */
    private org.json.JSONObject requestBody;
    private FirebaseAnalytics analytics;
    /**
     * 0 while the first page loads. loadPostsPage raises it, its error handler lowers it, and
     * refreshFeed and messageReceiver reset it.
     */
    private int pageIndex = 0;
    private String logTag = ProfilePostsFragment.class.getSimpleName();
    /**
     * Gates playMusicalPost. requestTextToSpeech sets it false, and it becomes true again through
     * stopAudio, the request's error paths or the player's error listener, so a second tap while
     * audio is loading or playing does nothing.
     */
    private boolean audioReady = true;
    /**
     * Holds the dialog from the latest showProgress so that dismissProgress can close it.
     */
    private ProgressDialog progressDialog;

    /**
     * Posts a like for postId. On a success payload it broadcasts the change and sets is_liked and
     * increments likes_count in every cached page that holds the post. The server's "message" is
     * shown on an error payload. Sent under the tag "LIKE", which likePost cancels before calling
     * this.
     */
    private void sendLike(String url, final String postId) {

        try {
            // Built by string concatenation: post_id is quoted as a string, and username and photo
            // are the session's name and email placed between quotes without escaping. For
            // example, post 42 by user 7 gives {"post_id": "42", "primary_user_id": 7, ...}.
            requestBody = new org.json.JSONObject("{\"post_id\": \""
                    + postId + "\", \"primary_user_id\": "
                    + MyApplication.getInstance().getHelper().getUserSession().getUserId()
                    + ", \"username\": " + "\"" +
                    MyApplication.getInstance().getHelper().getUserSession().getName()
                    + "\", \"photo\": \"" + MyApplication.getInstance().getHelper().getUserSession().getEmail() + "\" }");
        } catch (org.json.JSONException e) {
            Log.d("like_test", e.toString());
        }

        Log.d("like_test", requestBody.toString());

        // A POST with the JSON body. Both listeners run on the main thread, so they can touch the
        // adapter and show messages directly.
        JsonObjectRequest like = new JsonObjectRequest(Request.Method.POST, url, requestBody, new Response.Listener<org.json.JSONObject>() {
            @Override
            public void onResponse(org.json.JSONObject response) {

                if (response != null) {
                    try {
                        // A response counts as a success only when "error" is false and "success"
                        // equals 1. Any other success value does nothing and shows no message.
                        if (!response.getBoolean("error")) {
                            if (response.getInt("success") == 1) {
                                // The broadcast goes out before the cache files are edited, so
                                // other screens are told even if the cache update below throws.
                                broadcastPostLiked(postId);

                                // update the post in the cached pages and store them again
                                for (int i = 0; i <= 20; i++) {
                                    // Checks this profile's page files 0 through 20 inclusive and
                                    // the feed_page_ files 0 through 10. A
                                    // page that was never written reads as null and is skipped.
                                    // postId must parse as an int, otherwise Integer.valueOf
                                    // throws and the catch below ends the whole update.
                                    if (readCacheFile("profile_posts_page_" + String.valueOf(i)) != null) {
                                        // Checks profile_posts_page_0 through
                                        // profile_posts_page_20. A page that was never written
                                        // reads as null and is skipped; each remaining page is
                                        // read a second time here for parsing. postId must parse
                                        // as an int, or Integer.valueOf throws into the catch
                                        // below.
                                        org.json.JSONObject cacheObj = new org.json.JSONObject(readCacheFile("profile_posts_page_" + String.valueOf(i)));
                                        markCachedPostLiked(cacheObj, Integer.valueOf(postId), i, "profile_posts_page_");
                                    }
                                }

                                // The same update is applied to feed_page_0 through feed_page_10,
                                // the range that deletePost and sendUnlike also scan.
                                for (int i = 0; i <= 10; i++) {
                                    if (readCacheFile("feed_page_" + String.valueOf(i)) != null) {
                                        org.json.JSONObject cacheObj = new org.json.JSONObject(readCacheFile("feed_page_" + String.valueOf(i)));
                                        markCachedPostLiked(cacheObj, Integer.valueOf(postId), i, "feed_page_");
                                    }
                                }
                            }
                        } else {
                            // With "error" true, the server's own message is passed to the host
                            // activity.
                            showMessage(response.getString("message"));
                        }
                    } catch (Exception e) {
                        // Any exception from parsing or from the cache edits ends here, and the
                        // pages not yet visited stay unchanged.
                        e.printStackTrace();
                    }
                }
                List<Post> posts = ProfilePostsFragment.this.posts;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Same error mapping as the other requests: when the failure carries an HTTP body,
                // it is decoded as UTF-8 JSON and its "message" is shown if "error" is true. When
                // there is no body, the Volley error class picks a fixed text. A body that is not
                // JSON shows nothing.
                if (error != null) {
                    if (error.networkResponse != null) {

                        String errorResponse = null;
                        try {
                            // Decodes the raw bytes of the error body. Both exceptions that can
                            // follow are swallowed, so nothing is shown in that case.
                            errorResponse = new String(error.networkResponse.data, "utf-8");
                            org.json.JSONObject errorJson = new org.json.JSONObject(errorResponse);

                            if (errorJson.getBoolean("error")) {
                                showMessage(errorJson.getString("message"));
                            }

                        } catch (org.json.JSONException e) {

                        } catch (UnsupportedEncodingException uue) {

                        }
                    } else {
                        // These checks run in order, and the first matching class wins. An error
                        // matching none of them shows nothing.
                        if (error instanceof NetworkError) {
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
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // The token read in onCreateView goes in "authtoken" and the helper's API value in
                // "authapi"; both are added to every attempt of this request.
                Map<String, String> params = new HashMap<String, String>();
                params.put("authtoken", authToken);
                params.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return params;
            }
        };

        // Turns off Volley's response cache for this request, so a repeated like is always sent to
        // the server.
        like.setShouldCache(false);
        // Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(like, "LIKE");
    }

    /**
     * Fetches one post and writes its comments_count into the matching adapter item.
     * messageReceiver calls it when another screen broadcasts "postComment".
     */
    private void fetchCommentsCount(String url, final String postId) {
        // Adds the parameters as an encoded query. For post "42" and user 7 the URL gains
        // ?post_id=42&primary_user_id=7.
        Uri.Builder builder = Uri.parse(url).buildUpon();
        builder.appendQueryParameter("post_id", postId);
        builder.appendQueryParameter("primary_user_id", String.valueOf(MyApplication.getInstance().getHelper().getUserSession().getUserId()));

        // Stored in pendingRequest, replacing whatever request that field held before.
        pendingRequest = new JsonObjectRequest(Request.Method.GET, builder.toString(), new Response.Listener<org.json.JSONObject>() {
            @Override
            public void onResponse(org.json.JSONObject response) {
                if (response != null) {
                    try {
                        // Parsing json
                        commentsCount = getCommentsCount(response);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // commentsCount is a field, so this check sees the value left by the most recent
                // successful parse. It is null only when the server answered with "error" true.
                if (commentsCount != null) {
                    if (adapter != null) {
                        // setItemText looks the item up by post id, so the change applies to
                        // whichever row shows that post; postId must be numeric for
                        // Integer.valueOf.
                        adapter.setItemText(Integer.valueOf(postId), commentsCount);
                        adapter.notifyDataSetChanged();
                    }

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (error != null) {
                    if (error.networkResponse != null) {

                        String errorResponse = null;
                        try {
                            errorResponse = new String(error.networkResponse.data, "utf-8");
                            org.json.JSONObject errorJson = new org.json.JSONObject(errorResponse);

                            if (errorJson.getBoolean("error")) {
                                showMessage(errorJson.getString("message"));
                            }

                        } catch (org.json.JSONException e) {

                        } catch (UnsupportedEncodingException uue) {

                        }
                    } else {
                        if (error instanceof NetworkError) {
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
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                params.put("authtoken", MyApplication.getInstance().getHelper().getUserSession().getFirstName());

                return params;
            }
        };

        // 5000 ms first timeout, 2 retries, backoff multiplier 2. Volley raises the timeout by
        // timeout times multiplier after each failure, so the attempts wait 5 s, then 15 s, then
        // 45 s.
        pendingRequest.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                2,
                2));

        pendingRequest.setShouldCache(false);
        // The "USER_POST_LIST" tag lets messageReceiver cancel an earlier comments or likes
        // refresh before it starts a new one.
        MyApplication.getInstance().addToRequestQueue(pendingRequest, "USER_POST_LIST");
    }

    /**
     * Deletes postId on the server. On success it removes the row at selectedPosition, broadcasts
     * "postDeleted" and removes the post from every cached page. Reached only through
     * showDeleteDialog.
     */
    private void deletePost(String url, final String postId) {

        try {
            // Unlike sendLike, post_id is written here as a bare number, so postId must be numeric
            // or the JSON parse fails and the previous requestBody is sent.
            requestBody = new org.json.JSONObject("{\"post_id\": "
                    + postId + ", \"primary_user_id\": "
                    + MyApplication.getInstance().getHelper().getUserSession().getUserId()
                    + " }");
        } catch (org.json.JSONException e) {
            Log.d("like_test", e.toString());
        }

        pendingRequest = new JsonObjectRequest(Request.Method.POST, url, requestBody, new Response.Listener<org.json.JSONObject>() {
            @Override
            public void onResponse(org.json.JSONObject response) {
                Log.d("post_delete_test", response.toString());
                if (response != null) {
                    try {
                        if (!response.getBoolean("error")) {
                            // The same success rule as sendLike: "error" false and "success" equal
                            // to 1.
                            if (response.getInt("success") == 1) {
                                showMessage("Post deleted");
                                // Removes by position, not by id. selectedPosition comes from the
                                // most recent onMoreClick, which opened the menu that led to this
                                // delete.
                                adapter.removeItemAt(selectedPosition);
                                adapter.notifyDataSetChanged();
                                // The broadcast uses the message "postDeleted"; this fragment's
                                // own receiver handles "postDeletedUserPost" instead, so the
                                // removal above is the only local change.
                                broadcastPostDeleted(postId);

                                // remove the post from the cached pages and store them again
                                for (int i = 0; i <= 10; i++) {
                                    // The post is removed from the feed_page_ files first and then
                                    // from this profile's pages, using the same ranges as
                                    // the like updates.
                                    if (readCacheFile("feed_page_" + String.valueOf(i)) != null) {
                                        // The feed_page_ files 0 through 10 are edited first, then
                                        // the profile pages. A post appears once per page and
                                        // removePostFromCache rewrites each page file it changes.
                                        org.json.JSONObject cacheObj = new org.json.JSONObject(readCacheFile("feed_page_" + String.valueOf(i)));
                                        removePostFromCache(cacheObj, Integer.valueOf(postId), i, "feed_page_");
                                    }
                                }

                                // profile_posts_page_0 through 20 matches the pages loadPostsPage
                                // is allowed to cache.
                                for (int i = 0; i <= 20; i++) {
                                    if (readCacheFile("profile_posts_page_" + String.valueOf(i)) != null) {
                                        org.json.JSONObject cacheObj = new org.json.JSONObject(readCacheFile("profile_posts_page_" + String.valueOf(i)));
                                        removePostFromCache(cacheObj, Integer.valueOf(postId), i, "profile_posts_page_");
                                    }
                                }
                            }

                        } else {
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
                // Same error mapping as in sendLike.
                if (error != null) {
                    if (error.networkResponse != null) {

                        String errorResponse = null;
                        try {
                            errorResponse = new String(error.networkResponse.data, "utf-8");
                            org.json.JSONObject errorJson = new org.json.JSONObject(errorResponse);

                            if (errorJson.getBoolean("error")) {
                                showMessage(errorJson.getString("message"));
                            }

                        } catch (org.json.JSONException e) {

                        } catch (UnsupportedEncodingException uue) {

                        }
                    } else {
                        if (error instanceof NetworkError) {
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
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                params.put("authtoken", MyApplication.getInstance().getHelper().getUserSession().getFirstName());

                return params;
            }
        };

        // Queued without a tag, so neither the "LIKE" nor the "USER_POST_LIST" cancellations touch
        // it.
        pendingRequest.setShouldCache(false);
        // Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(pendingRequest);
    }

    /**
     * Re-reads one post's is_liked and likes_count from the server and applies them to the adapter
     * through updateLikesFromResponse. messageReceiver calls it for the "postLikeList" list
     * message.
     */
    private void refreshPostLikes(String url, final String postId) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        builder.appendQueryParameter("post_id", postId);
        builder.appendQueryParameter("primary_user_id", String.valueOf(MyApplication.getInstance().getHelper().getUserSession().getUserId()));

        pendingRequest = new JsonObjectRequest(Request.Method.GET, builder.toString(), new Response.Listener<org.json.JSONObject>() {
            @Override
            public void onResponse(org.json.JSONObject response) {
                // Exceptions thrown while parsing are only printed, so the adapter keeps its old
                // like state.
                if (response != null) {
                    try {
                        // Parsing json
                        updateLikesFromResponse(response, postId);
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

                        String errorResponse = null;
                        try {
                            errorResponse = new String(error.networkResponse.data, "utf-8");
                            org.json.JSONObject errorJson = new org.json.JSONObject(errorResponse);

                            if (errorJson.getBoolean("error")) {
                                showMessage(errorJson.getString("message"));
                            }

                        } catch (org.json.JSONException e) {

                        } catch (UnsupportedEncodingException uue) {

                        }
                    } else {
                        if (error instanceof NetworkError) {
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
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                params.put("authtoken", MyApplication.getInstance().getHelper().getUserSession().getFirstName());

                return params;
            }
        };

        // Same retry schedule as fetchCommentsCount: attempts of 5 s, 15 s and 45 s.
        pendingRequest.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                2,
                2));

        pendingRequest.setShouldCache(false);
        // Shares the "USER_POST_LIST" tag with fetchCommentsCount, so cancelling that tag drops
        // both kinds of refresh.
        MyApplication.getInstance().addToRequestQueue(pendingRequest, "USER_POST_LIST");
    }

    /**
     * Mirror of sendLike for removing a like. The body carries only post_id and primary_user_id,
     * and on success the cached pages get is_liked 0 and one like fewer.
     */
    private void sendUnlike(String url, final String postId) {
        try {
            // post_id is a bare number here, as in deletePost.
            requestBody = new org.json.JSONObject("{\"post_id\": "
                    + postId + ", \"primary_user_id\": "
                    + MyApplication.getInstance().getHelper().getUserSession().getUserId()
                    + " }");
        } catch (org.json.JSONException e) {
            Log.d("unlike_test", e.toString());
        }

        Log.d("unlike_test", requestBody.toString());

        JsonObjectRequest unlike = new JsonObjectRequest(Request.Method.POST, url, requestBody, new Response.Listener<org.json.JSONObject>() {
            @Override
            public void onResponse(org.json.JSONObject response) {

                if (response != null) {
                    try {
                        if (!response.getBoolean("error")) {
                            if (response.getInt("success") == 1) {
                                // Sends the same "postLike" broadcast that sendLike sends;
                                // receivers cannot tell a like from an unlike by the message
                                // alone.
                                broadcastPostLiked(postId);
                                // update the post in the cached pages and store them again
                                for (int i = 0; i <= 20; i++) {
                                    // Profile pages 0 through 20 and then feed pages 0 through 10
                                    // are scanned, the same ranges as in sendLike.
                                    if (readCacheFile("profile_posts_page_" + String.valueOf(i)) != null) {
                                        org.json.JSONObject cacheObj = new org.json.JSONObject(readCacheFile("profile_posts_page_" + String.valueOf(i)));
                                        markCachedPostUnliked(cacheObj, Integer.valueOf(postId), i, "profile_posts_page_");
                                    }
                                }

                                // A failure in an earlier page skips these feed pages, because
                                // both loops share the catch below.
                                for (int i = 0; i <= 10; i++) {
                                    if (readCacheFile("feed_page_" + String.valueOf(i)) != null) {
                                        org.json.JSONObject cacheObj = new org.json.JSONObject(readCacheFile("feed_page_" + String.valueOf(i)));
                                        markCachedPostUnliked(cacheObj, Integer.valueOf(postId), i, "feed_page_");
                                    }
                                }
                            }
                        } else {
                            showMessage(response.getString("message"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                List<Post> posts = ProfilePostsFragment.this.posts;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Same error mapping as in sendLike.
                if (error != null) {
                    if (error.networkResponse != null) {

                        String errorResponse = null;
                        try {
                            errorResponse = new String(error.networkResponse.data, "utf-8");
                            org.json.JSONObject errorJson = new org.json.JSONObject(errorResponse);

                            if (errorJson.getBoolean("error")) {
                                showMessage(errorJson.getString("message"));
                            }

                        } catch (org.json.JSONException e) {

                        } catch (UnsupportedEncodingException uue) {

                        }
                    } else {
                        if (error instanceof NetworkError) {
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
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                // Uses the token cached in onCreateView, like sendLike.
                params.put("authtoken", authToken);
                params.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return params;
            }
        };

        unlike.setShouldCache(false);
        // Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(unlike, "UNLIKE");
    }

    /**
     * Sends on the local action "LocalBroadcast" with message "postDeleted" and the post id as a
     * string. Only receivers inside this app process can get it.
     */
    private void broadcastPostDeleted(String postId) {
        Intent broadcastIntent = new Intent("LocalBroadcast");
        broadcastIntent.putExtra("message", "postDeleted");
        broadcastIntent.putExtra("post_id", postId);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(broadcastIntent);
    }

    /**
     * message_list "none" matches no branch of this fragment's receiver, which reacts only to
     * "postLikeList", so this fragment does not refresh itself from its own like.
     */
    private void broadcastPostLiked(String postId) {
        Intent broadcastIntent = new Intent("LocalBroadcast");
        broadcastIntent.putExtra("message", "postLike");
        broadcastIntent.putExtra("message_list", "none");
        broadcastIntent.putExtra("post_id", postId);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(broadcastIntent);
    }

    /**
     * Used once from onCreateView. When online it loads the first page with the spinner on; when
     * offline it shows the reload button so the user can retry.
     */
    private void refreshPosts() {

        if (isNetworkAvailable()) {

            // making fresh posts request and getting json
            swipeRefresh.setRefreshing(true);
            // loadFeed also sets the spinner itself, so this earlier call only shows it slightly
            // sooner.
            loadFeed(postsUrl);
        } else {

            // Offline: nothing is loaded, and fab becomes the only way to retry.
            swipeRefresh.setRefreshing(false);
            showMessage("No internet connection");
            setFabVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the next-page URL from the paging state and hands it to loadPostsPage. When offline
     * it shows the reload button instead and leaves pageIndex unchanged.
     */
    private void loadMorePosts() {

        if (isNetworkAvailable()) {

            // fetching data
            String url = postsUrl + "&max_id=" + maxId + "&page_id=" + this.lastPostId;
            // Parameters are joined with "&", which presumes postsUrl already has a query part.
            // With maxId 120 and lastPostId 101 the URL ends "&max_id=120&page_id=101", and
            // loadPostsPage then adds primary_user_id.
            loadPostsPage(url);
            Log.d("postsload", postsUrl + "&max_id=" + maxId + "&page_id=" + this.lastPostId);

        } else {

            setFabVisibility(View.VISIBLE);
            showMessage("No internet connection");
        }
    }

    // removes a post detail from cache and saves the edited cache data
    private void removePostFromCache(org.json.JSONObject mFeedPageObj, int postId, int pageNo, String type) {
        org.json.JSONArray postsArray = mFeedPageObj.getJSONArray("posts");
        if (postsArray != null) {
            for (int i = 0; i < postsArray.length(); i++) {
                org.json.JSONObject postObj = postsArray.getJSONObject(i);
                if (postObj != null) {
                    // post_id is read as text and parsed, so a missing or non-numeric id throws
                    // NumberFormatException to the caller.
                    if (Integer.parseInt(postObj.optString("post_id")) == postId) {

                        if (Build.VERSION.SDK_INT >= 19) {
                            // JSONArray.remove exists only from API 19, hence the version check;
                            // older devices rebuild the array without index i through
                            // removeJsonItem.
                            mFeedPageObj.getJSONArray("posts").remove(i);
                        } else {
                            // remove post with id from posts array using helper method
                            mFeedPageObj.put("posts", removeJsonItem(mFeedPageObj.getJSONArray("posts"), i));
                        }


                        // write data to cache again.
                        try {
                            // The whole page is rewritten after each match, using the same file
                            // name it was read from.
                            writeCache(mFeedPageObj.toString(), type + pageNo);
                        } catch (IOException e) {
                            Log.d("cache_data", e.toString());
                        }
                    }
                }
            }
        }
    }

    // makes is_liked 1 for the post
    private void markCachedPostLiked(org.json.JSONObject mFeedPageObj, int postId, int pageNo, String type) {
        org.json.JSONArray postsArray = mFeedPageObj.getJSONArray("posts");
        if (postsArray != null) {
            for (int i = 0; i < postsArray.length(); i++) {
                org.json.JSONObject postObj = postsArray.getJSONObject(i);
                if (postObj != null) {
                    // Matches by numeric post id; an entry with an empty or non-numeric post_id
                    // throws out of the whole scan.
                    if (Integer.parseInt(postObj.optString("post_id")) == postId) {
                        Log.d("cache_data", "Found post with post id : " + postId + " in cache with page no. : " + pageNo + " editing is_liked to 1");
                        // The stored values are numbers. optString turns them back into text, so
                        // later reads through Integer.parseInt(optString(...)) still work.
                        postObj.put("is_liked", 1);
                        // optString returns an empty string rather than null for a missing key. In
                        // that case Integer.valueOf("") throws NumberFormatException to the
                        // caller.
                        if (postObj.optString("likes_count") != null) {
                            int likesCount = Integer.valueOf(postObj.optString("likes_count"));
                            // Example: a cached likes_count of "4" is stored as 5.
                            postObj.put("likes_count", likesCount + 1);
                        }
                        // write data to cache again.
                        try {
                            writeCache(mFeedPageObj.toString(), type + pageNo);
                        } catch (IOException e) {
                            Log.d("cache_data", e.toString());
                        }
                    }
                }
            }
        }
    }

    // makes is_liked 0 for the post
    private void markCachedPostUnliked(org.json.JSONObject mFeedPageObj, int postId, int pageNo, String type) {

        org.json.JSONArray postsArray = mFeedPageObj.getJSONArray("posts");
        if (postsArray != null) {
            for (int i = 0; i < postsArray.length(); i++) {
                org.json.JSONObject postObj = postsArray.getJSONObject(i);
                if (postObj != null) {
                    if (Integer.parseInt(postObj.optString("post_id")) == postId) {
                        Log.d("cache_data", "Found post with post id : " + postId + " in cache with page no. : " + pageNo + " editing is_liked to 0");
                        postObj.put("is_liked", 0);
                        if (postObj.optString("likes_count") != null) {
                            int tempLikesCount = Integer.valueOf(postObj.optString("likes_count"));
                            // The count is only lowered when above zero, so a cached 0 stays 0 and
                            // never goes negative.
                            if (tempLikesCount > 0) {
                                tempLikesCount = tempLikesCount - 1;
                                postObj.put("likes_count", tempLikesCount);
                            }
                        }
                        // write data to cache again.
                        try {
                            writeCache(mFeedPageObj.toString(), type + pageNo);
                        } catch (IOException e) {
                            Log.d("cache_data", e.toString());
                        }
                    }
                }
            }
        }
    }

    /**
     * The fab's click action. With no extra pages loaded (pageIndex 0) it clears the list and
     * reloads page one; otherwise it retries the page that failed.
     */
    private void reloadPosts() {
        if (isNetworkAvailable()) {
            setFabVisibility(View.GONE);
            // reload from the first page, or from the current page if more pages were loaded
            if (pageIndex == 0) {
                // refreshFeed clears the adapter before loading, so the list starts empty again.
                refreshFeed();
            } else {
                // Example: after pages 1 and 2 load, pageIndex is 2. loadPageAt(2) then requests
                // the next page with the stored max_id and page_id.
                loadPageAt(pageIndex);
            }
        } else {
            setFabVisibility(View.VISIBLE);
            showMessage("No internet connection");
        }


    }

    /**
     * Returns false as soon as one permission is not granted. It returns true when all are
     * granted, when the array is empty, or when context or permissions is null.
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
     * Returns false while the fragment is not attached (getActivity() is null) as well as when
     * there is no connected network.
     */
    private boolean isNetworkAvailable() {
        boolean available = false;
        if (getActivity() != null) {
            NetworkInfo activeNetworkInfo = ((ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE))
                    .getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                available = true;
            }
        }
        return available;
    }

    /**
     * The only way the "url" argument gets set; onCreateView reads it with getArguments(), which
     * would be null for a fragment built with the plain constructor.
     */
    public static ProfilePostsFragment newInstance(String url) {
        ProfilePostsFragment fragment = new ProfilePostsFragment();

        Bundle args = new Bundle();
        args.putString("url", url);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Turns a first-page response into Post objects and records maxId and lastPostId. Returns an
     * empty list when "error" is true (after showing the message) or when "success" is not 1.
     */
    private List<Post> parsePosts(org.json.JSONObject response) throws org.json.JSONException {
        List<Post> pList = new ArrayList<>();

        // Parsing json
        if (!response.getBoolean("error")) {
            if (response.getInt("success") == 1) {
                org.json.JSONArray posts = response.getJSONArray("posts");

                // Reads the first post's id, so an empty "posts" array throws JSONException here.
                // loadFeed catches it and builds no adapter.
                maxId = Integer.parseInt(posts.getJSONObject(0).optString("post_id"));

                // Each entry must carry a "user" object and numeric user_id, post_id, text_color,
                // bg_color, text_align, text_size, is_liked and text_bg_color as text, or parsing
                // stops with an exception.
                for (int i = 0; i < posts.length(); i++) {
                    org.json.JSONObject postsObj = posts.getJSONObject(i);
                    org.json.JSONObject userObj = (posts.getJSONObject(i)).getJSONObject("user");
                    // The author account is built from the nested "user" object.
                    Account acc = new Account(userObj.optString("username"), Integer.parseInt(userObj.optString("user_id")), userObj.optString("photo"));
                    Post p = new Post(postsObj.optString("title"),
                            postsObj.optString("body"),
                            postsObj.optString("timestamp"),
                            Integer.parseInt(postsObj.optString("post_id")),
                            postsObj.optString("caption"),
                            postsObj.optString("comment_view_text"),
                            acc,
                            Integer.parseInt(postsObj.optString("text_color")),
                            Integer.parseInt(postsObj.optString("bg_color")),
                            Integer.parseInt(postsObj.optString("text_align")),
                            Integer.parseInt(postsObj.optString("text_size")),
                            postsObj.optString("text_font"),
                            Integer.parseInt(postsObj.optString("is_liked")),
                            postsObj.optString("likes_count"),
                            postsObj.optString("comments_count"),
                            postsObj.optString("background_image_url"),
                            postsObj.optString("background_image_id")
                    );

                    // The Post setters get these fields as written. onEditClick and
                    // showShareDialog later read getSlug() and refuse to edit when it equals
                    // "true".
                    p.setSlug(postsObj.optString("reposted"));
                    p.setHint(postsObj.optString("language"));
                    p.setFontName(postsObj.optString("reposts_count"));

                    // text_bg_color must be numeric text; its value is stored through setViews.
                    p.setViews(Integer.parseInt(postsObj.optString("text_bg_color")));

                    // optString gives an empty string when "unsplash_photo" is missing. In that
                    // case a placeholder with four empty strings is attached, so later calls to
                    // getAuthor() in onEditClick find an object.
                    if (!postsObj.optString("unsplash_photo").toString().equals("")) {
                        org.json.JSONObject unsplashObj = (posts.getJSONObject(i)).getJSONObject("unsplash_photo");
                        UnsplashPhoto unsplashPhoto = new UnsplashPhoto(unsplashObj.optString("unsplash_id"), unsplashObj.optString("photo_link"), unsplashObj.optString("photographer_name"), unsplashObj.optString("photographer_link"));
                        p.setAuthor(unsplashPhoto);
                    } else {
                        UnsplashPhoto unsplashPhoto = new UnsplashPhoto("", "", "", "");
                        p.setAuthor(unsplashPhoto);
                    }

                    // adding post to posts array
                    pList.add(p);

                    // Overwritten for every entry, so after the loop it holds the id of the last
                    // post in the page, which becomes page_id for the next request.
                    lastPostId = postsObj.getInt("post_id");

                }
            }
        } else {
            // With "error" true nothing is parsed and the empty list is returned.
            showMessage(response.getString("message"));
        }

        return pList;

    }

    /**
     * Same parsing as parsePosts for later pages, except that maxId is left at the value from the
     * first page so every later request sends the same max_id.
     */
    private List<Post> parseMorePosts(org.json.JSONObject response) throws org.json.JSONException {
        List<Post> pList = new ArrayList<>();
        Log.d("postsload", response.toString());

        // Parsing json
        if (!response.getBoolean("error")) {
            if (response.getInt("success") == 1) {
                org.json.JSONArray posts = response.getJSONArray("posts");

                // The same field requirements as in parsePosts apply to every entry.
                for (int i = 0; i < posts.length(); i++) {

                    org.json.JSONObject postsObj = posts.getJSONObject(i);
                    org.json.JSONObject userObj = (posts.getJSONObject(i)).getJSONObject("user");
                    Account acc = new Account(userObj.optString("username"), Integer.parseInt(userObj.optString("user_id")), userObj.optString("photo"));

                    Post p = new Post(postsObj.optString("title"),
                            postsObj.optString("body"),
                            postsObj.optString("timestamp"),
                            Integer.parseInt(postsObj.optString("post_id")),
                            postsObj.optString("caption"),
                            postsObj.optString("comment_view_text"),
                            acc,
                            Integer.parseInt(postsObj.optString("text_color")),
                            Integer.parseInt(postsObj.optString("bg_color")),
                            Integer.parseInt(postsObj.optString("text_align")),
                            Integer.parseInt(postsObj.optString("text_size")),
                            postsObj.optString("text_font"),
                            Integer.parseInt(postsObj.optString("is_liked")),
                            postsObj.optString("likes_count"),
                            postsObj.optString("comments_count"),
                            postsObj.optString("background_image_url"),
                            postsObj.optString("background_image_id")
                    );


                    p.setSlug(postsObj.optString("reposted"));

                    p.setHint(postsObj.optString("language"));
                    p.setFontName(postsObj.optString("reposts_count"));

                    p.setViews(Integer.parseInt(postsObj.optString("text_bg_color")));

                    if (!postsObj.optString("unsplash_photo").toString().equals("")) {
                        org.json.JSONObject unsplashObj = (posts.getJSONObject(i)).getJSONObject("unsplash_photo");
                        UnsplashPhoto unsplashPhoto = new UnsplashPhoto(unsplashObj.optString("unsplash_id"), unsplashObj.optString("photo_link"), unsplashObj.optString("photographer_name"), unsplashObj.optString("photographer_link"));
                        p.setAuthor(unsplashPhoto);
                    } else {
                        UnsplashPhoto unsplashPhoto = new UnsplashPhoto("", "", "", "");
                        p.setAuthor(unsplashPhoto);
                    }

                    // adding post to posts array
                    pList.add(p);

                    // Advances the page_id cursor to the last post of this page.
                    lastPostId = postsObj.getInt("post_id");


                }

            }
        } else {
            showMessage(response.getString("message"));
        }

        return pList;

    }

    /**
     * Returns the "comments_count" text of the "posts" object, or null after showing the server
     * message when "error" is true.
     */
    private String getCommentsCount(org.json.JSONObject response) throws org.json.JSONException {

        String cCount;

        // Parsing json
        if (!response.getBoolean("error")) {

            // optJSONObject returns null when "posts" is missing or not an object, so the next
            // line would throw; fetchCommentsCount catches that.
            org.json.JSONObject postsObj = response.optJSONObject("posts");
            cCount = postsObj.optString("comments_count");


        } else {

            showMessage(response.getString("message"));
            cCount = null;
        }

        return cCount;

    }

    /**
     * Reads is_liked and likes_count for one post and pushes both into the adapter row for postId.
     * Exceptions go to refreshPostLikes' catch.
     */
    private void updateLikesFromResponse(org.json.JSONObject response, String postId) throws org.json.JSONException {

        // Parsing json
        if (!response.getBoolean("error")) {

            // isLiked and likesCount are fields, so they keep the last values read here.
            org.json.JSONObject postObj = response.optJSONObject("posts");
            isLiked = Integer.parseInt(postObj.optString("is_liked"));
            likesCount = postObj.optString("likes_count");

            // optString never returns null, so this check passes whenever the response reached
            // this line.
            if (likesCount != null) {
                adapter.updateLikeState(Integer.valueOf(postId), likesCount, isLiked);
                adapter.notifyDataSetChanged();
            }


        } else {
            showMessage(response.getString("message"));
        }
    }

    // playing text to speech audio
    private void playAudio() {
        showProgress("Please wait while we play your musical poetry");
        // A new player is created on each call. stopAudio and onStop release the previous one and
        // null the field.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            mediaPlayer.setDataSource(audioUrl);
            // prepareAsync returns at once; playback starts from the prepared listener below.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            dismissProgress();
            stopAudio();
            return;
        }

        // When preparation ends, playback starts, the stop button appears and the progress dialog
        // closes.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mediaPlayer.start();
                fabStopAudio.setVisibility(View.VISIBLE);
                dismissProgress();
            }
        });

        // Natural end of the track runs stopAudio, which releases the player, sets audioReady and
        // hides the stop button.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                stopAudio();
            }
        });

        // On a player error the dialog closes and a new request is allowed again.
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                dismissProgress();
                audioReady = true;
                // Returning false tells MediaPlayer the error was not handled, so it goes on to
                // call the completion listener, which runs stopAudio.
                return false;
            }
        });

    }

    // helper method to remove json item from json array by index
    public static org.json.JSONArray removeJsonItem(org.json.JSONArray jarray, int pos) {

        // pos must lie from 0 to length minus 1; for a three-element array, pos 3 or -1 throws
        // IndexOutOfBoundsException.
        if (pos < 0 || pos > jarray.length() - 1) {
            throw new IndexOutOfBoundsException();
        }
        org.json.JSONArray Njarray = new org.json.JSONArray();
        int l = jarray.length();

        // Copies the elements in order, so the items after pos each move down by one index.
        for (int i = 0; i < l; i++) {

            if (i != pos)
                Njarray.put(jarray.get(i));
        }

        return Njarray;
    }

    /**
     * Cleans title, caption and body, requests a generated audio track for them and plays the
     * returned URL. Only playMusicalPost calls it, and only while audioReady is true.
     */
    private void requestTextToSpeech(String title, String text, String caption, String postId) {
        audioUrl = "";
        // Blocks further requests until the response, an error or stopAudio sets audioReady back
        // to true.
        audioReady = false;
        showMessage("Playing musical post");

        // A part whose trimmed text is "none" in any letter case is treated as empty. The escaping
        // does not change that word, so this is a plain comparison.
        if (org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(title.trim()).equalsIgnoreCase("none"))
            title = "";
        else {
            // After HTML entities are decoded and the text trimmed, every character other than a
            // space, period, right single quote, apostrophe, question mark, comma, ASCII letter or
            // digit becomes a space. "Rain &amp; sun!" becomes "Rain   sun ".
            title = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(title).trim().replaceAll("[^ .\u2019'?,a-zA-Z0-9]", " ");
        }

        if (org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(caption.trim()).equalsIgnoreCase("none"))
            caption = "";
        else {
            // strip hashtags and mentions
            caption = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(caption)
                    .replaceAll("(\\#[a-zA-Z0-9_]+\\b)|(\\@[a-zA-Z0-9_]+\\b)", "");

            // Hashtags and mentions, a # or @ followed by letters, digits or underscores, have
            // already been removed from the caption at this point.
            Log.d("nohashtag", caption);
            // The trim runs before the replacement, so a caption ending in "!" keeps a trailing
            // space.
            caption = caption.trim().replaceAll("[^ .\u2019'?,a-zA-Z0-9]", " ");
            countChars(caption);
        }

        // The body gets the same entity decoding and character filtering as the title.
        if (!org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(text.trim()).equalsIgnoreCase("none")) {
            text = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(text).trim().replaceAll("[^ .\u2019'?,a-zA-Z0-9]", " ");
            Log.d("BodyForAudio", text);
            countChars(text);
        } else {
            text = "";
        }

        Log.d(logTag, "title = " + title + " body = " + text + " caption = " + caption);

        Uri.Builder builder = Uri.parse("https://tts.example/prod/steve").buildUpon();
        // The three parts are joined with ".." in the order caption, title, body. Empty caption,
        // title "Dawn" and body "Hi" give "..Dawn..Hi"; Uri.Builder encodes the text.
        builder.appendQueryParameter("str", caption + ".." + title + ".." + text);
        // The voice and style parameters are fixed literals; only str, post_id and user_id change
        // between calls.
        builder.appendQueryParameter("speaker", "Amy");
        builder.appendQueryParameter("style", "conversational");
        builder.appendQueryParameter("rate", "80");
        builder.appendQueryParameter("bkmus", "Chill");
        builder.appendQueryParameter("octave", "0");
        builder.appendQueryParameter("post_id", postId);
        builder.appendQueryParameter("user_id", String.valueOf(MyApplication.getInstance().getHelper().getUserSession().getUserId()));

        JsonObjectRequest audio = new JsonObjectRequest(Request.Method.GET, builder.toString(), new Response.Listener<org.json.JSONObject>() {
            @Override
            public void onResponse(org.json.JSONObject response) {

                try {
                    Log.d("audio_response", response.toString());

                    // Backslashes left in the URL text are removed. A response without "url"
                    // leaves audioUrl empty and playAudio is still called.
                    if (response.has("url")) {
                        audioUrl = response.getString("url").replace("\\", "");
                    } else {
                        audioUrl = "";
                    }

                    // playAudio shows its own progress dialog and calls stopAudio itself if the
                    // data source fails.
                    playAudio();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception here, including one from playAudio, allows a new request
                    // again.
                    audioReady = true;
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any failure of the audio request allows a new one, before the message is chosen
                // by the same mapping as in sendLike.
                audioReady = true;
                if (error != null) {
                    Log.d(logTag, error.toString());
                    if (error.networkResponse != null) {

                        String errorResponse = null;
                        try {
                            errorResponse = new String(error.networkResponse.data, "utf-8");
                            org.json.JSONObject errorJson = new org.json.JSONObject(errorResponse);

                            if (errorJson.getBoolean("error")) {
                                showMessage(errorJson.getString("message"));
                            }

                        } catch (org.json.JSONException e) {

                        } catch (UnsupportedEncodingException uue) {

                        }
                    } else {
                        if (error instanceof NetworkError) {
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
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                // Only the "authapi" header is sent; this request has no "authtoken".
                params.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());

                return params;
            }
        };

        // Zero retries, so the request is tried exactly once with the timeout given here.
        audio.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                1.0F));

        audio.setShouldCache(false);
        // Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(audio, "AUDIO");
    }

    /**
     * Loads the first page, caches the raw response as profile_posts_page_<pageIndex>, parses it
     * and installs a new FeedAdapter5 on the list. Callers set pageIndex to 0 before calling, so
     * the slot written is page 0.
     */
    private void loadFeed(final String url) {

        swipeRefresh.setRefreshing(true);
        setFabVisibility(View.GONE);
        Uri.Builder builder = Uri.parse(url).buildUpon();
        // Every page request carries the session user as primary_user_id.
        builder.appendQueryParameter("primary_user_id", String.valueOf(MyApplication.getInstance().getHelper().getUserSession().getUserId()));

        Log.d("requestuserpost", builder.toString());

        pendingRequest =
                new JsonObjectRequest(Request.Method.GET, builder.toString(), new Response.Listener<org.json.JSONObject>() {
                    @Override
                    public void onResponse(org.json.JSONObject response) {

                        // The spinner stops on any response, even one that fails to parse below.
                        swipeRefresh.setRefreshing(false);

                        // get current time
                        try {
                            // The response is cached before it is checked, so a payload with
                            // "error" true also replaces the cached page 0 and its time.
                            SimpleDateFormat mSdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                            cacheTime = mSdf.format(new Date());
                            cacheStore.setCacheTimeProfileGrid(cacheTime);

                            // creating a cache file
                            writeCache(response.toString(), "profile_posts_page_" + pageIndex);
                            // Logs the file size in whole kilobytes as reported by getCacheSizeKb.
                            Log.d("cache_data", "Cached data for profile_posts_page_" + pageIndex + " Length of data : " + String.valueOf(getCacheSizeKb("profile_posts_page_" + pageIndex)) + "KB");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        if (response != null) {
                            try {
                                // Parsing json
                                posts = parsePosts(response);

                                // parsePosts returns a list in every case, so a successful parse
                                // always builds an adapter, even for an empty page.
                                if (posts != null) {
                                    // A new adapter drops the rows shown before, so a reload
                                    // replaces the list instead of appending to it.
                                    adapter = new FeedAdapter5(getActivity(), posts, ProfilePostsFragment.this);
                                    adapter.setListener(ProfilePostsFragment.this);

                                    feedView.setAdapter(adapter);
                                    // setOnScrollListener replaces only the listener set through
                                    // it; the EndlessScrollListener added in onCreateView with
                                    // addOnScrollListener keeps running alongside.
                                    feedView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                                        @Override
                                        public void onScrolled(RecyclerView recyclerView, int i, int i1) {
                                            FeedScrollManager.getInstance().onScrolled(recyclerView, i, i1);
                                        }
                                    });
                                    // The item animator is installed once the adapter has been
                                    // set.
                                    feedView.setItemAnimator(new HeartItemAnimatorCompat());
                                }

                            } catch (org.json.JSONException e) {
                                e.printStackTrace();

                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure the reload button appears and the spinner stops before the
                        // message is chosen by the same mapping as in sendLike.
                        setFabVisibility(View.VISIBLE);
                        swipeRefresh.setRefreshing(false);
                        if (error != null) {
                            if (error.networkResponse != null) {

                                String errorResponse = null;
                                try {
                                    errorResponse = new String(error.networkResponse.data, "utf-8");
                                    org.json.JSONObject errorJson = new org.json.JSONObject(errorResponse);

                                    if (errorJson.getBoolean("error")) {
                                        showMessage(errorJson.getString("message"));
                                    }

                                } catch (org.json.JSONException e) {

                                } catch (UnsupportedEncodingException uue) {

                                }
                            } else {
                                if (error instanceof NetworkError) {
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
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                        params.put("authtoken", MyApplication.getInstance().getHelper().getUserSession().getFirstName());

                        return params;
                    }

                    @Override
                    protected VolleyError parseNetworkError(VolleyError volleyError) {
                        return super.parseNetworkError(volleyError);
                    }


                };

        // Same retry schedule as the other GET requests: 5 s, then 15 s, then 45 s.
        pendingRequest.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                2,
                2));

        // Queued without a tag of its own, so the "LIKE", "SEND_POST" and "USER_POST_LIST"
        // cancellations leave it alone.
        MyApplication.getInstance().addToRequestQueue(pendingRequest);
    }

    /**
     * Loads one more page, caches it and appends its posts to the existing adapter. It relies on
     * loadFeed having built that adapter; pageIndex is raised before sending and lowered again if
     * the request fails.
     */
    private void loadPostsPage(final String url) {

        swipeRefresh.setRefreshing(true);
        // Raised before the request so that the response handler can compute this page's cache
        // slot as pageIndex minus 1.
        pageIndex++;
        setFabVisibility(View.GONE);
        Uri.Builder builder = Uri.parse(url).buildUpon();
        builder.appendQueryParameter("primary_user_id", String.valueOf(MyApplication.getInstance().getHelper().getUserSession().getUserId()));

        pendingRequest =
                new JsonObjectRequest(Request.Method.GET, builder.toString(), new Response.Listener<org.json.JSONObject>() {
                    @Override
                    public void onResponse(org.json.JSONObject response) {
                        swipeRefresh.setRefreshing(false);

                        // get current time
                        try {
                            // A local variable that shadows the field; it holds the cache slot for
                            // this response.
                            int pageIndex = 0;

                            // creating a cache file

                            if (ProfilePostsFragment.this.pageIndex == 0) {
                                pageIndex = 0;
                            } else {
                                pageIndex = ProfilePostsFragment.this.pageIndex - 1;
                            }

                            // Only slots 0 through 20 are written, the same range the like and
                            // delete updates scan. Example: loadPageAt(2) raises pageIndex to 3,
                            // so the response is stored as profile_posts_page_2.
                            if (pageIndex <= 20) {
                                writeCache(response.toString(), "profile_posts_page_" + pageIndex);

                                Log.d("cache_data", "Cached data for profile_posts_page_" + pageIndex + " Length of data : " + String.valueOf(getCacheSizeKb("profile_posts_page_" + pageIndex)) + "KB");

                                SimpleDateFormat mSdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                                cacheTime = mSdf.format(new Date());
                                // Each cached page gets its own timestamp, keyed by the same slot
                                // number.
                                cacheStore.setCacheTimeProfileGridAt(cacheTime, pageIndex);
                                Log.d("cache_data", "Storing cache time : " + cacheTime + " for page : profile_posts_page_" + pageIndex);
                                Log.d("cache_data", "response length : " + response.toString().length() / 1024 + "KB");
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (response != null) {
                            try {
                                // Parsing json
                                List<Post> plist = parseMorePosts(response);
                                // parseMorePosts returns a list in every case, so addItems runs
                                // even with an empty page.
                                if (plist != null) {
                                    // Appends to the current adapter; when loadFeed has not
                                    // succeeded yet, adapter is null and the exception is not
                                    // caught here.
                                    adapter.addItems(plist);
                                    feedView.setItemAnimator(new HeartItemAnimatorCompat());
                                }

                            } catch (org.json.JSONException e) {
                                e.printStackTrace();

                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // roll back the page index because there was an error loading the data.
                        if (ProfilePostsFragment.this.pageIndex != 0) {
                            // Undoes the increment made before the request, so a retry through
                            // reloadPosts asks for the same page again. It stops at 0 and never
                            // goes below it.
                            ProfilePostsFragment.this.pageIndex--;
                        }

                        // Same reload button, spinner and error mapping as loadFeed.
                        setFabVisibility(View.VISIBLE);
                        swipeRefresh.setRefreshing(false);
                        if (error != null) {
                            if (error.networkResponse != null) {

                                String errorResponse = null;
                                try {
                                    errorResponse = new String(error.networkResponse.data, "utf-8");
                                    org.json.JSONObject errorJson = new org.json.JSONObject(errorResponse);

                                    if (errorJson.getBoolean("error")) {
                                        showMessage(errorJson.getString("message"));
                                    }

                                } catch (org.json.JSONException e) {

                                } catch (UnsupportedEncodingException uue) {

                                }
                            } else {
                                if (error instanceof NetworkError) {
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
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                        params.put("authtoken", MyApplication.getInstance().getHelper().getUserSession().getFirstName());

                        return params;
                    }

                    @Override
                    protected VolleyError parseNetworkError(VolleyError volleyError) {
                        return super.parseNetworkError(volleyError);
                    }


                };

        pendingRequest.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                2,
                2));

        MyApplication.getInstance().addToRequestQueue(pendingRequest);
    }

    /**
     * Writes the bitmap to images/image.png in the app cache directory, then hands off to the
     * share method named by type. Each save replaces the previous image, and the share methods
     * read that same file.
     */
    public void shareImageTo(Bitmap imgBitmap, final String type) {
        boolean isSaved = false;

        try {
            File cachePath = new File(getActivity().getCacheDir(), "images");
            cachePath.mkdirs(); // don't forget to make the directory
            // Each call overwrites the single shared file, so only the most recent image can be
            // shared.
            FileOutputStream stream = new FileOutputStream(cachePath + "/image.png"); // overwrites this image every time
            // PNG is lossless, so the quality value 100 has no effect on the output.
            imgBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

            stream.close();
            isSaved = true;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // If writing failed, a toast is shown and no share target is opened.
        if (isSaved) {
            // Only "instagram", "whatsapp" and "others" are handled; any other type saves the file
            // and opens nothing.
            switch (type) {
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
            Toast.makeText(getActivity(), "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Saves the bitmap as a PNG named name in a folder under external storage and tells the media
     * scanner about it. The user sees "saved", "already saved" or a failure message.
     */
    public void saveImageToGallery(Bitmap bitmap, String name) {

        String storedState = "none";

        // Initializing a new directory on external storage
        File directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Inkwell");

        // Verify that the directory is created, or created it
        if (!directory.exists()) {
            // The result of mkdir is not checked. If the folder cannot be created, the write below
            // fails and reports "Something went wrong".
            directory.mkdir();

        }

        // Initializing a new file in the directory
        File file = new File(directory, name);

        // An existing file with this name is never overwritten. Saving the same post twice
        // ("Image-42.png" both times) reports "Image already saved".
        if (!file.exists()) {

            FileOutputStream fout = null;
            try {

                fout = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, fout);
                fout.flush();
                fout.close();

                // From KitKat the single file is scanned; older versions get a whole-storage
                // mounted broadcast instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri contentUri = Uri.fromFile(file);
                    mediaScanIntent.setData(contentUri);
                    getActivity().sendBroadcast(mediaScanIntent);
                } else {
                    // The pre-KitKat path asks the system to rescan all of external storage.
                    getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" +Environment.getExternalStorageDirectory())));
                }

                storedState = "success";
            } catch (Exception e) {
                e.printStackTrace();
                storedState = "notStored";
            }
        }


        // An file is already saved
        else if (file.exists()) {
            // Reached whenever the file already exists.
            storedState = "storedAlready";
        }
        // "could not be stored"
        else
            storedState = "notStored";

        // The status of the image will be checked here
        String message;
        // storedState selects one of three messages, and every state other than success or already
        // saved shows the same failure text.
        if (storedState.equals("success")) {
            message = "Image saved";
        } else if (storedState.equals("storedAlready")) {
            message = "Image already saved";
        } else {
            message = "Something went wrong. Please try again later.";
        }

        showMessage(message);
    }

    /**
     * Draws v into a new bitmap over a light translucent fill, adds the logo watermark and passes
     * the result to shareImageTo with the given type.
     */
    public void shareViewAsImage(View v, String type) {
        // The view must already be laid out; a width or height of 0 makes createBitmap throw
        // IllegalArgumentException.
        Bitmap source = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(source);
        // The fill is painted first, so transparent parts of the view show this tint in the shared
        // image.
        canvas.drawARGB(100, 225, 225, 255);
        v.draw(canvas);

        Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.selnezo);
        // applyWatermark returns a new bitmap; the unwatermarked source is not shared.
        Bitmap newBitmap = applyWatermark(source, logo);

        shareImageTo(newBitmap, type);
    }

    /**
     * Same drawing as shareViewAsImage without the watermark, returned to the caller; the
     * save-to-gallery paths add the watermark themselves.
     */
    public Bitmap captureView(View v) {
        Bitmap source = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(source);
        canvas.drawARGB(100, 225, 225, 255);
        v.draw(canvas);
        return source;
    }

    /**
     * Posts a nomination for postId to url and shows the outcome. Used both for nominating from
     * the menu and for boosting from showBoostDialog; only the URL differs.
     */
    public void nominatePost(final String postId, String url) {

        try {
            requestBody = new org.json.JSONObject("{\"post_id\": "
                    + postId + ", \"primary_user_id\": "
                    + MyApplication.getInstance().getHelper().getUserSession().getUserId()
                    + " }");
        } catch (org.json.JSONException e) {
            Log.d("nominate_test", e.toString());
        }

        Log.d("nominate_test", requestBody.toString());
        // Cancels any queued "SEND_POST" request first, so a nomination or repost still in flight
        // is dropped when a new one starts; this request then takes the same tag.
        MyApplication.getInstance().cancelPendingRequests("SEND_POST");

        JsonObjectRequest nominate = new JsonObjectRequest(Request.Method.POST, url, requestBody, new Response.Listener<org.json.JSONObject>() {
            @Override
            public void onResponse(org.json.JSONObject response) {
                Log.d("nominate_test", response.toString());

                try {
                    if (!response.getBoolean("error")) {
                        // A response with "error" false but "success" other than 1 shows a generic
                        // failure instead of staying silent.
                        if (response.getInt("success") == 1) {
                            showMessage("Post successfully nominated!");

                        } else {
                            showMessage("Something went wrong");
                        }
                    } else {
                        showMessage(response.getString("message"));
                    }
                } catch (org.json.JSONException e) {
                    // A response without the expected fields is reported as a failure too.
                    showMessage("Something went wrong");
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (error != null) {
                    if (error.networkResponse != null) {

                        String errorResponse = null;
                        try {
                            errorResponse = new String(error.networkResponse.data, "utf-8");
                            org.json.JSONObject errorJson = new org.json.JSONObject(errorResponse);

                            if (errorJson.getBoolean("error")) {
                                showMessage(errorJson.getString("message"));
                            }

                        } catch (org.json.JSONException e) {

                        } catch (UnsupportedEncodingException uue) {

                        }
                    } else {
                        if (error instanceof NetworkError) {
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
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUserSession().getFirstName());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }
        };

        // Same 5 s, 15 s, 45 s retry schedule as the GET requests.
        nominate.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                2,
                2));

        nominate.setShouldCache(false);
        // Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(nominate, "SEND_POST");
    }

    /**
     * Reposts postId for the session user, after showRepostDialog has logged the analytics events.
     * Uses the "SEND_POST" tag, so it cancels and can be cancelled by nominatePost.
     */
    public void repostPost(final String postId) {

        try {
            // The username goes through JSONObject.quote, which escapes quotes and backslashes;
            // the photo value is concatenated between quotes as in sendLike.
            requestBody = new org.json.JSONObject("{\"post_id\": "
                    + postId + ", \"primary_user_id\": "
                    + MyApplication.getInstance().getHelper().getUserSession().getUserId()
                    + ", \"username\": " + org.json.JSONObject.quote(MyApplication.getInstance().getHelper().getUserSession().getName())
                    + ", \"photo\": \"" + MyApplication.getInstance().getHelper().getUserSession().getEmail() + "\" }");
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }

        // As in nominatePost, a pending repost or nomination is cancelled before this one is
        // queued.
        MyApplication.getInstance().cancelPendingRequests("SEND_POST");

        JsonObjectRequest repost = new JsonObjectRequest(Request.Method.POST, "https://api.example/prod/reposts".replace("_ID_", postId), requestBody, new Response.Listener<org.json.JSONObject>() {
            @Override
            public void onResponse(org.json.JSONObject response) {

                try {
                    if (!response.getBoolean("error")) {
                        if (response.getInt("success") == 1) {
                            showMessage("Post successfully reposted!");

                        } else {
                            showMessage("Something went wrong");
                        }
                    } else {
                        showMessage(response.getString("message"));

                    }
                } catch (org.json.JSONException e) {
                    showMessage("Something went wrong");
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (error != null) {
                    if (error.networkResponse != null) {

                        String errorResponse = null;
                        try {
                            errorResponse = new String(error.networkResponse.data, "utf-8");
                            org.json.JSONObject errorJson = new org.json.JSONObject(errorResponse);

                            if (errorJson.getBoolean("error")) {
                                showMessage(errorJson.getString("message"));
                            }

                        } catch (org.json.JSONException e) {

                        } catch (UnsupportedEncodingException uue) {

                        }
                    } else {
                        if (error instanceof NetworkError) {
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
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUserSession().getFirstName());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }
        };

        repost.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                2,
                2));

        repost.setShouldCache(false);
        // Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(repost, "SEND_POST");
    }

    /**
     * Puts the caption plus a follow-me line chosen by target app on the clipboard, so the user
     * can paste it when the share target opens.
     */
    public void copyCaptionToClipboard(String media, String caption) {

        String tags = null;
        // The callers in this class pass only these four values; any other value leaves tags null
        // and the clipboard text ends with the word null.
        switch (media) {
            case "Others":
                tags = "\n" + "Follow my writings on www.versepad.example/" + MyApplication.getInstance().getHelper().getUserSession().getName() + " #versepad #inkwell  ";
                break;
            case "Facebook":
                tags = "\n" + "Follow my writings on www.versepad.example/" + MyApplication.getInstance().getHelper().getUserSession().getName() + " #versepad #inkwell  " + "@Inkwell";
                break;
            case "Instagram":
                tags = "\n" + "Follow @" + MyApplication.getInstance().getHelper().getUserSession().getName() + " on @versepadapp" + "\n\n" + "#versepad #inkwell  #poems #poetry  #writersnetwork #quotes #quote #writersofinstagram #stories #ttt #quoteoftheday #writersofig #writersofinkwell  #wordporn #writing #writer ";
                break;
            case "Whatsapp":
                tags = "\n" + "Follow my writings on www.versepad.example/" + MyApplication.getInstance().getHelper().getUserSession().getName() + " #versepad #inkwell  ";
                break;
        }

        // getActivity() must be non-null; this runs only from dialog clicks while the fragment is
        // shown.
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

        // The clip text is the caption, a newline, then the suffix that already starts with its
        // own newline.
        ClipData clip = ClipData.newPlainText("Caption : ", caption + "\n" + tags);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * fab is assigned in onCreateView, so calling this before the view exists throws.
     */
    public void setFabVisibility(int visibility) {
        this.fab.setVisibility(visibility);
    }

    /**
     * Shares the image saved by shareImageTo through the system chooser, with the poster line and
     * an invitation text attached.
     */
    public void shareToOthers() {

        // Fetching the file
        File cachePath = new File(getActivity().getCacheDir(), "images");
        File file = new File(cachePath, "image.png");
        // The file is exposed through a FileProvider content URI, so receiving apps read it under
        // a temporary grant instead of a file path.
        Uri imgUri = FileProvider.getUriForFile(getActivity(), "io.mi.ra.kee.fileprovider", file);

        if (imgUri != null) {
            //Creating the instance of the intent of type image
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            // postedBy comes from the most recent onShareClick, for example "Posted by @name on
            // ...".
            String postedByName = postedBy + " on Versepad app.\n\n";
            shareIntent.putExtra(Intent.EXTRA_TEXT, postedByName + "Join Versepad - a community for writers, readers and poets. Download the android app today : \n\n https://play.google.com/store/apps/details?id=io.mi.ra.kee&hl=en");
            // The read grant lets the chosen app open the content URI.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setDataAndType(imgUri, getActivity().getContentResolver().getType(imgUri));
            shareIntent.putExtra(Intent.EXTRA_STREAM, imgUri);

            try {
                // The chooser lets the user pick any app that accepts ACTION_SEND for this image
                // type.
                startActivity(Intent.createChooser(shareIntent, "Share via"));
            } catch (Exception e) {
                Toast.makeText(getActivity(), "Something went wrong. Please try again later.", Toast.LENGTH_SHORT).show();
            }

        }

    }

    /**
     * Shares the current imageRoot through the Facebook SDK share dialog. It draws and watermarks
     * the view itself and does not use the cached file.
     */
    public void shareToFacebook() {
        Bitmap source = Bitmap.createBitmap(imageRoot.getWidth(), imageRoot.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(source);
        canvas.drawARGB(100, 225, 225, 255);
        // imageRoot must be set by onShareClick and laid out, or the bitmap creation fails.
        imageRoot.draw(canvas);
        Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.selnezo);
        Bitmap newBitmap = applyWatermark(source, logo);
        SharePhoto photo = new SharePhoto.Builder()
                .setBitmap(newBitmap)
                .build();

        SharePhotoContent content = new SharePhotoContent.Builder()
                .addPhoto(photo)
                .build();

        // Results from this dialog come back through onActivityResult to callbackManager.
        shareDialog.show(content);
    }

    /**
     * Same intent as shareToOthers, but restricted to the Instagram app instead of showing a
     * chooser.
     */
    public void shareToInstagram() {

        // Fetching the file
        File cachePath = new File(getActivity().getCacheDir(), "images");
        File file = new File(cachePath, "image.png");
        Uri imgUri = FileProvider.getUriForFile(getActivity(), "io.mi.ra.kee.fileprovider", file);

        if (imgUri != null) {
            //Creating the instance of the intent of type image
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            String postedByName = postedBy + " on Versepad app.\n\n";
            shareIntent.putExtra(Intent.EXTRA_TEXT, postedByName + "Join Versepad - the most exciting social network for writers, readers and poets. \n\nDownload Versepad and start writing : \n\n https://play.google.com/store/apps/details?id=io.mi.ra.kee&hl=en");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setDataAndType(imgUri, getActivity().getContentResolver().getType(imgUri));
            shareIntent.putExtra(Intent.EXTRA_STREAM, imgUri);
            // With a package set, only that app can receive the intent.
            shareIntent.setPackage("com.instagram.android");
            try {
                // If the app is not installed, startActivity throws ActivityNotFoundException and
                // the toast is shown.
                startActivity(shareIntent);
            } catch (Exception e) {
                Toast.makeText(getActivity(), "Something went wrong. Please try again later.", Toast.LENGTH_SHORT).show();
            }

        }

    }

    /**
     * Same intent as shareToInstagram, restricted to the WhatsApp package.
     */
    public void shareToWhatsapp() {
        // Fetching the file
        File cachePath = new File(getActivity().getCacheDir(), "images");
        File file = new File(cachePath, "image.png");
        Uri imgUri = FileProvider.getUriForFile(getActivity(), "io.mi.ra.kee.fileprovider", file);

        if (imgUri != null) {
            //Creating the instance of the intent of type image
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            String postedByName = postedBy + " on Versepad app.\n\n";
            shareIntent.putExtra(Intent.EXTRA_TEXT, postedByName + "Join Versepad - the most exciting social network for writers, readers and poets. \n\nDownload Versepad and start writing : \n\n https://play.google.com/store/apps/details?id=io.mi.ra.kee&hl=en");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setDataAndType(imgUri, getActivity().getContentResolver().getType(imgUri));
            shareIntent.putExtra(Intent.EXTRA_STREAM, imgUri);
            // A missing app again ends in the catch below with a toast.
            shareIntent.setPackage("com.whatsapp");
            try {
                startActivity(shareIntent);
            } catch (Exception e) {
                Toast.makeText(getActivity(), "Something went wrong. Please try again later.", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Asks for confirmation before boosting. Users with the one subscription status the code
     * checks get a nomination to the boost endpoint; everyone else gets the trial screen.
     */
    public void showBoostDialog(final String postId) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Reuses the logout dialog layout and changes the text of the view whose id is btnGallery
        // to the boost prompt.
        dialog.setContentView(R.layout.logout_dialog);
        TextView txtMessage = (TextView) dialog.findViewById(R.id.btnGallery);
        txtMessage.setText(getString(R.string.action_boost_post));

        Button btnAccept = (Button) dialog.findViewById(R.id.btnAccept);

        // if accept button is clicked, close the dialog and nominate the post for boosting
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Any other status, including null, routes to showTrialPrompt.
                if (MyApplication.getInstance().getHelper().getSubscriptionStatus() != null && MyApplication.getInstance().getHelper().getSubscriptionStatus().equals("sapphire")) {
                    nominatePost(postId, "https://api.example/prod/boost-nomination".replace("_ID_", postId));
                } else {
                    showTrialPrompt("boost_post");
                }

                // The "boost" event is logged for both subscribers and trial prompts.
                Bundle nominateBundle = new Bundle();
                analytics.logEvent("boost", nominateBundle);

            }
        });

        Button btnReject = (Button) dialog.findViewById(R.id.btnReject);

        // if decline button is clicked, close the custom dialog
        btnReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Confirmation dialog for deleting one of the user's own posts; reached from onReportClick
     * when the post is the user's.
     */
    public void showDeleteDialog(final int postId) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.view_dialog_delete);
        Button btnAccept = (Button) dialog.findViewById(R.id.btnAccept);

        // if accept button is clicked, close the dialog and delete the post
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Connectivity is checked when the user confirms, not when the dialog opens.
                if (isNetworkAvailable()) {
                    deletePost("https://api.example/prod/posts/delete-post".replace("_ID_", String.valueOf(postId)), String.valueOf(postId));
                } else {
                    showMessage("No internet connection");
                }

            }
        });

        Button btnReject = (Button) dialog.findViewById(R.id.btnReject);

        // if decline button is clicked, close the custom dialog
        btnReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Builds the per-post menu. Posts by others get repost and nominate, the user's own posts get
     * edit and boost, and both get plagiarism check and report (or delete). The two position
     * arguments are not read here.
     */
    public void showContextMenu(final ViewGroup root, final int postId,
                                int adapterPosition, int position, int isMine) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // isMine is 1 for the user's own post as computed in onMoreClick; any value other than 0
        // selects the own-post layout.
        if (isMine == 0) {
            dialog.setContentView(R.layout.dialog_view_context_menu);
            Button btnRepost = (Button) dialog.findViewById(R.id.btnRepost);

            btnRepost.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    onRepostClick(postId, root);

                }
            });

            Button btnNominate = (Button) dialog.findViewById(R.id.btnNominate);

            btnNominate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    onNominateClick(postId, root);
                }
            });
        } else {
            // Both menu layouts must contain btnPlagiarism and btnReport, since those are looked
            // up after the branch.
            dialog.setContentView(R.layout.dialog_view_context_menu_delete);
            Button btnEdit = (Button) dialog.findViewById(R.id.btnEdit);

            btnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    onEditClick(postId, root);

                }
            });

            Button btnBoost = (Button) dialog.findViewById(R.id.btnBoost);

            btnBoost.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    onBoostClick(postId, root);
                }
            });
        }


        // Same plagiarism action for both layouts.
        Button btnPlagiarism = (Button) dialog.findViewById(R.id.btnPlagiarism);

        btnPlagiarism.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                onPlagiarismClick(postId, root);
            }
        });

        Button btnReport = (Button) dialog.findViewById(R.id.btnReport);

        btnReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // isMine is passed on, so onReportClick shows the delete dialog for the user's own
                // posts and the report screen otherwise.
                onReportClick(postId, isMine);
            }
        });

        dialog.show();
    }

    /**
     * Logs the banner event with the feature that triggered it, records the same data in the app
     * helper and opens TrialActivity.
     */
    public void showTrialPrompt(String medium) {

        Bundle analyticsBundle = new Bundle();
        analyticsBundle.putString("medium", medium);
        analytics.logEvent("sub_sales_banner", analyticsBundle);

        // The source screen is recorded as "profile_posts_list" together with the medium.
        MyApplication.getInstance().getHelper().setEventData("trial_banner", medium, "profile_posts_list");

        Intent intent = new Intent(getActivity(), TrialActivity.class);
        startActivity(intent);
    }

    /**
     * Confirms a repost with the same dialog layout as showBoostDialog; declining closes the
     * dialog and sends nothing.
     */
    public void showRepostDialog(final String postId) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.logout_dialog);
        TextView txtMessage = (TextView) dialog.findViewById(R.id.btnGallery);
        txtMessage.setText("Recommend this post to your followers?\n\nRepost it. It'll go on your profile and will be shared with your followers");
        Button btnAccept = (Button) dialog.findViewById(R.id.btnAccept);

        // if accept button is clicked, close the dialog and repost
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // Three analytics events are logged before the request is sent, so they are
                // counted even if the repost later fails.
                Bundle engageBundle = new Bundle();
                engageBundle.putString("medium", "repost");
                analytics.logEvent("engagement", engageBundle);

                Bundle consumeBundle = new Bundle();
                consumeBundle.putString("medium", "repost");
                analytics.logEvent("consumption", consumeBundle);

                Bundle bundle = new Bundle();
                analytics.logEvent("repost", bundle);

                // postId here is already the value chosen by onRepostClick.
                repostPost(postId);
            }
        });

        Button btnReject = (Button) dialog.findViewById(R.id.btnReject);

        // if decline button is clicked, close the custom dialog
        btnReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Adapter callback for the per-post menu button. It stores the adapter position for a later
     * delete and works out whether the post is the user's own.
     */
    @Override
    public void onMoreClick(View view, int postId, int userId, int adapterPosition) {

        selectedPosition = adapterPosition;

        // Ownership is decided by comparing the post's userId with the session user id: equal
        // gives 1, anything else 0.
        int mine = userId == MyApplication.getInstance().getHelper().getUserSession().getUserId() ? 1 : 0;
        showContextMenu((ViewGroup) view.getRootView(), postId, userId, adapterPosition, mine);
    }

    /**
     * Saves the shared view to the gallery after checking storage permissions;
     * onRequestPermissionsResult finishes the save when permission is granted later.
     */
    public void saveImageWithPermission() {
        String permissions[] = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};

        if (!hasPermissions(getActivity(), permissions)) {
            // Request code 1 must stay in step with the case 1 in onRequestPermissionsResult.
            requestPermissions(permissions, 1);
        } else {
            Bitmap source = captureView(imageRoot);
            Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.selnezo);
            Bitmap newBitmap = applyWatermark(source, logo);

            // The file name comes from the postId field set in onShareClick; for postId "42" it is
            // "Image-42.png".
            saveImageToGallery(newBitmap, "Image-" + postId + ".png");

            Bundle shareBundle = new Bundle();
            shareBundle.putString("medium", "image_gallery");
            shareBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
            analytics.logEvent("share", shareBundle);
        }
    }

    /**
     * Shows the share options for the post captured in onShareClick. Own posts get a layout with
     * an extra entry that opens the publish-edit screen.
     */
    public void showShareDialog(final String caption) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // isOwnPost was set by the latest onShareClick.
        if (isOwnPost) {
            dialog.setContentView(R.layout.dialog_share_video);

            LinearLayout shareVideo = (LinearLayout) dialog.findViewById(R.id.layoutShareVideo);

            shareVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();

                    Bundle shareVideoBundle = new Bundle();
                    shareVideoBundle.putString("medium", "video_gallery");
                    shareVideoBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "video");
                    analytics.logEvent("share", shareVideoBundle);

                    // clickedPosition holds the post id saved in onShareClick, which is what
                    // findItemById expects.
                    final Post p = adapter.findItemById(clickedPosition);
                    if (p.getSlug().equals("true")) {
                        showMessage("Reposted post cannot be edited");
                    } else {

                        String title = null, body = null, caption = null;

                        if (p != null) {
                            title = p.getGuid();
                            body = p.getTitle();
                            caption = p.getContent();
                        }


                        // ---------------------- Preload edit data -----------------------
                        prefsEditor.putString("title", org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(title));
                        // Unlike onEditClick, these texts are stored HTML-unescaped. commit writes
                        // synchronously, once for each value.
                        prefsEditor.commit();

                        prefsEditor.putString("body", org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(body));
                        prefsEditor.commit();

                        prefsEditor.putString("caption", org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(caption));
                        prefsEditor.commit();

                        // Opens NewPostPublishEditActivity with the post's styling in extras and
                        // post_type "EDIT".
                        Intent i = new Intent(getActivity(), NewPostPublishEditActivity.class);
                        i.putExtra("post_id", String.valueOf(p.getColor()));
                        i.putExtra("text_color", String.valueOf(p.getTimestamp()));
                        i.putExtra("bg_color", String.valueOf(p.getLikes()));
                        i.putExtra("text_size", String.valueOf(p.getFontIndex()));
                        i.putExtra("text_align", String.valueOf(p.getShares()));
                        i.putExtra("font_type", String.valueOf(p.getText()));
                        i.putExtra("background_image_url", String.valueOf(p.getCaption()));
                        i.putExtra("background_image_id", String.valueOf(p.getBodyText()));
                        i.putExtra("text_bg_color", String.valueOf(p.getViews()));
                        i.putExtra("language", p.getHint());

                        i.putExtra("post_type", "EDIT");

                        startActivity(i);
                    }

                }


            });


        } else {
            // Other users' posts get the plain share layout without the edit entry.
            dialog.setContentView(R.layout.dialog_share);
        }


        // This share event is logged as soon as the dialog is built, before the user picks any
        // target.
        Bundle shareImagebundle = new Bundle();
        shareImagebundle.putString(FirebaseAnalytics.Param.METHOD, "share_button");
        shareImagebundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
        analytics.logEvent("share", shareImagebundle);

        ImageButton btnFacebook = (ImageButton) dialog.findViewById(R.id.btnFacebook);

        btnFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // From Android 10 (Q) the Facebook button shares the watermarked image through the
                // system chooser, and skips the clipboard copy and the facebook analytics event.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    shareViewAsImage(imageRoot, "others");
                } else {
                    // Before Q the caption is copied first and the image is posted through the
                    // Facebook share dialog.
                    copyCaptionToClipboard("Facebook", caption);
                    shareToFacebook();
                    Bundle shareFacebookbundle = new Bundle();
                    shareFacebookbundle.putString("medium", "facebook");
                    shareFacebookbundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
                    analytics.logEvent("share", shareFacebookbundle);
                }

            }

        });

        ImageButton btnInstagram = (ImageButton) dialog.findViewById(R.id.btnInstagram);

        btnInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The caption is on the clipboard before the target app opens, so the user can
                // paste it there.
                copyCaptionToClipboard("Instagram", caption);
                shareViewAsImage(imageRoot, "instagram");

                Bundle shareInstabundle = new Bundle();
                shareInstabundle.putString("medium", "instagram");
                shareInstabundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
                analytics.logEvent("share", shareInstabundle);
            }
        });

        ImageButton btnWhatsapp = (ImageButton) dialog.findViewById(R.id.btnWhatsapp);

        btnWhatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                copyCaptionToClipboard("Whatsapp", caption);
                shareViewAsImage(imageRoot, "whatsapp");

                Bundle shareWhatsAppbundle = new Bundle();
                shareWhatsAppbundle.putString("medium", "whatsapp");
                shareWhatsAppbundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
                analytics.logEvent("share", shareWhatsAppbundle);
            }
        });

        LinearLayout btnSaveImage = (LinearLayout) dialog.findViewById(R.id.layoutSaveImage);

        btnSaveImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Saving goes through the permission check, which may save at once or wait for
                // onRequestPermissionsResult.
                saveImageWithPermission();
            }

        });

        LinearLayout btnOthers = (LinearLayout) dialog.findViewById(R.id.layout_others);

        btnOthers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                copyCaptionToClipboard("Others", caption);
                shareViewAsImage(imageRoot, "others");

                Bundle shareOthersbundle = new Bundle();
                shareOthersbundle.putString("medium", "others");
                shareOthersbundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
                analytics.logEvent("share", shareOthersbundle);
            }

        });


        // All buttons looked up above must exist in whichever layout was chosen.
        dialog.show();

    }

    /**
     * Adapter callback for the share button. It records the post, the view to capture and whether
     * the post is the user's own, then opens showShareDialog with the cleaned caption.
     */
    @Override
    public void onShareClick(int postId, View view) {

        final Post p = adapter.findItemById(postId);
        String owner = null, caption = null;
        imageRoot = null;
        // The view to capture is the item's vImageRoot child; later share and save actions draw
        // this view.
        imageRoot = view.findViewById(R.id.vImageRoot);

        if (p != null) {
            // The postId field is set from the value the code takes from getColor(); it becomes
            // the gallery file name.
            this.postId = String.valueOf(p.getColor());
            owner = p.getOwner().getName();
            caption = p.getContent();
            postedBy = "Posted by " + "@" + owner;
        }

        // The id, not an adapter position, is stored; showShareDialog passes it to findItemById.
        clickedPosition = postId;

        // A post counts as the user's own when the owner's name equals the session name.
        isOwnPost = owner.equals(MyApplication.getInstance().getHelper().getUserSession().getName());
        // A caption of "none" becomes empty; any other caption has HTML entities decoded before
        // sharing.
        this.caption = caption.equals("none") ? "" : org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(caption);

        // The clipboard is filled later, when a share target button is pressed.
        showMessage("Caption copied to clipboard, paste before sharing.");
        showShareDialog(this.caption);
    }

    /**
     * Stores jsonData in <cacheDir>/<pageName>.json through ObjectOutputStream.writeUTF, the
     * format that readCacheFile reads back with readUTF.
     */
    public void writeCache(String jsonData, String pageName) throws IOException {
        File cacheFile = new File(getContext().getCacheDir(), pageName.concat(".json"));
        // ObjectOutputStream writes its own stream header first, so these files can only be read
        // through ObjectInputStream.
        ObjectOutputStream mObjectOut = new ObjectOutputStream(new FileOutputStream(cacheFile));
        try {
            // writeUTF can store at most 65535 bytes of modified UTF-8; a longer page throws
            // UTFDataFormatException, an IOException, and the file is left without the page.
            mObjectOut.writeUTF(jsonData);
        } finally {
            mObjectOut.close();
        }
    }

    /**
     * Creates a new non-cancelable progress dialog each time and keeps it in the field for
     * dismissProgress.
     */
    public void showProgress(String message) {
        this.progressDialog = new ProgressDialog(getActivity());
        this.progressDialog.setMessage(message);
        this.progressDialog.setIndeterminate(false);
        // Not cancelable, so only dismissProgress (called from playAudio's callbacks) closes it.
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();
    }

    /**
     * Opens the comments screen for postId, passing the tapped view's on-screen y position and
     * whether the post belongs to the session user.
     */
    @Override
    public void onCommentsClick(View view, int position, int postId, String username, String language) {
        final Intent intent = new Intent(getActivity(), CommentsActivity.class);
        int[] startingLocation = new int[2];
        view.getLocationOnScreen(startingLocation);
        // Only the vertical coordinate is sent; getLocationOnScreen fills x in index 0 and y in
        // index 1.
        intent.putExtra("arg_drawing_start_location", startingLocation[1]);
        // "yes" when the post's username equals the session name, "no" otherwise.
        intent.putExtra("user_post", username.equals(MyApplication.getInstance().getHelper().getUserSession().getName()) ? "yes" : "no");

        intent.putExtra("post_id", String.valueOf(postId));
        intent.putExtra("language", String.valueOf(language));
        startActivity(intent);
        // Zero animations turn off the default transition.
        getActivity().overridePendingTransition(0, 0);
    }

    /**
     * Logs how many characters of text are not spaces; for "a b c" it logs 3. Only the log
     * receives the result.
     */
    public void countChars(String text) {
        int count = 0;

        for (int i = 0; i < text.length(); i++) {

            // Check if current character is not a space
            if (text.charAt(i) != ' ') {
                count++;
            }
        }

        Log.d("count_chars", String.valueOf(count));
    }

    /**
     * Safe to call with no dialog or an already closed one, because both cases are checked.
     */
    public void dismissProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Size of a cached page in whole kilobytes, rounded down: 1500 bytes gives 1, and a missing
     * file gives 0.
     */
    public long getCacheSizeKb(String pageName) {
        File cacheFile = new File(getContext().getCacheDir(), pageName.concat(".json"));
        if (!cacheFile.exists()) return 0;
        // Integer division drops the remainder, so any file under 1024 bytes reports 0.
        return cacheFile.length() / 1024;
    }

    /**
     * Only stops the spinner; onCreateView disables the swipe gesture, and no data is loaded from
     * here.
     */
    @Override
    public void onRefresh() {
        swipeRefresh.setRefreshing(false);

    }

    /**
     * Opens NewPostActivityEdit for the user's own post, preloading its texts into preferences and
     * its styling and photo details into extras. Reposted posts (getSlug() equal to "true") only
     * show a message.
     */
    @Override
    public void onEditClick(int postId, final ViewGroup root) {
        FeedScrollManager.getInstance().reset();

        final Post p = adapter.findItemById(postId);

        // getSlug() is called before p is checked for null.
        if (p.getSlug().equals("true")) {
            showMessage("Reposted post cannot be edited");
        } else {

            String title = null, body = null, caption = null;

            if (p != null) {
                title = p.getGuid();
                body = p.getTitle();
                p.getOwner().getName();
                caption = p.getContent();
            }


            // ---------------------- Preload edit data -----------------------
            prefsEditor.putString("title", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(title));
            // The texts are stored HTML-escaped here, unlike the unescaped copies stored in
            // showShareDialog.
            prefsEditor.commit();

            prefsEditor.putString("body", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(body));
            prefsEditor.commit();

            prefsEditor.putString("caption", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(caption));
            prefsEditor.commit();


            // Each extra is filled from the Post getter the code pairs it with; keys and getters
            // must stay in step with the screen that reads them.
            Intent i = new Intent(getActivity(), NewPostActivityEdit.class);
            i.putExtra("post_id", String.valueOf(p.getColor()));
            i.putExtra("text_color", String.valueOf(p.getTimestamp()));
            i.putExtra("bg_color", String.valueOf(p.getLikes()));
            i.putExtra("text_size", String.valueOf(p.getFontIndex()));
            i.putExtra("text_align", String.valueOf(p.getShares()));
            i.putExtra("font_type", String.valueOf(p.getText()));
            i.putExtra("background_image_url", String.valueOf(p.getCaption()));
            i.putExtra("background_image_id", p.getBodyText());
            i.putExtra("language", p.getHint());
            i.putExtra("text_bg_color", String.valueOf(p.getViews()));
            i.putExtra("photo_link", p.getCaption());
            i.putExtra("photographer_name", p.getAuthor().getPhotographerName());
            i.putExtra("unsplash_id", p.getAuthor().getUnsplashId());
            i.putExtra("photographer_link", p.getAuthor().getPhotographerLink());
            i.putExtra("post_type", "EDIT");

            startActivity(i);


        }

    }

    /**
     * Entry point for the audio button. It needs a network connection, sends non-subscribers to
     * the trial screen and starts text-to-speech only when no audio request or playback is active.
     */
    public void playMusicalPost(String title, String body, String caption, int postId) {
        if (isNetworkAvailable()) {
            Bundle bundle = new Bundle();
            analytics.logEvent("post_audio", bundle);

            // The status string must match exactly; null and any other value go to the trial
            // prompt.
            if (MyApplication.getInstance().getHelper().getSubscriptionStatus() != null && MyApplication.getInstance().getHelper().getSubscriptionStatus().equals("sapphire")) {
                // When audioReady is false the tap does nothing and shows no message.
                if (audioReady) {
                    requestTextToSpeech(title, body, caption, String.valueOf(postId));
                }
            } else {
                showTrialPrompt("post_audio");
            }
        } else {
            showMessage("No internet connection");
        }
    }

    /**
     * Resets FeedScrollManager and asks for confirmation before reposting the post with this id.
     */
    @Override
    public void onRepostClick(int postId, ViewGroup root) {
        FeedScrollManager.getInstance().reset();
        final Post p = adapter.findItemById(postId);
        showRepostDialog(String.valueOf(p.getColor()));
    }

    /**
     * Ends playback: sets audioReady, stops and releases the player and hides the stop button.
     * Called on completion, on a failed data source and from the stop button.
     */
    @SuppressLint("RestrictedApi")
    public void stopAudio() {
        audioReady = true;
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            // reset and release free the player; the field is set to null so later checks see that
            // no player exists.
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // fabStopAudio must exist, so this must run after onCreateView.
        fabStopAudio.setVisibility(View.GONE);
    }

    /**
     * Resets FeedScrollManager and opens the boost confirmation for the post with this id.
     */
    @Override
    public void onBoostClick(int postId, ViewGroup root) {
        FeedScrollManager.getInstance().reset();
        final Post p = adapter.findItemById(postId);
        showBoostDialog(String.valueOf(p.getColor()));
    }

    /**
     * Logs three analytics events, cancels any like still in flight and sends a new like for
     * postId.
     */
    public void likePost(final int postId) {

        Bundle engageBundle = new Bundle();
        engageBundle.putString("medium", "like");
        analytics.logEvent("engagement", engageBundle);

        Bundle consumeBundle = new Bundle();
        consumeBundle.putString("medium", "like");
        analytics.logEvent("consumption", consumeBundle);

        Bundle likeBundle = new Bundle();
        analytics.logEvent("like", likeBundle);
        // Cancelling "LIKE" first means only the latest like request is delivered when the user
        // taps quickly.
        MyApplication.getInstance().cancelPendingRequests("LIKE");

        sendLike("https://api.example/prod/likes".replace("_ID_", String.valueOf(postId)), String.valueOf(postId));
    }

    /**
     * Needs a network connection. For the user's own post it shows the delete confirmation; for
     * other posts it opens ReportActivity.
     */
    @Override
    public void onReportClick(int postId, int isMine) {
        FeedScrollManager.getInstance().reset();
        if (isNetworkAvailable()) {

            // isMine 1 means the post belongs to the session user, as set in onMoreClick.
            if (isMine == 1) {
                // delete
                showDeleteDialog(postId);
            } else {
                Intent intent = new Intent(getActivity(), ReportActivity.class);
                intent.putExtra("post_id", String.valueOf(postId));
                startActivity(intent);
            }
        } else {
            showMessage("No internet connection");
        }
    }

    /**
     * Loads page pageNo from the network and records a cache time for it. Called by the endless
     * scroll listener and by reloadPosts.
     */
    public void loadPageAt(int pageNo) {
        // Setting pageIndex here and raising it in loadPostsPage makes the response land in cache
        // slot pageNo.
        this.pageIndex = pageNo;
        Log.d("cache_data", "*********** Page no. " + pageNo + "profile_posts_page_ Load more **********");
        int minutes = 2;

        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            cacheTime = dateFormat.format(new Date());
            Date cachedDate;
            // The first visit to a page stores the current time as its cache time.
            if (cacheStore.getCacheTimeProfileGridAt(pageNo) == null) {
                cacheStore.setCacheTimeProfileGridAt(cacheTime, pageNo);
                cachedDate = dateFormat.parse(cacheTime);
            } else {
                cachedDate = dateFormat.parse(cacheStore.getCacheTimeProfileGridAt(pageNo));
            }

            // diff is the age of the stored cache time in milliseconds; the page is fetched
            // whatever the age.
            long diff = dateFormat.parse(cacheTime).getTime() - cachedDate.getTime();

            Log.d("cache_data", "get cache time from shared pref : " + cachedDate);
            Log.d("cache_data", "diff in time in minutes : " + String.valueOf(minutes));

            // Whichever branch runs, loadMorePosts fetches the page from the network.
            if (pageNo <= 20) {
                loadMorePosts();
                Log.d("cache_data", "sending request after " + minutes + " min");
            } else {
                loadMorePosts();
                Log.d("cache_data", "sending request because only caching 10 pages");
            }
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Nominates the post with this id directly, without a confirmation dialog.
     */
    @Override
    public void onNominateClick(int postId, ViewGroup root) {
        FeedScrollManager.getInstance().reset();
        final Post p = adapter.findItemById(postId);
        // When the post is not in the adapter, "0" is sent as the post id.
        String postToSend = p != null ? String.valueOf(p.getColor()) : "0";
        nominatePost(postToSend, "https://api.example/prod/nominate-pod".replace("_ID_", postToSend));
    }

    /**
     * Cancels any unlike still in flight and sends a new one; the color argument is not read.
     */
    public void unlikePost(String color, final int postId) {

        MyApplication.getInstance().cancelPendingRequests("UNLIKE");
        sendUnlike("https://api.example/prod/unlike".replace("_ID_", String.valueOf(postId)), String.valueOf(postId));
    }

    /**
     * Places the logo bitmap on src through the androidwm_light library and returns the new
     * bitmap; src is not modified.
     */
    public Bitmap applyWatermark(Bitmap src, Bitmap watermark) {

        src.getHeight();

        // Position (0.0, 0.0) puts the logo at the top-left corner, and 0.2 is the library's size
        // factor for the logo relative to the image.
        com.watermark.androidwm_light.bean.WatermarkImage options = new com.watermark.androidwm_light.bean.WatermarkImage(watermark);
        options.setPositionX(0.0);
        options.setPositionY(0.0);
        options.setImageAlpha(500);
        options.setSize(0.2);


        // The builder needs a context, so this must run while the fragment is attached.
        com.watermark.androidwm_light.WatermarkBuilder builder = com.watermark.androidwm_light.WatermarkBuilder.create(getActivity(), src);
        builder.loadWatermarkImage(options);
        Bitmap watermarkedBitmap = builder.getWatermark().getOutputImage();

        return watermarkedBitmap;
    }

    /**
     * Passes activity results to the Facebook callback manager so results from the share dialog
     * are delivered.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Keeps the host as the message listener when it implements ResultListener; otherwise
     * messageListener stays null.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // A host that does not implement ResultListener is accepted silently, and showMessage then
        // drops every message.
        try {
            messageListener = (ResultListener) activity;
        } catch (ClassCastException e) {
        }
    }

    /**
     * Builds the views, wires the listeners and starts the first page load. cacheStore must be
     * assigned before refreshPosts runs, because loadFeed's response handler writes to it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Facebook SDK is initialised before ShareDialog is created, since the dialog uses the
        // SDK.
        FacebookSdk.sdkInitialize(getActivity());
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(getActivity());

        analytics = FirebaseAnalytics.getInstance(getActivity());

        View rootView = inflater.inflate(R.layout.activity_list_view_post, container, false);


        // Both buttons must exist before any load, since the load methods toggle fab and stopAudio
        // hides fabStopAudio.
        fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        fabStopAudio = (FloatingActionButton) rootView.findViewById(R.id.fab_stop_audio);

        fabStopAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopAudio();
            }
        });

        // Cached for sendLike and sendUnlike; the other requests read the session again when their
        // headers are built.
        authToken = MyApplication.getInstance().getHelper().getUserSession().getFirstName();
        // Requires the arguments bundle from newInstance.
        postsUrl = getArguments().getString("url");
        MyApplication.getInstance().getHelper().getUserSession().getName();
        // SharedPreferences
        prefs = getActivity().getSharedPreferences("SELNEZO", Context.MODE_PRIVATE);

        // Editor
        prefsEditor = prefs.edit();

        // A vertical linear list; the same manager is given to EndlessScrollListener so it can
        // tell when the end is near.
        feedView = (RecyclerView) rootView.findViewById(R.id.rvFeed);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        feedView.setLayoutManager(llm);

        // onLoadMore passes the listener's page number to loadPageAt, which fetches that page and
        // appends it.
        feedView.addOnScrollListener(new EndlessScrollListener(llm) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Triggered only when new data needs to be appended to the list
                loadPageAt(page);

            }
        });

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.style_color_primary);
        // The swipe gesture is disabled; the spinner only reports load progress.
        swipeRefresh.setEnabled(false);

        // The floating button retries the load that last failed, through reloadPosts.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadPosts();
            }
        });


        // The helper keeps the cache timestamps read and written by loadFeed, loadPostsPage and
        // loadPageAt.
        cacheStore = MyApplication.getInstance().getHelper();
        int minutes = 2;
        try {

            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            cacheTime = dateFormat.format(new Date());

            Date cachedDate;
            // First run: the current time is stored as the first page's cache time.
            if (cacheStore.getCacheTimeProfileGrid() == null) {
                cacheStore.setCacheTimeProfileGrid(cacheTime);
                cachedDate = dateFormat.parse(cacheTime);
            } else {
                cachedDate = dateFormat.parse(cacheStore.getCacheTimeProfileGrid());
            }

            long diff = dateFormat.parse(cacheTime).getTime() - cachedDate.getTime();

            Log.d("cache_data", "diff in time in minutes : " + String.valueOf(minutes));
            Log.d("cache_data", "*********** Page no. " + this.pageIndex + "profile_posts_page_ **********");

            // The first page is requested on every view creation, whatever the age of the cache.
            this.refreshPosts();
            Log.d("cache_data", "sending request after " + minutes + " min");
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }

        Log.d("cache_data", "shared_pref" + cacheStore.getCacheTime() + " current time : " + cacheTime);

        return rootView;
    }

    /**
     * Stops listening for local broadcasts and cancels the requests tagged with the activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onResume.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);

        // kill all requests
        MyApplication.getInstance().cancelPendingRequests(getActivity());
    }

    /**
     * Opens the list of users who liked a post, unless the shown count is zero.
     */
    @Override
    public void onLikesCountClick(View view) {
        TextView txtCount = (TextView) view.findViewById(R.id.txtLike);
        // The like count text must be a plain integer; any other text makes Integer.valueOf throw.
        int count = Integer.valueOf(txtCount.getText().toString());

        if (count == 0) {
            showMessage("No likes");
        } else {
            Intent intent = new Intent(getActivity(), UsersListActivity.class);
            // The post id comes from the item's post_id TextView and is appended to the URL as its
            // query.
            intent.putExtra("url", "https://api.example/prod/likes?post_id=" + ((TextView) view.findViewById(R.id.post_id)).getText().toString());
            intent.putExtra("tag", "Recognition");
            startActivity(intent);
        }

    }

    /**
     * Cancels the requests tagged with the activity when the fragment pauses; onResume does not
     * restart them.
     */
    @Override
    public void onPause() {
        super.onPause();

        // kill all requests
        MyApplication.getInstance().cancelPendingRequests(getActivity());
    }

    /**
     * Opens another user's profile, starting the transition from the horizontal centre of the
     * tapped view.
     */
    @Override
    public void onProfileClick(View view) {
        int[] startingLocation = new int[2];
        view.getLocationOnScreen(startingLocation);
        // Moves x from the view's left edge to its centre; y stays at the top edge.
        startingLocation[0] += view.getWidth() / 2;
        String user = ((TextView) view.findViewById(R.id.username)).getText().toString();
        OtherUserProfile.start(startingLocation, getActivity(), user);
        getActivity().overridePendingTransition(0, 0);
    }

    /**
     * Same as onLikesCountClick but for reposts, reading the txtRepost count.
     */
    @Override
    public void onRepostCountClick(View view) {

        TextView txtCount = (TextView) view.findViewById(R.id.txtRepost);
        int count = Integer.valueOf(txtCount.getText().toString());

        if (count == 0) {
            showMessage("No reposts");
        } else {
            Intent intent = new Intent(getActivity(), UsersListActivity.class);
            intent.putExtra("url", "https://api.example/prod/reposts-count?post_id=" + ((TextView) view.findViewById(R.id.post_id)).getText().toString());
            intent.putExtra("tag", "Reposts");
            startActivity(intent);
        }

    }

    /**
     * Completes the gallery save that saveImageWithPermission started when permissions were
     * missing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Only the first result is checked, which is READ_EXTERNAL_STORAGE from the array in
            // saveImageWithPermission.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    showMessage("Permission granted");
                    // Same capture, watermark and save as the granted branch of
                    // saveImageWithPermission.
                    Bitmap source = captureView(imageRoot);
                    Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.selnezo);
                    Bitmap newBitmap = applyWatermark(source, logo);
                    saveImageToGallery(newBitmap, "Image-" + postId + ".png");
                    Bundle shareBundle = new Bundle();
                    shareBundle.putString("medium", "image_gallery");
                    shareBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
                    analytics.logEvent("share", shareBundle);

                } else {
                    showMessage("Permission denied");
                }

            }


        }
    }

    /**
     * Registers messageReceiver for the "LocalBroadcast" action each time the fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Unregistering first keeps a single registration across repeated resumes;
        // LocalBroadcastManager ignores a receiver that is not registered.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageReceiver, new IntentFilter("LocalBroadcast"));
    }

    /**
     * Stops and releases any player when the fragment stops. Unlike stopAudio, it leaves
     * audioReady and the stop button as they are.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The field is nulled so stopAudio and later checks see no player.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Handles app-wide local broadcasts. Edits of the profile, photo or a post reload the first
     * page; other screens' deletions remove a row; comment and like changes refresh one post's
     * counts.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Every broadcast on this action must carry a "message" extra, because equals is
            // called on it directly.
            String message = intent.getStringExtra("message");
            String mList = intent.getStringExtra("message_list");
            String postId;

            // The message and message_list branches are checked separately, so one intent can
            // trigger both.
            if (message.equals("editProfile") || message.equals("editPhoto") || message.equals("postEdit")) {

                username = MyApplication.getInstance().getHelper().getUserSession().getName();
                // postsUrl is rebuilt from the current session name, so later page loads use it
                // too.
                postsUrl = "https://api.example/prod/posts".replace("_ID_", username);

                // making fresh posts request and getting json
                if (isNetworkAvailable()) {
                    // pageIndex is reset so loadFeed caches the new first page as page 0.
                    pageIndex = 0;
                    loadFeed(postsUrl);
                }
            } else if (message.equals("postDeletedUserPost")) {
                postId = intent.getStringExtra("post_id");

                if (adapter != null) {
                    // Removal is by post id, so it works whatever the row's position; a
                    // non-numeric id throws.
                    adapter.removeItemById(Integer.valueOf(postId));
                    adapter.notifyDataSetChanged();
                }
            } else if (message.equals("postComment")) {
                // A comment elsewhere refreshes only the comments count of this one post.
                postId = intent.getStringExtra("post_id");
                // refresh comments count
                if (isNetworkAvailable()) {

                    String url = "https://api.example/prod/viewpost"
                            .replace("_ID_", postId);

                    // Cancels an earlier comments or likes refresh before starting this one, as
                    // both share the tag.
                    MyApplication.getInstance().cancelPendingRequests("USER_POST_LIST");
                    fetchCommentsCount(url, postId);

                }
            }

            // "postLikeList" comes from other screens; this fragment's own like broadcast uses
            // "none" and is ignored.
            if (mList != null) {
                if (mList.equals("postLikeList")) {
                    postId = intent.getStringExtra("post_id");
                    // refresh like state
                    if (isNetworkAvailable()) {

                        String url = "https://api.example/prod/viewpost".replace("_ID_", postId);

                        // Same cancel-then-send order as the comments refresh.
                        MyApplication.getInstance().cancelPendingRequests("USER_POST_LIST");
                        refreshPostLikes(url, postId);

                    }
                }
            }

        }
    };

    /**
     * Opens a web search for the post's title and body so the user can look for copies of the
     * text.
     */
    @Override
    public void onPlagiarismClick(int postId, ViewGroup root) {
        FeedScrollManager.getInstance().reset();
        String title = null;
        String body = null;
        final Post p = adapter.findItemById(postId);
        if (p != null) {
            title = p.getGuid();
            body = p.getTitle();
        }

        try {
            // title and body are both null only when the post is not in the adapter, and then the
            // search is for an empty string.
            if (title != null && body != null) {

                // A title of "none" searches the body alone. When both are "none", the body "none"
                // itself is searched.
                if (title.equals("none")) {
                    title = body;
                } else if (!body.equals("none")) {
                    // Example: title "Dawn" and body "Light" search for "Dawn Light".
                    title = title += " " + body;
                }
            } else {
                title = "";
            }

            if (title != null) {
                // The text is URL-encoded and placed after "#q=" in a search page URL, which
                // ACTION_VIEW opens in a browser.
                Uri uri = Uri.parse("http://www.google.com/#q=" + Uri.encode(title));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        } catch (Exception e) {

        }

    }


    /**
     * Returns the JSON text stored by writeCache for pageName, or null when the file does not
     * exist. Callers treat null as a page that was never cached.
     */
    public String readCacheFile(String pageName) throws IOException {
        File cacheFile = new File(getContext().getCacheDir(), pageName.concat(".json"));
        if (!cacheFile.exists()) return null;
        // The file must have been written by writeCache; any other content makes ObjectInputStream
        // throw.
        ObjectInputStream mObjectIn = new ObjectInputStream(new FileInputStream(cacheFile));
        String jsonData = mObjectIn.readUTF();
        mObjectIn.close();
        return jsonData;
    }

    /**
     * Every user message goes through the host's ResultListener; without one it is dropped.
     */
    public void showMessage(String message) {
        if (messageListener != null)
            messageListener.onResult(message);
    }

    /**
     * Clears the list, resets paging to the first page and loads it if online; offline it shows
     * the reload button.
     */
    public void refreshFeed() {
        if (adapter != null) {
            // Clearing first means the list stays empty if the load below fails.
            adapter.clearItems();
        }
        // pageIndex 0 makes loadFeed cache the response as profile_posts_page_0.
        pageIndex = 0;

        if (isNetworkAvailable()) {
            if (postsUrl != null) {
                loadFeed(postsUrl);
            }
        } else {
            setFabVisibility(View.VISIBLE);
            showMessage("No internet connection");

        }
    }
}
