/*
 * Runs the Google Play billing path against StoreServer and the PlayStore helpers: price lookup,
 * result codes, server validation, consumption, and a device where the billing service cannot be
 * bound. Each test starts the game through BillingRun.start, calls BillingIntegration as the
 * engine would, and compares the engine's purchase lines that each step adds. buy() answers a
 * purchase screen only when a new intent-sender request appeared. It remembers that request in
 * answered, so a screen opened by an earlier call is never answered twice.
 */
package com.zalvera.integrations;

import static com.zalvera.integrations.BillingRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.PlayStore;
import com.appmetr.android.AppMetr;
import com.zalvera.baliboo.Game;
import com.zalvera.baliboo.GameActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;

import java.util.List;

import standin.StoreServer;

/** Google Play billing through the Play Store's billing service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingGoogleTest {
    private GameActivity game;
    private IntentSenderRequest answered;

    @Before
    public void reset() throws Exception {
        // The store, the payments server and the billing-supported flag are all static and outlive
        // a test, so each is reset before the next test starts.
        StoreServer.reset();
        AppMetr.resetServer();
        setStatic(BillingIntegrationGoogle.class, "mBillingSupported", false);
    }

    @After
    public void stop() {
        Game.stop();
    }

    /** The engine buys sku; the store's purchase screen, if one opens, ends as the store says. */
    private List<String> buy(String sku) {
        return purchases(() -> {
            BillingIntegration.requestPurchase(sku, 1);
            Game.idle();
            IntentSenderRequest screen = shadowOf(game).getLastIntentSenderRequest();
            // No request means no screen opened; the same request as last time means this call
            // opened none, as for an owned or unknown item.
            if (screen != null && screen != answered) {
                answered = screen;
                // The store helper decides its answer from the intent saved inside the pending
                // intent, so that intent is dug out of the RoboIntentSender.
                Intent intent = shadowOf(((RoboIntentSender) screen.intentSender).getPendingIntent()).getSavedIntent();
                answer(game, screen.requestCode, PlayStore.purchaseScreen(intent));
            }
        });
    }

    @Test
    public void setupPricesAndEraseAllItems() {
        game = start();
        // a point or a comma as decimal mark, a space between thousands; "Free" is no price
        assertEquals(List.of("purchaseUpdateInfo(coins_small, true, 0.99, -1, $)",
                "purchaseUpdateInfo(coins_medium, true, 4.99, -1,  €)",
                "purchaseUpdateInfo(coins_big, true, 1299, -1,  руб.)"),
                purchases(() -> BillingIntegration.purchasesNeedUpdateInfo(
                        new String[] {"coins_small", "welcome_gift", "coins_medium", "coins_big"})));

        StoreServer.approve("coins_big");
        // With the server not verifying, no engine line appears, but the store now lists the item
        // as owned.
        assertEquals(List.of(), buy("coins_big")); // paid, not verified by the server: owned
        assertEquals(1, StoreServer.owned("google").size());
        // Erasing consumes the owned item, which the empty owned list below confirms.
        BillingIntegration.EraseAllItems(new String[] {"coins_big"});
        Game.idle();
        assertTrue(StoreServer.owned("google").isEmpty());
    }

    @Test
    public void purchaseResultCodes() {
        game = start();
        assertEquals(List.of("purchaseCancelled()"), buy("coins_small")); // unpaid: -1005
        StoreServer.approve("coins_small");
        // This paid purchase is left owned and unconsumed, so the next request for the same sku
        // meets an owned item.
        buy("coins_small");
        assertEquals(List.of("purchaseCancelled()"), buy("coins_small")); // already owned: 7
        assertEquals(List.of("purchaseFailed()"), buy("no_such_item")); // item unavailable: 4

        // the purchase screen answers 1 (user cancelled) or 3 (billing unavailable)
        for (int code : new int[] {1, 3}) {
            BillingIntegration.requestPurchase("coins_medium", 1);
            Game.idle();
            // Only the request code is kept; the test then answers the screen itself with a
            // RESPONSE_CODE extra instead of asking the store.
            int request = shadowOf(game).getLastIntentSenderRequest().requestCode;
            assertEquals(List.of(code == 1 ? "purchaseCancelled()" : "purchaseBillingUnavailable()"),
                    purchases(() -> answer(game, request, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", code))));
        }
    }

    @Test
    public void approvedPurchaseIsValidatedConfirmedAndConsumed() {
        game = start();
        StoreServer.approve("coins_small");
        assertEquals(List.of(), buy("coins_small")); // the server does not verify it
        // Once the server verifies payments, the next price lookup also reports the owned purchase
        // as completed: index 0 is the price line, index 1 the completion.
        AppMetr.setVerifiesPayments(true);
        List<String> completed = purchases(() -> BillingIntegration.purchasesNeedUpdateInfo(new String[] {"coins_small"}));
        String line = completed.get(1);
        assertTrue(line, line.startsWith("purchaseCompleted(coins_small, google.0001, "));
        // The purchase JSON is cut from the first '{' to the last '}' so it can be handed back to
        // the confirmation unchanged.
        String json = line.substring(line.indexOf('{'), line.lastIndexOf('}') + 1);

        // Confirming with true consumes the purchase, leaving nothing owned, so the next paid buy
        // gets the next order id, google.0002.
        BillingIntegration.confirmPurchaseCompletedNotification("coins_small", "google.0001", json, true);
        Game.idle();
        assertTrue(StoreServer.owned("google").isEmpty());

        StoreServer.approve("coins_small");
        assertTrue(buy("coins_small").get(0).startsWith("purchaseCompleted(coins_small, google.0002, "));
    }

    @Test
    public void withoutThePlayStoreBillingIsUnavailable() {
        // An unbindable billing action makes the service bind fail, so a purchase ends with
        // billing unavailable and names the sku.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(PlayStore.BIND_ACTION);
        game = start();
        assertEquals(List.of("purchaseBillingUnavailable(coins_small)"), buy("coins_small"));
    }
}
