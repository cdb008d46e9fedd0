package io.mi.ra.kee.ui.view;

import android.view.ViewGroup;

/**
 * Holds the listener that a post's menu reports the chosen action to.
 */
public class PostItemView {

    /**
     * onPostAction gets the post id and the menu kind (report or delete); the others get the post id
     * and the root view the menu was shown over.
     */
    public interface PostItemListener {
        void onPostAction(int postId, int action);

        void onEditPost(int postId, ViewGroup root);

        void onRepostClick(int postId, ViewGroup root);

        void onBoostClick(int postId, ViewGroup root);

        void onSearchClick(int postId, ViewGroup root);
    }
}
