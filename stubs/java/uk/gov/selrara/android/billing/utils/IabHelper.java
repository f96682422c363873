/*
 * Stand-in for the in-app billing helper (uk.gov.selrara.android.billing.utils.IabHelper), which
 * talks to the Google Play billing service. No store is reached here: setup succeeds, the
 * inventory holds no purchase, and every purchase flow ends unpaid with a failure result. No key
 * or setting changes that.
 */
package uk.gov.selrara.android.billing.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

public class IabHelper {

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabHelper helper, IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	private static final int RESPONSE_OK = 0;
	private static final int RESPONSE_ITEM_UNAVAILABLE = 4;
	private static final int RESPONSE_NOT_SET_UP = -1001;

	private static final String[] RESPONSE_MESSAGES = { "OK", "User cancelled", "Service unavailable",
			"Billing unavailable", "Item unavailable", "Developer error", "Error", "Item already owned",
			"Item not owned" };

	private boolean mDebugLog;
	private boolean mSetupDone;
	private int mPurchaseRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	/**
	 * The key would check the store's signatures; nothing is signed here, so it is not used.
	 */
	public IabHelper(Context context, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		// Setup succeeds at once here, while the real helper binds to the Play billing service and
		// reports later, possibly with a failure.
		mSetupDone = true;
		logDebug("Billing set up.");
		listener.onIabSetupFinished(this, new IabResult(RESPONSE_OK, "Setup successful."));
	}

	/**
	 * The inventory is never null, even on failure.
	 */
	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		// Without setup this stub passes a failure result, where the real helper throws
		// IllegalStateException. The callback also runs on the calling thread.
		IabResult result = mSetupDone ? new IabResult(RESPONSE_OK, "Inventory refresh successful.")
				: new IabResult(RESPONSE_NOT_SET_UP, "Billing is not set up.");
		listener.onQueryInventoryFinished(result, new Inventory());
	}

	/**
	 * There is no store screen to start: the user is told, and the flow returns at once through
	 * handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		logDebug("Purchase flow for " + sku + ".");
		// No setup or in-progress check is made here, while the real helper throws
		// IllegalStateException for either.
		mPurchaseRequestCode = requestCode;
		mPurchaseListener = listener;
		// The store's purchase screen would tell the user why nothing was bought.
		Toast.makeText(act, "Purchase not completed: " + getResponseMessage(RESPONSE_ITEM_UNAVAILABLE),
				Toast.LENGTH_LONG).show();
		handleActivityResult(requestCode, Activity.RESULT_CANCELED, null);
	}

	/**
	 * @return true when the result belongs to the pending purchase flow, which then ends unpaid
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (mPurchaseListener == null || requestCode != mPurchaseRequestCode) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		listener.onIabPurchaseFinished(new IabResult(RESPONSE_ITEM_UNAVAILABLE, "No store to pay through."), null);
		return true;
	}

	/**
	 * Drops the setup and any pending purchase flow.
	 */
	public void cancel() {
		mSetupDone = false;
		mPurchaseListener = null;
	}

	public void dispose() {
		logDebug("Disposing.");
		cancel();
	}

	public static String getResponseMessage(int code) {
		if (code >= 0 && code < RESPONSE_MESSAGES.length) {
			return RESPONSE_MESSAGES[code];
		}
		return code == RESPONSE_NOT_SET_UP ? "Billing is not set up" : "Unknown response " + code;
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.d("IabHelper", msg);
		}
	}
}
