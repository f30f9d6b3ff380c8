/*
 * Stand-in for the Amazon In-App Purchasing API v1 (com.amazon.inapp.purchasing), over the
 * stand-in store server (standin.StoreServer); see PurchasingManager.
 */
package com.amazon.inapp.purchasing;

import java.util.Set;

/**
 * Unlike the SDK's PurchaseUpdatesResponse, this one has no request status, revoked skus or
 * isMore.
 */
public final class PurchaseUpdatesResponse {
    private final String requestId;
    private final Set<Receipt> receipts;
    private final Offset offset;

    PurchaseUpdatesResponse(String requestId, Set<Receipt> receipts, Offset offset) {
        this.requestId = requestId;
        this.receipts = receipts;
        this.offset = offset;
    }

    public String getRequestId() {
        return requestId;
    }

    /** The receipts after the request's offset. */
    public Set<Receipt> getReceipts() {
        return receipts;
    }

    /** The offset after these receipts, for the next request. */
    public Offset getOffset() {
        return offset;
    }
}
