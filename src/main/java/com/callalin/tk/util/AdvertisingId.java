/*
 * Gives the app one stable identifier, read from private SharedPreferences when it has been stored
 * before. Otherwise the identifier is worked out once and written back.
 */
package com.callalin.tk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

/**
 * Keeps the device's advertising ID in SharedPreferences, falling back to a
 * random UUID when the ID is unavailable or ad tracking is limited.
 */
public class AdvertisingId {
    protected static final String PREFS_FILE = "advertising_id.xml";
    protected static final String PREFS_ADVERTISING_ID = "advertising_id";
    /**
     * Static, so each constructor call overwrites it and every instance returns the same value.
     */
    protected static String advertisingid = null;

    public AdvertisingId(Context context)
    {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        AdvertisingId.advertisingid = prefs.getString(PREFS_ADVERTISING_ID, null);
        // Once a value is stored this branch is skipped on every later run, so a change in the ad
        // ID or the tracking setting is not picked up.
        if (AdvertisingId.advertisingid == null) {
            AdvertisingId.advertisingid = UUID.randomUUID().toString();
            AdvertisingIdClient.Info adInfo = null;
            try {
                // The Play services call throws IllegalStateException when made on the main
                // thread. That case and the other caught failures leave adInfo null, and the UUID
                // is kept.
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                Log.e("AdvertisingId","AdvertisingIdClient.getAdvertisingIdInfo IllegalStateException");
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
                Log.e("AdvertisingId","AdvertisingIdClient.getAdvertisingIdInfo GooglePlayServicesRepairableException");
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("AdvertisingId","AdvertisingIdClient.getAdvertisingIdInfo IOException");
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
                Log.e("AdvertisingId","AdvertisingIdClient.getAdvertisingIdInfo GooglePlayServicesNotAvailableException");
            }

            if (adInfo!=null){
                boolean isLAT = adInfo.isLimitAdTrackingEnabled();
                // With limited ad tracking on, the UUID stays in place of the real ad ID.
                if (!isLAT){
                    AdvertisingId.advertisingid = adInfo.getId();
                }
            }

            // commit writes synchronously. The UUID or the ad ID is stored, so the next
            // construction reads it from prefs.
            prefs.edit().putString(PREFS_ADVERTISING_ID, AdvertisingId.advertisingid.toString()).commit();
        }
    }

    public String getAdvertisingid(){
    	return AdvertisingId.advertisingid;
    }
}
