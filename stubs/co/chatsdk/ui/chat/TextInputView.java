// Stand-in for Chat SDK's TextInputView (the Chat SDK is not served here).
package co.chatsdk.ui.chat;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import co.chatsdk.core.utils.StringChecker;
import co.chatsdk.ui.R;

/**
 * The chat's input row: a text field (id et_message) and a send button (id btn_send). The
 * constructors call init(), which builds the two views (a subclass may inflate its own layout with
 * the same ids instead), then bind them: each text change calls updateSendButton(), and a press
 * of the button hands the text to the MessageSendListener and clears the field. There is no audio
 * recording here, so a press while recordOnPress is set does nothing.
 */
public class TextInputView extends LinearLayout {
    public ImageButton btnSend;
    public EditText etMessage;
    public boolean audioModeEnabled;
    public boolean recordOnPress;
    private MessageSendListener messageSendListener;

    public interface MessageSendListener {
        void onSendPressed(String text);
    }

    public TextInputView(Context context) {
        super(context);
        setUp();
    }

    public TextInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp();
    }

    public TextInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setUp();
    }

    private void setUp() {
        init();
        btnSend = findViewById(R.id.btn_send);
        etMessage = findViewById(R.id.et_message);
        etMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSendButton();
            }
        });
        btnSend.setOnClickListener(v -> {
            String text = getMessageText();
            if (recordOnPress || StringChecker.isNullOrEmpty(text) || messageSendListener == null)
                return;
            messageSendListener.onSendPressed(text);
            etMessage.setText("");
        });
        updateSendButton();
    }

    public void init() {
        setOrientation(HORIZONTAL);
        EditText text = new EditText(getContext());
        text.setId(R.id.et_message);
        addView(text, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageButton send = new ImageButton(getContext());
        send.setId(R.id.btn_send);
        addView(send, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** In audio mode with no text a press would record. */
    public void updateSendButton() {
        recordOnPress = audioModeEnabled && StringChecker.isNullOrEmpty(getMessageText());
    }

    public String getMessageText() {
        return etMessage.getText().toString();
    }

    public void setMessageSendListener(MessageSendListener listener) {
        messageSendListener = listener;
    }
}
