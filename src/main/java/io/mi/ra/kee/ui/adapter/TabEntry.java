/*
 * Pairs a tab title with its fragment; ProfilePagerAdapter reads back only the fragment, through
 * getFragment.
 */
package io.mi.ra.kee.ui.adapter;

import androidx.fragment.app.Fragment;

public class TabEntry {

    private String title;
    private Fragment fragment;

    public TabEntry(String title, Fragment fragment) {
        this.title = title;
        this.fragment = fragment;
    }

    public Fragment getFragment() {
        return fragment;
    }
}
