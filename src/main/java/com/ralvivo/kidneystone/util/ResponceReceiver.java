/*
 * Builds and posts the app's status-bar notifications for two events: a new chat message and a new
 * doctor task. Both static methods follow the same order: derive a per-chat channel id, register
 * that channel on Android O and later, wrap a launch of MainActivity in a PendingIntent, configure
 * a NotificationCompat builder with vibration, expanded text and high priority, then post with
 * auto-cancel. They differ in content and in how the notification id is chosen: messages reuse one
 * id per thread so a newer message replaces the older one, while tasks take a fresh id from a
 * static counter so they pile up.
 */
package com.ralvivo.kidneystone.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.ralvivo.kidneystone.MainActivity;
import com.ralvivo.kidneystone.R;
import com.ralvivo.kidneystone.data.DoctorTask;

public class ResponceReceiver extends BroadcastReceiver {

    public static final String ALARM_ACTION = "com.oxothuk.minnersdemo.ALARM_ACTION";
    public static final String POWER_CONNECTED = "android.intent.action.ACTION_POWER_CONNECTED";
    public static final String POWER_DISCONNECTED = "android.intent.action.ACTION_POWER_DISCONNECTED";
    public static final String BOOT_COMPLETE = "android.intent.action.BOOT_COMPLETED";

    public static long lastCall = 0;
    public static long lastOnlineChange = 0;
    public static boolean request_process = false;

    @Override
    public void onReceive(Context context, Intent intent) {
    }

    /**
     * Counter for task notification ids, starting at 1 and raised after every posted task; being
     * static it starts again at 1 whenever the process restarts.
     */
    public static int notify_id = 1;

    public static void notifyUserNewMessage(Context context, co.chatsdk.core.dao.Thread thread, String message) {
        // One channel per chat thread, so the user can silence or tune each chat separately in
        // system settings.
        String channelId = "com.ralvivo.kidneystone.util.channel_alert_manager_" + thread.getEntityID();
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(context.NOTIFICATION_SERVICE);

        // Для Oreo и выше надо создать канал нотификации
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = "Kidney Notification Channel ("+thread.getEntityID()+")";
            // Registering a channel id that already exists does not reset the user's choices for
            // it, so calling this on every message is harmless.
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setLightColor(Color.GREEN);
            channel.setShowBadge(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.enableVibration(true);
            channel.enableLights(true);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        // по нажатию будет запущена главная активность
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Both methods use request code 0 and an identical intent, so they share one PendingIntent
        // that simply brings up the main screen.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,	0, notificationIntent,	0);

        NotificationCompat.Builder builder;
        Notification notify;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From O onward the channel id is required; on older systems the builder is created
            // without one.
            builder = new NotificationCompat.Builder(context, channelId);
        }
        else builder = new NotificationCompat.Builder(context);

        // Pattern values are wait 50 ms, vibrate 100 ms, pause 50 ms; from O onward the channel's
        // vibration setting takes effect instead.
        builder.setVibrate(new long[] {50, 100, 50});

        builder
                .setContentTitle(thread.getDisplayName())
                .setContentText(message)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_kidney_256))
                .setSmallIcon(R.drawable.ic_kidney_small)
                .setContentIntent(pendingIntent)
                .setGroup(""+thread.getEntityID())
                .setTicker(thread.getDisplayName());

        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        bigStyle.bigText(message);
        builder.setStyle(bigStyle);
        // High priority only affects systems before O; later ones use the channel's default
        // importance.
        builder.setPriority(Notification.PRIORITY_HIGH);
        if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
            notify = builder.getNotification();
        }
        else
            notify = builder.build();

        // Auto-cancel removes the notification once the user taps it.
        notify.flags |= Notification.FLAG_AUTO_CANCEL;
        // The id comes from the thread's database id, so thread 7 always posts under id 7 and
        // replaces its previous message notification; ids above the int range keep only their low
        // 32 bits.
        notificationManager.notify(thread.getId().intValue(), notify);
    }

    /**
     * Task notifications use the same channel as the given chat, so tasks and messages for one
     * chat share settings.
     */
    public static void notifyUserNewTask(Context context, boolean fromServer, String chatId, DoctorTask task) {
        // определяем какая иконка и текст из ресурса
        int drawableRes = task.getIconResourceID();
        String task_msg = task.getTaskDescription();

        String channelId = "com.ralvivo.kidneystone.util.channel_alert_manager_" + chatId;
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(context.NOTIFICATION_SERVICE);

        // Для Oreo и выше надо создать канал нотификации
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = "Kidney Notification Channel ("+chatId+")";
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setLightColor(Color.GREEN);
            channel.setShowBadge(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.enableVibration(true);
            channel.enableLights(true);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        // по нажатию будет запущена главная активность
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context,	0, notificationIntent,	0);

        NotificationCompat.Builder builder;
        Notification notify;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(context, channelId);
        }
        else builder = new NotificationCompat.Builder(context);

        builder.setVibrate(new long[] {50, 100, 50});

        // Tasks arriving from the server show a fixed "just added" text in place of the task's own
        // description, both in the collapsed and expanded views.
        if (fromServer) task_msg = context.getResources().getString(R.string.task_just_add);

        builder
                .setContentTitle(task.getTaskName())
                .setContentText(task_msg)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), drawableRes))
                .setSmallIcon(R.drawable.ic_kidney_small)
                .setContentIntent(pendingIntent)
                .setGroup(""+drawableRes)
                .setTicker(task.getTaskName());

        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        bigStyle.bigText(task_msg);
        builder.setStyle(bigStyle);
        builder.setPriority(Notification.PRIORITY_HIGH);
        if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
            notify = builder.getNotification();
        }
        else
            notify = builder.build();

        notify.flags |= Notification.FLAG_AUTO_CANCEL;
        // Post-increment gives each task its own id (1, 2, 3 and so on), so earlier task
        // notifications stay visible.
        notificationManager.notify(notify_id++, notify);
    }
}
