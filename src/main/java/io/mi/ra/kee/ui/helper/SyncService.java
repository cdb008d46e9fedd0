/*
 * Runs as a started service that polls the live-game endpoint every 10 seconds through a Handler.
 * Polling ends when an opponent is found, the server reports an error, a request fails, or more
 * than 12 polls have gone out. Each ending is reported through a local "game_details" broadcast,
 * and on a match the remaining games count is stored in shared preferences. Stopping goes through
 * stopService, whose onDestroy removes the pending runnable and so ends the loop. The poll counter
 * and the game fields are shared between the runnable and the Volley callbacks.
 */
package io.mi.ra.kee.ui.helper;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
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

import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.model.Account;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncService extends Service{

    private Handler handler;
    /**
     * Counts requests sent since the last reset; a response that sees a count above 12 ends the
     * search, so the 13th poll's reply stops it about two minutes after the first.
     */
    private int pollCount = 0;
    private JsonObjectRequest request;
    private String question;
    private String gameId;
    private String entryId;
    private String photo;
    private String username;
    private String liveFlag = "false";
    private String timeLeft = "180000";
    /**
     * Reschedules itself after each poll, so the loop continues until removeCallbacks runs in
     * onDestroy or onStartCommand.
     */
    private Runnable pollRunnable = new Runnable() {

        @Override
        public void run() {
            pollLiveGame();
            handler.postDelayed(pollRunnable, 10000L);
        }
    };
    /**
     * Sends the outcome over LocalBroadcastManager, so only receivers inside this app get it; fail
     * carries "true" for a match and "false" otherwise, with "0" in the game fields on failure.
     */
    private void broadcastGameDetails(String fail, String gameId, String question, String entryId, String photo, String username, String timer) {
        Intent intent = new Intent("game_details");
        intent.putExtra("opponentSuccess", fail);
        intent.putExtra("gameId", gameId);
        intent.putExtra("question", question);
        intent.putExtra("entryId", entryId);
        intent.putExtra("photo", photo);
        intent.putExtra("username", username);
        intent.putExtra("timer", timer);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    /**
     * pollCount is bumped before the request, so the count checked in the response includes that
     * request.
     */
    private synchronized void pollLiveGame() {

        Log.d("service is running", "every " + String.valueOf(10000L) + "times" + String.valueOf(pollCount));
        pollCount++;
        requestLiveGame();
    }

    /**
     * Builds a fresh GET for each poll; every branch of the listeners stops the service except a
     * success code other than 1 seen within the first 12 polls.
     */
    private void requestLiveGame() {
        request = new JsonObjectRequest(Request.Method.GET,
                "https://www.app.example/api/v1/user/live_game", new Response.Listener() {

            @Override
            public void onResponse(Object response) {

                handleResponse((JSONObject) response);

            }

            public void handleResponse(JSONObject response) {
                try {

                    Log.d("SyncService", response.toString());
                    // A missing key, a non-numeric "success" value, or a missing "game" or
                    // "player" object throws and lands in the catch below, which stops the service
                    // and broadcasts a failure.
                    boolean error = response.getBoolean("error");

                    if (!error) {

                        /**
                         * Error not found
                         */

                        int success = Integer.valueOf(response.getString("success"));
                        // This check runs before the success code is examined, so once more than
                        // 12 polls have gone out even a match is reported as "false" with timer
                        // "0".
                        if (pollCount > 12) {
                            Log.d("SyncService", "Shutting down service");
                            stopService(new Intent(getApplicationContext(), SyncService.class));
                            broadcastGameDetails("false", "0", "0", "0", "0", "0", "0");
                            return;
                        }
                        // A success of 1 means a game was found: its fields are kept in the
                        // service and broadcast with time_left as the timer, and games_left is
                        // persisted.
                        if (success == 1) {
                            Log.d("SyncService", "Shutting down service");
                            JSONObject gameObj = response.optJSONObject("game");
                            Account account = new Account(gameObj.optString("question"), gameObj.optString("game_id"),gameObj.optString("entry_id"));

                            question = gameObj.optString("question");
                            gameId = gameObj.optString("game_id");
                            entryId = gameObj.optString("entry_id");
                            JSONObject playerObj = response.optJSONObject("player");
                            photo = playerObj.optString("photo");
                            username = playerObj.optString("username");
                            timeLeft = gameObj.optString("time_left");

                            Log.d("TankValue", String.valueOf(response.getString("games_left")));
                            // games_left arrives as a string and is parsed to an int; a
                            // non-numeric value throws before the broadcast is sent.
                            tankCount = Integer.valueOf(response.getString("games_left"));

                            broadcastGameDetails("true", gameId, question, entryId, photo, username, timeLeft);
                            // Stopping here triggers onDestroy, which removes the next scheduled
                            // poll.
                            stopService(new Intent(getApplicationContext(), SyncService.class));
                            pollCount = 0;

                            saveTankCount();

                        } else {
                            // Any other success code leaves the loop running, so this toast can
                            // repeat on each such response.
                            showToast("Something went wrong");
                        }
                    } else {

                        /**
                         * Error found
                         */

                        stopService(new Intent(getApplicationContext(), SyncService.class));
                        broadcastGameDetails("false", "0", "0", "0", "0", "0", "180000");
                        String msg = (response.getString("message"));
                        showToast(msg);

                    }
                } catch (Exception e) {
                    stopService(new Intent(getApplicationContext(), SyncService.class));
                    broadcastGameDetails("false", "0", "0", "0", "0", "0", "180000");
                    e.printStackTrace();
                }
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // Any transport or HTTP failure ends polling at once, before the cause is examined
                // for the toast.
                stopService(new Intent(getApplicationContext(), SyncService.class));
                broadcastGameDetails("false", "0", "0", "0", "0", "0", "180000");
                pollCount = 0;

                if (error != null) {

                    // When the server sent a body, its JSON "message" is shown; a body that is not
                    // JSON is ignored without a toast.
                    if (error.networkResponse != null) {
                        String jsonString = "";
                        NetworkResponse response = error.networkResponse;
                        try {
                            jsonString = new String(response.data, "utf-8");
                            JSONObject res = new JSONObject(jsonString);

                            boolean erro = res.getBoolean("error");
                            if (erro) {

                                showToast((res.getString("message")));
                            }
                        } catch (JSONException | UnsupportedEncodingException je) {
                        }
                    } else {

                        // Without a response body, the Volley error subclass picks the toast text;
                        // other error types show nothing.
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
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> headers = new HashMap<>();
                headers.put("authtoken", MyApplication
                        .getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }
        };

        // A 5000 ms timeout with zero retries makes each poll a single attempt, and disabling the
        // cache keeps Volley from serving an earlier live_game reply.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, "GAME");
    }
    int tankCount;

    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    /**
     * Stores games_left under key "tank"; commit writes synchronously and returns only after the
     * save.
     */
    void saveTankCount() {
        prefs = getSharedPreferences("SELNEZO_GAME", 0);
        editor = prefs.edit();
        editor.putInt("tank", tankCount);
        editor.commit();
        Log.d("mtank", "Saved data: tank = " + String.valueOf(tankCount));
    }

    public void showToast(String msg) {
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        // Removing the runnable is what ends the polling loop; without it the handler would keep
        // posting polls after destruction.
        handler.removeCallbacks(pollRunnable);
        stopSelf();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs again for each startService call; the handler is reused and any
        // queued poll is removed before posting, so repeated starts do not run parallel loops.
        if (handler == null) {
            handler = new Handler();
        }
        handler.removeCallbacks(pollRunnable);
        handler.post(pollRunnable);
        // START_STICKY asks the system to recreate the service after it is killed, which restarts
        // polling through this method.
        return START_STICKY;
    }
}
