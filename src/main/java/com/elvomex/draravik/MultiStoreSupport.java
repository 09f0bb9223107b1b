package com.elvomex.draravik;

import android.content.Context;

/**
 * Tells which app store installed the app, so links go to that store.
 */
public class MultiStoreSupport {

	public enum Store { GOOGLE_PLAY, AMAZON }

	/** Amazon for the Amazon store's installer package, else the Play store. */
	public static Store getInstaller(Context context) {
		String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
		return "com.amazon.venezia".equals(installer) ? Store.AMAZON : Store.GOOGLE_PLAY;
	}
}
