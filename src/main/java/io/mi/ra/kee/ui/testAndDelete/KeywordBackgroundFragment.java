/*
 * Shows photo search results for one randomly chosen keyword in a single row that scrolls
 * sideways, and passes the tapped photo's fields to the host activity. onCreateView builds the
 * row, stores the keyword from randomQuery in the query field, and queues two GET requests. The
 * first is fetchPhotos, for the unpaged set, whose reply creates the adapter. The second goes
 * through loadPage to loadNextPage for the next page, whose reply is appended to that adapter.
 * Both requests go to the application's shared queue tagged with this fragment, and both replies
 * are parsed by parsePhotos.
 */
package io.mi.ra.kee.ui.testAndDelete;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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

import io.mi.ra.kee.ui.adapter.RecyclerItemClickListener;
import app.feed.adapter.EndlessScrollListener;
import app.feed.adapter.PhotoHorizontalAdapter;
import app.model.UnsplashPhoto;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.NewChallengeEntryPublishActivity;
import io.mi.ra.kee.ui.app.MyApplication;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Picks one random keyword when the view is created and shows the matching photos in a single
 * horizontal row. Tapping a photo passes its fields to the hosting NewChallengeEntryPublishActivity.
 */
public class KeywordBackgroundFragment extends Fragment {
    /**
     * Created only in fetchPhotos' reply, and replaced there on each successful reply;
     * loadNextPage's reply appends to it, so it must exist before a page reply is handled.
     */
    private PhotoHorizontalAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Holds the last list parsePhotos returned in fetchPhotos; it stays null until a first reply
     * parses.
     */
    private List<UnsplashPhoto> photos;
    private ProgressBar progressBar;
    /**
     * Number of the page last requested: loadNextPage raises it before sending, and its error
     * listener lowers it again.
     */
    private int page = 1;
    private Random random = new Random();
    /**
     * Keyword set once in onCreateView; loadNextPage reads this field, so every page searches the
     * same term as the first request.
     */
    private String query = "";


    /**
     * Maps each element of the reply's photos array to an UnsplashPhoto, in array order. A reply
     * without a photos array, or any element without a src object, throws JSONException and no
     * list is returned at all, not even the elements already read. Missing string fields become
     * empty strings through optString.
     */
    private List<UnsplashPhoto> parsePhotos(org.json.JSONObject mJsonObject) throws org.json.JSONException {
        List<UnsplashPhoto> mPhotoBackgroundList = new ArrayList<>();
        org.json.JSONArray mJsonArray = mJsonObject.getJSONArray("photos");
        for (int i = 0; i < mJsonArray.length(); i++) {
            org.json.JSONObject mpPhotoJsonObject = mJsonArray.getJSONObject(i);
            UnsplashPhoto map = new UnsplashPhoto();
            org.json.JSONObject userJsonObject = mpPhotoJsonObject.getJSONObject("src");
            // The displayed link and the big-size link are both taken from src.large; the download
            // location is taken from src.original.
            map.setPhotoLink(userJsonObject.optString("large"));
            map.setPhotoId(mpPhotoJsonObject.optString("id"));
            map.setPhotographerName(mpPhotoJsonObject.optString("photographer"));
            map.setPhotographerLink(mpPhotoJsonObject.optString("photographer_url"));
            Log.d("unsplash_response_json", "id : " + mpPhotoJsonObject.optString("id") + " photo link : " + mpPhotoJsonObject.optString("thumb") + " photographer name : " + mpPhotoJsonObject.optString("name"));
            map.setPhotoLinkBigSize(userJsonObject.optString("large"));
            map.setDownloadLocation(userJsonObject.optString("original"));
            mPhotoBackgroundList.add(map);
        }
        return mPhotoBackgroundList;
    }

