/*
 * Handles a push broadcast. It first makes sure the chat SDK is initialized, then reads the thread
 * id and message body from the intent extras. It looks for a private thread with a matching entity
 * id and passes that thread and the body to ResponceReceiver.notifyUserNewMessage. Nothing is
 * notified when the extras, the SDK state or the thread id are missing, or when no private thread
 * matches.
 */
package com.ralvivo.kidneystone;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

import co.chatsdk.core.interfaces.ThreadType;
import co.chatsdk.core.session.ChatSDK;

import com.ralvivo.kidneystone.util.ChatUtils;
import com.ralvivo.kidneystone.util.ResponceReceiver;

import java.util.List;

public class MyBroadcastReceiver extends WakefulBroadcastReceiver {
    @SuppressLint("LogNotTimber")
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v("KIDNEY_STONE", "MyBroadcastReceiver: onReceive ");
        Bundle extras = intent.getExtras();

        // The receiver may run in a fresh process with the SDK not yet set up, so it is
        // initialized here from the broadcast's context.
        if (ChatSDK.a() == null) {
            Log.v("KIDNEY_STONE", "MyBroadcastReceiver: onReceive init");
            ChatUtils.initChatSDK(context);
        }

        // ChatSDK.a() is tested again because the initialization above may have left it null, and
        // that case falls through to the failure log.
        if (extras != null && ChatSDK.config() != null && ChatSDK.a() != null) {

            String tid = extras.getString("chat_sdk_thread_entity_id");
            String uid = extras.getString("chat_sdk_user_entity_id");
            String title = extras.getString("chat_sdk_push_title");
            String body = extras.getString("chat_sdk_push_body");

            Log.v("KIDNEY_STONE", "MyBroadcastReceiver: onReceive process " + tid);

            // Without a thread id there is nothing to match against.
            if (tid == null)
                return;
            List<co.chatsdk.core.dao.Thread> threads = ChatSDK.thread().getThreads(ThreadType.Private);
            for (co.chatsdk.core.dao.Thread thread : threads) {
                // The id match ignores case, and the break means only the first matching thread is
                // notified.
                if (tid.equalsIgnoreCase(thread.getEntityID())) {
                    ResponceReceiver.notifyUserNewMessage(context, thread, body);
                    break;
                }
            }
        } else {
            Log.v("KIDNEY_STONE", "MyBroadcastReceiver: onReceive failed");
        }
    }
}
