package com.drabelio.games.bfg.echoes;

import com.google.android.vending.expansion.downloader.DownloaderService;

/**
 * Downloads the main expansion file. InitialActivity starts and binds it, and EchoesAlarmReceiver
 * starts it again on an alarm.
 */
public class EchoesDownloaderService extends DownloaderService {
}
