/*
 * Lets the user pick a photo from a photo search service and returns the choice to the calling
 * activity. On start a random term is searched. The search field, pull-to-refresh, the floating
 * button, the load-more view and endless scrolling all lead to one of three request builders that
 * send the same query parameters to the search endpoint. A first-page response replaces the grid's
 * adapter, while later pages are appended to it; page, query and totalResults are the state these
 * paths share, and page is rolled back when a later-page request fails. Tapping a row reads the
 * photo's details back out of the row's views, returns them as result extras and finishes;
 * requests are tagged with the activity so onDestroy can cancel any still pending.
 */
package io.mi.ra.kee.ui.activity;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.GridLayoutManager;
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
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import io.mi.ra.kee.ui.adapter.RecyclerItemClickListener;
import app.feed.adapter.EndlessScrollListener;
import app.feed.adapter.GridAdapter;
import app.feed.adapter.PhotoGridAdapter;
import app.model.UnsplashPhoto;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.app.MyApplication;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Implements OnRefreshListener so the swipe-down gesture, registered in onCreate, calls onRefresh.
 */
public class UnsplashPhotosActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = "unsplash_response";
    private static final String TAG_RETROFIT_ERROR = "unsplash_response_json";
    private RecyclerView recyclerView;
    private PhotoGridAdapter photoAdapter;
    private List<UnsplashPhoto> photos;
    private GridAdapter searchTask;
    private FloatingActionButton fab;
    /**
     * Number of the last page loaded for the current query. A new search sets it to 1,
     * loadNextPage raises it before requesting, and its error path lowers it back, so after a
     * finished request it names the last page shown in the grid.
     */
    private int page = 1;
	/**
	 * Result count from the last parsed response; onLoadMorePhotos compares it with page * 20 to
	 * decide whether more pages exist. It stays 0 until a response has been parsed.
	 */
	private int totalResults = 0;
    private CoordinatorLayout contentLayout;
    private EditText searchField;
    private SwipeRefreshLayout swipeRefresh;
    private RelativeLayout loadMoreLayout;
    /**
     * Term of the current search; loadNextPage reuses it so appended pages belong to the same
     * results. Set by the first load, onRefresh and the search field.
     */
    private String query = "";
    private Snackbar snackbar;
    private Random random = new Random();
	ArrayList<String> prompts = new ArrayList<>();



    /**
     * Checking whether a user is connected to the internet or nor
     * if internet is connected then it will return true or else false
     **/

    private boolean isNetworkAvailable() {
        // getActiveNetworkInfo returns null when no network is active, and the null check then
        // makes the method return false.
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Turns a search response into photo objects and, as a side effect, stores the response's
     * total_results in totalResults. It throws JSONException when total_results, photos or any
     * item's src object is missing, so one bad item drops the whole page. Other fields use
     * optString and become empty strings when absent.
     */
    private List<UnsplashPhoto> parsePhotos(org.json.JSONObject object) throws org.json.JSONException {
        final List<UnsplashPhoto> photoList = new ArrayList<>();
		totalResults = object.getInt("total_results");
        final org.json.JSONArray json = object.getJSONArray("photos");
        for (int i = 0; i < json.length(); ++i) {
			org.json.JSONObject images;
            final org.json.JSONObject data = json.getJSONObject(i);
            final UnsplashPhoto photo = new UnsplashPhoto();
            images = data.getJSONObject("src");
            // The grid link and the big-size link both take the same large image URL from src.
            photo.setPhotoLink(images.optString("large"));
            photo.setPhotoId(data.optString("id"));
            photo.setPhotographerName(data.optString("photographer"));
            photo.setPhotographerLink(data.optString("photographer_url"));
			Log.d(TAG_RETROFIT_ERROR, "id : "+data.optString("id") + " photo link : "+data.optString("thumb") + " photographer name : "+data.optString("name"));
            photo.setPhotoLinkBigSize(images.optString("large"));
            photo.setDownloadLocation(images.optString("download_location"));
            photoList.add(photo);
        }

        return photoList;
    }

    /**
     * Loads the first page for the trimmed content and replaces the grid with it. Only the
     * Authorization header is sent, and no page parameter, so the server returns its first page.
     */
    private void searchPhotos(String content) {

        final Uri.Builder uri = Uri.parse("https://api.pexels.com/v1/search").buildUpon();
        // Load-more stays hidden while the request is in flight and is shown again by both
        // listeners.
        loadMoreLayout.setVisibility(View.GONE);
        uri.appendQueryParameter("width", "500");
        uri.appendQueryParameter("size", "small");
        uri.appendQueryParameter("height", "500");
        uri.appendQueryParameter("fit", "crop");
        uri.appendQueryParameter("fm", "png");
        uri.appendQueryParameter("content_filter", "high");
		uri.appendQueryParameter("query", content.trim());
        uri.appendQueryParameter("orientation", "square");
        uri.appendQueryParameter("order_by", "popular");
        // The page size of 20 is the same figure onLoadMorePhotos multiplies page by.
        uri.appendQueryParameter("per_page", "20");

        final JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, uri.toString(),
                new Response.Listener<org.json.JSONObject>() {
                    @Override
                    public void onResponse(org.json.JSONObject response) {
                        try {
                            Log.d(TAG, response.toString());
                            try {
                                // If parsing throws, photos keeps its previous list and the grid
                                // below is rebuilt from that list.
                                photos = parsePhotos(response);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (photos != null) {
                                // A new adapter replaces the old one rather than adding to it, so
                                // earlier pages are dropped; later loadNextPage calls append to
                                // this adapter.
                                photoAdapter = new PhotoGridAdapter(UnsplashPhotosActivity.this, photos);

                                // Set adapter to recycler view
                                recyclerView.setAdapter(photoAdapter);

                            }

                            // Stops a spinner started by the swipe gesture once the grid is
                            // filled.
                            swipeRefresh.setRefreshing(false);


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        loadMoreLayout.setVisibility(View.VISIBLE);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loadMoreLayout.setVisibility(View.VISIBLE);
                        if (error != null) {

                            Log.d(TAG, error.toString());

                            // When the server sent a body, a message from that body is shown, or a
                            // generic one if the body cannot be read.
                            // The fixed messages below apply only when no response arrived at all.
                            if (error.networkResponse != null) {
                                try {
                                    String responseBody = new String(error.networkResponse.data, "utf-8");
                                    org.json.JSONObject data = new org.json.JSONObject(responseBody);
                                    // getBoolean and getString throw when their key is missing,
                                    // which lands in the catch and shows the generic message. A
                                    // body whose error flag is false shows nothing.
                                    if (data.getBoolean("error")) {
                                        String message = data.getString("message");
                                        showMessage(message);
                                    }
                                } catch (org.json.JSONException | UnsupportedEncodingException e) {
                                    // unreadable error bodies get a generic message
                                    showMessage("Something went wrong");
                                }
                            } else {
                                // Reached only when no response arrived. The first matching error
                                // type picks a fixed message, and a type not listed shows nothing.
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

            // Volley calls this when sending the request; the Authorization value is read from a
            // string resource.
            @Override
            public Map<String, String> getHeaders() {
                final Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", getString(R.string.client_id_pexel));
                return headers;
            }
        };
        // The second argument, 0, allows no retries, so a failure goes straight to the error
        // listener once.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 1.0F));
        // The activity tag lets onDestroy cancel this request through cancelPendingRequests.
        request.setTag(UnsplashPhotosActivity.this);
        MyApplication.getInstance().addToRequestQueue(request);

    }


    /**
     * Same first-page search as searchPhotos, used by onRefresh, with three differences: the query
     * is sent untrimmed, an authapi header from the application helper is added, and the error
     * listener also stops the refresh spinner.
     */
    private void searchPhotosAuthorized(String content) {

        final Uri.Builder uri = Uri.parse("https://api.pexels.com/v1/search").buildUpon();
        loadMoreLayout.setVisibility(View.GONE);
        uri.appendQueryParameter("width", "500");
        uri.appendQueryParameter("size", "small");
        uri.appendQueryParameter("height", "500");
        uri.appendQueryParameter("fit", "crop");
        uri.appendQueryParameter("fm", "png");
        uri.appendQueryParameter("content_filter", "high");
        uri.appendQueryParameter("query", content);
        uri.appendQueryParameter("orientation", "square");
        uri.appendQueryParameter("order_by", "popular");
        uri.appendQueryParameter("per_page", "20");

        final JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, uri.toString(),
                new Response.Listener<org.json.JSONObject>() {
                    @Override
                    public void onResponse(org.json.JSONObject response) {
                        try {
                            Log.d(TAG, response.toString());
                            try {
                                photos = parsePhotos(response);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (photos != null) {
                                photoAdapter = new PhotoGridAdapter(UnsplashPhotosActivity.this, photos);

                                // Set adapter to recycler view
                                recyclerView.setAdapter(photoAdapter);

                            }

                            swipeRefresh.setRefreshing(false);


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        loadMoreLayout.setVisibility(View.VISIBLE);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Stopping the spinner first means a failed refresh does not leave it
                        // spinning.
                        swipeRefresh.setRefreshing(false);
                        if (error != null) {
                            Log.d(TAG, error.toString());
                            loadMoreLayout.setVisibility(View.VISIBLE);
                            if (error.networkResponse != null) {
                                try {
                                    String responseBody = new String(error.networkResponse.data, "utf-8");
                                    org.json.JSONObject data = new org.json.JSONObject(responseBody);
                                    if (data.getBoolean("error")) {
                                        String message = data.getString("message");
                                        showMessage(message);
                                    }
                                } catch (org.json.JSONException | UnsupportedEncodingException e) {
                                    // unreadable error bodies get a generic message
                                    showMessage("Something went wrong");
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
                final Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", getString(R.string.client_id_pexel));
                // Second header whose value comes from the application's helper object; the value
                // is read each time Volley builds headers.
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 1.0F));
        request.setTag(UnsplashPhotosActivity.this);
        MyApplication.getInstance().addToRequestQueue(request);

    }

    /**
     * Advances page and appends that page of the current query to the existing adapter. The
     * spinner shows, and the floating button and load-more view stay hidden until the request
     * ends. It relies on photoAdapter having been set by a first-page search; otherwise the append
     * throws inside the try and the exception is only printed.
     */
    private void loadNextPage() {
        page++;
        swipeRefresh.setRefreshing(true);
        setFabVisibility(View.GONE);
        loadMoreLayout.setVisibility(View.GONE);

        final Uri.Builder uri = Uri.parse("https://api.pexels.com/v1/search").buildUpon();
        uri.appendQueryParameter("width", "500");
        uri.appendQueryParameter("size", "small");
        uri.appendQueryParameter("height", "500");
        uri.appendQueryParameter("fit", "crop");
        uri.appendQueryParameter("fm", "png");
        uri.appendQueryParameter("content_filter", "high");
        uri.appendQueryParameter("query", query);
        uri.appendQueryParameter("orientation", "square");
        uri.appendQueryParameter("order_by", "popular");
        uri.appendQueryParameter("per_page", "20");

        // The page parameter is appended by hand after the built query, which always has
        // parameters, so '&' is the right separator; for page 2 the URL ends with
        // per_page=20&page=2.
        final String url = uri.toString() + "&page=" + page;
        final JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url,
                new Response.Listener<org.json.JSONObject>() {
                    @Override
                    public void onResponse(org.json.JSONObject response) {

                        swipeRefresh.setRefreshing(false);
                        Log.d("load_more_images", response.toString());
                        try {
                            // Parsing here also refreshes totalResults from this page's response.
                            final List<UnsplashPhoto> images = parsePhotos(response);
                            if (images != null) {
                                photoAdapter.addPhotos(images);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        loadMoreLayout.setVisibility(View.VISIBLE);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Rolls page back so the next load-more asks for the same page again. For
                        // example, if page 2 fails, page returns to 1, and the next loadPage(1)
                        // requests page 2 once more.
                        if (page != 0) {
                            page--;
                        }
                        loadMoreLayout.setVisibility(View.VISIBLE);
                        swipeRefresh.setRefreshing(false);
                        if (error != null) {

                            Log.d(TAG, error.toString());

                            if (error.networkResponse != null) {
                                try {
                                    String responseBody = new String(error.networkResponse.data, "utf-8");
                                    org.json.JSONObject data = new org.json.JSONObject(responseBody);
                                    if (data.getBoolean("error")) {
                                        String message = data.getString("message");
                                        showMessage(message);
                                    }
                                } catch (org.json.JSONException | UnsupportedEncodingException e) {
                                    // unreadable error bodies get a generic message
                                    showMessage("Something went wrong");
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
                final Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", getString(R.string.client_id_pexel));
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 1.0F));
        request.setTag(UnsplashPhotosActivity.this);
        MyApplication.getInstance().addToRequestQueue(request);

    }

    /**
     * Invoked by the refresh button to load the photos again
     */

    public void reloadPhotos() {
        // Called from the floating button, which is shown after a failure for lack of network.
        if (isNetworkAvailable()) {

            setFabVisibility(View.GONE);
            // On page 1 a fresh random search replaces the grid. Past page 1 it calls
            // loadPage(page), which requests the page after the current one, so page 3 leads to a
            // request for page 4.
            if (page == 1) {
                onRefresh();
            } else {
                loadPage(page);
            }
        } else {
            // The floating button is shown so the user can try again once the network is back.
            setFabVisibility(View.VISIBLE);
            swipeRefresh.setRefreshing(false);
            showMessage("No internet connection");
        }

    }

    /**
     * Picks a random search term
     */
    public String randomQuery() {
        // nextInt(20) returns 0 to 19; a value with no case, such as 0 or 2, falls to default and
        // gives wallpapers.
        final int random_no = random.nextInt(20);
        switch (random_no) {

            case 1:
                return "nature";


            case 3:
                return "patterns";



            case 4:
                return "texture";



            case 5:
                return "travel";

            case 6:
                return "animals";


            case 7:
                return "art";


            case 8:
                return "bokeh";


            case 9:
                return "design";


            case 10:
                return "pink";
            case 11:
                return "sky";


            case 12:
                return "sun";
            case 13:
                return "birds";

            case 14:
                return "colors";

            case 15:
                return "flower";

            case 16:
                return "pattern";

            case 17:
                return "dark";


            case 18:
                return "yellow";


            case 19:
                return "blue";

            case 20:
                return "flatlay";


            default:
                return "wallpapers";

        }

    }


    /**
     * Sets page to pageId and then loadNextPage raises it by one, so loadPage(n) requests page n +
     * 1; each caller passes the current page to get the next one. Without a network, page still
     * takes pageId but no request is made.
     */
    public void loadPage(int pageId) {
        page = pageId;
        if (isNetworkAvailable()) {
            loadNextPage();
        } else {
            setFabVisibility(View.VISIBLE);
            swipeRefresh.setRefreshing(false);
            showMessage("No internet connection");
        }

    }

    @Override
    public void onRefresh() {
        // Items are cleared only when searchTask has been set; the grid itself is replaced when
        // the new response arrives.
        if (searchTask != null) {
            searchTask.clearItems();
        }
        // The page resets to 1 and the new random term becomes the query, so later load-more requests
        // continue the same search.
        page = 1;

        if (isNetworkAvailable()) {
            // The assignment stores the random term in query before the request is built, so
            // loadNextPage later searches the same term.
            searchPhotosAuthorized(query = randomQuery());
        } else {
            setFabVisibility(View.VISIBLE);
            swipeRefresh.setRefreshing(false);
            showMessage("No internet connection");
        }

    }

    public void setFabVisibility(int vis) {
        fab.setVisibility(vis);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must provide the rv, content, search, layoutLoadMore, swipe_refresh_layout
        // and fab ids that are looked up below.
        setContentView(R.layout.activity_unsplash);
        setupBackNavigation();
        setActionBarTitle("Search Photos");
		for (String prompt : prompts) {
			Log.d(TAG, "Prompt that has no response : " + prompt);
		}

        //recycler view
        recyclerView = (RecyclerView) findViewById(R.id.rv);
        contentLayout = (CoordinatorLayout) findViewById(R.id.content);
        searchField = (EditText) findViewById(R.id.search);
        loadMoreLayout = (RelativeLayout) findViewById(R.id.layoutLoadMore);
        // Three columns, laid out vertically.
        final GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        recyclerView.setHasFixedSize(true);

        // load the next page when scrolling to the end
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int currentPage, int totalItemsCount) {
                // currentPage from the listener is not used; the shared page field drives the
                // request, so scrolling and the load-more view advance the same counter.
                loadPage(page);

            }
        });
        // row click listener
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {
                // Reads the values the adapter wrote into hidden text views of the tapped row. The
                // row layout must contain all five ids, or findViewById returns null and getText
                // throws.
                final TextView bgLinkTextView = (TextView) view.findViewById(R.id.photo_link_big_size);
				String bgLink = bgLinkTextView.getText().toString();
                final TextView un_idTextView = (TextView) view.findViewById(R.id.photo_id);
				String un_id = un_idTextView.getText().toString();
                final TextView un_nameTextView = (TextView) view.findViewById(R.id.photographer_name);
				String un_name = un_nameTextView.getText().toString();
                final TextView un_linkTextView = (TextView) view.findViewById(R.id.photographer_link);
				String un_link = un_linkTextView.getText().toString();
                final TextView download_linkTextView = (TextView) view.findViewById(R.id.download_link);
				String download_location = download_linkTextView.getText().toString();

                // return the selected photo to the caller
                Intent returnIntent = new Intent();
                returnIntent.putExtra("BG_LINK", bgLink);
                returnIntent.putExtra("UNSPLASH_ID", un_id);
                returnIntent.putExtra("PHOTOGRAPHER_NAME", un_name);
                returnIntent.putExtra("PHOTOGRAPHER_LINK", un_link);
                returnIntent.putExtra("DOWNLOAD_LOCATION", download_location);
                // Result code 2 and these five extra keys are what the caller receives; finish
                // returns control to it.
                setResult(2, returnIntent);
                finish();


            }
        }));

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);
        // Posting queues the first load on the UI thread after the view is attached. The first
        // load uses searchPhotos, without the authapi header, and page is set to 1 once the
        // request is queued, before its response can arrive.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                if (isNetworkAvailable()) {
                    query = randomQuery();
                    searchPhotos(query);
                    page = 1;
                } else {

                    swipeRefresh.setRefreshing(false);
                    showMessage("No internet connection");
                    setFabVisibility(View.VISIBLE);
                }
            }
        });

        swipeRefresh.setColorSchemeResources(R.color.style_color_primary);

        // button to refresh the photos
        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reloadPhotos();
            }
        });


        // Only the keyboard's search action is handled; returning false for other actions leaves
        // them to the default handling.
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // This requests the first page into a new adapter; the following pages are appended
                // by load-more once it is shown.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // query keeps the text as typed; searchPhotos trims only its own request, so
                    // later pages send the untrimmed text.
                    query = textView.getText().toString();
                    page = 1;
                    searchPhotos(textView.getText().toString());
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels every request tagged with this activity so their callbacks do not touch views
        // after destruction.
        MyApplication.getInstance().cancelPendingRequests(UnsplashPhotosActivity.this);
    }

    /**
     * Loads the next page only while the pages already loaded cover no more than the result count.
     * With totalResults 55, page 2 gives 40, which is at most 55, so page 3 is requested; at page
     * 3, 60 exceeds 55 and the view is hidden.
     */
    public void onLoadMorePhotos(View v) {
        if (page * 20 <= totalResults) {
            loadPage(page);
        } else {
            loadMoreLayout.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void showMessage(String message) {
        // Each message is anchored to the coordinator layout and replaces the stored snackbar
        // reference.
        snackbar = Snackbar.make(contentLayout, message, Snackbar.LENGTH_LONG);
        snackbar.show();
    }


}
