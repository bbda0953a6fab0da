/*
 * Shows the tasks of one chat thread as a timeline with sticky date headers. onCreate resolves the
 * thread from the saved state or the launch extras and then sets up, in order, the header
 * drawable, the views and the data load. initData reads the user's calendar for the stored Google
 * account and then the thread's task list. For a patient, the tasks are first synced against that
 * calendar, and removed ones are hidden. Item clicks open a poll dialog or a popup menu whose
 * delete and edit actions push changes through disposables and then update the adapter.
 */
package com.ralvivo.kidneystone;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.CalendarContract.Calendars;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.PopupMenu;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.chatsdk.core.interfaces.ThreadType;
import co.chatsdk.core.session.ChatSDK;
import co.chatsdk.ui.main.BaseActivity;
import co.chatsdk.ui.utils.ToastHelper;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ralvivo.kidneystone.data.DoctorTask;
import com.ralvivo.kidneystone.data.DoctorTaskAdapter;
import com.ralvivo.kidneystone.data.model.DoctorTaskModel;
import com.ralvivo.kidneystone.pool.PoolDialog;
import com.ralvivo.kidneystone.util.ChatUtils;
import com.ralvivo.kidneystone.util.DialogHelper;
import com.ralvivo.kidneystone.util.Tools;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import me.everything.providers.android.calendar.Calendar;

import timber.log.Timber;

import xyz.sangcomz.stickytimelineview.RecyclerSectionItemDecoration;
import xyz.sangcomz.stickytimelineview.TimeLineRecyclerView;
import xyz.sangcomz.stickytimelineview.model.SectionInfo;

public class DoctorTaskActivity extends BaseActivity {


    /**
     * This is the thread whose tasks are shown, looked up by "thread-entity-id". Most methods use
     * it without a null check, which is why onCreate finishes before any setup when it stays null.
     */
    public co.chatsdk.core.dao.Thread thread;
    public boolean animateExit = false;
    public MenuItem settingsItem;
    public TimeLineRecyclerView mTimelineRecycler;
    public DoctorTaskAdapter mAdapter;

    /**
     * These are the calendar provider columns for a calendar query, and the PROJECTION_*_INDEX
     * constants give their positions.
     */
    public static final String[] EVENT_PROJECTION = new String[]{
        Calendars._ID,                           // 0
        Calendars.ACCOUNT_NAME,                  // 1
        Calendars.CALENDAR_DISPLAY_NAME,         // 2
        Calendars.OWNER_ACCOUNT                  // 3
    };

    // The indices for the projection array above.
    public static final int PROJECTION_ID_INDEX = 0;
    public static final int PROJECTION_ACCOUNT_NAME_INDEX = 1;
    public static final int PROJECTION_DISPLAY_NAME_INDEX = 2;
    public static final int PROJECTION_OWNER_ACCOUNT_INDEX = 3;

    public ProgressBar mProgress;
    public View mShadowLayout;
    public FloatingActionButton mAddTaskButton;
    /**
     * Each item click sets this field, and the delete and edit callbacks read it instead of the
     * clicked item, so they act on whichever task was tapped last.
     */
    public DoctorTask popup_selected_task;
    public ActionBar actionBar;
    /**
     * SectionInfo objects are cached here by date string, so redraws reuse one header for each
     * date.
     */
    public HashMap<String, SectionInfo> mSections = new HashMap<String, SectionInfo>();
    public Calendar mCalendar;
    public DoctorTaskModel mDocViewModel;

    public Drawable sectionDot;

    private void initDrawable() {
        sectionDot = AppCompatResources.getDrawable(this, R.drawable.ic_action_contacts);
    }

    /**
     * A position starts a section when it is first or when its date string differs, ignoring case,
     * from the previous item. The sort by begin_time puts tasks of the same day next to each
     * other: dates [A, A, B] give headers at positions 0 and 2 only.
     */
    private RecyclerSectionItemDecoration.SectionCallback getSectionCallback(final DoctorTaskAdapter adapter) {
        return new RecyclerSectionItemDecoration.SectionCallback() {
            @Override
            public boolean isSection(int position) {
                return position == 0
                    || !adapter.getItems().get(position).getDateString()
                                .equalsIgnoreCase(adapter.getItems().get(position - 1).getDateString());
            }


            @Nullable
            @Override
            public SectionInfo getSectionHeader(int position) {
                // The header is built once for each date, with an empty second line and
                // sectionDot. initDrawable therefore has to run before any header is drawn, and
                // onCreate calls it first.
                String dateString = adapter.getItems().get(position).getDateString();
                SectionInfo sectionInfo;
                if(mSections.containsKey(dateString)) {
                    sectionInfo = mSections.get(dateString);
                } else {
                    sectionInfo = new SectionInfo(dateString, "", sectionDot);
                }
                if(!mSections.containsKey(dateString)){
                    mSections.put(dateString, sectionInfo);
                }
                return sectionInfo;
            }
        };
    }

