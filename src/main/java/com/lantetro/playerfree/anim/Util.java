/*
 * Converts density-independent pixels to pixels with the display density, dropping any fraction;
 * at density 2.0, 8 dp gives 16.
 */
package com.lantetro.playerfree.anim;

import android.content.res.Resources;
import android.util.TypedValue;

public class Util
{
	/** Convert DP to PX */
	public static int dpToPx(Resources resources, int dp)
	{
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
	}
}
