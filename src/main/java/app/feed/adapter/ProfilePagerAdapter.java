/*
 * Supplies profile tab fragments to a ViewPager from a list of TabEntry objects. setFragments
 * removes the old fragments from the fragment manager before switching lists. getItemPosition
 * always returns POSITION_NONE, so after notifyDataSetChanged every page is rebuilt from the
 * current list. saveState returns null, so this adapter saves no page state.
 */
package app.feed.adapter;

import android.os.Parcelable;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

public class ProfilePagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

    private ArrayList<TabEntry> fragments;
    private FragmentManager fragmentManager;

    public ProfilePagerAdapter(FragmentManager childFragmentManager, ArrayList<TabEntry> fragments) {

        super(childFragmentManager);
        fragmentManager = childFragmentManager;
        this.fragments = fragments;

    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position).getFragment();
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    /**
     * Each old fragment is removed in its own committed transaction, and commit only schedules the
     * work. This method does not notify the pager, so the caller has to call notifyDataSetChanged
     * afterwards.
     */
    public void setFragments(ArrayList<TabEntry> fragments) {
        if (this.fragments != null) {
            for (int i = 0; i < this.fragments.size(); i++) {
                FragmentTransaction trans = fragmentManager.beginTransaction();
                trans.remove(this.fragments.get(i).getFragment());
                trans.commit();
            }
        }
        this.fragments = fragments;
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public int getItemPosition(Object object) {
        // Marks every page as changed, so each one is recreated after a data-set change.
        return POSITION_NONE;
    }
}
