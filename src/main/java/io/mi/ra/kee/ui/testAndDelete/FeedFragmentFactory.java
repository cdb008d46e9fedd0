/*
 * Shows a scrollable list of posts fetched from the JSON endpoint passed in as the "url" argument,
 * and handles the per-post actions its adapter reports: like, delete, report, edit, repost, boost,
 * search and image sharing. loadFeed loads the first page and builds a fresh EntryAdapter. Later
 * pages come from the endless scroll listener through loadPage and loadNextPage, which append to
 * that adapter and move the page field. Every request goes on the application's Volley queue with
 * "authapi" and "authtoken" headers, and most user messages, success or failure, pass through
 * onValue to the host activity. Local broadcasts on the "LocalBroadcast" action trigger a reload,
 * a row removal, or a refresh of one post's comment or like count, and the floating button acts as
 * a retry control that is hidden while a load runs.
 */
package io.mi.ra.kee.ui.testAndDelete;

import android.app.Dialog;
import android.content.BroadcastReceiver;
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
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import androidx.fragment.app.Fragment;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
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
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.NewPostActivityEdit;
import io.mi.ra.kee.ui.activity.ReportActivity;
import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.helper.ValueCallback;
import io.mi.ra.kee.ui.model.Listing;
import io.mi.ra.kee.ui.adapter.EndlessScrollListener;
import io.mi.ra.kee.ui.adapter.NotificationItemAnimator;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements four callback interfaces: the swipe-refresh listener, ValueCallback (so it can
 * receive a message itself), and the action listeners of the adapter and the post view. loadFeed
 * registers this instance with each new adapter both through the constructor and through
 * setListener.
 */
public class FeedFragmentFactory extends Fragment implements SwipeRefreshLayout.OnRefreshListener, ValueCallback, EntryAdapter.OnEntryActionListener, PostItemView.PostItemListener {
    FeedFragmentFactory currentFragment;
    /**
     * Null until the first successful loadFeed response, and each such response replaces it with a
     * new adapter, so code that can run earlier, such as reloadFeed and the broadcast receiver,
     * checks it for null.
     */
    public EntryAdapter adapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private String tag;
    /**
     * Holds the list parsed from the latest first-page response and given to the adapter; later
     * pages are parsed into a local list and passed to adapter.addItems, not stored here.
     */
    public List<Listing> posts = new ArrayList<>();
    /**
     * Overwritten by deletePost, refreshCommentCount, refreshLikes, loadFeed and loadNextPage, so
     * it only ever refers to the most recently built of those requests.
     */
    private JsonObjectRequest request;
    /**
     * Set in onCreateView from the stored repost setting and passed into every adapter that
     * loadFeed creates.
     */
    private Boolean repostEnabled = false;
    /**
     * Opened in onCreateView on the "SELNEZO" file; onEditPost writes title, body and caption
     * through the editor so the edit screen can read them.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Receives activity results through onActivityResult so the ShareDialog opened in
     * shareToFacebook can learn how a share ended.
     */
    CallbackManager callbackManager;
    ShareDialog shareDialog;
    /**
     * The host activity, set in onAttach only when it implements ValueCallback; while this is
     * null, onValue drops every message.
     */
    ValueCallback callback;
    /**
     * Base list endpoint from the "url" argument; each request appends "?view=list" or
     * "?page=N&view=list". The broadcast receiver can replace it with the current user's posts
     * endpoint.
     */
    private String listUrl;
    /**
     * Paging counter starting at 1: reloadFeed resets it, loadPage sets it, loadNextPage moves it
     * forward and back, and retryLoad reads it to choose between a full reload and a page load.
     */
    private int page = 1;
    private int selectedPostId;
    private FrameLayout feedContainer;
    private FloatingActionButton fab;
    private String logTag = FeedFragmentFactory.class.getSimpleName();
    /**
     * Stores the list endpoint under "url" and the adapter tag under "tag" in the argument Bundle,
     * which the framework keeps when it recreates the fragment; onCreateView reads both back. A
     * fragment built without this factory has null arguments.
     */
    public static FeedFragmentFactory newInstance(String params1, String param2) {
        FeedFragmentFactory postcirculationfragment = new FeedFragmentFactory();
        Bundle args = new Bundle();
        args.putString("url", params1);
        args.putString("tag", param2);
        postcirculationfragment.setArguments(args);
        return postcirculationfragment;
    }

