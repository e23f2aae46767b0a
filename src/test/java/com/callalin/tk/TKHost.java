package com.callalin.tk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.android.vending.billing.InAppBillingService;
import com.callalin.tk.thirdparty.TKGcm;
import com.callalin.tk.thirdparty.TKKakao;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plays the host for the tests and the example: Robolectric starts TK as the device would, and
 * requests reach it through sendJavaEvent, as the game's native side calls it through JNI.
 */
public class TKHost {

	public final ActivityController<TK> controller;
	public final TK tk;

	public TKHost() {
		Cocos2dxGLSurfaceView.events.clear();
		InAppBillingService.sellWith(null);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				"android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
		// the device is offline: Adjust queues its packages and sends none
		Adjust.setOfflineMode(true);
		TKGcm.mAdvertisingId = null;
		try {
			// a new process for each start: TKKakao keeps its Kakao for the process
			Field kakao = TKKakao.class.getDeclaredField("kakao");
			kakao.setAccessible(true);
			kakao.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		controller = Robolectric.buildActivity(TK.class).create();
		tk = controller.get();
		controller.start().postCreate(null).resume().visible();
		idle();
	}

	/** Installs the device's Google Play services app. */
	public static void installPlayServices() {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.google.android.gms";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** Calls TK.sendJavaEvent as the game's native side does, after forgetting earlier answers. */
	public void send(Consts.JNIFuncCode code, String s1, String s2, int arg1, int arg2) {
		Cocos2dxGLSurfaceView.events.clear();
		call(code, s1, s2, arg1, arg2);
		idle();
	}

	/** Calls TK.sendJavaEvent and leaves what it hands on unhandled, as a second call may come first. */
	public static void call(Consts.JNIFuncCode code, String s1, String s2, int arg1, int arg2) {
		try {
			Method m = TK.class.getDeclaredMethod("sendJavaEvent", String.class, String.class, int.class, int.class, int.class);
			m.setAccessible(true);
			m.invoke(null, s1, s2, Consts.JNIFuncCode.intOf(code), arg1, arg2);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	public void send(Consts.JNIFuncCode code, String s1) {
		send(code, s1, null, 0, 0);
	}

	private static Object[] find(Consts.JNIFuncCode code) {
		synchronized (Cocos2dxGLSurfaceView.events) {
			for (Object[] event : Cocos2dxGLSurfaceView.events)
				if (event[0].equals(Consts.JNIFuncCode.intOf(code)))
					return event;
		}
		return null;
	}

	/** The first answer with code, waiting for background work for up to 5 s. */
	public static Object[] answer(Consts.JNIFuncCode code) {
		waitFor(() -> find(code) != null);
		return find(code);
	}

	public static boolean answered(Consts.JNIFuncCode code) {
		idle();
		return find(code) != null;
	}

	/** Waits for the screen that TK starts for result, after background work. */
	public void awaitStartedScreen() {
		waitFor(() -> shadowOf(tk).peekNextStartedActivityForResult() != null);
	}

	/** Runs the screen TK started for result until it closes, and hands its result back to TK. */
	public Activity runStartedScreen() {
		awaitStartedScreen();
		ShadowActivity.IntentForResult started = shadowOf(tk).getNextStartedActivityForResult();
		try {
			Class<? extends Activity> screen = Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(screen, started.intent).setup().get();
			activity.finish();
			shadowOf(tk).receiveResult(started.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
			idle();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	public static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	interface Condition {
		boolean holds();
	}

	/** Waits up to 5 s; counted in sleeps, as System's clock is Robolectric's here and stands still. */
	static void waitFor(Condition condition) {
		for (int waited = 0; !condition.holds(); waited += 5) {
			if (waited > 5000)
				fail("timed out");
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			idle();
		}
	}
}
