// Stand-in for the GCM client library's GCMRegistrar (com.google.android.gcm) and for the GCM
// push server's registration answer: register() makes a registration id and sends it, as the
// server does, in a REGISTRATION broadcast to the app's receiver. The registration id and the
// registered-on-server flag are kept in the "com.google.android.gcm" preferences.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.UUID;

public final class GCMRegistrar {
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    /** GCM needs Android 2.2 (API 8) or later. */
    public static void checkDevice(Context context) {
        // Only the API level is checked here, while the GCM library also throws when the Google
        // Services Framework package is not installed.
        if (Build.VERSION.SDK_INT < 8) {
            throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
        }
    }

    /**
     * Checks that the manifest declares the app's C2D_MESSAGE permission and a receiver, guarded by
     * the GCM SEND permission, for the REGISTRATION and RECEIVE intents of the app's category.
     */
    public static void checkManifest(Context context) {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        String permission = packageName + ".permission.C2D_MESSAGE";
        try {
            pm.getPermissionInfo(permission, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permission);
        }
        PackageInfo info;
        try {
            info = pm.getPackageInfo(packageName, PackageManager.GET_RECEIVERS);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Could not get receivers for package " + packageName);
        }
        boolean guarded = false;
        if (info.receivers != null) {
            for (ActivityInfo receiver : info.receivers) {
                if (GCMConstants.PERMISSION_GCM_INTENTS.equals(receiver.permission)) {
                    guarded = true;
                }
            }
        }
        if (!guarded) {
            throw new IllegalStateException("No receiver allowed to receive " + GCMConstants.PERMISSION_GCM_INTENTS);
        }
        checkReceiver(context, GCMConstants.INTENT_FROM_GCM_REGISTRATION_CALLBACK);
        checkReceiver(context, GCMConstants.INTENT_FROM_GCM_MESSAGE);
    }

    private static void checkReceiver(Context context, String action) {
        Intent intent = new Intent(action).setPackage(context.getPackageName()).addCategory(context.getPackageName());
        for (ResolveInfo resolved : context.getPackageManager().queryBroadcastReceivers(intent, PackageManager.GET_INTENT_FILTERS)) {
            if (GCMConstants.PERMISSION_GCM_INTENTS.equals(resolved.activityInfo.permission)) {
                return;
            }
        }
        throw new IllegalStateException("No receiver for action " + action);
    }

    /**
     * Registers with the push server: it answers with a new registration id in a REGISTRATION
     * broadcast to the app.
     */
    public static void register(Context context, String... senderIds) {
        if (senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        setRegisteredOnServer(context, false);
        Intent answer = new Intent(GCMConstants.INTENT_FROM_GCM_REGISTRATION_CALLBACK)
                .setPackage(context.getPackageName()).addCategory(context.getPackageName())
                .putExtra(GCMConstants.EXTRA_REGISTRATION_ID, "APA91" + UUID.randomUUID().toString().replace("-", ""));
        context.sendBroadcast(answer);
    }

    /** The kept registration id, empty when not registered. */
    public static String getRegistrationId(Context context) {
        // The kept id is returned as it is, while the GCM library gives an empty id once the app's
        // version code differs from the one saved with it.
        return preferences(context).getString(PROPERTY_REG_ID, "");
    }

    static void setRegistrationId(Context context, String regId) {
        preferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
    }

    static void clearRegistrationId(Context context) {
        setRegistrationId(context, "");
    }

    public static boolean isRegisteredOnServer(Context context) {
        // The flag is read as it is, while the GCM library also treats it as false once its
        // lifespan on the server has run out.
        return preferences(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        preferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
