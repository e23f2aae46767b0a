/*
 * Stand-in for the Vungle ad service, which is not part of this project and can't be reached
 * from here.
 * After init, playAd plays a stand-in ad at once: the listeners hear it start, then end as a
 * whole view, not clicked. Without init, or with no network to fetch it, the ad is unavailable.
 */
package com.vungle.publisher;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VunglePub {

	private static final String TAG = "VunglePub";
	private static final int AD_DURATION_MILLIS = 15000;
	private static final VunglePub instance = new VunglePub();

	private final List<EventListener> listeners = new ArrayList<EventListener>();
	private Context context;
	private String appId;

	public static VunglePub getInstance() {
		return instance;
	}

	public void init(Context context, String appId) {
		this.context = context;
		this.appId = appId;
	}

	public void setEventListeners(EventListener... eventListeners) {
		listeners.clear();
		listeners.addAll(Arrays.asList(eventListeners));
	}

	public void clearEventListeners() {
		listeners.clear();
	}

	public void playAd(AdConfig config) {
		List<EventListener> heard = new ArrayList<EventListener>(listeners);
		String reason = null;
		if (appId == null) {
			reason = "not initialized";
		} else {
			NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			if (network == null || !network.isConnected())
				reason = "no network to fetch an ad";
		}
		if (reason != null) {
			for (EventListener listener : heard)
				listener.onAdUnavailable(reason);
			return;
		}
		Log.d(TAG, "playAd " + appId + " for " + config.incentivizedUserId);
		for (EventListener listener : heard)
			listener.onAdStart();
		for (EventListener listener : heard) {
			listener.onVideoView(true, AD_DURATION_MILLIS, AD_DURATION_MILLIS);
			listener.onAdEnd(true, false);
		}
	}

	public void onPause() {
		Log.d(TAG, "onPause");
	}

	public void onResume() {
		Log.d(TAG, "onResume");
	}
}
