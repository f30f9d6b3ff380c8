package com.zalvera.baliboo;

import android.app.Application;

/**
 * The host's part of a start, done before the game's activity is created: what the device and its
 * services give the game on this machine (the stand-ins of stubs/). Used by the start and the tests.
 */
public final class Host {
    private Host() {
    }

    public static void prepare(Application application) {
        // Facebook: the Graph stand-in (fresh data), the SDK's domain pointed at it, INTERNET for LoginActivity
        com.facebook.graphstub.GraphServer.start();
        com.facebook.Settings.setFacebookDomain(com.facebook.graphstub.GraphServer.DOMAIN);
        org.robolectric.Shadows.shadowOf(application).grantPermissions(android.Manifest.permission.INTERNET);
        // Scoreloop news feed: the feed server stand-in on feeds.example (stubs/hosts in jvm.flags)
        com.scoreloop.server.FeedServer.start(new java.io.File("stubs/feed"));
        // LanneRo ads: the ad server stand-in on loopback, reached as the JVM's HTTP proxy
        java.net.InetSocketAddress ads = com.lannero.server.LanneRoAdServer.start(new java.io.File("stubs/lannero"));
        System.setProperty("http.proxyHost", ads.getAddress().getHostAddress());
        System.setProperty("http.proxyPort", String.valueOf(ads.getPort()));
        // expansion downloads: the device runs DownloaderServiceImpl for the game's binds and starts
        com.zalvera.integrations.download.DownloadHost.prepare(application);
        // billing: the Play Store's billing service stand-in bound as on a device, Samsung's IAP app installed
        org.robolectric.Shadows.shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                com.android.vending.billing.PlayStore.bindIntent(), com.android.vending.billing.PlayStore.COMPONENT,
                new com.android.vending.billing.PlayStore(application));
        android.content.pm.PackageInfo samsungIap = new android.content.pm.PackageInfo();
        samsungIap.packageName = org.mobitale.integrations.samsung.IAPHelper.IAP_PACKAGE;
        org.robolectric.Shadows.shadowOf(application.getPackageManager()).installPackage(samsungIap);
    }
}
