/*
 * Stand-in for Scoreloop core's MainThreadHandler: a handler that runs what is posted to it on the
 * main thread.
 */
package com.scoreloop.client.android.core.util;

import android.os.Handler;
import android.os.Looper;

public class MainThreadHandler extends Handler {
    public MainThreadHandler() {
        super(Looper.getMainLooper());
    }
}
