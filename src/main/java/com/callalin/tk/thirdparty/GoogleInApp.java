/*
 * Runs Google Play in-app billing requests that arrive as Handler messages and reports each result
 * to the Cocos2d-x GL view through sendCCEvent, queued onto the GL thread. A purchase request
 * builds a new IabHelper, queries the inventory, and either launches the purchase flow or, for an
 * item already owned, reports it once and consumes it when the retry handler asks again. A
 * successful consume sends the Base64 purchase JSON and its signature. A check request reports
 * which sku of a JSON list is owned. The handlers and listeners share the static responseid,
 * SKU_SOULATAR and retry, and the member mHelper.
 */
package com.callalin.tk.thirdparty;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.callalin.tk.Consts;
import com.callalin.tk.util.Base64;
import com.callalin.tk.util.IabHelper;
import com.callalin.tk.util.IabResult;
import com.callalin.tk.util.Inventory;
import com.callalin.tk.util.Purchase;

import java.util.Iterator;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONArray;
import org.json.JSONException;

public class GoogleInApp {

	private static final String TAG = "GoogleInApp";

	/**
	 * Rebuilt by each purchase or check message and set to null after dispose when a flow ends;
	 * the retry handler and isInAppResult use whatever helper is current.
	 */
	IabHelper mHelper;

	/**
	 * Purchase request: msg.what is the response id echoed back in the events, msg.obj the sku
	 * string. Handler() binds to the looper of the thread running the constructor, so that thread
	 * needs one.
	 */
	public static Handler mRequestHandler;
	/**
	 * Repeats the inventory query on the existing helper without setup; when mHelper is null the
	 * message is dropped and no event is sent.
	 */
	public static Handler mRequestRetryHandler;
	/**
	 * Check request: msg.obj is the text that goes inside a JSON array, one object or more whose
	 * values are skus.
	 */
	public static Handler mRequestCheckErrorHandler;

	private static Cocos2dxGLSurfaceView mTKGLView = null;
	Activity mTKActivity = null;

	/**
	 * Shared by all three handlers and read by queued runnables when they run, so a newer request
	 * overwrites the id an older callback reports.
	 */
	private static int responseid = -1;

	static String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAuaYur92AOuTIrAXhKP1qgV0c7iGjjDhE6vEzZ26icL+avzEFTMYgv+DoiLjnm/lqmSbWtHbkx2YdhrXopDJKSw4gR6WSII9R0viixSjmfQc4V0s8KNXnF/ohkK0pHDECS3fuMq0g/P+66LDOHRcdBbvSK1LVuRV7T/oSIQyqQV9mPdHVPruIeogjw9fB9otybPRn7F+DT9XIM6HHC0VtxXUSmOCYoH+a0Uo4YnP7bV4tG3sqF0cY99Gs2L9p4YT/qKx4Z/5zkalBVgnYEP5p6wwf2S3UA1XyRRdTtg2ylWUhN+WoldJD96daLX5/JmlMbIgRiZ087MTTmzUXQV8RzQIDAQAB";

	static String SKU_SOULATAR = "android.test.purchased";
	
	static String SKU_SOULATARS_JSON = "";
	static String OriginalJson = "";
	static String Signature = "";
	/**
	 * Set when an owned item is first reported, so the next query that still finds it consumes it
	 * instead of reporting again.
	 */
	static boolean retry = false;

