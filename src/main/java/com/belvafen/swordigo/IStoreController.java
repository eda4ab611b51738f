/*
 * Declares the store operations the game calls and the listener that receives their outcomes.
 * Products are fetched by id, owned purchases are queried and purchases are started from an
 * activity, and each result arrives through an EventListener callback, not a return value.
 * handleActivityResult hands a purchase flow's activity result back to the store.
 */
package com.belvafen.swordigo;

import android.app.Activity;
import android.content.Intent;

// The game's store API. The game implements EventListener and hands it in with addEventListener.
public interface IStoreController
{
	interface EventListener
	{
		void onConnected();

		void onProductFetched(StoreProduct product);

		void onProductFetchFailed(String productId, String error);

		void onPurchaseRestored(StorePurchase purchase);

		void onPurchaseSucceeded(StorePurchase purchase);

		void onPurchaseFailed(String productId, String errorMessage);
	}

	String storeName();

	String fetchErrorMessage();

	boolean shouldDisposeWhenGoingToBackground();

	boolean isPurchaseFlowInProgress();

	void dispose();

	void connect();

	boolean handleActivityResult(int requestCode, int resultCode, Intent data);

	void addEventListener(EventListener eventListener);

	void queryPurchases();

	void queueProductFetch(String productId);

	void processQueue();

	void purchaseProduct(Activity currentActivity, String productId);
}
