package com.callalin.tk;

import java.util.Arrays;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts TK on a device with Play services and plays the game's native side: sends each request
 * of -Drequests (";" between requests, "|" between CODE|stringArg1|stringArg2|arg1|arg2) and
 * prints every answer. mvn -B -q test -Dtest=TKExample -Drequests="E_JNI_FUNC_SHOW_TOAST|hi"
 */
@RunWith(RobolectricTestRunner.class)
public class TKExample {

	@Test
	public void run() throws InterruptedException {
		String requests = System.getProperty("requests",
				"E_JNI_FUNC_GET_GCM_TOKEN;E_JNI_FUNC_SET_GCM_PUSH_NOTI_SOUND_ONOFF|||1|0;E_JNI_FUNC_SHOW_TOAST|Hello");
		TKHost.installPlayServices();
		TKHost host = new TKHost();
		for (String request : requests.split(";")) {
			String[] f = Arrays.copyOf(request.split("\\|", -1), 5);
			System.out.println("> " + request);
			host.send(Consts.JNIFuncCode.valueOf(f[0].trim()), empty(f[1]), empty(f[2]), number(f[3]), number(f[4]));
			Thread.sleep(200);
			TKHost.idleFor(2000);
			for (Object[] e : Cocos2dxGLSurfaceView.events.toArray(new Object[0][]))
				System.out.println("< " + Consts.JNIFuncCode.valueOf((Integer) e[0]) + " " + Arrays.toString(Arrays.copyOfRange(e, 1, 7)));
		}
	}

	private static String empty(String s) {
		return s == null || s.isEmpty() ? null : s;
	}

	private static int number(String s) {
		return s == null || s.isEmpty() ? 0 : Integer.parseInt(s.trim());
	}
}
