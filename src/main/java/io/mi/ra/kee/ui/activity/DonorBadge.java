/*
 * Shows a list of donation levels fetched from the server and runs in-app purchases for them, then
 * records each donation on the server. onCreate fetches the level list with a GET request and
 * shows it through LevelAdapter. It also starts BillingHelper; once setup succeeds, it registers a
 * PurchaseReceiver and queries the inventory, which consumes the first owned level it finds.
 * launchPurchaseFlow stores a new random payload; purchaseListener checks that payload and then
 * calls verifyPurchase, which POSTs the receipt. When recording fails, the purchase is saved with
 * donor status "0", and the next successful level fetch resends it through updateBadge.
 */
package io.mi.ra.kee.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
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
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import app.feed.adapter.LevelAdapter;
import app.model.KeyValue;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.helper.ActivityHelper;
import io.mi.ra.kee.ui.helper.BillingHelper;
import io.mi.ra.kee.ui.helper.BillingResult;
import io.mi.ra.kee.ui.helper.Inventory;
import io.mi.ra.kee.ui.helper.Purchase;
import io.mi.ra.kee.ui.helper.PurchaseReceiver;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes itself to PurchaseReceiver as its listener once billing setup succeeds; refreshInventory
 * is the overridden hook that reruns the inventory query.
 */
public class DonorBadge extends BaseActivity implements PurchaseReceiver.Listener {

    private LevelAdapter adapter;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private JSONObject receiptJson;
    private CoordinatorLayout coordinatorLayout;
    private Snackbar snackbar;
    /**
     * Level list endpoint; onCreate and the fab's click handler both pass it to fetchLevels.
     */
    private String url = "https://www.app-host.example/api/v1/donor_levels";
    /**
     * Shared by fetchLevels, verifyPurchase and updateBadge, each of which overwrites it, so it
     * only ever refers to the most recently built request.
     */
    private JsonObjectRequest request;
    private FloatingActionButton fab;
    /**
     * Set by showProgress and set back to null in onPause, so hideProgress must check for null
     * before dismissing.
     */
    private ProgressDialog progressDialog;

    private String logTag = "DonorBadge";

    /**
     * Created in onCreate and set to null in onDestroy; every billing callback returns early on
     * null so results that arrive after the activity is destroyed do nothing.
     */
    BillingHelper billingHelper;

    // Receives broadcasts about updated purchases
    PurchaseReceiver purchaseReceiver;

    /**
     * Replaced with a fresh UUID on every launchPurchaseFlow call, so isPayloadValid only accepts
     * a purchase carrying the payload of the latest launch.
     */
    private String developerPayload;

