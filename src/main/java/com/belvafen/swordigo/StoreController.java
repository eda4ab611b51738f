/*
 * Wraps a StoreHelper to connect to the Play store, restore purchases, fetch product details and
 * run purchase flows, passing each result to every registered EventListener. Store requests run
 * one at a time: queryPurchases and queueProductFetch record pending work, processQueue starts a
 * single request guarded by processingQueue, and each completion handler clears that flag and
 * calls processQueue again. A pending purchase query is always served before queued product
 * fetches. dispose clears listeners and nulls helper.
 */
package com.belvafen.swordigo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class StoreController implements IStoreController
{
	public StoreHelper helper;
	ArrayList<IStoreController.EventListener> eventListeners = new ArrayList<IStoreController.EventListener>();

	/**
	 * Set by queryPurchases and cleared when processQueue takes it up.
	 */
	boolean purchasesQueryQueued = false;
	/**
	 * Product ids waiting to be sent as one batch; duplicates are kept as added.
	 */
	ArrayList<String> productFetchQueue = new ArrayList<String>();
	
	/**
	 * True while a helper request is outstanding, so a second processQueue call returns instead of
	 * starting another request.
	 */
	boolean processingQueue = false;

	public StoreController(Context context)
	{
		helper = new StoreHelper(context);
	}

	@Override
	public String storeName()
	{
		return "Play";
	}

	@Override
	public String fetchErrorMessage()
	{
		return "There was a problem communicating with Play Store. Please make sure that you are connected to the internet and that your account is set up for purchases.";
	}

	@Override
	public boolean shouldDisposeWhenGoingToBackground()
	{
		return true;
	}

	@Override
	public boolean isPurchaseFlowInProgress()
	{
		return (helper != null && helper.isPurchaseFlowInProgress());
	}

	@Override
	public void dispose()
	{
		// Only isPurchaseFlowInProgress and handleActivityResult check helper for null, so the
		// other store calls must not follow dispose.
		eventListeners.clear();
		helper.dispose();
		helper = null;
	}

	@Override
	public void connect()
	{
		helper.connect(new StoreHelper.ConnectCompletionHandler() {

			@Override
			public void onCompletion(boolean success, String errorMessage)
			{
				if (success)
				{
					Debug.Log("Connected to store service");

					// Listeners added after this point are not told about the connection.
					for (EventListener listener: eventListeners)
					{
						listener.onConnected();
					}
				}
				else
				{
					Debug.Log("Could not connect to store service: " + errorMessage);
				}
			}
		});
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (helper != null)
			return helper.handleActivityResult(requestCode, resultCode, data);
		return false;
	}

	@Override
	public void addEventListener(EventListener eventListener)
	{
		eventListeners.add(eventListener);
	}

	@Override
	public void queryPurchases()
	{
		purchasesQueryQueued = true;
		processQueue();
	}

	@Override
	public void queueProductFetch(String productId)
	{
		// Only queues the id; nothing is fetched until processQueue runs.
		productFetchQueue.add(productId);
	}

	@Override
	public void processQueue()
	{
		if (processingQueue)
			return; // Completion handler will schedule next processing round

		if (purchasesQueryQueued)
		{
			// The flag is cleared before the connection check, so a query made while disconnected
			// is not kept, and queued product fetches wait for a later processQueue call.
			purchasesQueryQueued = false;
			if (!helper.isConnected())
				return;

			Debug.Log("StoreController: Going to query purchases");
			processingQueue = true;
			helper.queryPurchases(StoreHelper.ITEM_TYPE_INAPP, new StoreHelper.QueryPurchasesCompletionHandler()
			{
				@Override
				public void onCompletion(List<StorePurchase> purchases) 
				{
					if (purchases != null)
					{
						Debug.Log("StoreController: Found " + purchases.size() + " purchases");
						for (StorePurchase purchase: purchases)
						{
							// The state check runs inside the listener loop, so with two listeners
							// a purchase in another state is logged twice.
							for (EventListener listener: eventListeners)
							{
								// State 0 means purchased
								if (purchase.getPurchaseState() == 0)
									listener.onPurchaseRestored(purchase);
								else
									Debug.Log("Purchase " + purchase.getProductId() + " had state " + purchase.getPurchaseState());
								
							}

						}
					}
					else
					{
						Debug.Log("StoreController got null purchases");
					}
					
					processingQueue = false;
					processQueue();
				}
			});
		}
		else if (productFetchQueue.size() > 0)
		{
			// The snapshot lets ids queued during the request form the next batch, while failures
			// are reported for exactly this batch.
			final ArrayList<String> productIds = new ArrayList<String>(productFetchQueue);
			productFetchQueue.clear();


			// A disconnected batch is not kept for retry; every id in it is reported as failed.
			if (!helper.isConnected())
			{
				ReportFailedProductFetch(productIds);
				return;
			}

			Debug.Log("StoreController: Going to fetch products: " + productIds);
			processingQueue = true;
			helper.fetchProducts(StoreHelper.ITEM_TYPE_INAPP, productIds, new StoreHelper.FetchProductsCompletionHandler()
			{
				@Override
				public void onCompletion(List<StoreProduct> products) 
				{
					if (products != null)
					{
						Debug.Log("StoreController: Fetched " + products.size() + " products");
						for (StoreProduct product: products)
						{
							for (EventListener listener: eventListeners)
							{
								listener.onProductFetched(product);
							}

						}
					}
					else
					{
						Debug.Log("StoreController: Product fetch failed");

						// Only a null list fails the batch; ids missing from a non-null list get
						// no callback.
						ReportFailedProductFetch(productIds);
					}
					
					processingQueue = false;
					processQueue();
				}
			});
		}
	}

	void ReportFailedProductFetch(final ArrayList<String> productIds)
	{
		// Failures are reported after a short delay
		Handler handler = new Handler();
		// The Handler posts to the calling thread's Looper after 2000 ms; with 3 ids and 2
		// listeners that is 6 onProductFetchFailed calls.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() 
			{
				for (String productId: productIds)
				{
					for (EventListener listener: eventListeners)
					{
						listener.onProductFetchFailed(productId, "Couldn't fetch products."); 
					}
				}
			}
		}, 2000);

	}

	@Override
	public void purchaseProduct(Activity currentActivity, final String productId) 
	{
		helper.launchPurchaseFlow(currentActivity, productId, StoreHelper.ITEM_TYPE_INAPP, 10511, "", 
				new StoreHelper.PurchaseFlowCompletionHandler() {

			@Override
			public void onCompleted(StorePurchase purchase, String errorMessage) 
			{
				// A non-null purchase whose state is not 0 triggers neither success nor failure
				// callbacks, only a log line per listener.
				if (purchase != null)
				{
					for (EventListener listener: eventListeners)
					{
						if (purchase.getPurchaseState() == 0)
							listener.onPurchaseSucceeded(purchase);
						else
							Debug.Log("Purchase " + purchase.getProductId() + " had state " + purchase.getPurchaseState());
						
					}
				}
				else
				{
					for (EventListener listener: eventListeners)
					{
						listener.onPurchaseFailed(productId, errorMessage);
					}

				}	

			}
		});

	}	
}
