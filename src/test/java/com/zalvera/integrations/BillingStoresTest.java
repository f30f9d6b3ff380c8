/*
 * Covers the billing paths selected by the market flags and by the billing system number passed to
 * requestPurchase, using StoreServer and each store's helper screens. Tests set IntegrationConfig
 * flags before starting the game, and stop() puts them back after each test because they are
 * static. purchases() collects the engine's purchase lines, and the signIn, payOnSamsung and
 * payWithGetJar helpers find the relevant started screen by action and answer it as the helper
 * class says. routingByBillingSystem and pureBuildsSkipBilling assert on screens that never
 * opened.
 */
package com.zalvera.integrations;

import static com.zalvera.integrations.BillingRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.beltetor.sdk.GetjarClient;
import com.zalvera.baliboo.Game;
import com.zalvera.baliboo.GameActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mobitale.integrations.samsung.IAPHelper;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import standin.StoreServer;

/** Amazon (27), Samsung (28), GetJar (29) and pure builds (30), and the routing between them. */
@RunWith(RobolectricTestRunner.class)
public class BillingStoresTest {
    private GameActivity game;

    @Before
    public void reset() throws Exception {
        StoreServer.reset();
        // Both flags are static and set by an earlier sign-in, so they are cleared to make each
        // Samsung test go through the account screen again.
        setStatic(BillingIntegrationSamsung.class, "authorized", false);
        setStatic(BillingIntegrationSamsung.class, "inited", false);
    }

    @After
    public void stop() {
        Game.stop();
        // Restores the static defaults the other tests expect; userId is cleared so the next test
        // does not keep an account id from this one.
        IntegrationConfig.IS_AMAZON_MARKET = IntegrationConfig.IS_SAMSUNG_MARKET = IntegrationConfig.IS_PURE = false;
        IntegrationConfig.mGetJarIntegrated = true;
        CommonUtilites.userId = null;
    }

    private List<String> buy(String sku) {
        return purchases(() -> BillingIntegration.requestPurchase(sku, 1));
    }

    @Test
    public void amazonUserIdAndPurchaseResponses() {
        IntegrationConfig.IS_AMAZON_MARKET = true;
        game = start();
        // With IS_AMAZON_MARKET set, the account id comes from the store's user id rather than the
        // device accounts.
        assertEquals("amzn1.account.STANDIN0001", CommonUtilites.getAccountIds());

        assertEquals(List.of("purchaseCancelled()"), buy("coins_small")); // FAILED (unpaid)
        StoreServer.approve("coins_small");
        // A paid purchase is reported with a request id as its order id, unlike the restored one
        // below, which carries the sku.
        assertTrue(buy("coins_small").get(0).startsWith("purchaseCompleted(coins_small, amazon-request-"));
        List<String> entitled = buy("coins_small"); // ALREADY_ENTITLED, then restored by the updates
        assertEquals("purchaseCancelled()", entitled.get(0));
        assertTrue(entitled.get(1).startsWith("purchaseCompleted(coins_small, coins_small, "));
        assertEquals(List.of("purchaseCancelled()"), buy("coins_small")); // none after the offset
        // An unknown sku is reported with an empty sku and true.
        assertEquals(List.of("purchaseItemUnavailable(, true)"), buy("no_such_item"));
    }

    /** Prices asked: the account screen answers, then the service binds, inits and lists. */
    private List<String> signIn(int accountAnswer) {
        return purchases(() -> {
            BillingIntegration.purchasesNeedUpdateInfo();
            Game.idle();
            // The account screen is found by its action; the result given decides whether binding,
            // init and the item list follow.
            answer(game, screen(game, IAPHelper.ACCOUNT_ACTION).requestCode, accountAnswer, null);
        });
    }

    @Test
    public void samsungAccountItemsAndPurchases() {
        IntegrationConfig.IS_SAMSUNG_MARKET = true;
        game = start();
        assertEquals(List.of("purchaseUpdateInfo(coins_small, true, 0.99, -1, $)",
                "purchaseUpdateInfo(coins_medium, true, 4.99, -1, €)",
                "purchaseUpdateInfo(coins_big, true, 1299, -1, руб.)"), signIn(Activity.RESULT_OK));

        // Not yet approved on the server, so the payment screen answers as unpaid and the engine
        // sees a cancel.
        assertEquals(List.of("purchaseCancelled()"), payOnSamsung("coins_small"));
        StoreServer.approve("coins_small");
        assertTrue(payOnSamsung("coins_small").get(0).startsWith("purchaseCompleted(coins_small, samsung.0001, "));
    }