	public GoogleInApp(Activity activity, Cocos2dxGLSurfaceView glview) {
		mTKActivity = activity;
		mTKGLView = glview;

		mRequestHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				responseid = msg.what;
				SKU_SOULATAR = (String) msg.obj;
				mHelper = new IabHelper(mTKActivity, base64EncodedPublicKey);

				mHelper.enableDebugLogging(false);

				mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

					public void onIabSetupFinished(IabResult result) {
						// Setup failure is reported under the request id with null strings and
						// zero numbers; the helper is not disposed.
						if (!result.isSuccess()) {
							mTKGLView.queueEvent(new Runnable() {
								public void run() {
									mTKGLView.sendCCEvent(responseid, null,
											null, null, 0, 0, 0);
								}
							});
							return;
						} else {
							if (mHelper != null) {
								try {
									mHelper.queryInventoryAsync(mGotInventoryListener);
								} catch (IllegalStateException e) {
									// When the query cannot start, the user gets a toast and the
									// game a null event, and the helper is kept.
									Toast.makeText(mTKActivity,"Please " + "retry in a few seconds.",Toast.LENGTH_SHORT).show();
									mTKGLView.queueEvent(new Runnable(){
										public void run() {
											mTKGLView.sendCCEvent(responseid, null, null, null, 0, 0, 0);
										}
									});
								}
							}
						}
					}
				});
			}
		};

		mRequestRetryHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				responseid = msg.what;
				SKU_SOULATAR = (String) msg.obj;
				if (mHelper != null) {
					try {
						mHelper.queryInventoryAsync(mGotInventoryListener);
					} catch (IllegalStateException e) {
						Toast.makeText(mTKActivity,"Please " + "retry in a few seconds.",Toast.LENGTH_SHORT).show();
						mTKGLView.queueEvent(new Runnable() {
							public void run() {
								// This failure is reported under the E_JNI_FUNC_STARTINAPP id, not
								// under responseid.
								mTKGLView.sendCCEvent(Consts.JNIFuncCode.intOf(Consts.JNIFuncCode.E_JNI_FUNC_STARTINAPP),null, null, null, 0, 0, 0);
							}
						});
					}
				}
			}
		};

		mRequestCheckErrorHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				responseid = msg.what;
				SKU_SOULATARS_JSON = (String) msg.obj;
				mHelper = new IabHelper(mTKActivity, base64EncodedPublicKey);

				mHelper.enableDebugLogging(false);

				mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

					public void onIabSetupFinished(IabResult result) {
						if (!result.isSuccess()) {
							mTKGLView.queueEvent(new Runnable() {
								public void run() {
									mTKGLView.sendCCEvent(responseid, null,
											null, null, 0, 0, 0);
								}
							});
							return;
						} else {
							if (mHelper != null) {
								try {
									mHelper.queryInventoryAsync(mCheckInventoryListener);
								} catch (IllegalStateException e) {
									Toast.makeText(mTKActivity,"Please " + "retry in a few seconds.",Toast.LENGTH_SHORT).show();
									mTKGLView.queueEvent(new Runnable(){
										public void run() {
											mTKGLView.sendCCEvent(Consts.JNIFuncCode.intOf(Consts.JNIFuncCode.E_JNI_FUNC_STARTINAPP),null, null, null, 0, 0, 0);
										}
									});
								}
							}
						}
					}
				});
			}
		};
	}

	/**
	 * Only helpers created after this call use the new key, so set it before sending a request
	 * message.
	 */
	public void setPublicKey(String PublicKey){
		base64EncodedPublicKey = PublicKey;
	}
	
	/**
	 * Forward onActivityResult here; returns true when the helper took the result, such as one for
	 * the purchase flow's request code 10001. It reads mHelper directly, so it needs a helper that
	 * has not been disposed.
	 */
	public boolean isInAppResult(int requestCode, int resultCode, Intent data) {
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	// Reports the first owned sku from the first entry of SKU_SOULATARS_JSON,
	// or null when none of them is owned
	IabHelper.QueryInventoryFinishedListener mCheckInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// A failed check query disposes the helper without sending any event.
			if (result.isFailure()) {
				if (mHelper != null)
					mHelper.dispose();
				mHelper = null;
			} else {
				try {
					// Example: obj {"a":"gem1","b":"gem2"} becomes [{"a":"gem1","b":"gem2"}]; each
					// key's value is looked up in turn, and if only gem2 is owned the event
					// carries gem2.
					String Json = "[" + SKU_SOULATARS_JSON + "]";
					JSONArray aryJSONStrings = new JSONArray(Json);
					for (int i = 0; i < aryJSONStrings.length() && i <= 0; i++) {
						Iterator<JSONArray> iter = (Iterator) aryJSONStrings.getJSONObject(i).keys();
						do {
							String skushop = String.valueOf(iter.next());
							// Overwritten on each key, so after a check with no owned sku it holds
							// the last sku tried.
							SKU_SOULATAR = aryJSONStrings.getJSONObject(i).getString(skushop);
							Purchase itemPurchase = inventory.getPurchase(SKU_SOULATAR);
							if (itemPurchase != null && verifyDeveloperPayload(itemPurchase)) {
								mTKGLView.queueEvent(new Runnable() {
									public void run() {
										mTKGLView.sendCCEvent(responseid,SKU_SOULATAR, null, null, 0, 0, 0);
									}
								});
								if (mHelper != null)
									mHelper.dispose();
								mHelper = null;
								return;
							}
						} while (iter.hasNext() == true);
					}
				} catch (JSONException e) {
					// A JSON error ends the scan and falls through to the null report below.
					Log.e("json", e.toString());
				}
				mTKGLView.queueEvent(new Runnable() {
					public void run() {
						mTKGLView.sendCCEvent(responseid, null, null, null, 0, 0, 0);
					}
				});
				if (mHelper != null)
					mHelper.dispose();
				mHelper = null;
			}
		}
	};

	// Listener that's called when we finish querying the items and
	// subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (result.isFailure()) {
				mTKGLView.queueEvent(new Runnable() {
					public void run() {
						mTKGLView.sendCCEvent(responseid, null, null, null, 0, 0, 0);
					}
				});
				if (mHelper != null)
					mHelper.dispose();
				mHelper = null;
			} else {
				// Trace: an unowned sku launches the purchase flow; an owned one with retry false
				// sends E_JNI_FUNC_WEHAVEITEMINAPP with the sku and keeps the helper; the next
				// retry message finds it again with retry true and consumes it.
				Purchase itemPurchase = inventory.getPurchase(SKU_SOULATAR);
				if (itemPurchase != null && verifyDeveloperPayload(itemPurchase)) { // 소모하지 않는 아템 때문에 들어옴
					if (retry) {
						retry = false;
						// The consume result is reported under E_JNI_FUNC_STARTINAPP, whatever id
						// the retry message carried.
						responseid = Consts.JNIFuncCode.intOf(Consts.JNIFuncCode.E_JNI_FUNC_STARTINAPP);
						mHelper.consumeAsync(inventory.getPurchase(SKU_SOULATAR),
								mConsumeFinishedListener);
					} else {
						retry = true;
						mTKGLView.queueEvent(new Runnable() {
							public void run() {
								mTKGLView.sendCCEvent(Consts.JNIFuncCode.intOf(Consts.JNIFuncCode.E_JNI_FUNC_WEHAVEITEMINAPP),SKU_SOULATAR, null, null, 0, 0, 0);
							}
						});
					}
				} else {
					// Request code 10001 comes back through isInAppResult; the developer payload
					// is empty.
					mHelper.launchPurchaseFlow(mTKActivity, SKU_SOULATAR, 10001,
							mPurchaseFinishedListener, "");
				}
			}
		}
	};

	/** The developer payload is not checked; every purchase is accepted. */
	boolean verifyDeveloperPayload(Purchase p) {
		p.getDeveloperPayload();

		return true;
	}

	// Listener that's called when we finish a purchase
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (result.isFailure()) {
				mTKGLView.queueEvent(new Runnable() {
					public void run() {
						mTKGLView.sendCCEvent(responseid, null, null, null, 0, 0, 0);
					}
				});
				if (mHelper != null)
					mHelper.dispose();
				mHelper = null;
			} else if (!verifyDeveloperPayload(purchase)) {
				mTKGLView.queueEvent(new Runnable() {
					public void run() {
						mTKGLView.sendCCEvent(responseid, null, null, null, 0, 0, 0);
					}
				});
				if (mHelper != null)
					mHelper.dispose();
				mHelper = null;
			} else

			if (purchase.getSku().equals(SKU_SOULATAR)) {
				// Reached only when the purchased sku equals SKU_SOULATAR; a different sku sends
				// no event and keeps the helper.
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			}
		}
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			if (result.isSuccess()) {
				// Kept in statics because the runnable reads them later on the GL thread; the JSON
				// goes out as Base64 of its bytes in the platform default charset, the signature
				// as is.
				OriginalJson = purchase.getOriginalJson();
				Signature = purchase.getSignature();
				mTKGLView.queueEvent(new Runnable() {
					public void run() {
						mTKGLView.sendCCEvent(responseid,
								Base64.encode(OriginalJson.getBytes()),
								Signature, null, 0, 0, 0);
					}
				});
				if (mHelper != null)
					mHelper.dispose();
				mHelper = null;
			} else {
				mTKGLView.queueEvent(new Runnable() {
					public void run() {
						mTKGLView.sendCCEvent(responseid, null, null, null, 0, 0, 0);
					}
				});
				if (mHelper != null)
					mHelper.dispose();
				mHelper = null;
			}
		}
	};

	/**
	 * Call from the activity's onDestroy; disposes the current helper, if there is one.
	 */
	public void onDestroy() {
		if (mHelper != null)
			mHelper.dispose();
		mHelper = null;
	}

}
