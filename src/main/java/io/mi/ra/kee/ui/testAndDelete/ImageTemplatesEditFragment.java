/*
 * Shows server image templates in a single horizontal row and, when one is tapped, hands its
 * settings to the host NewPostPublishEditActivity. onCreateView sets up the list and calls
 * loadTemplates, which fetches the first batch with Volley and builds an ImageAdapter wrapped in a
 * LoadingAdapter. That LoadingAdapter calls back onLoadMore, which requests the next page through
 * loadMoreTemplates and appends the results. Both fetch paths use parseTemplates, which turns the
 * JSON into Slot objects and records the server's total in totalCount. The fields page, totalCount
 * and templates, and the two adapters, are shared by these callbacks and the click listener.
 */
package io.mi.ra.kee.ui.testAndDelete;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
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
import io.mi.ra.kee.ui.activity.NewPostPublishEditActivity;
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

public class ImageTemplatesEditFragment extends Fragment implements LoadingAdapter.OnLoadMoreListener {

    /**
     * Page number put into the next load-more URL. loadTemplates resets it to 1, loadMoreTemplates
     * raises it before queuing, and a failed load-more lowers it again. onLoadMore builds the URL
     * before the increment, so after loadTemplates the first load-more asks for page=1 and leaves
     * page at 2.
     */
    private int page = 1;
    /**
     * Server-reported "count", overwritten by every parse, including error responses.
     * loadMoreTemplates compares it with the adapter's item count to decide whether more pages
     * remain.
     */
    private int totalCount;

    private RecyclerView recyclerView;

    /**
     * Outer adapter given to the RecyclerView, with this fragment as its load-more listener. Both
     * adapters are replaced together on each successful loadTemplates, so loadMoreTemplates needs
     * one first load to have succeeded before it can append.
     */
    private LoadingAdapter adapter;
    private ImageAdapter templateAdapter;

    /**
     * List the click handler indexes into. loadTemplates points it at the same list instance it
     * passes to the new ImageAdapter.
     */
    private List<Slot> templates = new ArrayList<>();

    private ProgressBar progressBar;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public ImageTemplatesEditFragment() {
    }

    /**
     * Gives an empty list when "error" is true or "success" is not 1, yet totalCount is already
     * updated. A missing "count" throws JSONException. A missing or non-numeric numeric field
     * makes parseInt throw NumberFormatException, which the callers catch along with
     * JSONException.
     */
    public List<Slot> parseTemplates(JSONObject response) throws JSONException {
        List<Slot> _t_ = new ArrayList<>();


        totalCount = Integer.valueOf(response.getString("count"));

        if (!response.getBoolean("error")) {
            // optString returns the field as text whether the server sends 1 or "1", so both parse
            // to 1 here.
            int success = Integer.parseInt(response.optString("success"));

            if (success == 1) {
                JSONArray templates = response.optJSONArray("templates");
                // Each array element becomes one Slot, and the order is kept, so list positions
                // match server order.
                for (int i = 0; i < templates.length(); i++) {
                    JSONObject object = templates.optJSONObject(i);

                    // Colours arrive as strings and are parsed to ints. For example, "16777215"
                    // becomes 16777215. The font and name are kept as text.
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
     * Starts the list over from the first batch. It shows the progress bar and queues a GET
     * carrying the auth headers. On success it replaces templates and both adapters.
     */
    public void loadTemplates() {
        page = 1;
        progressBar.setVisibility(View.VISIBLE);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, "https://www.app.example/api/v1/templates/new_image_templates", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Hidden before parsing, so the bar goes away even when the response cannot be
                // parsed.
                progressBar.setVisibility(View.GONE);

                try {
                    List<Slot> templatesSlot = parseTemplates(response);
                    // The previous list is emptied before the field moves to the newly parsed one.
                    if (!templates.isEmpty()) {
                        templates.clear();
                    }
                    templates = templatesSlot;
                    if (templatesSlot != null) {
                        templateAdapter = new ImageAdapter(getActivity(), templatesSlot);
                        // Passing this fragment as the listener is how scrolling to the end
                        // reaches onLoadMore.
                        adapter = new LoadingAdapter(getActivity(), templateAdapter, ImageTemplatesEditFragment.this);
                        recyclerView.setAdapter(adapter);
                    }
                } catch (JSONException | NumberFormatException e) {}
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                // With a network response, the body is decoded as UTF-8 and read as JSON. Without
                // one, the message is chosen by the Volley error subclass, and a subclass not
                // listed returns without calling showMessage.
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
        // The first attempt times out after 5000 ms, with up to 2 retries. Volley grows the
        // timeout by timeout times 2.0 each retry, so it goes 5000, 15000, then 45000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2.0F));
        // Caching is off, so every load goes to the network instead of Volley's cache.
        request.setShouldCache(false);

        // Queued through the app-wide queue under the tag "SEND_POST", which the queue can use to
        // cancel by tag.
        MyApplication.getInstance().addToRequestQueue(request, "SEND_POST");
    }

    /**
     * No progress bar here. page is raised as soon as the request is queued and lowered again
     * if the request fails.
     */
    public void loadMoreTemplates(String url) {
        page++;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    List<Slot> templatesSlot = parseTemplates(response);
                    // Parsed items are appended to the existing ImageAdapter. Its item count then
                    // decides whether the loading adapter keeps asking for more.
                    templateAdapter.addImages(templatesSlot);

                    //check weather all data are being loaded
                    if (templateAdapter.getItemCount() >= totalCount) {
                        //you have reached to the bottom of your recycler view
                        adapter.onLoadFinished(false);
                    } else {
                        adapter.onLoadFinished(true);
                    }
                } catch (JSONException | NumberFormatException e) {
                    // A malformed page stops further loading.
                    adapter.onLoadFinished(false);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Undoes the increment from the start of loadMoreTemplates, so the next onLoadMore
                // asks for the same page again.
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

    public void showMessage(String s) {}


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views must be found before loadTemplates runs, because loadTemplates uses
        // progressBar right away.
        View v = inflater.inflate(R.layout.activity_image_background, container, false);
        recyclerView = v.findViewById(R.id.rv);
        progressBar = v.findViewById(R.id.progressBar);

        // A span count of 1 with horizontal orientation gives a single row that scrolls sideways.
        // The setOrientation call repeats the orientation already passed to the constructor.
        GridLayoutManager llm = new GridLayoutManager(getActivity(), 1, GridLayoutManager.HORIZONTAL, false);
        llm.setOrientation(GridLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(llm);

        // A fresh first-page load starts every time the view is created.
        loadTemplates();

        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        ((NewPostPublishEditActivity) getActivity()).layoutText();
                        if (!templates.isEmpty() && position < templates.size() && position >= 0) {
                            ((NewPostPublishEditActivity) getActivity()).applyTemplate(templates.get(position).getStats().getTextColor(),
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
        // The URL uses page before loadMoreTemplates raises it.
        loadMoreTemplates("https://www.app.example/api/v1/templates/new_image_templates" + "?page=" + page);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Each time the pager marks this fragment visible, the host activity shows a toast about
        // square posts.
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            ((NewPostPublishEditActivity) getActivity()).showToast("This configuration will make your post square sized.");
        }
    }

}
