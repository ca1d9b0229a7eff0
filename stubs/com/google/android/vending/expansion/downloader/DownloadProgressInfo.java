// Stand-in for the APK expansion downloader library: how far a download has come.
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
    public long mOverallProgress;
}
