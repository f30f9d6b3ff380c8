/*
 * Drives the calls the engine makes to show alerts, progress spinners, browser and mail intents,
 * clipboard text, the FAQ and survey web layers and the rate prompt, and checks both what appears
 * on screen and what is reported back through Game.engine(). Each test gets a fresh GameActivity
 * from start(). The helpers shown(), click(), mailed() and page() each run Game.idle() before they
 * look, so posted UI work has already happened. Engine callbacks are compared as a slice of
 * Game.engine() taken from a recorded size, so calls made by earlier steps do not count.
 */
package com.zalvera.integrations;

import static android.content.DialogInterface.*;
import static com.zalvera.integrations.CommonUtilites.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import com.zalvera.baliboo.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;
import java.io.File;
import java.util.Arrays;


/** What the engine shows over the game. */
@RunWith(RobolectricTestRunner.class)
public class BridgeDialogsTest {
    private final GameActivity game = start();

    /**
     * The FAQ and survey layers are closed before Game.start(), so page() only finds a layer that
     * this test opened.
     */
    private static GameActivity start() {
        FaqIntegration.done(); // a layer left by an earlier test's activity
        SurveyIntegration.done();
        return Game.start();
    }

    private static AlertDialog shown() {
        Game.idle();
        // Only the latest alert dialog is examined, and a dismissed one counts as none, so null
        // means no prompt is up. Passing that null to click() fails on getButton.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        Game.idle();
    }

