/*
 * Static helpers that native code calls for platform services: device and app identity, dialogs,
 * email intents, local notifications, storage paths, preferences and screen scaling. Every method
 * reads the current Context or Activity from BaseIntegration instead of holding its own, so those
 * must be set before any call. UI work is posted with runOnUiThread, and the native methods such
 * as alertDialogResponse carry button presses back to native code. Several lookups cache into
 * static fields, where null or zero means not fetched yet. init creates the two progress dialogs
 * that the show and hide methods use; done dismisses them, and later show and hide calls then do
 * nothing.
 */
package com.zalvera.integrations;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

public class CommonUtilites {
    /**
     * Folder under the external storage root that holds per-package expansion files;
     * getAPKExpansionFile appends the package name to it.
     */
    private static final String EXP_PATH = "/Android/obb/";
    public static final String TAG = "CommonUtilites";
	
	/**
	 * Read only by getAccountIds: once something sets it to a non-null value, that value is
	 * returned in place of the account lookup.
	 */
	public static String userId = null;
	/**
	 * Cache for getAppVersion; null means the package manager has not been asked yet.
	 */
	public static String appVersion = null;
    /**
     * Cache for supportedProfileVersion; zero means not computed yet.
     */
    public static int profileVersion = 0;
    /**
     * Cache for getMemoryClass; zero means the ActivityManager has not been asked yet.
     */
    public static int memoryClass = 0;
	
	/**
	 * Non-cancellable indeterminate dialog built by init and shown by
	 * showFullScreenProgressDailog; null before init and after done.
	 */
	private static ProgressDialog progressDialog = null;
	/**
	 * Cancellable counterpart, shown by showCancellableProgressDailog; null before init and after
	 * done.
	 */
	private static ProgressDialog progressDialogCancellable = null;
	
	/**
	 * Returned by getRunParameters, which maps null to an empty string.
	 */
	public static String runParameters = "";
	
	//=========================================================================================
	
	public static void init(){
		// Both dialogs are built from the current context and owned by the current activity, so
		// init must run after BaseIntegration holds them and before any show call.
		final Context context = BaseIntegration.getContext();
		final Activity activity = BaseIntegration.getActivity();
		
		// Each dialog is built in its own try, so a failure on the first still lets the second be
		// created; a failed dialog can stay half-set or null.
		try {
			progressDialog = new ProgressDialog(context);
			progressDialog.setOwnerActivity(activity);
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage("Loading...");
		} catch (Exception e) {
			Log.e("mygame", e.toString());
		}
		

		try{
			progressDialogCancellable = new ProgressDialog(context);
			progressDialogCancellable.setOwnerActivity(activity);
			progressDialogCancellable.setCancelable(true);
			progressDialogCancellable.setIndeterminate(true);
			progressDialogCancellable.setMessage("Please wait...");
		} catch (Exception e) {
			Log.e("mygame", e.toString());
		}
	
	}//init
	
	/**
	 * Releases both dialogs and nulls the fields; the show and hide helpers return early on null,
	 * so later calls do nothing until init runs again.
	 */
	public static void done(){

		if (progressDialog != null){
			try{
				// hide comes before dismiss and both sit in one try, so an exception from hide
				// skips dismiss, yet the field is still cleared afterwards.
				progressDialog.hide();
				progressDialog.dismiss();
			}catch(Exception e){
				Log.e("mygame", e.toString());
			}

			progressDialog = null;
		}
		
		if (progressDialogCancellable != null){
			try{
				progressDialogCancellable.hide();
				progressDialogCancellable.dismiss();
			}catch(Exception e){
				Log.e("mygame", e.toString());
			}
			progressDialogCancellable = null;
		}
		
	}//done
	
	//=========================================================================================

    //===============================================================
    public static native void alertDialogResponse();
    /**
     * Answer from showAlertDialogQuestion: 0 for the positive button, 1 for the negative.
     */
    public static native void alertDialogQuestionResponse(int val);

    /**
     * Looks up a text by key in native code; the email helpers use it for the subject and the
     * message body.
     */
    public static native String getLocalizableString(String name);

    public static native boolean nativeOnBackPressed();

    private static native void nativeStopGoToFriends();
	