    /**
     * Without a "google_account" meta value on the current user, the method logs an exception and
     * returns. Nothing is loaded in that case, and the progress bar stays visible.
     */
    private void initData() {
        String googleAccountName = ChatSDK.currentUser().metaStringForKey("google_account");
        if(googleAccountName == null) {
            Timber.e(new Exception("Can`t get google account data for user " + ChatSDK.currentUser().getEntityID()));
            return;
        }
        mDocViewModel.getCalendar(this, googleAccountName).observe(this,
            (Calendar c) -> {
                mCalendar = c;
                // A null calendar or an id of 0 or less is treated as no calendar access. The task
                // list is not requested, and the progress bar is not hidden.
                if(mCalendar == null || mCalendar.id <= 0) {
                    Timber.d("Can`t access to user calendar");
                } else {
                    mDocViewModel.getTaskListFromServer(this, thread, c)
                        .observe(this,
                            list -> {
                                if(ChatUtils.isPatientRole()) {
                                    // Patients sync the server list against their calendar first.
                                    // Only after that completes, and on the UI thread, are the
                                    // tasks filtered and shown.
                                    disposableList.add(DoctorTask.syncTasks(list, this, disposableList, thread, mCalendar.id)
                                        .subscribe(() -> runOnUiThread(() -> {
                                            ArrayList<DoctorTask> filteredList = new ArrayList<>();
                                            for(DoctorTask task : list) {
                                                // Tasks with status "deleted_by_user" or "to_delete"
                                                // are still in the list passed to the sync, but they
                                                // are left out of the display.
                                                if(!task.getStatus().equalsIgnoreCase("deleted_by_user")
                                                    && !task.getStatus().equalsIgnoreCase("to_delete")) {
                                                    filteredList.add(task);
                                                }
                                            }
                                            // The section decoration reads the adapter's items, so
                                            // headers follow whatever list was last set.
                                            mTimelineRecycler.addItemDecoration(getSectionCallback(mAdapter));
                                            // The list is sorted ascending by begin_time, so that
                                            // isSection's comparison with the previous item groups
                                            // dates. Long.compare avoids the overflow a
                                            // subtraction could cause.
                                            Collections.sort(filteredList, (task, task1) -> Long.compare(task.begin_time, task1.begin_time));
                                            mAdapter.setItemData(filteredList);
                                            if(filteredList.size() == 0) {
                                                Tools.toast(getResources().getString(R.string.no_tasks_found), this, R.color.amber_700);
                                            }
                                            mProgress.setVisibility(View.GONE);
                                        }), Timber::e));
                                } else {
                                    // Other roles see every task unfiltered, and the observed list
                                    // itself is sorted in place.
                                    mTimelineRecycler.addItemDecoration(getSectionCallback(mAdapter));
                                    Collections.sort(list, (task, task1) -> Long.compare(task.begin_time, task1.begin_time));
                                    mAdapter.setItemData(list);
                                    mProgress.setVisibility(View.GONE);
                                }
                            });
                }
            });

    }

    private void testCreateTasks() {
        DoctorTask task = DoctorTask.createOrUpdateSimpleTask(null, "Прием лекарств", "Аспирин, 3 раза в день, 10 дней.", java.util.Calendar.getInstance().getTimeInMillis(), 10);
        List<DoctorTask> items = new ArrayList<DoctorTask>();
        items.add(task);
    }

    /**
     * A null bundle changes nothing. A missing animate-exit keeps the current value. A missing or
     * empty thread id calls finish(), but finish() does not stop execution, so thread keeps its
     * previous value, which onCreate checks.
     */
    public void getDataFromBundle(Bundle bundle){
        if(bundle == null){
            return;
        }

        animateExit = bundle.getBoolean("animate-exit", animateExit);

        String threadEntityId = bundle.getString("thread-entity-id");
        if(threadEntityId != null && !threadEntityId.isEmpty()){
            thread = ChatSDK.db().fetchThreadWithEntityID(threadEntityId);
        }
        else {
            finish();
        }
    }

    public @LayoutRes
    int activityLayout () {
        return R.layout.activity_doctor_task;
    }

