/*
 * Wraps the BalibooAppMetr analytics calls in static methods. StartSession must run first: it sets
 * up the library, sends the install referrer and builds the command listener. Until setup
 * succeeds, every method except trackSession and the native executeCommand returns at once. Most
 * methods parse JSON strings into JSONObject or JSONArray and catch the failures so they only log,
 * but the experiment methods and the command-capture switches have no try block. Commands from the
 * service reach native code through executeCommand, and only while startCommandCapture has the
 * listener installed.
 */
package com.zalvera.integrations;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.appmetr.android.AppMetrListener;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppMetrIntegration {

    public static String TAG = AppMetrIntegration.class.getSimpleName();

    /**
     * Stays false when setup throws, so the whole wrapper stays inert after a failed StartSession.
     */
    private static boolean isSessionStarted = false;
    private static AppMetrListener appMetrListener = null;

    /**
     * Written by onPause and by updateRegDate, and used as the start of updateRegDate's
     * five-minute throttle.
     */
    private static long lastSessionPauseTime = 0;
    private static JSONObject jsonObject = new JSONObject();
    private static String eventName = "";

    public static void StartSession(String appToken, Context context) {
		try {
            BalibooAppMetr.setup(appToken, context, null);
            // Set only after setup succeeds, so a failed setup leaves every guarded call as a
            // no-op; set before trackInstallURL, which does nothing until the session started.
            isSessionStarted = true;
            trackInstallURL(MobiGoogleAnalyticTracker.getReferrerString());

            // Built here but only installed by startCommandCapture; it pulls commandId from each
            // command and passes it, together with the full JSON text, to the native
            // executeCommand.
            appMetrListener = new AppMetrListener(){
                @Override
                public void executeCommand(JSONObject json) throws Throwable {
                    final String commandId = json.getString("commandId");
                    AppMetrIntegration.executeCommand(commandId, json.toString());
                }
            };

            Log.d(TAG,"Session started");
		} catch (Exception e) {
            Log.d(TAG, "StartSessionPixapi error" + e.toString());
		}
    }

    public static void trackSession() {
        try {
            Log.d(TAG, "trackSession");
            BalibooAppMetr.trackSession();
        } catch (Exception e) {
            Log.d(TAG, "trackSession error");
        }
    }

    public static void onPause() {
        if (!isSessionStarted) return;
        try {
            BalibooAppMetr.onPause();
            lastSessionPauseTime = System.currentTimeMillis();
        } catch (Exception e) {
            Log.e(TAG, "onPause error");
        }
    }

    public static void onResume() {
        if (!isSessionStarted) return;
        try {
            BalibooAppMetr.onResume();
        } catch (Exception e) {
            Log.e(TAG, "onResume error");
        }
    }


	public static void updateRegDate(double regDate, final String country, final String language, final int level, final String appVersion) {
        if (!isSessionStarted) return;
        if (regDate == 0) return;
        // Skips calls made within 5*60*1000 = 300000 ms of the last pause or update. For example,
        // after a pause at t=0, a call at t=200000 returns, while a call at t=400000 goes on and
        // restarts the window. Because the field starts at 0, the first call goes through unless a
        // pause happened recently.
        if (System.currentTimeMillis()-lastSessionPauseTime<5*60*1000) return;
        lastSessionPauseTime = System.currentTimeMillis();
        try {
			JSONObject properties = new JSONObject();
			// The cast binds before the multiplication, so fractional seconds are dropped first: a
			// regDate of 1.7 gives 1000 ms.
			Date regDateTimestamp = new Date((long)regDate*1000);
			properties.put("$installTimestamp", regDateTimestamp);
			MobiGoogleAnalyticTracker.getReferrerString();
			properties.put("$level", level);
			properties.put("$country", country);
            properties.put("$language", language);
            properties.put("$version", appVersion);
			BalibooAppMetr.attachProperties(properties);
			Log.i(TAG, "Properties attached:" + properties);
		} catch (Exception e) {
			Log.w(TAG, "attachProperties error");
		}
		// Outside the try, so the session is still tracked when attaching the properties failed.
		trackSession();
	}

	public static void trackPurchaseComplete(String orderId, String psUserSpentCurrencyCode, float psUserSpentCurrencyAmount, String purchaseId, String appCurrencyCode, int appCurrencyAmount)
	{
        if (!isSessionStarted) return;

		// Stays empty when there is no Google account or the lookup throws, and the payment then
		// carries the hash of that empty name.
		String accountIdRoot = "";
	    try {
	    	Activity activity = BaseIntegration.getActivity();
	        AccountManager am = AccountManager.get(activity);
	        if (null != am) {
	            Account[] accs = am.getAccountsByType("com.google");
	            if (accs.length > 0) accountIdRoot = accs[0].name;
	        }
	    } catch(Exception e) {
	    	Log.e(TAG, "", e);
	    }

		try {
			JSONObject payment = new JSONObject(); // Payment details
			JSONObject appCurrencyParams = new JSONObject(); // Empty app currency details
			payment.put("psUserId", accountIdRoot.hashCode()); // Hash of the first Google account name
			payment.put("psUserSpentCurrencyCode", psUserSpentCurrencyCode); // Currency on which payment is on
			payment.put("psUserSpentCurrencyAmount", psUserSpentCurrencyAmount); // How much money was spent
			// The caller's purchaseId is sent as orderId, and its orderId is sent as
			// transactionId.
			payment.put("orderId", purchaseId); // Identifies the purchase
			payment.put("transactionId", orderId);
	        payment.put("appCurrencyCode", appCurrencyCode);
	        payment.put("appCurrencyAmount", appCurrencyAmount); // How much purchased
            payment.put("processor", IntegrationConfig.mAppMetrPaymentProcessor);
			BalibooAppMetr.trackPayment(payment, appCurrencyParams);
		} catch (Exception e) { Log.d(TAG, "trackPurchaseComplete error. err = " + e.toString()); }
	}

    public static void trackLevelUp(int level, int paidTotal, int totems, int coins, int wood, int food)
    {
        if (!isSessionStarted) return;

        try {
            JSONObject params = new JSONObject();
            params.put("PaidTotal", paidTotal);
            params.put("totems", totems);
            params.put("coins", coins);
            params.put("wood", wood);
            params.put("food", food);
            BalibooAppMetr.trackLevel(level, params);
            Log.i(TAG, "trackLevelUp");
        } catch (Exception e) { Log.d(TAG, "trackLevel error. err = " + e.toString()); }
    }

    public static void LogPixAPICustomEvent(String event, String paramsJsonString){
        if (!isSessionStarted) return;
        try {
            // Null or empty params send the bare event name; otherwise the string is parsed, and
            // malformed JSON is caught and logged.
            if(paramsJsonString == null || paramsJsonString.length() <= 0) { // just log event name
                BalibooAppMetr.trackEvent(event);
                Log.i(TAG, "Custom event '"+event+"' tracked with empty params");
            } else {
                BalibooAppMetr.trackEvent(event, new JSONObject(paramsJsonString));
                Log.i(TAG, "Custom event '"+event+"' tracked with params: "+paramsJsonString);
            }

        } catch (Exception e) {
            Log.w(TAG, "LogPixAPICustomEvent error", e);
        }
    }

    public static void trackInstallURL(String url) {
        if (!isSessionStarted) return;
        try {
            // A null url throws inside the try and is only logged; an empty url sends nothing.
            if (url.length() != 0) {
                BalibooAppMetr.trackInstallURL(url);
                Log.i(TAG, "Track install URL: '"+url);
            }
        } catch (Exception e) {
            Log.d(TAG, "trackInstallURL error");
        }
    }

    public static void pullCommands() {
        if (!isSessionStarted) return;
        try {
            BalibooAppMetr.pullCommands();
        }
        catch (Exception e) {
            Log.d(TAG, "pull commands");
        }
    }

    public static void startCommandCapture() {
        if (!isSessionStarted) return;
        Log.d(TAG, "command capture resumed");
        // No try block, so any exception from the library reaches the caller.
        BalibooAppMetr.getInstance().setListener(appMetrListener);
    }

    public static void stopCommandCapture(){
        if (!isSessionStarted) return;
        BalibooAppMetr.getInstance().setListener(null);
        Log.d(TAG, "command capture paused");
    }

    /**
     * Only JSONException is caught here; other exceptions from the library propagate.
     */
    public static void track(String paramsJson) {
        if (!isSessionStarted) return;
        try {
            JSONObject json = new JSONObject(paramsJson);
            BalibooAppMetr.getInstance().track(json);
        } catch (JSONException error) {
            Log.e(TAG, "track failed", error);
        }
    }

    public static void trackAttachProperties(String paramsJson) {
        if (!isSessionStarted) return;
        Log.d(TAG, "Param value: " + paramsJson);
        try {
            JSONObject result = new JSONObject(paramsJson);
            BalibooAppMetr.attachProperties(result);
            Log.i(TAG, "Properties attached:" + paramsJson);
        } catch (Throwable error) {
            Log.e(TAG, "attachProperties failed", error);
        }
    }

    public static void trackExperimentStart(String id, String variation){
        if (!isSessionStarted) return;
        Log.i(TAG, "trackExperimentStart: "+id+" "+variation);
        // Both experiment calls run without a try block, so library failures propagate to the
        // caller.
        BalibooAppMetr.trackExperimentStart(id, variation);
    }

    public static void trackExperimentEnd(String id){
        if (!isSessionStarted) return;
        Log.i(TAG, "trackExperimentEnd: "+id);
        BalibooAppMetr.trackExperimentEnd(id);
    }

    public static void trackOptions(String commandId, String options, String error, String description){
        if (!isSessionStarted) return;
        try {
            JSONArray json = new JSONArray(options);

            // A null error reports the options as applied; any other value sends the error variant
            // along with the description.
            if (error==null) {
                BalibooAppMetr.trackOptions(commandId, json);
            } else {
                BalibooAppMetr.trackOptionsError(commandId, json, error, description);
            }
        } catch (JSONException exception) {
            Log.e(TAG, "track failed", exception);
        }
    }

    public static void flush() {
        if (!isSessionStarted) return;
        try {
            Log.i(TAG, "flush");
            BalibooAppMetr.flush();
        } catch (Throwable error) {
            Log.e(TAG, "flush failed", error);
        }
    }

    /**
     * Implemented in the native library; the listener from StartSession is its caller here, and
     * whatever it throws goes back to the AppMetr listener.
     */
    native public static void executeCommand(String commandId, String jsonCommandString) throws Throwable;
}
