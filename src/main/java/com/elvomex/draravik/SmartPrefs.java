package com.elvomex.draravik;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;

import java.util.Locale;

import com.elvomex.draravik.PrayTime.AdjustHighLats;
import com.elvomex.draravik.PrayTime.AsrJuristic;
import com.elvomex.draravik.PrayTime.CalcMethod;
import com.elvomex.draravik.PrayTime.TimeFormat;

/**
 * Sets various settings to smart defaults, based on the current country, etc.
 * 
 *
 */
public class SmartPrefs {
	
	/**
	 * @param context
	 * @param country - Use this country instead, if specified. Else, uses the Country Setting of the Phone.
	 */
	public static void setSmartDefaults(Context context, String country){
		
		// A null country falls back to the phone locale's country code, which may be an empty
		// string.
		Locale defaultLocale = Locale.getDefault();
		if (country == null)
			country = defaultLocale.getCountry();
		
		Log.i("PrefHelper", "Using country: " + country);

		
		// Each setter writes its own preference independently, so the order here does not matter.
		setSmartJuristic(context, country);
		setSmartTimeFormat(context, country);
		setSmartCalcMethod(context, country);
		setSmartHighLats(context, country);
		
		
	}

	
	static void setSmartHighLats(Context context, String country) {
		/* Set High Latitude Adjustment method; not country-specific, uses a neutral default */
		
		PrefHelper.setHighLatitude(context, AdjustHighLats.AngleBased.name());		
	}


	/**
	 * Codes are compared exactly and case-sensitively, so an unlisted or lowercase code falls
	 * through to MWL.
	 */
	static void setSmartCalcMethod(Context context, String country) {
		CalcMethod calcMethod;
		if (country.equals("US"))
			calcMethod = CalcMethod.ISNA;
		else if (country.equals("CA"))
			calcMethod = CalcMethod.ISNA;
		else if (country.equals("SA"))
			calcMethod = CalcMethod.Makkah;
		else if (country.equals("ID"))
			calcMethod = CalcMethod.Makkah;
		else if (country.equals("MS"))
			calcMethod = CalcMethod.Egypt;
		else if (country.equals("IN"))
			calcMethod = CalcMethod.MWL;
		else if (country.equals("GB"))
			calcMethod = CalcMethod.MWL;
		else if (country.equals("AE"))
			calcMethod = CalcMethod.Makkah;
		else if (country.equals("OM")) /* Oman */
			calcMethod = CalcMethod.Makkah;
		else if (country.equals("YE")) /* Yemen */
			calcMethod = CalcMethod.Makkah;
		else if (country.equals("PK"))
			calcMethod = CalcMethod.Karachi;
		else if (country.equals("EG"))
			calcMethod = CalcMethod.Egypt;
		else if (country.equals("IQ"))
			calcMethod = CalcMethod.Makkah;
		else if (country.equals("QA"))
			calcMethod = CalcMethod.Makkah;
		else if (country.equals("LB"))
			calcMethod = CalcMethod.Makkah;
		else
			calcMethod = CalcMethod.MWL;
		
		
		/* Set default calculation method */
		PrefHelper.setCalcMethod(context, calcMethod.name());		
	}


	/**
	 * The country is ignored here; only the device's 24-hour setting decides the format.
	 */
	static void setSmartTimeFormat(Context context, String country) {
		TimeFormat timeForm;
				
		/* Set default time format */		
		if (DateFormat.is24HourFormat(context))
			timeForm = TimeFormat.Time24;		
		else
			timeForm = TimeFormat.Time12;
		
		PrefHelper.setSalahTimeFormat(context, timeForm.name());
	}
	

	/**
	 * 
	 * Sets the smart Juristic setting
	 * 
	 * @param context
	 * @param country
	 */
	public static void setSmartJuristic(Context context, String country) {
		// Only IN, PK and GB get Hanafi; every other code, including an empty one, gets Shafii.
		AsrJuristic juristic;
		if (country.equals("IN"))
			juristic = AsrJuristic.Hanafi;
		else if (country.equals("PK"))
			juristic = AsrJuristic.Hanafi;
		else if (country.equals("GB"))
			juristic = AsrJuristic.Hanafi;
		else
			juristic = AsrJuristic.Shafii;
		
		/* Set default Asr juristic method */
		PrefHelper.setAsrJuristic(context, juristic.name());
				
	}


	
}
