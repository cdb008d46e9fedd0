/*
 * An activity that lets signed-out visitors browse a paged feed of curated posts; almost every
 * interaction sends them to SignUpActivity. onCreate builds the list and queues the first request.
 * loadFirstPage fetches page 0 and installs a new PostAdapter. The endless-scroll listener then
 * calls loadPage, which goes through loadNextPage to append later pages. pageNumber, swipeRefresh
 * and the add button are shared across these paths so reloadPage can retry whichever page last
 * failed.
 */
package io.mi.ra.kee.ui.testAndDelete;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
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
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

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
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.feed.adapter.EndlessScrollListener;
import app.model.Account;
import app.model.Post;
import app.model.UnsplashPhoto;
import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.adapter.NotificationItemAnimator;
import io.mi.ra.kee.ui.activity.BaseActivity;
import io.mi.ra.kee.ui.activity.MainFeed;
import io.mi.ra.kee.ui.activity.NewPostActivityEdit;
import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.helper.PreferenceStore;
import io.mi.ra.kee.ui.helper.ResultListener;
import io.mi.ra.kee.ui.login.SignUpActivity;
import io.mi.ra.kee.ui.view.TouchTracker;
import io.mi.ra.kee.ui.view.listeners;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Implements the adapter's action callbacks. Nearly every callback that would need an account
 * starts SignUpActivity and finishes this screen. onEditClick and onSearchClick act on the post
 * itself.
 */
