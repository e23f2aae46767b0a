/*
 * Gives callers listener callbacks over InAppBillingService for setup, inventory queries,
 * purchases and consumption. Inventory queries and consumption work on a new thread and post back
 * through mHandler. A purchase ends in handleActivityResult, which the activity that launched it
 * must call with its own activity results. flagStartAsync and flagEndAsync bracket those three, so
 * starting one before the last has ended throws IllegalStateException.
 */
package com.callalin.tk.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONException;

/**
 * Talks to the device's in-app billing service. One asynchronous operation runs at a time, and
 * every listener is called on the main thread. Each purchase's signature is checked against the
 * app's public key: a purchase that fails the check is a failure and never counts as owned.
 */
public class IabHelper {

	private static final String TAG = "IabHelper";

	/**
	 * The helper's own codes are negative, and IabResult counts every code but
	 * BILLING_RESPONSE_RESULT_OK as a failure.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = InAppBillingService.BILLING_RESPONSE_RESULT_OK;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	Context mContext;
	String mSignatureBase64;
	boolean mDebugLog = false;
	boolean mDisposed = false;
	boolean mAsyncInProgress = false;
	String mAsyncOperation = "";
	/**
	 * mRequestCode and mPurchaseListener describe the one pending purchase; the listener is null
	 * when none is pending.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;
	final Handler mHandler = new Handler(Looper.getMainLooper());

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		// The support check runs on the calling thread, but the listener is posted, so it runs
		// later even when called from the main thread; mDisposed is not checked here.
		final int response = InAppBillingService.isBillingSupported(mContext, mContext.getPackageName());
		mHandler.post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(response));
			}
		});
	}

	public void dispose() {
		logDebug("Disposing.");
		mDisposed = true;
		// Clearing the pending listener makes a later handleActivityResult return false.
		mPurchaseListener = null;
	}

	void flagStartAsync(String operation) {
		if (mAsyncInProgress)
			throw new IllegalStateException("Can't start async operation (" + operation + ") because another async operation (" + mAsyncOperation + ") is in progress.");
		mAsyncOperation = operation;
		mAsyncInProgress = true;
	}

	void flagEndAsync() {
		mAsyncOperation = "";
		mAsyncInProgress = false;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		flagStartAsync("refresh inventory");
		new Thread(new Runnable() {
			public void run() {
				final Inventory inv = new Inventory();
				// Each owned entry holds its purchase JSON, then its signature.
				for (String[] owned : InAppBillingService.getPurchases(mContext)) {
					try {
						if (verifyPurchase(owned[0], owned[1]))
							inv.addPurchase(new Purchase(owned[0], owned[1]));
						else
							Log.w(TAG, "Owned purchase fails the signature check: " + owned[0]);
					} catch (JSONException e) {
						// Purchase throws JSONException when productId or purchaseToken is
						// missing; the entry is skipped and the query still reports success.
						Log.w(TAG, "Bad owned purchase: " + owned[0]);
					}
				}
				mHandler.post(new Runnable() {
					public void run() {
						// The async flag is cleared even after dispose; only the callback is
						// skipped.
						flagEndAsync();
						if (!mDisposed)
							listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK), inv);
					}
				});
			}
		}).start();
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		flagStartAsync("launchPurchaseFlow");
		// The flag stays set until the purchase screen's result reaches handleActivityResult.
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		act.startActivityForResult(InAppBillingService.getBuyIntent(mContext, sku, extraData), requestCode);
	}

	/** Takes the purchase screen's result; false when requestCode is not the purchase's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;
		// The listener is taken and cleared before it is called, so a repeated result for the same
		// request code returns false.
		flagEndAsync();
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;

		// Missing data gives IABHELPER_BAD_RESPONSE; data without a response code counts as OK.
		int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra(InAppBillingService.RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
			// Any result code but RESULT_OK reports IABHELPER_USER_CANCELLED (-1005) whatever the
			// response, while RESULT_OK with no data reports -1002.
			listener.onIabPurchaseFinished(new IabResult(resultCode == Activity.RESULT_OK ? response : IABHELPER_USER_CANCELLED), null);
			return true;
		}
		String purchaseData = data.getStringExtra(InAppBillingService.INAPP_PURCHASE_DATA);
		String signature = data.getStringExtra(InAppBillingService.INAPP_DATA_SIGNATURE);
		Purchase purchase = null;
		try {
			// A missing JSON or signature makes verifyPurchase return false, so it ends as
			// IABHELPER_VERIFICATION_FAILED, as does unparsable JSON.
			if (verifyPurchase(purchaseData, signature))
				purchase = new Purchase(purchaseData, signature);
		} catch (JSONException e) {
			Log.w(TAG, "Bad purchase data: " + purchaseData);
		}
		if (purchase == null)
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED), null);
		else
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK), purchase);
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		flagStartAsync("consume");
		new Thread(new Runnable() {
			public void run() {
				// The token comes from the purchase's JSON; the service's response code reaches
				// the listener unchanged.
				final int response = InAppBillingService.consumePurchase(mContext, purchase.getToken());
				mHandler.post(new Runnable() {
					public void run() {
						flagEndAsync();
						if (!mDisposed)
							listener.onConsumeFinished(purchase, new IabResult(response));
					}
				});
			}
		}).start();
	}

	/** True when signature is the app's signature, by its public key, over signedData. */
	boolean verifyPurchase(String signedData, String signature) {
		if (signedData == null || signature == null)
			return false;
		try {
			// The key is decoded on every call; a key or signature that is not Base64 throws
			// IllegalArgumentException, caught below as a failed check.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The signed bytes are the JSON string in the platform's default charset.
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			Log.w(TAG, "Signature check failed: " + e);
			return false;
		}
	}

	void logDebug(String msg) {
		if (mDebugLog)
			Log.d(TAG, msg);
	}
}
