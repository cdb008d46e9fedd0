/*
 * Lets a signed-in user edit their username, bio, website and anonymous flag, and sends the
 * changes to a remote API through Volley. As the username is typed, a text watcher lowercases it,
 * drops a disallowed last character, and starts a lookup tagged "USERNAME" that first cancels any
 * earlier lookup; the field shows an error when the name belongs to someone else. Pressing submit
 * disables the form, waits two seconds, validates the website and username, then posts a JSON
 * body. On success the returned user is saved through the application helper and a local broadcast
 * is sent. Each request carries auth headers taken from the stored user.
 */
package io.mi.ra.kee.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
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
import com.dd.processbutton.iml.ActionProcessButton;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.model.User;
import io.mi.ra.kee.ui.helper.RandomHolder;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileActivity extends ToolbarActivity implements RandomHolder.Listener {
    /**
     * Runs on every username edit, so it sees each keystroke and any text set after the watcher is
     * attached in onCreate.
     */
    private final TextWatcher usernameWatcher = new TextWatcher() {
        public final Pattern uppercasePattern = Pattern.compile("[A-Z]");

        /*
         Lowercase letters, digits and underscore are allowed in a username.
         */
        public final String validUsernamePattern = "^[a-z0-9_]*$";

        @Override
        public void afterTextChanged(Editable etd) {
            // Doesn't allow any upper case chars
            try {
                // Each uppercase match is replaced in place with its lowercase form. The length
                // does not change, so the matcher's positions stay valid; for example "aBc"
                // becomes "abc".
                final Matcher matcher = uppercasePattern.matcher(etd);
                while (matcher.find()) {
                    final CharSequence upperChar = etd.subSequence(matcher.start(), matcher.end());
                    etd.replace(matcher.start(), matcher.end(), upperChar.toString().toLowerCase());
                }
            } catch (Exception e) {

            }
            final String string = etd.toString();
            final int length = string.length();
            // Only the last character is deleted, which undoes a single bad keystroke typed at the
            // end. For example "ab-" becomes "ab" and the invalid-username error is shown.
            if (length > 0 && !Pattern.matches(validUsernamePattern, string)) {
                etd.delete(length - 1, length);

                usernameInput.setError(getString(R.string.err_msg_username_invalid));
                focusAndShowInput(usernameInput);
            } else if (etd.length() == 0) {
                progressBar.setVisibility(View.INVISIBLE);
            } else {
                // Cancels any username lookup still queued under the same tag, so replies from
                // older keystrokes do not arrive after newer ones.
                MyApplication.getInstance().cancelPendingRequests("USERNAME");
                if (isNetworkAvailable()) {
                    checkUsernameExists(String.valueOf(etd));
                } else {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(EditProfileActivity.this, "No internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            progressBar.setVisibility(View.INVISIBLE);

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int count) {

            usernameInput.setError(null);
            focusAndShowInput(usernameInput);
            // count is the number of characters just inserted, so a pure deletion hides the
            // spinner and any insertion shows it until a lookup reply arrives.
            if (count == 0)
                progressBar.setVisibility(View.INVISIBLE);
            else
                progressBar.setVisibility(View.VISIBLE);
        }
    };

    private String tag = EditProfileActivity.class.getSimpleName();
    private SharedPreferences prefs;
    private String savedBio;
    private String savedWebsite;

    private EditText usernameInput;
    private EditText bioInput;
    private EditText websiteInput;
    private ProgressBar progressBar;
    private CheckBox anonymousCheckbox;
    int anonymousFlag=0;

    private ActionProcessButton submitButton;

    private Boolean pendingUpdate = false;

    private JSONObject updateJson;

    private String pendingUsername;

    private RandomHolder helper;

    /**
     * The soft keyboard is forced visible only when the view actually takes focus.
     */
    private void focusAndShowInput(View v) {
        if (v.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Asks the server whether the username is taken. The reply's "success" field is read as 0 for
     * a free name and 1 for a taken one.
     */
    private void checkUsernameExists(final String username) {
        pendingUsername = username;
        String url = "https://www.app-server.example/api/v1/users/username_exists";

        final Uri.Builder builder = Uri.parse(url).buildUpon();
        // appendQueryParameter encodes the username, so characters typed into the field cannot
        // break the query string.
        builder.appendQueryParameter("user[username]", username);

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                builder.toString(),
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (!response.getBoolean("error")) {
                                int status = Integer.parseInt(response.getString("success"));

                                if (status == 0) {
                                    progressBar.setVisibility(View.INVISIBLE);
                                    // Only the "taken" error is cleared, so an error for invalid
                                    // characters stays on the field.
                                    if (usernameInput.getError() != null
                                            && usernameInput.getError().toString().equals(getString(R.string.err_msg_username)))
                                        usernameInput.setError(null);
                                    focusAndShowInput(usernameInput);
                                } else if (status == 1) {
                                    // A taken name that equals the user's own current username is
                                    // not flagged, since the server reports it as existing.
                                    if (!usernameInput.getText().toString().trim().equals(MyApplication.getInstance().getHelper().getUser().getUsername()))
                                        usernameInput.setError(getString(R.string.err_msg_username));
                                    focusAndShowInput(usernameInput);
                                    progressBar.setVisibility(View.INVISIBLE);
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), "" + response.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // A reply body from the server wins: its message is shown, and the error-type
                // checks below run only when no network response is attached.
                if (error == null) {
                    return;
                }
                String body;
                //get response body and parse with appropriate encoding
                if (error.networkResponse != null) {
                    try {
                        body = new String(error.networkResponse.data, "utf-8");
                        JSONObject jObjError = new JSONObject(body);
                        if (jObjError.getBoolean("error")) {
                            Toast.makeText(getApplicationContext(), "" + jObjError.getString("message"), Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException | UnsupportedEncodingException e) {

                    }
                } else if (error instanceof NetworkError) {
                    showMessage("Network issue");
                    return;
                } else if (error instanceof ServerError) {
                    showMessage("Something went wrong");
                    return;
                } else if (error instanceof AuthFailureError) {
                    showMessage("Authentication Failure");
                    return;
                } else if (error instanceof ParseError) {
                    showMessage("Something went wrong");
                    return;
                } else if (error instanceof NoConnectionError) {
                    showMessage("No internet connection");
                    return;
                } else if (error instanceof TimeoutError) {
                    showMessage("Timeout");
                    return;
                }

            }
        }) {

            /**
             * Passing some request headers
             */

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }
        };
        // Starts with a 5000 ms timeout, allows 2 retries, and uses a backoff multiplier of 2. In
        // Volley each retry adds timeout times multiplier, so the timeouts run 5000, 15000, then
        // 45000 ms.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2));

        // Caching is turned off so that each lookup reaches the server and reflects the names
        // taken right now.
        jsonObjReq.setShouldCache(false);

        // Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(jsonObjReq, "USERNAME");
    }

    /**
     * Values are HTML-escaped before sending. An empty bio or website is sent as "none", which
     * onCreate later treats as "no value" and leaves the field blank.
     */
    private void updateProfile() {
        final String username = StringEscapeUtils.escapeHtml4(usernameInput.getText().toString().trim());
        final String bio = isFieldEmpty(bioInput) ? "none" : StringEscapeUtils.escapeHtml4(bioInput.getText().toString().trim());
        final String website = isFieldEmpty(websiteInput) ? "none" : StringEscapeUtils.escapeHtml4(websiteInput.getText().toString().trim());

        // The website is checked before the username. A failure sets the button to its error state
        // (-1) and re-enables the form, because the click handler disabled it.
        if (!validateWebsite()) {
            submitButton.setProgress(-1);
            setFormEnabled();
            return;
        }

        if (!validateUsername()) {
            submitButton.setProgress(-1);
            setFormEnabled();
        } else {
            try {
                // The body is built by joining strings. escapeHtml4 has already turned double
                // quotes into &quot;, so a quote typed in a field does not end a JSON string.
                // is_anonymous is sent as the string "0" or "1".
                updateJson = new JSONObject("{\"user\":{\"bio\":\"" + bio + "\", \"username\": \"" + username + "\", \"is_anonymous\": \"" + String.valueOf(anonymousFlag) + "\", \"website\": \"" + website + "\" }}");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String url = "https://www.app-server.example/api/v1/user/update_user";

            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                    url, updateJson, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // The anonymous flag is stored locally before the reply's error field is
                        // checked, so it is saved even when the server refuses the update.
                        MyApplication.getInstance().getHelper().setIsAnonymous(String.valueOf(anonymousFlag));

                        if (!response.getBoolean("error")) {
                            int status = Integer.parseInt(response.getString("success"));

                            if (status == 1) {
                                // The stored username is compared with the new one before saveUser
                                // overwrites it. That is why the broadcast choice comes first: a
                                // changed name sends "editProfile", an unchanged one sends
                                // "bioUpdated".
                                if (!MyApplication.getInstance().getHelper().getUser().getUsername().equals(username)) {
                                    sendEditProfileBroadcast();
                                } else {
                                    sendBioUpdatedBroadcast();
                                }
                                JSONObject userObj = response.getJSONObject("user");

                                // The stored user is rebuilt entirely from the server's reply,
                                // including a fresh auth token, and user_id arrives as a string
                                // that is parsed to int.
                                User user = new User(userObj.getString("auth_token"), userObj.getString("username"), Integer.parseInt(userObj.getString("user_id")), userObj.getString("email"), userObj.getString("photo"));
                                user.setFullName(userObj.getString("name"));
                                MyApplication.getInstance().getHelper().saveUser(user);

                                // Progress 100 marks success on the button, while -1 is used
                                // throughout this file for failure.
                                submitButton.setProgress(100);
                            } else {
                                Toast.makeText(getApplicationContext(), "There was some error in editing", Toast.LENGTH_SHORT).show();
                                submitButton.setProgress(-1);
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "" + response.getString("message"), Toast.LENGTH_SHORT).show();
                            submitButton.setProgress(-1);
                        }
                        // Both success and server-reported failure reach this point, so the form
                        // becomes editable again either way.
                        setFormEnabled();

                    } catch (JSONException e) {
                        Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_SHORT).show();

                        submitButton.setProgress(-1);
                        setFormEnabled();
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // The form is re-enabled before any early return, so every transport failure
                    // leaves the inputs usable.
                    submitButton.setProgress(-1);
                    setFormEnabled();

                    if (error == null) {
                        return;
                    }

                    String body;
                    //get response body and parse with appropriate encoding
                    if (error.networkResponse != null) {
                        try {
                            body = new String(error.networkResponse.data, "utf-8");
                            JSONObject jObjError = new JSONObject(body);
                            if (jObjError.getBoolean("error")) {
                                Toast.makeText(getApplicationContext(), "" + jObjError.getString("message"), Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException | UnsupportedEncodingException e) {

                        }
                    } else if (error instanceof NetworkError) {
                        showMessage("Network issue");
                        return;
                    } else if (error instanceof ServerError) {
                        showMessage("Something went wrong");
                        return;
                    } else if (error instanceof AuthFailureError) {
                        showMessage("Authentication Failure");
                        return;
                    } else if (error instanceof ParseError) {
                        showMessage("Something went wrong");
                        return;
                    } else if (error instanceof NoConnectionError) {
                        showMessage("No internet connection");
                        return;
                    } else if (error instanceof TimeoutError) {
                        showMessage("Timeout");
                        return;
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

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("user[bio]", bio);
                    params.put("user[username]", username);
                    params.put("user[website]", website);
                    return params;
                }

            };

            // Add request in queue
            jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2));

            jsonObjReq.setShouldCache(false);

            // Unlike the username lookups, this request is added without the "USERNAME" tag, so
            // typing in the username field does not cancel it.
            MyApplication.getInstance().addToRequestQueue(jsonObjReq);
        }
    }

    /**
     * The checks run in order: empty, all digits, more than 30, fewer than 6. For example,
     * "123456" fails as numeric, "abc" fails the minimum, and "abc_12" passes. The length checks
     * use the trimmed text.
     */
    private boolean validateUsername() {
        if (usernameInput.getText().toString().trim().isEmpty()) {
            usernameInput.setError(getString(R.string.err_msg_name));
            focusAndShowInput(usernameInput);
            return false;
        } else if (usernameInput.getText().toString().matches("[0-9]+") && usernameInput.getText().toString().length() >= 1) {
            usernameInput.setError(getString(R.string.err_msg_username_numeric));
            focusAndShowInput(usernameInput);
            return false;
        } else if (usernameInput.getText().toString().trim().length() > 30) {
            usernameInput.setError("Max length is 30 characters");
            focusAndShowInput(usernameInput);
            return false;
        } else if (usernameInput.getText().toString().trim().length() < 6) {
            usernameInput.setError("Minimum length is 6 characters");
            focusAndShowInput(usernameInput);
            return false;
        } else {
            return true;
        }
    }

    private void bindViews() {
        usernameInput = (EditText) findViewById(R.id.username);
        bioInput = (EditText) findViewById(R.id.bio);

        websiteInput = (EditText) findViewById(R.id.website);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        anonymousCheckbox = (CheckBox) findViewById(R.id.checkbox);
    }


    /**
     * An empty website passes. Otherwise the trimmed text must fully match Android's WEB_URL
     * pattern.
     */
    private boolean validateWebsite() {
        if (!websiteInput.getText().toString().trim().isEmpty() && !android.util.Patterns.WEB_URL.matcher(websiteInput.getText().toString().trim()).matches()) {
            websiteInput.setError(getString(R.string.err_msg_website));
            focusAndShowInput(websiteInput);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Reports true only when there is an active network that is connected; a null NetworkInfo
     * counts as offline.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Both broadcasts use the "LocalBroadcast" action, and only the "message" extra tells
     * receivers which change happened.
     */
    private void sendEditProfileBroadcast() {
        Intent intent = new Intent("LocalBroadcast");
        intent.putExtra("message", "editProfile");
        LocalBroadcastManager.getInstance(EditProfileActivity.this).sendBroadcast(intent);
    }

    private void sendBioUpdatedBroadcast() {
        Intent intent = new Intent("LocalBroadcast");
        intent.putExtra("message", "bioUpdated");
        LocalBroadcastManager.getInstance(EditProfileActivity.this).sendBroadcast(intent);
    }

    public void showMessage(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Whitespace-only input counts as empty, matching the trim used when the values are sent.
     */
    public boolean isFieldEmpty(EditText input_layout) {
        if (input_layout.getText().toString().trim().isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * The Handler is created on the calling thread, here the click's UI thread, so the update runs
     * on that thread 2000 ms after submit, with the button at 50% meanwhile.
     */
    public void submitDelayed() {

        new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        submitButton.setProgress(50);
                        if (isNetworkAvailable()) {
                            updateProfile();
                        } else {
                            Toast.makeText(EditProfileActivity.this, "No internet connection", Toast.LENGTH_SHORT).show();
                            submitButton.setProgress(-1);
                            setFormEnabled();
                        }
                    }
                }
                , 2000);
    }

    /**
     * Undoes the disabling done in the submit click handler. The anonymous checkbox is not
     * disabled there, so it is not touched here.
     */
    public void setFormEnabled() {
        submitButton.setEnabled(true);
        usernameInput.setEnabled(true);
        bioInput.setEnabled(true);
        websiteInput.setEnabled(true);
    }


    /**
     * The default back handling runs first, then the keyboard is hidden for whichever view still
     * holds focus.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Keeps anonymousFlag at 1 when checked and 0 otherwise. updateProfile sends this value and
     * stores it locally.
     */
    public void onCheckboxClicked(View view) {
        boolean checked = ((CheckBox) view).isChecked();
        switch(view.getId()) {
            case R.id.checkbox:
                // Respond to clicks, update your settings
                if (checked) {
                    anonymousFlag = 1;

                } else {
                    anonymousFlag = 0;

                }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        bindViews();

        // Bio and website are read from shared preferences, while the username comes from the
        // application helper's stored user.
        prefs = getSharedPreferences("PREF-SELNEZO", 0);

        // Get all fields from SharedPreference
        savedBio = prefs.getString("bio", "0");
        savedWebsite = prefs.getString("website", "0");

        helper = new RandomHolder(this);

        // create the button
        submitButton = (ActionProcessButton) findViewById(R.id.btnSignIn);
        submitButton.setMode(ActionProcessButton.Mode.ENDLESS);

        // Disables the button and text inputs at once, so repeated taps cannot queue a second
        // update during the two-second delay.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitButton.setProgress(1);
                submitButton.setEnabled(false);
                usernameInput.setEnabled(false);
                bioInput.setEnabled(false);
                websiteInput.setEnabled(false);

                submitDelayed();
            }
        });


        // The username is filled in before the watcher is attached, so this initial text does not
        // start a username lookup.
        usernameInput.setText(StringEscapeUtils.unescapeHtml4(MyApplication.getInstance().getHelper().getUser().getUsername()));
        if (!savedBio.equals("none"))
            bioInput.setText(StringEscapeUtils.unescapeHtml4(savedBio));
        if (!savedWebsite.equals("none"))
            websiteInput.setText(StringEscapeUtils.unescapeHtml4(savedWebsite));


        // The spinner stays hidden when the unescaped field text equals the stored username, which
        // is the case when no escaping changed it.
        if (usernameInput.getText().toString().equals(MyApplication.getInstance().getHelper().getUser().getUsername()))
            progressBar.setVisibility(View.INVISIBLE);
        usernameInput.addTextChangedListener(usernameWatcher);
        setActionBarTitle("Edit Profile");
        enableBackNavigation();

        //Anonymous checkbox
        if(MyApplication.getInstance().getHelper().getAnonymousOption() != null && (MyApplication.getInstance().getHelper().getAnonymousOption().isEmpty() || MyApplication.getInstance().getHelper().getAnonymousOption().equals("")))
            anonymousCheckbox.setVisibility(View.GONE);
        if (MyApplication.getInstance().getHelper().getIsAnonymous() != null && MyApplication.getInstance().getHelper().getIsAnonymous().equals("1"))
            anonymousCheckbox.setChecked(true);
        // The flag is synced with the checkbox's initial state, so a submit without touching the
        // checkbox still sends the stored choice.
        anonymousFlag = anonymousCheckbox.isChecked() ? 1 : 0;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels queued Volley requests whose tag is this activity, so their callbacks do not run
        // after the views are gone.
        MyApplication.getInstance().getRequestQueue().cancelAll(this);
    }

}
