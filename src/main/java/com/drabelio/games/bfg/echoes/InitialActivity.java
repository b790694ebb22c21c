/*
 * Holds back the game until the main expansion (OBB) file can be mounted. onCreate checks whether
 * a file with the expected name and size exists: if it does, the file is mounted; if not, the
 * download screen is shown and the downloader service is started. The downloader callbacks drive
 * the progress UI and, on completion, request the mount. When the OBB listener reports the file
 * mounted (or already mounted), the mount directory goes to native code and EchoesActivity
 * replaces this activity. _mountCalled ensures mountObb is requested at most once per activity
 * instance.
 */
package com.drabelio.games.bfg.echoes;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.Messenger;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvator.echoes1googfull.R;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

public class InitialActivity extends Activity implements IDownloaderClient 
{
	// Load native library
	static
	{
		System.loadLibrary("webp");
		System.loadLibrary("EchoesAndroid");
	}
	
	native void nativeSetMountedExpansionPath(String mountedPath);
	
	private static final String LOG_EXPANSION_TAG = "Expansion";
	/**
	 * Expected size in bytes of the main expansion file; expansionFilesDelivered passes it to
	 * doesFileExist, so a file with the right name but another size does not count as delivered.
	 */
	private static final long MAIN_EXPANSION_FILE_SIZE = 178786368L;
	/**
	 * Stays null until onServiceConnected builds the proxy; the pause button checks for this
	 * before using it.
	 */
	private IDownloaderService m_RemoteService;
	/**
	 * Assigned only when startExpansionFilesDelivery finds a download is needed; while it is null,
	 * onStart, onResume and onStop do nothing with the downloader.
	 */
	private IStub m_DownloaderClientStub;
	private TextView m_StatusText;
	private TextView m_ProgressPercent;
	private TextView m_ProgressFraction;
	private ProgressBar m_ProgressBar;
	private TextView m_AverageSpeed;
	private TextView m_TimeRemaining;
	private View m_Dashboard;
	private View m_CellMessage;
	private Button m_PauseButton;
	private Button m_WiFiSettingsButton;
	/**
	 * Mirrors the pause button's label; only setButtonPausedState writes it.
	 */
	private boolean m_StatePaused;
	/**
	 * Starts at 0; setState compares against it so the status text changes only when the
	 * downloader state does.
	 */
	private int m_State;
	
	/**
	 * Receives the asynchronous result of the mountObb call made in mountExpansionFile.
	 */
	OnObbStateChangeListener m_ObbEventListener = new OnObbStateChangeListener() {
		@Override
		public void onObbStateChange(String path, int state) {
			switch (state) {
			case OnObbStateChangeListener.MOUNTED: {
				StorageManager sm = (StorageManager) getSystemService(Activity.STORAGE_SERVICE);
				
				String obbPath = getMainExpansionFilePath();
				// getMountedObbPath maps the raw OBB path back to the directory it is mounted at;
				// the appended "/" means the native layer receives a directory path ending in a
				// separator.
				String mountedPath = sm.getMountedObbPath(obbPath);
				mountedPath += "/";
				Log.d("OBB", "Mounted path = " + mountedPath);
				nativeSetMountedExpansionPath(mountedPath);
				startEchoesActivity();
				break;
			}
			case OnObbStateChangeListener.UNMOUNTED:
				Log.d("OBB", "Unmounted");
				break;
			case OnObbStateChangeListener.ERROR_COULD_NOT_MOUNT:
				Log.e("OBB", "Error: Not mounted. ERROR_COULD_NOT_MOUNT");
				break;
			case OnObbStateChangeListener.ERROR_COULD_NOT_UNMOUNT:
				Log.e("OBB", "Error: Not mounted. ERROR_COULD_NOT_UNMOUNT");
				break;
			case OnObbStateChangeListener.ERROR_INTERNAL:
				Log.e("OBB", "Error: Not mounted. ERROR_INTERNAL");
				break;
			// An already mounted file is handled like a fresh mount: the same path lookup, native
			// call and game start run, and the error is only logged afterwards.
			case OnObbStateChangeListener.ERROR_ALREADY_MOUNTED: {
				StorageManager sm = (StorageManager) getSystemService(Activity.STORAGE_SERVICE);
				
				String obbPath = getMainExpansionFilePath();
				String mountedPath = sm.getMountedObbPath(obbPath);
				mountedPath += "/";
				Log.d("OBB", "Mounted path = " + mountedPath);
				nativeSetMountedExpansionPath(mountedPath);
				startEchoesActivity();
				Log.e("OBB", "Error: Not mounted. ERROR_ALREADY_MOUNTED");
				break;
			}
			case OnObbStateChangeListener.ERROR_PERMISSION_DENIED:
				Log.e("OBB", "Error: Not mounted. ERROR_PERMISSION_DENIED");
				break;
			}
		}
	};
	
