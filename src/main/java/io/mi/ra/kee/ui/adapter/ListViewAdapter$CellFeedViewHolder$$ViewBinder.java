/*
 * Wires fifteen views of a feed cell into the matching fields of
 * ListViewAdapter.CellFeedViewHolder and clears them again. bind looks each view up by resource id
 * in the source through the ButterKnife Finder, casts it to the field's type and stores it on the
 * target; unbind sets those same fields back to null. The field names and ids here match the @Bind
 * annotations on the holder, so adding, renaming or retyping an annotated field means changing
 * both places.
 */
package io.mi.ra.kee.ui.adapter;

import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.ViewBinder;

import io.mi.ra.kee.R;

public class ListViewAdapter$CellFeedViewHolder$$ViewBinder implements ViewBinder<ListViewAdapter.CellFeedViewHolder> {
    /**
     * findRequiredView fails when an id is absent from the layout, and the quoted field
     * description goes into that failure message, as it does for a failed cast in castView; a
     * missing view stops binding at that field instead of leaving a null behind.
     */
    @Override
    public void bind(Finder finder, final ListViewAdapter.CellFeedViewHolder target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.profile_image, "field 'profilePhoto'");
        target.profilePhoto = finder.castView(view, R.id.profile_image, "field 'profilePhoto'");
        view = finder.findRequiredView(source, R.id.cv, "field 'cv'");
        target.cv = finder.castView(view, R.id.cv, "field 'cv'");
        view = finder.findRequiredView(source, R.id.username, "field 'username'");
        target.username = finder.castView(view, R.id.username, "field 'username'");
        view = finder.findRequiredView(source, R.id.title, "field 'title'");
        target.title = finder.castView(view, R.id.title, "field 'title'");
        view = finder.findRequiredView(source, R.id.body, "field 'body'");
        target.body = finder.castView(view, R.id.body, "field 'body'");
        view = finder.findRequiredView(source, R.id.btnComments, "field 'btnComments'");
        target.btnComments = finder.castView(view, R.id.btnComments, "field 'btnComments'");
        view = finder.findRequiredView(source, R.id.btnLike, "field 'btnLike'");
        target.btnLike = finder.castView(view, R.id.btnLike, "field 'btnLike'");
        view = finder.findRequiredView(source, R.id.btnMore, "field 'btnMore'");
        target.btnMore = finder.castView(view, R.id.btnMore, "field 'btnMore'");
        // vBgLike is declared as a plain View, so the found view is stored without a cast.
        view = finder.findRequiredView(source, R.id.vBgLike, "field 'vBgLike'");
        target.vBgLike = view;
        view = finder.findRequiredView(source, R.id.ivLike, "field 'ivLike'");
        target.ivLike = finder.castView(view, R.id.ivLike, "field 'ivLike'");
        view = finder.findRequiredView(source, R.id.vImageRoot, "field 'vImageRoot'");
        target.vImageRoot = finder.castView(view, R.id.vImageRoot, "field 'vImageRoot'");
        // ivUserProfile is a RelativeLayout found under R.id.top_feed, not under an id of the same
        // name.
        view = finder.findRequiredView(source, R.id.top_feed, "field 'ivUserProfile'");
        target.ivUserProfile = finder.castView(view, R.id.top_feed, "field 'ivUserProfile'");
        view = finder.findRequiredView(source, R.id.RelativeLayout, "field 'relativeLayout'");
        target.relativeLayout = finder.castView(view, R.id.RelativeLayout, "field 'relativeLayout'");
        view = finder.findRequiredView(source, R.id.time_stamp, "field 'timeStamp'");
        target.timeStamp = finder.castView(view, R.id.time_stamp, "field 'timeStamp'");
        view = finder.findRequiredView(source, R.id.linearLayoutInner, "field 'linearLayoutInner'");
        target.linearLayoutInner = finder.castView(view, R.id.linearLayoutInner, "field 'linearLayoutInner'");
    }

    /**
     * Nulls exactly the fields bind set, so the holder stops referencing those views; fields only
     * the holder's constructor assigns, such as repostButton, are left as they are.
     */
    @Override
    public void unbind(ListViewAdapter.CellFeedViewHolder target) {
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
