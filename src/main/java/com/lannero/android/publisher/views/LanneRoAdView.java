package com.lannero.android.publisher.views;

import android.net.Uri;

import com.lannero.android.publisher.http.LanneRoAdConfig;
import com.lannero.android.publisher.service.LanneRoManager;

/**
 * Contract between an ad view and the request and manager code. Each view adds its own query flag
 * (disp_banner or disp_interstitial), applies server config in startTimer, and keeps the listener
 * and manager it is given.
 */
public interface LanneRoAdView {

	/**
	* Ajoute un paramètre spécifique à une requete de publicité depuis {@link Uri.Builder}.
	*
	* @param builder builder a {@link Uri.Builder}.
	*/
	public void appendSpecificQueryParameters(Uri.Builder builder);
	
	
	/**
	 * Redémarre le timer de la publicité intérstitial.
	 */
	public void startTimer(LanneRoAdConfig config);
	
	/**
	 * Retourne le LanneRoAdListener définissable par le developp.
	 *
	 * @return Un {@link LanneRoAdListener} ou null si il n'est pas définit.
	 */
	public LanneRoAdListener getAdListener();
	
	/**
	 * Retourne le LanneRoManager associé à l'affichage de la publicité.
	 * Cette fonction est utilisé pour attribuer une de nos publicité à la vue.
	 * 
	 * Renvoie le {@link LanneRoManager} associé à cette vue
	 *
	 * @return the associated LanneRoManager, or null if the LanneRoAdView
	 * isn't associated to a LanneRoManager.
	 */
	public LanneRoManager getManager();
	
	/**
	 * Définit le manager de la publicité. Cela lui permet de se souvenir du manager
	 *
	 * @param manager La variable {@link LanneRoManager} associée à la vue
	 */
	public void setManager(LanneRoManager manager);

}
