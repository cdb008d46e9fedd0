/*
 * Lists word-battle games from the web API and lets the user vote for one of each game's two
 * entries. onCreate picks the endpoint from the intent's tag extra, and loadGames fetches the
 * first page into a new CurationAdapter. Scrolling calls loadMoreGames, which appends later pages
 * and advances the shared page counter. parseGames turns each JSON response into Account rows for
 * both paths, and every request sends the same authtoken and authapi headers with the same retry
 * policy. When a first load fails, the floating button reappears so the user can reload.
 */
package io.mi.ra.kee.ui.game;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.google.firebase.analytics.FirebaseAnalytics;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.ToolbarActivity;
import io.mi.ra.kee.ui.adapter.CurationAdapter;
import io.mi.ra.kee.ui.adapter.EndlessScrollListener;
import io.mi.ra.kee.ui.adapter.LoadingAdapter;
import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.helper.ActivityHelper;
import io.mi.ra.kee.ui.model.Account;
import io.mi.ra.kee.ui.model.Placeholder;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * It implements LoadingAdapter's load-more callback with the same logic as the scroll listener
 * built in onCreate: both skip paging for show_entry and request listUrl with the current page.
 */
public class CuratorActivity extends ToolbarActivity implements LoadingAdapter.OnLoadMoreListener {
    private RecyclerView recyclerView;

    /**
     * Reload button; hidden while a first-page load runs, and shown again when a load fails or the
     * device is offline.
     */
    private FloatingActionButton fab;
    private ImageView notFoundImage;
    private TextView notFoundText;
    private RelativeLayout notFoundLayout;
    private ProgressBar progressBar;

    /**
     * Holds the most recent list or load-more request; each new load overwrites it.
     */
    private JsonObjectRequest request;

    /**
     * Endpoint without a query string; the load-more paths append ?page=N to it.
     */
    private String listUrl;
    /**
     * Launch mode from the intent's tag extra, "0" when absent; "show_entry" switches to a single
     * game and turns paging off.
     */
    private String tag;
    /**
     * Game id from the intent, "0" when absent; used only to build the show_entry URL.
     */
    private String gameId;

    /**
     * Next page number for load-more requests. It advances when a page arrives, and loadGames
     * sets it back to 1, so the first load-more sends ?page=1 and the second sends ?page=2.
     */
    private int page = 1;

    private String logTag = CuratorActivity.class.getSimpleName();

    private FirebaseAnalytics analytics;

    private CurationAdapter adapter;
    /**
     * Passed to every new CurationAdapter; onCreate sets it to 1 for show_entry, and it stays 0
     * otherwise.
     */
    private int viewMode = 0;
    private CoordinatorLayout contentLayout;
    /**
     * Shares the list's layout manager; loadGames resets its state each time a fresh first page
     * replaces the adapter.
     */
    EndlessScrollListener scrollListener;

