/*
 * Lets the user style stored title and body text on a square card and submit it as a challenge
 * entry through an authenticated JSON POST. Public setters change text size, colour, font,
 * alignment and backgrounds, then rebuild the preview with expandPreview or collapsePreview.
 * Shared flags (previewMode, previewActive, hasCustomBackground) decide which text views are
 * visible and how the frame is sized. A background image is picked, cropped square and loaded one
 * second later. The banner ad's callbacks also start that load. Sending goes publishEntry, then
 * submitEntry, then the Volley response, which resets the stored text and opens the next screen.
 */
package io.mi.ra.kee.ui.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import com.google.android.material.tabs.TabLayout;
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
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.soundcloud.android.crop.Crop;
import com.squareup.picasso.Picasso;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.adapter.FragmentTabAdapter;
import io.mi.ra.kee.ui.app.MyApplication;
import io.selnezo.ui.fragment.FontTypeFragment;
import io.selnezo.ui.fragment.TextAlignFragment2;
import io.selnezo.ui.fragment.TextColorFragment2;
import io.selnezo.ui.fragment.TextSizeFragment2;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NewEntryPublishActivity extends ToolbarActivity {

    private MenuItem menuDelete, menuSave;
    String title, body, caption, language, challengeId, backgroundImageUrl;
    /**
     * Constructor defaults are replaced in onCreate by the intent's values. A textBgColor equal to
     * 0xF6F6F6 means no custom text background; publishEntry, onCreate and resetTextBackground all
     * use that value as the marker.
     */
    private int textColor, bgColor, textBgColor;
    /**
     * Base size for the body. The title is drawn 7 units larger, and a title shown alone on a
     * custom text background is drawn 5 units larger.
     */
    int textAlign = Gravity.CENTER, textSize = 16;
    private String logTag = NewEntryPublishActivity.class.getSimpleName();
    private Uri sourceUri;
    private Uri croppedUri;
    private JSONObject requestJson;
    Typeface typeface;
    String fontPath;
    TextView titleView, bodyView, bodyNewView;
    CardView cardView;
    SharedPreferences prefs;
    private ProgressDialog progressDialog;
    SharedPreferences.Editor prefsEditor;
    private Boolean adsDisabled;
    FrameLayout frameLayoutInner, frameLayout;
    LinearLayout linearLayoutInner;
    ImageView textureImage;
    /**
     * bodyMaxLines is measured in the expanded preview's layout listeners and caps how many lines
     * bodyView and bodyNewView show. It also bounds how many lines go into previewText.
     */
    int bodyLineCount, bodyMaxLines;
    /**
     * previewText holds the body lines that fit in the expanded square, with the title removed. It
     * is "none" when there is no body. submitEntry sends it as the body when a background image is
     * set.
     */
    private String previewText, fullPreviewText;
    TabLayout tabLayout;
    //set defaults
    private int state = 0;
    String textureName;
    private String postingMessage;
    private boolean pendingAd = false;
    /**
     * previewActive becomes true on the first expandPreview and is never cleared. previewMode is
     * true while the frame is expanded and goes false only in setBgColor.
     */
    private boolean previewActive = false;
    private AdView adView;
    /**
     * Set by setTextBgColor and cleared by resetTextBackground. When true, the expanded preview
     * draws the text in bodyNewView on the chosen colour instead of in titleView and bodyView.
     */
    private Boolean hasCustomBackground = false;
    private final int defaultMode = 1;
    private boolean previewMode = false, sendInProgress= false;
    private static String SUCCESS_KEY = "success";
    /**
     * creationToken is a 14-digit local timestamp (yyyyMMddHHmmss) made once in onCreate, so every
     * send from one screen instance carries the same value. templateId comes from the intent and
     * becomes "0" once a picked image or plain colour background is used.
     */
    private String creationToken, templateId;
    private Boolean templateAlpha;
    private FirebaseAnalytics analytics;

    /**
     * These colour, font and texture values only last until onCreate overwrites the colours and
     * font path from the intent.
     */
    public NewEntryPublishActivity() {
        textColor = Color.BLACK;
        bgColor = Color.WHITE;
        textBgColor = 0xF6F6F6;
        fontPath = "fonts/Raleway/Raleway-Regular.ttf";
        textureName = "texture_default";
    }

    /**
     * Three cases. A picked image with data goes on to cropping, and a crop result with data goes
     * to handleCropResult; both return early. A pick that isn't RESULT_OK, or any other request
     * code, returns silently through the final else. Only a missing result Intent falls through to
     * the "Try again" toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);

        // 9162: image picked, 6709: crop finished
        if (requestCode == 9162 && resultCode == RESULT_OK) {
            if (result != null) {
                startCrop(result.getData());
                return;
            }
        } else if(requestCode == 6709) {
            if (result != null) {
                handleCropResult(resultCode, result);
                return;
            }
        } else {
            return;
        }

        Toast.makeText(NewEntryPublishActivity.this, "Try again", Toast.LENGTH_SHORT).show();

    }

    /**
     * A successful crop makes the cropped file the background and expands the preview. Any other
     * result code besides 404 is ignored without a message.
     */
    private void handleCropResult(int resultCode, Intent result) {

        if(resultCode == RESULT_OK) {

            // The cropped image becomes the background that the preview loads after the
            // one-second delay in delayedRefresh.
            croppedUri = Crop.getOutput(result);
            backgroundImageUrl = croppedUri.toString();

            // With no connection, backgroundImageUrl has already been switched to the cropped
            // file, but the preview and templateId stay unchanged.
            if (isNetworkAvailable()) {
                textureImage.setImageDrawable(null);
                expandPreview();
                delayedRefresh();
                templateId = "0";
            } else {
                Toast.makeText(this, "No internet connection", Toast.LENGTH_SHORT).show();

            }

        } else if(resultCode == 404) {

            Toast.makeText(this, "Something went wrong", Toast.LENGTH_SHORT).show();

        }

    }

    private void startCrop(Uri uri) {

        // The crop output always goes to the same cache file, so each crop overwrites the last
        // one. asSquare matches the square shape of the expanded preview.
        Uri outputUri = Uri.fromFile(new File(getCacheDir(), "cropped"));
        sourceUri = uri;
        Crop.of(uri, outputUri).asSquare().start(this);

    }

    /**
     * The page order here has to match the indexes 0 to 3 used by setTabIcons, or the icons land
     * on the wrong tabs.
     */
    private void setupPager(ViewPager viewPager) {

        FragmentTabAdapter adapter = new FragmentTabAdapter(getSupportFragmentManager());
        adapter.addFragment(new TextSizeFragment2(), "");
        adapter.addFragment(new TextColorFragment2(), "");
        adapter.addFragment(new FontTypeFragment(), "");
        adapter.addFragment(new TextAlignFragment2(), "");
        viewPager.setAdapter(adapter);
        viewPager.setOffscreenPageLimit(6);

    }

    /**
     * Compares against the literal "none", the marker stored in preferences for an absent title or
     * body. A null value throws here.
     */
    private boolean isNoneValue(String value) {
        return value.toString().equals("none");
    }

    /**
     * Called from the banner ad's callbacks. With a background URL it shows a blocking dialog and,
     * one second later, loads the image and dismisses the dialog. With an empty URL it reapplies
     * the plain background colour instead, which also leaves preview mode.
     */
    private void continueAfterAd() {

        if (!backgroundImageUrl.isEmpty() && !backgroundImageUrl.equals("")) {
            pendingAd = true;

            showProgress("Please wait...");
            delayedRefresh();
        } else {
            setBgColor(bgColor);
        }

    }

    /**
     * getTabAt only returns tabs after setupWithViewPager has created them from the adapter's four
     * pages, so this must run after that call.
     */
    private void setTabIcons() {
        tabLayout.getTabAt(0).setIcon(R.mipmap.ic_format_size_white_24dp);
        tabLayout.getTabAt(1).setIcon(R.mipmap.ic_color_lens_white_24dp);
        tabLayout.getTabAt(2).setIcon(R.mipmap.ic_font_download_white_24dp);
        tabLayout.getTabAt(3).setIcon(R.mipmap.ic_format_align_center_white_24dp);
    }

    /**
     * Runs before onCreate reads the intent, so the font used here is the constructor default.
     * onCreate later applies the intent's font path.
     */
    private void bindViews() {

        titleView = (TextView) findViewById(R.id.title);
        bodyView = (TextView) findViewById(R.id.body);
        bodyNewView = (TextView) findViewById(R.id.body_new);

        typeface = Typeface.createFromAsset(getAssets(), fontPath);

        titleView.setTypeface(typeface);
        bodyView.setTypeface(typeface);

    }

    /**
     * Only tells whether a connected active network exists; it does not check that the server can
     * be reached.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Slices the laid-out text at each getLineEnd, so every piece keeps its trailing space or
     * newline. Example: "ab cd" wrapped after "ab " gives "ab " and "cd", and joining the pieces
     * rebuilds the text. Before layout, getLayout is null and the list is empty.
     */
    public List<CharSequence> getTextLines(TextView textView) {
        List<CharSequence> lines = new ArrayList<>();
        Layout layout = textView.getLayout();
        if (layout != null) {
            int lineCount = layout.getLineCount();
            CharSequence text = layout.getText();
            int startIndex = 0;
            for (int i = 0; i < lineCount; i++) {
                int endIndex = layout.getLineEnd(i);
                CharSequence line = text.subSequence(startIndex, endIndex);
                lines.add(line);
                startIndex = endIndex;
            }
        }
        return lines;
    }

    /**
     * Applies one colour to all three text views and stores it as the text_color that submitEntry
     * sends.
     */
    public void setTextColors(int id) {

        titleView.setTextColor(id);
        bodyView.setTextColor(id);
        bodyNewView.setTextColor(id);
        this.textColor = id;
        Log.d("text_color", String.valueOf(textColor));

    }

    /**
     * Opening and closing the asset checks that it exists; a missing file falls back to Raleway
     * Regular. The typeface is then applied to all three text views.
     */
    public void loadFont(Context context, String fontName) {

        try {
            context.getAssets().open(fontName).close();
        } catch (IOException e) {
            fontName = "fonts/Raleway/Raleway-Regular.ttf";
        }

        typeface = Typeface.createFromAsset(context.getAssets(), fontName);

        titleView.setTypeface(typeface);
        bodyView.setTypeface(typeface);
        bodyNewView.setTypeface(typeface);

    }

    /**
     * A custom text background needs the design purchase flag "1". A null or "0" flag opens the
     * purchase dialog, and any other value does nothing. With the default background, only a
     * connection is required.
     */
    public void publishEntry(Boolean isDraft) {

        if (textBgColor != 0xF6F6F6) {

            if (MyApplication.getInstance().getHelper().getDesignPurchase() == null || MyApplication.getInstance().getHelper().getDesignPurchase().equals("0")) {

                showDesignPurchaseDialog();

            } else if (MyApplication.getInstance().getHelper().getDesignPurchase().equals("1")) {

                if (isNetworkAvailable()) {
                    submitEntry(isDraft);
                } else {
                    Toast.makeText(NewEntryPublishActivity.this, "No internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        } else if (isNetworkAvailable()) {
            submitEntry(isDraft);
        } else {
            Toast.makeText(NewEntryPublishActivity.this, "No internet connection", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Makes a new non-cancelable dialog on each call and keeps only the latest in progressDialog.
     * dismissProgress and onPause close it.
     */
    public void showProgress(String message) {

        progressDialog = new ProgressDialog(this);

        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();

    }

    /**
     * Outside preview mode only the inner container takes the colour. In preview mode the text
     * moves to bodyNewView on the colour: a title alone is drawn at textSize + 5 dip (16 gives
     * 21), and a title with a body is joined with a newline.
     */
    public void setTextBgColor(int id) {

        textBgColor = id;
        hasCustomBackground = true;

        String textString;

        if (previewMode) {

            linearLayoutInner.setBackgroundColor(0xF6F6F6);

            if (!isNoneValue(title) && isNoneValue(body)) {
                bodyNewView.setText(title);
                bodyNewView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize + 5);
            } else if (!isNoneValue(title) && !isNoneValue(body)) {

                textString = title + "\n" + body;
                bodyNewView.setText(textString);

            } else if (isNoneValue(title) && !isNoneValue(body)) {

                textString = body;
                bodyNewView.setText(textString);
            }

            bodyNewView.setBackgroundColor(id);

            titleView.setVisibility(View.GONE);
            bodyView.setVisibility(View.GONE);
            bodyNewView.setVisibility(View.VISIBLE);

            expandPreview();

        } else {

            linearLayoutInner.setBackgroundColor(id);
        }

    }

    /**
     * With a background image set, bgColor is forced to a fixed value and body becomes
     * previewText, so only the text that fitted the square preview is sent. Otherwise templateId
     * is sent as "0".
     */
    public void submitEntry(Boolean isDraft) {

        if (backgroundImageUrl.isEmpty() && backgroundImageUrl.equals("")) {

            templateId = "0";
        } else {

            bgColor = -2763307;
            body = previewText;
        }

        // Volley skips delivery for a cancelled request. Cancelling anything still queued under
        // "SEND_POST" means only the newest submission's response is handled.
        MyApplication.getInstance().cancelPendingRequests("SEND_POST");

        try {
            // Title, body and caption are trimmed and HTML-escaped before being put in the JSON
            // text. If the assembled text is not valid JSON, the constructor throws and the method
            // stops with a toast before any dialog or request.
            requestJson = new JSONObject("{\"post\":{\"title\": \"" + StringEscapeUtils.escapeHtml4(title.trim()) +
                    "\"," + "\"body\": \"" + StringEscapeUtils.escapeHtml4(body.trim()) +
                    "\"," + "\"caption\": \"" + StringEscapeUtils.escapeHtml4(caption.trim()) +
                    "\"," + "\"text_color\": " + String.valueOf(textColor) +
                    "," + "\"bg_color\": " + String.valueOf(bgColor) +
                    "," + "\"text_font\": \"" + StringEscapeUtils.escapeHtml4(fontPath) +
                    "\"," + "\"text_size\": " + String.valueOf(textSize) +
                    "," + "\"text_align\": " + String.valueOf(textAlign) +
                    "," + "\"text_bg_color\": " + String.valueOf(textBgColor) +
                    "," + "\"draft\": " + isDraft +
                    "," + "\"template_id\": " + String.valueOf(templateId) +
                    "," + "\"template_alpha\": " + templateAlpha +
                    "," + "\"language\": " + String.valueOf(language) +
                    "," + "\"challenge_id\": " + String.valueOf(challengeId) +
                    "," + "\"creation_token\": " + String.valueOf(creationToken) +
                    " }}");

        } catch (JSONException e) {
            e.printStackTrace();
            showToast("Something went wrong");
            return;
        }

        showProgress("Submitting Entry...");

        JsonObjectRequest sendPostRequest = new JsonObjectRequest(Request.Method.POST, "https://www.writing-community.example/api/v1/posts", requestJson, new Response.Listener<JSONObject>() {

            // The analytics event is logged as soon as any response arrives, before the error flag
            // in the body is checked.
            @Override
            public void onResponse(JSONObject response) {

                try {

                    //analytics

                    Bundle params = new Bundle();
                    params.putString("success", "true");
                    analytics.logEvent("post_created", params);

                    dismissProgress();

                    // Success needs both error to be false and post.success to parse as 1. A
                    // missing key or non-numeric value throws JSONException and shows the generic
                    // toast.
                    if (!response.getBoolean("error")) {

                        JSONObject dataJson = response.getJSONObject("post");

                        if (Integer.parseInt(dataJson.getString(SUCCESS_KEY)) == 1) {

                            // Setting the stored title, body and caption to "none" marks them as
                            // empty for the next screen that reads these preferences.
                            prefsEditor.putString("title", "none");
                            prefsEditor.commit();
                            prefsEditor.putString("body", "none");
                            prefsEditor.commit();
                            prefsEditor.putString("caption", "none");
                            prefsEditor.commit();

                            Intent goToNextActivity;
                            // A draft opens DraftsActivity. A post sets the new-post status to
                            // "true" and opens MainFeed. Both paths finish this screen and any
                            // live NewPostActivity.
                            if (isDraft) {
                                goToNextActivity = new Intent(NewEntryPublishActivity.this, DraftsActivity.class);
                                if (NewPostActivity.getInstance() != null) {

                                    NewPostActivity.getInstance().finish();
                                }
                                finish();
                            } else {
                                MyApplication.getInstance().getHelper().setNewPostStatus("true");
                                goToNextActivity = new Intent(NewEntryPublishActivity.this, MainFeed.class);
                                finish();
                                if (NewPostActivity.getInstance() != null) {

                                    NewPostActivity.getInstance().finish();
                                }
                            }

                            NewEntryPublishActivity.this.startActivity(goToNextActivity);
                        } else {

                            Toast.makeText(getApplicationContext(),
                                    "Something went wrong", Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        // If the server rejects the design feature, the purchase flag is reset to
                        // "0". The next publishEntry with a custom text background then shows the
                        // purchase dialog instead of sending.
                        if (response.getInt("design_feature_error") == 1) {

                            MyApplication.getInstance().getHelper().setDesignPurchase("0");
                            Toast.makeText(getApplicationContext(), "" + response.getString("message"), Toast.LENGTH_SHORT).show();

                        } else {
                            Toast.makeText(getApplicationContext(), "" + response.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(),
                            "Something went wrong", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            // When the error carries an HTTP body, it is parsed as JSON and its message is shown
            // only if error is true; parse failures are ignored. Without a body, the Volley error
            // class picks the message. Unknown classes return without a toast.
            @Override
            public void onErrorResponse(VolleyError error) {
                {
                    dismissProgress();
                }
                if (error != null) {

                    if (error.networkResponse != null) {
                        String body;
                        //get response body and parse with appropriate encoding
                        try {
                            body = new String(error.networkResponse.data, "utf-8");

                            JSONObject response = new JSONObject(body);
                            if (response.getBoolean("error")) {
                                Toast.makeText(getApplicationContext(), "" + response.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException | UnsupportedEncodingException e) {
                        }
                    } else {

                        String errorMessage;

                        if (error instanceof NetworkError) {
                            errorMessage = "Network issue";
                        } else if (error instanceof ServerError) {
                            errorMessage = "Something went wrong";
                        } else if (error instanceof AuthFailureError) {
                            errorMessage = "Authentication Failure";
                        } else if (error instanceof ParseError) {
                            errorMessage = "Something went wrong";
                        } else if (error instanceof NoConnectionError) {
                            errorMessage = "No internet connection";
                        } else if (error instanceof TimeoutError) {
                            errorMessage = "Timeout";
                        } else {
                            return;
                        }

                        showToast(errorMessage);
                    }

                }
            }
        }) {

            // Every attempt, including retries, reads the auth token and API value again from the
            // helper. getUser() must not be null here.
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("title", StringEscapeUtils.escapeHtml4(title.trim()));
                params.put("body", StringEscapeUtils.escapeHtml4(body.trim()));
                params.put("caption", StringEscapeUtils.escapeHtml4(caption));
                params.put("text_color", String.valueOf(textColor));
                params.put("text_bg_color", String.valueOf(textBgColor));
                params.put("bg_color", String.valueOf(bgColor));
                params.put("text_align", String.valueOf(textAlign));
                params.put("challenge_id", String.valueOf(challengeId));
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

        // In Volley's DefaultRetryPolicy each retry adds timeout times multiplier to the timeout.
        // With 6000 ms, 2 retries and multiplier 2, the attempts wait 6000, 18000 and 54000 ms.
        int socketTimeout = 6000;
        RetryPolicy retryPolicy = new DefaultRetryPolicy(socketTimeout,
                2, 2);

        sendPostRequest.setRetryPolicy(retryPolicy);
        sendPostRequest.setShouldCache(false);

        // Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(sendPostRequest, "SEND_POST");
    }

    /**
     * The path is stored before loadFont checks it. If the asset is missing, the views show
     * Raleway, but fontPath keeps the requested name. Trimming the text affects only the views,
     * not the title and body fields.
     */
    public void setFontType(String fontPath) {

        this.fontPath = fontPath;
        loadFont(this, fontPath);
        bodyView.setText(bodyView.getText().toString().trim());
        titleView.setText(titleView.getText().toString().trim());

        if (previewActive && !previewMode) {
            collapsePreview();
        }

    }

    /**
     * Restores the 8 dp padding that expandPreview removes and clears any background image, then
     * leaves preview mode. In preview mode the collapse runs once now and again after one second.
     */
    public void setBgColor(int id) {

        int px = dpToPx(8);

        frameLayoutInner.setPadding(px, px, px, px);

        bgColor = id;
        frameLayoutInner.setBackgroundColor(id);

        textureImage.setImageDrawable(null);

        if (previewMode) {
            collapsePreview();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    collapsePreview();

                }
            }, 1000);
        } else if (previewActive && !previewMode) {

            collapsePreview();
        }

        previewMode = false;

    }

    /**
     * Rounds to the nearest pixel. Example: 8 dp at density 2.75 gives 22.0 + 0.5, which truncates
     * to 22.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int px = (int) (dp * displayMetrics.density + 0.5f);
        return px;
    }

    public void showToast(String message) {
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * The gravity goes to both containers, to bodyView's text and to the layout of titleView and
     * bodyNewView. The last two share one LayoutParams object. The stored value is sent as
     * text_align.
     */
    public void setAlignment(int alignment) {
        textAlign = alignment;

        //frameLayoutInner

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = alignment;
        frameLayoutInner.setLayoutParams(params);

        //linearlayoutInner

        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params2.gravity = alignment;
        linearLayoutInner.setLayoutParams(params2);

        //bodyView

        bodyView.setGravity(alignment);

        //set newbody and titleview attributes

        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params3.gravity = alignment;
        bodyNewView.setLayoutParams(params3);

        titleView.setLayoutParams(params3);

    }

    /**
     * Accept opens the purchase screen and leaves the custom text background as it is. Reject
     * resets it to the default, so the next publishEntry can send without a purchase.
     */
    public void showDesignPurchaseDialog() {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_design_purchase);

        Button btnAccept = (Button) dialog.findViewById(R.id.btnAccept);
        Button btnReject = (Button) dialog.findViewById(R.id.btnReject);

        btnAccept.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();
                Intent goToPurchase = new Intent(NewEntryPublishActivity.this, MartActivity.class);
                startActivity(goToPurchase);

            }
        });

        btnReject.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();
                resetTextBackground();

            }
        });

        dialog.show();

    }

    /**
     * Example: size 16 gives a 23 sp title, 16 sp body and 16 dip bodyNewView. An expanded preview
     * is rebuilt so the line limits are measured again; a collapsed one is resized to its new line
     * count.
     */
    public void setTextSizes(int size) {
        textSize = size;
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size + 7);
        bodyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        bodyNewView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);

        if (previewMode) {
            expandPreview();
        } else if (previewActive && !previewMode) {
            collapsePreview();
        }

    }

    public void dismissProgress() {

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Reverts to the default marker colour and the plain title/body views. When both texts exist
     * and the preview has been expanded, bodyView already holds title and body joined, so the
     * separate title stays hidden.
     */
    public void resetTextBackground() {

        textBgColor = 0xF6F6F6;
        hasCustomBackground = false;

        linearLayoutInner.setBackgroundColor(0xF6F6F6);
        if (isNoneValue(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
        }

        if (isNoneValue(body)) {
            bodyView.setVisibility(View.GONE);
        } else {
            bodyView.setVisibility(View.VISIBLE);
        }

        if (!isNoneValue(title) && !isNoneValue(body)) {
            if (previewActive) {
                bodyView.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.GONE);
            }
        }

        bodyNewView.setVisibility(View.GONE);

    }

    /**
     * Turns the frame into a square as wide as it is and fits the text into it. Line limits and
     * previewText are worked out in layout listeners, so they are ready only after the next layout
     * pass, not when this method returns.
     */
    public void expandPreview() {

        frameLayoutInner.setPadding(0, 0, 0, 0);

        previewMode = true;
        previewActive = true;

        // Uses the current width, so the frame must already be laid out. A zero width gives a
        // zero-height frame.
        frameLayout.getLayoutParams().height = frameLayout.getWidth();
        frameLayout.requestLayout();

        bodyView.setHeight(frameLayout.getWidth());

        if (hasCustomBackground) {
            linearLayoutInner.setBackgroundColor(0xF6F6F6);

            if (!isNoneValue(title) && isNoneValue(body)) {
                bodyNewView.setText(title);
                bodyNewView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize + 5);
            } else if (!isNoneValue(title) && !isNoneValue(body)) {

                String textString = title + "\n" + body;
                bodyNewView.setText(textString);

            } else if (isNoneValue(title) && !isNoneValue(body)) {

                String textString = body;
                bodyNewView.setText(textString);
            }

            bodyNewView.setBackgroundColor(textBgColor);

            titleView.setVisibility(View.GONE);
            bodyView.setVisibility(View.GONE);
            bodyNewView.setVisibility(View.VISIBLE);

        }

        // Title and body are shown together in bodyView. If bodyNewView is already showing the
        // custom background, bodyView is hidden again.
        if (!isNoneValue(title) && !isNoneValue(body)) {

            bodyView.setVisibility(View.VISIBLE);
            bodyView.setText(title + "\n" + body);
            titleView.setVisibility(View.GONE);

            if (bodyNewView.getVisibility() == View.VISIBLE) {
                bodyView.setVisibility(View.GONE);
            }

        }

        if (!isNoneValue(body)) {
            bodyView.setVisibility(View.VISIBLE);

            bodyView.post(new Runnable() {
                @Override
                public void run() {

                    bodyLineCount = bodyView.getLineCount();

                }
            });

            bodyView.setEllipsize(TextUtils.TruncateAt.END);

            // One-time listener, removed at its end. It measures how many lines fit, caps
            // bodyView, and builds previewText from the lines shown.
            bodyView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {

                            // Integer division less one line of margin. Example: height 1080 px
                            // and line height 60 px give 18, then 17 lines. A height below one
                            // line gives 0, which stays 0 and leaves previewText empty.
                            bodyMaxLines = bodyView.getHeight() / bodyView.getLineHeight();

                            if (bodyMaxLines > 0) {
                                bodyMaxLines = bodyMaxLines - 1;
                            }
                            bodyView.setMaxLines(bodyMaxLines);

                            List<CharSequence> lines = getTextLines(bodyView); // method used to get text lines.

                            previewText = "";

                            // Joining whole layout lines keeps their own spaces and newlines, so
                            // previewText matches what the capped view shows.
                            for (int i = 0; i < bodyMaxLines; i++) {
                                if (lines.size() > i) {
                                    previewText += lines.get(i).toString() ;
                                }

                            }

                            fullPreviewText = previewText;

                            // With a title, the body text here is title + "\n" + body. Removing
                            // the first literal match of the title leaves the body part. Quoting
                            // keeps regex characters in a title from acting as a pattern.
                            // fullPreviewText keeps the version with the title.
                            if (!isNoneValue(title)) {
                                previewText = previewText.replaceFirst(Pattern.quote(title), "");
                            }

                            if (bodyNewView.getVisibility() == View.VISIBLE) {
                                bodyView.setVisibility(View.GONE);
                            }

                            //finally remove observer

                            bodyView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                        }
                    });

            if (hasCustomBackground) {
                // Caps bodyNewView with bodyView's height and line height rather than its own. The
                // result matches the count used for previewText only when both views use the same
                // text size.
                bodyNewView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {

                            @Override
                            public void onGlobalLayout() {

                                bodyMaxLines = bodyView.getHeight() / bodyView.getLineHeight();

                                if (bodyMaxLines > 0) {
                                    bodyMaxLines = bodyMaxLines - 1;
                                }

                                bodyNewView.setMaxLines(bodyMaxLines);

                                bodyNewView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                            }
                        });
            }

        } else if (isNoneValue(body)) {

            // Keeps the "none" marker so submitEntry sends the same empty-body value that was read
            // from preferences.
            previewText = "none";
        }
    }

    /**
     * Gives the frames back their match-parent size and bodyView its wrap-content size. With a
     * custom background it restores the title/body views and colours the inner container with
     * textBgColor.
     */
    public void collapsePreview() {

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        frameLayout.setLayoutParams(layoutParams);
        frameLayout.requestLayout();

        FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        frameLayoutInner.setLayoutParams(layoutParams2);
        frameLayoutInner.requestLayout();

        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bodyView.setLayoutParams(layoutParams1);

        if (!isNoneValue(title) && !isNoneValue(body)) {

            bodyView.setText(title + "\n" + body);
            titleView.setVisibility(View.GONE);
        }

        if (hasCustomBackground) {

            if (isNoneValue(title)) {
                titleView.setVisibility(View.GONE);
            } else {
                titleView.setVisibility(View.VISIBLE);
            }

            if (isNoneValue(body)) {
                bodyView.setVisibility(View.GONE);
            } else {
                bodyView.setVisibility(View.VISIBLE);
            }

            if (!isNoneValue(title) && !isNoneValue(body)) {
                if (previewActive) {
                    bodyView.setVisibility(View.VISIBLE);
                    titleView.setVisibility(View.GONE);
                }
            }

            bodyNewView.setVisibility(View.GONE);
            linearLayoutInner.setBackgroundColor(textBgColor);

        }

        if (!isNoneValue(body)) {

            bodyView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {

                            // Fixes the height to a whole number of lines. Example: 5 lines at 60
                            // px give 300 px. The listener removes itself so this runs once per
                            // collapse.
                            bodyLineCount = bodyView.getLineCount();
                            bodyView.setHeight(bodyLineCount * bodyView.getLineHeight());

                            //finally remove observer

                            bodyView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                        }
                    });
        }

    }

    public void pickImage() {
        Crop.pickImage(NewEntryPublishActivity.this);
    }

    /**
     * Waits one second and then loads the background and closes the progress dialog. The dialog
     * closes even if the image has not finished loading.
     */
    public void delayedRefresh() {

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {

                loadBackgroundImage();
                dismissProgress();

            }
        }, 1000);
    }

    /**
     * The menu comes from a shared resource; the delete and save items are hidden on this screen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.help_menu, menu);

        menuDelete = menu.findItem(R.id.menu_delete);
        menuDelete.setVisible(false);

        menuSave = menu.findItem(R.id.menu_save);
        menuSave.setVisible(false);

        return true;
    }

    /**
     * Order matters: views are bound before any are used, preferences are read before title and
     * body decide visibility, and the intent's colours and font are applied before the ad, pager
     * and frame setup.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.new_post_publish_activity);

        bindViews();


        enableBackNavigation();
        setActionBarTitle("Design");

        // Stored text is HTML-unescaped on read. A missing title, body or language becomes "0",
        // which is not the "none" marker, so that view is still shown.
        prefs = getSharedPreferences("SELNEZO", Context.MODE_PRIVATE);
        analytics = FirebaseAnalytics.getInstance(this);

        //analytics
        Bundle params = new Bundle();
        analytics.logEvent("design_challenge_entry", params);

        prefsEditor = prefs.edit();

        title = StringEscapeUtils.unescapeHtml4(prefs.getString("title", "0"));
        body = StringEscapeUtils.unescapeHtml4(prefs.getString("body", "0"));
        caption = "#WritingContest \n\nParticipate in writing contests hosted in the Creative Arena.";
        language = StringEscapeUtils.unescapeHtml4(prefs.getString("language", "0"));


        cardView = (CardView) findViewById(R.id.card);

        frameLayoutInner = (FrameLayout) findViewById(R.id.frameLayoutInner);
        frameLayout = (FrameLayout) findViewById(R.id.frameLayout);
        textureImage = (ImageView) findViewById(R.id.textureImage);
        linearLayoutInner = (LinearLayout) findViewById(R.id.linearLayoutInner);

        templateAlpha = false;

        //default parameters
        postingMessage = "Posting";

        //intent
        Intent intent = getIntent();
        // The three colours are parsed with Integer.parseInt, so a missing or non-numeric extra
        // throws NumberFormatException and the screen fails to open.
        challengeId = intent.getStringExtra("challenge_id");
        textColor = Integer.parseInt(intent.getStringExtra("text_color"));
        textBgColor = Integer.parseInt(intent.getStringExtra("text_bg_color"));
        fontPath = (intent.getStringExtra("font_type"));
        bgColor = Integer.parseInt(intent.getStringExtra("bg_color"));
        backgroundImageUrl = intent.getStringExtra("background_image_url");
        templateId = intent.getStringExtra("template_id");

        //set title & body visibility
        if (isNoneValue(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        }

        if (isNoneValue(body)) {
            bodyView.setVisibility(View.GONE);
        } else {
            bodyView.setText(body);
            bodyView.setVisibility(View.VISIBLE);
        }

        //set title attributes
        if (isNoneValue(title)) {

            titleView.setVisibility(View.GONE);
        } else {

            //set text attributes
            titleView.setText(title);
            titleView.setTextColor(textColor);
            titleView.setGravity(textAlign);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize + 7);
            typeface = Typeface.createFromAsset(getAssets(), this.fontPath);
            titleView.setTypeface(typeface);

            LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params4.gravity = textAlign;
            titleView.setLayoutParams(params4);

            titleView.setVisibility(View.VISIBLE);
        }

        //set body attributes
        if (isNoneValue(body)) {

            bodyView.setVisibility(View.GONE);
        } else {
            //set text attributes
            bodyView.setTextColor(textColor);
            bodyView.setGravity(textAlign);
            bodyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            typeface = Typeface.createFromAsset(getAssets(), this.fontPath);
            bodyView.setTypeface(typeface);
            bodyView.setText(body);
            bodyView.setVisibility(View.VISIBLE);
        }

        //set newbody attributes

        if (textBgColor != 0xF6F6F6) {

            // bodyNewView is prepared only when the intent brings a custom text background. At
            // this point previewMode is false, so setTextBgColor just colours the inner container
            // and sets hasCustomBackground.
            bodyNewView.setTextColor(textColor);
            bodyNewView.setGravity(textAlign);
            bodyNewView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            typeface = Typeface.createFromAsset(getAssets(), this.fontPath);
            bodyNewView.setTypeface(typeface);

            //set background

            setTextBgColor(textBgColor);
        }

        //initialize ads

        MobileAds.initialize(this, getString(R.string.admob_app_id));

        adView = (AdView) findViewById(R.id.adview);

        AdRequest adRequest = new AdRequest.Builder()
                .build();

        // The load runs whatever the ad does: open, close, load and load failure all call
        // continueAfterAd, so it may run several times. Leaving the app does nothing.
        adView.setAdListener(new AdListener() {

            @Override
            public void onAdOpened() {
                super.onAdOpened();

                continueAfterAd();
            }

            @Override
            public void onAdLeftApplication() {

            }

            @Override
            public void onAdClosed() {
                continueAfterAd();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {

                continueAfterAd();
            }

            @Override
            public void onAdLoaded() {
                continueAfterAd();

            }
        });

        adView.loadAd(adRequest);

        // A no-ads value of "1" hides the banner. The ad is still requested above, so its
        // callbacks still drive the background load.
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

        //initialize inner frameview

        creationToken = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());

        FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params1.gravity = Gravity.CENTER;
        frameLayoutInner.setLayoutParams(params1);

        FrameLayout.LayoutParams params3 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params3.gravity = Gravity.CENTER;
        linearLayoutInner.setLayoutParams(params3);

        // The tab setup uses the pager even if it was not found, so the layout must contain both
        // views.
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        if (viewPager != null) {
            setupPager(viewPager);
        }

        tabLayout = (TabLayout) findViewById(R.id.colorTabs);
        tabLayout.setupWithViewPager(viewPager);
        setTabIcons();

        //setup frameview

        frameLayout.post(new Runnable() {
            @Override
            public void run() {
                // Posted so it runs after layout, when the card has a real width. The frame's
                // minimum height then matches that width and the card starts square.
                frameLayout.setMinimumHeight(cardView.getWidth());
                frameLayout.postInvalidate();
            }
        });

    }

    /**
     * Cancels only requests tagged with this activity object, then closes any dialog still
     * showing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.getInstance().getRequestQueue().cancelAll(this);
        dismissProgress();
    }

    /**
     * Send logs three analytics events and publishes as a non-draft. Every item returns true,
     * including ones not handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.menu_send:

                postingMessage = "Posting...Your post will be shown in the feeds of people who follow you.";

                //analytics

                Bundle params = new Bundle();
                params.putString("medium", "post");
                analytics.logEvent("engagement", params);

                Bundle params1 = new Bundle();
                params1.putString("medium", "post");
                analytics.logEvent("creation", params1);

                Bundle params2 = new Bundle();
                analytics.logEvent("post", params2);

                publishEntry(false);
                sendInProgress = false;

                break;
        }

        return true;
    }

    /**
     * The dialog is closed and dropped when the screen pauses. The delayed refresh and
     * dismissProgress both check for null afterwards.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;

    }

    /**
     * Request code 1 opens the image picker once permission is granted; any other code is ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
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
     * Expands the preview first so the image fills the square frame. The placeholder colour shows
     * both while loading and when loading fails.
     */
    public void loadBackgroundImage() {

        expandPreview();

        Picasso.get().load(backgroundImageUrl)
                .placeholder(R.color.placeholder_color)
                .error(R.color.placeholder_color)
                .into(textureImage);
    }

}
