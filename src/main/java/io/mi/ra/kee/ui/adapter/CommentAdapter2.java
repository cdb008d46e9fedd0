/*
 * Shows a list of comments below one header row at adapter position 0, so comment i of the list
 * sits at position i + 1. The header row holds a load-more text and a progress bar. Its view is
 * kept in headerView so that showProgress, showLoadMore and showNoMoreComments can change it
 * later. Binding a comment row fills its text views, loads the avatar with Picasso, runs a
 * one-time entry animation and attaches a linker to the text: a tapped hashtag opens
 * HashTagActivity and any other tapped link opens a profile. Taps on the load-more text and on
 * avatars go to the CommentActionListener, which must be set first because it is called without a
 * null check. Row clicks and long presses go to the CommentItemListener.
 */
package io.mi.ra.kee.ui.adapter;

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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.HashTagActivity;
import io.mi.ra.kee.ui.activity.OtherUserProfile;
import io.mi.ra.kee.ui.helper.BoldHashTagHelper;
import io.mi.ra.kee.ui.model.Conversation;
import io.mi.ra.kee.ui.model.Stub;

import org.apache.commons.lang3.StringEscapeUtils;

import java.util.List;

public class CommentAdapter2 extends SelectableAdapter<RecyclerView.ViewHolder> {

    /**
     * Assigned from context each time a holder is created, so context must be an Activity or the
     * cast fails; the mention handler uses it to open a profile.
     */
    Activity activity;

    /**
     * setCommentClick passes the comment owner's username as the second argument of onAuthorClick.
     */
    public interface CommentActionListener {
        void onLoadMoreClick(View anchor);
        void onAuthorClick(View anchor, String uId);

    }
    Stub stub;
    private CommentViewHolder.CommentItemListener itemListener;
    private CommentActionListener actionListener;
    private int pageIndex = 0;
    private List<Conversation> comments;
    private BoldHashTagHelper textLinker;
    View headerView;
    View anchorView;
    private Context context;
    /**
     * Highest comment index animated so far; starting at -1 lets index 0 animate.
     */
    private int lastAnimatedPosition = -1;
    /**
     * Once true, animateItem does nothing; it is set by the first animation to end or by
     * setAnimationsFinished.
     */
    private boolean animationsFinished = false;
    private boolean staggerAnimation = true;

    /**
     * headerView is only set once the header row has been created, so this and the other header
     * methods must run after that.
     */
    public void showNoMoreComments(){
        ((TextView) headerView.findViewById(R.id.loadMore)).setText("No more comments");
    }

    /**
     * Takes an adapter position and subtracts one for the header, so position 3 removes list
     * element 2.
     */
    public void removeComment(int index){
        comments.remove(index - 1);
    }

    public void setActionListener(CommentActionListener actionListener) {
        this.actionListener = actionListener;
    }
    /**
     * The notifyDataSetChanged that follows the insert notice makes every row bind again.
     */
    public void addComment(Conversation conversation){
        comments.add(conversation);
        getItemCount();
        notifyItemInserted(comments.size() -1);
        notifyDataSetChanged();
    }
    /**
     * comments stays null until setComments runs, and until then getItemCount returns 0, so not
     * even the header is shown.
     */
    public CommentAdapter2(Stub stub, CommentViewHolder.CommentItemListener listener, Context context ){
        this.itemListener = listener;
        this.stub = stub;

        this.context = context;


    }


    /**
     * The list is kept by reference. An empty list still gives one item, the header.
     */
    public void setComments(List<Conversation> comments) {
        this.comments = comments;
        notifyDataSetChanged();
        notifyItemRangeChanged(0, comments.size());
    }