    /**
     * Sends the first search for the given keyword with no page parameter and, on success, shows
     * the parsed photos as the whole row.
     */
    private void fetchPhotos(final String query) {
        Uri.Builder buildUpon = Uri.parse("https://api.pexels.com/v1/search").buildUpon();
        // The progress bar is shown before the request is built; each listener hides it again when
        // the request ends.
        progressBar.setVisibility(View.VISIBLE);
        // The client_id value is read from a string resource and sent in the URL. getHeaders adds
        // Authorization and authapi as headers.
        buildUpon.appendQueryParameter("client_id", getString(R.string.client_id_unsplash));
        buildUpon.appendQueryParameter("width", "500");
        buildUpon.appendQueryParameter("size", "small");
        buildUpon.appendQueryParameter("height", "500");
        buildUpon.appendQueryParameter("fit", "crop");
        buildUpon.appendQueryParameter("fm", "png");
        buildUpon.appendQueryParameter("content_filter", "high");
        // appendQueryParameter encodes the keyword, so a term with spaces or symbols still gives a
        // valid URL.
        buildUpon.appendQueryParameter("query", query);
        buildUpon.appendQueryParameter("orientation", "square");
        buildUpon.appendQueryParameter("order_by", "popular");
        buildUpon.appendQueryParameter("per_page", "20");
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, buildUpon.toString(), new Response.Listener<org.json.JSONObject>() {
            @Override
            public void onResponse(org.json.JSONObject response) {
                try {
                    progressBar.setVisibility(View.GONE);
                    Log.d("unsplash_response", response.toString());
                    try {
                        // If parsing throws, photos keeps its earlier value (null on the first
                        // call), and the null check below then skips setting an adapter.
                        photos = parsePhotos(response);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (photos != null) {
                        // A new adapter replaces any earlier one, so this reply's list becomes the
                        // whole row and drops anything appended before.
                        adapter = new PhotoHorizontalAdapter(getActivity(), photos);
                        recyclerView.setAdapter(adapter);
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                if (error != null) {
                    Log.d("unsplash_response", error.toString());
                    // When the server sent a body, it is decoded as UTF-8. If decoding or parsing
                    // fails, the catch falls through to the type checks below.
                    if (error.networkResponse != null) {
                        try {
                            org.json.JSONObject jSONObject = new org.json.JSONObject(new String(error.networkResponse.data, "utf-8"));
                            // A JSON body shows its message only when error is true. A JSON body
                            // with error false returns with no toast. A body without an error key
                            // throws in getBoolean and falls through to the type checks.
                            if (jSONObject.getBoolean("error")) {
                                showToast(jSONObject.getString("message"));
                                return;
                            }
                            return;
                        } catch (org.json.JSONException | UnsupportedEncodingException ignored) {
                        }
                    }
                    // The branches are tested in order and the first match wins; an error of none
                    // of these types returns without a message.
                    if (error instanceof NetworkError) {
                        showToast("Network issue");
                        return;
                    } else if (error instanceof ServerError) {
                        showToast("Something went wrong");
                        return;
                    } else if (error instanceof AuthFailureError) {
                        showToast("Authentication Failure");
                        return;
                    } else if (error instanceof ParseError) {
                        showToast("Something went wrong");
                        return;
                    } else if (error instanceof NoConnectionError) {
                        showToast("No internet connection");
                        return;
                    } else if (error instanceof TimeoutError) {
                        showToast("Timeout");
                        return;
                    } else {
                        return;
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("Authorization", getString(R.string.client_id_pexel));
                hashMap.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return hashMap;
            }
        };
        // Zero retries: a single failed attempt goes straight to the error listener.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 1.0f));
        // The tag is this fragment, the same object onDestroy passes to cancelPendingRequests.
        jsonObjectRequest.setTag(this);
        MyApplication.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Requests the page after the current value of page and appends its photos to the existing
     * adapter. For example, loadPage(1) stores 1, the increment here makes it 2, and the URL ends
     * with &page=2.
     */
    private void loadNextPage() {
        page++;
        setLoadingState(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        Uri.Builder buildUpon = Uri.parse("https://api.pexels.com/v1/search").buildUpon();
        buildUpon.appendQueryParameter("width", "500");
        buildUpon.appendQueryParameter("size", "small");
        buildUpon.appendQueryParameter("height", "500");
        buildUpon.appendQueryParameter("fit", "crop");
        buildUpon.appendQueryParameter("fm", "png");
        buildUpon.appendQueryParameter("content_filter", "high");
        buildUpon.appendQueryParameter("query", query);
        buildUpon.appendQueryParameter("orientation", "square");
        buildUpon.appendQueryParameter("order_by", "popular");
        buildUpon.appendQueryParameter("per_page", "20");
        // The page number is added by string concatenation after the built URI, which already
        // holds query parameters, so & is the right separator.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, buildUpon.toString() + "&page=" + page, new Response.Listener<org.json.JSONObject>() {
            @Override
            public void onResponse(org.json.JSONObject response) {
                progressBar.setVisibility(View.GONE);
                try {
                    // addPhotos needs the adapter built by fetchPhotos' reply. If that reply has
                    // not arrived or did not parse, the call throws, and the catch only prints the
                    // trace, so this page's photos are not shown.
                    adapter.addPhotos(parsePhotos(response));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Undoes the increment made before sending, so the next load asks for the same
                // page again. The check keeps page from going below zero. For example, a failed
                // request for page 3 leaves page at 2.
                if (page != 0) {
                    page--;
                }
                progressBar.setVisibility(View.GONE);
                if (error != null) {
                    Log.d("unsplash_response", error.toString());
                    if (error.networkResponse != null) {
                        try {
                            org.json.JSONObject jSONObject = new org.json.JSONObject(new String(error.networkResponse.data, "utf-8"));
                            if (jSONObject.getBoolean("error")) {
                                showToast(jSONObject.getString("message"));
                                return;
                            }
                            return;
                        } catch (org.json.JSONException | UnsupportedEncodingException ignored) {
                        }
                    }
                    if (error instanceof NetworkError) {
                        showToast("Network issue");
                        return;
                    } else if (error instanceof ServerError) {
                        showToast("Something went wrong");
                        return;
                    } else if (error instanceof AuthFailureError) {
                        showToast("Authentication Failure");
                        return;
                    } else if (error instanceof ParseError) {
                        showToast("Something went wrong");
                        return;
                    } else if (error instanceof NoConnectionError) {
                        showToast("No internet connection");
                        return;
                    } else if (error instanceof TimeoutError) {
                        showToast("Timeout");
                        return;
                    } else {
                        return;
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> hashMap = new HashMap<>();
                hashMap.put("Authorization", getString(R.string.client_id_pexel));
                hashMap.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return hashMap;
            }
        };
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 1.0f));
        jsonObjectRequest.setTag(this);
        MyApplication.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * True only when an active network exists and reports itself connected. getActivity() is
     * dereferenced, so the fragment must be attached when this runs.
     */
    private boolean isNetworkAvailable() {
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Called by the scroll listener and by onCreateView. It stores the given number and, when
     * online, lets loadNextPage request the page after it, so loadPage(n) asks for page n + 1.
     */
    public void loadPage(int page) {
        this.page = page;
        if (isNetworkAvailable()) {
            loadNextPage();
        } else {
            // When offline, no request is sent and page keeps the value just stored.
            setLoadingState(View.VISIBLE);
            showToast("No internet connection");
        }
    }

    public void setLoadingState(int i) {
    }

    /**
     * Builds the row, wires up scrolling and taps, then starts both loads before returning the
     * view.
     */
    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.activity_image_background, viewGroup, false);
        recyclerView = view.findViewById(R.id.rv);
        // One span in horizontal orientation gives a single row that scrolls sideways.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 1, GridLayoutManager.HORIZONTAL, false);
        gridLayoutManager.setOrientation(GridLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(gridLayoutManager);
        progressBar = view.findViewById(R.id.progressBar);
        recyclerView.addOnScrollListener(new EndlessScrollListener(gridLayoutManager) {
            @Override
            public void onLoadMore(int i, int i2) {
                // The listener's first argument is used as the page number, so loadNextPage
                // requests the page after it.
                loadPage(i);
            }
        });
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int i) {
                // Reads the photo fields from views in the tapped row, so the row layout must
                // contain all five ids. The host must be NewChallengeEntryPublishActivity: the cast
                // below throws ClassCastException under any other activity.
                String bgLink = ((TextView) view.findViewById(R.id.photo_link_big_size)).getText().toString();
                String photoId = ((TextView) view.findViewById(R.id.photo_id)).getText().toString();
                String photograherName = ((TextView) view.findViewById(R.id.photographer_name)).getText().toString();
                String photograherLink = ((TextView) view.findViewById(R.id.photographer_link)).getText().toString();
                String downloadLink = ((TextView) view.findViewById(R.id.download_link)).getText().toString();
                Intent intent = new Intent();
                intent.putExtra("BG_LINK", bgLink);
                intent.putExtra("UNSPLASH_ID", photoId);
                intent.putExtra("PHOTOGRAPHER_NAME", photograherName);
                intent.putExtra("PHOTOGRAPHER_LINK", photograherLink);
                intent.putExtra("DOWNLOAD_LOCATION", downloadLink);
                ((NewChallengeEntryPublishActivity) getActivity()).setUnsplashPhoto(bgLink, photoId, photograherName, photograherLink, downloadLink);
            }
        }));

        // The keyword is stored in the field before any request, because loadNextPage reads the
        // field rather than a parameter.
        query = randomQuery();
        showToast(query);
        // Both requests are queued back to back with no wait between them. fetchPhotos builds the
        // adapter, while loadPage(1) at once asks for page 2, whose photos are appended only if
        // that adapter exists by the time its reply arrives.
        fetchPhotos(query);
        page = 1;
        loadPage(1);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hands this fragment, the tag given to every request here, to cancelPendingRequests after
        // the base class has run its own teardown.
        MyApplication.getInstance().cancelPendingRequests(this);
    }

    public void showToast(String str) {
    }

    /**
     * Returns one of 20 fixed keywords. Draws 1 to 20 map to one case each.
     */
    public String randomQuery() {
        // nextInt(21) returns 0 to 20. A draw of 0 has no case of its own and falls to the
        // default.
        switch (random.nextInt(21)) {
            case 1:
                return "beach";
            case 2:
                return "sunset";
            case 3:
                return "trees";
            case 4:
                return "texture";
            case 5:
                return "orange";
            case 6:
                return "red";
            case 7:
                return "green";
            case 8:
                return "purple";
            case 9:
                return "black";
            case 10:
                return "white";
            case 11:
                return "vase";
            case 12:
                return "petals";
            case 13:
                return "sky";
            case 14:
                return "leaves";
            case 15:
                return "flower";
            case 16:
                return "pattern";
            case 17:
                return "dark";
            case 18:
                return "yellow";
            case 19:
                return "blue";
            case 20:
                return "flatlay";
            // Reached only for a draw of 0, so sunset is returned for 2 of the 21 equally likely
            // draws and every other keyword for 1 of 21.
            default:
                return "sunset";
        }
    }
}
