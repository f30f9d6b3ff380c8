/*
 * Checks what GameActivity does when run through Game. A start puts a Cocos2dx GL surface first in
 * the content view, logs "initMemory()" to the engine, registers the activity with BaseIntegration
 * and starts CrashHelper, which stop ends again. Back tells the engine, then shows an exit prompt
 * whose positive button starts the home screen without finishing the activity. The run_params
 * extra of the launch intent and of later intents sets the run parameters.
 */
package com.zalvera.baliboo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;

import com.zalvera.integrations.BaseIntegration;
import com.zalvera.integrations.CommonUtilites;
import com.zalvera.integrations.CrashHelper;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    @Test
    public void startShowsTheGameAndStartsTheIntegrations() {
        GameActivity game = Game.start();
        ViewGroup content = game.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
        assertTrue(Game.engine().contains("initMemory()"));
        assertSame(game, BaseIntegration.getActivity());
        assertTrue(CrashHelper.isRunning);

        Game.stop();
        assertFalse(CrashHelper.isRunning);
    }

    @Test
    public void backKeyAsksBeforeLeavingForHome() {
        GameActivity game = Game.start();
        game.onBackPressed();
        // The prompt is posted, so it exists only after the main looper is drained.
        Game.idle();

        assertTrue(Game.engine().contains("nativeOnBackPressed()"));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(game.getString(R.string.promt_exit), shadowOf(prompt).getMessage());
        assertEquals(game.getString(R.string.promt_exit_no), prompt.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Game.idle();

        Intent home = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // Leaving for home keeps the activity alive rather than finishing it.
        assertFalse(game.isFinishing());
    }

    @Test
    public void runParametersComeFromTheLaunchAndTheNewIntent() {
        GameActivity game = Game.start(new Intent().putExtra("run_params", "--level=3"));
        assertEquals("--level=3", CommonUtilites.getRunParameters());
        // Only run_params was given, so the secure run parameters stay empty.
        assertEquals("", CommonUtilites.getSecureRunParameters());

        Game.controller.newIntent(new Intent().putExtra("run_params", "--push=gift"));
        assertEquals("--push=gift", CommonUtilites.getRunParameters());
        Game.controller.newIntent(new Intent());
        // An intent without the extra resets the parameters to "" instead of keeping the previous
        // value.
        assertEquals("", CommonUtilites.getRunParameters());
    }
}
