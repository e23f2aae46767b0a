/*
 * Checks that TK forwards rewarded-ad plays to VunglePub, tracking events to Adjust, and lifecycle
 * calls to both and to GoogleInApp. Most checks read what those libraries write to the Android log
 * through ShadowLog. Adjust's log lines are awaited with waitFor rather than asserted at once.
 */
package com.callalin.tk;

import static com.callalin.tk.Consts.JNIFuncCode.*;
import static com.callalin.tk.TKHost.answer;
import static com.callalin.tk.TKHost.idleFor;
import static com.callalin.tk.TKHost.answered;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import com.callalin.tk.thirdparty.GoogleInApp;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TKVungleAdjustTest {

	/**
	 * Returns true when any entry logged under the tag contains the text as a substring, so a
	 * check can match part of a longer message.
	 */
	static boolean logged(String tag, String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			if (item.msg.contains(text))
				return true;
		return false;
	}

	@Test
	public void rewardedAdAnswersASecondAfterItsEnd() {
		TKHost host = new TKHost();
		host.send(E_JNI_FUNC_VUNGLE_PLAY, "user-7");
		// VunglePub logs the app id given at init and the user id set on the ad config.
		assertTrue(logged("VunglePub", "playAd YOUR_VUNGLE_APP_ID for user-7"));
		// VunglePub reports the ad's end synchronously, yet TK answers one second later: nothing
		// at 900 ms, then 1 in element 4 at 1000 ms.
		idleFor(900);
		assertFalse(answered(E_JNI_FUNC_VUNGLE_PLAY));
		idleFor(100);
		assertEquals(1, answer(E_JNI_FUNC_VUNGLE_PLAY)[4]);
	}

	@Test
	public void noAdAnswersMinusOneWithTheReason() {
		TKHost host = new TKHost();
		// With no active network VunglePub reports the ad unavailable, and TK answers at once with
		// -1 and the reason in element 1.
		shadowOf(host.tk.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		host.send(E_JNI_FUNC_VUNGLE_PLAY, "user-7");
		Object[] a = answer(E_JNI_FUNC_VUNGLE_PLAY);
		assertEquals(-1, a[4]);
		assertEquals("no network to fetch an ad", a[1]);
	}

	@Test
	public void trackingQueuesEventsWithTokenAndRevenue() {
		TKHost host = new TKHost();
		host.send(E_JNI_FUNC_ADJUST_TRACKEVENT, "abc123");
		// 1200 is the revenue amount, which Adjust logs as 1200.00000 KRW for token rev456.
		host.send(E_JNI_FUNC_ADJUST_TRACKREVENUEEVENT, "rev456", null, 1200, 0);
		TKHost.waitFor(() -> logged("Adjust", "Added package") && logged("Adjust", "event(1200.00000 KRW, 'rev456')"));
		assertTrue(logged("Adjust", "event'abc123'"));
	}

	@Test
	public void lifecycleReachesVungleAdjustAndBilling() throws Exception {
		TKHost host = new TKHost();
		// Clearing the log first means the pause and resume lines below can come only from these
		// lifecycle calls.
		ShadowLog.clear();
		host.controller.pause();
		assertTrue(logged("VunglePub", "onPause"));
		TKHost.waitFor(() -> logged("Adjust", "Subsession end"));
		host.controller.resume();
		assertTrue(logged("VunglePub", "onResume"));
		TKHost.waitFor(() -> logged("Adjust", "Subsession start"));

		// a purchase screen is open when TK goes
		host.send(E_JNI_FUNC_STARTINAPP, "gem_100", "key", 0, 0);
		host.awaitStartedScreen();
		// mHelper is private and read by reflection. It is set while the purchase screen is open
		// and is cleared when TK is destroyed.
		Field helper = GoogleInApp.class.getDeclaredField("mHelper");
		helper.setAccessible(true);
		assertNotNull(helper.get(TK.mGoogleInApp));
		host.controller.pause().stop().destroy();
		assertNull(helper.get(TK.mGoogleInApp));
		// After destroy, a Vungle play gets no answer even after 2000 ms, well past the one-second
		// delay.
		host.send(E_JNI_FUNC_VUNGLE_PLAY, "user-7");
		idleFor(2000);
		assertFalse(answered(E_JNI_FUNC_VUNGLE_PLAY));
	}
}
