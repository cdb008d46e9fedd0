/*
 * Offers image sources for editing a post: each button in the inflated layout forwards its tap to
 * the hosting NewPostPublishEditActivity, so the fragment must be attached to that activity type.
 * When the fragment becomes the visible page, it asks the activity to show a note that this choice
 * makes the post square.
 */
package app.feed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.NewPostPublishEditActivity;

public class ImageUploadEditFragment extends Fragment {

    private ImageButton searchButton,aiButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.activity_image_upload, container, false);
        searchButton =(ImageButton)rootView.findViewById(R.id.image_search_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewPostPublishEditActivity)getActivity()).openUnsplashPicker();
            }
        });


        aiButton =(ImageButton)rootView.findViewById(R.id.image_ai_button);
        aiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewPostPublishEditActivity)getActivity()).openAiPhotos();
            }
        });

        return rootView;
    }

    /**
     * The hint can arrive while no activity is attached, so the null check stops the cast and
     * message call from running then. A false hint shows nothing.
     */
    @Override
    public void setUserVisibleHint(boolean b) {
        super.setUserVisibleHint(b);
        if(b && getActivity() != null){
            ((NewPostPublishEditActivity)getActivity()).showMessage("This configuration will make your post square sized.");
        }
    }
}
