/*
 * Hosts the native cocos2d game and carries out the Android-side work it asks for. sendJavaEvent
 * turns each request code into a Message and posts it to a handler built in onCreate, or to one of
 * the helper objects' static request handlers. Those handlers run on the main thread and show the
 * store, browser, clipboard, web views, alarms, push settings, toasts and a video. Results go back
 * to native code through mGLView.queueEvent and sendCCEvent, so they run on the GL thread.
 * Handlers are null until onCreate runs, and lifecycle callbacks keep m_bRunning, which
 * isRunningProcess reports, in step with resume and pause.
 */
package com.callalin.tk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.callalin.tk.thirdparty.AlarmReceiver;
import com.callalin.tk.thirdparty.GoogleInApp;
import com.callalin.tk.thirdparty.TKAdjust;
import com.callalin.tk.thirdparty.TKGcm;
import com.callalin.tk.thirdparty.TKKakao;
import com.callalin.tk.thirdparty.TKVungle;
import com.callalin.tk.util.AdvertisingId;
import com.callalin.tk.util.HackAppDetector;

import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Activity whose static fields are shared by the dispatcher, the handlers and the broadcast
 * receivers, so only one live instance is expected at a time.
 */
public class TK extends Cocos2dxActivity {
	
    private static final String TAG = "TK";

	/**
	 * Set in onCreate and used by the web view and video handlers as the Context and as the parent
	 * for the overlay layouts they add.
	 */
	public static Activity actInstance;
	/**
	 * The game's GL surface; every reply to native code is queued on it so sendCCEvent runs on the
	 * GL thread rather than the main thread.
	 */
	private static Cocos2dxGLSurfaceView mGLView = null;
	
	static TKGcm glgcm = null;
	/**
	 * Latest push payload and owner, stored statically and read later by a queued runnable, so it
	 * sends whatever these fields hold when it actually runs.
	 */
	static String gcmdata;
	static String gcmOwnerdata;
	
	static {
		// Loads the native game library when the class is initialised, before any native callback
		// can be made.
		System.loadLibrary("cocos2dcpp");
	}
	
	/**
	 * All of these stay null until onCreate assigns them, so sendJavaEvent must not be reached
	 * before onCreate has run.
	 */
	private static Handler mGoMarketHandler = null;
	private static Handler mGoUrlHandler = null;
    private static Handler mClipBoardHandler = null;
    private static Handler mGoWebViewHandler = null;
    private static Handler mXYWebViewHandler = null;
    private static Handler mAlarmHandler = null;
    private static Handler mPushSettingHandler = null;
    private static Handler mPushPopupHandler = null;
    private static Handler mOnHackDetected = null;
	private static Handler mShowToastHandler = null;
	private static Handler mAppCloseHandler = null;
	private static Handler mVideoHandler = null;
    /**
     * Message code of the last web view request; onActivityResult with request code 1 sends it
     * back to native code, and -1 means none has been made yet.
     */
    private static int responseid = -1;
    /**
     * Defaults of 1 match the defaults used when reading these values from SharedPreferences.
     */
    private static int pushOn = 1;
    private static int pushSoundOn = 1;

	// web
	private WebView m_webView = null;
	/**
	 * Full-screen container for the positioned web view, created on the first WEBVIEW_SHOW and
	 * kept for the life of the activity.
	 */
	private LinearLayout m_webLayout;

    public static AdvertisingId mAdvertisingId;

	// Local Notification
	static boolean m_bRunning;
	
	// GoogleInApp
	public static GoogleInApp mGoogleInApp;
	
	// Vungle
	public static TKVungle mTKVungle;
	
	// Kakao
	public static TKKakao mTKKakao;
	
	// Adjust
	public static TKAdjust mTKAdjust;
	
