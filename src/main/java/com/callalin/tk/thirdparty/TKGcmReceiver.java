package com.callalin.tk.thirdparty;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.callalin.tk.TK;

/**
 * Receives the game's GCM messages ("what" 2 to 4, "message", "owner"). With the game in front
 * they go to TK as its DISPLAY_MESSAGE broadcast; otherwise the message is posted as a
 * notification.
 */
public class TKGcmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String message = intent.getStringExtra(TKGcm.EXTRA_MESSAGE);
		if (TK.isRunningProcess(context, context.getPackageName())) {
			Intent display = new Intent("com.callalin.tk.DISPLAY_MESSAGE");
			display.putExtra("what", Integer.parseInt(intent.getStringExtra("what")));
			display.putExtra(TKGcm.EXTRA_MESSAGE, message);
			display.putExtra("owner", intent.getStringExtra("owner"));
			context.sendBroadcast(display, "com.callalin.tk.permission.DISPLAY_MESSAGE");
		} else {
			AlarmReceiver.notify(context, message);
		}
	}
}
