/*
 * Shows a 3x3 grid of alignment cells and forwards the chosen placement to the hosting
 * NewEntryPublishActivity. onCreateView inflates the text_edit_fragment layout, finds each of the
 * nine cells by id, and gives each one a click listener. Each listener passes a fixed Gravity mask
 * to the host's setAlignment. The fragment keeps no alignment state of its own, so it must be
 * attached to a NewEntryPublishActivity whenever a cell is clicked.
 */
package app.feed;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.NewEntryPublishActivity;

/**
 * Each mask pairs one vertical part (TOP, CENTER_VERTICAL or BOTTOM) with one horizontal part
 * (LEFT, CENTER_HORIZONTAL or RIGHT), which gives nine different placements.
 */
public class EntryAlignFragment extends Fragment {

    /**
     * Cell views of the grid are assigned in onCreateView and are read only there. They are
     * reassigned every time the view is recreated.
     */
    RelativeLayout alignCenterLayout;
    RelativeLayout alignLeftLayout;
    RelativeLayout alignRightLayout;
    RelativeLayout alignCenterTopLayout;
    RelativeLayout alignLeftTopLayout;
    RelativeLayout alignRightTopLayout;
    RelativeLayout alignCenterBottomLayout;
    RelativeLayout alignLeftBottomLayout;
    RelativeLayout alignRightBottomLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself. Every lookup below needs its id in this layout, and the cast needs
        // that view to be a RelativeLayout.
        View v = inflater.inflate(R.layout.text_edit_fragment, container, false);
        alignCenterLayout = (RelativeLayout) v.findViewById(R.id.alignCenter);
        // Gravity.CENTER already equals CENTER_VERTICAL | CENTER_HORIZONTAL (0x10 | 0x01 = 0x11),
        // so the middle cell needs no OR.
        alignCenterLayout.setOnClickListener(new View.OnClickListener() {
            // The cast throws ClassCastException under any other host, and getActivity() returns
            // null once the fragment is detached.
            public void onClick(View v) {
                ((NewEntryPublishActivity)getActivity()).setAlignment(Gravity.CENTER);
            }
        });
        alignLeftLayout = (RelativeLayout) v.findViewById(R.id.alignLeft);
        alignLeftLayout.setOnClickListener(new View.OnClickListener() {
            // Cells in the middle row use CENTER_VERTICAL, so this one keeps text vertically
            // centred against the left edge.
            public void onClick(View v) {
                ((NewEntryPublishActivity)getActivity()).setAlignment(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            }
        });
        alignRightLayout = (RelativeLayout) v.findViewById(R.id.alignRight);
        alignRightLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((NewEntryPublishActivity)getActivity()).setAlignment(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            }
        });
        alignCenterTopLayout = (RelativeLayout) v.findViewById(R.id.alignCenterTop);
        alignCenterTopLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((NewEntryPublishActivity)getActivity()).setAlignment(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            }
        });
        alignLeftTopLayout = (RelativeLayout) v.findViewById(R.id.alignLeftTop);
        alignLeftTopLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((NewEntryPublishActivity)getActivity()).setAlignment(Gravity.TOP | Gravity.LEFT);
            }
        });
        alignRightTopLayout = (RelativeLayout) v.findViewById(R.id.alignRightTop);
        alignRightTopLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((NewEntryPublishActivity)getActivity()).setAlignment(Gravity.TOP | Gravity.RIGHT);
            }
        });
        alignCenterBottomLayout = (RelativeLayout) v.findViewById(R.id.alignCenterBottom);
        alignCenterBottomLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((NewEntryPublishActivity)getActivity()).setAlignment(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            }
        });
        alignLeftBottomLayout = (RelativeLayout) v.findViewById(R.id.alignLeftBottom);
        alignLeftBottomLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((NewEntryPublishActivity)getActivity()).setAlignment(Gravity.BOTTOM | Gravity.LEFT);
            }
        });
        alignRightBottomLayout = (RelativeLayout) v.findViewById(R.id.alignRightBottom);
        alignRightBottomLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((NewEntryPublishActivity)getActivity()).setAlignment(Gravity.BOTTOM | Gravity.RIGHT);
            }
        });

        // The listeners call getActivity() at click time, not at creation time, so they always act
        // on the activity attached when the click happens.
        return v;
    }
}
