package app.feed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.NewChallengeEntryPublishActivity;

/**
 * Image source choices for a new post: stock search, upload from the device, or the AI picker.
 * Every action is handled by NewChallengeEntryPublishActivity.
 */
public class ImageUploadFragment extends Fragment {

    private ImageButton uploadButton,searchButton,aiButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.activity_image_upload, container, false);
        searchButton =(ImageButton)rootView.findViewById(R.id.image_search_button);
        // Shared layout: the search button starts hidden (for the other image page); the fade one is not used here.
        searchButton.setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.image_alpha_button).setVisibility(View.GONE);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewChallengeEntryPublishActivity)getActivity()).openUnsplashPicker();
            }
        });

        uploadButton =(ImageButton)rootView.findViewById(R.id.image_upload_button);
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewChallengeEntryPublishActivity)getActivity()).startCropPicker();
            }
        });

        aiButton =(ImageButton)rootView.findViewById(R.id.image_ai_button);
        aiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewChallengeEntryPublishActivity)getActivity()).openAiPicker();
            }
        });

        return rootView;
    }

    /**
     * Runs each time the pager reports a visibility change, so the square-size notice appears
     * every time this page is shown, not just once.
     */
    @Override
    public void setUserVisibleHint(boolean b) {
        super.setUserVisibleHint(b);
        if(b){
            ((NewChallengeEntryPublishActivity)getActivity()).showToast("This configuration will make your post square sized.");
        }
    }
}
