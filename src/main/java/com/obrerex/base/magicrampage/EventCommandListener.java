/*
 * Turns the engine command line "log_event <name>" into a Flurry event. Any other line, or one
 * without a name, returns false as unhandled.
 */
package com.obrerex.base.magicrampage;

import com.flurry.android.FlurryAgent;

import net.asantee.gs2d.io.NativeCommandListener;

public class EventCommandListener implements NativeCommandListener {
	public static final String CMD_LOG_EVENT = "log_event";

	@Override
	public boolean execute(String commandLine, String[] tokens) {
		if (tokens.length >= 2 && tokens[0].equals(CMD_LOG_EVENT)) {
			FlurryAgent.logEvent(tokens[1]);
			return true;
		}
		return false;
	}
}
