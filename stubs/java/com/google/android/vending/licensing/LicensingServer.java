/*
 * Stand-in for Google Play's licensing server, which a device reaches through the Play Store's
 * licensing service: it answers every licence check NOT_LICENSED and signs nothing, so no
 * expansion download is ever licensed.
 */
package com.google.android.vending.licensing;

import android.util.Log;

public final class LicensingServer {
    public static final int LICENSED = 0x0;
    public static final int NOT_LICENSED = 0x1;

    private LicensingServer() {
    }

    public static int checkLicense(String packageName, int versionCode, long nonce) {
        Log.d("LicensingServer", "check " + packageName + " " + versionCode + " (" + nonce + "): NOT_LICENSED");
        return NOT_LICENSED;
    }
}
