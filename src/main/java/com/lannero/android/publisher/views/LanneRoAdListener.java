package com.lannero.android.publisher.views;

import com.lannero.android.publisher.http.LanneRoAdCampaign;
import com.lannero.android.publisher.http.LanneRoAdObject;

/**
 * Callbacks an app registers on an ad view. In these views, onStartDownloadAds fires before each
 * request. onAdClicked and onAdDisappeared come only from the interstitial.
 */
public interface LanneRoAdListener {
	/**
	 * Cette vérification est utile pour le debug ou autre raison spcifique.
	 *
	 * @param adView the LanneRoAdView that started to load ads.
	 */
	public void onStartDownloadAds(LanneRoAdView adView);

	/**
	 * Cette verification est appelée si le chargement de la publicite a échoué.
	 *
	 * @param adView the LanneRoAdView that failed to load ads.
	 * @param err an error message indicating the cause of the load failure.
	 */
	public void onLoadAdFailed(LanneRoAdView adView, String err);

	/**
	 * Cette verification est appelée si le chargement de la publicite a réussi.
	 *
	 * @param adView the LanneRoAdView that successfully loaded ads.
	 * @param campaign a LanneRoAdCampaign containing the ad that was loaded.
	 */
	public void onLoadAdSucceeded(LanneRoAdView adView, LanneRoAdCampaign campaign);

	/**
	 * Cette verification est appelée si le chargement de la publicite a réussi, mais que lanticipateur à rejeté le retour de la publicité qui a été chargée.
	 *
	 * @param adView the LanneRoAdView that rejected the ad.
	 * @param ad the ad that has been rejected.
	 */
	public void onAdChanged(LanneRoAdView adView, LanneRoAdObject ad);

	/**
	 * Verification appelée si l'utilisateur a cliqué sur la publicité.
	 *
	 * @param adView the LanneRoAdView that has been clicked.
	 * @param ad the ad that has been clicked.
	 */
	public void onAdClicked(LanneRoAdView adView, LanneRoAdObject ad);

	/**
	 * Call back indépendant pour impression quand une publicités intérstitial disparait.
	 *
	 * @param adView The interstitial ad that was closed. It will be of type
	 * LanneRoAdInterstitial.
	 */
	public void onAdDisappeared(LanneRoAdView adView);

}
