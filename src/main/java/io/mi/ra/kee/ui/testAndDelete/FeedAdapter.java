/*
 * Feeds a RecyclerView from a list of Listing posts, drawing each one into a FeedViewHolder and
 * sending taps on its buttons to a FeedActionListener or, for likes, to a DiscoverFeed callback.
 * The adapter keeps the list it was given and edits it in place. Lookups and updates match posts
 * by getPostId(), and some of them change the list without notifying the view. onCreateViewHolder
 * inflates a row and wires its click handlers once. onBindViewHolder then calls bind, which fills
 * in text, colors, alignment, fonts and a background image loaded through Picasso. Like taps
 * change the local count and status first and then ask for that row to be rebound.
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

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.HashTagActivity;
import io.mi.ra.kee.ui.activity.OtherUserProfile;
import io.mi.ra.kee.ui.helper.HashTagHelper;
import io.mi.ra.kee.ui.model.Listing;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    RecyclerView.Adapter delegateAdapter;
    /**
     * Receives the likePost and unlikePost calls from the two like handlers. When it is null,
     * those handlers skip both the server call and the local change but still ask for a rebind.
     */
    private DiscoverFeed likeCallback;
    /**
     * The constructor replaces this empty default with the caller's own list, so additions and
     * removals made here also appear in the list the caller holds, and the other way round.
     */
    private List<Listing> items = new ArrayList<>();
    private FeedActionListener listener;
    private boolean expanded = false;
    private boolean editable = false;
    /**
     * Shown unchanged on every row and stored as the image area's view tag; it does not vary from
     * post to post.
     */
    String tag;
    public Context context;
    /**
     * The Boolean editable argument is unboxed into the field, so passing null throws a
     * NullPointerException. The context must be an Activity, because each FeedViewHolder casts it.
     */
    public FeedAdapter(Context context, List<Listing> items,DiscoverFeed likeCallback,String tag,Boolean editable){
        this.items = items;
        this.context=context;
        this.likeCallback=likeCallback;
        this.tag = tag;
        this.editable = editable;

    }


    /**
     * Posts are keyed by getPostId(). Returns the first match, or null when none matches.
     */
    public Listing findItem(int id){


        for(Listing item: items){

            if(item.getPostId() == id){
                return item;
            }
        }
        return null;
    }


    /**
     * Empties the shared list and redraws everything, since no single range describes the change.
     */
    public void clear(){
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Every post with the id gets the new comment count, not just the first one. The view is not
     * notified, so the change shows on the next bind. A null text is stored as the string "null".
     */
    public void updateItemText(int id,String text){


        for(int i = 0;i<items.size();i++ ){

            if(items.get(i).getPostId() == id){
                items.get(i).setCommentsCount(String.valueOf(text));
            }
        }
    }


    /**
     * likeStatus 1 marks the post as liked and 0 as not liked, matching what the like handlers write.
     */
    public void updateItemLike(int id,String likes,int likeStatus){


        // As in updateItemText, all matching posts are updated and no redraw is requested here.
        for(int i = 0;i<items.size();i++ ){

            if(items.get(i).getPostId() == id){
                items.get(i).setLikesCount(String.valueOf(likes));
                items.get(i).setLikeStatus(likeStatus);
            }
        }
    }

    public void setListener(FeedActionListener listener) {
        this.listener = listener;
    }

    public void addItems(List<Listing> items){

        // The size is read before addAll, so it is the index where the new posts start: with 10
        // posts and 5 added, rows 10 to 14 are announced. The parameter shadows the field, so
        // items.size() below counts only the new posts.
        int curSize = getItemCount();
        this.items.addAll(items);
        notifyItemRangeInserted(curSize,items.size());
    }

    public void removeAt(int position){

        // Only the list changes; the caller has to notify the adapter of the removed position.
        this.items.remove(position);
    }

    /**
     * Removes posts whose getPostId() equals the id, without notifying the adapter.
     */
    public void removeById(int Id){


        for(int i=0;i<items.size();i++) {
            if(items.get(i).getPostId() == Id) {
                items.remove(i);
                // Steps back so that the element which slid into index i is checked too: with ids
                // [4, 4, 7] and Id 4, both 4s are removed and 7 remains.
                i--;

            }
        }
    }


    /**
     * Callbacks fired from bindClickListeners, which passes the row's root view as the view
     * argument unless noted below. setListener must be called before any tap arrives, because no
     * handler checks the listener for null.
     */
    public interface FeedActionListener {

        void onAvatarClick(View view);

        /**
         * The moreButton handler calls this with the clicked button, then the post id in the
         * second slot, then the owner's user id and the adapter position.
         */
        void onLikeAreaClick(View clickedView, int adapterPosition, int userId, int position);

        /**
         * Called by shareButton with the post id and the row view.
         */
        void onPositionAction(int id, View clickedView);

        /**
         * Called by commentsButton and commentsText with the row view, the adapter position, the
         * post id and the owner's username.
         */
        void onItemClick(View clickedView, int position,int id,String userid);

        /**
         * Called when the like count text is tapped.
         */
        void onMoreClick(View view);

        /**
         * Called by both repostButton and repostText.
         */
        void onShareClick(View view);
    }




    /**
     * A non-static inner class, so bind reads the adapter's tag field and the click handlers reach
     * the adapter's items list.
     */
    public class FeedViewHolder extends RecyclerView.ViewHolder{


        private ImageButton shareButton;
        private ImageButton repostButton;
        TextView repostText;

        ImageView textureImage;
        FrameLayout frameLayout;
        public LinearLayout innerLayout;
        private View itemRoot;
        private HashTagHelper linker;
        private Target imageTarget;
        Typeface typeface;
        private Activity activity;
        Context context;
        public CardView card;
        public RelativeLayout topLayout;
        public ImageButton commentsButton;
        public ImageButton moreButton;
        public ImageButton likeButton;
        public RelativeLayout contentLayout;

        public ImageView profileImage;
        public View likeBackground;
        public ImageView likeIcon;
        public TextView username;
        public TextView title;
        public TextView body;
        public FrameLayout imageRoot;
        TextView userIdText;
        TextView captionText;
        TextView postIdText;
        public TextView timeText;
        TextView tagText;
        TextView commentsText;
        TextView likeText;

        public FeedViewHolder(View itemView,Context context) {
            super(itemView);

            this.context = context;
            // The cast requires an Activity. Profile links opened from bind use it for openProfile
            // and for the transition override.
            activity = (Activity)context;
            itemRoot = itemView;
            commentsButton = (ImageButton) itemView.findViewById(R.id.btnComments);
            moreButton = (ImageButton) itemView.findViewById(R.id.btnMore);
            likeButton = (ImageButton) itemView.findViewById(R.id.btnLike);
            topLayout = (RelativeLayout) itemView.findViewById(R.id.top_feed);

            card = (CardView) itemView.findViewById(R.id.cv);
            profileImage = (ImageView) itemView.findViewById(R.id.profile_image);
            likeBackground = itemView.findViewById(R.id.vBgLike);
            likeIcon = (ImageView) itemView.findViewById(R.id.ivLike);
            username = (TextView) itemView.findViewById(R.id.username);
            title = (TextView) itemView.findViewById(R.id.title);
            body = (TextView) itemView.findViewById(R.id.body);
            imageRoot = (FrameLayout) itemView.findViewById(R.id.vImageRoot);
            contentLayout = (RelativeLayout) itemView.findViewById(R.id.RelativeLayout);
            userIdText = (TextView) itemView.findViewById(R.id.user_id);
            tagText = (TextView) itemView.findViewById(R.id.tag);
            captionText = (TextView) itemView.findViewById(R.id.caption);
            postIdText = (TextView) itemView.findViewById(R.id.post_id);
            timeText = (TextView) itemView.findViewById(R.id.time_stamp);
            commentsText = (TextView) itemView.findViewById(R.id.txtComments);
            likeText = (TextView) itemView.findViewById(R.id.txtLike);
            frameLayout =(FrameLayout)itemView.findViewById(R.id.vFrameLayout);
            textureImage = (ImageView)itemView.findViewById(R.id.textureImage);
            innerLayout = (LinearLayout) itemView.findViewById(R.id.linearLayoutInner);
            repostText = (TextView)itemView.findViewById(R.id.txtRepost);
            repostButton = (ImageButton)itemView.findViewById(R.id.btnRepost);
            shareButton = (ImageButton)itemView.findViewById(R.id.btnShare);
        }

        /**
         * Opening and closing the asset checks that it exists. When it is missing, the Raleway
         * regular font is used instead, so createFromAsset gets either a path that opened or the
         * fallback. Only title and body receive the typeface.
         */
        public void applyFont(Context context,String font) {
            String fontName;
            try {
                fontName = font;
                context.getAssets().open(fontName).close();
            } catch (IOException e) {
                // fall back to the default font when the asset is missing
                fontName = "fonts/Raleway/Raleway-Regular.ttf";
            }
            typeface = Typeface.createFromAsset(context.getAssets(), fontName);
            title.setTypeface(typeface);
            body.setTypeface(typeface);

        }



        /**
         * Runs on every bind, including for recycled holders, so each view it touches is set again
         * rather than left over from the previous post.
         */
        public void bind(Listing item) {
            String imageUrl = item.getOwner().getPhoto();
            Picasso.get().load(imageUrl)
                    .placeholder(R.mipmap.placeholder)
                    .error(R.mipmap.placeholder)
                    .fit().centerCrop()
                    .into(profileImage);

            // Posted so that it runs after layout, when the card has a width. A card 1080px wide
            // gives the frame a minimum height of 1080px, which keeps the image area at least
            // square.
            frameLayout.post(new Runnable() {
                @Override
                public void run() {
                    frameLayout.setMinimumHeight(card.getWidth());
                    frameLayout.postInvalidate();
                }
            });

            imageRoot.setTag(tag);
            Log.d("test",imageRoot.getTag().toString());
            tagText.setText(tag);
            // unescapeHtml4 turns HTML entities such as &amp; back into characters before display.
            username.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(item.getOwner().getUsername()));
            timeText.setText(item.getTimestamp());
            title.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(item.getTitle()));
            body.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(item.getBody()));
            captionText.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(item.getCaption()));
            postIdText.setText(String.valueOf(item.getPostId()+""));
            likeText.setText(item.getLikesCount());
            commentsText.setText(item.getCommentsCount());
            bindRepost(item.getRepostsCount());
            // Set before the Picasso load below, so the post's color shows until a bitmap replaces
            // it.
            imageRoot.setBackgroundColor(item.getBgColor());




            title.setTextColor(item.getTextColor());
            body.setTextColor(item.getTextColor());
            // The post's text alignment is used as gravity at three levels: the image area within
            // its frame, the inner text block within the image area, and the title within the
            // inner block. body also takes it as text gravity.
            FrameLayout.LayoutParams LParams = new FrameLayout.LayoutParams
                    (FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT);
            LParams.gravity = item.getTextAlign();
            imageRoot.setLayoutParams(LParams);

            FrameLayout.LayoutParams LParams2 = new FrameLayout.LayoutParams
                    (FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT);
            LParams2.gravity = item.getTextAlign();
            innerLayout.setBackgroundColor(item.getTextBgColor());
            innerLayout.setLayoutParams(LParams2);

            body.setGravity(item.getTextAlign());

            LinearLayout.LayoutParams LParams3 = new LinearLayout.LayoutParams
                    (LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.MATCH_PARENT);
            LParams3.gravity = item.getTextAlign();
            title.setLayoutParams(LParams3);


            // The null check guards only applyFont; the size and color lines below still use
            // context directly.
            if(context!=null){
                applyFont(context,item.getTextFont());}
            // The title is drawn 7sp larger than the body: a textSize of 14 gives a 21sp title over
            // a 14sp body.
            int s = item.getTextSize() +7;
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, s);
            body.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTextSize());
            int color = context.getResources().getColor(R.color.text_color_link);
            // Links found in captionText are colored with text_color_link. The listener decides
            // what to open from the first character of the clicked text.
            linker = HashTagHelper.Builder.create(context.getResources().getColor(R.color.text_color_link), new HashTagHelper.OnLinkClickListener() {
                @Override
                public void onHashTagClicked(String item) {
                    // called when a link in captionText is clicked
                    if (item.substring(0, 1).equals("#")) {
                        // Links starting with '#' open HashTagActivity with every '#' removed, so
                        // "#sunset" is sent as "sunset".
                        Intent i = new Intent(context, HashTagActivity.class);
                        i.putExtra("hashtag", item.replace("#", ""));
                        context.startActivity(i);
                    } else if (item.substring(0, 1).equals("@")) {

                        if (item == null) {
                            return;
                        }

                        // The profile animation starts from the row's horizontal center: a row at
                        // x 0 that is 1080px wide gives an x of 540, with y left at the row's top.
                        int[] startingLocation = new int[2];
                        itemRoot.getLocationOnScreen(startingLocation);
                        startingLocation[0] += itemRoot.getWidth() / 2;
                        OtherUserProfile.openProfile(startingLocation, activity, item.replace("@", ""));
                        // Zero for both animation resources turns off the default window
                        // transition.
                        activity.overridePendingTransition(0, 0);
                    } else {

                        int[] startingLocation = new int[2];
                        itemRoot.getLocationOnScreen(startingLocation);
                        startingLocation[0] += itemRoot.getWidth() / 2;
                        // Text that starts with neither '#' nor '@' is passed to openProfile
                        // unchanged.
                        OtherUserProfile.openProfile(startingLocation, activity, item);
                        activity.overridePendingTransition(0, 0);

                    }
                }
            }, color, '_', '.');


            linker.attachTo(captionText);
            // A recycled holder may still have a load running for its old post. Cancelling it
            // stops that bitmap from landing on the new post's background.
            if (imageTarget != null) {
                Picasso.get().cancelRequest(imageTarget);
            }
            // Kept in a field because Picasso holds targets only weakly; a target held nowhere
            // else could be collected before the bitmap arrives.
            imageTarget = new Target() {
                @Override
                public void onBitmapLoaded(final Bitmap loadedImage, Picasso.LoadedFrom from) {

                    // The loaded bitmap replaces the background color. The empty onPrepareLoad and
                    // onBitmapFailed mean the placeholder and error colors are never drawn.
                    imageRoot.setBackground(new BitmapDrawable(context.getResources(), loadedImage));
                }



                @Override
                public void onPrepareLoad(Drawable errorDrawable) {

                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                }
            };
            Picasso.get().load(item.getBackgroundImageUrl())
                    .placeholder(R.color.placeholder_color)
                    .error(R.color.placeholder_color)
                    .into(imageTarget);


            // The literal "none" marks an absent field. The view is hidden with GONE, so it takes
            // up no space.
            if(!item.getTitle().equals("none"))
            {
                title.setVisibility(View.VISIBLE);
            }else
            {
                title.setVisibility(View.GONE);
            }

            if(!item.getBody().equals("none"))
            {
                body.setVisibility(View.VISIBLE);
            }else
            {
                body.setVisibility(View.GONE);
            }

            if(!item.getCaption().equals("none"))
            {
                captionText.setVisibility(View.VISIBLE);
            }else
            {
                captionText.setVisibility(View.GONE);
            }


        }

        public void bindRepost(String ref)
        {
            // Shows the repost button and count only for a non-zero number: "3" shows them, while
            // null, "", "null" and "0" hide them. Any other non-numeric text makes
            // Integer.parseInt throw a NumberFormatException.
            if (ref != null && !ref.isEmpty() && !ref.equals("null") && Integer.parseInt(ref) != 0 )
            {
                repostButton.setVisibility(View.VISIBLE);
                repostText.setVisibility(View.VISIBLE);
                repostText.setText(ref);

            }else
            {
                repostButton.setVisibility(View.GONE);
                repostText.setVisibility(View.GONE);

            }
        }
    }
    @Override
    public int getItemViewType(int position) {
        // Every position reports type 1, so onCreateViewHolder always inflates item_explore_test.
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        final FeedViewHolder result;
        if (viewType != 1) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_discover, parent, false);
            result = new FeedViewHolder(view,context);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_explore_test, parent, false);
            // Holders receive the adapter's context, which FeedViewHolder casts to Activity.
            result = new FeedViewHolder(view,context);
        }
        // Handlers are attached once per holder here, not on bind. They look up the post by
        // adapter position at tap time, so they follow the holder through recycling.
        bindClickListeners(view, result);
        return result;
    }

    /**
     * Each bind redraws the whole row. The payloads that the like handlers pass to
     * notifyItemChanged reach this method through RecyclerView's default three-argument
     * onBindViewHolder, which ignores them.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((FeedViewHolder)holder).bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return delegateAdapter.getItemId(position);
    }

    private void bindClickListeners(final View view, final FeedViewHolder holder) {


        holder.commentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // NO_POSITION means the holder's item was removed or a layout is pending. The tap
                // is dropped rather than indexing the list with -1.
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                listener.onItemClick(view, holder.getAdapterPosition(),items.get(holder.getAdapterPosition()).getPostId(),items.get(holder.getAdapterPosition()).getOwner().getUsername());
            }
        });
        holder.repostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This handler passes only the row view and reads no position, so it makes no
                // NO_POSITION check.
                listener.onShareClick(view);
            }
        });

        holder.commentsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                listener.onItemClick(view, holder.getAdapterPosition(),items.get(holder.getAdapterPosition()).getPostId(),items.get(holder.getAdapterPosition()).getOwner().getUsername());
            }
        });
        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                listener.onLikeAreaClick(v,items.get(holder.getAdapterPosition()).getPostId(), items.get(holder.getAdapterPosition()).getOwner().getUserId(),holder.getAdapterPosition());
            }
        });


        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                listener.onPositionAction((items.get(holder.getAdapterPosition()).getPostId()),view);
            }
        });

        // tapping the image only likes, it never removes a like
        holder.imageRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                // The count is kept as text and is only increased when it is all digits, so "12"
                // becomes "13" while a value like "1.2k" stays as it is.
                String str = items.get(position).getLikesCount();
                // likeCallback is declared as DiscoverFeed, so this test is false only when it is
                // null. Without braces, it guards just the if that follows.
                if(likeCallback instanceof DiscoverFeed)
                if (items.get(position).getLikeStatus() == 0){
                    likeCallback.likePost(items.get(position).getPostId());

                    if(str.matches("[0-9]+") && str.length() >0){
                        items.get(position).setLikesCount(String.valueOf(Integer.parseInt(str) + 1));
                    }

                    // The tag records the red heart resource id as the button's state. The like
                    // status set next is what both like handlers check.
                    holder.likeButton.setTag(R.mipmap.ic_heart_red);
                    items.get(position).setLikeStatus(1);
                }

                // Runs even when the post was already liked, so the row is rebound on every tap.
                notifyItemChanged(position,"action_like_image_button");
            }
        });
        holder.likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                String str = items.get(position).getLikesCount();
                if(likeCallback instanceof DiscoverFeed) {
                    // Status 0 likes the post and adds one; status 1 unlikes it and subtracts one,
                    // so "12" becomes "11".
                    if (items.get(position).getLikeStatus() == 0) {

                       likeCallback.likePost(items.get(position).getPostId());

                        if (str.matches("[0-9]+") && str.length() > 0) {
                            items.get(position).setLikesCount(String.valueOf(Integer.parseInt(str) + 1));
                        }
                        holder.likeButton.setTag(R.mipmap.ic_heart_red);
                        items.get(position).setLikeStatus(1);
                    } else {
                       // Unlike sends the auth token taken from the post's owner object along with
                       // the post id, while likePost sends only the id.
                       likeCallback.unlikePost(items.get(position).getOwner().getAuthToken(), items.get(position).getPostId());

                        if (str.matches("[0-9]+") && str.length() > 0) {
                            items.get(position).setLikesCount(String.valueOf(Integer.parseInt(str) - 1));
                        }
                        holder.likeButton.setTag(R.mipmap.ic_action_heart_outline);
                        items.get(position).setLikeStatus(0);
                    }
                }
                // Placed outside the callback check, so the row is rebound even when likeCallback
                // is null.
                notifyItemChanged(position,"action_like_button_button");
            }
        });


        holder.topLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the row view rather than the avatar and reads no position, so no
                // NO_POSITION check is made.
                listener.onAvatarClick(view);
            }
        });

        holder.likeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the row view, so the listener gets no position or post id from this tap.
                listener.onMoreClick(view);
            }
        });

        holder.repostText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onShareClick(view);
            }
        });



    }
}
