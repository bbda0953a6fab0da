/*
 * Checks the patient-side sync that places the doctor's tasks into the phone calendar. setUp
 * builds the doctor and patient with their Google calendars, and the doctor pushes a one-event
 * walk task and a drug task at three daily hours. It then switches to the patient and syncs once,
 * so both tests start with the events already placed. The first test checks events, reminders,
 * recurrence rules and task states, then deletes one event by hand and syncs again. The second
 * test has the doctor update one task, delete another and delete one never synced, then checks the
 * patient's thread and calendar after the next sync.
 */
package com.ralvivo.kidneystone.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

import co.chatsdk.core.dao.Thread;
import co.chatsdk.core.session.ChatSDK;
import co.chatsdk.core.utils.DisposableList;

import com.ralvivo.kidneystone.TestHost;
import com.ralvivo.kidneystone.util.ChatUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.ralvivo.kidneystone.DoctorTaskActivityTest.DAY;
import static com.ralvivo.kidneystone.DoctorTaskActivityTest.NOW;
import static com.ralvivo.kidneystone.DoctorTaskActivityTest.push;
import static com.ralvivo.kidneystone.DoctorTaskActivityTest.rows;
import static com.ralvivo.kidneystone.DoctorTaskActivityTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The patient's background sync (TaskWorker, MainActivity) of the doctor's tasks into the calendar. */
@RunWith(RobolectricTestRunner.class)
public class DoctorTaskSyncTest {
    /**
     * Re-fetched after every switchTo, so push() and stored() act on the thread as the signed-in
     * user's database holds it.
     */
    private Thread thread;
    /**
     * Both tasks are kept as pushed; the tests read their current state back through stored().
     */
    private DoctorTask walk;
    private DoctorTask pills;

    /**
     * The doctor gives a simple task and a drug three times a day, on a phone that writes numbers in
     * Arabic digits; the patient's phone syncs them.
     */
    @Before
    public void setUp() throws Exception {
        TestHost.boot();
        String tid = TestHost.doctorWithPatient();
        thread = ChatSDK.db().fetchThreadWithEntityID(tid);
        walk = push(thread, DoctorTask.createOrUpdateSimpleTask(null, "Прогулка", "30 минут", NOW + DAY, 24 * 60));
        Locale locale = Locale.getDefault();
        // The default locale is Arabic only while the drug task is built, and restored right
        // after. The rules checked later must still read with plain digits, e.g. "BYHOUR=8".
        Locale.setDefault(new Locale("ar"));
        // Five days at hours 8, 14 and 20: one calendar event per hour, each repeating daily five
        // times.
        pills = push(thread, DoctorTask.newOrUpdateDrugTask(null, "Аспирин", "после еды", 5, NOW, new int[]{8, 14, 20}, 1));
        Locale.setDefault(locale);
        TestHost.switchTo("patient");
        thread = ChatSDK.db().fetchThreadWithEntityID(tid);
        sync();
    }

