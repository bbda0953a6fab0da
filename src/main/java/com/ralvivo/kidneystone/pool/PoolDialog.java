/*
 * Shows a questionnaire in a dialog and records answers to it. show stores the context, chat
 * thread and doctor task in static fields; doShowDialog then builds the dialog on the UI thread,
 * and refreshList reads the questionnaire from pools/<id>, merges the answers saved under the
 * thread's doctor task, and hands header and question rows to the shared adapter. A row tap
 * reaches onMenuItemSelected, which opens an entry dialog for the question's type through
 * showDialogEnterValue. Its callback updates the question, writes it through ChatUtils and redraws
 * that row. Everything reads the static fields, so show must run first.
 */
package com.ralvivo.kidneystone.pool;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatToggleButton;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.chatsdk.core.dao.Thread;
import co.chatsdk.firebase.FirebasePaths;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.shawnlin.numberpicker.NumberPicker;
import com.ralvivo.kidneystone.Dialogs;
import com.ralvivo.kidneystone.R;
import com.ralvivo.kidneystone.data.DoctorTask;
import com.ralvivo.kidneystone.util.ChatUtils;
import com.ralvivo.kidneystone.util.Tools;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public class PoolDialog {

    /**
     * These static fields hold the state of one dialog at a time. Each call to show overwrites
     * them, and refreshList, onMenuItemSelected and showDialogEnterValue all read them.
     */
    public static TextView mIntro;
    public static TextView mCaption;
    public static PoolListAdapter mAdapter;
    /**
     * showDialogEnterValue casts this to Activity, and the date picker casts it to
     * FragmentActivity, so it must be a FragmentActivity whenever a date question is edited.
     */
    public static Context mContext;
    /**
     * Chat thread whose doctor task stores the answers; refreshList reads its entity id to build
     * the answers path.
     */
    public static Thread thread;
    /**
     * Doctor task under which refreshList reads answers and onMenuItemSelected writes them.
     */
    public static DoctorTask dtask;
    /**
     * Most recent main dialog, used only by hideDialog; value-entry dialogs are local variables
     * and are not stored here.
     */
    public static AlertDialog dialog;

    /**
     * Entry point: stores the state that later callbacks need, then builds the dialog for poolId.
     * act must be an Activity because doShowDialog casts it.
     */
    public static void show(Context act, String poolId, Thread thr, DoctorTask task) {
        mContext = act;
        thread = thr;
        dtask = task;
        PoolDialog.doShowDialog(act, poolId);
    }

    /**
     * Builds and shows the dialog on the UI thread, so callers may be on any thread. The list
     * starts empty and refreshList fills it asynchronously.
     */
    public static void doShowDialog(Context act, String poolId) {
        ((Activity) act).runOnUiThread(() -> {
            // Start time for the log line that reports how long opening took.
            long tik = System.currentTimeMillis();
            CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(
                    new ContextThemeWrapper(act, R.style.ThemeDialogCustom));

            // Empty listener, so the button carries no action of its own here.
            builder.setPositiveButton("ГОТОВО", (dialog, which) -> {
            });

            LayoutInflater inflater = ((Activity) act).getLayoutInflater();
            View lytView = inflater.inflate(R.layout.achiev_layout, null);
            dialog = builder
                    .setViewOver(lytView)
                    .create();
            dialog.setCancelable(true);

            mIntro = lytView.findViewById(R.id.intro);
            mCaption = lytView.findViewById(R.id.caption);
            RecyclerView mRecyclerView = lytView.findViewById(R.id.main_recycler);

            // Row taps go to onMenuItemSelected with the tapped item and its adapter position.
            mAdapter = new PoolListAdapter(act, (view, item, position) -> onMenuItemSelected(item, position));
            mAdapter.setMode(ExpandableRecyclerAdapter.MODE_ACCORDION);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(act));
            mRecyclerView.setNestedScrollingEnabled(false);
            mRecyclerView.setAdapter(mAdapter);

            dialog.getWindow().setDimAmount(.7f);
            // A transparent window background leaves only the inflated layout's own background
            // visible.
            dialog.getWindow().setBackgroundDrawable((new ColorDrawable(Color.TRANSPARENT)));
            dialog.getWindow().getAttributes().windowAnimations = R.style.AnimationFadeDialog;
            // The dialog is shown before its buttons are laid out, because AlertDialog buttons are
            // only available once the dialog is shown.
            dialog.show();
            Dialogs.layoutDialogButtons(act, dialog);

            // Loading starts after the dialog is visible; the caption, intro and rows appear once
            // both Firebase reads return.
            refreshList(act, poolId);
            Log.v("KIDNEY_STONE", "Open pool dialog took: " + (System.currentTimeMillis() - tik));
        });
    }

    /**
     * The isShowing check runs on the caller's thread, and the dismiss is posted to the UI thread.
     * It closes only the main dialog, never an open value-entry dialog.
     */
    public static void hideDialog(Activity act) {
        if (dialog != null && dialog.isShowing()) {
            act.runOnUiThread(() -> {
                dialog.dismiss();
            });
        }
    }

    /**
     * Opens the entry dialog that matches the question type. The shared callback marks the
     * question done and overwrites every answer field with what the dialog returns, so a plain
     * yes/no answer, done(true, null, 0, 0), resets the date and number to 0 and the text to null.
     * It then saves through ChatUtils and redraws only the row at position.
     */
    public static void onMenuItemSelected(PoolListAdapter.ListItem item, int position) {
        PoolEditInterface pei = (yes, text, dt, number) -> {
            item.q.setDone(true);
            // An empty string is stored as null, so clearing the text field removes the text
            // answer.
            item.q.setStringAnswer(TextUtils.isEmpty(text) ? null : text);
            item.q.setYesAnswer(yes);
            item.q.setDate(dt);
            item.q.setNumberValue(number);
            ChatUtils.updatePoolQuestionData(mContext, thread, dtask, item.q);
            mAdapter.notifyItemChanged(position);
        };
        // Types not listed here, such as number or yes_no_date_text_list, open no dialog, and the
        // tap does nothing.
        switch (item.q.type) {
            case "bool":
                showDialogEnterValue(R.layout.pool_lyt_yes_no, item.q, pei);
                break;
            case "yes_no_date":
                showDialogEnterValue(R.layout.pool_lyt_yes_no_date, item.q, pei);
                break;
            case "yes_no_number":
                showDialogEnterValue(R.layout.pool_lyt_yes_no_number, item.q, pei);
                break;
            case "yes_no_text":
                showDialogEnterValue(R.layout.pool_lyt_yes_no_text, item.q, pei);
                break;
            case "date":
                showDialogEnterValue(R.layout.pool_lyt_date, item.q, pei);
                break;
            case "text":
                showDialogEnterValue(R.layout.pool_lyt_text, item.q, pei);
                break;
            case "key_value_array":
                showDialogEnterValue(R.layout.pool_lyt_key_value, item.q, pei);
                break;
        }
    }

    /**
     * Reads the questionnaire from pools/<uid> once, then reads the saved answers once, and
     * rebuilds the whole row list. uid is the pool id and is also the last key of the answers
     * path. If the questionnaire node is missing, nothing changes. If either read fails, a red
     * toast shows the error message.
     */
    public static void refreshList(Context ctx, String uid) {
        final DatabaseReference poolRef = FirebasePaths.firebaseRef()
                .child("pools")
                .child(uid);

        poolRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // GenericTypeIndicator maps the snapshot onto Pool; a missing node gives null.
                final Pool pool = dataSnapshot.getValue(new GenericTypeIndicator<Pool>() {
                });
                List<PoolListAdapter.ListItem> items = new ArrayList<>();
                if (pool != null) {
                    // The node key is not part of the stored object, so it is set from the path.
                    pool.setUid(uid);

                    Collection<String> keysCat = pool.categories.keySet();
                    // Answers live under the current thread's doctor task, so the thread and dtask
                    // set by show must still be in place when this runs.
                    Query query = FirebasePaths.threadRef(thread.getEntityID())
                            .child("doctor_task")
                            .child(dtask.getEntityId())
                            .child("pools")
                            .child(uid);

                    mCaption.setText(pool.title);
                    Tools.setHtmlText(mIntro, pool.intro);

                    // Saved answers are keyed by "<category>,<question>"
                    query.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            HashMap<String, HashMap<String, Object>> answers = dataSnapshot.getValue(new GenericTypeIndicator<HashMap<String, HashMap<String, Object>>>() {
                            });
                            // With no saved answers, every question keeps the values read with the
                            // questionnaire.
                            if (answers == null)
                                answers = new HashMap<>();
                            for (String key_cat : keysCat) {
                                PoolCategory cat = pool.categories.get(key_cat);
                                // Keys become uids and parent links are set here; path() and the
                                // answer-key lookup below depend on them.
                                cat.setUid(key_cat);
                                cat.setParent(pool);
                                Set<String> questionKeys = cat._questions.keySet();
                                for (String key_quest : questionKeys) {
                                    PoolQuestion poolQuestion = cat._questions.get(key_quest);
                                    poolQuestion.setUid(key_quest);
                                    poolQuestion.setParentCategory(cat);
                                    // Uses the same key format as PoolQuestion.path(): category c1
                                    // and question q2 give "c1,q2".
                                    String ansKey = key_cat + "," + key_quest;
                                    if (answers.containsKey(ansKey)) {
                                        HashMap<String, Object> savedAnswer = answers.get(ansKey);
                                        // Firebase returns whole numbers as Long, hence the Long
                                        // casts; the number is then narrowed to int.
                                        if (savedAnswer.containsKey("date"))
                                            poolQuestion.setDate((Long) savedAnswer.get("date"));
                                        if (savedAnswer.containsKey("number"))
                                            poolQuestion.setNumberValue(((Long) savedAnswer.get("number")).intValue());
                                        if (savedAnswer.containsKey("text"))
                                            poolQuestion.setStringAnswer((String) savedAnswer.get("text"));
                                        if (savedAnswer.containsKey("yes"))
                                            poolQuestion.setYesAnswer((boolean) savedAnswer.get("yes"));
                                        // Any saved field, even a lone yes=false, marks the
                                        // question done; an empty map sets it not done.
                                        poolQuestion.setDone(savedAnswer.size() > 0);
                                    }
                                }
                                // Each category becomes a header row (type 1003), followed by its
                                // question rows (type 1005).
                                items.add(new PoolListAdapter.ListItem(cat, 1003));
                                // Questions are ordered by key in String order, so "10" sorts
                                // before "2". Categories keep the iteration order of
                                // pool.categories.
                                TreeMap<String, PoolQuestion> sorted = new TreeMap<>(cat._questions);
                                for (PoolQuestion quest : sorted.values()) {
                                    PoolListAdapter.ListItem item = new PoolListAdapter.ListItem(quest, 1005);
                                    items.add(item);
                                }
                            }
                            ((Activity) ctx).runOnUiThread(() -> {
                                mAdapter.setItems(items);
                            });
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                            Tools.toast(databaseError.getMessage(), ctx, R.color.red_500);
                        }
                    });
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Tools.toast(databaseError.getMessage(), ctx, R.color.red_500);
            }
        });
    }

    /**
     * Builds one value-entry dialog from layout_id. Each control is looked up by id and may be
     * absent from a given layout, so most uses are null-checked. Some are required: btnNo must
     * exist wherever btnYes does, lytControls must exist in the key-value layout, and the five
     * quick-date buttons must exist wherever btnDate does.
     */
    public static void showDialogEnterValue(int layout_id, PoolQuestion poolQuestion, PoolEditInterface pei) {
        Activity act = (Activity) mContext;
        act.runOnUiThread(() -> {
            CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(
                    new ContextThemeWrapper(mContext, R.style.ThemeDialogCustom));

            // The empty listener only makes the positive button exist; its click handler is
            // replaced after show.
            builder.setPositiveButton("СОХРАНИТЬ", (dialog, which) -> {
            });

            LayoutInflater inflater = act.getLayoutInflater();
            View lytView = inflater.inflate(layout_id, null);
            // This local dialog shadows the static field, so hideDialog never closes it; the
            // listeners below dismiss it themselves.
            AlertDialog dialog = builder
                    .setViewOver(lytView)
                    .create();
            dialog.setCancelable(true);

            LinearLayout lytControls = lytView.findViewById(R.id.lyt_controls);

            AppCompatToggleButton btnYes = lytView.findViewById(R.id.btn_yes);
            AppCompatToggleButton btnNo = lytView.findViewById(R.id.btn_no);
            AppCompatEditText etText = lytView.findViewById(R.id.pool_edit);
            TextView tvTitle = lytView.findViewById(R.id.text_header);
            tvTitle.setText(poolQuestion.text);

            NumberPicker npPicker = lytView.findViewById(R.id.numbers_picker);

            AppCompatButton btnDate = lytView.findViewById(R.id.btn_pool_date);

            AppCompatButton btnWeekAgo = lytView.findViewById(R.id.btn_pool_week_ago);
            AppCompatButton btnWeek2Ago = lytView.findViewById(R.id.btn_pool_2week_ago);
            AppCompatButton btnMonthAgo = lytView.findViewById(R.id.btn_pool_month_ago);
            AppCompatButton btnHalfYearAgo = lytView.findViewById(R.id.btn_pool_halfyear_ago);
            AppCompatButton btnYearAgo = lytView.findViewById(R.id.btn_pool_year_ago);

            // btnYes and btnNo act as an exclusive pair whose backgrounds animate toward the
            // selected state over 200 ms. Both backgrounds must be TransitionDrawables for the
            // casts to succeed.
            if (btnYes != null) {
                View.OnClickListener listener = v ->
                {
                    TransitionDrawable buttonYesColor = (TransitionDrawable) btnYes.getBackground();
                    TransitionDrawable buttonNoColor = (TransitionDrawable) btnNo.getBackground();

                    // Yes shows the extra controls; No hides them.
                    if (v == btnYes) {
                        btnNo.setChecked(false);
                        buttonNoColor.resetTransition();
                        buttonYesColor.startTransition(200);
                        if (lytControls != null)
                            lytControls.setVisibility(View.VISIBLE);
                    } else {
                        btnYes.setChecked(false);
                        buttonYesColor.resetTransition();
                        buttonNoColor.startTransition(200);
                        if (lytControls != null)
                            lytControls.setVisibility(View.GONE);
                    }
                    // In the plain yes/no layout, and for No in any layout, the answer is saved at
                    // once with no text, date or number. Yes in the other layouts waits for the
                    // positive button.
                    if (layout_id == R.layout.pool_lyt_yes_no || v == btnNo) {
                        pei.done(btnYes.isChecked(), null, 0, 0);
                        dialog.dismiss();
                    }
                };

                btnYes.setOnClickListener(listener);
                btnNo.setOnClickListener(listener);

                // Preselects the saved answer. An unanswered question has yes set to false, so No
                // starts checked.
                if (poolQuestion.isYesAnswer()) {
                    TransitionDrawable buttonColor = (TransitionDrawable) btnYes.getBackground();
                    buttonColor.startTransition(200);
                    btnYes.setChecked(true);
                } else {
                    TransitionDrawable buttonColor = (TransitionDrawable) btnNo.getBackground();
                    buttonColor.startTransition(200);
                    btnNo.setChecked(true);
                }
            }
            if (etText != null) {
                etText.setText(poolQuestion.getStringAnswer());
            }
            if (npPicker != null) {
                npPicker.setValue(poolQuestion.getNumberValue());
            }
            // A saved date is shown and kept, so saving again without picking leaves it.
            if (btnDate != null && poolQuestion.getDate() > 0) {
                btnDate.setText(DateFormat.format("dd MMMM yyyy", poolQuestion.getDate()));
                btnDate.setTag(new Date(poolQuestion.getDate()));
            }
            // Extra controls show only for a saved Yes. Otherwise they are hidden for yes/no types
            // and left as the layout defines them for other types.
            if (btnYes != null && poolQuestion.isYesAnswer()) {
                if (lytControls != null)
                    lytControls.setVisibility(View.VISIBLE);
            } else {
                if (lytControls != null && poolQuestion.isYesNoAnswerRequired())
                    lytControls.setVisibility(View.GONE);
            }

            // params are "key~title" pairs separated by '|'
            if (layout_id == R.layout.pool_lyt_key_value && poolQuestion.params != null) {
                // Tapping a key-value button saves its key as the text answer and closes the
                // dialog at once, without the positive button.
                View.OnClickListener listener_kv = v -> {
                    pei.done(false, v.getTag().toString(), 0, 0);
                    dialog.dismiss();
                };
                String strParams = poolQuestion.params;
                // The pipe is escaped because split takes a regex. For example, "a~Low|b~High"
                // gives buttons Low and High, tagged a and b. Each part needs a '~'.
                String[] parts = strParams.split("\\|");
                for (String part : parts) {
                    String[] kv = part.split("~");
                    AppCompatButton button = new AppCompatButton(mContext);
                    button.setText(kv[1]);
                    button.setTag("" + kv[0]);
                    button.setOnClickListener(listener_kv);
                    // Buttons are appended after whatever lytControls already holds.
                    lytControls.addView(button);
                }
            }
            if (btnDate != null) {
                btnDate.setOnClickListener(v -> {
                    // The picker opens on tomorrow, not on the saved date.
                    final Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.DATE, 1);
                    DatePickerDialog dpd = DatePickerDialog.newInstance(
                            (view, year, monthOfYear, dayOfMonth) -> {
                                // Only year, month and day are replaced, so the picked date keeps
                                // the current time of day.
                                Calendar calendarSelected = Calendar.getInstance();
                                calendarSelected.set(Calendar.YEAR, year);
                                calendarSelected.set(Calendar.MONTH, monthOfYear);
                                calendarSelected.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                btnDate.setText(DateFormat.format("dd MMMM yyyy", calendarSelected.getTime()));
                                btnDate.setBackgroundColor(mContext.getResources().getColor(R.color.green_200));
                                // The tag holds the chosen Date, which the positive button reads;
                                // the green background marks a newly chosen date.
                                btnDate.setTag(calendarSelected.getTime());
                            },
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH)
                    );
                    dpd.setThemeDark(false);
                    dpd.vibrate(false);
                    dpd.setAccentColor(mContext.getResources().getColor(R.color.colorPrimary));
                    dpd.show(((FragmentActivity) act).getSupportFragmentManager(), "Datepickerdialog");
                });
                View.OnClickListener listener_date = v ->
                {
                    // Quick buttons count back from now and keep the time of day. Month and year
                    // steps go through Calendar.add, which clamps the day to the length of the
                    // target month.
                    Calendar calendar = Calendar.getInstance();
                    if (v == btnWeekAgo) {
                        calendar.add(Calendar.DAY_OF_YEAR, -7);
                    } else if (v == btnWeek2Ago) {
                        calendar.add(Calendar.DAY_OF_YEAR, -14);
                    } else if (v == btnMonthAgo) {
                        calendar.add(Calendar.MONTH, -1);
                    } else if (v == btnHalfYearAgo) {
                        calendar.add(Calendar.MONTH, -6);
                    } else if (v == btnYearAgo) {
                        calendar.add(Calendar.YEAR, -1);
                    }
                    btnDate.setText(DateFormat.format("dd MMMM yyyy", calendar.getTime()));
                    btnDate.setBackgroundColor(mContext.getResources().getColor(R.color.green_200));
                    btnDate.setTag(calendar.getTime());
                };

                btnWeekAgo.setOnClickListener(listener_date);
                btnWeek2Ago.setOnClickListener(listener_date);
                btnMonthAgo.setOnClickListener(listener_date);
                btnHalfYearAgo.setOnClickListener(listener_date);
                btnYearAgo.setOnClickListener(listener_date);
            }

            dialog.getWindow().setDimAmount(.7f);
            dialog.show();
            // The plain yes/no layout saves on a toggle tap, so its positive button is hidden.
            if (layout_id == R.layout.pool_lyt_yes_no) {
                Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setVisibility(View.GONE);
            }
            // The button is reachable only after show. Replacing its click handler stops
            // AlertDialog's automatic dismiss, so this handler dismisses the dialog after saving.
            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(v -> {
                // The date is 0 when none was picked or saved, because the tag is not a Date. The
                // number is 0 when the layout has no picker.
                long dateTime = 0;
                int numValue = 0;
                if (btnDate != null)
                    dateTime = btnDate.getTag() instanceof Date ? ((Date) btnDate.getTag()).getTime() : 0;
                if (npPicker != null)
                    numValue = npPicker.getValue();

                // yes is false for layouts without toggles, and text is null when there is no text
                // field.
                pei.done(btnYes != null && btnYes.isChecked(),
                        etText != null ? etText.getText().toString() : null,
                        dateTime,
                        numValue);
                dialog.dismiss();
            });
        });
    }
}
