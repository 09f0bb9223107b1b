/*
 * Shows which adhan and salah are playing and drives the playback held by AdhanPlayerService
 * through a MediaController, forwarding each MediaPlayerControl call to the bound service.
 * onCreate reads the intent extras and fills the labels. onStart binds to the service and onStop
 * unbinds. Every playback call first checks serviceConnected, which the connection callbacks and
 * onStop keep current. When the service reports that the adhan has finished, the screen goes home
 * and tells the ad helper it is exiting.
 */
package com.elvomex.draravik;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.MediaController.MediaPlayerControl;
import android.widget.TextView;
import android.widget.Toast;

import com.elvomex.draravik.AdHelper.AdTriggerEvent;
import com.elvomex.draravik.AdhanPlayerService.AdhanPlayerServiceBinder;
import com.elvomex.draravik.AdhanPlayerService.OnAdhanFinishedListener;
import com.elvomex.draravik.PrayTime.SalahName;

import org.joda.time.DateTime;

@SuppressLint("NewApi")
public class AdhanPlayActivity extends Activity implements MediaPlayerControl, OnAdhanFinishedListener {
			
	/**
	 * These keys are read in getIntentExtras; the service's notification content intent fills the
	 * adhan id and salah name through them.
	 */
	public static final String KEY_ADHAN_RES_ID = "adhanId";
	public static final String KEY_SALAH_NAME = "salahName";
	public static final String KEY_IS_PREVIEW = "isPreview";
		
	private static final String TAG = "AdhanPlayActivity";
	
	// audio session id reported to the media controller
	public static final int AUDIO_SESSION_ID = 0;
	
	// views
	TextView adhanNameTV;
	TextView salahNameTV;
	Button adhanStopButton;
	Button homeButton;
	Button rateButton;
		
	// media player controller
	MediaController mediaController;
	
	// adhan service members
	AdhanServiceConnection serviceConnection;
	AdhanPlayerService adhanService;
	/**
	 * Guards every use of adhanService. It becomes true in onServiceConnected and false in
	 * onServiceDisconnected and onStop, so adhanService can still hold a reference while this is
	 * false.
	 */
	boolean serviceConnected = false;
	
	// adhan data
	int adhanResId;
	boolean isPreview;
	SalahName salah;
	
	Handler handler;
	
