package com.lannero.android.publisher.views;

import com.lannero.android.publisher.http.LanneRoAdCampaign;
import com.lannero.android.publisher.http.LanneRoAdObject;

/**
 * Callbacks an app registers on an ad view. In these views, onStartDownloadAds fires before each
 * request. onAdClicked and onAdDisappeared come only from the interstitial.
 */
public interface LanneRoAdListener {
	/**
	 * Cette v√©rification est utile pour le debug ou autre raison spcifique.
	 *
	 * @param adView the LanneRoAdView that started to load ads.
	 */
	public void onStartDownloadAds(LanneRoAdView adView);

	/**
	 * Cette verification est appel√©e si le chargement de la publicite a √©chou√©.
	 *
	 * @param adView the LanneRoAdView that failed to load ads.
	 * @param err an error message indicating the cause of the load failure.
	 */
	public void onLoadAdFailed(LanneRoAdView adView, String err);

	/**
	 * Cette verification est appel√©e si le chargement de la publicite a r√©ussi.
	 *
	 * @param adView the LanneRoAdView that successfully loaded ads.
	 * @param campaign a LanneRoAdCampaign containing the ad that was loaded.
	 */
	public void onLoadAdSucceeded(LanneRoAdView adView, LanneRoAdCampaign campaign);

	/**
	 * Cette verification est appel√©e si le chargement de la publicite a r√©ussi, mais que lanticipateur √† rejet√© le retour de la publicit√© qui a √©t√© charg√©e.
	 *
	 * @param adView the LanneRoAdView that rejected the ad.
	 * @param ad the ad that has been rejected.
	 */
	public void onAdChanged(LanneRoAdView adView, LanneRoAdObject ad);

	/**
	 * Verification appel√©e si l'utilisateur a cliqu√© sur la publicit√©.
	 *
	 * @param adView the LanneRoAdView that has been clicked.
	 * @param ad the ad that has been clicked.
	 */
	public void onAdClicked(LanneRoAdView adView, LanneRoAdObject ad);

	/**
	 * Call back ind√©pendant pour impression quand une publicit√©s int√©rstitial disparait.
	 *
	 * @param adView The interstitial ad that was closed. It will be of type
	 * LanneRoAdInterstitial.
	 */
	public void onAdDisappeared(LanneRoAdView adView);

}
