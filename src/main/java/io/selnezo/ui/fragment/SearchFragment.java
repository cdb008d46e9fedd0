/*
 * Drives a search screen: until a query is typed, the list shows recent searches read through
 * SelnezoDbHelper. Each text change in the toolbar SearchView cancels requests tagged "SEARCH"
 * and, when a network is up, sends a Volley GET to the hashtag search endpoint for text starting
 * with "#" or to the user search endpoint otherwise. performTypedSearch fills users or hashtags
 * and installs a new adapter wrapped in a LoadingAdapter, whose load-more callback uses
 * performSearch to fetch and append further pages. searchType, searchQuery, searchUrl, page and
 * totalCount are set by the first request and read by later page requests, so a typed search must
 * run before load-more. Tapping a row opens a hashtag or profile screen and moves that entry to
 * the top of the stored recent searches.
 */
package io.selnezo.ui.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import com.google.android.material.snackbar.Snackbar;
import androidx.fragment.app.Fragment;
import androidx.core.view.MenuItemCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.adapter.HashtagAdapter;
import io.mi.ra.kee.ui.adapter.LoadingAdapter;
import io.mi.ra.kee.ui.adapter.RecyclerItemClickListener;
import io.mi.ra.kee.ui.adapter.SearchAdapter;
import io.mi.ra.kee.ui.adapter.UserAdapter;
import io.mi.ra.kee.ui.activity.HashTagActivity;
import io.mi.ra.kee.ui.activity.OtherUserProfile;
import io.mi.ra.kee.ui.activity.SearchActivity;
import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.helper.SelnezoDbHelper;
import io.mi.ra.kee.ui.model.Hashtag;
import io.mi.ra.kee.ui.model.User;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Searches users and hashtags and shows the recent searches.
 * Use the {@link SearchFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SearchFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, androidx.appcompat.widget.SearchView.OnQueryTextListener, LoadingAdapter.OnLoadMoreListener {
    /**
     * Either "USERNAMES" or "HASHTAGS", set by onQueryTextChange; performSearch switches on it to
     * pick appendUsers or appendHashtags, and while it is still null that switch throws a
     * NullPointerException that the response listener's catch swallows.
     */
    String searchType;
    /**
     * LoadingAdapter wrapping the current userAdapter or hashtagAdapter; a new one is built on
     * every first-page response and told through onLoadFinished whether more pages may follow.
     */
    private LoadingAdapter adapter;

    private SwipeRefreshLayout swipeRefreshLayout;
    private String logTag = SearchFragment.class.getSimpleName();
    private RecyclerView recyclerView;
    private FrameLayout frameLayout;
    private Snackbar snackbar;
    private UserAdapter userAdapter;
    private String searchQuery;
    /**
     * Server-reported "count" from the latest response; appendUsers and appendHashtags compare the
     * inner adapter's item count with it to decide whether paging continues.
     */
    private int totalCount = 0;
    private HashtagAdapter hashtagAdapter;
    private SearchAdapter recentAdapter;
    /**
     * onQueryTextChange sets this to 1, and performSearch increments it after onLoadMore has
     * already built the URL with the old value: the first load-more sends page=1 and leaves the
     * field at 2, the next sends page=2.
     */
    int page = 0;
    /**
     * Endpoint of the current search; onQueryTextChange switches it between the users and hashtags
     * search paths based on the first character of the query.
     */
    private String searchUrl = "https://www.app.example/api/v1/users/search";
    /**
     * Results of the latest first-page user search, refilled in place by loadUsers.
     */
    ArrayList<User> users = new ArrayList<>();
    /**
     * Holds only the most recent load-more page of users; cleared before each page is parsed.
     */
    ArrayList<User> pagedUsers = new ArrayList<User>();
    /**
     * Results of the latest first-page hashtag search, refilled in place by loadHashtags.
     */
    ArrayList<Hashtag> hashtags = new ArrayList<Hashtag>();
    /**
     * Holds only the most recent load-more page of hashtags; cleared before each page is parsed.
     */
    ArrayList<Hashtag> pagedHashtags = new ArrayList<Hashtag>();
    /**
     * Entries read through SelnezoDbHelper in onViewCreated and shown before any query is typed.
     */
    List<Hashtag> recentSearches = new ArrayList<Hashtag>();

    /**
     * Case-insensitive substring match on the username, in input order. An empty query keeps every
     * item. Lower-casing uses the default locale.
     */
    private List<User> filterUsers(List<User> models, String query) {
        query = query.toLowerCase();
        final List<User> filteredModelList = new ArrayList<>();
        for (User model : models) {
            final String text = model.getUsername().toLowerCase();
            // Example: query "Ann" becomes "ann"; usernames "joanna", "Annie" and "bob" lower-case
            // to "joanna", "annie", "bob", so the first two are kept in that order.
            if (text.contains(query)) {
                filteredModelList.add(model);
            }
        }
        return filteredModelList;
    }

    /**
     * Matches on the hashtag name the same way filterUsers matches usernames: lower-cased
     * substring test in the default locale, input order kept, empty query keeping everything.
     */
    private List<Hashtag> filterHashtags(List<Hashtag> models, String query, String searchMode) {
        query = query.toLowerCase();
        final List<Hashtag> filteredModelList = new ArrayList<>();
        for (Hashtag model : models) {
            final String text = model.getName().toLowerCase();
            if (text.contains(query)) {
                filteredModelList.add(model);
            }
        }
        return filteredModelList;
    }

    /**
     * Requesting API to get search result
     */
    private void performSearch(String searchQuery, String searchUrl) {

        // Incremented before the request is sent; the URL passed in by onLoadMore already carries
        // the previous value, so after this line the field is one ahead of the page being
        // requested.
        page = page + 1;
        this.searchQuery = searchQuery;

        final Uri.Builder uri = Uri.parse(searchUrl).buildUpon();
        // appendQueryParameter encodes the text and adds it after any existing "?page=N", so a
        // load-more request carries both the page and search[q] parameters.
        uri.appendQueryParameter("search[q]", searchQuery);

        // Making a request to url and getting response
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                com.android.volley.Request.Method.GET, uri.toString(),
                new com.android.volley.Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // Checking response
                        try {
                            // On "error": false the page is appended according to searchType, and
                            // the "SEARCH" case does nothing; any JSONException or number parse
                            // failure below ends in the catch, which only prints the trace and
                            // leaves the list unchanged.
                            if (!response.getBoolean("error")) {
                                switch (searchType) {
                                    case "SEARCH":
                                        break;
                                    case "USERNAMES":
                                        appendUsers(response);
                                        break;

                                    case "HASHTAGS":
                                        appendHashtags(response);
                                        break;
                                }

                            } else {
                                // Getting error message
                                String message = response.getString("message");
                                showMessage(message);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // When the server replied, its body is decoded as UTF-8 JSON and its "message"
                // shown only if "error" is true; bodies that are not such JSON are dropped without
                // a message. With no response, the Volley error subclass picks a fixed text, and
                // any other subclass shows nothing.
                if (error != null) {
                    if (error.networkResponse != null) {
                        try {
                            String responseValue = new String(error.networkResponse.data, "utf-8");
                            JSONObject jsonObject = new JSONObject(responseValue);

                            if (jsonObject.getBoolean("error")) {
                                String message = jsonObject.getString("message");
                                showMessage(message);
                            }

                        } catch (JSONException e) {

                        } catch (UnsupportedEncodingException e) {

                        }
                    } else {
                        String message;
                        if (error instanceof NetworkError) {
                            message = "Network issue";
                            showMessage(message);
                        } else if (error instanceof ServerError) {
                            message = "Something went wrong";
                            showMessage(message);
                        } else if (error instanceof AuthFailureError) {
                            message = "Authentication Failure";
                            showMessage(message);
                        } else if (error instanceof ParseError) {
                            message = "Something went wrong";
                            showMessage(message);
                        } else if (error instanceof NoConnectionError) {
                            message = "No internet connection";
                            showMessage(message);
                        } else if (error instanceof TimeoutError) {
                            message = "Timeout";
                            showMessage(message);
                        }
                    }
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {

                HashMap<String, String> headers = new HashMap<String, String>();
                // Volley calls getHeaders when it sends the request, so the stored user's current
                // auth token is read then; getUser() must return a user or this line throws.
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());

                return headers;
            }

        };
        int socketTimeout = 5000;
        // Volley's DefaultRetryPolicy with 5000 ms, 2 retries and backoff 2.0: each retry adds
        // twice the current timeout, so the attempts time out after 5000, 15000 and 45000 ms,
        // three attempts in all.
        com.android.volley.RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 2, 2.0F);
        jsonObjectRequest.setRetryPolicy(policy);
        // Page responses bypass Volley's cache, so repeating a page URL goes to the network again.
        jsonObjectRequest.setShouldCache(false);
        // Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(jsonObjectRequest, "SEARCH");

    }


    /**
     * Requesting API to get search result
     */
    private void performTypedSearch(String searchQuery, String searchUrl, final String type) {
        // Unlike performSearch, page is not changed here; onQueryTextChange resets it before
        // calling. The stored query is what later pages and local filtering use, and for "#"
        // queries it is the text with "#" removed.
        this.searchQuery = searchQuery;

        final Uri.Builder uri = Uri.parse(searchUrl).buildUpon();
        uri.appendQueryParameter("search[q]", searchQuery);

        // Making a request to url and getting response
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                com.android.volley.Request.Method.GET, uri.toString(),
                new com.android.volley.Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // Checking response
                        try {
                            if (!response.getBoolean("error")) {
                                // Switches on the captured type parameter rather than the
                                // searchType field, so the branch is fixed when the request is
                                // built.
                                switch (type) {
                                    case "USERNAMES":
                                        loadUsers(response);
                                        break;
                                    case "HASHTAGS":
                                        loadHashtags(response);
                                        break;
                                }
                            } else {
                                // Getting error message
                                String message = response.getString("message");
                                showMessage(message);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Placed after the try so the spinner started by onQueryTextChange stops
                        // even when parsing throws.
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Stops the spinner first, whatever kind of error arrived.
                swipeRefreshLayout.setRefreshing(false);
                if (error != null) {
                    if (error.networkResponse != null) {
                        try {
                            String responseValue = new String(error.networkResponse.data, "utf-8");
                            JSONObject jsonObject = new JSONObject(responseValue);

                            if (jsonObject.getBoolean("error")) {
                                String message = jsonObject.getString("message");
                                showMessage(message);
                            }

                        } catch (JSONException e) {

                        } catch (UnsupportedEncodingException e) {

                        }
                    } else {
                        String message;
                        if (error instanceof NetworkError) {
                            message = "Network issue";
                            showMessage(message);
                        } else if (error instanceof ServerError) {
                            message = "Something went wrong";
                            showMessage(message);
                        } else if (error instanceof AuthFailureError) {
                            message = "Authentication Failure";
                            showMessage(message);
                        } else if (error instanceof ParseError) {
                            message = "Something went wrong";
                            showMessage(message);
                        } else if (error instanceof NoConnectionError) {
                            message = "No internet connection";
                            showMessage(message);
                        } else if (error instanceof TimeoutError) {
                            message = "Timeout";
                            showMessage(message);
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
        int socketTimeout = 5000;
        com.android.volley.RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 2, 2.0F);
        // Same retry timing as performSearch; this request keeps Volley's default caching.
        jsonObjectRequest.setRetryPolicy(policy);
        // Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(jsonObjectRequest, "SEARCH");

    }

    public SearchFragment() {
        // Required empty public constructor
    }

    public static SearchFragment newInstance() {
        SearchFragment fragment = new SearchFragment();
        return fragment;
    }

    /**
     * Handles the first page of a user search: when "success" is 1 it refills users from "users",
     * otherwise it empties users and tells any existing loading adapter that nothing more will
     * load. In every case that gets past parsing it then builds a new UserAdapter inside a new
     * LoadingAdapter, replaces whatever the RecyclerView showed (recent searches included) and
     * hands the filtered list to showUsers. A non-numeric "count" or "success" throws
     * NumberFormatException before any adapter is set, and the caller's catch swallows it.
     */
    private void loadUsers(JSONObject response) throws JSONException {

        if (!response.getBoolean("error")) {
            totalCount = Integer.valueOf(response.getString("count"));
            int success = Integer.parseInt(response.optString("success"));
            if (success == 1) {

                JSONArray postApi = response.optJSONArray("users");
                String photo, userName;
                if (!users.isEmpty()) {
                    users.clear();
                }
                for (int i = 0; i < postApi.length(); i++) {

                    JSONObject jsonArrayChild = postApi.optJSONObject(i);

                    userName = jsonArrayChild.optString("username");
                    photo = jsonArrayChild.optString("photo");
                    // optString returns "" for a missing id, so parseInt throws and the rest of
                    // this response is dropped by the caller's catch.
                    int userId = Integer.parseInt(jsonArrayChild.optString("user_id"));
                    User user = new User(userName, userId, photo);

                    users.add(user);
                }
            } else {

                if (!users.isEmpty()) {
                    users.clear();
                }
                if (adapter != null) {
                    adapter.onLoadFinished(false);
                }
            }

        }

        userAdapter = new UserAdapter(getActivity(), users);
        adapter = new LoadingAdapter(getActivity(), userAdapter, this);
        recyclerView.setAdapter(adapter);
        List<User> filteredModelList = filterUsers(users, searchQuery);
        showUsers(filteredModelList);

    }

    /**
     * Checking for Internet Connection
     */
    private boolean isNetworkAvailable() {
        // getActivity() is dereferenced, so the fragment must be attached; a null active network
        // or one not connected gives false.
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(getActivity().CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Hashtag counterpart of loadUsers for the first page: refills hashtags from "hashtags", each
     * built from the name, value and color strings plus posts_count, then installs a new
     * HashtagAdapter wrapped in a LoadingAdapter. The filtered list is handed to the adapter at
     * once rather than through a delayed post, and the view scrolls to the first row.
     */
    private void loadHashtags(JSONObject response) throws JSONException {
        if (!response.getBoolean("error")) {
            totalCount = Integer.valueOf(response.getString("count"));
            int success = Integer.parseInt(response.optString("success"));
            if (success == 1) {

                JSONArray value = response.optJSONArray("hashtags");

                if (!hashtags.isEmpty()) {
                    hashtags.clear();
                }
                for (int i = 0; i < value.length(); i++) {
                    JSONObject jsonArrayChild = value.optJSONObject(i);
                    Hashtag model = new Hashtag(jsonArrayChild.optString("name"), jsonArrayChild.optString("value"), jsonArrayChild.optString("color"));
                    model.setPostsCount(jsonArrayChild.optString("posts_count"));

                    hashtags.add(model);
                }
            } else {
                if (!hashtags.isEmpty()) {
                    hashtags.clear();
                }
                adapter.onLoadFinished(false);
            }

        }

        hashtagAdapter = new HashtagAdapter(getActivity(), hashtags);
        adapter = new LoadingAdapter(getActivity(), hashtagAdapter, this);
        recyclerView.setAdapter(adapter);
        List<Hashtag> filteredModelList = filterHashtags(hashtags, searchQuery, null);
        hashtagAdapter.updateItems(filteredModelList);
        recyclerView.scrollToPosition(0);
    }

    public void showMessage(String message) {
        // Anchored to frameLayout; each call replaces the reference kept in the snackbar field.
        snackbar = Snackbar.make(frameLayout, message, Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    public void showUsers(final List<User> searchList) {

        // Volley delivers responses on the main thread, so this Handler posts to the main looper;
        // the update and scroll run about 100 ms after loadUsers has set the new adapter, using
        // the list captured here.
        final Handler handler = new android.os.Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                userAdapter.updateItems(searchList);
                recyclerView.scrollToPosition(0);
            }
        }, 100);

    }

    /**
     * Pull-to-refresh is disabled in onCreateView, so this callback is not reached from a gesture;
     * the layout serves only as a progress spinner.
     */
    @Override
    public void onRefresh() {
    }

    /**
     * Handles a load-more page of users: parses "users" into pagedUsers, hands that page to
     * userAdapter.appendItems, then tells the loading adapter whether more pages remain.
     */
    public void appendUsers(JSONObject response) throws JSONException {

        if (!response.getBoolean("error")) {
            totalCount = Integer.valueOf(response.getString("count"));
            int success = Integer.parseInt(response.optString("success"));
            if (success == 1) {

                JSONArray postApi = response.optJSONArray("users");
                String photo, userName;
                if (!pagedUsers.isEmpty()) {
                    pagedUsers.clear();
                }
                for (int i = 0; i < postApi.length(); i++) {

                    JSONObject jsonArrayChild = postApi.optJSONObject(i);

                    userName = jsonArrayChild.optString("username");
                    photo = jsonArrayChild.optString("photo");
                    // A missing or non-numeric "user_id" throws here, ending this page's handling
                    // in the caller's catch.
                    int userId = Integer.parseInt(jsonArrayChild.optString("user_id"));
                    User user = new User(userName, userId, photo);

                    pagedUsers.add(user);
                }
                userAdapter.appendItems(pagedUsers);
                List<User> filteredModelList = filterUsers(users, searchQuery);
                userAdapter.updateItems(filteredModelList);
                // Example: "count" 45 with 40 items in the adapter passes true, so another page
                // may be requested; at 45 or more it passes false and paging stops.
                if (userAdapter.getItemCount() < totalCount) {
                    adapter.onLoadFinished(true);
                } else {
                    adapter.onLoadFinished(false);
                }
            } else {
                // Any "success" other than 1 ends paging.
                adapter.onLoadFinished(false);
            }

        }


    }

    /**
     * Same steps as appendUsers, over "hashtags" and pagedHashtags, with the page handed to
     * hashtagAdapter and the same count check against totalCount.
     */
    public void appendHashtags(JSONObject response) throws JSONException {
        if (!response.getBoolean("error")) {
            totalCount = Integer.valueOf(response.getString("count"));
            int success = Integer.parseInt(response.optString("success"));
            if (success == 1) {
                JSONArray value = response.optJSONArray("hashtags");

                if (!pagedHashtags.isEmpty()) {
                    pagedHashtags.clear();
                }
                for (int i = 0; i < value.length(); i++) {
                    JSONObject jsonArrayChild = value.optJSONObject(i);
                    Hashtag model = new Hashtag(jsonArrayChild.optString("name"), jsonArrayChild.optString("value"), jsonArrayChild.optString("color"));
                    model.setPostsCount(jsonArrayChild.optString("posts_count"));
                    pagedHashtags.add(model);
                }
                hashtagAdapter.appendItems(pagedHashtags);
                List<Hashtag> filteredModelList = filterHashtags(hashtags, searchQuery, null);
                hashtagAdapter.updateItems(filteredModelList);
                if (hashtagAdapter.getItemCount() < totalCount) {
                    adapter.onLoadFinished(true);
                } else {
                    adapter.onLoadFinished(false);
                }
            } else {
                adapter.onLoadFinished(false);
            }

        }

    }

    /**
     * Called by LoadingAdapter when more rows are wanted; reuses the stored query and searchUrl
     * with the current page as "?page=N", so it depends on a typed search having set searchType
     * and searchUrl first.
     */
    @Override
    public void onLoadMore() {
        if (isNetworkAvailable()) {
            performSearch(searchQuery, searchUrl + "?page=" + page);
        } else
            showMessage("No internet connection");

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search, menu);
        // The menu item's action view must be an androidx SearchView or the cast fails; this
        // method runs only because onViewCreated calls setHasOptionsMenu(true).
        androidx.appcompat.widget.SearchView searchView= (androidx.appcompat.widget.SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setQueryHint("Search users,#hashtags ");
        searchView.setFocusable(true);
        // Shown expanded rather than as an icon, and focused, with this fragment receiving every
        // text change.
        searchView.setIconifiedByDefault(false);
        searchView.requestFocus();
        searchView.setOnQueryTextListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);

        frameLayout = (FrameLayout) rootView.findViewById(R.id.frame_layout);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);

        swipeRefreshLayout.setOnRefreshListener(this);

        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
            }
        });

        swipeRefreshLayout.setColorSchemeResources(R.color.style_color_primary);
        // Only the pull gesture is turned off; onQueryTextChange still drives setRefreshing to
        // show progress during first-page searches.
        swipeRefreshLayout.setEnabled(false);

        // Inflate the layout for this fragment
        return rootView;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Cancelling the "SEARCH" tag stops responses from arriving after destroy, where their
        // listeners would touch this fragment's views.
        MyApplication.getInstance().cancelPendingRequests("SEARCH");
    }

    @Override
    public boolean onQueryTextChange(String searchQuery) {
        // Runs on every keystroke; cancelling the "SEARCH" tag first drops the previous query's
        // pending request so its response cannot overwrite the new results.
        MyApplication.getInstance().cancelPendingRequests("SEARCH");
        this.searchQuery = searchQuery;
        // For an empty query the field is still updated, the spinner stops, and false is returned,
        // leaving the current list as it is.
        if (searchQuery.isEmpty() || (searchQuery == "" && searchQuery.length() == 0)) {
            swipeRefreshLayout.setRefreshing(false);
            return false;
        } else {
            if (searchQuery != "" && searchQuery.length() > 0) {
                // The first character picks the endpoint: "#cats" goes to hashtag search with
                // every "#" removed, so "#cats" sends "cats" and "#a#b" sends "ab"; "ann" or
                // "@ann" goes to user search unchanged.
                if (searchQuery.substring(0, 1).equals("#")) {
                    searchUrl = "https://www.app.example/api/v1/hashtags/search";
                    searchType = "HASHTAGS";
                    if (isNetworkAvailable()) {
                        swipeRefreshLayout.setRefreshing(true);
                        // A new query restarts paging at 1 and shows the spinner until
                        // performTypedSearch's listener stops it.
                        page = 1;
                        searchQuery = searchQuery.replace("#", "");
                        performTypedSearch(searchQuery, searchUrl, searchType);
                    } else
                        showMessage("No internet connection");
                } else {
                    searchUrl = "https://www.app.example/api/v1/users/search";
                    searchType = "USERNAMES";
                    if (isNetworkAvailable()) {
                        swipeRefreshLayout.setRefreshing(true);
                        page = 1;
                        performTypedSearch(searchQuery, searchUrl, searchType);
                    } else
                        showMessage("No internet connection");
                }
            }

            // Returning true tells the SearchView the change was handled; offline it is still
            // true, after the message.
            return true;
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling; searching already
        // happens on each text change.
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Makes the host call onCreateOptionsMenu, which installs the SearchView and its listener.
        setHasOptionsMenu(true);

        // Creating a LinearLayoutManager and set it to RecyclerView

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        // Recent searches are read once per view creation and the helper is closed right after;
        // the SearchAdapter shows them until the first search response sets another adapter.
        SelnezoDbHelper recentHelper = new SelnezoDbHelper(getActivity());
        recentSearches = recentHelper.getAllItems();
        recentAdapter = new SearchAdapter(getActivity(), recentSearches);
        recyclerView.setAdapter(recentAdapter);
        recentHelper.close();

        // Attached once and kept across adapter swaps, so it handles taps on recent-search, user
        // and hashtag rows alike; it acts only on rows that contain both a username and a user_id
        // view.
        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        if (isNetworkAvailable()) {
                            Hashtag model;
                            TextView nameText = (TextView) view.findViewById(R.id.username);
                            TextView userId = (TextView) view.findViewById(R.id.user_id);
                            if (nameText != null && userId != null) {
                                String query = nameText.getText().toString();
                                String title = userId.getText().toString();
                                if (query != null) {
                                    // substring(0, 1) needs at least one character; a leading "#"
                                    // opens HashTagActivity with every "#" removed, and any other
                                    // text opens the profile with "@" removed.
                                    if (query.substring(0, 1).equals("#")) {
                                        Intent intent = new Intent(getActivity(), HashTagActivity.class);
                                        intent.putExtra("hashtag", query.replace("#", ""));
                                        getActivity().startActivity(intent);
                                    } else if (query != null) {
                                        int[] clickLocation = new int[2];
                                        view.getLocationOnScreen(clickLocation);
                                        // The point passed to openProfile is the row's horizontal
                                        // centre at its top edge on screen: a row at x 0 and 1080
                                        // wide gives x 540. The host activity must be a
                                        // SearchActivity for the cast.
                                        clickLocation[0] += view.getWidth() / 2;
                                        OtherUserProfile.openProfile(clickLocation, (SearchActivity) getActivity(), query.replace("@", ""));
                                        // Zero for both resources turns off the default activity
                                        // transition.
                                        getActivity().overridePendingTransition(0, 0);
                                    }

                                    // Builds the entry saved to recent searches: when title is
                                    // "hashtag" the second field is the first character, so
                                    // "#cats" gives ("#cats", "#", "hashtag", "0"); otherwise
                                    // title fills both middle fields.
                                    if (title.equals("hashtag")) {
                                        model = new Hashtag(query, query.substring(0, 1), "hashtag", "0");
                                    } else {
                                        model = new Hashtag(query, title, title, "0");
                                    }
                                    SelnezoDbHelper dbHelper = new SelnezoDbHelper(getActivity());

                                    // Move an already stored entry to the top by deleting and inserting it again
                                    Cursor cursor = dbHelper.queryByName(model);
                                    // The insert follows only a successful delete, so if the
                                    // delete fails the old row stays and nothing new is added.
                                    if (cursor.getCount() > 0) {
                                        boolean success = dbHelper.deleteByName(model.getName());
                                        if (success)
                                            dbHelper.insertItem(model);
                                    } else
                                        dbHelper.insertItem(model);
                                    cursor.close();
                                    dbHelper.close();
                                } else
                                    showMessage("No internet connection");
                            }
                        }
                    }
                })

        );

        // Replaces the list with a new empty one each time the view is created.
        users = new ArrayList<>();
    }
}
