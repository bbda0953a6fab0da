/*
 * Wraps the Play Billing client for one activity: it connects on construction, loads prices,
 * consumes leftover purchases and starts purchase flows for in-app SKUs. A purchase requested
 * while disconnected is stored and replayed once setup succeeds. Every completed purchase is
 * consumed at once, and the consume callback decides what happens next: tokens recorded by
 * handlePurchase in this session go to the caller's PurchaseDoneListener, while any other token is
 * turned into a patient count and passed to ChatUtils.purchaseDocCodes. The SKU grid plus the
 * SKU_1/SKU_5/SKU_10 row indices let callers pick a product by numbers instead of names.
 */
package com.ralvivo.kidneystone.util;

import android.app.Activity;

import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import timber.log.Timber;

public class Billing implements PurchasesUpdatedListener {
    public static  boolean AD_REMOVED = false;

    public static final String SKU_DOCTOR_CHAT = "sku_doctor_chat";

    public static final String SKU_1_PATIENT = "sku_1_patient";
    public static final String SKU_1_PATIENT_10_STOCK = "sku_1_patient_10_stock";
    public static final String SKU_1_PATIENT_20_STOCK = "sku_1_patient_20_stock";

    public static final String SKU_5_PATIENTS = "sku_5_patient";
    public static final String SKU_5_PATIENT_10_STOCK = "sku_5_patient_10_stock";
    public static final String SKU_5_PATIENT_20_STOCK = "sku_5_patient_20_stock";

    public static final String SKU_10_PATIENTS = "sku_10_patient";
    public static final String SKU_10_PATIENT_10_STOCK = "sku_10_patient_10_stock";
    public static final String SKU_10_PATIENT_20_STOCK = "sku_10_patient_20_stock";


    /**
     * Rows are the 1, 5 and 10 patient packs; columns are the base item, the 10 and the 20
     * variant, indexed by purchase(int, int, ...).
     */
    public static final String[][] SKU_PURCHASES = {
            {SKU_1_PATIENT, SKU_1_PATIENT_10_STOCK, SKU_1_PATIENT_20_STOCK},
            {SKU_5_PATIENTS, SKU_5_PATIENT_10_STOCK, SKU_5_PATIENT_20_STOCK},
            {SKU_10_PATIENTS, SKU_10_PATIENT_10_STOCK, SKU_10_PATIENT_20_STOCK}
    };

    /**
     * Row indices into SKU_PURCHASES.
     */
    public static int SKU_1 = 0;
    public static int SKU_5 = 1;
    public static int SKU_10 = 2;

    public BillingClient mBillingClient;
    /**
     * Set only from the connection callbacks; purchase() uses it to choose between launching the
     * flow and reconnecting.
     */
    public boolean mServiceConnected;
    /**
     * A SKU and listener waiting for the connection to finish; cleared when the replayed purchase
     * runs while connected.
     */
    public String mPostConnectPurchaseSKU;
    public PurchaseDoneListener mPostConnectListener, mPurchaseListener;
    public final Activity mActivity;
    /**
     * Filled asynchronously by updateSKUDetails, so it is empty until the first query returns.
     */
    public HashMap<String, SkuDetails> mDetailsInfo = new HashMap<>();
    /**
     * Maps purchase tokens seen in this session to their SKU; membership routes the consume result
     * to the listener.
     */
    public ConcurrentHashMap<String, String> mSKUPtokenMap = new ConcurrentHashMap<>();
    public Vector<String> mPurchaseTokens = new Vector<>();

    public Billing(Activity activity) {
        mActivity = activity;
        connect();
    }

    public void connect() {
        Timber.v("Billing connecting");
        // A new client is built on every connect, replacing the previous one, with this object
        // receiving purchase updates.
        mBillingClient = BillingClient.newBuilder(mActivity).setListener(this).build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                Timber.v("Billing disconnected");
                mServiceConnected = false;
            }

