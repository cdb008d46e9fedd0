/*
 * Base activity that reports every touch to the TouchTracker singleton before normal dispatch, and
 * installs R.id.toolbar as the support action bar whenever setContentView(int) inflates a layout.
 * Subclasses must call setContentView(int) before setActionBarTitle or enableBackNavigation,
 * because both need that action bar.
 */
package io.mi.ra.kee.ui.activity;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.view.TouchTracker;

public class ToolbarActivity extends AppCompatActivity {

    Toolbar toolbar;

    public void setActionBarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        TouchTracker.getInstance().onUserTouch();
        return super.dispatchTouchEvent(ev);
    }

    protected void initViews() {
        // A layout without R.id.toolbar leaves this field null, and no action bar is installed.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setupToolbar();
    }

    protected void setupToolbar() {
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
    }

    public void enableBackNavigation() {

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The up arrow goes straight to onBackPressed.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        initViews();
    }
}
