/*
 * Gives a button a solid background colour with a darker pressed state, built as a two-entry state
 * list each time setButtonColor is called.
 */
package com.appyet.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/** A flat button filled with one colour, a darker shade while pressed. */
public class FButton extends AppCompatButton {
    public FButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setButtonColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Index 2 is the HSV value, so scaling it darkens the colour: a value of 1.0 becomes 0.8.
        // Hue and saturation are kept, and the original alpha is passed back in.
        hsv[2] *= 0.8f;
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.HSVToColor(Color.alpha(color), hsv)));
        // The empty state set matches any state, so it must come after the pressed entry, because
        // a state list uses its first matching entry.
        background.addState(new int[0], new ColorDrawable(color));
        setBackground(background);
    }
}
