/*
 * Stand-in for an in-app billing purchase (uk.gov.selrara.android.billing.utils.Purchase). The
 * stand-in helper never makes one.
 */
package uk.gov.selrara.android.billing.utils;

public class Purchase {

	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED
	}

	private final String mSku;
	private final String mDeveloperPayload;
	private final PurchaseState mPurchaseState;

	Purchase(String sku, String developerPayload, PurchaseState purchaseState) {
		mSku = sku;
		mDeveloperPayload = developerPayload;
		mPurchaseState = purchaseState;
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public PurchaseState getPurchaseState() {
		return mPurchaseState;
	}
}
