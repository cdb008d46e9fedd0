/*
 * Holds the views of one discover feed card and fills them from a FeedItem. The constructor looks
 * up every view by id, including the ones that carry no binding annotation. bindItem then loads
 * the profile picture and the post image with Picasso, sets HTML-unescaped texts, colours,
 * gravity, font and size, turns the caption into links, sets the like and follow state, and hides
 * sections whose text is "none". A reused holder keeps its previous image target in a field, so
 * the next bind can cancel that load before starting a new one. The adapter's tag is shared with
 * every card.
 */
package io.mi.ra.kee.ui.testAndDelete;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.helper.LinkClickHandler;
import io.mi.ra.kee.ui.helper.LinkFactory;
import io.mi.ra.kee.ui.model.FeedItem;

import java.io.FileNotFoundException;
import java.io.IOException;

public class ListViewAdapterDiscover$CellFeedViewHolder extends RecyclerView.ViewHolder {
    @Bind(R.id.btnComments) public ImageButton btnComments;
    @Bind(R.id.btnMore) public ImageButton btnMore;
    @Bind(R.id.btnLike) public ImageButton btnLike;
    @Bind(R.id.top_feed) public RelativeLayout ivUserProfile;
    @Bind(R.id.cv) public CardView cv;
    @Bind(R.id.profile_image) public ImageView profilePhoto;
    @Bind(R.id.vBgLike) public View vBgLike;
    @Bind(R.id.ivLike) public ImageView ivLike;
    @Bind(R.id.username) public TextView username;
    @Bind(R.id.title) public TextView title;
    @Bind(R.id.body) public TextView body;
    @Bind(R.id.ImageRoot) public FrameLayout vImageRoot;
    @Bind(R.id.RelativeLayout) public RelativeLayout relativeLayout;
    View rootView;
    TextView userIdText;
    TextView tagText;
    TextView captionText;
    TextView postIdText;
    @Bind(R.id.time_stamp) public TextView timeStamp;
    TextView commentsCount;
    TextView likesCount;
    FrameLayout imageContainer;
    ImageView textureImage;
    @Bind(R.id.linearLayoutInner) public LinearLayout linearLayoutInner;
    TextView followButton;
    TextView repostCount;
    ImageButton repostButton;
    ImageButton shareButton;
    Context context;
    final ListViewAdapterDiscover adapter;
    private com.squareup.picasso.Target imageCallback;
    Activity activity;

    Typeface typeface;
    private LinkClickHandler linkHelper;

    /**
     * The context must be an Activity, because it is cast to one below and any other Context type
     * throws ClassCastException.
     */
    public ListViewAdapterDiscover$CellFeedViewHolder(final ListViewAdapterDiscover adapter, View itemView,  Context context) {
        super(itemView);
        this.adapter = adapter;
        this.context = context;
        this.activity = (Activity) context;
        this.rootView = itemView;


        // The annotated fields are also assigned here from findViewById, so they are set whether
        // or not a ButterKnife bind runs.
        btnComments = (ImageButton) rootView.findViewById(R.id.btnComments);
        btnMore = (ImageButton) rootView.findViewById(R.id.btnMore);
        btnLike = (ImageButton) rootView.findViewById(R.id.btnLike);
        ivUserProfile = (RelativeLayout) rootView.findViewById(R.id.top_feed);

        cv = (CardView)itemView.findViewById(R.id.cv);
        profilePhoto = (ImageView) itemView.findViewById(R.id.profile_image);
        vBgLike =itemView.findViewById(R.id.vBgLike);
        ivLike = (ImageView) itemView.findViewById(R.id.ivLike);
        username = (TextView) itemView.findViewById(R.id.username);
        title = (TextView) itemView.findViewById(R.id.title);
        body = (TextView) itemView.findViewById(R.id.body);
        vImageRoot = (FrameLayout) itemView.findViewById(R.id.ImageRoot);
        relativeLayout = (RelativeLayout) itemView.findViewById(R.id.RelativeLayout);
        // Fields without an annotation, such as these, get their views only from the lookups in
        // this constructor.
        userIdText = (TextView) itemView.findViewById(R.id.user_id);
        tagText = (TextView) itemView.findViewById(R.id.tag);
        captionText = (TextView) itemView.findViewById(R.id.caption);
        postIdText = (TextView) itemView.findViewById(R.id.post_id);
        timeStamp = (TextView) itemView.findViewById(R.id.time_stamp);
        commentsCount = (TextView) itemView.findViewById(R.id.txtComments);
        likesCount = (TextView) itemView.findViewById(R.id.txtLike);
        imageContainer = (FrameLayout) itemView.findViewById(R.id.vFrameLayout);
        textureImage = (ImageView) itemView.findViewById(R.id.textureImage);
        linearLayoutInner = (LinearLayout) itemView.findViewById(R.id.linearLayoutInner);


        followButton = (TextView) itemView.findViewById(R.id.follow);
        repostCount = (TextView) itemView.findViewById(R.id.txtRepost);
        repostButton = (ImageButton) rootView.findViewById(R.id.btnRepost);
        shareButton = (ImageButton) rootView.findViewById(R.id.btnShare);
    }

