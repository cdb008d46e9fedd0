/*
 * Shows a paged list of suggested users that it fetches with Volley from the URL in the launching
 * intent, and uses the intent's "tag" extra as the toolbar title. loadUsers fetches the first page
 * and builds a FollowersAdapter wrapped in a LoadingAdapter. The LoadingAdapter calls onLoadMore,
 * which asks loadNextPage for further pages, using the shared page counter and the totalCount that
 * parseUsers sets from each response. Follow and unfollow taps from rows come back through
 * follow/unfollow to sendFollowChange, and a local broadcast whose message is "userFollow" reloads
 * the list from the start. The buttons connect Facebook (login, then connectFacebook posts the
 * token, then a friends list opens), share an invite text, or show the Facebook app invite dialog.
 */
package io.mi.ra.kee.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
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
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.adapter.FollowersAdapter;
import io.mi.ra.kee.ui.adapter.LoadingAdapter;
import io.mi.ra.kee.ui.app.MyApplication;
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
 * Implements both adapter listener interfaces, so the adapters it creates call back into it for
 * paging and for follow changes.
 */
public class SuggestedUsersListActivity extends ToolbarActivity implements LoadingAdapter.OnLoadMoreListener, FollowersAdapter.FollowListener {

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private CallbackManager callbackManager;
    private String accessToken;
    private Button fbLoginButton, fbInviteButton, inviteFriendsButton;
    /**
     * Holds the most recent list request; every first-page or next-page load overwrites it.
     */
    private JsonObjectRequest currentRequest;
    private CoordinatorLayout coordinatorLayout;
    private JSONObject requestBody;
    private Snackbar snackbar;
    private LoadingAdapter loadingAdapter;
    private FollowersAdapter userAdapter;
    /**
     * Set by parseUsers from the response's "count" field on every page. loadNextPage compares it
     * with the adapter's item count to decide whether more pages remain.
     */
    private int totalCount;
    /**
     * url is the base list URL taken from the intent, and both the first load and every page URL
     * are built from it. tag is only used as the toolbar title.
     */
    private String url, tag;
    private FloatingActionButton fab;
    /**
     * Page number that the next onLoadMore puts into its URL. A successful first-page load resets
     * it to 1, and loadNextPage moves it forward or back.
     */
    private int page = 1;
    private String logTag = SuggestedUsersListActivity.class.getSimpleName();

