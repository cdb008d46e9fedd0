/*
 * Runs the compose screen, where the user writes a post's title, body and caption, picks a
 * language and optional hashtags, and then either saves a draft to the server or moves on to the
 * publish screen. saveFields writes the HTML-escaped text, or "none", to a private preferences
 * file on every pause and before publishing, and onCreate reads and unescapes those values to
 * refill the form. The caption editor sends typed query tokens to onQueryReceived, which starts a
 * user search; handleSearchResponse turns the reply into "@username" suggestions. Both menu
 * actions first run validateInput and require a language. Saving builds a JSON body from the
 * prepared texts and the shared tags string, posts it with auth headers, and on success clears the
 * stored fields and opens the drafts list.
 */
package io.mi.ra.kee.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import androidx.cardview.widget.CardView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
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
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.Chat.ChatActivity;
import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.callouts.MentionSuggestion;
import io.mi.ra.kee.ui.callouts.RichEditorView;
import io.mi.ra.kee.ui.callouts.suggestions.SuggestionResult;
import io.mi.ra.kee.ui.callouts.suggestions.SuggestionCallback;
import io.mi.ra.kee.ui.callouts.tokens.QueryToken;
import io.mi.ra.kee.ui.callouts.tokens.QueryTokenReceiver;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements QueryTokenReceiver so the caption's RichEditorView hands each typed query token to
 * onQueryReceived.
 */
public class NewPostActivity extends ToolbarActivity implements QueryTokenReceiver {

    /**
     * Set to the running activity at the end of onCreate; getInstance returns it.
     */
    static NewPostActivity instance;

    private MenuItem deleteMenuItem;
    private ProgressDialog progressDialog;
    private String[] languages;
    /**
     * JSON body for the draft request, rebuilt on each saveDraft call.
     */
    private JSONObject postJson;
    /**
     * Stays null until the user picks a spinner item, and both menu actions stop while it is null;
     * it then holds the chosen item's text, e.g. "English".
     */
    private String language;
    /**
     * Read by showProgress, so it must be set before that call; the save branch sets it to
     * "Saving...".
     */
    private String progressMessage;

    private ScrollView scrollView;

    private Typeface italicFont, boldFont, regularFont;

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    /**
     * Selected hashtags, each held as " #name " after a leading space. Example: turning on nature
     * and then love gives "  #nature  #love "; turning nature off again removes " #nature " and
     * leaves "  #love ". A value that is only whitespace counts as no tags.
     */
    String tags = " ";
    private int tagCount = 0;

    ImageView avatarView;

    private AdView  adView;
    /**
     * Boolean object: true when the no-ads flag is "1", false when it is "0" or absent, and left
     * null for any other flag value.
     */
    private Boolean adsHidden;

    /**
     * Prepared texts for the draft request: filled by the save branch of onOptionsItemSelected and
     * read by saveDraft, so they must be set before it runs.
     */
    String titleText, bodyText, captionText;
    /**
     * Raw values restored from preferences in onCreate, already unescaped.
     */
    String savedTitle, savedBody, savedCaption;

    private FirebaseAnalytics analytics;
    private TextView tagNature, tagLove, tagTravel, tagLife, tagInspiration, tagFriendship, tagPoetry, tagThoughts, tagDiary;
    /**
     * onTagClick acts only while this is below 2.
     */
    private int tagClickCount = 0;
    private MaterialBetterSpinner languageSpinner;

    private CardView chatCard;  // initiates the chat activity

    /**
     * 14-digit "yyyyMMddHHmmss" timestamp of when this screen was created, sent with every draft
     * from the same screen instance.
     */
    private String creationToken;

    EditText titleField;    // title input field
    EditText bodyField;     // body input field

    RichEditorView captionField; // a variant of the EditText field with auto complete

    /**
     * One list reused for all search replies: it is cleared and refilled each time, and the same
     * object is handed to every SuggestionResult.
     */
    ArrayList<MentionSuggestion> suggestions = new ArrayList<>();

    /**
     * Set to true on any checkbox click, whether the box ends up checked or unchecked.
     */
    boolean copyrightChecked = false;

    /**
     * Answers at once with the single bucket "people-network". The matching suggestions come
     * later, when searchUsers' reply reaches captionField as the SuggestionCallback under the same
     * bucket name.
     */
    @Override
    public List<String> onQueryReceived(final QueryToken queryToken) {
        List<String> buckets = Arrays.asList("people-network");
        searchUsers(queryToken, "https://www.app.example/api/v1/users/search", captionField);
        return buckets;
    }

