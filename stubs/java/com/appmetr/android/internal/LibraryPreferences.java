// Stand-in for the AppMetr Android SDK's LibraryPreferences: the library's own state (batches,
// batch files, install URL and first session flags, processed server commands) kept in the
// SharedPreferences it is built on, under the "AppMetr-*" keys.
package com.appmetr.android.internal;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class LibraryPreferences {
    private static final String BATCH_ID = "AppMetr-BatchID";
    private static final String FILE_INDEX = "AppMetr-FileIndex";
    private static final String FILE_LIST = "AppMetr-FileList";
    private static final String INSTALL_URL_TRACKED = "AppMetr-InstallURLTracked";
    private static final String FIRST_SESSION_SENT = "AppMetr-FirstTrackSessionSent";
    private static final String PROCESSED_COMMANDS = "AppMetr-ProcessedCommandList";
    private static final String PULL_ON_RESUME = "AppMetr-PullCommandsOnResume";
    private static final String LAST_PROCESSED_COMMAND = "AppMetr-LastProcessedCommandID";
    private static final String USER_ID = "AppMetr-UserID";

    private final SharedPreferences preferences;

    public LibraryPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public int getBatchId() {
        return preferences.getInt(BATCH_ID, 0);
    }

    public int getFileIndex() {
        return preferences.getInt(FILE_INDEX, 0);
    }

    /** Records a closed batch: its file joins the list and the next batch gets the next ids. */
    public void addBatchFile(String fileName) {
        List<String> files = getFileList();
        files.add(fileName);
        preferences.edit().putInt(BATCH_ID, getBatchId() + 1).putInt(FILE_INDEX, getFileIndex() + 1)
                .putString(FILE_LIST, TextUtils.join(",", files)).commit();
    }

    public List<String> getFileList() {
        String list = preferences.getString(FILE_LIST, "");
        return list.isEmpty() ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(list.split(",")));
    }

    public boolean isInstallURLTracked() {
        return preferences.getBoolean(INSTALL_URL_TRACKED, false);
    }

    public void setInstallURLTracked() {
        preferences.edit().putBoolean(INSTALL_URL_TRACKED, true).commit();
    }

    public boolean isFirstTrackSessionSent() {
        return preferences.getBoolean(FIRST_SESSION_SENT, false);
    }

    public void setFirstTrackSessionSent() {
        preferences.edit().putBoolean(FIRST_SESSION_SENT, true).commit();
    }

    public boolean isCommandProcessed(String commandId) {
        return getProcessedCommands().contains(commandId);
    }

    /** Remembers a handed-out command, so it is never handed out again. */
    public void setCommandProcessed(String commandId) {
        List<String> ids = getProcessedCommands();
        ids.add(commandId);
        preferences.edit().putString(PROCESSED_COMMANDS, TextUtils.join(",", ids))
                .putString(LAST_PROCESSED_COMMAND, commandId).commit();
    }

    private List<String> getProcessedCommands() {
        String list = preferences.getString(PROCESSED_COMMANDS, "");
        return list.isEmpty() ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(list.split(",")));
    }

    public boolean getPullCommandsOnResume() {
        return preferences.getBoolean(PULL_ON_RESUME, false);
    }

    public void setPullCommandsOnResume(boolean pull) {
        preferences.edit().putBoolean(PULL_ON_RESUME, pull).commit();
    }

    /** A random id made once per install. */
    public String getUserId() {
        String id = preferences.getString(USER_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(USER_ID, id).commit();
        }
        return id;
    }
}
