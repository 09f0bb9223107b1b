/*
 * Lets the user set a custom prayer-time calculation and previews the resulting times live. The
 * settings are a Fajr angle, Dhuhr minutes, and either an angle or a minutes value for each of
 * Maghrib and Isha. onCreate wires the views and listeners, fills the fields with hard-coded
 * defaults and then with stored preferences, and draws the preview. Every edit or radio toggle
 * calls adjustQuickSalahs, which takes the PrayTime built from saved settings, overrides it with
 * the on-screen values through getTempValue and getTempType, and redraws six time labels. Only the
 * save button writes preferences; cancel and the Up arrow close the screen without storing
 * anything.
 */
package com.elvomex.draravik;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

public class CustomCalculationsActivity extends AppCompatActivity {

    /**
     * Parallel to quickSalahs: the label at index i shows the time of quickSalahs[i], so both
     * arrays must keep the same length and order.
     */
    private static final int[] quickSalahViews = new int[]{
            R.id.adjust_minutes_qs_fajr,
            R.id.adjust_minutes_qs_sunrise,
            R.id.adjust_minutes_qs_dhuhr,
            R.id.adjust_minutes_qs_asr,
            R.id.adjust_minutes_qs_maghrib,
            R.id.adjust_minutes_qs_isha
    };
    private static final PrayTime.SalahName[] quickSalahs = new PrayTime.SalahName[] {
            PrayTime.SalahName.Fajr,
            PrayTime.SalahName.Sunrise,
            PrayTime.SalahName.Dhuhr,
            PrayTime.SalahName.Asr,
            PrayTime.SalahName.Maghrib,
            PrayTime.SalahName.Isha
    };
    /**
     * Times shown by the last adjustQuickSalahs call, used to decide which labels animate; it
     * starts empty, so the first preview animates every label.
     */
    Map<PrayTime.SalahName, String> timesMap = new HashMap<PrayTime.SalahName, String>();

    // 0 angle, 1 minutes
    private static Map<PrayTime.SalahName, Float> minuteDefaults = new HashMap<PrayTime.SalahName, Float>();
    /**
     * Fallback values read by getDefault when a field does not parse; a salah with no entry in the
     * map gives null there.
     */
    private static Map<PrayTime.SalahName, Float> angleDefaults = new HashMap<PrayTime.SalahName, Float>();
    private static Map<PrayTime.SalahName, Integer> typeDefaults = new HashMap<PrayTime.SalahName, Integer>();

    static {
        typeDefaults.put(PrayTime.SalahName.Fajr, 0);
        typeDefaults.put(PrayTime.SalahName.Dhuhr, 1);

        // Keep these numbers in step with the literals in setDefaults, which writes the same six
        // values as text.
        minuteDefaults.put(PrayTime.SalahName.Dhuhr, 0f);
        minuteDefaults.put(PrayTime.SalahName.Maghrib, 0f);
        minuteDefaults.put(PrayTime.SalahName.Isha, 90f);

        angleDefaults.put(PrayTime.SalahName.Fajr, 18f);
        angleDefaults.put(PrayTime.SalahName.Maghrib, 4.5f);
        angleDefaults.put(PrayTime.SalahName.Isha, 17f);
    }

