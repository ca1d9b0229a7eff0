/*
 * Serves native requests for consumable in-app products through IabHelper and reports progress in
 * shared data under "com.obrerex.transactionstatus.<sku>" and
 * "com.obrerex.transactionmessage.<sku>". The constructor starts helper setup, and only a
 * successful setup queries inventory asynchronously into the static currentInventory. execute
 * either consumes a purchase that inventory already holds or launches the purchase flow. A
 * successful purchase is then consumed on the UI thread, and the consume outcome writes the final
 * status "success" or "failed". On failure the message key gets a string from findMessageKey. The
 * host activity has to forward activity results to handleActivityResult and call destroy when
 * done.
 */
package com.obrerex.vending;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.obrerex.vending.util.IabHelper;
import com.obrerex.vending.util.IabResult;
import com.obrerex.vending.util.Inventory;
import com.obrerex.vending.util.Purchase;

import net.asantee.gs2d.GS2DJNI;
import net.asantee.gs2d.io.NativeCommandListener;

public class BillingManager implements NativeCommandListener{
	
	protected static final String CMD_REQUEST_CONSUMABLE_PURCHASE = "requestConsumablePurchase";
	private static final int DEFAULT_REQUEST_CODE = 100001;
	private static final String TAG = "MRBilling";
	/**
	 * Static, so it is shared across instances. It stays null until the first inventory query
	 * completes, and until then execute always launches a new purchase flow.
	 */
	protected static Inventory currentInventory;
	private IabHelper mHelper;
	private Activity activity;
	
	/**
	 * Message keys that findMessageKey writes into the transactionmessage shared data when a
	 * purchase or consume fails.
	 */
	public final static String BILLING_REMOTE_EXCEPTION = "billRemoteException";
	public final static String BILLING_BAD_RESPONSE = "billBadResponse";
	public final static String BILLING_VERIFICATION_FAILED = "billVerificationFailed";
	public final static String BILLING_SEND_INTENT_FAILED = "billSendIntentFailed";
	public final static String BILLING_UNKNOWN_PURCHASE_RESPONSE = "billUnknownPurchaseResponse";
	public final static String BILLING_MISSING_TOKEN = "billMissingToken";
	public final static String BILLING_INVALID_CONSUMPTION = "billInvalidConsumption";
	public final static String BILLING_SUBSCRIPTIONS_NOT_AVAILABLE = "billSubscriptionsNotAvailable";
	public final static String BILLING_RESPONSE_RESULT_ERROR = "billError";
	public final static String BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = "billDeveloperError";
	public final static String BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = "billItemAlreadyOwned";
	public final static String BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = "billItemNotOwned";
	public final static String BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = "billItemUnavailable";
	public final static String BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = "billBillingUnavailable";
	public final static String BILLING_RESPONSE_RESULT_USER_CANCELED = "billUserCanceled";
	
