package io.mi.ra.kee.ui.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter holding fragments together with their page titles.
 */
public class FragmentTabAdapter extends androidx.fragment.app.FragmentPagerAdapter {

    /**
     * Index i here matches index i in titles; the title lookup depends on that pairing.
     */
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<String>();

    public FragmentTabAdapter(FragmentManager fm) {
        super(fm);
    }

    // Item position: -2 means the page is always treated as changed.
    @Override
    public int getItemPosition(Object object) {
        return -2;
    }

    // Fragment shown at the given position.
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    /**
     * Fragments and titles are appended in pairs, so the same index in both lists always names the
     * same page.
     */
    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    // Number of pages.
    @Override
    public int getCount() {
        return fragments.size();
    }

    // Title of the page at the given position.
    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
