package app.common;

import android.content.Context;

public class MediaTitleFormatter {
    /** A module name as shown in titles and tiles: trimmed, never null. */
    public static String format(Context context, String name) {
        return name == null ? "" : name.trim();
    }
}
