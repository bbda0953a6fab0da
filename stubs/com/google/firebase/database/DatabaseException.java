// Stand-in for Firebase Realtime Database's DatabaseException (the SDK is not served here).
package com.google.firebase.database;

/** A database operation or a value conversion failed. */
public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }
}
