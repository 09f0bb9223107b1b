/*
 * Runs the notification settings screen for the five daily salahs. Each row switches an adhan
 * sound and a reminder on or off and picks the sound or the lead time, while shared controls set
 * notification volume, LED and vibration. Widget state is what gets stored: saveCurrentPreferences
 * reads every row back into PrefHelper and restarts the NotificationScheduler service, on every
 * checkbox or picker change and in onPause. Picking an adhan plays a preview that a background
 * thread stops after ADHAN_PREVIEW_DURATION unless stopMediaPlayer ends it first, with lockObj as
 * the shared signal. Stored values use -1 for off.
 */
package com.elvomex.draravik;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;

import com.elvomex.draravik.PrayTime.SalahName;

public class SetNotifications extends AppCompatActivity {
	
	public static final String TAG = "DraraVik - SetAlarms";
	/**
	 * DEFAULT_NOTIFICATION_SOUND_POS is the picker position that plays no preview;
	 * ADHAN_PREVIEW_DURATION is the longest a preview plays, in milliseconds, so 10000 is ten
	 * seconds.
	 */
	public static long DEFAULT_NOTIFICATION_SOUND_POS = 0,
			ADHAN_PREVIEW_DURATION = 10000;
	
	// In chronological order
	public static final SalahName[] NOTIFIABLE_SALAHS = {SalahName.Fajr,SalahName.Dhuhr,SalahName.Asr,SalahName.Maghrib,SalahName.Isha};
	
	// Indexed by adhan picker position; 0 (no adhan sound) comes first and is the default
	public static final int[] ADHAN_CHOICE_IDS = {0, R.raw.egypt, R.raw.makkah, R.raw.medina, R.raw.mishary, R.raw.mishary_takbeer};
	
	/**
	 * Reminder lead times in minutes, indexed by reminder picker position; they are ascending
	 * because Arrays.binarySearch maps a stored value back to a position, so 45 finds position 2.
	 */
	public static final int[] REMINDER_MINUTES_VALUES = {15,30,45,60};
	
	/**
	 * The current adhan preview, or null when none plays; it is created in AdhanSelectedListener
	 * and released only by stopMediaPlayer.
	 */
	private MediaPlayer mediaPlayer;
	private AudioManager audioManager;
	Button testNotificationButton;
	TextView testNotificationMessage;
	/**
	 * Refreshes the volume text and is cancelled in onDestroy.
	 */
	Timer timer;
    
    private SeekBar volumeSeek;
    private CheckBox normalVolumeCheck;
    private CheckBox ledCheck, vibrateCheck;
    
