/*
 * Shows a paged, scrollable list of posts read from the URL given in the fragment's arguments, and
 * carries out every per-post action the list offers: like, comment, share, edit, delete, repost,
 * boost, web search and report. onCreateView builds the RecyclerView and then posts a first
 * loadPosts call. That call builds a fresh FeedAdapter from parsePosts. Later pages flow from the
 * EndlessScrollListener through loadPage and loadMorePosts into parsePostsPage and
 * adapter.addItems. Local broadcasts on the "LocalBroadcast" action cause a reload, a row removal
 * or a single-post refetch. Several fields (page, maxId, pendingRequest, imageRoot, postId,
 * caption, postedBy, longPressPosition) are written by one step and read by a later one, so that
 * order of calls must hold.
 */
package io.selnezo.ui.fragment;

import android.app.Dialog;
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
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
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
import com.google.firebase.analytics.FirebaseAnalytics;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.CommentsActivity;
import io.mi.ra.kee.ui.activity.NewPostActivityEdit;
import io.mi.ra.kee.ui.activity.OtherUserProfile;
import io.mi.ra.kee.ui.activity.ReportActivity;
import io.mi.ra.kee.ui.activity.UsersListActivity;
import io.mi.ra.kee.ui.adapter.EndlessScrollListener;
import io.mi.ra.kee.ui.adapter.FeedAdapter;
import io.mi.ra.kee.ui.adapter.NotificationItemAnimator;
import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.helper.ValueCallback;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that acts as the refresh listener, the adapter's item-action listener and each post
 * view's listener, so every row callback lands in the methods below. The host activity may also
 * implement ValueCallback to display the messages this fragment emits.
 */
public class FeedFragment extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener, FeedAdapter.ItemActionListener, PostItemView.PostItemListener {

    /**
     * The URL is stored under the "url" argument key, and onCreateView reads it back into baseUrl.
     * Every list request appends its own query string to it, so the value should carry no query of
     * its own.
     */
    public static FeedFragment newInstance(String url) {
        FeedFragment f = new FeedFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        f.setArguments(args);
        return f;
    }

    /**
     * Retry button. It is hidden while a list request is in flight and shown again after a failure
     * or when no network is found; its click handler calls retryLoad.
     */
    private FloatingActionButton fab;

