package com.lannero.android.publisher.http;

/**
 * The server's display settings, kept as the server writes them: the banner rotation period and
 * the interstitial's closing-button delay in seconds, and the interstitial's background colour
 * (a Color.parseColor string). A new config holds the views' own defaults.
 */
public class LanneRoAdConfig {
	private String mRotationPeriod = "4";
	private String mClosingBtnDelay = "3";
	private String mBackground = "#000000";

	public LanneRoAdConfig() {
	}

	public LanneRoAdConfig(String rotationPeriod, String closingBtnDelay, String background) {
		mRotationPeriod = rotationPeriod;
		mClosingBtnDelay = closingBtnDelay;
		mBackground = background;
	}

	public String getmRotationPeriod() {
		return mRotationPeriod;
	}

	public String getmClosingBtnDelay() {
		return mClosingBtnDelay;
	}

	public String getmBackground() {
		return mBackground;
	}
}
