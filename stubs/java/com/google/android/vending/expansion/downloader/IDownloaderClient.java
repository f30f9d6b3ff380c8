/*
 * Stand-in for IDownloaderClient of Google's APK expansion downloader library: what a client of
 * the download service hears, and the download states it is told.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderClient {
    int STATE_IDLE = 1;
    int STATE_FETCHING_URL = 2;
    int STATE_COMPLETED = 5;
    int STATE_FAILED_UNLICENSED = 15;
    int STATE_FAILED = 16;

    /** The service's messenger, once the client is bound to it. */
    void onServiceConnected(Messenger m);

    void onDownloadStateChanged(int newState);
}
