/*
 * Shows the game screen with a banner ad: onCreate sets the layout, initializes the mobile ads SDK
 * with the app id string and loads a default ad request into the adview. The menu_game items
 * appear in the action bar, and selections go to the base class.
 */
package io.mi.ra.kee.ui.game;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.ToolbarActivity;

public class ActivityGame extends ToolbarActivity {
    private AdView adView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);
        MobileAds.initialize(this, getString(R.string.admob_app_id));
        // findViewById finds the adview only after setContentView has inflated activity_game, so
        // this order must hold.
        adView = (AdView) findViewById(R.id.adview);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_game, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

}
