/*
 * Stand-in for the GetJar SDK's client and the GetJar service behind it, over the stand-in store
 * server (standin.StoreServer). connect() tells the callbacks, on the main thread, that it is
 * connected. A purchase starts GetJar's purchase screen for a result; purchaseScreen tells how that
 * screen ends: paid (STATUS_OK with a voucher token) only when a test approved the product
 * (StoreServer.approve), else cancelled.
 */
package com.beltetor.sdk;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import standin.StoreServer;

public class GetjarClient {
	public static final String PURCHASE_ACTION = "com.beltetor.sdk.PURCHASE";
	public static final String EXTRA_PRODUCT_ID = "getjar.product_id";
	private static final String STORE = "getjar";

	private final Activity mActivity;
	private final GetjarConnectionCallbacks mCallbacks;
	private boolean mConnected;

	public GetjarClient(Activity activity, String appToken, GetjarConnectionCallbacks callbacks) {
		mActivity = activity;
		mCallbacks = callbacks;
	}

	public void connect() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				mConnected = true;
				mCallbacks.onConnected();
			}
		});
	}

	public boolean isConnected() {
		return mConnected;
	}

	/** Starts GetJar's purchase screen for productId; its answer comes back with requestCode. */
	public void startPurchaseForResult(String productId, int requestCode) {
		if (!mConnected) {
			throw new GetjarException("Getjar client is not connected");
		}
		mActivity.startActivityForResult(new Intent(PURCHASE_ACTION).putExtra(GetjarConstants.INTENT_KEY, true)
				.putExtra(EXTRA_PRODUCT_ID, productId), requestCode);
	}

	/** The purchase screen as it ends: the result code and data it gives back. */
	public static Instrumentation.ActivityResult purchaseScreen(Intent screen) {
		JSONObject order = StoreServer.pay(STORE, screen.getStringExtra(EXTRA_PRODUCT_ID));
		Intent data = new Intent().putExtra(GetjarConstants.INTENT_KEY, true);
		if (order == null) {
			return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data);
		}
		data.putExtra(GetjarConstants.INTENT_OPERATION_STATUS_KEY, GetjarConstants.STATUS_OK);
		data.putExtra(GetjarConstants.INTENT_VOUCHER_TOKEN_KEY, order.optString("token"));
		return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
	}
}