	//===============================================================

	private static void showProgressDailog(final ProgressDialog dlg){
		// A null dialog means init has not run or done has already run; the call then does
		// nothing.
		if (dlg == null) return;
		final Activity activity = BaseIntegration.getActivity();
		// Dialogs may only be shown from the UI thread, so the call is posted there, and failures
		// are logged instead of being thrown to the caller.
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				try {
					dlg.show();
				} catch (Exception e) {
					Log.e("mygame", e.toString());
				}
			}});
	}

	/**
	 * Uses hide rather than dismiss, so the same dialog object can be shown again later.
	 */
	private static void hideProgressDailog(final ProgressDialog dlg){
		if (dlg == null) return;
		final Activity activity = BaseIntegration.getActivity();
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				try {
					dlg.hide();
				} catch (Exception e) {
					Log.e("mygame", e.toString());
				}
			}});
	}

    public static void openUrl(final String url)
    {
        final Activity activity = BaseIntegration.getActivity();
        // The URL string is parsed as given; with no app able to handle the view intent,
        // startActivity throws to the caller, because nothing here catches it.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	    activity.startActivity(browserIntent);
    }
	
    public static boolean checkInternetConnection() {

        final Activity activity = BaseIntegration.getActivity();

        boolean res = false;
        try{
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		    // Returns true only when there is an active network that is both available and
		    // connected; a missing manager or any exception gives false.
		    if (cm != null && cm.getActiveNetworkInfo() != null
		                   && cm.getActiveNetworkInfo().isAvailable()
		                   && cm.getActiveNetworkInfo().isConnected()) {
			    res = true;
            }
        } catch (Exception e) {}
        return res;
    }

    public static void showFAQPage(final String name, final int x, final int y, final int w, final int h) {
        FaqIntegration.showFAQPage(name, x, y, w, h);
    }
    public static void hideFAQPage() { FaqIntegration.hideFAQPage(); }

    /**
     * Picks an ID in three steps, each tagged with a prefix: telephony ID as "sim…", else Wi-Fi
     * MAC as "mac…", else the secure Android ID as "aid…"; the result is never null.
     */
    public static String getDeviceId()
    {

        final Activity activity = BaseIntegration.getActivity();

        String deviceId = null;

        {
            TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            boolean bInvalidId = true;
          try {
               if (tm != null) {
                   deviceId = tm.getDeviceId();
		
		           // The telephony ID counts as usable only when it is non-null and is neither
		           // empty nor one of the two zero strings checked next; for example "0" falls
		           // through to the Wi-Fi branch.
		           if (deviceId == null) bInvalidId = true; else bInvalidId = false;
                   if (!bInvalidId && 
                        ( (deviceId.length() == 0) || deviceId.equals("000000000000000") || deviceId.equals("0")) )
                            bInvalidId = true;
                   if (!bInvalidId) deviceId = "sim" + deviceId;
                }
            } catch (Exception e) {
                Log.e("mygame", e.toString());
            }
            // Reached when there is no telephony manager, its ID was rejected, or reading it
            // threw; deviceId may still hold a rejected raw value, which the Wi-Fi result
            // overwrites.
            if (bInvalidId) {
                try {
                    WifiManager wm = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
                    if (wm != null) {
                        try {
                            if (wm.getConnectionInfo()!= null) {
                                deviceId = wm.getConnectionInfo().getMacAddress();
                                // Android 6+ answers one fixed MAC for every device; the device's Android id stands in.
                                if ("02:00:00:00:00:00".equals(deviceId))
                                    deviceId = "aid" + Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
                                else if (deviceId != null && !deviceId.equals("")) deviceId = "mac" + deviceId;
                            }
                        } catch (Exception e1) {
                            Log.e("mygame", e1.toString());
                        }
                    }
                } catch(Exception e2) {}
            } 
	    }
        if (deviceId == null) deviceId = "";
	    return deviceId;
	    }
	
	public static String getDeviceModel() {
        // Falls back to a fixed label when the build string is empty.
        String mdl =  android.os.Build.MODEL; 
		if (mdl.length() == 0)
			mdl = "Unknown Device";
		return mdl;
	}

    public static String getOSVersion() {
        // The fallback text reads "Unknown Device" here too, even though this returns the OS
        // release string.
        String version =  android.os.Build.VERSION.RELEASE;
		if (version.length() == 0)
			version = "Unknown Device";
		return version;
	}
	
    public static String getAppVersion()
    {
    	 // Cached after the first successful lookup; a failed lookup returns an "Error: …" string
    	 // and is not cached, so the next call tries again.
    	 if (appVersion == null)
    	 {
    		 final Activity activity = BaseIntegration.getActivity();
		     PackageInfo packageInfo;
		     try {
			     packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
		     } catch (PackageManager.NameNotFoundException e) {
			     e.printStackTrace();
			     return "Error: " + e.getMessage();
		     }
    		 appVersion = packageInfo.versionName;
    	 }
    	 return appVersion;
    }

    public static int getMemoryClass()
    {
        // Asked once and then cached, since the memory class is fixed for the process.
        if (memoryClass == 0)
        {
            ActivityManager activityManager = (ActivityManager) BaseIntegration.getContext().getSystemService(
                    Context.ACTIVITY_SERVICE);
				Log.d(TAG, "MEMORY CLASS: "+activityManager.getMemoryClass());
				memoryClass = activityManager.getMemoryClass();
        }
        return memoryClass;
    }

	public static int getVersionCode()
	{
		// Returns 0 when the package cannot be found; it is not cached, unlike getAppVersion.
		int i = 0;
		final Activity activity = BaseIntegration.getActivity();
		PackageInfo packageInfo;
		try {
			packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return i;
		}
		i = packageInfo.versionCode;
		return i;
	}

    public static int supportedProfileVersion(){
        if (profileVersion == 0) {
            // Needs a version name with at least two numeric dot-separated parts; for example
            // "1.23" gives 1*10000 + 23 + 1000000 = 1010023, and only the first two parts count.
            String []a_ver = getAppVersion().split("\\.");
            Integer major = Integer.valueOf(a_ver[0]);
            Integer minor = Integer.valueOf(a_ver[1]);
            profileVersion = major * 10000 + minor + 1000000;
        }
        return profileVersion;
    }
	
    public static String getAccountIds()
    {
		// A non-null userId short-circuits the lookup; otherwise the result is rebuilt on every
		// call and not stored.
		if (userId != null) return userId;

		String ids = "";
		try
		{
            final Activity activity = BaseIntegration.getActivity();
			AccountManager am = AccountManager.get(activity);
			if (am!=null) {
				// Names of every account of this type are joined with single spaces, for example
				// "a b"; with no accounts, or on an exception before any match, the result is "".
				Account[] accounts = am.getAccountsByType("com.google");
				for (Account account : accounts) {
					String possibleEmail = account.name;
					if (ids.length() != 0) ids = ids + " ";
					ids = ids + possibleEmail;
				}
			}
		}
		catch (Exception e){
		}
		return ids;
	}
    
    public static void showAlertDialog(final String title, final String message, final String okButton)
	{
        final Activity activity = BaseIntegration.getActivity();
		// The builder is set up on the calling thread, but create and show run on the UI thread
		// below; the dialog cannot be cancelled, so only the button closes it.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setNeutralButton(okButton, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
            	   // Tells native code that the single button was pressed.
            	   alertDialogResponse();
               }
        });
        
        activity.runOnUiThread(new Runnable() {
 	        @Override public void run() {
 	        	try {
 	        		AlertDialog alert = builder.create();
 	        		alert.setOwnerActivity(activity);
 	        		alert.show();
 	        	} catch (Exception e) {
 	        		Log.e("mygame", e.toString());
 	        	}
 	        }
        });
	}
    
    public static void showAlertDialogQuestion
    	(final String title, final String message, final String yes, final String no)
	{
        final Activity activity = BaseIntegration.getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        // The positive button reports 0 and the negative reports 1 through the same native
        // callback.
        builder.setPositiveButton(yes, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
            	   alertDialogQuestionResponse(0);
               }
        });
        builder.setNegativeButton(no, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int id) {
        		alertDialogQuestionResponse(1);
            }
     });

        activity.runOnUiThread(new Runnable() {
 	        @Override public void run() {
 	        	try {
 	        		AlertDialog alert = builder.create();
 	        		alert.setOwnerActivity(activity);
 	        		alert.show();
 	        	} catch (Exception e) {
 	        		Log.e("mygame", e.toString());
 	        	}
 	        }
        });
	}
	
	/**
	 * Shows the non-cancellable dialog; this does nothing unless init has run.
	 */
	public static void showFullScreenProgressDailog(){
		showProgressDailog(progressDialog);
	}
	public static void hideFullScreenProgressDailog(){
		hideProgressDailog(progressDialog);
	}

	/**
	 * These two are intentionally empty bodies; the coordinates are ignored.
	 */
	public static void showSmallProgressDailog(int x, int y) {}
	public static void hideSmallProgressDailog() {}
	
	/**
	 * Shows the dialog that the user may cancel with back; no callback is wired for the cancel.
	 */
	public static void showCancellableProgressDailog(){
		showProgressDailog(progressDialogCancellable);
	}
	public static void hideCancellableProgressDailog(){
		hideProgressDailog(progressDialogCancellable);
	}

	public static void closeApplication(boolean forced){
		final Activity activity = BaseIntegration.getActivity();

		// The task always goes to the background; only a forced close also ends the process.
		activity.moveTaskToBack(true);
		
	    if (forced) {
            // The activity is finished and CrashHelper.onStop runs before killProcess, because
            // nothing after the kill would execute.
            activity.finish();
            CrashHelper.onStop(activity);
            android.os.Process.killProcess(android.os.Process.myPid());
        }
	}
	
	public static void showEmailDailog(final String email)
    {
        final Activity activity = BaseIntegration.getActivity();

        // Built on the UI thread; the body appends device ID, model, app version, OS version and
        // user ID between separator lines, so a support reply carries them.
        activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				try {
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					String[] recepients= {email,};
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recepients);
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getLocalizableString("send_email_subject"));
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getLocalizableString("send_email_msg") + 
							"\n=============================================\n" +
							"Device ID: " + getDeviceId()+ 
							"\nDevice Model: " + getDeviceModel()+ "" +
							"\nApp Version: " + getAppVersion() +
                            "\nOS Version: " + getOSVersion() +
							"\nUserID: " + getUserId() +
							"\n=============================================\n");
					emailIntent.setType("text/plain");
					activity.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
				} catch (Exception e) {
					Log.e("mygame", e.toString());
				}
			}});
	}
    
    public static void showSendProfileDialog(final String filename, final String email, final String subject)
    {
        final Activity activity = BaseIntegration.getActivity();

        activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				try {
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					String[] recepients= {email,};
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recepients);
					// A null or empty subject falls back to the localized default subject used by
					// showEmailDailog.
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, (subject != null && !"".equals(subject)) ? subject : getLocalizableString("send_email_subject"));
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getLocalizableString("send_email_msg") + 
							"\n=============================================\n" +
							"Device ID: " + getDeviceId()+ 
							"\nDevice Model: " + getDeviceModel()+ "" +
							"\nApp Version: " + getAppVersion() +
							"\nOS Version: " + getOSVersion() +
							"\nUserID: " + getUserId() +
							"\n=============================================\n");
					emailIntent.setType("text/plain");
				    // Attaches the file as a file URI built from the given path; any failure,
				    // including a rejected URI, is logged with its stack and no mail screen opens.
				    final Uri uri = Uri.fromFile(new File(filename));
					emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
					activity.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
				} catch (Exception e) {
					Log.e("mygame", "showSendProfileDialog failed", e);				
				}
			}});
	}
    
	public static byte [] encryptString(String str, String deviceId)
	{
		byte [] res;
		try{
			// The string is encrypted with deviceId as the key argument, then copied into an array
			// one byte longer so the last byte is a zero terminator for native callers.
			byte[] data = AESCryptoHelper.encrypt(deviceId, str).getBytes();
			res = new byte[data.length + 1];
			System.arraycopy(data, 0, res, 0, data.length);
			res[data.length] = 0;// trailing zero terminator
		}
		catch(Exception e){
			// On failure the plain bytes are returned without the trailing zero, unlike the
			// success path.
			res = str.getBytes();
		}
		return res;
	}

	public static byte [] decryptString(String str, String deviceId){
		byte [] res;
		try{
			// Unlike encryptString, no terminator is appended; a failed decrypt returns the
			// input's own bytes.
			res = AESCryptoHelper.decrypt(deviceId, str).getBytes();
		}
		catch(Exception e){
			res = str.getBytes();
		}
		return res;
	}

    public static String getCountryCode()
    {
        try {
            Context context = BaseIntegration.getContext();
            Locale locale = context.getResources().getConfiguration().locale;
            // The country can be an empty string if the locale has none; only an exception gives
            // "US".
            return locale.getCountry();
        }
        catch (Exception ex) {
        }
        return "US";
    }

    public static String getVersionName()
    {
        // Returns "1.0" when there is no context or the lookup fails; unlike getAppVersion,
        // nothing is cached.
        String code = "1.0";
        Context context = BaseIntegration.getContext();
        if(context != null)
        {
            try {
                PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                code = pinfo.versionName;
            } catch (Exception ex) {}
        }
        return code;
    }

    public static void addLocalNotification(int id, String message, String group, int intervalSecond)
    {
        try{
            final String MESSAGE_KEY = "notify_message";
            final String NOTIFY_ID = "notify_id";
            Intent intent = new Intent(BaseIntegration.getContext(), NotificationReceiver.class);
            intent.putExtra(MESSAGE_KEY, message);
            intent.putExtra(NOTIFY_ID, id);

            // Request code 192000 + id gives each id its own PendingIntent, and
            // FLAG_UPDATE_CURRENT replaces the extras of an existing one with the new message.
            PendingIntent sender = PendingIntent.getBroadcast(BaseIntegration.getContext(),
                    192000 + id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager am = (AlarmManager) BaseIntegration.getActivity().getSystemService(Activity.ALARM_SERVICE);

            // Any alarm already set for this id is cancelled first, so a zero or negative interval
            // just removes the pending notification.
            am.cancel(sender);
            if (intervalSecond > 0){
                // The 1000L keeps the product in long: with int, anything over 2147483 seconds
                // (about 24.8 days) would overflow.
                am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + intervalSecond * 1000L, sender);
            }
        }
        catch (Exception e)
        {
            Log.e("mygame", e.toString());
        }
    }

    public static void cancelAllLocalNotifications() {
        try{
            NotificationManager mNotificationManager = (NotificationManager) BaseIntegration.getActivity()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // Clears notifications already on screen; alarms set by addLocalNotification stay
            // scheduled.
            mNotificationManager.cancelAll();
        }
        catch (Exception e){
            Log.e("mygame", e.toString());
        }
    }

    public static void notifyDataChanged() {
        Log.d("AndroidBackup", "Data changed notification received");
        // Tells the backup service that data changed only when backup is enabled in
        // IntegrationConfig and BaseIntegration supplies a manager; otherwise it just logs.
        if (IntegrationConfig.BACKUP_ENABLED)
        {
            BackupManager backupManager = BaseIntegration.getBackupManager();
            if (backupManager != null) {
                backupManager.dataChanged();
            } else {
                Log.w("AndroidBackup", "BackupManager is null");
            }
        }
        else
        {
            Log.d("AndroidBackup", "BackupManager is disabled");
        }
    }

    public static boolean isExternalStorageAvailable()
    {
        boolean mExternalStorageAvailable = false;
        try {
            String state = Environment.getExternalStorageState();
            // Read-only media still counts as available, so this answers "can read", not "can
            // write".
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                // We can read and write the media
                mExternalStorageAvailable = true;
            } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                // We can only read the media
                mExternalStorageAvailable = true;
            } else {
                // Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
                mExternalStorageAvailable = false;
            }
        } catch (Exception e) {
        }
        return mExternalStorageAvailable;
    }

    public static boolean isExternalStorageWritable()
    {
        boolean mExternalStorageWriteable = false;
        // Only a fully mounted state counts as writable; unlike the method above, nothing here
        // catches exceptions.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageWriteable = true;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need to know is we cannot write
            mExternalStorageWriteable = false;
        }
        return mExternalStorageWriteable;
    }

    public static String getExternalFilesStoragePath()
    {
        String dirPath = "";
        Activity activity = BaseIntegration.getActivity();
        try {
            // getExternalFilesDir returns null when the storage is not available, and the result
            // is then "".
            File dir = activity.getExternalFilesDir(null);
            if (dir != null) {
                dirPath = dir.getAbsolutePath();
            }
        } catch (Exception ex) {
        }
        return dirPath;
    }

    public static String getInternalFilesStoragePath()
    {
        String dirPath = "";
        Activity activity = BaseIntegration.getActivity();
        try {
            File dir = activity.getFilesDir();
            if (dir != null) {
                dirPath = dir.getAbsolutePath();
            }
        } catch (Exception ex) {
        }
        // When the files dir is null or the call threw, the path is built by hand; for example
        // data dir "/data" and package p give "/data/data/p/files".
        if(dirPath.equals("")) {
            File dataDir = Environment.getDataDirectory();
            String dataStorage = "/data";
            if (dataDir != null) {
                dataStorage = dataDir.getAbsolutePath();
            }
            String packageName = activity.getPackageName();
            dirPath = dataStorage + "/data/" + packageName + "/files";
        }
        return dirPath;
    }

    public static String getApkPath()
    {
        String apkFilePath = "";
        try {
            Activity activity = BaseIntegration.getActivity();
            String packageName = activity.getPackageName();
            // Returns the APK path from ApplicationInfo.sourceDir, or "" on any failure.
            PackageManager packMgmr = activity.getApplication().getPackageManager();
            if(packMgmr != null) {
                ApplicationInfo appInfo = packMgmr.getApplicationInfo(packageName, 0);
                if(appInfo != null) {
                    apkFilePath = appInfo.sourceDir;
                }
            }
        } catch (Exception ex) {
        }
        return apkFilePath;
    }

    public static boolean isAppInatalledToInternalStorage()
    {
        // Starts as true, so an exception anywhere below, such as a sourceDir shorter than the
        // data dir path, reports internal storage.
        boolean res = true;
        Activity activity = BaseIntegration.getActivity();
        String packageName = activity.getPackageName();
        try {
            PackageManager packMgmr = activity.getApplication().getPackageManager();
            if(packMgmr != null) {
                ApplicationInfo appInfo = packMgmr.getApplicationInfo(packageName, 0);
                if(appInfo != null) {
                    String apkFilePath = appInfo.sourceDir;
                    File dataDir = Environment.getDataDirectory();
                    if ( dataDir != null) {
                        String dataFilePath = dataDir.getAbsolutePath();
                        // Compares the start of the APK path with the data dir path: with data dir
                        // "/data", "/data/app/x.apk" gives true and "/mnt/asec/x.apk" gives false.
                        String firstPath = apkFilePath.substring(0, dataFilePath.length());
                        res = dataFilePath.equals(firstPath);
                    }
                    else{
                        // With no path to compare, the app is taken as internal exactly when
                        // external storage is not available.
                        res = !isExternalStorageAvailable();
                    }
                }
                else {
                    res = !isExternalStorageAvailable();
                }
            }
            else {
                res = !isExternalStorageAvailable();
            }
        } catch (Exception ex) {
        }
        return res;
    }

    public static boolean isLicenseAccepted() {
        boolean res = false;
        Activity activity = BaseIntegration.getActivity();
        if (activity != null){
            // Read from the same private preferences file and key that acceptLicense writes; with
            // no activity the answer is false.
            SharedPreferences prefs = activity.getSharedPreferences("LicenseAgreement", Context.MODE_PRIVATE);
            res = prefs.getBoolean("accepted", false);
        }
        return res;
    }

    public static void acceptLicense() {
        Activity activity = BaseIntegration.getActivity();
        if (activity != null) {
            SharedPreferences prefs = activity.getSharedPreferences("LicenseAgreement", Context.MODE_PRIVATE);
            SharedPreferences.Editor writer = prefs.edit();
            writer.putBoolean("accepted", true);
            // commit writes synchronously, so the flag is on disk before the method returns.
            writer.commit();
        }
    }

    static String getAPKExpansionFile(final int mode, final int version)
    {
        String strPath = "";
        // With the store flag set in IntegrationConfig, no expansion file is looked up and "" is
        // returned.
        if (IntegrationConfig.IS_AMAZON_MARKET)
        	return strPath;
        try{
            Context ctx = BaseIntegration.getContext();
            // A version of zero or less falls back to the fixed default 41; mode 1 selects the
            // "patch" file and any other mode the "main" file.
            int mainVersion = (version > 0) ? version : 41;
            String strMainVersion = (mode == 1) ? "patch": "main";
            String packageName = ctx.getPackageName();
        	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        	{
        		File root = Environment.getExternalStorageDirectory();
        		File expPath = new File(root.toString() + EXP_PATH + packageName );
                if (expPath.exists() && mainVersion > 0)
				{
        			// For example mode 0, version 5 and package p give
        			// <storage>/Android/obb/p/main.5.p.obb; the path is returned only when that
        			// regular file exists, else "".
        			String strOBBFileName = expPath + File.separator + strMainVersion + "." + mainVersion + "." + packageName	+ ".obb";
					File main = new File(strOBBFileName);
					if ( main.isFile())
					{
						strPath = strOBBFileName;
					}
				}
			}//MEDIA_MOUNTED
		}catch (Exception e){}

		return strPath;
	}//getAPKExpansionFile

    public static double getSecondsFromNowToSaturday(){
        Calendar c=Calendar.getInstance();// current date
        // DAY_OF_WEEK runs from Sunday 1 to Saturday 7; mapping Sunday to 8 puts it after
        // Saturday, so Monday 00:00:00 gives (7-2)*86400 = 432000, while Saturday and Sunday give
        // zero or negative values.
        int dOfWeek = (c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) ? 8 : c.get(Calendar.DAY_OF_WEEK); // assume sunday is 8
        int dOfHours = c.get(Calendar.HOUR_OF_DAY);
        int dOfMinutes = c.get(Calendar.MINUTE);
        int dOfSeconds = c.get(Calendar.SECOND);
        return 7*24*3600 - (dOfWeek*24*3600 + dOfHours*3600 + dOfMinutes*60 + dOfSeconds);
    }
    public static double getSecondsFromNowToMonday(){
        Calendar c=Calendar.getInstance();// current date

        // Saturday is mapped to 0, so Saturday 00:00:00 gives 2*86400 = 172800 and Sunday 00:00:00
        // gives 86400; from Monday on the result is zero or negative.
        int dOfWeek = (c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) ? 0 : c.get(Calendar.DAY_OF_WEEK);
        int dOfHours = c.get(Calendar.HOUR_OF_DAY);
        int dOfMinutes = c.get(Calendar.MINUTE);
        int dOfSeconds = c.get(Calendar.SECOND);
        return 2*24*3600 - (dOfWeek*24*3600 + dOfHours*3600 + dOfMinutes*60 + dOfSeconds);
    }

    public static String getUserId(){
        // With IS_PURE set, a fixed string is returned; otherwise the first 8 characters of
        // mAppMetrAppId, a colon and the metrics user id, which requires that app id to have at
        // least 8 characters.
        return (IntegrationConfig.IS_PURE) ? ("WTF??PURE") : IntegrationConfig.mAppMetrAppId.substring(0,8) + ":" + BalibooAppMetr.getUserId();
    }

    public static void copyToClipboard(final String data)
    {
        final Activity activity = BaseIntegration.getActivity();
        activity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                try {
                    // Uses the older text ClipboardManager on the UI thread; failures are only
                    // logged.
                    android.text.ClipboardManager clipboard = (android.text.ClipboardManager)
                            BaseIntegration.getActivity().getSystemService(Activity.CLIPBOARD_SERVICE);
                    clipboard.setText(data);
                } catch (Exception e) {
                    Log.e("mygame", e.toString());
                }
            }});
    }


    //-----------------------------------------------------------------------------------------------

    public static void showSurveyPage(final String name, final int x, final int y, final int w, final int h) {
        SurveyIntegration.showSurveyPage(name, x, y, w, h);
    }
    public static void hideSurveyPage() { SurveyIntegration.hideSurveyPage(); }
    public static native void registerPushId(String id);
    public static native void surveyComplete(String id);

    //-----------------------------------------------------------------------------------------------

    public static int getCrashNumber() {
        return CrashHelper.isCrashed;
    }
    public static int getNewVersionNumber() {
        // Returns 0 when no notice is due; otherwise it reads the new version and then calls
        // OnNewVersionNotified, so the caller gets the number once per notice.
        if (!VersionCheck.ShouldNotifyNewVersion()) return 0;
        int newVersion = VersionCheck.GetNewVersion();
        VersionCheck.OnNewVersionNotified();
        return newVersion;
    }

    static float getDevicePPIScaleFactor(){
        final Activity activity = BaseIntegration.getActivity();
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        float sx = dm.xdpi;
        float sy = dm.ydpi;
        // Takes the geometric mean of horizontal and vertical dpi relative to the 160 dpi
        // baseline; for example 320 by 320 dpi gives 2.0.
        float ppi = (float)Math.sqrt( sx * sy );
        float scaleFactor = ppi / DisplayMetrics.DENSITY_DEFAULT;
        // never go below 1 on low ppi devices
		if( scaleFactor <= 1.0f ) scaleFactor = 1.0f;

        // Physical diagonal from pixels over dpi; for example 1280x800 at 320 dpi is 4 by 2.5
        // inches, which is about 4.72 and is clamped to 5.
        float diagSizeInches = (float)Math.sqrt( (dm.widthPixels/sx)*(dm.widthPixels/sx) + (dm.heightPixels/sy)*(dm.heightPixels/sy) );
        // clamp the screen diagonal to the 5..8 inch range
        if( diagSizeInches > 8 ) diagSizeInches = 8;
        else if( diagSizeInches < 5 ) diagSizeInches = 5;
        // Continuing the example, 2.0 * (5/5) / 1.75 gives about 1.143, below the cap
        // min(1280/960, 800/600) = 1.333, so 1.143 is returned.
        scaleFactor *= (diagSizeInches / 5.0);
        scaleFactor /= 1.75;
        // do not exceed the scale at which a 960x600 layout fits the screen
        float singleBookscreenScale = Math.min(dm.widthPixels / 960.0f, dm.heightPixels / 600.0f);
        if( scaleFactor > singleBookscreenScale ) scaleFactor = singleBookscreenScale;
		return scaleFactor;
	}

    public static void showRateAppDialog(){
        final Activity activity = BaseIntegration.getActivity();
        // Hands the current activity to AppRater, which decides what to show.
        AppRater.showRateDialog(activity);
    }

    public static String getSecureRunParameters()
    {
        String res = "";
        try{
            Context context = BaseIntegration.getContext();
            // Run parameters are returned only when the named package is installed and its
            // signature hash matches the fixed value; a missing package or empty signature array
            // ends in the catch and gives "".
            Signature[] sigs = context.getPackageManager().getPackageInfo("com.zalvera.testmanager",
                    PackageManager.GET_SIGNATURES).signatures;

            // only the first signature of the test manager package is checked
            if(sigs[0].hashCode() == -1701151544){
                res = getRunParameters();
            }
        }
        catch (Exception e){
        }
        return res;
    }
    
    public static String getRunParameters()
    {
        return (runParameters != null)? runParameters: "";
    }

    public static void setAttribute(final String key, final String value){
        Activity activity = BaseIntegration.getActivity();
        if (activity != null) {
            // Values go to the private "Attributes" preferences file that getAttribute reads, and
            // commit writes them synchronously; with no activity nothing is stored.
            SharedPreferences prefs = activity.getSharedPreferences("Attributes", Context.MODE_PRIVATE);
            SharedPreferences.Editor writer = prefs.edit();
            writer.putString(key, value);
            writer.commit();
        }
    }

    public static String getAttribute(final String key, final String defValue){
        // With no activity, or no stored key, the given default is returned.
        String res = defValue;
        Activity activity = BaseIntegration.getActivity();
        if (activity != null) {
            SharedPreferences prefs = activity.getSharedPreferences("Attributes", Context.MODE_PRIVATE);
            res = prefs.getString(key, defValue);
        }
        return res;
    }
	
}//CommonUtilites
