// Stand-in for WheelView (com.lantouzi.wheelview), which no registry serves: a horizontal ruler of
// items; dragging it moves the selection under its centre, and on release it settles on an item
// no lower than the minimum selectable index.
package com.lantouzi.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class WheelView extends View {

    public interface OnWheelItemSelectedListener {
        /** The item under the centre changed while the wheel moves. */
        void onWheelItemChanged(WheelView wheelView, int position);

        /** The wheel settled on the item. */
        void onWheelItemSelected(WheelView wheelView, int position);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float itemWidth;
    private List<String> items = new ArrayList<String>();
    private int minSelectableIndex;
    private int selectedPosition;
    /** Distance in pixels from the first item to the item under the centre. */
    private float scrollOffset;
    private float lastX;
    private int markColor = 0xFFEEEEEE;
    private int highlightColor = 0xFFF74C39;
    private final int disabledColor = 0xFFBDBDBD;
    private OnWheelItemSelectedListener listener;

    public WheelView(Context context, AttributeSet attrs) {
        // The attributes go only to View: colours, sizes and spacing are fixed here or set in
        // code, whereas the library's WheelView reads its own styleable attributes from the
        // layout.
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        itemWidth = 36 * density;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        paint.setStrokeWidth(density);
    }

    public void setItems(List<String> items) {
        this.items = items;
        moveTo(selectedPosition);
        settle();
    }

    public void setMinSelectableIndex(int minSelectableIndex) {
        this.minSelectableIndex = minSelectableIndex;
        if (selectedPosition < minSelectableIndex) {
            moveTo(minSelectableIndex);
            settle();
        }
    }

    public void setOnWheelItemSelectedListener(OnWheelItemSelectedListener listener) {
        this.listener = listener;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void selectIndex(int index) {
        moveTo(index);
        settle();
    }

    public void setMarkColor(int markColor) {
        this.markColor = markColor;
        invalidate();
    }

    public void setHighlightColor(int highlightColor) {
        this.highlightColor = highlightColor;
        invalidate();
    }

    public int getHighlightColor() {
        return highlightColor;
    }

    public int getDisabledColor() {
        return disabledColor;
    }

    /** Puts the item nearest to the position under the centre, reporting a change of item. */
    private void moveTo(float position) {
        int index = Math.round(position);
        index = Math.max(Math.min(index, items.size() - 1), Math.min(minSelectableIndex, items.size() - 1));
        index = Math.max(index, 0);
        if (index != selectedPosition) {
            selectedPosition = index;
            if (listener != null) {
                listener.onWheelItemChanged(this, index);
            }
        }
        invalidate();
    }

    /** Centres the selected item and reports it selected. */
    private void settle() {
        scrollOffset = selectedPosition * itemWidth;
        invalidate();
        if (listener != null && !items.isEmpty()) {
            listener.onWheelItemSelected(this, selectedPosition);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || items.isEmpty()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                lastX = event.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                scrollOffset = Math.max(0, Math.min(scrollOffset + lastX - event.getX(), (items.size() - 1) * itemWidth));
                lastX = event.getX();
                moveTo(scrollOffset / itemWidth);
                return true;
            // Release jumps the wheel straight onto the selected item, with no fling and no
            // animation; the library's WheelView flings with the release speed and scrolls
            // smoothly to the item.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                settle();
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (56 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centre = getWidth() / 2f;
        float markTop = getHeight() / 3f;
        for (int i = 0; i < items.size(); i++) {
            float x = centre + i * itemWidth - scrollOffset;
            if (x < -itemWidth || x > getWidth() + itemWidth) {
                continue;
            }
            boolean selected = i == selectedPosition;
            if (!isEnabled() || i < minSelectableIndex) {
                paint.setColor(disabledColor);
            } else {
                paint.setColor(selected ? highlightColor : markColor);
            }
            canvas.drawLine(x, selected ? 0 : markTop, x, getHeight() / 2f, paint);
            canvas.drawText(items.get(i), x, getHeight() - paint.descent(), paint);
        }
    }
}
