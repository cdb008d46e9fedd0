package io.mi.ra.kee.ui.view;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Single place that screens report touches, scrolls and finished menu actions to. The post menus
 * are dialogs that close themselves, so hiding a menu only clears the tracked state.
 */
public class TouchTracker {

    private static TouchTracker instance;

    private boolean touched;

    private TouchTracker() {
    }

    public static TouchTracker getInstance() {
        if (instance == null) {
            instance = new TouchTracker();
        }
        return instance;
    }

    public void onUserTouch() {
        touched = true;
    }

    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // Scrolling the list closes whatever menu was open.
        hideMenu();
    }

    public void hideMenu() {
        touched = false;
    }

    public void hideContextMenu() {
        hideMenu();
    }

    public void reset() {
        touched = false;
    }
}
