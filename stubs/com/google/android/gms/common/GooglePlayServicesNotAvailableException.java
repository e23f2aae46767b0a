/*
 * Stand-in for the device's Google Play services, which are not part of this project: the
 * served libraries answer only to the signed Play services app of a real device.
 */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {

	public final int errorCode;

	public GooglePlayServicesNotAvailableException(int errorCode) {
		this.errorCode = errorCode;
	}
}
