/*
 * Tests the consumable purchase command using Robolectric's record of started activities. A
 * request marks its status and message keys "waiting", and the store's answer, delivered by
 * receiveResult, turns the status to "failed" with a message key. A table test checks
 * findMessageKey.
 */
package com.obrerex.magicrampage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.obrerex.vending.BillingManager;
import com.obrerex.vending.util.IabResult;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class BillingTest extends GameTest {
	private static final String STATUS = "com.obrerex.transactionstatus.";
	private static final String MESSAGE = "com.obrerex.transactionmessage.";

	@Test
	public void purchaseWaitsForTheStoreAndFailsWhenTheUserBacksOut() {
		MagicRampageActivity activity = launch();
		assertTrue(command(activity, "requestConsumablePurchase gems_100 order-1"));
		assertEquals("waiting", shared(STATUS + "gems_100"));
		assertEquals("waiting", shared(MESSAGE + "gems_100"));
		IntentForResult store = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(100001, store.requestCode);
		assertEquals("gems_100", store.intent.getStringExtra("sku"));
		// A canceled result matches IabHelper's -1005, which the table below maps to
		// billUserCanceled.
		shadowOf(activity).receiveResult(store.intent, Activity.RESULT_CANCELED, null);
		idle();
		assertEquals("failed", shared(STATUS + "gems_100"));
		assertEquals("billUserCanceled", shared(MESSAGE + "gems_100"));
	}

	@Test
	public void storeAnswersThatCannotBeTrustedFail() {
		MagicRampageActivity activity = launch();
		// The answers follow three branches of IabHelper.handleActivityResult. An unverifiable
		// signature gives -1003 and null data gives -1002. An empty Intent, whose RESPONSE_CODE
		// defaults to 0, gives -1008 for its missing data.
		answer(activity, "gems_200", new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"gems_200\",\"purchaseToken\":\"t1\"}")
				.putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl"));
		assertEquals("billVerificationFailed", shared(MESSAGE + "gems_200"));
		answer(activity, "gems_300", null);
		assertEquals("billBadResponse", shared(MESSAGE + "gems_300"));
		answer(activity, "gems_400", new Intent());
		assertEquals("billError", shared(MESSAGE + "gems_400"));
	}

	@Test
	public void responseCodesMapToMessageKeys() {
		// Codes pair with keys by index; 1 and -1005 share billUserCanceled, and -1008 and 6 share
		// billError.
		int[] codes = { -1007, -1003, -1001, -1002, -1009, -1004, -1005, 1, -1010, -1006, -1008, 6, 5, 7, 8, 4, 3 };
		String[] keys = { "billMissingToken", "billVerificationFailed", "billRemoteException", "billBadResponse",
				"billSubscriptionsNotAvailable", "billSendIntentFailed", "billUserCanceled", "billUserCanceled",
				"billInvalidConsumption", "billUnknownPurchaseResponse", "billError", "billError", "billDeveloperError",
				"billItemAlreadyOwned", "billItemNotOwned", "billItemUnavailable", "billBillingUnavailable" };
		for (int i = 0; i < codes.length; i++) {
			assertEquals(keys[i], BillingManager.findMessageKey(new IabResult(codes[i], "answer")));
		}
		IabResult unlisted = new IabResult(2, "service unavailable");
		// An unlisted code, here 2, yields the result's toString, "IabResult: service unavailable
		// (response: 2)".
		assertEquals(unlisted.toString(), BillingManager.findMessageKey(unlisted));
	}

	private static void answer(MagicRampageActivity activity, String sku, Intent data) {
		command(activity, "requestConsumablePurchase " + sku + " order");
		// Answers the purchase request just started with RESULT_OK and the given data, then runs
		// queued main-thread work before the status is checked.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
		idle();
		assertEquals("failed", shared(STATUS + sku));
	}
}
