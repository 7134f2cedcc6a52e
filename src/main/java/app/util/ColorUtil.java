/*
 * Picks readable text colours for a background by its luma.
 */
package app.util;

import android.graphics.Color;

public class ColorUtil {
    private static final int DARK_TEXT = 0xFF212121;

    public enum ThemeMode { Light, Dark }

    /** White on a dark colour, dark grey on a light one. */
    public static int getContrastColor(int color) {
        // Red 0xFFFF0000 gives 0.299, below 0.5, so white; yellow gives 0.886, so dark grey.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color)
                + 0.114 * Color.blue(color)) / 255;
        return luminance < 0.5 ? Color.WHITE : DARK_TEXT;
    }

    public static int getContrastColor(String hex) {
        return getContrastColor(parseColor(hex));
    }

    public static int parseColor(String hex) {
        return Color.parseColor(hex);
    }
}
