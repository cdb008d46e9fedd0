package io.mi.ra.kee.ui.adapter;

import android.os.Parcelable;
import android.support.v4.app.g;
import android.support.v4.app.l;
import android.support.v4.app.r;

import java.util.ArrayList;

/**
 * Pages come straight from the TabEntry list, one fragment per entry.
 */
public class ProfilePagerAdapter extends r {

    private l fragmentManager;
    private ArrayList<TabEntry> fragments;


    public ProfilePagerAdapter(l fragmentManager, ArrayList<TabEntry> fragments) {
        super(fragmentManager);
        this.fragmentManager = fragmentManager;
        this.fragments = fragments;
    }

    // Fragment shown at the given page
    @Override
    public g a(int position) {
        return fragments.get(position).getFragment();
    }

    // Removes the old fragments, one transaction each, before swapping in the new list
    public void setFragments(ArrayList<TabEntry> newFragments) {
        if (fragments != null) {
            for (int x = 0; x < fragments.size(); x++) {
                // Each old fragment is removed before the list reference changes.
                fragmentManager.a().a(fragments.get(x).getFragment()).c();
            }
        }
        // The new list is kept by reference. This method sends no change notification.
        fragments = newFragments;
    }

    // Number of pages
    @Override
    public int b() {
        return fragments.size();
    }

    // No pager state is saved
    @Override
    public Parcelable a() {
        return null;
    }

}
