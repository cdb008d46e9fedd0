/*
 * Fills the view fields of a feed cell holder from its item layout and clears them again,
 * following ButterKnife's ViewBinder contract. The interface's untyped bind and unbind cast their
 * Object argument to the holder type and hand off to the typed versions, which do the work.
 * Binding finds each id under the source view, checks the view's type and assigns the field, and
 * unbinding sets the same fourteen fields back to null.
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

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.ViewBinder;

import io.mi.ra.kee.R;

public class FeedAdapterUserPost$CellFeedViewHolder$$ViewBinder implements ViewBinder {
  public FeedAdapterUserPost$CellFeedViewHolder$$ViewBinder() {
    super();
  }
  /**
   * Each lookup goes through findRequiredView, which fails with an error quoting the field
   * description when the id is absent under the source, and then castView, which fails when the
   * found view is not of the field's type. Every id must therefore exist in the inflated layout,
   * and the first missing one stops binding with the earlier fields already set.
   */
  public void bind(final Finder finder, final FeedAdapterUserPost.CellFeedViewHolder target, Object source) {
    ImageView view;
    view = (ImageView)((ImageView)finder.castView(finder.findRequiredView(source, R.id.profile_image, "field 'profilePhoto'"), R.id.profile_image, "field 'profilePhoto'"));
    target.profilePhoto = view;
    CardView view1;
    view1 = (CardView)((CardView)finder.castView(finder.findRequiredView(source, R.id.cv, "field 'cv'"), R.id.cv, "field 'cv'"));
    target.cv = view1;
    TextView view2;
    view2 = (TextView)((TextView)finder.castView(finder.findRequiredView(source, R.id.username, "field 'username'"), R.id.username, "field 'username'"));
    target.username = view2;
    TextView view3;
    view3 = (TextView)((TextView)finder.castView(finder.findRequiredView(source, R.id.title, "field 'title'"), R.id.title, "field 'title'"));
    target.title = view3;
    TextView view4;
    view4 = (TextView)((TextView)finder.castView(finder.findRequiredView(source, R.id.body, "field 'body'"), R.id.body, "field 'body'"));
    target.body = view4;
    ImageButton view5;
    view5 = (ImageButton)((ImageButton)finder.castView(finder.findRequiredView(source, R.id.btnComments, "field 'btnComments'"), R.id.btnComments, "field 'btnComments'"));
    target.btnComments = view5;
    ImageButton view6;
    view6 = (ImageButton)((ImageButton)finder.castView(finder.findRequiredView(source, R.id.btnLike, "field 'btnLike'"), R.id.btnLike, "field 'btnLike'"));
    target.btnLike = view6;
    ImageButton view7;
    view7 = (ImageButton)((ImageButton)finder.castView(finder.findRequiredView(source, R.id.btnMore, "field 'btnMore'"), R.id.btnMore, "field 'btnMore'"));
    target.btnMore = view7;
    // A plain View field needs no type check, so the castView step is left out for this one.
    target.vBgLike = (View) finder.findRequiredView(source, R.id.vBgLike, "field 'vBgLike'");
    ImageView view8;
    view8 = (ImageView)((ImageView)finder.castView(finder.findRequiredView(source, R.id.ivLike, "field 'ivLike'"), R.id.ivLike, "field 'ivLike'"));
    target.ivLike = view8;
    FrameLayout view9;
    view9 = (FrameLayout)((FrameLayout)finder.castView(finder.findRequiredView(source, R.id.vImageRoot, "field 'vImageRoot'"), R.id.vImageRoot, "field 'vImageRoot'"));
    target.vImageRoot = view9;
    RelativeLayout view10;
    // The top_feed id is stored in the field named ivUserProfile, and the description string
    // follows the field name rather than the id.
    view10 = (RelativeLayout)((RelativeLayout)finder.castView(finder.findRequiredView(source, R.id.top_feed, "field 'ivUserProfile'"), R.id.top_feed, "field 'ivUserProfile'"));
    target.ivUserProfile = view10;
    LinearLayout view11;
    view11 = (LinearLayout)((LinearLayout)finder.castView(finder.findRequiredView(source, R.id.linearLayoutInner, "field 'linearLayoutInner'"), R.id.linearLayoutInner, "field 'linearLayoutInner'"));
    target.linearLayoutInner = view11;
    TextView view12;
    view12 = (TextView)((TextView)finder.castView(finder.findRequiredView(source, R.id.time_stamp, "field 'timeStamp'"), R.id.time_stamp, "field 'timeStamp'"));
    target.timeStamp = view12;
  }
  /**
   * Nulling these fields drops the holder's references to the bound views; fields the holder sets
   * outside this binder are left as they are.
   */
  public void unbind(FeedAdapterUserPost.CellFeedViewHolder target) {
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
    target.linearLayoutInner = null;
    target.timeStamp = null;
  }
  /**
   * Untyped entry point the interface requires; a target of any other class throws
   * ClassCastException at the cast.
   */
  public void bind(Finder finder, Object target, Object source) {
      bind(finder, (FeedAdapterUserPost.CellFeedViewHolder) target, source);
  }
  /**
   * Same cast-and-delegate as the untyped bind, so it also throws ClassCastException for any other
   * target class.
   */
  public void unbind(Object target) {
      unbind((FeedAdapterUserPost.CellFeedViewHolder) target);
  }
}
