package io.mi.ra.kee.ui.adapter;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import io.mi.ra.kee.R;

public class NotificationAdapter$ViewHolder$$ViewBinder implements ButterKnife.ViewBinder<NotificationAdapter.ViewHolder> {
  @Override public void bind(ButterKnife.Finder finder, NotificationAdapter.ViewHolder target, Object source) {
    target.ivUserAvatar = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.ivUserAvatar,
        "field 'ivUserAvatar'"), R.id.ivUserAvatar, "field 'ivUserAvatar'");
    target.tvNotification = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.tvNotification,
        "field 'tvNotification'"), R.id.tvNotification, "field 'tvNotification'");
    target.tvPostID = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.tvPostID,
        "field 'tvPostID'"), R.id.tvPostID, "field 'tvPostID'");
    target.tvTag = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.tvTag, "field 'tvTag'"),
        R.id.tvTag, "field 'tvTag'");
    target.tvID = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.tvID, "field 'tvID'"),
        R.id.tvID, "field 'tvID'");
    target.tvTimestamp = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.tvTimestamp,
        "field 'tvTimestamp'"), R.id.tvTimestamp, "field 'tvTimestamp'");
    // The open_post id maps to the field openPost, so the two names differ.
    target.openPost = (ImageButton) finder.castView((View) finder.findRequiredView(source, R.id.open_post,
        "field 'openPost'"), R.id.open_post, "field 'openPost'");
  }

  /**
   * Clears the same seven fields that bind sets, releasing the view references.
   */
  @Override public void unbind(NotificationAdapter.ViewHolder target) {
    target.ivUserAvatar = null;
    target.tvNotification = null;
    target.tvPostID = null;
    target.tvTag = null;
    target.tvID = null;
    target.tvTimestamp = null;
    target.openPost = null;
  }
}
