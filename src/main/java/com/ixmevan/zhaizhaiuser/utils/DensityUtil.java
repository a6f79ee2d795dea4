/*
 * Converts a dp length to whole pixels by the screen density, rounding to the nearest pixel: 10 dp
 * at density 1.5 gives 15 px.
 */
package com.ixmevan.zhaizhaiuser.utils;

import android.content.Context;

public class DensityUtil {

	/** dp 转为像素 */
	public static int dip2px(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
