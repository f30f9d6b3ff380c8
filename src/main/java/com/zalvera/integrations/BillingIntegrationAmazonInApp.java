/*
 * Connects the in-app purchasing SDK to BillingIntegration. activityOnStart registers a
 * PurchasingObserver and asks for the user id, requestPurchase starts a purchase, and the observer
 * turns each SDK response into a BillingIntegration call. The static lastOffset is shared by two
 * callbacks: the purchase-response callback uses it to request purchase updates, and the updates
 * callback advances it. Purchase results only arrive through an observer, so activityOnStart must
 * run before requestPurchase.
 */
package com.zalvera.integrations;

import android.content.Intent;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

public class BillingIntegrationAmazonInApp {
	private static String TAG = BillingIntegrationAmazonInApp.class.getSimpleName();

	/**
	 * Cursor for purchase-update requests. It starts at the beginning and is replaced by each
	 * update response's offset, so the next request continues where the last one ended.
	 */
	private static Offset lastOffset;
	static {
		lastOffset = Offset.BEGINNING;
	}
	public static void init() {
	}

	public static void done() {
	}

	public static void activityOnStart() {
		PurchasingManager.registerObserver(new PurchasingObserver());
		PurchasingManager.initiateGetUserIdRequest();
	}

	public static void activityOnStop() {
	}

	public static void startBilling() {
	}

	public static void restoreTransactions() {
	}

	public static void requestPurchase(String purchase) {
		// A request is only issued when IntegrationConfig.IS_AMAZON_MARKET is set; otherwise
		// nothing is sent and no observer callback follows.
		if (IntegrationConfig.IS_AMAZON_MARKET) {
			String requestId = PurchasingManager.initiatePurchaseRequest(purchase);
			Log.d(TAG, "requestPurchase, requestId = "+requestId);
		}
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	private static class PurchasingObserver extends BasePurchasingObserver {
		public PurchasingObserver() {
			super(BaseIntegration.getContext());
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onSdkAvailable(final boolean isSandboxMode) {
			Log.d(TAG, "onSdkAvailable, isSandboxMode = "+isSandboxMode);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onItemDataResponse(final ItemDataResponse itemDataResponse) {
			Log.d(TAG, "onItemDataResponse = "+itemDataResponse.getItemDataRequestStatus().toString());
		}

		@Override
		public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
			// SUCCESSFUL reports completion. ALREADY_ENTITLED reports a cancel and then requests
			// updates from lastOffset. INVALID_SKU reports the item unavailable. Any other status,
			// including null, reports a cancel. The sku stays empty when there is no receipt.
			if (purchaseResponse != null) {
				PurchaseResponse.PurchaseRequestStatus req_st = purchaseResponse.getPurchaseRequestStatus();
				Receipt rcpt = purchaseResponse.getReceipt();
				String sku = "";
				if (rcpt != null ) {
					sku = rcpt.getSku();
				}
				String orderId = purchaseResponse.getRequestId();
				long purchaseTime = 0;
				Log.d(TAG, "onPurchaseResponse = "+(req_st != null ? req_st.toString() : ""));
				if (req_st == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL) {
					BillingIntegration.purchaseCompleted(sku, orderId, purchaseTime, "");
				} else if (req_st == PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED) {
					BillingIntegration.purchaseCancelled(sku);
					PurchasingManager.initiatePurchaseUpdatesRequest(lastOffset);
				} else if (req_st == PurchaseResponse.PurchaseRequestStatus.INVALID_SKU) {
					BillingIntegration.purchaseItemUnavailable(sku, true);
				} else {
					BillingIntegration.purchaseCancelled(sku);
				}
			}
		}

		@Override
		public void onGetUserIdResponse(final GetUserIdResponse getUserIdResponse) {
			// Only a successful response writes the shared CommonUtilites.userId; otherwise it
			// keeps its earlier value.
			if (getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
				CommonUtilites.userId = getUserIdResponse.getUserId();
			}
		}

		@Override
	    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
	        Log.d(TAG, "restoreTransactions");
	        // The offset is stored before the receipts are reported. Each receipt is passed to
	        // purchaseCompleted with its sku in both the first and second arguments and the
	        // current time.
	        lastOffset = response.getOffset();
	        for (final Receipt receipt : response.getReceipts()) {
	            Log.d(TAG, receipt.toString());
	            BillingIntegration.purchaseCompleted(receipt.getSku(), receipt.getSku(),
	                    System.currentTimeMillis(), "");
	        }
	    }
	}
}