	/**
	 * Set by the first mountExpansionFile call and never cleared, so later requests from onCreate,
	 * startExpansionFilesDelivery or STATE_COMPLETED are ignored.
	 */
	private boolean _mountCalled = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// The view fields are assigned only in initializeDownloadUI, which runs only on the
		// download branch; when the file is already present no layout is set before the game
		// starts.
		if (expansionFilesDelivered())
		{
			mountExpansionFile();
		}
		else
		{
			initializeDownloadUI();
			startExpansionFilesDelivery();
		}
	}
	
	private void initializeDownloadUI()
	{
		setContentView(R.layout.initial);
		m_ProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		m_StatusText = (TextView) findViewById(R.id.statusText);
		m_ProgressFraction = (TextView) findViewById(R.id.progressAsFraction);
		m_ProgressPercent = (TextView) findViewById(R.id.progressAsPercentage);
		m_AverageSpeed = (TextView) findViewById(R.id.progressAverageSpeed);
		m_TimeRemaining = (TextView) findViewById(R.id.progressTimeRemaining);
		m_Dashboard = findViewById(R.id.downloaderDashboard);
		m_CellMessage = findViewById(R.id.approveCellular);
		m_PauseButton = (Button) findViewById(R.id.pauseButton);
		m_WiFiSettingsButton = (Button) findViewById(R.id.wifiSettingsButton);

		// The label flips as soon as the request is sent; onDownloadStateChanged later sets it
		// again from the state the service reports.
		m_PauseButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// Until the downloader service has connected there is nothing to pause.
				if (m_RemoteService == null) {
					return;
				}
				if (m_StatePaused) {
					m_RemoteService.requestContinueDownload();
				} else {
					m_RemoteService.requestPauseDownload();
				}
				setButtonPausedState(!m_StatePaused);
			}
		});

		m_WiFiSettingsButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			}
		});

		// Sets the flag that allows downloading over a cellular connection, continues the download
		// and hides the cellular prompt that onDownloadStateChanged showed.
		Button resumeOnCell = (Button) findViewById(R.id.resumeOverCellular);
		resumeOnCell.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				m_RemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
				m_RemoteService.requestContinueDownload();
				m_CellMessage.setVisibility(View.GONE);
			}
		});
	}
	
	private boolean expansionFilesDelivered()
	{
		int currentVersion;
		try 
		{
			// The version code is part of the expansion file name; if the package lookup fails,
			// version 1 is used instead.
			currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} 
		catch (NameNotFoundException e) 
		{
			currentVersion = 1;
			e.printStackTrace();
		}
		// true selects the main expansion file rather than the patch file.
		String expPath = Helpers.getExpansionAPKFileName(this, true, currentVersion);
		return Helpers.doesFileExist(getApplicationContext(), expPath, MAIN_EXPANSION_FILE_SIZE, false);
	}
	
	/*
	 * Starts the delivery of the expansion files if they were not present
	 * with apk delivery.
	 */
	private void startExpansionFilesDelivery()
	{
		try 
		{
			// Intent that started the application.
			Intent launchIntent = getIntent();
			
			// Intent used when application is open from notification.
			Intent notifierIntent = new Intent(this, getClass());
			// NEW_TASK with CLEAR_TOP lets a tap on the download notification return to an
			// existing instance of this activity instead of stacking another on top of it.
			notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			// The notification intent copies the launch intent's action and categories, so opening
			// from the notification looks like a normal launch.
			notifierIntent.setAction(launchIntent.getAction());
			if (launchIntent.getCategories() != null) 
			{
				for (String category : launchIntent.getCategories()) 
				{
					notifierIntent.addCategory(category);
				}
			}
			
			// Pending intent will be associated with the notification in case
			// user clicks on it
			PendingIntent pendingInt = PendingIntent.getActivity(
					getApplicationContext(), 
					0, 
					notifierIntent, 
					PendingIntent.FLAG_UPDATE_CURRENT);
			
			// Check if delivery is required
			int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(
					getApplicationContext(), 
					pendingInt, 
					EchoesDownloaderService.class);
			
			// When a download is needed, only the stub is created here; it connects later in
			// onStart and onResume, which run after onCreate. Otherwise the library found the
			// files present and the mount proceeds at once.
			if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED)
			{
				m_DownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, EchoesDownloaderService.class);
			}
			else
			{
				// Delivery not needed
				mountExpansionFile();
			}
		} 
		catch (NameNotFoundException e) 
		{
			// After this exception neither a stub nor a mount exists, so the activity stays on the
			// download screen.
			e.printStackTrace();
		}
	}
	
	@Override
    protected void onResume()
    {
		// Reconnects on every resume as well as on start, but only when a download was started.
		if (m_DownloaderClientStub != null)
		{
			m_DownloaderClientStub.connect(this);
		}
		super.onResume();
    }
	
	@Override
	protected void onStart() 
	{
		if (m_DownloaderClientStub != null) 
		{
			m_DownloaderClientStub.connect(this);
		}
		super.onStart();
	}

	@Override
	protected void onStop() 
	{
		if (m_DownloaderClientStub != null) 
		{
			// Pairs with the connect in onStart, so the service stops sending updates while the
			// activity is stopped.
			m_DownloaderClientStub.disconnect(this);
		}
		super.onStop();
	}
	
	private void onExpansionFileDownloadedHandler()
	{
        mountExpansionFile();
	}
	
	private void mountExpansionFile()
	{
		if (!_mountCalled)
		{
			_mountCalled = true;
			StorageManager sm = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
			// The null key mounts the OBB without a decryption key; the result arrives later
			// through m_ObbEventListener, not as a return value.
			sm.mountObb(getMainExpansionFilePath(), null, m_ObbEventListener);
		}
	}
	
	private String getMainExpansionFilePath()
	{
		int currentVersion;
		try {
			currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			currentVersion = 1;
			e.printStackTrace();
		}
		String expPath = Helpers.getExpansionAPKFileName(this, true, currentVersion);
		// generateSaveFileName places the name in the downloader's save directory; mountObb and
		// the listener's getMountedObbPath lookup both use this path, so they must keep matching.
		return Helpers.generateSaveFileName(getApplicationContext(), expPath);
	}
	
	private void startEchoesActivity()
	{
		// Start Echoes activity
        Intent startEchoesActivity = new Intent(InitialActivity.this, EchoesActivity.class);
        startActivity(startEchoesActivity);
        // finish removes this activity, so leaving the game does not return to the download
        // screen.
        finish();
	}
	
	private void setState(int newState) 
	{
		if (m_State != newState) 
		{
			m_State = newState;
			m_StatusText.setText(Helpers.getDownloaderStringResourceIDFromState(newState));
		}
	}
	
	@Override
	public void onServiceConnected(Messenger m) 
	{
		// The proxy sends requests to the service, and onClientUpdated hands it this client's
		// messenger so state and progress updates come back here.
		m_RemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		m_RemoteService.onClientUpdated(m_DownloaderClientStub.getMessenger());
	}

	@Override
	public void onDownloadStateChanged(int newState) 
	{
		setState(newState);
		// Defaults for every branch: dashboard shown, cellular prompt hidden; each case chooses
		// paused and indeterminate itself.
		boolean showDashboard = true;
		boolean showCellMessage = false;
		boolean paused;
		boolean indeterminate;
		switch (newState) {
		case IDownloaderClient.STATE_IDLE:
			paused = false;
			indeterminate = true;
			break;

		// Both cellular-permission states hide the dashboard and show the prompt with the
		// resume-over-cellular button.
		case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
		case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
			showDashboard = false;
			paused = true;
			indeterminate = false;
			showCellMessage = true;
			break;

		case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
			paused = true;
			indeterminate = false;
			break;

		case IDownloaderClient.STATE_PAUSED_ROAMING:
		case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
			paused = true;
			indeterminate = false;
			break;

		case IDownloaderClient.STATE_FAILED_UNLICENSED:
		case IDownloaderClient.STATE_FAILED_FETCHING_URL:
		case IDownloaderClient.STATE_FAILED_CANCELED:
		case IDownloaderClient.STATE_FAILED:
			paused = true;
			showDashboard = false;
			indeterminate = false;
			break;

		case IDownloaderClient.STATE_CONNECTING:
		case IDownloaderClient.STATE_FETCHING_URL:
			showDashboard = true;
			paused = false;
			indeterminate = true;
			break;

		case IDownloaderClient.STATE_DOWNLOADING:
			paused = false;
			showDashboard = true;
			indeterminate = false;
			break;

		// Completion re-checks the file's size before mounting and returns early, so the dashboard
		// and button are left as they were; if the check fails, nothing further happens here.
		case IDownloaderClient.STATE_COMPLETED:
			if (expansionFilesDelivered())
			{
				mountExpansionFile();
			}
			return;
		// Any unlisted state shows the dashboard with an indeterminate bar and the button in its
		// paused form.
		default:
			paused = true;
			indeterminate = true;
			showDashboard = true;
		}
		int newDashboardVisibility = showDashboard ? View.VISIBLE
				: View.GONE;
		// Visibility is compared first so setVisibility runs only when it actually changes.
		if (m_Dashboard.getVisibility() != newDashboardVisibility) {
			m_Dashboard.setVisibility(newDashboardVisibility);
		}
		int cellMessageVisibility = showCellMessage ? View.VISIBLE
				: View.GONE;
		if (m_CellMessage.getVisibility() != cellMessageVisibility) {
			m_CellMessage.setVisibility(cellMessageVisibility);
		}

		m_ProgressBar.setIndeterminate(indeterminate);
		setButtonPausedState(paused);
	}

	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) 
	{
		m_AverageSpeed
				.setText(getString(
						R.string.kilobytes_per_second,
						Helpers.getSpeedString(progress.mCurrentSpeed)));
			m_TimeRemaining.setText(getString(
						R.string.time_remaining,
						Helpers.getTimeRemaining(progress.mTimeRemaining)));

		// Byte counts are shifted right by 8 (divided by 256) to fit the int ProgressBar range,
		// e.g. a total of 178,786,368 bytes gives a maximum of 698,384.
		m_ProgressBar.setMax((int) (progress.mOverallTotal >> 8));
		m_ProgressBar.setProgress((int) (progress.mOverallProgress >> 8));
		// Multiplying before dividing keeps whole-percent precision in long arithmetic, e.g.
		// 89,393,184 of 178,786,368 bytes gives 50%.
		m_ProgressPercent.setText(Long.toString(progress.mOverallProgress
				* 100 / progress.mOverallTotal)
				+ "%");
		m_ProgressFraction.setText(Helpers.getDownloadProgressString(
				progress.mOverallProgress, progress.mOverallTotal));
	}
	
	/**
	 * A paused download shows the resume text; a running one shows the pause text.
	 */
	private void setButtonPausedState(boolean paused) {
		m_StatePaused = paused;
		int stringResourceID = paused ? R.string.text_button_resume
				: R.string.text_button_pause;
		m_PauseButton.setText(stringResourceID);
	}
	
}
