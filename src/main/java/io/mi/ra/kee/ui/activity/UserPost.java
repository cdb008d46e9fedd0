/*
 * Shows one post, fetched by id, as a single-item feed, and handles every action offered on it:
 * like and unlike, delete, report, repost, nominate, edit, web search, likers and reposters lists,
 * comments, profile, and sharing as a watermarked image. onCreate builds the post URL from the
 * launch intent, fetchPost loads it with Volley, parsePosts turns the JSON into a Listing, and a
 * new FeedAdapter5 is installed whose callbacks come back to this activity. Other screens are told
 * about likes and deletions through process-local broadcasts on the "LocalBroadcast" action, and
 * the same action brings "postComment" and "postEdit" messages that reload the post. Sharing runs
 * in a fixed order: onShareClick records the item's view and caption, requestStoragePermission
 * gates showShareDialog, and each share target renders the recorded view to a bitmap.
 */
package io.mi.ra.kee.ui.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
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
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import com.google.android.material.snackbar.Snackbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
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
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.adapter.FeedAdapter5;
import io.mi.ra.kee.ui.adapter.NotificationItemAnimator;
import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.model.Listing;
import io.mi.ra.kee.ui.model.User;
import io.mi.ra.kee.ui.login.SignUpActivity;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the listener for FeedAdapter5 and PostItemView events, so item callbacks arrive
 * here with a position or a post id. Several fields are set by one callback and read by a later
 * one: selectedPosition from onMoreClick is used by sendDeleteRequest, and imageRoot,
 * selectedPostId and postedByLabel from onShareClick are used by the share and save paths.
 */
public class UserPost extends ToolbarActivity implements
        SwipeRefreshLayout.OnRefreshListener,
        FeedAdapter5.OnPostActionListener,
        PostItemView.PostItemListener

