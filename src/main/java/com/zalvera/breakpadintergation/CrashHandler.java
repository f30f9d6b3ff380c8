/*
 * Keeps one crash report on disk between runs and offers it on the next start. init must run
 * first: it sets the static appContext that writeReport uses and installs a single CrashHandler
 * that wraps whatever default handler it found. When a thread dies, uncaughtException fills the
 * report folder, sets the pending flag in preferences and passes the crash on. On a later init
 * from an activity, the flag brings up the dialog, and its buttons clear the flag and then either
 * send or delete the folder's files.
 */
package com.zalvera.breakpadintergation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Crash reports. init installs a default uncaught exception handler that writes a report (the
 * stack trace, the app and the device, and a copy of each file named by includeFile) into the
 * crash_report folder and then hands the crash to the handler that was there before. At the next
 * init the pending report is offered in a dialog; Send hands the report and its files to an
 * ACTION_SEND_MULTIPLE chooser, Cancel drops them.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "CrashHandler";
	private static final String PREFS = "CrashHandler";
	private static final String PENDING = "pending";
	private static final String REPORT = "report.txt";

	/**
	 * Maps each name to its path in the order added, and the report lists them in that order. The
	 * map is static, so files added before or after init all go into the next report.
	 */
	private static final Map<String, String> includedFiles = new LinkedHashMap<String, String>();
	private static Context appContext = null;

	private final Thread.UncaughtExceptionHandler previous;

	private CrashHandler(Thread.UncaughtExceptionHandler previous) {
		this.previous = previous;
	}

	public static void init(final Context context) {
		appContext = context.getApplicationContext();
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// A later start of the activity keeps the handler it installed before.
		if (!(current instanceof CrashHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(current));
		}
		// Only an activity can host the dialog, so a pending report seen from another context
		// waits for an init from an activity. Posting to the main looper runs the dialog after the
		// caller's current work, also when init is called off the main thread.
		if (context instanceof Activity && prefs(context).getBoolean(PENDING, false)) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					showReportDialog((Activity) context);
				}
			});
		}
	}

	/** The file at path goes into the next crash report, under its own file name. */
	public static void includeFile(String name, String path) {
		includedFiles.put(name, path);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// A failure while writing is logged and swallowed so that the crash still reaches the
		// previous handler.
		try {
			writeReport(thread, ex);
		} catch (Throwable t) {
			Log.e(TAG, "crash report failed", t);
		}
		if (previous != null) {
			previous.uncaughtException(thread, ex);
		} else {
			// With no earlier handler, the thread name and the stack trace go to standard error.
			System.err.print("Exception in thread \"" + thread.getName() + "\" ");
			ex.printStackTrace();
		}
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static File reportDir(Context context) {
		File base = context.getExternalFilesDir(null);
		// getExternalFilesDir returns null when shared storage is not available, and the report
		// then goes under the internal files folder.
		return new File(base != null ? base : context.getFilesDir(), "crash_report");
	}

	private static void clearReport(File dir) {
		// listFiles is null when the folder does not exist yet, and then there is nothing to
		// delete. Only plain files are deleted, which is all that writeReport puts there.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) f.delete();
		}
	}

	private static void writeReport(Thread thread, Throwable ex) throws Exception {
		File dir = reportDir(appContext);
		dir.mkdirs();
		// Emptying the folder first keeps only this crash's files, so a report left unsent is
		// replaced.
		clearReport(dir);

		PackageInfo info = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
		StringWriter report = new StringWriter();
		PrintWriter out = new PrintWriter(report);
		out.println("App: " + info.packageName + " " + info.versionName + " (" + info.versionCode + ")");
		out.println("Device: " + Build.MODEL);
		out.println("OS: " + Build.VERSION.RELEASE);
		out.println("Time: " + new Date());
		out.println("Thread: " + thread.getName());
		out.println();
		ex.printStackTrace(out);
		out.println();
		out.println("Included files:");
		for (Map.Entry<String, String> e : includedFiles.entrySet()) {
			File src = new File(e.getValue());
			boolean found = src.isFile();
			if (found) {
				// Copies keep only the source's file name, so two included paths that end in the
				// same name leave only the last one copied. A file that is not there is only
				// marked missing.
				copy(new FileInputStream(src), new File(dir, src.getName()));
			}
			out.println(e.getKey() + ": " + e.getValue() + (found ? "" : " (missing)"));
		}
		out.flush();
		copy(new ByteArrayInputStream(report.toString().getBytes("UTF-8")), new File(dir, REPORT));
		// The flag is set last, so an exception before this line does not set it. commit writes
		// synchronously because the process may end right after this handler returns.
		prefs(appContext).edit().putBoolean(PENDING, true).commit();
	}

	private static void copy(InputStream in, File to) throws IOException {
		OutputStream out = new FileOutputStream(to);
		try {
			byte[] buf = new byte[8192];
			// read returns -1 at the end of the stream, which stops the loop. Both streams are
			// closed even when a write fails.
			int n;
			while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
		} finally {
			in.close();
			out.close();
		}
	}

	private static void showReportDialog(final Activity activity) {
		try {
			// The dialog is not cancelable, so it closes only through Send or Cancel. Both buttons
			// clear the flag first, so the report is offered once. A failure to build or show the
			// dialog is logged instead of thrown.
			new AlertDialog.Builder(activity)
					.setTitle(R.string.promt_title)
					.setMessage(R.string.promt_message)
					.setCancelable(false)
					.setPositiveButton(R.string.button_send, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							prefs(activity).edit().putBoolean(PENDING, false).commit();
							sendReport(activity);
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							prefs(activity).edit().putBoolean(PENDING, false).commit();
							clearReport(reportDir(activity));
						}
					})
					.show();
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	private static void sendReport(Activity activity) {
		try {
			ArrayList<Uri> uris = new ArrayList<Uri>();
			// listFiles gives null when the folder is gone, and the resulting exception is caught
			// below like any other failure, so nothing is sent.
			for (File f : reportDir(activity).listFiles()) {
				uris.add(Uri.fromFile(f));
			}
			Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE);
			send.setType("text/plain");
			send.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + ": " + activity.getString(R.string.promt_title));
			// Each file goes as a file Uri in EXTRA_STREAM, and the chooser lets the user pick the
			// app that sends them.
			send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			activity.startActivity(Intent.createChooser(send, activity.getString(R.string.sending_crash_report)));
		} catch (Exception e) {
			Log.e(TAG, "sending the crash report failed", e);
		}
	}
}
