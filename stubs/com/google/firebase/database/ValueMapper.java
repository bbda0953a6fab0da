// Part of the Firebase Realtime Database stand-in (the SDK is not served here): converts the app's
// values into the stored tree and the tree back into plain values or the app's classes.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The tree holds String, Long, Double, Boolean and TreeMap nodes that are never changed once built
 * (writes copy the maps on their path), so snapshots can share them. Empty maps are not stored.
 */
final class ValueMapper {
    /** Key order: array indexes first, by number, then the other keys as strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        boolean ia = isIndex(a), ib = isIndex(b);
        if (ia && ib)
            return Long.compare(Long.parseLong(a), Long.parseLong(b));
        if (ia != ib)
            return ia ? -1 : 1;
        return a.compareTo(b);
    };

    private ValueMapper() {
    }

    private static boolean isIndex(String key) {
        // Firebase sorts keys that parse as 32-bit integers before other keys. Here any key of up
        // to ten digits without a leading zero counts as an index. So "9999999999", which is above
        // the int range, sorts among the indexes here but among the string keys in Firebase.
        return key.matches("0|[1-9][0-9]{0,9}");
    }

    /** A written value as a tree node; null for null and for empty maps and lists. */
    @SuppressWarnings("unchecked")
    static Object toTree(Object value, int depth) {
        if (depth > 500)
            throw new DatabaseException("Exceeded maximum depth: does the written object refer to itself?");
        if (value == null || value instanceof String || value instanceof Boolean)
            return value;
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte)
            return ((Number) value).longValue();
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9e18 ? (Object) (long) d : (Object) d;
        }
        if (value instanceof Enum)
            return ((Enum<?>) value).name();
        Map<String, Object> in = new HashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
                in.put(String.valueOf(e.getKey()), e.getValue());
        } else if (value instanceof List) {
            List<Object> list = (List<Object>) value;
            for (int i = 0; i < list.size(); i++)
                in.put(String.valueOf(i), list.get(i));
        } else {
            in = beanToMap(value);
        }
        TreeMap<String, Object> out = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<String, Object> e : in.entrySet()) {
            Object child = toTree(e.getValue(), depth + 1);
            if (child != null)
                out.put(e.getKey(), child);
        }
        return out.isEmpty() ? null : out;
    }

    /** A bean's public fields and getters (getX, isX), minus those marked @Exclude. */
    private static Map<String, Object> beanToMap(Object bean) {
        Map<String, Object> map = new HashMap<>();
        try {
            for (Field f : bean.getClass().getFields()) {
                int mod = f.getModifiers();
                if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod) && !f.isAnnotationPresent(Exclude.class))
                    map.put(f.getName(), f.get(bean));
            }
            for (Method m : bean.getClass().getMethods()) {
                String name = m.getName();
                String prop = null;
                if (name.startsWith("get") && name.length() > 3)
                    prop = name.substring(3);
                else if (name.startsWith("is") && name.length() > 2 && m.getReturnType() == boolean.class)
                    prop = name.substring(2);
                if (prop == null || m.getParameterCount() != 0 || m.getReturnType() == void.class
                        || Modifier.isStatic(m.getModifiers()) || m.getDeclaringClass() == Object.class
                        || m.isAnnotationPresent(Exclude.class))
                    continue;
                map.put(Character.toLowerCase(prop.charAt(0)) + prop.substring(1), m.invoke(bean));
            }
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Cannot write " + bean.getClass().getName() + ": " + e);
        }
        return map;
    }

    /** A tree node as Firebase hands it out: HashMap, ArrayList (keys 0..n-1), Long, Double, String, Boolean. */
    @SuppressWarnings("unchecked")
    static Object toPlain(Object node) {
        if (!(node instanceof Map))
            return node;
        Map<String, Object> map = (Map<String, Object>) node;
        int i = 0;
        boolean list = true;
        for (String key : map.keySet()) {
            // Here a map becomes a list only when its keys run exactly 0, 1, 2 and so on in order.
            // The Firebase SDK also turns sparse integer keys into a list padded with nulls when
            // more than half the slots up to the largest key are filled. So {"0": a, "2": b} is
            // read as a HashMap here but as [a, null, b] in Firebase.
            if (!key.equals(String.valueOf(i++))) {
                list = false;
                break;
            }
        }
        if (list) {
            ArrayList<Object> out = new ArrayList<>();
            for (Object child : map.values())
                out.add(toPlain(child));
            return out;
        }
        HashMap<String, Object> out = new HashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet())
            out.put(e.getKey(), toPlain(e.getValue()));
        return out;
    }

    /** A tree node as the given type: plain values, maps, lists, enums or classes (public fields and setters). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object convert(Object node, Type type) {
        if (node == null)
            return null;
        if (type instanceof WildcardType)
            type = ((WildcardType) type).getUpperBounds()[0];
        Class<?> raw = type instanceof Class ? (Class<?>) type
                : type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType() : Object.class;
        if (raw == Object.class)
            return toPlain(node);
        if (raw == String.class && node instanceof String || (raw == Boolean.class || raw == boolean.class) && node instanceof Boolean)
            return node;
        if (node instanceof Number) {
            Number n = (Number) node;
            if (raw == Long.class || raw == long.class || raw == Number.class)
                return n.longValue();
            if (raw == Integer.class || raw == int.class)
                return n.intValue();
            if (raw == Double.class || raw == double.class)
                return n.doubleValue();
            if (raw == Float.class || raw == float.class)
                return n.floatValue();
            if (raw == Short.class || raw == short.class)
                return n.shortValue();
            if (raw == Byte.class || raw == byte.class)
                return n.byteValue();
        }
        if (raw.isEnum() && node instanceof String)
            return Enum.valueOf((Class<Enum>) raw, (String) node);
        if (!(node instanceof Map))
            throw new DatabaseException("Failed to convert value of type " + node.getClass().getName() + " to " + raw.getName());
        Map<String, Object> map = (Map<String, Object>) node;
        if (Map.class.isAssignableFrom(raw)) {
            Map<String, Object> out = raw.isAssignableFrom(HashMap.class) ? new HashMap<>() : (Map<String, Object>) newInstance(raw);
            for (Map.Entry<String, Object> e : map.entrySet())
                out.put(e.getKey(), convert(e.getValue(), typeArgument(type, 1)));
            return out;
        }
        if (Collection.class.isAssignableFrom(raw)) {
            Collection<Object> out = raw.isAssignableFrom(ArrayList.class) ? new ArrayList<>() : (Collection<Object>) newInstance(raw);
            for (Object child : map.values())
                out.add(convert(child, typeArgument(type, 0)));
            return out;
        }
        return toBean(map, raw);
    }

    private static Type typeArgument(Type type, int i) {
        return type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[i] : Object.class;
    }

    private static Object newInstance(Class<?> cls) {
        try {
            Constructor<?> c = cls.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Class " + cls.getName() + " needs a constructor without arguments");
        }
    }

    /** Each key goes to its setter (setKey) or else to its public field; other keys are skipped. */
    private static Object toBean(Map<String, Object> map, Class<?> cls) {
        Object bean = newInstance(cls);
        try {
            for (Map.Entry<String, Object> e : map.entrySet()) {
                String key = e.getKey();
                Method setter = setter(cls, "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1));
                if (setter != null) {
                    setter.invoke(bean, convert(e.getValue(), setter.getGenericParameterTypes()[0]));
                    continue;
                }
                Field f = field(cls, key);
                if (f != null)
                    f.set(bean, convert(e.getValue(), f.getGenericType()));
            }
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Cannot read " + cls.getName() + ": " + e);
        }
        return bean;
    }

    private static Method setter(Class<?> cls, String name) {
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == 1 && !Modifier.isStatic(m.getModifiers())
                    && !m.isAnnotationPresent(Exclude.class))
                return m;
        }
        return null;
    }

    private static Field field(Class<?> cls, String name) {
        try {
            Field f = cls.getField(name);
            int mod = f.getModifiers();
            return Modifier.isStatic(mod) || Modifier.isFinal(mod) || f.isAnnotationPresent(Exclude.class) ? null : f;
        } catch (NoSuchFieldException e) {
            return null;
        }
    }
}
