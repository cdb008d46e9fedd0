/*
 * Provides a menu of post actions that binds its button handlers when attached to a window and
 * turns each click into a call on a PostItemListener. Every click passes the stored position.
 * Repost, plagiarism and edit clicks also pass the parent view group, while report passes the
 * stored report type. The menu dismisses itself by removing itself from its parent.
 */
package io.mi.ra.kee.ui.view;

import android.view.ViewGroup;
import android.widget.LinearLayout;

import butterknife.ButterKnife;
import butterknife.OnClick;

import io.mi.ra.kee.DisplayUtils;
import io.mi.ra.kee.R;

public class FeedContextMenu extends LinearLayout {
    private static final int menuWidth = DisplayUtils.dpToPx(240);

    private int position;
    private int reportType;

    private PostItemView.PostItemListener listener;

    protected FeedContextMenu(android.content.Context context) {
        super(context);
    }
    /**
     * Must only be called while the menu has a parent, because getParent() is cast to ViewGroup
     * and used without a check.
     */
    public void dismiss() {
        ((ViewGroup) getParent()).removeView(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Binding runs on every attach, and each run replaces the button listeners set by the
        // previous one.
        ButterKnife.bind(this);
    }

    @OnClick(R.id.btnRepost)
    public void onRepostClick() {
        // Each click handler does nothing until setOnFeedMenuItemClickListener has supplied a
        // listener.
        if (listener != null)
            listener.onRepostClick(position, (ViewGroup) getParent());
    }

    @OnClick(R.id.btnPlagiarism)
    public void onPlagiarismClick() {
        // The plagiarism button is reported to the listener as a search action.
        if (listener != null)
            listener.onSearchClick(position, (ViewGroup) getParent());
    }

    @OnClick(R.id.btnEdit)
    public void onEditClick() {
        if (listener != null)
            listener.onEditPost(position, (ViewGroup) getParent());
    }

    @OnClick(R.id.btnReport)
    public void onReportClick() {
        if (listener != null)
            listener.onPostAction(position, reportType);
    }

    public void setOnFeedMenuItemClickListener(PostItemView.PostItemListener listener) {
        this.listener = listener;
    }
}
