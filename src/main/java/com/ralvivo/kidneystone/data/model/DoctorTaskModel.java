/*
 * A ViewModel that exposes a calendar and a doctor-task list as LiveData. Each getter creates its
 * LiveData and starts loading only on its first call; later calls return the same object and
 * ignore their arguments. The calendar lookup posts the first calendar whose owner account
 * matches, or null. The task load gathers everything readDoctorTasks emits on the main thread and
 * posts the gathered list once, on completion or on error.
 */
package com.ralvivo.kidneystone.data.model;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.ralvivo.kidneystone.data.DoctorTask;
import com.ralvivo.kidneystone.util.ChatUtils;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import me.everything.providers.android.calendar.Calendar;
import me.everything.providers.android.calendar.CalendarProvider;

import timber.log.Timber;

/**
 * 療法及任務視圖數據模型
 */
@SuppressWarnings("unused")
public class DoctorTaskModel extends ViewModel {
    public MutableLiveData<ArrayList<DoctorTask>> tasks;
    public MutableLiveData<Calendar> calendar;

    private void loadCalendarData(Context ctx, String account) {
        CalendarProvider clp = new CalendarProvider(ctx);
        List<Calendar> list = clp.getCalendars().getList();
        for (Calendar cal : list) {
            // The match ignores case. A calendar with a null owner account simply fails to match,
            // but a null account argument would throw.
            if (account.equalsIgnoreCase(cal.ownerAccount)) {
                // The first match wins, and the return stops the search.
                calendar.postValue(cal);
                return;
            }
        }
        // Null is posted so observers still get a value when no calendar matches.
        calendar.postValue(null);
    }

    private void loadTasksFromServer(Context ctx, co.chatsdk.core.dao.Thread thread, Calendar cal) {
        // Tasks from every onNext batch are gathered here and posted together at the end.
        final ArrayList<DoctorTask> retList = new ArrayList<>();

        ChatUtils.readDoctorTasks(thread)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<DoctorTask>>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                    }

                    @Override
                    public void onNext(@NonNull List<DoctorTask> tasks) {
                        retList.addAll(tasks);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        Timber.e(e);
                        // After logging, whatever arrived before the error is still posted, so
                        // observers are not left waiting.
                        tasks.postValue(retList);
                    }

                    @Override
                    public void onComplete() {
                        tasks.postValue(retList);
                    }
                });
    }

    public LiveData<Calendar> getCalendar(Context ctx, String account) {
        // Loading runs only when the LiveData is first created, so ctx and account matter only on
        // that call.
        if (calendar == null) {
            calendar = new MutableLiveData<>();
            loadCalendarData(ctx, account);
        }
        return calendar;
    }

    public LiveData<ArrayList<DoctorTask>> getTaskListFromServer(
            Context ctx,
            co.chatsdk.core.dao.Thread thread,
            Calendar calendar) {
        // Created and loaded once. Of the arguments, only the thread is used by the load.
        if (tasks == null) {
            tasks = new MutableLiveData<>();
            loadTasksFromServer(ctx, thread, calendar);
        }
        return tasks;
    }
}
