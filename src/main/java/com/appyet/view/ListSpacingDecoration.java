package com.appyet.view;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** spacingPx below every row, topPx above the first row and bottomPx more below the last. */
public class ListSpacingDecoration extends GridSpacingDecoration {
    public ListSpacingDecoration(int spacingPx, int topPx, int bottomPx) {
        super(spacingPx, topPx, bottomPx);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, spacingPx);
        addEdges(outRect, view, parent, state, topPx, bottomPx);
    }
}
