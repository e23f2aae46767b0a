/*
 * Stand-in for the device's Google Play services, which are not part of this project: the
 * served libraries answer only to the signed Play services app of a real device.
 */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {

	public GooglePlayServicesRepairableException(String msg) {
		super(msg);
	}
}
