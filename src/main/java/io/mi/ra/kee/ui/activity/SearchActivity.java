package io.mi.ra.kee.ui.activity;

import android.os.Bundle;

import io.mi.ra.kee.R;
import io.selnezo.ui.fragment.SearchFragment;

/**
 * Hosts SearchFragment, which brings its own search field in the options menu and casts its
 * activity to this class when it opens a profile. Started with no extras.
 */
public class SearchActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        setActionBarTitle("");
        enableBackNavigation();
        // On a re-creation the fragment manager restores the fragment already added.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, SearchFragment.newInstance())
                    .commit();
        }
    }
}
