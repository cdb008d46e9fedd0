/*
 * Lets the user style a post whose title, body, caption and language were saved earlier to the
 * SELNEZO preferences, preview it, and send it to the posts API as a published post or a draft.
 * Public setters such as applyTemplate, applyBackgroundColor, applyTextBackgroundColor,
 * setTextSize and setFontFamily change both the preview views and the fields that are later sent.
 * enterDesignMode squares the preview and measures which body lines fit, storing them in
 * truncatedBody. publish then picks sendPost (a JSON request) or uploadPostWithImage (a multipart
 * request with the cropped photo), possibly after a purchase or cut dialog. Views must be bound in
 * onCreate before any setter runs.
 */
package io.mi.ra.kee.ui.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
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
import androidx.viewpager.widget.ViewPager;
import androidx.cardview.widget.CardView;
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
import com.watermark.androidwm_light.WatermarkBuilder;
import com.watermark.androidwm_light.bean.WatermarkText;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.soundcloud.android.crop.Crop;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.helper.MultipartRequest;
import io.selnezo.ui.fragment.PostFontFragment;
import io.selnezo.ui.fragment.TemplatePickerFragment;
import io.selnezo.ui.fragment.TextAlignFragment;
import io.selnezo.ui.fragment.TextColorFragment;
import io.selnezo.ui.fragment.TextSizeFragment;
import io.selnezo.ui.fragment.ImageUploadFragment;
import io.mi.ra.kee.ui.testAndDelete.ImageTemplatesFragment;
import io.mi.ra.kee.ui.adapter.FragmentTabAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST Design activity
 * The user can choose, preview the selected design.
 */
public class NewPostPublishActivity extends ToolbarActivity {

    /**
     * Log tag for the upload request's response and error logging.
     */
    private String tag = NewPostPublishActivity.class.getSimpleName();

    /**
     * Preference file holding the draft text; read once in onCreate and set to "none" after a
     * successful send.
     */
    private SharedPreferences prefs;

    // UI
    TextView titleView;
    TextView bodyView;
    TextView bodyNewView;
    CardView cardView;

    /**
     * Gravity flags applied by setContentGravity and sent as the integer text_align field.
     */
    int textAlign = Gravity.CENTER | Gravity.CENTER_VERTICAL;
    /**
     * Body size in sp; setTextSize gives the title this value plus 7 sp, so 16 gives a 23 sp
     * title.
     */
    int textSize = 16;

    Typeface typeface;

    /**
     * Line counts written by layout callbacks: lineCount by enterDesignMode and exitDesignMode,
     * maxLines by the truncation listeners in enterDesignMode.
     */
    int lineCount;
    int maxLines;

    ImageView textureImage;
    FrameLayout frameLayout;
    FrameLayout frameLayoutInner;
    LinearLayout linearLayoutInner;
    TabLayout colorTabs;

    private int mode = 0;

    /**
     * Set true by the first enterDesignMode call and never cleared in this class, so it records
     * that design mode was ever entered; setters test designMode && !inDesignMode to detect that
     * applyBackgroundColor later left it.
     */
    private boolean designMode = false;
    /**
     * True once applyTextBackgroundColor has run, false again after resetBackground; when true,
     * design mode shows the combined text in bodyNewView instead of titleView and bodyView.
     */
    private Boolean hasBackground = false;
    /**
     * "0" means no server template is chosen; applyTemplate stores the template id here, while
     * onCreate, a finished crop and applyBackgroundColor reset it to "0". It is sent as
     * template_id and steers publish's branching.
     */
    private String templateId;
    /**
     * Toggled by toggleAlpha and reset to false by applyTemplate; sent as template_alpha and as
     * the background image alpha field.
     */
    private Boolean templateAlpha;
    /**
     * Message for the progress dialog, set by onOptionsItemSelected before publish so posting and
     * saving show different text.
     */
    private String progressMessage;
    /**
     * Key of the success flag inside the response's post object; its string value is parsed as an
     * int and must equal 1.
     */
    private static String SUCCESS_KEY = "success";

    /**
     * Request code 1 also appears literally in requestStoragePermissions and in
     * onRequestPermissionsResult's case label, so all three must stay equal.
     */
    private final int permissionRequestCode = 1;

    /**
     * True while the preview is in the squared design layout; enterDesignMode sets it and
     * applyBackgroundColor clears it. publish takes the image upload path only while it is true
     * and templateId is "0".
     */
    private boolean inDesignMode = false;

    /**
     * Set by onOptionsItemSelected before publish; the cut dialogs, uploadPostWithImage and its
     * response handler read this field rather than publish's parameter, so both must agree.
     */
    private boolean isDraft = false;

    // Defaults
    private int textColor = Color.BLACK;
    private int backgroundColor = Color.WHITE;
    /**
     * publish treats exactly this value as no text background chosen and skips the purchase check;
     * resetBackground restores it, and any other colour from applyTextBackgroundColor requires the
     * design purchase.
     */
    private int textBackgroundColor = 0xF6F6F6;

    String postTitle;
    String postBody;
    String postCaption;
    String language;
    /**
     * Asset path of the current font, sent as text_font; loadFont falls back to this same path
     * when an asset can't be opened.
     */
    String fontPath = "fonts/Raleway/Raleway-Regular.ttf";

    /**
     * fullBody and truncatedBody both come from enterDesignMode's layout listener: fullBody is the
     * body lines that fit the squared preview, truncatedBody the same lines with the title
     * removed, or "none" when there is no body. publish compares truncatedBody with postBody to
     * decide whether the post would be cut.
     */
    String fullBody;
    String truncatedBody;

    /**
     * Editor from prefs, created in onCreate; the success handlers write "none" to title, body and
     * caption so isNone treats them as empty next time.
     */
    SharedPreferences.Editor prefsEditor;
    /**
     * Last JSON built by sendPost or uploadPostWithImage; sendPost passes it as the request body.
     * A parse failure skips the assignment and leaves the previous value in place.
     */
    JSONObject postJson;

    FirebaseAnalytics analytics;

    private String textureName = "texture_default";
    /**
     * Output of the last successful crop; uploadPostWithImage reads its bytes and showCroppedImage
     * displays it.
     */
    private Uri imageUri;
    private Uri sourceUri;

    private ProgressDialog progressDialog;

    private AdView adView;
    /**
     * True when the helper's no-ads flag is "1", false when it is null or "0"; any other value
     * leaves it null.
     */
    private Boolean adHidden;

    /**
     * Timestamp string made in onCreate, so every send from one activity instance carries the same
     * token.
     */
    private String creationToken;
    /**
     * Delete item from the inflated menu, hidden in onCreateOptionsMenu.
     */
    private MenuItem deleteMenuItem;

