package com.belvafen.swordigo;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

// Wrapper around the in-app billing v3 service
public class StoreHelper {

	Context context;

	public StoreHelper(Context context) {
		this.context = context.getApplicationContext();
	}

	// True if a purchase is in progress.
	boolean purchaseFlowInProgress = false;
	int purchaseActivityRequestCode;

	PurchaseFlowCompletionHandler purchaseCompletionHandler;

	String purchaseProductId;
	String purchaseItemType;

	// used to check if service has been disposed
	boolean disposed = false;

	IInAppBillingService service;

	ServiceConnection serviceConnection;

	boolean connected = false;

	boolean serviceConnectionBound = false;

	public void dispose() {
		disposed = true;
		if (serviceConnectionBound) {
			Debug.Log("Unbinding from billing service.");
			if (context != null)
				context.unbindService(serviceConnection);
			serviceConnectionBound = false;
		}
		serviceConnection = null;
		service = null;
	}

	public boolean isConnected() {
		return (service != null);
	}

	public interface ConnectCompletionHandler {
		/// Called upon completion.
		/// <param name="success">true if successful, false if not
		/// <param name="errorString">error string, only applicable when success==false
		void onCompletion(boolean success, String errorString);
	}

	public void connect(final ConnectCompletionHandler completionHandler) {
		Debug.Log("StoreController.connect()");

		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				if (!disposed) {
					Debug.Log("onServiceDisconnected() " + name);
					service = null;
				}
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
				if (!disposed) {
					Debug.Log("onServiceConnected() " + name);
					service = IInAppBillingService.Stub.asInterface(serviceBinder);

					// Check for in-app billing v3 support:
					String packageName = context.getPackageName();
					try {
						Debug.Log("Checking for in-app billing 3 support.");
						int response = service.isBillingSupported(3, packageName, ITEM_TYPE_INAPP);
						if (response != BILLING_RESPONSE_RESULT_OK) {
							if (completionHandler != null) {
								completionHandler.onCompletion(false, "Error checking for billing v3 support.");
							}
							service = null;
							return;
						} else {
							Debug.Log("In-app billing version 3 supported for " + packageName);
						}
					} catch (RemoteException e) {
						if (completionHandler != null) {
							completionHandler.onCompletion(false, "RemoteException while setting up in-app billing.");
						}
						Debug.Log("onServiceConnected(): " + e.getMessage());
						service = null;
						return;
					}

					if (completionHandler != null) {
						completionHandler.onCompletion(true, null);
					}
				}
			}
		};

		Intent serviceIntent = new Intent(
				"com.android.vending.billing.InAppBillingService.BIND");

		serviceIntent.setPackage("com.android.vending");

		List<ResolveInfo> list = context.getPackageManager().queryIntentServices(serviceIntent, 0);
		if (list != null && !list.isEmpty()) {
			serviceConnectionBound = true;
			context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		} else {
			if (completionHandler != null) {
				completionHandler.onCompletion(false, "Billing service unavailable on device.");
			}
		}
	}


	public interface FetchProductsCompletionHandler {
		void onCompletion(List<StoreProduct> products);
	}

	/// Gets info about the given list of products.
	/// <param name="completionHandler">Handler invoked on completion.
	public void fetchProducts(final String itemType, final List<String> productIds, final FetchProductsCompletionHandler completionHandler) {
		final Handler handler = new Handler();
		Thread t = new Thread(new Runnable() {
			public void run() {
				final List<StoreProduct> products = fetchProductsSync(itemType, productIds);
				if (!disposed && completionHandler != null) {
					handler.post(new Runnable() {
						public void run() {
							completionHandler.onCompletion(products);
						}
					});
				}
			}
		});
		t.start();
	}

	public List<StoreProduct> fetchProductsSync(String itemType, List<String> productIds) {
		Debug.Log("fetchProductsSync: " + itemType + ", " + productIds);
		ArrayList<StoreProduct> result = null;

		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<String>(productIds));

		Bundle skuDetails;
		try {
			skuDetails = service.getSkuDetails(3, context.getPackageName(), itemType, querySkus);
		} catch (RemoteException e) {
			Debug.Log("getSkuDetails error: ", e);
			return result;
		}

		if (!skuDetails.containsKey(RESPONSE_GET_SKU_DETAILS_LIST)) {
			int response = getResponseCodeFromBundle(skuDetails);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				Debug.Log("getSkuDetails() failed: " + getResponseDesc(response));
			} else {
				Debug.Log("getSkuDetails() returned a bundle with neither an error nor a detail list.");
			}
		} else {
			ArrayList<String> productsJsonList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
			result = new ArrayList<StoreProduct>();
			for (String json : productsJsonList) {
				try {
					StoreProduct product = new StoreProduct(itemType, json);
					Debug.Log("Got product details: " + product);
					result.add(product);
				} catch (JSONException e) {
					Debug.Log("Couldn't parse product json: " + json);
				}
			}
		}

		return result;
	}

	public interface QueryPurchasesCompletionHandler {
		void onCompletion(List<StorePurchase> purchases);
	}



	public void queryPurchases(final String itemType, final QueryPurchasesCompletionHandler completionHandler) {
		final Handler handler = new Handler();
		Thread t = new Thread(new Runnable() {
			public void run() {
				final List<StorePurchase> purchases = queryPurchasesSync(itemType);
				if (!disposed && completionHandler != null) {
					handler.post(new Runnable() {
						public void run() {
							completionHandler.onCompletion(purchases);
						}
					});
				}
			}
		});
		t.start();
	}

	public List<StorePurchase> queryPurchasesSync(String itemType) {
		Debug.Log("queryPurchasesSync: " + itemType);
		String continueToken = null;
		ArrayList<StorePurchase> result = new ArrayList<StorePurchase>();
		do {
			Bundle purchaseDetails;
			try {
				purchaseDetails = this.service.getPurchases(3, this.context.getPackageName(), itemType, continueToken);
			} catch (RemoteException e) {
				Debug.Log("getPurchases error: ", e);
				return null;
			}

			// Check response
			int response = getResponseCodeFromBundle(purchaseDetails);
			Debug.Log("getPurchases response: " + String.valueOf(response));
			if (response != BILLING_RESPONSE_RESULT_OK) {
				Debug.Log("getPurchases() failed: " + getResponseDesc(response));
				return null;
			}

			// Get data from bundle
			if (!purchaseDetails.containsKey(RESPONSE_INAPP_ITEM_LIST) || !purchaseDetails.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST) || !purchaseDetails.containsKey(RESPONSE_INAPP_SIGNATURE_LIST)) {
				Debug.Log("Bundle returned from getPurchases() doesn't contain required fields.");
				return null;
			}
			ArrayList<String> purchaseDataList = purchaseDetails.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatureList = purchaseDetails.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);

			for (int i = 0; i < purchaseDataList.size(); ++i) {
				String purchaseData = purchaseDataList.get(i);
				String signature = signatureList.get(i);
				Debug.Log("Trying to parse purchase" + purchaseData);
				try {
					StorePurchase sp = new StorePurchase(itemType, purchaseData, signature);
					if (TextUtils.isEmpty(sp.getToken())) {
						Debug.Log("BUG: empty/null token!");
						Debug.Log("Purchase data: " + purchaseData);
					}
					Debug.Log("Successfully parsed purchase " + sp.getProductId());
					result.add(sp);
				} catch (JSONException e) {
					Debug.Log("Failed to parse purchase data.", e);
				}
			}

			continueToken = purchaseDetails.getString(INAPP_CONTINUATION_TOKEN);
			Debug.Log("getPurchases continuation token: " + continueToken);

		}
		while (!TextUtils.isEmpty(continueToken));

		return result;
	}

	/// \return true if we are waiting for a reply for a purchase, false otherwise
	public boolean isPurchaseFlowInProgress() {
		return purchaseFlowInProgress;
	}

	void HandlePurchaseError(String error, Throwable exception) {
		purchaseFlowInProgress = false;
		String message = "Purchase error: " + purchaseProductId + ", " + error;
		if (exception != null) {
			Debug.Log(message, exception);
		} else {
			Debug.Log(message);
		}
		if (purchaseCompletionHandler != null) {
			purchaseCompletionHandler.onCompleted(null, error);
		}
	}

	public interface PurchaseFlowCompletionHandler {
		//Called upon completion. 
		void onCompleted(StorePurchase purchase, String errorMessage);
	}

	public void launchPurchaseFlow(Activity activity, String productId, String itemType, int requestCode, String extraData, PurchaseFlowCompletionHandler handler) {
		if (purchaseFlowInProgress) return;

		purchaseFlowInProgress = true;
		purchaseActivityRequestCode = requestCode;
		purchaseCompletionHandler = handler;
		purchaseItemType = itemType;
		purchaseProductId = productId;

		try {
			Debug.Log("Constructing buy intent for " + productId + ", item type: " + itemType);
			Bundle buyIntentBundle = service.getBuyIntent(3, context.getPackageName(), productId, itemType, extraData);

			int response = getResponseCodeFromBundle(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				Debug.Log("Unable to buy item, Error response: " + getResponseDesc(response));
				HandlePurchaseError("Unable to buy item.", null);
			} else {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
				Debug.Log("Launching buy intent for " + productId + ". Request code: " + requestCode);
				activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
			}
		}
		// Handle any exception
		catch (IntentSender.SendIntentException e) {
			HandlePurchaseError("Failed to send intent.", e);
		} catch (RemoteException e) {
			HandlePurchaseError("Remote exception while starting purchase flow.", e);
		}
	}


	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (disposed) return false;
		if (!purchaseFlowInProgress) return false;
		if (requestCode != purchaseActivityRequestCode) return false;
		purchaseFlowInProgress = false;

		if (data == null) {
			HandlePurchaseError("Null data in purchase result.", null);
			return true;
		}
		{
			int responseCode = getResponseCodeFromIntent(data);
			String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
			String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

			if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
				Debug.Log("Successful resultcode from purchase activity.");
				Debug.Log("Purchase data: " + purchaseData);
				Debug.Log("Data signature: " + dataSignature);
				Debug.Log("Extras: " + data.getExtras());
				Debug.Log("Expected item type: " + purchaseItemType);

				if (purchaseData == null || dataSignature == null) {
					Debug.Log("BUG: either purchaseData or dataSignature is null.");
					Debug.Log("Extras: " + data.getExtras().toString());
					HandlePurchaseError("IAB returned null purchaseData or dataSignature", null);
					return true;
				}

				StorePurchase purchase;
				try {
					purchase = new StorePurchase(purchaseItemType, purchaseData, dataSignature);
				} catch (JSONException e) {
					HandlePurchaseError("Failed to parse purchase data.", e);
					return true;
				}
				if (purchaseCompletionHandler != null) {
					purchaseCompletionHandler.onCompleted(purchase, "");
				}
			} else if (resultCode == Activity.RESULT_OK) {
				HandlePurchaseError("Invalid billing response.", null);
			} else if (resultCode == Activity.RESULT_CANCELED) {
				// User pressed back or canceled a dialog
				HandlePurchaseError("", null);
			} else {
				Debug.Log("Purchase failed. Result code: " + Integer.toString(resultCode)
						+ ". Response: " + getResponseDesc(responseCode));

				HandlePurchaseError("Unknown purchase response.", null);
			}
		}

		return true;
	}

	// Workaround to bug where sometimes response codes come as Long instead of Integer
	int getResponseCodeFromBundle(Bundle bundle) {
		Object o = bundle.get(RESPONSE_CODE);
		if (o == null) {
			Debug.Log("Bundle with null response code, assuming OK (known issue)");
			return BILLING_RESPONSE_RESULT_OK;
		} else if (o instanceof Integer) {
			return ((Integer) o).intValue();
		} else if (o instanceof Long) {
			return (int) ((Long) o).longValue();
		} else {
			Debug.Log("Unexpected type for bundle response code.");
			Debug.Log(o.getClass().getName());
			return BILLING_RESPONSE_RESULT_ERROR;
		}
	}

	// Workaround to bug where sometimes response codes come as Long instead of Integer
	int getResponseCodeFromIntent(Intent i) {
		Object o = i.getExtras().get(RESPONSE_CODE);
		if (o == null) {
			Debug.Log("Intent with no response code, assuming OK (known issue)");
			return BILLING_RESPONSE_RESULT_OK;
		} else if (o instanceof Integer) {
			return ((Integer) o).intValue();
		} else if (o instanceof Long) {
			return (int) ((Long) o).longValue();
		} else {
			Debug.Log("Unexpected type for intent response code.");
			Debug.Log(o.getClass().getName());
			return BILLING_RESPONSE_RESULT_ERROR;
		}
	}
	/**
	 * Returns a human-readable description for the given response code.
	 *
	 * @param code The response code
	 * @return A human-readable string explaining the result code.
	 *         It also includes the result code numerically.
	 */
	public static String getResponseDesc(int code) {
		String[] iab_msgs = ("0:OK/1:User Canceled/2:Unknown/" +
				"3:Billing Unavailable/4:Item unavailable/" +
				"5:Developer Error/6:Error/7:Item Already Owned/" +
				"8:Item not owned").split("/");

		if (code < 0 || code >= iab_msgs.length)
			return String.valueOf(code) + ":Unknown";
		else
			return iab_msgs[code];
	}



	/// The code for Item Type In-App Product
	public static final String ITEM_TYPE_INAPP = "inapp";
	/// The code for Item Type Subscription
	public static final String ITEM_TYPE_SUBS = "subs";

	/// The response code for a successful inquiry (no error) to the billing service
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	/// The response code for a purchase attempt that was cancelled by the user
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	/// The response code for a billing service that is unavailable
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/// The response code for an attempt to purchase an item that is not available for purchase
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	/// The response code for a developer error
	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	/// The response code for a general error
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	/// The response code for an attempt to purchase an item which has already been purchased
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	/// The response code for an item which is not owned
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	/// Used in the response from getBuyIntent
	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	/// The billing response code within a returned bundle
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	/// Used to collect item details
	public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
	/// Used to collect item details
	public static final String GET_SKU_DETAILS_ITEM_TYPE_LIST = "ITEM_TYPE_LIST";
	/// Used to collect the details object list
	public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	/// Used to get product id
	public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	/// Used to get purchase data
	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	/// Used to verify purchase
	public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	/// Used to get the continuation token
	public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	/// Used to get the data of a single purchase
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	/// Used to verify the individual purchase
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
}