    // Falls back to the default font when the asset is missing
    public void loadFont(Context context, String path){
        // Opening the asset and closing it at once only checks that it exists. Either exception
        // switches the path to the Raleway regular font.
        try{
            context.getAssets().open(path).close();
        }catch (FileNotFoundException e) {
            path = "fonts/Raleway/Raleway-Regular.ttf";
        } catch (IOException e) {
            path = "fonts/Raleway/Raleway-Regular.ttf";
        }

        // The resolved typeface is kept in the field and applied to title and body only. The
        // caption, username and other texts keep their own fonts.
        typeface = Typeface.createFromAsset(context.getAssets(), path);
        title.setTypeface(typeface);
        body.setTypeface(typeface);
    }

    public void bindItem(FeedItem item) {
        com.squareup.picasso.Picasso.get()
                .load(item.getUser().getProfilePicture())
                .placeholder(R.mipmap.placeholder)
                .error(R.mipmap.placeholder)
                .fit()
                .centerCrop()
                .into(profilePhoto);

        // Queued on the container's message queue, so the task runs later on the UI thread, after
        // this binding has finished.
        imageContainer.post(new ImageContainerTask(this));

        // adapter.tag must be non-null here, because the log line calls toString on it.
        vImageRoot.setTag(adapter.tag);
        Log.d("test", vImageRoot.getTag().toString());

        tagText.setText(adapter.tag);
        // HTML entities in the user's texts are decoded before display, so "&amp;" is shown as
        // "&".
        username.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(item.getUser().getUsername()));
        timeStamp.setText(item.getTimeStamp());
        title.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(item.getTitle()));
        body.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(item.getBody()));
        captionText.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(item.getCaption()));
        this.postIdText.setText(String.valueOf(String.valueOf(item.getPostId())));
        // The likes and comments counts are already strings in the item and are shown as they are.
        likesCount.setText(item.getLikesCount());
        commentsCount.setText(item.getCommentsCount());
        // The repost count goes through updateRepostCount, which hides both the button and the
        // count when the value is missing or zero.
        updateRepostCount(item.getRepostCount());






        vImageRoot.setBackgroundColor(item.getBackgroundColor());
        title.setTextColor(item.getTextColor());
        body.setTextColor(item.getTextColor());

        // FrameLayout params are used here, which assumes vImageRoot's parent is a FrameLayout.
        // The item's gravity is applied at three levels: the root inside its parent, the inner
        // layout, and the title's LinearLayout params.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = item.getGravity();
        vImageRoot.setLayoutParams(params);

        FrameLayout.LayoutParams params_insid_RL = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params_insid_RL.gravity = item.getGravity();
        linearLayoutInner.setLayoutParams(params_insid_RL);

        // The body also aligns its text with the gravity itself, while the title is positioned
        // only through its layout params.
        body.setGravity(item.getGravity());


        LinearLayout.LayoutParams paramsTitle = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        paramsTitle.gravity = item.getGravity();
        title.setLayoutParams(paramsTitle);

        if(context != null) {
            loadFont(context, item.getFont());
        }
        // The title is always 7sp larger than the body. For example, a font size of 14 gives a
        // 21sp title and a 14sp body.
        int bodyFont = item.getFontSize() + 7;
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, bodyFont);
        body.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getFontSize());

        // A new link handler is created on every bind, with the link colour passed for both colour
        // arguments. The listener gets this holder so it can act on this card.
        linkHelper = LinkFactory.create(context.getResources().getColor(R.color.text_color_link), new CaptionLinkListener(this), context.getResources().getColor(R.color.text_color_link), '_', '.');
        linkHelper.attach(captionText);

        // Cancelling the previous target stops an image still loading for an earlier item from
        // landing in this reused card.
        if (imageCallback != null) {
            com.squareup.picasso.Picasso.get().cancelRequest(imageCallback);
        }
        // Picasso keeps only a weak reference to a Target, so storing it in the field keeps it
        // alive until the load finishes.
        imageCallback = new FeedImageTarget(this);
        com.squareup.picasso.Picasso.get()
                .load(item.getImageUrl())
                .placeholder(R.color.placeholder_color)
                .error(R.color.placeholder_color)
                .into(imageCallback);

        // Only a like status of 1 shows the red heart. The icon's resource id is also stored as
        // the button's tag, so the current state can be read back from the view.
        if (item.getLikeStatus() == 1) {
            btnLike.setImageResource(R.mipmap.ic_heart_red);
            btnLike.setTag(R.mipmap.ic_heart_red);
        }else{
            btnLike.setImageResource(R.mipmap.ic_action_heart_outline);
            btnLike.setTag(R.mipmap.ic_action_heart_outline);
        }

        // Compares the author with the logged-in user from the application helper, so a user's own
        // posts never show a follow button.
        if(item.getUser().getUsername().equals(MyApplication.getInstance().getHelper().getUser().getUsername())){
            followButton.setVisibility(View.GONE);
        }else {
            // check auth user follow
            followButton.setVisibility(View.VISIBLE);
            // A follow status of 1 shows the filled "following" style with white text. Any other
            // value shows the "follow" style in the primary colour.
            if (item.getUser().getFollowStatus() == 1) {
                followButton.setText("following");
                followButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_following));
                followButton.setTextColor(Color.WHITE);
            } else {
                followButton.setText("follow");
                followButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_follow_user_list));
                followButton.setTextColor(context.getResources().getColor(R.color.style_color_primary));
            }
        }


        // The literal string "none" marks an absent title, body or caption, and the matching view
        // is removed from the layout with GONE.
        if(!item.getTitle().equals("none")){
            title.setVisibility(View.VISIBLE);
        }else{
            title.setVisibility(View.GONE);
        }

        if(!item.getBody().equals("none")){
            body.setVisibility(View.VISIBLE);
        }else{
            body.setVisibility(View.GONE);
        }
        if(!item.getCaption().equals("none")){
            captionText.setVisibility(View.VISIBLE);
        }else{
            captionText.setVisibility(View.GONE);
        }


    }

    /**
     * A count that is null, empty or the text "null" hides the repost button and count, and so
     * does a count of "0". A count of "5" shows both with the text "5". Any other string must
     * parse as an integer.
     */
    public void updateRepostCount(String count){
        if(count !=null && !count.isEmpty() && !count.equals("null")) {
            if(Integer.parseInt(count) == 0){
                repostButton.setVisibility(View.GONE);
                repostCount.setVisibility(View.GONE);
            }else{
                repostButton.setVisibility(View.VISIBLE);
                repostCount.setVisibility(View.VISIBLE);
                repostCount.setText(count);
            }

        }else{
            repostButton.setVisibility(View.GONE);
            repostCount.setVisibility(View.GONE);
        }
    }
}