    Button save;
    Button cancel;
    Button defaults;
    RadioButton maghribAngleRadio;
    RadioButton maghribMinutesRadio;
    RadioButton ishaAngleRadio;
    RadioButton ishaMinutesRadio;
    EditText fajrAngleEdit;
    EditText dhuhrMinutesEdit;
    EditText maghribAngleEdit;
    EditText maghribMinutesEdit;
    EditText ishaMinutesEdit;
    EditText ishaAngleEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_calculations);

        setupActionBar();

        // hookElements must run before setListeners, because the listeners are attached to the
        // fields it fills.
        hookElements();
        setListeners();

        // setDefaults runs first so every radio has a known state, because loadUserSettings sets
        // only the angle radios and relies on SwitchableRadioListener to flip each partner; each
        // setText here already fires MinutesTextWatcher and refreshes the preview.
        setDefaults();
        loadUserSettings();

        // Draws the preview once more, after every field holds its final value.
        adjustQuickSalahs();
    }

    private void setupActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.customcalculations_toolbar);
        setSupportActionBar(toolbar);

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
        }

        // Returns true for every item, so the Up arrow and any other item count as handled here.
        return true;
    }


    private void hookElements() {
        save = (Button)findViewById(R.id.customcalculations_save);
        cancel = (Button)findViewById(R.id.customcalculations_cancel);
        defaults = (Button)findViewById(R.id.customcalculations_defaults);
        maghribAngleRadio = (RadioButton)findViewById(R.id.customcalculations_maghribAngleRadio);
        maghribMinutesRadio = (RadioButton)findViewById(R.id.customcalculations_maghribMinutesRadio);
        ishaAngleRadio = (RadioButton)findViewById(R.id.customcalculations_ishaAngleRadio);
        ishaMinutesRadio = (RadioButton)findViewById(R.id.customcalculations_ishaMinutesRadio);
        fajrAngleEdit = (EditText)findViewById(R.id.customcalculations_fajrAngle);
        dhuhrMinutesEdit = (EditText)findViewById(R.id.customcalculations_dhuhrMinutes);
        maghribAngleEdit = (EditText)findViewById(R.id.customcalculations_maghribAngle);
        maghribMinutesEdit = (EditText)findViewById(R.id.customcalculations_maghribMinutes);
        ishaMinutesEdit = (EditText)findViewById(R.id.customcalculations_ishaMinutes);
        ishaAngleEdit = (EditText)findViewById(R.id.customcalculations_ishaAngle);
    }

    private void setListeners() {
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Preferences are written only here; finish then closes the screen.
                savePrefs();
                finish();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves without writing anything, so any edits made on this screen are dropped.
                onBackPressed();
            }
        });

        defaults.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets the fields only; stored preferences stay unchanged until save is pressed.
                setDefaults();
                adjustQuickSalahs();
            }
        });

        // Each radio's listener holds its partner. Toggling one radio sets the partner to the
        // opposite state, and the partner's listener then sets the first radio to the value it
        // already has, so the exchange stops after one bounce.
        maghribAngleRadio.setOnCheckedChangeListener(new SwitchableRadioListener(maghribMinutesRadio));
        maghribMinutesRadio.setOnCheckedChangeListener(new SwitchableRadioListener(maghribAngleRadio));
        ishaAngleRadio.setOnCheckedChangeListener(new SwitchableRadioListener(ishaMinutesRadio));
        ishaMinutesRadio.setOnCheckedChangeListener(new SwitchableRadioListener(ishaAngleRadio));

        // The same watcher class serves both angle and minutes fields; the salah passed in picks
        // which defaults apply when the text fails to parse.
        fajrAngleEdit.addTextChangedListener(new MinutesTextWatcher(fajrAngleEdit, PrayTime.SalahName.Fajr));
        dhuhrMinutesEdit.addTextChangedListener(new MinutesTextWatcher(dhuhrMinutesEdit, PrayTime.SalahName.Dhuhr));
        maghribMinutesEdit.addTextChangedListener(new MinutesTextWatcher(maghribMinutesEdit, PrayTime.SalahName.Maghrib));
        maghribAngleEdit.addTextChangedListener(new MinutesTextWatcher(maghribAngleEdit, PrayTime.SalahName.Maghrib));
        ishaMinutesEdit.addTextChangedListener(new MinutesTextWatcher(ishaMinutesEdit, PrayTime.SalahName.Isha));
        ishaAngleEdit.addTextChangedListener(new MinutesTextWatcher(ishaAngleEdit, PrayTime.SalahName.Isha));
    }

    /**
     * Maps a type code to a default: 0 reads angleDefaults, 1 reads minuteDefaults, and anything
     * else throws. For example (Isha, 1) returns 90 and (Maghrib, 0) returns 4.5, while a salah
     * with no entry returns null.
     */
    private Float getDefault(PrayTime.SalahName salahName, int angleOrMinutes) {
        if (angleOrMinutes != 0 && angleOrMinutes != 1) {
            throw new IllegalArgumentException("Must be 0 or 1");
        }
        return angleOrMinutes == 0 ? angleDefaults.get(salahName) : minuteDefaults.get(salahName);
    }

    private void setDefaults() {
        // set the default values.
        maghribAngleRadio.setChecked(false);
        // Exactly one radio in each pair ends up checked: Maghrib starts on minutes and Isha on
        // angle.
        maghribMinutesRadio.setChecked(true);
        ishaAngleRadio.setChecked(true);
        ishaMinutesRadio.setChecked(false);
        fajrAngleEdit.setText("18");
        dhuhrMinutesEdit.setText("0");
        maghribAngleEdit.setText("4.5");
        maghribMinutesEdit.setText("0");
        ishaAngleEdit.setText("17");
        ishaMinutesEdit.setText("90");
    }

    private void loadUserSettings() {
        // set the user's settings
        fajrAngleEdit.setText("" + PrefHelper.getCustomFajrAngle(this));
        // Concatenating a float with a string gives text such as "18.0", which MinutesTextWatcher
        // accepts as a number.
        dhuhrMinutesEdit.setText("" + PrefHelper.getCustomDhuhrMinutes(this));
        maghribAngleEdit.setText("" + PrefHelper.getCustomMaghribAngle(this));
        maghribMinutesEdit.setText("" + PrefHelper.getCustomMaghribMinutes(this));
        ishaAngleEdit.setText("" + PrefHelper.getCustomIshaAngle(this));
        ishaMinutesEdit.setText("" + PrefHelper.getCustomIshaMinutes(this));
        // A stored type of 0 means angle. Only the angle radio is set; its listener sets the
        // minutes radio to the opposite state and enables the matching field.
        maghribAngleRadio.setChecked(PrefHelper.getCustomMaghribType(this) == 0f);
        ishaAngleRadio.setChecked(PrefHelper.getCustomIshaType(this) == 0f);
    }

    private void savePrefs() {
        // Switches the stored method to Custom before the custom values themselves are written.
        PrefHelper.setCalcMethod(this, PrayTime.CalcMethod.Custom.name());
        // Values are read through getTempValue, so a field that does not parse is saved as its
        // default.
        float fajrAngle = getTempValue(PrayTime.SalahName.Fajr);
        float dhuhrMinutes = getTempValue(PrayTime.SalahName.Dhuhr);
        int maghribType = getTempType(PrayTime.SalahName.Maghrib);
        float maghribVal = getTempValue(PrayTime.SalahName.Maghrib);
        int ishaType = getTempType(PrayTime.SalahName.Isha);
        float ishaVal = getTempValue(PrayTime.SalahName.Isha);

        // set the values.
        PrefHelper.setCustomFajrAngle(this, fajrAngle);
        PrefHelper.setCustomDhuhrMinutes(this, dhuhrMinutes);
        PrefHelper.setCustomMaghribType(this, maghribType);
        // Only the value for the chosen type is stored; the other Maghrib value keeps whatever was
        // saved before.
        if (maghribType == 0) {
            PrefHelper.setCustomMaghribAngle(this, maghribVal);
        } else {
            PrefHelper.setCustomMaghribMinutes(this, maghribVal);
        }

        PrefHelper.setCustomIshaType(this, ishaType);
        if (ishaType == 0) {
            PrefHelper.setCustomIshaAngle(this, ishaVal);
        } else {
            PrefHelper.setCustomIshaMinutes(this, ishaVal);
        }
    }


    /*
     Temporarily adjust a pt to let the user hypothesize the times with the values they selected before
     hitting save.
     */
    private void tempAdjustTimes(PrayTime pt) {
        float fajrAngle = getTempValue(PrayTime.SalahName.Fajr);
        pt.setFajrAngle(fajrAngle);
        float dhuhrMinutes = getTempValue(PrayTime.SalahName.Dhuhr);
        // Dhuhr minutes are truncated to a whole number, so 2.7 becomes 2.
        pt.setDhuhrMinutes((int)dhuhrMinutes);
        float maghribVal = getTempValue(PrayTime.SalahName.Maghrib);
        // Type 0 sends the value to the angle setter and any other type to the minutes setter,
        // matching what savePrefs stores.
        if (getTempType(PrayTime.SalahName.Maghrib) == 0) {
            pt.setMaghribAngle(maghribVal);
        } else {
            pt.setMaghribMinutes(maghribVal);
        }
        float ishaVal = getTempValue(PrayTime.SalahName.Isha);
        if (getTempType(PrayTime.SalahName.Isha) == 0) {
            pt.setIshaAngle(ishaVal);
        } else {
            pt.setIshaMinutes(ishaVal);
        }
    }

    private float getTempValue(PrayTime.SalahName salah) {
        float val;
        EditText editText = null;

        // Maghrib and Isha read whichever field their angle radio selects; only these four salahs
        // have a case.
        switch (salah) {
            case Fajr:
                editText = fajrAngleEdit;
                break;
            case Dhuhr:
                editText = dhuhrMinutesEdit;
                break;
            case Maghrib:
                editText = maghribAngleRadio.isChecked() ? maghribAngleEdit : maghribMinutesEdit;
                break;
            case Isha:
                editText = ishaAngleRadio.isChecked() ? ishaAngleEdit : ishaMinutesEdit;
                break;
        }

        try {
            val = Float.parseFloat(editText.getText().toString());
        } catch (NumberFormatException nfe) {
            // Empty or non-numeric text falls back to the default for the current type. For
            // example, Isha with the minutes radio checked and a blank field gives 90.
            val = getDefault(salah, getTempType(salah));
        }

        return val;
    }

    private int getTempType(PrayTime.SalahName salah) {
        boolean val;

        switch (salah) {
            case Fajr:
                val = true;
                break;
            case Dhuhr:
                val = false;
                break;
            case Maghrib:
                val = maghribAngleRadio.isChecked();
                break;
            case Isha:
                val = ishaAngleRadio.isChecked();
                break;
            default:
                val = false;
                break;
        }

        // Returns 0 for angle and 1 for minutes, the codes that getDefault and savePrefs use; Fajr
        // is always angle and Dhuhr is always minutes.
        return val ? 0 : 1;
    }

    /*
    possibly adjust the quick salahs. only refresh if they're actually different.
     */
    private void adjustQuickSalahs() {
        // calculate the prayer times based on the user's saved settings.
        PrayTime pt = PrayTimeHelper.getCalculatedTimings(this, System.currentTimeMillis());
        //manually trigger the calculation to help user experiment
        tempAdjustTimes(pt);

        // Times are computed for the current date on a PrayTime that already carries the on-screen
        // values.
        Map<PrayTime.SalahName, String> newTimesMap = pt.getTimes(new DateTime());

        // One animation instance is shared by every label that changes in this pass.
        Animation ani = AnimationUtils.makeInAnimation(this, true);

        // populate salah list.
        for (int i = 0; i < quickSalahViews.length; i++) {
            TextView tv = (TextView) findViewById(quickSalahViews[i]);
            PrayTime.SalahName salah = quickSalahs[i];
            String time = newTimesMap.get(salah);
            tv.setText(time);
            String oldTime = timesMap.get(salah);
            // Only labels whose text differs from the previous pass animate; while timesMap is
            // empty, oldTime is null and every label animates.
            if (!time.equals(oldTime)) {
                tv.startAnimation(ani);
            }
        }

        // Kept so the next call can compare against it.
        timesMap = newTimesMap;
    }

    // causes one radio button to have the on/off state of the other, with each one switching
    // the EditTexts between enabled/disabled.
    class SwitchableRadioListener implements CompoundButton.OnCheckedChangeListener {
        /**
         * The partner radio, which is set to the opposite of this one on every change.
         */
        RadioButton otherRadio;

        public SwitchableRadioListener(RadioButton otherRadio) {
            this.otherRadio = otherRadio;
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            otherRadio.setChecked(!isChecked);
            // EditTexts that share a parent with the partner are disabled when this radio becomes
            // checked and enabled when it clears; the block below does the reverse for this
            // radio's own siblings.
            ViewParent otherParent = otherRadio.getParent();

            if (otherParent instanceof ViewGroup) {
                ViewGroup otherGroup = (ViewGroup)otherParent;
                for (int i = 0; i < otherGroup.getChildCount(); i++) {
                    View child = otherGroup.getChildAt(i);
                    if (child instanceof EditText) {
                        ((EditText) child).setEnabled(!isChecked);
                    }
                }
            }
            ViewParent myParent = compoundButton.getParent();
            if (myParent instanceof ViewGroup) {
                ViewGroup myGroup = (ViewGroup)myParent;
                for (int i = 0; i < myGroup.getChildCount(); i++) {
                    View child = myGroup.getChildAt(i);
                    if (child instanceof EditText) {
                        ((EditText) child).setEnabled(isChecked);
                    }
                }
            }
            // Runs on each toggle. Because the partner's listener fires too, one tap can refresh
            // the preview twice.
            adjustQuickSalahs();
        }
    }


    // this text watcher makes sure that when the user updates the value for a field, we recalculate.
    // also, it validates that the value is a float.  otherwise, resets to default value.
    class MinutesTextWatcher implements TextWatcher {
        /**
         * The watched field, compared against the three angle fields to choose the default type.
         */
        EditText editText;
        PrayTime.SalahName salahName;
        public MinutesTextWatcher(EditText editText, PrayTime.SalahName salahName) {
            this.editText = editText;
            this.salahName = salahName;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // no op
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // no op
        }

        @Override
        public void afterTextChanged(Editable editable) {
            String val = editable.toString();
            try {
                // Parsing here only validates the text; the value is read again later through
                // getTempValue.
                Float.parseFloat(val);
                adjustQuickSalahs();
            } catch (NumberFormatException nfe) {
                // Uses the type of this field, so a Maghrib angle field is reset to the Maghrib
                // angle default.
                boolean angleField = editText == fajrAngleEdit || editText == maghribAngleEdit || editText == ishaAngleEdit;
                // Writing the default replaces the text and fires this watcher again with text
                // such as "18.0", which parses and refreshes the preview, so a cleared field
                // refills at once.
                editText.setText("" + getDefault(salahName, angleField ? 0 : 1));
            }
        }
    }
}
