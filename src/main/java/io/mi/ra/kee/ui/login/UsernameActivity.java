/*
 * Completes sign-up by letting the user choose a username and say how they heard of the app, then
 * sending both to the server. Identity fields (email, uid, name, provider) are read from the
 * launching intent in onCreate. Each edit to the username field is lowercased and filtered by a
 * text watcher, which then checks availability with a tagged GET that cancels the previous one.
 * Radio clicks set the acquisition source and the flag that allows submission. The sign-in button
 * waits two seconds, validates the name, and POSTs the authentication. On success it stores the
 * user and language preference, logs the source to analytics and opens the main feed.
 */
package io.mi.ra.kee.ui.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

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
import com.dd.processbutton.iml.ActionProcessButton;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.MainFeed;
import io.mi.ra.kee.ui.activity.ToolbarActivity;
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

/**
 * Holds the sign-up state shared by the watcher, the radio callback and the submit path; the
 * intent must carry the extras "email", "id", "name" and "provider", or those fields stay null and
 * are sent as such.
 */
public class UsernameActivity extends ToolbarActivity implements RandomHolder.Listener {

    private String tag = UsernameActivity.class.getSimpleName();
    private EditText usernameField;
    private EditText referralField;
    private TextView agreementView;
    private String email;
    private String name;
    private String uid;
    private RandomHolder loginHelper;
    private ActionProcessButton signInButton;
    private JSONObject authJson;
    private ProgressBar progressBar;
    /**
     * Overwritten with the text of every availability lookup.
     */
    private String pendingUsername;
    private FirebaseAnalytics analytics;
    /**
     * Opened in onCreate; submitAuthentication reads its "af_message" entry, falling back to "0".
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Sent as aq_src_in_app and used as the analytics event name; it keeps "undefined" until a
     * recognised radio button is checked.
     */
    private String acquisitionSource = "undefined";
    private String provider;
    /**
     * Submission is refused while this is false; it mirrors the checked state of the last radio
     * button clicked.
     */
    private boolean hasReferralSource = false;


