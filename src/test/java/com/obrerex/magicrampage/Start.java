/*
 * Runs the game as a line-driven session for outside scripts. run starts the activity and, after
 * the launch and after each input line, calls settle, which sleeps, idles the main looper and
 * calls report until report delivers no screen result. report prints new toasts, a newly shown
 * dialog's texts through collectTexts and every started screen through describe; the toasts and
 * dialog fields remember what was already printed so nothing is printed twice.
 */
package com.obrerex.magicrampage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;

import net.asantee.gs2d.GS2DJNI;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: launches the game and reads lines from standard input as the game's scripts send them.
 * KEY=VALUE sets shared data; any other line is a command line offered to the listeners. After each line
 * it prints what changed; a screen started for a result is closed with RESULT_CANCELED. -Daccount=NAME
 * puts that Google account on the device before launch.
 */
public class Start extends GameTest {
	/**
	 * Number of toasts already printed; only the latest toast is printed when the count grows, so
	 * several toasts shown in one step print as one.
	 */
	private int toasts = 0;
	/**
	 * Dialog last printed, compared by identity so a dialog is described once, when it first
	 * becomes the latest.
	 */
	private Dialog dialog = null;

	@Test
	public void run() throws Exception {
		// Log output, including the stubs' service logs, goes to standard output alongside the
		// transcript.
		ShadowLog.stream = System.out;
		if (System.getProperty("account") != null) {
			addAccount(System.getProperty("account"));
		}
		ActivityController<MagicRampageActivity> controller = start();
		MagicRampageActivity activity = controller.get();
		settle(activity);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			System.out.println("> " + line);
			int equals = line.indexOf('=');
			// An '=' at index 0 or a space before the first '=' makes the line a command: gold=5
			// sets key gold to 5, while say a=b and =x go to executeCommand.
			if (equals > 0 && !line.substring(0, equals).contains(" ")) {
				GS2DJNI.setSharedData(line.substring(0, equals), line.substring(equals + 1));
			} else {
				System.out.println(activity.executeCommand(line) ? "handled" : "not handled");
			}
			settle(activity);
		}
		// Ending the lifecycle and settling once more prints whatever the game does while shutting
		// down.
		controller.pause().stop().destroy();
		settle(activity);
	}

	private void settle(Activity activity) throws InterruptedException {
		boolean changed = true;
		while (changed) {
			// Background threads (network, billing) hand their answers to the main looper.
			Thread.sleep(300);
			idle();
			// Another pass runs only after a screen result was delivered, since delivering it can
			// start new screens or background work.
			changed = report(activity);
		}
	}

	private boolean report(Activity activity) {
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		if (ShadowDialog.getLatestDialog() != dialog) {
			dialog = ShadowDialog.getLatestDialog();
			StringBuilder texts = new StringBuilder();
			collectTexts(dialog.getWindow().getDecorView(), texts);
			System.out.println("dialog:" + texts);
		}
		boolean resultGiven = false;
		// Each call takes the next started intent off the shadow's list, so every screen is
		// reported once; a negative request code means it was started without asking for a result
		// and is only printed.
		for (IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null;) {
			System.out.println("screen started" + (started.requestCode >= 0 ? " for result " + started.requestCode : "")
					+ ": " + describe(started.intent));
			if (started.requestCode >= 0) {
				System.out.println("screen closed: RESULT_CANCELED");
				shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
				resultGiven = true;
			}
		}
		return resultGiven;
	}

	/**
	 * Walks the view tree depth first, appending each TextView's text in brackets in child order;
	 * other leaf views add nothing.
	 */
	private static void collectTexts(View view, StringBuilder texts) {
		if (view instanceof TextView) {
			texts.append(" [").append(((TextView) view).getText()).append("]");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	private static String describe(Intent intent) {
		StringBuilder text = new StringBuilder("action=" + intent.getAction() + " data=" + intent.getData());
		Bundle extras = intent.getExtras();
		if (extras != null) {
			for (String key : extras.keySet()) {
				Object value = extras.get(key);
				// Array extras are expanded so, for example, the add-account screen's account
				// types print as [com.google] rather than as an array reference.
				text.append(" ").append(key).append("=")
						.append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
			}
		}
		return text.toString();
	}
}
