package io.mi.ra.kee.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.model.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user's own profile: OtherUserProfile for getUser().getUsername(), which shows its
 * button as "edit profile" (opening EditProfileActivity) and does not redirect here again. On top
 * of that, every load stores the profile's "bio" and "website" in PREF-SELNEZO, where
 * EditProfileActivity reads them, and shows the "books_count" only the owner gets. An
 * "editProfile" or "bioUpdated" broadcast loads the profile again on the next resume.
 */
public class UserProfile extends OtherUserProfile {

    /**
     * EditProfileActivity sends "editProfile" after a username change and "bioUpdated" after any
     * other saved change. Both load the profile again when this screen resumes, because the tabs
     * may have to be rebuilt and fragment transactions cannot run while the screen is stopped.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            if ("editProfile".equals(message) || "bioUpdated".equals(message)) {
                shouldReload = true;
            }
        }
    };

    /**
     * Opens the signed-in user's profile. The start location goes into "reveal_start_location",
     * as OtherUserProfile.openProfile does.
     */
    public static void openProfile(int[] startingLocation, Activity startingActivity) {
        Intent intent = new Intent(startingActivity, UserProfile.class);
        intent.putExtra("reveal_start_location", startingLocation);
        startingActivity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        putOwnUsername();
        super.onCreate(savedInstanceState);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("LocalBroadcast"));
    }

    @Override
    protected void onResume() {
        // After a username change the intent gets the new name, so OtherUserProfile loads it.
        putOwnUsername();
        super.onResume();
    }

    /**
     * OtherUserProfile reads the profile's name from the intent's "username" extra.
     */
    private void putOwnUsername() {
        User user = MyApplication.getInstance().getHelper().getUser();
        if (user != null) {
            getIntent().putExtra("username", user.getUsername());
        }
    }

    /**
     * No block, report, note or notification menu on your own profile; only "Settings".
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.user_profile_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores the raw bio and website, "none" when unset, and the anonymous flag for
     * EditProfileActivity, and shows the books count.
     */
    @Override
    protected User parseUserInfo(JSONObject responseObject) throws JSONException {
        User me = super.parseUserInfo(responseObject);
        if (me != null) {
            getSharedPreferences("PREF-SELNEZO", MODE_PRIVATE).edit()
                    .putString("bio", me.getBio())
                    .putString("website", me.getWebsite())
                    .commit();
            MyApplication.getInstance().getHelper().setIsAnonymous(String.valueOf(isAnonymous));
            booksCountText.setText(responseObject.optJSONObject("user").optString("books_count", "0"));
        }
        return me;
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }
}
