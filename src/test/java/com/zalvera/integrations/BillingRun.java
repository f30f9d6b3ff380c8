/*
 * Helpers that let the billing tests act both as the engine and as the device: start the game,
 * collect the engine lines a step adds, find a screen started for a result, and feed its answer
 * back. purchases() and answer() both end with Game.idle(), so posted work and the answers of
 * background tasks arrive before any line is read. setStatic resets private static billing flags
 * between tests.
 */
package com.zalvera.integrations;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.content.Intent;

import com.zalvera.baliboo.Game;
import com.zalvera.baliboo.GameActivity;

import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

/** What the billing tests do as the engine and the device. */
final class BillingRun {
    /** The game started; background tasks then run at once, their answers on Game.idle(). */
    static GameActivity start() {
        GameActivity game = Game.start();
        // An inline executor makes AsyncTask work run on the calling thread, so only its posted
        // answers wait for Game.idle().
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        return game;
    }

    /** The engine's purchase lines that the step brings. */
    static List<String> purchases(Runnable step) {
        // Only lines appended after this index count: with 12 lines before and 3 added,
        // subList(12, 15) is filtered to those starting with "purchase".
        int seen = Game.engine().size();
        step.run();
        Game.idle();
        List<String> all = Game.engine();
        return all.subList(seen, all.size()).stream().filter(l -> l.startsWith("purchase")).collect(Collectors.toList());
    }

    /** The next screen with that action that the game started for a result, or null. */
    static IntentForResult screen(Activity game, String action) {
        IntentForResult started;
        // Each call takes a screen off the shadow's queue, so screens with other actions are
        // dropped for good and later calls never see them.
        while ((started = shadowOf(game).getNextStartedActivityForResult()) != null
                && !action.equals(started.intent.getAction())) {
        }
        return started;
    }

    /** The screen ends with that answer, which comes back to the game. */
    static void answer(GameActivity game, int requestCode, ActivityResult answer) {
        answer(game, requestCode, answer.getResultCode(), answer.getResultData());
    }

    static void answer(GameActivity game, int requestCode, int resultCode, Intent data) {
        game.onActivityResult(requestCode, resultCode, data);
        Game.idle();
    }

    /**
     * Passing null as the target works only because the field is static; setAccessible lets
     * private fields be written.
     */
    static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
