// Stand-in for the APK expansion downloader library: the requests a client sends to the download service.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    void onClientUpdated(Messenger clientMessenger);

    void requestContinueDownload();
}
