/*
 * Wires the views of one feed card layout into the fields of a FeedAdapter.FeedViewHolder, then
 * clears them again. Butter Knife calls bind with the holder and the row's view source, and later
 * calls unbind. Each of the fourteen fields set in bind is reset to null in unbind, so the two
 * methods must name the same fields.
 */
package io.mi.ra.kee.ui.adapter;

import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.ViewBinder;

import io.mi.ra.kee.R;

public class FeedAdapter$CellFeedViewHolder$$ViewBinder implements ViewBinder<FeedAdapter.FeedViewHolder> {
  @Override
  public void bind(final Finder finder, final FeedAdapter.FeedViewHolder target, Object source) {
    // findRequiredView throws if an id is absent from the layout, so a layout missing any of these
    // views fails at bind time rather than leaving a null field.
    View view;
    view = finder.findRequiredView(source, R.id.profile_image, "field 'profilePhoto'");
    // castView turns the found View into the field's declared type, and the quoted description is
    // used only in the error raised when a lookup or cast fails.
    target.profileImage = finder.castView(view, R.id.profile_image, "field 'profilePhoto'");
    view = finder.findRequiredView(source, R.id.cv, "field 'cv'");
    target.card = finder.castView(view, R.id.cv, "field 'cv'");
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
    view = finder.findRequiredView(source, R.id.vBgLike, "field 'vBgLike'");
    // vBgLike is held as a plain View, so it is assigned without a cast.
    target.vBgLike = view;
    view = finder.findRequiredView(source, R.id.ivLike, "field 'ivLike'");
    target.ivLike = finder.castView(view, R.id.ivLike, "field 'ivLike'");
    view = finder.findRequiredView(source, R.id.vImageRoot, "field 'vImageRoot'");
    target.imageRoot = finder.castView(view, R.id.vImageRoot, "field 'vImageRoot'");
    view = finder.findRequiredView(source, R.id.top_feed, "field 'ivUserProfile'");
    target.topFeed = finder.castView(view, R.id.top_feed, "field 'ivUserProfile'");
    view = finder.findRequiredView(source, R.id.linearLayoutInner, "field 'linearLayoutInner'");
    target.linearLayoutInner = finder.castView(view, R.id.linearLayoutInner, "field 'linearLayoutInner'");
    view = finder.findRequiredView(source, R.id.time_stamp, "field 'timeStamp'");
    target.timeStamp = finder.castView(view, R.id.time_stamp, "field 'timeStamp'");
  }

  @Override
  public void unbind(FeedAdapter.FeedViewHolder target) {
    // Nulling every field drops the holder's references to the row's views, so they are not kept
    // alive through the holder after unbinding.
    target.profileImage = null;
    target.card = null;
    target.username = null;
    target.title = null;
    target.body = null;
    target.btnComments = null;
    target.btnLike = null;
    target.btnMore = null;
    target.vBgLike = null;
    target.ivLike = null;
    target.imageRoot = null;
    target.topFeed = null;
    target.linearLayoutInner = null;
    target.timeStamp = null;
  }
}
