/*
 * Drives the recommendations screen in Robolectric the way a user reaches it: setUp boots the test
 * host with a doctor–patient thread, and open goes through the chat's menu before each test taps
 * the add button, the create, edit and delete dialogs and the rows' popup menu. Tasks can also be
 * pushed straight to the server with push and read back with stored, and rows reads the calendar
 * provider's tables, so one test can check the screen, the server and the calendar together.
 * Dialogs, pickers and server replies arrive later, so each tap is followed by idling the main
 * looper or polling with TestHost.waitUntil. Switching the signed-in user with TestHost.switchTo
 * before open decides whether the doctor's or the patient's view is tested.
 */
package com.ralvivo.kidneystone;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import co.chatsdk.core.session.ChatSDK;
import co.chatsdk.core.utils.DisposableList;

import com.google.firebase.database.DatabaseException;

import com.ralvivo.kidneystone.data.AutoCompleteCustomAdapter;
import com.ralvivo.kidneystone.data.DoctorTask;
import com.ralvivo.kidneystone.util.ChatUtils;
import com.ralvivo.kidneystone.util.DialogHelper;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import io.reactivex.Completable;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The recommendations screen, opened from the chat's menu, for a doctor and for a patient. */
@RunWith(RobolectricTestRunner.class)
public class DoctorTaskActivityTest {
    /**
     * NOW is read once, when the class loads, so every offset such as NOW + 3 * DAY refers to the
     * same instant; HOUR is 3 600 000 ms and DAY is 24 of them, 86 400 000 ms.
     */
    public static final long NOW = System.currentTimeMillis(), HOUR = 3_600_000L, DAY = 24 * HOUR;
    /**
     * Entity ID of the doctor–patient thread made in setUp; the server reads, pushes and open
     * calls in every test start from it.
     */
    private String tid;

    @Before
    public void setUp() throws Exception {
        TestHost.boot();
        tid = TestHost.doctorWithPatient();
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, so that ShadowDialog.getLatestDialog and the started activities
        // checked in the next test come from that test alone.
        TestHost.closeScreens();
    }

    @Test
    public void doctorCreatesEachTaskTypeUnderItsDate() {
        DoctorTaskActivity act = open(tid);
        // The doctor on a patient thread gets the add button; the patient and doctor-to-doctor
        // cases below expect it GONE.
        assertEquals(View.VISIBLE, act.mAddTaskButton.getVisibility());
        Calendar later = Calendar.getInstance();
        later.setTimeInMillis(NOW + 3 * DAY);
        // Spinner positions 0 to 4 are used in turn; only position 1 goes through the time picker,
        // only position 2 through the date picker, and position 4 is saved with no name or text
        // typed.
        create(act, 0, "Прогулка", "30 минут", null);
        create(act, 1, "Аспирин", "запивать водой", null);
        create(act, 2, "УЗИ почек", "натощак", later);
        create(act, 3, "Общий анализ крови", null, null);
        create(act, 4, null, null, null);

        // Keyed by getType, so the map keeps one task per type; the lookups below rely on the five
        // saves giving five different types.
        Map<Integer, DoctorTask> pushed = new HashMap<>();
        for (DoctorTask task : act.mAdapter.getItems())
            pushed.put(task.getType(), task);
        // Choosing 9:00 for the first hour is enough to get three daily rules, at 9, 12 and 16,
        // each with COUNT=10, and one start time per rule; the 12 and 16 are filled in by the
        // screen, not by the test.
        assertEquals(Arrays.asList("FREQ=DAILY;COUNT=10;BYHOUR=9;BYMINUTE=0", "FREQ=DAILY;COUNT=10;BYHOUR=12;BYMINUTE=0",
                "FREQ=DAILY;COUNT=10;BYHOUR=16;BYMINUTE=0"), pushed.get(1).getRRULEs());
        assertEquals(3, pushed.get(1).getStartTimes().size());
        assertEquals(DialogHelper.date_format.format(later.getTime()), DialogHelper.date_format.format(pushed.get(2).getBeginTime()));
        // The study typed for position 3 is kept as a numbered line ending in a break tag, after
        // the name field's done action in create has added it.
        assertEquals("1) Общий анализ крови<br/>", pushed.get(3).getTaskDescription());
        // Nothing was typed for position 4, so this description comes wholly from what the dialog
        // fills in by itself.
        assertEquals("pool_000001", pushed.get(4).getTaskDescription());
        // each reads back from the server as pushed
        List<DoctorTask> read = ChatUtils.readDoctorTasks(act.thread).blockingFirst();
        // All five saves reached the server and come back in one read.
        assertEquals(5, read.size());
        for (DoctorTask task : read) {
            Map<String, Object> keys = pushed.get(task.getType()).hashKeys();
            // A task pushed without an invite address reads back with doctor_mail as an empty
            // string, so the pushed keys get that value before the whole maps are compared.
            keys.put("doctor_mail", ""); // no invite: not stored, read as ""
            assertEquals(keys, task.hashKeys());
        }

        // one header a date, drawn over the list
        layout(act.mTimelineRecycler);
        // Drawing on a 480 by 2400 bitmap runs the list's decorations as well as its rows;
        // afterwards mSections is expected to hold exactly one key per distinct task date.
        act.mTimelineRecycler.draw(new Canvas(Bitmap.createBitmap(480, 2400, Bitmap.Config.ARGB_8888)));
        Set<String> dates = new HashSet<>();
        for (DoctorTask task : read)
            dates.add(task.getDateString());
        // The task dated three days ahead must have its own date and there must be more than one
        // date in all, so the headers cannot have been merged into one.
        assertTrue(dates.contains(pushed.get(2).getDateString()) && dates.size() > 1);
        assertEquals(dates, act.mSections.keySet());
    }

