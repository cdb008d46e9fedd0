/*
 * Loads one post by the id in the launching intent, shows it through a PostFeedAdapter in a
 * RecyclerView, and answers that adapter's callbacks for the post. onCreate checks sign-in, wires
 * the views and the preferences editor, registers a local broadcast receiver and defers the first
 * loadPost until the SwipeRefreshLayout is laid out; comment and edit broadcasts later reload the
 * same post. Load, delete, like, nominate, boost and repost are Volley JsonObjectRequests carrying
 * authapi and authtoken headers, and their results appear as snackbars or toasts. Sharing draws
 * the tapped item into a watermarked bitmap, writes it to the cache or gallery and hands it to
 * Facebook, Instagram, WhatsApp or the system chooser. onShareClick must run before the share,
 * save and share-dialog edit paths, because it sets imageRoot, selectedIndex, currentPostId,
 * postedBy and caption.
 */
package io.mi.ra.kee.ui.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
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
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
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
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.feed.adapter.PostFeedAdapter;
import io.mi.ra.kee.ui.adapter.NotificationItemAnimator;
import app.model.Account;
import app.model.Post;
import app.model.UnsplashPhoto;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.login.SignUpActivity;
import io.mi.ra.kee.ui.view.TouchTracker;
import io.mi.ra.kee.ui.view.PostItemView;

import org.json.JSONException;
import org.json.JSONObject;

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
 * Shows a single post and lets the user share, edit, repost, nominate or delete it.
 */

