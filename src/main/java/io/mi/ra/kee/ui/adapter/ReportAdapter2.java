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
import io.selnezo.ui.fragment.ReportListFragment;

import java.util.List;

/**
 * The voters' list of reports, twin of the moderators' ReportAdapter.
 * A vote goes through the fragment's confirm dialog: 1 for a valid report, 0 for an invalid one.
 */
public class ReportAdapter2 extends RecyclerView.Adapter {

	private List<Credentials> reports;
	private Context context;
	private ReportListFragment fragment;

	public ReportAdapter2(Context c, List<Credentials> r, ReportListFragment f) {
		reports = r;
		context = c;
		fragment = f;
	}

	public static class ReportViewHolder extends RecyclerView.ViewHolder {
		TextView reasonView;
		TextView reportIdView;
		ImageButton postIdButton;
		TextView upvoteView;
		TextView downvoteView;

		ReportViewHolder(View itemView) {
			super(itemView);
			reasonView = (TextView) itemView.findViewById(R.id.tvReport);
			reportIdView = (TextView) itemView.findViewById(R.id.tvReportID);
			postIdButton = (ImageButton) itemView.findViewById(R.id.tvPostID);
			upvoteView = (TextView) itemView.findViewById(R.id.upvote);
			downvoteView = (TextView) itemView.findViewById(R.id.downvote);
		}
	}

	@Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_screen_report, parent, false);
		ReportViewHolder holder = new ReportViewHolder(v);
		setupListeners(holder);
		return holder;
	}

	@Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		Credentials rb = reports.get(position);
		((ReportViewHolder) holder).reasonView.setText(rb.getText());
		((ReportViewHolder) holder).reportIdView.setText(rb.getId());
		((ReportViewHolder) holder).postIdButton.setVisibility(rb.getListing().getPostId() == 0 ? View.GONE : View.VISIBLE);
	}

	@Override public int getItemCount() {
		return reports != null ? reports.size() : 0;
	}

	/**
	 * New rows are notified from the old size, e.g. 5 reports plus 3 new ones gives (5, 3).
	 */
	public void addReports(List<Credentials> posts) {
		int startIndex = getItemCount();
		reports.addAll(posts);
		notifyItemRangeInserted(startIndex, posts.size());
	}

	/**
	 * A position of -1 means the holder is not bound to a row, so the click is ignored.
	 */
	private void setupListeners(final ReportViewHolder holder) {
		holder.postIdButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = holder.getAdapterPosition();
				if (position >= 0) {
					Intent intent = new Intent(context, UserPost.class);
					intent.putExtra("post_id", String.valueOf(reports.get(position).getListing().getPostId()));
					context.startActivity(intent);
				}
			}
		});
		holder.upvoteView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = holder.getAdapterPosition();
				if (position >= 0) {
					fragment.showVoteDialog(voteUrl(position), 1, "valid");
				}
			}
		});
		holder.downvoteView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = holder.getAdapterPosition();
				if (position >= 0) {
					fragment.showVoteDialog(voteUrl(position), 0, "invalid");
				}
			}
		});
	}

	private String voteUrl(int position) {
		return "https://www.app.example/api/v1/reportings/_ID_/votes".replace("_ID_", String.valueOf(reports.get(position).getId()));
	}
}