    private List<String> payOnSamsung(String sku) {
        return purchases(() -> {
            BillingIntegration.requestPurchase(sku, 1);
            Game.idle();
            IntentForResult payment = screen(game, IAPHelper.PAYMENT_ACTION);
            answer(game, payment.requestCode, IAPHelper.paymentScreen(payment.intent));
        });
    }

    @Test
    public void samsungStatusCodesCancelledScreensAndErrorDialogs() {
        IntegrationConfig.IS_SAMSUNG_MARKET = true;
        game = start();
        // Cancelling the account screen ends the sign-in with purchaseFailed and no price lines.
        assertEquals(List.of("purchaseFailed()"), signIn(Activity.RESULT_CANCELED));
        String item = "{\"mItemId\":\"000000601001\",\"mPaymentId\":\"p1\",\"mPurchaseDate\":\"1\"}";
        // Request code 1 is answered directly without a screen: status 1 maps to a cancel and
        // -1003 to a failure.
        assertEquals(List.of("purchaseCancelled()"), purchases(() -> answer(game, 1, Activity.RESULT_OK,
                new Intent().putExtra("STATUS_CODE", 1).putExtra("RESULT_OBJECT", item))));
        assertEquals(List.of("purchaseFailed()"), purchases(() -> answer(game, 1, Activity.RESULT_OK,
                new Intent().putExtra("STATUS_CODE", -1003).putExtra("RESULT_OBJECT", item))));

        // A cancelled result with status 1 yields no engine line here but an error dialog titled
        // "Payment error".
        answer(game, 1, Activity.RESULT_CANCELED, new Intent().putExtra("STATUS_CODE", 1));
        assertEquals("Payment error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // Without the IAP package, the sign-in sends no lines and shows a dialog about the
        // purchase service instead.
        shadowOf(game.getPackageManager()).removePackage(IAPHelper.IAP_PACKAGE);
        assertEquals(List.of(), signIn(Activity.RESULT_OK));
        assertEquals("Could not connect to the purchase service.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void getJarPurchases() {
        game = start();
        assertEquals(List.of("purchaseCancelled(coins_small)"), payWithGetJar("coins_small"));
        StoreServer.approve("coins_small");
        List<String> paid = payWithGetJar("coins_small");
        // The completion's order id must be the token the store kept for the owned item.
        String token = StoreServer.owned("getjar").get(0).optString("token");
        assertTrue(paid.get(0), paid.get(0).startsWith("purchaseCompleted(coins_small, " + token + ", "));
    }

    private List<String> payWithGetJar(String sku) {
        return purchases(() -> {
            // Billing system 2 routes to GetJar; a screen with its purchase action is then
            // expected.
            BillingIntegration.requestPurchase(sku, 2);
            Game.idle();
            IntentForResult purchase = screen(game, GetjarClient.PURCHASE_ACTION);
            answer(game, purchase.requestCode, GetjarClient.purchaseScreen(purchase.intent));
        });
    }

    @Test
    public void pureBuildsSkipBilling() {
        // With IS_PURE, neither system 1 nor system 2 produces a line or a screen.
        IntegrationConfig.IS_PURE = true;
        game = start();
        assertEquals(List.of(), purchases(() -> {
            BillingIntegration.requestPurchase("coins_small", 1);
            BillingIntegration.requestPurchase("coins_small", 2);
        }));
        assertNull(shadowOf(game).getLastIntentSenderRequest());
        assertNull(screen(game, GetjarClient.PURCHASE_ACTION));
    }

    @Test
    public void routingByBillingSystem() {
        game = start();
        // System 3 opens nothing, and system 2 opens nothing once mGetJarIntegrated is false; only
        // system 1 then opens the Play Store screen.
        BillingIntegration.requestPurchase("coins_small", 3);
        IntegrationConfig.mGetJarIntegrated = false;
        BillingIntegration.requestPurchase("coins_small", 2);
        Game.idle();
        assertNull(shadowOf(game).getLastIntentSenderRequest());
        assertNull(screen(game, GetjarClient.PURCHASE_ACTION));
        BillingIntegration.requestPurchase("coins_small", 1);
        Game.idle();
        assertNotNull(shadowOf(game).getLastIntentSenderRequest()); // the Play Store's purchase screen
    }
}
