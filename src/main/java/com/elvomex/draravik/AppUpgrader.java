package com.elvomex.draravik;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Every few launches, invites the user to the upgraded app in the store that installed this one.
 */
public class AppUpgrader {
	/** The prompt shows on every launch that is a multiple of this count. */
	static final int LAUNCHES_BETWEEN_PROMPTS = 15;

	public static void onAppLaunched(final Context context, int runCount) {
		if (runCount == 0 || runCount % LAUNCHES_BETWEEN_PROMPTS != 0) {
			return;
		}
		new AlertDialog.Builder(context)
				.setTitle(R.string.upgrade_title)
				.setMessage(R.string.upgrade_message)
				.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Uri store = MultiStoreSupport.getInstaller(context) == MultiStoreSupport.Store.AMAZON
								? Uri.parse("amzn://apps/android?p=com.elvomex.draravik&showAll=1")
								: Uri.parse("market://details?id=com.elvomex.masjidnowpro");
						context.startActivity(new Intent(Intent.ACTION_VIEW, store));
					}
				})
				.setNegativeButton(R.string.later, null)
				.show();
	}
}
