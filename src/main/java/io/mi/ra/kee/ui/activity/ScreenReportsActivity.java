/*
 * Shows a scrollable list of user reports fetched from the review_reportings endpoint, and lets a
 * reviewer act on the reported post. onCreate sets up the list and calls loadReports for the first
 * page, whose response builds a fresh ReportAdapter. Later pages come from EndlessScrollListener
 * through loadPage and loadReportsPage, which append to that same adapter. Both loaders share the
 * reports and adapter fields, the progress bar and the empty-state views, and they send the same
 * auth headers and retry policy. The dialogs lead to deleteOrTagPost, which posts a delete_post
 * flag, and onDestroy cancels the list requests tagged with this activity.
 */
package io.mi.ra.kee.ui.activity;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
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

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.adapter.EndlessScrollListener;
import io.mi.ra.kee.ui.adapter.ReportAdapter;
import io.mi.ra.kee.ui.adapter.NotificationItemAnimator;
import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.model.Credentials;
import io.mi.ra.kee.ui.model.Listing;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScreenReportsActivity extends ToolbarActivity {

    /**
     * Log tag used when logging raw responses and errors.
     */
    private String tag = ScreenReportsActivity.class.getSimpleName();
    private RecyclerView reportList;

    /**
     * Latest parsed batch, reassigned by each list response; loadReports also hands it to the new
     * adapter as the initial list.
     */
    private List<Credentials> reports;
    /**
     * Created only when loadReports gets a successful first-page response; loadReportsPage appends
     * to it and so depends on that first response having arrived.
     */
    private ReportAdapter adapter;
    private String filter;
    /**
     * Rebuilt on each deleteOrTagPost call and passed as the POST body.
     */
    private JSONObject requestBody;
    private String postId;
    private ImageView notFoundImage;
    private TextView notFoundText;
    private ProgressBar progressBar;
    private RelativeLayout notFoundLayout;

    /**
     * Parses the first-page response. Items are built only when error is false and success is 1.
     * When success is 0 it shows the "No reports" empty state, and when error is true it toasts
     * the server message; both cases return an empty list, never null. The success value is read
     * as a string and parsed, so it must hold digits.
     */
    private List<Credentials> parseReportResponse(JSONObject response) throws JSONException {
        List<Credentials> reports = new ArrayList<>();
        Log.d(tag,response.toString());
        if (!response.getBoolean("error")) {
            if ( Integer.parseInt(response.optString("success")) == 1) {
                JSONArray array = response.optJSONArray("votes");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject votes = array.optJSONObject(i);
                    Credentials report = new Credentials(votes.optString("reporting_id"), votes.optString("message"));

                    // Builds the card text; the "Reason or link" line appears only when message is
                    // non-empty. Example: report_type spam, reporting_id 7, no message, 3 and 1
                    // votes gives "Report type : spam\nReport ID : 7\n3 user(s) voted in favour of
                    // the report. 1 user(s) voted against the report."
                    report.setText(votes.optString("message").equals("")? "Report type : " + votes.optString("report_type") + "\nReport ID : "
                            + votes.optString("reporting_id") + "\n" + votes.optString("positive_votes_count") + " user(s) voted in favour of the report. "
                            + votes.optString("negative_votes_count") + " user(s) voted against the report.": "Report type : " + votes.optString("report_type") + "\nReport ID : "
                            + votes.optString("reporting_id") + "\nReason or link : " + votes.optString("message") +"\n" +votes.optString("positive_votes_count") + " user(s) voted in favour of the report. "
                            + votes.optString("negative_votes_count") + " user(s) voted against the report.");

                    // post_id arrives as a string and is parsed to an int for the Listing, so a
                    // missing or non-numeric id throws and aborts parsing of the whole batch.
                    report.setListing(new Listing(Integer.valueOf(votes.optString("post_id"))));
                    reports.add(report);

                }
            }else if ( Integer.parseInt(response.optString("success")) == 0) {
                setEmptyStateVisibility(View.VISIBLE);
                notFoundText.setText("No reports");
            }
        } else {
            Toast.makeText(getApplicationContext(), "" + response.getString("message"), Toast.LENGTH_SHORT).show();
        }

        return reports;
    }

    /**
     * Parses follow-up pages. Unlike parseReportResponse it does not check success, so it expects
     * the votes array whenever error is false. An error response toasts the message and returns an
     * empty list.
     */
    private List<Credentials> parseReportList(JSONObject response) throws JSONException {
        List<Credentials> reports = new ArrayList<>();
        if (!response.getBoolean("error")) {
            JSONArray array = response.optJSONArray("votes");
            for (int i = 0; i < array.length(); i++) {
                JSONObject votes = array.optJSONObject(i);
                Credentials report = new Credentials(votes.optString("reporting_id"), votes.optString("message"));

                // Same layout as the first page; in the empty-message branch the empty message is
                // concatenated after the ID, which adds nothing.
                report.setText(votes.optString("message").equals("")? "Report type : " + votes.optString("report_type") + "\nReport ID : "
                        + votes.optString("reporting_id") + votes.optString("message") + "\n" + votes.optString("positive_votes_count") + " user(s) voted in favour of the report. "
                        + votes.optString("negative_votes_count") + " user(s) voted against the report.": "Report type : " + votes.optString("report_type") + "\nReport ID : "
                        + votes.optString("reporting_id") + "\nReason or link : " + votes.optString("message") +"\n" +votes.optString("positive_votes_count") + " user(s) voted in favour of the report. "
                        + votes.optString("negative_votes_count") + " user(s) voted against the report.");
                report.setListing(new Listing(Integer.valueOf(votes.optString("post_id"))));
                reports.add(report);

            }
        } else {

             Toast.makeText(getApplicationContext(), "" + response.getString("message"), Toast.LENGTH_SHORT).show();

        }
        return reports;
    }

    /**
     * Page counter. loadPage sets it, it is incremented when a page request is sent, and it is
     * decremented again if that request fails.
     */
    private int page = 0;
    EndlessScrollListener endlessScrollListener;

    /**
     * Entry point for EndlessScrollListener. Page 0 and any other page both resolve to
     * review_reportings?page=N, so page 3 requests review_reportings?page=3.
     */
    public void loadPage(int page) {
        this.page = page;
        String baseUrl = page == 0 ? "https://www.app.example/api/v1/user/review_reportings?page=" + 0
                : "https://www.app.example/api/v1/user/review_reportings?page=" + page;
        loadReportsPage(baseUrl);
    }

    private void loadReportsPage(String baseUrl) {

        // Hides any earlier "Could Not Load" or "No reports" state before the new request goes
        // out.
        setEmptyStateVisibility(View.GONE);
        // Incremented before the response arrives, so after loadPage(2) the field holds 3 until an
        // error rolls it back to 2.
        page++;

        final JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                baseUrl, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {


                // The spinner is hidden first, whether parsing then succeeds or not.
                progressBar.setVisibility(View.GONE);


                try {

                    // If parsing throws, reports is cleared so nothing is appended.
                    reports = parseReportList(response);

                } catch (Exception e) {

                    reports = null;
                    e.printStackTrace();
                }

                if (reports != null) {
                    // Appends rather than replaces, so earlier pages stay in the list.
                    adapter.addReports(reports);
                    reportList.setItemAnimator(new NotificationItemAnimator());
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                progressBar.setVisibility(View.GONE);
                // Rolls back the increment from loadReportsPage, but never below zero.
                if (page != 0) {
                    page--;
                }
                // A failed page leaves the loaded items in place but still shows the empty-state
                // views with "Could Not Load".
                setEmptyStateVisibility(View.VISIBLE);
                notFoundText.setText("Could Not Load");

                // With no HTTP response the toast is chosen by Volley error subclass; a null
                // error, or one of none of these types, shows no toast.
                if (error == null || error.networkResponse == null) {
                    if (error instanceof NetworkError) {

                        showToast("Network issue");
                    } else if (error instanceof ServerError) {

                        showToast("Something went wrong");
                    } else if (error instanceof AuthFailureError) {
                        showToast("Authentication Failure");


                    } else if (error instanceof ParseError) {

                        showToast("Something went wrong");
                    } else if (error instanceof NoConnectionError) {

                        showToast("No internet connection");
                    } else if (error instanceof TimeoutError) {

                        showToast("Timeout");
                    }


                } else {
                    String body;

                    try {
                        // With a response body, the body is decoded as UTF-8 JSON and its message
                        // is shown only when error is true. Bodies that are not JSON or lack those
                        // keys are ignored silently.
                        body = new String(error.networkResponse.data, "utf-8");
                        JSONObject object = new JSONObject(body);


                        if (object.getBoolean("error")) {


                            Toast.makeText(ScreenReportsActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();

                        }
                    } catch (JSONException | UnsupportedEncodingException ignored) {
                    }
                }

            }
        }) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // Both headers are read when the request is sent; getUser() must return a user at
                // that point, or building the headers fails.
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                return headers;
            }


        };
        // 5000 ms initial timeout, up to 2 retries, backoff multiplier 2. Volley adds timeout
        // times multiplier on each retry, so the attempts wait 5000, 15000 and 45000 ms.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2));
        // Caching is off, so every page load goes to the server.
        jsonObjReq.setShouldCache(false);
        // Tagged with the activity so that cancelAll(this) in onDestroy can cancel it.
        jsonObjReq.setTag(this);
        MyApplication.getInstance().addToRequestQueue(jsonObjReq);
    }

    /**
     * Loads the first page and builds the adapter from it, so it must complete before any
     * loadReportsPage response can append.
     */
    private void loadReports(String url) {
        setEmptyStateVisibility(View.GONE);

        final JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                url, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                try {
                    progressBar.setVisibility(View.GONE);
                    // On a parse exception reports keeps its previous value, which is null on the
                    // first load, so no adapter is set.
                    reports = parseReportResponse(response);

                }  catch (Exception e) {

                    e.printStackTrace();
                }

                if (reports != null) {
                    // Each successful response here replaces any existing adapter, even when the
                    // list is empty from the success 0 or error cases.
                    adapter = new ReportAdapter(ScreenReportsActivity.this, reports);
                    reportList.setAdapter(adapter);
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                setEmptyStateVisibility(View.VISIBLE);
                notFoundText.setText("Could Not Load");
                progressBar.setVisibility(View.GONE);

                if (error == null || error.networkResponse == null) {
                    if (error instanceof NetworkError) {

                        showToast("Network issue");
                    } else if (error instanceof ServerError) {

                        showToast("Something went wrong");
                    } else if (error instanceof AuthFailureError) {
                        showToast("Authentication Failure");


                    } else if (error instanceof ParseError) {

                        showToast("Something went wrong");
                    } else if (error instanceof NoConnectionError) {

                        showToast("No internet connection");
                    } else if (error instanceof TimeoutError) {

                        showToast("Timeout");
                    }


                } else {
                    String body;

                    try {
                        body = new String(error.networkResponse.data, "utf-8");
                        JSONObject object = new JSONObject(body);


                        if (object.getBoolean("error")) {

                            Toast.makeText(getApplicationContext(), "" + object.getString("message"), Toast.LENGTH_SHORT).show();

                        }
                    } catch (JSONException | UnsupportedEncodingException ignored) {
                    }
                }


            }
        }) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                return headers;
            }


        };
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2));
        jsonObjReq.setShouldCache(false);
        jsonObjReq.setTag(this);
        MyApplication.getInstance().addToRequestQueue(jsonObjReq);
    }

    private void findReportList(){
        reportList = (RecyclerView) findViewById(R.id.reportList);
    }

    /**
     * Returns true only when an active network exists and reports itself connected; it says
     * nothing about whether the server is reachable.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        boolean isNetworkAvailable = false;
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            isNetworkAvailable = true;
        }
        return isNetworkAvailable;
    }


    /**
     * Offers two actions for a reported post: Delete sends delete_post true and Tag sends false.
     * The dialog closes after either request is queued.
     */
    public void showDeleteOrTagDialog(final String postId) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Reuses the logout dialog layout. Its btnGallery text view carries the message, and its
        // accept and reject buttons are relabelled.
        dialog.setContentView(R.layout.logout_dialog);

        TextView textLogout = (TextView) dialog.findViewById(R.id.btnGallery);
        textLogout.setText("You can delete this post or add tag to this post." +
                "Adding a tag will make the post uneditable and will warn the user " +
                "by adding a hashtag in the caption of their post. " +
                "Adding a tag only works for Not original content and NSFW.");




        Button btnAccept = (Button) dialog.findViewById(R.id.btnAccept);
        btnAccept.setText("Delete post");
        btnAccept.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                deleteOrTagPost(postId, true);
                dialog.dismiss();
            }
        });

        Button btnReject = (Button) dialog.findViewById(R.id.btnReject);
        btnReject.setText("Tag post");
        btnReject.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                deleteOrTagPost(postId, false);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Posts the delete-or-tag choice. The postId argument is used directly as the request URL, so
     * callers must pass a full endpoint address.
     */
    public void deleteOrTagPost(String postId, Boolean isDeletDialog) {

        try {
            // Builds the body by string concatenation; true yields {"delete_post": true }.
            requestBody = new JSONObject("{\"delete_post\": " + isDeletDialog + " }");
        } catch (JSONException e) {
            e.printStackTrace();
        }


        final JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                postId, requestBody, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    Log.d(tag,response.toString());
                    if (!response.getBoolean("error")) {
                        // The success value is read only for its effect: if it is missing or not
                        // an integer, getInt throws, the catch logs it, and no toast appears.
                        response.getInt("success");
                        showToast(response.getString("message"));
                    }
                    else
                        showToast(response.getString("message"));

                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(tag,error.toString());
                // The same subclass-to-message mapping as the list loaders, so users see identical
                // wording for network failures.
                if (error == null || error.networkResponse == null) {
                    if (error instanceof NetworkError) {

                        showToast("Network issue");
                    } else if (error instanceof ServerError) {

                        showToast("Something went wrong");
                    } else if (error instanceof AuthFailureError) {
                        showToast("Authentication Failure");


                    } else if (error instanceof ParseError) {

                        showToast("Something went wrong");
                    } else if (error instanceof NoConnectionError) {

                        showToast("No internet connection");
                    } else if (error instanceof TimeoutError) {

                        showToast("Timeout");
                    }


                } else {
                    String body;

                    try {
                        body = new String(error.networkResponse.data, "utf-8");
                        JSONObject object = new JSONObject(body);


                        if (object.getBoolean("error")) {

                            showToast(object.getString("message"));

                        }
                    } catch (JSONException | UnsupportedEncodingException ignored) {
                    }
                }


            }
        }) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }
        };
        // Uses the same retry schedule as the list requests but sets no tag, so cancelAll in
        // onDestroy does not cancel it.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2));
        jsonObjReq.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(jsonObjReq);
    }

    /**
     * Confirms the reviewer's verdict. Confirming "valid" opens the delete-or-tag dialog, while
     * any other status directly sends delete_post false to the postId URL. Reject only closes the
     * dialog.
     */
    public void showReviewConfirmDialog(final String postId, final String status) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.logout_dialog);

        TextView textLogout = (TextView) dialog.findViewById(R.id.btnGallery);
        textLogout.setText("Are you sure this report is " + status + "?");




        Button btnAccept = (Button) dialog.findViewById(R.id.btnAccept);
        btnAccept.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Exact, case-sensitive match: "Valid" takes the else branch.
                if (status.equals("valid"))
                    showDeleteOrTagDialog(postId);
                else
                    deleteOrTagPost(postId,false);

            }
        });


        Button btnReject = (Button) dialog.findViewById(R.id.btnReject);

        btnReject.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_report);
        // Must come before setLayoutManager below, which dereferences reportList.
        findReportList();
        enableBackNavigation();
        setActionBarTitle("Screen Reports");
        filter = "";
        // These views are looked up before loadReports runs, because its callbacks and
        // setEmptyStateVisibility use them.
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        notFoundImage = (ImageView) findViewById(R.id.item_not_found_image);
        notFoundText = (TextView) findViewById(R.id.item_not_found_text);
        notFoundLayout = (RelativeLayout) findViewById(R.id.item_not_found_layout);
        // Read from the launching intent; it is null if the extra is absent.
        postId = getIntent().getStringExtra("post_id");

        LinearLayoutManager manager = new LinearLayoutManager(this);

        reportList.setLayoutManager(manager);
        // Each page number the listener passes to onLoadMore goes straight to loadPage.
        endlessScrollListener = new EndlessScrollListener(manager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                loadPage(page);
            }
        };
        reportList.addOnScrollListener(endlessScrollListener);

        // Without a connection no request is sent, and the list stays without an adapter.
        if (isNetworkAvailable()) {
            progressBar.setVisibility(View.VISIBLE);
            loadReports("https://www.app.example/api/v1/user/review_reportings");
        } else {
            progressBar.setVisibility(View.GONE);
            Toast.makeText(this, "No internet connection", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Method to set empty state visibility
     */
    public void setEmptyStateVisibility(int visibility) {
        // Toggles the image, the container and the text together so the empty state never shows
        // only in part.
        notFoundImage.setVisibility(visibility);
        notFoundLayout.setVisibility(visibility);
        notFoundText.setVisibility(visibility);

    }

    /**
     * Method to display toast message
     */
    public void showToast(String str) {
        Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_screen_reports, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item without acting on it, so each selection is consumed here and
        // super is not called.
        item.getItemId();

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels pending requests tagged in loadReports and loadReportsPage, so their callbacks
        // do not touch views of a destroyed activity.
        MyApplication.getInstance().getRequestQueue().cancelAll(this);
    }
}
