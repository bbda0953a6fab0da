/*
 * Checks the profile and schedule tabs of a signed-in doctor under Robolectric. Setup gives the
 * doctor a name, phone and location on the chat user, and a work phone and description as
 * metadata. open starts the app and switches the bottom navigation to a tab. The tests then read
 * views by id and compare them with server metadata under the user's path. Results for pickers
 * that the screen starts are delivered with TestHost.answer.
 */
package com.ralvivo.kidneystone.ui.profile;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import co.chatsdk.core.dao.User;
import co.chatsdk.core.session.ChatSDK;

import com.firebase.ui.auth.AuthUI;
import com.google.firebase.auth.FirebaseAuth;
import com.ralvivo.kidneystone.MainActivity;
import com.ralvivo.kidneystone.R;
import com.ralvivo.kidneystone.TestHost;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The profile and schedule tabs of a signed-in doctor. */
@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {
    /**
     * Chat user id; the meta helper builds server paths from it.
     */
    private String me;

    @Before
    public void setUp() throws Exception {
        TestHost.boot();
        me = TestHost.chatUser("doctor@mail.example", MainActivity.ROLE_DOCTOR);
        // Name, phone and location are set on the current chat user; the remaining fields are set
        // as metadata.
        User user = ChatSDK.currentUser();
        user.setName("Иван Петров");
        user.setPhoneNumber("+7 900 111");
        user.setLocation("Казань");
        TestHost.setMeta(MainActivity.META_KEY_GOOGLE_ACCOUNT, "doctor@gmail.example",
                MainActivity.META_KEY_WORK_PHONE, "+7 843 222", MainActivity.META_KEY_DESCRIPTION, "Уролог");
    }

    @After
    public void tearDown() throws Exception {
        TestHost.closeScreens();
    }

    @Test
    public void profileShowsAndEditsUser() {
        MainActivity main = open(R.id.navigation_profile);
        assertEquals("Иван Петров", text(main, R.id.name));
        assertEquals("+7 900 111", text(main, R.id.phone));
        assertEquals("+7 843 222", text(main, R.id.public_phone));
        assertEquals("doctor@mail.example", text(main, R.id.email));
        assertEquals("Казань", text(main, R.id.location));
        assertEquals("Уролог", text(main, R.id.description));

        // Tapping the name row opens the edit dialog, taken here as the latest dialog shown.
        main.findViewById(R.id.lyt_name).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.editFullName)).setText("Иван Сидоров");
        ((EditText) edit.findViewById(R.id.editPhoneNumber)).setText("");
        ((EditText) edit.findViewById(R.id.editWorkPhoneNumber)).setText("+7 843 333");
        // Saved with an empty phone field, the stored phone stays unchanged, while the name and
        // work phone take the new values.
        edit.findViewById(R.id.bt_save).performClick();
        // Waits until the new name reaches the server before checking the other fields, the screen
        // and the toast.
        TestHost.waitUntil(() -> "Иван Сидоров".equals(meta("name")));
        assertEquals("+7 900 111", meta("phone"));
        assertEquals("+7 843 333", meta(MainActivity.META_KEY_WORK_PHONE));
        assertEquals("Иван Сидоров", text(main, R.id.name));
        assertEquals(main.getString(R.string.profile_has_been_changed), ShadowToast.getTextOfLatestToast());

        // Tapping the email row starts an account picker; answering it with another account name
        // must update the stored account.
        main.findViewById(R.id.lyt_email).performClick();
        TestHost.answer(main, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "other@gmail.example"));
        TestHost.waitUntil(() -> "other@gmail.example".equals(meta(MainActivity.META_KEY_GOOGLE_ACCOUNT)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void avatarIsUploadedAndSignOutAsksForSignIn() throws Exception {
        MainActivity main = open(R.id.navigation_profile);
        // The bytes below are written to a temporary file, which is then given as the picked
        // picture.
        File picture = File.createTempFile("avatar", ".png");
        byte[] bytes = Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=");
        Files.write(picture.toPath(), bytes);
        main.findViewById(R.id.image).performClick();
        // The started picker must be a get-content request; its answer carries the file's URL.
        Intent picker = TestHost.answer(main, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // The avatar is stored under a file URL whose path lies three folders below the configured
        // storage directory, holding the same bytes as the picked file.
        TestHost.waitUntil(() -> meta("avatarURL") != null && meta("avatarURL").startsWith("file:"));
        File stored = new File(Uri.parse(meta("avatarURL")).getPath());
        assertEquals(new File(System.getProperty("kidneystone.storage.dir")).getCanonicalPath(),
                stored.getParentFile().getParentFile().getParentFile().getCanonicalPath());
        assertArrayEquals(bytes, Files.readAllBytes(stored.toPath()));

        // Signing out must clear both the Firebase user and the chat user, then ask for sign-in
        // again through the sign-in activity.
        main.findViewById(R.id.bt_signout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(ChatSDK.currentUser());
        assertEquals(AuthUI.ACTION_SIGN_IN, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void scheduleShowsUserEmail() {
        // The schedule tab shows the signed-in email after a fixed prefix.
        MainActivity main = open(R.id.navigation_schedule);
        assertEquals("Пользователь: doctor@mail.example", text(main, R.id.text_schedule));
    }

    /** Starts the app as the signed-in user and opens a tab of the bottom navigation. */
    private static MainActivity open(int tab) {
        MainActivity main = TestHost.startMain();
        // The clients list is looked up before switching; idling the main looper afterwards lets
        // the chosen tab appear.
        TestHost.contactsList(main);
        main.mBottomNavigationView.setSelectedItemId(tab);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private String meta(String key) {
        return (String) TestHost.serverValue("users/" + me + "/meta/" + key);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
