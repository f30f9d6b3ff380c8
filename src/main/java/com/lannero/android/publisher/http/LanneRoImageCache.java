package com.lannero.android.publisher.http;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * The images a manager already loaded, by their URL.
 */
public class LanneRoImageCache {
	private final Map<String, Bitmap> mImages = new HashMap<String, Bitmap>();

	public synchronized Bitmap getByKey(String url) {
		return mImages.get(url);
	}

	public synchronized void put(String url, Bitmap image) {
		mImages.put(url, image);
	}
}
