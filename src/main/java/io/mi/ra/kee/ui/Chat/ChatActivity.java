/*
 * Runs a chat screen where the user types a short question, the text is checked locally, and a
 * Volley GET sends it to a remote text-generation endpoint whose answer is shown as a received
 * message. onCreate shows the welcome messages, which also installs the send listener, then sets
 * the premium flag from the stored helper value, computes today's date key and syncs the daily
 * limit. Each send passes through validateMessage, which re-runs refreshLimits, and then
 * requestReply, whose success handler increments and persists the daily counter that refreshLimits
 * reads back. The feedback handlers either return the last reply to the calling activity as its
 * result or hide the feedback controls.
 */
package io.mi.ra.kee.ui.Chat;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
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
import com.google.firebase.analytics.FirebaseAnalytics;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.ToolbarActivity;
import io.mi.ra.kee.ui.app.MyApplication;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends ToolbarActivity {

    private ChatView chatView;
    private FirebaseAnalytics analytics;
    /**
     * Holds the most recent request; requestReply replaces it on every send.
     */
    private JsonObjectRequest request;
    /**
     * Stays false unless the stored premium value is exactly "1".
     */
    private Boolean premium = false;
    /**
     * Text of the latest successful reply without the "..." suffix shown in the chat;
     * positiveFeedback returns it.
     */
    private String lastReply;
    /**
     * Today's date formatted as yyyyMMdd, computed once in onCreate, so it does not change while
     * this activity stays open.
     */
    private String dateKey;
    private boolean hasChances = true;
    /**
     * Number of successful replies on the stored date, loaded from the helper and written back
     * after each success.
     */
    private int mCount = 0;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        chatView = findViewById(R.id.chat_view);

        enableBackNavigation();
        setActionBarTitle("Ask Suggestions - BETA");

        analytics = FirebaseAnalytics.getInstance(this);

        showWelcomeMessages();

        // Only "1" sets premium; null, "0" and any other stored string all leave it false.
        if (MyApplication.getInstance().getHelper().getPremium() != null) {
            if (MyApplication.getInstance().getHelper().getPremium().equals("1")) {
                premium = true;
            } else if (MyApplication.getInstance().getHelper().getPremium().equals("0")) {
                premium = false;
            }
        } else {
            premium = false;
        }

        // dateKey must be set before refreshLimits, which compares it with the stored chat date
        // and saves it.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        Date date = new Date();
        dateKey = dateFormat.format(date);
        refreshLimits();
    }

    private void showReceivedMessage(String reply) {
        chatView.addMessage(new ChatMessage(reply, System.currentTimeMillis(), ChatMessage.Sender.RECEIVED, "@ai_helper"));
        // Re-registers the same send and typing listeners that showWelcomeMessages installs, so
        // each displayed reply replaces them with equivalent ones.
        chatView.setOnSentMessageListener(new ChatView.OnSentMessageListener() {
            @Override
            public boolean sendMessage(ChatMessage chatMessage) {
                if (validateMessage(chatMessage.getMessage())) {
                    final HashMap<String, String> params = new HashMap<>();
                    params.put("Action", "Chat");
                    Bundle bundlefirebase = new Bundle();
                    bundlefirebase.putString("medium", "ai_chat");
                    analytics.logEvent("message", bundlefirebase);
                    if (isOnline()) {
                        MyApplication.getInstance().cancelPendingRequests("COMMENT");
                        requestReply(chatMessage.getMessage().trim());
                    } else {
                        Toast.makeText(ChatActivity.this, "No internet connection", Toast.LENGTH_SHORT).show();
                    }
                }
                // Returns true whether the message failed validation, was sent, or was blocked for
                // lack of a connection.
                return true;
            }
        });
        chatView.setTypingListener(new ChatView.TypingListener() {
            @Override
            public void onTypingStarted() {

            }

            @Override
            public void onTypingStopped() {

            }
        });
    }

    private boolean hasSpecialChar(String string) {
        for (int i = 0; i < string.length(); i++) {
            // The caller passes HTML-escaped text, so characters outside this set can still match:
            // "a\"b" becomes "a&quot;b", which is caught by '&'. An empty string skips the loop
            // and returns false.
            if ("!@#$%&*()'+,-./:;<=>?[]^_`{|}".contains(Character.toString(string.charAt(i)))) {
                return true;
            }
            if (i == string.length() - 1) {
                return false;
            }
        }
        return false;
    }

    /**
     * Counts a word at position 0 when it is not a space and wherever a non-space follows a space,
     * so "  hi  there" gives 2; only ' ' separates words, and an empty string gives 0.
     */
    private int countWords(String string) {
        char[] ch = new char[string.length()];
        int count = 0;
        for (int i = 0; i < string.length(); i++) {
            ch[i] = string.charAt(i);
            if (((i > 0) && (ch[i] != ' ') && (ch[i - 1] == ' ')) || ((ch[0] != ' ') && (i == 0))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Reads the stored count (parseInt throws on a non-numeric value) and applies the daily limit.
     * With no stored date it just saves today's; on the same day it blocks only once the count
     * exceeds 10; on a new day it re-enables sending and stores "0".
     */
    private void refreshLimits() {
        if (MyApplication.getInstance().getHelper().getSuggestionChanceCount() == null) {
            mCount = 0;
        } else {
            mCount = Integer.parseInt(MyApplication.getInstance().getHelper().getSuggestionChanceCount());
        }
        // We get the last saved date, if it never executed this code, we let this variable to initial value: true
        if (MyApplication.getInstance().getHelper().getChatDate() != null) {
            // We check if the date is the same than the current
            if (MyApplication.getInstance().getHelper().getChatDate().equals(dateKey)) {
                // The count rises only after a successful reply, so counts 0 through 10 still
                // pass, allowing 11 replies per day before the 12th send is refused.
                if (mCount > 10) {
                    hasChances = false;
                } else {
                    // Returning here skips re-saving the date, which already equals dateKey.
                    return;
                }
            }
            // Otherwise it means we are in another date
            else {
                // We update limits for new date
                hasChances = true;
                MyApplication.getInstance().getHelper().setSuggestionChanceCount("0");
            }
        }
        // Reached for a first run, a new day, or an exhausted limit, so the stored date always
        // ends up equal to dateKey.
        MyApplication.getInstance().getHelper().setChatDate(dateKey);
    }

    private void showWelcomeMessages() {
        // All three greetings take the current time and the same sender handle as real replies.
        chatView.addMessage(new ChatMessage(getString(R.string.chat_welcome_message_1), System.currentTimeMillis(), ChatMessage.Sender.RECEIVED, "@ai_helper"));
        chatView.addMessage(new ChatMessage(getString(R.string.chat_welcome_message_2), System.currentTimeMillis(), ChatMessage.Sender.RECEIVED, "@ai_helper"));
        chatView.addMessage(new ChatMessage(getString(R.string.chat_welcome_message_3), System.currentTimeMillis(), ChatMessage.Sender.RECEIVED, "@ai_helper"));
        chatView.setOnSentMessageListener(new ChatView.OnSentMessageListener() {
            @Override
            public boolean sendMessage(ChatMessage chatMessage) {
                if (validateMessage(chatMessage.getMessage())) {
                    final HashMap<String, String> params = new HashMap<>();
                    params.put("Action", "Chat");
                    Bundle bundlefirebase = new Bundle();
                    bundlefirebase.putString("medium", "ai_chat");
                    analytics.logEvent("message", bundlefirebase);
                    if (isOnline()) {
                        MyApplication.getInstance().cancelPendingRequests("COMMENT");
                        requestReply(chatMessage.getMessage().trim());
                    } else {
                        Toast.makeText(ChatActivity.this, "No internet connection", Toast.LENGTH_SHORT).show();
                    }
                }
                return true;
            }
        });
        chatView.setTypingListener(new ChatView.TypingListener() {
            @Override
            public void onTypingStarted() {

            }

            @Override
            public void onTypingStopped() {

            }
        });
    }

    /**
     * Re-runs refreshLimits first so hasChances reflects the count saved by the last successful
     * reply. The checks run in a fixed order and the first failure wins, so a non-premium user
     * still sees format errors before the premium notice. Any failure is posted as a received
     * message after one second and returns false.
     */
    private boolean validateMessage(String newMessage) {
        refreshLimits();
        String message = "";
        // escapeHtml4 is the Apache Commons Lang encoder; trimming first means leading and
        // trailing whitespace is neither escaped nor counted.
        if (hasSpecialChar(org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(newMessage.trim()))) {
            message = getString(R.string.chat_error_message_special_char);
        } else if (countWords(newMessage.trim()) > 10) {
            message = getString(R.string.chat_error_message_too_long);
        } else if (!premium) {
            message = getString(R.string.chat_error_message_premium);
        } else if (!hasChances) {
            message = getString(R.string.chat_error_message_chances);
        } else {
            return true;
        }
        showMessageDelayed(message);
        return false;
    }

    /**
     * Shows the typing indicator and hides feedback until an answer arrives, builds the GET URL
     * with the question and user id as encoded query parameters, and posts the wait notice after
     * one second.
     */
    private void requestReply(String string) {
        chatView.setTyping(true);
        chatView.showFeedback(false);
        Uri.Builder uri = Uri.parse("https://203.0.113.10:6060/api/gentext").buildUpon();
        uri.appendQueryParameter("str", string);
        uri.appendQueryParameter("user_id", String.valueOf(MyApplication.getInstance().getHelper().getUser().getUserId()));
        showMessageDelayed(getString(R.string.chat_error_message_wait));
        request = new JsonObjectRequest(Request.Method.GET, uri.toString(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                chatView.setTyping(false);
                try {
                    Log.d("chatAI", response.toString());
                    if (!response.getBoolean("error")) {
                        // The value is discarded, but a missing or non-integer "success" field
                        // throws, skipping the display and the count update.
                        response.getInt("success");
                        showReceivedMessage(response.getString("text") + "...");
                        lastReply = response.getString("text");
                        chatView.showFeedback(true);
                        mCount += 1;
                        // Stored as a string because refreshLimits parses it back with
                        // Integer.parseInt.
                        MyApplication.getInstance().getHelper().setSuggestionChanceCount(String.valueOf(mCount));
                    } else {
                        // A server-side "error": true response shows its text without using up one
                        // of the day's chances.
                        showReceivedMessage(response.getString("text"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                chatView.setTyping(false);
                Log.d("CHATAI", error.toString());
                NetworkResponse networkResponse = error.networkResponse;
                if (error != null) {
                    if (networkResponse != null) {
                        String json = null;
                        try {
                            json = new String(networkResponse.data, "utf-8");
                            JSONObject jsonObject = new JSONObject(json);
                            if (jsonObject.getBoolean("error") == true) {
                                Toast.makeText(getApplicationContext(), "" + jsonObject.getString("text"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            showToast("Something went wrong");

                        } catch (UnsupportedEncodingException errorr) {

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
        }) {
            // The headers are rebuilt from the helper on every attempt, including retries.
            @Override
            public Map<String, String> getHeaders() {
                // Define request headers
                Map<String, String> params = new HashMap<>();
                params.put("authtoken", MyApplication.getInstance().getHelper().getUser().getAuthToken());
                params.put("authapi", MyApplication.getInstance().getHelper().getAuthApi());
                return params;
            }
        };
        // A 6000 ms first timeout, two retries and a 2.0 backoff give Volley's timeouts 6000, then
        // 6000 + 12000 = 18000, then 18000 + 36000 = 54000 ms, for up to three attempts.
        request.setRetryPolicy(new DefaultRetryPolicy(
                6000,
                2,
                2.0f));
        // Adding request to request queue
        request.setShouldCache(false);
        // The "COMMENT" tag matches the cancelPendingRequests call in the send listeners, so a new
        // question drops a reply still in flight.
        MyApplication.getInstance().addToRequestQueue(request, "COMMENT");
    }

    private boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as offline.
        return netInfo != null && netInfo.isConnected();
    }

    public void showMessageDelayed(final String message) {
        // The Handler binds to the calling thread's looper; every caller runs on the UI thread, so
        // the message is added there after 1000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showReceivedMessage(message);
            }
        }, 1000);
    }

    public void showToast(String string) {
        Toast.makeText(this, string, Toast.LENGTH_SHORT).show();
    }

    /**
     * Takes a View so it can act as a click handler; it sends the last reply, or an empty string
     * before any reply, back with a fixed caption under RESULT_OK and closes the screen.
     */
    public void positiveFeedback(View v) {
        final HashMap<String, String> params = new HashMap<>();
        params.put("Action", "Chat");
        Bundle bundlefirebase = new Bundle();
        bundlefirebase.putString("medium", "ai_chat");
        analytics.logEvent("feedback_positive", bundlefirebase);
        Intent intent = new Intent();
        if (lastReply == null) {
            lastReply = "";
        }
        intent.putExtra("addtobody", lastReply);
        intent.putExtra("addtocaption", "Powered by AI");
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Hides the feedback controls and posts the negative-feedback message, keeping lastReply so a
     * later positive choice can still return it.
     */
    public void negativeFeedback(View v) {
        final HashMap<String, String> params = new HashMap<>();
        params.put("Action", "Chat");
        Bundle bundlefirebase = new Bundle();
        bundlefirebase.putString("medium", "ai_chat");
        analytics.logEvent("feedback_negative", bundlefirebase);
        chatView.showFeedback(false);
        showMessageDelayed(getString(R.string.chat_feedback_negative_message));
    }
}