    /**
     * Maps each game onto an Account. Reads both a "games" array and a single "game" object.
     * Returns an empty list, never
     * null, when "error" is true (after a toast) or "success" is not 1. Throws if "error" or a
     * game's "entries" is missing, or if "success" is absent or not an integer.
     */
    private List<Account> parseGames(JSONObject object) throws JSONException {
        List<Account> parsedItems = new ArrayList<>();
        List<Account> items = new ArrayList<>();

        Placeholder placeholder = new Placeholder();

        Log.d("response", object.toString());

        if (!object.getBoolean("error")) {
            int published = Integer.parseInt(object.optString("success"));

            if (published == 1) {
                // A response may carry both keys: rows from games are added first and the single
                // game is appended after them, so three games plus one game yield four rows in
                // that order.
                if (object.has("games")) {
                    JSONArray jsonArray = object.optJSONArray("games");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject rawItem = jsonArray.optJSONObject(i);

                        Account account = new Account();
                        account.setGameId(rawItem.optString("game_id"));
                        account.setQuestion(rawItem.optString("question"));

                        if (jsonArray.length() > 0) {
                            JSONArray entriesObject = rawItem.getJSONArray("entries");
                            // Only the first two entries are read; a game with zero or one entry
                            // still becomes a row, but its entry ids and bodies stay unset.
                            if (entriesObject.length() > 1) {
                                JSONObject entryOneJSONObject = entriesObject.getJSONObject(0);
                                JSONObject entryTwoJSONObject = entriesObject.getJSONObject(1);

                                account.setEntryOneBody(entryOneJSONObject.optString("body"));
                                account.setEntryOneId(entryOneJSONObject.optString("entry_id"));
                                account.setEntryTwoBody(entryTwoJSONObject.optString("body"));
                                account.setEntryTwoId(entryTwoJSONObject.optString("entry_id"));
                            }
                        }

                        parsedItems.add(account);
                    }
                }


                if (object.has("game")) {
                    JSONObject rawItem = object.optJSONObject("game");

                    Account account = new Account();
                    account.setGameId(rawItem.optString("game_id"));
                    account.setQuestion(rawItem.optString("question"));


                    // Same two-entry rule as the list branch above.
                    JSONArray entriesObject = rawItem.getJSONArray("entries");
                    if (entriesObject.length() > 1) {
                        JSONObject entryOneJSONObject = entriesObject.getJSONObject(0);
                        account.setEntryOneBody(entryOneJSONObject.optString("body"));
                        account.setEntryOneId(entryOneJSONObject.optString("entry_id"));

                        JSONObject entryTwoJSONObject = entriesObject.getJSONObject(1);
                        account.setEntryTwoBody(entryTwoJSONObject.optString("body"));
                        account.setEntryTwoId(entryTwoJSONObject.optString("entry_id"));
                    }

                    parsedItems.add(account);
                }
            }
        } else {
            // The toast text comes from the server; a missing message throws here before any row
            // has been added.
            showToast(object.getString("message"));
        }

