/*
 * Wires a three-by-three grid of alignment cells to NewPostPublishActivity, each cell sending one
 * fixed Gravity value to the host's setContentGravity. No alignment is remembered here, and each
 * tap simply replaces the host's content gravity. It shares its layout and cell ids with
 * TextAlignEditFragment and differs only in the host class and method it calls.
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
import io.mi.ra.kee.ui.activity.NewPostPublishActivity;

public class TextAlignFragment extends Fragment {

    /**
     * These fields are only used while attaching listeners in onCreateView, and nothing reads them
     * afterwards.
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

        // Every alignment id below must exist in text_edit_fragment, or findViewById returns null
        // and setOnClickListener throws.
        View view = inflater.inflate(R.layout.text_edit_fragment, container, false);
        centerLayout = (RelativeLayout) view.findViewById(R.id.alignCenter);

        centerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host is cast at tap time and must be NewPostPublishActivity.
                NewPostPublishActivity activity = (NewPostPublishActivity) getActivity();
                activity.setContentGravity(Gravity.CENTER);
            }
        });

        leftLayout = (RelativeLayout) view.findViewById(R.id.alignLeft);
        leftLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewPostPublishActivity activity = (NewPostPublishActivity) getActivity();
                // LEFT (0x03) | CENTER_VERTICAL (0x10) = 0x13 puts text on the left edge,
                // vertically centred.
                activity.setContentGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            }
        });

        rightLayout = (RelativeLayout) view.findViewById(R.id.alignRight);
        rightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewPostPublishActivity activity = (NewPostPublishActivity) getActivity();
                // RIGHT (0x05) | CENTER_VERTICAL (0x10) = 0x15 is the mirror of the left cell.
                activity.setContentGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            }
        });

        centerTopLayout = (RelativeLayout) view.findViewById(R.id.alignCenterTop);
        centerTopLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewPostPublishActivity activity = (NewPostPublishActivity) getActivity();
                // CENTER (0x11) | TOP (0x30) = 0x31, because TOP overrides the vertical half of
                // CENTER while the horizontal centring stays.
                activity.setContentGravity(Gravity.CENTER | Gravity.TOP);
            }
        });

        leftTopLayout = (RelativeLayout) view.findViewById(R.id.alignLeftTop);
        leftTopLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewPostPublishActivity activity = (NewPostPublishActivity) getActivity();
                activity.setContentGravity(Gravity.LEFT | Gravity.TOP);
            }
        });

        rightTopLayout = (RelativeLayout) view.findViewById(R.id.alignRightTop);
        rightTopLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewPostPublishActivity activity = (NewPostPublishActivity) getActivity();
                activity.setContentGravity(Gravity.RIGHT | Gravity.TOP);
            }
        });

        centerBottomLayout = (RelativeLayout) view.findViewById(R.id.alignCenterBottom);
        centerBottomLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewPostPublishActivity activity = (NewPostPublishActivity) getActivity();
                // CENTER (0x11) | BOTTOM (0x50) = 0x51 gives horizontally centred text at the
                // bottom.
                activity.setContentGravity(Gravity.CENTER | Gravity.BOTTOM);
            }
        });

        leftBottomLayout = (RelativeLayout) view.findViewById(R.id.alignLeftBottom);
        leftBottomLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewPostPublishActivity activity = (NewPostPublishActivity) getActivity();
                activity.setContentGravity(Gravity.LEFT | Gravity.BOTTOM);
            }
        });

        rightBottomLayout = (RelativeLayout) view.findViewById(R.id.alignRightBottom);
        rightBottomLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewPostPublishActivity activity = (NewPostPublishActivity) getActivity();
                // RIGHT | BOTTOM = 0x55 gives the bottom-right corner.
                activity.setContentGravity(Gravity.RIGHT | Gravity.BOTTOM);
            }
        });

        return view;
    }
}
