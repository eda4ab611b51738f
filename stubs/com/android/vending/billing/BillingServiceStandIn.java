// Stand-in for the Play Store's in-app billing v3 service, which these machines lack. It works from its
// own state: a catalogue that its caller fills, and the products owned, none until pay() is called.
// The Play Store's buy screen is not rebuilt: pay(), called only by a test, stands for the user paying.
// Purchases are unsigned: the stand-in holds no signing key.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingServiceStandIn extends IInAppBillingService.Stub
{
	static final int OK = 0;
	static final int BILLING_UNAVAILABLE = 3;
	static final int ITEM_UNAVAILABLE = 4;
	static final int ITEM_ALREADY_OWNED = 7;

	final Context context;
	final Map<String, JSONObject> catalogue = new LinkedHashMap<String, JSONObject>();
	// Product id to its purchase data
	final Map<String, String> owned = new LinkedHashMap<String, String>();

	public BillingServiceStandIn(Context context)
	{
		this.context = context;
	}

	public synchronized void addProduct(String productId, String price, String title, String description) throws JSONException
	{
		catalogue.put(productId, new JSONObject().put("productId", productId).put("type", "inapp")
				.put("price", price).put("title", title).put("description", description));
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		return (apiVersion == 3 && "inapp".equals(type)) ? OK : BILLING_UNAVAILABLE;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		ArrayList<String> details = new ArrayList<String>();
		for (String productId : skusBundle.getStringArrayList("ITEM_ID_LIST"))
		{
			if (catalogue.containsKey(productId))
				details.add(catalogue.get(productId).toString());
		}
		Bundle bundle = response(OK);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		Bundle bundle = response(OK);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(owned.keySet()));
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(owned.values()));
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(Collections.nCopies(owned.size(), "")));
		return bundle;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		if (!catalogue.containsKey(sku))
			return response(ITEM_UNAVAILABLE);
		if (owned.containsKey(sku))
			return response(ITEM_ALREADY_OWNED);
		Intent buyScreen = new Intent("com.android.vending.billing.PURCHASE").putExtra("productId", sku);
		Bundle bundle = response(OK);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buyScreen, PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	// The user pays for the product: it is owned from now on, and the Intent returned is the one the
	// buy screen hands back to the activity.
	public synchronized Intent pay(String productId) throws JSONException
	{
		String purchaseData = new JSONObject().put("packageName", context.getPackageName()).put("productId", productId)
				.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("purchaseToken", UUID.randomUUID().toString()).toString();
		owned.put(productId, purchaseData);
		return new Intent().putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", purchaseData)
				.putExtra("INAPP_DATA_SIGNATURE", "");
	}

	protected static Bundle response(int code)
	{
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}
}
