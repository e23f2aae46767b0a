/*
 * Checks TK's GCM registration answers, the push switches, local alarms and the routing of push
 * messages, all through TKHost. Play services count as present only after
 * TKHost.installPlayServices. notifications() idles the main looper first, so work that receivers
 * post has run before the NotificationManager shadow is read. receivePush sends the GCM receive
 * broadcast with every extra as a string, the form in which TKGcmReceiver reads them.
 */
package com.callalin.tk;

import static com.callalin.tk.Consts.JNIFuncCode.*;
import static com.callalin.tk.TKHost.answer;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.callalin.tk.thirdparty.TKGcm;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystem;

@RunWith(RobolectricTestRunner.class)
public class TKGcmTest {

	static List<Notification> notifications() {
		TKHost.idle();
		return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
	}

	/**
	 * Finds a posted notification by its text, or null when none has it.
	 */
	static Notification notification(String text) {
		for (Notification n : notifications())
			if (text.equals(n.extras.getString(Notification.EXTRA_TEXT)))
				return n;
		return null;
	}

	static void receivePush(String what, String message, String owner) {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage("com.callalin.tk");
		RuntimeEnvironment.getApplication().sendBroadcast(push.putExtra("what", what).putExtra("message", message).putExtra("owner", owner));
		TKHost.idle();
	}

	@Test
	public void tokenAnswersRegistrationAndAdvertisingIds() {
		TKHost.installPlayServices();
		TKHost host = new TKHost();
		// TK answers GET_GCM_TOKEN on its own once resumed: [1] is the registration id and [2] the
		// advertising id.
		Object[] atResume = answer(E_JNI_FUNC_GET_GCM_TOKEN);
		assertTrue(((String) atResume[1]).startsWith("com.callalin.tk:"));
		assertEquals(TKGcm.mAdvertisingId.getAdvertisingid(), atResume[2]);
		// Asking again gives the same registration id.
		host.send(E_JNI_FUNC_GET_GCM_TOKEN, null);
		assertEquals(atResume[1], answer(E_JNI_FUNC_GET_GCM_TOKEN)[1]);
	}

	@Test
	public void storedTokenIsReused() throws Exception {
		TKHost.installPlayServices();
		// An id stored under PROPERTY_REG_ID with appVersion 1 is what TK answers.
		RuntimeEnvironment.getApplication().getSharedPreferences("TK", Context.MODE_PRIVATE).edit()
				.putString(TKGcm.PROPERTY_REG_ID, "stored-id").putInt("appVersion", 1).commit();
		// the package manager, and so Play services, answer the advertising id lookup after TK resumed
		Field lock = ShadowPackageManager.class.getDeclaredField("lock");
		lock.setAccessible(true);
		// The lock is held for the whole start, so TK resumes while that lookup still waits.
		synchronized (lock.get(null)) {
			new TKHost();
		}
		assertEquals("stored-id", answer(E_JNI_FUNC_GET_GCM_TOKEN)[1]);
	}

	@Test
	public void noTokenWithoutPlayServices() {
		// Without Play services there is no token, a dialog is shown and TK does not finish.
		TKHost host = new TKHost();
		assertNull(answer(E_JNI_FUNC_GET_GCM_TOKEN)[1]);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(host.tk.isFinishing());
	}

	@Test
	public void pushSwitchesAreSavedAndAnswered() {
		TKHost host = new TKHost();
		// arg1 is the push switch and arg2 the sound switch; the answer echoes them in [4] and
		// [5], and pushOn lands in the preferences that AlarmReceiver.notify reads.
		host.send(E_JNI_FUNC_SET_GCM_PUSH_NOTI_SOUND_ONOFF, null, null, 0, 1);
		Object[] set = answer(E_JNI_FUNC_SET_GCM_PUSH_NOTI_SOUND_ONOFF);
		assertEquals(0, set[4]);
		assertEquals(1, set[5]);
		assertEquals(0, host.tk.getSharedPreferences("TKPushOnOffSoundOnOff", Context.MODE_PRIVATE).getInt("pushOn", 1));
		host.send(E_JNI_FUNC_GET_GCM_PUSH_NOTI_SOUND_ENABLE, null);
		Object[] get = answer(E_JNI_FUNC_GET_GCM_PUSH_NOTI_SOUND_ENABLE);
		assertEquals(0, get[4]);
		assertEquals(1, get[5]);
	}

