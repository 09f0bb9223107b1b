package com.elvomex.draravik;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.elvomex.draravik.PrayTime.SalahName;

import org.joda.time.DateTime;

/**
 * Plays the adhan from a raw resource as a foreground service on the notification stream, with
 * notification actions to stop it or open the home screen.
 */
@SuppressLint("NewApi")
public class AdhanPlayerService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {
	
	public static final String KEY_ADHAN_RES_ID = "adhanResId";
	public static final String KEY_ADHAN_TIME = "adhanTime";
	public static final String KEY_SALAH_NAME = "salahName";
	public static final String INTENT_ACTION_STOP = "stopAdhan";
	public static final String INTENT_ACTION_HOME = "showHome";
	
	
	private static final String TAG = "AdhanPlayerService";
		
	MediaPlayer mediaPlayer;
	NotificationManager notManager;

	// display names of the adhan and the salah
	String adhanName;
	String salahName;
	
	PrayTime.SalahName salah;
	
	// adhan time
	long adhanTime;
	
	// adhan resource Id
	int adhanResId;
	
	// keep track of original notification volume before playing the adhan
	// used later to bring back notification volume to the volume before adhan
	int originalNotificationVolume;
	
	// handles the stop and home notification actions
	BroadcastReceiver actionReceiver;
	
	// keeps track of whether the user has interacted with the adhan
	boolean userHasInteracted;

