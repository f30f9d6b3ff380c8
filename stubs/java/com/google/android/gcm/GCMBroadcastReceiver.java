// Stand-in for the GCM client library's GCMBroadcastReceiver (com.google.android.gcm): hands
// every GCM intent (REGISTRATION, RECEIVE) to the app's intent service.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        String className = getGCMIntentServiceClassName(context);
        // The service is started without the wake lock that the GCM library takes for it before
        // starting it.
        context.startService(new Intent(intent).setClassName(context, className));
    }

    /** The intent service's class name; by default GCMIntentService in the app's package. */
    protected String getGCMIntentServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }
}
