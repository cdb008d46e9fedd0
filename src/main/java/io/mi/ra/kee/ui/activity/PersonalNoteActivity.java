/*
 * Shows one personal note with its message thread, and lets the user post, page in older messages,
 * and delete their own messages through authenticated Volley JSON requests. onCreate wires the
 * views and starts loadComments, whose response fills the subject and body views and builds a
 * CommentAdapter2 over the shared comments list. loadMoreComments later inserts older pages at the
 * front of that same list, and postComment adds the server's copy of a newly sent message. A long
 * press records the chosen message's id and position and opens a contextual action bar whose
 * delete item calls deleteComment, which removes the row at that stored position. Typing an @
 * token in the editor starts a user search whose results come back as mention suggestions.
 */
package io.mi.ra.kee.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.adapter.CommentAdapter2;
import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.model.Conversation;
import io.mi.ra.kee.ui.model.Stub;
import io.mi.ra.kee.ui.model.User;
import io.mi.ra.kee.ui.callouts.MentionSuggestion;
import io.mi.ra.kee.ui.callouts.RichEditorView;
import io.mi.ra.kee.ui.callouts.suggestions.SuggestionCallback;
import io.mi.ra.kee.ui.callouts.suggestions.SuggestionResult;
import io.mi.ra.kee.ui.callouts.tokens.QueryToken;
import io.mi.ra.kee.ui.callouts.tokens.QueryTokenReceiver;
import io.mi.ra.kee.ui.view.SendCommentButton;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
 * The activity is its own listener for adapter actions such as load-more and author taps, for row
 * taps and long presses, for mention queries from the editor and for send clicks, so all of those
 * callbacks land on the methods below.
 */
