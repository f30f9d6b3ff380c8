/*
 * Stand-in for DownloaderClientMarshaller of Google's APK expansion downloader library: makes the
 * client's stub, which binds to the download service and passes the states it sends to the client,
 * and starts the service when a download is needed.
 */
package com.google.android.vending.expansion.downloader;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int DOWNLOAD_REQUIRED = 2;

    public static int startDownloadServiceIfRequired(Context context, Class<?> serviceClass)
            throws NameNotFoundException {
        return DownloaderService.startDownloadServiceIfRequired(context, serviceClass);
    }

    public static IStub CreateStub(final IDownloaderClient client, final Class<?> downloaderService) {
        return new IStub() {
            private Context mContext;
            private boolean mBound;

            private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
                // Only download state changes reach the client here. The library's own client stub
                // also relays download progress to onDownloadProgress and service connection
                // messages to onServiceConnected, and reads the new state from the message bundle
                // rather than from arg1.
                @Override
                public void handleMessage(Message msg) {
                    // Nothing reaches a disconnected client.
                    if (mBound && msg.what == DownloaderService.MSG_ONDOWNLOADSTATE_CHANGED) {
                        client.onDownloadStateChanged(msg.arg1);
                    }
                }
            });

            private final ServiceConnection mConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    Messenger serviceMessenger = new Messenger(service);
                    client.onServiceConnected(serviceMessenger);
                    Message update = Message.obtain(null, DownloaderService.MSG_REQUEST_CLIENT_UPDATE);
                    update.replyTo = mMessenger;
                    try {
                        serviceMessenger.send(update);
                    } catch (RemoteException e) {
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };

            @Override
            public void connect(Context c) {
                if (mBound) {
                    return;
                }
                mContext = c;
                mBound = c.bindService(new Intent(c, downloaderService), mConnection, Context.BIND_AUTO_CREATE);
            }

            @Override
            public void disconnect(Context c) {
                if (mBound) {
                    mContext.unbindService(mConnection);
                    mBound = false;
                }
            }
        };
    }
}
