/*
 * Checks the facts, storage paths, local notifications, counters and encryption that
 * CommonUtilites and its helpers give the engine, with Robolectric shadows standing in for device
 * services. Each test gets a freshly started GameActivity, changes a shadow (telephony, settings,
 * alarms, environment, package manager) and then calls the static helper to see how it reacts.
 * Notifications pass through AlarmManager and NotificationReceiver, and the time tests pin the
 * default zone to UTC for their duration only.
 */
package com.zalvera.integrations;

import static com.zalvera.integrations.CommonUtilites.*;
import static java.util.Calendar.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.*;
import android.app.*;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.*;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import com.zalvera.baliboo.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;
import java.io.File;
import java.util.*;


/** Facts, storage, notifications and counters the engine asks for. */
@RunWith(RobolectricTestRunner.class)
public class BridgeDeviceTest {
    /**
     * JUnit makes a new instance for every test, so each test starts its own game.
     */
    private final GameActivity game = Game.start();

    @Test
    public void deviceAndAppFacts() {
        shadowOf(game.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        shadowOf(game.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        // With phone-state permission and a device id, the id gets the "sim" prefix; without one,
        // the secure android_id is used with the "aid" prefix.
        assertEquals("sim356938035643809", getDeviceId());
        shadowOf(game.getSystemService(TelephonyManager.class)).setDeviceId(null); // then the fixed MAC of Android 6+
        android.provider.Settings.Secure.putString(game.getContentResolver(), "android_id", "5e1f3a0c9b2d4e67");
        assertEquals("aid5e1f3a0c9b2d4e67", getDeviceId());
        assertEquals(Build.MODEL + Build.VERSION.RELEASE, getDeviceModel() + getOSVersion());
        // The three values are joined with spaces so a single assertion checks them together.
        assertEquals("1.41 41 1010041", getAppVersion() + " " + getVersionCode() + " " + supportedProfileVersion());
        assertTrue(getMemoryClass() > 0 && getUserId().startsWith("YOUR_APP:"));
        assertEquals("US", getCountryCode());
        shadowOf(AccountManager.get(game)).addAccount(new Account("ann@example.com", "com.google"));
        shadowOf(AccountManager.get(game)).addAccount(new Account("bob@example.com", "com.google"));
        assertEquals("ann@example.com bob@example.com", getAccountIds());
        DisplayMetrics dm = game.getResources().getDisplayMetrics(); // a small screen: the 960x600 fit
        // The scale is the smaller of width/960 and height/600: on 320x480 that is min(0.333, 0.8)
        // = 0.333.
        assertEquals(Math.min(dm.widthPixels / 960f, dm.heightPixels / 600f), getDevicePPIScaleFactor(), 1e-6);
        assertTrue(checkInternetConnection());
        shadowOf(game.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(checkInternetConnection());
    }

    @Test
    public void stringsEncryptUnderTheSeedAndOnlyItDecrypts() throws Exception {
        byte[] sealed = encryptString("coins=250", "sim42");
        // The result ends with a zero byte; the bytes before it are the text that decryptString
        // accepts.
        assertEquals(0, sealed[sealed.length - 1]);
        String text = new String(sealed, 0, sealed.length - 1);
        assertFalse(text.contains("coins"));
        assertEquals("coins=250", new String(decryptString(text, "sim42")));
        String madeElsewhere = "jd4FDjCVf+QLfPqEDPF9c7o3vzDB8/s/LJ1SQ3MVc3uoiAyrB+YxKSkLFwM/TWt0q7rd35xhR7GUUZpQ9K2fdA==";
        assertEquals("coins=250", new String(decryptString(madeElsewhere, "sim42")));
        // A wrong seed gives back the input unchanged, while AESCryptoHelper.decrypt throws for
        // it.
        assertEquals(text, new String(decryptString(text, "sim43")));
        assertThrows(Exception.class, () -> AESCryptoHelper.decrypt("sim43", text));
    }

    @Test
    public void localNotificationShowsAtItsTimeAndATapOpensTheGame() throws Exception {
        ShadowAlarmManager alarms = shadowOf(game.getSystemService(AlarmManager.class));
        // A delay of 0 schedules no alarm.
        addLocalNotification(3, "Energy is full", "energy", 0); // no time: nothing
        assertNull(alarms.peekNextScheduledAlarm());
        addLocalNotification(3, "Energy is full", "energy", 3600);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // 3600 * 1000 still fits in an int; the 5000 ms tolerance covers the time the call takes.
        assertEquals(System.currentTimeMillis() + 3600 * 1000, alarm.getTriggerAtMs(), 5000);
        alarm.operation.send();
        addLocalNotification(41, "3 lives are back", "lives", 60);
        // The same id replaces the earlier alarm; 2592000 * 1000 would overflow an int
        // (2,592,000,000 > 2,147,483,647), hence the 1000L.
        addLocalNotification(41, "5 lives are back", "lives", 2592000); // again, 30 days ahead
        alarm = alarms.getNextScheduledAlarm();
        assertEquals(System.currentTimeMillis() + 2592000 * 1000L, alarm.getTriggerAtMs(), 5000);
        alarm.operation.send();
        // These broadcasts reach NotificationReceiver directly, without alarms: one with run
        // parameters, one with a market link.
        game.sendBroadcast(new Intent(game, NotificationReceiver.class).putExtra("notify_message", "A gift")
                .putExtra("notify_id", 6).putExtra("notify_params", "--push=gift"));
        game.sendBroadcast(new Intent(game, NotificationReceiver.class).putExtra("notify_id", 7).putExtra("redirect_to_market", "market://x"));
        Game.idle();
        ShadowNotificationManager bar = shadowOf(game.getSystemService(NotificationManager.class));
        assertEquals("5 lives are back", bar.getNotification(41).extras.getCharSequence(Notification.EXTRA_TEXT));
        Notification shown = bar.getNotification(3);
        assertEquals("Baliboo: Energy is full", shown.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                + shown.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertEquals(GameActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        // Delivering the tapped notification's intent to the running game is what sets the run
        // parameters.
        Game.controller.newIntent(shadowOf(bar.getNotification(6).contentIntent).getSavedIntent());
        assertEquals("--push=gift", getRunParameters());
        assertEquals("market://x", shadowOf(bar.getNotification(7).contentIntent).getSavedIntent().getDataString());
        cancelAllLocalNotifications();
        assertEquals(0, bar.size());
    }

    @Test
    public void storageStateAndPaths() throws Exception {
        // The shadow environment starts with external storage not mounted.
        assertFalse(isExternalStorageAvailable());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(isExternalStorageAvailable() && isExternalStorageWritable());
        assertEquals(game.getExternalFilesDir(null).getPath(), getExternalFilesStoragePath());
        assertEquals(game.getFilesDir().getPath(), getInternalFilesStoragePath());
        assertFalse(isAppInatalledToInternalStorage()); // the host's APK is outside /data
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo("com.zalvera.baliboo").applicationInfo.sourceDir = "/data/app/g.apk";
        assertTrue(getApkPath().equals("/data/app/g.apk") && isAppInatalledToInternalStorage());
        // With no expansion file on disk the path is empty; once the file with version 41 and the
        // package name exists, that path is returned.
        assertEquals("", getAPKExpansionFile(0, 0));
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.zalvera.baliboo/main.41.com.zalvera.baliboo.obb");
        obb.getParentFile().mkdirs();
        obb.createNewFile();
        assertEquals(obb.getPath(), getAPKExpansionFile(0, 0));
    }

    @Test
    public void licenceFlagAndAttributesAreKept() {
        assertFalse(isLicenseAccepted());
        acceptLicense();
        setAttribute("tutorial", "done");
        assertTrue(isLicenseAccepted());
        assertEquals("done none", getAttribute("tutorial", "none") + " " + getAttribute("shop", "none"));
    }

    @Test
    public void secondsToSaturdayAndMondayEndAtThoseMidnights() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            endsAt(getSecondsFromNowToSaturday(), SATURDAY, -2, 5); // in the Monday-Sunday week
            endsAt(getSecondsFromNowToMonday(), MONDAY, -5, 2); // in the Saturday-Friday week
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private static void endsAt(double seconds, int day, int fromDays, int toDays) {
        // Hour*60 + minute is at most 1439, below 10000, so the sum equals day*10000 only at 00:00
        // of that day; the 3 s added covers seconds lost by the long cast.
        assertTrue(seconds > fromDays * 86400 && seconds <= toDays * 86400);
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(System.currentTimeMillis() + (long) seconds * 1000 + 3000);
        assertEquals(day * 10000, end.get(DAY_OF_WEEK) * 10000 + end.get(HOUR_OF_DAY) * 60 + end.get(MINUTE));
    }

    @Test
    public void eachNewVersionReachesTheEngineOnce() {
        // Telling the game about its own version 41 reports nothing new.
        VersionCheck.KnownLastVersion(game, 41, "1.41"); // the installed one
        assertEquals(0, getNewVersionNumber());
        VersionCheck.KnownLastVersion(game, 43, "1.43");
        VersionCheck.KnownLastVersion(game, 42, "1.42"); // older than the one known
        assertEquals(43, getNewVersionNumber());
        // A new version is reported once; the next call answers 0 until a higher one arrives.
        assertEquals(0, getNewVersionNumber());
        VersionCheck.KnownLastVersion(game, 44, "1.44");
        assertEquals(44, getNewVersionNumber());
        assertEquals(0, getNewVersionNumber());
    }

    @Test
    public void crashCounterCountsAStartAfterAnUncleanExit() {
        // Stopping cleanly first means the next start counts no crash.
        Game.stop(); // a clean exit
        Game.start();
        assertEquals(0, getCrashNumber());
        CrashHelper.isRunning = false; // the process died without onStop
        Game.start();
        assertEquals(1, getCrashNumber());
    }

    @Test
    public void closeApplicationGoesToBackgroundOrEnds() {
        // false only sends the task to the back; true finishes the game, clears isRunning and
        // kills the process, which the shadow records until cleared.
        closeApplication(false);
        assertTrue(shadowOf(game).isTaskMovedToBack() && !game.isFinishing());
        closeApplication(true);
        assertTrue(game.isFinishing() && !CrashHelper.isRunning);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        ShadowProcess.clearKilledProcesses();
    }
}
