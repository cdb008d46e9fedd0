/*
 * Turns a list of Listing posts into styled feed cards in a RecyclerView. The adapter owns the
 * item list and changes it by post id through its lookup, removal and count-update methods.
 * onCreateViewHolder inflates a card and wires a like tap on its image area, and onBindViewHolder
 * hands each Listing to EntryViewHolder.bind. bind applies colours, gravity, font and text size
 * from the Listing, makes hashtags and mentions in the body into links that open HashTagActivity
 * or a user profile, and loads the background image through Picasso. Likes go to the
 * FeedFragmentFactory callback and are shown locally before the card is rebound with a payload.
 */
package io.mi.ra.kee.ui.testAndDelete;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Target;
import com.squareup.picasso.Picasso;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.HashTagActivity;
import io.mi.ra.kee.ui.activity.OtherUserProfile;
import io.mi.ra.kee.ui.helper.HashTagHelper;
import io.mi.ra.kee.ui.model.Listing;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Feed card adapter. Every position uses view type 1 and the item_entry layout. Items are matched
 * by getPostId(), which acts as the entry id in every lookup below.
 */
public class EntryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private boolean showImage = false;
    public Context context;
    /**
     * Receives onLikeClicked with the post id. When it is null, the instanceof check is false, so
     * a tap sends no like.
     */
    private FeedFragmentFactory callback;
    /**
     * The constructor replaces this with the caller's own list instance, so addItems, clear and
     * the removal methods change that same list.
     */
    private List<Listing> items = new ArrayList<Listing>();
    RecyclerView.Adapter innerAdapter;
    private OnEntryActionListener listener;

    /**
     * Returns the first Listing whose post id equals number, by a linear scan. It returns null
     * when nothing matches, including on an empty list.
     */
    public Listing getItemById(int number) {
        for (Listing item : items) {
            if (item.getPostId() == number)
                return item;
        }
        return null;
    }

    /**
     * Reports a full data change because no specific range is known, so every visible card is
     * rebound.
     */
    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    private boolean enabled = false;

    public interface OnEntryActionListener {

    }


    public void setListener(OnEntryActionListener callback) {
        this.listener = callback;
    }

    /**
     * Sets the listener once per created holder. The position is read at tap time because a
     * recycled holder may show a different item than when the listener was set.
     */
    private void bindLikeClick(final View rootView, final EntryViewHolder holder) {
            holder.imageRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int adapterPosition = holder.getAdapterPosition();
                    // NO_POSITION occurs while a holder is being removed or before a pending
                    // change is laid out. Returning here avoids indexing the list with -1.
                    if (adapterPosition == RecyclerView.NO_POSITION) return;
                    String time = items.get(adapterPosition).getLikesCount();

                    // A like is sent only when the callback is non-null and the item's likeStatus is 0.
                    // The likesCount is bumped only when it is all digits, e.g. "41" becomes "42". Any
                    // other likesCount is left as it is.
                    if (callback instanceof FeedFragmentFactory && items.get(adapterPosition).getLikeStatus() == 0) {
                        callback.onLikeClicked(items.get(adapterPosition).getPostId());
                        if (time.matches("[0-9]+") && time.length() > 0) {
                            items.get(adapterPosition).setLikesCount(String.valueOf(Integer.parseInt(time) + 1));
                        }
                    }
                    // This runs even when no like is sent, so every tap rebinds the card. Only the
                    // two-argument onBindViewHolder is overridden, so RecyclerView's default
                    // payload overload forwards to it and does a full bind.
                    notifyItemChanged(adapterPosition, "action_like_image_button");
                }
            });
    }

    /**
     * previous is captured before addAll so that the insertion starts at the old end. For example,
     * 10 existing items plus 5 new ones are reported as inserted at positions 10 to 14.
     */
    public void addItems(List<Listing> items) {
        int previous = getItemCount();
        this.items.addAll(items);
        notifyItemRangeInserted(previous, items.size());
    }

    /**
     * Removes by list index and sends no change notification. An index outside the list throws
     * IndexOutOfBoundsException.
     */
    public void removeAt(int number) {
        items.remove(number);
    }

    /**
     * Walks backwards so that removing an element does not shift the indices still to be visited.
     * Every item with that id is removed, not just the first. No change notification is sent.
     */
    public void removeById(int number) {
        for (int a=items.size()-1; a>=0; a--) {
            if (items.get(a).getPostId() == number)
                items.remove(a);
        }
    }

    /**
     * Writes the comments count of every item with this id. String.valueOf on a null String gives
     * "null".
     */
    public void setItemText(int id, String text){
        for (int a=0; a<items.size(); a++) {
            if (items.get(a).getPostId() == id)
                items.get(a).setCommentsCount(String.valueOf(text));
        }
    }

    /**
     * Sets likesCount and likeStatus on all matching items, without notifying. The likeStatus
     * written here decides whether a later tap sends a like, since a like is sent only while it is
     * 0.
     */
    public void updateItem(int id, String text, int vote){
        for (int a=0; a<items.size(); a++) {
            if (items.get(a).getPostId() == id) {
                items.get(a).setLikesCount(String.valueOf(text));
                items.get(a).setLikeStatus(vote);
            }
        }
    }

    /**
     * Keeps the given list reference rather than copying it. showImage is auto-unboxed, so a null
     * Boolean throws NullPointerException.
     */
    public EntryAdapter(Context context, List<Listing> items, FeedFragmentFactory callback,String time, Boolean showImage) {
        this.items = items;
        this.context = context;
        this.callback = callback;
        this.showImage = showImage;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return innerAdapter.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((EntryViewHolder) holder).bind(items.get(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v;
        EntryViewHolder entryViewHolder;
        // Both branches inflate item_entry into the same holder type, so every view type gets the
        // same card. Inflating with attachToRoot false leaves attaching the view to RecyclerView.
        if (viewType != 1) {
            v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_entry, viewGroup, false);
            entryViewHolder = new EntryViewHolder(v, context);
        } else {
            v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_entry, viewGroup, false);
            entryViewHolder = new EntryViewHolder(v, context);
        }
        // Wiring the tap here rather than in bind attaches it once per holder instead of on every
        // rebind.
        bindLikeClick(v, entryViewHolder);
        return entryViewHolder;
    }

    /**
     * Caches the card's child views once at creation so that bind only reconfigures them.
     */
    public class EntryViewHolder extends RecyclerView.ViewHolder {
        public CardView cardView;
        public View likeBackground;
        public ImageView likeImage;
        public FrameLayout imageRoot;
        public TextView title;
        public TextView body;
        Typeface typeface;
        private Activity activity;
        private View rootView;
        private HashTagHelper linkifier;
        Context context;
        TextView userId;
        TextView postId;
        private Target target;
        public RelativeLayout relativeLayout;
        public LinearLayout innerLayout;
        FrameLayout imageFrame;
        ImageView textureImage;

        public EntryViewHolder(View v, Context context) {
            super(v);
            this.context = context;
            // The context must be an Activity, or this cast throws ClassCastException when the
            // holder is created. activity is used to open profiles and to override the transition.
            activity = (Activity) context;
            rootView = v;
            cardView = (CardView) itemView.findViewById(R.id.cv);
            likeBackground = itemView.findViewById(R.id.vBgLike);
            likeImage = (ImageView) itemView.findViewById(R.id.ivLike);
            title = (TextView) itemView.findViewById(R.id.title);
            body = (TextView) itemView.findViewById(R.id.body);
            imageRoot = (FrameLayout) itemView.findViewById(R.id.vImageRoot);
            relativeLayout = (RelativeLayout) itemView.findViewById(R.id.RelativeLayout);
            userId = (TextView) itemView.findViewById(R.id.user_id);
            postId = (TextView) itemView.findViewById(R.id.post_id);
            imageFrame = (FrameLayout) itemView.findViewById(R.id.vFrameLayout);
            textureImage = (ImageView) itemView.findViewById(R.id.textureImage);
            innerLayout = (LinearLayout) itemView.findViewById(R.id.linearLayoutInner);
        }

        /**
         * Opening and closing the asset only checks that it exists. A missing asset switches to
         * the Raleway Regular font, which is then applied to both title and body.
         */
        public void setFont(Context context, String fontUrl) {
            try {
                context.getAssets().open(fontUrl).close();
            } catch (IOException e) {
                fontUrl = "fonts/Raleway/Raleway-Regular.ttf";
            }
            typeface = Typeface.createFromAsset(context.getAssets(), fontUrl);
            title.setTypeface(typeface);
            body.setTypeface(typeface);
        }

        public void bind(final Listing feedItem) {
            // Posting waits until after layout so that cardView.getWidth() is measured. The
            // frame's minimum height then matches the card width; for example, a 1080 px wide card
            // gives a frame at least 1080 px tall.
            imageFrame.post(new Runnable() {
                @Override
                public void run() {
                    imageFrame.setMinimumHeight(cardView.getWidth());
                    imageFrame.postInvalidate();
                }
            });
            // unescapeHtml4 turns HTML entities back into characters, for example "&amp;" into
            // "&".
            this.title.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(feedItem.getTitle()));

            this.body.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(feedItem.getBody()));
            this.postId.setText(String.valueOf(feedItem.getPostId()));
            imageRoot.setBackgroundColor(feedItem.getBgColor());
            title.setTextColor(feedItem.getTextColor());
            body.setTextColor(feedItem.getTextColor());
            // imageRoot fills its parent, and its gravity follows the item's text alignment.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            layoutParams.gravity = feedItem.getTextAlign();
            imageRoot.setLayoutParams(layoutParams);

            // innerLayout wraps its content, so the text background colour only covers the text
            // block, which is placed by the same gravity.
            FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams1.gravity = feedItem.getTextAlign();
            innerLayout.setBackgroundColor(feedItem.getTextBgColor());
            innerLayout.setLayoutParams(layoutParams1);

            body.setGravity(feedItem.getTextAlign());

            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            layoutParams2.gravity = feedItem.getTextAlign();
            title.setLayoutParams(layoutParams2);
            if (context != null)
                setFont(context, feedItem.getTextFont());
            // The title is 7 sp larger than the body. For example, a textSize of 14 gives a 14 sp
            // body and a 21 sp title.
            int titleSize = feedItem.getTextSize() + 7;
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize);
            body.setTextSize(TypedValue.COMPLEX_UNIT_SP, feedItem.getTextSize());
            // The link listener branches on the first character: '#' opens HashTagActivity, '@'
            // opens the profile with the '@' removed, and any other link opens a profile named by
            // the raw text. An empty link throws in substring(0, 1).
            linkifier = HashTagHelper.Builder.create(context.getResources().getColor(R.color.text_color_link), new HashTagHelper.OnLinkClickListener() {
                @Override
                public void onHashTagClicked(String link) {
                    if (link.substring(0, 1).equals("#")) {
                        Intent intent = new Intent(context, HashTagActivity.class);
                        // replace removes every '#', not just the leading one; for example, "#a#b"
                        // becomes "ab".
                        intent.putExtra("hashtag", link.replace("#", ""));
                        context.startActivity(intent);
                    } else if (link.substring(0, 1).equals("@")) {
                        if (link == null) return;
                        int[] startingLocation = new int[2];
                        rootView.getLocationOnScreen(startingLocation);
                        // The x coordinate is moved to the card's horizontal centre, while y stays
                        // at its top edge. For example, a card at x = 0 and 1080 px wide gives
                        // 540.
                        startingLocation[0] += rootView.getWidth() / 2;
                        OtherUserProfile.openProfile(startingLocation, activity, link.replace("@", ""));
                        // Passing 0 for both animations turns off the default activity transition.
                        activity.overridePendingTransition(0, 0);
                    } else {
                        int[] startingLocation = new int[2];
                        rootView.getLocationOnScreen(startingLocation);
                        startingLocation[0] += rootView.getWidth() / 2;
                        OtherUserProfile.openProfile(startingLocation, activity, link);
                        activity.overridePendingTransition(0, 0);
                    }
                }
            }, context.getResources().getColor(R.color.text_color_link), '_', '.');
            linkifier.attachTo(body);

            // Cancelling the old request keeps a recycled holder from receiving a bitmap meant for
            // an earlier item. Keeping the Target in a field also holds a strong reference, since
            // Picasso keeps only a weak one.
            if (target != null) Picasso.get().cancelRequest(target);
            target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // The loaded bitmap replaces the item's bgColor as the imageRoot background.
                    imageRoot.setBackground(new BitmapDrawable(context.getResources(), bitmap));
                }

                // onPrepareLoad and onBitmapFailed are empty, so the placeholder and error colours
                // passed below are never drawn. imageRoot keeps its bgColor until a bitmap
                // arrives.
                @Override
                public void onPrepareLoad(Drawable errorDrawable) {
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                }
            };

            // Picasso Pipeline
            Picasso.get().load(feedItem.getBackgroundImageUrl()).placeholder(R.color.placeholder_color).error(R.color.placeholder_color).into(target);

            // Only the literal text "none" hides the title or body. An empty string still leaves
            // the view visible.
            if (!feedItem.getTitle().equals("none")) {
                title.setVisibility(View.VISIBLE);
            } else {
                title.setVisibility(View.GONE);
            }
            if (!feedItem.getBody().equals("none")) {
                body.setVisibility(View.VISIBLE);
            } else {
                body.setVisibility(View.GONE);
            }
        }
    }
}
