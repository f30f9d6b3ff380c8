package com.lannero.android.publisher.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Loads an ad image from its URL (off the main thread).
 */
public class AdLanneRoLoader {

	/**
	 * @return the decoded image, or null when it could not be loaded.
	 */
	public Bitmap loadImageBitmap(String imageURL) {
		InputStream in = null;
		try {
			in = new URL(imageURL).openStream();
			return BitmapFactory.decodeStream(in);
		}
		catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
