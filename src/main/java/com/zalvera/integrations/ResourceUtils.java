package com.zalvera.integrations;

import android.content.Context;

/**
 * Looks up the app's string resources by name.
 */
public class ResourceUtils {

	/**
	 * The id of the string resource of that name in the current activity's package, or 0.
	 */
	public static int string(String name) {
		return string(name, BaseIntegration.getContext());
	}

	public static int string(String name, Context context) {
		return context.getResources().getIdentifier(name, "string", context.getPackageName());
	}

	public static String loadString(String name) {
		return BaseIntegration.getContext().getString(string(name));
	}
}
