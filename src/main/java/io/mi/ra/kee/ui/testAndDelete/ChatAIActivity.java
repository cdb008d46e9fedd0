/*
 * Runs a chat screen where the user types up to ten words and a text-generation HTTP service
 * replies with a continuation, shown as messages from a bot user in a RecyclerView. onCreate binds
 * the views, sets up ads and reads the stored last-suggestion date to decide canAskSuggestion,
 * then setupChat seeds the list with a welcome message. A send click goes through validateInput,
 * which either appends a bot message explaining the refusal or lets onSendClickListener log
 * analytics and call requestSuggestion. That call's response handler appends the reply, stores
 * today's date and blocks further requests. Long-pressing a message copies its text and opens a
 * contextual action bar, and mention queries typed in the editor go to searchUsers. Every Volley
 * request sends auth headers taken from the app helper's current user.
 */
package io.mi.ra.kee.ui.testAndDelete;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.OtherUserProfile;
import io.mi.ra.kee.ui.activity.ToolbarActivity;
import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.callouts.MentionSuggestion;
import io.mi.ra.kee.ui.callouts.RichEditorView;
import io.mi.ra.kee.ui.callouts.suggestions.SuggestionCallback;
import io.mi.ra.kee.ui.callouts.suggestions.SuggestionResult;
import io.mi.ra.kee.ui.callouts.tokens.QueryToken;
import io.mi.ra.kee.ui.callouts.tokens.QueryTokenReceiver;
import io.mi.ra.kee.ui.model.Conversation;
import io.mi.ra.kee.ui.model.Stub;
import io.mi.ra.kee.ui.model.User;
import io.mi.ra.kee.ui.view.SendCommentButton;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements five listener interfaces at once, so its views, the adapter and the request fields
 * are shared by refresh, mention, comment-action, comment-click and send callbacks.
 */
