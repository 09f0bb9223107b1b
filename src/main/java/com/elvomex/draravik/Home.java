/*
 * Drives the home screen of a prayer-times app: it loads the saved location and calculation
 * preferences, computes the day's prayer times through PrayTimeHelper, and shows them with the
 * Gregorian and Hijri dates, the current and next prayer, and the time left. setSalahTimes is the
 * central redraw path, and refreshEverything calls it for the current moment before restarting the
 * notification and widget services; onResume, location changes and the list toggles all lead into
 * it. A shared Timer runs the 30-second auto refresh and the tooltip hide, posting back through
 * mHandler because views may only be touched on the main thread. Swipes and taps on the date bar
 * move the displayed day, open a date picker, or slide the compact prayer list in and out, and the
 * list's pinned state persists in preferences. On first run it also estimates a location from the
 * last known fix and reverse-geocodes it in an AsyncTask.
 */
package com.elvomex.draravik;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvomex.draravik.AdHelper.AdTriggerEvent;
import com.elvomex.draravik.BackgroundImageGenerator.BackgroundImage;
import com.elvomex.draravik.MultiStoreSupport.Store;
import com.elvomex.draravik.PrayTime.AdjustHighLats;
import com.elvomex.draravik.PrayTime.AsrJuristic;
import com.elvomex.draravik.PrayTime.CalcMethod;
import com.elvomex.draravik.PrayTime.SalahName;
import com.elvomex.draravik.PrayTime.TimeFormat;
import com.elvomex.draravik.SwipeDetector.Action;
import com.elvomex.draravik.SwipeDetector.OnSwipeListener;
import com.elvomex.draravik.bglocation.BackgroundLocationService;
import com.elvomex.draravik.push.GCMHelper;
import com.elvomex.draravik.widgets.WidgetUpdateService;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.Period;
import org.joda.time.chrono.IslamicChronology;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Home extends Activity
{
	public static final String TAG = "DraraVik - Home";

	/**
	 * Upper bound on recent locations listed in the popup; the add-location entry comes on top of
	 * these, so at most five items show.
	 */
	private static final int LOCS_MENU_MAX_NUM = 4;
	/**
	 * Menu item id for the add-location entry; the popup's click handler checks for this id before
	 * treating an item id as a location id.
	 */
	private static final int LOCS_MENU_ID_SET_LOCATION = -1;
    /**
     * Used both as the first delay and as the period of the auto-refresh task, in milliseconds (30
     * seconds).
     */
    public static final long AUTO_REFRESH_DELAY = 30000;
    /**
     * onActivityResult reacts to results whose action is one of these two strings.
     */
    public static final String ACTION_SET_LOCATION = "com.draravik.action.SET_LOCATION";
    public static final String ACTION_RESPOND_VOICE = "com.draravik.action.RESPOND_VOICE";

	/**
	 * The day whose times are on screen. Every setSalahTimes call sets it, and the date picker,
	 * day swipes and auto-refresh check read it, so it must be set before any of those run.
	 */
	private DateTime salahDisplayDate;
	private long salahDisplayTime;
	/**
	 * The geocoding countdown thread writes this and onPostExecute reads it on the main thread,
	 * hence volatile. While it is true, a reverse-geocoded address may replace the estimated
	 * location.
	 */
	private volatile boolean useEstimatedLocation;
	
	private ViewGroup mainSalahBox;
	private LinearLayout miniSalahBox;
	private TextView dateTextView;
	private TextView dateDayTextView;
	private TextView dateYearTextView;
	private TextView islamicDateTextView;
	private ProgressBar locationProgress;
	private TextView locationTextView;
	private TextView curSalahNameTextView;
	private TextView curSalahTimeTextView;
	private LinearLayout nextSalahLL;
	private TextView nextSalahNameTextView;
	private TextView nextSalahTimeTextView;
	private TextView timeLeftText;
	private View swipeTipView;
	private Button settingsButton;
	
	LocationManager locationManager;
	LocationListener locationListener;
	ProgressDialog locationWaitingDialog;
	
	/**
	 * Coordinates in microdegrees (degrees times 1,000,000, truncated to int), e.g. 40.7128
	 * becomes 40712800. Both zero means no location yet, which estimateLocation checks.
	 */
	public int userLat = 0;
	public int userLon = 0;
	public String userLocationName;
	
	public TimeFormat userTimeFormat;
	public CalcMethod userCalcMethod;
	public AsrJuristic userAsrJuristic;
	public AdjustHighLats userAdjustHighLats;

	/**
	 * Tracks whether the compact prayer list is shown; onTouchEvent changes the day on a
	 * horizontal swipe only while this is true.
	 */
	private boolean isSalahBoxShown;
	
	private float swipeStartX;
	private float swipeStartY;
	
	/**
	 * Row and time-text view ids in display order, matching salahNames; setSalahTimes uses the
	 * index into salahLL to alternate row colours.
	 */
	public static final int[] salahLL = {R.id.main_fajrLL, R.id.main_sunriseLL, R.id.main_dhuhrLL, R.id.main_asrLL, R.id.main_maghribLL, R.id.main_ishaLL};
	public static final int[] salahTexts = {R.id.main_fajrTime, R.id.main_sunriseTime, R.id.main_dhuhrTime, R.id.main_asrTime, R.id.main_maghribTime, R.id.main_ishaTime};
	/**
	 * Maps each prayer to its row view. Sunset maps to 0 because it has no row, and
	 * setSalahTextViews skips zero ids.
	 */
	public static final Map<SalahName, Integer> salahLLMap = new HashMap<SalahName, Integer>();
	public static final Map<SalahName, Integer> salahTextsMap;
	
	static {
		salahLLMap.put(SalahName.Fajr, R.id.main_fajrLL);
		salahLLMap.put(SalahName.Sunrise, R.id.main_sunriseLL);
		salahLLMap.put(SalahName.Dhuhr, R.id.main_dhuhrLL);
		salahLLMap.put(SalahName.Asr, R.id.main_asrLL);
		salahLLMap.put(SalahName.Maghrib, R.id.main_maghribLL);
		salahLLMap.put(SalahName.Sunset, 0); // No row for Sunset
		salahLLMap.put(SalahName.Isha, R.id.main_ishaLL);
	}

	static {
		salahTextsMap = new HashMap<SalahName, Integer>();
		salahTextsMap.put(SalahName.Fajr, R.id.main_fajrTime);
		salahTextsMap.put(SalahName.Sunrise, R.id.main_sunriseTime);
		salahTextsMap.put(SalahName.Dhuhr, R.id.main_dhuhrTime);
		salahTextsMap.put(SalahName.Asr, R.id.main_asrTime);
		salahTextsMap.put(SalahName.Maghrib, R.id.main_maghribTime);
		salahTextsMap.put(SalahName.Sunset, 0); // No row for Sunset
		salahTextsMap.put(SalahName.Isha, R.id.main_ishaTime);
	}

	/**
	 * mHandler is created on the main thread in onCreate, so Timer tasks post view work through
	 * it. The timer is shared by the auto refresh and the tooltip hide, and onDestroy cancels it.
	 */
	Handler mHandler;
	Timer timer;
	TimerTask autoRefreshTimerTask;
	TimerTask hideSwipeTipTask;

	public static final String[] salahNames = {"Fajr", "Sunrise", "Dhuhr", "Asr", "Maghrib", "Isha"};

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds.
	 */
	public static final int MILLISECONDS_IN_DAY = 24*60*60*1000;

	MixpanelAPI mixpanel;
	
	protected static final int RESULT_LOCATION_SET = 1;
	
	AdHelper adHelper;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The no-title feature has to be requested before setContentView, or the window rejects
		// it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home);
		
		mixpanel = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");
		MixPanelHelper.setAppPackage(mixpanel, getPackageName());

		// Picks a random background from BackgroundImageGenerator and shows its photo credit.
		setBackgroundImage();

		mainSalahBox = (LinearLayout)findViewById(R.id.main_mainSalahBox);
		miniSalahBox = (LinearLayout)findViewById(R.id.main_salahBox);
		dateTextView = (TextView)findViewById(R.id.main_date);
		dateDayTextView = (TextView)findViewById(R.id.main_dateDay);
		dateYearTextView = (TextView)findViewById(R.id.main_dateYear);
		islamicDateTextView = (TextView)findViewById(R.id.main_isDate);
		locationProgress = (ProgressBar)findViewById(R.id.main_locationProgress);
		locationTextView = (TextView)findViewById(R.id.main_location);
		curSalahNameTextView = (TextView)findViewById(R.id.main_curSalahName);
		curSalahTimeTextView = (TextView)findViewById(R.id.main_curSalahTime);
		nextSalahLL = (LinearLayout)findViewById(R.id.main_nextSalahLL);
		nextSalahNameTextView = (TextView)findViewById(R.id.main_nextSalahName);
		nextSalahTimeTextView = (TextView)findViewById(R.id.main_nextSalahTime);
		timeLeftText = (TextView)findViewById(R.id.main_timeLeftText);
		swipeTipView = findViewById(R.id.main_swipe_tip);

		mHandler = new Handler();
		timer = new Timer();

		// checkFirstTime flips the stored first-run flag as it reads it, so firstTime is true on a
		// single launch. Old integer preferences are converted to strings before anything further
		// reads them.
		boolean firstTime = checkFirstTime();
		checkOldPrefs();
		// The returned run count feeds the analytics milestones and the rating and upgrade prompts
		// below.
		int appNumRuns = DraraVik.increaseRunCount(this);

		if(firstTime)
		{
			// First run: apply default settings with no country code (the geocoded country may
			// refine them later in findLocationName), show the prayer list unpinned, try to
			// estimate a location, and enable the Asr notification.
			SmartPrefs.setSmartDefaults(this, null);
			showSalahBox(false);
			estimateLocation();
			turnOnAsrNotification();
		} else {
			// Later runs check for an upgrade, then restore the prayer list to its pinned or
			// hidden state.
			checkNewVersion();
			
			if(PrefHelper.getSalahBoxPinned(this)) {
				showSalahBox(false);
			} else {
				hideSalahBox();
			}
		}
		
		trackCurrentPreferences();
		trackRunCount(appNumRuns);

		// The upgrader runs only on launches where AppRater.onAppLaunched returns false.
		if(!AppRater.onAppLaunched(this, appNumRuns)) {
			AppUpgrader.onAppLaunched(this, appNumRuns);
		}
		
		randomlyAssignAdType();
		
		setButtonListeners();
		
		// The ad helper is set up with the HOME_EXIT trigger, and onBackPressed notifies it on
		// exit.
		adHelper = new AdHelper(this);
		adHelper.onActivityLoad(AdTriggerEvent.HOME_EXIT);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Cancelling the shared timer stops any pending auto-refresh or tooltip task; a cancelled
		// Timer cannot schedule again. flush sends the queued analytics events.
		timer.cancel();
		mixpanel.flush();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.home_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Returns false for unknown items so the framework can keep handling them; the popup in
		// openSettingsMenu also routes its clicks here.
		boolean handled = true;

        int itemId = item.getItemId();
        if (itemId == R.id.home_menu_location) {
            startLocation();

        } else if (itemId == R.id.home_menu_notifications) {
            startSetNotifications();

        } else if (itemId == R.id.home_menu_preferences) {
            startPreferencesActivity();

        } else {
            handled = false;
        }

		return handled;
	}

	private void trackCurrentPreferences() {
		MixPanelHelper.setAppPackage(mixpanel, getPackageName());

		MixPanelHelper.setAsrJuristic(mixpanel, PrefHelper.getAsrJuristic(this));
		MixPanelHelper.setCalcMethod(mixpanel, PrefHelper.getCalcMethod(this));
		MixPanelHelper.setHighLats(mixpanel, PrefHelper.getHighLatitude(this));
		MixPanelHelper.setTimeFormat(mixpanel, PrefHelper.getSalahTimeFormat(this));
		MixPanelHelper.setLocale(mixpanel, Locale.getDefault().toString());

		// Records a minute adjustment of 0 for every prayer name, whatever the stored settings
		// are.
		for(SalahName sName : SalahName.values()) {
            MixPanelHelper.setMinuteAdjustment(mixpanel, sName.name(), 0);
		}
	}

	private void trackRunCount(int numRuns) {
		// Only the exact 20th, 50th and 100th runs are tracked; other counts send nothing.
		if(numRuns == 20) {
			mixpanel.track("20th Open", null);
		}
		else if(numRuns == 50) {
			mixpanel.track("50th Open", null);
		}
		else if(numRuns == 100) {
			mixpanel.track("100th Open", null);
		}
	}
	
	private void startShareIntent() {
		String appName = "Play Store";
		// The installer package decides which store the share text names; a null installer, as for
		// a sideloaded install, keeps Play Store.
		String installerPackage = getPackageManager().getInstallerPackageName(getPackageName());
		if(installerPackage != null && installerPackage.equals("com.amazon.venezia")) {
			appName = "Amazon App Store";
		}
		
		String shareBody = "Check out Muslim Adhan & Prayer Times in the " + appName + ". I love it. Really beautiful app.";
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
		sendIntent.setType("text/plain");
		// createChooser shows the app picker every time, titled with the share_using string.
		startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share_using))); 
	}
	
	public void checkOldPrefs()
	{
		OldPrefHelper.transferIntValuesToString(this);
	}

	/**
	 * If first time running, displays an alert dialog.
	 * 
	 * @return True if first time running.
	 */
	public boolean checkFirstTime()
	{
		// Restore preferences
		SharedPreferences settings = getPreferences(0);
		// Read from this activity's private preferences (getPreferences), not from the app-wide
		// default ones.
		boolean runBefore = settings.getBoolean("Run Before", false);

		// If first time running...
		boolean firstTimeRunning = !runBefore;
		if(!runBefore)
		{
			Log.i(TAG, "First time running the program.");

			// Set run before to true
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("Run Before", true);
			// commit writes synchronously, so the flag is stored before the welcome dialog
			// appears.
			editor.commit();

			showWelcomeMessage();
		}

		return firstTimeRunning;
	}

	private void showWelcomeMessage()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.welcome)
			.setMessage(getString(R.string.first_time_message))
			.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void randomlyAssignAdType()
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String existingAdType = sp.getString(getString(R.string.pref_preferred_ad_type), null);
		// Assigns a type only when none is stored, so an explicit choice or an earlier random pick
		// stays fixed.
		if(existingAdType == null)
		{
			Log.i(TAG, "User has never chosen an ad type, so we are randomly assigning them one...");
			
			String[] adTypes = { "banner", "interstitial" };

			Random rand = new Random();
			// nextInt(2) yields 0 or 1 with equal chance, picking banner or interstitial.
			int which = rand.nextInt(adTypes.length);
			
			String adType = adTypes[which];
			PrefHelper.setPreferredAdType(this, adType);
			Log.i(TAG, "Assigned preferred ad type: " + adType);
		}
	}
	
	private void turnOnAsrNotification()
	{
		PrefHelper.setLegacyNotificationPreference(this, SalahName.Asr, true, true);
	}
	
	private void estimateLocation()
	{
		// Runs only while both coordinate fields are zero; on first launch they still hold their
		// initial zeros.
		if(userLat == 0 && userLon == 0)
		{
			useEstimatedLocation = true;

			// Acquire a reference to the system Location Manager
			locationManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
			Location networkLastKnownLoc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			Location gpsLastKnownLoc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

			Location loc = null;
			// Uses whichever provider has a fix. When both do, the newer fix wins, e.g. a GPS fix
			// at 10:05 beats a network fix at 10:00; equal times go to network.
			if(networkLastKnownLoc == null)
			{
				loc = gpsLastKnownLoc;
			}
			else if(gpsLastKnownLoc == null)
			{
				loc = networkLastKnownLoc;
			}
			else
			{
				// Use the most recent of the two location
				long networkTime = networkLastKnownLoc.getTime();
				long gpsTime = gpsLastKnownLoc.getTime();
				if(gpsTime > networkTime)
				{
					loc = gpsLastKnownLoc;
				}
				else
				{
					loc = networkLastKnownLoc;
				}
			}

			// Set user's location (Latitude and Longitude without the periods...)
			if(loc != null)
			{
				Log.i(TAG, "Found last known location: " + loc.getLatitude() + ", " + loc.getLongitude());
				
				// Stored as microdegrees, then the place name is looked up asynchronously. With no
				// fix at all nothing is saved and the fields stay zero.
				userLat = (int)(loc.getLatitude() * 1E6);
				userLon = (int)(loc.getLongitude() * 1E6);

				Log.i(TAG, "Looking up location using geocoder service...");
				findLocationName(this, loc.getLatitude(), loc.getLongitude());
			}
		}
	}
	
	private void flashTooltip() {
		showSwipeTooltip();
		
		// Cancelling the previous hide task restarts the 3.5-second window on each flash, so an
		// earlier flash's timer does not cut a later one short.
		if(hideSwipeTipTask != null) {
			hideSwipeTipTask.cancel();
		}
		
		hideSwipeTipTask = new TimerTask() {
			@Override
			public void run() {
				// The TimerTask runs on the timer thread, so the visibility change is posted to
				// the main thread.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						hideSwipeTooltip();
					}
				});
			}
		};
		
		timer.schedule(hideSwipeTipTask, 3500);
	}
	
	private void showSwipeTooltip() {
		swipeTipView.setVisibility(View.VISIBLE);
	}
	
	private void hideSwipeTooltip() {
		swipeTipView.setVisibility(View.GONE);
	}

	private boolean checkNewVersion()
	{
		boolean justUpdated = false;
		
		String versionName = DraraVik.getVersionName(this);
		int versionCode = DraraVik.getVersionCode(this);
		int lastInstalledVersionCode = DraraVik.getLastInstalledVersionCode(this);
		// The current code is saved before the comparison, so the upgrade branch runs once per
		// upgrade; the local lastInstalledVersionCode still holds the older value.
		DraraVik.setLastInstalledVersionCode(this, versionCode); // Save version code
		
		Log.i(TAG, "Currently running version " + versionCode + "(" + versionName + ")");
		
		if(versionCode > lastInstalledVersionCode)
		{
			Log.i(TAG, "Upgraded from version " + lastInstalledVersionCode + " to version " + versionCode + "(" + versionName + ").");
			justUpdated = true;
			// The what's-new dialog appears only when its text differs from the one last shown, so
			// an upgrade with unchanged text shows nothing.
			if(!DraraVik.getLastAppUpdateMessage(this).equals(getString(R.string.whats_new_message)))
			{
				displayWhatsNew();
				DraraVik.setLastAppUpdateMessage(this, getString(R.string.whats_new_message));
			}
			
			// Update GCM registration after an upgrade
			GCMHelper gcmHelper = new GCMHelper(this);
			gcmHelper.updateGCMRegistration(this);
		}
		
		return justUpdated;
	}
	
	private void displayWhatsNew()
	{
		// Display the what's new info
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.whats_new)
			.setMessage(getString(R.string.whats_new_message))
			.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					// Dismissing also shows the swipe tip, which stays until a tap on it,
					// showSalahBox or a later flash's timer hides it.
					showSwipeTooltip();
				}
			});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void setBackgroundImage() {
		View backView = findViewById(R.id.home_container);

		BackgroundImage bgImage = BackgroundImageGenerator.getRandomBackground(this);
		backView.setBackgroundResource(bgImage.resourceId);
		
		TextView creditText = (TextView) findViewById(R.id.home_creditText);
		creditText.setText(getString(R.string.photo_copyright_by) + " " + bgImage.credit);
	}
	
	public void setButtonListeners()
	{
		// Set on touch listener to the dateBar, so swiping changes the date
		View dateBox = findViewById(R.id.main_dateBox);
		// The date box maps detector actions: LR moves back one day, RL forward one day, TB hides
		// the prayer list, BT shows and pins it, and None opens the date picker.
		SwipeDetector swipeDetector = new SwipeDetector(new OnSwipeListener() {
			@Override
			public void onSwipeDetected(Action action) {
				switch(action) {
				case LR:
					animateToDay(-1);
					break;
				case RL:
					animateToDay(1);
					break;
				case TB:
					hideSalahBox();
					break;
				case BT:
					showSalahBox(true);
					break;
				case None:
					showDatePicker();
					break;
				}
			}
		});
		dateBox.setOnTouchListener(swipeDetector);

		settingsButton = (Button) findViewById(R.id.main_settings);
		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				openSettingsMenu();
			}
		});

		// Tapping the time-left text or the swipe tip toggles the prayer list; a tap on the tip
		// also hides the tip.
		timeLeftText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				Log.i(TAG, "Time left clicked.");
				toggleSalahBox();
			}
		});
		
		swipeTipView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				toggleSalahBox();
				hideSwipeTooltip();
			}
		});
	}
	
	/**
	 * Show date picker dialog so user may select the date
	 * to view prayer times for.
	 */
	private void showDatePicker()
	{
		// The picker's months are 0-based and Joda's are 1-based, so the initial month goes down
		// by one and the chosen month comes back up by one: March is Joda 3, picker 2, then 3
		// again. The picked day is built at local midnight, and salahDisplayDate must already have
		// been set by setSalahTimes.
		DatePickerDialog dialog = new DatePickerDialog(this, new OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				DateTime requestedDate = new DateTime(year, monthOfYear + 1, dayOfMonth, 0, 0, 0);
				setSalahTimes(requestedDate);
			}
		}, salahDisplayDate.getYear(), salahDisplayDate.getMonthOfYear() - 1, salahDisplayDate.getDayOfMonth());
		dialog.show();
	}

	private void toggleSalahBox()
	{
		// The view's visibility decides the branch, not isSalahBoxShown, which is cleared only
		// when the hide animation ends.
		if(miniSalahBox.getVisibility() == View.VISIBLE)
			hideSalahBox();
		else
			showSalahBox(true);

		// Forces the time-left text to be measured and redrawn after the toggle.
		timeLeftText.requestLayout();
		timeLeftText.invalidate();
	}

	/**
	 * Height captured from the hide animation, so the next show animation can restore the list to
	 * the same size; it is 0 until the list has been hidden once.
	 */
	private int salahBoxHeight;
	private void markSalahBoxShown(boolean isShown) {
		isSalahBoxShown = isShown;
	}
	
	private void showSalahBox(boolean pinDown)
	{
		// Does nothing when the list is already visible. The pin is saved only when pinDown is
		// true; startup passes false so the stored choice is not overwritten.
		if(miniSalahBox.getVisibility() != View.VISIBLE)
		{
			Log.i(TAG, "Salah box is hidden. Making visible...");

			if(pinDown) {
				PrefHelper.setSalahBoxPinned(this, true);
			}
			// Times and services are refreshed before the slide, so the list animates in with
			// current data.
			refreshEverything();
			SlidingAnimation a = new SlidingAnimation(this.miniSalahBox, 300, 0);
			a.setHeight(salahBoxHeight);

			miniSalahBox.startAnimation(a);
			
			hideSwipeTooltip();
			markSalahBoxShown(true);
		}
	}

	private void hideSalahBox()
	{
		if(miniSalahBox.getVisibility() != View.GONE)
		{
			Log.i(TAG, "Salah box is visible . Making hidden...");
			
			// Every hide clears the pin, so the next launch starts with the list hidden.
			PrefHelper.setSalahBoxPinned(this, false);
			SlidingAnimation a = new SlidingAnimation(this.miniSalahBox, 300, 1);
			// The height is read from the animation before it starts; showSalahBox reuses it.
			salahBoxHeight = a.getHeight();
			miniSalahBox.startAnimation(a);
			// The listener is attached after startAnimation. The shown flag, the tooltip flash and
			// the refresh happen only when the slide ends.
			a.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) { }
				@Override
				public void onAnimationRepeat(Animation animation) { }
				@Override
				public void onAnimationEnd(Animation animation) {
					markSalahBoxShown(false);
					flashTooltip();
					refreshEverything();
				}
			});
		}
	}

	@SuppressLint("NewApi")
    private void openSettingsMenu(){
		// PopupMenu needs API 11 (Honeycomb); older devices get the standard options menu with the
		// same items.
		if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.HONEYCOMB) {
			try {
                PopupMenu pMenu = new PopupMenu(this, settingsButton);
                MenuInflater menuInflater = pMenu.getMenuInflater();
                menuInflater.inflate(R.menu.home_menu, pMenu.getMenu());
                pMenu.show();
                pMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Clicks are routed to onOptionsItemSelected so both menus share one
                        // handler; returning false leaves the popup to its default handling.
                        onOptionsItemSelected(item);
                        return false;
                    }
                });
            } catch (Exception e){
			}
		} else {
			openOptionsMenu();
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		try
		{
			// Sleeps 32 ms on the main thread before each touch event is handled.
			Thread.sleep(32);
		}
		catch(Exception e){}
		
		boolean shouldChangeDay = false;
		int adder = -1;

		// DOWN records the start point and returns true, so the later events of this gesture reach
		// this method.
		if(event.getAction() == MotionEvent.ACTION_DOWN)
		{
			swipeStartX = event.getX();
			swipeStartY = event.getY();
			return true;
		}
		else if(event.getAction() == MotionEvent.ACTION_UP)
		{
			float swipeEndX = event.getX();
			float swipeEndY = event.getY();

			Log.v(TAG, "Swipe x from " + swipeStartX + " to " + swipeEndX);
			Log.v(TAG, "Swipe y from " + swipeStartY + " to " + swipeEndY);
			
			// Horizontal travel over 100 px takes precedence over vertical. Start x 400 and end x
			// 250 gives +150, so adder is 1 and the next day shows; a left-to-right drag gives the
			// previous day. Either happens only while the list is shown.
			if(Math.abs(swipeStartX - swipeEndX) > 100)
			{
				shouldChangeDay = true;
				if((swipeStartX - swipeEndX) > 0)
					adder = 1;
				else
					adder = -1;
				
				if(isSalahBoxShown) {
					animateToDay(adder);
				}
			}
			else if(Math.abs(swipeStartY - swipeEndY) > 100)
			{
				if((swipeStartY - swipeEndY) > 0)
					adder = 1;
				else
					adder = -1;
				
				if(adder == 1)
					showSalahBox(true);
				else
					hideSalahBox();
			}
		}

		// Returns true for any horizontal swipe over the threshold, even when the list is hidden
		// and the day did not change.
		return shouldChangeDay;
	}

	public void animateToDay(int dayChange)
	{
		dateTextView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade));
		// A value of 1 slides left for the next day; any other value, including -1, slides right.
		if(dayChange == 1)
			miniSalahBox.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_left));
		else
			miniSalahBox.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_right));
		
		// Recomputes for the shifted day; plusDays carries across month and year boundaries.
		setSalahTimes(salahDisplayDate.plusDays(dayChange));
	}

	public void startPreferencesActivity() {
		Intent i = new Intent(this, DraraVikPreferencesActivity.class);
		startActivity(i);
	}
	
	public void startLocation()
	{
		startLocation(true);
	}
	
	public void startLocation(boolean showRecentLocations) {
		// Clearing the flag means a reverse-geocode result arriving later is not saved as a place
		// name; onPostExecute then stores the estimated coordinates under the home name instead.
		useEstimatedLocation = false;
		
		Intent i = new Intent(this, SetLocationActivity.class);
		if(!showRecentLocations) {
			i.putExtra(SetLocationActivity.EXTRA_SHOW_RECENT, false);
		}
		// Request code 0; onActivityResult dispatches on the returned intent's action rather than
		// on this code.
		startActivityForResult(i, 0);
	}
	
	public void startSetNotifications() {
		Intent i = new Intent(this, SetNotifications.class);
		startActivity(i);
	}
	
	public void startUnlock() {
		Store installerStore = MultiStoreSupport.getInstaller(this);
		
		Intent i = new Intent();
		i.setAction(Intent.ACTION_VIEW);
		// The store link follows the installer: Amazon installs get the Amazon URI, all others the
		// market URI.
		if(installerStore == Store.AMAZON) {
			i.setData(Uri.parse("amzn://apps/android?p=com.elvomex.draravik&showAll=1"));
		} else {
			i.setData(Uri.parse("market://details?id=com.elvomex.masjidnowpro"));
		}
		startActivity(i);
	}
	
	public void startQiblah() {
		Intent i = new Intent(this, Qiblah.class);
		startActivity(i);
	}
	
	public void startMasjidMap() {
		Intent i = new Intent(this, MasjidMap.class);
		startActivity(i);
	}

	private void setSalahTimes(DateTime dt)
	{
		// The order matters: the display date is stored first, then location and calculation
		// settings are reloaded from preferences, so the bars and times reflect changes made on
		// other screens.
		salahDisplayDate = dt;

		getUserLocation();
		getCalculationPreferences();
		setLocationBar();
		setDateBar(dt);
		
		// Reset cur salah time color
		curSalahTimeTextView.setTextColor(Color.WHITE);

		// Reset all salah row backgrounds
		for(int i = 0; i < salahLL.length; i++) {
			// Rows alternate: even indices (Fajr, Dhuhr, Maghrib) get the light background and odd
			// ones the dark, which wipes any highlight from an earlier call.
			LinearLayout llRow = (LinearLayout)findViewById(salahLL[i]);
            int newColor;
			if(i%2 == 0) {
                newColor =getResources().getColor(R.color.salahRowBackground);
            }
			else {
                newColor =getResources().getColor(R.color.salahRowBackgroundDark);
            }
            llRow.setBackgroundColor(newColor);
		}
		
		// Set all salah time text fields
		Log.i(TAG, "Getting salah times with pref: " + userAsrJuristic + ", " + userCalcMethod);
		// Times are computed for dt's instant; setSalahTextViews fills the rows from the returned
		// name-to-text map.
		PrayTime pt = PrayTimeHelper.getCalculatedTimings(this, dt.getMillis());
		
		Map<SalahName, String> salahTimes = pt.getTimes(dt);
		setSalahTextViews(salahTimes);

		// If we're looking at today's salahs, highlight current salah
		boolean lookingAtToday = dt.toLocalDate().equals(new DateTime().toLocalDate());
		// Only today's view gets the current and next prayer highlight and the countdown.
		if(lookingAtToday)
		{
			setActiveSalah(dt.getMillis(), pt);
		}
		
		// Saving the zone offset on every display lets onActivityResult tell whether the device
		// zone has changed since then.
		saveTimezoneSetting();
	}

	private void saveTimezoneSetting() {
		DateTime now = new DateTime();
		// The offset from UTC is in milliseconds for the current instant, so it includes daylight
		// saving; e.g. UTC+3 is 10,800,000.
		int offset = now.getZone().getOffset(System.currentTimeMillis());
		PrefHelper.setUserLastTimezoneOffset(this, offset);
	}

	public void getUserLocation()
	{
		userLat = PrefHelper.getUserLatitude(this);
		userLon = PrefHelper.getUserLongitude(this);
		userLocationName = PrefHelper.getUserLocationName(this);
		
		Log.i(TAG, "Got location " + userLat + ", " + userLon);
	}

	private void findLocationName(final Context context, double latitude, double longitude)
	{
		AsyncTask<Double, Void, Address> geocodeTask = new AsyncTask<Double, Void, Address>() {
			
			// The lock is waited on only for its timeout; nothing in this task notifies it, so the
			// countdown lasts the full 7 seconds unless the thread is interrupted.
			Object lock = new Object();
			Runnable countdownRunnable = new Runnable()
			{
				@Override
				public void run()
				{
					// Keep using the estimated location for up to 7 seconds;
					// a geocode result arriving later is not used.
					useEstimatedLocation = true;
					synchronized(lock) {
						try {
							lock.wait(7 * 1000);
						} catch(InterruptedException e) { }
						// After the wait the flag drops, so a geocode result arriving later than
						// about 7 seconds is not saved as a place name.
						useEstimatedLocation = false;
						return;
					}
				}
			};

			@Override
			protected void onPreExecute() {
				// stop waiting after 7 seconds
				useEstimatedLocation = true;
				Thread countThread = new Thread(countdownRunnable);
				countThread.start();
				
				showLocationLoading();
			}

			@Override
			protected Address doInBackground(Double... params) {
				// Expects latitude then longitude in degrees, in the order passed to execute
				// below.
				Double lat = params[0];
				Double lon = params[1];
				Address locationInfo = reverseGeocode(lat, lon);
				return locationInfo;
			}
			
			@Override
			protected void onPostExecute(Address result) {
				locationTextView.setText("");
				locationProgress.setVisibility(View.GONE);
				
				// A result that arrives in time is saved as a named place, and its country code
				// refines the default settings. Otherwise, or when the lookup found nothing, the
				// estimated coordinates are saved under the localised home name.
				if(useEstimatedLocation && result != null) {
					saveLocationName(result);
					
					SmartPrefs.setSmartDefaults(Home.this, result.getCountryCode());
				} else {
					String locName = getString(R.string.home);
					DBLocations.insertLocation(Home.this, locName, userLat, userLon, System.currentTimeMillis());
					PrefHelper.setLocation(context, userLat, userLon, locName);
				}
				// The refresh picks up the location just written to preferences.
				refreshEverything();
			}
			
			private void saveLocationName(Address address) {
			    // Name fallback order: locality, then admin area, feature name and sub-admin area,
			    // and finally the raw coordinates as text.
			    String locName = address.getLocality();
			    
			    if(locName == null) {
			    	locName = address.getAdminArea();
			    }
			    if(locName == null) {
			    	locName = address.getFeatureName();
			    }
			    if(locName == null) {
			    	locName = address.getSubAdminArea();
			    }
			    if(locName == null) {
			    	// Default to saving locations in lat,long format
			    	locName = address.getLatitude() + ", " + address.getLongitude();
			    }

				// The database gets microdegree ints, while preferences get the degree values.
				DBLocations.insertLocation(Home.this,
											locName,
											(int)(address.getLatitude() * 1e6),
											(int)(address.getLongitude() * 1e6),
											System.currentTimeMillis());
				PrefHelper.setLocation(context,
									    address.getLatitude(),
									    address.getLongitude(), locName);
			}
			
			private void showLocationLoading() {
				locationTextView.setText("Estimating location...");
				locationProgress.setVisibility(ProgressBar.VISIBLE);
			}
			
			private Address reverseGeocode(double lat, double lon) {
				// Queries the server with "lat,lon" text and keeps the first match; a null or
				// empty result gives null.
				List<Address> result = ServerUtilities.getLocationInfo(lat + "," + lon);
				if(result != null && !result.isEmpty()) {
					return result.get(0);
				}
				return null;
			}
		};
		
		geocodeTask.execute(latitude, longitude);
	}

	public void getCalculationPreferences()
	{
		// valueOf needs each stored string to match an enum constant name exactly; otherwise it
		// throws IllegalArgumentException.
		this.userTimeFormat = TimeFormat.valueOf(PrefHelper.getSalahTimeFormat(this));
		this.userAsrJuristic = AsrJuristic.valueOf(PrefHelper.getAsrJuristic(this));
		this.userCalcMethod = CalcMethod.valueOf(PrefHelper.getCalcMethod(this));
		this.userAdjustHighLats = AdjustHighLats.valueOf(PrefHelper.getHighLatitude(this));
	}

	public void setLocationBar()
	{
		// Set location bar
		locationTextView.setText(userLocationName);
		
		// The listener is replaced on each refresh, and tapping reads the recent locations from
		// the database at tap time.
		locationTextView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				List<UserLocation> recLocs = DBLocations.getAllRecentLocations(Home.this);
				showRecentLocationsMenu(locationTextView, recLocs);
			}
		});
	}
	
	@SuppressLint("NewApi")
    public void showRecentLocationsMenu(View v, final List<UserLocation> recLocs) {
		if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.HONEYCOMB) {
			try {
				PopupMenu popup = new PopupMenu(Home.this, v);
				// Adds up to LOCS_MENU_MAX_NUM locations in list order, each keyed by its database
				// id, with order 0. The add-location entry gets order 1 so it sorts after them.
				for(int i = 0; i < recLocs.size() && i < LOCS_MENU_MAX_NUM; i++) {
					UserLocation loc = recLocs.get(i);
					popup.getMenu().add(0, (int) loc.id, 0, loc.name);
				}
				popup.getMenu().add(0, LOCS_MENU_ID_SET_LOCATION, 1, R.string.add_location);
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						int userMenuChoice = item.getItemId();
						
						Context context = Home.this;
						if(userMenuChoice == LOCS_MENU_ID_SET_LOCATION) {
							startLocation(false);
						} else {
							// Choosing a recent location updates its access time, makes it current
							// and refreshes, without opening the location screen.
							UserLocation loc = DBLocations.getLocation(context, userMenuChoice);
							DBLocations.setAccessedAt(context, loc.id, System.currentTimeMillis());
	
							PrefHelper.setLocation(context,  loc);
							
							refreshEverything();
						}
						
						return true;
					}
				});
				popup.show();
			} catch (Exception e) {
			}
		} else {
			// Before Honeycomb a list dialog is used instead of the popup.
			showRecentLocsDialog(recLocs);
		}
	}
	
	public void showRecentLocsDialog(final List<UserLocation> locs) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// With no recent locations no dialog appears, and the location screen opens directly
		// without its recent list.
		if(locs.isEmpty()) {
			startLocation(false);
		} else {
			ListAdapter adapter = new SimpleLocationsAdapter(this, locs);
			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					Context context = Home.this;
					// which is the clicked position in the adapter, used as an index into locs.
					UserLocation loc = locs.get(which);
					DBLocations.setAccessedAt(context, loc.id, System.currentTimeMillis());
					
					PrefHelper.setLocation(context,  loc);
					
					dialog.dismiss();

					refreshEverything();
				}
			});
			builder.setNeutralButton(R.string.add_location, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					startLocation(false);
				}
			});
			Dialog dialog = builder.create();
			dialog.show();
		}
	}

	public void setDateBar(DateTime dt)
	{
		// Set date bar
		DateTimeFormatter dtfDayOfWeek = DateTimeFormat.forPattern("EEEE");
		DateTimeFormatter dtfMonth = DateTimeFormat.forPattern("MMM");
		DateTimeFormatter dtfDayOfMonth = DateTimeFormat.forPattern("d");
		String dayOfMonth = dtfDayOfMonth.print(dt);
		String month = dtfMonth.print(dt);
		String dayOfWeek = dtfDayOfWeek.print(dt);
		String year = dt.getYear() + "";

		String dateString = "";
		DateTime now = DateTime.now();
		
		LocalDate day = dt.toLocalDate();
		LocalDate today = now.toLocalDate();
		// Today gets white text, and the main prayer box slides in if it is hidden. Other days
		// show future dates in amber and past ones in light grey, and the main box slides out in a
		// direction set by whether the day is past.
		if(day.equals(today))
		{
			dateString = getString(R.string.swipe_to_change);
			dateString += "\n" + getString(R.string.today) + ", " + dayOfWeek;
			dateTextView.setTextColor(Color.WHITE);
			dateDayTextView.setTextColor(Color.WHITE);
			//show salah times
			if(mainSalahBox.getVisibility() != View.VISIBLE){
				Animation ani = AnimationUtils.makeInAnimation(this, true);
				ani.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						// Made visible at animation start so the slide-in is drawn.
						mainSalahBox.setVisibility(View.VISIBLE);
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					@Override
					public void onAnimationEnd(Animation animation) {
					}
				});
				mainSalahBox.startAnimation(ani);
			}
		}
		else
		{
			dateString = getString(R.string.tap_to_reset) + "\n" + dayOfWeek;
			if(day.isAfter(today))
			{
				dateTextView.setTextColor(Color.rgb(255, 200, 75));
			}
			else
				dateTextView.setTextColor(Color.LTGRAY);
			//hide salah times
			if(mainSalahBox.getVisibility() == View.VISIBLE){
				boolean pastDate = day.isBefore(today);
				Animation ani = AnimationUtils.makeOutAnimation(this,pastDate);
				ani.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}
					@Override
					public void onAnimationRepeat(Animation animation) {

					}
					@Override
					public void onAnimationEnd(Animation animation) {
						// Hidden only after the slide-out finishes, so the animation stays
						// visible.
						mainSalahBox.setVisibility(View.GONE);
					}
				});
				mainSalahBox.startAnimation(ani);
			}
		}

		dateTextView.setText(dateString);
		dateDayTextView.setText(dayOfMonth);
		dateYearTextView.setText(month + " " + year);
		
		setIslamicDate(dt);
	}

	private void setIslamicDate(DateTime dateTime) {
		// Get Islamic date
		DateTime islamicDateTime = dateTime.withChronology(IslamicChronology.getInstance());

		// Adjust Islamic date
		islamicDateTime = islamicDateTime.plusDays(PrefHelper.getHijriDateAdjust(this));

		int islamicMonth = islamicDateTime.getMonthOfYear();
		int islamicDay = islamicDateTime.getDayOfMonth();
		int islamicYear = islamicDateTime.getYear();

		String islamicDateString = islamicDay + " " + PrayTimeHelper.getIslamicMonthName(islamicMonth) + " " + islamicYear;

		islamicDateTextView.setText(islamicDateString);
	}

	private void setSalahTextViews(Map<SalahName, String> salahTimes)
	{
		for(SalahName key : salahTextsMap.keySet())
		{
			// Skips Sunset's 0 entry, since it has no text view.
			if(salahTextsMap.get(key) != 0) {
				TextView tv = (TextView)findViewById(salahTextsMap.get(key));
				tv.setText(salahTimes.get(key));
			}
		}
	}

	private void setActiveSalah(long time, PrayTime pt)
	{
		DateTime dateTime = new DateTime(time);
		Map<SalahName, Double> salahTimes = pt.getHours(dateTime);
		
		SalahName salah = PrayTimeHelper.getActiveSalah(time, salahTimes);
		// Current time as decimal hours, e.g. 14:45 becomes 14.75, for comparison with the numeric
		// times from getHours.
		double hour = dateTime.getHourOfDay() + (double) dateTime.getMinuteOfHour() / 60;

		// Set the appropriate salah textview background to orange
		LinearLayout ll = (LinearLayout) findViewById(salahLLMap.get(salah));
		ll.setBackgroundColor(Color.argb(200, 255, 100, 0));

		// Set the appropriate color if the salah is about to end
		SalahName nextSalah = PrayTimeHelper.getNextSalah(salah);
		// The row turns the ending colour when the next prayer is within half an hour either way,
		// e.g. now 14.75 and next at 15.1 gives 0.35 < 0.5.
		if(Math.abs(salahTimes.get(nextSalah) - hour) < 0.5)
		{
			int expiringColor = getResources().getColor(R.color.endingSalah);
			ll.setBackgroundColor(expiringColor);
			curSalahTimeTextView.setTextColor(expiringColor);
		}
		
		// For the header, 12-hour format is swapped for Time12NS and other formats are kept. This
		// changes pt's format after the rows are already filled, so the rows are unaffected.
		TimeFormat tf = TimeFormat.Time12NS;
		if(userTimeFormat != TimeFormat.Time12) {
			tf = userTimeFormat;
		}
		pt.setTimeFormat(tf);
		
		Map<SalahName, String> times = pt.getTimes(dateTime);
	
		// Set current salah name and time
		curSalahNameTextView.setText(PrayTimeHelper.getSalahNameFromResources(salah.name()));
		curSalahTimeTextView.setText(times.get(salah));

		// Set next salah name and time
		nextSalahNameTextView.setText(PrayTimeHelper.getSalahNameFromResources(nextSalah.name()));
		nextSalahTimeTextView.setText(times.get(nextSalah));
		
		// Display friendly time
		double hoursLeft = salahTimes.get(nextSalah) - hour;
		// Wraps past midnight: at 22.0 with the next prayer at 5.0, -17 becomes 7 hours.
		if(hoursLeft < 0) hoursLeft += 24; 
		// The target instant is now plus hoursLeft in milliseconds (hours × 60 × 60 × 1000); the
		// Period from time to it is split into hours and minutes.
		long millis = (long)(System.currentTimeMillis() + 60.0 * hoursLeft * 60.0 * 1000.0);
		
		Period period = new Period(time, millis);

		String salahName = getString(PrayTimeHelper.getSalahNameFromResources(nextSalah.name()));
		String timeLeft;
		// Under one hour only minutes are shown, e.g. 0 h 25 m uses the minutes-only string.
		if(period.getHours() > 0) {
			String timeLeftTemp = getString(R.string.time_remaining_hours_and_minutes);
			timeLeft = String.format(timeLeftTemp, period.getHours(), period.getMinutes(), salahName);
		} else {
			String timeLeftTemp = getString(R.string.time_remaining_just_minutes);
			timeLeft = String.format(timeLeftTemp, period.getMinutes(), salahName);
		}
		timeLeftText.setText(timeLeft);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The refresh runs first, so salahDisplayDate is set before the auto-refresh task can read
		// it.
		refreshEverything();
		startBackgroundLocationService(this);
		startIntroAnimations();
		
		autoRefreshTimerTask = new TimerTask() {
			@Override
			public void run() {
				// Auto refresh view if recent
	        	DateTime now = new DateTime();
	            // Compares day of year only. When the displayed day matches, the view is rebuilt
	            // for the current moment on the main thread via mHandler.
	            boolean lookingAtToday = (salahDisplayDate.getDayOfYear() == now.getDayOfYear());
	            if(lookingAtToday) {
	            	mHandler.post(new Runnable() {
						@Override
						public void run() {
							setSalahTimes(new DateTime());
						}
	            	});
	            }
			}
		};

		// A new task is scheduled on each resume, and onPause cancels it, so tasks do not pile up
		// on the shared timer.
		timer.scheduleAtFixedRate(	autoRefreshTimerTask,
									AUTO_REFRESH_DELAY,
									AUTO_REFRESH_DELAY);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Stops location updates when both manager and listener are set, then cancels the auto
		// refresh.
		if(locationManager != null && locationListener != null) {
			locationManager.removeUpdates(locationListener);
		}
		
		autoRefreshTimerTask.cancel();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// The ad helper is notified after the default back handling has run.
		adHelper.onActivityExit();
	}

	private void startIntroAnimations() {
		// Hide initially for animations
        locationTextView.setVisibility(View.GONE);
        mainSalahBox.setVisibility(View.GONE);
        timeLeftText.setVisibility(View.GONE);
        
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                locationTextView.setVisibility(View.VISIBLE);
    	        mainSalahBox.setVisibility(View.VISIBLE);
    	        timeLeftText.setVisibility(View.VISIBLE);

    	        Context context = Home.this;
    	        Animation slideInTop = AnimationUtils.loadAnimation(context, R.anim.abc_slide_in_top);
    	        locationTextView.startAnimation(slideInTop);
    	        Animation ani = AnimationUtils.makeInAnimation(context, true);
    	        mainSalahBox.startAnimation(ani);
    	        Animation slideInBottom = AnimationUtils.loadAnimation(context, R.anim.abc_slide_in_bottom);
    	        timeLeftText.startAnimation(slideInBottom);
            }
        }, 400);
	}

	private void refreshEverything() {
		// Recomputes for the current moment, then restarts the notification scheduler and widget
		// service so they use the latest preferences. The swipe start is reset so a stale start
		// point cannot count as a swipe.
		setSalahTimes(new DateTime());
		rescheduleNotifications(this);
		refreshWidgets();
		
		swipeStartX = 0;
		swipeStartY = 0;
	}
	
	private void refreshWidgets()
	{
		Intent i = new Intent(this, WidgetUpdateService.class);
		// Stopping and then starting makes the service run again on each refresh; startService
		// returns null when the service cannot be found.
		stopService(i);
		ComponentName componentName = startService(i);
		if(componentName == null)
		{
			Log.e(TAG, "Could not start service " + WidgetUpdateService.class.toString());
		}
	}
	
	private void rescheduleNotifications(Context context)
	{
		Intent i = new Intent(context, NotificationScheduler.class);
		stopService(i);
		startService(i);
	}
	
	private void startBackgroundLocationService(Context context)
	{
		Intent i = new Intent(context, BackgroundLocationService.class);
		ComponentName componentName = context.startService(i);
		if(componentName == null) {
			Log.e(TAG, "Could not start service " + BackgroundLocationService.class.toString());
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Results without data are ignored entirely, including the notification reschedule.
		if(data != null)
		{
			Log.i(TAG, "inOnActivityResult with intent " + data);
			Log.i(TAG, "and action is " + data.getAction());
			
			if(ACTION_RESPOND_VOICE.equals(data.getAction()))
			{
				// Voice results are only logged: the first recognised phrase goes to the log.
				ArrayList<String> result =
					      data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				if(result != null)
				{
					Log.w("Results from Voice Actions:", result.get(0));
				}
			}
			else if(ACTION_SET_LOCATION.equals(data.getAction()))
			{
				DateTime dt = new DateTime();
				
				int userLastOffset = PrefHelper.getUserLastTimezoneOffset(this);
				int curOffset = dt.getZone().getOffset(System.currentTimeMillis());
				
				// The prompt appears only when the device offset is unchanged since the last
				// display while the new location lies at least 10 degrees of longitude away. Old
				// -74.0 and new 2.35 give 76.35, which suggests a different zone.
				if(curOffset == userLastOffset) {
					// Longitudes are stored as microdegrees, hence the division by 1E6.
					int oldLon = data.getExtras().getInt(SetLocationActivity.RESULT_EXTRA_OLD_LON);
					int curLon = PrefHelper.getUserLongitude(this);
					double lonDiff = Math.abs(curLon - oldLon) / 1E6;
					
					final double NEW_LOC_LON_THRESHOLD = 10.0;
					if(lonDiff >= NEW_LOC_LON_THRESHOLD) {
						new AlertDialog.Builder(this)
							.setTitle(R.string.new_timezone)
							.setMessage(R.string.check_new_timezone)
							.setPositiveButton(
							      R.string.adjust_timezone,
							      new DialogInterface.OnClickListener() {
							          @Override
							          public void onClick(DialogInterface dialog,
							                  int which) {
							              startActivity(
							                      new Intent(Settings.ACTION_DATE_SETTINGS));
							          }
							      })
							.setNeutralButton(R.string.cancel, null)
							.show();
					}
				}
			}

			// Notifications are rescheduled for any result carrying data, whatever its action.
			rescheduleNotifications(this);
		}
	}

}
