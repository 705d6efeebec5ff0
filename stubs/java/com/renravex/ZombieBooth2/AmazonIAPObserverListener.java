// Stand-in for the Amazon in-app purchasing observer's listener (nothing registers one).
package com.renravex.ZombieBooth2;

import com.amazon.inapp.purchasing.Item;

import java.util.Map;
import java.util.Set;

public interface AmazonIAPObserverListener {
	void onGetUserIdResponseSuccessful(String userId, boolean userChanged);

	void onGetUserIdResponseFailed(String requestId);

	void onItemDataResponseSuccessfulWithUnavailableSkus(Set<String> unavailableSkus);

	void onItemDataResponseSuccessful(Map<String, Item> itemData);

	void onItemDataResponseFailed(String requestId);

	void onPurchaseResponseSuccess(String userId, String sku, String purchaseToken);

	void onPurchaseResponseAlreadyEntitled(String userId, String sku);

	void onPurchaseResponseInvalidSKU(String requestId, String sku);

	void onPurchaseResponseFailed(String requestId, String sku);

	void onPurchaseUpdatesResponseSuccessRevokedSku(String userId, String revokedSku);

	void onPurchaseUpdatesResponseSuccess(String userId, String sku, String purchaseToken);

	void onPurchaseUpdatesResponseFailed(String requestId);
}
