/*
 * Tests purchases of patient codes and chat days through Billing against two store clients.
 * BillingClient builds its client through a static factory: unpaid by default, PaidClient after
 * install, and unpaid again after reset in teardown. PaidClient answers at once and records in
 * static lists what it was asked for and what it consumed, and it returns whatever purchases the
 * found list holds; setup clears all three lists. The tests compare those lists and the doctor's
 * code count, which starts at 1.
 */
package com.ralvivo.kidneystone.util;

import android.app.Activity;

import co.chatsdk.core.session.ChatSDK;
import co.chatsdk.firebase.FirebasePaths;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.ralvivo.kidneystone.MainActivity;
import com.ralvivo.kidneystone.TestHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** In-app purchases of patient codes and chat days, against an unpaid store and a paid one. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private Activity activity;
    /**
     * The SKU and token strings that purchase listeners receive, in call order.
     */
    private final List<String> done = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestHost.boot();
        TestHost.chatUser("doctor@mail.example", MainActivity.ROLE_DOCTOR);
        // One purchased code to start; the tests check how purchases change this count.
        ChatSDK.currentUser().setMetaValue(MainActivity.META_KEY_DOCTOR_LICENSES, "1");
        ChatSDK.core().pushUser().blockingAwait();
        activity = TestHost.buildActivity(Activity.class).setup().get();
        PaidClient.asked.clear();
        PaidClient.consumed.clear();
        PaidClient.found.clear();
    }

    @After
    public void tearDown() throws Exception {
        TestHost.closeScreens();
        PaidClient.reset();
    }

    @Test
    public void unpaidStoreChangesNothingUntilPaid() {
        // With the unpaid store no price is known, and purchases never reach their listener, store
        // a token or change the count.
        Billing billing = new Billing(activity);
        assertNull(billing.getPriceString(Billing.SKU_1_PATIENT));

        billing.purchase(Billing.SKU_5, 1, (sku, token) -> done.add(sku));
        billing.purchase1Day((sku, token) -> done.add(sku));
        assertTrue(done.isEmpty());
        assertTrue(billing.mPurchaseTokens.isEmpty());
        assertEquals(1, ChatUtils.getDocCodesPurchased());

        // once the store answers, a purchase asked while disconnected connects and goes through
        PaidClient.install();
        // The same Billing object, once the paid factory is installed, connects for this purchase
        // and completes it.
        billing.purchase(Billing.SKU_1, 0, (sku, token) -> done.add(sku + " " + token));
        assertEquals(Collections.singletonList(Billing.SKU_1_PATIENT), PaidClient.asked);
        assertEquals(Collections.singletonList("sku_1_patient token-sku_1_patient"), done);
    }

    @Test
    public void paidPurchasesAskCountAndStockSkuAndReachListener() {
        PaidClient.install();
        Billing billing = new Billing(activity);
        // The store lists 149,00 ₽, and the price string comes back as 149 ₽.
        assertEquals("149 ₽", billing.getPriceString(Billing.SKU_1_PATIENT));

        // The second argument picks the SKU: 0 asks for the plain single-code SKU, while 1 with
        // five codes and 7 with ten ask for the stock variants.
        billing.purchase(Billing.SKU_1, 0, (sku, token) -> done.add(sku + " " + token));
        billing.purchase(Billing.SKU_5, 1, (sku, token) -> done.add(sku + " " + token));
        billing.purchase(Billing.SKU_10, 7, (sku, token) -> done.add(sku + " " + token));
        billing.purchase1Day((sku, token) -> done.add(sku + " " + token));

        List<String> skus = Arrays.asList(Billing.SKU_1_PATIENT, Billing.SKU_5_PATIENT_10_STOCK,
                Billing.SKU_10_PATIENT_20_STOCK, Billing.SKU_DOCTOR_CHAT);
        assertEquals(skus, PaidClient.asked);
        List<String> tokens = new ArrayList<>();
        for (String sku : skus)
            tokens.add("token-" + sku);
        // Each purchase token is consumed, in the order bought.
        assertEquals(tokens, PaidClient.consumed);
        assertEquals(Arrays.asList("sku_1_patient token-sku_1_patient", "sku_5_patient_10_stock token-sku_5_patient_10_stock",
                "sku_10_patient_20_stock token-sku_10_patient_20_stock", "sku_doctor_chat token-sku_doctor_chat"), done);
        // the codes are credited by the screen's listener, not twice by Billing
        assertEquals(1, ChatUtils.getDocCodesPurchased());
    }

    @Test
    public void purchaseFoundAtConnectionIsConsumedAndCredited() {
        // A purchase the store reports as already owned when it connects.
        PaidClient.found.add(new Purchase(Billing.SKU_5_PATIENTS, "order-1", "token-old"));
        PaidClient.install();

        // Building Billing alone connects, queries owned purchases, consumes the token and credits
        // five codes: 1 + 5 = 6.
        new Billing(activity);

        assertEquals(Collections.singletonList("token-old"), PaidClient.consumed);
        assertEquals(6, ChatUtils.getDocCodesPurchased());
        DataSnapshot[] purchases = new DataSnapshot[1];
        // The snapshot is read right after the listener is registered, so the test relies on that
        // listener having already run; the purchase is stored with its token and a count of 5.
        FirebasePaths.userRef(ChatSDK.currentUserID()).child("purchases").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                purchases[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        DataSnapshot recorded = purchases[0].getChildren().iterator().next();
        assertEquals("token-old", recorded.child("token").getValue());
        assertEquals(5L, recorded.child("count").getValue());
    }

    /** A store that is reachable and answers every purchase as paid; test code only. */
    public static class PaidClient extends BillingClient {
        /**
         * Public so other tests can read which SKUs were asked for; these lists are static and
         * live across tests.
         */
        public static final List<String> asked = new ArrayList<>();
        static final List<String> consumed = new ArrayList<>();
        static final List<Purchase> found = new ArrayList<>();
        /** The stand-in's own unpaid client maker. */
        static final Function<Builder, BillingClient> UNPAID = factory;

        PaidClient(Builder builder) {
            super(builder);
        }

        public static void install() {
            // Replaces the static factory, so clients built afterwards are paid.
            factory = PaidClient::new;
        }

        public static void reset() {
            // Restores the factory captured when the class was loaded.
            factory = UNPAID;
        }

        @Override
        public void startConnection(BillingClientStateListener stateListener) {
            // Reports a finished OK setup at once.
            stateListener.onBillingSetupFinished(BillingResponse.OK);
        }

        @Override
        public int launchBillingFlow(Activity activity, BillingFlowParams params) {
            // Records the SKU, then reports an OK purchase right away; the order number is the
            // count of SKUs asked for so far, and the token is "token-" plus the SKU.
            asked.add(params.getSku());
            listener.onPurchasesUpdated(BillingResponse.OK, Collections.singletonList(
                    new Purchase(params.getSku(), "order-" + asked.size(), "token-" + params.getSku())));
            return BillingResponse.OK;
        }

        @Override
        public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
            // Always answers with the same one SKU and price, whatever was asked.
            responseListener.onSkuDetailsResponse(BillingResponse.OK,
                    Collections.singletonList(new SkuDetails(Billing.SKU_1_PATIENT, "149,00 ₽")));
        }

        @Override
        public Purchase.PurchasesResult queryPurchases(String skuType) {
            // Returns a copy of found, so later changes to that list do not alter a result already
            // given.
            return new Purchase.PurchasesResult(BillingResponse.OK, new ArrayList<>(found));
        }

        @Override
        public void consumeAsync(String purchaseToken, ConsumeResponseListener responseListener) {
            // Records the token and reports the consume as OK.
            consumed.add(purchaseToken);
            responseListener.onConsumeResponse(BillingResponse.OK, purchaseToken);
        }
    }
}
