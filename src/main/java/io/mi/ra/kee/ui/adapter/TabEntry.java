package io.mi.ra.kee.ui.adapter;

import android.support.v4.app.g;

/**
 * Pairs a tab title with its page fragment. Only the fragment is exposed.
 */
public class TabEntry {

    private String title;
    private g fragment;

    public TabEntry(String title, g fragment) {
        this.title = title;
        this.fragment = fragment;
    }

    public g getFragment() {
        return fragment;
    }
}
