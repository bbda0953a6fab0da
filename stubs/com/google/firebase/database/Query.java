// Stand-in for Firebase Realtime Database's Query (the SDK is not served here); see FirebaseDatabase
// for threading.
package com.google.firebase.database;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/** A location, optionally narrowed to the children whose child orderKey equals equalValue. */
public class Query {
    final FirebaseDatabase db;
    final String[] path;
    private final String orderKey;
    private final String equalValue;

    Query(FirebaseDatabase db, String[] path, String orderKey, String equalValue) {
        this.db = db;
        this.path = path;
        this.orderKey = orderKey;
        this.equalValue = equalValue;
    }

    /** Fires at once with the current value, then on every later change of it. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.listen(this, listener, true);
        return listener;
    }

    /** Fires once, at once, with the current value. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.listen(this, listener, false);
    }

    public void removeEventListener(ValueEventListener listener) {
        db.unlisten(this, listener);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(db, path);
    }

    /** Everything is in memory already: nothing to do. */
    public void keepSynced(boolean keepSynced) {
    }

    /** Children stay in key order here; only equalTo narrows them. */
    public Query orderByChild(String key) {
        return new Query(db, path, key, equalValue);
    }

    public Query equalTo(String value) {
        return new Query(db, path, orderKey, value);
    }

    boolean sameAs(Query other) {
        return Arrays.equals(path, other.path) && Objects.equals(orderKey, other.orderKey)
                && Objects.equals(equalValue, other.equalValue);
    }

    /** The node this query shows in the given tree. */
    @SuppressWarnings("unchecked")
    Object select(Object root) {
        Object node = DataSnapshot.nodeAt(root, path);
        if (orderKey == null || equalValue == null || !(node instanceof Map))
            return node;
        TreeMap<String, Object> out = new TreeMap<>(ValueMapper.KEY_ORDER);
        for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
            if (equalValue.equals(DataSnapshot.nodeAt(e.getValue(), DatabaseReference.split(orderKey))))
                out.put(e.getKey(), e.getValue());
        }
        return out.isEmpty() ? null : out;
    }
}
