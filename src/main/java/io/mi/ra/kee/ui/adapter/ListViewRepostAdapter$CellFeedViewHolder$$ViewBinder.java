/*
 * Copies the views of an inflated repost row into the public fields of
 * ListViewRepostAdapter.CellFeedViewHolder, and clears them again later. bind runs one lookup per
 * field against the source, and unbind nulls the same fields. When a field is added or removed,
 * both methods must change together so that they cover the same set.
 */
package io.mi.ra.kee.ui.adapter;

import androidx.cardview.widget.CardView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import io.mi.ra.kee.R;

public class ListViewRepostAdapter$CellFeedViewHolder$$ViewBinder implements ButterKnife.ViewBinder<ListViewRepostAdapter.CellFeedViewHolder> {
  /**
   * Each statement asks the finder for the view with a given id. findRequiredView fails instead of
   * returning null when the id is missing, and castView then checks the view against the field's
   * type. The quoted field text only labels those failures.
   */
  @Override public void bind(ButterKnife.Finder finder, ListViewRepostAdapter.CellFeedViewHolder target, Object source) {
    target.profilePhoto = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.profile_image,
        "field 'profilePhoto'"), R.id.profile_image, "field 'profilePhoto'");
    target.cv = (CardView) finder.castView((View) finder.findRequiredView(source, R.id.cv, "field 'cv'"), R.id.cv,
        "field 'cv'");
    target.username = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.username,
        "field 'username'"), R.id.username, "field 'username'");
    target.title = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.title, "field 'title'"),
        R.id.title, "field 'title'");
    target.body = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.body, "field 'body'"),
        R.id.body, "field 'body'");
    target.btnComments = (ImageButton) finder.castView((View) finder.findRequiredView(source, R.id.btnComments,
        "field 'btnComments'"), R.id.btnComments, "field 'btnComments'");
    target.btnLike = (ImageButton) finder.castView((View) finder.findRequiredView(source, R.id.btnLike,
        "field 'btnLike'"), R.id.btnLike, "field 'btnLike'");
    target.btnMore = (ImageButton) finder.castView((View) finder.findRequiredView(source, R.id.btnMore,
        "field 'btnMore'"), R.id.btnMore, "field 'btnMore'");
    // There is no castView here because the field is declared as a plain View, so any view with
    // this id fits.
    target.vBgLike = (View) finder.findRequiredView(source, R.id.vBgLike, "field 'vBgLike'");
    target.ivLike = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.ivLike, "field 'ivLike'"),
        R.id.ivLike, "field 'ivLike'");
    // Field names do not always match the ids: RootImage fills vImageRoot and top_feed fills
    // ivUserProfile, so search by id when tracing a layout change.
    target.vImageRoot = (FrameLayout) finder.castView((View) finder.findRequiredView(source, R.id.RootImage,
        "field 'vImageRoot'"), R.id.RootImage, "field 'vImageRoot'");
    target.ivUserProfile = (RelativeLayout) finder.castView((View) finder.findRequiredView(source, R.id.top_feed,
        "field 'ivUserProfile'"), R.id.top_feed, "field 'ivUserProfile'");
    target.relativeLayout = (RelativeLayout) finder.castView((View) finder.findRequiredView(source, R.id.RelativeLayout,
        "field 'relativeLayout'"), R.id.RelativeLayout, "field 'relativeLayout'");
    target.timeStamp = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.time_stamp,
        "field 'timeStamp'"), R.id.time_stamp, "field 'timeStamp'");
    target.linearLayoutInner = (LinearLayout) finder.castView((View) finder.findRequiredView(source,
        R.id.linearLayoutInner, "field 'linearLayoutInner'"), R.id.linearLayoutInner,
        "field 'linearLayoutInner'");
  }

  /**
   * Sets to null each of the fifteen fields that bind fills, so the holder no longer references
   * the views of the released row.
   */
  @Override public void unbind(ListViewRepostAdapter.CellFeedViewHolder target) {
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