    // Listener for when a new purchase is finished
    BillingHelper.PurchaseListener purchaseListener = new BillingHelper.PurchaseListener() {
        // A failed result ends the flow with a "cancelled" alert; a successful one must also pass
        // the payload check before the receipt is sent to the server.
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
            if (billingHelper == null) return;

            if (result.isFailure()) {
                showError("Donation cancelled");
                return;
            }

            // Check developer payload
            if (!isPayloadValid(purchase)) {
                showError("Error purchasing. Authenticity verification failed.");
                return;
            }
            verifyPurchase(purchase);
        }
    };


    // Consumes the first owned level found in the queried inventory
    BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {
        // Checks level1 through level10 in that order and consumes only the first owned one. For
        // example, with level3 and level5 both owned, this pass consumes level3 and leaves level5
        // until the next query. Each branch returns right after starting one consume, so no second
        // async operation is started from the same result.
        public void onQueryInventoryFinished(BillingResult result, Inventory inv) {
            if (billingHelper == null) return;

            // A failed query only shows an alert; no consume is attempted.
            if (result.isFailure()) {
                showError("Failed to query inventory: " + result);
            } else {

                if (inv.getPurchase("level1") != null) {
                    try {
                        billingHelper.consumeAsync(inv.getPurchase("level1"), consumeListener);
                    } catch (BillingHelper.AsyncInProgressException e) {
                        showError("There was an error. Another operation in progress.");
                    }
                    return;
                } else if (inv.getPurchase("level2") != null) {
                    try {
                        billingHelper.consumeAsync(inv.getPurchase("level2"), consumeListener);
                    } catch (BillingHelper.AsyncInProgressException e) {
                        showError("There was an error. Another operation in progress.");
                    }
                    return;
                } else if (inv.getPurchase("level3") != null) {
                    try {
                        billingHelper.consumeAsync(inv.getPurchase("level3"), consumeListener);
                    } catch (BillingHelper.AsyncInProgressException e) {
                        showError("There was an error. Another operation in progress.");
                    }
                    return;
                } else if (inv.getPurchase("level4") != null) {
                    try {
                        billingHelper.consumeAsync(inv.getPurchase("level4"), consumeListener);
                    } catch (BillingHelper.AsyncInProgressException e) {
                        showError("There was an error. Another operation in progress.");
                    }
                    return;
                } else if (inv.getPurchase("level5") != null) {
                    try {
                        billingHelper.consumeAsync(inv.getPurchase("level5"), consumeListener);
                    } catch (BillingHelper.AsyncInProgressException e) {
                        showError("There was an error. Another operation in progress.");
                    }
                    return;
                } else if (inv.getPurchase("level6") != null) {
                    try {
                        billingHelper.consumeAsync(inv.getPurchase("level6"), consumeListener);
                    } catch (BillingHelper.AsyncInProgressException e) {
                        showError("There was an error. Another operation in progress.");
                    }
                    return;
                } else if (inv.getPurchase("level7") != null) {
                    try {
                        billingHelper.consumeAsync(inv.getPurchase("level7"), consumeListener);
                    } catch (BillingHelper.AsyncInProgressException e) {
                        showError("There was an error. Another operation in progress.");
                    }
                    return;
                } else if (inv.getPurchase("level8") != null) {
                    try {
                        billingHelper.consumeAsync(inv.getPurchase("level8"), consumeListener);
                    } catch (BillingHelper.AsyncInProgressException e) {
                        showError("There was an error. Another operation in progress.");
                    }
                    return;
                } else if (inv.getPurchase("level9") != null) {
                    try {
                        billingHelper.consumeAsync(inv.getPurchase("level9"), consumeListener);
                    } catch (BillingHelper.AsyncInProgressException e) {
                        showError("There was an error. Another operation in progress.");
                    }
                    return;
                } else if (inv.getPurchase("level10") != null) {
                    try {
                        billingHelper.consumeAsync(inv.getPurchase("level10"), consumeListener);
                    } catch (BillingHelper.AsyncInProgressException e) {
                        showError("There was an error. Another operation in progress.");
                    }
                    return;
                }
            }
        }
    };

    /**
     * Only reports failure; a successful consume is silent and changes nothing in this activity.
     */
    BillingHelper.ConsumeListener consumeListener = new BillingHelper.ConsumeListener() {
        public void onConsumeFinished(Purchase purchase, BillingResult result) {
            if (billingHelper == null) return;

            if (!result.isSuccess()) {
                showError("Error while consuming: " + result);
            }
        }
    };

    /**
     * Returns an empty list, never null, when "error" is true (after showing its message) or
     * when "success" is not 1. getInt throws JSONException if "success" is missing. A level
     * without "name" or "sku" gets "" from optString.
     */
    private List<KeyValue> parseLevels(JSONObject response) throws JSONException {
        List<KeyValue> levelInfoList = new ArrayList<>();
        // getBoolean and getInt throw JSONException when "error" or "success" is missing;
        // fetchLevels catches that. "levels" is read only when both checks pass.
        if (!response.getBoolean("error")) {
            if (response.getInt("success") == 1) {
                JSONArray jsonArray = response.getJSONArray("levels");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // Each level becomes a pair of its "name" and "sku" values in array order,
                    // which is the order LevelAdapter receives them.
                    KeyValue keyValue = new KeyValue(jsonObject.optString("name"), jsonObject.optString("sku"));
                    levelInfoList.add(keyValue);
                }
            }
        } else {
            showSnackbar(response.getString("message"));
        }
        return levelInfoList;
    }

    /**
     * Hides the fab while the request is in flight; only the error listener shows it again, so
     * after a successful load the retry button stays hidden.
     */
    private void fetchLevels(String url) {
        setFabVisibility(View.GONE);
        request = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    // Hides the spinner before parsing, so it disappears even if parsing throws.
                    progressBar.setVisibility(View.GONE);
                    List<KeyValue> levelInfoList = parseLevels(response);
                    if (levelInfoList != null) {
                        adapter = new LevelAdapter(DonorBadge.this, levelInfoList);
                        recyclerView.setAdapter(adapter);
                    }
                    // Retry a badge update that failed earlier
                    if (MyApplication.getInstance().getHelper().getBadgeStatus() != null) {
                        if (MyApplication.getInstance().getHelper().getBadgeStatus().equals("0")) {
                            showProgress();
                            updateBadge(MyApplication.getInstance().getHelper().getPurchaseToken(), MyApplication.getInstance().getHelper().getOrderId(), MyApplication.getInstance().getHelper().getProductId());
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                setFabVisibility(View.VISIBLE);
                if (error != null) {
                    // When the server sent a body, its "message" is shown only if the body is JSON
                    // with an "error" key. Undecodable or non-JSON bodies are ignored without any
                    // snackbar.
                    if (error.networkResponse != null) {
                        String jsonString = null;
                        try {
                            jsonString = new String(error.networkResponse.data, "utf-8");
                            JSONObject jsonObject = new JSONObject(jsonString);
                            if (jsonObject.has("error")) {
                                showSnackbar(jsonObject.getString("message"));
                            }
                        } catch (JSONException | UnsupportedEncodingException e) {

                        }
                    } else {
                        // display Volley error
                        if (error instanceof NetworkError) {
                            showSnackbar("Network issue");
                        } else if (error instanceof ServerError) {
                            showSnackbar("Something went wrong");
                        } else if (error instanceof AuthFailureError) {
                            showSnackbar("Authentication Failure");
                        } else if (error instanceof ParseError) {
                            showSnackbar("Something went wrong");
                        } else if (error instanceof NoConnectionError) {
                            showSnackbar("No internet connection");
                        } else if (error instanceof TimeoutError) {
                            showSnackbar("Timeout");
                        }
                    }
                }
            }
        }) {
            // Headers are built each time Volley asks for them, so they carry the auth token and
            // auth API value stored in the helper at send time.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                params.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return params;
            }
        };

        // A retry count of 0 means a failed request goes straight to the error listener instead of
        // being resent; the backoff multiplier therefore has no effect.
        request.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Disables caching so every call reaches the server and reflects the current level list.
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * Posts the purchase receipt to the donations endpoint. On success it sets donor status "1"
     * and consumes only level1 and level2 purchases. Every failure path shows the retry dialog,
     * sets status "0" and saves token, order id and SKU, so fetchLevels can resend them later
     * through updateBadge.
     */
    private void verifyPurchase(Purchase purchase) {
        // Attempt to log the in-app purchase to the server
        try {
            // Builds a body of the form receipt → dump_data → {purchaseToken, orderId, productId}
            // from the purchase's fields.
            String jsonPayload = "{\"receipt\":{\"dump_data\":{\"purchaseToken\":" + purchase.getToken()
                    + ", \"orderId\": " + purchase.getOrderId() + ", \"productId\": " + purchase.getSku() + " }}}";
            receiptJson = new JSONObject(jsonPayload);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // The receipt is sent as the JSON body of a POST carrying the same auth headers as the
        // level fetch.
        request = new JsonObjectRequest(Request.Method.POST, "https://www.app-host.example/api/v1/donations", receiptJson, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (!response.getBoolean("error")) {
                        if (response.getInt("success") == 1) {
                            MyApplication.getInstance().getHelper().setDonorStatus("1");
                            // Only these two SKUs are consumed right after the server records
                            // them. Other levels stay owned until an inventory query (setup or
                            // refreshInventory) consumes them.
                            if (purchase.getSku().equals("level1") || purchase.getSku().equals("level2")) {
                                try {
                                    billingHelper.consumeAsync(purchase, consumeListener);
                                } catch (BillingHelper.AsyncInProgressException e) {
                                    showError("There was an error. Another async operation in progress.");
                                }
                            }
                        } else {
                            // The server answered without "error" but with success other than 1;
                            // the purchase is kept for a later retry.
                            showRetryDialog(purchase);
                            MyApplication.getInstance().getHelper().setDonorStatus("0");
                            MyApplication.getInstance().getHelper().savePurchase(purchase.getToken(), purchase.getOrderId(), purchase.getSku());
                            showSnackbar("Something went wrong");
                        }
                    } else {
                        // The server flagged an error; its "message" is shown after the purchase
                        // is saved.
                        showRetryDialog(purchase);
                        MyApplication.getInstance().getHelper().setDonorStatus("0");
                        MyApplication.getInstance().getHelper().savePurchase(purchase.getToken(), purchase.getOrderId(), purchase.getSku());
                        showSnackbar(response.getString("message"));
                    }
                } catch (Exception e) {
                    showRetryDialog(purchase);
                    MyApplication.getInstance().getHelper().setDonorStatus("0");
                    MyApplication.getInstance().getHelper().savePurchase(purchase.getToken(), purchase.getOrderId(), purchase.getSku());
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // State is saved before the response body is inspected, so the purchase is kept
                // even when no message can be shown.
                showRetryDialog(purchase);
                MyApplication.getInstance().getHelper().setDonorStatus("0");
                MyApplication.getInstance().getHelper().savePurchase(purchase.getToken(), purchase.getOrderId(), purchase.getSku());
                if (error != null) {
                    if (error.networkResponse != null) {
                        String jsonString = null;
                        try {
                            jsonString = new String(error.networkResponse.data, "utf-8");
                            JSONObject jsonObject = new JSONObject(jsonString);
                            if (jsonObject.has("error")) {
                                showSnackbar(jsonObject.getString("message"));
                            }
                        } catch (JSONException | UnsupportedEncodingException e) {

                        }
                    } else {
                        // display Volley error
                        if (error instanceof NetworkError) {
                            showSnackbar("Network issue");
                        } else if (error instanceof ServerError) {
                            showSnackbar("Something went wrong");
                        } else if (error instanceof AuthFailureError) {
                            showSnackbar("Authentication Failure");
                        } else if (error instanceof ParseError) {
                            showSnackbar("Something went wrong");
                        } else if (error instanceof NoConnectionError) {
                            showSnackbar("No internet connection");
                        } else if (error instanceof TimeoutError) {
                            showSnackbar("Timeout");
                        }
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                params.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        request.setShouldCache(false);
        // Tagged "DONATE", unlike the level fetch, which is queued without a tag.
        MyApplication.getInstance().addToRequestQueue(request, "DONATE");
    }


    /**
     * Resends a saved purchase to the donations endpoint; fetchLevels calls it after showProgress,
     * and both listeners call hideProgress first. Unlike verifyPurchase, it shows no retry dialog
     * and never consumes. Every failure saves the same three values again with status "0", so the
     * next successful level load tries once more.
     */
    private void updateBadge(String purchaseToken, String orderId, String productId) {

        // Attempt to log the in-app purchase to the server
        try {
            // Same receipt shape as verifyPurchase, filled from the saved values rather than a
            // Purchase object.
            String jsonPayload = "{\"receipt\":{\"dump_data\":{\"purchaseToken\":" + purchaseToken
                    + ", \"orderId\": " + orderId + ", \"productId\": " + productId + " }}}";
            receiptJson = new JSONObject(jsonPayload);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        request = new JsonObjectRequest(Request.Method.POST, "https://www.app-host.example/api/v1/donations", receiptJson, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                hideProgress();
                try {
                    if (!response.getBoolean("error")) {
                        // Only success == 1 with no error clears the saved failure, by setting
                        // donor status "1".
                        if (response.getInt("success") == 1) {
                            showSnackbar("Badge updated");
                            MyApplication.getInstance().getHelper().setDonorStatus("1");
                        } else {
                            MyApplication.getInstance().getHelper().setDonorStatus("0");
                            MyApplication.getInstance().getHelper().savePurchase(purchaseToken, orderId, productId);
                            showSnackbar("Something went wrong");
                        }
                    } else {
                        MyApplication.getInstance().getHelper().setDonorStatus("0");
                        MyApplication.getInstance().getHelper().savePurchase(purchaseToken, orderId, productId);
                        showSnackbar(response.getString("message"));
                    }
                } catch (Exception e) {
                    MyApplication.getInstance().getHelper().setDonorStatus("0");
                    MyApplication.getInstance().getHelper().savePurchase(purchaseToken, orderId, productId);
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgress();
                MyApplication.getInstance().getHelper().setDonorStatus("0");
                MyApplication.getInstance().getHelper().savePurchase(purchaseToken, orderId, productId);
                if (error != null) {
                    if (error.networkResponse != null) {
                        String jsonString = null;
                        try {
                            jsonString = new String(error.networkResponse.data, "utf-8");
                            JSONObject jsonObject = new JSONObject(jsonString);
                            if (jsonObject.has("error")) {
                                showSnackbar(jsonObject.getString("message"));
                            }
                        } catch (JSONException | UnsupportedEncodingException e) {

                        }
                    } else {
                        // display Volley error
                        if (error instanceof NetworkError) {
                            showSnackbar("Network issue");
                        } else if (error instanceof ServerError) {
                            showSnackbar("Something went wrong");
                        } else if (error instanceof AuthFailureError) {
                            showSnackbar("Authentication Failure");
                        } else if (error instanceof ParseError) {
                            showSnackbar("Something went wrong");
                        } else if (error instanceof NoConnectionError) {
                            showSnackbar("No internet connection");
                        } else if (error instanceof TimeoutError) {
                            showSnackbar("Timeout");
                        }
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                params.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, "DONATE");
    }


    /**
     * The neutral OK button has no listener, so tapping it only closes the dialog.
     */
    void showAlert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        bld.create().show();
    }

    /**
     * Every billing problem goes through here, so billing errors appear as modal alerts while
     * network errors use snackbars.
     */
    void showError(String message) {
        showAlert("Error: " + message);
    }


    /**
     * Stores a new payload before the switch, so even a value matching no case replaces the
     * previous one. A value outside level1 to level10 matches no case and starts no purchase. Each
     * case passes the same arguments apart from the SKU.
     */
    public void launchPurchaseFlow(String amount) {
        developerPayload = createDeveloperPayload();
        try {
            switch (amount) {
                case "level1":
                    billingHelper.launchPurchaseFlow(this, "level1", 10001, purchaseListener, developerPayload);
                    break;
                case "level2":
                    billingHelper.launchPurchaseFlow(this, "level2", 10001, purchaseListener, developerPayload);
                    break;
                case "level3":
                    billingHelper.launchPurchaseFlow(this, "level3", 10001, purchaseListener, developerPayload);
                    break;
                case "level4":
                    billingHelper.launchPurchaseFlow(this, "level4", 10001, purchaseListener, developerPayload);
                    break;
                case "level5":
                    billingHelper.launchPurchaseFlow(this, "level5", 10001, purchaseListener, developerPayload);
                    break;
                case "level6":
                    billingHelper.launchPurchaseFlow(this, "level6", 10001, purchaseListener, developerPayload);
                    break;
                case "level7":
                    billingHelper.launchPurchaseFlow(this, "level7", 10001, purchaseListener, developerPayload);
                    break;
                case "level8":
                    billingHelper.launchPurchaseFlow(this, "level8", 10001, purchaseListener, developerPayload);
                    break;
                case "level9":
                    billingHelper.launchPurchaseFlow(this, "level9", 10001, purchaseListener, developerPayload);
                    break;
                case "level10":
                    billingHelper.launchPurchaseFlow(this, "level10", 10001, purchaseListener, developerPayload);
                    break;
            }
        } catch (BillingHelper.AsyncInProgressException e) {
            showError("Error launching purchase flow. Another async operation in progress.");
        }
    }

    /**
     * A random UUID gives each purchase launch a different 36-character string to match against.
     */
    public String createDeveloperPayload() {
        String payload = UUID.randomUUID().toString();
        return payload;
    }

    /**
     * Calls equals on the purchase's payload, so the purchase must carry a non-null payload. It
     * matches only the value stored by the most recent launchPurchaseFlow.
     */
    boolean isPayloadValid(Purchase purchase) {
        if (purchase.getDeveloperPayload().equals(developerPayload)) {
            return true;
        }
        return false;
    }


    /**
     * The billing helper gets the result first, so the purchase flow can finish and call
     * purchaseListener. After onDestroy the helper is null and the result is not forwarded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (billingHelper == null) return;

        // Pass on the activity result to the helper for handling
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the billing helper
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Returns false when there is no active network, or when it exists but is not connected.
     * Callers then skip the request and show the fab for a manual retry.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * fab must already be bound; onCreate finds it before the first fetchLevels call, which hides
     * it.
     */
    public void setFabVisibility(int visibility) {
        fab.setVisibility(visibility);
    }

    /**
     * Not cancelable, so the user must tap one of its two buttons, and both only close it. The
     * saved purchase is resent by the status check in fetchLevels, not by this dialog.
     */
    public void showRetryDialog(Purchase purchase) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_post_cut);
        dialog.setCancelable(false);
        Button btnAccept = dialog.findViewById(R.id.btnAccept);
        TextView txtNote = dialog.findViewById(R.id.txtNote);
        // The shared layout's note text is hidden so only the retry message shows.
        txtNote.setVisibility(View.GONE);
        TextView txtMessage = dialog.findViewById(R.id.txtMessage);
        txtMessage.setText("Badge not updated. Try again? ");
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button btnReject = dialog.findViewById(R.id.btnReject);
        btnReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Creates a new dialog on each call and replaces the field, so hideProgress can only dismiss
     * the latest one.
     */
    public void showProgress() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Updating badge");
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }


    /**
     * Safe to call after onPause has cleared the dialog, because of the null check.
     */
    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Views are bound before the first fetchLevels call because its callbacks use progressBar, fab
     * and coordinatorLayout. Billing setup runs after that, so the level list and billing start in
     * parallel.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_users_list);

        progressBar = findViewById(R.id.progressBar);
        coordinatorLayout = findViewById(R.id.content);
        recyclerView = findViewById(R.id.rv);
        LinearLayoutManager layoutManager = new LinearLayoutManager(DonorBadge.this);
        recyclerView.setLayoutManager(layoutManager);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        // Manual retry: repeats the same connectivity check and fetch as the first load below.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isNetworkAvailable()) {
                    progressBar.setVisibility(View.VISIBLE);
                    fetchLevels(url);
                } else {
                    progressBar.setVisibility(View.GONE);
                    showSnackbar("No internet connection");
                    setFabVisibility(View.VISIBLE);
                }
            }
        });

        // Without a connection no request is made. The spinner is hidden and the fab is shown so
        // the user can retry.
        if (isNetworkAvailable()) {
            progressBar.setVisibility(View.VISIBLE);
            fetchLevels(url);
        } else {
            progressBar.setVisibility(View.GONE);
            showSnackbar("No internet connection");
            setFabVisibility(View.VISIBLE);
        }

        setupBackNavigation();
        setActionBarTitle("Donations");

        // Apply theme
        ActivityHelper.applyTheme(this);

        // Lock orientation
        ActivityHelper.lockOrientation(this);

        // The helper is created and setup starts here. Purchases, inventory queries and consumes
        // all wait until setup succeeds and this field is set.
        billingHelper = new BillingHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        billingHelper.startSetup(new BillingHelper.SetupListener() {
            public void onSetupFinished(BillingResult result) {
                // If setup fails, the purchase receiver is never registered, so onDestroy's null
                // check skips unregistering it.
                if (!result.isSuccess()) {
                    showError("Problem setting up in-app billing: " + result);
                    return;
                }

                // Setup can finish after onDestroy has set the helper to null; returning here
                // keeps the receiver from being registered on a destroyed activity.
                if (billingHelper == null) return;
                // Register for broadcast messages about updated purchases
                purchaseReceiver = new PurchaseReceiver(DonorBadge.this);
                // Listens for the Play Store's purchases-updated broadcast so purchases made
                // elsewhere reach this activity through the receiver.
                IntentFilter purchaseFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                registerReceiver(purchaseReceiver, purchaseFilter);

                try {
                    // The first inventory query consumes any level still owned from an earlier
                    // session.
                    billingHelper.queryInventoryAsync(inventoryListener);
                } catch (BillingHelper.AsyncInProgressException e) {
                    showError("Error querying inventory. Another async operation in progress.");
                }
            }
        });

    }

    /**
     * Returns true without adding items, so the menu is empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Pending requests are cancelled so their listeners do not touch this activity's views. The
     * receiver is unregistered only if setup registered it. The helper is disposed and set to null
     * so late billing callbacks return early.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.getInstance().cancelPendingRequests(DonorBadge.this);
        if (purchaseReceiver != null) {
            unregisterReceiver(purchaseReceiver);
        }

        Log.d(logTag, "Destroying helper.");
        if (billingHelper != null) {
            billingHelper.dispose();
            billingHelper = null;
        }

    }

    /**
     * Reports every item as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return true;
    }

    /**
     * Dismisses any showing progress dialog and drops the reference, so a later hideProgress call
     * does nothing.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Reruns the inventory query, whose listener consumes the first owned level. It throws
     * AsyncInProgressException if another helper operation is still running.
     */
    @Override
    public void refreshInventory() {
        try {
            billingHelper.queryInventoryAsync(inventoryListener);
        } catch (BillingHelper.AsyncInProgressException e) {
            showError("Error querying inventory. Another async operation in progress.");
        }
    }

    /**
     * Each call builds a new long-duration snackbar on the coordinator layout; the field keeps
     * only the latest one.
     */
    public void showSnackbar(String message) {
        snackbar = Snackbar
                .make(coordinatorLayout, message, Snackbar.LENGTH_LONG);
        snackbar.show();
    }

}
