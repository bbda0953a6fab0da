package com.ralvivo.kidneystone;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertNotNull;

/**
 * Starts the app as a new user would: the host registers the phone's calendar for the user's
 * Google account, the server holds the admin and the questionnaires, then MainActivity starts,
 * the sign-in screen and the account chooser answer, and the screen that follows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @After
    public void tearDown() throws Exception {
        TestHost.closeScreens();
    }

    @Test
    public void start() throws Exception {
        TestHost.boot();
        TestHost.addCalendar("new.user@gmail.example");
        TestHost.fillServer();

        Activity main = TestHost.buildActivity(MainActivity.class).setup().get();
        TestHost.signIn("new.user@mail.example");
        Intent signInScreen = TestHost.answer(main, Activity.RESULT_OK, null);
        System.out.println("Answered the sign-in screen: " + signInScreen.getAction());
        TestHost.answer(main, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "new.user@gmail.example"));
        TestHost.waitUntil(() -> ShadowDialog.getLatestDialog() != null);

        Dialog shown = ShadowDialog.getLatestDialog();
        assertNotNull(shown);
        System.out.println("The screen shows:");
        print(shown.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
