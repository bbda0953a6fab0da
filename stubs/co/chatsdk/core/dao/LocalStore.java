// Stand-in for Chat SDK's local database (the Chat SDK is not served here): ChatSDK.db().
package co.chatsdk.core.dao;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The signed-in user's local copy of the server: one User and Thread object per entity id (so
 * equal entities are the same object), the current user with their threads and contacts, and the
 * database listeners that keep them up to date. Safe to use from any thread.
 */
public class LocalStore {
    private final AtomicLong ids = new AtomicLong();
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, Thread> threads = new ConcurrentHashMap<>();
    private final List<Thread> myThreads = new CopyOnWriteArrayList<>();
    private final List<User> contacts = new CopyOnWriteArrayList<>();
    private final Map<String, Runnable> listeners = new ConcurrentHashMap<>();
    private volatile User currentUser;

    /** A new local id. */
    public Long nextId() {
        return ids.incrementAndGet();
    }

    /** The user with this entity id, made empty if not known yet. */
    public User user(String entityID) {
        return users.computeIfAbsent(entityID, id -> new User(nextId(), id));
    }

    /** The thread with this entity id, made empty if not known yet. */
    public Thread thread(String entityID) {
        return threads.computeIfAbsent(entityID, id -> new Thread(nextId(), id));
    }

    /** null when no thread with this id has been loaded. */
    public Thread fetchThreadWithEntityID(String entityID) {
        Thread thread = threads.get(entityID);
        return thread != null && thread.isLoaded() ? thread : null;
    }

    /** null when no user with this id is known. */
    public User fetchUserWithEntityID(String entityID) {
        return users.get(entityID);
    }

    public User currentUser() {
        return currentUser;
    }

    public void setCurrentUser(User user) {
        currentUser = user;
    }

    /** The current user's threads. */
    public List<Thread> threads() {
        return new ArrayList<>(myThreads);
    }

    /** false when the thread is listed already. */
    public synchronized boolean addThread(Thread thread) {
        if (myThreads.contains(thread))
            return false;
        myThreads.add(thread);
        return true;
    }

    public void removeThread(Thread thread) {
        myThreads.remove(thread);
    }

    /** The current user's contacts. */
    public List<User> contacts() {
        return new ArrayList<>(contacts);
    }

    public synchronized void setContacts(List<User> list) {
        contacts.retainAll(list);
        for (User user : list)
            if (!contacts.contains(user))
                contacts.add(user);
    }

    /** Adds a value listener at ref unless one was added there already; clear() removes it. */
    public void listen(DatabaseReference ref, ValueEventListener listener) {
        if (listeners.putIfAbsent(ref.toString(), () -> ref.removeEventListener(listener)) == null)
            ref.addValueEventListener(listener);
    }

    public void unlisten(DatabaseReference ref) {
        Runnable remove = listeners.remove(ref.toString());
        if (remove != null)
            remove.run();
    }

    /** Forgets everything local and stops listening (sign-out, or another user signing in). */
    public synchronized void clear() {
        for (String path : new ArrayList<>(listeners.keySet())) {
            Runnable remove = listeners.remove(path);
            if (remove != null)
                remove.run();
        }
        currentUser = null;
        myThreads.clear();
        contacts.clear();
        threads.clear();
        users.clear();
    }

    /** The value as a String; null when absent. */
    public static String string(DataSnapshot snapshot) {
        Object value = snapshot.getValue();
        return value == null ? null : String.valueOf(value);
    }
}
