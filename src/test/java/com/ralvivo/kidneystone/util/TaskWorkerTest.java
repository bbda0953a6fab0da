/*
 * Builds TaskWorker and CheckLastMessageWorker through WorkManager's worker factory and runs them
 * for a chat thread between a patient and a doctor, which setUp creates. Results are read from the
 * platform: calendar events through the content resolver and notifications through Robolectric's
 * NotificationManager shadow. Each test calls chatUser with PATIENT and a null role before running
 * a worker. The helpers at the end are stateless apart from the shared app field set in setUp.
 */
package com.ralvivo.kidneystone.util;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract.Events;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import co.chatsdk.core.dao.Thread;
import co.chatsdk.core.session.ChatSDK;
import co.chatsdk.firebase.FirebasePaths;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.database.FirebaseDatabase;
import com.ralvivo.kidneystone.MainActivity;
import com.ralvivo.kidneystone.R;
import com.ralvivo.kidneystone.TestHost;
import com.ralvivo.kidneystone.data.DoctorTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The background workers, built and started as WorkManager does, for a patient of a doctor. */
@RunWith(RobolectricTestRunner.class)
public class TaskWorkerTest {
    private static final String PATIENT = "patient@mail.example";
    /**
     * This differs from PATIENT: the calendar is added under this address, and the patient's
     * META_KEY_GOOGLE_ACCOUNT meta is set to it.
     */
    private static final String GOOGLE_ACCOUNT = "patient@gmail.example";

    private Application app;
    private String doctorId;
    private Thread thread;

    @Before
    public void setUp() throws Exception {
        app = TestHost.boot();
        String patientId = TestHost.chatUser(PATIENT, MainActivity.ROLE_PATIENT);
        doctorId = TestHost.chatUser("doctor@mail.example", MainActivity.ROLE_DOCTOR);
        // The thread's members are the patient's user and whoever ChatSDK.currentUser() is after
        // the second chatUser call; blockingGet waits for the creation to finish.
        thread = ChatSDK.thread().createThread("", ChatSDK.db().user(patientId), ChatSDK.currentUser()).blockingGet();
    }

    @Test
    public void taskWorkerPutsDoctorsNewTaskIntoCalendarAndNotifies() throws Exception {
        long calendarId = TestHost.addCalendar(GOOGLE_ACCOUNT);
        // The due time is 86_400_000 ms, which is one day, after now.
        DoctorTask task = DoctorTask.createOrUpdateSimpleTask(null, "Анализ мочи", "Утром натощак",
                System.currentTimeMillis() + 86_400_000L, 30);
        TestHost.await(ChatUtils.pushDoctorTasks(thread, Collections.singletonList(task)));
        // A second push with an empty list follows the first, yet the assertions below still
        // expect the task's event and notification.
        TestHost.await(ChatUtils.pushDoctorTasks(thread, Collections.emptyList()));
        TestHost.chatUser(PATIENT, null);
        ChatSDK.currentUser().setMetaValue(MainActivity.META_KEY_GOOGLE_ACCOUNT, GOOGLE_ACCOUNT);
        ChatSDK.core().pushUser().blockingAwait();

        // The first run must succeed, add exactly one event titled with the task, and post one
        // notification whose text is R.string.task_just_add.
        assertEquals(ListenableWorker.Result.success(), run(TaskWorker.class));
        assertEquals(Collections.singletonList("Анализ мочи"), eventTitles(calendarId));
        List<Notification> shown = notifications();
        assertEquals(1, shown.size());
        assertEquals("Анализ мочи", shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.task_just_add),
                shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // the task went back to the server with its event: the next run adds nothing twice, and
        // leaves the server no listener of its reading
        int listening = listeners();
        assertEquals(ListenableWorker.Result.success(), run(TaskWorker.class));
        assertEquals(listening, listeners());
        assertEquals(1, eventTitles(calendarId).size());
        assertEquals(1, notifications().size());
    }

