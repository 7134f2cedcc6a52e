package app.util;

import android.util.Log;

/** Writes caught errors and debug notes to the system log. */
public class ErrorLogger {
    private static final String TAG = "ErrorLogger";

    public static void log(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable), throwable);
    }

    public static void debug(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
