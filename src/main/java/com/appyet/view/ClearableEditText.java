/*
 * Shows a clear icon in the left or right compound-drawable slot while the field holds text,
 * alongside any drawables the layout gave it. The constructor takes one snapshot of those
 * drawables. updateClearIcon rebuilds all four slots from that snapshot after every text change or
 * location change. onTouchEvent treats a finger lifted inside the icon's padding area as a clear,
 * and tells the optional Listener.
 */
package com.appyet.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

/** A text field with a clear icon at one side while it holds text; tapping the icon empties it. */
public class ClearableEditText extends AppCompatEditText {
    public enum Location { LEFT, RIGHT }

    public interface Listener {
        void didClearText();
    }

    /**
     * The compound drawables set at inflation, in left, top, right, bottom order. Each update
     * starts from a copy of this array, so the clear icon never stays behind in a slot once the
     * text is empty.
     */
    private final Drawable[] ownDrawables;
    private final Drawable clearIcon;
    private Location location = Location.RIGHT;
    private Listener listener;

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        ownDrawables = getCompoundDrawables();
        clearIcon = ContextCompat.getDrawable(context, android.R.drawable.ic_menu_close_clear_cancel);
        // Bounds must be set here because setCompoundDrawables draws each drawable with the bounds
        // it already has.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        updateClearIcon();
    }

    public void setClearIconLocation(Location location) {
        this.location = location;
        updateClearIcon();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Also called by the superclass constructor, before this view is set up.
        if (clearIcon != null) updateClearIcon();
    }

    private void updateClearIcon() {
        Drawable[] drawables = ownDrawables.clone();
        // Index 0 is the left slot and 2 the right. The icon takes the place of any drawable of
        // the field's own in that slot. With empty text the snapshot is restored unchanged.
        if (length() > 0) drawables[location == Location.LEFT ? 0 : 2] = clearIcon;
        setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && length() > 0) {
            // The total padding includes the drawable's width. For RIGHT on a field 300 px wide
            // with 60 px of total right padding, a lift at any x above 240 counts as a tap on the
            // icon.
            boolean onIcon = location == Location.LEFT
                    ? event.getX() < getTotalPaddingLeft()
                    : event.getX() > getWidth() - getTotalPaddingRight();
            if (onIcon) {
                setText("");
                if (listener != null) listener.didClearText();
                // Consuming the lift keeps the superclass from also handling it.
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
