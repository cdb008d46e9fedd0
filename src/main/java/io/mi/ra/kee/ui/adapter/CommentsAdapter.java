/*
 * RecyclerView adapter for a post's comments. Position 0 is a header row with a load-more text and
 * a progress bar, and positions 1..n show comments[position - 1]. Nothing is shown until
 * setComments supplies a list. Each comment row shows the HTML-unescaped username and text, loads
 * the avatar with Picasso, highlights mentions and slides in once per position, optionally with a
 * staggered delay. The header methods reach into headerView, so they need the header row to have
 * been created first.
 */
package io.mi.ra.kee.ui.adapter;

import android.app.Activity;
import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.helper.HighlightLinkHelper;
import io.mi.ra.kee.ui.helper.HighlightSpanBuilder;
import io.mi.ra.kee.ui.model.Comment;
import io.mi.ra.kee.ui.model.PostDetails;

import java.util.List;

public class CommentsAdapter extends RecyclerAdapter {
    /**
     * Passed to every comment ViewHolder for row clicks and long clicks.
     */
    private CommentClickListener3 clickListener;
    PostDetails model;
    Context context;
    Activity activity;
    /**
     * Most recently inflated header. showLoading, hideLoading and showNoMoreComments need it to be
     * non-null.
     */
    View headerView;
    /**
     * Overwritten by every onCreateViewHolder call, so it refers only to the last row inflated.
     */
    View itemView;
    List comments;
    CommentsListener listener;
    private HighlightLinkHelper linkifier;
    private int itemsPendingAnimation;
    /**
     * Starting at -1 lets comment index 0 animate the first time it is bound.
     */
    private int lastAnimatedPosition = -1;
    boolean animationsLocked = false;
    private boolean delayEnterAnimation = true;

    public CommentsAdapter(PostDetails feedItem, CommentClickListener3 clickListener,Context context) {
        this.clickListener = clickListener;
        this.model = feedItem;
        this.context = context;
    }

    @Override
    public int getItemViewType(int position) {
        // View type 0 is the header and 1 is a comment row.
        return isHeaderPosition(position) ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        // The context given to the constructor must be an Activity, or this cast throws
        // ClassCastException.
        activity = (Activity)context;
        switch (viewType) {
            case 0:
                View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_header, parent, false);
                this.headerView = headerView;
                HeaderViewHolder headerViewHolder = new HeaderViewHolder(this,headerView,context);
                vh = headerViewHolder;

                bindHeaderClick(headerView, headerViewHolder);
                this.itemView = headerView;
                break;

            case 1:
                View feedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comment, parent, false);
                this.context = parent.getContext();
                this.itemView = feedView;
                ViewHolder commentsViewHolder = new ViewHolder(feedView,clickListener);
                vh = commentsViewHolder;
                bindAvatarClick(feedView, commentsViewHolder);
                break;

