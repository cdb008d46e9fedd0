/*
 * Shows a list of ReportItem entries, each cell rendering the title in bold above the message,
 * parsed as HTML, plus the report id. The constructor keeps only the list; the context is not
 * stored.
 */
package app.feed.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.ReportItem;

import io.mi.ra.kee.R;

import java.util.List;

public class ReportAdapter2 extends RecyclerView.Adapter<ReportAdapter2.ReportViewHolder> {
    private List<ReportItem> reports;

    public ReportAdapter2(Context context, List<ReportItem> reports) {
        this.reports = reports;
    }

    @Override
    public void onBindViewHolder(ReportViewHolder holder, int position) {
        ReportItem item = reports.get(position);
        // For example, title "Late" and message "Bus" give "<b>Late</b><br> <br>\n\nBus"; HTML
        // treats the newlines as spaces, so the two br tags make the gap.
        String text = "<b>" + item.getTitle() + "</b><br> <br>\n\n" + item.getMessage();
        holder.titleView.setText(Html.fromHtml(text));
        holder.idView.setText(item.getReportId());
    }

    @Override
    public ReportViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_report, parent, false);
        return new ReportViewHolder(v);

    }

    @Override
    public int getItemCount() {
        // A null list shows no rows instead of failing.
        return (reports != null ? reports.size() : 0);
    }

    public static class ReportViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView idView;
        ReportViewHolder(View v) {
            super(v);
            titleView = (TextView) v.findViewById(R.id.tvReport);
            idView = (TextView) v.findViewById(R.id.tvReportID);
        }
    }
}
