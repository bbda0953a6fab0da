// Stand-in for Firebase Authentication (a sign-in service, not served here): email accounts kept in
// the process. The first sign-in with an email creates its account, as the sign-in screen's sign-up
// would. Tasks returned are already complete.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/** Signs users in and keeps the current one. */
public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final Map<String, FirebaseUser> users = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** null when signed out. */
    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    /** A known email needs its password; an unknown one becomes a new account (name: the part before '@'). */
    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (email == null || email.trim().isEmpty() || password == null || password.isEmpty())
            return Tasks.forException(new IllegalArgumentException("Given String is empty or null"));
        String key = email.trim().toLowerCase(Locale.ROOT);
        FirebaseUser user = users.get(key);
        if (user == null) {
            String given = email.trim();
            int at = given.indexOf('@');
            user = new FirebaseUser(UUID.randomUUID().toString().replace("-", "").substring(0, 28),
                    at > 0 ? given.substring(0, at) : given, given);
            users.put(key, user);
            passwords.put(key, password);
        } else if (!passwords.get(key).equals(password)) {
            return Tasks.forException(new Exception("The password is invalid or the user does not have a password."));
        }
        currentUser = user;
        FirebaseUser signedIn = user;
        return Tasks.forResult(() -> signedIn);
    }
}
