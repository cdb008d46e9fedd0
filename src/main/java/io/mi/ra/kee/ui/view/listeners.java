package io.mi.ra.kee.ui.view;

import android.view.ViewGroup;

/**
 * Holds the listener that a post's overflow menu reports the chosen action to (the guest feed
 * ListViewPostListStart answers it).
 */
public class listeners {

    /**
     * Each action gets the post's id or position and the root view the menu was shown over;
     * onPostCountClick gets the position and the index of the count that was tapped.
     */
    public interface PostActionListener {
        void onEditClick(int position, ViewGroup root);

        void onDeleteClick(int position, ViewGroup root);

        void onRepostClick(int position, ViewGroup root);

        void onPostCountClick(int position, int index);

        void onSaveClick(int position, ViewGroup root);

        void onSearchClick(int position, ViewGroup root);
    }
}
