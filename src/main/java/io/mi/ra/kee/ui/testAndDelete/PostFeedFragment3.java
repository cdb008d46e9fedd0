/*
 * Shows a feed of posts fetched from one URL and lets the user act on them: like, unlike, repost,
 * nominate, boost, delete, edit, report, share a rendered snapshot, save it to the gallery, or
 * play synthesized audio of the text. Setup happens in onCreateView, which reads the "url" and
 * "tag" arguments, builds the Volley-backed list load, registers a local broadcast receiver and
 * wires the buttons, so every other method assumes it has run. Row callbacks store the chosen post
 * in shared fields (postId, postedBy, imageRoot, selectedIndex, selectedPosition) before a dialog
 * opens, and the dialog handlers read those fields later. Every server call uses the same pattern:
 * a JSON body or query, auth headers from PreferenceStore, a retry policy and a tag in the
 * application request queue. Results come back through a JSON "error" flag, a "success" flag, a
 * toast-like message relayed to the host activity, or a local broadcast that other screens and
 * this fragment's receiver use to keep counts in step.
 */
package io.mi.ra.kee.ui.testAndDelete;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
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

import app.feed.adapter.EndlessScrollListener;
import app.model.Account;
import app.model.Post;
import app.core.base.main.feed.model.UnsplashPhoto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The fragment receives row events from ExploreAdapter and PostActionListener, pull-to-refresh
 * events, and ResultListener calls; it also forwards its own messages to the host activity through
 * the callbacks field.
 */
public class PostFeedFragment3 extends Fragment implements ExploreAdapter.ExploreClickListener, PostActionListener, SwipeRefreshLayout.OnRefreshListener, ResultListener {

    private RecyclerView feedList;
    public ExploreAdapter postAdapter;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Read from the "url" argument in onCreateView; loadPosts fetches it on first display and when
     * the retry button is pressed.
     */
    private String feedUrl;
    /**
     * Read from the "tag" argument and handed unchanged to each new ExploreAdapter.
     */
    private String tag;
    /**
     * Holds the most recent request built by loadPosts, fetchPostAndRefresh, fetchPostForLike or
     * deletePost; each of these overwrites it, and cancelling is done by tag through the
     * application queue rather than through this field.
     */
    private JsonObjectRequest currentRequest;
    /**
     * Captured once in onCreateView; likePost and unlikePost send this cached token, while the
     * other requests read the token from the store each time their headers are built.
     */
    private String authToken;
    /**
     * Adapter position of the row whose menu was opened, set in onMoreClick; a successful delete
     * removes this position from the adapter.
     */
    private int selectedPosition;
    /**
     * Liked flag taken from "is_liked" in handleLikeResponse and passed to the adapter along with
     * the new likes count.
     */
    private int likedState;
    /**
     * Row position recorded by onCommentsClick; the edit entry in the own-post share dialog looks
     * the post up again by this index.
     */
    private int selectedIndex;
    /**
     * Set to "Posted by @" plus the author's username in onCommentsClick; the share methods put it
     * at the start of the shared text.
     */
    private String postedBy;
    /**
     * String id of the post last opened through onCommentsClick; the saved gallery image is named
     * from it, for example "Image-57.png" for id 57.
     */
    private String postId;
    /**
     * Shared body for like, unlike, delete, repost and nominate; each one reassigns it just before
     * building its request, and if building the JSON throws, the field keeps whatever value it
     * held before.
     */
    private org.json.JSONObject requestBody;
    /**
     * URL of the generated audio, cleared when a request starts and filled from the audio response
     * before playback begins.
     */
    private String audioUrl;
    /**
     * Non-null only while a player exists; stopAudio and onStop release it and set it back to
     * null.
     */
    MediaPlayer mediaPlayer;
    /**
     * Gate for audio requests: requestAudio sets it false, and stopAudio or a failed request sets
     * it true again, so taps made while a request or playback is in progress are ignored.
     */
    private boolean audioReady = true;
    /**
     * Root of the post view that is drawn into a bitmap for sharing and saving; onCommentsClick
     * takes it from the tapped row.
     */
    private FrameLayout imageRoot;
    private PreferenceStore sessionManager;
    /**
     * Private preferences file "SELNEZO"; the edit paths write the post's title, body and caption
     * here before opening an editor activity.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Facebook SDK callback manager; onActivityResult forwards results to it so the share dialog
     * can finish its flow.
     */
    CallbackManager callbackManager;
    ShareDialog shareDialog;
    /**
     * True when the post opened in onCommentsClick belongs to the signed-in user; it selects which
     * share dialog layout is inflated.
     */
    private boolean isOwnPost = false;
    /**
     * Replaced by the parsed result of each loadPosts response and given to the new adapter.
     */
    public List<Post> posts = new ArrayList<>();
    private FirebaseAnalytics analytics;
    private String caption;
    private String logTag = PostFeedFragment3.class.getSimpleName();
    /**
     * Computed in onCreateView from the subscription plan and passed to the adapter.
     */
    private Boolean isPremium = false;
    /**
     * User ids whose posts parsePosts drops; loaded once from the store in onCreateView.
     */
    private ArrayList<Integer> blockedUserIds;

    /**
     * shareFab works as a retry button that calls refreshFeed and is shown when loading fails;
     * stopAudioFab is shown while audio plays and calls stopAudio.
     */
    private FloatingActionButton shareFab, stopAudioFab;
    private ProgressDialog progressDialog;
    /**
     * Comments count parsed from the latest single-post fetch; reset to null before each parse.
     */
    private String commentsCountText;
    /**
     * Likes count parsed in handleLikeResponse and passed to the adapter.
     */
    private String likesCountText;

