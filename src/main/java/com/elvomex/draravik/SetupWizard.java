/*
 * Runs a first-start wizard that steps the user through prayer-time preferences and previews the
 * resulting times. onCreate applies smart defaults and starts finding a location in the
 * background. Both buttons call moveToNextStep, which uses currentStep to pick a Step and calls
 * that step's setup method to rebuild contentLayout. Each setup method checks the stored
 * preference, saves every radio change straight to PrefHelper and calls showPrayers to recompute
 * the preview. The location comes from stored prefs, a last-known fix or a one-shot listener, and
 * is then named by reverse geocoding in an AsyncTask; otherwise the user picks it in
 * SetLocationActivity, whose result reloads the prefs. The shared fields currentStep, userLat,
 * userLon and locationName tie these callbacks to whichever step is on screen.
 */
package com.elvomex.draravik;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TableLayout;
import android.widget.TextView;

import com.elvomex.draravik.PrayTime.AdjustHighLats;
import com.elvomex.draravik.PrayTime.AsrJuristic;
import com.elvomex.draravik.PrayTime.CalcMethod;
import com.elvomex.draravik.PrayTime.SalahName;
import com.elvomex.draravik.PrayTime.TimeFormat;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Shown when we first start, to ensure that default preferences have been set.
 * We set fallback defaults here. The user can make changes.
 */
public class SetupWizard extends Activity {
    private static final String TAG = "SetupWizard";

    /**
     * IDs given to views built in code, so callbacks that run later can find them again through
     * contentLayout.findViewById after the step's layout has been rebuilt.
     */
    private static final int VIEW_ID_LOCATION_TEXT = 0x1;
    private static final int VIEW_ID_LOCATION_EDIT = 0x2;
    private static final int VIEW_ID_LOCATION_PROGRESS = 0x3;
    private static final int VIEW_ID_SET_LOCATION_BUTTON = 0x4;
    private static final int VIEW_ID_TIME_DISPLAY = 0x5;

    /**
     * Sent with the SetLocationActivity request and checked again in onActivityResult to recognise
     * its reply.
     */
    private static final int REQUEST_CODE_LOCATION = 1;
    
    /**
     * Declaration order is the wizard order: currentStep indexes Step.values() and is compared
     * with ordinals elsewhere, so reordering the constants reorders the steps.
     */
    private enum Step {
        WELCOME(R.string.welcome),
        TIME_FORMAT(R.string.time_format),
        LOCATION(R.string.location),
        HIGH_LATS(R.string.adjust_high_lats),
        CALC_METHOD(R.string.calc_method),
        ASR_TIME(R.string.asr),
        FINISH(R.string.finish);
        
        /**
         * String resource shown as the activity title while this step is active.
         */
        int titleRes;
        
        Step(int titleRes) {
            this.titleRes = titleRes;
        }
    }

    Button positiveButton;
    Button negativeButton;
    LinearLayout contentLayout;
    TextView message;
    TableLayout prayerTable;
    /**
     * Index into Step.values(); it briefly becomes -1 or values().length when the user steps off
     * either end, which moveToNextStep reports as false so the caller finishes the activity.
     */
    int currentStep;

    LocationManager locationManager;
    LocationListener setupLocationListener;
    
    /**
     * Held so setupLocation can cancel a pending name lookup once the user is asked to type a
     * name.
     */
    AsyncTask<Double, Void, Address> locationSearchTask;
    boolean isSearchingForLocation;
    boolean isSearchingForName;

