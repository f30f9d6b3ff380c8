package com.lannero.android.publisher.http;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedList;
import java.util.List;

/**
 * Reads the ad server's answer:
 * {"config": {"rotation_period": "4", "closing_btn_delay": "3", "background": "#000000"},
 *  "ads": [{"package": ..., "image": ..., "redirect": ..., "mobtag": ...}, ...]}
 * A missing config value keeps the default of a new LanneRoAdConfig.
 */
public final class LanneRoJSONParser {

	private LanneRoJSONParser() {
	}

	/**
	 * @return the campaign, or null when the body is not such an answer.
	 */
	public static LanneRoAdCampaign parseJSONResult(String body) {
		try {
			JSONObject result = new JSONObject(body);
			LanneRoAdConfig defaults = new LanneRoAdConfig();
			JSONObject config = result.optJSONObject("config");
			if (config == null) {
				config = new JSONObject();
			}
			LanneRoAdConfig adConfig = new LanneRoAdConfig(
					config.optString("rotation_period", defaults.getmRotationPeriod()),
					config.optString("closing_btn_delay", defaults.getmClosingBtnDelay()),
					config.optString("background", defaults.getmBackground()));

			List<LanneRoAdObject> ads = new LinkedList<LanneRoAdObject>();
			JSONArray items = result.getJSONArray("ads");
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				ads.add(new LanneRoAdObject(item.optString("package"), item.getString("image"),
						item.getString("redirect"), item.optString("mobtag")));
			}
			return new LanneRoAdCampaign(adConfig, ads);
		}
		catch (JSONException e) {
			return null;
		}
	}
}
