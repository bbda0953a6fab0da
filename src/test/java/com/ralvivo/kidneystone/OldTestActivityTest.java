/*
 * Drives the old test screen through Robolectric and checks three things: its intro dialog, that
 * it replaces the chat configuration, and its password-only sign-in. After a successful result it
 * must install KidneyChatInterfaceAdapter and move on to MainActivity. From the chat, the profile
 * action must then open the other member's profile. setUp seeds a patient and a doctor with a
 * shared thread, then logs the chat out but keeps the patient signed in, so the screen itself has
 * to bring the chat up. The second test signs the patient into the chat directly, without a role
 * and without that screen, and expects the profile action to be hidden.
 */
package com.ralvivo.kidneystone;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import co.chatsdk.core.session.ChatSDK;
import co.chatsdk.core.session.Configuration;
import co.chatsdk.ui.manager.BaseInterfaceAdapter;

import com.firebase.ui.auth.AuthUI;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The old test screen's sign-in, and the other user's profile opened from the chat. */
@RunWith(RobolectricTestRunner.class)
public class OldTestActivityTest {
    /**
     * Shared by setUp and the second test, so both sign in the same account that setUp made a
     * thread member.
     */
    private static final String PATIENT = "patient@mail.example";

    private Application app;
    private String doctorId;
    private String threadId;

    @Before
    public void setUp() throws Exception {
        // Must run first: it signs everyone out and empties the server, so each test starts from
        // no users.
        app = TestHost.boot();
        String patientId = TestHost.chatUser(PATIENT, MainActivity.ROLE_PATIENT);
        // The doctor is created last and so stays the chat's current user; the description on the
        // next line is written to the doctor, not the patient.
        doctorId = TestHost.chatUser("doctor@mail.example", MainActivity.ROLE_DOCTOR);
        ChatSDK.currentUser().setMetaValue(MainActivity.META_KEY_DESCRIPTION, "Уролог, стаж 20 лет");
        // Pushing sends the description to the server, where the patient's profile screen later
        // reads it.
        ChatSDK.core().pushUser().blockingAwait();
        // The doctor, as current user, creates the thread with both users as members; its id is
        // what openChat() opens.
        threadId = ChatSDK.thread().createThread("", ChatSDK.db().user(patientId), ChatSDK.currentUser())
                .blockingGet().getEntityID();
        // Only the chat is logged out; the sign-in below leaves the patient signed in to the auth
        // service but not to the chat.
        ChatSDK.auth().logout();
        TestHost.signIn(PATIENT);
    }

    @After
    public void tearDown() throws Exception {
        TestHost.closeScreens();
    }

    @Test
    public void signsInAndOpensOtherUsersProfileFromChat() throws Exception {
        // Kept to prove, by identity, that starting the screen installed a new configuration.
        Configuration before = ChatSDK.config();
        OldTestActivity old = TestHost.buildActivity(OldTestActivity.class).setup().get();
        Dialog intro = ShadowDialog.getLatestDialog();
        assertTrue(intro.isShowing());
        assertEquals(app.getString(R.string.text_intro),
                ((TextView) intro.findViewById(android.R.id.message)).getText().toString());
        assertNotSame(before, ChatSDK.config());

        old.floadLoginButton.performClick();
        // answer() waits for the screen's sign-in request and replies OK with no data; the patient
        // is already signed in from setUp, so the screen goes on as after a real sign-in.
        Intent signInScreen = TestHost.answer(old, Activity.RESULT_OK, null);
        assertEquals(AuthUI.ACTION_SIGN_IN, signInScreen.getAction());
        assertEquals(Collections.singletonList("password"), signInScreen.getStringArrayListExtra("providers"));

        // The adapter is swapped in after asynchronous chat setup, so the main looper is pumped
        // until it appears.
        TestHost.waitUntil(() -> ChatSDK.ui() instanceof KidneyChatInterfaceAdapter);
        assertEquals(KidneyChatProfileActivity.class, ChatSDK.ui().getProfileActivity());
        assertEquals(MainActivity.class.getName(), shadowOf(old).getNextStartedActivity().getComponent().getClassName());
        assertTrue(old.floadLoginButton.isEnabled());

        ClientChatActivity chat = openChat();
        assertTrue(optionsMenu(chat).findItem(R.id.action_profile).isVisible());
        shadowOf(chat).clickMenuItem(R.id.action_profile);
        Intent shown = shadowOf(chat).getNextStartedActivity();
        assertEquals(KidneyChatProfileActivity.class.getName(), shown.getComponent().getClassName());
        KidneyChatProfileActivity profile = TestHost.buildActivity(KidneyChatProfileActivity.class, shown)
                .setup().get();
        assertEquals(doctorId, profile.user.getEntityID());
        assertEquals("doctor", ((TextView) profile.findViewById(R.id.name)).getText().toString());
        assertEquals("Уролог, стаж 20 лет", ((TextView) profile.findViewById(R.id.description)).getText().toString());
        // No phone values were set for the doctor, so the phones block is expected hidden.
        assertEquals(View.GONE, profile.findViewById(R.id.lyt_phones).getVisibility());
    }

    @Test
    public void chatOffersNoProfileWithoutProfileActivity() throws Exception {
        TestHost.chatUser(PATIENT, null);
        assertFalse(optionsMenu(openChat()).findItem(R.id.action_profile).isVisible());
    }

    /** The chat screen as ChatSDK.ui().startChatActivityForID starts it. */
    private ClientChatActivity openChat() {
        // Only the thread entity id extra is given, so the chat screen has to resolve the thread
        // itself from the local database.
        Intent intent = new Intent(app, ClientChatActivity.class).putExtra(BaseInterfaceAdapter.THREAD_ENTITY_ID, threadId);
        return TestHost.buildActivity(ClientChatActivity.class, intent).setup().get();
    }

    /** The options menu as the action bar holds it. */
    private static Menu optionsMenu(Activity activity) {
        // Idling lets posted work, such as the menu's creation and the visibility update, finish
        // before the toolbar's menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
    }
}
