package com.telremex.betrandpetojagaperasaan;

import android.content.Context;

/**
 * Screen facts that ColumnGridLayoutManager sizes its grid by.
 */
public class DisplayUtils {

	/**
	 * A tablet is a screen whose smallest width is 600dp or more.
	 */
	public static boolean isTablet(Context context) {

		// smallestScreenWidthDp does not change with rotation, so the answer holds in both
		// orientations.
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	public static int getScreenWidth(Context context) {

		// In pixels, and for the current orientation.
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
