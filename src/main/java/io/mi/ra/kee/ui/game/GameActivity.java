/*
 * Runs the game hub screen: it shows a gauge of battles left, opens the challenge, curate and
 * leaderboard screens, and on the battle button asks a server to mark the user live before opening
 * player pairing. At launch onCreate reads the stored battle count and today's GMT date string,
 * and checkDate resets the count to 4 whenever that date differs from the one saved last time. The
 * count goes to two preference stores, while the date goes only to the activity's own preferences.
 * planType, taken from the stored subscription status, decides whether the gauge shows a count or
 * the infinite image. onCreate must assign preferencesEditor before anything calls saveTankCount.
 */
package io.mi.ra.kee.ui.game;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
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
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.BaseActivity;
import io.mi.ra.kee.ui.activity.ChallengeActivity;
import io.mi.ra.kee.ui.activity.LeaderboardActivity;
import io.mi.ra.kee.ui.app.MyApplication;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class GameActivity extends BaseActivity {
    /**
     * Editor for the "SELNEZO_GAME" store, made once in onCreate and reused by each saveTankCount
     * call, so it stays null until onCreate has run.
     */
    SharedPreferences.Editor preferencesEditor;

    /**
     * Battles left. It is read from "SELNEZO_GAME" (4 when missing), set back to 4 on a new day,
     * and drawn by updateBattleGauge.
     */
    int tankCount;
    String date;
    SharedPreferences preferences;
    ImageView battleButton,contestButton,curateButton,leaderButton;
    private FirebaseAnalytics analytics;
    private JSONObject markLiveBody;
    private JsonObjectRequest markLiveRequest;
    ImageView canvasImage,battleButtonImage;
    TextView waitMessageView,wordBattleTitle,curateTitle,leaderboardTitle,contestTitle;
    /**
     * Stays "free" unless the preference store returns a non-null subscription status in onCreate
     * or onBattleButtonClicked. Only "emerald" and "sapphire" switch the gauge to infinite.
     */
    String planType = "free";
    private Typeface regularTypeface,extraBoldTypeface;
    static String emeraldMonthlyPlan = "emerald_plan_monthly", emeraldYearlyPlan = "emerald_plan_yearly",
            sapphireMonthlyPlan = "sapphire_plan_monthly", sapphireYearlyNoTrialPlan = "sapphire_sub_yearly_no_trial";
    /**
     * The index is the number of battles left: 0 shows the locked image and 4 shows four
     * remaining, so five entries cover counts 0 to 4.
     */
    static int[] battleGaugeDrawables = {
            R.drawable.battle_locked,
            R.drawable.one_battle_remaining,
            R.drawable.two_battles_remaining,
            R.drawable.three_battles_remaining,
            R.drawable.four_battles_remaining
    };

    public GameActivity() {
        HashMap<String, String> skuDetailsJson = new HashMap<>();
        List<String> supportedSplitSku = new ArrayList<String>() {{
            add(emeraldMonthlyPlan);
            add(emeraldYearlyPlan);
            add(sapphireMonthlyPlan);
            add(sapphireYearlyNoTrialPlan);
        }};
    }

    private void markLive() {
        // The button stays disabled until either listener turns it back on, so repeated taps can't
        // queue extra mark-live requests while one is pending.
        battleButton.setEnabled(false);
        try {
            markLiveBody = new JSONObject("{ \"primary_user_id\": " + MyApplication.getInstance().getHelper().getUser().getAuthToken() +
                    " }");
        } catch (JSONException e) {
            Log.d("mark_live_test", e.toString());
        }
        Log.d("mark_live_test", markLiveBody.toString());
        // A POST with the JSON body. The listeners below run when Volley delivers the result,
        // after markLive has already returned.
        markLiveRequest = new JsonObjectRequest(Request.Method.POST,
                "https://api.example/prod/games/mark-live",
                markLiveBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("GameActivity", response.toString());
                        Log.d("mark_live_test", response.toString());
                        battleButton.setEnabled(true);
                        try {
                            // The body must carry a boolean "error" and an int "success". Only
                            // error false with success 1 opens PairingPlayersActivity, and any
                            // other success value shows a generic toast.
                            if (!response.getBoolean("error")) {
                                if (response.getInt("success") == 1) {
                                    Intent intent = new Intent(GameActivity.this, PairingPlayersActivity.class);
                                    startActivity(intent);
                                } else {
                                    showToast("Something went wrong");
                                }
                            } else {
                                showToast(response.getString("message"));
                            }

                        } catch (Exception ex) {
                            // A missing or mistyped key lands here with no toast. The button was
                            // already re-enabled before the try, so the user can tap again.
                            ex.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Re-enabling comes first, so every failure path leaves the button usable again.
                battleButton.setEnabled(true);
                if (volleyError != null) {
                    if (volleyError.networkResponse != null) {
                        try {
                            // When the server answered with a body, it is decoded as UTF-8 and
                            // read as JSON. The server's "message" is shown only if "error" is
                            // true. A body that isn't JSON gives the generic toast instead.
                            String responseBody = new String(volleyError.networkResponse.data, "utf-8");
                            JSONObject data = new JSONObject(responseBody);
                            if (data.getBoolean("error")) {
                                showToast(data.getString("message"));
                            }
                        } catch (JSONException | UnsupportedEncodingException e) {
                            showToast("Something went wrong");
                        }
                    } else {

                        // With no response body, the message is picked from the VolleyError
                        // subclass. A type not listed leaves message null, and no toast appears.
                        String message = null;
                        if (volleyError instanceof NetworkError) {
                            message = "Network issue";
                        } else if (volleyError instanceof ServerError) {
                            message = "Something went wrong";
                        } else if (volleyError instanceof AuthFailureError) {
                            message = "Authentication Failure";
                        } else if (volleyError instanceof ParseError) {
                            message = "Something went wrong";
                        } else if (volleyError instanceof NoConnectionError) {
                            message = "No internet connection";
                        } else if (volleyError instanceof TimeoutError) {
                            message = "Timeout";
                        }

                        if (message != null) {
                            showToast(message);
                        }
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Both headers are built again for each send from the current user and helper, so
                // they reflect the login state at send time.
                Map<String, String> params = new HashMap<String, String>();
                params.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                params.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return params;
            }
        };

        // Timeout of 5000 ms, 0 retries and backoff multiplier 1, so there is a single attempt,
        // and a slow server reaches the error listener after about five seconds.
        markLiveRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1));
        markLiveRequest.setShouldCache(false);
        // The "GAME" tag groups this request in the app's shared queue, so it can be found by tag
        // there.
        MyApplication.getInstance().addToRequestQueue(markLiveRequest, "GAME");

    }

    /**
     * The date lives in this activity's private preferences, not in "SELNEZO_GAME". "0" means
     * nothing was saved yet, so the first launch always counts as a new day.
     */
    String loadSavedDate(){
        date = getPreferences(MODE_PRIVATE).getString("date","0");
        Log.d("GameActivity", "Loaded date: " + "date = " + date);
        return date;
    }
    /**
     * presentDate is the yyyyMMdd GMT string from onCreate. Any mismatch with the saved one,
     * including the "0" default on first launch, counts as a new day.
     */
    public void checkDate(String presentDate){
        String prevDate = loadSavedDate();
        if(!prevDate.equals(presentDate)) {
            // Resetting to 4 fills the gauge to its top index. The saved value and the image are
            // then refreshed at once.
            tankCount = 4;
            saveTankCount();
            updateBattleGauge();
        }
        // The date is saved even when it hasn't changed, so the stored value always matches the
        // last launch.
        saveDate(presentDate);
    }

    /**
     * The count is written to both stores: the activity preferences via apply (asynchronous) and
     * "SELNEZO_GAME" via commit (synchronous). preferencesEditor must already be set, so this can
     * only run after onCreate assigns it.
     */
    void saveTankCount() {
        SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
        editor.putInt("tank",tankCount);
        editor.apply();
        preferencesEditor.putInt("tank", tankCount);
        preferencesEditor.commit();
        Log.d("GameActivity", "Saved data: " + "tank = " + String.valueOf(tankCount));

    }

//    saving date
    void saveDate(String dt){
        SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
        editor.putString("date",dt);
        editor.apply();
        Log.d("GameActivity", "Saved date: " + "date = " + dt);
    }

    /**
     * The main and wait screens are set to opposite visibilities, so exactly one of the two is
     * shown.
     */
    void showWaitScreen(boolean show) {
        findViewById(R.id.screen_main).setVisibility(show ? View.GONE : View.VISIBLE);
        findViewById(R.id.screen_wait).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * The "emerald" and "sapphire" plans show the infinite gauge. Otherwise the count is clamped
     * to the last index, so a count of 7 shows index 4. A count below 0 leaves whatever image
     * is already set.
     */
    public void updateBattleGauge() {
        ImageView infiniteBattlesButton = (ImageView) findViewById(R.id.infinite_battles_button);
        boolean infininteBattlePlan = (planType.equals("emerald") || planType.equals("sapphire"));
        if (infininteBattlePlan) {
            ImageView battleGauge = (ImageView) findViewById(R.id.battle_gauge);
            battleGauge.setImageResource(R.drawable.infinite_battles);
        } else {
            int usesLeft = tankCount;
            int allBattlesLeft = battleGaugeDrawables.length;
            if (usesLeft >= allBattlesLeft) {
                usesLeft = allBattlesLeft - 1;
            }
            if (usesLeft >= 0) {
                ImageView imageView = (ImageView) findViewById(R.id.battle_gauge);
                imageView.setImageResource(battleGaugeDrawables[usesLeft]);
            }
        }

    }


    /**
     * The subscription status is read again on each tap, so a plan change since onCreate updates
     * planType before the request. Two analytics events mark the click and the request.
     */
    public void onBattleButtonClicked(View view) {
        Bundle bundle = new Bundle();
        analytics.logEvent("word_battle_button_clicked", bundle);
        if(MyApplication.getInstance().getPreferenceStore().getSubscriptionStatus() != null) {
            planType = MyApplication.getInstance().getPreferenceStore().getSubscriptionStatus();
            boolean infininteBattlePlan = (planType.equals("emerald") || planType.equals("sapphire"));
        }
        Log.d("GameActivity", "Battle button clicked.");
        Bundle bundle2 = new Bundle();
        analytics.logEvent("word_battle_request", bundle2);
        markLive();
    }
    public void onChallengeButtonClicked(View view){
        Intent intent = new Intent(this,ChallengeActivity.class);
        startActivity(intent);
    }

    /**
     * The order matters: the layout must exist before any findViewById, and preferencesEditor must
     * be assigned before checkDate can call saveTankCount.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        preferences = getSharedPreferences("SELNEZO_GAME",MODE_PRIVATE);
        preferencesEditor = preferences.edit();
        // This store's value wins at startup. checkDate may replace it with 4 right after.
        tankCount = preferences.getInt("tank", 4);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        // The day is taken in GMT, so the daily reset happens at GMT midnight, not at local
        // midnight.
        formatter.setTimeZone(TimeZone.getTimeZone("gmt"));
        date = formatter.format(new java.util.Date());
        Log.d("Game_date :",date);
        // On a new day checkDate draws the gauge while planType is still "free". The call at the
        // end of onCreate redraws it once the real plan is known.
        checkDate(date);

        this.analytics = FirebaseAnalytics.getInstance(this);
        this.battleButton = (ImageView) findViewById(R.id.battle);
        regularTypeface = Typeface.createFromAsset(getAssets(), "fonts/montserrat/Montserrat-Regular.otf");
        extraBoldTypeface = Typeface.createFromAsset(getAssets(), "fonts/montserrat/Montserrat-ExtraBold.otf");
        canvasImage = (ImageView) findViewById(R.id.canvas_image);
        battleButtonImage = (ImageView) findViewById(R.id.battle);
        curateButton = (ImageView) findViewById(R.id.curate_button);
        leaderButton = (ImageView) findViewById(R.id.leader_button);
        contestButton = (ImageView) findViewById(R.id.contest_button);
        // These TextViews get the Montserrat faces loaded just above: regular for the four titles
        // and extra bold for the wait message.
        waitMessageView = findViewById(R.id.screen_wait_message);
        wordBattleTitle = findViewById(R.id.word_battle_title);
        leaderboardTitle = findViewById(R.id.leaderboard_title);
        curateTitle = findViewById(R.id.curate_entries_title);
        contestTitle = findViewById(R.id.writing_contest_title);
        wordBattleTitle.setTypeface(regularTypeface);
        leaderboardTitle.setTypeface(regularTypeface);
        curateTitle.setTypeface(regularTypeface);
        contestTitle.setTypeface(regularTypeface);
        waitMessageView.setTypeface(extraBoldTypeface);
        this.setupBackNavigation();
        setActionBarTitle("");
        // Each drawable is looked up by name at runtime. An unknown name yields 0 instead of a
        // compile-time error.
        // The names go without a leading "@": with it, the host's lookup (Robolectric) returns 0 and Picasso throws.
        Picasso.get().load(getResources().getIdentifier("drawable/creative_arena_canvas", null, getPackageName())).fit().memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).into(canvasImage);
        RequestCreator battleImage = Picasso.get().load(getResources().getIdentifier("drawable/word_battle_button", null, getPackageName())).fit().centerCrop();
        battleImage.memoryPolicy(MemoryPolicy.NO_CACHE);
        battleImage.networkPolicy(NetworkPolicy.NO_CACHE);
        battleImage.into(battleButtonImage);
        RequestCreator curateImage = Picasso.get().load(getResources().getIdentifier("drawable/curate_button", null, getPackageName())).fit().centerCrop();
        curateImage.memoryPolicy(MemoryPolicy.NO_CACHE);
        curateImage.networkPolicy(NetworkPolicy.NO_CACHE);
        curateImage.into(curateButton);
        RequestCreator leaderboard = Picasso.get().load(getResources().getIdentifier("drawable/leader_button", null, getPackageName())).fit().centerCrop();
        leaderboard.memoryPolicy(MemoryPolicy.NO_CACHE);
        leaderboard.networkPolicy(NetworkPolicy.NO_CACHE);
        leaderboard.into(leaderButton);
        RequestCreator challenge = Picasso.get().load(getResources().getIdentifier("drawable/contest_button", null, getPackageName())).fit().centerCrop();
        challenge.memoryPolicy(MemoryPolicy.NO_CACHE);
        challenge.networkPolicy(NetworkPolicy.NO_CACHE);
        challenge.into(contestButton);
        MyApplication.getInstance().getHelper();
        // A null status keeps planType at "free", so the gauge then shows the battle count.
        if(MyApplication.getInstance().getPreferenceStore().getSubscriptionStatus() != null) {
            planType = MyApplication.getInstance().getPreferenceStore().getSubscriptionStatus();
            boolean infininteBattlePlan = (planType.equals("emerald") || planType.equals("sapphire"));
        }
        // This draw uses the final planType, which replaces any count image that checkDate drew
        // earlier for users on an infinite plan.
        updateBattleGauge();
        // The main screen is shown and the wait screen is hidden once setup is done.
        showWaitScreen(false);
    }

    /**
     * The "show_entries_list" value under the "tag" extra goes to CuratorActivity.
     */
    public void onCurateButtonClicked(View view) {
        Bundle bundle = new Bundle();
        analytics.logEvent("curate", bundle);
        Intent intent = new Intent(this, CuratorActivity.class);
        intent.putExtra("tag", "show_entries_list");
        startActivity(intent);
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    public void onLeaderBoardButtonClicked(View view) {
        Intent intent = new Intent(this,LeaderboardActivity.class);
        startActivity(intent);
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Both request listeners use this method. Each message is shown briefly and centered on
     * screen.
     */
    public void showToast(String message) {
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