    /**
     * Sends "postLike" with message_list "none". This fragment's own receiver acts only on
     * message_list "postLikeList", so its own like or unlike broadcast does not make it refetch
     * the post.
     */
    private void broadcastPostLiked(String postId) {
        Intent intent = new Intent("LocalBroadcast");
        intent.putExtra("message", "postLike");
        intent.putExtra("message_list", "none");
        intent.putExtra("post_id", postId);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Here "posts" is read as a single object, not an array, because the endpoint returns one
     * post. The method returns null when the server flags an error, after showing the server's
     * message, so callers must handle null.
     */
    private String getCommentsCount(JSONObject response) throws JSONException {
        String postComments = null;
        if (!response.getBoolean("error")) {
            JSONObject item = response.optJSONObject("posts");
            postComments = item.optString("comments_count");
        } else {
            showMessage(response.getString("message"));
        }
        return postComments;
    }

    /**
     * Deletes a post on the server. On success the row removed locally is the one at
     * longPressPosition, which onMoreClicked recorded when the menu opened, not a row looked up by
     * postId. postId is used only for the follow-up broadcast to other screens.
     */
    private void deletePost(String url, String postId) {
        // pendingRequest is a single shared field that each request builder overwrites, so it only
        // ever refers to the most recently built request.
        pendingRequest = new JsonObjectRequest(Request.Method.DELETE, url, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject response) {
                try {
                    if (response != null) {
                        if (!response.getBoolean("error")) {
                            // optString returns an empty string when "success" is missing.
                            // parseInt then throws NumberFormatException, which the catch below
                            // prints, and no message is shown.
                            if (Integer.parseInt(response.optString("success")) == 1) {
                                showMessage("Post deleted");
                                adapter.removeAt(longPressPosition);
                                // The full-list notify follows the removal so that the visible
                                // rows match the adapter's data after the shift.
                                adapter.notifyDataSetChanged();
                                broadcastPostDeleted(postId);

                            }
                        } else {
                            showMessage(response.getString("message"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Each error listener in this class uses the same two-way scheme. When the server
                // sent a body, its JSON "message" is shown if "error" is true; bodies that do not
                // parse are ignored silently. Without a body, the Volley error subclass picks a
                // fixed text.
                if (error != null) {
                    if (error.networkResponse != null) {
                        try {
                            // The raw response bytes are decoded as UTF-8 before JSON parsing.
                            // UnsupportedEncodingException is only declared here, because every
                            // platform supports UTF-8.
                            String responseBody = new String(error.networkResponse.data, "utf-8");
                            JSONObject data = new JSONObject(responseBody);
                            boolean isError = data.getBoolean("error");
                            if (isError) {
                                showMessage(data.getString("message"));
                            }
                        } catch (JSONException e) {
                        } catch (UnsupportedEncodingException e) {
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

                HashMap<String, String> headers = new HashMap<String, String>();

                // Both header values are read from the application helper when Volley builds the
                // request, not when this method is called, so a token refreshed in between is
                // still picked up.
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());

                return headers;
            }
        };
        // Caching is turned off so Volley never answers from a stored copy. No retry policy is
        // set, so Volley's default applies to this DELETE.
        pendingRequest.setShouldCache(false);
        // Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(pendingRequest);

    }

    /**
     * Last request built by deletePost, fetchPostLikeState, fetchCommentsCount, loadPosts or
     * loadMorePosts. Each of those overwrites it.
     */
    private JsonObjectRequest pendingRequest;

    /**
     * Refetches one post and applies its like state and like count to the matching adapter row.
     * The "USER_POST_LIST" tag lets the receiver cancel an older fetch before starting a new one.
     */
    private void fetchPostLikeState(String url, String postId) {
        pendingRequest = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject response) {
                try {
                    if (response != null) {
                        updateLikeState(response, postId);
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
                            boolean isError = data.getBoolean("error");
                            if (isError) {
                                showMessage(data.getString("message"));
                            }
                        } catch (JSONException e) {
                        } catch (UnsupportedEncodingException e) {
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

                HashMap<String, String> headers = new HashMap<String, String>();

                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());

                return headers;
            }
        };
        // Volley's DefaultRetryPolicy adds timeout × multiplier after each failure. The attempts
        // here get 5000 ms, then 5000 + 10000 = 15000 ms, then 15000 + 30000 = 45000 ms, which is
        // two retries after the first try.
        pendingRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2.0f));
        pendingRequest.setShouldCache(false);
        // Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(pendingRequest, "USER_POST_LIST");

    }

    /**
     * Stores is_liked and likes_count in the isLiked and likesCount fields and pushes both to the
     * adapter row whose post id matches. postId arrives as a string and is turned into an Integer
     * for the lookup.
     */
    private void updateLikeState(JSONObject response, String postId) throws JSONException {
        if (!response.getBoolean("error")) {
            JSONObject item = response.optJSONObject("posts");
            // A non-numeric or missing is_liked makes parseInt throw. The exception propagates to
            // fetchPostLikeState's catch, and the row is left unchanged.
            isLiked = Integer.parseInt(item.optString("is_liked"));
            likesCount = item.optString("likes_count");
            if (likesCount != null) {
                adapter.updateItemLikes(Integer.valueOf(postId), likesCount, isLiked);
                adapter.notifyDataSetChanged();
            }
        } else {
            showMessage(response.getString("message"));
        }
    }

    /**
     * Refetches one post after a comment broadcast and writes its comments_count into the matching
     * row's text. The request shares the "USER_POST_LIST" tag with fetchPostLikeState, so either
     * kind of fetch cancels the other.
     */
    private void fetchCommentsCount(String url, String postId) {
        pendingRequest = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);

            }

            public void handleResponse(JSONObject response) {
                try {
                    if (response != null) {
                        // commentsCount is a field, not a local variable, so the check below sees
                        // whatever this call, or an earlier one, stored there.
                        commentsCount = getCommentsCount(response);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (commentsCount != null) {
                    // adapter stays null until the first page has loaded, so a comment broadcast
                    // that arrives earlier is dropped here.
                    if (adapter != null) {
                        adapter.updateItemText(Integer.valueOf(postId), commentsCount
                        );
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
                            String responseBody = new String(error.networkResponse.data, "utf-8");
                            JSONObject data = new JSONObject(responseBody);
                            boolean isError = data.getBoolean("error");
                            if (isError) {
                                showMessage(data.getString("message"));
                            }
                        } catch (JSONException e) {
                        } catch (UnsupportedEncodingException e) {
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

                HashMap<String, String> headers = new HashMap<String, String>();

                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());

                return headers;
            }
        };
        pendingRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2.0f));
        pendingRequest.setShouldCache(false);
        // Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(pendingRequest, "USER_POST_LIST");

    }

    /**
     * Parser for pages after the first. It matches parsePosts field for field but leaves maxId
     * alone, so the anchor from the first page stays fixed for all later pages. It returns an
     * empty list when "error" is true or "success" is not 1.
     */
    private List<Listing> parsePostsPage(JSONObject response) throws JSONException {

        List<Listing> items = new ArrayList<>();
        if (!response.getBoolean("error")) {
            int status = Integer.parseInt(response.optString("success"));
            if (status == 1) {
                String title;
                String subtitle;
                String createdAt;
                // If the "posts" array is missing, optJSONArray returns null and the loop's
                // length() call throws. The caller's catch-all catches it and appends nothing.
                JSONArray posts = response.optJSONArray("posts");
                for (int i = 0; i < posts.length(); i++) {
                    String comments_count = posts.optJSONObject(i).optString("comments_count");
                    String comments_view_text = posts.optJSONObject(i).optString("comment_view_text");
                    String reposted = posts.optJSONObject(i).optString("reposted");
                    String language = posts.optJSONObject(i).optString("language");

                    // getJSONObject is used for "user", unlike the optString calls around it, so a
                    // post without a user object throws JSONException and aborts the whole page.
                    JSONObject user = posts.optJSONObject(i).getJSONObject("user");
                    String username = user.optString("username");
                    String user_photo = user.optString("photo");
                    String user_id = user.optString("user_id");

                    // user_id must be numeric. An empty string from optString makes parseInt throw
                    // and drops the page being parsed.
                    User u = new User(username, Integer.parseInt(user_id), user_photo);
                    title = posts.optJSONObject(i).optString("title");
                    subtitle = posts.optJSONObject(i).optString("body");
                    createdAt = posts.optJSONObject(i).optString("timestamp");
                    String postId = posts.optJSONObject(i).optString("post_id");
                    String caption = posts.optJSONObject(i).optString("caption");
                    String
                            text_color = posts.optJSONObject(i).optString("text_color");
                    String
                            bg_color = posts.optJSONObject(i).optString("bg_color");
                    String
                            isLiked = posts.optJSONObject(i).optString("is_liked");
                    String
                            likesCount = posts.optJSONObject(i).optString("likes_count");
                    String
                            shareCount = posts.optJSONObject(i).optString("reposts_count");
                    String txtAlign = posts.optJSONObject(i).optString("text_align");
                    String txtSize = posts.optJSONObject(i).optString("text_size");
                    String fontName = posts.optJSONObject(i).optString("text_font");
                    String bgUrl = posts.optJSONObject(i).optString("background_image_url");
                    String bgUrlName = posts.optJSONObject(i).optString("background_image_id");
                    String textBgColor = posts.optJSONObject(i).optString("text_bg_color");

                    // Every Integer.parseInt in this constructor call needs a numeric string. For
                    // example, a post with text_color "" throws NumberFormatException, and no
                    // listing from this response reaches the adapter.
                    Listing listing = new Listing(
                            title,
                            subtitle,
                            createdAt,
                            Integer.parseInt(postId),
                            caption,
                            comments_view_text,
                            u,
                            Integer.parseInt(text_color),
                            Integer.parseInt(bg_color),
                            Integer.parseInt(txtAlign),
                            Integer.parseInt(txtSize),
                            fontName,
                            Integer.parseInt(isLiked),
                            likesCount,
                            comments_count,
                            bgUrl,
                            bgUrlName);
                    // onEditPost refuses editing when the "reposted" flag equals "true".
                    listing.setReposted(reposted);
                    listing.setLanguage(language);
                    listing.setRepostsCount(shareCount);
                    // text_bg_color is kept as the listing's textBgColor, and onEditPost sends it back
                    // as the "text_bg_color" extra.
                    listing.setTextBgColor(Integer.parseInt(textBgColor));
                    items.add(listing);
                }
            }

        } else {
            showMessage(response.getString("message"));
        }

        return items;
    }

    /**
     * Parser for the first page. Besides building the listings, it records maxId from the first
     * post in the array, and loadPage sends that value as max_id on every later page request until
     * the next first-page load.
     */
    private List<Listing> parsePosts(JSONObject response) throws JSONException {

        List<Listing> items = new ArrayList<>();
        if (!response.getBoolean("error")) {
            int status = Integer.parseInt(response.optString("success"));
            if (status == 1) {
                String title;
                String subtitle;
                String createdAt;
                JSONArray posts = response.optJSONArray("posts");
                // The id of the first post becomes maxId. An empty array makes optJSONObject(0)
                // return null, so this line throws, and loadPosts catches it and builds the
                // adapter from whatever posts already held.
                maxId = Integer.parseInt(posts.optJSONObject(0).optString("post_id"));
                for (int i = 0; i < posts.length(); i++) {
                    String comments_count = posts.optJSONObject(i).optString("comments_count");
                    String comments_view_text = posts.optJSONObject(i).optString("comment_view_text");
                    String reposted = posts.optJSONObject(i).optString("reposted");
                    String language = posts.optJSONObject(i).optString("language");

                    JSONObject user = posts.optJSONObject(i).getJSONObject("user");
                    String username = user.optString("username");
                    String user_photo = user.optString("photo");
                    String user_id = user.optString("user_id");

                    User u = new User(username, Integer.parseInt(user_id), user_photo);
                    title = posts.optJSONObject(i).optString("title");
                    subtitle = posts.optJSONObject(i).optString("body");
                    createdAt = posts.optJSONObject(i).optString("timestamp");
                    String postId = posts.optJSONObject(i).optString("post_id");
                    String caption = posts.optJSONObject(i).optString("caption");
                    String
                            text_color = posts.optJSONObject(i).optString("text_color");
                    String
                            bg_color = posts.optJSONObject(i).optString("bg_color");
                    String
                            isLiked = posts.optJSONObject(i).optString("is_liked");
                    String
                            likesCount = posts.optJSONObject(i).optString("likes_count");
                    String
                            shareCount = posts.optJSONObject(i).optString("reposts_count");
                    String txtAlign = posts.optJSONObject(i).optString("text_align");
                    String txtSize = posts.optJSONObject(i).optString("text_size");
                    String fontName = posts.optJSONObject(i).optString("text_font");
                    String bgUrl = posts.optJSONObject(i).optString("background_image_url");
                    String bgUrlName = posts.optJSONObject(i).optString("background_image_id");
                    String textBgColor = posts.optJSONObject(i).optString("text_bg_color");

                    Listing listing = new Listing(
                            title,
                            subtitle,
                            createdAt,
                            Integer.parseInt(postId),
                            caption,
                            comments_view_text,
                            u,
                            Integer.parseInt(text_color),
                            Integer.parseInt(bg_color),
                            Integer.parseInt(txtAlign),
                            Integer.parseInt(txtSize),
                            fontName,
                            Integer.parseInt(isLiked),
                            likesCount,
                            comments_count,
                            bgUrl,
                            bgUrlName);
                    // onEditPost compares the "reposted" flag with "true" to block editing of reposts.
                    listing.setReposted(reposted);
                    listing.setLanguage(language);
                    listing.setRepostsCount(shareCount);
                    // The text background colour is stored as textBgColor and read back by
                    // onEditPost.
                    listing.setTextBgColor(Integer.parseInt(textBgColor));
                    items.add(listing);
                }
            }

        } else {
            showMessage(response.getString("message"));
        }

        return items;
    }

    /**
     * Loads the first page and replaces the adapter with a new FeedAdapter. Rows added earlier by
     * endless scrolling are discarded. The spinner is shown and the retry button hidden until the
     * response or error arrives.
     */
    private void loadPosts(String url) {
        refreshLayout.setRefreshing(true);
        setFabVisibility(View.GONE);
        pendingRequest = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);

            }

            public void handleResponse(JSONObject response) {
                // The spinner stops before parsing, so it clears even when parsePosts throws.
                refreshLayout.setRefreshing(false);
                try {
                    if (response != null) {
                        posts = parsePosts(response);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (posts != null) {
                    // A new adapter is built on every successful first-page load. This is the only
                    // place adapter is assigned, so row actions need this step to have run first.
                    adapter = new FeedAdapter(getActivity(), posts, FeedFragment.this);
                    adapter.setItemListener(FeedFragment.this);
                    recyclerView.setAdapter(adapter);
                    // setOnScrollListener fills RecyclerView's single legacy listener slot. It
                    // does not replace the EndlessScrollListener added through addOnScrollListener
                    // in onCreateView, so both receive scroll events.
                    recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                            TouchTracker.getInstance().onScrolled(recyclerView, dx, dy);
                        }
                    });
                    recyclerView.setItemAnimator(new NotificationItemAnimator());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The retry button is shown again and page is left as it was, which is 1 after
                // reloadPosts or the first load. retryLoad therefore repeats a whole-list load.
                setFabVisibility(View.VISIBLE);
                refreshLayout.setRefreshing(false);
                if (error != null) {
                    if (error.networkResponse != null) {
                        try {
                            String responseBody = new String(error.networkResponse.data, "utf-8");
                            JSONObject data = new JSONObject(responseBody);
                            boolean isError = data.getBoolean("error");
                            if (isError) {
                                showMessage(data.getString("message"));
                            }
                        } catch (JSONException e) {
                        } catch (UnsupportedEncodingException e) {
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

                HashMap<String, String> headers = new HashMap<String, String>();

                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());

                return headers;
            }
        };
        pendingRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2.0f));
        pendingRequest.setShouldCache(false);
        // Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(pendingRequest);

    }

    /**
     * Appends the next page to the existing adapter. It needs a prior successful loadPosts,
     * because adapter.addItems is called on the adapter that load created; if adapter is still
     * null, the call throws inside the try and is only printed.
     */
    private void loadMorePosts(String url) {
        refreshLayout.setRefreshing(true);
        // page is incremented after loadPage stored the listener's page, so it ends one above the
        // page being requested; the error listener steps it back for retryLoad.
        page++;
        setFabVisibility(View.GONE);
        pendingRequest = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);

            }

            public void handleResponse(JSONObject response) {
                refreshLayout.setRefreshing(false);
                try {
                    if (response != null) {
                        // Parse errors leave morePosts unassigned, so nothing is appended, and
                        // page stays incremented because only the error listener steps it back.
                        List<Listing> morePosts = parsePostsPage(response);
                        adapter.addItems(morePosts);
                        recyclerView.setItemAnimator(new NotificationItemAnimator());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Undoes the increment made before sending, so retryLoad re-requests the same page
                // number. For example, loadPage(3) sets page to 3, the send raises it to 4, and a
                // failure brings it back to 3.
                page--;
                setFabVisibility(View.VISIBLE);
                refreshLayout.setRefreshing(false);
                if (error != null) {
                    if (error.networkResponse != null) {
                        try {
                            String responseBody = new String(error.networkResponse.data, "utf-8");
                            JSONObject data = new JSONObject(responseBody);
                            boolean isError = data.getBoolean("error");
                            if (isError) {
                                showMessage(data.getString("message"));
                            }
                        } catch (JSONException e) {
                        } catch (UnsupportedEncodingException e) {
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

                HashMap<String, String> headers = new HashMap<String, String>();

                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());

                return headers;
            }
        };
        pendingRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2.0f));
        pendingRequest.setShouldCache(false);
        // Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(pendingRequest);

    }

    /**
     * Returns false when the fragment is detached (no activity) as well as when there is no active
     * connected network, so callers show "No internet connection" in both cases.
     */
    private boolean isNetworkAvailable() {
        boolean status = false;
        if (getActivity() != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            status = networkInfo != null && networkInfo.isConnected();
        }
        return status;
    }

    /**
     * Uses the message "postDeleted". This fragment's receiver removes rows only for
     * "postDeletedUserPost", so it does not process its own broadcast a second time.
     */
    private void broadcastPostDeleted(String postId) {
        Intent intent = new Intent("LocalBroadcast");
        intent.putExtra("message", "postDeleted");
        intent.putExtra("post_id", postId);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Created in onCreateView. Every dialog button handler that logs an event depends on it.
     */
    private FirebaseAnalytics analytics;

    /**
     * Returns true only when each listed permission is granted. A null context, a null array or an
     * empty array also returns true without checking anything.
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
     * Reference to this fragment, set in onCreateView, that the EndlessScrollListener's anonymous
     * subclass uses to call loadPage.
     */
    FeedFragment self;

    /**
     * fab is assigned in onCreateView, so this must not run before the view exists.
     */
    public void setFabVisibility(int visibility) {
        fab.setVisibility(visibility);
    }

    /**
     * Draws overlay onto bmp as a watermark image through the watermark library; no blur step
     * appears in this code. The vertical position 1 − 70/h keeps the mark about 70 pixels above
     * the bottom edge. For example, h = 1000 gives 0.93, and h = 700 gives 0.9.
     */
    public Bitmap blurBitmap(Bitmap bmp, Bitmap overlay) {
        int h = bmp.getHeight();

        float scale = 1f - (float) 70 / (float) h;

        com.watermark.androidwm_light.bean.WatermarkImage blurBuilder = new com.watermark.androidwm_light.bean.WatermarkImage(overlay)
                .setPositionX(0.0)
                .setPositionY(scale)
                .setImageAlpha(500)
                .setSize(0.25);

        return com.watermark.androidwm_light.WatermarkBuilder.create(getActivity(), bmp)
                .loadWatermarkImage(blurBuilder)
                .getWatermark()
                .getOutputImage();
    }

    /**
     * postId, postedBy and caption are set by onShareClicked and read later by the share dialog,
     * the gallery save and the share intents, so a share must always begin with onShareClicked.
     */
    private String postId;
    private String postedBy;
    private String caption;

    /**
     * Puts the post caption on the clipboard, followed by a newline and a per-network suffix built
     * from the current user's username. A network string that matches no case leaves hashtags
     * null, and Java concatenation then appends the text "null". A null network throws in the
     * switch.
     */
    public void copyShareCaption(String network, String caption) {
        String
                hashtags = null;

        switch (network) {
            case "Whatsapp":
                hashtags = "\nFollow my writings on www.quillnest.example/"
                        + MyApplication.getInstance().getHelper().getUser().getUsername() + " #quillnest ";
                break;
            case "Instagram":
                hashtags = "\nFollow @"
                        + MyApplication.getInstance().getHelper().getUser().getUsername()+" on @quillnestapp\n\n" +
                        "#quillnest #poems #poetry  #writersnetwork #quotes #quote #writersofinstagram #stories #ttt " +
                        "#quoteoftheday #writersofig #writersofquillnest  #wordporn #writing #writer ";

                break;
            case "Facebook":
                hashtags = "\nFollow my writings on www.quillnest.example/"
                        + MyApplication.getInstance().getHelper().getUser().getUsername() + " #quillnest @Quillnest";

                break;
            case "Others":
                hashtags = "\nFollow my writings on www.quillnest.example/"
                        + MyApplication.getInstance().getHelper().getUser().getUsername() + " #quillnest ";

                break;
        }
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip's label is only a description. The pasted text is the caption, a newline and
        // the suffix.
        ClipData clip = ClipData.newPlainText("Caption : ", caption+"\n"+hashtags);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Root view of the post being shared. It is set in onShareClicked and later rendered into a
     * bitmap by the share and save paths.
     */
    private FrameLayout imageRoot;

    /**
     * Set to the host activity when the activity implements ValueCallback; otherwise it stays null
     * and showMessage drops every message.
     */
    ValueCallback messageListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast failure is swallowed on purpose, so hosts that do not implement
            // ValueCallback can still attach and simply show no messages.
            messageListener = (ValueCallback) context;
        } catch (ClassCastException e) {
        }
    }

    /**
     * Forwards activity results to the Facebook CallbackManager so the ShareDialog can receive its
     * completion. callbackManager is created in onCreateView, so results are expected only after
     * the view is built.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    CallbackManager callbackManager;

    /**
     * Opens the share chooser dialog and logs one "share" event when it opens. Each button then
     * dismisses the dialog, copies the caption for its network, shares, and logs a second "share"
     * event naming the medium. The gallery button is the only one that does not copy the caption.
     */
    public void showShareDialog(String caption) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_share);


        Bundle bundlex = new Bundle();
        bundlex.putString("method", "share_button");
        bundlex.putString("content_type", "image");
        analytics.logEvent("share", bundlex);

        ImageButton images = (ImageButton) dialog.findViewById(R.id.btnFacebook);
        images.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                copyShareCaption("Facebook", caption);
                // The caption goes onto the clipboard before the share starts, because the shared
                // image carries no text and the user pastes the caption into the target app.
                shareToFacebook();
                Bundle bundle = new Bundle();
                bundle.putString("medium", "facebook");
                bundle.putString("content_type", "image");
                analytics.logEvent("share", bundle);
            }
        });
        ImageButton images2 = (ImageButton) dialog.findViewById(R.id.btnInstagram);
        images2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                copyShareCaption("Instagram", caption);
                shareImageToApp(imageRoot, "instagram");
                Bundle bundle = new Bundle();
                bundle.putString("medium", "instagram");
                bundle.putString("content_type", "image");
                analytics.logEvent("share", bundle);
            }
        });
        ImageButton images3 = (ImageButton) dialog.findViewById(R.id.btnWhatsapp);
        images3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                copyShareCaption("Whatsapp", caption);
                shareImageToApp(imageRoot, "whatsapp");
                Bundle bundle = new Bundle();
                bundle.putString("medium", "whatsapp");
                bundle.putString("content_type", "image");
                analytics.logEvent("share", bundle);
            }
        });
        LinearLayout liner_save_image = (LinearLayout) dialog.findViewById(R.id.layoutSaveImage);
        liner_save_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The saved file name includes the post id, for example "Image-42.png", so saving
                // the same post twice reports "Image already saved" instead of writing a second
                // file.
                saveImageToGallery(blurBitmap(captureView(imageRoot), BitmapFactory.decodeResource(getResources(), R.drawable.selnezo)), "Image-" + postId + ".png");
                Bundle bundle = new Bundle();
                bundle.putString("medium", "image_gallery");
                bundle.putString("content_type", "image");
                analytics.logEvent("share", bundle);
            }
        });


        LinearLayout layout_others = (LinearLayout) dialog.findViewById(R.id.layout_others);
        layout_others.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                copyShareCaption("Others", caption);
                shareImageToApp(imageRoot, "others");
                Bundle bundle = new Bundle();
                bundle.putString("medium", "others");
                bundle.putString("content_type", "image");
                analytics.logEvent("share", bundle);
            }
        });
        dialog.show();
    }


    /**
     * Used as a busy indicator. Its swipe gesture is disabled in onCreateView.
     */
    private SwipeRefreshLayout refreshLayout;

    /**
     * With swipe disabled in onCreateView, the gesture never starts a refresh; this callback only
     * clears the spinner.
     */
    @Override
    public void onRefresh() {
        refreshLayout.setRefreshing(false);
    }

    /**
     * Clears the current rows, resets page to 1 and requests the first page again. Without a
     * network, the list stays empty and the retry button is shown.
     */
    public void reloadPosts() {
        if(adapter!=null){
            adapter.clear();
        }
        page = 1;
        if (isNetworkAvailable()) {
            if (baseUrl != null) {
                loadPosts(baseUrl + "?view=list");
            }
        } else {
            setFabVisibility(View.VISIBLE);
            showMessage("No internet connection");
        }
    }

    /**
     * Created in onCreateView after the SDK is initialised, and used only by shareToFacebook.
     */
    ShareDialog shareDialog;

    /**
     * Null until the first successful loadPosts. Each later first-page load replaces it.
     */
    public FeedAdapter adapter;

    /**
     * Adapter position of the row whose menu was opened last. deletePost removes the row at this
     * position when the server confirms.
     */
    private int longPressPosition;

    /**
     * menuOption carries postOwner from showPostMenuDialog: 1 opens the delete confirmation, and
     * any other value opens the report screen. The first argument is the post id passed in by
     * showPostMenuDialog, which is why it is sent as "post_id".
     */
    @Override
    public void onPostAction(int position, int menuOption) {
        TouchTracker.getInstance().reset();
        if (isNetworkAvailable()) {
            if (menuOption == 1) {
                showDeleteDialog(position);
            } else {
                Intent i = new Intent(getActivity(), ReportActivity.class);
                i.putExtra("post_id", String.valueOf(position));
                startActivity(i);
            }
        } else {
            showMessage("No internet connection");
        }
    }

    /**
     * Reuses the two-button confirm layout. The view with id btnGallery holds the explanatory
     * text, and accepting calls boostPost and logs an empty "boost" event.
     */
    public void showBoostDialog(String postId) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.logout_dialog);
        TextView textViewHeader = (TextView) dialog.findViewById(R.id.btnGallery);
        textViewHeader.setText("You can nominate your post to be considered for reposting by community veterans.\n" +
                "\n" +
                "Reposting is not guaranteed. Be sure to write original content and strive to reach more readers.");
        Button buttonLogout = (Button) dialog.findViewById(R.id.btnAccept);
        buttonLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                boostPost(postId);
                Bundle bundle = new Bundle();
                analytics.logEvent("boost", bundle);

            }
        });
        Button buttonCancel = (Button) dialog.findViewById(R.id.btnReject);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Nominates a post on the server. Any pending "SEND_POST" request is cancelled first;
     * repostPost uses the same tag, so starting a boost drops an in-flight repost and the reverse
     * also holds.
     */
    public void boostPost(final String postId) {
        MyApplication.getInstance().cancelPendingRequests("SEND_POST");
        // The post id replaces the _ID_ placeholder in the endpoint template, so the caller must
        // pass the bare numeric id as a string.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "https://www.quillnest.example/api/v1/posts/_ID_/boost".replace("_ID_", postId), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (!response.getBoolean("error")) {
                        int status = Integer.parseInt(response.getString("success"));
                        if (status == 1) {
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
                        try {
                            String responseBody = new String(error.networkResponse.data, "utf-8");
                            JSONObject data = new JSONObject(responseBody);
                            boolean isError = data.getBoolean("error");
                            if (isError) {
                                showMessage(data.getString("message"));
                            }
                        } catch (JSONException e) {
                        } catch (UnsupportedEncodingException e) {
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

                HashMap<String, String> headers = new HashMap<String, String>();
                // This request reads the token from the helper at send time, unlike sendLike and
                // sendUnlike, which use the authToken captured in onCreateView.
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }
        };
        // Timeouts grow to 5000, 15000 and 45000 ms across the first try and two retries.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2.0f));
        request.setShouldCache(false);


        // Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(request, "SEND_POST");
    }

    /**
     * Every user-visible message in this class, except the few Toasts, goes through here, so a
     * host without ValueCallback sees none of them.
     */
    public void showMessage(String message) {
        if (messageListener != null) {
            messageListener.onValue(message);
        }
    }

    /**
     * Posts a like. On success it sends the "postLike" broadcast so other screens can refresh.
     * likePost cancels any earlier "LIKE" request before calling this, so only the newest like is
     * pending.
     */
    private void sendLike(String url, final String postId) {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                url,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        handleResponse(response);
                    }

                    public void handleResponse(JSONObject response) {
                        try {
                            if (response != null) {
                                if (!response.getBoolean("error")) {
                                    // org.json's getInt also accepts a numeric string, so both 1
                                    // and "1" count as success here.
                                    int status = response.getInt("success");
                                    if (status == 1) {
                                        broadcastPostLiked(postId);
                                    }
                                } else {
                                    showMessage(response.getString("message"));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (posts != null) {

                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error != null) {
                            if (error.networkResponse != null) {
                                try {
                                    String responseBody = new String(error.networkResponse.data, "utf-8");
                                    JSONObject data = new JSONObject(responseBody);
                                    boolean isError = data.getBoolean("error");
                                    if (isError) {
                                        showMessage(data.getString("message"));
                                    }
                                } catch (JSONException e) {
                                } catch (UnsupportedEncodingException e) {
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

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();

                // Uses the authToken field captured in onCreateView, so a token changed after the
                // view was created is not used by likes.
                headers.put("authtoken", authToken);
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }
        };
        // No retry policy is set, so Volley's default timeout and retry count apply to likes.
        request.setShouldCache(false);
        // Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(request, "LIKE");
    }

    /**
     * Deletes a like with an HTTP DELETE. On success it sends the same "postLike" broadcast as
     * sendLike, so listeners refetch the state rather than assume a direction.
     */
    private void sendUnlike(String url, final String postId) {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.DELETE,
                url,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        handleResponse(response);
                    }

                    public void handleResponse(JSONObject response) {
                        try {
                            if (response != null) {
                                if (!response.getBoolean("error")) {
                                    int status = response.getInt("success");
                                    if (status == 1) {
                                        broadcastPostLiked(postId);

                                    }
                                } else {
                                    showMessage(response.getString("message"));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (posts != null) {

                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error != null) {
                            if (error.networkResponse != null) {
                                try {
                                    String responseBody = new String(error.networkResponse.data, "utf-8");
                                    JSONObject data = new JSONObject(responseBody);
                                    boolean isError = data.getBoolean("error");
                                    if (isError) {
                                        showMessage(data.getString("message"));
                                    }
                                } catch (JSONException e) {
                                } catch (UnsupportedEncodingException e) {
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

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();

                headers.put("authtoken", authToken);
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());

                return headers;
            }
        };
        request.setShouldCache(false);
        // Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(request, "UNLIKE");
    }

    /**
     * Opens the author's profile only when this fragment shows one of the two fixed feed URLs; on
     * any other feed a header tap does nothing. The x coordinate is moved to the header's
     * horizontal centre for the opening animation.
     */
    @Override
    public void onHeaderClicked(View v) {
        if (baseUrl.equals("https://www.quillnest.example/api/v1/posts/explore")
                || baseUrl.equals("https://cdn.quillnest.example/output_EN.json")) {
            int[] screenLocation = new int[2];
            v.getLocationOnScreen(screenLocation);
            screenLocation[0] += v.getWidth() / 2;
            TextView txt = (TextView) v.findViewById(R.id.username);
            // The username is read from the row's visible TextView, not from the Listing, so what
            // opens is the profile of the name shown on screen.
            String username = txt.getText().toString();
            OtherUserProfile.openProfile(screenLocation, getActivity(), username);
            getActivity().overridePendingTransition(0, 0);
        }
    }

    @Override
    public void onShareClicked(int position, View v) {
        Listing listing = adapter.findItemById(position);
        String url = null, userName = null;
        imageRoot = null;
        // The share image is rendered from this child of the tapped row, so the row view must
        // still be laid out when the dialog button is pressed.
        imageRoot = (FrameLayout) v.findViewById(R.id.vImageRoot);
        if (listing != null) {
            postId = String.valueOf(listing.getPostId());
            userName = listing.getOwner().getUsername();
            url = listing.getCaption();
            postedBy = "Posted by @" + userName;
        }
        caption = url.equals("none") ? "" : org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(url);
        showMessage("Caption copied to clipboard, paste before sharing.");
        checkPermissionsAndShare();
    }

    /**
     * Request code 1 here is the only code onRequestPermissionsResult handles. When permission
     * must be asked for, the dialog opens from that callback instead of from here.
     */
    public void checkPermissionsAndShare() {
        String[] permissions = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
        if (!hasPermissions(getActivity(), permissions)) {
            requestPermissions(permissions, 1);
        } else {
            showShareDialog(caption);
        }
    }

    /**
     * Id of the first post of the latest first-page load, written by parsePosts and sent as max_id
     * by loadPage.
     */
    private int maxId;

    /**
     * Opens the edit screen for one of the user's own posts. Title, body and caption are
     * HTML-escaped and written to shared preferences, and the styling values travel as string
     * intent extras. Listings marked as reposts show a message instead.
     */
    @Override
    public void onEditPost(int postId, ViewGroup parent) {
        TouchTracker.getInstance().reset();
        Listing listing = adapter.findItemById(postId);
        String welcomeTitle = null, welcomeSubtitle = null;
        String url = null, userName = null;
        if (listing != null && listing.getReposted().equals("true")) {
            showMessage("Reposted post cannot be edited");
        } else if (listing != null) {
            if (listing != null) {
                welcomeTitle = listing.getTitle();
                welcomeSubtitle = listing.getBody();
                userName = listing.getOwner().getUsername();
                url = listing.getCaption();
            }
            // Each commit writes synchronously. The edit screen therefore reads all three values
            // from storage, with "caption" written last.
            prefsEditor.putString("title", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(welcomeTitle));
            prefsEditor.commit();
            prefsEditor.putString("body", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(welcomeSubtitle));
            prefsEditor.commit();
            prefsEditor.putString("caption", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(url));
            prefsEditor.commit();
            Intent intent = new Intent(getActivity(), NewPostActivityEdit.class);
            intent.putExtra("post_id", String.valueOf(listing.getPostId()));
            intent.putExtra("text_color", String.valueOf(listing.getTextColor()));
            intent.putExtra("bg_color", String.valueOf(listing.getBgColor()));
            intent.putExtra("text_size", String.valueOf(listing.getTextSize()));
            intent.putExtra("text_align", String.valueOf(listing.getTextAlign()));
            intent.putExtra("font_type", String.valueOf(listing.getTextFont()));
            intent.putExtra("background_image_url", String.valueOf(listing.getBackgroundImageUrl()));
            intent.putExtra("background_image_id", listing.getBackgroundImageId());
            intent.putExtra("language", listing.getLanguage());
            intent.putExtra("text_bg_color", String.valueOf(listing.getTextBgColor()));
            intent.putExtra("post_type", "EDIT");
            startActivity(intent);
        }
    }

    /**
     * Turns the adapter item's id into the string that showRepostDialog and repostPost substitute
     * into the endpoint. The listing must exist, because there is no null check.
     */
    @Override
    public void onRepostClick(int postId, ViewGroup parent) {
        TouchTracker.getInstance().reset();
        Listing listing = adapter.findItemById(postId);
        String seed = String.valueOf(listing.getPostId());
        showRepostDialog(seed);
    }

    /**
     * Same lookup as onRepostClick, but it leads to the boost confirmation.
     */
    @Override
    public void onBoostClick(int postId, ViewGroup parent) {
        TouchTracker.getInstance().reset();
        Listing listing = adapter.findItemById(postId);
        String seed = String.valueOf(listing.getPostId());
        showBoostDialog(seed);
    }

    /**
     * Starts a web search with the post's text. "none" marks an empty title or body. For example,
     * title "none" and body "Rain" searches for "Rain", while title "Dusk" and body "Rain"
     * searches for "Dusk Rain". Any failure to start the search is swallowed.
     */
    @Override
    public void onSearchClick(int postId, ViewGroup parent) {
        TouchTracker.getInstance().reset();
        Listing listing = adapter.findItemById(postId);
        String welcomeTitle = null, welcomeSubtitle = null;
        if (listing != null) {
            welcomeTitle = listing.getTitle();
            welcomeSubtitle = listing.getBody();
        }
        try {


            if (welcomeTitle != null && welcomeSubtitle != null) {

                if (welcomeTitle.equals("none")) {

                    welcomeTitle = welcomeSubtitle;

                } else if (welcomeSubtitle.equals("none")) {

                    welcomeTitle = welcomeTitle;

                } else {
                    welcomeTitle = welcomeTitle + " " + welcomeSubtitle;
                }
            } else {
                // A missing listing searches for an empty string instead of skipping the search.
                welcomeTitle = "";
            }
            if (welcomeTitle != null) {
                // Uri.encode escapes spaces and symbols so the text fits in the query fragment.
                // "Dusk Rain" becomes "Dusk%20Rain".
                Uri uri = Uri.parse("http://www.google.com/#q=" + Uri.encode(welcomeTitle));
                Intent mySearch = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(mySearch);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Renders layout into a new ARGB bitmap, stamps the watermark and passes it to
     * shareBitmapToApp. A layout with zero width or height makes createBitmap throw
     * IllegalArgumentException.
     */
    public void shareImageToApp(View layout, String name) {
        Bitmap b = Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        // Fills the bitmap with a translucent tint (alpha 100 of 255) before drawing the view, so
        // transparent parts of the post show this tint instead of staying clear.
        c.drawARGB(100, 225, 225, 255);
        layout.draw(c);
        shareBitmapToApp(blurBitmap(b, BitmapFactory.decodeResource(getResources(), R.drawable.selnezo)), name);
    }

    /**
     * Writes the image to images/image.png under the app cache directory, then dispatches to the
     * target. The three share methods read that same path through the FileProvider, so the write
     * must finish first, and each share overwrites the previous file. A name that matches no case
     * writes the file but launches nothing.
     */
    public void shareBitmapToApp(Bitmap b, String name) {
        boolean status;
        try {
            File mediaDir = new File(getActivity().getCacheDir(), "images");
            // mkdirs creates the cache subfolder on first use; on later calls it does nothing.
            mediaDir.mkdirs();
            FileOutputStream fOut = new FileOutputStream(mediaDir + "/image.png");
            // PNG is lossless, so Android ignores the quality value of 100 for this format.
            b.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.close();
            status = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            status = false;
        } catch (IOException e) {
            e.printStackTrace();
            status = false;
        }
        if (status) {
            switch (name) {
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
            Toast.makeText(getActivity(), "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same rendering as shareImageToApp, with the translucent tint and no watermark. The caller
     * adds the watermark afterwards.
     */
    public Bitmap captureView(View view) {

        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawARGB(100, 225, 225, 255);
        view.draw(c);
        return b;
    }

    /**
     * Saves the image into a fixed folder under external storage and then triggers a media scan so
     * gallery apps list it. An existing file with the same name is never overwritten; the method
     * only reports "Image already saved".
     */
    public void saveImageToGallery(Bitmap bmp, String filename) {
        String result = "notStored";
        String filepath = Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/Selnezo";

        File fileDir = new File(filepath);
        if (!fileDir.exists())
            fileDir.mkdir();
        File file = new File(fileDir, filename);
        if (!file.exists()) {
            try {
                FileOutputStream out = new FileOutputStream(file);
                bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
                out.flush();
                out.close();
                // On API 19 and above, only the new file is scanned. On older versions, the whole
                // external storage is announced as mounted, which starts a full rescan.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    //if version is >= 4.4 , the location of the file is scanned only.
                    Intent intent = new Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri uri = Uri.fromFile(file);
                    intent.setData(uri);
                    getActivity().sendBroadcast(intent);
                } else {
                    //for less than 4.4 , send broadcast to all apps to scan the media.
                    getActivity().sendBroadcast(new Intent(
                            Intent.ACTION_MEDIA_MOUNTED,
                            Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                }
                result = "success";
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (file.exists()) {
            result = "storedAlready";
        }

        // Maps the three internal codes to user text. For example, "notStored", left when writing
        // threw, becomes the generic failure message.
        result = result.equals("success") ? "Image saved" : result.equals("storedAlready") ? "Image already saved"
                : "Something went wrong. Please try again later.";
        showMessage(result);
    }

    /**
     * Builds the watermarked bitmap in memory and hands it straight to the Facebook ShareDialog,
     * so this path writes no cache file.
     */
    public void shareToFacebook() {
        Bitmap b = Bitmap.createBitmap(imageRoot.getWidth(), imageRoot.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawARGB(100, 225, 225, 255);
        imageRoot.draw(c);
        b = blurBitmap(b, BitmapFactory.decodeResource(getResources(), R.drawable.selnezo));
        SharePhoto photo = new SharePhoto.Builder()
                .setBitmap(b)
                .build();
        SharePhotoContent content = new SharePhotoContent.Builder()
                .addPhoto(photo)
                .build();
        shareDialog.show(content);
    }

    /**
     * If Instagram is installed, sends an ACTION_SEND aimed at its package with the cached image
     * and a promotional text. Otherwise it opens the app's store listing through the market
     * scheme.
     */
    public void shareToInstagram() {
        PackageManager pm = getActivity().getPackageManager();
        Intent appLaunchIntent = pm.getLaunchIntentForPackage("com.instagram.android");
        if (appLaunchIntent != null) {

            File mediaImage = new File(getActivity().getCacheDir(), "images");

            File imagePath = new File(mediaImage, "image.png");
            // Turns the cache file into a content URI through the app's FileProvider authority,
            // because a plain file URI would not be readable by another app.
            Uri contentUri = FileProvider.getUriForFile(getActivity(), "io.mi.ra.kee.fileprovider", imagePath);
            if (contentUri != null) {
                Intent i = new Intent();
                i.setAction(Intent.ACTION_SEND);

                String shareBody = postedBy + " on Quillnest app.\n\n";
                i.putExtra(Intent.EXTRA_TEXT, shareBody + "Join Quillnest - the most exciting social network for writers, readers and poets. \n\n" +
                        "Download Quillnest and start writing : \n\n https://play.google.com/store/apps/details?id=io.mi.ra.kee&hl=en");

                // Grants the receiving app read access to this one content URI for as long as it
                // handles the intent.
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                i.setDataAndType(contentUri, getActivity().getContentResolver().getType(contentUri));
                i.putExtra(Intent.EXTRA_STREAM, contentUri);
                i.setPackage("com.instagram.android");
                try {
                    startActivity(i);
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "Something went wrong. Please try again later.", Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            Intent i = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK lets the store open in its own task, separate from this app's back stack.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setData(Uri.parse("market://details?id=com.instagram.android"));
            startActivity(i);
        }
    }

    /**
     * Same flow as shareToInstagram, but aimed at the WhatsApp package. It reads the same cached
     * image, so shareBitmapToApp must have written it just before.
     */
    public void shareToWhatsapp() {
        PackageManager pm = getActivity().getPackageManager();
        Intent appLaunchIntent = pm.getLaunchIntentForPackage("com.whatsapp");
        if (appLaunchIntent != null) {

            File mediaImage = new File(getActivity().getCacheDir(), "images");

            File imagePath = new File(mediaImage, "image.png");
            Uri contentUri = FileProvider.getUriForFile(getActivity(), "io.mi.ra.kee.fileprovider", imagePath);
            if (contentUri != null) {
                Intent i = new Intent();
                i.setAction(Intent.ACTION_SEND);

                String shareBody = postedBy + " on Quillnest app.\n\n";
                i.putExtra(Intent.EXTRA_TEXT, shareBody + "Join Quillnest - the most exciting social network for writers, readers and poets. \n\n" +
                        "Download Quillnest and start writing : \n\n https://play.google.com/store/apps/details?id=io.mi.ra.kee&hl=en");

                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                i.setDataAndType(contentUri, getActivity().getContentResolver().getType(contentUri));
                i.putExtra(Intent.EXTRA_STREAM, contentUri);
                i.setPackage("com.whatsapp");
                try {
                    startActivity(i);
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
     * Shares the cached image through the system chooser with no package set, so any app that
     * accepts ACTION_SEND with this image type is offered.
     */
    public void shareGeneric() {
        File mediaImage = new File(getActivity().getCacheDir(), "images");

        File imagePath = new File(mediaImage, "image.png");
        Uri contentUri = FileProvider.getUriForFile(getActivity(), "io.mi.ra.kee.fileprovider", imagePath);
        if (contentUri != null) {
            Intent i = new Intent();
            i.setAction(Intent.ACTION_SEND);
            String shareBody = postedBy + " on Quillnest app.\n\n";
            i.putExtra(Intent.EXTRA_TEXT, shareBody + "Join Quillnest - a community for writers, readers and poets. Download the android app today : \n\n" +
                    " https://play.google.com/store/apps/details?id=io.mi.ra.kee&hl=en");
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.setDataAndType(contentUri, getActivity().getContentResolver().getType(contentUri));
            i.putExtra(Intent.EXTRA_STREAM, contentUri);
            try {
                startActivity(Intent.createChooser(i, "Share via"));
            } catch (Exception e) {
                Toast.makeText(getActivity(), "Something went wrong. Please try again later.", Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Confirms deletion and checks the network again at tap time, since the connection may have
     * dropped while the dialog was open. The DELETE URL is built from the post id, and the local
     * row removed is the one at longPressPosition.
     */
    public void showDeleteDialog(int postId) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.view_dialog_delete);
        Button buttonLogout = (Button) dialog.findViewById(R.id.btnAccept);
        buttonLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (isNetworkAvailable()) {
                    deletePost("https://www.quillnest.example/api/v1/posts/_ID_".replace("_ID_", String.valueOf(postId)), String.valueOf(postId));
                } else {
                    showMessage("No internet connection");
                }
            }
        });
        Button buttonCancel = (Button) dialog.findViewById(R.id.btnReject);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    /**
     * Confirms a repost. Accepting logs three analytics events ("engagement", "consumption",
     * "repost"), then calls repostPost.
     */
    public void showRepostDialog(final String postId) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.logout_dialog);
        TextView textViewHeader = (TextView) dialog.findViewById(R.id.btnGallery);
        textViewHeader.setText("Recommend this post to your followers?\n" +
                "\n" +
                "Repost it. It'll go on your profile and will be shared with your followers");
        Button buttonLogout = (Button) dialog.findViewById(R.id.btnAccept);
        buttonLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Bundle bundle = new Bundle();
                bundle.putString("medium", "repost");
                analytics.logEvent("engagement", bundle);
                bundle = new Bundle();
                bundle.putString("medium", "repost");
                analytics.logEvent("consumption", bundle);
                bundle = new Bundle();
                analytics.logEvent("repost", bundle);
                repostPost(postId);

            }
        });
        Button buttonCancel = (Button) dialog.findViewById(R.id.btnReject);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Logs three analytics events, cancels any pending "LIKE" request so only the newest like is
     * sent, then posts the like.
     */
    public void likePost(int postId) {
        Bundle bundle = new Bundle();
        bundle.putString("medium", "like");
        analytics.logEvent("engagement", bundle);
        bundle = new Bundle();
        bundle.putString("medium", "like");
        analytics.logEvent("consumption", bundle);
        bundle = new Bundle();
        analytics.logEvent("like", bundle);
        MyApplication.getInstance().cancelPendingRequests("LIKE");
        sendLike("https://www.quillnest.example/api/v1/posts/_ID_/like".replace("_ID_", String.valueOf(postId)), String.valueOf(postId));
    }

    /**
     * Cancels any pending "UNLIKE" request and sends a DELETE for the post's like. The post id is
     * turned into the string form used in the URL and in the broadcast.
     */
    public void unlikePost(final String userId, final int post_id) {
        MyApplication.getInstance().cancelPendingRequests("UNLIKE");
        sendUnlike("https://www.quillnest.example/api/v1/posts/_ID_/unlike".replace("_ID_", String.valueOf(post_id)), String.valueOf(post_id));
    }

    /**
     * Page counter for endless scrolling. A value of 1 means only the first page is loaded, and
     * retryLoad uses that to choose between reloading the whole list and fetching a single page.
     */
    private int page = 1;


    /**
     * Reposts a post under the "SEND_POST" tag, which it shares with boostPost. Timeouts grow
     * across 5000, 15000 and 45000 ms, and the result is shown as a message.
     */
    public void repostPost(final String postId) {
        MyApplication.getInstance().cancelPendingRequests("SEND_POST");
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "https://www.quillnest.example/api/v1/posts/_ID_/repostings".replace("_ID_", postId), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (!response.getBoolean("error")) {
                        // getString followed by parseInt accepts "1" or 1; any other number is
                        // reported as a generic failure.
                        int status = Integer.parseInt(response.getString("success"));
                        if (status == 1) {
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
                if (error != null) {
                    if (error.networkResponse != null) {
                        try {
                            String responseBody = new String(error.networkResponse.data, "utf-8");
                            JSONObject data = new JSONObject(responseBody);
                            boolean isError = data.getBoolean("error");
                            if (isError) {
                                showMessage(data.getString("message"));
                            }
                        } catch (JSONException e) {
                        } catch (UnsupportedEncodingException e) {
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

                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2.0f));
        request.setShouldCache(false);


        // Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(request, "SEND_POST");
    }

    /**
     * Opens the comments screen with the row's on-screen y coordinate as the animation start, and
     * with "yes" or "no" depending on whether the current user wrote the post. The default
     * transition is suppressed so the screen's own animation plays.
     */
    @Override
    public void onCommentsClicked(View itemView,int position,int postId, String authorUsername) {
        Intent i = new Intent(getActivity(), CommentsActivity.class);
        int[] screenLocation = new int[2];
        itemView.getLocationOnScreen(screenLocation);
        i.putExtra("arg_drawing_start_location", screenLocation[1]);
        String authorUser = authorUsername.equals(MyApplication.getInstance().getHelper().getUser().getUsername()) ? "yes" : "no";
        i.putExtra("user_post", authorUser);
        i.putExtra("post_id", String.valueOf(postId));
        startActivity(i);
        getActivity().overridePendingTransition(0, 0);
    }

    /**
     * Reads the like count from the row's visible text. "0" shows "No likes"; any other number
     * opens the likers list for the id in the row's post_id text. Text that is not a number makes
     * Integer.valueOf throw.
     */
    @Override
    public void onLikesClicked(View itemView) {
        TextView txtLike = (TextView) itemView.findViewById(R.id.txtLike);
        int like = Integer.valueOf(txtLike.getText().toString());
        if (like == 0) {
            showMessage("No likes");
        } else {
            Intent intent = new Intent(getActivity(), UsersListActivity.class);
            TextView post_id = (TextView) itemView.findViewById(R.id.post_id);
            String url = "https://www.quillnest.example/api/v1/posts/_ID_/likes".replace("_ID_", post_id.getText().toString());
            intent.putExtra("url", url);
            intent.putExtra("tag", "Likers");
            startActivity(intent);
        }
    }

    /**
     * Same pattern as onLikesClicked, using the repost count text and the reposts list endpoint.
     */
    @Override
    public void onRepostClicked(View itemView) {
        TextView txtRepost = (TextView) itemView.findViewById(R.id.txtRepost);
        int repost = Integer.valueOf(txtRepost.getText().toString());
        if (repost == 0) {
            showMessage("No reposts");
        } else {
            Intent intent = new Intent(getActivity(), UsersListActivity.class);
            TextView post_id = (TextView) itemView.findViewById(R.id.post_id);
            String url = "https://www.quillnest.example/api/v1/posts/_ID_/reposts".replace("_ID_", post_id.getText().toString());
            intent.putExtra("url", url);
            intent.putExtra("tag", "Reposts");
            startActivity(intent);
        }
    }

    /**
     * Records the row position for a later delete, then opens the menu for owners or for other
     * users.
     */
    @Override
    public void onMoreClicked(View view, int postId, int postOwnerId, int position) {
        longPressPosition = position;
        // Ownership compares the post's owner id with the current user's getUserId() value. The
        // result 1 selects the owner menu with edit, boost and delete. Otherwise the menu offers
        // repost and report.
        int postOwner = postOwnerId == MyApplication.getInstance().getHelper().getUser().getUserId() ? 1 : 0;
        showPostMenuDialog((ViewGroup) view.getRootView(), postId, postOwnerId, position, postOwner);
    }

    /**
     * Builds the post menu from one of two layouts, chosen by postOwner. Both layouts provide the
     * search and report buttons. The report button passes postOwner on to onPostAction, so for
     * owners that button opens the delete confirmation instead of the report screen.
     */
    public void showPostMenuDialog(final ViewGroup root, final int postId, int postOwnerId, int position, final int postOwner) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (postOwner == 0) {
            dialog.setContentView(R.layout.dialog_view_context_menu);
            Button btnRepost = (Button) dialog.findViewById(R.id.btnRepost);
            btnRepost.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dialog.dismiss();
                    onRepostClick(postId, root);
                }
            });

        } else {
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
        Button btnSearch = (Button) dialog.findViewById(R.id.btnPlagiarism);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                onSearchClick(postId, root);
            }
        });
        Button btnReport = (Button) dialog.findViewById(R.id.btnReport);
        btnReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                onPostAction(postId, postOwner);
            }
        });
        dialog.show();
    }

    private String commentsCount;

    /**
     * Last is_liked value applied by updateLikeState.
     */
    private int isLiked;

    /**
     * prefs and prefsEditor are opened once in onCreateView. onEditPost uses the editor to hand
     * the post text to the edit screen.
     */
    SharedPreferences prefs;

    SharedPreferences.Editor prefsEditor;

    private String userId;

    /**
     * Last likes_count string applied by updateLikeState.
     */
    private String likesCount;

    /**
     * Listens for app-wide local broadcasts. The "message" extra chooses between a full reload,
     * removing a row or refetching a comment count. A separate "message_list" extra, checked on
     * its own, can also trigger a like-state refetch, so one intent may cause both kinds of work.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {


            String message = intent.getStringExtra("message");
            String message2 = intent.getStringExtra("message_list");
            // Profile or post edits reload the feed this fragment shows, so the edits appear in
            // it.
            if (message.equals("editProfile") || message.equals("editPhoto") || message.equals("postEdit")) {
                userId = MyApplication.getInstance().getHelper().getUser().getUsername();
                String
                        url = "https://www.quillnest.example/api/v1/users/_ID_/posts".replace("_ID_", userId);
                if (isNetworkAvailable()) {
                    loadPosts(baseUrl + "?view=list");
                }
            } else if (message.equals("postDeletedUserPost")) {
                // Removes the row by post id rather than by position, because the deletion
                // happened on another screen and this list's positions are unknown there.
                String postId = intent.getStringExtra("post_id");
                if (adapter != null) {
                    adapter.removeById(Integer.valueOf(postId));
                    adapter.notifyDataSetChanged();
                }
            } else if (message.equals("postComment")) {
                String postId = intent.getStringExtra("post_id");
                if (isNetworkAvailable()) {
                    // Cancels any pending like-state or comment-count fetch, which share this tag,
                    // so only the newest one updates the row.
                    MyApplication.getInstance().cancelPendingRequests("USER_POST_LIST");
                    String url2 = "https://www.quillnest.example/api/v1/posts/_ID_".replace("_ID_", postId);
                    fetchCommentsCount(url2, postId);
                }
            }
            if (message2 != null) {
                if (message2.equals("postLikeList")) {
                    // Only "postLikeList" triggers a like refetch, which is why the "none" sent by
                    // broadcastPostLiked leaves this fragment alone.
                    String postId = intent.getStringExtra("post_id");
                    if (isNetworkAvailable()) {
                        MyApplication.getInstance().cancelPendingRequests("USER_POST_LIST");
                        String url2 = "https://www.quillnest.example/api/v1/posts/_ID_".replace("_ID_", postId);
                        fetchPostLikeState(url2, postId);
                    }
                }
            }
        }
    };


    /**
     * Feed URL read from the arguments. Each list request appends "?view=list" or a page query to
     * it.
     */
    private String baseUrl;

    private final int startPage = 1;


    /**
     * Called with the EndlessScrollListener's page number. For example, page 3 with maxId 812
     * requests baseUrl followed by "?page=3&view=list&max_id=812". Without a network, the retry
     * button appears and page keeps the new value.
     */
    public void loadPage(int page) {
        this.page = page;
        if (isNetworkAvailable()) {
            String baseUrl2 = baseUrl + "?page=" + page + "&view=list&max_id=" + maxId;
            loadMorePosts(baseUrl2);
        } else {
            setFabVisibility(View.VISIBLE);
            showMessage("No internet connection");
        }
    }

    private boolean isLoading = false;

    private boolean hasLoaded = false;

    /**
     * Token captured once in onCreateView and used only by sendLike and sendUnlike.
     */
    private String authToken;

    /**
     * Starts as an empty list and is replaced by each successful parsePosts result, which becomes
     * the data of the new adapter.
     */
    public List<Listing> posts = new ArrayList<>();

    private RecyclerView recyclerView;

    private String logTag = FeedFragment.class.getSimpleName();

    private String currentUsername;

    /**
     * Initialises the Facebook SDK before the ShareDialog is created, and analytics before any
     * dialog can log, then reads the arguments and sets up the list. The first load is posted to
     * the refresh layout's queue so it runs after the view is attached.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FacebookSdk.sdkInitialize(getActivity());
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(getActivity());
        analytics = FirebaseAnalytics.getInstance(getActivity());
        self = this;
        View rootView = inflater.inflate(R.layout.activity_list_view_post, container, false);
        fab = (FloatingActionButton) rootView.findViewById(R.id.fab);

        authToken = MyApplication.getInstance().getHelper().getUser().getAuthToken();
        baseUrl = getArguments().getString("url");
        currentUsername = MyApplication.getInstance().getHelper().getUser().getUsername();
        prefs = getActivity().getSharedPreferences(
                "SELNEZO", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        recyclerView = (RecyclerView) rootView.findViewById(R.id.rvFeed);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        // The listener keeps its own page counter and calls loadPage with it when the end of the
        // list comes near. self is used because the anonymous class runs outside this method's
        // scope.
        recyclerView.addOnScrollListener(new EndlessScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                self.loadPage(page);
            }
        });


        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setOnRefreshListener((SwipeRefreshLayout.OnRefreshListener) this);

        // The Runnable runs once the layout is attached, so setRefreshing(true) actually shows the
        // spinner for the first load.
        refreshLayout.post(new Runnable() {

            @Override
            public void run() {
                if (isNetworkAvailable()) {
                    refreshLayout.setRefreshing(true);
                    loadPosts(baseUrl + "?view=list");
                } else {
                    refreshLayout.setRefreshing(false);
                    showMessage("No internet connection");
                    setFabVisibility(View.VISIBLE);
                }
            }
        });
        refreshLayout.setColorSchemeResources(
                R.color.style_color_primary
        );
        // Disables the swipe gesture, so the layout works only as the loading indicator driven by
        // the code above.
        refreshLayout.setEnabled(false);

        // The floating button acts as the retry control for failed or offline loads.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryLoad();
            }
        });

        return rootView;
    }

    /**
     * The floating button is the retry control. page still at 1 means the first load never
     * completed, so the whole list is reloaded. Any other value re-requests that page number,
     * which after a successful loadPage(n) is n + 1 and after a failed one is n.
     */
    public void retryLoad() {
        if (isNetworkAvailable()) {
            setFabVisibility(View.GONE);
            if (page == 1) {
                reloadPosts();
            } else {
                loadPage(page);
            }
        } else {
            setFabVisibility(View.VISIBLE);
            showMessage("No internet connection");
        }
    }


    /**
     * Unregisters the receiver that onResume registered, and asks the application to cancel
     * requests tied to the host activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);
        MyApplication.getInstance().cancelPendingRequests(getActivity());
    }

    /**
     * Also cancels pending requests when the fragment pauses, so a response cannot update a screen
     * that is leaving the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        MyApplication.getInstance().cancelPendingRequests(getActivity());
    }

    /**
     * Handles only request code 1, from checkPermissionsAndShare. Only the first result is
     * checked, which is the read-storage permission because of the array order there, before the
     * share dialog opens with the saved caption.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 1) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showMessage("Permission granted");
            showShareDialog(caption);
        } else {
            showMessage("Permission denied");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered with the "LocalBroadcast" action, the same action this fragment uses for its
        // own like and delete broadcasts.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        // The receiver stays registered until onDestroy, so drop any earlier registration first
        broadcastManager.unregisterReceiver(messageReceiver);
        broadcastManager.registerReceiver(messageReceiver, new IntentFilter("LocalBroadcast"));
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
