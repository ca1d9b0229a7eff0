package com.obrerex.vending.util;

import java.util.HashMap;

/**
 * The verified purchases that the user owns, by SKU.
 */
public class Inventory {
	private HashMap<String, Purchase> purchases = new HashMap<String, Purchase>();

	public boolean hasPurchase(String sku) {
		return purchases.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	void addPurchase(Purchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}
}
