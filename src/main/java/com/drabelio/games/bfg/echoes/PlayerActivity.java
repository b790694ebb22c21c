/*
 * Plays a raw-resource video fullscreen, chosen by name from the launching intent, with an
 * optional localized skip label. When the video ends or is skipped, it notifies native code and
 * finishes with RESULT_OK. The playback position is kept in a static field: pausing saves it and
 * resuming seeks back to it. A restart needs both a completed onResume and window focus, so
 * gaining focus also restarts playback. Lifecycle events are forwarded to bfgManager.
 */
package com.drabelio.games.bfg.echoes;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.VideoView;

import com.telvator.bfglib.bfgManager;
import com.telvator.echoes1googfull.R;

public class PlayerActivity extends Activity {

	/**
	 * Static, so a recreated instance continues from the same spot; it is reset to 0 only on
	 * completion or skip.
	 */
	private static int videoPos = 0;
	/**
	 * While true, onResume does not restart playback and waits for onWindowFocusChanged(true), for
	 * example when another window still covers the player.
	 */
	private boolean focusFalseWasCalled = false;
	/**
	 * Set on the first onResume and never cleared here; until then resumeVideo does nothing.
	 */
	private boolean resumed = false;

	public static final String KEY_MOVIE_NAME = "com.drabelio.games.bfg.echoes.MovieName";
	public static final String KEY_SHOW_SKIP = "com.drabelio.games.bfg.echoes.ShowSkip";
	public static final String KEY_SUBTITLES_XML_NAME = "com.drabelio.games.bfg.echoes.SubtitlesXmlName";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Make the activity fullscreen and do not show the status bar
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.mediaview);

		bfgManager.activityCreated(this);

		// Start playback
		Intent i = getIntent();
		String movieName = i.getStringExtra(KEY_MOVIE_NAME);
		boolean showSkip = i.getBooleanExtra(KEY_SHOW_SKIP, false);
		String subtitlesXmlName = i.getStringExtra(KEY_SUBTITLES_XML_NAME);
		playMovie(movieName, showSkip, subtitlesXmlName);
	}


	@Override
	protected void onPause() {
		pauseVideo();
		bfgManager.pause(this.getClass());
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		if (!focusFalseWasCalled)
			resumeVideo();
		bfgManager.resume(this.getClass());
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (!hasFocus) {
			focusFalseWasCalled = true;
		} else {
			focusFalseWasCalled = false;
			resumeVideo();
		}

		Log.d("FOCUS", "Focus changed to: " + hasFocus);
	}
	
	/**
	 * The isPlaying check stops a focus gain right after onResume from seeking back to the saved
	 * position a second time.
	 */
	private void resumeVideo() {
		if (resumed) {
			VideoView v = (VideoView) findViewById(R.id.videoView);
			if (v != null && !v.isPlaying()) {
				v.seekTo(videoPos);
				v.start();
			}
		}
	}
	
	private void pauseVideo() {
		VideoView v = (VideoView) findViewById(R.id.videoView);
		if (v != null && v.isPlaying()) {
			v.pause();
			// The position is read after pause so it matches the frame where playback stopped.
			videoPos = v.getCurrentPosition();
		}
	}
	
	/**
	 * Always returns true; a missing resource is not reported through the return value.
	 */
	private boolean playMovie(String moviename, boolean showSkip, String subtitlesXmlName) {
			
		// getIdentifier returns 0 when no raw resource has this name, which yields a URI ending in
		// "/0".
		int resID = getResources().getIdentifier(moviename, "raw", getPackageName());
		String strURI = "android.resource://" + getPackageName() + "/" + resID;
		
		Typeface font = Typeface.createFromAsset(this.getAssets(), "basegame/res/fonts/Calligrapher.ttf");
		
		TextView skipTV = (TextView)findViewById(R.id.skipTextView);
		skipTV.setTypeface(font);
		skipTV.setText(EchoesActivity.nativeGetLocalizedString("Misc", "txtSkipIntro"));
		skipTV.setVisibility(showSkip ? View.VISIBLE : View.GONE);
		
		skipTV.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				VideoView view = (VideoView) findViewById(R.id.videoView);
				// stopPlayback will not call on onCompletionListener so we need to call it manually.
				if(view != null) {
					view.stopPlayback();
					onMediaPlaybackCompleted();
				} else {
					Log.e("PlayerActivity", "Cannot stop movie playback: VideoView is null!");
				}
			}
		});
		
		VideoView v = (VideoView) findViewById(R.id.videoView);
		v.setVideoURI(Uri.parse(strURI));

		v.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				onMediaPlaybackCompleted();
			}
		});

		// videoPos is 0 on the first play and the saved position when the activity is recreated.
		v.seekTo(videoPos);
		v.start();
		return true;
	}

	private native void nativeOnPlaybackCompleted();
	
	private void onMediaPlaybackCompleted() {
		// Reset the stored position so the next playback starts from the beginning.
		videoPos = 0;
		
		nativeOnPlaybackCompleted();
		setResult(RESULT_OK);
		finish();
		bfgManager.activityFinished(this.getClass());
	}
	
	// Back is ignored during playback.
	@Override
	public void onBackPressed() {
		return; // do nothing
	}
}
