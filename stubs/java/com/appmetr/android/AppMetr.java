// Stand-in for the AppMetr Android SDK (com.appmetr.android.AppMetr) and its analytics server.
// Tracked events are kept in order in the open batch; flush (and pause) closes the batch into a
// file in the app's files folder ("appmetr_batch<index>.json": {"batchId", "token", "batch"}),
// listed in the library preferences. Server commands come from the stand-in server's queue
// (queueServerCommand, a test's own call); pullCommands hands each new one to the listener once.
// verifyPayment answers unverified unless a test's own setVerifiesPayments(true) said otherwise.
package com.appmetr.android;

import android.content.Context;
import android.os.Handler;

import com.appmetr.android.internal.LibraryPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AppMetr {
    private static AppMetr sInstance;
    private static final List<JSONObject> sServerCommands = new ArrayList<>();
    private static boolean sVerifiesPayments = false;

    private final Context mContext;
    private final Handler mHandler;
    private final LibraryPreferences mPreferences;
    private String mToken;
    private JSONArray mBatch = new JSONArray();
    private AppMetrListener mListener;

    protected AppMetr(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
        mPreferences = createLibraryPreferences(mContext);
    }

    protected LibraryPreferences createLibraryPreferences(Context context) {
        return new LibraryPreferences(context.getSharedPreferences("AppMetrAndroid", Context.MODE_PRIVATE));
    }

    public static void setup(String token, Context context, Handler handler) {
        setup(token, new AppMetr(context, handler));
    }

    /** Makes the given library object the singleton, for subclasses' own setup. */
    protected static void setup(String token, AppMetr instance) {
        instance.mToken = token;
        sInstance = instance;
    }

    public static AppMetr getInstance() {
        return sInstance;
    }

    public void setListener(AppMetrListener listener) {
        mListener = listener;
    }

    public synchronized void track(JSONObject event) {
        try {
            event.put("timestamp", System.currentTimeMillis());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        mBatch.put(event);
    }

    private static void add(String action, Object... fields) {
        JSONObject event = new JSONObject();
        try {
            event.put("action", action);
            for (int i = 0; i < fields.length; i += 2) {
                event.put((String) fields[i], fields[i + 1]);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        sInstance.track(event);
    }

    public static void trackSession() {
        boolean first = !sInstance.mPreferences.isFirstTrackSessionSent();
        add("trackSession", "first", first);
        sInstance.mPreferences.setFirstTrackSessionSent();
    }

    public static void onPause() {
        flush();
    }

    public static void onResume() {
        if (sInstance.mPreferences.getPullCommandsOnResume()) {
            pullCommands();
        }
    }

    public static void attachProperties(JSONObject properties) {
        add("attachProperties", "properties", properties);
    }

    public static void trackPayment(JSONObject payment, JSONObject properties) throws JSONException {
        JSONObject event = new JSONObject(payment.toString());
        event.put("action", "trackPayment");
        event.put("properties", properties);
        sInstance.track(event);
    }

    public static void trackLevel(int level, JSONObject properties) {
        add("trackLevel", "level", level, "properties", properties);
    }

    public static void trackEvent(String event) {
        trackEvent(event, new JSONObject());
    }

    public static void trackEvent(String event, JSONObject properties) {
        add("trackEvent", "event", event, "properties", properties);
    }

    /** Tracked once per install. */
    public static void trackInstallURL(String url) {
        if (sInstance.mPreferences.isInstallURLTracked()) return;
        add("trackInstallURL", "installUrl", url);
        sInstance.mPreferences.setInstallURLTracked();
    }

    public static void trackExperimentStart(String experiment, String variation) {
        add("trackExperiment", "status", "ON", "experiment", experiment, "variation", variation);
    }

    public static void trackExperimentEnd(String experiment) {
        add("trackExperiment", "status", "END", "experiment", experiment);
    }

    public static void trackOptions(String commandId, JSONArray options) {
        add("trackOptions", "status", "OK", "commandId", commandId, "options", options);
    }

    public static void trackOptionsError(String commandId, JSONArray options, String code, String message) {
        JSONObject error = new JSONObject();
        try {
            error.put("code", code);
            error.put("message", message);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        add("trackOptions", "status", "ERROR", "commandId", commandId, "options", options, "error", error);
    }

    /** Closes the open batch into its file; an empty batch stays open. */
    public static void flush() {
        sInstance.closeBatch();
    }

    private synchronized void closeBatch() {
        if (mBatch.length() == 0) return;
        String name = "appmetr_batch" + mPreferences.getFileIndex() + ".json";
        try {
            JSONObject batch = new JSONObject();
            batch.put("batchId", mPreferences.getBatchId());
            batch.put("token", mToken);
            batch.put("batch", mBatch);
            FileOutputStream out = new FileOutputStream(new File(mContext.getFilesDir(), name));
            try {
                out.write(batch.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (JSONException | IOException e) {
            throw new RuntimeException("batch not written", e);
        }
        mPreferences.addBatchFile(name);
        mBatch = new JSONArray();
    }

    /** Stable for an install; null before setup. */
    public static String getUserId() {
        return sInstance == null ? null : sInstance.mPreferences.getUserId();
    }

    /**
     * Hands each server command not yet processed to the listener, once. Without a listener the
     * commands wait and the next resume pulls again.
     */
    public static void pullCommands() {
        final AppMetr self = sInstance;
        List<JSONObject> commands;
        synchronized (sServerCommands) {
            commands = new ArrayList<>(sServerCommands);
        }
        for (final JSONObject command : commands) {
            final String id = command.optString("commandId");
            if (self.mPreferences.isCommandProcessed(id)) continue;
            final AppMetrListener listener = self.mListener;
            if (listener == null) {
                self.mPreferences.setPullCommandsOnResume(true);
                return;
            }
            self.mPreferences.setCommandProcessed(id);
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.executeCommand(command);
                        add("trackCommand", "commandId", id, "status", "success");
                    } catch (Throwable error) {
                        add("trackCommand", "commandId", id, "status", "fail", "error", String.valueOf(error));
                    }
                }
            };
            if (self.mHandler != null) self.mHandler.post(run);
            else run.run();
        }
        self.mPreferences.setPullCommandsOnResume(false);
    }

    public static boolean verifyPayment(String purchaseJson, String signature, String privateKey) {
        return sVerifiesPayments;
    }

    // The stand-in server's side, for a test's own calls.

    /** Queues a command (a JSON object with "commandId") on the server for the next pull. */
    public static void queueServerCommand(JSONObject command) {
        synchronized (sServerCommands) {
            sServerCommands.add(command);
        }
    }

    /** Whether the server finds payments valid (false until a test says so). */
    public static void setVerifiesPayments(boolean verifies) {
        sVerifiesPayments = verifies;
    }

    /** Empties the server's command queue and makes payments unverified again. */
    public static void resetServer() {
        synchronized (sServerCommands) {
            sServerCommands.clear();
        }
        sVerifiesPayments = false;
    }
}
