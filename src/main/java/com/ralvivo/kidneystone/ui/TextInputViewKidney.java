/*
 * Customizes the chat SDK's text input bar: it inflates the app's own input layout into itself and
 * switches the send button between a microphone and a send icon, based on typed text and audio
 * mode.
 */
package com.ralvivo.kidneystone.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import co.chatsdk.core.utils.StringChecker;
import co.chatsdk.ui.chat.TextInputView;

import com.ralvivo.kidneystone.R;

public class TextInputViewKidney extends TextInputView {

    public TextInputViewKidney(Context context) {
        super(context);
    }

    public TextInputViewKidney(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextInputViewKidney(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void init() {
         // The layout is inflated with this view as parent, so its children become this bar's
         // children.
         LinearLayout.inflate(getContext(), R.layout.view_chat_text_input, this);
    }

    @Override
    public void updateSendButton() {

        // With no text and audio enabled, pressing the button records instead of sending; any
        // typed text switches back to sending.
        if (StringChecker.isNullOrEmpty(getMessageText()) && audioModeEnabled) {
            btnSend.setImageResource(R.drawable.ic_microphone);
            recordOnPress = true;
        } else {
            btnSend.setImageResource(R.drawable.ic_send);
            recordOnPress = false;
        }

    }
}
