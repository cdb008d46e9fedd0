package io.mi.ra.kee.ui.adapter;

import android.os.Parcelable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

/**
 * Pages come straight from the TabEntry list, one fragment per entry.
 */
public class ProfilePagerAdapter extends FragmentStatePagerAdapter {

    private FragmentManager fragmentManager;
    private ArrayList<TabEntry> fragments;


    public ProfilePagerAdapter(FragmentManager fragmentManager, ArrayList<TabEntry> fragments) {
        super(fragmentManager);
        this.fragmentManager = fragmentManager;
        this.fragments = fragments;
    }

    // Fragment shown at the given page
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position).getFragment();
    }

    // Removes the old fragments, one transaction each, before swapping in the new list
    public void setFragments(ArrayList<TabEntry> newFragments) {
        if (fragments != null) {
            for (int x = 0; x < fragments.size(); x++) {
                // Each old fragment is removed before the list reference changes.
                fragmentManager.beginTransaction().remove(fragments.get(x).getFragment()).commit();
            }
        }
        // The new list is kept by reference. This method sends no change notification.
        fragments = newFragments;
    }

    // Number of pages
    @Override
    public int getCount() {
        return fragments.size();
    }

    // No pager state is saved
    @Override
    public Parcelable saveState() {
        return null;
    }

}