            @Override
            public void onBillingSetupFinished(@BillingClient.BillingResponse int billingResponseCode) {
                // On success the order is: mark connected, request prices, consume leftovers, then
                // replay a pending purchase, which now takes the connected branch of purchase().
                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    Timber.v("Billing connected");
                    mServiceConnected = true;
                    updateSKUDetails();
                    updateRecentPurchases();
                    if (mPostConnectPurchaseSKU != null) {
                        purchase(mPostConnectPurchaseSKU, mPostConnectListener);
                    }
                } else {
                    Timber.v("Billing connected fail with code:  %s", billingResponseCode);
                }
            }
        });
    }

    public String getPriceString(String SKU) {
        String string = null;
        try {
            // Returns null until the details for this SKU have arrived, and for any SKU never
            // queried in updateSKUDetails.
            if(mDetailsInfo.containsKey(SKU)) {
                SkuDetails details = mDetailsInfo.get(SKU);
                // Every ",00" is removed from the formatted price, so "199,00" becomes "199".
                string = details.getPrice().replace(",00","");
            }
        } catch (Exception error) {
            Timber.e(error);
        }
        return string;
    }

    private void purchase(String SKU, PurchaseDoneListener callback) {
        // When disconnected, only the latest request is kept, and a new connection is started for
        // it.
        if (!mServiceConnected) {
            mPostConnectPurchaseSKU = SKU;
            mPostConnectListener = callback;
            connect();
        } else {
            mPostConnectPurchaseSKU = null;
            mPurchaseListener = callback;
            // Every purchase, including the doctor chat item, is launched as a one-time in-app
            // product.
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSku(SKU).setType(BillingClient.SkuType.INAPP).build();
            int responseCode = mBillingClient.launchBillingFlow(mActivity, billingFlowParams);
            Timber.d("Start purchase flow %s", responseCode);
        }
    }

    private void updateRecentPurchases() {
        Timber.v("Updating purchase");
        // The history query only logs what it finds; nothing is stored from it.
        mBillingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchasesList) {
                Timber.v("Update purchases done");
                if (responseCode == BillingClient.BillingResponse.OK && purchasesList != null) {
                    for (Purchase purchase : purchasesList) {
                        Timber.v("Purchase: %s", (purchase != null)? purchase.getSku() : "null");
                    }
                }
                Timber.v("Responce code " + responseCode + ", " + ((purchasesList == null) ? -1 : purchasesList.size()));
            }
        });

        // Purchases still owned are consumed here; their tokens are not in mSKUPtokenMap unless
        // already handled this session, so their consume result goes through the patient count
        // branch.
        Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
        for (Purchase purchase : result.getPurchasesList()) {
            Timber.d("Non consumed items: %s", purchase.getOrderId());
            consumeItem(purchase.getPurchaseToken(), purchase.getSku());
        }
    }

    private void updateSKUDetails() {
        // Only the three base pack SKUs are queried, so prices exist just for those.
        List<String> skuList = new ArrayList<>();
        skuList.add(SKU_10_PATIENTS);
        skuList.add(SKU_5_PATIENTS);
        skuList.add(SKU_1_PATIENT);
        SkuDetailsParams.Builder skuParams = SkuDetailsParams.newBuilder();
        skuParams.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        mBillingClient.querySkuDetailsAsync(skuParams.build(), (code, list) -> {
            if(list != null) {
                for (SkuDetails details : list ) {
                    mDetailsInfo.put(details.getSku(), details);
                }
            }
        });
    }

    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
        // Each successful purchase is recorded and consumed; cancellation and billing-unavailable
        // only log.
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
            Timber.d("Purchase cancelled");
        } else if (responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
            Timber.d("Purchase already exist");
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    Timber.d("Purchase: %s", purchase.getSku());
                    // Already-owned items are consumed so the same SKU can be bought again.
                    consumeItem(purchase.getPurchaseToken(), purchase.getSku());
                }
            } else {
                Timber.d("purchases == null");
                // With no list, each base pack SKU string is passed as both the token and the SKU.
                consumeItem(SKU_1_PATIENT, SKU_1_PATIENT);
                consumeItem(SKU_5_PATIENTS, SKU_5_PATIENTS);
                consumeItem(SKU_10_PATIENTS, SKU_10_PATIENTS);
            }
        } else if (responseCode == BillingClient.BillingResponse.BILLING_UNAVAILABLE) {
            Timber.d("responseCode = BillingClient.BillingResponse.BILLING_UNAVAILABLE");
        } else {
            Timber.d("responseCode = %s", responseCode);
        }
    }

    private void handlePurchase(Purchase purchase) {
        String purchaseToken = purchase.getPurchaseToken();
        String SKU = purchase.getSku();

        // The vector keeps each token once, while the map entry is rewritten on every call.
        if (!mPurchaseTokens.contains(purchaseToken)) {
            mPurchaseTokens.add(purchaseToken);
        }
        mSKUPtokenMap.put(purchaseToken, SKU);
        // Consumption happens right after recording, so the consume callback finds the token in
        // mSKUPtokenMap.
        consumeItem(purchaseToken, SKU);
    }

    private void consumeItem(final String purchaseToken, final String SKU) {
        ConsumeResponseListener consumeResponseListener = (responseCode, outToken) -> {
            Timber.v("Consume responce %s", responseCode);
            if (responseCode == BillingClient.BillingResponse.OK) {
                // A token from this session means a live purchase flow, which is reported to the
                // caller's listener if one is set.
                if (mSKUPtokenMap.containsKey(purchaseToken)) {
                    if(mPurchaseListener != null) {
                        mPurchaseListener.done(SKU, purchaseToken);
                    }
                } else {
                    // Each SKU maps to its row's patient count, for example
                    // "sku_5_patient_10_stock" gives 5; any other SKU, such as the doctor chat
                    // item, leaves it at 0.
                    int patients = 0;
                    switch (SKU) {
                        case SKU_1_PATIENT:
                        case SKU_1_PATIENT_10_STOCK:
                        case SKU_1_PATIENT_20_STOCK:
                            patients = 1;
                            break;
                        case SKU_5_PATIENTS:
                        case SKU_5_PATIENT_10_STOCK:
                        case SKU_5_PATIENT_20_STOCK:
                            patients = 5;
                            break;
                        case SKU_10_PATIENTS:
                        case SKU_10_PATIENT_10_STOCK:
                        case SKU_10_PATIENT_20_STOCK:
                            patients = 10;
                            break;
                    }
                    ChatUtils.purchaseDocCodes(mActivity, patients, purchaseToken);
                    Timber.e(new Throwable("Error purchase"));
                }
            } else {
                // A failed consume only logs a warning; the purchase stays owned and is picked up
                // by the next queryPurchases pass.
                Timber.w(new Throwable("Error consume item " + responseCode));
            }
        };
        mBillingClient.consumeAsync(purchaseToken, consumeResponseListener);
    }


    public void purchase1Day(PurchaseDoneListener callback) {
        purchase(Billing.SKU_DOCTOR_CHAT, callback);
    }

    public void purchase(int SKUItem, int patients, PurchaseDoneListener callback) {
        // The second argument selects the column and is clamped to the last one: with SKUItem
        // SKU_5 and 1 it buys "sku_5_patient_10_stock", and with 7 it buys
        // "sku_5_patient_20_stock".
        int patientsIdx = (patients >= SKU_PURCHASES[SKUItem].length) ? SKU_PURCHASES[SKUItem].length - 1 : patients;
        purchase(Billing.SKU_PURCHASES[SKUItem][patientsIdx], callback);
    }
}
