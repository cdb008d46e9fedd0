/*
 * Shows the votes the user has cast, one row per reporting id with its status, in a RecyclerView
 * fed from the user votes endpoint through Volley. onCreateView binds the list and spinner,
 * attaches an EndlessScrollListener whose onLoadMore goes to loadPage, and starts the first load
 * with loadVotes when a network is connected. loadVotes creates the VoteAdapter and loadMoreVotes
 * appends later pages to it, so the first load must have finished before appending works. The page
 * counter is shared between loadPage, loadMoreVotes and its error callback. There is no empty
 * view, so failures appear only as toasts.
 */
package io.selnezo.ui.fragment;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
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
import io.mi.ra.kee.ui.adapter.VoteAdapter;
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

public class UserVotesFragment extends Fragment {
    private RecyclerView recyclerView;
    private VoteAdapter adapter;
    /**
     * Latest parsed batch only: the first page after loadVotes, or the newest appended page after
     * loadMoreVotes.
     */
    private List<Credentials> votes;
    EndlessScrollListener scrollListener;
    /**
     * loadPage sets it, loadMoreVotes raises it by one before sending, and a failed page lowers it
     * again.
     */
    private int page = 0;
    private ProgressBar progressBar;


    public static UserVotesFragment newInstance() {
        return new UserVotesFragment();
    }

    /**
     * Turns the votes array into rows, or toasts the server message when error is true and returns
     * an empty list. Never returns null, so callers get either rows, an empty list or an
     * exception.
     */
    private List<Credentials> parseVotes(JSONObject jsonObject) throws JSONException {
        List<Credentials> items = new ArrayList();
        // Writes the whole response to the debug log on every parse, including appended pages.
        Log.d("screened reports", jsonObject.toString());
        if (!jsonObject.getBoolean("error")) {
            JSONArray jsonArray = jsonObject.optJSONArray("votes");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.optJSONObject(i);
                // Credentials serves as the row model. Text holds the summary, so id 42 with
                // status S gives "Report ID : 42\nReport Status : S".
                Credentials item = new Credentials(object.optString("reporting_id"), object.optString("status_message"));
                // A missing or non-numeric post_id throws here, and the page is then discarded by
                // the caller's catch.
                item.setListing(new Listing(Integer.valueOf(object.optString("post_id")).intValue()));
                item.setText("Report ID : " + object.optString("reporting_id") + "\nReport Status : " + object.optString("status_message"));
                items.add(item);
            }
        } else {
            // Calls Toast directly with getActivity(); that is only reached through the response
            // callbacks, which return early when there is no activity.
            Toast.makeText(getActivity(), "" + jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
        }
        return items;
    }

    /**
     * Loads the first page and installs a new VoteAdapter, replacing any earlier one. On failure
     * it only hides the spinner and toasts a message chosen from the server body or the Volley
     * error type.
     */
    private void loadVotes(String url) {
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {
                // Responses that arrive after the fragment was detached are ignored, which keeps
                // the toast and adapter calls below from running without a context.
                if (getActivity() == null) {
                    return;
                }
                progressBar.setVisibility(View.GONE);
                try {
                    votes = parseVotes(response);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A parse exception leaves votes at its old value, which is null before the first
                // success, so no adapter is built from a failed first page.
                if (votes != null) {
                    adapter = new VoteAdapter(getActivity(), votes, UserVotesFragment.this);
                    recyclerView.setAdapter(adapter);
                }
            }

        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) {
                    return;
                }
                progressBar.setVisibility(View.GONE);
                if (error != null) {
                    String errorBody;
                    if (error.networkResponse != null) {
                        try {
                            errorBody = new String(error.networkResponse.data, "utf-8");
                            JSONObject json = new JSONObject(errorBody);
                            if (json.getBoolean("error")) {
                                Toast.makeText(getActivity(), "" + json.getString("message"), Toast.LENGTH_SHORT).show();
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
     * Returns false when the fragment has no activity or no active network is connected.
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
     * Appends one more page to the adapter set by loadVotes. Example: loadPage(3) requests
     * "...?page=3" and leaves page at 4 until an error sets it back to 3.
     */
    private void loadMoreVotes(String url) {
        page = page + 1;
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {
                if (getActivity() == null) {
                    return;
                }
                progressBar.setVisibility(View.GONE);
                try {
                    votes = parseVotes(response);
                    // The append sits inside the try, so a page that fails to parse is skipped,
                    // not added again from the previous batch.
                    if (votes != null) {
                        adapter.addVotes(votes);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) {
                    return;
                }
                progressBar.setVisibility(View.GONE);
                // Rolls back the increment made before the request, but never below zero.
                if (page != 0) {
                    page--;
                }
                if (error != null) {
                    String errorBody;
                    if (error.networkResponse != null) {
                        try {
                            errorBody = new String(error.networkResponse.data, "utf-8");
                            JSONObject json = new JSONObject(errorBody);
                            if (json.getBoolean("error")) {
                                Toast.makeText(getActivity(), "" + json.getString("message"), Toast.LENGTH_SHORT).show();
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
     * Called by the scroll listener. The URL uses the page argument, while the stored counter ends
     * one higher once loadMoreVotes runs.
     */
    public void loadPage(int page) {
        this.page = page;
        loadMoreVotes("https://www.app.example/api/v1/user/votes" + (this.page == 0 ? "?" : "?") + "page=" + page);
    }

    /**
     * Unlike the report list, this does not check for a detached fragment; its callers in this
     * class check getActivity() before reaching it.
     */
    public void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the report screen layout and takes only the list and spinner from it; the
        // empty-state views in it are never touched here.
        View view = inflater.inflate(R.layout.fragment_report_screen, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.reportList);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        recyclerView.setLayoutManager(mLayoutManager);
        // Each page number the listener reports goes straight to loadPage, which fetches and
        // appends that page.
        scrollListener = new EndlessScrollListener(mLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                loadPage(page);
            }
        };
        recyclerView.addOnScrollListener(scrollListener);
        // When offline at creation no request is made and the spinner is hidden, leaving the list
        // empty with no message.
        if (isNetworkAvailable()) {
            progressBar.setVisibility(View.VISIBLE);
            loadVotes("https://www.app.example/api/v1/user/votes");
        } else {
            progressBar.setVisibility(View.GONE);
        }
        return view;
    }
}
