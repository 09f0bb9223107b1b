/*
 * Checks that SmartPrefs.setSmartDefaults writes the method, juristic, high-latitude rule and time
 * format from a country code. With a null code it uses the default locale's country, and an
 * unknown code falls back to MWL.
 */
package com.elvomex.draravik;

import static org.junit.Assert.*;

import android.content.Context;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmartPrefsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void defaultsFollowTheCountryOrThePhoneLocale() {
        SmartPrefs.setSmartDefaults(context, "PK");
        assertEquals("Karachi", PrefHelper.getCalcMethod(context));
        assertEquals("Hanafi", PrefHelper.getAsrJuristic(context));
        assertEquals("AngleBased", PrefHelper.getHighLatitude(context));
        assertEquals("Time12", PrefHelper.getSalahTimeFormat(context));

        // The default locale is restored in finally so that later tests run under the original
        // locale even if an assert fails.
        Locale saved = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("ar", "EG"));
            SmartPrefs.setSmartDefaults(context, null);
            assertEquals("Egypt", PrefHelper.getCalcMethod(context));
            assertEquals("Shafii", PrefHelper.getAsrJuristic(context));
        } finally {
            Locale.setDefault(saved);
        }

        // ZZ has no country entry, so the method falls back to MWL.
        SmartPrefs.setSmartDefaults(context, "ZZ");
        assertEquals("MWL", PrefHelper.getCalcMethod(context));
    }
}
