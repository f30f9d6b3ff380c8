/*
 * Makes the device's services available before the game's activity is created: Facebook's Graph
 * server, the news feed server, the ad server reached as the JVM's HTTP proxy, the expansion
 * download service, Play billing and an installed Samsung IAP package. Game.start calls prepare on
 * every start, so each test begins with this setup.
 */
package com.zalvera.baliboo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageInfo;

import com.android.vending.billing.PlayStore;
import com.facebook.Settings;
import com.facebook.graphstub.GraphServer;
import com.lannero.server.LanneRoAdServer;
import com.scoreloop.server.FeedServer;
import com.zalvera.integrations.download.DownloadHost;

import org.mobitale.integrations.samsung.IAPHelper;

import java.io.File;
import java.net.InetSocketAddress;

/**
 * The host's part of a start, done before the game's activity is created: what the device and its
 * services give the game on this machine (the stand-ins of stubs/). Used by the start and the tests.
 */
public final class Host {
    private Host() {
    }

    public static void prepare(Application application) {
        // Facebook: the Graph stand-in (fresh data), the SDK's domain pointed at it, INTERNET for LoginActivity
        GraphServer.start();
        // The Facebook SDK's domain is pointed at the server that was just started.
        Settings.setFacebookDomain(GraphServer.DOMAIN);
        // Granted for the Facebook login activity.
        shadowOf(application).grantPermissions(Manifest.permission.INTERNET);
        // Scoreloop news feed: the feed server stand-in on feeds.example (stubs/hosts in jvm.flags)
        FeedServer.start(new File("stubs/feed"));
        // LanneRo ads: the ad server stand-in on loopback, reached as the JVM's HTTP proxy
        InetSocketAddress ads = LanneRoAdServer.start(new File("stubs/lannero"));
        // The http.proxyHost and http.proxyPort properties send the JVM's plain HTTP connections
        // that have no proxy of their own through the loopback ad server.
        System.setProperty("http.proxyHost", ads.getAddress().getHostAddress());
        System.setProperty("http.proxyPort", String.valueOf(ads.getPort()));
        // expansion downloads: the device runs DownloaderServiceImpl for the game's binds and starts
        DownloadHost.prepare(application);
        // billing: the Play Store's billing service stand-in bound as on a device, Samsung's IAP app installed
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                PlayStore.bindIntent(), PlayStore.COMPONENT, new PlayStore(application));
        // Installing a package named IAPHelper.IAP_PACKAGE makes the package manager report the
        // Samsung IAP app as present.
        PackageInfo samsungIap = new PackageInfo();
        samsungIap.packageName = IAPHelper.IAP_PACKAGE;
        shadowOf(application.getPackageManager()).installPackage(samsungIap);
    }
}