public class ChatAIActivity extends ToolbarActivity implements
        SwipeRefreshLayout.OnRefreshListener,
        QueryTokenReceiver,
        CommentAdapter.CommentActionListener,
        CommentAdapter.CommentViewHolder.CommentClickListener, SendCommentButton.OnSendClickListener {

    /**
     * Read in onCreate from the intent extra "arg_drawing_start_location", with 0 when the extra
     * is absent.
     */
    private int drawingStartLocation;

    LinearLayout contentRoot;

    RecyclerView commentsList;
    /**
     * Substituted into the _ID_ placeholder of the comment URLs through String.valueOf.
     */
    private String postId;

    private SwipeRefreshLayout refreshLayout;

    /**
     * Opened in onCreate from the preferences file "SELNEZO" in mode 0, which is
     * Context.MODE_PRIVATE.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    RichEditorView inputEditor;
    SendCommentButton sendButton;

    /**
     * Log tag; the suggestion response is logged under this tag with "_ai" appended.
     */
    private String tag = ChatAIActivity.class.getSimpleName();
    private int retryCount = 0;
    private ProgressBar progressBar;

    /**
     * One list instance reused by every mention search: handleUserSearchResponse clears and
     * refills it, and the same instance is handed to SuggestionResult.
     */
    ArrayList<MentionSuggestion> mentionUsers = new ArrayList<>();
    /**
     * HTML-escaped copy of the most recent text sent to the suggestion service.
     */
    private String lastQuery;
    private CommentAdapter chatAdapter;
    /**
     * Holds whichever request was built last, by loadComments or by requestSuggestion.
     */
    private JsonObjectRequest pendingRequest;
    private FloatingActionButton fab;
    /**
     * The row that was long-pressed; it gets a light blue background while the action bar is open
     * and is set back to white when the action mode ends.
     */
    private View selectedView;
    private MenuItem saveMenuItem;

    /**
     * One callback instance, reused every time the contextual action bar is started.
     */
    private ActionModeCallback actionModeCallback = new ActionModeCallback();

    private FirebaseAnalytics analytics;

    /**
     * Non-null only while the contextual action bar is showing; onItemLongClick refuses a new
     * selection while it is set, so at most one row is selected at a time.
     */
    private ActionMode actionMode;

    /**
     * Set in onCreate from the helper's no-ads value: "1" gives true, while "0", null or any other
     * value leaves it false.
     */
    private Boolean adsDisabled = false;

    private void searchUsers(final QueryToken queryToken, String url,
                             final SuggestionCallback callback) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        builder.appendQueryParameter("search[q]", queryToken.getTokenString().substring(1));
        JsonObjectRequest searchRequest = new JsonObjectRequest(Request.Method.GET, builder.toString(),
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // A false error flag passes the body on for parsing; a true flag shows the
                        // server's message. Any exception is only printed, so the callback is
                        // never called for that query.
                        try {
                            // check for error flag

                            if (response.getBoolean("error") == false) {
                                handleUserSearchResponse(response, queryToken, callback);
                            } else {
                                // error in fetching users
                                showToast(response.getString("message"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // When the server sent a body, it is parsed as JSON and its message is shown only
                // if its error flag is true; decoding or JSON failures are ignored without a
                // toast. Without a body, the Volley error subclass picks the toast text, checked
                // in the order written, and a type matching none of the branches shows nothing.
                if (error != null) {
                    if (error.networkResponse != null) {
                        try {

                            String body = new String(error.networkResponse.data, "utf-8");
                            JSONObject jsonObject = new JSONObject(body);
                            if (jsonObject.getBoolean("error"))
                                showToast(jsonObject.getString("message"));
                        } catch (UnsupportedEncodingException | JSONException e) {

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
            @Override
            public Map<String, String> getHeaders() {
                // Headers are built when Volley sends the request, so both values come from the
                // helper's user at send time, not when the request was created.
                Map<String, String> headers = new HashMap<String, String>();

                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());

                return headers;
            }
        };

        // Initial timeout 5000 ms, two retries, backoff multiplier 2; Volley adds timeout times
        // multiplier on each retry, so the attempts wait 5000, 15000 and 45000 ms.
        searchRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, (float) 2));
        // Adding the request to the queue along with a unique string tag
        searchRequest.setShouldCache(false);
        // Queued under the tag "SEARCH", separate from the "COMMENT" tag that onSendClickListener
        // cancels.
        MyApplication.getInstance().addToRequestQueue(searchRequest, "SEARCH");
    }

    /**
     * Passed to sendButton.setCurrentState after every bot reply; this class only ever assigns it
     * 1.
     */
    int chatState = 1;


    /**
     * Disables the send button and shows the swipe spinner as a busy marker; both are turned back
     * on in either listener. The user's text and a bot "give me some time" message are appended at
     * once, then the trimmed text is sent as the str parameter of a GET to the generation
     * endpoint.
     */
    private void requestSuggestion(String url, String comment) {
        sendButton.setEnabled(false);

        // Kept escaped so characters such as < and & are stored as HTML entities rather than raw.
        lastQuery = org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(comment);
        refreshLayout.setRefreshing(true);
        Uri.Builder builder = Uri.parse("https://203.0.113.10:6060/api/gentext").buildUpon();
        // Uri.Builder percent-encodes the text, so spaces and punctuation reach the server intact.
        builder.appendQueryParameter("str", comment);

        // Local echo of the user's own message, with "@" put in front of the logged-in username
        // and that user's id and photo.
        final User tempUser = new User("@"+MyApplication.getInstance().getHelper().getUser().getUsername(),
                MyApplication.getInstance().getHelper().getUser().getUserId(),
                MyApplication.getInstance().getHelper().getUser().getPhoto());
        final Conversation tempComment = new Conversation(tempUser, comment, "now", 1);
        User tempUser1 = new User("@quill_helper", 1, "photo");

         // The waiting message stays in the list; the response appends further messages after it
         // instead of replacing it.
         assistantComment = new Conversation(tempUser1, "Give me some time to " +
                "think of the next few lines. Please don't leave this chat...", "now", 1);

        if (chatAdapter != null) {
            if (assistantComment != null){
                chatAdapter.addComment(tempComment);
            }
            chatAdapter.addComment(assistantComment);
            chatAdapter.setAnimationDone(false);
            chatAdapter.setStaggerEnabled(false);
            // Scrolls by an estimate: first visible row height times item count, e.g. 120 px times
            // 5 items gives 600 px. It is skipped when no row has been laid out yet.
            if (commentsList.getChildAt(0) != null) {
                commentsList.smoothScrollBy(0, commentsList.getChildAt(0).getHeight() * chatAdapter.getItemCount());
            }
        }
        // Cleared only after the text has been copied into both the echo message and the request
        // URL.
        inputEditor.setText(null);


        pendingRequest = new JsonObjectRequest(Request.Method.GET, builder.toString(),
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // Re-enabled before parsing, so a malformed reply cannot leave the send
                        // button disabled.
                        sendButton.setEnabled(true);
                        refreshLayout.setRefreshing(false);

                        try {
                            Log.d(tag + "_ai", response.toString());
                            // On success the daily limit takes effect twice: canAskSuggestion goes
                            // false for this screen, and today's date in yyyyMMdd form is saved,
                            // which onCreate compares with the current date on the next launch.
                            // The reply text gets "..." appended; when the error flag is true the
                            // server's text is shown as it is and no limit is recorded.
                            if (response.getBoolean("error") == false) {
                                int success = response.getInt("success");
                                canAskSuggestion = false;
                                MyApplication.getInstance().getHelper().setLastSuggestionDate(new SimpleDateFormat("yyyyMMdd").format(new Date()));

                                User singleUser = new User("@quill_helper", 0, "photo");
                                assistantComment = new Conversation(singleUser, response.getString("text")+"...", "now", 1);
                            } else {
                                User singleUser = new User("@quill_helper", 0, "photo");
                                assistantComment = new Conversation(singleUser, response.getString("text"), "now", 1);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            assistantComment = null;
                            showToast("Something went wrong");
                        }
                        if (chatAdapter != null) {
                            if (assistantComment!= null) {
                                chatAdapter.addComment(assistantComment);
                            }
                            chatAdapter.setAnimationDone(false);
                            chatAdapter.setStaggerEnabled(false);
                            if (commentsList.getChildAt(0) != null) {
                                commentsList.smoothScrollBy(0, commentsList.getChildAt(0).getHeight() * chatAdapter.getItemCount());
                            }
                        }
                        inputEditor.setText(null);
                        chatState = 1;
                        sendButton.setCurrentState(chatState);

                        // This follow-up hint is appended after every response, including one
                        // whose parsing failed.
                        User singleUser = new User("@quill_helper", 1, "photo");
                        Conversation assistantComment2 = new Conversation(singleUser, "You can long press and copy the above " +
                                "and paste it while composing your post.And please don't forget to give me feedback, " +
                                "it will help my creators to decide my future.", "now", 1);
                        if (chatAdapter != null) {
                            if (assistantComment2 != null)
                                chatAdapter.addComment(assistantComment2);
                            chatAdapter.setAnimationDone(false);
                            chatAdapter.setStaggerEnabled(false);
                            if (commentsList.getChildAt(0) != null) {
                                commentsList.smoothScrollBy(0, commentsList.getChildAt(0).getHeight() * chatAdapter.getItemCount());
                            }
                        }
                        chatState = 1;
                        sendButton.setCurrentState(chatState);

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The error path also restores the button and spinner. A server body is read for
                // its "text" field, not "message" as in the other requests, and a body that cannot
                // be parsed gives a generic toast.
                sendButton.setEnabled(true);
                refreshLayout.setRefreshing(false);
                Log.d(tag, error.toString());
                if (error != null) {
                    if (error.networkResponse != null) {
                        try {

                            String body = new String(error.networkResponse.data, "utf-8");
                            JSONObject jsonObject = new JSONObject(body);
                            if (jsonObject.getBoolean("error"))
                                Toast.makeText(getApplicationContext(), jsonObject.getString("text") + "", Toast.LENGTH_SHORT).show();
                        } catch (UnsupportedEncodingException | JSONException e) {
                            showToast("Something went wrong");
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
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();

                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());

                return headers;
            }
        };
        // Initial timeout 6000 ms, two retries, backoff 2, so the attempts wait 6000, 18000 and
        // 54000 ms.
        pendingRequest.setRetryPolicy(
                new DefaultRetryPolicy(6000, 2, (float) 2));
        pendingRequest.setShouldCache(false);
        // The "COMMENT" tag is what onSendClickListener cancels before queuing a new suggestion,
        // so only the latest one stays pending.
        MyApplication.getInstance().addToRequestQueue(pendingRequest, "COMMENT");
    }


    private void handleUserSearchResponse(JSONObject response, QueryToken queryToken, SuggestionCallback callback) throws JSONException {
        if (response.getBoolean("error") == false) {
            JSONArray userSearchResponseArray = response.optJSONArray("users");

            // The previous query's matches are dropped so results from separate searches never
            // mix.
            if (!mentionUsers.isEmpty())
                mentionUsers.clear();

            for (int i = 0; i < userSearchResponseArray.length(); i++) {
                JSONObject userObject = userSearchResponseArray.optJSONObject(i);

                MentionSuggestion mentionSuggestion = new MentionSuggestion("@" + userObject.optString("username"));
                mentionUsers.add(mentionSuggestion);
            }

            callback.onSuggestionsReceived(new SuggestionResult(queryToken, mentionUsers), "people-network");

        } else {
            // With the error flag set, the list is emptied and the callback is not called.
            if (!mentionUsers.isEmpty())
                mentionUsers.clear();
        }
    }


    /**
     * Returns true at the first character found in the fixed punctuation set. Letters, digits and
     * spaces pass, and an empty string returns false because the loop never runs. Example: "hi!"
     * returns true at index 2, and "hello" returns false at index 4.
     */
    private boolean containsSpecialCharacters(String s) {

        for(int i = 0; i < s.length(); i++) {


            if("!@#$%&*()'+,-./:;<=>?[]^_`{|}".contains(Character.toString(s.charAt(i)))){
                return true;

            }else if( i == (s.length() - 1)){
                return false;
            }
        }
        return false;
    }

    /**
     * Counts a word at index 0 when that character is not a space, and at every non-space that
     * follows a space. Example: " a  b c" gives 3 and an empty string gives 0. Only the space
     * character separates words, so "a\nb" counts as 1.
     */
    private int countWords(String String){
        char checkWhiteSpace[] = new char[String.length()];
        int wordCount = 0;

        for (int x = 0; x < String.length(); x++) {
            checkWhiteSpace[x]= String.charAt(x);
            // increase the word count if a non-space character is
            // preceded by a space or starts the string
            if (checkWhiteSpace[x] != ' ' && x > 0 && checkWhiteSpace[x-1] == ' '
                    || checkWhiteSpace[0] != ' ' &&  x==0) {
                wordCount++;
            }
        }
        return wordCount;
    }


    /**
     * Hides the fab and shows the progress bar while comments load. On success the parsed list
     * replaces the adapter; on error the fab comes back so the user can tap to retry.
     */
    private void loadComments(String url) {
        setFabVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        pendingRequest = new JsonObjectRequest(Request.Method.GET, url,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        progressBar.setVisibility(View.GONE);

                        try {
                            // If parsing throws, comments keeps its previous list and the adapter
                            // below is rebuilt from that list.
                            comments = parseComments(response);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (comments != null) {

                            // A new adapter replaces the current one on each load, built from the
                            // list returned by the server.
                            chatAdapter = new CommentAdapter(createCommentProvider(), ChatAIActivity.this, ChatAIActivity.this);

                            chatAdapter.setComments(comments);


                            chatAdapter.setCommentActionListener(ChatAIActivity.this);
                            commentsList.setAdapter(chatAdapter);
                            registerForContextMenu(commentsList);
                            commentsList.scrollToPosition(comments.size()-1);

                            commentsList.setOverScrollMode(View.OVER_SCROLL_NEVER);
                            // Once the user starts dragging, the adapter is told its animation is
                            // done.
                            commentsList.setOnScrollListener(new RecyclerView.OnScrollListener() {
                                @Override
                                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                                        chatAdapter.setAnimationDone(true);
                                    }

                                }


                            });


                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Showing the fab again is the retry path, since tapping it calls loadComments
                // again.
                setFabVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);

                if (error != null) {
                    if (error.networkResponse != null) {
                        try {

                            String body = new String(error.networkResponse.data, "utf-8");
                            JSONObject jsonObject = new JSONObject(body);
                            if (jsonObject.getBoolean("error"))
                                Toast.makeText(getApplicationContext(), jsonObject.getString("message") + "", Toast.LENGTH_SHORT).show();
                        } catch (UnsupportedEncodingException | JSONException e) {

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
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();

                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());

                return headers;
            }
        };
        // Same timing as the search request: 5000, 15000 and 45000 ms across the three attempts.
        pendingRequest.setRetryPolicy(
                new DefaultRetryPolicy(5000, 2, (float) 2));
        pendingRequest.setShouldCache(false);
        // Queued without a tag, so cancelling "COMMENT" does not affect it.
        MyApplication.getInstance().addToRequestQueue(pendingRequest);
    }

    //get all the comments for POST
    private List<Conversation> parseComments(JSONObject response) throws JSONException {
        // Returns an empty list when the error flag is set (after a toast) or when success is not
        // 1. The "success", "user_id" and "comment_id" values go through Integer.parseInt, and
        // optString yields "" for a missing key, so a missing or non-numeric value throws
        // NumberFormatException to loadComments, which catches it.
        List<Conversation> items = new ArrayList<Conversation>();
        if (response.getBoolean("error") == false) {

            int success = Integer.parseInt(response.optString("success"));
            if (success == 1) {
                JSONArray commentJSONArray = response.optJSONArray("comments");
                for (int i = 0; i < commentJSONArray.length(); i++) {
                    JSONObject jObj = commentJSONArray.optJSONObject(i);
                    // Getting author details
                    User author = new User(jObj.optString("username"), Integer.parseInt(jObj.optString("user_id")), jObj.optString("photo"));
                    items.add(new Conversation(author, jObj.optString("body"), jObj.optString("time_stamp"), Integer.parseInt(jObj.optString("comment_id"))));
                }
            } else
                success = Integer.parseInt(response.optString("success"));

        } else
            Toast.makeText(getApplicationContext(), response.getString("message") + "", Toast.LENGTH_SHORT).show();

        return items;
    }


    /**
     * Vertical linear layout; setHasFixedSize tells RecyclerView that item changes do not change
     * the list's own size.
     */
    private void setupRecyclerView() {

        LinearLayoutManager chatLayoutManager = new LinearLayoutManager(this);

        commentsList.setLayoutManager(chatLayoutManager);
        commentsList.setHasFixedSize(true);
    }



    /**
     * The list currently given to the adapter, seeded by setupChat or replaced by loadComments.
     */
    List<Conversation> comments = new ArrayList<>();
    /**
     * Shared by requestSuggestion and its response listener: holds the latest bot message, or null
     * after a failed response.
     */
    private Conversation assistantComment = new Conversation();

    /**
     *  Registers this activity as the send button's click listener
     */
    private void setupSendListener() {

        sendButton.setOnSendClickListener(this);
    }

    /**
     * Starts true. onCreate sets it false when the stored date equals today, and a successful
     * response sets it false. Nothing in this class sets it back to true after that, so it stays
     * false for the life of this activity.
     */
    private boolean canAskSuggestion = true;

        /**
         * Checks, in order: empty text, special characters, more than ten words, then the daily
         * limit. Only the first failing check reports, so "hi!" gets the special-character reply
         * even when the limit is also reached. Each refusal appends a bot message, and every
         * refusal after the empty check reaches the final return false.
         */
        private boolean validateInput() {


            // An empty editor only shakes the send button; no bot message is added.
            if (TextUtils.isEmpty(inputEditor.getText())) {
                sendButton.startAnimation(
                        AnimationUtils.loadAnimation(this, R.anim.shake_error));
                return false;
            } else if (containsSpecialCharacters(org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(inputEditor.getText().toString().trim()))) {
            User mainUserTemp = new User("@quill_helper",
                    1,
                    "photo");
            Conversation temp =  new Conversation(mainUserTemp, "I'm sorry mate, I don't understand special characters and emoticons yet.\n" +
                    "Give me your words in plain simple English.", "now", 1);
            if (chatAdapter != null) {
                if (temp != null)
                    chatAdapter.addComment(temp);
                chatAdapter.setAnimationDone(false);
                chatAdapter.setStaggerEnabled(false);
                if (commentsList.getChildAt(0) != null) {
                    commentsList.smoothScrollBy(0, commentsList.getChildAt(0).getHeight() * chatAdapter.getItemCount());
                }
            }
            chatState = 1;
            sendButton.setCurrentState(chatState);
        }
        else if (countWords(inputEditor.getText().toString().trim()) > 10) {
            User mainUserTemp = new User("@quill_helper",
                    1,
                    "photo");
            Conversation temp =  new Conversation(mainUserTemp, "Umm, that's too many words. How about you give me up to ten words for now?", "now", 1);
            if (chatAdapter != null) {
                if (temp != null)
                    chatAdapter.addComment(temp);
                chatAdapter.setAnimationDone(false);
                chatAdapter.setStaggerEnabled(false);
                if (commentsList.getChildAt(0) != null) {
                    commentsList.smoothScrollBy(0, commentsList.getChildAt(0).getHeight() * chatAdapter.getItemCount());
                }
            }
            chatState = 1;
            sendButton.setCurrentState(chatState);
        }

        else if(!canAskSuggestion){
            User mainUserTemp = new User("@quill_helper",
                    1,
                    "photo");
            Conversation temp =  new Conversation(mainUserTemp, "I'm still in BETA. So, you can only ask me one suggestion per day.", "now", 1);
            if (chatAdapter != null) {
                if (temp != null)
                    chatAdapter.addComment(temp);
                chatAdapter.setAnimationDone(false);
                chatAdapter.setStaggerEnabled(false);
                if (commentsList.getChildAt(0) != null) {
                    commentsList.smoothScrollBy(0, commentsList.getChildAt(0).getHeight() * chatAdapter.getItemCount());
                }
            }
            chatState = 1;
            sendButton.setCurrentState(chatState);
            }
            else {
            // The single path that lets onSendClickListener send the request.
            return true;
        }


            return false;
    }


    /**
     * Seeds the chat with the local welcome message, with no network call, and hides the fab. The
     * scroll listener here plays the same role as the one in loadComments.
     */
    private void setupChat() {
        comments = createWelcomeMessages();

        if (comments != null){

            chatAdapter = new CommentAdapter(createCommentProvider(), this, this);

            chatAdapter.setComments(comments);


            chatAdapter.setCommentActionListener(this);
            commentsList.setAdapter(chatAdapter);
            registerForContextMenu(commentsList);
            commentsList.scrollToPosition(comments.size()-1);

            commentsList.setOverScrollMode(View.OVER_SCROLL_NEVER);
            commentsList.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        chatAdapter.setAnimationDone(true);
                    }

                }


            });

        }

        setFabVisibility(View.GONE);

    }

    /**
     * Builds the single greeting message; it is created fresh on each call and not stored.
     */
    private List<Conversation> createWelcomeMessages() {

        List<Conversation> items = new ArrayList<>();

        User author = new User("@quill_helper",
                2,
                "abc");
        items.add(new Conversation(author, "Hi you! How are you? Feeling stuck with your post? Would you like a suggestion?" +
                "Type in the first ten words of your post and I'll give you the " +
                "next few lines.That could give you some ideas for your post and we'll make it a hit!" +
                "\n\n" +
                "I have been told by my creators that currently I'm in BETA. I'm not sure what that means for me.\n" +
                "But for you, what it means is that you can only ask me one suggestion per day for now.\n\n" +
                "Okay now, enough talking, type in up to first ten words of your post.",
                "now", 0));

        return items;
    }

    /**
     * Reports only that the active network is connected; it does not show that the API server can
     * be reached.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

// Mention callbacks

    @Override
    public List<String> onQueryReceived(QueryToken queryToken) {
        // Returns the bucket name right away, while searchUsers delivers the matches later to
        // inputEditor, which acts as the SuggestionCallback under that same bucket name.
        String mentionApi = "https://www.app.example/api/v1/users/search";
        List<String> buckets = Arrays.asList("people-network");

        searchUsers(queryToken, mentionApi, this.inputEditor);
        return buckets;
    }

    // Comment item callbacks

    @Override
    public void onItemClick(int position) {
        if (actionMode != null) {
            return;
        }
    }


    @Override
    public void onUserClick(View anchor, String user) {

        // Start point for the profile transition: the anchor's horizontal centre at its top edge.
        // Example: an anchor at (100, 400) that is 60 px wide gives (130, 400).
        final int[] startingLocation = new int[2];
        anchor.getLocationOnScreen(startingLocation);
        startingLocation[0] += anchor.getWidth() / 2;
        OtherUserProfile.openProfile(startingLocation, this, user);
        // Passing 0 and 0 turns off the default window animation.
        overridePendingTransition(0, 0);
    }


    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }



    @Override
    public boolean onItemLongClick(View view, int position) {


        // While a selection is active the long press is not consumed, so no second selection
        // starts.
        if (actionMode != null) {
            return false;
        }

        View v = view.findViewById(R.id.tvComment);
        String chatMessage = ((TextView) v)
                .getText().toString();

        ClipboardManager clipboard = (ClipboardManager)
                getSystemService(Context.CLIPBOARD_SERVICE);
                // The copy happens here on the long press, with every "@quill_helper" removed from
                // the text; the menu's save item only shows a confirmation.
                clipboard.setPrimaryClip(ClipData.newPlainText("suggestion", chatMessage.replace("@quill_helper","")));

        // Always true at this point because of the early return above; the row is highlighted
        // before the action bar starts.
        if (actionMode == null) {
            selectedView = view;
            selectedView.setBackgroundColor(Color.parseColor("#dae7fc"));
            actionMode = startSupportActionMode(actionModeCallback);
        }

        return true;
    }

    /**
     * Swipe refresh layout callback
     */
    @Override
    public void onRefresh() {
        // Pull-to-refresh loads nothing and only stops the spinner, which requestSuggestion also
        // uses as its busy marker.
        refreshLayout.setRefreshing(false);
    }

    public void setFabVisibility(int visibility){
        fab.setVisibility(visibility);
    }

    // Model provider
    public Stub createCommentProvider() {
        // Each call returns a new Stub, so every adapter created here gets its own instance.
        return new Stub();
    }

    /**
     * Reuses the delete dialog layout with its views relabelled: the btnGallery view shows the
     * question, and accept or reject each dismiss the dialog and log "helpful" or "not_helpful"
     * with medium "writing_suggestion".
     */
    public void showFeedbackDialog(){
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.view_dialog_delete);


        TextView tv = (TextView) dialog.findViewById(R.id.btnGallery);
        tv.setText("Was the writing suggestion helpful for you?");

        Button btnYes = (Button) dialog.findViewById(R.id.btnAccept);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Bundle bundle = new Bundle();
                bundle.putString("medium", "writing_suggestion");

                analytics.logEvent("helpful", bundle);
            }
        });

        Button btnNo = (Button) dialog.findViewById(R.id.btnReject);
        btnNo.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Bundle bundle = new Bundle();
                bundle.putString("medium", "writing_suggestion");

                analytics.logEvent("not_helpful", bundle);
            }
        });

        dialog.show();

    }

    AdView adView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_ai);

        contentRoot = (LinearLayout) findViewById(R.id.contentRoot);
        commentsList = (RecyclerView) findViewById(R.id.rvComments);
        inputEditor = (RichEditorView) findViewById(R.id.etComment);
        sendButton = (SendCommentButton) findViewById(R.id.btnSendComment);

        analytics = FirebaseAnalytics.getInstance(this);



        setupRecyclerView();


        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.style_color_primary);

        // The ad is requested before the no-ads check, so it still loads and is then only hidden
        // when ads are disabled.
        MobileAds.initialize(this, getString(R.string.admob_app_id));
        adView = (AdView) findViewById(R.id.adview);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);

        if (MyApplication.getInstance().getHelper().getNoAds() != null) {
            if (MyApplication.getInstance().getHelper().getNoAds().equals("1")){

                adsDisabled = true;
                if (adView != null)
                    adView.setVisibility(View.GONE);
            }
            else if (MyApplication.getInstance().getHelper().getNoAds().equals("0")){
                adsDisabled = false;
            }
        }
        else
            adsDisabled = false;


        prefs = getSharedPreferences(
                "SELNEZO", 0);
        prefsEditor = prefs.edit();


        // Same yyyyMMdd format as the date saved after a successful suggestion, so a plain string
        // compare decides the daily limit.
        String timeStamp = new SimpleDateFormat("yyyyMMdd").
                format(new Date());

        // Shows the stored date on every launch; String.valueOf shows "null" when nothing is
        // stored.
        showToast(String.valueOf(MyApplication.getInstance().getHelper().getLastSuggestionDate()));

        // only one suggestion per day: compare the stored date with today
        if (MyApplication.getInstance().getHelper().getLastSuggestionDate() != null) {
            // With no stored date, the default true stays. Any stored date that differs from today
            // re-enables asking.
            if (MyApplication.getInstance().getHelper().getLastSuggestionDate().equals(timeStamp)) {
                canAskSuggestion = false;
            } else if (!MyApplication.getInstance().getHelper().getLastSuggestionDate().equals(timeStamp)) {
                canAskSuggestion = true;
            }
        }


        enableBackNavigation();
        setActionBarTitle("Ask Suggestions - BETA");





        // fab must be bound before setupChat runs below, because setupChat calls setFabVisibility.
        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Without a network the fab stays visible and only a toast is shown, so the user
                // can tap it again.
                if (isNetworkAvailable()) {
                    loadComments("https://www.app.example/api/v1/posts/_ID_/comments".replace("_ID_", String.valueOf(postId)));
                } else {
                    setFabVisibility(View.VISIBLE);
                    Toast.makeText(ChatAIActivity.this, "No internet connection", Toast.LENGTH_SHORT).show();
                }

            }
        });


        // Mention related logic
        inputEditor.setQueryTokenReceiver(this);
        // Registering this activity as the token receiver sends mention queries to
        // onQueryReceived.
        inputEditor.setHint("Ask for a writing suggestion");


        progressBar = (ProgressBar) findViewById(R.id.progressBar);


        // Must run after commentsList, fab and progressBar are bound and the layout manager is
        // set, since it attaches the adapter and hides the fab.
        setupChat();
        setupSendListener();

        // Default 0 when the caller did not pass a start location.
        drawingStartLocation = getIntent().getIntExtra("arg_drawing_start_location", 0);

        // Only on a fresh start, not after recreation: the pre-draw listener removes itself on the
        // first frame and returns true, so that frame draws normally.
        if (savedInstanceState == null) {
            contentRoot.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            contentRoot.getViewTreeObserver().removeOnPreDrawListener(this);
                            return true;
                        }
                    });
        }

    }



    // Feedback button callback
    @Override
    public void onLoadMoreClick(View view) {
      // The adapter's load-more action is used as the feedback entry point.
      showFeedbackDialog();
    }

    // Send button click listener impl
    @Override
    public void onSendClickListener(View v) {
        // Three analytics events are logged once the input is valid, before the network check, so
        // they are logged even when offline.
        if (validateInput()) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("Action", "Comment");

            Bundle bundle = new Bundle();
            bundle.putString("medium", "comment");

            analytics.logEvent("engagement", bundle);

            Bundle bundle1 = new Bundle();

            bundle1.putString("medium", "comment");


            analytics.logEvent("consumption", bundle1);

            Bundle bundle2 = new Bundle();

            analytics.logEvent("comment", bundle2);

            if (isNetworkAvailable()){
                // Any pending suggestion request is cancelled first, so only the newest one can
                // deliver a response.
                MyApplication.getInstance().cancelPendingRequests("COMMENT");

            // ask the backend for a suggestion

            String requestUrl = "https://www.app.example/api/v1/posts/_ID_/comments "
                    .replace("_ID_", String.valueOf(postId));

            // The trimmed text is passed on; requestSuggestion clears the editor after it has read
            // this text.
            requestSuggestion(requestUrl, inputEditor.getText().toString().trim());
        }
            else {
                Toast.makeText(this, "No internet connection", Toast.LENGTH_SHORT).show();
            }

        }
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
     * Drives the contextual action bar opened by a long press; its save item only confirms,
     * because the text was already copied to the clipboard on the long press.
     */
    private class ActionModeCallback implements ActionMode.Callback {

        private final String className = ActionModeCallback.class.getSimpleName();

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.chat_ai_menu, menu);
            // Kept in a field of the activity, so the save item stays reachable while the bar is
            // open.
            saveMenuItem = menu.findItem(R.id.menu_save);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {

                case R.id.menu_save:
                    // finish() ends the mode, which calls onDestroyActionMode to clear the
                    // highlight.
                    showToast("Suggestion copied to clipboard");
                    mode.finish();
                    return true;

                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs for every way the bar closes: the adapter's selection is cleared, actionMode
            // goes back to null so long presses work again, and the row is set back to white.
            // selectedView is always set before the bar starts, so it is non-null here.
            chatAdapter.clearSelection();
            actionMode = null;
            selectedView.setBackgroundColor(Color.WHITE);
            MyApplication.getInstance().getRequestQueue().cancelAll(this);

        }
    }

}
