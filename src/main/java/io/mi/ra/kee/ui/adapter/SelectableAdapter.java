package io.mi.ra.kee.ui.adapter;

import androidx.recyclerview.widget.RecyclerView;
import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.List;

public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private static final String TAG = "ax";

    /**
     * Keys are adapter positions. The list built from it reads keys only, so a key mapped to false
     * still counts as selected.
     */
    private SparseBooleanArray selectedItems;

    /**
     * Initializes the SparseBooleanArray that stores the selected positions.
     */
    public SelectableAdapter() {
        selectedItems = new SparseBooleanArray();
    }

    /**
     * Clears the selection and refreshes the previously selected items.
     */
    public void clearSelection() {
        // The snapshot must be taken before clear(), or the loop would find nothing to refresh.
        List<Integer> selection = getSelectedItems();
        selectedItems.clear();
        for (Integer i : selection) {
            notifyItemChanged(i);
        }
    }

    /**
     * Returns the positions of the selected items.
     *
     * @return A list of selected positions
     */
    public List<Integer> getSelectedItems() {
        List<Integer> items = new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            // SparseBooleanArray keeps keys sorted, so positions come back in ascending order.
            items.add(selectedItems.keyAt(i));
        }
        return items;
    }
}
