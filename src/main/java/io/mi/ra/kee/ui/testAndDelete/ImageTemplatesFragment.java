/*
 * Fetches image templates from the server, lists them in one sideways-scrolling row, and passes
 * the tapped one to the host NewPostPublishActivity. onCreateView starts loadTemplates, which
 * requests the first batch, parses it with parseTemplates and installs an ImageAdapter inside a
 * LoadingAdapter. The LoadingAdapter calls onLoadMore for more, and loadMoreTemplates fetches the
 * next page and appends it. parseTemplates also stores the server's total in totalCount, which
 * decides when paging stops. page, totalCount, templates and the two adapters are state shared by
 * these callbacks and the click listener.
 */
package io.mi.ra.kee.ui.testAndDelete;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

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
import io.mi.ra.kee.ui.adapter.LoadingAdapter;
import io.mi.ra.kee.ui.adapter.RecyclerItemClickListener;
import io.mi.ra.kee.ui.activity.NewPostPublishActivity;
import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.model.Slot;
import io.mi.ra.kee.ui.model.Stats;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageTemplatesFragment extends Fragment implements LoadingAdapter.OnLoadMoreListener {

    /**
     * Number placed in the next load-more URL. It is set to 1 by loadTemplates, raised as each
     * load-more is queued and lowered if that request fails. Because the URL is built first, the
     * first load-more after a fresh load requests page=1 and leaves page at 2.
     */
    private int page = 1;
    /**
     * Total item count reported by the server. Every parse overwrites it, even when the response
     * reports an error.
     */
    private int totalCount;

    private RecyclerView recyclerView;

    /**
     * Wrapper adapter attached to the RecyclerView that triggers onLoadMore. It and
     * templateAdapter are rebuilt together only when loadTemplates succeeds, which
     * loadMoreTemplates relies on.
     */
    private LoadingAdapter adapter;
    private ImageAdapter templateAdapter;

    /**
     * Read by the click handler. After loadTemplates it is the same list instance given to the
     * ImageAdapter.
     */
    private List<Slot> templates = new ArrayList<>();

    private ProgressBar progressBar;

    /**
     * A public no-argument constructor lets the framework recreate the fragment.
     */
    public ImageTemplatesFragment() {
    }

    /**
     * Returns an empty list when "error" is true or "success" is not 1, but totalCount is still
     * updated first. A missing "count" throws JSONException. A missing or non-numeric numeric
     * field makes parseInt throw NumberFormatException, which the callers catch along with
     * JSONException.
     */
    public List<Slot> parseTemplates(JSONObject response) throws JSONException {
        List<Slot> _t_ = new ArrayList<>();


        totalCount = Integer.valueOf(response.getString("count"));
        // Logged only after "count" has been read, so a response without "count" throws before
        // anything is logged.
        Log.d("Images_Response", response.toString());

        if (!response.getBoolean("error")) {
            // optString gives the value as text, so both a numeric 1 and the string "1" pass the
            // check.
            int success = Integer.parseInt(response.optString("success"));

            if (success == 1) {
                JSONArray templates = response.optJSONArray("templates");
                // One Slot is made per array element, in server order, so adapter positions match
                // list indexes.
                for (int i = 0; i < templates.length(); i++) {
                    JSONObject object = templates.optJSONObject(i);

                    // Colour fields are strings parsed to ints, for example "0" becomes 0. Font
                    // and name stay as text.
                    Stats stats = new Stats(Integer.parseInt(object.optString("text_color")),
                            Integer.parseInt(object.optString("bg_color")), object.optString("text_font"), object.optString("name"));
                    stats.setTextBgColor(Integer.parseInt(object.optString("text_bg_color")));

                    Slot slot = new Slot(object.optString("image_url"), Integer.parseInt(object.optString("id")), stats);
                    slot.setPaid(Integer.parseInt(object.optString("is_paid")));

                    _t_.add(slot);
                }
            }

        }
        return _t_;
    }

    /**
     * Reloads from the first batch. It shows the progress bar, sends an authenticated GET and, on
     * success, swaps in a new list and new adapters.
     */
    public void loadTemplates() {
        page = 1;
        progressBar.setVisibility(View.VISIBLE);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, "https://www.app.example/api/v1/templates/new_image_templates", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The bar is hidden before parsing, so a bad response does not leave it spinning.
                progressBar.setVisibility(View.GONE);

                try {
                    List<Slot> templatesSlot = parseTemplates(response);
                    // The old list is cleared before the field is pointed at the newly parsed
                    // list.
                    if (!templates.isEmpty()) {
                        templates.clear();
                    }
                    templates = templatesSlot;
                    if (templatesSlot != null) {
                        templateAdapter = new ImageAdapter(getActivity(), templatesSlot);
                        // Registering this fragment as listener lets LoadingAdapter call
                        // onLoadMore when the end of the row is reached.
                        adapter = new LoadingAdapter(getActivity(), templateAdapter, ImageTemplatesFragment.this);
                        recyclerView.setAdapter(adapter);
                    }
                } catch (JSONException | NumberFormatException e) {}
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                // A response body, if present, is decoded as UTF-8 and parsed as JSON. With no
                // response, the Volley error type picks the message text, and an unlisted type
                // returns without calling showMessage.
                if (error != null) {
                    if (error.networkResponse != null) {
                        String body;
                        //get response body and parse with appropriate encoding
                        try {
                            body = new String(error.networkResponse.data, "utf-8");
                            JSONObject jSONObject = new JSONObject(body);
                            boolean isError = jSONObject.getBoolean("error");
                        } catch (JSONException | UnsupportedEncodingException e) {
                        }
                    } else {
                        String errorMessage = "Something went wrong";
                        if (error instanceof NetworkError) {
                            errorMessage = "Network issue";
                        } else if (error instanceof ServerError) {
                            errorMessage = "Something went wrong";
                        } else if (error instanceof AuthFailureError) {
                            errorMessage = "Authentication Failure";
                        } else if (error instanceof ParseError) {
                            errorMessage = "Something went wrong";
                        } else if (error instanceof NoConnectionError) {
                            errorMessage = "No internet connection";
                        } else if (error instanceof TimeoutError) {
                            errorMessage = "Timeout";
                        } else
                            return;

                        showMessage(errorMessage);
                    }
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                params.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                return params;

            }
        };
        // The first attempt waits 5000 ms, with at most 2 retries and a backoff of 2.0. Each retry
        // adds twice the current timeout, giving 5000, 15000 and 45000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2.0F));
        // Volley's response cache is skipped, so reloads always hit the server.
        request.setShouldCache(false);

        // Sent through the shared application queue tagged "SEND_POST", so requests can be
        // cancelled by that tag.
        MyApplication.getInstance().addToRequestQueue(request, "SEND_POST");
    }

    /**
     * The progress bar is not shown here. page moves up when the request is queued and back down
     * if it fails.
     */
    public void loadMoreTemplates(String url) {
        // Raised before queuing so the next page number is ready. The error listener restores it.
        page++;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    List<Slot> templatesSlot = parseTemplates(response);
                    // New items are appended to the current ImageAdapter, whose count is then
                    // checked against totalCount.
                    templateAdapter.addImages(templatesSlot);

                    //check weather all data are being loaded
                    if (templateAdapter.getItemCount() >= totalCount) {
                        //you have reached to the bottom of your recycler view
                        adapter.onLoadFinished(false);
                    } else {
                        adapter.onLoadFinished(true);
                    }
                } catch (JSONException | NumberFormatException e) {
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Restores page so the failed page is requested again on the next onLoadMore.
                page--;
                adapter.onLoadFinished(false);
                if (error != null) {
                    if (error.networkResponse != null) {
                        String body;
                        //get response body and parse with appropriate encoding
                        try {
                            body = new String(error.networkResponse.data, "utf-8");
                            JSONObject jSONObject = new JSONObject(body);
                            boolean isError = jSONObject.getBoolean("error");
                        } catch (JSONException | UnsupportedEncodingException e) {
                        }
                    } else {
                        String errorMessage = "Something went wrong";
                        if (error instanceof NetworkError) {
                            errorMessage = "Network issue";
                        } else if (error instanceof ServerError) {
                            errorMessage = "Something went wrong";
                        } else if (error instanceof AuthFailureError) {
                            errorMessage = "Authentication Failure";
                        } else if (error instanceof ParseError) {
                            errorMessage = "Something went wrong";
                        } else if (error instanceof NoConnectionError) {
                            errorMessage = "No internet connection";
                        } else if (error instanceof TimeoutError) {
                            errorMessage = "Timeout";
                        } else
                            return;

                        showMessage(errorMessage);
                    }
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                params.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                return params;

            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2.0F));
        request.setShouldCache(false);

        MyApplication.getInstance().addToRequestQueue(request, "SEND_POST");
    }

    public void showMessage(String s) {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rv and progressBar are looked up before loadTemplates, which uses the progress bar
        // immediately.
        View v = inflater.inflate(R.layout.activity_image_background, container, false);
        recyclerView = v.findViewById(R.id.rv);
        progressBar = v.findViewById(R.id.progressBar);

        // One span laid out horizontally makes a single sideways-scrolling row. setOrientation
        // sets the same orientation again.
        GridLayoutManager llm = new GridLayoutManager(getActivity(), 1, GridLayoutManager.HORIZONTAL, false);
        llm.setOrientation(GridLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(llm);

        // Every view creation triggers a new first-page load.
        loadTemplates();

        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        ((NewPostPublishActivity) getActivity()).enterDesignMode();
                        if (!templates.isEmpty() && position < templates.size() && position >= 0) {
                            ((NewPostPublishActivity) getActivity()).applyTemplate(templates.get(position).getStats().getTextColor(),
                                    templates.get(position).getStats().getTextFont(), templates.get(position).getImageUrl(), templates.get(position).getId(),
                                    templates.get(position).getStats().getTextBgColor(), templates.get(position).getPaid());

                        }
                    }
                })
        );
        return v;
    }

    @Override
    public void onLoadMore() {
        // Built from the current page, before loadMoreTemplates increments it.
        loadMoreTemplates("https://www.app.example/api/v1/templates/new_image_templates" + "?page=" + page);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Whenever the pager marks this fragment visible, the host activity shows a toast about
        // square posts.
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            ((NewPostPublishActivity) getActivity()).showToast("This configuration will make your post square sized.");
        }
    }

}
