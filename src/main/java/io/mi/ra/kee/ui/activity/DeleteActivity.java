/*
 * Lets a signed-in user choose a reason and delete their account. onCreate sets up the list and,
 * when a network is connected, fetchReasons loads the reasons and parseReasons turns them into
 * items for ReasonAdapter. Tapping a row takes the text of its tvReportID view as the reason id
 * and opens a confirmation dialog; accepting calls submitDeletion, which POSTs that id. On a
 * success reply it resets stored preference keys, empties the local database and calls the
 * application's logout. Errors on either request are shown as toasts.
 */
package io.mi.ra.kee.ui.activity;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
import io.mi.ra.kee.ui.helper.SelnezoDbHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeleteActivity extends ToolbarActivity {

  /**
   * Bound in initReportList, which onCreate calls right after setContentView so the layout manager
   * and touch listener can be attached to it.
   */
  private RecyclerView reportList;
  /**
   * Stays null until a parse succeeds; fetchReasons builds the adapter only when it is non-null.
   */
  private List<Credentials> reasons;
  private ReasonAdapter adapter;
  /**
   * Request body built by submitDeletion, shaped as {"user":{"deletion_reason_id":id}}.
   */
  private JSONObject deletionPayload;
  private ProgressBar progressBar;

  /**
   * Opened on the "SELNEZO" file in onCreate; submitDeletion reuses this editor after a successful
   * delete.
   */
  SharedPreferences prefs;
  SharedPreferences.Editor prefsEditor;

  /**
   * Turns "deletion_reasons" into id and name items in server order; for example
   * [{"id":"2","name":"Too busy"}] gives one item with id "2". An "error" of true shows a toast
   * and returns an empty list, which still replaces the adapter. A missing "error" key throws
   * JSONException, and a missing array or non-object entry makes the loop throw
   * NullPointerException; fetchReasons catches both, leaving reasons unchanged.
   */
  private List<Credentials> parseReasons(JSONObject response) throws JSONException {
    List<Credentials> itemList = new ArrayList<>();

    Log.d(logTag,response.toString());

    boolean hasError = response.getBoolean("error");

    if (!hasError) {
      JSONArray reasonsArray = response.optJSONArray("deletion_reasons");
      for (int i = 0; i < reasonsArray.length(); i++) {
        JSONObject reason = reasonsArray.optJSONObject(i);
        Credentials item = new Credentials(reason.optString("id"),reason.optString("name"));
        itemList.add(item);
      }
    }else {
      Toast.makeText(getApplicationContext(),"There was some error. Please try again later.",Toast.LENGTH_SHORT).show();
    }
    return itemList;
  }

  /**
   * Sends an authenticated GET for the reasons. The progress bar is hidden on every outcome, and
   * the request is tagged with this activity so onDestroy can cancel it.
   */
  private void fetchReasons(String url) {
    JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
        try {
          // Hidden before parsing, so it is cleared even when parseReasons throws.
          progressBar.setVisibility(View.GONE);
          reasons = parseReasons(response);

        } catch (Exception e) {
          e.printStackTrace();
        }
        // After a failed first parse reasons is still null and no adapter is set, so the list
        // stays empty.
        if (reasons != null) {

          adapter = new ReasonAdapter(DeleteActivity.this, reasons);
          reportList.setAdapter(adapter);
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        progressBar.setVisibility(View.GONE);

        if (error == null) {
          return;
        }

        // A JSON body with a true "error" shows its message. A body that is not JSON shows a
        // generic message.
        if (error.networkResponse != null) {
          String body = null;
          try {
            body = new String(error.networkResponse.data, "utf-8");
            JSONObject jsonObject = new JSONObject(body);
            boolean hasError = jsonObject.getBoolean("error");
            if (hasError) {
              Toast.makeText(getApplicationContext(),""+jsonObject.getString("message"),Toast.LENGTH_SHORT).show();
            }
          } catch (JSONException | UnsupportedEncodingException e) {
            showToast("Something went wrong");
          }
        } else if (error instanceof NetworkError) {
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
    }) {
      @Override
      public Map<String, String> getHeaders() {
        // Headers are rebuilt when Volley prepares the request and read the stored user's token,
        // so a user must be stored in the helper.
        Map<String, String> headers = new HashMap<>();
        headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
        headers.put("Content-Type", "application/json");
        headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
        return headers;
      }
    };
    // Adding request to request queue
    jsonReq.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2));
    jsonReq.setShouldCache(false);
    jsonReq.setTag(this);
    MyApplication.getInstance().addToRequestQueue(jsonReq);
  }

  private void initReportList() {
    reportList = (RecyclerView) findViewById(R.id.reportList);
  }

  /**
   * Tag for the response logs; as an instance field it is set at construction, before either
   * request can log.
   */
  private String logTag = DeleteActivity.class.getSimpleName();

  /**
   * True only when an active network exists and reports itself connected; a null from
   * getActiveNetworkInfo counts as offline.
   */
  private boolean isNetworkAvailable() {

    ConnectivityManager connectivityManager
        = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
  }

  /**
   * POSTs the chosen reason id; reason "2" sends {"user":{"deletion_reason_id":"2"}}. Only "error"
   * false with "success" 1 clears local data and logs out; any other reply just shows the server
   * message in a toast.
   */
  public void submitDeletion(String reason){
    try {
      deletionPayload = new JSONObject().put("user",
          new JSONObject().put("deletion_reason_id", reason));
    } catch (JSONException e) {
      e.printStackTrace();
    }

    JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.POST,
        "https://www.versehub.example/api/v1/user/delete",deletionPayload, new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
        try {
          Log.d(logTag,response.toString());

          boolean hasError = response.getBoolean("error");
          if (!hasError) {
            // A missing "success" key throws JSONException, which lands in the generic toast
            // below.
            int success = Integer.parseInt(response.getString("success"));
            if(success == 1){

              Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_SHORT).show();

              // Writes "none" to the "title", "body" and "caption" keys in the "SELNEZO"
              // preferences. Each commit writes to disk synchronously.
              prefsEditor.putString("title", "none");
              prefsEditor.commit();
              prefsEditor.putString("body","none");
              prefsEditor.commit();
              prefsEditor.putString("caption", "none");
              prefsEditor.commit();
              // deleteAllItems runs on a helper created just for this step, and that helper is
              // closed before logout is called.
              SelnezoDbHelper databaseHelper = new SelnezoDbHelper(DeleteActivity.this);
              databaseHelper.deleteAllItems();
              databaseHelper.close();
              MyApplication.getInstance().logout();

            }
            else{
              Toast.makeText(getApplicationContext(), ""+response.getString("message"), Toast.LENGTH_SHORT).show();
            }
          } else {
            Toast.makeText(getApplicationContext(), ""+response.getString("message"), Toast.LENGTH_SHORT).show();
          }
        } catch (JSONException e) {
          Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {

        // A null error returns without any message; unlike the reasons request there is no
        // progress bar to clear.
        if (error == null) {
          return;
        }

        if (error.networkResponse != null) {
          String body = null;
          try {
            body = new String(error.networkResponse.data, "utf-8");
            JSONObject jsonObject = new JSONObject(body);
            boolean hasError = jsonObject.getBoolean("error");
            if (hasError) {
              Toast.makeText(getApplicationContext(),""+jsonObject.getString("message"),Toast.LENGTH_SHORT).show();
            }
          } catch (JSONException | UnsupportedEncodingException e) {
            showToast("Something went wrong");
          }
        } else if (error instanceof NetworkError) {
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
    }) {
      @Override
      public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
        headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
        return headers;
      }
    };
    // Adding request to request queue
    jsonReq.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1));
    jsonReq.setShouldCache(false);
    // This request has no tag, so cancelAll(this) in onDestroy does not cancel it.
    MyApplication.getInstance().addToRequestQueue(jsonReq);
  }

  public void showToast(String message) {
    Toast.makeText(this,message,Toast.LENGTH_SHORT).show();
  }

  /**
   * Shows a title-less dialog that reuses the logout_dialog layout, putting the warning text into
   * its btnGallery view. Accept dismisses and submits the captured reason, Reject only dismisses,
   * and nothing is sent until Accept is pressed.
   */
  public void showConfirmDialog(final String reason){

    final Dialog dialog = new Dialog(this);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.logout_dialog);

    TextView warningText = (TextView) dialog.findViewById(R.id.btnGallery);
    warningText.setText("Deleting your account means your content and profile will be permanently removed from Versehub." +
        " If you'd just like to take a break, you can temporarily deactivate your account instead.\n\nOnce confirmed," +
        " your account will be deactivated and will be deleted after 14 days.  You can re-login to activate your account " +
        "within 14 days to cancel the deletion of your account.\n\nAre you sure you want to delete your account?");
    Button btnAccept = (Button) dialog.findViewById(R.id.btnAccept);
    Button btnReject = (Button) dialog.findViewById(R.id.btnReject);

    btnAccept.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        dialog.dismiss();
        submitDeletion(reason);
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

  /**
   * Sets up the list, progress bar and preferences and wires row taps to the confirmation dialog.
   * It fetches reasons only when a network is connected; offline it shows a toast and does not try
   * again.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_report);
    initReportList();

    enableBackNavigation();

    setActionBarTitle("Reason for Account Deletion");

    progressBar = (ProgressBar) findViewById(R.id.progressBar);

    prefs = getSharedPreferences("SELNEZO", MODE_PRIVATE);
    prefsEditor = prefs.edit();

    LinearLayoutManager layoutManager = new LinearLayoutManager(DeleteActivity.this);
    reportList.setLayoutManager(layoutManager);

    reportList.addOnItemTouchListener(
        new RecyclerItemClickListener(DeleteActivity.this, new RecyclerItemClickListener.OnItemClickListener() {
          @Override
          public void onItemClick(View view, int position) {

            // The reason id is read from the row's tvReportID text, so the adapter must put the id
            // in that view for the server to receive it.
            TextView report = (TextView) view.findViewById(R.id.tvReportID);
            String reason = report.getText().toString();
            showConfirmDialog(reason);
          }
        })
    );

    if (isNetworkAvailable()) {
      progressBar.setVisibility(View.VISIBLE);
      fetchReasons("https://www.versehub.example/api/v1/deletion_reasons");
    } else {
      progressBar.setVisibility(View.GONE);
      Toast.makeText(this,"No internet connection",Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Gets an inflater but inflates no menu; returning true still lets the empty menu be shown.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    return true;
  }

  /**
   * Returns true for every item without calling super, so no item reaches the default handling.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    return true;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // cancelAll(this) cancels requests tagged with this activity, which here is the reasons fetch.
    MyApplication.getInstance().getRequestQueue().cancelAll(this);
  }


}
