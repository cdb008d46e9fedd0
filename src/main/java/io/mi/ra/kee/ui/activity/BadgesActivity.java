/*
 * Shows a grid of badges for one user, fetched as JSON with Volley and displayed through
 * BadgeAdapter, with a dialog for each tapped badge. onCreate reads the username extra, picks the
 * own-user or other-user endpoint, and posts the first loadBadges call. Pull-to-refresh and the
 * floating button both reach loadBadges again through onRefresh. loadBadges attaches auth headers,
 * parseBadges turns a successful payload into BadgeItem objects and, for the signed-in user, a
 * points total, and failures end in a Snackbar. The refresh spinner and the floating button share
 * state: the button is hidden while a load runs and shown again when a load fails or no connection
 * exists.
 */
package io.mi.ra.kee.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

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
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.adapter.BadgeAdapter;
import io.mi.ra.kee.ui.adapter.RecyclerItemClickListener;
import io.mi.ra.kee.ui.model.BadgeItem;
import io.mi.ra.kee.ui.app.MyApplication;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the SwipeRefreshLayout listener, so swipe gestures call onRefresh directly.
 */
public class BadgesActivity extends ToolbarActivity implements
        SwipeRefreshLayout.OnRefreshListener {
    /**
     * Username from the launching Intent. It is compared with the signed-in user's name to choose
     * the endpoint and to decide whether the points total is shown.
     */
    private String username;
    private FloatingActionButton fab;
    /**
     * Endpoint chosen once in onCreate and reused by every later refresh.
     */
    private String url;
    private JsonObjectRequest request;
    private RecyclerView recyclerView;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Replaced by each successful parse. It is null until the first parse succeeds and keeps its
     * previous value if parsing throws.
     */
    private List<BadgeItem> badges;
    /**
     * Recreated on every response; onRefresh clears the current one before reloading.
     */
    private BadgeAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private Snackbar snackbar;
    private ImageView toolbarImage;
    private TextView titleView, descView;
    private AdView adView;
    /**
     * Set from the no-ads preference in onCreate.
     */
    private Boolean adHidden = false;
    /**
     * Reset to 1 by onRefresh.
     */
    private int page = 1;

    /**
     * Returns a new list only when error is false and success equals 1. If error is true it shows
     * the server message and returns an empty list, and a success value other than 1 also gives an
     * empty list. Numeric fields such as level "3" or locked "0" must be digit text, or
     * Integer.parseInt throws NumberFormatException. A missing error key makes getBoolean throw
     * JSONException. Both exceptions leave the method and are caught in loadBadges.
     */
    private List<BadgeItem> parseBadges(JSONObject response) throws JSONException {
        List<BadgeItem> badges = new ArrayList<>();
        boolean error = response.getBoolean("error");
        if (!error) {
            int success = Integer.parseInt(response.optString("success"));
            if (success == 1) {
                JSONArray badgesJson = response.optJSONArray("badges");
                for (int i = 0; i < badgesJson.length(); i++) {
                    JSONObject badgeJson = badgesJson.optJSONObject(i);
                    String name = badgeJson.optString("name");
                    String info = badgeJson.optString("information");
                    String icon = badgeJson.optString("icon");
                    int badgeId = Integer.parseInt(badgeJson.optString("level"));
                    int isLocked = Integer.parseInt(badgeJson.optString("locked"));
                    BadgeItem badge = new BadgeItem(name, info, icon, badgeId, isLocked);
                    badges.add(badge);
                }
                // Get points if we're loading info
                // for current user
                if (username.equals(MyApplication.getInstance().getHelper().getUser().getUsername())) {
                    String badgePoints = response.optString("points_total");
                    titleView.setText(badgePoints + " POINTS");
                }
            }
        } else {
            String message = response.getString("message");
            showSnackbar(message);
        }
        return badges;
    }

    /**
     * Starts the spinner, hides the FAB and queues an uncached GET. Volley delivers the outcome on
     * the main thread to the listeners below: the success path rebuilds the adapter, and the error
     * path stops the spinner and brings the FAB back.
     */
    private void loadBadges(String url) {
        swipeRefresh.setRefreshing(true);
        // Hide while refreshing
        setFabVisibility(View.GONE);
        request = new JsonObjectRequest(Request.Method.GET,
                url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Any parsing exception is caught here, so the spinner below is still stopped.
                    badges = parseBadges(response);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // badges is null only if no parse has ever succeeded; otherwise a fresh adapter is
                // attached, which may hold the list from the last successful load.
                if (badges != null) {
                    adapter = new BadgeAdapter(BadgesActivity.this, badges);
                    recyclerView.setAdapter(adapter);
                }
                swipeRefresh.setRefreshing(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                swipeRefresh.setRefreshing(false);
                setFabVisibility(View.VISIBLE);
                if (error != null) {
                    // A reply with a body is read as JSON, and its message is shown only when its
                    // error flag is true. Bodies that are not valid JSON are dropped without any
                    // message.
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        String json;
                        try {
                            json = new String(networkResponse.data, "utf-8");
                            JSONObject errorResponse = new JSONObject(json);
                            boolean error_status = errorResponse.getBoolean("error");
                            if (error_status) {
                                String message = errorResponse.getString("message");
                                showSnackbar(message);
                            }
                        } catch (JSONException | UnsupportedEncodingException e) {
                            // Unreadable error body is ignored
                        }
                    } else {
                        // No response from server
                        String message;
                        // Without a response body, the message comes from the first matching error
                        // subclass in this order. Any other VolleyError type returns without a
                        // Snackbar.
                        if (error instanceof NetworkError) {
                            message = "Network issue";
                        } else if (error instanceof ServerError) {
                            message = "Something went wrong";
                        } else if (error instanceof AuthFailureError) {
                            message = "Authentication Failure";
                        } else if (error instanceof ParseError) {
                            message = "Something went wrong";
                        } else if (error instanceof NoConnectionError) {
                            message = "No internet connection";
                        } else if (error instanceof TimeoutError) {
                            message = "Timeout";
                        } else {
                            return;
                        }
                        showSnackbar(message);
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }
        };
        // Initial timeout is 5000 ms with up to 2 retries, and each retry adds twice the current
        // timeout: 5000, then 15000, then 45000 ms, so at most three attempts.
        request.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 2, 2.0f));
        // Caching is off, so each refresh goes to the server.
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request);
    }

    // Check whether there is an on-going internet
    // connection and return true or false
    // depending on the result.
    private boolean isNetworkAvailable() {
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // unavailable here.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    // Hide Floating Action Button if
    // GONE or show FAB if VISIBLE
    public void setFabVisibility(int visibility) {
        fab.setVisibility(visibility);
    }

    // Display a Snackbar message with a given
    // text (non-action) at the bottom of the UI
    public void showSnackbar(String message) {
        // Each call makes a new long-duration Snackbar anchored to the coordinator layout and
        // keeps it in the field.
        snackbar = Snackbar
                .make(coordinatorLayout, message, Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    // Dialog displays information in a badge
    // and badge icon
    public void showBadgeDialog(String name, String info, String iconUrl,
                                String locked) {
        // locked is the tapped item's is_locked text; only the exact value "1" adds (Locked) to
        // the title.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_badge);
        // Set title
        TextView titleText = (TextView) dialog
                .findViewById(R.id.badge_title);
        if (locked.equals("1")) {
            titleText.setText(name + " badge (Locked)");
        } else {
            titleText.setText(name + " badge");
        }
        // Set info
        TextView infoText = (TextView) dialog
                .findViewById(R.id.badge_info);
        infoText.setText(info);
        // Set icon
        ImageButton iconButton = (ImageButton) dialog
                .findViewById(R.id.badge_icon);
        Integer res = 0;
        try {
            // getIdentifier returns 0 when no drawable matches the lowercased badge name; for
            // example, Scholar looks up drawable scholar. A nonzero id means a bundled icon
            // exists, and iconUrl is then not used.
            res = getResources().getIdentifier(name.toLowerCase(),
                    "drawable", getPackageName());
        } catch (Exception e) {

        }
        RequestCreator creator;
        // Get icon drawable
        if (res != 0) {
            creator = Picasso.get()
                    .load(getResources().getIdentifier(
                            name.toLowerCase(),
                            "drawable", getPackageName()));
            // Either source is center-cropped to 100 by 100 pixels, and a failed load shows the
            // placeholder colour instead.
            creator.centerCrop().resize(100,
                    100).error(R.color.placeholder_color).into(iconButton);
        } else {
            if (res == 0) {
                // Load image from server.
                creator = Picasso.get()
                        .load(iconUrl);
                creator.centerCrop().resize(100,
                        100).error(R.color.placeholder_color).into(iconButton);
            }
        }
        Button accept = (Button) dialog
                .findViewById(R.id.btnAccept);
        // The single button only dismisses the dialog.
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    // Refresh when user swipes down
    @Override
    public void onRefresh() {
        // adapter is still null before the first response, so it is cleared only when one exists.
        if (adapter != null) {
            adapter.clear();
        }
        page = 1;
        // Without a connection, the spinner started by the gesture is stopped and the FAB is shown
        // so the user can retry.
        if (isNetworkAvailable()) {
            // Load badges
            loadBadges(url);
        } else {
            setFabVisibility(View.VISIBLE);
            swipeRefresh.setRefreshing(false);
            showSnackbar("No internet connection");
        }
    }

    // Dialog displays information in a badge
    // and badge icon
    public void showDonorBadgeDialog(String name, String info, String iconUrl,
                                     String locked) {
        // Follows the same title and icon rules as showBadgeDialog but uses the donor layout. Its
        // donate button is relabelled Okay, and both buttons only dismiss the dialog.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_badge_donor);
        // Set title
        TextView titleText = (TextView) dialog
                .findViewById(R.id.badge_title);
        if (locked.equals("1")) {
            titleText.setText(name + " badge (Locked)");
        } else {
            titleText.setText(name + " badge");
        }
        // Set info
        TextView infoText = (TextView) dialog
                .findViewById(R.id.badge_info);
        infoText.setText(info);
        // Set icon
        ImageButton iconButton = (ImageButton) dialog
                .findViewById(R.id.badge_icon);
        Integer res = 0;
        try {
            // Uses the same lookup: a bundled drawable named after the lowercased badge takes
            // priority over iconUrl.
            res = getResources().getIdentifier(name.toLowerCase(),
                    "drawable", getPackageName());
        } catch (Exception e) {

        }
        RequestCreator requestCreator;
        // Get icon drawable
        if (res != 0) {
            requestCreator = Picasso.get()
                    .load(getResources().getIdentifier(
                            name.toLowerCase(),
                            "drawable", getPackageName()));
            requestCreator.centerCrop().resize(100,
                    100).error(R.color.placeholder_color).into(iconButton);
        } else {
            if (res == 0) {
                // Load image from server.
                requestCreator = Picasso.get()
                        .load(iconUrl);
                requestCreator.centerCrop().resize(100,
                        100).error(R.color.placeholder_color).into(iconButton);
            }
        }
        Button donate = (Button) dialog
                .findViewById(R.id.btnDonate);
        donate.setText("Okay");
        donate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button cancel = (Button) dialog
                .findViewById(R.id.btnCancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public void showFirstRunDialog() {
        // Fixed onboarding text under an empty title. It opens only from the toolbar image, which
        // onCreate shows when the user is viewing their own badges.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_first_run_design);
        // Set title
        TextView titleText = (TextView) dialog.findViewById(R.id.txtTitle);
        titleText.setText("");
        // Set description
        TextView info = (TextView) dialog.findViewById(R.id.desc);
        info.setText("You earn Versefeed points for every badge you unlock");
        Button accept = (Button) dialog.findViewById(R.id.btnAccept);
        // Accept the onboarding and dismiss dialog
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public void onFabClick() {
        // With a connection, the FAB is hidden and onRefresh runs the reload; without one, the FAB
        // stays visible and the Snackbar explains why.
        if (isNetworkAvailable()) {
            // Hide Floating Action Button
            setFabVisibility(View.GONE);
            // Refresh simulation
            onRefresh();
        } else {
            setFabVisibility(View.VISIBLE);
            swipeRefresh.setRefreshing(false);
            showSnackbar("No internet connection");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are looked up before the username branch below writes into titleView and descView.
        setContentView(R.layout.activity_badges);
        enableBackNavigation();
        setActionBarTitle("");
        // Find RecyclerViews etc.
        recyclerView = (RecyclerView) findViewById(R.id.rv);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.content);
        toolbarImage = (ImageView) findViewById(R.id.toolbar_imageView);
        titleView = (TextView) findViewById(R.id.toolbar_title);
        descView = (TextView) findViewById(R.id.toolbar_desc);
        // Configure fonts
        titleView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/montserrat/Montserrat-Regular.otf"));
        descView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/montserrat/Montserrat-Bold.otf"));
        // Initialize Mobile Ads SDK
        MobileAds.initialize(this, getString(R.string.admob_app_id));
        // The ad is requested before the no-ads flag is read. A flag of "1" then hides the view,
        // while "0", any other value or null leaves it shown.
        adView = (AdView) findViewById(R.id.adview);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        if (MyApplication.getInstance().getHelper().getNoAds() != null) {
            if (MyApplication.getInstance().getHelper().getNoAds().equals("1")) {
                adHidden = true;
                if (adView != null) {
                    adView.setVisibility(View.GONE);
                }
            } else if (MyApplication.getInstance().getHelper().getNoAds().equals("0")) {
                adHidden = false;
            }
        } else {
            adHidden = false;
        }
        // Get LayoutManager
        GridLayoutManager layoutManager = new GridLayoutManager(
                this, 4);
        // Four columns in a vertical grid.
        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setHasFixedSize(true);
        // Clicks rebuild badge data from the tapped item's views, not from the list: name, info,
        // is_locked text and the icon URL stored as a tag under R.id.icon. That tag must be set,
        // or toString on it fails.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Get badge information
                String badgeName = ((TextView) view.findViewById(R.id.name)).getText().toString();
                String badgeDesc = ((TextView) view.findViewById(R.id.info)).getText().toString();
                String badgeIconPath = ((ImageView) view.findViewById(R.id.icon)).getTag(R.id.icon).toString();
                String locked = ((TextView) view.findViewById(R.id.is_locked)).getText().toString();
                // A badge named Angel, in any letter case, opens the donor dialog; every other
                // badge uses the plain one.
                if (badgeName.equalsIgnoreCase("Angel")) {
                    showDonorBadgeDialog(badgeName, badgeDesc, badgeIconPath, locked);
                } else {
                    showBadgeDialog(badgeName, badgeDesc, badgeIconPath, locked);
                }
            }
        }));
        // Retrieve extras from Intent
        Intent intent = getIntent();
        // The username extra is required, since equals is called on it directly.
        username = intent.getStringExtra("username");
        // Viewing one's own badges uses the user endpoint and shows the toolbar image. It also
        // sets a 0 POINTS placeholder that parseBadges later overwrites.
        if (username.equals(MyApplication.getInstance().getHelper().getUser().getUsername())) {
            url = "https://www.app-host.example/api/v1/user/badges";
            // Toolbar image opens the first-run dialog
            toolbarImage.setVisibility(View.VISIBLE);
            descView.setText("@" + username);
            titleView.setText("0 POINTS");
            toolbarImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFirstRunDialog();
                }
            });
        } else {
            // For another user, the _ID_ placeholder in the path is replaced by the username, so
            // reader42 gives users/reader42/badges. The header reads BADGES EARNED BY with the
            // handle below it.
            url = "https://www.app-host.example/api/v1/users/_ID_/badges"
                    .replace("_ID_", username);
            toolbarImage.setVisibility(View.GONE);
            titleView.setText("BADGES EARNED BY");
            descView.setText("@" + username);
        }
        // Initialize Mobile Ad SDK
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        // Setup SwipeRefreshLayout
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        // Swipes reach onRefresh through this listener.
        swipeRefresh.setOnRefreshListener(this);
        // Load badges on first run
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                // Posted, so it runs on the UI thread after onCreate returns. By then fab has been
                // assigned below, which both loadBadges and the offline branch need.
                if (isNetworkAvailable()) {
                    loadBadges(url);
                } else {
                    swipeRefresh.setRefreshing(false);
                    showSnackbar("No internet connection");
                    setFabVisibility(View.VISIBLE);
                }
            }
        });
        // Colours the refresh spinner for every later load.
        swipeRefresh.setColorSchemeResources(R.color.style_color_primary);
        // Setup Floating Action Button
        fab = (FloatingActionButton) findViewById(R.id.fab);
        // FAB clicks go through onFabClick, which checks the connection again before refreshing.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFabClick();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passes this activity to the application's cancelPendingRequests after the superclass
        // teardown.
        MyApplication.getInstance().cancelPendingRequests(this);
    }

    @Override
    protected void onStart() {
        // Only delegates to the superclass.
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Only delegates to the superclass.
        super.onStop();
    }
}
