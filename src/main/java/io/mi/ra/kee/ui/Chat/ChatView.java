/*
 * Builds the whole UI in code, stacking four children vertically: a weighted ListView, a hidden
 * typing line, a hidden feedback bar and an input bar. Messages are kept in one list that the
 * inner adapter reads by position, so each addition has to go through addMessage for the ListView
 * to redraw. A text watcher turns changes between an empty and a non-empty input into single start
 * and stop callbacks. setTyping and showFeedback only toggle visibility, so the host decides when
 * either line shows.
 */
package io.mi.ra.kee.ui.Chat;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A chat screen in one view: the message list, a "typing" line, a feedback bar and an input with
 * a send button. A typed message is sent through the OnSentMessageListener and added to the list
 * when the listener returns true. The feedback buttons call the host ChatActivity's
 * positiveFeedback / negativeFeedback, as an android:onClick would.
 */
public class ChatView extends LinearLayout {
    /**
     * The only store of rows; the adapter reads it directly, and the shown code only appends to
     * it.
     */
    private final List<ChatMessage> messages = new ArrayList<>();
    private final MessageAdapter adapter = new MessageAdapter();
    private final ListView listView;
    private final TextView typingView;
    private final LinearLayout feedbackBar;
    private final EditText inputEditText;
    private OnSentMessageListener onSentMessageListener;
    private TypingListener typingListener;
    /**
     * The last empty or non-empty state the watcher saw, so listeners fire on changes rather than
     * on every keystroke.
     */
    private boolean typing;

    public ChatView(Context context) {
        this(context, null);
    }

