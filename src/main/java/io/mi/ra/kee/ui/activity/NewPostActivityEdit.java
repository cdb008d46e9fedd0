/*
 * Screen for reworking a post before it goes out. onCreate reads the post's style values from the
 * launching intent and its title, body and caption from shared preferences. It then wires up
 * hashtag chips, a language spinner and @-mention suggestions on the caption. Every chip toggle
 * edits one shared hashtags string, which openPublishScreen and sendPost both append to the
 * caption. On send, a REPOST goes straight to the server, while any other type must pass
 * validateInput and is written back to preferences for the publish screen; a DRAFT can also be
 * deleted after a confirmation dialog.
 */
package io.mi.ra.kee.ui.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.callouts.MentionSuggestion;
import io.mi.ra.kee.ui.callouts.RichEditorView;
import io.mi.ra.kee.ui.callouts.suggestions.SuggestionCallback;
import io.mi.ra.kee.ui.callouts.suggestions.SuggestionResult;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewPostActivityEdit extends ToolbarActivity implements QueryTokenReceiver {

    /**
     * Title and body fields. onCreate makes both unfocusable for a REPOST, so in that case only
     * the caption and chips can change.
     */
    EditText titleInput;
    EditText bodyInput;
    /**
     * Caption editor that reports @-mention queries to onQueryReceived and also serves as the
     * SuggestionCallback that receives the matching users.
     */
    RichEditorView captionInput;

    /**
     * Preference file shared with the publish screen. Title, body and caption pass through it
     * HTML-escaped, with "none" marking an empty value.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    /**
     * Request body built by sendPost. It is reassigned only when the JSON text parses.
     */
    private JSONObject postJson;
    String savedTitle;
    String savedBody;
    /**
     * Read from preferences and unescaped in onCreate. sendPost later overwrites savedCaption with
     * the caption text plus hashtags.
     */
    String savedCaption;

    /**
     * Drives most branching: "REPOST" sends directly, "DRAFT" shows the delete menu item, and
     * anything else goes through the publish screen. It is compared with equals in several places,
     * so it must be non-null.
     */
    private String postType;

    /**
     * Style values taken as strings from the launching intent and forwarded unchanged. language is
     * also replaced by the spinner's text when the user picks an entry.
     */
    String language;
    String textAlign;
    String textColor;
    String fontType;
    String textSize;
    String bgColor;

    String postId;
    private ProgressDialog progressDialog;
    private String[] languages;
    private MaterialBetterSpinner languageSpinner;
    private AdView adView;
    String bgImageUrl;
    String bgImageId;
    String textBgColor;
    int mentionCount = 0;
    /**
     * Nine hashtag chips, bound to tag1 through tag9 in onCreate, whose view tags hold their
     * selected state.
     */
    private TextView tagNature, tagLove, tagTravel, tagLife, tagInspiration, tagFriendship, tagPoetry, tagThoughts, tagDiary;
    /**
     * Selected chips stored as " #tag " segments after a seed space. Example: selecting nature and
     * then love gives "  #nature  #love ", and clearing both leaves the single seed space.
     */
    String hashtags = " ";
    /**
     * Fourteen-digit timestamp set in onCreate and sent in the repost body.
     */
    private String creationToken;
    private Typeface boldTypeface;
    private Typeface regularTypeface;
    private Typeface italicTypeface;
    /**
     * Kept so onCreateOptionsMenu can set their visibility per post type.
     */
    private MenuItem deleteMenuItem, saveMenuItem;
    private JsonObjectRequest draftDeleteRequest;
    /**
     * Set from the helper's no-ads flag in onCreate.
     */
    private Boolean adsDisabled;

    /**
     * True when the text is only whitespace; for example "  \n" counts as empty.
     */
    private boolean isFieldEmpty(EditText input) {
        return input.getText().toString().trim().isEmpty();
    }

    private boolean isCaptionEmpty(RichEditorView input) {
        return input.getText().toString().trim().isEmpty();
    }

    /**
     * "none" is the sentinel that openPublishScreen stores for an empty field, and onCreate skips
     * filling any field that holds it.
     */
    private boolean isNoneValue(String s) {
        return s.toString().equals("none");
    }

    private void bindViews() {
        titleInput = (EditText) findViewById(R.id.title);
        bodyInput = (EditText) findViewById(R.id.body);
        captionInput = (RichEditorView) findViewById(R.id.caption);
    }

    /**
     * Set to the running activity at the end of onCreate. Response callbacks reach it through
     * getInstance to finish the screen.
     */
    static NewPostActivityEdit instance;

    /**
     * Checks only the active network. No network at all (null) and a network that is not yet
     * connected both count as unavailable.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        return netInfo != null && netInfo.isConnected();

    }

    /**
     * Saves title, body and caption for the publish screen, then starts that screen with the
     * post's style values. Each text is HTML-escaped so onCreate's unescape restores it. commit
     * writes synchronously, so the values are stored before the next screen reads them.
     */
    private void openPublishScreen() {

        if (isFieldEmpty(titleInput)) {

            prefsEditor.putString("title", "none");
            prefsEditor.commit();

        } else {

            // Trimmed and then escaped; for example "Tom & Jerry " is stored as "Tom &amp; Jerry".
            String inputTitle = titleInput.getText().toString().trim();
            String encodedInputTitle = org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(inputTitle);

            prefsEditor.putString("title", encodedInputTitle);
            prefsEditor.commit();
        }

        if (isFieldEmpty(bodyInput)) {

            prefsEditor.putString("body", "none");
            prefsEditor.commit();

        } else {

            String inputBody = bodyInput.getText().toString().trim();
            String encodedInputBody = org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(inputBody);

            prefsEditor.putString("body", encodedInputBody);
            prefsEditor.commit();
        }

        // A blank caption still carries any selected chips: the hashtags string alone is stored.
        // "none" is written only when hashtags has zero length.
        if (isCaptionEmpty(captionInput)) {

            if (hashtags.isEmpty()) {

                prefsEditor.putString("caption", "none");
                prefsEditor.commit();

            } else {

                prefsEditor.putString("caption", hashtags);
                prefsEditor.commit();

            }
        } else {

            // concatenate post caption and hashtags
            String inputCaption = captionInput.getText().toString().trim() + hashtags;
            // Chips follow the trimmed caption; for example "hello" plus " #love " gives "hello
            // #love " before escaping.
            String encodedInputCaption = org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(inputCaption);

            prefsEditor.putString("caption", encodedInputCaption);
            prefsEditor.commit();

        }

        // String.valueOf turns a missing (null) extra into the text "null", so the publish screen
        // gets a string for every key. The exception is post_type, which is passed as is.
        Intent intent = new Intent(NewPostActivityEdit.this, NewPostPublishEditActivity.class);
        intent.putExtra("post_id", String.valueOf(postId));
        intent.putExtra("text_color", String.valueOf(textColor));
        intent.putExtra("text_bg_color", String.valueOf(textBgColor));
        intent.putExtra("bg_color", String.valueOf(bgColor));
        intent.putExtra("text_size", String.valueOf(textSize));
        intent.putExtra("text_align", String.valueOf(textAlign));
        intent.putExtra("font_type", String.valueOf(fontType));
        intent.putExtra("post_type", postType);
        intent.putExtra("background_image_url", String.valueOf(bgImageUrl));
        intent.putExtra("language", String.valueOf(language));
        intent.putExtra("background_image_id", String.valueOf(bgImageId));
        startActivity(intent);


    }

    /**
     * Returns false when both title and body are blank, showing the error on the body field. It
     * also returns false when the caption names 11 or more users; otherwise it returns true.
     */
    private boolean validateInput() {

        if (titleInput.getText().toString().trim().isEmpty() && bodyInput.getText().toString().trim().isEmpty()) {

            bodyInput.setError(getString(R.string.err_msg_body));

            return false;

        } else {

            mentionCount = 0;

            String content = captionInput.getText().toString();

            // Each "@" followed by word characters counts once; for example "hi @ann and @bob_2!"
            // gives 2, and a bare "@" is not counted.
            Pattern pattern2 = Pattern.compile("@\\w+");
            Matcher matcher2 = pattern2.matcher(content);

            while (matcher2.find()) {
                mentionCount++;
            }

            // Ten mentions pass; an eleventh makes the check fail with a toast.
            if (mentionCount >= 11) {
                Toast.makeText(NewPostActivityEdit.this, "You can only tag 10 users", Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        return true;

    }

    /**
     * Flips the chip using its view tag as state: "not_clicked" means unselected, and any other
     * value means selected. It swaps the background and adds or removes " #nature " in hashtags.
     * The contains check stops a second add from duplicating the tag.
     */
    private void toggleNatureTag() {

        if (tagNature.getTag().equals("not_clicked")) {

            tagNature.setBackgroundDrawable(getResources().getDrawable(R.drawable.tag_design_selected));
            tagNature.setTag("clicked");

            if (hashtags != null && !hashtags.contains("#nature")) {
                hashtags += " #nature ";
            }

        } else {

            tagNature.setBackgroundDrawable(getResources().getDrawable(R.drawable.tag_design));
            tagNature.setTag("not_clicked");

            if (hashtags != null && hashtags.contains("#nature")) {
                // Removal matches the exact padded form that was added, so the neighbouring
                // segments keep their spacing.
                hashtags = hashtags.replace(" #nature ", "");
            }

        }

    }

    /**
     * Same pattern as toggleNatureTag, for " #love ".
     */
    private void toggleLoveTag() {

        if (tagLove.getTag().equals("not_clicked")) {

            tagLove.setBackgroundDrawable(getResources().getDrawable(R.drawable.tag_design_selected));
            tagLove.setTag("clicked");

            if (hashtags != null && !hashtags.contains("#love")) {
                hashtags += " #love ";
            }

        } else {

            tagLove.setBackgroundDrawable(getResources().getDrawable(R.drawable.tag_design));
            tagLove.setTag("not_clicked");

            if (hashtags != null && hashtags.contains("#love")) {
                hashtags = hashtags.replace(" #love ", "");
            }

        }

    }

    /**
     * Same pattern as toggleNatureTag, for " #travel ".
     */
    private void toggleTravelTag() {

        if (tagTravel.getTag().equals("not_clicked")) {

            tagTravel.setBackgroundDrawable(getResources().getDrawable(R.drawable.tag_design_selected));
            tagTravel.setTag("clicked");

            if (hashtags != null && !hashtags.contains("#travel")) {
                hashtags += " #travel ";
            }

        } else {

            tagTravel.setBackgroundDrawable(getResources().getDrawable(R.drawable.tag_design));
            tagTravel.setTag("not_clicked");

            if (hashtags != null && hashtags.contains("#travel")) {
                hashtags = hashtags.replace(" #travel ", "");
            }

        }

    }

    /**
     * Same pattern as toggleNatureTag, for " #life ".
     */
    private void toggleLifeTag() {

        if (tagLife.getTag().equals("not_clicked")) {

            tagLife.setBackgroundDrawable(getResources().getDrawable(R.drawable.tag_design_selected));
            tagLife.setTag("clicked");

            if (hashtags != null && !hashtags.contains("#life")) {
                hashtags += " #life ";
            }

        } else {

            tagLife.setBackgroundDrawable(getResources().getDrawable(R.drawable.tag_design));
            tagLife.setTag("not_clicked");

            if (hashtags != null && hashtags.contains("#life")) {
                hashtags = hashtags.replace(" #life ", "");
            }

        }

    }

    /**
     * Same pattern as toggleNatureTag, for " #inspiration ".
     */
    private void toggleInspirationTag() {

        if (tagInspiration.getTag().equals("not_clicked")) {

            tagInspiration.setBackgroundDrawable(getResources().getDrawable(R.drawable.tag_design_selected));
            tagInspiration.setTag("clicked");

            if (hashtags != null && !hashtags.contains("#inspiration")) {
                hashtags += " #inspiration ";
            }

        } else {

            tagInspiration.setBackgroundDrawable(getResources().getDrawable(R.drawable.tag_design));
            tagInspiration.setTag("not_clicked");

            if (hashtags != null && hashtags.contains("#inspiration")) {
                hashtags = hashtags.replace(" #inspiration ", "");
            }

        }

    }

    /**
     * Same pattern as toggleNatureTag, for " #friendship ".
     */
    private void toggleFriendshipTag() {

        if (tagFriendship.getTag().equals("not_clicked")) {

            tagFriendship.setBackgroundDrawable(getResources().getDrawable(R.drawable.tag_design_selected));
            tagFriendship.setTag("clicked");

            if (hashtags != null && !hashtags.contains("#friendship")) {
                hashtags += " #friendship ";
            }

        } else {

            tagFriendship.setBackgroundDrawable(getResources().getDrawable(R.drawable.tag_design));
            tagFriendship.setTag("not_clicked");

            if (hashtags != null && hashtags.contains("#friendship")) {
                hashtags = hashtags.replace(" #friendship ", "");
            }

        }

    }

    /**
     * Same pattern as toggleNatureTag, for " #poetry ".
     */
    private void togglePoetryTag() {

        if (tagPoetry.getTag().equals("not_clicked")) {

            tagPoetry.setBackgroundDrawable(getResources().getDrawable(R.drawable.tag_design_selected));
            tagPoetry.setTag("clicked");

            if (hashtags != null && !hashtags.contains("#poetry")) {
                hashtags += " #poetry ";
            }

        } else {

            tagPoetry.setBackgroundDrawable(getResources().getDrawable(R.drawable.tag_design));
            tagPoetry.setTag("not_clicked");

            if (hashtags != null && hashtags.contains("#poetry")) {
                hashtags = hashtags.replace(" #poetry ", "");
            }

        }

    }

    /**
     * Same pattern as toggleNatureTag, for " #thoughts ".
     */
    private void toggleThoughtsTag() {

        if (tagThoughts.getTag().equals("not_clicked")) {

            tagThoughts.setBackgroundDrawable(getResources().getDrawable(R.drawable.tag_design_selected));
            tagThoughts.setTag("clicked");

            if (hashtags != null && !hashtags.contains("#thoughts")) {
                hashtags += " #thoughts ";
            }

        } else {

            tagThoughts.setBackgroundDrawable(getResources().getDrawable(R.drawable.tag_design));
            tagThoughts.setTag("not_clicked");

            if (hashtags != null && hashtags.contains("#thoughts")) {
                hashtags = hashtags.replace(" #thoughts ", "");
            }

        }

    }

    /**
     * Same pattern as toggleNatureTag, for " #diary ".
     */
    private void toggleDiaryTag() {

        if (tagDiary.getTag().equals("not_clicked")) {

            tagDiary.setBackgroundDrawable(getResources().getDrawable(R.drawable.tag_design_selected));
            tagDiary.setTag("clicked");

            if (hashtags != null && !hashtags.contains("#diary")) {
                hashtags += " #diary ";
            }

        } else {

            tagDiary.setBackgroundDrawable(getResources().getDrawable(R.drawable.tag_design));
            tagDiary.setTag("not_clicked");

            if (hashtags != null && hashtags.contains("#diary")) {
                hashtags = hashtags.replace(" #diary ", "");
            }

        }

    }

    /**
     * Sends an in-process broadcast with action "LocalBroadcast", message "postRepost" and the
     * post id, after a repost succeeds.
     */
    private void broadcastRepost(String postId) {
        Intent intent = new Intent("LocalBroadcast");
        intent.putExtra("message", "postRepost");
        intent.putExtra("post_id", postId);
        LocalBroadcastManager.getInstance(NewPostActivityEdit.this).sendBroadcast(intent);
    }

    /**
     * Same broadcast action with message "postEdit" plus a "message_feed" extra. It is sent after
     * a draft is deleted.
     */
    private void broadcastPostEdit(String postId) {
        Intent intent = new Intent("LocalBroadcast");
        intent.putExtra("message", "postEdit");
        intent.putExtra("message_feed", "postEditFeed");
        intent.putExtra("post_id", postId);
        LocalBroadcastManager.getInstance(NewPostActivityEdit.this).sendBroadcast(intent);
    }

    /**
     * Starts a user search for the typed mention and returns at once with the single bucket name
     * "people-network". The results arrive later through captionInput's onSuggestionsReceived
     * under that same bucket name.
     */
    @Override
    public List<String> onQueryReceived(QueryToken query) {
        final List<String> buckets = Arrays.asList("people-network");

        final String host = "https://www.postapp.example/api/v1/users/search";
        searchUsers(query, host, captionInput);

        return buckets;
    }

    /**
     * Reused list of the latest suggestions; each successful search response clears and refills
     * it.
     */
    ArrayList<MentionSuggestion> suggestions = new ArrayList<>();

    /**
     * Sends an authenticated GET for users matching the query. The response listener passes
     * error-free payloads to handleSearchResponse and otherwise toasts the server's message. The
     * error listener prefers the server's JSON message and falls back to a fixed toast chosen by
     * error type.
     */
    private void searchUsers(final QueryToken query, String hostname, final SuggestionCallback suggestionCallback) {

        android.net.Uri.Builder siteUri = Uri.parse(hostname).buildUpon();
        // substring(1) drops the token's first character, so the query "@jo" is sent as
        // search[q]=jo.
        siteUri.appendQueryParameter("search[q]", query.getTokenString().substring(1));

        com.android.volley.toolbox.JsonObjectRequest jsonArrayRequest = new com.android.volley.toolbox.JsonObjectRequest
                (com.android.volley.Request.Method.GET, siteUri.toString(),
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {

                                    // Any exception from parsing, including one thrown inside
                                    // handleSearchResponse, is caught below and only printed, so
                                    // no suggestions are delivered for that query.
                                    boolean error = response.getBoolean("error");

                                    if (!error) {
                                        handleSearchResponse(response, query, suggestionCallback);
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

                        if (error != null) {

                            // A networkResponse means the server answered with an error status.
                            // Its body is read as UTF-8 JSON, and the message is shown only when
                            // "error" is true; parse failures are ignored silently.
                            if (error.networkResponse != null) {

                                try {
                                    String responseBody = new String(error.networkResponse.data, "utf-8");
                                    JSONObject data = new JSONObject(responseBody);
                                    boolean errorNode = data.getBoolean("error");

                                    if (errorNode) {
                                        showToast(data.getString("message"));
                                    }

                                } catch (JSONException e) {
                                } catch (UnsupportedEncodingException errora) {

                                }

                            } else {

                                // With no response, the error's type picks a fixed toast, and
                                // types not listed show nothing.
                                if (error instanceof NetworkError) {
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
                    }
                }) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                // Sends the logged-in user's token and the helper's API value, both read when
                // Volley asks for the headers.
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }

        };

        // Sets a 5000 ms first timeout, up to 2 retries and a backoff of 2.0. Volley adds timeout
        // × 2 on each retry, giving 5000, 15000 and then 45000 ms across at most three attempts.
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(5000,
                2,
                2.0F));
        // Caching is off so every search reaches the server. The "SEARCH" tag lets these requests
        // be cancelled as a group.
        jsonArrayRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(jsonArrayRequest, "SEARCH");

    }

    private void handleSearchResponse(JSONObject jsonObject, QueryToken query, SuggestionCallback suggestionCallback) throws JSONException {

        boolean error = jsonObject.getBoolean("error");

        if (!error) {

            JSONArray users = jsonObject.optJSONArray("users");

            // Clearing first keeps entries from an earlier query out of this result.
            if (!suggestions.isEmpty())
                suggestions.clear();

            for (int i = 0; i < users.length(); i++) {

                JSONObject obj = users.optJSONObject(i);
                MentionSuggestion suggestion = new MentionSuggestion("@" + obj.optString("username"));
                suggestions.add(suggestion);

            }

            // The callback receives the shared list object itself, which later searches clear and
            // refill.
            SuggestionResult suggestionResult = new SuggestionResult(query, suggestions);
            suggestionCallback.onSuggestionsReceived(suggestionResult, "people-network");

        } else {

            if (!suggestions.isEmpty())
                suggestions.clear();

        }

    }

    /**
     * Reposts the post. It fills postId into the "_ID_" slot of url_send, builds the JSON body,
     * shows a blocking progress dialog and POSTs with the same auth headers as searchUsers. On
     * success code 1 it broadcasts the repost, closes this screen and opens MainFeed.
     */
    public void sendPost(String url_send) {

        // Cancelling earlier "SEND_POST" requests first means a repeated tap leaves only the
        // newest request queued.
        MyApplication.getInstance().cancelPendingRequests("SEND_POST");

        String withId = url_send.replace("_ID_", String.valueOf(postId));

        // Chips are appended to the raw caption; for example "nice" plus "  #love " gives "nice
        // #love ", which is trimmed and escaped below.
        savedCaption = captionInput.getText().toString() + hashtags;

        try {

            // Title, body, caption and font are escaped and wrapped in quotes. Colors, size,
            // alignment, language and creation token are inserted bare, so each must already be
            // valid JSON text, such as a number or a quoted string. The 14-digit creation token is
            // read as a number. If parsing throws, the exception is printed and postJson keeps its
            // earlier value.
            postJson = new JSONObject("{\"post\":{\"title\": " + "\"" + org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(savedTitle.trim()) + "\"" + "," + "\"body\": " + "\"" + org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(savedBody.trim()) + "\"" + "," + "\"caption\": " + "\"" + org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(savedCaption.trim()) + "\"" + "," + "\"text_color\": " + textColor + "," + "\"bg_color\": " + bgColor + "," + "\"text_font\": " + "\"" + org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(fontType) + "\"" + "," + "\"text_size\": " + textSize + "," + "\"text_align\": " + textAlign + "," + "\"language\": " + language + "," + "\"creation_token\": " + creationToken + " }}");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String initService = "Reposting...";
        showProgress(initService);

        com.android.volley.toolbox.JsonObjectRequest jsonArrayRequest = new com.android.volley.toolbox.JsonObjectRequest
                (com.android.volley.Request.Method.POST, withId, postJson,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {

                                    // Dismissed before parsing so the dialog closes whatever the
                                    // outcome.
                                    dismissProgress();

                                    boolean error = response.getBoolean("error");
                                    if (!error) {
                                        // "success" arrives as a string and is parsed; only the
                                        // value 1 counts, and any other number shows a generic
                                        // toast.
                                        int code = Integer.parseInt(response.getString("success"));
                                        if (code == 1) {

                                            broadcastRepost(postId);

                                            // getInstance returns the activity stored by onCreate,
                                            // normally this same screen, so both finish calls
                                            // target it. MainFeed is started in between.
                                            NewPostActivityEdit.getInstance().finish();
                                            Intent intent = new Intent(NewPostActivityEdit.this, MainFeed.class);
                                            startActivity(intent);
                                            NewPostActivityEdit.this.finish();

                                        } else {
                                            Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        String message = response.getString("message");
                                        Toast.makeText(getApplicationContext(), "" + message, Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The progress dialog closes first on every error path; the messages then
                        // follow the same rules as in searchUsers.
                        dismissProgress();
                        if (error != null) {

                            if (error.networkResponse != null) {

                                try {
                                    String responseBody = new String(error.networkResponse.data, "utf-8");
                                    JSONObject data = new JSONObject(responseBody);
                                    boolean errorNode = data.getBoolean("error");
                                    if (errorNode) {
                                        String message = data.getString("message");
                                        Toast.makeText(getApplicationContext(), "" + message, Toast.LENGTH_SHORT).show();
                                    }

                                } catch (JSONException e) {
                                } catch (UnsupportedEncodingException errora) {

                                }

                            } else {

                                if (error instanceof NetworkError) {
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
                    }

                }) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }

            // Form-style map of the same fields as the JSON body, with the caption already
            // including hashtags.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("title", titleInput.getText().toString());
                params.put("body", bodyInput.getText().toString());
                params.put("caption", savedCaption);
                params.put("text_color", String.valueOf(textColor));
                params.put("bg_color", String.valueOf(bgColor));
                params.put("text_align", String.valueOf(textAlign));
                params.put("text_font", String.valueOf(fontType));
                params.put("text_size", String.valueOf(textSize));
                params.put("language", String.valueOf(language));
                params.put("creation_token", String.valueOf(creationToken));
                return params;
            }

        };

        // Same retry schedule as the search (5000, 15000 and 45000 ms over up to three attempts).
        // It uses the "SEND_POST" tag that sendPost cancels on entry.
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(5000,
                2,
                2.0F));
        jsonArrayRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(jsonArrayRequest, "SEND_POST");

    }

    /**
     * Each call creates a new non-cancelable dialog and keeps only the latest in progressDialog,
     * so dismissProgress closes that one alone.
     */
    public void showProgress(String message) {

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();

    }

    public void showToast(String error) {
        Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
    }

    /**
     * Confirmation dialog built on the delete layout, with the btnGallery view used for its
     * message text. Accept dismisses it and deletes the draft by postId, but only when a network
     * is connected; reject just dismisses it.
     */
    public void showDiscardDialog() {

        final Dialog dialog = new Dialog(NewPostActivityEdit.this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.view_dialog_delete);

        TextView titleText = (TextView) dialog.findViewById(R.id.btnGallery);
        titleText.setText("Are you sure you want to discard this draft?");

        Button acceptDialogButton = (Button) dialog.findViewById(R.id.btnAccept);
        acceptDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();

                if (isNetworkAvailable()) {
                    String userDraft = "https://www.postapp.example/api/v1/posts/_ID_".replace("_ID_", String.valueOf(postId));
                    deleteDraft(userDraft);
                } else {
                    showToast("No internet connection");
                }

            }
        });

        // Exit Button
        Button rejectDialogButton = (Button) dialog.findViewById(R.id.btnReject);
        rejectDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });

        dialog.show();
    }

    /**
     * Sends an authenticated DELETE for the draft. On success code 1 it broadcasts the change,
     * shows a toast, finishes this screen and opens DraftsActivity. A server-reported error shows
     * its message, and other failures follow searchUsers' rules.
     */
    private void deleteDraft(String url_delete) {

        draftDeleteRequest = new com.android.volley.toolbox.JsonObjectRequest
                (com.android.volley.Request.Method.DELETE, url_delete,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {

                                    boolean error = response.getBoolean("error");

                                    if (!error) {

                                        // optString yields "" when "success" is missing, and
                                        // parseInt("") then throws. The catch below prints the
                                        // exception and nothing else happens.
                                        int code = Integer.parseInt(response.optString("success"));

                                        if (code == 1) {

                                            broadcastPostEdit(postId);

                                            Toast.makeText(NewPostActivityEdit.this, "Draft deleted", Toast.LENGTH_SHORT).show();
                                            Intent i = new Intent(NewPostActivityEdit.this, DraftsActivity.class);
                                            // Finishes this screen and then the stored instance
                                            // before DraftsActivity is started.
                                            finish();
                                            if(NewPostActivityEdit.getInstance() != null) {
                                                NewPostActivityEdit.getInstance().finish();
                                            }
                                            startActivity(i);

                                        }

                                    } else {
                                        String errorMsg = response.getString("message");
                                        showToast(errorMsg);
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        if (error != null) {

                            if (error.networkResponse != null) {

                                try {
                                    String responseBody = new String(error.networkResponse.data, "utf-8");
                                    JSONObject data = new JSONObject(responseBody);
                                    boolean errorNode = data.getBoolean("error");
                                    if (errorNode) {
                                        String errorMsg = data.getString("message");
                                        showToast(errorMsg);
                                    }

                                } catch (JSONException e) {
                                } catch (UnsupportedEncodingException errora) {

                                }

                            } else {

                                if (error instanceof NetworkError) {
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
                    }

                }) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                return headers;
            }

        };

        // Zero retries with backoff 1.0 means a single attempt with a 5000 ms timeout. No tag is
        // given, so the "SEARCH" and "SEND_POST" cancels leave this request alone.
        draftDeleteRequest.setRetryPolicy(new DefaultRetryPolicy(5000,
                0,
                1.0F));
        draftDeleteRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(draftDeleteRequest);

    }

    /**
     * Returns the activity saved at the end of onCreate. If none has been saved, a new object is
     * built with the constructor and kept.
     */
    public static NewPostActivityEdit getInstance() {
        if (instance == null) {
            instance = new NewPostActivityEdit();
        }
        return instance;
    }

    /**
     * The null check lets this run even before any dialog was shown.
     */
    public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Base handling runs first, then the soft keyboard is hidden from whichever view still has
     * focus. With no focused view, nothing is hidden.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        View currentFocus = getCurrentFocus();
        if (currentFocus != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
    }

    /**
     * Handles only R.id.checkbox. Checked: appends "©" plus the username on a new line unless
     * present, and strips "By unknown writer" from the caption. Unchecked: removes that credit and
     * appends "\nBy unknown writer" to the trimmed caption unless present. For example, body "Poem
     * " with user ann becomes "Poem\n©ann".
     */
    public void onCheckboxClicked(View view) {

        boolean checked = ((CheckBox) view).isChecked();

        String inputBody = bodyInput.getText().toString();
        String inputCaption = captionInput.getText().toString();

        switch (view.getId()) {

            case R.id.checkbox:
                if (checked) {

                    String credit = "\u00A9" + MyApplication.getInstance().getHelper().getUser().getUsername();

                    if (!inputBody.contains(credit)) {
                        inputBody = inputBody.trim() + "\n" + credit;
                        bodyInput.setText(inputBody);
                    }

                    inputCaption = inputCaption.replace("By unknown writer", "");
                    captionInput.setText(inputCaption);

                } else {

                    String credit = "\u00A9" + MyApplication.getInstance().getHelper().getUser().getUsername();

                    inputBody = inputBody.replace(credit, "");
                    bodyInput.setText(inputBody);

                    if (!inputCaption.contains("By unknown writer")) {
                        inputCaption = inputCaption.trim() + "\nBy unknown writer";
                        captionInput.setText(inputCaption);
                    }

                }
                break;
        }

    }

    /**
     * Later steps depend on earlier ones: views are bound first, then intent extras and
     * preferences are read before the menu and send logic use postType and language.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_post);

        bindViews();
        setActionBarTitle("Compose");
        enableBackNavigation();

        // Preference file "SELNEZO" opened in private mode (0); it is the same file
        // openPublishScreen writes.
        prefs = getSharedPreferences("SELNEZO", 0);
        prefsEditor = prefs.edit();
        Intent intent = getIntent();
        // Extras may be absent, but a missing post_type or language makes the equals and substring
        // calls below throw.
        postId = intent.getStringExtra("post_id");
        textAlign = intent.getStringExtra("text_align");
        textColor = intent.getStringExtra("text_color");
        textBgColor = intent.getStringExtra("text_bg_color");
        fontType = intent.getStringExtra("font_type");
        textSize = intent.getStringExtra("text_size");
        bgColor = intent.getStringExtra("bg_color");
        postType = intent.getStringExtra("post_type");
        bgImageUrl = intent.getStringExtra("background_image_url");
        bgImageId = intent.getStringExtra("background_image_id");
        language = intent.getStringExtra("language");

        // Initialize categories
        tagNature = (TextView) findViewById(R.id.tag1);
        tagLove = (TextView) findViewById(R.id.tag2);
        tagTravel = (TextView) findViewById(R.id.tag3);
        tagLife = (TextView) findViewById(R.id.tag4);
        tagInspiration = (TextView) findViewById(R.id.tag5);
        tagFriendship = (TextView) findViewById(R.id.tag6);
        tagPoetry = (TextView) findViewById(R.id.tag7);
        tagThoughts = (TextView) findViewById(R.id.tag8);
        tagDiary = (TextView) findViewById(R.id.tag9);

        // Each chip's click toggles its own segment in hashtags through the matching toggle
        // method.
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

        // After the ad is requested, a no-ads flag of "1" hides the ad view and sets adsDisabled.
        // A flag of "0", or no flag, keeps it visible; any other value leaves adsDisabled unset.
        MobileAds.initialize(this, getString(R.string.admob_app_id));
        adView = (AdView) findViewById(R.id.adview);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        if(MyApplication.getInstance().getHelper().getNoAds() != null) {

            if(MyApplication.getInstance().getHelper().getNoAds().equals("1")) {

                adsDisabled = true;
                if(adView != null) {
                    adView.setVisibility(View.GONE);
                }

            } else if(MyApplication.getInstance().getHelper().getNoAds().equals("0")) {
                adsDisabled = false;
            }

        } else {
            adsDisabled = false;
        }

        // For a REPOST, title and body cannot take focus or clicks, so only the caption, chips and
        // checkbox can change them.
        if (postType.equals("REPOST")) {
            titleInput.setFocusable(false);
            titleInput.setFocusableInTouchMode(false);
            titleInput.setClickable(false);
            bodyInput.setFocusable(false);
            bodyInput.setFocusableInTouchMode(false);
            bodyInput.setClickable(false);
        }

        languageSpinner = (MaterialBetterSpinner) findViewById(R.id.spinner);

        // Missing keys default to "0". The values are unescaped, reversing openPublishScreen's
        // escaping; for example "Tom &amp; Jerry" becomes "Tom & Jerry".
        savedTitle = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(prefs.getString("title", "0"));
        savedBody = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(prefs.getString("body", "0"));
        savedCaption = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(prefs.getString("caption", "0"));

        boldTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto/Roboto-Bold.ttf");
        regularTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto/Roboto-Regular.ttf");
        italicTypeface = Typeface.createFromAsset(getAssets(), "fonts/Quicksand/Quicksand-Italic.otf");

        // Registers this activity so that typing a mention in the caption calls onQueryReceived.
        captionInput.setQueryTokenReceiver(this);
        captionInput.setHint("Caption it (Use hashtags, tag your friends)");

        // Display names offered in the spinner; the chosen text becomes language.
        languages = new String[]{"English", "Arabic", "Hindi", "Urdu", "Assamese", "Bengali", "Croatian",
                "Filipino", "French", "German", "Gujarati", "Indonesian", "Italian", "Korean", "Malayalam", "Marathi",
                "Telugu", "Kannada", "Oriya", "Portuguese", "Punjabi", "Russian", "Spanish", "Tamil", "Turkish", "Vietnamese",
                "Dutch", "Chinese", "Danish", "Bosnian", "Finnish", "Greek", "Norwegian", "Persian", "Polish", "Romanian", "Serbian", "Bulgarian", "Czech",
                "Hebrew", "Hungarian", "Icelandic", "Swedish", "Thai", "Ukranian", "Other"};

        // Adding items to spinner
        ArrayAdapter<String> adapter = new ArrayAdapter<>(NewPostActivityEdit.this,
                android.R.layout.simple_spinner_dropdown_item, languages);
        languageSpinner.setAdapter(adapter);
        String originalLang = language;
        // Capitalizes the incoming language for the hint, so "english" becomes "English". An empty
        // string would make substring(0, 1) throw.
        String capitalizedLang = originalLang.substring(0, 1).toUpperCase() + originalLang.substring(1);
        languageSpinner.setHint(capitalizedLang);

        titleInput.setTypeface(boldTypeface);
        bodyInput.setTypeface(regularTypeface);

        // Formats the current time as yyyyMMddHHmmss in the default zone, giving 14 digits that
        // serve as the creation token for sendPost.
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMddHHmmss");
        Date now = new Date();
        String strDate = sdfDate.format(now);
        creationToken = strDate;

        // "none" means the field was saved empty, so it stays blank. The default "0" is not
        // excluded and would be shown as text.
        if (!isNoneValue(savedTitle)) {
            titleInput.setText(savedTitle);
        }

        if (!isNoneValue(savedBody)) {
            bodyInput.setText(savedBody);
        }

        if (!isNoneValue(savedCaption)) {
            captionInput.setText(savedCaption);
        }

        languageSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView arg0, View arg1, int arg2, long arg3) {
                // The spinner's displayed text, for example "French", replaces the value from the
                // intent.
                language = languageSpinner.getText().toString();
            }

        });

        // Stored last, once all views exist, for callers of getInstance.
        instance = this;

    }

    /**
     * Save is always hidden. A REPOST hides delete and locks the spinner showing the current
     * language; a DRAFT shows delete, and every other type hides it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_compose, menu);
        deleteMenuItem = menu.findItem(R.id.menu_delete);
        saveMenuItem = menu.findItem(R.id.menu_save);

        saveMenuItem.setVisible(false);

        if (postType.equals("REPOST")) {
            deleteMenuItem.setVisible(false);
            languageSpinner.setEnabled(false);
            languageSpinner.setText(language);
        } else {

            if (postType.equals("DRAFT")) {
                deleteMenuItem.setVisible(true);
            } else {
                deleteMenuItem.setVisible(false);
            }

        }

        return true;
    }

    /**
     * Send branches on postType. A REPOST posts immediately through sendPost, which fills the
     * "_ID_" placeholder. Otherwise invalid input returns false with nothing sent, and valid input
     * opens the publish screen. Delete opens the discard dialog.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.menu_send:

                if (postType.equals("REPOST")) {
                    String url_send = "https://www.postapp.example/api/v1/posts/_ID_/repostings";
                    sendPost(url_send);
                } else {
                    boolean isSelected = validateInput();
                    if (!isSelected) return false;
                    openPublishScreen();
                }

                break;

            case R.id.menu_delete:

                showDiscardDialog();

                break;

            default:
                break;
        }

        return true;
    }

    /**
     * These lifecycle hooks only defer to the base class.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
