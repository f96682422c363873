/*
 * Stand-in for the in-app billing inventory (uk.gov.selrara.android.billing.utils.Inventory):
 * the purchases owned, by SKU. Without a store it holds none.
 */
package uk.gov.selrara.android.billing.utils;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

	private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	/**
	 * @return the purchase of that SKU, or null when it is not owned
	 */
	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}
}
