// Stand-in for Firebase Realtime Database's DataSnapshot (the SDK is not served here).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The value at a location at one moment; values handed out are copies. */
public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object node;

    DataSnapshot(DatabaseReference ref, Object node) {
        this.ref = ref;
        this.node = node;
    }

    @SuppressWarnings("unchecked")
    static Object nodeAt(Object node, String[] path) {
        for (String key : path) {
            if (!(node instanceof Map))
                return null;
            node = ((Map<String, Object>) node).get(key);
        }
        return node;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public boolean exists() {
        return node != null;
    }

    /** HashMap, ArrayList (keys 0..n-1), Long, Double, String, Boolean or null. */
    public Object getValue() {
        return ValueMapper.toPlain(node);
    }

    /** String, a number type, Boolean, Map or a class with public fields or setters. */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> type) {
        return (T) ValueMapper.convert(node, type);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(GenericTypeIndicator<T> indicator) {
        return (T) ValueMapper.convert(node, indicator.type());
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(ref.child(path), nodeAt(node, DatabaseReference.split(path)));
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public boolean hasChildren() {
        return node instanceof Map;
    }

    public long getChildrenCount() {
        return node instanceof Map ? ((Map<?, ?>) node).size() : 0;
    }

    /** In key order. */
    @SuppressWarnings("unchecked")
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet())
                children.add(new DataSnapshot(ref.child(e.getKey()), e.getValue()));
        }
        return children;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + getValue() + " }";
    }
}