public class ListViewPostListStart extends BaseActivity implements
        SwipeRefreshLayout.OnRefreshListener,
        PostAdapter.OnPostActionListener, listeners.PostActionListener {
    /**
     * Replaced, not appended to, when a first-page response is parsed. Later pages go straight
     * into the adapter through addItems, so this list only reflects the most recent first page.
     */
    public List<Post> posts = new ArrayList<>();
    public PostAdapter feedAdapter;
    /**
     * Target for every showMessage call. While it is null, messages routed through showMessage are
     * dropped without any output.
     */
    ResultListener messageHost;
    private PreferenceStore session;
    private FloatingActionButton addButton, stopAudioButton;
    private FrameLayout shareLayout;
    private String editorChoiceUrl;
    /**
     * Index of the page most recently requested through loadPage. A value of 1 makes reloadPage
     * start over from the first page instead of retrying a later one.
     */
    private int pageNumber = 1;
    private String authToken;
    /**
     * Holds only the latest request built by either loader; each new load overwrites it.
     */
    private JsonObjectRequest currentRequest;
    private SwipeRefreshLayout swipeRefresh;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    CallbackManager callbackManager;
    /**
     * Decided once in onCreate from the stored subscription status and handed to every PostAdapter
     * built afterwards.
     */
    private Boolean showAds = false;
    private FirebaseAnalytics firebaseAnalytics;
    private RecyclerView recyclerView;
    /**
     * Released in onStop and stopAudio, which both set it back to null so a later check sees no
     * active player.
     */
    MediaPlayer mediaPlayer;
    private String sharedPostId;
    private String ownerName;

    /**
     * Setup order matters: views are looked up before listeners are attached, and the first load
     * is posted to the refresh layout. The add button doubles as the retry control for failed or
     * offline loads.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A signed-in user is sent to MainFeed and this activity is finished. finish() does not
        // end this method, so the setup below still runs for the closing instance.
        if (MyApplication.getInstance().getHelper().getUser() != null) {
            Intent homeIntent = new Intent(ListViewPostListStart.this, MainFeed.class);
            startActivity(homeIntent);
            finish();
        }
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        setContentView(R.layout.activity_list_view_post_start);
        addButton = findViewById(R.id.fab);
        stopAudioButton = findViewById(R.id.fab_stop_audio);
        stopAudioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopAudio();
            }
        });
        setActionBarTitle("Explore");
        session = MyApplication.getInstance().getPreferenceStore();
        // The null test comes first so the contains and equals calls never run on null. For
        // example, "ruby_monthly" contains "ruby" and turns ads on, while any status matching none
        // of these checks leaves showAds false.
        if (session.getSubscriptionStatus() == null || session.getSubscriptionStatus().contains("ruby")
                || session.getSubscriptionStatus().contains("basic")
                || session.getSubscriptionStatus().contains("emerald")
                || session.getSubscriptionStatus().contains("sapphire")
                || session.getSubscriptionStatus().equals("free")) {
            showAds = true;
        }
        authToken = "YOUR_AUTH_TOKEN";
        editorChoiceUrl = "https://feed-cache.example/editor_choice_";
        // Private preferences that onEditClick uses to hand the post's text to the edit screen.
        prefs = getSharedPreferences("SELNEZO", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        recyclerView = findViewById(R.id.rvFeed);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // Each page the scroll listener reports is fetched through loadPage. The page number it
        // passes becomes the URL suffix.
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                loadPage(page);
            }
        });
        swipeRefresh = findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);

        // Posting defers the first load until the refresh layout is attached, so the spinner shown
        // here is drawn. When offline, the add button is shown instead so the user can retry.
        swipeRefresh.post(new Runnable() {
                              @Override
                              public void run() {
                                  if (isOnline()) {
                                      swipeRefresh.setRefreshing(true);
                                      String url = editorChoiceUrl + "0.json";
                                      loadFirstPage(url);
                                  } else {
                                      swipeRefresh.setRefreshing(false);
                                      showMessage("No internet connection");
                                      setFabVisibility(View.VISIBLE);
                                  }
                              }
                          }
        );
        swipeRefresh.setColorSchemeResources(R.color.style_color_primary);
        // Pull-to-refresh is turned off, so onRefresh only runs if enabled elsewhere. Refreshing
        // is driven by the add button through reloadPage.
        swipeRefresh.setEnabled(false);
        // reloadPage decides between restarting at the first page and retrying the page stored in
        // pageNumber.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadPage();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_start_activity, menu);
        return true;
    }

    /**
     * Requests queued by this activity are cancelled both here and in onPause, so no response
     * callback touches views after the screen is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        MyApplication.getInstance().cancelPendingRequests(this); // cancel requests raising from current instance
    }

    /**
     * Like the other gated actions, this replaces the feed with the sign-up screen rather than
     * stacking it.
     */
    @Override
    public void onLikesCountClick(View view) {
        Intent signIntent = new Intent(this, SignUpActivity.class);
        startActivity(signIntent);
        finish();
    }

    /**
     * Unlike the post actions, the menu entry opens sign-up without finishing, so Back returns to
     * this feed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.menu_add_users) {
            Intent signIntent = new Intent(this, SignUpActivity.class);
            startActivity(signIntent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Cancelling on pause means a page request still in flight when the user leaves is dropped.
     * Its response and error listeners never run, so pageNumber keeps the value loadNextPage
     * advanced it to.
     */
    @Override
    public void onPause() {
        super.onPause();
        MyApplication.getInstance().cancelPendingRequests(this); // cancel requests raising from current instance
    }

    @Override
    public void onProfileClick(View view) {
        Intent signIntent = new Intent(this, SignUpActivity.class);
        startActivity(signIntent);
        finish();
    }

    @Override
    public void onRepostCountClick(View view) {
        Intent signIntent = new Intent(this, SignUpActivity.class);
        startActivity(signIntent);
        finish();
    }

    /**
     * Checks only that an active network is reported as connected; it does not test whether the
     * feed host is reachable.
     */
    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Parses a later page into Post objects. The fields read with getInt are required: a post
     * missing text_color, for example, throws JSONException and abandons the whole page. Fields
     * read with optString fall back to an empty string.
     */
    private List<Post> parsePosts(org.json.JSONObject response) throws org.json.JSONException {
        List<Post> posts = new ArrayList<>();

        // A missing "error" key throws. If "error" is true, its message is shown and an empty list
        // is returned. A "success" other than 1 also returns an empty list, but silently.
        if (!response.getBoolean("error")) {
            if (response.getInt("success") == 1) {
                org.json.JSONArray jsonPosts = response.getJSONArray("posts");

                for (int i = 0; i < jsonPosts.length(); i++) {
                    org.json.JSONObject postObj = jsonPosts.getJSONObject(i);
                    org.json.JSONObject jsonAccount = jsonPosts.getJSONObject(i).getJSONObject("user");
                    Account account = new Account(jsonAccount.optString("username"),
                            jsonAccount.getInt("user_id"), jsonAccount.optString("photo"));
                    // is_boosted arrives as an int and is stored as its decimal text, so 1 becomes
                    // "1".
                    Post post = new Post(postObj.optString("title"), postObj.optString("body"),
                            String.valueOf(postObj.getInt("is_boosted")), postObj.getInt("post_id"),
                            postObj.optString("caption"), postObj.optString("comment_view_text"),
                            account, postObj.getInt("text_color"),
                            postObj.getInt("bg_color"), postObj.getInt("text_align"),
                            postObj.getInt("text_size"), postObj.optString("text_font"), 0, postObj.optString("likes_count"), postObj.optString("comments_count"), postObj.optString("background_image_url"), postObj.optString("background_image_id"));
                    // The reposted flag is kept through setSlug; onEditClick later compares it
                    // with "true" to refuse editing.
                    post.setSlug(postObj.optString("reposted"));
                    post.setHint(postObj.optString("language"));
                    post.setPreview(postObj.optString("reposts_count"));
                    post.setViews(postObj.getInt("text_bg_color"));
                    // optString returns an empty string when the key is absent. Only posts
                    // carrying unsplash_photo parse the nested object. The rest get a photo of
                    // four empty strings, so getAuthor() is never null for parsed posts.
                    if (!postObj.optString("unsplash_photo").toString().equals("")) {
                        org.json.JSONObject jsonUnsplash = jsonPosts.getJSONObject(i).getJSONObject("unsplash_photo");
                        UnsplashPhoto unsplashPhoto = new UnsplashPhoto(jsonUnsplash.optString("unsplash_id"), jsonUnsplash.optString("photo_link"), jsonUnsplash.optString("photographer_name"), jsonUnsplash.optString("photographer_link"));
                        post.setAuthor(unsplashPhoto);
                    } else {
                        UnsplashPhoto unsplashPhoto = new UnsplashPhoto("", "", "", "");
                        post.setAuthor(unsplashPhoto);
                    }
                    // add the post in the posts array
                    posts.add(post);
                }
            }

        } else {
            showMessage(response.getString("message"));
        }

        return posts;
    }

    /**
     * Same field mapping as parsePosts, used for the first page; it also logs the raw response.
     */
    private List<Post> parseEditorsChoicePosts(org.json.JSONObject response) throws org.json.JSONException {
        List<Post> posts = new ArrayList<>();

        Log.d("editors_choice_response", response.toString());

        if (!response.getBoolean("error")) {
            if (response.getInt("success") == 1) {
                org.json.JSONArray jsonPosts = response.getJSONArray("posts");
                // The parsed value is discarded, but the call still requires at least one post. An
                // empty posts array makes getJSONObject(0) throw JSONException, which
                // loadFirstPage catches and reports.
                Integer.parseInt(jsonPosts.getJSONObject(0).optString("post_id"));
                for (int i = 0; i < jsonPosts.length(); i++) {
                    org.json.JSONObject postObj = jsonPosts.getJSONObject(i);
                    org.json.JSONObject jsonAccount = jsonPosts.getJSONObject(i).getJSONObject("user");
                    Account account = new Account(jsonAccount.optString("username"),
                            jsonAccount.getInt("user_id"), jsonAccount.optString("photo"));
                    Post post = new Post(postObj.optString("title"), postObj.optString("body"),
                            String.valueOf(postObj.getInt("is_boosted")), postObj.getInt("post_id"),
                            postObj.optString("caption"), postObj.optString("comment_view_text"),
                            account, postObj.getInt("text_color"),
                            postObj.getInt("bg_color"), postObj.getInt("text_align"),
                            postObj.getInt("text_size"), postObj.optString("text_font"), 0, postObj.optString("likes_count"), postObj.optString("comments_count"), postObj.optString("background_image_url"), postObj.optString("background_image_id"));
                    post.setSlug(postObj.optString("reposted"));
                    post.setHint(postObj.optString("language"));
                    post.setPreview(postObj.optString("reposts_count"));
                    post.setViews(postObj.getInt("text_bg_color"));
                    if (!postObj.optString("unsplash_photo").toString().equals("")) {
                        org.json.JSONObject jsonUnsplash = jsonPosts.getJSONObject(i).getJSONObject("unsplash_photo");
                        UnsplashPhoto unsplashPhoto = new UnsplashPhoto(jsonUnsplash.optString("unsplash_id"), jsonUnsplash.optString("photo_link"), jsonUnsplash.optString("photographer_name"), jsonUnsplash.optString("photographer_link"));
                        post.setAuthor(unsplashPhoto);
                    } else {
                        UnsplashPhoto unsplashPhoto = new UnsplashPhoto("", "", "", "");
                        post.setAuthor(unsplashPhoto);
                    }
                    // add the post in the posts array
                    posts.add(post);
                }
            }
        } else {
            showMessage(response.getString("message"));
        }

        return posts;
    }


    /**
     * Fetches page 0, hides the add button while loading and, on success, builds a fresh adapter
     * around the parsed posts. Errors restore the add button so the user can retry.
     */
    private void loadFirstPage(String url) {
        swipeRefresh.setRefreshing(true);
        setFabVisibility(View.GONE);
        currentRequest = new JsonObjectRequest(Request.Method.GET,
                url,
                new Response.Listener<org.json.JSONObject>() {
                    @Override
                    public void onResponse(org.json.JSONObject response) {
                        Log.d("editor_choice_test", response.toString());
                        swipeRefresh.setRefreshing(false);
                        try {
                            // If parsing throws, the posts field keeps its earlier value: the
                            // initial empty list, or the previous first page. The block below then
                            // rebuilds the adapter from that list.
                            posts = parseEditorsChoicePosts(response);
                        } catch (Exception e) {
                            e.printStackTrace();
                            setFabVisibility(View.VISIBLE);
                            showMessage("Something went wrong");
                        }
                        // A new adapter is created on every successful first-page load, so items
                        // appended by earlier next-page loads are discarded here.
                        if (posts != null) {
                            feedAdapter = new PostAdapter(ListViewPostListStart.this, posts, ownerName, showAds);
                            feedAdapter.setListener(ListViewPostListStart.this);
                            recyclerView.setAdapter(feedAdapter);

                            // setOnScrollListener holds a single listener apart from those added
                            // with addOnScrollListener. The endless-scroll listener from onCreate
                            // keeps working, and each reload replaces this tracker listener
                            // instead of stacking another.
                            recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {

                                @Override
                                public void onScrolled(RecyclerView view, int dx, int dy) {
                                    TouchTracker.getInstance().onScrolled(view, dx, dy);
                                }
                            });

                            recyclerView.setItemAnimator(new NotificationItemAnimator());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                setFabVisibility(View.VISIBLE);
                swipeRefresh.setRefreshing(false);
                // When the server sent a body, it is decoded as UTF-8 JSON and its message is
                // shown only if "error" is true. Bodies that are not JSON are ignored without a
                // message. The type checks below only run when no response body exists.
                if (error != null) {
                    if (error.networkResponse != null) {
                        try {
                            String errorString = new String(error.networkResponse.data, "utf-8");
                            org.json.JSONObject response = new org.json.JSONObject(errorString);
                            if (response.getBoolean("error")) {
                                showMessage(response.getString("message"));
                            }
                        } catch (org.json.JSONException | UnsupportedEncodingException e) {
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
            // Every feed request carries the helper's authapi value and the authtoken field as
            // headers. Both are read when Volley builds the request, not when it is queued.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                String authApi = MyApplication.getInstance().getHelper().getAuthApi();
                params.put("authapi", authApi);
                params.put("authtoken", authToken);

                return params;
            }

            @Override
            protected VolleyError parseNetworkError(VolleyError volleyError) {
                return super.parseNetworkError(volleyError);
            }
        };

        // Adding request to request queue
        currentRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The retry policy allows zero retries, so one failure goes straight to the error
        // listener. Caching is disabled for the first page so a refresh always goes to the
        // network; loadNextPage does not disable it.
        currentRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(currentRequest);
    }

    /**
     * Appends a later page to the existing adapter. pageNumber is advanced on send and stepped
     * back on error.
     */
    private void loadNextPage(String url) {
        swipeRefresh.setRefreshing(true);
        // loadPage has already stored page in pageNumber, so this leaves it one past the requested
        // page. For example, loadPage(2) ends with pageNumber 3; the error listener puts it back to
        // 2, so a later reloadPage asks for the failed page again.
        pageNumber++;
        setFabVisibility(View.GONE);
        currentRequest = new JsonObjectRequest(Request.Method.GET,
                url,
                new Response.Listener<org.json.JSONObject>() {
                    @Override
                    public void onResponse(org.json.JSONObject response) {
                        Log.d("editor_choice_test", response.toString());
                        swipeRefresh.setRefreshing(false);
                        try {
                            // A local list is used here, so the posts field stays as it was after
                            // the first page.
                            List<Post> posts = parsePosts(response);
                            // If no first page has produced an adapter yet, feedAdapter is null.
                            // The resulting exception is caught and printed below, and nothing is
                            // added.
                            feedAdapter.addItems(posts);
                            recyclerView.setItemAnimator(new NotificationItemAnimator());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Undoes the increment made before sending. For example, a failed loadPage(3)
                // leaves pageNumber at 3 for reloadPage to retry.
                pageNumber--;
                setFabVisibility(View.VISIBLE);
                swipeRefresh.setRefreshing(false);
                if (error != null) {
                    if (error.networkResponse != null) {
                        try {
                            String errorString = new String(error.networkResponse.data, "utf-8");
                            org.json.JSONObject response = new org.json.JSONObject(errorString);
                            if (response.getBoolean("error")) {
                                showMessage(response.getString("message"));
                            }
                        } catch (org.json.JSONException | UnsupportedEncodingException e) {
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
                Map<String, String> params = new HashMap<>();
                String authApi = MyApplication.getInstance().getHelper().getAuthApi();
                params.put("authapi", authApi);
                params.put("authtoken", authToken);

                return params;
            }

            @Override
            protected VolleyError parseNetworkError(VolleyError volleyError) {
                return super.parseNetworkError(volleyError);
            }
        };
        // Adding request to request queue
        currentRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Same zero-retry policy as the first page; this request keeps Volley's default caching.
        MyApplication.getInstance().addToRequestQueue(currentRequest);
    }

    /**
     * Trace: after loadPage(2) succeeds, pageNumber is 3, so a tap requests page 3. After it
     * fails, pageNumber is 2, so the same page is requested again. Only pageNumber 1 clears the
     * list and starts over.
     */
    public void reloadPage() {
        if (isOnline()) {
            setFabVisibility(View.GONE);
            if (pageNumber == 1) {
                refreshFeed();
            } else {
                loadPage(pageNumber);
            }
        } else {
            setFabVisibility(View.VISIBLE);
            showMessage("No internet connection");
        }
    }

    /**
     * The sign-up details passed in are not used; the visitor is simply sent to the sign-up
     * screen.
     */
    public void onSignUpRequested(String name, String phone, String photoUrl, int shares) {
        Intent signIntent = new Intent(this, SignUpActivity.class);
        startActivity(signIntent);
        finish();
    }

    @Override
    public void onMoreClick(View view, int currentFragmentId, int positionId, int postId) {
        Intent signIntent = new Intent(this, SignUpActivity.class);
        startActivity(signIntent);
        finish();
    }

    /**
     * Stops and releases only a player that is currently playing. A paused player stays allocated
     * here, though onStop releases it. The stop button is hidden in every case.
     */
    @SuppressLint("RestrictedApi")
    public void stopAudio() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        stopAudioButton.setVisibility(View.GONE);
    }

    @Override
    public void onShareClick(int currentFragmentId, View view) {

        Intent signIntent = new Intent(this, SignUpActivity.class);
        startActivity(signIntent);
        finish();
    }

    public void onDelayedSignUp(int position) {
        redirectToSignUpDelayed();
    }

    @Override
    public void onCommentClick(View view, int currentFragmentId, int positionId, String postId, String categoryId) {
        Intent signIntent = new Intent(this, SignUpActivity.class);
        startActivity(signIntent);
        finish();
    }

    /**
     * pageNumber is set before the connectivity check, so an offline attempt still records the
     * page and reloadPage retries it later.
     */
    public void loadPage(int page) {

        pageNumber = page;
        if (isOnline()) {
            // The page number is appended to the base address. For example, page 2 requests the
            // base followed by "2.json", while the first page uses "0.json".
            String url = editorChoiceUrl + page + ".json";
            loadNextPage(url);
        } else {
            setFabVisibility(View.VISIBLE);
            showMessage("No internet connection");
        }
    }

    /**
     * Both arguments are ignored; the call only schedules the delayed sign-up redirect.
     */
    public void onDelayedSignUpFeed(String account, int currentFragmentId) {
        redirectToSignUpDelayed();
    }

    /**
     * Despite the name, no blur is applied. The background bitmap is laid over the original as a
     * watermark and the builder's output image is returned.
     */
    public Bitmap blurBackground(Bitmap Original, Bitmap Background) {

        Original.getHeight();
        com.watermark.androidwm_light.bean.WatermarkImage options = new com.watermark.androidwm_light.bean.WatermarkImage(Background);

        // Position 0,0 anchors the overlay at the top-left corner. setSize(0.2) scales it relative
        // to the original image.
        options.setPositionX(0.0);
        options.setPositionY(0.0);
        options.setImageAlpha(500);
        options.setSize(0.2);
        com.watermark.androidwm_light.WatermarkBuilder bb = com.watermark.androidwm_light.WatermarkBuilder.create(this, Original);
        bb.loadWatermarkImage(options);

        Bitmap bitmap = bb.getWatermark().getOutputImage();

        return bitmap;
    }

    /**
     * Only clears the spinner; no data is reloaded from this callback.
     */
    @Override
    public void onRefresh() {
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Clears the adapter's current items before the connectivity check. When offline, the list is
     * left empty with the add button visible.
     */
    public void refreshFeed() {
        if (feedAdapter != null) {
            feedAdapter.clearItems();
        }
        pageNumber = 1;
        if (isOnline()) {
            // Always restarts at page 0. pageNumber was already reset to 1 above, so a later
            // reloadPage after a failure also comes back here.
            if (editorChoiceUrl != null) loadFirstPage(editorChoiceUrl + "0.json");
        } else {
            setFabVisibility(View.VISIBLE);
            showMessage("No internet connection");
        }
    }

    /**
     * Opens the edit screen for a post. Reposts are refused, and an id the adapter cannot find is
     * ignored.
     */
    @Override
    public void onEditClick(int position, ViewGroup fragmentContainerBg) {
        TouchTracker.getInstance().reset();
        // The int passed in is looked up by post id, not by list position.
        Post post = feedAdapter.findItemByPostId(position);
        if (post == null) {
            return;
        }
        // "true" is the reposted value stored through setSlug when the post was parsed.
        if (post.getSlug().equals("true")) {
            showMessage("Reposted post cannot be edited");
        } else {
            String title = null, body = null, caption = null;
            if (post != null) {
                title = post.getGuid();
                body = post.getTitle();
                post.getOwner().getName();
                caption = post.getContent();
            }

            //pass post data to new post activity
            prefsEditor.putString("title", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(title));
            // The text fields travel through the "SELNEZO" preferences rather than extras.
            // commit() writes synchronously, so they are stored before the edit activity starts.
            prefsEditor.commit();
            prefsEditor.putString("body", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(body));
            prefsEditor.commit();
            prefsEditor.putString("caption", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(caption));
            prefsEditor.commit();

            //create intent to open activity
            Intent intent = new Intent(ListViewPostListStart.this, NewPostActivityEdit.class);
            // The remaining post fields travel as intent extras, mostly converted to strings with
            // String.valueOf.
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
            intent.putExtra("unsplash_id", post.getAuthor().getPhotoId());
            intent.putExtra("photographer_link", post.getAuthor().getPhotographerLink());
            // Marks the request as an edit for the receiving activity.
            intent.putExtra("post_type", "EDIT");
            startActivity(intent);
        }
    }

    /**
     * Deleting, like the other account actions, sends the visitor to sign-up and closes the feed.
     */
    @Override
    public void onDeleteClick(int position, ViewGroup fragmentContainerBg) {
        Intent signIntent = new Intent(this, SignUpActivity.class);
        startActivity(signIntent);
        finish();
    }

    /**
     * Saves a bitmap to shared storage. The result is reported as "Image saved", "Image already
     * saved", or the exception text as a toast.
     */
    public void saveImage(Bitmap finalBitmap, String image_name) {

        // The existence check below uses this legacy directory path on every API level, including
        // the MediaStore branch.
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        OutputStream fos;
        File myDir = new File(root + "/Selnezo");
        if (!myDir.exists()) {
            myDir.mkdirs();
        }
        String fname = image_name;
        File file = new File(myDir, fname);
        String status = null;
        if (!file.exists()) {
            try {
                // From Android Q, the image is inserted through MediaStore into DCIM as a JPEG at
                // quality 100. The content resolver then owns the file location.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentResolver resolver = getContentResolver();
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, image_name + ".jpg");
                    contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpg");
                    contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
                    Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                    fos = resolver.openOutputStream(Objects.requireNonNull(imageUri));
                    finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100,
                            fos);
                    // An insert that returns null makes requireNonNull throw. The catch then
                    // reports that exception's text as the status.
                    Objects.requireNonNull(fos);
                    fos.close();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Before Q, the bitmap is written as PNG at quality 90 directly into the
                    // directory, and the media scanner is asked to index that single file.
                    FileOutputStream out = new FileOutputStream(file);
                    finalBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                    out.flush();
                    out.close();

                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri uri = Uri.fromFile(file);
                    intent.setData(uri);
                    sendBroadcast(intent);
                } else {
                    FileOutputStream out = new FileOutputStream(file);
                    finalBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                    out.flush();
                    out.close();

                    // On the oldest versions, the whole external storage root is announced through
                    // a media-mounted broadcast instead of a single-file scan.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                            Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                }
                status = "success";
            } catch (Exception e) {
                status = e.toString();
                e.printStackTrace();
            }
        } else {
            if (file.exists()) status = "storedAlready";
            else status = "notStored";
        }
        // Success goes through showMessage and needs a messageHost to appear. The other outcomes
        // use Toast directly.
        if (status.equals("success")) {
            showMessage("Image saved");
        } else {
            if (status.equals("storedAlready")) {
                Toast toast = Toast.makeText(ListViewPostListStart.this, "Image already saved", Toast.LENGTH_SHORT);
                toast.show();
            } else {
                Toast toast = Toast.makeText(ListViewPostListStart.this, status, Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    @Override
    public void onRepostClick(int position, ViewGroup fragmentContainerBg) {
        Intent signIntent = new Intent(this, SignUpActivity.class);
        startActivity(signIntent);
        finish();
    }

    /**
     * Renders a view into a new bitmap of the same size. A view not yet laid out has zero width or
     * height, which makes createBitmap throw IllegalArgumentException.
     */
    public Bitmap captureView(View view) {
        //Declare a bitmap with the same size of view
        Bitmap viewBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);

        //Render this bitmap with a canvas
        Canvas bitCanvas = new Canvas(viewBitmap);

        //now render view to canvas
        bitCanvas.drawARGB(100, 225, 225, 255);
        // The canvas was first filled with a translucent tint (alpha 100 of 255), so transparent
        // parts of the view come out tinted.
        view.draw(bitCanvas);
        return viewBitmap;
    }

    @Override
    public void onPostCountClick(int position, int index) {
        Intent signIntent = new Intent(this, SignUpActivity.class);
        startActivity(signIntent);
        finish();
    }

    /**
     * The Handler binds to the calling thread's looper, so this must be called from a looper
     * thread such as the main thread. After two seconds, sign-up is opened and this activity
     * finishes.
     */
    public void redirectToSignUpDelayed() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                Intent signIntent = new Intent(ListViewPostListStart.this, SignUpActivity.class);
                startActivity(signIntent);
                finish();
            }
        }, 2000);
    }

    @Override
    public void onSaveClick(int position, ViewGroup fragmentContainerBg) {
        Intent signIntent = new Intent(this, SignUpActivity.class);
        startActivity(signIntent);
        finish();
    }

    /**
     * Only the add button is affected; the stop-audio button is controlled by stopAudio.
     */
    public void setFabVisibility(int visibility) {
        addButton.setVisibility(visibility);
    }

    /**
     * Results are forwarded to callbackManager, so it must have been assigned before any activity
     * result arrives.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only request code 1 is handled. An empty grantResults array, as when the request is
     * cancelled, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted

                    showMessage("Permission granted");
                    //generate a bitmap from view
                    Bitmap Original = captureView(shareLayout);
                    // The bundled drawable becomes the overlay that blurBackground lays over the
                    // captured share layout.
                    Bitmap Refrence = BitmapFactory.decodeResource(getResources(), R.drawable.selnezo);

                    Bitmap b = blurBackground(Original,Refrence);
                    // The file name embeds the shared post id, so saving the same post twice
                    // reaches the "already saved" branch on the legacy path.
                    saveImage(b, "Image-" + sharedPostId +".png");
                    // log the share to analytics
                    Bundle bundle = new Bundle();
                    // Logs a standard share event with gallery as the medium, and only after a
                    // save attempt.
                    bundle.putString(FirebaseAnalytics.Param.MEDIUM, "image_gallery");
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
                    firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SHARE, bundle);
                } else {
                    showMessage("Permission denied");
                }
                break;
            }
            default: {
            }
        }
    }

    /**
     * Releases the player even when paused, then nulls it so stopAudio and later checks see no
     * player.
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
     * Opens a web search for the post's text in a browser. A missing post searches for an empty
     * string.
     */
    @Override
    public void onSearchClick(int position, ViewGroup fragmentContainerBg) {
        TouchTracker.getInstance().reset();
        // As in onEditClick, the int is looked up as a post id.
        Post post = feedAdapter.findItemByPostId(position);
        String title = null, body = null;
        if (post != null) {
            title = post.getGuid();
            body = post.getTitle();
        }
        try {
            // web search for the post text
            if (title != null && body != null) {
                // "none" marks an absent part. Title "none" with body "Hello" searches "Hello".
                // Title "Hi" with body "none" searches "Hi". With both present, "Hi Hello" is
                // searched.
                if (title.equals("none")) {
                    title = body;
                } else if (!body.equals("none")) {
                    title = title + " " + body;
                }
            } else {
                title = "";
            }
            if (title != null) {
                // The text is URL encoded before it is appended, and any failure to open a
                // viewer is swallowed by the catch.
                Uri search = Uri.parse("http://www.google.com/#q=" + Uri.encode(title));
                startActivity(new Intent(Intent.ACTION_VIEW, search));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Every status and error text is funnelled through here, except saveImage's toasts.
     */
    public void showMessage(String message) {
        if (messageHost != null) {
            messageHost.onResult(message);
        }
    }
}