    /**
     * Shows msg in a plain alert titled "Uh Oh!" that has no buttons of its own.
     */
    public void showError(String msg) {
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
        alt_bld.setMessage(msg).setTitle("Uh Oh!");
        AlertDialog alert = alt_bld.create();
        alert.show();

    }

    /**
     * Keeps the form in the preferences file so onCreate can restore it. Each blank field is
     * stored as "none", which onCreate treats the same as a missing key. A blank caption stores
     * the raw tags string, or "none" when no tags are on. Otherwise the caption and tags are
     * joined first and then escaped together. Each commit writes to storage synchronously before
     * the next step runs.
     */
    public void saveFields() {

        //if text field for title is empty
        if (isFieldEmpty(titleField)) {
            prefsEditor.putString("title", "none").commit();
        } else {
            prefsEditor.putString("title", StringEscapeUtils.escapeHtml4(titleField.getText().toString().trim())).commit();
        }

        //if text field for body is empty
        if (isFieldEmpty(bodyField)) {
            prefsEditor.putString("body", "none").commit();
        } else {
            prefsEditor.putString("body", StringEscapeUtils.escapeHtml4(bodyField.getText().toString().trim())).commit();
        }

        //if text field for caption is empty
        if (isFieldEmpty(captionField)) {
            //if tags is also empty
            if ((tags.trim().isEmpty())) {
                prefsEditor.putString("caption", "none").commit();
            } else {
                prefsEditor.putString("caption", tags).commit();
            }
        } else {
            prefsEditor.putString("caption", StringEscapeUtils.escapeHtml4(captionField.getText().toString().trim() + tags)).commit();
        }

    }

    /**
     * Marks the spinner with a hint and an error, then scrolls to the top of the form so the
     * spinner comes into view.
     */
    public void showLanguageError() {
        languageSpinner.setHint("Select language");
        languageSpinner.setError("language required");
        scrollView.fullScroll(ScrollView.FOCUS_UP);
    }

    /**
     * Checks if the text field is empty
     *
     * @param field Field to be checked
     * @return returns whether a field is empty or not
     */

    private boolean isFieldEmpty(EditText field) {
        // Only whitespace also counts as empty, because the text is trimmed first.
        return field.getText().toString().trim().isEmpty();
    }

    /**
     * The same trimmed-empty check for the caption's editor type.
     */
    private boolean isFieldEmpty(RichEditorView field) {
        return field.getText().toString().trim().isEmpty();
    }