	// told when the adhan completes; the bound player screen
	OnAdhanFinishedListener onAdhanFinishedListener;
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "Service received onBind, now creating binder and returning.");
		// Binding counts as user interaction, which later stops the status notification being
		// shown when playback ends.
		userHasInteracted = true;
		IBinder binder = new AdhanPlayerServiceBinder();
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "Started adhan player service.");
		
		String salahNameKey = intent.getStringExtra(KEY_SALAH_NAME);
		
		// The salah is resolved first because it decides which audio resource is used.
		if (salahNameKey == null) {
			PrayTime pt = PrayTimeHelper.getCalculatedTimings(this, System.currentTimeMillis());
			salahNameKey = PrayTimeHelper.getActiveSalah(System.currentTimeMillis(), pt.getHours(new DateTime())).name();
		}
		
		// With no extra the id is 0, which no resource matches, so setting the data source is
		// expected to fail.
		adhanResId = intent.getIntExtra(KEY_ADHAN_RES_ID, 0);

		// For Fajr the mishary adhan is replaced by its Fajr recording.
		if (salahNameKey.equals(PrayTime.SalahName.Fajr.name()) && adhanResId == R.raw.mishary) {
			adhanResId = R.raw.mishary_fajr;
		}
		
		adhanTime = intent.getLongExtra(KEY_ADHAN_TIME, 0);
		
		Log.i(TAG, "salah: " + salahNameKey);
		Log.i(TAG, "adhanResId: " + adhanResId);
		Log.i(TAG, "adhanTime: " + adhanTime);
				
		salah = SalahName.valueOf(salahNameKey);
		salahName = getString(PrayTimeHelper.getSalahNameFromResources(salahNameKey));
		adhanName = getString(PrefHelper.getAdhanName(adhanResId));
		notManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		// only go to the foreground if the media player could be set up
		if (initMediaPlayer() != null) {			
			Log.i(TAG, "Creating persistent notification and starting foreground service.");
			
			// create the notification that will be set to startForeground later on
			Notification notification = createAdhanPlayingNotification(getApplicationContext());
			
			// set the new service to be in the foreground with the persistent notification being shown
			startForeground(1, notification);
		}		
		
		// Not restarted after being killed, since restarting has no intent extras to tell it what
		// to play.
		return START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy() {
		if (mediaPlayer != null)
			mediaPlayer.release();
	}
	
	/**
	 * Returns null when the data source cannot be set. The notification volume is saved before
	 * being changed so onAdhanCompletion can restore it.
	 */
	private MediaPlayer initMediaPlayer() {		
		mediaPlayer = new MediaPlayer();
		
		// Set up the media player
		try {
			mediaPlayer.setDataSource(getApplicationContext(), Uri.parse("android.resource://"
					+ getPackageName() + "/" + adhanResId));
		} catch (Exception e) {
			e.printStackTrace();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		
		if (mediaPlayer == null) {
			Toast.makeText(this, "Error while trying to play adhan.", Toast.LENGTH_LONG).show();
			stopAdhan();
		} else {
			
			// get current notification user's volume and set the stream volume to it
			AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			originalNotificationVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
			int userVolume = PrefHelper.getNotificationVolume(this);
			// A stored volume of -1 means none was chosen, so the current notification volume is
			// kept.
			userVolume = (userVolume == -1) ? originalNotificationVolume : userVolume;
			audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, userVolume, 0);
			
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
			
			// allows playback to continue even if device screen goes into sleep mode
			// requires WAKE_LOCK permission
			mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
					
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnErrorListener(this);
			
			try {
				// Playback starts in onPrepared, after audio focus is granted.
				mediaPlayer.prepareAsync();
			} catch (Exception e) {
				stopAdhan();
			}
		}
		return mediaPlayer;
	}
	
	private Notification createAdhanPlayingNotification(Context context) {
		Log.i(TAG, "check SDK_INT to see which type of adhan playing notification to use..");
		Log.i(TAG, "SDK_INT is " + android.os.Build.VERSION.SDK_INT);
		return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) ? 
				createHoneycombAdhanPlayingNotification(context) : createLegacyAdhanPlayingNotification(context);
	}
    
    @TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
    private Notification createHoneycombAdhanPlayingNotification(Context context) {
    	// create intent to launch adhanplayactivity
		// extras will provide the adhan res id and salah name
		PendingIntent contentIntent = getPendingIntent(context);
		android.app.Notification.Builder builder = new Notification.Builder(context);
		builder.setContentTitle(salahName);
		builder.setContentText(salahName + ": " + getString(R.string.adhan));
		builder.setTicker(salahName + ": " + getString(R.string.adhan));
		// Ongoing notifications cannot be swiped away; they are removed through stopForeground.
		builder.setOngoing(true);// not swipe-able
		builder.setWhen(adhanTime);
		builder.setSmallIcon(R.drawable.not_icon);
		builder.setContentIntent(contentIntent);
		builder.setDefaults(Notification.DEFAULT_LIGHTS	| Notification.DEFAULT_VIBRATE);
		builder.setAutoCancel(true);
		
		// add notification actions if jellybean is detected
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			return addNotificationActions(builder);
		} else {
			return builder.getNotification();
		}
    }
    
    @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN)
	private Notification addNotificationActions(android.app.Notification.Builder builder) {
    	// Both action intents are broadcasts, handled by the receiver registered below.
    	PendingIntent stopAdhanIntent = getStopAdhanActionIntent();
    	PendingIntent homeIntent = getHomeActionIntent();
    	
    	builder.addAction(R.drawable.not_action_ic_cancel, getString(R.string.stop_adhan), stopAdhanIntent);
    	builder.addAction(R.drawable.not_action_ic_times, getString(R.string.view_times), homeIntent);
    	    	
    	// Extend features available starting in L
    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
    		setLollipopNotificationSettings(builder);
    	}
    	
    	// register receiver for when user clicks an action button
    	actionReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction() != null) {
					if (intent.getAction().equals(INTENT_ACTION_HOME)) {
						Intent i = new Intent(context, MainActivity.class);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(i);
					}
					else if (intent.getAction().equals(INTENT_ACTION_STOP)) {
						stopAdhan();
						Intent i = new Intent(context, MainActivity.class);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(i);
					}
				}
			}
		};
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(INTENT_ACTION_HOME);
		filter.addAction(INTENT_ACTION_STOP);
		
		// Registration happens only on this Jelly Bean path, so actionReceiver stays null on older
		// versions and the unregister calls skip it.
		registerReceiver(actionReceiver, filter);
    	
    	return builder.build();
    }
    
    @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
    private void setLollipopNotificationSettings(android.app.Notification.Builder builder) {
        	builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        	builder.setColor(getResources().getColor(R.color.bg_blue));
        	builder.setCategory(Notification.CATEGORY_ALARM);
        	Notification.MediaStyle mediaStyle = new Notification.MediaStyle();
        	// Indexes 0 and 1 are the stop and view-times actions added above, in that order.
        	mediaStyle.setShowActionsInCompactView(0, 1);
        	builder.setStyle(mediaStyle);
    	}
    
    private PendingIntent getStopAdhanActionIntent() {
    	Intent i = new Intent(INTENT_ACTION_STOP);
    	PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, i, 0);
    	return pendingIntent;
    }
    
    private PendingIntent getHomeActionIntent() {
    	Intent i = new Intent(INTENT_ACTION_HOME);
    	PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, i, 0);
    	return pendingIntent;
    }
    
    private Notification createLegacyAdhanPlayingNotification(Context context) {
		String title = salahName + ": " + getString(R.string.adhan);
		String ticker = getString(R.string.click_to_stop);
		
		PendingIntent contentIntent = getPendingIntent(context);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setContentIntent(contentIntent);
		builder.setContentTitle(title);
		builder.setTicker(ticker);
		builder.setOngoing(true);// not swipe-able
		builder.setWhen(System.currentTimeMillis());
		builder.setSmallIcon(R.drawable.not_icon);
		builder.setDefaults(Notification.DEFAULT_LIGHTS	| Notification.DEFAULT_VIBRATE);
				
		return builder.getNotification();
	}

	private PendingIntent getPendingIntent(Context context) {
		Intent adhanPlayIntent = new Intent(context, AdhanPlayActivity.class);
		adhanPlayIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		adhanPlayIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		adhanPlayIntent.putExtra(AdhanPlayActivity.KEY_ADHAN_RES_ID, adhanResId);
		adhanPlayIntent.putExtra(AdhanPlayActivity.KEY_SALAH_NAME, salah.name());
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent, so the extras always hold this
		// adhan's resource and salah.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, adhanPlayIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		return contentIntent;
	}
	
	private Notification createStatusNotification(Context context) {		
		// what will be contained within the resulting notification
		Intent homeIntent = new Intent(context, MainActivity.class);
		homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		PendingIntent homePendingIntent = PendingIntent.getActivity(context, 0, homeIntent, 0);
		
		String title = salahName;
		String ticker = salahName + ": " + getString(R.string.adhan);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setContentTitle(title);
		builder.setTicker(ticker);
		builder.setContentText(ticker);
		builder.setContentIntent(homePendingIntent);
		builder.setAutoCancel(true);
		builder.setDefaults(Notification.DEFAULT_LIGHTS	| Notification.DEFAULT_VIBRATE);
		builder.setWhen(System.currentTimeMillis());
		builder.setSmallIcon(R.drawable.not_icon);
			
		return builder.getNotification();
	}
	
	public void stopAdhan() {
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		am.abandonAudioFocus(this);
		// The receiver is unregistered and the volume restored whether or not the adhan is still
		// playing; the service is stopped either way.
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
			userHasInteracted = true;
		}
		// the volume was saved in initMediaPlayer once a player was set up
		if (mediaPlayer != null) {
			am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, originalNotificationVolume, 0);
		}
		unregisterActionReceiver();
		// Stop the service and close the persistent notification
		// move service from foreground state which would then dismiss the persistent notification as well
		stopForeground(true);
		stopSelf();
	}
	
	public void pauseAdhan() {
		if (mediaPlayer!=null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			userHasInteracted = true;
		}
	}
	
	public void startAdhan() {
		if (mediaPlayer!=null) {
			try {
				mediaPlayer.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public int getCurrentAdhanPosition() {
		return (mediaPlayer != null) ? mediaPlayer.getCurrentPosition() : 0;
	}
	
	public void seekAdhanTo(int pos) {
		if (mediaPlayer != null) {
			mediaPlayer.seekTo(pos);
			userHasInteracted = true;
		}
	}

	public int getAdhanDuration() {
		return (mediaPlayer != null) ? mediaPlayer.getDuration() : 0;
	}

	public boolean isAdhanPlaying() {
		return (mediaPlayer != null) ? mediaPlayer.isPlaying() : false;
	}
	
	public class AdhanPlayerServiceBinder extends Binder {
		public AdhanPlayerService getAdhanService() {
			return AdhanPlayerService.this;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Without focus, playback is skipped and completion cleanup runs at once.
		int result = am.requestAudioFocus(this, AudioManager.STREAM_NOTIFICATION, AudioManager.AUDIOFOCUS_GAIN);
		if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			mediaPlayer.start();
			// The completion listener is set only after playback has started.
			mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					onAdhanCompletion();
				}
			});
		}
		else {
			onAdhanCompletion();
		}
	}
	
	private void onAdhanCompletion() {
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		am.abandonAudioFocus(this);
		
		// the following will remove the persistent notification from the notification drawer
		stopForeground(true);
						
		// restore the original notification volume
		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Sets the notification stream back to the volume saved in initMediaPlayer.
		audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, originalNotificationVolume, 0);
		
		// A status notification with id 2 shows the adhan time passed only when the user did not
		// interact.
		if (!userHasInteracted) {
			notManager.notify(2, createStatusNotification(getApplicationContext()));
		}
		
		unregisterActionReceiver();
		if (onAdhanFinishedListener != null) {
			onAdhanFinishedListener.onAdhanFinished();
		}
			
		// Stop the service
		stopSelf();
	}
	
	private void unregisterActionReceiver() {
		// the receiver may already have been unregistered
		if (actionReceiver != null) {
			try {
				unregisterReceiver(actionReceiver);
			}
			catch (IllegalArgumentException ex) {}
		}
	}

	public interface OnAdhanFinishedListener {
		public void onAdhanFinished();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Context context = getApplicationContext();
		Toast.makeText(getApplicationContext(), "Error while trying to play adhan.", Toast.LENGTH_LONG).show();
		// move service from foreground state which would then dismiss the persistent notification as well
		stopForeground(true);
		notManager.notify(2, createStatusNotification(context));
		// Returning false means MediaPlayer also calls the completion listener, which runs the
		// normal cleanup.
		return false;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		Log.i(TAG, "Handling audio focus change...");
		switch(focusChange) {
	    case AudioManager.AUDIOFOCUS_GAIN:
	        // resume playback
	        if (mediaPlayer == null) initMediaPlayer();
	        else if (!mediaPlayer.isPlaying()) mediaPlayer.start();
	        mediaPlayer.setVolume(1.0f, 1.0f);
	        break;
	
	    case AudioManager.AUDIOFOCUS_LOSS:
	        // Lost focus for an unbounded amount of time: stop playback and the service, and
	        // release media player
	        if (mediaPlayer.isPlaying()) mediaPlayer.stop();
	        stopAdhan();
	        mediaPlayer.release();
	        mediaPlayer = null;
	        break;
	
	    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
	    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
	        // Lost focus for a short time: mute playback without
	        // releasing the media player
	    	if (mediaPlayer.isPlaying()) mediaPlayer.setVolume(0.0f, 0.0f);
	        break;
	    }
	}
}
