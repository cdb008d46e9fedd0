/*
 * Shows a comment thread as a header row at adapter position 0 followed by one row per
 * Conversation, so adapter position p maps to comments index p - 1. The header's load-more view
 * and each row's avatar report to a CommentActionListener, while whole-row clicks and long-presses
 * go to a CommentViewHolder.CommentClickListener. Binding a comment row fills its text fields,
 * loads the owner's avatar with Picasso, and attaches a fresh BoldHashTagHelper linkifier. That
 * linkifier opens HashTagActivity for tags starting with '#' and a user profile for any other tag.
 * setComments must be called before any row appears, and rows slide in with a one-time entry
 * animation.
 */
package io.mi.ra.kee.ui.testAndDelete;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.HashTagActivity;
import io.mi.ra.kee.ui.activity.OtherUserProfile;
import io.mi.ra.kee.ui.adapter.SelectableAdapter;
import io.mi.ra.kee.ui.helper.BoldHashTagHelper;
import io.mi.ra.kee.ui.model.Conversation;
import io.mi.ra.kee.ui.model.Stub;

import java.util.List;

public class CommentAdapter extends SelectableAdapter<RecyclerView.ViewHolder> {

    /**
     * Holds the most recently inflated row and is overwritten by every onCreateViewHolder call, so
     * it only refers to the latest row created.
     */
    View itemView;
    View headerView;
    /**
     * Stays null until setComments is called, and while it is null getItemCount returns 0, so not
     * even the header is shown.
     */
    private List<Conversation> comments;
    Stub post;

    /**
     * Assigned in onCreateViewHolder by casting context, so the context given to the constructor
     * must be an Activity or that cast throws ClassCastException.
     */
    Activity activity;

    /**
     * Must be set through setCommentActionListener before the header or an avatar is tapped,
     * because both click handlers call it directly.
     */
    private CommentActionListener listener;

    private int initialPosition = 0;
    /**
     * Highest comment index animated so far, where -1 means none, so index 0 is the first to
     * animate.
     */
    private int lastAnimatedPosition = -1;
    /**
     * Becomes true when the first entry animation ends, and from then on animateItem does nothing
     * until setAnimationDone(false) is called.
     */
    private boolean animationDone = false;

    private boolean staggerEnabled = true;

    private CommentViewHolder.CommentClickListener commentClickListener;
    /**
     * Replaced on every bind of a comment row, so it only refers to the last row bound.
     */
    private BoldHashTagHelper linkifier;

    private Context context;


    /**
     * Leaves comments null, so the list stays empty until setComments runs.
     */
    public CommentAdapter(Stub post, CommentViewHolder.CommentClickListener commentClickListener, Context context) {
        this.commentClickListener = commentClickListener;
        this.post = post;
        this.context = context;
    }

