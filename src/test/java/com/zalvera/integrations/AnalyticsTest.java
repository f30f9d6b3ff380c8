/*
 * Checks analytics from engine calls through to what is stored or sent. Batches are read from the
 * files named in the AppMetr preference list, engine calls from the "game" log and AppsFlyer
 * events from the library's received list. The tests cover batching and closing on pause, command
 * capture, AppsFlyer install and purchase events, the five-minute limit on registration
 * properties, and the one-time carry-over of PixAPI preferences.
 */
package com.zalvera.integrations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import com.appmetr.android.AppMetr;
import com.appsflyer.AppsFlyerLib;
import com.zalvera.baliboo.Game;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private Application app;

    @Before
    public void reset() {
        // Static state outlives a test, so the server queue, the AppsFlyer events, the pause time
        // and the referrer are reset here.
        app = RuntimeEnvironment.getApplication();
        AppMetr.resetServer();
        AppsFlyerLib.reset();
        ReflectionHelpers.setStaticField(AppMetrIntegration.class, "lastSessionPauseTime", 0L);
        ReflectionHelpers.setStaticField(MobiGoogleAnalyticTracker.class, "referrer", "");
    }

    /** The app's next start in a new process: no session yet, then GameApplication created. */
    private void nextStart() {
        // A new process has no session yet; onCreate then runs GameApplication's start as if
        // freshly launched.
        ReflectionHelpers.setStaticField(AppMetrIntegration.class, "isSessionStarted", false);
        app.onCreate();
    }

    /** The closed batches, oldest first. */
    private List<JSONObject> batches() throws Exception {
        List<JSONObject> batches = new ArrayList<>();
        for (String name : app.getSharedPreferences("AppMetrAndroid", 0).getString("AppMetr-FileList", "").split(",")) {
            File file = new File(app.getFilesDir(), name);
            // Names in the list whose files are gone are skipped.
            if (file.exists()) batches.add(new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8")));
        }
        return batches;
    }

    private int count(String part) throws Exception {
        // A split with limit -1 keeps trailing empty strings, so pieces minus one is the number of
        // matches: "xAyA" split on "A" gives 3 pieces, which is 2 matches.
        return batches().toString().split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    private int executed(String commandId) {
        int n = 0;
        // Counts engine lines that start with "executeCommand(<id>, ".
        for (String line : Game.engine()) if (line.startsWith("executeCommand(" + commandId + ", ")) n++;
        return n;
    }

    @Test
    public void startTracksTheInstallUrlAndTheEngineEventsInBatches() throws Exception {
        Game.start();
        // the store's referrer comes after the start, as on a device
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=shop"));
        Game.idle();
        AppMetrIntegration.updateRegDate(1400000000.9, "DE", "de", 5, "1.41");
        AppMetrIntegration.trackPurchaseComplete("order1", "EUR", 1.99f, "gems", "gem", 100);
        AppMetrIntegration.trackLevelUp(6, 1, 2, 3, 4, 5);
        AppMetrIntegration.LogPixAPICustomEvent("quest", "{\"id\":7}");
        AppMetrIntegration.LogPixAPICustomEvent("broken", "{\"id\":");
        AppMetrIntegration.track("{\"action\":\"raw\",\"x\":1}");
        AppMetrIntegration.trackAttachProperties("{\"$gold\":10}");
        AppMetrIntegration.trackExperimentStart("exp", "B");
        AppMetrIntegration.trackExperimentEnd("exp");
        AppMetrIntegration.trackOptions("cmd", "[{\"a\":1}]", null, null);
        AppMetrIntegration.trackOptions("cmd", "[]", "bad", "why");
        // The flush closes the first batch, so the event logged after it opens the second batch,
        // which the pause in stop closes.
        AppMetrIntegration.flush();
        AppMetrIntegration.LogPixAPICustomEvent("after", "");
        Game.stop(); // pausing closes the open batch

        List<JSONObject> batches = batches();
        assertEquals(2, batches.size());
        JSONArray first = batches.get(0).getJSONArray("batch");
        StringBuilder actions = new StringBuilder();
        for (int i = 0; i < first.length(); i++) actions.append(first.getJSONObject(i).getString("action")).append(' ');
        // The "broken" event with malformed JSON adds no action, so exactly one trackEvent, from
        // "quest", appears.
        assertEquals("trackInstallURL attachProperties trackSession trackPayment trackLevel trackEvent raw"
                + " attachProperties trackExperiment trackExperiment trackOptions trackOptions ", actions.toString());
        for (String part : new String[] {"\"installUrl\":\"utm_source=shop\"", "\"$country\":\"DE\"",
                "\"psUserSpentCurrencyCode\":\"EUR\"", "\"orderId\":\"gems\",\"transactionId\":\"order1\"",
                "\"processor\":\"google_play\"", "\"level\":6", "\"event\":\"quest\",\"properties\":{\"id\":7}"}) {
            assertTrue(part, first.toString().contains(part));
        }
        assertEquals("after", batches.get(1).getJSONArray("batch").getJSONObject(0).getString("event"));
        // The second batch has batchId 1.
        assertEquals(1, batches.get(1).getInt("batchId"));
    }

    @Test
    public void serverCommandsReachTheEngineOnceWhileCaptured() throws Exception {
        Game.start();
        AppMetr.queueServerCommand(new JSONObject("{\"commandId\":\"c1\",\"type\":\"promo\"}"));
        AppMetrIntegration.pullCommands();
        // Commands pulled while capture is off are not executed.
        assertEquals(0, executed("c1"));
        AppMetrIntegration.startCommandCapture();
        AppMetrIntegration.pullCommands();
        AppMetrIntegration.pullCommands();
        AppMetrIntegration.stopCommandCapture();
        AppMetr.queueServerCommand(new JSONObject("{\"commandId\":\"c2\"}"));
        AppMetrIntegration.pullCommands();
        // Two pulls while capturing run c1 only once, and c2, pulled after capture stops, is never
        // run.
        assertEquals("1 0", executed("c1") + " " + executed("c2"));
        Game.stop();
    }

    @Test
    public void appsFlyerTracksTheInstallAndPurchasesWithCurrency() throws Exception {
        Game.start();
        AppsFlyerIntegration.trackIAP("gems_100", "USD", "0.99");
        List<JSONObject> sent = AppsFlyerLib.received();
        // One install event is sent on start, then one for the purchase.
        assertEquals(2, sent.size());
        assertEquals("{\"app_id\":\"com.zalvera.baliboo\",\"dev_key\":\"YOUR_APPSFLYER_DEV_KEY\",\"event\":\"install\"}",
                sent.get(0).toString());
        assertEquals("{\"app_id\":\"com.zalvera.baliboo\",\"dev_key\":\"YOUR_APPSFLYER_DEV_KEY\",\"event\":\"gems_100\","
                + "\"value\":\"0.99\",\"currency\":\"USD\"}", sent.get(1).toString());
        Game.stop();
    }

    @Test
    public void registrationPropertiesAtMostOnceInFiveMinutes() throws Exception {
        Game.start();
        AppMetrIntegration.updateRegDate(1400000000, "US", "en", 1, "1.41");
        // The second call comes within five minutes of the first, so it adds no properties.
        AppMetrIntegration.updateRegDate(1400000000, "US", "en", 2, "1.41");
        // five minutes later (the rule reads the wall clock)
        ReflectionHelpers.setStaticField(AppMetrIntegration.class, "lastSessionPauseTime",
                System.currentTimeMillis() - 300000);
        // The pause time is moved back 300000 ms, which is five minutes, so this call adds
        // properties again.
        AppMetrIntegration.updateRegDate(1400000000, "US", "en", 3, "1.41");
        Game.controller.pause().resume();
        // After the pause and resume, this call adds no properties.
        AppMetrIntegration.updateRegDate(1400000000, "US", "en", 4, "1.41");
        Game.stop();
        assertEquals(2, count("\"action\":\"attachProperties\""));
        // Only levels 1 and 3 were stored, which gives two attachProperties actions.
        assertEquals(2, count("\"$level\":1,") + count("\"$level\":3,"));
        assertEquals(2, count("\"action\":\"trackSession\""));
    }

    @Test
    public void pixApiCarryOverCopiesOnlyAbsentKeys() throws Exception {
        // These PixAPI preferences are meant to carry over into AppMetr's on the first start.
        app.getSharedPreferences("PixAPIMobile", 0).edit().putInt("PixApiBatchID", 7)
                .putInt("PixApi-LastFileIndex", 3).putString("PixApi-FileList", "pix3")
                .putString("PixApi-LastProcessed-CommandID", "c8").commit();
        SharedPreferences appMetr = app.getSharedPreferences("AppMetrAndroid", 0);
        appMetr.edit().putInt("AppMetr-FileIndex", 9).commit();
        nextStart(); // the first start with the new library
        Game.start();
        AppMetrIntegration.LogPixAPICustomEvent("e", null);
        AppMetrIntegration.flush();
        // The existing AppMetr-FileIndex 9 is kept rather than replaced by PixApi-LastFileIndex 3,
        // so the new batch is appmetr_batch9.json, listed after the carried-over pix3.
        assertEquals("pix3,appmetr_batch9.json", appMetr.getString("AppMetr-FileList", ""));
        // The batch id continues from the carried-over 7.
        assertEquals(7, batches().get(0).getInt("batchId"));
        assertEquals("c8", appMetr.getString("AppMetr-LastProcessedCommandID", null));
        Game.stop();
    }
}
