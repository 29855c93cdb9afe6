package com.braberex.app.chat.lib.messages;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.braberex.app.R;

/**
 * Text field with a send button, and an attachment button shown once an attachments listener is
 * set. The send button is enabled only while the field holds text; the field is cleared when the
 * input listener accepts the text.
 */
public class MessageInput extends LinearLayout {

    private static final long TYPING_TIMEOUT_MS = 1500;

    private EditText messageInput;
    private Button sendButton;
    private Button attachmentButton;
    private InputListener inputListener;
    private AttachmentsListener attachmentsListener;
    private TypingListener typingListener;
    private boolean isTyping;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable stopTyping = new Runnable() {
        @Override
        public void run() {
            if (isTyping) {
                isTyping = false;
                if (typingListener != null) {
                    typingListener.onStopTyping();
                }
            }
        }
    };

    public MessageInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        inflate(context, R.layout.view_message_input, this);
        messageInput = (EditText) findViewById(R.id.messageInput);
        sendButton = (Button) findViewById(R.id.messageSendButton);
        attachmentButton = (Button) findViewById(R.id.attachmentButton);

        sendButton.setEnabled(false);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CharSequence text = messageInput.getText().toString();
                if (inputListener != null && inputListener.onSubmit(text)) {
                    messageInput.setText("");
                }
            }
        });
        attachmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (attachmentsListener != null) {
                    attachmentsListener.onAddAttachments();
                }
            }
        });
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                sendButton.setEnabled(s.length() > 0);
                if (s.length() > 0) {
                    if (!isTyping) {
                        isTyping = true;
                        if (typingListener != null) {
                            typingListener.onStartTyping();
                        }
                    }
                    handler.removeCallbacks(stopTyping);
                    handler.postDelayed(stopTyping, TYPING_TIMEOUT_MS);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void setInputListener(InputListener inputListener) {
        this.inputListener = inputListener;
    }

    public void setAttachmentsListener(AttachmentsListener attachmentsListener) {
        this.attachmentsListener = attachmentsListener;
        attachmentButton.setVisibility(attachmentsListener != null ? VISIBLE : GONE);
    }

    public void setTypingListener(TypingListener typingListener) {
        this.typingListener = typingListener;
    }

    public interface InputListener {
        /**
         * Returns true when the text was accepted, which clears the field.
         */
        boolean onSubmit(CharSequence input);
    }

    public interface AttachmentsListener {
        void onAddAttachments();
    }

    public interface TypingListener {
        void onStartTyping();

        void onStopTyping();
    }
}
