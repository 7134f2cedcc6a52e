package com.appyet.manager;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's settings, kept in the SharedPreferences "settings". */
public class Settings {
    private final SharedPreferences prefs;

    public Settings(Context context) {
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public boolean isDarkTheme() {
        return prefs.getBoolean("DarkTheme", false);
    }

    public void setDarkTheme(boolean dark) {
        prefs.edit().putBoolean("DarkTheme", dark).apply();
    }

    /** The feed host that relative feed links of the metadata resolve against. */
    public String getFeedHostUrl() {
        return prefs.getString("FeedHostUrl", "http://127.0.0.1:8080");
    }

    public void setFeedHostUrl(String url) {
        prefs.edit().putString("FeedHostUrl", url).apply();
    }
}