    private Intent mailed() {
        Game.idle();
        // The started activity carries the mail intent as its EXTRA_INTENT. Each call consumes the
        // next started activity, in order.
        return shadowOf(game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The page of the FAQ or survey layer, or null. */
    private WebView page() {
        Game.idle();
        ViewGroup content = game.findViewById(android.R.id.content);
        // The first RelativeLayout under the content root that has children is taken as the layer,
        // and its first child is the page. A removed or emptied layer yields null, which is how
        // the hide checks see the layer close.
        for (int i = 0; i < content.getChildCount(); i++)
            if (content.getChildAt(i) instanceof RelativeLayout && ((ViewGroup) content.getChildAt(i)).getChildCount() > 0)
                return (WebView) ((ViewGroup) content.getChildAt(i)).getChildAt(0);
        return null;
    }

    @Test
    public void alertAndQuestionDialogsAnswerTheEngine() {
        // The engine log persists for the whole test, so only the entries after this index are
        // compared.
        int before = Game.engine().size();
        showAlertDialog("Saved", "Your game is saved", "OK");
        assertEquals("Your game is saved", shadowOf(shown()).getMessage());
        click(shown(), BUTTON_NEUTRAL);
        showAlertDialogQuestion("Shop", "Buy?", "Yes", "No");
        click(shown(), BUTTON_POSITIVE);
        showAlertDialogQuestion("Shop", "Buy?", "Yes", "No");
        click(shown(), BUTTON_NEGATIVE);
        // Neutral answers the plain alert with no argument. In the question response, positive
        // maps to 0 and negative to 1.
        assertEquals(Arrays.asList("alertDialogResponse()", "alertDialogQuestionResponse(0)",
                "alertDialogQuestionResponse(1)"), Game.engine().subList(before, Game.engine().size()));
    }

    @Test
    public void progressDialogsShowAndHide() {
        showFullScreenProgressDailog();
        Game.idle();
        Dialog full = ShadowDialog.getLatestDialog();
        // The full-screen spinner must not be cancelable. Whether hiding worked is checked later,
        // through this held reference, after the cancelable one has replaced it as the latest
        // dialog.
        assertTrue(full.isShowing() && !shadowOf(full).isCancelable());
        hideFullScreenProgressDailog();
        showCancellableProgressDailog();
        Game.idle();
        assertTrue(!full.isShowing() && shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
        BaseIntegration.showProgressDialog();
        // BaseIntegration's progress dialog is an AlertDialog, so its message can be read through
        // the AlertDialog shadow.
        assertEquals("Loading...", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        BaseIntegration.dismissProgressDialog();
    }

    @Test
    public void urlMailProfileAndClipboard() {
        openUrl("https://example.com/help");
        assertEquals("https://example.com/help", shadowOf(game).getNextStartedActivity().getDataString());
        showEmailDailog("help@example.com");
        Intent mail = mailed();
        assertArrayEquals(new String[]{"help@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        showSendProfileDialog("/sdcard/UserProfile.xz", "help@example.com", ""); // no subject: the default
        mail = mailed();
        // The empty subject was replaced by this default text.
        assertEquals("send_email_subject", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The profile path is attached as a file Uri in EXTRA_STREAM.
        assertEquals(Uri.fromFile(new File("/sdcard/UserProfile.xz")), mail.getParcelableExtra(Intent.EXTRA_STREAM));
        copyToClipboard("GIFT-7");
        // The idle lets any posted clipboard write run before the primary clip is read.
        Game.idle();
        assertEquals("GIFT-7", game.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
    }

    @Test
    public void faqPageShowsOverTheGameOneAtATime() {
        showFAQPage("faq/index.html", 10, 20, 300, 200);
        // This second request arrives while a page is up and must be ignored: the loaded URL is
        // still the first one, and the layer holds a single page.
        showFAQPage("faq/other.html", 0, 0, 1, 1);
        WebView faq = page();
        // The relative path is loaded from the app's asset folder.
        assertEquals("file:///android_asset/faq/index.html", shadowOf(faq).getLastLoadedUrl());
        assertEquals(1, ((ViewGroup) faq.getParent()).getChildCount());
        hideFAQPage();
        assertNull(page());
    }

    @Test
    public void completedSurveyReachesTheEngineAndHides() {
        showSurveyPage("survey.html", 0, 0, 320, 480);
        WebView survey = page();
        assertEquals("file:///android_asset/survey.html", shadowOf(survey).getLastLoadedUrl());
        // Ordinary navigation inside the survey is left to the WebView (false). The survey
        // complete link is taken over (true), closes the layer and hands the id query value to the
        // engine.
        assertFalse(shadowOf(survey).getWebViewClient().shouldOverrideUrlLoading(survey, "file:///android_asset/q2.html"));
        assertTrue(shadowOf(survey).getWebViewClient().shouldOverrideUrlLoading(survey, "survey://complete?id=spring7"));
        assertNull(page());
        assertTrue(Game.engine().contains("surveyComplete(spring7)"));
    }

    @Test
    public void ratePromptNeedsSevenLaunchesAndThreeDaysUntilDeclined() {
        SharedPreferences prefs = game.getSharedPreferences("apprater", 0);
        // Three days in milliseconds: 3 × 86,400,000.
        long threeDaysAgo = System.currentTimeMillis() - 3 * 86400000L;
        prefs.edit().putLong("date_firstlaunch", threeDaysAgo).commit();
        // The loop numbers launches 2 to 6, five calls in all, and none of them shows the prompt.
        // The next call, numbered 7, does.
        for (int launch = 2; launch < 7; launch++) AppRater.app_launched(game);
        assertNull(shown());
        AppRater.app_launched(game);
        assertEquals(game.getString(R.string.rate_title, "Baliboo"), shadowOf(shown()).getTitle());
        click(shown(), BUTTON_NEUTRAL); // Later: a new wait
        // After Later, seven more launches inside the new wait show nothing. The prompt returns
        // only once the first-launch date is pushed back three days again.
        for (int launch = 0; launch < 7; launch++) AppRater.app_launched(game);
        assertNull(shown());
        prefs.edit().putLong("date_firstlaunch", threeDaysAgo).commit();
        AppRater.app_launched(game);
        click(shown(), BUTTON_NEGATIVE); // No: never again
        // After No, even a first-launch date one millisecond after the epoch brings no prompt.
        // showRateAppDialog still opens it directly, and its positive button starts the market URL
        // from resources.
        prefs.edit().putLong("date_firstlaunch", 1).commit();
        AppRater.app_launched(game);
        assertNull(shown());
        showRateAppDialog();
        click(shown(), BUTTON_POSITIVE);
        assertEquals(game.getString(R.string.goto_market_url), shadowOf(game).getNextStartedActivity().getDataString());
    }
}
