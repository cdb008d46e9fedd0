/*
 * Shows the user's friends from Facebook in a paged RecyclerView, links a Facebook account to the
 * backend, and sends follow and unfollow requests. When the stored Facebook-connect flag is "1",
 * the view loads friends at once. Otherwise the connect button starts a Facebook login and posts
 * its token to the backend, and a successful reply sets the flag and loads the list. The first
 * page fills a new UserListAdapter, and later pages are appended from scrolling or from the
 * adapter's load-more callback, with the shared page counter choosing each URL. Every backend call
 * is a Volley JSON request with the same auth headers and similar error handling, and every
 * message goes to the host activity through showError.
 */
package io.selnezo.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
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
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.adapter.EndlessScrollListener;
import io.mi.ra.kee.ui.adapter.LoadingAdapter;
import io.mi.ra.kee.ui.adapter.UserListAdapter;
import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.helper.ValueCallback;
import io.mi.ra.kee.ui.model.User;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the adapter's load-more callback, which is how the UserListAdapter built in
 * loadFriends, given this fragment, asks for the next page.
 */
public class FacebookFriendsFragment extends Fragment implements LoadingAdapter.OnLoadMoreListener {

    /**
     * Set to the host activity in onAttach. It stays null when the activity does not implement
     * ValueCallback, and then showError drops every message.
     */
    ValueCallback listener;

    private RecyclerView friendsList;
    private UserListAdapter adapter;
    private ProgressBar progressBar;

    /**
     * Holds only the most recently built Volley request, because each load, page, follow or
     * unfollow call overwrites it.
     */
    private JsonObjectRequest currentRequest;
    private Button connectButton;
    private ImageView notFoundImage;
    private TextView notFoundText;
    private RelativeLayout notFoundLayout;
    /**
     * Receives the Facebook login result that onActivityResult forwards. It is created in
     * onCreateView before the connect button can start a login.
     */
    private CallbackManager callbackManager;
    private ImageView fbImage;
    /**
     * Filled from the login result in the Graph callback just before postFacebookConnect reads it
     * to build the request body.
     */
    private String accessToken;
    private JSONObject tokenParams;
    /**
     * Base friends endpoint. The first load uses it as is, and page requests add "?page=" and the
     * counter.
     */
    private String friendsUrl;

    /**
     * Number of the next page to request. It rises when a page request is sent and falls back when
     * that request fails, and it never goes below zero.
     */
    private int page = 1;
    EndlessScrollListener scrollListener;

    public FacebookFriendsFragment() {

    }

