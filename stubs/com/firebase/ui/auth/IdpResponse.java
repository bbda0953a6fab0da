// Stand-in for FirebaseUI Auth's IdpResponse (the sign-in screen of a sign-in service, not served
// here): the answer of the sign-in screen.
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {
    private IdpResponse() {
    }

    /** null when the screen gave no answer (a null Intent). */
    public static IdpResponse fromResultIntent(Intent data) {
        return data == null ? null : new IdpResponse();
    }
}
