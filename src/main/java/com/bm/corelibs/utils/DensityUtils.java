/*
 * density is pixels per dp, so at 2.0, 10dp gives 20px; dip2px adds 0.5 before truncating: 10.4
 * becomes 10 and 10.6 becomes 11.
 */
package com.bm.corelibs.utils;

import android.content.Context;

/**
 * dp to pixels for the screen's density.
 */
public class DensityUtils {

	public static float dpToPx(Context context, float dp) {
		return dp * context.getResources().getDisplayMetrics().density;
	}

	public static int dip2px(Context context, float dp) {
		return (int) (dpToPx(context, dp) + 0.5f);
	}

	public static int dp2px(Context context, float dp) {
		return dip2px(context, dp);
	}
}
