package com.zalvera.integrations;

/**
 * Build settings of the integrations: a release build for Google Play with every integration on.
 * Plain static fields, so that a test can run an Amazon, Samsung or pure build.
 */
public class IntegrationConfig {
	public static boolean IS_DEBUG = false;
	public static boolean IS_PURE = false;
	public static boolean IS_AMAZON_MARKET = false;
	public static boolean IS_SAMSUNG_MARKET = false;

	public static boolean mPushEnabled = true;
	public static boolean mPixAPIIntegrated = true;
	public static String mAppMetrAppId = "YOUR_APPMETR_APP_ID";
	public static String mAppMetrPaymentProcessor = "google_play";
	public static boolean BACKUP_ENABLED = true;
	public static boolean mFacebookIntegrated = true;
	public static boolean mGetJarIntegrated = true;
}
