package com.lannero.android.publisher.http;

import android.graphics.Bitmap;

/**
 * One ad of a campaign: the advertiser's package name, the image URL, the redirect URL opened on
 * a click, the mob tag written to the referrer file, and the image once the manager loaded it.
 */
public class LanneRoAdObject {
	private String mPackageNameAdvertiser;
	private String mImageURL;
	private String mRedirectURL;
	private String mMobTag;
	private Bitmap mImage;

	public LanneRoAdObject(String packageNameAdvertiser, String imageURL, String redirectURL, String mobTag) {
		mPackageNameAdvertiser = packageNameAdvertiser;
		mImageURL = imageURL;
		mRedirectURL = redirectURL;
		mMobTag = mobTag;
	}

	public String getPackageNameAdvertiser() {
		return mPackageNameAdvertiser;
	}

	public String getImageURL() {
		return mImageURL;
	}

	public String getRedirectURL() {
		return mRedirectURL;
	}

	public String getMobTag() {
		return mMobTag;
	}

	public Bitmap getmImage() {
		return mImage;
	}

	public void setmImage(Bitmap image) {
		mImage = image;
	}
}
