/*
 * Edits the styling of an existing post before it is saved as a draft or republished. Text comes
 * from shared preferences and the current styling from the launching intent. onCreate renders a
 * preview card, builds a tabbed pager of editor fragments, and exposes public setters such as
 * applyStyle, applyTemplate, setFont, setTextSize, setAlignment, setTextBgColor and toggleFade
 * that change style fields and the preview together. The preview switches between a square image
 * mode built by layoutText, which also computes truncatedBody, and a free-height colour mode built
 * by resizeFrames. publish gates paid text backgrounds, then sends either a JSON update through
 * sendPost or a multipart upload of a freshly cropped image through uploadPost. Success clears the
 * saved text, closes this screen and the NewPostActivityEdit instance, and opens the drafts list
 * after a draft save.
 */
package io.mi.ra.kee.ui.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import com.google.android.material.tabs.TabLayout;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;
import androidx.cardview.widget.CardView;
import android.text.Layout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.watermark.androidwm_light.bean.WatermarkText;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.squareup.picasso.Target;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.adapter.FragmentTabAdapter;
import io.mi.ra.kee.ui.app.MyApplication;
import io.selnezo.ui.fragment.ImageUploadEditFragment;
import io.selnezo.ui.fragment.PostEditFontFragment;
import io.selnezo.ui.fragment.TemplatePickerEditFragment;
import io.selnezo.ui.fragment.TextAlignEditFragment;
import io.selnezo.ui.fragment.TextColorEditFragment;
import io.selnezo.ui.fragment.TextSizeEditFragment;
import io.mi.ra.kee.ui.helper.MultipartRequest;
import io.mi.ra.kee.ui.testAndDelete.ImageTemplatesEditFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All editing state lives in instance fields that the public setters write and that sendPost and
 * uploadPost read when the request is built, so a setter called after publish has no effect on a
 * request already queued.
 */
public class NewPostPublishEditActivity extends ToolbarActivity {

    /**
     * The literal string "none" marks an absent title or body (see isNone). sendPost may overwrite
     * body with truncatedBody, so after an image or template send the field holds only the lines
     * that fit the square frame.
     */
    String title;
    String body;

    /**
     * Caption read from preferences in onCreate and sent unchanged apart from trimming and HTML
     * escaping.
     */
    String caption;


    private String tag = NewPostPublishEditActivity.class.getSimpleName();

    /**
     * A Gravity value applied to innerFrame, innerLayout and the text views, and sent to the
     * server as text_align.
     */
    int textAlign = Gravity.CENTER;
    /**
     * Base size in sp for the body. The title is drawn 7 larger (16 gives 23 sp), and a title
     * shown alone in newBodyView is drawn 5 larger.
     */
    int textSize = 16;

    /**
     * Becomes true the first time layoutText runs. setFont, setTextSize, resetBackground and
     * clearStyle use it to tell whether the square layout has to be undone by resizeFrames.
     */
    private boolean laidOut = false;
    /**
     * True while the preview is in image mode. layoutText sets it and resetBackground clears it,
     * and publish reads it together with isCropped and templateId to choose between the two
     * request paths.
     */
    boolean hasImage = false;
    /**
     * Id of the image the post already had, taken from the intent. A non-zero value makes onCreate
     * restore that image, and the value is sent as background_image_attributes id.
     */
    private int backgroundImageId = 0;

    /**
     * Sent as the _destroy flag, either 0 or 1. resetBackground sets it to 1 only when
     * restoreImage is true, and applyTemplate puts it back to 0.
     */
    private int removeImage = 0;
    /**
     * Marks that the post was opened with a stored background image. It is set once in onCreate
     * and never cleared.
     */
    private boolean restoreImage = false;
    /**
     * Set after a successful crop and cleared by resetBackground. Together with hasImage and
     * templateId "0", it makes publish upload the cropped file.
     */
    private boolean isCropped = false;
    /**
     * Set by applyTemplate so that toggleFade is allowed even when the post started with a
     * restored image.
     */
    private boolean isNewImage = false;
    private final int version = 1;
    /**
     * True once a text background colour has been chosen. While true, layoutText merges title and
     * body into newBodyView and resizeFrames paints innerLayout instead.
     */
    private Boolean textBgSet = false;

    private int textColor = Color.BLACK;
    private int bgColor = Color.WHITE;
    /**
     * Besides being the default, this value is the "no text background" marker: onCreate and
     * publish compare textBgColor against it, and clearStyle restores it.
     */
    private int textBgColor = 0xF6F6F6;

    /**
     * Set in onCreate from the helper's no-ads flag: "1" gives true, "0" or null gives false.
     */
    private Boolean adsDisabled;

    /**
     * Key inside the response's "post" object. Its value, parsed as an int, must equal 1 for a
     * send to count as successful.
     */
    private static String successKey = "success";
    private ProgressDialog progressDialog;

    private AdView adView;
    /**
     * Sent as template_alpha in sendPost and as the background alpha field in uploadPost. true
     * dims textureImage to 0.68 alpha and false restores full opacity.
     */
    private Boolean fadeEnabled;

    TextView titleView;
    TextView bodyView;
    /**
     * One view that shows title and body together on the chosen text background. It replaces
     * titleView and bodyView while textBgSet is true in image mode.
     */
    TextView newBodyView;
    String postId;
    /**
     * Written by layout callbacks posted in layoutText and resizeFrames, so the values are only
     * current after a layout pass.
     */
    int lineCount;
    /**
     * Number of body lines that fit in the square frame, recomputed by each global-layout listener
     * that layoutText adds.
     */
    int maxLines;

    CardView card;
    Typeface typeface;
    ImageView textureImage;
    private JsonObjectRequest draftRequest;
    /**
     * The string "DRAFT" makes onCreateOptionsMenu show the delete item. Any other value hides
     * delete and save.
     */
    String postType;

    FrameLayout frameLayout;
    FrameLayout innerFrame;
    LinearLayout innerLayout;

    TabLayout colorTabs;

    private MenuItem saveItem;
    private MenuItem deleteItem;

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Body cut to the lines that fit the square preview, with the title removed. It is set
     * asynchronously by layoutText's layout listener, is "none" when there is no body, and is sent
     * instead of body for images and templates.
     */
    private String truncatedBody;
    private JSONObject payload;
    String fontPath = "fonts/Raleway/Raleway-Regular.ttf";
    String textureName = "texture_default";
    /**
     * "0" means no template. Any other value is the decimal template id, which sendPost inserts
     * into the JSON unquoted.
     */
    private String templateId;
    private String backgroundImageUrl;

    /**
     * Read by the response handler in uploadPost; onOptionsItemSelected sets it around each
     * publish call.
     */
    private boolean isDraft;
    private String language;
    /**
     * Output URI of the last successful crop, uploaded by uploadPost and shown by
     * loadCroppedImage.
     */
    private Uri croppedUri;
    private Uri sourceUri;
    private String originalBody;
    /**
     * Message shown by uploadPost's progress dialog. onOptionsItemSelected switches it between
     * "Saving..." and "Posting...".
     */
    private String progressMessage;

