/*
 * Stand-in for the Kakao sign-in and social service, which is not part of this project and
 * can't be reached from here. It keeps one signed-in account whose profile and friend lists the
 * host gives with setAccount, issues tokens when the login screen ends with RESULT_OK, and
 * answers each call at once with the statuses the service uses: 0 for success, -400 without
 * tokens, -500 (with a "message") for a message to someone who is not a friend.
 */
package com.kakao.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Kakao {

	public enum LogLevel { Debug, Release }

	public interface KakaoTokenListener {
		void onSetTokens(String accessToken, String refreshToken);
	}

	/** The Kakao login screen, started for result with LOGIN_REQUEST_CODE. */
	public static final String ACTION_LOGIN = "com.kakao.api.action.LOGIN";
	public static final int LOGIN_REQUEST_CODE = 0x4B4B;

	private static JSONObject sProfile = new JSONObject();
	private static JSONArray sAppFriends = new JSONArray();
	private static JSONArray sFriends = new JSONArray();

	private KakaoTokenListener tokenListener;
	private String accessToken;
	private String refreshToken;

	public Kakao(Context context, String clientId, String clientSecret, String redirectUri) {
	}

	/** The host's data of the signed-in account. */
	public static void setAccount(JSONObject profile, JSONArray appFriends, JSONArray friends) {
		sProfile = profile;
		sAppFriends = appFriends;
		sFriends = friends;
	}

	public void setLogLevel(LogLevel level) {
	}

	public void setTokenListener(KakaoTokenListener listener) {
		tokenListener = listener;
	}

	public void setTokens(String accessToken, String refreshToken) {
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
	}

	public boolean hasTokens() {
		return accessToken != null && refreshToken != null;
	}

	private void issueTokens(String access, String refresh) {
		setTokens(access, refresh);
		if (tokenListener != null)
			tokenListener.onSetTokens(access, refresh);
	}

	public void login(Activity activity, KakaoResponseHandler handler) {
		handler.onStart();
		activity.startActivityForResult(new Intent(ACTION_LOGIN), LOGIN_REQUEST_CODE);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data, Activity activity, KakaoResponseHandler handler) {
		if (requestCode != LOGIN_REQUEST_CODE)
			return;
		if (resultCode == Activity.RESULT_OK) {
			issueTokens(UUID.randomUUID().toString(), UUID.randomUUID().toString());
			handler.onComplete(200, 0, new JSONObject());
		} else {
			handler.onError(401, -400, error("login cancelled"));
		}
	}

	private boolean signedOut(KakaoResponseHandler handler) {
		if (hasTokens())
			return false;
		handler.onError(401, -400, error("no tokens"));
		return true;
	}

	public void localUser(KakaoResponseHandler handler) {
		if (signedOut(handler))
			return;
		try {
			handler.onComplete(200, 0, new JSONObject(sProfile.toString()));
		} catch (JSONException e) {
			handler.onError(500, -500, error(e.toString()));
		}
	}

	public void friends(KakaoResponseHandler handler) {
		if (signedOut(handler))
			return;
		try {
			JSONObject result = new JSONObject();
			result.put("app_friends_info", sAppFriends);
			result.put("friends_info", sFriends);
			handler.onComplete(200, 0, result);
		} catch (JSONException e) {
			handler.onError(500, -500, error(e.toString()));
		}
	}

	public void sendLinkMessage(Activity activity, KakaoResponseHandler handler, String receiverId, String templateId, Map<String, Object> metaInfo) {
		if (signedOut(handler))
			return;
		if (isFriend(sAppFriends, receiverId) || isFriend(sFriends, receiverId))
			handler.onComplete(200, 0, new JSONObject());
		else
			handler.onError(400, -500, error("receiver " + receiverId + " is not a friend"));
	}

	private static boolean isFriend(JSONArray friends, String userId) {
		for (int i = 0; i < friends.length(); i++) {
			JSONObject friend = friends.optJSONObject(i);
			if (friend != null && friend.optString("user_id").equals(userId))
				return true;
		}
		return false;
	}

	public void logout(KakaoResponseHandler handler) {
		issueTokens(null, null);
		handler.onComplete(200, 0, new JSONObject());
	}

	public void unregister(KakaoResponseHandler handler) {
		if (signedOut(handler))
			return;
		issueTokens(null, null);
		setAccount(new JSONObject(), new JSONArray(), new JSONArray());
		handler.onComplete(200, 0, new JSONObject());
	}

	private static JSONObject error(String message) {
		JSONObject result = new JSONObject();
		try {
			result.put("message", message);
		} catch (JSONException e) {
			// a plain string value can't fail
		}
		return result;
	}
}