    public void setAnimationsFinished(boolean animationsFinished){
        this.animationsFinished = animationsFinished;
    }
    /**
     * Swaps the load-more text for the spinner; showLoadMore does the reverse.
     */
    public void showProgress(){
        ((TextView) headerView.findViewById(R.id.loadMore)).setVisibility(View.GONE);
        ((ProgressBar) headerView.findViewById(R.id.progressBar)).setVisibility(View.VISIBLE);


    }
    public void setStaggerAnimation(boolean staggerAnimation){
        this.staggerAnimation = staggerAnimation;
    }
    /**
     * Each comment index animates at most once: it starts 100 px lower and transparent, then moves
     * up and fades in over 300 ms. With staggering the delay is index × 20 ms, so index 5 waits
     * 100 ms.
     */
    private void animateItem(View view, int position){
        if(animationsFinished)
            return;

        // A row bound again with an index at or below the last animated one, for example after
        // scrolling back, keeps its current state.
        if(position > lastAnimatedPosition){
            lastAnimatedPosition = position;
            view.setTranslationY(100);
            view.setAlpha(0.f);
            long startDelay = 0;
            if(staggerAnimation) {
                startDelay = position * 20;
            }
            view.animate().translationY(0)
                    .alpha(1.f)
                    .setStartDelay(startDelay)
                    .setInterpolator(new DecelerateInterpolator(2.f))
                    .setDuration(300)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The flag is shared, so after the first animation ends, rows bound
                            // later appear without animation.
                            animationsFinished = true;
                        }
                    })
                    .start();
        }
    }

    public void showLoadMore(){
        ((TextView) headerView.findViewById(R.id.loadMore)).setVisibility(View.VISIBLE);
        ((ProgressBar) headerView.findViewById(R.id.progressBar)).setVisibility(View.GONE);



    }

    private boolean isHeaderPosition(int position){
    return position == 0;
}


/**
 * The header view is handed to the listener as the anchor.
 */
