/*
 * Wraps the Adjust SDK: the constructor starts it from the app token and environment in Consts
 * with verbose logging, onResume and onPause must be forwarded from the activity lifecycle, and
 * the track methods send events by token.
 */
package com.callalin.tk.thirdparty;

import android.app.Activity;
import android.os.Handler;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.callalin.tk.Consts;

public class TKAdjust {
    private static final String TAG = "AtlanAdjust";

	public static Handler mRequestHandler;

	public void trackEvent(String eventToken){
		AdjustEvent adjustEvent = new AdjustEvent(eventToken);
		Adjust.trackEvent(adjustEvent);
	}
	public void trackRevenueEvent(String eventToken, double price){
		AdjustEvent adjustEvent = new AdjustEvent(eventToken);
		// The price is passed unchanged with currency KRW, so 1100 is recorded as 1100 won.
		adjustEvent.setRevenue(price, "KRW");
		Adjust.trackEvent(adjustEvent);
	}
	public TKAdjust(Activity activity) {


		String appToken = Consts.appToken;
		String environment = Consts.environment;

		AdjustConfig config = new AdjustConfig(activity, appToken, environment);
		config.setLogLevel(LogLevel.VERBOSE);

		Adjust.onCreate(config);
	}
	
	public void onResume(){
		Adjust.onResume();
	}
	
	public void onPause(){
		Adjust.onPause();
	}
}
