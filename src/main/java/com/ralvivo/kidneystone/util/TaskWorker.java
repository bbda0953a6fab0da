package com.ralvivo.kidneystone.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import co.chatsdk.core.utils.DisposableList;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * WorkManager job that runs the background task sync and blocks until it completes or times out.
 */
public class TaskWorker extends Worker {

    public TaskWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @SuppressLint("LogNotTimber")
    @NonNull
    @Override
    public Result doWork() {
        Log.d("KIDNEY_STONE", "Task SyncWorker: start");
        // Atomic so this thread sees the lambdas' write from the sync's thread: 0 pending,
        // 1 success, 2 error.
        final AtomicInteger status = new AtomicInteger(0);
        DisposableList list = new DisposableList();
        try {
            list.add(ChatUtils.syncTasksInBackground(getApplicationContext(), list)
                    .subscribe(() -> {
                        Log.d("KIDNEY_STONE", "Task SyncWorker: end success");
                        status.set(1);
                    }, e -> {
                        Log.d("KIDNEY_STONE", "Task SyncWorker: end failed");
                        Log.e("KIDNEY_STONE", e.getLocalizedMessage(), e);
                        status.set(2);
                    }));
            // wait up to about 10 seconds for the sync to finish
            int count = 1000;
            // On timeout the status stays 0 and the work reports failure.
            while (status.get()==0 && (count--)>0) {
                Thread.sleep(10);
            }
        } catch (Exception ex) {
            Log.e("KIDNEY_STONE", ex.getLocalizedMessage(), ex);
        } finally {
            // Disposing cancels a sync that is still running after the timeout or an interrupt.
            list.dispose();
        }
        // Indicate whether the work finished successfully with the Result
        Log.d("KIDNEY_STONE", "Task SyncWorker: end");
        // Timeout, sync error and thrown exception all give failure, which WorkManager does not
        // retry.
        return status.get()==1 ?  Result.success() : Result.failure();
    }

    @SuppressLint("LogNotTimber")
    @Override
    public void onStopped() {
        super.onStopped();
        Log.d("KIDNEY_STONE", "onStopped");
    }
}
