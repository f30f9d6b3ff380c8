/*
 * Stand-in for the Amazon In-App Purchasing API v1 (com.amazon.inapp.purchasing), over the
 * stand-in store server (standin.StoreServer); see PurchasingManager.
 */
package com.amazon.inapp.purchasing;

public final class PurchaseResponse {
    public enum PurchaseRequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_ENTITLED }

    private final String requestId;
    private final PurchaseRequestStatus status;
    private final Receipt receipt;

    PurchaseResponse(String requestId, PurchaseRequestStatus status, Receipt receipt) {
        this.requestId = requestId;
        this.status = status;
        this.receipt = receipt;
    }

    public String getRequestId() {
        return requestId;
    }

    public PurchaseRequestStatus getPurchaseRequestStatus() {
        return status;
    }

    /** The receipt of a SUCCESSFUL purchase, else null. */
    public Receipt getReceipt() {
        return receipt;
    }
}
