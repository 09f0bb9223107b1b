/*
 * Builds the settings screen from the preferences resource, then adds a number field for each
 * salah except Sunset to the "minute_adjustments" group; each field reads and writes its value
 * through PrefHelper.
 */
package com.elvomex.draravik;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.text.InputType;
import android.widget.Toast;

import com.elvomex.draravik.PrayTime.SalahName;

/**
 * The calculation settings, each salah's minute adjustment, and the custom calculations and setup
 * wizard screens.
 */
public class DraraVikPreferencesActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		PreferenceGroup adjustments = (PreferenceGroup) findPreference("minute_adjustments");
		for (final SalahName salah : SalahName.values()) {
			// Sunset gets no adjustment field, so six of the seven SalahName values get one.
			if (salah == SalahName.Sunset) {
				continue;
			}
			// Stored by PrefHelper as an int, so the text is saved through it rather than by the
			// preference itself.
			EditTextPreference adjustment = new EditTextPreference(this);
			adjustment.setPersistent(false);
			adjustment.setTitle(PrayTimeHelper.getSalahNameFromResources(salah.name()));
			adjustment.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
			showMinutes(adjustment, PrefHelper.getSalahMinuteAdjustment(this, salah));
			adjustment.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					try {
						// A value like " -5 " is trimmed, parsed to -5 and saved; empty or
						// non-numeric text falls to the catch and shows a toast, and returning
						// false keeps the old value.
						int minutes = Integer.parseInt(((String) newValue).trim());
						PrefHelper.setSalahMinuteAdjustment(DraraVikPreferencesActivity.this, salah, minutes);
						showMinutes((EditTextPreference) preference, minutes);
						return true;
					} catch (NumberFormatException e) {
						Toast.makeText(DraraVikPreferencesActivity.this, R.string.must_be_integer, Toast.LENGTH_SHORT).show();
						return false;
					}
				}
			});
			adjustments.addPreference(adjustment);
		}
	}

	/**
	 * Sets both the editor's text and the summary, so the summary matches the saved minutes when
	 * the screen opens and after each accepted change.
	 */
	private void showMinutes(EditTextPreference preference, int minutes) {
		preference.setText(String.valueOf(minutes));
		preference.setSummary(getString(R.string.minutes_summary, minutes));
	}
}
