/*
 * Assigns the five views of a comment row into CommentsAdapter.ViewHolder and nulls them again on
 * unbind. Every lookup is required, so a row layout missing any of the ids fails during binding
 * with an error that names that field, instead of leaving the field null. castView then casts each
 * found view to the field's declared type.
 */
package io.mi.ra.kee.ui.adapter;

import android.view.View;

import butterknife.ButterKnife;

import io.mi.ra.kee.R;

public class CommentsAdapter$ViewHolder$$ViewBinder implements ButterKnife.ViewBinder<CommentsAdapter.ViewHolder> {

    @Override
    public void bind(ButterKnife.Finder finder, CommentsAdapter.ViewHolder holder, Object source) {
        holder.ivUserAvatar = finder.castView((View) finder.findRequiredView(source, R.id.ivUserAvatar,
                "field 'ivUserAvatar'"), R.id.ivUserAvatar, "field 'ivUserAvatar'");
        holder.tvComment = finder.castView((View) finder.findRequiredView(source, R.id.tvComment,
                "field 'tvComment'"), R.id.tvComment, "field 'tvComment'");
        holder.tvUserID = finder.castView((View) finder.findRequiredView(source, R.id.tvUserID,
                "field 'tvUserID'"), R.id.tvUserID, "field 'tvUserID'");
        holder.tvCommentID = finder.castView((View) finder.findRequiredView(source, R.id.tvCommentID,
                "field 'tvCommentID'"), R.id.tvCommentID, "field 'tvCommentID'");
        holder.tvTimestamp = finder.castView((View) finder.findRequiredView(source, R.id.tvTimestamp,
                "field 'tvTimestamp'"), R.id.tvTimestamp, "field 'tvTimestamp'");
    }

    @Override
    public void unbind(CommentsAdapter.ViewHolder holder) {
        // Clearing every reference that bind set means the holder no longer keeps the row's views.
        holder.ivUserAvatar = null;
        holder.tvComment = null;
        holder.tvUserID = null;
        holder.tvCommentID = null;
        holder.tvTimestamp = null;
    }

}
