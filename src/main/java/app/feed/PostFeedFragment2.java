/*
 * Shows one hashtag's feed of posts in a RecyclerView and handles the actions a user takes on a
 * post card. Pages come from authenticated Volley GET requests, and parsePosts and parseMorePosts
 * turn the JSON into Post objects, skip blocked authors and record the last post ID that loadPage
 * sends as the paging cursor. Like, unlike, delete, nominate and repost are JSON POSTs that report
 * through the host's ResultListener, and refreshReceiver reacts to local broadcasts by reloading
 * counts or dropping posts. Sharing captures the tapped post's frame, watermarks it and hands it
 * to another app or to storage, so onShareClick must run first to set that frame.
 */
package app.feed;

import android.Manifest;
import android.app.Activity;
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
import android.widget.TextView;
import android.widget.Toast;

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
import app.feed.adapter.FeedAdapter4;
import app.feed.adapter.HeartItemAnimator2;
import app.model.Account;
import app.model.Post;
import app.model.UnsplashPhoto;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.CommentsActivity;
import io.mi.ra.kee.ui.activity.NewPostActivityEdit;
import io.mi.ra.kee.ui.activity.NewPostPublishEditActivity;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The fragment is its own adapter callback, post action listener and swipe listener, so card taps
 * that the adapter reports arrive in the on...Click methods below. Create it through newInstance,
 * because onCreateView reads the feed URL and the tag from the arguments bundle and throws without
 * them.
 */
public class PostFeedFragment2 extends Fragment implements FeedAdapter4.OnFeedActionListener, PostActionListener, SwipeRefreshLayout.OnRefreshListener {



    /**
     * Bundle keys shared by newInstance, which writes them, and onCreateView, which reads them
     * back. Renaming only one side leaves feedUrl or tag null.
     */
    private static final String ARG_URL = "url";
    private static final String ARG_TAG = "tag";
    /**
     * Holds only the most recently built request of the feed loaders, deletePost and the count
     * refreshes. Each call overwrites it, so an earlier request cannot be reached through this
     * field once another has been built.
     */
    JsonObjectRequest request;
    /**
     * Null until the first feed response arrives. From then on loadTagPosts replaces it with a new
     * adapter on every response, and loadMorePosts appends to whichever adapter is current.
     */
    public FeedAdapter4 postAdapter;
    /**
     * Replaced by the parsed first page, and the adapter is built around this list. Later pages
     * are added through the adapter, not to this field.
     */
    public List<Post> posts = new ArrayList<>();
    /**
     * Writes the post text under the keys title, body and caption just before an editor activity
     * starts. The preferences file itself is opened in onCreateView.
     */
    SharedPreferences.Editor prefsEditor;
    SharedPreferences prefs;
    // hashtags that have a feed
    List<String> allowedTags;
    /**
     * Set by onShareClick when the post owner's name equals the signed-in username.
     * showShareDialog chooses its layout from it, including the extra editor entry that only own
     * posts get.
     */
    private boolean isOwnPost = false;
    /**
     * Rebuilt just before each POST by sendLikeRequest, sendUnlikeRequest, deletePost,
     * nominatePost and repostPost, and it holds whichever body was built last.
     */
    private org.json.JSONObject requestBody;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private FloatingActionButton fab;
    /**
     * The tapped card's image frame, stored by onShareClick and drawn into a bitmap by the share
     * and save paths.
     */
    private FrameLayout postRootView;
    /**
     * String form of the last shared post's ID. saveImageToGallery and the permission callback
     * build the file name from it, so ID 42 gives Image-42.png.
     */
    private String postId;
    private String userName;
    /**
     * Set by onShareClick to "Posted by @" followed by the owner's name, and placed at the start
     * of the text of each share intent.
     */
    private String postedBy;
    /**
     * The shared post's caption with HTML entities decoded, or an empty string when the stored
     * caption is the word none.
     */
    private String caption;
    private ImageView placeholderImage;
    private TextView placeholderText;

    // post likes and comments
    private String likesCount;
    /**
     * Filled by applyLikeUpdate from the single-post response and passed to the adapter.
     * likedState comes from is_liked and likesCount from likes_count.
     */
    private int likedState;
    private FirebaseAnalytics analytics;
    /**
     * The hashtag from the arguments. It is sent as tag_id on every feed request and lowercased
     * before the allowed-tag check.
     */
    private String tag;
    /**
     * Result of the last comment refresh. It is set to null when parsing throws, so the adapter is
     * left untouched.
     */
    private String commentsCount;
    /**
     * Copied once in onCreateView. Only the like and unlike requests send this copy, while every
     * other request reads the token from the helper each time it builds its headers.
     */
    private String authToken;
    // url to fetch the feed from
    private String feedUrl;
    // ID of the last loaded post, used for paging
    private int lastPostId = 0;
    /**
     * The postId argument of the last onMoreClick. deletePost removes the adapter item at this
     * value once the server confirms the deletion.
     */
    private int selectedPosition;
    /**
     * Set by onShareClick and passed to findItemById when the own-post editor entry of the share
     * dialog is tapped.
     */
    private int postPosition;
    // reading and switching to next page
    private int pageNumber = 1;
    // blocked user ID's list
    private ArrayList<Integer> blocked_user_IDs;


    // loading initial feed
    public void loadInitialFeed() {
        // Clearing first keeps old rows from showing while the reload runs. Before the first
        // response there is no adapter yet, which is why the check is there.
        if (postAdapter != null)
            postAdapter.clearItems();
        // Resetting to 1 makes onFabClick treat the next failure as a first-page failure and
        // reload through this method rather than through loadPage.
        pageNumber = 1;
        if (isNetworkAvailable()) {
            // With no feed URL nothing is requested, and the spinner and the reload button are
            // left as they are.
            if (feedUrl != null) {
                // The tag is lowercased before the lookup, so Nature matches nature. A tag outside
                // the list gets the placeholder image and text instead of a request, and the
                // reload button is hidden because retrying would give the same result. A null tag
                // throws here.
                if (allowedTags.contains(tag.toLowerCase())) {
                    loadTagPosts(feedUrl);
                } else {
                    placeholderImage.setVisibility(View.VISIBLE);
                    placeholderText.setVisibility(View.VISIBLE);

                    setFabVisibility(View.GONE);
                    swipeRefresh.setRefreshing(false);
                }
            }
        } else {
            // Offline, the reload button is shown so the user can retry through onFabClick once
            // the connection returns.
            setFabVisibility(View.VISIBLE);
            showMessage("No internet connection");
        }
    }

    @Override
    public void onRefresh() {
        swipeRefresh.setRefreshing(false);
    }

    // receives messages to show to the user
    ResultListener messageListener;

