/*
 * Shows the signed-in user's drafts in a three-column grid, loaded with Volley from a paged web
 * endpoint and refreshed by swipe, by a local broadcast or by the retry button. fetchPosts loads
 * the first page and replaces the adapter. The scroll listener calls loadPage, which runs
 * requestPosts to append later pages to that same adapter. Both requests hand their JSON to
 * parsePosts, which also sets totalCount and the empty view. The page field is shared state:
 * requestPosts advances it before sending, its error path steps it back, and onFabClick reads it
 * to choose between a full refresh and a page retry.
 */
package io.mi.ra.kee.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.adapter.DraftAdapter;
import io.mi.ra.kee.ui.adapter.RecyclerItemClickListener;
import io.mi.ra.kee.ui.adapter.EndlessScrollListener;
import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.model.Listing;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DraftsActivity extends ToolbarActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Holds the list from the most recent first-page parse; fetchPosts builds a new adapter from
     * it, and it keeps its earlier value if parsing throws.
     */
    private List<Listing> posts;
    private RecyclerView recyclerView;
    /**
     * Preferences file used to hold the text of the tapped draft; the editor created from it is
     * shared by the click handler and onBackPressed.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    private SwipeRefreshLayout swipeRefresh;
    private DraftAdapter adapter;
    private FloatingActionButton fab;
    private ImageView notFoundImage;
    private TextView notFoundText;
    private RelativeLayout notFoundLayout;

    EndlessScrollListener scrollListener;
    private String tag = DraftsActivity.class.getSimpleName();
    private JsonObjectRequest request;
    private String url;

    private Snackbar snackbar;
    private CoordinatorLayout coordinatorLayout;

    /**
     * Page counter for endless scrolling; 1 means no later page has been requested, which
     * onFabClick uses to pick a full refresh.
     */
    private int page = 1;
    /**
     * Number of drafts reported in the last response's count field, compared with the adapter size
     * after a page is appended.
     */
    private int totalCount = 0;

    private AdView adView;
    private Boolean adsDisabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popular);
        enableBackNavigation();
        setActionBarTitle("Drafts");

        prefs = getSharedPreferences("SELNEZO",
                Context.MODE_PRIVATE);
        editor = prefs.edit();

        coordinatorLayout = findViewById(R.id.content);

        recyclerView = findViewById(R.id.rv);
        // Three columns per row; the same manager is handed to the endless scroll listener so it
        // can track how far the user has scrolled.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setHasFixedSize(true);

        coordinatorLayout = findViewById(R.id.content);
        notFoundImage = findViewById(R.id.item_not_found_image);
        notFoundText = findViewById(R.id.item_not_found_text);
        notFoundLayout = findViewById(R.id.item_not_found_layout);

        // Mobile Ads
        MobileAds.initialize(this, getString(R.string.admob_app_id));
        adView = findViewById(R.id.adview);

        // Request for Ads
        AdRequest adRequest = new AdRequest.Builder().build();
        // The ad is requested before the no-ads flag is read, so the flag only controls whether
        // the view stays visible.
        adView.loadAd(adRequest);

        // A flag of "1" hides the ad view; "0", any other value or a null flag leave it shown.
        if(MyApplication.getInstance().getHelper().getNoAds() != null) {
            if(MyApplication.getInstance().getHelper().getNoAds().equals("1")) {
                adsDisabled = true;
                if (adView != null) {
                    adView.setVisibility(View.GONE);
                }
            } else if(MyApplication.getInstance().getHelper().getNoAds().equals("0")) {
                adsDisabled = false;
            }
        } else {
            adsDisabled = false;
        }


        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(DraftsActivity.this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                // The position comes from the touch listener and indexes into the adapter
                // currently attached.
                Listing listing = adapter.getItem(position);
                String postTitleEdit = null;
                String postBodyEdit = null;
                String postCaptionEdit = null;

                if(listing != null) {

                    postTitleEdit = listing.getTitle();
                    postBodyEdit = listing.getBody();
                    postCaptionEdit = listing.getCaption();

                }

                // Store Post Edits To Preference
                editor.putString("title", StringEscapeUtils.escapeHtml4(postTitleEdit));
                // Each value is HTML-escaped with commons-lang before storing, so characters such
                // as < and & are saved as entities, and a null field stays null. Every put is
                // followed by its own synchronous commit, so all three are written before the
                // editor starts.
                editor.commit();
                editor.putString("body", StringEscapeUtils.escapeHtml4(postBodyEdit));
                editor.commit();
                editor.putString("caption", StringEscapeUtils.escapeHtml4(postCaptionEdit));
                editor.commit();

                Intent intent = new Intent(DraftsActivity.this, NewPostActivityEdit.class);
                // Keep these extras in step with the fields parsePosts stores into each Listing.
                intent.putExtra("post_id", String.valueOf(listing.getPostId()));
                // Numeric styling values are sent as strings via String.valueOf, while the image
                // id and language go through unchanged.
                intent.putExtra("text_color", String.valueOf(listing.getTextColor()));
                intent.putExtra("text_bg_color", String.valueOf(listing.getTextBgColor()));
                intent.putExtra("bg_color", String.valueOf(listing.getBgColor()));
                intent.putExtra("text_size", String.valueOf(listing.getTextSize()));
                intent.putExtra("text_align", String.valueOf(listing.getTextAlign()));
                intent.putExtra("font_type", String.valueOf(listing.getTextFont()));
                intent.putExtra("background_image_url", String.valueOf(listing.getBackgroundImageUrl()));
                intent.putExtra("background_image_id", listing.getBackgroundImageId());
                intent.putExtra("language", listing.getLanguage());
                // The fixed type DRAFT is sent with every post opened from this screen.
                intent.putExtra("post_type", "DRAFT");
                startActivity(intent);
            }
        }));

        // Register to receive Post Edit local broadcasts
        LocalBroadcastManager.getInstance(this).registerReceiver(postEditReceiver,
                new IntentFilter("LocalBroadcast"));


        // initiate the listener
        scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Hands the page number chosen by EndlessScrollListener straight to loadPage,
                // which overwrites the page field with it.
                loadPage(page);
            }
        };

        recyclerView.addOnScrollListener(scrollListener);

        url = "https://api.example/api/v1/user/drafts";

        swipeRefresh = findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);
        // Posting the first load to the refresh layout defers it until after onCreate returns and
        // the layout is attached.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                if (isNetworkAvailable ()) {
                    fetchPosts(url);
                } else {
                    // Offline at start: no request is made, the spinner is stopped and the retry
                    // button is shown so the user can try again.
                    swipeRefresh.setRefreshing(false);
                    showMessage("No internet connection");
                    setFabVisibility(View.VISIBLE);
                }
            }
        });

        swipeRefresh.setColorSchemeResources(R.color.style_color_primary);

        // Retry loading when the fab is clicked
        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Delegates to onFabClick, which decides between a full reload and retrying the
                // failed page.
                onFabClick();
            }
        });

    }

    /**
     * Listens on the LocalBroadcast action registered in onCreate. Only an intent whose message
     * extra equals postEdit triggers a full reload through onRefresh; other messages are ignored.
     */
    private BroadcastReceiver postEditReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String message = intent.getStringExtra("message");
            if (message.equals("postEdit")) {
                onRefresh();
            }

        }
    };

    /**
     * Reads count, error, success and posts from the response. Numeric fields arrive as strings
     * and go through Integer.parseInt, so a missing or non-numeric value throws and the caller's
     * catch block drops the whole page. Returns an empty list when error is true or success is not
     * 1.
     */
    private List<Listing> parsePosts(JSONObject response) throws JSONException {
        List<Listing>  posts = new ArrayList<>();
        // totalCount is set before the error flag is checked, so it updates even for a failed
        // response; a count of "12" makes it 12.
        totalCount = Integer.valueOf(response.getString("count"));

        if (!response.getBoolean("error")) {

            // Parsing json array response
            // loop through each json object

            if (Integer.parseInt(response.optString("success")) == 1) {

                // Posts are read only when success parses to 1; any other number leaves the
                // returned list empty.
                JSONArray nodeArray = response.optJSONArray("posts");

                for (int i = 0; i < nodeArray.length(); i++) {
                    JSONObject thisObj = nodeArray.optJSONObject(i);

                    // Constructor order is title, body, caption, text colour, background colour,
                    // alignment, size, font, post id and image URL. optString returns an empty
                    // string for a missing key, which parseInt rejects.
                    Listing listing = new Listing(thisObj.optString("title"),
                            thisObj.optString("body"),
                            thisObj.optString("caption"),
                            Integer.parseInt(thisObj.optString("text_color")),
                            Integer.parseInt(thisObj.optString("bg_color")),
                            Integer.parseInt(thisObj.optString("text_align")),
                            Integer.parseInt(thisObj.optString("text_size")),
                            thisObj.optString("text_font"),
                            Integer.parseInt(thisObj.optString("post_id")),
                            thisObj.optString("background_image_url")
                    );

                    // These three fields are not constructor parameters and are set afterwards.
                    listing.setBackgroundImageId(thisObj.optString("background_image_id"));
                    listing.setLanguage(thisObj.optString("language"));
                    listing.setTextBgColor(Integer.parseInt(thisObj.optString("text_bg_color")));

                    posts.add(listing);

                }
            }

            // Show the empty view when there are no drafts
            if (Integer.parseInt(response.optString("count")) == 0) {

                // A count of 0 shows the empty layout with the No drafts label, independent of how
                // many posts were parsed.
                setEmptyViewVisibility(View.VISIBLE);
                notFoundText.setText("No drafts");

            }

        } else {
            // When the server flags an error, its message goes into both the empty view and a
            // snackbar, and an empty list is returned.
            setEmptyViewVisibility(View.VISIBLE);
            notFoundText.setText(response.getString("message"));
            showMessage(response.getString("message"));

        }
        return posts;
    }

    /**
     * Appends one more page to the existing adapter and relies on fetchPosts having created that
     * adapter first. The page field is incremented before the request, and the error listener
     * undoes it so the retry button asks for the same page again.
     */
    private void requestPosts(final String uri) {
        // Example: loadPage(3) sets page to 3 and this makes it 4; a failed request brings it back
        // to 3, which onFabClick then passes to loadPage.
        page++;
        swipeRefresh.setRefreshing(true);
        setFabVisibility(View.GONE);
        setEmptyViewVisibility(View.GONE);
        request = new JsonObjectRequest(Request.Method.GET, uri, new Response.Listener<JSONObject> () {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    swipeRefresh.setRefreshing(false);
                    // parsing the response
                    List<Listing> posts = parsePosts(response);

                    // The parsed page is added after the items already shown, unlike fetchPosts,
                    // which swaps in a new adapter.
                    adapter.appendItems(posts);

                    // Fires only when the adapter is still empty and the reported total is 0 or
                    // less, so nothing at all has been returned.
                    if (adapter.getItemCount() >= totalCount && adapter.getItemCount() == 0) {
                        showMessage("No posts fount");

                    }
                } catch (Exception e) {
                    // Any exception, including a JSON or number parse failure, is printed and the
                    // page is dropped without a message.
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Steps the counter back, skipping the step when it is already 0.
                if (page != 0)
                    page--;

                swipeRefresh.setRefreshing(false);
                setFabVisibility(View.VISIBLE);
                String errorMessage = null;
                if (error == null)
                    return;
                // With an HTTP response, the body is decoded as UTF-8 JSON and its message is
                // shown only when its error field is true; a body that is not JSON is ignored
                // silently.
                if (error.networkResponse != null) {
                    String body;
                    //get response body and parse with appropriate encoding
                    try {
                        body = new String(error.networkResponse.data, "utf-8");
                        JSONObject data = new JSONObject(body);

                        if (!data.getBoolean("error")) {
                        } else {
                            showMessage(data.getString("message"));

                        }
                    } catch (UnsupportedEncodingException | JSONException e) {
                        // Ignore an unreadable error body
                    }
                } else {
                    // Without an HTTP response, the Volley error class picks the snackbar text; an
                    // error of any other class returns without a message.
                    if (error instanceof NetworkError) {
                        errorMessage = "Network issue";
                    } else if (error instanceof ServerError) {
                        errorMessage = "Something went wrong";
                    } else if (error instanceof AuthFailureError) {
                        errorMessage = "Authentication Failure";
                    } else if (error instanceof ParseError) {
                        errorMessage = "Something went wrong";
                    } else if (error instanceof NoConnectionError) {
                        errorMessage = "No internet connection";
                    } else if (error instanceof TimeoutError) {
                        errorMessage = "Timeout";
                    } else {
                        return;
                    }

                    showMessage(errorMessage);
                }
            }
        })
        {
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                // Built fresh on every call, so the current authtoken and authapi values from the
                // app helper are sent each time Volley asks for headers.
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }
        };
        // Adding request to volley request queue
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 2,
                2.0F));
        // The retry policy sets a 5000 ms initial timeout, up to 2 retries and a backoff
        // multiplier of 2, so Volley waits 5 s, then 15 s, then 45 s across three attempts.
        // Caching is off so each load reaches the server.
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request);

    }

    /**
     * Method to make json object request where json response starts
     */
    private void fetchPosts(final String uri) {
        // Loads the first page and replaces the adapter with a new DraftAdapter built from the
        // result; it serves both the initial load and every refresh. The spinner, retry button and
        // empty view are reset before the request is queued.
        swipeRefresh.setRefreshing(true);
        setFabVisibility(View.GONE);
        setEmptyViewVisibility(View.GONE);
        // The null cast fills the request-body argument, so the GET carries no body.
        request = new JsonObjectRequest(Request.Method.GET, uri, (String) null, new Response.Listener<JSONObject> () {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Stores the parsed list in the field. If parsing throws, the field keeps its
                    // previous value, and on the very first load it stays null so no adapter is
                    // set.
                    posts = parsePosts(response);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (posts != null) {
                    adapter = new DraftAdapter(DraftsActivity.this, posts);
                    recyclerView.setAdapter(adapter);

                }

                // The spinner stops whether or not parsing succeeded.
                swipeRefresh.setRefreshing(false);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Unlike the paging error path, a failed first load also shows the empty view
                // labelled Could Not Load, and the page counter is left alone.
                swipeRefresh.setRefreshing(false);
                setFabVisibility(View.VISIBLE);
                setEmptyViewVisibility(View.VISIBLE);
                notFoundText.setText("Could Not Load");

                String errorMessage = null;
                if (error == null)
                    return;
                // Same handling as in requestPosts: a JSON error body shows its message, otherwise
                // the error class chooses the text.
                if (error.networkResponse != null) {
                    String body;
                    //get response body and parse with appropriate encoding
                    try {
                        body = new String(error.networkResponse.data, "utf-8");
                        JSONObject data = new JSONObject(body);

                        if (!data.getBoolean("error")) {
                        } else {
                            showMessage(data.getString("message"));

                        }
                    } catch (UnsupportedEncodingException | JSONException e) {
                        // Ignore an unreadable error body
                    }
                } else {
                    if (error instanceof NetworkError) {
                        errorMessage = "Network issue";
                    } else if (error instanceof ServerError) {
                        errorMessage = "Something went wrong";
                    } else if (error instanceof AuthFailureError) {
                        errorMessage = "Authentication Failure";
                    } else if (error instanceof ParseError) {
                        errorMessage = "Something went wrong";
                    } else if (error instanceof NoConnectionError) {
                        errorMessage = "No internet connection";
                    } else if (error instanceof TimeoutError) {
                        errorMessage = "Timeout";
                    } else {
                        return;
                    }

                    showMessage(errorMessage);
                }

            }
        })
        {
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }
        };
        // Adding request to volley request queue
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 2,
                2.0F));
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request);

    }

    /**
     * True only when there is an active network and it reports being connected; with no active
     * network the result is false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    /**
     * Similar to {@link #fetchPosts(String)}
     * except this method adds returned posts to existing adapter
     *
     */
    public void loadPage(int page) {
        // The scroll listener's page number replaces the field, and requestPosts increments it
        // once more before sending.
        this.page = page;

        if (isNetworkAvailable()) {
            // The page is passed as a query parameter, for example ?page=2 appended to the drafts
            // URL.
            requestPosts(url + "?page=" + page);
        } else {
            // Offline: nothing is requested, but the page field already holds the new number, so
            // the retry button will ask for it.
            setFabVisibility(View.VISIBLE);
            swipeRefresh.setRefreshing(false);
            showMessage("No internet connection");
        }

    }

    public void showMessage(String message) {
        // A new long snackbar anchored to the coordinator layout is built each time; the field
        // keeps only the latest one.
        snackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    @Override
    public void onRefresh() {
        // Emptying the adapter first leaves the list blank until fetchPosts installs its
        // replacement. Page resets to 1 so later scrolling and the retry button start again from
        // the first page.
        if (adapter != null) {
            adapter.clear();

        }
        page = 1;

        if (isNetworkAvailable()) {
            fetchPosts(url);
        } else {
            setFabVisibility(View.VISIBLE);
            swipeRefresh.setRefreshing(false);
            showMessage("No internet connection");
        }

    }

    /**
     * Set to GONE while a request is pending and to VISIBLE after a failure or when offline.
     */
    public void setFabVisibility(int value) {
        fab.setVisibility(value);
    }

    /**
     * The image, label and their container always change together.
     */
    public void setEmptyViewVisibility(int value) {
        notFoundImage.setVisibility(value);
        notFoundLayout.setVisibility(value);
        notFoundText.setVisibility(value);

    }

    public void onFabClick() {
        if (isNetworkAvailable()) {
            setFabVisibility(View.GONE);
            // Page 1 means no later page has been requested, so a full refresh is done; otherwise
            // the last page number is retried through loadPage.
            if (page == 1) {
                onRefresh();
            } else {
                loadPage(page);
            }

        } else {
            // Still offline: the button stays visible for another try.
            setFabVisibility(View.VISIBLE);
            swipeRefresh.setRefreshing(false);
            showMessage("No internet connection");
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Clear Post Edits Preferences
        editor.putString("title", "none");
        // Resets the three draft-text keys to none once the screen is left with back. The values
        // are written after super.onBackPressed, each with its own synchronous commit.
        editor.commit();
        editor.putString("body", "none");
        editor.commit();
        editor.putString("caption", "none");
        editor.commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passes this activity to the application's request canceller before the receiver
        // registered in onCreate is removed.
        MyApplication.getInstance().cancelPendingRequests(this);

        // Unregister since the activity is about to be closed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(postEditReceiver);

    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

}