    /**
     * Handles results from the crop library. The 9162 branch receives the picked image and passes
     * its URI to startCrop, and the 6709 branch hands the crop outcome to handleCropResult. A null
     * result Intent in either branch shows a retry toast, and a cancelled pick is ignored
     * silently.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);

        switch (requestCode) {
            case 9162:
                if (resultCode == RESULT_OK) {
                    if (result != null) {
                        startCrop(result.getData());
                    } else {
                        Toast.makeText(this, "Try again", Toast.LENGTH_SHORT).show();
                    }
                }

                break;

            case 6709:

                if (result != null) {
                    handleCropResult(resultCode, result);

                } else {
                    Toast.makeText(this, "Try again", Toast.LENGTH_SHORT).show();
                }
                break;
        }

    }

    /**
     * RESULT_OK switches the preview to image mode, but only when a network is available, because
     * the cropped file is later uploaded. layoutText squares the frame and starts truncation,
     * loadCroppedImage shows the file after a delay, and templateId "0" makes publish choose
     * uploadPost. A resultCode of 404 shows the generic message, and any other code does nothing.
     */
    private void handleCropResult(int resultCode, Intent result) {
        String message = "Something went wrong";
        switch (resultCode) {
            case RESULT_OK:
                // Stored before the connectivity check, so croppedUri is updated even when the
                // offline branch discards the image-mode switch.
                croppedUri = com.soundcloud.android.crop.Crop.getOutput(result);

                Boolean isConnected = isNetworkAvailable();

                if (isConnected) {
                    hasImage = true;
                    isCropped = true;

                    layoutText();
                    loadCroppedImage();
                    templateId = "0";


                }

                else {
                    message = "No internet connection";
                    Toast.makeText(NewPostPublishEditActivity.this, message, Toast.LENGTH_SHORT).show();
                }


                break;

            case 404:
                Toast.makeText(NewPostPublishEditActivity.this, message, Toast.LENGTH_SHORT).show();

                break;

        }
    }

    /**
     * Crops into one fixed cache file named "cropped", so each crop overwrites the previous one;
     * this is why loadCroppedImage bypasses Picasso's caches. asSquare matches the square frame
     * that layoutText builds, and the result comes back through onActivityResult.
     */
    private void startCrop(Uri uri) {
        Uri destination = Uri.fromFile(new File(getCacheDir(), "cropped"));
        // sourceUri keeps the picked, uncropped image; the crop output is read separately from the
        // result Intent.
        sourceUri = uri;

        com.soundcloud.android.crop.Crop.of(uri, destination)
                .asSquare()
                .start(this);


    }

    /**
     * The seven fragments are added in a fixed order that setupTabIcons relies on by index, so
     * adding or reordering pages means changing both methods. An offscreen limit of 6 keeps all
     * seven pages alive, the current one plus six others.
     */
    private void setupPager(ViewPager viewPager) {
        FragmentTabAdapter adapter = new FragmentTabAdapter(getSupportFragmentManager());

        adapter.addFragment(new TemplatePickerEditFragment(), "");
        adapter.addFragment(new ImageUploadEditFragment(), "");
        adapter.addFragment(new ImageTemplatesEditFragment(), "");
        adapter.addFragment(new TextSizeEditFragment(), "");
        adapter.addFragment(new TextColorEditFragment(), "");
        adapter.addFragment(new PostEditFontFragment(), "");
        adapter.addFragment(new TextAlignEditFragment(), "");

        viewPager.setAdapter(adapter);
        viewPager.setOffscreenPageLimit(6);

    }

    /**
     * Returns false as soon as one permission is not granted. A null context, a null array or an
     * empty array all return true without any check.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Multipart update used when the preview holds a freshly cropped image. The whole file at uri
     * is read into memory before the request is queued. An IOException from opening or reading
     * propagates through publish to onOptionsItemSelected, and no request is sent in that case.
     */
    private void uploadPost(Uri uri) throws IOException {
        // The same update endpoint that sendPost uses, with postId substituted into the path.
        String url = "https://www.posts-api.example/api/v1/posts/_ID_/update_post".replace("_ID_", postId);


        final byte[] imageBytes;

        progressDialog = new ProgressDialog(NewPostPublishEditActivity.this);
        progressDialog.setMessage(progressMessage);
        progressDialog.show();

        // The fixed bgColor sent with every image background; sendPost assigns the same value when
        // hasImage is true or a template is set.
        bgColor =-2763307;

        // Removes any queued sendPost request tagged SEND_POST. This multipart request is queued
        // without that tag, so a later call cannot cancel it by tag.
        MyApplication.getInstance().cancelPendingRequests("SEND_POST");



        InputStream iStream = getContentResolver().openInputStream(uri);
        // The finally block closes the stream even when readBytes throws; readBytes itself never
        // closes it.
        try {
            imageBytes = readBytes(iStream);
        } finally {
            iStream.close();
        }




        MultipartRequest multipartRequest = new MultipartRequest(Request.Method.POST, url,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        // Volley delivers both listeners on the main thread, so dismissing the
                        // dialog and starting activities here runs on the UI thread.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.setProgress(100);
                            progressDialog.dismiss();
                        }


                        String json = new String(response.data);

                        try {
                            JSONObject jresponse = new JSONObject(json);

                            // Success needs {"error": false, "post": {"success": "1"}}. A post
                            // success of "0" shows the generic toast, and error true shows the
                            // server's message.
                            if (!jresponse.getBoolean("error")) {

                                JSONObject posts = jresponse.getJSONObject("post");

                                if (Integer.parseInt(posts.getString(successKey)) == 1) {

                                    // Resetting each saved field to "none" means isNone treats
                                    // them as empty the next time they are read from preferences.
                                    prefsEditor.putString("title", "none");
                                    prefsEditor.commit();
                                    prefsEditor.putString("body", "none");
                                    prefsEditor.commit();
                                    prefsEditor.putString("caption", "none");
                                    prefsEditor.commit();

                                    Intent mainIntent;

                                    // isDraft is set by onOptionsItemSelected before publish and after it
                                    // returns. This handler reads the field when the response
                                    // arrives.
                                    if (isDraft) {
                                        mainIntent = new Intent(NewPostPublishEditActivity.this, DraftsActivity.class);
                                        if (NewPostActivityEdit.getInstance() != null) {
                                            NewPostActivityEdit.getInstance().finish();
                                        }
                                        finish();
                                        startActivity(mainIntent);
                                    }

                                    else {
                                        // Publish path: sets the helper's new-post status to
                                        // "true" and opens MainFeed with CLEAR_TOP after closing
                                        // this screen and the editor.
                                        MyApplication.getInstance().getHelper().setNewPostStatus("true");

                                        mainIntent = new Intent(NewPostPublishEditActivity.this, MainFeed.class);
                                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        finish();
                                        if (NewPostActivityEdit.getInstance() != null) {
                                            NewPostActivityEdit.getInstance().finish();
                                        }
                                        startActivity(mainIntent);
                                    }




                                }

                                else {
                                    Toast.makeText(getApplicationContext(), "Something went wrong",
                                            Toast.LENGTH_SHORT).show();
                                }

                            }
                            else {
                                Toast.makeText(getApplicationContext(), "" + jresponse.getString("message"),
                                        Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException error) {
                            error.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.setProgress(100);
                            progressDialog.dismiss();
                        }

                        // Without a response body, only TimeoutError and NoConnectionError get
                        // their own text, matched by exact class, so a subclass keeps "Unknown
                        // error". With a body, the status mapping runs only if the body parses as
                        // JSON; for example, a 400 with an HTML body throws JSONException and the
                        // message stays "Unknown error".
                        String message = "Unknown error";
                        NetworkResponse networkResponse = error.networkResponse;

                        Log.d(tag, error.toString());


                        if (networkResponse == null) {
                            if (error.getClass().equals(TimeoutError.class)) {
                                message = "Request timeout";

                            }

                            else if (error.getClass().equals(NoConnectionError.class)) {
                                message = "Failed to connect server";

                            }
                        }

                        else {
                            String result = new String(networkResponse.data);

                            try {
                                JSONObject response = new JSONObject(result);
                                if (networkResponse.statusCode == 404) {
                                    message = "Resource not found";


                                } else if (networkResponse.statusCode == 401) {
                                    message = "Network Error";
                                } else if (networkResponse.statusCode == 400) {
                                    message = "Check your inputs";
                                } else if (networkResponse.statusCode == 500) {
                                    message = "Something is went wrong";


                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }


                        Log.i("Error", message);
                        showToast(message);
                        error.printStackTrace();

                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Fields use bracketed nested keys. Booleans are sent as "true" or "false" and
                // removeImage as "0" or "1". Text is trimmed and HTML-escaped, and truncatedBody
                // replaces body, so it must already have been set by layoutText's listener when
                // this runs.
                params.put("post[background_image_attributes[alpha]]", String.valueOf(fadeEnabled));
                params.put("post[title]", StringEscapeUtils.escapeHtml4(title.trim()));
                params.put("post[body]", StringEscapeUtils.escapeHtml4(truncatedBody.trim()));
                params.put("post[caption]", StringEscapeUtils.escapeHtml4(caption.trim()));
                params.put("post[text_color]", String.valueOf(textColor));
                params.put("post[text_bg_color]", String.valueOf(textBgColor));
                params.put("post[bg_color]", String.valueOf(bgColor));
                params.put("post[text_size]", String.valueOf(textSize));
                params.put("post[text_font]", StringEscapeUtils.escapeHtml4(fontPath));
                params.put("post[text_align]", String.valueOf(textAlign));
                params.put("post[draft]", String.valueOf(isDraft));
                params.put("post[language]", language);
                params.put("post[background_image_attributes[_destroy]]", String.valueOf(removeImage));


                return params;
            }


            @Override
            protected Map<String, MultipartRequest.FilePart> getFileParams() {
                Map<String, MultipartRequest.FilePart> params = new HashMap<>();
                // The image bytes always go out as one part named BG_image.jpeg with type
                // image/jpeg, whatever format the source had.
                params.put("post[background_image_attributes[attachment]]", new MultipartRequest.FilePart("BG_image.jpeg", imageBytes, "image/jpeg"));

                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> map = new HashMap<>();
                // Both auth headers come from the app helper on each call, so they reflect the
                // user signed in when the request is sent.
                map.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                map.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return map;
            }
        };

        // 5000 ms initial timeout, at most 2 retries, backoff multiplier 2. Volley grows the
        // timeout by current × multiplier, so the attempts wait 5000, 15000 and 45000 ms.
        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2));

        multipartRequest.setShouldCache(false);

        MyApplication.getInstance().addToRequestQueue(multipartRequest);
    }

