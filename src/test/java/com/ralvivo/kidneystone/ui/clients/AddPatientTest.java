/*
 * Drives the doctor's add-patient dialog under Robolectric and checks both what it shows and the
 * doctor's metadata on the server. Each test boots the host, signs in a doctor who holds one code,
 * and opens the dialog through the clients tab's add button. Views are read by id, and server
 * metadata is read under the doctor's user path. The first test follows a new code from creation,
 * through a patient's registration, back to the doctor's count; the second buys codes through the
 * paid store. Teardown puts back the unpaid store, because the store factory is static and shared
 * with other tests.
 */
package com.ralvivo.kidneystone.ui.clients;

import android.app.Dialog;
import android.widget.TextView;

import co.chatsdk.core.interfaces.ThreadType;
import co.chatsdk.core.session.ChatSDK;

import com.ralvivo.kidneystone.MainActivity;
import com.ralvivo.kidneystone.R;
import com.ralvivo.kidneystone.TestHost;
import com.ralvivo.kidneystone.util.BillingTest.PaidClient;

import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The doctor's add-patient dialog: codes left, a new patient code, the referral code and buying codes. */
@RunWith(RobolectricTestRunner.class)
public class AddPatientTest {
    private String doctor;

    @Before
    public void setUp() throws Exception {
        TestHost.boot();
        // Chat user id of the doctor; every server path the meta helper reads is built from it.
        doctor = TestHost.chatUser("doctor@mail.example", MainActivity.ROLE_DOCTOR);
        // The doctor starts with one code, so a single registration uses them all up.
        TestHost.setMeta(MainActivity.META_KEY_GOOGLE_ACCOUNT, "doctor@gmail.example",
                MainActivity.META_KEY_DOCTOR_LICENSES, "1");
    }

    @After
    public void tearDown() throws Exception {
        TestHost.closeScreens();
        // The store factory is static, so it must go back to unpaid; otherwise later tests would
        // see purchases succeed.
        PaidClient.reset();
    }

    @Test
    public void newCodeRegistersPatientAndUsesUpCodes() throws Exception {
        Dialog dialog = openDialog();
        assertEquals("1", text(dialog, R.id.txtCodesLeft));
        dialog.findViewById(R.id.btn_new_code).performClick();
        String code = text(dialog, R.id.firstPinView);
        assertTrue(code, code.matches("\\d{6}"));
        // The shown code must match the one saved in the doctor's metadata, and its saved time
        // must be within a minute of now.
        assertEquals(code, meta(MainActivity.META_KEY_DOCTOR_CODE));
        long time = Long.parseLong(meta(MainActivity.META_KEY_DOCTOR_CODE_TIME));
        assertEquals(System.currentTimeMillis(), time, 60_000);

        dialog.findViewById(R.id.tbDoctor).performClick();
        String referral = text(dialog, R.id.secondPinView);
        assertTrue(referral, referral.matches("\\d{6}"));
        assertEquals(referral, meta(MainActivity.META_KEY_REFERER_CODE));

        // The store is unpaid in this test, so the tap changes neither the count on screen nor the
        // saved one: both stay 1.
        dialog.findViewById(R.id.btn_buy_1).performClick();
        assertEquals("1", text(dialog, R.id.txtCodesLeft));
        assertEquals("1", meta(MainActivity.META_KEY_DOCTOR_LICENSES));

        // A patient registers with the code; waiting for exactly one private thread shows that
        // registration finished before the doctor signs back in.
        TestHost.signOut();
        TestHost.signIn("patient@mail.example");
        TestHost.startMain();
        TestHost.register(code, false);
        TestHost.waitUntil(() -> ChatSDK.thread().getThreads(ThreadType.Private).size() == 1);
        TestHost.signOut();

        TestHost.signIn("doctor@mail.example");
        dialog = openDialog();
        // With one used of one bought, codes left shows 1 - 1 = 0, so asking for a new code leaves
        // dashes in a disabled view.
        assertEquals("1", meta(MainActivity.META_KEY_DOCTOR_LICENSES_USED));
        assertEquals("0", text(dialog, R.id.txtCodesLeft));
        dialog.findViewById(R.id.btn_new_code).performClick();
        assertEquals("------", text(dialog, R.id.firstPinView));
        assertFalse(dialog.findViewById(R.id.firstPinView).isEnabled());
    }

    @Test
    public void paidStoreAddsBoughtCodes() {
        PaidClient.asked.clear();
        PaidClient.install();
        Dialog dialog = openDialog();
        dialog.findViewById(R.id.btn_buy_5).performClick();
        // With the paid store, buying five gives 1 + 5 = 6, both on screen and in metadata, and
        // exactly one purchase is stored with count 5 and the store's token.
        assertEquals(Collections.singletonList("sku_5_patient"), PaidClient.asked);
        assertEquals("6", text(dialog, R.id.txtCodesLeft));
        assertEquals("6", meta(MainActivity.META_KEY_DOCTOR_LICENSES));
        Map<?, ?> purchases = (Map<?, ?>) TestHost.serverValue("users/" + doctor + "/purchases");
        assertEquals(1, purchases.size());
        Map<?, ?> purchase = (Map<?, ?>) purchases.values().iterator().next();
        assertEquals(5L, purchase.get("count"));
        assertEquals("token-sku_5_patient", purchase.get("token"));
    }

    /** Starts the app as the signed-in doctor and taps the add button on the clients tab. */
    private static Dialog openDialog() {
        MainActivity main = TestHost.startMain();
        TestHost.contactsList(main).fbAddClientButton.performClick();
        return ShadowDialog.getLatestDialog();
    }

    private String meta(String key) {
        return (String) TestHost.serverValue("users/" + doctor + "/meta/" + key);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