    /**
     * Turns a list response into Listing objects. An envelope with error true shows its message
     * and yields an empty list, and error false with a success other than 1 also yields an empty
     * list. Numeric fields are read as strings and converted with Integer.parseInt, so one missing
     * value (optString gives "") or non-numeric value throws NumberFormatException and discards
     * the whole page instead of skipping that entry.
     */
    private List<Listing> parsePosts(JSONObject jsonObject) throws JSONException {
        List<Listing> items = new ArrayList<>();
        // Logs the raw response at debug level; parseMorePosts parses the same way without this
        // log.
        Log.d(logTag, jsonObject.toString());
        if (!jsonObject.getBoolean("error")) {
            // success is parsed as an int, so both "1" and the number 1 pass; a missing success
            // makes parseInt("") throw.
            if (Integer.parseInt(jsonObject.optString("success")) == 1) {
                JSONArray jsonArray = jsonObject.optJSONArray("posts");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject data = jsonArray.optJSONObject(i);
                    // Argument order must match the Listing constructor: title, body, timestamp,
                    // post id, caption, comment view text, text colour, background colour,
                    // alignment, size, font, like count, comment count, image URL and image id.
                    Listing item = new Listing(data.optString("title"), data.optString("body"),
                            data.optString("timestamp"), Integer.parseInt(data.optString("post_id")), data.optString("caption"),
                            data.optString("comment_view_text"), Integer.parseInt(data.optString("text_color")),
                            Integer.parseInt(data.optString("bg_color")), Integer.parseInt(data.optString("text_align")),
                            Integer.parseInt(data.optString("text_size")), data.optString("text_font"),
                            data.optString("likes_count"), data.optString("comments_count"), data.optString("background_image_url"), data.optString("background_image_id"));
                    // onEditPost compares getReposted() with "true" to refuse editing a repost.
                    item.setReposted(data.optString("reposted"));
                    item.setLanguage(data.optString("language"));
                    item.setRepostsCount(data.optString("reposts_count"));
                    // "text_bg_color" is kept in the textBgColor slot and sent back as the
                    // "text_bg_color" extra in onEditPost.
                    item.setTextBgColor(Integer.parseInt(data.optString("text_bg_color")));
                    items.add(item);
                }
            }
        } else {
            // The caller still gets an empty list back, so loadFeed installs an empty adapter
            // after this message is shown.
            onValue(jsonObject.getString("message"));
        }
        return items;
    }

    /**
     * Reads the refreshed post from the "posts" object of a single-post response and writes its
     * like count and liked flag into the adapter row with this id, passing both through the
     * likesCount and isLiked fields. A response with error true changes nothing and shows nothing.
     */
    private void updateLikes(JSONObject jsonObject, String id) throws JSONException {
        if (!jsonObject.getBoolean("error")) {
            JSONObject data = jsonObject.optJSONObject("posts");
            // is_liked arrives as a string and is parsed to an int, so "1" becomes 1 before being
            // handed to adapter.updateItem; a missing value throws into the caller's catch.
            isLiked = Integer.parseInt(data.optString("is_liked"));
            likesCount = data.optString("likes_count");
            if (likesCount != null) {
                adapter.updateItem(Integer.valueOf(id), likesCount, isLiked);
                // notifyDataSetChanged rebinds every visible row, not only the one whose count
                // changed.
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Applies the same parsing rules as parsePosts to pages after the first; loadNextPage appends
     * its result instead of replacing the adapter.
     */
    private List<Listing> parseMorePosts(JSONObject jsonObject) throws JSONException {
        List<Listing> items = new ArrayList<>();
        if (!jsonObject.getBoolean("error")) {
            if (Integer.parseInt(jsonObject.optString("success")) == 1) {
                JSONArray jsonArray = jsonObject.optJSONArray("posts");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject data = jsonArray.optJSONObject(i);
                    Listing item = new Listing(data.optString("title"), data.optString("body"),
                            data.optString("timestamp"), Integer.parseInt(data.optString("post_id")), data.optString("caption"),
                            data.optString("comment_view_text"), Integer.parseInt(data.optString("text_color")),
                            Integer.parseInt(data.optString("bg_color")), Integer.parseInt(data.optString("text_align")),
                            Integer.parseInt(data.optString("text_size")), data.optString("text_font"),
                            data.optString("likes_count"), data.optString("comments_count"), data.optString("background_image_url"), data.optString("background_image_id"));
                    item.setReposted(data.optString("reposted"));
                    item.setRepostsCount(data.optString("reposts_count"));
                    item.setLanguage(data.optString("language"));
                    item.setTextBgColor(Integer.parseInt(data.optString("text_bg_color")));
                    items.add(item);
                }
            }
        } else {
            onValue(jsonObject.getString("message"));
        }
        return items;
    }

    /**
     * Returns the "comments_count" string of a single-post response, or null when the envelope
     * reports an error (after showing its message); refreshCommentCount treats null as leaving the
     * row unchanged.
     */
    private String parseCommentsCount(JSONObject jsonObject) throws JSONException {
        String count = null;
        if (!jsonObject.getBoolean("error")) {
            JSONObject data = jsonObject.optJSONObject("posts");
            count = data.optString("comments_count");
        } else {
            onValue(jsonObject.getString("message"));
        }
        return count;
    }

    /**
     * Posts a like for one post. The success response is only read, and no row is updated here;
     * the row's count changes later through refreshLikes when a postLikeList broadcast arrives.
     * onLikeClicked calls cancelPendingRequests("LIKE") just before each call, and the request is
     * queued under that same tag.
     */
    private void sendLike(String url, final String id) {
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (!response.getBoolean("error")) {
                        response.getInt("success");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                List<Listing> listItem = posts;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Two paths. When the server sent a body, it is decoded as UTF-8 JSON and its
                // "message" is shown if error is true, and a body that is not JSON is ignored.
                // Without a body, the Volley error class selects a fixed message, and a class not
                // in the list shows nothing.
                if (error != null) {
                    if (error.networkResponse != null) {
                        String json;
                        try {
                            json = new String(error.networkResponse.data, "utf-8");
                            JSONObject jsonObject = new JSONObject(json);
                            if (jsonObject.getBoolean("error")) {
                                onValue(jsonObject.getString("message"));
                            }
                        } catch (JSONException e) {

                        } catch (UnsupportedEncodingException e1) {
                        }
                    } else {
                        if (error instanceof NetworkError) {
                            onValue("Network issue");
                        } else if (error instanceof ServerError) {
                            onValue("Something went wrong");
                        } else if (error instanceof AuthFailureError) {
                            onValue("Authentication Failure");
                        } else if (error instanceof ParseError) {
                            onValue("Something went wrong");
                        } else if (error instanceof NoConnectionError) {
                            onValue("No internet connection");
                        } else if (error instanceof TimeoutError) {
                            onValue("Timeout");
                        }
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // Uses the token cached in onCreateView, whereas the other requests read the
                // current user's token from the helper when the headers are built.
                headers.put("authtoken", authToken);
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }
        };
        // Volley's DefaultRetryPolicy with a 5000 ms initial timeout, 2 retries and multiplier 2:
        // each retry adds twice the current timeout, so the three attempts wait 5 s, 15 s and 45
        // s.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2.0f));
        jsonObjectRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(jsonObjectRequest, "LIKE");
    }

    /**
     * Sends an HTTP DELETE for the post. Only when the server answers error false and success 1
     * does it show "Post deleted", remove the row by id and broadcast the deletion; any other
     * outcome leaves the list unchanged.
     */
    private void deletePost(String url, final String id) {
        request = new JsonObjectRequest(Request.Method.DELETE, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (!response.getBoolean("error")) {
                        if (Integer.parseInt(response.optString("success")) == 1) {
                            onValue("Post deleted");
                            // id arrives as a string and Integer.valueOf turns it back into the
                            // int adapter key; a non-numeric id throws into the catch below after
                            // the message has already been shown.
                            adapter.removeById(Integer.valueOf(id));
                            adapter.notifyDataSetChanged();
                            // The broadcast carries message "postDeleted", while this fragment's
                            // own receiver acts on "postDeletedUserPost", so the row is not
                            // removed a second time here.
                            broadcastPostDeleted(id);
                        }
                    } else {
                        onValue(response.getString("message"));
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
                        String json;
                        try {
                            json = new String(error.networkResponse.data, "utf-8");
                            JSONObject jsonObject = new JSONObject(json);
                            if (jsonObject.getBoolean("error")) {
                                onValue(jsonObject.getString("message"));
                            }
                        } catch (JSONException e) {

                        } catch (UnsupportedEncodingException e1) {
                        }
                    } else {
                        if (error instanceof NetworkError) {
                            onValue("Network issue");
                        } else if (error instanceof ServerError) {
                            onValue("Something went wrong");
                        } else if (error instanceof AuthFailureError) {
                            onValue("Authentication Failure");
                        } else if (error instanceof ParseError) {
                            onValue("Something went wrong");
                        } else if (error instanceof NoConnectionError) {
                            onValue("No internet connection");
                        } else if (error instanceof TimeoutError) {
                            onValue("Timeout");
                        }
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                return headers;
            }
        };
        // Same retry policy as sendLike; unlike sendLike, caching is left at Volley's default for
        // this request.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2.0f));
        MyApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * Fetches one post and copies its comment count into the matching row, in response to a
     * postComment broadcast. A parse exception sets commentsCount to null, so a value left from an
     * earlier call is never written.
     */
    private void refreshCommentCount(String url, final String id) {
        request = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    commentsCount = parseCommentsCount(response);
                } catch (Exception e) {
                    commentsCount = null;
                    e.printStackTrace();
                }
                // adapter can still be null if the broadcast arrives before the first list
                // response, in which case the count is dropped.
                if (commentsCount != null) {
                    if (adapter != null) {
                        adapter.setItemText(Integer.valueOf(id), commentsCount);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null) {
                    if (error.networkResponse != null) {
                        String json;
                        try {
                            json = new String(error.networkResponse.data, "utf-8");
                            JSONObject jsonObject = new JSONObject(json);
                            if (jsonObject.getBoolean("error")) {
                                onValue(jsonObject.getString("message"));
                            }
                        } catch (JSONException e) {

                        } catch (UnsupportedEncodingException e1) {
                        }
                    } else {
                        if (error instanceof NetworkError) {
                            onValue("Network issue");
                        } else if (error instanceof ServerError) {
                            onValue("Something went wrong");
                        } else if (error instanceof AuthFailureError) {
                            onValue("Authentication Failure");
                        } else if (error instanceof ParseError) {
                            onValue("Something went wrong");
                        } else if (error instanceof NoConnectionError) {
                            onValue("No internet connection");
                        } else if (error instanceof TimeoutError) {
                            onValue("Timeout");
                        }
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                return headers;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2.0f));
        request.setShouldCache(false);
        // Queued under "USER_POST_LIST", the same tag that refreshLikes uses, and the receiver
        // calls cancelPendingRequests with that tag before starting either refresh, so the two
        // share one cancellation group.
        MyApplication.getInstance().addToRequestQueue(request, "USER_POST_LIST");
    }

    /**
     * Fetches one post and hands the response to updateLikes to refresh that row's like count and
     * liked state; a postLikeList broadcast triggers it.
     */
    private void refreshLikes(String url, final String id) {
        request = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    updateLikes(response, id);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Unlike the other handlers, a JSON error body is parsed here but its message is
                // not shown; only the cases without a body reach onValue.
                if (error != null) {
                    if (error.networkResponse != null) {
                        String json;
                        try {
                            json = new String(error.networkResponse.data, "utf-8");
                            JSONObject jsonObject = new JSONObject(json);
                            if (jsonObject.getBoolean("error")) {

                            }
                        } catch (JSONException e) {

                        } catch (UnsupportedEncodingException e1) {
                        }
                    } else {
                        if (error instanceof NetworkError) {
                            onValue("Network issue");
                        } else if (error instanceof ServerError) {
                            onValue("Something went wrong");
                        } else if (error instanceof AuthFailureError) {
                            onValue("Authentication Failure");
                        } else if (error instanceof ParseError) {
                            onValue("Something went wrong");
                        } else if (error instanceof NoConnectionError) {
                            onValue("No internet connection");
                        } else if (error instanceof TimeoutError) {
                            onValue("Timeout");
                        }
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                return headers;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2.0f));
        MyApplication.getInstance().addToRequestQueue(request, "USER_POST_LIST");
    }

    /**
     * Captured once in onCreateView; sendLike is its only reader.
     */
    private String authToken;
    private String authorName;
    private String postTitle;
    private String userName;
    private String userId;
    /**
     * Scratch values written by updateLikes and refreshCommentCount just before they are passed to
     * the adapter.
     */
    private String likesCount;
    private String commentsCount;
    private String pendingUrl;
    private int isLiked;
    /**
     * Request code matched in onRequestPermissionsResult; because it is a final field initialised
     * with a constant, it can serve as a switch case label.
     */
    private final int permissionRequestCode = 1;
    private boolean isBusy;

    /**
     * Loads the first page and replaces the whole list. It shows the spinner and hides the retry
     * button. A success parses into posts and installs a new EntryAdapter, and a failure shows the
     * retry button again. A custom parseNetworkResponse stores the response in Volley's cache for
     * up to a day.
     */
    private void loadFeed(String url) {
       swipeRefresh.setRefreshing(true);
        setFabVisibility(View.GONE);
        request = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The spinner is stopped before parsing, so it also stops when parsing throws.
                swipeRefresh.setRefreshing(false);
                try {
                    // If parsePosts throws, posts keeps its previous list, and that list goes into
                    // the new adapter below.
                    posts = parsePosts(response);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (posts != null) {
                    // A new adapter for each response, so earlier rows, including those appended
                    // by loadNextPage, are dropped, and the scroll listener and item animator are
                    // attached again.
                    adapter = new EntryAdapter(getActivity(),posts, FeedFragmentFactory.this, tag, repostEnabled);
                    adapter.setListener(FeedFragmentFactory.this);
                    recyclerView.setAdapter(adapter);
                    // setOnScrollListener replaces only the single legacy listener slot; the
                    // EndlessScrollListener added in onCreateView with addOnScrollListener stays
                    // registered alongside it.
                    recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                            // Feeds scroll deltas to the TouchTracker singleton, the same one
                            // whose hideMenu the action handlers call.
                            TouchTracker.getInstance().onScrolled(recyclerView, dx, dy);
                        }
                    });
                    recyclerView.setItemAnimator(new NotificationItemAnimator());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The failure path shows the retry button again before any message, so the user
                // can start retryLoad.
                setFabVisibility(View.VISIBLE);
                swipeRefresh.setRefreshing(false);
                if (error != null) {
                    if (error.networkResponse != null) {
                        String json;
                        try {
                            json = new String(error.networkResponse.data, "utf-8");
                            JSONObject jsonObject = new JSONObject(json);
                            if (jsonObject.getBoolean("error")) {
                                onValue(jsonObject.getString("message"));
                            }
                        } catch (JSONException e) {

                        } catch (UnsupportedEncodingException e1) {

                        }
                    } else {
                        if (error instanceof NetworkError) {
                            onValue("Network issue");
                        } else if (error instanceof ServerError) {
                            onValue("Something went wrong");
                        } else if (error instanceof AuthFailureError) {
                            onValue("Authentication Failure");
                        } else if (error instanceof ParseError) {
                            onValue("Something went wrong");
                        } else if (error instanceof NoConnectionError) {
                            onValue("No internet connection");
                        } else if (error instanceof TimeoutError) {
                            onValue("Timeout");
                        }
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                return headers;
            }

            @Override
            protected VolleyError parseNetworkError(VolleyError volleyError) {
                return super.parseNetworkError(volleyError);
            }

            // Overrides Volley's caching: whatever the server's cache headers say, the response is
            // stored with a soft TTL of 3 minutes (180 000 ms) and a hard TTL of 24 hours (86 400
            // 000 ms). Inside the soft TTL, Volley answers from the cache alone. Between the two
            // TTLs it delivers the cached copy and then refetches, so onResponse can run twice.
            // After the hard TTL it goes to the network.
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                try {
                    Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);
                    // parseCacheHeaders returns null when the server forbids caching, for example
                    // with no-cache; a fresh entry is built so the response is cached anyway.
                    if (cacheEntry == null) {
                        cacheEntry = new Cache.Entry();
                    }
                    final long cacheHitButRefreshed = 3 * 60 * 1000;
                    final long cacheExpired = 24 * 60 * 60 * 1000;
                    long now = System.currentTimeMillis();
                    final long softExpire = now + cacheHitButRefreshed;
                    final long ttl = now + cacheExpired;
                    cacheEntry.data = response.data;
                    cacheEntry.softTtl = softExpire;
                    cacheEntry.ttl = ttl;
                    String headerValue;
                    // Date and Last-Modified are copied into the entry so that a refetch of a
                    // soft-expired entry can send If-Modified-Since.
                    headerValue = response.headers.get("Date");
                    if (headerValue != null) {
                        cacheEntry.serverDate = HttpHeaderParser.parseDateAsEpoch(headerValue);
                    }
                    headerValue = response.headers.get("Last-Modified");
                    if (headerValue != null) {
                        cacheEntry.lastModified = HttpHeaderParser.parseDateAsEpoch(headerValue);
                    }
                    cacheEntry.responseHeaders = response.headers;
                    // The charset comes from the Content-Type header. A bad charset name or a
                    // non-JSON body becomes a ParseError, which carries no networkResponse, so the
                    // error listener reaches its ParseError branch and shows "Something went
                    // wrong".
                    final String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                    return Response.success(new JSONObject(jsonString), cacheEntry);
                } catch (UnsupportedEncodingException | JSONException e) {
                    return Response.error(new ParseError(e));
                }
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2.0f));
        MyApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * Loads one more page and appends it to the current adapter. page is incremented before the
     * request is queued and set back when the request fails, so a retry loads the same page.
     */
    private void loadNextPage(String url) {
        swipeRefresh.setRefreshing(true);
        page++;
        setFabVisibility(View.GONE);
        request = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                swipeRefresh.setRefreshing(false);
                try {
                    // Parsed into a local list that shadows the posts field and appended with
                    // adapter.addItems. An exception here is only printed, and page is not rolled
                    // back, since only the error listener decrements it.
                    List<Listing> posts = parseMorePosts(response);
                    adapter.addItems(posts);
                    recyclerView.setItemAnimator(new NotificationItemAnimator());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // For example, loadPage(3) sets page to 3, the increment above makes it 4, and a
                // failure here returns it to 3.
                page--;
                setFabVisibility(View.VISIBLE);
                swipeRefresh.setRefreshing(false);
                if (error != null) {
                    if (error.networkResponse != null) {
                        String json;
                        try {
                            json = new String(error.networkResponse.data, "utf-8");
                            JSONObject jsonObject = new JSONObject(json);
                            if (jsonObject.getBoolean("error")) {
                                onValue(jsonObject.getString("message"));
                            }
                        } catch (JSONException e) {

                        } catch (UnsupportedEncodingException e1) {
                        }
                    } else {
                        if (error instanceof NetworkError) {
                            onValue("Network issue");
                        } else if (error instanceof ServerError) {
                            onValue("Something went wrong");
                        } else if (error instanceof AuthFailureError) {
                            onValue("Authentication Failure");
                        } else if (error instanceof ParseError) {
                            onValue("Something went wrong");
                        } else if (error instanceof NoConnectionError) {
                            onValue("No internet connection");
                        } else if (error instanceof TimeoutError) {
                            onValue("Timeout");
                        }
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                return headers;
            }

            @Override
            protected VolleyError parseNetworkError(VolleyError volleyError) {
                return super.parseNetworkError(volleyError);
            }

            // Same cache rules as in loadFeed: 3-minute soft TTL and 24-hour hard TTL. Each page
            // URL is a separate GET and is cached under its own key.
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                try {
                    Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);

                    if (cacheEntry == null) {
                        cacheEntry = new Cache.Entry();
                    }
                    final long cacheHitButRefreshed = 3 * 60 * 1000;
                    final long cacheExpired = 24 * 60 * 60 * 1000;
                    long now = System.currentTimeMillis();
                    final long softExpire = now + cacheHitButRefreshed;
                    final long ttl = now + cacheExpired;
                    cacheEntry.data = response.data;
                    cacheEntry.softTtl = softExpire;
                    cacheEntry.ttl = ttl;
                    String headerValue;
                    headerValue = response.headers.get("Date");
                    if (headerValue != null) {
                        cacheEntry.serverDate = HttpHeaderParser.parseDateAsEpoch(headerValue);
                    }
                    headerValue = response.headers.get("Last-Modified");
                    if (headerValue != null) {
                        cacheEntry.lastModified = HttpHeaderParser.parseDateAsEpoch(headerValue);
                    }

                    cacheEntry.responseHeaders = response.headers;
                    final String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                    return Response.success(new JSONObject(jsonString), cacheEntry);
                } catch (UnsupportedEncodingException | JSONException e) {
                    return Response.error(new ParseError(e));
                }
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2.0f));
        MyApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * Returns false when the fragment has no activity as well as when no network is connected;
     * isConnected only reports that a link exists, not that the server can be reached.
     */
    private boolean isNetworkAvailable() {
        if (getActivity() != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }
        return false;
    }

    /**
     * Sends a local broadcast on the shared "LocalBroadcast" action with message "postDeleted" and
     * the id under "post_id"; the parameter named message holds the post id.
     */
    private void broadcastPostDeleted(String message) {
        Intent intent = new Intent("LocalBroadcast");
        intent.putExtra("message", "postDeleted");
        intent.putExtra("post_id", message);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Reacts to local broadcasts on "LocalBroadcast". The "message" extra selects one of three
     * actions: reload after a profile or post edit, drop a deleted post, or refresh a commented
     * post's count. The separate "message_list" extra is checked afterwards on its own, so one
     * intent can also trigger a like refresh.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            String messageList = intent.getStringExtra("message_list");
            if (message.equals("editProfile") || message.equals("editPhoto") || message.equals("postEdit")) {
                // listUrl is rebuilt from the current user's username, replacing the url argument,
                // so from this point the first page and later pages come from that user's posts
                // endpoint. page is not reset here.
                userId = MyApplication.getInstance().getHelper().getUser().getUsername();
                listUrl = "https://www.wordnest.example/api/v1/users/_ID_/posts".replace("_ID_", userId);
                // When offline, nothing is reloaded and no message is shown.
                if (isNetworkAvailable()) {
                    // A reload asks the server again: the cached list may hold posts edited or
                    // deleted since.
                    MyApplication.getInstance().removeCachedGet(listUrl + "?view=list");
                    loadFeed(listUrl + "?view=list");
                }
            } else if (message.equals("postDeletedUserPost")) {
                // Removes the row by id without any request; a null adapter means nothing is
                // loaded yet, so there is nothing to remove.
                String id = intent.getStringExtra("post_id");
                if (adapter != null) {
                    adapter.removeById(Integer.valueOf(id));
                    adapter.notifyDataSetChanged();
                }
            } else if (message.equals("postComment")) {
                String id = intent.getStringExtra("post_id");
                if (isNetworkAvailable()) {
                    MyApplication.getInstance().cancelPendingRequests("USER_POST_LIST");
                    refreshCommentCount("https://www.wordnest.example/api/v1/posts/_ID_".replace("_ID_", id), id);
                }
            }
            if (messageList != null) {
                if (messageList.equals("postLikeList")) {
                    String id = intent.getStringExtra("post_id");
                    if (isNetworkAvailable()) {
                        MyApplication.getInstance().cancelPendingRequests("USER_POST_LIST");
                        refreshLikes("https://www.wordnest.example/api/v1/posts/_ID_".replace("_ID_", id), id);
                    }
                }
            }
        }
    };

    /**
     * Takes View.VISIBLE, View.GONE or View.INVISIBLE; the button is the retry control that
     * onCreateView wires to retryLoad.
     */
    public void setFabVisibility(int mode){
        fab.setVisibility(mode);
    }

    /**
     * Entry point for the endless scroll listener and retryLoad. The URL is built with the page
     * number given, and loadNextPage then increments the field. When offline, page stays at the
     * requested number, the retry button is shown and a message is sent.
     */
    public void loadPage(int page){
        this.page = page;
        if (isNetworkAvailable()) {
            loadNextPage(listUrl + "?page="+page+"&view=list");
        } else {
            setFabVisibility(View.VISIBLE);
            onValue("No internet connection");
        }
    }

    /**
     * The result is a watermark overlay, not a blur: the watermark library draws bitmapBlur over
     * bitmapSquare at the left edge, with a size setting of 0.25, near the bottom. The Y position
     * is 1 − 70/height, which puts the overlay's position 70 pixels above the bottom edge; for
     * example, a 1000-pixel-high image gives 0.93. A height of 70 or less gives 0 or a negative
     * value.
     */
    public Bitmap applyBlur(Bitmap bitmapSquare, Bitmap bitmapBlur) {
        float scalePhoto = 1F - (70F / bitmapSquare.getHeight());
        com.watermark.androidwm_light.bean.WatermarkImage blurBuilder = new com.watermark.androidwm_light.bean.WatermarkImage(bitmapBlur)
                .setPositionX(0.0)
                .setPositionY(scalePhoto)
                .setImageAlpha(500)
                .setSize(1.0 / 4.0);
        return com.watermark.androidwm_light.WatermarkBuilder
                .create(getActivity(), bitmapSquare)
                .loadWatermarkImage(blurBuilder)
                .getWatermark()
                .getOutputImage();
    }

    /**
     * Renders a view into a new ARGB_8888 bitmap of its current size. The canvas is first filled
     * with a translucent tint (alpha 100, RGB 225, 225, 255), so transparent parts of the view
     * come out tinted. A view that has not been laid out has a width or height of 0, and
     * createBitmap then throws IllegalArgumentException.
     */
    public Bitmap captureView(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawARGB(100, 225, 225, 255);
        v.draw(c);
        return b;
    }

    @Override
    public void onPostAction(final int id, int action) {
            TouchTracker.getInstance().hideMenu();
            if (isNetworkAvailable()) {
                if (action == 1) {
                    showDeleteDialog(id);
                } else {
                    Intent i = new Intent(getActivity(), ReportActivity.class);
                    i.putExtra("post_id", String.valueOf(id));
                    startActivity(i);
                }
            } else {
                onValue("No internet connection");
            }
    }

    @Override
    public void onEditPost(int position, final ViewGroup subject) {
        TouchTracker.getInstance().hideMenu();
        final Listing listItem = adapter.getItemById(position);
        if (listItem.getReposted().equals("true")) {
            onValue("Reposted post cannot be edited");
        } else {
            String saveTitle = null;
            String savedText = null;
            String backgroundImageUrl = null;
            if (listItem != null) {
                saveTitle = listItem.getTitle();
                savedText = listItem.getBody();
                listItem.getOwner().getUsername();
                backgroundImageUrl = listItem.getCaption();
            }
            // Each putString is followed by a synchronous commit, so all three values are on disk
            // before the edit activity starts and reads them. escapeHtml4 turns, for example, <b>
            // into &lt;b&gt; and returns null for null, and putString with null removes the key.
            prefsEditor.putString("title", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(saveTitle));
            prefsEditor.commit();
            prefsEditor.putString("body", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(savedText));
            prefsEditor.commit();
            prefsEditor.putString("caption", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(backgroundImageUrl));
            prefsEditor.commit();
            Intent i = new Intent(getActivity(), NewPostActivityEdit.class);
            // Numeric styling values are sent as strings, so a text size of 18 becomes "18";
            // background_image_id and language are sent as stored.
            i.putExtra("post_id", String.valueOf(listItem.getPostId()));
            i.putExtra("text_color", String.valueOf(listItem.getTextColor()));
            i.putExtra("bg_color", String.valueOf(listItem.getBgColor()));
            i.putExtra("text_size", String.valueOf(listItem.getTextSize()));
            i.putExtra("text_align", String.valueOf(listItem.getTextAlign()));
            i.putExtra("font_type", String.valueOf(listItem.getTextFont()));
            i.putExtra("background_image_url", String.valueOf(listItem.getBackgroundImageUrl()));
            i.putExtra("background_image_id", listItem.getBackgroundImageId());
            i.putExtra("text_bg_color", String.valueOf(listItem.getTextBgColor()));
            i.putExtra("language", listItem.getLanguage());
            i.putExtra("post_type", "EDIT");
            startActivity(i);
        }
    }

    /**
     * Writes the bitmap as a PNG into a folder under the external storage root, creating the
     * folder if needed, and never overwrites: an existing file with the same name gives "Image
     * already saved". The quality of 90 has no effect because PNG is lossless. After writing, a
     * media-scan broadcast makes the file visible to gallery apps; before KitKat,
     * ACTION_MEDIA_MOUNTED rescans the whole storage. Any exception, such as a missing storage
     * permission, ends in the generic failure message.
     */
    public void saveImage(Bitmap finalBitmap, String fileName) {
        String status = "notStored";
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        File myDir = new File(root + "/Wordnest");
        if (!myDir.exists()) {
            myDir.mkdir();
        }
        File file = new File(myDir, fileName);
        if (!file.exists()) {
            try {
                FileOutputStream out = new FileOutputStream(file);
                finalBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                out.flush();
                out.close();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri contentUri = Uri.fromFile(file);
                    mediaScanIntent.setData(contentUri);
                    getActivity().sendBroadcast(mediaScanIntent);
                } else {
                    getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                }
                status = "success";
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (file.exists()) {
            status = "storedAlready";
        }
        // "success" maps to the saved message and "storedAlready" to the already-saved message;
        // "notStored", left in place after an exception, maps to the try-again message.
        onValue(status.equals("success") ? "Image saved" : status.equals("storedAlready") ? "Image already saved" : "Something went wrong. Please try again later.");
    }

    /**
     * Does the same capture as captureView, adds the selnezo drawable overlay with applyBlur, then
     * calls shareToApp with the platform key, which must be "whatsapp", "instagram" or "others" to
     * reach a share target.
     */
    public void shareViewAsImage(View v, String sharePlatform) {
        Bitmap sourceImage = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(sourceImage);
        c.drawARGB(100, 225, 225, 255);
        v.draw(c);
        Bitmap bitmapLayer2 = sourceImage;
        Bitmap bitmapLayer1 = applyBlur(bitmapLayer2, BitmapFactory.decodeResource(getResources(), R.drawable.selnezo));
        shareToApp(bitmapLayer1, sharePlatform);
    }

    @Override
    public void onValue(String v) {
        if (callback != null) {
            callback.onValue(v);
        }
    }

    @Override
    public void onRefresh() {
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Clears the rows at once, resets paging to 1 and, when online and listUrl is set, loads the
     * first page afresh. When offline, the retry button is shown, and the message is sent only
     * while the fragment is attached.
     */
    public void reloadFeed() {
        if (adapter != null) {
            adapter.clear();
        }
        page = 1;
        if (isNetworkAvailable()) {
            if (listUrl != null) {
                // A reload asks the server again: the cached list may hold posts edited or
                // deleted since.
                MyApplication.getInstance().removeCachedGet(listUrl + "?view=list");
                loadFeed(listUrl + "?view=list");
            }
        } else {
            setFabVisibility(View.VISIBLE);
            if (getActivity() != null) {
                onValue("No internet connection");
            }
        }
    }

    /**
     * Logs three analytics events (engagement and consumption with medium "like", and a plain
     * "like") before sending the like.
     */
    public void onLikeClicked(int id) {
        Bundle engagementBundle = new Bundle();
        engagementBundle.putString("medium", "like");
        analytics.logEvent("engagement", engagementBundle);
        Bundle bundle = new Bundle();
        bundle.putString("medium", "like");
        analytics.logEvent("consumption", bundle);
        Bundle bundle0 = new Bundle();
        analytics.logEvent("like", bundle0);
        MyApplication.getInstance().cancelPendingRequests("LIKE");
        sendLike("https://www.wordnest.example/api/v1/posts/_ID_/like".replace("_ID_", String.valueOf(id)), String.valueOf(id));
    }

    @Override
    public void onRepostClick(int id, final ViewGroup subject) {
        TouchTracker.getInstance().hideMenu();
        Listing data = adapter.getItemById(id);
        // The id sent to the server is the item's getPostId value, not the adapter id passed in.
        String postId = String.valueOf(data.getPostId());
        showRepostDialog(postId);
    }

    /**
     * Writes the image to images/image.png in the app cache, replacing any earlier file, then
     * dispatches on type. shareToWhatsapp, shareToInstagram and shareGeneric all read that same
     * file through the FileProvider, so it has to be written before they run. An unknown type
     * writes the file and does nothing else, and a write failure shows a toast.
     */
    public void shareToApp(Bitmap image, String type) {
        boolean success = false;
        try {
            File cachePath = new File(getActivity().getCacheDir(), "images");
            cachePath.mkdirs();
            FileOutputStream stream = new FileOutputStream(cachePath + "/image.png");
            image.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.close();
            success = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (success) {
            switch (type) {
                case "whatsapp":
                    shareToWhatsapp();
                    break;
                case "instagram":
                    shareToInstagram();
                    break;
                case "others":
                    shareGeneric();
                    break;
            }
        } else {
            Toast.makeText(getActivity(), "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Confirmation before deletePost. requestWindowFeature(1) is Window.FEATURE_NO_TITLE and has
     * to be called before setContentView. The network is checked again on accept, since the dialog
     * can stay open while the connection drops.
     */
    public void showDeleteDialog(final int id){
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(1);
        dialog.setContentView(R.layout.view_dialog_delete);
        Button btnAccept = (Button) dialog.findViewById(R.id.btnAccept);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (isNetworkAvailable()) {
                    deletePost("https://www.wordnest.example/api/v1/posts/_ID_".replace("_ID_", String.valueOf(id)), String.valueOf(id));
                } else {
                    onValue("No internet connection");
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

    @Override
    public void onBoostClick(int id, final ViewGroup subject) {
        TouchTracker.getInstance().hideMenu();
        Listing data = adapter.getItemById(id);
        String postId = String.valueOf(data.getPostId());
        showBoostDialog(postId);
    }

    @Override
    public void onSearchClick(int id, final ViewGroup subject) {
        TouchTracker.getInstance().hideMenu();
        Listing listItem = adapter.getItemById(id);
        String title = null;
        String subtitle = null;
        if (listItem != null) {
            title = listItem.getTitle();
            subtitle = listItem.getBody();
        }
        try {
            if (title !=null && subtitle != null) {
                if (title.equals("none")) {
                    title = subtitle;
                } else if (!subtitle.equals("none")) {
                    title = title.concat(" ").concat(subtitle);
                }
            } else {
                title = "";
            }
            if (title!=null) {
                Uri uri = Uri.parse("http://www.google.com/#q="+Uri.encode(title));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        } catch (Exception e) {

        }
    }

    /**
     * POSTs a boost nomination and reports the result through onValue: success 1 gives the
     * nominated message, any other success value or a JSON problem gives the generic one, and
     * error true shows the server's message. It shares the "SEND_POST" tag with repostPost and
     * cancels that tag before queuing, so the two form one cancellation group.
     */
    public void boostPost(String id){
        MyApplication.getInstance().cancelPendingRequests("SEND_POST");
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://www.wordnest.example/api/v1/posts/_ID_/boost".replace("_ID_", id), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    boolean error = response.getBoolean("error");
                    if (!error) {
                        int success = Integer.parseInt(response.getString("success"));
                        if (success == 1) {
                            onValue("Post successfully nominated!");
                        } else {
                            onValue("Something went wrong");
                        }
                    } else {
                        onValue(response.getString("message"));
                    }
                } catch (JSONException e) {
                    onValue("Something went wrong");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null) {
                    if (error.networkResponse != null) {
                        String json;
                        try {
                            json = new String(error.networkResponse.data, "utf-8");
                            JSONObject jsonObject = new JSONObject(json);
                            if (jsonObject.getBoolean("error")) {
                                onValue(jsonObject.getString("message"));
                            }
                        } catch (JSONException e) {
                        } catch (UnsupportedEncodingException e1) {

                        }
                    } else {
                        if (error instanceof NetworkError) {
                            onValue("Network issue");
                        } else if (error instanceof ServerError) {
                            onValue("Something went wrong");
                        } else if (error instanceof AuthFailureError) {
                            onValue("Authentication Failure");
                        } else if (error instanceof ParseError) {
                            onValue("Something went wrong");
                        } else if (error instanceof NoConnectionError) {
                            onValue("No internet connection");
                        } else if (error instanceof TimeoutError) {
                            onValue("Timeout");
                        }
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }
        };
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2.0f));
        jsonObjectRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(jsonObjectRequest, "SEND_POST");
    }
    /**
     * Captures the list container, adds the overlay and gives the bitmap directly to the
     * ShareDialog as a photo; unlike the other targets, it does not use the cache file. The result
     * comes back through onActivityResult.
     */
    public void shareToFacebook() {
        Bitmap icon = captureView(feedContainer);
        Bitmap bitmapOverlay = icon;
        Bitmap bitmapSelnezo = applyBlur(bitmapOverlay, BitmapFactory.decodeResource(getResources(), R.drawable.selnezo));
        SharePhoto sharePhoto = new SharePhoto.Builder().setBitmap(bitmapSelnezo).build();
        SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(sharePhoto).build();
        shareDialog.show(content);
    }

    /**
     * Mirrors boostPost for the repostings endpoint, with its own success text and the same
     * "SEND_POST" tag.
     */
    public void repostPost(String id){
        MyApplication.getInstance().cancelPendingRequests("SEND_POST");
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://www.wordnest.example/api/v1/posts/_ID_/repostings".replace("_ID_", id), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (!response.getBoolean("error")) {
                        int success = Integer.parseInt(response.getString("success"));
                        if (success == 1) {
                            onValue("Post successfully reposted!");
                        } else {
                            onValue("Something went wrong");
                        }
                    } else {
                        onValue(response.getString("message"));
                    }
                } catch (JSONException e) {
                    onValue("Something went wrong");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null) {
                    if (error.networkResponse != null) {
                        String json;
                        try {
                            json = new String(error.networkResponse.data, "utf-8");
                            JSONObject jsonObject = new JSONObject(json);
                            if (jsonObject.getBoolean("error")) {
                                onValue(jsonObject.getString("message"));
                            }
                        } catch (JSONException e) {

                        } catch (UnsupportedEncodingException e1) {
                        }
                    } else {
                        if (error instanceof NetworkError) {
                            onValue("Network issue");
                        } else if (error instanceof ServerError) {
                            onValue("Something went wrong");
                        } else if (error instanceof AuthFailureError) {
                            onValue("Authentication Failure");
                        } else if (error instanceof ParseError) {
                            onValue("Something went wrong");
                        } else if (error instanceof NoConnectionError) {
                            onValue("No internet connection");
                        } else if (error instanceof TimeoutError) {
                            onValue("Timeout");
                        }
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }
        };
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2.0f));
        jsonObjectRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(jsonObjectRequest, "SEND_POST");
    }

    /**
     * Whether the app is installed is judged by getLaunchIntentForPackage returning non-null; if
     * it is not, the store listing opens instead. Otherwise the cached image written by shareToApp
     * is sent, with a promotional text, to that package only. FLAG_GRANT_READ_URI_PERMISSION lets
     * the receiving app read the FileProvider URI, whose authority must match the provider
     * declared for the app.
     */
    public void shareToWhatsapp() {
        boolean isAppInstalled = true;
        Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage("com.whatsapp");
        if (intent == null) {
            isAppInstalled = false;
        }
        if (isAppInstalled) {
            File folder = new File(getActivity().getCacheDir(), "images");
            File newFile = new File(folder, "image.png");
            Uri uri = FileProvider.getUriForFile(getActivity(),"io.mi.ra.kee.fileprovider", newFile);
            if (uri != null) {
                intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                String caption = authorName+ " on Wordnest app.\n\n";
                intent.putExtra(Intent.EXTRA_TEXT, caption + "Join Wordnest - the most exciting social network for writers, readers and poets. \n\nDownload Wordnest and start writing : \n\n https://play.google.com/store/apps/details?id=io.mi.ra.kee&hl=en");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The MIME type comes from the content resolver for the FileProvider URI, which
                // derives it from the .png file name.
                intent.setDataAndType(uri, getActivity().getContentResolver().getType(uri));
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.setPackage("com.whatsapp");
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "Something went wrong. Please try again later.", Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setData(Uri.parse("market://details?id=com.whatsapp"));
            startActivity(i);
        }
    }

    /**
     * Puts the caption text plus a platform-specific follow line on the clipboard, ready to paste
     * into the target app. "Facebook", "Whatsapp" and "Others" add a follow line with the user's
     * username and hashtags, and "Instagram" uses its own longer hashtag set. A null or empty post
     * gives an empty caption, so the clip then starts with the newline.
     */
    public void copyCaption(String platform, String post){
        String hashTags = null;
        String message = "\nFollow my writings on www.wordnest.example/";
        switch (platform) {
            case "Facebook":
                hashTags = message + MyApplication.getInstance().getHelper().getUser().getUsername() + " #wordnest @Wordnest";
                break;

            case "Instagram":
                hashTags = "\nFollow @" + MyApplication.getInstance().getHelper().getUser().getUsername() + " on @wordnestapp\n\n#wordnest #poems #poetry  #writersnetwork #quotes #quote #writersofinstagram #stories #ttt #quoteoftheday #writersofig #writersofwordnest  #wordporn #writing #writer ";
                break;
            case "Whatsapp":
                hashTags = message + MyApplication.getInstance().getHelper().getUser().getUsername() + " #wordnest ";
                break;
            case "Others":
                hashTags = message + MyApplication.getInstance().getHelper().getUser().getUsername() + " #wordnest ";
                break;
            default:
                hashTags = null;
        }
        String caption = "";
        if (post != null) {
            if (!post.isEmpty()){
                caption = post;
            }
        }
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager)getActivity().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        android.content.ClipData clip = android.content.ClipData.newPlainText("Caption : ", caption + "\n" + hashTags);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Retry button handler. When page is 1 the whole list is reloaded; otherwise loadPage repeats
     * the current page number. For example, after page 3 fails, page is 3 and the retry requests
     * page 3; after page 3 succeeds, page is 4.
     */
    public void retryLoad() {
        if (isNetworkAvailable()) {
            setFabVisibility(View.GONE);
            if (page == 1) {
                reloadFeed();
            } else {
                loadPage(page);
            }
        } else {
            setFabVisibility(View.VISIBLE);
            onValue("No internet connection");
        }
    }

    /**
     * Created in onCreateView; the like, repost, boost and share handlers log events to it.
     */
    FirebaseAnalytics analytics;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is initialised before CallbackManager and ShareDialog are created from it.
        FacebookSdk.sdkInitialize(getActivity());
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(getActivity());
        analytics = FirebaseAnalytics.getInstance(getActivity());
        currentFragment = this;
        View view = inflater.inflate(R.layout.activity_list_view_post_explore, container, false);
        fab = (FloatingActionButton)view.findViewById(R.id.fab);
        // Repost setting: "1" enables it, "0" or null disables it, and any other string leaves
        // repostEnabled unchanged (false for a new fragment).
        if (MyApplication.getInstance().getHelper().getRepostSetting()!=null) {
            if (MyApplication.getInstance().getHelper().getRepostSetting().equals("1")) {
                repostEnabled = true;
            } else if (MyApplication.getInstance().getHelper().getRepostSetting().equals("0")) {
                repostEnabled = false;
            }
        } else {
            repostEnabled = false;
        }
        authToken = MyApplication.getInstance().getHelper().getUser().getAuthToken();
        userName = MyApplication.getInstance().getHelper().getUser().getUsername();
        // getArguments() is null unless the fragment was created through newInstance.
        listUrl = getArguments().getString("url");
        tag = getArguments().getString("tag");
        prefs = getActivity().getSharedPreferences("SELNEZO", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        recyclerView = (RecyclerView)view.findViewById(R.id.rvFeed);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        // EndlessScrollListener decides when the end of the list is near and which page number to
        // pass, and loadPage uses that number as given.
        recyclerView.addOnScrollListener(new EndlessScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                loadPage(page);
            }
        });
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);
        // Posting to the view's queue runs the first load after the view is attached, so the
        // spinner set here can show; calling setRefreshing before the layout is measured may not
        // display it.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                if (isNetworkAvailable()){
                    swipeRefresh.setRefreshing(true);
                    loadFeed(listUrl + "?view=list");
                } else {
                    swipeRefresh.setRefreshing(false);
                    onValue("No internet connection");
                    setFabVisibility(View.VISIBLE);
                }
            }
        });
        swipeRefresh.setColorSchemeResources(R.color.style_color_primary);
        // Pull-to-refresh is turned off, so the layout serves only as a progress indicator that
        // code starts and stops.
        swipeRefresh.setEnabled(false);
        // Registered on the same action that broadcastPostDeleted sends on; the receiver has no
        // branch for that "postDeleted" message.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageReceiver, new IntentFilter("LocalBroadcast"));
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                retryLoad();
            }
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            callback = (ValueCallback) context;
        } catch (ClassCastException e) {

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);
        MyApplication.getInstance().cancelPendingRequests(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        MyApplication.getInstance().cancelPendingRequests(getActivity());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case permissionRequestCode:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onValue("Permission granted");
                    showShareDialog(pendingUrl);
                } else {
                    onValue("Permission denied");
                }
                break;
        }
    }

    public void shareToInstagram() {
        boolean isAppInstalled = true;
        PackageManager pm = getActivity().getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage("com.instagram.android");
        if (intent == null) {
            isAppInstalled = false;
        }
        if (isAppInstalled) {
            File folder = new File(getActivity().getCacheDir(), "images");
            File newFile = new File(folder, "image.png");
            Uri uri = FileProvider.getUriForFile(getActivity(),"io.mi.ra.kee.fileprovider", newFile);
            if (uri != null) {
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.setType("image/*");
                String caption = authorName + " on Wordnest app.\n\n";
                share.putExtra(Intent.EXTRA_STREAM, uri);
                try {
                    startActivity(Intent.createChooser(share, "Share to"));
                } catch (Exception e) {

                }
            }
        } else {
            Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=com.instagram.android"));
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(goToMarket);
        }
    }

    /**
     * Share menu for the captured list view. Opening it logs a share event. Each choice dismisses
     * the dialog, renders and shares or saves the image, and logs a share event with its medium;
     * the app choices also copy a caption first. postId is passed to copyCaption, which copies it
     * as the caption text.
     */
    public void showShareDialog(final String postId) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(1);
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
                copyCaption("Facebook", postId);
                shareToFacebook();
                Bundle bundle = new Bundle();
                bundle.putString("medium", "facebook");
                bundle.putString("content_type", "image");
                analytics.logEvent("share", bundle);
            }
        });
        ImageButton btnInstagram = (ImageButton)dialog.findViewById(R.id.btnInstagram);
        btnInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                copyCaption("Instagram", postId);
                shareViewAsImage(feedContainer, "instagram");
                Bundle bundle = new Bundle();
                bundle.putString("medium", "instagram");
                bundle.putString("content_type", "image");
                analytics.logEvent("share", bundle);
            }
        });
        // The variable named btnSnapchat is bound to the btnWhatsapp view and shares to WhatsApp.
        ImageButton btnSnapchat = (ImageButton)dialog.findViewById(R.id.btnWhatsapp);
        btnSnapchat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                copyCaption("Whatsapp", postId);
                shareViewAsImage(feedContainer, "whatsapp");
                Bundle bundle = new Bundle();
                bundle.putString("medium", "whatsapp");
                bundle.putString("content_type", "image");
                analytics.logEvent("share", bundle);
            }
        });
        LinearLayout layoutSaveImage = (LinearLayout)dialog.findViewById(R.id.layoutSaveImage);
        layoutSaveImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Saving to the gallery copies no caption: the image is captured, overlaid and
                // passed to saveImage, which will not overwrite a file of the same name.
                Bitmap sourceImage = captureView(feedContainer);
                Bitmap bitmapLayer1 = sourceImage;
                Bitmap bitmapLayer2 = applyBlur(bitmapLayer1, BitmapFactory.decodeResource(getResources(), R.drawable.selnezo));
                saveImage(bitmapLayer2, "Image-" + postTitle + ".png");
                Bundle bundle = new Bundle();
                bundle.putString("medium", "image_gallery");
                bundle.putString("content_type", "image");
                analytics.logEvent("share", bundle);
            }
        });
        LinearLayout layoutOthers = (LinearLayout)dialog.findViewById(R.id.layout_others);
        layoutOthers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                copyCaption("Others", postId);
                shareViewAsImage(feedContainer, "others");
                Bundle bundle = new Bundle();
                bundle.putString("medium", "others");
                bundle.putString("content_type", "image");
                analytics.logEvent("share", bundle);
            }
        });
        dialog.show();
    }

    /**
     * System chooser with the cached image and a promotional text, for any app that accepts
     * ACTION_SEND; the URI read grant and MIME lookup work as in shareToWhatsapp.
     */
    public void shareGeneric() {
        File dir = new File(getActivity().getCacheDir(), "images");
        File newDir = new File(dir, "image.png");
        Uri theImageURI = FileProvider.getUriForFile(getActivity(),"io.mi.ra.kee.fileprovider", newDir);
        if (theImageURI != null) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            String caption = authorName+ " on Wordnest app.\n\n";
            sendIntent.putExtra(Intent.EXTRA_TEXT, caption + "Join Wordnest - a community for writers, readers and poets. Download the android app today : \n\n https://play.google.com/store/apps/details?id=io.mi.ra.kee&hl=en");
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sendIntent.setDataAndType(theImageURI, getActivity().getContentResolver().getType(theImageURI));
            sendIntent.putExtra(Intent.EXTRA_STREAM, theImageURI);
            try {
                startActivity(Intent.createChooser(sendIntent, "Share via"));
            } catch (Exception e) {
                Toast.makeText(getActivity(), "Something went wrong. Please try again later.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Reuses the logout_dialog layout and writes the repost explanation into its btnGallery text
     * view. Accepting logs engagement, consumption and repost events, then calls repostPost;
     * rejecting only dismisses.
     */
    public void showRepostDialog(final String postId){
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(1);
        dialog.setContentView(R.layout.logout_dialog);
        TextView btnGallery = (TextView)dialog.findViewById(R.id.btnGallery);
        String message = "Recommend this post to your followers?\n\nRepost it. It'll go on your profile and will be shared with your followers";
        btnGallery.setText(message);
        Button btnAccept = (Button)dialog.findViewById(R.id.btnAccept);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Bundle engagementBundle = new Bundle();
                engagementBundle.putString("medium", "repost");
                analytics.logEvent("engagement", engagementBundle);
                Bundle bundle = new Bundle();
                bundle.putString("medium", "repost");
                analytics.logEvent("consumption", bundle);
                Bundle bundle0 = new Bundle();
                analytics.logEvent("repost", bundle0);
                repostPost(postId);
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
     * Same layout and pattern as showRepostDialog; on accept, the boost request is queued before
     * the single "boost" event is logged.
     */
    public void showBoostDialog(final String postId){
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(1);
        dialog.setContentView(R.layout.logout_dialog);
        TextView btnGallery = (TextView)dialog.findViewById(R.id.btnGallery);
        String message = "You can nominate your post to be considered for reposting by community veterans.\n\nReposting is not guaranteed. Be sure to write original content and strive to reach more readers.";
        btnGallery.setText(message);
        Button btnAccept = (Button)dialog.findViewById(R.id.btnAccept);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                boostPost(postId);
                Bundle bundle = new Bundle();
                analytics.logEvent("boost", bundle);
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
}
