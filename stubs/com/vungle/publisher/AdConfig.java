/*
 * Stand-in for the Vungle ad service, which is not part of this project and can't be reached
 * from here.
 */
package com.vungle.publisher;

public class AdConfig {

	String incentivizedUserId;
	boolean backButtonImmediatelyEnabled;

	public void setIncentivizedUserId(String userId) {
		incentivizedUserId = userId;
	}

	public void setBackButtonImmediatelyEnabled(boolean enabled) {
		backButtonImmediatelyEnabled = enabled;
	}
}
