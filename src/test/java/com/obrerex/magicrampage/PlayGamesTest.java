/*
 * Plays Google Play sign-in, cloud save slots, achievements, leaderboards and the slot backup
 * upload through the game's text commands, reading outcomes from the shared data store or from the
 * screens the activity starts. The Play services stubs keep slots, versions, achievements and
 * scores in memory and hand results to the main looper, so tests that deliver a screen result call
 * idle() before asserting. Save-slot tests compare shared keys under LOGIN with copies under the
 * local prefix, and the two-device test launches twice so that two activities write one slot.
 */
package com.obrerex.magicrampage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.asantee.gs2d.GS2DJNI;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class PlayGamesTest extends GameTest {

	@Test
	public void signInWithAnAccountPublishesThePlayer() {
		addAccount("ana@example.com");
		launch();
		assertEquals("true", shared(LOGIN + "loggedIn"));
		assertEquals("ana", shared(LOGIN + "playerName"));
		// Without GET_ACCOUNTS the account name is published as no-permission, while the player
		// name still arrives because the stub player takes the account's text before '@'.
		assertEquals("no-permission", shared(LOGIN + "accountName"));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		// Relaunching after the grant is what publishes the real account name, since the first
		// launch ran without the permission.
		launch();
		assertEquals("ana@example.com", shared(LOGIN + "accountName"));
	}

	@Test
	public void signInWithoutAnAccountAsksForOne() {
		MagicRampageActivity activity = launch();
		assertTrue(command(activity, "login google"));
		// With no account on the device the stub client's connection fails with a resolution,
		// which the activity starts for a result as the system add-account screen.
		IntentForResult addAccount = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_ADD_ACCOUNT, addAccount.intent.getAction());
		shadowOf(activity).receiveResult(addAccount.intent, Activity.RESULT_CANCELED, null);
		idle();
		// Cancelling leaves the player signed out: every write of loggedIn so far has been false.
		assertEquals(Arrays.asList("false", "false", "false"), writes(LOGIN + "loggedIn"));

		command(activity, "login google");
		// The account is added before RESULT_OK is delivered, so the connection that follows finds
		// it as the device's first Google account.
		addAccount("new@example.com");
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		idle();
		assertEquals("true", shared(LOGIN + "loggedIn"));
	}

	@Test
	public void logoutClearsThePlayer() {
		addAccount("leo@example.com");
		MagicRampageActivity activity = launch();
		assertTrue(command(activity, "logout"));
		assertFalse(activity.isSignedIn());
		assertEquals("false", shared(LOGIN + "loggedIn"));
		// Logging out empties the player and account names rather than leaving the last signed-in
		// values.
		assertEquals("", shared(LOGIN + "playerName"));
		assertEquals("", shared(LOGIN + "accountName"));
	}

	@Test
	public void syncedSlotComesBackWithLoadSlots() {
		addAccount("sync@example.com");
		MagicRampageActivity activity = launch();
		GS2DJNI.setSharedData(LOGIN + "slot1", "level=7;gold=120");
		assertTrue(command(activity, "sync 1"));
		// Emptying the shared copy after the sync means loadSlots can only restore it from what
		// the stub server stored.
		GS2DJNI.setSharedData(LOGIN + "slot1", "");
		assertTrue(command(activity, "loadSlots"));
		assertEquals("level=7;gold=120", shared(LOGIN + "slot1"));
		assertEquals("loaded", shared(LOGIN + "slotStatus1"));
		assertEquals("true", shared(LOGIN + "cloudDataUpdated"));
	}

	@Test
	public void localFileCopyFillsAMissingOrTooSmallCloudSlot() {
		addAccount("local@example.com");
		// The local copy is set before launch while the stub server has nothing for slot 3, so the
		// stub answers that key as not found and the local copy is what ends up in the shared
		// slot.
		GS2DJNI.setSharedData("com.obrerex.magicrampage.local.slot3", "local save of slot 3");
		MagicRampageActivity activity = launch();
		assertEquals("local save of slot 3", shared(LOGIN + "slot3"));

		// The server now holds the 4-character tiny for slot 2; the longer local copy set next
		// replaces it on the following load, which is the too-small case.
		GS2DJNI.setSharedData(LOGIN + "slot2", "tiny");
		command(activity, "sync 2");
		GS2DJNI.setSharedData("com.obrerex.magicrampage.local.slot2", "local save of slot 2");
		command(activity, "loadSlots");
		assertEquals("local save of slot 2", shared(LOGIN + "slot2"));

		// With both the local and shared copies emptied, the expected value can come from neither
		// of them, only from what the earlier load stored.
		GS2DJNI.setSharedData("com.obrerex.magicrampage.local.slot2", "");
		GS2DJNI.setSharedData(LOGIN + "slot2", "");
		command(activity, "loadSlots");
		assertEquals("local save of slot 2", shared(LOGIN + "slot2"));
	}

	@Test
	public void twoDevicesWritingOneSlotEndWithTheServersData() {
		addAccount("duo@example.com");
		MagicRampageActivity first = launch();
		MagicRampageActivity second = launch();
		// The first device's sync raises the stub's version for slot 0 from 0 to 1; the second
		// device's sync comes from a client that last saw version 0, so the stub stores nothing
		// and marks the key, and its next load gets a conflict carrying the first device's data.
		GS2DJNI.setSharedData(LOGIN + "slot0", "saved on the first device");
		command(first, "sync 0");
		GS2DJNI.setSharedData(LOGIN + "slot0", "saved on the second device");
		command(second, "sync 0");
		command(second, "loadSlots");
		assertEquals("saved on the first device", shared(LOGIN + "slot0"));

		// Clearing the shared copy and loading on the first device shows the server still holds
		// the first device's data after the conflict was settled.
		GS2DJNI.setSharedData(LOGIN + "slot0", "");
		command(first, "loadSlots");
		assertEquals("saved on the first device", shared(LOGIN + "slot0"));
	}

	@Test
	public void achievementsAndBestScoresShowOnTheirScreens() {
		addAccount("champ@example.com");
		MagicRampageActivity activity = launch();
		command(activity, "unlock first_blood");
		command(activity, "score arena 300");
		// The lower 200 does not replace 300, since the stub keeps only a leaderboard's best
		// score.
		command(activity, "score arena 200");
		assertTrue(command(activity, "openAchievements"));
		IntentForResult achievements = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(PlayGameCommandListener.REQUEST_ACHIEVEMENTS, achievements.requestCode);
		assertEquals(Arrays.asList("first_blood"), achievements.intent.getStringArrayListExtra("unlocked"));
		assertTrue(command(activity, "openLeaderboards"));
		IntentForResult leaderboards = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(PlayGameCommandListener.REQUEST_LEADERBOARD, leaderboards.requestCode);
		// The leaderboard screen's intent carries each best score as a long extra keyed by
		// leaderboard id.
		assertEquals(300, leaderboards.intent.getLongExtra("arena", 0));
	}

	@Test
	public void leaderboardsAskedForWhileSignedOutOpenAfterSignIn() {
		MagicRampageActivity activity = launch();
		// Asked while signed out, the command starts the sign-in resolution first; the
		// leaderboards screen is started only after that result comes back OK.
		assertTrue(command(activity, "openLeaderboards"));
		IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
		addAccount("late@example.com");
		shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, null);
		idle();
		IntentForResult leaderboards = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(PlayGameCommandListener.REQUEST_LEADERBOARD, leaderboards.requestCode);
		assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", leaderboards.intent.getAction());
	}

	@Test
	public void slotBackupIsPostedAsAForm() throws Exception {
		List<String> requests = new CopyOnWriteArrayList<String>();
		HttpServer server = serve(200, "ok", requests);
		// postData is given a URL on the local test server; the loop below polls up to 100 times
		// 50 ms, about 5 s, for the server to record a request body.
		new GoogleCloudDataManager(null, launch()).postData(url(server) + "mrdata/", "ana@example.com", "ana", 2, "level=7");
		for (int i = 0; i < 100 && requests.isEmpty(); i++) {
			Thread.sleep(50);
		}
		server.stop(0);
		// The body is form-encoded, so '@' in the email becomes %40 and '=' in the slot content
		// becomes %3D.
		assertEquals("key=06620a14de0b0011d844896818ea382514e2137e&email=ana%40example.com&extra_info=ana"
				+ "&slot_id=2&slot_conteudo=level%3D7", requests.get(0));
	}
}
