// Stand-in for the game engine's activity: no renderer; it offers each command line to the inserted
// listeners in order until one handles it.
package net.asantee.ethanon;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

import net.asantee.gs2d.ExceptionLogger;
import net.asantee.gs2d.GS2DActivity;
import net.asantee.gs2d.io.NativeCommandListener;

public class EthanonActivity extends GS2DActivity {
	private final ArrayList<NativeCommandListener> commandListeners = new ArrayList<NativeCommandListener>();

	public EthanonActivity(String expansionFilePathSDKey, ExceptionLogger exceptionLogger) {
		super(exceptionLogger);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dimNavigationBar();
	}

	public void setFixedFrameRate(int rate) {
		// No renderer here: the frame rate has nothing to drive.
	}

	public void insertCommandListener(NativeCommandListener listener) {
		commandListeners.add(listener);
	}

	public boolean executeCommand(String commandLine) {
		String[] tokens = commandLine.split(" ");
		for (NativeCommandListener listener : commandListeners) {
			if (listener.execute(commandLine, tokens)) {
				return true;
			}
		}
		return false;
	}

	public void dimNavigationBar() {
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
	}

	public void toast(final String text, final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
			}
		});
	}
}
