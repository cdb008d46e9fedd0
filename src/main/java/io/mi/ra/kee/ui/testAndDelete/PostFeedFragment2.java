/*
 * Shows a paged feed of posts fetched as JSON pages with Volley, turns them into Post objects
 * (dropping posts by blocked users) and binds them to a PostFeedAdapter in a RecyclerView. It also
 * answers the adapter's callbacks for liking, commenting, reposting, nominating, boosting,
 * editing, deleting, reporting, sharing a post as an image and playing a post as generated audio.
 * The first page comes from the base URL plus "0.json" and replaces the adapter; later pages from
 * EndlessScrollListener go through loadPage and are appended, while pageNumber records where a
 * retry from the floating button resumes. onCreateView must run first, because it sets the views,
 * analytics, Facebook share objects, session data and URL arguments that most other methods read.
 * Share actions depend on onShareClick first storing the tapped post's view, id and header in
 * fields, and the rendered image passes between steps through one fixed cache file.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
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
import app.model.Post;
import app.content.feed.post.common.model.PostUser;
import app.content.feed.post.common.model.UnsplashPhoto;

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
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The fragment is its own adapter listener, post-menu listener, swipe-refresh listener and
 * ResultListener, so the adapter and dialogs call straight back into it. Its own onResult only
 * relays messages to the host activity.
 */
public class PostFeedFragment2 extends Fragment implements PostFeedAdapter.PostActionListener, listeners.PostMenuListener, SwipeRefreshLayout.OnRefreshListener, ResultListener{
    private RecyclerView recyclerView;
    public PostFeedAdapter adapter;
    /**
     * Holds the list parsed from the most recent first-page load, and that list is handed to each
     * new adapter. Later pages are passed to adapter.addItems instead of being assigned here.
     */
    public List<Post> posts = new ArrayList<>();
    private ProgressDialog progressDialog;
    /**
     * postId, shareHeader and captionText are set by onShareClick and read later by the share and
     * save methods. commentsCount and likesCount hold the latest server counts. audioUrl is filled
     * by the audio response before startAudioPlayback reads it. authToken is read once in
     * onCreateView and used only by the like and unlike headers.
     */
    private String postId, shareHeader, feedTag, feedBaseUrl, commentsCount, authToken, likesCount, audioUrl, captionText;
    SharedPreferences prefs;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Overwritten by every feed, delete and count request, so it only ever refers to the request
     * built most recently.
     */
    private JsonObjectRequest currentRequest;
    /**
     * selectedPosition is set by onMoreClick and used by deletePost to pick the adapter row to
     * remove. isLikedFlag comes from the last like-count response. clickedPosition is set by
     * onShareClick and used by the video option of the share dialog.
     */
    private int selectedPosition, isLikedFlag, clickedPosition;
    SharedPreferences.Editor prefsEditor;
    private FrameLayout imageRoot;
    /**
     * Shared by every POST builder. Each builder assigns it just before creating its request, so
     * the body a request carries is the one built in the same call.
     */
    private org.json.JSONObject requestBody;
    /**
     * Starts at 1 and goes back to 1 in reloadFirstPage. loadPage overwrites it, and a successful
     * next-page response increments it; refreshFeed reads it to choose between a full reload and a
     * page retry.
     */
    private int pageNumber = 1;
    /**
     * fab is the retry button: it is shown when a load fails or there is no network, and hidden
     * while a load runs. stopAudioFab appears only while a post's audio is playing.
     */
    private FloatingActionButton fab, stopAudioFab;
    private String logTag = PostFeedFragment2.class.getSimpleName();
    MediaPlayer mediaPlayer;
    private PreferenceStore session;
    private FirebaseAnalytics analytics;
    /**
     * Gate that allows one musical-post request at a time. playMusicalPost sets it to false;
     * stopAudio and each audio failure path set it back to true, and playAudioPost ignores taps
     * while it is false.
     */
    private boolean audioReady = true;
    /**
     * The attached activity, set in onAttach only when that activity implements ResultListener. It
     * stays null otherwise, and onResult then drops the message.
     */
    ResultListener host;
    /**
     * Set in onShareClick by comparing the post owner's name with the current username. It chooses
     * the share dialog layout that offers the extra video option.
     */
    private boolean isOwnPost = false;
    /**
     * Loaded from the session in onCreateView. Both parsers skip any post whose owner's user_id is
     * in this list.
     */
    private ArrayList<Integer> blockedUserIds;
    /**
     * Derived from the subscription plan in onCreateView and passed to each new PostFeedAdapter.
     */
    private Boolean isPremium = false;
    /**
     * Both are created in onCreateView. ShareDialog results come back through onActivityResult,
     * which forwards them to callbackManager.
     */
    CallbackManager callbackManager;
    ShareDialog shareDialog;


