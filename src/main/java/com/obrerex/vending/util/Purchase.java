package com.obrerex.vending.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service reports it in its JSON purchase data.
 */
public class Purchase {
	private String sku;
	private String token;

	Purchase(String jsonPurchaseInfo) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		sku = o.optString("productId");
		token = o.optString("token", o.optString("purchaseToken"));
	}

	String getSku() {
		return sku;
	}

	String getToken() {
		return token;
	}
}
