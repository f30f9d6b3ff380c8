package com.lannero.android.publisher.views;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.lannero.android.publisher.http.AdLanneRoLoader;
import com.lannero.android.publisher.http.LanneRoAdCampaign;
import com.lannero.android.publisher.http.LanneRoAdConfig;
import com.lannero.android.publisher.http.LanneRoAdObject;
import com.lannero.android.publisher.http.LanneRoRequestHTTP;
import com.lannero.android.publisher.service.LanneRoManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The mobwall that LanneRoMobwall.show opens: a scrolling column of the ads of the pool named by
 * the "poolID" extra, fetched through LanneRoRequestHTTP as the banner and the interstitial fetch
 * theirs. A tap on an ad opens its redirect URL. The wall closes when no ad came.
 */
public class LanneRoMobwallActivity extends Activity implements LanneRoAdView, LanneRoAdListener {

	private LinearLayout mWall;

	private LanneRoManager mManager;

	private List<LanneRoAdObject> mAds;

	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWall = new LinearLayout(this);
		mWall.setOrientation(LinearLayout.VERTICAL);
		ScrollView scroll = new ScrollView(this);
		scroll.setBackgroundColor(Color.BLACK);
		scroll.addView(mWall, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(scroll);

		new LanneRoRequestHTTP().getAdvertiser(this, getIntent().getStringExtra("poolID"), this);
	}

	/**
	 * The wall asks for the pool's campaign as it is: no flag of its own.
	 */
	@Override
	public void appendSpecificQueryParameters(Uri.Builder builder) {
	}

	/**
	 * Called once the manager dropped the installed advertisers: loads the images of the ads
	 * left, then shows them in the server's order.
	 */
	@Override
	public void startTimer(LanneRoAdConfig config) {
		final List<LanneRoAdObject> ads = new ArrayList<LanneRoAdObject>(mAds);
		new Thread() {
			@Override
			public void run() {
				AdLanneRoLoader loader = new AdLanneRoLoader();
				for (final LanneRoAdObject ad : ads) {
					final Bitmap image = loader.loadImageBitmap(ad.getImageURL());
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							addAd(ad, image);
						}
					});
				}
			}
		}.start();
	}

	private void addAd(final LanneRoAdObject ad, Bitmap image) {
		ImageView view = new ImageView(this);
		view.setAdjustViewBounds(true);
		view.setScaleType(ImageView.ScaleType.FIT_CENTER);
		view.setImageBitmap(image);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ad.getRedirectURL())));
			}
		});
		mWall.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	@Override
	public LanneRoAdListener getAdListener() {
		return this;
	}

	@Override
	public LanneRoManager getManager() {
		return mManager;
	}

	@Override
	public void setManager(LanneRoManager manager) {
		mManager = manager;
	}

	@Override
	public void onStartDownloadAds(LanneRoAdView adView) {
	}

	@Override
	public void onLoadAdFailed(LanneRoAdView adView, String err) {
		finish();
	}

	@Override
	public void onLoadAdSucceeded(LanneRoAdView adView, LanneRoAdCampaign campaign) {
		mAds = campaign.getAds();
	}

	@Override
	public void onAdChanged(LanneRoAdView adView, LanneRoAdObject ad) {
	}

	@Override
	public void onAdClicked(LanneRoAdView adView, LanneRoAdObject ad) {
	}

	@Override
	public void onAdDisappeared(LanneRoAdView adView) {
	}
}
