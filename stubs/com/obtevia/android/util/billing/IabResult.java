/*
 * Stand-in for the maker's billing helper (com.obtevia.android, not served anywhere): the result of
 * a call to the store's billing service.
 */
package com.obtevia.android.util.billing;

/**
 * A billing response code (0 is success) and its message.
 */
public class IabResult {
	private final int response;
	private final String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public boolean isSuccess() {
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + message + " (response: " + response + ")";
	}
}
