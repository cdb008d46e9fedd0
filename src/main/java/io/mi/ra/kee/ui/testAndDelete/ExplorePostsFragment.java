/*
 * Shows a scrolling list of entries fetched from a JSON API and lets the user like, repost,
 * nominate, delete, report, edit and share them. loadFeed fills a new EntryAdapter with the first
 * page. EndlessScrollListener then drives loadPage and loadMorePosts, which append later pages
 * keyed by lastPostId and track a page counter so the retry button can resend a failed page. Every
 * network call is a Volley JsonObjectRequest with authapi and authtoken headers, and every failure
 * or server message goes through onResult to the host activity. Local broadcasts reload the feed
 * or patch one post's like and comment counts in place. The share paths render a view into a
 * watermarked bitmap, write it to the cache and hand it to other apps through a FileProvider URI.
 */
package io.mi.ra.kee.ui.testAndDelete;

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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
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
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.feed.adapter.EndlessScrollListener;
import app.feed.adapter.PostItemAnimator3;
import app.model.Post;
import app.core.base.shared.feed.model.UnsplashPhoto;
import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.NewPostActivityEdit;
import io.mi.ra.kee.ui.activity.ReportActivity;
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

// explore
public class ExplorePostsFragment extends Fragment implements EntryAdapter.EntryListener, PostActionListener, SwipeRefreshLayout.OnRefreshListener,
        ResultListener {

    // Share Dialog
    CallbackManager callbackManager;
    /**
     * Created in onCreateView together with callbackManager. shareToFacebook shows its photo
     * content through it, and onActivityResult passes results on to callbackManager.
     */
    ShareDialog shareDialog;

    /**
     * Replaced by a new EntryAdapter on every successful loadFeed and null until the first reply
     * arrives. The receiver and refreshPostComments check it before use; the other handlers that
     * touch it assume a load has already succeeded.
     */
    public EntryAdapter feedAdapter;
    private String username;
    private String tag;
    /**
     * Holds the id field of the last article parsed by parsePosts or parseMorePosts. loadPage
     * sends it as page_id, so it acts as the paging cursor. refreshFeed does not reset it, but the
     * next parse overwrites it whenever the reply has entries.
     */
    private int lastPostId = 0;
    /**
     * Set to parsePosts' result after each first-page load and handed to the new adapter. Entries
     * from later pages go only to the adapter through addPosts, never into this list.
     */
    public List<Post> posts = new ArrayList<>();
    /**
     * Base endpoint taken from the url argument. The initial load and refreshFeed use it as is,
     * loadPage appends page_id to it, and the receiver reassigns it on profile or post edits.
     */
    private String feedUrl;
    private FloatingActionButton fab;

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private ImageView emptyImage;
    private TextView emptyText;
    private RelativeLayout emptyLayout;
    /**
     * Page counter for endless scrolling. A value of 1 means only the first page is loaded, and
     * onFabClick uses that to choose between a full refresh and resending a later page.
     */
    private int page = 1;
    /**
     * Read once in onCreateView. Only sendLike's headers use this copy; the other requests read
     * the token from the current user each time they build headers.
     */
    private String authToken;
    /**
     * Helper whose subscription status decides premiumUser in onCreateView.
     */
    private PreferenceStore userSession;
    private int deletePosition;
    /**
     * Firebase Analytics instance used for the engagement, consumption, like, repost, boost and
     * share events logged below.
     */
    private FirebaseAnalytics analytics;
    private String userName;
    /**
     * The view that captureView, shareViewAsImage and shareToFacebook render into a bitmap. It
     * must be laid out with a non-zero width and height when those run.
     */
    private FrameLayout shareView;
    private String imageId;
    private String pendingCaption;
    private AdView adView;
    /**
     * Each of loadFeed, loadMorePosts, refreshPostComments, deletePost and refreshPostLikes
     * overwrites this field, so it refers only to the most recently built of those requests.
     */
    private JsonObjectRequest currentRequest;
    /**
     * JSON body shared by sendLike, repostPost and nominatePost. Each rebuilds it just before
     * building its POST.
     */
    private org.json.JSONObject requestBody;
    /**
     * The host activity when it implements ResultListener, set in onAttach. onResult forwards
     * messages to it and drops them while it is null.
     */
    ResultListener messageListener;
    /**
     * Last comment count read by refreshPostComments, kept as the text the server returned.
     */
    private String commentsCount;
    private String logTag = ExplorePostsFragment.class.getSimpleName();

    /**
     * Like state from the last refreshPostLikes reply. updateLikeState writes both fields before
     * pushing them into the adapter.
     */
    private String likesCount;
    private int isLiked;
    /**
     * Private preferences file named SELNEZO. onEditClick writes the escaped title, body and
     * caption through prefsEditor before it opens the edit screen.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Decided from the subscription status in onCreateView and passed into each new EntryAdapter,
     * so a change only shows after the next loadFeed.
     */
    private Boolean premiumUser = false;

    // Reacts to local broadcasts about profile and post changes
    private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        // Each broadcast carries a message and, optionally, a message_list, and both are checked
        // independently. One broadcast can therefore schedule both a comment refresh and a like
        // refresh for the same post id.
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            String messageList = intent.getStringExtra("message_list");

            // Profile and post edits reassign feedUrl from the current username and reload the
            // whole feed, so edited entries show fresh data. When offline, nothing happens and the
            // old list stays.
            if (message.equals("editProfile") || message.equals("editPhoto") || message.equals("postEdit")) {
                username = MyApplication.getInstance().getHelper().getUser().getUsername();
                feedUrl = "https://api.example/prod/challenges/entries".replace("_ID_", username);
                if (isNetworkAvailable()) {
                    loadFeed(feedUrl);
                }
            } else if (message.equals("postDeletedUserPost")) {
                String postId = intent.getStringExtra("post_id");
                if (feedAdapter != null) {
                    feedAdapter.removePostById(Integer.valueOf(postId));
                    feedAdapter.notifyDataSetChanged();
                }
            } else if (message.equals("postComment")) {
                String postId = intent.getStringExtra("post_id");
                if (isNetworkAvailable()) {
                    MyApplication.getInstance().cancelPendingRequests("USER_POST_LIST");
                    refreshPostComments("https://api.example/prod/viewpost".replace("_ID_", postId), postId);
                }
            }

            // Checked after the message branches. message must still be non-null here, because the
            // nested check calls equals on it.
            if (messageList != null && messageList.equals("postLikeList")) {
                String postId = intent.getStringExtra("post_id");
                if (isNetworkAvailable()) {
                    // Same USER_POST_LIST cancel as for comments, skipped when this broadcast has
                    // just queued a comment refresh.
                    if (!message.equals("postComment")) {
                        MyApplication.getInstance().cancelPendingRequests("USER_POST_LIST");
                    }
                    refreshPostLikes("https://api.example/prod/viewpost".replace("_ID_", postId), postId);
                }
            }
        }
    };

    /**
     * Returns true only while attached to an activity and while the active network reports
     * connected. A detached fragment counts as offline, so callers skip their requests after
     * detach.
     */
    private boolean isNetworkAvailable() {

        boolean isConnected = false;
        if (getActivity() != null) {
            //check network connection
            ConnectivityManager conMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
            if(activeNetwork != null && activeNetwork.isConnected())
                isConnected = true;
        }

        return isConnected;
    }

    /**
     * Stores the feed URL and tag under the keys url and tag. onCreateView reads these arguments
     * back, so the fragment must be built through this factory or given the same keys.
     */
    public static ExplorePostsFragment newInstance(String feedUrl, String tag) {
        ExplorePostsFragment entryListFragment = new ExplorePostsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", feedUrl);
        bundle.putString("tag", tag);
        entryListFragment.setArguments(bundle);
        return entryListFragment;
    }

    /**
     * Turns a feed reply into Post objects and drives the empty state. With error false and
     * success 1 it returns the entries. A success value other than 1, or zero entries, shows No
     * Entries Yet. With error true it shows the server message both through onResult and in the
     * empty text. Any missing integer field makes getInt throw, which aborts the whole parse back
     * to the caller.
     */
    private List<Post> parsePosts(org.json.JSONObject response) throws org.json.JSONException {

        List<Post> posts = new ArrayList<>();

        Log.d(logTag, response.toString());
        if (!response.getBoolean("error")) {
            if (response.getInt("success") == 1) {
                org.json.JSONArray articles = response.getJSONArray("posts");
                for (int i = 0; i < articles.length(); i++) {
                    org.json.JSONObject article = articles.getJSONObject(i);
                    Post post = new Post(
                            article.optString("title"),
                            article.optString("body"),
                            article.optString("timestamp"),
                            article.getInt("post_id"),
                            article.optString("caption"),
                            article.optString("comment_view_text"),
                            article.getInt("text_color"),
                            article.getInt("bg_color"),
                            article.getInt("text_align"),
                            article.getInt("text_size"),
                            article.optString("text_font"),
                            0,
                            String.valueOf(article.getInt("likes_count")),
                            String.valueOf(article.getInt("comments_count")),
                            article.optString("background_image_url"),
                            String.valueOf(article.getInt("background_image_id")));

                    // language
                    post.setHint(article.optString("language"));

                    // reposts count
                    post.setPreview(String.valueOf(article.getInt("reposts_count")));

                    // text background
                    post.setViews(article.getInt("text_bg_color"));

                    // optString gives an empty string when unsplash_photo is absent. Those posts
                    // get a placeholder UnsplashPhoto of empty strings instead of null, so later
                    // code such as onEditClick can call its getters without a null check.
                    if (!article.optString("unsplash_photo").toString().equals("")) {
                        org.json.JSONObject unsplash = articles.getJSONObject(i).getJSONObject("unsplash_photo");
                        UnsplashPhoto unsplashPhoto = new UnsplashPhoto(unsplash.optString("unsplash_id"), unsplash.optString("photo_link"), unsplash.optString("photographer_name"), unsplash.optString("photographer_link"));
                        post.setAuthor(unsplashPhoto);
                    } else {
                        post.setAuthor(new UnsplashPhoto("", "", "", ""));
                    }

                    posts.add(post);
                    // Reassigned for every article, so after the loop it holds the id of the final
                    // entry, which the next loadPage sends as page_id. A reply with no entries
                    // leaves the old value in place.
                    lastPostId = article.getInt("id");
                }
            }

            // An empty list is still returned rather than null, so loadFeed always rebuilds the
            // adapter after a parsed reply and clears any old rows.
            if (!posts.isEmpty()) {
                return posts;
            } else {
                setEmptyVisibility(View.VISIBLE);
                emptyText.setText("No Entries Yet");
                return posts;
            }

        } else {
            // The server text goes both to the host activity and into the empty-state label, so it
            // stays visible after the transient message is gone.
            onResult(response.getString("message"));
            setEmptyVisibility(View.VISIBLE);
            emptyText.setText(response.getString("message"));
            return posts;
        }
    }

    /**
     * Uses the same field mapping as parsePosts and also advances lastPostId, but it handles an
     * empty page differently. Only error true reveals the empty views with the server message, so
     * reaching the end of the feed stays silent and leaves the loaded entries on screen.
     */
    private List<Post> parseMorePosts(org.json.JSONObject response) throws org.json.JSONException {

        List<Post> posts = new ArrayList<>();
        if (!response.getBoolean("error")) {
            if (response.getInt("success") == 1) {

                org.json.JSONArray articles = response.getJSONArray("posts");

                for (int i = 0; i < articles.length(); i++) {
                    org.json.JSONObject article = articles.getJSONObject(i);
                    Post post = new Post(
                            article.optString("title"),
                            article.optString("body"),
                            article.optString("timestamp"),
                            article.getInt("post_id"),
                            article.optString("caption"),
                            article.optString("comment_view_text"),
                            article.getInt("text_color"),
                            article.getInt("bg_color"),
                            article.getInt("text_align"),
                            article.getInt("text_size"),
                            article.optString("text_font"),
                            0,
                            String.valueOf(article.getInt("likes_count")),
                            String.valueOf(article.getInt("comments_count")),
                            article.optString("background_image_url"),
                            String.valueOf(article.getInt("background_image_id")));

                    // language
                    post.setHint(article.optString("language"));

                    // reposts count
                    post.setPreview(String.valueOf(article.getInt("reposts_count")));

                    // text background
                    post.setViews(article.getInt("text_bg_color"));

                    if (!article.optString("unsplash_photo").toString().equals("")) {
                        org.json.JSONObject unsplash = articles.getJSONObject(i).getJSONObject("unsplash_photo");
                        UnsplashPhoto unsplashPhoto = new UnsplashPhoto(unsplash.optString("unsplash_id"), unsplash.optString("photo_link"), unsplash.optString("photographer_name"), unsplash.optString("photographer_link"));
                        post.setAuthor(unsplashPhoto);
                    } else {
                        post.setAuthor(new UnsplashPhoto("", "", "", ""));
                    }

                    posts.add(post);
                    lastPostId = article.getInt("id");
                }
            }

        } else {
            onResult(response.getString("message"));
            setEmptyVisibility(View.VISIBLE);
            // Showing the empty views here lays them over the entries already in the list, because
            // the adapter is not cleared on this path.
            emptyText.setText(response.getString("message"));
        }

        return posts;
    }

    /**
     * Returns the comments_count text of the single post object. With error true it returns null
     * and sends the message to onResult, and the caller then leaves the adapter unchanged.
     */
    private String parseCommentsCount(org.json.JSONObject response) throws org.json.JSONException {

        String commentsCount = null;
        if (!response.getBoolean("error")) {
            org.json.JSONObject posts = response.optJSONObject("posts");
            commentsCount = posts.optString("comments_count");
        } else {
            onResult(response.getString("message"));
        }
        return commentsCount;
    }

    /**
     * On error false, reads is_liked as an integer and likes_count as text from the posts object
     * and writes both into the adapter entry with that post id. An error reply changes nothing and
     * shows nothing. is_liked must be integer text, or parseInt throws and the caller's catch
     * swallows it.
     */
    private void updateLikeState(org.json.JSONObject response, String post_id) throws org.json.JSONException {

        if (!response.getBoolean("error")) {
            org.json.JSONObject posts = response.optJSONObject("posts");
            isLiked = Integer.parseInt(posts.optString("is_liked"));
            likesCount = posts.optString("likes_count");
            if (likesCount != null) {
                feedAdapter.updateLikes(Integer.valueOf(post_id), likesCount, isLiked);
                feedAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Fetches the first page and replaces the adapter with a new one built from the parsed list,
     * which drops any entries added by paging. The spinner is shown and the retry button and empty
     * state are hidden up front; the error listener reverses this.
     */
    private void loadFeed(String feedUrl) {

        swipeRefresh.setRefreshing(true);
        setFabVisibility(View.GONE);
        setEmptyVisibility(View.GONE);

        // Adds the current user's id as primary_user_id through Uri.Builder, which encodes the
        // value and joins it to the URL's query.
        Uri.Builder uri = Uri.parse(feedUrl).buildUpon();
        uri.appendQueryParameter("primary_user_id", String.valueOf(MyApplication.getInstance().getHelper().getUser().getId()));
        Log.d("challenge_entries_test", uri.toString());

        currentRequest = new JsonObjectRequest(Request.Method.GET, uri.toString(), new Response.Listener<org.json.JSONObject>() {
            @Override
            public void onResponse(org.json.JSONObject response) {

                swipeRefresh.setRefreshing(false);

                Log.d("challenge_entries_test", response.toString());

                // If parsing throws, the field posts keeps the list it held before, and the block
                // below rebuilds the adapter from that older list.
                try {
                    posts = parsePosts(response);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (posts != null) {
                    feedAdapter = new EntryAdapter(getActivity(), posts, ExplorePostsFragment.this, tag, premiumUser);
                    feedAdapter.setActionListener(ExplorePostsFragment.this);
                    recyclerView.setAdapter(feedAdapter);
                    // setOnScrollListener replaces the single legacy listener on each load, so
                    // repeated loads do not stack FeedScrollManager callbacks. The
                    // EndlessScrollListener added with addOnScrollListener in onCreateView stays
                    // registered alongside it.
                    recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                            FeedScrollManager.getInstance().onScrolled(recyclerView, dx, dy);
                        }
                    });
                    // A new animator is set for each adapter, and loadMorePosts sets one again
                    // after appending.
                    recyclerView.setItemAnimator(new PostItemAnimator3());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the retry button and the Could Not Load empty state appear, then the
                // spinner stops. The detailed message is chosen below.
                setFabVisibility(View.VISIBLE);
                setEmptyVisibility(View.VISIBLE);
                emptyText.setText("Could Not Load");
                swipeRefresh.setRefreshing(false);

                // When the server answered, its body is read as UTF-8 JSON and its message is
                // shown only if error is true; a body that is not such JSON is ignored, leaving
                // only the empty-state text. Without a response, the Volley error class picks a
                // fixed message, and a class that is not listed shows none.
                if (error != null) {
                    if (error.networkResponse != null) {
                        String responseBody = null;
                        try {
                            responseBody = new String(error.networkResponse.data, "utf-8");
                            org.json.JSONObject jsonObject = new org.json.JSONObject(responseBody);
                            boolean errorMemberExists = jsonObject.getBoolean("error");
                            if (errorMemberExists) {
                                String ms = jsonObject.getString("message");
                                onResult(ms);
                            }
                        } catch (org.json.JSONException e) {
                        } catch (UnsupportedEncodingException e) {
                        }
                    } else {
                        // The classes are tested in this order, so when an error is an instance of
                        // more than one, the first match decides the message.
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
                Map<String, String> params = new HashMap<>();
                params.put("authapi", MyApplication.getInstance().getHelper().getApiKey());
                params.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                return params;
            }

            @Override
            protected VolleyError parseNetworkError(VolleyError volleyError) {
                return super.parseNetworkError(volleyError);
            }

            @Override
            protected Response<org.json.JSONObject> parseNetworkResponse(NetworkResponse response) {
                try {
                    Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);
                    // parseCacheHeaders returns null when the headers forbid caching, so a new
                    // entry is made and the reply is cached anyway.
                    if (cacheEntry == null) {
                        cacheEntry = new Cache.Entry();
                    }
                    final long cacheHitTime = 1000 * 60 * 3;
                    final long cacheExpired = 1000 * 60 * 60 * 24;
                    long now = System.currentTimeMillis();
                    final long softExpire = now + cacheHitTime;
                    final long ttl = now + cacheExpired;
                    cacheEntry.data = response.data;
                    cacheEntry.softTtl = softExpire;
                    cacheEntry.ttl = ttl;
                    String headerValue;
                    // Date and Last-Modified are parsed again when present, so the entry keeps the
                    // server's timestamps even though the expiry times above ignore the server.
                    headerValue = response.headers.get("Date");
                    if (headerValue != null) {
                        cacheEntry.serverDate = HttpHeaderParser.parseDateAsEpoch(headerValue);
                    }
                    headerValue = response.headers.get("Last-Modified");
                    if (headerValue != null) {
                        cacheEntry.lastModified = HttpHeaderParser.parseDateAsEpoch(headerValue);
                    }
                    cacheEntry.responseHeaders = response.headers;
                    // Decodes the body with the charset from Content-Type, or Volley's default
                    // when none is given. An unsupported charset or invalid JSON becomes a
                    // ParseError, which reaches the error listener instead of onResponse.
                    final String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                    return Response.success(new org.json.JSONObject(jsonString), cacheEntry);
                } catch (UnsupportedEncodingException | org.json.JSONException e) {
                    return Response.error(new ParseError(e));
                }
            }
        };

        // Adding request to request queue
        int socketTimeout = 5000;//5 seconds - change to what you want
        // Uses a 5000 ms timeout, up to 2 retries and a backoff multiplier of 2. Volley grows the
        // timeout by itself times the multiplier on each retry, giving 5000, 15000 and 45000 ms
        // across at most three attempts.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                2, 2);
        currentRequest.setRetryPolicy(policy);

        MyApplication.getInstance().addToRequestQueue(currentRequest);
    }

    /**
     * Fetches a further page from a URL that already carries page_id and appends the parsed
     * entries to the existing adapter. It expects loadFeed to have created feedAdapter first; if
     * not, addPosts throws inside the try and that page is dropped.
     */
    private void loadMorePosts(String feedUrl) {
        swipeRefresh.setRefreshing(true);
        // page is advanced before the request goes out and put back if the request fails, so
        // onFabClick passes the failed page back through loadPage.
        page = page + 1;
        setEmptyVisibility(View.GONE);
        setFabVisibility(View.GONE);

        Uri.Builder uri = Uri.parse(feedUrl).buildUpon();
        uri.appendQueryParameter("primary_user_id", String.valueOf(MyApplication.getInstance().getHelper().getUser().getId()));
        Log.d("challenge_entries_test", uri.toString());

        currentRequest = new JsonObjectRequest(Request.Method.GET, uri.toString(), new Response.Listener<org.json.JSONObject>() {
            @Override
            public void onResponse(org.json.JSONObject response) {

                Log.d("challenge_entries_test", response.toString());
                swipeRefresh.setRefreshing(false);

                try {
                    // A parse failure or a missing adapter is only logged. The spinner has already
                    // stopped and page stays advanced, and the retry button is not shown in this
                    // case.
                    List<Post> posts = parseMorePosts(response);
                    feedAdapter.addPosts(posts);
                    recyclerView.setItemAnimator(new PostItemAnimator3());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Example: onLoadMore(2) calls loadPage(2), which sets page to 2, and
                // loadMorePosts then raises it to 3. A failure brings it back to 2, and onFabClick
                // calls loadPage(2), which repeats the same step.
                page--;
                setFabVisibility(View.VISIBLE);
                setEmptyVisibility(View.VISIBLE);
                emptyText.setText("Could Not Load");
                swipeRefresh.setRefreshing(false);
                // The message is chosen by the same rules as loadFeed's error listener, shown
                // above the empty-state text.
                if (error != null) {
                    if (error.networkResponse != null) {
                        String responseBody = null;
                        try {
                            responseBody = new String(error.networkResponse.data, "utf-8");
                            org.json.JSONObject jsonObject = new org.json.JSONObject(responseBody);
                            boolean errorMemberExists = jsonObject.getBoolean("error");
                            if (errorMemberExists) {
                                String ms = jsonObject.getString("message");
                                onResult(ms);
                            }
                        } catch (org.json.JSONException e) {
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
                Map<String, String> params = new HashMap<>();
                params.put("authapi", MyApplication.getInstance().getHelper().getApiKey());
                params.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                return params;
            }

            @Override
            protected VolleyError parseNetworkError(VolleyError volleyError) {
                return super.parseNetworkError(volleyError);
            }

            @Override
            protected Response<org.json.JSONObject> parseNetworkResponse(NetworkResponse response) {
                try {
                    Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);
                    if (cacheEntry == null) {
                        cacheEntry = new Cache.Entry();
                    }
                    final long cacheHitTime = 1000 * 60 * 3;
                    final long cacheExpired = 1000 * 60 * 60 * 24;
                    long now = System.currentTimeMillis();
                    final long softExpire = now + cacheHitTime;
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
                    return Response.success(new org.json.JSONObject(jsonString), cacheEntry);
                } catch (UnsupportedEncodingException | org.json.JSONException e) {
                    return Response.error(new ParseError(e));
                }
            }
        };

        // Adding request to request queue
        int socketTimeout = 5000;//5 seconds - change to what you want
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                2, 2);
        currentRequest.setRetryPolicy(policy);

        MyApplication.getInstance().addToRequestQueue(currentRequest);
    }

    /**
     * Handles the retry button. It hides itself while working, then reloads the whole feed when
     * page is 1 and otherwise resends the later page through loadPage. When offline it stays
     * visible and reports that there is no connection.
     */
    public void onFabClick() {

        if (isNetworkAvailable()) {
            setFabVisibility(View.GONE);
            if (page == 1) {
                refreshFeed();
            } else {
                loadPage(page);
            }
        } else {
            setFabVisibility(View.VISIBLE);
            onResult("No internet connection");
        }
    }

    /**
     * POSTs a like for one post with the current user's id, username and photo in the body. The
     * reply is only logged and its fields read, and this method never touches the adapter.
     * Failures reach onResult by the same rules as loadFeed.
     */
    private void sendLike(String url, String postId) {

        try {
            // The body is built as JSON text. post_id is written in quotes as a string, while
            // primary_user_id is written bare, so getId's text must be a valid JSON number.
            requestBody = new org.json.JSONObject("{\"post_id\": \"" + postId + "\", \"primary_user_id\": "
                    + MyApplication.getInstance().getHelper().getUser().getId() + ", \"username\": \"" + MyApplication.getInstance().getHelper().getUser().getUsername()
                    + "\", \"photo\": \"" + MyApplication.getInstance().getHelper().getUser().getPhoto() + "\" }");
        } catch (org.json.JSONException e) {
            Log.d("like_test", e.toString());
        }

        Log.d("like_test", requestBody.toString());

        JsonObjectRequest jPostRequest = new JsonObjectRequest(Request.Method.POST, url, requestBody, new Response.Listener<org.json.JSONObject>() {
            @Override
            public void onResponse(org.json.JSONObject response) {

                try {
                    Log.d("like_test", response.toString());

                    // A success flag is read but not acted on, so a refused like shows nothing to
                    // the user.
                    if (!response.getBoolean("error")) {
                        response.getInt("success");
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
                        String responseBody = null;
                        try {
                            responseBody = new String(error.networkResponse.data, "utf-8");
                            org.json.JSONObject jsonObject = new org.json.JSONObject(responseBody);
                            boolean errorMemberExists = jsonObject.getBoolean("error");
                            if (errorMemberExists) {
                                String ms = jsonObject.getString("message");
                                onResult(ms);
                            }
                        } catch (org.json.JSONException e) {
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
                // Uses the token cached in onCreateView instead of reading the user again, unlike
                // every other request here.
                params.put("authtoken", authToken);
                params.put("authapi", MyApplication.getInstance().getHelper().getApiKey());
                return params;
            }
        };

        // Adding request to request queue
        int socketTimeout = 5000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                2, 2);
        jPostRequest.setRetryPolicy(policy);
        // Not cached, so every like reaches the server. It is queued under LIKE, the tag likePost
        // asks to cancel before sending the next like.
        jPostRequest.setShouldCache(false);

        MyApplication.getInstance().addToRequestQueue(jPostRequest, "LIKE");

    }

    /**
     * GETs one post and writes its comments_count into the adapter entry with that id. Nothing
     * changes if the adapter is missing or the reply has error true. The request is uncached and
     * queued under USER_POST_LIST, the tag the receiver cancels before scheduling a refresh.
     */
    private void refreshPostComments(String url, String postId) {
        currentRequest = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<org.json.JSONObject>() {
            @Override
            public void onResponse(org.json.JSONObject response) {

                // Reset before parsing, so a failed parse cannot reapply the count from an earlier
                // reply.
                commentsCount = null;
                try {
                    commentsCount = parseCommentsCount(response);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (commentsCount != null) {
                    if (feedAdapter != null) {
                        feedAdapter.updateCommentsCount(Integer.valueOf(postId), commentsCount);
                        feedAdapter.notifyDataSetChanged();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null) {
                    if (error.networkResponse != null) {
                        String responseBody = null;
                        try {
                            responseBody = new String(error.networkResponse.data, "utf-8");
                            org.json.JSONObject jsonObject = new org.json.JSONObject(responseBody);
                            boolean errorMemberExists = jsonObject.getBoolean("error");
                            if (errorMemberExists) {
                                String ms = jsonObject.getString("message");
                                onResult(ms);
                            }
                        } catch (org.json.JSONException e) {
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
                Map<String, String> params = new HashMap<>();
                params.put("authapi", MyApplication.getInstance().getHelper().getApiKey());
                params.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                return params;
            }
        };

        // Adding request to request queue
        int socketTimeout = 5000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                2, 2);
        currentRequest.setRetryPolicy(policy);
        // Caching is off so a repeated refresh for the same post always returns the current count
        // instead of a stored reply.
        currentRequest.setShouldCache(false);

        MyApplication.getInstance().addToRequestQueue(currentRequest, "USER_POST_LIST");
    }

    /**
     * Sends a DELETE for one post. Only when success is 1 does it report Post deleted, drop the
     * entry from the adapter and broadcast postDeleted with the id for other screens. A reply with
     * error true shows its message; any other success value shows nothing.
     */
    private void deletePost(String url, String postId) {

        currentRequest = new JsonObjectRequest(Request.Method.DELETE, url, new Response.Listener<org.json.JSONObject>() {
            @Override
            public void onResponse(org.json.JSONObject response) {

                try {

                    if (!response.getBoolean("error")) {

                        int isDeleted = response.getInt("success");
                        if (isDeleted == 1) {
                            onResult("Post deleted");

                            feedAdapter.removePostById(Integer.valueOf(postId));
                            feedAdapter.notifyDataSetChanged();
                            // Broadcast after the local removal. This fragment's own receiver
                            // ignores the postDeleted message, so the entry is not removed twice.
                            broadcastPostDeleted(postId);
                        }
                    } else {
                        onResult(response.getString("message"));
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
                        String responseBody = null;
                        try {
                            responseBody = new String(error.networkResponse.data, "utf-8");
                            org.json.JSONObject jsonObject = new org.json.JSONObject(responseBody);
                            boolean errorMemberExists = jsonObject.getBoolean("error");
                            if (errorMemberExists) {
                                String ms = jsonObject.getString("message");
                                onResult(ms);
                            }
                        } catch (org.json.JSONException e) {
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
                Map<String, String> params = new HashMap<>();
                params.put("authapi", MyApplication.getInstance().getHelper().getApiKey());
                params.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                return params;

            }
        };

        // Adding request to request queue
        int socketTimeout = 5000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                2, 2);
        currentRequest.setRetryPolicy(policy);

        MyApplication.getInstance().addToRequestQueue(currentRequest);
    }

    /**
     * GETs one post and applies its like count and liked flag through updateLikeState. Unlike the
     * other requests here, server error bodies show no message; only failures without a response
     * are reported.
     */
    private void refreshPostLikes(String url, String postId) {

        currentRequest = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<org.json.JSONObject>() {
            @Override
            public void onResponse(org.json.JSONObject response) {

                try {
                    updateLikeState(response, postId);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null) {
                    if (error.networkResponse != null) {
                        String responseBody = null;
                        try {
                            responseBody = new String(error.networkResponse.data, "utf-8");
                            org.json.JSONObject jsonObject = new org.json.JSONObject(responseBody);
                            jsonObject.getBoolean("error");
                        } catch (org.json.JSONException e) {
                        } catch (UnsupportedEncodingException e) {
                        }
                    } else {
                        // no networkResponse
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
                Map<String, String> params = new HashMap<>();
                params.put("authapi", MyApplication.getInstance().getHelper().getApiKey());
                params.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                return params;

            }
        };

        // Adding request to request queue
        int socketTimeout = 5000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                2, 2);
        currentRequest.setRetryPolicy(policy);

        // Queued under USER_POST_LIST, the same tag as comment refreshes, which is why the
        // receiver skips its second cancel when a broadcast has just queued a comment refresh.
        MyApplication.getInstance().addToRequestQueue(currentRequest, "USER_POST_LIST");
    }

    /**
     * Sent with the LocalBroadcast action that eventReceiver is registered for, carrying the
     * message postDeleted and the post id as text.
     */
    private void broadcastPostDeleted(String postId) {
        Intent intent = new Intent("LocalBroadcast");
        intent.putExtra("message", "postDeleted");
        intent.putExtra("post_id", postId);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Logs engagement and consumption events with medium like, plus a like event. It then asks to
     * cancel pending LIKE requests, the tag sendLike queues under, before sending this one, so
     * rapid taps leave only the newest like queued.
     */
    public void likePost(int postId) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.MEDIUM, "like");
        analytics.logEvent("engagement", bundle);

        Bundle bundle1 = new Bundle();
        bundle1.putString(FirebaseAnalytics.Param.MEDIUM, "like");
        analytics.logEvent("consumption", bundle1);

        Bundle bundle2 = new Bundle();
        analytics.logEvent("like", bundle2);

        Log.d("onlike_called", "onlike_called");
        MyApplication.getInstance().cancelPendingRequests("LIKE");
        sendLike("https://api.example/prod/likes".replace("_ID_", String.valueOf(postId)), String.valueOf(postId));
    }

    /**
     * Loads a later page. EndlessScrollListener calls it with its own page number and onFabClick
     * calls it with the stored one. It overwrites page before loadMorePosts advances it and builds
     * the URL from feedUrl plus page_id set to lastPostId, so the entries returned depend on
     * lastPostId, not on page.
     */
    public void loadPage(int page) {
        this.page = page;

        if (isNetworkAvailable()) {
            loadMorePosts(feedUrl + "&page_id=" + lastPostId);
        } else {
            setFabVisibility(View.VISIBLE);
            onResult("No internet connection");
        }
    }

    /**
     * Places the watermark image at the left edge with a vertical position of 1 minus 70 over the
     * image height. For a 700 px tall bitmap that is 1 - 0.1 = 0.9, and for 1400 px it is 0.95, so
     * taller images push it proportionally nearer the bottom.
     */
    public Bitmap addWatermark(Bitmap originalBitmap, Bitmap watermarkBitmap) {
        float scale =  1 - 70f/originalBitmap.getHeight();
        com.watermark.androidwm_light.bean.WatermarkImage watermarkOptions = new com.watermark.androidwm_light.bean.WatermarkImage(watermarkBitmap);
        watermarkOptions.setPositionX(0.0);
        watermarkOptions.setPositionY(scale);
        watermarkOptions.setImageAlpha(500);
        watermarkOptions.setSize(0.2);
        com.watermark.androidwm_light.WatermarkBuilder builder = com.watermark.androidwm_light.WatermarkBuilder.create(getActivity(), originalBitmap);

        builder.loadWatermarkImage(watermarkOptions);
        return builder.getWatermark().getOutputImage();
    }

    /**
     * Clears the adapter, resets page to 1 and reloads from feedUrl when online with a URL set.
     * When offline it shows the retry button, and reports no connection only while an activity is
     * attached.
     */
    public void refreshFeed() {
        if (feedAdapter != null) {
            feedAdapter.clearPosts();
        }
        page = 1;

        if (isNetworkAvailable()) {
            if (feedUrl != null) {
                loadFeed(feedUrl);
            }
        } else {
            setFabVisibility(View.VISIBLE);
            if (getActivity() != null) {
                onResult("No internet connection");
            }
        }
    }

    /**
     * Only stops the indicator. Pull-to-refresh is disabled in onCreateView, and reloads go
     * through refreshFeed or the retry button instead.
     */
    @Override
    public void onRefresh() {
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Writes the bitmap as PNG to images/image.png in the cache directory, then calls the share
     * method that matches type. shareToInstagram, shareToWhatsapp and shareToOthers all read that
     * same file through the FileProvider, so it must be written first. Each call overwrites the
     * previous image, and the quality value is ignored for PNG.
     */
    public void shareImage(Bitmap bitmap, String type) {

        boolean success = false;
        try {
            File cachePath = new File(getActivity().getCacheDir(), "images");
            cachePath.mkdirs(); // don't forget to make the directory
            FileOutputStream stream = new FileOutputStream(cachePath + "/image.png"); // overwrites this image every time
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.close();
            success = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Type names are matched case-sensitively. An unknown type writes the file but shares
        // nothing, and a failed write shows a toast instead of sharing.
        if (success) {
            switch (type) {
                case "instagram":
                    shareToInstagram();
                    break;
                case "whatsapp":
                    shareToWhatsapp();
                    break;
                case "others":
                    shareToOthers();
                    break;
            }
        } else {
            Toast.makeText(getActivity(), "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Saves the bitmap and reports the outcome: success through onResult, an existing file as a
     * toast, and the text of any exception as a toast. On Android 10 and later it inserts a JPEG
     * into MediaStore under DCIM. Earlier versions write a PNG at quality 90 into a folder on
     * external storage and then ask the system to index it.
     */
    public void saveImageToGallery(Bitmap finalBitmap, String image_file_name) {

        String root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Selnezo";
        File myDir = new File(root);

        // The folder is created first so the pre-Android 10 FileOutputStream does not fail for a
        // missing parent directory.
        if (!myDir.exists()) {
            myDir.mkdirs();
        }

        File file = new File(myDir, image_file_name);
        String result = null;

        // The existence check looks at the file in that folder, so a second save with the same
        // name ends with Image already saved instead of writing again.
        if (!file.exists()) {

            try {
                // storing to gallery - start
                int SDK_INT = android.os.Build.VERSION.SDK_INT;
                if (SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentResolver resolver = getActivity().getContentResolver();
                    ContentValues contentValues = new ContentValues();
                    // The display name is the given name with .jpg added, and the MIME type and
                    // DCIM location are stored with the row so gallery apps list the image.
                    contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, image_file_name + ".jpg");
                    contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpg");
                    contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
                    // insert can return null. requireNonNull then throws a NullPointerException,
                    // which the catch below turns into a toast of its text.
                    Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                    OutputStream fos = resolver.openOutputStream(Objects.requireNonNull(imageUri));
                    finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    Objects.requireNonNull(fos).close();

                } else {

                    if (SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        FileOutputStream out = new FileOutputStream(file);
                        finalBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                        out.flush();
                        out.close();

                        // On KitKat and later, a scan request for just this file makes it show in
                        // gallery apps. Before KitKat the whole storage is announced as remounted
                        // instead.
                        Intent mediaScanIntent = new Intent(
                                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        Uri contentUri = Uri.fromFile(file);
                        mediaScanIntent.setData(contentUri);
                        getActivity().sendBroadcast(mediaScanIntent);


                    } else {
                        FileOutputStream out = new FileOutputStream(file);
                        finalBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                        out.flush();
                        out.close();
                        getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                    }

                }

                result = "success";

            } catch (Exception e) {
                result = e.toString();
                e.printStackTrace();
            }

        } else if (file.exists()) {
            result = "storedAlready";
        } else {
            result = "notStored";
        }


        // result is non-null here, because every branch above assigns it.
        if (result.equals("success")) {
            onResult("Image saved");
        } else if (result.equals("storedAlready")) {
            Toast.makeText(getActivity(), "Image already saved", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Renders the view into a bitmap of its current size over a translucent backdrop, watermarks
     * it with the app drawable and passes it to shareImage. The view must be laid out, because
     * createBitmap rejects a zero width or height.
     */
    public void shareViewAsImage(View view, String type) {

        Bitmap newBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(newBitmap);
        // The backdrop is drawn before the view, so areas the view leaves transparent come out
        // tinted instead of clear.
        c.drawARGB(100, 225,225,255);
        view.draw(c);
        Bitmap lmao = BitmapFactory.decodeResource(getResources(), R.drawable.selnezo);
        newBitmap = addWatermark(newBitmap, lmao);
        shareImage(newBitmap, type);
    }

    /**
     * Opens NewPostActivityEdit prefilled from the post at that position. If the post's getSlug
     * value is the text true, the post counts as a repost and editing is blocked. Title, body and
     * caption travel through the SELNEZO preferences after HTML escaping, while styling,
     * background and photo credit travel as intent extras.
     */
    @Override
    public void onEditClick(int position, ViewGroup button) {

        FeedScrollManager.getInstance().closeOpenMenu();
        Post post = feedAdapter.getPost(position);
        // getSlug must not return null, because equals is called on its result before any other
        // check.
        if (post.getSlug().equals("true")) {
            onResult("Reposted post cannot be edited");
        } else {
            String title = null;
            String body = null;
            String caption = null;

            if (post != null) {
                title = post.getGuid();
                body = post.getTitle();
                post.getUser().getUsername();
                caption = post.getContent();
            }

            // escapeHtml4 returns null for null input, so a missing value is stored as null. Each
            // value is committed synchronously before the activity starts, so the edit screen can
            // read it at once.
            prefsEditor.putString("title", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(title));
            prefsEditor.commit();

            prefsEditor.putString("body", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(body));
            prefsEditor.commit();

            prefsEditor.putString("caption", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(caption));
            prefsEditor.commit();

            // Each extra key is paired with one Post getter as written. Changing either side
            // changes what the edit screen receives under that key.
            Intent intent = new Intent(getActivity(), NewPostActivityEdit.class);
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
            intent.putExtra("photographer_name", post.getAuthor().getPhotographerName());
            intent.putExtra("unsplash_id", post.getAuthor().getUnsplashId());
            intent.putExtra("photographer_link", post.getAuthor().getPhotographerLink());
            intent.putExtra("post_type", "EDIT");
            startActivity(intent);
        }
    }

    /**
     * Does the same rendering as shareViewAsImage, without the watermark or the share step.
     * Callers add the watermark themselves.
     */
    public Bitmap captureView(View view) {
        Bitmap newBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(newBitmap);
        c.drawARGB(100, 225,225,255);
        view.draw(c);
        return newBitmap;
    }

    /**
     * Closes any open item menu and asks for confirmation before repostPost runs. The post's
     * getColor value, as text, is passed on as the id.
     */
    @Override
    public void onRepostClick(int position, ViewGroup button) {
        FeedScrollManager.getInstance().closeOpenMenu();
        showRepostDialog(String.valueOf(feedAdapter.getPost(position).getColor()));
    }


    @Override
    public void onNominateClick(int position, ViewGroup button) {

    }

    /**
     * Type 1 opens the delete confirmation and any other type opens ReportActivity. Both receive
     * the value this method gets as position as their post id. When offline, neither runs.
     */
    @Override
    public void onReportClick(int position, int type) {

        FeedScrollManager.getInstance().closeOpenMenu();

        if (isNetworkAvailable()) {

            if (type == 1) {
                showDeleteDialog(position);
            } else {
                Intent intent = new Intent(getActivity(), ReportActivity.class);
                intent.putExtra("post_id", String.valueOf(position));
                startActivity(intent);
            }

        } else {
            onResult("No internet connection");
        }
    }

    /**
     * Follows the same flow as onRepostClick but leads to the nomination dialog and nominatePost.
     */
    @Override
    public void onBoostClick(int position, ViewGroup button) {

        FeedScrollManager.getInstance().closeOpenMenu();
        showNominateDialog(String.valueOf(feedAdapter.getPost(position).getColor()));
    }

    /**
     * POSTs a repost of the given post for the current user. The id goes into the JSON text
     * without quotes, so it must be numeric text. The username goes through JSONObject.quote, and
     * the photo is wrapped in plain quotes. Success 1 shows a confirmation, any other success
     * value or an unreadable reply shows a generic failure, and error true shows the server
     * message.
     */
    public void repostPost(String id) {

        try {
            requestBody = new org.json.JSONObject("{\"post_id\": " + id + ", \"primary_user_id\": "
                    + MyApplication.getInstance().getHelper().getUser().getId() + ", \"username\": " + org.json.JSONObject.quote(MyApplication.getInstance().getHelper().getUser().getUsername()) + ", \"photo\": \"" + MyApplication.getInstance().getHelper().getUser().getPhoto() + "\" }");
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }

        String url = "https://api.example/prod/reposts".replace("_ID_", id);

        // repostPost and nominatePost share the SEND_POST tag, so starting either one asks for a
        // pending request of the other to be cancelled as well.
        MyApplication.getInstance().cancelPendingRequests("SEND_POST");

        JsonObjectRequest jPostRequest = new JsonObjectRequest(Request.Method.POST, url, requestBody, new Response.Listener<org.json.JSONObject>() {

            @Override
            public void onResponse(org.json.JSONObject response) {

                try {

                    if (!response.getBoolean("error")) {
                        int isReposted = response.getInt("success");
                        if (isReposted == 1) {
                            onResult("Post successfully reposted!");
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
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (error != null) {
                    if (error.networkResponse != null) {
                        String responseBody = null;
                        try {
                            responseBody = new String(error.networkResponse.data, "utf-8");
                            org.json.JSONObject jsonObject = new org.json.JSONObject(responseBody);
                            boolean errorMemberExists = jsonObject.getBoolean("error");
                            if (errorMemberExists) {
                                String ms = jsonObject.getString("message");
                                onResult(ms);
                            }
                        } catch (org.json.JSONException e) {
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
                HashMap<String, String> params = new HashMap<>();
                params.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                params.put("authapi", MyApplication.getInstance().getHelper().getApiKey());
                return params;
            }
        };

        int socketTimeout = 5000;//5 seconds - change to what you want
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 2, 2);
        jPostRequest.setRetryPolicy(policy);
        jPostRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(jPostRequest, "SEND_POST");
    }

    /**
     * POSTs a boost nomination with just post_id and primary_user_id. Its reply handling and
     * SEND_POST tag match repostPost, with its own confirmation text.
     */
    public void nominatePost(String id) {

        try {
            requestBody = new org.json.JSONObject("{\"post_id\": " + id + ", \"primary_user_id\": " + MyApplication.getInstance().getHelper().getUser().getId() + " }");
        } catch (org.json.JSONException e) {
            Log.d("nominate_test", e.toString());
        }

        Log.d("nominate_test", requestBody.toString());

        String url = "https://api.example/prod/boost-nomination".replace("_ID_", id);
        MyApplication.getInstance().cancelPendingRequests("SEND_POST");

        JsonObjectRequest jPostRequest = new JsonObjectRequest(Request.Method.POST, url, requestBody, new Response.Listener<org.json.JSONObject>() {

            @Override
            public void onResponse(org.json.JSONObject response) {

                try {
                    if (!response.getBoolean("error")) {
                        int isReposted = response.getInt("success");
                        if (isReposted == 1) {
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
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (error != null) {
                    if (error.networkResponse != null) {
                        String responseBody = null;
                        try {
                            responseBody = new String(error.networkResponse.data, "utf-8");
                            org.json.JSONObject jsonObject = new org.json.JSONObject(responseBody);
                            boolean errorMemberExists = jsonObject.getBoolean("error");
                            if (errorMemberExists) {
                                String ms = jsonObject.getString("message");
                                onResult(ms);
                            }
                        } catch (org.json.JSONException e) {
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
                HashMap<String, String> params = new HashMap<>();
                params.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                params.put("authapi", MyApplication.getInstance().getHelper().getApiKey());
                return params;
            }
        };

        int socketTimeout = 5000;//5 seconds - change to what you want
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 2, 2);
        jPostRequest.setRetryPolicy(policy);
        jPostRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(jPostRequest, "SEND_POST");
    }

    /**
     * Opens a web search for the post's text, joining getGuid and getTitle with the word none
     * marking an absent part. none with Rain gives Rain, Rain with Poem gives Rain Poem, Rain with
     * none gives Rain, and none with none gives none. If either part is null, the query is empty.
     * Any exception, such as no app being able to open the link, is ignored.
     */
    @Override
    public void onEmptyClick(int position, ViewGroup button) {

        FeedScrollManager.getInstance().closeOpenMenu();
        Post post = feedAdapter.getPost(position);

        String title = null;
        String body = null;

        if (post != null) {
            title = post.getGuid();
            body = post.getTitle();
        }

        try {

            if (title != null && body != null) {
                if (title.equals("none")) {
                    title = body;
                } else if (!body.equals("none")) {
                    title = title + " " + body;
                }
            } else {
                title = "";
            }

            if (title != null) {
                // Uri.encode percent-encodes the query, so spaces and symbols in the post text
                // cannot break the search address.
                Uri googleUri = Uri.parse("http://www.google.com/#q=" + Uri.encode(title));
                Intent webIntent = new Intent(Intent.ACTION_VIEW, googleUri);
                startActivity(webIntent);
            }

        } catch (Exception e) {

        }

    }


    /**
     * Puts the caption plus a footer for the chosen platform on the clipboard, so the user can
     * paste it after the image is shared. The footer starts with a newline, so a caption Hi
     * becomes Hi, a blank line, then the footer. A null or empty caption leaves just the two line
     * breaks and the footer. The type is matched case-sensitively against Facebook, Whatsapp,
     * Instagram and Others.
     */
    public void copyCaption(String type, String caption) {

        String footerText = null;

        switch (type) {
            case "Facebook":
                footerText =  "\nFollow my writings on www.inkwell.example/" + MyApplication.getInstance().getHelper().getUser().getUsername() + " #inkwell #versely  @Versely";
                break;
            case "Whatsapp":
                footerText =  "\nFollow my writings on www.inkwell.example/" + MyApplication.getInstance().getHelper().getUser().getUsername() + " #inkwell #versely  ";
                break;
            case "Instagram":
                footerText = "\nFollow @" + MyApplication.getInstance().getHelper().getUser().getUsername() + " on @inkwellapp\n\n" + "#inkwell #versely  #poems #poetry  #writersnetwork #quotes #quote #writersofinstagram #stories #ttt #quoteoftheday #writersofig #writersofversely  #wordporn #writing #writer " ;
                break;
            case "Others":
                footerText =  "\nFollow my writings on www.inkwell.example/" + MyApplication.getInstance().getHelper().getUser().getUsername() + " #inkwell #versely  ";
                break;
        }

        if (caption == null || caption.isEmpty()) {
            caption = "";
        }

        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Caption : ", caption + "\n" + footerText);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Shows or hides the empty-state image, layout and text together. The views are bound in
     * onCreateView, so this cannot run before that.
     */
    public void setEmptyVisibility(int visibility) {
        emptyImage.setVisibility(visibility);
        emptyLayout.setVisibility(visibility);
        emptyText.setVisibility(visibility);
    }

    /**
     * Passes every activity result to the Facebook CallbackManager after the default handling, so
     * Facebook share results reach their callbacks.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Keeps the host activity as the message listener only if it implements ResultListener.
     * Otherwise the cast fails, the exception is dropped, and onResult shows nothing.
     */
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        try {
            messageListener = (ResultListener) context;
        } catch (ClassCastException e) {
            // The hosting activity does not implement the ResultListener interface
        }
    }

    /**
     * Sets up the Facebook, share and analytics objects, reads the arguments and the user's plan,
     * wires the list, retry button and broadcast receiver, and schedules the first load. The load
     * is posted to swipeRefresh, so it runs from the message queue after inflation, once every
     * field it uses has been assigned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FacebookSdk.sdkInitialize(getActivity());
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(getActivity());
        analytics = FirebaseAnalytics.getInstance(getActivity());

        View view = inflater.inflate(R.layout.activity_list_view_post_explore, container, false);
        fab = view.findViewById(R.id.fab);

        emptyImage = view.findViewById(R.id.item_not_found_image);
        emptyText = view.findViewById(R.id.item_not_found_text);
        emptyLayout = view.findViewById(R.id.item_not_found_layout);

        userSession = MyApplication.getInstance().getHelper();
        if (userSession.getSubscriptionStatus() != null) {
            // Any status containing one of the four plan words counts as premium. free, any other
            // status and a null status leave premiumUser false.
            if (userSession.getSubscriptionStatus().contains("ruby") || userSession.getSubscriptionStatus().contains("basic") || userSession.getSubscriptionStatus().contains("emerald") || userSession.getSubscriptionStatus().contains("sapphire")) {
                premiumUser = true;
                if (adView != null) {
                    adView.setVisibility(View.GONE);
                }
            } else if (userSession.getSubscriptionStatus().equals("free")) {
                premiumUser = false;
            }
        } else {
            premiumUser = false;
        }

        authToken = MyApplication.getInstance().getHelper().getUser().getAuthToken();
        MyApplication.getInstance().getHelper().getUser().getUsername();
        feedUrl = getArguments().getString("url");
        tag = getArguments().getString("tag");

        // The same preferences file that onEditClick writes the title, body and caption to.
        prefs = getActivity().getSharedPreferences("SELNEZO", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        recyclerView = view.findViewById(R.id.rvFeed);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);

        // Endless scrolling asks for more entries through loadPage with the listener's own page
        // count. The cursor actually sent to the server is lastPostId.
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                loadPage(page);

            }
        });

        swipeRefresh = view.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);

        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                if (isNetworkAvailable()) {
                   swipeRefresh.setRefreshing(true);
                   loadFeed(feedUrl);
                } else {
                   swipeRefresh.setRefreshing(false);
                   onResult("No internet connection");
                   setFabVisibility(View.VISIBLE);
                }
            }
        });

        // Customize
        swipeRefresh.setColorSchemeResources(R.color.style_color_primary);
        // Disabling the layout turns off the pull gesture, while code can still show the spinner
        // with setRefreshing.
        swipeRefresh.setEnabled(false);
        // Register eventReceiver to receive messages.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(eventReceiver, new IntentFilter("LocalBroadcast"));

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFabClick();
            }
        });
        return view;
    }

    /**
     * Unregisters the receiver registered in onCreateView and asks MyApplication to cancel pending
     * requests tagged with the host activity.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(eventReceiver);
        MyApplication.getInstance().cancelPendingRequests(getActivity());
    }


    /**
     * Asks MyApplication to cancel pending requests tagged with the host activity each time the
     * fragment pauses.
     */
    @Override
    public void onPause() {

        super.onPause();
        MyApplication.getInstance().cancelPendingRequests(getActivity());
    }


    /**
     * For request code 1, reopens the share dialog with pendingCaption once the first permission
     * is granted. A denial is only reported, and other codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {

        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onResult("Permission granted");
                    showShareDialog(pendingCaption);
                } else {
                    onResult("Permission denied");
                }
            }
        }
    }

    /**
     * Shows or hides the retry button. fab is bound in onCreateView, so this cannot run before
     * that.
     */
    public void setFabVisibility(int visibility) {
        fab.setVisibility(visibility);
    }

    /**
     * Shares the cached images/image.png through a chooser, with a promotional text that starts
     * with userName, and grants read access to the content URI. The authority string must match
     * the app's declared FileProvider. A failure to start the chooser shows a toast.
     */
    public void shareToOthers() {
        File shareImage = new File(getActivity().getCacheDir(), "images");
        File newFile = new File(shareImage, "image.png");
        Uri contentUri = null;
        // getUriForFile maps the cache file to a content URI, so the receiving app reads it
        // through the provider instead of a file path.
        contentUri = FileProvider.getUriForFile(getActivity(), "io.mi.ra.kee.fileprovider", newFile);
        if (contentUri != null) {
            Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND);
            String name = userName + " on Inkwell app.\n\n";
            sharingIntent.putExtra(Intent.EXTRA_TEXT,  name + "Join Inkwell - a community for writers, readers and poets. Download the android app today : \n\n https://play.google.com/store/apps/details?id=io.mi.ra.kee&hl=en");
            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sharingIntent.setDataAndType(contentUri, getActivity().getContentResolver().getType(contentUri));
            sharingIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            try {
                startActivity(Intent.createChooser(sharingIntent, "Share via"));
            } catch (Exception e) {
                Toast.makeText(getActivity(), "Something went wrong. Please try again later.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Renders shareView, watermarks it and shows it in the Facebook share dialog straight from
     * memory, without the cache file the other share paths use.
     */
    public void shareToFacebook() {
        // share image intent
        Bitmap iconBitmap = null;
        iconBitmap = captureView(shareView);
        Bitmap lmao = BitmapFactory.decodeResource(getResources(), R.drawable.selnezo);
        iconBitmap = addWatermark(iconBitmap, lmao);

        SharePhoto photo = new SharePhoto.Builder()
                .setBitmap(iconBitmap)
                .build();

        SharePhotoContent content = new SharePhotoContent.Builder()
                .addPhoto(photo)
                .build();

        shareDialog.show(content);
    }

    public void shareToInstagram() {
        File shareImage = new File(getActivity().getCacheDir(), "images");
        File newFile = new File(shareImage, "image.png");
        Uri contentUri = null;
        contentUri = FileProvider.getUriForFile(getActivity(), "io.mi.ra.kee.fileprovider", newFile);
        if (contentUri != null) {
            Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.setType("image/*");
            String name = userName + " on Inkwell app.\n\n";
            sharingIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            try {
                startActivity(Intent.createChooser(sharingIntent, "Share to"));
            } catch (Exception e) {

            }
        }
    }

    /**
     * Sends the cached image and the promotional text straight to the com.whatsapp package,
     * without a chooser.
     */
    public void shareToWhatsapp() {
        File shareImage = new File(getActivity().getCacheDir(), "images");
        File newFile = new File(shareImage, "image.png");
        Uri contentUri = null;
        contentUri = FileProvider.getUriForFile(getActivity(), "io.mi.ra.kee.fileprovider", newFile);
        if (contentUri != null) {
            Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND);
            String name = userName + " on Inkwell app.\n\n";
            sharingIntent.putExtra(Intent.EXTRA_TEXT,  name + "Join Inkwell - the most exciting social network for writers, readers and poets. \n\nDownload Inkwell and start writing : \n\n https://play.google.com/store/apps/details?id=io.mi.ra.kee&hl=en");
            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sharingIntent.setDataAndType(contentUri, getActivity().getContentResolver().getType(contentUri));
            sharingIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            // Pinning the package skips the chooser. If that app is not installed, startActivity
            // throws and the catch below shows a toast.
            sharingIntent.setPackage("com.whatsapp");//package name of the app
            try {
                startActivity(sharingIntent);
            } catch (Exception e) {
                Toast.makeText(getActivity(), "Something went wrong. Please try again later.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Every user-facing message in this fragment passes through here. It forwards to the host
     * activity's ResultListener and does nothing when none was set.
     */
    @Override
    public void onResult(String message) {
        if (messageListener != null) {
            messageListener.onResult(message);
        }
    }

    /**
     * Shows a delete confirmation for the given id. Accepting dismisses it and, when online, calls
     * deletePost; rejecting only dismisses it.
     */
    public void showDeleteDialog(int postId) {

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.view_dialog_delete);

        Button acceptDelete = (Button) dialog.findViewById(R.id.btnAccept);
        acceptDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();

                // Connectivity is checked again at the moment of acceptance, because the dialog
                // can stay open while the network drops.
                if (isNetworkAvailable()) {
                    String url ="https://api.example/prod/posts/delete-post".replace("_ID_", String.valueOf(postId));
                    deletePost(url, String.valueOf(postId));
                } else {
                    onResult("No internet connection");
                }
            }
        });

        Button rejectDelete = (Button) dialog.findViewById(R.id.btnReject);
        rejectDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });
        dialog.show();
    }



    /**
     * Reuses the logout_dialog layout and places the repost explanation in its btnGallery text
     * view. Accepting logs engagement, consumption and repost events, then calls repostPost with
     * the id given here.
     */
    public void showRepostDialog(String post_id) {

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.logout_dialog);

        TextView msg = (TextView) dialog.findViewById(R.id.btnGallery);
        msg.setText("Recommend this post to your followers?\n\nRepost it. It'll go on your profile and will be shared with your followers");

        Button acceptDelete = (Button) dialog.findViewById(R.id.btnAccept);
        acceptDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();

                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.MEDIUM, "repost");
                analytics.logEvent("engagement", bundle);

                Bundle bundle1 = new Bundle();
                bundle1.putString(FirebaseAnalytics.Param.MEDIUM, "repost");
                analytics.logEvent("consumption", bundle1);

                Bundle bundle2 = new Bundle();
                analytics.logEvent("repost", bundle2);
                repostPost(post_id);
            }
        });

        Button rejectDelete = (Button) dialog.findViewById(R.id.btnReject);
        rejectDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Logs one share event when the dialog opens. Each option then dismisses the dialog, copies
     * the matching caption where one applies, shares or saves the rendered shareView, and logs
     * another share event with its own medium.
     */
    public void showShareDialog(String caption) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.METHOD, "share_button");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image" );
        analytics.logEvent(FirebaseAnalytics.Event.SHARE, bundle);

        dialog.setContentView(R.layout.dialog_share);
        ImageButton fb = dialog.findViewById(R.id.btnFacebook);
        fb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // On Android 10 and later the Facebook button takes the generic chooser path,
                // without copying a caption or logging the facebook medium. Earlier versions copy
                // the caption and use the Facebook dialog.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    shareViewAsImage(shareView, "others");
                } else {
                    copyCaption("Facebook", caption);
                    shareToFacebook();

                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.MEDIUM, "facebook");
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image" );
                    analytics.logEvent(FirebaseAnalytics.Event.SHARE, bundle);
                }
            }
        });

        ImageButton insta = dialog.findViewById(R.id.btnInstagram);
        insta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                copyCaption("Instagram", caption);
                shareViewAsImage(shareView, "instagram");

                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.MEDIUM, "instagram");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image" );
                analytics.logEvent(FirebaseAnalytics.Event.SHARE, bundle);
            }
        });

        ImageButton whatsapp = dialog.findViewById(R.id.btnWhatsapp);
        whatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                copyCaption("Whatsapp", caption);
                shareViewAsImage(shareView, "whatsapp");

                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.MEDIUM, "whatsapp");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image" );
                analytics.logEvent(FirebaseAnalytics.Event.SHARE, bundle);
            }
        });

        LinearLayout saveImages = dialog.findViewById(R.id.layoutSaveImage);
        saveImages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Saving goes straight to saveImageToGallery with a name built from imageId,
                // bypassing the cache file that the share paths use.
                Bitmap originalBitmap = captureView(shareView);
                Bitmap lmao = BitmapFactory.decodeResource(getResources(), R.drawable.selnezo);
                originalBitmap = addWatermark(originalBitmap, lmao);

                String image_name = "Image-" + imageId +
                        ".png";

                saveImageToGallery(originalBitmap, image_name);


                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.MEDIUM, "image_gallery");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image" );
                analytics.logEvent(FirebaseAnalytics.Event.SHARE, bundle);
            }
        });

        LinearLayout others = dialog.findViewById(R.id.layout_others);
        others.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
                copyCaption("Others", caption);
                shareViewAsImage(shareView, "others");

                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.MEDIUM, "others");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image" );
                analytics.logEvent(FirebaseAnalytics.Event.SHARE, bundle);

            }
        });

        dialog.show();
    }

    /**
     * Uses the same dialog layout and text view as showRepostDialog, with nomination wording.
     * Accepting calls nominatePost and then logs a boost event.
     */
    public void showNominateDialog(String post_id) {

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.logout_dialog);

        TextView msg = (TextView) dialog.findViewById(R.id.btnGallery);
        msg.setText("You can nominate your post to be considered for reposting by community veterans.\n\n" + "Reposting is not guaranteed. Be sure to write original content and strive to reach more readers.");

        Button acceptDelete = (Button) dialog.findViewById(R.id.btnAccept);
        acceptDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                nominatePost(post_id);

                Bundle bundle = new Bundle();
                analytics.logEvent("boost", bundle);
            }
        });

        Button rejectDelete = (Button) dialog.findViewById(R.id.btnReject);
        rejectDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
