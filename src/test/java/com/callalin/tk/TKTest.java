package com.callalin.tk;

import static com.callalin.tk.Consts.JNIFuncCode.*;
import static com.callalin.tk.TKHost.answer;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.callalin.tk.thirdparty.GoogleInApp;
import com.callalin.tk.thirdparty.TKGcm;
import com.callalin.tk.thirdparty.TKKakao;
import com.callalin.tk.thirdparty.TKVungle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TKTest {

	@Test
	public void startsEveryPartAndAnswers() {
		TKHost host = new TKHost();
		assertFalse(host.tk.isFinishing());
		assertNotNull(TK.mTKKakao);
		assertNotNull(TK.mGoogleInApp);
		assertNotNull(TK.mTKVungle);
		assertNotNull(TK.mTKAdjust);
		assertNotNull(TKGcm.mRequestHandler);
		assertTrue(shadowOf(host.tk.getApplication()).hasReceiverForIntent(new Intent("com.callalin.tk.DISPLAY_MESSAGE")));

		host.send(E_JNI_FUNC_GET_GCM_PUSH_NOTI_SOUND_ENABLE, null);
		Object[] a = answer(E_JNI_FUNC_GET_GCM_PUSH_NOTI_SOUND_ENABLE);
		assertEquals(1, a[4]);
		assertEquals(1, a[5]);
	}
}
