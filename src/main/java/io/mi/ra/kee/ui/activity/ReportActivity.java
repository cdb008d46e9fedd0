/*
 * Handles one report from start to finish. onCreate reads the subject id from the extra named by
 * subjectField and, if a network is up, loads the reasons with an authenticated GET. Tapping a row
 * reads the reason's id and name back from the row's text views and opens a confirmation dialog;
 * accepting posts the report that submitReport builds. subjectField, screenTitle, subjectText and
 * message are the points a subclass overrides to report another kind of thing. Both requests send
 * the same two auth headers and pass failures to showError.
 */
package io.mi.ra.kee.ui.activity;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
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

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.adapter.RecyclerItemClickListener;
import io.mi.ra.kee.ui.adapter.ReasonAdapter;
import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.model.Credentials;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports the post named by the extra "post_id" (ReportUserActivity: the user named by
 * "username"): lists the report reasons from the server, asks
 * for confirmation of the picked one, then posts the report and closes on success.
 */
public class ReportActivity extends ToolbarActivity {

  private RecyclerView reportList;
  private List<Credentials> reasons;
  private ReasonAdapter adapter;
  private JSONObject reportPayload;
  private ProgressBar progressBar;
  /**
   * Read once in onCreate from the extra named by subjectField, then used by the dialog and the
   * payload.
   */
  private String subject;

  private String logTag = ReportActivity.class.getSimpleName();

  /** The reported thing's field in the report, which is also the extra that names it. */
  protected String subjectField() {
    return "post_id";
  }

  protected String screenTitle() {
    return "Report Post";
  }

  /** How the confirmation names the reported thing. */
  protected String subjectText(String subject) {
    // The base ignores its argument; subclasses can use it to name what is reported.
    return "this post";
  }

  /** The report's message: the reason's name (ReportUserActivity: the reported user). */
  protected String message(String subject, String reasonName) {
    return reasonName;
  }

  /**
   * Each entry of "reasons" becomes a row holding its id and its name.
   */
  private List<Credentials> parseReasons(JSONObject response) throws JSONException {
    List<Credentials> itemList = new ArrayList<>();

    Log.d(logTag, response.toString());

    // getBoolean throws JSONException when "error" is missing; the exception reaches fetchReasons'
    // catch, and reasons keeps its earlier value.
    if (!response.getBoolean("error")) {
      JSONArray reasonsArray = response.optJSONArray("reasons");
      for (int i = 0; i < reasonsArray.length(); i++) {
        JSONObject reason = reasonsArray.optJSONObject(i);
        // optString gives an empty string for a missing id or name, so such a row still appears.
        itemList.add(new Credentials(reason.optString("id"), reason.optString("name")));
      }
    } else {
      Toast.makeText(getApplicationContext(), "There was some error. Please try again later.", Toast.LENGTH_SHORT).show();
    }
    return itemList;
  }

