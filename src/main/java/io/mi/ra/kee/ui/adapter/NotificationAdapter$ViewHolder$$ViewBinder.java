/*
 * Copies the seven views of a notification row into fields of
 * NotificationAdapter.NotificationHolder, and nulls them again on unbind. The quoted text passed
 * with each lookup labels failures with names that follow the view ids rather than the field
 * names, such as ivUserAvatar for the field avatar.
 */
package io.mi.ra.kee.ui.adapter;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import io.mi.ra.kee.R;

public class NotificationAdapter$ViewHolder$$ViewBinder implements ButterKnife.ViewBinder<NotificationAdapter.NotificationHolder> {
  /**
   * Each id must exist in the row and hold a view of the field's type, or the finder fails for
   * that field.
   */
  @Override public void bind(ButterKnife.Finder finder, NotificationAdapter.NotificationHolder target, Object source) {
    target.avatar = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.ivUserAvatar,
        "field 'ivUserAvatar'"), R.id.ivUserAvatar, "field 'ivUserAvatar'");
    target.notificationText = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.tvNotification,
        "field 'tvNotification'"), R.id.tvNotification, "field 'tvNotification'");
    target.postIdText = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.tvPostID,
        "field 'tvPostID'"), R.id.tvPostID, "field 'tvPostID'");
    target.tagText = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.tvTag, "field 'tvTag'"),
        R.id.tvTag, "field 'tvTag'");
    target.idText = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.tvID, "field 'tvID'"),
        R.id.tvID, "field 'tvID'");
    target.timestampText = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.tvTimestamp,
        "field 'tvTimestamp'"), R.id.tvTimestamp, "field 'tvTimestamp'");
    // The open_post id maps to the field openPostButton, so the two names differ.
    target.openPostButton = (ImageButton) finder.castView((View) finder.findRequiredView(source, R.id.open_post,
        "field 'openPost'"), R.id.open_post, "field 'openPost'");
  }

  /**
   * Clears the same seven fields that bind sets, dropping the holder's references to the row's
   * views.
   */
  @Override public void unbind(NotificationAdapter.NotificationHolder target) {
    target.avatar = null;
    target.notificationText = null;
    target.postIdText = null;
    target.tagText = null;
    target.idText = null;
    target.timestampText = null;
    target.openPostButton = null;
  }
}
