/*
 * Replacement for the Play expansion-file downloader library: the download service. Before any
 * download it asks the licence server for the files' addresses; here the licence server is a
 * stand-in that always refuses (no key is made), so the service ends in STATE_FAILED_UNLICENSED
 * and nothing is downloaded over the network.
 */
package com.google.android.vending.expansion.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public abstract class DownloaderService extends Service implements IDownloaderService {
    private static final String LOG_TAG = "DownloaderService";

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case DownloaderServiceMarshaller.MSG_REQUEST_PAUSE_DOWNLOAD:
                requestPauseDownload();
                break;
            case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
                requestContinueDownload();
                break;
            case DownloaderServiceMarshaller.MSG_SET_DOWNLOAD_FLAGS:
                setDownloadFlags(msg.arg1);
                break;
            case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
                onClientUpdated(msg.replyTo);
                break;
            }
        }
    };
    private final Messenger mServiceMessenger = new Messenger(mHandler);
    private Messenger mClient;
    private int mState;

    @Override
    public IBinder onBind(Intent intent) {
        return mServiceMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        askLicenseServer();
        return START_NOT_STICKY;
    }

    private void askLicenseServer() {
        setState(IDownloaderClient.STATE_FETCHING_URL);
        // The licensing server's stand-in answers later, as the server would, and always refuses.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(LOG_TAG, "Licence server: not licensed");
                setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
            }
        });
    }

    private void setState(int state) {
        mState = state;
        Log.d(LOG_TAG, "State " + state);
        if (mClient != null) {
            try {
                mClient.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
            } catch (RemoteException e) {
                Log.e(LOG_TAG, "The client is gone", e);
            }
        }
    }

    @Override
    public void requestPauseDownload() {
        setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
    }

    @Override
    public void requestContinueDownload() {
        askLicenseServer();
    }

    @Override
    public void setDownloadFlags(int flags) {
        Log.d(LOG_TAG, "Flags " + flags);
    }

    /** The new client is sent the current state at once. */
    @Override
    public void onClientUpdated(Messenger clientMessenger) {
        mClient = clientMessenger;
        if (mState != 0) {
            setState(mState);
        }
    }
}
