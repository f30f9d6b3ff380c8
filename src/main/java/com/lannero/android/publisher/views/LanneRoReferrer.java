package com.lannero.android.publisher.views;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 *			LanneRoReferrer class.
 */
abstract class LanneRoReferrer {
	
	/**
	 * 
	 * 			'private' constant strings set.
	 * 
	 */
	private static final String MOB_TAG = "lannero";
	
	private static final String UTM_SOURCE = "utm_source";
	
	private static final String UTM_MEDIUM = "utm_medium";
	
	private static final String UTM_CAMPAIGN = "utm_campaign";
	
	//========================================================================================================
	//========================================================================================================
	
	/**
	 * 
	 * 				protected 'writeMobTag' method.
	 * 
	 * @param mobtagValue - file content, the default tag is used when empty;
	 * 
	 * @param advertiser_id - name of the hidden file in the clicks directory;
	 */
	protected static void writeMobTag(final String mobtagValue, final String advertiser_id) {
		
		if (checkExternalStorage()){
			
			// Writes only when storage is mounted read-write; otherwise nothing is written and no
			// error is reported.
			final String strDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/LanneRo/clicks";
			final File directoryMP = new File(strDirPath);
			// The mkdirs result is ignored; if the directory is missing, the FileWriter below
			// throws and the exception is printed.
			directoryMP.mkdirs();
			// The leading dot makes the file hidden, and each advertiser_id gets its own file.
			final File fileLanneRo = new File(directoryMP, "." + advertiser_id);

			try {
				
				final FileWriter fw = new FileWriter(fileLanneRo);
				final BufferedWriter out = new BufferedWriter(fw);
				// A null or empty value writes the default tag "lannero".
				final String tmpTag = ((null != mobtagValue) && (mobtagValue.length() > 0)) ? mobtagValue : MOB_TAG;
				try {
					out.write(tmpTag);
				} finally {
					out.close();
				}
				
			}

			catch (final IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	//========================================================================================================
	
	/**
	 * 
	 * 			protected 'checkExternalStorage' method.
	 * 
	 * @return true if the external storage is mounted and writeable
	 */
	protected static boolean checkExternalStorage() {
		
		final String state = Environment.getExternalStorageState();
		boolean mExternalStorageAvailable;
		boolean mExternalStorageWriteable;

		// Only MEDIA_MOUNTED counts as usable. A read-only mount and every other state return
		// false.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		}

		else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		}

		else {
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		}
		
		return mExternalStorageAvailable && mExternalStorageWriteable;
	}
	
	//========================================================================================================
	
	/**
	 * 
	 * 			protected 'constructReferrer' method.
	 * 
	 * @param lanneRoTag - campaign value
	 * @return URL-encoded referrer string
	 */
	protected static String constructReferrer(final String lanneRoTag){

		// "%3D" and "%26" are the URL-encoded '=' and '&'. The tag "abc" gives
		// referrer=utm_source%3Dlannero%26utm_medium%3Dcpa%26utm_campaign%3Dabc. The tag is
		// appended without encoding.
		return "referrer=" + UTM_SOURCE + "%3D" + MOB_TAG + "%26"
		+ UTM_MEDIUM + "%3D" + "cpa" + "%26"
		+ UTM_CAMPAIGN + "%3D" + lanneRoTag;
	}
}
