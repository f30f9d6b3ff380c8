package com.lannero.android.publisher.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lannero.android.publisher.http.LanneRoAdConfig;
import com.lannero.android.publisher.http.LanneRoAdObject;
import com.lannero.android.publisher.http.LanneRoRequestHTTP;
import com.lannero.android.publisher.service.LanneRoManager;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
* Class qui gere l'affichage des publicités bannieres. Tant que l'on appelle pas la fonction arret
* les différentes publicités défilent.
*/
public final class LanneRoAdBanner extends FrameLayout implements LanneRoAdView {

	/**
	 * Namespace pour la lannero library.
	 */
	private static final String NAMESPACE = "http://schemas.android.com/apk/lib/com.lannero.android.publisher";

	/**
	 * Le temps de timeout de la banniere à chaque mise à jour.
	 */
	private long BANNER_TIME = 4000;

	/**
	 * setBannerRotationPeriod raises any shorter period to this 1000 ms floor.
	 */
	private long MIN_BANNER_TIME = 1000;

	private Handler mHandler = new Handler();

	private Context mContext;

	private LanneRoManager mManager;

	private ImageView mImageView;

	private LinearLayout mLinearLayout;


	private List<LanneRoAdObject> mBannerList;
	private String mURL;

	private HorizontalScrollView mScrollView;

	/**
	* Le LanneRoAdListener de la {@link LanneRoAdBanner}
	*/
	private LanneRoAdListener mLanneRoAdListener = null;

	/**
	* Le pool Id de la {@link LanneRoAdBanner}
	*/
	private String mMobId = null;

	public static LanneRoAdObject mTag;
	public View tempView = null;
	/**
	 * This field is static, so every banner shares the width read by the latest init call. That
	 * width is both the page step for scrolling and the width of every scaled ad image.
	 */
	private static int screenWidth;

	private int scrollMax;
	private int scrollPos = 0;
	private Timer scrollTimer = null;
	private boolean scrollLeft = true;
	private TimerTask scrollerSchedule;

	/**
	 * Field initializers run before the constructor body calls init. maxX therefore holds the
	 * width stored by an earlier instance, or 0 for the first banner.
	 */
	final int maxX = screenWidth;
	final int maxLeft = maxX * -1;
	final int maxRight = maxX;

	/**
	 * Once the app sets its own period, startTimer stops replacing BANNER_TIME with the server
	 * value.
	 */
	private boolean userParams = false;


	/**
	* Retourne un nouveau {@link LanneRoAdBanner}.
	* Les attributs doivent avoir les mêmes valeur que celles indiqué dans le layout définit dans le fichier xml
	* 
	* 
	* @param context
	* @param attrs
	* les paramètres définit dans le layout dans le fichier xml. 
	*/
	public LanneRoAdBanner(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		// init runs before the attributes are read, so the strip exists before getLanneRoAd can
		// fill it.
		init(context);
		// The id is stored only when poolID is present. displayAdOnCreate defaults to false, so
		// without it the app must call getLanneRoAd itself.
		String s = attrs.getAttributeValue(NAMESPACE, "poolID");
		if (s != null) {
			mMobId = s;
			boolean chargeOnCreate = attrs.getAttributeBooleanValue(NAMESPACE, "displayAdOnCreate", false);
			if (chargeOnCreate) {
				getLanneRoAd();
			}
		}
	}

	/**
	* Retourne un nouveau {@link LanneRoAdBanner} nouveau.
	* 
	* 
	* @param context
	* @param mobId 
	* Le mobId de votre projet. Remarque: l'ID doit correspondre à l'ID de votre projet inscrit sur le centre d'administration.
	*/
	public LanneRoAdBanner(Context context, String mobId) {
		super(context);
		init(context);
		mMobId = mobId;
		mContext = context;
	}