    /**
     * The add button is shown only when the current user is a doctor and the other user in the
     * thread is a patient. Otherwise it keeps the visibility set in the layout.
     */
    public void initViews() {


        mAddTaskButton = findViewById(R.id.fab_add_task);
        mProgress = findViewById(R.id.progress_bar);

        if (ChatUtils.isDoctorRole() && ChatUtils.isPatientRole(thread.otherUser()))
        {

            mAddTaskButton.show();


        }

        // ShadowLayout is added only to give the background dim effect while popup window shows.
        mShadowLayout = findViewById(R.id.lyt_black_shadow);

        // TODO: посмотреть возможность заменить на RiecyclerView
        mTimelineRecycler = findViewById(R.id.timeline_recycler_view);

        // Get a layout manager for the recycler view with vertical scroll orientation.
        LinearLayoutManager linearLayoutManager =
            new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        mTimelineRecycler.setLayoutManager(linearLayoutManager);
        // Create data adapter and add it
        mAdapter = new DoctorTaskAdapter(new ArrayList<DoctorTask>(), this);
        mTimelineRecycler.setAdapter(mAdapter);


        // Set on below click listener to recycler
        mAdapter.setOnItemClickListener((v, clickedTask, position) -> {
            popup_selected_task = clickedTask;
            // Pool tasks are polls, patients answer them directly
            if (clickedTask.getType() == DoctorTask.TYPE_POOL && ChatUtils.isPatientRole()) {
                PoolDialog.show(this, clickedTask.getTaskDescription(), thread, clickedTask);
            } else {
                PopupMenu popup = new PopupMenu(this, v);
                popup.getMenuInflater().inflate(R.menu.task_menu, popup.getMenu());
                // The menu's second item is the one hidden from patients, so it depends on the
                // item order in task_menu.
                final MenuItem editItem = popup.getMenu().getItem(1);
                if (ChatUtils.isPatientRole())
                {
                    editItem.setVisible(false);
                }

                try {
                    // PopupMenu does not show icons by default. The code finds its private
                    // "mPopup" helper by reflection and calls setForceShowIcon(true) on it. Any
                    // failure is only logged, and the menu is still shown.
                    Field[] fields = popup.getClass().getDeclaredFields();
                    for (Field field : fields) {
                        if ("mPopup".equals(field.getName())) {
                            field.setAccessible(true);
                            Object menuPopupHelper = field.get(popup);
                            Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                            Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                            setForceIcons.invoke(menuPopupHelper, true);
                            break;
                        }
                    }
                } catch (Exception e) {
                    Timber.e(e);
                }


                // set Popup window dismiss listener
                popup.setOnDismissListener(menu -> {
                    // recover black shadow back to invisible.
                    mShadowLayout.setVisibility(View.GONE);
                });

                // set Popup menu item click listener
                popup.setOnMenuItemClickListener(item -> {
                    switch (item.getItemId()) {
                        case R.id.task_delete:
                            // The role is read once, so the confirmation text and the handling
                            // after the delete always agree.
                            boolean IS_PATIENT = ChatUtils.isPatientRole();
                            DialogHelper.showAlertYesNoDialog(this, getString(R.string.info),
                                getString(IS_PATIENT ? R.string.do_you_want_delete_task : R.string.do_you_want_delete_task_doctor),
                                (dialog, which) -> {
                                    switch (which){
                                        // Only the positive button deletes; any other button just
                                        // closes the dialog.
                                        case DialogInterface.BUTTON_POSITIVE:
                                            disposableList.add(popup_selected_task.delete(thread, this, disposableList)
                                                .subscribe(() -> runOnUiThread(() -> {
                                                    // For a patient, the row is removed. For a doctor,
                                                    // the row stays and is refreshed from the task's
                                                    // updated state.
                                                    if (IS_PATIENT)
                                                    {
                                                        mAdapter.removeItemData(popup_selected_task);
                                                    }
                                                    else
                                                    {
                                                        mAdapter.updateItem(popup_selected_task);
                                                    }

                                                }), Timber::e));
                                            break;
                                    }
                                });

                            break;

                        case R.id.task_edit:
                            // Pool tasks (polls) are edited in PoolDialog instead of the task
                            // dialog.
                            if (popup_selected_task.getType() == DoctorTask.TYPE_POOL)
                            {
                                PoolDialog.show(this, popup_selected_task.getTaskDescription(), thread, popup_selected_task);
                                return false;
                            }
                            DialogHelper.showCreateTaskCustomDialog(
                                this,
                                task -> {
                                    // The status is set to "to_update" before the push; after the
                                    // push succeeds, a toast is shown and the row is refreshed.
                                    task.setStatus("to_update");
                                    disposableList
                                        .add(task.push(thread)
                                            .subscribe(() -> {
                                                Timber.d("Update doctor task and push " + task.getTaskName() + " done");
                                                Tools.toast(getResources().getString(R.string.task_updated_successfullty), this, R.color.blue_700);
                                                mAdapter.updateItem(task);
                                            }, Timber::e));
                                },
                                popup_selected_task);

                            break;
                    }

                    // Every menu item returns false, so no click is reported as consumed.
                    return false;
                });

                // Show black shadow before showing popup menu on top
                mShadowLayout.setVisibility(View.VISIBLE);
                // The dim shadow is made visible just before the popup opens, and the popup's
                // dismiss listener hides it again.
                popup.show();
            }
        });

        // reloadData only sets the action bar; the task list itself is loaded by initData, which
        // onCreate calls after this method.
        reloadData();
    }

