// Stand-in for the game engine's activity: it hands reported exceptions to the given ExceptionLogger.
package net.asantee.gs2d;

import android.app.Activity;

public class GS2DActivity extends Activity {
	private static ExceptionLogger exceptionLogger;

	public GS2DActivity(ExceptionLogger exceptionLogger) {
		GS2DActivity.exceptionLogger = exceptionLogger;
	}

	public static void logException(Throwable e) {
		exceptionLogger.logException(e);
	}
}
