/*
 * STAND-IN for the app store's in-app billing service (the store app and its servers are not part
 * of this project and cannot be reached here). It answers as a store would for a user who has
 * bought nothing: no purchases, and no purchase can be made through it. Only a test's own call
 * to setPurchasedForTest() makes it report an item as bought.
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public class InAppBillingService {

	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	public static final String BUY_INTENT = "BUY_INTENT";

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

	private static final ArrayList<String> purchased = new ArrayList<String>();

	/** for tests only: the item counts as bought until clearPurchasesForTest() */
	public static synchronized void setPurchasedForTest(String sku) {
		if (!purchased.contains(sku))
			purchased.add(sku);
	}

	public static synchronized void clearPurchasesForTest() {
		purchased.clear();
	}

	/** the items the user owns */
	public static synchronized Bundle getPurchases(String packageName) {
		Bundle answer = new Bundle();
		answer.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		answer.putStringArrayList(INAPP_PURCHASE_ITEM_LIST, new ArrayList<String>(purchased));
		return answer;
	}

	/** a purchase can't be made here: owned items say so, any other is unavailable */
	public static synchronized Bundle getBuyIntent(String packageName, String sku) {
		Bundle answer = new Bundle();
		answer.putInt(RESPONSE_CODE, purchased.contains(sku) ? BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED
				: BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
		return answer;
	}
}
