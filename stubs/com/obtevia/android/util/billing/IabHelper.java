/*
 * Stand-in for the maker's billing helper (com.obtevia.android, not served anywhere), which talks
 * to the store's in-app billing service. No store is reached: it answers unpaid.
 */
package com.obtevia.android.util.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/**
 * Setup succeeds, the inventory holds no purchase and a purchase flow ends in a failure, except for
 * the SKUs in ownedForTests. Results arrive later on the main thread, as the store's would.
 */
public class IabHelper {
	/** SKUs the store reports as owned. Filled by tests only; no app class writes it. */
	public static final Set<String> ownedForTests = new HashSet<String>();

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean disposed;
	private int requestCode;
	private OnIabPurchaseFinishedListener purchaseListener;
	private String purchasingSku;
	private String payload;

	public IabHelper(Context context, String base64PublicKey) {
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public void dispose() {
		disposed = true;
		purchaseListener = null;
	}

	/** The store's answer comes back as the activity result for requestCode would. */
	public void launchPurchaseFlow(Activity activity, String sku, final int requestCode,
			OnIabPurchaseFinishedListener listener, String payload) {
		this.requestCode = requestCode;
		this.purchaseListener = listener;
		this.purchasingSku = sku;
		this.payload = payload;
		post(new Runnable() {
			public void run() {
				handleActivityResult(requestCode, Activity.RESULT_OK, null);
			}
		});
	}

	/** False when the result is not that of a pending purchase flow. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != this.requestCode || purchaseListener == null) return false;
		OnIabPurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;
		if (resultCode == Activity.RESULT_OK && ownedForTests.contains(purchasingSku)) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
					new Purchase(purchasingSku, payload));
		} else {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing unavailable: not paid"), null);
		}
		return true;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		post(new Runnable() {
			public void run() {
				Inventory inventory = new Inventory();
				for (String sku : ownedForTests) inventory.addPurchase(new Purchase(sku, ""));
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
			}
		});
	}

	private void post(final Runnable task) {
		handler.post(new Runnable() {
			public void run() {
				if (!disposed) task.run();
			}
		});
	}
}
