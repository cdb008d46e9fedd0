/*
 * Lists reports for a moderator, one row per Credentials item, from the list the caller passes in.
 * Each holder gets its listeners when it is created. The post button opens UserPost for the
 * report's post. The accept, reject and close texts build an endpoint for the report and pass it
 * to the host ScreenReportsActivity's confirm dialog, so the context must be that activity.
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
import io.mi.ra.kee.ui.activity.ScreenReportsActivity;
import io.mi.ra.kee.ui.activity.UserPost;
import io.mi.ra.kee.ui.model.Credentials;

import java.util.List;

/**
 * Moderator list of reports. On each Credentials item, getText is the reason text and getId
 * is the report id.
 */
public class ReportAdapter extends RecyclerView.Adapter {

	private List<Credentials> reports;
	private Context context;
	/**
	 * Holds only the most recently created holder; each createHolder call replaces it.
	 */
	private ReportViewHolder lastHolder;

	/**
	 * Keeps the given list itself, so addReports appends to the caller's list.
	 */
	public ReportAdapter(Context c, List<Credentials> r) {
		reports = r;
		context = c;
	}

	public static class ReportViewHolder extends RecyclerView.ViewHolder {
		TextView reasonView;
		TextView reportIdView;
		ImageButton postIdButton;
		TextView upvoteView;
		TextView downvoteView;
		TextView closeView;

		ReportViewHolder(View itemView) {
			super(itemView);
			reasonView = (TextView) itemView.findViewById(R.id.tvReport);
			reportIdView = (TextView) itemView.findViewById(R.id.tvReportID);
			postIdButton = (ImageButton) itemView.findViewById(R.id.tvPostID);
			upvoteView = (TextView) itemView.findViewById(R.id.upvote);
			downvoteView = (TextView) itemView.findViewById(R.id.downvote);
			closeView = (TextView) itemView.findViewById(R.id.close);
		}
	}

	@Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}

	@Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindReport((ReportViewHolder) holder, position);
	}

	@Override public int getItemCount() {
		// A null list reads as zero rows.
		return reports != null ? reports.size() : 0;
	}

	public ReportViewHolder createHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_screen_report_moderator, parent, false);
		lastHolder = new ReportViewHolder(v);
		setupListeners(v, lastHolder);
		return lastHolder;
	}

	public void bindReport(ReportViewHolder holder, int position) {

		Credentials rb = reports.get(position);

		holder.reasonView.setText(rb.getText());
		holder.reportIdView.setText(rb.getId());
		// A post id of 0 hides the post button, so that report gives no way to open a post.
		holder.postIdButton.setVisibility(rb.getListing().getPostId() == 0 ? View.GONE : View.VISIBLE);

	}

	public void addReports(List<Credentials> posts) {
		// The count is taken before adding so the notified range starts at the old end, e.g. 4
		// reports plus 3 new ones notifies positions 4 to 6.
		int startIndex = getItemCount();
		reports.addAll(posts);
		notifyItemRangeInserted(startIndex, posts.size());
	}

	private void setupListeners(View itemView, final ReportViewHolder holder) {
		holder.postIdButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = holder.getAdapterPosition();
				// NO_POSITION is -1, so this test skips clicks on a row that is being removed or
				// laid out; each handler here has the same guard.
				if (position >= 0) {
					Intent intent = new Intent(context, UserPost.class);
					// The post id is sent as a string extra under "post_id".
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
					// The _ID_ placeholder in the endpoint path is replaced with the report's
					// getId value. The reject and close handlers do the same, each passing its
					// own label to the dialog.
					String address = "https://www.service.example/api/v1/reportings/_ID_/accept".replace("_ID_", String.valueOf(reports.get(position).getId()));
					((ScreenReportsActivity) context).showReviewConfirmDialog(address, "valid");
				}
			}
		});
		holder.downvoteView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = holder.getAdapterPosition();
				if (position >= 0) {
					String address = "https://www.service.example/api/v1/reportings/_ID_/reject".replace("_ID_", String.valueOf(reports.get(position).getId()));
					((ScreenReportsActivity) context).showReviewConfirmDialog(address, "invalid");
				}
			}
		});
		holder.closeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = holder.getAdapterPosition();
				if (position >= 0) {
					String address = "https://www.service.example/api/v1/reportings/_ID_/close".replace("_ID_", String.valueOf(reports.get(position).getId()));
					((ScreenReportsActivity) context).showReviewConfirmDialog(address, "to be closed");
				}
			}
		});

	}


}
