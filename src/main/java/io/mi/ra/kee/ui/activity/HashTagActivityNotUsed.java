/*
 * Shows a three-column grid of posts for the hashtag passed in the launching intent, fetched page
 * by page from a search endpoint through Volley. A swipe refresh clears the adapter and calls
 * loadFirstPage, while loadPage calls loadNextPage. Both add a search[q] parameter and queue a
 * request whose response and error listeners are separate classes holding this activity. The
 * shared page counter, the refresh spinner and the fab visibility carry the load state: a load
 * hides the fab and shows the spinner, and an offline attempt does the reverse and shows a
 * snackbar. Queued requests tagged with this activity are cancelled in onDestroy.
 */
package io.mi.ra.kee.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.adapter.PostsAdapter;
import io.mi.ra.kee.ui.adapter.RecyclerItemTouchListener;
import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.app.TrackerId;
import io.mi.ra.kee.ui.model.FeedItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HashTagActivityNotUsed extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    private String TAG=HashTagActivityNotUsed.class.getSimpleName();
    RecyclerView recyclerView;
    PostsAdapter adapter;
    /**
     * Page number of the last request; while a page request is in flight it reads one above the
     * page being fetched, because loadNextPage raises it.
     */
    int page=1;
    /**
     * Total reported by the server's count field, overwritten by every parsed response.
     */
    int postCount=0;
    private JsonObjectRequest request;
    private CoordinatorLayout coordinatorLayout;
    private ImageView notFoundImage;
    private TextView notFoundText;
    private RelativeLayout notFoundLayout;
    SwipeRefreshLayout swipeRefresh;
    private FloatingActionButton fab;
    List posts;
    private String hashtag;
    String searchUrl;

    /**
     * Reads count before checking error, so a response without count throws JSONException even
     * when it reports an error. On error=true the server message goes to a snackbar and an empty
     * list is returned. A success value other than 1 also yields an empty list. Numeric post
     * fields arrive as strings and go through Integer.parseInt, so a non-numeric value throws
     * NumberFormatException.
     */
    private List parsePosts(JSONObject response) throws JSONException {
        List items = new ArrayList();
        postCount=Integer.valueOf(response.getString("count"));
        if (!response.getBoolean("error")) {
            if (Integer.parseInt(response.optString("success"))==1)
            {
                JSONArray posts = response.optJSONArray("posts");
                for (int i = 0; i < posts.length(); i++) {
                    JSONObject jsonActress = posts.optJSONObject(i);
                    items.add(new FeedItem(
                            jsonActress.optString("title"),
                            jsonActress.optString("body"),
                            jsonActress.optString("caption"),
                            Integer.parseInt(jsonActress.optString("text_color")),
                            Integer.parseInt(jsonActress.optString("bg_color")),
                            Integer.parseInt(jsonActress.optString("text_align")),
                            Integer.parseInt(jsonActress.optString("text_size")),
                            jsonActress.optString("text_font"),
                            Integer.parseInt(jsonActress.optString("post_id")),
                            jsonActress.optString("background_image_url")
                    ));

                }
            }
        }
        else
        {
            showSnackbar(response.getString("message"));
        }
        return items;
    }

    private void loadNextPage(String url) {
        // Example: loadPage(3) sets page to 3 and this raises it to 4, which is why retry uses
        // page - 1.
        page+=1;
        setFabVisibility(View.GONE);
        swipeRefresh.setRefreshing(true);
        // The parameter is appended after any query already in the URL. For example, searchUrl +
        // "?page=3" becomes ".../search?page=3&search%5Bq%5D=tag", because Uri.Builder encodes the
        // brackets.
        Uri.Builder builder = Uri.parse(url).buildUpon();
        builder.appendQueryParameter("search[q]",hashtag);
        String made_url= builder.toString();

        request = new NextPageRequest(this, Request.Method.GET, made_url, new NextPageResponseListener(this), new NextPageErrorListener(this));
        // 5 second timeout, 2 retries, backoff multiplier of 2
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 2, (float) 2.0));
        // Caching is off so that every refresh or page load goes to the network instead of
        // replaying an earlier Volley response.
        request.setShouldCache(false);
        // Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * Same steps as loadNextPage but leaves page untouched; onRefresh resets it to 1 before
     * calling this, and no page parameter is added.
     */
    final void loadFirstPage(String url) {

        setFabVisibility(View.GONE);
        swipeRefresh.setRefreshing(true);
        Uri.Builder builder = Uri.parse(url).buildUpon();
        builder.appendQueryParameter("search[q]",hashtag);
        String made_url= builder.toString();
        request = new FirstPageRequest(this, Request.Method.GET, made_url, new FirstPageResponseListener(this), new FirstPageErrorListener(this));
        // 5 second timeout, 2 retries, backoff multiplier of 2
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 2, (float) 2.0));
        request.setShouldCache(false);
        // Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(request);
    }
    /**
     * Shows or hides the not-found image, text and their layout together.
     */
    public void setEmptyVisibility(int visibility)
    {
        notFoundImage.setVisibility(visibility);
        notFoundLayout.setVisibility(visibility);
        notFoundText.setVisibility(visibility);
    }
    public void showSnackbar(String msg) {
        // The field keeps only the most recent snackbar; each call replaces it.
        snackbar = Snackbar.make(coordinatorLayout, msg, Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    /**
     * True only when there is an active network and it reports itself connected.
     */
    final boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    private Snackbar snackbar;

    /**
     * Stores the requested page before the connectivity check. When offline, page stays at the
     * requested value without being raised.
     */
    public void loadPage(int page)
    {
        this.page=page;
        if(isNetworkAvailable()==true) {
            loadNextPage(searchUrl + "?page=" + page);
        }
        else
        {
            setFabVisibility(View.VISIBLE);
            swipeRefresh.setRefreshing(false);
            showSnackbar("No internet connection");
        }
    }
    public void setFabVisibility(int s)
    {
        fab.setVisibility(s);
    }
    @Override
    public void onRefresh() {
        if(adapter!=null)
        {
            adapter.clear();
        }
        page=1;
        if(isNetworkAvailable()==true) {
            loadFirstPage(searchUrl);
        }
        else
        {
            setFabVisibility(View.VISIBLE);
            swipeRefresh.setRefreshing(false);
            showSnackbar("No internet connection");
        }
    }

    /**
     * Page 1 reloads from scratch; any later page repeats loadPage for the page that failed, one
     * below the counter that loadNextPage has already raised.
     */
    public void retry() {
        if(isNetworkAvailable()==true) {
            setFabVisibility(View.GONE);
            if (page == 1)
                onRefresh();
            else
                loadPage(page - 1);
        }
        else
        {
            setFabVisibility(View.VISIBLE);
            swipeRefresh.setRefreshing(false);
            showSnackbar("No internet connection");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popular);
        recyclerView = (RecyclerView) findViewById(R.id.rv);
        coordinatorLayout=(CoordinatorLayout) findViewById(R.id.content);
        notFoundImage=(ImageView)findViewById(R.id.item_not_found_image) ;
        notFoundText=(TextView)findViewById(R.id.item_not_found_text) ;
        notFoundLayout=(RelativeLayout)findViewById(R.id.item_not_found_layout) ;
        // Three posts per row.
        final GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addOnItemTouchListener(new RecyclerItemTouchListener(this, new PostClickListener(this)));
        recyclerView.addOnScrollListener(new EndlessScrollListener(this, layoutManager));
        Intent intent=getIntent();
        // If the extra is missing, hashtag is null and the title becomes "#null" through string
        // concatenation.
        hashtag=intent.getStringExtra("hashtag");

        enableHomeUp();
        setActionBarTitle("#"+hashtag);
        searchUrl="http://www.social.example/api/v1/posts/search";
        swipeRefresh=(SwipeRefreshLayout)findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);
        // Posted to the view's queue, so the runnable runs after onCreate returns, by which time
        // fab, assigned below, is set.
        swipeRefresh.post(new RefreshRunnable(this));
        //set the color of the progress bar
        swipeRefresh.setColorSchemeResources(R.color.style_color_primary);
        fab = (FloatingActionButton) findViewById(R.id.fab);

        fab.setOnClickListener(new FabClickListener(this));
        //google analytics
        Tracker mTracker = ((MyApplication) getApplication()).getTracker(TrackerId.APP_TRACKER);
        mTracker.setScreenName("HashTagScreen");
        mTracker.send(new HitBuilders.AppViewBuilder().build());
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued requests tagged with this activity so that their listeners are not called
        // after it is gone.
        MyApplication.getInstance().getRequestQueue().cancelAll(this);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with reportActivityStop in onStop so that analytics sees the visible span of this
        // activity.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

}
