/*
 * Shows a list of Hashtag rows in a RecyclerView and brings that list in line with a new one
 * through updateAll, which runs removeAbsent, insertMissing and reorder in that order over the
 * shared hashtags list. Each single change goes through insertHashtag, removeHashtag or
 * moveHashtag, which edit the list and send the matching item notification, so rows change one by
 * one instead of the whole list being redrawn. Matching uses contains and indexOf, so it rests on
 * Hashtag equality.
 */
package app.feed.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.model.Hashtag;

import io.mi.ra.kee.R;

import java.util.List;
import java.util.Random;

public class HashtagAdapter extends RecyclerView.Adapter<HashtagViewHolder> {

    private final static Random RANDOM = new Random();
    private final LayoutInflater inflater;
    private List<Hashtag> hashtags;

    public HashtagAdapter(Context context, List<Hashtag> hashtags) {
        this.inflater = LayoutInflater.from(context);
        this.hashtags = hashtags;
    }

    /**
     * Runs after removeAbsent, so the list holds only kept items, and each missing item goes in at
     * its index in the new list.
     */
    private void insertMissing(List<Hashtag> newHashtags) {

        int count = newHashtags.size();
        for (int i = 0; i < count; i++) {
            Hashtag model = newHashtags.get(i);
            if (!hashtags.contains(model)) {
                insertHashtag(i, model);
            }
        }
    }

    /**
     * Walks the new list from its end and moves each item to its target: for current [A,B,C] and
     * new [C,A,B], B moves 1 to 2 giving [A,C,B], A moves 0 to 1 giving [C,A,B], and C is already
     * at 0.
     */
    private void reorder(List<Hashtag> newHashtags) {

        for (int toPosition = newHashtags.size() - 1; toPosition >= 0; toPosition--) {
            final Hashtag model = newHashtags.get(toPosition);
            final int fromPosition = hashtags.indexOf(model);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveHashtag(fromPosition, toPosition);
            }
        }
    }

    /**
     * Goes backwards so removing index i does not shift the indices still to be checked.
     */
    private void removeAbsent(final List<Hashtag> newHashtags) {

        for (int i = hashtags.size() - 1; i >= 0; i--) {
            final Hashtag model = hashtags.get(i);
            if (!newHashtags.contains(model)) {
                removeHashtag(i);
            }
        }
    }

    public void insertHashtag(final int position, final Hashtag hashtag) {

        hashtags.add(position, hashtag);
        notifyItemInserted(position);
    }

    public void updateAll(final List<Hashtag> newHashtags) {

        removeAbsent(newHashtags);
        insertMissing(newHashtags);
        reorder(newHashtags);
    }

    public Hashtag removeHashtag(final int position) {

        final Hashtag model = hashtags.remove(position);
        notifyItemRemoved(position);
        return model;
    }

    /**
     * Remove then add matches what notifyItemMoved reports: moving 0 to 2 in [A,B,C] gives
     * [B,C,A].
     */
    public void moveHashtag(final int fromPosition, final int toPosition) {

        final Hashtag model = hashtags.remove(fromPosition);
        hashtags.add(toPosition, model);
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public int getItemCount() {
        return hashtags.size();
    }

    @Override
    public void onBindViewHolder(HashtagViewHolder holder, int position) {
        Hashtag hashtag = hashtags.get(position);
        // Needs a non-empty name and a color string that Color.parseColor accepts, and the round
        // avatar shows the name's first letter upper-cased.
        com.amulyakhare.textdrawable.TextDrawable mDrawableBuilder = com.amulyakhare.textdrawable.TextDrawable.builder().buildRound(hashtags.get(position).getName().substring(0, 1).toUpperCase(), Color.parseColor(hashtag.getColor()));
        holder.avatarImage.setImageDrawable(mDrawableBuilder);
        holder.postsCount.setText(hashtag.getPostCount() + " posts");
        holder.postsCount.setVisibility(View.GONE);
        holder.tagName.setText(Html.fromHtml("#" + hashtag.getName()));
        holder.typeLabel.setText("hashtag");
    }

    @Override
    public HashtagViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = inflater.inflate(R.layout.item_search_hashtag, viewGroup, false);
        HashtagViewHolder holder = new HashtagViewHolder(view);
        return holder;
    }
}
