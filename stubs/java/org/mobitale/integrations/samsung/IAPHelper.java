/*
 * Stand-in for the Samsung In-App Purchase helper (org.mobitale.integrations.samsung.IAPHelper)
 * with Samsung's IAP application and service behind it, over the stand-in store server
 * (standin.StoreServer). The service binds where Samsung's IAP application (IAP_PACKAGE) is
 * installed on the device. The account and payment screens are started for a result (their
 * answers come back to the activity as the device gives them); paymentScreen tells how the
 * payment screen ends: paid only when a test approved the product (StoreServer.approve), else
 * cancelled. The item list comes from the catalog's products that have a "samsungId". The mode
 * (1 test, 0 production) changes nothing here.
 */
package org.mobitale.integrations.samsung;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import standin.StoreServer;

/**
 * Keeps one helper per context, and a new context replaces it; bindIapService sets the bound flag
 * only when the IAP package is installed, and init and getItemList answer with the initialization
 * error until it is set. getItemList slices the catalog's Samsung products from start (counted
 * from 1) to end, clamped to the list size. The static paymentScreen builds the reply a payment
 * screen would return, charging StoreServer.pay and copying its order id and time into the result.
 */
public class IAPHelper {
    public static final String IAP_PACKAGE = "com.sec.android.iap";
    public static final String ACCOUNT_ACTION = "com.sec.android.iap.ACCOUNT";
    public static final String PAYMENT_ACTION = "com.sec.android.iap.PAYMENT";

    public static final int IAP_ERROR_NONE = 0;
    public static final int IAP_PAYMENT_IS_CANCELED = 1;
    public static final int IAP_RESPONSE_RESULT_UNAVAILABLE = 2;
    public static final int IAP_ERROR_INITIALIZATION = -1000;
    public static final int IAP_ERROR_ITEM_DOES_NOT_EXIST = -1002;

    private static final String STORE = "samsung";
    private static IAPHelper instance;

    public interface OnIapBindListener {
        void onBindIapFinished(int result);
    }

    private final Context context;
    private boolean bound;

    private IAPHelper(Context context) {
        this.context = context;
    }

    public static IAPHelper getInstance(Context context, int mode) {
        if (instance == null || instance.context != context) {
            instance = new IAPHelper(context);
        }
        return instance;
    }

    public void dispose() {
        bound = false;
        if (instance == this) {
            instance = null;
        }
    }

    public void startAccountActivity(Activity activity) {
        activity.startActivityForResult(new Intent(ACCOUNT_ACTION).setPackage(IAP_PACKAGE), 2);
    }

    public void startPurchase(Activity activity, int requestCode, String itemGroupId, String itemId) {
        activity.startActivityForResult(new Intent(PAYMENT_ACTION).setPackage(IAP_PACKAGE)
                .putExtra("THIRD_PARTY_NAME", activity.getPackageName())
                .putExtra("ITEM_GROUP_ID", itemGroupId).putExtra("ITEM_ID", itemId), requestCode);
    }

    /** Binds Samsung's IAP service; the listener hears 0 on the main thread, or an error code. */
    public void bindIapService(final OnIapBindListener listener) {
        int result;
        try {
            context.getPackageManager().getPackageInfo(IAP_PACKAGE, 0);
            bound = true;
            result = IAP_ERROR_NONE;
        } catch (PackageManager.NameNotFoundException e) {
            result = IAP_RESPONSE_RESULT_UNAVAILABLE;
        }
        final int answer = result;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onBindIapFinished(answer);
            }
        });
    }

    public ErrorVO init() {
        return bound ? new ErrorVO(IAP_ERROR_NONE, "", "")
                : new ErrorVO(IAP_ERROR_INITIALIZATION, "IAP service is not bound.", "");
    }

    /**
     * Items start to end (counted from 1) of the group: STATUS_CODE, ERROR_STRING and RESULT_LIST,
     * each item JSON with mItemId, mItemName, mItemPrice, mCurrencyUnit and the game's sku in
     * mReserved1.
     */
    public Bundle getItemList(String itemGroupId, int start, int end, String itemType) {
        Bundle answer = new Bundle();
        if (!bound) {
            answer.putInt("STATUS_CODE", IAP_ERROR_INITIALIZATION);
            answer.putString("ERROR_STRING", "IAP service is not bound.");
            return answer;
        }
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (JSONObject product : StoreServer.products()) {
            if (product.has("samsungId")) {
                items.add(product);
            }
        }
        ArrayList<String> list = new ArrayList<String>();
        for (JSONObject product : items.subList(Math.min(start - 1, items.size()), Math.min(end, items.size()))) {
            list.add(item(product, itemGroupId).toString());
        }
        answer.putInt("STATUS_CODE", IAP_ERROR_NONE);
        answer.putString("ERROR_STRING", "");
        answer.putStringArrayList("RESULT_LIST", list);
        return answer;
    }

    /** The payment screen (from startPurchase) as it ends: the result code and data it gives back. */
    public static Instrumentation.ActivityResult paymentScreen(Intent screen) {
        String itemId = screen.getStringExtra("ITEM_ID");
        JSONObject product = null;
        for (JSONObject p : StoreServer.products()) {
            if (p.optString("samsungId").equals(itemId)) {
                product = p;
            }
        }
        Intent data = new Intent();
        if (product == null) {
            data.putExtra("STATUS_CODE", IAP_ERROR_ITEM_DOES_NOT_EXIST);
            data.putExtra("ERROR_STRING", "The item does not exist.");
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data);
        }
        JSONObject order = StoreServer.pay(STORE, product.optString("sku"));
        JSONObject result = item(product, screen.getStringExtra("ITEM_GROUP_ID"));
        try {
            result.put("mPaymentId", order != null ? order.optString("orderId") : "");
            result.put("mPurchaseDate", order != null ? String.valueOf(order.optLong("time")) : "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        data.putExtra("STATUS_CODE", order != null ? IAP_ERROR_NONE : IAP_PAYMENT_IS_CANCELED);
        data.putExtra("RESULT_OBJECT", result.toString());
        return new Instrumentation.ActivityResult(order != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
    }

    private static JSONObject item(JSONObject product, String itemGroupId) {
        JSONObject item = new JSONObject();
        try {
            item.put("mItemGroupId", itemGroupId);
            item.put("mItemId", product.optString("samsungId"));
            item.put("mItemName", product.optString("title"));
            item.put("mItemPrice", product.optString("amount"));
            item.put("mCurrencyUnit", product.optString("currency"));
            item.put("mReserved1", product.optString("sku"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return item;
    }
}
