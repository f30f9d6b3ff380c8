package com.lannero.android.publisher.views;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lannero.android.publisher.http.LanneRoAdConfig;
import com.lannero.android.publisher.http.LanneRoAdObject;
import com.lannero.android.publisher.http.LanneRoRequestHTTP;
import com.lannero.android.publisher.service.LanneRoManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Full-screen dialog that shows one ad image. Its close button starts dimmed and unclickable.
 * startTimer arms the close button after UNCLOSABLE_INTERSTITIAL_TIME and then dismisses the
 * dialog every INTERSTITIAL_DURATION until it is closed.
 */
@SuppressLint("NewApi")
/**
* Class qui gere l'affichage des publicités interstitial. 
*/
public class LanneRoAdInterstitial extends Dialog implements LanneRoAdView, View.OnClickListener, DialogInterface.OnDismissListener {

	//Le temps de visualisation de l'interstitial
	private long INTERSTITIAL_DURATION = 100000;
	/**
	 * The default close delay is 3000 ms. startTimer replaces it with the server value (given in
	 * seconds) unless setInterstitialClosingButtonDelay was called first.
	 */
	private long UNCLOSABLE_INTERSTITIAL_TIME = 3000;
	/**
	 * This field is static, so it holds the width of the last bitmap set on any interstitial, not
	 * only on this one.
	 */
	public static int wBmp;

	private Context mContext;

	private LanneRoManager mManager;

	private Handler mHandler = new Handler();
	private Handler mBtnHandler = new Handler();

	private RelativeLayout mContentView;

	private ImageView mImageView;
	private ImageView mCloseButton;

	private LanneRoAdObject mAd;

	private ProgressDialog mProgress;

	/**
	 * Le LanneRoAdListener de la {@link LanneRoAdInterstitial}
	 */
	private LanneRoAdListener mLanneRoAdListener = null;
	
	/**
	* Le pool Id de la {@link LanneRoAdInterstitial}
	*/
	private String mMobId = null;
	
	/**
	 * Only fetchAds notifies this public listener. Clicks and dismissals go to
	 * mLanneRoAdListener, which setLanneRoAdListener sets.
	 */
	public LanneRoAdListener lanneRoAdListener = null;
	
	private DialogInterface.OnDismissListener mSecondaryOnDismissListener = null;
	
	/**
	 * These flags record values the app set itself, so startTimer leaves the close delay and
	 * background colour alone.
	 */
	private boolean delayBtnFlag = false;
	private boolean bgColorFlag = false;
	
	/**
	 * Retourne un {@link LanneRoAdInterstitial}.
	 * 
	 * @param context
	 * @param mobId 
	 * L' id de votre projet. Remarque: cette ID doit correspondre à l'ID de votre projet sur le centre d'administration LanneRo.
	*/
	public LanneRoAdInterstitial(Context context, String mobId) {
		super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		mContext = context;
		mMobId = mobId;
		// The dialog is always its own dismiss listener. A listener the app supplies is chained
		// through mSecondaryOnDismissListener.
		super.setOnDismissListener(this);

		mContentView = new RelativeLayout(context);

		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		mImageView = new ImageView(context);
		mImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		mImageView.setLayoutParams(lParams);

		mImageView.setOnClickListener(this);
		mContentView.addView(mImageView);

		// The close image is read from the class path. If it is absent, no close button is created
		// and every close-button runnable does nothing.
		InputStream is = this.getClass().getClassLoader().getResourceAsStream("com/lannero/android/publisher/close.png");
		if(is!=null)
		{

			Bitmap bmp = BitmapFactory.decodeStream(is);
			try {
				is.close();
			} catch (IOException e) {
			}
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			int screenWidth = metrics.widthPixels;
			int screenHeight = metrics.heightPixels;

			// The button side is one thirteenth of the longer screen dimension. For example, a
			// 1080x1920 portrait screen gives 1920 / 13 = 147 px.
			if(screenHeight>screenWidth) {

				RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
						screenHeight / 13, 
						screenHeight / 13
						);
				layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				layout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				layout.topMargin = 10;
				layout.rightMargin = 10;


				mCloseButton = new ImageView(mContext);
				mCloseButton.setImageBitmap(bmp);
				mCloseButton.setLayoutParams(layout);
				mContentView.addView(mCloseButton);
				// The button starts at alpha 100 of 255 with no click listener. It closes nothing
				// until a delayed runnable attaches dismiss.
				mCloseButton.setAlpha(100);
			} else {
				RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(screenWidth/13, screenWidth/13 );
				layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				layout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				layout.topMargin = 10;
				layout.rightMargin = 10;

				mCloseButton = new ImageView(mContext);
				mCloseButton.setImageBitmap(bmp);
				mCloseButton.setLayoutParams(layout);
				mContentView.addView(mCloseButton);
				mCloseButton.setAlpha(100);
			}
		}

