/*
 * Stand-in for the Amazon In-App Purchasing API v1 (com.amazon.inapp.purchasing), over the
 * stand-in store server (standin.StoreServer); see PurchasingManager.
 */
package com.amazon.inapp.purchasing;

public final class Receipt {
    private final String sku;
    private final String purchaseToken;

    Receipt(String sku, String purchaseToken) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
    }

    /**
     * Unlike the SDK's Receipt, this one offers no getPurchaseToken or getItemType.
     */
    public String getSku() {
        return sku;
    }

    @Override
    public String toString() {
        return "Receipt(sku=" + sku + ", purchaseToken=" + purchaseToken + ")";
    }
}
