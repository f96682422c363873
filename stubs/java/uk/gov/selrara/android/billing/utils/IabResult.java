/*
 * Stand-in for the in-app billing result (uk.gov.selrara.android.billing.utils.IabResult): a
 * response code, 0 meaning success, and a message.
 */
package uk.gov.selrara.android.billing.utils;

public class IabResult {

	private final int mResponse;
	private final String mMessage;

	IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public boolean isSuccess() {
		return mResponse == 0;
	}

	public int getResponse() {
		return mResponse;
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage + " (response: " + IabHelper.getResponseMessage(mResponse) + ")";
	}
}
