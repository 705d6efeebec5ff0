// Stand-in for the Amazon in-app purchasing observer: only the purchase storage types the app names.
package com.renravex.ZombieBooth2;

import java.util.HashMap;
import java.util.Map;

public class AmazonIAPObserver {

	public static class SKUData {
		private String mSku;
		private int mQuantity;

		public void consume(int count) {
			mQuantity -= count;
		}
	}

	public static class PurchaseDataStorage {
		private final Map<String, SKUData> mSkuDataMap = new HashMap<String, SKUData>();

		public SKUData getSKUData(String sku) {
			return mSkuDataMap.get(sku);
		}

		public void saveSKUData(SKUData skuData) {
			mSkuDataMap.put(skuData.mSku, skuData);
		}
	}
}