    /**
     * Monitor shared by the timed wait in stopAdhanRunnable and the notifyAll in stopMediaPlayer.
     */
    Object lockObj = new Object();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setnotifications);
		setupActionBar();
		// The stream volume is read by showVolumeMessage and by the later setup steps, so
		// audioManager must be set before they run.
		this.audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Hardware volume keys on this screen adjust the notification stream, the same one that
		// previews play on and the timer reports.
		this.setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);
		showVolumeMessage();
		setOnClickListeners();
	}
	
	private void setupActionBar() {
		Toolbar mActionBarToolbar = (Toolbar)
				findViewById(R.id.setnotifications_toolbar);
		mActionBarToolbar.setTitle(R.string.notifications);
		setSupportActionBar(mActionBarToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	private void showVolumeMessage() {
		// The dialog only warns that the notification stream is muted; its button does nothing
		// further.
		int curVolume = this.audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
		if(curVolume == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.notification_volume_off);
			builder.setTitle(R.string.notifications);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Nothing to do
				}
				
			});
			builder.show();
		}
	}

	private void setOnClickListeners() {
		setupAlarmRows();
		
		setupTestNotificationButton();
		
		this.volumeSeek = (SeekBar)findViewById(R.id.setnotifications_volumeSeek);
    	this.normalVolumeCheck = (CheckBox)findViewById(R.id.setnotifications_normalVolume);
    	// A stored volume of -1 is shown as the normal-volume box checked with the seek bar
    	// hidden; any other value is a level set with the bar.
    	normalVolumeCheck.setChecked( (PrefHelper.getNotificationVolume(this) == -1) );
    	setVolumeSeekEnabled(!normalVolumeCheck.isChecked());
    	
    	normalVolumeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	if(isChecked) {
                    setVolumeSeekEnabled(false);
                	// Checking writes -1 at once; unchecking writes nothing, so the preference
                	// stays -1 until the seek bar moves.
                	PrefHelper.setNotificationVolume(buttonView.getContext(), -1);
            	}
            	else {
                    setVolumeSeekEnabled(true);
            	}
            }
        });
        
        this.ledCheck = (CheckBox)findViewById(R.id.setnotifications_ledCheck);
        this.vibrateCheck = (CheckBox)findViewById(R.id.setnotifications_vibrateCheck);
        // The LED and vibrate boxes have no listeners; their values are stored only by
        // saveCurrentPreferences.
        ledCheck.setChecked(PrefHelper.getNotificationLEDEnabled(this));
        vibrateCheck.setChecked(PrefHelper.getNotificationVibrateEnabled(this));		
	}


	private void setupTestNotificationButton() {
		this.testNotificationButton = (Button)findViewById(R.id.setnotifications_testNotification);
		this.testNotificationMessage = (TextView) findViewById(R.id.setnotifications_testNotificationMessage);
		this.testNotificationButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Context context = SetNotifications.this;
				// Saving first makes the test notification use what is on screen rather than older
				// preferences.
				saveCurrentPreferences();

				
				//Default to regular Asr notification
				SalahName chosenSalah = SalahName.Asr;
				
				// Find a salah enabled for adhan
				for(SalahName salah : NOTIFIABLE_SALAHS) {
					// Picks the first salah whose adhan is on with a sound; if every enabled one
					// is mute (0), the last enabled one is kept, and with none enabled Asr stays.
					// Example: Fajr mute, Dhuhr off, Asr with a sound picks Fajr, then Asr, then
					// breaks.
					int resourceId = PrefHelper.getAdhanEnabled(SetNotifications.this, salah);
					if(resourceId != -1) {
						chosenSalah = salah;
						if(resourceId != 0) { // if not mute
							break; // Use this one
						}
					}
				}
				AlarmReciever.notifyUser(context,chosenSalah.name(),"Adhan");
				
			}			
		});
		
		// Created on the UI thread, so runnables posted from the Timer's background thread run
		// where views may be touched.
		final Handler handler = new Handler();
		TimerTask timerTask = new TimerTask() {

			@Override
			public void run() {
				handler.post(new Runnable() {

					public void run() {
						// Reads the live stream volume on each tick, so changes made with the
						// hardware keys show within 3500 ms.
						int curVolume = SetNotifications.this.audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
						String volumeText = String.format(
								getString(R.string.notification_volume_set_to)
								, curVolume);
						SetNotifications.this.testNotificationMessage.setText(volumeText);
					}
				});
			}
		};
		this.timer = new Timer();
		// Refreshes the volume text immediately, then every 3500 ms. onDestroy cancels the timer.
		timer.scheduleAtFixedRate(timerTask, 0, 3500);

		hideOrShowTestNotificationInfo();
	}
	
	private void hideOrShowTestNotificationInfo() {
		// The test button is shown when any salah has its adhan on, mute included, since only -1
		// counts as off.
		boolean anyAdhansEnabled = false;
		for(SalahName salah : NOTIFIABLE_SALAHS) {
			if(PrefHelper.getAdhanEnabled(this, salah) != -1) {
				anyAdhansEnabled = true;
				break;
			}
		}		
		if(anyAdhansEnabled) {
			// Checking visibility first keeps the slide-in from replaying on every checkbox change
			// while the button is already shown.
			if(this.testNotificationButton.getVisibility() != View.VISIBLE) {
				this.testNotificationButton.setVisibility(View.VISIBLE);
				testNotificationButton.startAnimation(
				         AnimationUtils.makeInAnimation(this, true));
			}
		}
		else {
			// The hide path plays the slide-out every time, even when the button is already
			// hidden.
			this.testNotificationButton.setVisibility(View.INVISIBLE);
			testNotificationButton.startAnimation(
			         AnimationUtils.makeOutAnimation(this, true));
		}
	}

	private void setupAlarmRows() {
		// Row ids and prayers are paired by index, and saveCurrentPreferences repeats both arrays
		// in the same order, so a reorder must change both places.
		int prayerRowIds[] = { R.id.setnotifications_fajr_row,
								R.id.setnotifications_dhuhr_row,
								R.id.setnotifications_asr_row,
								R.id.setnotifications_maghrib_row,
								R.id.setnotifications_isha_row, };
		
		SalahName prayers[] = new SalahName[] {
							SalahName.Fajr,
							SalahName.Dhuhr,
							SalahName.Asr,
							SalahName.Maghrib,
							SalahName.Isha,
		};		
		// Times are calculated for the current moment and shown as text, one per salah row.
		PrayTime pt = PrayTimeHelper.getCalculatedTimings(this,
								DateTime.now().getMillis());
		Map<SalahName, String> timeMap = pt.getTimes(new DateTime());
		boolean hasOpenedARow = false;

		for (int i = 0; i < prayerRowIds.length; i++) {
			SalahName salah = prayers[i];
			
			int id = prayerRowIds[i];
			View v = findViewById(id);
			
			// Store salah as the tag for the row for use later
			v.setTag(salah);
			
			View header = v.findViewById(R.id.setnotifications_row_header);
			header.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					toggleSalahRow(v);
				}

			});

			// -1 means adhan off, 0 means on with no sound, and any other value is the chosen raw
			// resource id.
			int audioSelectionResId = PrefHelper.getAdhanEnabled(this, salah);
			boolean isAdhanOn = audioSelectionResId != -1;
			int reminderMinutes = PrefHelper.getReminderMinutes(this, salah);
			boolean isReminderOn = reminderMinutes != -1;
			
			TextView salahNameRow = ((TextView) v
					.findViewById(R.id.setnotifications_row_salah));
			TextView salahTimeRow = ((TextView) v
					.findViewById(R.id.setnotifications_row_salahTime));
			TextView adhanStatusRow = ((TextView) v
					.findViewById(R.id.setnotifications_row_adhanStatus));
			TextView reminderStatusRow = ((TextView) v
					.findViewById(R.id.setnotifications_row_reminderStatus));
			CheckBox adhanCheck = ((CheckBox) v
					.findViewById(R.id.setnotifications_row_adhanCheck));
			CheckBox reminderCheck = ((CheckBox) v
					.findViewById(R.id.setnotifications_row_reminderCheck));
			Spinner adhanPicker = ((Spinner) v
					.findViewById(R.id.setnotifications_row_adhanPicker));
			TextView fajrAdhanMessage = ((TextView) v
					.findViewById(R.id.setnotifications_row_fajrMessage));
			Spinner minutesPicker = ((Spinner) v
					.findViewById(R.id.setnotifications_row_reminderTimePicker));
			
			// show 'don't sleep' note if fajr and notifications set
			if (salah == SalahName.Fajr) {
				fajrAdhanMessage.setVisibility(isAdhanOn? View.VISIBLE : View.INVISIBLE);
			} else {
				fajrAdhanMessage.setVisibility(View.GONE);
			}

			// Setup adhan picker
			AdhanSelectedListener asl = new AdhanSelectedListener(salah);
			adhanPicker.setOnItemSelectedListener(asl);
			// Off (-1) and mute (0) both map to picker position 0. The selection callback this
			// causes first is skipped by the listener's first flag, so setup neither saves nor
			// previews.
			int selectedIndex = asl.getSelectionIndexFromResId(audioSelectionResId);
			adhanPicker.setSelection(selectedIndex);
			adhanPicker.setVisibility(isAdhanOn ? View.VISIBLE : View.INVISIBLE);
			
			// The constructor reads the salah from the row tag set above, so the tag must be set
			// before this line.
			AdhanCheckedListener acl = new AdhanCheckedListener(v);
			adhanCheck.setOnCheckedChangeListener(acl);
			// Disabling the listener around setChecked keeps the initial state from saving
			// preferences or changing the row.
			acl.setListenerEnabled(false);
			adhanCheck.setChecked(isAdhanOn);
			acl.setListenerEnabled(true);
			adhanStatusRow.setVisibility(isAdhanOn ? View.VISIBLE : View.INVISIBLE);
	
			// Setup Reminder picker
			ReminderCheckedListener rcl = new ReminderCheckedListener(v);
			reminderCheck.setOnCheckedChangeListener(rcl);
			rcl.setListenerEnabled(false);
			reminderCheck.setChecked(isReminderOn);
			rcl.setListenerEnabled(true);
			reminderStatusRow.setVisibility(isReminderOn ? View.VISIBLE : View.INVISIBLE);	
			minutesPicker.setVisibility(isReminderOn ? View.VISIBLE : View.INVISIBLE);
			if(isReminderOn) {				
				// Maps the stored minutes back to a picker position; a value not in the list, such
				// as 20, falls back to position 0, which is 15 minutes.
				int alarmPickerSelection = Arrays.binarySearch(REMINDER_MINUTES_VALUES, reminderMinutes);
				if (alarmPickerSelection < 0)
					alarmPickerSelection = 0;
				minutesPicker.setSelection(alarmPickerSelection);
			}
			
			salahNameRow.setText(PrayTimeHelper.getSalahNameFromResources(salah.name()));
			salahTimeRow.setText(timeMap.get(salah));
			
			// Only the first row with an adhan or reminder on is expanded; performClick runs
			// toggleSalahRow through the header's listener.
			if( (isAdhanOn || isReminderOn) && !hasOpenedARow) { // open up row, and set background
				header.performClick();
				hasOpenedARow = true;				
			}
		}
		
		// With nothing enabled, the Fajr row is expanded so one row is open at start.
		if(!hasOpenedARow) {
			int id = prayerRowIds[0];
			View v = findViewById(id);
			View header = v.findViewById(R.id.setnotifications_row_header);
			header.performClick();
		}
	}
	
	/**
	 * Toggles the row that holds the header; extra being visible beforehand means this click
	 * collapses it.
	 */
	private void toggleSalahRow(View headerView) {
		ViewParent p = headerView.getParent();
		if (p instanceof View) {
			final View row = (View) p;
			final View extra = row.findViewById(R.id.setnotifications_row_extra);
			final View expanderIcon = row.findViewById(R.id.setnotifications_row_expander);
			boolean collapse = extra.getVisibility() == View.VISIBLE;			
			
			// The animation runs for 300 ms, and the header stays unclickable until it ends, so a
			// second tap cannot start an overlapping toggle.
			ExpandAnimation ani = new ExpandAnimation(extra,300);
			ani.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					headerView.setClickable(false);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					headerView.setClickable(true);
				}
			});
			extra.startAnimation(ani);

			if(collapse) {
				// Collapsing any row stops an adhan preview that is playing.
				stopMediaPlayer();
				row.setBackgroundColor(Color.TRANSPARENT);				
				Animation rotAni = AnimationUtils.loadAnimation(this, R.anim.rotate_180_0);
				expanderIcon.startAnimation(rotAni);
			}
			else {
				Animation rotAni = AnimationUtils.loadAnimation(this, R.anim.rotate_0_180);
				expanderIcon.startAnimation(rotAni);
				row.setBackgroundColor(getResources().getColor(R.color.bg_selected));
			}
		}
	}
	
    private void setVolumeSeekEnabled(boolean enable) {

    	this.volumeSeek.setEnabled(enable);
    	// GONE rather than INVISIBLE, so the hidden bar takes no space.
    	volumeSeek.setVisibility(enable ? View.VISIBLE : View.GONE);
    	// Each enable reloads the range and position and registers a fresh listener.
    	if (enable)
    		initVolumeSeek();
    }
    
    private void initVolumeSeek() {
    	int maxVolume = this.audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
    	int curVolume = this.audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
    	int prefVolume = PrefHelper.getNotificationVolume(this);
    	Log.i(TAG,
				"Max volume is " + maxVolume + " and curVolume is "
						+ curVolume + " and preference volume is "
						+ prefVolume);
    	// The range runs from 0 to the stream's maximum; the bar starts at the stored level, or at
    	// the live level when the preference is -1.
    	volumeSeek.setMax(maxVolume);
		if(prefVolume == -1) {
			volumeSeek.setProgress(curVolume);
		}
		else {
			volumeSeek.setProgress(prefVolume);
		}
		// The listener is attached after setProgress, so filling in the start position does not
		// write a preference.
		volumeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
				
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Volume 0 is not allowed; keep it at least 1
				if(progress == 0) {
					// Example: dragging to 0 moves the bar to 1 and stores 1.
					seekBar.setProgress(++progress);
				}
				// Each change is stored at once, including changes made by code.
				PrefHelper.setNotificationVolume(seekBar.getContext(), progress);
			}
			
		});
    }
    
	/**
	 * Writes every row to PrefHelper: an unchecked adhan or reminder stores -1, a checked one
	 * stores the value at its picker position in ADHAN_CHOICE_IDS or REMINDER_MINUTES_VALUES, so
	 * picker entries must follow those arrays' order.
	 */
	private void saveCurrentPreferences() {

		int prayerRowIds[] = { R.id.setnotifications_fajr_row,
								R.id.setnotifications_dhuhr_row,
								R.id.setnotifications_asr_row,
								R.id.setnotifications_maghrib_row,
								R.id.setnotifications_isha_row, };
		
		SalahName prayers[] = new SalahName[] {
							SalahName.Fajr,
							SalahName.Dhuhr,
							SalahName.Asr,
							SalahName.Maghrib,
							SalahName.Isha,
		};				
		for (int i = 0; i < prayerRowIds.length; i++) {

			SalahName salah = prayers[i];
			int id = prayerRowIds[i];
			View v = findViewById(id);

			CheckBox adhanCheck = ((CheckBox) v
					.findViewById(R.id.setnotifications_row_adhanCheck));
			CheckBox reminderCheck = ((CheckBox) v
					.findViewById(R.id.setnotifications_row_reminderCheck));
			Spinner adhanPicker = ((Spinner) v
					.findViewById(R.id.setnotifications_row_adhanPicker));
			Spinner reminderPicker = ((Spinner) v
					.findViewById(R.id.setnotifications_row_reminderTimePicker));			

			if (adhanCheck.isChecked()) {
				// Example: picker position 2 stores ADHAN_CHOICE_IDS[2], the makkah resource, and
				// position 0 stores 0 for no sound.
				int selectedResourceId = ADHAN_CHOICE_IDS[adhanPicker
						.getSelectedItemPosition()];
				PrefHelper.setAdhanEnabled(this, salah,true, selectedResourceId);
			} else {
				PrefHelper.setAdhanEnabled(this, salah,false, -1);
			}
			if (reminderCheck.isChecked()) {
				int minutes = REMINDER_MINUTES_VALUES[reminderPicker
						.getSelectedItemPosition()];
				PrefHelper.setReminderMinutes(this, salah,true, minutes);
			} else {
				PrefHelper.setReminderMinutes(this, salah,false, -1);
			}
		}
		
		PrefHelper.setNotificationLEDEnabled(this, ledCheck.isChecked());
		PrefHelper.setNotificationVibrateEnabled(this, vibrateCheck.isChecked());
		
		// NotificationScheduler is stopped and started again after every save, so it starts with
		// the preferences just written.
		Intent i = new Intent(this,NotificationScheduler.class);
		stopService(i);
		startService(i);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Everything on screen is saved whenever the activity leaves the foreground. Any preview
		// is stopped.
		saveCurrentPreferences();
		stopMediaPlayer();
	}

	@Override
	protected void onDestroy() {
		// The volume timer runs until the screen is gone, so the text still refreshes after a
		// return to it.
		if(this.timer != null) {
			this.timer.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on a new thread for each preview: it waits up to ADHAN_PREVIEW_DURATION, then stops
	 * playback only if the player it saw is still the current one, so a replaced or already
	 * released preview is left alone.
	 */
	Runnable stopAdhanRunnable = new Runnable() {
		
		@Override
		public void run() {
			// Any exception, including an interrupted wait, ends the thread without stopping
			// playback.
			try {
				long dur = ADHAN_PREVIEW_DURATION;
				// Only the preview this thread was started for is stopped by it.
				MediaPlayer preview = mediaPlayer;
				synchronized(lockObj) {	            	
					// A notifyAll from stopMediaPlayer ends this wait early. Either way,
					// stopMediaPlayer then runs while this preview is still the current one.
					lockObj.wait(dur);
				}
				if (preview == mediaPlayer) {
					stopMediaPlayer();
				}
			} catch(Exception e) {}
		}
	};
	
	/**
	 * Wakes any waiting stop thread, then pauses and releases the current player and clears the
	 * field so later calls do nothing. It is called from the UI thread and from stop threads.
	 */
	private void stopMediaPlayer() {
		if(mediaPlayer != null) {
			synchronized (lockObj) {
				// notifyAll needs the monitor held, hence the synchronized block.
				lockObj.notifyAll();
			}
			try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
                mediaPlayer.release();
                mediaPlayer = null;
			} catch(Exception e) { e.printStackTrace(); }
		}
	}

	/**
	 * One per salah row; it saves and plays a preview when the user changes the adhan sound.
	 */
	class AdhanSelectedListener implements AdapterView.OnItemSelectedListener {
		
		PrayTime.SalahName salah;
		/**
		 * True until the first onItemSelected, which comes from setup and is ignored.
		 */
		boolean first = true;
		
		public AdhanSelectedListener(SalahName salah) {
			this.salah = salah;
		}
		
		/** 
		 * Convert from resource id to selection index.
		 * @param resId resource id of the adhan audio
		 * @return index of selected item that should be chosen for this resource file, 0 if not found
		 */		
		public int getSelectionIndexFromResId(int resId) {
			// binarySearch works on ADHAN_CHOICE_IDS in ascending order; a miss, as for -1,
			// returns a negative value that becomes 0.
			int selectedIndex = Arrays.binarySearch(ADHAN_CHOICE_IDS,
					resId);
			if (selectedIndex < 0)
				selectedIndex = 0;
			
			return selectedIndex;
		}

		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view,
				int position, long id) {
			
			if(first) { // Skip the selection made during setup
				first = false;
			}
			else {
				// Saves before previewing so the new sound is stored even if playback fails, and
				// stops any earlier preview first.
				saveCurrentPreferences();
				stopMediaPlayer();
				// Position 0 is the no-sound choice, so nothing plays.
				if(position != DEFAULT_NOTIFICATION_SOUND_POS) {
					Context context = SetNotifications.this;
					int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
				    mediaPlayer = new MediaPlayer();
				    AssetFileDescriptor afd = context.getResources().openRawResourceFd(ADHAN_CHOICE_IDS[position]);
			        if (afd != null) {
			        	// A muted notification stream would make the preview silent, so the user
			        	// is told and the new player is released unplayed.
			        	if(curVolume == 0) {
			        		Toast.makeText(SetNotifications.this, R.string.notification_volume_off, Toast.LENGTH_LONG).show();
			        		stopMediaPlayer();
			        		try { afd.close(); } catch(Exception e) { e.printStackTrace(); }
			        	}
			        	else if(mediaPlayer != null) {
				        	try {
					            // The descriptor can be closed once setDataSource has taken it;
					            // playback uses the notification stream, matching the volume
					            // checks above.
					            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					            afd.close();
					            mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
					            // prepare runs synchronously on the UI thread before start.
					            mediaPlayer.prepare();
					            mediaPlayer.start();

			        		Toast.makeText(SetNotifications.this, R.string.previewing_adhan, Toast.LENGTH_LONG).show();
					            // Each preview gets its own stop thread; an older thread finds a
					            // different player and leaves it playing.
					            Thread t = new Thread(stopAdhanRunnable);
					            t.start();
				        	} catch(Exception e) { e.printStackTrace(); }
			        	}
			        	else {
			        		Toast.makeText(SetNotifications.this, "Preview failed. Please try again.", Toast.LENGTH_SHORT).show();
			        	}
			        }    	
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {}		
	}
	
	/**
	 * Reacts to a row's adhan checkbox: it updates the row's status, picker and Fajr note, then
	 * saves and refreshes the test button.
	 */
	@SuppressWarnings("unused")
	private class AdhanCheckedListener implements
			CompoundButton.OnCheckedChangeListener {

		private boolean listenerEnabled = true;
		private SalahName salah;
		View row;
		TextView fajrMessage;
		Spinner adhanPicker;

		public AdhanCheckedListener(View row) {
			this.row = row;
			this.salah = (SalahName) row.getTag();
			this.adhanPicker = (Spinner) row
					.findViewById(R.id.setnotifications_row_adhanPicker);
			this.fajrMessage = (TextView) row.findViewById(R.id.setnotifications_row_fajrMessage);			
		}

		public void setListenerEnabled(boolean enabled) {
			this.listenerEnabled = enabled;
		}

		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// False only while setupAlarmRows sets the initial state.
			if (this.listenerEnabled) {
				// Read before saving, so this is the sound stored before the change; off (-1)
				// becomes 0.
				int selectedAudioId = getAudioId();
				setAdhanStatus(row, isChecked);
				showAdhanPicker(row, isChecked, selectedAudioId);
				// Only the Fajr row updates its note here; setupAlarmRows hides it with GONE on
				// the other rows.
				if (this.salah == SalahName.Fajr) {
					showFajrMessage(isChecked);
				}
				// The change is stored at once, and hideOrShowTestNotificationInfo then reads the
				// new preferences.
				saveCurrentPreferences();
				hideOrShowTestNotificationInfo();
			}
		}
		
		private int getAudioId() {
				int ret = PrefHelper.getAdhanEnabled(SetNotifications.this,
							this.salah);
			
			if(ret == -1) { // Unset. Use Default
				ret = 0;
			}
			
			return ret;
		}	

		private void setAdhanStatus(View row, boolean isAdhanOn) {
			// The status view is looked up through the row's header.
			View adhanStatus = row.findViewById(R.id.setnotifications_row_header)
					.findViewById(R.id.setnotifications_row_adhanStatus);
			adhanStatus.setVisibility(isAdhanOn ? View.VISIBLE : View.INVISIBLE);
		}
		
		private void showFajrMessage(boolean visible) {
			this.fajrMessage.setVisibility(visible ? View.VISIBLE
					: View.INVISIBLE);
		}

		private void showAdhanPicker(View row, boolean visible,
				int audioFile) {
			this.adhanPicker.setVisibility(visible ? View.VISIBLE
					: View.INVISIBLE);
			if (visible) {
				// A stored sound not found in ADHAN_CHOICE_IDS leaves the picker where it is.
				int selectedIndex = Arrays.binarySearch(
						ADHAN_CHOICE_IDS, audioFile);
				if (selectedIndex >= 0) {
					this.adhanPicker.setSelection(selectedIndex,
							true);
				}
			}
		}
		
	}
	
	/**
	 * Works like AdhanCheckedListener for the reminder checkbox: it shows or hides the status, the
	 * picker and its label, then saves.
	 */
	@SuppressWarnings("unused")
	private class ReminderCheckedListener implements
			CompoundButton.OnCheckedChangeListener {

		private boolean listenerEnabled = true;
		private SalahName salah;
		View row, header, reminderStatusView, timePickerDesc;
		Spinner timePicker;

		public ReminderCheckedListener(View row) {
			this.row = row;
			this.salah = (SalahName) row.getTag();
			this.header = row.findViewById(R.id.setnotifications_row_header);
			this.reminderStatusView = header.findViewById(R.id.setnotifications_row_reminderStatus);
			this.timePicker = (Spinner) row
					.findViewById(R.id.setnotifications_row_reminderTimePicker);
			this.timePickerDesc = row
					.findViewById(R.id.setnotifications_row_reminderTimePickerDesc);			
		}

		public void setListenerEnabled(boolean enabled) {
			this.listenerEnabled = enabled;
		}

		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if (this.listenerEnabled) {
				int minutes = getSelectedMinutes();
				setReminderStatus(row, isChecked);
				showReminderTimePicker(row, isChecked, minutes);
				saveCurrentPreferences();
			}
		}
		
		private int getSelectedMinutes() {
				int ret = PrefHelper.getReminderMinutes(SetNotifications.this,
							this.salah);
			
			if(ret == -1) { // Unset. Use Default
				// The default of 30 selects position 1 in REMINDER_MINUTES_VALUES.
				ret = 30;
			}
			
			return ret;
		}		

		private void setReminderStatus(View row, boolean isReminderOn) {
			reminderStatusView.setVisibility(isReminderOn ? View.VISIBLE : View.INVISIBLE);
		}
		
		private void showReminderTimePicker(View row, boolean visible,
				int minutes) {
			this.timePicker.setVisibility(visible ? View.VISIBLE
					: View.INVISIBLE);
			this.timePickerDesc.setVisibility(visible ? View.VISIBLE
					: View.INVISIBLE);
			if (visible) {
				int selectedIndex = Arrays.binarySearch(
						REMINDER_MINUTES_VALUES, minutes);
				// Found only for values in the list; otherwise the picker keeps its position.
				if (selectedIndex >= 0) {
					this.timePicker.setSelection(selectedIndex,
							true);
				}
			}
		}
	}

}