{

    private CoordinatorLayout coordinatorLayout;
    private RecyclerView feedRecycler;

    /**
     * The list handed to the adapter. fetchPost replaces it with parsePosts' result, which holds
     * one Listing on success and none when the server reports an error.
     */
    public List<Listing> posts = new ArrayList<>();
    private ProgressBar mainProgress;
    private String logTag = UserPost.class.getSimpleName();

    /**
     * Copied once in onCreate from the signed-in user. The like and unlike requests send this
     * copy, while the other requests read the token from the helper at the moment their headers
     * are built.
     */
    private String authToken;
    private String tag;

    /**
     * Id of the post this screen shows, taken from the "post_id" extra or set to "0" when that
     * extra is absent. It fills the _ID_ placeholder of the fetch URL and is the id broadcast
     * after an unlike.
     */
    private String postId;
    private FirebaseAnalytics analytics;

    /**
     * Adapter position recorded by onMoreClick; a successful delete removes the item at this
     * position.
     */
    private int selectedPosition;

    /**
     * Holds the latest fetch or delete request, since fetchPost and sendDeleteRequest both assign
     * it.
     */
    private JsonObjectRequest request;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Rebuilt on every fetch response, so getItemAt calls in the menu and share callbacks read the
     * latest list.
     */
    public FeedAdapter5 postAdapter;

    String postUrl;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    private Snackbar snackbar;

    private RelativeLayout notFoundLayout;
    private ImageView notFoundImage;
    private TextView notFoundText;
    private boolean pendingAction = false;

    /**
     * Post image container picked in onShareClick. captureView, shareToFacebook and
     * shareViewAsImage draw it, so it has to be set before any share target is used.
     */
    FrameLayout imageRoot;
    /**
     * Assigned by showProgress and set to null in onPause, so a repost reply that arrives after a
     * pause finds nothing to dismiss.
     */
    private ProgressDialog progressDialog;

    /**
     * Post id of the item last shared; it names the saved gallery file, so id 42 gives
     * Image-42.png.
     */
    String selectedPostId;

    ShareDialog shareDialog;
    /**
     * True when the helper's getNoAds returns "1", the case in which the ad view is hidden; false
     * for "0" or null. Any other string leaves it null.
     */
    private Boolean adsEnabled;
    private AdView adView;

    /**
     * Receives Facebook share results; onActivityResult forwards every activity result to it.
     */
    CallbackManager callbackManager;

    /**
     * "Posted by @" followed by the owner's username, built in onShareClick and placed at the
     * start of the text sent by the WhatsApp and generic shares.
     */
    private String postedByLabel;

    /**
     * Set when the "is_back" extra equals "true"; onBackPressed then opens MainFeed.
     */
    private boolean backToMainFeed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The Facebook SDK is set up first, before the CallbackManager and ShareDialog that use it
        // are created.
        FacebookSdk.sdkInitialize(getApplicationContext());

        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);

        // With no signed-in user the activity hands off to sign-up and finishes without setting a
        // layout, so none of the view fields are assigned on that path.
        if (MyApplication.getInstance().getHelper().getUser() == null) {

            openSignUp();

        } else {


            setContentView(R.layout.activity_user_post);

            /** initialize the Mobile Ads SDK */
            MobileAds.initialize(this, getString(R.string.admob_app_id));

            adView = (AdView) findViewById(R.id.adview);

            AdRequest adRequest = new AdRequest.Builder()
                    .build();

            // Start loading the ad.
            adView.loadAd(adRequest);

            // The ad load has already started before this check. When getNoAds returns "1", the ad
            // view is only hidden. When it returns "0" or null, adsEnabled is false and the ad
            // stays visible.
            if (MyApplication.getInstance().getHelper().getNoAds() != null) {
                if (MyApplication.getInstance().getHelper().getNoAds().equals("1")) {
                    adsEnabled = true;
                    if (adView != null) {
                        adView.setVisibility(View.GONE);
                    }
                } else if (MyApplication.getInstance().getHelper().getNoAds().equals("0")) {
                    adsEnabled = false;
                }
            } else {
                adsEnabled = false;
            }

            analytics = FirebaseAnalytics.getInstance(this);

            notFoundImage = (ImageView) findViewById(R.id.item_not_found_image);
            notFoundText = (TextView) findViewById(R.id.item_not_found_text);
            notFoundLayout = (RelativeLayout) findViewById(R.id.item_not_found_layout);

            coordinatorLayout = (CoordinatorLayout) findViewById(R.id.content);

            // This preferences file is shared with the edit flow; prefsEditor is created once here
            // and reused for onEditPost's commits.
            prefs = getSharedPreferences("SELNEZO", MODE_PRIVATE);
            prefsEditor = prefs.edit();

            if (MyApplication.getInstance().getHelper().getUser() != null) {
                // Captured once. sendLikeRequest and sendUnlikeRequest send this value in their
                // authtoken header.
                authToken = MyApplication.getInstance().getHelper().getUser().getAuthToken();
            }

            mainProgress = (ProgressBar) findViewById(R.id.progressBarMain);
            feedRecycler = (RecyclerView) findViewById(R.id.rvFeed);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            // A vertical linear list; the adapter installed by fetchPost holds a single post.
            feedRecycler.setLayoutManager(linearLayoutManager);

            Intent intent = getIntent();

            // A missing extra falls back to "0", so postId is non-null from here on. An extra of
            // "42" makes the URL below end in posts/42.
            postId = intent.getStringExtra("post_id") != null ? intent.getStringExtra("post_id") : "0";
            if (intent.getStringExtra("tag") != null) {
                tag = intent.getStringExtra("tag");
            }

            // Only the exact string "true" sets backToMainFeed; any other value, or no extra at
            // all, leaves it false.
            if (intent.getStringExtra("is_back") != null) {
                if (intent.getStringExtra("is_back").equals("true")) {
                    backToMainFeed = true;
                }
            }

            // The receiver is unregistered in onDestroy. This activity's own like and delete
            // broadcasts use the same action but carry other messages, so they do not trigger a
            // reload here.
            LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("LocalBroadcast"));
            setActionBarTitle("Post");
            enableBackNavigation();

            // The _ID_ placeholder is replaced by the post id. The runnable below rebuilds the
            // same URL before it fetches.
            postUrl = "https://www.quillnest.example/api/v1/posts/_ID_";
            postUrl = postUrl.replace("_ID_", postId);

            swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
            swipeRefresh.setOnRefreshListener(this);
            // Posting the first load to the refresh layout runs it on the main thread after
            // onCreate returns, with the layout already set. When offline, the placeholder is
            // shown with "No internet" and no request is made.
            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {

                    if (isOnline()) {

                        if (postId != null) {
                            postUrl = "https://www.quillnest.example/api/v1/posts/_ID_";
                            postUrl = postUrl.replace("_ID_", postId);
                            fetchPost(postUrl);
                        } else {
                            showMessage("Something went wrong");
                        }

                    } else {
                        setPlaceholderVisibility(android.view.View.VISIBLE);
                        notFoundText.setText("No internet");
                        showMessage("No internet connection");
                    }

                }
            });
            swipeRefresh.setColorSchemeResources(R.color.style_color_primary);
            // With the layout disabled, the pull gesture cannot call onRefresh, which is empty.
            // The spinner is switched on and off only by fetchPost, its listeners and the
            // broadcast receiver.
            swipeRefresh.setEnabled(false);

        }

    }

    /**
     * Reloads the post when another screen broadcasts "postComment" or "postEdit"; other messages,
     * and a missing message, are ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            if (message != null && (message.equals("postComment") || message.equals("postEdit"))) {

                if (isOnline()) {
                    // Cancel outstanding requests
                    MyApplication.getInstance().cancelPendingRequests("USER_POST_TAG");

                    // The fetch still queued under USER_POST_TAG was cancelled above so its reply
                    // cannot overwrite the new one. The spinner is reset here, and fetchPost
                    // switches it on again.
                    if (swipeRefresh != null) {
                        swipeRefresh.setRefreshing(false);
                    }
                    if (postId != null) {
                        String url = "https://www.quillnest.example/api/v1/posts/_ID_";
                        url = url.replace("_ID_", postId);
                        fetchPost(url);
                    }
                } else {
                    showMessage("No internet connection");
                }

            }

        }
    };

    /**
     * Unregisters the receiver registered in onCreate and asks MyApplication to cancel the pending
     * requests tied to this activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        MyApplication.getInstance().cancelPendingRequests(this);
    }

    private final int defaultMode = 1;

    /**
     * Returning false keeps the options menu from being displayed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Dismisses a showing progress dialog and drops the reference to it. A later dismissProgress
     * call then sees null and does nothing.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        progressDialog = null;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Sends the watermark to the watermark library at horizontal position 0 and returns the
     * library's output image. divideBy is a float, so 70 / divideBy is float division: a capture
     * 1000 pixels tall gets vertical position 1 - 70/1000 = 0.93, and one exactly 70 pixels tall
     * gets 0. Size 0.25 and alpha 500 are passed as they are.
     */
    public Bitmap applyWatermark(Bitmap src, Bitmap watermark) {

        int blurRadius = 70;

        float divideBy = src.getHeight();
        float percentage = 1f - blurRadius / divideBy;

        com.watermark.androidwm_light.bean.WatermarkImage blurBuilder = new com.watermark.androidwm_light.bean.WatermarkImage(watermark)
                .setPositionX(0.0)
                .setPositionY(percentage)
                .setImageAlpha(500)
                .setSize(0.25);

        return com.watermark.androidwm_light.WatermarkBuilder.create(this, src)
                .loadWatermarkImage(blurBuilder)
                .getWatermark()
                .getOutputImage();

    }

    /**
     * Renders the view into a new ARGB_8888 bitmap of the view's current size. The canvas is first
     * filled with a translucent light colour (alpha 100), so transparent parts of the view come
     * out tinted instead of clear. A view with zero width or height, such as one not yet laid out,
     * makes Bitmap.createBitmap throw.
     */
    public Bitmap captureView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawARGB(100, 225, 225, 255);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Builds one Listing from the "posts" object and its nested "user" object. Numeric fields are
     * read with optString and then Integer.parseInt, so a missing numeric key yields "" and a
     * NumberFormatException, which fetchPost's catch-all absorbs. When "error" is true nothing is
     * parsed: the server's message is shown and an empty list is returned. A missing "error" key
     * throws JSONException.
     */
    @SuppressWarnings("ConstantConditions")
    private List<Listing> parsePosts(JSONObject response) throws JSONException {

        List<Listing> posts = new ArrayList<>();

        if (!response.getBoolean("error")) {

            JSONObject postObj = response.optJSONObject("posts");

            JSONObject user = postObj.getJSONObject("user");

            // optString returns the text form of a JSON number, so user_id sent as 17 or as "17"
            // parses to 17.
            User currentUser = new User(user.optString("username"), Integer.parseInt(user.optString("user_id")), user.optString("photo"));

            Listing post = new Listing(postObj.optString("title"), postObj.optString("body"), postObj.optString("timestamp"),
                    Integer.parseInt(postObj.optString("post_id")), postObj.optString("caption"), postObj.optString("comment_view_text"), currentUser,
                    Integer.parseInt(postObj.optString("text_color")),
                    Integer.parseInt(postObj.optString("bg_color")),
                    Integer.parseInt(postObj.optString("text_align")),
                    Integer.parseInt(postObj.optString("text_size")),
                    postObj.optString("text_font"),
                    Integer.parseInt(postObj.optString("is_liked")),
                    postObj.optString("likes_count"),
                    postObj.optString("comments_count"),
                    postObj.optString("background_image_url"),
                    postObj.optString("background_image_id")
            );

            // onEditPost compares getReposted() with "true" to block editing.
            post.setReposted(postObj.optString("reposted"));
            post.setLanguage(postObj.optString("language"));
            post.setRepostsCount(postObj.optString("reposts_count"));
            // text_bg_color is parsed last. If it is missing, the exception is thrown before
            // posts.add, and parsePosts returns nothing at all.
            post.setTextBgColor(Integer.parseInt(postObj.optString("text_bg_color")));

            posts.add(post);


        } else {

            showMessage(response.getString("message"));

        }

        return posts;

    }

    /**
     * Returns false at the first listed permission that is not granted. A null context, a null
     * array or an empty array all yield true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /** JSON request methods */

    private void fetchPost(String url) {

        // Loads the post with an authenticated GET. The spinner goes on here and off in both
        // listeners. On success the parsed list replaces posts and a new FeedAdapter5 is installed
        // with this activity as its action listener. On failure the placeholder reads "Could Not
        // Load", which is replaced by the server's own message when the error body is JSON with
        // "error" true.
        swipeRefresh.setRefreshing(true);

        request = new JsonObjectRequest(com.android.volley.Request.Method.GET, url,

                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        if (response != null) {
                            try {
                                // If parsing throws, the trace is printed and posts keeps its
                                // previous contents, so the adapter below is rebuilt from the old
                                // list, which is empty on the first load.
                                posts = parsePosts(response);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        if (posts != null) {
                            postAdapter = new FeedAdapter5(UserPost.this, posts);
                            postAdapter.setOnPostActionListener(UserPost.this);
                            feedRecycler.setAdapter(postAdapter);
                            // Scroll deltas are forwarded to the TouchTracker singleton; several
                            // item callbacks below reset it before acting.
                            feedRecycler.setOnScrollListener(new RecyclerView.OnScrollListener() {
                                @Override
                                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                                    TouchTracker.getInstance().onScrolled(recyclerView, dx, dy);
                                }
                            });
                            feedRecycler.setItemAnimator(new NotificationItemAnimator());
                        }

                        swipeRefresh.setRefreshing(false);

                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                swipeRefresh.setRefreshing(false);
                setPlaceholderVisibility(View.VISIBLE);
                notFoundText.setText("Could Not Load");

                if (error != null) {

                    if (error.networkResponse != null) {

                        String json;
                        JSONObject obj;
                        try {
                            // The error body is decoded as UTF-8 JSON. A body that is not JSON, or
                            // has no "error" key, is ignored and the generic text stays.
                            json = new String(error.networkResponse.data, "utf-8");
                            obj = new JSONObject(json);
                            if (obj.getBoolean("error")) {
                                showMessage(obj.getString("message"));
                                notFoundText.setText(obj.getString("message"));
                            }
                        } catch (JSONException | UnsupportedEncodingException ignored) {}

                    } else {

                        // With no HTTP response, the Volley error class picks the message; a class
                        // not listed here shows nothing beyond the placeholder.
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
        }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                // Headers are read from the helper each time Volley requests them, so getUser()
                // has to be non-null when the request is sent.
                params.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                params.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                return params;
            }
        };
        // Initial timeout 5000 ms, 2 retries and backoff multiplier 2. Volley's default policy
        // adds timeout times multiplier on each retry, so the three attempts wait 5000, 15000 and
        // 45000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2.0F));
        // Caching is off, so a reload after an edit or a new comment reads fresh data from the
        // server.
        request.setShouldCache(false);

        // The USER_POST_TAG tag lets the broadcast receiver cancel an outstanding fetch before it
        // starts another.
        MyApplication.getInstance().addToRequestQueue(request, "USER_POST_TAG");

    }

    /**
     * POSTs to the like URL built by likePost. Only a body with "error" false and integer
     * "success" equal to 1 triggers broadcastPostLiked with the given id. "error" true shows the
     * server's message, and any exception while reading the body is printed and dropped. The error
     * listener follows the same pattern as fetchPost without touching the placeholder.
     */
    private void sendLikeRequest(String uri, final String postId) {

        JsonObjectRequest postRequest = new JsonObjectRequest(com.android.volley.Request.Method.POST, uri,

                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {

                            if (!response.getBoolean("error")) {

                                int success = response.getInt("success");

                                if (success == 1) {

                                    broadcastPostLiked(postId);

                                }

                            } else {
                                showMessage(response.getString("message"));
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        List<Listing> posts_list = posts;

                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (error != null) {

                    if (error.networkResponse != null) {

                        String json = null;
                        JSONObject obj ;
                        try {
                            json = new String(error.networkResponse.data, "utf-8");
                            obj = new JSONObject(json);
                            if (obj.getBoolean("error")) {
                                showMessage(obj.getString("message"));
                            }
                        } catch (JSONException | UnsupportedEncodingException ignored) {}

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
        }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("authtoken", authToken);
                params.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return params;
            }
        };

        // Queued under "LIKE" so that likePost can cancel a like still in flight before it sends a
        // new one.
        MyApplication.getInstance().addToRequestQueue(postRequest, "LIKE");
    }

    /**
     * DELETEs the unlike URL built by unlikePost. On "success" 1 it broadcasts the same "postLike"
     * message as a like, with the postId field, the id this screen was opened with, since no id is
     * passed in. Error handling matches sendLikeRequest.
     */
    private void sendUnlikeRequest(String uri) {

        final JsonObjectRequest deleteRequest = new JsonObjectRequest(com.android.volley.Request.Method.DELETE, uri,

                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {

                            if (!response.getBoolean("error")) {

                                int success = response.getInt("success");

                                if (success == 1) {

                                    broadcastPostLiked(postId);

                                }

                            } else {
                                showMessage(response.getString("message"));
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        List<Listing> posts_list = posts;

                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (error != null) {

                    if (error.networkResponse != null) {

                        String json = null;
                        JSONObject obj;
                        try {
                            json = new String(error.networkResponse.data, "utf-8");
                            obj = new JSONObject(json);
                            if (obj.getBoolean("error")) {
                                showMessage(obj.getString("message"));
                            }
                        } catch (JSONException | UnsupportedEncodingException ignored) {}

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
        }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("authtoken", authToken);
                params.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return params;
            }
        };
        deleteRequest.setShouldCache(false);

        // The "UNLIKE" tag lets unlikePost cancel a pending unlike before it queues the next one.
        MyApplication.getInstance().addToRequestQueue(deleteRequest, "UNLIKE");

    }

    /**
     * DELETEs uri after the user confirms in showDeleteDialog. When "error" is false and "success"
     * parses to 1, the placeholder reads "POST DELETED", the item at selectedPosition (set by
     * onMoreClick) leaves the adapter, and other screens receive "postDeletedUserPost" with id.
     * "success" is read with optString and then parsed, so a missing key throws
     * NumberFormatException, which the catch prints.
     */
    private void sendDeleteRequest(String uri, final String id) {

        request = new JsonObjectRequest(com.android.volley.Request.Method.DELETE, uri,

                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (!response.getBoolean("error")) {

                                int success = Integer.parseInt(response.optString("success"));

                                if (success == 1) {

                                    showMessage("Post deleted");

                                    notFoundText.setText("POST DELETED");
                                    setPlaceholderVisibility(View.VISIBLE);
                                    postAdapter.removeItem(selectedPosition);
                                    postAdapter.notifyDataSetChanged();

                                    broadcastPostDeleted(id);
                                }

                            } else {
                                showMessage(response.getString("message"));
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (error != null) {

                    if (error.networkResponse != null) {

                        String json ;
                        JSONObject obj ;
                        try {
                            json = new String(error.networkResponse.data, "utf-8");
                            obj = new JSONObject(json);
                            if (obj.getBoolean("error")) {
                                showMessage(obj.getString("message"));
                            }
                        } catch (JSONException | UnsupportedEncodingException ignored) {}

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
        }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                params.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2.0F));
        request.setShouldCache(false);

        MyApplication.getInstance().addToRequestQueue(request);

    }

    /**
     * Sends "postLike", with "message_list" set to "postLikeList" and the post id, on the
     * "LocalBroadcast" action. This activity's receiver ignores it because it reacts only to
     * postComment and postEdit.
     */
    private void broadcastPostLiked(String id) {
        Intent intent;
        intent = new Intent("LocalBroadcast");
        intent.putExtra("message", "postLike");
        intent.putExtra("message_list", "postLikeList");
        intent.putExtra("post_id", id);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Sends "postDeletedUserPost" with the deleted id on the same local action; this screen's
     * receiver does not handle that message.
     */
    private void broadcastPostDeleted(String id) {
        Intent intent;
        intent = new Intent("LocalBroadcast");
        intent.putExtra("message", "postDeletedUserPost");
        intent.putExtra("post_id", id);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * @return true if online
     */
    private boolean isOnline() {
        // Returns true only when an active network exists and reports itself connected; with no
        // active network it returns false.
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Empty. The swipe gesture is disabled in onCreate, so reloads come from onCreate's runnable
     * and from the broadcast receiver.
     */
    @Override
    public void onRefresh() {

    }

    /**
     * The three analytics events are logged before the connectivity check, so offline taps are
     * still counted. A pending "LIKE" request is cancelled, then the id replaces _ID_, so 42 gives
     * the posts/42/like URL.
     */
    public void likePost(int postId) {

        Bundle params = new Bundle();
        params.putString("medium", "like");
        analytics.logEvent("engagement", params);

        Bundle params2 = new Bundle();
        params2.putString("medium", "like");
        analytics.logEvent("consumption", params2);

        Bundle params3 = new Bundle();
        analytics.logEvent("like", params3);

        if (isOnline()) {
            MyApplication.getInstance().cancelPendingRequests("LIKE");
            String url = String.valueOf(postId) != null
                    ? "https://www.quillnest.example/api/v1/posts/_ID_/like".replace("_ID_", String.valueOf(postId))
                    : "https://www.quillnest.example/api/v1/posts/_ID_/like";
            sendLikeRequest(url, String.valueOf(postId));
        } else {
            showMessage("No internet connection");
        }

    }

    /**
     * Works like likePost but logs no analytics. Id 42 gives the posts/42/unlike URL, which is
     * sent as a DELETE.
     */
    public void unlikePost(int postId) {

        if (isOnline()) {
            MyApplication.getInstance().cancelPendingRequests("UNLIKE");
            String url = String.valueOf(postId) != null
                    ? "https://www.quillnest.example/api/v1/posts/_ID_/unlike".replace("_ID_", String.valueOf(postId))
                    : "https://www.quillnest.example/api/v1/posts/_ID_/unlike";
            sendUnlikeRequest(url);
        } else {
            showMessage("No internet connection");
        }

    }

    /**
     * CLEAR_TASK with NEW_TASK starts sign-up as the root of a fresh task, which removes this
     * screen and anything beneath it; finish() ends this instance.
     */
    private void openSignUp() {
        Intent i = new Intent(this, SignUpActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }

    /**
     * After the default back handling, a screen opened with is_back "true" also starts MainFeed,
     * so back lands on the main feed.
     */
    @Override
    public void onBackPressed() {

        super.onBackPressed();

        if (backToMainFeed) {
            finish();
            startActivity(new Intent(this, MainFeed.class));
        }

    }

    /**
     * Reads the like count and post id from TextViews inside the clicked item, not from the
     * Listing. The count text has to parse as an int, or Integer.valueOf throws. A count of 0
     * shows "No likes". Otherwise, for count "3" and id "42", UsersListActivity opens with the URL
     * for post 42's likes and the tag "Likes".
     */
    @Override
    public void onLikesCountClick(View v) {

        int likes = Integer.valueOf(((TextView) v.findViewById(R.id.txtLike)).getText().toString());

        if (likes == 0) {
            showMessage("No likes");
        } else {

            String url;
            Intent i = new Intent(this, UsersListActivity.class);

            if (((TextView) v.findViewById(R.id.post_id)).getText().toString() != null) {
                url = "https://www.quillnest.example/api/v1/posts/_ID_/likes";
                url = url.replace("_ID_", ((TextView) v.findViewById(R.id.post_id)).getText().toString());
                i.putExtra("url", url);
            } else {
                url = "https://www.quillnest.example/api/v1/posts/_ID_/likes";
                i.putExtra("url", url);
            }
            i.putExtra("tag", "Likes");
            startActivity(i);

        }

    }

    /**
     * Same pattern for reposts: the count comes from txtRepost, the URL ends in /reposts for the
     * id in the post_id TextView, and the tag is "Reposts". A count of 0 shows "No reposts".
     */
    @Override
    public void onRepostCountClick(View v) {

        int reposts = Integer.valueOf(((TextView) v.findViewById(R.id.txtRepost)).getText().toString());

        if (reposts == 0) {
            showMessage("No reposts");
        } else {

            String url;
            Intent i = new Intent(this, UsersListActivity.class);
            url = "https://www.quillnest.example/api/v1/posts/_ID_/reposts";
            url = url.replace("_ID_", ((TextView) v.findViewById(R.id.post_id)).getText().toString());
            i.putExtra("url", url);
            i.putExtra("tag", "Reposts");
            startActivity(i);

        }

    }

    /**
     * x becomes the horizontal centre of the clicked view on screen (left edge plus half the
     * width, so 100 + 80/2 = 140), and y stays at its top. That point and the item's username go
     * to OtherUserProfile.openProfile, and the system transition animation is switched off.
     */
    @Override
    public void onProfileClick(View v) {
        int[] startingLocation = new int[2];
        v.getLocationOnScreen(startingLocation);
        startingLocation[0] += v.getWidth() / 2;
        String username = ((TextView) v.findViewById(R.id.username)).getText().toString();
        OtherUserProfile.openProfile(startingLocation, this, username);
        overridePendingTransition(0, 0);
    }

    /**
     * CommentsActivity receives the clicked view's screen y, the post id as a string, and "yes" or
     * "no" depending on whether owner equals the signed-in username; owner has to be non-null.
     */
    @Override
    public void onCommentsClick(View v, int position, int postId, String owner) {

        Intent intent = new Intent(this, CommentsActivity.class);
        int[] startingLocation = new int[2];
        v.getLocationOnScreen(startingLocation);
        intent.putExtra("arg_drawing_start_location", startingLocation[1]);
        intent.putExtra("user_post", owner.equals(MyApplication.getInstance().getHelper().getUser().getUsername()) ? "yes" : "no");
        intent.putExtra("post_id", String.valueOf(postId));
        startActivity(intent);
        overridePendingTransition(0, 0);

    }

    @Override
    public void onMoreClick(View v, int postId, int poster, int position) {

        // Kept so that a delete confirmed later removes the matching adapter item.
        selectedPosition = position;

        // 1 when the post belongs to the signed-in user
        int ownPost = poster == MyApplication.getInstance().getHelper().getUser().getUserId() ? 1 : 0;

        // ownPost becomes showContextMenu's delayed_post argument. It chooses the owner menu (1)
        // or the reader menu (0), and it is later the action passed to onPostAction by the Report
        // button.
        showContextMenu((ViewGroup) v.getRootView(), postId, poster, position, ownPost);

    }

    @Override
    public void onEditPost(int position, ViewGroup root) {

        TouchTracker.getInstance().reset();

        String title = null, subtitle = null, owner = null, caption = null;

        // getReposted has to be non-null for the check below, since equals is called on it
        // directly.
        Listing post = postAdapter.getItemAt(position);

        // getReposted holds the "reposted" flag, set in parsePosts.
        if (post.getReposted().equals("true")) {

            showMessage("Reposted post cannot be edited");

        } else {

            if (post != null) {
                title = post.getTitle();
                subtitle = post.getBody();
                owner = post.getOwner().getUsername();
                caption = post.getCaption();
            }

            // The texts travel through the "SELNEZO" preferences rather than as intent extras;
            // each put is committed synchronously before the editor starts.
            prefsEditor.putString("title", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(title));
            prefsEditor.commit();
            prefsEditor.putString("body", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(subtitle));
            prefsEditor.commit();
            prefsEditor.putString("caption", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(caption));
            prefsEditor.commit();

            // The editor receives formatting values as string extras, so a text size of 18 arrives
            // as "18", while the texts were put in preferences above. "post_type" set to "EDIT"
            // marks this launch.
            Intent intent = new Intent(this, NewPostActivityEdit.class);
            intent.putExtra("post_id", String.valueOf(post.getPostId()));
            intent.putExtra("text_color", String.valueOf(post.getTextColor()));
            intent.putExtra("bg_color", String.valueOf(post.getBgColor()));
            intent.putExtra("text_size", String.valueOf(post.getTextSize()));
            intent.putExtra("text_align", String.valueOf(post.getTextAlign()));
            intent.putExtra("font_type", String.valueOf(post.getTextFont()));

            intent.putExtra("background_image_url", String.valueOf(post.getBackgroundImageUrl()));
            intent.putExtra("background_image_id", post.getBackgroundImageId());
            intent.putExtra("text_bg_color", String.valueOf(post.getTextBgColor()));
            intent.putExtra("language", post.getLanguage());

            intent.putExtra("post_type", "EDIT");
            startActivity(intent);
        }

    }

    @Override
    public void onPostAction(int position, int action) {

        TouchTracker.getInstance().reset();

        // When offline, only a message is shown, and that includes reports. Here position holds a
        // post id. Action 1 builds the post URL for deletion and 2 the repostings URL, and both
        // are confirmed through showDeleteDialog. Action 0 opens ReportActivity with that id, and
        // any other value returns. Id 42 with action 1 therefore asks to delete posts/42.
        if (isOnline()) {

            String url;

            if (action == 1) {
                url = "https://www.quillnest.example/api/v1/posts/_ID_";
            } else if (action == 0) {
                Intent i = new Intent(this, ReportActivity.class);
                i.putExtra("post_id", String.valueOf(position));
                startActivity(i);
                return;
            } else if (action == 2) {
                url = "https://www.quillnest.example/api/v1/posts/_ID_/repostings";
            } else {
                return;
            }

            url = url.replace("_ID_", String.valueOf(position));
            showDeleteDialog(position, url);

        } else {
            showMessage("No internet connection");
        }

    }

    @Override
    public void onBoostClick(int position, ViewGroup root) {
        TouchTracker.getInstance().reset();
        // The post's id, not the position, is what the nominate dialog and request use.
        Listing post = postAdapter.getItemAt(position);
        showNominateDialog(String.valueOf(post.getPostId()));
    }

    @Override
    public void onSearchClick(int position, ViewGroup root) {

        TouchTracker.getInstance().reset();

        String title = null, subtitle = null;

        Listing post = postAdapter.getItemAt(position);

        if (post != null) {
            title = post.getTitle();
            subtitle = post.getBody();
        }

        // Builds the web search query. A title of "none" uses the body alone, a body of "none"
        // uses the title alone, and otherwise the query is "title body", so title "Rain" with body
        // "none" gives "Rain". Any exception, including no app handling ACTION_WEB_SEARCH, is
        // swallowed.
        try {
            Intent intent = new Intent(android.content.Intent.ACTION_WEB_SEARCH);
            String query = null;
            if (title.equals("none")) {
                query = subtitle;
            } else if (subtitle.equals("none")) {
                query = title;
            } else {
                query = title + " " + subtitle;
            }
            intent.putExtra(SearchManager.QUERY, query);
            startActivity(intent);
        } catch (Exception ignored) {}

    }

    @Override
    public void onRepostClick(int position, ViewGroup root) {

        TouchTracker.getInstance().reset();

        Listing post = postAdapter.getItemAt(position);

        // The repost is confirmed first; the request is sent only from the dialog's accept button.
        showRepostDialog(String.valueOf(post.getPostId()));

    }

    /** Utility functions */

    /**
     * provided to show messages from any method of this activity
     *
     * @param msg
     */

    public void showMessage(String msg) {
        // Creates a new long Snackbar on the coordinator layout for each call, and the field keeps
        // the last one. coordinatorLayout is assigned only on the signed-in path of onCreate.
        snackbar = Snackbar
                .make(coordinatorLayout, msg, Snackbar.LENGTH_LONG);

        snackbar.show();
    }

    /**
     * Forwarding lets the Facebook ShareDialog opened by shareToFacebook receive its result
     * through callbackManager.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Set placeholder message visibility
     *
     * @param visibility
     */
    public void setPlaceholderVisibility(int visibility) {

        // The placeholder's image, container and text are toggled together; callers set the text
        // before or after showing them.
        notFoundImage.setVisibility(visibility);
        notFoundLayout.setVisibility(visibility);
        notFoundText.setVisibility(visibility);

    }

    /**
     * Confirmation dialog used by onPostAction. postId carries the post id, which is passed on as
     * the id for the deletion broadcast. Connectivity is checked again on accept, because the
     * network may change while the dialog is open.
     */
    public void showDeleteDialog(final int postId, final String url) {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.view_dialog_delete);

        Button btnAction = (Button) dialog.findViewById(R.id.btnAccept);
        btnAction.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                dialog.dismiss();
                if (isOnline()) {
                    sendDeleteRequest(url, String.valueOf(postId));
                } else {
                    showMessage("No internet connection");
                }
            }
        });

        Button btnCancel = (Button) dialog.findViewById(R.id.btnReject);
        btnCancel.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * delayed_post is 1 for the signed-in user's own post, which gives the layout with Edit and
     * Boost, and 0 otherwise, which gives the layout with Repost. The Report button passes
     * delayed_post as the action, so on an own post it leads to the delete confirmation, and on
     * another user's post to ReportActivity.
     */
    public void showContextMenu(final ViewGroup root, final int postId, final int poster, final int position, final int delayed_post) {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (delayed_post == 0) {
            dialog.setContentView(R.layout.dialog_view_context_menu);
            Button btnRepost = (Button) dialog.findViewById(R.id.btnRepost);

            btnRepost.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    dialog.dismiss();
                    // postId is passed: the callee's "position" goes to FeedAdapter5.getItemAt,
                    // which looks the post up by its id. The same applies to the Edit, Boost and
                    // search buttons.
                    onRepostClick(postId, root);
                }
            });
        } else if (delayed_post == 1) {
            dialog.setContentView(R.layout.dialog_view_context_menu_delete);

            Button btnEdit = (Button) dialog.findViewById(R.id.btnEdit);
            btnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    onEditPost(postId, root);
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

        // Both context-menu layouts have to contain btnPlagiarism and btnReport, since these
        // lookups run for either layout and a missing view would come back null.
        Button btnPlagiarism = (Button) dialog.findViewById(R.id.btnPlagiarism);
        Button btnReport = (Button) dialog.findViewById(R.id.btnReport);

        btnPlagiarism.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                dialog.dismiss();
                onSearchClick(postId, root);
            }
        });

        btnReport.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                dialog.dismiss();
                onPostAction(postId, delayed_post);
            }
        });

        dialog.show();
    }

    /**
     * Reuses the logout_dialog layout and replaces the text of its btnGallery view with the repost
     * prompt. Accept logs three analytics events and calls repostPost; cancel only closes the
     * dialog.
     */
    public void showRepostDialog(final String id) {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.logout_dialog);

        TextView warning = (TextView) dialog.findViewById(R.id.btnGallery);
        warning.setText("Recommend this post to your followers?\n\nRepost it. It'll go on your profile and will be shared with your followers");

        Button btnAction = (Button) dialog.findViewById(R.id.btnAccept);
        btnAction.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                dialog.dismiss();

                Bundle params = new Bundle();
                params.putString("medium", "repost");
                analytics.logEvent("engagement", params);

                Bundle params2 = new Bundle();
                params2.putString("medium", "repost");
                analytics.logEvent("consumption", params2);

                Bundle params3 = new Bundle();
                analytics.logEvent("repost", params3);

                repostPost(id);

            }
        });

        Button btnCancel = (Button) dialog.findViewById(R.id.btnReject);
        btnCancel.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Cancels anything under "SEND_POST", the tag nominatePost also uses, so starting a repost
     * drops a nomination still pending and the reverse. The progress dialog shown here is
     * dismissed in both listeners. "success" is read with getString, which turns a number into
     * text, and is then parsed: 1 means reposted, and other values show a generic message.
     */
    public void repostPost(final String postid) {

        MyApplication.getInstance().cancelPendingRequests("SEND_POST");

        showProgress("Reposting...");

        String url = "https://www.quillnest.example/api/v1/posts/_ID_/repostings";
        url = url.replace("_ID_", postid);

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url,

                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {

                            dismissProgress();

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

                dismissProgress();

                if (error != null) {

                    if (error.networkResponse != null) {

                        String json ;
                        JSONObject obj;
                        try {
                            json = new String(error.networkResponse.data, "utf-8");
                            obj = new JSONObject(json);
                            if (obj.getBoolean("error")) {
                                // Unlike the other handlers, a failed repost shows the server's
                                // message as a short toast on the application context.
                                Toast.makeText(getApplicationContext(),
                                        "" + obj.getString("message"),
                                        Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException | UnsupportedEncodingException ignored) {}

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
        }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                params.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return params;
            }
        };

        // Same policy as fetchPost: 5000 ms first timeout, 2 retries, backoff multiplier 2, and
        // caching off.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2.0F));

        jsonObjReq.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(jsonObjReq, "SEND_POST");
    }

    /**
     * Creates a new dialog on each call and replaces the field. The dialog is not cancelable, so
     * back does not close it; only dismissProgress or onPause do.
     */
    public void showProgress(String message) {

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();

    }

    /**
     * Does nothing when no dialog exists or it is already hidden, such as after onPause has
     * cleared the field.
     */
    public void dismissProgress() {

        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

    }

    /**
     * Nominate post dialog
     *
     * @param id
     */
    public void showNominateDialog(final String id) {

        // Same logout_dialog layout as the repost prompt with different text. Accept sends the
        // nomination first and then logs "boost".
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.logout_dialog);

        TextView warning = (TextView) dialog.findViewById(R.id.btnGallery);
        warning.setText("You can nominate your post to be considered for reposting by community veterans.\n\nReposting is not guaranteed. Be sure to write original content and strive to reach more readers.");

        Button btnAction = (Button) dialog.findViewById(R.id.btnAccept);
        btnAction.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                dialog.dismiss();
                nominatePost(id);
                Bundle params = new Bundle();
                analytics.logEvent("boost", params);
            }
        });

        Button btnCancel = (Button) dialog.findViewById(R.id.btnReject);
        btnCancel.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * POSTs to the boost URL for id without a progress dialog, under the shared "SEND_POST" tag.
     * Responses are handled as in repostPost, except that a server error message appears in the
     * snackbar.
     */
    public void nominatePost(final String id) {

        MyApplication.getInstance().cancelPendingRequests("SEND_POST");

        String url = "https://www.quillnest.example/api/v1/posts/_ID_/boost";
        url = url.replace("_ID_", id);

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url,

                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {

                            if (!response.getBoolean("error")) {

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

                        String json;
                        JSONObject obj ;
                        try {
                            json = new String(error.networkResponse.data, "utf-8");
                            obj = new JSONObject(json);
                            if (obj.getBoolean("error")) {
                                showMessage(obj.getString("message"));
                            }
                        } catch (JSONException | UnsupportedEncodingException ignored) {}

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
        }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }
        };

        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2.0F));

        jsonObjReq.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(jsonObjReq, "SEND_POST");
    }

    /**
     * Logs a share event when the dialog opens, and another, with the medium, when a target is
     * tapped. Every target except saving copies the caption with an app-specific suffix, and every
     * target renders imageRoot, so onShareClick must have set it. Facebook shares directly;
     * Instagram, WhatsApp and others go through shareViewAsImage and a cached PNG; saving writes a
     * watermarked copy to external storage.
     */
    public void showShareDialog(final String caption) {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_share);

        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.METHOD, "share_button");
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
        analytics.logEvent(FirebaseAnalytics.Event.SHARE, params);

        ImageButton btnFacebook = (ImageButton) dialog.findViewById(R.id.btnFacebook);
        btnFacebook.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                dialog.dismiss();

                shareToFacebook();
                copyCaptionToClipboard("Facebook", caption);

                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
                params.putString("medium", "facebook");
                analytics.logEvent(FirebaseAnalytics.Event.SHARE, params);

            }
        });

        ImageButton btnInstagram = (ImageButton) dialog.findViewById(R.id.btnInstagram);
        btnInstagram.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                dialog.dismiss();

                copyCaptionToClipboard("Instagram", caption);
                shareViewAsImage(imageRoot, "instagram");

                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
                params.putString("medium", "instagram");
                analytics.logEvent(FirebaseAnalytics.Event.SHARE, params);
            }
        });


        ImageButton btnWhatsapp = (ImageButton) dialog.findViewById(R.id.btnWhatsapp);
        btnWhatsapp.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                dialog.dismiss();

                copyCaptionToClipboard("Whatsapp", caption);
                shareViewAsImage(imageRoot, "whatsapp");

                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
                params.putString("medium", "whatsapp");
                analytics.logEvent(FirebaseAnalytics.Event.SHARE, params);
            }
        });

        LinearLayout layoutSaveImage = (LinearLayout) dialog.findViewById(R.id.layoutSaveImage);
        layoutSaveImage.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                dialog.dismiss();

                // Gallery saving watermarks with applyWatermarkCopy and names the file after
                // selectedPostId, so id 42 gives Image-42.png.
                Bitmap bitmap = captureView(imageRoot);
                Bitmap bitmap2 = BitmapFactory.decodeResource(getResources(), R.drawable.selnezo);
                bitmap = applyWatermarkCopy(bitmap, bitmap2);
                String filename = "Image-" + selectedPostId + ".png";
                saveImageToGallery(bitmap, filename);

                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
                params.putString("medium", "image_gallery");
                analytics.logEvent(FirebaseAnalytics.Event.SHARE, params);

            }
        });

        LinearLayout layout_others = (LinearLayout) dialog.findViewById(R.id.layout_others);
        layout_others.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                dialog.dismiss();

                copyCaptionToClipboard("Others", caption);
                shareViewAsImage(imageRoot, "others");

                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
                params.putString("medium", "others");
                analytics.logEvent(FirebaseAnalytics.Event.SHARE, params);
            }
        });

        dialog.show();
    }

    /**
     * Same placement computation as applyWatermark; for a capture 700 pixels tall the vertical
     * position is 1 - 70/700 = 0.9. Only the gallery save calls it.
     */
    public Bitmap applyWatermarkCopy(Bitmap src, Bitmap watermark) {

        int blurRadius = 70;

        float divideBy = src.getHeight();
        float percentage = 1f - blurRadius / divideBy;

        com.watermark.androidwm_light.bean.WatermarkImage blurBuilder = new com.watermark.androidwm_light.bean.WatermarkImage(watermark)
                .setPositionX(0.0)
                .setPositionY(percentage)
                .setImageAlpha(500)
                .setSize(0.25);

        return com.watermark.androidwm_light.WatermarkBuilder.create(this, src)
                .loadWatermarkImage(blurBuilder)
                .getWatermark()
                .getOutputImage();

    }

    /**
     * Writes bmp as a PNG into a folder at the root of external storage, creating the folder with
     * mkdir, which makes a single level. An existing file with the same name is left alone and
     * reported as already saved, so saving a post twice keeps the first image. After a write, API
     * 19 and later tell the media scanner about the file, and older versions get a media-mounted
     * broadcast for the whole storage. Any exception while writing shows the generic failure
     * toast. PNG is lossless, so the quality value 90 has no effect.
     */
    public void saveImageToGallery(Bitmap bmp, String filename) {

        String result;
        String file_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Quillnest";
        File dir = new File(file_path);
        if (!dir.exists()) {
            dir.mkdir();
        }

        File file = new File(dir, filename);
        if (!file.exists()) {

            try {

                FileOutputStream fOut = new FileOutputStream(file);
                bmp.compress(Bitmap.CompressFormat.PNG, 90, fOut);
                fOut.flush();
                fOut.close();

                Intent intent;
                if (Build.VERSION.SDK_INT >= 19) {
                    intent =
                            new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri contentUri = Uri.fromFile(file);
                    intent.setData(contentUri);
                } else {
                    intent =
                            new Intent(Intent.ACTION_MEDIA_MOUNTED,
                                    Uri.parse("file://" +
                                            Environment.getExternalStorageDirectory()));
                }
                sendBroadcast(intent);

                result = "success";
            } catch (Exception e) {
                e.printStackTrace();
                result = "notStored";
            }
        } else if (file.exists()) {
            result = "storedAlready";
        } else {
            result = "notStored";
        }

        String message;
        if (result.equals("success")) {
            message = "Image saved";
        } else if (result.equals("storedAlready")) {
            message = "Image already saved";
        } else {
            message = "Something went wrong. Please try again later.";
        }

        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();

    }

    /**
     * Captures imageRoot, watermarks it, and hands it to the ShareDialog as a single photo. The
     * caller copies the caption to the clipboard afterwards.
     */
    public void shareToFacebook() {

        Bitmap bitmap = captureView(imageRoot);
        Bitmap bitmap2 = BitmapFactory.decodeResource(getResources(), R.drawable.selnezo);
        bitmap = applyWatermark(bitmap, bitmap2);

        SharePhoto photo = new SharePhoto.Builder()
                .setBitmap(bitmap)
                .build();
        SharePhotoContent content = new SharePhotoContent.Builder()
                .addPhoto(photo)
                .build();

        shareDialog.show(content);

    }

    /**
     * Does the same capture as captureView inline, then watermarks the result and passes it to
     * shareToApp. Despite its name, the second parameter is the target key: "instagram",
     * "whatsapp" or "others".
     */
    public void shareViewAsImage(View v, String instagram) {

        //convert view to bitmap first
        Bitmap bitmap = Bitmap.createBitmap(
                v.getWidth(),
                v.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawARGB(100, 225, 225, 255);
        v.draw(canvas);

        Bitmap bitmap2 = BitmapFactory.decodeResource(getResources(), R.drawable.selnezo);
        bitmap = applyWatermark(bitmap, bitmap2);

        shareToApp(bitmap, instagram);
    }

    /**
     * Writes the bitmap to images/image.png under the cache directory, the file that the
     * FileProvider URIs in the share methods point to; each share overwrites it. The key picks a
     * target only after a successful write. An unrecognised key does nothing, and a write failure
     * shows a toast.
     */
    public void shareToApp(Bitmap bitmap, String app) {

        boolean success_state = false;

        try {

            File requiredDir = new File(getCacheDir(), "images");
            requiredDir.mkdirs();
            FileOutputStream stream = new FileOutputStream(requiredDir + "/image.png");

            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.close();

            success_state = true;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (success_state) {

            switch (app) {
                case "instagram":
                    shareToInstagram();
                    break;
                case "whatsapp":
                    shareToWhatsapp();
                    break;
                case "others":
                    shareGeneric();
                    break;
            }

        } else {
            Toast.makeText(this, "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * Checks for a launchable WhatsApp install. If there is one, it shares the cached image
     * through the FileProvider authority, which has to expose the cache images folder, grants read
     * permission, attaches the invitation text, and limits the intent to that package. Without
     * WhatsApp, a market: URI opens its store listing.
     */
    public void shareToWhatsapp() {

        if (getPackageManager().getLaunchIntentForPackage("com.whatsapp") != null) {

            File requiredDir = new File(getCacheDir(), "images");

            Uri imageUri = FileProvider.getUriForFile(
                    this,
                    "io.mi.ra.kee.fileprovider", new File(requiredDir, "image.png"));

            if (imageUri != null) {

                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);

                String text = postedByLabel + " on Quillnest app.\n\n";
                text += "Join Quillnest - the most exciting social network for writers, readers and poets. \n\nDownload Quillnest and start writing : \n\n https://play.google.com/store/apps/details?id=io.mi.ra.kee&hl=en";
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.setDataAndType(imageUri, getContentResolver().getType(imageUri));
                shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                shareIntent.setPackage("com.whatsapp");

                try {
                    startActivity(shareIntent);
                } catch (Exception e) {
                    Toast.makeText(this, "Something went wrong. Please try again later.", Toast.LENGTH_SHORT).show();
                }

            }

        } else {

            Intent i = new Intent(android.content.Intent.ACTION_VIEW);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setData(Uri.parse("market://details?id=com.whatsapp"));
            startActivity(i);

        }

    }

    public void shareToInstagram() {

        if (getPackageManager().getLaunchIntentForPackage("com.instagram.android") != null) {

            File requiredDir = new File(getCacheDir(), "images");

            Uri imageUri = FileProvider.getUriForFile(
                    this,
                    "io.mi.ra.kee.fileprovider", new File(requiredDir, "image.png"));

            if (imageUri != null) {

                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("image/*");

                String text = postedByLabel + " on Quillnest app.\n\n";
                shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);

                try {
                    startActivity(Intent.createChooser(shareIntent, "Share to"));
                } catch (Exception e) {
                    Toast.makeText(this, "Something went wrong. Please try again later.", Toast.LENGTH_SHORT).show();
                }

            }

        } else {

            Intent i = new Intent(android.content.Intent.ACTION_VIEW);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setData(Uri.parse("market://details?id=com.instagram.android"));
            startActivity(i);

        }

    }

    /**
     * Caption prepared by onShareClick, empty for a post whose caption is "none". It is kept so
     * showShareDialog can be reopened with it after the permission prompt.
     */
    String copiedCaption;

    /**
     * Puts the caption, a newline and an app-specific suffix on the clipboard. appName has to
     * match "Facebook", "Instagram", "Whatsapp" or "Others" exactly. Each suffix includes the
     * signed-in user's username, so the "Others" text is the caption followed by a line inviting
     * readers to follow that username.
     */
    public void copyCaptionToClipboard(String appName, String caption) {

        String suffix = null;
        switch (appName) {
            case "Facebook":
                suffix = "\nFollow my writings on www.quillnest.example/" + MyApplication.getInstance().getHelper().getUser().getUsername() + " #quillnest @Quillnest";
                break;
            case "Instagram":
                suffix = "\nFollow @" + MyApplication.getInstance().getHelper().getUser().getUsername() + " on @quillnestapp\n\n#quillnest #poems #poetry  #writersnetwork #quotes #quote #writersofinstagram #stories #ttt #quoteoftheday #writersofig #writersofquillnest  #wordporn #writing #writer ";
                break;
            case "Whatsapp":
                suffix = "\nFollow my writings on www.quillnest.example/" + MyApplication.getInstance().getHelper().getUser().getUsername() + " #quillnest ";
                break;
            case "Others":
                suffix = "\nFollow my writings on www.quillnest.example/" + MyApplication.getInstance().getHelper().getUser().getUsername() + " #quillnest ";
                break;
        }

        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(
                "Caption : ", caption + "\n" + suffix);
        clipboard.setPrimaryClip(clip);

    }

    /**
     * Shares the cached image and the invitation text through a chooser titled "Share via", with
     * no install check; if starting the chooser fails, a toast is shown.
     */
    public void shareGeneric() {

        File requiredDir = new File(getCacheDir(), "images");

        Uri imageUri = FileProvider.getUriForFile(
                this,
                "io.mi.ra.kee.fileprovider", new File(requiredDir, "image.png"));

        if (imageUri != null) {

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);

            String text = postedByLabel + " on Quillnest app.\n\n";
            text += "Join Quillnest - a community for writers, readers and poets. Download the android app today : \n\n https://play.google.com/store/apps/details?id=io.mi.ra.kee&hl=en";
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setDataAndType(imageUri, getContentResolver().getType(imageUri));
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);

            try {
                startActivity(Intent.createChooser(shareIntent, "Share via"));
            } catch (Exception e) {
                Toast.makeText(this, "Something went wrong. Please try again later.", Toast.LENGTH_SHORT).show();

            }

        }

    }

    /**
     * Request code 1 is the one used by requestStoragePermission. Only the first result, for read
     * storage, is checked. An empty results array, which Android delivers when the request is
     * interrupted, counts as denied. On a grant, the share dialog opens with copiedCaption.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            case 1:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showMessage("Permission granted");
                    showShareDialog(copiedCaption);
                } else {
                    showMessage("Permission denied");
                }

            default:
                break;

        }
    }

    /**
     * If both storage permissions are already granted, the share dialog opens at once; otherwise
     * the system prompt is shown and the dialog opens from onRequestPermissionsResult.
     */
    public void requestStoragePermission() {
        String perms[] = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
        if (!hasPermissions(this, perms)) {
            ActivityCompat.requestPermissions(this, perms, 1);
        } else {
            showShareDialog(copiedCaption);
        }
    }

    @Override
    public void onShareClick(int position, View v) {
        String title = null, subtitle = null, owner = null, caption = null;

        Listing post = postAdapter.getItemAt(position);

        // Records the tapped item's image container, post id and "Posted by @" label for the share
        // and save methods that run after the dialog.
        imageRoot = null;
        imageRoot = (FrameLayout) v.findViewById(R.id.vImageRoot);

        if (post != null) {
            selectedPostId = String.valueOf(post.getPostId());
            owner = post.getOwner().getUsername();
            caption = post.getCaption();
            postedByLabel = "Posted by @" + owner;
        }

        // caption has to be non-null here. "none" becomes an empty string, and anything else is
        // HTML-unescaped, so "Tea &amp; toast" becomes "Tea & toast". The clipboard itself is
        // written later, by copyCaptionToClipboard, when a target is tapped.
        copiedCaption = caption.equals("none") ? "" : org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(caption);

        showMessage("Caption copied to clipboard, paste before sharing.");
        requestStoragePermission();
    }

}
