/*
 * Drives InitialActivity through StartApp.launchInitialActivity, which also runs the download
 * service it starts, and checks what follows from the expansion file. A file of exactly SIZE bytes
 * is mounted through StorageManager and hands over to EchoesActivity, while a missing or
 * wrong-sized file leaves the download screen up. Download states and progress are pushed straight
 * into the activity's client callbacks, and the status text often changes only once the main
 * looper is idled.
 */
package com.drabelio.games.bfg.echoes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.telvator.echoes1googfull.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;

/** The expansion file, the download screen and the alarm. */
public class ExpansionTest extends EchoesTestCase {
    /**
     * The length a file must have to count as present; fileOfTheWrongSizeCountsAsMissingAndStays
     * shows that one byte short is not enough.
     */
    private static final long SIZE = 178786368L;
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Creates the file at the expected path with the given length, writing no content, since only
     * the size is checked; mkdirs is needed because the OBB folder may not exist yet.
     */
    private File expansionFile(long size) throws Exception {
        File file = new File(expansionFileName());
        file.getParentFile().mkdirs();
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            f.setLength(size);
        }
        return file;
    }

    private static String text(InitialActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void assertGameStarted(InitialActivity a) {
        // The mount path is looked up from StorageManager rather than built, and the engine must
        // have been given that same path with a trailing slash.
        String mounted = app.getSystemService(StorageManager.class).getMountedObbPath(expansionFileName());
        assertTrue(new File(mounted).isDirectory());
        assertTrue(nativeCalls().contains("nativeSetMountedExpansionPath " + mounted + "/"));
        // Reading the next started activity consumes it, so a later null check sees only
        // activities started after this point.
        assertEquals(EchoesActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    private String expansionFileName() {
        // The same name StartApp builds for -Dexpansion, but with the version code fixed at 1.
        return Helpers.generateSaveFileName(app, Helpers.getExpansionAPKFileName(app, true, 1));
    }

    @Test
    public void presentFileIsMountedAndTheGameStarts() throws Exception {
        expansionFile(SIZE);
        InitialActivity a = StartApp.launchInitialActivity();
        // With a valid file present, no download service is started at all.
        assertNull(shadowOf(app).getNextStartedService());
        assertGameStarted(a);
    }

    @Test
    public void missingFileShowsTheDownloadScreenEndingUnlicensed() {
        InitialActivity a = StartApp.launchInitialActivity();
        // The download screen binds to the service that launchInitialActivity registered for
        // bindService.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        // In the sandbox the licence check refuses, so the download ends in the unlicensed failure
        // state, with the dashboard hidden and the button offering Resume.
        assertEquals(app.getString(R.string.state_failed_unlicensed), text(a, R.id.statusText));
        assertEquals(View.GONE, a.findViewById(R.id.downloaderDashboard).getVisibility());
        assertEquals(app.getString(R.string.text_button_resume), text(a, R.id.pauseButton));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void fileOfTheWrongSizeCountsAsMissingAndStays() throws Exception {
        File file = expansionFile(SIZE - 1);
        InitialActivity a = StartApp.launchInitialActivity();
        assertEquals(app.getString(R.string.state_failed_unlicensed), text(a, R.id.statusText));
        // A file of the wrong size is ignored but not deleted.
        assertTrue(file.exists());
    }

    @Test
    public void pauseButtonPausesThenContinues() {
        InitialActivity a = StartApp.launchInitialActivity();
        // Puts the screen in the downloading state so that the button starts out as Pause.
        a.onDownloadStateChanged(IDownloaderClient.STATE_DOWNLOADING);
        a.findViewById(R.id.pauseButton).performClick();
        // The label flips at once, but the status text waits for a message posted to the main
        // looper, hence the idle before it is checked.
        assertEquals(app.getString(R.string.text_button_resume), text(a, R.id.pauseButton));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.state_paused_by_request), text(a, R.id.statusText));

        a.findViewById(R.id.pauseButton).performClick();
        assertEquals(app.getString(R.string.text_button_pause), text(a, R.id.pauseButton));
        shadowOf(Looper.getMainLooper()).idle();
        // Continuing asks the licence server again, which refuses again.
        assertEquals(app.getString(R.string.state_failed_unlicensed), text(a, R.id.statusText));
    }

    @Test
    public void resumeOverCellularSetsTheFlagAndContinues() {
        InitialActivity a = StartApp.launchInitialActivity();
        a.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
        assertEquals(View.VISIBLE, a.findViewById(R.id.approveCellular).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.downloaderDashboard).getVisibility());

        a.findViewById(R.id.resumeOverCellular).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.approveCellular).getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        // The service logs its flags, and 1 is what it holds once cellular use has been approved.
        assertTrue(logs("DownloaderService").contains("Flags 1"));
        assertEquals(app.getString(R.string.state_failed_unlicensed), text(a, R.id.statusText));
    }

    @Test
    public void wifiSettingsButtonOpensTheSettings() {
        InitialActivity a = StartApp.launchInitialActivity();
        a.findViewById(R.id.wifiSettingsButton).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void progressShowsSpeedTimeFractionPercentAndBar() {
        InitialActivity a = StartApp.launchInitialActivity();
        // Worked numbers: half of SIZE done gives 50%; the bar values are the byte counts divided
        // by 256 and truncated (178786368 / 256 = 698384, 89393184 / 256 = 349192); a speed of 512
        // shows as 512 × 1000 / 1024 = 500.00 KB/s; 3 723 000 ms is 1 h 2 min 3 s; and 89393184
        // and 178786368 bytes divided by 1048576 give 85.25 MB and 170.50 MB.
        a.onDownloadProgress(new DownloadProgressInfo(SIZE, SIZE / 2, 3_723_000, 512f));
        assertEquals("50%", text(a, R.id.progressAsPercentage));
        ProgressBar bar = a.findViewById(R.id.progressBar);
        assertEquals(698384, bar.getMax());
        assertEquals(349192, bar.getProgress());
        assertEquals("500.00 KB/s", text(a, R.id.progressAverageSpeed));
        assertEquals("Time remaining: 1:02:03", text(a, R.id.progressTimeRemaining));
        assertEquals("85.25MB / 170.50MB", text(a, R.id.progressAsFraction));
    }

    @Test
    public void completedDownloadIsCheckedThenMounted() throws Exception {
        InitialActivity a = StartApp.launchInitialActivity();
        // Completion leads on only when the file checks out: with no file the same state starts
        // nothing, and after the file is created a second completion mounts it and starts the
        // game.
        a.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("no file: no mount", shadowOf(app).getNextStartedActivity());

        expansionFile(SIZE);
        a.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
        shadowOf(Looper.getMainLooper()).idle();
        assertGameStarted(a);
    }

    @Test
    public void mountOutcomes() throws Exception {
        expansionFile(SIZE);
        // Mounts the file first, so the activity meets an OBB that is already mounted.
        app.getSystemService(StorageManager.class).mountObb(expansionFileName(), null, new OnObbStateChangeListener() {});
        InitialActivity a = StartApp.launchInitialActivity();
        // Already mounted: the game starts with that mount all the same.
        assertGameStarted(a);

        // The earlier start was consumed by assertGameStarted, so the null shows that a mount
        // error starts no second activity.
        a.m_ObbEventListener.onObbStateChange(expansionFileName(), OnObbStateChangeListener.ERROR_COULD_NOT_MOUNT);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void alarmStartsTheDownloadServiceAgain() {
        // The receiver starts the service directly, whatever the intent, and no activity is
        // involved.
        new EchoesAlarmReceiver().onReceive(app, new Intent());
        Intent service = shadowOf(app).getNextStartedService();
        assertNotNull(service);
        assertEquals(EchoesDownloaderService.class.getName(), service.getComponent().getClassName());
    }
}
