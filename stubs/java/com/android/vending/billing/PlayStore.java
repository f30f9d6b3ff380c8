/*
 * Stand-in for the Google Play Store app's in-app billing service and its purchase screen, over
 * the stand-in store server (standin.StoreServer): prices from its catalog, owned purchases from
 * the user's account there. A device binds it for the intent bindIntent() (the host does so, see
 * com.zalvera.baliboo.Host). The purchase screen ends unpaid (cancelled) unless a test approved
 * the product with StoreServer.approve; the store holds no signing key, so purchases come with an
 * empty signature.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import standin.StoreServer;

public class PlayStore extends IInAppBillingService.Stub {
    public static final String PACKAGE = "com.android.vending";
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final ComponentName COMPONENT = new ComponentName(PACKAGE, "com.android.vending.billing.InAppBillingService");
    /** The purchase screen's action. */
    public static final String PURCHASE_ACTION = "com.android.vending.billing.PURCHASE";
    private static final String STORE = "google";
    private static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4,
            ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

    private final Context context;

    public PlayStore(Context context) {
        this.context = context;
    }

    /** The intent an app binds the billing service with. */
    public static Intent bindIntent() {
        return new Intent(BIND_ACTION).setPackage(PACKAGE);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only "inapp" counts as supported here, while the Play service also reports "subs" as
        // supported for subscriptions.
        return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            JSONObject product = StoreServer.product(sku);
            if (product != null) {
                // Each detail carries only productId, type, price and title, while the Play
                // service also gives fields such as description, price_amount_micros and
                // price_currency_code.
                details.add(json("productId", sku, "type", type, "price", product.optString("price"),
                        "title", product.optString("title")).toString());
            }
        }
        Bundle answer = response(OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (StoreServer.product(sku) == null) {
            return response(ITEM_UNAVAILABLE);
        }
        for (JSONObject order : StoreServer.owned(STORE)) {
            if (order.optString("sku").equals(sku)) {
                return response(ITEM_ALREADY_OWNED);
            }
        }
        Intent screen = new Intent(PURCHASE_ACTION).setPackage(PACKAGE)
                .putExtra("packageName", packageName).putExtra("sku", sku);
        Bundle answer = response(OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, sku.hashCode(), screen,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (JSONObject order : StoreServer.owned(STORE)) {
            skus.add(order.optString("sku"));
            data.add(purchase(order, packageName));
            signatures.add("");
        }
        Bundle answer = response(OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return StoreServer.consume(STORE, purchaseToken) ? OK : ITEM_NOT_OWNED;
    }

    /**
     * The purchase screen (started from a BUY_INTENT) as it ends: the result code and data it
     * gives back to the app's activity.
     */
    public static Instrumentation.ActivityResult purchaseScreen(Intent screen) {
        JSONObject order = StoreServer.pay(STORE, screen.getStringExtra("sku"));
        if (order == null) {
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED,
                    new Intent().putExtra("RESPONSE_CODE", USER_CANCELED));
        }
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", OK)
                .putExtra("INAPP_PURCHASE_DATA", purchase(order, screen.getStringExtra("packageName")))
                .putExtra("INAPP_DATA_SIGNATURE", ""));
    }

    private static String purchase(JSONObject order, String packageName) {
        // purchaseState is always 0 (purchased) and no developerPayload is included, while the
        // Play service's purchase data can show canceled or refunded states and echoes the payload
        // given to getBuyIntent.
        return json("orderId", order.optString("orderId"), "packageName", packageName,
                "productId", order.optString("sku"), "purchaseTime", order.optLong("time"),
                "purchaseState", 0, "purchaseToken", order.optString("token")).toString();
    }

    private static JSONObject json(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
