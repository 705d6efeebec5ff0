// Stand-in for the Google Play billing helper: an item's title and price.
package com.renravex.ZombieBooth2.iap3.util;

public class SkuDetails {
	private final String mSku;
	private final String mTitle;
	private final String mPrice;

	public SkuDetails(String sku, String title, String price) {
		mSku = sku;
		mTitle = title;
		mPrice = price;
	}

	public String getSku() {
		return mSku;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getPrice() {
		return mPrice;
	}
}
