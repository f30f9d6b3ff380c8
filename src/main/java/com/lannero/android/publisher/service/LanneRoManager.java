/*
 * Keeps a campaign's ads for one view and drops ads whose advertiser app is already installed, but
 * only when enough ads remain afterwards. It then loads the images on a worker thread and posts
 * the view update through a Handler. For a banner, every image is loaded and the whole list is set
 * on the view. For an interstitial, each startManager call moves mCurrentIndex one step round the
 * list and loads a single image. Images are cached by URL for the life of the manager, so later
 * rounds reuse them.
 */
package com.lannero.android.publisher.service;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Handler;

import com.lannero.android.publisher.http.AdLanneRoLoader;
import com.lannero.android.publisher.http.LanneRoAdCampaign;
import com.lannero.android.publisher.http.LanneRoAdObject;
import com.lannero.android.publisher.http.LanneRoImageCache;
import com.lannero.android.publisher.views.LanneRoAdBanner;
import com.lannero.android.publisher.views.LanneRoAdInterstitial;
import com.lannero.android.publisher.views.LanneRoAdView;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class LanneRoManager {
	public static final String MOB_PARTNER_TAG = "LanneRo";
	/**
	 * The number of ads that must remain before installed-app ads are removed.
	 */
	private final int MINIMAL_AD_POOL = 2;
	
	private LanneRoAdView mAd;
	
	private List<LanneRoAdObject> mList = new LinkedList<LanneRoAdObject>();
	/**
	 * Starts at -1 so the first interstitial round moves it to index 0.
	 */
	private int mCurrentIndex = -1;
	/**
	 * While true, posted runnables skip the view update.
	 */
	private boolean isPaused = false;
	private LanneRoImageCache mCache = new LanneRoImageCache();
	private Bitmap adImage = null;
	private Context mContext = null;
	
	private Set<String> installedPackages = new HashSet<String>();
	
	public LanneRoThread thread;
	/**
	 * Bound to the looper of the thread that builds the manager, so the runnables run on that
	 * thread.
	 */
	private Handler mHandler = new Handler();
	
	/**
	 * Constructor
	 * @param context
	 * @param campaign
	 * @param adView
	 */
	public LanneRoManager(Context context, LanneRoAdCampaign campaign, LanneRoAdView adView) {
		mContext = context;
		mList = campaign.getAds();
		mAd = adView;
		if(null != mList) {			
			List<ApplicationInfo> apps  = mContext.getPackageManager().getInstalledApplications(0);
			for(ApplicationInfo app : apps) {
				if(null != app.packageName && app.packageName.length() > 0)
					installedPackages.add(app.packageName);
			}
				 
			List<LanneRoAdObject> forRemove = new LinkedList<LanneRoAdObject>();
			for(LanneRoAdObject item : mList) {
				if(installedPackages.contains(item.getPackageNameAdvertiser()))
					forRemove.add(item);
			}
			// With 5 ads and 3 installed, 2 remain (2 >= 2), so they are removed. With 4 installed
			// only 1 would remain, so the list is kept whole.
			if((mList.size() - forRemove.size()) >= MINIMAL_AD_POOL)
				mList.removeAll(forRemove);
		}
		else {
			// With no ad list the manager returns without starting a thread.
			return;
		}
		startManager();
	}
	
	public void startManager() {
		// A Thread can start only once, so each call creates a new one.
		thread = new LanneRoThread();
		thread.start();
	}
	
	private class LanneRoRunnableInterstitial implements Runnable {		
		public void run() {
			if(!isPaused) {
				// The cast holds because LanneRoThread posts this runnable only when mAd is an
				// interstitial.
				LanneRoAdInterstitial interstitial = (LanneRoAdInterstitial) mAd;
				interstitial.setImageBitmap(adImage);
				// mCurrentIndex and adImage are written on the worker thread before the post and
				// read here.
				interstitial.setAd(mList.get(mCurrentIndex));
				
				if(null != mAd.getAdListener() ) {
					mAd.getAdListener().onAdChanged(mAd, mList.get(mCurrentIndex));
				}				
			}
		}
	}
	
	private class LanneRoRunnableBanner implements Runnable {
		public void run() {
			if(!isPaused) {
				LanneRoAdBanner banner = (LanneRoAdBanner) mAd;
				banner.setAd(mList);
			}
		}
	}
	
	/**
	 * Loads the ad images and posts the matching view update to the handler
	 */
	public class LanneRoThread extends Thread {	
		public void run() {	
			super.run();
			
			Runnable r = null;
			
			if(null != mList) {
				// If mAd is neither a banner nor an interstitial, r stays null.
				if(mAd instanceof LanneRoAdBanner) {
					for (int i = 0; i < mList.size(); i++) {
						mList.get(i).setmImage(getImageAdLanneRo(mList.get(i).getImageURL()));
					}
					r = new LanneRoRunnableBanner();
				}
				else if(mAd instanceof LanneRoAdInterstitial) {					
					// With 3 ads the index goes -1→0, 0→1, 1→2, 2→0.
					if(mCurrentIndex < (mList.size()-1))
						mCurrentIndex ++;
					else
						mCurrentIndex = 0;
					adImage = getImageAdLanneRo(mList.get(mCurrentIndex).getImageURL());
					r = new LanneRoRunnableInterstitial();
				}
				
				mHandler.post(r);
			}			
		}
		
		private Bitmap getImageAdLanneRo(String imageURL) {
			Bitmap bImage;
			// On a cache miss the image is downloaded on this worker thread and stored under its
			// URL for later rounds.
			if(mCache.getByKey(imageURL) != null) {
				bImage = mCache.getByKey(imageURL);
			}
			else {
				AdLanneRoLoader  downloader = new AdLanneRoLoader();
				bImage = downloader.loadImageBitmap(imageURL);
				mCache.put(imageURL, bImage);	
			}

			return bImage;
		}
	}		
}
