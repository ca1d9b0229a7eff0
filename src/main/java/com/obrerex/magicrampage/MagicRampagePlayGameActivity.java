/*
 * Extends the base game activity with Google Play games sign-in and in-app billing. onCreate
 * builds the API client before onStart connects it, and registers a PlayGameCommandListener and a
 * BillingManager as command listeners. The connection callbacks report sign-in outcomes to that
 * listener. onActivityResult sends each result, by request code, either to sign-in or to billing.
 */
package com.obrerex.magicrampage;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.obrerex.base.magicrampage.MagicRampageBaseActivity;
import com.obrerex.vending.BillingManager;
import com.google.android.gms.appstate.AppStateManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import net.asantee.gs2d.ExceptionLogger;

public class MagicRampagePlayGameActivity extends MagicRampageBaseActivity
		implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	private static final String NEWSLETTER_URL = "https://games.example/newsletter/latest";
	private static final int REQUEST_SIGN_IN = 9001;

	private GoogleApiClient apiClient;
	private PlayGameCommandListener playGameCommandListener;
	private BillingManager billingManager;
	/**
	 * Set only by beginUserInitiatedSignIn, and cleared on success or when a resolution starts, so
	 * only a sign-in the player asked for can open the account dialog.
	 */
	private boolean userInitiatedSignIn = false;

	public MagicRampagePlayGameActivity(String expansionFilePathSDKey, ExceptionLogger exceptionLogger) {
		super(expansionFilePathSDKey, exceptionLogger, NEWSLETTER_URL);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		apiClient = new GoogleApiClient.Builder(this, this, this)
				.addApi(Games.API).addApi(AppStateManager.API).build();
		playGameCommandListener = new PlayGameCommandListener(this);
		billingManager = new BillingManager(this);
		insertCommandListener(playGameCommandListener);
		insertCommandListener(billingManager);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A silent sign-in: a failure is not resolved.
		apiClient.connect();
	}

	@Override
	protected void onStop() {
		apiClient.disconnect();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		billingManager.destroy();
		super.onDestroy();
	}

	public boolean isSignedIn() {
		return apiClient.isConnected();
	}

	public GoogleApiClient getApiClient() {
		return apiClient;
	}

	public void beginUserInitiatedSignIn() {
		userInitiatedSignIn = true;
		apiClient.connect();
	}

	public void signOut() {
		// Games.signOut needs a connected client, so it comes before disconnect.
		Games.signOut(apiClient);
		apiClient.disconnect();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		userInitiatedSignIn = false;
		playGameCommandListener.onSignInSucceeded();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		if (userInitiatedSignIn && result.hasResolution()) {
			// Cleared before the dialog opens, so if the connect retried after it fails again, the
			// failure is reported instead of opening another dialog.
			userInitiatedSignIn = false;
			try {
				result.startResolutionForResult(this, REQUEST_SIGN_IN);
				return;
			} catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
			}
		}
		playGameCommandListener.onSignInFailed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_SIGN_IN) {
			if (resultCode == RESULT_OK) {
				apiClient.connect();
			} else {
				playGameCommandListener.onSignInFailed();
			}
		} else {
			// Every other request code goes to billing, so billing must never use REQUEST_SIGN_IN.
			billingManager.handleActivityResult(requestCode, resultCode, data);
		}
	}
}
