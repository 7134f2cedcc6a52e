/*
 * Holds the seven colour strings that ThemeManager passes to Color.parseColor, each parsed again
 * whenever it is read.
 */
package com.appyet.metadata;

/** The app's colours, as "#rrggbb" strings. */
public class MetadataTheme {
    public String ActionBarBgColor;
    public String AccentColor;
    public String PrimaryColor;
    public String SecondaryColor;
    public String ProgressColor;
    public String BadgeBackgroundColor;
    public String BadgeTextColor;
}
