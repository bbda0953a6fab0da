/*
 * Robolectric tests of the chat screen against a TestHost setup with a doctor, a patient and a
 * thread between them. Each test opens the screen through the interface adapter's own start call,
 * and TestHost.switchTo changes which user the app acts as, so a test can check what the other
 * side sees. The tests cover loading and sending messages, the send button's audio mode, and the
 * menu's recommendations and notes.
 */
package com.ralvivo.kidneystone;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import co.chatsdk.core.dao.Message;
import co.chatsdk.core.session.ChatSDK;

import com.ralvivo.kidneystone.ui.TextInputViewKidney;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chat screen, opened as the app opens it for a thread (contact card, notification). */
@RunWith(RobolectricTestRunner.class)
public class ClientChatActivityTest {
    private String tid;

    @Before
    public void setUp() throws Exception {
        TestHost.boot();
        // Each test gets the thread id returned for the doctor and patient pair.
        tid = TestHost.doctorWithPatient();
    }

    @After
    public void tearDown() throws Exception {
        TestHost.closeScreens();
    }

    @Test
    public void chatShowsMessagesAndSendsTypedText() throws Exception {
        // The message is sent as the patient before the doctor opens the screen, so it must come
        // from the first load and give a count of 1.
        TestHost.switchTo("patient");
        ChatSDK.thread().sendMessageWithText("Здравствуйте", ChatSDK.db().fetchThreadWithEntityID(tid));
        TestHost.switchTo("doctor");

        ClientChatActivity chat = open(tid);
        assertEquals(1, chat.mAdapter.getItemCount());
        assertEquals("Здравствуйте", text(chat, 0));
        chat.mTextInput.etMessage.setText("Как самочувствие?");
        chat.mTextInput.btnSend.performClick();
        // Waiting is needed because the sent row arrives through the MessageAdded event, not
        // synchronously.
        TestHost.waitUntil(() -> chat.mAdapter.getItemCount() == 2);
        assertEquals("Как самочувствие?", text(chat, 1));
        // After sending, the input's text must be empty.
        assertEquals("", chat.mTextInput.getMessageText());

        // As the patient, the stored last message must carry the doctor as sender.
        TestHost.switchTo("patient");
        Message last = ChatSDK.db().fetchThreadWithEntityID(tid).lastMessage();
        assertEquals("Как самочувствие?", last.getText());
        assertEquals("doctor", last.getSender().getName());
    }

    @Test
    public void sendButtonShowsMicrophoneWhileEmptyInAudioMode() {
        TextInputViewKidney input = open(tid).mTextInput;
        assertEquals(R.drawable.ic_send, shadowOf(input.btnSend.getDrawable()).getCreatedFromResId());
        input.audioModeEnabled = true;
        input.updateSendButton();
        assertEquals(R.drawable.ic_microphone, shadowOf(input.btnSend.getDrawable()).getCreatedFromResId());
        assertTrue(input.recordOnPress);
        // Typing text alone, with no updateSendButton call, must switch the icon back to send and
        // turn off recordOnPress.
        input.etMessage.setText("Да");
        assertEquals(R.drawable.ic_send, shadowOf(input.btnSend.getDrawable()).getCreatedFromResId());
        assertFalse(input.recordOnPress);
    }

    @Test
    public void menuOpensRecommendationsAndNotes() throws Exception {
        ClientChatActivity chat = open(tid);
        shadowOf(chat).clickMenuItem(R.id.action_recommendations);
        Intent tasks = shadowOf(chat).getNextStartedActivity();
        assertEquals(DoctorTaskActivity.class.getName(), tasks.getComponent().getClassName());
        // The literal key checks that THREAD_ENTITY_ID is "thread-entity-id".
        assertEquals(tid, tasks.getStringExtra("thread-entity-id"));
        assertTrue(tasks.getBooleanExtra("animate-exit", false));

        shadowOf(chat).clickMenuItem(R.id.action_notes);
        Dialog notes = ShadowDialog.getLatestDialog();
        ((EditText) notes.findViewById(R.id.editPrivateNote)).setText("Камень 6 мм");
        ((EditText) notes.findViewById(R.id.editPublicNote)).setText("Пить 2 литра в день");
        // Saving as the doctor must write the private note to the thread's "private_note" meta
        // value, which is checked from the patient side.
        notes.findViewById(R.id.bt_save).performClick();

        TestHost.switchTo("patient");
        co.chatsdk.core.dao.Thread thread = ChatSDK.db().fetchThreadWithEntityID(tid);
        assertEquals("Камень 6 мм", thread.metaValueForKey("private_note").getValue());
        // Reopened as the patient, the notes dialog shows the public note read-only and hides the
        // private section and the save button.
        shadowOf(open(tid)).clickMenuItem(R.id.action_notes);
        notes = ShadowDialog.getLatestDialog();
        assertEquals("Пить 2 литра в день", ((TextView) notes.findViewById(R.id.txtPublicNote)).getText().toString());
        assertEquals(View.GONE, notes.findViewById(R.id.lyt_doctor_private_note).getVisibility());
        assertEquals(View.GONE, notes.findViewById(R.id.bt_save).getVisibility());
    }

    /** The chat screen as the interface adapter starts it for the thread. */
    static ClientChatActivity open(String tid) {
        Application app = RuntimeEnvironment.getApplication();
        ChatSDK.ui().startChatActivityForID(app, tid);
        // The activity is built from the intent the adapter recorded, so it gets the same extras
        // as in the app; setup runs it to the resumed state.
        return TestHost.buildActivity(ClientChatActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    private static String text(ClientChatActivity chat, int position) {
        // The list is laid out first because findViewHolderForAdapterPosition returns null for
        // rows not yet laid out.
        DoctorTaskActivityTest.layout(chat.mMessagesView);
        return ((TextView) chat.mMessagesView.findViewHolderForAdapterPosition(position).itemView
                .findViewById(android.R.id.text1)).getText().toString();
    }
}
