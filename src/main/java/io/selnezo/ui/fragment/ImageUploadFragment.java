/*
 * Inflates the same activity_image_upload layout and button ids as the editing variant, but for
 * the new post screen. The upload button asks the host for storage permissions, the other button
 * toggles alpha, and becoming visible triggers the square-size notice. Each handler casts
 * getActivity() to NewPostPublishActivity, so the fragment only works while attached to that
 * activity, and it keeps no state of its own.
 */
package io.selnezo.ui.fragment;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.NewPostPublishActivity;

public class ImageUploadFragment extends Fragment {

    private ImageButton uploadButton;
    private ImageButton alphaButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false; the view is returned and placed in the container by the fragment
        // framework.
        View view = inflater.inflate(R.layout.activity_image_upload, container, false);
        uploadButton = (ImageButton) view.findViewById(R.id.image_upload_button);
        uploadButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewPostPublishActivity)getActivity()).requestStoragePermissions();
            }
        });
        alphaButton = (ImageButton) view.findViewById(R.id.image_alpha_button);
        alphaButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewPostPublishActivity)getActivity()).toggleAlpha();
            }
        });
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The superclass call runs first so the fragment's own visibility flag is set even on the
        // path that shows no message.
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            ((NewPostPublishActivity)getActivity()).showToast("This configuration will make your post square sized.");
        }
    }

}
