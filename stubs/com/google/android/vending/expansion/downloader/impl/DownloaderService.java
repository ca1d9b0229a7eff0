// Stand-in for the APK expansion downloader library's service and Google Play's licence server, which
// refuses every licence check, so no download starts.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

/**
 * Unlike the library, this stub never calls getPublicKey, getSALT or getAlarmReceiverClassName,
 * and answers every continue request with STATE_FAILED_UNLICENSED once a client has registered;
 * continue requests before that are dropped.
 */
public abstract class DownloaderService extends Service {
    private Messenger client;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE) {
                client = msg.replyTo;
            } else if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD && client != null) {
                // The licence check comes first, and the licence server refuses it.
                try {
                    client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED,
                            IDownloaderClient.STATE_FAILED_UNLICENSED, 0));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    });

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }
}
