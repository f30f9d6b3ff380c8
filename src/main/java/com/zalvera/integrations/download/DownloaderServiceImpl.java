/*
 * Configures the expansion-file downloader service: the base class reads the licensing public key
 * and salt from these overrides, and getAlarmReceiverClassName names DownloadAlarmReceiver as the
 * target of its alarms.
 */
package com.zalvera.integrations.download;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class DownloaderServiceImpl extends DownloaderService {
	
	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	
    @Override
    public String getPublicKey() {
        return BASE64_PUBLIC_KEY;
    }

    @Override
    public byte[] getSALT() {
        return SALT;
    }

    @Override
    public String getAlarmReceiverClassName() {
        return DownloadAlarmReceiver.class.getName();
    }
}
