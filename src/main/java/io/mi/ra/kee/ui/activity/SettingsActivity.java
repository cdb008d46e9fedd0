package io.mi.ra.kee.ui.activity;

import android.os.Bundle;
import com.google.android.material.snackbar.Snackbar;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.helper.ValueCallback;
import io.selnezo.ui.fragment.SettingsFragment;

/**
 * Hosts SettingsFragment (switches, language, search history, links, log out, deactivate and
 * delete account). Opened from the own profile's "Settings" menu item. Messages arriving through
 * ValueCallback are shown in a snackbar.
 */
public class SettingsActivity extends ToolbarActivity implements ValueCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        setActionBarTitle("Settings");
        enableBackNavigation();
        // SettingsFragment is a framework PreferenceFragment. On a re-creation the fragment
        // manager restores the fragment already added.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new SettingsFragment())
                    .commit();
        }
    }

    @Override
    public void onValue(String message) {
        Snackbar.make(findViewById(R.id.container), message, Snackbar.LENGTH_LONG).show();
    }
}