    /**
     * Routes picker and cropper results: a successful pick with data starts the crop, and a crop
     * result with data goes to handleCropResult. Any other result whose code is not REQUEST_CROP
     * ends silently. The "Try again" toast is reached only when a successful pick or a crop result
     * carries no Intent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);

        if (requestCode == Crop.REQUEST_PICK && resultCode == RESULT_OK) {
            if (result != null) {
                Uri sourceUri = result.getData();
                startCrop(sourceUri);
                return;
            }
        } else {
            if (requestCode != Crop.REQUEST_CROP) {
                return;
            }
            if (result != null) {
                handleCropResult(resultCode, result);
                return;
            }
        }
        Toast.makeText(this, "Try again",
                Toast.LENGTH_SHORT).show();
    }

    private void startCrop(Uri source) {
        // Every crop writes to the same cache file named cropped, so its URI never changes;
        // showCroppedImage skips Picasso's caches for that reason.
        Uri destination = Uri.fromFile(new File(getCacheDir(), "cropped"));

        sourceUri = source;
        // asSquare fixes a 1:1 crop to match the square preview that enterDesignMode builds; the
        // result comes back through onActivityResult with REQUEST_CROP.
        Crop.of(source, destination).asSquare().start(this);
    }

    private void handleCropResult(int resultCode, Intent result) {
        if (resultCode == RESULT_OK) {
            // imageUri is stored before the network check, so an offline crop still replaces the
            // image that a later upload would send.
            imageUri = Crop.getOutput(result);
            String message;

            if (isNetworkAvailable()) {
                // Reset image view
                textureImage.setImageDrawable(null);
                // Order matters: enterDesignMode squares the frame and sets inDesignMode before
                // the delayed image load, and templateId "0" afterwards makes publish choose the
                // image upload path.
                enterDesignMode();
                showCroppedImage();
                templateId = "0";
            } else {
                message = "No internet connection";
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }
        } else if (resultCode == Crop.RESULT_ERROR) {
            // Crop.RESULT_ERROR is reported with a toast; a cancelled crop matches neither branch
            // and ends silently.
            Toast.makeText(this, "Something went wrong",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adds seven tool pages whose order must match setupTabIcons' indices 0 to 6; the titles are
     * empty because the tabs show only icons.
     */
    private void setupViewPager(ViewPager viewPager) {

        FragmentTabAdapter adapter = new FragmentTabAdapter(getSupportFragmentManager());
        adapter.addFragment(new TemplatePickerFragment(), "");
        adapter.addFragment(new ImageUploadFragment(), "");
        adapter.addFragment(new ImageTemplatesFragment(), "");
        adapter.addFragment(new TextSizeFragment(), "");
        adapter.addFragment(new TextColorFragment(), "");
        adapter.addFragment(new PostFontFragment(), "");
        adapter.addFragment(new TextAlignFragment(), "");

        viewPager.setAdapter(adapter);
        // A limit of 6 keeps all seven pages alive, so fragment state survives switching tabs.
        viewPager.setOffscreenPageLimit(6);
    }