  private void fetchReasons(String url) {
    JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
        try {
          // The spinner is hidden before parsing, so it is cleared even if parsing throws.
          progressBar.setVisibility(View.GONE);
          reasons = parseReasons(response);
        } catch (Exception e) {
          e.printStackTrace();
        }
        // A response with a true "error" yields an empty list, so an empty adapter is still set;
        // reasons is null only when no parse has succeeded yet.
        if (reasons != null) {
          adapter = new ReasonAdapter(ReportActivity.this, reasons);
          reportList.setAdapter(adapter);
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        progressBar.setVisibility(View.GONE);
        showError(error);
      }
    }) {
      @Override
      public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        // The headers are built when the request is sent, so they carry the user's current auth
        // token.
        headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
        headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
        return headers;
      }
    };
    // Volley's 5000 ms timeout, 2 retries and multiplier 2 grow the timeout by twice itself on
    // each retry: 5000, then 15000, then 45000 ms, for at most three attempts.
    jsonReq.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2));
    // No HTTP cache, so each opening of the screen fetches the reasons again.
    jsonReq.setShouldCache(false);
    MyApplication.getInstance().addToRequestQueue(jsonReq);
  }

  /**
   * Posts {"reporting":{<subjectField>:..,"report_type":reasonId,"message":message(..)}}.
   */
  public void submitReport(String reasonId, String reasonName) {
    try {
      // Reason id "3" named "Spam" gives
      // {"reporting":{"post_id":<subject>,"report_type":"3","message":"Spam"}} in the base class.
      reportPayload = new JSONObject().put("reporting", new JSONObject()
          .put(subjectField(), subject)
          .put("report_type", reasonId)
          .put("message", message(subject, reasonName)));
    } catch (JSONException e) {
      e.printStackTrace();
    }

    // Shown before sending; the success and error listeners each hide it.
    progressBar.setVisibility(View.VISIBLE);
    JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.POST,
        "https://www.writeloom.example/api/v1/reportings", reportPayload, new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
        progressBar.setVisibility(View.GONE);
        try {
          Log.d(logTag, response.toString());
          // {"error":false,"success":"1","message":...} shows the message and closes the screen;
          // "success":"0" shows the message and leaves it open.
          if (!response.getBoolean("error") && Integer.parseInt(response.getString("success")) == 1) {
            Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_SHORT).show();
            finish();
          } else {
            // The screen stays open, so another reason can be picked.
            Toast.makeText(getApplicationContext(), "" + response.getString("message"), Toast.LENGTH_SHORT).show();
          }
        } catch (JSONException e) {
          Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        progressBar.setVisibility(View.GONE);
        showError(error);
      }
    }) {
      @Override
      public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
        headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
        return headers;
      }
    };
    // No retries, so a slow answer does not file the report twice.
    jsonReq.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1));
    // Disables the response cache so every report is posted to the server.
    jsonReq.setShouldCache(false);
    MyApplication.getInstance().addToRequestQueue(jsonReq);
  }

  /**
   * A JSON body with a true "error" shows its message; otherwise the error type picks the text.
   */
  private void showError(VolleyError error) {
    // A null error shows nothing.
    if (error == null) {
      return;
    }
    if (error.networkResponse != null) {
      try {
        // The body is decoded as UTF-8; a body that is not JSON throws JSONException, which is
        // swallowed, and the error type then picks the text.
        JSONObject jsonObject = new JSONObject(new String(error.networkResponse.data, "utf-8"));
        // A body whose "error" is false also falls through to the type checks below.
        if (jsonObject.getBoolean("error")) {
          showToast("" + jsonObject.getString("message"));
          return;
        }
      } catch (JSONException | UnsupportedEncodingException e) {
      }
    }
    // The checks run in order and the first matching type wins; a type not listed shows no toast.
    if (error instanceof NetworkError) {
      showToast("Network issue");
    } else if (error instanceof ServerError) {
      showToast("Something went wrong");
    } else if (error instanceof AuthFailureError) {
      showToast("Authentication Failure");
    } else if (error instanceof ParseError) {
      showToast("Something went wrong");
    } else if (error instanceof NoConnectionError) {
      showToast("No internet connection");
    } else if (error instanceof TimeoutError) {
      showToast("Timeout");
    }
  }

  public void showToast(String message) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
  }

  /**
   * True only when an active network exists and reports itself connected; it is checked once, in
   * onCreate.
   */
  private boolean isNetworkAvailable() {
    ConnectivityManager connectivityManager
        = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
  }

  /**
   * Reuses logout_dialog, with its btnGallery view as the message text.
   */
  public void showConfirmDialog(final String reasonId, final String reasonName) {
    final Dialog dialog = new Dialog(this);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.logout_dialog);

    // The layout's btnGallery view serves as the dialog's message text.
    TextView warningText = (TextView) dialog.findViewById(R.id.btnGallery);
    warningText.setText("Report " + subjectText(subject) + " for \"" + reasonName + "\"?\n\nReports are reviewed by the community. Are you sure?");
    Button btnAccept = (Button) dialog.findViewById(R.id.btnAccept);
    Button btnReject = (Button) dialog.findViewById(R.id.btnReject);

    btnAccept.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The dialog closes before the request starts, so only the progress bar shows while the
        // request is pending.
        dialog.dismiss();
        submitReport(reasonId, reasonName);
      }
    });

    btnReject.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });

    dialog.show();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_report);
    reportList = (RecyclerView) findViewById(R.id.reportList);

    enableBackNavigation();

    setActionBarTitle(screenTitle());

    // The same name is used as the extra's key and as the payload field.
    subject = getIntent().getStringExtra(subjectField());
    progressBar = (ProgressBar) findViewById(R.id.progressBar);

    reportList.setLayoutManager(new LinearLayoutManager(ReportActivity.this));

    reportList.addOnItemTouchListener(
        new RecyclerItemClickListener(ReportActivity.this, new RecyclerItemClickListener.OnItemClickListener() {
          @Override
          public void onItemClick(View view, int position) {
            // The id and name come from the row's views, so ReasonAdapter must fill tvReportID and
            // tvReport for each row.
            String reasonId = ((TextView) view.findViewById(R.id.tvReportID)).getText().toString();
            String reasonName = ((TextView) view.findViewById(R.id.tvReport)).getText().toString();
            showConfirmDialog(reasonId, reasonName);
          }
        })
    );

    // Without a network the reasons are never loaded here and the list stays empty.
    if (isNetworkAvailable()) {
      progressBar.setVisibility(View.VISIBLE);
      fetchReasons("https://www.writeloom.example/api/v1/report_reasons");
    } else {
      progressBar.setVisibility(View.GONE);
      Toast.makeText(this, "No internet connection", Toast.LENGTH_SHORT).show();
    }
  }
}