            default:
                feedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comment, parent, false);
                this.context = parent.getContext();
                this.itemView = feedView;
                commentsViewHolder = new ViewHolder(feedView,clickListener);
                vh = commentsViewHolder;
                bindAvatarClick(feedView, commentsViewHolder);
                break;
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {

        switch (viewHolder.getItemViewType()) {
            case 0:
                // The header needs no per-bind data; its state changes through showLoading,
                // hideLoading and showNoMoreComments.
                HeaderViewHolder headerHolder = (HeaderViewHolder) viewHolder;

                break;
            case 1:
                // Subtracts the header slot: adapter position 1 is comment index 0, which also
                // gets a stagger delay of 0.
                animateItem(viewHolder.itemView, position - 1);
                ViewHolder holder = (ViewHolder) viewHolder;
                Comment comment = (Comment)comments.get(position-1);
                // Username and comment text are joined with a space after each is HTML-unescaped,
                // so the username is the first word of the displayed text.
                holder.tvComment.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(comment.getUser().getUsername()) + " " + org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(comment.getText()));
                holder.tvUserID.setText(Html.fromHtml(String.valueOf(comment.getUser().getUserId())));
                holder.tvCommentID.setText(Html.fromHtml(String.valueOf(comment.getId())));
                holder.tvTimestamp.setText(Html.fromHtml(String.valueOf(comment.getTimestamp())));
                // The same placeholder appears while loading and when loading fails. fit() scales
                // the image to the measured size of the avatar view.
                com.squareup.picasso.Picasso.get().load(comment.getUser().getAvatarUrl()).placeholder(R.mipmap.placeholder).error(R.mipmap.placeholder).fit().centerCrop().into((holder).ivUserAvatar);
                // highlight tags in the comment text
                linkifier = HighlightSpanBuilder.create(context.getResources().getColor(R.color.text_color_highlight), new MentionClickListener(this), context.getResources().getColor(R.color.text_color_link), '_', '.');
                linkifier.handle(holder.tvComment);

                break;
        }
    }

    @Override
    public int getItemCount() {
        // Adds one for the header. For example, 3 comments give 4 items. When comments is null the
        // count is 0, so the header row is not shown either.
        return comments != null ? comments.size() + 1 : 0;
    }


    public static class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener,View.OnLongClickListener {
        private static final String TAG = ViewHolder.class.getSimpleName();
        private CommentClickListener3 clickListener;
        @Bind(R.id.ivUserAvatar)
        ImageView ivUserAvatar;

        @Bind(R.id.tvComment)
        TextView tvComment;

        @Bind(R.id.tvUserID)
        TextView tvUserID;

        @Bind(R.id.tvCommentID)
        TextView tvCommentID;
        @Bind(R.id.tvTimestamp)
        TextView tvTimestamp;

        /**
         * ButterKnife.bind fills the annotated fields, which must happen before tvComment gets its
         * listener.
         */
        public ViewHolder(View v, CommentClickListener3 clickListener) {
            super(v);
            ButterKnife.bind(this, v);
            this.clickListener = clickListener;
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
            tvComment.setOnLongClickListener(new CommentLongClickListener(this, clickListener, v));
        }

        @Override
        public void onClick(View v) {
            // The position includes the header, so it is one above the comment's list index. It
            // can be -1 when the holder is no longer bound.
            if (clickListener != null) clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            boolean handled = false;
            if (clickListener != null) {
                // Turns off click and long-click on the comment text once a long-click reaches the
                // listener. Nothing in this class turns them back on.
                tvComment.setClickable(false);
                tvComment.setLongClickable(false);
                handled = clickListener.onItemLongClick(v, getAdapterPosition());
            }
            return handled;
        }

    }



    private void bindAvatarClick(final View feedView,final ViewHolder holder) {
        holder.ivUserAvatar.setOnClickListener(new AvatarClickListener(this,feedView,holder));
    }

    private void bindHeaderClick(final View feedView,final HeaderViewHolder holder) {
        // Only the header's loadMore view gets a click handler.
        holder.loadMore.setOnClickListener(new HeaderClickListener(this,feedView));
    }

    private boolean isHeaderPosition(final int position) {
        return position == 0;
    }
    public void showNoMoreComments()
    {
        ((TextView)headerView.findViewById(R.id.loadMore)).setText("No more comments");
    }
    /**
     * Takes an adapter position and subtracts the header slot: position 2 removes comments[1]. No
     * change notification is sent here.
     */
    public void removeComment(int position)
    {
        comments.remove(position-1);
    }

    public void setListener2(CommentsListener listener)
    {
        this.listener=listener;
    }
    /**
     * Appends to the end of the list. The final notifyDataSetChanged rebinds every row.
     */
    public void addComment(Comment comment) {
        comments.add( comment);
        getItemCount();
        notifyItemInserted(comments.size()-1);
        notifyDataSetChanged();
    }

	/**
	 * Keeps the caller's list by reference, so addComment and removeComment change that same list.
	 */
	public void setComments(List comments) {
		this.comments = comments;
        notifyDataSetChanged();
        notifyItemRangeChanged(0,comments.size());
		
	}

    /**
     * Receives the comment index, not the adapter position. For example, index 4 with staggering
     * on starts 100 px lower and fully transparent, waits 80 ms, then eases into place over 300
     * ms. An index at or below lastAnimatedPosition is skipped, so scrolling back does not replay
     * the animation.
     */
    private void animateItem(View view, int position) {
        // If the item at "position" was already animated or if animations are locked, skip animating and return
        if (animationsLocked || position <= lastAnimatedPosition) {
            return;
        }

        lastAnimatedPosition = position;
        view.setTranslationY(100);
        view.setAlpha(0.f);
        view.animate()
                .translationY(0)
                .alpha(1.f)
                .setStartDelay(delayEnterAnimation ? 20 * (position) : 0)
                .setInterpolator(new DecelerateInterpolator(2.f))
                .setDuration(300)
                .setListener(new AnimationEndListener(this))
                .start();
    }
    public void setAnimationsLocked(boolean animationsLocked) {
        this.animationsLocked = animationsLocked;
    }

    /**
     * Swaps the load-more text for the progress bar; hideLoading does the reverse.
     */
    public void showLoading()
    {
        ((TextView)headerView.findViewById(R.id.loadMore)).setVisibility(View.GONE);
        ((ProgressBar)headerView.findViewById(R.id.progressBar)).setVisibility(View.VISIBLE);
    }

    public void setStaggerEnabled(boolean flag)
    {
        this.delayEnterAnimation=flag;
    }
    public void hideLoading() {
        ((TextView)headerView.findViewById(R.id.loadMore)).setVisibility(View.VISIBLE);
        ((ProgressBar)headerView.findViewById(R.id.progressBar)).setVisibility(View.GONE);
    }
}
