package io.mi.ra.kee.ui.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.app.MyApplication;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Compose screen for a title and body. It keeps a draft in the "SELNEZO" preferences and forwards
 * the template extras it received to NewEntryPublishActivity.
 */
public class NewEntryActivity extends ToolbarActivity {

    /**
     * Set at the end of onCreate and cleared in onDestroy, so it holds the most recently created
     * instance that has not been destroyed.
     */
    static NewEntryActivity instance;
    EditText titleInput;
    EditText bodyInput;
    private String timestamp;
    private ProgressDialog progressDialog;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    private Typeface boldTypeface;
    private Typeface regularTypeface;
    private ScrollView scrollView;
    private MenuItem deleteItem;
    private MenuItem saveItem;
    boolean isEdited = false;
    String textColor;
    String textBgColor;
    String bgColor;
    String fontType;
    String templateId;
    String backgroundImageUrl;
    String challengeId;
    private MaterialBetterSpinner spinner;
    private Boolean adsHidden;
    private AdView adView;

    private FirebaseAnalytics analytics;

    /**
     * True when the field holds nothing or only whitespace.
     */
    private boolean isEmpty2(EditText etText) {
        if (etText.getText().toString().trim().isEmpty()) return true;
        else return false;
    }

    private void bindViews() {
        titleInput = (EditText) findViewById(R.id.title);
        bodyInput = (EditText) findViewById(R.id.body);
    }

    private boolean validateInput() {

        // Fails only when both fields are blank after trimming, so a title alone passes. The error
        // is always placed on the body field.
        if ((titleInput.getText().toString().trim().isEmpty() && bodyInput.getText().toString().trim().isEmpty())) {
            bodyInput.setError(getString(R.string.err_msg_body));
            return false;
        }
        return true;
    }

    /**
     * Each put is followed by commit, which writes to disk synchronously. Example: a title "a<b"
     * is stored as "a&lt;b", and a blank body as the text "none". language is always set to
     * "English".
     */
    public void saveDraft() {

        if (isEmpty2(titleInput)) {
            editor.putString("title", "none");
            editor.commit();
        } else {
            editor.putString("title", StringEscapeUtils.escapeHtml4(titleInput.getText().toString().trim()));
            editor.commit();
        }

        if (isEmpty2(bodyInput)) {
            editor.putString("body", "none");
            editor.commit();
        } else {
            editor.putString("body", StringEscapeUtils.escapeHtml4(bodyInput.getText().toString().trim()));
            editor.commit();
        }

        editor.putString("language", "English");
        editor.commit();
    }

    @Override
    public void onBackPressed() {



        super.onBackPressed();
    }

    public void onCheckboxClicked(View view) {
        // Is the view now checked?
        boolean checked = ((CheckBox) view).isChecked();

        String str = bodyInput.getText().toString();
        // isEdited is set on any checkbox click, whether checking or unchecking.
        isEdited = true;
        // Check which checkbox was clicked
        switch (view.getId()) {
            case R.id.checkbox:
                if (checked) {
                    String string = "\u00A9" + MyApplication.getInstance().getHelper().getUser().getUsername();
                    if (!str.contains(string)) {
                        str = str.trim() + "\n" + string;
                        bodyInput.setText(str);
                    }
                    break;
                } else {
                    String string = "\u00A9" + MyApplication.getInstance().getHelper().getUser().getUsername();
                    // String.replace removes every occurrence of the mark but leaves the newline
                    // before it, so "hi\n©u1" becomes "hi\n".
                    bodyInput.setText(str.replace(string, ""));
                    break;
                }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_entry);
        bindViews();

        analytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        // Logs a compose_post event with no parameters each time the screen is created.
        analytics.logEvent("compose_post", bundle);

        setActionBarTitle("Entry");

        enableBackNavigation();

        // A private preferences file. editor is kept as a field and reused by every saveDraft
        // call.
        preferences = getSharedPreferences("SELNEZO", Context.MODE_PRIVATE);
        editor = preferences.edit();

        MobileAds.initialize(this, getString(R.string.admob_app_id));

        adView = (AdView) findViewById(R.id.adview);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        Intent intent = getIntent();
        // Any extra not supplied stays null here and later becomes the text "null" when it is
        // forwarded.
        challengeId = intent.getStringExtra("challenge_id");
        textColor = intent.getStringExtra("text_color");
        textBgColor = intent.getStringExtra("text_bg_color");
        fontType = intent.getStringExtra("font_type");
        bgColor = intent.getStringExtra("bg_color");

        backgroundImageUrl = intent.getStringExtra("background_image_url");
        templateId = intent.getStringExtra("template_id");

        if (MyApplication.getInstance().getHelper().getNoAds() != null) {
            if (MyApplication.getInstance().getHelper().getNoAds().equals("1")) {
                adsHidden = true;
                if (adView != null) {
                    adView.setVisibility(View.GONE);
                }
            } else if (MyApplication.getInstance().getHelper().getNoAds().equals("0")) {
                adsHidden = false;
            }
        } else {
            adsHidden = false;
        }

        boldTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto/Roboto-Bold.ttf");
        regularTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto/Roboto-Regular.ttf");
        spinner = (MaterialBetterSpinner) findViewById(R.id.spinner);

        titleInput.setTypeface(boldTypeface);
        bodyInput.setTypeface(regularTypeface);

        scrollView = (ScrollView) findViewById(R.id.main_scroll_view);

        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        Date now = new Date();
        timestamp = sdf.format(now);
        // Assigned last, so instance only points at an activity whose onCreate has finished.
        instance = this;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_compose, menu);

        deleteItem = menu.findItem(R.id.menu_delete);
        // Delete and save are hidden, leaving the other items of menu_compose, such as send,
        // visible.
        deleteItem.setVisible(false);

        saveItem = menu.findItem(R.id.menu_save);
        saveItem.setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Returns false when validation fails, leaving the screen open with the body error shown.
        // Every other item, send or not, returns true without calling the superclass.
        if (item.getItemId() == R.id.menu_send) {
            if (!validateInput()) {
                return false;
            }

            // save data to shared preferences
            saveDraft();

            Intent intent = new Intent(NewEntryActivity.this, NewEntryPublishActivity.class);
            // String.valueOf on a null String returns "null", so missing extras are forwarded as
            // that four-letter text, never as null.
            intent.putExtra("challenge_id", String.valueOf(challengeId));
            intent.putExtra("text_color",String.valueOf(textColor));
            intent.putExtra("text_bg_color", String.valueOf(textBgColor));
            intent.putExtra("bg_color", String.valueOf(bgColor));
            intent.putExtra("font_type",String.valueOf(fontType));
            intent.putExtra("template_id", String.valueOf(templateId));
            intent.putExtra("background_image_url", String.valueOf(backgroundImageUrl));
            startActivity(intent);

        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving on every pause keeps the draft current when the user leaves the screen or the app
        // goes to the background.
        saveDraft();

        // A dialog still showing when the activity pauses would stay attached to its window, so it
        // is dismissed and the reference dropped.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        progressDialog = null;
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

    @Override
    protected void onDestroy() {
        // Cleared only if it still points here, so destroying an older instance after a newer one
        // was created keeps the newer reference.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

}
