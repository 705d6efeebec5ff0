// Stand-in for the Google Play billing helper: a purchased item.
package com.renravex.ZombieBooth2.iap3.util;

public class Purchase {
	private final String mSku;

	public Purchase(String sku) {
		mSku = sku;
	}

	public String getSku() {
		return mSku;
	}
}
