// Stand-in for the Amazon In-App Purchasing SDK: an item's store data (no Amazon store answers here).
package com.amazon.inapp.purchasing;

public class Item {
	private String mTitle;
	private String mPrice;

	public String getPrice() {
		return mPrice;
	}

	public String getTitle() {
		return mTitle;
	}
}
