/*
 * Stand-in for the maker's billing helper (com.obtevia.android, not served anywhere): what the
 * store's billing service reports as owned.
 */
package com.obtevia.android.util.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * Owned purchases by SKU.
 */
public class Inventory {
	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	/** The purchase of sku, null when it is not owned. */
	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	void addPurchase(Purchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}
}
