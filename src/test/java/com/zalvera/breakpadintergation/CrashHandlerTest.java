/*
 * A crash writes a report that includes the saved profile file, and the next start offers to send
 * it. The test installs a recording default handler, starts the game, writes a profile and passes
 * an exception to the handler then in place. A second start must show the send prompt, and its
 * positive button starts a chooser whose attached files hold the exception and the profile. A
 * third start must show no new prompt.
 */
package com.zalvera.breakpadintergation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import com.zalvera.baliboo.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import java.io.File;
import java.nio.file.Files;
import java.util.*;

/** A crash leaves a report with the profile, offered for sending at the next start. */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    @Test
    public void crashReportIsOfferedAndSentWithTheProfile() throws Exception {
        // Restored in finally so that later tests keep the JVM's own handler.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> before = new ArrayList<>();
        // Installed before the start, so any handler the game sets afterwards can pass the
        // exception on to this one.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> before.add(e));
        try {
            GameActivity game = Game.start();
            Files.write(new File(game.getFilesDir(), "UserProfile.xz").toPath(), "level=9".getBytes());
            Throwable boom = new IllegalStateException("boom");
            // Calls the current default handler, the one set during the start, directly instead of
            // throwing, so the test thread survives.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
            // The recorded exception shows that the game's handler passes the crash on to the
            // handler it replaced.
            assertEquals(List.of(boom), before);

            game = Game.start();
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(game.getString(R.string.promt_message), shadowOf(prompt).getMessage());
            assertEquals("Send", prompt.getButton(AlertDialog.BUTTON_POSITIVE).getText());
            prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Game.idle();
            Intent chooser = shadowOf(game).getNextStartedActivity();
            assertEquals("Sending crash report...", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
            StringBuilder sent = new StringBuilder();
            // Every file attached in EXTRA_STREAM is read back from disk and joined for the checks
            // below.
            for (Uri file : chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM))
                sent.append(new String(Files.readAllBytes(new File(file.getPath()).toPath())));
            assertTrue(sent.toString().contains("IllegalStateException: boom"));
            assertTrue(sent.toString().contains("level=9"));

            Game.start();
            // No new dialog after a report was sent, so the latest one is still the earlier
            // prompt.
            assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog()); // sent: not offered again
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
