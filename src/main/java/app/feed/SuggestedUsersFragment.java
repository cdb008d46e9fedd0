/*
 * Shows a scrolling list of suggested accounts and lets the user follow or unfollow them, using
 * Volley JSON requests that carry the current user's id and two auth headers. onCreateView sets up
 * the RecyclerView, starts the first load through loadSuggestedUsers, and attaches an
 * EndlessScrollListener whose onLoadMore calls loadNextPage with the id of the last parsed user as
 * a cursor. Both loaders pass responses to parseUsers, which builds Account objects and moves
 * lastUserId. The first load creates the adapter and later pages append to it, so paging can only
 * add rows after a successful first load. follow and unfollow post to their own endpoints under a
 * shared "FOLLOW" queue key, and every user-facing error text goes through showMessage to the
 * host's ResultListener.
 */
package app.feed;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.feed.adapter.EndlessScrollListener;
import app.feed.adapter.UsersListAdapter;
import app.model.Account;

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

import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.helper.ResultListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SuggestedUsersFragment extends Fragment {
    private RecyclerView friendsList;
    private UsersListAdapter adapter;
    /**
     * Set in onAttach only when the host context implements ResultListener; it stays null
     * otherwise, and showMessage then drops every message.
     */
    ResultListener callback;
    /**
     * Shared by sendFollowRequest and sendUnfollowRequest and rebuilt on each call, so it only
     * ever holds the body of the latest follow or unfollow.
     */
    private JSONObject requestBody;
    private Button friendsButton;
    private ProgressBar progressBar;
    EndlessScrollListener scrollListener;
    private String suggestedUsersUrl;
    /**
     * Holds only the most recently built request, because every loader and follow call overwrites
     * it; cancellation works by tag or queue key, not through this field.
     */
    private JsonObjectRequest request;
    /**
     * onCreateView sets this to null, and with null parseUsers filters nothing; a list assigned
     * here would drop matching ids from each parsed page.
     */
    private ArrayList<Integer> blockedUserIds;

    /**
     * page is raised before each next-page request and lowered again when that request fails, but
     * no URL uses it. lastUserId is the paging cursor: it is 0 until the first response is parsed,
     * then holds the id of the last entry in the latest page.
     */
    private int page = 1, lastUserId = 0;

    private ImageView fbImage;

    /**
     * Returns false while the fragment is detached, since there is no Activity to get the
     * ConnectivityManager from. Otherwise it returns true only if an active network exists and
     * reports itself connected. Every request starter checks it first.
     */
    private boolean isNetworkAvailable() {
        if (getActivity() != null) {
            ConnectivityManager cm =
                    (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnected();
        }
        return false;
    }

    public static SuggestedUsersFragment newInstance() {
        return new SuggestedUsersFragment();
    }

    /**
     * Turns one response into Accounts. Returns an empty list when "error" is true or "success" is
     * not 1, and never returns null. It throws JSONException when "error", "success", "users" or
     * an entry's "user_id" is missing, and both loaders catch that.
     */
    private List<Account> parseUsers(JSONObject jsonObject) throws JSONException {
        List<Account> data = new ArrayList<>();
        Log.d("suggested_users", jsonObject.toString());
        if (!jsonObject.getBoolean("error")) {
            // With "error" false but "success" other than 1, the result is an empty list and no
            // message is shown.
            if (jsonObject.getInt("success") == 1) {
                JSONArray users = jsonObject.getJSONArray("users");

                for (int i = 0; i < users.length(); i++) {
                    JSONObject object = users.getJSONObject(i);
                    Account user = new Account(object.optString("username"),
                            object.getInt("user_id"),
                            object.optString("photo"));
                    // The entry's "is_following" value is stored through setAge and its "count"
                    // string through setOccupation, so code reading those Account fields gets
                    // these two values.
                    user.setAge(object.getInt("is_following"));
                    user.setOccupation(object.optString("count"));

                    // The blocked check uses optInt with a default of 0, while the cursor update
                    // below uses getInt. Blocked users are left out of the list but still move the
                    // cursor, because that update runs for every entry: ids 10, 11 and 12 with 12
                    // blocked return 10 and 11 and leave lastUserId at 12.
                    if (blockedUserIds != null && blockedUserIds.contains(object.optInt
                            ("user_id", 0))) {
                        Log.d("pod_list_blocked_user", "Blocked user ID: " + object.optInt("user_id",
                                0));
                    } else {
                        data.add(user);
                    }

                    // the last listed user's id is the cursor for the next page
                    lastUserId = object.getInt("user_id");
                }
            }
        } else {

            showMessage(jsonObject.getString("message"));

        }
        return data;
    }

    /**
     * Loads the first page. On success it builds a fresh adapter for the RecyclerView, which is
     * the only place the adapter is assigned. Failures show a message and leave the list as it
     * was.
     */
    private void loadSuggestedUsers(String suggestedUserUrl) {

        Uri.Builder builder = Uri.parse(suggestedUserUrl).buildUpon();
        // The signed-in user's id goes in as a query parameter; for user 7 the URL gains
        // primary_user_id=7.
        builder.appendQueryParameter("primary_user_id", String.valueOf(MyApplication.getInstance().getHelper().getUser().getUserId()));

        request = new JsonObjectRequest
                (Request.Method.GET, builder.toString(), new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("suggested_test", response.toString());
                        try {
                            // The progress bar is hidden before parsing so it disappears even when
                            // parseUsers throws.
                            progressBar.setVisibility(View.GONE);
                            List<Account> users = parseUsers(response);
                            if (users != null) {
                                // Because parseUsers never returns null, any successful parse
                                // replaces the adapter, even with an empty list. The adapter
                                // receives this fragment as its third argument.
                                adapter = new UsersListAdapter(getActivity(), users, SuggestedUsersFragment.this);
                                friendsList.setAdapter(adapter);
                            }
                        } catch (Exception e) {
                            // JSON errors from parseUsers end up here and are only logged; the
                            // list keeps whatever adapter it had before.
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressBar.setVisibility(View.GONE);
                        if (error != null) {
                            // When the server answered, its body is decoded as UTF-8 and its
                            // "message" is shown if "error" is true. A body that is not JSON, or
                            // one without those keys, is dropped without any message.
                            if (error.networkResponse != null) {
                                try {
                                    String body = new String(error.networkResponse.data, "utf-8");
                                    JSONObject jsonObject = new JSONObject(body);
                                    if (jsonObject.getBoolean("error")) {
                                        showMessage(jsonObject.getString("message"));
                                    }
                                } catch (JSONException | UnsupportedEncodingException e) {
                                }
                            } else {
                                // The branch order matters: in Volley, NoConnectionError extends
                                // NetworkError, so it is matched by this first test and shown as
                                // "Network issue". Error types that match no branch show nothing.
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
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                params.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return params;
            }
        };

        // Allows a 5000 ms first timeout, 2 retries and a backoff multiplier of 2. Each retry adds
        // the current timeout times 2, so the attempts wait 5000, 15000 and 45000 ms, which is up
        // to three tries.
        request.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                2,
                2.0F));

        // Tagging the request with this fragment lets onDestroy cancel it through
        // cancelPendingRequests(this).
        request.setTag(this);
        MyApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * Fetches the next page from a URL that already holds the page_id cursor and appends the
     * results to the existing adapter.
     */
    private void loadNextPage(String suggestedU) {
        // The counter is raised before sending and rolled back in the error listener below, so a
        // failed load leaves it where it was.
        page += 1;
        Uri.Builder builder = Uri.parse(suggestedU).buildUpon();
        builder.appendQueryParameter("primary_user_id", String.valueOf(MyApplication.getInstance().getHelper().getUser().getUserId()));

        // The progress bar is shown here for paged loads; for the first load, onCreateView shows
        // it before calling loadSuggestedUsers.
        progressBar.setVisibility(View.VISIBLE);

        request = new JsonObjectRequest
                (Request.Method.GET, builder.toString(), new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        progressBar.setVisibility(View.GONE);

                        Log.d("suggested_test", response.toString());
                        try {
                            List<Account> users = parseUsers(response);
                            // This needs the adapter from a successful first load. If it is still
                            // null, the call throws, the catch below logs it, and page is not
                            // rolled back because the error listener does not run.
                            adapter.addUsers(users);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressBar.setVisibility(View.GONE);
                        // Undoes the increment made before sending; the check keeps the counter
                        // from going below zero.
                        if (page > 0)
                            page--;
                        if (error != null) {
                            if (error.networkResponse != null) {
                                try {
                                    String body = new String(error.networkResponse.data, "utf-8");
                                    JSONObject jsonObject = new JSONObject(body);
                                    if (jsonObject.getBoolean("error")) {
                                        showMessage(jsonObject.getString("message"));
                                    }
                                } catch (JSONException | UnsupportedEncodingException e) {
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
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                params.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                2,
                2.0F));
        // Paged responses bypass Volley's cache. The first load keeps Volley's default caching
        // because it never calls setShouldCache.
        request.setShouldCache(false);

        request.setTag(this);
        MyApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * Posts a follow of user_id by the signed-in user. A response with "error" false and "success"
     * 1 shows nothing; any other outcome shows a message.
     */
    private void sendFollowRequest(String url, final String user_id) {

        try {
            // The body is built as text with user_id in quotes, so the id is sent as a JSON
            // string: user_id "15" from user 7 gives
            // {"secondary_user_id":"15","primary_user_id":7}.
            requestBody = new JSONObject("{\"secondary_user_id\": \"" + user_id + "\", \"primary_user_id\": "
                    + MyApplication.getInstance().getHelper().getUser().getUserId() + " }");
        } catch (JSONException e) {
            Log.d("follow_test", e.toString());
        }

        Log.d("follow_test", requestBody.toString());

        request = new JsonObjectRequest
                (Request.Method.POST, url, requestBody, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("follow_test", response.toString());
                        try {

                            // "error" true shows the server's message, and "error" false with
                            // "success" other than 1 shows a generic one. Missing keys throw, and
                            // the catch below only logs them.
                            if (!response.getBoolean("error")) {
                                if (response.getInt("success") != 1) {
                                    showMessage("Something went wrong");
                                }
                            } else {
                                showMessage(response.getString("message"));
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
                                    String body = new String(error.networkResponse.data, "utf-8");
                                    JSONObject jsonObject = new JSONObject(body);
                                    if (jsonObject.getBoolean("error")) {
                                        showMessage(jsonObject.getString("message"));
                                    }
                                } catch (JSONException | UnsupportedEncodingException e) {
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
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                params.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return params;
            }
        };

        // Zero retries with a multiplier of 1 means a single attempt with a 5000 ms timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                0,
                1.0F));
        request.setShouldCache(false);

        // Queued under the "FOLLOW" key, the same key that follow and unfollow cancel before
        // sending their own request.
        MyApplication.getInstance().addToRequestQueue(request, "FOLLOW");
    }


    /**
     * Works like sendFollowRequest but posts an unfollow and writes user_id into the body
     * differently. It also retries on failure.
     */
    private void sendUnfollowRequest(String url, final String user_id) {

        try {
            // Here user_id is written without quotes, so a numeric id is sent as a JSON number:
            // user_id "15" from user 7 gives {"secondary_user_id":15,"primary_user_id":7}.
            requestBody = new JSONObject("{\"secondary_user_id\": " + user_id + ", \"primary_user_id\": "
                    + MyApplication.getInstance().getHelper().getUser().getUserId() + " }");
        } catch (JSONException e) {
            Log.d("unfollow_test", e.toString());
        }

        Log.d("unfollow_test", requestBody.toString());

        request = new JsonObjectRequest
                (Request.Method.POST, url, requestBody, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("unfollow_test", response.toString());
                        try {

                            if (!response.getBoolean("error")) {
                                if (response.getInt("success") != 1) {
                                    showMessage("Something went wrong");
                                }
                            } else {
                                showMessage(response.getString("message"));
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
                                    String body = new String(error.networkResponse.data, "utf-8");
                                    JSONObject jsonObject = new JSONObject(body);
                                    if (jsonObject.getBoolean("error")) {
                                        showMessage(jsonObject.getString("message"));
                                    }
                                } catch (JSONException | UnsupportedEncodingException e) {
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
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                params.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return params;
            }
        };

        // Unlike follow, unfollow retries twice with backoff 2, so it can wait 5000, 15000 and
        // 45000 ms before giving up.
        request.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                2,
                2.0F));
        request.setShouldCache(false);

        MyApplication.getInstance().addToRequestQueue(request, "FOLLOW");
    }

    /**
     * Sends a follow only when a network is available. It first cancels anything pending under
     * "FOLLOW", so a follow and an unfollow queued close together do not both stay pending.
     * Offline, it only shows a message.
     */
    public void follow(String user_id) {

        Map<String, String> notification = new HashMap<>();
        notification.put("Action", "Follow");

        if (isNetworkAvailable()) {
            MyApplication.getInstance().cancelPendingRequests("FOLLOW");
            sendFollowRequest("https://api.example/prod/follow", user_id);
        } else {
            showMessage("No internet connection");
        }
    }


    /**
     * Same flow as follow, but sends an unfollow. Because both share the "FOLLOW" key, starting
     * one cancels a pending request of the other.
     */
    public void unfollow(String user_id) {

        if (isNetworkAvailable()) {
            MyApplication.getInstance().cancelPendingRequests("FOLLOW");
            sendUnfollowRequest("https://api.example/prod/unfollow", user_id);
        } else {
            showMessage("No internet connection");
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            callback = (ResultListener) context;
        } catch (ClassCastException e) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View rootView = inflater.inflate(io.mi.ra.kee.R.layout.fragment_facebook, container, false);
        friendsList = rootView.findViewById(io.mi.ra.kee.R.id.friendsList);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        progressBar = rootView.findViewById(io.mi.ra.kee.R.id.progressBar);

        ImageView itemNotFoundImage = rootView.findViewById(io.mi.ra.kee.R.id.item_not_found_image);
        TextView itemNotFoundText = rootView.findViewById(io.mi.ra.kee.R.id.item_not_found_text);
        RelativeLayout itemNotFoundLayout = rootView.findViewById(io.mi.ra.kee.R.id.item_not_found_layout);

        fbImage = rootView.findViewById(io.mi.ra.kee.R.id.fb_image);
        friendsButton = rootView.findViewById(io.mi.ra.kee.R.id.fb_friends_button);


        friendsList.setLayoutManager(linearLayoutManager);
        fbImage.setVisibility(View.GONE);
        friendsButton.setVisibility(View.GONE);
        suggestedUsersUrl = "https://api.example/prod/suggested-users";
        // With null, parseUsers keeps every returned user.
        blockedUserIds = null;


        // The first load starts only when online. Offline, the progress bar is hidden and the list
        // stays empty until a later scroll triggers onLoadMore.
        if (isNetworkAvailable()) {
            progressBar.setVisibility(View.VISIBLE);
            loadSuggestedUsers(suggestedUsersUrl);
        } else {
            progressBar.setVisibility(View.GONE);
            showMessage("No internet connection");
        }

        // The listener's own page parameter shadows the field and is not passed on. Paging relies
        // only on lastUserId, which is read when onLoadMore fires, so a scroll that happens before
        // any response still sends page_id=0.
        scrollListener = new EndlessScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (isNetworkAvailable()) {
                    // With lastUserId 42 and user 7, loadNextPage's builder appends to this query,
                    // giving page_id=42&primary_user_id=7.
                    loadNextPage(suggestedUsersUrl + "?page_id=" + lastUserId);
                } else {
                    showMessage("No internet connection");
                }
            }
        };

        friendsList.addOnScrollListener(scrollListener);

        return rootView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        MyApplication.getInstance().cancelPendingRequests(this);
    }

    /**
     * The single exit for user-facing messages. It forwards to the host's ResultListener when one
     * was attached and drops the message otherwise.
     */
    public void showMessage(String message) {
        if (callback != null) {
            callback.onResult(message);
        }
    }
}
