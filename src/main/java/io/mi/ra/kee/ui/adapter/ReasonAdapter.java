package io.mi.ra.kee.ui.adapter;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.model.Credentials;

import java.util.List;

/**
 * Lists reasons (for a report or an account deletion) in item_report rows. On each Credentials
 * item, getId is the reason id, shown in tvReportID, and getText is its name, shown in
 * tvReport. The screens read the picked reason back from these two views.
 */
public class ReasonAdapter extends RecyclerView.Adapter<ReasonAdapter.ReasonViewHolder> {

	private List<Credentials> reasons;
	private Context context;

	public ReasonAdapter(Context context, List<Credentials> reasons) {
		this.reasons = reasons;
		this.context = context;
	}

	public static class ReasonViewHolder extends RecyclerView.ViewHolder {
		TextView nameView;
		TextView idView;

		ReasonViewHolder(View itemView) {
			super(itemView);
			nameView = (TextView) itemView.findViewById(R.id.tvReport);
			idView = (TextView) itemView.findViewById(R.id.tvReportID);
		}
	}

	@Override public ReasonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_report, parent, false);
		return new ReasonViewHolder(v);
	}

	@Override public void onBindViewHolder(ReasonViewHolder holder, int position) {
		Credentials reason = reasons.get(position);
		holder.nameView.setText(reason.getText());
		holder.idView.setText(reason.getId());
	}

	@Override public int getItemCount() {
		return reasons != null ? reasons.size() : 0;
	}
}
