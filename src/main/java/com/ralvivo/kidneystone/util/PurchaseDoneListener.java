/*
 * Callback fired with the SKU and token after a purchase is consumed.
 */
package com.ralvivo.kidneystone.util;

public interface PurchaseDoneListener {
    void done(String SKU, String purchaseToken);
}
