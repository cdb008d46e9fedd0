/*
 * Shows the user's books as a three-column grid loaded from a JSON API, with swipe-to-refresh,
 * endless paging, a retry button and a banner ad. onCreate wires the views, ads, item clicks, a
 * local broadcast receiver and the scroll listener, then schedules the first full load. fetchBooks
 * loads page one into a new adapter, while loadPage and fetchPage append later pages to the
 * adapter that fetchBooks created. Both paths pass responses through parseBooks, which also sets
 * bookCount and the not-found placeholder. The page field is shared by the scroll listener, the
 * rollback after a failed page and the FAB retry.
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
import io.mi.ra.kee.ui.adapter.DraftGridAdapter;
import io.mi.ra.kee.ui.adapter.EndlessScrollListener;
import io.mi.ra.kee.ui.adapter.RecyclerItemClickListener;
import io.mi.ra.kee.ui.model.Book;
import io.mi.ra.kee.ui.app.MyApplication;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BooksActivity extends ToolbarActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Every Volley request is queued under this tag, so onDestroy can cancel all pending ones with
     * a single call.
     */
    private String tag = BooksActivity.class.getSimpleName();
    ///    ATTRIBUTES
    private int bookCount;
    /**
     * Result of the last full load; this list is handed to each new DraftGridAdapter.
     */
    private List<Book> books;
    /**
     * Page of the last page request, but offset by one while that request is in flight:
     * loadPage(2) sets 2 and fetchPage raises it to 3 while requesting "?page=2". A failure lowers
     * it back to 2, so the FAB retries page 2; onRefresh resets it to 1.
     */
    private int page =1;
    /**
     * Shared slot for the most recently built request; each fetch overwrites it.
     */
    private JsonObjectRequest request;
    //    VIEW
    private FloatingActionButton fab;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private Snackbar snackbar;
    private CoordinatorLayout coordinatorLayout;
    private RelativeLayout notFoundLayout;
    private TextView notFoundText;
    private ImageView notFoundImage;
    //    ADAPTER
    private DraftGridAdapter adapter;
    EndlessScrollListener scrollListener;
    /**
     * Book count passed as a string extra by the launching screen; "0" shows the placeholder
     * before any network call.
     */
    private String draftCount;
    private String draftsUrl;
    /**
     * Private preference file written only in onBackPressed in the code shown here.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    //    ADS
    private AdView adView;
    private Boolean adsHidden= false;        // true when banner ads are hidden
    //    RECEIVER
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            if (message.equals("postEdit")) {
                onRefresh();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_books);
        enableBackNavigation();
        setActionBarTitle("Books Read");

        prefs = getSharedPreferences("SELNEZO", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.content);

        recyclerView = (RecyclerView) findViewById(R.id.rv);
        // Three columns, vertical scrolling; the same manager is handed to the endless scroll
        // listener below.
        GridLayoutManager manager = new GridLayoutManager(this, 3);

        recyclerView.setLayoutManager(manager);
        manager.setOrientation(GridLayoutManager.VERTICAL);
        recyclerView.setHasFixedSize(true);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.content);

        notFoundImage = (ImageView) findViewById (R.id.item_not_found_image);
        notFoundText = (TextView) findViewById (R.id.item_not_found_text);
        notFoundLayout = (RelativeLayout) findViewById (R.id.item_not_found_layout);

        // Only the exact string "0" shows the placeholder here; a null or any other value leaves
        // it to parseBooks after loading.
        draftCount = getIntent().getStringExtra("count");
        if(draftCount != null){
            if(draftCount.equals("0")){
                notFoundImage.setVisibility(View.VISIBLE);
                notFoundLayout.setVisibility(View.VISIBLE);
                notFoundText.setVisibility(View.VISIBLE);
                notFoundText.setText("Add Books You Have Read");
            }
        }

        // The ad is always requested first and then hidden when the helper's no-ads flag is "1";
        // "0" or null leaves the banner visible.
        MobileAds.initialize(this, getString(R.string.admob_app_id));
        adView = (AdView) findViewById(R.id.adview);

        final AdRequest request = new AdRequest.Builder().build();
        adView.loadAd(request);

        if(MyApplication.getInstance().getHelper().getNoAds() != null){
            if (MyApplication.getInstance().getHelper().getNoAds().equals("1")){
                adsHidden = true;
                if(adView != null){
                    adView.setVisibility(View.GONE);
                }
            }else if(MyApplication.getInstance().getHelper().getNoAds().equals("0")){
                adsHidden = false;
            }
        }else{
            adsHidden = false;
        }

        // Tapping a cell opens that book's book_link with ACTION_VIEW, so any app that handles the
        // URI can take it.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Book draft = adapter.getDraft(position);
                if (draft != null){

                    startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(draft.getBookLink())));
                }
            }
        }));

        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("LocalBroadcast"));

        // The listener computes which page to load next and passes it to loadPage, which builds
        // the paged URL.
        scrollListener = new EndlessScrollListener(manager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                loadPage(page);
            }
        };

        recyclerView.addOnScrollListener(scrollListener);

        // Base endpoint: fetchBooks requests it as is, and loadPage appends "?page=n".
        draftsUrl = "https://www.books-app.example/api/v1/user/drafts";

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);
        // Posting runs the first load after the layout is attached, so the refresh indicator
        // turned on in fetchBooks is actually shown. When offline, the FAB is shown as a retry
        // button.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                if (isOnline()) {
                    fetchBooks(draftsUrl);
                } else {
                    swipeRefresh.setRefreshing(false);
                    showMessage("No internet connection");
                    setFabVisibility(View.VISIBLE);
                }
            }
        });
        swipeRefresh.setColorSchemeResources(R.color.style_color_primary);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFabClick();
            }
        });
    }

    /**
     * Reads "count" first, so a response without a numeric count throws before "error" is checked;
     * callers catch that as a general Exception. On success with "success" equal to 1, each
     * element of "books" becomes a Book built from title, image and book_link (optString gives ""
     * for missing keys). On a server error it shows the message in both the placeholder and a
     * snackbar and returns an empty list.
     */
    private List<Book> parseBooks(JSONObject jsonObject) throws JSONException {
        List<Book> posts = new ArrayList<Book>();
        bookCount = Integer.valueOf(jsonObject.getString("count"));
        if (!jsonObject.getBoolean("error")){
            if (Integer.parseInt(jsonObject.optString("success")) == 1) {
                JSONArray postArray = jsonObject.optJSONArray("books");
                for (int i = 0; i < postArray.length(); i++) {

                    JSONObject postJsonObject = postArray.optJSONObject(i);
                    Book books = new Book(
                            postJsonObject.optString("title"),
                            postJsonObject.optString("image"),
                            postJsonObject.optString("book_link"));
                    posts.add(books);
                }
            }

            // A zero total replaces the grid with the "No books" placeholder.
            if(Integer.parseInt(jsonObject.optString("count")) == 0){
                setNotFoundVisibility(View.VISIBLE);
                notFoundText.setText("No books");
            }
        }else{
            setNotFoundVisibility(View.VISIBLE);
            notFoundText.setText(jsonObject.getString("message"));
            showMessage(jsonObject.getString("message"));}
        return posts;
    }

    /**
     * Appends one page to the existing adapter. The increment here is undone on any failure, so
     * page ends where loadPage set it.
     */
    private void fetchPage(String url) {
        page = page+1;
        swipeRefresh.setRefreshing(true);
        setFabVisibility(View.GONE);
        setNotFoundVisibility(View.GONE);
        request = new JsonObjectRequest (Request.Method.GET, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    swipeRefresh.setRefreshing(false);
                    List<Book> books = parseBooks(response);
                    adapter.addDrafts(books);
                    // This is true only when the adapter is empty and bookCount is zero or less,
                    // e.g. count 0 with no books.
                    if (adapter.getItemCount() >= bookCount && adapter.getItemCount() == 0) {
                        showMessage("No posts fount");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // The guard keeps page from dropping below zero when it is already 0.
                    if(page != 0){
                        page = page -1;
                    }
                    swipeRefresh.setRefreshing(false);
                    setFabVisibility(View.VISIBLE);
                    showMessage("Something went wrong");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(page != 0){
                    page = page -1;
                }
                swipeRefresh.setRefreshing(false);
                setFabVisibility(View.VISIBLE);
                if (error != null) {

                    // When the server sent a body, only a JSON body with "error" true produces a
                    // message; unreadable or non-JSON bodies show nothing.
                    if (error.networkResponse != null) {
                        try {
                            String responseBody = new String(error.networkResponse.data, "utf-8");
                            JSONObject data = new JSONObject(responseBody);
                            if (data.getBoolean("error")) {
                                showMessage(data.getString("message"));
                            }
                        } catch (JSONException e) {
                        } catch (UnsupportedEncodingException errorr) {
                        }
                    } else {
                        // Without a response body, the first matching Volley error type in this
                        // chain chooses the text; a type not listed shows no snackbar.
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
                Map<String, String> params = new HashMap<String, String>();
                params.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                params.put("authapi",  MyApplication.getInstance().getHelper().getAuthApi());
                return params;
            }
        };
        // Apply Retry Policy.
        request.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                2,
                2.0F));
        // With the policy above, Volley waits 5 s, then 15 s, then 45 s, since each of the two
        // retries adds the current timeout times 2. Caching is off, so each page comes from the
        // server.
        request.setShouldCache(false);
        // The tag ties this request to onDestroy's cancelPendingRequests.
        MyApplication.getInstance().addToRequestQueue(request, tag);
    }

        /**
         * Full reload of page 1 with a new adapter. If parsing throws, the adapter is left as it
         * is and the "Could Not Load" placeholder and the FAB are shown.
         */
        private void fetchBooks(String url) {

                swipeRefresh.setRefreshing(true);
                setFabVisibility(View.GONE);

         // The (String) null body picks the JsonObjectRequest constructor with a string request
         // body, so the GET is sent without one.
         request = new JsonObjectRequest (Request.Method.GET, url, (String)null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // parseBooks builds a fresh list each time, so a successful parse always
                    // reaches the adapter swap below.
                    books = parseBooks(response);
                } catch (Exception e) {
                    e.printStackTrace();
                    swipeRefresh.setRefreshing(false);
                    setFabVisibility(View.VISIBLE);
                    setNotFoundVisibility(View.VISIBLE);
                    notFoundText.setText("Could Not Load");
                    showMessage("Something went wrong");
                    return;
                }
                if(books != null){
                    // A new adapter replaces the old one and its items, which is what makes
                    // onRefresh a full reload and not an append.
                    adapter = new DraftGridAdapter(BooksActivity.this, books);
                    recyclerView.setAdapter(adapter);
                }
                swipeRefresh.setRefreshing(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Unlike fetchPage, a failed full load shows the "Could Not Load" placeholder and
                // leaves page unchanged, so the FAB sees page 1 and calls onRefresh.
                swipeRefresh.setRefreshing(false);
                setFabVisibility(View.VISIBLE);
                setNotFoundVisibility(View.VISIBLE);
                notFoundText.setText("Could Not Load");
                if (error != null) {

                    if (error.networkResponse != null) {
                        try {
                            String responseBody = new String(error.networkResponse.data, "utf-8");
                            JSONObject data = new JSONObject(responseBody);
                            if (data.getBoolean("error")) {
                                showMessage(data.getString("message"));
                            }
                        } catch (JSONException e) {
                        } catch (UnsupportedEncodingException errorr) {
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
                Map<String, String> params = new HashMap<String, String>();
                params.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                params.put("authapi",  MyApplication.getInstance().getHelper().getAuthApi());
                return params;
            }
        };
                // Apply Retry Policy.
                        request.setRetryPolicy(new DefaultRetryPolicy(
                        5000,
                        2,
                        2.0F));
                request.setShouldCache(false);
                // Queued under the same tag as paged requests, so onDestroy cancels both kinds.
                MyApplication.getInstance().addToRequestQueue(request, tag);
        }

    /**
     * Offline means no active network, or one that is not connected.
     */
    private boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Stores the requested page before fetching, so a failed or offline attempt leaves page
     * pointing at the page to retry.
     */
    public void loadPage(int page) {
        this.page = page;
        if (isOnline()){
            fetchPage(draftsUrl + "?page="+page);
        }else {
            setFabVisibility(View.VISIBLE);
            swipeRefresh.setRefreshing(false);
            showMessage("No internet connection");
        }
    }

    /**
     * Each call makes a new long snackbar anchored on the coordinator layout and keeps only the
     * latest in the field.
     */
    public void showMessage (String message){
        snackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    @Override
    public void onRefresh() {
        if(adapter != null){
            adapter.clear();
        }
        page = 1;
        if (isOnline()){
            fetchBooks(draftsUrl);
        }else {
            setFabVisibility(View.VISIBLE);
            swipeRefresh.setRefreshing(false);
            showMessage("No internet connection");
        }
    }

    public void setFabVisibility(int visibility) {
        fab.setVisibility(visibility);
    }

    /**
     * The placeholder's image, layout and text always change visibility together.
     */
    public void setNotFoundVisibility(int visibility){
        notFoundImage.setVisibility(visibility);
        notFoundLayout.setVisibility(visibility);
        notFoundText.setVisibility(visibility);
    }

    /**
     * Retry button: page 1 means the full load failed, so it reloads from scratch; any higher page
     * retries that page, e.g. a failed loadPage(3) leaves page 3 and retries it.
     */
    public void onFabClick() {
        if (isOnline()){
            setFabVisibility(View.GONE);
            if (page == 1){
                onRefresh();
            }else {
                loadPage(page);
            }
        }else {
            setFabVisibility(View.VISIBLE);
            swipeRefresh.setRefreshing(false);
            showMessage("No internet connection");
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        prefsEditor.putString("title", "none");
        prefsEditor.commit();
        prefsEditor.putString("body", "none");
        prefsEditor.commit();
        prefsEditor.putString("caption", "none");
        prefsEditor.commit();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.getInstance().cancelPendingRequests(tag);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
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
