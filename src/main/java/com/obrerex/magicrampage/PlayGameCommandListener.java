/*
 * Bridges text commands from the native GS2D engine to Google Play Games sign-in, cloud save
 * slots, achievements and leaderboards. The constructor publishes the login system and subplatform
 * to shared data, builds a GoogleCloudDataManager bound to this listener, and calls check so the
 * login keys match the activity's current sign-in state. The native side sees login state only
 * through the SD_STATUS, SD_PLAYER_NAME and SD_ACCOUNT_NAME shared-data keys, which
 * setupLogInState and setupLogOutState rewrite. The activity reports results through
 * onSignInSucceeded or onSignInFailed. On success the listener loads slots and then runs the
 * Runnables that execute queued when a leaderboard or achievement screen was requested before
 * sign-in.
 */
package com.obrerex.magicrampage;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.obrerex.base.magicrampage.CloudDataManager;
import com.obrerex.base.magicrampage.MagicRampageBaseApplication;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;

import java.util.LinkedList;

import net.asantee.gs2d.GS2DJNI;
import net.asantee.gs2d.io.NativeCommandListener;

public class PlayGameCommandListener implements NativeCommandListener {
	public static String CMD_LOGIN = "login";
	public static String CMD_LOGOUT = "logout";
	public static String CMD_SYNC = "sync";
	public static String CMD_LOAD_SLOTS = "loadSlots";
	public static String CMD_UNLOCK_ACHIEVEMENT = "unlock";
	public static String CMD_SCORE = "score";
	public static String CMD_OPEN_LEADERBOARDS = "openLeaderboards";
	public static String CMD_OPEN_ACHIEVEMENTS = "openAchievements";
	public static String ARG_GOOGLE_SERVICE = "google";
	
	/**
	 * Shared-data keys read by native code. Status holds the string "true" or "false", and both
	 * names are empty strings while logged out.
	 */
	public static String SD_STATUS = "com.obrerex.magicrampage.login.loggedIn";
	public static String SD_PLAYER_NAME = "com.obrerex.magicrampage.login.playerName";
	public static String SD_ACCOUNT_NAME = "com.obrerex.magicrampage.login.accountName";
	public static String SD_LOGIN_SYSTEM = "com.obrerex.magicrampage.login.loginSystem";
	
	/**
	 * Request codes for the two Play Games screens, used by both execute and StartGamesIntent, so
	 * a result arrives under the same code whether the screen opened at once or after sign-in.
	 */
	public static int REQUEST_LEADERBOARD = 49344;
	public static int REQUEST_ACHIEVEMENTS = 49345;
	/**
	 * Filled by execute while signed out and drained in insertion order by
	 * runScheduledLoginOperations once sign-in succeeds.
	 */
	public LinkedList<Runnable> scheduledOperationsAfterLogin = new LinkedList<Runnable>();
	private MagicRampagePlayGameActivity activity = null;
	private CloudDataManager cloudDataManager;
	
	/**
	 * Shared data is set before the cloud manager is built, and check runs last so the login keys
	 * already reflect a session the activity may hold.
	 */
	protected PlayGameCommandListener(MagicRampagePlayGameActivity activity) {
		this.activity = activity;
		
		GS2DJNI.setSharedData(SD_LOGIN_SYSTEM, ARG_GOOGLE_SERVICE);
		GS2DJNI.setSharedData(MagicRampageBaseApplication.SD_SUBPLATFORM, ARG_GOOGLE_SERVICE);
		cloudDataManager = new GoogleCloudDataManager(this, activity);
		check();
	}
	
	public MagicRampagePlayGameActivity getActivity() {
		return activity;
	}
	
	public void onSignInFailed() {
		setupLogOutState();
	}
	
	/**
	 * Publishes logged-in state first, then asks the cloud manager for slots, then opens any
	 * queued screens, which need the signed-in API client.
	 */
	public void onSignInSucceeded() {
		setupLogInState();
		cloudDataManager.loadSlots();
		runScheduledLoginOperations();
	}
	
	/**
	 * The queue is cleared after the loop rather than during it, because removing from a
	 * LinkedList inside a for-each throws ConcurrentModificationException. Each Runnable therefore
	 * runs once.
	 */
	private void runScheduledLoginOperations() {
		for (Runnable r : scheduledOperationsAfterLogin) {
			r.run();
		}		
		scheduledOperationsAfterLogin.clear();
	}
	
	/**
	 * Returns true only when the activity reports a signed-in client. Either branch rewrites all
	 * three login keys.
	 */
	public boolean check() {
		boolean result = false;
		if(activity.isSignedIn()) {
			setupLogInState();
			result = true;
		} else {
			setupLogOutState();	
		}
		return result;
	}
	
