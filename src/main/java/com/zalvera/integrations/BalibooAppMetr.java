/*
 * Subclass of the AppMetr analytics client whose only added behaviour is carrying settings over
 * from an older preferences file. The static setup builds this subclass and hands it to the
 * parent's setup. When the library asks for its preferences, createLibraryPreferences copies the
 * legacy values into the current file and returns a wrapper around that file.
 */
package com.zalvera.integrations;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.appmetr.android.AppMetr;
import com.appmetr.android.internal.LibraryPreferences;

public class BalibooAppMetr extends AppMetr {
	
	protected BalibooAppMetr(Context context, Handler handler) {
		super(context, handler);
	}

	// Hides AppMetr.setup, so the singleton is this class and the carry-over below runs.
	public static void setup(String token, Context context, Handler handler) {
		setup(token, new BalibooAppMetr(context, handler));
	}

	@Override
	protected LibraryPreferences createLibraryPreferences(Context context) {

		// Each value is copied only when the new key is missing and the old key exists, so later
		// runs never overwrite newer values and the getters' defaults are never used.
		final SharedPreferences amPreferences = context.getSharedPreferences("AppMetrAndroid", Context.MODE_PRIVATE);
        final SharedPreferences paPreferences = context.getSharedPreferences("PixAPIMobile", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = amPreferences.edit();
        if (!amPreferences.contains("AppMetr-BatchID") && paPreferences.contains("PixApiBatchID")) {
            editor.putInt("AppMetr-BatchID", paPreferences.getInt("PixApiBatchID", 0));
        }
        if (!amPreferences.contains("AppMetr-FileIndex") && paPreferences.contains("PixApi-LastFileIndex")) {
            editor.putInt("AppMetr-FileIndex", paPreferences.getInt("PixApi-LastFileIndex", 0));
        }
        if (!amPreferences.contains("AppMetr-FileList") && paPreferences.contains("PixApi-FileList")) {
            editor.putString("AppMetr-FileList", paPreferences.getString("PixApi-FileList", ""));
        }
        if (!amPreferences.contains("AppMetr-InstallURLTracked") && paPreferences.contains("PixApi-isInstallURL-tracked")) {
            editor.putBoolean("AppMetr-InstallURLTracked", paPreferences.getBoolean("PixApi-isInstallURL-tracked", false));
        }
        if (!amPreferences.contains("AppMetr-FirstTrackSessionSent") && paPreferences.contains("PixApi-FirstTrackSession-Sent")) {
            editor.putBoolean("AppMetr-FirstTrackSessionSent", paPreferences.getBoolean("PixApi-FirstTrackSession-Sent", false));
        }
        if (!amPreferences.contains("AppMetr-ProcessedCommandList") && paPreferences.contains("PixApi-Processed-Command-List")) {
            editor.putString("AppMetr-ProcessedCommandList", paPreferences.getString("PixApi-Processed-Command-List", ""));
        }
        if (!amPreferences.contains("AppMetr-PullCommandsOnResume") && paPreferences.contains("PixApi-PullCommands-On-Resume")) {
            editor.putBoolean("AppMetr-PullCommandsOnResume", paPreferences.getBoolean("PixApi-PullCommands-On-Resume", false));
        }
        if (!amPreferences.contains("AppMetr-LastProcessedCommandID") && paPreferences.contains("PixApi-LastProcessed-CommandID")) {
            editor.putString("AppMetr-LastProcessedCommandID", paPreferences.getString("PixApi-LastProcessed-CommandID", null));
        }
        // A single commit stores all copied keys before the preferences are wrapped below; when
        // there is nothing to copy it commits an empty edit.
        editor.commit();
        
		// Only the current file goes to the library; the legacy file is left unchanged.
		return new LibraryPreferences(amPreferences);
	}
}
