/*
 * Answers a spoken prayer-time question. The first speech-recognition result from the launching
 * intent is matched against regex patterns to pick a prayer; if none match, the prayer active now
 * is used. Today's timings from PrayTimeHelper fill the times and hours maps, which showResponse
 * and buildAudioResponse read to show the name, time, time left and the Gregorian and Hijri dates.
 * getSalahDateTime picks today's or tomorrow's occurrence, whichever is nearer to now. Speech is
 * queued on a worker thread that polls ttsStatus, which onInit sets once the engine started by
 * initTTS reports back.
 */
package com.elvomex.draravik;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.chrono.IslamicChronology;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import com.elvomex.draravik.AdHelper.AdTriggerEvent;
import com.elvomex.draravik.PrayTime.SalahName;

public class SpeakSalahActivity extends Activity implements OnInitListener{
	private static final String TAG = "SpeakSalahActivity";
	
	private static final int CHECK_TTS_CODE = 1;
	
	
	TextView salahNameText;
	TextView salahTimeText;
	TextView salahTimeLeftText;
	TextView dateText;
	Button allPrayers;
	TextView errorText;
	TextToSpeech tts;
	/**
	 * Holds one of the three TTS_STATUS constants: initTTS sets it to NOT_INIT, onInit replaces
	 * it, and SpeakThread reads it.
	 */
	int ttsStatus;
	
	/**
	 * Formatted time strings and fractional hours for each prayer today; both stay null unless a
	 * non-null query reached respondToQuery.
	 */
	Map<SalahName, String> times;
	Map<SalahName, Double> hours;
	AdHelper adHelper;
	
