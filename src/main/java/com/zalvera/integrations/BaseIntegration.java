/*
 * Static hub that the host application and its Cocos2d-x activity call from their lifecycle
 * methods. It forwards each event to the billing, social, analytics and helper integrations,
 * several only when the matching IntegrationConfig flag is set. It also keeps the current
 * activity, which doubles as the context, and the backup manager in static fields for other
 * classes to fetch, plus at most one progress dialog.
 */
package com.zalvera.integrations;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;

import com.appsflyer.AppsFlyerLib;

import org.cocos2dx.lib.Cocos2dxActivity;

public class BaseIntegration {
	
	private static String TAG = BaseIntegration.class.getSimpleName();
	/**
	 * Set only by setActivity, so it stays null until activityOnCreate runs; getActivity,
	 * getContext and showProgressDialog depend on that call.
	 */
	private static Activity activity = null;
	private static Context context = null;
	/**
	 * Created only when backup is enabled; otherwise getBackupManager returns null.
	 */
	private static BackupManager backupManager = null;
	private static ProgressDialog currentProgressDialog = null;

	public static void setActivity(Activity _activity){
		activity = _activity;
		context = _activity;
	}

	public static Activity getActivity(){ return activity;}

	public static Context getContext(){ return context;}

	public static BackupManager getBackupManager(){ return backupManager; }
	
	public static void applicationOnCreate(Application application) {
		if(IntegrationConfig.mPixAPIIntegrated){
			AppMetrIntegration.StartSession(IntegrationConfig.mAppMetrAppId, application);
		}
	}
	public static void applicationOnTerminate(Application application) {
		
	}

	public static void activityOnCreate(Cocos2dxActivity activity) {
		// Comes first so that the activity is stored before the integrations below start.
		BaseIntegration.setActivity(activity);
		CommonUtilites.init();
		BillingIntegration.init();
		FaqIntegration.init();
		SurveyIntegration.init();
		
		if(IntegrationConfig.BACKUP_ENABLED){
			backupManager = new BackupManager(BaseIntegration.activity);
		}
		
		if(IntegrationConfig.mFacebookIntegrated){
			FacebookIntegration.onCreate(BaseIntegration.activity, null);
		}
		
		AppsFlyerLib.sendTracking(activity, "YOUR_APPSFLYER_DEV_KEY");
		
		if(IntegrationConfig.mGetJarIntegrated){
			GetJarIntegration.activityOnCreate();
		}
		
		AppRater.app_launched(activity);
	}
	public static void activityOnStart(Activity activity) {
		BillingIntegration.activityOnStart();
		if(IntegrationConfig.mGetJarIntegrated){
			GetJarIntegration.onActivityStart();
		}
	}
	public static void activityOnStop(Activity activity) {
		BillingIntegration.activityOnStop();
	}
	public static void activityOnResume(Activity activity) {
		FacebookIntegration.onResume();
		AppMetrIntegration.onResume();
	}
	public static void activityOnPause(Activity activity) {
		FacebookIntegration.onPause();
		AppMetrIntegration.onPause();
	}
	public static void activityOnDestroy(Activity activity) {
		FaqIntegration.done();
		SurveyIntegration.done();
		BillingIntegration.done();
		CommonUtilites.done();
	}
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		BillingIntegration.onActivityResult(requestCode,resultCode,data);
		if(IntegrationConfig.mFacebookIntegrated){
			FacebookIntegration.authorizeCallback(requestCode, resultCode, data);
		}
	}

	public static void showProgressDialog(){
		// Keeps a single dialog: a second call while one exists does nothing.
		if(currentProgressDialog == null){
			currentProgressDialog = ProgressDialog.show(BaseIntegration.getContext(), "",
	                ResourceUtils.loadString("loading"), true);
		}
	}

	public static void dismissProgressDialog() {
		if (currentProgressDialog != null) {
			if(currentProgressDialog.isShowing()){
				currentProgressDialog.dismiss();
			}
			// Cleared even when the dialog was no longer showing, so the next show call builds a
			// new one.
			currentProgressDialog = null;
		}
	}

}