        return parsedItems;
    }

    /**
     * Fetches the first page and replaces the list contents. Both callers show the progress bar
     * first, and both listeners hide it again.
     */
    private void loadGames(String listUrl) {
        // Hide the reload button and the not-found panel so only the progress bar shows while the
        // request runs.
        setFabVisibility(View.GONE);
        setNotFoundVisibility(View.GONE);

        request = new JsonObjectRequest(Request.Method.GET, listUrl,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject object) {
                        try {
                            progressBar.setVisibility(View.GONE);

                            // An empty result, e.g. when the server answers error true, still
                            // replaces the adapter, which leaves an empty list without the
                            // not-found panel.
                            List<Account> parsedItems = parseGames(object);

                            if(parsedItems != null){
                                // A new adapter discards rows from earlier pages, so page and the
                                // scroll listener are reset together with it; otherwise load-more
                                // would continue from the old page count.
                                adapter = new CurationAdapter(CuratorActivity.this, parsedItems, viewMode);
                                recyclerView.setAdapter(adapter);
                                page = 1;
                                scrollListener.resetState();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            setFabVisibility(View.VISIBLE);
                            setNotFoundVisibility(View.VISIBLE);
                            notFoundText.setText("Could Not Load");
                        }

                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);

                setFabVisibility(View.VISIBLE);
                setNotFoundVisibility(View.VISIBLE);
                notFoundText.setText("Could Not Load");

                // With an HTTP response, the body is read as JSON and its message is toasted only
                // when error is true; bodies that are not JSON are ignored without a message.
                // Without a response, the Volley error subclass chooses the toast, and any other
                // subclass shows nothing.
                if (error != null) {
                    String message = null;
                    if (error.networkResponse != null) {
                        try {
                            String responseBody = new String(error.networkResponse.data, "utf-8");
                            JSONObject object = new JSONObject(responseBody);
                            if (object.getBoolean("error")) {
                                showToast(object.getString("message"));
                            }
                        } catch (JSONException e) {
                        } catch (UnsupportedEncodingException error2) {
                        }
                    } else {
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

                        showToast(message);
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

        // 5000 ms initial timeout, 2 retries and a backoff multiplier of 2: Volley adds timeout ×
        // 2 after each failure, so the three attempts wait 5000, 15000 and 45000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(5000,
                2,
                2.0F));
        // Bypass Volley's response cache so every load reflects the server's current list.
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * Appends the next page to the existing adapter, so it relies on a successful loadGames having
     * created one. The progress bar is left untouched.
     */
    private void loadMoreGames(String listUrl) {

        // The counter advances in the response listener, once a page has arrived.
        setNotFoundVisibility(View.GONE);

        request = new JsonObjectRequest(Request.Method.GET, listUrl,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject object) {
                        try {
                            List<Account> parsedItems = parseGames(object);

                            if(parsedItems != null){
                                // page grows only after a successful append, so a page that fails
                                // or does not parse keeps its number and the next scroll asks for
                                // it again.
                                adapter.addCurations(parsedItems);
                                page = page + 1;
                            }
                        } catch (Exception e) {
                            // Failures here are only logged; the rows already shown remain.
                            e.printStackTrace();
                        }

                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // A failed extra page keeps the existing rows visible, so the not-found panel
                // stays hidden and only the reload button returns.
                setFabVisibility(View.VISIBLE);
                setNotFoundVisibility(View.GONE);

                if (error != null) {
                    String message = null;
                    if (error.networkResponse != null) {
                        try {
                            String responseBody = new String(error.networkResponse.data, "utf-8");
                            JSONObject object = new JSONObject(responseBody);
                            if (object.getBoolean("error")) {
                                showToast(object.getString("message"));
                            }
                        } catch (JSONException e) {
                        } catch (UnsupportedEncodingException error2) {
                        }
                    } else {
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

                        showToast(message);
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

        request.setRetryPolicy(new DefaultRetryPolicy(5000,
                2,
                2.0F));
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * POSTs a vote with no JSON body and the usual auth headers. The list is not refreshed
     * afterwards, and a successful reply toasts only when it carries error true.
     */
    private void sendVoteRequest(String url) {

        JsonObjectRequest voteRequest = new JsonObjectRequest(Request.Method.POST, url,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject object) {
                        try {

                            if (object.getBoolean("error")) {
                                showToast(object.getString("message"));
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (error != null) {
                    String message = null;
                    if (error.networkResponse != null) {
                        try {
                            String responseBody = new String(error.networkResponse.data, "utf-8");
                            JSONObject object = new JSONObject(responseBody);
                            if (object.getBoolean("error")) {
                                showToast(object.getString("message"));
                            }
                        } catch (JSONException e) {
                        } catch (UnsupportedEncodingException error2) {
                        }
                    } else {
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

                        showToast(message);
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

        voteRequest.setRetryPolicy(new DefaultRetryPolicy(5000,
                2,
                2.0F));
        voteRequest.setShouldCache(false);
        // Queued with the tag "UNLIKE", unlike the list requests, which use the single-argument
        // overload.
        MyApplication.getInstance().addToRequestQueue(voteRequest, "UNLIKE");
    }

    public void setFabVisibility(int visibility) {
        fab.setVisibility(visibility);
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The image, text and container are always toggled together.
     */
    public void setNotFoundVisibility(int visibility) {
        notFoundImage.setVisibility(visibility);
        notFoundLayout.setVisibility(visibility);
        notFoundText.setVisibility(visibility);
    }

    /**
     * The analytics event is logged before the connectivity check, so taps made while offline are
     * counted too.
     */
    public void voteForEntry(String entryId) {
        Bundle params = new Bundle();
        analytics.logEvent("entry_vote", params);

        if (isNetworkAvailable()) {
            // Replacing the whole placeholder string yields the id itself: entryId "42" gives
            // .../entries/42/vote.
            String url = "https://www.wordbattle.example/api/v1/entries/" +
                    "_ID_".replace("_ID_", entryId) + "/vote";
            sendVoteRequest(url);
        } else {
            showToast("No internet connection");
        }
    }

    /**
     * Paging is off for show_entry, which shows a single game; other tags request listUrl?page=N
     * with the activity's counter.
     */
    @Override
    public void onLoadMore() {
        if (isNetworkAvailable()) {
            Log.d(logTag, tag);

            if (!tag.equals("show_entry")) {
                loadMoreGames(listUrl + "?page=" + page);
            }

        } else {
            showToast("No internet connection");
        }
    }

    /**
     * getActiveNetworkInfo returns null when there is no default network, and that counts as
     * offline.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Shows the word battle dialog only on the first run.
     */
    public void showFirstRunDialog() {
        // The flag defaults to true, so a fresh install sees the dialog. It is set to false right
        // after showing, so later launches skip it.
        if (this.getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("isGameFirstRun", true)) {

            showWordBattleDialog();

            // apply writes to disk asynchronously, but the in-memory preferences already return
            // false on the next read.
            this.getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("isGameFirstRun", false).apply();
        }
    }

    /**
     * Asks whether the user likes word battles and logs the answer.
     */
    public void showWordBattleDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Borrows the logout dialog layout: its btnGallery view holds the question text, and its
        // accept and reject buttons record the answer.
        dialog.setContentView(R.layout.logout_dialog);
        TextView labelLogout = (TextView) dialog.findViewById(R.id.btnGallery);
        labelLogout.setText("Do you like the word battles?\n\n");

        Button btnAccept = (Button) dialog.findViewById(R.id.btnAccept);
        // Each button logs its own analytics event and dismisses the dialog; closing it with back
        // or an outside touch logs nothing.
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Bundle params = new Bundle();
                analytics.logEvent("in_favour_word_battle", params);
            }
        });
        Button btnDecline = (Button) dialog.findViewById(R.id.btnReject);
        btnDecline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle params = new Bundle();
                analytics.logEvent("against_word_battle", params);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_curation_list);

        analytics = FirebaseAnalytics.getInstance(CuratorActivity.this);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        contentLayout = (CoordinatorLayout) findViewById(R.id.content);

        recyclerView = (RecyclerView) findViewById(R.id.rv);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        notFoundImage = (ImageView) findViewById(R.id.item_not_found_image);
        notFoundText = (TextView) findViewById(R.id.item_not_found_text);
        notFoundLayout = (RelativeLayout) findViewById(R.id.item_not_found_layout);

        // The callback's own page argument is ignored; the activity's page field decides which
        // page is requested, so it stays in step with the resets done by loadGames.
        scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (isNetworkAvailable()) {
                    // tag is assigned later in onCreate, but scroll callbacks only arrive after
                    // onCreate returns, so it is set by then.
                    if (!tag.equals("show_entry")) {
                        loadMoreGames(listUrl + "?page=" + CuratorActivity.this.page);
                    }

                } else {
                    showToast("No internet connection");
                }
            }
        };
        recyclerView.addOnScrollListener(scrollListener);

        enableBackNavigation();

        fab = (FloatingActionButton) findViewById(R.id.fab);
        // Reload button; it reads listUrl at click time, so it uses the endpoint chosen below.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isNetworkAvailable()) {
                    progressBar.setVisibility(View.VISIBLE);
                    loadGames(listUrl);
                } else {
                    progressBar.setVisibility(View.GONE);
                    showToast("No internet connection");
                    setFabVisibility(View.VISIBLE);
                }
            }
        });

        // Default endpoint; every branch below assigns listUrl again.
        listUrl = "https://www.wordbattle.example/api/v1/games";

        Intent intent = getIntent();

        // A missing extra falls back to "0", which matches no branch and gives the plain games
        // list.
        tag = intent.getStringExtra("tag") != null
                ? intent.getStringExtra("tag") : "0";

        gameId = intent.getStringExtra("game_id") != null
                ? intent.getStringExtra("game_id") : "0";

        // show_entry loads a single game in viewMode 1 and shows the first-run dialog, e.g. gameId
        // "7" gives .../user/games/7. show_entries_list differs from the default only in its
        // title.
        if (tag.equals("show_entry")) {
            viewMode = 1;
            setActionBarTitle("Battle Entry");
            showFirstRunDialog();
            listUrl = "https://www.wordbattle.example/api/v1/user/games/"
                    + "_ID_".replace("_ID_", gameId);
        } else if (tag.equals("show_entries_list")) {

            listUrl = "https://www.wordbattle.example/api/v1/games";
            setActionBarTitle("Curate Entries");
        } else {
            listUrl = "https://www.wordbattle.example/api/v1/games";
        }

        Log.d(logTag, listUrl);

        // The first load runs at once when online; when offline, the reload button is the way to
        // retry.
        if (isNetworkAvailable()) {
            progressBar.setVisibility(View.VISIBLE);
            loadGames(listUrl);

        } else {
            progressBar.setVisibility(View.GONE);
            showToast("No internet connection");
            setFabVisibility(View.VISIBLE);
        }

        enableBackNavigation();

        ActivityHelper.setUp(this);
        ActivityHelper.finishSetUp(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hands this activity to the application's cancelPendingRequests, whose listeners would
        // otherwise touch this activity's views.
        MyApplication.getInstance().cancelPendingRequests(this);
    }
}
