/*
 * Shows a scrolling list of suggested users fetched from the server and lets the user follow or
 * unfollow them. onCreateView checks connectivity, sends the first GET through loadUsers, and
 * installs an endless-scroll listener that calls loadMoreUsers with the shared page counter as a
 * query parameter. Both run the JSON through parseUsers: the first builds a new adapter and the
 * second appends to it. follow and unfollow build per-user URLs and send POST or DELETE requests.
 * Every request carries auth headers from the application singleton, and all user-facing text goes
 * through showMessage to the host's ValueCallback, when the host implements it.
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

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.adapter.EndlessScrollListener;
import io.mi.ra.kee.ui.adapter.FollowersAdapter;
import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.helper.ValueCallback;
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
 * Passed as the follow listener to each adapter it creates; follow and unfollow are the public
 * entry points rows can use to act on a user id.
 */
public class SuggestedUsersFragment extends Fragment implements FollowersAdapter.FollowListener {
    private RecyclerView friendsList;
    private FollowersAdapter adapter;
    private ProgressBar progressBar;
    private ImageView itemNotFoundImage, fbImage;
    private TextView itemNotFoundText;
    private RelativeLayout itemNotFoundLayout;
    private Button friendsButton;
    /**
     * Page number used by the next load-more request; starts at 1, is advanced before each
     * load-more request and stepped back when that request fails, never below 0 by that step.
     */
    private int page = 1;
    /**
     * Base endpoint, set in onCreateView; the scroll listener appends "?page=N" to it.
     */
    private String url;

    public static SuggestedUsersFragment newInstance() {
        SuggestedUsersFragment suggestedUsersFragment = new SuggestedUsersFragment();
        return suggestedUsersFragment;
    }

    // Parse the users
    private List<User> parseUsers(JSONObject response) throws JSONException {
        List<User> userList = new ArrayList<User>();
        boolean error = response.getBoolean("error");
        if (!error) {
            int status = Integer.parseInt(response.optString("success"));
            if (status == 1) {
                JSONArray user = response.optJSONArray("users");
                for (int index = 0; index < user.length(); index++) {
                    JSONObject jsonObject = user.optJSONObject(index);
                    User user_obj = new User(jsonObject.optString("username"), Integer.parseInt(jsonObject.optString("user_id")), jsonObject.optString("photo"));
                    user_obj.setFollowStatus(Integer.parseInt(jsonObject.optString("is_following")));
                    user_obj.setCount(jsonObject.optString("count"));
                    userList.add(user_obj);
                }
            }
        } else {
            showMessage(response.getString("message"));
        }
        return userList;
    }

    private boolean isNetworkAvailable() {
        if (getActivity() != null) {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // False when there is no active network or the active one is not connected.
            return networkInfo != null && networkInfo.isConnected();
        }
        // A detached fragment has no activity, so it reports offline and callers then show the
        // no-connection message.
        return false;
    }

    /**
     * Created in onCreateView and registered on the list; its onLoadMore drives pagination.
     */
    EndlessScrollListener scrollListener;

