/*
 * Stand-in for the device's Google Play services, which are not part of this project: the
 * served libraries answer only to the signed Play services app of a real device.
 * register issues a registration id for this app and sender, as the GCM service would, and gives
 * the same one again while the device keeps it (for the process here).
 */
package com.google.android.gms.gcm;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GoogleCloudMessaging {

	private static final Map<String, String> sIssued = new HashMap<String, String>();
	private final Context mContext;

	private GoogleCloudMessaging(Context context) {
		mContext = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext) != ConnectionResult.SUCCESS)
			throw new IOException("SERVICE_NOT_AVAILABLE");
		String key = mContext.getPackageName() + ":" + senderIds[0];
		synchronized (sIssued) {
			if (!sIssued.containsKey(key))
				sIssued.put(key, key + ":" + UUID.randomUUID());
			return sIssued.get(key);
		}
	}
}