	/**
	 * Dispatches a request by code: msg.obj carries stringArg1, arg1 and arg2 are passed through,
	 * and stringArg2 is used only as the in-app public key. A code that matches no branch builds a
	 * message but posts it nowhere.
	 */
	private static void sendJavaEvent(String stringArg1, String stringArg2, int what, int arg1, int arg2) {
		Consts.JNIFuncCode code = Consts.JNIFuncCode.valueOf(what);
		Message msg = Message.obtain();
		// msg.what holds the enum ordinal, not the raw int. The alarm branch later overwrites it
		// with 0 or 1, which the alarm handler reads as its set or cancel switch.
		msg.what = code.ordinal();
		msg.obj = stringArg1;
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		
    	if(code.compareTo(Consts.JNIFuncCode.E_JNI_FUNC_STARTINAPP) == 0) {
    		// The public key is set before posting, so the in-app handler already has it when the
    		// message is processed.
    		mGoogleInApp.setPublicKey(stringArg2);
    		GoogleInApp.mRequestHandler.sendMessage(msg);
    	}
    	else if(code.compareTo(Consts.JNIFuncCode.E_JNI_FUNC_CONSUMINGITINAPP) == 0) {
    		mGoogleInApp.setPublicKey(stringArg2);
    		GoogleInApp.mRequestRetryHandler.sendMessage(msg);
    	}
    	else if(code.compareTo(Consts.JNIFuncCode.E_JNI_FUNC_CHECKERRORITEMINAPP) == 0) {
    		mGoogleInApp.setPublicKey(stringArg2);
    		GoogleInApp.mRequestCheckErrorHandler.sendMessage(msg);
    	}
    	else if(code.compareTo(Consts.JNIFuncCode.E_JNI_FUNC_STARTMARKET) == 0) {
    		mGoMarketHandler.sendMessage(msg);
    	}
    	else if(code.compareTo(Consts.JNIFuncCode.E_JNI_FUNC_STARTBROWSER) == 0) {
			mGoUrlHandler.sendMessage(msg);
    	}
    	else if(code.compareTo(Consts.JNIFuncCode.E_JNI_FUNC_NEXONGAMECENTER) == 0) {
    		// Appends device query parameters to the given URL. For example, release 10 with SDK
    		// 29 adds "&p4=Android+OS+10+API-29" after the model. Because '&' is added directly,
    		// stringArg1 must already contain a query string.
    		StringBuilder sb = new StringBuilder();
    		sb.append(stringArg1);
    		sb.append("&p3=");
    		sb.append(Build.MODEL);
    		sb.append("&p4=Android+OS+"); 
    		sb.append(Build.VERSION.RELEASE); 
    		sb.append("+API-"); 
    		sb.append(Build.VERSION.SDK_INT);
    		msg.obj = sb.toString();
			mGoUrlHandler.sendMessage(msg);
    	}
    	else if(code.compareTo(Consts.JNIFuncCode.E_JNI_FUNC_SET_GCM_PUSH_NOTI_SOUND_ONOFF) == 0 || code.compareTo(Consts.JNIFuncCode.E_JNI_FUNC_GET_GCM_PUSH_NOTI_SOUND_ENABLE) == 0) {
			mPushSettingHandler.sendMessage(msg);
    	}		
    	else if (code.compareTo(Consts.JNIFuncCode.E_JNI_FUNC_SET_ALARM) == 0) {
    	    //arg1 = RequestId, arg2 == delay_sec
			msg.what = 0;
			// Converts seconds to milliseconds for the alarm handler: 60 becomes 60000. Delays
			// above 2147483 seconds overflow the int.
			msg.arg2 = arg2 * 1000;
			mAlarmHandler.sendMessage(msg);
	    }    	
    	else if (code.compareTo(Consts.JNIFuncCode.E_JNI_FUNC_CANCEL_ALARM) == 0) {
			// what 1 selects cancel; arg1 still carries the request id that identifies the alarm.
			msg.what = 1;
			mAlarmHandler.sendMessage(msg);
    	}
    	else if (code.compareTo(Consts.JNIFuncCode.E_JNI_FUNC_KAKAOLOGIN) == 0 ||
    			code.compareTo(Consts.JNIFuncCode.E_JNI_FUNC_KAKAODROPOUT) == 0 ||
    			code.compareTo(Consts.JNIFuncCode.E_JNI_FUNC_KAKAOAPPFRIEND) == 0 ||
    			code.compareTo(Consts.JNIFuncCode.E_JNI_FUNC_KAKAONORMALFRIEND) == 0 ||
    			code.compareTo(Consts.JNIFuncCode.E_JNI_FUNC_KAKAOME) == 0 ||
    			code.compareTo(Consts.JNIFuncCode.E_JNI_FUNC_KAKAOINVITELINKMESSAGE) == 0 ||
    			code.compareTo(Consts.JNIFuncCode.E_JNI_FUNC_KAKAOLINKMESSAGE) == 0 ||
    			code.compareTo(Consts.JNIFuncCode.E_JNI_FUNC_KAKAOMESSAGE) == 0 ||
    			code.compareTo(Consts.JNIFuncCode.E_JNI_FUNC_KAKAOLOGOUT) == 0 ||
    			code.compareTo(Consts.JNIFuncCode.E_JNI_FUNC_KAKAO_SETTEXT_CLIPBOARD) == 0) {
    		TKKakao.mRequestHandler.sendMessage(msg);
    	}
    	else if (code.compareTo(Consts.JNIFuncCode.E_JNI_FUNC_KAKAOBI) == 0) {
    		// Message contents are dropped; the video handler only needs to start playback.
    		// Completion is reported back under this same KAKAOBI code.
    		mVideoHandler.sendEmptyMessage(1);
    	}
    	else if (code.compareTo(Consts.JNIFuncCode.E_JNI_FUNC_WEBVIEW_SHOW) == 0 ||
    			code.compareTo(Consts.JNIFuncCode.E_JNI_FUNC_WEBVIEW_UPDATEURL) == 0 || 
    			code.compareTo(Consts.JNIFuncCode.E_JNI_FUNC_WEBVIEW_REMOVE) == 0) {
    		mXYWebViewHandler.sendMessage(msg);
    	}
    	else if (code.compareTo(Consts.JNIFuncCode.E_JNI_FUNC_GOWEBVIEW) == 0) {
    		mGoWebViewHandler.sendMessage(msg);
    	}
    	else if (code.compareTo(Consts.JNIFuncCode.E_JNI_FUNC_TOCLIPBOARD) == 0) {
    		mClipBoardHandler.sendMessage(msg);
		}
    	else if (code.compareTo(Consts.JNIFuncCode.E_JNI_FUNC_SHOW_TOAST) == 0) {
    		mShowToastHandler.sendMessage(msg);
		}
    	else if (code.compareTo(Consts.JNIFuncCode.E_JNI_FUNC_FINISH_APP) == 0) {
			// Finishes the activity after a 500 ms delay rather than immediately.
			mAppCloseHandler.sendEmptyMessageDelayed(0, 500);
		}
		else if (code.compareTo(Consts.JNIFuncCode.E_JNI_FUNC_GET_GCM_TOKEN) == 0) {
    		TKGcm.mRequestHandler.sendMessage(msg);
		}
		else if (code.compareTo(Consts.JNIFuncCode.E_JNI_FUNC_VUNGLE_PLAY) == 0) {
			TKVungle.mRequestHandler.sendMessage(msg);
		}
		else if (code.compareTo(Consts.JNIFuncCode.E_JNI_FUNC_ADJUST_TRACKEVENT) == 0) {
			// Adjust calls run directly on the calling thread, without going through a handler.
			mTKAdjust.trackEvent(stringArg1);
		}
		else if (code.compareTo(Consts.JNIFuncCode.E_JNI_FUNC_ADJUST_TRACKREVENUEEVENT) == 0) {
			mTKAdjust.trackRevenueEvent(stringArg1, arg1);
		}
	}
    
