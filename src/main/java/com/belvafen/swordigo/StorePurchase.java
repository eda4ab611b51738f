/*
 * Parses one purchase's data JSON into product id, purchase state and token; a missing productId
 * or purchaseState makes the constructor throw JSONException, while a missing purchaseToken leaves
 * an empty string.
 */
package com.belvafen.swordigo;

import org.json.JSONException;
import org.json.JSONObject;

// A purchase, read from the billing service's purchase data JSON.
public class StorePurchase
{
	String productId;
	int purchaseState;
	String token;

	public StorePurchase(String itemType, String purchaseData, String signature) throws JSONException
	{
		JSONObject o = new JSONObject(purchaseData);
		productId = o.getString("productId");
		purchaseState = o.getInt("purchaseState");
		token = o.optString("purchaseToken");
	}

	public String getProductId()
	{
		return productId;
	}

	public int getPurchaseState()
	{
		return purchaseState;
	}

	public String getToken()
	{
		return token;
	}
}