public class PersonalNoteActivity
        extends ToolbarActivity implements CommentAdapter2.CommentActionListener, CommentAdapter2.CommentViewHolder.CommentItemListener,
        QueryTokenReceiver, SendCommentButton.OnSendClickListener {
    /**
     * Read from the launching intent in onCreate, and 0 when that extra is absent.
     */
    private int drawingStartLocation;
    /**
     * Holds the most recent request built by postComment, loadComments, loadMoreComments or
     * deleteComment. Each one overwrites it, so it only ever refers to the last request queued.
     */
    private JsonObjectRequest request;
    private AdView adView;
    private TextView subjectView, bodyView;
    private Typeface boldTypeface, regularTypeface, italicTypeface;
    LinearLayout contentRoot;
    RecyclerView commentsList;
    RichEditorView commentEditor;
    SendCommentButton sendButton;
    SharedPreferences prefs;
    /**
     * Set by onItemLongClick from the row's hidden comment id view; the delete menu action builds
     * its URL from it.
     */
    private int selectedCommentId;
    /**
     * Adapter position of the long-pressed row, kept after the action bar closes so
     * deleteComment's success handler can remove that row.
     */
    private int selectedPosition;
    private ProgressBar progressBar;
    private FloatingActionButton fab;
    /**
     * Row highlighted by onItemLongClick; onDestroyActionMode resets its background.
     */
    private View selectedView;
    /**
     * Assigned in onCreateActionMode. onItemLongClick uses it right after starting the action
     * mode, so it relies on the menu having been created by then.
     */
    private MenuItem deleteMenuItem;
    private MenuItem replyMenuItem;
    /**
     * Non-null while the contextual action bar is showing. onItemLongClick ignores further long
     * presses until onDestroyActionMode clears it.
     */
    private ActionMode actionMode;
    /**
     * HTML-escaped text of the message being posted, read by the post request's getParams.
     */
    private String commentBody;
    /**
     * Messages parsed from the page that loadMoreComments fetched last.
     */
    private List<Conversation> pendingComments;
    /**
     * JSON payload of the post, shaped as {"message":{"body":escaped text}}. If building it
     * throws, the field keeps its previous value, which is null before the first post.
     */
    private JSONObject requestBody;
    private FirebaseAnalytics analytics;
    private String personalNoteId;
    private CommentAdapter2 commentAdapter;
    private String logTag = PersonalNoteActivity.class.getSimpleName();
    private int mentionCount = 0;
    /**
     * One list reused for every search. It is cleared before refilling, and the same instance is
     * handed to each SuggestionResult.
     */
    ArrayList<MentionSuggestion> mentionSuggestions = new ArrayList<>();
    private ActionModeCallback actionModeCallback = new ActionModeCallback();
    /**
     * Next page requested by loadMoreComments. It starts at 1 and is incremented as each request
     * is built, whether or not that request later succeeds.
     */
    int pageNumber = 1;
    /**
     * Filled by loadComments and given to the adapter. loadMoreComments inserts older messages at
     * its front and then notifies the adapter.
     */
    public List<Conversation> comments = new ArrayList<>();
    /**
     * Message parsed from the last post response. It becomes null when the server reports an error
     * or parsing throws, and then nothing is added to the list.
     */
    private Conversation latestComment = new Conversation();
    /**
     * True only when the helper's no-ads flag is "1"; any other value, or null, leaves it false.
     */
    private Boolean adHidden = false;

    /**
     * Turns a post response into one Conversation built from its "message" object. user_id and
     * message_id must be numeric strings, or Integer.parseInt throws and postComment's catch
     * leaves latestComment null. An error response shows the server's message in a dialog and
     * returns null.
     */
    private Conversation parseComment(JSONObject response, final String postId) throws JSONException {
        // getBoolean throws JSONException when "error" is missing, and the caller's catch handles
        // it.
        if (!response.getBoolean("error")) {
            Conversation myComment;
            JSONObject mMessage = response.optJSONObject("message");

            User userObj = new User(
                    mMessage.optString("username"),
                    Integer.parseInt(mMessage.optString("user_id")),
                    mMessage.optString("photo"));

            myComment = (new Conversation(userObj,
                    mMessage.optString("body"),
                    mMessage.optString("timestamp"),
                    Integer.parseInt(mMessage.optString("message_id"))
            ));

            // The broadcast goes out before this method returns, so listeners hear of the new
            // message before the caller adds it to the list.
            broadcastComment(postId);

            return myComment;
        } else {
            showErrorDialog(response.getString("message"));
        }
        return null;
    }

    /**
     * Parses the first load of a note. Besides returning its messages, it sets the subject and
     * body views as a side effect. On an error response or a success value other than 1 it returns
     * an empty list, not null, so loadComments still builds an adapter.
     */
    private List<Conversation> parseComments(JSONObject response) throws JSONException {
        List<Conversation> items = new ArrayList<>();
        Log.d("parse_comments", response.toString());

        if (!response.getBoolean("error")) {
            // success arrives as a string. If it is missing, optString gives "" and parseInt
            // throws NumberFormatException, which loadComments catches, leaving its previous list
            // in place.
            if (Integer.parseInt(response.optString("success")) == 1) {
                JSONObject mMessage;
                Conversation myComment;
                JSONArray comments = response.optJSONArray("messages");
                // Server text comes HTML-escaped, since postComment escapes what it sends. For
                // example, "Tom &amp; Jerry" is shown as "Tom & Jerry".
                bodyView.setText(StringEscapeUtils.unescapeHtml4(response.optString("body")));
                subjectView.setText(StringEscapeUtils.unescapeHtml4(response.optString("subject")));

                // Messages are kept in the order the server lists them, and each needs numeric
                // user_id and message_id strings.
                for (int i = 0; i < comments.length(); i++) {
                    mMessage = comments.optJSONObject(i);
                    User userObj = new User(
                            mMessage.optString("username"),
                            Integer.parseInt(mMessage.optString("user_id")),
                            mMessage.optString("photo"));
                    myComment = (new Conversation(userObj,
                            mMessage.optString("body"),
                            mMessage.optString("time_stamp"),
                            Integer.parseInt(mMessage.optString("message_id"))
                    ));

                    items.add(myComment);
                }

            } else {
                Integer.parseInt(response.optString("success"));
            }
        } else {
            // The error message appears in a dialog, and the caller receives an empty list.
            showErrorDialog(response.getString("message"));

        }
        return items;
    }

    private void searchMentions(final QueryToken token, final String url, final SuggestionCallback callback) {
        String params = "search[q]";
        Uri.Builder builder = Uri.parse(url).buildUpon();
        // substring(1) drops the leading "@", so the token string must be at least one character
        // long.
        String paramValue = token.getTokenString().substring(1);
        builder.appendQueryParameter(params, paramValue);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, builder.toString(),
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (!response.getBoolean("error")) {
                                handleMentionResults(response, token, callback);
                            } else {
                                showErrorDialog(response.getString("message"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // When the server sent a body, only its JSON message is shown, and only if
                        // that JSON has error set to true; a body that is not JSON shows nothing.
                        // The instanceof chain runs only when there is no network response.
                        if (error != null) {
                            String errorMsg;
                            if (error.networkResponse != null) {
                                try {
                                    String errorString = new String(error.networkResponse.data, "utf-8");

                                    JSONObject errorResponse = new JSONObject(errorString);

                                    if (errorResponse.getBoolean("error")) {
                                        showErrorDialog(errorResponse.getString("message"));
                                    }
                                } catch (JSONException | UnsupportedEncodingException ignored) {
                                }
                            } else if (error instanceof NetworkError) {
                                errorMsg = "Network issue";
                                showErrorDialog(errorMsg);
                            } else if (error instanceof ServerError) {
                                errorMsg = "Something went wrong";
                                showErrorDialog(errorMsg);
                            } else if (error instanceof AuthFailureError) {
                                errorMsg = "Authentication Failure";
                                showErrorDialog(errorMsg);
                            } else if (error instanceof ParseError) {
                                errorMsg = "Something went wrong";
                                showErrorDialog(errorMsg);
                            } else if (error instanceof NoConnectionError) {
                                errorMsg = "No internet connection";
                                showErrorDialog(errorMsg);
                            } else if (error instanceof TimeoutError) {
                                errorMsg = "Timeout";
                                showErrorDialog(errorMsg);
                            }
                        }
                    }
                }) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() {
                // Volley asks for headers when it builds the HTTP request, so the token and auth
                // API value reflect the helper's user at send time.
                Map<String, String> headers = new HashMap<>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());

                return headers;
            }
        };

        // 5000 ms first timeout, 2 retries, backoff multiplier 2. Volley adds timeout × multiplier
        // on each retry, so the attempts wait 5000, 15000 and 45000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                2,
                2.0F));
        // Caching is off so every keystroke query reaches the server, not a stale cached answer.
        request.setShouldCache(false);
        // The "SEARCH" tag lets these requests be cancelled as a group through the application's
        // request queue.
        MyApplication.getInstance().addToRequestQueue(request, "SEARCH");
    }

    private void handleMentionResults(JSONObject response, QueryToken token, SuggestionCallback callback) throws JSONException {
        if (!response.getBoolean("error")) {
            MentionSuggestion mentionSuggestion;
            JSONArray listUsers = response.optJSONArray("users");

            if (!mentionSuggestions.isEmpty()) {
                mentionSuggestions.clear();
            }


            for (int x = 0; x < listUsers.length(); x++) {
                JSONObject userObject = listUsers.optJSONObject(x);
                mentionSuggestion = new MentionSuggestion(
                        "@" + userObject.optString("username")
                );
                mentionSuggestions.add(mentionSuggestion);
            }

            // The callback is the comment editor passed in by onQueryReceived.
            callback.onSuggestionsReceived(new SuggestionResult(token, mentionSuggestions), "people-network");

        } else {
            if (!mentionSuggestions.isEmpty()) {
                mentionSuggestions.clear();
            }
        }
    }

    /**
     * Parses one page of older messages. Unlike parseComments it leaves the subject and body views
     * alone. A success value of 0 tells the adapter there are no more pages, and an empty list is
     * returned.
     */
    private List<Conversation> parsePagedComments(JSONObject response) throws JSONException {
        List<Conversation> items = new ArrayList<>();

        if (!response.getBoolean("error")) {
            if (Integer.parseInt(response.optString("success")) == 1) {
                JSONObject mMessage;
                Conversation myComment;
                JSONArray comments = response.optJSONArray("messages");

                for (int i = 0; i < comments.length(); i++) {
                    mMessage = comments.optJSONObject(i);
                    User userObj = new User(
                            mMessage.optString("username"),
                            Integer.parseInt(mMessage.optString("user_id")),
                            mMessage.optString("photo"));
                    myComment = (new Conversation(userObj,
                            mMessage.optString("body"),
                            mMessage.optString("time_stamp"),
                            Integer.parseInt(mMessage.optString("message_id"))
                    ));

                    items.add(myComment);
                }

            } else if (Integer.parseInt(response.optString("success")) == 0) {
                commentAdapter.showNoMoreComments();
            }
        } else {
            showErrorDialog(response.getString("message"));

        }
        return items;
    }

    /**
     * Posts the editor text as a new message and appends the server's copy on success. The send
     * button stays disabled until the response or error arrives, which blocks a second submission
     * in between. Text is HTML-escaped before sending, so "<b>" goes out as "&lt;b&gt;".
     */
    private void postComment(final String url, String commentText) {
        sendButton.setEnabled(false);
        commentBody = StringEscapeUtils.escapeHtml4(commentText);
        try {
            requestBody = new JSONObject().put("message", new JSONObject().put("body", StringEscapeUtils.escapeHtml4(commentText)));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        request = new JsonObjectRequest(Request.Method.POST, url, requestBody,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(logTag, response.toString());

                        sendButton.setEnabled(true);
                        try {
                            latestComment = parseComment(response, personalNoteId);
                        } catch (Exception e) {
                            latestComment = null;
                            e.printStackTrace();
                        }

                        // The adapter is null when the first load never succeeded. The message is
                        // then posted on the server but not shown here.
                        if (commentAdapter != null) {
                            if (latestComment != null) {
                                commentAdapter.addComment(latestComment);
                            }
                            commentAdapter.setAnimationsFinished(false);
                            commentAdapter.setStaggerAnimation(false);
                            // The scroll distance is the first visible row's height times the item
                            // count. For example, 120 px × 15 items is 1800 px, which reaches the
                            // end when rows are of similar height.
                            if (commentsList.getChildAt(0) != null) {
                                commentsList.smoothScrollBy(0, commentsList.getChildAt(0).getHeight() * commentAdapter.getItemCount());
                            }
                        }

                        // The editor is cleared only on a successful response; on error the typed
                        // text stays so the user can resend.
                        commentEditor.setText(null);
                        sendButton.setCurrentState(1);
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Re-enabled on every failure path, including ones that show no dialog.
                        sendButton.setEnabled(true);

                        if (error != null) {
                            String errorMsg;
                            if (error.networkResponse != null) {
                                try {
                                    String errorString = new String(error.networkResponse.data, "utf-8");

                                    JSONObject errorResponse = new JSONObject(errorString);

                                    if (errorResponse.getBoolean("error")) {
                                        showErrorDialog(errorResponse.getString("message"));
                                    }
                                } catch (JSONException | UnsupportedEncodingException ignored) {
                                }
                            } else if (error instanceof NetworkError) {
                                errorMsg = "Network issue";
                                showErrorDialog(errorMsg);
                            } else if (error instanceof ServerError) {
                                errorMsg = "Something went wrong";
                                showErrorDialog(errorMsg);
                            } else if (error instanceof AuthFailureError) {
                                errorMsg = "Authentication Failure";
                                showErrorDialog(errorMsg);
                            } else if (error instanceof ParseError) {
                                errorMsg = "Something went wrong";
                                showErrorDialog(errorMsg);
                            } else if (error instanceof NoConnectionError) {
                                errorMsg = "No internet connection";
                                showErrorDialog(errorMsg);
                            } else if (error instanceof TimeoutError) {
                                errorMsg = "Timeout";
                                showErrorDialog(errorMsg);
                            }
                        }
                    }
                }) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());

                return headers;
            }

            /**
             * Passing some request params
             * */
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("comment[body]", commentBody);

                return params;
            }
        };

        // Posts get a longer first timeout: 6000, then 18000, then 54000 ms over the three
        // attempts.
        request.setRetryPolicy(new DefaultRetryPolicy(
                6000,
                2,
                2.0F));
        request.setShouldCache(false);
        // The "COMMENT" tag is what onSendClickListener cancels before posting again.
        MyApplication.getInstance().addToRequestQueue(request, "COMMENT");
    }

    /**
     * Fetches the note and its messages and replaces the adapter with a new one. The fab acts as a
     * retry button: it is hidden while loading and shown again on error.
     */
    private void loadComments(final String url) {
        setFabVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        request = new JsonObjectRequest(Request.Method.GET, url,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progressBar.setVisibility(View.GONE);
                        try {
                            // If parsing throws, comments keeps its previous list, which is empty
                            // on the first load, and the adapter is still built from it.
                            comments = parseComments(response);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (comments != null) {

                            // A new adapter each time, with the activity as both its item listener
                            // and its action listener.
                            commentAdapter = new CommentAdapter2(createDecorator(), PersonalNoteActivity.this, PersonalNoteActivity.this);
                            commentAdapter.setComments(comments);
                            commentAdapter.setActionListener(PersonalNoteActivity.this);
                            commentsList.setAdapter(commentAdapter);
                            registerForContextMenu(commentsList);
                            // Jumps to the newest message, which is last in server order.
                            commentsList.scrollToPosition(comments.size() - 1);
                            commentsList.setOverScrollMode(View.OVER_SCROLL_NEVER);
                            // The first drag by the user tells the adapter its entry animations
                            // are finished.
                            commentsList.setOnScrollListener(new RecyclerView.OnScrollListener() {
                                @Override
                                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING)
                                        commentAdapter.setAnimationsFinished(true);
                                }
                            });
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        setFabVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);

                        if (error != null) {
                            String errorMsg;
                            if (error.networkResponse != null) {
                                try {
                                    String errorString = new String(error.networkResponse.data, "utf-8");

                                    JSONObject errorResponse = new JSONObject(errorString);

                                    if (errorResponse.getBoolean("error")) {
                                        showErrorDialog(errorResponse.getString("message"));
                                    }
                                } catch (JSONException | UnsupportedEncodingException ignored) {
                                }
                            } else if (error instanceof NetworkError) {
                                errorMsg = "Network issue";
                                showErrorDialog(errorMsg);
                            } else if (error instanceof ServerError) {
                                errorMsg = "Something went wrong";
                                showErrorDialog(errorMsg);
                            } else if (error instanceof AuthFailureError) {
                                errorMsg = "Authentication Failure";
                                showErrorDialog(errorMsg);
                            } else if (error instanceof ParseError) {
                                errorMsg = "Something went wrong";
                                showErrorDialog(errorMsg);
                            } else if (error instanceof NoConnectionError) {
                                errorMsg = "No internet connection";
                                showErrorDialog(errorMsg);
                            } else if (error instanceof TimeoutError) {
                                errorMsg = "Timeout";
                                showErrorDialog(errorMsg);
                            }
                        }
                    }
                }) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());

                return headers;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                2,
                2.0F));
        request.setShouldCache(false);
        // Queued without a tag, so cancelling the "COMMENT" group never touches it.
        MyApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * Sends action "LocalBroadcast" with message "postComment" and the note id. Both a successful
     * post and a successful delete send these same extras.
     */
    private void broadcastComment(String postId) {
        Intent feedIntent = new Intent("LocalBroadcast")
                .putExtra("message", "postComment")
                .putExtra("post_id", postId);
        LocalBroadcastManager.getInstance(PersonalNoteActivity.this)
                .sendBroadcast(feedIntent);
    }

    /**
     * setHasFixedSize declares that adapter changes do not resize the RecyclerView itself.
     */
    private void setupCommentList() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        commentsList.setLayoutManager(layoutManager);
        commentsList.setHasFixedSize(true);
    }

    private void setupSendButton() {
        sendButton.setOnSendClickListener(this);
    }

    private boolean validateComment() {
        if (TextUtils.isEmpty(commentEditor.getText())) {
            Animation error = AnimationUtils.loadAnimation(this, R.anim.shake_error);
            sendButton.startAnimation(error);
            return false;
        }
        // Reset first so the count from an earlier call does not carry over.
        mentionCount = 0;
        String editorData = commentEditor.getText().toString();
        Pattern mention = Pattern.compile("@\\w+");
        Matcher matcher = mention.matcher(editorData);
        while (matcher.find()) {
            mentionCount++;
        }
        if (mentionCount >= 11) {
            Animation error = AnimationUtils.loadAnimation(this, R.anim.shake_error);
            sendButton.startAnimation(error);
            Toast.makeText(PersonalNoteActivity.this, "You can only tag 10 users", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Only checks that an active network reports itself connected; whether the server is reachable
     * is not tested.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public List<String> onQueryReceived(QueryToken token) {

        List<String> buckets = Arrays.asList("people-network");

        searchMentions(token,
                "https://www.app-backend.example/api/v1/users/search",
                commentEditor);

        return buckets;

    }

    @Override
    public void onItemClick(int commentId) {
        ActionMode mode = this.actionMode;
    }

    /**
     * Passes the tapped view's on-screen position to the profile screen. x is moved to the view's
     * horizontal centre, e.g. left edge 40 and width 100 give 90, while y stays at the top edge.
     * overridePendingTransition(0, 0) turns off the default window animation.
     */
    @Override
    public void onAuthorClick(View view, String userId) {
        int[] startingLocation = new int[2];
        view.getLocationOnScreen(startingLocation);
        startingLocation[0] += view.getWidth() / 2;
        OtherUserProfile.openProfile(startingLocation, PersonalNoteActivity.this, userId);
        overridePendingTransition(0, 0);
    }

    /**
     * Requests page pageNumber of older messages and adds them above the ones already shown. The
     * post-increment means the first call asks for "?page=1" and leaves pageNumber at 2.
     */
    public void loadMoreComments(final String url) {
        // A fresh list, so a parse failure below leaves it empty and nothing is inserted.
        pendingComments = new ArrayList<>();
        commentAdapter.showProgress();

        request = new JsonObjectRequest(Request.Method.GET, url + "?page=" + pageNumber++,
                new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    pendingComments = parsePagedComments(response);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (pendingComments != null) {

                    // Reversing, then inserting each item at index 0, keeps the server's order.
                    // For a page [A,B,C] over an existing [X], the inserts go C, B, A, giving
                    // [A,B,C,X].
                    Collections.reverse(pendingComments);

                    for (Conversation comment : pendingComments) {
                        comments.add(0, comment);
                        commentAdapter.notifyDataSetChanged();
                    }

                    // Position is the page size plus one, e.g. 4 after three inserted messages.
                    commentsList.scrollToPosition(pendingComments.size() + 1);

                }
                // Runs after success and after parse failures alike; the error listener does the
                // same, so the load-more control always comes back.
                commentAdapter.showLoadMore();
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                commentAdapter.showLoadMore();

                if (error != null) {
                    String errorMsg;
                    if (error.networkResponse != null) {
                        try {
                            String errorString = new String(error.networkResponse.data, "utf-8");

                            JSONObject errorResponse = new JSONObject(errorString);

                            if (errorResponse.getBoolean("error")) {
                                showErrorDialog(errorResponse.getString("message"));
                            }
                        } catch (JSONException | UnsupportedEncodingException ignored) {
                        }
                    } else if (error instanceof NetworkError) {
                        errorMsg = "Network issue";
                        showErrorDialog(errorMsg);
                    } else if (error instanceof ServerError) {
                        errorMsg = "Something went wrong";
                        showErrorDialog(errorMsg);
                    } else if (error instanceof AuthFailureError) {
                        errorMsg = "Authentication Failure";
                        showErrorDialog(errorMsg);
                    } else if (error instanceof ParseError) {
                        errorMsg = "Something went wrong";
                        showErrorDialog(errorMsg);
                    } else if (error instanceof NoConnectionError) {
                        errorMsg = "No internet connection";
                        showErrorDialog(errorMsg);
                    } else if (error instanceof TimeoutError) {
                        errorMsg = "Timeout";
                        showErrorDialog(errorMsg);
                    }
                }
            }
        }) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());

                return headers;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                2,
                2.0F));
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * Deletes the selected message on the server and, on success, removes the row at
     * selectedPosition. Server-reported errors appear here as toasts, while connection-level
     * failures use the error dialog.
     */
    public void deleteComment(String url, final String postId) {

        request = new JsonObjectRequest(Request.Method.DELETE, url,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Log.d(logTag, response.toString());

                            if (!response.getBoolean("error")) {
                                if (Integer.parseInt(response.optString("success")) == 1) {

                                    // The adapter removes the item first, then is told which
                                    // position went away so it can animate that one row.
                                    commentAdapter.removeComment(selectedPosition);
                                    commentAdapter.notifyItemRemoved(selectedPosition);
                                    // The note's id is broadcast with the same extras as after a
                                    // post.
                                    broadcastComment(postId);

                                } else {
                                    Toast.makeText(getApplicationContext(),
                                            "There was some error deleting the comment", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(),
                                        "" + response.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error != null) {

                            String errorMsg;
                            if (error.networkResponse != null) {
                                try {
                                    String errorString = new String(error.networkResponse.data, "utf-8");

                                    JSONObject errorResponse = new JSONObject(errorString);

                                    if (errorResponse.getBoolean("error")) {
                                        Toast.makeText(getApplicationContext(),
                                                "" + errorResponse.getString("message"), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException | UnsupportedEncodingException ignored) {
                                }
                            } else if (error instanceof NetworkError) {
                                errorMsg = "Network issue";
                                showErrorDialog(errorMsg);
                            } else if (error instanceof ServerError) {
                                errorMsg = "Something went wrong";
                                showErrorDialog(errorMsg);
                            } else if (error instanceof AuthFailureError) {
                                errorMsg = "Authentication Failure";
                                showErrorDialog(errorMsg);
                            } else if (error instanceof ParseError) {
                                errorMsg = "Something went wrong";
                                showErrorDialog(errorMsg);
                            } else if (error instanceof NoConnectionError) {
                                errorMsg = "No internet connection";
                                showErrorDialog(errorMsg);
                            } else if (error instanceof TimeoutError) {
                                errorMsg = "Timeout";
                                showErrorDialog(errorMsg);
                            }
                        }
                    }
                }) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());

                return headers;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                2,
                2.0F));
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request);
    }

    @Override
    public boolean onItemLongClick(View view, int commentPosition) {
        if (actionMode != null) {
            return false;
        }

        TextView userId = (TextView) view.findViewById(R.id.tvUserID);
        TextView commentId = (TextView) view.findViewById(R.id.tvCommentID);
        int userId_ = Integer.parseInt(userId.getText().toString());
        selectedCommentId = Integer.parseInt(commentId.getText().toString());
        selectedPosition = commentPosition;
        TextView commentBody = (TextView) view.findViewById(R.id.tvComment);
        String commentData = commentBody.getText().toString();

        // Start the contextual action bar with the callback defined below
        if (actionMode == null) {
            selectedView = view;
            // The row stays highlighted until onDestroyActionMode sets it back to white.
            view.setBackgroundColor(Color.parseColor("#dae7fc"));
            actionMode = startSupportActionMode(actionModeCallback);
        }

        // Delete shows only when the row's author id equals the signed-in user's id.
        if (userId_ == MyApplication.getInstance().getHelper().getUser().getUserId()) {
            deleteMenuItem.setVisible(true);
        } else {
            deleteMenuItem.setVisible(false);
        }

        return true;
    }

    /**
     * Takes a View visibility constant such as View.VISIBLE or View.GONE.
     */
    public void setFabVisibility(final int action_type) {
        fab.setVisibility(action_type);
    }

    /**
     * A new dialog is built on each call, so repeated failures stack several dialogs.
     */
    public void showErrorDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setTitle("Uh Oh!");
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Each adapter built by loadComments gets its own new Stub.
     */
    public Stub createDecorator() {
        return new Stub();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters below: progressBar and fab are assigned before the first loadComments
        // call, which uses both, and personalNoteId is read before any URL is built from it.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_personal_note);
        contentRoot = (LinearLayout) findViewById(R.id.contentRoot);
        commentsList = (RecyclerView) findViewById(R.id.rvComments);
        commentEditor = (RichEditorView) findViewById(R.id.etComment);
        sendButton = (SendCommentButton) findViewById(R.id.btnSendComment);
        subjectView = (TextView) findViewById(R.id.subject);
        bodyView = (TextView) findViewById(R.id.body);
        analytics = FirebaseAnalytics.getInstance(this);
        prefs = getSharedPreferences("SELNEZO", Context.MODE_PRIVATE);

        setupCommentList();
        enableBackNavigation();
        setActionBarTitle("Personal Note");


        // The ad is requested before the no-ads flag is checked, so with flag "1" it still loads
        // but stays hidden.
        MobileAds.initialize(this, getString(R.string.admob_app_id));
        adView = (AdView) this.findViewById(R.id.adview);
        AdRequest request1 = new AdRequest.Builder().build();
        adView.loadAd(request1);
        // "1" hides the ad. "0", null or any other value leaves it visible, with adHidden false.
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

        boldTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto/Roboto-Bold.ttf");
        regularTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto/Roboto-Regular.ttf");
        italicTypeface = Typeface.createFromAsset(getAssets(), "fonts/Quicksand/Quicksand-Italic.otf");

        subjectView.setTypeface(boldTypeface);
        bodyView.setTypeface(regularTypeface);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        // Retry for the initial load. personalNoteId is read when tapped, not when the listener is
        // set.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (isNetworkAvailable()) {
                    loadComments(
                            "https://www.app-backend.example/api/v1/personal_notes/_ID_"
                            .replace("_ID_", String.valueOf(personalNoteId)));
                } else {
                    setFabVisibility(View.VISIBLE);
                    Toast.makeText(PersonalNoteActivity.this,
                            "No internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The editor reports @ tokens to onQueryReceived.
        commentEditor.setQueryTokenReceiver(this);
        commentEditor.setHint("Start discussion thread");
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        personalNoteId = getIntent().getStringExtra("personal_note_id");

        if (isNetworkAvailable()) {
            loadComments(
                    "https://www.app-backend.example/api/v1/personal_notes/_ID_"
                            .replace("_ID_", String.valueOf(personalNoteId)));
        } else {
            setFabVisibility(View.VISIBLE);
            Toast.makeText(PersonalNoteActivity.this,
                    "No internet connection", Toast.LENGTH_SHORT).show();
        }

        setupSendButton();

        drawingStartLocation = getIntent().getIntExtra("arg_drawing_start_location", 0);

        // On a fresh start only, the pre-draw listener removes itself at the first frame and
        // returns true so that frame is drawn.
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

    @Override
    public void onLoadMoreClick(View view) {
        if (isNetworkAvailable()) {
            loadMoreComments("https://www.app-backend.example/api/v1/personal_notes/_ID_/messages"
                    .replace("_ID_", String.valueOf(personalNoteId)));
        } else {
            Toast.makeText(PersonalNoteActivity.this,
                    "No internet connection", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSendClickListener(View v) {
        if (validateComment()) {
            Map<String, String> tags = new HashMap<>();
            tags.put("Action", "Comment");
            Bundle engagement = new Bundle();
            engagement.putString(FirebaseAnalytics.Param.MEDIUM, "comment");
            analytics.logEvent("engagement", engagement);
            Bundle avit = new Bundle();
            avit.putString(FirebaseAnalytics.Param.MEDIUM, "comment");
            analytics.logEvent("consumption", avit);
            Bundle carbon = new Bundle();

            analytics.logEvent("comment", carbon);

            if (isNetworkAvailable()) {
                // Cancelled Volley requests deliver no response, so only the newest post can
                // update the list and the send button.
                MyApplication.getInstance().cancelPendingRequests("COMMENT");
                postComment(
                        "https://www.app-backend.example/api/v1/personal_notes/_ID_/messages"
                                .replace("_ID_", String.valueOf(personalNoteId)),
                        commentEditor.getText().toString().trim());
            } else {
                Toast.makeText(PersonalNoteActivity.this,
                        "No internet connection", Toast.LENGTH_SHORT).show();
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
     * Drives the contextual action bar for the long-pressed row, offering delete on the activity's
     * selected message.
     */
    private class ActionModeCallback implements ActionMode.Callback {
        private final String tag = ActionModeCallback.class.getSimpleName();

        @Override
        public boolean onCreateActionMode(ActionMode actionMode,
                                          Menu menu) {
            MenuInflater inflater = actionMode.getMenuInflater();
            inflater.inflate(R.menu.context_menu, menu);
            // The items are stored in activity fields so onItemLongClick can set delete's
            // visibility; reply is always hidden.
            deleteMenuItem = menu.findItem(R.id.menu_delete);
            replyMenuItem = menu.findItem(R.id.menu_reply);
            replyMenuItem.setVisible(false);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the mode that no menu change was made on refresh.
            return false;
        }

        @Override
        public boolean onActionItemClicked(
                ActionMode actionMode,
                MenuItem menuItem) {
            int actionId = menuItem.getItemId();
            switch (actionId) {
                case R.id.menu_delete:
                    // "_COMMENT_ID_" must be replaced before "_ID_", because "_ID_" is also its
                    // tail: "_COMMENT_ID_" is "_COMMENT" plus "_ID_". Replacing "_ID_" first would
                    // change both placeholders. For note 7 and message 42 the path ends
                    // ".../personal_notes/7/messages/42".
                    deleteComment(
                            "https://www.app-backend.example/api/v1/personal_notes/_ID_/messages/_COMMENT_ID_"
                                    .replace("_COMMENT_ID_",
                                            String.valueOf(selectedCommentId))
                                    .replace("_ID_",
                                            String.valueOf(personalNoteId)),
                            String.valueOf(personalNoteId));
                    // The bar closes at once, before the delete response returns; selectedPosition
                    // stays set for the success handler.
                    actionMode.finish();
                    return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing actionMode lets the next long press open a new bar.
            commentAdapter.clearSelection();
            actionMode = null;
            // Restores the background of the row highlighted in onItemLongClick.
            selectedView.setBackgroundColor(Color.WHITE);
            MyApplication.getInstance().getRequestQueue().cancelAll(this);
        }
    }
}
