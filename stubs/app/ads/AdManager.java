package app.ads;

import android.widget.RelativeLayout;

import app.feed.ads.AdUtils;

/** Ads stand-in: the app shows no ads, so nothing is loaded into the slots. */
public class AdManager {
    public void preload() {
    }

    public void loadAd(RelativeLayout container, AdUtils.AdSize size) {
    }
}
