package app.feed;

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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.feed.adapter.EndlessScrollListener;
import app.feed.adapter.FeedItemAnimator;
import app.feed.adapter.PostFeedAdapter2;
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
import io.mi.ra.kee.ui.helper.ResultListener;
import io.mi.ra.kee.ui.view.FeedScrollManager;
import io.mi.ra.kee.ui.view.listeners;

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
 * The fragment is its own adapter listener: every PostFeedAdapter2 it builds gets this fragment
 * both as the constructor listener and through setActionListener, so row clicks come back to the
 * overridden methods below.
 */
public class PostFeedFragment3 extends Fragment implements PostFeedAdapter2.PostClickListener, listeners.PostActionListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Set in onCreateView; every analytics.logEvent call in this class assumes that has already
     * run.
     */
    private FirebaseAnalytics analytics;
    /**
     * Used only as a loading spinner: onCreateView disables the pull gesture, and the load methods
     * switch the spinner on and off themselves.
     */
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView postsRecycler;
    /**
     * fab is hidden while a load runs and shown again only after a failed load or with no network;
     * tapping it calls reloadOrLoadMore. stopAudioButton appears once audio starts and is hidden
     * by stopAudio.
     */
    private FloatingActionButton fab, stopAudioButton;
    /**
     * Replaced by a new adapter on each successful loadReposts and null until the first one, so
     * row callbacks and page appends can only work after that first load.
     */
    public PostFeedAdapter2 postAdapter;
    /**
     * The RootImage frame inside the row whose share button was last tapped; every capture, share
     * and save step draws this view.
     */
    private FrameLayout rootImage;
    /**
     * The list handed to the adapter by loadReposts; later pages go to the adapter through
     * addPosts and are not added to this list.
     */
    public List<Post> posts = new ArrayList<>();
    /**
     * Preference file opened in onCreateView; the editor below is reused by every edit flow that
     * hands post text to another screen.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Per-interaction state: postId, postedBy and caption come from the last share click,
     * authToken is read once in onCreateView for the like and unlike headers, likesCount and
     * commentsCount hold the last parsed counts, and audioUrl is set by the audio response before
     * playAudio reads it.
     */
    private String caption, postId, postedBy, authToken, likesCount, commentsCount, audioUrl, username;
    /**
     * Written by updateLikeCount from the server's is_liked value just before it is passed to the
     * adapter.
     */
    private int isLiked;
    /**
     * Holds the request last built by the list, count and delete methods; the like, unlike,
     * nominate, repost and audio requests use local variables instead.
     */
    private JsonObjectRequest request;
    private String feedUrl;
    /**
     * pageId is the reposting_id of the last post parsed and becomes the page_id of the next page
     * request; selectedPosition is the post id from the last share click; postPosition is the list
     * position from the last more-menu click, used to remove the row after a delete.
     */
    private int pageId = 0, selectedPosition, postPosition;
    /**
     * JSON body shared by all the POST builders; each of them replaces it before queuing its own
     * request.
     */
    private org.json.JSONObject requestBody;
    /**
     * isOwnPost is set in onShareClick and picks the share dialog layout. canPlayAudio is false
     * from the moment audio is requested until stopAudio or a failed request sets it back, so
     * playPostAudio ignores taps meanwhile.
     */
    private boolean isOwnPost = false, canPlayAudio = true;
    /**
     * Only the newest dialog is kept here, so hideProgress can dismiss only the one shown last.
     */
    private ProgressDialog progressDialog;
    /**
     * The host activity when it implements ResultListener, otherwise null, in which case
     * showMessage shows nothing.
     */
    ResultListener messageListener;
    /**
     * Created anew for each playback in playAudio, and released and set to null by stopAudio and
     * onStop.
     */
    MediaPlayer mediaPlayer;
    /**
     * pageOffset counts page loads: loadPosts adds one, setPageAndLoad overwrites it, and
     * refreshFeed sets it to 0, which reloadOrLoadMore reads as "reload everything". feedFlag
     * comes from the "flag" argument and picks the post menu layout and the delete or report
     * action.
     */
    private int pageOffset = 0, feedFlag = 0;
    /**
     * Read once in onCreateView; both parse methods drop posts whose author id is in this list.
     */
    private ArrayList<Integer> blockedUserIds;
    private String TAG = PostFeedFragment3.class.getSimpleName();
    /**
     * Receives activity results from onActivityResult so the Facebook share dialog opened by
     * shareToFacebook can complete.
     */
    CallbackManager callbackManager;
    ShareDialog shareDialog;

    /**
     * Passes the given message to the host to be displayed
     *
     * @param message The message to be displayed on screen
     */
    public void showMessage(String message) {
        // Messages are dropped when the host does not implement ResultListener, because onAttach
        // then leaves the listener null.
        if (messageListener != null) {
            messageListener.onResult(message);
        }
    }

    /**
     * Checks for network access
     *
     * @return true if Internet is available otherwise returns false
     */
    private boolean isNetworkAvailable() {
        boolean isNetworkAvailable = false;
        // Returns false while the fragment is detached, since there is then no activity to ask for
        // the connectivity service.
        if (getActivity() != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // Only the active network counts: with no active network, or one that is not
            // connected, the result is false.
            isNetworkAvailable = (activeNetworkInfo != null && activeNetworkInfo.isConnected());
        }
        return isNetworkAvailable;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without ResultListener is accepted: the ClassCastException is swallowed, and
        // messages are then silently dropped.
        try {
            messageListener = (ResultListener) context;
        } catch (ClassCastException ignored) { }
    }

    /**
     * The two values are read back in onCreateView under the keys "url" and "flag"; a fragment
     * created without this method has no arguments bundle.
     */
    public static PostFeedFragment3 newInstance(String url, int flag) {
        PostFeedFragment3 fragment = new PostFeedFragment3();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putInt("flag", flag);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Parses the JsonObject to extract posts
     *
     * @param jsonResponse The JsonObject
     * @return List of posts in JsonObject
     */
    private List<Post> parsePosts(org.json.JSONObject jsonResponse) throws org.json.JSONException {
        // Builds a fresh list, so the caller's posts field is replaced, not appended to. A missing
        // required key (user, post_id, text_color, bg_color, text_align, text_size, is_liked,
        // text_bg_color or reposting_id) throws JSONException, and the whole response is lost in
        // the caller's catch.
        List<Post> posts = new ArrayList<>();
        Log.d(TAG, jsonResponse.toString());
        // An error response shows the server message and returns an empty list; a success value
        // other than 1 returns an empty list with no message.
        if (!jsonResponse.getBoolean("error")) {
            if (jsonResponse.getInt("success") == 1) {
                org.json.JSONArray jsonPosts = jsonResponse.getJSONArray("posts");
                if (jsonPosts.length() > 0) {
                    Integer.parseInt(jsonPosts.getJSONObject(0).optString("post_id"));
                }
                for (int i = 0; i < jsonPosts.length();
                     i++) {
                    org.json.JSONObject post = jsonPosts.getJSONObject(i);
                    org.json.JSONObject author = jsonPosts.getJSONObject(i).getJSONObject("user");
                    // user_id must be numeric text here: a missing key gives an empty string from
                    // optString, and Integer.parseInt of that throws NumberFormatException.
                    Account account = new Account(
                            author.optString("username"),
                            Integer.parseInt(author.optString("user_id")),
                            author.optString("photo")
                    );
                    // Text keys come through optString, so a missing title or caption becomes an
                    // empty string, while the numeric style keys use getInt and throw when they
                    // are missing.
                    Post p = new Post(post.optString("title"), post.optString("body"), post.optString("timestamp"),
                            post.getInt("post_id"), post.optString("caption"), post.optString("comment_view_text"), account, post.getInt("text_color"), post.getInt("bg_color"),
                            post.getInt("text_align"), post.getInt("text_size"), post.optString("text_font"), post.getInt("is_liked"), post.optString("likes_count"), post.optString("comments_count"), post.optString("background_image_url"),
                            post.optString("background_image_id"));
                    // Five more response keys are copied onto the post through its setters;
                    // text_bg_color is read with getInt, so it is required as well.
                    p.setSlug(post.optString("reposted"));
                    p.setHint(post.optString("language"));
                    p.setPreview(post.optString("reposts_count"));
                    p.setToken(post.optString("reposted_by_username"));
                    p.setViews(post.getInt("text_bg_color"));
                    // optString returns an empty string when unsplash_photo is absent and the
                    // object's JSON text when it is present, so only a present value reaches
                    // getJSONObject. Posts without one get four empty strings instead of a null
                    // photo.
                    if (!post.optString("unsplash_photo").toString().equals("")) {
                        org.json.JSONObject unsplashPhoto = jsonPosts.getJSONObject(i).getJSONObject("unsplash_photo");
                        UnsplashPhoto photo = new UnsplashPhoto(
                                unsplashPhoto.optString("unsplash_id"),
                                unsplashPhoto.optString("photo_link"),
                                unsplashPhoto.optString("photographer_name"),
                                unsplashPhoto.optString("photographer_link")
                        );
                        p.setAuthor(photo);
                    }
                    else {
                        UnsplashPhoto photo = new UnsplashPhoto(
                                "",
                                "",
                                "",
                                ""
                        );
                        p.setAuthor(photo);
                    }
                    // user_id is read with optInt and a default of 0 for this check, so an author
                    // without an id is compared as user 0. Posts by blocked authors are only
                    // logged and left out.
                    if (blockedUserIds != null && blockedUserIds.contains(author.optInt("user_id", 0))) {
                        Log.d("pod_list_blocked_user", "Blocked user ID: " + author.optInt("user_id", 0));
                    }
                    else {
                        posts.add(p);
                    }
                    // Updated for every post, blocked ones included, so it ends as the last post's
                    // reposting_id: for ids 40, 38 and 35 it is 35, and loadMorePosts then appends
                    // "&page_id=35".
                    pageId = post.getInt("reposting_id");
                }
            }
        } else {
            showMessage(jsonResponse.getString("message"));
        }
        return posts;
    }

    /**
     * Parses a further page of posts from the JsonObject
     *
     * @param jsonResponse The JsonObject
     * @return List of posts in JsonObject
     */
    private List<Post> parsePostsPage(org.json.JSONObject jsonResponse) throws org.json.JSONException {
        // Parses like parsePosts with two differences: the response is not logged, and user_id is
        // read with getInt rather than Integer.parseInt of its text.
        List<Post> posts = new ArrayList<>();
        if (!jsonResponse.getBoolean("error")) {
            if (jsonResponse.getInt("success") == 1) {
                org.json.JSONArray jsonPosts = jsonResponse.getJSONArray("posts");
                for (int i = 0; i < jsonPosts.length();
                     i++) {
                    org.json.JSONObject post = jsonPosts.getJSONObject(i);
                    org.json.JSONObject author = jsonPosts.getJSONObject(i).getJSONObject("user");
                    Account account = new Account(
                            author.optString("username"),
                            author.getInt("user_id"),
                            author.optString("photo")
                    );
                    Post p = new Post(post.optString("title"), post.optString("body"), post.optString("timestamp"),
                            post.getInt("post_id"), post.optString("caption"), post.optString("comment_view_text"), account, post.getInt("text_color"), post.getInt("bg_color"),
                            post.getInt("text_align"), post.getInt("text_size"), post.optString("text_font"), post.getInt("is_liked"), post.optString("likes_count"), post.optString("comments_count"), post.optString("background_image_url"),
                            post.optString("background_image_id"));
                    p.setSlug(post.optString("reposted"));
                    p.setHint(post.optString("language"));
                    p.setPreview(post.optString("reposts_count"));
                    p.setToken(post.optString("reposted_by_username"));
                    p.setViews(post.getInt("text_bg_color"));
                    if (!post.optString("unsplash_photo").toString().equals("")) {
                        org.json.JSONObject unsplashPhoto = jsonPosts.getJSONObject(i).getJSONObject("unsplash_photo");
                        UnsplashPhoto photo = new UnsplashPhoto(
                                unsplashPhoto.optString("unsplash_id"),
                                unsplashPhoto.optString("photo_link"),
                                unsplashPhoto.optString("photographer_name"),
                                unsplashPhoto.optString("photographer_link")
                        );
                        p.setAuthor(photo);
                    }
                    else {
                        UnsplashPhoto photo = new UnsplashPhoto(
                                "",
                                "",
                                "",
                                ""
                        );
                        p.setAuthor(photo);
                    }
                    // Same blocked-author rule as the first page: matching posts are logged and
                    // skipped, but they still move pageId below.
                    if (blockedUserIds != null && blockedUserIds.contains(author.optInt("user_id", 0))) {
                        Log.d("pod_list_blocked_user", "Blocked user ID: " + author.optInt("user_id", 0));
                    }
                    else {
                        posts.add(p);
                    }
                    // Keeps the paging cursor moving, so the request after this page carries this
                    // page's last reposting_id.
                    pageId = post.getInt("reposting_id");
                }
            }
        } else {
            showMessage(jsonResponse.getString("message"));
        }
        return posts;
    }

    /**
     * Extracts the comments count of a post from the response
     *
     * @param response The JsonObject with updated comments count
     */
    private String parseCommentsCount(org.json.JSONObject response) throws org.json.JSONException {
        // Returns null on an error response, after showing its message; the caller treats null as
        // nothing to update.
        String countComments = null;
        if (!response.getBoolean("error")) {
            // The post object sits under "posts"; if it is absent, optJSONObject gives null, the
            // next line throws, and the caller's catch also turns that into null.
            org.json.JSONObject post = response.optJSONObject("posts");
            countComments = post.optString("comments_count");
        } else {
            showMessage(response.getString("message"));
        }
        return countComments;
    }

    /**
     * Fetches likes count and updates likes count on post item in feed
     *
     * @param response  The JsonObject with updated likes count
     * @param postId    ID of the updated post
     */
    private void updateLikeCount(org.json.JSONObject response, String postId) throws org.json.JSONException {
        // Writes the parsed values into the isLiked and likesCount fields before handing them to
        // the adapter; is_liked must be numeric text, or parseInt throws and the caller only logs
        // it.
        if (!response.getBoolean("error")) {
            org.json.JSONObject post = response.optJSONObject("posts");
            isLiked = Integer.parseInt(post.optString("is_liked"));
            likesCount = post.optString("likes_count");
            if (likesCount != null) {
                // postId must be decimal text for Integer.valueOf; after the adapter updates that
                // post, notifyDataSetChanged redraws every row.
                postAdapter.updateLikes(Integer.valueOf(postId), likesCount, isLiked);
                postAdapter.notifyDataSetChanged();
            }
        } else {
            showMessage(response.getString("message"));
        }
    }

    /**
     * Plays the audio 'audioUrl'
     */
    private void playAudio() {
        // The dialog cannot be cancelled by the user and is dismissed in onPrepared, or when the
        // data source cannot be set.
        showProgress("Please wait while we play your musical poetry");
        // A new player is made on each call; stopAudio, which also runs on completion and on
        // failure, releases the previous one.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            // A source that cannot be set throws here; the catch hides the progress dialog and
            // runs stopAudio, which allows a new request.
            mediaPlayer.setDataSource(audioUrl);
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            hideProgress();
            stopAudio();
            return;
        }
        // Playback starts only when asynchronous preparation finishes, so the stop button appears
        // then and not while the audio buffers.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mediaPlayer.start();
                stopAudioButton.setVisibility(View.VISIBLE);
                hideProgress();
            }
        });
        // At the end of the clip, stopAudio releases the player, hides the stop button and allows
        // a new request.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopAudio();
            }
        });
    }

    /**
     * Requests server for audio 'audioUrl' of a post read from its title, body and caption
     */
    private void requestAudio(String title, String mBody, String caption, String postId) {
        // Clearing audioUrl and blocking further requests happen before the network call, so a
        // second tap during the round trip is ignored by playPostAudio.
        audioUrl = "";
        canPlayAudio = false;

        showMessage("Playing musical post");
        String postTitle = "";
        String postBody = "";
        String postCaption = "";
        // A part whose escapeHtml4 value equals "none", in any letter case, counts as absent and
        // is sent as an empty string.
        if (org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(title.trim()).equalsIgnoreCase("none")) {
            postTitle = "";
        }
        else {
            // Unescapes entities, trims, then replaces each character other than space, period,
            // the two apostrophes, question mark, comma, ASCII letters and digits with a space:
            // "Hello! Wörld" becomes "Hello  W rld".
            postTitle = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(title).trim().replaceAll("[^ .’'?,a-zA-Z0-9]", " ");
        }

        if (org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(caption.trim()).equalsIgnoreCase("none")) {
            postCaption = "";
        }
        else {
            // Hashtags and mentions are removed before the character filter: "Rain falls #night
            // @poet" becomes "Rain falls  ", then "Rain falls" after the trim.
            String captionNoTags = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(caption).replaceAll("(\\#[a-zA-Z0-9_]+\\b)|(\\@[a-zA-Z0-9_]+\\b)", "");
            Log.d("nohashtag", captionNoTags);
            postCaption = captionNoTags.trim().replaceAll("[^ .’'?,a-zA-Z0-9]", " ");
            // Only logs the count of non-space characters; the caption sent is unchanged.
            logCharCount(postCaption);
        }

        if (org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(mBody.trim()).equalsIgnoreCase("none")) {
            postBody = "";
        }
        else {
            // Same unescape, trim and character filter as the title, without removing tags.
            postBody = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(mBody).trim().replaceAll("[^ .’'?,a-zA-Z0-9]", " ");
            Log.d("BodyForAudio", postBody);
            logCharCount(postBody);
        }

        Log.d(TAG, "title = " + postTitle + " body = " + postBody + " caption = " + postCaption);

        Uri.Builder builtUri = Uri.parse("https://audio.versebook.example/prod/speech").buildUpon();
        // The parts are joined with ".." in the order caption, title, body; an empty part keeps
        // its separators, so a post with only a body sends "....body text".
        builtUri.appendQueryParameter("str", postCaption + ".." + postTitle + ".." + postBody);
        // The voice settings are fixed strings sent with every request; only str, post_id and
        // user_id vary from post to post.
        builtUri.appendQueryParameter("speaker", "Amy");
        builtUri.appendQueryParameter("style", "conversational");
        builtUri.appendQueryParameter("rate", "80");
        builtUri.appendQueryParameter("bkmus", "Chill");
        builtUri.appendQueryParameter("octave", "0");
        builtUri.appendQueryParameter("post_id", postId);
        // user_id carries the auth token from the helper, the same value other requests send as
        // primary_user_id.
        builtUri.appendQueryParameter("user_id", String.valueOf(MyApplication.getInstance().getHelper().getUser().getAuthToken()));

        Request<org.json.JSONObject> request = new JsonObjectRequest(
            Request.Method.GET,
            builtUri.toString(),
            response -> {
                try {
                    Log.d("audio_response", response.toString());
                    // A response without url leaves audioUrl empty and still calls playAudio, so
                    // the outcome is decided there.
                    if (response.has("url")) {
                        // Backslashes are stripped from the returned url, so an escaped slash "\/"
                        // becomes "/".
                        audioUrl = response.getString("url").replace("\\", "");
                    }
                    else {
                        audioUrl = "";
                    }
                    playAudio();
                } catch (Exception e) {
                    e.printStackTrace();
                    canPlayAudio = true;
                }
            }, error -> {
                // canPlayAudio is restored before any message is shown, so the user can retry at
                // once.
                canPlayAudio = true;
                if (error != null) {
                    Log.d(TAG, error.toString());
                    // When the server sent a body, it is parsed as JSON and its message is shown
                    // only if its error flag is true; a body that does not parse shows nothing.
                    if (error.networkResponse != null) {
                        String errorDetails;
                        try {
                            errorDetails = new String(error.networkResponse.data, "utf-8");
                            org.json.JSONObject jsonError = new org.json.JSONObject(errorDetails);
                            if (jsonError.getBoolean("error")) {
                                showMessage(jsonError.getString("message"));
                            }
                        } catch (org.json.JSONException | UnsupportedEncodingException ignored) {
                        }
                    } else {
                        // Without a response body, the Volley error type picks the message; a type
                        // not tested here shows nothing.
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
        ) {
            // Only the API key is sent for audio; the list, count and delete requests also send
            // the user's auth token.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("authapi", MyApplication.getInstance().getHelper().getApiKey());
                return params;
            }
        };

        // Zero initial timeout and zero retries: a failed audio request is reported once and not
        // sent again.
        request.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The response is kept out of Volley's cache, so every play asks the server again.
        request.setShouldCache(false);
        // Uses its own tag, so likePost's cancelPendingRequests("LIKE") leaves a pending audio
        // request alone.
        MyApplication.getInstance().addToRequestQueue(request, "AUDIO");
    }

    /**
     * Loads posts from the specified URL into RecyclerView
     *
     * @param url The url to load the posts
     */
    private void loadReposts(String url) {
        // Shows the spinner and hides the fab for the whole load; only the error path shows the
        // fab again.
        swipeRefresh.setRefreshing(true);
        setFabVisibility(View.GONE);

        Uri.Builder builtUri = Uri.parse(url).buildUpon();
        // The auth token goes in the query as primary_user_id and again in the authtoken header
        // below.
        builtUri.appendQueryParameter("primary_user_id", String.valueOf(MyApplication.getInstance().getHelper().getUser().getAuthToken()));

        request = new JsonObjectRequest(
            Request.Method.GET,
            builtUri.toString(),
            response -> {
                Log.d("repost_list_profile", response.toString());
                swipeRefresh.setRefreshing(false);
                if (response != null) {
                    try {
                        // On a parse failure the exception is caught and posts keeps its previous
                        // list, so the adapter below is rebuilt from that list.
                        posts = parsePosts(response);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (posts != null) {
                    // A new adapter replaces the old one on every load, which is how refreshFeed
                    // and the reloads started by broadcasts discard stale rows.
                    postAdapter = new PostFeedAdapter2(getActivity(), posts, this);
                    postAdapter.setActionListener(this);
                    postsRecycler.setAdapter(postAdapter);
                    // setOnScrollListener fills RecyclerView's single legacy listener slot,
                    // separate from the addOnScrollListener list, so the EndlessScrollListener
                    // added in onCreateView keeps working beside it.
                    postsRecycler.setOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                            FeedScrollManager.getInstance().onScrolled(recyclerView, dx, dy);
                        }
                    });
                    // Each load installs a new FeedItemAnimator for the rebuilt list.
                    postsRecycler.setItemAnimator(new FeedItemAnimator());
                }
            }, error -> {
                setFabVisibility(View.VISIBLE);
                // The error path stops the spinner and then shows the server's or Volley's message
                // as in the other requests.
                swipeRefresh.setRefreshing(false);
                if (error != null) {
                    if (error.networkResponse != null) {
                        String errorDetails;
                        try {
                            errorDetails = new String(error.networkResponse.data, "utf-8");
                            org.json.JSONObject jsonError = new org.json.JSONObject(errorDetails);
                            if (jsonError.getBoolean("error")) {
                                showMessage(jsonError.getString("message"));
                            }
                        } catch (org.json.JSONException | UnsupportedEncodingException ignored) {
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
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("authapi", MyApplication.getInstance().getHelper().getApiKey());
                params.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                return params;
            }
        };

        // 5000 ms first timeout, two retries and multiplier 2: Volley adds timeout × 2 after each
        // failure, so the attempts wait 5000, 15000 and 45000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(
                5000, 2,
                2.0f));
        request.setShouldCache(false);
        // Queued without a tag, unlike the like, count and audio requests.
        MyApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * Loads posts from the specified URL into the list
     *
     * @param url   The url to load the posts
     */
    private void loadPosts(String url) {
        swipeRefresh.setRefreshing(true);
        // Counted before the request is sent, so a failed page still advances pageOffset.
        pageOffset++;

        setFabVisibility(View.GONE);

        Uri.Builder builtUri = Uri.parse(url).buildUpon();
        // Same primary_user_id query parameter as the first load.
        builtUri.appendQueryParameter("primary_user_id", String.valueOf(MyApplication.getInstance().getHelper().getUser().getAuthToken()));

        request = new JsonObjectRequest(
            Request.Method.GET,
            builtUri.toString(),
            response -> {
                Log.d("list_view_repost", response.toString());
                swipeRefresh.setRefreshing(false);
                if (response != null) {
                    try {
                        // Appends through the adapter, so this needs the adapter built by
                        // loadReposts; while that is null, the NullPointerException is caught
                        // below and the page is not shown.
                        List<Post> newPosts = parsePostsPage(response);
                        postAdapter.addPosts(newPosts);
                        // A fresh animator is set after each append, as after the first load.
                        postsRecycler.setItemAnimator(new FeedItemAnimator());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, error -> {
                // A failed page shows the fab so the user can ask for it again.
                setFabVisibility(View.VISIBLE);
                swipeRefresh.setRefreshing(false);
                if (error != null) {
                    if (error.networkResponse != null) {
                        String errorDetails;
                        try {
                            errorDetails = new String(error.networkResponse.data, "utf-8");
                            org.json.JSONObject jsonError = new org.json.JSONObject(errorDetails);
                            if (jsonError.getBoolean("error")) {
                                showMessage(jsonError.getString("message"));
                            }
                        } catch (org.json.JSONException | UnsupportedEncodingException ignored) {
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
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("authapi", MyApplication.getInstance().getHelper().getApiKey());
                params.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(
                5000, 2,
                2.0f));
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * Loads the next page of posts from the feed URL into the list
     */
    private void loadMorePosts() {
        if (isNetworkAvailable()) {
            // The next page is the feed URL with "&page_id=" and pageId added, so feedUrl is
            // expected to carry a query already; pageId 35 gives "…&page_id=35".
            loadPosts(feedUrl + "&page_id=" + pageId);
        } else {
            // Offline, the fab is shown so the user can retry by hand.
            setFabVisibility(View.VISIBLE);
            showMessage("No internet connection");
        }
    }

    /**
     * Likes a post and broadcasts the change on success
     *
     * @param url The server URL to send the like request to
     */
    private void sendLike(String url, String postId) {
        try {
            // Built by string concatenation: post_id is sent as a JSON string here, while
            // sendUnlike, deleteRepost, nominatePost and repostPost send it as a bare number.
            requestBody = new org.json.JSONObject("{\"post_id\": \"" + postId + "\", \"primary_user_id\": " + MyApplication.getInstance().getHelper().getUser().getAuthToken()
                    + ", \"username\": \"" + MyApplication.getInstance().getHelper().getUser().getUsername() + "\", " +
                    "\"photo\": \"" + MyApplication.getInstance().getHelper().getUser().getPhoto() + "\" }");
        } catch (org.json.JSONException e) {
            Log.d("like_test", e.toString());
        }
        // Logs whatever requestBody holds after the parse above.
        Log.d("like_test", requestBody.toString());
        Request<org.json.JSONObject> request = new JsonObjectRequest(Request.Method.POST, url, requestBody, response -> {
            Log.d("like_test", response.toString());
            if (response != null) {
                try {
                    if (!response.getBoolean("error")) {
                        if (response.getInt("success") == 1) {
                            // Success only sends the postLike broadcast; this method does not
                            // change the adapter's counts.
                            broadcastPostLiked(postId);
                        }
                    } else {
                        //If an error occurred
                        showMessage(response.getString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (posts != null) {
            }
        }, error -> {
            if (error != null) {
                if (error.networkResponse != null) {
                    String errorDetails;
                    try {
                        errorDetails = new String(error.networkResponse.data, "utf-8");
                        org.json.JSONObject jsonError = new org.json.JSONObject(errorDetails);
                        if (jsonError.getBoolean("error")) {
                            showMessage(jsonError.getString("message"));
                        }
                    } catch (org.json.JSONException | UnsupportedEncodingException ignored) {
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
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                // authToken is the value read once in onCreateView, not read again from the helper
                // as most other requests do.
                params.put("authtoken", authToken);
                params.put("authapi", MyApplication.getInstance().getHelper().getApiKey());
                return params;
            }
        };

        request.setShouldCache(false);
        // Tagged LIKE so likePost can cancel it if another like comes before this one is sent.
        MyApplication.getInstance().addToRequestQueue(request, "LIKE");
    }

    /**
     * Fetches comments count of a specific post and updates comments count view
     *
     * @param url
     * @param postId
     */
    private void refreshCommentCount(String url, String postId) {
        // post_id and primary_user_id are added to the URL's query string.
        Uri.Builder builtUri = Uri.parse(url).buildUpon();
        builtUri.appendQueryParameter("post_id", postId);
        builtUri.appendQueryParameter("primary_user_id", String.valueOf(MyApplication.getInstance().getHelper().getUser().getAuthToken()));

        request = new JsonObjectRequest(
                Request.Method.GET,
                builtUri.toString(),
                response -> {
                    if (response != null) {
                        try {
                            // Written to the shared commentsCount field; a failed parse clears it,
                            // so a count from an earlier post is not applied to this one.
                            commentsCount = parseCommentsCount(response);
                        } catch (Exception e) {
                            e.printStackTrace();
                            commentsCount = null;
                        }
                    }
                    if (commentsCount != null) {
                        if (postAdapter != null) {
                            // postId must be decimal text for Integer.valueOf; the adapter is
                            // asked to update that post, then every row is redrawn.
                            postAdapter.updateCommentCount(Integer.valueOf(postId), commentsCount);
                            postAdapter.notifyDataSetChanged();
                        }
                    }
                }, error -> {
            if (error != null) {
                if (error.networkResponse != null) {
                    String errorDetails;
                    try {
                        errorDetails = new String(error.networkResponse.data, "utf-8");
                        org.json.JSONObject jsonError = new org.json.JSONObject(errorDetails);
                        if (jsonError.getBoolean("error")) {
                            showMessage(jsonError.getString("message"));
                        }
                    } catch (org.json.JSONException | UnsupportedEncodingException ignored) {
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
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("authapi", MyApplication.getInstance().getHelper().getApiKey());
                params.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(
                5000, 2,
                2.0f));
        request.setShouldCache(false);
        // Tagged USER_POST_LIST, the tag feedReceiver cancels before sending a newer count
        // request.
        MyApplication.getInstance().addToRequestQueue(request, "USER_POST_LIST");
    }

    /**
     * Delete post request to server
     *
     * @param url    The server URL to send the request to
     * @param postId The ID of the post to be deleted
     */
    private void deleteRepost(String url, String postId) {
        try {
            // post_id and the auth token are inserted as bare JSON values.
            requestBody = new org.json.JSONObject("{\"post_id\": " + postId + ", \"primary_user_id\": " + MyApplication.getInstance().getHelper().getUser().getAuthToken() + " }");
        } catch (org.json.JSONException e) {
            Log.d("delete_repost_test", e.toString());
        }
        // Logs whatever requestBody holds after the parse above.
        Log.d("delete_repost_test", requestBody.toString());
        request = new JsonObjectRequest(Request.Method.POST, url, requestBody, response -> {
            Log.d("delete_repost_test", response.toString());
            if (response != null) {
                try {
                    if (!response.getBoolean("error")) {
                        if (response.getInt("success") == 1) {
                            showMessage("Post deleted");
                            // Removes the row at postPosition, the list position saved by
                            // onMoreClick, rather than searching by id, then tells other screens
                            // through the postDeleted broadcast.
                            postAdapter.removePost(postPosition);
                            postAdapter.notifyDataSetChanged();
                            broadcastPostDeleted(postId);
                        }
                    } else {
                        // An error flag in the response shows the server's message and leaves the
                        // row in place.
                        showMessage(response.getString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, error -> {
            if (error != null) {
                if (error.networkResponse != null) {
                    String errorDetails;
                    try {
                        errorDetails = new String(error.networkResponse.data, "utf-8");
                        org.json.JSONObject jsonError = new org.json.JSONObject(errorDetails);
                        if (jsonError.getBoolean("error")) {
                            showMessage(jsonError.getString("message"));
                        }
                    } catch (org.json.JSONException | UnsupportedEncodingException ignored) {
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
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("authapi", MyApplication.getInstance().getHelper().getApiKey());
                params.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                return params;
            }
        };
        // Not cached and queued without a tag, so only the activity-wide cancel in onPause and
        // onDestroy is applied to it.
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * Fetches like count and updates like count view
     *
     * @param url
     * @param postId
     */
    private void fetchLikeCount(String url, String postId) {
        // Same query parameters as refreshCommentCount: post_id and primary_user_id.
        Uri.Builder builtUri = Uri.parse(url).buildUpon();
        builtUri.appendQueryParameter("post_id", postId);
        builtUri.appendQueryParameter("primary_user_id", String.valueOf(MyApplication.getInstance().getHelper().getUser().getAuthToken()));

        request = new JsonObjectRequest(
                Request.Method.GET,
                builtUri.toString(),
                response -> {
                    if (response != null) {
                        try {
                            // updateLikeCount parses the counts and applies them to the adapter;
                            // its exceptions are only logged here.
                            updateLikeCount(response, postId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, error -> {
            if (error != null) {
                if (error.networkResponse != null) {
                    String errorDetails;
                    try {
                        errorDetails = new String(error.networkResponse.data, "utf-8");
                        org.json.JSONObject jsonError = new org.json.JSONObject(errorDetails);
                        if (jsonError.getBoolean("error")) {
                            showMessage(jsonError.getString("message"));
                        }
                    } catch (org.json.JSONException | UnsupportedEncodingException ignored) {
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
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("authapi", MyApplication.getInstance().getHelper().getApiKey());
                params.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(
                5000, 2,
                2.0f));
        request.setShouldCache(false);
        // Shares the USER_POST_LIST tag with refreshCommentCount, so cancelling one kind of count
        // request also cancels the other.
        MyApplication.getInstance().addToRequestQueue(request, "USER_POST_LIST");
    }

    /**
     * Unlikes a post and broadcasts the change on success
     *
     * @param url
     */
    private void sendUnlike(String url, String postId) {
        try {
            // post_id and the auth token are inserted as bare JSON values.
            requestBody = new org.json.JSONObject("{\"post_id\": " + postId + ", \"primary_user_id\": " + MyApplication.getInstance().getHelper().getUser().getAuthToken() + " }");
        } catch (org.json.JSONException e) {
            Log.d("unlike_test", e.toString());
        }
        Log.d("unlike_test", requestBody.toString());
        Request<org.json.JSONObject> request = new JsonObjectRequest(Request.Method.POST, url, requestBody, response -> {
            Log.d("unlike_test", response.toString());
            if (response != null) {
                try {
                    if (!response.getBoolean("error")) {
                        if (response.getInt("success") == 1) {
                            // Unlike success sends the same postLike broadcast as a like, so the
                            // event does not say which of the two happened.
                            broadcastPostLiked(postId);
                        }
                    } else {
                        //If an error occurred
                        showMessage(response.getString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (posts != null) {
            }
        }, error -> {
            if (error != null) {
                if (error.networkResponse != null) {
                    String errorDetails;
                    try {
                        errorDetails = new String(error.networkResponse.data, "utf-8");
                        org.json.JSONObject jsonError = new org.json.JSONObject(errorDetails);
                        if (jsonError.getBoolean("error")) {
                            showMessage(jsonError.getString("message"));
                        }
                    } catch (org.json.JSONException | UnsupportedEncodingException ignored) {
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
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                // Uses the authToken field read in onCreateView, like sendLike.
                params.put("authtoken", authToken);
                params.put("authapi", MyApplication.getInstance().getHelper().getApiKey());
                return params;
            }
        };
        request.setShouldCache(false);
        // Tagged UNLIKE, which unlikePost cancels before each new unlike.
        MyApplication.getInstance().addToRequestQueue(request, "UNLIKE");
    }

    /**
     * Broadcasts an event that the current post has been liked/unliked
     *
     * @param postId
     */
    private void broadcastPostLiked(String postId) {
        // Sent on the "LocalBroadcast" action that feedReceiver also listens on; "postLike" with
        // message_list "none" matches none of its branches, so the fragment does not react to its
        // own event.
        Intent intent = new Intent("LocalBroadcast");
        intent.putExtra("message", "postLike");
        intent.putExtra("message_list", "none");
        intent.putExtra("post_id", postId);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Broadcasts an event that post has been deleted
     */
    private void broadcastPostDeleted(String postId) {
        // "postDeleted" differs from the "postDeletedUserPost" value the receiver handles, and
        // with no message_list the receiver's like branch is skipped too.
        Intent intent = new Intent("LocalBroadcast");
        intent.putExtra("message", "postDeleted");
        intent.putExtra("post_id", postId);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Receives local broadcasts about profile edits, deleted posts, new comments and likes
     */
    private BroadcastReceiver feedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // message selects the main action and message_list a second, independent one; one
            // intent can trigger both.
            String localBroadcast = intent.getStringExtra("message");
            String includes = intent.getStringExtra("message_list");
            // Profile, photo or post edits reload the whole feed, which replaces the adapter.
            if (localBroadcast.equals("editProfile")
                    || localBroadcast.equals("editPhoto")
                    || localBroadcast.equals("postEdit"))
            {
                // The username is read from the helper when the broadcast arrives.
                username = MyApplication.getInstance().getHelper().getUser().getUsername();
                feedUrl = "https://api.versebook.example/prod/repost".replace("_ID_", username);
                if (isNetworkAvailable()) {
                    // The reload is skipped when offline.
                    loadReposts(feedUrl);
                }
            }
            else if (localBroadcast.equals("postDeletedUserPost")) {
                String deletedPost = intent.getStringExtra("post_id");
                // Removes by post id through the adapter rather than by position; the id string
                // must be decimal text for Integer.valueOf.
                if (postAdapter != null) {
                    postAdapter.removePostsById(Integer.valueOf(deletedPost));
                    postAdapter.notifyDataSetChanged();
                }
            }
            else if (localBroadcast.equals("postComment")) {
                String postId = intent.getStringExtra("post_id");
                if (isNetworkAvailable()) {
                    // Cancels any count request still pending under USER_POST_LIST, so only the
                    // newest refresh reaches the adapter; fetchLikeCount uses the same tag, so a
                    // pending like refresh is cancelled too.
                    MyApplication.getInstance().cancelPendingRequests("USER_POST_LIST");
                    refreshCommentCount("https://api.versebook.example/prod/viewpost".replace("_ID_", postId), postId);
                }
            }
            // Checked after the message branches, so a single intent can trigger both a comment
            // refresh and a like refresh.
            if (includes != null) {
                if (includes.equals("postLikeList")) {
                    String updatedPost = intent.getStringExtra("post_id");
                    if (isNetworkAvailable()) {
                        // Same tag cancellation as the comment refresh, here clearing a pending
                        // comment or like count request.
                        MyApplication.getInstance().cancelPendingRequests("USER_POST_LIST");
                        fetchLikeCount("https://api.versebook.example/prod/viewpost".replace("_ID_", updatedPost), updatedPost);
                    }
                }
            }
        }
    };

    /**
     * Checks if all permissions are granted
     *
     * @param context     The app context
     * @param permissions Permissions to check
     * @return true if all permissions are granted otherwise returns false
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        // A null context or null array skips the loop and reports true, as does an empty array;
        // otherwise one permission not granted is enough for false.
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
     * Posts the post id and user to the given URL; used for nominations and, for "sapphire"
     * members, for boosts.
     */
    public void nominatePost(String postId, String nominatePostUrl)
    {
        try {
            // post_id and the auth token are inserted as bare JSON values.
            requestBody = new org.json.JSONObject("{\"post_id\": " + postId + ", \"primary_user_id\": " + MyApplication.getInstance().getHelper().getUser().getAuthToken() + " }");
        } catch (org.json.JSONException e) {
            Log.d("nominate_test", e.toString());
        }
        Log.d("nominate_test", requestBody.toString());
        // Cancels whatever is still queued under SEND_POST, which repostPost also uses, so a
        // nomination replaces a pending repost.
        MyApplication.getInstance().cancelPendingRequests("SEND_POST");
        Request<org.json.JSONObject> request = new JsonObjectRequest(Request.Method.POST, nominatePostUrl, requestBody, response -> {
            try {
                // Three outcomes: success 1 shows the success text, any other success value a
                // generic message, and error true the server's message; a missing key lands in the
                // catch with the generic message.
                if (!response.getBoolean("error")) {
                    if (response.getInt("success") == 1) {
                        showMessage("Post successfully nominated!");
                    }
                    else {
                        showMessage("Something went wrong");
                    }
                } else {
                    showMessage(response.getString("message"));
                }
            } catch (org.json.JSONException e) {
                showMessage("Something went wrong");
            }
        }, error -> {
            if (error != null) {
                if (error.networkResponse != null) {
                    String errorDetails;
                    try {
                        errorDetails = new String(error.networkResponse.data, "utf-8");
                        org.json.JSONObject jsonError = new org.json.JSONObject(errorDetails);
                        if (jsonError.getBoolean("error")) {
                            showMessage(jsonError.getString("message"));
                        }
                    } catch (org.json.JSONException | UnsupportedEncodingException ignored) {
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
        }) {
            @Override
            public Map<String, String> getHeaders ()
            {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                params.put("authapi", MyApplication.getInstance().getHelper().getApiKey());
                return params;
            }
        };

        // Same 5000, 15000 and 45000 ms attempt schedule as the list requests.
        request.setRetryPolicy(new DefaultRetryPolicy(
                5000, 2,
                2.0f));
        request.setShouldCache(false);
        // Tagged SEND_POST so the next nomination or repost can cancel it while it is still
        // queued.
        MyApplication.getInstance().addToRequestQueue(request, "SEND_POST");
    }

    public void repostPost(String postId)
    {
        try {
            // The username goes through JSONObject.quote, which adds the surrounding quotes and
            // escapes any inside, so a name containing a quote character still parses.
            requestBody = new org.json.JSONObject("{\"post_id\": " + postId +
                    ", \"primary_user_id\": " + MyApplication.getInstance().getHelper().getUser().getAuthToken() +
                    ", \"username\": " + org.json.JSONObject.quote(MyApplication.getInstance().getHelper().getUser().getUsername()) +
                    ", \"photo\": \"" + MyApplication.getInstance().getHelper().getUser().getPhoto() + "\" }");
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }

        // Replaces a nomination or repost still waiting under SEND_POST.
        MyApplication.getInstance().cancelPendingRequests("SEND_POST");

        String repostPostUrl = "https://api.versebook.example/prod/reposts".replace("_ID_", postId);

        Request<org.json.JSONObject> request = new JsonObjectRequest(Request.Method.POST, repostPostUrl, requestBody, response -> {
            Log.d("repost_post_test", response.toString());
            try {
                if (!response.getBoolean("error")) {
                    if (response.getInt("success") == 1) {
                        showMessage("Post successfully reposted!");
                        // A successful repost sets the helper's repost flag to "1"; this class
                        // does not read that flag.
                        MyApplication.getInstance().getHelper().setRepostFlag("1");
                    }
                    else {
                        showMessage("Something went wrong");
                    }
                } else {
                    showMessage(response.getString("message"));
                }
            } catch (org.json.JSONException e) {
                showMessage("Something went wrong");
            }
        }, error -> {
            if (error != null) {
                if (error.networkResponse != null) {
                    String errorDetails;
                    try {
                        errorDetails = new String(error.networkResponse.data, "utf-8");
                        org.json.JSONObject jsonError = new org.json.JSONObject(errorDetails);
                        if (jsonError.getBoolean("error")) {
                            showMessage(jsonError.getString("message"));
                        }
                    } catch (org.json.JSONException | UnsupportedEncodingException ignored) {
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
        }) {
            @Override
            public Map<String, String> getHeaders ()
            {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                params.put("authapi", MyApplication.getInstance().getHelper().getApiKey());
                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(
                5000, 2,
                2.0f));
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, "SEND_POST");
    }

    public void setFabVisibility(int visibility) {
        // Needs fab from onCreateView.
        fab.setVisibility(visibility);
    }

    public void shareViaChooser() {
        // Reads the PNG that saveAndShare has just written to the cache's images folder; the
        // FileProvider authority string must match the one declared for the app.
        File imagePath = new File(getActivity().getCacheDir(), "images");
        File newFile = new File(imagePath, "image.png");
        Uri contentUri = FileProvider.getUriForFile(getActivity(), "io.mi.ra.kee.fileprovider", newFile);

        if (contentUri != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            String mShareText = "\n\n";
            // postedBy comes from the last onShareClick, in the form "Posted by @name".
            mShareText = postedBy + " on Versebook app.\n\n";
            shareIntent.putExtra(Intent.EXTRA_TEXT, mShareText + "Join Versebook - a community for writers, readers and poets. Download the android app today : \n\n https://play.google.com/store/apps/details?id=io.mi.ra.kee&hl=en");
            // The read grant lets the receiving app open the content URI without storage
            // permission of its own.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setDataAndType(contentUri, getActivity().getContentResolver().getType(contentUri));
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            try {
                // The chooser lists the apps that accept ACTION_SEND for this type; a launch
                // failure shows a toast.
                startActivity(Intent.createChooser(shareIntent, "Share via"));
            } catch (Exception launchError) {
                Toast.makeText(getActivity(), "Something went wrong. Please try again later.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void shareToFacebook() {
        // Captures rootImage directly, as captureView does, instead of reading the cache file that
        // the other targets use.
        View view2 = rootImage;
        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = Bitmap.createBitmap(view2.getWidth(), view2.getHeight(), conf);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawARGB(100, 225, 225, 255);
        view2.draw(canvas);

        // Uses the same watermark drawable as the other capture paths.
        Bitmap watermark = BitmapFactory.decodeResource(getResources(), R.drawable.selnezo);
        Bitmap cs = applyBlur(bitmap, watermark);

        SharePhoto photo = new SharePhoto.Builder()
                .setBitmap(cs)
                .build();
        SharePhotoContent content = new SharePhotoContent.Builder()
                .addPhoto(photo)
                .build();
        // The dialog's results arrive through onActivityResult, which forwards them to
        // callbackManager.
        shareDialog.show(content);
    }

    public void shareToInstagram() {
        File imagePath = new File(getActivity().getCacheDir(), "images");
        File newFile = new File(imagePath, "image.png");
        // Same cached file and FileProvider URI as shareViaChooser.
        Uri contentUri = FileProvider.getUriForFile(getActivity(), "io.mi.ra.kee.fileprovider", newFile);

        if (contentUri != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            String mShareText = "\n\n";
            mShareText = postedBy + " on Versebook app.\n\n";
            shareIntent.putExtra(Intent.EXTRA_TEXT, mShareText + "Join Versebook - the most exciting social network for writers, readers and poets. \n\nDownload Versebook and start writing : \n\n https://play.google.com/store/apps/details?id=io.mi.ra.kee&hl=en");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setDataAndType(contentUri, getActivity().getContentResolver().getType(contentUri));
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            // setPackage limits the intent to that one app; when it is not installed,
            // startActivity throws and the toast is shown.
            shareIntent.setPackage("com.instagram.android");
            try {
                startActivity(shareIntent);
            } catch (Exception launchError) {
                Toast.makeText(getActivity(), "Something went wrong. Please try again later.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void shareToWhatsapp() {
        File imagePath = new File(getActivity().getCacheDir(), "images");
        File newFile = new File(imagePath, "image.png");
        // Same cached file and FileProvider URI as shareViaChooser.
        Uri contentUri = FileProvider.getUriForFile(getActivity(), "io.mi.ra.kee.fileprovider", newFile);

        if (contentUri != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            String mShareText = "\n\n";
            mShareText = postedBy + " on Versebook app.\n\n";
            shareIntent.putExtra(Intent.EXTRA_TEXT, mShareText + "Join Versebook - the most exciting social network for writers, readers and poets. \n\nDownload Versebook and start writing : \n\n https://play.google.com/store/apps/details?id=io.mi.ra.kee&hl=en");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setDataAndType(contentUri, getActivity().getContentResolver().getType(contentUri));
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            // Limited to that one package, with the same toast when it cannot be started.
            shareIntent.setPackage("com.whatsapp");
            try {
                startActivity(shareIntent);
            } catch (Exception launchError) {
                Toast.makeText(getActivity(), "Something went wrong. Please try again later.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Copies the caption with a platform specific follow text to the clipboard
     */
    public void copyCaption(String platform, String text) {
        String extraText = null;
        // The platform keys are case-sensitive and capitalised here, unlike the lower-case keys of
        // saveAndShare.
        switch (platform) {
            case "Instagram":
                extraText = "\nFollow @" + MyApplication.getInstance().getHelper().getUser().getUsername() + " on @versebookapp\n\n#versebook #inkverse  #poems #poetry  #writersnetwork #quotes #quote #writersofinstagram #stories #ttt #quoteoftheday #writersofig #writersofinkverse  #wordporn #writing #writer ";
                break;
            case "Whatsapp":
                extraText = "\nFollow my writings on www.versebook.example/" + MyApplication.getInstance().getHelper().getUser().getUsername() + " #versebook #inkverse  ";
                break;
            case "Facebook":
                extraText = "\nFollow my writings on www.versebook.example/" + MyApplication.getInstance().getHelper().getUser().getUsername() + " #versebook #inkverse  @Inkverse";
                break;
            case "Others":
                extraText = "\nFollow my writings on www.versebook.example/" + MyApplication.getInstance().getHelper().getUser().getUsername() + " #versebook #inkverse  ";
                break;
            default:
                break;
        }
        // The extra text starts with a newline, so with the one added here a blank line separates
        // it from the caption.
        text = text + "\n" + extraText;
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        // Replaces whatever was on the clipboard before.
        ClipData clip = ClipData.newPlainText("Caption : ", text);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Draws the watermark image onto the given bitmap
     */
    public Bitmap applyBlur(Bitmap bitmap_main, Bitmap mark) {
        bitmap_main.getHeight();
        // The mark is placed at position 0, 0 of the main bitmap, and the builder draws it onto
        // the image it returns.
        com.watermark.androidwm_light.bean.WatermarkImage options = new com.watermark.androidwm_light.bean.WatermarkImage(mark);
        options.setPositionX(0.0);
        options.setPositionY(0.0);
        options.setImageAlpha(500);
        options.setSize(0.2);

        // Callers pass a captured post view and the selnezo drawable; the returned bitmap is what
        // gets shared or saved.
        com.watermark.androidwm_light.WatermarkBuilder builder = com.watermark.androidwm_light.WatermarkBuilder.create(getActivity(), bitmap_main);
        builder.loadWatermarkImage(options);

        return builder.getWatermark().getOutputImage();
    }

    @Override
    public void onProfileClick(View view) {
        int[] screenLocation = new int[2];
        view.getLocationOnScreen(screenLocation);
        // getLocationOnScreen gives the top-left corner; adding half the width moves x to the
        // view's horizontal centre, while y stays at its top.
        screenLocation[0] += view.getWidth() / 2;
        // The username is read from the row's username TextView, not from the post list.
        String username = ((TextView) view.findViewById(R.id.username)).getText().toString();
        OtherUserProfile.startFromLocation(screenLocation, getActivity(), username);
        // Zero animations replace the default activity transition.
        getActivity().overridePendingTransition(0, 0);
    }

    public void showTrialActivity(String medium) {
        Bundle bundle = new Bundle();
        bundle.putString("medium", medium);
        // Logs the medium both to analytics and to the helper's tracker before opening the trial
        // screen.
        analytics.logEvent("sub_sales_banner", bundle);
        MyApplication.getInstance().getHelper().trackEvent("trial_banner", medium, "profile_repost");
        Intent intent = new Intent(getActivity(), TrialActivity.class);
        startActivity(intent);
    }

    /**
     * Shows the context menu of a post; menuType 0 is another user's post, 1 an own post, 2 a repost
     */
    public void showPostMenu(ViewGroup view, int postId, int ownPost, int postPosition, int menuType) {
        // The layout is chosen from menuType, which onMoreClick fills with the fragment's feedFlag
        // rather than the ownPost value.
        Dialog dialog = new Dialog(this.getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (menuType == 1) {
            dialog.setContentView(R.layout.dialog_view_context_menu_delete);

            // Every listener in this dialog dismisses it before acting.
            Button btnDelete = (Button) dialog.findViewById(R.id.btnEdit);
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    onEditClick(postId, view);
                }
            });

            btnDelete = (Button) dialog.findViewById(R.id.btnBoost);
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    onBoostClick(postId, view);
                }
            });
        }
        else if (menuType == 2) {
            // The repost layout binds no buttons of its own; only the two bound below for every
            // layout.
            dialog.setContentView(R.layout.dialog_view_context_menu_repost);
        }
        else if (menuType == 0) {
            dialog.setContentView(R.layout.dialog_view_context_menu);
            Button btnDelete = (Button) dialog.findViewById(R.id.btnRepost);
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    onRepostClick(postId, view);
                }
            });

            btnDelete = (Button) dialog.findViewById(R.id.btnNominate);
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    onNominateClick(postId, view);
                }
            });
        }

        // Bound for every layout, so each layout used here must contain btnPlagiarism and
        // btnReport, or findViewById returns null.
        Button btnDeletePost = (Button) dialog.findViewById(R.id.btnPlagiarism);
        btnDeletePost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                onPlagiarismClick(postId, view);
            }
        });

        btnDeletePost = (Button) dialog.findViewById(R.id.btnReport);
        btnDeletePost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Passes menuType on to onDeleteClick, which for 0 opens the report screen, for 1
                // deletes the post and for 2 deletes the repost.
                onDeleteClick(postId, menuType);
            }
        });

        dialog.show();
    }

    public void showDeleteDialog(int selectedPostId, String url) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.view_dialog_delete);

        Button btnDelete = (Button) dialog.findViewById(R.id.btnAccept);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Connectivity is checked again on confirm, since it may have changed while the
                // dialog was open.
                if (isNetworkAvailable()) {
                    String.valueOf(selectedPostId);
                    // The same URL is used for post and repost deletes; onDeleteClick chose it
                    // from the flag.
                    deleteRepost(url, String.valueOf(selectedPostId));
                } else {
                    showMessage("No internet connection");
                }
            }
        });

        Button btnCancel = (Button) dialog.findViewById(R.id.btnReject);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public void shareViewTo(View view2, String platform) {
        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        // Same capture as captureView: a bitmap of the view's size, filled with a fixed ARGB
        // colour, then the view drawn over it; a view with zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(view2.getWidth(), view2.getHeight(), conf);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawARGB(100, 225, 225, 255);
        view2.draw(canvas);

        Bitmap watermark = BitmapFactory.decodeResource(getResources(), R.drawable.selnezo);
        Bitmap cs = applyBlur(bitmap, watermark);
        // Saves to the cache and hands off to the share method for the given lower-case platform
        // key.
        saveAndShare(cs, platform);
    }

    public void showShareDialog(String tempCaption) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Own posts get the layout with the extra video option; both layouts must hold the
        // Facebook, Instagram, WhatsApp, save and others controls bound below.
        if (isOwnPost) {
            dialog.setContentView(R.layout.dialog_share_video);
            LinearLayout layoutShareVideo = (LinearLayout) dialog.findViewById(R.id.layoutShareVideo);
            layoutShareVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    Bundle bundle = new Bundle();
                    bundle.putString("medium", "video_gallery");
                    bundle.putString("content_type", "video");
                    analytics.logEvent("share", bundle);

                    // Looks up the post by selectedPosition, the id saved in onShareClick.
                    Post post = postAdapter.getPostById(selectedPosition);
                    if (post.getReposted().equals("true")) {
                        showMessage("Reposted post cannot be edited");
                    }
                    else {
                        String postTitle = null;
                        String postBody = null;
                        String postCaption = null;
                        if (post != null) {
                            postTitle = post.getTitle();
                            postBody = post.getBody();
                            postCaption = post.getCaption();
                        }

                        // Title, body and caption go to the editor through the SELNEZO
                        // preferences, not the intent. Each commit writes synchronously before the
                        // activity starts.
                        prefsEditor.putString("title", org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(postTitle));
                        prefsEditor.commit();

                        prefsEditor.putString("body", org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(postBody));
                        prefsEditor.commit();

                        prefsEditor.putString("caption", org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(postCaption));
                        prefsEditor.commit();

                        // Styling goes to the editor as string extras, with post_type "EDIT".
                        Intent intent = new Intent(getActivity(), NewPostPublishEditActivity.class);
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
        }
        else {
            dialog.setContentView(R.layout.dialog_share);
        }

        Bundle bundle = new Bundle();
        bundle.putString("method", "share_button");
        bundle.putString("content_type", "image");
        // Logged each time the dialog opens, before the user picks a target.
        analytics.logEvent("share", bundle);

        ImageButton btnDelete = (ImageButton) dialog.findViewById(R.id.btnFacebook);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // From Android 10 (Q), the Facebook button takes the generic chooser path, with no
                // caption copy and no facebook analytics event; older versions copy the caption
                // and open the SDK share dialog.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    shareViewTo(rootImage, "others");
                }
                else {
                    copyCaption("Facebook", tempCaption);
                    shareToFacebook();
                    Bundle bundle = new Bundle();
                    bundle.putString("medium", "facebook");
                    bundle.putString("content_type", "image");
                    analytics.logEvent("share", bundle);
                }
            }
        });

        btnDelete = (ImageButton) dialog.findViewById(R.id.btnInstagram);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The caption is copied first, so it is on the clipboard when the target app
                // opens.
                copyCaption("Instagram", tempCaption);
                shareViewTo(rootImage, "instagram");
                Bundle bundle = new Bundle();
                bundle.putString("medium", "instagram");
                bundle.putString("content_type", "image");
                analytics.logEvent("share", bundle);
            }
        });

        btnDelete = (ImageButton) dialog.findViewById(R.id.btnWhatsapp);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                copyCaption("Whatsapp", tempCaption);
                shareViewTo(rootImage, "whatsapp");
                Bundle bundle = new Bundle();
                bundle.putString("medium", "whatsapp");
                bundle.putString("content_type", "image");
                analytics.logEvent("share", bundle);
            }
        });

        LinearLayout saveImage = (LinearLayout) dialog.findViewById(R.id.layoutSaveImage);
        saveImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // saveImage may first ask for storage permission and then finish in
                // onRequestPermissionsResult.
                saveImage();
            }
        });

        LinearLayout share = (LinearLayout) dialog.findViewById(R.id.layout_others);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                copyCaption("Others", tempCaption);
                shareViewTo(rootImage, "others");
                Bundle bundle = new Bundle();
                bundle.putString("medium", "others");
                bundle.putString("content_type", "image");
                analytics.logEvent("share", bundle);
            }
        });
        dialog.show();
    }

    /**
     * Renders a view into a new ARGB_8888 bitmap of its current size, after filling it with a
     * fixed colour so transparent areas are not left empty; throws if the view has zero width or
     * height.
     */
    public Bitmap captureView(View view) {
        int width = view.getWidth();
        int height = view.getHeight();
        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = Bitmap.createBitmap(width, height, conf);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawARGB(100, 225, 225, 255);
        view.draw(canvas);
        return bitmap;
    }

    public void refreshFeed() {
        // Clearing first empties the list at once, before the reload response replaces the
        // adapter.
        if (postAdapter != null)
            postAdapter.clearPosts();
        // Reset so that reloadOrLoadMore treats the next fab tap as a full reload until another
        // page is loaded.
        pageOffset = 0;
        if (isNetworkAvailable()) {
            // With no feedUrl nothing is requested, and the fab and spinner stay as they were.
            if (feedUrl != null) {
                loadReposts(feedUrl);
            }
        } else {
            setFabVisibility(View.VISIBLE);
            showMessage("No internet connection");
        }
    }

    @Override
    public void onRefresh() {
        // Only stops the spinner; the pull gesture is disabled in onCreateView, so reloads go
        // through refreshFeed and the fab.
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onRepostClick(int postPosition, ViewGroup view) {
        // The scroll manager's menu is closed before the confirmation dialog opens.
        FeedScrollManager.getInstance().hideMenu();
        // postPosition here receives the post id passed by showPostMenu and is used as the adapter
        // lookup key.
        Post repostData = postAdapter.getPostById(postPosition);
        showRepostDialog(String.valueOf(repostData.getPostId()));
    }

    @Override
    public void onBoostClick(int postPosition, ViewGroup view) {
        FeedScrollManager.getInstance().hideMenu();
        // The value passed by showPostMenu is the post id and is used as the adapter lookup key;
        // the post's own id is then confirmed in the dialog.
        Post repostData = postAdapter.getPostById(postPosition);
        showBoostDialog(String.valueOf(repostData.getPostId()));
    }

    public void showRepostDialog(String postId) {
        Dialog dialog = new Dialog(this.getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Reuses the logout_dialog layout, writing the question into its btnGallery TextView.
        dialog.setContentView(R.layout.logout_dialog);

        TextView dialogText = (TextView) dialog.findViewById(R.id.btnGallery);
        dialogText.setText("Recommend this post to your followers?\n\nRepost it. It'll go on your profile and will be shared with your followers");

        Button btnAccept = (Button) dialog.findViewById(R.id.btnAccept);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Bundle bundle = new Bundle();
                bundle.putString("medium", "repost");
                // Three analytics events per confirmed repost: engagement and consumption with
                // medium "repost", then "repost" with an empty bundle.
                analytics.logEvent("engagement", bundle);
                Bundle bundle1 = new Bundle();
                bundle1.putString("medium", "repost");
                analytics.logEvent("consumption", bundle1);
                Bundle bundle2 = new Bundle();
                analytics.logEvent("repost", bundle2);

                repostPost(postId);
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

    public void showBoostDialog(String postId) {
        Dialog dialog = new Dialog(this.getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.logout_dialog);

        TextView dialogText = (TextView) dialog.findViewById(R.id.btnGallery);
        // Same reused layout as showRepostDialog, with the message from a string resource.
        dialogText.setText(getString(R.string.action_boost_post));

        Button btnAccept = (Button) dialog.findViewById(R.id.btnAccept);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Only the "sapphire" plan nominates the post for a boost; any other plan, or
                // none, opens the trial screen, and the boost event is logged in both cases.
                if (MyApplication.getInstance().getHelper().getMembershipPlan() != null
                        && MyApplication.getInstance().getHelper().getMembershipPlan().equals("sapphire")) {
                    nominatePost(postId, "https://api.versebook.example/prod/boost-nomination".replace("_ID_", postId));
                }
                else {
                    showTrialActivity("boost_post");
                }
                Bundle bundle = new Bundle();
                analytics.logEvent("boost", bundle);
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

    @Override
    public void onDeleteClick(int postId, int feedFlag) {
        FeedScrollManager.getInstance().hideMenu();
        if (isNetworkAvailable()) {
            String url;
            showMessage(String.valueOf(feedFlag));
            // Flags 1 and 2 pick a delete URL and ask for confirmation, 0 opens the report screen
            // at once, and any other value does nothing.
            if (feedFlag == 1) {
                url = "https://api.versebook.example/prod/posts/delete-post".replace("_ID_", String.valueOf(postId));
            }
            else if (feedFlag == 0) {
                    Intent intent = new Intent(getActivity(), ReportActivity.class);
                    intent.putExtra("post_id", String.valueOf(postId));
                    startActivity(intent);
                    return;
            }
            else if (feedFlag == 2) {
                url = "https://api.versebook.example/prod/reposts/delete".replace("_ID_", String.valueOf(postId));
            }
            else {
                return;
            }
            // The URL chosen above is used only once the user confirms in the dialog.
            showDeleteDialog(postId, url);
        } else {
            showMessage("No internet connection");
        }
    }

    @Override
    public void onNominateClick(int postId, ViewGroup view) {
        FeedScrollManager.getInstance().hideMenu();
        // The value given by showPostMenu is the post id and serves as the adapter lookup key.
        Post repostData = postAdapter.getPostById(postId);
        // When the adapter has no post for the id, "0" is sent as the post id.
        String nominatePostId = "0";
        if (repostData != null) {
            nominatePostId = String.valueOf(repostData.getPostId());
        }
        nominatePost(nominatePostId, "https://api.versebook.example/prod/nominate-pod".replace("_ID_", nominatePostId));
    }

    @Override
    public void onPlagiarismClick(int postId, ViewGroup view) {
        FeedScrollManager.getInstance().hideMenu();
        Post repostData = postAdapter.getPostById(postId);
        String title = null, body = null;
        if (repostData != null) {
            title = repostData.getTitle();
            body = repostData.getBody();
        }

        try {
            // The literal "none" marks an empty title or body: title "none" searches the body
            // alone, body "none" the title alone, otherwise both are joined by a space, so "Dawn"
            // and "Light falls" give "Dawn Light falls".
            if (title != null && body != null) {
                if (title.equals("none"))  {
                    title = body;
                }
                else if (body.equals("none")) {
                    //Do nothing
                }
                else {
                    title = title + " " + body;
                }
            }
            else {
                // A missing post, title or body searches for an empty string.
                title = "";
            }
            if (title != null) {
                // Uri.encode percent-encodes the text, so the space in "Dawn Light falls" becomes
                // %20.
                Uri webpage = Uri.parse("http://www.google.com/#q=" + Uri.encode(title));
                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                startActivity(intent);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onEditClick(int postId, ViewGroup view) {
        FeedScrollManager.getInstance().hideMenu();
        // postId is the id forwarded by showPostMenu and is used as the adapter lookup key.
        Post post = postAdapter.getPostById(postId);
        if (post.getReposted().equals("true")) {
            showMessage("Reposted post cannot be edited");
        }
        else {
            String postTitle = null;
            String postBody = null;
            String postCaption = null;

            if (post != null) {
                postTitle = post.getTitle();
                postBody = post.getBody();
                post.getUser().getUsername();
                postCaption = post.getCaption();
            }

            // Same preference hand-off as the share dialog's video option, but these values go
            // through escapeHtml4 rather than unescapeHtml4.
            prefsEditor.putString("title", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(postTitle));
            prefsEditor.commit();

            prefsEditor.putString("body", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(postBody));
            prefsEditor.commit();

            prefsEditor.putString("caption", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(postCaption));
            prefsEditor.commit();

            Intent intent = new Intent(getActivity(), NewPostActivityEdit.class);
            // Most styling values go as strings built with String.valueOf; background_image_id and
            // language are passed unchanged.
            intent.putExtra("post_id", String.valueOf(post.getPostId()));
            intent.putExtra("text_color", String.valueOf(post.getTextColor()));
            intent.putExtra("bg_color", String.valueOf(post.getBgColor()));
            intent.putExtra("text_size", String.valueOf(post.getTextSize()));
            intent.putExtra("text_align", String.valueOf(post.getTextAlign()));
            intent.putExtra("font_type", String.valueOf(post.getTextFont()));
            intent.putExtra("background_image_url", String.valueOf(post.getBackgroundImageUrl()));
            intent.putExtra("background_image_id", post.getBackgroundImageId());
            intent.putExtra("language", post.getLanguage());
            intent.putExtra("text_bg_color", String.valueOf(post.getTextBgColor()));

            UnsplashPhoto unsplashPhoto = post.getUnsplashPhoto();
            // photo_link is filled from the background image URL rather than from the photo
            // object; the credit fields come from the post's UnsplashPhoto.
            intent.putExtra("photo_link", post.getBackgroundImageUrl());
            intent.putExtra("photographer_name", unsplashPhoto.getPhotographerName());
            intent.putExtra("unsplash_id", unsplashPhoto.getUnsplashId());
            intent.putExtra("photographer_link", unsplashPhoto.getPhotographerLink());
            intent.putExtra("post_type", "EDIT");
            startActivity(intent);
        }
    }

    @Override
    public void onCommentClick(View view, int position, int postId, String postedBy, String language) {
        Intent intent = new Intent(getActivity(), CommentsActivity.class);
        int[] startingLocation = new int[2];
        view.getLocationOnScreen(startingLocation);
        // Only the vertical start position of the clicked view is passed on.
        intent.putExtra("arg_drawing_start_location", startingLocation[1]);
        // user_post is "yes" when the post's author is the signed-in user, compared by exact
        // username.
        if (postedBy.equals(MyApplication.getInstance().getHelper().getUser().getUsername())) {
            intent.putExtra("user_post", "yes");
        }
        else {
            intent.putExtra("user_post", "no");
        }
        intent.putExtra("post_id", String.valueOf(postId));
        intent.putExtra("language", String.valueOf(language));
        startActivity(intent);
        // Zero animations replace the default transition, as in onProfileClick.
        getActivity().overridePendingTransition(0, 0);
    }

    public void unlikePost(String source, int postId) {
        // Drops any unlike still queued, so quick repeated taps send only the last one.
        MyApplication.getInstance().cancelPendingRequests("UNLIKE");
        sendUnlike("https://api.versebook.example/prod/unlike", String.valueOf(postId));
    }

    @Override
    public void onLikesCountClick(View view) {
        // The count is parsed from the row's txtLike text, so it must be a plain integer; text
        // such as "1k" makes Integer.valueOf throw.
        int repostCount = Integer.valueOf(((TextView) view.findViewById(R.id.txtLike)).getText().toString());
        if (repostCount == 0) {
            showMessage("No likes");
        }
        else {
            Intent intent = new Intent(getActivity(), UsersListActivity.class);
            // The likes list URL is built from the row's post_id TextView and handed to
            // UsersListActivity with the "Recognition" tag.
            String url = "https://api.versebook.example/prod/likes?post_id=" + ((TextView) view.findViewById(R.id.post_id)).getText().toString();
            intent.putExtra("url", url);
            intent.putExtra("tag", "Recognition");
            startActivity(intent);
        }
    }

    @Override
    public void onRepostCountClick(View view) {
        // Same parsing rule as the likes count: txtRepost must hold a plain integer.
        int repostCount = Integer.valueOf(((TextView) view.findViewById(R.id.txtRepost)).getText().toString());
        if (repostCount == 0) {
            showMessage("No reposts");
        }
        else {
            Intent intent = new Intent(getActivity(), UsersListActivity.class);
            // Built from the row's post_id TextView and opened with the "Reposts" tag.
            String url = "https://api.versebook.example/prod/reposts-count?post_id=" + ((TextView) view.findViewById(R.id.post_id)).getText().toString();
            intent.putExtra("url", url);
            intent.putExtra("tag", "Reposts");
            startActivity(intent);
        }
    }

    @Override
    public void onMoreClick(View view, int postId, int isOwnPost, int postPosition) {
        // Saved for deleteRepost, which removes the row at this position after a successful
        // delete.
        this.postPosition = postPosition;
        postAdapter.getPostById(postId);
        // The menu layout comes from feedFlag, so every post in this feed gets the same menu type,
        // whatever isOwnPost says.
        showPostMenu((ViewGroup) view.getRootView(), postId, isOwnPost, postPosition, feedFlag);
    }

    @Override
    public void onShareClick(int postId, View view) {
        Post p = postAdapter.getPostById(postId);
        String author = null;
        String containerCaption = null;
        rootImage = null;
        // rootImage is looked up inside the clicked row, so the later capture steps draw this
        // post.
        rootImage = (FrameLayout) view.findViewById(R.id.RootImage);

        if (p != null) {
            // postId here is the field, saved for the file name used by saveImage.
            this.postId = String.valueOf(p.getPostId());
            author = p.getUser().getUsername();
            containerCaption = p.getCaption();
            postedBy = "Posted by @" + author;
        }

        // selectedPosition keeps the id for the share dialog's edit option.
        selectedPosition = postId;
        // isOwnPost picks the share dialog layout, comparing exact usernames.
        isOwnPost = author.equals(MyApplication.getInstance().getHelper().getUser().getUsername());

        // "none" stands for no caption and becomes an empty string; any other caption is unescaped
        // from HTML entities, so "&amp;" becomes "&".
        if (containerCaption.equals("none")) {
            caption = "";
        }
        else {
            caption = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(containerCaption);
        }

        // Shown before the dialog opens; the copy itself happens when a target button is tapped.
        showMessage("Caption copied to clipboard, paste before sharing.");
        showShareDialog(caption);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialises the Facebook SDK and creates the callback manager and share dialog used by
        // shareToFacebook.
        FacebookSdk.sdkInitialize(getActivity());
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(getActivity());
        View rootView = inflater.inflate(R.layout.activity_list_view_post, container, false);
        fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        stopAudioButton = (FloatingActionButton) rootView.findViewById(R.id.fab_stop_audio);

        // The stop button ends playback through stopAudio, the same path as completion.
        stopAudioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopAudio();
            }
        });
        analytics = FirebaseAnalytics.getInstance(getActivity());

        // Read once here and used only in the like and unlike request headers.
        authToken = MyApplication.getInstance().getHelper().getUser().getAuthToken();
        // Arguments from newInstance; getArguments() is null for a fragment created some other
        // way, and these lines would then throw.
        feedUrl = getArguments().getString("url");
        feedFlag = getArguments().getInt("flag");

        MyApplication.getInstance().getHelper().getUser().getUsername();
        prefs = getActivity().getSharedPreferences("SELNEZO", Context.MODE_PRIVATE);
        // A single editor is kept for the edit flows, which commit after each put.
        prefsEditor = prefs.edit();

        postsRecycler = (RecyclerView) rootView.findViewById(R.id.rvFeed);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        postsRecycler.setLayoutManager(layoutManager);
        // The listener's onLoadMore page number only sets pageOffset; the server page comes from
        // pageId.
        postsRecycler.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                setPageAndLoad(page);
            }
        });
        // Read once here and applied by both parse methods.
        blockedUserIds = MyApplication.getInstance().getHelper().getBlockedUserIds();
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);
        // Runs after the view is attached, so the spinner can be shown; the first load of the feed
        // starts here.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                if (isNetworkAvailable()) {
                    swipeRefresh.setRefreshing(true);
                    loadReposts(feedUrl);
                } else {
                    swipeRefresh.setRefreshing(false);
                    showMessage("No internet connection");
                    setFabVisibility(View.VISIBLE);
                }
            }
        });
        swipeRefresh.setColorSchemeResources(R.color.style_color_primary);
        // The pull gesture is off; the widget only shows the loading spinner.
        swipeRefresh.setEnabled(false);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fab either reloads the feed or asks for another page, depending on
                // pageOffset.
                reloadOrLoadMore();
            }
        });
        return rootView;
    }

    public void setPageAndLoad(int page) {
        // loadPosts then adds one more, so page 2 leaves pageOffset at 3.
        pageOffset = page;
        loadMorePosts();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops and frees the player when the fragment stops; unlike stopAudio, it leaves
        // canPlayAudio and the stop button as they are.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // drop an earlier registration so the receiver is not registered twice after a pause
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(feedReceiver);
        // Stays registered through onPause until onDestroy, so broadcasts that arrive while
        // another screen is on top are still handled.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(feedReceiver, new IntentFilter("LocalBroadcast"));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Passes the host activity to cancelPendingRequests, which onDestroy calls again.
        MyApplication.getInstance().cancelPendingRequests(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver registered in onResume is removed here, not in onPause.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(feedReceiver);
        MyApplication.getInstance().cancelPendingRequests(getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results to the Facebook callback manager so the share dialog learns its
        // outcome.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void showProgress(String message) {
        // A new dialog on each call replaces the field, so hideProgress can only dismiss the
        // latest one.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(false);
        // Not cancellable by the user; only hideProgress closes it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void hideProgress() {
        // Does nothing when no dialog was shown or it is already gone.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    public void saveAndShare(Bitmap bitmap, String platform) {
        boolean saved = true;
        try {
            // Always the same path, images/image.png in the cache directory, so each share
            // overwrites the previous image, and the FileProvider URIs in the share methods point
            // to it.
            File cachePath = new File(this.getActivity().getCacheDir(), "images");
            cachePath.mkdirs();
            FileOutputStream fos = new FileOutputStream(cachePath + "/image.png");
            // PNG is lossless, so Bitmap.compress ignores the quality value 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            saved = false;
        } catch (IOException e) {
            e.printStackTrace();
            saved = false;
        }

        if (saved) {
            // Keys are lower case; an unknown platform saves the file and shares nothing.
            switch (platform) {
                case "whatsapp":
                    shareToWhatsapp();
                    break;
                case "instagram":
                    shareToInstagram();
                    break;
                case "others":
                    shareViaChooser();
                    break;
                default:
                    break;
            }
        }
        else {
            // Any write failure shows a toast and shares nothing.
            Toast.makeText(this.getActivity(), "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Saves the watermarked post image to the gallery, asking for storage permission first
     */
    public void saveImage() {
        // Both storage permissions are requested together under request code 1, which
        // onRequestPermissionsResult handles.
        String[] PERMISSIONS = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
        if (!hasPermissions(getActivity(), PERMISSIONS)) {
            requestPermissions(PERMISSIONS, 1);
        }
        else {
            // rootImage and postId are the values saved by the last onShareClick.
            Bitmap bitmap = captureView(rootImage);
            Bitmap watermark = BitmapFactory.decodeResource(getResources(), R.drawable.selnezo);
            Bitmap cs = applyBlur(bitmap, watermark);
            // For post 57 the name becomes "Image-57.png".
            saveToGallery(cs, "Image-" + postId + ".png");

            Bundle bundle = new Bundle();
            bundle.putString("medium", "image_gallery");
            bundle.putString("content_type", "image");
            analytics.logEvent("share", bundle);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Only the first result is checked, which is READ_EXTERNAL_STORAGE given the order
                // in saveImage; on grant, the same capture, watermark and save steps as saveImage
                // run.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showMessage("Permission granted");
                    Bitmap bitmap = captureView(rootImage);
                    Bitmap watermark = BitmapFactory.decodeResource(getResources(), R.drawable.selnezo);
                    Bitmap cs = applyBlur(bitmap, watermark);
                    saveToGallery(cs, "Image-" + postId + ".png");

                    Bundle bundle = new Bundle();
                    bundle.putString("medium", "image_gallery");
                    bundle.putString("content_type", "image");
                    analytics.logEvent("share", bundle);
                }
                else {
                    // Denial only shows a message; nothing is saved.
                    showMessage("Permission denied");
                }
                return;
            }
        }
    }

    private boolean isInGallery(String displayName) {
        // Asks MediaStore for image rows with exactly this display name, fetching only the _ID
        // column.
        android.database.Cursor cursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[]{displayName}, null);
        // A null cursor, which query may return, counts as not found.
        if (cursor == null) {
            return false;
        }
        try {
            // The cursor is closed in finally whether or not getCount throws.
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    public void saveToGallery(Bitmap bitmap, String filename) {
        String folderName = "/Inkverse";
        // The folder under the external storage root is created on every version, though only the
        // writes below Q use it.
        String folderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + folderName;
        File dir = new File(folderPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String fileName = filename;
        File myFile = new File(dir, fileName);
        String message = "";
        // Existence is checked in the Inkverse folder under external storage, and from Q on also
        // in the MediaStore images. A second save of the same post that finds the file reports
        // "Image already saved".
        boolean inGallery = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && isInGallery(filename + ".jpg");
        if (!myFile.exists() && !inGallery) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentResolver resolver = getActivity().getContentResolver();
                    ContentValues contentValues = new ContentValues();
                    // Appending ".jpg" to the given name gives "Image-57.png.jpg" for post 57, the
                    // same name isInGallery looks for.
                    contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, filename + ".jpg");
                    contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpg");
                    // RELATIVE_PATH places the file under DCIM.
                    contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
                    Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                    // A failed insert gives a null URI, and requireNonNull turns that into an
                    // exception caught below, whose text becomes the toast.
                    OutputStream fos = resolver.openOutputStream(Objects.requireNonNull(imageUri));
                    // JPEG at quality 100 on Q and later; the older branches write PNG.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    Objects.requireNonNull(fos).close();
                }
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    FileOutputStream out = new FileOutputStream(myFile);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                    out.flush();
                    out.close();
                    // The scanner broadcast asks the system to index the new file so that it
                    // appears in gallery apps.
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri uri = Uri.fromFile(myFile);
                    intent.setData(uri);
                    getActivity().sendBroadcast(intent);
                }
                else {
                    FileOutputStream out = new FileOutputStream(myFile);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                    out.flush();
                    out.close();
                    // Before KitKat, a media-mounted broadcast for the storage root is sent
                    // instead of a scan of the single file.
                    getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                }
                message = "success";
            } catch (Exception e) {
                e.printStackTrace();
                // The exception's text becomes the toast message.
                message = e.toString();
            }
        } else {
            message = (myFile.exists() || inGallery) ? "storedAlready" : "notStored";
        }

        // Success goes through showMessage; the other outcomes are toasts shown directly.
        if (message.equals("success")) {
            showMessage("Image saved");
        }
        else if (message.equals("storedAlready")) {
            Toast.makeText(getActivity(), "Image already saved", Toast.LENGTH_SHORT).show();
        }
        else {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    public void reloadOrLoadMore() {
        if (isNetworkAvailable()) {
            setFabVisibility(View.GONE);
            // pageOffset 0 means no page has been added since the last full load, so the whole
            // feed is reloaded; otherwise another page is requested with the current pageId.
            if (pageOffset == 0) {
                refreshFeed();
            }
            else {
                setPageAndLoad(pageOffset);
            }
        }
        else {
            // Offline, the fab stays visible for another try.
            setFabVisibility(View.VISIBLE);
            showMessage("No internet connection");
        }
    }

    public void logCharCount(String data) {
        int count = 0;
        // Counts every character except the plain space, so "a b\tc" counts 4: a, b, the tab and
        // c.
        for (int i = 0; i < data.length(); i++) {
            if (data.charAt(i) != ' ') {
                count++;
            }
        }
        Log.d("count_chars", String.valueOf(count));
    }

    public void playPostAudio(String title, String body, String caption, int postId) {
        // Network is checked first, then the plan: only "sapphire" may play and others are sent to
        // the trial screen; the post_audio event is logged before the plan check.
        if (isNetworkAvailable()) {
            Bundle bundle = new Bundle();
            analytics.logEvent("post_audio", bundle);

            if (MyApplication.getInstance().getHelper().getMembershipPlan() != null
                    && MyApplication.getInstance().getHelper().getMembershipPlan().equals("sapphire")) {
                // While a request is pending or audio is playing, taps are ignored without a
                // message.
                if (canPlayAudio) {
                    requestAudio(title, body, caption, String.valueOf(postId));
                }
            }
            else {
                showTrialActivity("post_audio");
            }
        }
        else {
            showMessage("No internet connection");
        }
    }

    @SuppressLint("RestrictedApi")
    public void stopAudio() {
        // Re-enabled first, so a new play is possible even when no player exists.
        canPlayAudio = true;
        if(mediaPlayer != null){
            if (mediaPlayer.isPlaying())
            {
                mediaPlayer.stop();
            }
            // The player is reset and released, and the field is set to null, so onStop and the
            // next stopAudio skip it.
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // stopAudioButton must exist, so this needs onCreateView to have run.
        stopAudioButton.setVisibility(View.GONE);
    }

    public void likePost(int postId) {
        // Three analytics events per like: engagement and consumption with medium "like", then
        // "like" with an empty bundle.
        Bundle bundle = new Bundle();
        bundle.putString("medium", "like");
        analytics.logEvent("engagement", bundle);
        Bundle bundle1 = new Bundle();
        bundle1.putString("medium", "like");
        analytics.logEvent("consumption", bundle1);
        Bundle bundle2 = new Bundle();
        analytics.logEvent("like", bundle2);

        // Only the newest like request stays queued. An earlier one still waiting is cancelled.
        MyApplication.getInstance().cancelPendingRequests("LIKE");
        String url = "https://api.versebook.example/prod/likes";
        // sendLike sends the post id as a JSON string in the request body.
        sendLike(url.replace("_ID_", String.valueOf(postId)), String.valueOf(postId));
    }
}
