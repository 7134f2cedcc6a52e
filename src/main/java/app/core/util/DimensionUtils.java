/*
 * Converts dp to screen pixels.
 */
package app.core.util;

import android.content.Context;
import android.util.TypedValue;

public class DimensionUtils {
    /** Density-independent pixels to whole screen pixels. */
    public static int dpToPx(Context context, float dp) {
        // Rounded to the nearest pixel: at density 2.0, 1.3 dp becomes 2.6 and then 3 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }
}
