package app.core.helper;

import android.webkit.MimeTypeMap;

import java.util.Locale;

public class MimeTypeUtil {
    /** The MIME type of a file by its extension; null when it has none or the type is unknown. */
    public static String getMimeType(String path) {
        int dot = path.lastIndexOf('.');
        if (dot < 0 || dot < path.lastIndexOf('/')) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(dot + 1).toLowerCase(Locale.ROOT));
    }
}
