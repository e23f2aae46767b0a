package com.callalin.tk.thirdparty;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.callalin.tk.R;
import com.callalin.tk.TK;

/**
 * Fires for a local notification set by the game (TK's alarm) and posts its message, unless the
 * game is in front.
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!TK.isRunningProcess(context, context.getPackageName()))
			notify(context, intent.getStringExtra("message"));
	}

	/**
	 * Posts message as a notification that opens TK. The game's push switches rule it: nothing
	 * when pushOn is 0, no sound when pushSoundOn is 0.
	 */
	public static void notify(Context context, String message) {
		SharedPreferences prefs = context.getSharedPreferences("TKPushOnOffSoundOnOff", Context.MODE_PRIVATE);
		if (prefs.getInt("pushOn", 1) == 0)
			return;

		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, TK.class), 0);
		Notification.Builder builder = new Notification.Builder(context)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(message)
				.setContentIntent(contentIntent)
				.setAutoCancel(true);
		if (prefs.getInt("pushSoundOn", 1) != 0)
			builder.setDefaults(Notification.DEFAULT_SOUND);

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify((int) System.currentTimeMillis(), builder.build());
	}
}
