/*
 * Shows a grid of nine tappable tiles, three rows by three columns as the ids and section comments
 * name them, and turns each tap into a call to the host's setAlignment with a fixed integer. The
 * fragment keeps no state beyond the view references, and the chosen value is held by
 * NewEntryPublishActivity, which every handler reaches by casting getActivity(). The fragment
 * therefore has to be attached to that activity whenever a tile is tapped.
 */
package io.selnezo.ui.fragment;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.NewEntryPublishActivity;

public class TextAlignFragment2 extends Fragment{
    RelativeLayout alignCenterView;
    RelativeLayout alignLeftView;
    RelativeLayout alignRightView;
    RelativeLayout alignCenterTopView;
    RelativeLayout alignLeftTopView;
    RelativeLayout alignRightTopView;
    RelativeLayout alignCenterBottomView;
    RelativeLayout alignLeftBottomView;
    RelativeLayout alignRightBottomView;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // text_edit_fragment must contain all nine align ids; a missing id makes findViewById
        // return null, and the following setOnClickListener call then throws.
        View rootView = inflater.inflate(R.layout.text_edit_fragment,container,false);

        //CENTER VIEW
        alignCenterView = (RelativeLayout)rootView.findViewById(R.id.alignCenter);
        // Values follow a fixed pattern: the middle row sends 17, 19 and 21 for center, left and
        // right, and the top and bottom rows add 32 and 64, giving 49, 51, 53 and 81, 83, 85.
        alignCenterView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((NewEntryPublishActivity)getActivity()).setAlignment(17);
            }
        });

        //LEFT VIEW
        alignLeftView = (RelativeLayout)rootView.findViewById(R.id.alignLeft);
        // Left is the row's center value plus 2, here 17 plus 2 gives 19; the same step recurs in
        // the top and bottom rows.
        alignLeftView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((NewEntryPublishActivity)getActivity()).setAlignment(19);
            }
        });

        //RIGHT VIEW
        alignRightView = (RelativeLayout)rootView.findViewById(R.id.alignRight);
        // Right is the row's center value plus 4: 17 plus 4 gives 21.
        alignRightView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((NewEntryPublishActivity)getActivity()).setAlignment(21);
            }
        });

        //TOP CENTER VIEW
        alignCenterTopView = (RelativeLayout)rootView.findViewById(R.id.alignCenterTop);
        // Top row starts at 17 plus 32, so this tile sends 49.
        alignCenterTopView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((NewEntryPublishActivity)getActivity()).setAlignment(49);
            }
        });

        //TOP LEFT VIEW
        alignLeftTopView = (RelativeLayout)rootView.findViewById(R.id.alignLeftTop);
        // 51 is the top row's 49 plus the left step of 2.
        alignLeftTopView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((NewEntryPublishActivity)getActivity()).setAlignment(51);
            }
        });

        //TOP RIGHT VIEW
        alignRightTopView = (RelativeLayout)rootView.findViewById(R.id.alignRightTop);
        // 53 is 49 plus the right step of 4.
        alignRightTopView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((NewEntryPublishActivity)getActivity()).setAlignment(53);
            }
        });

        //BOTTOM CENTER VIEW
        alignCenterBottomView = (RelativeLayout)rootView.findViewById(R.id.alignCenterBottom);
        // Bottom row starts at 17 plus 64, so this tile sends 81.
        alignCenterBottomView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((NewEntryPublishActivity)getActivity()).setAlignment(81);
            }
        });

        //BOTTOM LEFT VIEW
        alignLeftBottomView = (RelativeLayout)rootView.findViewById(R.id.alignLeftBottom);
        // 83 is 81 plus 2, matching 19 in the middle row and 51 in the top row.
        alignLeftBottomView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((NewEntryPublishActivity)getActivity()).setAlignment(83);
            }
        });

        //BOTTOM RIGHT VIEW
        alignRightBottomView = (RelativeLayout)rootView.findViewById(R.id.alignRightBottom);
        // 85 is 81 plus 4; all nine values differ, so the host can tell every tile apart.
        alignRightBottomView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((NewEntryPublishActivity)getActivity()).setAlignment(85);
            }
        });


        // Each listener holds only its constant, so recreating the view simply attaches the same
        // nine values again.
        return rootView;
    }

}