public class UserPostStory extends BaseActivity implements PostFeedAdapter.PostActionListener, PostItemView.PostItemListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Checks for permissions
     *
     * @param context to be checked
     * @param permissions to check for.
     * @return if has permissions
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        // A null context or a null permissions array skips the loop and yields true, as does an
        // empty varargs list; otherwise the first permission not granted returns false, so with
        // READ granted and WRITE denied the result is false.
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        // Reached only when every listed permission was granted or there was nothing to check.
        return true;
    }

    /**
     * Anchor view for every snackbar raised by showMessage; it is set in onCreate after
     * setContentView, so showMessage depends on onCreate having passed its sign-in check.
     */
    private CoordinatorLayout contentLayout;
    /**
     * Request used to load or delete the post.
     */
    private JsonObjectRequest postRequest;
    /**
     * Set in onCreate and used to log the share, repost, boost, engagement and consumption events.
     */
    private FirebaseAnalytics analytics;
    private String postedBy;
    /**
     * Set in onShareClick by comparing the post owner's name with the signed-in username;
     * showShareDialog picks the layout with the extra edit entry when it is true.
     */
    private boolean isOwnPost = false;
    /**
     * Value passed to onShareClick, kept so that the edit entry of the share dialog can look up
     * the same post again with adapter.findPostById.
     */
    private int selectedIndex;

    /**
     * Item view (R.id.vImageRoot) of the post last shared; captureView, shareViewImage and
     * shareToFacebook draw it into bitmaps, so onShareClick has to set it first.
     */
    FrameLayout imageRoot;
    private Snackbar snackbar;

    /**
     * Post's Id of the post which needs to be loaded
     */
    private String postId;
    /**
     * Full viewpost request URL for postId, assigned in onCreate and again when the deferred first
     * load runs.
     */
    private String postUrl;

    /**
     * Progress while fetching details or loading the posts for the selected user.
     */
    private SwipeRefreshLayout swipeRefresh;
    /**
     * List that shows the loaded post; each successful loadPost gives it a new adapter.
     */
    private RecyclerView postList;

    /**
     * Not found page shown when details not found
     */
    private RelativeLayout notFoundLayout;

    /**
     * Image to be shown along with the page.
     */
    private ImageView notFoundImage;

    /**
     * Text shown on the not found page
     */
    private TextView notFoundText;
    /**
     * Floating button whose click calls stopAudio, which also hides it.
     */
    private FloatingActionButton stopAudioButton;
    /**
     * Position recorded by onMoreClick; deletePost removes this item from the adapter after the
     * server confirms a delete.
     */
    private int selectedPosition;

    /**
     * Adapter built anew by each successful loadPost; the click handlers turn the int they receive
     * into a Post through its findPostById.
     */
    public PostFeedAdapter adapter;
    /**
     * Posts currently shown. parsePosts fills it with at most one post, or with an empty list when
     * the server flags an error.
     */
    public List<Post> posts = new ArrayList<>();

    /**
     * Non-cancelable dialog created by showProgress; onPause dismisses it and sets this field back
     * to null.
     */
    private ProgressDialog progressDialog;
    /**
     * True when the launching intent carried is_back equal to "true"; onBackPressed then opens
     * MainFeed after finishing.
     */
    private boolean cameFromBack = false;

    /**
     * Released by stopAudio and by onStop; both check it for null first.
     */
    MediaPlayer mediaPlayer;
    /**
     * String form of the selected post's getColor() value, set in onShareClick and used to name
     * the image file saved to the gallery.
     */
    String currentPostId;

    /**
     * Created in onCreate; onActivityResult forwards every result to it so that the Facebook share
     * dialog can complete.
     */
    CallbackManager callbackManager;
    /**
     * Facebook share dialog bound to this activity; shareToFacebook shows photo content through
     * it.
     */
    ShareDialog shareDialog;
    /**
     * Caption of the post last shared, unescaped in onShareClick; onRequestPermissionsResult
     * reopens the share dialog with it.
     */
    private String caption;
    /**
     * Preferences handle opened in onCreate; only its editor is used in this class.
     */
    SharedPreferences prefs;
    /**
     * Editor obtained once in onCreate and reused. Each putString in the edit paths is followed by
     * its own commit, and each commit writes synchronously.
     */
    SharedPreferences.Editor prefsEditor;
    /**
     * Reloads the post when a comment was posted or the post was edited.
     */
    private BroadcastReceiver localReceiver = new BroadcastReceiver() {
        // The receiver listens on the "LocalBroadcast" action, so it also receives this activity's
        // own postDeletedUserPost and postLike broadcasts. Only postComment and postEdit messages
        // lead to a reload, and a null message is ignored.
        @Override
        public void onReceive(Context context, Intent intent) {
            /**
             * Fetch the message of the broadcast
             */
            String message = intent.getStringExtra("message");

            if (message != null && (message.equals("postComment") || message.equals("postEdit"))) {
                /**
                 * Validate internet connection
                 */
                if (isNetworkAvailable()) {
                    /**
                     * Cancel the request if it is pending for previous request for the $USER_POST_TAG
                     */
                    MyApplication.getInstance().cancelPendingRequests("USER_POST_TAG");

                    /**
                     * Stop the animating refresh icon
                     */
                    if (swipeRefresh != null) {
                        swipeRefresh.setRefreshing(false);
                    }

                    /**
                     * Update the post by calling the url again
                     */
                    if (postId != null) {
                        // The viewpost URL is rebuilt from postId instead of reusing postUrl.
                        // loadPost tags its request USER_POST_TAG, which is the tag the cancel
                        // call above targets, so an earlier load still queued under it can be
                        // dropped.
                        loadPost("https://api.backend.example/prod/viewpost?post_id=" + postId);
                    }
                } else {

                    // Without a network nothing is reloaded and the current list stays as it is.
                    showMessage("No internet connection");
                }
            }
        }
    };

    /**
     * Custom snackbar to show the message in the activity
     *
     * @param message to be shown.
     */
    public void showMessage(String message) {
        // The snackbar is kept in a field, so each call replaces the reference. A null
        // contentLayout, which is the case before setContentView, makes Snackbar.make throw.
        snackbar = Snackbar.make(contentLayout, message, Snackbar.LENGTH_LONG);
                snackbar.show();
    }

    /**
     * Returns if it has a valid internet connection or network is available
     *
     * @return
     */
    private boolean isNetworkAvailable() {
        // Uses the older NetworkInfo API. A null active network, as in airplane mode, gives false,
        // and so does a network that is present but not connected.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Opens the SignUpActivity, which is used to ask the user for sign up to access the application.
     */
    private void openSignUp() {
        // NEW_TASK together with CLEAR_TASK removes the existing task's activities, so pressing
        // back on sign-up cannot return here; finish() also ends this instance at once.
        Intent openSignUp = new Intent(this, SignUpActivity.class);
        openSignUp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(openSignUp);

        finish();
    }

    /**
     * Parses the single post contained in the response.
     */

    private List<Post> parsePosts(JSONObject jsonResponse) throws JSONException {
        // Returns a new list instead of changing the posts field; loadPost assigns the result.
        List<Post> posts = new ArrayList<>();
        // getBoolean throws JSONException when "error" is missing or is not a boolean. loadPost
        // catches it and leaves the previous list in place.
        if (!jsonResponse.getBoolean("error")) {
            JSONObject postObj = jsonResponse.optJSONObject("posts");

            // The owner object is required: a missing "user" key makes getJSONObject throw.
            JSONObject ownerObj = postObj.getJSONObject("user");

            // optString returns "" for a missing key, so Integer.parseInt throws
            // NumberFormatException when user_id or any numeric post field below is absent or not
            // numeric. loadPost's catch then keeps the old posts.
            Account owner = new Account(ownerObj.optString("username"), Integer.parseInt(ownerObj.optString("user_id")), ownerObj.optString("photo"));
            // The arguments are positional, so their order decides which Post getter returns each
            // value. The rest of this class sends getColor() as post_id, getTimestamp() as
            // text_color and getLikes() as bg_color, and reads getGuid() and getTitle() as title
            // and body.
            Post p = new Post(postObj.optString("title"),
                    postObj.optString("body"),
                    postObj.optString("timestamp"),
                    Integer.parseInt(postObj.optString("post_id")),
                    postObj.optString("caption"),
                    postObj.optString("comment_view_text"),
                    owner,
                    Integer.parseInt(postObj.optString("text_color")),
                    Integer.parseInt(postObj.optString("bg_color")),
                    Integer.parseInt(postObj.optString("text_align")),
                    Integer.parseInt(postObj.optString("text_size")),
                    postObj.optString("text_font"),
                    Integer.parseInt(postObj.optString("is_liked")),
                    postObj.optString("likes_count"),
                    postObj.optString("comments_count"),
                    postObj.optString("background_image_url"),
                    postObj.optString("background_image_id"));
            // The extra fields go through setters whose names differ from the keys: reposted
            // through setSlug (later compared with "true" to block editing), language through
            // setHint, reposts_count through setPreview and text_bg_color through setViews.
            p.setSlug(postObj.optString("reposted"));
            p.setHint(postObj.optString("language"));
            p.setPreview(postObj.optString("reposts_count"));
            p.setViews(Integer.parseInt(postObj.optString("text_bg_color")));

            // A missing unsplash_photo key gives "" from optString, which produces an
            // UnsplashPhoto of four empty strings; when the key holds an object, it is read field
            // by field.
            if (postObj.optString("unsplash_photo").toString().equals("")) {
                UnsplashPhoto up = new UnsplashPhoto("", "", "", "");
                p.setAuthor(up);
            } else {
                JSONObject unsplashObj = postObj.getJSONObject("unsplash_photo");
                UnsplashPhoto up = new UnsplashPhoto(unsplashObj.optString("unsplash_id"),
                        unsplashObj.optString("photo_link"),
                        unsplashObj.optString("photographer_name"),
                        unsplashObj.optString("photographer_link"));
                p.setAuthor(up);
            }
            posts.add(p);

        } else {
            // When the server flags an error, its message is shown and an empty list is returned,
            // so loadPost installs an adapter with no items.
            showMessage(jsonResponse.getString("message"));
        }
        return posts;
    }

    /**
     * Fetches the post at postUrl and rebuilds the list adapter from the response. The swipe
     * indicator stays on for the whole request, and each of the two listeners turns it off.
     */
    private void loadPost(final String postUrl) {

        /**
         * Start the animating refresh icon
         */
        swipeRefresh.setRefreshing(true);

        /**
         * Make a json request to fetch the post from the server
         */
        postRequest = new JsonObjectRequest(Request.Method.GET, postUrl, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                try {
                    if (jsonResponse != null) {
                        /**
                         * Parse the json object to receive post's details.
                         */
                        posts = parsePosts(jsonResponse);
                    }
                } catch (Exception e) {
                    // A parse failure is only logged. posts keeps whatever it held before, so a
                    // failed reload draws the last good post again.
                    e.printStackTrace();
                }

                /**
                 * check if post is present
                 */
                if (posts != null) {
                    /**
                     * Set the data in the post's list adapter
                     */
                    adapter = new PostFeedAdapter(UserPostStory.this, posts);
                    // The adapter reports item taps back to this activity, which implements
                    // PostActionListener and PostItemListener.
                    adapter.setListener(UserPostStory.this);
                    postList.setAdapter(adapter);
                    // Every scroll is passed to the TouchTracker singleton; the action handlers
                    // call its reset() before acting on a post.
                    postList.setOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                            TouchTracker.getInstance().onScrolled(recyclerView, dx, dy);
                        }
                    });
                    // A new item animator is set on every load, together with the new adapter.
                    postList.setItemAnimator(new NotificationItemAnimator());
                }

                /**
                 * Stop the animating refresh icon
                 */
                swipeRefresh.setRefreshing(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                /**
                 * Stop the animating refresh icon
                 */
                swipeRefresh.setRefreshing(false);

                // The not-found page is shown for every error. "Could Not Load" is the default
                // text, and a server message can replace it below.
                setNotFoundVisibility(View.VISIBLE);
                notFoundText.setText("Could Not Load");

                /**
                 * Validate the error is null.
                 */
                if (error == null) {
                    /**
                     * If the error is null, return
                     */
                    return;
                }
                /**
                 * Validate the error has valid server response
                 */
                if (error.networkResponse != null) {
                    /**
                     * Error has a server responses
                     */
                    try {
                        /**
                         * Display the message present in the server response.
                         */
                        String serverError = new String(error.networkResponse.data, "utf-8");
                        // The error body is read as JSON with error and message fields. For
                        // example, {"error":true,"message":"Post not found"} puts that message
                        // both in the snackbar and in the not-found text.
                        JSONObject errorJson = new JSONObject(serverError);
                        if (errorJson.getBoolean("error")) {

                            showMessage(errorJson.getString("message"));
                            notFoundText.setText(errorJson.getString("message"));
                        }
                    } catch (JSONException | UnsupportedEncodingException e) {

                        // A body that is not JSON, such as an HTML error page, ends here without a
                        // message, and only the default not-found text remains.
                        return;
                    }
                } else {
                    // With no response body, the message depends on the type of Volley error; a
                    // type not listed here shows nothing.
                    if (error instanceof NetworkError) {
                        /**
                         * Network issue
                         */
                        showMessage("Network issue");
                    } else if (error instanceof ServerError) {
                        /**
                         * No response from server
                         */
                        showMessage("Something went wrong");
                    } else if (error instanceof AuthFailureError) {
                        /**
                         * Something wrong with server's authorization field.
                         */
                        showMessage("Authentication Failure");
                    } else if (error instanceof ParseError) {
                        /**
                         * Something went wrong by parsing the result
                         */
                        showMessage("Something went wrong");
                    } else if (error instanceof NoConnectionError) {
                        /**
                         * User has no internet connection
                         */
                        showMessage("No internet connection");
                    } else if (error instanceof TimeoutError) {
                        /**
                         * Server timeout
                         */
                        showMessage("Timeout");
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                // Both auth headers come from the app helper; onCreate checks getUser() before any
                // load is started.
                params.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                params.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                return params;
            }
        };

        // Volley retry policy: the first attempt times out after 5000 ms and up to two retries
        // follow, each with its timeout grown by the 2.0 multiplier (5000 + 5000*2 = 15000 ms,
        // then 15000 + 15000*2 = 45000 ms).
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                2,
                2.0F));

        // With caching off, a reload after an edit or a comment is not answered from Volley's
        // cache.
        postRequest.setShouldCache(false);
        // USER_POST_TAG is the tag that the broadcast receiver cancels before it reloads.
        MyApplication.getInstance().addToRequestQueue(postRequest, "USER_POST_TAG");
    }

    /**
     * Sends a DELETE to the given post or repost URL; the postId string goes into the broadcast
     * sent after a successful delete.
     */
    private void deletePost(final String postUrl, final String postId) {

        /**
         * Send the delete request to the server
         */
        postRequest = new JsonObjectRequest(Request.Method.DELETE, postUrl, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                try {
                    // Success needs both error false and success equal to 1. With error false and
                    // any other success value, nothing visible happens.
                    if (!jsonResponse.getBoolean("error")) {
                        if (jsonResponse.getInt("success") == 1) {
                            showMessage("Post deleted");
                            notFoundText.setText("POST DELETED");
                            setNotFoundVisibility(View.VISIBLE);
                            // selectedPosition comes from the last onMoreClick, which opened the
                            // menu that led here, so the removed item is the one whose menu was
                            // used.
                            adapter.removePost(selectedPosition);
                            adapter.notifyDataSetChanged();

                            /**
                             * Notify all the components who have been registered to share the data.
                             */
                            broadcastPostDeleted(postId);
                        }
                    } else {
                        showMessage(jsonResponse.getString("message"));
                    }
                } catch (Exception e) {
                    // Any exception while handling the success body is only logged.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                /**
                 * Validate the error is null.
                 */
                if (error == null) {
                    /**
                     * If the error is null, return
                     */
                    return;
                }
                /**
                 * Validate the error has valid server response
                 */
                if (error.networkResponse != null) {
                    /**
                     * Error has a server responses
                     */
                    try {
                        /**
                         * Display the message present in the server response.
                         */
                        String serverError = new String(error.networkResponse.data, "utf-8");
                        // Unlike loadPost, a failed delete leaves the not-found page alone and
                        // only shows messages.
                        JSONObject errorJson = new JSONObject(serverError);
                        if (errorJson.getBoolean("error")) {

                            showMessage(errorJson.getString("message"));
                        }
                    } catch (JSONException | UnsupportedEncodingException e) {

                        return;
                    }
                } else {
                    if (error instanceof NetworkError) {
                        /**
                         * Network issue
                         */
                        showMessage("Network issue");
                    } else if (error instanceof ServerError) {
                        /**
                         * No response from server
                         */
                        showMessage("Something went wrong");
                    } else if (error instanceof AuthFailureError) {
                        /**
                         * Something wrong with server's authorization field.
                         */
                        showMessage("Authentication Failure");
                    } else if (error instanceof ParseError) {
                        /**
                         * Something went wrong by parsing the result
                         */
                        showMessage("Something went wrong");
                    } else if (error instanceof NoConnectionError) {
                        /**
                         * User has no internet connection
                         */
                        showMessage("No internet connection");
                    } else if (error instanceof TimeoutError) {
                        /**
                         * Server timeout
                         */
                        showMessage("Timeout");
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                params.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                return params;
            }
        };

        // Same 5000 ms, two-retry, 2.0 backoff policy as loadPost.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                2,
                2.0F));

        postRequest.setShouldCache(false);
        // Queued without the USER_POST_TAG tag, so the receiver's cancel call does not target it.
        MyApplication.getInstance().addToRequestQueue(postRequest);
    }

    /**
     * Notify all the components that the post has been deleted.
     *
     * @param postId for the selected post.
     */
    private void broadcastPostDeleted(String postId) {
        // Uses the same "LocalBroadcast" action this activity listens on. Its own receiver ignores
        // postDeletedUserPost, while other registered screens can match on the message and post_id
        // extras.
        Intent intent = new Intent("LocalBroadcast");
        intent.putExtra("message", "postDeletedUserPost");
        intent.putExtra("post_id", postId);
        LocalBroadcastManager.getInstance(UserPostStory.this).sendBroadcast(intent);
    }

    /**
     * Builds a dialog without a title whose layout depends on menuType: 0 offers repost and
     * nominate, 1 offers edit and boost. Both layouts must contain btnPlagiarism and btnReport,
     * which are wired after the branch.
     */
    public void showContextMenu(ViewGroup source, final int postId, final int ownerId, final int position, final int menuType) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (menuType == 0) {
            dialog.setContentView(R.layout.dialog_view_context_menu);

            // The postId argument is passed on as the adapterPosition parameter of the handlers,
            // which resolve it through adapter.findPostById.
            Button formatLastButton = (Button) dialog.findViewById(R.id.btnRepost);
            formatLastButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    dialog.dismiss();
                    // Every button dismisses the dialog before starting its action, so the next
                    // dialog or screen does not open on top of it.
                    onRepostClick(postId, source);
                }
            });

            Button deletePostButton = (Button) dialog.findViewById(R.id.btnNominate);
            deletePostButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    onNominateClick(postId, source);
                }
            });
        } else if (menuType == 1) {
            dialog.setContentView(R.layout.dialog_view_context_menu_delete);

            Button formatLastButton = (Button) dialog.findViewById(R.id.btnEdit);
            formatLastButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    dialog.dismiss();
                    onEditPost(postId, source);
                }
            });
            Button deletePostButton = (Button) dialog.findViewById(R.id.btnBoost);
            deletePostButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    onBoostClick(postId, source);
                }
            });
        }

        // The plagiarism button runs a web search for the post's text through onSearchClick.
        Button newPostButton = (Button) dialog.findViewById(R.id.btnPlagiarism);
        newPostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                onSearchClick(postId, source);
            }
        });

        // The report button passes menuType on as the action code. For 1 (own post) onPostAction
        // opens the delete dialog; for 0 it opens ReportActivity.
        Button deletePostButton = (Button) dialog.findViewById(R.id.btnReport);
        deletePostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                onPostAction(postId, menuType);
            }
        });

        dialog.show();
    }

    /**
     * Confirms a repost in the logout_dialog layout. Its btnGallery text view holds the question,
     * and btnAccept and btnReject act as yes and no.
     */
    public void showRepostDialog(final String postId) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.logout_dialog);

        TextView meowText = (TextView) dialog.findViewById(R.id.btnGallery);
        meowText.setText("Recommend this post to your followers?\n\nRepost it. It'll go on your profile and will be shared with your followers");

        // if accept button is clicked, repost the post
        Button dialogButton = (Button) dialog.findViewById(R.id.btnAccept);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close dialog
                dialog.dismiss();

                /**
                 * Analytics to Track Number of Times Reposted
                 */

                /**
                 * 1. Track Engagement
                 */
                Bundle repostEngagementBundle = new Bundle();
                repostEngagementBundle.putString("medium", "repost");
                // Three events are logged for each confirmed repost: engagement and consumption,
                // both with medium "repost", then a repost event with no parameters. Logging
                // happens before the request, so failed reposts are counted too.
                analytics.logEvent("engagement", repostEngagementBundle);

                /**
                 * 2. Track Consumption
                 */
                Bundle repostConsBundle = new Bundle();
                repostConsBundle.putString("medium", "repost");
                analytics.logEvent("consumption", repostConsBundle);

                /**
                 * 3. Track Repost
                 */
                Bundle repostBundle = new Bundle();
                analytics.logEvent("repost", repostBundle);

                /**
                 * Repost when clicked yes.
                 */
                repostPost(postId);
            }
        });

        Button cancelButton = (Button) dialog.findViewById(R.id.btnReject);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Opens the share sheet. For the user's own post the dialog_share_video layout adds an edit
     * entry; otherwise dialog_share is used. Both layouts must contain the Facebook, Instagram,
     * WhatsApp, save and others controls wired below.
     */
    public void showShareDialog(final String captionText) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (isOwnPost) {
            dialog.setContentView(R.layout.dialog_share_video);
            LinearLayout layoutEditPost = (LinearLayout) dialog.findViewById(R.id.layoutShareVideo);
            layoutEditPost.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();

                    Bundle shareImageBundle = new Bundle();
                    shareImageBundle.putString("medium", "video_gallery");
                    shareImageBundle.putString("content_type", "video");
                    analytics.logEvent("share", shareImageBundle);

                    // selectedIndex was set by onShareClick, so this edits the post whose share
                    // button was tapped; a reposted post, whose slug is "true", is refused.
                    Post selectedPost = adapter.findPostById(selectedIndex);
                    if (selectedPost.getSlug().equals("true")) {

                        showMessage("Reposted post cannot be edited");
                    } else {
                        String title = null;
                        String body = null;
                        String caption = null;
                        if (selectedPost != null) {
                            title = selectedPost.getGuid();
                            body = selectedPost.getTitle();
                            caption = selectedPost.getContent();
                        }
                        // Title, body and caption travel through preferences instead of extras,
                        // with HTML entities undone. For example, "Tom &amp; Jerry" is stored as
                        // "Tom & Jerry".
                        prefsEditor.putString("title", org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(title));
                        prefsEditor.commit();
                        prefsEditor.putString("body", org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(body));
                        prefsEditor.commit();
                        prefsEditor.putString("caption", org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(caption));
                        prefsEditor.commit();
                        // This entry starts NewPostPublishEditActivity and stores text through
                        // unescapeHtml4. onEditClick starts NewPostActivityEdit and uses
                        // escapeHtml4.
                        Intent openSignUp = new Intent(UserPostStory.this, NewPostPublishEditActivity.class);
                        // Extras are strings made with String.valueOf, so a null object value
                        // becomes the text "null".
                        openSignUp.putExtra("post_id", String.valueOf(selectedPost.getColor()));
                        openSignUp.putExtra("text_color", String.valueOf(selectedPost.getTimestamp()));
                        openSignUp.putExtra("bg_color", String.valueOf(selectedPost.getLikes()));
                        openSignUp.putExtra("text_size", String.valueOf(selectedPost.getFontIndex()));
                        openSignUp.putExtra("text_align", String.valueOf(selectedPost.getShares()));
                        openSignUp.putExtra("font_type", String.valueOf(selectedPost.getText()));
                        openSignUp.putExtra("background_image_url", String.valueOf(selectedPost.getCaption()));
                        openSignUp.putExtra("background_image_id", String.valueOf(selectedPost.getBodyText()));
                        openSignUp.putExtra("text_bg_color", String.valueOf(selectedPost.getViews()));
                        openSignUp.putExtra("language", selectedPost.getHint());
                        openSignUp.putExtra("post_type", "EDIT");

                        startActivity(openSignUp);
                    }
                }
            });
        } else {
            // Other users' posts get the plain share layout, without the edit entry.
            dialog.setContentView(R.layout.dialog_share);
        }

        /**
         * Analytics
         */
        Bundle shareImageBundle = new Bundle();
        // A share event with method share_button is logged each time the dialog opens, before any
        // choice is made; each target logs its own share event afterwards.
        shareImageBundle.putString("method", "share_button");
        shareImageBundle.putString("content_type", "image");
        analytics.logEvent("share", shareImageBundle);

        ImageButton btnFacebook = (ImageButton) dialog.findViewById(R.id.btnFacebook);
        btnFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // On API 29 and above the Facebook button bypasses the Facebook SDK and sends the
                // rendered image through the system chooser, without copying the caption. Below 29
                // it uses the SDK share dialog and copies the caption.
                if (Build.VERSION.SDK_INT >= 29) {
                    shareViewImage(imageRoot, "others");
                } else {
                    shareToFacebook();
                    copyCaptionToClipboard("Facebook", captionText);
                    Bundle shareImageBundle = new Bundle();
                    shareImageBundle.putString("medium", "facebook");
                    shareImageBundle.putString("content_type", "image");
                    analytics.logEvent("share", shareImageBundle);
                }
            }
        });

        ImageButton btnInstagram = (ImageButton) dialog.findViewById(R.id.btnInstagram);
        btnInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // The caption is copied before the image is rendered and shared, so it is already
                // on the clipboard when the target app opens.
                copyCaptionToClipboard("Instagram", captionText);
                shareViewImage(imageRoot, "instagram");
                Bundle shareImageBundle = new Bundle();
                shareImageBundle.putString("medium", "instagram");
                shareImageBundle.putString("content_type", "image");
                analytics.logEvent("share", shareImageBundle);
            }
        });

        ImageButton btnWhatsapp = (ImageButton) dialog.findViewById(R.id.btnWhatsapp);
        btnWhatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                copyCaptionToClipboard("Whatsapp", captionText);
                shareViewImage(imageRoot, "whatsapp");
                Bundle shareImageBundle = new Bundle();
                shareImageBundle.putString("medium", "whatsapp");
                shareImageBundle.putString("content_type", "image");
                analytics.logEvent("share", shareImageBundle);
            }
        });

        // Saving may first ask for storage permission; onRequestPermissionsResult then reopens
        // this dialog so that the user can tap save again.
        LinearLayout layoutSaveImage = (LinearLayout) dialog.findViewById(R.id.layoutSaveImage);
        layoutSaveImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                saveImage();
            }
        });

        LinearLayout others = (LinearLayout) dialog.findViewById(R.id.layout_others);
        others.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                copyCaptionToClipboard("Others", captionText);
                shareViewImage(imageRoot, "others");
                Bundle shareImageBundle = new Bundle();
                shareImageBundle.putString("medium", "others");
                shareImageBundle.putString("content_type", "image");
                analytics.logEvent("share", shareImageBundle);
            }
        });

        dialog.show();
    }

    /**
     * Replaces any earlier progressDialog reference with a new non-cancelable dialog; hideProgress
     * or onPause has to dismiss it.
     */
    public void showProgress(String message) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Does nothing when no dialog exists or the dialog is already hidden.
     */
    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onMoreClick(View view, int postId, int ownerId, int position) {
        // Stored before the menu opens, so a delete chosen from that menu removes this position.
        selectedPosition = position;
        int menuType;
        // Menu type 1 (edit, boost, delete) when the post owner's id equals the signed-in user's
        // id; otherwise type 0 (repost, nominate, report).
        if (ownerId == MyApplication.getInstance().getHelper().getUser().getUserId()) {

            menuType = 1;
        } else {

            menuType = 0;
        }

        // The root view of the tapped view is passed on as the source.
        showContextMenu((ViewGroup) view.getRootView(), postId, ownerId, position, menuType);
    }

    @Override
    public void onShareClick(int adapterPosition, View view) {
        // Records everything the later share paths read: imageRoot for the capture, selectedIndex
        // for the edit entry, currentPostId for the saved file name, postedBy for the share text
        // and isOwnPost for the dialog layout.
        Post selectedPost = adapter.findPostById(adapterPosition);
        String user = null;
        String caption = null;
        imageRoot = null;

        // R.id.vImageRoot is looked up inside the tapped item view, so the capture shows that item
        // only.
        imageRoot = view.findViewById(R.id.vImageRoot);
        selectedIndex = adapterPosition;

        if (selectedPost != null) {
            currentPostId = String.valueOf(selectedPost.getColor());
            user = selectedPost.getOwner().getName();
            caption = selectedPost.getContent();
            postedBy = "Posted by @" + user;
        }
        // Ownership is decided here by username, while onMoreClick compares user ids.
        isOwnPost = user.equals(MyApplication.getInstance().getHelper().getUser().getUsername());

        // A caption of "none" becomes empty. Otherwise Java escapes are undone first and HTML
        // entities second, so "Tom &amp; Jerry\\n" becomes "Tom & Jerry" followed by a real
        // newline.
        String beautifiedCaption = caption.equals("none") ? "" : org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(org.apache.commons.lang3.StringEscapeUtils.unescapeJava(caption));
        this.caption = beautifiedCaption;

        // The snackbar appears before the dialog opens; the copy itself only happens once a target
        // is chosen.
        showMessage("Caption copied to clipboard, paste before sharing.");
        showShareDialog(this.caption);
    }

    /**
     * Needs both storage permissions. Without them it only asks for them, with request code 1, and
     * the save runs when the user taps save again in the reopened dialog.
     */
    public void saveImage() {
        String[] PERMISSIONS = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        if (!hasPermissions(this, PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
        } else {
            // Captures imageRoot from the last onShareClick and overlays the R.drawable.selnezo
            // bitmap through blurBitmapAlt. The file is named after the post, so currentPostId
            // "42" gives "Image-42.png".
            Bitmap image = captureView(imageRoot);
            Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.selnezo);
            Bitmap blurredImage = blurBitmapAlt(image, logo);

            String filename = "Image-" + currentPostId + ".png";
            saveImageToGallery(blurredImage, filename);

            /**
             * Analytics
             */
            Bundle shareImageBundle = new Bundle();
            shareImageBundle.putString("medium", "image_gallery");
            shareImageBundle.putString("content_type", "image");
            analytics.logEvent("share", shareImageBundle);
        }
    }

    @Override
    public void onCommentClick(View view, int adapterPosition, int postId, String ownerName, String language) {
        // Opens the comments for the tapped post. The tapped view's screen y coordinate goes into
        // arg_drawing_start_location, and user_post is "yes" only when ownerName matches the
        // signed-in username.
        final Intent intent = new Intent(this, CommentsActivity.class);
        int[] startingLocation = new int[2];
        view.getLocationOnScreen(startingLocation);
        intent.putExtra("arg_drawing_start_location", startingLocation[1]);
        if (ownerName.equals(MyApplication.getInstance().getHelper().getUser().getUsername())) {
            intent.putExtra("user_post", "yes");
        } else {
            intent.putExtra("user_post", "no");
        }
        intent.putExtra("post_id", String.valueOf(postId));
        intent.putExtra("language", String.valueOf(language));
        startActivity(intent);
        // Passing 0 for both animations turns off the default transition.
        overridePendingTransition(0, 0);
    }

    @SuppressLint("RestrictedApi")
    public void stopAudio() {
        // The player is only released while it is playing, so a paused player is left as it is;
        // the stop button is hidden in both cases.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        stopAudioButton.setVisibility(View.GONE);
    }

    /**
     * The pull gesture is disabled in onCreate; loads are started from code instead.
     */
    @Override
    public void onRefresh() {

    }

    /**
     * Despite its name, this overlays icon as a watermark at position 0.0, 0.0 with size 0.2 and
     * image alpha 500 through the androidwm_light WatermarkBuilder, and returns the combined
     * bitmap; no blur is applied here.
     */
    public Bitmap blurBitmap(Bitmap imageView, Bitmap icon) {
        imageView.getHeight();
        com.watermark.androidwm_light.bean.WatermarkImage blurOptions = new com.watermark.androidwm_light.bean.WatermarkImage(icon);
        blurOptions.setPositionX(0.0);
        blurOptions.setPositionY(0.0);

        blurOptions.setImageAlpha(500);
        blurOptions.setSize(0.2);

        com.watermark.androidwm_light.WatermarkBuilder blurBuilder = com.watermark.androidwm_light.WatermarkBuilder.create(this, imageView);
        blurBuilder.loadWatermarkImage(blurOptions);
        return blurBuilder.getWatermark().getOutputImage();
    }

    /**
     * Same steps and settings as blurBitmap; saveImage calls this one, while the share paths call
     * blurBitmap.
     */
    public Bitmap blurBitmapAlt(Bitmap imageView, Bitmap icon) {
        imageView.getHeight();
        com.watermark.androidwm_light.bean.WatermarkImage blurOptions = new com.watermark.androidwm_light.bean.WatermarkImage(icon);
        blurOptions.setPositionX(0.0);
        blurOptions.setPositionY(0.0);

        blurOptions.setImageAlpha(500);
        blurOptions.setSize(0.2);

        com.watermark.androidwm_light.WatermarkBuilder blurBuilder = com.watermark.androidwm_light.WatermarkBuilder.create(this, imageView);
        blurBuilder.loadWatermarkImage(blurOptions);
        return blurBuilder.getWatermark().getOutputImage();
    }

    @Override
    public void onEditPost(final int adapterPosition, ViewGroup source) {
        // The touch tracker is reset before every menu action, as in the other handlers.
        TouchTracker.getInstance().reset();
        Post selectedPost = adapter.findPostById(adapterPosition);
        // A post whose slug is "true" cannot be edited; parsePosts stores the reposted field
        // there.
        if (selectedPost.getSlug().equals("true")) {
            showMessage("Reposted post cannot be edited");
        } else {
            String title = null;
            String body = null;
            String caption = null;
            if (selectedPost != null) {
                title = selectedPost.getGuid();
                body = selectedPost.getTitle();
                selectedPost.getOwner().getName();
                caption = selectedPost.getContent();
            }
            // Unlike the share dialog's edit entry, this path HTML-escapes the text before storing
            // it, so "Tom & Jerry" is stored as "Tom &amp; Jerry".
            prefsEditor.putString("title", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(title));
            prefsEditor.commit();
            prefsEditor.putString("body", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(body));
            prefsEditor.commit();
            prefsEditor.putString("caption", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(caption));
            prefsEditor.commit();
            Intent openSignUp = new Intent(this, NewPostActivityEdit.class);
            // Same extras as the share dialog's edit entry, except that background_image_id is
            // passed as returned, without String.valueOf.
            openSignUp.putExtra("post_id", String.valueOf(selectedPost.getColor()));
            openSignUp.putExtra("text_color", String.valueOf(selectedPost.getTimestamp()));
            openSignUp.putExtra("bg_color", String.valueOf(selectedPost.getLikes()));
            openSignUp.putExtra("text_size", String.valueOf(selectedPost.getFontIndex()));
            openSignUp.putExtra("text_align", String.valueOf(selectedPost.getShares()));
            openSignUp.putExtra("font_type", String.valueOf(selectedPost.getText()));
            openSignUp.putExtra("background_image_url", String.valueOf(selectedPost.getCaption()));
            openSignUp.putExtra("background_image_id", selectedPost.getBodyText());
            openSignUp.putExtra("text_bg_color", String.valueOf(selectedPost.getViews()));
            openSignUp.putExtra("language", selectedPost.getHint());
            openSignUp.putExtra("post_type", "EDIT");
            startActivity(openSignUp);

        }
    }

    @Override
    public void onRepostClick(int adapterPosition, ViewGroup source) {
        TouchTracker.getInstance().reset();
        Post selectedPost = adapter.findPostById(adapterPosition);
        // The getColor() value is what the repost request sends as post_id.
        showRepostDialog(String.valueOf(selectedPost.getColor()));
    }

    @Override
    public void onBoostClick(int adapterPosition, ViewGroup source) {
        TouchTracker.getInstance().reset();
        Post selectedPost = adapter.findPostById(adapterPosition);
        // A boost goes through a confirmation dialog and then through nominatePost with the
        // boost-nomination URL.
        showBoostDialog(String.valueOf(selectedPost.getColor()));
    }

    /**
     * Shares the file cache/images/image.png, which saveAndShareImage writes just before calling
     * this; the authority string must match the FileProvider declared for the app.
     */
    public void shareViaSystem() {
        File imagePath = new File(getCacheDir(), "images");
        File image = new File(imagePath, "image.png");
        Uri contentUri = FileProvider.getUriForFile(this, "io.mi.ra.kee.fileprovider", image);
        if (contentUri != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            String by = postedBy + " on Inkwell app.\n\n";

            String finalText = by + "Join Inkwell - a community for writers, readers and poets. Download the android app today : \n\n https://play.google.com/store/apps/details?id=io.mi.ra.kee&hl=en";
            shareIntent.putExtra(Intent.EXTRA_TEXT, finalText);
            // The read grant lets the chosen app open the content URI without having storage
            // permission.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The MIME type is whatever the FileProvider reports for the .png name.
            String type = getContentResolver().getType(contentUri);
            shareIntent.setDataAndType(contentUri, type);
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);

            try {
                // A chooser is shown even when a default app exists; any failure to start it
                // becomes a toast.
                startActivity(Intent.createChooser(shareIntent, "Share via"));

            } catch (Exception e) {

                Toast.makeText(this, "Something went wrong. Please try again later.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Writes bitmap as a PNG to cache/images/image.png, replacing the previous share image. Only
     * if that succeeds does it pass on by platform: "instagram", "whatsapp" or "others"; any other
     * string does nothing.
     */
    public void saveAndShareImage(Bitmap bitmap, String platform) {
        boolean saved;
        OutputStream outputStream = null;

        File cachePath = new File(this.getCacheDir(), "images");
        try {
            cachePath.mkdirs(); // don't forget to make the directory
            outputStream = new FileOutputStream(cachePath + "/image.png"); // overwrites this image every time
            // PNG is lossless, so the quality value of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.close();
            saved = true;
        } catch (FileNotFoundException e) {
            saved = false;
            e.printStackTrace();
        } catch (IOException e) {
            saved = false;
            e.printStackTrace();
        }

        if (saved) {
            // A switch on a String compares with equals, so case matters: "Instagram" would match
            // no case.
            switch (platform) {
                case "instagram":
                    shareToInstagram();
                    break;
                case "whatsapp":
                    shareToWhatsapp();
                    break;
                case "others":
                    shareViaSystem();
                    break;
            }
        } else {
            Toast.makeText(this, "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPostAction(int postId, int whetherContainsRepost) {
        // Codes: 1 deletes an own post through delete-post, 0 opens ReportActivity, and 2 deletes
        // a repost through the reposts delete endpoint; any other value does nothing. The network
        // is checked before any dialog or screen opens.
        TouchTracker.getInstance().reset();
        if (!isNetworkAvailable()) {

            showMessage("No internet connection");
        } else {
            if (whetherContainsRepost == 1) {
                String deletePost = String.valueOf(postId);
                String url = "https://api.backend.example/prod/posts/delete-post?post_id=_ID_";
                // The _ID_ placeholder is replaced with the id, so 42 gives a URL ending in
                // post_id=42.
                url = url.replace("_ID_", deletePost);
                showDeleteDialog(postId, url);
            } else if (whetherContainsRepost == 0) {
                Intent openSignUp = new Intent(this, ReportActivity.class);
                openSignUp.putExtra("post_id", String.valueOf(postId));
                startActivity(openSignUp);
            } else if (whetherContainsRepost == 2) {
                String deletePost = String.valueOf(postId);
                String url = "https://api.backend.example/prod/reposts/delete?post_id=_ID_";
                url = url.replace("_ID_", deletePost);
                showDeleteDialog(postId, url);
            }
        }
    }

    /**
     * Writes bitmap to the shared gallery and records the outcome in fOut. "success" shows a
     * snackbar; "storedAlready" shows a toast saying it was saved before; the text of any
     * exception is shown as a toast.
     */
    public void saveImageToGallery(Bitmap bitmap, String image_name) {
        String message = "Image saved";
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Selnezo";
        File dir = new File(path);
        if (!dir.exists())
            dir.mkdirs();
        File file = new File(dir, image_name);
        String fOut;
        // A file with the same name already in the Selnezo folder counts as saved, and nothing is
        // written.
        if (!file.exists()) {
            try {
                // API 29 and above write through MediaStore into DCIM as a JPEG at quality 100,
                // with image_name plus ".jpg" as display name, e.g. "Image-42.png.jpg". A null
                // insert result makes requireNonNull throw, and the catch reports it.
                if (Build.VERSION.SDK_INT >= 29) {
                    ContentResolver resolver = getContentResolver();
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, image_name + ".jpg");
                    contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpg");
                    contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
                    Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                    OutputStream imageOut = resolver.openOutputStream(Objects.requireNonNull(imageUri));
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, imageOut);
                    Objects.requireNonNull(imageOut);
                    imageOut.close();
                } else {
                    // Below API 29 the PNG is written directly to the Selnezo folder at quality
                    // 90, and a media-scanner broadcast for that one file makes it appear in
                    // gallery apps.
                    if (Build.VERSION.SDK_INT >= 19) {
                        FileOutputStream out = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                        out.flush();
                        out.close();
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        Uri contentUri = Uri.fromFile(file);
                        mediaScanIntent.setData(contentUri);
                        sendBroadcast(mediaScanIntent);
                    } else {
                        FileOutputStream out = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                        out.flush();
                        out.close();
                        // Before API 19 the whole external storage is announced as mounted, which
                        // triggers a rescan.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                    }
                }
                fOut = "success";
            } catch (Exception e) {
                fOut = e.toString();
                e.printStackTrace();
            }
        } else {
            if (file.exists()) {
                fOut = "storedAlready";
            } else {
                fOut = "notStored";
            }
        }

        if (fOut.equals("success")) {

            showMessage(message);
        } else {
            if (fOut.equals("storedAlready")) {
                message = "Image already saved";
            } else {
                message = fOut;
            }
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Nominates the post; when findPostById returns null, the id "0" is sent.
     */
    public void onNominateClick(int adapterPosition, ViewGroup source) {
        TouchTracker.getInstance().reset();
        Post selectedPost = adapter.findPostById(adapterPosition);

        String nominateId = "0";
        if (selectedPost != null) {
            nominateId = String.valueOf(selectedPost.getColor());
        }
        String url = "https://api.backend.example/prod/nominate-pod?post_id=_ID_";
        url = url.replace("_ID_", nominateId);
        nominatePost(nominateId, url);
    }

    /**
     * Draws view into a bitmap of its current size, watermarks it with blurBitmap and passes it to
     * saveAndShareImage. A view with zero width or height makes Bitmap.createBitmap throw
     * IllegalArgumentException.
     */
    public void shareViewImage(View view, String platform) {
        int w = view.getWidth();
        int h = view.getHeight();
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        // A translucent light fill (alpha 100, red 225, green 225, blue 255) is painted first, so
        // transparent parts of the view do not stay fully clear in the image.
        c.drawARGB(100, 225, 225, 255);
        view.draw(c);
        Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.selnezo);
        Bitmap blurredImage = blurBitmap(bmp, logo);
        saveAndShareImage(blurredImage, platform);
    }

    /**
     * Same capture as shareViewImage but without the watermark; saveImage adds one with
     * blurBitmapAlt.
     */
    public Bitmap captureView(View view) {
        int w = view.getWidth();
        int h = view.getHeight();
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawARGB(100, 225, 225, 255);
        view.draw(c);
        return bmp;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding to the Facebook callback manager lets the SDK's share dialog receive its
        // result.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * If the activity was opened with is_back set, open the MainFeed activity on back.
     */
    @Override
    public void onBackPressed() {
        // super.onBackPressed() finishes this activity first. When cameFromBack is set, MainFeed
        // is then started, so back lands on the feed.
        super.onBackPressed();


        if (cameFromBack) {
            finish();
            Intent intent = new Intent(this, MainFeed.class);
            startActivity(intent);
        }
    }

    /**
     * Initialization code whenever activity is started
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Facebook SDK is initialised before the ShareDialog is created, and both happen
        // before the sign-in check.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);

        /**
         * Check if user has been logged in or not.
         */
        if (MyApplication.getInstance().getHelper().getUser() == null) {
            /**
             * User not signed in. Ask for registration.
             */
            openSignUp();
            // Returning here skips setContentView, so no view field is set and neither the load
            // nor the receiver registration takes place.
            return;
        }

        setContentView(R.layout.activity_user_post_story);

        /**
         * Track analytics
         */
        analytics = FirebaseAnalytics.getInstance(this);

        /**
         * Initialization controls
         */
        notFoundImage = (ImageView) findViewById(R.id.item_not_found_image);
        notFoundText = (TextView) findViewById(R.id.item_not_found_text);
        notFoundLayout = (RelativeLayout) findViewById(R.id.item_not_found_layout);

        // Must be set before any showMessage call, including the one in the deferred first load.
        contentLayout = findViewById(R.id.content);
        
        // The same "SELNEZO" preferences file carries title, body and caption to the edit screens.
        prefs = getSharedPreferences("SELNEZO", MODE_PRIVATE);
        prefsEditor = prefs.edit();

        stopAudioButton = (FloatingActionButton) findViewById(R.id.fab_stop_audio);

        stopAudioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                stopAudio();
            }
        });

        if (MyApplication.getInstance().getHelper().getUser() != null) {
            String tokenId = MyApplication.getInstance().getHelper().getUser().getAuthToken();
        }

        ProgressBar loader = (ProgressBar) findViewById(R.id.progressBarMain);

        // Uses a vertical linear layout; loadPost attaches the adapter later.
        postList = (RecyclerView) findViewById(R.id.rvFeed);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        postList.setLayoutManager(linearLayoutManager);

        Intent intent = getIntent();
        /**
         * Post's Id of the post that the person wants to load
         */
        if (intent.getStringExtra("post_id") != null) {
            // A missing post_id extra becomes "0", which is still requested from the server.
            postId = intent.getStringExtra("post_id");
        } else {
            postId = "0";
        }

        if (intent.getStringExtra("tag") != null) {
            String openedFrom = intent.getStringExtra("tag");
        }

        // Only the exact string "true" sets cameFromBack.
        if (intent.getStringExtra("is_back") != null) {
            String tag = intent.getStringExtra("is_back");
            if (tag.equals("true")) {

                cameFromBack = true;
            }
        }

        /**
         * Register an observer to wait for data posts comment event.
         */
        LocalBroadcastManager.getInstance(UserPostStory.this).registerReceiver(localReceiver, new IntentFilter("LocalBroadcast"));

        postUrl = "https://api.backend.example/prod/viewpost?post_id=" + postId;

        /**
         * SwipeRefresh layout to pull to refresh the list
         */
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        // The listener is registered even though setEnabled(false) below turns off the pull
        // gesture.
        swipeRefresh.setOnRefreshListener(this);
        // The first load runs from the view's message queue after onCreate returns. Without a
        // network it shows the not-found page with "No internet" instead.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                /**
                 * Load the post once the layout is ready
                 */
                if (isNetworkAvailable()) {
                    if (postId != null) {
                        // Produces the same URL as the one assigned before the post, using the
                        // _ID_ placeholder.
                        postUrl = "https://api.backend.example/prod/viewpost?post_id=_ID_".replace("_ID_", postId);

                        /**
                         * Load new user post
                         */
                        loadPost(postUrl);
                    } else {

                        showMessage("Something went wrong");
                    }
                } else {
                    setNotFoundVisibility(View.VISIBLE);
                    notFoundText.setText("No internet");
                    showMessage("No internet connection");
                }
            }
        });
        swipeRefresh.setColorSchemeResources(R.color.style_color_primary);
        // Disabling the layout stops pulls by the user; loadPost still shows and hides the
        // indicator through setRefreshing.
        swipeRefresh.setEnabled(false);
    }

    /**
     * Perform the action whenever activity is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        /**
         * Remove the event receiver used to check if comment posted
         */
        LocalBroadcastManager.getInstance(UserPostStory.this).unregisterReceiver(localReceiver);

        /**
         * Cancel the requests tagged with this activity
         */
        MyApplication.getInstance().cancelPendingRequests(this);
    }

    @Override
    public void onLikesCountClick(View view) {
        // Reads the displayed like count from the item's txtLike view; text that is not a plain
        // integer makes Integer.valueOf throw NumberFormatException.
        TextView likesTextView = (TextView) view.findViewById(R.id.txtLike);
        String likes = likesTextView.getText().toString();

        if (Integer.valueOf(likes) == 0) {

            showMessage("No likes");
        } else {
            Intent openLikes = new Intent(this, UsersListActivity.class);
            String postId = null;
            String url = null;
            TextView postIdTextView = (TextView) view.findViewById(R.id.post_id);

            // The post id comes from the item's post_id text view and is appended to the likes
            // URL.
            postId = postIdTextView.getText().toString();

            if (postId == null) {
                url = "https://api.backend.example/prod/likes";
            } else {
                url = "https://api.backend.example/prod/likes?post_id=" + postIdTextView.getText().toString();
            }
            // UsersListActivity receives the URL to fetch and the tag "Likes".
            openLikes.putExtra("url", url);
            openLikes.putExtra("tag", "Likes");
            startActivity(openLikes);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissing here keeps the dialog from outliving the visible activity. A repost response
        // that arrives later finds progressDialog null, and hideProgress then does nothing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    /**
     * Hides the options menu.
     *
     * @param menu
     * @return
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }

    @Override
    public void onProfileClick(View view) {
        TextView usernameTextView = (TextView) view.findViewById(R.id.username);
        int[] startingLocation = new int[2];
        view.getLocationOnScreen(startingLocation);
        // The x coordinate moves to the horizontal centre of the tapped view while y stays at its
        // top; a view at x 100 with width 80 gives 140.
        startingLocation[0] += view.getWidth() / 2;

        // The username is read from the item's username text view.
        OtherUserProfile.openProfile(startingLocation, this, usernameTextView.getText().toString());
        overridePendingTransition(0, 0);
    }

    @Override
    public void onRepostCountClick(View view) {
        TextView likesTextView = (TextView) view.findViewById(R.id.txtRepost);
        String reposts = likesTextView.getText().toString();

        // Same pattern as onLikesCountClick, with txtRepost and the reposts-count endpoint; a
        // count of 0 only shows a message.
        if (Integer.valueOf(reposts) == 0) {

            showMessage("No reposts");
        } else {

            Intent openLikes = new Intent(this, UsersListActivity.class);
            String url = "https://api.backend.example/prod/reposts-count?post_id=";
            TextView postIdTextView = (TextView) view.findViewById(R.id.post_id);
            url = url + postIdTextView.getText().toString();

            openLikes.putExtra("url", url);
            openLikes.putExtra("tag", "Reposts");
            startActivity(openLikes);
        }
    }

    /**
     * Handles the result of the storage permission request
     */

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only request code 1, the one used by saveImage, is handled; any other code is ignored.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    showMessage("Permission granted");
                    // The share dialog is reopened with the stored caption, so the user can tap
                    // save again now that permission is granted.
                    showShareDialog(caption);
                } else {

                    showMessage("Permission denied");
                }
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
        // Unlike stopAudio, this also releases a paused player, and it leaves the stop button's
        // visibility unchanged.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * The heart and image taps of PostFeedAdapter, as UserPost has them, on this backend. A
     * confirmed change is told to the other screens as UserPost tells them ("postLike").
     */
    public void likePost(int postId) {
        // likePost and unlikePost differ only in endpoint; the id is sent both in the URL and as
        // the broadcast's post_id.
        sendLike("https://api.backend.example/prod/likes?post_id=" + postId, String.valueOf(postId));
    }

    public void unlikePost(int postId) {
        sendLike("https://api.backend.example/prod/unlike?post_id=" + postId, String.valueOf(postId));
    }

    private void sendLike(String url, final String postId) {
        // A POST with a null JSON body. This request sets no retry policy, so Volley's default
        // policy applies.
        JsonObjectRequest likeRequest = new JsonObjectRequest(Request.Method.POST, url, (JSONObject) null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // optBoolean and optInt read missing keys as false and 0, so a body with neither
                // key shows no message and sends no broadcast.
                if (response.optBoolean("error")) {
                    showMessage(response.optString("message"));
                } else if (response.optInt("success") == 1) {
                    // The broadcast carries both message postLike and message_list postLikeList;
                    // this activity's own receiver ignores it.
                    Intent intent = new Intent("LocalBroadcast");
                    intent.putExtra("message", "postLike");
                    intent.putExtra("message_list", "postLikeList");
                    intent.putExtra("post_id", postId);
                    LocalBroadcastManager.getInstance(UserPostStory.this).sendBroadcast(intent);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Every failure shows the same text here, without the detailed handling of the
                // other requests.
                showMessage("Something went wrong");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                params.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                return params;
            }
        };
        likeRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(likeRequest);
    }

    /**
     * Used by both nominate and boost. Cancelling the SEND_POST tag first lets an earlier
     * nominate, boost or repost still queued under that tag be dropped before this one is added.
     */
    public void nominatePost(String postId, String url) {
        /**
         * Cancel the pending requests with the same tag
         */
        MyApplication.getInstance().cancelPendingRequests("SEND_POST");
        Request<JSONObject> jsonRequest = new JsonObjectRequest(Request.Method.POST, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    // With error false, any success value other than 1 still shows "Something went
                    // wrong".
                    if (!response.getBoolean("error")) {

                        if (response.getInt("success") == 1) {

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
                /**
                 * Validate the error is null.
                 */
                if (error == null) {
                    /**
                     * If the error is null, return
                     */
                    return;
                }
                /**
                 * Validate the error has valid server response
                 */
                if (error.networkResponse != null) {
                    /**
                     * Error has a server responses
                     */
                    try {
                        /**
                         * Display the message present in the server response.
                         */
                        String serverError = new String(error.networkResponse.data, "utf-8");
                        JSONObject errorJson = new JSONObject(serverError);
                        if (errorJson.getBoolean("error")) {

                            showMessage(errorJson.getString("message"));
                        }
                    } catch (JSONException | UnsupportedEncodingException e) {

                        return;
                    }
                } else {
                    if (error instanceof NetworkError) {
                        /**
                         * Network issue
                         */
                        showMessage("Network issue");
                    } else if (error instanceof ServerError) {
                        /**
                         * No response from server
                         */
                        showMessage("Something went wrong");
                    } else if (error instanceof AuthFailureError) {
                        /**
                         * Something wrong with server's authorization field.
                         */
                        showMessage("Authentication Failure");
                    } else if (error instanceof ParseError) {
                        /**
                         * Something went wrong by parsing the result
                         */
                        showMessage("Something went wrong");
                    } else if (error instanceof NoConnectionError) {
                        /**
                         * User has no internet connection
                         */
                        showMessage("No internet connection");
                    } else if (error instanceof TimeoutError) {
                        /**
                         * Server timeout
                         */
                        showMessage("Timeout");
                    }
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                /**
                 * Send authentication details along with the request
                 */
                HashMap<String, String> params = new HashMap<String, String>();
                // The same two headers as the other requests, put in the opposite order, which a
                // HashMap does not keep anyway.
                params.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                params.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return params;
            }
        };

        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2.0F));
        jsonRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(jsonRequest, "SEND_POST");
    }

    /**
     * Body of the most recent repost request, rebuilt on every call.
     */
    private JSONObject repostBody;

    /**
     * Reposts the post to the user's followers
     */
    public void repostPost(String postId) {
        /**
         * Cancel the pending requests with the same tag
         */
        MyApplication.getInstance().cancelPendingRequests("SEND_POST");
        try {
            // Built by string concatenation, with post_id and the user id left unquoted, so postId
            // must be numeric: "42" and user 7 give {"post_id": 42, "primary_user_id": 7, ...}. A
            // non-numeric id causes a JSONException and the message below. The username is quoted
            // and escaped with JSONObject.quote.
            repostBody = new JSONObject("{" +
                    "\"post_id\": " + postId + ", " +
                    "\"primary_user_id\": " + MyApplication.getInstance().getHelper().getUser().getUserId() + ", " +
                    "\"username\": " + JSONObject.quote(MyApplication.getInstance().getHelper().getUser().getUsername()) + ", " +
                    "\"photo\": \"" + MyApplication.getInstance().getHelper().getUser().getPhoto() + "\" " +
                    "}");
        } catch (JSONException e) {
            e.printStackTrace();
            showMessage("Something went wrong");
            return;
        }
        // The progress dialog only appears once the body has parsed, and both listeners hide it.
        showProgress("Reposting...");
        Request<JSONObject> jsonRequest = new JsonObjectRequest(Request.Method.POST, "https://api.backend.example/prod/reposts", repostBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    hideProgress();
                    if (!response.getBoolean("error")) {

                        if (response.getInt("success") == 1) {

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
                hideProgress();
                /**
                 * Validate the error is null.
                 */
                if (error == null) {
                    /**
                     * If the error is null, return
                     */
                    return;
                }
                /**
                 * Validate the error has valid server response
                 */
                if (error.networkResponse != null) {
                    /**
                     * Error has a server responses
                     */
                    try {
                        /**
                         * Display the message present in the server response.
                         */
                        String serverError = new String(error.networkResponse.data, "utf-8");
                        JSONObject errorJson = new JSONObject(serverError);
                        if (errorJson.getBoolean("error")) {

                            // For a failed repost the server message is shown as a toast on the
                            // application context instead of a snackbar.
                            Toast.makeText(getApplicationContext(), "" + errorJson.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException | UnsupportedEncodingException e) {

                        return;
                    }
                } else {
                    if (error instanceof NetworkError) {
                        /**
                         * Network issue
                         */
                        showMessage("Network issue");
                    } else if (error instanceof ServerError) {
                        /**
                         * No response from server
                         */
                        showMessage("Something went wrong");
                    } else if (error instanceof AuthFailureError) {
                        /**
                         * Something wrong with server's authorization field.
                         */
                        showMessage("Authentication Failure");
                    } else if (error instanceof ParseError) {
                        /**
                         * Something went wrong by parsing the result
                         */
                        showMessage("Something went wrong");
                    } else if (error instanceof NoConnectionError) {
                        /**
                         * User has no internet connection
                         */
                        showMessage("No internet connection");
                    } else if (error instanceof TimeoutError) {
                        /**
                         * Server timeout
                         */
                        showMessage("Timeout");
                    }
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                /**
                 * Send authentication details along with the request
                 */
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                params.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return params;
            }
        };

        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2.0F));
        jsonRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(jsonRequest, "SEND_POST");
    }

    /**
     * Copies captionText, a newline and a suffix chosen by platform to the clipboard; the suffix
     * names the signed-in user, and the Instagram one adds a block of hashtags.
     */
    public void copyCaptionToClipboard(String platform, String captionText) {
        String caption = null;
        switch (platform) {
            case "Instagram":
                caption = "\nFollow @" + MyApplication.getInstance().getHelper().getUser().getUsername() + " on @inkwellapp" + "\n\n" +
                        "#inkwell #inkpad  #poems #poetry  #writersnetwork #quotes #quote #writersofinstagram #stories #ttt #quoteoftheday #writersofig #writersofinkpad  #wordporn #writing #writer ";
                break;
            case "Facebook":
                caption = "\nFollow my writings on www.inkwell.example/" + MyApplication.getInstance().getHelper().getUser().getUsername() + " #inkwell #inkpad  @Inkpad";
                break;
            case "Whatsapp":
                caption = "\nFollow my writings on www.inkwell.example/" + MyApplication.getInstance().getHelper().getUser().getUsername() + " #inkwell #inkpad  ";
                break;
            case "Others":
                caption = "\nFollow my writings on www.inkwell.example/" + MyApplication.getInstance().getHelper().getUser().getUsername() + " #inkwell #inkpad  ";
                break;
        }
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // "Caption : " is only the clip's label; pasting gives the text alone.
        ClipData clip = ClipData.newPlainText("Caption : ", captionText + "\n" + caption);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * To show or hide not found page in the activity
     *
     * @param shouldShow
     */
    public void setNotFoundVisibility(int shouldShow) {
        // All three views get the same visibility value, such as View.VISIBLE or View.GONE.
        notFoundImage.setVisibility(shouldShow);
        notFoundLayout.setVisibility(shouldShow);
        notFoundText.setVisibility(shouldShow);
    }

    @Override
    public void onSearchClick(int adapterPosition, ViewGroup source) {
        TouchTracker.getInstance().reset();
        // Builds a web search from the post's getGuid() and getTitle() values, which this class
        // treats as title and body.
        Post selectedPost = adapter.findPostById(adapterPosition);
        String title = null;
        String body = null;
        if (selectedPost != null) {
            title = selectedPost.getGuid();
            body = selectedPost.getTitle();
        }
        try {
            Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
            String query = "";
            // A part equal to "none" is left out. Title "none" searches the body alone, body
            // "none" searches the title alone, and otherwise "Hello" and "world" give "Hello
            // world".
            if (title.equals("none")) {
                query = body;
            } else if (body.equals("none")) {
                query = title;
            } else {
                query = title + " " + body;
            }
            intent.putExtra(SearchManager.QUERY, query);
            // If no app handles ACTION_WEB_SEARCH, the exception is swallowed and nothing happens.
            startActivity(intent);
        } catch (Exception ignored) {

        }
    }

    /**
     * Renders imageRoot the same way as shareViewImage, watermarks it with blurBitmap and passes
     * the bitmap directly to the Facebook ShareDialog, without writing a file.
     */
    public void shareToFacebook() {
        Bitmap bitmap = null;
        int w = imageRoot.getWidth();
        int h = imageRoot.getHeight();
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        c.drawARGB(100, 225, 225, 255);
        imageRoot.draw(c);
        Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.selnezo);
        Bitmap blurredImg = blurBitmap(bitmap, logo);

        SharePhoto photo = new SharePhoto.Builder()
                .setBitmap(blurredImg)
                .build();
        SharePhotoContent content = new SharePhotoContent.Builder()
                .addPhoto(photo)
                .build();

        shareDialog.show(content);
    }

    public void shareToInstagram() {
        PackageManager packageManager = getPackageManager();
        Intent openInstagram = packageManager.getLaunchIntentForPackage("com.instagram.android");
        File imagePath = new File(this.getCacheDir(), "images");
        File newFile = new File(imagePath, "image.png");
        Uri contentUri = FileProvider.getUriForFile(this, "io.mi.ra.kee.fileprovider", newFile);
        if (contentUri != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            String by = postedBy + " on Inkwell app.\n\n";

            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            try {
                startActivity(Intent.createChooser(shareIntent, "Share to"));
            } catch (Exception e) {

                Toast.makeText(this, "Something went wrong. Please try again later.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Like shareViaSystem but with different text, and setPackage limits the intent to WhatsApp.
     * If WhatsApp is not installed, startActivity throws and the toast is shown.
     */
    public void shareToWhatsapp() {
        PackageManager packageManager = getPackageManager();
        Intent openWhatsapp = packageManager.getLaunchIntentForPackage("com.whatsapp");
        File imagePath = new File(this.getCacheDir(), "images");
        File newFile = new File(imagePath, "image.png");
        Uri contentUri = FileProvider.getUriForFile(this, "io.mi.ra.kee.fileprovider", newFile);
        if (contentUri != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            String by = postedBy + " on Inkwell app.\n\n";

            String finalText = by + "Join Inkwell - the most exciting social network for writers, readers and poets. \n\nDownload Inkwell and start writing : \n\n https://play.google.com/store/apps/details?id=io.mi.ra.kee&hl=en";
            shareIntent.putExtra(Intent.EXTRA_TEXT, finalText);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            String type = getContentResolver().getType(contentUri);
            shareIntent.setDataAndType(contentUri, type);
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            shareIntent.setPackage("com.whatsapp");
            try {
                startActivity(shareIntent);
            } catch (Exception e) {

                Toast.makeText(this, "Something went wrong. Please try again later.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Reuses the logout_dialog layout with the action_boost_post string as the question; accepting
     * sends the boost-nomination URL through nominatePost.
     */
    public void showBoostDialog(final String postId) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.logout_dialog);

        TextView meowText = (TextView) dialog.findViewById(R.id.btnGallery);
        meowText.setText(getString(R.string.action_boost_post));

        // if accept button is clicked, request the boost
        Button dialogButton = (Button) dialog.findViewById(R.id.btnAccept);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close dialog
                dialog.dismiss();
                String url = "https://api.backend.example/prod/boost-nomination?post_id=_ID_";
                url = url.replace("_ID_", postId);

                nominatePost(postId, url);

                Bundle completedScreeningBundle = new Bundle();
                // The boost event is logged without parameters, after the request has been queued.
                analytics.logEvent("boost", completedScreeningBundle);
            }
        });

        Button cancelButton = (Button) dialog.findViewById(R.id.btnReject);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Asks for confirmation before deletePost. The network is checked again on accept, since time
     * may pass while the dialog is open.
     */
    public void showDeleteDialog(final int postId, final String url) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.view_dialog_delete);

        // if accept button is clicked, delete the post
        Button dialogButton = (Button) dialog.findViewById(R.id.btnAccept);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close dialog
                dialog.dismiss();
                if (isNetworkAvailable()) {
                    deletePost(url, String.valueOf(postId));
                } else {

                    showMessage("No internet connection");
                }
            }
        });

        Button cancelButton = (Button) dialog.findViewById(R.id.btnReject);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