	/**
	 * init builds this FrameLayout, then a HorizontalScrollView inside it, then a horizontal
	 * LinearLayout holding one screen-wide ImageView per ad.
	 */
	private void init(final Context c) {
		// la vue est cliquable
		this.setClickable(true);
		DisplayMetrics metrics = c.getResources().getDisplayMetrics();

		screenWidth = metrics.widthPixels;

		//LinearLayout qui mémorise l'ensemble des campagnes
		this.mLinearLayout = new LinearLayout(c);
		// Définition de l'orientation du linearlayout
		mLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
		mLinearLayout.setGravity(Gravity.CENTER);

		// Définition de la taille de la scrollview à la taille de l'écran
		ViewGroup.LayoutParams scrollParam = new ViewGroup.LayoutParams(screenWidth, LayoutParams.WRAP_CONTENT);

		//HorizontalScrollView pour stocker le linearLayout
		mScrollView = new HorizontalScrollView(c);
		mScrollView.setHorizontalScrollBarEnabled(false);
		mScrollView.setSmoothScrollingEnabled(true);
		mScrollView.setClickable(true);

		mScrollView.addView(mLinearLayout, scrollParam);
		this.addView(mScrollView);
		// A drag scrolls the strip by the finger's movement. The last drag direction decides which
		// way the strip snaps on release.
		mScrollView.setOnTouchListener(new OnTouchListener() {
			float  downX;
			int scrollByX;
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				// you touched the screen
				case MotionEvent.ACTION_DOWN:
					downX = event.getX();
					// Auto-scrolling stops as soon as a finger is down so the timer cannot move
					// the strip under it.
					stopAutoScrolling();
					break;
					// you moved your finger left or right - see if you should move
					// the scroller
				case MotionEvent.ACTION_MOVE:
					stopAutoScrolling();
					float currentX = event.getX();
					// The value is positive when the finger moves left. For example, down at 300
					// and now at 250 scrolls the content by 50 toward the next ad.
					scrollByX = (int) (downX - currentX);
					// downX is less than currentX, so scroll right
					if (currentX > downX) //si on scroll a droite
					{
						scrollLeft = false;
					}
					// downX is more than currentX, so scroll left
					if (currentX < downX) //si on scroll a gauche
					{
						scrollLeft = true;
					}

					mScrollView.smoothScrollBy(scrollByX, 0);

					// Resetting downX makes each MOVE scroll by the movement since the previous
					// event, not since the first touch.
					downX = currentX;
					break;
				case MotionEvent.ACTION_UP:

					// On release the strip snaps to a page boundary and the timer restarts.
					// startAutoScrolling resets scrollLeft, so timed steps always go forward.
					moveScrollView();
					startAutoScrolling();
					break;
				}
				// Returning true consumes every event, so the scroll view's own drag and fling
				// handling never runs.
				return true;
			}
		});

		// The strip's width is known only after layout. The listener removes itself, so it
		// measures once.
		ViewTreeObserver vto = mLinearLayout.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				mLinearLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				getScrollMaxAmount();
			}
		});
	}


	/**
	 * A page is one screenWidth. With width 480 and three ads (scrollMax 1440), a forward step
	 * from 500 goes to 980, which trims to 960. From 960 it goes to 1440, which reaches scrollMax
	 * and wraps to 0.
	 */
	private void moveScrollView() {
		getScrollMaxAmount();
		//position du scroll 
		int scrolledTo = mScrollView.getScrollX();

		if (scrollLeft) {
			scrollPos = scrolledTo + screenWidth;

			if (scrollPos % screenWidth > 0) {
				scrollPos -= scrollPos % screenWidth;
			}
			if (scrollPos >= scrollMax) {
				scrollPos = 0;
			}
		} else {
			scrollPos = scrolledTo - screenWidth;

			if (scrolledTo > screenWidth
					&& scrollPos % screenWidth < (screenWidth)) {
				scrollPos = scrollPos + screenWidth - (scrollPos % screenWidth);
			}

			// Going back from less than one page lands on the first ad.
			if (scrolledTo < screenWidth) {
				scrollPos = 0;
			}
			// Going back from the first ad wraps to the last page, for example 1440 - 480 = 960.
			if (scrolledTo == 0) {
				scrollPos = scrollMax - screenWidth;
			}
		}
		mScrollView.smoothScrollTo(scrollPos, 0);
	}

	/**
	 * scrollMax stays 0 until the strip has been measured.
	 */
	private void getScrollMaxAmount() {
		scrollMax = mLinearLayout.getMeasuredWidth();
	}

	/**
	 * A new timer is made only while scrollTimer is null, so a changed BANNER_TIME applies only
	 * after stopAutoScrolling. The first step comes one period after the start.
	 */
	private void startAutoScrolling() {
		scrollLeft = true;
		if (scrollTimer == null) {
			scrollTimer = new Timer();
			if (scrollerSchedule!= null) {
				scrollerSchedule.cancel();
				scrollerSchedule = null;
			}

			scrollerSchedule = new TimerTask() {
				@Override
				public void run() {
					// The scroll view is moved on the UI thread.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							moveScrollView();
						}
					});
				}
			};

			scrollTimer.schedule(scrollerSchedule, BANNER_TIME, BANNER_TIME);
		}
	}

	/**
	* Nettoie la rotation de publicité. 
	*/
	private void cleanLanneRoAd() {
		// Nettoyage des vues
		if (mLinearLayout.getChildCount() > 0) {
			mLinearLayout.removeAllViews();
		}
	}

	/**
	* Définit le temps en millisecondes entre chaque rafraichissement de la publicité. Par défaut, ce temps est de 4 sec. 
	* 
	* 
	* @param milliseconds
	* Le rafraichissement du temps de publicité (ms)
	*/
	public void setBannerRotationPeriod(long milliseconds)
	{
		userParams = true;
		// userParams is set even when the value is clamped.
		if(milliseconds < MIN_BANNER_TIME){
			Log.e("LanneRo","setBannerRotationPeriod : Time should be >= "+MIN_BANNER_TIME+"ms. Changed value to "+MIN_BANNER_TIME+"ms. Changed value to "+MIN_BANNER_TIME+"ms instead of "+milliseconds+"ms." );
			milliseconds = MIN_BANNER_TIME;
		}
		BANNER_TIME = milliseconds;
	}

	/**
	* Retourne le poold Id de cette {@link LanneRoAdBanner}. 
	* 
	* @return le mobId de la bannière.
	*/
	public String getPoolId()
	{
		return mMobId;
	}

	/**
	* Définit le Pool ID de cette {@link LanneRoAdBanner}.
	* 
	* @param poolId 
	* Le nouveau poolid.
	*/
	public void setPoolId(String poolId) {
		mMobId = poolId;
	}

	/**
	* Télécharge les ressources.
	* 
	*/
	public void getLanneRoAd() {
		if (mLanneRoAdListener != null) {
			mLanneRoAdListener.onStartDownloadAds(this);
		}

		// Old images are removed first so the new response's images are not appended after them.
		cleanLanneRoAd();

		LanneRoRequestHTTP request = new LanneRoRequestHTTP();
		request.getAdvertiser(mContext, mMobId, this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void appendSpecificQueryParameters(Uri.Builder builder) {
		// This flag marks requests from this view as banner requests.
		builder.appendQueryParameter("disp_banner", "1");
	}

	/**
	* Définit un LanneRoAdListener à utiliser pour cette {@link LanneRoAdBanner}. 
	* 
	* @param listener 
	* The LanneRoAdListener à définir. 
	*/
	public void setLanneRoAdListener(LanneRoAdListener listener) {
		mLanneRoAdListener = listener;
	}

	/**
	* Stoppe la récupération de publicité en cours. 
	*/
	public void stopOrPauseLanneRoAd() {

		cleanLanneRoAd();
		stopAutoScrolling();
		// The handler's callbacks are cleared only when a manager is attached.
		if (mManager != null) {
			if (mManager.thread != null) {
				mManager.thread.interrupt();
			}
			mHandler.removeCallbacksAndMessages(null);
		}
	}

	/**
	* Rafraichit un LanneRoAdBanner.
	* 
	*/
	public void restartLanneRoAd() {
		cleanLanneRoAd();
		stopAutoScrolling();
		if (mManager != null) {
			// With a manager, the manager reloads the ads. Otherwise this view requests them
			// directly.
			mManager.startManager();
		} else {
			getLanneRoAd();
		}
	}

	/**
	* Définit l'image d'une publicité.
	* 
	* @param bm 
	* Bitmap de l'image
	*/
	public void setImageBitmap(Bitmap bm) {
		// mURL is copied at call time, so each image opens the URL that setAd set just before
		// adding it.
		String tag = mURL;

		int bheight= bm.getHeight();
		int bwidth = bm.getWidth();

		// Calcul du ratio de l'image à afficher
		int nheight = bheight * screenWidth / bwidth;

		// Redimensre la bitmap selon le ratio 
		Bitmap resizedbitmap= Bitmap.createScaledBitmap(bm, screenWidth,  nheight, true);

		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(screenWidth,LayoutParams.WRAP_CONTENT);

		//Ajout de l'image à la vue
		mImageView = new ImageView(mContext);
		lParams.gravity = Gravity.CENTER;
		mImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		mImageView.setLayoutParams(lParams);
		mImageView.setImageBitmap(resizedbitmap);
		mLinearLayout.addView(mImageView);

		mImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(tag));
				mContext.startActivity(i);
				mHandler.removeCallbacksAndMessages(null);
			}

		});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void startTimer(LanneRoAdConfig config) {
		if(!userParams){
			// The server period is in seconds, so 4 becomes 4000 ms. A non-numeric value throws
			// NumberFormatException.
			BANNER_TIME = Long.parseLong(config.getmRotationPeriod()) * 1000;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public LanneRoAdListener getAdListener() {
		return mLanneRoAdListener;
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

	/**
	 * setAd appends one image per ad in list order without removing earlier ones. A null list
	 * leaves scrolling stopped.
	 */
	public void setAd(List<LanneRoAdObject> bannerList) {
		mBannerList = bannerList;
		stopAutoScrolling();
		if(mBannerList != null){ 
			for(int i = 0; i < mBannerList.size(); i++ ){
				// mURL must be set before setImageBitmap, which captures it for that image's
				// click.
				mURL = mBannerList.get(i).getRedirectURL();
				this.setImageBitmap(mBannerList.get(i).getmImage());
			}

			startAutoScrolling();
		}
	}

	/**
	 * The reference is nulled because a cancelled Timer cannot schedule again. startAutoScrolling
	 * then creates a new one.
	 */
	private void stopAutoScrolling() {
		if (scrollTimer != null) {
			scrollTimer.cancel();
			scrollTimer = null;
		}
	}
}
