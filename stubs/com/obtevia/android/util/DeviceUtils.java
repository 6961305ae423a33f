/*
 * Stand-in for the maker's helper library com.obtevia.android (not served anywhere): converts
 * between density-independent pixels and pixels, written from its callers in this app.
 */
package com.obtevia.android.util;

import android.content.Context;

public class DeviceUtils {
	/** dp to px for the display of context. */
	public static int dpiToPx(int dp, Context context) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	/** px to dp for the display of context. */
	public static int pxTpDpi(int px, Context context) {
		return Math.round(px / context.getResources().getDisplayMetrics().density);
	}
}
