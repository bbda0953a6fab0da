/*
 * Drives questionnaire tasks end to end. The server is filled with questionnaires, and the doctor
 * assigns two of them to the patient as tasks. The patient opens each one in PoolDialog and
 * answers date, text, yes-with-date, yes-only, yes-with-number and choice questions. The answers
 * are pushed to the thread and read back by path, and the done markers survive reopening. The
 * doctor's view then shows the same done set and the patient's text. Small helpers lay out each
 * RecyclerView and tap rows by adapter position. A second test writes a whole Pool object to the
 * server and reads one question's text back.
 */
package com.ralvivo.kidneystone.pool;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.chatsdk.core.dao.Thread;
import co.chatsdk.core.session.ChatSDK;
import co.chatsdk.firebase.FirebasePaths;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.ralvivo.kidneystone.DoctorTaskActivity;
import com.ralvivo.kidneystone.R;
import com.ralvivo.kidneystone.TestHost;
import com.ralvivo.kidneystone.data.DoctorTask;
import com.ralvivo.kidneystone.util.ChatUtils;
import com.shawnlin.numberpicker.NumberPicker;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.ralvivo.kidneystone.DoctorTaskActivityTest.HOUR;
import static com.ralvivo.kidneystone.DoctorTaskActivityTest.NOW;
import static com.ralvivo.kidneystone.DoctorTaskActivityTest.layout;
import static com.ralvivo.kidneystone.DoctorTaskActivityTest.open;
import static com.ralvivo.kidneystone.DoctorTaskActivityTest.pick;
import static com.ralvivo.kidneystone.DoctorTaskActivityTest.push;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** A questionnaire the doctor subscribed the patient to: filled in by the patient, read by both. */
@RunWith(RobolectricTestRunner.class)
public class PoolDialogTest {

    @After
    public void tearDown() throws Exception {
        TestHost.closeScreens();
    }

    @Test
    public void answersOfEachKindAreSavedAndShowDone() throws Exception {
        TestHost.boot();
        TestHost.fillServer();
        String tid = TestHost.doctorWithPatient();
        Thread thread = ChatSDK.db().fetchThreadWithEntityID(tid);
        // Kept so its answers can be pushed and read back later. It begins an hour before the
        // second task, and timeline row 0 is then expected to open pool_000001 and row 1
        // pool_000002.
        DoctorTask health = push(thread, pool("pool_000001", NOW + HOUR));
        push(thread, pool("pool_000002", NOW + 2 * HOUR));
        TestHost.switchTo("patient");
        DoctorTaskActivity act = open(tid);
        // the questionnaire's dialog builder shows an icon it is given
        assertNotNull(new CustomAlertDialogBuilder(act).setIcon(R.drawable.ic_pool).icon.getDrawable());

        RecyclerView list = show(act, 0);
        assertEquals("Анкета Здоровья", PoolDialog.mCaption.getText().toString());
        assertEquals(5, PoolDialog.mAdapter.getItemCount());
        // Tapping row 0 expands it, so row 1 becomes its first question.
        tap(list, 0);
        PoolQuestion first = PoolDialog.mAdapter.visibleItems.get(1).q;
        assertEquals("Как давно Вы болеете?", first.text);
        assertEquals(ChatUtils.TYPE_DATE, first.type);
        answer(list, 1, d -> d.findViewById(R.id.btn_pool_week_ago).performClick());
        // Saving again without picking keeps the earlier date; the stored answer below still holds
        // only a "date" key.
        answer(list, 1, d -> { }); // saved again without picking: the date stays
        answer(list, 2, d -> ((EditText) d.findViewById(R.id.pool_edit)).setText("Боль в пояснице"));
        // Yes plus a date stores both keys, as checked for q004 below.
        answer(list, 4, d -> {
            d.findViewById(R.id.btn_yes).performClick();
            d.findViewById(R.id.btn_pool_month_ago).performClick();
        });
        tap(list, 5);
        // This question's dialog saves on tapping yes; no positive button is pressed, and the
        // stored answer is just yes: true.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        // Row 0 collapses the first group, so row 4 now opens the group whose first question is
        // pool_000001_05,q001, answered at row 5.
        tap(list, 0);
        tap(list, 4);
        answer(list, 5, d -> {
            d.findViewById(R.id.btn_yes).performClick();
            ((NumberPicker) d.findViewById(R.id.numbers_picker)).setValue(12);
        });
        list = show(act, 1);
        tap(list, 0);
        tap(list, 1);
        ViewGroup choices = ShadowDialog.getLatestDialog().findViewById(R.id.lyt_controls);
        // The choice is picked by its view tag "3", which marks pool_000002_01,q001 as done.
        choices.findViewWithTag("3").performClick();

        health.setStatus(DoctorTask.STATE_TO_UPDATE);
        push(thread, health);
        // The answers reach the thread's doctor_task/<id>/pools node only once the updated task is
        // pushed and this push completes.
        TestHost.await(ChatUtils.pushDoctorTasks(thread, Collections.singletonList(health)));
        Map<?, ?> answers = (Map<?, ?>) value(tid, "doctor_task/" + health.getEntityId() + "/pools/pool_000001");
        assertEquals(Set.of("date"), ((Map<?, ?>) answers.get("pool_000001_01,q001")).keySet());
        assertEquals(Map.of("text", "Боль в пояснице"), answers.get("pool_000001_01,q002"));
        assertEquals(Set.of("yes", "date"), ((Map<?, ?>) answers.get("pool_000001_01,q004")).keySet());
        assertEquals(Map.of("yes", true), answers.get("pool_000001_01,q005"));
        // The number comes back as 12L because the database returns whole numbers as Long.
        assertEquals(Map.of("yes", true, "number", 12L), answers.get("pool_000001_05,q001"));
        Set<String> done = new HashSet<>(Arrays.asList("pool_000001_01,q001", "pool_000001_01,q002",
                "pool_000001_01,q004", "pool_000001_01,q005", "pool_000001_05,q001"));
        // Reopening each questionnaire rebuilds the done markers from the saved answers, one set
        // per questionnaire.
        show(act, 0);
        assertEquals(done, done());
        list = show(act, 1);
        assertEquals(Set.of("pool_000002_01,q001"), done());

        TestHost.switchTo("doctor");
        act = open(tid);
        // The doctor opens the questionnaire through the task's edit action, not by tapping the
        // row.
        pick(act, 0, R.id.task_edit);
        list = PoolDialog.dialog.findViewById(R.id.main_recycler);
        assertEquals(done, done());
        tap(list, 0);
        layout(list);
        View row = list.findViewHolderForAdapterPosition(2).itemView;
        // Row 2 after expanding is the text question, whose answer is shown in its description.
        assertEquals("Боль в пояснице", ((TextView) row.findViewById(R.id.description)).getText().toString());
    }

