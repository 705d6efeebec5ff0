// Stand-in for the Amazon In-App Purchasing SDK: an item's store data.
package com.amazon.inapp.purchasing;

public class Item {
	private final String mTitle;
	private final String mPrice;

	public Item(String title, String price) {
		mTitle = title;
		mPrice = price;
	}

	public String getPrice() {
		return mPrice;
	}

	public String getTitle() {
		return mTitle;
	}
}
