/*
 * Sends the app the broadcast a chat push arrives as, and checks the notifications it raises: none
 * when the thread ID is absent or unknown, and one for a known thread, with the title and body
 * taken from the push's extras.
 */
package com.ralvivo.kidneystone;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import co.chatsdk.core.session.ChatSDK;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Chat pushes as the phone delivers them to the app's receiver. */
@RunWith(RobolectricTestRunner.class)
public class MyBroadcastReceiverTest {

    @Test
    public void pushForKnownThreadRaisesNotificationWithBody() throws Exception {
        Application app = TestHost.boot();
        String patientId = TestHost.chatUser("patient@mail.example", MainActivity.ROLE_PATIENT);
        TestHost.chatUser("doctor@mail.example", MainActivity.ROLE_DOCTOR);
        // The thread is made while signed in as the doctor; the patient then signs back in to be
        // the one receiving the pushes.
        String threadId = ChatSDK.thread().createThread("", ChatSDK.db().user(patientId), ChatSDK.currentUser())
                .blockingGet().getEntityID();
        TestHost.chatUser("patient@mail.example", null);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        push(app, null);
        push(app, "-unknownThread");
        // Neither the push without a thread ID nor the one for an unknown thread raises a
        // notification.
        assertEquals(0, shadowOf(manager).size());

        push(app, threadId);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("doctor", shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Новое сообщение", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** The push that the messaging service broadcasts for a new chat message. */
    private static void push(Application app, String threadId) {
        // The action Google's messaging service uses to deliver incoming messages; the thread ID
        // extra is added only when given.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("chat_sdk_push_title", "doctor")
                .putExtra("chat_sdk_push_body", "Новое сообщение");
        if (threadId != null)
            intent.putExtra("chat_sdk_thread_entity_id", threadId);
        app.sendBroadcast(intent);
        // Idling runs whatever the receiver posted to the main looper before notifications are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
