/*
 * Shows a vertically scrolling list of challenge-winner posts fetched with Volley, and handles the
 * actions a row offers: likes, comments, reposts, nominations, edits, deletes, reports, follows
 * and image sharing. loadPosts fetches the list, parsePosts turns the JSON into Post objects while
 * dropping blocked authors, and the result becomes a new WinnerAdapter on the RecyclerView; row
 * taps come back through the WinnerActionListener and PostActionListener methods. A local
 * broadcast receiver, registered in onCreateView and removed in onDestroy, keeps rows and counts
 * in step with other screens. Sharing runs in order: onShareClick records the row's image view and
 * caption, storage permission is checked, the share dialog copies a caption, and the view is
 * rendered into a watermarked bitmap for a share target. Status messages go through onResult to
 * the host activity when it implements ResultListener, with a few shown as Toasts instead.
 */
package io.mi.ra.kee.ui.testAndDelete;

import android.Manifest;
import android.app.Dialog;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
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
import com.android.volley.RetryPolicy;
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
import app.feed.adapter.LikeItemAnimator;
import app.model.Account;
import app.model.Post;
import app.common.core.base.feed.model.UnsplashPhoto;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.CommentsActivity;
import io.mi.ra.kee.ui.activity.NewPostActivityEdit;
import io.mi.ra.kee.ui.activity.OtherUserProfile;
import io.mi.ra.kee.ui.activity.ReportActivity;
import io.mi.ra.kee.ui.activity.UsersListActivity;
import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.helper.ResultListener;
import io.mi.ra.kee.ui.view.FeedScrollManager;
import io.mi.ra.kee.ui.view.listeners.PostActionListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Acts as the adapter's action listener, the swipe-refresh listener and a ResultListener itself,
 * so adapter callbacks, refresh gestures and status messages all land on this fragment.
 */
