/*
 * Connects a feed cell holder to its row layout by finding each of fifteen views by id in the
 * source and casting it to the field's declared type, then clearing the same fifteen fields on
 * unbind. Bind and unbind must list the same fields, so a field added to one needs adding to the
 * other.
 */
package io.mi.ra.kee.ui.testAndDelete;

import butterknife.ButterKnife;
import butterknife.ButterKnife.Finder;

import io.mi.ra.kee.R;

public class ListViewAdapterExplore$CellFeedViewHolder$$ViewBinder implements ButterKnife.ViewBinder<ListViewAdapterExplore$CellFeedViewHolder> {

    /**
     * Each field is looked up with findRequiredView, which fails when the id is absent instead of
     * leaving a null field. castView then checks the found view against the field's type. The
     * quoted field name is only used in the failure message, so a wrong layout shows up at bind
     * time rather than later as a null pointer.
     */
    @Override
    public void bind(final Finder finder, final ListViewAdapterExplore$CellFeedViewHolder target, final Object source) {
        target.profilePhoto = (android.widget.ImageView) finder.castView((android.view.View) finder.findRequiredView(source, R.id.profile_image, "field 'profilePhoto'"), R.id.profile_image, "field 'profilePhoto'");
        target.cv = (androidx.cardview.widget.CardView) finder.castView((android.view.View) finder.findRequiredView(source, R.id.cv, "field 'cv'"), R.id.cv, "field 'cv'");
        target.username = (android.widget.TextView) finder.castView((android.view.View) finder.findRequiredView(source, R.id.username, "field 'username'"), R.id.username, "field 'username'");
        target.title = (android.widget.TextView) finder.castView((android.view.View) finder.findRequiredView(source, R.id.title, "field 'title'"), R.id.title, "field 'title'");
        target.body = (android.widget.TextView) finder.castView((android.view.View) finder.findRequiredView(source, R.id.body, "field 'body'"), R.id.body, "field 'body'");
        target.btnComments = (android.widget.ImageButton) finder.castView((android.view.View) finder.findRequiredView(source, R.id.btnComments, "field 'btnComments'"), R.id.btnComments, "field 'btnComments'");
        target.btnLike = (android.widget.ImageButton) finder.castView((android.view.View) finder.findRequiredView(source, R.id.btnLike, "field 'btnLike'"), R.id.btnLike, "field 'btnLike'");
        target.btnMore = (android.widget.ImageButton) finder.castView((android.view.View) finder.findRequiredView(source, R.id.btnMore, "field 'btnMore'"), R.id.btnMore, "field 'btnMore'");
        // vBgLike is declared as a plain View, so the found view is assigned directly with no cast
        // check.
        target.vBgLike = (android.view.View) finder.findRequiredView(source, R.id.vBgLike, "field 'vBgLike'");
        target.ivLike = (android.widget.ImageView) finder.castView((android.view.View) finder.findRequiredView(source, R.id.ivLike, "field 'ivLike'"), R.id.ivLike, "field 'ivLike'");
        target.vImageRoot = (android.widget.FrameLayout) finder.castView((android.view.View) finder.findRequiredView(source, R.id.vImageRoot, "field 'vImageRoot'"), R.id.vImageRoot, "field 'vImageRoot'");
        // The ivUserProfile field is filled from the top_feed id and holds a RelativeLayout, not
        // an image view.
        target.ivUserProfile = (android.widget.RelativeLayout) finder.castView((android.view.View) finder.findRequiredView(source, R.id.top_feed, "field 'ivUserProfile'"), R.id.top_feed, "field 'ivUserProfile'");
        target.relativeLayout = (android.widget.RelativeLayout) finder.castView((android.view.View) finder.findRequiredView(source, R.id.RelativeLayout, "field 'relativeLayout'"), R.id.RelativeLayout, "field 'relativeLayout'");
        target.timeStamp = (android.widget.TextView) finder.castView((android.view.View) finder.findRequiredView(source, R.id.time_stamp, "field 'timeStamp'"), R.id.time_stamp, "field 'timeStamp'");
        target.linearLayoutInner = (android.widget.LinearLayout) finder.castView((android.view.View) finder.findRequiredView(source, R.id.linearLayoutInner, "field 'linearLayoutInner'"), R.id.linearLayoutInner, "field 'linearLayoutInner'");
    }

    /**
     * Setting every bound field to null drops the holder's references to the row's views. Code
     * that reads these fields after unbind will get null.
     */
    @Override
    public void unbind(final ListViewAdapterExplore$CellFeedViewHolder target) {
        target.profilePhoto = null;
        target.cv = null;
        target.username = null;
        target.title = null;
        target.body = null;
        target.btnComments = null;
        target.btnLike = null;
        target.btnMore = null;
        target.vBgLike = null;
        target.ivLike = null;
        target.vImageRoot = null;
        target.ivUserProfile = null;
        target.relativeLayout = null;
        target.timeStamp = null;
        target.linearLayoutInner = null;
    }
}
