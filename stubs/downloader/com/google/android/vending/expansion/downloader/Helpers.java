/*
 * Replacement for the Play expansion-file downloader library: expansion file names and places,
 * and the texts the download screen shows.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import com.telvator.echoes1googfull.R;

import java.io.File;
import java.util.Locale;

public class Helpers {
    /** The text of each state, indexed by the state's number; 0 is no state. */
    private static final int[] STATE_TEXTS = {
            R.string.state_unknown,
            R.string.state_idle,
            R.string.state_fetching_url,
            R.string.state_connecting,
            R.string.state_downloading,
            R.string.state_completed,
            R.string.state_paused_network_unavailable,
            R.string.state_paused_by_request,
            R.string.state_paused_wifi_disabled,
            R.string.state_paused_wifi_unavailable,
            R.string.state_paused_wifi_disabled,
            R.string.state_paused_wifi_unavailable,
            R.string.state_paused_roaming,
            R.string.state_paused_network_setup_failure,
            R.string.state_paused_sdcard_unavailable,
            R.string.state_failed_unlicensed,
            R.string.state_failed_fetching_url,
            R.string.state_failed_sdcard_full,
            R.string.state_failed_cancelled,
            R.string.state_failed,
    };

    /** main.VERSION.PACKAGE.obb, or patch.VERSION.PACKAGE.obb. */
    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    /** The app's OBB folder on the external storage. */
    public static String getSaveFilePath(Context c) {
        return Environment.getExternalStorageDirectory() + "/Android/obb/" + c.getPackageName();
    }

    public static String generateSaveFileName(Context c, String fileName) {
        return getSaveFilePath(c) + File.separator + fileName;
    }

    /** True when the file is in the OBB folder with exactly fileSize bytes. */
    public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
        File file = new File(generateSaveFileName(c, fileName));
        if (!file.exists()) {
            return false;
        }
        if (file.length() == fileSize) {
            return true;
        }
        if (deleteFileOnMismatch) {
            file.delete();
        }
        return false;
    }

    public static int getDownloaderStringResourceIDFromState(int state) {
        return state > 0 && state < STATE_TEXTS.length ? STATE_TEXTS[state] : R.string.state_unknown;
    }

    /** Kilobytes per second, from bytes per millisecond. */
    public static String getSpeedString(float bytesPerMillisecond) {
        return String.format(Locale.US, "%.2f", bytesPerMillisecond * 1000 / 1024);
    }

    /** Hours:minutes:seconds, or minutes:seconds under an hour. */
    public static String getTimeRemaining(long durationInMilliseconds) {
        long seconds = durationInMilliseconds / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** "x.xxMB / y.yyMB". */
    public static String getDownloadProgressString(long overallProgress, long overallTotal) {
        return String.format(Locale.US, "%.2fMB / %.2fMB", overallProgress / 1048576f, overallTotal / 1048576f);
    }
}
