package com.appyet.context;

import android.app.Application;
import android.content.Intent;

import com.appyet.manager.Settings;
import com.appyet.manager.ThemeManager;

/** The Application: creates the managers that the screens reach through it. */
public class ApplicationContext extends Application {
    public Settings settings;
    public ThemeManager themeManager;

    @Override
    public void onCreate() {
        super.onCreate();
        settings = new Settings(this);
        themeManager = new ThemeManager(settings);
    }

    /** Screens start activities on the Application context: give them a task. */
    @Override
    public void startActivity(Intent intent) {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) == 0) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        super.startActivity(intent);
    }
}
