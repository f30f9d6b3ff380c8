/*
 * Runs GameActivity under Robolectric the way a launch does: start prepares the host services,
 * builds the activity with the intent, runs create, start and resume through setup, and drains the
 * main looper. stop pauses, stops and destroys the same activity, idle runs posted main-thread
 * work, and engine collects the messages logged under the tag "game".
 */
package com.zalvera.baliboo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the game as the launcher does (GameApplication, then GameActivity created, started and
 * resumed) and reads what reached the engine stand-in.
 */
public final class Game {
    /**
     * Holds only the most recent start's controller; stop and the tests' newIntent and pause calls
     * act on it, so they must follow a start.
     */
    public static ActivityController<GameActivity> controller;

    private Game() {
    }

    public static GameActivity start() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    public static GameActivity start(Intent launch) {
        // Runs before the activity is built, because creating it already uses these services.
        Host.prepare(RuntimeEnvironment.getApplication());
        // setClass replaces any target, so every launch intent starts GameActivity.
        launch.setClass(RuntimeEnvironment.getApplication(), GameActivity.class);
        controller = Robolectric.buildActivity(GameActivity.class, launch).setup();
        idle();
        return controller.get();
    }

    /** Pauses, stops and destroys the activity, as leaving the game does. */
    public static void stop() {
        controller.pause().stop().destroy();
        idle();
    }

    /** Runs what is posted to the main thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The engine stand-in's log lines so far, such as "registerPushId(abc)". */
    public static List<String> engine() {
        List<String> calls = new ArrayList<>();
        // Only messages logged under the tag "game" are kept, in log order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("game")) {
            calls.add(item.msg);
        }
        return calls;
    }
}
