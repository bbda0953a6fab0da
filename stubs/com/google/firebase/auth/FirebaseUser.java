// Stand-in for Firebase Authentication's FirebaseUser (a sign-in service, not served here).
package com.google.firebase.auth;

import android.net.Uri;

/** An email account of the FirebaseAuth stand-in. */
public class FirebaseUser {
    private final String uid;
    private final String displayName;
    private final String email;

    FirebaseUser(String uid, String displayName, String email) {
        this.uid = uid;
        this.displayName = displayName;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    /** Email accounts carry no photo here. */
    public Uri getPhotoUrl() {
        return null;
    }

    /** Email accounts carry no phone number here. */
    public String getPhoneNumber() {
        return null;
    }
}
