/*
 * Shows ReportItem entries as rows of the report layout, one title and one id per row, read
 * straight from the list at each bind.
 */
package app.feed.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.mi.ra.kee.R;

import app.model.ReportItem;

import java.util.List;

public class ReportAdapter extends RecyclerView.Adapter<ReportAdapter.ReportViewHolder> {
    /**
     * Held by reference; a null list yields zero rows.
     */
    private List<ReportItem> reports;

    public ReportAdapter(Context context,  List<ReportItem> reports) {

        this.reports= reports;
    }

    @Override
    public void onBindViewHolder(ReportViewHolder holder, int position) {
        // No range check here, so positions must come from RecyclerView within getItemCount.
        ReportItem item = reports.get(position);
        holder.reportTitle.setText(item.getTitle());
        holder.reportId.setText(item.getReportId());
    }

    @Override
    public ReportViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_report, parent, false);
        return new ReportViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return reports != null ? reports.size() : 0;
    }

    /**
     * Static, so holders keep no reference to the adapter; the two text views are looked up once
     * per inflated row.
     */
    public static class ReportViewHolder extends RecyclerView.ViewHolder {
        TextView reportTitle;
        TextView reportId;

        ReportViewHolder(View itemView) {
            super(itemView);
            reportTitle = (TextView) itemView.findViewById(R.id.tvReport);
            reportId = (TextView) itemView.findViewById(R.id.tvReportID);
        }
    }
}
