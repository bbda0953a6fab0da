// Stand-in for Chat SDK's Firebase thread and contact-message handlers (the Chat SDK is not served here).
package co.chatsdk.firebase;

import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import co.chatsdk.core.dao.LocalStore;
import co.chatsdk.core.dao.Thread;
import co.chatsdk.core.dao.User;
import co.chatsdk.core.events.EventType;
import co.chatsdk.core.events.NetworkEvent;
import co.chatsdk.core.interfaces.ThreadType;
import co.chatsdk.core.session.ChatSDK;

import io.reactivex.Completable;
import io.reactivex.Single;

import timber.log.Timber;

/**
 * Threads of the current user (listed under users/&lt;uid&gt;/threads/&lt;tid&gt;, kept under
 * threads/&lt;tid&gt;) and their messages. Messages are written at once, whatever the caller does
 * with the returned Completable.
 */
public class FirebaseThreadHandler {

    /** The current user's loaded threads of the given ThreadType, as an ArrayList. */
    public List<Thread> getThreads(int type) {
        List<Thread> list = new ArrayList<>();
        for (Thread thread : ChatSDK.db().threads())
            if (thread.isLoaded() && thread.typeIs(type))
                list.add(thread);
        return list;
    }

    /**
     * A thread of the current user with the given users, listed for each of them. Two members make
     * a private 1-to-1 thread, and an existing one between them is given instead of a new one.
     */
    public Single<Thread> createThread(String name, User... users) {
        return Single.create(emitter -> {
            String me = ChatSDK.currentUserID();
            if (me == null) {
                emitter.onError(new IllegalStateException("No chat user is signed in"));
                return;
            }
            Set<String> ids = new LinkedHashSet<>();
            ids.add(me);
            for (User user : users)
                ids.add(user.getEntityID());
            if (ids.size() == 2) {
                for (Thread thread : getThreads(ThreadType.Private1to1)) {
                    Set<String> members = new HashSet<>();
                    for (User user : thread.getUsers())
                        members.add(user.getEntityID());
                    if (members.equals(ids)) {
                        emitter.onSuccess(thread);
                        return;
                    }
                }
            }
            DatabaseReference ref = FirebasePaths.firebaseRef().child("threads").push();
            Map<String, Object> members = new HashMap<>();
            Map<String, Object> lists = new HashMap<>();
            for (String id : ids) {
                members.put(id, true);
                lists.put("/users/" + id + "/threads/" + ref.getKey(), true);
            }
            Map<String, Object> data = new HashMap<>();
            data.put("type", ids.size() == 2 ? ThreadType.Private1to1 : ThreadType.Private);
            data.put("creator", me);
            data.put("name", name == null ? "" : name);
            data.put("users", members);
            ref.setValue(data);
            FirebasePaths.firebaseRef().updateChildren(lists);
            Thread thread = ChatSDK.db().fetchThreadWithEntityID(ref.getKey());
            if (thread == null)
                emitter.onError(new IllegalStateException("Thread " + ref.getKey() + " was not loaded"));
            else
                emitter.onSuccess(thread);
        });
    }

    public Completable sendMessageWithText(String text, Thread thread) {
        return send(thread, text, null);
    }

    /** A contact card: its text is the contact's name. */
    public Completable sendMessageWithContact(User contact, Thread thread) {
        return send(thread, contact.getName(), contact.getEntityID());
    }

    private Completable send(Thread thread, String text, String contactEntityID) {
        String me = ChatSDK.currentUserID();
        if (me == null)
            return Completable.error(new IllegalStateException("No chat user is signed in"));
        Map<String, Object> message = new HashMap<>();
        message.put("text", text == null ? "" : text);
        message.put("sender", me);
        message.put("date", System.currentTimeMillis());
        if (contactEntityID != null)
            message.put("contact", contactEntityID);
        Task<Void> task = FirebasePaths.threadRef(thread.getEntityID()).child("messages").push().setValue(message);
        return task.isSuccessful() ? Completable.complete() : Completable.error(task.getException());
    }

    /** Writes the thread's meta map to threads/&lt;tid&gt;/meta. */
    public Completable pushThreadMeta(Thread thread) {
        return Completable.create(emitter -> FirebasePaths.threadRef(thread.getEntityID()).child("meta")
                .updateChildren(thread.metaMap(), (error, ref) -> FirebaseCoreHandler.complete(emitter, error)));
    }

    /** Keeps the current user's thread list up to date: threads added are loaded, threads gone are dropped. */
    static void listenThreads(User me) {
        LocalStore store = ChatSDK.db();
        store.listen(FirebasePaths.userRef(me.getEntityID()).child("threads"), FirebaseCoreHandler.listener(snapshot -> {
            Set<String> ids = new HashSet<>();
            for (DataSnapshot child : snapshot.getChildren())
                ids.add(child.getKey());
            for (Thread thread : store.threads()) {
                if (!ids.contains(thread.getEntityID())) {
                    store.removeThread(thread);
                    store.unlisten(FirebasePaths.threadRef(thread.getEntityID()));
                    if (thread.unload())
                        FirebaseEventHandler.emit(new NetworkEvent(EventType.ThreadRemoved, thread, null, null));
                }
            }
            for (String id : ids) {
                Thread thread = store.thread(id);
                if (store.addThread(thread))
                    listenThread(thread, store);
            }
        }, Timber::e));
    }

    private static void listenThread(Thread thread, LocalStore store) {
        store.listen(FirebasePaths.threadRef(thread.getEntityID()), FirebaseCoreHandler.listener(snapshot -> {
            List<NetworkEvent> events = thread.updateFrom(snapshot, store);
            for (User user : thread.getUsers())
                FirebaseCoreHandler.listenUser(user.getEntityID());
            for (NetworkEvent event : events)
                FirebaseEventHandler.emit(event);
        }, Timber::e));
    }
}
