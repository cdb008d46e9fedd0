/*
 * Shows a scrolling list of posts from a JSON feed and lets the user like, comment on, repost,
 * nominate, boost, edit, delete, report, search and share each one. The feed URL comes in through
 * newInstance's arguments, onCreateView starts the first Volley GET through loadFeed, and the
 * EndlessScrollListener then asks for later pages through loadPage and loadNextPage, using
 * lastPostId from the latest parse as the cursor. Row buttons call the FeedActionListener and
 * PostActionListener methods here, which open dialogs or activities or send POST requests and
 * report results through showMessage to the hosting ResultListener. Local broadcasts on the
 * LocalBroadcast action, registered in onResume, keep comment counts, like states and the list in
 * step with other screens. Sharing draws the row's image view chosen in onShareClick into a
 * watermarked bitmap, then hands it to the Facebook share dialog, saves it to external storage, or
 * writes it to the cache for a FileProvider share.
 */
package app.feed;

import android.Manifest;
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

import androidx.annotation.NonNull;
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

import com.watermark.androidwm_light.WatermarkBuilder;
import com.watermark.androidwm_light.bean.WatermarkImage;

import app.feed.adapter.EndlessScrollListener;
import app.feed.adapter.FeedAdapter2;
import app.feed.adapter.PostItemAnimator2;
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
import io.mi.ra.kee.ui.view.listeners.PostActionListener;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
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

/**
 * The adapter's FeedActionListener and PostActionListener methods are the row-level entry points,
 * and OnRefreshListener is wired to the swipe layout even though onCreateView turns off its pull
 * gesture.
 */