public class PostListFragment extends Fragment implements WinnerAdapter.WinnerActionListener,
        PostActionListener
            , SwipeRefreshLayout.OnRefreshListener
            , ResultListener{


    /**
     * Log tag built from the class name, used for the raw response dump in parsePosts.
     */
    private String logTag = PostListFragment.class.getSimpleName();
    /**
     * Current list of parsed posts; loadPosts replaces it on each response and hands the same list
     * to a new adapter.
     */
    private List<Post> posts = new ArrayList<>();
    /**
     * Rebuilt on every successful load, so it is null until the first response arrives; broadcast
     * handlers and count updates check for that before using it.
     */
    public WinnerAdapter adapter;
    /**
     * Paging counter; it is only ever assigned 1 in this class, which decides the branch taken in
     * reloadFeed.
     */
    private int page = 1;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Holds the most recently queued request from whichever method set it last (list load, count
     * fetches, delete, follow); each of those methods overwrites it.
     */
    private JsonObjectRequest currentRequest;
    private FrameLayout imageRoot;
    private FloatingActionButton fab;
    /**
     * Shared request body reused by every send method; each one rebuilds it before queuing, so a
     * failed JSON build leaves the previous body in place.
     */
    private org.json.JSONObject jsonBody;
    private RelativeLayout notFoundLayout;
    private ImageView notFoundImage;
    private TextView notFoundText;
    private String authToken;
    /**
     * Row index used by sendDelete to remove the deleted post from the adapter; set in onMoreClick
     * before the menu opens.
     */
    private int selectedPosition;
    private String username;
    /**
     * Last like count read by handleLikeResult; kept as a string because the adapter's update
     * takes it that way.
     */
    private String likesCount;
    private String commentsCount;
    /**
     * Post id of the row whose share button was tapped; onShareClick sets it and the
     * save-to-gallery handler uses it in the file name.
     */
    private String postId;
    /**
     * Author ids whose posts parsePosts skips; read once in onCreateView from the app helper.
     */
    private ArrayList<Integer> blockedUserIds;
    /**
     * Like flag from the last like-count response, passed with the count into the adapter.
     */
    private int isLiked;
    /**
     * Unescaped caption of the post being shared, kept so the share dialog can still be shown
     * after the permission prompt returns.
     */
    private String caption;
    /**
     * Passed unchanged into each new WinnerAdapter; this class only ever holds FALSE here.
     */
    private Boolean hideActions = Boolean.FALSE;
    private FirebaseAnalytics analytics;
    /**
     * Screen tag from the fragment arguments, passed into each new WinnerAdapter.
     */
    private String tag;
    private String authorLabel;
    /**
     * Endpoint for the list load, read from the "url" argument and replaced in the receiver after
     * profile or post edits.
     */
    private String url;
    // share variables
    CallbackManager callbackManager;
    /**
     * Created in onCreateView; shareToFacebook shows its content through it, and its results are
     * routed back through callbackManager in onActivityResult.
     */
    ShareDialog shareDialog;
    // shared prefs
    SharedPreferences prefs;
    /**
     * Editor over the private preferences file opened in onCreateView; onEditClick writes the post
     * text into it for the edit screen to read.
     */
    SharedPreferences.Editor prefsEditor;
    // activity callback
    ResultListener host;

    /**
     * Reacts to "LocalBroadcast" intents from other screens by the "message" extra, and separately
     * by "message_list". This fragment's own broadcasts send "postDeleted" and "postLike" with
     * "message_list" set to "none", none of which match a branch here, so its own results never
     * loop back into a reload.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String type = intent.getStringExtra("message");
            String type_list = intent.getStringExtra("message_list");
            // A profile or post edit can change what rows show, so the whole list is fetched again
            // for the current user, but only when a network is up.
            if(type.equals("editProfile") ||
                    type.equals("editPhoto") || type.equals("postEdit")) {
                username = MyApplication.getInstance().getHelper().getUser().getUsername();
                url = "https://api.example/prod/challenges/winners".replace("_ID_", username);
                if (isNetworkAvailable())
                    loadPosts(url);
            } else if(type.equals("postDeletedUserPost")) {
                String postId = intent.getStringExtra("post_id");
                if(adapter != null) {
                    // The post id arrives as a string extra and is turned into an int to find the
                    // row by id, not by position.
                    adapter.removeById(Integer.valueOf(postId));
                    adapter.notifyDataSetChanged();
                }
            }  else if(type.equals("postComment")) {
                String postId = intent.getStringExtra("post_id");
                if (isNetworkAvailable()) {
                    // Clears the request tag that both count fetches queue under, so an older
                    // count request still waiting is dropped before the new one goes out.
                    MyApplication.getInstance().cancelPendingRequests("USER_POST_LIST");
                    fetchCommentCount("https://api.example/prod/viewpost".replace("_ID_", postId), postId);
                }
            }
            // Checked separately from "message" because one intent can carry both extras; the null
            // check keeps intents without a list marker out of this branch.
            if(type_list != null) {
                if (type_list.equals("postLikeList")) {
                    String postId = intent.getStringExtra("post_id");
                    if (isNetworkAvailable()) {
                        MyApplication.getInstance().cancelPendingRequests("USER_POST_LIST");
                        fetchLikeCount("https://api.example/prod/viewpost".replace("_ID_", postId), postId);
                    }
                }
            }
        }
    };

    //Method to check run time permissions
    public static boolean hasPermissions(Context context, String... permissions) {
        // Returns false as soon as one permission is missing; a null context or null array skips
        // the loop and returns true. Example: READ granted but WRITE denied gives false on the
        // second pass.
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (androidx.core.content.ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns false while the fragment is detached, because there is no activity to ask for the
     * connectivity service; callers treat that the same as being offline.
     */
    private boolean isNetworkAvailable() {
        FragmentActivity activity = getActivity();
        if(activity != null){
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // An active network that exists but is not connected also counts as unavailable.
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }
        return false;
    }

    /**
     * Packs the list endpoint and screen tag into the arguments bundle so they survive fragment
     * recreation; onCreateView reads them back with the same keys.
     */
    public static PostListFragment newInstance(String url, String tag) {
        PostListFragment fragment = new PostListFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("tag", tag);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Turns a list response into Post objects and updates the empty-state views as a side effect,
     * so it must run after onCreateView has bound them. A JSONException is rethrown unchecked, and
     * loadPosts catches it, leaving its posts field as it was before the call.
     */
    private List<Post> parsePosts(org.json.JSONObject response) {
        List<Post> posts = new ArrayList<>();

        Log.d(logTag, response.toString());

        try {

        // Posts are read only when "error" is false and "success" is 1; with error false and any
        // other success value the list stays empty and the no-winners text appears.
        if (!response.getBoolean("error")) {
            if (response.getInt("success") == 1) {
                org.json.JSONArray jArray = response.getJSONArray("posts");

                for (int i = 0; i < jArray.length(); i++) {
                    org.json.JSONObject jObj = jArray.getJSONObject(i);
                    // The author comes from a nested "user" object; its id is read with getInt, so
                    // a missing id aborts the whole parse rather than skipping one row.
                    org.json.JSONObject user = jArray.getJSONObject(i).getJSONObject("user");
                    Account owner = new Account(user.optString("username"),
                            user.getInt("user_id"), user.optString("photo"));
                    // Numeric fields such as likes_count and comments_count are read as ints and
                    // turned into strings, which is the form the adapter and count updates use.
                    Post post = new Post(jObj.optString("title"),
                            jObj.optString("body"),
                            jObj.optString("timestamp"),
                            jObj.getInt("post_id"),
                            jObj.optString("caption"),
                            jObj.optString("comment_view_text"),
                            owner,
                            jObj.getInt("text_color"),
                            jObj.getInt("bg_color"),
                            jObj.getInt("text_align"),
                            jObj.getInt("text_size"),
                            jObj.optString("text_font"),
                            jObj.getInt("is_liked"),
                            String.valueOf(jObj.getInt("likes_count")),
                            String.valueOf(jObj.getInt("comments_count")),
                            jObj.optString("background_image_url"),
                            String.valueOf(jObj.getInt("background_image_id")));
                    post.setHint(jObj.optString("language"));
                    post.setPreview(String.valueOf(jObj.getInt("reposts_count")));
                    post.setViews(jObj.getInt("text_bg_color"));

                    // optString returns an empty string when the key is absent, so this test
                    // separates posts with a nested photo object from posts without one.
                    if (!jObj.optString("unsplash_photo").toString().equals("")) {
                        org.json.JSONObject unsplash = jArray.getJSONObject(i).getJSONObject("unsplash_photo");
                        post.setAuthor(new UnsplashPhoto(unsplash.optString("unsplash_id"),
                                unsplash.optString("photo_link"),
                                unsplash.optString("photographer_name"),
                                unsplash.optString("photographer_link")));
                    } else
                        post.setAuthor(new UnsplashPhoto("", "", "", ""));

                    // optInt with default 0 means a missing id is compared as 0. A blocked
                    // author's post is only logged and left out, so the adapter never holds it.
                    if(blockedUserIds != null && blockedUserIds.contains(user.optInt("user_id", 0)))
                        Log.d("pod_list_blocked_user", "Blocked user ID: " + user.optInt("user_id", 0));
                    else
                        posts.add(post);
                }


            }

            // Reached for a valid response that produced no visible posts, including the case
            // where every post came from a blocked author.
            if (posts.isEmpty()) {
                setNotFoundVisibility(View.VISIBLE);
                notFoundText.setText("No Winner(s) Yet");
            }

        } else {
            // When the server reports an error, its message is both sent to the host and shown in
            // the empty-state text.
            onResult(response.getString("message"));
            setNotFoundVisibility(View.VISIBLE);
            notFoundText.setText(response.getString("message"));
        }
        } catch (org.json.JSONException e) {
            throw new RuntimeException(e);
        }

        return posts;
    }

    /**
     * Returns the comments_count string from the "posts" object, or null when the response flags
     * an error; the caller only updates the adapter for a non-null result.
     */
    private String parseCommentCount(org.json.JSONObject response) {
        String count = null;

        try {
        if (!response.getBoolean("error")) {
            // optJSONObject returns null when "posts" is missing or not an object, and the next
            // line would then throw; fetchCommentCount's catch absorbs that and leaves
            // commentsCount unchanged.
            org.json.JSONObject jObj = response.optJSONObject("posts");
            count = jObj.optString("comments_count");
        } else {
            onResult(response.getString("message"));
        }
        } catch (org.json.JSONException e) {
            throw new RuntimeException(e);
        }

        return count;
    }

    /**
     * Reads the like flag and count for one post and writes them straight into the matching
     * adapter row; the row is found by post id, so list order does not matter.
     */
    private void handleLikeResult(org.json.JSONObject response, String postId) {

        try {
        if (!response.getBoolean("error")) {
            org.json.JSONObject jObj = response.optJSONObject("posts");
            isLiked = jObj.getInt("is_liked");
            likesCount = jObj.optString("likes_count");
            // optString never returns null, so the adapter is updated whenever the response has no
            // error; a missing count arrives as an empty string.
            if(likesCount != null) {
                adapter.updateLikeById(Integer.valueOf(postId), likesCount, isLiked);
                adapter.notifyDataSetChanged();
            }
        } else {
            onResult(response.getString("message"));
        }
        } catch (org.json.JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Fetches the full list and rebuilds the adapter on success; on failure it shows the retry
     * button and a "Could Not Load" state. The refresh spinner is switched on here and off in both
     * callbacks, so it never stays spinning after a response.
     */
    private void loadPosts(String url) {

        swipeRefresh.setRefreshing(true);
        setFabVisibility(View.GONE);
        setNotFoundVisibility(View.GONE);

        Uri.Builder builder = Uri.parse(url).buildUpon();
        // The current user's id is sent as a query parameter; for example, user 42 turns the URL
        // into ...?primary_user_id=42.
        builder.appendQueryParameter("primary_user_id",
                String.valueOf(MyApplication.getInstance().getHelper().getUser().getId()));

        Log.d("challenge_winner_test", builder.toString());

        currentRequest = new JsonObjectRequest(Request.Method.GET, builder.toString(),
                new Response.Listener<org.json.JSONObject>() {
                    @Override
                    public void onResponse(org.json.JSONObject response) {
                        swipeRefresh.setRefreshing(false);

                        Log.d("challenge_winner_test", response.toString());

                        try {
                            // Any failure while parsing is only printed, leaving posts as the list
                            // from the previous load (empty on the first load) to be shown again
                            // below.
                            posts = parsePosts(response);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        if (posts != null) {

                            // A fresh adapter is made on every load instead of updating the old
                            // one, so state held in the old adapter is discarded; the fragment is
                            // passed both as action listener and through setListener.
                            adapter = new WinnerAdapter(getActivity(),
                                    posts, PostListFragment.this, tag, hideActions);
                            adapter.setListener(PostListFragment.this);
                            recyclerView.setAdapter(adapter);

                            // setOnScrollListener keeps a single slot separate from
                            // addOnScrollListener, so replacing it here leaves the
                            // EndlessScrollListener from onCreateView in place while forwarding
                            // scrolls to FeedScrollManager.
                            recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                                @Override
                                public void onScrolled(RecyclerView rv, int dx, int dy) {
                                    FeedScrollManager scrollManager = FeedScrollManager.getInstance();
                                    scrollManager.onScrolled(rv, dx, dy);
                                }
                            });

                            recyclerView.setItemAnimator(new LikeItemAnimator());

                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The floating button is shown again because tapping it is the only reload path
                // while pull-to-refresh is disabled.
                setFabVisibility(View.VISIBLE);
                swipeRefresh.setRefreshing(false);
                setNotFoundVisibility(View.VISIBLE);
                notFoundText.setText("Could Not Load");
                if(error != null) {
                    // A server reply body is preferred: when it is JSON with error true, its own
                    // message is shown; a body that is not valid JSON is ignored and no message
                    // appears.
                    if (error.networkResponse != null) {
                        try {
                            String errorString = new String(error.networkResponse.data, "utf-8");
                            org.json.JSONObject jsonObject = new org.json.JSONObject(errorString);
                            if (jsonObject.getBoolean("error")) {
                                onResult(jsonObject.getString("message"));
                            }
                        } catch (org.json.JSONException | UnsupportedEncodingException jsonException) {
                            //handle exception
                        }
                    } else if (error instanceof NetworkError) {
                        onResult("Network issue");
                    } else if (error instanceof ServerError) {
                        onResult("Something went wrong");
                    } else if (error instanceof AuthFailureError) {
                        onResult("Authentication Failure");
                    } else if (error instanceof ParseError) {
                        onResult("Something went wrong");
                    } else if (error instanceof NoConnectionError) {
                        onResult("No internet connection");
                    } else if (error instanceof TimeoutError) {
                        onResult("Timeout");
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Both auth headers are read from the app helper on each call, so a token
                // refreshed after the request was built is still picked up.
                Map<String, String> headers = new HashMap<>();
                headers.put("authapi", MyApplication.getInstance().getHelper().getApiKey());
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                return headers;
            }

            @Override
            protected VolleyError parseNetworkError(VolleyError volleyError) {
                return super.parseNetworkError(volleyError);
            }
        };

        // Five-second first timeout with 2 retries and backoff multiplier 2: Volley grows the
        // timeout by timeout times multiplier each retry, so attempts wait 5000, 15000 and 45000
        // ms.
        int socketTimeout = 5000;

        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                2,
                2.0f);

        currentRequest.setRetryPolicy(policy);
        // Caching is turned off so each reload shows the server's current list instead of a stored
        // response.
        currentRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(currentRequest);
    }

    public void loadPage(int page) {
    }

    /**
     * Clears the current rows, resets paging to the first page and fetches the list again; offline
     * it shows the retry button instead.
     */
    public void resetAndLoad() {

        if(adapter != null)
            adapter.clear();

        // reset page count
        page = 1;

        if (isNetworkAvailable()) {
            // url is only null if the fragment was built without a "url" argument; then nothing is
            // fetched and the cleared list stays empty.
            if(url != null)
                loadPosts(url);
        } else {
            setFabVisibility(View.VISIBLE);
            // The activity check avoids reporting while detached, when there is no host to receive
            // the message anyway.
            if (getActivity() != null) {
                onResult("No internet connection");
            }
        }
    }

    @Override
    public void onRefresh() {
        // Only stops the spinner; pull-to-refresh is disabled in onCreateView, and reloads go
        // through the floating button.
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onMoreClick(View v, int postId, int otherUserId, int primaryId) {

        // Stored for sendDelete, which removes the row at this index once the server confirms the
        // delete.
        selectedPosition = primaryId;
        // The edit and delete menu is only offered when the post author's id equals the logged-in
        // user's id; canEdit 1 means own post, 0 anyone else's.
        int canEdit = ((otherUserId == MyApplication.getInstance().
                getHelper().getUser().getId()) ? 1 : 0);
        showPostMenu((ViewGroup) v.getRootView(), postId, otherUserId, primaryId, canEdit);

    }

    @Override
    public void onReportClick(int primaryId, int canEdit) {
        FeedScrollManager scrollManager = FeedScrollManager.getInstance();
        // The context menu is closed first so it does not stay over the screen that opens next.
        scrollManager.hideContextMenu();

        if(isNetworkAvailable()) {

            if (canEdit == 1) {
                showDeleteDialog(primaryId);
            } else {
                Intent intent = new Intent(getActivity(), ReportActivity.class);
                intent.putExtra("post_id", String.valueOf(primaryId));
                startActivity(intent);
            }
        } else {
            onResult("No internet connection");
        }

    }

    @Override
    public void onEditClick(int postId, ViewGroup root) {
        FeedScrollManager scrollManager = FeedScrollManager.getInstance();
        scrollManager.hideContextMenu();
        String title = null;
        String body = null;
        String caption = null;
        String like = null;

        Post post = adapter.findItemById(postId);
        if(post.getSlug().equals("true")) {
            onResult("Reposted post cannot be edited");

        } else {
            if (post != null) {
                title = post.getGuid();
                body = post.getTitle();
                caption = post.getOwner().getName();
                like = post.getContent();
            }


            // Each text value is HTML-escaped before storing, for example a < in the text is
            // stored as &lt;, and each put is committed at once so the editor sees it when it
            // starts.
            prefsEditor.putString("title", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(title));
            prefsEditor.commit();
            prefsEditor.putString("body", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(body));
            prefsEditor.commit();
            prefsEditor.putString("caption", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(like));
            prefsEditor.commit();

            Intent intent = new Intent(getActivity(), NewPostActivityEdit.class);
            // String.valueOf(post.getColor()) is the value this fragment sends as the post id
            // everywhere, including repost, boost, nominate and share.
            intent.putExtra("post_id", String.valueOf(post.getColor()));
            intent.putExtra("text_color", String.valueOf(post.getTimestamp()));
            intent.putExtra("bg_color", String.valueOf(post.getLikes()));
            intent.putExtra("text_size", String.valueOf(post.getFontIndex()));
            intent.putExtra("text_align", String.valueOf(post.getShares()));
            intent.putExtra("font_type", String.valueOf(post.getText()));
            intent.putExtra("background_image_url", String.valueOf(post.getCaption()));
            intent.putExtra("background_image_id", post.getBodyText());
            intent.putExtra("text_bg_color", String.valueOf(post.getViews()));
            intent.putExtra("language", post.getHint());
            intent.putExtra("photo_link", post.getCaption());
            // getAuthor is never null for posts from parsePosts, which always sets one, so these
            // photographer fields are empty strings rather than null for posts without photo data.
            intent.putExtra("photographer_name", post.getAuthor().getPhotographerName());
            intent.putExtra("unsplash_id", post.getAuthor().getUnsplashId());
            intent.putExtra("photographer_link", post.getAuthor().getPhotographerLink());
            intent.putExtra("post_type", "EDIT");
            startActivity(intent);
        }
    }

    @Override
    public void onRepostClick(int postId, ViewGroup root) {
        FeedScrollManager scrollManager = FeedScrollManager.getInstance();
        scrollManager.hideContextMenu();

        Post post = adapter.findItemById(postId);

        showRepostDialog(String.valueOf(post.getColor()));
    }

    @Override
    public void onBoostClick(int postId, ViewGroup root) {
        FeedScrollManager scrollManager = FeedScrollManager.getInstance();
        scrollManager.hideContextMenu();

        Post post = adapter.findItemById(postId);

        showNominateDialog(String.valueOf(post.getColor()));
    }

    @Override
    public void onNominateClick(int postId, ViewGroup root) {
        FeedScrollManager scrollManager = FeedScrollManager.getInstance();
        scrollManager.hideContextMenu();

        Post post = adapter.findItemById(postId);

        sendNominate(post != null ? String.valueOf(post.getColor()) : "0",
                "https://api.example/prod/nominate-pod");
    }

    @Override
    public void onPlagiarismCheckClick(int postId, ViewGroup root) {
        FeedScrollManager scrollManager = FeedScrollManager.getInstance();
        scrollManager.hideContextMenu();

        String title = null;
        String body = null;

        Post post = adapter.findItemById(postId);

        if(post != null) {
            title = post.getGuid();
            body = post.getTitle();
        }

        try {
            String url;

            if(title != null && body != null) {
                if (title.equals("none"))
                    url = body;
                else if (body.equals("none"))
                    url = title;
                else
                    url = title + " " + body;

            } else {
                // A post not found in the adapter gives an empty query rather than skipping the
                // search.
                url = "";
            }


            if(url != null) {
                // Uri.encode escapes spaces and symbols so the text survives as a single query
                // value after "#q=".
                Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com/#q="+ Uri.encode(url)));
                startActivity(browse);
            }
        } catch (Exception e) {
            // do nothing
        }
    }

    @Override
    public void onShareClick(int postId, View root) {

        String content = null;
        String owner = null;

        Post post = adapter.findItemById(postId);

        // initialize imageRoot frame layout by using root layout parameter
        imageRoot = null;
        imageRoot = (FrameLayout) root.findViewById(R.id.vImageRoot);

        if(post != null) {
            // Stored in the field so the save-to-gallery handler can name the file after this
            // post.
            this.postId = String.valueOf(post.getColor());
            owner = post.getOwner().getName();
            content = post.getContent();
            authorLabel = "Posted by @" + owner;
        }

        // "none" marks an empty caption; otherwise HTML entities are decoded, for example &amp;
        // becomes &. The clipboard copy itself happens later, when a share button calls
        // copyCaptionToClipboard.
        caption = content.equals("none") ? "" : org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(content);
        onResult("Caption copied to clipboard, paste before sharing.");
        requestSharePermissionAndShare();
    }

    @Override
    public void onCommentClick(View root, int postId, int otherUserId, String username, String language) {

        Intent intent = new Intent(getActivity(), CommentsActivity.class);
        int[] startingLocation = new int[2];
        root.getLocationOnScreen(startingLocation);
        // Only the y coordinate is passed, since the comments screen takes a single starting
        // value.
        intent.putExtra("arg_drawing_start_location", startingLocation[1]);
        String posterUser = "no";
        // Authorship is decided by comparing usernames, so posterUser is "yes" only when the row's
        // username equals the logged-in user's.
        if (username.equals(MyApplication.getInstance().getHelper().getUser().getUsername()))
            posterUser = "yes";
        intent.putExtra("user_post", posterUser);
        intent.putExtra("post_id", String.valueOf(postId));
        intent.putExtra("language", String.valueOf(language));
        startActivity(intent);
        // Passing 0 for both animations turns off the default transition so the comments screen
        // can run its own.
        getActivity().overridePendingTransition(0, 0);
    }

    @Override
    public void onLikesCountClick(View v) {
        TextView likesText = (TextView) v.findViewById(R.id.txtLike);
        if (Integer.valueOf(likesText.getText().toString()).intValue() == 0) {
            onResult("no likes");
        } else {
            TextView postIdText = (TextView) v.findViewById(R.id.post_id);
            Intent intent = new Intent(getActivity(), UsersListActivity.class);
            // The likers list is a generic user list screen, pointed at the likes endpoint for
            // this post id and titled by the "tag" extra.
            intent.putExtra("url", "https://api.example/prod/likes?post_id="
                    + postIdText.getText().toString());
            intent.putExtra("tag", "Recognition");
            startActivity(intent);
        }
    }

    @Override
    public void onRepostCountClick(View v) {
        TextView repostText = (TextView) v.findViewById(R.id.txtRepost);
        if (Integer.valueOf(repostText.getText().toString()).intValue() == 0) {
            onResult("No reposts");
        } else {
            TextView postIdText = (TextView) v.findViewById(R.id.post_id);
            Intent intent = new Intent(getActivity(), UsersListActivity.class);
            intent.putExtra("url", "https://api.example/prod/reposts-count?post_id="
                    + postIdText.getText().toString());
            intent.putExtra("tag", "Reposts");
            startActivity(intent);
        }
    }

    @Override
    public void onProfileClick(View v) {
        int[] startingLocation = new int[2];
        v.getLocationOnScreen(startingLocation);
        // The x coordinate is moved to the horizontal centre of the tapped view; for a view at
        // x=100 with width 80 the profile animation starts at x=140.
        startingLocation[0] += v.getWidth() / 2;
        String profileUsername = ((TextView) v.findViewById(R.id.username)).getText().toString();
        OtherUserProfile.startFromLocation(startingLocation, getActivity(), profileUsername);
        getActivity().overridePendingTransition(0, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The share SDK is set up before its CallbackManager and ShareDialog are created, since
        // both are used by shareToFacebook and onActivityResult.
        FacebookSdk.sdkInitialize(getActivity());
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(getActivity());
        analytics = FirebaseAnalytics.getInstance(getActivity());

        View view = inflater.inflate(R.layout.activity_list_view_post_explore, container, false);
        fab = (FloatingActionButton) view.findViewById(R.id.fab);

        // The token is cached here and used by sendLike and sendUnlike, while the other requests
        // read a fresh token from the helper each time.
        authToken = MyApplication.getInstance().getHelper().getUser().getAuthToken();
        MyApplication.getInstance().getHelper().getUser().getUsername();
        // getArguments is expected to be the bundle from newInstance; a fragment created without
        // it has no arguments to read here.
        url = getArguments().getString("url");
        tag = getArguments().getString("tag");

        prefs = getActivity().getSharedPreferences("SELNEZO", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        notFoundImage = (ImageView) view.findViewById(R.id.item_not_found_image);
        notFoundText = (TextView) view.findViewById(R.id.item_not_found_text);
        notFoundLayout = (RelativeLayout) view.findViewById(R.id.item_not_found_layout);

        recyclerView = (RecyclerView) view.findViewById(R.id.rvFeed);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // Scrolling near the end calls loadPage with the next page number; loadPage has an empty
        // body, so scrolling never fetches more.
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                loadPage(page);
            }
        });

        // Read before the first load starts, so parsePosts can filter blocked authors from the
        // first response.
        blockedUserIds = MyApplication.getInstance().getHelper().getBlockedUserIds();

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);
        // Posting the runnable delays the first load until the view is attached, so the refresh
        // spinner can be shown on a laid-out view.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                if (isNetworkAvailable()) {
                    swipeRefresh.setRefreshing(true);
                    loadPosts(url);
                } else {
                    swipeRefresh.setRefreshing(false);
                    onResult("No internet connection");
                    setFabVisibility(View.VISIBLE);
                }
            }
        });
        swipeRefresh.setColorSchemeResources(R.color.style_color_primary);
        // Disables the pull gesture; reloads come from the floating button, and the spinner is
        // still shown by code during loads.
        swipeRefresh.setEnabled(false);

        // Registered for the "LocalBroadcast" action that the broadcast helpers below also send,
        // so other screens using that action reach this fragment.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageReceiver, new IntentFilter("LocalBroadcast"));

        // The floating button appears after failed or offline loads and retries through
        // reloadFeed.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadFeed();
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            host = (ResultListener) context;
        } catch (ClassCastException e) {
            // host does not listen for results
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards activity results to the share SDK's callback manager so results from the share
        // dialog are delivered.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 1) {
            return;
        }
        // Only the first result is checked; on grant the share dialog opens with the caption saved
        // by onShareClick.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onResult("Permission granted");
            showShareDialog(caption);
        } else {
            onResult("Permission denied");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pending requests are cancelled under the activity as tag when the fragment leaves the
        // screen.
        MyApplication.getInstance().cancelPendingRequests(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver added in onCreateView so broadcasts stop reaching a destroyed
        // fragment.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);
        MyApplication.getInstance().cancelPendingRequests(getActivity());
    }

    /**
     * Posts a like for one post and, when the server reports success 1, broadcasts postLike so
     * other screens refresh their counts. The body carries post id, user id, username and photo,
     * built as a JSON string.
     */
    private void sendLike(String url, final String postId) {

        try {
            jsonBody = new org.json.JSONObject("{\"post_id\": \"" + postId + "\", " +
                    "\"primary_user_id\": " + MyApplication.getInstance().getHelper().
                    getUser().getId() +", \"username\": \"" + MyApplication.getInstance().getHelper().getUser().
                    getUsername() +"\", \"photo\": \"" + MyApplication.getInstance().getHelper().getUser().getPhoto() + "\" }");
        } catch (org.json.JSONException ex) {
            Log.d("like_test", ex.toString());
        }

        Log.d("like_test", jsonBody.toString());

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, jsonBody,
                new Response.Listener<org.json.JSONObject>() {
                    @Override
                    public void onResponse(org.json.JSONObject response) {
                        try {
                            Log.d("like_test", response.toString());
                            if (!response.getBoolean("error")) {
                                int success = response.getInt("success");
                                if (success == 1) {
                                    // The broadcast carries "message_list" "none", which this
                                    // class's receiver does not match, so this screen updates only
                                    // when another screen sends postLikeList.
                                    broadcastPostLiked(postId);

                                }
                            } else {
                                onResult(response.getString("message"));
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(error != null) {
                    if (error.networkResponse != null) {
                        try {
                            String errorString = new String(error.networkResponse.data, "utf-8");
                            org.json.JSONObject jsonObject = new org.json.JSONObject(errorString);
                            if (jsonObject.getBoolean("error")) {
                                onResult(jsonObject.getString("message"));
                            }
                        } catch (org.json.JSONException | UnsupportedEncodingException jsonException) {
                            //handle exception
                        }
                    } else if (error instanceof NetworkError) {
                        onResult("Network issue");
                    } else if (error instanceof ServerError) {
                        onResult("Something went wrong");
                    } else if (error instanceof AuthFailureError) {
                        onResult("Authentication Failure");
                    } else if (error instanceof ParseError) {
                        onResult("Something went wrong");
                    } else if (error instanceof NoConnectionError) {
                        onResult("No internet connection");
                    } else if (error instanceof TimeoutError) {
                        onResult("Timeout");
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // Uses the token cached in onCreateView instead of reading it again from the
                // helper.
                headers.put("authtoken", authToken);
                headers.put("authapi", MyApplication.getInstance().getHelper().getApiKey());
                return headers;
            }
        };

        int socketTimeout = 5000;

        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                2,
                2.0f);

        request.setRetryPolicy(policy);
        request.setShouldCache(false);
        // Queued under "LIKE", the tag likePost clears first, so a quick second tap replaces a
        // like that has not started yet.
        MyApplication.getInstance().addToRequestQueue(request, "LIKE");
    }

    /**
     * Reads one post's comment count and writes it into the adapter row with that post id. The
     * post id and user id travel as query parameters added here.
     */
    private void fetchCommentCount(String url, final String postId) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        builder.appendQueryParameter("post_id", postId);
        builder.appendQueryParameter("primary_user_id",
                String.valueOf(MyApplication.getInstance().getHelper().getUser().getId()));

        currentRequest = new JsonObjectRequest(Request.Method.GET, builder.toString(),
                new Response.Listener<org.json.JSONObject>() {
                    @Override
                    public void onResponse(org.json.JSONObject response) {
                        try {
                            commentsCount = parseCommentCount(response);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        // commentsCount keeps its previous value when parsing throws, so that
                        // earlier count is written to the row again in that case.
                        if(commentsCount != null) {
                            if (adapter != null) {
                                adapter.updateTextById(Integer.valueOf(postId), commentsCount);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null) {
                    if (error.networkResponse != null) {
                        try {
                            String errorString = new String(error.networkResponse.data, "utf-8");
                            org.json.JSONObject jsonObject = new org.json.JSONObject(errorString);
                            if (jsonObject.getBoolean("error")) {
                                onResult(jsonObject.getString("message"));
                            }
                        } catch (org.json.JSONException | UnsupportedEncodingException jsonException) {
                            //handle exception
                        }
                    } else if (error instanceof NetworkError) {
                        onResult("Network issue");
                    } else if (error instanceof ServerError) {
                        onResult("Something went wrong");
                    } else if (error instanceof AuthFailureError) {
                        onResult("Authentication Failure");
                    } else if (error instanceof ParseError) {
                        onResult("Something went wrong");
                    } else if (error instanceof NoConnectionError) {
                        onResult("No internet connection");
                    } else if (error instanceof TimeoutError) {
                        onResult("Timeout");
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("authapi", MyApplication.getInstance().getHelper().getApiKey());
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                return headers;
            }
        };

        int socketTimeout = 5000;

        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                2,
                2.0f);

        currentRequest.setRetryPolicy(policy);
        currentRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(currentRequest, "USER_POST_LIST");
    }

    /**
     * Deletes a post on the server and, when it reports success 1, removes the row at
     * selectedPosition and broadcasts postDeleted for other screens.
     */
    private void sendDelete(String url, final String postId) {
        try {
            // post_id is put into the JSON unquoted, so it is sent as a number, as the ids from
            // the adapter are.
            jsonBody = new org.json.JSONObject("{\"post_id\": " + postId + ", " +
                    "\"primary_user_id\": " + MyApplication.getInstance().getHelper()
                    .getUser().getId() + " }");
        } catch (org.json.JSONException ex) {
            Log.d("like_test", ex.toString());
        }

        Log.d("delete_post_test", jsonBody.toString());

        currentRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody,
                new Response.Listener<org.json.JSONObject>() {
                    @Override
                    public void onResponse(org.json.JSONObject response) {
                        Log.d("delete_post_test", response.toString());
                        try {
                            if (!response.getBoolean("error")) {
                                int success = response.getInt("success");
                                if (success == 1) {
                                    onResult("Post deleted");
                                    // Removal is by the index saved in onMoreClick, not by post
                                    // id, so it depends on the rows not having moved since the
                                    // menu opened.
                                    adapter.removeAt(selectedPosition);
                                    adapter.notifyDataSetChanged();
                                    broadcastPostDeleted(postId);

                                }
                            } else {
                                onResult(response.getString("message"));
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
                        try {
                            String errorString = new String(error.networkResponse.data, "utf-8");
                            org.json.JSONObject jsonObject = new org.json.JSONObject(errorString);
                            if (jsonObject.getBoolean("error")) {
                                onResult(jsonObject.getString("message"));
                            }
                        } catch (org.json.JSONException | UnsupportedEncodingException jsonException) {
                            //handle exception
                        }
                    } else if (error instanceof NetworkError) {
                        onResult("Network issue");
                    } else if (error instanceof ServerError) {
                        onResult("Something went wrong");
                    } else if (error instanceof AuthFailureError) {
                        onResult("Authentication Failure");
                    } else if (error instanceof ParseError) {
                        onResult("Something went wrong");
                    } else if (error instanceof NoConnectionError) {
                        onResult("No internet connection");
                    } else if (error instanceof TimeoutError) {
                        onResult("Timeout");
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("authapi", MyApplication.getInstance().getHelper().getApiKey());
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                return headers;
            }
        };

        int socketTimeout = 5000;

        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                2,
                2.0f);

        currentRequest.setRetryPolicy(policy);
        // Queued without a tag, so the tag-based cancels in the count and like paths do not touch
        // it.
        MyApplication.getInstance().addToRequestQueue(currentRequest);
    }

    /**
     * Fetches one post's like state and count and hands the response to handleLikeResult, which
     * updates the matching row.
     */
    private void fetchLikeCount(String url, final String postId) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        builder.appendQueryParameter("post_id", postId);
        builder.appendQueryParameter("primary_user_id",
                String.valueOf(MyApplication.getInstance().getHelper().getUser().getId()));

        currentRequest = new JsonObjectRequest(Request.Method.GET, builder.toString(),
                new Response.Listener<org.json.JSONObject>() {
                    @Override
                    public void onResponse(org.json.JSONObject response) {
                        try {
                            handleLikeResult(response, postId);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null) {
                    if (error.networkResponse != null) {
                        try {
                            String errorString = new String(error.networkResponse.data, "utf-8");
                            org.json.JSONObject jsonObject = new org.json.JSONObject(errorString);
                            if (jsonObject.getBoolean("error")) {
                                onResult(jsonObject.getString("message"));
                            }
                        } catch (org.json.JSONException | UnsupportedEncodingException jsonException) {
                            //handle exception
                        }
                    } else if (error instanceof NetworkError) {
                        onResult("Network issue");
                    } else if (error instanceof ServerError) {
                        onResult("Something went wrong");
                    } else if (error instanceof AuthFailureError) {
                        onResult("Authentication Failure");
                    } else if (error instanceof ParseError) {
                        onResult("Something went wrong");
                    } else if (error instanceof NoConnectionError) {
                        onResult("No internet connection");
                    } else if (error instanceof TimeoutError) {
                        onResult("Timeout");
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("authapi", MyApplication.getInstance().getHelper().getApiKey());
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                return headers;
            }
        };

        int socketTimeout = 5000;

        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                2,
                2.0f);

        currentRequest.setRetryPolicy(policy);
        // Shares the "USER_POST_LIST" tag with fetchCommentCount, so the receiver's cancel before
        // either fetch drops a pending request of both kinds.
        MyApplication.getInstance().addToRequestQueue(currentRequest, "USER_POST_LIST");
    }

    public void unlikePost(final String newCount, final int postId) {
        // Clears any pending unlike under the same "UNLIKE" tag that sendUnlike queues under, so
        // only the latest tap is sent.
        MyApplication.getInstance().cancelPendingRequests("UNLIKE");
        sendUnlike("https://api.example/prod/unlike".replace("_ID_", String.valueOf(postId)),
                String.valueOf(postId));
    }

    public void likePost(final int postId) {
        // Three analytics events are logged for each like: engagement and consumption with medium
        // "like", and a plain "like" event.
        Bundle bundle = new Bundle();
        bundle.putString("medium", "like");
        analytics.logEvent("engagement", bundle);
        Bundle bundle2 = new Bundle();
        bundle2.putString("medium", "like");
        analytics.logEvent("consumption", bundle2);
        Bundle bundle3= new Bundle();
        analytics.logEvent("like", bundle3);
        MyApplication.getInstance().cancelPendingRequests("LIKE");
        sendLike("https://api.example/prod/likes".replace("_ID_", String.valueOf(postId)),
                String.valueOf(postId));
    }

    /**
     * Sends an unlike with post id and user id as the body; on success 1 it sends the same
     * postLike broadcast as sendLike, so listeners refresh counts either way.
     */
    private void sendUnlike(String url, final String postId) {

        try {
            jsonBody = new org.json.JSONObject("{\"post_id\": " + postId + ", " +
                    "\"primary_user_id\": " + MyApplication.getInstance().getHelper().
                    getUser().getId() +" }");
        } catch (org.json.JSONException ex) {
            Log.d("unlike_test", ex.toString());
        }

        Log.d("unlike_test", jsonBody.toString());

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, jsonBody,
                new Response.Listener<org.json.JSONObject>() {
                    @Override
                    public void onResponse(org.json.JSONObject response) {

                        try {
                            Log.d("unlike_test", response.toString());
                            if (!response.getBoolean("error")) {
                                int success = response.getInt("success");
                                if (success == 1) {
                                    broadcastPostLiked(postId);

                                }
                            } else {
                                onResult(response.getString("message"));
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(error != null) {
                    if (error.networkResponse != null) {
                        try {
                            String errorString = new String(error.networkResponse.data, "utf-8");
                            org.json.JSONObject jsonObject = new org.json.JSONObject(errorString);
                            if (jsonObject.getBoolean("error")) {
                                onResult(jsonObject.getString("message"));
                            }
                        } catch (org.json.JSONException | UnsupportedEncodingException jsonException) {
                            //handle exception
                        }
                    } else if (error instanceof NetworkError) {
                        onResult("Network issue");
                    } else if (error instanceof ServerError) {
                        onResult("Something went wrong");
                    } else if (error instanceof AuthFailureError) {
                        onResult("Authentication Failure");
                    } else if (error instanceof ParseError) {
                        onResult("Something went wrong");
                    } else if (error instanceof NoConnectionError) {
                        onResult("No internet connection");
                    } else if (error instanceof TimeoutError) {
                        onResult("Timeout");
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("authtoken", authToken);
                headers.put("authapi", MyApplication.getInstance().getHelper().getApiKey());
                return headers;
            }
        };

        int socketTimeout = 5000;

        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                2,
                2.0f);

        request.setRetryPolicy(policy);
        MyApplication.getInstance().addToRequestQueue(request, "UNLIKE");
    }

    public void unfollowUser(int userId) {
        // Follow and unfollow share the "FOLLOW" tag, so a pending request of either kind is
        // cancelled and the last tap decides what is sent.
        MyApplication.getInstance().cancelPendingRequests("FOLLOW");
        sendUnfollow("https://api.example/prod/unfollow", String.valueOf(userId));
    }

    public void followUser(int userId) {
        MyApplication.getInstance().cancelPendingRequests("FOLLOW");
        sendFollow("https://api.example/prod/follow", String.valueOf(userId));
    }

    /**
     * Follows the given user on behalf of the logged-in user. A successful reply shows nothing; a
     * reply with success other than 1 or with error set shows a message.
     */
    private void sendFollow(String url, final String followId) {
        try {
            // The followed user's id is sent as a quoted string while the current user's id is a
            // bare number.
            jsonBody = new org.json.JSONObject("{\"secondary_user_id\": \"" + followId + "\", " +
                    "\"primary_user_id\": " + MyApplication.getInstance().getHelper().
                    getUser().getId() + " }");
        } catch (org.json.JSONException ex) {
            Log.d("follow_test", ex.toString());
        }

        Log.d("follow_test", jsonBody.toString());

        currentRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody,
                new Response.Listener<org.json.JSONObject>() {
                    @Override
                    public void onResponse(org.json.JSONObject response) {
                        try {
                            if (!response.getBoolean("error")) {
                                int success = response.getInt("success");
                                if (success == 1) {

                                } else {
                                    onResult("Something went wrong");
                                }
                            } else {
                                onResult(response.getString("message"));
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(error != null) {
                    if (error.networkResponse != null) {
                        try {
                            String errorString = new String(error.networkResponse.data, "utf-8");
                            org.json.JSONObject jsonObject = new org.json.JSONObject(errorString);
                            if (jsonObject.getBoolean("error")) {
                                onResult(jsonObject.getString("message"));
                            }
                        } catch (org.json.JSONException | UnsupportedEncodingException jsonException) {
                            //handle exception
                        }
                    } else if (error instanceof NetworkError) {
                        onResult("Network issue");
                    } else if (error instanceof ServerError) {
                        onResult("Something went wrong");
                    } else if (error instanceof AuthFailureError) {
                        onResult("Authentication Failure");
                    } else if (error instanceof ParseError) {
                        onResult("Something went wrong");
                    } else if (error instanceof NoConnectionError) {
                        onResult("No internet connection");
                    } else if (error instanceof TimeoutError) {
                        onResult("Timeout");
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().
                        getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getApiKey());
                return headers;
            }
        };

        int socketTimeout = 5000;

        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                2,
                2.0f);

        currentRequest.setRetryPolicy(policy);
        MyApplication.getInstance().addToRequestQueue(currentRequest, "FOLLOW");
    }

    /**
     * Mirror of sendFollow against the unfollow endpoint, with the same body shape, messages and
     * "FOLLOW" tag.
     */
    private void sendUnfollow(String url, final String followId) {

        try {
            jsonBody = new org.json.JSONObject("{\"secondary_user_id\": \"" + followId + "\", " +
                    "\"primary_user_id\": " + MyApplication.getInstance().getHelper().
                    getUser().getId() + " }");
        } catch (org.json.JSONException ex) {
            Log.d("unfollow_test", ex.toString());
        }

        Log.d("unfollow_test", jsonBody.toString());

        currentRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody,
                new Response.Listener<org.json.JSONObject>() {
                    @Override
                    public void onResponse(org.json.JSONObject response) {
                        try {
                            if (!response.getBoolean("error")) {
                                int success = response.getInt("success");
                                if (success == 1) {

                                } else {
                                    onResult("Something went wrong");
                                }
                            } else {
                                onResult(response.getString("message"));
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(error != null) {
                    if (error.networkResponse != null) {
                        try {
                            String errorString = new String(error.networkResponse.data, "utf-8");
                            org.json.JSONObject jsonObject = new org.json.JSONObject(errorString);
                            if (jsonObject.getBoolean("error")) {
                                onResult(jsonObject.getString("message"));
                            }
                        } catch (org.json.JSONException | UnsupportedEncodingException jsonException) {
                            //handle exception
                        }
                    } else if (error instanceof NetworkError) {
                        onResult("Network issue");
                    } else if (error instanceof ServerError) {
                        onResult("Something went wrong");
                    } else if (error instanceof AuthFailureError) {
                        onResult("Authentication Failure");
                    } else if (error instanceof ParseError) {
                        onResult("Something went wrong");
                    } else if (error instanceof NoConnectionError) {
                        onResult("No internet connection");
                    } else if (error instanceof TimeoutError) {
                        onResult("Timeout");
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().
                        getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getApiKey());
                return headers;
            }
        };

        int socketTimeout = 5000;

        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                2,
                2.0f);

        currentRequest.setRetryPolicy(policy);
        MyApplication.getInstance().addToRequestQueue(currentRequest, "FOLLOW");
    }

    /**
     * Nominates a post at whichever endpoint is passed in: onNominateClick uses nominate-pod and
     * the nominate dialog uses boost-nomination. Every outcome, success or not, ends in a message
     * for the user.
     */
    public void sendNominate(String postId, String url) {
        // Nominations and reposts share the "SEND_POST" tag, so starting one cancels a pending
        // request of the other kind.
        MyApplication.getInstance().cancelPendingRequests("SEND_POST");

        try {
            jsonBody = new org.json.JSONObject("{\"post_id\": " + postId + ", " +
                    "\"primary_user_id\": " + MyApplication.getInstance().getHelper().
                    getUser().getId() + " }");
        } catch (org.json.JSONException ex) {
            Log.d("nominate_test", ex.toString());
        }

        Log.d("nominate_test", jsonBody.toString());

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, jsonBody,
                new Response.Listener<org.json.JSONObject>() {
                    @Override
                    public void onResponse(org.json.JSONObject response) {
                        Log.d("nominate_test", response.toString());
                        try {
                            if (!response.getBoolean("error")) {
                                int success = response.getInt("success");
                                if (success == 1) {
                                    onResult("Post successfully nominated!");
                                } else {
                                    onResult("Something went wrong");
                                }
                            } else {
                                onResult(response.getString("message"));
                            }
                        } catch (org.json.JSONException ex) {
                            onResult("Something went wrong");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(error != null) {
                    if (error.networkResponse != null) {
                        try {
                            String errorString = new String(error.networkResponse.data, "utf-8");
                            org.json.JSONObject jsonObject = new org.json.JSONObject(errorString);
                            if (jsonObject.getBoolean("error")) {
                                onResult(jsonObject.getString("message"));
                            }
                        } catch (org.json.JSONException | UnsupportedEncodingException jsonException) {
                            //handle exception
                        }
                    } else if (error instanceof NetworkError) {
                        onResult("Network issue");
                    } else if (error instanceof ServerError) {
                        onResult("Something went wrong");
                    } else if (error instanceof AuthFailureError) {
                        onResult("Authentication Failure");
                    } else if (error instanceof ParseError) {
                        onResult("Something went wrong");
                    } else if (error instanceof NoConnectionError) {
                        onResult("No internet connection");
                    } else if (error instanceof TimeoutError) {
                        onResult("Timeout");
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().
                        getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getApiKey());
                return headers;
            }
        };

        int socketTimeout = 5000;

        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                2,
                2.0f);

        request.setRetryPolicy(policy);
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, "SEND_POST");
    }

    /**
     * Reposts a post for the logged-in user, sending username and photo with the ids, and reports
     * the result with a message.
     */
    public void sendRepost(String postId) {
        MyApplication.getInstance().cancelPendingRequests("SEND_POST");

        try {
            jsonBody = new org.json.JSONObject("{\"post_id\": " + postId + ", " +
                    "\"primary_user_id\": " + MyApplication.getInstance().getHelper().
                    getUser().getId() + ", \"username\": " + org.json.JSONObject.quote(MyApplication.getInstance().getHelper().
                    getUser().getUsername()) + ", \"photo\": \"" + MyApplication.getInstance().getHelper().
                    getUser().getPhoto() + "\" }");
        } catch (org.json.JSONException ex) {
            ex.printStackTrace();
            Log.d("repost_test", ex.toString());
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                "https://api.example/prod/reposts".replace("_ID_", postId), jsonBody,
                new Response.Listener<org.json.JSONObject>() {
                    @Override
                    public void onResponse(org.json.JSONObject response) {
                        Log.d("repost_test", response.toString());
                        try {
                            if (!response.getBoolean("error")) {
                                int success = response.getInt("success");
                                if (success == 1) {
                                    onResult("Post successfully reposted!");
                                } else {
                                    onResult("Something went wrong");
                                }
                            } else {
                                onResult(response.getString("message"));
                            }
                        } catch (org.json.JSONException ex) {
                            onResult("Something went wrong");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(error != null) {
                    if (error.networkResponse != null) {
                        try {
                            String errorString = new String(error.networkResponse.data, "utf-8");
                            org.json.JSONObject jsonObject = new org.json.JSONObject(errorString);
                            if (jsonObject.getBoolean("error")) {
                                onResult(jsonObject.getString("message"));
                            }
                        } catch (org.json.JSONException | UnsupportedEncodingException jsonException) {
                            //handle exception
                        }
                    } else if (error instanceof NetworkError) {
                        onResult("Network issue");
                    } else if (error instanceof ServerError) {
                        onResult("Something went wrong");
                    } else if (error instanceof AuthFailureError) {
                        onResult("Authentication Failure");
                    } else if (error instanceof ParseError) {
                        onResult("Something went wrong");
                    } else if (error instanceof NoConnectionError) {
                        onResult("No internet connection");
                    } else if (error instanceof TimeoutError) {
                        onResult("Timeout");
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().
                        getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getApiKey());
                return headers;
            }
        };

        int socketTimeout = 5000;

        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                2,
                2.0f);

        request.setRetryPolicy(policy);
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, "SEND_POST");
    }

    /**
     * Broadcasts the deleted post's id under "postDeleted" so other screens can drop it; this
     * class's receiver listens for "postDeletedUserPost" instead.
     */
    private void broadcastPostDeleted(String postId) {
        Intent intent = new Intent("LocalBroadcast");
        intent.putExtra("message", "postDeleted");
        intent.putExtra("post_id", postId);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Sent after both like and unlike succeed, so listeners learn that the count changed but not
     * its direction.
     */
    private void broadcastPostLiked(String postId) {
        Intent intent = new Intent("LocalBroadcast");
        intent.putExtra("message", "postLike");
        intent.putExtra("message_list", "none");
        intent.putExtra("post_id", postId);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    // sharing funtions

    public void saveImageToGallery(Bitmap bitmap, String name) {

        String directoryPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Inkloom";
        File directory = new File(directoryPath);
        if (!directory.exists()) {
            directory.mkdirs();
        }

        File imageFile = new File(directory, name);
        String result;

        // The existence check looks at the legacy folder path, and it is applied on every version,
        // including the MediaStore branch, which writes elsewhere.
        if (!imageFile.exists()) {
            try {
                int sdkVersion = Build.VERSION.SDK_INT;
                // From Android Q on, the image goes through MediaStore into DCIM as JPEG at
                // quality 100, so no direct file path or write permission on the file is needed.
                if (sdkVersion >= Build.VERSION_CODES.Q) {
                    ContentResolver resolver = getActivity().getContentResolver();
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, name + ".jpg");
                    contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpg");
                    contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM);

                    Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                    // requireNonNull turns a failed insert into an exception, which the catch
                    // below turns into the message shown.
                    Objects.requireNonNull(imageUri);
                    OutputStream fos = resolver.openOutputStream(imageUri);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    Objects.requireNonNull(fos);
                    fos.close();
                } else if (sdkVersion >= Build.VERSION_CODES.KITKAT) {
                    FileOutputStream fos = new FileOutputStream(imageFile);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
                    fos.flush();
                    fos.close();

                    // let the media scanner pick up the new file
                    Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    scanIntent.setData(Uri.fromFile(imageFile));
                    getActivity().sendBroadcast(scanIntent);
                } else {
                    FileOutputStream fos = new FileOutputStream(imageFile);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
                    fos.flush();
                    fos.close();

                    // The oldest branch announces the whole external storage as mounted, which
                    // makes the system rescan it instead of one file.
                    getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                            Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                }
                result = "success";
            } catch (Exception ex) {
                result = ex.toString();
                ex.printStackTrace();
            }
        } else if (imageFile.exists()) {
            result = "storedAlready";
        } else {
            result = "notStored";
        }

        // Anything other than "success" is shown as a Toast: either the already-saved text or the
        // exception's toString.
        if (result.equals("success")) {
            onResult("Image saved");
        } else {
            if (result.equals("storedAlready")) {
                result = "Image already saved";
            }
            Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shares the cached image.png written by saveAndShareImage through a chooser, using a
     * FileProvider content URI instead of a file path. The authority string must match the
     * provider declared for the app, or getUriForFile throws.
     */
    public void shareToInstagram() {
        File directory = new File(getActivity().getCacheDir(), "images");
        File imageFile = new File(directory, "image.png");
        Uri uri = FileProvider.getUriForFile(getActivity(),
                "io.mi.ra.kee.fileprovider",
                imageFile);
        if (uri != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("image/*");

            String titleCaption = authorLabel +
                    " on Versefold app.\n\n";

            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

            try {
                // A failure to open the chooser is ignored without any message.
                startActivity(Intent.createChooser(shareIntent, "Share to"));
            } catch (Exception ex) {
                // no app can handle the share
            }
        }
    }

    /**
     * Sends the cached image with a promo text straight to the com.whatsapp package; if that app
     * is missing, startActivity throws and a Toast is shown.
     */
    public void shareToWhatsapp() {
        File directory = new File(getActivity().getCacheDir(), "images");
        File imageFile = new File(directory, "image.png");
        Uri uri = FileProvider.getUriForFile(getActivity(),
                "io.mi.ra.kee.fileprovider",
                imageFile);
        if (uri != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);

            String titleCaption = authorLabel +
                    " on Versefold app.\n\n";

            shareIntent.putExtra(Intent.EXTRA_TEXT, titleCaption +
                    "Join Versefold - the most exciting social network for writers, readers and poets. \n\nDownload Versefold and start writing : \n\n https://play.google.com/store/apps/details?id=io.mi.ra.kee&hl=en");
            // The read grant lets the receiving app open the content URI, which it could not
            // otherwise read from this app's cache.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setDataAndType(uri, getActivity().getContentResolver().getType(uri));
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.setPackage("com.whatsapp");

            try {
                startActivity(shareIntent);
            } catch (Exception ex) {
                Toast.makeText(getActivity(), "Something went wrong. Please try again later.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Draws imageRoot directly into a bitmap, adds the watermark and opens the SDK share dialog
     * with it as a photo; no file is written. It needs imageRoot set by onShareClick and laid out,
     * since width and height come from it.
     */
    public void shareToFacebook() {
        FrameLayout layout = imageRoot;

        Bitmap image = Bitmap.createBitmap(layout.getWidth(),
                layout.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        // Fills the bitmap with a light tint at alpha 100 of 255 before drawing, so transparent
        // parts of the view do not come out fully clear.
        canvas.drawARGB(100, 225, 225, 255);
        layout.draw(canvas);

        Bitmap watermark = BitmapFactory.decodeResource(getResources(), R.drawable.selnezo);
        image = addWatermark(image, watermark);

        SharePhoto imagePhoto = new SharePhoto.Builder()
                .setBitmap(image)
                .build();

        SharePhotoContent shareContent = new SharePhotoContent.Builder()
                .addPhoto(imagePhoto)
                .build();

        shareDialog.show(shareContent);

    }

    /**
     * Same as the cached-image share for Instagram, but with the promo text and a "Share via"
     * chooser; a failure to start shows a Toast.
     */
    public void shareToOthers() {
        File directory = new File(getActivity().getCacheDir(), "images");
        File imageFile = new File(directory, "image.png");
        Uri uri = FileProvider.getUriForFile(getActivity(),
                "io.mi.ra.kee.fileprovider",
                imageFile);
        if (uri != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);

            String titleCaption = authorLabel +
                    " on Versefold app.\n\n";

            shareIntent.putExtra(Intent.EXTRA_TEXT, titleCaption +
                    "Join Versefold - a community for writers, readers and poets. Download the android app today : \n\n https://play.google.com/store/apps/details?id=io.mi.ra.kee&hl=en");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setDataAndType(uri, getActivity().getContentResolver().getType(uri));
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

            try {
                startActivity(Intent.createChooser(shareIntent, "Share via"));
            } catch (Exception ex) {
                Toast.makeText(getActivity(), "Something went wrong. Please try again later.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Puts the caption plus a per-target footer on the clipboard. Callers pass "Instagram",
     * "Others", "Whatsapp" or "Facebook", which are the four names the switch handles; the
     * Instagram footer carries hashtags and the others a profile link built from the username.
     */
    public void copyCaptionToClipboard(String appName, String caption) {

        String hashtags = null;

        switch(appName) {
            case "Instagram" :
                hashtags = "\nFollow @" + MyApplication.getInstance().getHelper().
                        getUser().getUsername() + " on @versefoldapp\n\n" +
                        "#versefold #inkloom  " +
                        "#poems #poetry  #writersnetwork " +
                        "#quotes #quote #writersofinstagram #stories #ttt " +
                        "#quoteoftheday #writersofig #writersofinkloom  " +
                        "#wordporn #writing #writer ";
                break;
            case "Others" :
                hashtags = "\nFollow my writings " +
                        "on www.versefold.example/" + MyApplication.getInstance().getHelper().
                        getUser().getUsername() + " #versefold" + " #inkloom  ";
                break;
            case "Whatsapp" :
                hashtags = "\nFollow my writings " +
                        "on www.versefold.example/" + MyApplication.getInstance().getHelper().
                        getUser().getUsername() + " #versefold #inkloom  ";
                break;
            case "Facebook" :
                hashtags = "\nFollow my writings " +
                        "on www.versefold.example/" + MyApplication.getInstance().getHelper().
                        getUser().getUsername() + " #versefold" + " #inkloom  @Inkloom";
                break;
        }

        ClipboardManager clipboard = (ClipboardManager) getActivity()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // The footer follows the caption after one newline, and the footer itself starts with
        // another, which leaves a blank line between them.
        ClipData clip = ClipData.newPlainText("Caption : ", caption + "\n" + hashtags);
        clipboard.setPrimaryClip(clip);
    }

    // callback function
    @Override
    public void onResult(String message) {
        // Messages are forwarded to the host only when onAttach found a ResultListener; otherwise
        // they are dropped.
        if(host != null) {
            host.onResult(message);
        }
    }

    /**
     * Shows or hides the empty-state image, layout and text together; callers pass View.VISIBLE or
     * View.GONE.
     */
    public void setNotFoundVisibility(int status) {
        notFoundImage.setVisibility(status);
        notFoundLayout.setVisibility(status);
        notFoundText.setVisibility(status);
    }

    public void setFabVisibility(int status) {
        fab.setVisibility(status);
    }
    //for watermarking

    public Bitmap addWatermark(Bitmap originalBitmap, Bitmap watermark) {

        float blurRadius = 0.0f;

        int height = originalBitmap.getHeight();
        int watermarkHeight = 70;

        // The cast to float keeps the division fractional; integer division would give 0 for any
        // image taller than 70 pixels.
        float diff = (float) watermarkHeight / height;

        float percent = 1.0f - diff;

        com.watermark.androidwm_light.bean.WatermarkImage options = new com.watermark.androidwm_light.bean.WatermarkImage(watermark);
        options.setPositionX(blurRadius);
        options.setPositionY(percent);
        options.setImageAlpha(500);
        options.setSize(0.25f);

        com.watermark.androidwm_light.WatermarkBuilder builder = com.watermark.androidwm_light.WatermarkBuilder.create(getActivity(), originalBitmap);
        builder.loadWatermarkImage(options);

        return builder.getWatermark().getOutputImage();
    }

    /**
     * Asks for both storage permissions if either is missing and lets onRequestPermissionsResult
     * open the dialog on grant; otherwise opens the share dialog at once with the saved caption.
     */
    public void requestSharePermissionAndShare() {
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (!hasPermissions(getActivity(), permissions)) {
            requestPermissions(permissions, 1);
        } else {
            showShareDialog(caption);
        }
    }

    /**
     * Builds the long-press menu for a row: others' posts get repost and nominate buttons, the
     * user's own posts get edit and boost. Both layouts also have plagiarism-check and report
     * buttons wired to the same handlers, so those ids must exist in both.
     */
    public void showPostMenu(ViewGroup root, final int postId, int otherUserId, final int primaryId, int canEdit){
        final Dialog dialog;
        dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        if(canEdit == 0) {
            dialog.setContentView(R.layout.dialog_view_context_menu);

            Button btnReport = (Button)dialog.findViewById(R.id.btnRepost);
            btnReport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each button dismisses the dialog before acting so the menu does not stay
                    // under the next dialog or screen.
                    dialog.dismiss();
                    onRepostClick(postId, root);
                }
            });

            Button btnShare = (Button)dialog.findViewById(R.id.btnNominate);
            btnShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    onNominateClick(postId, root);
                }
            });

        } else {
            dialog.setContentView(R.layout.dialog_view_context_menu_delete);

            Button btnReport = (Button)dialog.findViewById(R.id.btnEdit);
            btnReport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    onEditClick(postId, root);
                }
            });

            Button btnShare = (Button)dialog.findViewById(R.id.btnBoost);
            btnShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    onBoostClick(postId, root);
                }
            });
        }

        Button btnDedicate = (Button)dialog.findViewById(R.id.btnPlagiarism);
        btnDedicate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                onPlagiarismCheckClick(postId, root);
            }
        });

        Button btnCancel = (Button)dialog.findViewById(R.id.btnReport);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // canEdit is passed through so onReportClick can choose between the delete
                // confirmation and the report screen.
                onReportClick(postId, canEdit);
            }
        });

        dialog.show();
    }

    /**
     * Asks for confirmation before deleting; connectivity is checked again when the user accepts,
     * since it can change while the dialog is open.
     */
    public void showDeleteDialog(final int postId) {
        final Dialog dialog;
        dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.view_dialog_delete);

        Button btnAccept = (Button)dialog.findViewById(R.id.btnAccept);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (isNetworkAvailable()) {
                    // The post id is sent in the request body by sendDelete.
                    sendDelete("https://api.example/prod/posts/delete-post"
                            .replace("_ID_", String.valueOf(postId)), String.valueOf(postId));
                } else {
                    onResult("No internet connection");
                }
            }
        });

        Button btnReject = (Button)dialog.findViewById(R.id.btnReject);
        btnReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Reuses a generic two-button dialog layout with its message replaced; accepting sends the
     * nomination to the boost endpoint and logs a "boost" event.
     */
    public void showNominateDialog(final String postId) {
        final Dialog dialog;
        dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.logout_dialog);
        TextView btnGallery = (TextView)dialog.findViewById(R.id.btnGallery);
        btnGallery.setText("You can nominate your post to be considered for reposting by community veterans.\n\nReposting is not guaranteed. Be sure to write original content and strive to reach more readers.");

        Button btnCancel = (Button)dialog.findViewById(R.id.btnAccept);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                sendNominate(postId,
                        "https://api.example/prod/boost-nomination");

                Bundle bundle = new Bundle();
                analytics.logEvent("boost", bundle);
            }
        });

        Button btnAll = (Button)dialog.findViewById(R.id.btnReject);
        btnAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Same two-button layout with repost text; accepting logs three analytics events and then
     * sends the repost.
     */
    public void showRepostDialog(final String postId) {
        final Dialog dialog;
        dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.logout_dialog);
        TextView btnGallery = (TextView)dialog.findViewById(R.id.btnGallery);
        btnGallery.setText("Recommend this post to your followers?\n\nRepost it. It'll go on your profile and will be shared with your followers");

        Button btnCancel = (Button)dialog.findViewById(R.id.btnAccept);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Bundle methodBundle = new Bundle();
                methodBundle.putString("medium", "repost");
                analytics.logEvent("engagement", methodBundle);
                Bundle bundle = new Bundle();
                bundle.putString("medium", "repost");
                analytics.logEvent("consumption", bundle);
                Bundle methodBundle2 = new Bundle();
                analytics.logEvent("repost", methodBundle2);
                sendRepost(postId);
            }
        });

        Button btnAll = (Button)dialog.findViewById(R.id.btnReject);
        btnAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Shows the share targets for the row chosen in onShareClick, logging a "share" event as soon
     * as it opens. Each button copies the matching caption to the clipboard where it has one,
     * renders imageRoot and hands off, then logs the chosen medium.
     */
    public void showShareDialog(final String caption) {
        final Dialog dialog;
        dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.dialog_share);

        Bundle bundle = new Bundle();
        bundle.putString("method", "share_button");
        bundle.putString("content_type", "image");
        analytics.logEvent("share", bundle);

        ImageButton btnFacebook = (ImageButton)dialog.findViewById(R.id.btnFacebook);
        btnFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // On Android Q and later this button does not use the share SDK: the image goes
                // through the generic "others" share, without a caption copy or a per-medium
                // analytics event.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    shareViewAsImage(imageRoot, "others");

                } else {
                    copyCaptionToClipboard("Facebook", caption);
                    shareToFacebook();
                    Bundle bundle2 = new Bundle();
                    bundle2.putString("medium", "facebook");
                    bundle2.putString("content_type", "image");
                    analytics.logEvent("share", bundle2);
                }

            }
        });

        ImageButton btnInstagram = (ImageButton)dialog.findViewById(R.id.btnInstagram);
        btnInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                copyCaptionToClipboard("Instagram", caption);
                shareViewAsImage(imageRoot, "instagram");
                Bundle bundle2 = new Bundle();
                bundle2.putString("medium", "instagram");
                bundle2.putString("content_type", "image");
                analytics.logEvent("share", bundle2);
            }
        });

        ImageButton btnWhatsapp = (ImageButton)dialog.findViewById(R.id.btnWhatsapp);
        btnWhatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                copyCaptionToClipboard("Whatsapp", caption);
                shareViewAsImage(imageRoot, "whatsapp");
                Bundle bundle2 = new Bundle();
                bundle2.putString("medium", "whatsapp");
                bundle2.putString("content_type", "image");
                analytics.logEvent("share", bundle2);
            }
        });

        LinearLayout btnGallery = (LinearLayout)dialog.findViewById(R.id.layoutSaveImage);
        btnGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                // Saving to the gallery uses the same capture and watermark as sharing, named from
                // the postId field, for example "Image-57.png" for post 57.
                View root = imageRoot;
                Bitmap image = captureView(root);

                Bitmap watermark = BitmapFactory.decodeResource(getResources(), R.drawable.selnezo);
                image = addWatermark(image, watermark);
                saveImageToGallery(image, "Image-"
                        + postId + ".png");

                Bundle bundle = new Bundle();
                bundle.putString("medium", "image_gallery");
                bundle.putString("content_type", "image");
                analytics.logEvent("share", bundle);
            }
        });

        LinearLayout btnOthers = (LinearLayout)dialog.findViewById(R.id.layout_others);
        btnOthers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                copyCaptionToClipboard("Others", caption);
                shareViewAsImage(imageRoot, "others");

                Bundle bundle = new Bundle();
                bundle.putString("medium", "others");
                bundle.putString("content_type", "image");
                analytics.logEvent("share", bundle);
            }
        });

        dialog.show();

    }

    // save view as image and share
    public void shareViewAsImage(View root, String appName) {

        View layout = root;

        Bitmap image = captureView(layout);

        Bitmap watermark = BitmapFactory.decodeResource(getResources(), R.drawable.selnezo);
        image = addWatermark(image, watermark);

        saveAndShareImage(image, appName);
    }

    /**
     * Renders a view into a new bitmap of its current size. The view must already be laid out,
     * because Bitmap.createBitmap throws for a width or height of 0.
     */
    public Bitmap captureView(View view) {

        int width = view.getWidth();
        int height = view.getHeight();

        Bitmap bmp = Bitmap.createBitmap(width,
                height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawARGB(100, 225, 225, 255);

        view.draw(canvas);

        return bmp;
    }

    /**
     * Writes the image as PNG to images/image.png in the app cache, overwriting the previous one,
     * and only then calls the share method named by appName. Each share method reads back that
     * same path, so this write must finish first; any other appName saves the file without
     * sharing.
     */
    public void saveAndShareImage(Bitmap image,
                                  String appName) {

        boolean success = false;

        try {
            File dir = new File(getActivity().getCacheDir(), "images");
            // mkdirs returns false when the folder already exists, which is fine here; only a
            // failed file open or write counts as failure.
            dir.mkdirs(); // Create the storage directory if it does not exist
            OutputStream fOut = new FileOutputStream(dir + "/image.png");
            image.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.close();

            success = true;

        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        if(success) {
            // if successful proceed to share
            switch(appName) {
                case "whatsapp":
                    shareToWhatsapp();
                    break;
                case "others":
                    shareToOthers();
                    break;
                case "instagram":
                    shareToInstagram();
                    break;
            }
        } else {
            Toast.makeText(getActivity(), "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Retries loading from the floating button: offline it stays visible with a message, online it
     * is hidden and, since page only ever holds 1, the list is reset and fetched again.
     */
    public void reloadFeed() {
        if (isNetworkAvailable()) {
            setFabVisibility(View.GONE);
            if (page == 1) {
                resetAndLoad();
            } else {
                loadPage(page);
            }
        } else {
            setFabVisibility(View.VISIBLE);
            onResult("No internet connection");
        }
    }
}
