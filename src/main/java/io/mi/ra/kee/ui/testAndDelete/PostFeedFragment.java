/*
 * Shows a paged feed of posts loaded as JSON from a base URL given to newInstance, and connects
 * each post's actions to network calls, dialogs and other screens. onCreateView reads the session,
 * sets up the RecyclerView and starts the first load. loadFeed builds a fresh adapter from page 0.
 * The endless scroll listener and the floating button go through loadPage, and loadNextPage
 * appends the posts it gets back. Like, unlike, delete, repost, nominate, count refresh and
 * narration calls go through the application's Volley queue with auth headers, and outcome text
 * goes to the host activity through onResult. A local broadcast receiver keeps rows in step with
 * changes made on other screens. Sharing and saving draw the tapped post's view into a bitmap and
 * add a watermark before handing it on.
 */
package io.mi.ra.kee.ui.testAndDelete;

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
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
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
import app.core.data.shared.ui.feed.FeedItemAnimator;
import app.model.Account;
import app.model.Post;
import app.core.data.shared.ui.model.UnsplashPhoto;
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
 * Acts as the listener for the adapter's row actions, the post action callbacks and the swipe
 * layout. It also implements ResultListener, so its own onResult passes each message on to the
 * host.
 */
public class PostFeedFragment extends Fragment implements FeedAdapter.FeedActionListener, PostActionListener, SwipeRefreshLayout.OnRefreshListener, ResultListener {

    /**
     * Shared request body, rebuilt just before each POST by likePost, unlikePost, deletePost,
     * nominatePost and repostPost. When building a body fails, the exception is only logged and
     * the field keeps the body built last.
     */
    private org.json.JSONObject jsonBody;
    /**
     * Opened in onCreateView. The edit paths write title, body and caption here for the editor
     * screens to read back.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    private PreferenceStore userSession;
    /**
     * Read once in onCreateView. The parse methods drop any post whose author id is in this list,
     * and a null list lets every post through.
     */
    private ArrayList<Integer> blockedUserIds;
    /**
     * isLiked is written by updateLikeStatus. selectedPosition is set by onMoreClick and later
     * used by deletePost to remove that row. postPosition is set by onShareClick and read by the
     * edit entry of the share dialog.
     */
    private int isLiked, selectedPosition, postPosition;
    /**
     * Holds the most recent request built by loadFeed, loadNextPage, deletePost and the two
     * refresh methods. Each new request overwrites it.
     */
    private JsonObjectRequest currentRequest;
    /**
     * authToken is captured once in onCreateView and sent as the authtoken header by likePost and
     * unlikePost. feedUrl is the base that page numbers are appended to. The two counts hold
     * values from refresh responses, and audioUrl carries the narration address from
     * requestNarration to startAudioPlayback.
     */
    private String authToken, feedUrl, userName, likesCount, commentsCount, audioUrl;
    /**
     * Set by onShareClick to the ImageRoot view of the tapped row. Every capture path draws this
     * view, so onShareClick must run before any share or save.
     */
    private FrameLayout imageRoot;
    private SwipeRefreshLayout swipeRefresh;
    private FloatingActionButton floatingButton;
    private FloatingActionButton stopAudioButton;
    public FeedAdapter adapter;
    private RecyclerView recyclerView;
    CallbackManager callbackManager;
    ShareDialog shareDialog;
    private FirebaseAnalytics analytics;
    private String authorName, postId, tag, logTag;
    /**
     * Goes false when a narration request starts and back to true on request failure, a response
     * exception or stopAudioPlayback. While it is false, playPostAudio sends nothing.
     */
    private boolean canPlayAudio = true;
    /**
     * Set by onShareClick. It chooses the share dialog layout, and only the own-post layout has
     * the edit entry.
     */
    private boolean isOwnPost = false;
    /**
     * Replaced by loadFeed with the parsed first page. Posts from later pages go only into the
     * adapter.
     */
    public List<Post> posts = new ArrayList<>();
    MediaPlayer mediaPlayer;
    /**
     * Page number used by onFabClick. A value of 1 means start over from page 0 through
     * reloadFeed; anything else retries that page through loadPage.
     */
    private int page = 1;
    /**
     * Worked out from the subscription plan in onCreateView and passed to each adapter that
     * loadFeed creates.
     */
    private Boolean isPremium = false;
    /**
     * The host activity when it implements ResultListener, otherwise null. When it is null,
     * onResult drops the message.
     */
    ResultListener messageListener;
    /**
     * Only the last dialog made by showProgress is kept here, so hideProgress can dismiss only
     * that one.
     */
    private ProgressDialog progressDialog;

    /**
     * Fragments need a public no-argument constructor because the framework recreates them.
     * Callers pass their data through newInstance instead.
     */
    public PostFeedFragment() {
        logTag = PostFeedFragment.class.getSimpleName();
    }

    /**
     * Stores the feed base URL under "url" and the title under "tag". onCreateView reads both from
     * getArguments, so a fragment made without this factory has no arguments to read.
     */
    public static PostFeedFragment newInstance(String url, String title) {
        PostFeedFragment fragment = new PostFeedFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("tag", title);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A host that does not implement ResultListener is silently accepted. messageListener then
     * stays null and onResult messages are dropped instead of raising an error.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            messageListener = (ResultListener) context;
        } catch (ClassCastException e) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //FACEBOOK INITS
        FacebookSdk.sdkInitialize(getActivity());
        // The callback manager receives activity results in onActivityResult. The share dialog
        // here is the one shareToFacebook shows.
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(getActivity());
        // This analytics instance records every engagement, share, like, repost, boost and audio
        // event logged below.
        analytics = FirebaseAnalytics.getInstance(getActivity());

        View rootView = inflater.inflate(R.layout.activity_list_view_post_explore, container, false);

        floatingButton = rootView.findViewById(R.id.fab);
        stopAudioButton = rootView.findViewById(R.id.fab_stop_audio);
        // The stop button is shown only once playback starts (see onPrepared). Tapping it releases
        // the player and allows narration again.
        stopAudioButton.setOnClickListener(v -> {
            stopAudioPlayback();
        });

        userSession = MyApplication.getInstance().getHelper();
        // Sets the premium flag from the plan string: any plan containing ruby, basic, emerald or
        // sapphire, for example ruby_monthly, makes it true. Exactly free sets false, and a null
        // plan sets false. A plan matching neither test keeps the initial false.
        if(userSession.getSubscriptionPlan() !=null){
            if (userSession.getSubscriptionPlan().contains("ruby")||userSession.getSubscriptionPlan().contains("basic")||userSession.getSubscriptionPlan().contains("emerald")||userSession.getSubscriptionPlan().contains("sapphire")) {
                isPremium = true;
            } else if (userSession.getSubscriptionPlan().equals("free")) {
                isPremium = false;
            }
        }else{
            isPremium = false;
        }

        // The token, username and blocked list are read once here. Changes made to the session
        // later do not reach these fields until the view is created again.
        blockedUserIds = userSession.getBlockedUserIds();
        authToken = MyApplication.getInstance().getHelper().getUser().getAuthToken();
        userName = MyApplication.getInstance().getHelper().getUser().getUsername();

