/*
 * Stand-in for the Amazon In-App Purchasing API v1 (com.amazon.inapp.purchasing), over the
 * stand-in store server (standin.StoreServer): each request's answer reaches the registered
 * observer on the main thread. The user id is the store account's from the catalog; a purchase
 * is INVALID_SKU for a product the catalog lacks, ALREADY_ENTITLED for an owned one, SUCCESSFUL
 * with a receipt only when a test approved it (StoreServer.approve), else FAILED; purchase updates
 * list the owned receipts after the offset.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import standin.StoreServer;

public final class PurchasingManager {
    private static final String STORE = "amazon";
    private static BasePurchasingObserver observer;
    private static int requests;

    private PurchasingManager() {
    }

    public static void registerObserver(final BasePurchasingObserver purchasingObserver) {
        observer = purchasingObserver;
        // The stand-in is a test store, so the SDK runs in sandbox mode.
        deliver(new Runnable() {
            public void run() {
                purchasingObserver.onSdkAvailable(true);
            }
        });
    }

    public static String initiateGetUserIdRequest() {
        final String requestId = nextRequestId();
        final String user = StoreServer.user(STORE);
        deliver(new Runnable() {
            public void run() {
                observer.onGetUserIdResponse(new GetUserIdResponse(requestId, user != null
                        ? GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL
                        : GetUserIdResponse.GetUserIdRequestStatus.FAILED, user));
            }
        });
        return requestId;
    }

    public static String initiatePurchaseRequest(String sku) {
        final String requestId = nextRequestId();
        PurchaseResponse.PurchaseRequestStatus status;
        Receipt receipt = null;
        if (StoreServer.product(sku) == null) {
            status = PurchaseResponse.PurchaseRequestStatus.INVALID_SKU;
        } else if (owns(sku)) {
            status = PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED;
        } else {
            // The outcome is settled here from StoreServer, with no purchase screen, and only its
            // delivery is posted; the SDK instead lets the user go through the Appstore's own
            // purchase dialog before answering.
            JSONObject order = StoreServer.pay(STORE, sku);
            status = order != null ? PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL
                    : PurchaseResponse.PurchaseRequestStatus.FAILED;
            receipt = order != null ? new Receipt(sku, order.optString("token")) : null;
        }
        final PurchaseResponse response = new PurchaseResponse(requestId, status, receipt);
        deliver(new Runnable() {
            public void run() {
                observer.onPurchaseResponse(response);
            }
        });
        return requestId;
    }

    public static String initiatePurchaseUpdatesRequest(Offset offset) {
        final String requestId = nextRequestId();
        List<JSONObject> owned = StoreServer.owned(STORE);
        Set<Receipt> receipts = new LinkedHashSet<Receipt>();
        for (JSONObject order : owned.subList(Math.min(offset.position(), owned.size()), owned.size())) {
            receipts.add(new Receipt(order.optString("sku"), order.optString("token")));
        }
        final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(requestId, receipts, new Offset(owned.size()));
        deliver(new Runnable() {
            public void run() {
                observer.onPurchaseUpdatesResponse(response);
            }
        });
        return requestId;
    }

    private static boolean owns(String sku) {
        for (JSONObject order : StoreServer.owned(STORE)) {
            if (order.optString("sku").equals(sku)) {
                return true;
            }
        }
        return false;
    }

    private static synchronized String nextRequestId() {
        return "amazon-request-" + (++requests);
    }

    private static void deliver(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
