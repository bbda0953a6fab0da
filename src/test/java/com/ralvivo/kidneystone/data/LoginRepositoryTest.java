/*
 * Checks LoginRepository against the sign-in service. An account is created through TestHost,
 * signed out, then logged in through the repository. The Success result must carry the account's
 * uid and a display name taken from the email's part before "@", e.g. "anna.petrova". Failed
 * logins return Error and leave the kept user untouched, and logout signs the service out.
 */
package com.ralvivo.kidneystone.data;

import com.google.firebase.auth.FirebaseAuth;
import com.ralvivo.kidneystone.TestHost;
import com.ralvivo.kidneystone.data.model.LoggedInUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Login and logout through LoginRepository and its LoginDataSource. */
@RunWith(RobolectricTestRunner.class)
public class LoginRepositoryTest {

    @Test
    public void loginKeepsUserUntilLogout() throws Exception {
        TestHost.boot();
        // The first sign-in creates the account; the uid is noted, then it signs out so the
        // repository must sign in itself.
        TestHost.signIn("anna.petrova@mail.example");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        FirebaseAuth.getInstance().signOut();
        LoginRepository repository = LoginRepository.getInstance(new LoginDataSource());

        Result<LoggedInUser> result = repository.login("anna.petrova@mail.example", TestHost.PASSWORD);
        assertTrue(result instanceof Result.Success);
        LoggedInUser user = ((Result.Success<LoggedInUser>) result).getData();
        assertEquals(uid, user.getUserId());
        assertEquals("anna.petrova", user.getDisplayName());
        assertTrue(repository.isLoggedIn());

        assertTrue(repository.login("anna.petrova@mail.example", "wrong") instanceof Result.Error);
        assertTrue(repository.login("", "") instanceof Result.Error);
        // Neither failed login replaced the user object kept from the successful one.
        assertSame(user, repository.user);

        repository.logout();
        assertFalse(repository.isLoggedIn());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }
}
