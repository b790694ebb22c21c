/*
 * When its broadcast arrives, asks the expansion downloader library to start
 * EchoesDownloaderService if a download is still required. A NameNotFoundException is caught and
 * its stack trace printed, so the receiver does not crash.
 */
package com.drabelio.games.bfg.echoes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class EchoesAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, EchoesDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
