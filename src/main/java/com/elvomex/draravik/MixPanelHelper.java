/*
 * Each setter wraps one name and value in a JSON object and registers it with the Mixpanel client
 * as a super property, so later events carry the user's current setting.
 */
package com.elvomex.draravik;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the user's settings with Mixpanel as super properties, sent with every event.
 */
public class MixPanelHelper {

	public static void setAppPackage(MixpanelAPI mixpanel, String appPackage) {
		register(mixpanel, "App Package", appPackage);
	}

	public static void setAsrJuristic(MixpanelAPI mixpanel, String asrJuristic) {
		register(mixpanel, "Asr Juristic", asrJuristic);
	}

	public static void setCalcMethod(MixpanelAPI mixpanel, String calcMethod) {
		register(mixpanel, "Calculation Method", calcMethod);
	}

	public static void setHighLats(MixpanelAPI mixpanel, String highLats) {
		register(mixpanel, "High Latitude Adjustment", highLats);
	}

	public static void setTimeFormat(MixpanelAPI mixpanel, String timeFormat) {
		register(mixpanel, "Time Format", timeFormat);
	}

	public static void setLocale(MixpanelAPI mixpanel, String locale) {
		register(mixpanel, "Locale", locale);
	}

	public static void setMinuteAdjustment(MixpanelAPI mixpanel, String salahName, int minutes) {
		// The property name is built from the salah name, so "Fajr" gives "Fajr Minute
		// Adjustment", and the value stays a number.
		register(mixpanel, salahName + " Minute Adjustment", minutes);
	}

	private static void register(MixpanelAPI mixpanel, String name, Object value) {
		try {
			JSONObject properties = new JSONObject();
			properties.put(name, value);
			mixpanel.registerSuperProperties(properties);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
