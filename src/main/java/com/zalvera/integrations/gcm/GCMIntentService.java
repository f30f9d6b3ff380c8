/*
 * Receives GCM callbacks. Registration and unregistration publish or clear the push ID as an
 * analytics property and record the server-side registration flag, and errors are tracked as
 * events. onMessage logs receipt and checks the pushed versionCode against the installed one. When
 * the aps extra carries an alert, it passes a newer-version flag to processAlert, which builds the
 * text and broadcasts it to NotificationReceiver.
 */
package com.zalvera.integrations.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.zalvera.integrations.BalibooAppMetr;
import com.zalvera.integrations.CommonUtilites;
import com.zalvera.integrations.NotificationReceiver;
import com.zalvera.integrations.ResourceUtils;
import com.zalvera.integrations.VersionCheck;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService
{

	private final static String TAG_GCM = "GCMIntentService";

	public GCMIntentService()
	{
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onRegistered(Context context, String regId)
	{

		Log.i(TAG_GCM, "onRegistered:" + regId);

		try
		{
			CommonUtilites.registerPushId(regId);

			JSONObject properties = new JSONObject();
			properties.put("$pushId", regId);
			BalibooAppMetr.attachProperties(properties);
			Log.i(TAG_GCM, "Properties attached:" + properties);
			// The registration flag is set only after the ID reaches CommonUtilites and the
			// property is attached; an exception in either step leaves the flag unset.
			GCMRegistrar.setRegisteredOnServer(this, true);
		}
		catch (Exception e)
		{
			Log.w(TAG_GCM, "attachProperties error");
		}
	}

	@Override
	protected void onUnregistered(Context context, String regId)
	{
		try
		{
			JSONObject properties = new JSONObject();
			// Sends an explicit JSON null for $pushId instead of leaving the key out.
			properties.put("$pushId", JSONObject.NULL);
			BalibooAppMetr.attachProperties(properties);
			Log.i(TAG_GCM, "Properties attached:" + properties);
			GCMRegistrar.setRegisteredOnServer(this, false);
		}
		catch (Exception e)
		{
			Log.w(TAG_GCM, "attachProperties error");
		}
	}

	private int getVersionCode() {
		int version = 0;
		PackageInfo packageInfo;
		try {
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return version;
		}
		version = packageInfo.versionCode;
		return version;
	}
	
	@Override
	protected void onMessage(Context context, Intent intent)
	{
		try {
			// Commands are pulled on every message, before any extra is read and before the
			// version check can return early.
			BalibooAppMetr.pullCommands();
			String aps = intent.getStringExtra("aps");
			int versionCode = 0;
			String versionName = intent.getStringExtra("versionName");
			try {
				versionCode = Integer.parseInt(intent.getStringExtra("versionCode"));
			} catch (Exception e) {
				// versionCode stays 0 when missing or malformed
			}

			try {
				String messageID = intent.getStringExtra("messageID");
				JSONObject jo = new JSONObject();
				jo.put("messageID", messageID);
				BalibooAppMetr.trackEvent("log/push_received",jo);
			} catch (Exception e) {
				Log.w(TAG_GCM, "AppMetr.trackEvent(log/push_received) error. Exception: " + e);
			}

			boolean redirect_to_market = false;

			Log.w(TAG_GCM, "versionCode = " + versionCode);

			// A versionCode of 0, whether absent, malformed or sent as 0, skips the check.
			// Otherwise, a push for version 5 is dropped when version 5 or later is installed.
			// With version 4 installed, it records 5 as the latest known version and marks the
			// alert to link to the market.
			if (versionCode != 0) {
				int currentVersion = getVersionCode();
				if (versionCode <= currentVersion) {
					return; // так как текущая версия более новая, то ничего не делаем
				}
				redirect_to_market = true;
				// раз мы дошли досюда, то текущая версия устарела, запоминаем последнюю известную версию
				VersionCheck.KnownLastVersion(context, versionCode, versionName);
			}

			Log.d(TAG_GCM, "APS string: " + aps);

			// Only an aps extra whose JSON holds an alert object leads to a notification; a
			// malformed aps string ends in the outer catch.
			if (aps != null)
			{
				JSONObject jsonobject = new JSONObject(aps);
				Log.d(TAG_GCM, "JSON: " + jsonobject);

				if (jsonobject.has("alert"))
				{
					processAlert(jsonobject.getJSONObject("alert"), context, intent, redirect_to_market);
					Log.d(TAG_GCM, "alert processed");
				}
			}
		} catch (Exception ex) {
			Log.w(TAG_GCM, "onMessage failure. " + ex);
		}
	}

	@Override
	protected void onError(Context context, String errorID)
	{

		try
		{
			JSONObject jo = new JSONObject();
			jo.put("description", errorID);
			BalibooAppMetr.trackEvent("pushError", jo);
		}
		catch (Exception e)
		{
			Log.w(TAG_GCM, "pushError error. " + errorID + ". Exception: " + e);
		}
	}

	@Override
	protected void onDeletedMessages(Context context, int total)
	{
		Log.d(TAG_GCM, "onDeletedMessages");
	}

	protected void processAlert(JSONObject alert, final Context context, final Intent intent, boolean redirect_to_market) throws JSONException
	{
		String message;

		// An alert without loc-key, or with a JSON null there, is only logged and nothing is
		// broadcast.
		if (alert.isNull("loc-key"))
		{
			Log.d(TAG_GCM, "loc-key is null !");
		}
		else
		{
			String locKey = alert.getString("loc-key");
			// If loc-key names a string resource, the text comes from that resource. Otherwise the
			// key itself is the text, or the format pattern when loc-args is present, so key "%d
			// lives" with args [3] gives "3 lives".
			int locKeyId = ResourceUtils.string(locKey, context);
			
			Log.d(TAG_GCM, "loc-key resource id = " + locKeyId);
			
			if (alert.has("loc-args"))
			{
				JSONArray locArgsJson = alert.getJSONArray("loc-args");
				int num_args = locArgsJson.length();
				Object[] locArgs = new Object[num_args];
				for (int i = 0; i < num_args; i++)
					locArgs[i] = locArgsJson.get(i);
				if (locKeyId != 0)
					message = context.getString(locKeyId, locArgs);
				else
					message = String.format(locKey, locArgs);
			}
			else
			{
				if (locKeyId != 0)
					message = context.getString(locKeyId);
				else
					message = locKey;
			}

			Log.d(TAG_GCM, "prepareIntent");
			Intent msgIntent = new Intent(context, NotificationReceiver.class);
			msgIntent.putExtra("notify_message", message);
			msgIntent.putExtra("notify_id", 6);
			msgIntent.putExtra("notify_params", "--push=" + locKey);
			// The market link comes from the goto_market_url string resource, and is looked up
			// only when onMessage found a newer version.
			if (redirect_to_market) {
				int gotoMarketId = ResourceUtils.string("goto_market_url", context); 
				msgIntent.putExtra("redirect_to_market", context.getString(gotoMarketId));
			}
			
			Log.d(TAG_GCM, "sendingIntent");
			context.sendBroadcast(msgIntent);
		}

	}

}
