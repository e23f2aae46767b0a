/*
 * Stand-in for the device's Google Play services, which are not part of this project: the
 * served libraries answer only to the signed Play services app of a real device.
 * register issues a registration id for this app and sender, as the GCM service would.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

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
		return mContext.getPackageName() + ":" + senderIds[0] + ":" + UUID.randomUUID();
	}
}