        // Each page address is this base plus a number and ".json". For example, page 0 becomes
        // base + "0.json" and page 3 becomes base + "3.json".
        feedUrl = getArguments().getString("url");
        tag = getArguments().getString("tag");
        prefs = getActivity().getSharedPreferences("SELNEZO", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        recyclerView = (RecyclerView) rootView.findViewById(R.id.rvFeed);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // The endless listener supplies the page number to load when the list nears its end.
        // loadPage stores that number before requesting it.
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int currentPage, int totalItemCount) {
                loadPage(currentPage);
            }
        });

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);

        // Deferred with post so the refresh indicator can show once the view is attached. The
        // first load always asks for page 0. When offline, the floating button is shown instead so
        // the user can retry.
        swipeRefresh.post(() -> {
            if (isNetworkAvailable()) {
                swipeRefresh.setRefreshing(true);
                loadFeed(feedUrl + 0 + ".json");
            } else {
                swipeRefresh.setRefreshing(false);
                onResult("No internet connection");
                setFabVisibility(View.VISIBLE);
            }
        });

        swipeRefresh.setColorSchemeResources(R.color.style_color_primary);
        // Pulling to refresh is turned off. The layout is used only as a loading indicator,
        // switched on and off in code by the load methods.
        swipeRefresh.setEnabled(false);

        //broadcast receiver to receive data from other activities
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(localReceiver, new IntentFilter("LocalBroadcast"));

        // The floating button is the manual retry control: load methods hide it and failures show
        // it again.
        floatingButton.setOnClickListener(view -> onFabClick());

        return rootView;
    }

    /**
     * Returns false when the fragment is detached (no activity), so every caller treats a detached
     * fragment like being offline. Otherwise it checks that the active network exists and is
     * connected.
     */
    private boolean isNetworkAvailable() {
        if (getActivity() != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }
        return false;
    }

    /**
     * PARSES THE TIMELINE POSTS RESPONSE AND FILLS IN THE POST ARRAY LIST
     */
    private List<Post> parsePosts(org.json.JSONObject parentObject) throws org.json.JSONException {

        // Accepts a response only when error is false and success is 1. With error true, the
        // server's message is shown and an empty list is returned. With any other success value,
        // the empty list comes back with no message.
        List<Post> posts = new ArrayList<>();
        Log.d("explore_test", parentObject.toString());
        if (!parentObject.getBoolean("error")) {
            if (parentObject.getInt("success") == 1) {
                if (parentObject.getInt("success") == 1) {

                    org.json.JSONArray postsArray = parentObject.getJSONArray("posts");
                    // The first post's id is parsed and the result is not used. With an empty
                    // posts array, getJSONObject(0) throws JSONException, so loadFeed's catch runs
                    // and its posts field is left as it was.
                    Integer.parseInt(postsArray.getJSONObject(0).optString("post_id"));

                    for (int i = 0; i < postsArray.length(); i++) {
                        org.json.JSONObject postObj = postsArray.getJSONObject(i);
                        org.json.JSONObject userObj = postsArray.getJSONObject(i).getJSONObject("user");
                        Account author = new Account(userObj.optString("username"), userObj.getInt("user_id"), userObj.optString("photo"));
                        // Numeric fields are read with getInt, so a missing or non-numeric value
                        // throws and aborts the whole page. Text fields use optString and become
                        // empty strings when missing. The like and comment counts are turned into
                        // strings for the Post.
                        Post post = new Post(postObj.optString("title"), postObj.optString("body"), postObj.optString("timestamp"), postObj.getInt("post_id"), postObj.optString("caption"), postObj.optString("comment_view_text"), author,postObj.getInt("text_color"),postObj.getInt("bg_color"),postObj.getInt("text_align"),postObj.getInt("text_size"),postObj.optString("text_font"),0, String.valueOf(postObj.getInt("likes_count")), String.valueOf(postObj.getInt("comments_count")),postObj.optString("background_image_url"),String.valueOf(postObj.getInt("background_image_id")));
                        // The language value goes to setHint, reposts_count as a string to
                        // setPreview, and text_bg_color to setViews.
                        post.setHint(postObj.optString("language"));
                        post.setPreview(String.valueOf(postObj.getInt("reposts_count")));
                        post.setViews(postObj.getInt("text_bg_color"));
                        // optString returns the nested object's JSON text, so any non-empty value
                        // means the key holds data, which is then read as an object. A missing key
                        // gives a photo built from four empty strings, so each post still gets a
                        // photo object.
                        if(!postObj.optString("unsplash_photo").toString().equals("")){
                            org.json.JSONObject unsplashJson= postsArray.getJSONObject(i).getJSONObject("unsplash_photo");
                            UnsplashPhoto unsplashPhoto = new UnsplashPhoto(unsplashJson.optString("unsplash_id"), unsplashJson.optString("photo_link"), unsplashJson.optString("photographer_name"), unsplashJson.optString("photographer_link"));
                            post.setAuthor(unsplashPhoto);
                        }else{
                            UnsplashPhoto unsplashPhoto = new UnsplashPhoto("", "", "", "");
                            post.setAuthor(unsplashPhoto);
                        }

                        // Author ids are compared through optInt with default 0. A blocked
                        // author's post is only logged and skipped, so a page can hold fewer rows
                        // than the server sent.
                        if (blockedUserIds != null && blockedUserIds.contains(userObj.optInt("user_id", 0))) {
                            Log.d("pod_list_blocked_user", "Blocked user ID: " + userObj.optInt("user_id", 0));
                        } else {
                            posts.add(post);
                        }
                    }
                }
            }
        } else {
            // Sends the server's message to the host and returns the empty list.
            onResult(parentObject.getString("message"));
        }
        return posts;
    }

    /**
     * PARSES NEXT PAGE RESPONSE
     */
    private List<Post> parseNextPage(org.json.JSONObject parentObject) throws org.json.JSONException {

        // Builds Post objects in the same way as parsePosts, but without the first-item probe and
        // with one success check. An empty posts array gives an empty list here instead of an
        // exception.
        List<Post> posts = new ArrayList<>();
        if (!parentObject.getBoolean("error")) {
            if (parentObject.getInt("success") == 1) {
                org.json.JSONArray postsArray = parentObject.getJSONArray("posts");


                for (int i = 0; i < postsArray.length(); i++) {
                    org.json.JSONObject postObj = postsArray.getJSONObject(i);
                    org.json.JSONObject userObj = postsArray.getJSONObject(i).getJSONObject("user");
                    Account author = new Account(userObj.optString("username"), userObj.getInt("user_id"), userObj.optString("photo"));
                    Post post = new Post(postObj.optString("title"), postObj.optString("body"), postObj.optString("timestamp"), postObj.getInt("post_id"), postObj.optString("caption"), postObj.optString("comment_view_text"), author,postObj.getInt("text_color"),postObj.getInt("bg_color"),postObj.getInt("text_align"),postObj.getInt("text_size"),postObj.optString("text_font"),0, String.valueOf(postObj.getInt("likes_count")), String.valueOf(postObj.getInt("comments_count")),postObj.optString("background_image_url"),String.valueOf(postObj.getInt("background_image_id")));
                    post.setHint(postObj.optString("language"));
                    post.setPreview(String.valueOf(postObj.getInt("reposts_count")));
                    post.setViews(postObj.getInt("text_bg_color"));
                    if(!postObj.optString("unsplash_photo").toString().equals("")){
                        org.json.JSONObject unsplashJson= postsArray.getJSONObject(i).getJSONObject("unsplash_photo");
                        UnsplashPhoto unsplashPhoto = new UnsplashPhoto(unsplashJson.optString("unsplash_id"), unsplashJson.optString("photo_link"), unsplashJson.optString("photographer_name"), unsplashJson.optString("photographer_link"));
                        post.setAuthor(unsplashPhoto);
                    }else{
                        UnsplashPhoto unsplashPhoto = new UnsplashPhoto("", "", "", "");
                        post.setAuthor(unsplashPhoto);
                    }

                    if (blockedUserIds != null && blockedUserIds.contains(userObj.optInt("user_id", 0))) {
                        Log.d("pod_list_blocked_user", "Blocked user ID: " + userObj.optInt("user_id", 0));
                    } else {
                        posts.add(post);
                    }
                }
            }
        } else {
            // With error true, the message is shown and the empty list returned, so loadNextPage
            // appends nothing.
            onResult(parentObject.getString("message"));
        }
        return posts;
    }

    /**
     * Returns comments_count from the response's posts object as text. With error true, it shows
     * the server message and returns null, which makes refreshPostCommentCount skip the row
     * update.
     */
    private String parseCommentsCount(org.json.JSONObject parentObject) throws org.json.JSONException {

        String count = null;
        if (!parentObject.getBoolean("error")) {
            org.json.JSONObject postsObj = parentObject.optJSONObject("posts");
            count = postsObj.optString("comments_count");
        } else {
            onResult(parentObject.getString("message"));
        }
        return count;
    }

    /**
     * Reads is_liked and likes_count into the fields. It then updates the row whose post id equals
     * the given string, converted with Integer.valueOf, and redraws the whole list. With error
     * true, only the server message is shown.
     */
    private void updateLikeStatus(org.json.JSONObject parentObject, String postId) throws org.json.JSONException {

        if (!parentObject.getBoolean("error")) {
            org.json.JSONObject postsObj = parentObject.optJSONObject("posts");
            isLiked = postsObj.getInt("is_liked");
            likesCount = postsObj.optString("likes_count");
            if (likesCount != null) {
                adapter.updateLikes(Integer.valueOf(postId), likesCount, isLiked);
                adapter.notifyDataSetChanged();
            }
        } else {
            onResult(parentObject.getString("message"));
        }
    }


    /**
     * Every listed permission must be granted. It stops at the first that is not, so granted READ
     * with denied WRITE returns false. A null context or null list returns true without checking
     * anything.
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
     * Unregisters the receiver added in onCreateView. It also cancels queued requests stored under
     * the activity as their tag.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        //unregister the broadcast receiver
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(localReceiver);
        MyApplication.getInstance().cancelPendingRequests(getActivity());
    }

    /**
     * RECEIVER TO RECEIVE INFO FROM OTHER ACTIVITIES VIA BROADCASTS
     * PICKS THE INCOMING DATA ACCORDING TO THE SOURCE ("message" = ___)
     */
    private BroadcastReceiver localReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The "message" extra is read with equals straight away, so every broadcast on this
            // action must carry it. "message_list" is optional and only checked when present.
            String messageType = intent.getStringExtra("message");
            String messageType2 = intent.getStringExtra("message_list");

            // After a profile, photo or post edit, the username is read again and feedUrl is reset
            // to a fixed address with any "_ID_" replaced by that username. Page 0 is then
            // reloaded when online, and later pages build on this new base.
            if (messageType.equals("editProfile") || messageType.equals("editPhoto") || messageType.equals("postEdit")) {
                userName = MyApplication.getInstance().getHelper().getUser().getUsername();
                feedUrl =  "https://feeds.example/explore_english_".replace("_ID_", userName);
                if (isNetworkAvailable()) {
                    loadFeed(feedUrl+0+".json");
                }
            } else if (messageType.equals("postDeletedUserPost")) {

                String postId = intent.getStringExtra("post_id");
                if (adapter != null) {
                    adapter.removeItemById(Integer.valueOf(postId));
                    adapter.notifyDataSetChanged();
                }
            } else if (messageType.equals("postComment")) {

                String postId = intent.getStringExtra("post_id");
                if (isNetworkAvailable()) {
                    MyApplication.getInstance().cancelPendingRequests("USER_POST_LIST");
                    String finalUrl = "https://api.example/prod/viewpost".replace("_ID_", postId);
                    refreshPostCommentCount(finalUrl, postId);
                }
            }

            // Checked apart from the first chain, so one broadcast can trigger a branch above and
            // the like refresh. broadcastPostLiked sends "none" here and "postLike" as the
            // message, so this fragment's own like broadcasts change nothing in this receiver.
            if (messageType2 != null) {
                if (messageType2.equals("postLikeList")) {
                    String postId = intent.getStringExtra("post_id");
                    if (isNetworkAvailable()) {
                        MyApplication.getInstance().cancelPendingRequests("USER_POST_LIST");
                        String finalUrl = "https://api.example/prod/viewpost".replace("_ID_", postId);
                        refreshPostLikes(finalUrl, postId);
                    }
                }
            }
        }
    };

    /**
     * Logs the audio event whether or not audio plays. Only a plan exactly equal to "sapphire" may
     * request narration, and only while canPlayAudio is true. Any other plan, or none, opens the
     * trial screen instead.
     */
    public void playPostAudio(String title, String body, String caption, int postId) {
        if (isNetworkAvailable()) {
            Bundle params = new Bundle();
            analytics.logEvent("post_audio", params);
            if(MyApplication.getInstance().getHelper().getSubscriptionPlan() !=null && MyApplication.getInstance().getHelper().getSubscriptionPlan().equals("sapphire")){
                if(canPlayAudio){
                    requestNarration(title, body, caption, String.valueOf(postId));
                }
            }else{
                showTrialBanner("post_audio");
            }

        } else {
            onResult("No internet connection");
        }
    }


    /**
     * Sets canPlayAudio to false before queueing, so further taps do nothing until a failure or
     * stopAudioPlayback sets it back. The response's address is handed to startAudioPlayback.
     */
    private void requestNarration(String title, String body, String caption, String postId) {
        String URL_LINK = "https://audio.example/prod/steve";
        String bodyText = "";
        audioUrl = "";
        canPlayAudio = false;
        onResult("Playing musical post");
        String captionText, titleText;

        // A title equal to "none" (ignoring case) becomes empty. Otherwise entities are unescaped
        // and the text is trimmed. Then every character other than space, period, right single
        // quote, apostrophe, question mark, comma, ASCII letter or digit becomes a space. Example:
        // "Rain & Me!" becomes "Rain   Me ".
        titleText = org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(title.trim()).equalsIgnoreCase("none")?"":org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(title).trim().replaceAll("[^ .\u2019'?,a-zA-Z0-9]", " ");
        if (org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(caption.trim()).equalsIgnoreCase("none")) {
            captionText = "";
        } else {
            // Hashtags and @mentions are removed before the same character filter runs. Example:
            // "Dawn #poetry @writer" becomes "Dawn  " and is then trimmed to "Dawn".
            String captionNoTags = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(caption).replaceAll( "(\\#[a-zA-Z0-9_]+\\b)|(\\@[a-zA-Z0-9_]+\\b)","");
            Log.d("nohashtag", captionNoTags);
            captionText = captionNoTags.trim().replaceAll("[^ .\u2019'?,a-zA-Z0-9]", " ");
            logCharCount(captionText);
        }

        // The body is filtered like the title. When it is "none", bodyText keeps its initial empty
        // string.
        if(!(org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(body.trim()).equalsIgnoreCase("none"))){
            bodyText = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(body).trim().replaceAll("[^ .\u2019'?,a-zA-Z0-9]", " ");
            Log.d("BodyForAudio", bodyText);
            logCharCount(bodyText);
        }
        Log.d(logTag, "title = " + titleText + " body = " + bodyText + " caption = " + captionText);

        Uri.Builder builder = Uri.parse(URL_LINK).buildUpon();
        // The three parts are always joined with ".." even when a part is empty. For example, a
        // post with only a title sends "..Title..".
        builder.appendQueryParameter("str", captionText + ".." + titleText +".."+ bodyText);
        builder.appendQueryParameter("speaker", "Amy");
        builder.appendQueryParameter("style", "conversational");
        builder.appendQueryParameter("rate", "80");
        builder.appendQueryParameter("bkmus", "Chill");
        builder.appendQueryParameter("octave", "0");
        builder.appendQueryParameter("post_id", postId);
        // The user_id parameter carries the value returned by the session user's getAuthToken.
        builder.appendQueryParameter("user_id", String.valueOf(MyApplication.getInstance().getHelper().getUser().getAuthToken()));
        Request<org.json.JSONObject> jsonArrayRequest = new JsonObjectRequest(
                Request.Method.GET,
                builder.toString(),
                new Response.Listener<org.json.JSONObject>() {
                    @Override
                    public void onResponse(org.json.JSONObject response) {

                        try {
                            Log.d("audio_response", response.toString());
                            // Backslashes are removed from the returned address, which turns
                            // escaped slashes such as a\/b into a/b. A response without url leaves
                            // an empty string, which is still passed on to startAudioPlayback.
                            if(response.has("url")){
                                audioUrl = response.getString("url").replace("\\", "");
                            }else{
                                audioUrl = "";
                            }

                            startAudioPlayback();

                        } catch (Exception e) {
                            e.printStackTrace();
                            canPlayAudio = true;
                        }

                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Re-enabling comes first so that every failure, including ones with no
                        // message shown, frees the narration control.
                        canPlayAudio = true;
                        if (error != null) {

                            Log.d(logTag, error.toString());
                            if (error.networkResponse != null) {

                                // When the server sent a body, it is decoded as UTF-8 JSON and its
                                // message is shown only if error is true. Bodies that do not parse
                                // show nothing.
                                try {
                                    String responseBody = new String(error.networkResponse.data, "utf-8");
                                    org.json.JSONObject data = new org.json.JSONObject(responseBody);
                                    if (data.getBoolean("error")) {
                                        onResult(data.getString("message"));
                                    }

                                } catch (org.json.JSONException e) {

                                } catch (UnsupportedEncodingException error2) {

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


                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("authapi", MyApplication.getInstance().getHelper().getApiKey());
                return headers;
            }

        };
        // Zero retries, so Volley never resends a failed call on its own and each failure goes
        // straight to the error listener.
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 1.0F));
        // Caching is off, so each request goes to the network instead of reusing a stored
        // response.
        jsonArrayRequest.setShouldCache(false);
        // Tagged "AUDIO", apart from the "LIKE" tag that likeCurrentPost passes to
        // cancelPendingRequests before liking.
        MyApplication.getInstance().addToRequestQueue(jsonArrayRequest, "AUDIO");
    }

    /**
     * Shows a non-cancelable progress dialog, which is dismissed in onPrepared, or when preparing
     * fails or ends.
     */
    private void startAudioPlayback() {
        // The progress dialog cannot be cancelled, so only onPrepared, completion or the failure
        // path below closes it.
        showProgress("Please wait while we play your musical poetry");
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            // If setting the source or starting to prepare throws, the dialog is closed and
            // stopAudioPlayback releases the new player and allows narration again.
            mediaPlayer.setDataSource(audioUrl);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            hideProgress();
            stopAudioPlayback();
            return;
        }
        // The listeners are attached after prepareAsync. The prepared callback is delivered later
        // on the main looper, after this method has returned.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                // Playback starts only once preparing finishes. The stop button appears at the
                // same moment.
                mediaPlayer.start();
                stopAudioButton.setVisibility(View.VISIBLE);
                hideProgress();
            }
        });
        // When the audio ends, the player is released through stopAudioPlayback, which also allows
        // another narration.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                hideProgress();
                stopAudioPlayback();
            }
        });
    }

    /**
     * LOADS THE TIMELINE POSTS
     */
    private void loadFeed(String url) {
        // The indicator is shown and the retry button hidden until a response arrives. The error
        // listener reverses both.
        swipeRefresh.setRefreshing(true);
        setFabVisibility(View.GONE);

        JsonObjectRequest jsonArrayRequest = new JsonObjectRequest(
                Request.Method.GET,
                url,
                new Response.Listener<org.json.JSONObject>() {
                    @Override
                    public void onResponse(org.json.JSONObject response) {
                        swipeRefresh.setRefreshing(false);
                        try {
                            // If parsing throws, the exception is only printed and the posts field
                            // keeps its previous list. The adapter below is then rebuilt from that
                            // list.
                            posts = parsePosts(response);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (posts != null) {
                            // Each first-page load makes a new adapter and sets it on the list.
                            // Later updates from the receiver and the refresh methods go to this
                            // newest adapter.
                            adapter = new FeedAdapter(getActivity(), posts, PostFeedFragment.this, tag, isPremium);
                            adapter.setListener(PostFeedFragment.this);
                            recyclerView.setAdapter(adapter);
                            // setOnScrollListener replaces only the single listener set this way.
                            // The endless listener added with addOnScrollListener in onCreateView
                            // stays attached.
                            recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                                @Override
                                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                                    FeedScrollManager.getInstance().onScrolled(recyclerView, dx, dy);
                                }
                            });
                            recyclerView.setItemAnimator(new FeedItemAnimator());

                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // The retry button is shown so that onFabClick can run the load again.
                        setFabVisibility(View.VISIBLE);
                        swipeRefresh.setRefreshing(false);
                        if (error != null) {

                            if (error.networkResponse != null) {

                                try {
                                    String response = new String(error.networkResponse.data, "utf-8");
                                    org.json.JSONObject data = new org.json.JSONObject(response);
                                    if (data.getBoolean("error")) {
                                        onResult(data.getString("message"));
                                    }

                                } catch (org.json.JSONException e) {

                                } catch (UnsupportedEncodingException error2) {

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


                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("authapi", MyApplication.getInstance().getHelper().getApiKey());
                // Feed requests send the API key and the session token, both read from the session
                // each time the request is sent.
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                return headers;
            }

            @Override
            protected VolleyError parseNetworkError(VolleyError volleyError) {
                return super.parseNetworkError(volleyError);
            }
        };
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 1.0F));
        jsonArrayRequest.setShouldCache(false);
        // The request is queued without a tag.
        currentRequest = jsonArrayRequest;
        MyApplication.getInstance().addToRequestQueue(jsonArrayRequest);
    }

    //LOADS NEXT PAGE (2+)
    private void loadNextPage(String url) {
        // page goes up before the request and back down in the error listener. After loadPage(3),
        // page is 4 while the request runs, 3 again after a failure, and stays 4 after a success.
        swipeRefresh.setRefreshing(true);
        page++;
        setFabVisibility(View.GONE);
        JsonObjectRequest jsonArrayRequest = new JsonObjectRequest(
                Request.Method.GET,
                url,
                new Response.Listener<org.json.JSONObject>() {
                    @Override
                    public void onResponse(org.json.JSONObject response) {
                        swipeRefresh.setRefreshing(false);
                        try {
                            // The parsed posts are appended to the existing adapter. If no first
                            // page has built one, the null dereference is caught below and this
                            // page is dropped.
                            List<Post> posts = parseNextPage(response);
                            adapter.addPosts(posts);
                            recyclerView.setItemAnimator(new FeedItemAnimator());

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Undoing the increment lets a retry through onFabClick ask for the same
                        // page again.
                        page--;

                        setFabVisibility(View.VISIBLE);
                        swipeRefresh.setRefreshing(false);
                        if (error != null) {

                            if (error.networkResponse != null) {

                                try {
                                    String response = new String(error.networkResponse.data, "utf-8");
                                    org.json.JSONObject data = new org.json.JSONObject(response);
                                    if (data.getBoolean("error")) {
                                        onResult(data.getString("message"));
                                    }

                                } catch (org.json.JSONException e) {

                                } catch (UnsupportedEncodingException error2) {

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


                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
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
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 1.0F));
        jsonArrayRequest.setShouldCache(false);
        currentRequest = jsonArrayRequest;
        MyApplication.getInstance().addToRequestQueue(jsonArrayRequest);
    }

    /**
     * The body is built by string concatenation: post_id is quoted, primary_user_id is inserted
     * raw, and username and photo are inserted without escaping.
     */
    private void likePost(String url, String postId) {

        try {
            jsonBody = new org.json.JSONObject("{\"post_id\": \"" + postId + "\", \"primary_user_id\": " + MyApplication.getInstance().getHelper().getUser().getAuthToken() + ", \"username\": \"" + MyApplication.getInstance().getHelper().getUser().getUsername() + "\", \"photo\": \"" + MyApplication.getInstance().getHelper().getUser().getPhoto() + "\" }");
        } catch (org.json.JSONException e) {
            Log.d("like_test", e.toString());
        }
        Log.d("like_test", jsonBody.toString());

        Request<org.json.JSONObject> jsonArrayRequest = new JsonObjectRequest(
                Request.Method.POST,
                url,
                jsonBody,
                new Response.Listener<org.json.JSONObject>() {
                    @Override
                    public void onResponse(org.json.JSONObject response) {
                        try {
                            Log.d("like_test", response.toString());
                            // A like that succeeds is announced by broadcast and not applied to
                            // the row here. Other screens listening for "postLike" update from it.
                            if (!response.getBoolean("error")) {
                                if (response.getInt("success") == 1) {
                                    broadcastPostLiked(postId);

                                }
                            } else {
                                onResult(response.getString("message"));
                            }


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        List<Post> posts = PostFeedFragment.this.posts;
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error != null) {
                            if (error.networkResponse != null) {

                                try {
                                    String response = new String(error.networkResponse.data, "utf-8");
                                    org.json.JSONObject data = new org.json.JSONObject(response);
                                    if (data.getBoolean("error")) {
                                        onResult(data.getString("message"));
                                    }

                                } catch (org.json.JSONException e) {

                                } catch (UnsupportedEncodingException error2) {

                                }

                            } else {
                                if (error instanceof NetworkError) {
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
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // Uses the token captured in onCreateView, while most other requests read the
                // session again at send time.
                headers.put("authtoken", authToken);
                headers.put("authapi", MyApplication.getInstance().getHelper().getApiKey());
                return headers;
            }

        };
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 1.0F));
        jsonArrayRequest.setShouldCache(false);
        // Tagged "LIKE" so that likeCurrentPost can cancel a like still in the queue before
        // sending a new one.
        MyApplication.getInstance().addToRequestQueue(jsonArrayRequest, "LIKE");
    }

    /**
     * Adds post_id and primary_user_id as query parameters and applies the response through
     * updateLikeStatus. This request leaves Volley's caching at its default.
     */
    private void refreshPostLikes(String url, String postId) {

        Uri.Builder builder = Uri.parse(url).buildUpon();
        builder.appendQueryParameter("post_id", postId);
        builder.appendQueryParameter("primary_user_id", String.valueOf(MyApplication.getInstance().getHelper().getUser().getAuthToken()));

        JsonObjectRequest jsonArrayRequest = new JsonObjectRequest(
                Request.Method.GET,
                builder.toString(),
                new Response.Listener<org.json.JSONObject>() {
                    @Override
                    public void onResponse(org.json.JSONObject response) {
                        try {
                            updateLikeStatus(response, postId);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error != null) {
                            if (error.networkResponse != null) {

                                try {
                                    String response = new String(error.networkResponse.data, "utf-8");
                                    org.json.JSONObject data = new org.json.JSONObject(response);
                                    if (data.getBoolean("error")) {
                                        onResult(data.getString("message"));
                                    }

                                } catch (org.json.JSONException e) {

                                } catch (UnsupportedEncodingException error2) {

                                }

                            } else {
                                if (error instanceof NetworkError) {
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
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("authapi", MyApplication.getInstance().getHelper().getApiKey());
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                return headers;
            }

        };
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 1.0F));
        currentRequest = jsonArrayRequest;
        // The receiver cancels the USER_POST_LIST tag before each refresh, so an older like or
        // comment refresh still queued is dropped in favour of the newest.
        MyApplication.getInstance().addToRequestQueue(currentRequest, "USER_POST_LIST");
    }

    /**
     * Asks for one post's data and copies its comment count into the matching row, looked up by
     * post id.
     */
    private void refreshPostCommentCount(String url, String postId) {

        Uri.Builder builder = Uri.parse(url).buildUpon();
        builder.appendQueryParameter("post_id", postId);
        builder.appendQueryParameter("primary_user_id", String.valueOf(MyApplication.getInstance().getHelper().getUser().getAuthToken()));

        JsonObjectRequest jsonArrayRequest = new JsonObjectRequest(
                Request.Method.GET,
                builder.toString(),
                new Response.Listener<org.json.JSONObject>() {
                    @Override
                    public void onResponse(org.json.JSONObject response) {
                        try {
                            commentsCount = parseCommentsCount(response);


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The row is updated only when a count was read and an adapter exists.
                        // Before the first page loads there is no row to update.
                        if (commentsCount != null) {
                            if (adapter != null) {
                                adapter.updateCommentsCount(Integer.valueOf(postId), commentsCount);
                                adapter.notifyDataSetChanged();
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
                                    String response = new String(error.networkResponse.data, "utf-8");
                                    org.json.JSONObject data = new org.json.JSONObject(response);
                                    if (data.getBoolean("error")) {
                                        onResult(data.getString("message"));
                                    }

                                } catch (org.json.JSONException e) {

                                } catch (UnsupportedEncodingException error2) {

                                }

                            } else {
                                if (error instanceof NetworkError) {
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
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("authapi", MyApplication.getInstance().getHelper().getApiKey());
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                return headers;
            }

        };
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 1.0F));
        currentRequest = jsonArrayRequest;
        currentRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(currentRequest, "USER_POST_LIST");
    }

    /**
     * Sends post_id as a bare number along with primary_user_id. On success it removes the row at
     * selectedPosition, which onMoreClick recorded, and tells other screens.
     */
    private void deletePost(String url, String postId) {


        try {
            jsonBody = new org.json.JSONObject("{\"post_id\": " + postId + ", \"primary_user_id\": " + MyApplication.getInstance().getHelper().getUser().getAuthToken() + " }");
        } catch (org.json.JSONException e) {
            Log.d("like_test", e.toString());
        }

        currentRequest = new JsonObjectRequest(
                Request.Method.POST,
                url,
                jsonBody,
                new Response.Listener<org.json.JSONObject>() {
                    @Override
                    public void onResponse(org.json.JSONObject response) {
                        try {

                            if (!response.getBoolean("error")) {
                                if (response.getInt("success") == 1) {

                                    onResult("Post deleted");
                                    // The row is removed by stored position, not by id. So the
                                    // list must not have shifted between opening the menu and the
                                    // server's reply.
                                    adapter.removeItemAt(selectedPosition);
                                    adapter.notifyDataSetChanged();
                                    // The receiver above only handles "postDeletedUserPost", so
                                    // this fragment's own "postDeleted" broadcast does not try to
                                    // remove the row a second time.
                                    broadcastPostDeleted(postId);


                                }
                            } else {
                                onResult(response.getString("message"));
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error != null) {
                            if (error.networkResponse != null) {

                                try {
                                    String response = new String(error.networkResponse.data, "utf-8");
                                    org.json.JSONObject data = new org.json.JSONObject(response);
                                    if (data.getBoolean("error")) {
                                        onResult(data.getString("message"));
                                    }

                                } catch (org.json.JSONException e) {

                                } catch (UnsupportedEncodingException error2) {

                                }

                            } else {
                                if (error instanceof NetworkError) {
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
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("authapi", MyApplication.getInstance().getHelper().getApiKey());
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                return headers;
            }

        };
        // Queued without a tag. This request leaves caching at Volley's default.
        currentRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 1.0F));
        MyApplication.getInstance().addToRequestQueue(currentRequest);
    }

    /**
     * Builds the same body as deletePost. On success it sends the same "postLike" broadcast as a
     * like, so listeners fetch the current count.
     */
    private void unlikePost(String url, String postId) {
        try {
            jsonBody = new org.json.JSONObject("{\"post_id\": " + postId + ", \"primary_user_id\": " + MyApplication.getInstance().getHelper().getUser().getAuthToken() + " }");
        } catch (org.json.JSONException e) {
            Log.d("unlike_test", e.toString());
        }
        Log.d("unlike_test", jsonBody.toString());
        Request<org.json.JSONObject> jsonArrayRequest = new JsonObjectRequest(
                Request.Method.POST,
                url,
                jsonBody,
                new Response.Listener<org.json.JSONObject>() {
                    @Override
                    public void onResponse(org.json.JSONObject response) {
                        try {

                            Log.d("unlike_test", response.toString());
                            if (!response.getBoolean("error")) {
                                if (response.getInt("success") == 1) {
                                    broadcastPostLiked(postId);

                                }
                            } else {
                                onResult(response.getString("message"));
                            }


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        List<Post> posts = PostFeedFragment.this.posts;
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error != null) {
                            if (error.networkResponse != null) {

                                try {
                                    String response = new String(error.networkResponse.data, "utf-8");
                                    org.json.JSONObject data = new org.json.JSONObject(response);
                                    if (data.getBoolean("error")) {
                                        onResult(data.getString("message"));
                                    }

                                } catch (org.json.JSONException e) {

                                } catch (UnsupportedEncodingException error2) {

                                }

                            } else {
                                if (error instanceof NetworkError) {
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
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();

                headers.put("authtoken", authToken);
                headers.put("authapi", MyApplication.getInstance().getHelper().getApiKey());
                return headers;
            }

        };
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 1.0F));
        // Tagged "UNLIKE" so that unlikeCurrentPost can cancel a queued unlike before sending the
        // next.
        MyApplication.getInstance().addToRequestQueue(jsonArrayRequest, "UNLIKE");
    }

    private void broadcastPostDeleted(String postId) {
        //send a local broadcast to post list if current post removed
        Intent postRemovedIntent = new Intent("LocalBroadcast");
        postRemovedIntent.putExtra("message", "postDeleted");
        postRemovedIntent.putExtra("post_id", postId);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(postRemovedIntent);
    }

    private void broadcastPostLiked(String postId) {

        //send a local broadcast to like list to insert likes real
        Intent postLikeIntent = new Intent("LocalBroadcast");
        postLikeIntent.putExtra("message", "postLike");
        // Sends "none" as message_list so that receivers reading that extra, this one included,
        // skip the like-list refresh.
        postLikeIntent.putExtra("message_list", "none");
        postLikeIntent.putExtra("post_id", postId);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(postLikeIntent);
    }

    /**
     * Shared by boost and nominate actions. The caller provides the endpoint, and the body carries
     * the post id and the user value.
     */
    public void nominatePost(String postId, String url) {
        try {
            jsonBody = new org.json.JSONObject("{\"post_id\": " + postId + ", \"primary_user_id\": " + MyApplication.getInstance().getHelper().getUser().getAuthToken() + " }");
        } catch (org.json.JSONException e) {
            Log.d("nominate_test", e.toString());
        }
        Log.d("nominate_test", jsonBody.toString());
        // Nominations and reposts share the "SEND_POST" tag. Starting either one cancels any send
        // of either kind still in the queue.
        MyApplication.getInstance().cancelPendingRequests("SEND_POST");
        Request<org.json.JSONObject> jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody,
                new Response.Listener<org.json.JSONObject>() {
                    @Override
                    public void onResponse(org.json.JSONObject response) {
                        try {
                            if (!response.getBoolean("error")) {
                                // error false with a success other than 1 still shows a generic
                                // failure. A response missing the expected keys ends in the
                                // JSONException branch with the same text.
                                if (response.getInt("success") == 1) {

                                    onResult("Post successfully nominated!");

                                } else {
                                    onResult("Something went wrong");
                                }
                            } else {
                                onResult(response.getString("message"));
                            }

                        } catch (org.json.JSONException e) {
                            onResult("Something went wrong");
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error != null) {
                            if (error.networkResponse != null) {

                                try {
                                    String response = new String(error.networkResponse.data, "utf-8");
                                    org.json.JSONObject data = new org.json.JSONObject(response);
                                    if (data.getBoolean("error")) {
                                        onResult(data.getString("message"));
                                    }

                                } catch (org.json.JSONException e) {

                                } catch (UnsupportedEncodingException error2) {

                                }

                            } else {
                                if (error instanceof NetworkError) {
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
                    }
                }) {
            @Override
            public Map<String, String> getHeaders()  {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getApiKey());
                return headers;
            }

        };
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 1.0F));
        jsonObjectRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(jsonObjectRequest, "SEND_POST");
    }

    public void repostPost(String postId) {

        try {
            // Unlike likePost, the username goes through JSONObject.quote, so quotes in it are
            // escaped. The photo value is still inserted between plain quote marks.
            jsonBody = new org.json.JSONObject("{\"post_id\": " + postId + ", \"primary_user_id\": " + MyApplication.getInstance().getHelper().getUser().getAuthToken() + ", \"username\": " + org.json.JSONObject.quote(MyApplication.getInstance().getHelper().getUser().getUsername()) + ", \"photo\": \"" + MyApplication.getInstance().getHelper().getUser().getPhoto() + "\" }");
        } catch (org.json.JSONException e) {
            Log.d("repost_test", e.toString());
        }
        MyApplication.getInstance().cancelPendingRequests("SEND_POST");
        Request<org.json.JSONObject> jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://api.example/prod/reposts".replace("_ID_", postId), jsonBody,
                new Response.Listener<org.json.JSONObject>() {
                    @Override
                    public void onResponse(org.json.JSONObject response) {
                        try {
                            Log.d("repost_test", response.toString());
                            if (!response.getBoolean("error")) {
                                if (response.getInt("success") == 1) {

                                    onResult("Post successfully reposted!");
                                    // Records in the session that this user has reposted, stored
                                    // as "1".
                                    MyApplication.getInstance().getHelper().setHasReposted("1");

                                } else {
                                    onResult("Something went wrong");
                                }
                            } else {
                                onResult(response.getString("message"));
                            }

                        } catch (org.json.JSONException e) {
                            onResult("Something went wrong");
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error != null) {
                            if (error.networkResponse != null) {

                                try {
                                    String response = new String(error.networkResponse.data, "utf-8");
                                    org.json.JSONObject data = new org.json.JSONObject(response);
                                    if (data.getBoolean("error")) {
                                        onResult(data.getString("message"));
                                    }

                                } catch (org.json.JSONException e) {

                                } catch (UnsupportedEncodingException error2) {

                                }

                            } else {
                                if (error instanceof NetworkError) {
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
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getApiKey());
                return headers;
            }

        };
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 1.0F));
        jsonObjectRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(jsonObjectRequest, "SEND_POST");
    }

    /**
     * The type picks the footer added to the copied caption. Any type other than the four listed
     * leaves contactMessage null, which string concatenation writes as the text null.
     */
    public void copyCaption(String type, String caption) {
        String contactMessage = null;
        switch (type) {
            case "Facebook":
                contactMessage =  "\nFollow my writings on www.inkhaven.example/"+ MyApplication.getInstance().getHelper().getUser().getUsername() +" #inkhaven #wordnest  " + "@Wordnest";
                break;
            case "Whatsapp":
                contactMessage = "\nFollow my writings on www.inkhaven.example/"+ MyApplication.getInstance().getHelper().getUser().getUsername() +" #inkhaven #wordnest  ";
                break;
            case "Instagram":
                contactMessage = "\nFollow @" + MyApplication.getInstance().getHelper().getUser().getUsername() + " on @inkhavenapp" + "\n\n#inkhaven #wordnest  #poems #poetry  #writersnetwork #quotes #quote #writersofinstagram #stories #ttt #quoteoftheday #writersofig #writersofwordnest  #wordporn #writing #writer ";
                break;
            case "Others":
                contactMessage =   "\nFollow my writings on www.inkhaven.example/"+ MyApplication.getInstance().getHelper().getUser().getUsername() +" #inkhaven #wordnest  " ;
                break;
        }

        // A null or empty caption becomes an empty string, so the clip then starts with a newline
        // and the footer.
        String captionText = caption != null? (caption.isEmpty()? "" : caption) : "";

        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Caption : ", captionText + "\n" + contactMessage);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Hides or shows the retry button. Load methods hide it while a request runs and show it after
     * failures or when offline.
     */
    public void setFabVisibility(int visibility) {
        floatingButton.setVisibility(visibility);
    }

    /**
     * Shares the image that saveBitmapAndShare last wrote to images/image.png in the cache
     * directory. The FileProvider authority must match the provider declared for the app, or
     * getUriForFile throws.
     */
    public void shareViaIntent() {

        File imagePath = new File(getActivity().getCacheDir(), "images");
        File newFile = new File(imagePath, "image.png");
        Uri contentUri = FileProvider.getUriForFile(getActivity(), "io.mi.ra.kee.fileprovider", newFile);
        if (contentUri != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            String authorNameAndApp = authorName + " on Inkhaven app.\n\n";
            String link = "Join Inkhaven - a community for writers, readers and poets. Download the android app today : \n\n https://play.google.com/store/apps/details?id=com.example.app&hl=en";
            shareIntent.putExtra(Intent.EXTRA_TEXT, authorNameAndApp + link);
            // The read grant lets the receiving app open the content URI without storage
            // permission.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setDataAndType(contentUri, getActivity().getContentResolver().getType(contentUri));
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            try {
                startActivity(Intent.createChooser(shareIntent, "Share via"));
            } catch (Exception e) {
                Toast.makeText(getActivity(), "Something went wrong. Please try again later.", Toast.LENGTH_SHORT).show();
            }

        }
    }

    public void shareToFacebook() {

        // The view's width and height must both be above zero, or createBitmap throws. Before
        // drawing, the canvas is filled with a translucent colour, which shows through transparent
        // parts of the view.
        Bitmap bitmap = Bitmap.createBitmap(imageRoot.getWidth(), imageRoot.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawARGB(100,225,225,255);
        imageRoot.draw(canvas);
        Bitmap watermark = BitmapFactory.decodeResource(getResources(), R.drawable.selnezo);

        Bitmap waterMarkedBmp = applyBlurWatermark(bitmap, watermark);

        SharePhoto photo = new SharePhoto.Builder()
                .setBitmap(waterMarkedBmp)
                .build();
        SharePhotoContent content = new SharePhotoContent.Builder()
                .addPhoto(photo)
                .build();
        // The share dialog created in onCreateView shows the photo. Its result comes back through
        // onActivityResult and the callback manager.
        shareDialog.show(content);
    }

    public void shareToInstagram() {
        File imagePath = new File(getActivity().getCacheDir(), "images");
        File newFile = new File(imagePath, "image.png");
        Uri contentUri = FileProvider.getUriForFile(getActivity(), "io.mi.ra.kee.fileprovider", newFile);
        if (contentUri != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            String authorNameAndApp = authorName + " on Inkhaven app.\n\n";
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            try {
                startActivity(Intent.createChooser(shareIntent, "Share to"));
            } catch (Exception e) {
            }
        }
    }

    public void shareToWhatsapp() {
        File imagePath = new File(getActivity().getCacheDir(), "images");
        File newFile = new File(imagePath, "image.png");
        Uri contentUri = FileProvider.getUriForFile(getActivity(), "io.mi.ra.kee.fileprovider", newFile);
        if (contentUri != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            String authorNameAndApp = authorName + " on Inkhaven app.\n\n";
            String link = "Join Inkhaven - the most exciting social network for writers, readers and poets. \n\nDownload Inkhaven and start writing : \n\n https://play.google.com/store/apps/details?id=com.example.app&hl=en";
            shareIntent.putExtra(Intent.EXTRA_TEXT, authorNameAndApp + link);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setDataAndType(contentUri, getActivity().getContentResolver().getType(contentUri));
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            // Limits the intent to one package. If that app is not installed, startActivity throws
            // and the catch shows a message instead.
            shareIntent.setPackage("com.whatsapp");
            try {
                startActivity(shareIntent);
            } catch (Exception e) {
                Toast.makeText(getActivity(), "Something went wrong. Please try again later.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Reuses the logout dialog layout with boost text. Accept sends a nomination to the boost
     * endpoint only for the exact "sapphire" plan and opens the trial screen otherwise. The boost
     * event is logged in both cases.
     */
    public void showBoostDialog(String postId){
        final String postIdValue = postId;
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.logout_dialog);
        TextView info = dialog.findViewById(R.id.btnGallery);
        info.setText(getString(R.string.action_boost_post));

        Button okBtn = (Button) dialog.findViewById(R.id.btnAccept);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (MyApplication.getInstance().getHelper().getSubscriptionPlan()!=null && MyApplication.getInstance().getHelper().getSubscriptionPlan().equals("sapphire")) {
                    nominatePost(postIdValue, "https://api.example/prod/boost-nomination".replace("_ID_", postIdValue));
                }else{
                    showTrialBanner("boost_post");

                }
                Bundle params = new Bundle();
                analytics.logEvent("boost", params);
            }
        });

        Button cancelBtn = (Button) dialog.findViewById(R.id.btnReject);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Confirms before deleting. Accept calls deletePost only when online, with the post id put
     * into the delete endpoint's "_ID_" placeholder.
     */
    public void showDeleteDialog(int postId) {

        final int postIdValue = postId;

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.view_dialog_delete);

        Button okBtn = (Button) dialog.findViewById(R.id.btnAccept);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                if (isNetworkAvailable()) {
                    deletePost("https://api.example/prod/posts/delete-post".replace("_ID_", String.valueOf(postIdValue)), String.valueOf(postIdValue));

                } else {
                    onResult("No internet connection");
                }
            }
        });

        Button cancelBtn = (Button) dialog.findViewById(R.id.btnReject);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * ownerUser 0 gives the other-user layout with repost and nominate buttons, and any other
     * value gives the own-post layout with edit and boost buttons. Both layouts must contain the
     * plagiarism and report buttons, because those are looked up on either path.
     */
    public void showContextMenu(final ViewGroup rootView, int postId, int userId, int position, int ownerUser) {

        final int postIdValue = postId;
        final int ownerUserValue = ownerUser;
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (ownerUserValue == 0) {

            dialog.setContentView(R.layout.dialog_view_context_menu);

            Button repostBtn = (Button) dialog.findViewById(R.id.btnRepost);
            repostBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    onRepostClick(postIdValue, rootView);
                }
            });

            Button boostBtn = (Button) dialog.findViewById(R.id.btnNominate);
            boostBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    onNominateClick(postIdValue, rootView);
                }
            });

        } else {

            dialog.setContentView(R.layout.dialog_view_context_menu_delete);
            Button repostBtn = (Button) dialog.findViewById(R.id.btnEdit);
            repostBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    onEditClick(postIdValue, rootView);
                }
            });

            Button boostBtn = (Button) dialog.findViewById(R.id.btnBoost);
            boostBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    onBoostClick(postIdValue, rootView);
                }
            });
        }


        Button plagiBtn = (Button) dialog.findViewById(R.id.btnPlagiarism);
        plagiBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                onPlagiarismCheck(postIdValue, rootView);
            }
        });

        Button reportBtn = (Button) dialog.findViewById(R.id.btnReport);
        reportBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // The owner flag goes on as the second argument, and onReportClick treats 1 as the
                // author's own post and offers deletion.
                onReportClick(postIdValue, ownerUserValue);
            }
        });

        dialog.show();
    }

    /**
     * Logs the banner event with the feature that caused it, records a user event with the same
     * medium, then opens the trial screen.
     */
    public void showTrialBanner(String medium){
        Bundle params = new Bundle();
        params.putString("medium", medium);
        analytics.logEvent("sub_sales_banner", params);
        MyApplication.getInstance().getHelper().logUserEvent("trial_banner", medium, "explore");
        Intent intent = new Intent(getActivity(), TrialActivity.class);
        startActivity(intent);
    }

    /**
     * Reuses the logout dialog layout with repost text. Accept logs engagement, consumption and
     * repost events before sending the repost.
     */
    public void showRepostDialog(String postId) {
        final String postIdValue = postId;
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.logout_dialog);
        TextView infoToRead = dialog.findViewById(R.id.btnGallery);
        infoToRead.setText("Recommend this post to your followers?\n\nRepost it. It'll go on your profile and will be shared with your followers");

        Button okBtn = (Button) dialog.findViewById(R.id.btnAccept);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Bundle params = new Bundle();
                params.putString("medium", "repost");
                analytics.logEvent("engagement", params);
                Bundle params1 = new Bundle();
                params1.putString("medium", "repost");
                analytics.logEvent("consumption", params1);
                Bundle params2 = new Bundle();
                analytics.logEvent("repost", params2);
                repostPost(postIdValue);
            }
        });

        Button cancelBtn = (Button) dialog.findViewById(R.id.btnReject);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The own-post layout adds an edit entry that opens the publish editor for the post at
     * postPosition. Every layout wires the same share targets to imageRoot, which onShareClick has
     * just set.
     */
    public void showShareDialog(final String captionValue) {

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (isOwnPost) {
            dialog.setContentView(R.layout.dialog_share_video);

            LinearLayout layoutShare = (LinearLayout) dialog.findViewById(R.id.layoutShareVideo);
            layoutShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();

                    Bundle params = new Bundle();
                    params.putString("medium", "video_gallery");
                    params.putString("content_type", "video");
                    analytics.logEvent("share", params);

                    Post thisPost = adapter.getPost(postPosition);

                    // A post marked as reposted cannot be edited here, so the user gets a message
                    // instead of the editor.
                    if (thisPost.getReposted().equals("true")) {
                        onResult("Reposted post cannot be edited");
                    } else {
                        String title = null;
                        String body = null;
                        String caption=null;
                        if (thisPost != null) {
                            title = thisPost.getTitle();
                            body = thisPost.getBody();
                            caption = thisPost.getCaption();

                        }


                        // Text reaches the editor through the shared preferences opened in
                        // onCreateView, under "title", "body" and "caption". commit writes
                        // synchronously, so the values are stored before the activity starts. This
                        // path stores text through unescapeHtml4, while onEditClick uses escapeHtml4
                        // for the same keys.
                        prefsEditor.putString("title", org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(title));
                        prefsEditor.commit();
                        prefsEditor.putString("body", org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(body));
                        prefsEditor.commit();
                        prefsEditor.putString("caption", org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(caption));
                        prefsEditor.commit();

                        // Every style value is sent as a string extra, and post_type "EDIT" marks
                        // this as an edit. The text itself comes from the shared preferences
                        // written above.
                        Intent publishIntent = new Intent(getActivity(), NewPostPublishEditActivity.class);
                        publishIntent.putExtra("post_id", String.valueOf(thisPost.getId()));
                        publishIntent.putExtra("text_color", String.valueOf(thisPost.getTextColor()));
                        publishIntent.putExtra("bg_color", String.valueOf(thisPost.getBgColor()));
                        publishIntent.putExtra("text_size", String.valueOf(thisPost.getTextSize()));
                        publishIntent.putExtra("text_align", String.valueOf(thisPost.getTextAlign()));
                        publishIntent.putExtra("font_type", String.valueOf(thisPost.getTextFont()));
                        publishIntent.putExtra("background_image_url", String.valueOf(thisPost.getBackgroundImageUrl()));
                        publishIntent.putExtra("background_image_id", String.valueOf(thisPost.getBackgroundImageId()));
                        publishIntent.putExtra("text_bg_color", String.valueOf(thisPost.getTextBgColor()));
                        publishIntent.putExtra("language", thisPost.getLanguage());
                        publishIntent.putExtra("post_type", "EDIT");

                        startActivity(publishIntent);

                    }
                }
            });
        } else {
            dialog.setContentView(R.layout.dialog_share);
        }

        // Logged each time the dialog opens, separately from the events logged when a target is
        // chosen.
        Bundle params = new Bundle();
        params.putString("method", "share_button");
        params.putString("content_type", "image");
        analytics.logEvent("share", params);

        ImageButton facebookBtn = (ImageButton) dialog.findViewById(R.id.btnFacebook);
        facebookBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                // On API 29 and above, the Facebook button uses the general chooser path and
                // copies no caption. On older versions it copies the Facebook caption and uses the
                // SDK share dialog.
                if (Build.VERSION.SDK_INT >= 29) {
                    shareViewAsImage(imageRoot,"others");
                } else {
                    copyCaption("Facebook", captionValue);
                    shareToFacebook();
                    Bundle params = new Bundle();
                    params.putString("medium", "facebook");
                    params.putString("content_type", "image");
                    analytics.logEvent("share", params);
                }
            }
        });

        ImageButton instagramBtn = (ImageButton) dialog.findViewById(R.id.btnInstagram);
        instagramBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Each target below copies its own caption first, replacing the clip set by
                // onShareClick, then captures imageRoot and shares the saved file.
                copyCaption("Instagram", captionValue);
                shareViewAsImage(imageRoot, "instagram");
                Bundle params = new Bundle();
                params.putString("medium", "instagram");
                params.putString("content_type", "image");
                analytics.logEvent("share", params);
            }
        });

        ImageButton whatsappBtn = dialog.findViewById(R.id.btnWhatsapp);
        whatsappBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                copyCaption("Whatsapp", captionValue);
                shareViewAsImage(imageRoot, "whatsapp");
                Bundle params = new Bundle();
                params.putString("medium", "whatsapp");
                params.putString("content_type", "image");
                analytics.logEvent("share", params);
            }
        });

        LinearLayout layoutSave = (LinearLayout) dialog.findViewById(R.id.layoutSaveImage);
        layoutSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Saving needs storage permissions. Without them, the save runs again in
                // onRequestPermissionsResult once they are granted.
                saveImageToGallery();
            }
        });

        LinearLayout layoutOthers = (LinearLayout) dialog.findViewById(R.id.layout_others);
        layoutOthers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                copyCaption("Others", captionValue);
                shareViewAsImage(imageRoot, "others");
                Bundle params = new Bundle();
                params.putString("medium", "others");
                params.putString("content_type", "image");
                analytics.logEvent("share", params);
            }
        });
        dialog.show();
    }

    /**
     * Each call creates a new dialog and overwrites the reference. A dialog shown earlier and not
     * dismissed can then no longer be reached through hideProgress.
     */
    public void showProgress(String message) {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Asks for both storage permissions with request code 1 when either one is missing. When both
     * are granted, it saves at once as Image-<postId>.png, using the postId that onShareClick
     * recorded.
     */
    public void saveImageToGallery(){
        String[] PERMISSIONS = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        if (!hasPermissions(getActivity(), PERMISSIONS)) {
            requestPermissions(PERMISSIONS, 1);
        } else {
            Bitmap bitmap = captureView(imageRoot);
            Bitmap watermark = BitmapFactory.decodeResource(getResources(), R.drawable.selnezo);
            Bitmap waterMarkedBmp = applyBlurWatermark(bitmap, watermark);
            saveBitmapToStorage(waterMarkedBmp, "Image-"+postId+".png");
            Bundle params = new Bundle();
            params.putString("medium", "image_gallery");
            params.putString("content_type", "image");
            analytics.logEvent("share", params);

        }
    }

    /**
     * Counts every character except the ASCII space, including punctuation, and only logs the
     * result. For example, "a b." gives 3.
     */
    public void logCharCount(String input){
        //non-space character count
        int letterCount = 0;
        for (int i = 0; i < input.length(); i++) {
            if(input.charAt(i) !=' '){
                letterCount++;
            }
        }
        Log.d("count_chars", String.valueOf(letterCount));
    }

    /**
     * After the first page (page 1), a tap starts over from page 0 and clears the list. Otherwise
     * it retries the page in the page field, which loadNextPage's error path has reset.
     */
    public void onFabClick() {
        if (isNetworkAvailable()) {
            setFabVisibility(View.GONE);
            if (page == 1) {
                reloadFeed();
            } else {
                loadPage(page);
            }

        } else {
            setFabVisibility(View.VISIBLE);
            onResult("No internet connection");
        }
    }

    /**
     * Remembers the row position for deletePost. The owner flag is 1 when userId equals the value
     * returned by the session user's getAuthToken, otherwise 0. The context menu gets the row's
     * root view.
     */
    @Override
    public void onMoreClick(View rootView, int postId, int userId, int position) {
        selectedPosition = position;
        if (userId ==MyApplication.getInstance().getHelper().getUser().getAuthToken()) {
            showContextMenu((ViewGroup) rootView.getRootView(), postId, userId, position, 1);
        } else {
            showContextMenu((ViewGroup) rootView.getRootView(), postId, userId, position, 0);
        }


    }

    /**
     * Stores the requested number, then loadNextPage raises page by one. So page holds the next
     * page to fetch while a request is running.
     */
    public void loadPage(int pageNumber) {
        page = pageNumber;

        if (isNetworkAvailable()) {
            loadNextPage(feedUrl + pageNumber + ".json");
        } else {
            setFabVisibility(View.VISIBLE);
            onResult("No internet connection");
        }
    }

    @SuppressLint("RestrictedApi")
    public void stopAudioPlayback() {
        canPlayAudio = true;
        // Only a player that is currently playing is stopped, but any player is released here,
        // as in onStop.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // The stop button is hidden even when there was no player. The call then only allows
        // narration again.
        stopAudioButton.setVisibility(View.GONE);
    }

    /**
     * Records the tapped post's view, id, author line, position and ownership, which the share,
     * save and edit paths read later. It copies a caption with a follow line to the clipboard
     * before showing the dialog.
     */
    @Override
    public void onShareClick(int position, View view) {
        Post currentPost = adapter.getPost(position);
        String authorUname=null;
        String authorCaption=null;
        imageRoot = view.findViewById(R.id.ImageRoot);
        if(currentPost!=null) {
            postId = String.valueOf(currentPost.getId());
            authorUname = currentPost.getUser().getUsername();
            authorCaption = currentPost.getCaption();
            authorName = "Posted by @" + authorUname;
        }
        postPosition=position;
        isOwnPost = authorUname.equals(MyApplication.getInstance().getHelper().getUser().getUsername());
        boolean noCaption = authorCaption.equals("none");
        String captionText = "";
        // A caption of "none" is treated as empty. Any other caption is unescaped from HTML
        // entities before it is copied or shared.
        String unescapedCaption = (!noCaption && authorCaption != null) ? org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(authorCaption) : "";
        if (unescapedCaption != null && !unescapedCaption.isEmpty()) {
            captionText = unescapedCaption;
        }
        final String captionValue = captionText;

        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Caption : ", captionText + "\nFollow www.wordnest.example/"+ MyApplication.getInstance().getHelper().getUser().getUsername() + " on Wordnest @inkhavenapp #inkhaven #wordnest  ");
        clipboard.setPrimaryClip(clip);
        onResult("Caption copied to clipboard, paste before sharing.");
        showShareDialog(captionValue);
    }

    @Override
    public void onCommentsClick(View rootView, int position, int postId, String authorUname, String language) {

        // Sends the row's vertical screen position, so the comments screen knows where its opening
        // animation starts. user_post is "yes" when the author's username matches the session
        // username.
        Intent intent = new Intent(getActivity(), CommentsActivity.class);
        int[] startingLocation = new int[2];
        rootView.getLocationOnScreen(startingLocation);
        intent.putExtra("arg_drawing_start_location", startingLocation[1]);
        intent.putExtra("user_post", authorUname.equals(MyApplication.getInstance().getHelper().getUser().getUsername()) ? "yes" : "no");
        intent.putExtra("post_id", String.valueOf(postId));
        intent.putExtra("language", String.valueOf(language));
        startActivity(intent);
        // A zero-duration transition replaces the default activity animation.
        getActivity().overridePendingTransition(0, 0);

    }

    /**
     * Logs three analytics events, cancels any queued like and sends a like for this post id.
     */
    public void likeCurrentPost(int postId) {
        Bundle params = new Bundle();
        params.putString("medium", "like");
        analytics.logEvent("engagement", params);
        Bundle params1 = new Bundle();
        params1.putString("medium", "like");
        analytics.logEvent("consumption", params1);
        Bundle params2 = new Bundle();
        analytics.logEvent("like", params2);

        MyApplication.getInstance().cancelPendingRequests("LIKE");
        String finalUrl = "https://api.example/prod/likes".replace("_ID_", String.valueOf(postId));
        likePost(finalUrl, String.valueOf(postId));
    }

    /**
     * Cancels any queued unlike and sends a new one. The author name argument is not used in
     * building the request.
     */
    public void unlikeCurrentPost(String authorUname, int postId) {
        MyApplication.getInstance().cancelPendingRequests("UNLIKE");
        String finalUrl = "https://api.example/prod/unlike".replace("_ID_", String.valueOf(postId));
        unlikePost(finalUrl, String.valueOf(postId));
    }

    /**
     * Places the overlay at the top-left corner (position 0, 0) with size 0.2 and the given alpha.
     * It returns a new bitmap built by the watermark library from the source.
     */
    public Bitmap applyBlurWatermark(Bitmap source, Bitmap overlay) {
        source.getHeight();
        com.watermark.androidwm_light.bean.WatermarkImage options = new com.watermark.androidwm_light.bean.WatermarkImage(overlay);
        options.setPositionX(0.0);
        options.setPositionY(0.0);
        options.setImageAlpha(500);
        options.setSize(0.2);
        com.watermark.androidwm_light.WatermarkBuilder builder = com.watermark.androidwm_light.WatermarkBuilder.create(getActivity(), source);
        builder.loadWatermarkImage(options);
        return builder.getWatermark().getOutputImage();

    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh is disabled in onCreateView, so this only makes sure the indicator is
        // off.
        swipeRefresh.setRefreshing(false);
    }


    /**
     * Builds a web search query from the post text, treating "none" as an absent part. Title
     * "none" with body "B" searches for B. Title "T" with body "none" searches for T. Both present
     * gives "T B". A missing post gives an empty query.
     */
    @Override
    public void onPlagiarismCheck(int postId, ViewGroup rootView) {
        FeedScrollManager.getInstance().hideContextMenu();
        Post currentPost = adapter.getPost(postId);
        String title = null;
        String body = null;
        if (currentPost != null) {
            title = currentPost.getTitle();
            body = currentPost.getBody();
        }
        try {
            String query;
            if (title != null && body != null) {
                if (title.equals("none")) {
                    query = body;
                } else {
                    if(body.equals("none")){
                        query = title;
                    }else{
                        query = title + " " + body;
                    }


                }
            } else {
                query = "";
            }
            if (query != null) {
                Uri uri = Uri.parse("http://www.google.com/#q=" + Uri.encode(query));
                Intent search = new Intent(Intent.ACTION_VIEW, uri);
                // Any exception, such as no app able to open the search URI, is ignored without a
                // message.
                startActivity(search);
            }
        } catch (Exception e) {

        }

    }

    /**
     * Copies the post's text, HTML-escaped, into shared preferences, then opens the edit screen
     * with the style, language and photo details as extras. Nothing happens when the post or its
     * reposted flag is null, and a reposted post shows a message instead.
     */
    @Override
    public void onEditClick(int postId, ViewGroup rootView) {
        FeedScrollManager.getInstance().hideContextMenu();
        Post currentPost = adapter.getPost(postId);
        if(currentPost!=null && currentPost.getReposted()!=null) {
            if (currentPost.getReposted().equals("true")) {
                onResult("Reposted post cannot be edited");
            } else {
                String title = null;
                String body = null;
                String caption=null;
                if (currentPost != null) {
                    title = currentPost.getTitle();
                    body = currentPost.getBody();
                    currentPost.getUser().getUsername();
                    caption = currentPost.getCaption();
                }
                prefsEditor.putString("title", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(title));
                prefsEditor.commit();
                prefsEditor.putString("body", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(body));
                prefsEditor.commit();
                prefsEditor.putString("caption", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(caption));
                prefsEditor.commit();


                Intent editIntent = new Intent(getActivity(), NewPostActivityEdit.class);
                editIntent.putExtra("post_id", String.valueOf(currentPost.getId()));
                editIntent.putExtra("text_color", String.valueOf(currentPost.getTextColor()));
                editIntent.putExtra("bg_color", String.valueOf(currentPost.getBgColor()));
                editIntent.putExtra("text_size", String.valueOf(currentPost.getTextSize()));
                editIntent.putExtra("text_align", String.valueOf(currentPost.getTextAlign()));
                editIntent.putExtra("font_type", String.valueOf(currentPost.getTextFont()));
                editIntent.putExtra("background_image_url", String.valueOf(currentPost.getBackgroundImageUrl()));
                // This extra goes in as the value the getter returns, not through String.valueOf
                // like the other style extras.
                editIntent.putExtra("background_image_id", currentPost.getBackgroundImageId());
                editIntent.putExtra("text_bg_color", String.valueOf(currentPost.getTextBgColor()));
                editIntent.putExtra("language", currentPost.getLanguage());
                editIntent.putExtra("photo_link", currentPost.getBackgroundImageUrl());
                // The photographer and id extras come from the post's UnsplashPhoto object. The
                // parse methods give every post one, with empty strings when the response had
                // none.
                editIntent.putExtra("photographer_name", currentPost.getUnsplashPhoto().getPhotographerName());
                editIntent.putExtra("unsplash_id", currentPost.getUnsplashPhoto().getUnsplashId());
                editIntent.putExtra("photographer_link", currentPost.getUnsplashPhoto().getPhotographerLink());
                editIntent.putExtra("post_type", "EDIT");
                startActivity(editIntent);

            }
        }
    }

    /**
     * Looks the post up in the adapter and asks for repost confirmation using that post's own id.
     */
    @Override
    public void onRepostClick(int postId, ViewGroup rootView) {
        FeedScrollManager.getInstance().hideContextMenu();
        Post currentPost = adapter.getPost(postId);
        showRepostDialog(String.valueOf(currentPost.getId()));
    }

    /**
     * Looks the post up in the adapter and asks for boost confirmation using that post's own id.
     */
    @Override
    public void onBoostClick(int postId, ViewGroup rootView) {
        FeedScrollManager.getInstance().hideContextMenu();
        Post currentPost = adapter.getPost(postId);
        showBoostDialog(String.valueOf(currentPost.getId()));
    }

    /**
     * userId here is the owner flag from showContextMenu: 1 opens the delete confirmation, and any
     * other value opens the report screen. Both need a network connection.
     */
    @Override
    public void onReportClick(int postId, int userId) {
        FeedScrollManager.getInstance().hideContextMenu();
        if (isNetworkAvailable()) {
            if (userId == 1) {
                showDeleteDialog(postId);
            } else {

                Intent intent = new Intent(getActivity(), ReportActivity.class);
                intent.putExtra("post_id", String.valueOf(postId));
                startActivity(intent);
            }
        } else {
            onResult("No internet connection");
        }
    }

    /**
     * Uses "0" as the id when no post is found. It then sends a nomination to the nominate
     * endpoint with that id in place of "_ID_".
     */
    @Override
    public void onNominateClick(int postId, ViewGroup rootView) {
        FeedScrollManager.getInstance().hideContextMenu();
        Post currentPost = adapter.getPost(postId);
        String finalId = "0";
        if (currentPost != null) {
            finalId = String.valueOf(currentPost.getId());
        }

        String finalUrl2 = "https://api.example/prod/nominate-pod".replace("_ID_", finalId);
        nominatePost(finalId, finalUrl2);
    }

    /**
     * Clears the current rows and sets page to 1 before asking for page 0. When offline, the rows
     * stay cleared and the retry button is shown.
     */
    public void reloadFeed() {
        if (adapter != null) {
            adapter.clearPosts();
        }
        page = 1;
        if (isNetworkAvailable()) {
            if (feedUrl != null) {
                loadFeed(feedUrl + 0 + ".json");
            }
        } else {
            setFabVisibility(View.VISIBLE);
            if (getActivity() != null) {
                onResult("No internet connection");
            }

        }

    }

    /**
     * Draws the view onto a translucent background into a new bitmap of the same size. The view
     * must have been laid out with non-zero size.
     */
    public Bitmap captureView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawARGB(100,225,225,255);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Captures the view like captureView, adds the watermark, then saves the result to the cache
     * and shares it.
     */
    public void shareViewAsImage(View view, String type) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawARGB(100,225,225,255);
        view.draw(canvas);
        Bitmap watermark = BitmapFactory.decodeResource(getResources(), R.drawable.selnezo);
        Bitmap waterMarkedBmp = applyBlurWatermark(bitmap, watermark);
        saveBitmapAndShare(waterMarkedBmp, type);
    }

    /**
     * Always writes to the same cache file, images/image.png, so each share overwrites the last.
     * The share helpers read that fixed path.
     */
    public void saveBitmapAndShare(Bitmap image, String type) {
        boolean imageSaved = false;
        FileOutputStream out = null;
        try {
            String storagePath = getActivity().getCacheDir() + "/images";
            File path = new File(storagePath);
            path.mkdirs();
            out = new FileOutputStream(storagePath + "/image.png");
            // The quality value has no effect for PNG, which is lossless.
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            imageSaved = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (imageSaved) {


            // A type other than the three listed saves the file and shares nothing.
            switch (type) {
                case "instagram":
                    shareToInstagram();
                    break;
                case "whatsapp":
                    shareToWhatsapp();
                    break;
                case "others":
                    shareViaIntent();
                    break;
            }
        } else {
            Toast.makeText(getActivity(), "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * All user-facing messages in this fragment go through here to the host, which decides how to
     * show them.
     */
    @Override
    public void onResult(String message) {
        if (messageListener != null) {
            messageListener.onResult(message);
        }
    }

    /**
     * Skips saving when a file with this name already exists in the app folder under the external
     * storage root. From Android Q, the image is written through MediaStore into DCIM as JPEG.
     * Older versions write PNG to the folder and ask the system to scan it.
     */
    public void saveBitmapToStorage(Bitmap imageToSave, String desiredImageName) {
        String saveOperationResult;
        String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Wordnest";
        File dirFile = new File(dir);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        File file = new File(dirFile, desiredImageName);
        if (!file.exists()) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentResolver resolver = getActivity().getContentResolver();
                    ContentValues contentValues = new ContentValues();
                    // The display name adds ".jpg" after the given name, so Image-42.png is stored
                    // as Image-42.png.jpg.
                    contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, desiredImageName+".jpg");
                    contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpg");
                    contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
                    Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                    OutputStream fos = resolver.openOutputStream(Objects.requireNonNull(imageUri));
                    imageToSave.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    Objects.requireNonNull(fos).close();

                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    FileOutputStream outputStream = null;
                    outputStream = new FileOutputStream(file);
                    imageToSave.compress(Bitmap.CompressFormat.PNG, 90, outputStream);
                    outputStream.flush();
                    outputStream.close();
                    // Asks the media scanner to index the new file so gallery apps can list it.
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri contentUri = Uri.fromFile(file);
                    mediaScanIntent.setData(contentUri);
                    getActivity().sendBroadcast(mediaScanIntent);
                } else {
                    FileOutputStream outputStream = null;
                    outputStream = new FileOutputStream(file);
                    imageToSave.compress(Bitmap.CompressFormat.PNG, 90, outputStream);
                    outputStream.flush();
                    outputStream.close();
                    getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                            Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                }
                saveOperationResult = "success";
            } catch (Exception e) {
                saveOperationResult = e.toString();
                e.printStackTrace();
            }
        } else {
            if (file.exists()) saveOperationResult = "storedAlready";
            else saveOperationResult = "notStored";
        }
        // Success goes through onResult. An existing file shows "Image already saved", and any
        // other failure shows the exception text in a toast.
        if (saveOperationResult.equals("success")) {
            onResult("Image saved");
        } else {
            Toast.makeText(getActivity(), saveOperationResult.equals("storedAlready")?"Image already saved":saveOperationResult, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only request code 1 from saveImageToGallery is handled. Only the first result, for the read
     * permission, is checked before the save runs again with the same capture and name.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onResult("Permission granted");
                    Bitmap bitmap = captureView(imageRoot);
                    Bitmap watermark = BitmapFactory.decodeResource(getResources(), R.drawable.selnezo);

                    Bitmap waterMarkedBmp = applyBlurWatermark(bitmap, watermark);
                    saveBitmapToStorage(waterMarkedBmp, "Image-" + postId + ".png");
                    Bundle params = new Bundle();
                    params.putString("medium", "image_gallery");
                    params.putString("content_type", "image");
                    analytics.logEvent("share", params);

                } else {
                    onResult("Permission denied");
                }
                return;
            }
        }
    }

    /**
     * Forwards every activity result to the callback manager, which the Facebook share dialog
     * needs in order to report its outcome.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Releases the player when the fragment stops. Unlike stopAudioPlayback, it leaves
     * canPlayAudio and the stop button as they are.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (mediaPlayer != null) {
            if(mediaPlayer.isPlaying()){
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Reads the count shown in the row, which must be a plain integer. Zero shows a message, and
     * any other value opens the likes list for the id held in the row's post_id text view.
     */
    @Override
    public void onLikesCountClick(View view) {

        TextView likesCount = (TextView) view.findViewById(R.id.txtLike);
        if (Integer.valueOf(likesCount.getText().toString()) == 0) {
            onResult("no likes");
        } else {
            Intent peopleIntent = new Intent(getActivity(), UsersListActivity.class);
            peopleIntent.putExtra("url", "https://api.example/prod/likes?post_id=" + ((TextView) view.findViewById(R.id.post_id)).getText().toString());
            peopleIntent.putExtra("tag", "Recognition");
            startActivity(peopleIntent);
        }
    }

    /**
     * Reads the count shown in the row, which must be a plain integer. Zero shows a message, and
     * any other value opens the reposts list for the row's post id.
     */
    @Override
    public void onRepostCountClick(View view) {
        TextView repostsCount = (TextView) view.findViewById(R.id.txtRepost);
        if (Integer.valueOf(repostsCount.getText().toString()) == 0) {
            onResult("No reposts");
        } else {
            Intent peopleIntent = new Intent(getActivity(), UsersListActivity.class);
            peopleIntent.putExtra("url", "https://api.example/prod/reposts-count?post_id=" + ((TextView) view.findViewById(R.id.post_id)).getText().toString());
            peopleIntent.putExtra("tag", "Reposts");
            startActivity(peopleIntent);
        }
    }

    /**
     * The profile screen starts from the row's horizontal centre. A row whose left edge is at 100
     * with width 400 gives x = 300. The owner comes from the row's username text.
     */
    @Override
    public void onProfileClick(View rootView) {
        int[] startingLocation = new int[2];
        rootView.getLocationOnScreen(startingLocation);
        startingLocation[0] += rootView.getWidth() / 2;
        String owner = ((TextView) rootView.findViewById(R.id.username)).getText().toString();
        OtherUserProfile.start(startingLocation, getActivity(), owner);
        getActivity().overridePendingTransition(0, 0);
    }

    /**
     * Cancels queued requests stored under the activity as their tag whenever the fragment pauses,
     * not only when it is destroyed.
     */
    @Override
    public void onPause() {
        super.onPause();
        MyApplication.getInstance().cancelPendingRequests(getActivity());
    }
}