	private static final int TTS_STATUS_ERROR = -1;
    private static final int TTS_STATUS_READY = 0;
    private static final int TTS_STATUS_NOT_INIT = 1;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.speaksalah);
		
		hookElements();
		
		Intent receivingIntent = getIntent();
		
		Log.i(TAG, "Started with intent action: " + receivingIntent.getAction());
		Log.i(TAG, "intent has extras " + receivingIntent.getExtras());
		
		//extract calling text
		List<String> query = receivingIntent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
		
		//respond to query
		if (query != null){
			// Only the first recognizer result is used; a missing or empty list leaves the views
			// unfilled and creates no TTS engine.
			if (!query.isEmpty()){
				String userQuery = query.get(0);
				respondToQuery(userQuery);
			}
		}
		
		/* Initialize ad items */
		adHelper = new AdHelper(this);
		adHelper.onActivityLoad(AdTriggerEvent.SPEAK_SALAH_EXIT);
		
	}

	
	
	@Override
	protected void onDestroy() {
		// The engine exists only if a query was answered, hence the null check.
		if (tts != null) {
			tts.shutdown();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		
		super.onBackPressed();
		
		adHelper.onActivityExit();
	}



	private void hookElements() {
		salahNameText = (TextView)findViewById(R.id.speaksalah_name);
		salahTimeText = (TextView)findViewById(R.id.speaksalah_time);
		salahTimeLeftText = (TextView)findViewById(R.id.speaksalah_time_until);
		dateText = (TextView)findViewById(R.id.speaksalah_date);
		errorText = (TextView)findViewById(R.id.speaksalah_error);
		allPrayers = (Button)findViewById(R.id.speaksalah_all);
		allPrayers.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(SpeakSalahActivity.this, MainActivity.class);
				// CLEAR_TOP reuses a MainActivity already in this task and finishes the activities
				// above it.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				
			}
		});
		
		
		
	}

	private void respondToQuery(String userQuery) {
		if (userQuery != null){
			
			/* Initialize TTS engine */
			initTTS();
			
			/* Calculate today's timings */
			PrayTime pt = PrayTimeHelper.getCalculatedTimings(this, System.currentTimeMillis());		
			// initTTS runs before this work, so the engine's asynchronous start overlaps it;
			// onInit may still arrive later.
			times = pt.getTimes(new DateTime());
			hours = pt.getHours(new DateTime());
						
			/* Figure out which prayer is being referred to, if at all */
			SalahName choice = choosePrayer(userQuery);
					
			/* Respond appropriately */
			respond(choice);
		}
		
	}
	
	/**
	 * Sets up the TTS engine
	 */
	public void initTTS() {
        ttsStatus = TTS_STATUS_NOT_INIT;
        // Passing this as the OnInitListener routes the result to onInit; the constructor returns
        // before initialisation finishes.
        tts = new TextToSpeech(this, this);
        
    }

	
	

	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {		    
	    	        	    
			ttsStatus = TTS_STATUS_READY;
		} 
		else { 
		    
			ttsStatus = TTS_STATUS_ERROR;
		}		
	}
	
	private SalahName choosePrayer(String query) {
		SalahName ret;
		
		// Patterns are tried in this order and the first hit wins, so a query that matches several
		// patterns gets the earlier prayer; with no hit, the prayer active at the current time is
		// taken from hours.
		if (match("م.*ب", query))
			ret = SalahName.Maghrib;
		else if (match("ف|ج", query))
			ret = SalahName.Fajr;
		else if (match("ظ.*ه.*ر", query))
			ret = SalahName.Dhuhr;
		else if (match(" س.*ر|عصر", query))
			ret = SalahName.Asr;
		else if (match("ع.*ش", query))
			ret = SalahName.Isha;
		else if (match("ش.*ق", query))
			ret = SalahName.Sunrise;
		else {
			ret = PrayTimeHelper.getActiveSalah(System.currentTimeMillis(), hours);
		}
		
		return ret;
	}

	private boolean match(String regex, String query) {
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(query);
		// find() accepts a match anywhere in the query, not only across the whole string.
		return m.find();
	}
	
	
	private void respond(SalahName choice) {
		//show time
		showResponse(choice);
		
		//speak it out
		String audioPrayTiming = buildAudioResponse(choice);
		speakResponse(audioPrayTiming);
	}

	/**
	 * Displays the pray timing information in a TextView; for quick oversight
	 * @param choice
	 */
	private void showResponse(SalahName choice) {
		String time = times.get(choice);
		
		/* Get time left for this prayer */
		DateTime salahDate = getSalahDateTime(choice); 
		// For a past prayer the period is negative: 90 minutes ago gives hours -1 and minutes -30,
		// which the abs calls below turn into 1h 30m ago.
		Period p = new Period(new DateTime(), salahDate);
		int hrsLeft = p.getHours();
		int minsLeft = p.getMinutes();
		
		/* Show whether the prayer has passed or is upcoming */
		if (salahDate.isBeforeNow())
			salahTimeLeftText.setText(Math.abs(hrsLeft) + "h " + Math.abs(minsLeft) + "m ago");
		else
			salahTimeLeftText.setText(hrsLeft + "h " + minsLeft + "m from now");
		
		//display name
		salahNameText.setText(PrayTimeHelper.getSalahNameFromResources(choice.name()));
		
		//display time
		salahTimeText.setText(time);
				
		/* Display date */
		setDateInfo();
	}

	private void setDateInfo() {
		/* Set up Hijri dates */
		DateTime d = new DateTime();		
		DateTime dIslamic = d.withChronology(IslamicChronology.getInstance());
		int hijriOffset = PrefHelper.getHijriDateAdjust(this);
		// The preference value shifts the Hijri date by whole days before its parts are read; 1
		// moves it one day forward.
		dIslamic = dIslamic.plusDays(hijriOffset);
		
		int monthIslamic = dIslamic.getMonthOfYear();
		int yearIslamic = dIslamic.getYear();
		int dayIslamic = dIslamic.getDayOfMonth();
		
		String islamicMonth = PrayTimeHelper.getIslamicMonthName(monthIslamic);
		String dateIslamicStr = dayIslamic + " " + islamicMonth + " " + yearIslamic;
		
		/* Set up Gregorian date */
		DateTimeFormatter fmt = DateTimeFormat.forPattern("EEEE, MMM d, YYYY");
		String dateStr = fmt.print(d);
		
		
		
		/* Display date */
		dateText.setText(dateStr + " / " + dateIslamicStr);
		
	}

	private DateTime getSalahDateTime(SalahName choice) {
		//calculate the actual time
		DateTime nowDate = new DateTime();		
		// hours holds fractional clock hours, so 13.75 becomes hour 13 and minute (0.75*60)=45;
		// seconds and millis stay those of now.
		double salahHour = hours.get(choice);		
		DateTime salahDate = new DateTime(nowDate);
		int minutes = (int)((salahHour - (int)salahHour)*60.0);
		salahDate = salahDate.withHourOfDay((int)salahHour).withMinuteOfHour(minutes);
		
		//which is closer now: today's salah date or tomorrow's salah date
		DateTime tomorrowDate = nowDate.plusDays(1);
		PrayTime pt = PrayTimeHelper.getCalculatedTimings(this, tomorrowDate.getMillis());
		Map<SalahName, Double> tomorrowHours = pt.getHours(tomorrowDate);
		double tomorrowSalahHour = tomorrowHours.get(choice);
		DateTime tomorrowSalahDate = new DateTime(tomorrowDate);
		int tomorrowMinutes = (int)((tomorrowSalahHour - (int)tomorrowSalahHour)*60.0);
		tomorrowSalahDate = tomorrowSalahDate.withHourOfDay((int)tomorrowSalahHour).withMinuteOfHour(tomorrowMinutes);
		
		Log.i(TAG, "Comparing " + salahDate + " with " + tomorrowSalahDate);
		
		long diffSimpleNow = Math.abs(salahDate.getMillis() - nowDate.getMillis());
		long diffSimpleTomo = Math.abs(tomorrowSalahDate.getMillis() - nowDate.getMillis());
				
		// The nearer occurrence wins: at 23:00 with Fajr at 05:00, today's is 18 hours back and
		// tomorrow's about 6 hours ahead, so tomorrow's is returned; ties go to tomorrow.
		if (diffSimpleNow < diffSimpleTomo)
			return salahDate;
		else
			return tomorrowSalahDate;		
		
	}


	/**
	 * @param choice
	 * @return
	 */
	private String buildAudioResponse(SalahName choice) {
		String time = times.get(choice);
		String prayName = getString(PrayTimeHelper.getSalahNameFromResources(choice.name()));
		// The sentence reads name, optional prayer, was or is, at time; was is chosen when the
		// nearer occurrence lies in the past.
		if (!choice.equals(SalahName.Sunrise)){
			//add 'prayer' to names but not sunrise
			prayName += " prayer";
		}			
		
		DateTime salahDate = getSalahDateTime(choice);
		
		if (salahDate.isBeforeNow())
			prayName += " was";
		else
			prayName += " is";	
		String audioPrayTiming = prayName + " at " + time;
		return audioPrayTiming;
	}

	private void speakResponse(String audioPrayTiming) {
		Log.i(TAG, "TTS thread about to start...\n status is " + ttsStatus);
		// NOT_INIT also starts the thread, which then waits for onInit; only a reported failure
		// shows the install prompt instead.
		if (ttsStatus != TTS_STATUS_ERROR){
			SpeakThread speaker = new SpeakThread(audioPrayTiming);			
			speaker.start();
		}
		else 
			showTTSError();
		
	}


	private void showTTSError() {
		errorText.setVisibility(View.VISIBLE);
		
		errorText.setText("You may need a TTS Engine. Download Now.");
		errorText.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent installIntent = new Intent();
				// Launches the system action that asks a TTS engine to install its voice data.
				installIntent.setAction("android.speech.tts.engine.INSTALL_TTS_DATA");
				startActivity(installIntent);
				
			}
		});
		
	}



	private class SpeakThread extends Thread{
		String speech;
		
		public SpeakThread(String t) {
			speech = t;
		}
		
		public void run() {
			// Waits through at most three one-second sleeps for onInit, and an interrupted sleep
			// still uses up a try; after the loop the speech is queued whether or not the engine
			// is ready.
			int count = 3; //try waiting for 3 secs
			while (ttsStatus == TTS_STATUS_NOT_INIT){
				//wait for TTS init
				if (count > 0){
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						//probably interrupted
						
					}
					count--;
				}
				else{					
					break;
				}
			}
			// QUEUE_ADD appends to whatever the engine is already saying instead of cutting it
			// off.
			tts.speak(speech, TextToSpeech.QUEUE_ADD, null);			
		}
		
	}
	
	
}