	@Test
	public void alarmIsSetCancelledAndNotifiesWhenGameIsBehind() {
		TKHost host = new TKHost();
		ShadowAlarmManager alarms = shadowOf(host.tk.getSystemService(AlarmManager.class));
		// arg1 7 is the alarm's id and arg2 its delay in seconds, so 60 gives an RTC alarm at now
		// plus 60000 ms.
		host.send(E_JNI_FUNC_SET_ALARM, "Your energy is full", null, 7, 60);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, alarm.getType());
		assertEquals(ShadowSystem.currentTimeMillis() + 60000, alarm.getTriggerAtMs());

		alarms.fireAlarm(alarm);
		// Fired with TK in front, the alarm posts nothing.
		assertTrue(notifications().isEmpty());
		// Set again and fired with TK paused, it posts a notification titled with the app name
		// that opens TK.
		host.send(E_JNI_FUNC_SET_ALARM, "Your energy is full", null, 7, 60);
		host.controller.pause();
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		Notification n = notification("Your energy is full");
		assertEquals("TK", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(TK.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		host.send(E_JNI_FUNC_SET_ALARM, "Your energy is full", null, 7, 60);
		// Cancelling by id 7 removes the alarm.
		host.send(E_JNI_FUNC_CANCEL_ALARM, null, null, 7, 0);
		assertTrue(alarms.getScheduledAlarms().isEmpty());

		// asked in a row, before TK handles the first: each keeps its own id and delay
		TKHost.call(E_JNI_FUNC_SET_ALARM, "Your energy is full", null, 7, 60);
		TKHost.call(E_JNI_FUNC_SET_ALARM, "Raid starts", null, 8, 120);
		TKHost.call(E_JNI_FUNC_CANCEL_ALARM, null, null, 7, 0);
		// After one idle, id 8 remains at 120 s and id 7 is gone.
		TKHost.idle();
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(ShadowSystem.currentTimeMillis() + 120000, alarms.peekNextScheduledAlarm().getTriggerAtMs());
	}

	@Test
	public void pushMessageGoesToTheGameInFront() {
		new TKHost();
		receivePush("3", "A gift has arrived", "Alice");
		// In front, the push answers SET_GCM_PUSH with message, owner, null and 1, then
		// GCM_PUSH_SHOWPOPUP, and no notification is posted.
		Object[] push = answer(E_JNI_FUNC_SET_GCM_PUSH);
		assertArrayEquals(new Object[] { "A gift has arrived", "Alice", null, 1 }, new Object[] { push[1], push[2], push[3], push[4] });
		answer(E_JNI_FUNC_GCM_PUSH_SHOWPOPUP);
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void pushMessageBehindFollowsTheSwitches() {
		TKHost host = new TKHost();
		host.controller.pause();
		// Behind, the push gets no answer and becomes a notification, with default sound while
		// both switches keep their default of 1.
		receivePush("2", "Raid starts", "");
		assertFalse(TKHost.answered(E_JNI_FUNC_SET_GCM_PUSH));
		assertEquals(Notification.DEFAULT_SOUND, notification("Raid starts").defaults & Notification.DEFAULT_SOUND);

		host.controller.resume();
		// Push on with sound off makes the next notification silent.
		host.send(E_JNI_FUNC_SET_GCM_PUSH_NOTI_SOUND_ONOFF, null, null, 1, 0);
		host.controller.pause();
		receivePush("2", "Quiet", "");
		assertEquals(0, notification("Quiet").defaults & Notification.DEFAULT_SOUND);

		host.controller.resume();
		// With push off nothing is posted, which leaves the two earlier notifications.
		host.send(E_JNI_FUNC_SET_GCM_PUSH_NOTI_SOUND_ONOFF, null, null, 0, 1);
		host.controller.pause();
		receivePush("2", "Off", "");
		assertNull(notification("Off"));
		assertEquals(2, notifications().size());
	}
}
