/*
 * Background job that starts ChatUtils.checkNewMessagesInBackground and blocks its worker thread
 * until that completes, fails or about ten seconds pass. The result is success only when the check
 * completed in time; errors and timeouts both report failure.
 */
package com.ralvivo.kidneystone.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import co.chatsdk.core.utils.DisposableList;

import java.util.concurrent.atomic.AtomicInteger;

public class CheckLastMessageWorker extends Worker {

    public CheckLastMessageWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @SuppressLint("LogNotTimber")
    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        Log.d("KIDNEY_STONE","CheckLastMessageWorker: start");
        // Shared between the callbacks and the polling loop: 0 means pending, 1 complete, 2 error.
        final AtomicInteger status = new AtomicInteger(0);

        DisposableList list = new DisposableList();
        try {
            list.add(ChatUtils.checkNewMessagesInBackground(getApplicationContext()).subscribe(() -> {
                Log.d("KIDNEY_STONE", "checkNewMessagesInBackground: complete");
                status.set(1);
            }, (err) -> {
                status.set(2);
                Log.e("KIDNEY_STONE", "checkNewMessagesInBackground: error", err);
            }));

            // Up to 1000 sleeps of 10 ms, about 10 seconds, before giving up with status still 0.
            int waitIter = 1000;
            while (status.get() == 0 && waitIter-- > 0) {
                Thread.sleep(10);
            }
        } catch (Exception error) {
            // An interrupted sleep also lands here and leaves the status as it was.
            Log.e("KIDNEY_STONE", error.getLocalizedMessage(), error);
        } finally {
            // Disposing drops the subscription, so a result arriving after the timeout is ignored.
            list.dispose();
        }
        Log.d("KIDNEY_STONE","CheckLastMessageWorker: end");
        return (status.get() == 1) ?  ListenableWorker.Result.success() : ListenableWorker.Result.failure();
    }

    @SuppressLint("LogNotTimber")
    @Override
    public void onStopped() {
        super.onStopped();
        Log.d("KIDNEY_STONE","CheckLastMessageWorker onStopped");
    }
}