    /**
     * A null existing task tells the dialog to create a new one. A null result adds nothing;
     * otherwise the task is pushed to the thread and appended to the adapter when the push
     * succeeds.
     */
    public void onAddTaskClick(View v)
    {

        // show create task popup, and then on return task push on chatSDK server a custom message
        DialogHelper.showCreateTaskCustomDialog(
            this,
            task -> {
                if(task != null) {
                    disposableList.add(task.push(thread)
                        .subscribe(() -> {
                            Timber.d("Push " + task.getTaskName() + " done");
                            Tools.toast(
                                getResources().getString(R.string.task_created_successfullty),
                                this, R.color.blue_700);
                            mAdapter.addItemData(task);
                        }, Timber::e));
                }
            },
            null);
    }




    /**
     * This runs from both initViews and onResume, so the title follows the current thread. A
     * patient gets a fixed title, a doctor gets the other user's name put into a format string,
     * and anyone else gets only the name.
     */
    public void reloadData()  {

        actionBar = getSupportActionBar();
        String thread_name = thread.otherUser().getName();

        if (actionBar != null)
        {
            if (ChatUtils.isPatientRole())
                actionBar.setTitle(getResources().getString(R.string.my_recomendatinos));
            else if (ChatUtils.isDoctorRole())
                actionBar.setTitle(String.format(getResources().getString(R.string.recomendations_for), thread_name));
            else
                actionBar.setTitle(thread_name);

            // These calls show the up arrow; onOptionsItemSelected handles android.R.id.home as a
            // back press.
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // The new extras replace thread and animateExit. onResume, which follows, refreshes the
        // title from the new thread.
        getDataFromBundle(intent.getExtras());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The keys saved here are the ones getDataFromBundle reads, so a recreated activity
        // reopens the same thread.
        outState.putString("thread-entity-id", thread.getEntityID());
        outState.putBoolean("animate-exit", animateExit);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(activityLayout());

        // Saved state takes priority over the launch intent. With neither, finish() is called, but
        // execution continues to the null thread check.
        if (savedInstanceState != null)
        {
            getDataFromBundle(savedInstanceState);
        }
        else if(getIntent().getExtras() != null)
        {
            getDataFromBundle(getIntent().getExtras());
        }
        else
        {
            finish();
        }

        if (thread == null)
        {
            ToastHelper.show(this, R.string.error_thread_not_found);
            finish();
            return;
        }



        // The view model must exist before initData runs. initViews runs before initData because
        // the data callbacks use mAdapter, mTimelineRecycler and mProgress.
        mDocViewModel = ViewModelProviders.of(this).get(DoctorTaskModel.class);

        initDrawable();
        initViews();
        initData();


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        {
            // The settings item is added only for the thread's creator and only for threads that
            // are not private 1-to-1. Returning false shows no options menu at all.
            if(!thread.getCreatorEntityId().equals(ChatSDK.currentUserID()) || thread.typeIs(ThreadType.Private1to1)) {
                return false;
            }

            settingsItem = menu.add(Menu.NONE, R.id.action_chat_sdk_settings, 12, getString(R.string.action_settings));
            settingsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            settingsItem.setIcon(R.drawable.icn_24_settings);

            return super.onCreateOptionsMenu(menu);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home check falls through to the id check below. Every selected item returns true.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();

        int id = item.getItemId();

        if (id == R.id.action_chat_sdk_settings) {
            // This opens the chat SDK's thread detail editor for this thread.
            ChatSDK.ui().startThreadEditDetailsActivity(ChatSDK.shared().context(), thread.getEntityID());
        }
        return true;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);


    }

    @Override
    public void onResume()
    {
        super.onResume();
        reloadData();
    }

    @Override
    public void onBackPressed() {
        // RESULT_OK is set before finish() so the caller receives it. The slide-out transition is
        // applied right after finish() and only when animate-exit was requested.
        setResult(Activity.RESULT_OK);
        finish();
        if (animateExit) {
            overridePendingTransition(R.anim.dummy, R.anim.slide_top_bottom_out);
        }
    }
}
