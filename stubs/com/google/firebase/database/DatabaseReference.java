// Stand-in for Firebase Realtime Database's DatabaseReference (the SDK is not served here); see
// FirebaseDatabase for threading.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A location in the tree. Writes take effect at once; their Tasks are already complete. */
public class DatabaseReference extends Query {
    private static final String KEY_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static long lastKeyTime;
    private static long keySequence;

    public interface CompletionListener {
        /** error is null on success. */
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(FirebaseDatabase db, String[] path) {
        super(db, path, null, null);
    }

    static String[] split(String path) {
        List<String> parts = new ArrayList<>();
        for (String part : path.split("/"))
            if (!part.isEmpty())
                parts.add(part);
        return parts.toArray(new String[0]);
    }

    private String[] join(String relative) {
        List<String> parts = new ArrayList<>(Arrays.asList(path));
        Collections.addAll(parts, split(relative));
        return parts.toArray(new String[0]);
    }

    /** path may hold '/' (a leading one is ignored). */
    public DatabaseReference child(String path) {
        return new DatabaseReference(db, join(path));
    }

    /** A new child whose key is unique and sorts after every earlier push key. */
    public DatabaseReference push() {
        return child(newKey());
    }

    /** 8 characters of time, 4 of a per-millisecond counter, 8 random; the alphabet is in ASCII order. */
    private static synchronized String newKey() {
        long now = Math.max(System.currentTimeMillis(), lastKeyTime);
        keySequence = now == lastKeyTime ? keySequence + 1 : 0;
        lastKeyTime = now;
        return digits(now, 8) + digits(keySequence, 4) + digits(RANDOM.nextLong(), 8);
    }

    private static String digits(long value, int count) {
        char[] out = new char[count];
        for (int i = count - 1; i >= 0; i--) {
            out[i] = KEY_CHARS.charAt((int) (value & 63));
            value >>>= 6;
        }
        return new String(out);
    }

    /** null at the root. */
    public String getKey() {
        return path.length == 0 ? null : path[path.length - 1];
    }

    public DatabaseReference getParent() {
        return path.length == 0 ? null : new DatabaseReference(db, Arrays.copyOf(path, path.length - 1));
    }

    public DatabaseReference getRoot() {
        return db.getReference();
    }

    /** null removes the value. */
    public Task<Void> setValue(Object value) {
        setValue(value, null);
        return Tasks.forResult(null);
    }

    public void setValue(Object value, CompletionListener listener) {
        Map<String[], Object> changes = new LinkedHashMap<>();
        changes.put(path, ValueMapper.toTree(value, 0));
        write(changes, listener);
    }

    /** Keys may be paths ("/pools/p/q") below this location; a null value removes. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        updateChildren(update, null);
        return Tasks.forResult(null);
    }

    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        Map<String[], Object> changes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet())
            changes.put(join(e.getKey()), ValueMapper.toTree(e.getValue(), 0));
        write(changes, listener);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public void removeValue(CompletionListener listener) {
        setValue(null, listener);
    }

    /** The completion listener runs on the main thread, as Firebase runs it: at once when the write is made there. */
    private void write(Map<String[], Object> changes, CompletionListener listener) {
        db.write(changes);
        if (listener == null)
            return;
        if (Looper.myLooper() == Looper.getMainLooper())
            listener.onComplete(null, this);
        else
            new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(null, this));
    }

    /** The path from the root, e.g. "/threads/t1". */
    @Override
    public String toString() {
        return "/" + String.join("/", path);
    }
}
