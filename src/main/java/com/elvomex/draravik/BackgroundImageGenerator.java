/*
 * Picks a background drawable at random from three and pairs it with a credit line, which is
 * always the app's name string.
 */
package com.elvomex.draravik;

import android.content.Context;

import java.util.Random;

/**
 * Picks one of the app's background images.
 */
public class BackgroundImageGenerator {

	public static class BackgroundImage {
		public int resourceId;
		public String credit;

		BackgroundImage(int resourceId, String credit) {
			this.resourceId = resourceId;
			this.credit = credit;
		}
	}

	private static final int[] BACKGROUNDS = {R.drawable.bg_dawn, R.drawable.bg_dusk, R.drawable.bg_night};
	private static final Random random = new Random();

	/**
	 * Each call draws an index in [0, 3) from one shared Random, so the same image can come up
	 * twice in a row.
	 */
	public static BackgroundImage getRandomBackground(Context context) {
		return new BackgroundImage(BACKGROUNDS[random.nextInt(BACKGROUNDS.length)],
				context.getString(R.string.app_name));
	}
}
