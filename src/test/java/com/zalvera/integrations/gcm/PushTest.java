/*
 * Checks push handling end to end. gcm() builds the intent the push server would broadcast, sends
 * it and has PushHost run the resulting service. The test then reads engine calls, posted
 * notifications and AppMetr's stored event files. reset() clears AppMetr's server state before
 * each test.
 */
package com.zalvera.integrations.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.appmetr.android.AppMetr;
import com.google.android.gcm.GCMRegistrar;
import com.zalvera.baliboo.Game;
import com.zalvera.integrations.AppMetrIntegration;
import com.zalvera.integrations.CommonUtilites;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Application app;

    @Before
    public void reset() {
        app = RuntimeEnvironment.getApplication();
        AppMetr.resetServer();
    }

    /** What the push server sends. */
    private void gcm(String action, String... extras) {
        // Both the package and the category are set to the app's own package.
        Intent intent = new Intent(action).setPackage(app.getPackageName()).addCategory(app.getPackageName());
        // Extras come as key and value pairs. An odd count would fail on the missing value.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        app.sendBroadcast(intent);
        PushHost.runStarted(app);
    }

    private void push(String... extras) { // a message
        gcm("com.google.android.c2dm.intent.RECEIVE", extras);
    }

    private int calls(String prefix) {
        int n = 0;
        for (String line : Game.engine()) if (line.startsWith(prefix)) n++;
        return n;
    }

    /** The notifications on screen: the text | what a tap opens. */
    private List<String> notices() {
        List<String> shown = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications()) {
            // A tap target is shown as its data URI when it has one, and otherwise as its
            // run_params extra.
            Intent tap = shadowOf(n.contentIntent).getSavedIntent();
            shown.add(n.extras.getCharSequence(Notification.EXTRA_TEXT) + " | "
                    + (tap.getData() != null ? tap.getDataString() : tap.getStringExtra("run_params")));
        }
        return shown;
    }

    /** The events tracked since the start, after closing the open batch. */
    private String tracked() throws Exception {
        // Flushing first writes the open batch to a file. Each file named in the comma-separated
        // list in AppMetr's preferences is then read as UTF-8 and appended.
        AppMetrIntegration.flush();
        StringBuilder all = new StringBuilder();
        for (String name : app.getSharedPreferences("AppMetrAndroid", 0).getString("AppMetr-FileList", "").split(",")) {
            all.append(new String(java.nio.file.Files.readAllBytes(app.getFileStreamPath(name).toPath()), "UTF-8"));
        }
        return all.toString();
    }

    @Test
    public void firstStartRegistersAndLaterStartsPassTheKeptIdUntilUnregistered() throws Exception {
        Game.start();
        // The first start leads to exactly one push service run, the registration.
        assertEquals(1, PushHost.runStarted(app));
        String id = GCMRegistrar.getRegistrationId(app);
        assertNotEquals("", id);
        assertEquals(1, calls("registerPushId(" + id + ")"));
        assertTrue(GCMRegistrar.isRegisteredOnServer(app));
        // The registration id is tracked as the $pushId attribute.
        assertTrue(tracked().contains("{\"$pushId\":\"" + id + "\"}"));
        Game.stop();

        Game.start();
        // A later start runs no registration and passes the kept id to the engine again. That
        // makes two registerPushId calls, both with this id.
        assertEquals(0, PushHost.runStarted(app));
        assertEquals(2, calls("registerPushId(" + id + ")"));
        assertEquals(2, calls("registerPushId("));

        // An unregistered reply clears the stored id and tracks $pushId as null.
        gcm("com.google.android.c2dm.intent.REGISTRATION", "unregistered", app.getPackageName());
        assertEquals("", GCMRegistrar.getRegistrationId(app));
        assertTrue(tracked().contains("{\"$pushId\":null}"));
        Game.stop();
    }

    @Test
    public void pushPullsCommandsTracksReceiptAndNotifiesWithLocArgs() throws Exception {
        Game.start();
        PushHost.runStarted(app);
        AppMetrIntegration.startCommandCapture();
        // The queued command is pulled when the push arrives and executed by the engine.
        AppMetr.queueServerCommand(new JSONObject("{\"commandId\":\"p1\"}"));
        JSONObject alert = new JSONObject().put("loc-key", "Hi %s, %d gems").put("loc-args", new JSONArray("[\"Bob\",5]"));
        push("messageID", "m1", "aps", new JSONObject().put("alert", alert).toString());
        assertEquals(1, calls("executeCommand(p1, "));
        // loc-key is formatted with loc-args: "Hi %s, %d gems" with Bob and 5 gives "Hi Bob, 5
        // gems". The tap carries --push= followed by the unformatted key.
        assertEquals(List.of("Hi Bob, 5 gems | --push=Hi %s, %d gems"), notices());

        // A registration error is tracked as pushError, with its text as the description.
        gcm("com.google.android.c2dm.intent.REGISTRATION", "error", "SERVICE_NOT_AVAILABLE");
        String tracked = tracked();
        // The receipt is tracked with the push's messageID.
        assertTrue(tracked.contains("\"event\":\"log\\/push_received\",\"properties\":{\"messageID\":\"m1\"}"));
        assertTrue(tracked.contains("\"event\":\"pushError\",\"properties\":{\"description\":\"SERVICE_NOT_AVAILABLE\"}"));
        Game.stop();
    }

    @Test
    public void onlyANewerVersionIsRememberedAndLeadsToTheStore() throws Exception {
        Game.start();
        PushHost.runStarted(app);
        int installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        String aps = "{\"alert\":{\"loc-key\":\"promt_exit_yes\"}}";
        // Pushes carrying the installed version code, or one lower, show nothing and leave the
        // remembered new version at 0.
        push("versionCode", String.valueOf(installed), "aps", aps);
        push("versionCode", String.valueOf(installed - 1), "aps", aps);
        assertEquals(List.of(), notices());
        assertEquals(0, CommonUtilites.getNewVersionNumber());

        // Only a higher version code notifies. The notification's tap opens the store page for the
        // package, and the number is remembered.
        push("versionCode", String.valueOf(installed + 1), "versionName", "9.9", "aps", aps);
        assertEquals(List.of("Yes | market://details?id=com.zalvera.baliboo"), notices());
        assertEquals(installed + 1, CommonUtilites.getNewVersionNumber());
        Game.stop();
    }
}
