/*
 * On each broadcast it asks the expansion downloader library to start EEDownloaderService if the
 * download still needs it.
 */
package com.obrerex.expansion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/**
 * Restarts the download service when its alarm fires.
 */
public class EEAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, EEDownloaderService.class);
		} catch (NameNotFoundException e) {
			// A failed package lookup is only printed; nothing is restarted.
			e.printStackTrace();
		}
	}
}
