/*
 * Wraps an image reachable through a content URI as an Image that can be exported as a square PNG.
 * The constructor reads only the image bounds, rejects sources without positive dimensions and
 * keeps those bounds in decodeOptions. toPngByteArray later reopens the URI and decodes a
 * downsampled bitmap. It then center-crops that bitmap to a square, scales and rotates it by the
 * media-store orientation, and compresses it.
 */
package com.scoreloop.client.android.core.addon;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore.Images;

import com.scoreloop.client.android.core.PublishedFor__3_0_0;
import com.scoreloop.client.android.core.model.Image;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

@PublishedFor__3_0_0
public class AndroidImage implements Image {

	/**
	 * Holds only the bounds (outWidth, outHeight) from the constructor's bounds-only decode;
	 * toPngByteArray reads them to choose a sample size.
	 */
	private final BitmapFactory.Options decodeOptions;
	private final Uri imageUri;
	private final ContentResolver resolver;

	/**
	 * Reads the orientation in degrees from the media store for the URI; any failure, such as a
	 * null cursor or a URI without that column, leaves 0, so no rotation is applied.
	 */
	private static float readOrientation(Uri imageUri, ContentResolver resolver) {
		float orientation = 0;
		try {
			String[] projection = { Images.ImageColumns.ORIENTATION };
			Cursor cursor = resolver.query(imageUri, projection, null, null, null);
			int columnIndex = cursor.getColumnIndexOrThrow(Images.ImageColumns.ORIENTATION);
			cursor.moveToFirst();
			orientation = cursor.getInt(columnIndex);
			cursor.close();
		} catch (Exception e) {
			// no orientation available, keep 0
		}
		return orientation;
	}

	/**
	 * Creates a new instance of {@link AndroidImage}, and takes an Android URI
	 * to an image on the internal or external storage of the Android device as
	 * the image source.
	 * 
	 * @throws FileNotFoundException
	 *             when the URI does not point to a valid image.
	 */
	@PublishedFor__3_0_0
	public AndroidImage(Uri imageUri, ContentResolver resolver) throws FileNotFoundException {
		if (imageUri == null || resolver == null) {
			throw new IllegalArgumentException("arguments must not be null");
		}
		this.imageUri = imageUri;
		this.resolver = resolver;
		decodeOptions = new BitmapFactory.Options();
		decodeOptions.inJustDecodeBounds = true;

		// Read information about the image
		InputStream stream = resolver.openInputStream(imageUri);
		BitmapFactory.decodeStream(stream, null, decodeOptions);
		try {
			stream.close();
		} catch (IOException e) {
		}
		// A stream that cannot be decoded as an image yields no positive bounds, and this check
		// reports that as FileNotFoundException.
		if (decodeOptions.outHeight <= 0 || decodeOptions.outWidth <= 0) {
			throw new FileNotFoundException("Not an image.");
		}
	}

	/*
	 * @see com.scoreloop.client.android.core.model.Image#toPngByteArray(int,
	 * int, com.scoreloop.client.android.core.model.Image.ResizeMode)
	 */
	@Override
	public byte[] toPngByteArray(int width, int height, ResizeMode resizeMode) {
		byte[] resultData = null;

		if (resizeMode != ResizeMode.CROP) {
			throw new IllegalArgumentException();
		}

		int sampleSize = 1;
		// Picks the power of two nearest, on a log scale, to the ratio of the shortest target side
		// to the longest source side. For a 1600x1200 source and a 100x100 target, 100/1600 =
		// 0.0625 = 0.5^4, so the sample size is 16 and the decode is about 100x75.
		if (decodeOptions.outHeight > height || decodeOptions.outWidth > width) {
			sampleSize = (int) Math.pow(2, (int) Math.round(Math.log(Math.min(height, width) / (double) Math.max(decodeOptions.outHeight, decodeOptions.outWidth)) / Math.log(0.5)));
		}

		final BitmapFactory.Options sampledDecodeOptions = new BitmapFactory.Options();
		sampledDecodeOptions.inSampleSize = sampleSize;

		try {
			InputStream stream = resolver.openInputStream(imageUri);
			Bitmap decodedBitmap = BitmapFactory.decodeStream(stream, null, sampledDecodeOptions);
			try {
				stream.close();
			} catch (IOException e) {
			}
			Bitmap resultBitmap = null;
			if (decodedBitmap == null) {
				return null;
			}

			final int decodedWidth = decodedBitmap.getWidth();
			final int decodedHeight = decodedBitmap.getHeight();

			int cropSide = Math.min(decodedWidth, decodedHeight);

			// Centers the square crop. In the 100x75 example cropSide is 75 and cropLeft is 12,
			// because the division is done on ints before the float conversion. The scale of
			// 100/75 then brings the square up to about 100x100, the larger of width and height.
			float cropLeft = (decodedWidth - cropSide) / 2;
			float cropTop = (decodedHeight - cropSide) / 2;
			float scale = (float) Math.max(height, width) / cropSide;

			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			matrix.postRotate(readOrientation(imageUri, resolver));
			resultBitmap = Bitmap.createBitmap(decodedBitmap, (int) cropLeft, (int) cropTop, cropSide, cropSide, matrix, true);

			ByteArrayOutputStream os = new ByteArrayOutputStream();
			resultBitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
			resultData = os.toByteArray();
		} catch (FileNotFoundException e) { // might be already clarified by
											// constructor
		}

		return resultData;
	}
}