    // reacts to local broadcasts about edited, deleted, commented and liked posts
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        // Registered in onResume for the LocalBroadcast action, which broadcastPostDeleted and
        // broadcastPostLiked also use, so this fragment hears its own broadcasts. Those send
        // postDeleted, or postLike with message_list none, and neither matches a branch here, so
        // they change nothing in this list.
        @Override
        public void onReceive(Context context, Intent intent) {
            // The message extra selects one branch of the first chain. message_list is checked
            // separately afterwards, so one intent can trigger both a message branch and the
            // likes-list branch.
            String msg = intent.getStringExtra("message");
            String list_msg = intent.getStringExtra("message_list");

            // the user's profile or a post was edited: the feed is reloaded
            if (msg.equals("editProfile") || msg.equals("editPhoto") || msg.equals("postEdit")) {
                // The username is read fresh from the helper because the profile may have just
                // changed. feedUrl is switched to the search endpoint, and loadPage builds later
                // pages from it as well.
                userName = MyApplication.getInstance().getHelper().getUser().getUsername();
                feedUrl = "https://api.inkwell.example/prod/search-post".replace("_ID_", userName);
                if (isNetworkAvailable()) loadTagPosts(feedUrl);
            }

            // a post was deleted elsewhere: it is removed from the list
            else if (msg.equals("postDeletedUserPost")) {
                String ID = intent.getStringExtra("post_id");
                if (postAdapter != null) {
                    // The post_id extra must hold a decimal integer for Integer.valueOf. The
                    // adapter removes the matching item by its ID, not by its position.
                    postAdapter.removeItemById(Integer.valueOf(ID));
                    postAdapter.notifyDataSetChanged();
                }
            }

            // a post was commented on: its comment count is reloaded
            else if (msg.equals("postComment")) {
                String id = intent.getStringExtra("post_id");
                if (isNetworkAvailable()) {
                    // Comment and like refreshes share the USER_POST_LIST tag, so this cancels any
                    // refresh still queued, a like refresh included, before the new one is sent.
                    MyApplication.getInstance().cancelPendingRequests("USER_POST_LIST");
                    refreshCommentCount("https://api.inkwell.example/prod/viewpost".replace("_ID_", id), id);
                }
            }

            // a post was liked from a likes list: its like state and count are reloaded
            if (list_msg != null) {
                // Only postLikeList triggers a reload. Other values, such as the none sent by
                // broadcastPostLiked, are ignored.
                if (list_msg.equals("postLikeList")) {
                    String s = intent.getStringExtra("post_id");
                    if (isNetworkAvailable()) {
                        MyApplication.getInstance().cancelPendingRequests("USER_POST_LIST");
                        refreshLikeCount("https://api.inkwell.example/prod/viewpost".replace("_ID_", s), s);
                    }
                }
            }
        }

    };

    // checking for device network status
    private boolean isNetworkAvailable() {
        // Returns false while the fragment is detached, so callers treat a missing activity like a
        // lost connection. Otherwise it needs an active network that reports itself as connected.
        Activity activity = getActivity();
        if (activity != null) {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        } else {
            return false;
        }
    }

    // creates the fragment for a feed URL and hashtag
    public static PostFeedFragment2 newInstance(String url, String tag) {
        // Storing the values as arguments lets the system recreate the fragment with the same
        // feed, for example after a configuration change.
        PostFeedFragment2 fragment = new PostFeedFragment2();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putString(ARG_TAG, tag);
        fragment.setArguments(args);
        return fragment;
    }

    // parsing the JSON response into posts, skipping posts of blocked users
    private List<Post> parsePosts(org.json.JSONObject jsonResponse) throws org.json.JSONException {

        // A response is parsed only when error is false and success is 1. An error response shows
        // its message and returns an empty list, and an error-free response with any other success
        // value returns an empty list with no message.
        List<Post> allPosts = new ArrayList<>();
        if (!jsonResponse.getBoolean("error")) { // no error returned

            // checking for server error
            if (jsonResponse.getInt("success") == 1) { // no server error

                // parsing for individual post objects
                org.json.JSONArray jsonPostsArray = jsonResponse.getJSONArray("posts");
                // fails early when the first post has no numeric ID
                Integer.parseInt(jsonPostsArray.getJSONObject(0).optString("post_id"));

                // looping through post objects for extracting all required information
                for (int i = 0; i < jsonPostsArray.length(); i++) {

                    // An empty posts array never reaches this loop, because the first-element
                    // check above throws JSONException. A missing or non-numeric first post_id
                    // throws NumberFormatException instead. Either way the parse ends without a
                    // result and the caller catches the exception.
                    org.json.JSONObject jsonPostsObject = jsonPostsArray.getJSONObject(i);
                    // Every field read with getInt or getJSONObject throws when it is absent,
                    // which abandons the whole page, not just this post. Fields read with
                    // optString fall back to an empty string.
                    org.json.JSONObject jsonPostsUser = jsonPostsArray.getJSONObject(i).getJSONObject("user");

                    Account postUser =
                            new Account(
                                    jsonPostsUser.optString("username"),
                                    jsonPostsUser.getInt("user_id"),
                                    jsonPostsUser.optString("photo"));

                    // Other methods in this class read this post's ID back with getColor, so the
                    // position of post_id in this argument list and that getter must stay paired.
                    Post postItem = new Post(
                            jsonPostsObject.optString("title"),
                            jsonPostsObject.optString("body"), // content body text
                            jsonPostsObject.optString("timestamp"), // timestamp
                            jsonPostsObject.getInt("post_id"), // post ID
                            jsonPostsObject.optString("caption"), // caption text
                            jsonPostsObject.optString("comment_view_text"), // comment view
                            postUser, // post owner
                            jsonPostsObject.getInt("text_color"), // text color
                            jsonPostsObject.getInt("bg_color"), // background color
                            jsonPostsObject.getInt("text_align"), // text align/justify
                            jsonPostsObject.getInt("text_size"), // text size
                            jsonPostsObject.optString("text_font"), // text font
                            jsonPostsObject.getInt("is_liked"), // is post liked by device user ?
                            String.valueOf(jsonPostsObject.getInt("likes_count")), // like count
                            String.valueOf(jsonPostsObject.getInt("comments_count")), // comment count
                            jsonPostsObject.optString("background_image_url"), // background image URL
                            String.valueOf(jsonPostsObject.getInt("background_image_id")) // background image requested ID
                    );

                    // Language, repost count and text background colour are stored through
                    // setHint, setPreview and setViews, the getters that the share and edit paths
                    // read.
                    postItem.setHint(jsonPostsObject.optString("language")); // post language
                    postItem.setPreview(String.valueOf(jsonPostsObject.getInt("reposts_count"))); // number of reposts
                    postItem.setViews(jsonPostsObject.getInt("text_bg_color")); // background for text

                    // optString returns an empty string when the key is missing, so a post without
                    // a photo object gets an UnsplashPhoto with four empty fields instead of a
                    // null author.
                    if (!jsonPostsObject.optString("unsplash_photo").toString().equals("")) {
                        org.json.JSONObject jsonUnsplashPhotoUser = jsonPostsArray.getJSONObject(i).getJSONObject("unsplash_photo");
                        UnsplashPhoto unsplashPhoto = new UnsplashPhoto(
                                jsonUnsplashPhotoUser.optString("unsplash_id"),
                                jsonUnsplashPhotoUser.optString("photo_link"),
                                jsonUnsplashPhotoUser.optString("photographer_name"),
                                jsonUnsplashPhotoUser.optString("photographer_link")
                        );
                        postItem.setAuthor(unsplashPhoto);
                    } else {
                        postItem.setAuthor(new UnsplashPhoto("", "", "", ""));
                    }

                    // checking for blocked post users
                    if (blocked_user_IDs != null && blocked_user_IDs.contains(jsonPostsUser.optInt("user_id", 0))) {
                        Log.d("pod_list_blocked_user", "Blocked user ID: " + jsonPostsUser.optInt("user_id", 0));
                    } else {
                        allPosts.add(postItem);
                    }

                    // remembering the last post ID for paging
                    lastPostId = jsonPostsObject.getInt("post_id");
                }
            }
        } else {
            // server error message
            showMessage(jsonResponse.getString("message"));
        }
        return allPosts;
    }

    // parsing the JSON response of the next page into posts
    private List<Post> parseMorePosts(org.json.JSONObject jsonResponse) throws org.json.JSONException {
        // Same mapping as parsePosts but without the first-element check, so an empty posts array
        // returns an empty list instead of throwing, and loadMorePosts then appends nothing.
        List<Post> allPosts = new ArrayList<>();
        if (!jsonResponse.getBoolean("error")) {
            if (jsonResponse.getInt("success") == 1) {

                // parsing post response objet
                org.json.JSONArray jsonPostsArray = jsonResponse.getJSONArray("posts");
                for (int i = 0; i < jsonPostsArray.length(); i++) { // iterating for next posts

                    org.json.JSONObject jsonPostsObject = jsonPostsArray.getJSONObject(i);
                    org.json.JSONObject jsonPostsUser = jsonPostsArray.getJSONObject(i).getJSONObject("user");

                    Account postUser =
                            new Account(
                                    jsonPostsUser.optString("username"),
                                    jsonPostsUser.getInt("user_id"),
                                    jsonPostsUser.optString("photo"));

                    Post postItem = new Post(
                            jsonPostsObject.optString("title"),
                            jsonPostsObject.optString("body"),
                            jsonPostsObject.optString("timestamp"),
                            jsonPostsObject.getInt("post_id"),
                            jsonPostsObject.optString("caption"),
                            jsonPostsObject.optString("comment_view_text"),
                            postUser,
                            jsonPostsObject.getInt("text_color"),
                            jsonPostsObject.getInt("bg_color"),
                            jsonPostsObject.getInt("text_align"),
                            jsonPostsObject.getInt("text_size"),
                            jsonPostsObject.optString("text_font"),
                            jsonPostsObject.getInt("is_liked"),
                            String.valueOf(jsonPostsObject.getInt("likes_count")),
                            String.valueOf(jsonPostsObject.getInt("comments_count")),
                            jsonPostsObject.optString("background_image_url"),
                            String.valueOf(jsonPostsObject.getInt("background_image_id")));

                    postItem.setHint(jsonPostsObject.optString("language"));
                    postItem.setPreview(String.valueOf(jsonPostsObject.getInt("reposts_count")));
                    postItem.setViews(jsonPostsObject.getInt("text_bg_color"));

                    if (!jsonPostsObject.optString("unsplash_photo").toString().equals("")) {
                        org.json.JSONObject jsonUnsplashPhotoUser = jsonPostsArray.getJSONObject(i).getJSONObject("unsplash_photo");
                        UnsplashPhoto unsplashPhoto = new UnsplashPhoto(
                                jsonUnsplashPhotoUser.optString("unsplash_id"),
                                jsonUnsplashPhotoUser.optString("photo_link"),
                                jsonUnsplashPhotoUser.optString("photographer_name"),
                                jsonUnsplashPhotoUser.optString("photographer_link")
                        );
                        postItem.setAuthor(unsplashPhoto);
                    } else {
                        postItem.setAuthor(new UnsplashPhoto("", "", "", ""));
                    }

                    // checking for blocked users -
                    // not generating post if it is blocked by the user
                    if (blocked_user_IDs != null && blocked_user_IDs.contains(jsonPostsUser.optInt("user_id", 0))) {
                        Log.d("pod_list_blocked_user", "Blocked user ID: " + jsonPostsUser.optInt("user_id", 0));
                    } else {
                        allPosts.add(postItem);
                    }
                    // Updated for skipped posts too. With IDs 40, 39 and 38 in the response,
                    // lastPostId ends at 38, and loadPage asks for the next page with page_id=38.
                    lastPostId = jsonPostsObject.getInt("post_id");
                }
            }
        } else {
            showMessage(jsonResponse.getString("message"));
        }
        return allPosts;
    }

    // parsing comments response to get comments count
    // null is returned on a server error
    private String parseCommentCount(org.json.JSONObject jsonResponse) throws org.json.JSONException {
        // Here posts is a single object, not an array. optString returns an empty string when
        // comments_count is missing, which is not null and is still passed to the adapter.
        String commentCount;
        // server error
        if (!jsonResponse.getBoolean("error")) {
            // extracting comments count
            org.json.JSONObject jsonPostObject = jsonResponse.optJSONObject("posts");
            commentCount = jsonPostObject.optString("comments_count");
        } else {
            showMessage(jsonResponse.getString("message"));
            commentCount = null;
        }
        return commentCount;
    }

    // parsing the json response of a single post to update its like state and count in the list
    private void applyLikeUpdate(org.json.JSONObject jsonResponse, String postId) throws org.json.JSONException {
        // is_liked arrives as text and goes through Integer.parseInt, which throws
        // NumberFormatException when it is missing or not a number. refreshLikeCount catches that,
        // and the list stays unchanged.
        if (!jsonResponse.getBoolean("error")) { // no server error
            org.json.JSONObject jsonPostObject = jsonResponse.optJSONObject("posts"); // getting the response post object
            likedState = Integer.parseInt(jsonPostObject.optString("is_liked")); // checking if the device user has liked the post
            likesCount = jsonPostObject.optString("likes_count"); // getting the likes count

            if (likesCount != null) {
                // The post ID string is parsed back to an int to find the item, and the adapter
                // receives the new count and liked state together.
                postAdapter.updateItemLikes(Integer.valueOf(postId), likesCount, likedState); // updating the post in the list
                postAdapter.notifyDataSetChanged(); // refreshing the list
            }
        } else {
            // showing server error
            showMessage(jsonResponse.getString("message"));
        }
    }

    // checking for current permissions to access device files
    public static boolean hasPermissions(Context context, String... permissions) {
        // A null context, a null permission array or an empty one all count as granted. Otherwise
        // the first permission that is not granted makes the method return false.
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (androidx.core.content.ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    // loading the posts of the current hashtag and replacing the adapter with them
    private void loadTagPosts(String url) {

        // The spinner is turned on and the reload button hidden while the request runs. Both the
        // response path and the error path turn the spinner off again.
        swipeRefresh.setRefreshing(true);
        setFabVisibility(View.GONE);
        Uri feedUri = Uri.parse(url);

        Uri.Builder builder = feedUri.buildUpon();
        // Parameters are appended to the feed URL, so a base URL with tag love and user 7 becomes
        // base?tag_id=love&primary_user_id=7.
        builder.appendQueryParameter("tag_id", tag);
        builder.appendQueryParameter("primary_user_id", String.valueOf(MyApplication.getInstance().getHelper().getUser().getId()));
        Log.d("hashtag_posts_test", builder.toString());

        // posting server request to load the post from the selected hashtag
        request = new JsonObjectRequest(Request.Method.GET, builder.toString(), new Response.Listener<org.json.JSONObject>() {
            @Override
            public void onResponse(org.json.JSONObject jsonObject) {
                Log.d("hashtag_posts_test", jsonObject.toString());
                swipeRefresh.setRefreshing(false); // stopping swipe refresh component animation
                if (jsonObject != null) // null checking; server response not empty
                    try {
                        // When parsing throws, posts keeps its previous list, so the adapter below
                        // is rebuilt with the old rows.
                        posts = parsePosts(jsonObject); // parsing Json response to Post array
                    } catch (Exception e) {
                        e.printStackTrace(); // printing the exception trace
                    }

                // The field's starting list and parsePosts are both non-null, so a new adapter is
                // built after every response that reaches this listener.
                if (posts != null) // null checking; parsed result not empty
                {
                    // initializing adapter to populate the rows and columns with the array memory
                    postAdapter = new FeedAdapter4(getActivity(), posts, PostFeedFragment2.this);
                    postAdapter.setListener(PostFeedFragment2.this);
                    recyclerView.setAdapter(postAdapter);

                    // forwarding scroll events
                    recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                        // setOnScrollListener fills RecyclerView's single legacy listener slot, so
                        // the EndlessScrollListener added with addOnScrollListener in onCreateView
                        // keeps working alongside this one.
                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                            FeedScrollManager.getInstance().onScrolled(recyclerView, dx, dy);
                        }
                    });

                    recyclerView.setItemAnimator(new HeartItemAnimator2());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                // A failed first page shows the reload button. pageNumber is still 1, so
                // onFabClick reloads from the start.
                setFabVisibility(View.VISIBLE);
                swipeRefresh.setRefreshing(false); // stopping animation of the swipe refresh component
                if (volleyError != null) { // null-safety check for network error

                    // checking for network or server error
                    if (volleyError.networkResponse != null) {
                        // A response body means the server answered. Its JSON message is shown
                        // when error is true, and a body that is not JSON, or cannot be decoded as
                        // UTF-8, shows nothing.
                        org.json.JSONObject errorObject;
                        try {
                            String jsonError = new String(volleyError.networkResponse.data, "utf-8");
                            errorObject = new org.json.JSONObject(jsonError);
                            if (errorObject.getBoolean("error")) { // checking for server error
                                showMessage(errorObject.getString("message")); // showing corresponding error
                            }
                        } catch (org.json.JSONException e) {
                        } catch (UnsupportedEncodingException e) {
                        }
                    } else {
                        // Volley's NoConnectionError extends NetworkError, so a missing connection
                        // is caught by this first branch and reported as a network issue.
                        if (volleyError instanceof NetworkError) { // network issue
                            showMessage("Network issue");
                        } else if (volleyError instanceof ServerError) { // server error
                            showMessage("Something went wrong");
                        } else if (volleyError instanceof AuthFailureError) { // invalid token or authentication failed
                            showMessage("Authentication Failure");
                        } else if (volleyError instanceof ParseError) { // JSon parse error
                            showMessage("Something went wrong");
                        } else if (volleyError instanceof NoConnectionError) { // no internet connection
                            showMessage("No internet connection");
                        } else if (volleyError instanceof TimeoutError) { // timeout
                            showMessage("Timeout");
                        }
                    }
                }
            }
        }) {

            // setting the auth headers
            @Override
            public Map<String, String> getHeaders() {
                // Headers are built on every send, so the API key and the token are read from the
                // helper at that moment and a token changed after the request was created is still
                // used.
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("authapi", MyApplication.getInstance().getHelper().getApiKey());
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                return headers;
            }

        };

        // setting the extended timeout of the server request to 5000 ms
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2f));
        // Without caching, each reload asks the server again instead of replaying a stored
        // response.
        request.setShouldCache(false); // disabling cache generation of the request object
        // Queued without a tag, so the tag-based cancels used by the like and count refreshes
        // leave it running.
        MyApplication.getInstance().addToRequestQueue(request);
    }


    // loading more posts to the postAdapter
    private void loadMorePosts(String url) {
        // The spinner shows while the next page loads, and both callbacks turn it off again.
        swipeRefresh.setRefreshing(true);
        // pageNumber rises before the request is sent and falls back if it fails, so onFabClick
        // asks for a failed page again. It also chooses between a first-page reload and another
        // page request.
        pageNumber = pageNumber + 1;
        setFabVisibility(View.GONE);
        // The URL from loadPage already holds ?page_id=, so the builder adds the other parameters
        // with &, giving base?page_id=38&tag_id=love&primary_user_id=7.
        Uri feedUri = Uri.parse(url);

        Uri.Builder builder = feedUri.buildUpon();
        builder.appendQueryParameter("tag_id", tag);
        builder.appendQueryParameter("primary_user_id", String.valueOf(MyApplication.getInstance().getHelper().getUser().getId()));

        request = new JsonObjectRequest(Request.Method.GET, builder.toString(), new Response.Listener<org.json.JSONObject>() {
            @Override
            public void onResponse(org.json.JSONObject jsonObject) {
                swipeRefresh.setRefreshing(false); // stopping animation of the swipe refresh component
                if (jsonObject != null)
                    try {
                        List<Post> morePosts = parseMorePosts(jsonObject);
                        // Pages are appended to the current adapter. If no first page has built
                        // one yet, this call throws, the catch swallows the exception and the page
                        // is dropped.
                        postAdapter.addItems(morePosts);

                        recyclerView.setItemAnimator(new HeartItemAnimator2());

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Undoes the increment at the start of the method: a failed request for page 3
                // leaves pageNumber at 2, so onFabClick asks for page 3 again.
                pageNumber--;
                setFabVisibility(View.VISIBLE);
                swipeRefresh.setRefreshing(false);// stopping animation of the swipe refresh component
                // Server messages and exception types are reported the same way as in
                // loadTagPosts.
                if (volleyError != null) { // null-safety

                    // network or server error handling
                    if (volleyError.networkResponse != null) { // network or server error

                        org.json.JSONObject errorObject = null;
                        try {
                            String volleyError2 = new String(volleyError.networkResponse.data, "utf-8");
                            errorObject = new org.json.JSONObject(volleyError2);
                            if (errorObject.getBoolean("error")) { // showing error message according to error type
                                showMessage(errorObject.getString("message"));
                            }
                        } catch (org.json.JSONException e) {
                        } catch (UnsupportedEncodingException e) {
                        }
                    } else {
                        if (volleyError instanceof NetworkError) {
                            showMessage("Network issue");
                        } else if (volleyError instanceof ServerError) {
                            showMessage("Something went wrong");
                        } else if (volleyError instanceof AuthFailureError) {
                            showMessage("Authentication Failure");
                        } else if (volleyError instanceof ParseError) {
                            showMessage("Something went wrong");
                        } else if (volleyError instanceof NoConnectionError) {
                            showMessage("No internet connection");
                        } else if (volleyError instanceof TimeoutError) {
                            showMessage("Timeout");
                        }
                    }
                }

            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("authapi", MyApplication.getInstance().getHelper().getApiKey());
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                return headers;
            }

        };

        // 5000 ms timeout with two retries
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2f));
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * Sends the like as a POST whose body is put together by string concatenation. post_id travels
     * as a JSON string and primary_user_id as a number, while username and photo are placed
     * between quotes without escaping. No retry policy is set, so Volley's default applies, and
     * the request is queued under the LIKE tag that likePost cancels.
     */
    private void sendLikeRequest(String url, String postItem) {
        // forms the json object

        try {
            requestBody = new org.json.JSONObject("{\"post_id\": \"" + postItem + "\", \"primary_user_id\": " + MyApplication.getInstance().getHelper().getUser().getId() + ", \"username\": \"" + MyApplication.getInstance().getHelper().getUser().getUsername() + "\", \"photo\": \"" + MyApplication.getInstance().getHelper().getUser().getPhoto() + "\" }");
        } catch (org.json.JSONException e) {
            Log.d("like_test", e.toString());
        }
        // logging the Json body
        Log.d("like_test", requestBody.toString());

        // sends the request
        Request<org.json.JSONObject> request = new JsonObjectRequest(Request.Method.POST, url, requestBody, new Response.Listener<org.json.JSONObject>() {
            @Override
            public void onResponse(org.json.JSONObject jsonObject) {
                Log.d("like_test", jsonObject.toString());
                if (jsonObject != null)
                    try {
                        if (!jsonObject.getBoolean("error")) { // no server error
                            if (jsonObject.getInt("success") == 1) {
                                // Only success 1 sends the broadcast. refreshReceiver in this
                                // fragment ignores it, because its message_list is none.
                                broadcastPostLiked(postItem); // broadcasting post liked event to the different modules of the app
                            }
                        } else { // server error message retrieval
                            showMessage(jsonObject.getString("message"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                List<Post> newPosts = posts;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Errors are reported as in the feed loaders. Nothing in this fragment changes
                // when the like fails.
                if (volleyError != null) { // null-safety check to avoid known issues
                    if (volleyError.networkResponse != null) { // server error response handling
                        org.json.JSONObject errorObject = null;
                        try {
                            String volleyError2 = new String(volleyError.networkResponse.data, "utf-8");
                            errorObject = new org.json.JSONObject(volleyError2);
                            if (errorObject.getBoolean("error")) {
                                showMessage(errorObject.getString("message"));
                            }
                        } catch (org.json.JSONException e) {
                        } catch (UnsupportedEncodingException e) {
                        }
                    } else { // network error response handling
                        if (volleyError instanceof NetworkError) {
                            showMessage("Network issue");
                        } else if (volleyError instanceof ServerError) {
                            showMessage("Something went wrong");
                        } else if (volleyError instanceof AuthFailureError) {
                            showMessage("Authentication Failure");
                        } else if (volleyError instanceof ParseError) {
                            showMessage("Something went wrong");
                        } else if (volleyError instanceof NoConnectionError) {
                            showMessage("No internet connection");
                        } else if (volleyError instanceof TimeoutError) {
                            showMessage("Timeout");
                        }
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> headers = new HashMap<String, String>();
                // Uses the token copied in onCreateView instead of reading the helper again.
                headers.put("authtoken", authToken);
                headers.put("authapi", MyApplication.getInstance().getHelper().getApiKey());
                return headers;
            }

        };

        // disabling response caching
        request.setShouldCache(false);

        // queuing under the LIKE tag
        MyApplication.getInstance().addToRequestQueue(request, "LIKE");
    }

    // loading/re-synching the post comments captured ONLY from server
    private void refreshCommentCount(String url, String postItem) {
        // The post and the viewer are sent as query parameters, so post 12 and user 7 give
        // base?post_id=12&primary_user_id=7.
        Uri uri = Uri.parse(url);
        Uri.Builder builder = uri.buildUpon();
        builder.appendQueryParameter("post_id", postItem);
        builder.appendQueryParameter("primary_user_id", String.valueOf(MyApplication.getInstance().getHelper().getUser().getId()));
        // sending the server request
        request = new JsonObjectRequest(Request.Method.GET, builder.toString(), new Response.Listener<org.json.JSONObject>() {
            @Override
            public void onResponse(org.json.JSONObject jsonObject) {
                if (jsonObject != null)
                    try {
                        // The result goes into the shared commentsCount field. A parse failure
                        // sets it to null, so the check below skips the update.
                        commentsCount = parseCommentCount(jsonObject);
                    } catch (Exception e) {
                        e.printStackTrace();
                        commentsCount = null;
                    }

                // refreshing posts
                if (commentsCount != null) {
                    if(postAdapter != null) {
                        // The post ID string must be a decimal integer. The adapter updates the
                        // comment count text of the item with that ID.
                        postAdapter.updateItemText(Integer.valueOf(postItem), commentsCount);
                        postAdapter.notifyDataSetChanged();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Failures only show a message, and the comment count in the list stays as it was.
                if (volleyError != null) { // null-safety error checking
                    if (volleyError.networkResponse != null) {
                        org.json.JSONObject errorObject = null;
                        try {
                            String volleyError2 = new String(volleyError.networkResponse.data, "utf-8");
                            errorObject = new org.json.JSONObject(volleyError2);
                            if (errorObject.getBoolean("error")) {
                                showMessage(errorObject.getString("message")); // showing the error message pertaining on the network and server errors
                            }
                        } catch (org.json.JSONException e) {
                        } catch (UnsupportedEncodingException e) {
                        }
                    } else {
                        if (volleyError instanceof NetworkError) {
                            showMessage("Network issue");
                        } else if (volleyError instanceof ServerError) {
                            showMessage("Something went wrong");
                        } else if (volleyError instanceof AuthFailureError) {
                            showMessage("Authentication Failure");
                        } else if (volleyError instanceof ParseError) {
                            showMessage("Something went wrong");
                        } else if (volleyError instanceof NoConnectionError) {
                            showMessage("No internet connection");
                        } else if (volleyError instanceof TimeoutError) {
                            showMessage("Timeout");
                        }
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("authapi", MyApplication.getInstance().getHelper().getApiKey());
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                return headers;
            }

        };

        // setting the request timeout [EXTENDED]
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2f));
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, "USER_POST_LIST");
    }


    // deleting the user's post on the backend and removing it from the list
    private void deletePost(String url, String postItem) {
        // Here post_id is inserted without quotes, so it must be numeric text for the body to
        // parse as JSON.
        try {
            requestBody = new org.json.JSONObject("{\"post_id\": " + postItem + ", \"primary_user_id\": " + MyApplication.getInstance().getHelper().getUser().getId() + " }");
        } catch (org.json.JSONException e) {
        }
        request = new JsonObjectRequest(Request.Method.POST, url, requestBody, new Response.Listener<org.json.JSONObject>() {
            @Override
            public void onResponse(org.json.JSONObject jsonObject) {
                if (jsonObject != null) // null-checking
                    try {
                        if (!jsonObject.getBoolean("error")) {

                            // recieving the server response
                            if (jsonObject.getInt("success") == 1) {
                                showMessage("Post deleted");
                                // The row is removed by selectedPosition, which onMoreClick
                                // stored, while the server received the ID from the delete dialog.
                                // Both come from the same menu tap.
                                postAdapter.removeItemAt(selectedPosition); // removing the item from the array list
                                postAdapter.notifyDataSetChanged(); // refreshing the list
                                // Other screens get postDeleted. refreshReceiver here only reacts
                                // to postDeletedUserPost, so this row is not removed a second
                                // time.
                                broadcastPostDeleted(postItem); // broadcasting the deletion to the other app modules
                            }
                        } else {
                            // error message handling according to error type
                            showMessage(jsonObject.getString("message"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // On failure the row stays in the list and no broadcast is sent.
                if (volleyError != null) { // null-checking

                    // handling network and server error
                    if (volleyError.networkResponse != null) {
                        org.json.JSONObject errorObject = null;
                        try {
                            String volleyError2 = new String(volleyError.networkResponse.data, "utf-8");
                            errorObject = new org.json.JSONObject(volleyError2);
                            if (errorObject.getBoolean("error")) {
                                showMessage(errorObject.getString("message"));
                            }
                        } catch (org.json.JSONException e) {
                        } catch (UnsupportedEncodingException e) {
                        }
                    } else {
                        if (volleyError instanceof NetworkError) {
                            showMessage("Network issue");
                        } else if (volleyError instanceof ServerError) {
                            showMessage("Something went wrong");
                        } else if (volleyError instanceof AuthFailureError) {
                            showMessage("Authentication Failure");
                        } else if (volleyError instanceof ParseError) {
                            showMessage("Something went wrong");
                        } else if (volleyError instanceof NoConnectionError) {
                            showMessage("No internet connection");
                        } else if (volleyError instanceof TimeoutError) {
                            showMessage("Timeout");
                        }
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("authapi", MyApplication.getInstance().getHelper().getApiKey());
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());

                return headers;
            }

        };
        // stopping request cache
        request.setShouldCache(false);
        // Queued with no tag and no retry policy, so Volley's default retry applies and tag-based
        // cancels do not touch it.
        MyApplication.getInstance().addToRequestQueue(request);
    }



    // reloading the like state and count of a post
    private void refreshLikeCount(String url, String postItem) {
        // Mirrors refreshCommentCount but hands the response to applyLikeUpdate, which writes the
        // like state and count into the adapter.
        Uri uri = Uri.parse(url);
        Uri.Builder builder = uri.buildUpon();
        builder.appendQueryParameter("post_id", postItem);
        builder.appendQueryParameter("primary_user_id", String.valueOf(MyApplication.getInstance().getHelper().getUser().getId()));
        request = new JsonObjectRequest(Request.Method.GET, builder.toString(), new Response.Listener<org.json.JSONObject>() {
            @Override
            public void onResponse(org.json.JSONObject jsonObject) {
                if (jsonObject != null)
                    // applying the post like state update
                    try {
                        applyLikeUpdate(jsonObject, postItem);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Failures only show a message, and the like state in the list stays as it was.
                if (volleyError != null) { // null-checking
                    if (volleyError.networkResponse != null) { // networkResponse handling

                        org.json.JSONObject errorObject = null;
                        try {
                            String volleyError2 = new String(volleyError.networkResponse.data, "utf-8");
                            errorObject = new org.json.JSONObject(volleyError2);
                            if (errorObject.getBoolean("error")) {
                                showMessage(errorObject.getString("message"));
                            }
                        } catch (org.json.JSONException e) {
                        } catch (UnsupportedEncodingException e) {
                        }
                    } else {
                        if (volleyError instanceof NetworkError) {
                            showMessage("Network issue");
                        } else if (volleyError instanceof ServerError) {
                            showMessage("Something went wrong");
                        } else if (volleyError instanceof AuthFailureError) {
                            showMessage("Authentication Failure");
                        } else if (volleyError instanceof ParseError) {
                            showMessage("Something went wrong");
                        } else if (volleyError instanceof NoConnectionError) {
                            showMessage("No internet connection");
                        } else if (volleyError instanceof TimeoutError) {
                            showMessage("Timeout");
                        }
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("authapi", MyApplication.getInstance().getHelper().getApiKey());
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                return headers;
            }

        };

        // Volley grows the timeout by the multiplier after each timed-out attempt: 5000 ms, then
        // 5000 + 10000 = 15000 ms, then 15000 + 30000 = 45000 ms. That makes three attempts in all
        // before the error listener runs.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2f));
        request.setShouldCache(false);
        // Shares the USER_POST_LIST tag with comment refreshes, so the cancel the receiver makes
        // before each refresh drops whichever of the two is still queued.
        MyApplication.getInstance().addToRequestQueue(request, "USER_POST_LIST");
    }

    /**
     * Builds the same body as sendLikeRequest and posts it under the UNLIKE tag. Success sends the
     * same postLike broadcast that a like does.
     */
    private void sendUnlikeRequest(String url, String postItem) {
        try {
            requestBody = new org.json.JSONObject("{\"post_id\": \"" + postItem + "\", \"primary_user_id\": " + MyApplication.getInstance().getHelper().getUser().getId() + ", \"username\": \"" + MyApplication.getInstance().getHelper().getUser().getUsername() + "\", \"photo\": \"" + MyApplication.getInstance().getHelper().getUser().getPhoto() + "\" }");
        } catch (org.json.JSONException e) {
            Log.d("unlike_test", e.toString());
        }
        Log.d("unlike_test", requestBody.toString());
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, requestBody, new Response.Listener<org.json.JSONObject>() {
            @Override
            public void onResponse(org.json.JSONObject jsonObject) {
                if (jsonObject != null)
                    try {
                        if (!jsonObject.getBoolean("error")) {
                            if (jsonObject.getInt("success") == 1) {
                                broadcastPostLiked(postItem); // broadcasting the like change to the different modules of the app
                            }
                        } else {
                            showMessage(jsonObject.getString("message"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                List<Post> newPosts = posts;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Errors are reported as in the feed loaders, and nothing local changes.
                if (volleyError != null) { // null-checking

                    // error message handling according to network type
                    if (volleyError.networkResponse != null) {
                        org.json.JSONObject errorObject = null;
                        try {
                            String volleyError2 = new String(volleyError.networkResponse.data, "utf-8");
                            errorObject = new org.json.JSONObject(volleyError2);
                            if (errorObject.getBoolean("error")) {
                                showMessage(errorObject.getString("message"));
                            }
                        } catch (org.json.JSONException e) {
                        } catch (UnsupportedEncodingException e) {
                        }
                    } else {
                        if (volleyError instanceof NetworkError) {
                            showMessage("Network issue");
                        } else if (volleyError instanceof ServerError) {
                            showMessage("Something went wrong");
                        } else if (volleyError instanceof AuthFailureError) {
                            showMessage("Authentication Failure");
                        } else if (volleyError instanceof ParseError) {
                            showMessage("Something went wrong");
                        } else if (volleyError instanceof NoConnectionError) {
                            showMessage("No internet connection");
                        } else if (volleyError instanceof TimeoutError) {
                            showMessage("Timeout");
                        }
                    }
                }

            }
        }) {
            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> headers = new HashMap<String, String>();
                headers.put("authtoken", authToken);
                headers.put("authapi", MyApplication.getInstance().getHelper().getApiKey());
                return headers;
            }

        };

        MyApplication.getInstance().addToRequestQueue(request, "UNLIKE");
    }

    // broadcast to all the other sections of the app that the post is deleted
    private void broadcastPostDeleted(String id) {
        // The LocalBroadcast action matches the filter registered in onResume, and the extras
        // carry the event name and the post ID as text.
        Intent intent = new Intent("LocalBroadcast");
        intent.putExtra("message", "postDeleted");
        intent.putExtra("post_id", id);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    // broadcast to all the other sections of the app that the post is liked
    private void broadcastPostLiked(String id) {
        // message_list is set to none, so the likes-list branch of refreshReceiver does not fire
        // for this event.
        Intent intent = new Intent("LocalBroadcast");
        intent.putExtra("message", "postLike");
        intent.putExtra("message_list", "none");
        intent.putExtra("post_id", id);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    // showing post delete dialog
    public void showDeleteDialog(int id) {
        // The id comes from the menu's position argument, which onMoreClick fills with actualID.
        // deletePost sends it as the post_id value in the request body.
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.view_dialog_delete);

        // initializing confirmation dialog buttons
        Button btnAccept = (Button) dialog.findViewById(R.id.btnAccept);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed before the network check, so it closes whether or not
                // the request is sent.
                dialog.dismiss();

                // deleting post after the confirmation
                if (isNetworkAvailable()) {
                    deletePost("https://api.inkwell.example/prod/posts/delete-post".replace("_ID_", String.valueOf(id)), String.valueOf(id));
                } else showMessage("No internet connection");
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

    // showing post menu according to post type (own or other user's)
    public void showPostMenu(ViewGroup viewGroup, int position, int postOwnerId, int selectedId, int mode) {
        // mode 1 marks the signed-in user's post and mode 0 any other. Each mode inflates its own
        // layout, and both layouts must contain btnPlagiarism and btnReport, because those buttons
        // are looked up after the branch.
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // initializing views for the dialog menu
        if (mode == 0) {
            dialog.setContentView(R.layout.dialog_view_context_menu);

            // dialog buttons for other user's post
            Button btnRepost = (Button) dialog.findViewById(R.id.btnRepost);
            btnRepost.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    // position is passed on to the handlers, which look the post up with
                    // findItemById.
                    onRepostClicked(position, viewGroup);
                }
            });


            Button btnNominate = (Button) dialog.findViewById(R.id.btnNominate);
            btnNominate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    onNominateClicked(position, viewGroup);
                }
            });

        } else {
            dialog.setContentView(R.layout.dialog_view_context_menu_delete);

            // dialog buttons for user's post
            Button btnEdit = (Button) dialog.findViewById(R.id.btnEdit);
            btnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    onEditClicked(position, viewGroup);
                }
            });

            Button btnBoost = (Button) dialog.findViewById(R.id.btnBoost);
            btnBoost.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    onBoostClicked(position, viewGroup);
                }
            });

        }

        // [global]
        Button btnPlagiarism = (Button) dialog.findViewById(R.id.btnPlagiarism);
        btnPlagiarism.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                onPlagiarismClicked(position, viewGroup);
            }
        });

        // [global]
        Button btnReport = (Button) dialog.findViewById(R.id.btnReport);
        btnReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // mode travels with the report tap, so onReportClicked opens the delete dialog for
                // own posts and the report screen for others.
                onReportClicked(position, mode);
            }
        });

        dialog.show();
    }

    /**
     * Reuses the logout dialog layout and replaces its text with the repost question. Accepting
     * queues repostPost and then logs three analytics events without waiting for the result.
     */
    public void showRepostDialog(final String id) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.logout_dialog);

        // dialog buttons and their listeners
        TextView btnGallery = (TextView) dialog.findViewById(R.id.btnGallery);
        // The btnGallery view carries the dialog's question text here. It is not a button in this
        // dialog.
        btnGallery.setText("Recommend this post to your followers?\n\nRepost it. It'll go on your profile and will be shared with your followers");

        Button btnAccept = (Button) dialog.findViewById(R.id.btnAccept);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // reposting the selected post
                dialog.dismiss();
                repostPost(id);

                Bundle bundle = new Bundle();
                bundle.putString("medium", "repost");
                analytics.logEvent("engagement", bundle);

                Bundle bundle2 = new Bundle();
                bundle2.putString("medium", "repost");
                analytics.logEvent("consumption", bundle2);

                Bundle bundle3 = new Bundle();
                analytics.logEvent("repost", bundle3);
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

    // generating share dialog box after user clicks on share button
    public void showShareDialog(final String captionText) {
        final Dialog dialog = new Dialog(getActivity());

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // inflating the view with according layout resource
        if (isOwnPost) {
            // Own posts get a layout with the layoutShareVideo entry, and tapping it opens the
            // publish editor with the post's values.
            dialog.setContentView(R.layout.dialog_share_video);

            LinearLayout btnShareVideo = (LinearLayout) dialog.findViewById(R.id.layoutShareVideo);
            btnShareVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    // opens the publish editor for the own post
                    Bundle bundle = new Bundle();
                    bundle.putString("medium", "video_gallery");
                    bundle.putString("content_type", "video");
                    analytics.logEvent("share", bundle);

                    // postPosition was set by onShareClick, so this finds the post whose card was
                    // shared.
                    Post post = postAdapter.findItemById(postPosition);
                    // A slug of true marks a repost, which cannot be opened in the editor.
                    if (post.getSlug().equals("true")) {
                        showMessage("Reposted post cannot be edited");
                    } else {
                        // Values are HTML-unescaped before they are stored, and the keys map title
                        // to getGuid, body to getTitle and caption to getContent. commit runs
                        // after each put and writes synchronously, so the values are saved before
                        // the activity starts.
                        String guid = null;
                        String caption;
                        String title;
                        if (post != null) {
                            guid = post.getGuid();
                            title = post.getTitle();
                            caption = post.getContent();
                        } else {
                            title = null;
                            caption = null;
                        }
                        // storing content data to shared preferences
                        prefsEditor.putString("title", org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(guid));
                        prefsEditor.commit();
                        prefsEditor.putString("body", org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(title));
                        prefsEditor.commit();
                        prefsEditor.putString("caption", org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(caption));
                        prefsEditor.commit();

                        Intent intent = new Intent(getActivity(), NewPostPublishEditActivity.class);
                        // The editor receives all its values as strings. The post ID is read with
                        // getColor, matching the way parsePosts stored it.
                        intent.putExtra("post_id", String.valueOf(post.getColor()));
                        intent.putExtra("text_color", String.valueOf(post.getText()));
                        intent.putExtra("bg_color", String.valueOf(post.getLikes()));
                        intent.putExtra("text_size", String.valueOf(post.getFontIndex()));
                        intent.putExtra("text_align", String.valueOf(post.getShares()));
                        intent.putExtra("font_type", String.valueOf(post.getViews()));
                        intent.putExtra("background_image_url", String.valueOf(post.getImageUrl()));
                        intent.putExtra("background_image_id", String.valueOf(post.getBodyText()));
                        intent.putExtra("text_bg_color", String.valueOf(post.getPreview()));
                        intent.putExtra("language", post.getHint());


                        intent.putExtra("post_type", "EDIT");
                        startActivity(intent);
                    }

                }
            });
        } else {
            dialog.setContentView(R.layout.dialog_share);
        }

        // This share event is logged as soon as the dialog opens, whichever button is pressed
        // afterwards.
        Bundle bundle = new Bundle();
        bundle.putString("method", "share_button");
        bundle.putString("content_type", "image");
        analytics.logEvent("share", bundle);

        // facebook share button
        ImageButton btn_facebook = (ImageButton) dialog.findViewById(R.id.btnFacebook);
        btn_facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // On Android 10 and later this button goes through the generic chooser path
                // without copying the caption or logging an event. Earlier versions copy the
                // caption and open the Facebook share dialog.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    shareViewTo(postRootView, "others");
                } else {
                    copyCaptionForShare("Facebook", captionText);
                    shareToFacebook();
                    Bundle bundle = new Bundle();
                    bundle.putString("medium", "facebook");
                    bundle.putString("content_type", "image");
                    analytics.logEvent("share", bundle);
                }
            }
        });

        // instagram share button
        ImageButton btn_instagram = (ImageButton) dialog.findViewById(R.id.btnInstagram);
        btn_instagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The caption and its footer are copied to the clipboard before the image is
                // captured and sent.
                copyCaptionForShare("Instagram", captionText);
                shareViewTo(postRootView, "instagram");
                Bundle bundle = new Bundle();
                bundle.putString("medium", "instagram");
                bundle.putString("content_type", "image");
                analytics.logEvent("share", bundle);
            }
        });

        // whatsapp share button
        ImageButton btn_whatsapp = (ImageButton) dialog.findViewById(R.id.btnWhatsapp);
        btn_whatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                copyCaptionForShare("Whatsapp", captionText);
                shareViewTo(postRootView, "whatsapp");
                Bundle bundle = new Bundle();
                bundle.putString("medium", "whatsapp");
                bundle.putString("content_type", "image");
                analytics.logEvent("share", bundle);
            }
        });

        // save to gallery button
        LinearLayout btn_gallery = (LinearLayout) dialog.findViewById(R.id.layoutSaveImage);
        btn_gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Saving may first ask for storage permission. In that case the save itself
                // happens in onRequestPermissionsResult.
                saveImageToGallery();
            }
        });

        // outgoing share (generic)
        LinearLayout btn_others = (LinearLayout) dialog.findViewById(R.id.layout_others);
        btn_others.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                copyCaptionForShare("Others", captionText);
                shareViewTo(postRootView, "others");
                Bundle bundle = new Bundle();
                bundle.putString("medium", "others");
                bundle.putString("content_type", "image");
                analytics.logEvent("share", bundle);
            }
        });

        dialog.show();
    }

    // saving the image to external storage
    public void saveImageToGallery() {
        // Both storage permissions are checked. If either is missing, both are requested with code
        // 1, and once they are granted onRequestPermissionsResult repeats the save, so a first tap
        // without permission saves nothing itself.
        String[] PERMISSIONS = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
        };


        if (!hasPermissions(getActivity(), PERMISSIONS)) {
            requestPermissions(PERMISSIONS, 1);
        } else {
            // Captures postRootView, stamps the app's drawable on it and saves the result.
            // postRootView must have been set by onShareClick.
            Bitmap b = captureView(postRootView);
            Bitmap vb = BitmapFactory.decodeResource(getResources(), R.drawable.selnezo);
            Bitmap watermarked = applyWatermark(b, vb);
            String store_result = "Image-" + postId + ".png";
            saveBitmap(watermarked, store_result);
            Bundle bundle = new Bundle();
            bundle.putString("medium", "image_gallery");
            bundle.putString("content_type", "image");
            analytics.logEvent("share", bundle);

        }
    }


    // reload button: reloads the first or the current page
    public void onFabClick() {
        // After a later page fails, pageNumber has been rolled back, so loadPage asks for that
        // page again: page 3 fails, pageNumber drops to 2, this calls loadPage(2), and
        // loadMorePosts raises it to 3 again.
        if (isNetworkAvailable()) {
            setFabVisibility(View.GONE);
            // With pageNumber at 1 the whole feed is reloaded from the first page.
            if (pageNumber == 1) loadInitialFeed();
            else {
                loadPage(pageNumber);
            }
        } else {
            setFabVisibility(View.VISIBLE);
            showMessage("No internet connection");
        }
    }

    // liking a post
    public void likePost(int id) {
        // Logs engagement, consumption and like events, then cancels any like still queued under
        // the LIKE tag, so rapid taps leave only the latest request.
        Bundle bundle = new Bundle();
        bundle.putString("medium", "like");
        analytics.logEvent("engagement", bundle);

        Bundle bundle2 = new Bundle();
        bundle2.putString("medium", "like");
        analytics.logEvent("consumption", bundle2);

        Bundle bundle3 = new Bundle();
        analytics.logEvent("like", bundle3);
        MyApplication.getInstance().cancelPendingRequests("LIKE");
        sendLikeRequest("https://api.inkwell.example/prod/likes".replace("_ID_", String.valueOf(id)), String.valueOf(id));
    }

    // loading the next page, starting after the last loaded post ID
    public void loadPage(int page) {
        // The page argument only sets pageNumber, which loadMorePosts then raises by one, so
        // loadPage(2) leaves it at 3. Which posts come back is decided by lastPostId, not by the
        // page number.
        pageNumber = page;
        if (isNetworkAvailable()) {
            // The cursor is added with a literal ?page_id=, so feedUrl must not carry a query of
            // its own.
            String generatedUrl = feedUrl + "?page_id=" + lastPostId;
            loadMorePosts(generatedUrl);
        } else {
            setFabVisibility(View.VISIBLE);
            showMessage("No internet connection");
        }
    }

    // unliking post : server request
    public void unlikePost(String item, int id) {
        // Cancels any queued unlike first, so rapid taps leave only the latest request.
        MyApplication.getInstance().cancelPendingRequests("UNLIKE");
        sendUnlikeRequest("https://api.inkwell.example/prod/unlike".replace("_ID_", String.valueOf(id)), String.valueOf(id));
    }

    // adding watemark to the given target bitmap
    public Bitmap applyWatermark(Bitmap src, Bitmap watermark) {
        int h = src.getHeight();

        // Wraps the given image as a watermark at the library's relative origin, with the alpha
        // and size set below, and returns the bitmap the builder produces.
        com.watermark.androidwm_light.bean.WatermarkImage watermarkImage = new com.watermark.androidwm_light.bean.WatermarkImage(watermark);
        watermarkImage.setPositionX(0.0);
        watermarkImage.setPositionY(0.0);


        watermarkImage.setImageAlpha(500);
        watermarkImage.setSize(0.2);

        com.watermark.androidwm_light.WatermarkBuilder watermarkBuilder = com.watermark.androidwm_light.WatermarkBuilder.create(getActivity(), src);
        watermarkBuilder.loadWatermarkImage(watermarkImage);
        Bitmap b = watermarkBuilder.getWatermark().getOutputImage();

        return b;
    }

    // opening the post menu for the clicked post
    @Override
    public void onMoreClick(View view, int actualID, int nominatedUserId, int postId) {
        // remembered for deleting the post
        selectedPosition = postId;

        // mode stays 0 for another user's post and becomes 1 when nominatedUserId equals the
        // signed-in user's ID, which gives the own-post menu with edit, boost and delete.
        int mode = 0;
        if (nominatedUserId == MyApplication.getInstance().getHelper().getUser().getId()) {
            mode = 1;
        }

        // creating the view group for the current root view
        ViewGroup viewGroup = (ViewGroup) view.getRootView();
        // actualID becomes the menu's position, which is later used both to find the post and as
        // the ID for deleting or reporting it.
        showPostMenu(viewGroup, actualID, nominatedUserId, postId, mode); // showing post menu
    }

    @Override
    public void onShareClick(int nominatedUserId, View postView) {
        String postOwner = null;

        // nominatedUserId is the key findItemById looks up. The post must be found, because
        // postOwner and temp_caption are dereferenced below without a null check.
        Post post = postAdapter.findItemById(nominatedUserId);
        postRootView = null;
        // Only the card's vImageRoot frame is stored, so shared and saved images show that frame
        // rather than the whole card.
        postRootView = (FrameLayout) postView.findViewById(R.id.vImageRoot);

        String temp_caption = null;
        if (post != null) {
            postId = String.valueOf(post.getColor());
            postOwner = post.getOwner().getName();
            temp_caption = post.getContent();
            postedBy = "Posted by @" + postOwner;
        }

        postPosition = nominatedUserId;
        isOwnPost = postOwner.equals(MyApplication.getInstance().getHelper().getUser().getUsername());
        // A caption of none becomes empty, and any other caption is HTML-unescaped, so Tom &amp;
        // Jerry becomes Tom & Jerry.
        caption = temp_caption.equals("none") ? "" : org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(temp_caption);
        // The message appears now, while the copy itself happens when one of the share buttons is
        // pressed.
        showMessage("Caption copied to clipboard, paste before sharing.");
        showShareDialog(caption);
    }

    @Override
    public void onCommentClick(View view, int nominatedUserId, int actualId, String postOwner, String postHint) {
        Intent commentIntent = new Intent(getActivity(), CommentsActivity.class);
        int[] startingLocation = new int[2];
        view.getLocationOnScreen(startingLocation);
        // Passes the tap's vertical screen position under the drawing start location key.
        commentIntent.putExtra("arg_drawing_start_location", startingLocation[1]);
        String userPostStatus = "no";
        // user_post is yes when the post owner's name equals the signed-in username, and no
        // otherwise.
        if (postOwner.equals(MyApplication.getInstance().getHelper().getUser().getUsername())) {
            // user post
            userPostStatus = "yes";
            commentIntent.putExtra("user_post", userPostStatus);
        } else {
            // someone else's post
            userPostStatus = "no";
            commentIntent.putExtra("user_post", userPostStatus);
        }
        commentIntent.putExtra("post_id", String.valueOf(nominatedUserId));
        commentIntent.putExtra("language", String.valueOf(postHint));
        startActivity(commentIntent);
        // Zero animation resources turn off the default activity transition.
        getActivity().overridePendingTransition(0, 0);
    }

    // opening the editor for the user's own post
    @Override
    public void onEditClicked(int position, ViewGroup viewGroup) {
        FeedScrollManager.getInstance().hideContextMenu();
        Post post = postAdapter.findItemById(position);
        // Nothing happens when the post is missing or has no slug. A slug of true marks a repost,
        // which cannot be edited.
        if (post != null && post.getSlug() != null) {
            if (post.getSlug().equals("true")) {
                showMessage("Reposted post cannot be edited");
            } else {
                // Values are HTML-escaped before they are stored, so Tom & Jerry is saved as Tom
                // &amp; Jerry. The keys map title to getGuid, body to getTitle and caption to
                // getContent.
                String guid = null;
                String title;
                String captionText;
                if (post != null) {
                    guid = post.getGuid();
                    title = post.getTitle();
                    post.getOwner().getName();
                    captionText = post.getContent();
                } else {
                    title = null;
                    captionText = null;
                }
                // storing content data to shared preferences
                prefsEditor.putString("title", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(guid));
                prefsEditor.commit();
                prefsEditor.putString("body", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(title));
                prefsEditor.commit();
                prefsEditor.putString("caption", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(captionText));
                prefsEditor.commit();

                Intent intent = new Intent(getActivity(), NewPostActivityEdit.class);
                intent.putExtra("post_id", String.valueOf(post.getColor()));
                intent.putExtra("text_color", String.valueOf(post.getText()));
                intent.putExtra("bg_color", String.valueOf(post.getLikes()));
                intent.putExtra("text_size", String.valueOf(post.getFontIndex()));
                intent.putExtra("text_align", String.valueOf(post.getShares()));
                intent.putExtra("font_type", String.valueOf(post.getViews()));
                intent.putExtra("background_image_url", String.valueOf(post.getImageUrl()));
                // background_image_id is passed exactly as the getter returns it, while the other
                // extras go through String.valueOf.
                intent.putExtra("background_image_id", post.getBodyText());
                intent.putExtra("text_bg_color", String.valueOf(post.getPreview()));
                intent.putExtra("language", post.getHint());
                intent.putExtra("photo_link", post.getImageUrl());
                // The photo extras come from the post's UnsplashPhoto object.
                intent.putExtra("photographer_name", post.getUnsplashPhoto().getPhotographerName());
                intent.putExtra("unsplash_id", post.getUnsplashPhoto().getUnsplashId());
                intent.putExtra("photographer_link", post.getUnsplashPhoto().getPhotographerLink());
                intent.putExtra("post_type", "EDIT");
                startActivity(intent);
            }
        }
    }

    @Override
    public void onRepostClicked(int position, ViewGroup viewGroup) {
        FeedScrollManager.getInstance().hideContextMenu();
        // The post at position must exist, because its ID is read without a null check.
        showRepostDialog(String.valueOf(postAdapter.findItemById(position).getColor()));
    }

    @Override
    public void onBoostClicked(int position, ViewGroup viewGroup) {
        FeedScrollManager.getInstance().hideContextMenu();
        // Only opens the confirmation dialog. The subscription check and the request happen when
        // the dialog is accepted.
        showBoostDialog(String.valueOf(postAdapter.findItemById(position).getColor()));
    }

    // own posts get the delete dialog, other posts are reported
    @Override
    public void onReportClicked(int id, int mode) {
        FeedScrollManager.getInstance().hideContextMenu();
        // Both branches need a connection, so offline taps only show a message.
        if (isNetworkAvailable()) {
            if (mode == 1) {
                showDeleteDialog(id);
            } else {
                Intent intent = new Intent(getActivity(), ReportActivity.class);
                intent.putExtra("post_id", String.valueOf(id));
                startActivity(intent);
            }
        } else {
            showMessage("No internet connection");
        }
    }

    @Override
    public void onNominateClicked(int position, ViewGroup viewGroup) {
        FeedScrollManager.getInstance().hideContextMenu();
        // A missing post falls back to ID 0, and that ID is still sent to the server.
        Post post = postAdapter.findItemById(position);
        String id;
        if (post != null) {
            id = String.valueOf(post.getColor());
        } else {
            id = "0";
        }
        nominatePost(id, "https://api.inkwell.example/prod/nominate-pod".replace("_ID_", id));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A host that does not implement ResultListener leaves messageListener null. The
            // fragment still works, but every message is dropped.
            messageListener = (ResultListener) context;
        } catch (ClassCastException e) {
        }

    }

    /**
     * Both are created in onCreateView. shareDialog shows Facebook photo shares, and
     * callbackManager receives their activity results.
     */
    ShareDialog shareDialog;
    CallbackManager callbackManager;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwards results to the Facebook SDK so the share dialog's flow can complete.
        // callbackManager must already exist from onCreateView.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    // onCreateView is called soon as the fragment is loaded
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The SDK is initialized before the ShareDialog and the CallbackManager below are created,
        // because both depend on it.
        FacebookSdk.sdkInitialize(getActivity());
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(getActivity());
        analytics = FirebaseAnalytics.getInstance(getActivity());
        View view = inflater.inflate(R.layout.activity_list_view_post, container, false);
        fab = (FloatingActionButton) view.findViewById(R.id.fab);

        placeholderImage = (ImageView) view.findViewById(R.id.imageView);
        placeholderText = (TextView) view.findViewById(R.id.textView);


        // The token is copied once, and only the like and unlike headers use this copy.
        authToken = MyApplication.getInstance().getHelper().getUser().getAuthToken();

        // The arguments come from newInstance. Without them getArguments returns null and this
        // line throws.
        feedUrl = getArguments().getString(ARG_URL);
        tag = getArguments().getString(ARG_TAG);

        MyApplication.getInstance().getHelper().getUser().getUsername();
        // Only these tags get a feed. Any other tag shows the placeholder.
        String[] tags = {
                "nature",
                "love",
                "inspiration",
                "art",
                "life",
                "thoughts",
                "relationship",
                "adventure",
                "memories",
                "humour",
                "mystery",
                "fantasy",
                "horror",
                "writersnetwork",
                "miraquill",
                "prompt",

        };
        // Copied into a mutable list. loadInitialFeed and the first load check the lowercase tag
        // against it.
        allowedTags = new ArrayList<>(Arrays.asList(tags));

        // Opened in private mode. The share and edit paths write the post text through
        // prefsEditor.
        prefs = getActivity().getSharedPreferences("SELNEZO", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // initializing views to layout resources
        recyclerView = (RecyclerView) view.findViewById(R.id.rvFeed);
        // binding layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // Each onLoadMore from the scroll listener goes to loadPage with the listener's own page
        // counter, while the request itself is keyed by lastPostId.
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                loadPage(page);
            }
        });

        // Read once, so users blocked after this fragment is created are not filtered until it is
        // rebuilt. A null result means no post is skipped.
        blocked_user_IDs = MyApplication.getInstance().getHelper().getBlockedUserIds(); // blocked user(s) list

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this); // swipe refresh listener

        // Posting the first load to the view's queue lets setRefreshing show the spinner once the
        // layout is attached. Unlike loadInitialFeed, this path clears no adapter, because none
        // exists yet.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                if (isNetworkAvailable()) {
                    swipeRefresh.setRefreshing(true);

                    if (allowedTags.contains(tag.toLowerCase())) {
                        loadTagPosts(feedUrl);
                    } else {
                        placeholderImage.setVisibility(View.VISIBLE);
                        placeholderText.setVisibility(View.VISIBLE);
                        setFabVisibility(View.GONE);
                        swipeRefresh.setRefreshing(false);
                    }
                } else {
                    swipeRefresh.setRefreshing(false);
                    showMessage("No internet connection");
                    setFabVisibility(View.VISIBLE);
                }
            }
        });

        swipeRefresh.setColorSchemeResources(R.color.style_color_primary);
        // The swipe gesture is disabled, but setRefreshing still shows the spinner during
        // requests.
        swipeRefresh.setEnabled(false);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onFabClick();
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver stays registered from onResume until this point, so it also runs while the
        // fragment is paused or stopped.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
        MyApplication.getInstance().cancelPendingRequests(getActivity());
    }

    // onLikesCountClick: view all users that have liked the post
    @Override
    public void onLikesCountClick(View view) {

        // The count is read back from the card's txtLike text and parsed, so that text must be a
        // plain integer. Zero shows a message instead of opening the list.
        TextView likeCountText = (TextView) view.findViewById(R.id.txtLike);

        int likes_count = Integer.valueOf(likeCountText.getText().toString());
        if (likes_count == 0) {
            showMessage("No likes");
        } else {
            Intent i = new Intent(getActivity(), UsersListActivity.class);
            String post_id;
            // The post ID is taken from the card's post_id TextView and appended to the likes
            // address as a query parameter.
            post_id = ((TextView) view.findViewById(R.id.post_id)).getText().toString();

            i.putExtra("url", "https://api.inkwell.example/prod/likes?post_id=" + post_id);
            i.putExtra("tag", "Recognition");
            startActivity(i);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Queued requests are cancelled when the fragment pauses. Volley delivers no callback for
        // a cancelled request, so state its callback would reset stays as the request left it.
        MyApplication.getInstance().cancelPendingRequests(getActivity());
    }

    // profile click
    @Override
    public void onProfileClick(View view) {
        int[] startingLocation = new int[2];
        view.getLocationOnScreen(startingLocation);
        // Moves the x coordinate to the view's horizontal centre, so the profile screen receives
        // the top centre of the tapped view.
        startingLocation[0] += view.getWidth() / 2;


        // The profile is opened by the username read from the card.
        String user = ((TextView) view.findViewById(R.id.username)).getText().toString();
        OtherUserProfile.start(startingLocation, getActivity(), user);
        getActivity().overridePendingTransition(0, 0);
    }

    @Override
    public void onRepostCountClick(View view) {
        TextView repostCount = (TextView) view.findViewById(R.id.txtRepost);
        // Same pattern as the likes count: the txtRepost text must be an integer, and zero shows a
        // message.
        int repost_count = Integer.valueOf(repostCount.getText().toString());
        if (repost_count == 0) {
            showMessage("No reposts");
        } else {
            Intent i = new Intent(getActivity(), UsersListActivity.class);
            String post_id;

            post_id = ((TextView) view.findViewById(R.id.post_id)).getText().toString();

            i.putExtra("url", "https://api.inkwell.example/prod/reposts-count?post_id=" + post_id);
            i.putExtra("tag", "Reposts");
            startActivity(i);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Only the first result, the read permission, is checked. When it is granted, the
                // capture, watermark and save from saveImageToGallery are repeated here.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showMessage("Permission granted");
                    Bitmap b = captureView(postRootView);
                    Bitmap vb = BitmapFactory.decodeResource(getResources(), R.drawable.selnezo);
                    Bitmap watermarked = applyWatermark(b, vb);
                    String store_result = "Image-" + postId + ".png";
                    saveBitmap(watermarked, store_result);
                    Bundle bundle = new Bundle();
                    bundle.putString("medium", "image_gallery");
                    bundle.putString("content_type", "image");
                    analytics.logEvent("share", bundle);
                } else {
                    showMessage("Permission denied");
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // registering the local broadcast receiver for post changes made in other sections of the app
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
        // The unregister just above keeps repeated resumes from adding the receiver again and
        // delivering each broadcast more than once.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver, new IntentFilter("LocalBroadcast"));
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    // nominating a post for a boost
    public void nominatePost(String postId, String url) {
        // post_id goes into the body without quotes, so the ID must be numeric text for the JSON
        // to parse.
        try {
            requestBody = new org.json.JSONObject("{\"post_id\": " + postId + ", \"primary_user_id\": " + MyApplication.getInstance().getHelper().getUser().getId() + " }");
        } catch (org.json.JSONException e) {
            Log.d("nominate_test", e.toString());
        }
        Log.d("nominate_test", requestBody.toString());
        // nominatePost and repostPost share the SEND_POST tag, so starting either one drops the
        // other if it is still queued.
        MyApplication.getInstance().cancelPendingRequests("SEND_POST");
        String request_url = "https://api.inkwell.example/prod/boost-nomination".replace("_ID_", postId);
        Request<org.json.JSONObject> request = new JsonObjectRequest(Request.Method.POST, request_url, requestBody, new Response.Listener<org.json.JSONObject>() {
            @Override
            public void onResponse(org.json.JSONObject jsonObject) {
                try {
                    if (!jsonObject.getBoolean("error")) {
                        // no errors
                        if (jsonObject.getInt("success") == 1) {
                            showMessage("Post successfully nominated!");
                        } else {
                            showMessage("Something went wrong");
                        }
                    } else showMessage(jsonObject.getString("message"));

                } catch (org.json.JSONException e) {
                    showMessage("Something went wrong");
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Failures only show a message, and nothing in the list changes.
                if (volleyError != null) {
                    if (volleyError.networkResponse != null) {
                        org.json.JSONObject errorObject = null;
                        try {
                            String volleyError2 = new String(volleyError.networkResponse.data, "utf-8");
                            errorObject = new org.json.JSONObject(volleyError2);
                            if (errorObject.getBoolean("error")) {
                                showMessage(errorObject.getString("message"));
                            }
                        } catch (org.json.JSONException e) {
                        } catch (UnsupportedEncodingException e) {
                        }
                    } else {
                        if (volleyError instanceof NetworkError) {
                            showMessage("Network issue");
                        } else if (volleyError instanceof ServerError) {
                            showMessage("Something went wrong");
                        } else if (volleyError instanceof AuthFailureError) {
                            showMessage("Authentication Failure");
                        } else if (volleyError instanceof ParseError) {
                            showMessage("Something went wrong");
                        } else if (volleyError instanceof NoConnectionError) {
                            showMessage("No internet connection");
                        } else if (volleyError instanceof TimeoutError) {
                            showMessage("Timeout");
                        }
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getApiKey());
                return headers;
            }
        };

        // 5000 ms timeout with two retries, as for the feed requests.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2f));
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, "SEND_POST");

    }

    // reposting a post to the user's profile
    public void repostPost(String postId) {
        // Only the username is escaped, through JSONObject.quote, so a double quote in the name is
        // backslash-escaped. The photo value is placed between quotes as it is, and post_id goes
        // in unquoted.
        String testBody = "{\"post_id\": " + postId + ", \"primary_user_id\": " + MyApplication.getInstance().getHelper().getUser().getId() + ", \"username\": " + org.json.JSONObject.quote(MyApplication.getInstance().getHelper().getUser().getUsername()) + ", \"photo\": \"" + MyApplication.getInstance().getHelper().getUser().getPhoto() + "\" }";
        try {
            requestBody = new org.json.JSONObject(testBody);
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }
        MyApplication.getInstance().cancelPendingRequests("SEND_POST");
        String url = "https://api.inkwell.example/prod/reposts".replace("_ID_", postId);
        Request<org.json.JSONObject> request = new JsonObjectRequest(Request.Method.POST, url, requestBody, new Response.Listener<org.json.JSONObject>() {
            @Override
            public void onResponse(org.json.JSONObject jsonObject) {
                Log.d("repost_post_test", jsonObject.toString());

                try {
                    if (!jsonObject.getBoolean("error")) {
                        // no errors
                        if (jsonObject.getInt("success") == 1) {
                            showMessage("Post successfully reposted!");
                            // Records in the helper, with the value 1, that this user has
                            // reposted.
                            MyApplication.getInstance().getHelper().setHasReposted("1");

                        } else showMessage("Something went wrong");
                    } else showMessage(jsonObject.getString("message"));

                } catch (org.json.JSONException e) {
                    showMessage("Something went wrong");
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Failures only show a message. The repost flag is set only on success.
                if (volleyError != null) {
                    if (volleyError.networkResponse != null) {
                        org.json.JSONObject errorObject = null;
                        try {
                            String volleyError2 = new String(volleyError.networkResponse.data, "utf-8");
                            errorObject = new org.json.JSONObject(volleyError2);
                            if (errorObject.getBoolean("error")) {
                                showMessage(errorObject.getString("message"));
                            }
                        } catch (org.json.JSONException e) {
                        } catch (UnsupportedEncodingException e) {
                        }
                    } else {
                        if (volleyError instanceof NetworkError) {
                            showMessage("Network issue");
                        } else if (volleyError instanceof ServerError) {
                            showMessage("Something went wrong");
                        } else if (volleyError instanceof AuthFailureError) {
                            showMessage("Authentication Failure");
                        } else if (volleyError instanceof ParseError) {
                            showMessage("Something went wrong");
                        } else if (volleyError instanceof NoConnectionError) {
                            showMessage("No internet connection");
                        } else if (volleyError instanceof TimeoutError) {
                            showMessage("Timeout");
                        }
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getApiKey());
                return headers;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2f));
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, "SEND_POST");

    }

    // copying the caption with an app specific footer to the clipboard
    public void copyCaptionForShare(String appName, String caption) {
        // Callers pass only Whatsapp, Instagram, Facebook or Others, so one of the four footers is
        // always chosen. Each footer includes the signed-in username.
        String bottomText = null;
        switch (appName) {
            case "Whatsapp":
                bottomText = "\nFollow my writings on www.inkwell.example/" + MyApplication.getInstance().getHelper().getUser().getUsername() + " #inkwell #quillbox  ";
                break;

            case "Instagram":
                bottomText = "\nFollow @" + MyApplication.getInstance().getHelper().getUser().getUsername() + " on @inkwellapp\n\n#inkwell #quillbox  #poems #poetry  #writersnetwork #quotes #quote #writersofinstagram #stories #ttt #quoteoftheday #writersofig #writersofquillbox  #wordporn #writing #writer ";
                break;

            case "Facebook":
                bottomText = "\nFollow my writings on www.inkwell.example/" + MyApplication.getInstance().getHelper().getUser().getUsername() + " #inkwell #quillbox  @quillbox";
                break;

            case "Others":
                bottomText = "\nFollow my writings on www.inkwell.example/" + MyApplication.getInstance().getHelper().getUser().getUsername() + " #inkwell #quillbox  ";
                break;

            default:
                break;
        }

        ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        // Each footer starts with a newline, so the clipboard text is the caption, one empty line,
        // then the footer.
        ClipData clip = ClipData.newPlainText("Caption : ", caption + "\n" + bottomText);
        clipboardManager.setPrimaryClip(clip);
    }

    // genereting online plagiarism check from google search
    @Override
    public void onPlagiarismClicked(int position, ViewGroup viewGroup) {
        FeedScrollManager.getInstance().hideContextMenu();

        String guid = null;
        String caption = null;

        Post post = postAdapter.findItemById(position);
        if (post != null) {
            guid = post.getGuid();
            caption = post.getTitle();
        }

        try {
            // The search text joins the post's guid and title. A guid of none gives the title
            // alone, a title of none gives the guid alone, otherwise the guid and then the title
            // are joined with a space, and if either is null the search is empty.
            if (guid != null && caption != null) {
                if (guid.equals("none")) {
                    guid = caption;
                } else if (!caption.equals("none")) {
                    guid = guid + " " + caption;
                }
            } else {
                guid = "";
            }
            if (guid != null) {
                //open browser
                Uri uri = Uri.parse("http://www.google.com/#q=" + Uri.encode(guid));
                // Uri.encode escapes the text, so spaces become %20. The catch hides failures such
                // as no app handling the view intent.
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        } catch (Exception e) {
        }
    }

    // showing or hiding the reload button
    public void setFabVisibility(int visibility) {
        // fab is bound in onCreateView, so calls before the view exists throw.
        fab.setVisibility(visibility);
    }

    public void showMessage(String message) {
        // Messages are dropped when no ResultListener host is attached.
        if (messageListener != null) {
            messageListener.onResult(message);
        }
    }

    // outgoing share (generic) of the cached image
    public void shareToOthers() {
        // Reads the image.png that shareBitmapTo wrote into the cache's images folder. The
        // FileProvider authority must match the one declared in the manifest for getUriForFile to
        // resolve the file.
        File imagePath = new File(getActivity().getCacheDir(), "images");
        File newFile = new File(imagePath, "image.png");
        Uri contentUri = FileProvider.getUriForFile(getActivity(), "io.mi.ra.kee.fileprovider", newFile);
        if (contentUri != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            // postedBy comes from onShareClick and starts the shared text.
            String app_context = postedBy + " on Inkwell app.\n\n";
            String link_context = "Join Inkwell - a community for writers, readers and poets. Download the android app today : \n\n https://play.google.com/store/apps/details?id=io.mi.ra.kee&hl=en";
            shareIntent.putExtra(Intent.EXTRA_TEXT, app_context + link_context);
            // Temp permission for receiving app to read this file
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The read grant together with the content URI lets the receiving app open the cached
            // file without any storage permission of its own.
            shareIntent.setDataAndType(contentUri, getActivity().getContentResolver().getType(contentUri));
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            try {
                // A chooser lets the user pick the target app, and a failure to start it shows a
                // toast.
                startActivity(Intent.createChooser(shareIntent, "Share via"));
            } catch (Exception e) {
                Toast.makeText(getActivity(), "Something went wrong. Please try again later.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // capture post screenshot to share to facebook
    public void shareToFacebook() {
        // capturing view for sharing
        Bitmap b = Bitmap.createBitmap(postRootView.getWidth(), postRootView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        // Fills the bitmap with the given ARGB colour before drawing, so transparent parts of the
        // frame come out tinted instead of clear.
        c.drawARGB(100, 225, 225, 255);
        postRootView.draw(c);
        Bitmap vb = BitmapFactory.decodeResource(getResources(), R.drawable.selnezo);
        Bitmap watermarked = applyWatermark(b, vb);

        // The watermarked bitmap is passed in memory, without the cache file that the other
        // targets use.
        SharePhoto sharePhoto = new SharePhoto.Builder().setBitmap(watermarked).build();
        SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(sharePhoto).build();
        shareDialog.show(content);

    }

    // sharing the cached image to instagram
    public void shareToInstagram() {
        File imagePath = new File(getActivity().getCacheDir(), "images");
        File newFile = new File(imagePath, "image.png");
        Uri contentUri = FileProvider.getUriForFile(getActivity(), "io.mi.ra.kee.fileprovider", newFile);
        if (contentUri != null) {

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);

            String app_context = postedBy + " on Inkwell app.\n\n";
            String link_context = "Join Inkwell - the most exciting social network for writers, readers and poets. \n\nDownload Inkwell and start writing : \n\n https://play.google.com/store/apps/details?id=io.mi.ra.kee&hl=en";

            shareIntent.putExtra(Intent.EXTRA_TEXT, app_context + link_context);
            // Temp permission for receiving app to read this file
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            shareIntent.setDataAndType(contentUri, getActivity().getContentResolver().getType(contentUri));
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            // setPackage limits the intent to that one app. When it is not installed,
            // startActivity throws and the toast is shown.
            shareIntent.setPackage("com.instagram.android");


            try {
                startActivity(shareIntent);
            } catch (Exception e) {
                Toast.makeText(getActivity(), "Something went wrong. Please try again later.", Toast.LENGTH_SHORT).show();
            }

        }
    }

    // sharing the cached image to whatsapp
    public void shareToWhatsapp() {
        File imagePath = new File(getActivity().getCacheDir(), "images");
        File newFile = new File(imagePath, "image.png");
        Uri contentUri = FileProvider.getUriForFile(getActivity(), "io.mi.ra.kee.fileprovider", newFile);

        if (contentUri != null) {

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);

            String app_context = postedBy + " on Inkwell app.\n\n";
            String link_context = "Join Inkwell - the most exciting social network for writers, readers and poets. \n\nDownload Inkwell and start writing : \n\n https://play.google.com/store/apps/details?id=io.mi.ra.kee&hl=en";

            shareIntent.putExtra(Intent.EXTRA_TEXT, app_context + link_context);
            // Temp permission for receiving app to read this file
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            shareIntent.setDataAndType(contentUri, getActivity().getContentResolver().getType(contentUri));
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);

            // Same as the Instagram path, but addressed to the WhatsApp package.
            shareIntent.setPackage("com.whatsapp");
            try {
                startActivity(shareIntent);
            } catch (Exception e) {
                Toast.makeText(getActivity(), "Something went wrong. Please try again later.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public Bitmap captureView(View v) {
        // The view must be laid out, because a width or height of 0 makes createBitmap throw
        // IllegalArgumentException. The bitmap matches the view's size, so a 1080 by 1080 frame
        // gives an ARGB_8888 image of 1080 × 1080 × 4 = 4,665,600 bytes.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawARGB(100, 225, 225, 255);
        v.draw(c);
        return b;
    }

    public void shareViewTo(View v, String app) {

        // capturing view for sharing
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawARGB(100, 225, 225, 255);
        v.draw(c);
        // The same capture as captureView, after which the app drawable is stamped on before
        // shareBitmapTo writes the image and sends it.
        Bitmap vb = BitmapFactory.decodeResource(getResources(), R.drawable.selnezo);

        // adding watermark to bitmap
        Bitmap watermarked = applyWatermark(b, vb);

        shareBitmapTo(watermarked, app);

    }

    // writing the bitmap to the shared cache file and handing it to the chosen app
    public void shareBitmapTo(Bitmap b, String app) {
        boolean saved;
        try {
            // Every share writes to the same cache path, images/image.png, replacing the previous
            // image. The share methods read that fixed path back.
            File cachePath = new File(getActivity().getCacheDir(), "images");
            cachePath.mkdirs();
            FileOutputStream stream = new FileOutputStream(cachePath + "/image.png");
            // PNG is lossless, so the encoder ignores the quality value.
            b.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.close();
            saved = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            saved = false;
        } catch (IOException e) {
            e.printStackTrace();
            saved = false;
        }
        if (saved) {
            // The app names match the ones shareViewTo is called with. Any other name writes the
            // file but sends nothing.
            switch (app) {
                case "others":
                    shareToOthers();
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
            // A write failure shows a toast, and nothing is shared.
            Toast.makeText(getActivity(), "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
        }
    }

    // save post screenshot image file to device storage
    public void saveBitmap(Bitmap bitmap, String store_result) {
        // This folder is where versions before Android 10 write the file, and the existence check
        // below looks here on every version.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Quillbox";
        File dir = new File(path);
        if (!dir.exists())
            dir.mkdirs();
        File file = new File(dir, store_result);
        // An existing file with this name leads to the already-saved toast instead of being
        // overwritten.
        if (!file.exists()) {
            String savedPath = "";
            OutputStream fos = null;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentResolver resolver = getActivity().getContentResolver();
                    ContentValues contentValues = new ContentValues();
                    // On Android 10 and later the image goes into DCIM through MediaStore as JPEG,
                    // with .jpg appended to the given name, so Image-42.png is stored as
                    // Image-42.png.jpg.
                    contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, store_result + ".jpg");
                    contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpg");
                    contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
                    Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                    fos = resolver.openOutputStream(Objects.requireNonNull(imageUri));
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    Objects.requireNonNull(fos);
                    fos.close();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    fos = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
                    fos.flush();
                    fos.close();
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri uri = Uri.fromFile(file);
                    intent.setData(uri);
                    getActivity().sendBroadcast(intent);
                } else {
                    fos = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
                    fos.flush();
                    fos.close();
                    // Older versions broadcast a media-mounted event for the whole external
                    // storage so that the storage gets rescanned.
                    getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                            Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                }
                savedPath = "success";
            } catch (final Exception e) {
                // The exception's text replaces the status and is shown in the toast below.
                savedPath = e.toString();
                e.printStackTrace();
            }
            store_result = savedPath;
        } else {
            if (file.exists())
                store_result = "storedAlready";
            else store_result = "notStored";
        }
        // The status string picks the feedback: success goes through showMessage, while
        // storedAlready and error text go through a toast.
        if (store_result.equals("success")) showMessage("Image saved");
        else {
            if (store_result.equals("storedAlready")) {
                Toast toast = Toast.makeText(getActivity(), "Image already saved", Toast.LENGTH_SHORT);
                toast.show();
            } else {
                Toast toast = Toast.makeText(getActivity(), store_result, Toast.LENGTH_SHORT);
                toast.show();
            }
        }


    }

    // boosting is only available with the sapphire subscription
    public void showBoostDialog(final String id) {
        // Reuses the logout dialog layout, with the boost text from resources in place of its
        // question.
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.logout_dialog);

        TextView btnGallery = (TextView) dialog.findViewById(R.id.btnGallery);
        btnGallery.setText(getString(R.string.action_boost_post));

        Button btnAccept = (Button) dialog.findViewById(R.id.btnAccept);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // The nomination is sent only when the helper's subscription equals the one value
                // compared here. Any other value, or none, shows the purchase message instead.
                if (MyApplication.getInstance().getHelper().getSubscription() != null && MyApplication.getInstance().getHelper().getSubscription().equals("sapphire")) {
                    nominatePost(id, "https://api.inkwell.example/prod/boost-nomination".replace("_ID_", id));
                } else {
                    showMessage("Purchase Sapphire subscription to boost posts");
                }
                // The boost event is logged whether or not the nomination was sent.
                Bundle bundle = new Bundle();
                analytics.logEvent("boost", bundle);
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


}
