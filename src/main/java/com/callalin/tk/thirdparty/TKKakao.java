/*
 * Connects the Cocos2d-x game view to the Kakao SDK. The game posts a request code, often with a
 * JSON or plain string, to mRequestHandler, which starts the matching Kakao call, and the response
 * handlers report back through mTKGLView.sendCCEvent under that same code. The Kakao client is one
 * static instance built by getKakao, which restores access and refresh tokens from a private
 * preferences file and saves them there; localUser also reads that file. Request methods copy the
 * static responseid into a final local before starting, so their callbacks answer the request that
 * started them. User and friend responses are rewritten as text so that the numeric user_id value
 * reaches the game as a quoted string.
 */
package com.callalin.tk.thirdparty;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.kakao.api.Kakao;
import com.kakao.api.KakaoResponseHandler;
import com.kakao.api.Logger;
import com.callalin.tk.Consts;

import java.util.HashMap;
import java.util.Iterator;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TKKakao
{
	// Activity
	Activity mTKActivity = null;

	/**
	 * Shared by all instances: built once by getKakao and then reused, so a second TKKakao works
	 * with the same tokens and token listener.
	 */
	private static Kakao kakao;
	private static final String TAG = "TKKakao";
	
	private KakaoResponseHandler loginResponseHandler;
	
	// Game View Handler
	public static Handler   mLoginHandler;
	public static Handler   mRequestHandler;

	private static Cocos2dxGLSurfaceView mTKGLView = null;
	/**
	 * Request code of the message now being dispatched. Each new message overwrites it, so the
	 * request methods copy it into a final local before their async work starts.
	 */
	private static int responseid = -1;
	/**
	 * Scratch text for the response being rewritten; static, and each success callback assigns it
	 * before reading it.
	 */
	private static String kkoresponse = null;
	/**
	 * Receiver id for the next sendLinkMessage call, set from the request data just before that
	 * call.
	 */
	private static String m_userid 	= null;
	private static String m_message = null;

	public TKKakao(Activity context, Cocos2dxGLSurfaceView glview)
	{
		this.mTKActivity = context;
		// Static, so events from callbacks started by earlier instances also go to the most
		// recently constructed view.
		mTKGLView = glview;
		kakao = getKakao(mTKActivity);
		// The same handler is given to kakao.login and to onActivityResult, so both login paths
		// end in these callbacks.
		loginResponseHandler = new KakaoResponseHandler(mTKActivity) {
			public void onStart() {
				super.onStart();
			}
			@Override
			public void onComplete(int httpStatus, int kakaoStatus, JSONObject result)
			{
				// After a successful login the profile is fetched, so the game gets token and
				// profile together under the login code.
				localUser(Consts.JNIFuncCode.intOf(Consts.JNIFuncCode.E_JNI_FUNC_KAKAOLOGIN));
			}
			
			@Override
			public void onError(int httpStatus, int kakaoStatus, JSONObject result)
			{
				// A failed login is reported directly with the SDK status as the integer, without
				// going through queueEvent.
				mTKGLView.sendCCEvent(Consts.JNIFuncCode.intOf(Consts.JNIFuncCode.E_JNI_FUNC_KAKAOLOGIN), null, null, null, kakaoStatus, 0, 0);				
			}
		};
		
		// new Handler() binds to the Looper of the thread running this constructor, so all
		// dispatched work below runs on that thread.
		mRequestHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				responseid = msg.what;
				// msg.what carries a Consts.JNIFuncCode value and msg.obj, where used, a String
				// payload. responseid is static and the next request overwrites it, so each request
				// keeps its own code for its callbacks (loginResponseHandler serves login alone).
				Consts.JNIFuncCode mFuncid = Consts.JNIFuncCode.valueOf(msg.what);
				// For enum constants compareTo returns 0 only for the same constant, so each
				// branch is an equality test on the request code.
				if(mFuncid.compareTo(Consts.JNIFuncCode.E_JNI_FUNC_KAKAOLOGIN) == 0)
				{
					// With saved tokens the login screen is skipped and the profile is fetched at
					// once; without them the SDK login runs and its result arrives in
					// loginResponseHandler.
					if (!kakao.hasTokens()) {
						kakao.login(mTKActivity, loginResponseHandler);
					}
					else 
					{ 
						localUser(responseid);
					}
				}
				else if(mFuncid.compareTo(Consts.JNIFuncCode.E_JNI_FUNC_KAKAODROPOUT) == 0)
					kakao_dropout((String)msg.obj);
				else if(mFuncid.compareTo(Consts.JNIFuncCode.E_JNI_FUNC_KAKAOAPPFRIEND) == 0)
					kakao_appfriend((String)msg.obj);
				else if(mFuncid.compareTo(Consts.JNIFuncCode.E_JNI_FUNC_KAKAONORMALFRIEND) == 0)
					kakao_normalfriend((String)msg.obj);
				else if(mFuncid.compareTo(Consts.JNIFuncCode.E_JNI_FUNC_KAKAOME) == 0)
					kakao_me((String)msg.obj);
				else if(mFuncid.compareTo(Consts.JNIFuncCode.E_JNI_FUNC_KAKAOMESSAGE) == 0)
					kakao_sendMessage((String)msg.obj);
				else if(mFuncid.compareTo(Consts.JNIFuncCode.E_JNI_FUNC_KAKAOLINKMESSAGE) == 0)
					kakao_sendLinkMessage((String)msg.obj);
				else if(mFuncid.compareTo(Consts.JNIFuncCode.E_JNI_FUNC_KAKAOINVITELINKMESSAGE) == 0)
					kakao_sendInviteLinkMessage((String)msg.obj);
				else if(mFuncid.compareTo(Consts.JNIFuncCode.E_JNI_FUNC_KAKAOLOGOUT) == 0)
					kakao_logout();
				else if(mFuncid.compareTo(Consts.JNIFuncCode.E_JNI_FUNC_KAKAO_SETTEXT_CLIPBOARD) == 0)
				{
					// Copies the string payload to the system clipboard; no event goes back to the
					// game for this code.
					ClipboardManager clipboardManager = (ClipboardManager) mTKActivity.getSystemService(Context.CLIPBOARD_SERVICE);
					clipboardManager.setText((String) msg.obj);
				}
			}		
		};
		
	}	

	/**
	 * Both friend requests share kakao_friend, which uses the static responseid to choose between
	 * the app friends list and the full friends list.
	 */
	private void kakao_normalfriend(String pData)
	{	
		kakao_friend();	
	}
	
	private void kakao_appfriend(String pData)
	{			
		kakao_friend();
	}

	private void kakao_me(String pData)
	{
		// localUser answers with the saved token and the rewritten profile under the current code.
		localUser(responseid);
	}

	private void kakao_sendMessage(String jsonData)
	{
		// Captured so the callbacks report this request's code even if another message changes the
		// static field first.
		final int responseid = TKKakao.responseid;
		HashMap<String, Object> linkMessageMetaInfo = new HashMap<String, Object>();
		// Brackets let a single JSON object parse as a one-element array; only element 0 is read,
		// because the loop stops when i reaches 1.
		String Json4parsing = "[" + jsonData + "]";
		try {

			String strTmp = null;
			JSONArray aryJSONStrings = new JSONArray(Json4parsing);
			for (int i = 0; i < aryJSONStrings.length(); ++i) 
			{	
				if(i > 0)	break;
				// getString throws JSONException when a key is missing, so data without uid or msg
				// lands in the catch and clears m_userid.
				m_userid = aryJSONStrings.getJSONObject(0).getString("uid");
				
				strTmp = aryJSONStrings.getJSONObject(0).getString("msg");
				if(strTmp != null) linkMessageMetaInfo.put("message", strTmp);
			}
		} catch (JSONException e2) {
			// The send still goes ahead after a parse failure, to no receiver, so that the
			// service's refusal answers the game and no earlier call's receiver gets it.
			Log.e("json", e2.toString());
			m_userid = null;
		}
		// The message text travels in the metadata map together with a fixed string argument; the
		// anonymous handler below turns the SDK's answer into a game event.
		kakao.sendLinkMessage(mTKActivity, new KakaoResponseHandler(mTKActivity) {
			@Override
			protected void onComplete(int httpStatus, int kakaoStatus,JSONObject result) 
			{					
				// Success sends a single space as the text and the SDK status as the integer.
				mTKGLView.sendCCEvent(responseid, " ", null, null, kakaoStatus, 0, 0);				
			}

			@Override
			protected void onError(int httpStatus, int kakaoStatus,JSONObject result) 
			{
				String message = " ";
				// The message text is taken from the result only for status -500; every other
				// error answers with a single space.
				if(kakaoStatus == -500)
				{
					String Json4parsing = "[" + result + "]";
					try {

						JSONArray aryJSONStrings = new JSONArray(Json4parsing);
						for (int i = 0; i < aryJSONStrings.length(); ++i) 
						{	
							// The result is wrapped as a one-element array, so this runs once; a
							// missing message key throws, and the space stays.
							message = aryJSONStrings.getJSONObject(i).getString("message");
						}
					} catch (JSONException e2) {
						Log.e("json", e2.toString());
					}				
				}
				
				mTKGLView.sendCCEvent(responseid, message, null, null, kakaoStatus, 0, 0);				
			}
		}, m_userid,"3634", linkMessageMetaInfo);
	}
	private void kakao_sendLinkMessage(String jsonData)
	{
		final int responseid = TKKakao.responseid;
		HashMap<String, Object> linkMessageMetaInfo = new HashMap<String, Object>();
		// Same one-element wrapping as kakao_sendMessage. Every field below is required: a missing
		// one throws, the fields after it are skipped and m_userid is cleared.
		String Json4parsing = "[" + jsonData + "]";
		try {

			String strTmp = null;
			JSONArray aryJSONStrings = new JSONArray(Json4parsing);
			for (int i = 0; i < aryJSONStrings.length(); ++i) 
			{	
				if(i > 0)	break;
				m_userid = aryJSONStrings.getJSONObject(0).getString("uid");
				
				strTmp = aryJSONStrings.getJSONObject(0).getString("sender_nick");
				if(strTmp != null) linkMessageMetaInfo.put("sender_nick", strTmp);
				
				strTmp = aryJSONStrings.getJSONObject(0).getString("item_name");
				if(strTmp != null) linkMessageMetaInfo.put("item_name", strTmp);
				
				strTmp = aryJSONStrings.getJSONObject(0).getString("imageUrl");
				if(strTmp != null)
				{
					// An image URL always brings fixed dimensions with it: 150 high and 200 wide.
					linkMessageMetaInfo.put("imageUrl", strTmp);
					linkMessageMetaInfo.put("imageHeight", 150);
					linkMessageMetaInfo.put("imageWidth", 200);					
				}
				
			}
		} catch (JSONException e2) {
			Log.e("json", e2.toString());
			m_userid = null;
		}
		kakao.sendLinkMessage(mTKActivity, new KakaoResponseHandler(mTKActivity) {
			@Override
			public void onComplete(int httpStatus, int kakaoStatus, JSONObject result) 
			{					
				mTKGLView.sendCCEvent(responseid, " ", null, null, kakaoStatus, 0, 0);				
			}

			@Override
			public void onError(int httpStatus, int kakaoStatus, JSONObject result) 
			{
				String message = " ";
				// Same -500 message extraction as in kakao_sendMessage.
				if(kakaoStatus == -500)
				{
					String Json4parsing = "[" + result + "]";
					try {

						JSONArray aryJSONStrings = new JSONArray(Json4parsing);
						for (int i = 0; i < aryJSONStrings.length(); ++i) 
						{	
							message = aryJSONStrings.getJSONObject(i).getString("message");
						}
					} catch (JSONException e2) {
						Log.e("json", e2.toString());
					}				
				}
				
				mTKGLView.sendCCEvent(responseid, message, null, null, kakaoStatus, 0, 0);				
			}
		}, m_userid,"479", linkMessageMetaInfo);
	}

	private void kakao_sendInviteLinkMessage(String uid)
	{
		final int responseid = TKKakao.responseid;
		// The argument is the receiver id itself, not JSON, and the call gets no metadata map.
		m_userid = uid;
		kakao.sendLinkMessage(mTKActivity, new KakaoResponseHandler(mTKActivity) {
			@Override
			protected void onComplete(int httpStatus, int kakaoStatus, JSONObject result) 
			{					
				mTKGLView.sendCCEvent(responseid, " ", null, null, kakaoStatus, 0, 0);				
			}

			@Override
			protected void onError(int httpStatus, int kakaoStatus, JSONObject result) 
			{
				
				String message = " ";
				if(kakaoStatus == -500)
				{
					String Json4parsing = "[" + result + "]";
					try {

						JSONArray aryJSONStrings = new JSONArray(Json4parsing);
						for (int i = 0; i < aryJSONStrings.length(); ++i) 
						{	
							message = aryJSONStrings.getJSONObject(i).getString("message");
						}
					} catch (JSONException e2) {
						Log.e("json", e2.toString());
					}				
				}
				
				mTKGLView.sendCCEvent(responseid, message, null, null, kakaoStatus, 0, 0);				
			}
		}, m_userid,"478", null);
	}
	
	private void kakao_logout()
	{
		final int responseid = TKKakao.responseid;
		// Logout reports 0 on success and -1 on failure, both queued onto the GL thread through
		// queueEvent.
		kakao.logout(new KakaoResponseHandler(mTKActivity) {
			@Override
			public void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
				mTKGLView.queueEvent(new Runnable() {

					@Override
					public void run() {
						mTKGLView.sendCCEvent(responseid, null, null, null, 0, 0, 0);
					}
				});				
			}
			@Override
			public void onError(int httpStatus, int kakaoStatus, JSONObject result) {
				mTKGLView.queueEvent(new Runnable() {

					@Override
					public void run() {
						mTKGLView.sendCCEvent(responseid, null, null, null, -1, 0, 0);
					}
				});				
			}
		});
	}
	
	private void kakao_dropout(String pData)
	{
		final int responseid = TKKakao.responseid;
		// On success the SDK status is passed straight through without queueing; a failure reports
		// -1 through queueEvent.
		kakao.unregister(new KakaoResponseHandler(mTKActivity) {
			@Override
			public void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
				mTKGLView.sendCCEvent(responseid, null, null, null, kakaoStatus, 0, 0);	
				
			}
			@Override
			public void onError(int httpStatus, int kakaoStatus, JSONObject result) {
				mTKGLView.queueEvent(new Runnable() {

					@Override
					public void run() {
						mTKGLView.sendCCEvent(responseid, null, null, null, -1, 0, 0);
					}
				});				
			}
		});
	}

	private void kakao_friend()
	{
		final int responseid = TKKakao.responseid;
				
		kakao.friends(new KakaoResponseHandler(mTKActivity) 
		{
			@Override
			public void onComplete(int httpStatus, int kakaoStatus, JSONObject result) 
			{
				// When the result holds neither list, only a log line is written and the game gets
				// no event for this request.
				if ((result.has("app_friends_info") == false) && (result.has("friends_info") == false))
				{
					Logger.getInstance().e(TAG, "friends info is null.");
				}
				else 
				{					
					// The captured code picks the list to read. Any code other than the two friend
					// codes sends nothing.
					Consts.JNIFuncCode mFuncid = Consts.JNIFuncCode.valueOf(responseid);
					try 
					{
						if(mFuncid.compareTo(Consts.JNIFuncCode.E_JNI_FUNC_KAKAOAPPFRIEND) == 0)
						{
							if(result.has("app_friends_info")) 
							{
								kkoresponse = result.getString("app_friends_info");					
								
								// 이곳부터 JSON String 처리							
							    JSONArray aryJSONStringsTmp = new JSONArray(kkoresponse);
								// Key names are stored with a leading quote, e.g. "\"user_id", so
								// they can be found in the raw text.
								String key[] = new String[50];		
								int countKey = 0;
								for (int i = 0; i < aryJSONStringsTmp.length(); i++) 
								{				
									try {									
										Iterator<String> iter = aryJSONStringsTmp.getJSONObject(i).keys();						
										while (iter.hasNext()) 
										{
											key[countKey++] = "\"" + iter.next();
										}

										// Stops after the second element (i = 1), so keys come
										// from at most the first two entries.
										if(i > 0)
											break;
									}
									catch (JSONException e) 
									{
										Log.e("json", e.toString());
										break;
									}
								}
								
								// Finds the key that first appears soonest after the first
								// "\"user_id". It must lie past user_id, come before the current
								// best and be found at all; Idx > 0 excludes -1.
								int user_id = kkoresponse.indexOf("\"user_id");
								int Idx = 0;
							    int selectedIndex = kkoresponse.length() - 1;
							    int selectedKeyIndex = 0;
							    for(int i=0;i<countKey;i++)
							    {
							    	Idx = kkoresponse.indexOf(key[i]);
									
									if((user_id < Idx)&&(Idx < selectedIndex)&&(Idx > 0))
									{
										selectedIndex = Idx;
										selectedKeyIndex = i;
									}
								}

							    // String.replace changes every occurrence, so each entry's user_id
							    // gets an opening quote; the next line closes it before the key
							    // chosen above.
							    kkoresponse = kkoresponse.replace("\"user_id\":", "\"user_id\":\"");
							    kkoresponse = kkoresponse.replace("," + key[selectedKeyIndex] + "\"", "\"," + key[selectedKeyIndex] + "\"");
								
								// 이곳까지 JSON String 처리		
								final String response = kkoresponse;
								mTKGLView.queueEvent(new Runnable() {
									public void run() {
										// Success sends status 1 with the rewritten list as text.
										// The missing-list and parse-failure paths send status 0
										// with no text.
										mTKGLView.sendCCEvent(responseid, response, null, null, 1, 0, 0);
									}
								});
								
							}						
							else
							{
								mTKGLView.queueEvent(new Runnable() {
									public void run() {
										mTKGLView.sendCCEvent(responseid, null, null, null, 0, 0, 0);
									}
								});
							}
							
						}
						else if(mFuncid.compareTo(Consts.JNIFuncCode.E_JNI_FUNC_KAKAONORMALFRIEND) == 0)
						{
							if(result.has("friends_info")) 
							{
								// Same text rewriting as the app friends branch, applied to
								// friends_info.
								kkoresponse = result.getString("friends_info");
								
								// 이곳부터 JSON String 처리							
							    JSONArray aryJSONStringsTmp = new JSONArray(kkoresponse);
								String key[] = new String[50];		
								int countKey = 0;
								for (int i = 0; i < aryJSONStringsTmp.length(); i++) 
								{				
									try {									
										Iterator<String> iter = aryJSONStringsTmp.getJSONObject(i).keys();						
										while (iter.hasNext()) 
										{
											key[countKey++] = "\"" + iter.next();
										}

										if(i > 0)
											break;
									}
									catch (JSONException e) 
									{
										Log.e("json", e.toString());
										break;
									}
								}
								
								int user_id = kkoresponse.indexOf("\"user_id");
								int Idx = 0;
							    int selectedIndex = kkoresponse.length() - 1;
							    int selectedKeyIndex = 0;
							    for(int i=0;i<countKey;i++)
							    {
							    	Idx = kkoresponse.indexOf(key[i]);
									
									if((user_id < Idx)&&(Idx < selectedIndex)&&(Idx > 0))
									{
										selectedIndex = Idx;
										selectedKeyIndex = i;
									}
								}

							    kkoresponse = kkoresponse.replace("\"user_id\":", "\"user_id\":\"");
							    kkoresponse = kkoresponse.replace("," + key[selectedKeyIndex] + "\"", "\"," + key[selectedKeyIndex] + "\"");
								
								// 이곳까지 JSON String 처리								
								final String response = kkoresponse;
								mTKGLView.queueEvent(new Runnable() {
									public void run() {
										mTKGLView.sendCCEvent(responseid, response, null, null, 1, 0, 0);
									}
								});
								
							}						
							else
							{
								mTKGLView.queueEvent(new Runnable() {
									public void run() {
										mTKGLView.sendCCEvent(responseid, null, null, null, 0, 0, 0);
									}
								});
							}
						}
						
					}
					catch (JSONException e) 
					{
						// A parse failure in either branch answers status 0 with no data.
						e.printStackTrace();
						mTKGLView.queueEvent(new Runnable() {
							public void run() {
								mTKGLView.sendCCEvent(responseid, null, null, null, 0, 0, 0);
							}
						});
					}
				}
			}

			@Override
			public void onError(int httpStatus, int kakaoStatus, JSONObject result) 
			{
				// SDK errors answer like a missing list: status 0 and no data.
				mTKGLView.queueEvent(new Runnable() {
					public void run() {
						mTKGLView.sendCCEvent(responseid, null, null, null, 0, 0, 0);
					}
				});

			}
		});
		
	}

	/**
	 * Fetches the signed-in user's profile. The answer goes out under the given code with the
	 * saved access token as the first string and the rewritten profile as the second.
	 */
	private void localUser(final int responseid)
	{
		KakaoResponseHandler localUserHandler = new KakaoResponseHandler(mTKActivity) {
			@Override
			public void onError(int httpStatus, int kakaoStatus, JSONObject result) {
				// Status -400 is reported to the game as 0 with no data. Any other error shows a
				// dialog whose only button calls localUser again; dismissing it answers as -400 does.
				if (kakaoStatus == -400) {
					mTKGLView.queueEvent(new Runnable() {

						@Override
						public void run() {
							mTKGLView.sendCCEvent(responseid, null, null, null, 0, 0, 0);
						}
					});
				}
				else {
					String message = "내 정보를 불러오지 못했습니다.<br/>다시 시도하시겠습니까?";
					new AlertDialog.Builder(mTKActivity).setMessage(Html.fromHtml(message)).setPositiveButton("네",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The retry keeps the original code, so a later success
									// answers the request that first asked.
									localUser(responseid);
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									mTKGLView.queueEvent(new Runnable() {

										@Override
										public void run() {
											mTKGLView.sendCCEvent(responseid, null, null, null, 0, 0, 0);
										}
									});
								}
							}).create().show();

				}
			}

			@Override
			public void onComplete(int httpStatus, int kakaoStatus, final JSONObject result) {
				// The whole result object is serialised and then wrapped in brackets, giving a
				// one-element array for collecting keys.
				kkoresponse = result.toString();

				String Json4parsing = "[" + kkoresponse + "]";
				JSONArray aryJSONStringsTmp = null;
				try 
				{
					aryJSONStringsTmp = new JSONArray(Json4parsing);

				}
				catch (JSONException e) 
				{
					e.printStackTrace();
					// If the result text cannot be parsed, the method returns without telling the
					// game.
					return;
				}
				
				String key[] = new String[50];			
				int countKey = 0;
				for (int i = 0; i < aryJSONStringsTmp.length(); i++) 
				{				
					try {									
						Iterator<String> iter = aryJSONStringsTmp.getJSONObject(i).keys();						
						while (iter.hasNext()) 
						{
							key[countKey++] = "\"" + iter.next();
						}

						if(i > 0)
							break;
					}
					catch (JSONException e) 
					{
						Log.e("json", e.toString());
						break;
					}
				}
				
				// Example: {"user_id":123,"nickname":"a"} gives keys "\"user_id" and "\"nickname".
				// user_id is found at 1 and nickname at 15, so nickname is chosen, and the two
				// replaces give {"user_id":"123","nickname":"a"}.
				int user_id = kkoresponse.indexOf("\"user_id");
				int Idx = 0;
			    int selectedIndex = kkoresponse.length() - 1;
			    int selectedKeyIndex = 0;
			    for(int i=0;i<countKey;i++)
			    {
			    	Idx = kkoresponse.indexOf(key[i]);
					
					if((user_id < Idx)&&(Idx < selectedIndex)&&(Idx > 0))
					{
						selectedIndex = Idx;
						selectedKeyIndex = i;
					}
				}

			    kkoresponse = kkoresponse.replace("\"user_id\":", "\"user_id\":\"");
			    
			    kkoresponse = kkoresponse.replace("," + key[selectedKeyIndex] + "\"", "\"," + key[selectedKeyIndex] + "\"");
			    
				final String response = kkoresponse;
				mTKGLView.queueEvent(new Runnable() {
					public void run() {
						// The token comes from the preferences file that getKakao's listener
						// writes. When no token is saved, the request code is posted to
						// mRequestHandler and dispatched again instead of being answered.
						String token = mTKActivity.getSharedPreferences("com.callalin.tk.kakao.auth.pref.key", Context.MODE_PRIVATE).getString("access_token", null);			
						if(token == null)
						{
							mRequestHandler.sendEmptyMessage(responseid);
						}
						else
						{
							mTKGLView.sendCCEvent(responseid, token, response, null, 0, 0, 0);
						}
					}
				});
			}
		};
		
		kakao.localUser(localUserHandler);
	}
	

	/**
	 * Returns the shared client. On first use it is built from the client id, secret and redirect
	 * URI in Consts, and the tokens saved in an earlier run are loaded into it.
	 */
	public static Kakao getKakao(Context context) {
		if (kakao != null) {
			return kakao;
		}
		try {
			kakao = new Kakao(context, Consts.CLIENT_ID, Consts.CLIENT_SECRET, Consts.CLIENT_REDIRECT_URI);
		} catch (Exception e) {
			e.printStackTrace();
		}

		kakao.setLogLevel(Kakao.LogLevel.Release);
		final SharedPreferences pref = context.getSharedPreferences("com.callalin.tk.kakao.auth.pref.key", Context.MODE_PRIVATE);
		Kakao.KakaoTokenListener tokenListener = new Kakao.KakaoTokenListener() {
			@Override
			public void onSetTokens(String accessToken, String refreshToken) {
				// Both tokens must be non-empty to be saved; any other update removes both, so
				// this listener never leaves one stored without the other.
				if (!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(refreshToken) ) {
					pref.edit()
					.putString("access_token", accessToken)
					.putString("refresh_token", refreshToken)
					.commit();
				} else {
					pref.edit().remove("access_token").remove("refresh_token").commit();
				}
			}
		};

		kakao.setTokenListener(tokenListener);
		String accessToken = pref.getString("access_token", null);
		String refreshToken = pref.getString("refresh_token", null);
		// Loads the saved pair into the client; both are null when nothing was saved.
		kakao.setTokens(accessToken, refreshToken);

		return kakao;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes activity results to the SDK with loginResponseHandler, the same handler
		// kakao.login receives.
		kakao.onActivityResult(requestCode, resultCode, data, mTKActivity, loginResponseHandler);
	}
}
