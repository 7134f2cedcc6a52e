/*
 * Checks which ScrollState ObservableRecyclerView reports to its callbacks when a touch ends. The
 * list gets 50 rows of 100 px and is measured and laid out by hand at 400 by 400 because it is in
 * no window, so it can scroll up to 4600 px. Each gesture is a down, a programmatic scrollBy, then
 * an up, all at the same point, so the direction can only come from the scroll. Scrolling 300 px
 * gives UP, scrolling back 100 gives DOWN, and a touch without scroll gives STOP, collected in
 * order by onUpOrCancelMotionEvent.
 */
package com.appyet.view.observablescrollview;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ObservableRecyclerViewTest {
    private final List<ScrollState> states = new ArrayList<>();
    private int lastScrollY;

    @Test
    public void tellsTheDirectionOfEachTouch() {
        ObservableRecyclerView list = new ObservableRecyclerView(RuntimeEnvironment.getApplication(), null);
        list.setLayoutManager(new LinearLayoutManager(list.getContext()));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View row = new View(parent.getContext());
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
                return new RecyclerView.ViewHolder(row) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 50;
            }
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 400);
        list.setScrollViewCallbacks(new ObservableScrollViewCallbacks() {
            @Override
            public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
                // Keeps the latest reported position, which after the first gesture must equal the
                // 300 px scrolled.
                lastScrollY = scrollY;
            }

            @Override
            public void onDownMotionEvent() {
            }

            @Override
            public void onUpOrCancelMotionEvent(ScrollState scrollState) {
                states.add(scrollState);
            }
        });

        touch(list, MotionEvent.ACTION_DOWN);
        list.scrollBy(0, 300);
        touch(list, MotionEvent.ACTION_UP);
        assertEquals(300, lastScrollY);
        touch(list, MotionEvent.ACTION_DOWN);
        list.scrollBy(0, -100);
        touch(list, MotionEvent.ACTION_UP);
        touch(list, MotionEvent.ACTION_DOWN);
        touch(list, MotionEvent.ACTION_UP);

        assertEquals(List.of(ScrollState.UP, ScrollState.DOWN, ScrollState.STOP), states);
    }

    /**
     * Sends one event at (10, 10) with equal down and event times, and recycles it after dispatch
     * because obtain takes events from a shared pool.
     */
    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 10, 10, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