    /**
     * Sends the local "LocalBroadcast" action with message "postDeleted" and the post id. This
     * fragment's own receiver reacts to "postDeletedUserPost" instead, so only receivers that
     * check for "postDeleted" act on this broadcast.
     */
    private void broadcastPostDeleted(String postId) {
        Intent intent = new Intent("LocalBroadcast");
        intent.putExtra("message", "postDeleted");
        intent.putExtra("post_id", postId);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Sent after a successful like or unlike. message_list is "none", so this fragment's receiver,
     * which refreshes counts only for "postLikeList", does not react to its own broadcast.
     */
    private void broadcastPostLiked(String postId) {
        Intent intent = new Intent("LocalBroadcast");
        intent.putExtra("message", "postLike");
        intent.putExtra("message_list", "none");
        intent.putExtra("post_id", postId);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    // Removes the post from a cached page and writes the page back to the cache
    private void removePostFromCache(org.json.JSONObject jsonResponse, int postId, int page, String tag){
        // Any JSONException, including one from a missing "posts" key (getJSONArray throws rather
        // than returning null), is rethrown as a RuntimeException. In deletePost that exception
        // lands in the broad catch.
        try {

        if (jsonResponse.getJSONArray("posts") != null) {
            org.json.JSONArray items = jsonResponse.getJSONArray("posts");
            for (int x = 0; x < items.length(); x++) {
                org.json.JSONObject obj = items.getJSONObject(x);
                if (obj != null){
                    // optString gives "" for a missing post_id, and parseInt then throws a
                    // NumberFormatException that this method does not catch.
                    if (Integer.parseInt(obj.optString("post_id")) == postId){
                        // JSONArray.remove exists only from API 19 (KITKAT). Older versions
                        // rebuild the array without index x through removeJsonItem and put it back
                        // under "posts".
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            jsonResponse.getJSONArray("posts").remove(x);
                        } else {
                            jsonResponse.put("posts", removeJsonItem(jsonResponse.getJSONArray("posts"), x));
                        }
                        try {
                            // The cache name is the tag followed by the page number, for example
                            // "feed_page_" with page 3 gives "feed_page_3", and writeCacheFile
                            // adds ".json". A write failure is only logged, so the in-memory
                            // change is kept even if the file is not updated.
                            writeCacheFile(jsonResponse.toString(), tag + page);
                        } catch (IOException e) {
                            Log.d("cache_data", e.toString());
                        }

                    }
                }
            }

        }
        } catch (org.json.JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns false at the first permission that is not granted, and true only when all are
     * granted. A null context or a null array skips the check and returns true. For example, READ
     * granted but WRITE denied gives false.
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
     * Reports false while the fragment is detached (getActivity is null). Otherwise it is true
     * only when an active network exists and reports itself connected.
     */
    private boolean isNetworkAvailable() {
        boolean isConnected = false;
        if (getActivity() != null) {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }
        return isConnected;
    }

    /**
     * Creates the fragment with its two required arguments. onCreateView reads "url" as the base
     * that page numbers and ".json" are appended to, and "tag" is passed to each PostFeedAdapter.
     */
    public static PostFeedFragment2 newInstance(String url, String tag) {
        PostFeedFragment2 fragment = new PostFeedFragment2();
        Bundle feedLoadParams = new Bundle();
        feedLoadParams.putString("url", url);
        feedLoadParams.putString("tag", tag);
        fragment.setArguments(feedLoadParams);
        return fragment;
    }

    /**
     * Builds the first page. When "error" is false and "success" is 1, it turns each item into a
     * Post. When "error" is true, it shows the server "message" through onResult and returns an
     * empty list; any other success value also returns an empty list. A missing required field
     * read with getInt or getJSONObject throws a JSONException, which is rethrown as a
     * RuntimeException for loadEditorsChoice to catch.
     */
    private List<Post> parseEditorsChoicePosts(org.json.JSONObject jsonResponse) {
        List<Post> posts = new ArrayList<Post>();
        try {
        Log.d("editors_choice_response", jsonResponse.toString());

        if (!jsonResponse.getBoolean("error")) {
            if (jsonResponse.getInt("success") == 1) {
                org.json.JSONArray items = jsonResponse.getJSONArray("posts");
                Integer.parseInt(items.getJSONObject(0).optString("post_id"));

                for (int x = 0; x < items.length(); x++) {
                    org.json.JSONObject obj = items.getJSONObject(x);

                    org.json.JSONObject user = items.getJSONObject(x).getJSONObject("user");
                    // The owner comes from the nested "user" object. user_id is required through
                    // getInt, while username and photo fall back to "" when missing.
                    PostUser Owner = new PostUser(
                            user.optString("username"),
                            user.getInt("user_id"),
                            user.optString("photo")
                    );

                    Post item;
                    // The constructor arguments follow the order of the Post constructor.
                    // is_boosted is read as an int and passed as its string form, the thirteenth
                    // argument is always 0, and the like and comment counts stay strings.
                    Post item2 = item = new Post(
                            obj.optString("title"),
                            obj.optString("body"),
                            String.valueOf(obj.getInt("is_boosted")),
                            obj.getInt("post_id"),
                            obj.optString("caption"),
                            obj.optString("comment_view_text"),
                            Owner,
                            obj.getInt("text_color"),
                            obj.getInt("bg_color"),
                            obj.getInt("text_align"),
                            obj.getInt("text_size"),
                            obj.optString("text_font"),
                            0,
                            obj.optString("likes_count"),
                            obj.optString("comments_count"),
                            obj.optString("background_image_url"),
                            obj.optString("background_image_id")
                    );
                    // Fields outside the constructor are set afterwards. "reposted" goes to
                    // setSlug, and the edit paths compare it with "true" to refuse editing a
                    // repost. "language" goes to setHint and is read back by getHint for the edit
                    // intents. reposts_count goes to setPreview, and the required text_bg_color
                    // goes to setViews.
                    item2.setSlug(obj.optString("reposted"));
                    item2.setHint(obj.optString("language"));
                    item2.setPreview(obj.optString("reposts_count"));
                    item2.setViews(obj.getInt("text_bg_color"));


                    // optString returns "" when "unsplash_photo" is missing, so such posts get an
                    // UnsplashPhoto with four empty fields. Every parsed post therefore has an
                    // author object, and onEditClick reads it without a null check.
                    if (!obj.optString("unsplash_photo").toString().equals("")) {
                        org.json.JSONObject unsplashObj = items.getJSONObject(x).getJSONObject("unsplash_photo");
                        UnsplashPhoto image = new UnsplashPhoto(
                                unsplashObj.optString("unsplash_id"),
                                unsplashObj.optString("photo_link"),
                                unsplashObj.optString("photographer_name"),
                                unsplashObj.optString("photographer_link")
                        );
                        item2.setAuthor(image);
                    } else {
                        UnsplashPhoto image = new UnsplashPhoto(
                                "",
                                "",
                                "",
                                ""
                        );
                        item2.setAuthor(image);
                    }


                    // optInt falls back to 0 here, so a post whose user id cannot be read is
                    // checked against the blocked list as user 0. A blocked post is built but then
                    // only logged and left out.
                    int ownerId = user.optInt("user_id", 0);
                    if (blockedUserIds != null && blockedUserIds.contains(ownerId)) {
                        Log.d("pod_list_blocked_user", "Blocked user ID: " + ownerId);
                    } else {
                        posts.add(item2);
                    }

                }
            }

        } else {
            String errorMsg = jsonResponse.getString("message");
            onResult(errorMsg);
        }
        } catch (org.json.JSONException e) { throw new RuntimeException(e); }
        return posts;
    }

    /**
     * Parses every page after the first, with the same rules as parseEditorsChoicePosts: Posts
     * only when "error" is false and "success" is 1, the server message through onResult when
     * "error" is true, and JSON errors rethrown as RuntimeException. Posts by blocked users are
     * dropped the same way.
     */
    private List<Post> parseFeedPosts(org.json.JSONObject jsonResponse) {
        List<Post> posts = new ArrayList<Post>();
        try {

        if (!jsonResponse.getBoolean("error")) {
            if (jsonResponse.getInt("success") == 1) {
                org.json.JSONArray items = jsonResponse.getJSONArray("posts");

                for (int x = 0; x < items.length(); x++) {
                    org.json.JSONObject obj = items.getJSONObject(x);
                    // parsing start
                    org.json.JSONObject user = items.getJSONObject(x).getJSONObject("user");
                    PostUser Owner = new PostUser(
                            user.optString("username"),
                            user.getInt("user_id"),
                            user.optString("photo")
                    );


                    Post item;
                    Post item2 = item =  new Post(
                            obj.optString("title"),
                            obj.optString("body"),
                            String.valueOf(obj.getInt("is_boosted")),
                            obj.getInt("post_id"),
                            obj.optString("caption"),
                            obj.optString("comment_view_text"),
                            Owner,
                            obj.getInt("text_color"),
                            obj.getInt("bg_color"),
                            obj.getInt("text_align"),
                            obj.getInt("text_size"),
                            obj.optString("text_font"),
                            0,
                            obj.optString("likes_count"),
                            obj.optString("comments_count"),
                            obj.optString("background_image_url"),
                            obj.optString("background_image_id")
                    );
                    item2.setSlug(obj.optString("reposted"));
                    item2.setHint(obj.optString("language"));
                    item2.setPreview(obj.optString("reposts_count"));
                    item2.setViews(obj.getInt("text_bg_color"));

                    if (!obj.optString("unsplash_photo").toString().equals("")) {
                        org.json.JSONObject unsplashObj = items.getJSONObject(x).getJSONObject("unsplash_photo");
                        UnsplashPhoto image = new UnsplashPhoto(
                                unsplashObj.optString("unsplash_id"),
                                unsplashObj.optString("photo_link"),
                                unsplashObj.optString("photographer_name"),
                                unsplashObj.optString("photographer_link")
                        );
                        item2.setAuthor(image);
                    } else {
                        UnsplashPhoto image = new UnsplashPhoto(
                                "",
                                "",
                                "",
                                ""
                        );
                        item2.setAuthor(image);
                    }

                    if (blockedUserIds != null && blockedUserIds.contains(user.optInt("user_id", 0))) {
                        Log.d("pod_list_blocked_user", "Blocked user ID: " + user.optInt("user_id", 0));
                    } else {
                        posts.add(item2);
                    }

                }
            }

        } else {
            String errorMsg = jsonResponse.getString("message");
            onResult(errorMsg);
        }
        } catch (org.json.JSONException e) { throw new RuntimeException(e); }
        return posts;
    }


    /**
     * Reads comments_count from the "posts" object. Returns null when the server reports an error,
     * after showing its message. optJSONObject gives null for a missing "posts" object, and the
     * NullPointerException that follows is absorbed by the caller's catch.
     */
    private String parseCommentsCount(org.json.JSONObject jsonResponse) {
        String commentsCount = null;
        try {

        if (!jsonResponse.getBoolean("error")) {

            org.json.JSONObject item;
            item = jsonResponse.optJSONObject("posts");
            commentsCount = item.optString("comments_count");

        } else {
            String errorMsg = jsonResponse.getString("message");
            onResult(errorMsg);
        }
        } catch (org.json.JSONException e) { throw new RuntimeException(e); }
        return commentsCount;
    }

    /**
     * Stores is_liked and likes_count from the "posts" object in the shared fields, then tells the
     * adapter the new state for the post. Integer.valueOf throws a NumberFormatException for a
     * non-numeric id, and fetchLikesCount catches it together with JSON errors.
     */
    private void handleLikeResponse(org.json.JSONObject jsonResponse, String postId) {
        try {

        if (!jsonResponse.getBoolean("error")) {

            org.json.JSONObject item;
            item = jsonResponse.optJSONObject("posts");
            isLikedFlag = item.getInt("is_liked");

            likesCount = item.optString("likes_count");


            if (likesCount != null) {
                adapter.updateLikeState(Integer.valueOf(postId), likesCount, isLikedFlag);

                adapter.notifyDataSetChanged();
            }


        } else {
            String errorMsg = jsonResponse.getString("message");
            onResult(errorMsg);
        }
        } catch (org.json.JSONException e) { throw new RuntimeException(e); }
    }

    /**
     * Plays the URL stored in audioUrl. prepareAsync keeps preparation off the calling thread. The
     * prepared listener starts playback, shows the stop button and closes the progress dialog, and
     * the completion listener calls stopAudio, which releases the player and reopens the
     * audioReady gate. If setDataSource or prepareAsync throws, the dialog is closed and the gate
     * reopened at once.
     */
    private void startAudioPlayback(){
        showProgress("Please wait while we play your musical poetry");
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            mediaPlayer.setDataSource(audioUrl);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            hideProgress();
            audioReady = true;
        }
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                mediaPlayer.start();
                stopAudioFab.setVisibility(View.VISIBLE);
                hideProgress();
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                stopAudio();
            }
        });
    }

    /**
     * Returns a new array holding every element except the one at idx, in order; for example [a,
     * b, c] with idx 1 gives [a, c]. An index below 0 or at or past the length throws
     * IndexOutOfBoundsException, so an empty array always throws.
     */
    public static org.json.JSONArray removeJsonItem(org.json.JSONArray inputArray, int idx) {
        if(idx<0 || idx>inputArray.length()-1)
            throw new IndexOutOfBoundsException();

        org.json.JSONArray outputArray= new org.json.JSONArray();
        int length= inputArray.length();
        for(int i=0; i<length; i++) {
            if(i==(idx)){
                continue;
            }
            outputArray.put(inputArray.opt(i));
        }
        return outputArray;
    }

    /**
     * Closes the audioReady gate, then builds the speech text from the caption, title and body. A
     * part whose trimmed, HTML-escaped text equals "none" in any case becomes empty. Otherwise
     * HTML entities are decoded and every character outside letters, digits, space, period,
     * apostrophes, question mark and comma becomes a space.
     */
    private void playMusicalPost(String title, String body, String caption, String postId){
        String titleForAudio="", bodyForAudio="", captionForAudio = "";
        audioUrl="";
        audioReady = false;
        onResult("Playing musical post");

        if(org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(title.trim()).equalsIgnoreCase("none")){
            titleForAudio = "";
        } else{
            title = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(title).trim();
            titleForAudio = title.replaceAll("[^ .’'?,a-zA-Z0-9]", " ");
        }

        if(org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(caption.trim()).equalsIgnoreCase("none")){
            captionForAudio = "";
        } else{
            captionForAudio = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(caption);

            // Hashtags and mentions are removed before the other characters are cleaned. For
            // example "Love &amp; light #poem @amy" decodes to "Love & light #poem @amy", loses
            // the two tags, is trimmed to "Love & light", and then becomes "Love   light" when the
            // ampersand turns into a space.
            String pattern = "(\\#[a-zA-Z0-9_]+\\b)|(\\@[a-zA-Z0-9_]+\\b)";
            captionForAudio = captionForAudio.replaceAll(pattern, "");
            Log.d("nohashtag", captionForAudio);
            captionForAudio = captionForAudio.trim().replaceAll("[^ .’'?,a-zA-Z0-9]", " ");

            // Only logs how many characters are not spaces; the value is not used to build the
            // request.
            countNonSpaceChars(captionForAudio);
        }

        if(!org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(body.trim()).equalsIgnoreCase("none")) {
            bodyForAudio = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(body).trim().replaceAll("[^ .’'?,a-zA-Z0-9]", " ");
            Log.d("BodyForAudio", bodyForAudio);
            countNonSpaceChars(bodyForAudio);
        }

        Log.d(logTag, "title = " + titleForAudio + " body = " + bodyForAudio + " caption = " + captionForAudio);
        String speechUrl = "https://tts.verselane.example/prod/steve";

        Uri.Builder builder = Uri.parse(speechUrl).buildUpon();
        // The three parts are joined with ".." separators in the order caption, title, body. An
        // empty caption, title "Rain" and body "Falls" give "..Rain..Falls".
        builder.appendQueryParameter("str", captionForAudio + ".." + titleForAudio + ".." + bodyForAudio);
        builder.appendQueryParameter("speaker", "Amy");
        builder.appendQueryParameter("style", "conversational");
        builder.appendQueryParameter("rate", "80");
        builder.appendQueryParameter("bkmus", "Chill");
        builder.appendQueryParameter("octave", "0");
        // The post_id sent here is the pos value that playAudioPost received, and user_id is the
        // signed-in user's id.
        builder.appendQueryParameter("post_id", postId);
        builder.appendQueryParameter("user_id", String.valueOf(MyApplication.getInstance().getPreferenceStore().getUser().getId()));

        JsonObjectRequest audioRequest = new JsonObjectRequest(Request.Method.GET,
                builder.toString(), new Response.Listener<org.json.JSONObject>() {
            @Override
            public void onResponse(org.json.JSONObject response) {

                try {
                    Log.d("audio_response", response.toString());

                    // Backslashes are stripped from the returned URL. A response without "url"
                    // leaves audioUrl empty, and startAudioPlayback still runs with that empty
                    // string.
                    if(response.has("url")) {
                        audioUrl = response.getString("url").replace("\\", ""); // remove \ from the url
                    } else{
                        audioUrl = "";
                    }

                    startAudioPlayback();
                } catch (Exception e) {
                    e.printStackTrace();
                    audioReady = true;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The gate is reopened first so the user can try again. When the error has a
                // response body, it is parsed as JSON and its "message" is shown if "error" is
                // true; parse and encoding failures are silently ignored. Without a body, the
                // Volley error class is mapped to a fixed message.
                audioReady = true;
                if (error != null) {
                    Log.d(logTag, error.toString());
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        String jsonError = null;
                        try {
                            jsonError = new String(networkResponse.data, "utf-8");
                            org.json.JSONObject errorObj;
                            try {
                                errorObj = new org.json.JSONObject(jsonError);
                                if (errorObj.getBoolean("error")) {
                                    onResult(errorObj.getString("message"));
                                }
                            } catch (org.json.JSONException e) {
                            }
                        } catch (UnsupportedEncodingException e) {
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
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("authapi", MyApplication.getInstance().getPreferenceStore().getApiKey());
                return headers;
            }

        };

        // Zero retries with a backoff multiplier of 1, so a failed attempt goes straight to the
        // error listener.
        audioRequest.setRetryPolicy(
                new DefaultRetryPolicy(
                        0, 0, 1));

        // Volley will neither store this response in its cache nor answer the request from it.
        audioRequest.setShouldCache(false);
        // Uses its own "AUDIO" tag, so cancelling pending "LIKE" requests leaves it running.
        MyApplication.getInstance().addToRequestQueue(audioRequest, "AUDIO");

    }


    /**
     * Loads the first page and replaces the whole list. The spinner is turned on and the retry
     * button hidden before sending. On success a new PostFeedAdapter is built around the parsed
     * posts. If parsing throws, posts keeps its previous list and the new adapter is built around
     * that list instead.
     */
    private void loadEditorsChoice(String url) {
        swipeRefresh.setRefreshing(true);
        setFabVisibility(View.GONE);
        currentRequest = new JsonObjectRequest(Request.Method.GET,
                url, new Response.Listener<org.json.JSONObject>() {
            @Override
            public void onResponse(org.json.JSONObject response) {
                Log.d("editor_choice_test", response.toString());
                swipeRefresh.setRefreshing(false);

                try {

                    posts = parseEditorsChoicePosts(response);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (posts != null) {
                    adapter = new PostFeedAdapter(getActivity(), posts, PostFeedFragment2.this, feedTag, isPremium);
                    adapter.setListener(PostFeedFragment2.this);
                    recyclerView.setAdapter(adapter);

                    // setOnScrollListener fills RecyclerView's single legacy listener slot,
                    // separate from the list used by addOnScrollListener, so the
                    // EndlessScrollListener added in onCreateView keeps firing next to this
                    // forwarder to FeedScrollManager.
                    recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView1, int dx, int dy) {
                            FeedScrollManager.getInstance().onScrolled(recyclerView1, dx, dy);
                        }
                    });
                    recyclerView.setItemAnimator(new FeedItemAnimator());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Showing the retry button again lets the user call refreshFeed. Server messages
                // and error classes are then turned into user messages the same way as in the
                // audio request.
                setFabVisibility(View.VISIBLE);
                swipeRefresh.setRefreshing(false);
                if (error != null) {
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        String jsonError = null;
                        try {
                            jsonError = new String(networkResponse.data, "utf-8");
                            org.json.JSONObject errorObj;
                            try {
                                errorObj = new org.json.JSONObject(jsonError);
                                if (errorObj.getBoolean("error")) {
                                    onResult(errorObj.getString("message"));
                                }
                            } catch (org.json.JSONException e) {
                            }
                        } catch (UnsupportedEncodingException e) {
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

            // The API key and the current user's auth token are read from the preference store
            // each time Volley asks for headers, so a token changed after onCreateView is still
            // picked up here.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("authapi", MyApplication.getInstance().getPreferenceStore().getApiKey());
                headers.put("authtoken", MyApplication.getInstance().getPreferenceStore().getUser().getAuthToken());
                return headers;
            }

            @Override
            protected VolleyError parseNetworkError(VolleyError volleyError) {
                return super.parseNetworkError(volleyError);
            }
        };

        currentRequest.setRetryPolicy(
                new DefaultRetryPolicy(
                        0, 0, 1));

        currentRequest.setShouldCache(false);
        // Queued without a tag, so the tag-based cancels for "LIKE", "UNLIKE", "SEND_POST" and
        // "USER_POST_LIST" leave it alone.
        MyApplication.getInstance().addToRequestQueue(currentRequest);
    }

    /**
     * Used for every page after the first. Results are appended to the existing adapter rather
     * than replacing it. On success pageNumber ends one past the page asked for, because loadPage
     * sets it and the response increments it. For example, a successful loadPage(3) leaves it at
     * 4, so a later refreshFeed asks for page 4. On error it stays at the page asked for.
     */
    private void loadNextPage(String url) {
        swipeRefresh.setRefreshing(true);
        setFabVisibility(View.GONE);
        currentRequest = new JsonObjectRequest(Request.Method.GET,
                url, new Response.Listener<org.json.JSONObject>() {
            @Override
            public void onResponse(org.json.JSONObject response) {
                Log.d("editor_choice_test", response.toString());
                swipeRefresh.setRefreshing(false);
                // pageNumber is incremented before parsing, so it moves forward even when the
                // response then fails to parse.
                pageNumber++;

                try {
                    List<Post> nextPagePosts = parseFeedPosts(response);
                    // Appends to the adapter built by the first-page load. If no first page has
                    // loaded yet, adapter is null, and the resulting exception is caught and
                    // printed below.
                    adapter.addItems(nextPagePosts);
                    recyclerView.setItemAnimator(new FeedItemAnimator());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                setFabVisibility(View.VISIBLE);
                swipeRefresh.setRefreshing(false);
                if (error != null) {
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        String jsonError = null;
                        try {
                            jsonError = new String(networkResponse.data, "utf-8");
                            org.json.JSONObject errorObj;
                            try {
                                errorObj = new org.json.JSONObject(jsonError);
                                if (errorObj.getBoolean("error")) {
                                    onResult(errorObj.getString("message"));
                                }
                            } catch (org.json.JSONException e) {
                            }
                        } catch (UnsupportedEncodingException e) {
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
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("authapi", MyApplication.getInstance().getPreferenceStore().getApiKey());
                headers.put("authtoken", MyApplication.getInstance().getPreferenceStore().getUser().getAuthToken());
                return headers;
            }

            @Override
            protected VolleyError parseNetworkError(VolleyError volleyError) {
                return super.parseNetworkError(volleyError);
            }
        };

        // Zero retries, so a timeout or failure reaches the error listener after the first
        // attempt.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(
                0, 0, 1);
        currentRequest.setRetryPolicy(retryPolicy);

        MyApplication.getInstance().addToRequestQueue(currentRequest);
    }

    /**
     * Posts the like. The body is built as a JSON string with post_id quoted as a string; post
     * "42", user 7, name "ann" and photo "p.jpg" give {"post_id": "42", "primary_user_id": 7,
     * "username": "ann", "photo": "p.jpg"}. username and photo are inserted without escaping, and
     * a parse failure is only logged.
     */
    private void sendLikeRequest(String url, String postId) {

        try {
            String jsonRequest = "{\"post_id\": \"" + postId + "\", \"primary_user_id\": " + MyApplication.getInstance().getPreferenceStore().getUser().getId() + ", \"username\": \"" + MyApplication.getInstance().getPreferenceStore().getUser().getUsername() + "\", \"photo\": \"" + MyApplication.getInstance().getPreferenceStore().getUser().getPhoto() + "\" }";
            requestBody = new org.json.JSONObject(jsonRequest);
        } catch (org.json.JSONException e) {

            Log.d("like_test", e.toString());
        }
        Log.d("like_test", requestBody.toString());
        Log.d("onlike_request", "onlike_request");

        JsonObjectRequest stringRequest = new JsonObjectRequest(Request.Method.POST, url, requestBody,
                new Response.Listener<org.json.JSONObject>() {
                    @Override
                    public void onResponse(org.json.JSONObject response) {
                        try {
                            Log.d("like_test", response.toString());
                            // The adapter is not changed here. On success the post id is broadcast
                            // so that listeners for "postLike" can update.
                            if (!response.getBoolean("error")) {


                                if (response.getInt("success") == 1) {
                                    broadcastPostLiked(postId);
                                }
                            } else {

                                String errorMsg = response.getString("message");
                                onResult(errorMsg);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        List<Post> newPosts = posts;
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null) {
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        String jsonError = null;
                        try {
                            jsonError = new String(networkResponse.data, "utf-8");
                            org.json.JSONObject errorObj;
                            try {
                                errorObj = new org.json.JSONObject(jsonError);
                                if (errorObj.getBoolean("error")) {
                                    onResult(errorObj.getString("message"));
                                }
                            } catch (org.json.JSONException e) {
                            }
                        } catch (UnsupportedEncodingException e) {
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
                Map<String, String> params = new HashMap<String, String>();
                // Unlike the feed requests, this header uses the authToken captured in
                // onCreateView rather than reading the preference store again.
                params.put("authtoken", authToken);
                params.put("authapi", MyApplication.getInstance().getPreferenceStore().getApiKey());
                return params;

            }
        };

        stringRequest.setRetryPolicy(
                new DefaultRetryPolicy(
                        0, 0, 1));

        stringRequest.setShouldCache(false);
        // Tagged "LIKE" so that likePost can cancel a like still pending before it queues a new
        // one, which means rapid taps leave only the newest request.
        MyApplication.getInstance().addToRequestQueue(stringRequest, "LIKE");
    }

    /**
     * Fetches one post's comment count through GET query parameters post_id and primary_user_id,
     * and passes the count to adapter.updateLikeCount. If parsing fails or returns null, or no
     * adapter exists yet, nothing is updated.
     */
    private void sendCommentsCountRequest(String url, final String postId) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        builder.appendQueryParameter("post_id", postId);
        builder.appendQueryParameter("primary_user_id", String.valueOf(MyApplication.getInstance().getPreferenceStore().getUser().getId()));

        currentRequest = new JsonObjectRequest(Request.Method.GET,
                builder.toString(), new Response.Listener<org.json.JSONObject>() {
            @Override
            public void onResponse(org.json.JSONObject response) {

                try {
                    commentsCount = parseCommentsCount(response);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (commentsCount != null && adapter != null) {
                    adapter.updateLikeCount(Integer.valueOf(postId), commentsCount);
                    adapter.notifyDataSetChanged();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null) {
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        String jsonError = null;
                        try {
                            jsonError = new String(networkResponse.data, "utf-8");
                            org.json.JSONObject errorObj;
                            try {
                                errorObj = new org.json.JSONObject(jsonError);
                                if (errorObj.getBoolean("error")) {
                                    onResult(errorObj.getString("message"));
                                }
                            } catch (org.json.JSONException e) {
                            }
                        } catch (UnsupportedEncodingException e) {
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
                Map<String, String> params = new HashMap<String, String>();
                params.put("authapi", MyApplication.getInstance().getPreferenceStore().getApiKey());
                params.put("authtoken", MyApplication.getInstance().getPreferenceStore().getUser().getAuthToken());
                return params;
            }


        };

        // 5000 ms first timeout, 2 retries and a backoff multiplier of 2. Volley grows the timeout
        // by itself times the multiplier, so the three attempts wait 5000, 15000 and 45000 ms.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(
                5000, 2,
                2);
        currentRequest.setRetryPolicy(retryPolicy);

        currentRequest.setShouldCache(false);

        // Tagged "USER_POST_LIST" so the broadcast receiver can cancel an outstanding count or
        // like fetch before issuing a new one.
        MyApplication.getInstance().addToRequestQueue(currentRequest, "USER_POST_LIST");
    }

    /**
     * Posts a delete with a numeric body, for example {"post_id": 42, "primary_user_id": 7};
     * postId is inserted unquoted, so a non-numeric id makes the JSON parse fail, which is only
     * logged. On success the row at selectedPosition, stored by onMoreClick, is removed, the
     * deletion is broadcast, and the post is removed from the cached pages.
     */
    private void deletePost(String url, String postId) {

        try {
            String jsonRequest = "{\"post_id\": " + postId + ", \"primary_user_id\": " + MyApplication.getInstance().getPreferenceStore().getUser().getId() + " }";
            requestBody = new org.json.JSONObject(jsonRequest);
        } catch (org.json.JSONException e) {

            Log.d("like_test", e.toString());
        }

        currentRequest = new JsonObjectRequest(Request.Method.POST,
                url, requestBody, new Response.Listener<org.json.JSONObject>() {
            @Override
            public void onResponse(org.json.JSONObject response) {

                try {

                    if (!response.getBoolean("error")) {


                        if (response.getInt("success") == 1) {

                            onResult("Post deleted");
                            adapter.removeItem(selectedPosition);
                            adapter.notifyDataSetChanged();
                            broadcastPostDeleted(postId);

                            // Checks cache pages 0 to 10, eleven for each prefix and twenty-two
                            // files in all, reading each existing file twice. Any exception from
                            // reading, parsing or removePostFromCache jumps to the catch below and
                            // stops the remaining pages.
                            for(int page = 0; page<=10; page++) {
                                if (PostFeedFragment2.this.readCacheFile("feed_page_" + page) != null) {
                                    org.json.JSONObject userCacheData = new org.json.JSONObject(PostFeedFragment2.this.readCacheFile("feed_page_" + page));
                                    removePostFromCache(userCacheData, Integer.valueOf(postId), page, "feed_page_");
                                }
                            }

                            for(int page = 0; page<=10; page++) {
                                if (PostFeedFragment2.this.readCacheFile("profile_posts_page_" + page) != null) {
                                    org.json.JSONObject userCacheData = new org.json.JSONObject(PostFeedFragment2.this.readCacheFile("profile_posts_page_" + page));
                                    removePostFromCache(userCacheData, Integer.valueOf(postId), page, "profile_posts_page_");
                                }
                            }


                        }
                    } else {


                        String errorMsg = response.getString("message");
                        onResult(errorMsg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null) {
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        String jsonError = null;
                        try {
                            jsonError = new String(networkResponse.data, "utf-8");
                            org.json.JSONObject errorObj;
                            try {
                                errorObj = new org.json.JSONObject(jsonError);
                                if (errorObj.getBoolean("error")) {
                                    onResult(errorObj.getString("message"));
                                }
                            } catch (org.json.JSONException e) {
                            }
                        } catch (UnsupportedEncodingException e) {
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
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("authapi", MyApplication.getInstance().getPreferenceStore().getApiKey());
                headers.put("authtoken", MyApplication.getInstance().getPreferenceStore().getUser().getAuthToken());
                return headers;
            }
        };

        currentRequest.setRetryPolicy(
                new DefaultRetryPolicy(
                        0, 0, 1));

        MyApplication.getInstance().addToRequestQueue(currentRequest);
    }

    /**
     * Fetches the current like state of one post with the same query parameters as the
     * comment-count request, then hands the response to handleLikeResponse, which updates the
     * adapter row.
     */
    private void fetchLikesCount(String url, final String postId) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        builder.appendQueryParameter("post_id", postId);
        builder.appendQueryParameter("primary_user_id", String.valueOf(MyApplication.getInstance().getPreferenceStore().getUser().getId()));

        currentRequest = new JsonObjectRequest(Request.Method.GET,
                builder.toString(), new Response.Listener<org.json.JSONObject>() {
            @Override
            public void onResponse(org.json.JSONObject response) {
                Log.d("like_test", response.toString());
                try {
                    handleLikeResponse(response, postId);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null) {
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        String jsonError = null;
                        try {
                            jsonError = new String(networkResponse.data, "utf-8");
                            org.json.JSONObject errorObj;
                            try {
                                errorObj = new org.json.JSONObject(jsonError);
                                if (errorObj.getBoolean("error")) {
                                    onResult(errorObj.getString("message"));
                                }
                            } catch (org.json.JSONException e) {
                            }
                        } catch (UnsupportedEncodingException e) {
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
                Map<String, String> params = new HashMap<String, String>();
                params.put("authapi", MyApplication.getInstance().getPreferenceStore().getApiKey());
                params.put("authtoken", MyApplication.getInstance().getPreferenceStore().getUser().getAuthToken());
                return params;
            }


        };

        // Same policy as the comment-count request: timeouts of 5000, 15000 and 45000 ms over
        // three attempts.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(
                5000, 2,
                2);
        currentRequest.setRetryPolicy(retryPolicy);

        MyApplication.getInstance().addToRequestQueue(currentRequest, "USER_POST_LIST");
    }

    /**
     * Posts an unlike with post_id as a JSON number. On success it broadcasts through
     * broadcastPostLiked, just as a like does, so listeners refresh the same way for both actions.
     */
    private void sendUnlikeRequest(String url, final String postId) {
        try {
            String jsonRequest = "{\"post_id\": " + postId + ", \"primary_user_id\": " + MyApplication.getInstance().getPreferenceStore().getUser().getId() + " }";
            requestBody = new org.json.JSONObject(jsonRequest);
        } catch (org.json.JSONException e) {

            Log.d("unlike_test", e.toString());
        }
        Log.d("unlike_test", requestBody.toString());

        JsonObjectRequest stringRequest = new JsonObjectRequest(Request.Method.POST, url, requestBody,
                new Response.Listener<org.json.JSONObject>() {
                    @Override
                    public void onResponse(org.json.JSONObject response) {
                        Log.d("unlike_test", response.toString());
                        try {

                            if (!response.getBoolean("error")) {


                                if (response.getInt("success") == 1) {
                                    broadcastPostLiked(postId);
                                }
                            } else {

                                String errorMsg = response.getString("message");
                                onResult(errorMsg);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        List<Post> newPosts = posts;
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null) {
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        String jsonError = null;
                        try {
                            jsonError = new String(networkResponse.data, "utf-8");
                            org.json.JSONObject errorObj;
                            try {
                                errorObj = new org.json.JSONObject(jsonError);
                                if (errorObj.getBoolean("error")) {
                                    onResult(errorObj.getString("message"));
                                }
                            } catch (org.json.JSONException e) {
                            }
                        } catch (UnsupportedEncodingException e) {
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
                Map<String, String> params = new HashMap<String, String>();
                params.put("authtoken", authToken);
                params.put("authapi", MyApplication.getInstance().getPreferenceStore().getApiKey());
                return params;

            }
        };
        stringRequest.setRetryPolicy(
                new DefaultRetryPolicy(
                        0, 0, 1));

        // Tagged "UNLIKE" so that unlikePost cancels a pending unlike before queuing the next one.
        MyApplication.getInstance().addToRequestQueue(stringRequest, "UNLIKE");
    }

    /**
     * Nominates a post. It first cancels any "SEND_POST" request still pending, and repost shares
     * that tag, so a new nomination or repost drops an unsent earlier one. Any success value other
     * than 1, or a response that fails to parse, shows the same generic message.
     */
    public void sendNominateRequest(String postId, String url) {

        try {
            String jsonRequest = "{\"post_id\": " + postId + ", \"primary_user_id\": " + MyApplication.getInstance().getPreferenceStore().getUser().getId() + " }";
            requestBody = new org.json.JSONObject(jsonRequest);
        } catch (org.json.JSONException e) {

            Log.d("nominate_test", e.toString());
        }
        Log.d("nominate_test", requestBody.toString());

        MyApplication.getInstance().cancelPendingRequests("SEND_POST");
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, requestBody, new Response.Listener<org.json.JSONObject>() {

            @Override
            public void onResponse(org.json.JSONObject response) {

                Log.d("nominate_test", response.toString());
                try {
                    if (!response.getBoolean("error")) {


                        if (response.getInt("success") == 1) {
                            onResult("Post successfully nominated!");


                        } else {
                            onResult("Something went wrong");
                        }
                    } else {

                        String errorMsg = response.getString("message");
                        onResult(errorMsg);
                    }
                } catch (org.json.JSONException e) {
                    onResult("Something went wrong");
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null) {
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        String jsonError = null;
                        try {
                            jsonError = new String(networkResponse.data, "utf-8");
                            org.json.JSONObject errorObj;
                            try {
                                errorObj = new org.json.JSONObject(jsonError);
                                if (errorObj.getBoolean("error")) {
                                    onResult(errorObj.getString("message"));
                                }
                            } catch (org.json.JSONException e) {
                            }
                        } catch (UnsupportedEncodingException e) {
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

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                // The token here is read from the preference store when Volley asks for headers,
                // not taken from the authToken field.
                HashMap<String, String> headers = new HashMap<String, String>();

                headers.put("authtoken", MyApplication.getInstance().getPreferenceStore().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getPreferenceStore().getApiKey());
                return headers;
            }
        };

        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                0, 0, 1));
        jsonObjReq.setShouldCache(false);

        MyApplication.getInstance().addToRequestQueue(jsonObjReq, "SEND_POST");
    }

    /**
     * Reposts a post to the user's profile. The username goes through JSONObject.quote, so
     * characters such as quotes are escaped; the name ann"b is sent as "ann\"b". On success the
     * preference store's profile-repost cache time is set to "1".
     */
    public void sendRepostRequest(String postId) {
        JsonObjectRequest jsonObjReq;
        String url = "https://api.verselane.example/prod/reposts";
        MyApplication.getInstance().cancelPendingRequests("SEND_POST");

        try {
            String jsonRequest = "{\"post_id\": " + postId + ", \"primary_user_id\": " + MyApplication.getInstance().getPreferenceStore().getUser().getId() + ", \"username\": " + org.json.JSONObject.quote(MyApplication.getInstance().getPreferenceStore().getUser().getUsername()) + ", \"photo\": \"" + MyApplication.getInstance().getPreferenceStore().getUser().getPhoto() + "\" }";
            requestBody = new org.json.JSONObject(jsonRequest);
        } catch (org.json.JSONException j) {
            j.printStackTrace();
        }

        jsonObjReq = new JsonObjectRequest(Request.Method.POST, url.replace("_ID_", postId), requestBody, new Response.Listener<org.json.JSONObject>() {

            @Override
            public void onResponse(org.json.JSONObject response) {

                Log.d("repost_post_test", response.toString());
                try {
                    if (!response.getBoolean("error")) {


                        if (response.getInt("success") == 1) {

                            onResult("Post successfully reposted!");
                            MyApplication.getInstance().getPreferenceStore().setCacheTimeProfileReposts("1");
                        } else {
                            onResult("Something went wrong");
                        }
                    } else {

                        String errorMsg = response.getString("message");
                        onResult(errorMsg);
                    }
                } catch (org.json.JSONException e) {
                    onResult("Something went wrong");
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null) {
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        String jsonError = null;
                        try {
                            jsonError = new String(networkResponse.data, "utf-8");
                            org.json.JSONObject errorObj;
                            try {
                                errorObj = new org.json.JSONObject(jsonError);
                                if (errorObj.getBoolean("error")) {
                                    onResult(errorObj.getString("message"));
                                }
                            } catch (org.json.JSONException e) {
                            }
                        } catch (UnsupportedEncodingException e) {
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

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();

                headers.put("authtoken", MyApplication.getInstance().getPreferenceStore().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getPreferenceStore().getApiKey());
                return headers;
            }
        };

        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                0, 0, 1));
        jsonObjReq.setShouldCache(false);


        MyApplication.getInstance().addToRequestQueue(jsonObjReq, "SEND_POST");
    }

    /**
     * Puts the caption plus a follow line and hashtags chosen by the target name on the clipboard,
     * so the user can paste them into the target app. A name outside the four cases leaves
     * hashtags null, and the concatenation then ends the text with "null".
     */
    public void copyCaptionForShare(String name, String caption){
        String hashtags = null;
        switch (name){
            case "Facebook":
                hashtags = "\nFollow my writings on www.verselane.example/" + MyApplication.getInstance().getPreferenceStore().getUser().getUsername() + " #verselane #versenook  @Versenook";
                break;
            case "Whatsapp":
                hashtags = "\nFollow my writings on www.verselane.example/" + MyApplication.getInstance().getPreferenceStore().getUser().getUsername() + " #verselane #versenook  ";
                break;
            case "Instagram":
                hashtags = "\nFollow @"+ MyApplication.getInstance().getPreferenceStore().getUser().getUsername() + " on @verselaneapp\n\n#verselane #versenook  #poems #poetry  #writersnetwork #quotes #quote #writersofinstagram #stories #ttt #quoteoftheday #writersofig #writersofversenook  #wordporn #writing #writer ";
                break;
            case "Others":
                hashtags = "\nFollow my writings on www.verselane.example/" + MyApplication.getInstance().getPreferenceStore().getUser().getUsername() + " #verselane #versenook  ";
                break;
        }

        ClipboardManager clipBoard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Caption : ", caption + "\n" + hashtags);
        clipBoard.setPrimaryClip(clip);
    }

    /**
     * fab is assigned in onCreateView, so this can only be called after the view exists.
     */
    public void setFabVisibility(int visibility) {
        fab.setVisibility(visibility);
    }

    /**
     * Shares the file that saveAndShare wrote to cache/images/image.png through the generic
     * chooser, together with a text built from shareHeader. The FileProvider authority has to
     * match the provider the app declares. The read-grant flag lets the receiving app open the
     * content URI, and a failure to launch shows a toast.
     */
    public void shareImageViaChooser() {
        File imagePath = new File(getActivity().getCacheDir(), "images");
        File newFile = new File(imagePath, "image.png");
        Uri contentUri = FileProvider.getUriForFile(getActivity(), "io.mi.ra.kee.fileprovider", newFile);

        if (contentUri != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);

            String shareMessage = shareHeader + " on Verselane app.\n\n";
            shareMessage = shareMessage + "Join Verselane - a community for writers, readers and poets. Download the android app today : \n\n https://play.google.com/store/apps/details?id=io.mi.ra.kee&hl=en";
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // temp permission for receiving app to read this file
            shareIntent.setDataAndType(contentUri, getActivity().getContentResolver().getType(contentUri));
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            try {
                startActivity(Intent.createChooser(shareIntent, "Share via"));
            } catch (Exception e) {
                String errorMessage = "Something went wrong. Please try again later.";
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
            }

        }
    }


    /**
     * Draws imageRoot into a bitmap, adds the watermark and hands the bitmap to the Facebook
     * ShareDialog. It is used only below Android Q, and its result arrives through
     * onActivityResult and callbackManager.
     */
    public void shareToFacebook() {
        View v1 = imageRoot;
        Bitmap bitmap = Bitmap.createBitmap(v1.getWidth(), v1.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Fills the bitmap with a light tint at alpha 100 of 255, about 39% opacity, before the
        // view is drawn over it, so transparent areas of the view come out tinted instead of
        // clear.
        canvas.drawARGB(100, 225, 225, 255);
        v1.draw(canvas);
        Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.selnezo);
        bitmap = addWatermark(bitmap, image);

        SharePhoto photo = new SharePhoto.Builder()
                .setBitmap(bitmap)
                .build();
        SharePhotoContent content = new SharePhotoContent.Builder()
                .addPhoto(photo)
                .build();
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

            String shareMessage = shareHeader + " on Verselane app.\n\n";

            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            try {
                startActivity(Intent.createChooser(shareIntent, "Share to"));
            } catch (Exception e) {
            }
        }
    }

    /**
     * setPackage limits the send to the WhatsApp package. If that app is not installed,
     * startActivity throws, and the user sees the generic toast.
     */
    public void shareToWhatsapp() {
        File imagePath = new File(getActivity().getCacheDir(), "images");
        File newFile = new File(imagePath, "image.png");
        Uri contentUri = FileProvider.getUriForFile(getActivity(), "io.mi.ra.kee.fileprovider", newFile);

        if (contentUri != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            String shareMessage = shareHeader + " on Verselane app.\n\n";
            shareMessage = shareMessage + "Join Verselane - the most exciting social network for writers, readers and poets. \n\nDownload Verselane and start writing : \n\n https://play.google.com/store/apps/details?id=io.mi.ra.kee&hl=en";
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // temp permission for receiving app to read this file
            shareIntent.setDataAndType(contentUri, getActivity().getContentResolver().getType(contentUri));
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            shareIntent.setPackage("com.whatsapp");
            try {
                startActivity(shareIntent);
            } catch (Exception e) {
                String errorMessage = "Something went wrong. Please try again later.";
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Reuses the logout_dialog layout with the boost text put in its message view. Only the
     * "sapphire" plan sends the nomination to the boost endpoint; any other or missing plan opens
     * the trial banner. The "boost" analytics event is logged in both cases.
     */
    public void showBoostDialog(final String postId){
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.logout_dialog);
        TextView txt = dialog.findViewById(R.id.btnGallery);
        txt.setText(getString(R.string.action_boost_post));
        Button ok = (Button) dialog.findViewById(R.id.btnAccept);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (MyApplication.getInstance().getPreferenceStore().getSubscriptionPlan() != null && MyApplication.getInstance().getPreferenceStore().getSubscriptionPlan().equals("sapphire")){
                    sendNominateRequest(postId, "https://api.verselane.example/prod/boost-nomination".replace("_ID_", postId));
                } else{
                    showTrialBanner("boost_post");
                }


                Bundle bundle = new Bundle();
                analytics.logEvent("boost", bundle);
            }
        });
        Button cancel = (Button) dialog.findViewById(R.id.btnReject);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Network availability is checked when the user confirms, not when the dialog opens. Without a
     * connection only a message is shown.
     */
    public void showDeleteDialog(final int postId){
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.view_dialog_delete);
        Button ok = (Button) dialog.findViewById(R.id.btnAccept);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (isNetworkAvailable()) {
                    String url = "https://api.verselane.example/prod/posts/delete-post";
                    deletePost(url.replace("_ID_", String.valueOf(postId)), String.valueOf(postId));
                } else {
                    onResult("No internet connection");
                }
            }
        });
        Button cancel = (Button) dialog.findViewById(R.id.btnReject);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * isOwn 0 shows the repost and nominate menu; any other value shows the edit, boost and delete
     * menu. Both layouts must contain btnPlagiarism and btnReport, since those are wired without
     * null checks. isOwn is passed on so onReportClick can decide between deleting and reporting.
     */
    public void showPostMenu(final ViewGroup viewGroup, final int postId, int ownerId, int position, final int isOwn) {

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (isOwn == 0) {
            dialog.setContentView(R.layout.dialog_view_menu);
            Button okay = (Button) dialog.findViewById(R.id.btnRepost);
            okay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    onRepostClick(postId, viewGroup);
                }
            });
            Button btnNominate = (Button) dialog.findViewById(R.id.btnNominate);
            btnNominate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    onNominateClick(postId, viewGroup);
                }
            });
        } else {
            dialog.setContentView(R.layout.dialog_view_context_menu_delete);
            Button edit = (Button) dialog.findViewById(R.id.btnEdit);
            edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    onEditClick(postId, viewGroup);
                }
            });

            Button btnBoost = (Button) dialog.findViewById(R.id.btnBoost);
            btnBoost.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    onBoostClick(postId, viewGroup);
                }
            });
        }

        Button btnPlagiarism = (Button) dialog.findViewById(R.id.btnPlagiarism);
        btnPlagiarism.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                onPlagiarismCheckClick(postId, viewGroup);
            }
        });

        Button btnDeleteOrReport = (Button) dialog.findViewById(R.id.btnReport);
        btnDeleteOrReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                onReportClick(postId, isOwn);
            }
        });
        dialog.show();
    }

    /**
     * Logs the banner's source as "medium" to analytics, records the same event in the preference
     * store, then opens TrialActivity.
     */
    public void showTrialBanner(String medium){

        Bundle bundle = new Bundle();
        bundle.putString("medium", medium);
        this.analytics.logEvent("sub_sales_banner", bundle);
        MyApplication.getInstance().getPreferenceStore().setEventData("trial_banner", medium, "explore");

        Intent trialIntent = new Intent(getActivity(), TrialActivity.class);
        startActivity(trialIntent);


    }

    /**
     * Confirming logs three analytics events, "engagement" and "consumption" with medium "repost"
     * and a plain "repost", before sending the request.
     */
    public void showRepostDialog(final String postId){
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.logout_dialog);
        TextView txt = dialog.findViewById(R.id.btnGallery);
        txt.setText("Recommend this post to your followers?\n\nRepost it. It'll go on your profile and will be shared with your followers");
        Button ok = (Button) dialog.findViewById(R.id.btnAccept);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                Bundle bundle = new Bundle();
                bundle.putString("medium", "repost");
                analytics.logEvent("engagement", bundle);

                Bundle bundle1 = new Bundle();
                bundle1.putString("medium", "repost");
                analytics.logEvent("consumption", bundle1);

                Bundle bundleLike = new Bundle();
                analytics.logEvent("repost", bundleLike);

                sendRepostRequest(postId);
            }
        });
        Button cancel = (Button) dialog.findViewById(R.id.btnReject);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The layout depends on isOwnPost, and only the owner's layout has the video option. Every
     * other button must exist in both layouts. The video option looks up the post by
     * clickedPosition, refuses reposts, saves the HTML-decoded title, body and caption in prefs,
     * and opens NewPostPublishEditActivity with the post's styling extras.
     */
    public void showShareDialog(final String caption){
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (isOwnPost){
            dialog.setContentView(R.layout.dialog_share_video);
            LinearLayout video = (LinearLayout) dialog.findViewById(R.id.layoutShareVideo);
            video.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    Bundle bundle = new Bundle();
                    bundle.putString("medium", "video_gallery");
                    bundle.putString("content_type", "video");
                    PostFeedFragment2.this.analytics.logEvent("share", bundle);

                    Post postItem = adapter.findPostById(clickedPosition);
                    if (postItem.getSlug().equals("true")) {
                        onResult("Reposted post cannot be edited");
                    } else {
                        String postTitle = null;
                        String postBody = null;
                        String postCaption = null;

                        if (postItem != null) {
                            // In this code getGuid holds the title, getTitle the body and
                            // getContent the caption, matching the order in which the parsers fill
                            // the Post constructor.
                            postTitle = postItem.getGuid();
                            postBody = postItem.getTitle();
                            postCaption = postItem.getContent();
                        }

                        // These values are stored decoded, while onEditClick stores the same keys
                        // HTML-escaped. Each commit writes to disk synchronously before the next
                        // put.
                        prefsEditor.putString("title", org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(postTitle));
                        prefsEditor.commit();
                        prefsEditor.putString("body", org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(postBody));
                        prefsEditor.commit();
                        prefsEditor.putString("caption", org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(postCaption));
                        prefsEditor.commit();

                        Intent i = new Intent(getActivity(), NewPostPublishEditActivity.class);
                        i.putExtra("post_id", String.valueOf(postItem.getColor())); // Post Id
                        i.putExtra("text_color", String.valueOf(postItem.getTimestamp()));
                        i.putExtra("bg_color", String.valueOf(postItem.getLikes()));
                        i.putExtra("text_size", String.valueOf(postItem.getFontIndex()));
                        i.putExtra("text_align", String.valueOf(postItem.getShares()));
                        i.putExtra("font_type", String.valueOf(postItem.getText()));  // fonts
                        i.putExtra("background_image_url", String.valueOf(postItem.getCaption()));  // background_image_url
                        i.putExtra("background_image_id", String.valueOf(postItem.getBodyText()));  // background_image_id
                        i.putExtra("text_bg_color", String.valueOf(postItem.getViews()));  // text_bg_color
                        i.putExtra("language", postItem.getHint());  // language
                        i.putExtra("post_type", "EDIT");

                        startActivity(i);
                    }
                }
            });
        } else{
            dialog.setContentView(R.layout.dialog_share);
        }

        // This "share" event is logged every time the dialog opens, before any target is chosen,
        // and each target logs its own event when tapped.
        Bundle bundle = new Bundle();
        bundle.putString("method", "share_button");
        bundle.putString("content_type", "image");
        analytics.logEvent("share", bundle);

        ImageButton btnFb = dialog.findViewById(R.id.btnFacebook);
        btnFb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // On Android Q and above the Facebook button takes the generic chooser path
                // without copying the caption. Below Q it copies the caption and uses the Facebook
                // ShareDialog.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    shareViewAsImage(imageRoot, "others");

                } else{
                    copyCaptionForShare("Facebook", caption);
                    shareToFacebook();
                    Bundle bundle = new Bundle();
                    bundle.putString("medium", "facebook");
                    bundle.putString("content_type", "image");
                    analytics.logEvent("share", bundle);
                }


            }
        });
        ImageButton btnInsta = dialog.findViewById(R.id.btnInstagram);
        btnInsta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                copyCaptionForShare("Instagram", caption);
                shareViewAsImage(imageRoot, "instagram");
                Bundle bundle = new Bundle();
                bundle.putString("medium", "instagram");
                bundle.putString("content_type", "image");
                analytics.logEvent("share", bundle);
            }
        });
        ImageButton btnWattsapp = dialog.findViewById(R.id.btnWhatsapp);
        btnWattsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                copyCaptionForShare("Whatsapp", caption);
                shareViewAsImage(imageRoot, "whatsapp");

                Bundle bundle = new Bundle();
                bundle.putString("medium", "whatsapp");
                bundle.putString("content_type", "image");
                analytics.logEvent("share", bundle);
            }
        });

        LinearLayout saveImage = dialog.findViewById(R.id.layoutSaveImage);
        saveImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                saveImageWithPermission();
            }
        });

        LinearLayout others = dialog.findViewById(R.id.layout_others);
        others.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                copyCaptionForShare("Others", caption);
                shareViewAsImage(imageRoot, "others");

                Bundle bundle = new Bundle();
                bundle.putString("medium", "others");
                bundle.putString("content_type", "image");
                analytics.logEvent("share", bundle);
            }
        });
        dialog.show();

    }

    /**
     * Creates a new non-cancelable dialog on each call, so the back button cannot close it.
     * hideProgress only closes the dialog created most recently.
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
     * Needs both storage permissions. When they are granted, the post view is captured,
     * watermarked and saved under "Image-" + postId + ".png", for example "Image-42.png".
     * Otherwise permission is requested with code 1, and onRequestPermissionsResult repeats the
     * same steps once it is granted.
     */
    public void saveImageWithPermission() {

        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (hasPermissions(getActivity(), permissions)) {
            Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.selnezo);
            Bitmap screenshot = captureView(imageRoot);
            screenshot = addWatermark(screenshot, image);

            String photoname = "Image-" + postId + ".png";
            saveImageToGallery(screenshot, photoname);

            Bundle bundle = new Bundle();
            bundle.putString("medium", "image_gallery");
            bundle.putString("content_type", "image");
            analytics.logEvent("share", bundle);


        } else {
            requestPermissions(permissions, 1);
        }
    }

    /**
     * Writes through ObjectOutputStream.writeUTF, which adds a stream header and a two-byte length
     * prefix. The file has to be read back with readCacheFile, and text whose encoded length
     * exceeds 65535 bytes throws an UTFDataFormatException, which is an IOException.
     */
    public  void writeCacheFile(String data, String name) throws IOException {
        File file = new File(getContext().getCacheDir(), name + ".json");
        ObjectOutputStream output = new ObjectOutputStream(new FileOutputStream(file));

        output.writeUTF(data);
        output.close();
    }

    /**
     * Counts every character except the plain space and only logs the result; for example "a b c"
     * logs 3.
     */
    public void countNonSpaceChars(String inputString) {
        int charNoSpace = 0;
        for (int i = 0; i < inputString.length(); i++) {
            if (inputString.charAt(i) != ' ') {
                charNoSpace++;
            }
        }
        Log.d("count_chars", String.valueOf(charNoSpace));

    }

    /**
     * Triggered by the retry button. pageNumber 1 means the first page never advanced, so the list
     * is rebuilt; otherwise the page in pageNumber is requested again and appended. Without a
     * network the button stays visible and a message is shown.
     */
    public void refreshFeed() {
        if (isNetworkAvailable()) {
            setFabVisibility(View.GONE);

            if (pageNumber == 1) {
                reloadFirstPage();
            } else {
                loadPage(pageNumber);
            }
        } else {
            setFabVisibility(View.VISIBLE);
            onResult("No internet connection");
        }
    }

    /**
     * Stores the row position so that a later delete knows which adapter row to remove. isOwn is 1
     * only when the post owner's id equals the signed-in user's id.
     */
    @Override
    public void onMoreClick(View view, int postId, int ownerId, int position) {
        selectedPosition = position;
        int isOwn = (ownerId == MyApplication.getInstance().getPreferenceStore().getUser().getId()) ? 1 : 0;
        showPostMenu((ViewGroup) view.getRootView(), postId, ownerId, position, isOwn);
    }

    /**
     * Only the "sapphire" plan may play audio; other plans see the trial banner. While audioReady
     * is false, another request is still running or playing, and the tap is ignored without a
     * message.
     */
    public void playAudioPost(String title, String body, String caption, int pos){
        if (isNetworkAvailable()) {
            Bundle bundle = new Bundle();
            analytics.logEvent("post_audio", bundle);
            if (MyApplication.getInstance().getPreferenceStore().getSubscriptionPlan() != null && MyApplication.getInstance().getPreferenceStore().getSubscriptionPlan().equals("sapphire")) {
                if (audioReady)
                    playMusicalPost(title, body, caption, String.valueOf(pos));
            } else{
                showTrialBanner("post_audio");
            }
        } else{
            onResult("No internet connection");
        }
    }

    /**
     * pos is used as a post id for the lookup. The tapped view's ImageRoot frame becomes
     * imageRoot, which every later capture and share step draws. The post id, header and caption
     * are stored in fields before the dialog opens. A caption of "none" becomes empty; anything
     * else is HTML-decoded, so "Hi &amp; bye" becomes "Hi & bye".
     */
    @Override
    public void onShareClick(int pos, View view) {
        String content = null;
        Post item = adapter.findPostById(pos);

        String itemOwnerName = null;
        imageRoot = null;
        imageRoot = (FrameLayout) view.findViewById(R.id.ImageRoot);
        if (item != null) {
            postId = String.valueOf(item.getColor());
            itemOwnerName = item.getOwner().getName();
            content = item.getContent();
            shareHeader = "Posted by @" + itemOwnerName;
        }

        clickedPosition = pos;
        isOwnPost = itemOwnerName.equals(MyApplication.getInstance().getPreferenceStore().getUser().getUsername());
        captionText = content.equals("none") ? "" : org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(content);
        onResult("Caption copied to clipboard, paste before sharing.");
        showShareDialog(captionText);
    }

    /**
     * Marks audio as ready for the next request. The player is stopped if playing, then released.
     */
    @SuppressLint("RestrictedApi")
    public void stopAudio(){
        // Reopening the gate first lets a new audio request start even if there was no player to
        // release.
        audioReady = true;

        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            // reset is called before release, and the field is cleared so that onStop and later
            // calls see no player.
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        stopAudioFab.setVisibility(View.GONE);
    }

    /**
     * Passes the tapped view's vertical screen position for the opening animation and "yes" or
     * "no" for whether the post belongs to the signed-in user, judged by username.
     * overridePendingTransition(0, 0) turns off the default activity animation.
     */
    @Override
    public void onCommentsClick(View view, int pos, int postId, String itemOwnerName, String language) {
        Intent i = new Intent(getActivity(), CommentsActivity.class);

        final int[] startingLocation = new int[2];
        view.getLocationOnScreen(startingLocation);
        i.putExtra("arg_drawing_start_location", startingLocation[1]);

        String user_post = "yes";

        if (!itemOwnerName.equals(MyApplication.getInstance().getPreferenceStore().getUser().getUsername())) {
            user_post = "no";

        }
        i.putExtra("user_post", user_post);
        i.putExtra("post_id", String.valueOf(postId));
        i.putExtra("language", String.valueOf(language));
        startActivity(i);
        getActivity().overridePendingTransition(0, 0);
    }

    /**
     * Logs three analytics events, cancels any pending "LIKE" request, then sends the new like.
     * pos is the post id.
     */
    public void likePost(int pos){
        Bundle bundle = new Bundle();
        bundle.putString("medium", "like");
        analytics.logEvent("engagement", bundle);

        Bundle bundle1 = new Bundle();
        bundle1.putString("medium", "like");
        analytics.logEvent("consumption", bundle1);

        Bundle bundleLike = new Bundle();
        analytics.logEvent("like", bundleLike);


        MyApplication.getInstance().cancelPendingRequests("LIKE");

        String url = "https://api.verselane.example/prod/likes";
        sendLikeRequest(url.replace("_ID_", String.valueOf(pos)), String.valueOf(pos));
    }

    /**
     * pageNumber is set before the network check, so an offline call still changes the page a
     * later refreshFeed will retry. The URL is the base plus the page plus ".json"; page 3 gives
     * base + "3.json".
     */
    public void loadPage(int page) {
        pageNumber = page;

        if (isNetworkAvailable()) {
            loadNextPage(feedBaseUrl + page + ".json");
        } else {
            setFabVisibility(View.VISIBLE);
            onResult("No internet connection");
        }
    }

    /**
     * Cancels any pending "UNLIKE" request before sending, so repeated taps leave only the newest
     * one. pos is the post id.
     */
    public void unlikePost(String title, int pos){
        MyApplication.getInstance().cancelPendingRequests("UNLIKE");
        String url = "https://api.verselane.example/prod/unlike";
        sendUnlikeRequest(url.replace("_ID_", String.valueOf(pos)), String.valueOf(pos));
    }

    /**
     * Places the watermark image at position (0, 0) with a size factor of 0.2 through the
     * androidwm_light builder and returns that builder's output bitmap.
     */
    public Bitmap addWatermark(Bitmap src, Bitmap watermark) {
        int h = src.getHeight();

        com.watermark.androidwm_light.bean.WatermarkImage watermarkImage = new com.watermark.androidwm_light.bean.WatermarkImage(watermark);
        watermarkImage.setPositionX(0.0);
        watermarkImage.setPositionY(0.0);
        watermarkImage.setImageAlpha(500);
        watermarkImage.setSize(0.2);
        com.watermark.androidwm_light.WatermarkBuilder builder = com.watermark.androidwm_light.WatermarkBuilder.create(getActivity(), src);
        builder.loadWatermarkImage(watermarkImage);

        return builder.getWatermark().getOutputImage();
    }

    /**
     * Only stops the refresh indicator. Swipe refresh is turned off in onCreateView, so reloads go
     * through the retry button instead.
     */
    @Override
    public void onRefresh() {
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Reposts ("true" in getSlug) cannot be edited. Otherwise the title, body and caption are
     * stored HTML-escaped in prefs, and NewPostActivityEdit is opened with the post's styling and
     * photo extras. getAuthor is read without a null check, which works for posts from the parsers
     * because they always set an author.
     */
    @Override
    public void onEditClick(int pos, ViewGroup viewGroup) {
        FeedScrollManager.getInstance().hideMenu();

        Post item = adapter.findPostById(pos);
        if (item.getSlug().equals("true")) {
            onResult("Reposted post cannot be edited");
        } else {
            String postTitle = null;
            String postBody = null;
            String postCaption = null;

            if (item != null) {
                postTitle = item.getGuid();
                postBody = item.getTitle();
                item.getOwner().getName();
                postCaption = item.getContent();
            }

            prefsEditor.putString("title", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(postTitle));
            prefsEditor.commit();
            prefsEditor.putString("body", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(postBody));
            prefsEditor.commit();
            prefsEditor.putString("caption", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(postCaption));
            prefsEditor.commit();

            Intent i = new Intent(getActivity(), NewPostActivityEdit.class);
            i.putExtra("post_id", String.valueOf(item.getColor())); // Post Id
            i.putExtra("text_color", String.valueOf(item.getTimestamp()));
            i.putExtra("bg_color", String.valueOf(item.getLikes()));
            i.putExtra("text_size", String.valueOf(item.getFontIndex()));
            i.putExtra("text_align", String.valueOf(item.getShares()));
            i.putExtra("font_type", String.valueOf(item.getText()));  // fonts
            // getCaption supplies both background_image_url and photo_link, so the two extras
            // always carry the same value.
            i.putExtra("background_image_url", String.valueOf(item.getCaption()));  // background_image_url
            i.putExtra("background_image_id", item.getBodyText());  // background_image_id
            i.putExtra("text_bg_color", String.valueOf(item.getViews()));  // text_bg_color
            i.putExtra("language", item.getHint());  // language
            i.putExtra("photo_link", item.getCaption());  // photo_link
            i.putExtra("photographer_name", item.getAuthor().getPhotographerName());  // photographer_name
            i.putExtra("unsplash_id", item.getAuthor().getUnsplashId());  // unsplash_id
            i.putExtra("photographer_link", item.getAuthor().getPhotographerLink());  // photographer_link
            i.putExtra("post_type", "EDIT");

            startActivity(i);
        }
    }

    /**
     * The value returned by getColor is sent as the post id, as in every other place where this
     * fragment reads a post's id.
     */
    @Override
    public void onRepostClick(int pos, ViewGroup viewGroup) {
        FeedScrollManager.getInstance().hideMenu();
        Post item = adapter.findPostById(pos);
        showRepostDialog(String.valueOf(item.getColor()));
    }

    /**
     * Like the repost path, this sends getColor as the post id, here to the boost dialog.
     */
    @Override
    public void onBoostClick(int pos, ViewGroup viewGroup) {
        FeedScrollManager.getInstance().hideMenu();


        Post item = adapter.findPostById(pos);
        showBoostDialog(String.valueOf(item.getColor()));
    }

    /**
     * Returns null when the cache file does not exist, so callers must check for null, as
     * deletePost does. Otherwise it reads the single string that writeCacheFile stored.
     */
    public String readCacheFile(String name) throws IOException {
        File file = new File(getContext().getCacheDir(), name + ".json");
        if (!file.exists()) {
            return null;
        }
        ObjectInputStream input = new ObjectInputStream(new FileInputStream(file));
        String data;
        data = input.readUTF();
        input.close();
        return data;
    }

    /**
     * isOwn 1 opens the delete confirmation; any other value opens ReportActivity for the post.
     * Neither runs without a network.
     */
    @Override
    public void onReportClick(int pos, int isOwn) {
        FeedScrollManager.getInstance().hideMenu();

        if (isNetworkAvailable()) {
            if (isOwn == 1) {
                showDeleteDialog(pos);
            } else {
                Intent i = new Intent(getActivity(), ReportActivity.class);
                i.putExtra("post_id", String.valueOf(pos));
                startActivity(i);
            }
        } else {
            onResult("No internet connection");
        }
    }

    /**
     * Clears the current rows, resets pageNumber to 1 and loads the first page. The first page's
     * file number is 0 even though pageNumber counts from 1. When feedBaseUrl is null, nothing is
     * requested.
     */
    public void reloadFirstPage() {

        if (adapter != null) {
            adapter.clearItems();

        }
        pageNumber = 1;
        if (isNetworkAvailable()) {
            if (feedBaseUrl != null)
                loadEditorsChoice(feedBaseUrl + "0" + ".json");
        } else {
            setFabVisibility(View.VISIBLE);
            if (getActivity() != null)
                onResult("No internet connection");
        }
    }

    /**
     * Falls back to post id "0" when the adapter has no post for pos.
     */
    @Override
    public void onNominateClick(int pos, ViewGroup viewGroup) {
        FeedScrollManager.getInstance().hideMenu();


        Post item = adapter.findPostById(pos);

        String postId = "0";
        if(item != null)
            postId  = String.valueOf(item.getColor());

        sendNominateRequest(postId, "https://api.verselane.example/prod/nominate-pod".replace("_ID_", postId));
    }

    /**
     * Forwarding to callbackManager is what delivers the Facebook ShareDialog's result.
     */
    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(
                requestCode,
                resultCode,
                data);
    }

    /**
     * The activity is kept as host only if it implements ResultListener. A failed cast is ignored,
     * which leaves host null and makes onResult drop messages.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            host = (ResultListener) context;

        } catch (ClassCastException e) {

        }
    }

    /**
     * Sets up everything the rest of the fragment reads, in this order: the Facebook SDK and share
     * objects, analytics, views, subscription state, blocked users, the auth token, URL arguments
     * and prefs. The arguments must come from newInstance, because getArguments is used without a
     * null check.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FacebookSdk.sdkInitialize(getActivity());
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(getActivity());
        analytics = FirebaseAnalytics.getInstance(getActivity());

        View view = inflater.inflate(R.layout.activity_list_view_post_explore, container, false);

        fab = (FloatingActionButton) view.findViewById(R.id.fab);
        stopAudioFab = view.findViewById(R.id.fab_stop_audio);
        stopAudioFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopAudio();
            }
        });
        session = MyApplication.getInstance().getPreferenceStore();
        if (session.getSubscriptionPlan() != null) {
            // A plan name containing ruby, basic, emerald or sapphire makes the user premium.
            // Exactly "free" makes them non-premium. Any other value leaves the field at its
            // initial false.
            if (session.getSubscriptionPlan().contains("ruby") || session.getSubscriptionPlan().contains("basic") || session.getSubscriptionPlan().contains("emerald")  || session.getSubscriptionPlan().contains("sapphire"))
                isPremium = true;
            else if (session.getSubscriptionPlan().equals("free")) {
                isPremium = false;
            }
        } else {
            isPremium = false;

        }
        blockedUserIds = session.getBlockedUserIds();

        authToken = MyApplication.getInstance().getPreferenceStore().getUser().getAuthToken();
        MyApplication.getInstance().getPreferenceStore().getUser().getUsername();


        feedBaseUrl = getArguments().getString("url");
        feedTag = getArguments().getString("tag");
        // Mode 0 is Context.MODE_PRIVATE. The editor is kept for the edit and share-video paths,
        // which store the post text under it.
        prefs = getActivity().getSharedPreferences("SELNEZO", 0);
        prefsEditor = prefs.edit();
        recyclerView = (RecyclerView) view.findViewById(R.id.rvFeed);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // EndlessScrollListener decides when the list is near its end and which page number to ask
        // for; this fragment only passes that page to loadPage.
        EndlessScrollListener scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                loadPage(page);
            }
        };
        recyclerView.addOnScrollListener(scrollListener);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);

        // Posting to swipeRefresh defers the first load until the view is attached, so
        // setRefreshing can actually show the spinner.
        swipeRefresh.post(new Runnable() {
                              @Override
                              public void run() {
                                  if (isNetworkAvailable()) {
                                      swipeRefresh.setRefreshing(true);
                                      loadEditorsChoice(feedBaseUrl + "0" + ".json");
                                  } else {
                                      swipeRefresh.setRefreshing(false);
                                      onResult("No internet connection");
                                      setFabVisibility(View.VISIBLE);
                                  }
                              }
                          }
        );

        swipeRefresh.setColorSchemeResources(
                R.color.style_color_primary);

        swipeRefresh.setEnabled(false);

        // Registered here and unregistered in onDestroy; the two calls have to stay paired.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageReceiver,
                new IntentFilter("LocalBroadcast"));

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshFeed();
            }
        });
        return view;
    }

    /**
     * Removes the receiver and asks MyApplication to cancel pending requests for the activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);
        MyApplication.getInstance().cancelPendingRequests(getActivity());
    }

    /**
     * Reads the like count from the row's txtLike text; text that is not a number throws a
     * NumberFormatException. A count of 0 only shows a message. Otherwise the likers list opens,
     * with the post id taken from the row's post_id view.
     */
    @Override
    public void onLikesCountClick(View view) {
        int numberOfLikes = Integer.valueOf(((TextView) view.findViewById(R.id.txtLike)).getText().toString());
        if (numberOfLikes == 0) {
            onResult("no likes");
        } else {
            Intent i = new Intent(getActivity(), UsersListActivity.class);
            i.putExtra("url", "https://api.verselane.example/prod/likes?post_id=" + ((TextView) view.findViewById(R.id.post_id)).getText().toString());
            i.putExtra("tag", "Recognition");
            startActivity(i);
        }
    }

    /**
     * Reacts to three independent cases. "postDeletedUserPost" removes the row by post id.
     * "postComment" cancels any pending "USER_POST_LIST" request and refetches the comment count.
     * message_list "postLikeList" does the same for the like state. The message_list check runs
     * whatever "message" holds.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String msg = intent.getStringExtra("message");
            String listMessage = intent.getStringExtra("message_list");

            if (msg.equals("postDeletedUserPost")) {
                String postId = intent.getStringExtra("post_id");

                if (adapter != null) {
                    adapter.removeItemById(Integer.valueOf(postId));
                    adapter.notifyDataSetChanged();
                }
            }

            if (msg.equals("postComment")) {
                String postId = intent.getStringExtra("post_id");
                if (isNetworkAvailable()) {
                    MyApplication.getInstance().cancelPendingRequests("USER_POST_LIST");

                    String url = "https://api.verselane.example/prod/viewpost";
                    sendCommentsCountRequest(url.replace("_ID_", postId), postId);
                }
            }


            if (listMessage != null) {
                if (listMessage.equals("postLikeList")) {
                    String postId = intent.getStringExtra("post_id");
                    if (isNetworkAvailable()) {
                        MyApplication.getInstance().cancelPendingRequests("USER_POST_LIST");

                        String url = "https://api.verselane.example/prod/viewpost";
                        fetchLikesCount(url.replace("_ID_", postId), postId);

                    }
                }
            }

        }
    };

    /**
     * Cancels pending requests on every pause, so a load in flight when the user leaves is dropped
     * and has to be redone.
     */
    @Override
    public void onPause() {
        super.onPause();
        MyApplication.getInstance().cancelPendingRequests(getActivity());
    }

    /**
     * Moves the x coordinate to the view's horizontal center for the profile opening animation; a
     * view at x 100 with width 60 gives 130.
     */
    @Override
    public void onProfileClick(View view) {

        final int[] startingLocation = new int[2];
        view.getLocationOnScreen(startingLocation);
        startingLocation[0] += view.getWidth() / 2;


        String username = ((TextView) view.findViewById(R.id.username)).getText().toString();

        OtherUserProfile.startFromLocation(startingLocation, getActivity(), username);
        getActivity().overridePendingTransition(0, 0);
    }

    /**
     * Same as onLikesCountClick but for reposts: a count of 0 only shows a message; otherwise the
     * reposters list opens for the post id in the row.
     */
    @Override
    public void onRepostCountClick(View view) {
        int numberOfReposts = Integer.valueOf(((TextView) view.findViewById(R.id.txtRepost)).getText().toString());
        if (numberOfReposts == 0) {
            onResult("No reposts");
        } else {
            Intent i = new Intent(getActivity(), UsersListActivity.class);
            i.putExtra("url", "https://api.verselane.example/prod/reposts-count?post_id=" + ((TextView) view.findViewById(R.id.post_id)).getText().toString());
            i.putExtra("tag", "Reposts");
            startActivity(i);
        }

    }

    /**
     * Only request code 1, from saveImageWithPermission, is handled, and only the first result,
     * READ_EXTERNAL_STORAGE, is checked before capturing and saving the image the same way.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    onResult("Permission granted");

                    Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.selnezo);
                    Bitmap screenshot = captureView(imageRoot);
                    screenshot = addWatermark(screenshot, image);

                    String photoname = "Image-" + postId + ".png";
                    saveImageToGallery(screenshot, photoname);


                    Bundle bundle = new Bundle();
                    bundle.putString("medium", "image_gallery");
                    bundle.putString("content_type", "image");
                    analytics.logEvent("share", bundle);

                } else {

                    onResult("Permission denied");
                }
                return;
        }
    }

    /**
     * Stops and releases the player when the fragment is no longer visible, so audio does not keep
     * playing in the background.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Builds the search text: a title of "none" uses the body alone, a body of "none" uses the
     * title alone, and otherwise both are joined with a space. Title "Rain" and body "Falls" give
     * "Rain Falls", which Uri.encode turns into "Rain%20Falls" for the Google search query. Any
     * exception, such as no app to open the link, is swallowed.
     */
    @Override
    public void onPlagiarismCheckClick(int pos, ViewGroup viewGroup) {
        FeedScrollManager.getInstance().hideMenu();

        String postTitle = null;
        String postBody = null;

        Post item = adapter.findPostById(pos);
        if (item != null) {
            postTitle = item.getGuid();
            postBody = item.getTitle();
        }

        String toSearchText;

        try {

            if (postTitle != null && postBody != null) {
                if (postTitle.equals("none")) {
                    toSearchText = postBody;
                } else {
                    if (postBody.equals("none"))
                        toSearchText = postTitle;
                    else
                        toSearchText = postTitle + " " + postBody;
                }
            } else
                toSearchText = "";

            if (toSearchText != null) {

                Uri uri = Uri.parse("http://www.google.com/#q=" + Uri.encode(toSearchText));

                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Relays every message to the host activity. Because the parsers call this too, server
     * messages reach the user even while a response is being parsed.
     */
    @Override
    public void onResult(String msg) {
        if (host != null)
            host.onResult(msg);
    }

    /**
     * Overwrites the single cache file cache/images/image.png, which the three share methods then
     * read. PNG is lossless, so the quality value 100 has no effect. When writing fails, a toast
     * is shown and nothing is shared; an unknown destination writes the file and then does
     * nothing.
     */
    public void saveAndShare(Bitmap finalBitmap, String destination) {
        FileOutputStream outStream = null;
        boolean result = false;

        try {
            File imagePath = new File(getActivity().getCacheDir(), "images");
            imagePath.mkdirs();
            outStream = new FileOutputStream(imagePath + "/image.png");
            finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            outStream.close();
            result = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (result) {
            switch (destination) {
                case "whatsapp":
                    shareToWhatsapp();
                    break;
                case "instagram":
                    shareToInstagram();
                    break;
                case "others":
                    shareImageViaChooser();
                    break;

            }
        } else {
            Toast.makeText(getActivity(), "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();

        }


    }

    /**
     * Before saving, checks whether the name already exists in the Selnezo folder under external
     * storage, on every Android version. On Q and above the image goes to DCIM through MediaStore
     * as JPEG, with ".jpg" added, so "Image-42.png" is stored as "Image-42.png.jpg". Older
     * versions write a PNG at quality 90 into that folder and broadcast a scan so the gallery sees
     * it.
     */
    public void saveImageToGallery(Bitmap bitmap, String imageName) {
        String status = "success";
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Selnezo";

        File strPath = new File(path);

        if (!strPath.exists()) {
            strPath.mkdirs();
        }

        File imageFile = new File(strPath, imageName);

        if (!imageFile.exists()) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentResolver resolver = getActivity().getContentResolver();
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, imageName + ".jpg");
                    contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpg");
                    contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
                    Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                    Objects.requireNonNull(imageUri);
                    OutputStream fos = resolver.openOutputStream(imageUri);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    Objects.requireNonNull(fos);
                    fos.close();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    FileOutputStream out = new FileOutputStream(imageFile);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);


                    out.flush();
                    out.close();
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri contentUri = Uri.fromFile(imageFile);
                    intent.setData(contentUri);
                    getActivity().sendBroadcast(intent);
                } else {
                    FileOutputStream out = new FileOutputStream(imageFile);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                    out.flush();
                    out.close();
                    getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                }
            } catch (Exception e) {
                status = e.toString();
                e.printStackTrace();
            }

        } else if (imageFile.exists()) {
            status = "storedAlready";
        } else {
            status = "notStored";
        }

        // Only a real save reaches the host through onResult. An existing file and any exception
        // text are shown as toasts instead.
        if (status.equals("success")) {
            onResult("Image saved");
        } else if (status.equals("storedAlready")) {
            Toast.makeText(getActivity(), "Image already saved", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), status, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Renders the view over the tinted background, adds the watermark and passes the result to
     * saveAndShare. The view must already be laid out, because Bitmap.createBitmap throws for a
     * width or height of 0.
     */
    public void shareViewAsImage(View v, String destination) {
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawARGB(100, 225, 225, 255);
        v.draw(canvas);
        Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.selnezo);
        bitmap = addWatermark(bitmap, image);
        saveAndShare(bitmap, destination);
    }

    /**
     * Draws the view the same way as shareViewAsImage but without a watermark; the save paths add
     * the watermark themselves afterwards.
     */
    public Bitmap captureView(View v) {
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawARGB(100, 225, 225, 255);
        v.draw(canvas);
        return bitmap;
    }

}