    /**
     * Fetches the first page; on success it replaces the adapter with a fresh one over the parsed
     * list, so any earlier list is discarded.
     */
    private void loadUsers(String url) {
        request = new JsonObjectRequest(Request.Method.GET,
                url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Hidden before parsing so a parse exception still leaves the spinner off.
                    progressBar.setVisibility(View.GONE);
                    List<User> list = parseUsers(response);
                    if (list != null) {
                        adapter = new FollowersAdapter(getActivity(), list, SuggestedUsersFragment.this);
                        friendsList.setAdapter(adapter);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                if (error != null) {
                    // A body is expected to be JSON with "error" and "message"; a body that is not
                    // such JSON is caught and nothing is shown.
                    if (error.networkResponse != null) {
                        try {
                            String responseBody = new String(
                                    error.networkResponse.data,
                                    "utf-8");
                            JSONObject jsonObject = new JSONObject(
                                    responseBody);
                            boolean errorState = jsonObject
                                    .getBoolean("error");
                            if (errorState)
                                showMessage(jsonObject.getString("message"));
                        } catch (JSONException e) {
                        } catch (UnsupportedEncodingException error2) {
                        }
                    } else {
                        // With no response body, the message is chosen by the Volley error
                        // subclass; any other subclass shows nothing.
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
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }
        };

        // 5000 ms initial timeout, up to 2 retries, backoff multiplier 2: Volley grows the timeout
        // by timeout times 2 each retry, giving 5000, then 15000, then 45000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2f));
        // Tagged with this fragment, the same object onDestroy passes to cancelPendingRequests.
        request.setTag(this);
        MyApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * Requests one further page and appends its users to the existing adapter, so loadUsers must
     * already have set adapter. The url already carries the page number read before the increment
     * below.
     */
    private void loadMoreUsers(String url) {
        // Advanced before sending, so another scroll while this request is in flight asks for the
        // following number; the error listener steps it back.
        page++;
        request = new JsonObjectRequest(Request.Method.GET,
                url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    List<User> list = parseUsers(response);
                    adapter.addUsers(list);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Undo the increment so the same page number is requested again on the next
                // scroll.
                if (page > 0) {
                    page--;
                }

                if (error != null) {
                    if (error.networkResponse != null) {
                        try {
                            String responseBody = new String(
                                    error.networkResponse.data,
                                    "utf-8");
                            JSONObject jsonObject = new JSONObject(
                                    responseBody);
                            boolean errorState = jsonObject
                                    .getBoolean("error");
                            if (errorState)
                                showMessage(jsonObject.getString("message"));
                        } catch (JSONException e) {
                        } catch (UnsupportedEncodingException error2) {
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
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2f));
        // Each page is fetched from the network rather than served from Volley's cache.
        request.setShouldCache(false);
        request.setTag(this);
        MyApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * POST with no body. The response only leads to a message when "error" is true or "success" is
     * not 1; the list row is not changed here.
     */
    private void sendFollowRequest(String url) {
        request = new JsonObjectRequest(Request.Method.POST,
                url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    boolean error = response.getBoolean("error");
                    if (!error) {
                        Integer status = Integer.valueOf(response.getString("success"));
                        if (!(status == 1)) {
                            showMessage("Something went wrong");
                        }
                    } else {
                        showMessage(response.getString("message"));
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null) {
                    if (error.networkResponse != null) {
                        try {
                            String responseBody = new String(
                                    error.networkResponse.data,
                                    "utf-8");
                            JSONObject jsonObject = new JSONObject(
                                    responseBody);
                            boolean errorState = jsonObject
                                    .getBoolean("error");
                            if (errorState)
                                showMessage(jsonObject.getString("message"));
                        } catch (JSONException e) {
                        } catch (UnsupportedEncodingException error2) {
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
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }
        };

        // 5000 ms timeout with no retries, so a follow POST is attempted once.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1f));
        request.setShouldCache(false);
        // Queued under the "FOLLOW" key rather than tagged with the fragment; follow and unfollow
        // pass that same key to cancelPendingRequests before sending.
        MyApplication.getInstance().addToRequestQueue(request, "FOLLOW");
    }

    /**
     * Same flow as sendFollowRequest but with DELETE, and with the two-retry backoff policy used
     * by the list loads.
     */
    private void sendUnfollowRequest(String url) {
        request = new JsonObjectRequest(Request.Method.DELETE,
                url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    boolean error = response.getBoolean("error");
                    if (!error) {
                        Integer status = Integer.valueOf(response.getString("success"));
                        if (!(status == 1)) {
                            showMessage("Something went wrong");
                        }
                    } else {
                        showMessage(response.getString("message"));
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null) {
                    if (error.networkResponse != null) {
                        try {
                            String responseBody = new String(
                                    error.networkResponse.data,
                                    "utf-8");
                            JSONObject jsonObject = new JSONObject(
                                    responseBody);
                            boolean errorState = jsonObject
                                    .getBoolean("error");
                            if (errorState)
                                showMessage(jsonObject.getString("message"));
                        } catch (JSONException e) {
                        } catch (UnsupportedEncodingException error2) {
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
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2f));
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, "FOLLOW");
    }

    /**
     * Holds only the most recently built request; every send method overwrites it.
     */
    private JsonObjectRequest request;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passes this fragment, the tag set on the list loads, to the application's cancel method
        // so those requests are not left pending for a destroyed view.
        MyApplication.getInstance().cancelPendingRequests(this);
    }

    /**
     * Drops the message silently when the host did not implement ValueCallback.
     */
    public void showMessage(String message) {
        if (listener != null) {
            listener.onValue(message);
        }
    }

    /**
     * Takes the row's user id; when offline, nothing is sent and only the message is shown.
     */
    public void follow(String user_id) {
        HashMap<String, String> track = new HashMap<String, String>();
        track.put("Action", "Follow");
        if (isNetworkAvailable()) {
            // Called with the same "FOLLOW" key the new request is queued under in
            // sendFollowRequest.
            MyApplication.getInstance().cancelPendingRequests("FOLLOW");
            String url = "https://www.social.example/api/v1/users/_ID_/follow";
            // For id "42" the path becomes .../users/42/follow; the id is inserted as given, with
            // no encoding.
            url = url.replace("_ID_", user_id);
            sendFollowRequest(url);
        } else {
            showMessage("No internet connection");
        }
    }

    public void unfollow(String user_id) {
        if (isNetworkAvailable()) {
            MyApplication.getInstance().cancelPendingRequests("FOLLOW");
            String url = "https://www.social.example/api/v1/users/_ID_/unfollow";
            url = url.replace("_ID_", user_id);
            sendUnfollowRequest(url);
        } else {
            showMessage("No internet connection");
        }
    }

    /**
     * Set in onAttach only when the host context implements ValueCallback; otherwise null.
     */
    ValueCallback listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host without ValueCallback throws ClassCastException, caught here, leaving
            // listener null.
            listener = (ValueCallback) context;
        } catch (ClassCastException e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // attachToRoot is false because the fragment framework adds the returned view to container
        // itself.
        View view = inflater.inflate(R.layout.fragment_facebook, container,
                false);
        friendsList = (RecyclerView) view.findViewById(R.id.friendsList);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        itemNotFoundImage = (ImageView) view.findViewById(R.id.item_not_found_image);
        itemNotFoundText = (TextView) view.findViewById(R.id.item_not_found_text);
        itemNotFoundLayout = (RelativeLayout) view.findViewById(R.id.item_not_found_layout);
        fbImage = (ImageView) view.findViewById(R.id.fb_image);
        friendsButton = (Button) view.findViewById(R.id.fb_friends_button);
        friendsList.setLayoutManager(manager);
        // The layout's extra image and button are hidden so only the list and progress bar are
        // shown.
        fbImage.setVisibility(View.GONE);
        friendsButton.setVisibility(View.GONE);
        url = "https://www.social.example/api/v1/user/suggested_users";
        // When offline at creation, no request is made and nothing here retries the first load
        // later.
        if (isNetworkAvailable()) {
            progressBar.setVisibility(View.VISIBLE);
            loadUsers(url);
        } else {
            progressBar.setVisibility(View.GONE);
            showMessage("No internet connection");
        }

        scrollListener = new EndlessScrollListener(manager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (isNetworkAvailable()) {
                    loadMoreUsers(url + "?page=" + SuggestedUsersFragment.this.page);
                } else {
                    showMessage("No internet connection");
                }
            }
        };
        friendsList.addOnScrollListener(scrollListener);

        return view;
    }

    /**
     * Only forwards to the superclass; no request codes are handled here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
