/*
 * Lets a player write and send an entry for a game. onCreate reads the game id, the entry id and a
 * countdown length from the launching intent. It shows the question stored in shared preferences
 * and starts a countdown that updates the timer view every second. The send menu item checks the
 * body, then calls submitEntry, which builds a JSON body, shows a blocking progress dialog and
 * queues a Volley POST tagged "SEND_POST". When the server accepts the entry, the main feed opens
 * and this screen finishes; every other outcome shows a toast. The checkbox handler sets
 * publishAsPost, which is read only when the body is built.
 */
package io.mi.ra.kee.ui.game;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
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
import com.google.firebase.analytics.FirebaseAnalytics;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.MainFeed;
import io.mi.ra.kee.ui.activity.ToolbarActivity;
import io.mi.ra.kee.ui.app.MyApplication;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SubmitEntryActivity extends ToolbarActivity {
    /**
     * Holds 1 or 0 and is sent as publish_as_post; it starts at 1, so the entry is published as a
     * post unless the checkbox is unchecked first.
     */
    private int publishAsPost = 1;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    EditText bodyInput;
    private ProgressDialog progressDialog;
    private String progressMessage;
    private Typeface titleTypeface;
    private Typeface bodyTypeface;
    private ScrollView scrollView;
    private JSONObject requestBody;
    private FirebaseAnalytics analytics;

    private TextView promptView;
    private TextView questionView;
    private TextView timerView;

    private String gameId;
    private String entryId;
    private String timerValue;
    String question;
    int limit = 30;


    /**
     * Set in onCreate, so it refers to the most recently created instance of this screen.
     */
    static SubmitEntryActivity instance;

    private void initBodyView() {
        bodyInput = (EditText) findViewById(R.id.body);
    }

    /**
     * Text that is empty or only whitespace fails: the input shows an error and
     * onOptionsItemSelected stops before submitEntry runs.
     */
    private boolean validateBody() {
        if (bodyInput.getText().toString().trim().isEmpty()) {
            bodyInput.setError(getString(R.string.err_msg_body));

            return false;
        }

        return true;
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds a new dialog on each call and replaces the field, so hideProgress and onPause only
     * reach the latest one; the dialog is not cancelable, so the user cannot dismiss it while the
     * request runs.
     */
    public void showProgress() {
        // Whenever you're about to start a network call, call this function
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(progressMessage);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * The null check matters because onPause clears the field, and a response can arrive after
     * that.
     */
    public void hideProgress() {
        // Whenever you're finished with a network call, call this function
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void submitEntry() {

        // Cancels any earlier submission still queued under the same tag, so its listeners are not
        // called once a new one is sent.
        MyApplication.getInstance().cancelPendingRequests("SEND_POST");

        // The body is trimmed and then HTML-escaped before it goes into the JSON; for example "a <
        // b" becomes "a &lt; b".
        String body = StringEscapeUtils.escapeHtml4(bodyInput.getText().toString().trim());
        String url ="https://www.quillnest.example/api/v1/entries/_ID_";

        {
            try {

                // gameId is inserted without quotes, so a numeric id becomes a JSON number. For
                // example, gameId "12", body "hi" and publishAsPost 1 give {"entry":{"game_id":12,
                // "body": "hi", "publish_as_post": 1 }}. If parsing fails, the trace is printed
                // and requestBody keeps its previous value.
                String data = "{\"entry\":{\"game_id\":"+ gameId+ ", \"body\": \""+ body + "\", \"publish_as_post\": "+ String.valueOf(publishAsPost)+" }}";
                requestBody = new JSONObject(data);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        showProgress();
        // entryId replaces the _ID_ placeholder in the path; it is "0" when the intent had no game
        // id.
        url = url.replace("_ID_", entryId);
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url,
                requestBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("response", response.toString());
                try {
                    hideProgress();
                    // The expected response has a boolean "error". When it is false, entry.success
                    // is a string parsed as an int, and only 1 counts as accepted.
                    if (!response.getBoolean("error")) {
                        String success = response.getJSONObject("entry").getString("success");

                        if(Integer.parseInt(success) == 1){

                            // The main feed opens and this screen finishes, so Back does not
                            // return to the submitted form.
                            Intent intent = new Intent(SubmitEntryActivity.this, MainFeed.class);
                            startActivity(intent);

                            finish();

                        }else {
                            Toast.makeText(getApplicationContext(), "success 0", Toast.LENGTH_SHORT).show();
                        }
                    }else{
                        Toast.makeText(getApplicationContext(), ""+response.getString("message"), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException  e) {
                    // A missing key or a wrong type in the response shows the exception text as a
                    // toast.
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The dialog is dismissed before any branch, so no failure path leaves it on
                // screen.
                hideProgress();

                if (error == null) {
                    return;
                }

                // get response body and parse with appropriate encoding
                if (error.networkResponse != null)
                {   try {
                    // When the server sent an error status, the body is decoded as UTF-8 JSON and
                    // its "message" is shown if "error" is true. A body that is not JSON is
                    // ignored, so no toast appears.
                    String body = new String(error.networkResponse.data, "utf-8");
                    JSONObject err = new JSONObject(body);
                    if (err.getBoolean("error")) {
                        Toast.makeText(getApplicationContext(), "" + err.getString("message"), Toast.LENGTH_SHORT).show();

                    }
               } catch (JSONException | UnsupportedEncodingException e) {
             }
                } else {
                    // With no response at all, the Volley error class picks a fixed toast. The
                    // checks run top to bottom and the first matching class wins; a class not
                    // listed shows nothing.
                    String message = null;
                    if (error instanceof NetworkError) {
                        message = "Network issue";
                        showToast(message);
                    } else if (error instanceof ServerError) {
                        message = "Something went wrong";
                        showToast(message);

                    } else if (error instanceof AuthFailureError) {
                        message = "Authentication Failure";
                        showToast(message);

                    } else if (error instanceof ParseError) {
                        message = "Something went wrong";
                        showToast(message);

                    } else if (error instanceof NoConnectionError) {
                        message = "No internet connection";
                        showToast(message);

                    } else if (error instanceof TimeoutError) {
                        message = "Timeout";
                        showToast(message);

                    }

                }
            }
        }){
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                // Adds the current user's auth token and the helper's authapi value to every
                // attempt, retries included.
                Map<String, String> headers = new HashMap<>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());

                return headers;
            }

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                params.put("body", StringEscapeUtils.escapeHtml4(bodyInput.getText().toString()));
                return params;
            }
        };



        // Uses Volley's DefaultRetryPolicy: 6000 ms first timeout, up to 2 retries, and each
        // timeout grows by the timeout times 2.0. The attempts therefore allow 6000, 18000 and
        // 54000 ms.
        req.setRetryPolicy(new DefaultRetryPolicy(
                6000,
                2,
                2.0f));

        // Caching is turned off, so each send goes to the network.
        req.setShouldCache(false);
        // Adding request to volley request queue
        MyApplication.getInstance().addToRequestQueue(req, "SEND_POST");
    }

    @Override
    public void onBackPressed() {
        // super finishes this screen; the main feed is then started explicitly rather than relying
        // on whatever is below in the back stack.
        super.onBackPressed();

        startActivity(new Intent(this, MainFeed.class));
    }

    /**
     * The value set here is read only when submitEntry builds the body, so toggling after a send
     * affects only the next send.
     */
    public void onCheckboxClicked(View view) {
        // Is the view now checked?
        boolean checked = ((CheckBox) view).isChecked();

        // Check which checkbox was clicked
        if (view.getId() == R.id.checkbox) {
            if (checked)
                publishAsPost = 1;
            else
                publishAsPost = 0;
        }

    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.submit_entry);
        initBodyView();
        analytics = FirebaseAnalytics.getInstance(this);
        Bundle b = new Bundle();
        analytics.logEvent("submit_entry", b);

        titleTypeface = Typeface.createFromAsset(getAssets(), "fonts/montserrat/Montserrat-ExtraBold.otf");
        setActionBarTitle("Submit Entry");
        enableBackNavigation();
        promptView = (TextView) findViewById(R.id.prompt);
        timerView = (TextView) findViewById(R.id.timer);
        promptView.setTypeface(titleTypeface);
        questionView = (TextView) findViewById(R.id.question);
        Intent intent = getIntent();

        // Whether game_id is present decides both ids; when it is absent, both fall back to "0".
        if(intent.getStringExtra("game_id") != null) {
            gameId  =  intent.getStringExtra("game_id");
            entryId = intent.getStringExtra("entry_id");

        }else {
            gameId  =  "0";
            entryId = "0";
        }

        // The timer extra is a string of milliseconds. The default of 180000 ms first displays as
        // 03 min: 00 sec.
        timerValue = intent.getStringExtra("timer") != null ? intent.getStringExtra("timer") : "180000" ;

        Log.d("Timer :", timerValue);

        if (timerValue == null)
            timerValue = "180000";
        Log.d("SubmitEntryActivity", String.valueOf(timerValue));


        // The string is parsed with Integer.valueOf, so a non-numeric extra throws here during
        // onCreate; onTick runs every 1000 ms.
        CountDownTimer cdt = new CountDownTimer(Integer.valueOf(timerValue), 1000) {

            public void onTick(long millisUntilFinished) {
                // Minutes and seconds are each taken modulo 60. For example, 125000 ms gives "02
                // min: 05 sec", and durations of an hour or more wrap the minutes.
                timerView.setText("Time remaining: " + String.format(Locale.getDefault(), "%02d min: %02d sec",
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % 60,
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 60));
            }

            public void onFinish() {
                timerView.setText("Time is up!");
            }
        };
        cdt.start();
        // A private preferences file; it supplies the "question" key read below.
        prefs = this.getSharedPreferences("SELNEZO_GAME", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();



        bodyTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto/Roboto-Regular.ttf");
        bodyInput.setTypeface(bodyTypeface);

        scrollView = (ScrollView) findViewById(R.id.main_scroll_view);
        instance = this;


        prefsEditor = prefs.edit();

        // The question is stored HTML-escaped and unescaped here for display; "0" is shown when no
        // question is stored.
        question = StringEscapeUtils.unescapeHtml4(prefs.getString("question", "0"));
        questionView.setText(question);
        questionView.setTypeface(bodyTypeface);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_submit_entry, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The send item returns false without submitting when the body is invalid, which leaves
        // the error on the input. Every other path returns true.
        int id = item.getItemId();

        if (id == R.id.menu_send) {
            if (!validateBody()) {
                return false;
            }
            submitEntry();
        }

        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissing the dialog on pause keeps a window from outliving the activity. Clearing the
        // field makes a later hideProgress from a response do nothing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

}
