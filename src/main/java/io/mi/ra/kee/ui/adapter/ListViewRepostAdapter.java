/*
 * Feeds a RecyclerView with posts that may carry a repost label, one card per FeedItem built from
 * the item_reposted layout. onCreateViewHolder inflates a row and lets CellFeedViewHolder look up
 * its views. It then attaches a set of click listener objects once for that holder.
 * onBindViewHolder passes the item at a position to the holder's bind, which fills the text,
 * colours, gravity, font, sizes, images, like icon and repost views. The items list is the shared
 * state: the lookup and update methods find entries by post id, and only clear and addItems tell
 * the RecyclerView about changes.
 */
package io.mi.ra.kee.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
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

import butterknife.Bind;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.helper.HighlightLinkHelper;
import io.mi.ra.kee.ui.helper.HighlightSpanBuilder;
import io.mi.ra.kee.ui.helper.LinkClickHandler;
import io.mi.ra.kee.ui.helper.LinkFactory;
import io.mi.ra.kee.ui.listener.FeedActionListener;
import io.mi.ra.kee.ui.model.FeedItem;

import org.apache.commons.lang3.StringEscapeUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ListViewRepostAdapter extends RecyclerView.Adapter{

    /**
     * Raw list whose entries are cast to FeedItem. The three-argument constructor stores the
     * caller's list object itself, so changes made through either reference are seen by both.
     */
    List items = new ArrayList();
    /**
     * Passed to every holder, whose constructor casts it to Activity, so a context that is not an
     * Activity fails when a row is created.
     */
    public Context context;
    /**
     * Read only by getItemId, which returns this adapter's id for the same position.
     */
    RecyclerView.Adapter wrappedAdapter;
    private boolean flag = false;
    FeedActionListener actionListener;

    public ListViewRepostAdapter() {
    }

    public ListViewRepostAdapter(Context context, List items, FeedActionListener actionListener) {
        this.items = items;
        this.context = context;
        this.actionListener = actionListener;
    }

    /**
     * Listeners are built once per holder and get the adapter plus the row view or holder, never a
     * FeedItem. The holder is rebound to other items as it is recycled, so anything a listener
     * acts on has to be found from those objects at click time.
     */
    private void setClickListeners(View view, final CellFeedViewHolder holder) {

        holder.btnComments.setOnClickListener(new CommentsClickListener2(this, view, holder));
        holder.btnRepost.setOnClickListener(new RepostCountClickListener2(this, view));
        holder.txtComments.setOnClickListener(new CommentsTextClickListener(this, view, holder));
        holder.btnMore.setOnClickListener(new MoreClickListener2(this, holder));
        holder.btnShare.setOnClickListener(new ShareClickListener2(this, holder, view));
        holder.vImageRoot.setOnClickListener(new ImageRootClickListener(this, holder));
        holder.btnLike.setOnClickListener(new LikeClickListener2(this, holder));
        holder.ivUserProfile.setOnClickListener(new UserProfileClickListener(this, view));

        holder.txtLike.setOnClickListener(new LikeCountClickListener(this, view));

        holder.txtRepost.setOnClickListener(new RepostClickListener2(this, view));
    }

    /**
     * Linear scan that returns the first entry whose post id equals id, or null when none does;
     * with ids [4, 9, 9] and id 9 it returns the entry at index 1.
     */
    public FeedItem getItemById(int id) {

        for (Iterator i = items.iterator(); i.hasNext(); ) {
            FeedItem item = (FeedItem) i.next();
            if (item.getPostId() == id) {

                return item;
            }
        }

        return null;
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Sets the comments count on every entry with a matching post id, not just the first. Nothing
     * is notified, so the row shows the new value only when it is bound again. A null text is
     * stored as the string "null" by String.valueOf.
     */
    public void updateTextById(int id, String text) {

        for (int i = 0; i < items.size(); i++) {

            if (((FeedItem) items.get(i)).getPostId() == id) {

                ((FeedItem) items.get(i)).setCommentsCount(String.valueOf(text));
            }
        }
    }

    /**
     * Works like updateTextById but sets the likes count text and the liked value. For id 42, text
     * "10" and count 1, each entry with post id 42 gets "10" and 1, visible after the next bind.
     */
    public void updateTextAndCountById(int id, String text, int count) {

        for (int i = 0; i < items.size(); i++) {

            if (((FeedItem) items.get(i)).getPostId() == id) {

                ((FeedItem) items.get(i)).setLikesCount(String.valueOf(text));
                ((FeedItem) items.get(i)).setLiked(count);
            }
        }
    }

    public void setListener(RepostListener listener) {
        this.listener = listener;
    }

    RepostListener listener;

    /**
     * Captures the old size before appending so the insert range starts at the first new index:
     * with 5 items and 3 added, it reports positions 5 to 7 as inserted.
     */
    public void addItems(List items) {
        int insertPosition = getItemCount();
        this.items.addAll(items);
        notifyItemRangeInserted(insertPosition, items.size());
    }

    /**
     * Shifts later entries down by one; no notify call is made here.
     */
    public void removeAt(int position) {
        this.items.remove(position);
    }

    /**
     * The decrement after a removal rechecks index i, which now holds the next entry, so every
     * match is removed. For ids [7, 7, 3] and id 7, it removes index 0, rechecks index 0, removes
     * it again and leaves [3].
     */
    public void removeById(int id) {

        for (int i = 0; i < items.size(); i++) {

            if (((FeedItem) items.get(i)).getPostId() == id) {

                this.items.remove(i);
                i--;
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return wrappedAdapter.getItemId(position);

    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout, so one constant type is returned for all positions.
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // A null entry is skipped, so the holder keeps whatever it showed for its previous item.
        if (items.get(position) != null)
            ((CellFeedViewHolder) holder).bind((FeedItem) items.get(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false so the RecyclerView adds the row itself, while parent still
        // supplies the layout params.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_reposted, parent, false);
        CellFeedViewHolder feedViewHolder = new CellFeedViewHolder(this, v, context);
        setClickListeners(v, feedViewHolder);
        return feedViewHolder;
    }

    public static class CellFeedViewHolder extends RecyclerView.ViewHolder {

        final ListViewRepostAdapter adapter;

        @Bind(R.id.btnComments)
        public ImageButton btnComments;
        @Bind(R.id.btnMore)
        public ImageButton btnMore;
        @Bind(R.id.btnLike)
        public ImageButton btnLike;
        @Bind(R.id.top_feed)
        public RelativeLayout ivUserProfile;
        @Bind(R.id.cv)
        public CardView cv;
        @Bind(R.id.profile_image)
        public ImageView profilePhoto;
        @Bind(R.id.vBgLike)
        public View vBgLike;
        @Bind(R.id.ivLike)
        public ImageView ivLike;
        @Bind(R.id.username)
        public TextView username;
        @Bind(R.id.title)
        public TextView title;
        @Bind(R.id.body)
        public TextView body;
        @Bind(R.id.RootImage)
        public FrameLayout vImageRoot;
        @Bind(R.id.RelativeLayout)
        public RelativeLayout relativeLayout;

        TextView tvUserId;
        TextView tvCaption;
        TextView tvPostId;
        @Bind(R.id.time_stamp)
        public TextView timeStamp;
        TextView txtComments;
        TextView txtLike;
        FrameLayout vFrameLayout;
        ImageView textureImage;

        @Bind(R.id.linearLayoutInner)
        public LinearLayout linearLayoutInner;

        TextView txtRepost;
        ImageButton btnRepost;
        TextView txtReposted;
        private ImageButton btnReposted;
        LinearLayout linearLayoutReposted;

        ImageButton btnShare;

        /**
         * The last image request target, kept so that a rebind can cancel it before starting the
         * next load.
         */
        private Target picassoTarget;
        Typeface typeface;

        Context context;
        Activity activity;

        private HighlightLinkHelper highlightLinkHelper;

        private LinkClickHandler linkClickHandler;
        View view;

        /**
         * Any id not found in the inflated layout leaves its field null, and later calls on that
         * field in bind or setClickListeners would then throw.
         */
        public CellFeedViewHolder(ListViewRepostAdapter adapter, View v, Context context) {
            super(v);
            this.adapter = adapter;
            this.context = context;
            this.activity = (Activity) context;
            this.view = v;
            btnComments = (ImageButton) v.findViewById(R.id.btnComments);
            btnMore = (ImageButton) v.findViewById(R.id.btnMore);
            btnLike = (ImageButton) v.findViewById(R.id.btnLike);
            ivUserProfile = (RelativeLayout) v.findViewById(R.id.top_feed);
            cv = (CardView) itemView.findViewById(R.id.cv);
            profilePhoto = (ImageView) itemView.findViewById(R.id.profile_image);
            vBgLike = itemView.findViewById(R.id.vBgLike);
            ivLike = (ImageView) itemView.findViewById(R.id.ivLike);
            username = (TextView) itemView.findViewById(R.id.username);
            title = (TextView) itemView.findViewById(R.id.title);
            body = (TextView) itemView.findViewById(R.id.body);
            vImageRoot = (FrameLayout) itemView.findViewById(R.id.RootImage);
            relativeLayout = (RelativeLayout) itemView.findViewById(R.id.RelativeLayout);
            tvUserId = (TextView) itemView.findViewById(R.id.user_id);
            tvCaption = (TextView) itemView.findViewById(R.id.caption);
            tvPostId = (TextView) itemView.findViewById(R.id.post_id);
            timeStamp = (TextView) itemView.findViewById(R.id.time_stamp);
            txtComments = (TextView) itemView.findViewById(R.id.txtComments);
            txtLike = (TextView) itemView.findViewById(R.id.txtLike);
            vFrameLayout = (FrameLayout) itemView.findViewById(R.id.vFrameLayout);
            textureImage = (ImageView) itemView.findViewById(R.id.textureImage);
            linearLayoutInner = (LinearLayout) itemView.findViewById(R.id.linearLayoutInner);

            txtRepost = (TextView) itemView.findViewById(R.id.txtRepost);
            btnRepost = (ImageButton) v.findViewById(R.id.btnRepost);

            txtReposted = (TextView) itemView.findViewById(R.id.txtReposted);
            btnReposted = (ImageButton) v.findViewById(R.id.btnReposted);
            linearLayoutReposted = (LinearLayout) itemView.findViewById(R.id.linear_layout_reposted);

            btnShare = (ImageButton) v.findViewById(R.id.btnShare);
        }

        // Uses the default font when the requested asset cannot be opened.
        public void loadFont(Context context, String typefacePath) {

            // The asset is opened and closed only to test that it exists. path ends up holding
            // either typefacePath or the fallback font asset, and both title and body then use the
            // resulting typeface.
            String path = null;

            try
            {
                InputStream is = context.getAssets().open(typefacePath);
                is.close();
                path = typefacePath;
            }
            catch (FileNotFoundException e)
            {
                path = "fonts/Raleway/Raleway-Regular.ttf";
            }
            catch (IOException e)
            {
                path = "fonts/Raleway/Raleway-Regular.ttf";
            }


            typeface = Typeface.createFromAsset(context.getAssets(), path);

            title.setTypeface(typeface);
            body.setTypeface(typeface);
        }

        public void bind(FeedItem item) {

            // The profile picture is scaled to fill the view and cropped, and the placeholder
            // covers both loading and failure.
            Picasso.get()
                    .load(item.getUser().getProfileImage()).placeholder(R.mipmap.placeholder).error(R.mipmap.placeholder)
                    .fit()
                    .centerCrop()
                    .into(profilePhoto);

            // Posting defers the runnable to a later turn of the UI thread's queue, after this
            // bind has returned.
            vFrameLayout.post(new ImageRootLayoutRunnable(this));

            // unescapeHtml4 turns entities back into characters, so a stored "a &amp; b" shows as
            // "a & b".
            username.setText(StringEscapeUtils.unescapeHtml4(item.getUser().getUsername()));
            timeStamp.setText(item.getTimestamp());
            title.setText(StringEscapeUtils.unescapeHtml4(item.getTitle()));
            body.setText(StringEscapeUtils.unescapeHtml4(item.getBody()));
            tvCaption.setText(StringEscapeUtils.unescapeHtml4(item.getCaption()));
            tvPostId.setText(String.valueOf(String.valueOf(item.getPostId())));
            txtLike.setText(item.getLikesCount());
            txtComments.setText(item.getCommentsCount());

            setRepostCount(item.getRepostCount());

            vImageRoot.setBackgroundColor(item.getBackgroundColor());
            title.setTextColor(item.getTextColor());
            body.setTextColor(item.getTextColor());

            // The same gravity value from the item positions the image root in its parent, the
            // inner layout, the body text and the title, so one setting aligns the whole card.
            FrameLayout.LayoutParams params =
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT);
            params.gravity = item.getGravity();

            vImageRoot.setLayoutParams(params);

            FrameLayout.LayoutParams linearLayParams =
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT);
            linearLayParams.gravity = item.getGravity();

            linearLayoutInner.setLayoutParams(linearLayParams);

            body.setGravity(item.getGravity());
            LinearLayout.LayoutParams titleParams =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.MATCH_PARENT);
            titleParams.gravity = item.getGravity();

            title.setLayoutParams(titleParams);

            if (context != null) {
                loadFont(context, item.getFontPath());
            }

            // The title is drawn a few sp larger than the body.
            int increment = 7;
            // With a text size of 14, the title gets 21 sp and the body 14 sp.
            int titleSize = item.getTextSize() + increment;

            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize);
            body.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTextSize());

            // The same marker characters configure both the caption link handler and the repost
            // highlight helper.
            char[] markers = {'_', '.'};

            // A new handler is built on each bind and attached to the caption, replacing the one
            // from the item shown before. Both colour arguments are the same link colour.
            linkClickHandler = LinkFactory.create(context.getResources().getColor(R.color.text_color_link),
                    new LinkClickCallback2(this), context.getResources().getColor(R.color.text_color_link), markers);
            linkClickHandler.attachTo(tvCaption);

            // Cancelling the old target stops an image requested for an earlier item from arriving
            // in this recycled row.
            if (picassoTarget != null) Picasso.get().cancelRequest(picassoTarget);
            picassoTarget = new ImageLoadTarget(this);

            Picasso.get()
                    .load(item.getImageUrl())
                    .placeholder(R.color.placeholder_color)
                    .error(R.color.placeholder_color)
                    .into(picassoTarget);

            // A like status of 1 shows the red heart, and any other value shows the outline. The
            // tag stores the same resource id, so the current icon can be read back from the
            // button.
            if (item.getLikeStatus() == 1) {
                btnLike.setImageResource(R.mipmap.ic_heart_red);
                btnLike.setTag(R.mipmap.ic_heart_red);
            } else {
                btnLike.setImageResource(R.mipmap.ic_action_heart_outline);
                btnLike.setTag(R.mipmap.ic_action_heart_outline);
            }

            // For repostedBy "x" the label reads "x reposted", and the highlight helper built next
            // is attached to that label.
            txtReposted.setText(item.getRepostedBy() + " reposted");

            if (context != null) {

                highlightLinkHelper = HighlightSpanBuilder.create(context.getResources().getColor(R.color.text_color_highlight),
                        new HighlightClickCallback(this), context.getResources().getColor(R.color.text_color_highlight), markers);


                highlightLinkHelper.attachTo(txtReposted);
            }

            // An empty repostedBy hides the icon, the label and their container; a null value
            // would throw here.
            if (item.getRepostedBy().equals("")) {

                btnReposted.setVisibility(View.GONE);
                txtReposted.setVisibility(View.GONE);
                linearLayoutReposted.setVisibility(View.GONE);
            } else {
                btnReposted.setVisibility(View.VISIBLE);
                txtReposted.setVisibility(View.VISIBLE);
                linearLayoutReposted.setVisibility(View.VISIBLE);
            }

            // The literal text "none" marks an absent title, body or caption and hides that view.
            // Any other value, including an empty string, keeps it visible.
            if (!item.getTitle().equals("none")) {
                title.setVisibility(View.VISIBLE);
            } else {
                title.setVisibility(View.GONE);
            }

            if (!item.getBody().equals("none")) {
                body.setVisibility(View.VISIBLE);
            } else {
                body.setVisibility(View.GONE);
            }

            if (!item.getCaption().equals("none")) {
                tvCaption.setVisibility(View.VISIBLE);
            } else {
                tvCaption.setVisibility(View.GONE);
            }
        }

        /**
         * A count of null, empty, the text "null", or one that parses to 0 hides the repost button
         * and count. "3" shows both with the text 3, and a non-numeric string such as "3k" throws
         * NumberFormatException from parseInt.
         */
        public void setRepostCount(String count) {

            if (count == null || count.isEmpty() || count.equals("null")) {
                btnRepost.setVisibility(View.GONE);
                txtRepost.setVisibility(View.GONE);
            } else if (Integer.parseInt(count) == 0) {
                btnRepost.setVisibility(View.GONE);
                txtRepost.setVisibility(View.GONE);
            } else {
                btnRepost.setVisibility(View.VISIBLE);
                txtRepost.setVisibility(View.VISIBLE);
                txtRepost.setText(count);
            }
        }
    }
}