    /** A questionnaire written whole, as an object, is stored without its links back. */
    @Test
    public void poolWrittenAsObjectIsStored() {
        TestHost.boot();
        Pool pool = new Pool("pool_x", "Анкета", "");
        PoolCategory category = new PoolCategory(pool, "c1", "Общее");
        category.addQuestion("Возраст", ChatUtils.TYPE_NUMBER);
        pool.addCategory(category);
        // The pool and category are written as one object; the check reads the first added
        // question, numbered q001, by its full path.
        FirebasePaths.firebaseRef().child("pools/pool_x").setValue(pool);
        assertEquals("Возраст", TestHost.serverValue("pools/pool_x/categories/c1/_questions/q001/text"));
    }

    /**
     * Built as a simple task whose name and description are the questionnaire id, then retyped as
     * TYPE_POOL.
     */
    private static DoctorTask pool(String uid, long begin) {
        DoctorTask task = DoctorTask.createOrUpdateSimpleTask(null, uid, uid, begin, 24 * 60);
        task.setType(DoctorTask.TYPE_POOL);
        return task;
    }

    /** Taps the patient's questionnaire row; gives the questionnaire's list. */
    private static RecyclerView show(DoctorTaskActivity act, int position) {
        // Layout first, so that a view holder exists for the position before it is looked up.
        layout(act.mTimelineRecycler);
        act.mTimelineRecycler.findViewHolderForAdapterPosition(position).itemView.performClick();
        // The dialog fills its adapter asynchronously; its list is returned only once it has rows.
        TestHost.waitUntil(() -> PoolDialog.mAdapter.getItemCount() > 0);
        return PoolDialog.dialog.findViewById(R.id.main_recycler);
    }

    private static void tap(RecyclerView list, int position) {
        layout(list);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Opens the question's editor, fills it in and saves. */
    private static void answer(RecyclerView list, int position, Consumer<AlertDialog> fill) {
        tap(list, position);
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        fill.accept(editor);
        // The positive button saves whatever the fill step set.
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The questions the open questionnaire shows as answered, by path. */
    private static Set<String> done() {
        Set<String> done = new HashSet<>();
        // Walks allItems, not just the expanded rows, and skips items that carry no question.
        for (PoolListAdapter.ListItem item : PoolDialog.mAdapter.allItems)
            if (item.q != null && item.q.isDone())
                done.add(item.q.path());
        return done;
    }

    private static Object value(String tid, String path) {
        Object[] value = {null};
        FirebasePaths.threadRef(tid).child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        return value[0];
    }
}
