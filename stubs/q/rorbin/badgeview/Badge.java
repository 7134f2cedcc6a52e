// Stand-in for Badge of QBadgeView (q.rorbin.badgeview), which no registry serves: the badge
// members that the home and explore adapters call.
package q.rorbin.badgeview;

import android.view.View;

public interface Badge {
    /** Shows the text in the badge; an empty text shows a dot, null hides the badge. */
    Badge setBadgeText(String text);

    Badge setBadgeTextColor(int color);

    Badge setBadgeBackgroundColor(int color);

    Badge setBadgeTextSize(float size, boolean isSpValue);

    Badge setBadgePadding(float padding, boolean isDpValue);

    /** Distance of the badge from the top right corner of the target. */
    Badge setGravityOffset(float offsetX, float offsetY, boolean isDpValue);

    Badge setShowShadow(boolean showShadow);

    /** Draws the badge over the target, a ViewGroup. */
    Badge bindTarget(View target);

    void hide(boolean animate);
}