    /**
     * Listens on the "LocalBroadcast" action, registered in onCreateView and unregistered in
     * onDestroy; it keeps rows in step with deletions, comments and likes made elsewhere.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The "message" extra selects the first block and "message_list" is checked separately
            // below, so a single broadcast can trigger both a comment refresh and a like refresh.
            String message = intent.getStringExtra("message");
            String messageList = intent.getStringExtra("message_list");
            // Profile, photo and post edit messages fall through this block without any change to
            // the list.
            if (!message.equals("editProfile") && !message.equals("editPhoto") && !message.equals("postEdit")) {
                if (message.equals("postDeletedUserPost")) {
                    String postId = intent.getStringExtra("post_id");
                    if (postAdapter != null) {
                        // The id arrives as a string extra and is parsed to an int, so a
                        // non-numeric value throws NumberFormatException inside the receiver.
                        postAdapter.removePostById(Integer.valueOf(postId));
                        postAdapter.notifyDataSetChanged();
                    }
                } else if (message.equals("postComment")) {
                    String postId = intent.getStringExtra("post_id");
                    if (isNetworkAvailable()) {
                        // Pending requests tagged USER_POST_LIST are dropped first, and the new
                        // fetch is queued under the same tag, which leaves only the latest refresh
                        // pending.
                        MyApplication.getInstance().cancelPendingRequests("USER_POST_LIST");
                        // The post id reaches the server as the post_id query parameter that
                        // fetchPostAndRefresh appends.
                        String url = "https://api.example/prod/viewpost".replace("_ID_", postId);
                        fetchPostAndRefresh(url, postId);
                    }
                }
            }

            // broadcastPostLiked in this class sends "none" as message_list and "postLike" as
            // message, so this fragment's own like broadcasts match neither block of the receiver.
            if (messageList != null && messageList.equals("postLikeList")) {
                String postId = intent.getStringExtra("post_id");
                if (isNetworkAvailable()) {
                    MyApplication.getInstance().cancelPendingRequests("USER_POST_LIST");
                    String url = "https://api.example/prod/viewpost".replace("_ID_", postId);
                    // Fetches the post again so the likes count and liked flag in the row come
                    // from the server.
                    fetchPostForLike(url, postId);
                }
            }
        }
    };

    /**
     * Stores the feed URL and adapter tag as arguments; onCreateView reads them with
     * getArguments(), which needs the fragment to be created this way.
     */
    public static PostFeedFragment3 newInstance(String url, String tag) {
        PostFeedFragment3 fragment = new PostFeedFragment3();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("tag", tag);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Reads a response whose "posts" value is one object rather than an array, so the list holds
     * at most one post. An error flag shows the server message and returns an empty list; a
     * success value other than 1 or a blocked author also gives an empty list. getInt and
     * getJSONObject throw JSONException when a required field is missing, and loadPosts catches
     * that.
     */
    private List<Post> parsePosts(org.json.JSONObject responseJson) throws org.json.JSONException {
        List<Post> posts1 = new ArrayList<>();
        Log.d("editors_choice_response", responseJson.toString());
        Post post = null;
        if (!responseJson.getBoolean("error")) {
            if (responseJson.getInt("success") == 1) {
                responseJson.optJSONObject("posts");
                org.json.JSONObject postJson = responseJson.optJSONObject("posts");
                org.json.JSONObject userJson = responseJson.optJSONObject("posts").getJSONObject("user");
                // The author is built from username, numeric user_id and photo; user_id must be
                // present or getInt throws.
                Account account = new Account(
                        userJson.optString("username"),
                        userJson.getInt("user_id"),
                        userJson.optString("photo")
                );
                // Positional constructor arguments taken from the post object; the literal "0" and
                // 0 are fixed values, not read from the JSON.
                post = new Post(
                        postJson.optString("title"),
                        postJson.optString("body"),
                        "0",
                        postJson.getInt("post_id"),
                        postJson.optString("caption"),
                        postJson.optString("comment_view_text"),
                        account,
                        postJson.getInt("text_color"),
                        postJson.getInt("bg_color"),
                        postJson.getInt("text_align"),
                        postJson.getInt("text_size"),
                        postJson.optString("text_font"),
                        0,
                        postJson.optString("likes_count"),
                        postJson.optString("comments_count"),
                        postJson.optString("background_image_url"),
                        postJson.optString("background_image_id")
                );
                // Four more JSON fields go through setters whose names differ from the keys:
                // "reposted" through setSlug, "language" through setHint, "reposts_count" through
                // setPreview and "text_bg_color" through setViews.
                post.setSlug(postJson.optString("reposted"));
                post.setHint(postJson.optString("language"));
                post.setPreview(postJson.optString("reposts_count"));
                post.setViews(postJson.getInt("text_bg_color"));
                // optString returns an empty string when the key is missing, so only a present
                // "unsplash_photo" value is parsed as an object.
                if (!postJson.optString("unsplash_photo").toString().equals("")) {
                    org.json.JSONObject unsplashPhotoJson = responseJson.optJSONObject("posts").getJSONObject("unsplash_photo");
                    post.setAuthor(new UnsplashPhoto(
                            unsplashPhotoJson.optString("unsplash_id"),
                            unsplashPhotoJson.optString("photo_link"),
                            unsplashPhotoJson.optString("photographer_name"),
                            unsplashPhotoJson.optString("photographer_link")
                    ));
                } else {
                    // Without photo data the post still gets an UnsplashPhoto object, holding four
                    // empty strings, so later readers find an object instead of null.
                    post.setAuthor(new UnsplashPhoto("", "", "", ""));
                }
                // user_id is read again with a default of 0; with blockedUserIds holding 42 and a
                // post by user 42, the post is only logged and the returned list is empty.
                int userId = userJson.optInt("user_id", 0);
                if (blockedUserIds != null && blockedUserIds.contains(userId)) {
                    Log.d("pod_list_blocked_user", "Blocked user ID: " + userId);
                } else {
                    posts1.add(post);
                }
            }
        } else {
            String msg = responseJson.getString("message");
            showMessage(msg);
        }
        return posts1;
    }

    /**
     * Returns the "comments_count" string from the response's "posts" object, or null when the
     * error flag is set; an absent count gives an empty string from optString, not null.
     */
    private String parseCommentsCount(org.json.JSONObject response) throws org.json.JSONException {
        String postedBy1 = null;

        if (!response.getBoolean("error")) {
            postedBy1 = response.optJSONObject("posts").optString("comments_count");
        } else {
            String msg = response.getString("message");
            showMessage(msg);
        }

        return postedBy1;
    }

    /**
     * Returns false when the fragment is detached, so callbacks arriving after detach skip network
     * work instead of failing on a null activity.
     */
    private boolean isNetworkAvailable() {
        Activity activity = getActivity();
        if (activity != null) {
            ConnectivityManager connMgr = (ConnectivityManager)
                    getActivity().getSystemService(Activity.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();
        } else {
            return false;
        }
    }

    /**
     * Returns true when context or the permission array is null, or the array is empty, and false
     * as soon as one permission is not granted.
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
     * Sends a like for one post and, when the server reports success, broadcasts the change so
     * listening screens refresh. post_id is sent here as a JSON string, while unlikePost,
     * deletePost and nominatePost send it as a bare number.
     */
    private void likePost(String url, String postId) {
        try {
            requestBody = new org.json.JSONObject("{\"post_id\": \"" + postId + "\", \"primary_user_id\": "+MyApplication.getInstance().getPreferenceStore().getUser().getUserId()+", \"username\": \""+MyApplication.getInstance().getPreferenceStore().getUser().getUsername()+"\", \"photo\": \""+MyApplication.getInstance().getPreferenceStore().getUser().getPhoto()+"\" }");
        } catch (org.json.JSONException e) {
            Log.d("like_test", e.toString());
        }

        Log.d("like_test", requestBody.toString());
        Log.d("onlike_request", "onlike_request");
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, requestBody, new Response.Listener<org.json.JSONObject>() {
            @Override
            public void onResponse(org.json.JSONObject response) {
                try {
                    Log.d("like_test", response.toString());
                    // Only an error flag of false together with success 1 leads to the broadcast;
                    // the row itself is not updated by this response.
                    if (!response.getBoolean("error")) {
                        if (response.getInt("success") == 1) {
                            broadcastPostLiked(postId);
                        }
                    } else {
                        String msg = response.getString("message");
                        showMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                List<Post> posts = PostFeedFragment3.this.posts;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // When the server sent a body, its JSON "message" is shown if its error flag is
                // set, and a body that is not JSON is ignored. With no body, the Volley error
                // subclass picks a fixed text, and other error types show nothing.
                if (error != null) {
                    if (error.networkResponse != null) {
                        try {
                            String response = new String(error.networkResponse.data, "utf-8");
                            final org.json.JSONObject responsePayload = new org.json.JSONObject(response);
                            if (responsePayload.getBoolean("error")) {
                                String msg = responsePayload.getString("message");
                                showMessage(msg);
                            }
                        } catch (org.json.JSONException | UnsupportedEncodingException e) {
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
            // Headers are built when Volley sends the request; authtoken comes from the cached
            // authToken field and authapi from the preference store.
            @Override
            public Map<String, String> getHeaders() {
                final Map<String, String> headers = new HashMap<>();
                headers.put("authtoken", authToken);
                headers.put("authapi", MyApplication.getInstance().getPreferenceStore().getApiKey());
                return headers;
            }
        };
        // A zero retry count means a failed like is reported once and not resent.
        request.setRetryPolicy(new DefaultRetryPolicy(0,
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setShouldCache(false);
        // Tagged LIKE so likePostById can cancel a still-pending like before queueing a new one.
        MyApplication.getInstance().addToRequestQueue(request, "LIKE");
    }

    /**
     * Fetches one post with post_id and the current user's id as query parameters, and updates
     * only that post's comments count in the adapter.
     */
    private void fetchPostAndRefresh(String url, String postId)
    {
        Uri uri = Uri.parse(url).buildUpon()
                .appendQueryParameter("post_id", postId)
                .appendQueryParameter("primary_user_id", String.valueOf(MyApplication.getInstance().getPreferenceStore().getUser().getUserId()))
                .build();
        currentRequest = new JsonObjectRequest(Request.Method.GET, uri.toString(), new Response.Listener<org.json.JSONObject>() {
            @Override
            public void onResponse(org.json.JSONObject response) {
                // Cleared first so a failed parse leaves null and the adapter is not given the
                // count from an earlier response.
                commentsCountText = null;
                try {
                    commentsCountText = parseCommentsCount(response);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (commentsCountText != null) {
                    if (postAdapter != null) {
                        // The adapter finds the row by post id, not by position, so the refresh
                        // still works after the list has been reordered.
                        postAdapter.updateCommentsCount(Integer.valueOf(postId), commentsCountText);
                        postAdapter.notifyDataSetChanged();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Same error handling as likePost: a server message when a JSON body is present,
                // otherwise fixed text by error type.
                if (error != null) {
                    if (error.networkResponse != null) {
                        try {
                            String response = new String(error.networkResponse.data, "utf-8");
                            final org.json.JSONObject responsePayload = new org.json.JSONObject(response);
                            if (responsePayload.getBoolean("error")) {
                                String msg = responsePayload.getString("message");
                                showMessage(msg);
                            }
                        } catch (org.json.JSONException | UnsupportedEncodingException e) {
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
                final Map<String, String> headers = new HashMap<>();
                headers.put("authapi", MyApplication.getInstance().getPreferenceStore().getApiKey());
                headers.put("authtoken", MyApplication.getInstance().getPreferenceStore().getUser().getAuthToken());
                return headers;
            }
        };

        // Volley's policy here starts at a 5000 ms timeout, retries twice and doubles the backoff;
        // each retry adds timeout times multiplier, so the attempts wait about 5000, 15000 and
        // 45000 ms.
        currentRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2.0F));
        currentRequest.setShouldCache(false);
        // Tagged USER_POST_LIST, the tag the broadcast receiver cancels before starting another
        // single-post fetch.
        MyApplication.getInstance().addToRequestQueue(currentRequest, "USER_POST_LIST");
    }

    /**
     * Same single-post fetch as fetchPostAndRefresh, but the response goes to handleLikeResponse
     * to refresh the likes count and liked flag.
     */
    private void fetchPostForLike(String url, String postId)
    {
        Uri uri = Uri.parse(url).buildUpon()
                .appendQueryParameter("post_id", postId)
                .appendQueryParameter("primary_user_id", String.valueOf(MyApplication.getInstance().getPreferenceStore().getUser().getUserId()))
                .build();
        currentRequest = new JsonObjectRequest(Request.Method.GET, uri.toString(), new Response.Listener<org.json.JSONObject>() {
            @Override
            public void onResponse(org.json.JSONObject response) {
                Log.d("like_test", response.toString());
                try {
                    // A JSON error in the response, or a missing "posts" object, is caught here
                    // and only printed.
                    handleLikeResponse(response, postId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Same error handling as likePost.
                if (error != null) {
                    if (error.networkResponse != null) {
                        try {
                            String response = new String(error.networkResponse.data, "utf-8");
                            final org.json.JSONObject responsePayload = new org.json.JSONObject(response);
                            if (responsePayload.getBoolean("error")) {
                                String msg = responsePayload.getString("message");
                                showMessage(msg);
                            }
                        } catch (org.json.JSONException | UnsupportedEncodingException e) {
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
                final Map<String, String> headers = new HashMap<>();
                headers.put("authapi", MyApplication.getInstance().getPreferenceStore().getApiKey());
                headers.put("authtoken", MyApplication.getInstance().getPreferenceStore().getUser().getAuthToken());
                return headers;
            }

        };

        // Same 5000 ms, two-retry backoff as the comment refresh, under the same USER_POST_LIST
        // tag.
        currentRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2.0F));
        MyApplication.getInstance().addToRequestQueue(currentRequest, "USER_POST_LIST");
    }

    /**
     * Sends an unlike with a numeric post_id and the current user id; on success it sends the same
     * postLike broadcast that likePost sends.
     */
    private void unlikePost(String url, String postId) {
        try {
            requestBody = new org.json.JSONObject("{\"post_id\": " + postId + ", \"primary_user_id\": "+MyApplication.getInstance().getPreferenceStore().getUser().getUserId()+" }");
        } catch (org.json.JSONException e) {
            Log.d("unlike_test", e.toString());
        }
        Log.d("unlike_test", requestBody.toString());
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, requestBody, new Response.Listener<org.json.JSONObject>() {
            @Override
            public void onResponse(org.json.JSONObject response) {
                Log.d("unlike_test", response.toString());
                try {
                    // Success requires both error false and success 1; any other response body
                    // shows either the server message or nothing.
                    if (!response.getBoolean("error")) {
                        if (response.getInt("success") == 1) {
                            broadcastPostLiked(postId);
                        }
                    } else {
                        String msg = response.getString("message");
                        showMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                List<Post> posts = PostFeedFragment3.this.posts;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Same error handling as likePost.
                if (error != null) {
                    if (error.networkResponse != null) {
                        try {
                            String response = new String(error.networkResponse.data, "utf-8");
                            final org.json.JSONObject responsePayload = new org.json.JSONObject(response);
                            if (responsePayload.getBoolean("error")) {
                                String msg = responsePayload.getString("message");
                                showMessage(msg);
                            }
                        } catch (org.json.JSONException | UnsupportedEncodingException e) {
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
            // Uses the cached authToken, as likePost does.
            @Override
            public Map<String, String> getHeaders() {
                final Map<String, String> headers = new HashMap<>();
                headers.put("authtoken", authToken);
                headers.put("authapi", MyApplication.getInstance().getPreferenceStore().getApiKey());
                return headers;
            }
        };
        // No retries; the request is tagged UNLIKE so unlikePostById can cancel a pending one
        // first.
        request.setRetryPolicy(new DefaultRetryPolicy(0,
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MyApplication.getInstance().addToRequestQueue(request, "UNLIKE");
    }

    /**
     * Starts the spinner, hides the retry button and fetches the feed URL. A successful response
     * always leads to a new ExploreAdapter being built and attached, even when the list is empty;
     * an error stops the spinner and shows the retry button again.
     */
    private void loadPosts(String url) {
        swipeRefresh.setRefreshing(true);
        setFabVisibility(View.GONE);
        currentRequest = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<org.json.JSONObject>() {
            @Override
            public void onResponse(org.json.JSONObject jsObject) {
                Log.d("editor_choice_test", jsObject.toString());
                swipeRefresh.setRefreshing(false);
                try {
                    // If parsing throws, posts keeps its earlier list; the field starts as an
                    // empty list and parsePosts returns a list, so the null check below always
                    // passes with what this code assigns.
                    posts = parsePosts(jsObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (posts != null) {
                    // A new adapter is made for every response instead of updating the existing
                    // one, so row state held by the old adapter is dropped.
                    postAdapter = new ExploreAdapter(getActivity(), posts, PostFeedFragment3.this, tag, isPremium);
                    postAdapter.setActionListener(PostFeedFragment3.this);
                    feedList.setAdapter(postAdapter);
                    // This single-slot scroll listener is separate from the list listener added in
                    // onCreateView, so RecyclerView calls both on each scroll.
                    feedList.setOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                            FeedScrollManager.getInstance().onScrolled(recyclerView, dx, dy);
                        }
                    });
                    feedList.setItemAnimator(new FeedItemAnimator());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The retry button is shown again before the error message so the user can reload
                // after any failure.
                setFabVisibility(View.VISIBLE);
                swipeRefresh.setRefreshing(false);
                // Same error mapping as likePost.
                if (error != null) {
                    if (error.networkResponse != null) {
                        try {
                            String response = new String(error.networkResponse.data, "utf-8");
                            final org.json.JSONObject responsePayload = new org.json.JSONObject(response);
                            if (responsePayload.getBoolean("error")) {
                                String msg = responsePayload.getString("message");
                                showMessage(msg);
                            }
                        } catch (org.json.JSONException | UnsupportedEncodingException e) {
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
                final Map<String, String> headers = new HashMap<>();
                headers.put("authapi", MyApplication.getInstance().getPreferenceStore().getApiKey());
                headers.put("authtoken", MyApplication.getInstance().getPreferenceStore().getUser().getAuthToken());
                return headers;
            }

            @Override
            protected VolleyError parseNetworkError(VolleyError volleyError) {
                return super.parseNetworkError(volleyError);
            }
        };
        // No retries, and caching is turned off so each load asks the server again.
        currentRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        currentRequest.setShouldCache(false);
        // Queued without a tag, so the tag-based cancels in this class do not touch it.
        MyApplication.getInstance().addToRequestQueue(currentRequest);
    }

    /**
     * Reads "is_liked" and "likes_count" from the "posts" object; optString returns an empty
     * string when the count is missing, so the adapter is updated whenever the error flag is
     * false.
     */
    private void handleLikeResponse(org.json.JSONObject response, String postId) throws org.json.JSONException {
        if (!response.getBoolean("error")) {
            org.json.JSONObject postsJson = response.optJSONObject("posts");
            likedState = postsJson.getInt("is_liked");
            likesCountText = postsJson.optString("likes_count");
            if (likesCountText != null) {
                // The adapter matches the row by post id parsed from the string; a missing
                // "is_liked" throws before this line.
                postAdapter.updateLikes(Integer.valueOf(postId), likesCountText, likedState);
                postAdapter.notifyDataSetChanged();
            }
        } else {
            String msg = response.getString("message");
            showMessage(msg);
        }
    }

    /**
     * Sends "postDeleted" with the post id to other listeners; this fragment's receiver reacts to
     * "postDeletedUserPost" instead, so it does not process its own deletion broadcast.
     */
    private void broadcastPostDeleted(String postId) {
        Intent intent = new Intent("LocalBroadcast");
        intent.putExtra("message", "postDeleted");
        intent.putExtra("post_id", postId);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Tells other screens that a like changed, with message_list set to "none" so list-level
     * receivers like the one here skip the refetch.
     */
    private void broadcastPostLiked(String postId) {
        Intent intent = new Intent("LocalBroadcast");
        intent.putExtra("message", "postLike");
        intent.putExtra("message_list", "none");
        intent.putExtra("post_id", postId);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Copies the caption to the clipboard followed by a newline and a suffix chosen by option,
     * each built around the current username. An option other than the four cases leaves name
     * null, which string concatenation writes as the text "null".
     */
    public void copyCaption(String option, String caption) {
        String name = null;
        switch (option) {
            case "Facebook":
                name = "\nFollow my writings on www.versehub.example/" + MyApplication.getInstance().getPreferenceStore().getUser().getUsername() + " #versehub #lineleaf  @Lineleaf";
                break;
            case "Instagram":
                name = "\nFollow @" + MyApplication.getInstance().getPreferenceStore().getUser().getUsername() + " on @versehubapp\n\n#versehub #lineleaf  #poems #poetry  #writersnetwork #quotes #quote #writersofinstagram #stories #ttt #quoteoftheday #writersofig #writersoflineleaf  #wordporn #writing #writer ";
                break;
            case "Whatsapp":
                name = "\nFollow my writings on www.versehub.example/" + MyApplication.getInstance().getPreferenceStore().getUser().getUsername() + " #versehub #lineleaf  ";
                break;
            case "Others":
                name = "\nFollow my writings on www.versehub.example/" + MyApplication.getInstance().getPreferenceStore().getUser().getUsername() + " #versehub #lineleaf  ";
                break;
        }
        // getActivity() must be non-null here, so this is only called from dialogs opened while
        // attached.
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Caption : ", caption + "\n" + name);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * shareFab is assigned in onCreateView, so calling this before the view exists throws
     * NullPointerException.
     */
    public void setFabVisibility(int visibility) {
        shareFab.setVisibility(visibility);
    }

    /**
     * Shares the cached images/image.png that shareImageFile has just written, plus a text message
     * starting with postedBy, through the system chooser. The read-permission flag lets the
     * receiving app open the content URI, and a failure to launch shows a toast.
     */
    public void shareToAnyApp() {
        File imagePath = new File(Objects.requireNonNull(getActivity()).getCacheDir(), "images");
        File newFile = new File(imagePath, "image.png");
        // FileProvider.getUriForFile throws IllegalArgumentException when the file is outside the
        // paths configured for this authority, so the authority string and the cache "images"
        // folder must match that configuration.
        Uri contentUri = FileProvider.getUriForFile(Objects.requireNonNull(getActivity()), "io.mi.ra.kee.fileprovider", newFile);
        if (contentUri != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);

            String shareMessage = postedBy + " on Versehub app.\n\n";
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage + "Join Versehub - a community for writers, readers and poets. Download the android app today : \n\n https://play.google.com/store/apps/details?id=io.mi.ra.kee&hl=en");

            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // temp permission for receiving app to read this file
            // The MIME type is asked from the content resolver for the provider URI, which for a
            // .png name gives an image type.
            shareIntent.setDataAndType(contentUri, getActivity().getContentResolver().getType(contentUri));
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            try {
                startActivity(Intent.createChooser(shareIntent, "Share via"));
            }catch (Exception ex){
                Toast.makeText(getActivity(), "Something went wrong. Please try again later.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Draws imageRoot into a new bitmap, adds the watermark and shows it in the Facebook SDK share
     * dialog as a single photo. showShareDialog calls this only below Android Q. imageRoot must be
     * laid out, because Bitmap.createBitmap throws for a width or height of zero.
     */
    public void shareToFacebook() {

        View z = imageRoot;
        int width = z.getWidth();
        int height = z.getHeight();
        Bitmap b = Bitmap.createBitmap(width, height,Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        // Fills the bitmap with a fixed ARGB colour before the view is drawn, so transparent parts
        // of the view are not left fully transparent.
        c.drawARGB(100, 225, 225,255);
        z.draw(c);

        Bitmap waterMarked = addWatermark(b, BitmapFactory.decodeResource(getResources(), R.drawable.selnezo));

        SharePhoto photo = new SharePhoto.Builder()
                .setBitmap(waterMarked)
                .build();

        SharePhotoContent content = new SharePhotoContent.Builder()
                .addPhoto(photo)
                .build();

        shareDialog.show(content);
    }

    public void shareToInstagram() {
        File imagePath = new File(Objects.requireNonNull(getActivity()).getCacheDir(), "images");
        File newFile = new File(imagePath, "image.png");
        Uri contentUri = FileProvider.getUriForFile(Objects.requireNonNull(getActivity()), "io.mi.ra.kee.fileprovider", newFile);

        if (contentUri != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            String shareMessage = postedBy + " on Versehub app.\n\n";
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            try {
                startActivity(Intent.createChooser(shareIntent, "Share to"));
            } catch (Exception e) {
            }
        }
    }

    /**
     * setPackage sends the intent straight to the "com.whatsapp" package without a chooser; when
     * that app is absent, startActivity throws and a toast is shown instead.
     */
    public void shareToWhatsapp() {
        File imagePath = new File(Objects.requireNonNull(getActivity()).getCacheDir(), "images");
        File newFile = new File(imagePath, "image.png");
        Uri contentUri = FileProvider.getUriForFile(Objects.requireNonNull(getActivity()), "io.mi.ra.kee.fileprovider", newFile);
        if (contentUri != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            String shareMessage = postedBy + " on Versehub app.\n\n";
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage + "Join Versehub - the most exciting social network for writers, readers and poets. \n\nDownload Versehub and start writing : \n\n https://play.google.com/store/apps/details?id=io.mi.ra.kee&hl=en");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // temp permission for receiving app to read this file
            shareIntent.setDataAndType(contentUri, getActivity().getContentResolver().getType(contentUri));
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            shareIntent.setPackage("com.whatsapp");
            try {
                startActivity(shareIntent);
            } catch (Exception e) {
                Toast.makeText(getActivity(), "Something went wrong. Please try again later.", Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Reuses the logout dialog layout with its message text replaced. Accepting sends a boost
     * nomination for users on the "sapphire" plan and opens the trial screen for everyone else;
     * the "boost" analytics event is logged in both cases, after the choice.
     */
    public void showBoostDialog(String postId) {
        Activity activity = getActivity();
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.logout_dialog);
        ((TextView) dialog.findViewById(R.id.btnGallery)).setText(getString(R.string.action_boost_post));
        Button yesBtn = (Button) dialog.findViewById(R.id.btnAccept);
        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (MyApplication.getInstance().getPreferenceStore().getSubscriptionPlan() != null && MyApplication.getInstance().getPreferenceStore().getSubscriptionPlan().equals("sapphire")) {
                    String url = "https://api.example/prod/boost-nomination".replace("_ID_", postId);
                    // The boost goes through nominatePost with the boost URL, so it shares that
                    // method's SEND_POST tag and messages.
                    nominatePost(postId, url);
                } else {
                    showTrialBanner("boost_post");
                }
                Bundle bundle = new Bundle();
                analytics.logEvent("boost", bundle);
            }
        });

        ((Button) dialog.findViewById(R.id.btnReject)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Confirms deletion; connectivity is checked again when the user accepts, because time may
     * have passed since the dialog opened.
     */
    public void showDeleteDialog(int postId){
        Activity activity = getActivity();
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.view_dialog_delete);
        Button yesBtn = (Button) dialog.findViewById(R.id.btnAccept);
        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (isNetworkAvailable()) {
                    String url = "https://api.example/prod/posts/delete-post".replace("_ID_", String.valueOf(postId));
                    // deletePost removes the row at selectedPosition, which onMoreClick set when
                    // this menu chain began.
                    deletePost(url, String.valueOf(postId));
                } else {
                    showMessage("No internet connection");
                }
            }
        });

        Button noBtn = (Button) dialog.findViewById(R.id.btnReject);
        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Builds the post menu. With isOwner 0 the layout offers repost and nominate, otherwise edit
     * and boost. Both layouts must contain btnPlagiarism and btnReport, because those buttons are
     * wired after the branch and a missing view would throw NullPointerException.
     */
    public void showPostMenu(final ViewGroup view, final int postId, final int userId, final int position, final int isOwner) {
        Activity activity = getActivity();
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // isOwner is 1 when the post's user id matches the signed-in user, as computed in
        // onMoreClick.
        if (isOwner == 0) {
            dialog.setContentView(R.layout.dialog_view_menu);
            ((Button) dialog.findViewById(R.id.btnRepost)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    onRepostClick(postId, view);
                }
            });

            ((Button) dialog.findViewById(R.id.btnNominate)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    onNominateClick(postId, view);
                }
            });
        } else {
            dialog.setContentView(R.layout.dialog_view_context_menu_delete);
            ((Button) dialog.findViewById(R.id.btnEdit)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    onEditClick(postId, view);
                }
            });

            ((Button) dialog.findViewById(R.id.btnBoost)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    onBoostClick(postId, view);
                }
            });
        }

        ((Button) dialog.findViewById(R.id.btnPlagiarism)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                onPlagiarismCheckClick(postId, view);
            }
        });

        ((Button) dialog.findViewById(R.id.btnReport)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // isOwner travels on to onReportClick, where an owner gets the delete dialog and
                // anyone else the report screen.
                onReportClick(postId, isOwner);
            }
        });
        dialog.show();
    }

    /**
     * Logs the subscription-banner event with the button name as "medium", records it in the
     * preference store with the "explore" source, then opens TrialActivity.
     */
    public void showTrialBanner(String button) {
        Bundle bundle = new Bundle();
        bundle.putString("medium", button);
        analytics.logEvent("sub_sales_banner", bundle);
        MyApplication.getInstance().getPreferenceStore().logEvent("trial_banner", button, "explore");
        Intent intent = new Intent(getActivity(), TrialActivity.class);
        startActivity(intent);
    }

    /**
     * Confirms a repost; accepting logs engagement, consumption and repost events, then sends the
     * repost request.
     */
    public void showRepostDialog(String postId) {
        Activity activity = getActivity();
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.logout_dialog);
        ((TextView) dialog.findViewById(R.id.btnGallery)).setText("Recommend this post to your followers?\n\nRepost it. It'll go on your profile and will be shared with your followers");
        Button yesBtn = (Button) dialog.findViewById(R.id.btnAccept);
        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                Bundle bundle = new Bundle();
                bundle.putString("medium", "repost");
                analytics.logEvent("engagement", bundle);
                Bundle bundle1 = new Bundle();
                bundle1.putString("medium", "repost");
                analytics.logEvent("consumption", bundle1);

                Bundle bundle2 = new Bundle();
                analytics.logEvent("repost", bundle2);
                repostPost(postId);
            }
        });
        ((Button) dialog.findViewById(R.id.btnReject)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Copies every element except index into a new array, as a fallback for platforms without
     * JSONArray.remove; [a, b, c] with index 1 gives [a, c]. An index outside 0 to length-1
     * throws, and for an empty array every index fails the check.
     */
    public static org.json.JSONArray removeArrayItem(org.json.JSONArray jsonArray, int index) {
        if (index < 0 || index > jsonArray.length() - 1) {
            throw new IndexOutOfBoundsException();
        }
        org.json.JSONArray outArray = new org.json.JSONArray();
        for (int i = 0, count = jsonArray.length(); i < count; i++) {
            if (i != index) {
                outArray.put(jsonArray.get(i));
            }
        }
        return outArray;
    }

    /**
     * Removes the post with the given id from a cached page's "posts" array and writes the page
     * back under fileName plus page, for example "feed_page_" and 3 give the cache file
     * feed_page_3.json. post_id is read as a string and parsed, so a non-numeric id throws
     * NumberFormatException.
     */
    private void removeCachedPost(org.json.JSONObject json, int id, int page, String fileName) {
        org.json.JSONArray jsonArray = json.getJSONArray("posts");
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                org.json.JSONObject jsonPost = jsonArray.getJSONObject(i);
                if (jsonPost != null) {
                    if (Integer.parseInt(jsonPost.optString("post_id")) == id) {
                        // JSONArray.remove exists from API 19, KitKat; older devices replace the
                        // array with a copy built by removeArrayItem.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            json.getJSONArray("posts").remove(i);
                        } else {
                            json.put("posts", removeArrayItem(json.getJSONArray("posts"), i));
                        }
                        try {
                            // The whole page is rewritten after a match, so the cache no longer
                            // lists the deleted post on the next read.
                            writeCache(json.toString(), fileName + page);
                        } catch (IOException e) {
                            Log.d("cache_data", e.toString());
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends the delete with a numeric post_id and the current user id. On success it removes the
     * row, broadcasts the deletion and scrubs the post from cached feed pages and profile pages
     * numbered 0 through 10.
     */
    private void deletePost(String url, String postId) {
        try {
            requestBody = new org.json.JSONObject("{\"post_id\": " + postId + ", \"primary_user_id\": "+MyApplication.getInstance().getPreferenceStore().getUser().getUserId()+" }");
        } catch (org.json.JSONException e) {
            Log.d("like_test", e.toString());
        }

        currentRequest = new JsonObjectRequest(Request.Method.POST, url, requestBody, new Response.Listener<org.json.JSONObject>() {
            @Override
            public void onResponse(org.json.JSONObject response) {
                try {
                    if (!response.getBoolean("error")) {
                        if (response.getInt("success") == 1) {
                            // The success message appears before the cache scrub; an exception
                            // during the scrub is caught below and only printed.
                            showMessage("Post deleted");
                            // Removes by adapter position rather than id, so selectedPosition must
                            // still point at the deleted row.
                            postAdapter.removePostAt(selectedPosition);
                            postAdapter.notifyDataSetChanged();
                            broadcastPostDeleted(postId);
                            // Pages 0 to 10 inclusive, 11 per prefix; readCache is called once to
                            // test for the file and again to read it.
                            for(int i = 0; i <= 10; i++){
                                if(readCache("feed_page_"+i) != null) {
                                    org.json.JSONObject cachedResponse = new org.json.JSONObject(readCache("feed_page_" + i));
                                    removeCachedPost(cachedResponse, Integer.valueOf(postId), i, "feed_page_");
                                }
                            }
                            for(int j = 0; j <= 10; j++){
                                if(readCache("profile_posts_page_"+j) != null) {
                                    org.json.JSONObject cachedResponse = new org.json.JSONObject(readCache("profile_posts_page_" + j));
                                    removeCachedPost(cachedResponse, Integer.valueOf(postId), j, "profile_posts_page_");
                                }
                            }
                        }
                    } else {
                        String msg = response.getString("message");
                        showMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Same error handling as likePost.
                if (error != null) {
                    if (error.networkResponse != null) {
                        try {
                            String response = new String(error.networkResponse.data, "utf-8");
                            final org.json.JSONObject responsePayload = new org.json.JSONObject(response);
                            if (responsePayload.getBoolean("error")) {
                                String msg = responsePayload.getString("message");
                                showMessage(msg);
                            }
                        } catch (org.json.JSONException | UnsupportedEncodingException e) {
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
                final Map<String, String> headers = new HashMap<>();
                headers.put("authapi", MyApplication.getInstance().getPreferenceStore().getApiKey());
                headers.put("authtoken", MyApplication.getInstance().getPreferenceStore().getUser().getAuthToken());
                return headers;
            }
        };

        // No retries and no tag, so a failed delete is reported once and is not cancelled by the
        // tag-based cancels.
        currentRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MyApplication.getInstance().addToRequestQueue(currentRequest);
    }

    /**
     * Opens the share dialog for the post chosen in onCommentsClick. Own posts get a layout with
     * an extra entry that opens NewPostPublishEditActivity loaded with the post; other posts get
     * the plain layout. Each target copies the caption when it has a text suffix, shares or saves
     * a snapshot of imageRoot and logs a share event.
     */
    public void showShareDialog(final String caption) {
        Activity activity = getActivity();
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (isOwnPost) {
            dialog.setContentView(R.layout.dialog_share_video);
            LinearLayout share_video = (LinearLayout) dialog.findViewById(R.id.layoutShareVideo);
            share_video.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    Bundle bundle1 = new Bundle();
                    bundle1.putString("medium", "video_gallery");
                    bundle1.putString("content_type", "video");
                    analytics.logEvent("share", bundle1);

                    // The post is looked up again by selectedIndex, which onCommentsClick set
                    // before this dialog opened.
                    Post post = postAdapter.getPost(selectedIndex);
                    if(post.getReposted().equals("true")){
                        showMessage("Reposted post cannot be edited");
                    }else
                    {
                        String title = null, body = null, caption1 = null;
                        if (post != null) {
                            title = post.getTitle();
                            body = post.getBody();
                            caption1 = post.getCaption();
                        }
                        // commit writes synchronously, so the three values are stored before the
                        // edit activity starts and reads them.
                        prefsEditor.putString("title", org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(title));
                        prefsEditor.commit();
                        prefsEditor.putString("body", org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(body));
                        prefsEditor.commit();
                        prefsEditor.putString("caption", org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(caption1));
                        prefsEditor.commit();
                        Intent intent = new Intent(getActivity(), NewPostPublishEditActivity.class);
                        // Numbers go out as strings, including text_bg_color, which the editor
                        // receives as extras next to the stored text.
                        intent.putExtra("post_id", String.valueOf(post.getPostId()));
                        intent.putExtra("text_color", String.valueOf(post.getTextColor()));
                        intent.putExtra("bg_color", String.valueOf(post.getBgColor()));
                        intent.putExtra("text_size", String.valueOf(post.getTextSize()));
                        intent.putExtra("text_align", String.valueOf(post.getTextAlign()));
                        intent.putExtra("font_type", String.valueOf(post.getTextFont()));
                        intent.putExtra("background_image_url", String.valueOf(post.getBackgroundImageUrl()));
                        intent.putExtra("background_image_id", String.valueOf(post.getBackgroundImageId()));
                        intent.putExtra("text_bg_color", String.valueOf(post.getTextBgColor()));
                        intent.putExtra("language", post.getLanguage());
                        intent.putExtra("post_type", "EDIT");
                        startActivity(intent);
                    }
                }
            });
        } else {
            dialog.setContentView(R.layout.dialog_share);
        }

        // A share event is logged as soon as the dialog opens, before any target is picked.
        Bundle bundle = new Bundle();
        bundle.putString("method", "share_button");
        bundle.putString("content_type", "image");
        analytics.logEvent("share", bundle);

        ImageButton facebook = (ImageButton) dialog.findViewById(R.id.btnFacebook);
        facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // From Android Q the Facebook button takes the generic chooser path through
                // shareViewSnapshot without copying the caption; older versions copy it and use
                // the SDK dialog.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    shareViewSnapshot(imageRoot, "others");
                } else {
                    copyCaption("Facebook", caption);
                    shareToFacebook();
                    Bundle bundle = new Bundle();
                    bundle.putString("medium", "facebook");
                    bundle.putString("content_type", "image");
                    analytics.logEvent("share", bundle);
                }
            }
        });
        ImageButton instagram = (ImageButton) dialog.findViewById(R.id.btnInstagram);
        instagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The caption is copied to the clipboard first so the user can paste it into the
                // target app.
                copyCaption("Instagram", caption);
                shareViewSnapshot(imageRoot, "instagram");
                Bundle bundle = new Bundle();
                bundle.putString("medium", "instagram");
                bundle.putString("content_type", "image");
                analytics.logEvent("share", bundle);
            }
        });
        ImageButton whatsapp = (ImageButton) dialog.findViewById(R.id.btnWhatsapp);
        whatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                copyCaption("Whatsapp", caption);
                shareViewSnapshot(imageRoot, "whatsapp");
                Bundle bundle = new Bundle();
                bundle.putString("medium", "whatsapp");
                bundle.putString("content_type", "image");
                analytics.logEvent("share", bundle);
            }
        });
        LinearLayout gallery = (LinearLayout) dialog.findViewById(R.id.layoutSaveImage);
        gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Saving asks for storage permissions first; when they are missing, the save
                // happens in onRequestPermissionsResult.
                saveImageToGallery();
            }
        });
        LinearLayout others = (LinearLayout) dialog.findViewById(R.id.layout_others);
        others.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                copyCaption("Others", caption);
                shareViewSnapshot(imageRoot, "others");
                Bundle bundle = new Bundle();
                bundle.putString("medium", "others");
                bundle.putString("content_type", "image");
                analytics.logEvent("share", bundle);
            }
        });
        dialog.show();
    }

    /**
     * Replaces progressDialog with a new non-cancelable dialog; hideProgress closes only the one
     * stored last.
     */
    public void showProgress(String caption) {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(caption);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Safe to call when no dialog was ever shown or it is already closed.
     */
    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Requests both storage permissions with request code 1 when either is missing; otherwise it
     * draws imageRoot, adds the watermark and saves it named after postId.
     */
    public void saveImageToGallery() {
        String[] PERMISSIONS = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        if (!hasPermissions(getActivity(), PERMISSIONS)) {
            requestPermissions(PERMISSIONS, 1);
        } else {
            Bitmap bitmap = captureView(imageRoot);
            Bitmap waterMarked = addWatermark(bitmap, BitmapFactory.decodeResource(getResources(), R.drawable.selnezo));
            saveBitmapToStorage(waterMarked, "Image-" + postId + ".png");
            Bundle bundle = new Bundle();
            bundle.putString("medium", "image_gallery");
            bundle.putString("content_type", "image");
            analytics.logEvent("share", bundle);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passing results to the callback manager lets the Facebook share dialog deliver its
        // outcome.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement ResultListener leaves callbacks null, and showMessage
            // then shows nothing.
            callbacks = (ResultListener) context;
        } catch (ClassCastException e) {
        }
    }

    /**
     * Records the tapped post's id, author line, view root, index, ownership and caption, then
     * opens the share dialog. A caption of "none" becomes an empty string, anything else is
     * HTML-unescaped. The message about the clipboard is shown here, and the copy itself happens
     * later in the dialog's button handlers.
     */
    @Override
    public void onCommentsClick(int position,View view) {
        String caption = null, isUserPost = null;
        Post post = postAdapter.getPost(position);
        imageRoot = null;
        // The snapshot root is taken from the tapped row, so a later share draws that row's
        // current on-screen content.
        imageRoot = view.findViewById(R.id.ImageRoot);

        if (post != null) {
            postId = String.valueOf(post.getPostId());
            isUserPost = post.getUser().getUsername();
            caption = post.getCaption();
            postedBy = "Posted by @" + isUserPost;
        }
        selectedIndex = position;
        // Ownership is decided by username equality with the signed-in user, not by user id.
        this.isOwnPost = isUserPost.equals(MyApplication.getInstance().getPreferenceStore().getUser().getUsername());
        if (caption.equals("none")) {
            this.caption = "";
        } else {
            this.caption = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(caption);
        }
        showMessage("Caption copied to clipboard, paste before sharing.");
        showShareDialog(this.caption);
    }

    /**
     * Reads the repost count and post id from TextViews in the row; a zero count shows a message,
     * anything else opens the user list for reposts. Integer.valueOf throws NumberFormatException
     * if the count text is not a plain integer.
     */
    @Override
    public void onRepostCountClick(View view) {
        String zero = ((TextView) view.findViewById(R.id.txtRepost)).getText().toString();
        final String postId = ((TextView) view.findViewById(R.id.post_id)).getText().toString();
        if (Integer.valueOf(zero) == 0) {
            showMessage("No reposts");
        } else {
            Intent intent = new Intent(getActivity(), UsersListActivity.class) ;
            intent.putExtra("url", "https://api.example/prod/reposts-count?post_id=" + postId);
            intent.putExtra("tag", "Reposts");
            startActivity(intent);
        }
    }

    /**
     * Request code 1 is the one saveImageToGallery uses; only the first result is checked before
     * the snapshot is saved.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 1) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showMessage("Permission granted");
            Bitmap bitmap = captureView(imageRoot);
            Bitmap waterMarked = addWatermark(bitmap, BitmapFactory.decodeResource(getResources(), R.drawable.selnezo));
            saveBitmapToStorage(waterMarked, "Image-" + postId + ".png");
            Bundle bundle = new Bundle();
            bundle.putString("medium", "image_gallery");
            bundle.putString("content_type", "image");
            analytics.logEvent("share", bundle);
        } else {
            showMessage("Permission denied");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops and releases the player so audio does not keep playing after the fragment is no
        // longer visible.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }

            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Runs when the retry button is pressed: hides it and reloads when online, otherwise keeps it
     * visible and shows the offline message.
     */
    public void refreshFeed() {
        if (isNetworkAvailable()) {
            setFabVisibility(View.GONE);
            loadFeed();
        } else {
            setFabVisibility(View.VISIBLE);
            showMessage("No internet connection");
        }
    }

    /**
     * Clears the current rows first, so the list is emptied even when the device is offline and
     * nothing is reloaded.
     */
    public void loadFeed() {
        if (postAdapter != null) {
            postAdapter.clearPosts();
        }
        if (isNetworkAvailable()) {
            if (feedUrl != null) {
                loadPosts(feedUrl);
            }
        } else {
            setFabVisibility(View.VISIBLE);
            if (getActivity() != null) {
                showMessage("No internet connection");
            }
        }
    }

    /**
     * Draws the view into a bitmap, adds the watermark and hands it to shareImageFile, which
     * writes the cache file and picks the share method by option.
     */
    public void shareViewSnapshot(View z, String option) {
        int width = z.getWidth();
        int height = z.getHeight();
        Bitmap b = Bitmap.createBitmap(width, height,Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawARGB(100, 225, 225,255);
        z.draw(c);
        Bitmap waterMarked = addWatermark(b, BitmapFactory.decodeResource(getResources(), R.drawable.selnezo));
        shareImageFile(waterMarked, option);
    }

    /**
     * Same drawing as shareViewSnapshot but returns the bitmap without a watermark or sharing.
     */
    public Bitmap captureView(View view) {
        int width = view.getWidth();
        int height = view.getHeight();
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawARGB(100, 225, 225,255);
        view.draw(c);
        return b;
    }

    /**
     * Writes response with ObjectOutputStream.writeUTF to cacheDir/type.json, so the file holds a
     * serialization header and a length-prefixed string rather than plain JSON. writeUTF throws
     * UTFDataFormatException, an IOException, when the encoded text exceeds 65535 bytes.
     */
    public void writeCache(String response, String type) throws IOException {
        File file = new File(getContext().getCacheDir(), type.concat(".json"));
        ObjectOutputStream output = new ObjectOutputStream(new FileOutputStream(file));
        output.writeUTF(response);
        output.close();
    }

    /**
     * Returns null when the file is absent; otherwise reads the one string written by writeCache,
     * so files written any other way fail to read.
     */
    public String readCache(String type) throws IOException {
        File file = new File(getContext().getCacheDir(), type.concat(".json"));

        if (!file.exists()) {
            return null;
        } else {
            ObjectInputStream input = new ObjectInputStream(new FileInputStream(file));
            String savedString = input.readUTF();
            input.close();
            return savedString;
        }
    }

    /**
     * Sets up the Facebook SDK, analytics and share dialog, inflates the list, computes isPremium,
     * reads arguments and preferences, wires the list and buttons, registers the broadcast
     * receiver and starts the first load after layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FacebookSdk.sdkInitialize(getActivity());
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(getActivity());
        analytics = FirebaseAnalytics.getInstance(getActivity());
        final View view = inflater.inflate(R.layout.activity_list_view_post_explore, container, false);
        shareFab = (FloatingActionButton) view.findViewById(R.id.fab);
        stopAudioFab = (FloatingActionButton) view.findViewById(R.id.fab_stop_audio);
        stopAudioFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopAudio();
            }
        });
        sessionManager = MyApplication.getInstance().getPreferenceStore();
        // A plan name containing "ruby", "basic", "emerald" or "sapphire" marks premium, so
        // "sapphire_yearly" counts too; "free", null or any other value leaves isPremium false.
        if (sessionManager.getSubscriptionPlan() != null) {
            if (sessionManager.getSubscriptionPlan().contains("ruby") || sessionManager.getSubscriptionPlan().contains("basic") || sessionManager.getSubscriptionPlan().contains("emerald") || sessionManager.getSubscriptionPlan().contains("sapphire")) {
                isPremium = true;
            } else if (sessionManager.getSubscriptionPlan().equals("free")) {
                isPremium = false;
            }
        } else {
            isPremium = false;
        }

        blockedUserIds = sessionManager.getBlockedUserIds();
        authToken = MyApplication.getInstance().getPreferenceStore().getUser().getAuthToken();
        MyApplication.getInstance().getPreferenceStore().getUser().getUsername();
        // getArguments() is non-null only when the fragment came from newInstance or had arguments
        // set in another way.
        feedUrl = getArguments().getString("url");
        tag = getArguments().getString("tag");
        prefs = Objects.requireNonNull(getActivity()).getSharedPreferences("SELNEZO", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        feedList = (RecyclerView) view.findViewById(R.id.rvFeed);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        feedList.setLayoutManager(linearLayoutManager);
        // onLoadMore is empty, so scrolling to the end does not fetch more pages; the list holds
        // only what loadPosts returned.
        feedList.addOnScrollListener(new EndlessScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
            }
        });
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);
        // Posting the first load to the view's queue lets the SwipeRefreshLayout show its spinner
        // after layout instead of during inflation.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                if (isNetworkAvailable()) {
                    swipeRefresh.setRefreshing(true);
                    loadPosts(feedUrl);
                } else {
                    swipeRefresh.setRefreshing(false);
                    showMessage("No internet connection");
                    setFabVisibility(View.VISIBLE);
                }
            }
        });
        swipeRefresh.setColorSchemeResources(R.color.style_color_primary);
        // The pull gesture is disabled, so reloading happens through the retry button; onRefresh
        // only stops the spinner.
        swipeRefresh.setEnabled(false);
        // Registered with the activity as context; onDestroy unregisters the same receiver.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageReceiver, new IntentFilter("LocalBroadcast"));
        shareFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshFeed();
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here pairs with registration in onCreateView; pending requests tied to the
        // activity are cancelled as well.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);
        MyApplication.getInstance().cancelPendingRequests(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Requests tied to the activity are cancelled on pause, so responses do not arrive while
        // the fragment is in the background.
        MyApplication.getInstance().cancelPendingRequests(getActivity());
    }

    /**
     * Opens NewPostActivityEdit for the post, unless it is a repost. Title, body and caption are
     * stored HTML-escaped in preferences, while the share dialog's edit entry stores them
     * unescaped. The extras carry style values, language and the photo credit fields from the
     * post's UnsplashPhoto.
     */
    @Override
    public void onEditClick(int postId, ViewGroup view) {
        FeedScrollManager.getInstance().dismissMenu();
        Post post = postAdapter.getPost(postId);
        if(post.getReposted().equals("true")){
            showMessage("Reposted post cannot be edited");
        }else {
            String title = null, body = null, caption = null;
            if (post != null) {
                title = post.getTitle();
                body = post.getBody();
                post.getUser().getUsername();
                caption = post.getCaption();
            }
            prefsEditor.putString("title", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(title));
            prefsEditor.commit();
            prefsEditor.putString("body", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(body));
            prefsEditor.commit();
            prefsEditor.putString("caption", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(caption));
            prefsEditor.commit();
            Intent intent = new Intent(getActivity(), NewPostActivityEdit.class);
            intent.putExtra("post_id", String.valueOf(post.getPostId()));
            intent.putExtra("text_color", String.valueOf(post.getTextColor()));
            intent.putExtra("bg_color", String.valueOf(post.getBgColor()));
            intent.putExtra("text_size", String.valueOf(post.getTextSize()));
            intent.putExtra("text_align", String.valueOf(post.getTextAlign()));
            intent.putExtra("font_type", String.valueOf(post.getTextFont()));
            intent.putExtra("background_image_url", String.valueOf(post.getBackgroundImageUrl()));
            // background_image_id is passed as returned by the post, while the other style extras
            // are turned into strings with String.valueOf.
            intent.putExtra("background_image_id", post.getBackgroundImageId());
            intent.putExtra("text_bg_color", String.valueOf(post.getTextBgColor()));
            intent.putExtra("language", post.getLanguage());
            intent.putExtra("photo_link", post.getBackgroundImageUrl());
            intent.putExtra("photographer_name", post.getUnsplashPhoto().getPhotographerName());
            intent.putExtra("unsplash_id", post.getUnsplashPhoto().getUnsplashId());
            intent.putExtra("photographer_link", post.getUnsplashPhoto().getPhotographerLink());
            intent.putExtra("post_type", "EDIT");
            startActivity(intent);
        }
    }

    @Override
    public void showMessage(String string) {
        if (callbacks != null) {
            callbacks.showMessage(string);
        }
    }

    /**
     * Records the row position for a later delete and sets isOwner to 1 when the row's user id
     * equals the signed-in user's id, otherwise 0.
     */
    @Override
    public void onMoreClick(View view, int postId, int userId, int position) {
        selectedPosition = position;
        int isOwner = (userId == MyApplication.getInstance().getPreferenceStore().getUser().getUserId() ? 1 : 0);
        showPostMenu((ViewGroup) view.getRootView(), postId, userId, position, isOwner);
    }

    /**
     * Only stops the spinner; loading is driven by onCreateView and the retry button.
     */
    @Override
    public void onRefresh() {
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Writes the bitmap as a PNG to cache/images/image.png, the file the three share methods read,
     * then calls the method named by option. PNG is lossless, so the quality value 100 has no
     * effect. A write failure shows a toast, and an unknown option writes the file but shares
     * nothing.
     */
    public void shareImageFile(Bitmap image, String option) {
        boolean success = false;
        try {
            File imagePath = new File(Objects.requireNonNull(getActivity()).getCacheDir(), "images");
            //noinspection ResultOfMethodCallIgnored
            imagePath.mkdirs();
            FileOutputStream stream = new FileOutputStream(imagePath + "/image.png"); // overwrites this image every time
            image.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.close();
            success = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (success) {
            switch (option) {
                case "others":
                    shareToAnyApp();
                    break;
                case "instagram":
                    shareToInstagram();
                    break;
                case "whatsapp":
                    shareToWhatsapp();
                    break;
                default:
                    break;
            }
        } else {
            Toast.makeText(getActivity(), "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Saves the bitmap and reports one of three outcomes through a status string: "success",
     * "storedAlready" when a file of that name exists in the app's public folder, or the exception
     * text. The file is created only inside the first branch, and an existing file skips saving.
     */
    public void saveBitmapToStorage(Bitmap finalBitmap, String imageName) {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        File myDir = new File(path + "/Lineleaf");

        if (!myDir.exists()) {
            myDir.mkdirs();
        }
        File file = new File(myDir, imageName);
        String status = "success";

        if (!file.exists()) {
            try {
                // From Android Q the image goes through MediaStore into DCIM as a JPEG; the
                // display name is the given name plus ".jpg", so "Image-57.png" is stored as
                // "Image-57.png.jpg".
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentResolver resolver = Objects.requireNonNull(getActivity()).getContentResolver();
                    ContentValues contentValues = new ContentValues();

                    contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, imageName + ".jpg");
                    contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpg");
                    contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM);

                    // insert can return null, in which case requireNonNull throws and the catch
                    // turns the exception text into the status.
                    Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                    OutputStream fos = resolver.openOutputStream(Objects.requireNonNull(imageUri));
                    finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    Objects.requireNonNull(fos);
                    fos.close();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    FileOutputStream out = new FileOutputStream(file);
                    finalBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                    out.flush();
                    out.close();

                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    intent.setData(Uri.fromFile(file));
                    Objects.requireNonNull(getActivity()).sendBroadcast(intent);
                } else {
                    FileOutputStream out = new FileOutputStream(file);
                    finalBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                    out.flush();
                    out.close();

                    // Below KitKat a media-mounted broadcast for the whole external storage
                    // triggers the rescan instead.
                    Objects.requireNonNull(getActivity()).sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                }

            } catch (Exception e) {
                status = e.toString();
                e.printStackTrace();
            }
        } else {
            if (file.exists()) {
                status = "storedAlready";
            } else {
                status = "notStored";
            }
        }

        // Success goes through the host's message display; the other outcomes use a toast, with
        // the raw exception text when saving failed.
        if (status.equals("success")) {
            showMessage("Image saved");
        } else if (status.equals("storedAlready")) {
            Toast.makeText(getActivity(), "Image already saved", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), status, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Plays audio for a post when online; only the "sapphire" plan may request audio, and other
     * plans see the trial screen. The audioReady check makes a tap ignored while an earlier
     * request or playback is still active.
     */
    public void playMusicalPost(String title, String body, String caption, int postId) {
        if (isNetworkAvailable()) {
            Bundle bundle1 = new Bundle();
            analytics.logEvent("post_audio", bundle1);
            if (MyApplication.getInstance().getPreferenceStore().getSubscriptionPlan() != null && MyApplication.getInstance().getPreferenceStore().getSubscriptionPlan().equals("sapphire")) {
                if (audioReady)
                    requestAudio(title, body, caption, String.valueOf(postId));
            } else {
                showTrialBanner("post_audio");
            }
        } else {
            showMessage("No internet connection");
        }
    }

    /**
     * Logs how many characters are not a plain space; "a b c" logs 3. Tabs and line breaks are
     * counted.
     */
    public void countNonSpaceChars(String input) {
        int count = 0;
        for (int i = 0; i < input.length(); i++) {
            if (input.charAt(i) == ' ') {
                // Don't count spaces
            } else {
                count++;
            }
        }
        Log.d("count_chars", String.valueOf(count));
    }

    /**
     * Cleans the caption, title and body for speech and requests an audio URL for them. Each part
     * equal to "none", ignoring case, becomes empty. Otherwise the text is HTML-unescaped and
     * every character other than letters, digits, space, period, apostrophes, question mark and
     * comma becomes a space, so "Rain & Sun!" becomes "Rain   Sun ".
     */
    private void requestAudio(String title1, String body1, String caption1, String postId) {
        // Set before the request so repeat taps are ignored; the response and error handlers are
        // where it is reset.
        audioReady = false;
        audioUrl = "";
        showMessage("Playing musical post");
        String title = null, body = "", caption = null;

        title = org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(title1.trim());
        if (title.equalsIgnoreCase("none")) {
            title = "";
        } else {
            title = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(title1).trim();
            title = title.replaceAll("[^ .’'?,a-zA-Z0-9]", " ");
        }
        caption = org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(caption1.trim());
        if (caption.equalsIgnoreCase("none")) {
            caption = "";
        } else {
            caption = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(caption1);
            // Hashtags and mentions are removed before other characters are replaced, so "Dusk
            // #poem @writer" becomes "Dusk  " and, after trimming, "Dusk".
            caption = caption.replaceAll("(\\#[a-zA-Z0-9_]+\\b)|(\\@[a-zA-Z0-9_]+\\b)", "");
            Log.d("nohashtag", caption);
            caption = caption.trim();
            caption = caption.replaceAll("[^ .’'?,a-zA-Z0-9]", " ");
            countNonSpaceChars(caption);
        }
        // The body stays an empty string when it equals "none"; otherwise it gets the same
        // unescape and character filter as the title.
        if (!org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(body1.trim()).equalsIgnoreCase("none")) {
            body = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(body1).trim();
            body = body.replaceAll("[^ .’'?,a-zA-Z0-9]", " ");
            Log.d("BodyForAudio", body);
            countNonSpaceChars(body);
        }

        Log.d(logTag, "title = " + title + " body = " + body + " caption = " + caption);

        // The spoken text is caption, title and body joined by "..", so an empty caption, title
        // "Rain" and body "Hi" give "..Rain..Hi"; the other query values are fixed and sent
        // unchanged.
        Uri uri = Uri.parse("https://audio.example/prod/steve").buildUpon()
                .appendQueryParameter("str", caption + ".." + title + ".." + body)
                .appendQueryParameter("speaker", "Amy")
                .appendQueryParameter("style", "conversational")
                .appendQueryParameter("rate", "80")
                .appendQueryParameter("bkmus", "Chill")
                .appendQueryParameter("octave", "0")
                .appendQueryParameter("post_id", postId)
                .appendQueryParameter("user_id", String.valueOf(MyApplication.getInstance().getPreferenceStore().getUser().getUserId()))
                .build();


        Request<org.json.JSONObject> request = new JsonObjectRequest(Request.Method.GET, uri.toString(), new Response.Listener<org.json.JSONObject>() {
            @Override
            public void onResponse(org.json.JSONObject response) {
                try {
                    Log.d("audio_response", response.toString());
                    // A response without "url" leaves an empty URL, and playback is still
                    // attempted with it.
                    if (response.has("url")) {
                        audioUrl = response.getString("url");

                        // Backslashes are removed from the URL before it is given to the player.
                        audioUrl = audioUrl.replace("\\", "");

                    } else {
                        audioUrl = "";
                    }
                    startAudioPlayback();
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failure while handling the response re-enables audio requests so the user
                    // can try again.
                    audioReady = true;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any request failure re-enables audio requests before the error message is
                // chosen.
                audioReady = true;
                if (error != null) {
                    Log.d(logTag, error.toString());
                    if (error.networkResponse != null) {
                        try {
                            String response = new String(error.networkResponse.data, "utf-8");
                            final org.json.JSONObject responsePayload = new org.json.JSONObject(response);
                            if (responsePayload.getBoolean("error")) {
                                String msg = responsePayload.getString("message");
                                showMessage(msg);
                            }
                        } catch (org.json.JSONException | UnsupportedEncodingException e) {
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
            // This request sends only the API key header, not the user's auth token.
            @Override
            public Map<String, String> getHeaders() {
                final Map<String, String> headers = new HashMap<>();
                headers.put("authapi", MyApplication.getInstance().getPreferenceStore().getApiKey());
                return headers;
            }
        };

        // No retries and no caching; tagged AUDIO in the queue.
        request.setRetryPolicy(new DefaultRetryPolicy(0,
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, "AUDIO");
    }

    /**
     * Releases any existing player and closes the progress dialog. Audio requests are always
     * re-enabled and the stop button hidden. Playback completion also ends here.
     */
    @SuppressLint("RestrictedApi")
    public void stopAudio() {
        audioReady = true;

        hideProgress();
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        stopAudioFab.setVisibility(View.GONE);
    }

    /**
     * Shows a progress dialog, creates a player for audioUrl and prepares it asynchronously.
     * Setting the data source or starting preparation can throw, and then stopAudio closes the
     * dialog and resets the state. The listeners are set after prepareAsync; since this runs on
     * the main thread, onPrepared can only be delivered after this method returns.
     */
    private void startAudioPlayback() {
        showProgress("Please wait while we play your musical poetry");
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        try {
            mediaPlayer.setDataSource(audioUrl);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            stopAudio();
            return;
        }

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                // Playback starts only once preparation ends; the stop button appears then and the
                // progress dialog closes.
                mediaPlayer.start();
                stopAudioFab.setVisibility(View.VISIBLE);
                hideProgress();
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Finishing playback runs the same cleanup as the stop button.
                stopAudio();
            }
        });
    }

    /**
     * Opens CommentsActivity for the post, passing the vertical screen position of the tapped
     * view, whether the author is the signed-in user ("yes" or "no"), the post id and language;
     * overridePendingTransition(0, 0) turns off the default window animation.
     */
    @Override
    public void onLikeClick(View view, int position, int postId, String author, String language) {

        String isUserPost = author.equals(MyApplication.getInstance().getPreferenceStore().getUser().getUsername()) ? "yes" : "no";
        Intent intent = new Intent(getActivity(), CommentsActivity.class);
        int[] temp = new int[2];
        view.getLocationOnScreen(temp);
        intent.putExtra("arg_drawing_start_location", temp[1]);
        intent.putExtra("user_post", isUserPost);
        intent.putExtra("post_id", String.valueOf(postId));
        intent.putExtra("language", String.valueOf(language));
        startActivity(intent);
        getActivity().overridePendingTransition(0, 0);
    }

    /**
     * Same pattern as onRepostCountClick using the likes count: zero shows a message, any other
     * count opens the list of users who liked the post.
     */
    @Override
    public void onLikesCountClick(View view) {
        String zero = ((TextView) view.findViewById(R.id.txtLike)).getText().toString();
        final String postId = ((TextView) view.findViewById(R.id.post_id)).getText().toString();
        if (Integer.valueOf(zero) == 0) {
            showMessage("no likes");
        } else {
            Intent intent = new Intent(getActivity(), UsersListActivity.class);
            intent.putExtra("url", "https://api.example/prod/likes?post_id=" + postId);
            intent.putExtra("tag", "Recognition");
            startActivity(intent);
        }
    }

    /**
     * Passes the screen position of the tapped view with x moved to its horizontal center; a view
     * at x 100 with width 200 gives 200. The username is read from the view's username TextView.
     */
    @Override
    public void onProfileClick(View view) {
        int[] temp = new int[2];
        view.getLocationOnScreen(temp);
        temp[0] += view.getWidth() / 2;
        String username = ((TextView) view.findViewById(R.id.username)).getText().toString();
        OtherUserProfile.start(temp, getActivity(), username);
        getActivity().overridePendingTransition(0, 0);
    }

    /**
     * Closes any open row menu, looks up the post through the adapter and asks for repost
     * confirmation with its id.
     */
    @Override
    public void onRepostClick(int postId, ViewGroup view) {
        FeedScrollManager.getInstance().dismissMenu();
        Post post = postAdapter.getPost(postId);
        String id = String.valueOf(post.getPostId());
        showRepostDialog(id);
    }

    /**
     * Cancels a pending unlike before sending the new one, so quick repeated taps leave at most
     * the latest request queued.
     */
    public void unlikePostById(String author, int postId) {
        MyApplication.getInstance().cancelPendingRequests("UNLIKE");
        String url = "https://api.example/prod/unlike".replace("_ID_", String.valueOf(postId));
        unlikePost(url, String.valueOf(postId));
    }

    /**
     * Logs three analytics events, cancels any pending like and sends a new one.
     */
    public void likePostById(int postId) {
        Bundle bundle = new Bundle();
        bundle.putString("medium", "like");
        analytics.logEvent("engagement", bundle);
        Bundle bundle1 = new Bundle();
        bundle1.putString("medium", "like");
        analytics.logEvent("consumption", bundle1);

        Bundle bundle2 = new Bundle();
        analytics.logEvent("like", bundle2);
        MyApplication.getInstance().cancelPendingRequests("LIKE");
        String url = "https://api.example/prod/likes".replace("_ID_", String.valueOf(postId));
        likePost(url, String.valueOf(postId));
    }

    /**
     * Closes the row menu and opens the boost confirmation for the looked-up post.
     */
    @Override
    public void onBoostClick(int postId, ViewGroup view) {
        FeedScrollManager.getInstance().dismissMenu();
        Post post = postAdapter.getPost(postId);
        String id = String.valueOf(post.getPostId());
        showBoostDialog(id);
    }

    /**
     * Nominates the post straight away without a confirmation; when the adapter returns no post
     * the id sent is "0".
     */
    @Override
    public void onNominateClick(int postId, ViewGroup view) {
        FeedScrollManager.getInstance().dismissMenu();
        Post post = postAdapter.getPost(postId);
        String id = "0";
        if (post != null) {
            id = String.valueOf(post.getPostId());
        }
        String url = "https://api.example/prod/nominate-pod".replace("_ID_", id);
        nominatePost(id,url);
    }

    /**
     * Searches the web for the post's text so the user can look for copies. A title of "none"
     * searches the body alone, a body of "none" the title alone, otherwise both joined by a space;
     * a missing post searches an empty query. A failure to open the browser is ignored.
     */
    @Override
    public void onPlagiarismCheckClick(int postId, ViewGroup view) {
        FeedScrollManager.getInstance().dismissMenu();
        Post post = postAdapter.getPost(postId);
        String title = null, body = null, query = null;
        if (post != null) {
            title = post.getTitle();
            body = post.getBody();
        }

        try {
            if (title != null && body != null) {
                if (title.equals("none")) {
                    query = body;
                } else if (body.equals("none")) {
                    query = title;
                } else {
                    query = title + " " + body;
                }
            } else {
                query = "";
            }

            if (query != null) {
                // Uri.encode percent-encodes the query, so a space becomes %20.
                Uri uri = Uri.parse("http://www.google.com/#q=" + Uri.encode(query));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Owners get the delete confirmation and others the report screen; both need a connection,
     * otherwise only a message is shown.
     */
    @Override
    public void onReportClick(int postId, int isOwner) {
        FeedScrollManager.getInstance().dismissMenu();
        if (isNetworkAvailable()) {
            if (isOwner == 1) {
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
     * Sends a repost with a numeric post_id, the user id, username and photo. The username goes
     * through JSONObject.quote, which adds the quotes and escapes special characters, while the
     * photo is inserted between quote marks as it is. On success a repost flag is stored in
     * preferences.
     */
    public void repostPost(String postId) {
        // SEND_POST is also the tag nominatePost uses, so starting a repost cancels a pending
        // nomination and the other way round.
        MyApplication.getInstance().cancelPendingRequests("SEND_POST");
        String url = "https://api.example/prod/reposts".replace("_ID_", postId);
        try {
            requestBody = new org.json.JSONObject("{\"post_id\": " + postId + ", \"primary_user_id\": "+MyApplication.getInstance().getPreferenceStore().getUser().getUserId()+", \"username\": "+org.json.JSONObject.quote(MyApplication.getInstance().getPreferenceStore().getUser().getUsername())+", \"photo\": \""+MyApplication.getInstance().getPreferenceStore().getUser().getPhoto()+"\" }");
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }
        Request<org.json.JSONObject> request = new JsonObjectRequest(Request.Method.POST, url, requestBody, new Response.Listener<org.json.JSONObject>() {
            @Override
            public void onResponse(org.json.JSONObject response) {
                Log.d("repost_post_test", response.toString());
                try {
                    if (!response.getBoolean("error")) {
                        // A success value other than 1 with no error flag still gets a generic
                        // failure message here, unlike the like requests, which stay silent.
                        if (response.getInt("success") == 1) {
                            showMessage("Post successfully reposted!");
                            MyApplication.getInstance().getPreferenceStore().setRepostFlag("1");
                        } else {
                            showMessage("Something went wrong");
                        }
                    } else {
                        String msg = response.getString("message");
                        showMessage(msg);
                    }
                } catch (org.json.JSONException e) {
                    showMessage("Something went wrong");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Same error handling as likePost.
                if (error != null) {
                    if (error.networkResponse != null) {
                        try {
                            String response = new String(error.networkResponse.data, "utf-8");
                            final org.json.JSONObject responsePayload = new org.json.JSONObject(response);
                            if (responsePayload.getBoolean("error")) {
                                String msg = responsePayload.getString("message");
                                showMessage(msg);
                            }
                        } catch (org.json.JSONException | UnsupportedEncodingException e) {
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
                HashMap<String, String> headers = new HashMap<>();
                headers.put("authtoken", MyApplication.getInstance().getPreferenceStore().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getPreferenceStore().getApiKey());
                return headers;
            }
        };
        // No retries and no caching, tagged SEND_POST.
        request.setRetryPolicy(new DefaultRetryPolicy(0,
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, "SEND_POST");
    }

    /**
     * Sends a nomination to the given URL; nominate and boost both use it with different URLs. The
     * post id goes as a bare JSON number with the current user id.
     */
    public void nominatePost(String postId, String urlGet) {
        try {
            requestBody = new org.json.JSONObject("{\"post_id\": " + postId + ", \"primary_user_id\": "+MyApplication.getInstance().getPreferenceStore().getUser().getUserId()+" }");
        } catch (org.json.JSONException e) {
            Log.d("nominate_test", e.toString());
        }
        Log.d("nominate_test", requestBody.toString());
        // Cancels pending SEND_POST requests, including a repost, before queueing this one under
        // the same tag.
        MyApplication.getInstance().cancelPendingRequests("SEND_POST");
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, urlGet, requestBody, new Response.Listener<org.json.JSONObject>() {
            @Override
            public void onResponse(org.json.JSONObject response) {
                Log.d("nominate_test", response.toString());
                try {
                    if (!response.getBoolean("error")) {
                        if (response.getInt("success") == 1) {
                            showMessage("Post successfully nominated!");
                        } else {
                            showMessage("Something went wrong");
                        }
                    } else {
                        String msg = response.getString("message");
                        showMessage(msg);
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
                        try {
                            String response = new String(error.networkResponse.data, "utf-8");
                            final org.json.JSONObject responsePayload = new org.json.JSONObject(response);
                            if (responsePayload.getBoolean("error")) {
                                String msg = responsePayload.getString("message");
                                showMessage(msg);
                            }
                        } catch (org.json.JSONException | UnsupportedEncodingException e) {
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
                final Map<String, String> headers = new HashMap<>();
                headers.put("authtoken", MyApplication.getInstance().getPreferenceStore().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getPreferenceStore().getApiKey());
                return headers;
            }
        };
        // No retries and no caching.
        request.setRetryPolicy(new DefaultRetryPolicy(0,
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, "SEND_POST");
    }

    /**
     * Every share and save path passes the R.drawable.selnezo image as watermark.
     */
    public Bitmap addWatermark(Bitmap original, Bitmap watermark) {
        original.getHeight();
        // The watermark bitmap is wrapped with fixed position, alpha and size values, so every
        // output uses the same placement.
        com.watermark.androidwm_light.bean.WatermarkImage blv = new com.watermark.androidwm_light.bean.WatermarkImage(watermark);
        blv.setPositionX(0.0);
        blv.setPositionY(0.0);
        blv.setImageAlpha(500);
        blv.setSize(0.2);
        com.watermark.androidwm_light.WatermarkBuilder bb = com.watermark.androidwm_light.WatermarkBuilder.create(getActivity(), original);
        bb.loadWatermarkImage(blv);
        // The watermark library returns a new bitmap; the caller's original is passed in as the
        // background.
        return bb.getWatermark().getOutputImage();
    }

    /**
     * Host activity's ResultListener, set in onAttach; null when the host does not implement it.
     */
    ResultListener callbacks;
}
