/*
 * Connects the game to the expansion download service while the activity is in front, and logs
 * what the service reports. One static stub is created on the first resume and is reused
 * afterwards. The activity's lifecycle calls connect and disconnect it through the current
 * activity that BaseIntegration returns.
 */
package com.zalvera.integrations.download;

import android.os.Messenger;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IStub;
import com.zalvera.integrations.BaseIntegration;

/**
 * Client of the expansion download service: the game is connected to it while it is in front
 * (GameActivity's onResume and onStop) and logs the download states the service reports.
 */
public class DownloaderClientImpl implements IDownloaderClient {
	private static final String TAG = "Downloader";
	/**
	 * This field is shared by every resume and stop, so a later resume reconnects the same stub
	 * instead of making a new client.
	 */
	private static IStub downloaderClientStub = null;

	public static void onActivityResume() {
		if (downloaderClientStub == null) {
			downloaderClientStub = DownloaderClientMarshaller.CreateStub(new DownloaderClientImpl(), DownloaderServiceImpl.class);
		}
		downloaderClientStub.connect(BaseIntegration.getActivity());
	}

	public static void onActivityStop() {
		// A stop that comes before any resume finds no stub and does nothing.
		if (downloaderClientStub != null) {
			downloaderClientStub.disconnect(BaseIntegration.getActivity());
			Log.d(TAG, "Disconnected from the download service");
		}
	}

	@Override
	public void onServiceConnected(Messenger m) {
		Log.d(TAG, "Connected to the download service");
	}

	@Override
	public void onDownloadStateChanged(int newState) {
		// The state is logged as its raw number.
		Log.d(TAG, "Download state: " + newState);
	}
}
