/*
 * Wraps the store's in-app billing service for one-time items. startSetup binds the service, and
 * the service field is filled only when the binding connects, so querying, buying and consuming
 * need a setup that has reported success. A purchase spans two calls: launchPurchaseFlow stores
 * the request code and listener, and handleActivityResult, fed the activity's result, completes
 * and clears them. Querying and consuming run on new threads and post their answers through
 * mainHandler. Both places that build a Purchase from service data first pass verifyPurchase.
 */
package com.obrerex.vending.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Talks to the store's in-app billing service (API version 3, item type "inapp"). Answers reach the
 * listeners on the main thread.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * This class's own codes run from -1001 to -1008; IabResult.isSuccess counts only 0 as
	 * success, so each of them is a failure.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_MISSING_TOKEN = -1007;
	public static final int IABHELPER_UNKNOWN_ERROR = -1008;

	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";

	/**
	 * The application context is kept, so the service binding does not hold the context that was
	 * passed in.
	 */
	private Context context;
	private String base64PublicKey;
	/**
	 * Null until the binding connects, and null again after a disconnect or dispose.
	 */
	private IInAppBillingService service;
	/**
	 * Non-null only while a binding is held, which tells dispose whether to unbind.
	 */
	private ServiceConnection serviceConnection;
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Only one pending purchase is tracked: a second launch replaces the first one's request code
	 * and listener.
	 */
	private int requestCode;
	private OnIabPurchaseFinishedListener purchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context context, String base64PublicKey) {
		this.context = context.getApplicationContext();
		this.base64PublicKey = base64PublicKey;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				// The connection object is kept, so dispose can still unbind after the service
				// drops.
				service = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = IInAppBillingService.Stub.asInterface(binder);
				try {
					// A response of 0 means billing is supported; any other code is handed to the
					// listener as the failure.
					int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
					listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
							? "Setup successful." : "Billing v3 is not supported."));
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while setting up."));
				}
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Naming the store package makes the intent explicit, which bindService needs on current
		// Android versions, and limits the binding to that app.
		intent.setPackage("com.android.vending");
		if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
			// Cleared so that dispose skips unbinding; the listener hears code 3 at once, on the
			// calling thread.
			serviceConnection = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable."));
		}
	}

	public void dispose() {
		if (serviceConnection != null) {
			context.unbindService(serviceConnection);
			serviceConnection = null;
		}
		service = null;
	}

	/**
	 * Reads the owned purchases in a background thread, keeping those whose signature verifies.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				Inventory inventory = new Inventory();
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				try {
					Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
					int response = owned.getInt("RESPONSE_CODE");
					if (response != BILLING_RESPONSE_RESULT_OK) {
						result = new IabResult(response, "Error refreshing inventory.");
					} else {
						ArrayList<String> purchaseData = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
						// The lists are parallel, signature i belonging to data i. An item that
						// fails verification is dropped without failing the query.
						for (int i = 0; i < purchaseData.size(); i++) {
							if (verifyPurchase(purchaseData.get(i), signatures.get(i))) {
								inventory.addPurchase(new Purchase(purchaseData.get(i)));
							}
						}
					}
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					// One unparsable item fails the whole query.
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing purchase data.");
				}
				// A failed query always hands the listener a null inventory, never a partial one.
				final Inventory finalInventory = result.isSuccess() ? inventory : null;
				final IabResult finalResult = result;
				mainHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(finalResult, finalInventory);
					}
				});
			}
		};
		thread.start();
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		try {
			Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
				return;
			}
			PendingIntent buyIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// These are stored only once the store returns a buy intent, so a refusal above leaves
			// an earlier pending purchase untouched.
			this.requestCode = requestCode;
			purchaseListener = listener;
			// The answer arrives in the activity's onActivityResult under requestCode, which must
			// pass it on to handleActivityResult.
			activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (SendIntentException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow."), null);
		}
	}

	/**
	 * Finishes the purchase flow started with the same request code; false for any other request.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A result for another request code, or one arriving with no purchase pending, is left to
		// other handlers.
		if (requestCode != this.requestCode || purchaseListener == null) {
			return false;
		}
		IabResult result;
		Purchase purchase = null;
		// The checks run in this order: RESULT_CANCELED gives -1005 whatever the data, a null
		// Intent gives -1002, and any other non-OK result gives -1006. After those come a nonzero
		// RESPONSE_CODE, missing data or signature (-1008), a bad signature (-1003) and unparsable
		// JSON (-1002).
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		} else if (data == null) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in purchase result.");
		} else {
			// A missing RESPONSE_CODE counts as 0, so an Intent without extras passes this check
			// and then fails on the missing data with -1008.
			int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			if (resultCode != Activity.RESULT_OK) {
				result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
			} else if (response != BILLING_RESPONSE_RESULT_OK) {
				result = new IabResult(response, "Problem purchasing item.");
			} else if (purchaseData == null || signature == null) {
				result = new IabResult(IABHELPER_UNKNOWN_ERROR, "No purchase data or signature in purchase result.");
			} else if (!verifyPurchase(purchaseData, signature)) {
				result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
			} else {
				try {
					purchase = new Purchase(purchaseData);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success.");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
				}
			}
		}
		OnIabPurchaseFinishedListener listener = purchaseListener;
		// Cleared before the call, so a callback that starts another purchase keeps its new
		// listener, and a repeat of this result returns false.
		purchaseListener = null;
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				IabResult result;
				// Purchase stores "" when its JSON has neither "token" nor "purchaseToken", so
				// such a purchase fails with -1007 and the service is never called.
				if (purchase.getToken().equals("")) {
					result = new IabResult(IABHELPER_MISSING_TOKEN, "Purchase is missing its token: " + purchase.getSku());
				} else {
					try {
						int response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
						result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
								? "Consumed " + purchase.getSku() : "Error consuming " + purchase.getSku());
					} catch (RemoteException e) {
						result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
					}
				}
				final IabResult finalResult = result;
				mainHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		};
		thread.start();
	}

	/**
	 * Checks the signature of the purchase data with the public key; a key or signature that cannot be
	 * read verifies nothing.
	 */
	private boolean verifyPurchase(String purchaseData, String signature) {
		try {
			// The purchase JSON is checked as an SHA-1 with RSA signature, against the Base64 text
			// of an X.509 encoded public key.
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT))));
			// getBytes uses the default charset, which is UTF-8 on Android.
			verifier.update(purchaseData.getBytes());
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException e) {
			return false;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
