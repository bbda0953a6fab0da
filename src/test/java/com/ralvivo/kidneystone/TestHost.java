package com.ralvivo.kidneystone;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract;

import androidx.startup.InitializationProvider;

import co.chatsdk.core.session.ChatSDK;
import co.chatsdk.firebase.FirebasePaths;

import com.android.providers.calendar.CalendarContentProvider;
import com.chaos.view.PinView;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.ralvivo.kidneystone.ui.clients.ContactsListFragment;
import com.ralvivo.kidneystone.util.ChatUtils;
import com.ralvivo.kidneystone.util.DialogHelper;

import io.reactivex.Completable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part for tests and the start example: what the phone's system, the sign-in
 * screen and the servers would do around the app.
 */
public final class TestHost {
    public static final String PASSWORD = "secret1";
    public static final String ADMIN_EMAIL = "admin@mail.example";

    /** The screens the running test started; closeScreens() destroys them when it ends. */
    private static final List<ActivityController<?>> screens = new ArrayList<>();

    private TestHost() {
    }

    /**
     * A fresh phone and server: everyone signed out, the server empty, WorkManager's and the
     * calendar's providers created as the system does at start, calendar permissions granted.
     */
    public static Application boot() {
        Application app = RuntimeEnvironment.getApplication();
        if (ChatSDK.auth() != null)
            ChatSDK.auth().logout();
        FirebaseAuth.getInstance().signOut();
        FirebaseDatabase.getInstance().getReference().removeValue();
        DialogHelper.rdialog = null;
        File storage = new File(System.getProperty("java.io.tmpdir"), "kidneystone-test-storage-" + System.nanoTime());
        System.setProperty("kidneystone.storage.dir", storage.getPath());
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        Robolectric.setupContentProvider(CalendarContentProvider.class, CalendarContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        return app;
    }

    /** The calendar that the phone keeps for a Google account. */
    public static long addCalendar(String account) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.ACCOUNT_NAME, account);
        values.put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.google");
        values.put(CalendarContract.Calendars.OWNER_ACCOUNT, account);
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, account);
        return Long.parseLong(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(CalendarContract.Calendars.CONTENT_URI, values).getLastPathSegment());
    }

    /** Signs the account in as the sign-in screen would (the first sign-in creates it). */
    public static void signIn(String email) throws Exception {
        Task<AuthResult> signedIn = FirebaseAuth.getInstance().signInWithEmailAndPassword(email, PASSWORD);
        if (!signedIn.isSuccessful())
            throw signedIn.getException();
    }

    /** Signs a user into the chat outside any screen, with the given role; returns the user id. */
    public static String chatUser(String email, String role) throws Exception {
        signIn(email);
        ChatUtils.initChatSDK(RuntimeEnvironment.getApplication());
        ChatSDK.auth().authenticate().blockingAwait();
        if (role != null) {
            ChatSDK.currentUser().setMetaValue(MainActivity.META_KEY_ROLE, role);
            ChatSDK.core().pushUser().blockingAwait();
        }
        return ChatSDK.currentUserID();
    }

    /** The server's admin account, and the questionnaires written by the app's own createPools(). */
    public static void fillServer() throws Exception {
        chatUser(ADMIN_EMAIL, MainActivity.ROLE_ADMIN);
        ChatUtils.createPools();
        ChatSDK.auth().logout();
        FirebaseAuth.getInstance().signOut();
    }

    /**
     * A doctor and a patient (user names "doctor" and "patient") with a 1-to-1 thread; each has a
     * Google account "name@gmail.example" (user meta google_account) whose calendar the phone keeps.
     * The doctor stays signed in. Gives the thread id.
     */
    public static String doctorWithPatient() throws Exception {
        String patient = googleUser("patient", MainActivity.ROLE_PATIENT);
        ChatSDK.auth().logout();
        googleUser("doctor", MainActivity.ROLE_DOCTOR);
        return ChatSDK.thread().createThread("", ChatSDK.db().user(patient)).blockingGet().getEntityID();
    }

    private static String googleUser(String name, String role) throws Exception {
        String id = chatUser(name + "@mail.example", role);
        addCalendar(name + "@gmail.example");
        ChatSDK.currentUser().setMetaValue(MainActivity.META_KEY_GOOGLE_ACCOUNT, name + "@gmail.example");
        ChatSDK.core().pushUser().blockingAwait();
        return id;
    }

    /** Logs the chat user out and signs the user with this name ("doctor", "patient") in. */
    public static void switchTo(String name) throws Exception {
        ChatSDK.auth().logout();
        chatUser(name + "@mail.example", null);
    }

    /** Runs the main looper, giving background threads time, until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for work that finishes on the main thread, as database writes made elsewhere do. */
    public static void await(Completable work) {
        Throwable[] result = new Throwable[1];
        work.subscribe(() -> result[0] = new Throwable("done"), e -> result[0] = e);
        waitUntil(() -> result[0] != null);
        if (!"done".equals(result[0].getMessage()))
            throw new AssertionError(result[0]);
    }

    /** Waits for the activity to ask for a result and answers it as the other screen would. */
    public static Intent answer(Activity activity, int resultCode, Intent data) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult[] asked = new ShadowActivity.IntentForResult[1];
        waitUntil(() -> (asked[0] = shadow.getNextStartedActivityForResult()) != null);
        shadow.receiveResult(asked[0].intent, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
        return asked[0].intent;
    }

    /** Sets meta values (key, value, ...) of the chat's current user and pushes the user. */
    public static void setMeta(String... keyValues) {
        for (int i = 0; i < keyValues.length; i += 2)
            ChatSDK.currentUser().setMetaValue(keyValues[i], keyValues[i + 1]);
        ChatSDK.core().pushUser().blockingAwait();
    }

    /** The value the server holds at a path under the chat's root, e.g. "users/uid/meta/role". */
    public static Object serverValue(String path) {
        Object[] value = new Object[1];
        FirebasePaths.firebaseRef().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
                throw error.toException();
            }
        });
        return value[0];
    }

    /** Signs the user out of the chat and of the sign-in service, as leaving the app signed out would. */
    public static void signOut() {
        ChatSDK.auth().logout();
        FirebaseAuth.getInstance().signOut();
    }

    /** Robolectric.buildActivity, keeping the screen so that closeScreens() destroys it. */
    public static <T extends Activity> ActivityController<T> buildActivity(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent);
        screens.add(screen);
        return screen;
    }

    public static <T extends Activity> ActivityController<T> buildActivity(Class<T> type) {
        return buildActivity(type, null);
    }

    /**
     * Ends the test's screens as leaving them would: once the contacts lists they began to load
     * have loaded, each screen is destroyed, so that its onDestroy disposes its subscriptions.
     */
    public static void closeScreens() throws InterruptedException {
        for (Thread loading : Thread.getAllStackTraces().keySet())
            if (loading.getName().equals("Init contacts thread"))
                loading.join();
        shadowOf(Looper.getMainLooper()).idle();
        for (ActivityController<?> screen : screens)
            screen.close();
        screens.clear();
    }

    /** MainActivity started by a user signed in before; returns once its chat is set up. */
    public static MainActivity startMain() {
        MainActivity main = buildActivity(MainActivity.class).setup().get();
        waitUntil(main::isInitializationDone);
        return main;
    }

    /** The clients tab's list, once it has loaded the threads. */
    public static ContactsListFragment contactsList(MainActivity main) {
        ContactsListFragment list = (ContactsListFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment).getChildFragmentManager().findFragmentById(R.id.nav_host_fragment);
        waitUntil(() -> list.adapter_inited);
        return list;
    }

    /** Waits for the role chooser, fills in the code and taps register, as the new user would. */
    public static void register(String code, boolean doctor) {
        waitUntil(() -> DialogHelper.rdialog != null && DialogHelper.rdialog.isShowing());
        Dialog chooser = DialogHelper.rdialog;
        if (doctor)
            chooser.findViewById(R.id.tbDoctor).performClick();
        ((PinView) chooser.findViewById(R.id.firstPinView)).setText(code);
        chooser.findViewById(R.id.bt_register).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
