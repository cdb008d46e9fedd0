/*
 * Shows the comments of one post, whose id comes from the launching intent, and lets the user
 * read, post, page back through older comments, reply to a comment and delete a comment, all over
 * authenticated Volley JSON requests. onCreate reads the extras and binds the views, then calls
 * loadComments, which builds the adapter that later calls rely on. loadMoreComments inserts older
 * pages at the top of commentList. A long press stores the selected comment's id, list position
 * and author in fields, and the contextual action bar then uses them to delete the comment or to
 * start a reply. Typing a mention token starts a user search, and its results go back to the
 * editor as suggestions.
 */
package io.mi.ra.kee.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import android.view.Menu;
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
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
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
 * Acts as the listener for the comment adapter, its row holders, the rich editor's mention queries
 * and the send button, so all user actions on this screen come back into this one activity.
 */
public class CommentsActivity extends ToolbarActivity implements
        CommentAdapter2.CommentActionListener, CommentAdapter2.CommentViewHolder.CommentItemListener,
        QueryTokenReceiver, SendCommentButton.OnSendClickListener {

    /**
     * Read from the "arg_drawing_start_location" intent extra in onCreate and set to 0 when the
     * extra is absent.
     */
    private int drawingStartLocation;

    LinearLayout contentRoot;
    RecyclerView recyclerView;
    RichEditorView editor;
    SendCommentButton sendButton;
    private CommentAdapter2 adapter;
    /**
     * Holds the latest request built by postComment, loadComments, loadMoreComments or
     * deleteComment; each of those calls overwrites it before queueing the new one.
     */
    private JsonObjectRequest request;
    private String postId;
    private String userPost;
    private ProgressBar progressBar;
    private FloatingActionButton fab;
    /**
     * The row that was highlighted on long press; onDestroyActionMode sets its background back to
     * white.
     */
    private View selectedView;
    /**
     * Server id of the long-pressed comment, parsed from a hidden text view in the row and used to
     * build the delete URL.
     */
    private int commentId;
    /**
     * Adapter position of the long-pressed comment; the delete response handler removes the row at
     * this position, so it must still match the row when that response arrives.
     */
    private int position;
    /**
     * Author of the long-pressed comment, taken from the row text; the reply action appends it to
     * the editor as a mention.
     */
    private String username;
    /**
     * Both menu items are assigned in onCreateActionMode and then shown or hidden by
     * onItemLongClick, depending on who wrote the post and who wrote the comment.
     */
    private MenuItem deleteMenuItem;
    private MenuItem replyMenuItem;
    /**
     * Non-null while the contextual action bar is on screen; onItemLongClick ignores new long
     * presses until onDestroyActionMode sets it back to null.
     */
    private ActionMode actionMode;
    private String commentBody;
    private List<Conversation> comments;
    private JSONObject commentJson;
    private FirebaseAnalytics analytics;
    private AdView adView;
    private String TAG = CommentsActivity.class.getSimpleName();
    /**
     * Reset to 0 and recounted on each call to validateComment, so it only reflects the text that
     * is being sent.
     */
    private int mentionCount = 0;
    /**
     * A single list reused for every user search result; handleUserSearch clears it before it
     * fills it again.
     */
    ArrayList<MentionSuggestion> mentions = new ArrayList<>();
    private ActionModeCallback actionModeCallback = new ActionModeCallback();
    /**
     * The next page number that loadMoreComments will request. It starts at 1, goes up when a
     * request is built and goes back down when that request fails.
     */
    int page = 1;
    /**
     * The list handed to the adapter by loadComments; loadMoreComments inserts older comments at
     * index 0 of this list.
     */
    public List<Conversation> commentList = new ArrayList<>();
    /**
     * The comment parsed from the last post response, or null when parsing failed or the server
     * reported an error.
     */
    private Conversation newComment = new Conversation();
    private Boolean adsEnabled = false;

    /**
     * Drives the contextual action bar that a long press starts, with reply and delete items that
     * act on the comment chosen in onItemLongClick.
     */
    private class ActionModeCallback implements ActionMode.Callback {
        private final String className = ActionModeCallback.class.getSimpleName();

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the adapter selection and nulling actionMode lets the next long press start
            // a fresh action mode.
            adapter.clearSelection();
            actionMode = null;
            // Undoes the highlight that onItemLongClick applied to the selected row.
            selectedView.setBackgroundColor(Color.WHITE);
            MyApplication.getInstance().getRequestQueue().cancelAll(this);
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Keeps references to both items so that onItemLongClick can set their visibility
            // right after the mode starts.
            mode.getMenuInflater().inflate(R.menu.context_menu, menu);
            deleteMenuItem = menu.findItem(R.id.menu_delete);
            replyMenuItem = menu.findItem(R.id.menu_reply);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_delete:
                    // The comment placeholder is replaced first because "_ID_" is also the tail of
                    // "_COMMENT_ID_"; the reverse order would break that token. With postId "42"
                    // and commentId 7, the path ends in posts/42/comments/7.
                    deleteComment("https://www.app.example/api/v1/posts/_ID_/comments/_COMMENT_ID_".replace("_COMMENT_ID_", String.valueOf(commentId)).replace("_ID_", String.valueOf(postId)), String.valueOf(postId));
                    // Finishing the mode calls onDestroyActionMode, which clears the highlight
                    // while the delete request runs in the background.
                    mode.finish();
                    return true;
                case R.id.menu_reply:
                    if (username != null) {
                        // Appends a mention such as " @jane " to whatever is already typed and
                        // puts the cursor at the end, so the user can keep typing the reply.
                        editor.setText(editor.getText().toString() + " @" + username + " ");
                        editor.setSelection(editor.getText().length());
                    }
                    mode.finish();
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed, so the visibility set
            // in onItemLongClick stays as it is.
            return false;
        }
    }

    /**
     * Turns the response to a posted comment into one Conversation. It returns null and shows the
     * server's message when the "error" flag is true. It reads the "timestamp" key, whereas the
     * list parsers read "time_stamp".
     */
    private Conversation parseComment(JSONObject object, String postId) throws JSONException {
        Conversation result = null;
        if (!object.getBoolean("error")) {
            JSONObject commentObj = object.optJSONObject("comment");
            // Ids arrive as strings and are parsed to int; a missing or non-numeric id makes
            // parseInt throw, and postComment's catch turns that into a null comment.
            User user = new User(commentObj.optString("username"), Integer.parseInt(commentObj.optString("user_id")), commentObj.optString("photo"));
            result = new Conversation(user, commentObj.optString("body"), commentObj.optString("timestamp"), Integer.parseInt(commentObj.optString("comment_id")));
            // The broadcast is sent only after a successful parse, so listeners hear about the new
            // comment only when the server accepted it.
            broadcastCommentPosted(postId);
        } else {
            Toast.makeText(getApplicationContext(), "" + object.getString("message"), Toast.LENGTH_SHORT).show();
        }
        return result;
    }

    /**
     * Parses the first page of comments. It returns an empty list unless "error" is false and
     * "success" parses to 1. When the "error" flag is true it also shows the server message.
     */
    private List<Conversation> parseComments(JSONObject object) throws JSONException {
        List<Conversation> result = new ArrayList<>();
        if (!object.getBoolean("error")) {
            // A missing or non-numeric "success" value makes parseInt throw, and loadComments
            // catches that exception.
            int success = Integer.parseInt(object.optString("success"));
            if (success == 1) {
                JSONArray highlightsArray = object.optJSONArray("comments");
                for (int i = 0; i < highlightsArray.length(); i++) {
                    JSONObject commentObj = highlightsArray.optJSONObject(i);
                    User user = new User(commentObj.optString("username"), Integer.parseInt(commentObj.optString("user_id")), commentObj.optString("photo"));
                    Conversation highlight = new Conversation(user, commentObj.optString("body"), commentObj.optString("time_stamp"), Integer.parseInt(commentObj.optString("comment_id")));
                    result.add(highlight);
                }
            }
        } else {
            Toast.makeText(getApplicationContext(), "" + object.getString("message"), Toast.LENGTH_SHORT).show();
        }
        return result;
    }

    /**
     * Runs an asynchronous user search for a mention token and sends the matches to the callback
     * through handleUserSearch. Any failure is reported only as a toast.
     */
    private void searchUsers(final QueryToken queryToken, String SEARCH_USERS_URL, final SuggestionCallback callback) {
        Uri.Builder builder = Uri.parse(SEARCH_USERS_URL).buildUpon();
        // Drops the first character of the token before sending the query, so a token string of
        // "@jo" is sent as search[q]=jo; Uri.Builder encodes the bracketed key and the value.
        builder.appendQueryParameter("search[q]", queryToken.getTokenString().substring(1));
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, builder.toString(), (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (!response.getBoolean("error")) {
                                // A response whose "error" flag is true shows its message and
                                // never calls the callback, so the editor gets no suggestions for
                                // that query.
                                handleUserSearch(response, queryToken, callback);
                            } else {
                                showToast(response.getString("message"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Error bodies from the server are read as UTF-8 JSON, and their "message"
                        // is shown only when the body's "error" flag is true. Undecodable or
                        // non-JSON bodies are dropped without any toast.
                        if (null != error) {
                            if (error.networkResponse != null) {
                                String response = "";
                                try {
                                    response = new String(error.networkResponse.data, "utf-8");
                                    JSONObject jsonObject = new JSONObject(response);
                                    Boolean isError = jsonObject.getBoolean("error");
                                    if (isError) {
                                        showToast(jsonObject.getString("message"));
                                    }
                                } catch (UnsupportedEncodingException | JSONException e) {

                                }
                            } else {
                                // When there is no HTTP response, the Volley error class picks a
                                // short user-facing message.
                                String message = null;
                                if (error instanceof NetworkError) {
                                    message = "Network issue";
                                } else if (error instanceof ServerError) {
                                    message = "Something went wrong";
                                } else if (error instanceof AuthFailureError) {
                                    message = "Authentication Failure";
                                } else if (error instanceof ParseError) {
                                    message = "Something went wrong";
                                } else if (error instanceof NoConnectionError) {
                                    message = "No internet connection";
                                } else if (error instanceof TimeoutError) {
                                    message = "Timeout";
                                } else {
                                    // Any error type not listed here ends without a toast.
                                    return;
                                }
                                showToast(message);
                            }
                        }
                    }
                }) {

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }
        };
        int socketTimeout = 5000;// 5 seconds
        // Volley's DefaultRetryPolicy adds timeout times multiplier on each retry, so the three
        // attempts allowed here wait about 5 s, 15 s and then 45 s.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 2, 2.0f);
        request.setRetryPolicy(policy);
        // Search results are never cached, so every query goes to the server.
        request.setShouldCache(false);

        // The "SEARCH" tag groups these requests in the shared queue.
        MyApplication.getInstance().addToRequestQueue(request, "SEARCH");
    }

    private void handleUserSearch(JSONObject jsonObject, QueryToken queryToken, SuggestionCallback callback) throws JSONException {
        if (!jsonObject.getBoolean("error")) {
            JSONArray users = jsonObject.optJSONArray("users");
            // The mentions list is shared across searches, so clearing it first keeps earlier
            // results out of this one.
            if (!mentions.isEmpty()) {
                mentions.clear();
            }
            for (int i = 0; i < users.length(); i++) {
                JSONObject user = users.optJSONObject(i);
                MentionSuggestion suggestion = new MentionSuggestion("@" + user.optString("username"));
                mentions.add(suggestion);
            }
            SuggestionResult result = new SuggestionResult(queryToken, mentions);
            // The bucket name here must match the one that onQueryReceived returns, or the
            // suggestions would not line up with the query.
            callback.onSuggestionsReceived(result, "people-network");
        } else {
            if (!mentions.isEmpty()) {
                mentions.clear();
            }
        }
    }

    /**
     * Parses one page of older comments. A "success" of 1 yields the comments, and a "success" of
     * 0 tells the adapter there are no more, returning an empty list.
     */
    private List<Conversation> parseCommentsPage(JSONObject object) throws JSONException {
        List<Conversation> result = new ArrayList<>();
        if (!object.getBoolean("error")) {
            int success = Integer.parseInt(object.optString("success"));
            if (success == 1) {
                JSONArray commentsArray = object.optJSONArray("comments");
                for (int i = 0; i < commentsArray.length(); i++) {
                    JSONObject commentObject = commentsArray.optJSONObject(i);
                    User user = new User(commentObject.optString("username"), Integer.parseInt(commentObject.optString("user_id")), commentObject.optString("photo"));
                    Conversation comment = new Conversation(user, commentObject.optString("body"), commentObject.optString("time_stamp"), Integer.parseInt(commentObject.optString("comment_id")));
                    result.add(comment);
                }
            } else if (success == 0) {
                // The adapter must already exist here, which holds because loadComments creates it
                // before the load-more control can be tapped.
                adapter.showNoMoreComments();
            }
        } else {
            Toast.makeText(getApplicationContext(), "" + object.getString("message"), Toast.LENGTH_SHORT).show();
        }
        return result;
    }

    /**
     * Sends a new comment as HTML-escaped text and appends the server's copy to the list when the
     * server accepts it. The send button stays disabled until a response or an error comes back.
     */
    private void postComment(String stringUrl, final String charSequence) {
        // Disabling the button blocks a second send while this request is in flight; the success
        // and error handlers both turn it back on.
        sendButton.setEnabled(false);
        // escapeHtml4 turns markup into entities, so "<b>hi</b>" is sent as
        // "&lt;b&gt;hi&lt;/b&gt;".
        commentBody = StringEscapeUtils.escapeHtml4(charSequence);
        try {
            // The JSON body has the form {"comment":{"body":"..."}}; if building it throws,
            // commentJson keeps its previous value.
            commentJson = new JSONObject().put("comment",
                    new JSONObject().put("body", StringEscapeUtils.escapeHtml4(charSequence)));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        request = new JsonObjectRequest(Request.Method.POST, stringUrl, commentJson,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        sendButton.setEnabled(true);
                        try {
                            newComment = parseComment(response, postId);
                        } catch (Exception e) {
                            // A parse failure leaves newComment null, so nothing is added to the
                            // list but the editor is still cleared below.
                            newComment = null;
                            e.printStackTrace();
                        }
                        if (null != adapter) {
                            if (null != newComment) {
                                adapter.addComment(newComment);
                            }
                            // Resetting both adapter animation flags lets the newly added row
                            // animate in.
                            adapter.setAnimationsFinished(false);
                            adapter.setStaggerAnimation(false);
                            if (null != recyclerView.getChildAt(0)) {
                                // Scrolls by the first visible row's height times the item count,
                                // which is enough to reach the end when rows are the same height;
                                // for example 120 px times 10 items gives 1200 px. When nothing is
                                // laid out yet, it skips the scroll.
                                recyclerView.smoothScrollBy(0, recyclerView.getChildAt(0).getHeight() * adapter.getItemCount());
                            }
                        }
                        // The editor is cleared even when the server refused the comment and
                        // showed an error toast.
                        editor.setText(null);
                        sendButton.setCurrentState(1);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Re-enabling the button on every error lets the user try sending again.
                        sendButton.setEnabled(true);
                        if (null != error) {
                            if (error.networkResponse != null) {
                                String response = "";
                                try {
                                    response = new String(error.networkResponse.data, "utf-8");
                                    JSONObject jsonObject = new JSONObject(response);
                                    Boolean isError = jsonObject.getBoolean("error");
                                    if (isError) {
                                        Toast.makeText(getApplicationContext(), "" + jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (UnsupportedEncodingException | JSONException e) {

                                }
                            } else {
                                String message = null;
                                if (error instanceof NetworkError) {
                                    message = "Network issue";
                                } else if (error instanceof ServerError) {
                                    message = "Something went wrong";
                                } else if (error instanceof AuthFailureError) {
                                    message = "Authentication Failure";
                                } else if (error instanceof ParseError) {
                                    message = "Something went wrong";
                                } else if (error instanceof NoConnectionError) {
                                    message = "No internet connection";
                                } else if (error instanceof TimeoutError) {
                                    message = "Timeout";
                                } else {
                                    return;
                                }
                                showToast(message);
                            }
                        }
                    }
                }

        ) {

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
                params.put("comment[body]", commentBody);
                return params;
            }
        };
        int socketTimeout = 6000;// 6 seconds
        // With a 6 s base timeout and a multiplier of 2, the three attempts wait about 6 s, 18 s
        // and then 54 s.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 2, 2.0f);
        request.setRetryPolicy(policy);
        request.setShouldCache(false);

        // The "COMMENT" tag lets onSendClickListener cancel an unanswered post before it sends a
        // new one.
        MyApplication.getInstance().addToRequestQueue(request, "COMMENT");
    }

    /**
     * Loads the first page of comments and builds a new adapter around it. The fab works as a
     * retry button: it is hidden while loading and shown again only on error.
     */
    private void loadComments(String stringUrl) {
        setFabVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        request = new JsonObjectRequest(Request.Method.GET, stringUrl, (JSONObject) null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        progressBar.setVisibility(View.GONE);
                        try {
                            // If parsing throws, commentList keeps its previous contents and the
                            // adapter is still rebuilt from it.
                            commentList = parseComments(response);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (null != commentList) {
                            // Each successful load replaces the adapter, so any state held by the
                            // old adapter, such as selection or the load-more state, is lost.
                            adapter = new CommentAdapter2(createCommentRenderer(), CommentsActivity.this, CommentsActivity.this);
                            adapter.setComments(commentList);

                            adapter.setActionListener(CommentsActivity.this);
                            recyclerView.setAdapter(adapter);
                            registerForContextMenu(recyclerView);
                            // Starts the list at its newest comment, the last item of the list.
                            recyclerView.scrollToPosition(commentList.size() - 1);
                            recyclerView.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
                            recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                                @Override
                                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                                    // State 1 is RecyclerView's dragging state, so the first user
                                    // drag marks the adapter's entrance animations as finished.
                                    if (newState == 1) {
                                        adapter.setAnimationsFinished(true);
                                    }
                                }
                            });
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Showing the fab again gives the user a way to retry after a failed load.
                        setFabVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        if (null != error) {
                            if (error.networkResponse != null) {
                                String response = "";
                                try {
                                    response = new String(error.networkResponse.data, "utf-8");
                                    JSONObject jsonObject = new JSONObject(response);
                                    Boolean isError = jsonObject.getBoolean("error");
                                    if (isError) {
                                        Toast.makeText(getApplicationContext(), "" + jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (UnsupportedEncodingException | JSONException e) {

                                }
                            } else {
                                String message = null;
                                if (error instanceof NetworkError) {
                                    message = "Network issue";
                                } else if (error instanceof ServerError) {
                                    message = "Something went wrong";
                                } else if (error instanceof AuthFailureError) {
                                    message = "Authentication Failure";
                                } else if (error instanceof ParseError) {
                                    message = "Something went wrong";
                                } else if (error instanceof NoConnectionError) {
                                    message = "No internet connection";
                                } else if (error instanceof TimeoutError) {
                                    message = "Timeout";
                                } else {
                                    return;
                                }
                                showToast(message);
                            }
                        }
                    }
                }

        ) {

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }
        };
        int socketTimeout = 5000;// 5 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 2, 2.0f);
        request.setRetryPolicy(policy);
        request.setShouldCache(false);

        // Queued without a tag, so cancelPendingRequests("COMMENT") in onSendClickListener does
        // not touch it.
        MyApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * Sends a local broadcast with the action "LocalBroadcast", message "postComment" and the post
     * id. It is used after both a post and a delete so that local receivers learn that this post's
     * comments changed.
     */
    private void broadcastCommentPosted(String postId) {
        Intent intent = new Intent("LocalBroadcast");
        intent.putExtra("message", "postComment");
        intent.putExtra("post_id", postId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void setupRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Tells RecyclerView that changes to the adapter's content do not change the view's own
        // size, so inserts and removals skip relayout of the RecyclerView itself.
        recyclerView.setHasFixedSize(true);
    }

    private void setupSendListener() {
        sendButton.setOnSendClickListener(this);
    }

    /**
     * Refuses empty text and text that mentions more than ten users, shaking the send button in
     * both cases. It also updates mentionCount as it checks.
     */
    private boolean validateComment() {
        if (TextUtils.isEmpty(editor.getText())) {
            Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake_error);
            sendButton.startAnimation(shake);
            return false;
        } else {
            mentionCount = 0;
            // Every "@" followed by word characters counts as one mention, so "hi @ann and @bob_2"
            // counts 2.
            String mentionPattern = "@\\w+";
            Pattern PATTERN = Pattern.compile(mentionPattern);
            Matcher matcher1 = PATTERN.matcher(editor.getText().toString());
            while (matcher1.find()) {
                mentionCount++;
            }
            // Eleven or more mentions are refused; exactly ten is still allowed.
            if (mentionCount >= 11) {
                Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake_error);
                sendButton.startAnimation(shake);
                Toast.makeText(this, "You can only tag 10 users", Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Reports a connection only when there is an active network and it is connected; no active
        // network counts as offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public List<String> onQueryReceived(QueryToken queryToken) {
        List<String> buckets = Arrays.asList("people-network");
        // The editor itself is passed as the SuggestionCallback, so handleUserSearch delivers the
        // suggestions straight into the view that asked for them.
        searchUsers(queryToken, "https://www.app.example/api/v1/users/search", editor);
        return buckets;
    }

    @Override
    public void onItemClick(int position) {
        if (actionMode != null) {

        }
    }

    @Override
    public void onAuthorClick(View clickedView, String username) {
        int[] startingLocation = new int[2];
        clickedView.getLocationOnScreen(startingLocation);
        // Moves the x coordinate to the centre: a view at x=100 that is 80 px wide gives x=140.
        startingLocation[0] += clickedView.getWidth() / 2;
        OtherUserProfile.openProfile(startingLocation, this, username);
        // Turns off the default activity transition so the profile screen can run its own reveal
        // from startingLocation.
        overridePendingTransition(0, 0);
    }

    /**
     * Fetches the next page of older comments and puts it above the current list. It depends on
     * the adapter that loadComments built.
     */
    public void loadMoreComments(String stringUrl) {
        comments = new ArrayList<>();
        adapter.showProgress();
        // The page number is used and then incremented, so the first tap requests page=1 and
        // leaves page at 2 for the next tap.
        request = new JsonObjectRequest(Request.Method.GET, stringUrl + "?page=" + page++, (JSONObject) null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            comments = parseCommentsPage(response);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (comments != null) {
                            // A page that arrives as [A, B, C] is reversed to [C, B, A]; inserting
                            // each at index 0 then leaves A, B, C at the top, in the order the
                            // server sent them.
                            Collections.reverse(comments);
                            // older comments go to the top of the list
                            for (Conversation comment : comments) {
                                commentList.add(0, comment);
                                adapter.notifyDataSetChanged();
                            }
                            // Keeps the view near where the user was reading instead of jumping to
                            // the new top rows; with 3 inserted comments it scrolls to position 4.
                            recyclerView.scrollToPosition(comments.size() + 1);
                        }
                        // The load-more control is restored on both success and error, so the user
                        // can try again. On success 0 it shows the "No more comments" text that
                        // parseCommentsPage set.
                        adapter.showLoadMore();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        adapter.showLoadMore();
                        // Stepping the counter back makes the next tap ask for the same failed
                        // page again.
                        page--;
                        if (null != error) {
                            if (error.networkResponse != null) {
                                String response = "";
                                try {
                                    response = new String(error.networkResponse.data, "utf-8");
                                    JSONObject jsonObject = new JSONObject(response);
                                    Boolean isError = jsonObject.getBoolean("error");
                                    if (isError) {
                                        Toast.makeText(getApplicationContext(), "" + jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (UnsupportedEncodingException | JSONException e) {

                                }
                            } else {
                                String message = null;
                                if (error instanceof NetworkError) {
                                    message = "Network issue";
                                } else if (error instanceof ServerError) {
                                    message = "Something went wrong";
                                } else if (error instanceof AuthFailureError) {
                                    message = "Authentication Failure";
                                } else if (error instanceof ParseError) {
                                    message = "Something went wrong";
                                } else if (error instanceof NoConnectionError) {
                                    message = "No internet connection";
                                } else if (error instanceof TimeoutError) {
                                    message = "Timeout";
                                } else {
                                    return;
                                }
                                showToast(message);
                            }
                        }
                    }
                }

        ) {

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }
        };
        int socketTimeout = 5000;// 5 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 2, 2.0f);
        request.setRetryPolicy(policy);
        request.setShouldCache(false);

        MyApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * Deletes the comment at the URL built by the action menu and removes the stored row position
     * when the server reports success. Any other outcome only shows a toast.
     */
    public void deleteComment(String stringUrl, final String postId) {

        request = new JsonObjectRequest(Request.Method.DELETE, stringUrl, (JSONObject) null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Toast toast;
                            if (!response.getBoolean("error")) {
                                int success = Integer.parseInt(response.optString("success"));
                                if (success == 1) {
                                    // Uses the position field saved by onItemLongClick, not a
                                    // value carried by the request.
                                    adapter.removeComment(position);
                                    adapter.notifyItemRemoved(position);
                                    // Reuses the same broadcast as posting, so listeners also hear
                                    // about deletions.
                                    broadcastCommentPosted(postId);
                                    return;
                                } else {
                                    toast = Toast.makeText(getApplicationContext(), "There was some error deleting the comment", Toast.LENGTH_SHORT);
                                }
                            } else {
                                // When the "error" flag is true, the server's message is shown; a
                                // "success" other than 1 shows a fixed error text instead.
                                toast = Toast.makeText(getApplicationContext(), "" + response.getString("message"), Toast.LENGTH_SHORT);
                            }
                            toast.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (null != error) {
                            if (error.networkResponse != null) {
                                try {
                                    String response = "";
                                    response = new String(error.networkResponse.data, "utf-8");
                                    JSONObject jsonObject = new JSONObject(response);
                                    Boolean isError = jsonObject.getBoolean("error");
                                    if (isError) {
                                        Toast.makeText(getApplicationContext(), "" + jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (UnsupportedEncodingException | JSONException e) {

                                }
                            } else {
                                String message = null;
                                if (error instanceof NetworkError) {
                                    message = "Network issue";
                                } else if (error instanceof ServerError) {
                                    message = "Something went wrong";
                                } else if (error instanceof AuthFailureError) {
                                    message = "Authentication Failure";
                                } else if (error instanceof ParseError) {
                                    message = "Something went wrong";
                                } else if (error instanceof NoConnectionError) {
                                    message = "No internet connection";
                                } else if (error instanceof TimeoutError) {
                                    message = "Timeout";
                                } else {
                                    return;
                                }
                                showToast(message);
                            }
                        }
                    }
                }

        ) {

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                headers.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return headers;
            }
        };
        int socketTimeout = 5000;// 5 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 2, 2.0f);
        request.setRetryPolicy(policy);
        request.setShouldCache(false);

        MyApplication.getInstance().addToRequestQueue(request);
    }

    @Override
    public boolean onItemLongClick(View itemView, int position) {
        if (actionMode != null) {
            return false;
        }
        // The author's user id and the comment id are read from hidden text views in the row, and
        // both must hold integer text.
        int userId = Integer.parseInt(((TextView) itemView.findViewById(R.id.tvUserID)).getText().toString());
        commentId = Integer.parseInt(((TextView) itemView.findViewById(R.id.tvCommentID)).getText().toString());
        this.position = position;
        String viewText = ((TextView) itemView.findViewById(R.id.tvComment)).getText().toString();
        // The row text must contain a space; the part before the first space becomes the reply
        // target, so "jane nice shot" gives "jane".
        username = viewText.substring(0, viewText.indexOf(' '));
        // Start the CAB using the ActionMode.Callback defined
        if (actionMode == null) {
            selectedView = itemView;
            // Highlights the chosen row until onDestroyActionMode restores its white background.
            itemView.setBackgroundColor(Color.parseColor("#dae7fc"));
            // Starting the mode runs onCreateActionMode, which assigns deleteMenuItem and
            // replyMenuItem, so the visibility code below must come after this call.
            actionMode = startSupportActionMode(actionModeCallback);
        }
        // When user_post is "yes", delete is always offered and reply is offered only for other
        // users' comments. When it is "no", users can delete only their own comment and reply only
        // to others'.
        if (userPost.equals("yes")) {
            if (userId != MyApplication.getInstance().getHelper().getUser().getUserId()) {
                replyMenuItem.setVisible(true);
            } else {
                replyMenuItem.setVisible(false);
            }
            deleteMenuItem.setVisible(true);
        } else if (userPost.equals("no")) {
            if (userId != MyApplication.getInstance().getHelper().getUser().getUserId()) {
                replyMenuItem.setVisible(true);
                deleteMenuItem.setVisible(false);
            } else {
                replyMenuItem.setVisible(false);
                deleteMenuItem.setVisible(true);
            }
        } else {
            // Any other user_post value leaves both items as the menu resource defines them.
            return true;
        }
        return true;
    }

    public void setFabVisibility(int visibility) {
        fab.setVisibility(visibility);
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Supplies the renderer object that loadComments passes to each new CommentAdapter2.
     */
    public Stub createCommentRenderer() {
        return new Stub();
    }

    /**
     * Binds the views, sets up ads and the toolbar, reads the post extras, then starts the first
     * comment load. Views and extras must be ready before that load, because it uses the fab, the
     * progress bar and postId.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);
        //bind views
        contentRoot = (LinearLayout) findViewById(R.id.contentRoot);
        // These views are needed before setupRecyclerView and setupSendListener, which configure
        // them.
        recyclerView = (RecyclerView) findViewById(R.id.rvComments);
        editor = (RichEditorView) findViewById(R.id.etComment);
        sendButton = (SendCommentButton) findViewById(R.id.btnSendComment);

        analytics = FirebaseAnalytics.getInstance(this);
        setupRecyclerView();
        // Initialises mobile ads with the app id from resources and asks for an ad before the
        // no-ads flag is checked.
        MobileAds.initialize(this, getString(R.string.admob_app_id));
        adView = (AdView) findViewById(R.id.adview);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        if (null != (MyApplication.getInstance().getHelper().getNoAds())) {
            // A stored no-ads value of "1" hides the ad view; "0" or no stored value leaves it
            // visible.
            if (MyApplication.getInstance().getHelper().getNoAds().equals("1")) {
                adsEnabled = true;
                if (adView != null) {
                    adView.setVisibility(View.GONE);
                }
            } else if (MyApplication.getInstance().getHelper().getNoAds().equals("0")) {
                adsEnabled = false;
            }
        } else {
            adsEnabled = false;
        }
        enableBackNavigation();
        setActionBarTitle("Comments");
        // The fab retries the first load; it stays hidden while loading and comes back on failure.
        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The retry uses the same network check and URL as the first load in onCreate.
                if (isNetworkAvailable()) {
                    String loadCommentsUrl = "https://www.app.example/api/v1/posts/_ID_/comments".replace("_ID_", String.valueOf(postId));
                    loadComments(loadCommentsUrl);
                } else {
                    setFabVisibility(View.VISIBLE);
                    Toast.makeText(CommentsActivity.this, "No internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        });
        editor.setQueryTokenReceiver(this);
        editor.setHint("Add a comment");
        // Must be assigned before loadComments runs below, because loadComments shows and hides
        // it.
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        Intent intent = getIntent();
        // Every request URL on this screen is built from postId, so this extra must be read before
        // the first load.
        postId = intent.getStringExtra("post_id");
        // user_post controls which long-press actions onItemLongClick offers.
        userPost = intent.getStringExtra("user_post");

        // Offline at start, the fab is shown and no request is sent.
        if (isNetworkAvailable()) {
            String loadCommentsUrl = "https://www.app.example/api/v1/posts/_ID_/comments".replace("_ID_", String.valueOf(postId));
            loadComments(loadCommentsUrl);
        } else {
            setFabVisibility(View.VISIBLE);
            Toast.makeText(this, "No internet connection", Toast.LENGTH_SHORT).show();
        }
        setupSendListener();
        drawingStartLocation = getIntent().getIntExtra("arg_drawing_start_location", 0);
        if (savedInstanceState == null) {
            // Only on first creation: the listener removes itself on the first pre-draw and
            // returns true, so that frame draws as normal.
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
            String stringUrl = "https://www.app.example/api/v1/posts/_ID_/comments".replace("_ID_", String.valueOf(postId));
            loadMoreComments(stringUrl);
        } else {
            Toast.makeText(this, "No internet connection", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSendClickListener(View v) {
        if (validateComment()) {

            Map<String, String> eventParams = new HashMap<>();
            eventParams.put("Action", "Comment");

            //engagement
            Bundle engagementParams = new Bundle();
            engagementParams.putString("medium", "comment");
            // Both "engagement" and "consumption" carry the medium "comment"; the "comment" event
            // below is logged with an empty bundle.
            analytics.logEvent("engagement", engagementParams);

            //consumption
            Bundle consumptionParams = new Bundle();
            consumptionParams.putString("medium", "comment");
            analytics.logEvent("consumption", consumptionParams);

            Bundle contributionParams = new Bundle();
            analytics.logEvent("comment", contributionParams);

            if (isNetworkAvailable()) {
                // Cancels any unanswered post tagged "COMMENT" before sending the new one, so only
                // the latest post's response updates the list.
                MyApplication.getInstance().cancelPendingRequests("COMMENT");
                String stringUrl = "https://www.app.example/api/v1/posts/_ID_/comments".replace("_ID_", String.valueOf(postId));
                // Leading and trailing spaces are trimmed before the text is escaped and sent.
                postComment(stringUrl, editor.getText().toString().trim());
            } else {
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
}
