/*
 * Counts launches and the time since the first launch in the apprater preferences, and shows the
 * rating dialog once both thresholds are met. app_launched is the automatic path and
 * showRateDialog the direct one. The buttons write the same preferences that app_launched reads,
 * so Rate and No end the prompts and Later restarts both counts.
 */
package com.zalvera.integrations;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

/**
 * The rate-the-app prompt. Shown by itself once the game has been launched LAUNCHES_UNTIL_PROMPT
 * times and DAYS_UNTIL_PROMPT days have passed since the first launch, unless the user has rated
 * the game or declined; or on demand by the engine. Rate opens the game's store page, Later starts
 * the wait again, No stops the prompt for good.
 */
public class AppRater {
	private static final String PREFS = "apprater";
	private static final String DONT_SHOW_AGAIN = "dontshowagain";
	private static final String LAUNCH_COUNT = "launch_count";
	private static final String FIRST_LAUNCH = "date_firstlaunch";

	public static final int DAYS_UNTIL_PROMPT = 3;
	public static final int LAUNCHES_UNTIL_PROMPT = 7;

	public static void app_launched(Activity activity) {
		SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// Rate and No set this flag, and after that launches are no longer counted.
		if (prefs.getBoolean(DONT_SHOW_AGAIN, false)) return;

		long launchCount = prefs.getLong(LAUNCH_COUNT, 0) + 1;
		long firstLaunch = prefs.getLong(FIRST_LAUNCH, 0);
		// 0 means no first launch is stored yet, so this launch becomes the start of the wait.
		if (firstLaunch == 0) {
			firstLaunch = System.currentTimeMillis();
		}
		prefs.edit().putLong(LAUNCH_COUNT, launchCount).putLong(FIRST_LAUNCH, firstLaunch).commit();

		// Example: the first launch was at time T and this is the seventh launch. The prompt shows
		// once now is at least T + 3 × 86,400,000 = T + 259,200,000 ms. The 24L makes the product
		// a long, since in int it would overflow from 25 days on. Until a button is pressed, each
		// later launch shows the prompt again.
		if (launchCount >= LAUNCHES_UNTIL_PROMPT
				&& System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
			showRateDialog(activity);
		}
	}

	public static void showRateDialog(final Activity activity) {
		// Runs on the UI thread so that the engine can call it from any thread. Resource names are
		// looked up at run time, and a missing name gives id 0, whose getString throws and is
		// logged.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					final SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
					String appName = activity.getString(ResourceUtils.string("app_name", activity));
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(activity.getString(ResourceUtils.string("rate_title", activity), appName));
					builder.setMessage(activity.getString(ResourceUtils.string("rate_message", activity), appName));
					builder.setPositiveButton(ResourceUtils.string("rate_button_rate", activity), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).commit();
							String url = activity.getString(ResourceUtils.string("goto_market_url", activity));
							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						}
					});
					builder.setNeutralButton(ResourceUtils.string("rate_button_later", activity), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							prefs.edit().putLong(LAUNCH_COUNT, 0).putLong(FIRST_LAUNCH, System.currentTimeMillis()).commit();
						}
					});
					builder.setNegativeButton(ResourceUtils.string("rate_button_no", activity), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).commit();
						}
					});
					builder.create().show();
				} catch (Exception e) {
					Log.e("AppRater", e.toString());
				}
			}
		});
	}
}