    /**
     * Checks the dynamically-controlled permissions
     *
     * @param context     The calling Context
     * @param permissions One or more permissions
     * @return true if all permissions are granted
     */
    public static boolean hasPermissions(Context context, String... permissions) {

        // A null context, null permissions or an empty permission list all yield true; otherwise
        // the loop stops at the first permission that is not granted.
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Sends the post with the cropped photo as a multipart request; reached from publishWithImage.
     * An IOException from opening or reading uri propagates to that caller after the progress
     * dialog has been shown.
     */
    private void uploadPostWithImage(Uri uri) throws IOException {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(progressMessage);
        progressDialog.show();
     
        // The fixed background colour overwrites the field, so it also stays in effect for any
        // later send from this screen.
        backgroundColor = -2763307;

        // Report event
        Bundle bundle2 = new Bundle();
        // post_created is logged before the request is queued, unlike sendPost, which logs it when
        // a response arrives.
        bundle2.putString(FirebaseAnalytics.Param.SUCCESS, "true");
        analytics.logEvent("post_created", bundle2);

        // Text values pass through escapeHtml4, which turns double quotes into &quot; so they
        // cannot end the JSON string early; numbers, booleans, language and the token are inserted
        // as they are.
        String constructedJSON = "{"
                + "\"post\":{"
                + "\"title\": \"" + org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(postTitle.trim()) + "\","
                + "\"body\": \"" + org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(postBody.trim()) + "\","
                + "\"caption\": \"" + org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(postCaption.trim()) + "\","
                + "\"text_color\": " + String.valueOf(textColor) + ","
                + "\"bg_color\": " + String.valueOf(backgroundColor) + ","
                + "\"text_font\": \"" + org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(fontPath) + "\","
                + "\"text_size\": " + String.valueOf(textSize) + ","
                + "\"text_align\": " + String.valueOf(textAlign) + ","
                + "\"text_bg_color\": " + String.valueOf(textBackgroundColor) + ","
                + "\"draft\": " + String.valueOf(isDraft) + ","
                + "\"template_alpha\": " + templateAlpha + ","
                + "\"language\": " + language + ","
                + "\"creation_token\": " + creationToken + ","
                + "\"background_image_attributes[alpha]\": " + templateAlpha + " }}";

        try {
            postJson = new JSONObject(constructedJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Cancels any queued request tagged SEND_POST, such as one from an earlier sendPost.
        MyApplication.getInstance().cancelPendingRequests("SEND_POST");

        // The whole image is read into memory once, before the request exists, and is captured by
        // getFileParams.
        final byte[] imageBytes = readBytes(getContentResolver().openInputStream(uri));

        String POST_URL = "https://www.posts-api.example/api/v1/posts";
        MultipartRequest multipartRequest = new MultipartRequest(Request.Method.POST, POST_URL,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {

                        // Dismiss the Progress Dialog here
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.setProgress(100);
                            progressDialog.dismiss();
                        }

                        // The body is decoded with the platform default charset and must be JSON
                        // with an error flag; a post object whose success value is "1" counts as
                        // created.
                        String resultResponse = new String(response.data);
                        JSONObject result;
                        try {
                            result = new JSONObject(resultResponse);
                            Log.d(tag, result.toString());
                            boolean error = result.getBoolean("error");
                            if (!error) {
                                JSONObject postMeta = result.getJSONObject("post");
                                int success = Integer.parseInt(postMeta.getString(SUCCESS_KEY));

                                if (success == 1) {

                                    // Writing "none" makes isNone treat title, body and caption as
                                    // empty the next time they are loaded; each commit writes
                                    // synchronously.
                                    prefsEditor.putString("title", "none");
                                    prefsEditor.commit();
                                    prefsEditor.putString("body", "none");
                                    prefsEditor.commit();
                                    prefsEditor.putString("caption", "none");
                                    prefsEditor.commit();

                                    Intent intent;
                                    // Drafts open DraftsActivity; published posts set the helper's
                                    // new-post flag and return to MainFeed with CLEAR_TOP. Both
                                    // paths also finish NewPostActivity if its instance still
                                    // exists.
                                    if (isDraft) {
                                        intent = new Intent(NewPostPublishActivity.this, DraftsActivity.class);
                                        if (NewPostActivity.getInstance() != null)
                                            NewPostActivity.getInstance().finish();
                                        finish();
                                        startActivity(intent);
                                    } else {
                                        // Set flag to refresh
                                        MyApplication.getInstance().getHelper().setNewPostStatus("true");
                                        intent = new Intent(NewPostPublishActivity.this, MainFeed.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        finish();
                                        if (NewPostActivity.getInstance() != null)
                                            NewPostActivity.getInstance().finish();
                                        startActivity(intent);
                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                                }

                            } else {
                                // A server-side error shows the response's message field; if that
                                // key is missing, getString throws a JSONException that is only
                                // printed.
                                Toast.makeText(getApplicationContext(), "" + result.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Dismiss the Progress Dialog here
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.setProgress(100);
                    progressDialog.dismiss();
                }

                Log.d(tag, error.toString());
                String errMessage = "Unknown error";
                NetworkResponse networkResponse = error.networkResponse;

                // Without a response, only timeouts and connection failures get specific text;
                // anything else stays "Unknown error".
                if (networkResponse == null) {
                    if (error.getClass().equals(TimeoutError.class)) {
                        // Show timeout error message
                        errMessage = "Request timeout";
                    } else if (error.getClass().equals(NoConnectionError.class)) {

                        errMessage = "Failed to connect server";
                    }

                } else {

                    // The status code is mapped only when the body parses as JSON; a 404 with an
                    // HTML body, for example, throws at new JSONObject and keeps "Unknown error".
                    String result = new String(networkResponse.data);
                    try {

                        new JSONObject(result);
                        if (networkResponse.statusCode == 404) {
                            errMessage = "Resource not found";
                        } else if (networkResponse.statusCode == 401) {
                            errMessage = "Network Error";
                        } else if (networkResponse.statusCode == 400) {
                            errMessage = "Check your inputs";
                        } else if (networkResponse.statusCode == 500) {
                            errMessage = "Something is went wrong";
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                Log.i("Error", errMessage);
                showToast(errMessage);
                error.printStackTrace();
            }

        }) {
            @Override
            protected Map<String, FilePart> getFileParams() {
                // One file part holds the image bytes, always labelled as JPEG whatever format the
                // picked file had.
                Map<String, FilePart> params = new HashMap<>();

                params.put("post[background_image_attributes[attachment]]", new FilePart("BG_image.jpeg", imageBytes, "image/jpeg"));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                // Both requests authenticate with the signed-in user's token and the helper's API
                // key; getUser() must return a user here.
                HashMap<String, String> headers = new HashMap<>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                // Form fields use bracketed post[...] names; the body sent is truncatedBody, the
                // lines that fit the square preview, not the full postBody.
                Map<String, String> params = new HashMap<>();
                params.put("post[background_image_attributes[alpha]]", String.valueOf(templateAlpha));
                params.put("post[title]", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(postTitle.trim()));
                params.put("post[body]", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(truncatedBody.trim()));
                params.put("post[caption]", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(postCaption.trim()));
                params.put("post[text_color]", String.valueOf(textColor));
                params.put("post[text_bg_color]", String.valueOf(textBackgroundColor));
                params.put("post[bg_color]", String.valueOf(backgroundColor));
                params.put("post[text_size]", String.valueOf(textSize));
                params.put("post[text_font]", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(fontPath));
                params.put("post[text_align]", String.valueOf(textAlign));
                params.put("post[draft]", String.valueOf(isDraft));
                params.put("post[language]", language);
                params.put("post[creation_token]", String.valueOf(creationToken));
                return params;
            }
        };

        // Volley grows the timeout by the multiplier on each retry: 5000 ms, then 15000 ms, then
        // 45000 ms across the first try and two retries.
        multipartRequest.setRetryPolicy(
                new DefaultRetryPolicy(
                        5000,
                        2,
                        2.0f
                )
        );
        // The response is not written to Volley's cache.
        multipartRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(multipartRequest);
    }

    /**
     * Only the exact string "none" counts as absent: "None", an empty string or the "0" default
     * that onCreate uses for a missing preference all count as text. A null text throws
     * NullPointerException.
     */
    private boolean isNone(String text) {
        if (text.toString().equals("none")) {
            return true;
        } else {
            return false;
        }
    }

    private void setupTabIcons() {
        // getTabAt relies on setupWithViewPager having created one tab per page; with fewer than
        // seven pages it would return null here.
        colorTabs.getTabAt(0).setIcon(R.mipmap.ic_texture_white_24dp);
        colorTabs.getTabAt(1).setIcon(R.mipmap.ic_image_white_24dp);
        colorTabs.getTabAt(2).setIcon(R.mipmap.ic_wallpaper_white_24dp);
        colorTabs.getTabAt(3).setIcon(R.mipmap.ic_format_size_white_24dp);
        colorTabs.getTabAt(4).setIcon(R.mipmap.ic_color_lens_white_24dp);
        colorTabs.getTabAt(5).setIcon(R.mipmap.ic_font_download_white_24dp);
        colorTabs.getTabAt(6).setIcon(R.mipmap.ic_format_align_center_white_24dp);
    }

    /**
     * Initial views
     */
    private void bindViews() {
        // Binds the three text views and applies the default font to title and body; bodyNewView
        // gets a typeface only through loadFont. Must run after setContentView.
        titleView = (TextView) findViewById(R.id.title);
        bodyView = (TextView) findViewById(R.id.body);
        bodyNewView = (TextView) findViewById(R.id.body_new);

        typeface = Typeface.createFromAsset(getAssets(), fontPath);
        titleView.setTypeface(typeface);
        bodyView.setTypeface(typeface);
    }

    private boolean isNetworkAvailable() {
        // Reports only whether the device has a connected network, not whether the posts API is
        // reachable.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();
        return isConnected;
    }

    /**
     * Splits a laid-out TextView into its displayed lines using the layout's line ends, so each
     * piece keeps any trailing newline or space; "Hi\nThere" shown on two lines gives "Hi\n" and
     * "There". Returns an empty list when the view has not been laid out yet.
     */
    public List<CharSequence> getLines(TextView textView) {
        List<CharSequence> lines = new ArrayList<CharSequence>();
        Layout layout = textView.getLayout();
        if (layout != null) {
            int linesCount = layout.getLineCount();
            CharSequence text = layout.getText();
            int cursor = 0;
            for (int i = 0; i < linesCount; i++) {
                int newCursor = layout.getLineEnd(i);
                lines.add(text.subSequence(cursor, newCursor));
                cursor = newCursor;
            }
        }
        return lines;
    }

    /**
     * Function used for setting font color
     *
     * @param color Integer that represents color
     */
    public void applyTextColor(int color) {
        // Colours all three text views so the choice survives switching between the separate and
        // combined layouts, and keeps the value for sending.
        titleView.setTextColor(color);
        bodyView.setTextColor(color);
        bodyNewView.setTextColor(color);
        textColor = color;
        Log.d("text_color", String.valueOf(textColor));
    }

    /**
     * Applies design to the post
     *
     * @param color   Integer that represents color
     * @param bgcolor Integer that represents background color
     * @param font    String that represents font name
     * @param tbcolor Integer that represents text background color
     */

    public void applyDesign(int color, int bgcolor, String font, int tbcolor) {
        // The background is applied first because applyBackgroundColor also clears the template,
        // the texture image and design mode; the text settings then apply to that plain layout.
        applyBackgroundColor(bgcolor);
        applyTextColor(color);
        setFontFamily(font);
        applyTextBackgroundColor(tbcolor);
    }

    /**
     * Applies template
     *
     * @param mcolor   Integer that represents color
     * @param mfont    String that represents font name
     * @param murl     String that represents url of the image
     * @param mid      Integer that represents template id
     * @param mtbcolor Integer that represents text background color
     * @param msmooth  1 to render the image through BlurHelper
     */

    public void applyTemplate(int mcolor, String mfont, String murl, int mid, int mtbcolor, int msmooth) {
        // Font, text background and text colour are applied first, then mid is stored as
        // templateId so publish sends template_id, and alpha is reset to opaque. Because
        // applyTextBackgroundColor runs here, a template whose text background differs from the
        // default requires the design purchase on publish.
        setFontFamily(mfont);
        applyTextBackgroundColor(mtbcolor);
        applyTextColor(mcolor);
        templateId = String.valueOf(mid);
        templateAlpha = false;
        textureImage.setAlpha(1.0f);

        String url = murl;
        // With msmooth 1, the bitmap is loaded through a Picasso Target and a rotated,
        // semi-transparent text watermark is tiled over it before it reaches textureImage; a
        // failed load leaves the image view unchanged. Other values load straight into the view
        // with a colour placeholder.
        if (msmooth == 1) {
            final WatermarkText builder2 = new WatermarkText("Inkwell")
                    .setPositionX(0.5)
                    .setPositionY(0.5)
                    .setTextColor(Color.WHITE)
                    .setTextShadow(0.1f, 5f, 5f, Color.RED)
                    .setTextAlpha(150)
                    .setRotation(30.0)
                    .setTextSize(20.0);
            Picasso.get()
                    .load(url)
                    .into(new Target() {
                              @Override
                              public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                  WatermarkBuilder.create(NewPostPublishActivity.this, bitmap)
                                          .loadWatermarkText(builder2)
                                          .setTileMode(true)
                                          .getWatermark()
                                          .setToImageView(textureImage);
                              }

                              @Override
                              public void onPrepareLoad(Drawable placeHolderDrawable) {
                              }

                              @Override
                              public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                              }
                          }
                    );

        } else {
            Picasso.get()
                    .load(url)
                    .placeholder(R.color.placeholder_color)
                    .error(R.color.placeholder_color)
                    .into(textureImage);

        }
    }

    /**
     * Loads font
     *
     * @param context  Instance of this
     * @param fontFile String that represents font name
     */

    public void loadFont(Context context, String fontFile) {
        // Opening and closing the asset only tests that it exists; a missing file falls back to
        // the default Raleway font. fontPath, set by setFontFamily, still holds the requested
        // name, so that name is what gets sent.
        try {
            context.getAssets().open(fontFile).close();
        } catch (IOException e) {
            fontFile = "fonts/Raleway/Raleway-Regular.ttf";
        }
        typeface = Typeface.createFromAsset(context.getAssets(), fontFile);
        titleView.setTypeface(typeface);
        bodyView.setTypeface(typeface);
        bodyNewView.setTypeface(typeface);
    }

    /**
     * Publish functions
     *
     * @param isDraft If it is true its a draft
     */

    public void publish(Boolean isDraft) {
        // Decides how to send. With the default text background, online, after a crop
        // (inDesignMode with templateId "0") and a body that fits, it calls publishWithImage; a
        // body that doesn't fit is confirmed first through showCutDialogWithImage. Otherwise
        // templateId "0" or a fitting body goes to sendPost, and a template with a cut body is
        // confirmed through showCutDialogPost.
        final String status_string_offline = "No internet connection";

        // Only the default text background is free; any other one needs the helper's design
        // purchase flag to be "1".
        if (textBackgroundColor == 0xF6F6F6) {

            if (isNetworkAvailable()) {
                if (inDesignMode && templateId.equals("0")) {
                    // truncatedBody is trimmed because removing the title leaves its newline at
                    // the start; reaching this comparison needs truncatedBody to have been set by
                    // enterDesignMode's layout pass.
                    if (postBody.equals(truncatedBody.trim())) {
                        publishWithImage(isDraft);
                    } else {
                        showCutDialogWithImage();
                    }

                } else if (templateId.equals("0") || postBody.equals(truncatedBody.trim())) {
                    sendPost(isDraft);
                } else {
                    showCutDialogPost();
                }
            } else {
                Toast.makeText(this, status_string_offline, Toast.LENGTH_SHORT).show();
            }
        } else {

            // A missing or "0" purchase flag shows the purchase dialog; a value other than "0" or
            // "1" does nothing.
            if (MyApplication.getInstance().getHelper().getDesignPurchase() == null || MyApplication.getInstance().getHelper().getDesignPurchase().equals("0")) {
                showPurchaseDialog();
            } else if (MyApplication.getInstance().getHelper().getDesignPurchase().equals("1")) {

                if (isNetworkAvailable()) {
                    if (inDesignMode && templateId.equals("0")) {
                        if (postBody.equals(truncatedBody.trim())) {
                            publishWithImage(isDraft);
                        } else {
                            showCutDialogWithImage();
                        }

                    } else if (templateId.equals("0") || postBody.equals(truncatedBody.trim())) {
                        sendPost(isDraft);
                    } else {
                        showCutDialogPost();
                    }
                } else {
                    Toast.makeText(this, status_string_offline, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Function used for setting font family
     */

    public void setFontFamily(String font2) {
        // Stores the path, loads the font into the views, and re-sets the trimmed texts so they
        // are laid out again with the new font. If design mode was entered and later left by
        // applyBackgroundColor, exitDesignMode recomputes the body height.
        fontPath = font2;
        loadFont(this, font2);
        bodyView.setText(bodyView.getText().toString().trim());
        titleView.setText(titleView.getText().toString().trim());
        if (designMode && !inDesignMode) {
            exitDesignMode();
        }
    }

    /**
     * Copies the stream in 1 KB chunks until read returns -1; the result's length equals the
     * number of bytes read.
     */
    public byte[] readBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }

    /**
     * Function used for setting text background color
     *
     * @param color Integer that represents color
     */

    public void applyTextBackgroundColor(int color) {
        // Records the colour and sets hasBackground. In design mode, the text moves into
        // bodyNewView with this colour behind it, the inner layout goes back to the default, and
        // enterDesignMode re-measures. Outside design mode, the colour goes on linearLayoutInner.
        // A title without a body gets textSize + 5 dip, so 21 for the default 16.
        textBackgroundColor = color;
        Log.d("text_bg_color", String.valueOf(textBackgroundColor));
        hasBackground = true;
        if (inDesignMode) {
            linearLayoutInner.setBackgroundColor(0xF6F6F6);
            if (!isNone(postTitle) && isNone(postBody)) {
                bodyNewView.setText(postTitle);
                bodyNewView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize + 5);
            } else if (!isNone(postTitle) && !isNone(postBody)) {
                bodyNewView.setText(postTitle + "\n" + postBody);
            } else if (isNone(postTitle) && !isNone(postBody)) {
                bodyNewView.setText(postBody);
            }
            bodyNewView.setBackgroundColor(color);
            titleView.setVisibility(View.GONE);
            bodyView.setVisibility(View.GONE);
            bodyNewView.setVisibility(View.VISIBLE);
            enterDesignMode();
        } else {
            linearLayoutInner.setBackgroundColor(color);
        }
    }

    /**
     * uploadPostWithImage reads the isDraft field, which onOptionsItemSelected sets before
     * publish; an IOException here is only printed.
     */
    public void publishWithImage(Boolean isDraft) {
        try {
            uploadPostWithImage(imageUri);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void showToast(String message) {
        Toast toast = Toast.makeText(NewPostPublishActivity.this, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Function used for setting background color
     *
     * @param color Integer that represents color
     */

    public void applyBackgroundColor(int color) {
        // Switches to a plain colour background: 8 dp padding, templateId "0", and no texture
        // image, which also drops a cropped photo from the preview while imageUri itself is kept.
        frameLayoutInner.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));
        // Reset the templateId
        templateId = "0";
        backgroundColor = color;
        frameLayoutInner.setBackgroundColor(color);
        textureImage.setImageDrawable(null);
        // In design mode, exitDesignMode runs now and once more after 1000 ms, so its height
        // listener measures again against the layout the first call produced. inDesignMode is
        // cleared at the end either way, which stops publish from taking the image upload path.
        if (inDesignMode) {

            exitDesignMode();
            // Run again after a delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitDesignMode();
                }
            }, 1000);

        } else if (designMode && !inDesignMode) {
            exitDesignMode();
        }
        inDesignMode = false;
    }

    /**
     * Sends the post as a JSON request tagged SEND_POST. With a template, the background colour is
     * forced to a fixed value and postBody is replaced by the fitting lines, and that shortened
     * body stays in the field for later sends.
     */
    public void sendPost(Boolean isDraft) {
        if (!templateId.equals("0")) {
            backgroundColor = -2763307;
            postBody = truncatedBody;
        }

        MyApplication.getInstance().cancelPendingRequests("SEND_POST");

        // Carries the same fields as the multipart upload plus template_id; templateId is inserted
        // as bare digits, so "12" parses as a number.
        String constructedJSON = "{"
                + "\"post\":{"
                + "\"title\": \"" + org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(postTitle.trim()) + "\","
                + "\"body\": \"" + org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(postBody.trim()) + "\","
                + "\"caption\": \"" + org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(postCaption.trim()) + "\","
                + "\"text_color\": " + String.valueOf(textColor) + ","
                + "\"bg_color\": " + String.valueOf(backgroundColor) + ","
                + "\"text_font\": \"" + org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(fontPath) + "\","
                + "\"text_size\": " + String.valueOf(textSize) + ","
                + "\"text_align\": " + String.valueOf(textAlign) + ","
                + "\"text_bg_color\": " + String.valueOf(textBackgroundColor) + ","
                + "\"draft\": " + isDraft + ","
                + "\"template_id\": " + templateId + ","
                + "\"template_alpha\": " + templateAlpha + ","
                + "\"language\": " + language + ","
                + "\"creation_token\": " + creationToken + " }}";

        try {
            postJson = new JSONObject(constructedJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        showProgress();

        // JSON Object request

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, "https://www.posts-api.example/api/v1/posts", postJson,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // post_created is logged for every parsed response, including ones whose
                        // error flag is true.
                        try {
                            // Report event
                            Bundle bundle2 = new Bundle();
                            bundle2.putString(FirebaseAnalytics.Param.SUCCESS, "true");
                            analytics.logEvent("post_created", bundle2);

                            dismissProgress();
                            JSONObject result = response;
                            boolean error = result.getBoolean("error");
                            if (!error) {
                                JSONObject postMeta = result.getJSONObject("post");
                                int success = Integer.parseInt(postMeta.getString(SUCCESS_KEY));

                                if (success == 1) {

                                    prefsEditor.putString("title", "none");
                                    prefsEditor.commit();
                                    prefsEditor.putString("body", "none");
                                    prefsEditor.commit();
                                    prefsEditor.putString("caption", "none");
                                    prefsEditor.commit();

                                    Intent intent;
                                    if (isDraft) {
                                        intent = new Intent(NewPostPublishActivity.this, DraftsActivity.class);
                                        if (NewPostActivity.getInstance() != null)
                                            NewPostActivity.getInstance().finish();
                                        finish();
                                    } else {
                                        // Set flag to refresh
                                        MyApplication.getInstance().getHelper().setNewPostStatus("true");
                                        intent = new Intent(NewPostPublishActivity.this, MainFeed.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        finish();
                                        if (NewPostActivity.getInstance() != null)
                                            NewPostActivity.getInstance().finish();
                                    }
                                    startActivity(intent);
                                } else {
                                    Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                                }

                            } else {
                                Context context = getApplicationContext();
                                // design_feature_error 1 resets the purchase flag to "0", so the
                                // next publish with a text background opens the purchase dialog.
                                // If the key is missing, getInt throws and the catch shows
                                // "Something went wrong" instead of the server message.
                                if (result.getInt("design_feature_error") == 1) {
                                    // Lock design features
                                    MyApplication.getInstance().getHelper().setDesignPurchase("0");
                                    Toast.makeText(context, "" + result.getString("message"), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(context, "" + result.getString("message"), Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (JSONException e) {
                            Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgress();
                // A response body with error true shows its message, while a body that isn't JSON
                // or has error false shows nothing. Without a body, the error's Volley type picks
                // the message.
                if (error != null) {
                    if (error.networkResponse != null) {
                        try {
                            String json = new String(error.networkResponse.data, "utf-8");
                            JSONObject jsonObject = new JSONObject(json);
                            boolean isError = jsonObject.getBoolean("error");
                            if (isError) {
                                Toast.makeText(getApplicationContext(),
                                        "" + jsonObject.getString("message"),
                                        Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException | UnsupportedEncodingException e) {

                        }

                    } else if (error instanceof NetworkError) {
                        showToast("Network issue");
                    } else if (error instanceof ServerError) {
                        showToast("Something went wrong");
                    } else if (error instanceof AuthFailureError) {
                        showToast("Authentication Failure");
                    } else if (error instanceof ParseError) {
                        showToast("Something went wrong");
                    } else if (error instanceof NoConnectionError) {
                        showToast("No internet connection");
                    } else if (error instanceof TimeoutError) {
                        showToast("Timeout");
                    }
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> authHeader = new HashMap<>();
                authHeader.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                authHeader.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return authHeader;
            }

            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                params.put("title", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(postTitle.trim()));
                params.put("body", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(postBody.trim()));
                params.put("caption", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(postCaption));
                params.put("text_color", String.valueOf(textColor));
                params.put("text_bg_color", String.valueOf(textBackgroundColor));
                params.put("bg_color", String.valueOf(backgroundColor));
                params.put("text_align", String.valueOf(textAlign));
                params.put("text_font", String.valueOf(fontPath));
                params.put("language", String.valueOf(language));
                params.put("text_size", String.valueOf(textSize));
                params.put("draft", String.valueOf(isDraft));
                params.put("template_id", String.valueOf(templateId));
                params.put("template_alpha", String.valueOf(templateAlpha));
                params.put("creation_token", String.valueOf(creationToken));
                return params;
            }
        };

        // Timeouts grow 6000 ms, 18000 ms, then 54000 ms across the first try and two retries.
        jsObjRequest.setRetryPolicy(
                new DefaultRetryPolicy(
                        6000,
                        2,
                        2.0f
                )
        );
        jsObjRequest.setShouldCache(false);
        // The SEND_POST tag lets the next sendPost or upload cancel this request while it is still
        // pending.
        MyApplication.getInstance().addToRequestQueue(jsObjRequest, "SEND_POST");
    }

    /**
     * Function used for performing dp to px conversion
     *
     * @param dp Integer that represents dp value
     */

    public int dpToPx(int dp) {
        // Rounds to the nearest pixel: at density 1.5, 8 dp gives 8 × 1.5 + 0.5 = 12.5, truncated
        // to 12; at density 2.75 it gives 22.
        Resources r = getResources();
        float scale = r.getDisplayMetrics().density;
        int px = (int) (dp * scale + 0.5f);
        return px;
    }

    /**
     * Function used for setting content alignment
     *
     * @param align Gravity value used for the alignment
     */

    public void setContentGravity(int align) {
        // Applies one gravity at three levels: the full-size inner frame, the wrapping inner
        // layout placed by that gravity, and the body text. Title and combined views share one new
        // params object with full height. The value is kept for text_align.
        int alignX = align;
        textAlign = align;
        FrameLayout.LayoutParams params;
        params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
        );
        params.gravity = alignX;
        frameLayoutInner.setLayoutParams(params);
        params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
        );
        params.gravity = alignX;
        linearLayoutInner.setLayoutParams(params);
        bodyView.setGravity(alignX);
        LinearLayout.LayoutParams params_new = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT
        );
        params_new.gravity = alignX;
        bodyNewView.setLayoutParams(params_new);
        titleView.setLayoutParams(params_new);

    }

    /**
     * Function used for showing first run guide
     */

    public void showFirstRunDialog() {
        // The flag is set to "true" only by the accept button; closing the dialog any other way
        // leaves it unchanged, so onCreate shows the dialog again next time.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_first_run_design);
        Button accept = (Button) dialog.findViewById(R.id.btnAccept);
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                MyApplication.getInstance().getHelper().setFirstRunDesign("true");
            }
        });
        dialog.show();
    }

    /**
     * Function used for setting post text size
     *
     * @param size Integer that represents text size
     */

    public void setTextSize(int size) {
        // The title uses size + 7 sp and the body uses size sp, while bodyNewView uses dip, which
        // ignores the user's font scale. Design mode is re-entered, or left again, so the height
        // and truncation are measured for the new size.
        textSize = size;
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size + 7);
        bodyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        bodyNewView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        if (inDesignMode) {
            enterDesignMode();
        } else if (designMode && !inDesignMode) {
            exitDesignMode();
        }
    }

    /**
     * Function used for showing purchase dialog
     */

    public void showPurchaseDialog() {
        // Accept opens MartActivity without changing the colour; reject restores the default text
        // background, so the next publish skips the purchase check.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_design_purchase);
        Button accept = (Button) dialog.findViewById(R.id.btnAccept);
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Intent intent = new Intent(NewPostPublishActivity.this, MartActivity.class);
                startActivity(intent);
            }
        });
        Button reject = (Button) dialog.findViewById(R.id.btnReject);
        reject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                resetBackground();
            }
        });
        dialog.show();
    }

    /**
     * Function used for showing dialog image dialog
     */

    public void showCutDialogWithImage() {
        // The dialog is not cancelable, so the user must confirm or decline; accepting uploads the
        // cut body, because the multipart form sends truncatedBody, and declining sends nothing.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_post_cut);
        dialog.setCancelable(false);
        Button accept = (Button) dialog.findViewById(R.id.btnAccept);
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                publishWithImage(isDraft);
            }
        });
        Button reject = (Button) dialog.findViewById(R.id.btnReject);
        reject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Function used for showing cut dialog
     */

    public void showCutDialogPost() {
        // Accepting calls sendPost, which replaces postBody with the fitting lines when a template
        // is set; declining sends nothing.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_post_cut);
        dialog.setCancelable(false);
        Button accept = (Button) dialog.findViewById(R.id.btnAccept);
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                sendPost(isDraft);
            }
        });
        Button reject = (Button) dialog.findViewById(R.id.btnReject);
        reject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Function used for showing progress
     */

