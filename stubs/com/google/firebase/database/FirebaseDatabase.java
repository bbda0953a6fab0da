// Stand-in for Firebase Realtime Database (the SDK and its server are not served here): one
// in-memory JSON-like tree per process is the server.
//
// Threading: there is no network and no background thread. A value listener is called
// synchronously on the thread that adds it (with the current value) and then on the thread of each
// write that changes the value at its location (a change at, below or above its path), before the
// write returns; completion listeners follow on the main thread (at once when the write is made
// there, else posted to its looper), as Firebase calls them. Writes made by a listener are
// delivered at once (nested), and a listener is not called again for a value it already has.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/** Entry point: references into the process's tree. */
public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    /** The whole tree: null, a leaf or a TreeMap; nodes are never changed once stored. */
    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    private static final class Registration {
        final Query query;
        final ValueEventListener listener;
        Object last;
        boolean active = true;

        Registration(Query query, ValueEventListener listener) {
            this.query = query;
            this.listener = listener;
        }
    }

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new String[0]);
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    synchronized Object root() {
        return root;
    }

    /** Writes each value (already a tree node) at its path as one change, then tells the listeners. */
    void write(Map<String[], Object> changes) {
        synchronized (this) {
            Object r = root;
            for (Map.Entry<String[], Object> e : changes.entrySet())
                r = put(r, e.getKey(), 0, e.getValue());
            root = r;
        }
        dispatch();
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, String[] path, int i, Object value) {
        if (i == path.length)
            return value;
        TreeMap<String, Object> copy = new TreeMap<>(ValueMapper.KEY_ORDER);
        if (node instanceof Map)
            copy.putAll((Map<String, Object>) node);
        Object child = put(copy.get(path[i]), path, i + 1, value);
        if (child == null)
            copy.remove(path[i]);
        else
            copy.put(path[i], child);
        return copy.isEmpty() ? null : copy;
    }

    private void dispatch() {
        List<Registration> regs;
        synchronized (this) {
            regs = new ArrayList<>(registrations);
        }
        for (Registration reg : regs) {
            Object now;
            synchronized (this) {
                now = reg.query.select(root);
                if (!reg.active || Objects.equals(now, reg.last))
                    continue;
                reg.last = now;
            }
            reg.listener.onDataChange(new DataSnapshot(reg.query.getRef(), now));
        }
    }

    void listen(Query query, ValueEventListener listener, boolean keep) {
        Object now;
        synchronized (this) {
            now = query.select(root);
            if (keep) {
                Registration reg = new Registration(query, listener);
                reg.last = now;
                registrations.add(reg);
            }
        }
        listener.onDataChange(new DataSnapshot(query.getRef(), now));
    }

    synchronized void unlisten(Query query, ValueEventListener listener) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            Registration reg = registrations.get(i);
            if (reg.listener == listener && reg.query.sameAs(query)) {
                reg.active = false;
                registrations.remove(i);
            }
        }
    }
}
