/*
 * Holds one static GetjarClient and at most one purchase in flight. activityOnCreate must run
 * before onActivityStart, which uses the client without a null check. requestPurchase records the
 * product id, and onActivityResult matches the returned request code against it before reporting a
 * cancel, a completion or a failure to BillingIntegration.
 */
package com.zalvera.integrations;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.beltetor.sdk.GetjarClient;
import com.beltetor.sdk.GetjarConnectionCallbacks;
import com.beltetor.sdk.GetjarConnectionResult;
import com.beltetor.sdk.GetjarConstants;

/**
 * Purchases through GetJar (billing system 2). The client connects when the activity starts; a
 * purchase opens GetJar's purchase screen, whose answer reaches the engine through
 * BillingIntegration's natives.
 */
public class GetJarIntegration {
	private static final String TAG = GetJarIntegration.class.getSimpleName();
	private static final String APP_TOKEN = "YOUR_GETJAR_APP_TOKEN";
	private static final int REQUEST_CODE_PURCHASE = 524057;

	private static GetjarClient client = null;
	private static String pendingProductId = null;

	private static final GetjarConnectionCallbacks callbacks = new GetjarConnectionCallbacks() {
		@Override
		public void onConnected() {
			Log.d(TAG, "GetJar connected");
		}

		@Override
		public void onConnectionFailed(GetjarConnectionResult result) {
			Log.w(TAG, "GetJar connection failed: " + result);
		}
	};

	public static void activityOnCreate() {
		client = new GetjarClient(BaseIntegration.getActivity(), APP_TOKEN, callbacks);
	}

	public static void onActivityStart() {
		if (!client.isConnected()) {
			client.connect();
		}
	}

	public static void requestPurchase(String productId) {
		Log.d(TAG, "requestPurchase: " + productId);
		// Without a connected client the purchase is refused at once, so the engine gets an answer
		// right away.
		if (client == null || !client.isConnected()) {
			BillingIntegration.purchaseBillingUnavailable(productId);
			return;
		}
		// A second request made before the result arrives replaces this id, so only the last
		// product is reported.
		pendingProductId = productId;
		client.startPurchaseForResult(productId, REQUEST_CODE_PURCHASE);
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE_PURCHASE || pendingProductId == null) {
			return;
		}
		String productId = pendingProductId;
		// The id is cleared before reporting, so a repeated result for the same request is
		// ignored.
		pendingProductId = null;

		// A missing intent or a missing status extra counts as an unknown failure.
		int status = data == null ? GetjarConstants.STATUS_UNKNOWN_FAILURE
				: data.getIntExtra(GetjarConstants.INTENT_OPERATION_STATUS_KEY, GetjarConstants.STATUS_UNKNOWN_FAILURE);
		// A cancelled result is reported as cancelled whatever status the intent carries. Only a
		// result that is not cancelled and carries STATUS_OK completes, with the voucher token
		// extra and the current time.
		if (resultCode == Activity.RESULT_CANCELED) {
			BillingIntegration.purchaseCancelled(productId);
		} else if (status == GetjarConstants.STATUS_OK) {
			BillingIntegration.purchaseCompleted(productId,
					data.getStringExtra(GetjarConstants.INTENT_VOUCHER_TOKEN_KEY), System.currentTimeMillis(), "");
		} else {
			Log.w(TAG, "GetJar purchase failed, status " + status);
			BillingIntegration.purchaseFailed(productId);
		}
	}
}