    /**
     * True only for the exact, case-sensitive string "none", with no trimming, so " none" counts
     * as text. Calling toString on a null argument throws NullPointerException.
     */
    private boolean isNone(String string) {
        Boolean isNone = false;
        String check = string.toString();

        if (check.equals("none")) {
            isNone = true;
        }

        return isNone;
    }

    /**
     * Sends action "LocalBroadcast" through LocalBroadcastManager, so only receivers registered in
     * this process for that action get it. The two message extras and the post id travel in the
     * same Intent.
     */
    private void broadcastPostEdit(String postId) {
        LocalBroadcastManager broadcastManager;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // FEED + EDIT FEED
        android.content.Intent intent = new android.content.Intent("LocalBroadcast");
        intent.putExtra("message", "postEdit");
        intent.putExtra("message_feed", "postEditFeed");
        intent.putExtra("post_id", postId);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * DELETE on the post URL built by showDeleteDialog. On error false with success "1", it
     * broadcasts the change, closes this screen and the editor, and opens DraftsActivity. On error
     * true it shows the server's message. Any exception in the handler is printed and nothing else
     * happens.
     */
    private void deleteDraft(String url) {

        draftRequest = new JsonObjectRequest(Request.Method.DELETE,
                url,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject res) {
                        try {
                            if (!res.getBoolean("error")) {
                                // optString returns "" for a missing key, and parseInt("") throws;
                                // the catch-all block below absorbs that case.
                                if (Integer.parseInt(res.optString("success")) == 1) {
                                    broadcastPostEdit(postId);

                                    Toast.makeText(NewPostPublishEditActivity.this, "Draft deleted", Toast.LENGTH_SHORT).show();
                                    Intent mainIntent = new Intent(NewPostPublishEditActivity.this, DraftsActivity.class);
                                    finish();
                                    if (NewPostActivityEdit.getInstance() != null) {
                                        NewPostActivityEdit.getInstance().finish();
                                    }
                                    startActivity(mainIntent);

                                }
                            }
                            else {

                                showToast(res.getString("message"));

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // When the error carries a body, only JSON with error true produces a
                        // toast, and other bodies are ignored. Without a body, the first matching
                        // instanceof branch picks the toast text.
                        if (volleyError != null) {

                            if (volleyError.networkResponse != null) {
                                try {
                                    String responseBody = new String(volleyError.networkResponse.data, "utf-8");
                                    JSONObject data = new JSONObject(responseBody);
                                    Boolean isError = data.getBoolean("error");

                                    if (isError) {
                                        showToast(data.getString("message"));
                                    }
                                } catch (JSONException ignored) {

                                } catch (UnsupportedEncodingException ignored) {

                                }
                            }

                            else if (volleyError instanceof NetworkError) {
                                showToast("Network issue");

                            }

                            else if (volleyError instanceof ServerError) {
                                showToast("Something went wrong");

                            }

                            else if (volleyError instanceof AuthFailureError) {
                                showToast("Authentication Failure");

                            }

                            else if (volleyError instanceof ParseError) {
                                showToast("Something went wrong");

                            }

                            else if (volleyError instanceof NoConnectionError) {
                                showToast("No internet connection");

                            }

                            else if (volleyError instanceof TimeoutError) {
                                showToast("Timeout");

                            }
                        }
                    }
                }) {


            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                return headers;
            }

        };
        // Same timeout schedule as the other requests. The request is queued without a tag.
        draftRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2));
        draftRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(draftRequest);


    }

    /**
     * Icons are assigned by position 0 to 6, matching the fragment order in setupPager. This must
     * run after setupWithViewPager has created the tabs, or getTabAt returns null.
     */
    private void setupTabIcons() {

        colorTabs.getTabAt(0).setIcon(R.mipmap.ic_texture_white_24dp);
        colorTabs.getTabAt(1).setIcon(R.mipmap.ic_image_white_24dp);
        colorTabs.getTabAt(2).setIcon(R.mipmap.ic_wallpaper_white_24dp);
        colorTabs.getTabAt(3).setIcon(R.mipmap.ic_format_size_white_24dp);
        colorTabs.getTabAt(4).setIcon(R.mipmap.ic_color_lens_white_24dp);
        colorTabs.getTabAt(5).setIcon(R.mipmap.ic_font_download_white_24dp);
        colorTabs.getTabAt(6).setIcon(R.mipmap.ic_format_align_center_white_24dp);

    }

    /**
     * Runs before onCreate reads font_type, so titleView first gets the default Raleway face here;
     * onCreate then applies the intent's font.
     */
    private void bindViews() {
        titleView = (TextView) findViewById(R.id.title);
        bodyView = (TextView) findViewById(R.id.body);
        typeface = Typeface.createFromAsset(getAssets(), fontPath);
        titleView.setTypeface(typeface);
        newBodyView = (TextView) findViewById(R.id.body_new);

    }

    /**
     * True only when there is an active network reporting connected. It does not check that the
     * server can be reached.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Splits the view's current Layout into visual lines using getLineEnd, so each piece keeps its
     * trailing newline or space. For example, "ab\ncd" on two lines gives "ab\n" and "cd". Returns
     * an empty list when the view has not been laid out yet (getLayout is null).
     */
    public List<CharSequence> getLines(TextView textView) {
        List<CharSequence> list = new ArrayList<CharSequence>();
        Layout layout = textView.getLayout();
        if (layout != null) {
            int lineCount = layout.getLineCount();
            CharSequence text = layout.getText();
            int startIndex, endIndex = 0;
            for (int i = 0; i < lineCount; i++) {
                startIndex = endIndex;
                endIndex = layout.getLineEnd(i);
                list.add(text.subSequence(startIndex, endIndex));
            }
        }
        return list;
    }



    /**
     * Records the colour and sets textBgSet. In image mode it merges title and body into
     * newBodyView on that colour, hides the separate views, and calls layoutText, which repeats
     * the merge and recomputes truncation. In colour mode it only paints innerLayout. If both
     * title and body are "none", newBodyView keeps its previous text.
     */
    public void setTextBgColor(int color) {

        textBgColor = color;
        textBgSet = true;

        if (hasImage || isCropped) {
            // The container goes back to the default colour so the chosen colour appears only
            // behind the text in newBodyView.
            innerLayout.setBackgroundColor(0xF6F6F6);
            // Title only
            if (!isNone(title) && isNone(body)) {
                newBodyView.setText(title);
                newBodyView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize + 5);

            }

            else if (!isNone(title) && !isNone(body)) {
                newBodyView.setText(title + "\n" + body);
            }

            else if (isNone(title) && !isNone(body)) {
                newBodyView.setText(body);
            }
            newBodyView.setBackgroundColor(color);
            titleView.setVisibility(View.GONE);
            bodyView.setVisibility(View.GONE);
            newBodyView.setVisibility(View.VISIBLE);
            layoutText();



        }

        else {
            innerLayout.setBackgroundColor(color);

        }


    }


    /**
     * resetBackground runs first and clears hasImage and isCropped, so the setTextBgColor call at
     * the end always takes its colour-mode branch and paints innerLayout.
     */
    public void applyStyle(int textColor, int bgColor, String fontType, int textBgColor) {

        resetBackground(bgColor);
        setTextColor(textColor);
        setFont(fontType);
        setTextBgColor(textBgColor);


    }

    /**
     * Applies font, colour and text background, then stores templateId; a value other than "0"
     * makes publish use sendPost with the truncated body. It turns fade off, sets removeImage to
     * 0, sets isNewImage, and squares the frame with layoutText before loading the image. border 1
     * loads through a Target and draws tiled watermark text over the bitmap, and any other value
     * loads directly.
     */
    public void applyTemplate(int textColor, String fontType, String imageUrl, int templateId, int textBgColor, int border) {
        setFont(fontType);
        setTextColor(textColor);
        setTextBgColor(textBgColor);
        this.templateId = String.valueOf(templateId);
        // Resets the fade state and the image alpha together, so the preview and the sent
        // template_alpha stay in step.
        fadeEnabled = false;
        textureImage.setAlpha(1.0f);
        removeImage = 0;
        isNewImage = true;
        layoutText();


        if (border == 1) {

            final WatermarkText border_config = new WatermarkText("Inkframe")
                    .setPositionX(0.5)
                    .setPositionY(0.5)
                    .setTextColor(Color.WHITE)
                    .setTextShadow(0.1f, 5,5, Color.RED)
                    .setTextAlpha(150)
                    .setRotation(30.0)
                    .setTextSize(20.0);


            // onPrepareLoad and onBitmapFailed are empty, so on failure textureImage keeps
            // whatever it showed before, with no placeholder.
            Picasso.get().load(imageUrl).into(new Target() {


                @Override
                public void onBitmapLoaded(Bitmap bit, Picasso.LoadedFrom loadedFrom) {
                    final Bitmap bitmap = bit;


                    // The watermark is drawn on the loaded bitmap in tile mode, and the result is
                    // set straight onto textureImage.
                    com.watermark.androidwm_light.WatermarkBuilder.create(NewPostPublishEditActivity.this, bitmap)
                            .loadWatermarkText(border_config)
                            .setTileMode(true)
                            .getWatermark()
                            .setToImageView(textureImage);

                }

                @Override
                public void onPrepareLoad(Drawable drawable) {


                }

                @Override
                public void onBitmapFailed(Exception e, Drawable drawable) {

                }

            });


        }

        else {
            // The placeholder colour is shown both while loading and when the load fails.
            Picasso.get().load(imageUrl).placeholder(R.color.placeholder_color).error(R.color.placeholder_color).into(textureImage);


        }


    }

    /**
     * Opens the asset once to test that it exists. A missing path falls back to Raleway Regular
     * for display only, because setFont has already stored the requested path in fontPath, and
     * that path is what gets sent. Only typeface is reassigned; the text views are updated
     * directly.
     */
    public void applyFont(Context context, String fontPath) {
        String typefacePath = "fonts/Raleway/Raleway-Regular.ttf";

        try {

            AssetManager assets = context.getAssets();
            InputStream stream = assets.open(fontPath);
            stream.close();

            typefacePath = fontPath;
        } catch (IOException e) {
            typefacePath = "fonts/Raleway/Raleway-Regular.ttf";


        }

        typeface = Typeface.createFromAsset(context.getAssets(), typefacePath);
        titleView.setTypeface(typeface);
        bodyView.setTypeface(typeface);
        newBodyView.setTypeface(typeface);


    }

    /**
     * Creates a new non-cancelable dialog and stores it in progressDialog, which dismissProgress,
     * onPause and onDestroy use. A dialog shown before this call is not dismissed here.
     */
    public void showProgress(String progress) {

        progressDialog = new ProgressDialog(NewPostPublishEditActivity.this);
        progressDialog.setMessage(progress);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();

    }

    /**
     * JSON update used for every send except a freshly cropped image. The draft flag sets both the
     * payload's draft field and what happens after success.
     */
    public void sendPost(String url, final Boolean draft) {

        // This request is queued below with the SEND_POST tag, so a second send cancels an
        // unfinished first one.
        MyApplication.getInstance().cancelPendingRequests("SEND_POST");

        // For an image or a template, the fixed background colour and the truncated body are sent.
        // body itself is overwritten, so later preview updates also use the truncated text.
        if (hasImage) {
            bgColor =-2763307;
            body = truncatedBody;

        }

        if (!templateId.equals("0")) {
            bgColor =-2763307;
            body = truncatedBody;
        }

        try {

            // The payload is assembled as a string. Text fields are trimmed and HTML-escaped,
            // which turns quotes into &quot;, while numbers, draft, templateId, fadeEnabled and
            // language are inserted unquoted. If the result does not parse, the catch shows a
            // toast and returns before any dialog or request.
            payload = new JSONObject
                    ("{\"post\":{\"title\": \"" + StringEscapeUtils.escapeHtml4(title.trim()) + "\",\"body\": \"" + StringEscapeUtils.escapeHtml4(body.trim())
                            + "\",\"caption\": \"" + StringEscapeUtils.escapeHtml4(caption.trim())
                            + "\",\"text_color\": " + String.valueOf(textColor)
                            + ",\"text_bg_color\": " + String.valueOf(textBgColor)
                            +",\"bg_color\": " + String.valueOf(bgColor)
                            + ",\"text_font\": \"" + StringEscapeUtils.escapeHtml4(fontPath)
                            + "\",\"text_size\": " + String.valueOf(textSize)
                            +",\"text_align\": " + String.valueOf(textAlign) + ",\"draft\": " +

                            draft + ",\"template_id\": " + templateId + ",\"template_alpha\": " + fadeEnabled +
                            ",\"language\": " + language +
                            ",\"background_image_attributes\":{\"id\":" + String.valueOf(backgroundImageId) +
                            ",\"_destroy\": " + String.valueOf(removeImage) +
                            "} }}");


        } catch (JSONException e) {
            e.printStackTrace();
            showToast("Something went wrong");
            return;
        }

        String progressText;

        // The dialog text follows the draft argument, not the progressMessage field that
        // uploadPost uses.
        if (draft) {
            progressText = "Saving...";
        }

        else {
            progressText = "Posting...";
        }

        showProgress(progressText);
        JsonObjectRequest sendPost = new JsonObjectRequest(Request.Method.POST, url, payload,

                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {

                            // Dismissed before parsing, so the dialog closes even when the
                            // response turns out to be malformed.
                            dismissProgress();

                            if (!response.getBoolean("error")) {

                                JSONObject posts = response.getJSONObject("post");

                                if (Integer.parseInt(posts.getString(successKey)) == 1) {

                                    // Resetting
                                    prefsEditor.putString("title", "none");
                                    prefsEditor.commit();
                                    prefsEditor.putString("body", "none");
                                    prefsEditor.commit();
                                    prefsEditor.putString("caption", "none");
                                    prefsEditor.commit();

                                    // Draft: shows a toast, broadcasts the edit, and opens
                                    // DraftsActivity after closing this screen and the editor.
                                    // Publish: broadcasts and closes both screens, returning to
                                    // whatever is beneath them.
                                    if (draft) {
                                        Toast.makeText(NewPostPublishEditActivity.this, "Draft saved", Toast.LENGTH_SHORT).show();
                                        Intent mainIntent = new Intent(NewPostPublishEditActivity.this, DraftsActivity.class);
                                        broadcastPostEdit(postId);

                                        if (NewPostActivityEdit.getInstance() != null) {
                                            NewPostActivityEdit.getInstance().finish();
                                        }

                                        finish();
                                        startActivity(mainIntent);

                                    }

                                    else {
                                        broadcastPostEdit(postId);

                                        NewPostActivityEdit.getInstance().finish();
                                        finish();

                                    }

                                }

                                else {
                                    Toast.makeText(getApplicationContext(), "Something went wrong",
                                            Toast.LENGTH_SHORT).show();
                                }

                            }
                            else {
                                Toast.makeText(getApplicationContext(), "" + response.getString("message"),
                                        Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(getApplicationContext(), "Something went wrong",
                                    Toast.LENGTH_SHORT).show();
                        }

                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {

                        // Error handling mirrors deleteDraft. A JSON error body with error true
                        // shows its message; otherwise the first matching Volley error type picks
                        // the toast.
                        dismissProgress();

                        if (volleyError!=null) {
                            if (volleyError.networkResponse != null) {
                                try {
                                    String responseBody = new String(volleyError.networkResponse.data, "utf-8");
                                    JSONObject data = new JSONObject(responseBody);
                                    Boolean isError = data.getBoolean("error");

                                    if (isError) {

                                        Toast.makeText(getApplicationContext(), ""+data.getString("message"),
                                                Toast.LENGTH_SHORT).show();

                                    }
                                } catch (JSONException ignored) {
                                } catch (UnsupportedEncodingException ignored) {
                                }
                            }

                            else if (volleyError instanceof NetworkError) {
                                showToast("Network issue");

                            }

                            else if (volleyError instanceof ServerError) {
                                showToast("Something went wrong");

                            }

                            else if (volleyError instanceof AuthFailureError) {
                                showToast("Authentication Failure");

                            }

                            else if (volleyError instanceof ParseError) {
                                showToast("Something went wrong");

                            }

                            else if (volleyError instanceof NoConnectionError) {
                                showToast("No internet connection");

                            }

                            else if (volleyError instanceof TimeoutError) {
                                showToast("Timeout");

                            }
                        }
                    }
                }) {

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> map = new HashMap<>();
                map.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                map.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return map;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("title", titleView.getText().toString());
                params.put("body", bodyView.getText().toString());
                params.put("caption", caption);
                params.put("text_color", String.valueOf(textColor));
                params.put("bg_color", String.valueOf(bgColor));
                params.put("text_bg_color", String.valueOf(textBgColor));
                params.put("text_align", String.valueOf(textAlign));
                params.put("text_font", String.valueOf(fontPath));
                params.put("text_size", String.valueOf(textSize));
                params.put("template_id", String.valueOf(templateId));
                params.put("template_alpha", String.valueOf(fadeEnabled));
                params.put("language", String.valueOf(language));


                return params;
            }
        };

        // The same 5000/15000/45000 ms timeout schedule as uploadPost, queued with the SEND_POST
        // tag that later sends and uploads cancel.
        sendPost.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2));
        sendPost.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(sendPost, "SEND_POST");
    }

    /**
     * A textBgColor different from the default counts as a paid design. The helper's
     * design-purchase value "1" proceeds, null or "0" shows the purchase dialog, and any other
     * value returns with no feedback. Without a network connection it shows a toast. Otherwise it
     * sends JSON unless hasImage and isCropped are both true and templateId is "0".
     */
    public void publish(boolean isDraft) throws IOException {



        if (textBgColor != 0xF6F6F6) {
            if (MyApplication.getInstance().getHelper().getDesignPurchase() != null) {
                if (!MyApplication.getInstance().getHelper().getDesignPurchase().equals("0")) {

                    if (!MyApplication.getInstance().getHelper().getDesignPurchase().equals("1")) {
                        return;
                    }

                    else {

                        if (isNetworkAvailable()) {

                            // For example, after a crop (hasImage and isCropped true, templateId
                            // "0") this goes to uploadPost. After choosing template 5 it goes to
                            // sendPost, and after resetBackground it goes to sendPost because
                            // isCropped is false.
                            if (!hasImage || !isCropped || !templateId.equals("0")) {
                                String postsUrl = "https://www.posts-api.example/api/v1/posts/_ID_/update_post"
                                        .replace("_ID_", postId);

                                sendPost(postsUrl, isDraft);

                            }

                            else {
                                uploadPost(croppedUri);
                            }

                            return;

                        }

                        else {
                            Toast.makeText(NewPostPublishEditActivity.this, "No internet connection", Toast.LENGTH_SHORT).show();
                            return;

                        }
                    }
                }

                else {
                    showPurchaseDialog();
                    return;
                }
            }

            else {
                showPurchaseDialog();

                return;
            }
        }
        else {
            if (isNetworkAvailable()) {

                // The same routing as the purchased branch above, used when no paid text
                // background is set.
                if (!hasImage || !isCropped || !templateId.equals("0")) {
                    String postsUrl = "https://www.posts-api.example/api/v1/posts/_ID_/update_post"
                            .replace("_ID_", postId);

                    sendPost(postsUrl, isDraft);

                }

                else {
                    uploadPost(croppedUri);
                }

            }

            else {
                Toast.makeText(NewPostPublishEditActivity.this, "No internet connection", Toast.LENGTH_SHORT).show();
                return;

            }
        }



    }

    /**
     * Reads until read returns -1 and leaves closing the stream to the caller; uploadPost closes
     * it in a finally block. The whole content is held in memory twice for a moment: once in the
     * buffer stream and once in the returned copy.
     */
    public byte[] readBytes(InputStream inputStream) throws IOException {
        // this dynamically extends to take the bytes you read
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        // this is storage overwritten on each iteration with bytes
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        // we need to know how may bytes were read to write them to the byteBuffer
        int len;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }

        return byteBuffer.toByteArray();
    }

    /**
     * Adds 0.5 before truncating to round to the nearest pixel. At density 2.625, 8 dp gives 21.0
     * + 0.5, so 21 px, and 3 dp gives 7.875 + 0.5, so 8 px.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int px = (int) (dp * displayMetrics.density + 0.5f);
        return px;
    }

    /**
     * fontPath is stored before applyFont, so the requested path is sent even when applyFont falls
     * back. Both text views are trimmed of surrounding whitespace. In colour mode, after
     * layoutText has run, resizeFrames recomputes heights for the new font metrics.
     */
    public void setFont(String font) {

        fontPath = font;

        applyFont(NewPostPublishEditActivity.this, fontPath);

        bodyView.setText(bodyView.getText().toString().trim());
        titleView.setText(titleView.getText().toString().trim());

        if (laidOut && !hasImage) {
            resizeFrames();
        }


    }

    /**
     * All three views are recoloured so the preview is correct whichever of them is visible, and
     * the field supplies text_color when sending.
     */
    public void setTextColor(int color) {
        titleView.setTextColor(color);
        bodyView.setTextColor(color);
        textColor = color;
        newBodyView.setTextColor(color);

    }

    /**
     * Returns the preview to colour mode. It restores 8 dp padding, sets templateId to "0", paints
     * the colour, clears the texture image, and marks a restored image for deletion. resizeFrames
     * runs now and again 1000 ms later, but only if the preview was in image mode or had been laid
     * out; the first call from onCreate does neither.
     */
    public void resetBackground(int color) {

        innerFrame.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));

        templateId = "0";
        bgColor = color;
        innerFrame.setBackgroundColor(bgColor);
        textureImage.setImageDrawable(null);

        // A post that started with a stored image has removeImage set to 1, so the server is asked
        // to destroy that image when the post is next sent.
        if (restoreImage) {
            removeImage = 1;
        }

        if (hasImage) {
            resizeFrames();

            Handler handler = new Handler();
            Runnable r = new Runnable() {
                public void run() {
                    resizeFrames();
                }
            };

            handler.postDelayed(r, 1000);
        }

        else if (laidOut && !hasImage) {
            resizeFrames();

            Handler handler = new Handler();
            Runnable r = new Runnable() {
                public void run() {
                    resizeFrames();
                }
            };

            handler.postDelayed(r, 1000);
        }

        // Clearing both flags makes publish use sendPost afterwards, so croppedUri is no longer
        // uploaded until a new crop succeeds.
        hasImage = false;
        isCropped = false;
    }

    public void showToast(String message) {
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        // Centred on screen, unlike the plain toasts used elsewhere in this activity.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Gravity is applied at four levels: innerFrame within frameLayout, innerLayout within
     * innerFrame, bodyView's text, and the layout gravity of newBodyView and titleView, which
     * share one params object. titleView's own text gravity is left as onCreate set it.
     */
    public void setAlignment(int gravity) {

        textAlign = gravity;

        FrameLayout.LayoutParams frameLayoutParams = new
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        frameLayoutParams.gravity = gravity;
        innerFrame.setLayoutParams(frameLayoutParams);

        FrameLayout.LayoutParams layoutParams = new
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = gravity;
        innerLayout.setLayoutParams(layoutParams);

        bodyView.setGravity(gravity);

        LinearLayout.LayoutParams params = new
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = gravity;
        newBodyView.setLayoutParams(params);
        titleView.setLayoutParams(params);


    }

    /**
     * Accept closes the dialog and opens MartActivity. Reject calls clearStyle, which puts
     * textBgColor back to the default so the next publish passes the purchase gate.
     */
    public void showPurchaseDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_design_purchase);

        Button acceptButton = (Button) dialog.findViewById(R.id.btnAccept);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                Intent payIntent = new Intent(NewPostPublishEditActivity.this, MartActivity.class);
                startActivity(payIntent);


            }
        });

        Button rejectButton = (Button) dialog.findViewById(R.id.btnReject);
        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                clearStyle();
            }
        });

        dialog.show();
    }

    /**
     * The title gets size + 7 sp, and newBodyView uses dip units. In image mode layoutText reruns
     * the truncation for the new line height; in colour mode, after layoutText has run,
     * resizeFrames recomputes the height instead.
     */
    public void setTextSize(int size) {

        textSize = size;
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size + 7);
        bodyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        newBodyView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);

        if (hasImage) {
            layoutText();
        }

        else if (laidOut && !hasImage) {
            resizeFrames();
        }
    }

    /**
     * Restores the default text background and shows the separate views again. When title and body
     * are both present after layoutText has run, only bodyView is shown, because it already holds
     * title + "\n" + body.
     */
    public void clearStyle() {

        textBgColor = 0xF6F6F6;
        textBgSet = false;
        innerLayout.setBackgroundColor(0xF6F6F6);

        if (isNone(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
        }

        if (isNone(body)) {
            bodyView.setVisibility(View.GONE);
        } else {
            bodyView.setVisibility(View.VISIBLE);
        }

        if (!isNone(title) && !isNone(body) && laidOut) {
            bodyView.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.GONE);
        }

        newBodyView.setVisibility(View.GONE);
    }

    public void dismissProgress() {
        // The null check covers onPause and onDestroy having already dropped the dialog reference
        // before a late response arrives.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Fading is refused only when all four hold: the post started with a stored image, it was not
     * re-cropped, the preview is in image mode, and no template was applied. For example, a post
     * opened with its image and left unchanged gets the toast, while the same post after a crop
     * can toggle between 1.0 and 0.68 alpha.
     */
    public void toggleFade() {


        if (!restoreImage || isCropped || !hasImage || isNewImage)
        {
            if (fadeEnabled) {
                fadeEnabled = false;
                textureImage.setAlpha(1.0f);
            } else {
                fadeEnabled = true;
                textureImage.setAlpha(0.68f);
            }
        }

        else {
            Toast.makeText(NewPostPublishEditActivity.this,
                    "Fade filter cannot be applied to already set background image", Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * Builds the square image mode. frameLayout's height is set to its current width, so this
     * needs a measured frame, because getWidth is 0 before the first layout. It sets laidOut and
     * hasImage, and it adds one-shot layout listeners that cap the body lines and fill
     * truncatedBody.
     */
    public void layoutText() {
        // Square frame without padding for the image background

        innerFrame.setPadding(0, 0, 0, 0);

        ViewGroup.LayoutParams frameLayoutParams = frameLayout.getLayoutParams();
        frameLayoutParams.height = frameLayout.getWidth();
        frameLayout.requestLayout();

        laidOut = true;

        // bodyView's height is fixed to the square side, which the listener below divides by the
        // line height to find how many lines fit.
        bodyView.setHeight(frameLayout.getWidth());
        hasImage = true;

        if (textBgSet) {
            innerLayout.setBackgroundColor(0xF6F6F6);

            // Title only
            if (!isNone(title) && isNone(body)) {
                newBodyView.setText(title);
                newBodyView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize + 5);

            }

            else if (!isNone(title) && !isNone(body)) {
                newBodyView.setText(title + "\n" + body);
            }

            else if (isNone(title) && !isNone(body)) {
                newBodyView.setText(body);
            }

            newBodyView.setBackgroundColor(textBgColor);
            titleView.setVisibility(View.GONE);
            bodyView.setVisibility(View.GONE);
            newBodyView.setVisibility(View.VISIBLE);



        }

        // Case 1: Both title and body are present
        if (!isNone(title) && !isNone(body)) {
            bodyView.setVisibility(View.VISIBLE);

            // bodyView now starts with the title, which is why the listener later strips the title
            // from truncatedBody.
            bodyView.setText(title + "\n" + body);
            titleView.setVisibility(View.GONE);

            if (newBodyView.getVisibility() == View.VISIBLE) {
                bodyView.setVisibility(View.GONE);
            }

        }

        if (!isNone(body)) {
            bodyView.setVisibility(View.VISIBLE);
            // Posted so that getLineCount is read after the new text has been laid out.
            bodyView.post(new Runnable() {
                public void run() {
                    lineCount = bodyView.getLineCount();

                }
            });

            bodyView.setEllipsize(TextUtils.TruncateAt.END);
            // maxLines is the number of whole lines in the square minus one. For example, a 1080
            // px height with 60 px lines gives 18, so 17 lines are kept and joined into
            // truncatedBody. A view shorter than one line gives 0 and an empty truncatedBody.
            bodyView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    maxLines = bodyView.getHeight() / bodyView.getLineHeight();
                    if (maxLines > 0) {
                        maxLines = maxLines - 1;

                    }

                    bodyView.setMaxLines(maxLines);

                    // Keep only the lines that fit into the square frame
                    List<CharSequence> lines = getLines(bodyView);
                    truncatedBody = "";


                    for (int i = 0; i < maxLines; i++) {
                        if (lines.size() > i) {
                            truncatedBody = truncatedBody + lines.get(i).toString();

                        }
                    }

                    // Removes the first literal occurrence of the title (Pattern.quote escapes
                    // regex characters). For example, "Hi\n" plus "Body" becomes "\nBody", and the
                    // trim done at send time drops the leading newline.
                    String newString = isNone(title) ? truncatedBody : truncatedBody.replaceFirst(Pattern.quote(title), "");
                    truncatedBody = newString;

                    if (newBodyView.getVisibility() == View.VISIBLE) {
                        bodyView.setVisibility(View.GONE);
                    }

                    // Each listener removes itself after one run, so every layoutText call adds a
                    // fresh one that reads the current text and height.
                    bodyView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                }
            });

            if (textBgSet) {
                newBodyView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // newBodyView's limit is derived from bodyView's square height and line
                        // height, not from newBodyView's own metrics.
                        maxLines = bodyView.getHeight() / bodyView.getLineHeight();
                        if (maxLines > 0) {
                            maxLines = maxLines - 1;

                        }

                        newBodyView.setMaxLines(maxLines);

                        newBodyView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                });
            }
        }

        else {
            // No body
            if (isNone(body)) {
                // With no body, "none" is what uploadPost and sendPost send as the body text.
                truncatedBody = "none";
            }
        }


    }

    /**
     * Builds the free-height colour mode. Both frames go back to MATCH_PARENT, undoing
     * layoutText's square height; a text background is painted on innerLayout with the separate
     * views visible; and a one-shot listener sizes bodyView to its content. For example, 5 lines
     * at 60 px give a 300 px height, replacing the fixed square height.
     */
    public void resizeFrames() {

        // The new params replace the earlier ones entirely, including any gravity set on them
        // before.
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        frameLayout.requestLayout();

        innerFrame.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        innerFrame.requestLayout();



        // Case 1: Both title and body are present
        if (!isNone(title) && !isNone(body)) {

            bodyView.setText(title + "\n" + body);
            titleView.setVisibility(View.GONE);
        }


        if (textBgSet) {

            if (isNone(title)) {
                titleView.setVisibility(View.GONE);
            } else {
                titleView.setVisibility(View.VISIBLE);
            }

            if (isNone(body)) {
                bodyView.setVisibility(View.GONE);
            } else {
                bodyView.setVisibility(View.VISIBLE);
            }

            if (!isNone(title) && !isNone(body) && laidOut) {
                bodyView.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.GONE);
            }

            newBodyView.setVisibility(View.GONE);
            innerLayout.setBackgroundColor(textBgColor);
        }

        if (!isNone(body)) {
            bodyView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    lineCount = bodyView.getLineCount();
                    bodyView.setHeight(lineCount * bodyView.getLineHeight());
                    bodyView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });


        }


    }

    /**
     * Runs reloadImage and closes the "Please wait..." dialog 1000 ms later. Deferring it from
     * onCreate lets frameLayout be laid out first in normal startup, so layoutText reads a
     * non-zero width for the square.
     */
    public void loadImageDelayed() {
        // create a Handler
        Handler handler = new Handler();
        Runnable r = new Runnable() {
            public void run() {
                reloadImage();
                dismissProgress();


            }
        };

        handler.postDelayed(r, 1000);


    }

    /**
     * Order matters: views are bound before text is styled, text before the text background, and
     * the background before the pager. The preview must exist before any fragment setter can touch
     * it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.new_post_publish_activity);


        bindViews();

        Intent intent = getIntent();
        postId = intent.getStringExtra("post_id");

        // Each of these extras must be present and a decimal int, because parseInt throws on null
        // or other text. Colours arrive as signed ints, such as negative values for opaque
        // colours.
        textAlign = Integer.parseInt(intent.getStringExtra("text_align"));
        textColor = Integer.parseInt(intent.getStringExtra("text_color"));
        textBgColor = Integer.parseInt(intent.getStringExtra("text_bg_color"));
        fontPath = intent.getStringExtra("font_type");
        textSize = Integer.parseInt(intent.getStringExtra("text_size"));
        bgColor = Integer.parseInt(intent.getStringExtra("bg_color"));

        postType = intent.getStringExtra("post_type");
        backgroundImageUrl = intent.getStringExtra("background_image_url");
        language = intent.getStringExtra("language");

        // Optional: when it is missing, backgroundImageId stays 0 and the post is treated as
        // having no stored image.
        if( intent.getStringExtra("background_image_id") != null) {
            backgroundImageId = Integer.parseInt(intent.getStringExtra("background_image_id"));
        }


        setupToolbar();

        setActionBarTitle("Design");


        prefs = getSharedPreferences("SELNEZO", Context.MODE_PRIVATE);

        progressMessage = "Posting...";


        prefsEditor = prefs.edit();

        // A missing key yields "0", not "none", so it is shown as text. HTML entities in the
        // stored text are decoded here, and escaping is applied again when sending.
        title = StringEscapeUtils.unescapeHtml4(prefs.getString("title", "0"));
        body = StringEscapeUtils.unescapeHtml4(prefs.getString("body", "0"));
        originalBody = body;
        caption = StringEscapeUtils.unescapeHtml4(prefs.getString("caption", "0"));

        card = (CardView) findViewById(R.id.card);
        innerFrame = (FrameLayout) findViewById(R.id.frameLayoutInner);
        frameLayout = (FrameLayout) findViewById(R.id.frameLayout);
        textureImage = (ImageView) findViewById(R.id.textureImage);
        innerLayout = (LinearLayout) findViewById(R.id.linearLayoutInner);

        fadeEnabled = false;
        if (isNone(title)) {
            titleView.setVisibility(View.GONE);
        }

        else {
            titleView.setText(title);
            titleView.setTextColor(textColor);
            titleView.setGravity(textAlign);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize + 7);

            typeface = Typeface.createFromAsset(getAssets(), fontPath);
            titleView.setTypeface(typeface);

            LinearLayout.LayoutParams params = new
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

            params.gravity = textAlign;
            titleView.setLayoutParams(params);

            titleView.setVisibility(View.VISIBLE);

        }


        if (isNone(body)) {
            bodyView.setVisibility(View.GONE);
        }


        else {
            bodyView.setTextColor(textColor);
            bodyView.setGravity(textAlign);
            bodyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            typeface = Typeface.createFromAsset(getAssets(), fontPath);
            bodyView.setTypeface(typeface);
            bodyView.setText(body);
            bodyView.setVisibility(View.VISIBLE);
        }

        // A text background arriving from the server is applied through setTextBgColor. hasImage
        // is still false at this point, so only innerLayout is painted now; if an image is
        // restored, layoutText later merges the text into newBodyView because textBgSet is true.
        if (textBgColor != 0xF6F6F6) {
            newBodyView.setTextColor(textColor);
            newBodyView.setGravity(textAlign);
            newBodyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            typeface = Typeface.createFromAsset(getAssets(), fontPath);
            newBodyView.setTypeface(typeface);
            setTextBgColor(textBgColor);

        }

        // An ad is requested every time; with the no-ads flag "1" the view is only hidden
        // afterwards.
        MobileAds.initialize(this, getString(R.string.admob_app_id));

        adView = (AdView) this.findViewById(R.id.adview);

        AdRequest request = new AdRequest.Builder().build();

        adView.loadAd(request);

        if (MyApplication.getInstance().getHelper().getNoAds() != null) {
            if (MyApplication.getInstance().getHelper().getNoAds().equals("1")) {
                adsDisabled = true;

                if (adView != null) {
                    adView.setVisibility(View.GONE);
                }
            } else if (MyApplication.getInstance().getHelper().getNoAds().equals("0")) {
                adsDisabled = false;
            }

        } else {
            adsDisabled = false;
        }


        // A stored image sets restoreImage and hasImage and shows a dialog that loadImageDelayed
        // dismisses after loading. Otherwise resetBackground paints bgColor; laidOut is still
        // false there, so no resize happens.
        if (backgroundImageId != 0) {
            restoreImage = true;
            hasImage = true;
            showProgress("Please wait...");
            loadImageDelayed();

        } else {
            resetBackground(bgColor);
        }


        // Posted so that the card has a width; the frame's minimum height then equals that width,
        // giving a square starting preview.
        frameLayout.post(new Runnable() {
            @Override
            public void run() {
                frameLayout.setMinimumHeight(card.getWidth());
                frameLayout.postInvalidate();
            }
        });

        // The same gravity layout that setAlignment applies, set up here from the intent's
        // text_align.
        FrameLayout.LayoutParams frameLayoutParams = new
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        frameLayoutParams.gravity = textAlign;
        innerFrame.setLayoutParams(frameLayoutParams);

        FrameLayout.LayoutParams layoutParams = new
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = textAlign;
        innerLayout.setLayoutParams(layoutParams);

        // Resetting here means a restored image, with isCropped false, is always republished
        // through sendPost.
        templateId = "0";

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        if (viewPager != null) {
            setupPager(viewPager);
        }

        colorTabs = (TabLayout) findViewById(R.id.colorTabs);
        // setupTabIcons must follow this call, because the tabs are created from the pager's
        // adapter pages.
        colorTabs.setupWithViewPager(viewPager);

        setupTabIcons();

    }


    /**
     * Drafts show the delete item and leave save as the menu resource defines it. Every other post
     * type hides both delete and save.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.help_menu, menu);
        saveItem = menu.findItem(R.id.menu_save);

        deleteItem = menu.findItem(R.id.menu_delete);

        if (postType.equals("DRAFT")) {
            deleteItem.setVisible(true);
        }

        else if (!postType.equals("DRAFT")) {
            deleteItem.setVisible(false);
            saveItem.setVisible(false);
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissing here keeps the dialog window from outliving the activity. cancelAll(this)
        // cancels only queued requests whose tag is this activity instance.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        MyApplication.getInstance().getRequestQueue().cancelAll(this);

    }

    /**
     * Save and send set progressMessage and isDraft, then call publish with the matching flag, and
     * an IOException from the upload path is only printed. Delete asks for confirmation first. The
     * method returns true for any item id.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        switch (item.getItemId()) {

            case R.id.menu_delete:

                showDeleteDialog();
                break;

            case R.id.menu_save:
                progressMessage = "Saving...";
                isDraft = true;
                try {
                    publish(true);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // isDraft is also set before publish, as the upload reads it on the network thread.
                isDraft = true;
                break;

            case R.id.menu_send:
                progressMessage = "Posting...";
                isDraft = false;
                try {
                    publish(false);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                isDraft = false;
                break;

        }

        return true;
    }


    @Override
    protected void onPause() {
        super.onPause();

        // Dropping the reference means a response that arrives after pausing finds a null dialog
        // in dismissProgress and does nothing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;

    }


    /**
     * Request code 1 matches requestStoragePermission. Only the first result is checked, which is
     * the read-storage permission listed first there, and a grant opens the image picker straight
     * away.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showToast("Permission granted");

                    pickImage();


                } else {

                    showToast("Permission denied");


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

    }

    /**
     * Squares the frame before loading the stored backgroundImageUrl, so the image fills the
     * square preview. The placeholder colour covers loading and failure.
     */
    public void reloadImage() {
        layoutText();
        Picasso.get().load(backgroundImageUrl)
                .placeholder(R.color.placeholder_color)
                .error(R.color.placeholder_color)
                .into(textureImage);
    }

    /**
     * The crop library's picker reports back through onActivityResult, where the chosen image is
     * passed to startCrop.
     */
    public void pickImage() {
        com.soundcloud.android.crop.Crop.pickImage(this);
    }

    /**
     * innerFrame gets the fixed image background colour at once, and the cropped file is loaded
     * 1000 ms later. Memory and network caches are bypassed because startCrop always writes to the
     * same file name, so a cached bitmap would show the previous crop. fit needs textureImage to
     * have a size.
     */
    public void loadCroppedImage() {


        innerFrame.setBackgroundColor(-2763307);
        Handler handler = new Handler();
        Runnable r = new Runnable() {
            public void run() {
                Picasso.get().load(croppedUri).placeholder(R.color.placeholder_color)
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .networkPolicy(NetworkPolicy.NO_CACHE)
                        .error(R.color.placeholder_color)
                        .fit()
                        .centerCrop()
                        .into(textureImage);
            }
        };

        handler.postDelayed(r, 1000);


    }

    /**
     * The generic delete layout is reused, with the question placed in the view whose id is
     * btnGallery. Accept checks connectivity and sends DELETE to the post URL without the
     * update_post suffix; reject only closes the dialog.
     */
    public void showDeleteDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.view_dialog_delete);

        TextView textView = (TextView) dialog.findViewById(R.id.btnGallery);
        textView.setText("Are you sure you want to discard this draft?");

        Button acceptButton = (Button) dialog.findViewById(R.id.btnAccept);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();


                if (isNetworkAvailable()) {
                    String postUrl = "https://www.posts-api.example/api/v1/posts/_ID_"
                            .replace("_ID_", String.valueOf(postId));
                    deleteDraft(postUrl);
                } else {
                    showToast("No internet connection");
                }
            }
        });

        Button rejectButton = (Button) dialog.findViewById(R.id.btnReject);
        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

            }
        });

        dialog.show();
    }

    /**
     * Requests both storage permissions with code 1 when either one is missing; the picker then
     * opens from onRequestPermissionsResult. When both are already granted, it opens the picker
     * directly.
     */
    public void requestStoragePermission() {
        String[] perms = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

        if (!hasPermissions(this, perms)) {
            ActivityCompat.requestPermissions(this, perms, 1);


        }


        else {
            pickImage();
        }
    }

}
