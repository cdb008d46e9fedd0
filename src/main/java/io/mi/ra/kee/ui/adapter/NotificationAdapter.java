/*
 * Binds a caller-supplied list of Message objects to rows built from item_notification and turns
 * taps into Activity launches. onCreateViewHolder goes through inflateHolder, which wires the
 * click listeners once per holder; onBindViewHolder goes through bindItem, which fills the texts,
 * avatar and tag links for the current position. Listeners look up the holder's adapter position
 * at click time, so a recycled holder always acts on the item it currently shows. clear and
 * appendItems change the same list the constructor received and then notify RecyclerView.
 */
package io.mi.ra.kee.ui.adapter;

import android.content.Context;
import android.content.Intent;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.HashTagActivity;
import io.mi.ra.kee.ui.activity.OtherUserProfile;
import io.mi.ra.kee.ui.activity.PersonalNoteActivity;
import io.mi.ra.kee.ui.activity.PersonalNotesActivity;
import io.mi.ra.kee.ui.activity.UserPost;
import io.mi.ra.kee.ui.game.CuratorActivity;
import io.mi.ra.kee.ui.game.PairingPlayersActivity;
import io.mi.ra.kee.ui.helper.BoldHashTagHelper;
import io.mi.ra.kee.ui.model.Message;

import java.util.List;

/**
 * Shows a list of notifications in one layout. Taps open a screen chosen by the notification type.
 */
