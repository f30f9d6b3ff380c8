package com.zalvera.integrations;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the store's install referrer (com.android.vending.INSTALL_REFERRER) and hands it to
 * AppMetr as the install URL.
 */
public class MobiGoogleAnalyticTracker extends BroadcastReceiver {
	private static final String TAG = MobiGoogleAnalyticTracker.class.getSimpleName();

	private static String referrer = "";

	@Override
	public void onReceive(Context context, Intent intent) {
		String value = intent.getStringExtra("referrer");
		if (value != null) {
			referrer = value;
			Log.i(TAG, "Install referrer: " + value);
			AppMetrIntegration.trackInstallURL(value);
		}
	}

	/**
	 * The referrer received last, empty until one came.
	 */
	public static String getReferrerString() {
		return referrer;
	}
}
