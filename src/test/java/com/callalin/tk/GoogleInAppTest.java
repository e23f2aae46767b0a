/*
 * Drives TK's in-app purchase requests through TKHost against the test billing service. In each
 * answer, [1] holds the purchase JSON in Base64 and [2] its signature in Base64. Each test makes
 * its own RSA key pair and sends the public half with every request. InAppBillingService.sellWith
 * picks the private key the store signs with, and TKHost's reset to null leaves purchases unpaid.
 */
package com.callalin.tk;

import static com.callalin.tk.Consts.JNIFuncCode.*;
import static com.callalin.tk.TKHost.answer;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;

import com.android.vending.billing.InAppBillingService;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GoogleInAppTest {

	/**
	 * The values of this object are the skus the check looks at; the answer is the first of them
	 * still owned, or null.
	 */
	static final String CHECK = "{\"a\":\"gem_10\",\"b\":\"gem_100\"}";
	TKHost host;
	KeyPair keys;
	String publicKey;

	@Before
	public void start() throws Exception {
		host = new TKHost();
		keys = newKeys();
		publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
	}

	static KeyPair newKeys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	/**
	 * Runs the purchase screen to its end and hands its result back, so the answer is complete.
	 */
	Object[] buy(String sku, String key) {
		host.send(E_JNI_FUNC_STARTINAPP, sku, key, 0, 0);
		host.runStartedScreen();
		return answer(E_JNI_FUNC_STARTINAPP);
	}

	/** A purchase the store made whose result never reached the game. */
	void ownWithoutAnswer(String sku) {
		InAppBillingService.sellWith(keys.getPrivate());
		host.send(E_JNI_FUNC_STARTINAPP, sku, publicKey, 0, 0);
		host.awaitStartedScreen();
		// The screen is built and set up, but its result never reaches TK, so the store holds
		// gem_100 unconsumed.
		Robolectric.buildActivity(InAppBillingService.PurchaseScreen.class, shadowOf(host.tk).getNextStartedActivityForResult().intent).setup();
	}

	@Test
	public void unpaidPurchaseAnswersEmpty() {
		Object[] a = buy("gem_100", publicKey);
		assertNull(a[1]);
		assertNull(a[2]);
	}

	@Test
	public void soldItemIsConsumedAndAnswered() throws Exception {
		InAppBillingService.sellWith(keys.getPrivate());
		Object[] a = buy("gem_100", publicKey);
		String json = new String(Base64.decode((String) a[1], Base64.DEFAULT));
		assertEquals("gem_100", new JSONObject(json).getString("productId"));
		Signature check = Signature.getInstance("SHA1withRSA");
		check.initVerify(keys.getPublic());
		check.update(json.getBytes());
		assertTrue(check.verify(Base64.decode((String) a[2], Base64.DEFAULT)));

		// Null here shows that the sold item was consumed after it was answered.
		host.send(E_JNI_FUNC_CHECKERRORITEMINAPP, CHECK, publicKey, 0, 0);
		assertNull(answer(E_JNI_FUNC_CHECKERRORITEMINAPP)[1]);
	}

	@Test
	public void ownedItemIsReportedThenConsumed() throws Exception {
		ownWithoutAnswer("gem_100");
		host.send(E_JNI_FUNC_STARTINAPP, "gem_100", publicKey, 0, 0);
		// With the sku owned, a new purchase request answers WEHAVEITEMINAPP with that sku.
		assertEquals("gem_100", answer(E_JNI_FUNC_WEHAVEITEMINAPP)[1]);
		host.send(E_JNI_FUNC_CONSUMINGITINAPP, "gem_100", publicKey, 0, 0);
		// Consuming answers under STARTINAPP with the owned purchase's JSON and signature.
		Object[] a = answer(E_JNI_FUNC_STARTINAPP);
		assertEquals("gem_100", new JSONObject(new String(Base64.decode((String) a[1], Base64.DEFAULT))).getString("productId"));
		assertNotNull(a[2]);
	}

	@Test
	public void requestDuringAPurchaseAsksToRetry() {
		host.send(E_JNI_FUNC_STARTINAPP, "gem_100", publicKey, 0, 0);
		host.awaitStartedScreen();
		// The purchase screen is still open, so this request is refused with a toast and
		// STARTINAPP answers empty.
		host.send(E_JNI_FUNC_CONSUMINGITINAPP, "gem_100", publicKey, 0, 0);
		assertEquals("Please retry in a few seconds.", ShadowToast.getTextOfLatestToast());
		assertNull(answer(E_JNI_FUNC_STARTINAPP)[1]);
	}

	@Test
	public void checkAnswersTheFirstOwnedSku() {
		ownWithoutAnswer("gem_100");
		host.send(E_JNI_FUNC_CHECKERRORITEMINAPP, CHECK, publicKey, 0, 0);
		assertEquals("gem_100", answer(E_JNI_FUNC_CHECKERRORITEMINAPP)[1]);
		// A check list without the owned sku answers null.
		host.send(E_JNI_FUNC_CHECKERRORITEMINAPP, "{\"a\":\"gem_10\"}", publicKey, 0, 0);
		assertNull(answer(E_JNI_FUNC_CHECKERRORITEMINAPP)[1]);
	}

	@Test
	public void purchaseSignedWithAnotherKeyNeverCounts() throws Exception {
		// Signed with a key other than the one sent, the purchase fails verification: it is
		// answered empty, and the check does not count it as owned.
		InAppBillingService.sellWith(newKeys().getPrivate());
		Object[] a = buy("gem_100", publicKey);
		assertNull(a[1]);
		assertNull(a[2]);
		host.send(E_JNI_FUNC_CHECKERRORITEMINAPP, CHECK, publicKey, 0, 0);
		assertNull(answer(E_JNI_FUNC_CHECKERRORITEMINAPP)[1]);
	}
}
