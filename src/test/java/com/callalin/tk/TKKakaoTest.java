/*
 * Checks TK's Kakao requests (login, profile, friend lists, messages, logout, dropout and
 * clipboard) against the account set through Kakao.setAccount before each test's TKHost starts TK.
 * Login goes through a screen that TK starts for result, and each test ends that screen itself
 * with a chosen result code. The tokens then sit in TK's Kakao preferences, which tokens() reads
 * back.
 */
package com.callalin.tk;

import static com.callalin.tk.Consts.JNIFuncCode.*;
import static com.callalin.tk.TKHost.answer;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.kakao.api.Kakao;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class TKKakaoTest {

	TKHost host;

	@Before
	public void signIn() throws Exception {
		// These are the user, then the app friends, then the other friends; user ids are numbers
		// here but come back in answers as strings.
		Kakao.setAccount(new JSONObject("{\"user_id\":88123,\"nickname\":\"Bob\",\"profile_image_url\":\"\"}"),
				new JSONArray("[{\"user_id\":111,\"nickname\":\"Ann\"},{\"user_id\":222,\"nickname\":\"Cy\"}]"),
				new JSONArray("[{\"user_id\":333,\"nickname\":\"Dee\",\"message_blocked\":false}]"));
		host = new TKHost();
	}

	/** Asks for login; the user ends the Kakao login screen with resultCode. */
	Object[] login(int resultCode) {
		host.send(E_JNI_FUNC_KAKAOLOGIN, null);
		// The login screen is started for result and ended here with no data.
		ShadowActivity.IntentForResult screen = shadowOf(host.tk).getNextStartedActivityForResult();
		assertEquals(Kakao.ACTION_LOGIN, screen.intent.getAction());
		shadowOf(host.tk).receiveResult(screen.intent, resultCode, null);
		return answer(E_JNI_FUNC_KAKAOLOGIN);
	}

	SharedPreferences tokens() {
		return host.tk.getSharedPreferences("com.callalin.tk.kakao.auth.pref.key", Context.MODE_PRIVATE);
	}

	@Test
	public void loginAnswersTokenAndProfile() throws Exception {
		Object[] a = login(Activity.RESULT_OK);
		// [1] is the stored access token and [2] the user's profile as JSON.
		assertEquals(tokens().getString("access_token", null), a[1]);
		assertNotNull(a[1]);
		JSONObject profile = new JSONObject((String) a[2]);
		assertEquals("88123", profile.get("user_id"));
		assertEquals("Bob", profile.get("nickname"));

		// signed in: no login screen again
		host.send(E_JNI_FUNC_KAKAOLOGIN, null);
		// Once signed in, a second login starts no screen and answers the same token, and KAKAOME
		// answers the same profile.
		assertNull(shadowOf(host.tk).getNextStartedActivityForResult());
		assertEquals(a[1], answer(E_JNI_FUNC_KAKAOLOGIN)[1]);
		host.send(E_JNI_FUNC_KAKAOME, null);
		assertEquals(a[2], answer(E_JNI_FUNC_KAKAOME)[2]);
	}

	@Test
	public void loginAnswersUnderItsOwnCodeAfterALaterRequest() {
		host.send(E_JNI_FUNC_KAKAOLOGIN, null);
		// This request comes before the login screen's result, and host.send has cleared earlier
		// answers, so the login answer found below can only follow that result.
		host.send(E_JNI_FUNC_KAKAO_SETTEXT_CLIPBOARD, "invite-code-42");
		shadowOf(host.tk).receiveResult(shadowOf(host.tk).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertNotNull(answer(E_JNI_FUNC_KAKAOLOGIN)[2]);
	}

	@Test
	public void cancelledLoginAndSignedOutProfile() {
		// A cancelled login answers -400 in [4] and stores no token; the profile then answers null
		// with 0.
		assertEquals(-400, login(Activity.RESULT_CANCELED)[4]);
		assertNull(tokens().getString("access_token", null));
		host.send(E_JNI_FUNC_KAKAOME, null);
		Object[] a = answer(E_JNI_FUNC_KAKAOME);
		assertNull(a[1]);
		assertEquals(0, a[4]);
	}

	@Test
	public void friendListsWithQuotedUserIds() throws Exception {
		login(Activity.RESULT_OK);
		host.send(E_JNI_FUNC_KAKAOAPPFRIEND, null);
		Object[] app = answer(E_JNI_FUNC_KAKAOAPPFRIEND);
		// [4] is 1 for a friend list, and [1] holds the list as JSON.
		assertEquals(1, app[4]);
		JSONArray friends = new JSONArray((String) app[1]);
		assertEquals(2, friends.length());
		assertEquals("111", friends.getJSONObject(0).get("user_id"));
		assertEquals("222", friends.getJSONObject(1).get("user_id"));
		assertEquals("Cy", friends.getJSONObject(1).get("nickname"));

		host.send(E_JNI_FUNC_KAKAONORMALFRIEND, null);
		Object[] all = answer(E_JNI_FUNC_KAKAONORMALFRIEND);
		assertEquals(1, all[4]);
		assertEquals("333", new JSONArray((String) all[1]).getJSONObject(0).get("user_id"));
	}

	@Test
	public void messagesReachFriendsOnly() {
		login(Activity.RESULT_OK);
		// A message to an app friend, a link message to another friend and an invite to an app
		// friend each answer 0.
		host.send(E_JNI_FUNC_KAKAOMESSAGE, "{\"uid\":\"111\",\"msg\":\"Help me!\"}");
		assertEquals(0, answer(E_JNI_FUNC_KAKAOMESSAGE)[4]);
		host.send(E_JNI_FUNC_KAKAOLINKMESSAGE, "{\"uid\":\"333\",\"sender_nick\":\"Bob\",\"item_name\":\"Sword\",\"imageUrl\":\"http://localhost/i.png\"}");
		assertEquals(0, answer(E_JNI_FUNC_KAKAOLINKMESSAGE)[4]);
		host.send(E_JNI_FUNC_KAKAOINVITELINKMESSAGE, "222");
		assertEquals(0, answer(E_JNI_FUNC_KAKAOINVITELINKMESSAGE)[4]);

		host.send(E_JNI_FUNC_KAKAOINVITELINKMESSAGE, "999");
		// An invite to a user who is not a friend answers -500, with the reason in [1].
		Object[] refused = answer(E_JNI_FUNC_KAKAOINVITELINKMESSAGE);
		assertEquals(-500, refused[4]);
		assertEquals("receiver 999 is not a friend", refused[1]);
	}

	@Test
	public void logoutAndDropoutRemoveTokens() {
		login(Activity.RESULT_OK);
		host.send(E_JNI_FUNC_KAKAOLOGOUT, null);
		// Logout answers 0 and removes both tokens.
		assertEquals(0, answer(E_JNI_FUNC_KAKAOLOGOUT)[4]);
		assertNull(tokens().getString("access_token", null));
		assertNull(tokens().getString("refresh_token", null));

		login(Activity.RESULT_OK);
		host.send(E_JNI_FUNC_KAKAODROPOUT, null);
		assertEquals(0, answer(E_JNI_FUNC_KAKAODROPOUT)[4]);
		assertNull(tokens().getString("access_token", null));
		// Dropping out again, with no token left, answers -1.
		host.send(E_JNI_FUNC_KAKAODROPOUT, null);
		assertEquals(-1, answer(E_JNI_FUNC_KAKAODROPOUT)[4]);
	}

	@Test
	public void textGoesOnTheClipboard() {
		host.send(E_JNI_FUNC_KAKAO_SETTEXT_CLIPBOARD, "invite-code-42");
		// The text is the first item of the primary clip.
		assertEquals("invite-code-42", host.tk.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
	}
}
