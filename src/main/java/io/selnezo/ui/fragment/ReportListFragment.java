/*
 * Shows a list of reports in a RecyclerView, loaded page by page from the reportings endpoint with
 * Volley, and lets the user vote on a single report. onCreateView binds the views and attaches an
 * EndlessScrollListener whose onLoadMore hands its page number to loadPage. When a network is
 * connected it starts the first load through loadReports, which builds a fresh ReportAdapter2.
 * Later pages go through loadMoreReports and are appended to that same adapter, so the first load
 * must have set it. Voting runs from showVoteDialog into sendVote, which POSTs a small JSON body;
 * every request carries the same two auth headers.
 */
package io.selnezo.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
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
import io.mi.ra.kee.ui.adapter.ReportAdapter2;
import io.mi.ra.kee.ui.activity.ReportScreenActivity;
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

public class ReportListFragment extends Fragment {
    private RecyclerView recyclerView;
    private ReportAdapter2 adapter;
    /**
     * Holds only the latest parsed batch: the whole first page after loadReports, or just the
     * newest page after loadMoreReports, never the full list on screen.
     */
    private List<Credentials> reports;
    EndlessScrollListener scrollListener;
    /**
     * Page counter shared by the scroll path: loadPage sets it, loadMoreReports adds one before
     * sending, and the error callback takes that one back.
     */
    private int page = 0;
    private boolean loading = false;
    /**
     * Rebuilt by every sendVote call before its POST is created, so it always holds the most
     * recent vote body.
     */
    private JSONObject requestBody;
    private ProgressBar progressBar;
    private ImageView notFoundImage;
    private TextView notFoundText;
    private RelativeLayout notFoundLayout;



    public static ReportListFragment newInstance() {
        return new ReportListFragment();
    }