    String locationName;
    /**
     * Coordinates in degrees, NaN while neither a stored location nor a fix is known;
     * setupLocation tests userLat for NaN to choose its layout.
     */
    double userLat;
    double userLon;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup_wizard);
        
        // Views must be hooked before setupWelcome writes into them, and smart defaults must be in
        // prefs before any step or preview reads them.
        currentStep = 0;
        hookElements();
        SmartPrefs.setSmartDefaults(this, null);
        setupWelcome();
        
        // start location searching in the background
        startLocationSearch();
    }
    
    @Override
    public void onBackPressed() {
        // treat back like a negative button click 
        // -- basically, decrease the step
        negativeButton.performClick();
    }

    public void hookElements() {
        positiveButton = (Button) findViewById(R.id.setup_wizard_positive);
        negativeButton = (Button) findViewById(R.id.setup_wizard_negative);
        // The first step offers Skip instead of Previous; moveToNextStep swaps the label once the
        // index moves.
        negativeButton.setText(R.string.skip);
        contentLayout = (LinearLayout) findViewById(R.id.setup_wizard_content);
        message = (TextView) findViewById(R.id.setup_wizard_message);
        prayerTable = (TableLayout) findViewById(R.id.setup_wizard_times);
        setTitle(Step.WELCOME.titleRes);
        negativeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back from step 0 gives -1, so moveToNextStep returns false and the wizard
                // closes; this is how both Skip and Back on the first step end it.
                boolean moved = moveToNextStep(false);
                if (!moved) {
                    finish();
                }
            }
        });
        
        positiveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forward from the FINISH step (index 6 of seven) gives 7, which is out of range,
                // so the wizard closes.
                if (moveToNextStep(true)) {
                    Log.i(TAG, "Moved to next step.");
                } else {
                    Log.i(TAG, "No steps left.");
                    finish();
                }
            }
        });
    }

    /**
     * Shifts currentStep by one, relabels both buttons for the new index, then builds that step's
     * UI; returns false, without building anything, when the index falls outside the steps.
     */
    public boolean moveToNextStep(boolean forward) {
        boolean success = false;
        
        if (forward) {
            currentStep+=1;
        } else {
            currentStep-=1;
        }
        
        if (currentStep == 0) {
            negativeButton.setText(R.string.skip);
        } else {
            negativeButton.setText(R.string.previous);
        }
        
        // Only the last index (6 with seven steps) labels the positive button Finish.
        if (currentStep == Step.values().length - 1) {
            positiveButton.setText(R.string.finish);
        } else {
            positiveButton.setText(R.string.next);
        }
        
        
        if (currentStep < Step.values().length && currentStep >= 0) {
            Step step = Step.values()[currentStep];
            setTitle(step.titleRes);

            Log.i(TAG, "Showing step: " + step.name());
            switch (step) {
                case WELCOME:
                    setupWelcome();
                break;
                case TIME_FORMAT:
                    setupTimeFormat();
                break;
                case LOCATION:
                    setupLocation();
                break;
                case HIGH_LATS:
                    // The UI is built before the check; when the step is skipped, the next step's
                    // setup method simply replaces it.
                    setupHighLats();
                    // The skip recurses in the same direction, so forward from LOCATION lands on
                    // CALC_METHOD and backward from CALC_METHOD lands on LOCATION; HIGH_LATS sits
                    // mid-sequence, so the recursive call always stays in range.
                    if (!highLatitudeNeeded()) {
                        // if there's no need for high latitude adjustment
                        // then skip it
                        moveToNextStep(forward);
                        return true;
                    }
                break;
                case ASR_TIME:
                    setupAsrTime();
                break;
                case CALC_METHOD:
                    setupCalcMethod();
                break;
                case FINISH:
                    setupFinish();
                break;
            }
            success = true;
        }
        
        return success;
    }

    /**
     * Determines if the user's area requires the high latitude adjustment setting
     * -- if so, it will show for them.
     * @return true if the high latitude adjustment is needed
     */
    public boolean highLatitudeNeeded() {
        boolean highLatNeeded = false;
        
        // Stored latitude is in millionths of a degree, so 4.8E7 is 48 degrees; for example
        // 52500000 (52.5) passes, as does -49000000.
        if (Math.abs(PrefHelper.getUserLatitude(this)) > 4.8E7) {
            // if user's latitude is > 48 or < -48, use high lats by default
            highLatNeeded = true;
        } else {
            // now check the calculated prayer times -- they will have "-----"
            // if a prayer time couldn't be calculated. -- this would indicate that
            // the user's location is very close to the poles

            PrayTime pt = PrayTimeHelper.getCalculatedTimings(this, System.currentTimeMillis());
            // Today's times are computed from the current prefs; any prayer that comes back as
            // INVALID_TIME makes the step necessary.
            Map<SalahName, String> timesMap = pt.getTimes(new DateTime());
            for (String time : timesMap.values()) {
                if (time.equals(PrayTime.INVALID_TIME)) {
                    highLatNeeded = true;
                    break;
                }
            }
        }
        return highLatNeeded;
    }

    public void setupWelcome() {
        message.setText(R.string.setup_welcome);
        
        contentLayout.removeAllViews();
        
        // The cast passes a null array rather than a one-element array holding null, which is what
        // showPrayers checks for to hide the table.
        showPrayers((SalahName[]) null);
    }
    
    /**
     * Show two radio buttons for 12 hour and 24 hour time formats.
     * Remember to set default before showing them.
     */
    public void setupTimeFormat() {
        message.setText(R.string.setup_time_format);
        
        contentLayout.removeAllViews();
        RadioButton time12Button = new RadioButton(this);
        // Radio IDs are TimeFormat ordinals, so the listener can map checkedId back to a format.
        time12Button.setId(TimeFormat.Time12.ordinal());
        time12Button.setText(R.string.time_12);

        RadioButton time24Button = new RadioButton(this);
        time24Button.setId(TimeFormat.Time24.ordinal());
        time24Button.setText(R.string.time_24);

        LayoutParams lp = new LayoutParams(
                LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT);
        RadioGroup radioGroup = new RadioGroup(this);
        radioGroup.setLayoutParams(lp);
        
        radioGroup.addView(time12Button);
        radioGroup.addView(time24Button);

        TextView timeText = new TextView(this);
        timeText.setId(VIEW_ID_TIME_DISPLAY);
        timeText.setLayoutParams(lp);
        timeText.setTextSize(24);

        // lp is the same object given to both the group and the text view, so this margin applies
        // to both when they are laid out.
        lp.topMargin = 20;

        contentLayout.addView(radioGroup);
        contentLayout.addView(timeText);

        // hide the prayer time table
        showPrayers((SalahName[]) null);
        
        // The preference holds the enum name, so valueOf recovers the constant; a name matching no
        // constant would throw IllegalArgumentException.
        TimeFormat defFormat = TimeFormat.valueOf(PrefHelper.getSalahTimeFormat(this));
        if (defFormat == TimeFormat.Time12) {
            time12Button.setChecked(true);
            timeText.setText("1:00 pm");
        } else {
            time24Button.setChecked(true);
            timeText.setText("13:00");
        }
        
        // The listener is attached only after the default is checked, so checking the default does
        // not write the preference back.
        radioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                TextView timeText = (TextView) contentLayout.findViewById(VIEW_ID_TIME_DISPLAY);
                if (checkedId == TimeFormat.Time12.ordinal()) {
                    PrefHelper.setSalahTimeFormat(SetupWizard.this, TimeFormat.Time12.name());
                    timeText.setText("1:00 pm");
                } else {
                    PrefHelper.setSalahTimeFormat(SetupWizard.this, TimeFormat.Time24.name());
                    timeText.setText("13:00");
                }
            }
        });
    }
    
    public void setupLocation() {
        message.setText(R.string.setup_location);
        
        contentLayout.removeAllViews();
        
        LayoutParams lp = new LayoutParams(
                LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT);
        ProgressBar progress = new ProgressBar(this);
        progress.setLayoutParams(lp);
        progress.setId(VIEW_ID_LOCATION_PROGRESS);
        
        TextView locationText = new TextView(this);
        locationText.setLayoutParams(lp);
        locationText.setId(VIEW_ID_LOCATION_TEXT);
        locationText.setTextSize(24);

        EditText locationEdit = new EditText(this);
        locationEdit.setLayoutParams(lp);
        locationEdit.setId(VIEW_ID_LOCATION_EDIT);
        locationEdit.setTextSize(22);
        locationEdit.setVisibility(View.GONE);
        
        Button setLocationButton = new Button(this);
        setLocationButton.setLayoutParams(lp);
        lp.topMargin = 10;
        setLocationButton.setId(VIEW_ID_SET_LOCATION_BUTTON);
        setLocationButton.setBackgroundResource(R.drawable.plain_button);
        setLocationButton.setText(R.string.set_location);
        setLocationButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLocationActivity();
            }
        });
        
        // A stored name equal to the default placeholder counts as having no name, which leads to
        // the coordinates-and-edit layout below.
        String storedLocation = PrefHelper.getUserLocationName(this);
        if (PrefHelper.DEFAULT_LOCATION_NAME.equals(storedLocation)) {
            storedLocation = null;
        } 

        locationName = storedLocation;
        // userLat is NaN only when startLocationSearch found no stored location and no last-known
        // fix, and no listener fix has arrived since.
        if (!Double.isNaN(userLat)) {
            Log.i(TAG, "The location has already been found.");
            if (locationName != null) {
                Log.i(TAG, "This location already has a name.");
                locationText.setText(locationName);
                progress.setVisibility(View.GONE);
                setLocationButton.setVisibility(View.VISIBLE);
            } else {
                Log.i(TAG, "This location's name is still waiting... stopping it.");
                
                // A cancelled AsyncTask never runs onPostExecute, so a late geocoder result cannot
                // overwrite the name the user types here.
                if (locationSearchTask != null) {
                    locationSearchTask.cancel(true);
                }
                
                locationText.setTextSize(16);
                
                // let user type in a custom name for their location right away
                locationText.setText(userLat + ", " + userLon + "\n" + getString(R.string.setup_name_location));
                progress.setVisibility(View.GONE);
                locationEdit.setVisibility(View.VISIBLE);
                locationEdit.setHint(R.string.home);
                // Saves on any focus change, gained or lost, as long as some text was typed; empty
                // text leaves the stored location as it was.
                locationEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        EditText edit = (EditText) v;
                        if (edit.getText().length() > 0) {
                            PrefHelper.setLocation(SetupWizard.this,
                                    userLat,
                                    userLon,
                                    edit.getText().toString());
                        }
                    }
                });
            }
        } else {
            // location isn't found yet
            progress.setVisibility(View.GONE);
            // With no fix at all, the user goes straight to the search screen, and the chosen
            // place comes back through onActivityResult.
            startLocationActivity();
        }
        
        // Views stack top to bottom in this order, and each branch above has already set which of
        // them are visible.
        contentLayout.addView(locationText);
        contentLayout.addView(locationEdit);
        contentLayout.addView(progress);
        contentLayout.addView(setLocationButton);
        
        showPrayers((SalahName[]) null);
    }

    /**
     * Starts searching for the user's location. 
     * Doesn't search for high accuracy locations, as we don't need that 
     * much accuracy for prayer times.
     */
    public void startLocationSearch() {
        // This branch uses the stored coordinates when a location is already set.
        if (PrefHelper.isLocationSet(this)) {
            // location was set by a previous use of Setup Wizard. Use that.
            isSearchingForLocation = false;
            Log.i(TAG, "Location's already set.");
            // Prefs hold millionths of a degree, so dividing gives degrees; for example 51500000
            // becomes 51.5.
            userLat = PrefHelper.getUserLatitude(this) / 1E6;
            userLon = PrefHelper.getUserLongitude(this) / 1E6;
        } else {
            // we haven't found the location yet
            
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            Location loc = null;

            // Each provider's cached fix can be null; the chain below picks the newer of the two
            // by timestamp, e.g. GPS at 1000 and network at 2000 picks network, and equal times
            // also pick network.
            Location netLoc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            Location gpsLoc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            
            // try to get the last known location that was found, so that 
            // we can show it immediately and save battery
            if (netLoc == null) {
                loc = gpsLoc;
            } else if (gpsLoc == null) {
                loc = netLoc;
            } else if (gpsLoc.getTime() > netLoc.getTime()) {
                loc = gpsLoc;
            } else {
                // netloc is more recent
                loc = netLoc;
            }

            if (loc != null) {
                isSearchingForLocation = false;
                Log.i(TAG, "Found last known location: " + loc.getLatitude() + ", " + loc.getLongitude());
                // These fields hold degrees, as everywhere else in this class.
                userLat = loc.getLatitude();
                userLon = loc.getLongitude();
                Log.i(TAG, "Looking up location using geocoder service...");
                // Coordinates are usable at once; the place name arrives later in onPostExecute.
                findLocationName(this, loc.getLatitude(), loc.getLongitude());
            } else {
                // NaN tells setupLocation that no coordinates are known yet.
                userLat = Double.NaN;
                userLon = Double.NaN;
                // we don't have a recently found location, so wait for one to come
                // in from a listener
                
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                // Only enabled providers are considered; if none matches, no listener is
                // registered and the location step falls back to SetLocationActivity.
                String provider = locationManager.getBestProvider(criteria, true);

                if (provider != null) {
                    isSearchingForLocation = true;
                    setupLocationListener = new SetupLocationListener();

                    Log.i(TAG, "Starting requestLocationUpdates");
                    // Zero minimum time and distance ask for updates as soon as possible; the
                    // listener removes itself after its first fix.
                    locationManager.requestLocationUpdates(provider, 0, 0, setupLocationListener);
                }
            }
        }
    }

    /**
     * Starts the set location activity, allowing the user to search
     * for a location
     */
    private void startLocationActivity() {
        Intent i = new Intent(this, SetLocationActivity.class);
        startActivityForResult(i, REQUEST_CODE_LOCATION);
    }
    
    /**
     * Lets the user pick a high latitude adjustment method. Skipped unless
     * the user's area needs it (see highLatitudeNeeded()).
     */
    public void setupHighLats() {
        message.setText(R.string.setup_high_lats);
        
        contentLayout.removeAllViews();

        // The loop below walks this HashMap's key set, so the button order follows hash iteration
        // order, not the order of these puts.
        Map<AdjustHighLats, Integer> idsMap = new HashMap<PrayTime.AdjustHighLats, Integer>();
        idsMap.put(AdjustHighLats.None, R.string.adjust_high_lats_none);
        idsMap.put(AdjustHighLats.MidNight, R.string.adjust_high_lats_middle);
        idsMap.put(AdjustHighLats.OneSeventh, R.string.adjust_high_lats_one_seventh);
        idsMap.put(AdjustHighLats.AngleBased, R.string.adjust_high_lats_angle);

        LayoutParams lp = new LayoutParams(
                LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT);

        RadioGroup radioGroup = new RadioGroup(this);
        radioGroup.setLayoutParams(lp);
        
        AdjustHighLats defMethod = AdjustHighLats.valueOf(PrefHelper.getHighLatitude(this));
        
        for (AdjustHighLats method : idsMap.keySet()) {
            RadioButton radButton = new RadioButton(this);
            // The ordinal is used as the view ID so the listener can index AdjustHighLats.values()
            // with checkedId.
            radButton.setId(method.ordinal());
            radButton.setText(idsMap.get(method));
            radioGroup.addView(radButton);
            
            if (defMethod.equals(method)) {
                radButton.setChecked(true);
            }
        }

        radioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                AdjustHighLats method = AdjustHighLats.values()[checkedId];
                PrefHelper.setHighLatitude(SetupWizard.this, method.name());
                
                // The preview is recomputed from the preference just saved and limited to the Fajr
                // and Isha rows.
                showPrayers(SalahName.Fajr, SalahName.Isha);
            }
        });
        
        contentLayout.addView(radioGroup);
        
        showPrayers(SalahName.Fajr, SalahName.Isha);
    }
    
    /**
     * Lets the user choose between the standard (Shafii) and the Hanafi
     * Asr time, and shows the resulting Asr time.
     */
    public void setupAsrTime() {
        message.setText(R.string.setup_asr);
        
        contentLayout.removeAllViews();

        RadioButton standardButton = new RadioButton(this);
        standardButton.setId(AsrJuristic.Shafii.ordinal());
        standardButton.setText(R.string.standard_shafii);

        RadioButton hanafiButton = new RadioButton(this);
        hanafiButton.setId(AsrJuristic.Hanafi.ordinal());
        hanafiButton.setText(R.string.hanafi);

        LayoutParams lp = new LayoutParams(
                LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT);

        RadioGroup radioGroup = new RadioGroup(this);
        radioGroup.setLayoutParams(lp);
        
        radioGroup.addView(standardButton);
        radioGroup.addView(hanafiButton);
        
        // Any stored value other than the Hanafi name, including an unexpected one, checks the
        // standard button.
        if (PrefHelper.getAsrJuristic(this).equals(AsrJuristic.Hanafi.name())) {
            hanafiButton.setChecked(true);
        } else {
            standardButton.setChecked(true);
        }
        
        contentLayout.addView(radioGroup);
        showPrayers(SalahName.Asr);
        
        // Attached after the default is checked, so setting the default does not save anything.
        radioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == AsrJuristic.Shafii.ordinal()) {
                    PrefHelper.setAsrJuristic(SetupWizard.this, AsrJuristic.Shafii.name());
                } else {
                    PrefHelper.setAsrJuristic(SetupWizard.this, AsrJuristic.Hanafi.name());
                }
                showPrayers(SalahName.Asr);
            }
        });
    }
    
    /**
     * Display a list of calculation methods for the user to pick from.
     * 
     * Once the user picks a method, we show them the times when that method
     * is used.
     */
    public void setupCalcMethod() {
        message.setText(R.string.setup_calc_method);
        
        contentLayout.removeAllViews();
    
        // This array fixes the display order, while the map below only supplies labels; a method
        // added here with no map entry would make setText unbox a null Integer and throw
        // NullPointerException.
        CalcMethod[] methods = {
                CalcMethod.Makkah,
                CalcMethod.MWL,
                CalcMethod.Karachi,
                CalcMethod.Egypt,
                CalcMethod.ISNA,
                CalcMethod.Jafari,
                CalcMethod.Tehran
        };
        
        Map<CalcMethod, Integer> buttonMap = new HashMap<PrayTime.CalcMethod, Integer>();
        buttonMap.put(CalcMethod.Egypt, R.string.calc_method_egypt);
        buttonMap.put(CalcMethod.ISNA, R.string.calc_method_isna);
        buttonMap.put(CalcMethod.Jafari, R.string.calc_method_jafari);
        buttonMap.put(CalcMethod.Karachi, R.string.calc_method_karachi);
        buttonMap.put(CalcMethod.Makkah, R.string.calc_method_makkah);
        buttonMap.put(CalcMethod.MWL, R.string.calc_method_mwl);
        buttonMap.put(CalcMethod.Tehran, R.string.calc_method_tehran);
        
        LayoutParams lp = new LayoutParams(
                LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT);
        
        RadioGroup radioGroup = new RadioGroup(this);
        radioGroup.setLayoutParams(lp);
        
        // If the stored method is not one of the listed ones, no button starts checked.
        CalcMethod defMethod = CalcMethod.valueOf(PrefHelper.getCalcMethod(this));
        for (CalcMethod method : methods) {
            RadioButton radioButton = new RadioButton(this);
            radioButton.setId(method.ordinal());
            radioButton.setText(buttonMap.get(method));
            radioGroup.addView(radioButton);

            if (defMethod.equals(method)) {
                radioButton.setChecked(true);
            }
        }
        
        radioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Works because each button's ID is its method's ordinal.
                CalcMethod method = CalcMethod.values()[checkedId];
                PrefHelper.setCalcMethod(SetupWizard.this, method.name());
                
                showPrayers(SalahName.Fajr, SalahName.Maghrib, SalahName.Isha);
            }
            
        });
        
        
        contentLayout.addView(radioGroup);
        showPrayers(SalahName.Fajr, SalahName.Maghrib, SalahName.Isha);
    }
    
    /**
     * Shows the finishing message together with all the prayer times.
     */
    public void setupFinish() {
        message.setText(R.string.setup_finish);
        
        contentLayout.removeAllViews();
        // Passing every value is fine because names without a table row are skipped in
        // showPrayers.
        showPrayers(SalahName.values());
    }

    /**
     * Displays the given prayer times to the user.
     * @param salahs the salahs to display. May be null, in which case the prayers
     *  table is hidden.
     */
    public void showPrayers(SalahName ... salahs) {
        // Each prayer maps to its table row and to the text cell that holds its time; the rows
        // themselves come from the setup_wizard layout.
        Map<SalahName, Integer> rowIds = new HashMap<SalahName, Integer>();
        rowIds.put(SalahName.Fajr, R.id.setup_wizard_times_fajr);
        rowIds.put(SalahName.Dhuhr, R.id.setup_wizard_times_dhuhr);
        rowIds.put(SalahName.Asr, R.id.setup_wizard_times_asr);
        rowIds.put(SalahName.Maghrib, R.id.setup_wizard_times_maghrib);
        rowIds.put(SalahName.Isha, R.id.setup_wizard_times_isha);
        
        Map<SalahName, Integer> timeIds = new HashMap<SalahName, Integer>();
        timeIds.put(SalahName.Fajr, R.id.setup_wizard_times_fajrTime);
        timeIds.put(SalahName.Dhuhr, R.id.setup_wizard_times_dhuhrTime);
        timeIds.put(SalahName.Asr, R.id.setup_wizard_times_asrTime);
        timeIds.put(SalahName.Maghrib, R.id.setup_wizard_times_maghribTime);
        timeIds.put(SalahName.Isha, R.id.setup_wizard_times_ishaTime);
        
        // A null array hides the whole table; an empty one shows the table with every row hidden.
        if (salahs == null) {
            prayerTable.setVisibility(View.GONE);
        } else {
            prayerTable.setVisibility(View.VISIBLE);
            // Times are computed again on each call from the current prefs, so the preview follows
            // the latest radio choice.
            PrayTime pt = PrayTimeHelper.getCalculatedTimings(this, System.currentTimeMillis());
            Map<SalahName, String> timesMap = pt.getTimes(new DateTime());

            // first clear out the rows
            for (SalahName salah : rowIds.keySet()) {
                prayerTable.findViewById(rowIds.get(salah)).setVisibility(View.GONE);
            }

            // then add the rows we need
            for (SalahName salah : salahs) {
                // Names with no row are ignored instead of failing on a missing map entry.
                if (rowIds.containsKey(salah)) {
                    View v = prayerTable.findViewById(rowIds.get(salah));
                    v.setVisibility(View.VISIBLE);
                    // Each row that is shown slides in again on every call, so changing a setting
                    // visibly refreshes it.
                    v.startAnimation(AnimationUtils.makeInAnimation(this, true));
                    
                    TextView timeText = (TextView) prayerTable.findViewById(timeIds.get(salah));
                    timeText.setText(timesMap.get(salah));
                }
            }
        }
    }
    
    /**
     * Uses a reverse geocoding service to find the name of the city using given lat/lon.
     * Sets the location by calling PrefHelper.setLocation()
     */
    private void findLocationName(final Context context, final double latitude, final double longitude) {
        
        // doInBackground runs on a worker thread for the network lookup, while onPreExecute and
        // onPostExecute run on the UI thread and may touch views and fields.
        locationSearchTask = new AsyncTask<Double, Void, Address>() {
            Object lock = new Object();
            
            Runnable countdownRunnable = new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        try {
                            lock.wait(7 * DateUtils.SECOND_IN_MILLIS);
                        } catch (InterruptedException e) { }
                    }
                }
            };
            
            @Override
            protected void onPreExecute() {
                Thread countThread = new Thread(countdownRunnable);
                countThread.start();
                isSearchingForLocation = true;
            }
            
            @Override
            protected Address doInBackground(Double ... params) {
                // Parameters arrive in the order passed to execute: latitude, then longitude.
                double lat = params[0];
                double lon = params[1];
                Address address = reverseGeocode(lat, lon);
                return address;
            }
            
            @Override
            protected void onPostExecute(Address address) {
                isSearchingForName = false;
                // The location views exist only while the location step is shown; on other steps
                // the result is still saved but no view is touched.
                if (currentStep == Step.LOCATION.ordinal()) {
                    ProgressBar locationProgress = (ProgressBar) contentLayout.findViewById(VIEW_ID_LOCATION_PROGRESS);
                    if (locationProgress != null) {
                        locationProgress.setVisibility(View.GONE);
                    }
                }
                if (address != null) {
                    String name = saveLocationName(address);
    
                    // save the location and set it to prefs
                    DBLocations.insertLocation(SetupWizard.this, name,
                            (int)(address.getLatitude() * 1E6),
                            (int)(address.getLongitude() * 1E6),
                            System.currentTimeMillis());
                    
                    // Prefs receive the geocoder's own coordinates in degrees, which may differ
                    // slightly from the fix that was looked up.
                    PrefHelper.setLocation(context, address.getLatitude(), address.getLongitude(), name);
                    if (currentStep == Step.LOCATION.ordinal()) {
                        TextView locationTextView = (TextView) contentLayout.findViewById(VIEW_ID_LOCATION_TEXT);
                        if (locationTextView != null) {
                            locationTextView.setText(name);
                        }
                    }
                    // Keeping the name and coordinates in fields lets setupLocation show this
                    // place if the user reaches or returns to the location step later.
                    locationName = name;
                    userLat = address.getLatitude();
                    userLon = address.getLongitude();
                }
            }
            
            private String saveLocationName(Address address) {
                // Falls back from locality to admin area to the raw "lat, lon" text, so the result
                // is never null.
                String name = address.getLocality();

                if (name == null) {
                    name = address.getAdminArea();
                }
                if (name == null) {
                    name = address.getLatitude() + ", " + address.getLongitude();
                }
                
                return name;
            }
            
            private Address reverseGeocode(double lat, double lon) {
                // The query is "lat,lon" with no space, e.g. "51.5,-0.12"; only the first address
                // is used, and a null or empty list yields null.
                List<Address> addresses = ServerUtilities.getLocationInfo(lat + "," + lon);
                Address address = null;
                if (addresses != null && !addresses.isEmpty()) {
                    address = addresses.get(0);
                    
                }
                
                return address;
            }            
        };
        
        // Each call replaces the stored task reference, so only the latest lookup can be cancelled
        // from setupLocation.
        locationSearchTask.execute(latitude, longitude);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Stops location updates when the activity leaves the foreground; startLocationSearch runs
        // only from onCreate, so no listener is registered again on resume.
        if (locationManager != null) {
            if (setupLocationListener != null) {
                locationManager.removeUpdates(setupLocationListener);
            }
        }

        locationManager = null;
        setupLocationListener = null;
    }

    private class SetupLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            isSearchingForLocation = false;
            // Fixes are applied only while the wizard is at or before the location step.
            if (currentStep <= Step.LOCATION.ordinal()) {
                userLat = location.getLatitude();
                userLon = location.getLongitude();
                findLocationName(SetupWizard.this, location.getLatitude(), location.getLongitude());
            }            
            // Unregistering after the first fix makes the listener one-shot.
            locationManager.removeUpdates(this);
        }

        @Override
        public void onProviderDisabled(String provider) {
            
        }

        @Override
        public void onProviderEnabled(String provider) {
            
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "Got activity result requestCode: " + requestCode + ", resultCode: " + resultCode);
        // Only a successful return from SetLocationActivity reloads the location; a cancelled
        // search leaves the current values in place.
        if (requestCode == SetupWizard.REQUEST_CODE_LOCATION 
                && resultCode == RESULT_OK) {
            // SetLocationActivity leaves its choice in prefs in millionths of a degree, so
            // dividing converts to degrees, e.g. 40700000 becomes 40.7.
            userLat = PrefHelper.getUserLatitude(this) / 1E6;
            userLon = PrefHelper.getUserLongitude(this) / 1E6;
            locationName = PrefHelper.getUserLocationName(this);
            // Rebuilding the location step shows the chosen name, because the non-NaN userLat and
            // the non-null locationName select the named layout.
            setupLocation();
        }
    }
    
    
}
