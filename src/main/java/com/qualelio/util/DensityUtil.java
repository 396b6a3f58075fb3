/*
 * Converts dp to screen pixels, rounded to nearest: 10 dp at density 1.5 gives 15.
 */
package com.qualelio.util;

import android.content.Context;

public class DensityUtil {

    public static int dp2px(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
