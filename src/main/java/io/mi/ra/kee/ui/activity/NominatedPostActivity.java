/*
 * Shows the list of nominated posts from the server and handles every action a user can take on
 * one of them. onCreate sets up ads, analytics, the Facebook share dialog and the list, then
 * loadFeed installs a new PostFeedAdapter with the first page; scrolling calls loadPage, whose
 * loadMorePosts appends further pages to that adapter. Item callbacks send Volley requests, open
 * other screens, or start sharing. Sharing needs a set order: onShareClick stores the tapped view
 * and caption in fields, the permission step opens the share dialog, and each target renders that
 * stored view with a watermark.
 */
package io.mi.ra.kee.ui.activity;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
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
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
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
import com.watermark.androidwm_light.bean.WatermarkImage;
import com.watermark.androidwm_light.WatermarkBuilder;
import com.facebook.CallbackManager;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.adapter.EndlessScrollListener;
import io.mi.ra.kee.ui.adapter.NotificationItemAnimator;
import io.mi.ra.kee.ui.adapter.PostFeedAdapter;
import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.helper.RandomHolder;
import io.mi.ra.kee.ui.model.Listing;
import io.mi.ra.kee.ui.model.User;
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

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NominatedPostActivity extends ToolbarActivity  implements SwipeRefreshLayout.OnRefreshListener,
        PostFeedAdapter.OnPostActionListener,RandomHolder.Listener,PostItemView.PostItemListener{

    /**
     * Base endpoint of the nominations list, set in onCreate; loadFeed uses it as is and loadPage
     * appends the page query to it.
     */
    private String feedUrl;
    /**
     * Token read once in onCreate and sent by sendLike and sendUnlike; the feed, delete,
     * nomination and repost requests read the token from the current user when their headers are
     * built instead.
     */
    private String authToken;
    private FloatingActionButton fab;
    /**
     * Anchor for every Snackbar made by showSnackbar, so it has to be found in onCreate before any
     * request callback can run.
     */
    private CoordinatorLayout coordinatorLayout;
    /**
     * Its spinner marks a feed request in flight: loadFeed and loadMorePosts turn it on, and their
     * listeners turn it off on both success and error.
     */
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    /**
     * Replaced by a new instance on each successful loadFeed response. loadMorePosts, sendDelete
     * and the per-item handlers all use whichever instance is current, so they need the first load
     * to have installed one.
     */
    public PostFeedAdapter postAdapter;
    private LinearLayoutManager layoutManager;

    /**
     * Forwards each onLoadMore page number to loadPage, which decides the query string for that
     * page.
     */
    EndlessScrollListener scrollListener;
    /**
     * Holds the most recently built feed or delete request; each call to loadFeed, loadMorePosts
     * or sendDelete overwrites it.
     */
    private JsonObjectRequest request;
    private Snackbar snackbar;
    private final int defaultTimeout = 120;
    private boolean loading=false;
    /**
     * Added as max_activity_id to the query of every page request other than page 0.
     */
    private int lastActivityId;
    /**
     * Adapter position of the item whose menu was last opened; onMoreClick sets it and sendDelete
     * removes the row at this position when the server confirms the delete.
     */
    private int selectedPosition;
    /**
     * Root view of the post last tapped for sharing. Every share target draws this view into a
     * bitmap, so onShareClick must set it before the share dialog opens.
     */
    private FrameLayout shareView;
    /**
     * Caption prepared by onShareClick, already HTML-unescaped or empty, and handed to
     * showShareDialog once storage permission is in place.
     */
    private String caption;
    /**
     * Text made of Posted by @ and the owner's username, built in onShareClick and put at the
     * start of the WhatsApp and generic share messages.
     */
    private String posterName;

    /**
     * String id of the post being shared; the save option uses it to name the image file.
     */
    String postId;

    /**
     * Extra key under which onProfileClick passes a fixed start point to the profile screen.
     */
    public final String REVEAL_START_LOCATION = "reveal_start_location";

    /**
     * Page index kept between requests: loadPage sets it, loadMorePosts increments it before
     * sending, and a failed load steps it back by one unless it is already 0.
     */
    private int pageNumber = 0;
    /**
     * First page as parsed by loadFeed and given to the adapter; if parsing throws, the earlier
     * contents stay and are shown again.
     */
    public List<Listing> posts = new ArrayList<>();
    /**
     * Log tag for the raw responses printed by loadFeed and sendRepost.
     */
    private String TAG = NominatedPostActivity.class.getSimpleName();
    private FirebaseAnalytics analytics;
    /**
     * Private preferences file used to hand the escaped title, body and caption of a post to the
     * edit screen.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Facebook share dialog created in onCreate; shareToFacebook shows photo content through it.
     */
    ShareDialog shareDialog;
    /**
     * Collects Facebook SDK results; onActivityResult forwards to it only results whose code is
     * not 0.
     */
    CallbackManager callbackManager;
    private final int modeA = 1;
    private final int modeB = 1;
    /**
     * Non-cancellable dialog shown while a repost is sent; onPause dismisses it and sets it to
     * null, and hideProgress copes with that null.
     */
    private ProgressDialog progressDialog;

    private AdView adView;
    /**
     * True only when the stored no-ads value is the string 1; passed to each PostFeedAdapter built
     * by loadFeed.
     */
    private Boolean hideAds=false;

    /**
     * Turns one feed response into Listing objects. When error is false and success parses to 1,
     * each element of posts becomes a Listing with its User. Numeric fields arrive as strings and
     * go through Integer.parseInt, so a missing or non-numeric one (optString returns an empty
     * string) throws NumberFormatException out of this method and no list is returned for the
     * page. When error is true the server message goes to a Snackbar and an empty list is
     * returned; a success value other than 1 also gives an empty list.
     */
    private List<Listing> parsePosts(JSONObject response) throws JSONException {
        List<Listing> allPosts = new ArrayList<>();

        // getBoolean throws JSONException when the error key is missing or not a boolean, so such
        // a response produces no list at all.
        if (!response.getBoolean("error")) {
            if (Integer.parseInt(response.optString("success")) == 1) {
                JSONArray postsArray = response.optJSONArray("posts");
                // optJSONArray gives null when posts is absent, so a success response without that
                // array throws on length() and is handled by the caller's catch.
                for (int i = 0; i < postsArray.length(); i++) {
                    JSONObject postObject = postsArray.optJSONObject(i);
                    // getJSONObject, unlike the opt calls around it, throws when a post has no
                    // user object, which stops parsing for the whole response rather than skipping
                    // that post.
                    JSONObject userObject = postsArray.optJSONObject(i).getJSONObject("user");
                    User user = new User(
                            userObject.optString("username"),
                            Integer.parseInt(userObject.optString("user_id")),
                            userObject.optString("photo")
                    );

                    // Arguments are positional and must follow the Listing constructor order;
                    // text_color, bg_color, text_align, text_size and is_liked are parsed to int,
                    // while counts, font and image fields stay strings.
                    Listing listing = new Listing (
                            postObject.optString("title"),
                            postObject.optString("body"),
                            postObject.optString("timestamp"),
                            Integer.parseInt(postObject.optString("post_id")),
                            postObject.optString("caption"),
                            postObject.optString("comment_view_text"),
                            user,Integer.parseInt(postObject.optString("text_color")),
                            Integer.parseInt(postObject.optString("bg_color")),
                            Integer.parseInt(postObject.optString("text_align")),
                            Integer.parseInt(postObject.optString("text_size")),
                            postObject.optString("text_font"),
                            Integer.parseInt(postObject.optString("is_liked")),
                            postObject.optString("likes_count"),
                            postObject.optString("comments_count"),
                            postObject.optString("background_image_url"),
                            postObject.optString("background_image_id")
                    );

                    // is_repost stays a string; onEditPost compares it with true to refuse editing
                    // reposts.
                    listing.setReposted(postObject.optString("is_repost"));
                    listing.setLanguage(postObject.optString("language"));
                    listing.setRepostsCount(postObject.optString("reposts_count"));
                    listing.setRepostedByUsername(postObject.optString("reposted_by_username"));
                    // text_bg_color is parsed like the other colours, so it must be numeric text
                    // for this post to be kept.
                    listing.setTextBgColor(Integer.parseInt(postObject.optString("text_bg_color")));

                    allPosts.add(listing);
                }
            }
        } else {
            // getString throws when message is missing, so that exception reaches the caller
            // instead of the empty list.
            showSnackbar(response.getString("message"));
        }

        return allPosts;
    }

    /**
     * Returns false at the first permission that is not granted. A null context or null array
     * skips the check and returns true, and an empty array also returns true because the loop
     * never runs.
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
    /**
     * Parses pages after the first with the same field mapping, the same integer parsing and the
     * same error handling as parsePosts; any exception goes to loadMorePosts, which then appends
     * nothing.
     */
    private List<Listing> parseUserPosts(JSONObject response) throws JSONException {
        List<Listing> allPosts = new ArrayList<>();

        if (!response.getBoolean("error")) {
            if (Integer.parseInt(response.optString("success")) == 1) {
                JSONArray postsArray = response.optJSONArray("posts");
                for (int i = 0; i < postsArray.length(); i++) {
                    JSONObject postObject = postsArray.optJSONObject(i);
                    // Same rule as in parsePosts: a post without a user object ends parsing of the
                    // whole page.
                    JSONObject userObject = postsArray.optJSONObject(i).getJSONObject("user");
                    User user = new User(
                            userObject.optString("username"),
                            Integer.parseInt(userObject.optString("user_id")),
                            userObject.optString("photo")
                    );

                    Listing listing = new Listing (
                            postObject.optString("title"),
                            postObject.optString("body"),
                            postObject.optString("timestamp"),
                            Integer.parseInt(postObject.optString("post_id")),
                            postObject.optString("caption"),
                            postObject.optString("comment_view_text"),
                            user,Integer.parseInt(postObject.optString("text_color")),
                            Integer.parseInt(postObject.optString("bg_color")),
                            Integer.parseInt(postObject.optString("text_align")),
                            Integer.parseInt(postObject.optString("text_size")),
                            postObject.optString("text_font"),
                            Integer.parseInt(postObject.optString("is_liked")),
                            postObject.optString("likes_count"),
                            postObject.optString("comments_count"),
                            postObject.optString("background_image_url"),
                            postObject.optString("background_image_id")
                    );

                    listing.setLanguage(postObject.optString("language"));

                    listing.setReposted(postObject.optString("is_repost"));
                    listing.setRepostsCount(postObject.optString("reposts_count"));
                    listing.setRepostedByUsername(postObject.optString("reposted_by_username"));
                    listing.setTextBgColor(Integer.parseInt(postObject.optString("text_bg_color")));

                    allPosts.add(listing);
                }
            }
        } else {
            // Server-reported errors for later pages reach the user here and leave the list
            // already shown untouched.
            showSnackbar(response.getString("message"));
        }

        return allPosts;
    }

    /**
     * Fetches the first page and replaces the adapter. On success the response is parsed into
     * posts and a new PostFeedAdapter is set on the list, which discards the rows shown before. If
     * parsing throws, posts keeps its earlier value and that list is shown again with a fresh
     * adapter. Requests go through the shared application queue with the retry policy below.
     */
    private void loadFeed(String URL) {

        // Shows the spinner right away; both listeners clear it, so it only stays on while the
        // request is pending.
        swipeRefresh.setRefreshing(true);

        request = new JsonObjectRequest(Request.Method.GET,
                URL, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                // The raw response is logged before parsing so a failing page can be inspected.
                Log.d(TAG, response.toString());
                try {

                    // Any parse exception, including NumberFormatException from a malformed
                    // number, is caught here and leaves posts unchanged.
                    posts = parsePosts(response);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (posts != null) {
                    postAdapter = new PostFeedAdapter(NominatedPostActivity.this, posts,hideAds);
                    // Registering the activity as listener is what routes item taps to the
                    // handlers in this class; a new adapter needs it again each time.
                    postAdapter.setListener(NominatedPostActivity.this);
                    recyclerView.setAdapter(postAdapter);
                    // A fresh item animator is set with every new adapter.
                    recyclerView.setItemAnimator(new NotificationItemAnimator());
                }

                swipeRefresh.setRefreshing(false);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // The spinner is cleared before reporting, whatever kind of error arrived.
                swipeRefresh.setRefreshing(false);

                if (error != null) {

                    // With a response body, the server's JSON decides the message; without one,
                    // the Volley error subclass picks the text below, and any other subclass shows
                    // nothing.
                    if (error.networkResponse != null) {
                        try {
                            // The body bytes are decoded as UTF-8 before JSON parsing; the charset
                            // is always available in Java, so the encoding catch is not expected
                            // to run.
                            String responseBody = new String(error.networkResponse.data, "utf-8");
                            JSONObject data = new JSONObject(responseBody);
                            if (data.getBoolean("error")) {
                                showSnackbar(data.getString("message"));
                            }
                        } catch (JSONException e) {
                            // Only this feed load shows a generic message for an unparseable error
                            // body; the other requests in this class ignore that case.
                            showSnackbar("Something went wrong");
                        } catch (UnsupportedEncodingException ignored) {

                        }
                    } else {
                        if (error instanceof NetworkError) {
                            showSnackbar("Network issue");
                        } else if (error instanceof ServerError) {
                            showSnackbar("Something went wrong");
                        } else if (error instanceof AuthFailureError) {
                            showSnackbar("Authentication Failure");
                        } else if (error instanceof ParseError) {
                            showSnackbar("Something went wrong");
                        } else if (error instanceof NoConnectionError) {
                            showSnackbar("No internet connection");
                        } else if (error instanceof TimeoutError) {
                            showSnackbar("Timeout");
                        } else {
                            // Other error types end the handler silently.
                            return;
                        }
                    }
                }
            }

        }) {

            // The headers are read from the application helper each time Volley asks for them, not
            // from the authToken field.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> headers = new HashMap<String, String>();
                headers.put("authapi",
                        MyApplication.getInstance().getHelper().getAuthApi());
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                return headers;
            }

            // Returns what the base class returns, so onErrorResponse receives Volley's own parsed
            // error.
            @Override
            protected VolleyError parseNetworkError(VolleyError volleyError) {
                return super.parseNetworkError(volleyError);
            }
        };

        // First attempt times out after 5000 ms and up to 2 retries follow; with multiplier 2.0
        // Volley adds twice the current timeout on each retry, so the waits run 5000, 15000 and
        // 45000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2.0F));
        // Caching is off, so each load goes to the server rather than a stored response.
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * Appends one more page to the current adapter. pageNumber is incremented after the URL was
     * built, so it ends one ahead of the page requested: loadPage(2) asks for page=2 and leaves
     * pageNumber at 3, or back at 2 if the request fails.
     */
    private void loadMorePosts(String URL) {

        pageNumber++;
        swipeRefresh.setRefreshing(true);

        request = new JsonObjectRequest(Request.Method.GET,
                URL, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                try {
                    // A parse exception skips addPosts and is caught below, so nothing is appended
                    // and the spinner still clears.
                    List<Listing> feedItems = parseUserPosts(response);

                    // Needs the adapter installed by loadFeed; if it is still null, the resulting
                    // NullPointerException lands in the same catch.
                    postAdapter.addPosts(feedItems);

                    recyclerView.setItemAnimator(new NotificationItemAnimator());

                } catch (Exception e) {
                    e.printStackTrace();
                }

                swipeRefresh.setRefreshing(false);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // Steps the counter back so it matches the page that failed, but never below 0.
                if (!(pageNumber == 0)) {
                    pageNumber--;
                }

                swipeRefresh.setRefreshing(false);

                if (error != null) {

                    if (error.networkResponse != null) {
                        try {
                            String responseBody = new String(error.networkResponse.data, "utf-8");
                            JSONObject data = new JSONObject(responseBody);
                            if (data.getBoolean("error")) {
                                showSnackbar(data.getString("message"));
                            }
                        } catch (JSONException ignored) {

                        } catch (UnsupportedEncodingException ignored) {

                        }
                    } else {
                        if (error instanceof NetworkError) {
                            showSnackbar("Network issue");
                        } else if (error instanceof ServerError) {
                            showSnackbar("Something went wrong");
                        } else if (error instanceof AuthFailureError) {
                            showSnackbar("Authentication Failure");
                        } else if (error instanceof ParseError) {
                            showSnackbar("Something went wrong");
                        } else if (error instanceof NoConnectionError) {
                            showSnackbar("No internet connection");
                        } else if (error instanceof TimeoutError) {
                            showSnackbar("Timeout");
                        } else {
                            return;
                        }
                    }
                }
            }

        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> headers = new HashMap<String, String>();
                headers.put("authapi",
                        MyApplication.getInstance().getHelper().getAuthApi());
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                return headers;
            }

            @Override
            protected VolleyError parseNetworkError(VolleyError volleyError) {
                return super.parseNetworkError(volleyError);
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2.0F));
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * POSTs the like built by onLikeClick. success is read only so that a missing or non-numeric
     * value throws; that exception is printed and nothing is shown. An error flag in the body
     * shows the server message.
     */
    private void sendLike(String url){
        JsonObjectRequest jsonObj = new JsonObjectRequest(Request.Method.POST, url,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            if (!response.getBoolean("error")) {
                                response.getInt("success");
                            } else {
                                showSnackbar(response.getString("message"));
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
                        try {
                            String responseBody = new String(error.networkResponse.data, "utf-8");
                            JSONObject data = new JSONObject(responseBody);
                            if (data.getBoolean("error")) {
                                showSnackbar(data.getString("message"));
                            }
                        } catch (JSONException ignored) {

                        } catch (UnsupportedEncodingException ignored) {

                        }
                    } else {
                        if (error instanceof NetworkError) {
                            showSnackbar("Network issue");
                        } else if (error instanceof ServerError) {
                            showSnackbar("Something went wrong");
                        } else if (error instanceof AuthFailureError) {
                            showSnackbar("Authentication Failure");
                        } else if (error instanceof ParseError) {
                            showSnackbar("Something went wrong");
                        } else if (error instanceof NoConnectionError) {
                            showSnackbar("No internet connection");
                        } else if (error instanceof TimeoutError) {
                            showSnackbar("Timeout");
                        } else {
                            return;
                        }
                    }
                }
            }
        }) {

            // Uses the token cached in onCreate rather than reading the current user.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("authtoken", authToken);
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }

        };

        // Same retry policy as the feed: 5000, 15000 and 45000 ms across one attempt and two
        // retries.
        jsonObj.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2.0F));

        jsonObj.setShouldCache(false);
        // Tagged LIKE so onLikeClick can cancel a like that is still queued before sending the
        // next one.
        MyApplication.getInstance().addToRequestQueue(jsonObj, "LIKE");

    }

    /**
     * Sends the unlike as an HTTP DELETE, with the same response and error handling as sendLike.
     */
    private void sendUnlike(String url){

        JsonObjectRequest jsonObj = new JsonObjectRequest(Request.Method.DELETE, url,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            if (!response.getBoolean("error")) {
                                response.getInt("success");
                            } else {
                                showSnackbar(response.getString("message"));
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        List<Listing> newIdEventList = posts;

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                if (error != null) {
                    if (error.networkResponse != null) {
                        try {
                            String responseBody = new String(error.networkResponse.data, "utf-8");
                            JSONObject data = new JSONObject(responseBody);
                            if (data.getBoolean("error")) {
                                showSnackbar(data.getString("message"));
                            }
                        } catch (JSONException ignored) {

                        } catch (UnsupportedEncodingException ignored) {

                        }
                    }else{
                        if (error instanceof NetworkError) {
                            showSnackbar("Network issue");
                        } else if (error instanceof ServerError) {
                            showSnackbar("Something went wrong");
                        } else if (error instanceof AuthFailureError) {
                            showSnackbar("Authentication Failure");
                        } else if (error instanceof ParseError) {
                            showSnackbar("Something went wrong");
                        } else if (error instanceof NoConnectionError) {
                            showSnackbar("No internet connection");
                        } else if (error instanceof TimeoutError) {
                            showSnackbar("Timeout");
                        }else{
                            return;
                        }
                    }
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("authtoken", authToken);
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }

        };

        jsonObj.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2.0F));
        jsonObj.setShouldCache(false);

        // Tagged UNLIKE so sendUnlikeById can cancel a pending unlike before queueing another.
        MyApplication.getInstance().addToRequestQueue(jsonObj,"UNLIKE");
    }

    /**
     * DELETEs a post. When error is false and success parses to 1, a Toast confirms and the row at
     * selectedPosition, recorded by onMoreClick when the menu opened, is removed from the adapter.
     * Any exception while reading the response is printed and the row stays.
     */
    private void sendDelete(String URL) {


        // Stored in the shared request field, replacing the reference to any earlier feed request.
        request = new JsonObjectRequest(Request.Method.DELETE,
                URL, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                try {
                    if (!response.getBoolean("error")) {
                        if (Integer.parseInt(response.optString("success")) == 1) {
                            Toast.makeText(NominatedPostActivity.this, "Post deleted", Toast.LENGTH_SHORT).show();
                            // The row is chosen by position, so the list must still hold that post
                            // at this position when the response arrives.
                            postAdapter.removePost(selectedPosition);
                            postAdapter.notifyItemRemoved(selectedPosition);

                        }
                    } else {
                        showSnackbar(response.getString("message"));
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
                        try {
                            String responseBody = new String(error.networkResponse.data, "utf-8");
                            JSONObject data = new JSONObject(responseBody);
                            if (data.getBoolean("error")) {
                                showSnackbar(data.getString("message"));
                            }
                        } catch (JSONException ignored) {

                        } catch (UnsupportedEncodingException ignored) {

                        }
                    } else {
                        if (error instanceof NetworkError) {
                            showSnackbar("Network issue");
                        } else if (error instanceof ServerError) {
                            showSnackbar("Something went wrong");
                        } else if (error instanceof AuthFailureError) {
                            showSnackbar("Authentication Failure");
                        } else if (error instanceof ParseError) {
                            showSnackbar("Something went wrong");
                        } else if (error instanceof NoConnectionError) {
                            showSnackbar("No internet connection");
                        } else if (error instanceof TimeoutError) {
                            showSnackbar("Timeout");
                        } else {
                            return;
                        }
                    }
                }
            }

        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> headers = new HashMap<>();
                headers.put("authapi",
                        MyApplication.getInstance().getHelper().getAuthApi());
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                return headers;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2.0F));
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * True only when a default network exists and reports itself connected; with no default
     * network getActiveNetworkInfo gives null and the result is false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        boolean isAvailable = false;
        if (networkInfo != null && networkInfo.isConnected()) {
            isAvailable = true;
        }
        return isAvailable;
    }
    /**
     * Overlays back onto bmp with the watermark library and returns the new image; no blurring
     * happens. The watermark sits at x 0 and at a vertical position of 1 minus 70 divided by the
     * image height: for a 700-pixel-tall capture that is 1 - 0.1 = 0.9. Its size is 0.25 relative
     * to the image.
     */
    public Bitmap blurBitmap(Bitmap bmp,Bitmap back){
        float ratio = (float) 70 / (float) bmp.getHeight();
        float scalingFactor = 1.0F - ratio;
        WatermarkImage builder = new WatermarkImage(back)
                .setPositionX(0.0d)
                .setPositionY(scalingFactor)
                .setImageAlpha(500)
                .setSize(0.25d);
        return WatermarkBuilder.create(NominatedPostActivity.this,bmp)
                .loadWatermarkImage(builder)
                .getWatermark()
                .getOutputImage();

    }
    /**
     * Draws v into a new ARGB_8888 bitmap of its current size over a pale fill with alpha 100, so
     * transparent parts of the view come out tinted. createBitmap throws IllegalArgumentException
     * when the view has zero width or height, as before it is laid out.
     */
    public Bitmap captureView(View v){
        Bitmap bmp = Bitmap.createBitmap(v.getWidth(),v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas b = new Canvas(bmp);
        b.drawARGB(100,225,225,255);

        v.draw(b);
        return bmp;
    }

    /**
     * Logs engagement, like and consumption events, cancels any LIKE request still queued, then
     * sends the like for postId; offline it only shows a Snackbar and logs nothing.
     */
    public void onLikeClick(int postId) {

        if (isNetworkAvailable()) {

            Bundle bundle = new Bundle();
            bundle.putString("medium", "like");
            analytics.logEvent("engagement", bundle);

            Bundle bundleLike = new Bundle();
            analytics.logEvent("like", bundleLike);


            Bundle consumeBundle = new Bundle();
            consumeBundle.putString("medium", "like");
            analytics.logEvent("consumption", consumeBundle);

            MyApplication.getInstance().cancelPendingRequests("LIKE");

            // The _ID_ placeholder takes the numeric id, so id 42 gives a path ending in
            // posts/42/like.
            String url = "https://www.quillnest.example/api/v1/posts/_ID_/like"
                    .replace("_ID_", String.valueOf(postId));

            sendLike(url);
        } else {
            showSnackbar("No internet connection");
        }
    }

    /**
     * postUserId acts as a flag, not a user id: 1 (own post) opens the delete confirmation and 0
     * opens the report screen; any other value does nothing. showPostMenu passes in the flag that
     * onMoreClick computed from the post owner.
     */
    @Override
    public void onPostAction(int postId, int postUserId) {
        // The touch tracker is reset first, before the connectivity check, so it happens even when
        // offline.
        TouchTracker.getInstance().reset();


        if (isNetworkAvailable()) {

            if(postUserId == 1){

                showDeleteDialog(postId);
            }else if(postUserId == 0){

                Intent intent = new Intent(this, ReportActivity.class);
                intent.putExtra("post_id", String.valueOf(postId));
                startActivity(intent);

            }
        } else {

            showSnackbar("No internet connection");
        }

    }

    /**
     * Looks the listing up with the adapter's getPostById using pos, fills the share fields from
     * it, then goes to the permission step that opens the share dialog. A caption of none becomes
     * empty text; any other caption has HTML entities decoded, so &amp; becomes &.
     */
    @Override
    public void onShareClick(int pos,View view) {
        Listing listing = postAdapter.getPostById(pos);
        shareView = null;
        // vImageRoot is searched inside the tapped item view; this view is what every share target
        // later draws.
        shareView = (FrameLayout) view.findViewById(R.id.vImageRoot);
        String name = null;
        String caption = null;
        if (listing != null) {
            postId = String.valueOf(listing.getPostId());
            name = listing.getOwner().getUsername();
            caption = listing.getCaption();
            posterName = "Posted by @" + name;
        }

        if(caption.equals("none")){
            caption = "";
        }else {
            caption =StringEscapeUtils.unescapeHtml4(caption);
        }

        // The local caption shadows the field, so it is copied here for requestStoragePermission
        // and onRequestPermissionsResult to read.
        this.caption = caption;
        showSnackbar("Caption copied to clipboard, paste before sharing.");
        requestStoragePermission();
    }

    /**
     * Sends a post to the edit screen; reposts are refused with a Snackbar. Title, body and
     * caption go through SharedPreferences HTML-escaped, while the style fields travel as string
     * extras, so the edit screen reads both sources.
     */
    @Override
    public void onEditPost(int pos,ViewGroup view) {
        TouchTracker.getInstance().reset();
        Listing listing = postAdapter.getPostById(pos);

        if(listing.getReposted().equals("true")){
            showSnackbar("Reposted post cannot be edited");
            return;
        }
        String title = null;
        String body = null;
        String caption = null;

        if (listing != null) {
            title  = listing.getTitle();
            body = listing.getBody();
            caption = listing.getCaption();
        }

        // Each value is committed synchronously before startActivity, so the edit screen reads the
        // new text and not an earlier post's.
        prefsEditor.putString("title", StringEscapeUtils.escapeHtml4(title));
        prefsEditor.commit();
        prefsEditor.putString("body",StringEscapeUtils.escapeHtml4(body));
        prefsEditor.commit();
        prefsEditor.putString("caption",StringEscapeUtils.escapeHtml4(caption));
        prefsEditor.commit();


        Intent intent = new Intent(this,NewPostActivityEdit.class);
        // Extra keys do not always match the JSON fields: text_font is sent as font_type, and
        // post_type EDIT marks the screen's mode.
        intent.putExtra("post_id",String.valueOf(listing.getPostId()));
        intent.putExtra("text_color",String.valueOf(listing.getTextColor()));
        intent.putExtra("bg_color",String.valueOf(listing.getBgColor()));
        intent.putExtra("text_size",String.valueOf(listing.getTextSize()));
        intent.putExtra("text_align",String.valueOf(listing.getTextAlign()));
        intent.putExtra("font_type",String.valueOf(listing.getTextFont()));
        intent.putExtra("background_image_url",String.valueOf(listing.getBackgroundImageUrl()));
        intent.putExtra("background_image_id",String.valueOf(listing.getBackgroundImageId()));
        intent.putExtra("text_bg_color",String.valueOf(listing.getTextBgColor()));
        intent.putExtra("language",listing.getLanguage());
        intent.putExtra("post_type","EDIT");
        startActivity(intent);

    }

    /**
     * Sends the delete only when online; the URL comes fully built from showDeleteDialog.
     */
    public void onDeleteClick(int pos,String s) {

        if (isNetworkAvailable()) {

            sendDelete(s);

        } else {

            showSnackbar("No internet connection");
        }
    }

    /**
     * Writes the bitmap as a full-quality PNG to images/image.png in the cache directory,
     * replacing the previous share, then dispatches on tag. The Instagram, WhatsApp and generic
     * targets read that same file through the FileProvider, so the write must finish before they
     * run. A failed write shows a Toast and shares nothing; a tag other than the three below
     * writes the file and stops.
     */
    public void shareImage(Bitmap bitmap,String tag){
        boolean saved;
        try {
            File cachePath = new File(getCacheDir(), "images");
            cachePath.mkdirs(); // don't forget to make the directory
            FileOutputStream stream = new FileOutputStream(cachePath + "/image.png"); // overwrites this image every time
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.close();
            saved = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            saved = false;
        } catch (IOException e) {
            e.printStackTrace();
            saved = false;
        }
        if(saved){
            switch (tag){
                case "instagram":

                    shareToInstagram();
                    break;
                case "others":

                    shareToOthers();
                    break;
                case "whatsapp":

                    shareToWhatsapp();
            }
        }else{
            Toast.makeText(this,"Something went wrong. Please try again.",Toast.LENGTH_SHORT).show();
        }

    }
    /**
     * Records the position for a later delete and opens the menu with flag 1 when the post owner
     * matches the signed-in user's id, otherwise 0.
     */
    @Override
    public void onMoreClick(View view, int postId, int userId, int position) {
        selectedPosition = position;
        int posUserId;

        if (userId == MyApplication.getInstance().getHelper().getUser().getUserId()) {
            posUserId = 1;
        } else {
            posUserId = 0;
        }
        showPostMenu((ViewGroup) view.getRootView(),postId,userId,position,posUserId);
    }

    /**
     * Opens the comments screen with the item's y position on screen as its start point, and
     * user_post yes when the owner's name equals the current username.
     * overridePendingTransition(0, 0) turns off the system transition for this launch.
     */
    @Override
    public void onCommentClick(View vi, int pos, int postId, String name) {

        Intent intent = new Intent(this, CommentsActivity.class);
        int[] startingLocation = new int[2];
        vi.getLocationOnScreen(startingLocation);
        intent.putExtra("arg_drawing_start_location", startingLocation[1]);
        String yesNo;
        if (name.equals(MyApplication.getInstance().getHelper().getUser().getUsername())) {
            yesNo  = "yes";
        } else {
            yesNo = "no";
        }

        intent.putExtra("user_post", yesNo);
        intent.putExtra("post_id", String.valueOf(postId));
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * Draws the view the same way as captureView, adds the watermark, and passes the result to
     * shareImage with the tag that picks the target app.
     */
    public void shareViewImage(View view,String tag){
        Bitmap bmp = Bitmap.createBitmap(view.getWidth(),view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas b = new Canvas(bmp);
        b.drawARGB(100,225,225,255);


        view.draw(b);
        Bitmap bmpBack = BitmapFactory.decodeResource(getResources(),R.drawable.selnezo);
       shareImage(blurBitmap(bmp,bmpBack),tag);
    }

    /**
     * flag 0, someone else's post, shows the layout with Repost; any other flag shows the layout
     * with Edit and Boost. Both layouts need btnPlagiarism and btnReport, which are wired for
     * either flag. The handlers receive the post id in their pos parameter and look the listing up
     * by it. Report calls onPostAction with the flag, so on an own post it opens the delete
     * confirmation rather than the report screen.
     */
    public void showPostMenu(ViewGroup vg, final int postId, final int userId,
                             final int pos,final int flag){
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        if(flag == 0){
            dialog.setContentView(R.layout.dialog_view_context_menu);
            Button btnRepost = (Button)dialog.findViewById(R.id.btnRepost);
            btnRepost.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    // Dismissing first keeps the menu from staying over the confirmation dialog
                    // that onRepostClick opens.
                    onRepostClick(postId,vg);
                }
            });

        }else {
            dialog.setContentView(R.layout.dialog_view_context_menu_delete);
            Button btnEdit = (Button)dialog.findViewById(R.id.btnEdit);
            btnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    onEditPost(postId,vg);
                }
            });

            Button btnBoost = (Button)dialog.findViewById(R.id.btnBoost);
            btnBoost.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                   onBoostClick(postId,vg);
                }
            });
        }
        // Opens a web search for the post text through onSearchClick.
        Button btnAnalytics = (Button)dialog.findViewById(R.id.btnPlagiarism);
        btnAnalytics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
               onSearchClick(postId,vg);
            }


        });

        Button btnReport = (Button)dialog.findViewById(R.id.btnReport);
        btnReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                onPostAction(postId,flag);
            }
        });

        dialog.show();

    }

    /**
     * Explains nomination in the shared logout_dialog layout, whose btnGallery view serves as the
     * message text. Accept sends the nomination and logs a boost event; Reject only closes.
     */
    public void showNominationDialog(final String postId){
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.logout_dialog);

        TextView content = (TextView)dialog.findViewById(R.id.btnGallery);

        content.setText("You can nominate your post to be considered " +
                "for reposting by community veterans.\n\nReposting is not guaranteed. " +
                "Be sure to write original content and strive to reach more readers.");

        Button btnProceed = (Button)dialog.findViewById(R.id.btnAccept);
        btnProceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                sendNomination(postId);
                Bundle bundle = new Bundle();
                analytics.logEvent("boost",bundle);
            }
        });
        Button btnCancel = (Button)dialog.findViewById(R.id.btnReject);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Puts the caption, a newline, then a follow line built from the current username onto the
     * clipboard. Selected must be one of the four names exactly; anything else leaves toCopy null,
     * which concatenation writes as the word null. For Whatsapp the clip is the caption, a blank
     * line, then the follow text with the site address and username.
     */
    public void copyCaption(String selected,String caption){
        String toCopy = null;
        switch (selected){
            case "Facebook":

                toCopy = "\nFollow my writings on www.quillnest.example/"+MyApplication.getInstance().getHelper().getUser().getUsername()+" #quillnest @Quillnest";
                break;
            case "Instagram":
                toCopy = "\nFollow @"+MyApplication.getInstance().getHelper().getUser().getUsername()+" on @quillnestapp\n\n#quillnest #poems #poetry  #writersnetwork #quotes #quote #writersofinstagram #stories #ttt #quoteoftheday #writersofig #writersofquillnest  #wordporn #writing #writer ";
                break;
            case "Whatsapp":
                toCopy = "\nFollow my writings on www.quillnest.example/"+MyApplication.getInstance().getHelper().getUser().getUsername() + " #quillnest " ;
                break;
            case "Others":
                toCopy = "\nFollow my writings on www.quillnest.example/"+MyApplication.getInstance().getHelper().getUser().getUsername() + " #quillnest " ;
                break;
        }

        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Newplaintext label is only a description for the clipboard; the clip content is the
        // text.
        ClipData clip = ClipData.newPlainText("Caption : ", caption + "\n" +toCopy);
        clipboard.setPrimaryClip(clip);

    }
    /**
     * Pull-to-refresh only stops the spinner; it does not request the feed again.
     */
    @Override
    public void onRefresh() {

        swipeRefresh.setRefreshing(false);
    }

    /**
     * Cancels any pending UNLIKE, then sends the unlike for this id; offline it only shows a
     * Snackbar.
     */
    public void sendUnlikeById(int id) {


        if (isNetworkAvailable()) {


            MyApplication.getInstance().cancelPendingRequests("UNLIKE");

            String url = "https://www.quillnest.example/api/v1/posts/_ID_/unlike"
                    .replace("_ID_", String.valueOf(id));

            sendUnlike(url);

        } else {

            showSnackbar("No internet connection");
        }
    }

    /**
     * Resolves the post through the adapter by id and asks for confirmation before sendRepost
     * runs.
     */
    @Override
    public void onRepostClick(int pos,ViewGroup view) {
        TouchTracker.getInstance().reset();
        Listing listing =postAdapter.getPostById(pos);
        showRepostDialog(String.valueOf(listing.getPostId()));
    }

    /**
     * Saves the bitmap as a PNG at quality 90 into a fixed folder at the root of external storage,
     * creating it if needed. An existing file with that name is left alone and the user sees Image
     * already saved. After a write, a media-scan broadcast for the file, or on releases before
     * KitKat a media-mounted broadcast for the whole storage, lets gallery apps find it. Any
     * exception shows its text in a Toast. The write needs the storage permission requested
     * earlier.
     */
    public void saveImage(Bitmap screen, String bitmapName) {
        String state = "notStored";

        String destination = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Quillnest";
        File f = new File(destination);

        if (!f.exists()) {
            f.mkdirs();
        }

        File destFile = new File(f, bitmapName);
        if (!destFile.exists()) {

            try {
                FileOutputStream outputStream = new FileOutputStream(destFile);
                screen.compress(Bitmap.CompressFormat.PNG, 90, outputStream);
                outputStream.flush();
                outputStream.close();

                Intent intent = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    intent.setData(Uri.fromFile(destFile));
                } else {
                    intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"
                            + Environment.getExternalStorageDirectory()));
                }
                sendBroadcast(intent);

                state = "success";

            } catch (Exception e) {
                state = e.toString();
                e.printStackTrace();
            }
        } else if (destFile.exists()) {
            state = "storedAlready";
        }
        Toast toast;
        if (state.equals("success")) {
            toast = Toast.makeText(this, "Image saved", Toast.LENGTH_SHORT);
        } else if (state.equals("storedAlready")) {
            toast = Toast.makeText(this, "Image already saved", Toast.LENGTH_SHORT);
        } else {
            toast = Toast.makeText(this, state, Toast.LENGTH_SHORT);
        }
        toast.show();

    }

    /**
     * POSTs a nomination for postId after cancelling any request tagged SEND_POST and reports the
     * result in a Snackbar. sendRepost calls the same endpoint; the messages and the progress
     * dialog are what differ.
     */
    public void sendNomination(final String postId){

        MyApplication.getInstance().cancelPendingRequests("SEND_POST");

        final String url = "https://www.quillnest.example/api/v1/posts/_ID_/repostings/create_with_nomination";

        JsonObjectRequest loginRequest = new JsonObjectRequest(Request.Method.POST,
                url.replace("_ID_",postId), new Response.Listener< JSONObject >() {

            @Override
            public void onResponse( JSONObject response ) {

                try {

                    if (!response.getBoolean("error")) {
                        // The success field is read with getString here, so a missing key throws
                        // JSONException and shows the generic message.
                        if (Integer.parseInt(response.getString("success")) == 1) {
                            showSnackbar("Post successfully nominated!");
                        } else {
                            showSnackbar("Something went wrong");
                        }
                    } else {
                        showSnackbar(response.getString("message"));
                    }

                } catch ( JSONException e ) {
                    showSnackbar("Something went wrong");
                }

            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null) {
                    if (error.networkResponse != null) {
                        try {
                            String responseBody = new String(error.networkResponse.data, "utf-8");
                            JSONObject data = new JSONObject(responseBody);
                            if (data.getBoolean("error")) {
                                showSnackbar(data.getString("message"));
                            }
                        } catch (JSONException ignored) {

                        } catch (UnsupportedEncodingException ignored) {

                        }
                    } else {
                        if (error instanceof NetworkError) {
                            showSnackbar("Network issue");
                        } else if (error instanceof ServerError) {
                            showSnackbar("Something went wrong");
                        } else if (error instanceof AuthFailureError) {
                            showSnackbar("Authentication Failure");
                        } else if (error instanceof ParseError) {
                            showSnackbar("Something went wrong");
                        } else if (error instanceof NoConnectionError) {
                            showSnackbar("No internet connection");
                        } else if (error instanceof TimeoutError) {
                            showSnackbar("Timeout");
                        } else {
                            return;
                        }
                    }
                }

            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }

        };

        loginRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2.0F));

        loginRequest.setShouldCache(false);
        // The SEND_POST tag is shared with sendRepost, so starting either cancels a pending
        // request from the other.
        MyApplication.getInstance().addToRequestQueue(loginRequest, "SEND_POST");
    }

    /**
     * Page 0 sends only page=0; any other page also sends max_activity_id. Example: page 3 with
     * lastActivityId 7 requests feedUrl with page=3&max_activity_id=7. Offline nothing is sent,
     * but pageNumber is already set to page.
     */
    public void loadPage(int page){
        pageNumber = page;
        if (isNetworkAvailable()) {

            loadMorePosts(pageNumber == 0
                    ? feedUrl + "?page=" + page :
                    feedUrl + "?page=" + page + "&max_activity_id="
                            + lastActivityId);
        } else {
            showSnackbar("No internet connection");
        }
    }

    /**
     * Resolves the post by id and opens the nomination dialog for it.
     */
    @Override
    public void onBoostClick(int pos, ViewGroup view) {
        TouchTracker.getInstance().reset();
        Listing listing = postAdapter.getPostById(pos);
        showNominationDialog(String.valueOf(listing.getPostId()));
    }

    /**
     * Asks before deleting. Accept builds the post's URL and goes through onDeleteClick, which
     * checks connectivity before sending; Reject only closes.
     */
    public void showDeleteDialog(final int postId){
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.view_dialog_delete);

        Button btnAgree = (Button)dialog.findViewById(R.id.btnAccept);
        btnAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                String url = "https://www.quillnest.example/api/v1/posts/_ID_"
                        .replace("_ID_", String.valueOf(postId));
                onDeleteClick(postId,url);

            }
        });

        Button btnCancel = (Button)dialog.findViewById(R.id.btnReject);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    /**
     * Starts a web search for the post text: the body alone when the title is none, title and body
     * joined by a space when both are present, or the title alone when the body is none. If the
     * listing is not found and title stays null, or no app handles ACTION_WEB_SEARCH, the
     * exception is caught and nothing happens.
     */
    @Override
    public void onSearchClick(int pos, ViewGroup view) {
        TouchTracker.getInstance().reset();
        Listing listing = postAdapter.getPostById(pos);
        String title = null;
        String body = null;

        if (listing != null) {
            title = listing.getTitle();
            body = listing.getBody();
        }
        try {
            Intent intent = new Intent(android.content.Intent.ACTION_WEB_SEARCH);
            if(title.equals("none")){
                 title =body;
            }else{
                if(!body.equals("none")){
                     title = title+" "+body;
                    }
            }
            intent.putExtra(SearchManager.QUERY, title);
            startActivity(intent);

        } catch (Exception e) {
            return;
        }
    }

    /**
     * Logs a share event when opened and another for each choice. Facebook shares straight from
     * memory; Instagram, WhatsApp and the generic option copy the caption with their footer and
     * then go through shareViewImage, which writes the cached PNG first; the save option writes a
     * named file to external storage and copies nothing.
     */
    public void showShareDialog(final String caption){
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.dialog_share);


        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.METHOD, "share_button");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE,"image");
        analytics.logEvent(FirebaseAnalytics.Event.SHARE,bundle);

        ImageButton btnFb = (ImageButton)dialog.findViewById(R.id.btnFacebook);
        btnFb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Facebook starts its dialog first and the caption is copied afterwards, whereas
                // the other targets copy before sharing.
                shareToFacebook();
                copyCaption("Facebook",caption);
                Bundle bundle = new Bundle();
                bundle.putString("medium", "facebook");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE,"image");
                analytics.logEvent(FirebaseAnalytics.Event.SHARE,bundle);

            }
        });

        ImageButton btnInstagram = (ImageButton)dialog.findViewById(R.id.btnInstagram);
        btnInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                copyCaption("Instagram",caption);
                shareViewImage(shareView,"instagram");
                Bundle bundle = new Bundle();
                bundle.putString("medium", "instagram");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE,"image");
                analytics.logEvent(FirebaseAnalytics.Event.SHARE,bundle);

            }
        });

        ImageButton btnWhatsapp = (ImageButton)dialog.findViewById(R.id.btnWhatsapp);
        btnWhatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                copyCaption("Whatsapp",caption);
                shareViewImage(shareView,"whatsapp");
                Bundle bundle = new Bundle();
                bundle.putString("medium", "whatsapp");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE,"image");
                analytics.logEvent(FirebaseAnalytics.Event.SHARE,bundle);

            }
        });

       LinearLayout layoutSave = (LinearLayout)dialog.findViewById(R.id.layoutSaveImage);
        layoutSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // The file is named Image-<postId>.png, so saving the same post twice reaches the
                // already-saved branch.
                saveImage(blurBitmap(captureView(shareView),
                        BitmapFactory.decodeResource(getResources(),R.drawable.selnezo)),
                        "Image-"+postId+".png");

                Bundle bundle = new Bundle();
                bundle.putString("medium", "image_gallery");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE,"image");
                analytics.logEvent(FirebaseAnalytics.Event.SHARE,bundle);
            }
        });

        LinearLayout layoutOthers = (LinearLayout)dialog.findViewById(R.id.layout_others);
        layoutOthers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                copyCaption("Others",caption);
                shareViewImage(shareView,"others");

                Bundle bundle = new Bundle();
                bundle.putString("medium", "others");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE,"image");
                analytics.logEvent(FirebaseAnalytics.Event.SHARE,bundle);
            }
        });


        dialog.show();
    }

    /**
     * Shows a non-cancellable progress dialog, sends the same POST as sendNomination, and
     * dismisses the dialog in both listeners before reporting. A server error body is shown here
     * as a Toast through the application context rather than a Snackbar.
     */
    public void sendRepost(final String postId){

        MyApplication.getInstance().cancelPendingRequests("SEND_POST");

        showProgress("Reposting...");

        final String url = "https://www.quillnest.example/api/v1/posts/_ID_/repostings/create_with_nomination";

        JsonObjectRequest loginRequest = new JsonObjectRequest(Request.Method.POST,
                url.replace("_ID_",postId), new Response.Listener< JSONObject >() {

            @Override
            public void onResponse( JSONObject response ) {

                try {
                    Log.d(TAG,response.toString());
                    // The dialog is closed before the body is read, so it goes away even when
                    // parsing then throws.
                    hideProgress();
                    if (!response.getBoolean("error")) {
                        if (Integer.parseInt(response.getString("success")) == 1) {
                            showSnackbar("Post successfully reposted!");
                        } else {
                            showSnackbar("Something went wrong");
                        }
                    } else {
                        showSnackbar(response.getString("message"));
                    }

                } catch ( JSONException e ) {
                    showSnackbar("Something went wrong");
                }

            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                hideProgress();

                if (error != null) {
                    if (error.networkResponse != null) {
                        try {
                            String responseBody = new String(error.networkResponse.data, "utf-8");
                            JSONObject data = new JSONObject(responseBody);
                            if (data.getBoolean("error")) {
                                Toast.makeText(getApplicationContext(), "" + data.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException ignored) {

                        } catch (UnsupportedEncodingException ignored) {

                        }
                    } else {
                        if (error instanceof NetworkError) {
                            showSnackbar("Network issue");
                        } else if (error instanceof ServerError) {
                            showSnackbar("Something went wrong");
                        } else if (error instanceof AuthFailureError) {
                            showSnackbar("Authentication Failure");
                        } else if (error instanceof ParseError) {
                            showSnackbar("Something went wrong");
                        } else if (error instanceof NoConnectionError) {
                            showSnackbar("No internet connection");
                        } else if (error instanceof TimeoutError) {
                            showSnackbar("Timeout");
                        } else {
                            return;
                        }
                    }
                }

            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }

        };

        loginRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2.0F));

        loginRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(loginRequest, "SEND_POST");
    }

    /**
     * Reuses the logout_dialog layout to show help text; both buttons only close the dialog.
     */
    public void showInfoDialog(){
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.logout_dialog);



        TextView content = (TextView)dialog.findViewById(R.id.btnGallery);
        content.setText("If you are a veteran of the community, you can give a boost to your fellow upcoming writers by reposting their content. \n" +
                "\nPlease make sure to repost only worthy content appropriate for the reading audience. Receive Curator Badge for encouraging the budding writers.\n" +
                "\nWas this helpful?");

        Button btnProceed = (Button)dialog.findViewById(R.id.btnAccept);
        btnProceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

            }
        });
        Button btnCancel = (Button)dialog.findViewById(R.id.btnReject);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Confirms a repost in the shared dialog layout; Accept calls sendRepost with this id and
     * Reject only closes.
     */
    public void showRepostDialog(final String postId){
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.logout_dialog);


        TextView content = (TextView)dialog.findViewById(R.id.btnGallery);
        content.setText("Recommend this post to your followers?\n\nRepost it. It'll go on your profile and will be shared with your followers");

        Button btnProceed = (Button)dialog.findViewById(R.id.btnAccept);
        btnProceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                sendRepost(postId);
            }
        });
        Button btnCancel = (Button)dialog.findViewById(R.id.btnReject);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Draws shareView with the same pale fill and watermark as the other targets and hands the
     * bitmap to the Facebook share dialog from memory, without writing the cache file.
     */
    public void shareToFacebook(){
        Bitmap bmp = Bitmap.createBitmap(shareView.getWidth(),shareView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas b = new Canvas(bmp);
        b.drawARGB(100,225,225,255);


        shareView.draw(b);
        Bitmap blurbmp = blurBitmap(bmp,
                BitmapFactory.decodeResource(getResources(),R.drawable.selnezo));

        SharePhoto photo = new SharePhoto.Builder()
                .setBitmap(blurbmp)
                .build();
        SharePhotoContent content = new SharePhotoContent.Builder()
                .addPhoto(photo)
                .build();
        shareDialog.show(content);
    }

    /**
     * Each call makes a new long Snackbar on coordinatorLayout and keeps it in the snackbar field.
     */
    public void showSnackbar(String msg) {
        snackbar = Snackbar
                .make(coordinatorLayout, msg, Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    /**
     * A new dialog is built on each call and made non-cancellable, so it stays until hideProgress
     * or onPause closes it.
     */
    public void showProgress(String msg){
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(msg);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * If WhatsApp has a launch intent, shares images/image.png through the FileProvider with a
     * text message, grants read access to the receiver and limits the intent to that package;
     * otherwise opens its store page. getUriForFile throws unless the authority matches a provider
     * declared for the app and the file lies under a path it exposes.
     */
    public void shareToWhatsapp() {
        if (getPackageManager().getLaunchIntentForPackage("com.whatsapp") != null) {
        File cachePath = new File(getCacheDir(), "images");
        Uri apkURI = FileProvider.getUriForFile(this,"io.mi.ra.kee.fileprovider",new File(cachePath, "image.png"));

            if (apkURI != null) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                String shareMessage = posterName + " on Quillnest app.\n\n";
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage+ "Join Quillnest - the most exciting social network for writers, readers and poets. \n\n" +
                        "Download Quillnest and start writing : \n\n https://play.google.com/store/apps/details?id=io.mi.ra.kee&hl=en");
                // The read grant lets the receiving app open the content URI, since the file sits
                // in this app's private cache.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                shareIntent.setDataAndType(apkURI, getContentResolver().getType(apkURI));
                shareIntent.putExtra(Intent.EXTRA_STREAM, apkURI);
                shareIntent.setPackage("com.whatsapp");
                try {
                    // startActivity can still throw if the package cannot handle the intent, so
                    // that case shows a Toast.
                    startActivity(shareIntent);
                } catch (Exception e) {
                    Toast.makeText(NominatedPostActivity.this, "Something went wrong. Please try again later.", Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            //whatsapp not installed
            Intent goToMarket = new Intent(Intent.ACTION_VIEW);
            // The store intent is launched in a new task.
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            goToMarket.setData(Uri.parse("market://details?id=com.whatsapp"));
            startActivity(goToMarket);
        }
    }

    public void shareToInstagram() {
        if (getPackageManager().getLaunchIntentForPackage("com.instagram.android") != null) {
        File cachePath = new File(getCacheDir(), "images");
        Uri apkURI = FileProvider.getUriForFile(this,"io.mi.ra.kee.fileprovider",new File(cachePath, "image.png"));

            if (apkURI != null) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("image/*");
                String shareMessage = posterName + " on Quillnest app.\n\n";
                shareIntent.putExtra(Intent.EXTRA_STREAM, apkURI);
                try {
                    startActivity(Intent.createChooser(shareIntent, "Share to"));
                } catch (Exception e) {
                    Toast.makeText(NominatedPostActivity.this, "Something went wrong. Please try again later.", Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            //instagram not installed
            Intent goToMarket = new Intent(Intent.ACTION_VIEW);
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            goToMarket.setData(Uri.parse("market://details?id=com.instagram.android"));
            startActivity(goToMarket);
        }
    }

    /**
     * Shares the cached PNG with a text message through a system chooser, with no check for a
     * particular app; a failure to start shows a Toast.
     */
    public void shareToOthers(){
        File cachePath = new File(getCacheDir(), "images");
        Uri apkURI = FileProvider.getUriForFile(this,"io.mi.ra.kee.fileprovider",new File(cachePath, "image.png"));

        if (apkURI != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            String shareMessage = posterName + " on Quillnest app.\n\n";
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage + "Join Quillnest - a community for writers, readers and poets. Download the android app today : \n\n https://play.google.com/store/apps/details?id=io.mi.ra.kee&hl=en");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            shareIntent.setDataAndType(apkURI, getContentResolver().getType(apkURI));
            shareIntent.putExtra(Intent.EXTRA_STREAM, apkURI);
            try {
                startActivity(Intent.createChooser(shareIntent, "Share via"));
            } catch (Exception e) {
                Toast.makeText(NominatedPostActivity.this, "Something went wrong. Please try again later.", Toast.LENGTH_SHORT).show();
            }
        }


    }

    /**
     * With both storage permissions granted the share dialog opens at once; otherwise the request
     * goes out with code 1 and onRequestPermissionsResult opens the dialog after a grant.
     */
    public void requestStoragePermission(){
        String [] PERMISSIONS = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE

        };
        boolean isPermissionsGranted = hasPermissions(this, PERMISSIONS);
        if(!isPermissionsGranted){
            ActivityCompat.requestPermissions(this, PERMISSIONS,1);

        }else{
            showShareDialog(this.caption);

        }

    }

    /**
     * Safe to call after onPause has cleared the dialog or when none was shown, because of the
     * null and isShowing checks.
     */
    public void hideProgress(){
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with code 0, which is RESULT_CANCELED, are not passed to the Facebook callback
        // manager.
        if(resultCode!=0)
            callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Order matters: views, analytics, the Facebook SDK and preferences are set up before
     * loadFeed, whose callbacks use swipeRefresh, recyclerView, coordinatorLayout and hideAds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nominated_feed);

        MobileAds.initialize(this, getString(R.string.admob_app_id));

        adView = (AdView)findViewById(R.id.adview);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdFailedToLoad(int i) {
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }
        });
        // The ad is requested before the no-ads flag is read, so a request is made even when the
        // banner is then hidden.
        adView.loadAd(adRequest);

        // Cached token used by sendLike and sendUnlike for the lifetime of this activity.
        authToken = MyApplication.getInstance().getHelper().getUser().getAuthToken();


        // Only the string 1 hides the banner and tells the adapter to hide ads; 0, null or any
        // other value leaves hideAds false.
        if(MyApplication.getInstance().getHelper().getNoAds() != null){
            if(MyApplication.getInstance().getHelper().getNoAds().equals("1")){
                hideAds = true;
                if(adView != null){
                    adView.setVisibility(View.GONE);
                }
            }else if(MyApplication.getInstance().getHelper().getNoAds().equals("0")){
                hideAds = false;
            }
        }else{
            hideAds = false;
        }
        fab = (FloatingActionButton) findViewById(R.id.fab);
        coordinatorLayout = (CoordinatorLayout)findViewById(R.id.content);

        analytics = FirebaseAnalytics.getInstance(this);
        // The SDK is initialised before the ShareDialog and callback manager are created, which
        // need it.
        com.facebook.FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);
        prefs = getSharedPreferences("SELNEZO",MODE_PRIVATE);
        prefsEditor = prefs.edit();

        setActionBarTitle("Nominated Posts");
        enableBackNavigation();

        feedUrl = "https://www.quillnest.example/api/v1/boost_nominations";

        recyclerView = (RecyclerView) findViewById(R.id.rvFeed);
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // The listener keeps its own page count; this activity only receives the number through
        // onLoadMore.
        scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                loadPage(page);


            }
        };

        recyclerView.addOnScrollListener(scrollListener);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);

        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.style_color_primary);
        // The spinner is shown before loadFeed, which turns it on again and clears it when the
        // response arrives.
        swipeRefresh.setRefreshing(true);

        loadFeed(feedUrl);

    }

    /**
     * Inflates the reports screen's menu; onOptionsItemSelected acts only on menu_info.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_screen_reports, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending requests are cancelled when the activity goes away, so their callbacks are not
        // left to run against its views.
        MyApplication.getInstance().cancelPendingRequests(this);

    }

    /**
     * Reads the count from the item's txtLike text; Integer.valueOf throws NumberFormatException
     * on text that is not a whole number, such as an empty string. 0 shows No likes; otherwise the
     * user list opens with the likes URL for the id in the item's post_id text.
     */
    @Override
    public void onLikesCountClick(View view) {
        TextView txtLike = (TextView)view.findViewById(R.id.txtLike);
        int likes = Integer.valueOf(txtLike.getText().toString());
        if(likes == 0){
            showSnackbar("No likes");
        }else{
            Intent intent = new Intent(this,UsersListActivity.class);
            TextView postId = (TextView)view.findViewById(R.id.post_id);
            String url = "https://www.quillnest.example/api/v1/posts/_ID_/likes"
                    .replace("_ID_",postId.getText().toString());
            intent.putExtra("url",url);
            intent.putExtra("tag","Likers");
            startActivity(intent);
        }
    }

    /**
     * Returns true for every item, so items other than menu_info are consumed without any action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_info) {
            showInfoDialog();
            return true;
        }



        return true;
    }

    @Override
    protected void onPause() {
        // Dismissing and clearing the dialog here means a later hideProgress from a repost
        // callback does nothing.
        super.onPause();
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return true;
    }

    /**
     * Opens another user's profile using the username text in the item; the reveal start point is
     * always 144, 120, not where the tap happened.
     */
    @Override
    public void onProfileClick(View vi) {
        TextView txtUsername  = (TextView)vi.findViewById(R.id.username);
        String username = txtUsername.getText().toString();
        Intent intent = new Intent(getApplicationContext(),OtherUserProfile.class);
        intent.putExtra(REVEAL_START_LOCATION, new int[]{144, 120});
        intent.putExtra("username", username);
        startActivity(intent);
    }

    /**
     * Same pattern as onLikesCountClick: 0 reposts shows a Snackbar, otherwise the user list opens
     * with the reposts URL for the item's post_id text.
     */
    @Override
    public void onRepostCountClick(View view) {

        TextView txtRepost = (TextView)view.findViewById(R.id.txtRepost);
        int reposts = Integer.valueOf(txtRepost.getText().toString());
        if(reposts == 0){
            showSnackbar("No reposts");
        }else{
            Intent intent = new Intent(this,UsersListActivity.class);
            TextView postId = (TextView)view.findViewById(R.id.post_id);
            String url = "https://www.quillnest.example/api/v1/posts/_ID_/reposts"
                    .replace("_ID_",postId.getText().toString());
            intent.putExtra("url",url);
            intent.putExtra("tag","Reposts");
            startActivity(intent);
        }
    }

    /**
     * Handles only request code 1 from requestStoragePermission. Only the first result,
     * READ_EXTERNAL_STORAGE in the order requested, decides whether the share dialog opens; denial
     * shows a Snackbar and the share stops.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    showSnackbar("Permission granted");
                    showShareDialog(this.caption);
                } else {

                    showSnackbar("Permission denied");
                }
                return;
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
    }
}
