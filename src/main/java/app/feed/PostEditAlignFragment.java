/*
 * Inflates the text_edit_fragment layout shared with the other alignment grids and attaches one
 * listener per cell, each with a hard-coded placement. The fragment holds nothing but the cell
 * views. Every time the view is recreated, the same nine listeners are wired again.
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
import io.mi.ra.kee.ui.activity.NewPostPublishEditActivity;

/**
 * Nine-cell alignment grid for NewPostPublishEditActivity. Each cell calls the host's
 * setAlignment with a Gravity bit mask.
 */
public class PostEditAlignFragment extends Fragment {

    /**
     * These fields are assigned in onCreateView and read nowhere else in the class. The values
     * that matter live in the listeners.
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
        // Because attachToRoot is false, the container only supplies layout parameters, and the
        // fragment manager attaches the returned view.
        View v = inflater.inflate(R.layout.text_edit_fragment, container, false);
        alignCenterLayout = (RelativeLayout) v.findViewById(R.id.alignCenter);
        // The middle cell passes CENTER, which equals 0x11: both centring bits at once.
        alignCenterLayout.setOnClickListener(new View.OnClickListener() {
            // The host is looked up at click time. A detached fragment gets null from
            // getActivity(), and a different host makes the cast throw.
            public void onClick(View v) {
                ((NewPostPublishEditActivity)getActivity()).setAlignment(Gravity.CENTER);
            }
        });
        alignLeftLayout = (RelativeLayout) v.findViewById(R.id.alignLeft);
        alignLeftLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((NewPostPublishEditActivity)getActivity()).setAlignment(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            }
        });
        alignRightLayout = (RelativeLayout) v.findViewById(R.id.alignRight);
        // Example: CENTER_VERTICAL | RIGHT = 0x10 | 0x05 = 0x15, which means vertically centred
        // and pinned right.
        alignRightLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((NewPostPublishEditActivity)getActivity()).setAlignment(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            }
        });
        alignCenterTopLayout = (RelativeLayout) v.findViewById(R.id.alignCenterTop);
        // The top row uses TOP (0x30) with one horizontal bit group, for example TOP |
        // CENTER_HORIZONTAL = 0x31.
        alignCenterTopLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((NewPostPublishEditActivity)getActivity()).setAlignment(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            }
        });
        alignLeftTopLayout = (RelativeLayout) v.findViewById(R.id.alignLeftTop);
        alignLeftTopLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((NewPostPublishEditActivity)getActivity()).setAlignment(Gravity.TOP | Gravity.LEFT);
            }
        });
        alignRightTopLayout = (RelativeLayout) v.findViewById(R.id.alignRightTop);
        alignRightTopLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((NewPostPublishEditActivity)getActivity()).setAlignment(Gravity.TOP | Gravity.RIGHT);
            }
        });
        alignCenterBottomLayout = (RelativeLayout) v.findViewById(R.id.alignCenterBottom);
        // BOTTOM | CENTER_HORIZONTAL = 0x50 | 0x01 = 0x51 places text at the bottom middle.
        alignCenterBottomLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((NewPostPublishEditActivity)getActivity()).setAlignment(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            }
        });
        alignLeftBottomLayout = (RelativeLayout) v.findViewById(R.id.alignLeftBottom);
        alignLeftBottomLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((NewPostPublishEditActivity)getActivity()).setAlignment(Gravity.BOTTOM | Gravity.LEFT);
            }
        });
        alignRightBottomLayout = (RelativeLayout) v.findViewById(R.id.alignRightBottom);
        // The last cell completes the grid. Every row and column combination is now covered
        // exactly once.
        alignRightBottomLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((NewPostPublishEditActivity)getActivity()).setAlignment(Gravity.BOTTOM | Gravity.RIGHT);
            }
        });

        // The listeners reference the fragment rather than a stored activity, so they stay valid
        // across host changes as long as the fragment is attached.
        return v;
    }
}