    public ChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        listView = new ListView(context);
        listView.setDivider(null);
        // Stacking from the bottom with always-scroll transcript mode keeps the newest message in
        // view after each data change.
        listView.setStackFromBottom(true);
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        listView.setAdapter(adapter);
        // A height of 0 with weight 1 gives the list all the height left over after the three
        // wrap-content bars.
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        typingView = new TextView(context);
        typingView.setText("typing…");
        typingView.setPadding(dp(12), dp(4), dp(12), dp(4));
        typingView.setVisibility(GONE);
        addView(typingView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        feedbackBar = new LinearLayout(context);
        feedbackBar.setOrientation(HORIZONTAL);
        feedbackBar.setGravity(Gravity.CENTER);
        Button positive = new Button(context);
        positive.setText("Use this line");
        positive.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // getHost returns null when the view is not inside a ChatActivity, and the click
                // then does nothing.
                ChatActivity host = getHost();
                if (host != null) host.positiveFeedback(v);
            }
        });
        Button negative = new Button(context);
        negative.setText("Not helpful");
        negative.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatActivity host = getHost();
                if (host != null) host.negativeFeedback(v);
            }
        });
        feedbackBar.addView(positive);
        feedbackBar.addView(negative);
        feedbackBar.setVisibility(GONE);
        addView(feedbackBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout inputBar = new LinearLayout(context);
        inputBar.setOrientation(HORIZONTAL);
        inputBar.setGravity(Gravity.CENTER_VERTICAL);
        inputEditText = new EditText(context);
        inputEditText.setHint("Type a message");
        inputBar.addView(inputEditText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        Button sendButton = new Button(context);
        sendButton.setText("Send");
        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        inputBar.addView(sendButton);
        addView(inputBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing starts with the first character and stops when the input is empty again.
                boolean nowTyping = s.length() > 0;
                // Typing "hi" gives lengths 1 and 2, and only the first change fires
                // onTypingStarted; deleting both characters fires onTypingStopped once, at length
                // 0.
                if (nowTyping == typing) return;
                typing = nowTyping;
                // The state is updated even with no listener, so a listener set later hears only
                // the next real change.
                if (typingListener == null) return;
                if (typing) {
                    typingListener.onTypingStarted();
                } else {
                    typingListener.onTypingStopped();
                }
            }
        });
    }

    private void send() {
        String text = inputEditText.getText().toString();
        // Whitespace-only text is ignored and stays in the field; the text that is sent keeps its
        // surrounding spaces.
        if (text.trim().isEmpty() || onSentMessageListener == null) return;
        // A null sender makes the row's meta line show only the time.
        ChatMessage chatMessage = new ChatMessage(text, System.currentTimeMillis(), ChatMessage.Sender.SENT, null);
        // When the listener returns false, the message is neither shown nor cleared, so the user
        // can send it again.
        if (onSentMessageListener.sendMessage(chatMessage)) {
            addMessage(chatMessage);
            // Clearing the input runs afterTextChanged with length 0, which fires onTypingStopped.
            inputEditText.setText("");
        }
    }

    public void addMessage(ChatMessage chatMessage) {
        messages.add(chatMessage);
        // Rebinds the visible rows; with transcript mode the list then scrolls to the new last
        // row.
        adapter.notifyDataSetChanged();
    }

    public void setOnSentMessageListener(OnSentMessageListener onSentMessageListener) {
        this.onSentMessageListener = onSentMessageListener;
    }

    public void setTypingListener(TypingListener typingListener) {
        this.typingListener = typingListener;
    }

    /**
     * Shows or hides the line telling that a reply is being written.
     */
    public void setTyping(boolean typing) {
        // Separate from the typing field, which follows the local input rather than the other
        // side.
        typingView.setVisibility(typing ? VISIBLE : GONE);
    }

    public void showFeedback(boolean show) {
        feedbackBar.setVisibility(show ? VISIBLE : GONE);
    }

    private ChatActivity getHost() {
        Context context = getContext();
        // Unwraps ContextWrapper layers until it reaches an Activity or a non-wrapper, e.g. a
        // theme wrapper around ChatActivity yields the activity itself.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof ChatActivity ? (ChatActivity) context : null;
    }

    private int dp(int value) {
        // applyDimension returns a float that the cast truncates: 12 dp at density 1.5 gives 18,
        // and at density 1.33 gives 15.96, so 15.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public interface OnSentMessageListener {
        /**
         * Returns true when the message should be added to the list.
         */
        boolean sendMessage(ChatMessage chatMessage);
    }

    public interface TypingListener {
        void onTypingStarted();

        void onTypingStopped();
    }

    private class MessageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Position doubles as the id; BaseAdapter does not report stable ids by default, so
            // the list does not rely on these.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout row;
            TextView bubble;
            TextView meta;
            // A row is built only when there is nothing to recycle; a recycled row is read as a
            // LinearLayout with the bubble at child 0 and the meta line at child 1.
            if (convertView == null) {
                row = new LinearLayout(getContext());
                row.setOrientation(VERTICAL);
                row.setPadding(dp(8), dp(4), dp(8), dp(4));
                bubble = new TextView(getContext());
                bubble.setPadding(dp(12), dp(8), dp(12), dp(8));
                bubble.setTextColor(Color.BLACK);
                meta = new TextView(getContext());
                meta.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                meta.setTextColor(Color.GRAY);
                row.addView(bubble, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                row.addView(meta, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            } else {
                row = (LinearLayout) convertView;
                bubble = (TextView) row.getChildAt(0);
                meta = (TextView) row.getChildAt(1);
            }
            ChatMessage chatMessage = messages.get(position);
            boolean sent = chatMessage.getType() == ChatMessage.Sender.SENT;
            // Sent messages sit at the end side and received ones at the start side; the bubble
            // background below picks one of two fixed colours by the same test.
            row.setGravity(sent ? Gravity.END : Gravity.START);
            bubble.setBackgroundColor(sent ? 0xFFDCF8C6 : 0xFFEEEEEE);
            bubble.setText(chatMessage.getMessage());
            // The timestamp is in milliseconds and is shown as 24-hour hours and minutes, e.g.
            // 14:05.
            String time = DateFormat.format("HH:mm", chatMessage.getTimestamp()).toString();
            // With a sender name the line reads as the name, a middle dot, then the time.
            meta.setText(chatMessage.getSender() == null ? time : chatMessage.getSender() + " · " + time);
            return row;
        }
    }
}
