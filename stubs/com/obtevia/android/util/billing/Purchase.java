/*
 * Stand-in for the maker's billing helper (com.obtevia.android, not served anywhere): one purchase
 * as the store's billing service reports it.
 */
package com.obtevia.android.util.billing;

/**
 * An owned SKU and the developer payload given when it was bought.
 */
public class Purchase {
	private final String sku;
	private final String developerPayload;

	Purchase(String sku, String developerPayload) {
		this.sku = sku;
		this.developerPayload = developerPayload;
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}
}
