/*
 * Holds one product's id, price, title and description, parsed once from the billing service's SKU
 * details JSON and read through getters.
 */
package com.belvafen.swordigo;

import org.json.JSONException;
import org.json.JSONObject;

// A product's details, read from the billing service's SKU details JSON.
public class StoreProduct
{
	String itemType;
	String productId;
	String price;
	String title;
	String description;

	/**
	 * Throws JSONException when productId is missing, while a missing price, title or description
	 * becomes an empty string; itemType comes from the caller and only appears in toString.
	 */
	public StoreProduct(String itemType, String json) throws JSONException
	{
		JSONObject o = new JSONObject(json);
		this.itemType = itemType;
		productId = o.getString("productId");
		price = o.optString("price");
		title = o.optString("title");
		description = o.optString("description");
	}

	public String getProductId()
	{
		return productId;
	}

	public String getPrice()
	{
		return price;
	}

	public String getTitle()
	{
		return title;
	}

	public String getDescription()
	{
		return description;
	}

	@Override
	public String toString()
	{
		return "StoreProduct(" + itemType + "): " + productId + ", " + price + ", " + title;
	}
}
