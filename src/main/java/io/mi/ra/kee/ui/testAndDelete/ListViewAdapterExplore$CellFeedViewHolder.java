/*
 * Holds the views of one explore feed row and fills them from a FeedItem. The constructor looks up
 * each view by id in the inflated row and keeps the parent adapter and the context, cast to an
 * Activity. bindItem then sets HTML-unescaped text, counts, colours, gravity, font, caption link
 * handling and the like and follow state, and starts image loads with Picasso. The current image
 * Target is kept in a field, so a later bind of the same recycled holder cancels the earlier
 * request before starting a new one.
 */
package io.mi.ra.kee.ui.testAndDelete;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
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
import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.helper.LinkClickHandler;
import io.mi.ra.kee.ui.helper.LinkFactory;
import io.mi.ra.kee.ui.model.FeedItem;

import org.apache.commons.lang3.StringEscapeUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ListViewAdapterExplore$CellFeedViewHolder extends RecyclerView.ViewHolder {

    @Bind(R.id.username)
    public TextView username;
    @Bind(R.id.title)
    public TextView title;
    @Bind(R.id.body)
    public TextView body;
    @Bind(R.id.time_stamp)
    public TextView timeStamp;
    FrameLayout imageFrame;
    ImageView textureImage;
    TextView followButton, userIdView, captionView, postIdView, commentsCountView, likeCountView, repostCountView;
    @Bind(R.id.profile_image)
    public ImageView profilePhoto;
    @Bind(R.id.cv)
    public CardView cv;
    @Bind(R.id.btnLike)
    public ImageButton btnLike;
    @Bind(R.id.btnMore)
    public ImageButton btnMore;
    @Bind(R.id.top_feed)
    public RelativeLayout ivUserProfile;
    @Bind(R.id.btnComments)
    public ImageButton btnComments;
    ImageButton repostButton;
    ImageButton shareButton;
    @Bind(R.id.vBgLike)
    public View vBgLike;
    @Bind(R.id.ivLike)
    public ImageView ivLike;
    @Bind(R.id.vImageRoot)
    public FrameLayout vImageRoot;
    @Bind(R.id.RelativeLayout)
    public RelativeLayout relativeLayout;
    @Bind(R.id.linearLayoutInner)
    public LinearLayout linearLayoutInner;
    Typeface typeface;
    /**
     * This is the Target of the image load in progress. bindItem cancels it before replacing it.
     */
    private Target target;
    private LinkClickHandler linkHandler;

    /**
     * The context is cast to Activity, so any other kind of context makes construction fail. The
     * adapter attaches click listeners to repostButton, shareButton, followButton and the count
     * views right after construction, so the row layout must contain each of those ids.
     */
    public ListViewAdapterExplore$CellFeedViewHolder(final ListViewAdapterExplore parentAdapter, final View itemView, final Context context) {
        super(itemView);
        this.context = context;
        activity = (Activity) context;
        this.itemRoot = itemView;
        btnComments = (ImageButton) itemView.findViewById(R.id.btnComments);
        btnMore = (ImageButton) itemView.findViewById(R.id.btnMore);
        btnLike = (ImageButton) itemView.findViewById(R.id.btnLike);
        ivUserProfile = (RelativeLayout) itemView.findViewById(R.id.top_feed);
        cv = (CardView) itemView.findViewById(R.id.cv);
        profilePhoto = (ImageView) itemView.findViewById(R.id.profile_image);
        vBgLike = itemView.findViewById(R.id.vBgLike);
        ivLike = (ImageView) itemView.findViewById(R.id.ivLike);
        username = (TextView) itemView.findViewById(R.id.username);
        title = (TextView) itemView.findViewById(R.id.title);
        body = (TextView) itemView.findViewById(R.id.body);
        vImageRoot = (FrameLayout) itemView.findViewById(R.id.vImageRoot);
        relativeLayout = (RelativeLayout) itemView.findViewById(R.id.RelativeLayout);
        userIdView = (TextView) itemView.findViewById(R.id.user_id);
        captionView = (TextView) itemView.findViewById(R.id.caption);
        postIdView = (TextView) itemView.findViewById(R.id.post_id);
        timeStamp = (TextView) itemView.findViewById(R.id.time_stamp);
        commentsCountView = (TextView) itemView.findViewById(R.id.txtComments);
        likeCountView = (TextView) itemView.findViewById(R.id.txtLike);
        imageFrame = (FrameLayout) itemView.findViewById(R.id.vFrameLayout);
        textureImage = (ImageView) itemView.findViewById(R.id.textureImage);
        linearLayoutInner = (LinearLayout) itemView.findViewById(R.id.linearLayoutInner);
        followButton = (TextView) itemView.findViewById(R.id.follow);
        repostCountView = (TextView) itemView.findViewById(R.id.txtRepost);
        repostButton = (ImageButton) itemView.findViewById(R.id.btnRepost);
        shareButton = (ImageButton) itemView.findViewById(R.id.btnShare);
        this.parentAdapter = parentAdapter;
    }

    Activity activity;
    Context context;
    final ListViewAdapterExplore parentAdapter;

    /**
     * Opens the named asset and closes it straight away, only to test that it exists. On any
     * IOException the name falls back to the Raleway regular file. A Typeface is created on every
     * call and applied only to title and body.
     */
    public void loadFont(final Context context, String fontType) {
        // Fall back to the default font when the asset cannot be opened
        try {
            final InputStream stream = context.getAssets().open(fontType);
            stream.close();
        } catch (final FileNotFoundException e) {
            fontType = "fonts/Raleway/Raleway-Regular.ttf";
        } catch (final IOException e) {
            fontType = "fonts/Raleway/Raleway-Regular.ttf";
        }
        typeface = Typeface.createFromAsset(context.getAssets(), fontType);
        title.setTypeface(typeface);
        body.setTypeface(typeface);
    }

    /**
     * Runs on every bind, including when a recycled holder gets a different item, so every view it
     * changes is set on both branches. Title, body and caption must not be null, because each is
     * compared with the literal "none".
     */
    public void bindItem(final FeedItem feedItem) {

        //load profile image
        Picasso.get().load(feedItem.getUser().getProfileImage()).placeholder(R.mipmap.placeholder).error(R.mipmap.placeholder).fit().centerCrop().into(profilePhoto);

        // View.post queues the runnable on the UI thread, so it runs after this bind returns
        // rather than during it.
        imageFrame.post(new LayoutPostRunnable(this));

        username.setText(StringEscapeUtils.unescapeHtml4(feedItem.getUser().getUsername()));
        timeStamp.setText(feedItem.getTimeStamp());
        title.setText(StringEscapeUtils.unescapeHtml4(feedItem.getTitle()));
        body.setText(StringEscapeUtils.unescapeHtml4(feedItem.getBody()));
        captionView.setText(StringEscapeUtils.unescapeHtml4(feedItem.getCaption()));

        postIdView.setText(String.valueOf(String.valueOf(feedItem.getFeedId())));

        likeCountView.setText(feedItem.getLikeCount());
        commentsCountView.setText(feedItem.getCommentCount());
        setRepostCount(feedItem.getRepostCount());

        vImageRoot.setBackgroundColor(feedItem.getBackgroundColor());
        title.setTextColor(feedItem.getTextColor());
        body.setTextColor(feedItem.getTextColor());

        // The gravity from the item is applied at four levels: the root fills its parent, the
        // inner layout wraps its content, and the body and title follow. Fresh layout params
        // replace the ones from the layout file each time.
        final FrameLayout.LayoutParams layoutGravityRoot = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutGravityRoot.gravity = feedItem.getGravity();
        vImageRoot.setLayoutParams(layoutGravityRoot);

        final FrameLayout.LayoutParams layoutGravityInner = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutGravityInner.gravity = feedItem.getGravity();
        linearLayoutInner.setLayoutParams(layoutGravityInner);

        body.setGravity(feedItem.getGravity());
        final LinearLayout.LayoutParams layoutGravityTitle = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutGravityTitle.gravity = feedItem.getGravity();
        title.setLayoutParams(layoutGravityTitle);

        if (context != null) {
            loadFont(context, feedItem.getFont());
        }
        // The title is always 7 sp larger than the body. For example, a text size of 14 gives the
        // title 21 sp and the body 14 sp.
        int titleTextSize = 7;
        titleTextSize += feedItem.getTextSize();
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleTextSize);
        body.setTextSize(TypedValue.COMPLEX_UNIT_SP, feedItem.getTextSize());
        // A new link handler is built on each bind and applied to the caption. Link clicks go to a
        // LinkClickCallback that holds this holder.
        linkHandler = LinkFactory.create(context.getResources().getColor(R.color.text_color_link), new LinkClickCallback(this), context.getResources().getColor(R.color.text_color_link), '_', '.');
        linkHandler.handle(captionView);

        // Cancelling the old Target stops an image requested for an earlier item from landing on a
        // holder that now shows a different item.
        if (target != null) {
            Picasso.get().cancelRequest(target);
        }
        target = new ImageLoadCallback(this);

        Picasso.get().load(feedItem.getImageUrl()).placeholder(R.color.placeholder_color).error(R.color.placeholder_color).into(target);

        // A like status of 1 shows the red heart. The button's tag records which drawable id is
        // shown, so the current state can be read back from the button itself.
        if (feedItem.getLikeStatus() == 1) {
            btnLike.setImageResource(R.mipmap.ic_heart_red);
            btnLike.setTag(R.mipmap.ic_heart_red);
        } else {
            btnLike.setImageResource(R.mipmap.ic_action_heart_outline);
            btnLike.setTag(R.mipmap.ic_action_heart_outline);
        }

        // A post by the signed-in user, matched by username, hides the follow button. Otherwise a
        // follow status of 1 shows the "following" style with white text, and any other value
        // shows "follow".
        if (feedItem.getUser().getUsername().equals(MyApplication.getInstance().getHelper().getUser().getUsername())) {
            followButton.setVisibility(View.GONE);
        } else {
            followButton.setVisibility(View.VISIBLE);
            if (feedItem.getUser().getFollowStatus() == 1) {
                followButton.setText("following");
                Drawable drawable;
                drawable = context.getResources().getDrawable(R.drawable.btn_following);
                followButton.setBackgroundDrawable(drawable);
                followButton.setTextColor(Color.WHITE);
            } else {
                followButton.setText("follow");
                Drawable drawable;
                drawable = context.getResources().getDrawable(R.drawable.btn_follow_user_list);
                followButton.setBackgroundDrawable(drawable);
                followButton.setTextColor(context.getResources().getColor(R.color.style_color_primary));
            }
        }

        // The literal string "none" marks a missing title, body or caption. That view is hidden
        // with GONE, so it takes no space in the row.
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

        if (!feedItem.getCaption().equals("none")) {
            captionView.setVisibility(View.VISIBLE);
        } else {
            captionView.setVisibility(View.GONE);
        }
    }

    /**
     * A null value, an empty string or the text "null" hides both the repost button and the repost
     * count, and so does a parsed value of 0. For example, "3" shows both with the text "3". Text
     * that is not an integer makes parseInt throw NumberFormatException.
     */
    public void setRepostCount(String repostCount) {
        if (repostCount != null && !repostCount.isEmpty() && !repostCount.equals("null")) {
            if (Integer.parseInt(repostCount) == 0) {
                repostButton.setVisibility(View.GONE);
                repostCountView.setVisibility(View.GONE);
            } else {
                repostButton.setVisibility(View.VISIBLE);
                repostCountView.setVisibility(View.VISIBLE);
                repostCountView.setText(String.valueOf(repostCount));
            }
        } else {
            repostButton.setVisibility(View.GONE);
            repostCountView.setVisibility(View.GONE);
        }
    }

    /**
     * This is the inflated row view passed to the constructor.
     */
    View itemRoot;
}
