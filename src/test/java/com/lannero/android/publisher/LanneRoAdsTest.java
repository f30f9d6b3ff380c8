/*
 * Runs the game's activity under Robolectric and drives the ad views against the ad server they
 * request from. Tests check the banner's request and strip, touch paging and rotation period, the
 * interstitial's closing delay, colour, spinner and referrer file, and the mobwall activity. Every
 * test records the listener's callbacks in calls. Because requests and images load on other
 * threads, each test waits through await, which sleeps briefly and idles the main looper until a
 * condition holds. Banners made through banner are kept so stop can halt them after each test.
 */
package com.lannero.android.publisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lannero.android.publisher.http.LanneRoAdCampaign;
import com.lannero.android.publisher.http.LanneRoAdObject;
import com.lannero.android.publisher.http.LanneRoRequestHTTP;
import com.lannero.android.publisher.views.LanneRoAdBanner;
import com.lannero.android.publisher.views.LanneRoAdInterstitial;
import com.lannero.android.publisher.views.LanneRoAdListener;
import com.lannero.android.publisher.views.LanneRoAdView;
import com.lannero.android.publisher.views.LanneRoMobwall;
import com.lannero.android.publisher.views.LanneRoMobwallActivity;
import com.zalvera.baliboo.Game;
import com.zalvera.baliboo.GameActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The LanneRo banner, interstitial and mobwall in the game's activity, against the ad server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LanneRoAdsTest {
    /**
     * This is the store page prefix that the ads open, and tests append the last part of the
     * advertiser's package to it.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=com.example.";
    private GameActivity game;
    private int width;
    /**
     * The callback log is kept in arrival order, for example "loaded 3" for a campaign of three
     * ads.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * stop halts each banner kept here once its test ends.
     */
    private final List<LanneRoAdBanner> banners = new ArrayList<>();

    /** The app's listener on its ad views. */
    private final LanneRoAdListener listener = new LanneRoAdListener() {
        public void onStartDownloadAds(LanneRoAdView view) { calls.add("start"); }
        public void onLoadAdFailed(LanneRoAdView view, String err) { calls.add("failed " + err); }
        public void onLoadAdSucceeded(LanneRoAdView view, LanneRoAdCampaign c) { calls.add("loaded " + c.getAds().size()); }
        public void onAdChanged(LanneRoAdView view, LanneRoAdObject ad) { calls.add("changed " + ad.getPackageNameAdvertiser()); }
        public void onAdClicked(LanneRoAdView view, LanneRoAdObject ad) { calls.add("clicked " + ad.getPackageNameAdvertiser()); }
        public void onAdDisappeared(LanneRoAdView view) { calls.add("disappeared"); }
    };

    @Before
    public void start() {
        game = Game.start();
        // The screen width sets both the scaled banner height and the width of one touch page.
        width = game.getResources().getDisplayMetrics().widthPixels;
    }

    @After
    public void stop() {
        banners.forEach(LanneRoAdBanner::stopOrPauseLanneRoAd);
    }

    /** Runs the main thread until the request, image and referrer threads have done their part. */
    private static void await(BooleanSupplier done) {
        // The limit is five seconds of wall-clock time, so a missing answer fails the test instead
        // of hanging it.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            assertTrue("no answer in time", System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Idling the main looper lets results posted by background threads run their
            // callbacks.
            Game.idle();
        }
    }

    /** Clicks the view and answers the URL that the activity opened. */
    private static String opened(View view, android.app.Activity activity) {
        view.performClick();
        // The click must start an ACTION_VIEW activity, and its data string is the URL that was
        // opened.
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        return open.getDataString();
    }

    private static int height(View image) {
        // This reads the bitmap's own height, which is the size the image was scaled to, not the
        // view's layout height.
        return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap().getHeight();
    }

    /** A banner of the pool in the game's screen, loaded from the ad server; its strip of ads. */
    private ViewGroup banner(long period) {
        LanneRoAdBanner banner = new LanneRoAdBanner(game, "baliboo-banner");
        banners.add(banner);
        // A period of 0 keeps the server's value, and a positive period is set as the app's own.
        if (period > 0) {
            banner.setBannerRotationPeriod(period);
        }
        banner.setLanneRoAdListener(listener);
        game.addContentView(banner, new ViewGroup.LayoutParams(-1, -2));
        banner.getLanneRoAd();
        // The strip sits two levels below the banner, and it gets one child per ad once the
        // campaign has loaded.
        ViewGroup strip = (ViewGroup) ((ViewGroup) banner.getChildAt(0)).getChildAt(0);
        await(() -> strip.getChildCount() > 0);
        return strip;
    }

    @Test
    public void bannerShowsThePoolsAdsOpensTheClickedOneStopsAndRestarts() {
        ViewGroup strip = banner(0);
        Uri request = Uri.parse(LanneRoRequestHTTP.geturl());
        assertEquals("https://R.lannero.mobi/baliboo-banner", request.getScheme() + "://" + request.getHost() + "/"
                + request.getQueryParameter("pool"));
        assertEquals("Android", request.getQueryParameter("os_name"));
        for (String name : new String[] {"osversion_name", "model_name", "brand_name", "lang"}) {
            // Device fields are checked only for being present, because their values depend on the
            // emulated device.
            assertFalse(name, request.getQueryParameter(name).isEmpty());
        }
        assertEquals("com.zalvera.baliboo", request.getQueryParameter("referrer"));
        assertEquals("1", request.getQueryParameter("disp_banner"));

        assertTrue(calls.toString(), calls.containsAll(List.of("start", "loaded 3")));
        assertEquals(3, strip.getChildCount());
        // Images are scaled from 320 wide to the screen width at 50 high, so a 480 pixel screen
        // gives 75.
        assertEquals(50 * width / 320, height(strip.getChildAt(0)));
        assertEquals(STORE + "puzzle", opened(strip.getChildAt(0), game));
        assertEquals(STORE + "racer", opened(strip.getChildAt(1), game));

        LanneRoAdBanner banner = banners.get(0);
        // Stopping empties the strip, and restarting loads the same three ads again.
        banner.stopOrPauseLanneRoAd();
        assertEquals(0, strip.getChildCount());
        banner.restartLanneRoAd();
        await(() -> strip.getChildCount() == 3);
        assertEquals(STORE + "farm", opened(strip.getChildAt(2), game));
    }

    private void install(String name) {
        PackageInfo app = new PackageInfo();
        app.packageName = name;
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = name;
        // The package is installed in Robolectric's package manager, so the app appears installed
        // on the device.
        shadowOf(game.getPackageManager()).installPackage(app);
    }

    @Test
    public void installedAdvertisersAreDroppedOnlyWhileTwoAdsRemain() {
        install("com.example.puzzle");
        ViewGroup strip = banner(0);
        // With puzzle installed, only racer and farm remain, and racer comes first.
        assertEquals(2, strip.getChildCount());
        assertEquals(STORE + "racer", opened(strip.getChildAt(0), game));
        // With both puzzle and farm installed, dropping both would leave one ad, so a new banner
        // keeps all three.
        install("com.example.farm");
        assertEquals(3, banner(0).getChildCount());
    }

    @Test
    public void anInterstitialAskingWhileABannerAsksGetsItsOwnPool() {
        // The paused executor holds the interstitial's request task, and restoring the serial
        // executor lets the banner's request run normally.
        PausedExecutorService held = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(held);
        interstitial("baliboo-interstitial").fetchAds(); // its request waits until the banner has asked
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.SERIAL_EXECUTOR);
        banner(0);
        calls.clear();
        // The held request runs only after the banner has asked. await accepts either count, so a
        // wrong pool fails the assertion below rather than timing out.
        held.runAll();
        await(() -> calls.contains("loaded 2") || calls.contains("loaded 3"));
        assertTrue(calls.toString(), calls.contains("loaded 2"));
    }

    @Test
    public void rotationPeriodComesFromTheServerUnlessTheAppSetOneWithAFloorOf1000() {
        banner(0);
        banner(10);
        // BANNER_TIME holds the period in use: 6000 from the server for the first banner, and the
        // app's 10 raised to the floor of 1000 for the second.
        assertEquals(6000L, (long) ReflectionHelpers.getField(banners.get(0), "BANNER_TIME"));
        assertEquals(1000L, (long) ReflectionHelpers.getField(banners.get(1), "BANNER_TIME"));
    }

    @Test
    public void touchPagesForwardAndBackWrappingAtTheEnds() {
        // The strip's parent is the scroll view, and a 60000 period keeps automatic rotation from
        // moving it during the drags.
        View scroller = (View) banner(60000).getParent();
        // Each pair is the step per move and the expected scrollX. Three leftward drags reach page
        // 1, then page 2, then wrap to 0. Three rightward drags wrap back to 2, then go to 1 and
        // 0, with each page one screen wide.
        int[][] drags = {{-10, width}, {-10, 2 * width}, {-10, 0}, {10, 2 * width}, {10, width}, {10, 0}};
        for (int[] drag : drags) {
            // a finger on an ad moving 5 times: the scroll view takes the drag past the touch slop
            long now = SystemClock.uptimeMillis();
            for (int i = 0; i <= 6; i++) {
                int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                // For a step of -10, x runs 160, 150, and so on down to 110; the up event repeats
                // the last position because of min(i, 5).
                scroller.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 160 + Math.min(i, 5) * drag[0], 10, 0));
            }
            // Idling lets any scrolling posted to the main looper finish before scrollX is read.
            Game.idle();
            assertEquals(drag[1], scroller.getScrollX());
        }
    }

    private LanneRoAdInterstitial interstitial(String pool) {
        LanneRoAdInterstitial ad = new LanneRoAdInterstitial(game, pool);
        ad.setLanneRoAdListener(listener);
        return ad;
    }

    private void fetchAndShow(LanneRoAdInterstitial ad) {
        ad.fetchAds();
        // puzzle is the pool's first ad, so its change callback marks the ad as ready.
        await(() -> calls.contains("changed com.example.puzzle"));
        ad.show();
        Game.idle();
    }

    /** The ad's layout: its image, then its close button. */
    private static ViewGroup content(Dialog ad) {
        // The content frame holds one layout, whose first child is the image and whose second is
        // the close button.
        return (ViewGroup) ad.<ViewGroup>findViewById(android.R.id.content).getChildAt(0);
    }

    /** Whether the close button works once the given time passed. */
    private static boolean closable(Dialog ad, long millis) {
        // This advances the main looper's clock, so successive calls add up: 4900 and then 100
        // reach the 5000 delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // The button counts as closable once a click listener has been set on it.
        return content(ad).getChildAt(1).hasOnClickListeners();
    }

    @Test
    public void interstitialShowsTheAdAndClosesByItsButtonAfterTheDelayInTheColourFromTheServerUnlessSetByTheApp() {
        LanneRoAdInterstitial ad = interstitial("baliboo-interstitial");
        fetchAndShow(ad);
        assertEquals("1", Uri.parse(LanneRoRequestHTTP.geturl()).getQueryParameter("disp_interstitial"));
        assertTrue(ad.isShowing());
        assertEquals(480, height(content(ad).getChildAt(0)));
        // This colour comes from the server for this pool, and the second interstitial shows the
        // app's own colour winning.
        assertEquals(0xFF336699, ((ColorDrawable) content(ad).getBackground()).getColor());
        assertFalse(closable(ad, 4900));
        assertTrue(closable(ad, 100));
        content(ad).getChildAt(1).performClick();
        Game.idle();
        assertFalse(ad.isShowing());
        assertTrue(calls.toString(), calls.contains("disappeared"));
        // After dismissal, no message with what 0 may remain on the ad's handler.
        assertFalse("dismiss cycle left", ReflectionHelpers.<Handler>getField(ad, "mHandler").hasMessages(0));

        LanneRoAdInterstitial own = interstitial("baliboo-interstitial");
        own.setInterstitialClosingButtonDelay(1000);
        own.setBackgroundColor(Color.RED);
        calls.clear();
        fetchAndShow(own);
        // 900 and then 100 reach the app's delay of 1000.
        assertFalse(closable(own, 900));
        assertTrue(closable(own, 100));
        assertEquals(Color.RED, ((ColorDrawable) content(own).getBackground()).getColor());
        own.dismiss();
    }

    @Test
    public void showWithoutAnAdClosesAfterTwoSeconds() {
        LanneRoAdInterstitial ad = interstitial("baliboo-interstitial");
        long shown = System.currentTimeMillis();
        // No ad was fetched, so show opens a separate spinner dialog next to the ad.
        ad.show();
        Game.idle();
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing() && spinner != ad && spinner.isShowing());
        await(() -> !ad.isShowing());
        // The check uses 1900 ms, which allows 100 ms of slack around the two seconds.
        assertTrue(System.currentTimeMillis() - shown >= 1900);
        assertFalse(spinner.isShowing());
    }

    @Test
    public void clickOpensTheAdAndWritesTheReferrerFileWithItsTagOrTheDefault() throws Exception {
        // Storage is reported as mounted so the click can write its referrer file there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File clicks = new File(Environment.getExternalStorageDirectory(), "LanneRo/clicks");
        LanneRoAdInterstitial ad = interstitial("baliboo-interstitial");
        fetchAndShow(ad);
        // Each row gives the advertiser and the expected file content: puzzle's ad carries its own
        // tag, and racer's falls back to the default.
        for (String[] each : new String[][] {{"puzzle", "spring-puzzle"}, {"racer", "lannero"}}) {
            if (each[0].equals("racer")) {
                // the app shows the pool's next ad
                ad.getManager().startManager();
                await(() -> calls.contains("changed com.example.racer"));
                ad.show();
            }
            // The file name is a dot followed by the advertiser's package, so each click writes
            // its own file.
            File referrer = new File(clicks, ".com.example." + each[0]);
            // The file is deleted first, so isFile proves that this click wrote it.
            referrer.delete();
            calls.clear();
            assertEquals(STORE + each[0], opened(content(ad).getChildAt(0), game));
            await(() -> referrer.isFile() && calls.contains("disappeared"));
            assertEquals(each[1], new String(Files.readAllBytes(referrer.toPath())));
            assertFalse(ad.isShowing());
            assertTrue(calls.contains("clicked com.example." + each[0]));
        }
    }

    @Test
    public void anEmptyCampaignIsReportedAndTheInterstitialClosesItself() {
        // This pool has no ads. The interstitial is shown before fetching, and the failed fetch
        // must then close it.
        LanneRoAdInterstitial ad = interstitial("baliboo-none");
        ad.show();
        Game.idle();
        assertTrue(ad.isShowing());
        ad.fetchAds();
        await(() -> calls.contains("failed No ads in campaign"));
        assertFalse(ad.isShowing());
        assertTrue(calls.toString(), calls.contains("disappeared"));
    }

    @Test
    public void mobwallShowOpensTheWallOfThePoolsAdsAndATapOpensTheAd() {
        new LanneRoMobwall(game, "baliboo-wall").show();
        // Robolectric records started activities without launching them, so the test builds the
        // wall itself from the same intent.
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(LanneRoMobwallActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("baliboo-wall", started.getStringExtra("poolID"));

        LanneRoMobwallActivity wall = Robolectric.buildActivity(LanneRoMobwallActivity.class, started).setup().get();
        ViewGroup column = (ViewGroup) ((ViewGroup) wall.<ViewGroup>findViewById(android.R.id.content).getChildAt(0)).getChildAt(0);
        // This pool gives two children: a 50 pixel high image first, then an ad that opens the
        // puzzle page.
        await(() -> column.getChildCount() == 2);
        assertEquals(50, height(column.getChildAt(0)));
        assertEquals(STORE + "puzzle", opened(column.getChildAt(1), wall));
    }
}
