package com.zalvera.integrations;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Shows the notification of a local notification's alarm (CommonUtilites.addLocalNotification) or
 * of a push alert (GCMIntentService.processAlert). A tap opens the game with the run_params extra
 * set to notify_params, or the market URL given in redirect_to_market.
 */
public class NotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String message = intent.getStringExtra("notify_message");
		int id = intent.getIntExtra("notify_id", 0);
		String marketUrl = intent.getStringExtra("redirect_to_market");

		Intent tap;
		if (marketUrl != null) {
			tap = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
		} else {
			tap = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			tap.putExtra("run_params", intent.getStringExtra("notify_params"));
		}
		tap.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(context, id, tap, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification = new Notification.Builder(context)
				.setSmallIcon(context.getApplicationInfo().icon)
				.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
				.setContentText(message)
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.build();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(id, notification);
	}
}
