/*
 * Base for the Robolectric tests. start runs the activity through setup and window focus and then
 * drains the main looper. command hands a line to executeCommand and drains again, so posted work
 * has run before assertions. shared, writes and awaitShared read the engine's shared data, and
 * serve and url give network code a loopback HTTP server.
 */
package com.obrerex.magicrampage;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import net.asantee.gs2d.GS2DJNI;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Launches the game as Android does and hands it command lines as the engine does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
	protected static final String LOGIN = "com.obrerex.magicrampage.login.";

	protected static ActivityController<MagicRampageActivity> start() {
		ActivityController<MagicRampageActivity> controller = Robolectric.buildActivity(MagicRampageActivity.class)
				.setup().windowFocusChanged(true);
		idle();
		return controller;
	}

	protected static MagicRampageActivity launch() {
		return start().get();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static boolean command(MagicRampageActivity activity, String line) {
		boolean handled = activity.executeCommand(line);
		idle();
		return handled;
	}

	protected static String shared(String key) {
		return GS2DJNI.getSharedData(key);
	}

	/** The values written to a shared-data key in this test, in order. */
	protected static List<String> writes(String key) {
		List<String> values = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GS2DJNI")) {
			// Each write shows as a "key=value" log line under the GS2DJNI tag; for key "a.state",
			// the line "a.state=downloaded" yields "downloaded".
			if (item.msg.startsWith(key + "=")) {
				values.add(item.msg.substring(key.length() + 1));
			}
		}
		return values;
	}

	/** Waits for a background thread to write the value. */
	protected static void awaitShared(String key, String value) throws InterruptedException {
		// Polls up to 100 times at 50 ms, about five seconds, idling each time so main-thread
		// posts run, and then fails with the last value read.
		for (int i = 0; i < 100 && !shared(key).equals(value); i++) {
			Thread.sleep(50);
			idle();
		}
		if (!shared(key).equals(value)) {
			fail(key + " is " + shared(key) + ", not " + value);
		}
	}

	protected static void addAccount(String name) {
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(name, "com.google"));
	}

	/** A loopback server that answers each request with the status and body, and keeps the request bodies. */
	protected static HttpServer serve(final int status, final String body, final List<String> requests) throws IOException {
		// Port 0 lets the system pick a free port, which url reads back; a backlog of 0 takes the
		// default.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// Each request body is kept before answering, so a test can count requests even
				// when the server answers with an error status.
				requests.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
				byte[] answer = body.getBytes("UTF-8");
				exchange.sendResponseHeaders(status, answer.length);
				exchange.getResponseBody().write(answer);
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	protected static String url(HttpServer server) {
		// The trailing slash lets callers append a path such as "latest".
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
	}
}