    private boolean validateInput() {
        if (titleField.getText().toString().trim().isEmpty() &&
                bodyField.getText().toString().trim().isEmpty()) {

            bodyField.setError(getString(R.string.err_msg_body));
            return false;
        }

        // count the users mentioned in the caption
        tagCount = 0;
        String str = captionField.getText().toString();
        Matcher matcher = Pattern.compile("@\\w+").matcher(str);
        while (matcher.find()) {
            tagCount++;
        }

        // 11 or more means the limit of 10 mentions was passed.
        if (tagCount >= 11) {
            Toast.makeText(this, "You can only tag 10 users", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Flips the nature chip between on and off. The view's tag object holds the state:
     * "not_clicked" means off, and any other value is treated as on. Turning it on changes the
     * background and appends " #nature " unless "#nature" is already in tags. Turning it off
     * restores the background and removes every " #nature " from tags. The other eight toggle
     * methods follow the same pattern, each with its own hashtag.
     */
    private void toggleNatureTag() {
        if (tagNature.getTag().equals("not_clicked")) {
            //tag turned on
            tagNature.setBackgroundDrawable(getResources().getDrawable(R.drawable.tag_design_selected));
            tagNature.setTag("clicked");

            // The contains check keeps a second copy out of tags when the state and the string
            // have gone out of step.
            if (tags != null && !tags.contains("#nature")) {
                tags = tags + " #nature ";
            }
        } else {
            //tag turned off
            tagNature.setBackgroundDrawable(getResources().getDrawable(R.drawable.tag_design));
            tagNature.setTag("not_clicked");

            if (tags != null && tags.contains("#nature")) {
                tags = tags.replace(" #nature ", "");
            }

        }
    }

    /**
     * Same on/off pattern as toggleNatureTag, for " #love ".
     */
    private void toggleLoveTag() {
        if (tagLove.getTag().equals("not_clicked")) {
            //tag turned on
            tagLove.setBackgroundDrawable(getResources().getDrawable(R.drawable.tag_design_selected));
            tagLove.setTag("clicked");

            if (tags != null && !tags.contains("#love")) {
                tags = tags + " #love ";
            }
        } else {
            //tag turned off
            tagLove.setBackgroundDrawable(getResources().getDrawable(R.drawable.tag_design));
            tagLove.setTag("not_clicked");

            if (tags != null && tags.contains("#love")) {
                tags = tags.replace(" #love ", "");
            }
        }
    }

    /**
     * Same on/off pattern as toggleNatureTag, for " #travel ".
     */
    private void toggleTravelTag() {
        if (tagTravel.getTag().equals("not_clicked")) {
            //tag turned on
            tagTravel.setBackgroundDrawable(getResources().getDrawable(R.drawable.tag_design_selected));
            tagTravel.setTag("clicked");

            if (tags != null && !tags.contains("#travel")) {
                tags = tags + " #travel ";
            }
        } else {
            //tag turned off
            tagTravel.setBackgroundDrawable(getResources().getDrawable(R.drawable.tag_design));
            tagTravel.setTag("not_clicked");

            if (tags != null && tags.contains("#travel")) {
                tags = tags.replace(" #travel ", "");
            }
        }
    }

    /**
     * Same on/off pattern as toggleNatureTag, for " #life ".
     */
    private void toggleLifeTag() {
        if (tagLife.getTag().equals("not_clicked")) {
            //tag turned on
            tagLife.setBackgroundDrawable(getResources().getDrawable(R.drawable.tag_design_selected));
            tagLife.setTag("clicked");

            if (tags != null && !tags.contains("#life")) {
                tags = tags + " #life ";
            }
        } else {
            //tag turned off
            tagLife.setBackgroundDrawable(getResources().getDrawable(R.drawable.tag_design));
            tagLife.setTag("not_clicked");

            if (tags != null && tags.contains("#life")) {
                tags = tags.replace(" #life ", "");
            }
        }
    }

    /**
     * Same on/off pattern as toggleNatureTag, for " #inspiration ".
     */
    private void toggleInspirationTag() {
        if (tagInspiration.getTag().equals("not_clicked")) {
            //tag turned on
            tagInspiration.setBackgroundDrawable(getResources().getDrawable(R.drawable.tag_design_selected));
            tagInspiration.setTag("clicked");

            if (tags != null && !tags.contains("#inspiration")) {
                tags = tags + " #inspiration ";
            }
        } else {
            //tag turned off
            tagInspiration.setBackgroundDrawable(getResources().getDrawable(R.drawable.tag_design));
            tagInspiration.setTag("not_clicked");

            if (tags != null && tags.contains("#inspiration")) {
                tags = tags.replace(" #inspiration ", "");
            }
        }
    }

    /**
     * Same on/off pattern as toggleNatureTag, for " #friendship ".
     */
    private void toggleFriendshipTag() {
        if (tagFriendship.getTag().equals("not_clicked")) {
            //tag turned on
            tagFriendship.setBackgroundDrawable(getResources().getDrawable(R.drawable.tag_design_selected));
            tagFriendship.setTag("clicked");

            if (tags != null && !tags.contains("#friendship")) {
                tags = tags + " #friendship ";
            }
        } else {
            //tag turned off
            tagFriendship.setBackgroundDrawable(getResources().getDrawable(R.drawable.tag_design));
            tagFriendship.setTag("not_clicked");

            if (tags != null && tags.contains("#friendship")) {
                tags = tags.replace(" #friendship ", "");
            }
        }
    }

    /**
     * Same on/off pattern as toggleNatureTag, for " #poetry ".
     */
    private void togglePoetryTag() {
        if (tagPoetry.getTag().equals("not_clicked")) {
            //tag turned on
            tagPoetry.setBackgroundDrawable(getResources().getDrawable(R.drawable.tag_design_selected));
            tagPoetry.setTag("clicked");

            if (tags != null && !tags.contains("#poetry")) {
                tags = tags + " #poetry ";
            }
        } else {
            //tag turned off
            tagPoetry.setBackgroundDrawable(getResources().getDrawable(R.drawable.tag_design));
            tagPoetry.setTag("not_clicked");

            if (tags != null && tags.contains("#poetry")) {
                tags = tags.replace(" #poetry ", "");
            }
        }
    }

    /**
     * Same on/off pattern as toggleNatureTag, for " #thoughts ".
     */
    private void toggleThoughtsTag() {
        if (tagThoughts.getTag().equals("not_clicked")) {
            //tag turned on
            tagThoughts.setBackgroundDrawable(getResources().getDrawable(R.drawable.tag_design_selected));
            tagThoughts.setTag("clicked");

            if (tags != null && !tags.contains("#thoughts")) {
                tags = tags + " #thoughts ";
            }
        } else {
            //tag turned off
            tagThoughts.setBackgroundDrawable(getResources().getDrawable(R.drawable.tag_design));
            tagThoughts.setTag("not_clicked");

            if (tags != null && tags.contains("#thoughts")) {
                tags = tags.replace(" #thoughts ", "");
            }
        }
    }

    /**
     * Same on/off pattern as toggleNatureTag, for " #diary ".
     */
    private void toggleDiaryTag() {
        if (tagDiary.getTag().equals("not_clicked")) {
            //tag turned on
            tagDiary.setBackgroundDrawable(getResources().getDrawable(R.drawable.tag_design_selected));
            tagDiary.setTag("clicked");

            if (tags != null && !tags.contains("#diary")) {
                tags = tags + " #diary ";
            }
        } else {
            //tag turned off
            tagDiary.setBackgroundDrawable(getResources().getDrawable(R.drawable.tag_design));
            tagDiary.setTag("not_clicked");

            if (tags != null && tags.contains("#diary")) {
                tags = tags.replace(" #diary ", "");
            }
        }
    }

    /**
     * Returns the activity that last finished onCreate. When no such activity exists, it builds an
     * object directly with new, and that object has not gone through onCreate, so its views and
     * preferences are not set.
     */
    public static NewPostActivity getInstance() {
        if (instance == null) {
            instance = new NewPostActivity();
        }
        return instance;
    }

    /**
     * Request code 1 is the code the chat card uses when it starts its activity. On RESULT_OK, the
     * "addtobody" and "addtocaption" extras are each added on a new line after the trimmed
     * existing text, unless that text already contains them. Example: body "Roses" with extra "are
     * red" becomes "Roses\nare red". Running it again leaves the body unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                String val = data.getStringExtra("addtobody");
                String val2 = data.getStringExtra("addtocaption");
                String old = "";
                String old2 = "";
                if (bodyField.getText() != null) {
                    old = bodyField.getText().toString();
                }
                if (captionField.getText() != null) {
                    old2 = captionField.getText().toString();
                }
                if (val != null && !old.contains(val)) {
                    old = old.trim() + "\n" + val;
                    bodyField.setText(old);
                }
                if (val2 != null && !old2.contains(val2)) {
                    old2 = old2.trim() + "\n" + val2;
                    captionField.setText(old2);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Checking the box adds "©" plus the current username on a new line of the body if it is not
     * there yet, and removes "By unknown writer" from the caption. Unchecking it removes the ©
     * string from the body, leaving its line break, and adds "\nBy unknown writer" to the caption
     * if it is missing. Example: body "Poem" and username "writer1" give "Poem\n©writer1" when
     * checked. Only the view with id checkbox is handled.
     */
    public void onCheckboxClicked(View view) {
        // Is the view now checked?
        boolean checked = ((CheckBox) view).isChecked();
        String content = bodyField.getText().toString();
        String caption = captionField.getText().toString();
        copyrightChecked = true;

        // Check which checkbox was clicked
        switch (view.getId()) {
            case R.id.checkbox:
                if (checked) {
                    String addition = "\u00a9" + MyApplication.getInstance().getHelper().getUser().getUsername();
                    if (!content.contains(addition)) {
                        content = content.trim() + "\n" + addition;
                        bodyField.setText(content);
                    }
                    caption = caption.replace("By unknown writer", "");
                    captionField.setText(caption);
                } else {
                    content = content.replace("\u00a9" + MyApplication.getInstance().getHelper().getUser().getUsername(), "");
                    bodyField.setText(content);
                    if (!caption.contains("By unknown writer")) {
                        caption = caption.trim() + "\nBy unknown writer";
                        captionField.setText(caption);
                    }
                }
                break;
        }
    }

    /**
     * The order matters here. bindViews must run before the fonts, the caption receiver and the
     * restore step touch the fields. prefs must exist before saved text is read back. instance is
     * set only after every listener is attached.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_post);

        //bind views
        bindViews();

        // Obtain the FirebaseAnalytics instance.
        analytics = FirebaseAnalytics.getInstance(this);

        // An empty parameter bundle: the event is logged by name only.
        Bundle params = new Bundle();

        analytics.logEvent("compose_post", params);

        setActionBarTitle("Compose");

        enableBackNavigation();

        // The same private preferences file that saveFields, the draft success handler and the
        // send path write to.
        prefs = getSharedPreferences("SELNEZO", MODE_PRIVATE);
        prefsEditor = prefs.edit();

        //Do Admob Stuff
        MobileAds.initialize(this,
                getString(R.string.admob_app_id));
        adView = (AdView) findViewById(R.id.adview);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);

        avatarView = (ImageView) findViewById(R.id.ivUserAvatar);

        //check if ads needs to be shown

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

        boldFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto/Roboto-Bold.ttf");
        regularFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto/Roboto-Regular.ttf");
        italicFont = Typeface.createFromAsset(getAssets(), "fonts/Quicksand/Quicksand-Italic.otf");

        // After this call, typing in the caption sends its query tokens to onQueryReceived.
        captionField.setQueryTokenReceiver((QueryTokenReceiver) this);
        captionField.setHint("Caption it (Use hashtags, tag your friends)");

        languageSpinner = (MaterialBetterSpinner) findViewById(R.id.spinner);

        titleField.setTypeface(boldFont);
        bodyField.setTypeface(regularFont);

        chatCard = (CardView) findViewById(R.id.cv_chat_ai);

        // Request code 1 here is the code onActivityResult checks.
        chatCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(NewPostActivity.this, ChatActivity.class);
                startActivityForResult(i , 1);
            }
        });

        scrollView = (ScrollView)findViewById(R.id.main_scroll_view);

        languages = new String[]{
                "English", "Arabic", "Hindi", "Urdu",
                "Assamese", "Bengali", "Croatian", "Filipino",
                "French", "German", "Gujarati",
                "Indonesian", "Italian", "Korean",
                "Malayalam", "Marathi", "Telugu",
                "Kannada", "Oriya", "Portuguese",
                "Punjabi", "Russian", "Spanish",
                "Tamil", "Turkish", "Vietnamese",
                "Dutch", "Chinese", "Danish",
                "Bosnian", "Finnish", "Greek",
                "Norwegian", "Persian", "Polish",
                "Romanian", "Serbian", "Bulgarian",
                "Czech", "Hebrew", "Hungarian",
                "Icelandic", "Swedish", "Thai",
                "Ukranian", "Other"
        };
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>
                (this, android.R.layout.simple_spinner_dropdown_item, languages);

        languageSpinner.setAdapter(adapter);

        // The spinner's displayed text is copied on every item click, so language stays null until
        // the first pick.
        languageSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                language = languageSpinner.getText().toString();
            }
        });

        // Taken once per screen creation, so repeated saves from this screen send the same token.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        creationToken = dateFormat.format(new Date());

        tagNature = (TextView) findViewById(R.id.tag1);
        tagLove = (TextView) findViewById(R.id.tag2);
        tagTravel = (TextView) findViewById(R.id.tag3);
        tagLife = (TextView) findViewById(R.id.tag4);
        tagInspiration = (TextView) findViewById(R.id.tag5);
        tagFriendship = (TextView) findViewById(R.id.tag6);
        tagPoetry = (TextView) findViewById(R.id.tag7);
        tagThoughts = (TextView) findViewById(R.id.tag8);
        tagDiary = (TextView) findViewById(R.id.tag9);

        tagNature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleNatureTag();
            }
        });

        tagLove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLoveTag();
            }
        });

        tagTravel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleTravelTag();
            }
        });

        tagLife.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLifeTag();
            }
        });

        tagInspiration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleInspirationTag();
            }
        });
        tagFriendship.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFriendshipTag();
            }
        });
        tagPoetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePoetryTag();
            }
        });

        tagThoughts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleThoughtsTag();
            }
        });

        tagDiary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDiaryTag();
            }
        });

        // Loads only the bundled placeholder image, cropped to fit the avatar view.
        Picasso.get().load(R.mipmap.placeholder)
                .placeholder(R.mipmap.placeholder)
                .error(R.mipmap.placeholder)
                .centerCrop()
                .fit()
                .into(avatarView);

        instance = this;

        // A missing key gives "0", and saveFields writes "none" for blank fields. Neither marker
        // is restored, so a field with no saved text keeps its empty layout state. Unescaping
        // reverses the HTML escaping that saveFields applied.
        savedTitle = StringEscapeUtils.unescapeHtml4(prefs.getString("title", "0"));
        savedBody = StringEscapeUtils.unescapeHtml4(prefs.getString("body", "0"));
        savedCaption = StringEscapeUtils.unescapeHtml4(prefs.getString("caption", "0"));

        if (savedTitle != null && !savedTitle.equals("none") && !savedTitle.equals("0")) {
            titleField.setText(savedTitle);
        }

        if (savedBody != null && !savedBody.equals("none") && !savedBody.equals("0")) {
            bodyField.setText(savedBody);
        }

        if (savedCaption != null && !savedCaption.equals("none") && !savedCaption.equals("0")) {
            captionField.setText(savedCaption);
        }

        // The dialog shows while the first-run flag is absent or "false". Its accept button sets
        // the flag to "true", which stops it from showing again.
        if (MyApplication.getInstance().getHelper().getFirstRunCompose() == null ||
                MyApplication.getInstance().getHelper().getFirstRunCompose().equals("false")) {
            showFirstRunDialog();
        }
    }

    /**
     * A title-less dialog from the first-run layout. It closes only through its accept button,
     * which also records the flag.
     */
    public void showFirstRunDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.dialog_first_run_compose);

        Button dialogBtn = (Button) dialog.findViewById(R.id.btnAccept);
        dialogBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                MyApplication.getInstance().getHelper().setFirstRunCompose("true");
            }
        });
        dialog.show();
    }

    /**
     * Builds a new dialog on each call with the current progressMessage, and it cannot be
     * cancelled, so the user waits for a reply. hideProgress or onPause removes it.
     */
    public void showProgress() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(progressMessage);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Does nothing when no dialog exists or it is already closed, as after onPause has set the
     * reference to null.
     */
    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Sends the form as a draft. titleText, bodyText, captionText and language must already be set
     * by the save branch of onOptionsItemSelected. The body uses fixed styling values, draft set
     * to true and this screen's creationToken.
     */
    public void saveDraft() {

        String savePostUrl = "https://www.app.example/api/v1/posts";


        // Cancels any earlier draft request still queued under "SEND_POST", so repeated taps leave
        // only this one pending.
        MyApplication.getInstance().cancelPendingRequests("SEND_POST");

        try {
            // Built by joining strings. The three texts are already HTML-escaped, so a double
            // quote in them arrives as &quot;. language and creationToken are written without
            // quotes, and org.json's lenient parser reads a word like English as a string and the
            // 14-digit token as a number.
            postJson = new JSONObject(

                    "{\"post\":" +
                            "{" +
                            "\"title\": \"" + titleText + "\"," +
                            "\"body\": \"" + bodyText + "\"," +
                            "\"caption\": \"" + captionText + "\"," +
                            "\"text_color\": " + String.valueOf(-16777216) + "," +
                            "\"bg_color\": " + String.valueOf(-1) + "," +
                            "\"text_font\": \"fonts/Raleway/Raleway-Regular.ttf\"," +
                            "\"text_size\": " + String.valueOf(17) + "," +
                            "\"text_align\": " + String.valueOf(17) + "," +
                            "\"text_bg_color\": " + String.valueOf(16185078) + "," +
                            "\"draft\": " + String.valueOf(true) + "," +
                            "\"template_id\": 0" + "," +
                            "\"template_alpha\": " + String.valueOf(false) + "," +
                            "\"language\": " + language + "," +
                            "\"creation_token\": " + creationToken +
                            " }}");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        showProgress();

        // A reply is a success only when "error" is false and post.success parses to 1. The stored
        // fields are then reset to "none", this screen finishes, and the drafts list opens. A
        // reply with error set shows the server's message, and a failure to read any JSON field
        // shows a toast.
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST,
                savePostUrl, postJson, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    hideProgress();

                    // Parsing the JSON response
                    boolean error = response.getBoolean("error");

                    if (!error) {
                        JSONObject post = response.getJSONObject("post");
                        int success = Integer.parseInt(post.getString("success"));
                        if (success == 1) {
                            prefsEditor.putString("title", "none").commit();
                            prefsEditor.putString("body", "none").commit();
                            prefsEditor.putString("caption", "none").commit();

                            Intent intent = new Intent(NewPostActivity.this, DraftsActivity.class);
                            finish();
                            startActivity(intent);
                        } else {
                            Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        String msg = response.getString("message");
                        showError(msg);
                    }
                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(),
                            "Something went wrong", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {

            // When the server sent a body, its "message" is shown if that JSON has "error" true,
            // and an unreadable body shows nothing. With no response at all, the Volley error type
            // picks the text, checked in the order written, and any other type returns without a
            // dialog.
            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgress();

                if (error == null) {
                    return;
                }
                String errorMsg = "";
                if (error.networkResponse != null) {
                    try {
                        String responseBody = new String(error.networkResponse.data, "utf-8");
                        JSONObject obj = new JSONObject(responseBody);
                        if (obj.getBoolean("error")) {
                            showError(obj.getString("message"));
                        }

                    } catch (UnsupportedEncodingException | JSONException e) {
                    }
                } else {
                    if (error instanceof NetworkError) {
                        errorMsg = "Network issue";
                    } else if (error instanceof ServerError) {
                        errorMsg = "Something went wrong";
                    } else if (error instanceof AuthFailureError) {
                        errorMsg = "Authentication Failure";
                    } else if (error instanceof ParseError) {
                        errorMsg = "Something went wrong";
                    } else if (error instanceof NoConnectionError) {
                        errorMsg = "No internet connection";
                    } else if (error instanceof TimeoutError) {
                        errorMsg = "Timeout";
                    } else {
                        return;
                    }

                    showError(errorMsg);
                }
            }
        }) {

            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                String title = StringEscapeUtils.escapeHtml4(titleField.getText().toString());
                String content = StringEscapeUtils.escapeHtml4(bodyField.getText().toString());
                String caption = StringEscapeUtils.escapeHtml4(captionText);

                params.put("title", title);
                params.put("body", content);
                params.put("caption", caption);
                params.put("text_color", String.valueOf(-16777216));
                params.put("text_bg_color", String.valueOf(16185078));
                params.put("bg_color", String.valueOf(-1));
                params.put("text_align", String.valueOf(17));
                params.put("text_font", String.valueOf("fonts/Roboto/Roboto-Regular.ttf"));
                params.put("language", String.valueOf(language));
                params.put("text_size", String.valueOf(17));
                params.put("draft", String.valueOf(true));
                params.put("template_id", String.valueOf(0));
                params.put("template_alpha", String.valueOf(false));
                params.put("creation_token", String.valueOf(creationToken));

                return params;
            }
        };

        // The first try times out after 6000 ms, and there are up to 2 retries with a 2.0 backoff
        // multiplier. Volley adds timeout times multiplier on each retry, so the timeouts are
        // 6000, then 18000, then 54000 ms.
        req.setRetryPolicy(new DefaultRetryPolicy(6000,
                2,
                2.0F));

        // Not cached, so every save reaches the server.
        req.setShouldCache(false);

        // The "SEND_POST" tag is what the next saveDraft call cancels by.
        MyApplication.getInstance().addToRequestQueue(req, "SEND_POST");

    }

    /**
     * Finds the three text fields. onCreate calls this right after setContentView, and every field
     * access depends on it.
     */
    private void bindViews() {
        titleField = (EditText) findViewById(R.id.title);
        bodyField = (EditText) findViewById(R.id.body);

        captionField = (RichEditorView) findViewById(R.id.caption);
    }

    private void searchUsers(final QueryToken queryToken, String endPoint, final SuggestionCallback suggestionCallback) {
        Uri.Builder builder = Uri.parse(endPoint).buildUpon();
        builder.appendQueryParameter("search[q]", queryToken.getTokenString().substring(1));

        // making fresh volley request and getting json
        JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.GET,
                builder.toString(), (JSONObject) null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            //Check if we have an error
                            boolean error = response.getBoolean("error");
                            if (!error) {
                                // Access works
                                handleSearchResponse(response, queryToken, suggestionCallback);
                            } else {
                                String msg = response.getString("message");
                                showError(msg);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            // Maps failures to dialogs the same way as the draft request: a server body shows its
            // "message", and otherwise the Volley error type chooses the text.
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error == null) {
                    return;
                }
                String errorMsg = "";
                if (error.networkResponse != null) {
                    try {
                        String responseBody = new String(error.networkResponse.data, "utf-8");
                        JSONObject obj = new JSONObject(responseBody);
                        if (obj.getBoolean("error")) {
                            showError(obj.getString("message"));
                        }

                    } catch (UnsupportedEncodingException | JSONException e) {
                    }
                } else {
                    if (error instanceof NetworkError) {
                        errorMsg = "Network issue";
                    } else if (error instanceof ServerError) {
                        errorMsg = "Something went wrong";
                    } else if (error instanceof AuthFailureError) {
                        errorMsg = "Authentication Failure";
                    } else if (error instanceof ParseError) {
                        errorMsg = "Something went wrong";
                    } else if (error instanceof NoConnectionError) {
                        errorMsg = "No internet connection";
                    } else if (error instanceof TimeoutError) {
                        errorMsg = "Timeout";
                    } else {
                        return;
                    }

                    showError(errorMsg);
                }
            }
        }) {

            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }
        };

        // Adding request to request queue
        jsonReq.setRetryPolicy(new DefaultRetryPolicy(5000,
                2,
                2.0F));

        jsonReq.setShouldCache(false);

        // Queued under "SEARCH". Nothing in this class cancels that tag.
        MyApplication.getInstance().addToRequestQueue(jsonReq, "SEARCH");

    }

    /**
     * Checks the error flag again. When it is false, the suggestions list is rebuilt from the
     * "users" array and passed to the callback under "people-network". When it is true, the list
     * is only cleared and the callback is not called.
     */
    private void handleSearchResponse(JSONObject response, final QueryToken queryToken, final SuggestionCallback suggestionCallback) throws JSONException {
        boolean error = response.getBoolean("error");
        if (!error) {
            JSONArray users = response.optJSONArray("users");

            if (!suggestions.isEmpty()) {
                suggestions.clear();
            }

            for (int i = 0; i < users.length(); i++) {
                JSONObject item = users.optJSONObject(i);
                // Each username gets a leading "@", so it matches the mention form that
                // validateInput counts.
                MentionSuggestion ms = new MentionSuggestion("@" + item.optString("username"));
                suggestions.add(ms);
            }

            SuggestionResult suggestionResults = new SuggestionResult(queryToken, suggestions);
            suggestionCallback.onSuggestionsReceived(suggestionResults, "people-network");
        } else {
            if (!suggestions.isEmpty()) {
                suggestions.clear();
            }
        }

    }

    /**
     * The compose menu has a delete item, but it is hidden on this screen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_compose, menu);
        deleteMenuItem = menu.findItem(R.id.menu_delete);
        deleteMenuItem.setVisible(false);
        return true;
    }

    /**
     * Save and send both stop with false on bad input or no language. Save prepares the texts and
     * posts a draft. Send stores the fields and language, then opens the publish screen without a
     * network call here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_save:

                Bundle params = new Bundle();

                analytics.logEvent("draft", params);

                // Must be set before saveDraft, because showProgress reads it.
                progressMessage = "Saving...";

                if (!validateInput()) {
                    return false;
                }

                //if dropdown menu is empty
                if (language == null) {
                    showLanguageError();
                    return false;
                }

                //if text field for title is empty
                if (isFieldEmpty(titleField)) {
                    // "none" is sent for an empty title, body or tagless caption. Other captions get
                    // the tag string added after encoding.
                    titleText = "none";
                } else {
                    titleText = StringEscapeUtils.escapeHtml4(titleField.getText().toString().trim());
                }

                //if text field for body is empty
                if (isFieldEmpty(bodyField)) {
                    bodyText = "none";
                } else {
                    bodyText = StringEscapeUtils.escapeHtml4(bodyField.getText().toString().trim());
                }

                //if text field for caption is empty
                if (isFieldEmpty(captionField)) {
                    // Example: a blank caption with nature on gives "  #nature ". Unlike
                    // saveFields, a filled caption is escaped first and the tags are appended
                    // afterwards.
                    captionText = tags.trim().isEmpty() ? "none" : tags;

                } else {
                    captionText = StringEscapeUtils.escapeHtml4(captionField.getText().toString().trim());
                    captionText = captionText + tags;
                }
                saveDraft();
                return true;
            case R.id.menu_send:

                if (!validateInput()) {
                    return false;
                }

                //if dropdown menu is empty
                if (language == null) {

                    showLanguageError();
                    return false;
                }

                // Writes the current fields and the language to the shared preferences file before
                // the publish screen starts.
                saveFields();
                // save the selected language
                prefsEditor.putString("language", language).commit();
                startActivity(new Intent(this, NewPostPublishActivity.class));
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Saving on every pause keeps the draft text when the user leaves or the screen is destroyed.
     * The progress dialog is closed and its reference dropped, so a later hideProgress does
     * nothing.
     */
    @Override
    protected void onPause() {
        super.onPause();
        //save fields
        saveFields();

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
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

    /**
     * While tagClickCount is below 2, it flips only the nature chip's background and view tag,
     * whatever view was clicked. The tags string is not changed.
     */
    public void onTagClick(View v) {
        if (tagClickCount < 2) {
            if (tagNature.getTag().equals("clicked")) {
                // tag turned off
                tagNature.setBackgroundDrawable(getResources().getDrawable(R.drawable.tag_design));
                tagNature.setTag("not_clicked");

            } else {
                // tag turned on
                tagNature.setBackgroundDrawable(getResources().getDrawable(R.drawable.tag_design_selected));
                tagNature.setTag("clicked");

            }
        }
    }
}
