/*
 * Shows a screen with a master notification switch and four category switches. The master's on/off
 * choice is kept only in the app's helper as "1" or "0"; the four category switches are synced
 * with the server. On creation the master state is read from the helper, then a GET fetches the
 * user's category flags. Only after that reply are the four category listeners attached, so each
 * later toggle posts that one field to the server. Flipping the master opens a confirm dialog, and
 * updateMasterSwitch sets its state without re-triggering that dialog.
 */
package io.mi.ra.kee.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import com.google.android.material.snackbar.Snackbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.app.MyApplication;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationSettingsActivity extends ToolbarActivity {

    private CoordinatorLayout contentLayout;
    private Switch masterSwitch, likeSwitch, commentSwitch, tagSwitch, generalSwitch;
    private String detailsUrl;
    /**
     * Mirror of the stored master status, true meaning on. It picks the dialog text and the
     * direction toggleAllNotifications flips, so it must change together with the helper value.
     */
    private boolean allEnabled;
    private String logTag = NotificationSettingsActivity.class.getSimpleName();
    private JsonObjectRequest settingsRequest;
    private JSONObject requestBody;
    private Snackbar snackbar;
    /**
     * One shared master-switch listener, kept in a field so updateMasterSwitch can detach and
     * reattach the same instance.
     */
    private CompoundButton.OnCheckedChangeListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_settings);
        contentLayout = (CoordinatorLayout) findViewById(R.id.content);
        masterSwitch = (Switch) findViewById(R.id.switch1);
        likeSwitch = (Switch) findViewById(R.id.switch2);
        commentSwitch = (Switch) findViewById(R.id.switch3);
        tagSwitch = (Switch) findViewById(R.id.switch4);
        generalSwitch = (Switch) findViewById(R.id.switch5);
        detailsUrl = "https://www.notes-app.example/api/v1/user/push_notification_details";
        // A master switch change updates nothing by itself; it only opens the confirm dialog,
        // which decides what is stored.
        listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                showConfirmDialog();
            }
        };

        // A null status counts as on. A non-null value other than "0" or "1" takes neither branch,
        // so allEnabled keeps its default false and the switch keeps its layout state.
        if (MyApplication.getInstance().getHelper().getNotifStatus() != null) {
            if (MyApplication.getInstance().getHelper().getNotifStatus().equals("0")) {
                allEnabled = false;
                updateMasterSwitch(false);
            } else if (MyApplication.getInstance().getHelper().getNotifStatus().equals("1")) {
                allEnabled = true;
                updateMasterSwitch(true);
            }
        } else {
            allEnabled = true;
            updateMasterSwitch(true);
        }

        // Offline, the category switches are disabled and loadSettings never runs, so they also
        // get no listeners for this visit.
        if (isNetworkAvailable()) {
            loadSettings(detailsUrl);
        } else {
            commentSwitch.setEnabled(false);
            likeSwitch.setEnabled(false);
            tagSwitch.setEnabled(false);
            generalSwitch.setEnabled(false);
            showSnackbar("No internet connection");
        }

        // Needed for the case where neither branch above called updateMasterSwitch; otherwise it
        // sets the same listener again.
        masterSwitch.setOnCheckedChangeListener(listener);
        enableBackNavigation();
        setActionBarTitle("Notifications");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.getInstance().cancelPendingRequests(this);
    }

    /**
     * True only when a default network exists and is connected; getActiveNetworkInfo returns null
     * with no active network. Every category listener checks this before posting.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Fetches the user's flags with a GET and, on success, checks the matching switches before
     * wiring their listeners. That order matters: calling setChecked on a switch that already had
     * a listener would post an update back to the server.
     */
    private void loadSettings(String url) {
        settingsRequest = new JsonObjectRequest(com.android.volley.Request.Method.GET, url,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Any exception skips the remaining switches and leaves all four without
                        // listeners.
                        try {
                            if (response != null) {
                                JSONObject userdetails = response.getJSONObject("user");
                                // optInt returns 0 for a missing or non-numeric flag. Only the
                                // value 1 checks a switch; anything else leaves the layout default.
                                int allowNotif = userdetails.optInt("allow_general_notification");
                                if (allowNotif == 1) {
                                    generalSwitch.setChecked(true);
                                }
                                int allowLike = userdetails.optInt("allow_like_notification");
                                if (allowLike == 1) {
                                    likeSwitch.setChecked(true);
                                }
                                int allowComment = userdetails.optInt("allow_comment_notification");
                                if (allowComment == 1) {
                                    commentSwitch.setChecked(true);
                                }
                                int allowTag = userdetails.optInt("allow_tag_notification");
                                if (allowTag == 1) {
                                    tagSwitch.setChecked(true);
                                }
                            }


                            // Attached only after the switches hold the server state, so the
                            // setChecked calls above post nothing. Each listener sends "true" or
                            // "false" from String.valueOf(isChecked), plus the label used in the
                            // result message.
                            likeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    if (isNetworkAvailable()) {
                                        updatePushSetting("allow_like_notification", String.valueOf(isChecked), "Like Notifications");
                                    } else {
                                        showSnackbar("No internet connection");
                                    }
                                }
                            });

                            generalSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    if (isNetworkAvailable()) {
                                        updatePushSetting("allow_general_notification", String.valueOf(isChecked), "General Notifications");
                                    } else {
                                        showSnackbar("No internet connection");
                                    }
                                }
                            });

                            commentSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                                    Log.d(logTag, String.valueOf(isChecked));
                                    if (isNetworkAvailable()) {
                                        updatePushSetting("allow_comment_notification", String.valueOf(isChecked), "Comments Notifications");
                                    } else {
                                        showSnackbar("No internet connection");
                                    }
                                }
                            });


                            tagSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    if (isNetworkAvailable()) {
                                        updatePushSetting("allow_tag_notification", String.valueOf(isChecked), "Tagging Notifications");
                                    } else {
                                        showSnackbar("No internet connection");
                                    }
                                }
                            });

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // With no HTTP response the message is picked by error class; with one, the body
                // is decoded and parsed below.
                if (error != null) {
                    if (error.networkResponse == null) {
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

                    } else {
                        // An HTTP error response carries a body; the server's message is shown when it
                        // parses as JSON with "error" true. A body that is not such JSON gets a
                        // general message.
                        String body;
                        // If the UTF-8 decode fails, no message is shown at all.
                        try {
                            //get response body and parse with appropriate encoding
                            body = new String(error.networkResponse.data, "utf-8");
                            try {
                                JSONObject jsonObject = new JSONObject(body);
                                boolean isError = jsonObject.getBoolean("error");
                                if (isError) {
                                    showSnackbar(jsonObject.getString("message"));
                                }
                            } catch (JSONException e) {
                                showSnackbar("Something went wrong");
                            }
                        } catch (UnsupportedEncodingException e) {
                        }
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley calls getHeaders when it sends the request, so the token and auth API
                // values are read at send time, not when the request is built.
                Map<String, String> headers = new HashMap<>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }
        };
        // DefaultRetryPolicy grows the timeout by the multiplier after each failure: 5000 ms, then
        // 5000 + 10000 = 15000, then 15000 + 30000 = 45000, over at most three attempts (one plus
        // two retries).
        int socketTimeout = 5 * 1000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 2, 2.0f);
        settingsRequest.setRetryPolicy(policy);
        // With caching off, a reopened screen never shows a stale cached reply.
        settingsRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(settingsRequest);

    }

    /**
     * Anchored on the coordinator layout; each call replaces the kept Snackbar reference with the
     * new one.
     */
    public void showSnackbar(String message) {
        snackbar = Snackbar.make(contentLayout, message, Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    /**
     * Opens a modal dialog after the user flips the master switch, asking for the opposite of
     * allEnabled. Accept commits through toggleAllNotifications; reject puts the switch back to
     * the stored state. Because it is not cancelable, the dialog closes only through one of its
     * two buttons.
     */
    public void showConfirmDialog() {

        String dialogMessage = null;
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_notif_status);
        dialog.setCancelable(false);

        if (!allEnabled) {
            dialogMessage = "Are you sure you want to turn ON all the push notifications?";
        } else if (allEnabled) {
            dialogMessage = "Are you sure you want to turn OFF all the push notifications?";
        }
        TextView message = (TextView) dialog.findViewById(R.id.dialogText);
        message.setText(dialogMessage);

        Button accept = (Button) dialog.findViewById(R.id.btnAccept);
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                toggleAllNotifications();
            }
        });

        Button decline = (Button) dialog.findViewById(R.id.btnReject);
        decline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The user already moved the switch, so declining resets it to match allEnabled.
                // It goes through updateMasterSwitch so the reset does not reopen this dialog.
                if (!allEnabled) {
                    updateMasterSwitch(false);

                } else if (allEnabled) {
                    updateMasterSwitch(true);
                }
            }
        });
        dialog.show();
    }

    /**
     * Flips allEnabled and writes the matching "1" or "0" to the helper, the value onCreate reads
     * on the next visit. Example: with allEnabled true, it stores "0", sets the flag false and
     * unchecks the switch.
     */
    public void toggleAllNotifications() {
        if (!allEnabled) {
            MyApplication.getInstance().getHelper().setNotifStatus("1");
            allEnabled = true;
            updateMasterSwitch(true);
        } else {
            MyApplication.getInstance().getHelper().setNotifStatus("0");
            allEnabled = false;
            updateMasterSwitch(false);
        }
    }

    // Detach the listener so that setting the state programmatically does not open the dialog
    private void updateMasterSwitch(Boolean enable) {
        masterSwitch.setOnCheckedChangeListener(null);
        masterSwitch.setChecked(enable);
        masterSwitch.setOnCheckedChangeListener(listener);
    }

    /**
     * Posts one flag change: fieldType is the JSON key, value is "true" or "false", and fieldValue
     * is the label for the result message. Example: ("allow_tag_notification", "false", "Tagging
     * Notifications") sends {"user":{"allow_tag_notification":"false"}} and on success shows
     * "Tagging Notifications turned off".
     */
    private void updatePushSetting(final String fieldType, final String value, final String fieldValue) {
        try {
            // Built by string concatenation, so value reaches the server as a JSON string, not a
            // JSON boolean.
            requestBody = new JSONObject("{\"user\":{\"" + fieldType + "\":\"" + value + "\" }}");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // requestBody is read here, when the request is built, so a later call that reassigns the
        // field does not alter this request.
        JsonObjectRequest putRequest = new JsonObjectRequest(com.android.volley.Request.Method.POST, "https://www.notes-app.example/api/v1/user/update_user", requestBody,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            Toast toast;
                            // Success needs "error" false and "success" equal to 1. A missing
                            // "error", "success" or "user" key throws JSONException and shows the
                            // generic toast.
                            boolean isError = response.getBoolean("error");
                            if (!isError) {
                                if (Integer.parseInt(response.getString("success")) == 1) {
                                    // The result is unused; the call only throws when "user" is
                                    // absent.
                                    response.getJSONObject("user");
                                    // value comes from String.valueOf(isChecked), so it is exactly
                                    // "true" or "false", and this picks between the on and off
                                    // wording.
                                    if (value.equals("true")) {
                                        showSnackbar(fieldValue + " turned on");
                                    } else {
                                        showSnackbar(fieldValue + " turned off");
                                    }
                                } else {
                                    toast = Toast.makeText(getApplicationContext(), "There was some error", Toast.LENGTH_SHORT);
                                    toast.show();
                                }
                            } else {
                                toast = Toast.makeText(getApplicationContext(), "" + response.getString("message"), Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                        }

                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null) {
                    if (error.networkResponse == null) {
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

                    } else {
                        // Unlike loadSettings, a server error message appears as a toast here, and
                        // a body that is not valid JSON shows nothing.
                        String body;
                        try {
                            //get response body and parse with appropriate encoding
                            body = new String(error.networkResponse.data, "utf-8");
                            try {
                                JSONObject jsonObject = new JSONObject(body);
                                boolean isError = jsonObject.getBoolean("error");
                                if (isError) {
                                    Toast.makeText(getApplicationContext(), "" + jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                            }
                        } catch (UnsupportedEncodingException e) {
                        }
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                // Left empty; JsonObjectRequest sends requestBody as the request body, so nothing
                // is added from here.
                Map<String, String> params = new HashMap<>();

                return params;
            }
        };
        // Same retry schedule as loadSettings: timeouts of 5, 15 and 45 seconds over up to three
        // attempts.
        int socketTimeout = 5 * 1000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 2, 2.0f);
        putRequest.setRetryPolicy(policy);
        putRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(putRequest);
    }
}
