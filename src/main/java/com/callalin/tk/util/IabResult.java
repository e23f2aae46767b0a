package com.callalin.tk.util;

/**
 * The outcome of a billing operation: a billing response code, 0 for success.
 */
public class IabResult {
	int mResponse;

	public IabResult(int response) {
		mResponse = response;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}
}
