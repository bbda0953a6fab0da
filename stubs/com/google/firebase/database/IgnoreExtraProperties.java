// Stand-in for Firebase Realtime Database's @IgnoreExtraProperties (the SDK is not served here).
package com.google.firebase.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Stored keys the class does not declare are skipped when reading (the stand-in's mapper always skips them). */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IgnoreExtraProperties {
}
