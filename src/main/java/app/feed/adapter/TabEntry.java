package app.feed.adapter;

import androidx.fragment.app.Fragment;

/*
 * A holder for the fragment of a tab
 */
public class TabEntry {


    private Fragment fragment;

    // store the fragment for each data entry; the title is not kept
    public TabEntry(String tabTitle, Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * The same stored instance is returned on every call.
     */
    public Fragment getFragment() {
        return this.fragment;
    }
}
