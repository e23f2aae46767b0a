/*
 * Stand-in for the device's Google Play services, which are not part of this project: the
 * served libraries answer only to the signed Play services app of a real device.
 */
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
}
