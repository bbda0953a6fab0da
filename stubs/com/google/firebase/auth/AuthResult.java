// Stand-in for Firebase Authentication's AuthResult (a sign-in service, not served here).
package com.google.firebase.auth;

/** The outcome of a successful sign-in. */
public interface AuthResult {
    FirebaseUser getUser();
}