public class PostFeedFragment extends Fragment implements FeedAdapter2.FeedActionListener,
        PostActionListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Editor on the private preferences file opened in onCreateView; the edit paths write title,
     * body and caption through it so the screens they launch can read them, with a commit after
     * each put.
     */
    SharedPreferences.Editor prefsEditor;
    /**
     * Created in onCreateView and given every result that reaches onActivityResult, which is how
     * the Facebook share dialog gets its outcome back.
     */
    CallbackManager callbackManager;
    /**
     * Facebook ShareDialog used by shareToFacebook; inside showShareDialog a local Dialog with the
     * same name hides this field, so that method never touches it.
     */
    ShareDialog shareDialog;
    /**
     * Set by onMoreClick and used by deletePost as the adapter row to remove once the server
     * confirms the deletion.
     */
    private int selectedPosition;
    private FloatingActionButton fab;
    private FirebaseAnalytics analytics;
    /**
     * Adapter position of the row whose share button was pressed last, set in onShareClick and
     * read by the edit option that showShareDialog adds for own posts.
     */
    private int clickedPosition;
    // Adapter
    public FeedAdapter2 adapter;
    /**
     * Request body shared by sendLike, sendUnlike, deletePost, nominatePost and repostPost; each
     * one rebuilds it just before queuing, so it holds the body of whichever request was built
     * last.
     */
    private JSONObject payload;
    /**
     * Used here only as a loading spinner that loadFeed and loadNextPage start and stop, because
     * the pull gesture is turned off in onCreateView.
     */
    private SwipeRefreshLayout swipeRefresh;
    // Recycler view
    private RecyclerView recyclerView;
    /**
     * The vImageRoot view of the row shared last, set by onShareClick; captureView, shareView and
     * shareToFacebook draw it, so every share or save path depends on onShareClick having run
     * first.
     */
    private FrameLayout imageRoot;
    /**
     * Post id of the last shared row as text; it names the saved gallery file, so id 57 gives
     * "Image-57.png".
     */
    private String postIdText;
    private String attributionText;
    /**
     * Receives every user-facing message through showMessage; it stays null when the attaching
     * context is not a ResultListener, and then those messages are dropped.
     */
    ResultListener host;
    /**
     * Last comments count parsed by fetchCommentCount; set to null when a parse fails, so the
     * adapter only ever gets a count from the current response.
     */
    private String commentsCount;
    /**
     * Like count from the latest refreshLikeState response, written by updateLikeState just before
     * it goes into the adapter row.
     */
    private String likesCount;
    private String captionText;
    /**
     * Like flag parsed from the same response as likesCount and passed with it to
     * adapter.updateLikes.
     */
    private int isLiked;
    /**
     * Signed-in username, read again when a profile or post edit broadcast arrives and put into
     * the feed URL template there.
     */
    private String username;
    /**
     * Holds the request most recently built by loadFeed, loadNextPage, fetchCommentCount,
     * deletePost or refreshLikeState; each of them overwrites it before queuing.
     */
    private JsonObjectRequest currentRequest;
    /**
     * Account token read once in onCreateView and sent only by sendLike and sendUnlike; the other
     * requests read the account's token each time their headers are built.
     */
    private String authToken;
    /**
     * Base feed URL, first taken from the "url" argument and replaced when an edit broadcast
     * arrives; loadPage joins the cursor to it with '&', so it has to contain a query string
     * already.
     */
    private String feedUrl;
    /**
     * Private preferences file opened in onCreateView; only its editor is used, to pass post text
     * to the edit screens.
     */
    SharedPreferences preferences;
    /**
     * True when the last shared post belongs to the signed-in user by username, set in
     * onShareClick; showShareDialog uses it to add the edit option. onMoreClick, showContextMenu
     * and onOverflowClick each have a separate int of the same name.
     */
    private boolean isOwnPost = false;
    /**
     * post_id of the last item handled by the latest parse; loadPage sends it as page_id so the
     * server continues after that post. It stays 0 until an item is parsed, an empty page leaves
     * it unchanged, and a parse that fails part-way leaves it at the last item handled.
     */
    private int lastPostId = 0;

    /**
     * List handed to a new adapter by loadFeed; each first-page load replaces it, while later
     * pages go to the adapter through addPosts and never reach this field.
     */
    public List<Post> posts =  new ArrayList<>();

    /**
     * Page count that refreshFeed uses to choose between reloadFeed (page 1) and loadPage;
     * loadPage sets it, loadNextPage adds one before sending and takes it back on failure.
     */
    private int page = 1;

    // Post receiver
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every intent on the LocalBroadcast action must carry a "message" extra, because it
            // is compared without a null check; "message_list" is optional and tested separately
            // below, so one intent can trigger a message branch and the like refresh.
            String message = intent.getStringExtra("message");
            String type = intent.getStringExtra("message_list");
            // Profile and post edits rebuild feedUrl from the template using the current username
            // and reload through loadFeed, which does not reset page, unlike reloadFeed.
            if (message.equals("editProfile") || message.equals("editPhoto") || message.equals("postEdit")) {
                username = MyApplication.getInstance().getHelper().getAccount().getUsername();
                feedUrl = "https://api.feed.example/prod/posts".replace("_ID_", username);
                if (isNetworkAvailable()) { loadFeed(feedUrl); }

            } else if (message.equals("postDeletedUserPost")) {
                String id = intent.getStringExtra("post_id");
                if (adapter != null){
                    adapter.removePost(Integer.valueOf(id));
                    adapter.notifyDataSetChanged();
                }

            }

            else if (message.equals("postComment")) {
                // A new comment triggers a fetch of that post's current count. The tag passed to
                // cancelPendingRequests is the same one that fetchCommentCount and
                // refreshLikeState queue their requests under.
                String id = intent.getStringExtra("post_id");
                if (isNetworkAvailable()) {
                    MyApplication.getInstance().cancelPendingRequests("USER_POST_LIST");
                    String url = "https://api.feed.example/prod/viewpost".replace("_ID_", id);
                    fetchCommentCount(url, id); }
            }
                // Checked for every message, not only in the else branches. broadcastPostLiked
                // sends message_list "none", so likes made in this fragment do not come back here
                // as a refresh; only senders using "postLikeList" start refreshLikeState.
                if (type != null) {
                    if (type.equals("postLikeList")) {
                        String likedPostId = intent.getStringExtra("post_id");
                        if (isNetworkAvailable()) {
                            MyApplication.getInstance().cancelPendingRequests("USER_POST_LIST");
                            String url = "https://api.feed.example/prod/viewpost".replace("_ID_", likedPostId);
                            refreshLikeState(url, likedPostId); }
                    }
                }
        }
    };

    /**
     * Returns false at the first permission not granted. A null context or a null array skips the
     * check and returns true, as an empty permission list does.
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
     * False while the fragment is detached and has no activity, and when there is no active
     * network or it is not connected; callers use it to skip a request and show "No internet
     * connection" instead.
     */
    private boolean isNetworkAvailable() {
        if (getActivity() != null) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }

        return false;
    }

    /**
     * Stores the feed URL under "url", the key onCreateView reads; a fragment made any other way
     * has null arguments and fails in onCreateView.
     */
    public static PostFeedFragment newInstance(String url) {
        PostFeedFragment fragment = new PostFeedFragment();
        Bundle arg = new Bundle();
        arg.putString("url", url);

        fragment.setArguments(arg);
        return fragment;
    }

    // Parse all posts
    private List<Post> parsePostsWithReposts(JSONObject jsObj) throws JSONException {
        // Parses the first page for loadFeed. A response with an "error" key shows its message and
        // gives an empty list; otherwise "success" must be present, and only 1 yields posts. Any
        // missing integer field or user object throws JSONException and the whole page is
        // abandoned for the caller to catch. Unlike parsePosts, each post also gets the is_repost
        // and reposted_by_username values.
        List<Post> _posts = new ArrayList<Post>();

        // check for response status
        if (!jsObj.has("error")) {
            if (jsObj.getInt("success") == 1) {
                JSONArray posts = jsObj.getJSONArray("posts");

                if (posts.length() > 0) {
                    String startId = posts.getJSONObject(0).optString("post_id");
                    int _startId = Integer.parseInt(startId);
                }

                // loop through posts
                for (int i = 0; i < posts.length(); i++) {
                    // The user object is required and its absence throws. Integer fields use
                    // getInt, which throws on a missing or non-numeric value, while text fields
                    // use optString, which gives an empty string for a missing key.
                    JSONObject item = posts.getJSONObject(i);
                    JSONObject jUser = posts.getJSONObject(i).getJSONObject("user");

                    Account account = new Account(jUser.optString("username"), jUser.getInt("user_id"),
                            jUser.optString("photo"));

                    // Counts and the background image id arrive as integers and are stored as
                    // strings, so a likes_count of 12 becomes "12".
                    Post post = new Post(item.optString("title"), item.optString("body"),
                            item.optString("timestamp"), item.getInt("post_id"), item.optString("caption"),
                            item.optString("comment_view_text"), account, item.getInt("text_color"),
                            item.getInt("bg_color"), item.getInt("text_align"), item.getInt("text_size"),
                            item.optString("text_font"), item.getInt("is_liked"),
                            String.valueOf(item.getInt("likes_count")),
                            String.valueOf(item.getInt("comments_count")), item.optString("background_image_url"),
                            String.valueOf(item.getInt("background_image_id")));
                    // These two repost fields are set only in this parser; posts added later
                    // through parsePosts do not get them.
                    post.setSlug(item.optString("is_repost"));
                    post.setHint(item.optString("language"));
                    post.setPreview(String.valueOf(item.getInt("reposts_count")));
                    post.setToken(item.optString("reposted_by_username"));
                    post.setViews(item.getInt("text_bg_color"));

                    // optString returns the nested object's JSON text when unsplash_photo is
                    // present and an empty string when it is absent, so this test chooses between
                    // the real photo details and a placeholder of four empty strings. Each parsed
                    // post therefore gets a non-null UnsplashPhoto through setAuthor.
                    if (!item.optString("unsplash_photo").toString().equals("")) {
                        JSONObject unsplashPhoto = posts.getJSONObject(i).getJSONObject("unsplash_photo");

                        UnsplashPhoto unsplashPhoto2 = new UnsplashPhoto(unsplashPhoto.optString("unsplash_id"),
                                unsplashPhoto.optString("photo_link"), unsplashPhoto.optString("photographer_name"),
                                unsplashPhoto.optString("photographer_link"));

                        post.setAuthor(unsplashPhoto2);

                    } else {
                        UnsplashPhoto unsplashPhoto = new UnsplashPhoto("", "", "", "");

                        post.setAuthor(unsplashPhoto);
                    }


                    // adding post to posts array
                    _posts.add(post);

                    // Overwritten for each item, so after the loop it holds the last post's id,
                    // the cursor loadPage sends next.
                    lastPostId = item.getInt("post_id");
                }
            }
        } else {
            // The server's message is shown and an empty list is returned, so loadFeed installs an
            // empty adapter.
            showMessage(jsObj.getString("message"));
        }

        return _posts;
    }

    // Parse all posts
    private List<Post> parsePosts(JSONObject jsObj) throws JSONException {
        // Same checks and field mapping as parsePostsWithReposts without the two repost fields;
        // loadNextPage uses it for appended pages, and it moves lastPostId forward in the same
        // way.
        List<Post> _posts = new ArrayList<Post>();

        // check for response status
        if (!jsObj.has("error")) {
            if (jsObj.getInt("success") == 1) {
                JSONArray posts = jsObj.getJSONArray("posts");

                // loop through posts
                for (int i = 0; i < posts.length(); i++) {
                    JSONObject item = posts.getJSONObject(i);
                    JSONObject jUser = posts.getJSONObject(i).getJSONObject("user");

                    Account account = new Account(jUser.optString("username"), jUser.getInt("user_id"),
                            jUser.optString("photo"));

                    Post post = new Post(item.optString("title"), item.optString("body"),
                            item.optString("timestamp"), item.getInt("post_id"), item.optString("caption"),
                            item.optString("comment_view_text"), account, item.getInt("text_color"),
                            item.getInt("bg_color"), item.getInt("text_align"), item.getInt("text_size"),
                            item.optString("text_font"), item.getInt("is_liked"),
                            String.valueOf(item.getInt("likes_count")),
                            String.valueOf(item.getInt("comments_count")), item.optString("background_image_url"),
                            String.valueOf(item.getInt("background_image_id")));

                    post.setHint(item.optString("language"));

                    post.setPreview(String.valueOf(item.getInt("reposts_count")));

                    post.setViews(item.getInt("text_bg_color"));
                    if (!item.optString("unsplash_photo").toString().equals("")) {
                        JSONObject unsplashPhoto = posts.getJSONObject(i).getJSONObject("unsplash_photo");

                        UnsplashPhoto unsplashPhoto2 = new UnsplashPhoto(unsplashPhoto.optString("unsplash_id"),
                                unsplashPhoto.optString("photo_link"), unsplashPhoto.optString("photographer_name"),
                                unsplashPhoto.optString("photographer_link"));

                        post.setAuthor(unsplashPhoto2);

                    } else {
                        UnsplashPhoto unsplashPhoto = new UnsplashPhoto("", "", "", "");

                        post.setAuthor(unsplashPhoto);
                    }


                    // adding post to posts array
                    _posts.add(post);

                    lastPostId = item.getInt("post_id");
                }
            }
        } else {
            showMessage(jsObj.getString("message"));
        }


        return _posts;
    }

    // Parse the comments count of a single post
    private String parseCommentsCount(JSONObject jsObj) throws JSONException {
        // Reads the single post object under "posts". An "error" key gives null after showing the
        // message; a missing comments_count gives an empty string, and a missing "posts" object
        // makes the next line throw, which fetchCommentCount turns into null.
        String commentsCount = null;

        // check for response status
        if (!jsObj.has("error")) {
                JSONObject post = jsObj.optJSONObject("posts");
                commentsCount = post.optString("comments_count");
        } else {
            showMessage(jsObj.getString("message"));
        }


        return commentsCount;
    }


    /**
     * Parses the single post under "posts" and writes its like count and like flag into the
     * adapter row with that post id. is_liked is read as text and then parsed, so a missing or
     * non-numeric value throws NumberFormatException; refreshLikeState catches it and the row is
     * left as it was.
     */
    private void updateLikeState(JSONObject jsObj, String postId) throws JSONException {

        // check for response status
        if (!jsObj.has("error")) {
                JSONObject post = jsObj.optJSONObject("posts");
                isLiked = Integer.parseInt(post.optString("is_liked"));
                likesCount = post.optString("likes_count");
                if (likesCount != null) {
                    adapter.updateLikes(Integer.valueOf(postId), likesCount, isLiked);
                    adapter.notifyDataSetChanged();
                }

        } else {
            showMessage(jsObj.getString("message"));
        }
    }


    /**
     * Fetches the first page and rebuilds the list. It starts the spinner and hides the refresh
     * button, and only the error listener shows the button again, so after a successful load it
     * stays hidden.
     */
    private void loadFeed(String url) {

        swipeRefresh.setRefreshing(true);
        setFabVisibility(View.GONE);

        Uri uri = Uri.parse(url);
        // Uri.Builder encodes the user id and adds '?' or '&' as needed; for user 7, a URL ending
        // "?page_id=120" becomes "...?page_id=120&primary_user_id=7".
        uri = uri.buildUpon().appendQueryParameter("primary_user_id", String.valueOf(MyApplication.getInstance().getHelper().getAccount().getUserId())).build();

        currentRequest = new JsonObjectRequest(Request.Method.GET, uri.toString(), null,
                new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                swipeRefresh.setRefreshing(false);
                if (response != null) {
                    try {
                        // A parse exception leaves posts as it was, so the adapter below is
                        // rebuilt from the list held before this response.
                        posts = parsePostsWithReposts(response);
                    } catch (Exception e) {e.printStackTrace(); }
                }

                if (posts != null) {
                    // on first response create adapter and set adapter to list view
                    adapter = new FeedAdapter2(getActivity(), posts, PostFeedFragment.this);
                    adapter.setActionListener(PostFeedFragment.this);
                    recyclerView.setAdapter(adapter);

                    // setOnScrollListener sets RecyclerView's single legacy listener, which is
                    // called alongside those added with addOnScrollListener, so the
                    // EndlessScrollListener from onCreateView keeps paging while FeedScrollManager
                    // also gets each scroll delta. The next load replaces this listener instead of
                    // adding another.
                    recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {

                        @Override
                        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                            FeedScrollManager.getInstance().onScrolled(recyclerView, dx, dy);
                        }


                    });

                    // A new item animator is installed after each first-page load and again after
                    // each appended page.
                    recyclerView.setItemAnimator(new PostItemAnimator2());

                }


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors bring back the refresh button so the user can retry through refreshFeed.
                setFabVisibility(View.VISIBLE);
                swipeRefresh.setRefreshing(false);

                if (error != null) {

                    // A response with a body is expected to be JSON with "error" and "message"; a
                    // body that cannot be decoded or is not JSON is dropped with no message.
                    // Without a body, the Volley error subclass picks the text, and an error of
                    // any other type shows nothing. The same handling is repeated in each request
                    // below.
                    if (error.networkResponse != null) {

                        try {
                            String responseBody = new String(error.networkResponse.data, "utf-8");
                            JSONObject jobj = new JSONObject(responseBody);

                            if (jobj.has("error")) {
                                showMessage(jobj.getString("message"));
                            }

                        } catch (UnsupportedEncodingException errorr) {
                        } catch (JSONException e) {

                        }
                    }
                    else if (error instanceof NetworkError) {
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

            // Volley builds these headers when it sends the request, so the account's current
            // token is used rather than one captured earlier.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                params.put("authtoken", MyApplication.getInstance().getHelper().getAccount().getAuthToken());

                return params;
            }

        };

        // Zero retries mean Volley makes one attempt and reports any failure straight to the error
        // listener; with caching off, each load goes to the network.
        currentRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 1.0f));
        currentRequest.setShouldCache(false);
        // Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(currentRequest);


    }

    // Load next page
    private void loadNextPage(String url) {
        // Appends one page to the existing adapter and needs one from an earlier loadFeed: if
        // adapter is null, the call to addPosts throws inside the try, the exception is printed
        // and the page is dropped.
        swipeRefresh.setRefreshing(true);
        // page is incremented here as well as set by loadPage; a failed request takes the
        // increment back, so refreshFeed asks for that page again.
        page++;
        setFabVisibility(View.GONE);

        Uri uri = Uri.parse(url);
        uri = uri.buildUpon().appendQueryParameter("primary_user_id", String.valueOf(MyApplication.getInstance().getHelper().getAccount().getUserId())).build();

        currentRequest = new JsonObjectRequest(Request.Method.GET, uri.toString(), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The spinner stops, but the refresh button hidden before sending stays
                        // hidden after a successful page.
                        swipeRefresh.setRefreshing(false);

                        if (response != null) {
                            try {
                                // This local list hides the posts field, so appended posts reach
                                // only the adapter; an error response or empty page gives an empty
                                // list and adds nothing.
                                List<Post> posts = parsePosts(response);
                                adapter.addPosts(posts);
                                recyclerView.setItemAnimator(new PostItemAnimator2());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Takes back the increment made before sending. For example, loadPage(3) sets page
                // to 3, loadNextPage raises it to 4, and a failure returns it to 3.
                page--;

                setFabVisibility(View.VISIBLE);
                swipeRefresh.setRefreshing(false);

                if (error != null) {

                    if (error.networkResponse != null) {

                        try {
                            String responseBody = new String(error.networkResponse.data, "utf-8");
                            JSONObject jobj = new JSONObject(responseBody);

                            if (jobj.has("error")) {
                                showMessage(jobj.getString("message"));
                            }

                        } catch (UnsupportedEncodingException errorr) {
                        } catch (JSONException e) {

                        }
                    }
                    else if (error instanceof NetworkError) {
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
                params.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                params.put("authtoken", MyApplication.getInstance().getHelper().getAccount().getAuthToken());

                return params;
            }

        };

        currentRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 1.0f));
        currentRequest.setShouldCache(false);
        // Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(currentRequest);

    }


    /**
     * Posts a like for postId with a body holding post_id as a string plus the account's user id,
     * username and photo. On "success": 1 it broadcasts postLike, and a body with "error" shows
     * its message. It is queued under the "LIKE" tag, which likePost passes to
     * cancelPendingRequests before each call.
     */
    private void sendLike(String url, final String postId) {

        try {
            payload = new JSONObject(
                    "{\"post_id\": \"" + postId + "\", \"primary_user_id\": " + MyApplication.getInstance().getHelper().getAccount().getUserId() + ", \"username\": \"" + MyApplication.getInstance().getHelper().getAccount().getUsername() + "\", \"photo\": \"" + MyApplication.getInstance().getHelper().getAccount().getPhoto() + "\" }");
        } catch (JSONException e) {
            Log.d("like_test", e.toString());
        }

        Log.d("like_test", payload.toString());

        // volley request
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, payload,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        // check for response
                        if (response != null) {
                            try {
                                if (!response.has("error")) {
                                    if (response.getInt("success") == 1) {
                                        // Only a success value of 1 is broadcast; any other value
                                        // is ignored and no message is shown.
                                        broadcastPostLiked(postId);
                                    }
                                } else {
                                    showMessage(response.getString("message"));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        List<Post> currentPosts = posts;
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (error != null) {
                    if (error.networkResponse != null) {
                        try {
                            String responseBody = new String(error.networkResponse.data, "utf-8");
                            JSONObject jobj = new JSONObject(responseBody);
                            if (jobj.has("error")) {
                                showMessage(jobj.getString("message"));
                            }
                        } catch (UnsupportedEncodingException errorr) {
                        } catch (JSONException e) {
                        }
                    } else if (error instanceof NetworkError) {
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

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                // Uses the authToken field read in onCreateView, not the account's token at send
                // time as the other requests do.
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("authtoken", authToken);
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());

                return headers;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 1.0f));
        request.setShouldCache(false);
        // Adding request to queue
        MyApplication.getInstance().addToRequestQueue(request, "LIKE");
    }

    /**
     * GETs one post and writes its comments_count into the adapter row with that id. post_id and
     * primary_user_id are added to the given URL as query parameters, and the request is queued
     * under "USER_POST_LIST", the tag the receiver passes to cancelPendingRequests before each
     * refresh.
     */
    private void fetchCommentCount(String url, final String postId) {
        // comments url

        Uri uri = Uri.parse(url);
        uri = uri.buildUpon()
                .appendQueryParameter("post_id", postId)
                .appendQueryParameter("primary_user_id", String.valueOf(MyApplication.getInstance().getHelper().getAccount().getUserId())).build();

        currentRequest = new JsonObjectRequest(Request.Method.GET, uri.toString(), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            try {
                                // commentsCount is a field; a failed parse clears it, so no count
                                // from an earlier call is applied here.
                                commentsCount = parseCommentsCount(response);


                            } catch (Exception e) {
                                e.printStackTrace();
                                commentsCount = null;
                            }
                        }

                        // Needs both a count and an adapter; an empty-string count, from a missing
                        // comments_count, still passes and is written to the row.
                        if (commentsCount != null) {
                            if (adapter != null) {
                                adapter.updateCommentsCount(Integer.valueOf(postId), commentsCount); adapter.notifyDataSetChanged();}
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (error != null) {

                    if (error.networkResponse != null) {

                        try {
                            String responseBody = new String(error.networkResponse.data, "utf-8");
                            JSONObject jobj = new JSONObject(responseBody);

                            if (jobj.has("error")) {
                                showMessage(jobj.getString("message"));
                            }

                        } catch (UnsupportedEncodingException errorr) {
                        } catch (JSONException e) {

                        }
                    }
                    else if (error instanceof NetworkError) {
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
                params.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                params.put("authtoken", MyApplication.getInstance().getHelper().getAccount().getAuthToken());

                return params;
            }

        };

        currentRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 1.0f));
        currentRequest.setShouldCache(false);
        // Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(currentRequest, "USER_POST_LIST");

    }

    /**
     * Deletes postId on the server. On "success": 1 it removes the adapter row at
     * selectedPosition, then broadcasts postDeleted so other screens can drop the post; the local
     * row goes first, and this fragment's receiver ignores that message. Errors leave the list
     * unchanged.
     */
    private void deletePost(String url, final String postId) {
        try {
            // post_id goes into the body unquoted, so it must be numeric text for the body to
            // parse.
            payload = new JSONObject("{\"post_id\": " + postId + ", \"primary_user_id\": " +  MyApplication.getInstance().getHelper().getAccount().getUserId() + " }");
        } catch (JSONException e) {
            Log.d("like_test", e.toString());
        }

        // volley request
        currentRequest = new JsonObjectRequest(Request.Method.POST, url, payload,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        // check for response
                        if (response != null) {
                            try {
                                if (!response.has("error")) {
                                    if (response.getInt("success") == 1) {
                                        // The success message is shown before the row is removed
                                        // and the broadcast is sent.
                                        showMessage("Post deleted");
                                        adapter.removeItem(selectedPosition);
                                        adapter.notifyDataSetChanged();
                                        broadcastPostDeleted(postId);
                                    }
                                } else {
                                    showMessage(response.getString("message"));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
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
                            JSONObject jobj = new JSONObject(responseBody);
                            if (jobj.has("error")) {
                                showMessage(jobj.getString("message"));
                            }
                        } catch (UnsupportedEncodingException errorr) {
                        } catch (JSONException e) {
                        }
                    } else if (error instanceof NetworkError) {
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

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                params.put("authtoken", MyApplication.getInstance().getHelper().getAccount().getAuthToken());

                return params;
            }
        };
        currentRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 1.0f));
        currentRequest.setShouldCache(false);
        // Adding request to queue
        MyApplication.getInstance().addToRequestQueue(currentRequest);
    }

    /**
     * GETs one post and passes the response to updateLikeState, which writes its like count and
     * flag into the adapter row. It shares the "USER_POST_LIST" tag with fetchCommentCount, so
     * either refresh goes through the same cancelPendingRequests call in the receiver.
     */
    private void refreshLikeState(String url, final String postId) {
        Uri uri = Uri.parse(url);
        uri = uri.buildUpon()
                .appendQueryParameter("post_id", postId)
                .appendQueryParameter("primary_user_id", String.valueOf(MyApplication.getInstance().getHelper().getAccount().getUserId())).build();

        currentRequest = new JsonObjectRequest(Request.Method.GET, uri.toString(), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // check for response
                        if (response != null) {
                            try {
                               updateLikeState(response, postId);

                            } catch (Exception e) {
                                e.printStackTrace();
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
                            JSONObject jobj = new JSONObject(responseBody);
                            if (jobj.has("error")) {
                                showMessage(jobj.getString("message"));
                            }
                        } catch (UnsupportedEncodingException errorr) {
                        } catch (JSONException e) {
                        }
                    } else if (error instanceof NetworkError) {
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
                params.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                params.put("authtoken", MyApplication.getInstance().getHelper().getAccount().getAuthToken());

                return params;
            }

        };

        currentRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 1.0f));
        currentRequest.setShouldCache(false);
        // Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(currentRequest, "USER_POST_LIST");

    }

    /**
     * Counterpart of sendLike for removing a like: the body holds post_id as a number and only the
     * user id. Success sends the same postLike broadcast as a like, so the broadcast alone does
     * not say which way the state changed. It is queued under "UNLIKE".
     */
    private void sendUnlike(String url, final String postId) {
        try {
            payload = new JSONObject("{\"post_id\": " + postId + ", \"primary_user_id\": " + MyApplication.getInstance().getHelper().getAccount().getUserId() + " }");
        } catch (JSONException e) {
            Log.d("unlike_test", e.toString());
        }

        Log.d("unlike_test", payload.toString());

        // volley request
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, payload,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        // check for response
                        if (response != null) {
                            try {
                                if (!response.has("error")) {
                                    if (response.getInt("success") == 1) {
                                        broadcastPostLiked(postId);
                                    }
                                } else {
                                    showMessage(response.getString("message"));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        List<Post> currentPosts = posts;
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (error != null) {
                    if (error.networkResponse != null) {
                        try {
                            String responseBody = new String(error.networkResponse.data, "utf-8");
                            JSONObject jobj = new JSONObject(responseBody);
                            if (jobj.has("error")) {
                                showMessage(jobj.getString("message"));
                            }
                        } catch (UnsupportedEncodingException errorr) {
                        } catch (JSONException e) {
                        }
                    } else if (error instanceof NetworkError) {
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

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("authtoken", authToken);
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());

                return headers;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 1.0f));
        request.setShouldCache(false);
        // Adding request to queue
        MyApplication.getInstance().addToRequestQueue(request, "UNLIKE");
    }

    /**
     * Announces a deletion on the LocalBroadcast action with message "postDeleted" and the post id
     * as text; it runs from deletePost's success callback after the local row is removed.
     */
    private void broadcastPostDeleted(String id) {
        Intent intent = new Intent("LocalBroadcast");
        intent.putExtra("message", "postDeleted");
        intent.putExtra("post_id", id);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }


    /**
     * Sends message "postLike" with message_list "none"; the "none" value keeps this fragment's
     * own receiver from starting a like refresh because of it.
     */
    private void broadcastPostLiked(String id) {
        Intent intent = new Intent("LocalBroadcast");
        intent.putExtra("message", "postLike");
        intent.putExtra("message_list", "none");
        intent.putExtra("post_id", id);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Logs the banner both to Firebase Analytics as sub_sales_banner with the medium and through
     * the app helper with a fixed screen name, then opens TrialActivity. showBoostDialog calls it
     * when the plan is not "sapphire".
     */
    public void openTrialBanner(String medium) {
        Bundle sb = new Bundle();
        sb.putString("medium", medium);
        analytics.logEvent("sub_sales_banner", sb);
        MyApplication.getInstance().getHelper().logBannerEvent("trial_banner", medium, "other_user_profile_posts_list");
        Intent intent = new Intent(getActivity(), TrialActivity.class);
        startActivity(intent);
    }

    /**
     * Reuses the generic confirm layout and writes its question into the view with id btnGallery.
     * Yes dismisses, logs engagement, consumption and repost events, then calls repostPost; No
     * only dismisses.
     */
    public void showRepostDialog(String postId) {
        final Dialog repostDialog = new Dialog(getActivity());
        repostDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        repostDialog.setContentView(R.layout.logout_dialog);

        TextView title = repostDialog.findViewById(R.id.btnGallery);
        title.setText("Recommend this post to your followers?\n\nRepost it. It'll go on your profile and will be shared with your followers");


        Button btnYes = repostDialog.findViewById(R.id.btnAccept);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed before the events and the request, so it is gone
                // whatever the request does.
                repostDialog.dismiss();
                Bundle pb = new Bundle();
                pb.putString("medium","repost");
                analytics.logEvent("engagement", pb);

                Bundle rb = new Bundle();
                rb.putString("medium","repost");
                analytics.logEvent("consumption", rb);

                Bundle bc = new Bundle();
                analytics.logEvent("repost", bc);

                repostPost(postId);
            }
        });
        Button btnNo = repostDialog.findViewById(R.id.btnReject);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                repostDialog.dismiss();
            }
        });
        repostDialog.show();
    }

    /**
     * Builds the share sheet for the post chosen last in onShareClick, which must already have set
     * imageRoot, clickedPosition, isOwnPost, postIdText and attributionText. Own posts get the
     * dialog_share_video layout with an extra option that opens the publish screen in edit mode.
     * Both layouts must contain the Facebook, Instagram, Whatsapp, save-image and others views
     * looked up below, or findViewById returns null and setting a listener throws. A share event
     * is logged each time the dialog opens, and most targets log another when picked.
     */
    public void showShareDialog(final String caption) {
        final Dialog shareDialog = new Dialog(getActivity());
        shareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (isOwnPost) {
            shareDialog.setContentView(R.layout.dialog_share_video);

            LinearLayout shareVideo = shareDialog.findViewById(R.id.layoutShareVideo);
            shareVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    shareDialog.dismiss();
                    Bundle cs = new Bundle();
                    cs.putString("medium", "video_gallery");
                    cs.putString("content_type", "video");
                    analytics.logEvent("share", cs);

                    // clickedPosition, set by onShareClick, picks the post to open for editing.
                    Post post = adapter.getPost(clickedPosition);

                    // Reposts are refused here, before anything is written to preferences.
                    if (post.getIsRepost().equals("true")) {
                        showMessage("Reposted post cannot be edited");
                    } else {


                String a = null;
                String b = null;
                String c = null;

                        if (post != null) {
                            a = post.getTitle();
                            b = post.getBody();
                            c = post.getCaption();
                        }

                // Title, body and caption are HTML-unescaped before being stored for the publish
                // screen; onEditClick stores the escaped form for its own edit screen.
                prefsEditor.putString("title", StringEscapeUtils.unescapeHtml4(a));
                prefsEditor.commit();
                prefsEditor.putString("body", StringEscapeUtils.unescapeHtml4(b));
                prefsEditor.commit();
                prefsEditor.putString("caption", StringEscapeUtils.unescapeHtml4(c));
                prefsEditor.commit();

                // launching the publish screen in edit mode
                Intent i = new Intent(getActivity(), NewPostPublishEditActivity.class);
                // Numeric style fields go as strings through String.valueOf, so a text size of 18
                // becomes "18".
                i.putExtra("post_id", String.valueOf(post.getId()));
                i.putExtra("text_color", String.valueOf(post.getTextColor()));
                i.putExtra("bg_color", String.valueOf(post.getBgColor()));
                i.putExtra("text_size", String.valueOf(post.getTextSize()));
                i.putExtra("text_align", String.valueOf(post.getTextAlign()));
                i.putExtra("font_type", String.valueOf(post.getFont()));
                i.putExtra("background_image_url", String.valueOf(post.getBg()));
                i.putExtra("background_image_id", String.valueOf(post.getBgId()));
                i.putExtra("text_bg_color", String.valueOf(post.getTextBgColor()));
                i.putExtra("language", post.getLanguage());
                i.putExtra("post_type", "EDIT");
                startActivity(i);

                    }
                }
            });
        } else {
            shareDialog.setContentView(R.layout.dialog_share);
        }

        Bundle bs = new Bundle();
        bs.putString("method", "share_button");
        bs.putString("content_type", "image");
        analytics.logEvent("share", bs);

        ImageButton shareFb = shareDialog.findViewById(R.id.btnFacebook);
        shareFb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareDialog.dismiss();
                // On Android 10 (Q) and later the Facebook button shares through the system
                // chooser instead of the Facebook share dialog, without copying the caption or
                // logging a per-target event.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    shareView(imageRoot, "others");
                } else {
                    copyCaptionToClipboard("Facebook", caption);
                    // shareToFacebook draws imageRoot itself and does not use the cached file that
                    // the other targets share.
                    shareToFacebook();
                    Bundle cs = new Bundle();
                    cs.putString("medium", "facebook");
                    cs.putString("content_type","image");
                    analytics.logEvent("share", cs);
                }
            }
        });
        ImageButton shareInstagram = shareDialog.findViewById(R.id.btnInstagram);
        shareInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareDialog.dismiss();
                // The caption and its endnote are put on the clipboard before the share starts, so
                // they can be pasted in the target app.
                copyCaptionToClipboard("Instagram", caption);
                shareView(imageRoot, "instagram");

                Bundle cs = new Bundle();
                cs.putString("medium", "instagram");
                cs.putString("content_type","image");
                analytics.logEvent("share", cs);
            }
        });
        ImageButton shareWhatsapp = shareDialog.findViewById(R.id.btnWhatsapp);
        shareWhatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareDialog.dismiss();
                copyCaptionToClipboard("Whatsapp", caption);
                shareView(imageRoot, "whatsapp");

                Bundle cs = new Bundle();
                cs.putString("medium", "whatsapp");
                cs.putString("content_type","image");
                analytics.logEvent("share", cs);
            }
        });
        LinearLayout sendImage = shareDialog.findViewById(R.id.layoutSaveImage);
        sendImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareDialog.dismiss();
                saveImageToGallery();
            }
        });

        LinearLayout sendOthers = shareDialog.findViewById(R.id.layout_others);
        sendOthers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareDialog.dismiss();
                copyCaptionToClipboard("Others", caption);
                shareView(imageRoot, "others");

                Bundle cs = new Bundle();
                cs.putString("medium", "others");
                cs.putString("content_type","image");
                analytics.logEvent("share", cs);
            }
        });
        shareDialog.show();
    }

    /**
     * Saves the watermarked image of imageRoot as "Image-<post id>.png". Without both storage
     * permissions it only requests them with code 1, and onRequestPermissionsResult repeats the
     * capture and save when the user grants; with them it saves at once and logs a share event
     * with medium image_gallery.
     */
    public void saveImageToGallery() {
        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (!hasPermissions(getActivity(), perms)) {
            // Ask for the storage permissions
            requestPermissions(perms,1);
        } else {
            Bitmap image = captureView(imageRoot);
            // The watermark is decoded from a drawable again on each save.
            Bitmap image2 = BitmapFactory.decodeResource(getResources(), R.drawable.selnezo);
            Bitmap shareImage = addWatermark(image, image2);
            String fName = "Image-" + postIdText + ".png";
            saveImageFile(shareImage, fName);

            Bundle cs = new Bundle();
            cs.putString("medium", "image_gallery");
            cs.putString("content_type","image");
            analytics.logEvent("share", cs);

        }
    }

    // Refresh feed
    public void refreshFeed() {

        // Retry action behind the refresh button. Page 1 reloads the whole list; any other page
        // goes through loadPage, which after a failed loadNextPage is the page that failed.
        if (!isNetworkAvailable()) {
            setFabVisibility(View.VISIBLE);
            showMessage("No internet connection");
        } else {
            setFabVisibility(View.GONE);
            if (page == 1) {
                reloadFeed();
            } else {
                loadPage(page);
            }
        }

    }

    // Like post to server
    public void likePost(int id) {
        // Logs engagement, consumption and like events, passes the "LIKE" tag to
        // cancelPendingRequests, then sends the like with the id as text.
        Bundle pl = new Bundle();
        pl.putString("medium","like");
        analytics.logEvent("engagement", pl);

        Bundle lc = new Bundle();
        lc.putString("medium","like");
        analytics.logEvent("consumption", lc);

        Bundle bc = new Bundle();
        analytics.logEvent("like", bc);

        MyApplication.getInstance().cancelPendingRequests("LIKE");
        String url = "https://api.feed.example/prod/likes".replace("_ID_", String.valueOf(id));
        String postId = String.valueOf(id);

        sendLike(url, postId); }

    // Load a page from server
    public void loadPage(int pageId) {
        // Records pageId and asks for the posts after lastPostId; the page number itself is not
        // sent. For example, feedUrl "...?type=all" and lastPostId 120 give
        // "...?type=all&page_id=120", to which loadNextPage adds primary_user_id.
        page = pageId;

        String url = feedUrl + "&page_id=" + lastPostId;

        if (isNetworkAvailable()) {
            loadNextPage(url);
        } else {
            setFabVisibility(View.VISIBLE);
            showMessage("No internet connection");
        }

    }

    /**
     * Passes the "UNLIKE" tag to cancelPendingRequests and sends the unlike with id as text.
     */
    public void unlikePost(String except, int id) {

        MyApplication.getInstance().cancelPendingRequests("UNLIKE");
        String url = "https://api.feed.example/prod/unlike".replace("_ID_", String.valueOf(id));
        String postId = String.valueOf(id);


        sendUnlike(url, postId); }

   /**
    * Lays the watermark bitmap over src with WatermarkBuilder, placed at 0,0 with setSize(0.2),
    * and returns the bitmap the builder outputs. It needs an attached fragment, since the builder
    * is created with getActivity().
    */
   public Bitmap addWatermark(Bitmap src, Bitmap watermark) {
        src.getHeight();

       WatermarkImage wmop =   new WatermarkImage(watermark);
       wmop.setPositionX(0.0);
       wmop.setPositionY(0.0);
       wmop.setImageAlpha(500);
       wmop.setSize(0.2);

       WatermarkBuilder bb = WatermarkBuilder.create(getActivity(), src);
       bb.loadWatermarkImage(wmop);

       Bitmap result = bb.getWatermark().getOutputImage();
       return result;
    }

    // Callback when clicked on more button
    @Override
    public void onMoreClick(View view, int position, int post_id, int user_id) {
        // Stores the user_id argument for deletePost's row removal. The 0/1 flag below is 1 when
        // the post_id argument equals the signed-in account's user id; it picks the menu layout in
        // showContextMenu and is passed on to onOverflowClick.
        selectedPosition = user_id;

        int isOwnPost = 0;
        if (post_id == MyApplication.getInstance().getHelper().getAccount().getUserId()) { isOwnPost = 1; }
        // The root of the tapped view becomes the rootView that the menu handlers forward to
        // onRepostClick, onEditClick and the rest.
        showContextMenu((ViewGroup) view.getRootView(), position, post_id, user_id, isOwnPost);
    }

    // Callback when post is shared
    @Override
    public void onShareClick(int position, View view) {
        String a = null;
        String b = null;
        String c = null;
        String d = null;

        // Collects everything the share paths need from the tapped row before the dialog opens:
        // imageRoot for drawing, clickedPosition for the edit option, isOwnPost, the caption,
        // postIdText and attributionText.
        Post post = adapter.getPost(position);

        imageRoot = null;
        // vImageRoot is looked up inside the row view passed in, so this exact view is later drawn
        // into the shared bitmap.
        imageRoot = view.findViewById(R.id.vImageRoot);

        if (post != null) {
            a = String.valueOf(post.getId());
            d = post.getAccount().getUsername();
            c = post.getCaption();
            b = "Posted by @" + d;
        }

        clickedPosition = position;
        // Ownership here is decided by username, the value showShareDialog reads through
        // isOwnPost.
        if (d.equals(MyApplication.getInstance().getHelper().getAccount().getUsername())) {
            isOwnPost = true;
        } else {
            isOwnPost = false;
        }

        // A caption of "none" means no caption and becomes an empty string; any other caption is
        // HTML-unescaped, so "&amp;" becomes "&".
        if (!c.equals("none")) {
            c = StringEscapeUtils.unescapeHtml4(c);
            captionText = c;
        } else {
            captionText = "";

        }

        postIdText = a;
        attributionText = b;
        // The clipboard itself is filled by copyCaptionToClipboard when a target is picked in the
        // dialog.
        showMessage("Caption copied to clipboard, paste before sharing.");
        showShareDialog(captionText);

    }

    // Reload feed from server
    public void reloadFeed() {

        // Empties the current adapter and resets page to 1 before loading; with a null feedUrl
        // nothing is fetched and the list stays empty.
        if (adapter != null) { adapter.clearPosts();}
        page = 1;
        if (isNetworkAvailable()) {
            // show loader and fetch latest posts...
            if (feedUrl != null) {
                loadFeed(feedUrl);
            }
        } else {
            setFabVisibility(View.VISIBLE);
            showMessage("No internet connection");
        }
    }

    // Callback when clicked on comments button
    @Override
    public void onCommentsClick(View view, int position, int id, String user, String lang) {
        // capture the on-screen location of the clicked view
        Intent intent = new Intent(getActivity(), CommentsActivity.class);
        // Only the vertical screen position of the tapped view is sent, under
        // arg_drawing_start_location.
        int[] startingLocation = new int[2];
        view.getLocationOnScreen(startingLocation);
        intent.putExtra("arg_drawing_start_location", startingLocation[1]);
        // send post id to view comments of a post
        String ownPost = "no";
        // user_post is "yes" when the post's author name equals the signed-in username, otherwise
        // "no".
        if (user.equals(MyApplication.getInstance().getHelper().getAccount().getUsername())) { ownPost = "yes"; }
        intent.putExtra("user_post", ownPost);
        String post_id = String.valueOf(id);
        intent.putExtra("post_id", post_id);

        String languageHint = String.valueOf(lang);
        intent.putExtra("language", languageHint);

        startActivity(intent);
        // Zero animation ids turn off the activity transition.
        getActivity().overridePendingTransition(0, 0);
    }

    @Override
    public void onRefresh() {
        // The pull gesture is turned off in onCreateView, so this only stops the spinner and
        // starts no load.
        swipeRefresh.setRefreshing(false);
    }

    // Callback when edit is clicked
    @Override
    public void onEditClick(int position, ViewGroup rootView) {
        // Resets the feed scroll manager and refuses reposts, then passes the post's text through
        // preferences and its style and image details through intent extras to the edit screen.
        FeedScrollManager.getInstance().reset();
        Post post = adapter.getPost(position);
        if (post.getIsRepost().equals("true")) {
            showMessage("Reposted post cannot be edited");
        } else {


            String a = null;
            String b = null;
            String c = null;
            String d = null;

            if (post != null) {
                a = post.getTitle();
                b = post.getBody();
                d = post.getAccount().getUsername();
                c = post.getCaption();
            }

            // Text values are HTML-escaped before storing, so "a<b" is stored as "a&lt;b"; commit
            // writes synchronously after each put.
            prefsEditor.putString("title", StringEscapeUtils.escapeHtml4(a));
            prefsEditor.commit();
            prefsEditor.putString("body", StringEscapeUtils.escapeHtml4(b));
            prefsEditor.commit();
            prefsEditor.putString("caption", StringEscapeUtils.escapeHtml4(c));
            prefsEditor.commit();

            // launching the edit post activity
            Intent i = new Intent(getActivity(), NewPostActivityEdit.class);
            i.putExtra("post_id", String.valueOf(post.getId()));
            i.putExtra("text_color", String.valueOf(post.getTextColor()));
            i.putExtra("bg_color", String.valueOf(post.getBgColor()));
            i.putExtra("text_size", String.valueOf(post.getTextSize()));
            i.putExtra("text_align", String.valueOf(post.getTextAlign()));
            i.putExtra("font_type", String.valueOf(post.getFont()));
            i.putExtra("background_image_url", String.valueOf(post.getBg()));
            i.putExtra("background_image_id", post.getBgId());
            i.putExtra("language", post.getLanguage());
            i.putExtra("text_bg_color", String.valueOf(post.getTextBgColor()));

            i.putExtra("photo_link", post.getBg());
            i.putExtra("photographer_name", post.getUnsplashPhoto().getPhotographerName());
            i.putExtra("unsplash_id", post.getUnsplashPhoto().getUnsplashId());
            i.putExtra("photographer_link", post.getUnsplashPhoto().getPhotographerLink());

            i.putExtra("post_type", "EDIT");
            startActivity(i);
        }
    }

    // Share from newly saved image file
    public void saveAndShare(Bitmap image, String mode) {
        // Writes the image to images/image.png in the app cache, the fixed file that
        // shareToWhatsapp, shareToInstagram and shareViaChooser read through the FileProvider,
        // then acts on mode. Each share replaces the previous file. A mode other than whatsapp,
        // instagram or others writes the file and does nothing more, and a write failure shows a
        // toast without starting any share.
        boolean result = false;
        try {
            File cachePath = new File(getActivity().getCacheDir(), "images");
            cachePath.mkdirs(); // don't forget to make the directory
            FileOutputStream stream = new FileOutputStream(cachePath + "/image.png"); // overwrites this image every time
            // Bitmap.compress ignores the quality value for PNG, which is lossless.
            image.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.close();
            result = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (result) {
            // mode must match one of these lower-case strings exactly; shareView passes them
            // through unchanged from showShareDialog.
            switch (mode) {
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
        } else {
            Toast.makeText(getActivity(), "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRepostClick(int position, ViewGroup rootView) {
        // Resets the scroll manager and asks for confirmation before repostPost is called.
        FeedScrollManager.getInstance().reset();
        Post post = adapter.getPost(position);
        String postId = String.valueOf(post.getId());
        showRepostDialog(postId);

    }

    @Override
    public void onBoostClick(int position, ViewGroup rootView) {
        // Resets the scroll manager and opens the boost confirmation, which checks the plan before
        // sending anything.
        FeedScrollManager.getInstance().reset();
        Post post = adapter.getPost(position);
        String postId = String.valueOf(post.getId());
        showBoostDialog(postId);

    }

    /**
     * Saves image as a PNG named by mode in a fixed folder at the root of external storage,
     * creating the folder if needed. A file of that name is never overwritten; the user is told it
     * is already saved. After writing, the media scanner is asked to index the file so galleries
     * list it, and before KitKat the whole storage is announced as mounted instead.
     */
    public void saveImageFile(Bitmap image, String mode) {
        OutputStream fOutputStream = null;
        File directory = null;
        String dirPath = "";
        File file = null;

        String resMsg = "success";
        dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Selnezo";
        directory = new File(dirPath);
        if(!directory.exists()){
            directory.mkdir();
        }
        file = new File(directory, mode);
        if(!file.exists()){
            try {
                fOutputStream = new FileOutputStream(file);
                // The quality value 90 is ignored for PNG output.
                image.compress(Bitmap.CompressFormat.PNG, 90, fOutputStream);
                fOutputStream.flush();
                fOutputStream.close();

                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                {
                    // The scan request names the single saved file by its file URI.
                    Intent intent = new Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri contentUri = Uri.fromFile(file);
                    intent.setData(contentUri);
                    getActivity().sendBroadcast(intent);
                }
                else
                {

                    getActivity().sendBroadcast(new Intent(
                            Intent.ACTION_MEDIA_MOUNTED,
                            Uri.parse("file://"
                                    + Environment.getExternalStorageDirectory())));
                }


            }
          catch (Exception e) {
            e.printStackTrace();
            resMsg = "notStored";
        }
        } else
        {
            if (file.exists()) {
                resMsg = "storedAlready";
            } else {
                resMsg = "notStored";

            }
        }

        String msg = "";
        // The three outcomes map to messages; a write failure shows the retry message.
        if (resMsg.equals("success")) {
            msg = "Image saved";
        } else if (resMsg.equals("storedAlready")) {
            msg = "Image already saved";
        } else {
            msg = "Something went wrong. Please try again later.";
        }



        showMessage(msg);

    }

    public void shareView(View v, String mode) {
        // Draws v into a new bitmap of its current size over a partly transparent fill, adds the
        // watermark and hands the result to saveAndShare. The view must be laid out, since a zero
        // width or height makes Bitmap.createBitmap throw.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        // The fill is drawn first with alpha 100, so transparent parts of the view are not left
        // fully transparent in the output.
        c.drawARGB(100, 225,225,255);
        v.draw(c);
        Bitmap image = b;
        Bitmap image2 = BitmapFactory.decodeResource(getResources(), R.drawable.selnezo);
        Bitmap shareImage = addWatermark(image, image2);
        saveAndShare(shareImage, mode);

    }

    // Callback for overflow menu click
    @Override
    public void onOverflowClick(int id, int isOwnPost) {
        // Needs a connection for either path. isOwnPost 1 opens the delete confirmation for id;
        // any other value opens ReportActivity with id as the post_id text. The int parameter
        // hides the isOwnPost field.
        FeedScrollManager.getInstance().reset();
        // determine if you need to show a delete option or report option
        if (isNetworkAvailable()) {
            if (isOwnPost == 1) {
                // Own post
                showDeleteDialog(id);
            } else {
                // Post not owned by current user
                Intent intent = new Intent(getActivity(), ReportActivity.class);
                intent.putExtra("post_id", String.valueOf(id));
                startActivity(intent);
            }
        } else {
            showMessage("No internet connection");
        }

    }

    /**
     * Same drawing as shareView without the watermark or the share: a bitmap of v's current size,
     * the partly transparent fill, then the view on top.
     */
    public Bitmap captureView(View v){
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawARGB(100, 225,225,255);
        v.draw(c);
            return b;
        }

    // Nominate post
    @Override
    public void onNominateClick(int position, ViewGroup rootView) {
        // Falls back to id "0" when the adapter has no post at position, then sends the nomination
        // through nominatePost.
        FeedScrollManager.getInstance().reset();
        String a = "0";
        Post post = adapter.getPost(position);
        if (post != null) { a = String.valueOf(post.getId());}
        String postId = a;
        String url = "https://api.feed.example/prod/nominate-pod".replace("_ID_", postId);
        nominatePost(postId, url); }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes every result on to callbackManager, which is how the Facebook share dialog
        // receives its outcome.
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // If the context is not a ResultListener the cast fails, host stays null and showMessage
        // drops every message.
        try {
            host = (ResultListener) context;
        } catch (ClassCastException e) {
            // The hosting activity does not implement the listener interface
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: the Facebook SDK is set up before the ShareDialog is created, and the
        // callback manager exists before any result can reach onActivityResult.
        FacebookSdk.sdkInitialize(getActivity());
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(getActivity());

        analytics = FirebaseAnalytics.getInstance(getActivity());

        View rootView = inflater.inflate(R.layout.activity_list_view_post, container, false);

        // Refresh button
        fab = (FloatingActionButton) rootView.findViewById(R.id.fab);

        // Initializing variables
        authToken = MyApplication.getInstance().getHelper().getAccount().getAuthToken();
        // Requires the "url" argument set by newInstance.
        feedUrl = getArguments().getString("url");
        MyApplication.getInstance().getHelper().getAccount().getUsername();
        // Preferences file used to pass post text to the edit screens.
        preferences = getActivity().getSharedPreferences("SELNEZO", Context.MODE_PRIVATE);
        prefsEditor = preferences.edit();


        // Initializing RecyclerView
        recyclerView = rootView.findViewById(R.id.rvFeed);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // Load the next page when the end of the list is reached
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // The page number from EndlessScrollListener replaces page, but the request itself
                // is keyed by lastPostId.
                loadPage(page);
            }
        });

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);
        // Initial load
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                // Posted to the layout so the first load runs on the main thread after the view is
                // attached; the network check happens then rather than during inflation.
                if (isNetworkAvailable()) {
                    swipeRefresh.setRefreshing(true);
                    // fetching list of posts
                    loadFeed(feedUrl);
                } else {
                    swipeRefresh.setRefreshing(false);
                    showMessage("No internet connection");
                    setFabVisibility(View.VISIBLE);
                }
            }
        });

        // Set the color scheme of the SwipeRefreshLayout
        swipeRefresh.setColorSchemeResources(R.color.style_color_primary);
        // Turns off the pull-to-refresh gesture; loads still drive the spinner from code, and
        // reloading is done through the refresh button.
        swipeRefresh.setEnabled(false);

        // The refresh button retries through refreshFeed; loads hide it, and errors or a missing
        // connection show it again.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                refreshFeed();
            }
        });

        return rootView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the receiver registered in onResume and passes the activity as the tag to
        // cancelPendingRequests.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);
        MyApplication.getInstance().cancelPendingRequests(this.getActivity());
    }

    @Override
    public void onLikesCountClick(View view) {
        // The like count is read back from the row's txtLike text, which must be a plain integer
        // or Integer.valueOf throws NumberFormatException. Zero shows a message; otherwise the
        // likers list opens for the post id read from the row's post_id view.
        TextView lc = view.findViewById(R.id.txtLike);
        if (Integer.valueOf(lc.getText().toString()) == 0) {
            showMessage("No likes");
        } else {
            Intent intent = new Intent (getActivity(), UsersListActivity.class);
            String postId = ((TextView) view.findViewById(R.id.post_id)).getText().toString();
            String url = "https://api.feed.example/prod/likes?post_id=" + postId;
            intent.putExtra("url", url);
            intent.putExtra("tag", "Recognition");
            startActivity(intent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Passes the activity as a tag to cancelPendingRequests on every pause, the same call
        // onDestroy makes.
        MyApplication.getInstance().cancelPendingRequests(getActivity());
    }

    @Override
    public void onProfileClick(View view) {
        // The x coordinate moves to the horizontal centre of the tapped view, so left 100 and
        // width 60 give 130; the username is read from the row's username view.
        int[] startingLocation = new int[2];
        view.getLocationOnScreen(startingLocation);
        startingLocation[0] += view.getWidth() / 2;
        String username = ((TextView) view.findViewById(R.id.username)).getText().toString();
        OtherUserProfile.start(startingLocation, getActivity(), username);
        getActivity().overridePendingTransition(0, 0);
    }

    @Override
    public void onRepostCountClick(View view) {
        // Same pattern as onLikesCountClick, reading txtRepost and opening the reposters list
        // under the tag "Reposts".
        TextView LVTStub = view.findViewById(R.id.txtRepost);
        if (Integer.valueOf(LVTStub.getText().toString()) == 0) {
            showMessage("No reposts");
        } else {
            Intent intent = new Intent (getActivity(), UsersListActivity.class);
            String postId = ((TextView) view.findViewById(R.id.post_id)).getText().toString();
            String url = "https://api.feed.example/prod/reposts-count?post_id=" + postId;
            intent.putExtra("url", url);
            intent.putExtra("tag", "Reposts");
            startActivity(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request code 1 comes from saveImageToGallery. Only the first result,
        // READ_EXTERNAL_STORAGE as listed first there, decides; on a grant the capture and save
        // repeat the steps in saveImageToGallery.
        switch (requestCode) {
            case 1: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    showMessage("Permission granted");
                    Bitmap image = captureView(imageRoot);
                    Bitmap image2 = BitmapFactory.decodeResource(getResources(), R.drawable.selnezo);
                    Bitmap shareImage = addWatermark(image, image2);
                    String fName = "Image-" + postIdText + ".png";
                    saveImageFile(shareImage, fName);

                    Bundle cs = new Bundle();
                    cs.putString("medium", "image_gallery");
                    cs.putString("content_type","image");
                    analytics.logEvent("share", cs);
                } else {
                    showMessage("Permission denied");

                }
                return;
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Registered on every resume after dropping any earlier registration; final
        // unregistration happens in onDestroy.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageReceiver, new IntentFilter("LocalBroadcast"));
    }


    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Sends post_id and the user id to url, which is the nomination endpoint from onNominateClick
     * or the boost endpoint from showBoostDialog. This method and repostPost pass "SEND_POST" to
     * cancelPendingRequests and queue under that same tag. A success value other than 1, or a
     * response that fails to parse, shows "Something went wrong".
     */
    public void nominatePost(final String postId, String url) {
        try {
            // post_id goes into the body unquoted, so it must be numeric text for the body to
            // parse.
            payload = new JSONObject(
                    "{\"post_id\": " + postId + ", \"primary_user_id\": " + MyApplication.getInstance().getHelper().getAccount().getUserId() + " }");

        } catch (JSONException e) {
            Log.d("nominate_test", e.toString());
        }

        Log.d("nominate_test", payload.toString());

        // volley request
        MyApplication.getInstance().cancelPendingRequests("SEND_POST");

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, payload,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Log.d("boost_test", payload.toString());
                        try {
                            if (!response.has("error")) {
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

                if (error != null) {
                    if (error.networkResponse != null) {
                        try {
                            String responseBody = new String(error.networkResponse.data, "utf-8");
                            JSONObject jobj = new JSONObject(responseBody);
                            if (jobj.has("error")) {
                                showMessage(jobj.getString("message"));
                            }
                        } catch (UnsupportedEncodingException errorr) {
                        } catch (JSONException e) {
                        }
                    } else if (error instanceof NetworkError) {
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

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getAccount().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());

                return headers;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 1.0f));
        request.setShouldCache(false);
        // Adding request to queue
        MyApplication.getInstance().addToRequestQueue(request, "SEND_POST");
    }

    /**
     * Reposts postId as the signed-in user. The username is added with JSONObject.quote, which
     * escapes quotes and backslashes in it, and on "success": 1 the helper's reposted flag is set
     * to "1".
     */
    public void repostPost(final String postId) {
        try {
            payload = new JSONObject(
                    "{\"post_id\": " + postId + ", \"primary_user_id\": " + MyApplication.getInstance().getHelper().getAccount().getUserId() + ", \"username\": " + JSONObject.quote(MyApplication.getInstance().getHelper().getAccount().getUsername()) + ", \"photo\": \"" + MyApplication.getInstance().getHelper().getAccount().getPhoto() + "\" }");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        MyApplication.getInstance().cancelPendingRequests("SEND_POST");
        // volley request
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "https://api.feed.example/prod/reposts".replace("_ID_", postId), payload,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            if (!response.has("error")) {
                                if (response.getInt("success") == 1) {
                                    showMessage("Post successfully reposted!");
                                    // Set only after the server confirms the repost.
                                    MyApplication.getInstance().getHelper().setReposted("1");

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
                            JSONObject jobj = new JSONObject(responseBody);
                            if (jobj.has("error")) {
                                showMessage(jobj.getString("message"));
                            }
                        } catch (UnsupportedEncodingException errorr) {
                        } catch (JSONException e) {
                        }
                    } else if (error instanceof NetworkError) {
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

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getAccount().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());

                return headers;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 1.0f));
        request.setShouldCache(false);
        // Adding request to queue
        MyApplication.getInstance().addToRequestQueue(request, "SEND_POST");

    }

    /**
     * Puts the caption and a follow line for the chosen target on the clipboard; the four lines
     * differ only in how the username appears and in their hashtags. Callers here pass only
     * Others, Facebook, Whatsapp or Instagram, the cases handled.
     */
    public void copyCaptionToClipboard(String mode, String caption) {
        String endnote;
        switch (mode) {
            case "Others":
                endnote = "\nFollow my writings on www.inkwell.example/" + MyApplication.getInstance().getHelper().getAccount().getUsername() + " #inkwell #penhouse  ";
                break;
            case "Facebook":
                endnote = "\nFollow my writings on www.inkwell.example/" + MyApplication.getInstance().getHelper().getAccount().getUsername() + " #inkwell #penhouse  @Penhouse";
                break;
            case "Whatsapp":
                endnote = "\nFollow my writings on www.inkwell.example/" + MyApplication.getInstance().getHelper().getAccount().getUsername() + " #inkwell #penhouse  ";
                break;
            case "Instagram":
                endnote = "\nFollow @" + MyApplication.getInstance().getHelper().getAccount().getUsername() + " on @inkwellapp\n\n#inkwell #penhouse  #poems #poetry  #writersnetwork #quotes #quote #writersofinstagram #stories #ttt #quoteoftheday #writersofig #writersofpenhouse  #wordporn #writing #writer ";
                break;
            default:
                endnote = null;
                break;
        }

        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip text is the caption, a newline, then the endnote, which itself starts with a
        // newline, so a blank line separates the caption from the follow line.
        ClipData clip = ClipData.newPlainText("Caption : ", caption + "\n" + endnote);
        clipboard.setPrimaryClip(clip);

    }

    // Changes visibility of FAB
    public void setFabVisibility(int visibility) {
        // fab is assigned in onCreateView, so this must not run before the view exists.
        fab.setVisibility(visibility);
    }

    // Share image via chooser
    public void shareViaChooser() {
        // Reads the file saveAndShare just wrote. getUriForFile throws IllegalArgumentException
        // unless the "io.mi.ra.kee.fileprovider" authority covers the cache images folder; the
        // read-URI flag lets the chosen app open the file, and any failure starting the chooser
        // shows a toast.
        File cachePath = new File(getActivity().getCacheDir(), "images");
        File newFile = new File(cachePath, "image.png");
        Uri contentUri = FileProvider.getUriForFile(getActivity(), "io.mi.ra.kee.fileprovider", newFile);
        if (contentUri != null) {
            Intent shareIntent = new Intent();

            shareIntent.setAction(Intent.ACTION_SEND);
            String message = attributionText + " on Inkwell app.\n\n";
            shareIntent.putExtra(Intent.EXTRA_TEXT, message + "Join Inkwell - a community for writers, readers and poets. Download the android app today : \n\n https://play.google.com/store/apps/details?id=io.mi.ra.kee&hl=en");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // temp permission for receiving app to read this file
            shareIntent.setDataAndType(contentUri, getActivity().getContentResolver().getType(contentUri));
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            try {
                startActivity(Intent.createChooser(shareIntent, "Share via"));
            } catch (Exception e) {
                Toast.makeText(getActivity(), "Something went wrong. Please try again later.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Callback to search the post text in google
    @Override
    public void onSearchClick(int position, ViewGroup rootView) {
        // Builds the search text from title and body, where "none" marks an empty part: title
        // "Rain" with body "falls" gives "Rain falls", a title of "none" gives the body alone, and
        // a body of "none" keeps the title. A missing post or a null field gives an empty search.
        FeedScrollManager.getInstance().reset();

        String a = null;
        String b = null;

        Post post = adapter.getPost(position);
        if (post != null) {
            a = post.getTitle();
            b = post.getBody();
        }

        try {
            if (a != null && b != null) {
                if (a.equals("none")) {
                    a = b;
                } else if (!b.equals("none")) {
                    a += " " + b;
                }
            } else {
                a = "";
            }
            if(a != null) {
                // Uri.encode turns the space in "Rain falls" into %20; any exception, such as no
                // app to open the link, is ignored.
                Uri uri = Uri.parse("http://www.google.com/#q=" + Uri.encode(a));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent); }
        } catch (Exception e) { }
    }

    public void shareToFacebook() {
        // Draws imageRoot as shareView does, adds the watermark and shows it in the Facebook
        // ShareDialog field; the result returns through onActivityResult and callbackManager.
        Bitmap b = Bitmap.createBitmap(this.imageRoot.getWidth(), this.imageRoot.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawARGB(100, 225,225,255);
        this.imageRoot.draw(c);
        Bitmap image = b;
        Bitmap image2 = BitmapFactory.decodeResource(getResources(), R.drawable.selnezo);
        Bitmap shareImage = addWatermark(image, image2);
        SharePhoto photo = new SharePhoto.Builder().setBitmap(shareImage).build();
        final SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();
        shareDialog.show(content);
    }

    public void showMessage(String message) {
        // Every user-facing message goes to the hosting ResultListener; with no host nothing is
        // shown.
        if (host != null) { host.onResult(message); }
    }

    public void shareToInstagram() {
        // Same as shareViaChooser but sent straight to one app through setPackage, with a longer
        // invitation text.
        File cachePath = new File(getActivity().getCacheDir(), "images");
        File newFile = new File(cachePath, "image.png");
        Uri contentUri = FileProvider.getUriForFile(getActivity(), "io.mi.ra.kee.fileprovider", newFile);
        if (contentUri != null) {
            Intent shareIntent = new Intent();

            shareIntent.setAction(Intent.ACTION_SEND);
            String message = attributionText + " on Inkwell app.\n\n";
            shareIntent.putExtra(Intent.EXTRA_TEXT, message + "Join Inkwell - the most exciting social network for writers, readers and poets. \n\nDownload Inkwell and start writing : \n\n https://play.google.com/store/apps/details?id=io.mi.ra.kee&hl=en");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // temp permission for receiving app to read this file
            shareIntent.setDataAndType(contentUri, getActivity().getContentResolver().getType(contentUri));
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            // With the package fixed and that app not installed, startActivity throws
            // ActivityNotFoundException, which the catch below shows as a toast.
            shareIntent.setPackage("com.instagram.android");
            try {
                startActivity(shareIntent);
            } catch (Exception e) {
                Toast.makeText(getActivity(), "Something went wrong. Please try again later.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void shareToWhatsapp() {
        // Same steps as shareToInstagram, with the package set for WhatsApp instead.
        File cachePath = new File(getActivity().getCacheDir(), "images");
        File newFile = new File(cachePath, "image.png");
        Uri contentUri = FileProvider.getUriForFile(getActivity(), "io.mi.ra.kee.fileprovider", newFile);
        if (contentUri != null) {
            Intent shareIntent = new Intent();

            shareIntent.setAction(Intent.ACTION_SEND);
            String message = attributionText + " on Inkwell app.\n\n";
            shareIntent.putExtra(Intent.EXTRA_TEXT, message + "Join Inkwell - the most exciting social network for writers, readers and poets. \n\nDownload Inkwell and start writing : \n\n https://play.google.com/store/apps/details?id=io.mi.ra.kee&hl=en");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // temp permission for receiving app to read this file
            shareIntent.setDataAndType(contentUri, getActivity().getContentResolver().getType(contentUri));
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            shareIntent.setPackage("com.whatsapp");
            try {
                startActivity(shareIntent);
            } catch (Exception e) {
                Toast.makeText(getActivity(), "Something went wrong. Please try again later.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Confirms a boost. Only the "sapphire" plan sends the boost nomination; a null or different
     * plan opens the trial banner instead.
     */
    public void showBoostDialog(final String postId) {
        final Dialog confirmDialog = new Dialog(getActivity());
        confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirmDialog.setContentView(R.layout.logout_dialog);

        TextView title = confirmDialog.findViewById(R.id.btnGallery);
        title.setText(getString(R.string.action_boost_post));

        Button btnYes = confirmDialog.findViewById(R.id.btnAccept);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDialog.dismiss();

                if (MyApplication.getInstance().getHelper().getPlanType() != null) {
                    if (MyApplication.getInstance().getHelper().getPlanType().equals("sapphire")) {
                        nominatePost(postId, "https://api.feed.example/prod/boost-nomination".replace("_ID_", postId));
                    } else {
                        openTrialBanner("boost_post"); }
                } else { openTrialBanner("boost_post"); }

                // The boost event is logged after either branch, including when the trial banner
                // was opened.
                Bundle bc = new Bundle();
                analytics.logEvent("boost", bc);


            }
        });
        Button btnNo = confirmDialog.findViewById(R.id.btnReject);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDialog.dismiss();
            }
        });
        confirmDialog.show();
    }

    // Confirm and delete a post
    public void showDeleteDialog(final int postId) {
        // Confirm checks the connection again and then deletes through deletePost; cancel only
        // dismisses.
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.view_dialog_delete);

        Button btnMakePrivate = dialog.findViewById(R.id.btnAccept);
        btnMakePrivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // delete post and update UI
                if (isNetworkAvailable()) {
                    String url = "https://api.feed.example/prod/posts/delete-post".replace("_ID_", String.valueOf(postId));
                    String id = String.valueOf(postId);
                    deletePost(url, id);
                } else {
                    showMessage("No internet connection");
                }

            }
        });
        Button btnCancel = dialog.findViewById(R.id.btnReject);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    // show a context menu with options
    public void showContextMenu(final ViewGroup rootView, final int position, final int postId, int userId, final int isOwnPost) {
        // isOwnPost 0 shows repost and nominate; any other value shows edit and boost. Report
        // forwards position and the flag to onOverflowClick.
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        if(isOwnPost == 0) {
            dialog.setContentView(R.layout.dialog_view_context_menu);
            Button btnRepost = dialog.findViewById(R.id.btnRepost);
            btnRepost.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    onRepostClick(position, rootView);
                }
            });

            Button btnNominate = dialog.findViewById(R.id.btnNominate);
            btnNominate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    onNominateClick(position, rootView);

                }
            });
        }
        else {
            dialog.setContentView(R.layout.dialog_view_context_menu_delete);
            Button btnMakePrivate = dialog.findViewById(R.id.btnEdit);
            btnMakePrivate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    onEditClick(position, rootView);
                }
            });
            Button btnDelete = dialog.findViewById(R.id.btnBoost);
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    onBoostClick(position, rootView);
                }
            });
        }
        // Looked up after the branch, so both menu layouts must contain btnPlagiarism and
        // btnReport.
        Button btnPlagiarismCheck = dialog.findViewById(R.id.btnPlagiarism);
        btnPlagiarismCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                onSearchClick(position, rootView);
            }
        });
        Button btnReport = dialog.findViewById(R.id.btnReport);
        btnReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                onOverflowClick(position, isOwnPost);
            }
        });

        dialog.show();
    }

}
