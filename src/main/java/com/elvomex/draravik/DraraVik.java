/*
 * Stores and reads small pieces of app state in the default shared preferences: the last installed
 * version code, a last update message, a launch counter, and the time, opportunity count and fixed
 * delay used to pace interstitial ads. Every getter and setter opens the default preferences
 * itself, and setters commit synchronously, so no instance state is kept and the methods can be
 * called in any order. It also reports the package's own version code and name, whether Google
 * Play services is available, and whether a named system shared library is present. It also builds
 * a share message whose store name and link depend on the installer package.
 */
package com.elvomex.draravik;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.Random;

/**
 * Has only static members and no instance state.
 */
public class DraraVik {
	
	private static final String TAG = "DraraVikClass";
	/**
	 * These keys tie each getter to its setter; renaming one leaves values already saved under the
	 * old key unread.
	 */
	private static final String PKEY_UPDATE_MESSAGE = "appUpdateMessage";
	private static final String PKEY_VERSION_CODE = "appVersionCode";
	private static final String PKEY_RUN_COUNT = "appRunCount";
	private static final String PKEY_INTERSTITIAL_AD_DISPLAY_TIME = "interstitialAdDisplayTime";
	private static final String PKEY_INTERSTITIAL_AD_DISPLAY_OPP_COUNT = "interstitialAdOppCount";
	private static final String PKEY_INTERSTITIAL_AD_DELAY = "interstitialAdDelay";
	
	public static final boolean userHasGoogleMapsLib(Context context) {
	    // True only when the availability check returns SUCCESS; any other result, such as a
	    // missing or outdated service, gives false.
	    return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;

	}
	
	private static boolean hasSystemSharedLibraryInstalled(Context context, String libraryName)  {
		// Null or empty names, and a null library list, both give false; otherwise the name must
		// equal a listed library exactly.
		if (TextUtils.isEmpty(libraryName)){
			return false;
		}
		PackageManager pm = context.getPackageManager();
		String[] installedLibraries = pm.getSystemSharedLibraryNames();
		if (installedLibraries == null) {
			return false;
		}
		for (String lib : installedLibraries) {
			if (libraryName.equals(lib)) {
				return true;
			}
		}
		return false;
	}


	public static final int getVersionCode(Context context) {
		int versionCode = 0;
		
		try {
			PackageInfo pInfo;				
			// Looks up this app's own package; if that throws NameNotFoundException the trace is
			// printed and 0 is returned.
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionCode = pInfo.versionCode;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return versionCode;
	}
	
	public static final String getVersionName(Context context) {
		String versionName = null;
		
		try {
			PackageInfo pInfo;				
			// Same lookup as getVersionCode; null is returned when the lookup fails.
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return versionName;
	}
	
	public static final int getLastInstalledVersionCode(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		
		int currentVersionCode = getVersionCode(context);
		
		// With nothing stored yet, the current version code is the default, so on a fresh install
		// this equals getVersionCode until setLastInstalledVersionCode stores something else.
		return settings.getInt(PKEY_VERSION_CODE, currentVersionCode);
	}
	
	public static final void setLastInstalledVersionCode(Context context, int versionCode) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

		// commit writes synchronously, so a read right after this returns the new code.
		settings.edit().putInt(PKEY_VERSION_CODE, versionCode).commit();
	}
		
	public static final void setLastAppUpdateMessage(Context context, String message) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		settings.edit().putString(PKEY_UPDATE_MESSAGE, message).commit();
	}
	
	public static final String getLastAppUpdateMessage(Context context){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// Null until setLastAppUpdateMessage has stored a message.
		return settings.getString(PKEY_UPDATE_MESSAGE, null);
	}

	public static int getRunCount(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		
		int currentRunCount = sp.getInt(PKEY_RUN_COUNT, 0);
		
		Log.i(TAG, "User has run app " + currentRunCount + " times.");
		
		return currentRunCount;
	}
	
	public static int increaseRunCount(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = sp.edit();
		
		// A missing count starts at 0, so the first call stores and returns 1.
		int currentRunCount = sp.getInt(PKEY_RUN_COUNT, 0);
		currentRunCount++;
		edit.putInt(PKEY_RUN_COUNT, currentRunCount);
		
		edit.commit();
		Log.i(TAG, "User has now run app " + currentRunCount + " times.");
		return currentRunCount;
	}
	
