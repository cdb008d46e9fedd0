/*
 * Inflates the same text_edit_fragment layout used by the other alignment grids and wires each
 * cell's click to a fixed Gravity mask. The fragment stores nothing but the cell views. Each click
 * casts getActivity() anew, so it acts on whichever NewChallengeEntryPublishActivity is attached
 * at that moment.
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
import io.mi.ra.kee.ui.activity.NewChallengeEntryPublishActivity;

/**
 * Nine cells of a 3x3 grid. Each sets a text gravity on the hosting NewChallengeEntryPublishActivity.
 */
public class PostAlignFragment extends Fragment {

    /**
     * Cell views are looked up by id in onCreateView. Each one is assigned a new listener every
     * time the view is inflated.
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
        // The cell ids must exist in this layout, because a missing id makes setOnClickListener
        // throw NullPointerException while the view is being created.
        View v = inflater.inflate(R.layout.text_edit_fragment, container, false);
        alignCenterLayout = (RelativeLayout) v.findViewById(R.id.alignCenter);
        // CENTER covers both axes at once, so the middle cell passes it alone instead of combining
        // two masks.
        alignCenterLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((NewChallengeEntryPublishActivity)getActivity()).setTextGravity(Gravity.CENTER);
            }
        });
        alignLeftLayout = (RelativeLayout) v.findViewById(R.id.alignLeft);
        // Example: CENTER_VERTICAL | LEFT = 0x10 | 0x03 = 0x13, which means vertically centred and
        // pinned left.
        alignLeftLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((NewChallengeEntryPublishActivity)getActivity()).setTextGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            }
        });
        alignRightLayout = (RelativeLayout) v.findViewById(R.id.alignRight);
        alignRightLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((NewChallengeEntryPublishActivity)getActivity()).setTextGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            }
        });
        alignCenterTopLayout = (RelativeLayout) v.findViewById(R.id.alignCenterTop);
        // Horizontal centring is requested through CENTER_HORIZONTAL so that TOP alone decides the
        // vertical position. TOP | CENTER_HORIZONTAL = 0x30 | 0x01 = 0x31.
        alignCenterTopLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((NewChallengeEntryPublishActivity)getActivity()).setTextGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            }
        });
        alignLeftTopLayout = (RelativeLayout) v.findViewById(R.id.alignLeftTop);
        alignLeftTopLayout.setOnClickListener(new View.OnClickListener() {
            // Any other host activity makes this cast throw ClassCastException on click.
            public void onClick(View v) {
                ((NewChallengeEntryPublishActivity)getActivity()).setTextGravity(Gravity.TOP | Gravity.LEFT);
            }
        });
        alignRightTopLayout = (RelativeLayout) v.findViewById(R.id.alignRightTop);
        alignRightTopLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((NewChallengeEntryPublishActivity)getActivity()).setTextGravity(Gravity.TOP | Gravity.RIGHT);
            }
        });
        alignCenterBottomLayout = (RelativeLayout) v.findViewById(R.id.alignCenterBottom);
        alignCenterBottomLayout.setOnClickListener(new View.OnClickListener() {
            // The bottom row mirrors the top row with BOTTOM (0x50) as its vertical part.
            public void onClick(View v) {
                ((NewChallengeEntryPublishActivity)getActivity()).setTextGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            }
        });
        alignLeftBottomLayout = (RelativeLayout) v.findViewById(R.id.alignLeftBottom);
        alignLeftBottomLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((NewChallengeEntryPublishActivity)getActivity()).setTextGravity(Gravity.BOTTOM | Gravity.LEFT);
            }
        });
        alignRightBottomLayout = (RelativeLayout) v.findViewById(R.id.alignRightBottom);
        // Example: BOTTOM | RIGHT = 0x50 | 0x05 = 0x55, which pins text to the lower right corner.
        alignRightBottomLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((NewChallengeEntryPublishActivity)getActivity()).setTextGravity(Gravity.BOTTOM | Gravity.RIGHT);
            }
        });

        // The inflated view becomes the fragment's root, and the nine listeners stay attached to
        // it for as long as the view lives.
        return v;
    }
}
