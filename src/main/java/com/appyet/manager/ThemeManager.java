package com.appyet.manager;

/** The theme: dark or light from the settings. */
public class ThemeManager {
    private final Settings settings;

    public ThemeManager(Settings settings) {
        this.settings = settings;
    }

    public boolean isDarkTheme() {
        return settings.isDarkTheme();
    }
}
