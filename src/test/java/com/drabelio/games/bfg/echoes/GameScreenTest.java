/*
 * Runs EchoesActivity and its GL renderer under Robolectric and checks that lifecycle, focus, Back
 * and renderer callbacks reach the engine in the expected order. It does so through the
 * EchoesAndroid log, which records each native call. Methods the engine reaches over JNI, such as
 * file copying, opening the browser and the music query, are invoked with call, which finds them
 * by name and argument count even when they are private.
 */
package com.drabelio.games.bfg.echoes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The game screen, its renderer, Back, files, browser and music. */
public class GameScreenTest extends EchoesTestCase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Reads the GL view's private render timer by reflection; it is non-null only while rendering
     * runs.
     */
    private static Object renderTimer(EchoesActivity a) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(a, "m_GLView"), "m_timer");
    }

    @Test
    public void resumeAndPauseReachNativeOnTheGlThreadAndDriveTheRenderTimer() {
        ActivityController<EchoesActivity> c = Robolectric.buildActivity(EchoesActivity.class).setup();
        // Setup resumes the activity, so the engine is asked for its frame rate (30) and resumed,
        // and the timer is created.
        assertTrue(nativeCalls().containsAll(Arrays.asList("nativeGetFramerate 30", "nativeResume")));
        assertNotNull(renderTimer(c.get()));

        c.pause();
        assertTrue(nativeCalls().contains("nativePause"));
        // Pausing pauses the engine and also drops the timer.
        assertNull(renderTimer(c.get()));
    }

    @Test
    public void focusLostBeforeResumeHoldsRenderingUntilFocusReturns() {
        ActivityController<EchoesActivity> c = Robolectric.buildActivity(EchoesActivity.class).create().start();
        // Losing focus before onResume stops the resume from reaching the engine; nativeResume
        // arrives only when focus comes back.
        c.get().onWindowFocusChanged(false);
        c.resume();
        assertFalse(nativeCalls().contains("nativeResume"));

        c.get().onWindowFocusChanged(true);
        assertTrue(nativeCalls().contains("nativeResume"));
    }

    @Test
    public void rendererCallbacksReachNativeAndShowThePendingLogo() {
        // The renderer is made by the GL view, whose class loads the native library.
        EchoesRenderer renderer = ReflectionHelpers.getField(new EchoesGLSurfaceView(RuntimeEnvironment.getApplication()), "m_Renderer");
        // Set before onSurfaceCreated so that the pending logo is drawn once the engine is
        // initialised; the flag is then cleared, so a second surface creation shows no logo.
        EchoesRenderer.shouldShowLogo = true;
        renderer.onSurfaceCreated(null, null);
        assertTrue(EchoesRenderer.isInitialized);
        assertFalse(EchoesRenderer.shouldShowLogo);
        renderer.onSurfaceChanged(null, 800, 480);
        renderer.onDrawFrame(null);
        // The whole log is compared, so the order init, logo, resize, render is part of what is
        // checked.
        assertEquals(Arrays.asList("nativeInit", "nativeDisplayLogo", "nativeResize 800 480", "nativeRender"), nativeCalls());

        renderer.onSurfaceCreated(null, null);
        assertEquals("the logo is shown once", 1, nativeCalls().stream().filter("nativeDisplayLogo"::equals).count());
    }

    @Test
    public void backFollowsTheInGameState() throws Exception {
        EchoesActivity a = Robolectric.buildActivity(EchoesActivity.class).setup().get();
        // What Back does depends on the state last set: with 1 it toggles the pause dialog on and
        // then off, with 3 it is passed to the engine, and with 0 it ends the game.
        call(a, "setInGameState", 1);
        a.onBackPressed();
        a.onBackPressed();
        call(a, "setInGameState", 3);
        a.onBackPressed();
        // Only the last three calls are compared, because setup has already logged others.
        assertEquals(Arrays.asList("nativeShowPauseDlg true", "nativeShowPauseDlg false", "nativeNotifyBackPressed"),
                nativeCalls().subList(nativeCalls().size() - 3, nativeCalls().size()));
        assertFalse(a.isFinishing());

        call(a, "setInGameState", 0);
        a.onBackPressed();
        assertTrue(logs("bfgManager").containsAll(Arrays.asList("activityFinished EchoesActivity", "destroy")));
        // Ending the game finishes the activity through bfgManager, destroys it, and then kills
        // the process.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void filesAreCopiedWholeAndDeleted() throws Exception {
        File src = folder.newFile("src.bin");
        byte[] bytes = new byte[100_000];
        Arrays.fill(bytes, (byte) 7);
        Files.write(src.toPath(), bytes);
        String dst = new File(folder.getRoot(), "dst.bin").getPath();

        assertEquals(true, call(EchoesActivity.class, "copyFileInternal", src.getPath(), dst));
        assertArrayEquals(bytes, Files.readAllBytes(new File(dst).toPath()));
        assertEquals(true, call(EchoesActivity.class, "deleteFileInternal", dst));
        // The second delete returns false because the file is already gone.
        assertEquals(false, call(EchoesActivity.class, "deleteFileInternal", dst));

        // A missing source makes the copy return false rather than throw.
        assertEquals(false, call(EchoesActivity.class, "copyFileInternal", src.getPath() + ".missing", dst));
    }

    @Test
    public void openBrowserViewsTheUrlAndMusicIsSampledOnResume() throws Exception {
        ActivityController<EchoesActivity> c = Robolectric.buildActivity(EchoesActivity.class).setup();
        call(c.get(), "openBrowser", "https://example.com/news");
        Intent view = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/news"), view.getData());

        shadowOf(RuntimeEnvironment.getApplication().getSystemService(AudioManager.class)).setIsMusicActive(true);
        // The music flag is sampled on resume, so it stays false until a pause and a resume read
        // it again.
        assertEquals(false, call(c.get(), "isMusicActive"));
        c.pause().resume();
        assertEquals(true, call(c.get(), "isMusicActive"));
    }
}