    private AdView adView;
    /**
     * Set to true only when the stored flag is "1", and to false when it is "0" or when no flag is
     * stored. Any other stored value leaves it null.
     */
    private Boolean adsDisabled;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.suggested_activity_users_list);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.content);
        recyclerView = (RecyclerView) findViewById(R.id.rv);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(llm);
        fbLoginButton = (Button) findViewById(R.id.fb_login_button);
        fbInviteButton = (Button) findViewById(R.id.fb_invite_button);
        inviteFriendsButton = (Button) findViewById(R.id.invite_friends_button);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        // The FAB retries the first-page load. It is shown after a failure or when there is no
        // connection, and loadUsers hides it again when a load starts.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNetworkAvailable()) {
                    progressBar.setVisibility(View.VISIBLE);
                    loadUsers(url);
                } else {
                    progressBar.setVisibility(View.GONE);
                    showMessage("No internet connection");
                    setFabVisibility(View.VISIBLE);
                }
            }
        });
        // The callback manager created here receives login results through onActivityResult.
        // Logging out right away clears any earlier Facebook session, so the login button always
        // starts a fresh login.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().logOut();

        // Registered here and unregistered in onDestroy. The receiver reacts only to intents whose
        // "message" extra is "userFollow".
        LocalBroadcastManager.getInstance(this).registerReceiver(userFollowReceiver, new IntentFilter("LocalBroadcast"));

        //AdMob banner
        MobileAds.initialize(this, getString(R.string.admob_app_id));

        adView = (AdView) findViewById(R.id.adview);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // The ad request has already been issued above, so a stored flag of "1" only hides the
        // view; it does not prevent the load.
        if (MyApplication.getInstance().getHelper().getNoAds() != null) {
            if (MyApplication.getInstance().getHelper().getNoAds().equals("1")) {
                adsDisabled = true;
                if (adView != null) {
                    adView.setVisibility(View.GONE);
                }
            } else {
                if (MyApplication.getInstance().getHelper().getNoAds().equals("0")) {
                    adsDisabled = false;
                }
            }
        } else {
            adsDisabled = false;
        }
        // url must be read before the load below, because loadUsers builds its request from it.
        Intent intent = getIntent();
        url = intent.getStringExtra("url");
        tag = intent.getStringExtra("tag");

        // Same connection check as the FAB: with a network it shows the spinner and loads, without
        // one it shows a message and offers the FAB as a retry.
        if (isNetworkAvailable()) {
            progressBar.setVisibility(View.VISIBLE);
            loadUsers(url);
        } else {
            progressBar.setVisibility(View.GONE);
            showMessage("No internet connection");
            setFabVisibility(View.VISIBLE);
        }

        enableBackNavigation();
        setActionBarTitle(tag);
        // A null or "0" connect flag starts the Facebook login, and "1" opens the friends list
        // directly. Any other stored value makes a tap do nothing.
        fbLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNetworkAvailable()) {
                    if (MyApplication.getInstance().getHelper().getFacebookConnect() == null || MyApplication.getInstance().getHelper().getFacebookConnect().equals("0")) {
                        loginWithFacebook();
                    } else if (MyApplication.getInstance().getHelper().getFacebookConnect().equals("1")) {
                        Intent intent = new Intent(SuggestedUsersListActivity.this, UsersListActivity.class);
                        intent.putExtra("url", "https://www.inkwell.example/api/v1/user/facebook_friends".replace("_ID_", MyApplication.getInstance().getHelper().getUser().getAuthToken()));
                        intent.putExtra("tag", "Facebook Friends");
                        startActivity(intent);
                    }
                } else {
                    showMessage("No internet connection");
                }
            }
        });
        inviteFriendsButton.setOnClickListener(new View.OnClickListener()

        {

            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // The shared link is built from the stored user's username, so a user must be stored
                // before this button is used.
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Hey! Check out Inkwell, it's an awesome Social Network for writers and poets. Discover the writer in you!\n Follow me on Inkwell : http://www.inkwell.example/" + MyApplication.getInstance().getHelper().getUser().getUsername());
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            }
        });

        // The invite dialog appears only when AppInviteDialog.canShow() is true. Otherwise a tap
        // with a network only writes the first log line.
        fbInviteButton.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View v) {
                                                  Log.d(logTag, "inside facebook invite button");

                                                  if (isNetworkAvailable()) {

                                                      {
                                                          if (AppInviteDialog.canShow()) {
                                                              Log.d(logTag, "inside facebook invite dialog");
                                                              AppInviteContent content = new AppInviteContent.Builder()
                                                                      .setApplinkUrl("https://fb.me/YOUR_APP_LINK_ID")
                                                                      .setPreviewImageUrl("https://s3-ap-southeast-1.amazonaws.com/inkwell.example/assets/feature.png")
                                                                      .build();
                                                              AppInviteDialog.show(SuggestedUsersListActivity.this, content);
                                                          }
                                                      }


                                                  } else {
                                                      showMessage("No internet connection");
                                                  }

                                              }


                                          }
        );
    }

    /**
     * The activity itself is passed to cancelPendingRequests, and that is the tag set on the
     * first-page and next-page list requests. Follow requests carry per-user tags, and the connect
     * request carries no tag.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.getInstance().cancelPendingRequests(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(userFollowReceiver);
    }

    /**
     * Returning false keeps the options menu from being shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return false;
    }

    /**
     * Reads "count" before anything else, so totalCount is updated even when the response reports
     * an error. A missing "count" or "error" throws JSONException; a non-numeric count throws
     * NumberFormatException. Both callers catch Exception. Example: count "45" with 20 entries in
     * "users" returns 20 users and sets totalCount to 45. An error response shows its message and
     * returns an empty list.
     */
    private List<User> parseUsers(JSONObject res) throws JSONException {
        List<User> userList = new ArrayList<User>();
        totalCount = Integer.valueOf(res.getString("count"));
        Boolean error = res.getBoolean("error");
        if (!error) {
            String success = res.optString("success");
            // A "success" other than 1 returns an empty list. A missing "success" reaches parseInt
            // as "" and throws.
            if (Integer.parseInt(success) == 1) {
                // When "users" is missing, optJSONArray returns null and the loop throws, which
                // the callers' catch blocks handle.
                JSONArray users = res.optJSONArray("users");
                JSONObject postObj;
                for (int i = 0; i < users.length(); i++) {
                    postObj = users.optJSONObject(i);
                    // "user_id" and "is_following" go through Integer.parseInt, so a missing field
                    // (optString gives "") throws for the whole page.
                    User user = new User(postObj.optString("username"), Integer.parseInt(postObj.optString("user_id")), postObj.optString("photo"));
                    user.setFollowStatus(Integer.parseInt(postObj.optString("is_following")));
                    user.setCount(postObj.optString("count"));
                    userList.add(user);
                }
            }
        } else {
            String message = res.getString("message");
            showMessage(message);
        }
        return userList;
    }

    private void loadNextPage(String url) {
        // onLoadMore has already built the URL from the current page, so this increment only
        // affects the next call. Starting at 1, the first call requests ?page=1 and leaves page at
        // 2. If the request then fails, the error listener rolls it back.
        page++;
        currentRequest = new JsonObjectRequest(JsonObjectRequest.Method.GET,
                url, (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // New users are appended to the existing adapter. Example: with
                            // totalCount 45 and pages of 20, 20 and 5, the third response brings
                            // the count to 45 ≥ 45, so onLoadFinished receives false. Before that
                            // it receives true.
                            List<User> tempUserList = parseUsers(response);
                            userAdapter.addUsers(tempUserList);
                            if (userAdapter.getItemCount() >= totalCount) {
                                userAdapter.getItemCount();
                                loadingAdapter.onLoadFinished(false);
                            } else {
                                loadingAdapter.onLoadFinished(true);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Undoes the increment made in loadNextPage, so the next onLoadMore asks for the
                // same page again.
                page--;
                loadingAdapter.onLoadFinished(false);
                setFabVisibility(View.VISIBLE);
                if (error != null) {
                    // When the server sent a body, its "message" is shown only if the body parses
                    // as JSON with "error" true. Unparsable bodies show nothing. Without a body,
                    // the Volley error type chooses the text.
                    if (error.networkResponse != null) {
                        String responseBody = null;
                        try {
                            responseBody = new String(error.networkResponse.data, "utf-8");
                            JSONObject errorJson = new JSONObject(responseBody);
                            Boolean err = errorJson.getBoolean("error");
                            if (err) {
                                String msg = errorJson.getString("message");
                                showMessage(msg);
                            }
                        } catch (JSONException e) {
                            //Handle a malformed json response
                        } catch (UnsupportedEncodingException error1) {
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
                        } else {
                            return;
                        }
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }
        };
        // Volley's DefaultRetryPolicy adds timeout × multiplier on each retry. With these values,
        // up to three attempts run with timeouts of 5000, 15000 and 45000 ms.
        currentRequest.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                2,
                2.0F));
        // Next-page responses bypass the Volley cache. The first-page request in loadUsers does
        // not call this and keeps the request's default.
        currentRequest.setShouldCache(false);
        currentRequest.setTag(this);
        MyApplication.getInstance().addToRequestQueue(currentRequest);
    }

    /**
     * Loads the first page. Each success builds new adapters and replaces whatever list was shown,
     * which is how the "userFollow" broadcast refreshes the screen.
     */
    private void loadUsers(String url) {
        setFabVisibility(View.GONE);

        currentRequest = new JsonObjectRequest(JsonObjectRequest.Method.GET,
                url, (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            progressBar.setVisibility(View.GONE);
                            // parseUsers runs before either adapter is created. If it throws, the
                            // previous adapter stays on screen and the FAB offers a retry.
                            userAdapter = new FollowersAdapter(SuggestedUsersListActivity.this, parseUsers(response), SuggestedUsersListActivity.this);
                            loadingAdapter = new LoadingAdapter(SuggestedUsersListActivity.this, userAdapter, SuggestedUsersListActivity.this);
                            recyclerView.setAdapter(loadingAdapter);
                            // Resetting here means paging after a reload counts from the start
                            // again, not from where the earlier list had reached.
                            page = 1;
                        } catch (Exception e) {
                            e.printStackTrace();
                            setFabVisibility(View.VISIBLE);
                            showMessage("Something went wrong");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                setFabVisibility(View.VISIBLE);
                if (error != null) {
                    if (error.networkResponse != null) {
                        String responseBody = null;
                        try {
                            responseBody = new String(error.networkResponse.data, "utf-8");

                            JSONObject errorJson = new JSONObject(responseBody);
                            Boolean err = errorJson.getBoolean("error");
                            if (err) {
                                String msg = errorJson.getString("message");
                                showMessage(msg);
                            }
                        } catch (JSONException e) {
                            //Handle a malformed json response
                        } catch (UnsupportedEncodingException error1) {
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
                        } else {
                            return;
                        }
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }
        };
        currentRequest.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                2,
                2.0F));
        // Tagging with the activity lets onDestroy cancel this request.
        currentRequest.setTag(this);
        MyApplication.getInstance().addToRequestQueue(currentRequest);
    }

    /**
     * Sends the Facebook access token that loginWithFacebook stored in accessToken. The token goes
     * in the JSON body built here and is also returned from getParams.
     */
    private void connectFacebook() {
        try {
            requestBody = new JSONObject();
            requestBody.put("access_token", accessToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest req = new JsonObjectRequest(JsonObjectRequest.Method.POST,
                "https://www.inkwell.example/api/v1/user/new_facebook_connect",
                requestBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Toast toast;
                try {
                    // Parsing json object response
                    // response will be a json object
                    Boolean error = response.getBoolean("error");
                    // On success the connect flag is stored as "1" before the friends list opens,
                    // so later taps on the login button skip the login. The return skips the toast
                    // shown for the other cases.
                    if (!error) {
                        String success = response.getString("success");
                        if (Integer.parseInt(success) == 1) {
                            MyApplication.getInstance().getHelper().setFacebookConnect("1");
                            Intent intent = new Intent(SuggestedUsersListActivity.this, UsersListActivity.class);
                            intent.putExtra("url", "https://www.inkwell.example/api/v1/user/facebook_friends".replace("_ID_", MyApplication.getInstance().getHelper().getUser().getAuthToken()));
                            intent.putExtra("tag", "Facebook Friends");
                            startActivity(intent);
                            return;


                        } else {
                            toast = Toast.makeText(getApplicationContext(),
                                    "There was some error",
                                    Toast.LENGTH_SHORT);
                        }
                    } else {
                        toast = Toast.makeText(getApplicationContext(),
                                "" + response.getString("message"),
                                Toast.LENGTH_SHORT);
                    }
                    toast.show();
                } catch (JSONException e) {
                    toast = Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_SHORT);
                    toast.show();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null) {
                    if (error.networkResponse != null) {
                        String responseBody;
                        try {
                            responseBody = new String(error.networkResponse.data, "utf-8");
                            JSONObject errorJson = new JSONObject(responseBody);
                            Boolean err = errorJson.getBoolean("error");
                            if (err) {
                                String msg = errorJson.getString("message");
                                Toast toast = Toast.makeText(getApplicationContext(),
                                        "" + msg,
                                        Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        } catch (JSONException e) {
                            //Handle a malformed json response
                        } catch (UnsupportedEncodingException error1) {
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
                        } else {
                            return;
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


            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("access_token", accessToken);
                return params;
            }

        };
        // Same 5000/15000/45000 ms timeout sequence as the list requests. This request sets no
        // tag.
        req.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                2,
                2.0F));
        req.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(req);
    }

    public void setFabVisibility(int visibility) {
        fab.setVisibility(visibility);
    }

    /**
     * Each call makes a new long Snackbar on the coordinator layout and keeps only the latest one
     * in the field.
     */
    public void showMessage(String s) {
        snackbar = Snackbar
                .make(coordinatorLayout, s, Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    /**
     * A row's follow button, through FollowersAdapter. The row has already flipped; only a
     * refusal or a failure is shown.
     */
    @Override
    public void follow(String username) {
        // The username is put into the URL path, and POST is used to follow.
        sendFollowChange(JsonObjectRequest.Method.POST, "https://www.inkwell.example/api/v1/users/_ID_/follow".replace("_ID_", username));
    }

    @Override
    public void unfollow(String username) {
        // Uses the same path shape with an "unfollow" segment and DELETE.
        sendFollowChange(JsonObjectRequest.Method.DELETE, "https://www.inkwell.example/api/v1/users/_ID_/unfollow".replace("_ID_", username));
    }

    private void sendFollowChange(int method, String url) {
        // One tag per user (the URL up to the name), so a new tap cancels only that user's request.
        String followTag = url.substring(0, url.lastIndexOf('/'));
        // Example: ".../users/writer1/follow" and ".../users/writer1/unfollow" both give the tag
        // ".../users/writer1". Quick follow-then-unfollow taps therefore cancel each other, and
        // other users' requests are untouched.
        MyApplication.getInstance().cancelPendingRequests(followTag);
        JsonObjectRequest req = new JsonObjectRequest(method, url, (JSONObject) null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // optBoolean returns false when "error" is missing, so a response without that
                // field shows nothing.
                if (response.optBoolean("error")) {
                    showMessage(response.optString("message"));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showMessage("Something went wrong");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }
        };
        // Zero retries: one attempt with a 5000 ms timeout, so a repeated tap is never crowded by
        // an older retry.
        req.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1.0F));
        MyApplication.getInstance().addToRequestQueue(req, followTag);
    }

    /**
     * Called by LoadingAdapter. The current page is appended as a query parameter to the base URL.
     * Example: with page 3 it requests url + "?page=3", and loadNextPage leaves page at 4.
     */
    @Override
    public void onLoadMore() {
        if (isNetworkAvailable()) {
            loadNextPage(url + "?page=" + page);
        } else {
            showMessage("No internet connection");
        }
    }


    /**
     * The callback is registered right after the login is launched. This still comes in time,
     * because the result only arrives later through onActivityResult and the callback manager.
     */
    public void loginWithFacebook() {
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email", "user_friends"));

        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult result) {
                // The Graph "me" request asks for id and email, but the returned object is not
                // read. Only the token from the login result is used.
                GraphRequest request = GraphRequest.newMeRequest(
                        result.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(
                                    JSONObject object,
                                    GraphResponse response) {
                                // connectFacebook copies accessToken into its request body before
                                // returning, so the logout that follows does not change what is
                                // sent.
                                accessToken = result.getAccessToken().getToken();
                                connectFacebook();
                                LoginManager.getInstance().logOut();
                                // The connected flag is written once the connect request succeeds.
                                // The login button uses this flag to decide between logging in and
                                // opening the friends list.
                            }
                        });
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,email");
                request.setParameters(parameters);
                request.executeAsync();


            }

            @Override
            public void onCancel() {
                Toast toast = Toast.makeText(getApplicationContext(), "Cancelled", Toast.LENGTH_SHORT);
                toast.show();
                LoginManager.getInstance().logOut();
            }

            @Override
            public void onError(FacebookException e) {
                Toast toast = Toast.makeText(getApplicationContext(), "Something went wrong. Please try again.", Toast.LENGTH_SHORT);
                toast.show();
                LoginManager.getInstance().logOut();
            }
        });
    }

    /**
     * Runs the same reload as the FAB when another screen broadcasts that a follow changed, so
     * follow states and counts are fetched again.
     */
    private BroadcastReceiver userFollowReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            if (message != null && message.equals("userFollow")) {
                if (isNetworkAvailable()) {
                    progressBar.setVisibility(View.VISIBLE);
                    loadUsers(url);
                } else {
                    progressBar.setVisibility(View.GONE);
                    showMessage("No internet connection");
                    setFabVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * getActiveNetworkInfo returns null when no network is active, which this method reports as
     * false.
     */
    public boolean isNetworkAvailable() {
        NetworkInfo activeNetworkInfo;
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result, including Activity.RESULT_CANCELED, is passed on to the Facebook callback
        // manager.
        callbackManager.onActivityResult(requestCode,
                resultCode, data);
    }
}
