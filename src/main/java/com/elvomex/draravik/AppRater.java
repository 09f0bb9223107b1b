package com.elvomex.draravik;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

/**
 * Asks the user to rate the app every few launches, until the user rates it or declines.
 */
public class AppRater {
	private static final String PKEY_RATED_OR_DECLINED = "appRaterRatedOrDeclined";
	/** The prompt shows on every launch that is a multiple of this count. */
	static final int LAUNCHES_BETWEEN_PROMPTS = 8;

	/**
	 * Shows the prompt when the launch count calls for it; returns whether it did.
	 */
	public static boolean onAppLaunched(final Context context, int runCount) {
		if (runCount == 0 || runCount % LAUNCHES_BETWEEN_PROMPTS != 0 || hasRatedOrDoesntWantTo(context)) {
			return false;
		}
		new AlertDialog.Builder(context)
				.setTitle(R.string.rate_title)
				.setMessage(R.string.rate_message)
				.setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setRatedOrDeclined(context);
						context.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + context.getPackageName())));
					}
				})
				.setNeutralButton(R.string.later, null)
				.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setRatedOrDeclined(context);
					}
				})
				.show();
		return true;
	}

	public static boolean hasRatedOrDoesntWantTo(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PKEY_RATED_OR_DECLINED, false);
	}

	private static void setRatedOrDeclined(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean(PKEY_RATED_OR_DECLINED, true).commit();
	}
}
