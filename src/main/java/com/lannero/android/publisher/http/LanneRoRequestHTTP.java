/*
 * Builds an ad-request URL from the pool id, device and app details and the ad view's own
 * parameters. It fetches that URL on a background AsyncTask and hands the parsed campaign back to
 * the ad view. getAdvertiser must come first: it stores the context, pool id and view, builds the
 * URL, publishes it through the static geturl() and then starts the task. The task tells the
 * view's listener when the download starts and reads the whole response into one string. In
 * onPostExecute it either installs a LanneRoManager and starts the view's timer, or reports a
 * failure to the listener.
 */
package com.lannero.android.publisher.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.lannero.android.publisher.service.LanneRoManager;
import com.lannero.android.publisher.views.LanneRoAdInterstitial;
import com.lannero.android.publisher.views.LanneRoAdView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public final class LanneRoRequestHTTP {
	
	private final String API_URL = "https://R.lannero.mobi/?";
	
	/**
	 * Static, so it is shared by every instance and holds whichever URL was built last.
	 */
	private static String mURL = null;
	/** This request's own URL: mURL is shared, and another view's request may replace it. */
	private String mRequestURL = null;
	private final String PARAM_POOL_ID = "pool";
	private final String PARAM_API_TYPE = "output";
	private final String PARAM_ANDROID_ID = "androidid";
	private final String PARAM_UNIQUE_ID = "deviceid";
	private final String PARAM_MAC = "macadress";
	private final String PARAM_REFERRER = "referrer";
	private final String PARAM_LANG = "lang";
	private final String PARAM_SDK_SOURCE = "source";
	
	private final String PARAM_OS_VERSION = "osversion_name";
	private final String PARAM_MODEL = "model_name";
	private final String PARAM_BRAND = "brand_name";
	private final String PARAM_OS_NAME = "os_name";
	private final String PARAM_CONFIG = "disp_config";
	private final String PARAM_DISP_APP = "disp_app";
	
	private String mPoolId;
	private String mSdkSource = "sdk_android-2_2";
	
	private LanneRoAdView mAd = null;
	
	private Context mContext;
	private Task mTask;
	/**
	 * Set in onPostExecute, to the campaign's config or to a default LanneRoAdConfig when there is
	 * no campaign.
	 */
	private LanneRoAdConfig mConfigs = null;
	
	public void getAdvertiser(Context context, String poolId, LanneRoAdView ad) {
		mPoolId = poolId;
		mAd = ad;
		mContext = context;
		
		mTask = new Task(context);
		// buildUri reads mPoolId and mAd, so both fields must be assigned before this call.
		mRequestURL = buildUri(context);
		mURL = mRequestURL;
		// execute runs onPreExecute on the calling thread, so the listener's onStartDownloadAds
		// fires before getAdvertiser returns; the network read happens later in doInBackground.
		mTask.execute();
	}
	
	private String buildUri(Context context) {
		Uri uri = Uri.parse(API_URL);
		Uri.Builder builder = uri.buildUpon();	

		builder.appendQueryParameter(PARAM_POOL_ID, mPoolId);
		builder.appendQueryParameter(PARAM_API_TYPE, "json");		
		
		builder.appendQueryParameter(PARAM_OS_NAME, "Android");
		builder.appendQueryParameter(PARAM_OS_VERSION, Build.VERSION.RELEASE);
		builder.appendQueryParameter(PARAM_BRAND, Build.BRAND);
		builder.appendQueryParameter(PARAM_MODEL, Build.MODEL);
		
		builder.appendQueryParameter(PARAM_ANDROID_ID, Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
		// The deviceid parameter is added only when the telephony service returns a non-null id;
		// getDeviceID is called a second time to get the value.
		if(getDeviceID(context) != null) {	
			builder.appendQueryParameter(PARAM_UNIQUE_ID, getDeviceID(context));
		}
		// Only a SecurityException is caught here; in that case the macadress parameter is left
		// out and the request still goes ahead.
		try {
			WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			
			builder.appendQueryParameter(PARAM_MAC, wifiMan.getConnectionInfo().getMacAddress());
		}
		catch(SecurityException e) {
			
		}
		builder.appendQueryParameter(PARAM_REFERRER, context.getApplicationContext().getPackageName());
		builder.appendQueryParameter(PARAM_LANG, Locale.getDefault().getLanguage());
		
		builder.appendQueryParameter(PARAM_SDK_SOURCE, mSdkSource);
		builder.appendQueryParameter(PARAM_CONFIG, "1");
		builder.appendQueryParameter(PARAM_DISP_APP, "1");
		
		// The view adds its own parameters after the common ones, so they appear last in the
		// query.
		mAd.appendSpecificQueryParameters(builder);
		
		// For pool "42" the result starts with the API host and then
		// pool=42&output=json&os_name=Android, followed by the remaining parameters in the order
		// they were appended.
		return builder.build().toString();
	}
	
	private String getDeviceID(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getDeviceId();
	}	
	
	private boolean isNetworkConnected() {
		// Uses the outer mContext, so this only works after getAdvertiser has set it.
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null) {
		  // There are no active networks.
			return false;
		} else
			return true;
	}
	
	/**
	 * Returns the most recent URL built by any instance, or null before the first request.
	 */
	public static String geturl() {
		return mURL;
	}
	
	private class Task extends AsyncTask<Void, Void, LanneRoAdCampaign> {	
		Context mContext;
		
		public Task(Context context) {
			mContext = context;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();			
			
			// The listener is optional; every callback in this class checks it for null first.
			if ( null != LanneRoRequestHTTP.this.mAd.getAdListener() ) {
				LanneRoRequestHTTP.this.mAd.getAdListener().onStartDownloadAds(LanneRoRequestHTTP.this.mAd);
			}
		}
		
		protected LanneRoAdCampaign doInBackground(Void... body) {
			// Lines are joined without separators, so line breaks in the response are dropped
			// before parsing.
			String dataResult = "";
			LanneRoAdCampaign campaign = null;
			
			BufferedReader in = null;
			try {
				// Uses this instance's mRequestURL, not the shared mURL, so a newer request from
				// another view does not redirect this one.
				URL finalURL = new URL(mRequestURL);	
				
				// With no active network nothing is fetched and campaign stays null, which
				// onPostExecute reports as "Invalid body response".
				if( isNetworkConnected() ) {
					try {			
						String line;
						in = new BufferedReader(new InputStreamReader(finalURL.openStream()));
						while((line = in.readLine()) != null) {
							dataResult += line;														
						}	
						in.close();
						// An empty body skips parsing and leaves campaign null.
						if(dataResult != "")
							campaign = LanneRoJSONParser.parseJSONResult(dataResult);
					}
					catch(IOException e) {		
						// A read or connection failure also leaves campaign null.
						e.printStackTrace();	
					}
				}
			}
			catch (MalformedURLException e) {
				e.printStackTrace();						
			}
			finally {
				// Closes the reader here when it was opened but the read path did not finish.
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
			return campaign;
		}
		
		@Override
		protected void onPostExecute(LanneRoAdCampaign campaign) {
			try {
				// The default is assigned first, so mConfigs is non-null even when the campaign is
				// null.
				mConfigs = new LanneRoAdConfig();
				if(campaign != null)
					mConfigs = campaign.getConfig();
				// Success needs both a parsed campaign and at least one ad in it; an empty ad list
				// counts as a failure.
				if(campaign != null && campaign.getAds().size() > 0) {					
					if(null != LanneRoRequestHTTP.this.mAd.getAdListener() ) {
						LanneRoRequestHTTP.this.mAd.getAdListener().onLoadAdSucceeded(LanneRoRequestHTTP.this.mAd, campaign);
					}
					
					// The manager must be set before startTimer; its constructor already starts
					// loading the ad images.
					LanneRoRequestHTTP.this.mAd.setManager(new LanneRoManager(mContext, campaign, mAd));
					LanneRoRequestHTTP.this.mAd.startTimer(mConfigs);
					
				}
				else {
					if (null != LanneRoRequestHTTP.this.mAd.getAdListener() ) {
						String pDetailError = (campaign == null) ? "Invalid body response" : "No ads in campaign";
						LanneRoRequestHTTP.this.mAd.getAdListener().onLoadAdFailed(LanneRoRequestHTTP.this.mAd, pDetailError);
					}
					// When nothing can be shown, an interstitial is dismissed so it does not stay
					// open empty.
					if(LanneRoRequestHTTP.this.mAd instanceof LanneRoAdInterstitial) {
						((LanneRoAdInterstitial) LanneRoRequestHTTP.this.mAd).dismiss();
					}
				}
				
				super.onPostExecute(campaign);
			}
			catch(NullPointerException e) {
				e.printStackTrace();
			}		
		}	
	}
}