	/**
	 * Setup is asynchronous. A failed setup is only logged, and no inventory query follows.
	 */
	public BillingManager(Activity activity) {
		this.activity = activity;
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
		mHelper = new IabHelper(activity, base64EncodedPublicKey);
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					Log.e(TAG, "Problem setting up In-app Billing: " + result.toString());
				} else {
					Log.i(TAG, "In-app Billing successfully set");
					mHelper.queryInventoryAsync(new QueryInventoryFinishedListener());
				}
			}
		});
	}
	/**
	 * Disposes the helper and nulls the field, so a second call does nothing.
	 */
	public void destroy() {
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
	}
	@Override
	public boolean execute(String commandLine, String[] tokens) {
		boolean result = false;
		String cmd = tokens[0];
		if(cmd.equals(CMD_REQUEST_CONSUMABLE_PURCHASE)) {
			String productSku = tokens[1];
			boolean shouldRequestPurchase = true;
			if(currentInventory != null) {
				if(currentInventory.hasPurchase(productSku)) {
					Log.i(TAG, "Purchase already exist. Consuming...");
					mHelper.consumeAsync(currentInventory.getPurchase(productSku), new ConsumeFinishedListener(productSku));
					shouldRequestPurchase = false;
				}
			}
			if(shouldRequestPurchase) {
				Log.i(TAG, "Requesting purchase...");
				mHelper.launchPurchaseFlow(activity, productSku, DEFAULT_REQUEST_CODE, 
						new ConsumablePurchaseFinishedListener(activity, productSku, mHelper), tokens[2]);
				// Both keys are written after launchPurchaseFlow returns, so the native side sees
				// "waiting" once the flow has been started.
				GS2DJNI.setSharedData("com.obrerex.transactionstatus." + productSku, "waiting");
				GS2DJNI.setSharedData("com.obrerex.transactionmessage." + productSku, "waiting");
			}
			result = true;
		}
		return result;
	}
	/**
	 * The flow's result comes back through the host activity's onActivityResult. The boolean is
	 * the helper's answer to whether it handled that result.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}
	class QueryInventoryFinishedListener implements IabHelper.QueryInventoryFinishedListener {

		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// The inventory is stored without checking result, so it replaces any earlier
			// inventory.
			BillingManager.currentInventory = inventory;
		}
				
	}
	class ConsumeFinishedListener implements IabHelper.OnConsumeFinishedListener {
		private String productSku;
		public ConsumeFinishedListener(String productSku) {
			this.productSku = productSku;
		}
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			// Success updates only the status key, and the message key keeps its earlier value.
			String key = "com.obrerex.transactionstatus." + productSku;
			if(result.isSuccess()) {
				GS2DJNI.setSharedData(key, "success");
				Log.i(TAG, "Consume finished successfuly");
			} else {
				GS2DJNI.setSharedData(key, "failed");
				GS2DJNI.setSharedData("com.obrerex.transactionmessage." + productSku, findMessageKey(result));
				Log.e(TAG, "Consume failed: " + result.toString());
			}
		}
		
	}
	class ConsumablePurchaseFinishedListener implements IabHelper.OnIabPurchaseFinishedListener {
		private String productSku;
		private Activity activity;
		final private IabHelper mHelper;
		public ConsumablePurchaseFinishedListener(Activity activity, String productSku, IabHelper mHelper) {
			this.productSku = productSku;
			this.mHelper = mHelper;
			this.activity = activity;
		}
		@Override
		public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
			final String sku = productSku;
			String key = "com.obrerex.transactionstatus." + sku;
			if (result.isFailure()) {
				Log.e(TAG, "Error purchasing: " + result);
				GS2DJNI.setSharedData(key, "failed");
				GS2DJNI.setSharedData("com.obrerex.transactionmessage." + sku, findMessageKey(result));
				return;
			} else {
				GS2DJNI.setSharedData(key, "waiting");
				Log.i(TAG, "Purchase finished.");
			}
			Runnable consumeRequestRunnable = new Runnable() {
				@Override
				public void run() {
					Log.i(TAG, "Consume requested");
					mHelper.consumeAsync(purchase, new ConsumeFinishedListener(sku));
				}
			};
			// The consume request is posted to the activity's UI thread rather than issued from
			// inside this callback.
			activity.runOnUiThread(consumeRequestRunnable);
		}

	}
	/**
	 * Maps an IabResult response code to a message key, and any code not listed returns
	 * result.toString(). Response 1 shares the user-cancelled key with IABHELPER_USER_CANCELLED,
	 * and 6 shares the generic error key with IABHELPER_UNKNOWN_ERROR. For example, 7 gives
	 * "billItemAlreadyOwned" and 5 gives "billDeveloperError".
	 */
	public static String findMessageKey(IabResult result) {
		String msg = "";
		// Negative codes come from IabHelper, positive ones from the billing service
		switch(result.getResponse()) {
			case IabHelper.IABHELPER_MISSING_TOKEN:
				msg = BILLING_MISSING_TOKEN;
				break;
			case IabHelper.IABHELPER_VERIFICATION_FAILED:
				msg = BILLING_VERIFICATION_FAILED;
				break;
			case IabHelper.IABHELPER_REMOTE_EXCEPTION:
				msg = BILLING_REMOTE_EXCEPTION;
				break;
			case IabHelper.IABHELPER_BAD_RESPONSE:
				msg = BILLING_BAD_RESPONSE;
				break;
			case -1009:
				msg = BILLING_SUBSCRIPTIONS_NOT_AVAILABLE;
				break;
			case IabHelper.IABHELPER_SEND_INTENT_FAILED:
				msg = BILLING_SEND_INTENT_FAILED;
				break;
			case IabHelper.IABHELPER_USER_CANCELLED:
			case 1:
				msg = BILLING_RESPONSE_RESULT_USER_CANCELED;
				break;
			case -1010:
				msg = BILLING_INVALID_CONSUMPTION;
				break;
			case IabHelper.IABHELPER_UNKNOWN_PURCHASE_RESPONSE:
				msg = BILLING_UNKNOWN_PURCHASE_RESPONSE;
				break;
			case IabHelper.IABHELPER_UNKNOWN_ERROR:
			case 6:
				msg = BILLING_RESPONSE_RESULT_ERROR;
				break;
			case 5:
				msg = BILLING_RESPONSE_RESULT_DEVELOPER_ERROR;
				break;
			case 7:
				msg = BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED;
				break;
			case 8:
				msg = BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
				break;
			case 4:
				msg = BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE;
				break;
			case IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
				msg = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				break;
			default:
				msg = result.toString();
		}
		return msg;
	}
}