    /**
     * Returns m_bRunning only when a foreground process has exactly the given name; a background
     * process or no match gives false.
     */
    public static boolean isRunningProcess(Context context, String packageName) {
        ActivityManager actMng = (ActivityManager) context.getSystemService( Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = actMng.getRunningAppProcesses();

        for(ActivityManager.RunningAppProcessInfo rap : list) {
            if (rap.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                if (rap.processName.equals(packageName)) {
                    return m_bRunning;
                }
            }
        }
        return false;
    }
    
    /**
     * Handles push display broadcasts: extra "what" values 2, 3 and 4 forward the message and
     * owner to native code, and any other value is ignored.
     */
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
    	
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent
            int messageType = intent.getExtras().getInt("what");
            
            switch (messageType) {
			case 2:
			case 3:
			case 4:
				gcmdata = intent.getExtras().getString("message");
				gcmOwnerdata = intent.getExtras().getString("owner");
				// Maps the broadcast type to a mode starting at 0, e.g. what 3 gives mode 1.
				final int mode = messageType - 2;
				// Inside the runnable, native code receives the push data before the popup event.
				// The popup handler re-queues SHOWPOPUP, so it arrives on the GL thread after
				// SET_GCM_PUSH.
				mGLView.queueEvent(new Runnable() {
					@Override
					public void run() {
				          mGLView.sendCCEvent(Consts.JNIFuncCode.intOf(Consts.JNIFuncCode.E_JNI_FUNC_SET_GCM_PUSH), gcmdata, gcmOwnerdata, null, mode, 0, 0);
				          mPushPopupHandler.sendEmptyMessage(0);
					}
				});
				break;
			default:
				break;
			}
        }
    };

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Keeps the display on while the game activity is in front.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
        actInstance = this;
        
        // Assigned before the helpers and handlers are created, because they all use mGLView to
        // reply to native code.
        mGLView = getGLSurfaceView();

        // Makes the hardware volume keys adjust the music stream the game plays on.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Google Message
        glgcm = new TKGcm(this, mGLView);

        // Kakao Init
        mTKKakao = new TKKakao(this, mGLView);
        
        // GoogleInApp
        mGoogleInApp = new GoogleInApp(this, mGLView);
        
        // Vungle
        mTKVungle = new TKVungle(this, mGLView);
        
        // Adjust        
        mTKAdjust = new TKAdjust(this);
        
        // Google Message
        registerReceiver(mHandleMessageReceiver, new IntentFilter("com.callalin.tk.DISPLAY_MESSAGE"), "com.callalin.tk.permission.DISPLAY_MESSAGE", null);
        
		// Opens this package's store page; an arg1 of 0 also finishes the activity, so the game
		// closes behind the store.
		mGoMarketHandler = new Handler() {
			public void handleMessage(Message msg) {
				Intent intent = new Intent(
						"android.intent.action.VIEW",
						Uri.parse("market://details?id=" + "com.callalin.tk"));
				intent.addCategory("android.intent.category.DEFAULT");
				TK.this.startActivity(intent);	
				if( msg.arg1 == 0 )
					finish();
			}
		};
		mGoUrlHandler = new Handler() {
			public void handleMessage(Message msg) {
				// msg.obj must be a URI string that some installed app can VIEW; otherwise
				// startActivity throws.
				Intent intent = new Intent("android.intent.action.VIEW", Uri.parse((String) msg.obj));
				intent.addCategory("android.intent.category.DEFAULT");
				TK.this.startActivity(intent);
			}
		};
		mClipBoardHandler = new Handler() {
			public void handleMessage(Message msg) {
				// Uses the android.text ClipboardManager, whose setText takes plain text, then
				// echoes the copied text in a toast.
				ClipboardManager clipboardManager = (ClipboardManager) TK.this.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboardManager.setText((String) msg.obj);
				Toast.makeText(TK.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
			}
		};
		mGoWebViewHandler = new Handler() {
			public void handleMessage(Message msg) {
				// Records the request code; the TKWebView activity is started with request code 1,
				// and onActivityResult sends this code back when it returns.
				responseid = msg.what;
				Intent intent = new Intent();
				intent.setClass(TK.this, TKWebView.class);
				intent.setData(Uri.parse((String) msg.obj));
				TK.this.startActivityForResult(intent, 1);
			}
		};
		mXYWebViewHandler = new Handler() {
			public void handleMessage(Message msg) {
				// Overwrites the same responseid the full-screen web view uses, so
				// onActivityResult reports whichever request set it last.
				responseid = msg.what;
				Consts.JNIFuncCode code = Consts.JNIFuncCode.valueOf(msg.what);

		    	if(code.compareTo(Consts.JNIFuncCode.E_JNI_FUNC_WEBVIEW_SHOW) == 0) {
					//addView, once
					if (m_webLayout == null) {
						m_webLayout =  new LinearLayout(actInstance);
						actInstance.addContentView(m_webLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
					}
		    		
					// very simple json
					String paramJson = (String)msg.obj;
					// Wraps the single JSON object in brackets so it parses as an array, e.g.
					// {"x":10,"y":20,"width":300,"height":200,"url":"..."} becomes a one-element
					// array.
					String Json = "[" + paramJson + "]";

			        try {
			        	 JSONArray aryJSONStrings = new JSONArray(Json);
			        	 // The i <= 0 bound limits this to the first element: extra objects are
			        	 // ignored, and an empty array creates no view.
			        	 for (int i = 0; i < aryJSONStrings.length() && i <= 0; i++) {
							 // addView, in place of the web view that an earlier show left
							 if (m_webView != null) {
								 // Removes and destroys the previous web view so only one overlay
								 // exists at a time.
								 m_webLayout.removeView(m_webView);
								 m_webView.destroy();
							 }
			        		 m_webView = new WebView(actInstance);
			        		 m_webLayout.addView(m_webView);

			        		 // The cast holds because the view was just added to a LinearLayout.
			        		 // The margins then position it with x and y as pixel offsets from the
			        		 // top-left of the layout.
			        		 LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams)m_webView.getLayoutParams();
							 linearParams.leftMargin = aryJSONStrings.getJSONObject(i).getInt("x"); //控制左邊界
							 linearParams.topMargin = aryJSONStrings.getJSONObject(i).getInt("y"); //控制上邊界
							 linearParams.width = aryJSONStrings.getJSONObject(i).getInt("width"); //控制寬度
							 linearParams.height = aryJSONStrings.getJSONObject(i).getInt("height"); //控制高度
							 m_webView.setLayoutParams(linearParams);  //使自定義的佈局參數生效
							    
			        		 // A transparent background lets the game show through areas the page
			        		 // leaves unpainted.
			        		 m_webView.setBackgroundColor(Color.TRANSPARENT);
			        		 m_webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			        		 m_webView.getSettings().setAppCacheEnabled(false);
			        		 m_webView.getSettings().setJavaScriptEnabled(true);
			        		 
			        		 m_webView.setWebViewClient(new WebViewClient() {
                                 //對 WebView 裡面的 Url 進行處理，不用外部瀏覽器開啟
                                 @Override
                                 public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                     return false;
                                 }
			        		 });
			        		 
			        		 // load URL
			        		 m_webView.loadUrl(aryJSONStrings.getJSONObject(i).getString("url"));
			        	 }
			        } catch (JSONException e1) {
			        	e1.printStackTrace();
			        }
		    	}
		    	else if(code.compareTo(Consts.JNIFuncCode.E_JNI_FUNC_WEBVIEW_UPDATEURL) == 0) {
		    		// Only valid after a SHOW; with m_webView null this throws.
		    		m_webView.loadUrl((String) msg.obj);
		    	}
		    	else if(code.compareTo(Consts.JNIFuncCode.E_JNI_FUNC_WEBVIEW_REMOVE) == 0) {
		    		// Also needs a prior SHOW. Setting m_webView to null stops onKeyDown from
		    		// routing keys to the overlay and stops the next SHOW from destroying it
		    		// again.
		    		m_webLayout.removeView(m_webView);
		    		m_webView.destroy();
		    		m_webView = null;
					// for focus return to TK
					mGLView.requestFocus();
		    	}
			}
		};

		// what 0 schedules a broadcast to AlarmReceiver carrying the message; any other value
		// cancels. Both build the PendingIntent from the same component and request code arg1, so
		// a cancel matches the alarm set with that id.
		mAlarmHandler = new Handler() {
			public void handleMessage(Message msg) {
				
				if (msg.what == 0) {
	
					AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
					Intent intent = new Intent(TK.this, AlarmReceiver.class);
					intent.putExtra("message", (String) msg.obj);
					PendingIntent sender = PendingIntent.getBroadcast(TK.this, msg.arg1, intent, 0);
					// RTC uses wall-clock time and does not wake the device; the alarm is
					// delivered once the device is awake.
					am.set(AlarmManager.RTC, System.currentTimeMillis() + msg.arg2, sender);
	
				} else {
					AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
					Intent intent = new Intent(TK.this, AlarmReceiver.class);
					PendingIntent sender = PendingIntent.getBroadcast(TK.this, msg.arg1, intent, 0);
					am.cancel(sender);
				}
			}
		};
		
		mPushSettingHandler = new Handler() {
			public void handleMessage(final Message msg) {
				// this request's own code for its queued answer, which a next request can't change
				final int responseid = msg.what;
				Consts.JNIFuncCode code = Consts.JNIFuncCode.valueOf(msg.what);
				// SET stores the two flags and echoes them back. GET only reads them. Both reply
				// with the request's own code, the push flag and the sound flag.
				if (code.compareTo(Consts.JNIFuncCode.E_JNI_FUNC_SET_GCM_PUSH_NOTI_SOUND_ONOFF) == 0) {
					// save on off to Sharedpreference
					SharedPreferences prefs = getSharedPreferences("TKPushOnOffSoundOnOff", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("pushOn", msg.arg1);
					editor.putInt("pushSoundOn", msg.arg2);
					// commit writes synchronously, so the reads below return the values just
					// stored (arg1 and arg2).
					editor.commit();
					pushOn = prefs.getInt("pushOn", 1);
					pushSoundOn = prefs.getInt("pushSoundOn", 1);
					mGLView.queueEvent(new Runnable() {
						@Override
						public void run() {
					          mGLView.sendCCEvent(responseid, null, null, null, pushOn, pushSoundOn, 0);
						}
					});
				} else if (code.compareTo(Consts.JNIFuncCode.E_JNI_FUNC_GET_GCM_PUSH_NOTI_SOUND_ENABLE) == 0) {
					// load on off from Sharedpreference
					SharedPreferences prefs = getSharedPreferences("TKPushOnOffSoundOnOff", Context.MODE_PRIVATE);
					// With nothing saved yet, both flags read as 1 (on).
					pushOn = prefs.getInt("pushOn", 1);
					pushSoundOn = prefs.getInt("pushSoundOn", 1);
					mGLView.queueEvent(new Runnable() {
						@Override
						public void run() {
					          mGLView.sendCCEvent(responseid, null, null, null, pushOn, pushSoundOn, 0);
						}
					});
				} 
			}
		};
		
		// Posted from the GL thread by the push receiver's runnable. It runs on the main thread
		// and queues SHOWPOPUP back onto the GL thread.
		mPushPopupHandler = new Handler() {
			public void handleMessage(final Message msg) {
				mGLView.queueEvent(new Runnable() {
					@Override
					public void run() {
				          mGLView.sendCCEvent(Consts.JNIFuncCode.intOf(Consts.JNIFuncCode.E_JNI_FUNC_GCM_PUSH_SHOWPOPUP), null, null, null, 0, 0, 0);
					}
				});
			}
		};
		
		mOnHackDetected = new Handler() {
			public void handleMessage(final Message msg) {
				Toast.makeText(getApplicationContext(), (String)msg.obj, Toast.LENGTH_LONG).show();
				finish();
			}
		};
		

		mShowToastHandler = new Handler() {
			public void handleMessage(final Message msg) {
				Toast.makeText(TK.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
			}
		};

		// Used by FINISH_APP with a 500 ms delay.
		mAppCloseHandler = new Handler() {
			public void handleMessage(final Message msg) {
				TK.this.finish();
			}
		};

		// video play
		mVideoHandler = new Handler() {
			// Each KAKAOBI request adds a new full-screen layout and video view on top of the
			// content.
			public void handleMessage(final Message msg) {
				// addView 
				m_videoLayout =  new LinearLayout(actInstance);
				actInstance.addContentView(m_videoLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

				m_video = new CustomVideoView(actInstance);
				m_video.requestFocus();
				// addView
				m_videoLayout.addView(m_video);
				// Puts the video surface above the game's GL surface so it is visible.
				m_video.setZOrderOnTop(true);
				// Plays the raw resource "ready" bundled in this package.
				Uri videoUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.ready);
				m_video.setVideoURI(videoUri);
				m_video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						Log.e(TAG, "setOnPreparedListener");
						// m_video is null after completion, so a late prepare callback does
						// nothing.
						if (m_video != null) {
							mp.seekTo(0);
							mp.start();
							// The layout background is colored only once playback begins.
							m_videoLayout.setBackgroundColor(Color.parseColor("#fae104"));
						}
					}
				});
				m_video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						Log.e(TAG, "setOnCompletionListener");
						if (m_video != null) {
							// Stops playback, removes and hides the view, returns focus to the
							// game, then tells native code the video finished.
							mp.stop();
							// close video view
							m_videoLayout.removeView(m_video);
							m_video = null;
							m_videoLayout.setVisibility(View.GONE);
							// for focus return to TK
							mGLView.requestFocus();
							// send CompleteEvent to TK
							mGLView.queueEvent(new Runnable() {
								@Override
								public void run() {
									mGLView.sendCCEvent(Consts.JNIFuncCode.intOf(Consts.JNIFuncCode.E_JNI_FUNC_KAKAOBI), null, null, null, 0, 0, 0);
								}
							});
						}
					}
				});
			}
		};
	}

	// video
	private LinearLayout m_videoLayout;
	/**
	 * Null when no video is showing; both listeners check it before touching the player.
	 */
	private CustomVideoView m_video = null;

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cleared here and in onPause, so isRunningProcess reports false whenever the activity is
		// not resumed.
		m_bRunning = false;
	}

    @Override
    protected void onDestroy() {
    	// The receiver registered in onCreate is released before the superclass teardown.
    	unregisterReceiver(mHandleMessageReceiver);
        super.onDestroy();

    	// Called without a null check; mGoogleInApp is always assigned in onCreate.
    	mGoogleInApp.onDestroy();

        if(mTKVungle != null)
        {
        	mTKVungle.onDestroy();
        }
        
    	m_bRunning = false;
		// Ends the whole process, so no static handler or helper state survives into a later
		// launch.
		android.os.Process.killProcess(android.os.Process.myPid());
    }

	@Override
	protected void onPause() {
		super.onPause();

		if(mTKVungle != null) {
			mTKVungle.onPause();
		}

		if(mTKAdjust != null) {
			mTKAdjust.onPause();
		}

    	m_bRunning = false;

	}

    /**
     * Registered only when onResume finds the screen locked. On unlock it tells native code to
     * resume sound, then unregisters itself so it fires once per lock.
     */
    private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
    	if(intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
    		mGLView.queueEvent(new Runnable() {
    			@Override
    			public void run() {
    				mGLView.sendCCEvent(Consts.JNIFuncCode.intOf(Consts.JNIFuncCode.E_JNI_FUNC_RESUME_SOUND), null, null, null, 0, 0, 0);
    			}
    		});
    		if (unlockReceiver != null) {
    			unregisterReceiver(unlockReceiver);
    		}
    	}

    }
    };

    @Override
    protected void onResume() {

		super.onResume();

		if(glgcm != null)
			glgcm.onResume(); 

        if(mTKVungle != null)
        {
        	mTKVungle.onResume();
        }

		if (mTKAdjust != null) {
			mTKAdjust.onResume();
		}

    	// Marks the game as in front for isRunningProcess.
    	m_bRunning = true;
    	
    	KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
    	// When resumed behind the lock screen, pauses game sound and waits for ACTION_USER_PRESENT
    	// to resume it.
    	if( km.inKeyguardRestrictedInputMode() ) {
    		mGLView.queueEvent(new Runnable() {
    			@Override
    			public void run() {
    				mGLView.sendCCEvent(Consts.JNIFuncCode.intOf(Consts.JNIFuncCode.E_JNI_FUNC_PAUSE_SOUND), null, null, null, 0, 0, 0);
    			}
    		});
    	
    		IntentFilter unlockReceiverfilter = new IntentFilter();
    		unlockReceiverfilter.addAction(Intent.ACTION_USER_PRESENT);
    		registerReceiver(unlockReceiver, unlockReceiverfilter);
    	}

		ActivityManager am = (ActivityManager)getBaseContext().getSystemService(Context.ACTIVITY_SERVICE);
    	// Runs the detector on every resume; a positive result shows a toast and closes the
    	// activity.
    	if (HackAppDetector.bIsDetected(am))
    	{
    		Toast.makeText(this, "Detected hack tools ", Toast.LENGTH_LONG).show();
    		finish();
    	}
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back first walks the overlay web view's history; only when it cannot go back does the
		// key fall through.
		if (keyCode == KeyEvent.KEYCODE_BACK && m_webView != null && m_webView.canGoBack()) { 	
			m_webView.goBack();
			return true;
		}
		
		// for display control bar
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) && m_webView != null) {
			// Volume keys keep their normal behaviour while the overlay is shown.
			return super.onKeyDown(keyCode, event);
		}
		// for consuming message in cocos2d
		else  if (m_webView != null) {
			// Every other key is consumed while the overlay exists, so the game does not see it.
			return true;
		}
		else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onActivityResult(final int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 1 is the TKWebView activity and 10001 is in-app billing; any other code is
		// passed to the Kakao helper.
		switch (requestCode) {
		case 1: {			
			mGLView.queueEvent(new Runnable() {
				@Override
				public void run() {
			          // Reports the stored request code back to native code; resultCode and data
			          // are not forwarded.
			          mGLView.sendCCEvent(responseid, null, null, null, 0, 0, 0);
				}
			});
			break;
		}
		case 10001: {
			mGoogleInApp.isInAppResult(requestCode, resultCode, data);
			break;
		}
		default: {
			mTKKakao.onActivityResult(requestCode, resultCode, data);
			break;
		}
		}
	}
	
}
