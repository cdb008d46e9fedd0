/*
 * Shows the user's votes as rows of two text fields and a button. The list passed to the
 * constructor is held and grown in place by addVotes. Each row's button opens UserPost for the
 * post of the vote at that row.
 */
package io.mi.ra.kee.ui.adapter;

import android.content.Context;
import android.content.Intent;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.UserPost;
import io.mi.ra.kee.ui.model.Credentials;
import io.selnezo.ui.fragment.UserVotesFragment;

import java.util.List;

/**
 * The user's own votes. On each Credentials item, getText is the report id and status text,
 * getId the report id and getListing().getPostId() the reported post, which the row's button
 * opens.
 */
public class VoteAdapter extends RecyclerView.Adapter {

	private List<Credentials> votes;
	private Context context;

	public VoteAdapter(Context c, List<Credentials> v, UserVotesFragment f) {
		votes = v;
		context = c;
	}

	public static class VoteViewHolder extends RecyclerView.ViewHolder {
		TextView statusView;
		TextView reportIdView;
		ImageButton postIdButton;

		VoteViewHolder(View itemView) {
			super(itemView);
			statusView = (TextView) itemView.findViewById(R.id.tvReport);
			reportIdView = (TextView) itemView.findViewById(R.id.tvReportID);
			postIdButton = (ImageButton) itemView.findViewById(R.id.tvPostID);
		}
	}

	/**
	 * The click listener is set once for each holder and reads the row's current position only
	 * when tapped, so a recycled holder still opens the post of the row it now shows.
	 */
	@Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_vote, parent, false);
		final VoteViewHolder holder = new VoteViewHolder(v);
		holder.postIdButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int position = holder.getAdapterPosition();
				// getAdapterPosition gives -1 (NO_POSITION) while a row is being removed or before
				// the layout catches up, and such taps are ignored.
				if (position >= 0) {
					Intent intent = new Intent(context, UserPost.class);
					intent.putExtra("post_id", String.valueOf(votes.get(position).getListing().getPostId()));
					context.startActivity(intent);
				}
			}
		});
		return holder;
	}

	@Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		Credentials vote = votes.get(position);
		((VoteViewHolder) holder).statusView.setText(vote.getText());
		((VoteViewHolder) holder).reportIdView.setText(vote.getId());
	}

	@Override public int getItemCount() {
		// A null list counts as zero rows.
		return votes != null ? votes.size() : 0;
	}

	/**
	 * New rows are notified from the old size.
	 */
	public void addVotes(List<Credentials> more) {
		// The old size is read before addAll, so with 10 rows and 5 added, rows 10 to 14 are
		// reported as inserted.
		int startIndex = getItemCount();
		votes.addAll(more);
		notifyItemRangeInserted(startIndex, more.size());
	}
}
