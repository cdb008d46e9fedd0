/*
 * Builds the account settings screen from a preference XML resource and keeps five notification
 * and content switches in step with the user's settings on the server. onCreate looks up the
 * preferences, resets those switches to off, fetches their saved values with a GET when a network
 * is reachable, and wires each switch so that a change is POSTed to the update endpoint. Language
 * choice, logout and deactivation each go through a dialog and then send their own request through
 * the application's shared queue, with the same two auth headers and the same retry policy.
 * User-facing text reaches the host only through the ValueCallback captured in onAttach. A single
 * ProgressDialog field is shared by logout and deactivation and is closed on response, on error or
 * on pause.
 */
package io.selnezo.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.View;
import android.view.Window;
import android.widget.Button;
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

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.DeleteActivity;
import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.helper.SelnezoDbHelper;
import io.mi.ra.kee.ui.helper.ValueCallback;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends PreferenceFragment {

    /**
     * Last GET built by loadNotificationSettings; each call replaces it.
     */
    private JsonObjectRequest detailsRequest;
    /**
     * Shared by logout and deactivation. showProgress replaces it, dismissProgress closes it if it
     * is still showing, and onPause dismisses it and sets it to null, so it can be null when a
     * response arrives.
     */
    private ProgressDialog progressDialog;
    /**
     * Set in onCreate to the notification details endpoint and passed to loadNotificationSettings.
     */
    String detailsUrl;
    SharedPreferences prefs;
    /**
     * Editor over the private prefs. The success paths of logout and deactivation write three keys
     * through it.
     */
    SharedPreferences.Editor prefsEditor;
    /**
     * Comma-joined names picked in the language dialog, for example "English,Hindi".
     * updatePreferredLanguage sends it and, after a confirmed success, stores it in the helper.
     */
    private String languagePrefs;
    /**
     * Mirrors the master notifications checkbox. Its listener flips this field instead of reading
     * the new value, so the field must match the checkbox state set at the end of onCreate.
     */
    private boolean allNotificationsEnabled;
    /**
     * Body of the next POST. Each sender reassigns it just before it builds its request.
     */
    private JSONObject requestBody;
    /**
     * Clear-history preference. Its summary is rewritten once history has been wiped.
     */
    Preference clearSearchPref;
    /**
     * Host activity cast in onAttach. It stays null when the host does not implement
     * ValueCallback, and showMessage then does nothing.
     */
    ValueCallback callback;

    /**
     * Server-backed switches. onCreate resets them to off, loadNotificationSettings turns on those
     * the server reports as 1, and each change listener POSTs the new value.
     */
    SwitchPreference likesSwitch;
    SwitchPreference commentsSwitch;
    SwitchPreference tagsSwitch;
    SwitchPreference generalSwitch;
    SwitchPreference nsfwSwitch;

    /**
     * Posts one setting to the update endpoint as {"user":{preference:value}} and reports the
     * result using head as the label. The switch listeners pass value as "true" or "false". For
     * example, allow_like_notification with "true" sends
     * {"user":{"allow_like_notification":"true"}} and, on success, shows "Likes Notifications
     * turned on". The method returns as soon as the request is queued, and the listeners run later
     * when the queue delivers the response.
     */
    private void sendSettingUpdate(String preference,final String value,final String head){
        try {
            // The value is placed inside quotes, so the server receives a JSON string rather than
            // a JSON boolean.
            requestBody = new JSONObject("{\"user\":{\"" + preference + "\":\"" + value + "\" " +
                    "}}");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                "https://www.app.example/api/v1/user/update_user", requestBody, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                try {
                    // A delivered response can still report failure. error=true carries a message,
                    // which is shown as it is.
                    Boolean error = response.getBoolean("error");
                    if (!error) {
                        // success arrives as a string and is parsed. Only 1 counts as applied; any
                        // other number shows a generic error.
                        int success = Integer.parseInt(response.getString("success"));
                        if (success == 1) {

                            JSONObject user = response.getJSONObject("user");
                            // The label follows the value that was sent, not the response. "true"
                            // gives "<head> turned on" and anything else gives "<head> turned
                            // off".
                            if(value.equals("true")) {


                                showMessage(head + " turned on");
                            }else{
                                showMessage(head+ " turned off");
                            }

                        } else {
                            showMessage("There was some error");
                        }
                    } else {
                        String errorMsg = response.getString("message");
                        showMessage(errorMsg);
                    }
                } catch (JSONException e) {
                    // Missing error, success or user keys end up here and show a generic message.
                    showMessage("Something went wrong");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // When the server answered with a body, its message is shown if the body's error
                // flag is true. A body that is not JSON of that shape is ignored, and nothing is
                // shown.
                if (error != null) {
                    NetworkResponse err = error.networkResponse;
                    if (err != null) {
                        try {
                            // err.data holds the raw response bytes, which are decoded as UTF-8
                            // before parsing.
                            String json = new String(err.data, "utf-8");
                            JSONObject errorJson = new JSONObject(json);
                            boolean isError = errorJson.getBoolean("error");
                            if (isError) {
                                String errorMsg = errorJson.getString("message");
                                showMessage(errorMsg);
                            }
                        } catch (JSONException e) {

                        } catch (UnsupportedEncodingException e) {

                        }

                    } else {
                        // Without a response body, the text is picked from the error's class. The
                        // first matching instanceof wins, and an error of any other class returns
                        // without showing anything.
                        String errorMsg = "";
                        if (error instanceof NetworkError) {
                            errorMsg = "Network issue";
                        } else if (error instanceof ServerError) {
                            errorMsg = "Something went wrong";
                        } else if (error instanceof AuthFailureError) {
                            errorMsg = "Authentication Failure";
                        } else if (error instanceof ParseError) {
                            errorMsg = "Something went wrong";
                        } else if (error instanceof NoConnectionError) {
                            errorMsg = "No internet connection";
                        } else if (error instanceof TimeoutError) {
                            errorMsg = "Timeout";
                        } else {
                            return;
                        }
                        showMessage(errorMsg);
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Both headers are read from the helper each time the queue asks for headers. They
                // therefore carry the signed-in user's values at the time the request is sent.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                return params;
            }
        };
        // Sets a 5000 ms first timeout, up to 2 retries and a backoff multiplier of 2. Volley
        // grows the timeout by itself times the multiplier, so the attempts wait 5000, 15000 and
        // 45000 ms, three tries in all.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(5000,
                2, 2.0F));
        // Keeps this response out of Volley's cache, so a repeated call is answered by the server.
        jsonObjReq.setShouldCache(false);
        // The queue runs the request off the main thread and delivers both listeners back on it,
        // so they can touch views and dialogs.
        MyApplication.getInstance().addToRequestQueue(jsonObjReq);
    }

    /**
     * GETs the user's flags from url and turns on each switch whose flag equals 1. It never turns
     * a switch off, so it relies on onCreate having reset all five to off first; a flag of 0
     * leaves its switch as reset.
     */
    private void loadNotificationSettings(String url) {
        detailsRequest = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                if (response != null) {
                    JSONObject main = null;
                    try {
                        main = response.getJSONObject("user");

                        // optString returns "" for a missing key, and parseInt then throws. The
                        // catch below ends processing, so that switch and every switch after it in
                        // this order stay off. For example, if allow_comment_notification is
                        // absent, general and likes are applied, but comments, tags and NSFW stay
                        // off.
                        int notificationGeneral = Integer.parseInt(main.optString("allow_general_notification"));
                        if(notificationGeneral == 1){
                            // setChecked changes the state without invoking the change listener,
                            // so applying loaded values does not post them back to the server.
                            generalSwitch.setChecked(true);
                        }
                        int notificationLikes = Integer.parseInt(main.optString("allow_like_notification"));
                        if(notificationLikes == 1){
                            likesSwitch.setChecked(true);
                        }
                        int notificationComments = Integer.parseInt(main.optString("allow_comment_notification"));
                        if(notificationComments == 1){
                            commentsSwitch.setChecked(true);
                        }
                        int notificationTags = Integer.parseInt(main.optString("allow_tag_notification"));
                        if(notificationTags == 1){
                            tagsSwitch.setChecked(true);
                        }
                        int notificationNsfw = Integer.parseInt(main.optString("allow_nsfw_content"));
                        if(notificationNsfw == 1){
                            nsfwSwitch.setChecked(true);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Same handling as the update requests: the server's JSON message if there is a
                // body, otherwise a text chosen by error class.
                if (error != null) {
                    NetworkResponse err = error.networkResponse;
                    if (err != null) {
                        try {
                            String json = new String(err.data, "utf-8");
                            JSONObject errorJson = new JSONObject(json);
                            boolean isError = errorJson.getBoolean("error");
                            if (isError) {
                                String errorMsg = errorJson.getString("message");
                                showMessage(errorMsg);
                            }
                        } catch (JSONException e) {

                        } catch (UnsupportedEncodingException e) {

                        }

                    } else {
                        String errorMsg = "";
                        if (error instanceof NetworkError) {
                            errorMsg = "Network issue";
                        } else if (error instanceof ServerError) {
                            errorMsg = "Something went wrong";
                        } else if (error instanceof AuthFailureError) {
                            errorMsg = "Authentication Failure";
                        } else if (error instanceof ParseError) {
                            errorMsg = "Something went wrong";
                        } else if (error instanceof NoConnectionError) {
                            errorMsg = "No internet connection";
                        } else if (error instanceof TimeoutError) {
                            errorMsg = "Timeout";
                        } else {
                            return;
                        }
                        showMessage(errorMsg);
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Same two auth headers as the POSTs, read when the request is sent.
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }
        };
        // Same retry schedule as the POSTs: 5000, 15000 and 45000 ms.
        detailsRequest.setRetryPolicy(new DefaultRetryPolicy(5000,
                2, 2.0F));
        detailsRequest.setShouldCache(false);
        // The request is only queued here; the switches update when the response arrives, which
        // can be after the listeners below are attached.
        MyApplication.getInstance().addToRequestQueue(detailsRequest);
    }

    /**
     * Posts languagePrefs under prefered_language_placeholder. Only after the server confirms
     * success=1 does it save the value in the helper, so showLanguageDialog pre-checks the saved
     * choices next time. A failed request leaves the stored preference as it was.
     */
    private void updatePreferredLanguage() {

        try {
            // languagePrefs is inserted between quotes unchanged, so an empty selection sends an
            // empty string.
            requestBody = new JSONObject("{\"user\":{\"prefered_language_placeholder\":\""+languagePrefs+"\" " +
                    "}}");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                "https://www.app.example/api/v1/user/update_user", requestBody, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                try {
                    Boolean error = response.getBoolean("error");
                    if (!error) {
                        int success = Integer.parseInt(response.getString("success"));
                        if (success == 1) {

                            // The message is shown first and the value is saved locally right
                            // after, in the same callback.
                            showMessage("This change will be reflected in the Discover section of " +
                                    "Explore");
                            MyApplication.getInstance().getHelper().setLanguagePref(languagePrefs);
                        } else {
                            showMessage("There was some error");
                        }
                    } else {
                        String errorMsg = response.getString("message");
                        showMessage(errorMsg);
                    }
                } catch (JSONException e) {
                    showMessage("Something went wrong");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Same error handling as the other requests; a failure never touches the saved
                // language.
                if (error != null) {
                    NetworkResponse err = error.networkResponse;
                    if (err != null) {
                        try {
                            String json = new String(err.data, "utf-8");
                            JSONObject errorJson = new JSONObject(json);
                            boolean isError = errorJson.getBoolean("error");
                            if (isError) {
                                String errorMsg = errorJson.getString("message");
                                showMessage(errorMsg);
                            }
                        } catch (JSONException e) {

                        } catch (UnsupportedEncodingException e) {

                        }

                    } else {
                        String errorMsg = "";
                        if (error instanceof NetworkError) {
                            errorMsg = "Network issue";
                        } else if (error instanceof ServerError) {
                            errorMsg = "Something went wrong";
                        } else if (error instanceof AuthFailureError) {
                            errorMsg = "Authentication Failure";
                        } else if (error instanceof ParseError) {
                            errorMsg = "Something went wrong";
                        } else if (error instanceof NoConnectionError) {
                            errorMsg = "No internet connection";
                        } else if (error instanceof TimeoutError) {
                            errorMsg = "Timeout";
                        } else {
                            return;
                        }
                        showMessage(errorMsg);
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Same auth headers as every other request in this class.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user[prefered_language_placeholder]", languagePrefs);
                return params;
            }
        };

        // Same retry schedule: 5000, 15000 and 45000 ms.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(5000,
                2, 2.0F));
        jsonObjReq.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(jsonObjReq);
    }

    /**
     * Shows a progress dialog the user cannot cancel, asks the server to drop the device token,
     * and on success resets local state before handing off to the application's logout. Both
     * listeners dismiss the dialog first, so it closes whether the request succeeds or fails.
     */
    private void logout(){
        showProgress("Logging you out. See you soon!");
        try {
            // Asks the server to drop this device's push token
            requestBody = new JSONObject("{\"user\":{\"" + "device_token_attributes" + "\":" +
                    "{\"_destroy\": \""+"1"+"\"}" +
                    "}}");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                "https://www.app.example/api/v1/user/update_user", requestBody, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // Dismissed before parsing, so the dialog closes even if parsing fails below.
                dismissProgress();
                try {
                    Boolean error = response.getBoolean("error");
                    if (!error) {
                        // Only success equal to 1 clears local data. Any other value closes the
                        // dialog and shows nothing.
                        int success = Integer.parseInt(response.optString("success"));
                        if (success == 1) {
                            // Each of the three keys is set to "none" and committed right away.
                            // commit writes synchronously, so each value is on disk before the
                            // next step.
                            prefsEditor.putString("title", "none");
                            prefsEditor.commit();
                            prefsEditor.putString("body", "none");
                            prefsEditor.commit();
                            prefsEditor.putString("caption", "none");
                            prefsEditor.commit();
                            // Deletes all rows through the same helper that clearSearchHistory
                            // uses, then closes it.
                            SelnezoDbHelper db = new SelnezoDbHelper(getActivity());
                            db.deleteAllItems();
                            db.close();
                            // Runs last, after the local cleanup.
                            MyApplication.getInstance().logout();
                        }
                    } else {
                        // A body with error=true shows a generic message here rather than the
                        // server's message.
                        showMessage("Something went wrong");
                    }
                } catch (JSONException e) {
                    showMessage("Something went wrong");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Dismissed before any branch, so the dialog closes even for an error class that
                // shows no message.
                dismissProgress();
                if (error != null) {
                    NetworkResponse err = error.networkResponse;
                    if (err != null) {
                        try {
                            String json = new String(err.data, "utf-8");
                            JSONObject errorJson = new JSONObject(json);
                            boolean isError = errorJson.getBoolean("error");
                            if (isError) {
                                String errorMsg = errorJson.getString("message");
                                showMessage(errorMsg);
                            }
                        } catch (JSONException e) {

                        } catch (UnsupportedEncodingException e) {

                        }

                    } else {
                        String errorMsg = "";
                        if (error instanceof NetworkError) {
                            errorMsg = "Network issue";
                        } else if (error instanceof ServerError) {
                            errorMsg = "Something went wrong";
                        } else if (error instanceof AuthFailureError) {
                            errorMsg = "Authentication Failure";
                        } else if (error instanceof ParseError) {
                            errorMsg = "Something went wrong";
                        } else if (error instanceof NoConnectionError) {
                            errorMsg = "No internet connection";
                        } else if (error instanceof TimeoutError) {
                            errorMsg = "Timeout";
                        } else {
                            return;
                        }
                        showMessage(errorMsg);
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
        // Same retry schedule. This request does not call setShouldCache.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(5000,
                2, 2.0F));
        MyApplication.getInstance().addToRequestQueue(jsonObjReq);
    }

    /**
     * Follows the same flow as logout, but POSTs to the deactivate endpoint with no body. On
     * success=1 it runs the same three pref resets, database wipe and application logout as logout
     * does; the two cleanup blocks are identical copies.
     */
    private void deactivateAccount(){
        showProgress("Deactivating your account. See you soon!");
        // A null body sends the POST without content; the auth headers alone identify the account.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                "https://www.app.example/api/v1/user/deactivate", (JSONObject) null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // Closes the dialog before parsing, as logout does.
                dismissProgress();
                try {
                    Boolean error = response.getBoolean("error");
                    if (!error) {
                        int success = Integer.parseInt(response.optString("success"));
                        // Only success equal to 1 clears local data; any other value just closes
                        // the dialog.
                        if (success == 1) {
                            prefsEditor.putString("title", "none");
                            prefsEditor.commit();
                            prefsEditor.putString("body", "none");
                            prefsEditor.commit();
                            prefsEditor.putString("caption", "none");
                            prefsEditor.commit();
                            SelnezoDbHelper db = new SelnezoDbHelper(getActivity());
                            db.deleteAllItems();
                            db.close();
                            MyApplication.getInstance().logout();
                        }
                    } else {
                        showMessage("Something went wrong");
                    }
                } catch (JSONException e) {
                    showMessage("Something went wrong");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Dismissed first so the dialog never stays open after a failure.
                dismissProgress();
                if (error != null) {
                    NetworkResponse err = error.networkResponse;
                    if (err != null) {
                        try {
                            String json = new String(err.data, "utf-8");
                            JSONObject errorJson = new JSONObject(json);
                            boolean isError = errorJson.getBoolean("error");
                            if (isError) {
                                String errorMsg = errorJson.getString("message");
                                showMessage(errorMsg);
                            }
                        } catch (JSONException e) {

                        } catch (UnsupportedEncodingException e) {

                        }

                    } else {
                        String errorMsg = "";
                        if (error instanceof NetworkError) {
                            errorMsg = "Network issue";
                        } else if (error instanceof ServerError) {
                            errorMsg = "Something went wrong";
                        } else if (error instanceof AuthFailureError) {
                            errorMsg = "Authentication Failure";
                        } else if (error instanceof ParseError) {
                            errorMsg = "Something went wrong";
                        } else if (error instanceof NoConnectionError) {
                            errorMsg = "No internet connection";
                        } else if (error instanceof TimeoutError) {
                            errorMsg = "Timeout";
                        } else {
                            return;
                        }
                        showMessage(errorMsg);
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
        // Same 5000, 15000 and 45000 ms attempts as the other requests.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(5000,
                2, 2.0F));
        MyApplication.getInstance().addToRequestQueue(jsonObjReq);
    }

    /**
     * Reports whether the active network is connected. It returns false when the fragment is not
     * attached, since there is then no activity to get the service from. The result gates the
     * initial load and every switch change.
     */
    private boolean isNetworkAvailable() {
        Activity activity = this.getActivity();
        if(activity!=null) {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // No active network gives null, which also counts as offline.
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }else{
            return false;
        }
    }

    /**
     * Drops the last character, whatever it is. In this class it is called only on strings built
     * with a trailing comma. For example, "English,Hindi," becomes "English,Hindi", while null or
     * "" are returned unchanged.
     */
    public String trimTrailingComma(String string) {
        if (string == null || string.length() == 0)
            return string;

        return string.substring(0, string.length() - 1);
    }

    /**
     * Shows an untitled confirmation dialog from the clear_history_dialog layout. Accept dismisses
     * it and then clears history; reject only dismisses it.
     */
    public void showClearHistoryDialog(){
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.clear_history_dialog);

        Button btnAccept = (Button) dialog.findViewById(R.id.btnAccept);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                clearSearchHistory();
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

    /**
     * Deletes every row through SelnezoDbHelper.deleteAllItems, the same call that logout uses. It
     * then updates the preference summary so the screen shows the result without a message.
     */
    public void clearSearchHistory(){
        SelnezoDbHelper dbHelper = new SelnezoDbHelper(getActivity());
        dbHelper.deleteAllItems();
        dbHelper.close();
        clearSearchPref.setSummary("Search history cleared");
    }

    /**
     * All user-facing text goes through here to the host activity. Without a callback, messages
     * are dropped.
     */
    public void showMessage(String message){
        if(callback != null){
            callback.onValue(message);
        }
    }

    /**
     * Builds a multi-choice dialog pre-checked from the saved preference. On Okay, it rebuilds
     * languagePrefs from the checked rows and sends it. Cancel does nothing. The dialog cannot be
     * cancelled by back or an outside touch, so the user must press one of the two buttons.
     */
    public void showLanguageDialog() {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());

        // The order here fixes the index shared by checkedItems and languageList: English is 0 and
        // Hindi is 1.
        final String[] languageItems = {"English","Hindi"};
        // Only the first languageItems.length entries can become true, through a pre-check or a
        // click. The remaining entries stay false, and the Okay loop skips them.
        final boolean[] checkedItems = new boolean[]{false,false,false,false,false,false,false,
                false,false,false,false,false,
                false,false,false,false,false,false,
                false,false,false,false,false,false,
                false,false,false,false,false,false,
                false,false,false,false,false,false,
                false,false,false,false,false,false,
                false,false,false,false};
        String languagePreferences;
        // A null saved preference is treated as "0", which means nothing chosen.
        if(MyApplication.getInstance().getHelper().getLanguagePref() != null) {
            languagePreferences = MyApplication.getInstance().getHelper().getLanguagePref();
        }else{
            languagePreferences = "0";
        }
        List<String> allLanguages = Arrays.asList(languageItems);
        if(languagePreferences != null && !languagePreferences.equals("0")) {

            // Splits on commas with any spaces around them. For example, "English , Hindi" gives
            // English and Hindi, which check rows 0 and 1. Names not in languageItems are skipped.
            List<String> items = Arrays.asList(languagePreferences.split("\\s*,\\s*"));
            for (String item : items) {
                if (allLanguages.contains(item)) {
                    checkedItems[allLanguages.indexOf(item)] = true;
                }
            }

        }
        final List<String> languageList = Arrays.asList(languageItems);

        // A click only records the new state in the local array; nothing is sent until Okay.
        mBuilder.setMultiChoiceItems(languageItems, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position, boolean isChecked) {
                checkedItems[position] = isChecked;
            }
        });

        mBuilder.setCancelable(false);
        mBuilder.setTitle("Select language preferences");
        mBuilder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {


                // Rebuilt from empty each time, so the result lists exactly the checked rows, in
                // row order.
                languagePrefs = "";

                for (int i = 0; i < checkedItems.length; i++) {
                    boolean checked = checkedItems[i];
                    if (checked) {
                        // For example, with only Hindi checked this builds "Hindi,", which is
                        // trimmed to "Hindi". With nothing checked it stays "", which
                        // trimTrailingComma returns unchanged.
                        languagePrefs = languagePrefs + languageList.get(i) + ",";
                    }
                }

                // updatePreferredLanguage reads the field rather than a parameter, so the field
                // must be set before this call.
                languagePrefs = trimTrailingComma(languagePrefs).trim();
                updatePreferredLanguage();




            }
        });

        mBuilder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog mDialog = mBuilder.create();
        mDialog.show();
    }

    /**
     * Creates a new ProgressDialog the user cannot cancel and stores it in the shared field,
     * replacing any earlier reference. Because the user cannot dismiss it, the request listeners
     * must call dismissProgress.
     */
    public void showProgress(String message){
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Confirms logout using the logout_dialog layout. When the signed-in user has an email, the
     * text adds it as a reminder of the account used to log in. Accept dismisses the dialog and
     * then calls logout.
     */
    public void showLogoutDialog(){
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.logout_dialog);
        TextView textView = (TextView) dialog.findViewById(R.id.btnGallery);
        // getEmail() is called with isEmpty(), so it must not return null. An empty email keeps
        // the layout's own text.
        if(!MyApplication.getInstance().getHelper().getUser().getEmail().isEmpty()){
            textView.setText("Are you sure you want to log out?\n\nNOTE : You can log in the next " +
                    "time through your Facebook/Google account from the following email id -"+
                    MyApplication.getInstance().getHelper().getUser().getEmail());
        }
        Button btnAccept = (Button) dialog.findViewById(R.id.btnAccept);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                logout();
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

    /**
     * Reuses the logout_dialog layout and replaces its text with the deactivation warning. Accept
     * dismisses the dialog and then calls deactivateAccount.
     */
    public void showDeactivateDialog(){
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.logout_dialog);
        TextView textView = (TextView) dialog.findViewById(R.id.btnGallery);
        textView.setText("You can take a break from ExampleApp by deactivating your account. Your " +
                "account will be temporarily disabled and will not be accessible to other users.You can re-login to " +
                "activate your account anytime.\n\nAre you sure you want to deactivate your " +
                "account?");
        Button btnAccept = (Button) dialog.findViewById(R.id.btnAccept);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                deactivateAccount();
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

    /**
     * Closes the dialog only when it exists and is still showing, so it can be called after
     * onPause has cleared it or after an earlier dismiss.
     */
    public void dismissProgress(){
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
    }

    /**
     * The host must implement ValueCallback for messages to appear. Otherwise the cast fails, the
     * exception is absorbed, and callback stays null.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Runs before onCreate, so showMessage calls made during onCreate can already reach the
        // host.
        try {
            callback = (ValueCallback) activity;
        } catch (ClassCastException e) {

        }
    }

    /**
     * Order matters here: the XML must be inflated before any findPreference call. Each lookup
     * result is used without a null check, so every key looked up here must exist in
     * R.xml.preferences.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);

        // Private "SELNEZO" preferences. The editor is kept for the logout and deactivation
        // cleanup.
        prefs = getActivity().getSharedPreferences(
                "SELNEZO", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // The master checkbox is kept only locally, as the helper's notification status "1" or
        // "0", and is never posted to the server.
        final CheckBoxPreference allNotificationsPref = (CheckBoxPreference) getPreferenceScreen().findPreference("notifications_all");
        allNotificationsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                // Toggles from the field instead of reading newValue, and sets the checkbox
                // itself. Returning true then lets the framework apply newValue, which agrees,
                // since both are the opposite of the old state.
                if(!allNotificationsEnabled){
                    MyApplication.getInstance().getHelper().setNotifStatus("1");
                    allNotificationsEnabled = true;
                    allNotificationsPref.setChecked(true);
                }else{
                    MyApplication.getInstance().getHelper().setNotifStatus("0");
                    allNotificationsEnabled = false;
                    allNotificationsPref.setChecked(false);
                }
                return true;
            }
        });
        // The casts require these keys to be SwitchPreference entries in the XML.
        likesSwitch = (SwitchPreference) getPreferenceScreen().findPreference("notifications_likes");
        commentsSwitch = (SwitchPreference) getPreferenceScreen().findPreference("notifications_comments");
        tagsSwitch = (SwitchPreference) getPreferenceScreen().findPreference("notifications_tags");
        generalSwitch = (SwitchPreference) getPreferenceScreen().findPreference("notifications_general");
        nsfwSwitch = (SwitchPreference) getPreferenceScreen().findPreference("nsfw");

        detailsUrl = "https://www.app.example/api/v1/user/push_notification_details";
        // Reset before loading, because loadNotificationSettings only turns switches on; the
        // screen then ends in exactly the server's state.
        commentsSwitch.setChecked(false);
        tagsSwitch.setChecked(false);
        likesSwitch.setChecked(false);
        generalSwitch.setChecked(false);
        nsfwSwitch.setChecked(false);

        // When offline at creation, all five switches are disabled for the life of this screen,
        // and nothing here enables them again.
        if(isNetworkAvailable()){
            loadNotificationSettings(detailsUrl);
        }else{
            commentsSwitch.setEnabled(false);
            likesSwitch.setEnabled(false);
            nsfwSwitch.setEnabled(false);
            tagsSwitch.setEnabled(false);
            generalSwitch.setEnabled(false);
            showMessage("No internet connection");
        }

       // onPreferenceChange runs before the switch changes, so isChecked still holds the old state
       // and its negation is the new one: a switch that is off sends "true". Offline, returning
       // false rejects the change and the switch keeps its state. Online, it returns true at once,
       // so the switch moves even if the POST fails later.
       likesSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if(isNetworkAvailable()) {
                    sendSettingUpdate("allow_like_notification", String.valueOf(!likesSwitch.isChecked()), "Likes Notifications");
                }else{
                    showMessage("No internet connection");
                    return false;
                }
                return true;
            }
        });

        // Same pattern as likes, posting allow_comment_notification.
        commentsSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if(isNetworkAvailable()) {
                    sendSettingUpdate("allow_comment_notification", String.valueOf(!commentsSwitch.isChecked()), "Comments Notifications");
                }else{
                    showMessage("No internet connection");
                    return false;
                }
                return true;
            }
        });

        // Same pattern, posting allow_tag_notification.
        tagsSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if(isNetworkAvailable()) {
                    sendSettingUpdate("allow_tag_notification", String.valueOf(!tagsSwitch.isChecked()), "Tags Notifications");
                }else{
                    showMessage("No internet connection");
                    return false;
                }
                return true;
            }
        });

        // Same pattern, posting allow_general_notification.
        generalSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if(isNetworkAvailable()) {
                    sendSettingUpdate("allow_general_notification", String.valueOf(!generalSwitch.isChecked()), "General Notifications");
                }else{
                    showMessage("No internet connection");
                    return false;
                }
                return true;
            }
        });

        // Same pattern, posting the key adult with the label NSFW Content.
        nsfwSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if(isNetworkAvailable()) {
                    sendSettingUpdate("adult", String.valueOf(!nsfwSwitch.isChecked()), "NSFW Content");
                }else{
                    showMessage("No internet connection");
                    return false;
                }
                return true;
            }
        });

        // Restores the master checkbox: a null status means enabled, "0" disabled and "1" enabled.
        // Any other string leaves the field false and the checkbox as the XML set it.
        if(MyApplication.getInstance().getHelper().getNotifStatus()!=null){
            if(MyApplication.getInstance().getHelper().getNotifStatus().equals("0")){
                allNotificationsEnabled = false;
                allNotificationsPref.setChecked(false);
            }else if(MyApplication.getInstance().getHelper().getNotifStatus().equals("1")){
                allNotificationsEnabled = true;
                allNotificationsPref.setChecked(true);
            }
        }else{
            allNotificationsEnabled = true;
            allNotificationsPref.setChecked(true);
        }

        // Keys come from string resources, so the XML keys must match these strings.
        clearSearchPref = findPreference(getString(R.string.clear_search_button));
        clearSearchPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {

                // Checks for the activity first, because the dialog needs it as its context.
                if(getActivity()!=null){
                    showClearHistoryDialog();
                }

                return true;
            }
        });

        Preference language = findPreference(getString(R.string.action_language_pref));
        language.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                showLanguageDialog();
                return true;
            }
        });

        // Opens the store's subscriptions page with a plain VIEW intent.
        Preference subscription = findPreference(getString(R.string.manage_subscriptions));
        subscription.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/account/subscriptions"));
                startActivity(i);

                return true;
            }
        });

        Preference logout = findPreference(getString(R.string.action_logout));
        logout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                showLogoutDialog();
                return true;
            }
        });

        // Each external page opens with ACTION_VIEW, so the system chooses the app that displays
        // it.
        Preference contact = findPreference(getString(R.string.contact));
        contact.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.app.example/help"));
                startActivity(i);
                return true;
            }
        });

        Preference licences = findPreference(getString(R.string.action_licences));
        licences.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.app.example/licences"));
                startActivity(i);
                return true;
            }
        });

        Preference instagram = findPreference(getString(R.string.instagram));
        instagram.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {

                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.instagram.com/exampleapp/"));
                startActivity(i);

                return true;
            }
        });

        Preference page = findPreference(getString(R.string.facebook_page));
        page.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.facebook.com/exampleapp/"));
                startActivity(i);

                return true;
            }
        });

        Preference blog = findPreference(getString(R.string.blog));
        blog.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://medium.com/@exampleapp"));
                startActivity(i);

                return true;
            }
        });

        // This key is a string literal rather than a string resource, so it must match the XML key
        // exactly.
        Preference rate = findPreference("rate");
        rate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {

                // The market: scheme with a package id opens the store listing for that package.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse( "market://details?id=" +
                        "com.example.app"));

                startActivity(intent);

                return true;
            }
        });
        Preference team = findPreference(getString(R.string.team_selnezo));
        team.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.app.example/community-guidelines"));
                startActivity(i);
                return true;
            }
        });
        Preference privacy = findPreference(getString(R.string.privacy));
        privacy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.app.example/privacy-policy"));
                startActivity(i);
                return true;
            }
        });
        Preference terms = findPreference(getString(R.string.terms));
        terms.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.app.example/terms-of-use"));
                startActivity(i);
                return true;
            }
        });
        // Deactivation always asks for confirmation first; the request is sent only from the
        // dialog's accept button.
        Preference deactivate = findPreference(getString(R.string.action_deactivate));
        deactivate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {

                showDeactivateDialog();

                return true;
            }
        });

        // Account deletion is handled in DeleteActivity, which is started with no extras.
        Preference delete = findPreference(getString(R.string.action_delete));
        delete.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {

                Intent i = new Intent(getActivity(), DeleteActivity.class);
                startActivity(i);

                return true;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Dismisses the dialog before the window goes away and clears the field. A response that
     * arrives later then finds null in dismissProgress and does nothing.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }
}
