/*
 * Converts dp to pixels, rounded: 3 dp at density 1.5 gives 5.
 */
package com.xd.xystudy.timer;

import android.content.Context;

public class DensityUtil {

    public static int dpToPx(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