    /**
     * Parses the first page. When error is true the server message is toasted and an empty list is
     * returned. Otherwise success 1 builds one row per entry of reports, and success 0 shows the
     * empty view with "No reports". For both of those values the host activity then gets the
     * wrong, right and maximum-wrong report counts, which requires this fragment to sit in a
     * ReportScreenActivity or the cast throws. Any other success value returns the empty list
     * without updating those counts.
     */
    private List<Credentials> parseReports(JSONObject jsonObject) throws JSONException {
        List<Credentials> items = new ArrayList();
        if (!jsonObject.getBoolean("error")) {
            // A missing success field gives an empty string from optString, and parseInt throws
            // NumberFormatException on it; that reaches the catch in loadReports, and the adapter
            // stays unset.
            if (Integer.parseInt(jsonObject.optString("success")) == 1) {
                JSONArray jsonArray = jsonObject.optJSONArray("reports");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.optJSONObject(i);
                    // Credentials serves as the row model here. The first argument and id both
                    // carry reporting_id, and text carries the multi-line text built below.
                    Credentials item = new Credentials(object.optString("reporting_id"), object.optString("message"));
                    item.setId(object.optString("reporting_id"));
                    // Example: report_type "spam", reporting_id "7" and an empty message give
                    // "Report type : spam\nReport ID : 7". A message "x" adds a third line,
                    // "Reason or link : x".
                    if (object.optString("message").equals("")) {
                        item.setText("Report type : " + object.optString("report_type") + "\nReport ID : " + object.optString("reporting_id"));
                    } else {
                        item.setText("Report type : " + object.optString("report_type") + "\nReport ID : " + object.optString("reporting_id") + "\nReason or link : " + object.optString("message"));
                    }
                    // post_id must be a whole number; a missing or non-numeric value makes
                    // Integer.valueOf throw, and the whole page is dropped rather than that row
                    // alone.
                    item.setListing(new Listing(Integer.valueOf(object.optString("post_id")).intValue()));
                    items.add(item);
                }
            } else if (Integer.parseInt(jsonObject.optString("success")) == 0) {
                // A success of 0 counts as an answered request with no entries, so the empty view
                // is shown here and not by the error listener.
                setEmptyViewVisibility(View.VISIBLE);
                notFoundText.setText("No reports");
            } else {
                return items;
            }
            ((ReportScreenActivity) getActivity()).setReportStats(jsonObject.getString("wrong_report_count"), jsonObject.getString("right_report_count"), jsonObject.getString("max_wrong_reports_count_allowed"));
        } else {
            showToast(jsonObject.getString("message"));
        }
        return items;
    }

    /**
     * Parses a later page for appending. It ignores the success field and just reads the reports
     * array, whose absence makes optJSONArray return null and the loop throw. It builds the same
     * row text as parseReports and refreshes the host's report counts on every page.
     */
    private List<Credentials> parseReportPage(JSONObject jsonObject) throws JSONException {
        List<Credentials> items = new ArrayList();
        if (!jsonObject.getBoolean("error")) {
            JSONArray jsonArray = jsonObject.optJSONArray("reports");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.optJSONObject(i);
                Credentials item = new Credentials(object.optString("reporting_id"), object.optString("message"));
                item.setId(object.optString("reporting_id"));
                if (object.optString("message").equals("")) {
                    item.setText("Report type : " + object.optString("report_type") + "\nReport ID : " + object.optString("reporting_id"));
                } else {
                    item.setText("Report type : " + object.optString("report_type") + "\nReport ID : " + object.optString("reporting_id") + "\nReason or link : " + object.optString("message"));
                }
                item.setListing(new Listing(Integer.valueOf(object.optString("post_id")).intValue()));
                items.add(item);
            }
            ((ReportScreenActivity) getActivity()).setReportStats(jsonObject.getString("wrong_report_count"), jsonObject.getString("right_report_count"), jsonObject.getString("max_wrong_reports_count_allowed"));
        } else {
            showToast(jsonObject.getString("message"));
        }
        return items;
    }

    /**
     * Loads the first page and replaces whatever adapter the list had. The empty view is hidden up
     * front so a new attempt clears an earlier "Could Not Load". On an error it comes back with
     * that text, plus a toast chosen from the server body or the Volley error type.
     */
    private void loadReports(String url) {
        setEmptyViewVisibility(View.GONE);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {
                progressBar.setVisibility(View.GONE);
                try {
                    // If parsing throws, reports keeps its earlier value, which is null before any
                    // success, so the adapter below is only created from a parsed result.
                    reports = parseReports(response);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (reports != null) {
                    adapter = new ReportAdapter2(getActivity(), reports, ReportListFragment.this);
                    recyclerView.setAdapter(adapter);
                }
            }

        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                setEmptyViewVisibility(View.VISIBLE);
                notFoundText.setText("Could Not Load");
                if (error != null) {
                    String errorBody;
                    // A non-null networkResponse means the server answered with an error status.
                    // Its body is read as UTF-8 JSON and its message toasted; a body that isn't
                    // such JSON shows no toast.
                    if (error.networkResponse != null) {
                        try {
                            errorBody = new String(error.networkResponse.data, "utf-8");
                            JSONObject json = new JSONObject(errorBody);
                            if (json.getBoolean("error")) {
                                showToast(json.getString("message"));
                            }
                        } catch (JSONException | UnsupportedEncodingException e) {
                        }
                    } else if (error instanceof NetworkError) {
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
                }
            }
        }) {
            // Both auth values are read from the application helper each time Volley asks, so a
            // token changed after the request was queued is still picked up.
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap();
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                return headers;
            }
        };
        // Volley's DefaultRetryPolicy grows the timeout by timeout times the multiplier on each
        // retry: 5000 ms, then 15000 ms, then 45000 ms, for at most three attempts.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2.0f));
        // Responses stay out of Volley's cache, so every load reaches the server and returns
        // current counts.
        jsonObjectRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(jsonObjectRequest);
    }


    /**
     * Reports whether a connected active network exists. A detached fragment, with no activity,
     * counts as offline, and a null NetworkInfo means there is no active network.
     */
    private boolean isNetworkAvailable() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return false;
        }
        NetworkInfo networkInfo = ((ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            return false;
        }
        return true;
    }

    /**
     * Fetches one more page and appends it to the adapter that loadReports created; an appended
     * page arriving before that adapter exists would hit a null adapter.
     */
    private void loadMoreReports(String url) {
        // Example: loadPage(2) sets page to 2 and builds "...?page=2", then this line makes page 3
        // while the request runs; an error brings it back to 2.
        page = page + 1;
        setEmptyViewVisibility(View.GONE);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {
                progressBar.setVisibility(View.GONE);
                // Cleared first so that a page that fails to parse appends nothing, instead of
                // appending the previous batch a second time.
                reports = null;
                try {
                    reports = parseReportPage(response);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (reports != null) {
                    adapter.addReports(reports);
                }
            }

        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                // The guard stops the counter from dropping below zero when an error arrives after
                // it was already reset to 0.
                if (page != 0) {
                    page--;
                }
                setEmptyViewVisibility(View.VISIBLE);
                notFoundText.setText("Could Not Load");
                if (error != null) {
                    String errorBody;
                    if (error.networkResponse != null) {
                        try {
                            errorBody = new String(error.networkResponse.data, "utf-8");
                            JSONObject json = new JSONObject(errorBody);
                            if (json.getBoolean("error")) {
                                showToast(json.getString("message"));
                            }
                        } catch (JSONException | UnsupportedEncodingException e) {
                        }
                    } else if (error instanceof NetworkError) {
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
                }
            }
        }) {
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap();
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                return headers;
            }
        };
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2.0f));
        jsonObjectRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Shows or hides the image, the container and the text of the empty state together, so they
     * never disagree.
     */
    public void setEmptyViewVisibility(int visibility) {
        notFoundImage.setVisibility(visibility);
        notFoundLayout.setVisibility(visibility);
        notFoundText.setVisibility(visibility);
    }

    /**
     * Returns silently when the fragment has no activity, since network callbacks can arrive after
     * it was detached.
     */
    public void showToast(String message) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }


    /**
     * POSTs a vote to the given URL and toasts the server's message, on an error flag as well as
     * on success. Failures follow the same toast choice as the loaders, but the list and empty
     * view are left alone.
     */
    public void sendVote(String url, int vote) {
        try {
            // Example: vote 1 builds {"in_favour":"1" }, so the number goes out as a JSON string,
            // not a number.
            requestBody = new JSONObject("{\"in_favour\":\"" + String.valueOf(vote) + "\" }");
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, requestBody, new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {
                try {
                    // The message is toasted either way; the value of success isn't used to choose
                    // what is shown.
                    if (!response.getBoolean("error")) {
                        response.getInt("success");
                        showToast(response.getString("message"));
                        return;
                    }
                    showToast(response.getString("message"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                if (error != null) {
                    String errorBody;
                    if (error.networkResponse != null) {
                        try {
                            errorBody = new String(error.networkResponse.data, "utf-8");
                            JSONObject json = new JSONObject(errorBody);
                            if (json.getBoolean("error")) {
                                showToast(json.getString("message"));
                            }
                        } catch (JSONException | UnsupportedEncodingException e) {
                        }
                    } else if (error instanceof NetworkError) {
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
                }
            }
        }) {
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }
        };
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2.0f));
        jsonObjectRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Asks for confirmation before voting. vote1 only fills the question, so "wrong" gives "Are
     * you sure this report is wrong?", while url and vote pass unchanged to sendVote. It reuses
     * the logout_dialog layout, with its btnGallery view as the question text.
     */
    public void showVoteDialog(final String url, final int vote, String vote1) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(1);
        dialog.setContentView(R.layout.logout_dialog);
        ((TextView) dialog.findViewById(R.id.btnGallery)).setText("Are you sure this report is " + vote1 + "?");
        ((Button) dialog.findViewById(R.id.btnAccept)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Dismissed before the request is sent, so the dialog is already closed when the
                // network work starts.
                dialog.dismiss();
                sendVote(url, vote);
            }
        });
        ((Button) dialog.findViewById(R.id.btnReject)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    /**
     * Entry point for the scroll listener. The query uses the page argument as received, and
     * loadMoreReports then moves the stored counter one past it.
     */
    public void loadPage(int page) {
        this.page = page;
        loadMoreReports("https://www.app.example/api/v1/reportings" + (this.page == 0 ? "?" : "?") + "page=" + page);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every view is looked up before any request is queued, because the callbacks reach
        // progressBar, recyclerView and the empty-view parts directly.
        View view = inflater.inflate(R.layout.fragment_report_screen, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.reportList);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        notFoundImage = (ImageView) view.findViewById(R.id.item_not_found_image);
        notFoundText = (TextView) view.findViewById(R.id.item_not_found_text);
        notFoundLayout = (RelativeLayout) view.findViewById(R.id.item_not_found_layout);
        recyclerView.setLayoutManager(mLayoutManager);
        // The listener only forwards its page number; what happens after that is decided by
        // loadPage.
        scrollListener = new EndlessScrollListener(mLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                loadPage(page);
            }
        };
        recyclerView.addOnScrollListener(scrollListener);
        // Offline at creation means no request is sent: the spinner is hidden and the list is left
        // without an adapter.
        if (isNetworkAvailable()) {
            progressBar.setVisibility(View.VISIBLE);
            loadReports("https://www.app.example/api/v1/reportings");
        } else {
            progressBar.setVisibility(View.GONE);
        }
        return view;
    }
}