    @Test
    public void doctorEditsAndDeletesTasks() {
        co.chatsdk.core.dao.Thread thread = ChatSDK.db().fetchThreadWithEntityID(tid);
        DoctorTask walk = push(thread, DoctorTask.createOrUpdateSimpleTask(null, "Прогулка", "30 минут", NOW, 60));
        // Diet is 40 days after the walk, so in the date-ordered list the walk is row 0 and the
        // diet row 1, the positions picked below.
        DoctorTask diet = push(thread, DoctorTask.createOrUpdateSimpleTask(null, "Диета", "без соли", NOW + 40 * DAY, 60));
        DoctorTaskActivity act = open(tid);

        pick(act, 0, R.id.task_edit);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Прогулка", ((TextView) dialog.findViewById(R.id.et_name)).getText().toString());
        ((TextView) dialog.findViewById(R.id.et_description)).setText("45 минут");
        dialog.findViewById(R.id.bt_save).performClick();
        // A doctor's edit marks the stored task STATE_TO_UPDATE instead of only changing its text;
        // the poll reads the server until that status shows.
        TestHost.waitUntil(() -> DoctorTask.STATE_TO_UPDATE.equals(stored(thread, walk).getStatus()));
        assertEquals("45 минут", stored(thread, walk).getTaskDescription());

        pick(act, 1, R.id.task_delete);
        Dialog confirm = ShadowDialog.getLatestDialog();
        // its side margin, 20dp, given as a share of the screen's width
        assertEquals(act.getResources().getDimension(R.dimen.spacing_mlarge) / act.getResources().getDisplayMetrics().widthPixels,
                confirm.getWindow().getAttributes().horizontalMargin, 1e-6f);
        confirm.findViewById(R.id.bt_yes).performClick();
        // A doctor's delete only marks the task STATE_TO_DELETE: it stays on the server, and its
        // row at position 1 shows the to-delete status text.
        TestHost.waitUntil(() -> DoctorTask.STATE_TO_DELETE.equals(stored(thread, diet).getStatus()));
        TestHost.waitUntil(() -> {
            // Laying out again inside the poll rebinds row 1 each time, so the status text read is
            // the current one.
            layout(act.mTimelineRecycler);
            return act.getString(R.string.task_status_to_delete).equals(((TextView) act.mTimelineRecycler
                    .findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.task_status)).getText().toString());
        });

