/*
 * Stand-in for DownloaderService of Google's APK expansion downloader library (not served by any
 * registry): the service that checks the licence of the expansion files, reports its state to the
 * connected client and keeps an alarm to its receiver while the work is unfinished. The licence
 * check goes to LicensingServer, which always refuses, so a run ends in STATE_FAILED_UNLICENSED;
 * no file is ever downloaded.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.licensing.LicensingServer;

import java.io.File;

public abstract class DownloaderService extends IntentService {
    public static final int MSG_REQUEST_CLIENT_UPDATE = 1;
    public static final int MSG_ONDOWNLOADSTATE_CHANGED = 2;
    /** How long the alarm waits before it starts the service again. */
    private static final long WATCHDOG_DELAY = 60 * 1000;

    private volatile int mState = IDownloaderClient.STATE_IDLE;
    private volatile Messenger mClient;

    private final Messenger mServiceMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_REQUEST_CLIENT_UPDATE) {
                mClient = msg.replyTo;
                sendState();
            }
        }
    });

    public DownloaderService() {
        super("DownloaderService");
    }

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    /**
     * Starts the service when the main expansion file of the installed version is missing from
     * the obb folder. Answers NO_DOWNLOAD_REQUIRED or DOWNLOAD_REQUIRED.
     */
    public static int startDownloadServiceIfRequired(Context context, Class<?> serviceClass)
            throws NameNotFoundException {
        if (mainFile(context).isFile()) {
            return DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED;
        }
        context.startService(new Intent(context, serviceClass));
        return DownloaderClientMarshaller.DOWNLOAD_REQUIRED;
    }

    static File mainFile(Context context) throws NameNotFoundException {
        String packageName = context.getPackageName();
        int versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        return new File(Environment.getExternalStorageDirectory(),
                "Android/obb/" + packageName + "/main." + versionCode + "." + packageName + ".obb");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mServiceMessenger.getBinder();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            if (mainFile(this).isFile()) {
                setState(IDownloaderClient.STATE_COMPLETED);
                return;
            }
            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            // Until the run ends, the alarm starts the service again should its process die.
            setAlarm(true);
            setState(IDownloaderClient.STATE_FETCHING_URL);
            // The server's answer would be verified with getPublicKey() and kept obfuscated with
            // getSALT(); a refusal carries nothing to verify.
            if (LicensingServer.checkLicense(getPackageName(), versionCode, SystemClock.elapsedRealtime())
                    != LicensingServer.LICENSED) {
                setAlarm(false);
                setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
            }
        } catch (NameNotFoundException e) {
            setState(IDownloaderClient.STATE_FAILED);
        }
    }

    private void setAlarm(boolean on) {
        Intent alarm = new Intent().setComponent(new ComponentName(this, getAlarmReceiverClassName()));
        PendingIntent pending = PendingIntent.getBroadcast(this, 0, alarm,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (on) {
            alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + WATCHDOG_DELAY, pending);
        } else {
            alarms.cancel(pending);
        }
    }

    private void setState(int state) {
        mState = state;
        sendState();
    }

    private void sendState() {
        Messenger client = mClient;
        if (client == null) {
            return;
        }
        try {
            client.send(Message.obtain(null, MSG_ONDOWNLOADSTATE_CHANGED, mState, 0));
        } catch (RemoteException e) {
            mClient = null;
        }
    }
}
