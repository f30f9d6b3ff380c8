/*
 * Counts launches that did not end in onStop, per app version, in the activity's private
 * preferences. onStart loads the stored counter into isCrashed and stores it plus one; onStop
 * writes 0, so a non-zero isCrashed means earlier sessions never reached onStop. onRestart
 * restores the value saved at onStop.
 */
package com.zalvera.integrations;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class CrashHelper {
	public static final String	KEY		= "APP_CRASH_COUNTER_KEY";
	public static final String  VERKEY = "APP_CRASH_VERSION_KEY";
	public static int isCrashed 		= 0;
	public static int savedIsCrashed 	= 0;
	public static boolean isRunning 	= false;
	
	private static int 			thisVersionCode 	= 0;
	
	/**
	 * Returns 0 when the package lookup fails.
	 */
	private static int getVersionCode (Activity act) {
		int ret = 0;
		PackageInfo packageInfo = null;
		try {
			packageInfo = act.getPackageManager().getPackageInfo(act.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return ret;
		}
		ret = packageInfo.versionCode;
		return ret;
	}

	public static void onStart(Activity act) {
		SharedPreferences sp = act.getPreferences(Context.MODE_PRIVATE);
		int val;
		// Skipped after onRestart, which keeps the value restored from savedIsCrashed.
		if (!isRunning) {
			int lastVersion = sp.getInt(VERKEY, 0);
			thisVersionCode = getVersionCode(act);
			// A version change resets the count: a stored counter of 2 under version 5 gives
			// isCrashed 0 under version 6.
			if (lastVersion == thisVersionCode) {
				val 		= sp.getInt(KEY, 0);
				isCrashed 	= val;
			} else {
				isCrashed 	= 0;
			}
		}
		SharedPreferences.Editor ed = sp.edit();
		if (ed != null) {
			ed.putInt(VERKEY, thisVersionCode);
			// With isCrashed 2 this stores 3; a later onStop overwrites it with 0.
			ed.putInt(KEY, isCrashed + 1);
			ed.commit();
		}
		isRunning = true;
	}

	public static void onRestart(Activity act) {
		isCrashed 	= savedIsCrashed;
		isRunning 	= true;
	}

	public static void onStop(Activity act) {
		savedIsCrashed 	= isCrashed;
		isRunning 		= false;
		SharedPreferences sp = act.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		if (ed != null) {
			ed.putInt(VERKEY, thisVersionCode);
			ed.putInt(KEY, 0);
			ed.commit();
		}
	}
}
