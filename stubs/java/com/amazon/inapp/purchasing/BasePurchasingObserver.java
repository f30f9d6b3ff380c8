/*
 * Stand-in for the Amazon In-App Purchasing API v1 (com.amazon.inapp.purchasing), over the
 * stand-in store server (standin.StoreServer); see PurchasingManager.
 */
package com.amazon.inapp.purchasing;

import android.content.Context;

/** Hears the answers to PurchasingManager's requests, on the main thread. */
public abstract class BasePurchasingObserver {
    public BasePurchasingObserver(Context context) {
    }

    public void onSdkAvailable(boolean isSandboxMode) {
    }

    public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
    }

    public void onItemDataResponse(ItemDataResponse itemDataResponse) {
    }

    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
    }

    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
    }
}
