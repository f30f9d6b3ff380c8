package com.zalvera.integrations;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the newest version of the game that a push told of, so that the engine hears of each
 * newer version once (CommonUtilites.getNewVersionNumber). Kept in preferences, since the push can
 * come while the game is not running.
 */
public class VersionCheck {
	private static final String PREFS = "VersionCheck";
	private static final String LAST_VERSION = "last_version";
	private static final String LAST_VERSION_NAME = "last_version_name";
	private static final String NOTIFIED_VERSION = "notified_version";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** Keeps the version unless a newer one is already known. */
	public static void KnownLastVersion(Context context, int versionCode, String versionName) {
		SharedPreferences sp = prefs(context);
		if (versionCode > sp.getInt(LAST_VERSION, 0)) {
			sp.edit().putInt(LAST_VERSION, versionCode).putString(LAST_VERSION_NAME, versionName).commit();
		}
	}

	/** True while the known version is above the installed one and was not notified yet. */
	public static boolean ShouldNotifyNewVersion() {
		Context context = BaseIntegration.getContext();
		SharedPreferences sp = prefs(context);
		int last = sp.getInt(LAST_VERSION, 0);
		int installed = 0;
		try {
			installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
		}
		return last > installed && last != sp.getInt(NOTIFIED_VERSION, 0);
	}

	public static int GetNewVersion() {
		return prefs(BaseIntegration.getContext()).getInt(LAST_VERSION, 0);
	}

	public static void OnNewVersionNotified() {
		SharedPreferences sp = prefs(BaseIntegration.getContext());
		sp.edit().putInt(NOTIFIED_VERSION, sp.getInt(LAST_VERSION, 0)).commit();
	}
}