    /**
     * The keyboard is requested only when focus was gained, and the window keeps the
     * ALWAYS_VISIBLE soft input mode afterwards.
     */
    private void focusAndShowInput(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Uses usernameField and progressBar, so it must be attached only after bindViews has run, as
     * onCreate does.
     */
    private final TextWatcher usernameWatcher = new TextWatcher() {
        public final Pattern uppercasePattern = Pattern.compile("[A-Z]");
        public final String allowedPattern = "^[a-z0-9_]*$";

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            usernameField.setError(null);
            focusAndShowInput(usernameField);
            // count is the number of characters inserted by this change, so a pure deletion hides
            // the spinner and any insertion shows it because a lookup will follow.
            if (count == 0) {
                progressBar.setVisibility(View.INVISIBLE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            progressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Force the username to lower case
            try {
                // Each replace edits the Editable and re-enters this watcher, e.g. "AbC" ends as
                // "abc"; any exception from editing while matching is discarded and the later
                // steps still run.
                Matcher matcher = uppercasePattern.matcher(s);
                while (matcher.find()) {
                    CharSequence subsequence =
                            s.subSequence(matcher.start(), matcher.end());
                    s.replace(matcher.start(), matcher.end(), subsequence.toString().toLowerCase());
                }
            } catch (Exception e) {

            }
            // Only the first invalid character is dropped, e.g. "ab!c" becomes "abc". The delete
            // changes the Editable, so this watcher runs again on the shorter text.
            String ms = s.toString();
            int msl = ms.length();
            // The pattern is anchored at both ends, so one bad character anywhere fails it, while
            // empty text never reaches this test because of msl > 0.
            if (msl > 0 && !Pattern.matches(allowedPattern, ms)) {
                Matcher invalid = Pattern.compile("[^a-z0-9_]").matcher(ms);
                invalid.find();
                s.delete(invalid.start(), invalid.end());
                usernameField.setError(getString(R.string.err_msg_username_invalid));
                focusAndShowInput(usernameField);
            } else if (s.length() == 0) {
                progressBar.setVisibility(View.INVISIBLE);
            } else {
                // Volley does not deliver a response for a cancelled request, so answers for
                // earlier text cannot overwrite the result for the current text.
                MyApplication.getInstance().cancelPendingRequests("USERNAME");
                if (isNetworkAvailable()) {
                    checkUsernameExists(String.valueOf(s));
                } else {
                    // Without a connection no lookup is queued and the spinner is removed from the
                    // layout rather than hidden.
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(UsernameActivity.this, "No internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Sends the username as the user[username] query parameter and reads the numeric "success"
     * field: 0 means free and 1 means taken; any other number changes nothing and leaves the
     * spinner visible.
     */
    private void checkUsernameExists(final String username) {
        pendingUsername = username;
        String url = "https://www.app.example/api/v1/users/username_exists";

        Uri baseUri = Uri.parse(url);
        Uri.Builder uriBuilder = baseUri.buildUpon();

        uriBuilder.appendQueryParameter("user[username]", username);

        JsonObjectRequest usernameRequest = new JsonObjectRequest(
                Request.Method.GET,
                uriBuilder.toString(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // When the server sets "error", its "message" is shown and the field's
                            // state is left alone.
                            boolean error = response.getBoolean("error");
                            if(!error){
                                String s_available_value = response.getString("success");
                                int c_availability_value = Integer.parseInt(s_available_value);
                                if(c_availability_value == 0){
                                    progressBar.setVisibility(View.INVISIBLE);
                                    // Only the "taken" message is cleared, so a different error
                                    // text already on the field survives a free result.
                                    if(usernameField.getError() != null
                                            && usernameField.getError().toString().equals(getString(R.string.err_msg_username))){
                                        usernameField.setError(null);
                                    }
                                    focusAndShowInput(usernameField);
                                }else if(c_availability_value == 1){
                                    usernameField.setError(getString(R.string.err_msg_username));
                                    focusAndShowInput(usernameField);
                                    progressBar.setVisibility(View.INVISIBLE);
                                }
                            }else {
                                //Toast ERROR
                                Toast.makeText(getApplicationContext(), "" + response.getString("message"), Toast.LENGTH_SHORT).show();
                            }

                        } catch (Exception e) {
                            // A missing key or non-numeric "success" ends up here, and the spinner
                            // stays visible.
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Handles a failed lookup: a body from the server is read for its message,
                // otherwise the Volley error type picks the toast.
                if (error != null) {
                    progressBar.setVisibility(View.INVISIBLE);
                    // A body that is not UTF-8 decodable or not JSON is ignored by the empty
                    // catches, so nothing is shown.
                    if (error.networkResponse != null) {
                        String json = null;

                        NetworkResponse response = error.networkResponse;

                        try {
                            json = new String(response.data, "utf-8");
                            JSONObject errorObject;
                            errorObject = new JSONObject(json);
                            boolean error_status = errorObject.getBoolean("error");
                            if(error_status){
                                //Toast ERROR
                                Toast.makeText(getApplicationContext(), "" + errorObject.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (UnsupportedEncodingException e2) {
                        } catch (JSONException e2) {
                        }
                    } else {
                    // The first matching instanceof wins; any error type not listed returns
                    // without a toast.
                    String message = null;
                    if (error instanceof NetworkError) {
                        message = "Network issue";
                    } else if (error instanceof ServerError) {
                        message = "Something went wrong";
                    } else if (error instanceof AuthFailureError) {
                        message = "Authentication Failure";
                    } else if (error instanceof ParseError) {
                        message = "Something went wrong";
                    } else if (error instanceof NoConnectionError) {
                        message = "No internet connection";
                    } else if (error instanceof TimeoutError) {
                        message = "Timeout";
                    } else {
                        return;
                    }

                    showMessage(message);

                }
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }
        };

        // Initial timeout 5000 ms, two retries, backoff 2.0; Volley adds timeout times multiplier
        // on each retry, giving 5000, 15000 and 45000 ms.
        usernameRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2.0F));
        // The "USERNAME" tag is what cancelPendingRequests in the watcher targets.
        MyApplication.getInstance().addToRequestQueue(usernameRequest, "USERNAME");

    }

    /**
     * Runs from the delayed runnable with input disabled; each exit path re-enables input through
     * enableInput, except success, which enables it just before finishing.
     */
    private void submitAuthentication() {
        String url = "https://www.app.example/api/v1/authentications";

        // Trimmed and then HTML-escaped; names that passed the watcher hold only a-z, 0-9 and _,
        // which escapeHtml4 leaves unchanged.
        final String username = StringEscapeUtils.escapeHtml4(usernameField.getText().toString().trim());
        final String referral_code = referralField.getText().toString();

        boolean validated = validateName();

        if (!validated) {
            // -1 shows the button's error state before input is handed back to the user.
            signInButton.setProgress(-1);
            enableInput();
            return;
        } else {
            // Checked only after the name passes, so a bad name is reported first and the source
            // prompt appears on the next try.
            if(!hasReferralSource){
                signInButton.setProgress(-1);
                enableInput();
                Toast.makeText(UsernameActivity.this, "Please tell us how did you hear about us", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        try {
            authJson = new JSONObject("{\"authentication\":{\"email\":" + email + ", \"username\": " + username
                    + ", \"name\": \"" + name + ", \"refer_code\": \"" + referralField.getText().toString()
                    + "\", \"uid\": " + uid + ", \"provider\": " + provider + " }}");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Uri baseUri = Uri.parse(url);
        Uri.Builder uriBuilder = baseUri.buildUpon();

        // Every field travels as an authentication[...] query parameter on the POST URL.
        uriBuilder.appendQueryParameter("authentication[email]", email);
        uriBuilder.appendQueryParameter("authentication[username]", username);
        uriBuilder.appendQueryParameter("authentication[uid]", uid);
        uriBuilder.appendQueryParameter("authentication[name]", name);
        uriBuilder.appendQueryParameter("authentication[provider]", provider);
        uriBuilder.appendQueryParameter("authentication[refer_code]", referral_code);
        // The AppsFlyer value comes from shared preferences and is "0" if none was stored.
        uriBuilder.appendQueryParameter("authentication[aq_src_apps_flyer]", prefs.getString("af_message", "0"));
        uriBuilder.appendQueryParameter("authentication[aq_src_in_app]", acquisitionSource);

        JsonObjectRequest authRequest = new JsonObjectRequest(
                Request.Method.POST, uriBuilder.toString(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            boolean error = response.getBoolean("error");
                            if (!error) {
                                JSONObject authenticationDetails = response.getJSONObject("user");

                                // All five values must be present in the "user" object or a
                                // JSONException sends control to the catch below.
                                User user = new User(
                                        authenticationDetails.getString("auth_token"),
                                        authenticationDetails.getString("username"),
                                        Integer.parseInt(authenticationDetails.getString("user_id")),
                                        authenticationDetails.getString("email"),
                                        authenticationDetails.getString("photo")
                                );
                                // The full name comes from the launching intent, not from the
                                // server reply.
                                user.setFullName(name);

                                // The no-ads flag is stored as the string the server returned.
                                MyApplication
                                        .getInstance()
                                        .getHelper()
                                        .setNoAds(authenticationDetails.getString("no_ads_purchased"));

                                MyApplication
                                        .getInstance()
                                        .getHelper()
                                        .saveUser(user);

                                // The literal string "[]" means no language chosen and is stored
                                // as "0"; any other string is stored unchanged.
                                if(authenticationDetails.getString("prefered_language").equals("[]")) {
                                    MyApplication.getInstance().getHelper().setLanguagePref("0");
                                }else{
                                    MyApplication.getInstance().getHelper().setLanguagePref(authenticationDetails.getString("prefered_language"));
                                }

                                // Saved both as a user property and as an event named after the
                                // source, e.g. "reddit".
                                analytics.setUserProperty("acquisition_source", acquisitionSource);
                                Bundle bundle = new Bundle();
                                analytics.logEvent(acquisitionSource, bundle);

                                signInButton.setProgress(50);
                                enableInput();

                                Intent intent = new Intent(UsernameActivity.this, MainFeed.class);
                                // CLEAR_TOP plus finish keeps this screen off the back stack once
                                // the feed opens.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                finish();
                            } else {
                                signInButton.setProgress(-1);
                                enableInput();
                                //Toast ERROR
                                Toast.makeText(getApplicationContext(), "" + response.getString("message"), Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            // Reached when "error", "user" or one of its fields is missing; the
                            // user can fix the input and press the button again.
                            signInButton.setProgress(-1);
                            enableInput();
                            Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Every transport or HTTP failure gets the same treatment and generic toast,
                // whatever the error type.
                signInButton.setProgress(-1);
                enableInput();
                NetworkResponse response = error.networkResponse;
                Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
            }
        }
        ) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> reg = new HashMap<>();
                reg.put("username", username);
                reg.put("email", email);
                return reg;
            }
        };

        MyApplication.getInstance().addToRequestQueue(authRequest);
    }

    /**
     * Checks run in order: empty after trim, all digits with length over 1, longer than 30 after
     * trim, shorter than 6 after trim. "123456" fails as numeric, "ab" as too short, and "7"
     * passes the digit test but fails the length test.
     */
    private boolean validateName() {
        if (usernameField.getText().toString().trim().isEmpty()) {
            usernameField.setError(getString(R.string.err_msg_name));
            focusAndShowInput(usernameField);
            return false;
        } else {
            // This test uses the untrimmed text, unlike the length checks around it.
            if (usernameField.getText().toString().matches("[0-9]+"
            ) && usernameField.getText().toString().length() > 1) {
                usernameField.setError(getString(R.string.err_msg_username_numeric));
                focusAndShowInput(usernameField);
                return false;
            } else {
                if (usernameField.getText().toString().trim().length() > 30) {
                    usernameField.setError("Max length is 30 characters");
                    focusAndShowInput(usernameField);
                    return false;
                }
                if (usernameField.getText().toString().trim().length() < 6) {
                    usernameField.setError("Minimum length is 6 characters");
                    focusAndShowInput(usernameField);
                    return false;
                }
            }
        }

        return true;
    }

    private void bindViews() {
        usernameField = (EditText) findViewById(R.id.username);
        referralField = (EditText) findViewById(R.id.referral_username);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        agreementView = (TextView) findViewById(R.id.agreement_accept);
        // Makes links inside the agreement text respond to taps.
        agreementView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // False when there is no active network or it is not yet connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_username);
        bindViews();

        Intent intent = getIntent();
        // The uid is delivered under the "id" key.
        email = intent.getStringExtra("email");
        uid = intent.getStringExtra("id");
        name = intent.getStringExtra("name");
        provider = intent.getStringExtra("provider");

        loginHelper = new RandomHolder(this);

        signInButton = (ActionProcessButton) findViewById(R.id.btnSignIn);
        signInButton.setMode(ActionProcessButton.Mode.ENDLESS);
        analytics = FirebaseAnalytics.getInstance(this);
        // The button and field are disabled at once so a second tap or edit cannot happen during
        // the delay and request.
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signInButton.setProgress(1);
                signInButton.setEnabled(false);
                usernameField.setEnabled(false);
                submitAfterDelay();
            }
        });

        // The same preferences file that holds the "af_message" value read at submission.
        prefs = getSharedPreferences("SELNEZO", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        setupToolbar();

        // The title is fixed text and is not taken from resources.
        setActionBarTitle("Sign up for Inkwell");
        enableBackNavigation();


        // Attached last so no watcher call can run before the views and preferences exist.
        usernameField.addTextChangedListener(usernameWatcher);

    }

    /**
     * Used by the availability error path for type-based messages.
     */
    public void showMessage(String message){
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The Handler is bound to the calling thread's looper, which is the main thread when called
     * from onClick, so submission and UI updates run there after 2000 ms.
     */
    public void submitAfterDelay(){
        Handler handler = new Handler();
        final Runnable r = new Runnable() {
            public void run() {
                signInButton.setProgress(50);
                submitAuthentication();
            }
        };

        handler.postDelayed(r, 2000);
    }

    /**
     * Restores the two views disabled in onClick; the radio buttons and referral field are never
     * disabled.
     */
    public void enableInput(){
        signInButton.setEnabled(true);
        usernameField.setEnabled(true);
    }

    /**
     * The flag is set for any clicked view, while the source changes only for the ids listed and
     * only when checked; an unlisted id leaves the previous source in place.
     */
    public void onRadioButtonClicked(View view) {
        boolean checked = ((RadioButton) view).isChecked();
        hasReferralSource = checked;

        // Check which radio button was clicked
        switch(view.getId()) {
            case R.id.radiobutton_google_search:
                if (checked)
                    acquisitionSource = "google_search";
                break;

            case R.id.radiobutton_facebook:
                if (checked)
                    acquisitionSource = "facebook";
                break;

            case R.id.radiobutton_twitter:
                if (checked)
                    acquisitionSource = "twitter";
                break;

            case R.id.radiobutton_reddit:
                if (checked)
                    acquisitionSource = "reddit";
                break;

            case R.id.radiobutton_advertisements:
                if (checked)
                    acquisitionSource = "advertisement";
                break;

            case R.id.radiobutton_instagram:
                if (checked)
                    acquisitionSource = "instagram";
                break;

            case R.id.radiobutton_google_playstore:
                if (checked)
                    acquisitionSource = "google_play_store";
                break;

            case R.id.radiobutton_referred:
                if (checked)
                    acquisitionSource = "referral";
                break;

            case R.id.radiobutton_other:
                if (checked)
                    acquisitionSource = "other";
                break;
        }
    }
}
