/*
 * Tests how the expansion file's state reaches shared data under the "com.obrerex.expansionFile."
 * keys. The cases are a missing file, a file of the wrong and of the right size, each download
 * state, and download progress.
 */
package com.obrerex.magicrampage;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

import org.junit.Test;

public class ExpansionFileTest extends GameTest {
	private static final String EF = "com.obrerex.expansionFile.";

	@Test
	public void missingFileNeedsALicenceCheckThatIsRefused() {
		launch();
		// With no file, state goes from "unknown" to "not-downloaded", and the download passes
		// through a licence check that ends in "failed-unlicensed".
		assertEquals(Arrays.asList("unknown", "not-downloaded"), writes(EF + "state"));
		assertEquals(Arrays.asList("waiting", "lvl-check-required", "connected", "failed-unlicensed"), writes(EF + "downloadState"));
	}

	@Test
	public void onlyAFileOfTheRightSizeIsDelivered() throws IOException {
		File obb = new File(Environment.getExternalStorageDirectory(),
				"Android/obb/com.obrerex.magicrampage/main.59.com.obrerex.magicrampage.obb");
		obb.getParentFile().mkdirs();
		// A file one byte shorter than 84629655 counts as not downloaded; only the exact length
		// counts as downloaded, and then its path is published.
		sparseFile(obb, 84629654L);
		launch();
		assertEquals("not-downloaded", shared(EF + "state"));
		sparseFile(obb, 84629655L);
		launch();
		assertEquals("downloaded", shared(EF + "state"));
		assertEquals(obb.getPath(), shared(EF + "path"));
	}

	@Test
	public void downloadStatesMapToSharedData() {
		MagicRampageActivity activity = launch();
		int[] states = { IDownloaderClient.STATE_DOWNLOADING, IDownloaderClient.STATE_FAILED_FETCHING_URL,
				IDownloaderClient.STATE_FAILED_UNLICENSED, IDownloaderClient.STATE_FAILED_SDCARD_FULL,
				IDownloaderClient.STATE_FAILED_CANCELED, IDownloaderClient.STATE_FAILED, IDownloaderClient.STATE_CONNECTING,
				IDownloaderClient.STATE_COMPLETED };
		String[] values = { "downloading", "failed-fetching-url", "failed-unlicensed", "failed-sdcard-full",
				"failed-canceled", "failed", "connecting", "completed" };
		for (int i = 0; i < states.length; i++) {
			activity.onDownloadStateChanged(states[i]);
			assertEquals(values[i], shared(EF + "downloadState"));
		}
		// After the loop, state reads "downloaded"; the later value 1 leaves downloadState at
		// "completed".
		assertEquals("downloaded", shared(EF + "state"));
		activity.onDownloadStateChanged(1);
		assertEquals("completed", shared(EF + "downloadState"));
	}

	@Test
	public void progressIsAPercentageOfTheFile() {
		DownloadProgressInfo progress = new DownloadProgressInfo();
		// 63472242 is about 75 percent of the 84629655-byte file from the size test, and it is
		// published as the string "75".
		progress.mOverallProgress = 63472242L;
		launch().onDownloadProgress(progress);
		assertEquals("75", shared(EF + "downloadProgress"));
	}

	private static void sparseFile(File file, long length) throws IOException {
		// setLength makes a file of the wanted size without writing any content, so only the size
		// decides the outcome.
		RandomAccessFile sparse = new RandomAccessFile(file, "rw");
		sparse.setLength(length);
		sparse.close();
	}
}
