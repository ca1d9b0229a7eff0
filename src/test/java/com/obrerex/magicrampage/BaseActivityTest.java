/*
 * Robolectric tests of behaviour the game activity gets from its base: the immersive toggle,
 * script exception reports, the rating prompt, the event and link commands, and the newsletter
 * fetch. Each test launches through GameTest and checks shared data, logs, toasts, dialogs or
 * started intents.
 */
package com.obrerex.magicrampage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.obrerex.base.magicrampage.NewsletterDownloader;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.asantee.gs2d.GS2DJNI;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class BaseActivityTest extends GameTest {

	@Test
	public void immersiveToggleTakesEffectAtTheNextLaunch() {
		MagicRampageActivity activity = launch();
		// With the request key at "true", the command shows the toast but writes no "true" to the
		// immersive key in this launch. Only the next launch hides the status and navigation bars
		// and stores "true".
		GS2DJNI.setSharedData("com.obrerex.magicrampage.system.immersiveRequest", "true");
		assertTrue(command(activity, "toggle_emissive"));
		assertEquals(activity.getString(com.obrerex.base.magicrampage.R.string.immersive_toggle_message),
				ShadowToast.getTextOfLatestToast());
		assertFalse(writes("com.obrerex.magicrampage.system.immersive").contains("true"));

		MagicRampageActivity next = launch();
		int hidden = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		assertEquals(hidden, next.getWindow().getDecorView().getSystemUiVisibility() & hidden);
		assertEquals("true", shared("com.obrerex.magicrampage.system.immersive"));
	}

	@Test
	public void scriptExceptionIsReportedOnStopAndCleared() {
		ActivityController<MagicRampageActivity> controller = start();
		GS2DJNI.setSharedData("com.obrerex.scriptExceptions", "null pointer in main.angelscript");
		// The report is checked after stop: the latest Crashlytics log entry must carry the stored
		// message, and the key must then read empty.
		controller.pause().stop();
		List<ShadowLog.LogItem> reports = ShadowLog.getLogsForTag("Crashlytics");
		assertTrue(reports.get(reports.size() - 1).throwable.getMessage().contains("null pointer in main.angelscript"));
		assertEquals("", shared("com.obrerex.scriptExceptions"));
	}

	@Test
	public void ratingPromptWaitsForFourteenLaunchesAndSevenDays() {
		long eightDaysAgo = System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000;
		// Counts are written before each launch. 12 launches eight days back show no dialog, and
		// neither do 13 launches only a minute back. 13 launches eight days back show the prompt,
		// this launch being the fourteenth with both limits met.
		ratingHistory(12, eightDaysAgo);
		launch();
		ratingHistory(13, System.currentTimeMillis() - 60 * 1000);
		launch();
		assertSame(null, ShadowDialog.getLatestDialog());

		ratingHistory(13, eightDaysAgo);
		MagicRampageActivity activity = launch();
		// The rate button is found by its text, the rate string and the app name joined by a
		// space, and its click opens this package's store page.
		button(ShadowDialog.getLatestDialog(), activity.getString(R.string.rate) + " " + activity.getString(R.string.app_name))
				.performClick();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.obrerex.magicrampage", store.getDataString());
	}

	@Test
	public void noThanksStopsTheRatingPromptForGood() {
		ratingHistory(20, System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000);
		MagicRampageActivity activity = launch();
		Dialog prompt = ShadowDialog.getLatestDialog();
		button(prompt, activity.getString(R.string.no_thanks)).performClick();
		assertFalse(prompt.isShowing());
		launch();
		// The next launch, though past both limits, shows no new dialog, so the latest dialog is
		// still the dismissed prompt.
		assertSame(prompt, ShadowDialog.getLatestDialog());
	}

	@Test
	public void logEventGoesToFlurry() {
		assertTrue(command(launch(), "log_event boss_defeated"));
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FlurryAgent");
		assertEquals("event: boss_defeated", logs.get(logs.size() - 1).msg);
	}

	@Test
	public void openUrlOpensTheLinkInABrowser() {
		MagicRampageActivity activity = launch();
		assertTrue(command(activity, "open_url https://games.example/news?id=3"));
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://games.example/news?id=3", browser.getDataString());
	}

	@Test
	public void newsletterBodyLandsInSharedDataAndAFailedFetchKeepsIt() throws Exception {
		List<String> requests = new CopyOnWriteArrayList<String>();
		HttpServer server = serve(200, "<en-note>Season two</en-note>", requests);
		// Constructing the downloader starts the fetch. The body is written from a background
		// request, so the test polls with awaitShared.
		new NewsletterDownloader(url(server) + "latest");
		awaitShared("com.magicrampage.newsletter.latest", "<en-note>Season two</en-note>");
		server.stop(0);

		server = serve(500, "broken", requests);
		new NewsletterDownloader(url(server) + "latest");
		// Waits up to about five seconds for the second request to reach the server, then 200 ms
		// more for the 500 answer to be handled before the value is checked.
		for (int i = 0; i < 100 && requests.size() < 2; i++) {
			Thread.sleep(50);
		}
		Thread.sleep(200);
		server.stop(0);
		assertEquals("<en-note>Season two</en-note>", shared("com.magicrampage.newsletter.latest"));
	}

	private static void ratingHistory(long launches, long firstLaunch) {
		// commit writes synchronously, so the next launch reads these counts.
		RuntimeEnvironment.getApplication().getSharedPreferences("apprater", Context.MODE_PRIVATE).edit()
				.putLong("launch_count", launches).putLong("date_firstlaunch", firstLaunch).commit();
	}

	private static View button(Dialog dialog, String text) {
		ArrayList<View> found = new ArrayList<View>();
		dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// Fails the test when no view in the dialog shows the text; otherwise the last match is
		// used.
		assertFalse(found.isEmpty());
		return found.get(found.size() - 1);
	}
}
