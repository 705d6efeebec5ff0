// Stand-in for the Google Play billing helper: a small catalog of the store's products; nothing is owned and every purchase answers unpaid.
package com.renravex.ZombieBooth2.iap3.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;

/**
 * Setup succeeds and a details query answers each asked item of the store's CATALOG with its
 * title and price (other items get no details). Owned-item queries find nothing. A purchase
 * succeeds only for the item a test set with setPurchasedSkuForTest; every other purchase
 * reports USER_CANCELED. Callbacks come on the main thread.
 */
public class IabHelper {
	private static final String TAG = "IabHelper";

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

	/** The store's products: sku, title, price. */
	private static final String[][] CATALOG = {
			{ "brain500", "500 Brains", "$0.99" },
			{ "brain1200", "1200 Brains", "$1.99" },
			{ "brain3000", "3000 Brains", "$3.99" } };

	private static String sPurchasedSkuForTest = null;

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
	}

	/**
	 * Test hook: the next launchPurchaseFlow for this sku succeeds, once.
	 */
	public static void setPurchasedSkuForTest(String sku) {
		sPurchasedSkuForTest = sku;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		final IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
		mHandler.post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(result);
			}
		});
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		queryInventoryAsync(false, null, listener);
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		final Inventory inv = new Inventory();
		if (querySkuDetails && moreSkus != null) {
			for (String[] product : CATALOG) {
				if (moreSkus.contains(product[0])) {
					inv.addSkuDetails(new SkuDetails(product[0], product[1], product[2]));
				}
			}
		}
		final IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
		mHandler.post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(result, inv);
			}
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener, String extraData) {
		final IabResult result;
		final Purchase purchase;
		if (sku != null && sku.equals(sPurchasedSkuForTest)) {
			sPurchasedSkuForTest = null;
			result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
			purchase = new Purchase(sku);
		} else {
			Log.d(TAG, "purchase of " + sku + " canceled: no store");
			result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled.");
			purchase = null;
		}
		mHandler.post(new Runnable() {
			public void run() {
				listener.onIabPurchaseFinished(result, purchase);
			}
		});
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		final IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
		mHandler.post(new Runnable() {
			public void run() {
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	/**
	 * No purchase goes through an activity here, so no request code is ours.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
	}
}