    @Test
    public void checkLastMessageWorkerNotifiesOnlyUnreadRecentMessage() throws Exception {
        ChatSDK.thread().sendMessageWithText("Как самочувствие?", thread).blockingAwait();
        TestHost.chatUser(PATIENT, null);
        // This returns null unless the thread's server copy has loaded into the local store.
        Thread patientsThread = ChatSDK.db().fetchThreadWithEntityID(thread.getEntityID());

        assertEquals(ListenableWorker.Result.success(), run(CheckLastMessageWorker.class));
        List<Notification> shown = notifications();
        assertEquals(1, shown.size());
        assertEquals("doctor", shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Как самочувствие?", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // read on the contacts screen: no notification
        manager().cancelAll();
        // Read is a local flag on the message, so nothing is written to the server here.
        patientsThread.lastMessage().setRead(true);
        assertEquals(ListenableWorker.Result.success(), run(CheckLastMessageWorker.class));
        assertEquals(0, notifications().size());

        // an unread message four days old arrives from the server: no notification
        Map<String, Object> old = new HashMap<>();
        old.put("text", "Старое сообщение");
        old.put("sender", doctorId);
        // 4 × 86_400_000 = 345_600_000 ms, so the date is four days before now, stored as epoch ms
        // as Message reads it.
        old.put("date", System.currentTimeMillis() - 4 * 86_400_000L);
        FirebasePaths.threadRef(thread.getEntityID()).child("messages").push().setValue(old);
        // Confirms the pushed message already reached the patient's local thread as its last
        // message before the worker runs.
        assertEquals("Старое сообщение", patientsThread.lastMessage().getText());
        assertEquals(ListenableWorker.Result.success(), run(CheckLastMessageWorker.class));
        assertTrue(notifications().isEmpty());
    }

    /** Builds the worker as WorkManager's WorkerWrapper does, starts it, and waits for its result. */
    private ListenableWorker.Result run(Class<? extends ListenableWorker> workerClass) throws Exception {
        // A default Configuration supplies the executor, the task executor and the worker factory
        // that the parameters need.
        Configuration config = new Configuration.Builder().build();
        // Random work id, empty input data, no tags and run attempt 0, the values a first run of
        // one-off work carries.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, config.getExecutor(),
                new WorkManagerTaskExecutor(config.getTaskExecutor()), config.getWorkerFactory(), null, null);
        // If the configured factory returns no worker, the default fallback builds one by
        // reflection from the class name through its (Context, WorkerParameters) constructor.
        ListenableWorker worker = config.getWorkerFactory()
                .createWorkerWithDefaultFallback(app, workerClass.getName(), params);
        ListenableFuture<ListenableWorker.Result> result = worker.startWork();
        // startWork only returns a future, so the test waits for it to finish and get() then
        // returns without blocking or throws the worker's failure.
        TestHost.waitUntil(result::isDone);
        return result.get();
    }

    /** The value listeners the server holds. */
    private static int listeners() throws Exception {
        // The private registrations list is read by reflection; getDeclaredField throws
        // NoSuchFieldException if the class has no such field.
        Field registrations = FirebaseDatabase.class.getDeclaredField("registrations");
        registrations.setAccessible(true);
        return ((List<?>) registrations.get(FirebaseDatabase.getInstance())).size();
    }

    private List<String> eventTitles(long calendarId) {
        List<String> titles = new ArrayList<>();
        try (Cursor cursor = app.getContentResolver().query(Events.CONTENT_URI, new String[]{Events.TITLE},
                Events.CALENDAR_ID + " = ?", new String[]{"" + calendarId}, null)) {
            while (cursor.moveToNext())
                titles.add(cursor.getString(0));
        }
        return titles;
    }

    private NotificationManager manager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private List<Notification> notifications() {
        // Lists notifications posted and not cancelled, which is why cancelAll resets the count
        // between runs.
        return shadowOf(manager()).getAllNotifications();
    }
}
