/*
 * Colours the window's status and navigation bars to match the app's dark or light theme.
 */
package app.core.theme;

import android.app.Activity;
import android.view.Window;

import androidx.core.content.ContextCompat;

import com.appyet.context.ApplicationContext;

import ke.news.kenya.R;

public class ThemeHelper {
    /** Sets the status and navigation bar colours for the current dark or light theme. */
    public static void applyTheme(Activity activity) {
        // The application object must be the app's ApplicationContext, or this cast throws.
        ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
        Window window = activity.getWindow();
        window.setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
        // In the dark theme the navigation bar takes the dark bottom-sheet colour; otherwise it
        // matches the status bar.
        window.setNavigationBarColor(ContextCompat.getColor(activity, appContext.themeManager.isDarkTheme()
                ? R.color.bottomsheet_background_dark : R.color.colorPrimaryDark));
    }
}
