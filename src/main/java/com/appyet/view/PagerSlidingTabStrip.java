/*
 * Builds a horizontal row of text tabs from a ViewPager adapter's page titles, and paints an
 * underline, a sliding indicator and dividers over them. setViewPager registers a page listener.
 * That listener records the scroll position and offset for onDraw, centres the selected tab by
 * scrolling, and forwards every event to an optional outside listener. Setters for the painted
 * parts only invalidate, while setters for the text restyle the existing tab views. setViewPager
 * needs the pager to already have its adapter.
 */
package com.appyet.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.core.util.DimensionUtils;

/**
 * One tab per page title of a ViewPager, an indicator under the current tab that follows the
 * pager's scrolling, an underline along the strip and dividers between tabs.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {
    /**
     * The scroll view's single child. It holds one TextView per page in page order, so a child
     * index equals a page index.
     */
    private final LinearLayout tabs;
    private final Paint paint = new Paint();
    /**
     * Receives each pager event after the strip has handled it.
     */
    private ViewPager.OnPageChangeListener listener;
    /**
     * The page at the left of the visible area and the fraction from 0 to 1 scrolled toward the
     * next page, as ViewPager reports them. onDraw reads both.
     */
    private int currentPosition;
    private float currentOffset;

    private int indicatorColor = 0xFF666666;
    private int underlineColor = 0x1A000000;
    private int dividerColor = 0x1A000000;
    private int indicatorHeight;
    private int underlineHeight;
    private int dividerPadding;
    private int textColor = 0xFF666666;
    private float textSize;
    private boolean allCaps = true;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stretches the tab row to at least the strip's width when the tabs together are narrower.
        setFillViewport(true);
        // Without this a scroll view skips onDraw, and the underline, indicator and dividers would
        // not be painted.
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        tabs = new LinearLayout(context);
        addView(tabs, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        indicatorHeight = DimensionUtils.dpToPx(context, 8);
        underlineHeight = DimensionUtils.dpToPx(context, 2);
        dividerPadding = DimensionUtils.dpToPx(context, 12);
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
    }

    public void setViewPager(final ViewPager pager) {
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                currentPosition = position;
                currentOffset = positionOffset;
                invalidate();
                if (listener != null) listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                View tab = tabs.getChildAt(position);
                // Scrolls so that the tab is centred. For a 400 px strip and a 100 px tab whose
                // left edge is at 500, the target x is 500 - (400 - 100) / 2 = 350.
                if (tab != null) smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
                if (listener != null) listener.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (listener != null) listener.onPageScrollStateChanged(state);
            }
        });
        // Drops the tabs of an earlier call, so calling this again does not stack a second set.
        tabs.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        int padding = DimensionUtils.dpToPx(getContext(), 24);
        for (int i = 0; i < adapter.getCount(); i++) {
            // A copy of the index for the click lambda, which selects that page.
            final int page = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, 0, padding, 0);
            tab.setOnClickListener(v -> pager.setCurrentItem(page));
            tabs.addView(tab, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        }
        // Places the indicator on the pager's current page before any scroll event arrives.
        currentPosition = pager.getCurrentItem();
        // Applies the current text colour, size and caps to the tabs just built.
        styleTabs();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    public void setIndicatorColor(int color) {
        indicatorColor = color;
        invalidate();
    }

    public void setIndicatorHeight(int px) {
        indicatorHeight = px;
        invalidate();
    }

    public void setUnderlineColor(int color) {
        underlineColor = color;
        invalidate();
    }

    public void setUnderlineHeight(int px) {
        underlineHeight = px;
        invalidate();
    }

    public void setDividerColor(int color) {
        dividerColor = color;
        invalidate();
    }

    public void setDividerPadding(int px) {
        dividerPadding = px;
        invalidate();
    }

    public void setTextColor(int color) {
        textColor = color;
        styleTabs();
    }

    public void setTextSize(int px) {
        // The value is taken in pixels and applied in pixel units by styleTabs. The constructor's
        // default is 12 sp converted to pixels.
        textSize = px;
        styleTabs();
    }

    public void setAllCaps(boolean allCaps) {
        this.allCaps = allCaps;
        styleTabs();
    }

    private void styleTabs() {
        for (int i = 0; i < tabs.getChildCount(); i++) {
            TextView tab = (TextView) tabs.getChildAt(i);
            tab.setTextColor(textColor);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            tab.setAllCaps(allCaps);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = tabs.getChildCount();
        if (count == 0) return;
        int height = getHeight();

        paint.setColor(underlineColor);
        // Spans the whole tab row, which can be wider than the strip when the tabs scroll.
        canvas.drawRect(0, height - underlineHeight, tabs.getWidth(), height, paint);

        // The indicator slides from the current tab toward the next one as the pager scrolls.
        View tab = tabs.getChildAt(currentPosition);
        float left = tab.getLeft();
        float right = tab.getRight();
        // On the last page there is no next tab, so the indicator stays on the current one.
        if (currentOffset > 0f && currentPosition < count - 1) {
            View next = tabs.getChildAt(currentPosition + 1);
            // Linear blend: with the current tab's left edge at 0 and the next tab's at 120, an
            // offset of 0.25 puts the indicator's left edge at 30. The right edge moves the same
            // way, so the width also blends between the two tabs.
            left += currentOffset * (next.getLeft() - left);
            right += currentOffset * (next.getRight() - right);
        }
        paint.setColor(indicatorColor);
        canvas.drawRect(left, height - indicatorHeight, right, height, paint);

        paint.setColor(dividerColor);
        for (int i = 0; i < count - 1; i++) {
            // A divider at the right edge of every tab except the last, inset by dividerPadding at
            // top and bottom.
            float x = tabs.getChildAt(i).getRight();
            canvas.drawLine(x, dividerPadding, x, height - dividerPadding, paint);
        }
    }
}
