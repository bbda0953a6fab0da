package com.ralvivo.kidneystone.data;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.ralvivo.kidneystone.data.model.LoggedInUser;

import java.io.IOException;

import timber.log.Timber;

/**
 * Class that handles authentication w/ login credentials and retrieves user information.
 */
public class LoginDataSource {

    /**
     * Signs in through FirebaseAuth; the sign-in task must be complete when it returns. A failed
     * or unfinished sign-in gives Result.Error.
     */
    public Result<LoggedInUser> login(String username, String password) {
        try {
            Task<AuthResult> task = FirebaseAuth.getInstance().signInWithEmailAndPassword(username, password);
            if (task.isSuccessful()) {
                FirebaseUser user = task.getResult().getUser();
                return new Result.Success<LoggedInUser>(new LoggedInUser(user.getUid(), user.getDisplayName()));
            }
            Exception e = task.getException();
            return new Result.Error(e != null ? e : new IOException("Sign-in not finished"));
        } catch (Exception e) {
            Timber.e(e);
            return new Result.Error(new IOException("Error logging in", e));
        }
    }

    public void logout() {
        FirebaseAuth.getInstance().signOut();
    }
}