        // A delete that the server refuses leaves the task and the screen as they are.
        act.mAdapter.addItemData(DoctorTask.createOrUpdateSimpleTask(new DoctorTask() {
            // Only delete is overridden, to fail with a database error; the instance is handed to
            // createOrUpdateSimpleTask and added to the adapter as a third row, 50 days out,
            // without being pushed.
            @Override
            public Completable delete(co.chatsdk.core.dao.Thread thread, Context context, DisposableList list) {
                return Completable.error(new DatabaseException("Permission denied"));
            }
        }, "Сон", "8 часов", NOW + 50 * DAY, 60));
        List<Throwable> errors = new ArrayList<>();
        // Every error that reaches RxJava's global handler, such as one nobody subscribed to
        // handle, lands in this list; an empty list shows the screen dealt with the refusal
        // itself, and reset in finally puts the default handler back for later tests.
        RxJavaPlugins.setErrorHandler(errors::add);
        try {
            pick(act, 2, R.id.task_delete);
            ShadowDialog.getLatestDialog().findViewById(R.id.bt_yes).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("[]", errors.toString());
            // Still three rows: the refused delete took nothing out of the adapter.
            assertEquals(3, act.mAdapter.getItemCount());
        } finally {
            RxJavaPlugins.reset();
        }
    }

    @Test
    public void missingThreadClosesAndNoAddButtonOffPatientThreads() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // An unknown ID under the thread-entity-id extra makes the screen show the not-found toast
        // and finish while it is being created.
        DoctorTaskActivity missing = TestHost.buildActivity(DoctorTaskActivity.class,
                new Intent(app, DoctorTaskActivity.class).putExtra("thread-entity-id", "no-such-thread")).create().get();
        assertEquals(app.getString(R.string.error_thread_not_found), ShadowToast.getTextOfLatestToast());
        assertTrue(missing.isFinishing());

        // After logout a doctor colleague is made and the session switched back to the doctor,
        // whose thread with that colleague is opened; a thread with no patient in it gets no add
        // button.
        ChatSDK.auth().logout();
        String colleague = TestHost.chatUser("colleague@mail.example", MainActivity.ROLE_DOCTOR);
        TestHost.switchTo("doctor");
        String doctors = ChatSDK.thread().createThread("", ChatSDK.db().user(colleague)).blockingGet().getEntityID();
        assertEquals(View.GONE, open(doctors).mAddTaskButton.getVisibility());
    }

    @Test
    public void patientSeesTasksOnceInCalendar() throws Exception {
        co.chatsdk.core.dao.Thread thread = ChatSDK.db().fetchThreadWithEntityID(tid);
        DoctorTask walk = DoctorTask.createOrUpdateSimpleTask(null, "Прогулка", "30 минут", NOW + 40 * DAY, 24 * 60);
        // Only the walk has an invite address, which is why exactly one attendee row is expected
        // below.
        walk.setDoctorInviteMail("doctor@gmail.example");
        push(thread, walk);
        push(thread, DoctorTask.newOrUpdateDrugTask(null, "Аспирин", "после еды", 5, NOW, new int[]{20, 8, 14}, 1));
        TestHost.switchTo("patient");

        DoctorTaskActivity act = open(tid);
        assertEquals(View.GONE, act.mAddTaskButton.getVisibility());
        assertEquals(2, act.mAdapter.getItemCount());
        // Aspirin starts now and the walk 40 days later, so Aspirin is the first row.
        assertEquals("Аспирин", act.mAdapter.getItems().get(0).getTaskName());
        // Opening the screen as the patient marks every task STATE_ACCEPTED on the server.
        for (DoctorTask task : ChatUtils.readDoctorTasks(act.thread).blockingFirst())
            assertEquals(DoctorTask.STATE_ACCEPTED, task.getStatus());
        // Four event rows come from the two tasks together; the attendee row carries the invite
        // address and the name doctor.
        assertEquals(4, rows(Events.CONTENT_URI).size());
        List<ContentValues> invited = rows(Attendees.CONTENT_URI);
        assertEquals(1, invited.size());
        assertEquals("doctor@gmail.example", invited.get(0).getAsString(Attendees.ATTENDEE_EMAIL));
        assertEquals("doctor", invited.get(0).getAsString(Attendees.ATTENDEE_NAME));
        layout(act.mTimelineRecycler);
        // The status label is hidden on the patient's rows.
        assertEquals(View.GONE, act.mTimelineRecycler.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.task_status).getVisibility());
    }

    @Test
    public void patientDeletesTaskWithItsEvents() throws Exception {
        co.chatsdk.core.dao.Thread thread = ChatSDK.db().fetchThreadWithEntityID(tid);
        // The patient's delete, unlike the doctor's, removes the row and the stored task, and
        // marks the calendar event with DELETED set to 1 instead of removing its row.
        DoctorTask walk = push(thread, DoctorTask.createOrUpdateSimpleTask(null, "Прогулка", "30 минут", NOW, 60));
        TestHost.switchTo("patient");
        DoctorTaskActivity act = open(tid);

        pick(act, 0, R.id.task_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_yes).performClick();
        TestHost.waitUntil(() -> act.mAdapter.getItemCount() == 0);
        assertNull(stored(act.thread, walk));
        assertEquals(Integer.valueOf(1), rows(Events.CONTENT_URI).get(0).getAsInteger(Events.DELETED));
    }

    @Test
    public void patientDoesNotSeeDeletedTasks() throws Exception {
        co.chatsdk.core.dao.Thread thread = ChatSDK.db().fetchThreadWithEntityID(tid);
        // Both deleted states are pushed, with the state string doubling as the task name and one
        // calendar event ID each; the patient's list shows neither, so it opens empty with the
        // no-tasks toast.
        for (String state : new String[]{DoctorTask.STATE_DELETED_BY_USER, DoctorTask.STATE_TO_DELETE}) {
            DoctorTask task = DoctorTask.createOrUpdateSimpleTask(null, state, "", NOW, 60);
            task.getGoogleCalendarEventsID().add(99L);
            task.setStatus(state);
            push(thread, task);
        }
        TestHost.switchTo("patient");
        DoctorTaskActivity act = open(tid);
        assertEquals(0, act.mAdapter.getItemCount());
        assertEquals(act.getString(R.string.no_tasks_found), ShadowToast.getTextOfLatestToast());
    }

    /** The create dialog's name field after the questionnaire type, and its study suggestions. */
    @Test
    public void nameFieldAndSuggestionsFollowTypeAndText() {
        DoctorTaskActivity act = open(tid);
        act.mAddTaskButton.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Spinner types = dialog.findViewById(R.id.spn_task_type);
        // Selecting position 4 and then 2 checks that leaving position 4 brings the name field
        // back to VISIBLE; the looper is idled after each so the spinner's listener runs.
        types.setSelection(4);
        shadowOf(Looper.getMainLooper()).idle();
        types.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        AutoCompleteTextView name = dialog.findViewById(R.id.et_name);
        assertEquals(View.VISIBLE, name.getVisibility());

        // text that matches nothing after a match keeps the rows shown
        AutoCompleteCustomAdapter names = (AutoCompleteCustomAdapter) name.getAdapter();
        boolean[] done = {false};
        // Two filter runs in a row: the first text matches a study, the second matches nothing;
        // only the second has a listener, which sets done once its result is published, and row 0
        // must still show the first match.
        names.getFilter().filter("урография");
        names.getFilter().filter("МРТ", n -> done[0] = true);
        TestHost.waitUntil(() -> done[0]);
        // A null convertView makes the adapter build a fresh row for position 0; the spinner is
        // only a parent to inflate into.
        assertEquals("Обзорная урография", ((TextView) names.getView(0, null, types)).getText().toString());
    }

    /** Opens the thread's chat as a contact card does, then its recommendations from the menu. */
    public static DoctorTaskActivity open(String tid) {
        // The chat is opened first; the menu click records the screen's intent, which is then
        // built with setup, running it through create, start and resume.
        ClientChatActivity chat = ClientChatActivityTest.open(tid);
        shadowOf(chat).clickMenuItem(R.id.action_recommendations);
        DoctorTaskActivity act = TestHost.buildActivity(DoctorTaskActivity.class,
                shadowOf(chat).getNextStartedActivity()).setup().get();
        // Loading ends when the progress view goes GONE; reading the adapter earlier could find it
        // still empty.
        TestHost.waitUntil(() -> act.mProgress.getVisibility() == View.GONE);
        return act;
    }

    public static DoctorTask push(co.chatsdk.core.dao.Thread thread, DoctorTask task) {
        // Blocks until the push completes, so the server holds the task before the caller opens
        // the screen or reads it back.
        TestHost.await(task.push(thread));
        return task;
    }

    /** The task as the server holds it now; null when it is gone. */
    public static DoctorTask stored(co.chatsdk.core.dao.Thread thread, DoctorTask task) {
        // Matches by entity ID on the first list readDoctorTasks emits, so a status set on the
        // server is seen as soon as it is stored.
        for (DoctorTask read : ChatUtils.readDoctorTasks(thread).blockingFirst())
            if (read.getEntityId().equals(task.getEntityId()))
                return read;
        return null;
    }

    /** The rows of a calendar table. */
    public static List<ContentValues> rows(Uri uri) {
        List<ContentValues> rows = new ArrayList<>();
        // Null projection, selection and order return every column of every row;
        // try-with-resources closes the cursor even if a copy throws.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
            while (c.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, row);
                rows.add(row);
            }
        }
        return rows;
    }

    /** Fills the create dialog for the task type (its spinner position) and saves. */
    private static void create(DoctorTaskActivity act, int type, String name, String text, Calendar date) {
        // The row count is taken first so the wait at the end can expect exactly one more row; a
        // save that adds nothing makes waitUntil give up.
        int count = act.mAdapter.getItemCount();
        act.mAddTaskButton.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.spn_task_type)).setSelection(type);
        // Idling lets the spinner's selection listener reshape the dialog for the type before any
        // field is filled.
        shadowOf(Looper.getMainLooper()).idle();
        TextView nameView = dialog.findViewById(R.id.et_name);
        if (name != null)
            nameView.setText(name);
        // For position 3 the done action on the name field is what turns the typed study into the
        // description's numbered line.
        if (type == 3)
            nameView.onEditorAction(EditorInfo.IME_ACTION_DONE);
        if (text != null)
            ((TextView) dialog.findViewById(R.id.et_description)).setText(text);
        if (type == 1) { // the first hour, chosen in the time picker
            dialog.findViewById(R.id.btn_hour_1).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The time picker is a fragment found by its tag; its listener is called directly with
            // 9:00 and 0 seconds, as pressing OK would.
            TimePickerDialog picker = (TimePickerDialog) act.getSupportFragmentManager().findFragmentByTag("Timepickerdialog");
            picker.getOnTimeSetListener().onTimeSet(picker, 9, 0, 0);
        }
        if (date != null) { // the day, chosen in the date picker
            dialog.findViewById(R.id.spn_from_date).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            DatePickerDialog picker = (DatePickerDialog) act.getSupportFragmentManager().findFragmentByTag("Datepickerdialog");
            // onDayOfMonthSelected sets the day, then notifyOnDateListener hands it to the dialog;
            // Calendar.MONTH is zero-based, as the picker's month argument is.
            picker.onDayOfMonthSelected(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
            picker.notifyOnDateListener();
        }
        dialog.findViewById(R.id.bt_save).performClick();
        TestHost.waitUntil(() -> act.mAdapter.getItemCount() == count + 1);
    }

    /** Lays the list out on a tall screen, so that its rows are bound. */
    public static void layout(View list) {
        // EXACTLY specs force the list to 480 by 2400 pixels, so enough rows are laid out and
        // bound for findViewHolderForAdapterPosition, which returns null for a row that is not.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2400);
    }

    /** Taps the task's row, then the item of the popup menu that opens. */
    public static void pick(DoctorTaskActivity act, int position, int itemId) {
        layout(act.mTimelineRecycler);
        act.mTimelineRecycler.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The popup menu is the newest view added to the window manager; its ListView holds the
        // menu's items.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(act.getWindowManager())).getViews();
        ListView menu = find(windows.get(windows.size() - 1), ListView.class);
        // Clicks each item whose ID matches itemId; none matching clicks nothing.
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId)
                menu.performItemClick(null, i, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search: the view itself if it is of the type, else the first match among its
     * children in order, or null when there is none.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }
}
