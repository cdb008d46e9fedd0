/*
 * Shows a list of Listing posts as cards in a RecyclerView and turns taps on them into callbacks
 * or like and unlike requests. Each FeedViewHolder looks up its views once, then bind fills them
 * from one Listing: text, colors, alignment, fonts, the background image loaded through Picasso,
 * and clickable hashtag and mention links. bindClickListeners wires each holder once when it is
 * created. Most taps go to OnFeedItemClickListener. Like taps change the Listing in place, call
 * likePost or unlikePost on the MainFeed context, and ask for a rebind. The items list is shared
 * between the adapter and its caller, and of the list mutators only addItems notifies the
 * RecyclerView.
 */
package io.mi.ra.kee.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.HashTagActivity;
import io.mi.ra.kee.ui.activity.MainFeed;
import io.mi.ra.kee.ui.activity.OtherUserProfile;
import io.mi.ra.kee.ui.helper.BoldHashTagHelper;
import io.mi.ra.kee.ui.helper.HashTagHelper;
import io.mi.ra.kee.ui.model.Listing;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FeedAdapter4 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The constructor replaces this empty list with the caller's list object, so the adapter and
     * the caller share one list and each sees the other's changes.
     */
    private List<Listing> items = new ArrayList<>();
    /**
     * Stays null until setOnItemClickListener is called. It must be set before any comment, more,
     * share, profile, likes-count or repost tap, because the click handlers call it directly.
     */
    private OnFeedItemClickListener listener;
    /**
     * Handed to every FeedViewHolder, which casts it to Activity. The like handlers cast it to
     * MainFeed, so it has to be that activity.
     */
    public Context context;
    private boolean compact = false;

    /**
     * Implemented by the host screen. The callbacks that take a position or post id are only
     * invoked after the holder's adapter position has been checked against the list bounds.
     */
    public interface OnFeedItemClickListener {
        void onCommentClick(View view, int position, int likes, String postId);

        void onMoreClick(View view, int likes, int postUid, int position);

        void onProfileClick(View view);

        void onLikesCountClick(View view);

        void onRepostCountClick(View view);

        void onShareClick(int i, View view1);
    }

    /**
     * mcompact is unboxed into a primitive field, so passing null throws NullPointerException.
     */
    public FeedAdapter4(Context context, List<Listing> list, Boolean mcompact) {
        items = list;
        this.context = context;
        compact = mcompact;


    }

    class LoadingViewHolder extends RecyclerView.ViewHolder {

        protected LoadingViewHolder() {
            super(null);
        }

        public void bind() {


        }

    }

    /**
     * A static nested class, so it keeps its own context instead of reaching the adapter's. The
     * view lookups happen once per holder, and bind runs again on every reuse, so bind must
     * overwrite every view it touches.
     */
    public static class FeedViewHolder extends RecyclerView.ViewHolder  {

        public CardView cardView;
        public ImageView profileImage;
        public View likeBackground;
        public ImageView likeIcon;
        public TextView username;
        public TextView title, body;
        public TextView timeStamp;
        public FrameLayout imageRoot;
        public LinearLayout innerLayout;
        TextView userId, caption, commentCount, likeCount, postId;
        public ImageButton commentButton, moreButton;
        FrameLayout frameLayout;
        ImageView textureImage;
        TextView repostCount;
        private ImageButton repostButton;
        TextView repostedText;
        private ImageButton repostedButton;
        LinearLayout repostedLayout;
        Typeface typeface;
        public ImageButton shareButton, likeButton;
        public RelativeLayout topLayout;
        Context context;
        /**
         * Picasso keeps Target instances only weakly, so this field keeps the current target
         * reachable until its load ends. It also lets the next bind cancel that load.
         */
        private com.squareup.picasso.Target picassoTarget;
        private HashTagHelper captionLinker;
        private BoldHashTagHelper repostedLinker;
        private String imageTag;
        private View rootView;
        private Activity activity;


        /**
         * Runs on every bind and builds a new Typeface from assets each time. title and body must
         * already be found, which the constructor does.
         */
        public void loadFont(Context context, String font) {

            // Fall back to the default font when the requested asset is missing
            try {
                // The stream is only opened and closed to test whether the asset exists. Nothing
                // is read from it.
                context.getAssets().open(font).close();
                Log.d("IOUtilities", "assetExists success: " + font);
            } catch (FileNotFoundException e) {
                // FileNotFoundException has to be caught before its superclass IOException. Both
                // cases fall back to the same Raleway Regular font.
                Log.d("IOUtilities", "assetExists failed: " + e.toString());
                font = "fonts/Raleway/Raleway-Regular.ttf";
            } catch (IOException e) {
                Log.d("IOUtilities", "assetExists failed: " + e.toString());
                font = "fonts/Raleway/Raleway-Regular.ttf";
            }
            // If the fallback asset is missing too, createFromAsset fails here, because nothing
            // checks it.
            typeface = Typeface.createFromAsset(context.getAssets(),
                    font);
            this.title.setTypeface(typeface);
            this.body.setTypeface(typeface);
        }

        /**
         * context must be an Activity. The cast below throws ClassCastException for anything else,
         * such as an application context.
         */
        public FeedViewHolder(View v, Context context) {
            super(v);
            this.context = context;
            activity = (Activity) context;
            rootView = v;
            commentButton = (ImageButton) v.findViewById(R.id.btnComments);
            moreButton = (ImageButton) v.findViewById(R.id.btnMore);
            shareButton = (ImageButton) v.findViewById(R.id.btnShare);
            likeButton = (ImageButton) v.findViewById(R.id.btnLike);
            topLayout = (RelativeLayout) v.findViewById(R.id.top_feed);

                // super(v) makes itemView the same view as v, so lookups through itemView and
                // through v search the same tree.
                cardView = (CardView) itemView.findViewById(R.id.cv);
                profileImage = (ImageView) itemView.findViewById(R.id.profile_image);
                likeBackground = itemView.findViewById(R.id.vBgLike);
                likeIcon = (ImageView) itemView.findViewById(R.id.ivLike);
                username = (TextView) itemView.findViewById(R.id.username);
                title = (TextView) itemView.findViewById(R.id.title);
                body = (TextView) itemView.findViewById(R.id.body);
                imageRoot = (FrameLayout) itemView.findViewById(R.id.vImageRoot);
                innerLayout = (LinearLayout) itemView.findViewById(R.id.linearLayoutInner);
                userId = (TextView) itemView.findViewById(R.id.user_id);
                caption = (TextView) itemView.findViewById(R.id.caption);
                postId = (TextView) itemView.findViewById(R.id.post_id);
                timeStamp = (TextView) itemView.findViewById(R.id.time_stamp);
                commentCount = (TextView) itemView.findViewById(R.id.txtComments);
                likeCount = (TextView) itemView.findViewById(R.id.txtLike);
                frameLayout = (FrameLayout) itemView.findViewById(R.id.vFrameLayout);
                textureImage = (ImageView) itemView.findViewById(R.id.textureImage);
                repostCount = (TextView) itemView.findViewById(R.id.txtRepost);
                repostButton = (ImageButton) v.findViewById(R.id.btnRepost);
                repostedText = (TextView) itemView.findViewById(R.id.txtReposted);
                repostedButton = (ImageButton) v.findViewById(R.id.btnReposted);
                repostedLayout = (LinearLayout) itemView.findViewById(R.id.linear_layout_reposted);

        }


        /**
         * Steps run in this order: text, counts, colors, layout params, fonts, sizes, the
         * background image, links, the like icon, then visibility. The visibility checks come last
         * so they decide the final state of the views filled above.
         */
        public void bind(final Listing item) {
                // Picasso cancels any earlier request for the same ImageView, so a recycled row
                // never shows the previous owner's photo. The placeholder covers both loading and
                // failure.
                com.squareup.picasso.Picasso.get().load(item.getOwner().getPhoto()).placeholder(R.mipmap.placeholder).error(R.mipmap.placeholder).fit().centerCrop().into(profileImage);
                // unescapeHtml4 turns HTML entities back into characters. For example, "Tom &amp;
                // Jerry" is shown as "Tom & Jerry".
                username.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(item.getOwner().getUsername()));
                timeStamp.setText(item.getTimestamp());
                title.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(item.getTitle()));
                body.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(item.getBody()));
                caption.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(item.getCaption()));
                postId.setText(String.valueOf(item.getPostId()));
                // A new Roboto Light Typeface is created from assets on each bind. It applies only
                // to the timestamp.
                Typeface tf4 = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto/Roboto-Light.ttf");
                timeStamp.setTypeface(tf4);

                // The counts are strings and are shown exactly as given, so preformatted values
                // such as "1.2k" appear unchanged.
                likeCount.setText(item.getLikesCount());
                commentCount.setText(item.getCommentsCount());
                // An empty value, the text "null" or zero hides both the repost button and the
                // count.
                setRepostCount((item.getRepostsCount()));
                // The plain background color shows until a background bitmap loads. onBitmapLoaded
                // replaces it, and it stays if the load fails.
                imageRoot.setBackgroundColor(item.getBgColor());

                title.setTextColor(item.getTextColor());
                body.setTextColor(item.getTextColor());

                // The text-align value is used directly as an Android Gravity constant for
                // imageRoot inside its parent.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                params.gravity = item.getTextAlign();
                imageRoot.setLayoutParams(params);

                // The text block wraps its content, and the same gravity places it inside
                // imageRoot. For example, Gravity.CENTER puts the title and body in the middle of
                // the image.
                FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                params2.gravity = item.getTextAlign();
                innerLayout.setBackgroundColor(item.getTextBgColor());
                innerLayout.setLayoutParams(params2);

                // The title is placed inside innerLayout through layout gravity. The body instead
                // uses setGravity, which aligns its text within its own bounds.
                LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                params3.gravity = item.getTextAlign();

                title.setLayoutParams(params3);
                body.setGravity(item.getTextAlign());

                // Runs after the text is set and replaces the fonts of title and body with the
                // item's chosen font.
                loadFont(context, item.getTextFont());

                // The title is always 7sp larger than the body. For example, a textSize of 14 gives
                // a 21sp title over a 14sp body.
                int t1 = item.getTextSize() + 7;
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, t1);
                body.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTextSize());
                // The tag carries the background URL. imageTag keeps a copy of it.
                textureImage.setTag(item.getBackgroundImageUrl());
                imageTag = (String) textureImage.getTag();

                // Deferred with post so it runs after layout, when cardView has a measured width.
                // The frame's minimum height then equals that width. For example, a card 1080 px
                // wide gets a frame at least 1080 px tall.
                frameLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        frameLayout.setMinimumHeight(cardView.getWidth());
                        frameLayout.postInvalidate();
                    }
                });
                // Cancels the previous item's load on this reused holder, so a late bitmap from
                // that item cannot paint over this row.
                if (picassoTarget != null) {
                    com.squareup.picasso.Picasso.get().cancelRequest(picassoTarget);
                }
                // A new Target on each bind ties the result to this bind only. With a Target,
                // Picasso passes the placeholder and error drawables to onPrepareLoad and
                // onBitmapFailed, which ignore them, so the background color shows instead.
                picassoTarget = new com.squareup.picasso.Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, com.squareup.picasso.Picasso.LoadedFrom from) {

                        imageRoot.setBackground(new BitmapDrawable(context.getResources(), bitmap));

                    }

                    @Override
                    public void onPrepareLoad(Drawable errorDrawable) {
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    }
                };

                com.squareup.picasso.Picasso.get().load(item.getBackgroundImageUrl()).placeholder(R.color.placeholder_color).error(R.color.placeholder_color).into(picassoTarget);


                // Passed as extra symbols to both link helpers below.
                char[] symbols = new char[]{'_', '.'};

                // Rebuilt on every bind. Tapped text is routed by its first character. "#" opens
                // HashTagActivity, "@" opens a profile with the sign removed, and anything else
                // opens a profile with the text as it is. replace removes every matching sign, so
                // "#a#b" is sent as "ab".
                if (context != null) {
                    captionLinker = HashTagHelper.Builder.create(context.getResources().getColor(R.color.text_color_link),
                            new HashTagHelper.OnLinkClickListener() {
                                @Override
                                public void onHashTagClicked(String hashTag) {

                                    if (hashTag.substring(0, 1).equals("#")) {
                                        Intent i = new Intent(context, HashTagActivity.class);
                                        i.putExtra("hashtag", hashTag.replace("#", ""));
                                        context.startActivity(i);
                                    } else if (hashTag.substring(0, 1).equals("@")) {
                                        if (hashTag == null) {
                                            return;
                                        }
                                        // Screen position of the row, with x moved to its
                                        // horizontal center. A row at x 0 that is 1080 px wide
                                        // gives x 540, which is passed to openProfile.
                                        int pos[] = new int[2];
                                        rootView.getLocationOnScreen(pos);
                                        pos[0] += rootView.getWidth() / 2;
                                        OtherUserProfile.openProfile(pos, activity, hashTag.replace("@", ""));
                                        // Overriding the transition with 0 and 0 turns off the
                                        // default activity animation, so openProfile's own reveal
                                        // from pos is what shows.
                                        activity.overridePendingTransition(0, 0);

                                    } else {
                                        int pos[] = new int[2];
                                        rootView.getLocationOnScreen(pos);
                                        pos[0] += rootView.getWidth() / 2;
                                        OtherUserProfile.openProfile(pos, activity, hashTag);
                                        activity.overridePendingTransition(0, 0);

                                    }
                                }
                            }, context.getResources().getColor(R.color.text_color_link), symbols);
                    captionLinker.attachTo(caption);
                }

                // A likeStatus of 1 means the current user has liked the post. The button's tag mirrors
                // the drawable id so the shown state can be read back from the view.
                if (item.getLikeStatus() == 1) {
                    likeButton.setImageResource(R.mipmap.ic_heart_red);
                    likeButton.setTag(R.mipmap.ic_heart_red);
                } else {
                    likeButton.setImageResource(R.mipmap.ic_action_heart_outline);
                    likeButton.setTag(R.mipmap.ic_action_heart_outline);
                }

                // An empty reposted-by name yields " reposted", but the visibility check below
                // hides that row.
                repostedText.setText(item.getRepostedByUsername() + " reposted");
                if (context != null) {
                    // Uses the same routing as the caption links, with the highlight color, and is
                    // attached to the reposted line.
                    repostedLinker = BoldHashTagHelper.LinkifierFactory.create(context.getResources().getColor(R.color.text_color_highlight),
                            new BoldHashTagHelper.LinkCallback() {
                                @Override
                                public void onHashTagClicked(String hashTag) {
                                    if (hashTag.substring(0, 1).equals("#")) {
                                        Intent i = new Intent(context, HashTagActivity.class);
                                        i.putExtra("hashtag", hashTag.replace("#", ""));
                                        context.startActivity(i);
                                    } else if (hashTag.substring(0, 1).equals("@")) {
                                        if (hashTag == null) {
                                            return;
                                        }
                                        int pos[] = new int[2];
                                        rootView.getLocationOnScreen(pos);
                                        pos[0] += rootView.getWidth() / 2;
                                        OtherUserProfile.openProfile(pos, activity, hashTag.replace("@", ""));
                                        activity.overridePendingTransition(0, 0);
                                    } else {
                                        int pos[] = new int[2];
                                        rootView.getLocationOnScreen(pos);
                                        pos[0] += rootView.getWidth() / 2;
                                        OtherUserProfile.openProfile(pos, activity, hashTag);
                                        activity.overridePendingTransition(0, 0);
                                    }

                                }
                            }, context.getResources().getColor(R.color.text_color_highlight), symbols);

                    repostedLinker.attachTo(repostedText);
                }

                // An empty repostedByUsername hides the whole reposted row. getRepostedByUsername must not be null,
                // because equals is called on it.
                if (item.getRepostedByUsername().equals("")){
                    repostedButton.setVisibility(View.GONE);
                    repostedText.setVisibility(View.GONE);
                    repostedLayout.setVisibility(View.GONE);
                }else {
                    repostedButton.setVisibility(View.VISIBLE);
                    repostedText.setVisibility(View.VISIBLE);
                    repostedLayout.setVisibility(View.VISIBLE);
                }

                // The literal text "none" hides the view. Title, body and caption must not be
                // null, for the same reason as getRepostedByUsername above.
                if (!item.getTitle().equals("none")) {
                    title.setVisibility(View.VISIBLE);
                } else {
                    title.setVisibility(View.GONE);
                }


                // The same "none" rule as the title, applied to the body.
                if (!item.getBody().equals("none")) {
                    body.setVisibility(View.VISIBLE);
                } else {
                    body.setVisibility(View.GONE);
                }

                // The same "none" rule, applied to the caption.
                if (!item.getCaption().equals("none")) {
                    caption.setVisibility(View.VISIBLE);
                } else {
                    caption.setVisibility(View.GONE);
                }
            }

            /**
             * The checks run left to right and stop at the first false one, so parseInt only sees
             * non-empty strings other than "null". "3" shows the count, while "0" and "" hide it.
             * Any other value has to parse as an int, or parseInt throws NumberFormatException.
             */
            public void setRepostCount(String count) {
                if (count != null && count.isEmpty() == false && !count.equals("null") && Integer.parseInt(count) != 0) {

                    repostButton.setVisibility(View.VISIBLE);
                    repostCount.setVisibility(View.VISIBLE);
                    repostCount.setText(count);
                } else {
                    repostButton.setVisibility(View.GONE);
                    repostCount.setVisibility(View.GONE);
                }
            }

        }


    /**
     * Updates every item whose postId matches, not only the first. Nothing is notified, so the
     * caller must refresh the row. String.valueOf turns a null likesCount into the text "null".
     */
    public void updateById(int id, String likesCount, int likeStatus) {

        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getPostId() == id) {
                items.get(i).setLikesCount(String.valueOf(likesCount));
                items.get(i).setLikeStatus(likeStatus);
            }
        }

    }
    /**
     * Stores the given text as the comments count of every item with this post id, not as a
     * caption. As in updateById, nothing is notified, and a null value becomes the text "null".
     */
    public void setCaptionById(int id, String caption){
        for(int i = 0; i < items.size(); i++) {
            if (items.get(i).getPostId() == id){
                items.get(i).setCommentsCount(String.valueOf(caption));
            }
        }
    }
    /**
     * After a removal, i-- checks the element that shifted into slot i, so neighboring duplicates
     * are all removed. For example, ids [5, 5, 7] with id 5 become [7]. The RecyclerView is not
     * notified.
     */
    public void removeById(int id){
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getPostId() == id) {
                    items.remove(i);
                    i--;
                }
        }
    }

    public void setOnItemClickListener(OnFeedItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * The old size is read before addAll, so the insert notice covers exactly the new range. For
     * example, 10 items plus 5 gives notifyItemRangeInserted(10, 5).
     */
    public void addItems(List<Listing> itms) {
        int iSize = getItemCount();
        this.items.addAll(itms);
        notifyItemRangeInserted(iSize, itms.size());
    }

    /**
     * Returns the first item with a matching post id, or null when no item has it.
     */
    public Listing findById(int id) {
        for(Listing mList:items){
            if(mList.getPostId() == id){
                return mList;
            }
        }
        return null;
    }

    /**
     * Nothing is notified. A position outside the list throws IndexOutOfBoundsException.
     */
    public void removeAt(int position) {
        this.items.remove(position);
    }

    public int getItemCount() {
        return this.items.size();
    }

    /**
     * The id is the Listing's hashCode. RecyclerView consults it only when stable ids are enabled.
     */
    public long getItemId(int position) {
        return this.items.get(position).hashCode();
    }

    /**
     * Every row reports type 1, so onCreateViewHolder always takes its else branch.
     */
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder item, int i) {
        // Only a LoadingViewHolder skips the Listing bind. Every other holder is cast to
        // FeedViewHolder and bound to the item at position i.
        if (item instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) item;
            loadingViewHolder.bind();
            return;
        }
        FeedViewHolder feedViewHolder = (FeedViewHolder) item;
        feedViewHolder.bind(items.get(i));
    }

    /**
     * Both branches inflate item1 and pass the adapter's stored context, not the parent's, to the
     * holder. Inflating with attachToRoot false takes layout params from the parent without adding
     * the view to it.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, int i) {
        View view;
        FeedViewHolder feedViewHolder;
        if (i != 1) {
            view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item1, viewGroup, false);
            feedViewHolder = new FeedViewHolder(view,context);
        } else {
            view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item1, viewGroup, false);
            feedViewHolder = new FeedViewHolder(view, context);
        }

        // Listeners are attached once per holder rather than in bind. They read the holder's
        // current position at click time, so they stay correct after the row is reused.
        bindClickListeners(view, feedViewHolder);
        return feedViewHolder;
    }

    // Most callbacks receive the whole item view; only the "more" button passes the clicked view
    private void bindClickListeners(final View view, final FeedViewHolder holder) {

        holder.commentButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // getAdapterPosition returns -1 while the item is being removed or its update is
                // pending. This bounds check drops such clicks.
                if (holder.getAdapterPosition() >= 0 && holder.getAdapterPosition() < items.size()) {
                    // The post id is passed in the parameter named likes, and the owner's username
                    // in the one named postId.
                    listener.onCommentClick(view, holder.getAdapterPosition(), items.get(holder.getAdapterPosition()).getPostId(),items.get(holder.getAdapterPosition()).getOwner().getUsername());
                }
            }
        });
        // Unlike the comment and share taps, this one has no position check and passes only the
        // row view.
        holder.repostButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                    listener.onRepostCountClick(view);

            }
        });
        // The comment count is a second target for the same comment callback as the comment
        // button.
        holder.commentCount.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (holder.getAdapterPosition() >= 0 && holder.getAdapterPosition() < items.size()) {
                    listener.onCommentClick(view, holder.getAdapterPosition(), items.get(holder.getAdapterPosition()).getPostId(),items.get(holder.getAdapterPosition()).getOwner().getUsername());
                }
            }
        });



        // The onClick parameter hides the outer row view here, and the adapter position is passed
        // last.
        holder.moreButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                if (holder.getAdapterPosition() >= 0 && holder.getAdapterPosition() < items.size()) {
                    // The post id goes to the likes parameter and the owner's id to postUid.
                    listener.onMoreClick(view, items.get(holder.getAdapterPosition()).getPostId(), items.get(holder.getAdapterPosition()).getOwner().getUserId(), holder.getAdapterPosition());
                }
            }
        });
        // Sends the post id of the tapped row, together with the whole row view.
        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (holder.getAdapterPosition() >= 0 && holder.getAdapterPosition() < items.size()) {
                    listener.onShareClick(items.get(holder.getAdapterPosition()).getPostId(), view);
                }
            }
        });
        // Tapping the image can only like a post, never unlike it. A post that is already liked
        // stays unchanged, but the row is still rebound.
        holder.imageRoot.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // The position is read once, so every access below refers to the same item.
                int z = holder.getAdapterPosition();

                if (z >= 0 && z < items.size()) {
                    String like = items.get(z).getLikesCount();

                    if (items.get(z).getLikeStatus() != 1) {
                        // The count is bumped only when likesCount is all digits. "12" becomes
                        // "13", while a likesCount such as "1.2k" is left unchanged.
                        if (like.matches("[0-9]+") && like.length() > 0) {
                            // Only a string of digits is incremented. Integer.parseInt would throw
                            // on a number too large for an int.
                            items.get(z).setLikesCount(String.valueOf(Integer.parseInt(like) + 1));
                        }
                        holder.likeButton.setImageResource(R.mipmap.ic_heart_red);
                        holder.likeButton.setTag(R.mipmap.ic_heart_red);

                        // Local state is updated before the request goes to MainFeed.likePost,
                        // which requires the context to be a MainFeed.
                        items.get(z).setLikeStatus(1);


                        ((MainFeed) context).likePost(items.get(z).getPostId());


                    }

                    // No payload-aware bind is overridden, so this runs the full bind. That bind
                    // redraws the heart and count from the item's likeStatus and likesCount, not from the
                    // button state set above.
                    notifyItemChanged(z, "action_like_image_button");

                }
            }
        });

        // Toggles between liked and not liked. Each branch changes the Listing and the button,
        // then the rebind below redraws from the Listing.
        holder.likeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                    int z = holder.getAdapterPosition();

                    if(z >= 0 && z < items.size()){
                        String like = items.get(z).getLikesCount();

                        // likeStatus 0 likes and likeStatus 1 unlikes. Any other likeStatus changes nothing and only
                        // refreshes the row.
                        if (items.get(z).getLikeStatus() == 0){
                            ((MainFeed)context).likePost(items.get(z).getPostId());
                            if (like.matches("[0-9]+") && like.length() > 0)
                                items.get(z).setLikesCount(String.valueOf(Integer.parseInt(like) + 1));
                            holder.likeButton.setImageResource(R.mipmap.ic_heart_red);
                            holder.likeButton.setTag(R.mipmap.ic_heart_red);
                            items.get(z).setLikeStatus(1);

                        }
                        else if (items.get(z).getLikeStatus() == 1) {

                            ((MainFeed)context).unlikePost(items.get(z).getPostId());
                            // Like the increment, the decrement is skipped for a non-numeric likesCount.
                            // "13" becomes "12".
                            if (like.matches("[0-9]+") && like.length() > 0)
                                items.get(z).setLikesCount(String.valueOf(Integer.parseInt(like) - 1));
                            holder.likeButton.setImageResource(R.mipmap.ic_action_heart_outline);
                            holder.likeButton.setTag(R.mipmap.ic_action_heart_outline);

                            items.get(z).setLikeStatus(0);

                        }
                        // With no payload-aware bind overridden, this runs the full bind, which
                        // rebuilds the heart icon and count from the updated Listing.
                        notifyItemChanged(z, "action_like_button_button");

                    }

            }
        });

        // Tapping the header passes the whole row view with no position check, so the listener has
        // to work out the post from the view itself.
        holder.topLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onProfileClick(view);

            }
        });
        // Tapping the likes count also passes only the row view.
        holder.likeCount.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onLikesCountClick(view);

            }
        });
        // Does the same as the repost button: both call onRepostCountClick with the row view.
        holder.repostCount.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onRepostCountClick(view);

            }
        });

    }


}
