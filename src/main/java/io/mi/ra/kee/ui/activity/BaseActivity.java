/*
 * Base activity that binds a toolbar to the support action bar whenever a layout resource is set,
 * adds back-arrow navigation and titles, and reports each touch to a shared tracker before normal
 * dispatch.
 */
package io.mi.ra.kee.ui.activity;

import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.view.TouchTracker;

public class BaseActivity extends AppCompatActivity {

    Toolbar toolbar;

    protected void initToolbar() {
        // Null when the layout has no toolbar view, which setupSupportActionBar tolerates.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setupSupportActionBar();
    }

    /**
     * Call only after setContentView with a layout holding the toolbar, since the action bar and
     * toolbar are used unchecked.
     */
    public void setupBackNavigation() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationIcon(R.mipmap.ic_action_back_button);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    public void setActionBarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    protected void setupSupportActionBar() {
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Recorded before dispatch, so touches consumed by child views still count.
        TouchTracker.getInstance().onUserTouch();
        return super.dispatchTouchEvent(ev);
    }

    @Override public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Runs after inflation so findViewById can see the new layout.
        initToolbar();
    }
}
