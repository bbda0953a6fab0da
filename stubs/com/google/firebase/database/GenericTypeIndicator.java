// Stand-in for Firebase Realtime Database's GenericTypeIndicator (the SDK is not served here).
package com.google.firebase.database;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/** Subclass anonymously (new GenericTypeIndicator<Map<String, Foo>>() {}) to read a generic type. */
public abstract class GenericTypeIndicator<T> {
    /** The T of the anonymous subclass. */
    Type type() {
        Type sup = getClass().getGenericSuperclass();
        if (!(sup instanceof ParameterizedType))
            throw new DatabaseException("GenericTypeIndicator needs a type argument");
        return ((ParameterizedType) sup).getActualTypeArguments()[0];
    }
}
