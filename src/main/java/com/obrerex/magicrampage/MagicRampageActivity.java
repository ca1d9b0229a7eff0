/*
 * Main game activity that makes sure the main expansion file is present and reports its status to
 * the native engine through GS2DJNI shared-data keys. onCreate resets those keys, then either
 * publishes the file path at once or starts the downloader service and creates a client stub. The
 * stub connects on resume and disconnects on stop. Once the service connects, it sends state and
 * progress callbacks back here, and these update the keys. onStart also records a launch for the
 * rating prompt, and the constructor hands the base class a Crashlytics-backed exception logger.
 */
package com.obrerex.magicrampage;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.obrerex.expansion.EEDownloaderService;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import net.asantee.gs2d.ExceptionLogger;
import net.asantee.gs2d.GS2DJNI;

public class MagicRampageActivity extends MagicRampagePlayGameActivity implements IDownloaderClient {
    
    /**
     * Download failed: unlicensed by Google Play
     */
    public static final String ARG_EF_DOWNLOAD_STATE_FAILED_UNLICENSED = "failed-unlicensed";

    /**
     * Download failed while fetching the URL
     */
    public static final String ARG_EF_DOWNLOAD_STATE_FAILED_FETCHING_URL = "failed-fetching-url";

    /**
     * If the download fails because the storage filesystem is full
     */
    public static final String ARG_EF_DOWNLOAD_STATE_FAILED_SDCARD_FULL = "failed-sdcard-full";

    /**
     * If the download has been canceled
     */
    public static final String ARG_EF_DOWNLOAD_STATE_FAILED_CANCELED = "failed-canceled";

    /**
     * Generic failure
     */
    public static final String ARG_EF_DOWNLOAD_STATE_FAILED = "failed";

    /**
     * License check required before downloading
     */
    public static final String ARG_EF_DOWNLOAD_STATE_LVL_CHECK_REQUIRED = "lvl-check-required";

    /**
     * Download of the expansion file required
     */
    public static final String ARG_EF_DOWNLOAD_STATE_DOWNLOAD_REQUIRED = "download-required";        

    /**
     * The IDs used to uniquely identify different statuses of downloads
     */
    public static final String ARG_EF_DOWNLOAD_STATE_CONNECTING = "connecting";

    public static final String ARG_EF_DOWNLOAD_STATE_CONNECTED = "connected";

    public static final String ARG_EF_DOWNLOAD_STATE_WAITING = "waiting";

    public static final String ARG_EF_DOWNLOAD_STATE_DOWNLOADING = "downloading";

    public static final String ARG_EF_DOWNLOAD_STATE_COMPLETED = "completed";
    

    public static final String ARG_EF_STATE_UNKNOWN = "unknown";
    
    public static final String ARG_EF_STATE_DOWNLOADED = "downloaded";
    
    public static final String ARG_EF_STATE_NOT_DOWNLOADED = "not-downloaded";
    
    /**
     * Shared-data keys written through GS2DJNI. Download state holds one of the
     * ARG_EF_DOWNLOAD_STATE values, file state holds one of the ARG_EF_STATE values, progress
     * holds a whole percentage or "-", and path holds the full file path.
     */
    public final static String SD_EXPANSION_FILE_DOWNLOAD_STATE = "com.obrerex.expansionFile.downloadState"; // string
    
    public final static String SD_EXPANSION_FILE_STATE = "com.obrerex.expansionFile.state"; // string    
    
    public final static String SD_EXPANSION_FILE_DOWNLOAD_PROGRESS = "com.obrerex.expansionFile.downloadProgress"; // string    
    
    public final static String SD_EXPANSION_FILE_PATH = "com.obrerex.expansionFile.path"; // string
    
    
    public static final boolean IS_MAIN_FILE = true;

    /**
     * Version code and byte size of the expected main expansion file. The file name is built from
     * the version code and presence is checked against this exact size, so both must match the
     * delivered file.
     */
    public static final int EXPANSION_MAIN_FILE_VERSION_CODE = 59;

    public static final long EXPANSION_MAIN_FILE_SIZE = 84629655L;
    
