/*
 * Stand-in for the Play Store's in-app billing service on the device, which is not part of this
 * project: in-process, it keeps the owned purchases by sku (in the device's storage), gives the
 * purchase screen and consumes. It answers unpaid: the purchase screen ends cancelled and
 * nothing is bought, unless a test's own call to sellWith hands it the key to sign purchases with.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
	static final String EXTRA_SKU = "sku";
	static final String EXTRA_PAYLOAD = "developerPayload";

	private static PrivateKey sSigningKey = null;

	/** Makes the store sell, signing each purchase with key; null: unpaid again. */
	public static void sellWith(PrivateKey key) {
		sSigningKey = key;
	}

	private static SharedPreferences owned(Context context) {
		return context.getSharedPreferences("billing_service_owned", Context.MODE_PRIVATE);
	}

	public static int isBillingSupported(Context context, String packageName) {
		return context.getPackageName().equals(packageName) ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_ERROR;
	}

	/** The owned purchases, each {purchase JSON, signature}. */
	public static List<String[]> getPurchases(Context context) {
		List<String[]> purchases = new ArrayList<String[]>();
		for (Object entry : owned(context).getAll().values()) {
			try {
				JSONArray purchase = new JSONArray((String) entry);
				purchases.add(new String[] { purchase.getString(0), purchase.getString(1) });
			} catch (JSONException e) {
				// only this class writes these entries
			}
		}
		return purchases;
	}

	/** The purchase screen for sku, to be started for result. */
	public static Intent getBuyIntent(Context context, String sku, String developerPayload) {
		Intent intent = new Intent(context, PurchaseScreen.class);
		intent.putExtra(EXTRA_SKU, sku);
		intent.putExtra(EXTRA_PAYLOAD, developerPayload);
		return intent;
	}

	public static int consumePurchase(Context context, String purchaseToken) {
		SharedPreferences prefs = owned(context);
		for (String sku : prefs.getAll().keySet()) {
			try {
				String json = new JSONArray(prefs.getString(sku, null)).getString(0);
				if (new JSONObject(json).getString("purchaseToken").equals(purchaseToken)) {
					prefs.edit().remove(sku).commit();
					return BILLING_RESPONSE_RESULT_OK;
				}
			} catch (JSONException e) {
				// only this class writes these entries
			}
		}
		return BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
	}

	/** The store's purchase screen: it buys the sku when the store sells, and ends at once. */
	public static class PurchaseScreen extends Activity {

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			String sku = getIntent().getStringExtra(EXTRA_SKU);
			SharedPreferences prefs = owned(this);
			Intent result = new Intent();
			if (sSigningKey == null) {
				result.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_USER_CANCELED);
				setResult(RESULT_CANCELED, result);
			} else if (prefs.contains(sku)) {
				result.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED);
				setResult(RESULT_OK, result);
			} else {
				try {
					JSONObject purchase = new JSONObject();
					purchase.put("orderId", "GPA." + UUID.randomUUID());
					purchase.put("packageName", getPackageName());
					purchase.put("productId", sku);
					purchase.put("purchaseTime", System.currentTimeMillis());
					purchase.put("purchaseState", 0);
					purchase.put("developerPayload", getIntent().getStringExtra(EXTRA_PAYLOAD));
					purchase.put("purchaseToken", UUID.randomUUID().toString());
					String json = purchase.toString();
					Signature signer = Signature.getInstance("SHA1withRSA");
					signer.initSign(sSigningKey);
					signer.update(json.getBytes());
					String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
					prefs.edit().putString(sku, new JSONArray().put(json).put(signature).toString()).commit();
					result.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
					result.putExtra(INAPP_PURCHASE_DATA, json);
					result.putExtra(INAPP_DATA_SIGNATURE, signature);
					setResult(RESULT_OK, result);
				} catch (JSONException | GeneralSecurityException e) {
					result.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ERROR);
					setResult(RESULT_OK, result);
				}
			}
			finish();
		}
	}
}
