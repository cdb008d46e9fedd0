/*
 * Feeds a RecyclerView with a list of comments preceded by one header row that holds a load-more
 * label and a progress bar. Position 0 is always the header (view type 0), and every later
 * position p shows comments.get(p - 1). The item count is the list size plus one, or zero while no
 * list has been set. onCreateViewHolder stores the newest header view in headerView, and
 * showProgress, showLoadMore and showNoMoreComments change that view directly, so they need a
 * header to have been created first. Comment rows slide and fade in through animateItem, and each
 * bind attaches a linker that opens a hashtag or profile screen when tagged text is tapped.
 */
package app.feed.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.HashTagActivity;
import io.mi.ra.kee.ui.activity.OtherUserProfile;
import io.mi.ra.kee.ui.helper.HashtagTextHelper;

import app.model.Comment;
import app.model.Placeholder;

import java.util.List;

public class CommentAdapter extends BaseListAdapter<RecyclerView.ViewHolder> {

    /**
     * Highest list index already animated. It starts at -1 so index 0 qualifies, and rows scrolled
     * back into view at a lower or equal index are not animated again.
     */
    private int lastAnimatedPosition = -1;
    /**
     * Set to true when any entrance animation ends. From then on animateItem does nothing until
     * setAnimated(false) is called.
     */
    private boolean animated = false;
    /**
     * When true, each row's start delay grows by 20 ms per index.
     */
    private boolean staggerEnabled = true;

    private List<Comment> comments;

    private CommentActionListener listener;
    private HashtagTextHelper textLinker;

    /**
     * headerView holds the last inflated header, and itemView holds the last row created of either
     * kind.
     */
    View headerView, itemView;

    private CommentViewHolder.CommentListener commentListener;

    /**
     * Assigned in onCreateViewHolder by casting context, so that context must be an Activity or
     * the cast throws.
     */
    Activity activity;
    /**
     * Starts as the constructor argument and is replaced by the parent's context each time a
     * comment row is created. Colour lookups and link clicks use whichever value is current.
     */
    private Context context;


    /**
     * comments stays null until setComments is called, so getItemCount reports 0 and no rows, not
     * even the header, are shown until then.
     */
    public CommentAdapter(Placeholder placeholder, CommentViewHolder.CommentListener commentListener, Context context) {
        this.commentListener = commentListener;
        this.context = context;
    }

    /**
     * Both taps call this listener without a null check, so setCommentActionListener must run
     * before the header or an avatar can be tapped.
     */
    public interface CommentActionListener {
        void onLoadMoreClick(View view);
        void onUsernameClick(View view, String username);
    }

    /**
     * Needs setComments to have run, because comments starts null. The comment is appended, an
     * insert is reported at the last list index, and then a full data-set change is reported, so
     * every visible row is rebound.
     */
    public void addComment(Comment comment) {
        comments.add(comment);
        getItemCount();
        notifyItemInserted(comments.size() - 1);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // One extra slot for the header: 3 comments give 4 items.
        return (comments != null) ? comments.size() + 1 : 0;
    }

    public void showNoMoreComments(){

        // Reads the label from the stored header view and throws if no header has been created
        // yet.
        final TextView loadMore = (TextView) headerView.findViewById(R.id.loadMore);
        loadMore.setText("No more comments");

    }

    /**
     * Takes an adapter position and subtracts the header slot, so position 1 removes
     * comments.get(0). No change is reported here, so the caller has to notify the RecyclerView.
     */
    public void removeComment(int position) {
        comments.remove(position-1);
    }

    private boolean isHeaderPosition(int position) {
        return position == 0;
    }

