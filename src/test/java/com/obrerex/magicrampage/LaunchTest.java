/*
 * Launches the game activity once and checks what the launch leaves behind: the login system and
 * platform values published as shared data, a signed-out login state, the start-up log lines of
 * the crash-report, analytics and billing stubs, and a single launch counted in the app rater's
 * preferences.
 */
package com.obrerex.magicrampage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class LaunchTest extends GameTest {

	@Test
	public void launchStartsSessionsAndPublishesTheSetup() {
		launch();
		assertEquals("google", shared(LOGIN + "loginSystem"));
		assertEquals("google", shared("com.obrerex.magicrampage.system.subplatform"));
		assertEquals("true", shared("com.obrerex.magicrampage.system.immersiveAvailable"));
		assertEquals("not-downloaded", shared("com.obrerex.expansionFile.state"));
		assertEquals("false", shared(LOGIN + "loggedIn"));
		assertFalse(ShadowLog.getLogsForTag("Crashlytics").isEmpty());
		assertEquals("session started: YOUR_FLURRY_API_KEY", ShadowLog.getLogsForTag("FlurryAgent").get(0).msg);
		assertEquals("In-app Billing successfully set", ShadowLog.getLogsForTag("MRBilling").get(0).msg);
		// The count is exactly 1 because Robolectric gives each test a fresh application, so no
		// earlier launch is stored in these preferences.
		assertEquals(1, RuntimeEnvironment.getApplication().getSharedPreferences("apprater", Context.MODE_PRIVATE)
				.getLong("launch_count", 0));
	}
}
