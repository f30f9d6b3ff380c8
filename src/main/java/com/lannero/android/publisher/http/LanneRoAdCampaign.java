package com.lannero.android.publisher.http;

import java.util.List;

/**
 * What the ad server answered for a pool: its config and its ads, in the server's order.
 */
public class LanneRoAdCampaign {
	private LanneRoAdConfig mConfig;
	private List<LanneRoAdObject> mAds;

	public LanneRoAdCampaign(LanneRoAdConfig config, List<LanneRoAdObject> ads) {
		mConfig = config;
		mAds = ads;
	}

	public LanneRoAdConfig getConfig() {
		return mConfig;
	}

	public List<LanneRoAdObject> getAds() {
		return mAds;
	}
}