    /**
     * Animates only indexes above lastAnimatedPosition, so scrolling back does not replay a row.
     * With stagger on, index 5 waits 5 * 20 = 100 ms, then rises from a 100 px offset and fades in
     * over 300 ms. The first animation to finish sets animationDone and stops all later ones.
     */
    private void animateItem(View item, int position){
        if(animationDone)
            return;

        if(position > lastAnimatedPosition){

            lastAnimatedPosition = position;
            item.setTranslationY(100f);

            item.setAlpha(0F);
            item.animate()
                    .translationY(0f)
                    .alpha(1f)
                    .setStartDelay(staggerEnabled ? position * 20 : 0)
                    .setInterpolator(new DecelerateInterpolator(2.f))
                    .setDuration(300)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            animationDone = true;
                        }
                    })
                    .start();
        }
    }

    /**
     * Passes the header view captured at creation, not the clicked view, to onLoadMoreClick.
     */
    private void bindLoadMoreClick(final View itemView, LoadMoreViewHolder loadMoreViewHolder) {
        loadMoreViewHolder.loadMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onLoadMoreClick(itemView);
            }
        });
    }

    /**
     * Reads the position at click time and subtracts 1 for the header, so a tap at adapter
     * position 3 reports the owner of comments.get(2).
     */
    private void bindLoadMoreClick1(final View itemView,  final CommentViewHolder loadMoreViewHolder) {
        loadMoreViewHolder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onUserClick(itemView, comments.get(loadMoreViewHolder.getAdapterPosition() - 1).getOwner().getUsername());
            }
        });
    }

    /**
     * Appends to the list handed to setComments, which must already have been called with a list
     * that accepts add. The full notifyDataSetChanged then refreshes every row, header included.
     */
    public void addComment(Conversation comment){
        comments.add(comment);
        getItemCount();
        notifyItemInserted(comments.size() - 1);
        notifyDataSetChanged();
    }

    public void setCommentActionListener(CommentActionListener listener) {
        this.listener = listener;
    }

    /**
     * Keeps the caller's list object itself, so later addComment calls append to that same list.
     */
    public void setComments(List<Conversation> comments) {
        this.comments = comments;
        notifyDataSetChanged();

        notifyItemRangeChanged(0, comments.size());
    }

    /**
     * Passing false re-enables the entry animation, but lastAnimatedPosition is not reset, so only
     * indexes above it animate again.
     */
    public  void setAnimationDone(boolean state){
        animationDone = state;
    }

    public void setStaggerEnabled(boolean staggerEnabled) {
        this.staggerEnabled = staggerEnabled;
    }

    @Override
    public int getItemCount() {
        // Adds one for the header: 4 comments give 5 items, an empty list gives 1 (the header
        // alone), and null gives 0.
        return comments != null ? comments.size() + 1 : 0;
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeaderPosition(position)) {
            return TYPE_HEADER;
        }

        return TYPE_ITEM;
    }

    private boolean isHeaderPosition(int position) {
        return position == 0;
    }

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        // The header has nothing to bind, because its click handler was wired when it was created.
        if(viewHolder instanceof LoadMoreViewHolder){
            LoadMoreViewHolder loadMoreViewHolder = (LoadMoreViewHolder) viewHolder;

        }else if (viewHolder instanceof CommentViewHolder) {
            final View itemView = viewHolder.itemView;
            // Converts the adapter position to a comment index, so adapter position 1 becomes
            // index 0.
            int pos = position - 1;

            animateItem(itemView, pos);

            CommentViewHolder commentViewHolder = (CommentViewHolder) viewHolder;

            Conversation conversation = comments.get(pos);
            // Shown as the owner's user name, a space, then the body.
            commentViewHolder.comment.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(conversation.getOwner().getUsername()) + " " + org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(conversation.getBody()));
            // Restores long-click on the comment text, which CommentViewHolder.onLongClick
            // switches off, so a recycled holder gets it back.
            commentViewHolder.comment.setLongClickable(true);

            // These three fields receive the owner's auth token, the comment id and the timestamp,
            // each turned into text and passed through Html.fromHtml.
            commentViewHolder.userId.setText(Html.fromHtml(String.valueOf(conversation.getOwner().getAuthToken())));
            commentViewHolder.commentId.setText(Html.fromHtml(String.valueOf(conversation.getCommentId())));
            commentViewHolder.timestamp.setText(Html.fromHtml(String.valueOf(conversation.getTimestamp())));

            // Fits and center-crops the owner's photo into the avatar, showing the placeholder
            // both while it loads and if the load fails.
            Picasso.get()
                    .load(conversation.getOwner().getPhoto())
                    .placeholder(R.mipmap.placeholder)
                    .error(R.mipmap.placeholder)
                    .fit()
                    .centerCrop()
                    .into(commentViewHolder.avatar);

            linkifier = BoldHashTagHelper.LinkifierFactory.create(context.getResources().getColor(R.color.text_color_highlight), new BoldHashTagHelper.LinkCallback() {
                @Override
                public void onHashTagClicked(String hashTag) {
                    // A tag starting with '#' opens HashTagActivity with every '#' removed, so
                    // "#art" becomes "art". Any other tag is treated as a user: every '@' is
                    // removed and the profile opens from the row's horizontal center.
                    if(hashTag.substring(0,1).equals("#")) {
                        // if it is a hashTag then start its activity
                        Intent intent = new Intent(context, HashTagActivity.class);

                        intent.putExtra("hashtag", hashTag.replace("#", ""));
                        context.startActivity(intent);

                    }else if(hashTag != null){
                        // The x coordinate is moved to the row's middle, so a row at screen x = 40
                        // that is 600 px wide gives x = 340.
                        int[] screenPosition = new int[2];
                        // Uses the row that was bound here.
                        itemView.getLocationOnScreen(screenPosition);
                        screenPosition[0] += itemView.getWidth() / 2;
                        OtherUserProfile.openProfile(screenPosition, activity, hashTag.replace("@", ""));
                        // Passing 0 for both animations turns off the default window transition,
                        // leaving OtherUserProfile's own reveal from screenPosition.
                        activity.overridePendingTransition(0, 0);
                    }
                }
            },

            context.getResources().getColor(R.color.text_color_link), '_', '.');
            // Attach the linkifier to the comment TextView
            linkifier.attachTo(commentViewHolder.comment);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null only in the header case, which returns before the avatar binding below.
        CommentViewHolder vh = null;
        activity = (Activity)context;
        switch (viewType) {
            case TYPE_HEADER:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_header_chat_ai, parent, false);
                // Keeps a separate reference to the header, because itemView is overwritten by
                // later row creations.
                headerView = itemView;
                LoadMoreViewHolder loadMoreVH = new LoadMoreViewHolder(itemView, context);
                bindLoadMoreClick(itemView, loadMoreVH);
                return loadMoreVH;
            case TYPE_ITEM:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_comment, parent, false);
                // Replaces the constructor's context with the parent's context, which later binds
                // use for colors and for starting activities.
                context = parent.getContext();
                vh = new CommentViewHolder(itemView, commentClickListener);
                break;
            default:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_comment, parent, false);
                context = parent.getContext();
                vh = new CommentViewHolder(itemView, commentClickListener);
                break;
        }
        // Reached only by comment rows, because the header case returned earlier.
        bindLoadMoreClick1(itemView,vh);
        return vh;
    }

    /**
     * Whole-row clicks and long-presses report the adapter position, which counts the header, so
     * the first comment arrives as 1.
     */
    public static class CommentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private static final String TAG = "a$c";

        ImageView avatar;

        TextView comment;

        TextView userId;

        TextView commentId;

        TextView timestamp;

        private CommentClickListener clickListener;

        public CommentViewHolder(View itemView, CommentClickListener listener) {
            super(itemView);

            avatar = (ImageView) itemView.findViewById(R.id.ivUserAvatar);
            comment = (TextView) itemView.findViewById(R.id.tvComment);
            userId = (TextView) itemView.findViewById(R.id.tvUserID);
            commentId = (TextView) itemView.findViewById(R.id.tvCommentID);
            timestamp = (TextView) itemView.findViewById(R.id.tvTimestamp);

            clickListener = listener;

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

            // A long-press on the text goes straight to the constructor's listener and passes the
            // row view. It skips the null check and the disabling step in onLongClick.
            comment.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return listener.onItemLongClick(itemView, getAdapterPosition());
                }
            });
        }

        @Override
        public void onClick(View v) {
            if(clickListener != null){
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Disables click and long-click on the comment text before delegating. Binding
            // re-enables long-click for this holder.
            if(clickListener != null){
                comment.setClickable(false);
                comment.setLongClickable(false);
                return clickListener.onItemLongClick(v, getAdapterPosition());
            }
            return false;
        }

        public interface CommentClickListener{
            public void onItemClick(int position);
            public boolean onItemLongClick(View view, int position);
        }
    }

    /**
     * Inner class, tied to an adapter instance. The context argument is accepted but not kept.
     */
    class LoadMoreViewHolder extends RecyclerView.ViewHolder {

        TextView loadMoreView;

        public LoadMoreViewHolder(View itemView, Context context) {
            super(itemView);
            loadMoreView = (TextView) itemView.findViewById(R.id.loadMore);

        }
    }

    /**
     * Receives the header view for load-more taps, and the tapped row plus the owner's username
     * for avatar taps.
     */
    public interface CommentActionListener{
        void onLoadMoreClick(View view);

        void onUserClick(View anchor, String userId);
    }
}
