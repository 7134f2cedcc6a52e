package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

/**
 * The behaviour of MainActivity's app bar, drawn over the screens: they make room for it and hide
 * or show it themselves (MainActivity.hideToolbar/showToolbar), so their scrolling does not move it.
 */
public class AppBarBehavior extends AppBarLayout.Behavior {
    public AppBarBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout parent, AppBarLayout child, View directTargetChild, View target,
            int nestedScrollAxes, int type) {
        return false;
    }
}
