/*
 * Obtains a GCM registration id and the device advertising id and sends both to the Cocos2d-x GL
 * view with sendCCEvent. The constructor starts a thread that builds the AdvertisingId and a
 * Handler that runs register for E_JNI_FUNC_GET_GCM_TOKEN messages; onResume also runs register.
 * register checks Play Services, waits for the advertising id lookup by joining that thread and
 * re-posting a message, then reuses the id stored in SharedPreferences when it matches the app
 * version code, or registers in the background and stores the result. Failures are reported under
 * responseid with null strings.
 */
package com.callalin.tk.thirdparty;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.callalin.tk.Consts;
import com.callalin.tk.TK;
import com.callalin.tk.util.AdvertisingId;

import java.io.IOException;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class TKGcm {

	private static final String TAG = "RODGcm";
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Static so the queued runnables read the value current when they run on the GL thread.
	 */
	static String regid;
	GoogleCloudMessaging gcm;

	public static final String EXTRA_MESSAGE = "message";

	public static Handler mRequestHandler;

	private static Cocos2dxGLSurfaceView mTKGLView = null;
	Activity mTKActivity = null;

	private static int responseid = -1;

	/**
	 * Null until the lookup thread finishes; register treats null as not ready yet.
	 */
	public static AdvertisingId mAdvertisingId;
	Thread mAdvertisingIdLookup;

	public TKGcm(Activity activity, Cocos2dxGLSurfaceView glview) {
		mTKActivity = activity;
		mTKGLView = glview;

		// The lookup runs on its own thread; register waits on it with join instead of the
		// constructor blocking.
		mAdvertisingIdLookup = new Thread() {

			@Override
			public void run() { 

				mAdvertisingId = new AdvertisingId(mTKActivity);
			}
		};
		mAdvertisingIdLookup.start();

		// Runs on the constructing thread's looper; the waiter thread in register posts here so
		// that register runs again on this thread.
		mRequestHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				responseid = msg.what;
				// Any id other than E_JNI_FUNC_GET_GCM_TOKEN is ignored.
				Consts.JNIFuncCode eid = Consts.JNIFuncCode.valueOf(msg.what);
				if (eid.compareTo(Consts.JNIFuncCode.E_JNI_FUNC_GET_GCM_TOKEN) == 0
					){
					register();
				}
			}
		};
	}

	public void onResume(){

		// Each resume re-runs registration, so the game receives a token event every time the
		// activity comes back.
		responseid = Consts.JNIFuncCode.E_JNI_FUNC_GET_GCM_TOKEN.ordinal();
		register();
	}

	public static void showOkDialogWithText(Context context, String messageText)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(messageText);
		builder.setCancelable(true);
		builder.setPositiveButton("OK", null);
		AlertDialog alert = builder.create();
		alert.show();
	}

	// Check for Google Play Services APK before continuing to execute
	private boolean checkPlayServices() {
		boolean rc;

		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mTKActivity);

		// Recoverable errors show a dialog, others finish the activity; either way false makes
		// register send a null event.
		if (resultCode != ConnectionResult.SUCCESS) {

			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				showOkDialogWithText(mTKActivity, "No valid Google Play Services APK found.");
			} else {
				Log.i(TAG, "This device is not supported.");
				mTKActivity.finish();
			}

			rc = false;
		}
		else {
			rc = true;
		}

		return rc;
	}

	private SharedPreferences getGcmPreferences(Context context) {

		// Both the id and the app version live in the private preferences file named after TK's
		// simple class name.
		return mTKActivity.getSharedPreferences(TK.class.getSimpleName(),
				Context.MODE_PRIVATE);
	}

	private void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGcmPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.commit();
	}

	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGcmPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.i(TAG, "Registration not found.");
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID 
		// since the existing regID is not guaranteed to work with the new app version.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		PackageInfo pi = null;
		try {
			pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		int currentVersion = pi.versionCode;
		// Trace with version code 12: the first run stores only the id, so the second run reads
		// MIN_VALUE, saves 12 and returns empty to force a new registration; from the third run on
		// the stored id is returned.
		if (registeredVersion != currentVersion) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(PROPERTY_APP_VERSION, currentVersion);
			editor.commit();

			Log.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	private void registerInBackground() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(mTKActivity);
					}

					// A blocking network call, run here because doInBackground is off the main
					// thread; an IOException sends a null event and stores nothing.
					regid = gcm.register("YOUR_GCM_SENDER_ID");
					msg = "Device registered";
					Log.d(TAG, "registerInBackground - GCM registration ID received");
					// mAdvertisingId is set here, since register calls registerInBackground only
					// after its null check.
					Log.d(TAG, "registerInBackground - Advertisingid: " + mAdvertisingId.getAdvertisingid());

					mTKGLView.queueEvent(new Runnable() {

						@Override
						public void run() {
							mTKGLView.sendCCEvent(responseid, regid, mAdvertisingId.getAdvertisingid(), null, 0, 0, 0);
						}			
					});					

					// Persist the regID - no need to register again.
					storeRegistrationId(mTKActivity, regid);
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();

					mTKGLView.queueEvent(new Runnable() {

						@Override
						public void run() {
							mTKGLView.sendCCEvent(responseid, null, null, null, 0, 0, 0);
						}			
					});
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				Log.d(TAG, msg);
			}
		}.execute(null, null, null);
	}

	private void register() {
		if (checkPlayServices()) {
			if (mAdvertisingId == null) {
				// the answer carries the advertising id: register again once its lookup has ended
				new Thread() {

					@Override
					public void run() {
						try {
							mAdvertisingIdLookup.join();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// The message carries responseid, so the handler re-runs register only
						// when that id is E_JNI_FUNC_GET_GCM_TOKEN; it is sent even after an
						// interrupted join.
						mRequestHandler.sendEmptyMessage(responseid);
					}
				}.start();
				return;
			}
			gcm = GoogleCloudMessaging.getInstance(mTKActivity);
			regid = getRegistrationId(mTKActivity);

			// Empty means no stored id or an app version change, both of which need a new
			// registration.
			if (regid.isEmpty()) {
				registerInBackground();
			}
			else{
				Log.d(TAG, "register - GCM registration ID found");
				Log.d(TAG, "register - Advertisingid: " + mAdvertisingId.getAdvertisingid());
				mTKGLView.queueEvent(new Runnable() {

					@Override
					public void run() {
						mTKGLView.sendCCEvent(responseid, regid, mAdvertisingId.getAdvertisingid(), null, 0, 0, 0);
					}			
				});
			}
		} 
		else 
		{
			Log.i(TAG, "No valid Google Play Services APK found.");
			mTKGLView.queueEvent(new Runnable() {

				@Override
				public void run() {
					mTKGLView.sendCCEvent(responseid, null, null, null, 0, 0, 0);
				}			
			});
		}
	}
}
