/*
 * Restarts the expansion download service when its alarm broadcast arrives. The marshaller decides
 * whether a download is still required, and DownloaderServiceImpl is the service it starts.
 */
package com.zalvera.integrations.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/**
 * Alarm receiver of the expansion downloader: starts the download service again while a download
 * is still needed.
 */
public class DownloadAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			DownloaderClientMarshaller.startDownloadServiceIfRequired(context, DownloaderServiceImpl.class);
		} catch (NameNotFoundException e) {
			// The exception is logged and swallowed, so onReceive always returns normally.
			Log.w("Downloader", "Can't restart the download service", e);
		}
	}
}
