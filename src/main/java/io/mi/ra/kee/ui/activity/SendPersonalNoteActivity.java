/*
 * Lets the user write a personal note with a subject and body to the user named in the intent's
 * "username" extra, and posts it to a server as JSON. onCreate binds the two fields, logs an
 * analytics event and sets fonts. The send menu item runs isInputValid and then sendPersonalNote.
 * That method builds requestBody, shows a non-cancelable progress dialog and queues a Volley
 * request tagged "SEND_POST". Every response or error path first hides that dialog. It then closes
 * the screen, shows a toast or shows an error dialog, and onPause drops any dialog still open.
 */
package io.mi.ra.kee.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ScrollView;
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
import io.mi.ra.kee.ui.app.MyApplication;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the field widgets, the progress dialog and the last built request body as instance state,
 * so the Volley callbacks and the getHeaders and getParams overrides read them from the live
 * activity.
 */
public class SendPersonalNoteActivity extends ToolbarActivity {

  EditText titleField;
  EditText bodyField;

  SharedPreferences preferences;
  SharedPreferences.Editor preferencesEditor;

  private ProgressDialog progressDialog ;
  private String progressMessage;

  String username ;
  private JSONObject requestBody;
  private ScrollView mainScrollView;

  private Typeface boldTypeface;
  private Typeface regularTypeface;
  private Typeface italicTypeface;
  /**
   * Creation time as a 14-digit yyyyMMddHHmmss string, fixed once in onCreate.
   */
  private String timestamp;
  /**
   * Assigned this in onCreate, so it holds the most recently created instance.
   */
  static SendPersonalNoteActivity instance;
  private FirebaseAnalytics analytics;


  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.send_personal_note);
    // Must follow setContentView, or findViewById finds no views and the setTypeface calls below
    // would throw on null fields.
    bindViews();

    // Obtain the FirebaseAnalytics Instance.
    analytics = FirebaseAnalytics.getInstance(this);

    // Send the event.
    Bundle bundle = new Bundle();

    // The bundle is empty, so only the event name is recorded.
    analytics.logEvent("compose_personal_note", bundle);

    setActionBarTitle("Send Personal Note");
    enableBackNavigation();


    // Opens the "SELNEZO" private preferences file; the editor is created up front for later
    // writes.
    preferences = getSharedPreferences("SELNEZO", Context.MODE_PRIVATE);
    preferencesEditor = preferences.edit();

    boldTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto/Roboto-Bold.ttf");
    regularTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto/Roboto-Regular.ttf");
    italicTypeface = Typeface.createFromAsset(getAssets(), "fonts/Quicksand/Quicksand-Italic.otf");

    titleField.setTypeface(boldTypeface);
    bodyField.setTypeface(regularTypeface);

    mainScrollView = (ScrollView) findViewById(R.id.main_scroll_view);
    // Uses the device's default locale and time zone.
    timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    instance = this;

    // May be null if the extra is absent; the toast would then read "@null".
    username = getIntent().getStringExtra("username");

  }

  private void bindViews() {

    titleField = (EditText) findViewById(R.id.title);
    bodyField = (EditText) findViewById(R.id.body);

  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_compose_personal_note, menu);
    return true;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    // An invalid note returns false so the item is reported as not handled; every other item,
    // including a valid send, returns true.
    if (id == R.id.menu_send) {
      if (isInputValid()) {
        // Post the note to the server
        sendPersonalNote();
      } else {
        return false;
      }
    }
    return true;
  }

  private boolean isInputValid() {
    // Trimming makes whitespace-only input count as empty; the error is always shown on the body
    // field, even when only the title is blank.
    if (titleField.getText().toString().trim().isEmpty() || bodyField.getText()
        .toString()
        .trim()
        .isEmpty()) {
      bodyField.setError("Enter subject and body of your personal note");
      return false;
    }
    return true;
  }

  /**
   * The dialog has a title and message but no buttons, so the user closes it with back or an
   * outside touch.
   */
  public void showErrorDialog(String message) {

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(message).setTitle("Uh Oh!");

    AlertDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * Builds a fresh dialog on each call; being non-cancelable, only hideProgressDialog or onPause
   * removes it.
   */
  public void showProgressDialog() {
    progressDialog = new ProgressDialog(this);
    progressDialog.setMessage(progressMessage);
    progressDialog.setIndeterminate(false);
    progressDialog.setCancelable(false);
    progressDialog.show();
  }

  public void hideProgressDialog() {
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
  }

  public void sendPersonalNote() {
    // TAG used to cancel the request
    String tag_json_obj = "SEND_POST";

    // Passes the tag that the new request is later queued under, before building and sending the
    // new request.
    MyApplication.getInstance().cancelPendingRequests(tag_json_obj);

    try {
      // The outputs of escapeHtml4 and username, exactly as received, are put as JSON strings,
      // so a backslash or quote in them cannot break the body.
      requestBody = new JSONObject().put("personal_note", new JSONObject()
          .put("subject", StringEscapeUtils.escapeHtml4(titleField.getText().toString()))
          .put("body", StringEscapeUtils.escapeHtml4(bodyField.getText().toString()))
          .put("username", username));
    } catch (JSONException e) {
      e.printStackTrace();
    }
    // Shown only after the body is built, so the validation failure path in onOptionsItemSelected
    // never opens it.
    showProgressDialog();

    JsonObjectRequest personalNoteObject = new JsonObjectRequest(Request.Method.POST,
        "https://www.app.example/api/v1/personal_notes", requestBody,
        new Response.Listener<JSONObject>() {

          @Override public void onResponse(JSONObject response) {
            Log.d("personal_note", response.toString());

            try {
              hideProgressDialog();
              // A missing or non-boolean "error" key throws JSONException and ends in the generic
              // toast.
              boolean error = response.getBoolean("error");

              if (!error) {
                // The server sends success as a string, so "1" parses to 1 and closes the screen;
                // any other number keeps the composer open for another try.
                int success = Integer.parseInt(response.getJSONObject("personal_note")
                    .getString("success"));
                if (success == 1) {
                  Toast.makeText(getApplicationContext(),
                      "Personal note sent to @" + username, Toast.LENGTH_SHORT)
                      .show();
                  SendPersonalNoteActivity.this.finish();
                } else {
                  Toast.makeText(getApplicationContext(), "Something went wrong",
                      Toast.LENGTH_SHORT).show();
                }

              } else {
                showErrorDialog(response.getString("message"));
              }
            } catch (JSONException e) {
              Toast.makeText(getApplicationContext(), "Something went wrong",
                  Toast.LENGTH_SHORT).show();
            }
          }
        }, new Response.ErrorListener() {

      @Override public void onErrorResponse(VolleyError error) {
        hideProgressDialog();
        // A null error just closes the progress dialog with no message.
        if (error == null) {
          return;
        } else {

          // When the server answered with an HTTP error, its body is read as UTF-8 JSON and its
          // "message" is shown only if "error" is true. A body that is not such JSON is ignored,
          // so the user sees only the dialog close.
          if (error.networkResponse != null) {

            try {
              String responseBody =
                  new String(error.networkResponse.data, "utf-8");
              JSONObject responseObject = new JSONObject(responseBody);
              if (responseObject.getBoolean("error")) {

                showErrorDialog(responseObject.getString("message"));
              }
            } catch (JSONException e) {

            } catch (UnsupportedEncodingException errorr) {

            }
          } else {
            // Volley's NoConnectionError is a subclass of NetworkError, so it matches this first
            // branch.
            if (error instanceof NetworkError) {
              showErrorDialog("Network issue");
            } else if (error instanceof ServerError) {

              showErrorDialog("Something went wrong");

            } else if (error instanceof AuthFailureError) {

              showErrorDialog("Authentication Failure");
            } else if (error instanceof ParseError) {

              showErrorDialog("Something went wrong");
            } else if (error instanceof NoConnectionError) {

              showErrorDialog("No internet connection");
            } else if (error instanceof TimeoutError) {

              showErrorDialog("Timeout");
            }
          }
        }
      }
    }) {

      // Headers are built on each call from the application helper's current user token and auth
      // API value.
      @Override public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("authtoken",
            MyApplication.getInstance().getHelper().getUser().getAuthToken());
        headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
        return headers;
      }

      /** Form parameters of the note */
      @Override protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("title", StringEscapeUtils.escapeHtml4(titleField.getText().toString()));
        params.put("body", StringEscapeUtils.escapeHtml4(bodyField.getText().toString()));
        // String.valueOf turns a null username into the text "null".
        params.put("username", String.valueOf(username));

        return params;
      }
    };

    // Initial timeout 6000 ms, up to 2 retries, with the timeout growing by twice itself each
    // retry: 6000, then 6000 + 12000 = 18000, then 18000 + 36000 = 54000 ms.
    personalNoteObject.setRetryPolicy(new DefaultRetryPolicy(6000, 2, 2.0f));

    // Adding request to request queue
    personalNoteObject.setShouldCache(false);
    // Queued under the same tag that was passed to cancelPendingRequests at the start of this
    // method.
    MyApplication.getInstance()
        .addToRequestQueue(personalNoteObject, tag_json_obj);
  }

  @Override protected void onPause() {
    super.onPause();
    // Dismissing and nulling here keeps the dialog from outliving the window. A later
    // hideProgressDialog from a callback then does nothing because of its null check.
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
    progressDialog = null;
  }

  @Override protected void onResume() {
    super.onResume();
  }

  @Override protected void onStart() {
    super.onStart();
  }

  @Override protected void onStop() {
    super.onStop();
  }
}
