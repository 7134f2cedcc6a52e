/*
 * Checks that MultiSwipeRefreshLayout's canChildScrollUp follows whichever swipeable child is
 * shown. A ScrollView with a 5000 px child and an empty View share one FrameLayout, and both ids
 * are passed to setSwipeableChildren. The answer must be false at the top, true after scrolling
 * 200 px, and false once the list is gone.
 */
package com.appyet.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MultiSwipeRefreshLayoutTest {
    @Test
    public void refreshesOnlyWhenTheShownChildIsAtItsTop() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MultiSwipeRefreshLayout layout = new MultiSwipeRefreshLayout(activity, null);
        FrameLayout frame = new FrameLayout(activity);
        ScrollView list = new ScrollView(activity);
        list.setId(View.generateViewId());
        View content = new View(activity);
        content.setMinimumHeight(5000);
        list.addView(content);
        View empty = new View(activity);
        empty.setId(View.generateViewId());
        frame.addView(list);
        frame.addView(empty);
        layout.addView(frame);
        activity.setContentView(layout);
        layout.setSwipeableChildren(list.getId(), empty.getId());
        // Runs pending layout so the ScrollView has a size and can scroll.
        ShadowLooper.idleMainLooper();

        assertFalse(layout.canChildScrollUp());
        list.scrollTo(0, 200);
        assertTrue(layout.canChildScrollUp());
        list.setVisibility(View.GONE);
        assertFalse(layout.canChildScrollUp());
    }
}