    /** 
     * Current values for the expansion files.
     */
    private int versionCode = EXPANSION_MAIN_FILE_VERSION_CODE;
    /**
     * Also the denominator of the progress percentage.
     */
    private long fileSize = EXPANSION_MAIN_FILE_SIZE;
    
    public MagicRampageActivity() {
        // Passes the shared-data key for the file path, and a logger that forwards each exception
        // to Crashlytics.
        super(SD_EXPANSION_FILE_PATH, new ExceptionLogger() {
            public void logException(Throwable e) {
                Crashlytics.logException(e);
            }           
        });
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.start(this);
        initializePackageDownloader();
    }
    
    private void initializePackageDownloader() {
        // Each creation starts from waiting, no progress and unknown state, before the file check
        // overwrites whichever of these applies.
        GS2DJNI.setSharedData(SD_EXPANSION_FILE_DOWNLOAD_STATE, ARG_EF_DOWNLOAD_STATE_WAITING);
        GS2DJNI.setSharedData(SD_EXPANSION_FILE_DOWNLOAD_PROGRESS, "-");
        GS2DJNI.setSharedData(SD_EXPANSION_FILE_STATE, ARG_EF_STATE_UNKNOWN);
    
        // The file counts as delivered only when it exists with exactly fileSize bytes; its name
        // comes from the versionCode field.
        if(!isMainFileDelivered(versionCode, fileSize)) {
            GS2DJNI.setSharedData(SD_EXPANSION_FILE_STATE, ARG_EF_STATE_NOT_DOWNLOADED);
            // The pending intent reopens this activity, clearing activities above it, and is
            // handed to the downloader service for its notification.
            Intent notifierIntent = new Intent(this, getClass());
            notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
    
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    notifierIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    
            // Stays -1 if the package lookup throws. That value matches none of the result codes,
            // so the stub is still created and the download state stays "waiting".
            int startResult = -1;
            try {
                startResult = DownloaderClientMarshaller
                        .startDownloadServiceIfRequired(this, pendingIntent,
                                EEDownloaderService.class);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("EthanonActivity", "Cannot find own package! MAYDAY!");
                e.printStackTrace();
            }
    
            if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                // The stub exists only on this path, so onResume and onStop connect it only when a
                // download may run.
                downloaderClientStub = DownloaderClientMarshaller.CreateStub(this,EEDownloaderService.class);
                if(startResult == DownloaderClientMarshaller.LVL_CHECK_REQUIRED) GS2DJNI.setSharedData(SD_EXPANSION_FILE_DOWNLOAD_STATE, ARG_EF_DOWNLOAD_STATE_LVL_CHECK_REQUIRED);
                else if(startResult == DownloaderClientMarshaller.DOWNLOAD_REQUIRED) GS2DJNI.setSharedData(SD_EXPANSION_FILE_DOWNLOAD_STATE, ARG_EF_DOWNLOAD_STATE_DOWNLOAD_REQUIRED);
            } else {
                // The service reported nothing to download, so the path is published as if the
                // download had finished.
                flagDownloadCompleted(); //No download required
            }
        } else {
            flagDownloadCompleted(); //No need to download
        }    
    }
    
    @Override
    protected void onStart() {
            super.onStart();
            // onStart runs each time the activity becomes visible, so returns from the background
            // also count as launches for the rating prompt.
            AppRater.appLaunched(this);
    }
    
    /*Package Downloader*/
    /**
     * Checks whether the main expansion file exists with the expected size.
     * 
     * @return true if the main expansion file is present
     */
    boolean isMainFileDelivered(int versionCode, long fileSize) {
        String fileName = getMainExpansionAPKFileName();
        return Helpers.doesFileExist(this, fileName, fileSize, false);
    }


    /**
     * Helper function to get the Obb file path
     */
    private String getMainExpansionAPKFilePath() {
        return Helpers.generateSaveFileName(this, getMainExpansionAPKFileName());
    }

    /**
     * Helper function to get the Obb file name
     */
    private String getMainExpansionAPKFileName() {
        return Helpers.getExpansionAPKFileName(this, IS_MAIN_FILE, versionCode);
    }    

    /**
     * Proxy to the download service, created in onServiceConnected.
     */
    protected IDownloaderService remoteService;

    protected IStub downloaderClientStub;
    
    @Override
    public void onServiceConnected(Messenger m) {
        remoteService = DownloaderServiceMarshaller.CreateProxy(m);
        // Registers the stub's messenger so the service sends state and progress callbacks here,
        // then asks the service to continue the download.
        remoteService.onClientUpdated(downloaderClientStub.getMessenger());
        remoteService.requestContinueDownload();
        GS2DJNI.setSharedData(SD_EXPANSION_FILE_DOWNLOAD_STATE, ARG_EF_DOWNLOAD_STATE_CONNECTED);
    }    

    /**
     * Maps the library's download states to the shared-data strings. It starts from the current
     * value, so any state not listed, such as a pause, keeps the previous string. CONNECTING falls
     * into the default branch, which only breaks. Completion also publishes the file path.
     */
    @Override
    public void onDownloadStateChanged(int newState) {
        /**
         * Called when the state of the download changes.
         * 
         * @param newState
         *            one of the STATE_* constants defined in IDownloaderClient
         */    
        String downloadState = GS2DJNI.getSharedData(SD_EXPANSION_FILE_DOWNLOAD_STATE);
        switch (newState) {
        case IDownloaderClient.STATE_DOWNLOADING:
            downloadState = ARG_EF_DOWNLOAD_STATE_DOWNLOADING;
            break;
        case IDownloaderClient.STATE_COMPLETED:
            downloadState = ARG_EF_DOWNLOAD_STATE_COMPLETED;
            flagDownloadCompleted();
            break;
        case IDownloaderClient.STATE_FAILED_FETCHING_URL:
            downloadState = ARG_EF_DOWNLOAD_STATE_FAILED_FETCHING_URL;
            break;
        case IDownloaderClient.STATE_FAILED_UNLICENSED:
            downloadState = ARG_EF_DOWNLOAD_STATE_FAILED_UNLICENSED;
            break;
        case IDownloaderClient.STATE_FAILED_SDCARD_FULL:
            downloadState = ARG_EF_DOWNLOAD_STATE_FAILED_SDCARD_FULL;
            break;
        case IDownloaderClient.STATE_FAILED_CANCELED:
            downloadState = ARG_EF_DOWNLOAD_STATE_FAILED_CANCELED;
            break;
        case IDownloaderClient.STATE_FAILED:
            downloadState = ARG_EF_DOWNLOAD_STATE_FAILED;
            break;
        case IDownloaderClient.STATE_CONNECTING:
            downloadState = ARG_EF_DOWNLOAD_STATE_CONNECTING;
        default:
            break;
        }    
        GS2DJNI.setSharedData(SD_EXPANSION_FILE_DOWNLOAD_STATE, downloadState);
    }

    /**
     * Sets the path before the state, so the path key is already filled when the state reads
     * downloaded.
     */
    private void flagDownloadCompleted() {
        GS2DJNI.setSharedData(SD_EXPANSION_FILE_PATH, getMainExpansionAPKFilePath());
        GS2DJNI.setSharedData(SD_EXPANSION_FILE_STATE, ARG_EF_STATE_DOWNLOADED);
    }
    

    /**
     * Converts overall bytes received to a truncated percentage of fileSize. Example: 42,314,828
     * of 84,629,655 bytes gives 50.0000006, stored as "50"; one byte less gives 49.9999994, stored
     * as "49".
     */
    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        /**
         * Called when there is progress to report on the download.
         * 
         * @param progress
         *            the UI state with progress information
         */    
        long progressPercentage = (long)(progress.mOverallProgress/(double)fileSize * 100);
        GS2DJNI.setSharedData(SD_EXPANSION_FILE_DOWNLOAD_PROGRESS, String.valueOf(progressPercentage));
    }    
    
    @Override
    protected void onResume() {
        // Null when no download was needed, so there is nothing to connect.
        if (null != downloaderClientStub) {
            downloaderClientStub.connect(this);
        }
        super.onResume();
    }    
 
    @Override
    protected void onStop() {
        // Pairs with the connect in onResume, so the stub is only connected while the activity is
        // started.
        if (null != downloaderClientStub) {
            downloaderClientStub.disconnect(this);
        }
        super.onStop();
    }     
}
