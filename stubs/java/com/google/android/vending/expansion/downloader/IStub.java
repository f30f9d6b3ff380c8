/*
 * Stand-in for IStub of Google's APK expansion downloader library: the client's end of the
 * connection to the download service.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;

public interface IStub {
    void connect(Context c);

    void disconnect(Context c);
}