private void setLoadMoreClick(final View anchor, final LoadMoreViewHolder holder){
    holder.loadMoreText.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            actionListener.onLoadMoreClick( anchor);
        }
    });
}

    private void setCommentClick(final View anchor, final CommentViewHolder holder){
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the position at tap time, so the index stays correct after rows move;
                // minus one skips the header.
                Conversation conversation = comments.get(holder.getAdapterPosition() - 1);

                actionListener.onAuthorClick(anchor, conversation.getOwner().getUsername());
            }
        });




    }
    @Override
    public int getItemCount() {
        // One extra item for the header; a null list gives 0.
        return comments != null ? comments.size() + 1 : 0;
    }

    /**
     * Type 0 builds the header and returns early. Type 1 and any other type build a comment row,
     * and only comment rows get the avatar click.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CommentViewHolder commentViewHolder;
        activity = (Activity) context;
        View view;
        switch (viewType){
            case 0:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_header, parent, false);
                // Remembered for the header methods; if the header is created again, the newest
                // view replaces it.
                headerView = view;
                LoadMoreViewHolder loadMoreViewHolder = new LoadMoreViewHolder(view, context);
                setLoadMoreClick(view, loadMoreViewHolder);
                anchorView = view;
                return loadMoreViewHolder;

            case 1:

                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comment, parent, false);
                // Replaces context with the parent's context, which binding later uses for colours
                // and to start activities.
                this.context = parent.getContext();
                // anchorView ends up as the last inflated row; the mention click measures the
                // tapped row instead.
                anchorView = view;
                commentViewHolder = new CommentViewHolder(view, itemListener);

                break;
            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comment, parent, false);
                this.context = parent.getContext();
                anchorView = view;

                commentViewHolder = new CommentViewHolder(view, itemListener);
                break;
        }


        setCommentClick(view, commentViewHolder);
        return commentViewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        return isHeaderPosition(position) ? 0 : 1;
    }

    /**
     * The header needs no binding because its click is set when it is created.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        int position = pos;
        if(holder instanceof LoadMoreViewHolder){


        }else if(holder instanceof CommentViewHolder) {
            View view1 =  holder.itemView;
            //Here you apply the animation when the view is bound
            animateItem(view1, position - 1);
            CommentViewHolder viewHolder = (CommentViewHolder) holder;


            // Minus one turns the adapter position into a list index, skipping the header.
            Conversation comment = comments.get(position - 1);
            // Shows the username, a space and the body, each HTML-unescaped, so "&amp;" appears as
            // "&".
            viewHolder.commentText.setText(StringEscapeUtils.unescapeHtml4(comment.getOwner().getUsername())+" "+StringEscapeUtils.unescapeHtml4(comment.getBody()));
            viewHolder.userIdText.setText(Html.fromHtml(String.valueOf(comment.getOwner().getUserId())));
            viewHolder.commentIdText.setText(Html.fromHtml(String.valueOf(comment.getCommentId())));
            viewHolder.timestampText.setText(Html.fromHtml(String.valueOf(comment.getTimestamp())));


            Picasso.get().load(comment.getOwner().getPhoto())
                    .placeholder(R.mipmap.placeholder)
                    .error(R.mipmap.placeholder)
                    .fit()
                    .centerCrop()
                    .into(viewHolder.avatar);
            // A new linker is built on every bind and stored in textLinker. The callback receives
            // the tapped text.
            textLinker = BoldHashTagHelper.LinkifierFactory.create(context.getResources().getColor(R.color.text_color_highlight), new BoldHashTagHelper.LinkCallback() {
                @Override
                public void onHashTagClicked(String text) {

                    // Text starting with '#' is a hashtag and has every '#' removed, so "#art" is
                    // passed as "art"; any other text is treated as a mention.
                    if(text.substring(0,1).equals("#")){
                        Intent intent = new Intent(context, HashTagActivity.class);


                        intent.putExtra("hashtag", text.replace("#", ""));
                        context.startActivity(intent);
                    }else{
                        if(text != null){

                            int[] startingLocation = new int[2];
                            view1.getLocationOnScreen(startingLocation);
                            // Moves x to the tapped row's horizontal centre; a row at x = 0 that
                            // is 1080 wide gives 540.
                            startingLocation[0] += view1.getWidth() / 2;

                            // Every '@' is removed, so "@ana" opens the profile for "ana",
                            // starting from the row's centre. The following call turns off the
                            // default window transition.
                            OtherUserProfile.openProfile(startingLocation, activity, text.replace("@", ""));
                            activity.overridePendingTransition(0,0);


                        }
                    }
                }
            }, context.getResources().getColor(R.color.text_color_link), '_', '.');

            textLinker.attachTo(viewHolder.commentText);
        }

    }

    /**
     * Forwards row clicks and long presses with the adapter position, which counts the header, so
     * the first comment reports 1.
     */
    public static class CommentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private static final String TAG = "c$c";
        ImageView avatar;
        TextView commentText;
        TextView userIdText;
        TextView commentIdText;
        TextView timestampText;

        private CommentItemListener listener;

        public CommentViewHolder(View itemView, CommentItemListener listener) {
            super(itemView);
            avatar = (ImageView) itemView.findViewById(R.id.ivUserAvatar);
            commentText = (TextView) itemView.findViewById(R.id.tvComment);
            userIdText = (TextView) itemView.findViewById(R.id.tvUserID);
            commentIdText = (TextView) itemView.findViewById(R.id.tvCommentID);
            timestampText = (TextView) itemView.findViewById(R.id.tvTimestamp);
            this.listener = listener;
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            // The text view gets its own long-press listener so that presses on the comment text
            // also reach onItemLongClick, reported with the whole row view.
            commentText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return listener.onItemLongClick(itemView, getAdapterPosition());
                }
            });

        }

        @Override
        public void onClick(View view) {
            if (listener != null) listener.onItemClick(getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View view) {
            if (listener != null) {
                // After a long press on the row, the comment text of this holder stops taking
                // clicks and long presses.
                commentText.setClickable(false);
                commentText.setLongClickable(false);
                return listener.onItemLongClick(view, getAdapterPosition());
            }
            return false;
        }

        public interface CommentItemListener {
            void onItemClick(int position);

            boolean onItemLongClick(View view, int position);
        }
    }


/**
 * Holds only the load-more text; its click is set by setLoadMoreClick.
 */
class LoadMoreViewHolder extends RecyclerView.ViewHolder{
    TextView loadMoreText;
    public LoadMoreViewHolder(View itemView, Context context) {
        super(itemView);
        loadMoreText = (TextView) itemView.findViewById(R.id.loadMore);



    }


}



}
