/*
 * Shows FeedItem posts in a RecyclerView, each as one card inflated from R.layout.item1. The
 * adapter owns the item list and offers lookups and edits by post id. onCreateViewHolder builds a
 * CellFeedViewHolder and attaches its click listeners once, and onBindViewHolder hands the item at
 * a position to bindPost, which fills text, colours, gravity, font, links and images from it.
 * Edits to counts or likes change the FeedItem objects in place without notifying RecyclerView, so
 * a row shows them when it is next bound.
 */
package io.mi.ra.kee.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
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

import butterknife.Bind;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.helper.LinkClickHandler;
import io.mi.ra.kee.ui.helper.LinkFactory;
import io.mi.ra.kee.ui.listener.PostActionListener;
import io.mi.ra.kee.ui.model.FeedItem;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import org.apache.commons.lang3.StringEscapeUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ListViewAdapter extends RecyclerView.Adapter {

    AdapterListener listener;

    public Context context;

    RecyclerView.Adapter wrappedAdapter;

    /**
     * Holds FeedItem objects in a raw list, and every accessor casts elements to FeedItem.
     */
    List items = new ArrayList<>();

    PostActionListener actionListener;

    private boolean loading = false;

    /**
     * Leaves context and actionListener null and keeps the empty list.
     */
    public ListViewAdapter() {

    }

    /**
     * Keeps the caller's list itself, not a copy, so the caller's later changes to it are seen
     * here. A non-null context must be an Activity, because each holder casts it to one.
     */
    public ListViewAdapter(Context context, List items, PostActionListener actionListener) {
        this.items = items;
        this.context = context;
        this.actionListener = actionListener;
    }

    /**
     * Linear scan returning the first item with a matching post id, or null when none matches.
     */
    public FeedItem findItemById(int id) {
        for (Object obj : items) {
            FeedItem item = (FeedItem) obj;
            if (item.getPostId() == id)
                return item;
        }
        return null;
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Sets the comment count on every item with that id; a null text is stored as the string
     * "null" because of String.valueOf.
     */
    public void updateItemText(int id, String text) {
        for (int i = 0; i < items.size(); i++) {
            FeedItem item = (FeedItem) items.get(i);
            if (item.getPostId() == id) {
                item.setCommentCount(String.valueOf(text));
            }
        }
    }

    /**
     * Same scan as updateItemText, writing the like count and status; bindPost treats a status of
     * 1 as liked and anything else as not liked.
     */
    public void updateItemTextAndValue(int id, String text, int likes) {
        for (int i = 0; i < items.size(); i++) {
            FeedItem item = (FeedItem) items.get(i);
            if (item.getPostId() == id) {
                item.setLikeCount(String.valueOf(text));
                item.setLikeStatus(likes);
            }
        }
    }

    public void setListener(AdapterListener listener) {
        this.listener = listener;
    }

    /**
     * The old count is read before addAll because it is where the new range starts: with 10 rows
     * and 5 new items RecyclerView is told of 5 inserts from position 10.
     */
    public void addItems(List items) {
        int oldItemsCount = getItemCount();
        this.items.addAll(items);
        notifyItemRangeInserted(oldItemsCount, items.size());
    }

    /**
     * Removes by index without notifying RecyclerView; callers must send the matching notification
     * themselves.
     */
    public void removeItemAt(int position) {
        this.items.remove(position);
    }

    /**
     * Removes every item with the id. Stepping i back after a removal rechecks the element that
     * slid into slot i: for ids [4, 4, 7] and id 4, both 4s go and [7] remains. No notification is
     * sent.
     */
    public void removeItemById(int id) {
        for (int i = 0; i < items.size(); i++) {
            FeedItem item = (FeedItem) items.get(i);
            if (item.getPostId() == id)
                items.remove(i--);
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

    /**
     * A single view type, so onCreateViewHolder ignores viewType and always inflates the same
     * card.
     */
    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    /**
     * Null entries are skipped, so the holder keeps whatever it showed before.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (items.get(position) != null) {
            ((CellFeedViewHolder) holder).bindPost((FeedItem) items.get(position));
        }
    }

    /**
     * attachToRoot is false because RecyclerView attaches the view itself. Listeners are attached
     * here rather than in onBindViewHolder, so each holder gets them once however often it is
     * recycled.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item1, parent, false);
        CellFeedViewHolder viewHolder = new CellFeedViewHolder(this, v, context);
        bindClickListeners(v, viewHolder);
        return viewHolder;
    }

    /**
     * Every holder field used here must be non-null, so btnRepost, txtComments, btnShare, txtLike
     * and txtRepost must all exist in R.layout.item1 along with the bound views.
     */
    private void bindClickListeners(View v, CellFeedViewHolder viewHolder) {
        viewHolder.btnComments.setOnClickListener(new CommentsClickListener(this, v, viewHolder));

        viewHolder.repostButton.setOnClickListener(new RepostButtonClickListener(this, v));

        viewHolder.commentsCountText.setOnClickListener(new CommentsTextClickListener(this, v, viewHolder));

        viewHolder.btnMore.setOnClickListener(new MoreClickListener(this, viewHolder));

        viewHolder.shareButton.setOnClickListener(new ShareClickListener(this, viewHolder, v));

        viewHolder.vImageRoot.setOnClickListener(new ImageClickListener(this, viewHolder));

        viewHolder.btnLike.setOnClickListener(new LikeClickListener(this, viewHolder));

        viewHolder.ivUserProfile.setOnClickListener(new ProfileClickListener(this, v));

        viewHolder.likesCountText.setOnClickListener(new LikesTextClickListener(this, v));

        viewHolder.repostCountText.setOnClickListener(new PostsPageRequest(this, v));
    }

    public static class CellFeedViewHolder extends RecyclerView.ViewHolder {

        Context context;
        Activity activity;
        @Bind(R.id.btnComments)
        public ImageButton btnComments;
        @Bind(R.id.btnMore)
        public ImageButton btnMore;

        TextView userIdText;

        TextView postIdText;

        TextView captionText;

        @Bind(R.id.ivLike)
        public ImageView ivLike;

        @Bind(R.id.btnLike)
        public ImageButton btnLike;

        TextView commentsCountText;

        TextView likesCountText;

        TextView repostCountText;

        @Bind(R.id.vBgLike)
        public View vBgLike;

        @Bind(R.id.username)
        public TextView username;

        @Bind(R.id.title)
        public TextView title;

        @Bind(R.id.vImageRoot)
        public FrameLayout vImageRoot;

        ImageView textureImage;

        @Bind(R.id.top_feed)
        public RelativeLayout ivUserProfile;

        @Bind(R.id.profile_image)
        public ImageView profilePhoto;

        @Bind(R.id.time_stamp)
        public TextView timeStamp;

        @Bind(R.id.body)
        public TextView body;

        FrameLayout vFrameLayout;

        @Bind(R.id.cv)
        public CardView cv;

        @Bind(R.id.RelativeLayout)
        public RelativeLayout relativeLayout;

        @Bind(R.id.linearLayoutInner)
        public LinearLayout linearLayoutInner;

        ImageButton repostButton;

        TextView repostedText;

        LinearLayout repostedLayout;

        private ImageButton repostedButton;

        ImageButton shareButton;

        private Target picassoTarget;

        private LinkClickHandler linkHelper;

        Typeface typeface;

        final ListViewAdapter adapter;

        View rootView;

        /**
         * A non-null context that is not an Activity makes the cast throw here. Views found
         * through v and through itemView come from the same root, since super(v) stores v as
         * itemView.
         */
        public CellFeedViewHolder(ListViewAdapter adapter, final View v, Context context) {
            super(v);
            this.adapter = adapter;
            this.context = context;
            activity = (Activity) context;
            this.rootView = v;
            this.btnComments = (ImageButton) v.findViewById(R.id.btnComments);
            this.btnMore = (ImageButton) v.findViewById(R.id.btnMore);
            this.btnLike = (ImageButton) v.findViewById(R.id.btnLike);
            this.ivUserProfile = (RelativeLayout) v.findViewById(R.id.top_feed);
            this.cv = (CardView) itemView.findViewById(R.id.cv);
            this.profilePhoto = (ImageView) itemView.findViewById(R.id.profile_image);
            this.vBgLike = itemView.findViewById(R.id.vBgLike);
            this.ivLike = (ImageView) itemView.findViewById(R.id.ivLike);
            this.username = (TextView) itemView.findViewById(R.id.username);
            this.title = (TextView) itemView.findViewById(R.id.title);
            this.body = (TextView) itemView.findViewById(R.id.body);
            this.vImageRoot = (FrameLayout) itemView.findViewById(R.id.vImageRoot);
            this.relativeLayout = (RelativeLayout) itemView.findViewById(R.id.RelativeLayout);
            this.userIdText = (TextView) itemView.findViewById(R.id.user_id);
            this.captionText = (TextView) itemView.findViewById(R.id.caption);
            this.postIdText = (TextView) itemView.findViewById(R.id.post_id);
            this.timeStamp = (TextView) itemView.findViewById(R.id.time_stamp);
            this.commentsCountText = (TextView) itemView.findViewById(R.id.txtComments);
            this.likesCountText = (TextView) itemView.findViewById(R.id.txtLike);
            this.vFrameLayout = (FrameLayout) itemView.findViewById(R.id.vFrameLayout);
            this.textureImage = (ImageView) itemView.findViewById(R.id.textureImage);
            this.linearLayoutInner = (LinearLayout) itemView.findViewById(R.id.linearLayoutInner);
            this.repostCountText = (TextView) itemView.findViewById(R.id.txtRepost);
            this.repostButton = (ImageButton) v.findViewById(R.id.btnRepost);
            this.repostedText = (TextView) itemView.findViewById(R.id.txtReposted);
            this.repostedButton = (ImageButton) v.findViewById(R.id.btnReposted);
            this.repostedLayout = (LinearLayout) itemView.findViewById(R.id.linear_layout_reposted);
            this.shareButton = (ImageButton) v.findViewById(R.id.btnShare);
        }

        /**
         * Opening and at once closing the asset only tests that fontPath exists; on a missing file
         * or any other read error the path falls back to Raleway Regular. A new Typeface is
         * created on every call and applied to title and body only.
         */
        public void loadFont(Context context, String fontPath) {
            try {
                context.getAssets().open(fontPath).close();
                Log.d("IOUtilities", "assetExists success: " + fontPath);
            } catch (FileNotFoundException e) {
                Log.d("IOUtilities", "assetExists failed: " + e.toString());
                fontPath = "fonts/Raleway/Raleway-Regular.ttf";
            } catch (IOException e) {
                fontPath = "fonts/Raleway/Raleway-Regular.ttf";
                Log.d("IOUtilities", "assetExists failed: " + e.toString());
            }
            typeface = Typeface.createFromAsset(context.getAssets(), fontPath);
            title.setTypeface(typeface);
            body.setTypeface(typeface);
        }

        /**
         * Runs each time a holder is reused, so every view it touches is set on each call to avoid
         * showing the previous item's state.
         */
        public void bindPost(FeedItem item) {
            Picasso.get().load(item.getUser().getProfileImage())
                    .placeholder(R.mipmap.placeholder)
                    .error(R.mipmap.placeholder)
                    .fit()
                    .centerCrop()
                    .into(profilePhoto);

            // The runnable runs later on the UI thread, after this method returns.
            vFrameLayout.post(new ReadyRunnable(this));

            repostedButton.setVisibility(View.GONE);
            repostedText.setVisibility(View.GONE);
            repostedLayout.setVisibility(View.GONE);
            username.setText(StringEscapeUtils.unescapeHtml4(item.getUser().getUsername()));
            timeStamp.setText(item.getTimeStamp());
            title.setText(StringEscapeUtils.unescapeHtml4(item.getTitle()));
            body.setText(StringEscapeUtils.unescapeHtml4(item.getBody()));
            captionText.setText(StringEscapeUtils.unescapeHtml4(item.getCaption()));
            postIdText.setText(String.valueOf(String.valueOf(item.getPostId())));
            likesCountText.setText(item.getLikeCount());
            commentsCountText.setText(item.getCommentCount());
            // Shows or hides the repost button and count, following the rules in setRepostCount.
            setRepostCount(item.getRepostCount());

            // The item's gravity goes to the image frame, the inner linear layout, the body text
            // and the title; the title gets LinearLayout params, so its parent must be a
            // LinearLayout.
            vImageRoot.setBackgroundColor(item.getBackgroundColor());
            title.setTextColor(item.getTextColor());
            body.setTextColor(item.getTextColor());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            params.gravity = item.getGravity();
            vImageRoot.setLayoutParams(params);

            FrameLayout.LayoutParams bodyParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            bodyParams.gravity = item.getGravity();
            linearLayoutInner.setLayoutParams(bodyParams);

            body.setGravity(item.getGravity());

            LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            linearParams.gravity = item.getGravity();
            title.setLayoutParams(linearParams);

            if (context != null)
                loadFont(context, item.getFont());
            // Titles are 7sp larger than the body: an item text size of 14 gives a 21sp title and
            // a 14sp body.
            int temp = item.getTextSize() + 7;

            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, temp);
            body.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTextSize());

            // A new link handler, with its callback tied to this holder, is built on each bind and
            // attached to the caption.
            linkHelper = LinkFactory.create(
                    context.getResources().getColor(R.color.text_color_link),
                    new LinkClickCallback2(this),
                    context.getResources().getColor(R.color.text_color_link), '_', '.');
            linkHelper.attachTo(captionText);

            // Cancelling the previous target matters for recycled holders: an image still loading
            // for the earlier item is then not delivered once this holder shows another post.
            if (picassoTarget != null)
                Picasso.get().cancelRequest(picassoTarget);
            picassoTarget = new ImageLoadTarget(this);
            Picasso.get()
                    .load(item.getBackgroundImage())
                    .placeholder(R.color.placeholder_color)
                    .error(R.color.placeholder_color)
                    .into(picassoTarget);

            // The icon's resource id is also stored as the button's tag, so code holding only the
            // button can tell which heart it shows.
            if (item.getLikeStatus() == 1) {
                btnLike.setImageResource(R.mipmap.ic_heart_red);
                btnLike.setTag(R.mipmap.ic_heart_red);
            } else {
                btnLike.setImageResource(R.mipmap.ic_action_heart_outline);
                btnLike.setTag(R.mipmap.ic_action_heart_outline);
            }

            // The literal "none" marks an absent title, body or caption and hides that view; any
            // other string shows it.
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
                captionText.setVisibility(View.VISIBLE);
            } else {
                captionText.setVisibility(View.GONE);
            }
        }

        /**
         * Null, empty, "null" and "0" all hide the repost button and count; "3" shows both with
         * that text. Other non-numeric text makes Integer.parseInt throw NumberFormatException.
         */
        public void setRepostCount(String text) {
            if (text == null || text.isEmpty() || text.equals("null")) { // the literal "null" counts as missing
                repostButton.setVisibility(View.GONE);
                repostCountText.setVisibility(View.GONE);
            } else if (Integer.parseInt(text) == 0) {
                repostButton.setVisibility(View.GONE);
                repostCountText.setVisibility(View.GONE);
            } else {
                repostButton.setVisibility(View.VISIBLE);
                repostCountText.setVisibility(View.VISIBLE);
                repostCountText.setText(text);
            }
        }

    }
}