    /**
     * position here is the list index, meaning the adapter position minus one.
     */
    private void animateItem(View view, int position) {
        if(animated) return;

        // Animation only moves forward. For example, binding index 3 after index 5 keeps
        // lastAnimatedPosition at 5 and skips the effect. With stagger on, index 5 waits 100 ms
        // and then rises 100 px into place over 300 ms.
        if(position > lastAnimatedPosition) {
            lastAnimatedPosition = position;
            view.setTranslationY(100);
            view.setAlpha(0.f);
            view.animate()
                    .translationY(0)
                    .alpha(1.f)
                    .setStartDelay(staggerEnabled ? (position * 20) : 0)
                    .setInterpolator(new DecelerateInterpolator(2.f))
                    .setDuration(300)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Rows bound after this first completion are not animated.
                            animated = true;
                        }
                    })
                    .start();
        }
    }

    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    /**
     * Stores the caller's list itself, so later addComment and removeComment calls change that
     * same list. A null argument throws at comments.size() after the first notification.
     */
    public void setComments(List<Comment> comments) {
        this.comments = comments;
        notifyDataSetChanged();
        notifyItemRangeChanged(0, comments.size());
    }

    public void setStaggerEnabled(boolean staggerEnabled) {
        this.staggerEnabled = staggerEnabled;
    }

    public void setCommentActionListener(CommentActionListener listener) {
        this.listener = listener;
    }

    /**
     * Hides the header label and shows the progress bar. showLoadMore below reverses this, and
     * both read their views from headerView.
     */
    public void showProgress() {
        final TextView loadMore = (TextView)headerView.findViewById(R.id.loadMore);
        loadMore.setVisibility(View.GONE);
        final ProgressBar progressBar = (ProgressBar)headerView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
    }

    public void showLoadMore() {
        final TextView loadMore = (TextView)headerView.findViewById(R.id.loadMore);
        loadMore.setVisibility(View.VISIBLE);
        final ProgressBar progressBar = (ProgressBar)headerView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the header and type 1 is every comment. onCreateViewHolder switches on these
        // values.
        if (isHeaderPosition(position))
            return 0;
        else
            return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Recast on every creation from the current context, which may by now be the parent's
        // context set in the comment branch. The cast throws if that context is not an Activity.
        activity = (Activity) context;

        switch (viewType) {
            case 0:
                final View loadMore = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_header, parent, false);
                // Kept so the show methods can reach the label and progress bar later. If the
                // header is inflated again, the newest view replaces the old one.
                headerView = loadMore;
                final LoadMoreHolder loadMoreHolder = new LoadMoreHolder(loadMore, context);
                setupLoadMoreClick(loadMore, loadMoreHolder);
                itemView = headerView;
                return loadMoreHolder;
            default:
                final View commentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comment, parent, false);
                context = parent.getContext();
                // itemView is replaced each time a comment row is created. The profile transition
                // below measures the tapped row's own view instead.
                itemView = commentView;
                // The holder gets the row click listener, and the avatar tap is wired separately
                // to the action listener.
                final CommentViewHolder commentViewHolder = new CommentViewHolder(commentView, commentListener);
                setupAvatarClick(commentView, commentViewHolder);
                return commentViewHolder;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        if(viewHolder instanceof LoadMoreHolder) {
            // Nothing to do here...
        } else if(viewHolder instanceof CommentViewHolder) {
            // Passes the list index, so the first comment is index 0 for animation order and
            // stagger delay.
            animateItem(viewHolder.itemView, position-1);

            final CommentViewHolder holder = (CommentViewHolder) viewHolder;
            final Comment comment = comments.get(position - 1);
            // The author name is only HTML-unescaped. The body is Java-unescaped and then
            // HTML-unescaped, and the two are joined with one space, so "user1" and "hi" become
            // "user1 hi".
            String username = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(comment.getAuthor().getName());
            String body = comment.getTitle();
            holder.commentText.setText(username + " " + org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(org.apache.commons.lang3.StringEscapeUtils.unescapeJava(body)));
            holder.userIdText.setText(Html.fromHtml(String.valueOf(comment.getAuthor().getUserId())));
            holder.commentIdText.setText(Html.fromHtml(String.valueOf(comment.getCount())));
            holder.timestampText.setText(Html.fromHtml(String.valueOf(comment.getSubtitle())));


            // The author's getEmail value is loaded as the avatar image. The placeholder shows
            // while loading and on error, and fit plus centerCrop size the image to the ImageView.
            final RequestCreator request = Picasso.get().load(comment.getAuthor().getEmail());
            request.placeholder(R.mipmap.placeholder);
            request.error(R.mipmap.placeholder);
            request.fit();
            request.centerCrop();
            request.into(holder.avatar);

            // A new linker is built on every bind, and it captures the current context and activity
            // fields and the bound holder.
            textLinker = HashtagTextHelper.Linker.create(
                    context.getResources().getColor(R.color.text_color_highlight),
                    new HashtagTextHelper.LinkClickListener() {
                        @Override
                        public void onLinkClick(String clickedText) {
                            // The first character picks the target. '#' opens the hashtag screen
                            // with every '#' removed; any other text opens the profile screen with
                            // every '@' removed.
                            if(clickedText.substring(0,1).equals("#")){
                                Intent i1 = new Intent(context, HashTagActivity.class);
                                i1.putExtra("hashtag", clickedText.replace("#", ""));
                                context.startActivity(i1);
                            }
                            else if (clickedText != null)
                            {
                                int[] startingLocation = new int[2];
                                holder.itemView.getLocationOnScreen(startingLocation);
                                // Start point: x is the horizontal centre of the tapped row on
                                // screen, y is its top edge.
                                startingLocation[0] += holder.itemView.getWidth()/2;

                                // overridePendingTransition(0, 0) right after the start turns off
                                // the default activity transition.
                                OtherUserProfile.start(startingLocation, activity, clickedText.replace("@", ""));
                                activity.overridePendingTransition(0, 0);

                            }
                        }
                    },
                    context.getResources().getColor(R.color.text_color_link),
                    '_', '.');

            // Applies the link colours and click handling to the comment text view.
            textLinker.into(holder.commentText);



        }
    }

    private void setupAvatarClick(View view, final CommentViewHolder holder) {
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Converts the holder's current adapter position back to a list index and passes
                // the author's name along with the row view.
                listener.onUsernameClick(view, comments.get(holder.getAdapterPosition()-1).getAuthor().getName());

            }
        });
    }

    private void setupLoadMoreClick(View view, final LoadMoreHolder holder) {
        holder.loadMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Passes the whole header view to the host, not the tapped label.
                listener.onLoadMoreClick(view);
            }
        });
    }


    /**
     * Holds one comment row and forwards taps and long-presses to CommentListener with the current
     * adapter position, which counts the header slot.
     */
    public static class CommentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public interface CommentListener {
            void onCommentClick(int position);
            boolean onCommentLongClick(View view, int position);
        }

        private CommentViewHolder.CommentListener listener;

        ImageView avatar;
        TextView commentText, userIdText,  commentIdText, timestampText;


        public CommentViewHolder(View itemView, CommentViewHolder.CommentListener listener) {
            super(itemView);
            avatar = (ImageView)itemView.findViewById(R.id.ivUserAvatar);
            commentText = (TextView)itemView.findViewById(R.id.tvComment);
            userIdText = (TextView)itemView.findViewById(R.id.tvUserID);
            commentIdText = (TextView)itemView.findViewById(R.id.tvCommentID);
            timestampText = (TextView)itemView.findViewById(R.id.tvTimestamp);
            this.listener = listener;
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            // Long-presses on the text are forwarded with the row view, not the text view, so the
            // host receives the same view as for a long-press on the row.
            commentText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return listener.onCommentLongClick(itemView, getAdapterPosition());
                }
            });

        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onCommentClick(getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View view) {
            if (listener != null) {
                // These flags are not restored on bind, so a recycled holder keeps the text
                // non-clickable.
                commentText.setClickable(false);
                commentText.setLongClickable(false);
                return listener.onCommentLongClick(view, getAdapterPosition());
            }
            return false;
        }

    }

    /**
     * Header holder that keeps only the load-more label so the adapter can attach its click
     * handler.
     */
    class LoadMoreHolder extends RecyclerView.ViewHolder {

        public LoadMoreHolder(View itemView, Context context) {
            super(itemView);
            loadMoreButton = (TextView)itemView.findViewById(R.id.loadMore);
        }

        TextView loadMoreButton;
    }
}
