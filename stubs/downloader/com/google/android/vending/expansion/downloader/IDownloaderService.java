/*
 * Replacement for the Play expansion-file downloader library: the calls a client makes to the
 * download service.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    /** Allows the download over a cellular network. */
    int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

    void requestPauseDownload();

    void requestContinueDownload();

    void setDownloadFlags(int flags);

    /** Makes clientMessenger the one that receives the service's state. */
    void onClientUpdated(Messenger clientMessenger);
}
