/*
 * Hosts the game's native OpenGL view and connects it to the bfg library for purchases, ratings,
 * promotions, ads, analytics and tell-a-friend mail. onCreate fills the static fields and
 * registers notification handlers, and those handlers forward library events into the static
 * native methods. The lifecycle callbacks start, pause, resume and release the purchase service
 * and the renderer. Rendering restarts only when the activity is resumed and its window has focus,
 * which two flags track. Back presses go through a small state machine held in m_InGameState, and
 * many of the private helpers move library calls onto the UI thread with runOnUiThread.
 */
package com.drabelio.games.bfg.echoes;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgGameReporting;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgPurchase;
import com.telvator.bfglib.bfgRating;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgSplash;
import com.telvator.bfglib.bfgStrings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class EchoesActivity extends Activity {
    /**
     * These placeholders are passed to String.replaceAll as regular expressions. They contain no
     * metacharacters, so each one matches its literal text.
     */
    private static final String PATTERN_GAME_NAME = "@GAME_NAME";
    private static final String PATTERN_DEVICE_NAME = "@DEVICE_NAME";
    private static final String PATTERN_TELLAFRIEND_URL = "@TELL_A_FRIEND_URL";
    
    private EchoesGLSurfaceView m_GLView;
    /**
     * These statics are assigned in onCreate. They hold the values of the most recently created
     * activity and stay null until the first onCreate runs.
     */
    private static AssetManager m_AssetMgr;
    private static EchoesActivity INSTANCE;
    private static String m_DataDir;
    private static String m_Locale;
    /**
     * True unless the package name ends in "free". It selects the full or free string keys and
     * decides whether the purchase service is used at all.
     */
    private boolean IS_FULL;
    /**
     * This is a compile-time true, so every USE_BFG branch always runs. The bfgManager calls in
     * pause, resume and back handling are not guarded by it.
     */
    private static final boolean USE_BFG = true;

    /**
     * Set only in onStart, and only in the free build. It gates stopping, resuming and cleaning up
     * the purchase service, so in the full build it stays false.
     */
    private boolean m_BillingAvailable = false;
    /**
     * Updated only by _handleRatingAlertNotifications and reported by isRatingActive.
     */
    private boolean m_isRatingAlertActive;
	/**
	 * These two flags together gate resumeRender. focusFalseWasCalled is true while the window has
	 * lost focus, and resumed is true between onResume and onPause.
	 */
	private boolean focusFalseWasCalled = false;
	private boolean resumed = false;
	
	/**
	 * The value is a negative int. Activity only reports results for request codes of 0 or
	 * more, so the player's result does not reach onActivityResult.
	 */
	private static final int PLAYER_ACTIVITY_CODE = 0xa0000001;
	
	/**
	 * These values drive the switch in onBackPressed. Within this class only onCreate and
	 * setInGameState change the current state.
	 */
	private static final int STATE_NOT_IN_GAME = 0;
	private static final int STATE_IN_GAME = 1;
	private static final int STATE_IN_MENU = 2;
	private static final int STATE_CAN_CLOSE_MENU = 3;
	
	private int m_InGameState;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // For example, a package name ending in "echoesfree" gives IS_FULL = false, and any other
        // ending gives true.
        IS_FULL = !getApplicationContext().getPackageName().endsWith("free");
        INSTANCE = this;
        m_AssetMgr = getAssets();
        m_DataDir = getApplicationContext().getFilesDir().toString() + "/";
        m_Locale = Locale.getDefault().getLanguage();

        // Window features must be requested before any content is added, so this call has to come
        // before setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        m_GLView = new EchoesGLSurfaceView(this);
        setContentView(m_GLView);
        
        if (USE_BFG) {
        	
	 		bfgManager.initializeWithActivity( this, savedInstanceState );
	 		
	 		// The purchase service is only set up in the free build. The full build treats the
	 		// game as already bought, as isPurchased shows.
	 		if (!IS_FULL) {
	 			bfgPurchase.sharedInstance().setupService(this);
	 		}
	 		
	 		bfgManager.activityCreated(this);
	 		
	 		// Must be loaded before displayTellAFriend looks up its bfgtellafriend keys. onDestroy
	 		// releases it again.
	 		bfgStrings.loadStringFile( "bfgtellafriend.json" );

	 		m_isRatingAlertActive = false;
	 		
	 		// Each observer is named by a handler-method string that matches one of the public
	 		// _handle methods below. Renaming one of those methods means changing the matching
	 		// string here as well.
	 		NSNotificationCenter.defaultCenter().addObserver( this, "_handleMoreGamesClosed", "BFGPROMODASHBOARD_NOTIFICATION_MOREGAMES_CLOSED", null );
	 		NSNotificationCenter.defaultCenter().addObserver( this, "_handleResumeMainMenu", "BFGPROMODASHBOARD_NOTIFICATION_MAINMENU", null );
	 		NSNotificationCenter.defaultCenter().addObserver( this, "_handlePurchaseAskUser", "NOTIFICATION_PURCHASE_ASKUSER", null );
	 		NSNotificationCenter.defaultCenter().addObserver( this, "_handleColdStart", "BFGPROMODASHBOARD_NOTIFICATION_CONTINUE", null );
	 		NSNotificationCenter.defaultCenter().addObserver( this, "_handleWarmStart", "BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED", null );
	 		// All purchase and restore events share one handler, which tells them apart by
	 		// notification name.
	 		NSNotificationCenter.defaultCenter().addObserver( this, "_handlePurchaseNotifications", "NOTIFICATION_PURCHASE_FAILED", null );
	 		NSNotificationCenter.defaultCenter().addObserver( this, "_handlePurchaseNotifications", "NOTIFICATION_PURCHASE_CANCELLED", null );
	 		NSNotificationCenter.defaultCenter().addObserver( this, "_handlePurchaseNotifications", "NOTIFICATION_PURCHASE_STARTED", null );
	 		NSNotificationCenter.defaultCenter().addObserver( this, "_handlePurchaseNotifications", "NOTIFICATION_PURCHASE_SUCCEEDED", null );
	 		NSNotificationCenter.defaultCenter().addObserver( this, "_handlePurchaseNotifications", "NOTIFICATION_RESTORE_FAILED", null );
	 		NSNotificationCenter.defaultCenter().addObserver( this, "_handlePurchaseNotifications", "NOTIFICATION_RESTORE_SUCCEEDED", null );
	 		NSNotificationCenter.defaultCenter().addObserver( this, "_handlePurchaseNotifications", "NOTIFICATION_PURCHASE_PRODUCTINFORMATION", null );
	 		
	 		NSNotificationCenter.defaultCenter().addObserver( this, "_handleRatingAlertNotifications", "BFGRATING_NOTIFICATION_RATING_ALERT_OPENED", null );
	 		NSNotificationCenter.defaultCenter().addObserver( this, "_handleRatingAlertNotifications", "BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED", null );
        }

        // The activity starts outside the game, so a back press quits the app until the state is
        // changed.
        m_InGameState = STATE_NOT_IN_GAME;
    }
    
    @Override
    protected void onStart() {
        super.onStart();

        if (USE_BFG && !IS_FULL) {
        	// The purchased flag is read before the service starts, so a restore is attempted only
        	// when no purchase was known yet.
        	boolean wasPurchased = bfgPurchase.sharedInstance().isPurchased();
	        m_BillingAvailable = bfgPurchase.sharedInstance().startUsingService();
	        
	        if (m_BillingAvailable && !wasPurchased)
	        	RestorePurchasedProduct();
        }
    }
    
    private void RestorePurchasedProduct() {
    	// The restore is posted to the main looper, so it runs on the UI thread after onStart has
    	// returned.
    	final android.os.Handler h = new android.os.Handler(android.os.Looper.getMainLooper());
    	Runnable r = new Runnable() {
    		@Override
    		public void run() {
    	        // restore (if available)
    	        try { 
    	        	bfgPurchase.sharedInstance().restorePurchase();
    	        	// A RuntimeException thrown by the restore or the notification is swallowed,
    	        	// so a failed restore does not crash startup.
    	        	bfgManager.sharedInstance().notification_purchase_ended(null);
    	        } catch (RuntimeException exception) { }
    		}
    	};
    	h.post(r);
    }
    
    @Override
    protected void onPause() {
    	// Cleared first so that a focus change arriving after this point cannot restart rendering
    	// through resumeRender.
    	resumed = false;
    	
    	if (m_BillingAvailable)
    		bfgPurchase.sharedInstance().stopUsingService();

    	bfgManager.pause(this.getClass());
    	
        super.onPause();
        
        // Pause the Renderer's updates
        runOnUiThread(new Runnable() {
            // onPause runs on the UI thread, so runOnUiThread executes this at once and the GL
            // view pauses before onPause returns.
            @Override public void run() {
                m_GLView.onPause();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

		resumed = true;
        
        // Get music state (active or not)
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The value is captured once per resume and later returned by isMusicActive, so it can be
        // stale until the next onResume.
        m_musicActive = audioManager.isMusicActive();

    	// If the window lost focus, for example to an overlay, rendering waits for
    	// onWindowFocusChanged(true). Trace: onPause sets resumed=false, a focus loss sets the
    	// flag true, onResume skips rendering, and regaining focus calls resumeRender.
    	if (!focusFalseWasCalled) {
    		resumeRender();
    	}
    	
    	if (m_BillingAvailable)
    		bfgPurchase.sharedInstance().resumeUsingService();
    	
    	bfgManager.resume(this.getClass());
    }
    
    @Override
    public void onWindowFocusChanged (boolean hasFocus)
    {
    	super.onWindowFocusChanged(hasFocus);

    	// Losing focus only records the fact and does not pause the GL view. Regaining focus
    	// restarts rendering, but only if the activity is also resumed.
    	if (!hasFocus) {
    		focusFalseWasCalled = true;
    	}
    	else {
    		focusFalseWasCalled = false;
        	resumeRender();
    	}
    		
    	Log.d("FOCUS", "Focus changed to: "+hasFocus);
    	
    	
    }
    
    private void resumeRender() {
    	// Rendering does nothing between onPause and onResume, even when focus returns during that
    	// time.
    	if (resumed) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					m_GLView.onResume();
				}
			});
		}
    }
    
    @Override
    protected void onDestroy() {
    	if (USE_BFG) {
	 		// Balances the loadStringFile call in onCreate.
	 		bfgStrings.releaseStringFile( "bfgtellafriend.json" );
	 		
	 		if (m_BillingAvailable) {
	        	// Cleanup runs only when the service was started in onStart. An
	        	// IllegalStateException is logged instead of being thrown from onDestroy.
	        	try {
	        		bfgPurchase.sharedInstance().cleanupService();
	        	} catch (IllegalStateException e) {
	        		Log.d("PURCHASE", "Error while cleaning up bfgPurchase service.");
	        	}
	 		}
	 		
	        bfgManager.destroy();
    	}

        super.onDestroy();
    }
    
    /**
     * Returns null before the first onCreate.
     */
    static public EchoesActivity getInstance() { return INSTANCE; }
    
    private static boolean deleteFileInternal(String filePath) {
    	File file = new File(filePath);
    	// Returns false when the file could not be deleted, including when it does not exist.
    	return file.delete();
    }
    
    private static boolean copyFileInternal(String src, String dst) {
    	boolean ret = false;
    	
    	File inputFile = new File(src);
    	
    	File outputFile = new File(dst);
    	
        // Destination files must exist, create it if it doesn't
        try {
            // FileOutputStream below creates or truncates the destination anyway. A failure here
            // is only logged, and the copy is still attempted.
            if (outputFile.exists())
            {
            	outputFile.delete();
            }
            else
            {
            	outputFile.createNewFile();
            }
        }
        catch(Exception e) {
            Log.e("EchoesActivity", String.format("copyFileInternal() -> Error creating/deleting destination file (%s): %s", dst, e.toString()));
        }
    	
		FileChannel inChannel = null, outChannel = null; 
		try { 
			// If the source does not exist, this throws. The catch below logs the error, and the
			// method returns false.
			inChannel = new FileInputStream(inputFile).getChannel(); 
			outChannel = new FileOutputStream(outputFile).getChannel(); 
			
			long nCopied = 0;
			// transferFrom can move fewer bytes than requested, so the loop continues from the
			// current offset. For a 10 MB file, a first call moving 8 MB leaves 2 MB for a second
			// call at position 8 MB.
			long totalSize = inChannel.size();
			do {
				long n = outChannel.transferFrom(inChannel, nCopied, totalSize - nCopied); 
				nCopied += n;
			} while (nCopied < totalSize);
			
			// Reached only after every byte was transferred without an exception. An empty source
			// runs the loop once with a count of 0 and still returns true.
			ret = true;
		} 
		catch (Exception e) { 
			Log.e("EchoesActivity", String.format("copyFileInternal() -> Error copying file: '%s' to '%s'", src, dst)); 
		}
		finally { 
			try { 
				if (inChannel != null) { 
					inChannel.close(); 
				}
				
				if (outChannel != null) { 
					outChannel.close(); 
				} 
			} 
			catch (IOException e) { 
				Log.e("EchoesActivity", "copyFileInternal() -> Error closing channels!"); 
			} 
		}

		// True only when the copy completed. Errors while closing the channels are logged but do
		// not change the result.
		return ret;
    }
    
    /**
     * This always returns true, because startActivityForResult reports no success value.
     */
    private boolean playMovie(String movieName, boolean skipEnabled, String subtitleName) {
        // The three extras tell PlayerActivity which movie to play, whether to offer skipping, and
        // which subtitle file to use.
        final Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra(PlayerActivity.KEY_MOVIE_NAME, movieName);
        intent.putExtra(PlayerActivity.KEY_SHOW_SKIP, skipEnabled);
        intent.putExtra(PlayerActivity.KEY_SUBTITLES_XML_NAME, subtitleName);
        
        this.startActivityForResult(intent, PLAYER_ACTIVITY_CODE);
        // Tells bfgManager that PlayerActivity is now the active activity.
        bfgManager.activityStarted(PlayerActivity.class);
    	
    	return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    
        // Only delegates to the superclass, so no result from any child activity is acted on here.
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    private void openBrowser(String url) {
        // The URL is opened by whatever app handles ACTION_VIEW for it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }
    
    private boolean m_musicActive;
    private boolean isMusicActive() {
    	// Returns the value captured in onResume, not a live query of the audio system.
    	return m_musicActive;
    }
    
    private void showMoreGames() {	
    	Log.d("BFGLib", "Show more games");
    	// The library call is made on the UI thread, and the log line is written on the calling
    	// thread.
    	runOnUiThread(new Runnable() {
			@Override public void run() {
				bfgManager.sharedInstance().showMoreGames();
			}
    	});
    }
 
    private void startBranding() {
    	bfgManager.sharedInstance().startBranding();
    }
    
    private void stopBranding() {
    	bfgManager.sharedInstance().stopBranding();
    }
    
    private void showTerms() {
    	runOnUiThread(new Runnable() {
			@Override public void run() {
				bfgManager.sharedInstance().showTerms();
			}
    	});
    }
    
    private void showPrivacy() {
    	runOnUiThread(new Runnable() {
			@Override public void run() {
				bfgManager.sharedInstance().showPrivacy();
			}
    	});
    }
    
    
    private void showSupport() {
    	runOnUiThread(new Runnable() {
			@Override public void run() {
				bfgManager.sharedInstance().showSupport();
			}
    	});
    }
    
    private void displayNewsletter() {
    	bfgSplash.displayNewsletter(this);
    }
    
    private void displayTellAFriend() {
    	
    	Intent mailClientIntent = new Intent(Intent.ACTION_SEND);
		mailClientIntent.setType("text/html");

		String key = null;
		// The full build and the free build use different game-name keys and different URL keys.
		if (IS_FULL)
			key = "bfgtellafriend/tellafriend_gamename_full";
		else
			key = "bfgtellafriend/tellafriend_gamename";
		String gameName = bfgStrings.stringFromKey(key);
		String manufacturer =  Build.MANUFACTURER;
		String model = Build.MODEL;
		String deviceName;
		// Avoids repeating the manufacturer when the model already starts with it. For example,
		// "acme" with model "X1" gives "acme X1", while model "acme X1" is used unchanged.
		if (model.startsWith(manufacturer)) 
			deviceName = model; 
		else
			deviceName = manufacturer + " " + model;
		// Only the first character is upper-cased, so "acme X1" becomes "Acme X1".
		char first = deviceName.charAt(0);
		if (!Character.isUpperCase(first))
			deviceName = Character.toUpperCase(first) + deviceName.substring(1);
				
		String mailSubject = bfgStrings.stringFromKey("bfgtellafriend/tellafriend_emailtitle");
		// Every occurrence is replaced, in both the subject and the body text.
		mailSubject = mailSubject.replaceAll(PATTERN_GAME_NAME, gameName);
		mailSubject = mailSubject.replaceAll(PATTERN_DEVICE_NAME, deviceName);

		if (IS_FULL)
			key = "bfgtellafriend/tellafriend_url_full";
		else
			key = "bfgtellafriend/tellafriend_url_free";
		
		String tellAFriendUrl = bfgStrings.stringFromKey(key);
		
		String text = bfgStrings.stringFromKey("bfgtellafriend/tellafriend_emailtext");
		text = text.replaceAll(PATTERN_DEVICE_NAME, deviceName);
		text = text.replaceAll(PATTERN_GAME_NAME, gameName);
		text = text.replaceAll(PATTERN_TELLAFRIEND_URL, tellAFriendUrl);

		// The body template is HTML, and Html.fromHtml turns it into a Spanned so its formatting
		// survives in EXTRA_TEXT.
		Spanned mailBody = Html.fromHtml(text);
		mailClientIntent.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
		mailClientIntent.putExtra(Intent.EXTRA_TEXT, mailBody);

		// The chooser lets the user pick a sending app. When none can handle the intent, a toast
		// is shown instead of crashing.
		try {
			startActivity(Intent.createChooser(mailClientIntent, "Send mail..."));

		} catch (ActivityNotFoundException ex) {
			Toast.makeText(this, "There are no email clients installed.",
					Toast.LENGTH_SHORT).show();
		}
    }

    private void rateGame() {
    	runOnUiThread(new Runnable() {
			@Override public void run() {
				bfgRating.mainMenuRateApp();
			}
    	});
    }

    private void showAds() {
    	runOnUiThread(new Runnable() {
			@Override public void run() {
				bfgManager.startAds(1);
			}
    	});
    }
    
    private void hideAds() {
    	runOnUiThread(new Runnable() {
			@Override public void run() {
		    	bfgManager.stopAds();
			}
    	});
    }
    
    private boolean isHalfLetterSent() {
    	return bfgSplash.getNewsletterSent();
    }

    private boolean isPurchased() {
    	// The full build always counts as purchased, and the free build asks the purchase service.
    	return IS_FULL || bfgPurchase.sharedInstance().isPurchased();
    }
    
    private boolean beginPurchase() {
    	// The flag is shared between the calling thread and the UI-thread runnable that sets it.
    	final AtomicBoolean res = new AtomicBoolean();
    	runOnUiThread(new Runnable() {
			@Override public void run() {
				res.set(bfgPurchase.sharedInstance().beginPurchase());
			}
    	});
    	
    	return res.get();
    }
    
    private void restorePurchase() {
    	bfgPurchase.sharedInstance().restorePurchase();
    }
    
	private void logMainMenuShown() {
		bfgGameReporting.sharedInstance().logMainMenuShown();
	}
	
	private void logRateMainMenuCanceled() {
		bfgGameReporting.sharedInstance().logRateMainMenuCanceled();
	}

	
	private void logOptionsShown() {
		bfgGameReporting.sharedInstance().logOptionsShown();
	}

	private void logPurchaseSuccessful() {
		bfgGameReporting.sharedInstance().logPurchaseSuccessful();
	}

	private void logPurchaseSuccessful(String ID) {
		bfgGameReporting.sharedInstance().logPurchaseSuccessful(ID);
	}
	
	private void logPurchaseMainMenuShown() {
		bfgGameReporting.sharedInstance().logPurchaseMainMenuShown();
	}

	private void logPurchasePayWallShown(String ID) {
		bfgGameReporting.sharedInstance().logPurchasePayWallShown(ID);
	}
	
	private void logLevelStart(String ID) {
		bfgGameReporting.sharedInstance().logLevelStart(ID);
	}
	
	private void logLevelFinished(String ID) {
		bfgGameReporting.sharedInstance().logLevelFinished(ID);
	}

	private void logMiniGameStart(String ID) {
		bfgGameReporting.sharedInstance().logMiniGameStart(ID);
	}

	private void logMinigameSkipped(String ID) {
		bfgGameReporting.sharedInstance().logMiniGameSkipped(ID);
	}

	private void logMiniGameFinished(String ID) {
		bfgGameReporting.sharedInstance().logMiniGameFinished(ID);
	}
	
	private void logAchievementEarned(String ID) {
		bfgGameReporting.sharedInstance().logAchievementEarned(ID);
	}
	
	private void logTellAFriendTapped() {
		bfgGameReporting.sharedInstance().logTellAFriendTapped();
	}
	
	private void logIAPButtonTapped(int ID) {
		bfgGameReporting.sharedInstance().logIAPButtonTapped(ID);
	}

	private void logGameCompleted() {
		bfgGameReporting.sharedInstance().logGameCompleted();
	}
	
    public void _handleMoreGamesClosed( NSNotification notification ) {
    	Log.d( "Echoes", "GDN Closed" ); //$NON-NLS-1$
    	nativeSetUserInteractionsEnabled(true);
    }

    public void _handleResumeMainMenu( NSNotification notification ) {
    	nativeNavigateToMainMenu();
    }

    public void _handlePurchaseAskUser( NSNotification notification ) {
    	Log.d("Purchase", "Ask user"); //$NON-NLS-1$ //$NON-NLS-2$
    	// The notification's object is treated as the purchase ID, and the purchase is completed
    	// without asking the user anything further.
    	String purchaseID = notification.getObject().toString();
		bfgPurchase.sharedInstance().completePurchase( purchaseID );
    }

    public void _handlePurchaseNotifications( NSNotification notification ) {
    	// Notification with no Information.
    	String notificationName = notification.getName();
    	Log.d("Purchase", "Purchase Notification: " + notificationName);
    	
    	// Each recognised name is mapped to an ID_NOTIFICATION code for native code.
    	// PRODUCTINFORMATION is registered in onCreate but has no branch here, so it is only
    	// logged.
    	if( "NOTIFICATION_PURCHASE_FAILED" == notificationName ) {
    		nativeNotifyBFGPurchase(ID_NOTIFICATION_PURCHASE_FAILED);
		} else if( "NOTIFICATION_PURCHASE_STARTED" == notificationName ) { 
			nativeNotifyBFGPurchase(ID_NOTIFICATION_PURCHASE_STARTED);
		} else if( "NOTIFICATION_PURCHASE_SUCCEEDED" == notificationName ) {
			nativeNotifyBFGPurchase(ID_NOTIFICATION_PURCHASE_SUCCEEDED);
			// A successful purchase is also reported to analytics at this point.
			bfgGameReporting.sharedInstance().logPurchaseSuccessful();
		} else if( "NOTIFICATION_RESTORE_FAILED" == notificationName ) { 
			nativeNotifyBFGPurchase(ID_NOTIFICATION_RESTORE_FAILED);
		} else if( "NOTIFICATION_RESTORE_SUCCEEDED" == notificationName ) { 
			nativeNotifyBFGPurchase(ID_NOTIFICATION_RESTORE_SUCCEEDED);
		} else if( "NOTIFICATION_PURCHASE_CANCELLED" == notificationName ) { 
			nativeNotifyBFGPurchase(ID_NOTIFICATION_PURCHASE_CANCELLED);
		}
    }

    public void _handleColdStart( NSNotification notification ) {
    	
    	Log.d( "Echoes", "Cold Start" ); //$NON-NLS-1$ //$NON-NLS-2$
    	
    	// The native logo call is made only after the renderer reports that it is initialized.
    	// Before that, the request is stored in EchoesRenderer.shouldShowLogo.
    	if (EchoesRenderer.isInitialized) {
    		nativeDisplayLogo();
    	}
    	else {
    		EchoesRenderer.shouldShowLogo = true;
    	}
    }

    public void _handleWarmStart( NSNotification notification ) {
    	Log.d( "Echoes", "Warm Start" ); //$NON-NLS-1$ //$NON-NLS-2$
    }
    
    public void _handleRatingAlertNotifications( NSNotification notification ) {
    	String notificationName = notification.getName();
    	// Any name other than the "opened" one, in practice the "closed" notification, clears the
    	// flag.
    	if( notificationName == "BFGRATING_NOTIFICATION_RATING_ALERT_OPENED") {
    		m_isRatingAlertActive = true;
    	} else {
    		m_isRatingAlertActive = false;
    	}
    }
    
    private void ratingImmediateTrigger() {
    	runOnUiThread(new Runnable() {
			@Override public void run() {
				bfgRating.immediateTrigger(EchoesActivity.getInstance());
			}
    	});
    }
    
    private boolean isGameRated() {
    	// False is the default when the setting has never been written.
    	return bfgSettings.getBoolean( "kbfgRatingRatedCurrentVersion", Boolean.FALSE );
    }
    
    private boolean isRatingActive() {
    	return m_isRatingAlertActive;
    }
    
    private int getRatingPromptResult() {
    	// Prompt result is set to 0 when user says Never to rate
    	// Prompt result is set to 1 when user completes rating
    	// Prompt result is set to 2 when user says Later to rate
    	
    	int result = -1; // -1 when none of the above applies
    
    	// The checks run in priority order: declining wins over rating, and rating wins over a
    	// pending reminder. With both the declined flag and the rated flag set, the result is 0.
    	if( bfgSettings.getBoolean("kbfgRatingDeclinedToRate", Boolean.FALSE) ) {
    		result = 0;
    	} else if( bfgSettings.getBoolean("kbfgRatingRatedCurrentVersion", Boolean.FALSE) ) {
    		result = 1;
    	} else if( bfgSettings.getLong("kbfgRatingReminderRequestDate", 0L) != 0 ) {
    		result = 2;
    	}
    	
    	return result;
    }
    
    private void clearPromptResult() {
    	// Resetting the reminder date to 0 stops getRatingPromptResult from returning 2, unless a
    	// higher-priority setting applies.
    	bfgSettings.set("kbfgRatingReminderRequestDate", 0);
    }
    
    @Override
    public void onBackPressed() {
    	Log.d("BACK", "Back pressed");
    	// A state value outside the four cases matches nothing, so the back press is ignored.
    	switch (m_InGameState) {
	    	case STATE_NOT_IN_GAME:
	    	{
	    		Log.d("BACK", "STATE_NOT_IN_GAME");
	    		// Finishes the activity, reports it to bfgManager, tears the library down, and
	    		// then kills the whole process.
	    		super.onBackPressed();
	    		bfgManager.activityFinished(this.getClass());
				bfgManager.destroy();
				
				android.os.Process.killProcess(android.os.Process.myPid()); 
				
	    		break;
	    	}
	    	case STATE_IN_GAME:
	    	{
	    		Log.d("BACK", "STATE_IN_GAME");
    	    	// In game, back opens the pause dialog, and pressing back again in the menu closes
    	    	// it and returns to the in-game state.
    	    	nativeShowPauseDlg(true);
	    		setInGameState(STATE_IN_MENU);
	    		break;
	    	}
	    	case STATE_IN_MENU:
	    	{ 
	    		Log.d("BACK", "STATE_IN_MENU");
	    		nativeShowPauseDlg(false);
	    		setInGameState(STATE_IN_GAME);
	    		break;
	    	}
	    	case STATE_CAN_CLOSE_MENU:
	    	{
	    		Log.d("BACK", "STATE_CAN_CLOSE_MENU");
	    		// In this state Java does not change m_InGameState, and native code decides what
	    		// to do with the press.
	    		nativeNotifyBackPressed(); // Pass the back press on to native code
	    		break;
	    	}
    	}
    }
    
    private void setInGameState(int state) {
    	Log.d("BACK", "In game state >> " + state);
    	// The only place besides onCreate that changes the back-press state.
    	m_InGameState = state;
    }
    
    private static void _logD(String tag, String msg) {
    	Log.d(tag, msg);
    }
    
    @Override public void onConfigurationChanged(android.content.res.Configuration newConfig){
    	super.onConfigurationChanged(newConfig);
    }
    
    /**
     * These are implemented in the libraries loaded by the static block at the bottom of the
     * class.
     */
    static native void nativeSetUserInteractionsEnabled(boolean s);
    static native void nativeNavigateToMainMenu();
    static native void nativeNotifyBFGPurchase(int state);
    static native void nativeDisplayLogo();
    static native void nativeNotifyBackPressed();
    static native String nativeGetLocalizedString(String in, String fallback);
    static native void nativeShowPauseDlg(boolean bShow);
    
    /**
     * Numeric codes passed to nativeNotifyBFGPurchase by _handlePurchaseNotifications.
     */
    private static final int ID_NOTIFICATION_PURCHASE_ASKUSER = 0;
    private static final int ID_NOTIFICATION_PURCHASE_NOTALLOWED = 1;
    private static final int ID_NOTIFICATION_PURCHASE_STARTED = 2;
    private static final int ID_NOTIFICATION_PURCHASE_FAILED = 3;
    private static final int ID_NOTIFICATION_PURCHASE_SUCCEEDED = 4;
    private static final int ID_NOTIFICATION_RESTORE_FAILED = 5;
    private static final int ID_NOTIFICATION_RESTORE_SUCCEEDED = 6;
    private static final int ID_NOTIFICATION_PURCHASE_VALIDATION_FAILED = 7;
    private static final int ID_NOTIFICATION_PURCHASE_VALIDATION_SUCCEEDED = 8;
    private static final int ID_NOTIFICATION_PURCHASE_PRODUCTINFORMATION = 9;
    private static final int ID_NOTIFICATION_PURCHASE_CANCELLED = 10;
    
    static {
        // Runs when the class is initialized, so the native methods are bound before any of them
        // can be called.
        System.loadLibrary("webp");
        System.loadLibrary("EchoesAndroid");
    }
}
