/*
 * Shows the user and a waiting slot for an opponent while a background sync service looks for a
 * match. onCreate fills in the user's name and photo, starts SyncService and registers a local
 * receiver for game_details broadcasts. When a broadcast reports an opponent, the receiver keeps
 * the game id, entry id and timer and saves the question to preferences. After two seconds it
 * opens SubmitEntryActivity with these values. A failed pairing shows a placeholder and "Not
 * found", and the service is stopped when the screen is left, stopped or destroyed.
 */
package io.mi.ra.kee.ui.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.ToolbarActivity;
import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.helper.SyncService;

public class PairingPlayersActivity extends ToolbarActivity {
    private String timer;
    private String gameId;
    private String entryId;
    private ImageView player1Image;
    private ImageView player2Image;
    private Typeface regularFont;
    private Typeface extraBoldFont;
    private TextView player1Username;
    private TextView player2Username;
    private TextView battleText;
    ProgressBar progressBar;

    /**
     * SELNEZO_GAME preferences; the question saved here is not included in the intent sent onward.
     */
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Also stopped in onStop and onDestroy; stopping a service that is not running has no
        // effect, so the repeated calls do nothing extra.
        stopService(new Intent(getApplicationContext(), SyncService.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pairing_players);

        player1Image = (ImageView) findViewById(R.id.player_1);
        player2Image = (ImageView) findViewById(R.id.player_2);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        regularFont = Typeface.createFromAsset(getAssets(), "fonts/montserrat/Montserrat-Regular.otf");
        extraBoldFont = Typeface.createFromAsset(getAssets(), "fonts/montserrat/Montserrat-ExtraBold.otf");

        player1Username = (TextView) findViewById(R.id.player_1_username);
        player2Username = (TextView) findViewById(R.id.player_2_username);
        player1Username.setTypeface(extraBoldFont);
        player2Username.setTypeface(extraBoldFont);

        battleText = (TextView) findViewById(R.id.battle_text);
        battleText.setTypeface(extraBoldFont);


        player1Username.setText("@" + MyApplication.getInstance().getHelper().getUser().getUsername());

        enableBackNavigation();
        setActionBarTitle("Opponents");

        Picasso.get()
                .load(MyApplication.getInstance().getHelper().getUser().getPhoto())
                .placeholder(R.mipmap.placeholder)
                .fit()
                .centerCrop()
                .into(player1Image);

        preferences = getSharedPreferences("SELNEZO_GAME", MODE_PRIVATE);
        preferencesEditor = preferences.edit();
        startService(new Intent(getApplicationContext(), SyncService.class));
        // Registered after the service starts and removed in onDestroy; only local broadcasts with
        // the action game_details reach it.
        LocalBroadcastManager.getInstance(PairingPlayersActivity.this).registerReceiver(gameReceiver, new IntentFilter("game_details"));
    }

    private BroadcastReceiver gameReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Each broadcast is expected to carry opponentSuccess; only the exact string "false"
            // counts as no match, and any other value counts as a match.
            if (intent.getStringExtra("opponentSuccess").equals("false")) {

                progressBar.setVisibility(View.GONE);
                player2Image.setVisibility(View.VISIBLE);

                Picasso.get()
                        .load(R.mipmap.placeholder)
                        .placeholder(R.mipmap.placeholder)
                        .fit()
                        .centerCrop()
                        .into(player2Image);
                player2Username.setText("Not found");

            } else {
                progressBar.setVisibility(View.GONE);
                player2Image.setVisibility(View.VISIBLE);

                gameId = intent.getStringExtra("gameId");
                entryId = intent.getStringExtra("entryId");

                // commit writes synchronously, so the question is on disk before startSubmitEntry
                // schedules the switch.
                preferencesEditor.putString("question", intent.getStringExtra("question"));
                preferencesEditor.commit();

                timer = intent.getStringExtra("timer");

                Picasso.get()
                        .load(intent.getStringExtra("photo"))
                        .placeholder(R.mipmap.placeholder)
                        .fit()
                        .centerCrop()
                        .into(player2Image);
                player2Username.setText("@" + intent.getStringExtra("username"));
                startSubmitEntry();
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated, so this screen adds no action bar items.
        getMenuInflater();
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopService(new Intent(getApplicationContext(), SyncService.class));
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gameReceiver);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    public void startSubmitEntry() {
        // The Handler posts to the main thread, where the receiver runs; the 2000 ms delay leaves
        // the opponent visible before the switch.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skip the switch if the user left during the delay.
                if (PairingPlayersActivity.this.isFinishing()) return;
                Intent submitEntryActivity = new Intent(PairingPlayersActivity.this, SubmitEntryActivity.class);
                submitEntryActivity.putExtra("game_id", gameId);
                submitEntryActivity.putExtra("entry_id", entryId);
                submitEntryActivity.putExtra("timer", timer);

                startActivity(submitEntryActivity);
                // Finishing removes the pairing screen, so going back from SubmitEntryActivity
                // does not return here.
                PairingPlayersActivity.this.finish();
            }
        }, 2000);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping here ends the service whenever the screen leaves the foreground, not only when
        // it closes.
        stopService(new Intent(getApplicationContext(), SyncService.class));
    }
}