    @Test
    public void syncPlacesEventsAndNoticesThoseTheUserDeletes() {
        List<ContentValues> events = rows(Events.CONTENT_URI);
        // 4 = one event for the walk plus three for the drug's hours.
        assertEquals(4, events.size());
        List<Long> reminded = new ArrayList<>();
        List<String> rules = new ArrayList<>();
        for (ContentValues reminder : rows(Reminders.CONTENT_URI))
            reminded.add(reminder.getAsLong(Reminders.EVENT_ID));
        Long calendar = null;
        // Finds the calendar TestHost added for the patient's Google account; every event must be
        // in it.
        for (ContentValues row : rows(Calendars.CONTENT_URI))
            if ("patient@gmail.example".equals(row.getAsString(Calendars.OWNER_ACCOUNT)))
                calendar = row.getAsLong(Calendars._ID);
        for (ContentValues event : events) {
            assertEquals(calendar, event.getAsLong(Events.CALENDAR_ID));
            // The event's title is the failure message, so a missing reminder names its event.
            assertEquals(event.getAsString(Events.TITLE), true, reminded.contains(event.getAsLong(Events._ID)));
            rules.add(event.getAsString(Events.RRULE));
        }
        for (int hour : new int[]{8, 14, 20})
            assertTrue(rules.contains("FREQ=DAILY;COUNT=5;BYHOUR=" + hour + ";BYMINUTE=0"));
        assertEquals(DoctorTask.STATE_ACCEPTED, stored(thread, walk).getStatus());
        DoctorTask placed = stored(thread, pills);
        assertEquals(DoctorTask.STATE_ACCEPTED, placed.getStatus());
        // The drug task records its three event ids, in order; the one at index 1 is deleted
        // below.
        assertEquals(3, placed.getGoogleCalendarEventsID().size());

        // Deleting one event directly, as the user would in a calendar app, is enough for the next
        // sync to mark the whole drug task deleted by the user, while the walk stays accepted.
        RuntimeEnvironment.getApplication().getContentResolver().delete(ContentUris.withAppendedId(Events.CONTENT_URI,
                placed.getGoogleCalendarEventsID().get(1)), null, null);
        sync();
        assertEquals(DoctorTask.STATE_DELETED_BY_USER, stored(thread, pills).getStatus());
        assertEquals(DoctorTask.STATE_ACCEPTED, stored(thread, walk).getStatus());
    }

    @Test
    public void doctorsUpdateRewritesEventsAndDeleteRemovesThem() throws Exception {
        TestHost.switchTo("doctor");
        thread = ChatSDK.db().fetchThreadWithEntityID(thread.getEntityID());
        DoctorTask changed = stored(thread, walk);
        changed.name = "Бег";
        // Renamed and set to STATE_TO_UPDATE, so the patient's sync must rewrite the walk's event
        // titles.
        changed.setStatus(DoctorTask.STATE_TO_UPDATE);
        push(thread, changed);
        DoctorTask dropped = stored(thread, pills);
        dropped.setStatus(DoctorTask.STATE_TO_DELETE);
        push(thread, dropped);
        // This task never reached the patient's calendar; it is pushed straight as
        // STATE_TO_DELETE, and the sync must still drop it from the thread.
        DoctorTask cancelled = DoctorTask.createOrUpdateSimpleTask(null, "Отменённая диета", "", NOW + DAY, 24 * 60);
        cancelled.setStatus(DoctorTask.STATE_TO_DELETE);
        push(thread, cancelled);
        TestHost.switchTo("patient");
        thread = ChatSDK.db().fetchThreadWithEntityID(thread.getEntityID());
        sync();

        // After rewriting its events, the updated task is accepted again.
        assertEquals(DoctorTask.STATE_ACCEPTED, stored(thread, walk).getStatus());
        assertNull(stored(thread, pills));
        assertNull(stored(thread, cancelled));
        for (ContentValues event : rows(Events.CONTENT_URI)) {
            // changed was read after the first sync, so it holds the walk's event ids; every other
            // row belongs to the drug task.
            boolean isWalk = changed.getGoogleCalendarEventsID().contains(event.getAsLong(Events._ID));
            assertEquals(isWalk ? "Бег" : "Аспирин", event.getAsString(Events.TITLE));
            // The drug's rows keep their title but carry DELETED set to 1, while the walk's rows
            // stay live under the new name.
            assertEquals(isWalk ? 0 : 1, (int) event.getAsInteger(Events.DELETED));
        }
    }

    /** Runs the sync as TaskWorker does and waits for it to end. */
    private static void sync() {
        // done is set from the completion callback; waitUntil pumps the main looper for up to ten
        // seconds until it is set.
        boolean[] done = {false};
        DisposableList list = new DisposableList();
        // The same list is handed to the sync and receives its subscription.
        list.add(ChatUtils.syncTasksInBackground(RuntimeEnvironment.getApplication(), list)
                .subscribe(() -> done[0] = true));
        TestHost.waitUntil(() -> done[0]);
    }
}
