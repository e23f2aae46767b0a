/*
 * Stand-in for the cocos2d-x engine's GL view. On a device sendCCEvent calls into the game's
 * native code; here the game is not built, so each event is logged and kept in order, for the
 * host (the example and the tests) to read. queueEvent runs the task at once, in the caller's
 * thread, as there is no GL thread.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {

	private static final String TAG = "Cocos2dxGLSurfaceView";

	/** Every event sent to the game: {what, s1, s2, s3, i1, i2, i3}. */
	public static final List<Object[]> events = Collections.synchronizedList(new ArrayList<Object[]>());

	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
		setFocusableInTouchMode(true);
	}

	@Override
	public void queueEvent(Runnable r) {
		r.run();
	}

	public void sendCCEvent(int what, String s1, String s2, String s3, int i1, int i2, int i3) {
		Object[] event = new Object[] { what, s1, s2, s3, i1, i2, i3 };
		Log.d(TAG, "sendCCEvent " + Arrays.toString(event));
		events.add(event);
	}
}