	/**
	 * Returns the stored time at which the last interstitial ad was shown, or 0 if none has
	 * been recorded yet.
	 */
	public static long getInterstitialDisplayTime(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		
		long currentTime = sp.getLong(PKEY_INTERSTITIAL_AD_DISPLAY_TIME, 0L);
		Log.i(TAG, "User last saw an interstitial at: " + currentTime);
		
		return currentTime;
	}
	
	public static void setInterstitialDisplayTime(Context context, long showTime) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = sp.edit();
	
		// Overwrites any earlier time as given; nothing here compares it with the stored one.
		edit.putLong(PKEY_INTERSTITIAL_AD_DISPLAY_TIME, showTime);
		
		edit.commit();
	}
	
	public static int getInterstitialDisplayOppCount(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		
		int currentCount = sp.getInt(PKEY_INTERSTITIAL_AD_DISPLAY_OPP_COUNT, 0);
		Log.i(TAG, "User has seen an interstitial " + currentCount + " times.");
		
		return currentCount;
	}
	
	public static int increaseInterstitialDisplayOppCount(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = sp.edit();
		
		// Same pattern as increaseRunCount: a missing count starts at 0, so the first call returns
		// 1, and the new value is committed before it is returned.
		int currentCount = sp.getInt(PKEY_INTERSTITIAL_AD_DISPLAY_OPP_COUNT, 0);
		currentCount++;
		edit.putInt(PKEY_INTERSTITIAL_AD_DISPLAY_OPP_COUNT, currentCount);
		
		edit.commit();
		
		return currentCount;
	}
	
	/**
	 * Gets a pseudo-random delay (in milliseconds) to appear before showing an interstitial.  The 
	 * delay is generated only on the first call and stored, so a user experiences 
	 * the same interstitial delay for the duration of his/her interactions with this app
	 * (resulting in a more consistent user experience).
	 */
	public static long getInterstitialDelayTime(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = sp.edit();
		
		// Long.MIN_VALUE marks a delay that was never stored; a generated delay is always
		// positive, so it cannot match this marker.
		if(sp.getLong(PKEY_INTERSTITIAL_AD_DELAY, Long.MIN_VALUE) == Long.MIN_VALUE) {
			Random r = new Random();
			// nextInt(3) gives 0, 1 or 2, so the delay is 3, 4 or 5 minutes; for example 1 gives
			// (3 + 1) * 60 * 1000 = 240000 ms.
			long randomDelay = (3 + r.nextInt(3)) * 60L * 1000L;
			
			edit.putLong(PKEY_INTERSTITIAL_AD_DELAY, randomDelay);
			edit.commit();
		}
		
		// Read back after the commit, so on the first call this returns the value just generated
		// and on later calls the stored one.
		long adDelayTime = sp.getLong(PKEY_INTERSTITIAL_AD_DELAY, 1111L);
		Log.i(TAG, "User is set to see an interstitial ad every " + (adDelayTime / 1000.0) + "s.");

		return adDelayTime;
	}
	
	public static String getShareText(Context context) {
		String marketName = "Play Store";
		// This can be null, for example for an app installed without a store; null keeps the
		// default store name and link.
		String marketPkgStr = context.getPackageManager().getInstallerPackageName(context.getPackageName());
		
		String playStoreLink = "http://play.google.com/store/apps/details?id=" + context.getPackageName();
		String amazonAppLink = "amzn://apps/android?p=" + context.getPackageName();
		String iTunesLink = "https://itunes.apple.com/us/app/YOUR_APP_SLUG/idYOUR_APP_ID?mt=8&uo=4";
		
		
		String link = playStoreLink;
		// Only an exact match with this one installer package switches the name and link; every
		// other installer, and null, keeps the default.
		if(marketPkgStr != null && marketPkgStr.equals("com.amazon.venezia")) {
			marketName = "Amazon App Store";
			link = amazonAppLink;
		} 
		

		String text = "Check out Muslim Adhan & Prayer Times in the " + marketName + ". I love it, it's a really beautiful app.";
		text += "\n\n" + link;
		// The third link is appended whatever the installer is.
		text += "\n\n or on the Apple App Store for iPhones and iPads: \n\n" + iTunesLink;
		return text;
	}
}