	/**
	 * Status becomes "true" before the player query. If the query throws, status stays "true", the
	 * names keep their previous values, and the exception text is shown as a toast. Without
	 * GET_ACCOUNTS the account name is published as "no-permission".
	 */
	private void setupLogInState() {
		setLoginSharedDataStatus(true);
		try {
			GoogleApiClient client = activity.getApiClient();
			Player currentPlayer = Games.Players.getCurrentPlayer(client);
			String accountName = "no-permission";
			if(activity.checkCallingOrSelfPermission(Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
				accountName = Games.getCurrentAccountName(client);	
			}
			setPlayerName(currentPlayer.getDisplayName(), accountName);
		} catch (Exception exception) {
			Toast.makeText(activity, exception.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
		}
	}
	
	private void setupLogOutState() {
		setLoginSharedDataStatus(false);
		setPlayerName("", "");
	}
	
	private void setLoginSharedDataStatus(boolean status) {
		GS2DJNI.setSharedData(SD_STATUS, status ? "true" : "false");
	}
	
	private void setPlayerName(String name, String accountName) {
		GS2DJNI.setSharedData(SD_PLAYER_NAME, name);
		GS2DJNI.setSharedData(SD_ACCOUNT_NAME, accountName);
	}
	
	public String getPlayerNameFromSharedData() {
		return GS2DJNI.getSharedData(SD_PLAYER_NAME);
	}
	
	public String getAccountNameFromSharedData() {
		return GS2DJNI.getSharedData(SD_ACCOUNT_NAME);
	}
	
	@Override
	public boolean execute(String commandLine, String[] tokens) {
		boolean commandFound = false;
		String category = tokens[0];
		// The length check keeps "login" without an argument from indexing past the array.
		if( tokens.length >= 2 && category.equals(CMD_LOGIN) && tokens[1].equals(ARG_GOOGLE_SERVICE)) {
			commandFound = true;
			activity.beginUserInitiatedSignIn();
		} else if(category.equals(CMD_LOGOUT)) {
			commandFound = true;
			activity.signOut();
			setupLogOutState();
		} else if(activity.isSignedIn()) {
			if(category.equals(CMD_SYNC)) {
				commandFound = true;
				// Integer.parseInt throws NumberFormatException for a non-numeric slot token, and
				// the exception leaves execute.
				int slotNumber = Integer.parseInt(tokens[1]);
				cloudDataManager.writeSharedDataToSlot(slotNumber);
			} else if(category.equals(CMD_LOAD_SLOTS)) {
				commandFound = true;
				cloudDataManager.loadSlots();
			} else if(category.equals(CMD_UNLOCK_ACHIEVEMENT)) {
				commandFound = true;
				Games.Achievements.unlock(activity.getApiClient(), tokens[1]);
			} else if(category.equals(CMD_SCORE)) {
				commandFound = true;
				String id = tokens[1];
				long value = Long.parseLong(tokens[2]);
				Games.Leaderboards.submitScore(activity.getApiClient(), id, value);
			} else if(category.equals(CMD_OPEN_LEADERBOARDS)) {
				commandFound = true;
				activity.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(activity.getApiClient()), REQUEST_LEADERBOARD);
			} else if(category.equals(CMD_OPEN_ACHIEVEMENTS)) {
				commandFound = true;
				activity.startActivityForResult(Games.Achievements.getAchievementsIntent(activity.getApiClient()), REQUEST_ACHIEVEMENTS);
			}			
		} else {
			// Not signed in yet: sign in first and open the requested screen afterwards
			if(category.equals(CMD_OPEN_LEADERBOARDS)) {
				// Sign-in starts before the Runnable is queued, and the queue is drained only in
				// onSignInSucceeded.
				activity.beginUserInitiatedSignIn();
				scheduledOperationsAfterLogin.add(new StartGamesIntent(activity, GameIntent.ALL_LEADERBOARDS));
				commandFound = true;
			} else if(category.equals(CMD_OPEN_ACHIEVEMENTS)) {
				activity.beginUserInitiatedSignIn();
				scheduledOperationsAfterLogin.add(new StartGamesIntent(activity, GameIntent.ACHIEVEMENTS));
				commandFound = true;
			}
		}
		return commandFound;
	}
	
	public enum GameIntent {
		ACHIEVEMENTS,
		ALL_LEADERBOARDS,
	}
	
	/**
	 * Deferred form of the open-screen commands. It maps each GameIntent to the same intent and
	 * request code that execute uses directly when signed in.
	 */
	private class StartGamesIntent implements Runnable {
		private MagicRampagePlayGameActivity activity;
		private GameIntent gameIntent;
		public StartGamesIntent(MagicRampagePlayGameActivity activity, GameIntent gameIntent) {
			this.activity = activity;
			this.gameIntent = gameIntent;
		}
		@Override
		public void run() {
			Intent intent = null;
			int requestCode = 0;
			switch(gameIntent) {
			case ACHIEVEMENTS:
				intent = Games.Achievements.getAchievementsIntent(activity.getApiClient());
				requestCode = REQUEST_ACHIEVEMENTS;
				break;
			case ALL_LEADERBOARDS:
				intent = Games.Leaderboards.getAllLeaderboardsIntent(activity.getApiClient());
				requestCode = REQUEST_LEADERBOARD;
				break;
			}
			activity.startActivityForResult(intent, requestCode);
		}		
	}
}
