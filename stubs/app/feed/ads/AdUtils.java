/*
 * Wraps a full-width slot in a root layout with ids.
 */
package app.feed.ads;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import ke.news.kenya.R;

/** Ads stand-in: an ad row is an empty, zero-height slot. */
public class AdUtils {
    public enum AdSize { LARGE_BANNER, RECTANGLE }

    public static LinearLayout createAdView(Context context) {
        LinearLayout root = new LinearLayout(context);
        root.setId(R.id.ad_root);
        RelativeLayout slot = new RelativeLayout(context);
        slot.setId(R.id.ad_view_layout);
        root.addView(slot, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return root;
    }
}