    /**
     * Takes no arguments and sets no Bundle; all state is built in onCreateView.
     */
    public static FacebookFriendsFragment newInstance() {
        FacebookFriendsFragment fragment = new FacebookFriendsFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Initialises the Facebook SDK before the CallbackManager and LoginManager calls below use
        // it.
        FacebookSdk.sdkInitialize(getActivity());
        View view = inflater.inflate(R.layout.fragment_facebook, container, false);

        friendsList = (RecyclerView) view.findViewById(R.id.friendsList);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        notFoundImage = (ImageView) view.findViewById(R.id.item_not_found_image);
        notFoundText = (TextView) view.findViewById(R.id.item_not_found_text);
        notFoundLayout = (RelativeLayout) view.findViewById(R.id.item_not_found_layout);
        fbImage = (ImageView) view.findViewById(R.id.fb_image);
        connectButton = (Button) view.findViewById(R.id.fb_friends_button);

        friendsList.setLayoutManager(layoutManager);

        callbackManager = CallbackManager.Factory.create();
        // Clears any earlier Facebook session, so a tap on the connect button begins a new login
        // instead of reusing a cached one.
        LoginManager.getInstance().logOut();

        // Built once per view. The first friends load and every page request start from this
        // string.
        friendsUrl = "https://www.social.example/api/v1/user/facebook_friends".replace("_ID_", String.valueOf(MyApplication.getInstance().getHelper().getUser().getUserId()));

        scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (isNetworkAvailable()) {
                    // Ignores the listener's own page argument and reads the fragment's counter,
                    // so scrolling and the adapter's onLoadMore share one page sequence.
                    loadNextPage(friendsUrl + "?page=" + FacebookFriendsFragment.this.page);
                } else {
                    showError("No internet connection");
                }
            }
        };
        friendsList.addOnScrollListener(scrollListener);

        // Only an exact "1" counts as connected. Null or any other value leaves the connect button
        // and Facebook image showing, and nothing loads until a login and connect succeed.
        if (MyApplication.getInstance().getHelper().getFacebookConnect() != null) {
            if (MyApplication.getInstance().getHelper().getFacebookConnect().equals("1")) {
                loadFriends(friendsUrl);
                connectButton.setVisibility(View.GONE);
                fbImage.setVisibility(View.GONE);
            }
        }

        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the Facebook login and the token post that follows need the network, so the
                // check comes before the login starts.
                if (isNetworkAvailable()) {
                    loginWithFacebook();
                } else {
                    showError("No internet connection");
                }
            }
        });

        return view;
    }

    /**
     * Returns false when the fragment has no activity to get the ConnectivityManager from, and
     * also when there is no active network or it is not connected.
     */
    private boolean isNetworkAvailable() {
        if (getActivity() != null) {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        } else {
            return false;
        }
    }

    /**
     * Links the Facebook account by posting accessToken to the backend. It needs accessToken to be
     * set first, and the Graph callback in loginWithFacebook does that right before calling it.
     */
    private void postFacebookConnect() {
        try {
            // The body is a JSON object with the single field access_token. If parsing throws,
            // tokenParams keeps its previous value, which is null on the first call.
            tokenParams = new JSONObject("{\"access_token\":" + "\"" + accessToken + "\"" + "}");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest friendsRequest = new JsonObjectRequest(Request.Method.POST, "https://www.social.example/api/v1/user/new_facebook_connect",
                tokenParams,

                new Response.Listener<JSONObject>() {

                    public void onResponse(JSONObject response) {
                        try {

                            // Reads the reply as the backend returns it: a boolean error, a
                            // success value given as a string where "1" means linked, and a
                            // message to show when error is true.
                            if (!response.getBoolean("error")) {
                                if (Integer.parseInt(response.getString("success")) == 1) {
                                    // Stores the flag that onCreateView checks, so later views
                                    // load friends directly without showing the connect button.
                                    MyApplication.getInstance().getHelper().setFacebookConnect("1");
                                    loadFriends(friendsUrl);
                                    connectButton.setVisibility(View.GONE);
                                    fbImage.setVisibility(View.GONE);
                                } else {
                                    showError("There was some error");
                                }
                            } else {
                                showError(response.getString("message"));
                            }

                        } catch (JSONException e) {
                            showError("Something went wrong");
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error == null) {
                            return;
                        }

                        // When the server sent a body, its JSON message is shown only if error is
                        // true. A body that is not UTF-8 JSON is ignored, and no message appears.
                        if (error.networkResponse != null) {
                            try {
                                String responseBody = new String(error.networkResponse.data, "utf-8");
                                JSONObject jsonObject = new JSONObject(responseBody);
                                if (jsonObject.getBoolean("error")) {
                                    showError(jsonObject.getString("message"));
                                }
                            } catch (JSONException e) {
                            } catch (UnsupportedEncodingException errorr) {
                            }
                        } else {
                            // When there is no body, the Volley error subclass picks a fixed
                            // message. A subclass not in this chain shows nothing.
                            if (error instanceof NetworkError) {
                                showError("Network issue");
                            } else if (error instanceof ServerError) {
                                showError("Something went wrong");
                            } else if (error instanceof AuthFailureError) {
                                showError("Authentication Failure");
                            } else if (error instanceof ParseError) {
                                showError("Something went wrong");
                            } else if (error instanceof NoConnectionError) {
                                showError("No internet connection");
                            } else if (error instanceof TimeoutError) {
                                showError("Timeout");
                            }
                        }
                    }
                }
        )

        {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();

                // Each request here sends these same two headers, taken from the stored user's
                // auth token and the helper's auth API value. Volley reads them when it sends, not
                // when the request is built.
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());

                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                params.put("access_token", accessToken);
                return params;
            }
        };
        // Waits 5000 ms, then retries up to twice, and each retry's timeout grows by the
        // multiplier: 5000 + 5000×2 = 15000 ms, then 15000 + 15000×2 = 45000 ms, so there are at
        // most three attempts.
        friendsRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2));
        friendsRequest.setShouldCache(false);
        // The fragment is the same tag that onDestroy passes to cancelPendingRequests.
        friendsRequest.setTag(this);
        MyApplication.getInstance().addToRequestQueue(friendsRequest);
    }

    /**
     * Loads the first page from the given URL into a new adapter. Calling it again replaces the
     * list instead of appending to it.
     */
    private void loadFriends(String url) {
        setEmptyState(View.GONE);
        // The spinner shows only for this first load. Both the success and the error listener hide
        // it.
        progressBar.setVisibility(View.VISIBLE);
        //get request
        currentRequest = new JsonObjectRequest(Request.Method.GET, url,

                new Response.Listener<JSONObject>() {

                    public void onResponse(JSONObject response) {
                        try {
                            progressBar.setVisibility(View.GONE);
                            // parseFriends returns an empty list both when there are no friends
                            // and when the server reports an error. An error reply therefore shows
                            // its own message and then the invite text as well.
                            List<User> users = parseFriends(response);
                            if (users.size() == 0) {
                                setEmptyState(View.VISIBLE);
                                notFoundText.setText("Oops, your friends are not on Versely. Invite them!");
                            }
                            if (users != null) {
                                // The adapter gets this fragment as its load-more listener, and
                                // loadNextPage later appends into this same adapter.
                                adapter = new UserListAdapter(getActivity(), users, FacebookFriendsFragment.this);
                                friendsList.setAdapter(adapter);
                            }

                        } catch (Exception e) {
                            // Parse failures such as a missing field or a non-numeric number are
                            // only printed. The spinner is already hidden and the old adapter
                            // stays in place.
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The "Could Not Load" empty state is set before the null check, so it
                        // shows even when no error object arrives.
                        progressBar.setVisibility(View.GONE);
                        setEmptyState(View.VISIBLE);
                        notFoundText.setText("Could Not Load");

                        if (error == null) {
                            return;
                        }

                        if (error.networkResponse != null) {
                            try {
                                String responseBody = new String(error.networkResponse.data, "utf-8");
                                JSONObject jsonObject = new JSONObject(responseBody);
                                if (jsonObject.getBoolean("error")) {
                                    showError(jsonObject.getString("message"));
                                }
                            } catch (JSONException e) {
                            } catch (UnsupportedEncodingException errorr) {
                            }
                        } else {
                            if (error instanceof NetworkError) {
                                showError("Network issue");
                            } else if (error instanceof ServerError) {
                                showError("Something went wrong");
                            } else if (error instanceof AuthFailureError) {
                                showError("Authentication Failure");
                            } else if (error instanceof ParseError) {
                                showError("Something went wrong");
                            } else if (error instanceof NoConnectionError) {
                                showError("No internet connection");
                            } else if (error instanceof TimeoutError) {
                                showError("Timeout");
                            }
                        }
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();

                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());

                return headers;
            }
        };
        currentRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2));
        currentRequest.setShouldCache(false);
        currentRequest.setTag(this);
        MyApplication.getInstance().addToRequestQueue(currentRequest);
    }

    /**
     * Turns a reply into User objects built from the username, user_id, photo and is_following
     * fields of each entry in users. It never returns null, and a missing or non-numeric number
     * throws NumberFormatException, which both callers catch as Exception.
     */
    private List<User> parseFriends(JSONObject response) throws JSONException {
        List<User> users = new ArrayList<User>();
        if (!response.getBoolean("error")) {
            // For example, success "1" reads the array, while "0" returns an empty list and shows
            // no message.
            if (Integer.parseInt(response.optString("success")) == 1) {
                JSONArray jsonArray = response.optJSONArray("users");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject responseUser = jsonArray.optJSONObject(i);
                    // Instantiate and Add User
                    User user = new User(responseUser.optString("username"), Integer.parseInt(responseUser.optString("user_id")), responseUser.optString("photo"));
                    // is_following is parsed as an integer from its string, so "1" becomes 1.
                    user.setFollowStatus(Integer.parseInt(responseUser.optString("is_following")));
                    users.add(user);
                }
            }
        } else {
            // Reports the server's message here, so callers receive only an empty list and show no
            // error of their own.
            showError(response.getString("message"));
        }
        return users;
    }

    /**
     * Appends one more page into the adapter that loadFriends created. It must not run before that
     * first load succeeds, because adapter is null until then. No spinner shows for pages.
     */
    private void loadNextPage(String url) {
        // The counter goes up before the request is sent, so the URL from the caller still has the
        // old value. The first call asks for ?page=1 and leaves page at 2.
        page++;
        setEmptyState(View.GONE);
        //get request
        currentRequest = new JsonObjectRequest(Request.Method.GET, url,

                new Response.Listener<JSONObject>() {

                    public void onResponse(JSONObject response) {
                        try {
                            List<User> users = parseFriends(response);
                            if (users != null) {
                                    // An error reply produces an empty list here, so nothing is
                                    // appended and the list keeps its items.
                                    adapter.addUsers(users);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Undoes the increment so the failed page number is asked for again next
                        // time. For example, after ?page=2 is sent page is 3, and a failure sets
                        // it back to 2.
                        if (page != 0) {
                            page--;
                        }
                        // Shows the empty state even though earlier pages stay in the adapter.
                        setEmptyState(View.VISIBLE);
                        notFoundText.setText("Could Not Load");

                        if (error == null) {
                            return;
                        }

                        if (error.networkResponse != null) {
                            try {
                                String responseBody = new String(error.networkResponse.data, "utf-8");
                                JSONObject jsonObject = new JSONObject(responseBody);
                                if (jsonObject.getBoolean("error")) {
                                    showError(jsonObject.getString("message"));
                                }
                            } catch (JSONException e) {
                            } catch (UnsupportedEncodingException errorr) {
                            }
                        } else {
                            if (error instanceof NetworkError) {
                                showError("Network issue");
                            } else if (error instanceof ServerError) {
                                showError("Something went wrong");
                            } else if (error instanceof AuthFailureError) {
                                showError("Authentication Failure");
                            } else if (error instanceof ParseError) {
                                showError("Something went wrong");
                            } else if (error instanceof NoConnectionError) {
                                showError("No internet connection");
                            } else if (error instanceof TimeoutError) {
                                showError("Timeout");
                            }
                        }
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();

                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());

                return headers;
            }
        };
        currentRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2));
        currentRequest.setShouldCache(false);
        currentRequest.setTag(this);
        MyApplication.getInstance().addToRequestQueue(currentRequest);
    }

    /**
     * POSTs to the follow URL with no body. Any reply other than a success of "1" shows a message,
     * and a successful reply changes nothing in the list.
     */
    private void sendFollow(String url) {
        currentRequest = new JsonObjectRequest(Request.Method.POST, url,

                new Response.Listener<JSONObject>() {

                    public void onResponse(JSONObject response) {
                        try {
                            if (!response.getBoolean("error")) {
                                if (Integer.valueOf(response.getString("success")) != 1) {
                                    showError("Something went wrong");
                                }
                            } else {
                                showError(response.getString("message"));
                            }
                        } catch (Exception e) { e.printStackTrace();}
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error == null) {
                            return;
                        }

                        if (error.networkResponse != null) {
                            try {
                                String responseBody = new String(error.networkResponse.data, "utf-8");
                                JSONObject jsonObject = new JSONObject(responseBody);
                                if (jsonObject.getBoolean("error")) {
                                    showError(jsonObject.getString("message"));
                                }
                            } catch (JSONException e) {
                            } catch (UnsupportedEncodingException errorr) {
                            }
                        } else {
                            if (error instanceof NetworkError) {
                                showError("Network issue");
                            } else if (error instanceof ServerError) {
                                showError("Something went wrong");
                            } else if (error instanceof AuthFailureError) {
                                showError("Authentication Failure");
                            } else if (error instanceof ParseError) {
                                showError("Something went wrong");
                            } else if (error instanceof NoConnectionError) {
                                showError("No internet connection");
                            } else if (error instanceof TimeoutError) {
                                showError("Timeout");
                            }
                        }
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();

                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());

                return headers;
            }
        };
        // Makes a single attempt with a 5000 ms timeout and no retries, unlike the other requests
        // here, sendUnfollow included.
        currentRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1));
        currentRequest.setShouldCache(false);
        // Queued with the "FOLLOW" key instead of setTag(this). follow and unfollow pass the same
        // key to cancelPendingRequests just before sending.
        MyApplication.getInstance().addToRequestQueue(currentRequest, "FOLLOW");
    }

    /**
     * Works like sendFollow, but it uses DELETE and the same retry policy as the list loads.
     */
    private void sendUnfollow(String url) {
        currentRequest = new JsonObjectRequest(Request.Method.DELETE, url,

                new Response.Listener<JSONObject>() {

                    public void onResponse(JSONObject response) {
                        try {
                            if (!response.getBoolean("error")) {
                                if (Integer.valueOf(response.getString("success")) != 1) {
                                    showError("Something went wrong");
                                }
                            } else {
                                showError(response.getString("message"));
                            }
                        } catch (Exception e) { e.printStackTrace();}
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error == null) {
                            return;
                        }

                        if (error.networkResponse != null) {
                            try {
                                String responseBody = new String(error.networkResponse.data, "utf-8");
                                JSONObject jsonObject = new JSONObject(responseBody);
                                if (jsonObject.getBoolean("error")) {
                                    showError(jsonObject.getString("message"));
                                }
                            } catch (JSONException e) {
                            } catch (UnsupportedEncodingException errorr) {
                            }
                        } else {
                            if (error instanceof NetworkError) {
                                showError("Network issue");
                            } else if (error instanceof ServerError) {
                                showError("Something went wrong");
                            } else if (error instanceof AuthFailureError) {
                                showError("Authentication Failure");
                            } else if (error instanceof ParseError) {
                                showError("Something went wrong");
                            } else if (error instanceof NoConnectionError) {
                                showError("No internet connection");
                            } else if (error instanceof TimeoutError) {
                                showError("Timeout");
                            }
                        }
                    }
                }
        )

        {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();

                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());

                return headers;
            }
        };
        currentRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2));
        currentRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(currentRequest, "FOLLOW");
    }

    /**
     * Shows or hides the image, layout and text together, given View.GONE or View.VISIBLE. Callers
     * set the text after making the views visible.
     */
    public void setEmptyState(int visibilityState) {
        notFoundImage.setVisibility(visibilityState);
        notFoundLayout.setVisibility(visibilityState);
        notFoundText.setVisibility(visibilityState);
    }

    /**
     * Hands the message to the host activity. When onAttach found no ValueCallback, the message is
     * dropped.
     */
    public void showError(String message) {
        if (listener != null) {
            listener.onValue(message);
        }
    }

    /**
     * Starts a Facebook login for public_profile, email and user_friends. The result comes through
     * onActivityResult into callbackManager, which calls the callback registered below.
     */
    public void loginWithFacebook() {

        LoginManager.getInstance().logInWithReadPermissions(getActivity(), Arrays.asList
                ("public_profile", "email", "user_friends"));
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(final LoginResult result) {

                // Makes a Graph "me" request for id and email, but when it completes only the
                // token from the login result is used.
                GraphRequest request = GraphRequest.newMeRequest(
                        result.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(
                                    JSONObject object,
                                    GraphResponse response) {

                                accessToken = result.getAccessToken().getToken();
                                postFacebookConnect();
                                // postFacebookConnect has already built its body from accessToken,
                                // so logging out here does not change what is sent.
                                LoginManager.getInstance().logOut();
                            }
                        });
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,email");
                request.setParameters(parameters);
                request.executeAsync();
            }


            @Override
            public void onCancel() {
                showError("Cancelled");
                // Logs out on cancel, and on error below, so the next tap begins a new login.
                LoginManager.getInstance().logOut();
            }

            @Override
            public void onError(FacebookException error) {
                showError("Something went wrong. Please try again.");
                LoginManager.getInstance().logOut();
            }
        });
    }

    public void follow(String userId){
        if (isNetworkAvailable()) {
            MyApplication.getInstance().cancelPendingRequests("FOLLOW");
            // Cancels pending requests under "FOLLOW" and then sends one with userId in place of
            // _ID_ in the path, so "42" gives .../users/42/follow.
            sendFollow("https://www.social.example/api/v1/users/_ID_/follow".replace("_ID_", userId));
        } else {
            showError("No internet connection");
        }
    }

    public void unfollow(String userId){
        if (isNetworkAvailable()) {
            MyApplication.getInstance().cancelPendingRequests("FOLLOW");
            sendUnfollow("https://www.social.example/api/v1/users/_ID_/unfollow".replace("_ID_", userId));
        } else {
            showError("No internet connection");
        }
    }

    /**
     * Called by the adapter, and uses the same page counter and URL as the scroll listener.
     */
    @Override    public void onLoadMore() {
        if (isNetworkAvailable()) {
            loadNextPage(friendsUrl+"?page="+page);
        } else {
            showError("No internet connection");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forward, callbackManager never gets the login result and the
        // FacebookCallback never runs.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement ValueCallback throws ClassCastException, which is
            // ignored, so listener stays null.
            listener = (ValueCallback) context;
        } catch (ClassCastException e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the requests tagged with this fragment: the connect post, the first load and
        // page loads.
        MyApplication.getInstance().cancelPendingRequests(this);
    }


}