		setContentView(mContentView);

	}
	
	/**
	* Définit le délai en millisecondes avant de pouvoir rendre cliquable le bouton de fermeture.
	* Par défaut, ce délai est définit à 3s. 
	* 
	* 
	* @param milliseconds
	* Le délai d'affichage du bouton d'arrêt de l'interstitial (ms)
	*/
	public void setInterstitialClosingButtonDelay(long milliseconds)
	{
			// Each call posts its own runnable, and startTimer posts another one. The listener is
			// therefore attached after whichever delay runs out first.
			delayBtnFlag = true;
			this.UNCLOSABLE_INTERSTITIAL_TIME = milliseconds;
			Runnable closeRunnable = new Runnable() {
				@Override
				public void run() {
					if (mCloseButton != null) {
						mCloseButton.setAlpha(200);
						mCloseButton.setOnClickListener(new View.OnClickListener() {
	
							@Override
							public void onClick(View v) {
								LanneRoAdInterstitial.this.dismiss();
							}
						});
					}
				}
			};
			
			mBtnHandler.postDelayed(closeRunnable,UNCLOSABLE_INTERSTITIAL_TIME);
	}


	/** 
	* Télécharge les ressources nécessaires à l'affichage de la publicité sous forme d'avertissement. 
	*/
	public void fetchAds() {
		if (lanneRoAdListener != null) {
			lanneRoAdListener.onStartDownloadAds(this);
		}

		LanneRoRequestHTTP request = new LanneRoRequestHTTP();
		// The request gets this dialog as its view. appendSpecificQueryParameters tags the request
		// with disp_interstitial=1.
		request.getAdvertiser(mContext, mMobId, this);
	}



	/**
	 * {@inheritDoc}
	 */
	@Override
	public void show() {
		super.show();

		// If no ad is set yet, a non-cancelable spinner covers the dialog. The timer below closes
		// both after 2000 ms if mAd is still null by then, on the UI thread, which also clears
		// mProgress.
		if (mAd == null) {
			mProgress = new ProgressDialog(getContext());
			mProgress.setCancelable(false);
			mProgress.show();
		}

		final Timer t = new Timer();
		t.schedule(new TimerTask() {
			@Override
			public void run() {

				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mAd == null) {
							if (mProgress != null)
								mProgress.dismiss();
							dismiss();
						}
					}
				});

				// The Timer is cancelled after its single run so its thread ends.
				t.cancel();
			}

		}, 2000);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void appendSpecificQueryParameters(Uri.Builder builder) {
		builder.appendQueryParameter("disp_interstitial", "1");
	}

	/**
	* Retourne la largueur natif de l'image .
	* 
	* @return la largeur du bitmap de l'interstitial
	*/
	public int getInWidth() {
		return wBmp;
	}

	/**
	* Définit l'image du publicité.
	* 
	* @param bm 
	* The bitmap à definir pour la publicité.
	*/
	public void setImageBitmap(Bitmap bm) {
		mImageView.setImageBitmap(bm);
		// Setting the image records its native width for getInWidth and removes any spinner that
		// show opened.
		wBmp = bm.getWidth();
		if (mProgress != null) {
			mProgress.dismiss();
			mProgress = null;
		}

	}


	/**
	* Arrête d'afficher la publicité et la rend disponible pour ré-appel
	* 
	*/
	@Override
	public void dismiss() {
		super.dismiss();
		if (mProgress != null) {
			mProgress.dismiss();
			mProgress = null;
		}
	}



	/**
	* Définit la couleur de fond
	* 
	* @param color 
	* Couleur du fond
	*/
	public void setBackgroundColor(int color){
		bgColorFlag = true;
		mContentView.setBackgroundColor(color);
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onClick(View v) {

		// Clicks before setAd are ignored.
		if (mAd != null) {
			final Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(mAd.getRedirectURL()));
			mContext.startActivity(i);
			// The referrer is written off the UI thread, from the ad's mob tag and advertiser
			// package name.
			new WriteReferrerTask().execute(mAd.getMobTag(), mAd.getPackageNameAdvertiser());
			// The click removes the reposting dismiss runnable from mHandler, so the periodic
			// cycle stops.
			mHandler.removeCallbacksAndMessages(null);
			dismiss();

			if (mLanneRoAdListener != null) {
				mLanneRoAdListener.onAdClicked(this, mAd);
			}
		}
	}

	/**
	* Définit le DialogInterface.OnDismissListener à utiliser pour cette publicité
	* 
	* @param listener le listener secondaire appelé à la fermeture de la publicité
	*/
	@Override
	public void setOnDismissListener(OnDismissListener listener) {
		// The dialog re-registers itself so onAdDisappeared always fires. Passing this dialog
		// clears the secondary listener instead of chaining it twice.
		super.setOnDismissListener(this);
		if (listener != this) {
			mSecondaryOnDismissListener = listener;
		} else {
			mSecondaryOnDismissListener = null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		// A closed interstitial stops its dismiss cycle, as a click does; the next fetch starts it again.
		mHandler.removeCallbacksAndMessages(null);
		if (mLanneRoAdListener != null) {
			mLanneRoAdListener.onAdDisappeared(this);
		}

		if (mSecondaryOnDismissListener != null) {
			mSecondaryOnDismissListener.onDismiss(dialog);
		}
	}

	private class WriteReferrerTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			LanneRoReferrer.writeMobTag(params[0], params[1]);
			return null;
		}

	}

	@Override
	public void startTimer(LanneRoAdConfig config) {
		if(!delayBtnFlag){
			// The server delay is in seconds, so 3 becomes 3000 ms. A non-numeric value throws
			// NumberFormatException.
			UNCLOSABLE_INTERSTITIAL_TIME = Long.parseLong(config.getmClosingBtnDelay()) * 1000;
		}
		
		if(!bgColorFlag){
			// Color.parseColor throws IllegalArgumentException for a colour string it does not
			// recognise.
			mContentView.setBackgroundColor(Color.parseColor(config.getmBackground()));
		}
		// Cache la publicité
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// Ferme la publicité si elle est affichée.
				if (isShowing()) {
					LanneRoAdInterstitial.this.dismiss();
				}
				// Ajoute une tâche pour ré-appeler l'interstitial si besoin.
				mHandler.postDelayed(this, INTERSTITIAL_DURATION);
				// Active le bouton de fermeture après UNCLOSABLE_INTERSTITIAL_TIME.
				Runnable closeRunnable = new Runnable() {
					@Override
					public void run() {
						if (mCloseButton != null) {
							mCloseButton.setAlpha(200);
							mCloseButton.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									LanneRoAdInterstitial.this.dismiss();
								}
							});
						}
					}
				};
				
				mBtnHandler.postDelayed(closeRunnable,UNCLOSABLE_INTERSTITIAL_TIME);
			}
		};

		//lance le timer
		mHandler.postDelayed(runnable, INTERSTITIAL_DURATION);
		// Active le bouton de fermeture après UNCLOSABLE_INTERSTITIAL_TIME.
		Runnable closeRunnable = new Runnable() {
			@Override
			public void run() {
				if (mCloseButton != null) {
					mCloseButton.setAlpha(200);
					mCloseButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							LanneRoAdInterstitial.this.dismiss();
						}
					});
				}
			}
		};
		
		// The close button becomes active UNCLOSABLE_INTERSTITIAL_TIME after startTimer runs,
		// regardless of when show was called.
		mBtnHandler.postDelayed(closeRunnable,UNCLOSABLE_INTERSTITIAL_TIME);
		
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public LanneRoAdListener getAdListener() {
		return mLanneRoAdListener;
	}
	
	/**
	* Définit un LanneRoAdListener à utiliser cette publicité interstitial. 
	* 
	* @param listener 
	* Le LanneRoAdListener à définir. 
	*/
	public void setLanneRoAdListener(LanneRoAdListener listener) {
		mLanneRoAdListener = listener;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public LanneRoManager getManager() {
		return mManager;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setManager(LanneRoManager manager) {
		mManager = manager;
	}

	public void setAd(LanneRoAdObject ad) {
		mAd = ad;
	}
}
