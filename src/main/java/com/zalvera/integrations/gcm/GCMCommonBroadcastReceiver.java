/*
 * Points the GCM broadcast receiver at GCMIntentService in this package by its fully qualified
 * name, and logs that name on each lookup.
 */
package com.zalvera.integrations.gcm;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMCommonBroadcastReceiver extends GCMBroadcastReceiver {
    @Override
	protected String getGCMIntentServiceClassName(Context context) {
    	String intentService="com.zalvera.integrations.gcm.GCMIntentService";
    	Log.d("GCMCommonBroadcastReceiver", intentService);
    	return intentService;
    }
}