	AdHelper adHelper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.adhanplay);
		handler = new Handler();
		hookElements();
		// Must run before displayInfo, which reads salah and calls salah.name() on it.
		getIntentExtras();
		displayInfo(adhanResId, salah, isPreview);
		Log.i(TAG, "AdhanPlayActivity created.");
		
		// set up the advertisements used in the adhan play activity
		adHelper = new AdHelper(this);
		adHelper.onActivityLoad(AdTriggerEvent.ADHAN_PLAY_EXIT);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch shows the controller for 5500 ms (5.5 s) and consumes the event.
		mediaController.show(5500);
		return true;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Pairs with the unbind in onStop. The flags are 0, so binding does not create the
		// service; the connection only completes once the service has been started elsewhere.
		bindAdhanService();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Log.i(TAG, "onStop has been called.");
		// Cleared before unbinding so controller calls after stop no longer reach the service. The
		// listener is dropped so a later completion cannot start the home screen from this stopped
		// activity.
		serviceConnected = false;
		if (adhanService != null) {
			adhanService.onAdhanFinishedListener = null;
		}
		Log.i(TAG, "The service may still be connected. Starting to unbind...");
		unbindService(serviceConnection);
		Log.i(TAG, "Service has been unbound.");
		mediaController.hide();
	}

	private void hookElements() {
		adhanNameTV = (TextView) findViewById(R.id.adhanplay_desc);
		salahNameTV = (TextView) findViewById(R.id.adhanplay_salah);
		adhanStopButton = (Button) findViewById(R.id.adhanplay_stop);
		homeButton = (Button) findViewById(R.id.adhanplay_home);
		rateButton = (Button) findViewById(R.id.adhanplay_rate);
				
		homeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startHomeActivity();						
			}
		});
		rateButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String appPackage = getPackageName();
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
		                + appPackage)));
			}
		});
		
		// Hides the rate button once AppRater reports the user has rated or declined.
		if (AppRater.hasRatedOrDoesntWantTo(this)) {
			rateButton.setVisibility(View.GONE);
		}
		
		View adhanPlayContainer = findViewById(R.id.adhanplay_container);
		mediaController = new MediaController(this);
		mediaController.setMediaPlayer(this);
		mediaController.setAnchorView(adhanPlayContainer);
	}
	
	private void startHomeActivity() {
		Intent i = new Intent(this, MainActivity.class);
		// With CLEAR_TOP, an existing MainActivity in the task is brought forward and the
		// activities above it, this screen included, are finished.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	private void bindAdhanService() {
		Intent i = new Intent(this, AdhanPlayerService.class);
		serviceConnection = new AdhanServiceConnection();
		bindService(i, serviceConnection, 0);
	}
	
	private class AdhanServiceConnection implements ServiceConnection {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.i(TAG, "onServiceDisconnected called.");
			serviceConnected = false;
			// Losing the connection means the service is gone, so this screen closes unless it is
			// already finishing.
			if (!isFinishing()) {
				finish();
			}
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
			serviceConnected = true;
			Log.i(TAG, "Connected to adhan player service.");
			AdhanPlayerServiceBinder adhanServiceBinder = (AdhanPlayerServiceBinder) serviceBinder;
			adhanService = adhanServiceBinder.getAdhanService();
			adhanService.onAdhanFinishedListener = AdhanPlayActivity.this;
			
			// set the stop button to stop the adhan service as well
			adhanStopButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (serviceConnected) {
						adhanService.stopAdhan();
						startHomeActivity();
					}
				}
			});
		}
	}
	
	private void displayInfo(int adhanResId, SalahName salah, boolean isPreview) {
		String[] adhans = getResources().getStringArray(R.array.adhanChoices);
		String adhanName = getAdhanName(adhanResId, adhans);
		adhanNameTV.setText(adhanName);
		salahNameTV.setText(PrayTimeHelper.getSalahNameFromResources(salah.name()));
		if (isPreview) {
			Toast.makeText(this, R.string.previewing_adhan, Toast.LENGTH_SHORT).show();
		}
	}
	
	private String getAdhanName(int id, String[] names) {
		// Maps the raw resource id to a display name. Both mishary ids give one name because the
		// service swaps mishary for mishary_fajr at Fajr. Any other id shows "-----".
		return (id == R.raw.egypt) ? getString(R.string.adhan_egypt) :
			(id == R.raw.makkah) ? getString(R.string.adhan_makkah) :
			(id == R.raw.medina) ? getString(R.string.adhan_medina) :
			(id == R.raw.mishary || id == R.raw.mishary_fajr) ? getString(R.string.adhan_mishary) :
			"-----";
	}

	private void getIntentExtras() {
		Log.i(TAG, "Did receive intent extra with adhan id? " + getIntent().hasExtra(KEY_ADHAN_RES_ID));
		// Without the extra, falls back to the legacy notification sound stored in preferences.
		adhanResId = getIntent().getIntExtra(KEY_ADHAN_RES_ID, PrefHelper.getLegacyNotificationSound(this));
		Log.i(TAG, "Did receive intent extra with is preview? " + getIntent().hasExtra(KEY_IS_PREVIEW));
		isPreview = getIntent().getBooleanExtra(KEY_IS_PREVIEW, false);
		Log.i(TAG, "Did receive intent extra with salah name? " + getIntent().hasExtra(KEY_SALAH_NAME));
		String salahName = getIntent().getStringExtra(KEY_SALAH_NAME);
		// With no salah name, the active salah is worked out from today's calculated timings. A
		// name that is not a SalahName constant makes valueOf throw IllegalArgumentException.
		if (salahName == null) {
			PrayTime pt = PrayTimeHelper.getCalculatedTimings(this, System.currentTimeMillis());
			salah = PrayTimeHelper.getActiveSalah(System.currentTimeMillis(), pt.getHours(new DateTime()));
		}
		else {
			salah = SalahName.valueOf(salahName);
		}
	}
	
	private int getAdhanId() {
		Log.i(TAG, "Did receive intent extra with adhan id? " + getIntent().hasExtra(KEY_ADHAN_RES_ID));
		return getIntent().getIntExtra(KEY_ADHAN_RES_ID, PrefHelper.getLegacyNotificationSound(this));
	}
	
	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public int getBufferPercentage() {
		// Reported as fully buffered, since the service plays a local android.resource URI rather
		// than a stream.
		return 100;
	}

	@Override
	public int getCurrentPosition() {
		// Returns 0 while unbound, so the controller shows an empty position until the service
		// connects.
		return (serviceConnected) ? adhanService.getCurrentAdhanPosition() : 0;
	}

	@Override
	public int getDuration() {
		return (serviceConnected) ? adhanService.getAdhanDuration() : 0;
	}

	@Override
	public boolean isPlaying() {
		return (serviceConnected) ? adhanService.isAdhanPlaying() : false;
	}

	@Override
	public void pause() {
		if (serviceConnected) {
			adhanService.pauseAdhan();
		}
	}

	@Override
	public void seekTo(int pos) {
		if (serviceConnected) {
			adhanService.seekAdhanTo(pos);
		}
	}

	@Override
	public void start() {
		if (serviceConnected) {
			adhanService.startAdhan();
		}
	}

	@Override
	public void onAdhanFinished() {
		// Called by the service on completion while this screen is bound. It goes home first, then
		// passes the exit trigger to the ad helper.
		startHomeActivity();
		adHelper.onActivityExit();
	}
	
	@Override
	public int getAudioSessionId() {
		// Returns the constant 0 rather than the service player's session id.
		return AUDIO_SESSION_ID;
	}
}
