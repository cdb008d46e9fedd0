/*
 * Binds a list of InboxMessage notifications to item_notification rows and sends taps to other
 * screens. onCreateViewHolder inflates a row and attaches its click listeners once. Those
 * listeners look up the message by the holder's current adapter position at tap time, so recycled
 * rows open the right item. onBindViewHolder fills the texts and avatar and builds a highlighter
 * whose link taps open a hashtag or profile screen. The list given to the constructor is kept by
 * reference and changed in place by addItems and clearItems.
 */
package app.feed.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.InboxMessage;
import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.HashTagActivity;
import io.mi.ra.kee.ui.activity.OtherUserProfile;
import io.mi.ra.kee.ui.activity.PersonalNoteActivity;
import io.mi.ra.kee.ui.activity.PersonalNotesActivity;
import io.mi.ra.kee.ui.activity.UserPost;
import io.mi.ra.kee.ui.game.CuratorActivity;
import io.mi.ra.kee.ui.game.PairingPlayersActivity;
import io.mi.ra.kee.ui.helper.HashtagTextHelper;

import java.util.List;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationHolder> {

    /**
     * Holds the row's views, looked up once at creation; its own onClick is empty, and taps go to
     * the listeners set in bindClickListeners.
     */
    public class NotificationHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView avatar;
        TextView notificationText;
        TextView postIdText;
        TextView tagText;
        TextView idText;
        TextView timestampText;
        ImageButton openPostButton;

        NotificationHolder(View itemView) {
            super(itemView);
            avatar = (ImageView) itemView.findViewById(R.id.ivUserAvatar);
            notificationText = (TextView) itemView.findViewById(R.id.tvNotification);
            postIdText = (TextView) itemView.findViewById(R.id.tvPostID);
            tagText = (TextView) itemView.findViewById(R.id.tvTag);
            idText = (TextView) itemView.findViewById(R.id.tvID);
            timestampText = (TextView) itemView.findViewById(R.id.tvTimestamp);
            openPostButton = (ImageButton) itemView.findViewById(R.id.open_post);


        }


        @Override
        public void onClick(View v) {
        }
    }

    private List<InboxMessage> notifications;
    /**
     * Overwritten with the most recently inflated row in onCreateViewHolder.
     */
    private View itemView;
    private Context context;

    /**
     * Replaced by a new helper on every bind, so it holds only the latest one.
     */
    private HashtagTextHelper highlighter;


    public NotificationAdapter(Context context, List<InboxMessage> list) {
        notifications = list;
        this.context = context;
    }

    public void addItems(List<InboxMessage> messages) {
        // Size is read before appending so the insert notice starts at the first new index; e.g.
        // 10 existing and 5 new messages give notifyItemRangeInserted(10, 5).
        int originalSize = getItemCount();
        notifications.addAll(messages);
        notifyItemRangeInserted(originalSize, messages.size());
    }

    public void clearItems() {
        notifications.clear();
        // A full data-set change is signalled because every row is gone.
        notifyDataSetChanged();
    }

    /**
     * Called once per holder from onCreateViewHolder, not on each bind, so a row gets exactly one
     * pair of listeners.
     */
    private void bindClickListeners(final View view, final NotificationHolder holder) {
        holder.openPostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int adapterPosition = holder.getAdapterPosition();
                // getAdapterPosition returns -1 (NO_POSITION) while the row is being removed or
                // pending layout, and such taps are ignored.
                if (adapterPosition >= 0) {

                    // The tag picks the screen: follow opens the sender's profile, game and
                    // game_completed pass the subject as game_id, personal_note passes the body as
                    // personal_note_id, personal_note_buy opens the notes list with no extras, and
                    // any other tag opens the post by its id.
                    if (notifications.get(adapterPosition).getTag().equals("follow")) {
                        Intent intent = new Intent(context, OtherUserProfile.class);
                        // The same fixed int pair is sent as reveal_start_location wherever this
                        // adapter opens a profile.
                        intent.putExtra("reveal_start_location", new int[]{144,120});
                        intent.putExtra("username", notifications.get(adapterPosition).getSender().getUsername());
                        context.startActivity(intent);
                    } else if (notifications.get(adapterPosition).getTag().equals("game")) {
                        Intent intent = new Intent(context, PairingPlayersActivity.class);
                        intent.putExtra("game_id", String.valueOf(notifications.get(adapterPosition).getSubject()));
                        context.startActivity(intent);
                    } else if (notifications.get(adapterPosition).getTag().equals("game_completed")) {
                        Intent intent = new Intent(context, CuratorActivity.class);
                        intent.putExtra("game_id", String.valueOf(notifications.get(adapterPosition).getSubject()));
                        intent.putExtra("tag", "show_entry");
                        context.startActivity(intent);
                    } else if (notifications.get(adapterPosition).getTag().equals("personal_note")) {
                        Intent intent = new Intent(context, PersonalNoteActivity.class);
                        intent.putExtra("personal_note_id", String.valueOf(notifications.get(adapterPosition).getBody()));
                        context.startActivity(intent);
                    }  else if (notifications.get(adapterPosition).getTag().equals("personal_note_buy")) {
                        Intent intent = new Intent(context, PersonalNotesActivity.class);
                        context.startActivity(intent);
                    } else {

                        // Fallback for every unmatched tag; the post id is sent as a string
                        // together with the tag "Notifications".
                        Intent intent = new Intent(context, UserPost.class);
                        intent.putExtra("post_id", String.valueOf(notifications.get(adapterPosition).getPost().getPostId()));
                        intent.putExtra("tag", "Notifications");
                        context.startActivity(intent);
                    }
                }
            }
        });

        // Avatar taps open the sender's profile whatever the tag.
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int adapterPosition = holder.getAdapterPosition();
                if (adapterPosition >= 0) {
                    Intent intent = new Intent(context, OtherUserProfile.class);
                    intent.putExtra("reveal_start_location", new int[]{144,120});
                    intent.putExtra("username", notifications.get(adapterPosition).getSender().getUsername());
                    context.startActivity(intent);
                }
            }
        });

    }

    @Override
    public void onBindViewHolder(NotificationHolder holder, final int position) {
        InboxMessage inboxMessage = notifications.get(position);
        // Username and message are HTML-unescaped separately and joined by one space, e.g. sender
        // "user1" and message "liked your post" give "user1 liked your post".
        holder.notificationText.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(inboxMessage.getSender().getUsername()) +" "+ org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(inboxMessage.getMessage()));
        // Post id, id and tag become strings and go through Html.fromHtml, so markup in them is
        // rendered rather than shown as text.
        holder.postIdText.setText(Html.fromHtml(String.valueOf(inboxMessage.getPost().getPostId())));
        holder.idText.setText(Html.fromHtml(String.valueOf(inboxMessage.getId())));
        holder.tagText.setText(Html.fromHtml(String.valueOf(inboxMessage.getTag())));
        holder.timestampText.setText(inboxMessage.getLink());
        // String.valueOf turns a null tag into "null", so this check does not throw and such rows
        // keep the button visible.
        if (String.valueOf(inboxMessage.getTag()).equals("follow") ) {
            // Follow rows hide the open button; the avatar still leads to the profile.
            holder.openPostButton.setVisibility(View.GONE);
        } else {
            holder.openPostButton.setVisibility(View.VISIBLE);
        }
        // loading the sender's avatar using Picasso library
        com.squareup.picasso.RequestCreator requestCreator = com.squareup.picasso.Picasso.get().load(inboxMessage.getSender().getAvatarUrl());
        // Picasso shows the placeholder while loading, fit resizes to the ImageView's bounds, and
        // centerCrop fills them from the center.
        requestCreator.placeholder(R.mipmap.placeholder);
        requestCreator.fit();
        requestCreator.centerCrop();
        requestCreator.into(holder.avatar);
        holder.notificationText.setLongClickable(false);


        // A new helper is built on every bind, with the highlight color given twice and '_' and
        // '.' passed as extra arguments; the listener below decides where a tapped link leads.
        highlighter = HashtagTextHelper.Creator.create(
                context.getResources().getColor(R.color.text_color_highlight),

        new HashtagTextHelper.LinkClickListener() {
            @Override
            public void onLinkClicked(String linkText) {
                // A leading # opens the hashtag screen with every # removed; any other link is
                // treated as a username with every @ removed. Example: "#sunset" sends hashtag
                // "sunset".
                if( linkText.substring(0, 1).equals("#")) {

                    Intent intent = new Intent(context, HashTagActivity.class);
                    intent.putExtra("hashtag", linkText.replace("#", ""));
                    context.startActivity(intent);

                } else {

                    Intent intent = new Intent(context, OtherUserProfile.class);
                    intent.putExtra("reveal_start_location", new int[]{144, 120});
                    intent.putExtra("username", linkText.replace("@", ""));
                    context.startActivity(intent);
                }
            }
    },

                context.getResources().getColor(R.color.text_color_highlight),

                '_', '.');

        // Attach the highlighter to the notification text
        highlighter.handle(holder.notificationText);

    }


    @Override
    public NotificationHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to its parent itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification, parent, false);
        this.itemView = itemView;
        final NotificationHolder holder = new NotificationHolder(itemView);
        // Listeners are bound here, once per holder, rather than in onBindViewHolder.
        bindClickListeners(itemView, holder);
        return holder;
    }


    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return notifications != null ? notifications.size() : 0;
    }

}
