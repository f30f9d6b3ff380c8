/*
 * Stand-in for the Amazon In-App Purchasing API v1 (com.amazon.inapp.purchasing), over the
 * stand-in store server (standin.StoreServer); see PurchasingManager.
 */
package com.amazon.inapp.purchasing;

/** The answer to an item data request (the stand-in takes none, so it gives none). */
public final class ItemDataResponse {
    public enum ItemDataRequestStatus { SUCCESSFUL, SUCCESSFUL_WITH_UNAVAILABLE_SKUS, FAILED }

    private final ItemDataRequestStatus status;

    ItemDataResponse(ItemDataRequestStatus status) {
        this.status = status;
    }

    public ItemDataRequestStatus getItemDataRequestStatus() {
        return status;
    }
}