    public void showProgress() {

        // Creates a fresh non-cancelable dialog each time and replaces the reference; onPause and
        // dismissProgress close whichever one is current.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(progressMessage);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Function used for dismissing progress
     */

    public void dismissProgress() {
        // The null check lets it run after onPause has cleared the dialog reference.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Function used for resetting background
     */

    public void resetBackground() {
        // Returns to the default text background, clears hasBackground, and shows title and body
        // according to isNone. After design mode, a post with both parts shows them combined in
        // bodyView, so the title view stays hidden.
        textBackgroundColor = 0xF6F6F6;
        hasBackground = false;
        linearLayoutInner.setBackgroundColor(0xF6F6F6);
        if (isNone(postTitle)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
        }
        if (isNone(postBody)) {
            bodyView.setVisibility(View.GONE);
        } else {
            bodyView.setVisibility(View.VISIBLE);
        }
        if (!isNone(postTitle) && !isNone(postBody) && designMode) {
            bodyView.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.GONE);
        }
        bodyNewView.setVisibility(View.GONE);
    }

    /**
     * Setup order matters: views bound in bindViews and below must exist before the saved texts
     * are shown and before the pager is built.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.new_post_publish_activity);

        bindViews();

        initViews();

        setActionBarTitle("Design");

        prefs = getSharedPreferences("SELNEZO", MODE_PRIVATE);

        // The guide appears while the first-run flag is null or "false".
        if (MyApplication.getInstance().getHelper().getFirstRunDesign() == null || MyApplication.getInstance().getHelper().getFirstRunDesign().equals("false")) {
            showFirstRunDialog();
        }

        analytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        analytics.logEvent("design_post", bundle);

        prefsEditor = prefs.edit();
        // Missing keys default to "0", which isNone does not treat as absent, so a missing title
        // would appear as the text 0.
        postTitle = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(prefs.getString("title", "0"));
        postBody = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(prefs.getString("body", "0"));
        postCaption = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(prefs.getString("caption", "0"));
        language = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(prefs.getString("language", "0"));
        // Bind
        cardView = (CardView) findViewById(R.id.card);
        // These views are bound after bindViews, so they are null until this point.
        frameLayoutInner = (FrameLayout) this.findViewById(R.id.frameLayoutInner);
        frameLayout = (FrameLayout) this.findViewById(R.id.frameLayout);
        textureImage = (ImageView) this.findViewById(R.id.textureImage);
        linearLayoutInner = (LinearLayout) this.findViewById(R.id.linearLayoutInner);

        // Default
        templateAlpha = false;
        progressMessage = "Posting";

        if (isNone(postTitle)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(postTitle);
            titleView.setVisibility(View.VISIBLE);
        }
        if (isNone(postBody)) {
            bodyView.setVisibility(View.GONE);
        } else {
            bodyView.setText(postBody);
            bodyView.setVisibility(View.VISIBLE);
        }

        // Load ADS
        MobileAds.initialize(this, getString(R.string.admob_app_id));

        // The ad is always requested; a no-ads flag of "1" only hides the view afterwards.
        adView = (AdView) this.findViewById(R.id.adview);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);

        if (MyApplication.getInstance().getHelper().getNoAds() != null) {
            if (MyApplication.getInstance().getHelper().getNoAds().equals("1")) {

                adHidden = true;
                if (adView != null) {
                    adView.setVisibility(View.GONE);
                }
            } else if (MyApplication.getInstance().getHelper().getNoAds().equals("0")) {
                adHidden = false;
            }
        } else {
            adHidden = false;
        }

        // Reset creation token
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMddHHmmss");
        Date now = new Date();
        // A yyyyMMddHHmmss local timestamp, fixed for this activity instance and sent as
        // creation_token with each attempt.
        creationToken = sdfDate.format(now);

        // Reset measures and params
        FrameLayout.LayoutParams params;
        params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Centers both containers to match the default textAlign.
        params.gravity = Gravity.CENTER;
        frameLayoutInner.setLayoutParams(params);
        params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        linearLayoutInner.setLayoutParams(params);
        templateId = "0";

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        if (viewPager != null) {
            setupViewPager(viewPager);
        }


        colorTabs = (TabLayout) findViewById(R.id.colorTabs);
        // The tabs are created from the pager's pages and then take one icon each from
        // setupTabIcons in page order.
        colorTabs.setupWithViewPager(viewPager);
        setupTabIcons();

        // Match the frame height to the card width once laid out
        frameLayout.post(new Runnable() {
            @Override
            public void run() {
                // Posted so it runs after layout, when cardView has a width; the frame is then at
                // least as tall as the card is wide, so the preview is at least square.
                frameLayout.setMinimumHeight(cardView.getWidth());
                frameLayout.postInvalidate();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.help_menu, menu);
        // Delete is hidden here; send and save are handled in onOptionsItemSelected.
        deleteMenuItem = menu.findItem(R.id.menu_delete);
        // Hide menu delete
        deleteMenuItem.setVisible(false);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels requests tagged with this activity and closes any progress dialog so it does not
        // outlive the window.
        MyApplication.getInstance().getRequestQueue().cancelAll(this);
        dismissProgress();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Send and save differ only in message, analytics and the draft flag; the field is set
        // before publish because the dialogs and the upload read it.
        if (id == R.id.menu_send) {
            // Send menu item
            progressMessage = "Posting...Your post will be shown in the feeds of people who follow you.";

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.MEDIUM, "post");
            analytics.logEvent("engagement", bundle);
            bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.MEDIUM, "post");
            analytics.logEvent("creation", bundle);

            Bundle bundle2 = new Bundle();
            analytics.logEvent("post", bundle2);

            isDraft = false;
            publish(false);
        } else if (id == R.id.menu_save) {
            // Save menu item
            progressMessage = "Saving...";

            // The draft event is logged after publish returns, before any response arrives.
            isDraft = true;
            publish(true);

            Bundle bundle = new Bundle();
            analytics.logEvent("draft", bundle);
        }
        // Every item is reported as handled, including ones matched by neither branch.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the reference lets later response handlers skip the dismiss through their null
        // checks.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Only the first result is checked, which is READ_EXTERNAL_STORAGE in
                // requestStoragePermissions' array; on grant the picker opens at once.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showToast("Permission granted");
                    pickImage();
                } else {
                    showToast("Permission denied");
                }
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
     * Squares the preview for designing over a photo or with a text background, then measures how
     * much of the body fits. Each call adds fresh one-shot layout listeners, so truncatedBody is
     * updated on the next layout pass, not on return.
     */
    public void enterDesignMode() {
        // Reset inner frame padding
        frameLayoutInner.setPadding(0, 0, 0, 0);
        // The frame's height is then set to its current width and the body view gets the same
        // height; before the first layout that width is 0.
        inDesignMode = true;
        designMode = true;

        // Set a square
        frameLayout.getLayoutParams().height = frameLayout.getWidth();
        // Relayout
        frameLayout.requestLayout();
        // Set body max height
        bodyView.setHeight(frameLayout.getWidth());

        // With a text background, title and body are shown together in bodyNewView over
        // textBackgroundColor and the separate views are hidden.
        if (hasBackground) {

            linearLayoutInner.setBackgroundColor(0xF6F6F6);
            if (!isNone(postTitle) && isNone(postBody)) {
                bodyNewView.setText(postTitle);
                bodyNewView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize + 5);
            } else if (!isNone(postTitle) && !isNone(postBody)) {
                bodyNewView.setText(postTitle + "\n" + postBody);
            } else if (isNone(postTitle) && !isNone(postBody)) {
                bodyNewView.setText(postBody);
            }
            bodyNewView.setBackgroundColor(textBackgroundColor);
            titleView.setVisibility(View.GONE);
            bodyView.setVisibility(View.GONE);
            bodyNewView.setVisibility(View.VISIBLE);
        }

        // Show title and body together in the body view
        if (!isNone(postTitle) && !isNone(postBody)) {
            // When both parts exist, bodyView holds "title\nbody", which is why the truncation
            // listener strips the title afterwards; it stays hidden if bodyNewView is showing.
            bodyView.setVisibility(View.VISIBLE);
            bodyView.setText(postTitle + "\n" + postBody);
            titleView.setVisibility(View.GONE);
            if (bodyNewView.getVisibility() == View.VISIBLE) {
                bodyView.setVisibility(View.GONE);
            }
        }
        if (isNone(postBody)) {
            // A body of "none" equals this value, so publish counts such a post as fitting.
            truncatedBody = "none";
        } else {
            bodyView.setVisibility(View.VISIBLE);

            bodyView.post(new Runnable() {
                @Override
                public void run() {
                    lineCount = bodyView.getLineCount();
                }
            });
            /*
            * Truncate body text
            *
            * */
            bodyView.setEllipsize(TextUtils.TruncateAt.END);
            bodyView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // maxLines is the number of whole lines that fit, minus one when
                            // positive: a 1080 px body with 60 px lines gives 18, so 17 lines are
                            // kept. Those lines become fullBody, and truncatedBody drops the first
                            // literal match of the title. For example, title "Hi" and body "A long
                            // text" on two lines give "Hi\n" + "A long text", then "\nA long
                            // text", which trims to postBody, so nothing is cut.
                            maxLines = bodyView.getHeight() / bodyView.getLineHeight();
                            if (maxLines > 0) {
                                maxLines = maxLines - 1;
                            }
                            // Set text view maxLine
                            bodyView.setMaxLines(maxLines);
                            List<CharSequence> lTexts = getLines(bodyView);
                            // Collect the visible lines
                            truncatedBody = "";
                            for (int i = 0; i < maxLines; i++) {
                                if (lTexts.size() > i) {
                                    truncatedBody = truncatedBody + lTexts.get(i).toString();
                                }
                            }
                            fullBody = truncatedBody;
                            // Remove title from truncatedBody; a "none" title is no text to remove
                            if (!isNone(postTitle)) truncatedBody = truncatedBody.replaceFirst(Pattern.quote(postTitle), "");
                            if (bodyNewView.getVisibility() == View.VISIBLE) {
                                bodyView.setVisibility(View.GONE);
                            }
                            // Clean up
                            bodyView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
            );
            // bodyNewView's line cap comes from bodyView's height, which holds the square size set
            // above.
            if (hasBackground) {
                bodyNewView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                maxLines = bodyView.getHeight() / bodyView.getLineHeight();
                                if (maxLines > 0) {
                                    maxLines = maxLines - 1;
                                }
                                // Set text view maxLine
                                bodyNewView.setMaxLines(maxLines);
                                // Clean up
                                bodyNewView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                        }
                );
            }
        }
    }

    /**
     * Undoes the squared layout: both frames fill their parents again and the body wraps its
     * content, showing the full combined text rather than the truncated lines. With a text
     * background, the separate views return and the colour moves back to linearLayoutInner.
     */
    public void exitDesignMode() {
        // Reset measures and params
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        frameLayout.setLayoutParams(params);
        // Relayout
        frameLayout.requestLayout();
        params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );

        frameLayoutInner.setLayoutParams(params);
        // Relayout
        frameLayoutInner.requestLayout();
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        bodyView.setLayoutParams(params2);
        // Bring back the truncated body
        if (!isNone(postTitle) && !isNone(postBody)) {
            // Both parts are shown combined in bodyView, as in enterDesignMode.
            bodyView.setText(postTitle + "\n" + postBody);
            titleView.setVisibility(View.GONE);
        }
        if (hasBackground) {
            if (isNone(postTitle)) {
                titleView.setVisibility(View.GONE);
            } else {
                titleView.setVisibility(View.VISIBLE);
            }
            if (isNone(postBody)) {
                bodyView.setVisibility(View.GONE);
            } else {
                bodyView.setVisibility(View.VISIBLE);
            }
            if (!isNone(postTitle) && !isNone(postBody) && designMode) {
                bodyView.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.GONE);
            }
            bodyNewView.setVisibility(View.GONE);
            linearLayoutInner.setBackgroundColor(textBackgroundColor);
        }

        // Set the previous height of body
        if (!isNone(postBody)) {

            // The one-shot listener sets the body height from its line count, so 5 lines of 60 px
            // give 300 px, replacing the square height from enterDesignMode.
            bodyView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            lineCount = bodyView.getLineCount();
                            bodyView.setHeight(lineCount * bodyView.getLineHeight());
                            // Clean up
                            bodyView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
            );
        }
    }

    /**
     * templateAlpha and the image's opacity change together, so the preview matches the alpha that
     * is sent.
     */
    public void toggleAlpha() {
        if (templateAlpha) {
            templateAlpha = false;
            textureImage.setAlpha(1f);
        } else {
            templateAlpha = true;
            textureImage.setAlpha(0.68f);
        }
    }

    /**
     * Uses native image picker
     */

    public void pickImage() {

        // Opens the system picker; the result returns to onActivityResult with REQUEST_PICK.
        Crop.pickImage(this);
    }

    /**
     * Shows cropped picture with some delays
     */

    public void showCroppedImage() {
        // The fixed colour sits behind the photo while it loads. The load runs after 1000 ms, and
        // fit() sizes the image to textureImage's measured bounds, center-cropped. Memory and
        // network caches are skipped because every crop reuses the same cropped file URI.
        frameLayoutInner.setBackgroundColor(-2763307);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Picasso.get()
                        .load(imageUri)
                        .placeholder(R.color.placeholder_color)
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .networkPolicy(NetworkPolicy.NO_CACHE)
                        .error(R.color.placeholder_color)
                        .fit()
                        .centerCrop()
                        .into(textureImage);
            }
        }, 1000);
    }

    /**
     * Asks for both storage permissions with request code 1 only when one of them is missing;
     * otherwise opens the picker directly.
     */
    public void requestStoragePermissions() {
        String permissions[] = {android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (!hasPermissions(this, permissions)) {
            ActivityCompat.requestPermissions(this,
                    permissions,
                    1);
        } else {
            // Permission has already been granted
            pickImage();
        }
    }
}