public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference, not copied, so clear and appendItems also change the caller's list.
     */
    private List<Message> notifications;
    private Context context;

    /**
     * Replaced with a new instance on every bindItem call; only the most recent one is kept here.
     */
    private BoldHashTagHelper linkifier;
    /**
     * Overwritten on each inflateHolder call; the listeners work through the holder, not this
     * field.
     */
    private View view;

    public NotificationAdapter(Context context, List<Message> data) {
        this.notifications = data;
        this.context = context;
    }

    /**
     * Listeners are attached here, once per holder, rather than in bindItem, so rebinding a
     * recycled row does not stack extra listeners.
     */
    public NotificationHolder inflateHolder(ViewGroup parent, int viewType) {
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification, parent, false);
        NotificationHolder holder = new NotificationHolder(view);
        bindClickListeners(view, holder);
        return holder;
    }

    private void bindClickListeners(View view, final NotificationHolder holder) {

        holder.openPostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the holder is
                // being removed or the data is pending layout, and the check below ignores the tap
                // then.
                int adapterPos = holder.getAdapterPosition();
                Intent intent;
                if (adapterPos >= 0) {
                    // Types are checked in order and the first match wins; for example
                    // "game_completed" does not match "game", so it reaches its own branch.
                    if (notifications.get(adapterPos).getType().equals("follow")) {

                        intent = new Intent(context, OtherUserProfile.class);
                        // The same fixed array and the sender's username are sent by the avatar
                        // listener and by the mention link in bindItem.
                        int[] revealCenterVector = new int[]{144, 120};
                        intent.putExtra("reveal_start_location", revealCenterVector);
                        intent.putExtra("username", notifications.get(adapterPos).getSender().getUsername());
                        context.startActivity(intent);

                    }
                    else if (notifications.get(adapterPos).getType().equals("game")) {

                        intent = new Intent(context, PairingPlayersActivity.class);
                        // The id goes out as a String, for example 42 becomes "42".
                        intent.putExtra("game_id", String.valueOf(notifications.get(adapterPos).getGameId()));
                        context.startActivity(intent);

                    }
                    else if (notifications.get(adapterPos).getType().equals("game_completed")) {

                        intent = new Intent(context, CuratorActivity.class);
                        intent.putExtra("game_id", String.valueOf(notifications.get(adapterPos).getGameId()));
                        // Unlike the "game" branch, this adds a second extra, "tag", alongside the
                        // game id.
                        intent.putExtra("tag", "show_entry");
                        context.startActivity(intent);

                    }
                    else if (notifications.get(adapterPos).getType().equals("personal_note")) {

                        intent = new Intent(context, PersonalNoteActivity.class);
                        intent.putExtra("personal_note_id", String.valueOf(notifications.get(adapterPos).getPersonalNoteId()));
                        context.startActivity(intent);

                    } else if (notifications.get(adapterPos).getType().equals("personal_note_buy")) {
                        // Opens the notes list with no extras, so the target screen gets nothing
                        // from this row.
                        intent = new Intent(context, PersonalNotesActivity.class);
                        context.startActivity(intent);
                    }
                    else {

                        // Any type not matched above is treated as a post and needs an attachment.
                        intent = new Intent(context, UserPost.class);
                        intent.putExtra("post_id", String.valueOf(notifications.get(adapterPos).getAttachment().getPostId()));
                        context.startActivity(intent);
                    }
                }
            }
        });

        // The avatar opens the sender's profile whatever the notification type, with the same
        // extras as the "follow" branch.
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int adapterPos = holder.getAdapterPosition();
                if (adapterPos >= 0) {

                    Intent intent = new Intent(context, OtherUserProfile.class);
                    int[] revealCenterVector = new int[] {144, 120};
                    intent.putExtra("reveal_start_location", revealCenterVector);
                    intent.putExtra("username", notifications.get(adapterPos).getSender().getUsername());
                    context.startActivity(intent);
                }
            }
        });
    }

    public class NotificationHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView avatar;
        TextView postIdText, idText, tagText, timestampText, notificationText;
        ImageButton openPostButton;

        /**
         * Views are looked up once per holder so bindItem can set them without searching the row
         * again.
         */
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
        public void onClick(View view) {

        }
    }

    /**
     * Empties the shared list and redraws everything, because a full notifyDataSetChanged is used
     * instead of a ranged removal.
     */
    public void clear() {
        notifications.clear();
        notifyDataSetChanged();
    }

    public void bindItem(NotificationHolder holder, int position) {
        Message message = notifications.get(position);

        // Username and message are HTML-unescaped separately and then joined with one space; for
        // example "a&amp;b" becomes "a&b".
        holder.notificationText.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(message.getSender().getUsername()) + " " + org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(message.getMessage()));
        // Each value goes through String.valueOf first, so a number such as 7 is shown as "7"
        // after Html.fromHtml.
        holder.postIdText.setText(Html.fromHtml(String.valueOf(message.getAttachment().getPostId())));
        holder.idText.setText(Html.fromHtml(String.valueOf(message.getMessageId())));
        holder.tagText.setText(Html.fromHtml(String.valueOf(message.getType())));
        holder.timestampText.setText(message.getTimestamp());

        // Both branches are needed because a recycled holder keeps the visibility set by its
        // previous item.
        if (String.valueOf(message.getType()).equals("follow")){
            holder.openPostButton.setVisibility(View.GONE);
        } else {
            holder.openPostButton.setVisibility(View.VISIBLE);
        }
        // Picasso shows the placeholder until the sender photo loads, then fit and centerCrop
        // scale it to the avatar's bounds.
        com.squareup.picasso.Picasso.get().load(message.getSender().getPhoto())
                .placeholder(R.mipmap.placeholder)
                .fit()
                .centerCrop()
                .into(holder.avatar);

        holder.notificationText.setLongClickable(false);

        // The callback receives the clicked tag with its leading sign and picks the target screen
        // from that first character.
        linkifier = BoldHashTagHelper.LinkifierFactory.create(context.getResources().getColor(R.color.text_color_highlight), new BoldHashTagHelper.LinkCallback() {
            @Override
            public void onHashTagClicked(String hashTag) {
                // A tag starting with '#' opens the hashtag screen with every '#' removed, for
                // example "#sun" becomes "sun".
                if (hashTag.substring(0, 1).equals("#")) {
                    Intent intent = new Intent(context, HashTagActivity.class);
                    intent.putExtra("hashtag", hashTag.replace("#", ""));
                    context.startActivity(intent);
                }
                else  {
                    // Any other tag is treated as a mention: every '@' is removed, so "@user1"
                    // opens the profile of "user1".
                    Intent intent = new Intent(context, OtherUserProfile.class);
                    int[] revealCenterVector = new int[] {144, 120};
                    intent.putExtra("reveal_start_location", revealCenterVector);
                    intent.putExtra("username", hashTag.replace("@", ""));
                    context.startActivity(intent);
                }

            }
        }, context.getResources().getColor(R.color.text_color_highlight), '_', '.');
        linkifier.attachTo(holder.notificationText);
    }

    /**
     * The old size is read before addAll so the notified range starts at the first new item; with
     * 10 items and 5 appended this is notifyItemRangeInserted(10, 5).
     */
    public void appendItems(List<Message> newItems) {
        int oldSize = getItemCount();
        notifications.addAll(newItems);
        notifyItemRangeInserted(oldSize, newItems.size());
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so RecyclerView binds nothing.
        if (notifications != null) {
            return notifications.size();
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder only ever returns NotificationHolder, so this cast holds.
        bindItem((NotificationHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }
}
