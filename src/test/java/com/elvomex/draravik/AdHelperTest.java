/*
 * Robolectric test of how AdHelper gates interstitials on activity exits. The first exit
 * opportunity starts the delay. Later exits show an ad only once the stored display time is older
 * than DraraVik's delay, and showing one restarts the delay. A masjid ads-free date of today or a
 * banner preference blocks the ad.
 */
package com.elvomex.draravik;

import static org.junit.Assert.*;

import android.app.Activity;

import com.google.android.gms.ads.InterstitialAd;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdHelperTest {

    @Test
    public void anInterstitialShowsOnlyAfterItsDelayAndNotOnAnAdsFreeDay() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PrefHelper.setPreferredAdType(activity, "interstitial");
        AdHelper adHelper = new AdHelper(activity);
        adHelper.onActivityLoad(AdHelper.AdTriggerEvent.QIBLAH_EXIT);
        // InterstitialAd.SHOWN is a static list, so every check compares against its size at this
        // point rather than against zero.
        int shown = InterstitialAd.SHOWN.size();

        adHelper.onActivityExit();
        assertEquals("the first opportunity starts the delay", shown, InterstitialAd.SHOWN.size());
        long delay = DraraVik.getInterstitialDelayTime(activity);
        // With delay D, the last display is set to D minus 60 s ago, so the delay has not yet run
        // out.
        DraraVik.setInterstitialDisplayTime(activity, System.currentTimeMillis() - delay + 60000);
        adHelper.onActivityExit();
        assertEquals(shown, InterstitialAd.SHOWN.size());

        // Now the last display was D plus 1 s ago, just past the delay.
        DraraVik.setInterstitialDisplayTime(activity, System.currentTimeMillis() - delay - 1000);
        adHelper.onActivityExit();
        assertEquals(shown + 1, InterstitialAd.SHOWN.size());
        adHelper.onActivityExit();
        assertEquals("the delay starts again", shown + 1, InterstitialAd.SHOWN.size());
        // Each of the four exits so far counts as an opportunity, whether or not it showed an ad.
        assertEquals(4, DraraVik.getInterstitialDisplayOppCount(activity));

        DraraVik.setInterstitialDisplayTime(activity, System.currentTimeMillis() - delay - 1000);
        // Today's date in yyyy-MM-dd form marks an ads-free day, so the ad stays hidden even
        // though the delay has passed.
        PrefHelper.setMasjidDisabledAdsDate(activity, new DateTime().toString("yyyy-MM-dd"));
        adHelper.onActivityExit();
        assertEquals(shown + 1, InterstitialAd.SHOWN.size());

        PrefHelper.setMasjidDisabledAdsDate(activity, null);
        PrefHelper.setPreferredAdType(activity, "banner");
        adHelper.onActivityExit();
        assertEquals(shown + 1, InterstitialAd.SHOWN.size());
    }
}
