package app.downloads;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/** Pages fade to half strength as they slide out. */
public class ViewPagerTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View page, float position) {
        page.setAlpha(1f - Math.min(1f, Math.abs(position)) / 2f);
    }
}
