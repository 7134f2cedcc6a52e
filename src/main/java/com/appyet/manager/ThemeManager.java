package com.appyet.manager;

import android.graphics.Color;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import com.appyet.metadata.MetadataTheme;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.snackbar.Snackbar;

/** The theme: the metadata's colours, dark or light from the settings. */
public class ThemeManager {
    private final Settings settings;
    private final MetadataTheme theme;

    public ThemeManager(Settings settings, MetadataTheme theme) {
        this.settings = settings;
        this.theme = theme;
    }

    public boolean isDarkTheme() {
        return settings.isDarkTheme();
    }

    public MetadataTheme getTheme() {
        return theme;
    }

    public int getAccentColor() {
        return Color.parseColor(theme.AccentColor);
    }

    public int getPrimaryColor() {
        return Color.parseColor(theme.PrimaryColor);
    }

    public int getSecondaryColor() {
        return Color.parseColor(theme.SecondaryColor);
    }

    public int getProgressColor() {
        return Color.parseColor(theme.ProgressColor);
    }

    public int getBadgeBackgroundColor() {
        return Color.parseColor(theme.BadgeBackgroundColor);
    }

    public int getBadgeTextColor() {
        return Color.parseColor(theme.BadgeTextColor);
    }

    /** Colours an article row: read titles dimmed, text and card by the dark setting. */
    public void applyItemStyle(boolean isRead, TextView title, TextView pubDate, TextView snippet, TextView podcastText,
                               TextView subtitle, Object unused1, Object unused2, Object unused3,
                               MaterialCardView card, RelativeLayout frame, String layoutType) {
        boolean dark = isDarkTheme();
        if (title != null) {
            title.setTextColor(isRead ? (dark ? 0xFF8A8A8A : 0xFF9E9E9E) : (dark ? 0xFFEEEEEE : 0xFF212121));
        }
        for (TextView text : new TextView[]{pubDate, snippet, podcastText, subtitle}) {
            if (text != null) {
                text.setTextColor(dark ? 0xFFBDBDBD : 0xFF616161);
            }
        }
        if (card != null) {
            card.setCardBackgroundColor(dark ? 0xFF2C2C2C : Color.WHITE);
        } else if (frame != null) {
            frame.setBackgroundColor(dark ? 0xFF1E1E1E : Color.WHITE);
        }
    }

    /** A snackbar in the app bar's colour with the accent colour for its action. */
    public void styleSnackbar(Snackbar snackbar) {
        int background = Color.parseColor(theme.ActionBarBgColor);
        snackbar.getView().setBackgroundColor(background);
        snackbar.setTextColor(ColorUtils.calculateLuminance(background) < 0.5 ? Color.WHITE : 0xFF212121);
        snackbar.setActionTextColor(getAccentColor());
    }
}
