/*
 * Covers the movie path: the engine's playMovie call on EchoesActivity yields an intent for
 * PlayerActivity, which the test then builds itself, since Robolectric records started activities
 * without running them. Both endings, by the skip text or by video completion, report
 * nativeOnPlaybackCompleted and finish with RESULT_OK. Pausing saves the video position in a
 * static that resetStatics sets back to 0 before each test.
 */
package com.drabelio.games.bfg.echoes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.telvator.echoes1googfull.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Movies. */
public class PlayerTest extends EchoesTestCase {
    /** The engine asks EchoesActivity to play a movie; Android starts the player it asked for. */
    private ActivityController<PlayerActivity> playMovie(String name, boolean showSkip) throws Exception {
        EchoesActivity game = Robolectric.buildActivity(EchoesActivity.class).setup().get();
        // The return value comes back boxed through reflection, hence the comparison with true.
        assertEquals(true, call(game, "playMovie", name, showSkip, "subtitles"));
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("subtitles", intent.getStringExtra(PlayerActivity.KEY_SUBTITLES_XML_NAME));
        // setup takes the player through create, start and resume, which starts the video.
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup();
    }

    @Test
    public void playsTheNamedMovieWithSkipAndFinishesOk() throws Exception {
        PlayerActivity player = playMovie("mirrorfinal_video", true).get();
        VideoView video = player.findViewById(R.id.videoView);
        // The movie name is resolved to a raw resource of the app's own package.
        assertEquals("android.resource://com.telvator.echoes1googfull/" + R.raw.mirrorfinal_video,
                shadowOf(video).getVideoURIString());
        assertTrue(video.isPlaying());
        TextView skip = player.findViewById(R.id.skipTextView);
        // The skip label is whatever nativeGetLocalizedString returns for section Misc and key
        // txtSkipIntro, which here is the key itself.
        assertEquals("txtSkipIntro", skip.getText().toString());
        assertEquals(View.VISIBLE, skip.getVisibility());
        assertTrue(nativeCalls().contains("nativeGetLocalizedString Misc txtSkipIntro"));

        // Back is ignored while a movie plays; only skipping or completion ends it.
        player.onBackPressed();
        assertFalse("Back is ignored", player.isFinishing());

        skip.performClick();
        assertTrue(nativeCalls().contains("nativeOnPlaybackCompleted"));
        assertTrue(player.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
    }

    @Test
    public void unskippableMovieCompletionFinishesOk() throws Exception {
        PlayerActivity player = playMovie("splashvideo", false).get();
        assertEquals(View.GONE, player.findViewById(R.id.skipTextView).getVisibility());
        VideoView video = player.findViewById(R.id.videoView);
        // Fires the video's completion listener directly, the same ending a movie reaches by
        // playing out.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertTrue(nativeCalls().contains("nativeOnPlaybackCompleted"));
        assertTrue(player.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
    }

    @Test
    public void pauseAndResumeKeepThePosition() throws Exception {
        ActivityController<PlayerActivity> c = playMovie("splashvideo", true);
        VideoView video = c.get().findViewById(R.id.videoView);
        video.seekTo(1500);
        c.pause();
        assertFalse(video.isPlaying());
        // Seeking to 0 while paused shows that resuming restores the position saved at pause,
        // 1500, instead of keeping the view's current one.
        video.seekTo(0);
        c.resume();
        assertEquals(1500, video.getCurrentPosition());
        assertTrue(video.isPlaying());
    }
}
