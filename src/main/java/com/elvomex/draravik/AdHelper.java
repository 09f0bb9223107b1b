package com.elvomex.draravik;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.InterstitialAd;

import org.joda.time.DateTime;

/**
 * Decides when a screen shows an interstitial ad. A screen registers the event it will report on
 * load, and leaving it is an opportunity: the ad shows to users whose preferred ad type is
 * interstitial, once their interstitial delay has passed since the last ad (or since their first
 * opportunity), and never on a day the user's mosque has turned ads off.
 */
public class AdHelper {
	private static final String TAG = "AdHelper";
	private static final String AD_UNIT_ID = "YOUR_AD_UNIT_ID";

	public enum AdTriggerEvent {
		HOME_EXIT, QIBLAH_EXIT, ADHAN_PLAY_EXIT, SPEAK_SALAH_EXIT, MASJID_MAP_EXIT
	}

	private final Activity activity;
	private AdTriggerEvent triggerEvent;

	public AdHelper(Activity activity) {
		this.activity = activity;
	}

	public void onActivityLoad(AdTriggerEvent event) {
		triggerEvent = event;
	}

	public void onActivityExit() {
		if (triggerEvent == null || !"interstitial".equals(PrefHelper.getPreferredAdType(activity))
				|| new DateTime().toString("yyyy-MM-dd").equals(PrefHelper.getMasjidDisabledAdsDate(activity))) {
			return;
		}
		int opportunity = DraraVik.increaseInterstitialDisplayOppCount(activity);
		long now = System.currentTimeMillis();
		long lastShown = DraraVik.getInterstitialDisplayTime(activity);
		if (lastShown == 0) {
			// The first opportunity starts the delay, so a new user sees no ad at once.
			DraraVik.setInterstitialDisplayTime(activity, now);
		} else if (now - lastShown >= DraraVik.getInterstitialDelayTime(activity)) {
			Log.i(TAG, "Showing an interstitial on " + triggerEvent + ", opportunity " + opportunity);
			InterstitialAd ad = new InterstitialAd(activity);
			ad.setAdUnitId(AD_UNIT_ID);
			ad.show();
			DraraVik.setInterstitialDisplayTime(activity, now);
		}
	}
}
