/*
 * Lets the user style a challenge entry, whose title, body and caption come from shared
 * preferences, as a square card, then publish it or turn it into a narrated video. Public setters
 * change colors, font, size, gravity or background and re-run applyTextLayout (square design
 * mode), layoutPostPreview (free-height preview) or layoutForRender (before a snapshot).
 * checkAndSend publishes through sendPost, a JSON request with style values and photo attribution,
 * or through postDesignedPost, a multipart upload of the cropped image. The video menu runs six
 * dialogs, then renders, uploads, requests narration and polls every five seconds until the video
 * can be downloaded. Shared fields such as visibleBody, bgPicked, templateId, inDesignMode and
 * progressDialog make the order of calls matter.
 */
package io.mi.ra.kee.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Layout;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import io.selnezo.ui.fragment.PostFontFragment;
import app.feed.ImageUploadFragment;
import app.feed.PostAlignFragment;
import app.feed.PostTextSizeFragment;
import io.selnezo.ui.fragment.TemplatePickerFragment;
import app.feed.TextColorFragment;
import io.mi.ra.kee.ui.adapter.FragmentTabAdapter;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.helper.MultipartRequest;
import io.mi.ra.kee.ui.helper.PreferenceStore;
import io.mi.ra.kee.ui.testAndDelete.RandomBackgroundFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NewChallengeEntryPublishActivity extends BaseActivity {

    /**
     * Layout listeners rewrite both. bodyMaxLines is how many whole lines fit in bodyView's
     * height, minus one. titleLineCount holds bodyView's line count after its latest layout.
     */
    int bodyMaxLines, titleLineCount;
    private String logTag;
    /**
     * Holds the JSON object built by the latest send method. Only sendPost passes it as a request
     * body; the multipart uploads send form fields instead.
     */
    private org.json.JSONObject postJson;
    private AdView adView;
    /**
     * The text fields start from preferences, where "none" marks an empty part. visibleBody is the
     * text that fits in the square card with the title removed, and fullBody is the same text with
     * the title kept. onCreate resets the photo fields to "" so that string calls on them never
     * see null; sendPost sends them as attribution. videoUrl comes from the video upload response
     * and is later handed to the download service.
     */
    private String title, body, caption, visibleBody, fullBody, language, textFontPath, creationToken, downloadLocation, photographerName, photographerLink, unsplashId, todayDate, bgImageUrl, videoUrl;
    /**
     * Boxed flags. bgPicked is true while the background is a downloaded photo shown by
     * loadBackgroundImage, and false after a crop or a plain color; checkAndSend and the overwrite
     * dialog use it to pick a send path. onCreate sets bgPicked and templateAlpha to false before
     * anything reads them.
     */
    private Boolean premiumUser, bgPicked, templateAlpha, textOverlayEnabled;
    /**
     * The menu handlers set this right after checkAndSend returns. Paths that read it later, such
     * as the overwrite dialog's buttons and the multipart upload's success handler, therefore see
     * the current choice, while a direct sendPost uses its own draft argument.
     */
    private boolean isDraft;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * The posting, upload and video dialogs share this one reference. Each new dialog replaces it
     * and onPause nulls it, so every callback checks it for null and isShowing before touching it.
     */
    private ProgressDialog progressDialog;
    /**
     * Both are assigned in onCreateOptionsMenu. Code that enables or disables videoMenuItem
     * assumes the menu already exists.
     */
    private MenuItem deleteMenuItem, videoMenuItem;
    /**
     * applyTextLayout (fixed square card) sets inDesignMode and setBgColor clears it; textLaidOut
     * stays true once applyTextLayout has run. videoPending and downloadPending tell
     * resumePendingAction which task to resume after the storage permission is granted.
     * pauseAtLineEnd and transparentEffect hold answers from the video dialogs, and
     * checkDailyVideoLimit updates withinDailyLimit.
     */
    private boolean inDesignMode, withinDailyLimit = true, autoDesign = true, videoPending, pauseAtLineEnd, downloadPending, textLaidOut, transparentEffect;
    private ImageView backgroundImageView;
    private Uri pickedImageUri;
    private VideoView videoView;
    private PreferenceStore appSettings;
    private TextView titleView, bodyView, bodyNewView;
    private FrameLayout innerFrame, previewFrame;
    private LinearLayout innerLayout;
    /**
     * templateId "0" means no template. Any other value makes sendPost send visibleBody with a
     * fixed background color, and makes checkAndSend ask for confirmation when text was cut.
     * submitAudioRequest sends the three style strings as query parameters.
     */
    private String templateId, progressMessage, voiceStyle, audioStyle, videoStyle;
    private FirebaseAnalytics analytics;
    private TabLayout colorTabs;
    private String feedbackChoice = "";
    private Random random = new Random();
    /**
     * textAlign starts centered on both axes, and textSize is in sp with a default of 16.
     * pollAttempts counts status polls for the current video and is capped at 25. designChoice 1
     * makes checkAndSend send non-premium users to the trial screen. videoCount mirrors the daily
     * counter kept in the preference store.
     */
    private int videoCount = 0, textAlign = Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, textSize = 16, pollAttempts = 0, designChoice, textColor, bgColor, textBgColor;


    /**
     * Copy of the promotion counter, which onCreate increments and stores back on every launch
     * after the first.
     */
    private int launchCount;


    /**
     * The typeface loaded last; loadTypeface replaces it and applies it to all three text views.
     */
    Typeface typeface;
    CardView cardView;

    /**
     * Sets defaults before onCreate runs. textBgColor 0xf6f6f6 is the sentinel for "no text
     * background": checkAndSend demands a premium plan only when the value differs from it,
     * setAiBackground compares against it and resetTextOverlay restores it. Its alpha byte is
     * zero, so as a color it draws nothing.
     */
    public NewChallengeEntryPublishActivity() {
        this.logTag = NewChallengeEntryPublishActivity.class.getSimpleName();
        this.inDesignMode = false;
        this.isDraft = false;
        this.transparentEffect = false;
        this.textColor = Color.BLACK;
        this.bgColor = Color.WHITE;
        this.textBgColor = 0xf6f6f6;
        // loadTypeface falls back to this same path when a requested font asset cannot be opened.
        this.textFontPath = "fonts/Raleway/Raleway-Regular.ttf";
        this.textOverlayEnabled = false;
        this.premiumUser = false;
    }

    /**
     * Field inside the response's "post" object that must equal 1 for a send to count as
     * successful.
     */
    private static String successKey = "success";

    /**
     * Puts the card into square design mode and shows the photo at bgImageUrl. bgPicked becomes
     * true, so checkAndSend and sendPost treat the background as a remote photo with attribution
     * rather than as an uploaded image. templateId and designChoice are reset to 0.
     * applyTextLayout runs first so that visibleBody is measured against the square size.
     */
    private void loadBackgroundImage() {
        backgroundImageView.setImageDrawable(null);
        applyTextLayout();
        templateId = "0";
        bgPicked = true;
        designChoice = 0;
        // Neutral fill shown behind the image while it loads, and left in place if the load fails.
        innerFrame.setBackgroundColor(0xffd5d5d5);
        Handler handler = new Handler();
        // The load starts one second later. fit() decodes to the target's measured size and
        // centerCrop fills the square.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                RequestCreator requestCreator = Picasso.get().load(bgImageUrl);
                requestCreator.placeholder(R.color.placeholder_color);
                // Both policies skip cache lookups, so each load fetches the URL again even if it
                // was shown before.
                requestCreator.memoryPolicy(MemoryPolicy.NO_CACHE);
                requestCreator.networkPolicy(NetworkPolicy.NO_CACHE);
                requestCreator.error(R.color.placeholder_color);
                requestCreator.fit();
                requestCreator.centerCrop();
                requestCreator.into(backgroundImageView);
            }
        }, 1000);
    }

    /**
     * Same delayed load, for the cropped image. Unlike loadBackgroundImage, it does not set
     * bgPicked; handleCropResult clears it, so checkAndSend sends the post through
     * uploadPostWithImage.
     */
    private void loadPickedImage() {
        innerFrame.setBackgroundColor(0xffd5d5d5);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // pickedImageUri points at the one file the crop step overwrites each time.
                // Skipping the caches keeps an older crop at that same URI from being shown.
                RequestCreator requestCreator = Picasso.get().load(pickedImageUri);
                requestCreator.placeholder(R.color.placeholder_color);
                requestCreator.memoryPolicy(MemoryPolicy.NO_CACHE);
                requestCreator.networkPolicy(NetworkPolicy.NO_CACHE);
                requestCreator.error(R.color.placeholder_color);
                requestCreator.fit();
                requestCreator.centerCrop();
                requestCreator.into(backgroundImageView);
            }
        }, 1000);
    }

    /**
     * Icon order must match the fragment order in setupPagerAdapter. This must run after
     * setupWithViewPager has created the seven tabs, because getTabAt returns null for a missing
     * tab.
     */
    private void setColorTabIcons() {
        colorTabs.getTabAt(0).setIcon(R.mipmap.ic_action_photo_gallery);
        colorTabs.getTabAt(1).setIcon(R.mipmap.ic_action_texture);
        colorTabs.getTabAt(2).setIcon(R.mipmap.ic_action_photo);
        colorTabs.getTabAt(3).setIcon(R.mipmap.ic_action_text_size);
        colorTabs.getTabAt(4).setIcon(R.mipmap.ic_action_palette);
        colorTabs.getTabAt(5).setIcon(R.mipmap.ic_action_font);
        colorTabs.getTabAt(6).setIcon(R.mipmap.ic_action_align);
    }

    /**
     * Builds the seven editing pages with empty titles, since setColorTabIcons gives each tab an
     * icon instead.
     */
    private void setupPagerAdapter(ViewPager viewPager) {
        FragmentTabAdapter sectionsPagerAdapter = new FragmentTabAdapter(getSupportFragmentManager());
        sectionsPagerAdapter.addFragment(new RandomBackgroundFragment(), "");
        sectionsPagerAdapter.addFragment(new TemplatePickerFragment(), "");
        sectionsPagerAdapter.addFragment(new ImageUploadFragment(), "");
        sectionsPagerAdapter.addFragment(new PostTextSizeFragment(), "");
        sectionsPagerAdapter.addFragment(new TextColorFragment(), "");
        sectionsPagerAdapter.addFragment(new PostFontFragment(), "");
        sectionsPagerAdapter.addFragment(new PostAlignFragment(), "");
        viewPager.setAdapter(sectionsPagerAdapter);
        // An offscreen limit of 6 keeps all seven pages alive (the current one plus six), so no
        // page is torn down when the user switches tabs.
        viewPager.setOffscreenPageLimit(6);
    }

    /**
     * Second step of the video dialog chain: background, audio, caesura, narrator, transparency,
     * design. audioStyle is reset to "Chill" to match the preselected index 1, because the choice
     * listener fires only when the user taps an item. Back reopens the background dialog, which
     * resets videoStyle the same way.
     */
    private void showAudioStyleDialog() {
        audioStyle = "Chill";
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select the audio style for your video : ");
        builder.setPositiveButton("Next", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                showCaesuraDialog();
            }
        });
        builder.setNegativeButton("Back", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                showBackgroundStyleDialog();
            }
        });
        final String[] types = {"Happy", "Chill"};
        builder.setSingleChoiceItems(types, 1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog1, int which) {
                switch (which) {
                    case 0:
                        audioStyle = types[0];
                        break;
                    case 1:
                        audioStyle = types[1];
                        break;
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * showDesignDialog shows this when checkDailyVideoLimit has cleared withinDailyLimit.
     */
    private void showVideoLimitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Uh oh!");
        builder.setMessage("You can only create two videos per day in this plan.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog1, int which) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Runs after the storage permission is granted under request code 1. The video path, the
     * download path and this picker fallback all share that code, so the flags decide what to
     * resume. A pending video is rendered first, else a pending image download is queued, else the
     * image picker opens. downloadPending is cleared here once handled; uploadImageForVideo clears
     * videoPending later.
     */
    private void resumePendingAction() {
        if (videoPending) renderPreviewBitmap();
        else if (downloadPending) {
            DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            if (bgImageUrl != null) {
                enqueueImageDownload(bgImageUrl, "Download", "image.png", manager);
            }
            downloadPending = false;
        } else startCropPicker();
    }

    /**
     * Asks for feedback after a video was produced: uploadImageForVideo stores "1", and onCreate
     * shows this dialog when it finds that value. Only OK logs the choice and stores "0".
     * Dismissing the dialog leaves "1", so it appears again on the next launch.
     */
    private void showFeedbackDialog() {
        feedbackChoice = "awesome";
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("How was your experience with the video feature?");
        // The two arrays are parallel: the tapped index picks the label from types and the logged
        // code from ink_types. Index 5 is preselected to match the initial "awesome".
        final String[] types = {"Technical issue", "Video was not saved in gallery", "Video quality was poor", "Video takes too long to be prepared", "Video design can be better ", "It is awesome!"};
        final String[] ink_types = {"technical_issue", "not_saved_to_gallery", "poor_quality", "taking_too_long", "improve_design", "awesome"};
        builder.setSingleChoiceItems(types, 5, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                feedbackChoice = ink_types[which];
            }
        });
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog1, int which) {
                Bundle params = new Bundle();
                params.putString("medium", feedbackChoice);
                analytics.logEvent("video_feedback", params);
                MyApplication.getInstance().getPreferenceStore().setVideoFeedback("0");
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Third step of the video chain. pauseAtLineEnd decides whether submitAudioRequest turns line
     * breaks into punctuation before the text is sent for narration.
     */
    private void showCaesuraDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Add a terminal caesura (poetic pause) at the end of every line? ");
        builder.setNegativeButton("Back", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                showAudioStyleDialog();
            }
        });
        builder.setPositiveButton("Next", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                showNarratorDialog();
            }
        });
        String[] types = {"Yes", "No"};
        builder.setSingleChoiceItems(types, 1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        pauseAtLineEnd = true;
                        break;
                    case 1:
                        pauseAtLineEnd = false;
                        break;
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * First step of the video chain, opened from the video menu item. videoStyle is reset to
     * "Artistic", the preselected index 6, and Cancel ends the chain. videoStyle is sent with the
     * audio request, and showDesignDialog also reads it to choose the auto-design colors.
     */
    private void showBackgroundStyleDialog() {
        videoStyle = "Artistic";
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select the style for background of the video : ");
        builder.setNegativeButton("Cancel", null);
        builder.setPositiveButton("Next", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                showAudioStyleDialog();
            }
        });
        final String[] types = {"Leaves", "Sunshine", "Flowers", "Beach", "Rain", "Animals", "Artistic", "Dark", "Writing", "Love"};
        builder.setSingleChoiceItems(types, 6, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Each case stores types[which], so any index from 0 to 9 maps to the label at
                // that position.
                switch (which) {
                    case 0:
                        videoStyle = types[0];
                        break;
                    case 1:
                        videoStyle = types[1];
                        break;
                    case 2:
                        videoStyle = types[2];
                        break;
                    case 3:
                        videoStyle = types[3];
                        break;
                    case 4:
                        videoStyle = types[4];
                        break;
                    case 5:
                        videoStyle = types[5];
                        break;
                    case 6:
                        videoStyle = types[6];
                        break;
                    case 7:
                        videoStyle = types[7];
                        break;
                    case 8:
                        videoStyle = types[8];
                        break;
                    case 9:
                        videoStyle = types[9];
                        break;
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Fifth step. transparentEffect starts true to match the preselected "Yes". showDesignDialog
     * uses it to choose between the two background colors of each auto-design pairing.
     */
    private void showTransparencyDialog() {
        transparentEffect = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Would you like to add a transparent effect to your post?");
        builder.setNegativeButton("Back", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                showNarratorDialog();
            }
        });
        builder.setPositiveButton("Next", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                showDesignDialog();
            }
        });
        String[] types = {"Yes", "No"};
        builder.setSingleChoiceItems(types, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        transparentEffect = true;
                        break;
                    case 1:
                        transparentEffect = false;
                        break;
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Starts a square crop of the picked image, written to a file named "cropped" in the cache
     * directory; each crop overwrites that file. The result comes back through onActivityResult
     * under request 6709, where handleCropResult reads the output URI.
     */
    private void startCrop(Uri source) {
        com.soundcloud.android.crop.Crop crop = com.soundcloud.android.crop.Crop.of(source, Uri.fromFile(new File(this.getCacheDir(), "cropped")));
        crop.asSquare();
        crop.start(this);
    }

    /**
     * First network step of the video flow. It reads the rendered card image and posts it as a
     * multipart request with the text fields and the user id. From the returned video URL it
     * derives an id, which drives both the narration request and the status polling. videoPending
     * is cleared here, so a later permission grant does not render again.
     */
    private void uploadImageForVideo(final Uri uri) throws IOException {
        // Makes onCreate show the feedback dialog the next time this screen opens.
        MyApplication.getInstance().getPreferenceStore().setVideoFeedback("1");
        videoPending = false;
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Converting your square-sized post to video. Please wait.");
        progressDialog.show();
        Log.d(logTag, "bg_color :" + bgColor + " text_bg_color" + textBgColor);
        try {
            String sendPostString = "{\"post\":" + "{\"title\": \"" + org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(title.trim()) +
                    "\",\"body\": \"" + org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(body.trim()) + "\",\"caption\": \"" + org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(caption.trim()) +
                    "\",\"text_color\": " + String.valueOf(textColor) + ",\"bg_color\": " + String.valueOf(bgColor) +
                    ",\"text_font\": \"" + org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(textFontPath) +
                    "\",\"text_size\": " + String.valueOf(textSize) + ",\"text_align\": " +
                    String.valueOf(textAlign) + ",\"text_bg_color\": " + String.valueOf(textBgColor) + ",\"draft\": " + String.valueOf(isDraft) + ",\"template_alpha\": " + templateAlpha +
                    ",\"language\": " + language + ",\"creation_token\": " + creationToken + ",\"background_image_attributes[alpha]\": " + templateAlpha + " " +
                    "}}";
            postJson = new org.json.JSONObject(sendPostString);
        } catch (org.json.JSONException e) {
            Log.d("video_upload",e.toString());
            e.printStackTrace();
        }
        final String urlString = "https://video-api.example/mk_production10/postvid";
        // Drops any earlier request queued under this tag before the new upload is queued.
        MyApplication.getInstance().cancelPendingRequests("SEND_IMAGE_FOR_VIDEO");
        // Reads the whole image into memory before the request is built. The finally block closes
        // the stream even if reading fails, and getFileParams later sends the captured bytes.
        InputStream iStream = getContentResolver().openInputStream(uri);
        final byte[] inputData;
        try {
            inputData = readAllBytes(iStream);
        } finally {
            iStream.close();
        }
        MultipartRequest multipartRequest = new MultipartRequest(Request.Method.POST, urlString, new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.setProgress(100);
                    progressDialog.dismiss();
                }
                String json = new String(response.data);
                try {
                    org.json.JSONObject responseObj = new org.json.JSONObject(json);
                    Log.d("video_upload",responseObj.toString());
                    // Backslashes are removed from the URL. The id is the last path segment
                    // without its .mp4 suffix: for .../v/ab12.mp4 the id is ab12. The segment is
                    // expected to contain .mp4.
                    videoUrl = responseObj.getString("url").replace("\\", "");
                    Log.d(logTag, videoUrl);
                    int i = videoUrl.lastIndexOf("/");
                    String stringsubi = videoUrl.substring(i + 1);
                    int pos = stringsubi.indexOf(".mp4");
                    String stringsub = stringsubi.substring(0, pos);
                    Log.d("stringsub", stringsub);
                    // Narration is requested before polling starts. Both calls use the same id,
                    // and pollVideoStatus keeps calling itself until the video is ready or the
                    // attempts run out.
                    submitAudioRequest(stringsub);
                    // A determinate horizontal dialog replaces the upload dialog. pollVideoStatus
                    // advances it four points per attempt, and the user cannot cancel it.
                    progressDialog = new ProgressDialog(NewChallengeEntryPublishActivity.this);
                    progressDialog.setMessage("Your video is being designed and prepared. Please wait for the video to be saved to your gallery.");
                    progressDialog.setIndeterminate(false);
                    progressDialog.setMax(100);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.show();
                    progressDialog.setCancelable(false);
                    pollVideoStatus(stringsub);
                    // Unless the card is in square design mode with no template, the free-height
                    // preview is restored now and again one second later, undoing the square
                    // layout used for the snapshot.
                    if (!inDesignMode || !templateId.equals("0")) {
                        layoutPostPreview();
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                layoutPostPreview();
                            }
                        }, 1000);
                    }
                } catch (org.json.JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("video_upload",error.toString());
                // Re-enabled so the user can start another video after a failed upload.
                videoMenuItem.setEnabled(true);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.setProgress(100);
                    progressDialog.dismiss();
                }
                // With no response, the exact error class picks the message; getClass().equals is
                // used, so a subclass falls to "Unknown error". With a response, the body must
                // parse as JSON and the status code picks the message. Any other code, or a body
                // that is not JSON, gives "Unknown error".
                String alertText;
                NetworkResponse response = error.networkResponse;
                if (response == null) {
                    if (error.getClass().equals(TimeoutError.class)) {
                        alertText = "Request timeout";
                    } else if (error.getClass().equals(NoConnectionError.class)) {
                        alertText = "Failed to connect server";
                    } else {
                        alertText = "Unknown error";
                    }
                } else {
                    String json = new String(response.data);
                    try {
                        new org.json.JSONObject(json);
                        switch (response.statusCode) {
                            case 404:
                                alertText = "Resource not found";
                                break;
                            case 401:
                                alertText = "Network Error";
                                break;
                            case 400:
                                alertText = "Check your inputs";
                                break;
                            case 500:
                                alertText = "Something is went wrong";
                                break;
                            default:
                                alertText = "Unknown error";
                                break;
                        }
                    } catch (org.json.JSONException e) {
                        e.printStackTrace();
                        alertText = "Unknown error";
                    }
                }
                showToast(alertText);
                error.printStackTrace();
            }
        }) {
            // The image goes in a single part named "file", with a JPEG file name and type.
            @Override
            protected Map<String, FilePart> getFileParams() {
                Map<String, FilePart> params = new HashMap<>();
                params.put("file", new FilePart("file" + ".jpeg", inputData, "image/jpeg"));
                return params;
            }

            // Each request carries the two auth values, read from the preference store at send
            // time.
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("authtoken", MyApplication.getInstance().getPreferenceStore().getUser().getFirstName());
                headers.put("authapi", MyApplication.getInstance().getPreferenceStore().getAuthApi());
                return headers;
            }

            // Form fields travel with the file: the HTML-escaped title, body and caption, plus the
            // user's name and id.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("title", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(title.trim()));
                params.put("body", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(body.trim()));
                params.put("caption", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(caption.trim()));
                params.put("username", MyApplication.getInstance().getPreferenceStore().getUser().getName());
                params.put("user_id", String.valueOf(MyApplication.getInstance().getPreferenceStore().getUser().getUserId()));
                return params;
            }
        };
        // Zero initial timeout and zero retries, so any failure goes straight to the error
        // listener without a second attempt.
        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        multipartRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(multipartRequest);
    }

    /**
     * Publishes a post whose background is the cropped image, as a multipart request. The body
     * sent is visibleBody, the part of the text that fits the card. On success it clears the
     * stored texts, closes this screen and the compose screen, and opens drafts or the main feed
     * depending on isDraft, read when the response arrives. post_created is logged before the
     * request is sent, whatever its outcome.
     */
    private void uploadPostWithImage(final Uri uri) throws IOException {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(progressMessage);
        progressDialog.show();
        // This fixed value is sent as bg_color whenever an image is the background; sendPost does
        // the same for photos and templates.
        bgColor = 0xffd5d5d5;
        Bundle params = new Bundle();
        params.putString("success", "true");
        analytics.logEvent("post_created", params);
        try {
            String sendPostString = "{\"post\":" + "{\"title\": \"" + org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(title.trim()) +
                    "\",\"body\": \"" + org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(body.trim()) + "\",\"caption\": \"" + org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(caption.trim()) +
                    "\",\"text_color\": " + String.valueOf(textColor) + ",\"bg_color\": " + String.valueOf(bgColor) +
                    ",\"text_font\": \"" + org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(textFontPath) +
                    "\",\"text_size\": " + String.valueOf(textSize) + ",\"text_align\": " +
                    String.valueOf(textAlign) + ",\"text_bg_color\": " + String.valueOf(textBgColor) + ",\"draft\": " + String.valueOf(isDraft) + ",\"template_alpha\": " + templateAlpha +
                    ",\"language\": " + language + ",\"creation_token\": " + creationToken + ",\"background_image_attributes[alpha]\": " + templateAlpha + " " +
                    "}}";
            postJson = new org.json.JSONObject(sendPostString);
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }
        final String urlString = "https://posts-api.example/prod/posts";
        // Cancels any send already queued under this tag.
        MyApplication.getInstance().cancelPendingRequests("SEND_POST");
        InputStream iStream = getContentResolver().openInputStream(uri);
        final byte[] inputData;
        try {
            inputData = readAllBytes(iStream);
        } finally {
            iStream.close();
        }
        MultipartRequest multipartRequest = new MultipartRequest(Request.Method.POST, urlString, new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {
                Intent intent;
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.setProgress(100);
                    progressDialog.dismiss();
                }
                String json = new String(response.data);
                try {
                    org.json.JSONObject responseObj = new org.json.JSONObject(json);
                    Log.d(logTag, responseObj.toString());
                    // Success needs "error" false and post.success parsing to 1. A false error
                    // with any other value shows a generic toast, and a true error shows the
                    // server message through showToast.
                    if (!responseObj.getBoolean("error")) {
                        if (Integer.parseInt(responseObj.getJSONObject("post").getString(successKey)) == 1) {
                            // "none" is the empty marker that isNoneText and onCreate's visibility
                            // checks recognize, so the next compose starts blank. One commit is
                            // made per key.
                            prefsEditor.putString("title", "none");
                            prefsEditor.commit();
                            prefsEditor.putString("body", "none");
                            prefsEditor.commit();
                            prefsEditor.putString("caption", "none");
                            prefsEditor.commit();
                            if (isDraft == true) {
                                intent = new Intent(NewChallengeEntryPublishActivity.this, DraftsActivity.class);
                                if (NewPostActivity.getInstance() != null) NewPostActivity.getInstance().finish();
                                finish();
                            } else {
                                MyApplication.getInstance().getPreferenceStore().setNewPostStatus("true");
                                intent = new Intent(NewChallengeEntryPublishActivity.this, MainFeed.class);
                                // With CLEAR_TOP, if a feed instance already exists in the task,
                                // the activities above it are removed instead of a second copy
                                // being stacked.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                finish();
                                if (NewPostActivity.getInstance() != null) NewPostActivity.getInstance().finish();
                            }
                            startActivity(intent);
                        } else {
                            Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        showToast(responseObj.getString("message"));
                    }
                } catch (org.json.JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.setProgress(100);
                    progressDialog.dismiss();
                }
                Log.d(logTag, error.toString());
                String alertText;
                NetworkResponse response = error.networkResponse;
                if (response == null) {
                    if (error.getClass().equals(TimeoutError.class)) {
                        alertText = "Request timeout";
                    } else if (error.getClass().equals(NoConnectionError.class)) {
                        alertText = "Failed to connect server";
                    } else {
                        alertText = "Unknown error";
                    }
                } else {
                    String json = new String(response.data);
                    try {
                        new org.json.JSONObject(json);
                        switch (response.statusCode) {
                            case 404:
                                alertText = "Resource not found";
                                break;
                            case 401:
                                alertText = "Network Error";
                                break;
                            case 400:
                                alertText = "Check your inputs";
                                break;
                            case 500:
                                alertText = "Something is went wrong";
                                break;
                            default:
                                alertText = "Unknown error";
                                break;
                        }
                    } catch (org.json.JSONException e) {
                        e.printStackTrace();
                        alertText = "Unknown error";
                    }
                }
                Log.i("Error", alertText);
                showToast(alertText);
                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, FilePart> getFileParams() {
                Map<String, FilePart> params = new HashMap<>();
                // The image part uses a nested field name inside post.
                params.put("post[background_image_attributes[attachment]]", new FilePart("BG_image" + ".jpeg", inputData, "image/jpeg"));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("authtoken", MyApplication.getInstance().getPreferenceStore().getUser().getFirstName());
                headers.put("authapi", MyApplication.getInstance().getPreferenceStore().getAuthApi());
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // The alpha flag is sent in its string form.
                params.put("post[background_image_attributes[alpha]]", String.valueOf(templateAlpha));
                params.put("post[title]", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(title.trim()));
                params.put("post[body]", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(visibleBody.trim()));
                params.put("post[caption]", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(caption.trim()));
                params.put("post[text_color]", String.valueOf(textColor));
                params.put("post[text_bg_color]", String.valueOf(textBgColor));
                params.put("post[bg_color]", String.valueOf(bgColor));
                params.put("post[text_size]", String.valueOf(textSize));
                params.put("post[text_font]", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(textFontPath));
                params.put("post[text_align]", String.valueOf(textAlign));
                params.put("post[draft]", String.valueOf(isDraft));
                params.put("post[language]", language);
                params.put("post[creation_token]", String.valueOf(creationToken));
                return params;
            }
        };
        // 5000 ms timeout, two retries and backoff 2. Volley adds the timeout times the multiplier
        // after each failure, so the attempts wait 5000, 15000 and 45000 ms.
        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2));
        multipartRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(multipartRequest);
    }

    /**
     * Fourth step. The display names and the codes sent as voicestyle are parallel arrays, and
     * voiceStyle is reset to the code of the preselected first entry.
     */
    private void showNarratorDialog() {
        voiceStyle = "amy";
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Whom would you like to narrate your content?");
        builder.setNegativeButton("Back", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                showCaesuraDialog();
            }
        });
        builder.setPositiveButton("Next", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                showTransparencyDialog();
            }
        });
        final String[] types = {"Suzanna", "Jason"};
        final String[] codes = {"amy", "mathew"};
        builder.setSingleChoiceItems(types, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        voiceStyle = codes[0];
                        break;
                    case 1:
                        voiceStyle = codes[1];
                        break;
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Decides withinDailyLimit from the stored counter (null counts as 0) and the stored day
     * token, which is the yyyyMMdd of the last check. With no token, it only stores today and
     * leaves the flag as it was. A token from another day resets the counter to 0 and sets the
     * flag. The same day with a count of 20 or less returns with the flag unchanged. Only the same
     * day with a count above 20 clears it: a count of 21 makes withinDailyLimit false.
     */
    private void checkDailyVideoLimit() {
        if (MyApplication.getInstance().getPreferenceStore().getVideoCounter() == null) {
            videoCount = 0;
        } else {
            videoCount = Integer.parseInt(MyApplication.getInstance().getPreferenceStore().getVideoCounter());
        }
        if (MyApplication.getInstance().getPreferenceStore().getVideoToken() != null) {
            // Passes when the day changed or the count is still 20 or less; only a same-day count
            // of 21 or more falls through.
            if (!MyApplication.getInstance().getPreferenceStore().getVideoToken().equals(todayDate) || videoCount <= 20) {
                // a new day resets the counter
                if (!MyApplication.getInstance().getPreferenceStore().getVideoToken().equals(todayDate)) {
                    withinDailyLimit = true;
                    MyApplication.getInstance().getPreferenceStore().setVideoToken(todayDate);
                    MyApplication.getInstance().getPreferenceStore().setVideoCounter("0");
                    videoCount = 0;
                }
                return;
            }
            withinDailyLimit = false;
        }
        MyApplication.getInstance().getPreferenceStore().setVideoToken(todayDate);
    }

    /**
     * Snapshots the card for the video upload. layoutForRender squares the card without changing
     * the design-mode flags, and the capture waits two seconds for that layout. By then the frame
     * must have a nonzero width and height, because createBitmap rejects zero sizes.
     */
    private void renderPreviewBitmap() {
        layoutForRender();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Bitmap b = Bitmap.createBitmap(previewFrame.getWidth(), previewFrame.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(b);
                // The translucent fill is painted before the view, so any transparent part of the
                // card ends up tinted in the saved image.
                c.drawARGB(100, 225, 225, 255);
                previewFrame.draw(c);
                // The decoded drawable is added as a watermark before the bitmap is saved and
                // uploaded.
                Bitmap logoDecoded = BitmapFactory.decodeResource(getResources(), R.drawable.selnezo);
                b = composeBlurredBitmap(b, logoDecoded);
                saveAndUploadBitmap(b);
            }
        }, 2000);
    }

    /**
     * "none" is the empty marker stored for a missing title, body or caption. The match is exact
     * and case-sensitive, and a null argument would throw.
     */
    private boolean isNoneText(String text) {
        if (text.toString().equals("none")) return true;
        return false;
    }


    /**
     * A successful crop becomes the background. pickedImageUri is stored, and bgPicked is cleared
     * so that checkAndSend sends the post through uploadPostWithImage. The card then enters square
     * design mode before the image loads. Without a connection, only pickedImageUri changes and a
     * toast is shown. Result code 404 shows an error toast, and any other code, such as a cancel,
     * is ignored.
     */
    private void handleCropResult(int resultCode, Intent result) {
        if (resultCode == RESULT_OK) {
            pickedImageUri = com.soundcloud.android.crop.Crop.getOutput(result);
            if (isNetworkAvailable()) {
                backgroundImageView.setImageDrawable(null);
                designChoice=0;
                bgPicked = false;
                applyTextLayout();
                loadPickedImage();
                templateId = "0";
            } else {
                Toast.makeText(this, "No internet connection", Toast.LENGTH_SHORT).show();
            }
        } else if (resultCode == 404) {
            Toast.makeText(this, "Something went wrong", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * True only if every listed permission is granted. An empty list, a null context or a null
     * array also yields true, since nothing is checked.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (androidx.core.content.ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Must run right after setContentView, before anything touches the text views. The default
     * font is applied to the title and body here; loadTypeface later covers bodyNewView too.
     */
    private void bindViews() {
        titleView = findViewById(R.id.title);
        bodyView = findViewById(R.id.body);
        bodyNewView = findViewById(R.id.body_new);
        typeface = Typeface.createFromAsset(getAssets(), textFontPath);
        titleView.setTypeface(typeface);
        bodyView.setTypeface(typeface);
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected())
            return true;
        else return false;
    }

    /**
     * Last step of the video chain; Generate Video is gated on the stored subscription status. A
     * null status, or one containing ruby, basic, emerald or free, opens the sales dialog. A
     * status containing sapphire proceeds, and any other status does nothing. The checks run in
     * that order, so a status containing both a listed name and sapphire opens the sales dialog.
     */
    private void showDesignDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Choose post design for your video :");
        builder.setNegativeButton("Back", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                showTransparencyDialog();
            }
        });
        builder.setPositiveButton("Generate Video", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (MyApplication.getInstance().getPreferenceStore().getSubscriptionStatus() == null || MyApplication.getInstance().getPreferenceStore().getSubscriptionStatus().contains("ruby") || MyApplication.getInstance().getPreferenceStore().getSubscriptionStatus().contains("basic") || MyApplication.getInstance().getPreferenceStore().getSubscriptionStatus().contains("emerald") || MyApplication.getInstance().getPreferenceStore().getSubscriptionStatus().contains("free")) {
                    showVideoSalesDialog();
                } else if (MyApplication.getInstance().getPreferenceStore().getSubscriptionStatus().contains("sapphire")) {
                    if (withinDailyLimit) {
                        if (autoDesign) {
                            // With auto-design on, these five styles get one text and background
                            // color pair and the other five get the reverse pairing.
                            // transparentEffect chooses the translucent variant of the background
                            // color. The text background is passed as the sentinel value, so
                            // checkAndSend still sees no chosen text background.
                            if (videoStyle.equals("Dark") || videoStyle.equals("Leaves") || videoStyle.equals("Rain") || videoStyle.equals("Sunshine") || videoStyle.equals("Writing")) {
                                applyDesign(0xffffffff, transparentEffect ? 0xbf09060a : 0xf1060606, randomFontPath(), 0xf6f6f6);
                            } else {
                                applyDesign(0xf1060606, transparentEffect ? 0x00ffffff : 0xffffffff, randomFontPath(), 0xf6f6f6);
                            }
                        }
                        // Status polls from an earlier run, queued under the VIDEO tag, are
                        // cancelled before a new video starts.
                        MyApplication.getInstance().cancelPendingRequests("VIDEO");
                        videoMenuItem.setEnabled(false);
                        // If the permission is already held, this schedules the render at once;
                        // the render itself runs two seconds later, after videoPending and
                        // pollAttempts below are set. Otherwise the grant reaches
                        // resumePendingAction, which renders because videoPending is true.
                        requestVideoPermissions();
                        videoPending = true;
                        Bundle params = new Bundle();
                        analytics.logEvent("menu_video", params);
                        pollAttempts = 0;
                    } else showVideoLimitDialog();
                }
            }
        });
        String[] label = {"Auto-design my post (Recommended)", "Use my post design"};
        builder.setSingleChoiceItems(label, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        autoDesign = true;
                        break;
                    case 1:
                        autoDesign = false;
                        break;
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Builds the narration text and asks the video service to add audio to the uploaded video with
     * the given id. The title is the first part and visibleBody the second; each non-empty part is
     * trimmed. Every character outside space, period, comma, question mark, the two apostrophes
     * and ASCII letters and digits becomes a space. The parts are joined with "..", and the
     * response is only checked for an error message.
     */
    private void submitAudioRequest(String uid) {
        String sending_text = "";
        String sending_body = "";
        // Here the empty check ignores case and runs on the escaped, trimmed text, so "None" is
        // skipped as well.
        if (!org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(title.trim()).equalsIgnoreCase("none")) {
            // With pauseAtLineEnd, carriage returns become commas and newlines become periods;
            // otherwise the raw title is used. For "Rain\nfalls!" with pauses on, the result is
            // "Rain.falls " after trimming and filtering.
            sending_text = title.replaceAll("\r", ",");
            sending_text = sending_text.replaceAll("\n", ".");
            sending_text = pauseAtLineEnd ? sending_text : title;
            sending_text = sending_text.trim();
            String regex = "[^ .\u2019'?,a-zA-Z0-9]";
            sending_text = sending_text.replaceAll(regex, " ");
        }
        if (!org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(body.trim()).equalsIgnoreCase("none")) {
            // The body side reads visibleBody, the text that fits the card with the title removed,
            // not the full body.
            sending_body = visibleBody.replaceAll("\r", ",");
            sending_body = sending_body.replaceAll("\n", ".");
            sending_body = pauseAtLineEnd ? sending_body : visibleBody;
            sending_body = sending_body.trim();
            String regex = "[^ .\u2019'?,a-zA-Z0-9]";
            sending_body = sending_body.replaceAll(regex, " ");
            Log.d(logTag, sending_body);
        }
        // An empty part leaves only its separator, so a post with just a body sends "..body text".
        String sending_string = sending_text + ".." + sending_body;
        Log.d(logTag, "title = " + sending_text + " body = " + sending_body);
        Log.d(logTag, "vidstyle " + videoStyle + "voicestyle " + voiceStyle + "audstyle " + audioStyle);
        final String urlString = "https://video-api.example/mk_production10/postaud";
        final Uri.Builder builder = Uri.parse(urlString).buildUpon();
        builder.appendQueryParameter("uid", uid);
        builder.appendQueryParameter("str", sending_string);
        builder.appendQueryParameter("vidstyle", videoStyle);
        builder.appendQueryParameter("audstyle", audioStyle);
        builder.appendQueryParameter("voicestyle", voiceStyle);
        builder.appendQueryParameter("user_id", String.valueOf(MyApplication.getInstance().getPreferenceStore().getUser().getUserId()));
        JsonObjectRequest jsObjReq = new JsonObjectRequest(Request.Method.GET, builder.toString(), new Response.Listener<org.json.JSONObject>() {
            @Override
            public void onResponse(org.json.JSONObject response) {
                try {
                    Log.d(logTag, response.toString());
                    if (!response.getBoolean("error")) {
                        response.getInt("success");
                    } else {
                        showToast(response.getString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // With a response, its JSON message is shown only if the body parses and has error
                // set to true. Without a response, the error type picks a message, and unlisted
                // types show nothing.
                if (error != null) {
                    Log.d(logTag, error.toString());
                    NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        try {
                            String json = new String(response.data, "utf-8");
                            org.json.JSONObject data_j = new org.json.JSONObject(json);
                            if (data_j.getBoolean("error")) {
                                showToast(data_j.getString("message"));
                            }
                        } catch (org.json.JSONException | UnsupportedEncodingException e1) {
                        }
                    } else {
                        String errorString;
                        if (error instanceof NetworkError) {
                            errorString = "Network issue";
                        } else if (error instanceof ServerError) {
                            errorString = "Something went wrong";
                        } else if (error instanceof AuthFailureError) {
                            errorString = "Authentication Failure";
                        } else if (error instanceof ParseError) {
                            errorString = "Something went wrong";
                        } else if (error instanceof NoConnectionError) {
                            errorString = "No internet connection";
                        } else if (error instanceof TimeoutError) {
                            errorString = "Timeout";
                        } else {
                            return;
                        }
                        showToast(errorString);
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("authapi", MyApplication.getInstance().getPreferenceStore().getAuthApi());
                return params;
            }
        };
        // Zero initial timeout, no retries and no caching.
        jsObjReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsObjReq.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(jsObjReq, "LIKE");
    }


    /**
     * Fetches a random squarish photo from the Unsplash API with the app's client id and makes it
     * the background. From the response it keeps the photo id, the photographer's name and
     * username, the download_location link and the "regular" image URL. It then forces that URL's
     * h and w query values to 500. A missing user, urls or links object throws inside the try and
     * leaves the background as it was.
     */
    private void fetchUnsplashPhoto(final String urlString) {
        final Uri.Builder unsplashbuilder = Uri.parse(urlString).buildUpon();
        unsplashbuilder.appendQueryParameter("client_id", getString(R.string.client_id_unsplash));
        unsplashbuilder.appendQueryParameter("width", "500");
        unsplashbuilder.appendQueryParameter("height", "500");
        unsplashbuilder.appendQueryParameter("fit", "crop");
        unsplashbuilder.appendQueryParameter("fm", "png");
        unsplashbuilder.appendQueryParameter("content_filter", "high");
        unsplashbuilder.appendQueryParameter("orientation", "squarish");
        JsonObjectRequest jsObjReq = new JsonObjectRequest(Request.Method.GET, unsplashbuilder.toString(), new Response.Listener<org.json.JSONObject>() {
            @Override
            public void onResponse(org.json.JSONObject response) {
                try {
                    unsplashId = response.optString("id");
                    org.json.JSONObject userObj = response.getJSONObject("user");
                    org.json.JSONObject bgUrlObj = response.getJSONObject("urls");
                    org.json.JSONObject bgLinkObj = response.getJSONObject("links");
                    photographerName = userObj.optString("name");
                    photographerLink = userObj.optString("username");
                    downloadLocation = bgLinkObj.optString("download_location");
                    bgImageUrl = bgUrlObj.optString("regular").replace("\\", "");
                    Log.d("download_location",downloadLocation);
                    String height = "h=500";
                    String width = "w=500";
                    Pattern pattern;
                    Matcher matcher;
                    // Replaces any h=<digits> with h=500 and any w=<digits> with w=500, then
                    // appends whichever key is absent: fm=png&w=1080 becomes fm=png&w=500&h=500.
                    pattern = Pattern.compile("h=([0-9]+)", Pattern.MULTILINE);
                    matcher = pattern.matcher(bgImageUrl);
                    bgImageUrl = matcher.replaceAll(height);
                    pattern = Pattern.compile("w=([0-9]+)", Pattern.MULTILINE);
                    matcher = pattern.matcher(bgImageUrl);
                    bgImageUrl = matcher.replaceAll(width);
                    if (!bgImageUrl.contains("h=")) bgImageUrl += "&h=500";
                    if (!bgImageUrl.contains("w=")) bgImageUrl += "&w=500";
                    loadBackgroundImage();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null) {
                    NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        try {
                            String json = new String(response.data, "utf-8");
                            org.json.JSONObject data_j = new org.json.JSONObject(json);
                            if (data_j.getBoolean("error")) {
                                showToast(data_j.getString("message"));
                            }
                        } catch (org.json.JSONException | UnsupportedEncodingException e1) {
                        }
                    } else {
                        String errorString;
                        if (error instanceof NetworkError) {
                            errorString = "Network issue";
                        } else if (error instanceof ServerError) {
                            errorString = "Something went wrong";
                        } else if (error instanceof AuthFailureError) {
                            errorString = "Authentication Failure";
                        } else if (error instanceof ParseError) {
                            errorString = "Something went wrong";
                        } else if (error instanceof NoConnectionError) {
                            errorString = "No internet connection";
                        } else if (error instanceof TimeoutError) {
                            errorString = "Timeout";
                        } else {
                            return;
                        }
                        showToast(errorString);
                    }
                }

            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("authapi", MyApplication.getInstance().getPreferenceStore().getAuthApi());
                return params;
            }
        };
        jsObjReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MyApplication.getInstance().addToRequestQueue(jsObjReq, "LIKE");
    }


    /**
     * Asks the video service whether the video with this id is ready. pollAttempts is incremented
     * first, so the first call is attempt 1. A reply body of "notready" schedules another poll
     * five seconds later while attempts are 25 or fewer. "ready" downloads the video and counts it
     * toward the daily limit, and a 26th "notready" ends with an error toast. Any other body value
     * stops the chain.
     */
    private void pollVideoStatus(final String stringsub) {
        pollAttempts++;
        final String urlString = "https://video-api.example/mk_production10/vidstatus";
        final Uri.Builder builder = Uri.parse(urlString).buildUpon();
        builder.appendQueryParameter("str", stringsub);
        JsonObjectRequest jsObjReq = new JsonObjectRequest(Request.Method.GET, builder.toString(), new Response.Listener<org.json.JSONObject>() {
            @Override
            public void onResponse(org.json.JSONObject response) {
                try {
                    Log.d(logTag, response.toString());
                    if (response.getInt("statusCode") == 200) {
                        String obtainedResponse = response.getString("body");
                        if (obtainedResponse.equals("notready") && pollAttempts <= 25) {
                            schedulePoll(stringsub);
                            // Four points per attempt: attempt 10 shows 40 and attempt 25 shows
                            // 100.
                            if (progressDialog != null && progressDialog.isShowing())
                                progressDialog.setProgress(4 * pollAttempts);
                            videoMenuItem.setEnabled(false);
                        } else if (obtainedResponse.equals("ready")) {
                            // The counter is bumped and stored only here, after the video is
                            // ready, so failed runs do not count toward the daily limit.
                            pollAttempts = 0;
                            videoMenuItem.setEnabled(true);
                            downloadVideo(videoUrl);
                            videoCount += 1;
                            MyApplication.getInstance().getPreferenceStore().setVideoCounter(String.valueOf(videoCount));
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.setProgress(100);
                                progressDialog.dismiss();
                            }
                        }
                        // With five-second spacing, giving up takes at least 25 waits, about two
                        // minutes, plus request time.
                        if (pollAttempts > 25 && obtainedResponse.equals("notready")) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.setProgress(100);
                                progressDialog.dismiss();
                            }
                            showToast("There was some error producing your video. Please try again later.");
                            videoMenuItem.setEnabled(true);
                        }
                    } else {
                        // A statusCode other than 200 in the reply ends polling and re-enables the
                        // menu item.
                        showToast("Something went wrong." + " Try again later." );
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.setProgress(100);
                            progressDialog.dismiss();
                        }
                        videoMenuItem.setEnabled(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast("Something went wrong." + " Try again later." );
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.setProgress(100);
                        progressDialog.dismiss();
                    }
                    videoMenuItem.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any transport error closes the dialog and re-enables the menu item before the
                // message is chosen. Polling stops here because nothing reschedules it.
                if (error != null) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.setProgress(100);
                        progressDialog.dismiss();
                    }
                    videoMenuItem.setEnabled(true);
                    Log.d(logTag, error.toString());
                    NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        try {
                            String json = new String(response.data, "utf-8");
                            org.json.JSONObject data_j = new org.json.JSONObject(json);
                            if (data_j.getBoolean("error")) {
                                showToast(data_j.getString("message"));
                            }
                        } catch (org.json.JSONException | UnsupportedEncodingException e1) {
                        }
                    } else {
                        String errorString;
                        if (error instanceof NetworkError) {
                            errorString = "Network issue";
                        } else if (error instanceof ServerError) {
                            errorString = "Something went wrong";
                        } else if (error instanceof AuthFailureError) {
                            errorString = "Authentication Failure";
                        } else if (error instanceof ParseError) {
                            errorString = "Something went wrong";
                        } else if (error instanceof NoConnectionError) {
                            errorString = "No internet connection";
                        } else if (error instanceof TimeoutError) {
                            errorString = "Timeout";
                        } else {
                            return;
                        }
                        showToast(errorString);
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("authapi", MyApplication.getInstance().getPreferenceStore().getAuthApi());
                return params;
            }
        };
        // Same 5000 ms timeout, two retries and backoff 2 as in uploadPostWithImage. The VIDEO tag
        // lets showDesignDialog cancel a queued poll.
        jsObjReq.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2.0F));
        jsObjReq.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(jsObjReq, "VIDEO");
    }

    /**
     * Sends a GET to a photo's download_location link, with the app's client id, when a post uses
     * an Unsplash photo. The response is only logged.
     */
    private void triggerUnsplashDownload(final String serverUrl) {
        Uri.Builder unsplashbuilder = Uri.parse(serverUrl).buildUpon();
        unsplashbuilder.appendQueryParameter("client_id", getString(R.string.client_id_unsplash));
        Log.d("sending download req", "sending download req");
        JsonObjectRequest jsObjReq = new JsonObjectRequest(Request.Method.GET, unsplashbuilder.toString(), new Response.Listener<org.json.JSONObject>() {
            @Override
            public void onResponse(org.json.JSONObject responseObj) {
                try {
                    Log.d("unsplash_download", responseObj.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("unsplash_download", error.toString());
                if (error != null && error.networkResponse != null) {
                    try {
                        String json = new String(error.networkResponse.data, "utf-8");
                        new org.json.JSONObject(json);
                    } catch (org.json.JSONException | UnsupportedEncodingException e) {
                    }
                }
            }
        });
        jsObjReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsObjReq.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(jsObjReq, "EVENT");
    }

    /**
     * Sets an image URL as the background. A text background is applied only while none is set, so
     * a color the user picked is kept; setTextBgColor also turns on the text overlay.
     */
    public void setAiBackground(String link) {
        bgImageUrl = link;
        if (textBgColor == 0xf6f6f6) {
            setTextBgColor(0x7f323232);
        }
        Log.d("urlfromai:", link);
        loadBackgroundImage();
    }

    /**
     * Switches the card to square design mode and measures how much text fits. The preview frame's
     * height is set to its current width, and bodyView gets that same fixed height; both are 0 if
     * the frame has not been laid out yet. inDesignMode and textLaidOut are set here. A one-shot
     * layout listener then fills visibleBody and fullBody from the lines that fit.
     */
    public void applyTextLayout() {
        innerFrame.setPadding(0, 0, 0, 0);
        inDesignMode = true;
        textLaidOut = true;
        previewFrame.getLayoutParams().height = previewFrame.getWidth();
        previewFrame.requestLayout();
        bodyView.setHeight(previewFrame.getWidth());
        // With a text background, one view shows title and body together on that color and the
        // separate views are hidden. A title-only post gets the text size plus 5 dp.
        if (textOverlayEnabled) {
            innerLayout.setBackgroundColor(0xf6f6f6);
            if (!isNoneText(title) && isNoneText(body)) {
                bodyNewView.setText(title);
                bodyNewView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize + 5);
            } else if (!isNoneText(title) && !isNoneText(body)) {
                bodyNewView.setText(title + "\n" + body);
            } else if (isNoneText(title) && !isNoneText(body)) {
                bodyNewView.setText(body);
            }
            bodyNewView.setBackgroundColor(textBgColor);
            titleView.setVisibility(View.GONE);
            bodyView.setVisibility(View.GONE);
            bodyNewView.setVisibility(View.VISIBLE);
        }
        // When both parts exist they are shown as one block in bodyView, title first, so the
        // fitting lines measured below start with the title.
        if (!isNoneText(title) && !isNoneText(body)) {
            bodyView.setVisibility(View.VISIBLE);
            bodyView.setText(title + "\n" + body);
            titleView.setVisibility(View.GONE);
            if (bodyNewView.getVisibility() == View.VISIBLE)
                bodyView.setVisibility(View.GONE);
        }
        if (!isNoneText(body)) {
            bodyView.setVisibility(View.VISIBLE);
            // Records the line count after the next layout pass.
            bodyView.post(new Runnable() {
                @Override
                public void run() {
                    titleLineCount = bodyView.getLineCount();
                }
            });
            // Text beyond the last fitting line is cut off with an ellipsis.
            bodyView.setEllipsize(TextUtils.TruncateAt.END);
            bodyView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // One line is held back from the count. A 1080 px tall view with 60 px lines
                    // fits 18, so the limit becomes 17 and visibleBody joins the first 17 laid-out
                    // lines.
                    bodyMaxLines = bodyView.getHeight() / bodyView.getLineHeight();
                    if (bodyMaxLines > 0) bodyMaxLines--;
                    bodyView.setMaxLines(bodyMaxLines);
                    List<CharSequence> lines = getTextLines(bodyView);
                    visibleBody = "";
                    for (int i = 0; i < bodyMaxLines; i++) {
                        if (lines.size() > i) {
                            visibleBody = visibleBody + lines.get(i).toString();
                        }
                    }
                    // fullBody keeps the title. visibleBody drops the first match of the title
                    // (none for a "none" title), quoted so that characters such as "?" or "("
                    // match literally. With title "Rain" and text "Rain\nfalls", visibleBody
                    // becomes "\nfalls", which the senders trim.
                    fullBody = visibleBody;
                    if (!isNoneText(title)) visibleBody = visibleBody.replaceFirst(Pattern.quote(title), "");
                    if (bodyNewView.getVisibility() == View.VISIBLE) bodyView.setVisibility(View.GONE);
                    // Removed after one pass so that later layouts do not measure and truncate
                    // again.
                    bodyView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });
            if (textOverlayEnabled) {
                // Gives the overlay view the same line limit, computed from bodyView's height.
                bodyNewView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        bodyMaxLines = bodyView.getHeight() / bodyView.getLineHeight();
                        if (bodyMaxLines > 0) bodyMaxLines--;
                        bodyNewView.setMaxLines(bodyMaxLines);
                        bodyNewView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                });
            }
        } else if (isNoneText(body)) {
            // With no body, visibleBody takes the empty marker, so the body comparisons in
            // checkAndSend see "none" on both sides.
            visibleBody = "none";
        }
    }

    /**
     * Returns the card from the square layout to a free-height preview: both frames fill their
     * parent and bodyView wraps its content. With a text background, the overlay view is hidden
     * and its color moves to the layout behind the separate views, whose visibility follows which
     * parts are empty. A one-shot listener then replaces the fixed square height with line count
     * times line height: 5 lines of 60 px give 300 px.
     */
    public void layoutPostPreview() {
        previewFrame.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        previewFrame.requestLayout();
        innerFrame.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        innerFrame.requestLayout();
        bodyView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        if (!isNoneText(title) && !isNoneText(body)) {
            bodyView.setText(title + "\n" + body);
            titleView.setVisibility(View.GONE);
        }
        if (textOverlayEnabled) {
            if (isNoneText(title)) {
                titleView.setVisibility(View.GONE);
            } else {
                titleView.setVisibility(View.VISIBLE);
            }
            if (isNoneText(body)) {
                bodyView.setVisibility(View.GONE);
            } else {
                bodyView.setVisibility(View.VISIBLE);
            }
            // Once the square layout has run, a post with both parts keeps them combined in
            // bodyView.
            if (!isNoneText(title) && !isNoneText(body) && textLaidOut) {
                bodyView.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.GONE);
            }
            bodyNewView.setVisibility(View.GONE);
            innerLayout.setBackgroundColor(textBgColor);
        }
        if (!isNoneText(body)) {
            bodyView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    titleLineCount = bodyView.getLineCount();
                    bodyView.setHeight(titleLineCount * bodyView.getLineHeight());
                    bodyView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });
        }
    }

    /**
     * Same square layout and measurement as applyTextLayout, used before a snapshot. It leaves
     * inDesignMode and textLaidOut untouched, so rendering a video does not change which send path
     * checkAndSend takes.
     */
    public void layoutForRender() {
        innerFrame.setPadding(0, 0, 0, 0);
        previewFrame.getLayoutParams().height = previewFrame.getWidth();
        previewFrame.requestLayout();
        bodyView.setHeight(previewFrame.getWidth());
        if (textOverlayEnabled) {
            innerLayout.setBackgroundColor(0xf6f6f6);
            if (!isNoneText(title) && isNoneText(body)) {
                bodyNewView.setText(title);
                bodyNewView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize + 5);
            } else if (!isNoneText(title) && !isNoneText(body)) {
                bodyNewView.setText(title + "\n" + body);
            } else if (isNoneText(title) && !isNoneText(body)) {
                bodyNewView.setText(body);
            }
            bodyNewView.setBackgroundColor(textBgColor);
            titleView.setVisibility(View.GONE);
            bodyView.setVisibility(View.GONE);
            bodyNewView.setVisibility(View.VISIBLE);
        }
        if (!isNoneText(title) && !isNoneText(body)) {
            bodyView.setVisibility(View.VISIBLE);
            bodyView.setText(title + "\n" + body);
            titleView.setVisibility(View.GONE);
            if (bodyNewView.getVisibility() == View.VISIBLE)
                bodyView.setVisibility(View.GONE);
        }
        if (!isNoneText(body)) {
            bodyView.setVisibility(View.VISIBLE);
            bodyView.post(new Runnable() {
                @Override
                public void run() {
                    titleLineCount = bodyView.getLineCount();
                }
            });
            bodyView.setEllipsize(TextUtils.TruncateAt.END);
            bodyView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    bodyMaxLines = bodyView.getHeight() / bodyView.getLineHeight();
                    if (bodyMaxLines > 0) bodyMaxLines--;
                    bodyView.setMaxLines(bodyMaxLines);
                    List<CharSequence> lines = getTextLines(bodyView);
                    visibleBody = "";
                    for (int i = 0; i < bodyMaxLines; i++) {
                        if (lines.size() > i) {
                            visibleBody = visibleBody + lines.get(i).toString();
                        }
                    }
                    // Same title removal as in applyTextLayout.
                    fullBody = visibleBody;
                    if (!isNoneText(title)) visibleBody = visibleBody.replaceFirst(Pattern.quote(title), "");
                    if (bodyNewView.getVisibility() == View.VISIBLE) bodyView.setVisibility(View.GONE);
                    bodyView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });
            if (textOverlayEnabled) {
                bodyNewView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        bodyMaxLines = bodyView.getHeight() / bodyView.getLineHeight();
                        if (bodyMaxLines > 0) bodyMaxLines--;
                        bodyNewView.setMaxLines(bodyMaxLines);
                        bodyNewView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                });
            }
        } else if (isNoneText(body)) {
            visibleBody = "none";
        }
    }

    /**
     * Schedules the next status poll five seconds later on the calling thread's looper. The
     * callers are poll response listeners, which Volley runs on the main thread.
     */
    public void schedulePoll(final String stringsub) {
        Handler pollHandler = new Handler();
        pollHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                pollVideoStatus(stringsub);
            }
        }, 5000);
    }

    /**
     * Shown when visibleBody differs from body, which means the card cannot hold all the text. The
     * dialog cannot be dismissed without a button. Accept sends a photo background through
     * sendPost and a cropped image through postDesignedPost; Reject only closes.
     */
    public void showOverwriteDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_post_cut);
        dialog.setCancelable(false);

        Button acceptBtn = (Button) dialog.findViewById(R.id.btnAccept);
        acceptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (bgPicked) sendPost(isDraft);
                else postDesignedPost(isDraft);
            }
        });
        Button rejectBtn = (Button) dialog.findViewById(R.id.btnReject);
        rejectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Same layout, used when a template is set and the text was cut; Accept always goes through
     * sendPost.
     */
    public void showSendConfirmDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_post_cut);
        dialog.setCancelable(false);

        Button acceptBtn = (Button) dialog.findViewById(R.id.btnAccept);
        acceptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                sendPost(isDraft);
            }
        });
        Button rejectBtn = (Button) dialog.findViewById(R.id.btnReject);
        rejectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });
        dialog.show();
    }

    /**
     * Shown when a text background is used with a status containing free or with no status. Accept
     * logs the visit and opens the trial screen. Reject calls resetTextOverlay, which restores the
     * sentinel so that the next send passes checkAndSend's plan check.
     */
    public void showPurchaseDesignDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_purchase_design);
        Button accept = dialog.findViewById(R.id.btnAccept);
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Bundle params = new Bundle();
                params.putString("premium_feature", "text_bg_color_element");
                analytics.logEvent("visit_selnezo_mart", params);
                MyApplication.getInstance().getPreferenceStore().setEventData("view_all_plans", "design_element", "design_video_screen");
                Intent purchaseIntent = new Intent(NewChallengeEntryPublishActivity.this, TrialActivity.class);
                startActivity(purchaseIntent);
            }
        });
        TextView reject = dialog.findViewById(R.id.textReject);
        reject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                resetTextOverlay();
            }
        });
        dialog.show();
    }

    /**
     * Accept stores "true" so that onCreate stops showing the dialog. The dialog stays cancelable,
     * and closing it any other way stores nothing, so it appears again next time.
     */
    public void showFirstRunDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_first_run_design);
        Button accept = dialog.findViewById(R.id.btnAccept);
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                MyApplication.getInstance().getPreferenceStore().setFirstRunDesign("true");
            }
        });
        dialog.show();
    }

    /**
     * Plays a bundled video resource on loop inside the dialog. Both buttons stop playback and
     * open the trial screen; they differ only in the analytics event and the event data they
     * record.
     */
    public void showVideoSalesDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog_layout_video);
        dialog.setCancelable(false);

        videoView = (VideoView) dialog.findViewById(R.id.vidvw);
        Uri uri = Uri.parse("android.resource://io.mi.ra.kee/2131755011");
        videoView.setVideoURI(uri);
        videoView.requestFocus();
        videoView.start();
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.setLooping(true);
            }
        });

        Button acceptBtn = (Button) dialog.findViewById(R.id.btnAccept);
        acceptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                videoView.stopPlayback();
                Bundle params = new Bundle();
                params.putString("medium", "design_video_screen");
                analytics.logEvent("sub_sales_banner", params);
                MyApplication.getInstance().getPreferenceStore().setEventData("trial_banner", "video_sales_banner", "design_video_screen");
                Intent intent = new Intent(NewChallengeEntryPublishActivity.this, TrialActivity.class);
                startActivity(intent);
            }
        });

        TextView rejectBtn = (TextView) dialog.findViewById(R.id.textReject);
        rejectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                videoView.stopPlayback();
                Bundle params = new Bundle();
                params.putString("medium", "design_video_screen");
                analytics.logEvent("visit_selnezo_mart", params);
                MyApplication.getInstance().getPreferenceStore().setEventData("view_all_plans", "video_sales_banner", "design_video_screen");
                Intent purchaseIntent = new Intent(NewChallengeEntryPublishActivity.this, TrialActivity.class);
                startActivity(purchaseIntent);
            }
        });
        dialog.show();
    }


    /**
     * Rounds to the nearest pixel: 8 dp at density 2.75 gives 22.0 + 0.5, which truncates to 22.
     */
    public int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        int px = (int) (dp * density + 0.5f);
        return px;
    }

    /**
     * Order matters. setBgColor runs first and clears inDesignMode and bgPicked, so setTextBgColor
     * afterwards takes its non-design branch and only colors the text layout. Passing the sentinel
     * value still turns the text overlay on.
     */
    public void applyDesign(int text_color, int bg_color, String text_typeface, int textview_bgcolor) {
        setBgColor(bg_color);
        setTextColor(text_color);
        setFont(text_typeface);
        setTextBgColor(textview_bgcolor);
    }

    /**
     * Replaces the shared dialog reference with a non-cancelable dialog showing the current
     * progressMessage.
     */
    public void showProgress() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(progressMessage);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * If storage permission is held, queues the image at bgImageUrl as image.png in the public
     * Download folder. Otherwise it asks under request code 1, and resumePendingAction queues the
     * download after a grant if downloadPending is set.
     */
    public void downloadImageWithPermission() {
        String[] PERMISSIONS = {android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (!hasPermissions(this, PERMISSIONS)) {
            androidx.core.app.ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
        } else {
            DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            enqueueImageDownload(bgImageUrl, "Download", "image.png", manager);
        }
    }

    /**
     * The finished video is saved as postvideo.mp4 in the public Download folder.
     */
    public void downloadVideo(String videourl) {
        DownloadManager videomanager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        enqueueVideoDownload(videourl, "Download", "postvideo.mp4", videomanager);
    }

    /**
     * Renders the video snapshot at once when the storage permission is held; otherwise requests
     * it under the shared code 1.
     */
    public void requestVideoPermissions() {
        String[] PERMISSIONS = {android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (!hasPermissions(this, PERMISSIONS)) {
            androidx.core.app.ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
        } else {
            renderPreviewBitmap();
        }
    }

    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Opening and closing the asset checks that it exists, and a missing path falls back to the
     * default font. textFontPath, which setFont sets before calling this, still holds the
     * requested path.
     */
    public void loadTypeface(Context contextt, String path) {
        try {
            contextt.getAssets().open(path).close();
        } catch (IOException ex) {
            path = "fonts/Raleway/Raleway-Regular.ttf";
        }
        typeface = Typeface.createFromAsset(contextt.getAssets(), path);
        titleView.setTypeface(typeface);
        bodyView.setTypeface(typeface);
        bodyNewView.setTypeface(typeface);
    }

    /**
     * Opens the image picker. Its result arrives in onActivityResult under request 9162, which
     * then starts the square crop.
     */
    public void startCropPicker() {
        com.soundcloud.android.crop.Crop.pickImage(this);
    }

    /**
     * Sets a plain color background: the image is cleared, templateId and designChoice are reset,
     * and an 8 dp padding shows the color around the text block. If the card was in square design
     * mode, the free-height preview is rebuilt now and again one second later. Afterwards
     * inDesignMode and bgPicked are false, so a send goes through sendPost without photo
     * attribution.
     */
    public void setBgColor(int backgroundColor) {
        innerFrame.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));
        // Logs the previous color, since the assignment comes after it.
        Log.d("bgcolor", String.valueOf(bgColor));
        templateId = "0";
        bgColor = backgroundColor;
        designChoice = 0;
        innerFrame.setBackgroundColor(bgColor);
        backgroundImageView.setImageDrawable(null);
        if (inDesignMode) {
            layoutPostPreview();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    layoutPostPreview();
                }
            }, 1000);
        } else if (textLaidOut && !inDesignMode) {
            layoutPostPreview();
        }
        inDesignMode = false;
        bgPicked = false;
    }

    /**
     * Re-setting the trimmed text makes the views lay out again with the new font; a card already
     * laid out outside design mode also gets its preview rebuilt.
     */
    public void setFont(String subs_font) {
        textFontPath = subs_font;
        loadTypeface(this, subs_font);
        bodyView.setText(bodyView.getText().toString().trim());
        titleView.setText(titleView.getText().toString().trim());
        if (textLaidOut && !inDesignMode) {
            layoutPostPreview();
        }
    }

    /**
     * The parameter shadows the bgColor field, so inside this method bgColor is the text
     * background and the card color is untouched. In square design mode the overlay view is filled
     * and applyTextLayout re-measures; otherwise only the layout behind the text is colored.
     * Either way textOverlayEnabled becomes true.
     */
    public void setTextBgColor(int bgColor) {
        textBgColor = bgColor;
        Log.d("text_bg_color", String.valueOf(bgColor));
        textOverlayEnabled = true;
        if (inDesignMode) {
            innerLayout.setBackgroundColor(0xf6f6f6);
            if (!isNoneText(title) && isNoneText(body)) {
                bodyNewView.setText(title);
                bodyNewView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize + 5);
            } else if (!isNoneText(title) && !isNoneText(body)) {
                bodyNewView.setText(title + "\n" + body);
            } else if (isNoneText(title) && !isNoneText(body)) {
                bodyNewView.setText(body);
            }
            bodyNewView.setBackgroundColor(bgColor);
            titleView.setVisibility(View.GONE);
            bodyView.setVisibility(View.GONE);
            bodyNewView.setVisibility(View.VISIBLE);
            applyTextLayout();
        } else {
            innerLayout.setBackgroundColor(bgColor);
        }

    }


    /**
     * The color goes to all three text views and is kept in textColor for the send requests.
     */
    public void setTextColor(int textColour) {
        titleView.setTextColor(textColour);
        bodyView.setTextColor(textColour);
        bodyNewView.setTextColor(textColour);
        textColor = textColour;
        Log.d("text_color", String.valueOf(textColour));
    }

    /**
     * Size tab. The title is drawn 7 sp larger than the body; the square layout is redone for the
     * new line height.
     */
    public void applyTextSize(int size) {
        textSize = size;
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size + 7);
        bodyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        bodyNewView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        if (inDesignMode) {
            applyTextLayout();
        } else if (textLaidOut) {
            layoutPostPreview();
        }
    }

    /**
     * Align tab. The gravity places the text block in the frame and aligns its lines, and is sent
     * as text_align.
     */
    public void setTextGravity(int gravity) {
        textAlign = gravity;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = gravity;
        innerLayout.setLayoutParams(layoutParams);
        titleView.setGravity(gravity);
        bodyView.setGravity(gravity);
        bodyNewView.setGravity(gravity);
    }

    /**
     * Image tab's search button. The picker returns result 2 with the photo extras that
     * onActivityResult reads.
     */
    public void openUnsplashPicker() {
        startActivityForResult(new Intent(this, UnsplashPhotosActivity.class), 2);
    }

    /**
     * Image tab's AI button. No AI image screen (the one whose BG_LINK onActivityResult reads
     * under request 3) exists in this tree, so the button stays hidden and this does nothing.
     */
    public void openAiPicker() {
    }

    /**
     * Photo tab (RandomBackgroundFragment): the tapped photo becomes the background, with its
     * attribution kept for sendPost, as a photo picked in UnsplashPhotosActivity is.
     */
    public void setUnsplashPhoto(String link, String photoId, String name, String userLink, String downloadLink) {
        bgImageUrl = link;
        unsplashId = photoId;
        photographerName = name;
        photographerLink = userLink;
        downloadLocation = downloadLink;
        loadBackgroundImage();
    }

    /**
     * Hands the URL to the system download service as an MP4 saved under the given public folder
     * and file name. The notification stays after completion, and the file appears in the
     * downloads list.
     */
    public void enqueueVideoDownload(String url, String subpath, String filename, DownloadManager videomanager) {
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setMimeType("video/mp4");
        request.setDestinationInExternalPublicDir(subpath, filename);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setVisibleInDownloadsUi(true);
        videomanager.enqueue(request);
    }

    /**
     * Same as enqueueVideoDownload, but for a PNG and preceded by a centered toast.
     */
    public void enqueueImageDownload(String url, String subpath, String filename, DownloadManager manager) {
        Toast toast = Toast.makeText(this, "Your image is being downloaded to your gallery", Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setMimeType("image/png");
        request.setDestinationInExternalPublicDir(subpath, filename);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setVisibleInDownloadsUi(true);
        manager.enqueue(request);
    }


    /**
     * Copies the stream in 1 KB chunks until read returns -1. An empty stream gives an empty
     * array, and the caller must close the stream.
     */
    public byte[] readAllBytes(InputStream iStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int readLen;
        while ((readLen = iStream.read(buf)) != -1)
            outputStream.write(buf, 0, readLen);
        return outputStream.toByteArray();
    }


    /**
     * Splits the laid-out text into its display lines. Each entry runs from the previous line's
     * end to this line's end, so a hard line break stays at the end of its line: "Rain\nfalls"
     * gives "Rain\n" and "falls". Before the view is laid out the layout is null and the list is
     * empty.
     */
    public List<CharSequence> getTextLines(TextView textView) {
        List<CharSequence> lines = new ArrayList<CharSequence>();
        Layout layout = textView.getLayout();

        if (layout != null) {
            int lineCount = layout.getLineCount();
            CharSequence text = layout.getText();
            int startOffset = 0;

            for (int i = 0; i < lineCount; i++) {
                int endOffset = layout.getLineEnd(i);
                lines.add(text.subSequence(startOffset, endOffset));
                startOffset = endOffset;
            }
        }

        return lines;
    }

    /**
     * nextInt(8) gives 0 to 7; 0, 1 and 2 take the default color.
     */
    public int randomBgColor() {
        // Each listed case has a one-in-eight chance and the default has three in eight.
        int pickedColor;
        int choice = random.nextInt(8);
        switch (choice) {
            case 3:
                pickedColor = -3693901;
                break;
            case 4:
                pickedColor = -6234946;
                break;
            case 5:
                pickedColor = -9929585;
                break;
            case 6:
                pickedColor = -9150616;
                break;
            case 7:
                pickedColor = -2765906;
                break;
            default:
                pickedColor = -8017993;
        }
        return pickedColor;
    }

    /**
     * nextInt(8) gives 0 to 7; 0 and 2 take the default Raleway font.
     */
    public String randomFontPath() {
        // Each listed font has a one-in-eight chance and Raleway has two in eight.
        String fontPath;
        int choice = random.nextInt(8);
        switch (choice) {
            case 1:
                fontPath = "fonts/Caviar-Dreams/Caviar_Dreams_Bold.ttf";
                break;
            case 3:
                fontPath = "fonts/Typewriter/TOXICA__.TTF";
                break;
            case 4:
                fontPath = "fonts/montserrat/Montserrat-Regular.otf";
                break;
            case 5:
                fontPath = "fonts/Handwriting/Sue Ellen Francisco.ttf";
                break;
            case 6:
                fontPath = "fonts/Handwriting/Heart.ttf";
                break;
            case 7:
                fontPath = "fonts/Quicksand/Quicksand-Regular.otf";
                break;
            default:
                fontPath = "fonts/Raleway/Raleway-Regular.ttf";
        }
        return fontPath;
    }

    /**
     * Undoes a text background: the sentinel is restored and the overlay turned off. The separate
     * title and body views are shown or hidden by which parts are empty, and the two are combined
     * in bodyView once the square layout has run.
     */
    public void resetTextOverlay() {
        textBgColor = 0xf6f6f6;
        textOverlayEnabled = false;
        innerLayout.setBackgroundColor(textBgColor);
        if (isNoneText(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
        }
        if (isNoneText(body)) {
            bodyView.setVisibility(View.GONE);
        } else {
            bodyView.setVisibility(View.VISIBLE);
        }
        if (!isNoneText(title) && !isNoneText(body) && textLaidOut) {
            bodyView.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.GONE);
        }
        bodyNewView.setVisibility(View.GONE);
    }


    /**
     * Routes results by request code: 9162 is the picked image, which goes on to the crop; 6709 is
     * the crop result; 2 is the photo picker; 3 is an image link that is downloaded and set as the
     * background. Any other code returns quietly.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        if (requestCode == 9162 && resultCode == RESULT_OK) {
            if (result != null) {
                Uri sourceUri = result.getData();
                startCrop(sourceUri);
                return;
            }
        } else if (requestCode == 6709) {
            if (result != null) {
                handleCropResult(resultCode, result);
                return;
            }
        } else {
            if (requestCode == 2) {
                // A result without a BG_LINK extra, such as a canceled picker, changes nothing.
                if (result != null && result.getStringExtra("BG_LINK") != null) {
                    bgImageUrl = result.getStringExtra("BG_LINK");
                    unsplashId = result.getStringExtra("UNSPLASH_ID");
                    photographerName = result.getStringExtra("PHOTOGRAPHER_NAME");
                    photographerLink = result.getStringExtra("PHOTOGRAPHER_LINK");
                    downloadLocation = result.getStringExtra("DOWNLOAD_LOCATION");
                    // This picker's URL uses height= and width= keys, which are forced to 500 or
                    // appended: ...&width=1080 becomes ...&width=500&height=500.
                    final String heightPlaceholder = "height=500";
                    final String widthPlaceholder = "width=500";
                    Pattern pattern;
                    Matcher matcher;
                    pattern = Pattern.compile("height=([0-9]+)", Pattern.MULTILINE);
                    matcher = pattern.matcher(bgImageUrl);
                    bgImageUrl = matcher.replaceAll(heightPlaceholder);
                    pattern = Pattern.compile("width=([0-9]+)", Pattern.MULTILINE);
                    matcher = pattern.matcher(bgImageUrl);
                    bgImageUrl = matcher.replaceAll(widthPlaceholder);
                    if (!bgImageUrl.contains("height=")) bgImageUrl += "&height=500";
                    if (!bgImageUrl.contains("width=")) bgImageUrl += "&width=500";
                    loadBackgroundImage();
                }
            } else if (requestCode == 3) {
                if (result != null && result.getStringExtra("BG_LINK") != null) {
                    bgImageUrl = result.getStringExtra("BG_LINK");
                    Log.d("photolink", bgImageUrl);
                    try {
                        // downloadPending is set first so that, if a permission request is needed,
                        // resumePendingAction queues the download after the grant.
                        downloadPending = true;
                        downloadImageWithPermission();
                    } catch (Exception e) {
                        Log.d("ai_image", e.toString());
                    }
                    setAiBackground(bgImageUrl);
                }
            }
            return;
        }
        // Reached only when a pick succeeds without data or a crop returns no intent; every other
        // branch returns first.
        Toast.makeText(this, "Try again", Toast.LENGTH_SHORT).show();
    }

    /**
     * Setup order matters. bindViews must follow setContentView, and the frames and inner layout
     * must be found before any setter touches them. The auto-design setters at the end need the
     * views and the pager already in place.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_post_publish_activity);
        bindViews();
        setupBackNavigation();
        setActionBarTitle("Design");
        this.prefs = getSharedPreferences("SELNEZO", Context.MODE_PRIVATE);
        if (MyApplication.getInstance().getPreferenceStore().getFirstRunDesign() == null || MyApplication.getInstance().getPreferenceStore().getFirstRunDesign().equals("false")) {
            showFirstRunDialog();
        }
        analytics = FirebaseAnalytics.getInstance(this);
        Bundle params = new Bundle();
        analytics.logEvent("design_post", params);
        this.prefsEditor = prefs.edit();
        // Missing keys default to "0", which isNoneText does not treat as empty. The stored values
        // are HTML-unescaped after reading.
        this.title = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(prefs.getString("title", "0"));
        this.body = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(prefs.getString("body", "0"));
        this.caption = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(prefs.getString("caption", "0"));
        this.language = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(prefs.getString("language", "0"));

        cardView = (CardView) findViewById(R.id.card);
        innerFrame = (FrameLayout) findViewById(R.id.frameLayoutInner);
        previewFrame = (FrameLayout) findViewById(R.id.frameLayout);
        backgroundImageView = (ImageView) findViewById(R.id.textureImage);
        innerLayout=(LinearLayout) findViewById(R.id.linearLayoutInner);
        templateAlpha = false;
        bgPicked = false;
        this.progressMessage = "Posting";
        if (isNoneText(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        }
        if (isNoneText(body)) {
            bodyView.setVisibility(View.GONE);
        } else {
            bodyView.setText(body);
            bodyView.setVisibility(View.VISIBLE);
        }
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        adView = (AdView) findViewById(R.id.adview);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);
        appSettings = MyApplication.getInstance().getPreferenceStore();
        // A status containing ruby, basic, emerald or sapphire marks the user as premium and hides
        // the banner. A status containing "free", or no status, leaves premiumUser false; any
        // other status keeps the constructor's false.
        if (MyApplication.getInstance().getPreferenceStore().getSubscriptionStatus() != null) {
            if (MyApplication.getInstance().getPreferenceStore().getSubscriptionStatus().contains("ruby") || MyApplication.getInstance().getPreferenceStore().getSubscriptionStatus().contains("basic") || MyApplication.getInstance().getPreferenceStore().getSubscriptionStatus().contains("emerald") || MyApplication.getInstance().getPreferenceStore().getSubscriptionStatus().contains("sapphire")) {
                premiumUser = true;
                if (adView != null) {
                    adView.setVisibility(View.GONE);
                }
            } else if (MyApplication.getInstance().getPreferenceStore().getSubscriptionStatus().contains("free")) {
                premiumUser = false;
            }
        } else {
            premiumUser = false;
        }
        // Shows the video feedback dialog when the last video flow left the flag at "1".
        if (MyApplication.getInstance().getPreferenceStore().getVideoFeedback() != null) {
            if (MyApplication.getInstance().getPreferenceStore().getVideoFeedback().equals("1")) showFeedbackDialog();
        }
        launchCount = 0;
        // The first launch stores "0"; later launches read, increment and store the value, so a
        // stored "4" becomes 5.
        if (MyApplication.getInstance().getPreferenceStore().getDesignPromotionChanceCount() == null) {
            MyApplication.getInstance().getPreferenceStore().setDesignPromotionChanceCount("0");
        } else {
            launchCount = Integer.parseInt(MyApplication.getInstance().getPreferenceStore().getDesignPromotionChanceCount());
            launchCount++;
            MyApplication.getInstance().getPreferenceStore().setDesignPromotionChanceCount(String.valueOf(launchCount));
        }
        // The creation token is the launch time as 14 digits, from year down to second.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        creationToken = sdf.format(new Date());

        // The inner frame fills the preview and is centered. The text layout wraps its content and
        // stays centered until setTextGravity replaces its parameters.
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        frameLayoutParams.gravity = Gravity.CENTER;
        innerFrame.setLayoutParams(frameLayoutParams);
        FrameLayout.LayoutParams linearLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        linearLayoutParams.gravity = Gravity.CENTER;
        innerLayout.setLayoutParams(linearLayoutParams);
        templateId="0";
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        if (viewPager != null) {
            setupPagerAdapter(viewPager);
        }
        colorTabs = (TabLayout) findViewById(R.id.colorTabs);
        // Tabs are built from the pager's pages, so icons can only be set after this call.
        colorTabs.setupWithViewPager(viewPager);
        setColorTabIcons();
        // After the first layout, the preview gets a minimum height equal to the card's width.
        previewFrame.post(new Runnable() {
            @Override
            public void run() {
                previewFrame.setMinimumHeight(cardView.getWidth());
                previewFrame.postInvalidate();
            }
        });
        SimpleDateFormat todaySdf = new SimpleDateFormat("yyyyMMdd");
        todayDate = todaySdf.format(new Date());
        // Empty strings rather than null, so that sendPost's contains, replace and replaceAll
        // calls on these fields work before any photo is picked.
        unsplashId = "";
        photographerLink = "";
        photographerName = "";
        bgImageUrl = "";
        downloadLocation = "";
        // Auto-design setting "1" loads a random photo with a fixed text background and font.
        // Setting "2" applies a random background color and font, with the sentinel passed as the
        // text background.
        if (MyApplication.getInstance().getPreferenceStore().getAutoDesign() != null) {
            if (MyApplication.getInstance().getPreferenceStore().getAutoDesign().equals("1")) {
                fetchUnsplashPhoto("https://api.unsplash.com/photos/random");
                setTextBgColor(-254289961);
                setFont("fonts/Typewriter/TOXICA__.TTF");
            } else if (MyApplication.getInstance().getPreferenceStore().getAutoDesign().equals("2")) {
                applyDesign(0xffffffff, randomBgColor(), randomFontPath(), 0xf6f6f6);
            }
        }
    }

    /**
     * Assigns the two menu items that the video flow and the delete option rely on.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.help_menu, menu);
        deleteMenuItem = menu.findItem(R.id.menu_delete);
        videoMenuItem = menu.findItem(R.id.menu_video);
        // help_menu is shared with the other publish screens, where the video item stays hidden.
        videoMenuItem.setVisible(true);
        deleteMenuItem.setVisible(false);
        return true;
    }

    /**
     * Cancels queued requests tagged with this activity and closes any open progress dialog before
     * the window goes away.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.getInstance().getRequestQueue().cancelAll(this);
        dismissProgress();
    }

    /**
     * Save and Send both go through checkAndSend with the draft flag and set isDraft afterwards.
     * The video item first refreshes the daily limit, then opens the first dialog of the video
     * chain. Every item returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Clearing videoPending keeps a later permission grant from rendering a video.
            case R.id.menu_save:
                progressMessage = "Saving...";
                videoPending = false;
                checkAndSend(true);
                isDraft = true;
                Bundle saveParams = new Bundle();
                analytics.logEvent("draft", saveParams);

                break;
            // Send logs three analytics events before checkAndSend runs.
            case R.id.menu_send:
                progressMessage = "Posting...Your post will be shown in the feeds of people who follow you.";
                videoPending = false;
                Bundle params2 = new Bundle();
                params2.putString("medium", "post");
                analytics.logEvent("engagement", params2);
                Bundle params = new Bundle();
                params.putString("medium", "post");
                analytics.logEvent("creation", params);
                Bundle params1 = new Bundle();
                analytics.logEvent("post", params1);
                checkAndSend(false);
                isDraft = false;
                break;
            case R.id.menu_video:
                checkDailyVideoLimit();
                showBackgroundStyleDialog();
                break;

        }
        return true;
    }

    /**
     * The shared dialog is closed and dropped when the screen pauses, so callbacks that arrive
     * later find it null.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (progressDialog != null) {
            if (progressDialog.isShowing()) progressDialog.dismiss();
        }
        progressDialog = null;
    }

    /**
     * Only request code 1 is handled, and only the first result, read storage, is checked. A
     * denial while a video is waiting cancels the video and re-enables the menu item.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showToast("Permission granted");
                    resumePendingAction();
                } else {
                    showToast("Permission denied");
                    if (videoPending) {
                        videoPending = false;
                        videoMenuItem.setEnabled(true);
                    }

                }
                return;
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        dismissProgress();
    }

    /**
     * Stamps the logo bitmap onto the card with the watermark library, anchored at the origin, and
     * returns the library's output bitmap rather than the input.
     */
    public Bitmap composeBlurredBitmap(Bitmap bgBitmap, Bitmap logoBitmap) {
        bgBitmap.getHeight();
        com.watermark.androidwm_light.bean.WatermarkImage blurOptionsForBg = new com.watermark.androidwm_light.bean.WatermarkImage(logoBitmap);
        blurOptionsForBg.setPositionX(0.0);
        blurOptionsForBg.setPositionY(0.0);
        blurOptionsForBg.setImageAlpha(500);
        blurOptionsForBg.setSize(0.2);
        com.watermark.androidwm_light.WatermarkBuilder builder = com.watermark.androidwm_light.WatermarkBuilder.create(this, bgBitmap);
        builder.loadWatermarkImage(blurOptionsForBg);
        bgBitmap = builder.getWatermark().getOutputImage();
        return bgBitmap;
    }

    /**
     * Server messages pass through here. One containing "Subscribe to premium" logs a sales event
     * and opens the trial screen instead of a toast; any other text shows as a short centered
     * toast.
     */
    public void showToast(String message) {
        if (message.contains("Subscribe to premium")) {
            Bundle params = new Bundle();
            params.putString("medium", "premium_images");
            analytics.logEvent("sub_sales_banner", params);
            MyApplication.getInstance().getPreferenceStore().setEventData("trial_banner", "premium_images", "design_screen");
            Intent intent = new Intent(this, TrialActivity.class);
            startActivity(intent);
        } else {
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Writes the snapshot as a PNG to images/image.png in the cache directory, overwriting any
     * earlier one, and passes a content URI for it to uploadImageForVideo. The URI's authority
     * must match the FileProvider declared for the app. PNG is lossless, so the quality value 100
     * is ignored.
     */
    public void saveAndUploadBitmap(Bitmap postBitmap) {

        try {
            File file = new File(this.getCacheDir(), "images");
            file.mkdirs();
            FileOutputStream out = new FileOutputStream(file + "/image.png");
            postBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        File imagePath = new File(this.getCacheDir(), "images");
        Uri examplePicUri = FileProvider.getUriForFile(this, "io.mi.ra.kee.fileprovider", new File(imagePath, "image.png"));
        try {
            uploadImageForVideo(examplePicUri);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Publishes the entry as a JSON POST carrying the text, style values, challenge id, user
     * fields and photo attribution. With a template or a photo background, body is replaced by
     * visibleBody (the text that fits) and a fixed background color is sent. Otherwise the photo
     * fields are cleared so that no attribution goes out. An Unsplash photo also triggers its
     * download endpoint. If the built string fails to parse, a toast shows and nothing is sent.
     */
    public void sendPost(final Boolean draft) {

        Log.d(logTag, "inside_sendpost " + org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(body.trim().replaceAll("\n", "\\\n")));
        if (!templateId.equals("0")) {
            bgColor = 0xffd5d5d5;
            body = visibleBody;
        }
        if (bgPicked) {
            body = visibleBody;
            bgColor = 0xffd5d5d5;
        } else {
            unsplashId = "";
            photographerLink = "";
            photographerName = "";
            bgImageUrl = "";
            downloadLocation = "";
        }
        if (bgImageUrl.contains("unsplash")) {
            // Backslashes are removed and the _ID_ placeholder in the link is replaced by the
            // photo id before the request is made.
            triggerUnsplashDownload(downloadLocation.replace("\\", "").replace("_ID_", unsplashId));
        }
        // The photographer name keeps only the same character set as the narration text; other
        // characters are dropped rather than replaced by spaces.
        String safe_photographer_name = photographerName.replaceAll("[^ .\u2019'?,a-zA-Z0-9]", "");
        MyApplication.getInstance().cancelPendingRequests("SEND_POST");
        try {
            String sendPostString = "{\"title\": \"" + org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(title.trim()) + "\",\"body\": \"" + org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(body.trim()) + "\",\"caption\": \"" + org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(caption.trim()) + "\",\"text_color\": " + String.valueOf(textColor) + ",\"bg_color\": " + String.valueOf(bgColor) + ",\"text_font\": \"" + textFontPath + "\",\"text_size\": " + String.valueOf(textSize) + ",\"text_align\": " + String.valueOf(textAlign) + ",\"text_bg_color\": " + String.valueOf(textBgColor) + ",\"draft\": " + draft + ",\"template_id\": " + templateId + ",\"other_template_id\": " + templateId + ",\"template_alpha\": " + templateAlpha + ",\"challenge_id\": " + MyApplication.getInstance().getPreferenceStore().getChallengeId() + ",\"language\": \"" + language + "\"," + "\"primary_user_id\": " + String.valueOf(MyApplication.getInstance().getPreferenceStore().getUser().getUserId()) + ", \"username\": \"" + MyApplication.getInstance().getPreferenceStore().getUser().getName() + "\", \"photo\": \"" + MyApplication.getInstance().getPreferenceStore().getUser().getEmail() + "\",\"creation_token\": " + creationToken + ",\"unsplash_photo_attributes\":{\"photo_link\": \"" + bgImageUrl + "\",\"unsplash_id\": \"" + unsplashId + "\",\"photographer_name\": \"" + safe_photographer_name + "\",\"photographer_link\": \"" + photographerLink + "\" }}";
            postJson = new org.json.JSONObject(sendPostString);
            Log.d("create_post",postJson.toString());

        } catch (org.json.JSONException e) {
            Log.d("debug","localized message : " + e.getLocalizedMessage() + " get cause : " + e.getCause() + " message "+e.getMessage());
            e.printStackTrace();
            showToast("Something went wrong");
            return;
        }
        // The dialog opens only after the JSON parsed, so a parse failure shows no dialog.
        showProgress();
        final String urlString = "https://posts-api.example/prod/challenges/entries";
        JsonObjectRequest jsObjReq = new JsonObjectRequest(Request.Method.POST, urlString, postJson, new Response.Listener<org.json.JSONObject>() {
            @Override
            public void onResponse(org.json.JSONObject responseObj) {
                try {
                    Bundle params = new Bundle();
                    params.putString("success", "true");
                    analytics.logEvent("post_created", params);
                    dismissProgress();
                    // Success needs error false and post.success equal to 1. The stored texts are
                    // then reset to "none", this screen and the compose screen are finished, the
                    // two cache-change flags are set to "1" and the full-ad count to "3".
                    if (!responseObj.getBoolean("error")) {
                        final int checkSuccess = responseObj.getJSONObject("post").getInt(successKey);
                        if (checkSuccess == 1) {
                            prefsEditor.putString("title", "none");
                            prefsEditor.commit();
                            prefsEditor.putString("body", "none");
                            prefsEditor.commit();
                            prefsEditor.putString("caption", "none");
                            prefsEditor.commit();
                            Intent intent;
                            if (draft == true) {
                                intent = new Intent(NewChallengeEntryPublishActivity.this, DraftsActivity.class);
                                if (NewPostActivity.getInstance() != null) NewPostActivity.getInstance().finish();
                                finish();
                            } else {
                                MyApplication.getInstance().getPreferenceStore().setNewPostStatus("true");
                                intent = new Intent(NewChallengeEntryPublishActivity.this, MainFeed.class);
                                finish();
                                if (NewPostActivity.getInstance() != null) NewPostActivity.getInstance().finish();
                            }
                            startActivity(intent);
                            appSettings.setCacheChangeProfilePosts("1");
                            appSettings.setCacheChangeFeed("1");
                            MyApplication.getInstance().getPreferenceStore().setShowFullAdCount("3");

                        } else {
                            Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // An error reply must include design_feature_error for its message to be
                        // shown; without that key the catch shows a generic toast.
                        responseObj.getInt("design_feature_error");
                        showToast(responseObj.getString("message"));
                    }
                } catch (org.json.JSONException e) {
                    Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(logTag, "error_response" + error.toString());
                dismissProgress();
                if (error != null) {
                    NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        try {
                            String json = new String(response.data, "utf-8");
                            org.json.JSONObject data_j = new org.json.JSONObject(json);
                            if (data_j.getBoolean("error")) {
                                showToast(data_j.getString("message"));
                            }
                        } catch (org.json.JSONException | UnsupportedEncodingException e1) {
                        }
                    } else {
                        String errorString;
                        if (error instanceof NetworkError) {
                            errorString = "Network issue";
                        } else if (error instanceof ServerError) {
                            errorString = "Something went wrong";
                        } else if (error instanceof AuthFailureError) {
                            errorString = "Authentication Failure";
                        } else if (error instanceof ParseError) {
                            errorString = "Something went wrong";
                        } else if (error instanceof NoConnectionError) {
                            errorString = "No internet connection";
                        } else if (error instanceof TimeoutError) {
                            errorString = "Timeout";
                        } else {
                            return;
                        }
                        showToast(errorString);
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                params.put("authtoken", MyApplication.getInstance().getPreferenceStore().getUser().getFirstName());
                params.put("authapi", MyApplication.getInstance().getPreferenceStore().getAuthApi());
                return params;
            }
        };
        // 6000 ms timeout and no retries, so a slow server is not sent the entry a second time.
        jsObjReq.setRetryPolicy(new DefaultRetryPolicy(6000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsObjReq.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(jsObjReq, "SEND_POST");
    }

    /**
     * Chooses how to publish. Non-premium users who picked designChoice 1 go to the trial screen.
     * A text background other than the sentinel needs a status containing ruby, basic, emerald or
     * sapphire: "free" opens the purchase dialog, a null status shows a toast and the dialog, and
     * any other status does nothing. Past that, with a network: in square design mode with no
     * template, cut text prompts the overwrite dialog and an uncut cropped image goes to
     * postDesignedPost. A template with cut text prompts confirmation.
     */
    public void checkAndSend(Boolean draft) {
        if (!premiumUser && designChoice == 1) {
            Bundle params = new Bundle();
            params.putString("medium", "premium_images");
            analytics.logEvent("sub_sales_banner", params);
            MyApplication.getInstance().getPreferenceStore().setEventData("trial_banner", "premium_images", "design_screen");
            Intent intent = new Intent(this, TrialActivity.class);
            startActivity(intent);
        } else {
            if (textBgColor != 0xf6f6f6) {
                if (MyApplication.getInstance().getPreferenceStore().getSubscriptionStatus() != null) {
                    if (MyApplication.getInstance().getPreferenceStore().getSubscriptionStatus().contains("ruby") || MyApplication.getInstance().getPreferenceStore().getSubscriptionStatus().contains("basic") || MyApplication.getInstance().getPreferenceStore().getSubscriptionStatus().contains("emerald") || MyApplication.getInstance().getPreferenceStore().getSubscriptionStatus().contains("sapphire")) {
                        if (isNetworkAvailable()) {
                            if (inDesignMode && templateId.equals("0")) {
                                // visibleBody has the title removed and is trimmed. With title
                                // "Rain", body "falls" and laid-out text "Rain\nfalls", the two
                                // compare equal and no prompt appears; a longer body cut to fewer
                                // lines would not compare equal.
                                if (!body.equals(visibleBody.trim())) {
                                    showOverwriteDialog();
                                    return;
                                } else if (!bgPicked) {
                                    postDesignedPost(draft);
                                    return;
                                }
                            } else if (!templateId.equals("0") && !body.equals(visibleBody.trim())) {
                                showSendConfirmDialog();
                                return;
                            }
                            // Reached outside square design mode without a template, when a
                            // template's text fits, or when a photo background's text fits.
                            sendPost(draft);
                        } else {
                            Toast.makeText(this, "No internet connection", Toast.LENGTH_SHORT).show();
                        }
                    } else if (MyApplication.getInstance().getPreferenceStore().getSubscriptionStatus().contains("free")) {
                        showPurchaseDesignDialog();
                    }
                } else {
                    showToast("sub status is null");
                    showPurchaseDesignDialog();
                }
            } else {
                // Same decisions as the premium branch, without the subscription check.
                if (isNetworkAvailable()) {
                    if (inDesignMode && templateId.equals("0")) {
                        if (!body.equals(visibleBody.trim())) {
                            showOverwriteDialog();
                            return;
                        } else if (!bgPicked) {
                            postDesignedPost(draft);
                            return;
                        }
                    } else if (!templateId.equals("0") && !body.equals(visibleBody.trim())) {
                        showSendConfirmDialog();
                        return;
                    }
                    sendPost(draft);
                } else {
                    Toast.makeText(this, "No internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        }

    }

    /**
     * Relies on pickedImageUri set by handleCropResult. An IOException while reading the image is
     * only printed.
     */
    public void postDesignedPost(Boolean draft) {
        try {
            uploadPostWithImage(pickedImageUri);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
