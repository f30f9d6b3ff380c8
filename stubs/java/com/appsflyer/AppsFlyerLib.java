// Stand-in for the AppsFlyer SDK (com.appsflyer.AppsFlyerLib) and its attribution service: each
// call records what the service would receive (app, dev key, event, value, currency), in order;
// received() lists the records for a test.
package com.appsflyer;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class AppsFlyerLib {
    private static final List<JSONObject> sReceived = new ArrayList<>();
    private static String sDevKey;
    private static String sCurrencyCode;

    /** Tracks the install or launch; the dev key is kept for later events. */
    public static void sendTracking(Context context, String devKey) {
        sDevKey = devKey;
        send(context, null, null);
    }

    /** The currency sent with every later event. */
    public static void setCurrencyCode(String currencyCode) {
        sCurrencyCode = currencyCode;
    }

    public static void sendTrackingWithEvent(Context context, String eventName, String eventValue) {
        send(context, eventName, eventValue);
    }

    private static void send(Context context, String eventName, String eventValue) {
        JSONObject record = new JSONObject();
        try {
            record.put("app_id", context.getPackageName());
            record.put("dev_key", sDevKey);
            record.put("event", eventName == null ? "install" : eventName);
            record.putOpt("value", eventValue);
            record.putOpt("currency", eventName == null ? null : sCurrencyCode);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        synchronized (sReceived) {
            sReceived.add(record);
        }
    }

    // The stand-in service's side, for a test's own calls.

    /** What the service received so far, oldest first. */
    public static List<JSONObject> received() {
        synchronized (sReceived) {
            return new ArrayList<>(sReceived);
        }
    }

    public static void reset() {
        synchronized (sReceived) {
            sReceived.clear();
        }
        sDevKey = null;
        sCurrencyCode = null;
    }
}
