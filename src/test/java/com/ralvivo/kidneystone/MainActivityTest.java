/*
 * Starts MainActivity in Robolectric and walks it through calendar permissions, the sign-in reply,
 * the Google account pick, the scheduling of background work and registration with a doctor's or a
 * referral code. Requests the activity starts for a result are answered through TestHost.answer,
 * server data is checked with TestHost.serverValue, and scheduled work is counted by tag through
 * enqueued. Several tests first make one user, sign out and sign in as another, so that both sides
 * of a registration live on the same server and can be compared.
 */
package com.ralvivo.kidneystone;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import co.chatsdk.core.dao.Message;
import co.chatsdk.core.dao.Thread;
import co.chatsdk.core.interfaces.ThreadType;
import co.chatsdk.core.session.ChatSDK;
import co.chatsdk.ui.manager.BaseInterfaceAdapter;

import com.firebase.ui.auth.AuthUI;
import com.ralvivo.kidneystone.util.CheckLastMessageWorker;
import com.ralvivo.kidneystone.util.DialogHelper;
import com.ralvivo.kidneystone.util.TaskWorker;

import io.reactivex.plugins.RxJavaPlugins;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity's start: permissions, sign-in, the Google account, the background work and the role registration. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = TestHost.boot();
    }

    @After
    public void tearDown() throws Exception {
        TestHost.closeScreens();
    }

    @Test
    public void signInAsksForGoogleAccountAndStartsWork() throws Exception {
        MainActivity main = TestHost.buildActivity(MainActivity.class).setup().get();
        TestHost.signIn("new.user@mail.example");
        // The first request answered is the sign-in flow; the second, answered with an account
        // name, is the Google account pick.
        assertEquals(AuthUI.ACTION_SIGN_IN, TestHost.answer(main, Activity.RESULT_OK, null).getAction());
        TestHost.answer(main, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "new.user@gmail.example"));

        assertTrue(ChatSDK.auth().isAuthenticatedThisSession());
        // The picked account name is kept on the server in the user's meta under
        // META_KEY_GOOGLE_ACCOUNT.
        assertEquals("new.user@gmail.example",
                TestHost.serverValue("users/" + ChatSDK.currentUserID() + "/meta/" + MainActivity.META_KEY_GOOGLE_ACCOUNT));
        // A freshly signed-in user has no role yet, so only the last-message check is scheduled
        // and no task sync.
        assertEquals(1, enqueued(CheckLastMessageWorker.class));
        assertEquals(0, enqueued(TaskWorker.class));
    }

    @Test
    public void signInEndingOnAnotherTab() throws Exception {
        List<Throwable> errors = new ArrayList<>();
        RxJavaPlugins.setErrorHandler(errors::add);
        try {
            MainActivity main = TestHost.buildActivity(MainActivity.class).setup().get();
            // Moving to the schedule tab before sign-in finishes checks that completing startup on
            // another tab sends no error to RxJava's global handler, which reset in finally
            // restores.
            main.mNavController.navigate(R.id.navigation_schedule);
            TestHost.signIn("new.user@mail.example");
            TestHost.answer(main, Activity.RESULT_OK, null);
            TestHost.waitUntil(main::isInitializationDone);
            assertEquals("[]", errors.toString());
        } finally {
            RxJavaPlugins.reset();
        }
    }

    @Test
    public void taskSyncWorkIsForPatientsOnly() throws Exception {
        TestHost.chatUser("patient@mail.example", MainActivity.ROLE_PATIENT);
        TestHost.setMeta(MainActivity.META_KEY_GOOGLE_ACCOUNT, "patient@gmail.example");
        TestHost.startMain();
        // A patient with a Google account gets both kinds of work pending.
        assertEquals(1, enqueued(TaskWorker.class));
        assertEquals(1, enqueued(CheckLastMessageWorker.class));

        TestHost.signOut();
        TestHost.chatUser("doctor@mail.example", MainActivity.ROLE_DOCTOR);
        TestHost.setMeta(MainActivity.META_KEY_GOOGLE_ACCOUNT, "doctor@gmail.example");
        TestHost.startMain();
        // The patient's task sync must no longer be pending once a doctor starts the app, while
        // the last-message check still is.
        assertEquals(0, enqueued(TaskWorker.class));
        assertEquals(1, enqueued(CheckLastMessageWorker.class));
    }

    @Test
    public void refusedPermissionsAndCancelledSignIn() {
        String[] calendar = {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};
        // With calendar access denied, startup asks for it under REQUEST_CALENDAR_PERMISSIONS,
        // which Robolectric records as a started activity for result.
        shadowOf(app).denyPermissions(calendar);
        MainActivity main = TestHost.buildActivity(MainActivity.class).setup().get();
        assertEquals(MainActivity.REQUEST_CALENDAR_PERMISSIONS, shadowOf(main).getNextStartedActivityForResult().requestCode);
        main.onRequestPermissionsResult(MainActivity.REQUEST_CALENDAR_PERMISSIONS, calendar,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.permission_accept_required), ShadowToast.getTextOfLatestToast());
        // A refusal shows the toast and asks nothing further.
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        shadowOf(app).grantPermissions(calendar);
        main.onRequestPermissionsResult(MainActivity.REQUEST_CALENDAR_PERMISSIONS, calendar,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Once granted, sign-in starts; cancelling it brings the login_required question, whose
        // yes starts sign-in again and whose no finishes the activity.
        TestHost.answer(main, Activity.RESULT_CANCELED, null);
        Dialog question = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.login_required), ((TextView) question.findViewById(R.id.text)).getText().toString());
        question.findViewById(R.id.bt_yes).performClick();
        assertEquals(AuthUI.ACTION_SIGN_IN, TestHost.answer(main, Activity.RESULT_CANCELED, null).getAction());
        assertFalse(main.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_no).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void patientRegistersWithDoctorCode() throws Exception {
        String doctor = TestHost.chatUser("doctor@mail.example", MainActivity.ROLE_DOCTOR);
        // The doctor's code was issued 50 minutes ago; registrationRefused uses 61 minutes and
        // gets code_expired, so the code's age limit lies between the two.
        TestHost.setMeta(MainActivity.META_KEY_DOCTOR_CODE, "123456",
                MainActivity.META_KEY_DOCTOR_CODE_TIME, "" + (System.currentTimeMillis() - 50 * 60_000));
        TestHost.signOut();

        TestHost.signIn("patient@mail.example");
        MainActivity main = TestHost.startMain();
        TestHost.answer(main, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "patient@gmail.example"));
        // False here registers a patient; the referral case below passes true for a doctor.
        TestHost.register("123456", false);
        Intent chat = nextStarted(ClientChatActivity.class);

        String me = ChatSDK.currentUserID();
        assertEquals(MainActivity.ROLE_PATIENT, TestHost.serverValue("users/" + me + "/meta/role"));
        assertEquals(doctor, TestHost.serverValue("users/" + me + "/meta/" + MainActivity.META_KEY_PARENT_ID));
        List<Thread> threads = ChatSDK.thread().getThreads(ThreadType.Private);
        assertEquals(1, threads.size());
        Thread thread = threads.get(0);
        assertEquals(thread.getEntityID(), chat.getStringExtra(BaseInterfaceAdapter.THREAD_ENTITY_ID));
        assertEquals(doctor, thread.otherUser().getEntityID());
        // The new thread holds two messages: the first, with the text doctor, carries the doctor
        // as its contact, then activate: followed by the code.
        assertEquals("[doctor, activate:123456]", texts(thread));
        assertEquals(doctor, thread.getMessages().get(0).getContactEntityID());
        long expires = Long.parseLong(thread.metaValueForKey(MainActivity.META_KEY_PATIENT_EXPIRATION_DATE).getValue());
        // Expiry is set to now plus 7 days, 604 800 000 ms, checked within a minute.
        assertEquals(7 * 24 * 3600_000L + System.currentTimeMillis(), expires, 60_000);
        assertEquals(app.getString(R.string.tittle_my_doctors), main.getSupportActionBar().getTitle().toString());
        assertEquals(View.VISIBLE, main.mBottomNavigationView.getVisibility());

        TestHost.signOut();
        // Signing in as the doctor finds the same thread, messages and expiry, so registration
        // stored them where the other side reads them.
        TestHost.chatUser("doctor@mail.example", null);
        threads = ChatSDK.thread().getThreads(ThreadType.Private);
        assertEquals(1, threads.size());
        assertEquals(thread.getEntityID(), threads.get(0).getEntityID());
        assertEquals(me, threads.get(0).otherUser().getEntityID());
        assertEquals("[doctor, activate:123456]", texts(threads.get(0)));
        assertEquals("" + expires, threads.get(0).metaValueForKey(MainActivity.META_KEY_PATIENT_EXPIRATION_DATE).getValue());
    }

    @Test
    public void doctorRegistersWithReferralCode() throws Exception {
        TestHost.fillServer();
        String colleague = TestHost.chatUser("colleague@mail.example", MainActivity.ROLE_DOCTOR);
        TestHost.setMeta(MainActivity.META_KEY_REFERER_CODE, "654321");
        TestHost.signOut();

        TestHost.signIn("new.doctor@mail.example");
        MainActivity main = TestHost.startMain();
        TestHost.answer(main, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "new.doctor@gmail.example"));
        TestHost.register("654321", true);
        Intent chat = nextStarted(ClientChatActivity.class);
        // The admin's join notice is sent separately from the chat being opened, so the wait
        // covers its arrival.
        TestHost.waitUntil(() -> ChatSDK.thread().getThreads(ThreadType.Private).stream()
                .anyMatch(t -> texts(t).contains("just register!")));

        String me = ChatSDK.currentUserID();
        assertEquals(MainActivity.ROLE_DOCTOR, TestHost.serverValue("users/" + me + "/meta/role"));
        assertEquals("1", TestHost.serverValue("users/" + me + "/meta/" + MainActivity.META_KEY_DOCTOR_LICENSES));
        assertEquals(app.getString(R.string.create_user_success), ShadowToast.getTextOfLatestToast());
        // Two threads: one with the referring colleague, which the started chat shows, and one
        // with the admin holding the join notice.
        assertEquals(2, ChatSDK.thread().getThreads(ThreadType.Private).size());
        for (Thread thread : ChatSDK.thread().getThreads(ThreadType.Private)) {
            if (colleague.equals(thread.otherUser().getEntityID())) {
                assertEquals(thread.getEntityID(), chat.getStringExtra(BaseInterfaceAdapter.THREAD_ENTITY_ID));
                assertEquals("[colleague]", texts(thread));
            } else {
                assertEquals(TestHost.ADMIN_EMAIL, thread.otherUser().getEmail());
                assertEquals("[admin, new.doctor just register!]", texts(thread));
            }
        }
        assertEquals(app.getString(R.string.tittle_my_patients), main.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void registrationRefused() throws Exception {
        TestHost.chatUser("doctor@mail.example", MainActivity.ROLE_DOCTOR);
        TestHost.setMeta(MainActivity.META_KEY_DOCTOR_CODE, "111111",
                MainActivity.META_KEY_DOCTOR_CODE_TIME, "" + (System.currentTimeMillis() - 61 * 60_000));
        TestHost.signOut();
        TestHost.signIn("patient@mail.example");
        TestHost.startMain();

        // A too-short code gives the please-enter toast and keeps the code dialog open.
        TestHost.register("12", false);
        assertEquals(app.getString(R.string.please_enter_code), ShadowToast.getTextOfLatestToast());
        assertTrue(DialogHelper.rdialog.isShowing());

        TestHost.register("222222", false);
        TestHost.waitUntil(() -> app.getString(R.string.code_not_found).equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestHost.register("111111", false);
        // An expired code opens a separate dialog in place of the code dialog, and no role is
        // stored.
        TestHost.waitUntil(() -> ShadowDialog.getLatestDialog() != DialogHelper.rdialog);
        assertEquals(app.getString(R.string.code_expired),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString());
        assertNull(ChatSDK.currentUser().metaStringForKey(MainActivity.META_KEY_ROLE));
        // Yes on the expired-code dialog brings the code dialog back.
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_yes).performClick();
        TestHost.waitUntil(() -> DialogHelper.rdialog.isShowing());
        DialogHelper.rdialog.dismiss();

        // With no role stored, a new start shows the code dialog again, and cancelling it finishes
        // the activity.
        MainActivity again = TestHost.startMain();
        TestHost.waitUntil(() -> DialogHelper.rdialog.isShowing());
        DialogHelper.rdialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(again.isFinishing());
    }

    private int enqueued(Class<?> worker) throws Exception {
        int n = 0;
        // Counts work tagged with the worker's class name that is not yet finished, so cancelled
        // or completed work is left out.
        for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosByTag(worker.getName()).get())
            if (!info.getState().isFinished())
                n++;
        return n;
    }

    private Intent nextStarted(Class<?> activity) {
        Intent[] found = new Intent[1];
        TestHost.waitUntil(() -> {
            // Drains started intents until one names the activity; the ones before it are dropped,
            // and the wait keeps polling until it arrives.
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName()))
                    return (found[0] = i) != null;
            return false;
        });
        return found[0];
    }

    private static String texts(Thread thread) {
        List<String> texts = new ArrayList<>();
        for (Message message : thread.getMessages())
            texts.add(message.getText());
        // List.toString gives the form "[a, b]" used in the asserts.
        return texts.toString();
    }
}
