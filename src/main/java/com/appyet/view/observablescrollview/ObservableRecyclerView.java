/*
 * Reports scrolling to one ObservableScrollViewCallbacks. Each scroll report passes the vertical
 * offset and two flags. A down event marks the next scroll report as the first of the touch and
 * records the offset. Up or cancel compares the offset with that record to give the direction.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/** A RecyclerView that tells its callbacks how far it has scrolled and which way a touch moved it. */
public class ObservableRecyclerView extends RecyclerView {
    private ObservableScrollViewCallbacks callbacks;
    /**
     * The offset at the last down event, used as the baseline for the direction at up or cancel.
     */
    private int downScrollY;
    /**
     * Set on down and cleared after the next scroll report, so only one report per touch carries
     * true.
     */
    private boolean firstScroll;
    private boolean dragging;

    public ObservableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        if (callbacks != null) {
            // The offset comes from the layout manager, not from summing the dy values.
            callbacks.onScrollChanged(computeVerticalScrollOffset(), firstScroll, dragging);
            firstScroll = false;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (callbacks != null) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    firstScroll = dragging = true;
                    downScrollY = computeVerticalScrollOffset();
                    callbacks.onDownMotionEvent();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    dragging = false;
                    int scrollY = computeVerticalScrollOffset();
                    // Content that moved further down the list gives UP, for example an offset of
                    // 300 at down and 450 at up. Equal offsets give STOP.
                    callbacks.onUpOrCancelMotionEvent(scrollY > downScrollY ? ScrollState.UP
                            : scrollY < downScrollY ? ScrollState.DOWN : ScrollState.STOP);
                    break;
            }
        }
        // The callbacks run before the list sees the event, and every event is still passed on.
        return super.dispatchTouchEvent(ev);
    }
}
