/*
 * Handles the engine command "open_url <uri>" by starting an ACTION_VIEW intent from the given
 * activity, so the system picks an app such as a browser. Other lines return false.
 */
package com.obrerex.base.magicrampage;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import net.asantee.gs2d.io.NativeCommandListener;

public class ExternalLinkCommandListener implements NativeCommandListener {
	public static final String CMD_OPEN_URL = "open_url";
	private Activity activity;

	public ExternalLinkCommandListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public boolean execute(String commandLine, String[] tokens) {
		if (tokens.length >= 2 && tokens[0].equals(CMD_OPEN_URL)) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(tokens[1])));
			return true;
		}
		return false;
	}
}
