/*
 * Checks the expansion download flow through the lines logged under the Downloader tag. The game's
 * client binds to the service on start, an alarm broadcast starts the service, DownloadHost runs
 * that start, and the connected client logs the resulting unlicensed state. setUp and tearDown
 * disconnect any client left from another test, so connection counts start clean.
 */
package com.zalvera.integrations.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.ServiceConnection;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.zalvera.baliboo.Game;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** The expansion download service, its alarm receiver and the game's client. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * The log line expected when the download ends in STATE_FAILED_UNLICENSED.
     */
    private static final String UNLICENSED = "Download state: " + IDownloaderClient.STATE_FAILED_UNLICENSED;
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // a client left connected by an earlier test in this JVM
        DownloaderClientImpl.onActivityStop();
    }

    @After
    public void tearDown() {
        DownloaderClientImpl.onActivityStop();
    }

    private static List<String> downloader() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Downloader")) {
            lines.add(item.msg);
        }
        return lines;
    }

    /** The download client's connections among those the app bound or unbound. */
    private static int clients(List<ServiceConnection> connections) {
        int n = 0;
        for (ServiceConnection c : connections) {
            // Connections are matched by class name prefix, so the marshaller's nested connection
            // classes count too.
            n += c.getClass().getName().startsWith(DownloaderClientMarshaller.class.getName()) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void alarmRestartsTheDownloadWhichEndsUnlicensedForTheConnectedClient() {
        Game.start();
        assertTrue(downloader().contains("Connected to the download service"));
        // Starts made before the alarm are cleared, so the next started service is the one the
        // alarm caused.
        shadowOf(app).clearStartedServices();

        // the alarm fires: its receiver starts the service, which the device then runs
        app.sendBroadcast(new Intent(app, DownloadAlarmReceiver.class));
        Game.idle();
        // Peeking leaves the start queued for runStarted to run.
        Intent started = shadowOf(app).peekNextStartedService();
        assertEquals(DownloaderServiceImpl.class.getName(), started.getComponent().getClassName());
        DownloadHost.runStarted(app);
        Game.idle();

        assertTrue(downloader().contains(UNLICENSED));
        Game.stop();
    }

    @Test
    public void clientConnectsOnResumeAndDisconnectsOnStop() {
        // Unbound connections may remain from earlier tests, so the count after stopping is
        // compared with this baseline plus one.
        int unbound = clients(shadowOf(app).getUnboundServiceConnections());
        Game.start();
        assertEquals(1, clients(shadowOf(app).getBoundServiceConnections()));
        assertTrue(downloader().contains("Connected to the download service"));

        Game.controller.pause().stop();
        Game.idle();
        assertEquals(0, clients(shadowOf(app).getBoundServiceConnections()));
        assertEquals(unbound + 1, clients(shadowOf(app).getUnboundServiceConnections()));
        // a stopped game hears nothing from the service
        shadowOf(app).clearStartedServices();
        // The receiver is called directly. With the client disconnected, the unlicensed state is
        // not logged.
        new DownloadAlarmReceiver().onReceive(app, new Intent());
        DownloadHost.runStarted(app);
        Game.idle();
        assertFalse(downloader().contains(UNLICENSED));

        // back in front, it connects again and hears where the download stands
        Game.controller.restart().resume();
        Game.idle();
        assertEquals(1, clients(shadowOf(app).getBoundServiceConnections()));
        assertTrue(downloader().contains(UNLICENSED));
        Game.stop();
    }
}
