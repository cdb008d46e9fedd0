/*
 * Runs a search screen that shows recent searches from a local store until the user types, then
 * queries a remote search service on each text change. A query starting with "#" goes to the
 * hashtag endpoint and any other text goes to the username endpoint. runSearch builds a GET
 * request with the query, the current user id and auth headers. Its response is routed by type to
 * showHashtagResults or showUserResults, which rebuild the list and swap the RecyclerView adapter.
 * Scrolling calls loadMore, which fetches further user pages through loadPage and appendUsers,
 * using the pageId cursor taken from the last item received. Both request paths tag their requests
 * "SEARCH", so a new keystroke or destroying the fragment cancels those still pending.
 */
package app.feed;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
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
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.snackbar.Snackbar;

import io.mi.ra.kee.ui.adapter.RecyclerItemClickListener;
import app.feed.adapter.EndlessScrollListener;
import app.feed.adapter.HashtagAdapter;
import app.feed.adapter.LoadMoreWrapperAdapter;
import app.feed.adapter.SearchAdapter;
import app.feed.adapter.UserSearchAdapter;
import app.model.Account;
import app.model.Hashtag;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.HashTagActivity;
import io.mi.ra.kee.ui.activity.OtherUserProfile;
import io.mi.ra.kee.ui.activity.SearchActivity;
import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.helper.RecentSearchDbHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchFragment extends Fragment implements SearchView.OnQueryTextListener, SwipeRefreshLayout.OnRefreshListener, LoadMoreWrapperAdapter.OnLoadMoreListener {

    /**
     * Holds "USERNAMES" or "HASHTAGS". onQueryTextChange sets it, and loadMore and loadPage read
     * it to choose which request to send and how to show its response.
     */
    String searchType = "USERNAMES";
    /**
     * resultCount is the total from the last response's "count", which appendUsers compares with
     * the adapter size. pageId is overwritten by each parsed item and sent as page_id for the next
     * page; runSearch resets it to 0.
     */
    private int resultCount = 0, pageId = 0;
    /**
     * Page counter. A new query sets it to 1, loadMore replaces it with the scroll listener's
     * page, loadPage increments it, and loadPage's error listener steps it back.
     */
    int page = 0;
    /**
     * Endpoint for the current search type. onQueryTextChange switches it, and loadMore appends
     * page_id to it.
     */
    private String url = "https://api.search.example/prod/search/username";

    private RecyclerView recyclerView;
    private UserSearchAdapter userAdapter;
    private HashtagAdapter hashtagAdapter;
    private SearchAdapter recentAdapter;
    /**
     * Created only by showUserResults, so it is null until the first user results arrive; this is
     * why showUserResults checks it before calling setLoading.
     */
    private LoadMoreWrapperAdapter loadMoreAdapter;

    private FrameLayout frameLayout;
    private Snackbar snackbar;
    private SwipeRefreshLayout refreshLayout;
    
    /**
     * users holds the first page of user results and is handed to each new adapter. pagedUsers is
     * a scratch list that appendUsers refills for every further page.
     */
    ArrayList<Account> users = new ArrayList<>(), pagedUsers = new ArrayList<>();;
    ArrayList<Hashtag> hashtags = new ArrayList<>();
    /**
     * Rows read from the local recent-search store, shown before any query is typed.
     */
    List<Hashtag> recentSearches = new ArrayList<>();

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    // shows the hashtag search results for the fixed categories
    private void showHashtagResults(org.json.JSONObject response){

        if(!response.getBoolean("error")){

            resultCount = response.getInt("count");
            // Category names are paired by index with the entries of the "hashtags" array. The
            // display name comes from this table, while value, colour and post count come from the
            // response.
            String[] mCategory = new String[]
                    {
                            "nature",
                            "love",
                            "inspiration",
                            "art",
                            "life",
                            "thoughts",
                            "relationship",
                            "adventure",
                            "memories",
                            "humour",
                            "mystery",
                            "fantasy",
                            "horror",
                            "prompt"
                    };
            if (response.getInt("success") == 1) {
                org.json.JSONArray hashtagArray = response.getJSONArray("hashtags");

                if(!hashtags.isEmpty()){
                    hashtags.clear();
                }
                // Reads exactly 14 entries, one per category. A shorter array makes getJSONObject
                // throw, and the exception reaches the catch in runSearch's listener, so the list
                // below is not rebuilt.
                for (int i = 0; i < 14; i++) {
                    org.json.JSONObject hashtagObj = hashtagArray.getJSONObject(i);
                    Hashtag hashtag = new Hashtag(mCategory[i],hashtagObj.optString("value"),hashtagObj.optString("color"));
                    hashtag.setPostsCount(hashtagObj.optString("posts_count"));
                    hashtags.add(hashtag);
                    pageId = hashtagObj.getInt("id");
                    pageId = hashtagObj.getInt("posts_count");
                    Log.d("pageid", String.valueOf(pageId));
                }

            }else{
                // A success value other than 1 empties the list, so the adapter built below shows
                // nothing.
                if(!hashtags.isEmpty()){
                    hashtags.clear();
                }
            }
        }

        // The adapter is replaced on every response rather than updated in place.
        hashtagAdapter = new HashtagAdapter(getActivity(), hashtags);
        recyclerView.setAdapter(hashtagAdapter);
        // Filters by the category names, not the response values. For example, typing "#lo"
        // arrives here as searchQuery "lo" and keeps only "love".
        List<Hashtag> filteredModelList = filterHashtags(hashtags, searchQuery, null);
        hashtagAdapter.updateAll(filteredModelList);
        recyclerView.scrollToPosition(0);
    }
    // shows the user search results
    private void showUserResults(org.json.JSONObject response){

        if(!response.getBoolean("error")){

            resultCount = response.getInt("count");
            // A zero count switches off loading on the previous wrapper before a new one replaces
            // it below.
            if (resultCount == 0 && loadMoreAdapter != null) {
                loadMoreAdapter.setLoading(false);
            }
            if (response.getInt("success") == 1) {
                org.json.JSONArray userArray = response.getJSONArray("users");

                if(!users.isEmpty()){
                    users.clear();
                }
                // Parses every returned user, leaving pageId at the "id" of the last one; loadMore
                // sends that value as page_id to fetch the following page.
                for (int i = 0; i < userArray.length(); i++) {
                    org.json.JSONObject userObj = userArray.getJSONObject(i);
                    Account postItem = new Account(userObj.optString("username"),userObj.getInt("user_id"),userObj.optString("photo"));
                    users.add(postItem);
                    pageId = userObj.getInt("id");
                    Log.d("pageid", String.valueOf(pageId));
                }

            }else{
                if(!users.isEmpty()){
                    users.clear();
                }
                if (loadMoreAdapter != null) {
                    loadMoreAdapter.setLoading(false);
                }
            }
        }


        // A new adapter and load-more wrapper are created for each first-page response, so paging
        // state from an earlier query is dropped. The wrapper gets this fragment as its load-more
        // listener.
        userAdapter = new UserSearchAdapter(getActivity(), users);
        loadMoreAdapter = new LoadMoreWrapperAdapter(getActivity(), userAdapter, this);
        recyclerView.setAdapter(loadMoreAdapter);
        // The list is filtered again on the client by the query and shown after the new adapter is
        // attached.
        showUsersDelayed(filterUsers(users, searchQuery));
    }

    /**
     * Matches each account name against the query as a case-insensitive substring and keeps input
     * order. An empty query keeps every item; a null query throws on toLowerCase.
     */
    private List<Account> filterUsers(List<Account> models, String query) {
        // Convert the whole quiery to lowercase case
        final String lowerCaseQuery = query.toLowerCase();

        final List<Account> filteredModelList = new ArrayList<>();
        for (Account model : models) {
            // convert each option to lowercase too
            final String title = model.getName().toLowerCase();

            // compare option to query
            if (title.contains(lowerCaseQuery)) {
                filteredModelList.add(model);
            }
        }
        return filteredModelList;
    }

    /**
     * Applies the same case-insensitive substring match as filterUsers to hashtag names.
     */
    private List<Hashtag> filterHashtags(List<Hashtag> models, String query,String b) {
        // Convert the whole quiery to lowercase case
        final String lowerCaseQuery = query.toLowerCase();

        final List<Hashtag> filteredModelList = new ArrayList<>();
        for (Hashtag model : models) {
            // convert each option to lowercase too
            final String title = model.getName().toLowerCase();
            // compare option to query
            if (title.contains(lowerCaseQuery)) {
                filteredModelList.add(model);
            }
        }
        return filteredModelList;
    }


    /**
     * True only when an active network exists and reports itself connected. Callers check it
     * before each request, so an offline user gets a message and no request is queued.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        return (netInfo != null && netInfo.isConnected());
    }

    /**
     * Last query typed or sent. The response handlers use it for filtering and loadMore uses it
     * for paging. runSearch stores it without the "#" for hashtag searches.
     */
    private String searchQuery;
    /**
     * Starts a first-page search: it adds the query as search[q] and the current user's id, resets
     * pageId, and queues a GET tagged "SEARCH". The type argument, captured by the listener,
     * decides whether the body is parsed as users or hashtags.
     */
    private void runSearch(String query,String url,String type){

        searchQuery = query;
        Uri baseUri = Uri.parse(url);
        Uri.Builder uriBuilder = baseUri.buildUpon();
        uriBuilder.appendQueryParameter("search[q]", query);
        uriBuilder.appendQueryParameter("primary_user_id", String.valueOf(MyApplication.getInstance().getHelper().getCurrentUser().getUserId()));
        // Cleared so that no cursor from an earlier result set is used before this response sets a
        // new one.
        pageId=0;
        Log.d("search_test", uriBuilder.toString());

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, uriBuilder.toString(), new Response.Listener<org.json.JSONObject>() {
            @Override
            public void onResponse(org.json.JSONObject response) {
                try {
                    Log.d("search_test", response.toString());
                    // A body with error true shows the server's message. Any exception while
                    // parsing is only printed, and the spinner is stopped afterwards in every
                    // case.
                    if(!response.getBoolean("error")){
                        switch(type){
                            case "USERNAMES":
                                showUserResults(response);
                                break;
                            case "HASHTAGS":
                                showHashtagResults(response);
                                break;
                        }

                    }else{
                        showMessage(response.getString("message"));
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                refreshLayout.setRefreshing(false);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                refreshLayout.setRefreshing(false);
                if(error != null){
                    // When a body is present, it is decoded as UTF-8 JSON with error and message
                    // fields. If decoding or parsing fails, nothing is shown.
                    NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        try {
                            String res = new String(error.networkResponse.data, "utf-8");
                            org.json.JSONObject errorObject = new org.json.JSONObject(res);
                            if(errorObject.getBoolean("error")){
                                showMessage(errorObject.getString("message"));
                            }
                        }catch (org.json.JSONException | UnsupportedEncodingException e) {

                        }

                    }
                    else{
                        // Without a body, the message is picked from the Volley error class; a
                        // class not listed here shows nothing.
                        if(error instanceof NetworkError) {
                            showMessage("Network issue");
                        } else if(error instanceof ServerError) {
                            showMessage("Something went wrong");
                        } else if(error instanceof AuthFailureError) {
                            showMessage("Authentication Failure");
                        } else if(error instanceof ParseError) {
                            showMessage("Something went wrong");
                        } else if(error instanceof NoConnectionError) {
                            showMessage("No internet connection");
                        } else if(error instanceof TimeoutError) {
                            showMessage("Timeout");
                        }
                    }
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getCurrentUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }
        };

        // Adding request to request queue
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                2,
                2.0f));

        // Under the policy above, Volley's first attempt times out after 5000 ms. Each of the 2
        // retries grows the timeout by a factor of 2.0 added on top: 5000, then 15000, then 45000
        // ms.
        MyApplication.getInstance().addToRequestQueue(jsonObjReq,"SEARCH");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu,MenuInflater inflater){
        inflater.inflate(R.menu.menu_search, menu);
        SearchView searchView = (SearchView) androidx.core.view.MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setQueryHint("Search users,#hashtags ");
        searchView.setFocusable(true);
        searchView.setIconifiedByDefault(false);
        searchView.requestFocus();

        searchView.setOnQueryTextListener(this);
    }

    @Override
    public boolean onQueryTextSubmit(String query){
        // Returning false leaves submit handling to the SearchView; searches run on text changes
        // instead.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query){

        // Cancels any pending search first, so only a response for the latest text arrives.
        MyApplication.getInstance().cancelPendingRequests("SEARCH");
        searchQuery = query;
        // An empty query stops the spinner and returns false, leaving the list as it was.
        if(query.isEmpty()||(query == "" ||query.length() == 0)){
            refreshLayout.setRefreshing(false);
            return false;

        }if(query != ""){
            if(query.length() > 0){

                // A leading "#" selects the hashtag endpoint. The query without "#" is what
                // runSearch stores and sends.
                if(query.substring(0, 1).equals("#")){
                    String hl = "#";
                    url = "https://api.search.example/prod/search/hashtags";
                    searchType = "HASHTAGS";
                    if(isNetworkAvailable()){
                        refreshLayout.setRefreshing(true);
                        page = 1;
                        // replace removes every "#", not only the first: "#a#b" becomes "ab".
                        query = query.replace(hl,"");

                        runSearch(query,url,searchType);

                    }else{
                        showMessage("No internet connection");
                    }


                }else {
                    url = "https://api.search.example/prod/search/username";

                    searchType = "USERNAMES";

                    if(isNetworkAvailable()){
                        refreshLayout.setRefreshing(true);
                        page = 1;

                        runSearch(query,url,searchType);

                    }else{
                        showMessage("No internet connection");
                    }
                }
            }
        }

        // Returning true marks the change as handled by this listener.
        return true;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // Without this call, onCreateOptionsMenu is never invoked and the search field does not
        // appear.
        setHasOptionsMenu(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity() );
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);
        // The scroll listener's page number goes to loadMore. The listener stays attached
        // whichever adapter is set later.
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int currentPage, int totalItemCount) {
                loadMore(currentPage);
            }
        });
        // The helper is closed once the rows are loaded into recentSearches.
        RecentSearchDbHelper dbHelper = new RecentSearchDbHelper(getActivity());
        recentSearches = dbHelper.loadAll();
        recentAdapter = new SearchAdapter(getActivity(), recentSearches);
        recyclerView.setAdapter(recentAdapter);
        dbHelper.close();

        // Rows are told apart by the text of their username and user_id views. A username starting
        // with "#" opens the hashtag screen with every "#" removed; any other opens the profile
        // for the name without "@".
        recyclerView.addOnItemTouchListener( new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                if(isNetworkAvailable()){

                TextView view1 = (TextView) view.findViewById(R.id.username);
                TextView view2 = (TextView) view.findViewById(R.id.user_id);

                if ((view1 != null) && (view2 != null)) {

                    String text1 = view1.getText().toString();
                    String text2 = view2.getText().toString();

                    if( text1 != null) {

                        int[] loc = new int[2];
                      

                        // An empty username text makes substring throw here.
                        if (text1.substring(0, 1).equals("#")) {
                            // open hashtag page
                            Intent intent = new Intent(getActivity(), HashTagActivity.class);
                            intent.putExtra("hashtag", text1.replace("#",""));
                            getActivity().startActivity(intent);
                        } else if ( text1!= null) {
                            view.getLocationOnScreen(loc);
                            // The row's screen position, moved to its horizontal centre, becomes
                            // the profile screen's start point. For example, a row at x=0 with
                            // width 1080 gives 540.
                            loc[0] += view.getWidth() / 2;
                            OtherUserProfile.start(loc, (SearchActivity) getActivity(), text1.replace("@",""));
                            // Passing 0 for both resources turns off the default activity
                            // transition.
                            getActivity().overridePendingTransition(0, 0);
                        }

                        Hashtag hashtag;

                        // A user_id text of "hashtag" marks a hashtag row. Its entry gets the
                        // leading character and "hashtag" as second and third arguments; user rows
                        // get their user_id text for both.
                        if(text2.equals("hashtag")){
                            hashtag = new Hashtag(text1,text1.substring(0, 1),"hashtag","0");

                        }else{
                            hashtag = new Hashtag(text1,text2,text2,"0");
                        }

                        RecentSearchDbHelper itemHelper = new RecentSearchDbHelper(getActivity());
                        Cursor recentHashtags = itemHelper.queryByName(hashtag);

                        // store the entry once; an existing entry is replaced only if its removal succeeded
                        if ((recentHashtags.getCount() <= 0) || itemHelper.deleteByName(hashtag.getName())){
                            // The recent-search store is updated on every tap, after the new
                            // screen has been started.
                            itemHelper.insert(hashtag);
                        }

                        recentHashtags.close();
                        itemHelper.close();
                    }
                    else{
                        showMessage("No internet connection");
                    }

                }
            }
            }
        }));
        // Resets the user list to a new empty object, which showUserResults later fills and passes
        // to each adapter.
        users = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_search, container, false);
        recyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);
        frameLayout = (FrameLayout) v.findViewById(R.id.frame_layout);
        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.post(
                new Runnable() {
                    @Override
                    public void run() {
                    }
                }
        );
        refreshLayout.setColorSchemeResources(R.color.style_color_primary);
        // Disabling the gesture keeps onRefresh from being reached by the user.
        refreshLayout.setEnabled(false);
        return v;

    }

    @Override
    public void onRefresh() {
    }

    /**
     * Called by the scroll listener. Page 0 repeats the first-page search; any other page requests
     * the items after pageId. For example, if the last user had id 57, the request goes to
     * url?page_id=57 plus the search parameters.
     */
    public void loadMore(int page) {
        this.page = page;
        if(isNetworkAvailable()) {
            if(this.page == 0 ){
                runSearch(searchQuery, url, searchType);
            }else{
                loadPage(searchQuery, url+"?page_id="+pageId);
            }
            Log.d("search_load_more", url +"?page_id="+pageId);

        }else{
            showMessage("No internet connection");
        }

    }

    /**
     * Handles a further page. It parses the users into pagedUsers, moves pageId to the last id and
     * appends them to the adapter. It then sets the adapter to users filtered by the query.
     */
    public void appendUsers(org.json.JSONObject response){

        if(!response.getBoolean("error")){
            resultCount = response.getInt("count");
            // A zero count switches loading off; the checks below set it again from the adapter
            // size.
            if (resultCount == 0) {
                loadMoreAdapter.setLoading(false);
            }
            if (response.getInt("success") == 1) {
                org.json.JSONArray userArray = response.getJSONArray("users");
                if(!pagedUsers.isEmpty()){
                    pagedUsers.clear();
                }

                for (int i = 0; i < userArray.length(); i++) {
                    org.json.JSONObject userObj = userArray.getJSONObject(i);
                    Account postItem = new Account(userObj.optString("username"),userObj.getInt("user_id"),userObj.optString("photo"));
                    pagedUsers.add(postItem);
                    pageId = userObj.getInt("id");
                    Log.d("pageid", String.valueOf(pageId));
                }
                userAdapter.appendItems(pagedUsers);

                List<Account> filteredModelList = filterUsers(users, searchQuery);
                userAdapter.updateItems(filteredModelList);

                // Loading stays on only while fewer items are shown than the reported total. For
                // example, 40 shown of a count of 45 keeps it on, and 45 turns it off.
                if (userAdapter.getItemCount() < resultCount) {
                    loadMoreAdapter.setLoading(true);
                } else {
                    loadMoreAdapter.setLoading(false);
                }
            }else{
                loadMoreAdapter.setLoading(false);

            }

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MyApplication.getInstance().cancelPendingRequests("SEARCH");
    }

    @Override
    public void onLoadMore() {

    }

    /**
     * Requests a further page. It increments page first so the error listener can step it back.
     */
    private void loadPage(String query, String url) {
        page++;
        searchQuery = query;

        Uri baseUri = Uri.parse(url);
        Uri.Builder uriBuilder = baseUri.buildUpon();

        uriBuilder.appendQueryParameter("search[q]", query);
        uriBuilder.appendQueryParameter("primary_user_id", String.valueOf(MyApplication.getInstance().getHelper().getCurrentUser().getUserId()));

        Log.d("search_test_load", uriBuilder.toString());
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,uriBuilder.toString(), new Response.Listener<org.json.JSONObject>() {
            @Override
            public void onResponse(org.json.JSONObject response) {
                refreshLayout.setRefreshing(false);

                Log.d("search_test_load", response.toString());
                try {
                    if(!response.getBoolean("error")){

                        // Only a USERNAMES response is appended. For any other type, the response
                        // is checked for an error message and otherwise discarded.
                        switch(searchType){
                            case "USERNAMES":
                                appendUsers(response);
                                break;
                            case "SEARCH":
                                break;
                        }
                    }else{
                        showMessage(response.getString("message"));
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                refreshLayout.setRefreshing(false);

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                refreshLayout.setRefreshing(false);
                // Undoes the increment made at the start, never going below 0.
                if(page != 0){
                    page = page-1;
                }
                if(error != null){
                    NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        try {
                            String res = new String(error.networkResponse.data, "utf-8");
                            org.json.JSONObject errorObject = new org.json.JSONObject(res);
                            if(errorObject.getBoolean("error")){
                                showMessage(errorObject.getString("message"));
                            }
                        }catch (org.json.JSONException | UnsupportedEncodingException e) {

                        }

                    }
                    else{
                        if(error instanceof NetworkError) {
                            showMessage("Network issue");
                        } else if(error instanceof ServerError) {
                            showMessage("Something went wrong");
                        } else if(error instanceof AuthFailureError) {
                            showMessage("Authentication Failure");
                        } else if(error instanceof ParseError) {
                            showMessage("Something went wrong");
                        } else if(error instanceof NoConnectionError) {
                            showMessage("No internet connection");
                        } else if(error instanceof TimeoutError) {
                            showMessage("Timeout");
                        }
                    }
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getCurrentUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }
        };

        // Adding request to request queue
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                2,
                2.0f));
        // Turns off Volley's response cache, so every page request goes to the network.
        jsonObjReq.setShouldCache(false);

        MyApplication.getInstance().addToRequestQueue(jsonObjReq,"SEARCH");
    }

    /**
     * The Handler uses the calling thread's Looper, which is the main thread for Volley callbacks.
     * The runnable reads userAdapter when it runs 100 ms later, so an adapter set in the meantime
     * receives this list.
     */
    public void showUsersDelayed(final List<Account> filteredModelList) {
        // updates the list after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                userAdapter.updateItems(filteredModelList);
                recyclerView.scrollToPosition(0);
            }
        }, 100L);
    }

    /**
     * Shows a long Snackbar anchored to the frame layout. The field keeps only the most recent
     * one.
     */
    public void showMessage(String s){
        snackbar = Snackbar.make(frameLayout, s, Snackbar.LENGTH_LONG);
        snackbar.show();
    }


}
