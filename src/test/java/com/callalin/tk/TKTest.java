/*
 * Drives the TK activity under Robolectric through TKHost. Each test builds its own host, sends TK
 * JNI function codes with arguments through send, and checks what TK sent back for a code with
 * answer or answered. The tests also check effects on Android's shadowed services: started
 * intents, toasts, the clipboard, the view tree, the keyguard and broadcasts. Delays such as the
 * quit and the end of the intro video are stepped with idleFor, so their timing is pinned to exact
 * milliseconds.
 */
package com.callalin.tk;

import static com.callalin.tk.Consts.JNIFuncCode.*;
import static com.callalin.tk.TKHost.answer;
import static com.callalin.tk.TKHost.idleFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.callalin.tk.thirdparty.TKGcm;
import com.callalin.tk.util.HackAppDetector;

import java.io.InputStream;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TKTest {

	/**
	 * Depth-first search that checks the root before its children and returns the first view of
	 * the given type, or null when none matches. A test that dereferences the result therefore
	 * fails with a NullPointerException if the view it expects was never added.
	 */
	static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root))
			return type.cast(root);
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = find(((ViewGroup) root).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void startsEveryPartAndAnswers() {
		TKHost host = new TKHost();
		assertFalse(host.tk.isFinishing());
		assertNotNull(TK.mTKKakao);
		assertNotNull(TK.mGoogleInApp);
		assertNotNull(TK.mTKVungle);
		assertNotNull(TK.mTKAdjust);
		assertNotNull(TKGcm.mRequestHandler);
		// Startup must have registered, on the application, a receiver for the display-message
		// action.
		assertTrue(shadowOf(host.tk.getApplication()).hasReceiverForIntent(new Intent("com.callalin.tk.DISPLAY_MESSAGE")));

		host.send(E_JNI_FUNC_GET_GCM_PUSH_NOTI_SOUND_ENABLE, null);
		// Elements 4 and 5 of the answer for this code both hold 1; the test fixes those
		// positions, so a change in the answer's layout breaks it.
		Object[] a = answer(E_JNI_FUNC_GET_GCM_PUSH_NOTI_SOUND_ENABLE);
		assertEquals(1, a[4]);
		assertEquals(1, a[5]);
	}

	@Test
	public void hackToolAtResumeFinishes() {
		TKHost host = new TKHost();
		ActivityManager am = host.tk.getSystemService(ActivityManager.class);
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo("com.facebook.katana", 1, null);
		shadowOf(am).setProcesses(Collections.singletonList(process));
		// A running Facebook process counts as detected by bIsDetectedFacebookApp, yet resuming
		// with it running must leave TK alive.
		assertTrue(HackAppDetector.bIsDetectedFacebookApp(am));
		host.controller.pause().resume();
		assertFalse(host.tk.isFinishing());

		// The shadowed ActivityManager hands back this same object, so renaming it changes the
		// running list. With this name the Facebook check is false, but resume now shows the
		// hack-tool toast and finishes TK.
		process.processName = "Org.Aqua.GG";
		assertFalse(HackAppDetector.bIsDetectedFacebookApp(am));
		host.controller.pause().resume();
		assertEquals("Detected hack tools ", ShadowToast.getTextOfLatestToast());
		assertTrue(host.tk.isFinishing());
	}

	@Test
	public void marketPageFinishesOnlyWhenArg1IsZero() {
		TKHost host = new TKHost();
		// The first int argument decides the exit: 1 opens the market page for the app's own
		// package and keeps TK running, while 0 also finishes TK.
		host.send(E_JNI_FUNC_STARTMARKET, null, null, 1, 0);
		Intent intent = shadowOf(host.tk).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=com.callalin.tk", intent.getDataString());
		assertFalse(host.tk.isFinishing());
		host.send(E_JNI_FUNC_STARTMARKET, null, null, 0, 0);
		assertTrue(host.tk.isFinishing());
	}

	@Test
	public void browserAndGameCenterPages() {
		TKHost host = new TKHost();
		host.send(E_JNI_FUNC_STARTBROWSER, "http://localhost/news");
		assertEquals("http://localhost/news", shadowOf(host.tk).getNextStartedActivity().getDataString());
		host.send(E_JNI_FUNC_NEXONGAMECENTER, "http://localhost/gc?p1=a");
		// The game-center URL gets p3 with the device model and p4 with the OS release and API
		// level, spaces written as '+'; since p1=a is already present, they follow after '&'.
		assertEquals("http://localhost/gc?p1=a&p3=" + Build.MODEL + "&p4=Android+OS+" + Build.VERSION.RELEASE + "+API-" + Build.VERSION.SDK_INT,
				shadowOf(host.tk).getNextStartedActivity().getDataString());
	}

	@Test
	public void introVideoPlaysToItsEnd() throws Exception {
		TKHost host = new TKHost();
		// Reads one byte of the raw ready clip to prove it is packaged, because the video view
		// below must point at it.
		try (InputStream clip = host.tk.getResources().openRawResource(R.raw.ready)) {
			assertTrue(clip.read() >= 0);
		}
		// KAKAOBI adds a CustomVideoView playing the ready clip, and the code is answered only
		// once playback completes.
		host.send(E_JNI_FUNC_KAKAOBI, null);
		CustomVideoView video = find(host.tk.getWindow().getDecorView(), CustomVideoView.class);
		ViewGroup layout = (ViewGroup) video.getParent();
		ShadowVideoView shadow = shadowOf(video);
		Uri uri = Uri.parse(shadow.getVideoURIString());
		assertEquals("android.resource://com.callalin.tk/" + R.raw.ready, uri.toString());

		// the device's media player, as VideoView drives it
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.tk, uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The clip is registered as 1000 ms long with no preparation delay. Because this player
		// carries the view's own prepared and completion listeners, idleFor(1000) ends playback
		// and triggers TK's completion handling.
		MediaPlayer mp = new MediaPlayer();
		mp.setDataSource(host.tk, uri);
		mp.setOnCompletionListener(shadow.getOnCompletionListener());
		mp.prepare();
		shadow.getOnPreparedListener().onPrepared(mp);
		assertTrue(mp.isPlaying());
		assertFalse(TKHost.answered(E_JNI_FUNC_KAKAOBI));
		idleFor(1000);
		answer(E_JNI_FUNC_KAKAOBI);
		// On completion the video view is detached and its layout hidden.
		assertNull(video.getParent());
		assertEquals(View.GONE, layout.getVisibility());
	}

	@Test
	public void inGameWebView() {
		TKHost host = new TKHost();
		// In the JSON payload, x and y become the left and top margins and width and height the
		// size of the WebView's LinearLayout params, here 10, 20, 300, 200.
		host.send(E_JNI_FUNC_WEBVIEW_SHOW, "{\"x\":10,\"y\":20,\"width\":300,\"height\":200,\"url\":\"http://localhost/a\"}");
		WebView web = find(host.tk.getWindow().getDecorView(), WebView.class);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) web.getLayoutParams();
		assertArrayEquals(new int[] { 10, 20, 300, 200 }, new int[] { lp.leftMargin, lp.topMargin, lp.width, lp.height });
		assertEquals("http://localhost/a", shadowOf(web).getLastLoadedUrl());
		host.send(E_JNI_FUNC_WEBVIEW_UPDATEURL, "http://localhost/b");
		assertEquals("http://localhost/b", shadowOf(web).getLastLoadedUrl());

		// With history to return to, BACK is consumed by one goBack on the page. While the WebView
		// is shown, other keys such as A are consumed too.
		shadowOf(web).setCanGoBack(true);
		assertTrue(host.tk.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertTrue(host.tk.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));

		// After removal the GL surface view regains focus and TK no longer consumes key A.
		host.send(E_JNI_FUNC_WEBVIEW_REMOVE, null);
		assertNull(web.getParent());
		assertTrue(host.tk.getGLSurfaceView().isFocused());
		assertFalse(host.tk.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
	}

	@Test
	public void webPageScreenAnswersWhenClosed() {
		TKHost host = new TKHost();
		host.send(E_JNI_FUNC_GOWEBVIEW, "http://localhost/notice");
		// The code is not answered at send time; it is answered after runStartedScreen has run the
		// TKWebView screen that loaded the URL.
		assertFalse(TKHost.answered(E_JNI_FUNC_GOWEBVIEW));
		TKWebView screen = (TKWebView) host.runStartedScreen();
		assertEquals("http://localhost/notice", shadowOf(find(screen.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
		answer(E_JNI_FUNC_GOWEBVIEW);
	}

	@Test
	public void clipboardToastAndQuit() {
		TKHost host = new TKHost();
		// Copying to the clipboard also toasts the copied text.
		host.send(E_JNI_FUNC_TOCLIPBOARD, "coupon-123");
		assertEquals("coupon-123", host.tk.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("coupon-123", ShadowToast.getTextOfLatestToast());
		host.send(E_JNI_FUNC_SHOW_TOAST, "hello");
		assertEquals("hello", ShadowToast.getTextOfLatestToast());

		host.send(E_JNI_FUNC_FINISH_APP, null);
		// The quit is delayed by between 400 and 500 ms: TK is still running at 400 ms and
		// finishing by 500 ms.
		idleFor(400);
		assertFalse(host.tk.isFinishing());
		idleFor(100);
		assertTrue(host.tk.isFinishing());
	}

	@Test
	public void soundPausesBehindLockScreenAndResumesOnUnlock() {
		TKHost host = new TKHost();
		assertFalse(TKHost.answered(E_JNI_FUNC_PAUSE_SOUND));
		// Restricted input mode makes the keyguard count as locked, so resume answers PAUSE_SOUND.
		// RESUME_SOUND is answered only after the USER_PRESENT broadcast that signals an unlock.
		shadowOf(host.tk.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
		host.controller.pause().resume();
		answer(E_JNI_FUNC_PAUSE_SOUND);
		assertFalse(TKHost.answered(E_JNI_FUNC_RESUME_SOUND));
		host.tk.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		answer(E_JNI_FUNC_RESUME_SOUND);
	}
}
