/*
 * A button that forwards clicks to one OnSendClickListener and can briefly swap its text after a
 * send. currentState and the pending revertStateRunnable tie setCurrentState, the runnable and
 * onDetachedFromWindow together: entering STATE_DONE schedules the runnable, and any state change
 * or detaching cancels it.
 */
package io.mi.ra.kee.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

/**
 * The send button of the comment and note editors. A click goes to the OnSendClickListener.
 * setCurrentState(STATE_DONE) shows "Sent" for two seconds after a successful send, then the
 * button goes back to its own label.
 */
public class SendCommentButton extends AppCompatButton implements View.OnClickListener {

    public static final int STATE_SEND = 0;
    public static final int STATE_DONE = 1;

    private static final long RESET_STATE_DELAY_MILLIS = 2000;

    private CharSequence sendLabel;
    private int currentState = STATE_SEND;
    private OnSendClickListener onSendClickListener;

    /**
     * Posted through the view, so it runs on the UI thread and puts the button back in STATE_SEND.
     */
    private final Runnable revertStateRunnable = new Runnable() {
        @Override
        public void run() {
            setCurrentState(STATE_SEND);
        }
    };

    public SendCommentButton(Context context) {
        super(context);
        init();
    }

    public SendCommentButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Read once at construction: a label from XML is kept, an empty one becomes Send, and
        // every later revert restores this value.
        sendLabel = getText().length() > 0 ? getText() : "Send";
        setText(sendLabel);
        setOnClickListener(this);
    }

    public void setOnSendClickListener(OnSendClickListener onSendClickListener) {
        this.onSendClickListener = onSendClickListener;
    }

    public void setCurrentState(int state) {
        // Repeating the current state returns early, so a second STATE_DONE call does not restart
        // the two-second timer.
        if (state == currentState) {
            return;
        }
        currentState = state;
        // Cancels any pending revert first, so setting STATE_SEND by hand is not followed by a
        // stale revert.
        removeCallbacks(revertStateRunnable);
        if (state == STATE_DONE) {
            setText("Sent");
            postDelayed(revertStateRunnable, RESET_STATE_DELAY_MILLIS);
        } else {
            setText(sendLabel);
        }
    }

    @Override
    public void onClick(View v) {
        if (onSendClickListener != null) {
            onSendClickListener.onSendClickListener(v);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(revertStateRunnable);
        super.onDetachedFromWindow();
    }

    public interface OnSendClickListener {
        void onSendClickListener(View v);
    }
}
