package com.drabelio.games.bfg.echoes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.Helpers;
import com.telvator.echoes1googfull.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

/**
 * The start: launches the manifest's launcher, InitialActivity, under Robolectric with the app's
 * log on the console, and does Android's part: it runs the download service that the activity
 * starts, lets bindService reach it, and starts the activity that InitialActivity hands on to.
 * With -Dexpansion=FILE, FILE is first put in the app's OBB folder under the expansion file's name.
 * Run: mvn -q test -Dtest=StartApp [-Dexpansion=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        String expansion = System.getProperty("expansion", "");
        if (!expansion.isEmpty()) {
            int version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
            File obb = new File(Helpers.generateSaveFileName(app, Helpers.getExpansionAPKFileName(app, true, version)));
            obb.getParentFile().mkdirs();
            Files.deleteIfExists(obb.toPath());
            Files.createSymbolicLink(obb.toPath(), new File(expansion).getAbsoluteFile().toPath());
            System.out.println("Expansion file: " + obb + " -> " + expansion);
        }

        InitialActivity screen = launchInitialActivity();
        if (screen.findViewById(R.id.statusText) != null) {
            System.out.println("Download screen: status \"" + text(screen, R.id.statusText) + "\", dashboard "
                    + (screen.findViewById(R.id.downloaderDashboard).getVisibility() == View.VISIBLE ? "shown" : "hidden")
                    + ", button \"" + text(screen, R.id.pauseButton) + "\"");
        }
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null) {
            System.out.println("Starting " + next.getComponent().getClassName());
            Robolectric.buildActivity(EchoesActivity.class, next).setup();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Launches InitialActivity as the launcher does, doing Android's part for the download service it starts. */
    static InitialActivity launchInitialActivity() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<InitialActivity> initial = Robolectric.buildActivity(InitialActivity.class, launcher).create();
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null) {
            ServiceController<EchoesDownloaderService> controller =
                    Robolectric.buildService(EchoesDownloaderService.class, service).create().startCommand(0, 1);
            shadowOf(app).setComponentNameAndServiceForBindService(service.getComponent(), controller.get().onBind(service));
        }
        initial.start().postCreate(null).resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        return initial.get();
    }

    private static CharSequence text(InitialActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText();
    }
}
