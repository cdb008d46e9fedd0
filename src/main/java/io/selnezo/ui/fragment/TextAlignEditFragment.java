/*
 * Turns nine tappable cells of the text_edit_fragment layout into a three-by-three alignment
 * picker for NewPostPublishEditActivity. onCreateView binds each cell by id and gives it a
 * listener that sends one fixed Gravity combination to the host's setAlignment. The fragment keeps
 * no alignment state, so the activity holds whatever was picked last. Middle-row cells pair a
 * horizontal flag with CENTER_VERTICAL, while the top and bottom rows OR a horizontal choice with
 * TOP or BOTTOM.
 */
package io.selnezo.ui.fragment;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.NewPostPublishEditActivity;

public class TextAlignEditFragment extends Fragment {

    /**
     * The nine cell references serve only to attach listeners, and nothing in this class reads
     * them after onCreateView.
     */
    RelativeLayout centerLayout;
    RelativeLayout leftLayout;
    RelativeLayout rightLayout;
    RelativeLayout centerTopLayout;
    RelativeLayout leftTopLayout;
    RelativeLayout rightTopLayout;
    RelativeLayout centerBottomLayout;
    RelativeLayout leftBottomLayout;
    RelativeLayout rightBottomLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // TextAlignFragment inflates this same layout, so both fragments depend on the same nine
        // view ids.
        View view = inflater.inflate(R.layout.text_edit_fragment, container, false);
        centerLayout = (RelativeLayout) view.findViewById(R.id.alignCenter);

        centerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each handler casts the host when the tap happens, so attaching this fragment to
                // any other activity makes the cast throw.
                NewPostPublishEditActivity activity = (NewPostPublishEditActivity) getActivity();
                activity.setAlignment(Gravity.CENTER);
            }
        });

        leftLayout = (RelativeLayout) view.findViewById(R.id.alignLeft);
        leftLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewPostPublishEditActivity activity = (NewPostPublishEditActivity) getActivity();
                // LEFT alone would leave the vertical axis unset, so CENTER_VERTICAL is added to
                // keep text vertically centred like the middle cell.
                activity.setAlignment(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            }
        });

        rightLayout = (RelativeLayout) view.findViewById(R.id.alignRight);
        rightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewPostPublishEditActivity activity = (NewPostPublishEditActivity) getActivity();
                activity.setAlignment(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            }
        });

        centerTopLayout = (RelativeLayout) view.findViewById(R.id.alignCenterTop);
        centerTopLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewPostPublishEditActivity activity = (NewPostPublishEditActivity) getActivity();
                // Gravity.CENTER is 0x11, centred on both axes, and ORing TOP (0x30) overrides the
                // vertical bits to give 0x31, which is horizontally centred and pinned to the top.
                activity.setAlignment(Gravity.CENTER | Gravity.TOP);
            }
        });

        leftTopLayout = (RelativeLayout) view.findViewById(R.id.alignLeftTop);
        leftTopLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewPostPublishEditActivity activity = (NewPostPublishEditActivity) getActivity();
                // LEFT | TOP sets both axes explicitly, so no centring flag is needed.
                activity.setAlignment(Gravity.LEFT | Gravity.TOP);
            }
        });

        rightTopLayout = (RelativeLayout) view.findViewById(R.id.alignRightTop);
        rightTopLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewPostPublishEditActivity activity = (NewPostPublishEditActivity) getActivity();
                activity.setAlignment(Gravity.RIGHT | Gravity.TOP);
            }
        });

        centerBottomLayout = (RelativeLayout) view.findViewById(R.id.alignCenterBottom);
        centerBottomLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewPostPublishEditActivity activity = (NewPostPublishEditActivity) getActivity();
                // In the same way CENTER | BOTTOM is 0x11 | 0x50 = 0x51, which is horizontally
                // centred and at the bottom.
                activity.setAlignment(Gravity.CENTER | Gravity.BOTTOM);
            }
        });

        leftBottomLayout = (RelativeLayout) view.findViewById(R.id.alignLeftBottom);
        leftBottomLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewPostPublishEditActivity activity = (NewPostPublishEditActivity) getActivity();
                activity.setAlignment(Gravity.LEFT | Gravity.BOTTOM);
            }
        });

        rightBottomLayout = (RelativeLayout) view.findViewById(R.id.alignRightBottom);
        rightBottomLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewPostPublishEditActivity activity = (NewPostPublishEditActivity) getActivity();
                // RIGHT (0x05) | BOTTOM (0x50) = 0x55 gives the bottom-right corner, the last of
                // the nine cells.
                activity.setAlignment(Gravity.RIGHT | Gravity.BOTTOM);
            }
        });

        return view;
    }
}
