/*
 * Runs the game once from launch to end under Robolectric and prints what happens. The launch
 * intent takes run_params from the system property that GameStart sets, the push service started
 * during launch is run, and Back is pressed. The resulting prompt's message is printed before the
 * game stops.
 */
package com.zalvera.baliboo;

import android.app.AlertDialog;
import android.content.Intent;

import com.zalvera.integrations.CommonUtilites;
import com.zalvera.integrations.gcm.PushHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * One run of the game as a user launches it, for GameStart: created, started, resumed, the Back
 * key, then paused, stopped, destroyed, with the log on stdout.
 */
@RunWith(RobolectricTestRunner.class)
public class GameRun {
    @Test
    public void run() {
        // Sends every log line, including the engine's, to stdout.
        ShadowLog.stream = System.out;
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Empty when GameStart was given no argument; then the intent carries no extra at all.
        String params = System.getProperty("run_params", "");
        if (!params.isEmpty()) {
            launch.putExtra("run_params", params);
        }
        GameActivity game = Game.start(launch);
        // the device runs the push service that the GCM receiver started, as it does for the registration
        PushHost.runStarted(game.getApplication());
        System.out.println("start: run_params=" + CommonUtilites.getRunParameters());

        game.onBackPressed();
        Game.idle();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // There is no prompt if Back showed no dialog, so there is nothing to print.
        if (prompt != null) {
            System.out.println("start: on screen: " + Shadows.shadowOf(prompt).getMessage());
        }
        Game.stop();
        System.out.println("start: the game ended");
    }
}
