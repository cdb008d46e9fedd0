/*
 * Holds the views of one item_search row, found once by id, so SearchAdapter can fill the name,
 * subtitle and photo on each bind without looking them up again.
 */
package io.mi.ra.kee.ui.adapter;

import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import io.mi.ra.kee.R;

public class SearchViewHolder extends RecyclerView.ViewHolder {

    TextView usernameView;
    TextView userIdView;
    TextView hashtagCountView;
    ImageView photoView;

    SearchViewHolder(View itemView) {
        super(itemView);
        usernameView = (TextView) itemView.findViewById(R.id.username);
        userIdView = (TextView) itemView.findViewById(R.id.user_id);
        hashtagCountView = (TextView) itemView.findViewById(R.id.hashtag_count);
        photoView = (ImageView) itemView.findViewById(R.id.photo);
    }
}
