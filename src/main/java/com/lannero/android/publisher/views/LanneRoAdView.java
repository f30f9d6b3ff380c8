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
	* Ajoute un param√®tre sp√©cifique √† une requete de publicit√© depuis {@link Uri.Builder}.
	*
	* @param builder builder a {@link Uri.Builder}.
	*/
	public void appendSpecificQueryParameters(Uri.Builder builder);
	
	
	/**
	 * Red√©marre le timer de la publicit√© int√©rstitial.
	 */
	public void startTimer(LanneRoAdConfig config);
	
	/**
	 * Retourne le LanneRoAdListener d√©finissable par le developp.
	 *
	 * @return Un {@link LanneRoAdListener} ou null si il n'est pas d√©finit.
	 */
	public LanneRoAdListener getAdListener();
	
	/**
	 * Retourne le LanneRoManager associ√© √† l'affichage de la publicit√©.
	 * Cette fonction est utilis√© pour attribuer une de nos publicit√© √† la vue.
	 * 
	 * Renvoie le {@link LanneRoManager} associ√© √† cette vue
	 *
	 * @return the associated LanneRoManager, or null if the LanneRoAdView
	 * isn't associated to a LanneRoManager.
	 */
	public LanneRoManager getManager();
	
	/**
	 * D√©finit le manager de la publicit√©. Cela lui permet de se souvenir du manager
	 *
	 * @param manager La variable {@link LanneRoManager} associ√©e √† la vue
	 */
	public void setManager(LanneRoManager manager);

}
