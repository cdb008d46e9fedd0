/*
 * Pages through a list of TabEntry fragments using FragmentStatePagerAdapter, returning the stored
 * fragment instance for each position. saveState returns null, so the pager keeps no saved state
 * of its own. setTabs removes each old tab's fragment from the fragment manager, one committed
 * transaction per tab, before storing the new list.
 */
package app.feed.adapter;

import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class TabPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

    private androidx.fragment.app.FragmentManager fragmentManager;
    private ArrayList<TabEntry> tabs;

    public TabPagerAdapter(androidx.fragment.app.FragmentManager fm, ArrayList<TabEntry> list) {
        super(fm);
        this.fragmentManager = fm;
        this.tabs = list;
    }

    @Override
    public int getCount() {
        return this.tabs.size();
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    // The fragment to show
    @Override
    public Fragment getItem(int position) {
        return tabs.get(position).getFragment();
    }
    // Removes the old tab fragments and sets the new tabs
    public void setTabs(ArrayList<TabEntry> list) {
        // A null list is skipped; an empty one removes nothing.
        if( this.tabs != null )  {
            for( int i = 0; i<this.tabs.size(); i++ )  {
                final androidx.fragment.app.FragmentTransaction fragmentTransaction = this.fragmentManager.beginTransaction();
                fragmentTransaction.remove(this.tabs.get(i).getFragment());
                fragmentTransaction.commit();
            }
        }
        this.tabs = list;
    }

}
