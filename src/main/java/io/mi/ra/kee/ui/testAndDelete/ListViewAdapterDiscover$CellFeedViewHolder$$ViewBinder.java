/*
 * Fills a feed cell holder's view fields by looking up each layout id in the source through
 * ButterKnife's Finder, casting each view to the field's declared type, and clears the same fields
 * again in unbind. bind has to run before the holder's fields are read, and after unbind every
 * field it set is null. The quoted description passed with each lookup names the field in the
 * error ButterKnife raises when a required view is missing from the layout.
 */
package io.mi.ra.kee.ui.testAndDelete;

import android.view.View;

import butterknife.ButterKnife;

import io.mi.ra.kee.R;

public class ListViewAdapterDiscover$CellFeedViewHolder$$ViewBinder implements ButterKnife.ViewBinder<ListViewAdapterDiscover$CellFeedViewHolder> {
    @Override public void bind(final ButterKnife.Finder finder, final ListViewAdapterDiscover$CellFeedViewHolder target, Object source) {
        ListViewAdapterDiscover$CellFeedViewHolder holder = target;
        holder.profilePhoto = finder.castView((View) finder.findRequiredView(source, R.id.profile_image, "field 'profilePhoto'"), R.id.profile_image, "field 'profilePhoto'");
        holder.cv = finder.castView((View) finder.findRequiredView(source, R.id.cv, "field 'cv'"), R.id.cv, "field 'cv'");
        holder.username = finder.castView((View) finder.findRequiredView(source, R.id.username, "field 'username'"), R.id.username, "field 'username'");
        holder.title = finder.castView((View) finder.findRequiredView(source, R.id.title, "field 'title'"), R.id.title, "field 'title'");
        holder.body = finder.castView((View) finder.findRequiredView(source, R.id.body, "field 'body'"), R.id.body, "field 'body'");
        holder.btnComments = finder.castView((View) finder.findRequiredView(source, R.id.btnComments, "field 'btnComments'"), R.id.btnComments, "field 'btnComments'");
        holder.btnLike = finder.castView((View) finder.findRequiredView(source, R.id.btnLike, "field 'btnLike'"), R.id.btnLike, "field 'btnLike'");
        holder.btnMore = finder.castView((View) finder.findRequiredView(source, R.id.btnMore, "field 'btnMore'"), R.id.btnMore, "field 'btnMore'");
        // vBgLike is declared as a plain View, so the found view is assigned directly without a
        // castView step.
        holder.vBgLike = finder.findRequiredView(source, R.id.vBgLike, "field 'vBgLike'");
        holder.ivLike = finder.castView((View) finder.findRequiredView(source, R.id.ivLike, "field 'ivLike'"), R.id.ivLike, "field 'ivLike'");
        // The field name and the layout id differ here and on the next line: vImageRoot comes from
        // ImageRoot, and ivUserProfile comes from top_feed and is declared as a RelativeLayout.
        holder.vImageRoot = finder.castView((View) finder.findRequiredView(source, R.id.ImageRoot, "field 'vImageRoot'"), R.id.ImageRoot, "field 'vImageRoot'");
        holder.ivUserProfile = finder.castView((View) finder.findRequiredView(source, R.id.top_feed, "field 'ivUserProfile'"), R.id.top_feed, "field 'ivUserProfile'");
        holder.relativeLayout = finder.castView((View) finder.findRequiredView(source, R.id.RelativeLayout, "field 'relativeLayout'"), R.id.RelativeLayout, "field 'relativeLayout'");
        holder.timeStamp = finder.castView((View) finder.findRequiredView(source, R.id.time_stamp, "field 'timeStamp'"), R.id.time_stamp, "field 'timeStamp'");
        holder.linearLayoutInner = finder.castView((View) finder.findRequiredView(source, R.id.linearLayoutInner, "field 'linearLayoutInner'"), R.id.linearLayoutInner, "field 'linearLayoutInner'");
    }

    /**
     * Nulls exactly the fifteen fields that bind assigned, so the holder no longer holds
     * references to the inflated views.
     */
    @Override public void unbind(ListViewAdapterDiscover$CellFeedViewHolder target) {
        ListViewAdapterDiscover$CellFeedViewHolder holder = target;
        holder.profilePhoto = null;
        holder.cv = null;
        holder.username = null;
        holder.title = null;
        holder.body = null;
        holder.btnComments = null;
        holder.btnLike = null;
        holder.btnMore = null;
        holder.vBgLike = null;
        holder.ivLike = null;
        holder.vImageRoot = null;
        holder.ivUserProfile = null;
        holder.relativeLayout = null;
        holder.timeStamp = null;
        holder.linearLayoutInner = null;
    }
}
