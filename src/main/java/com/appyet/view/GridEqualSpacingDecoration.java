package com.appyet.view;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The same spacing between grid cells and at the outer edges, plus topPx above the first row and
 * bottomPx below the last; rows spanning the whole width get no side spacing.
 */
public class GridEqualSpacingDecoration extends GridSpacingDecoration {
    public GridEqualSpacingDecoration(int spacingPx, int topPx, int bottomPx) {
        super(spacingPx, topPx, bottomPx);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) view.getLayoutParams();
        int spans = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
        int spanIndex = params.getSpanIndex();
        int spanSize = params.getSpanSize();
        if (spanSize < spans) {
            outRect.left = spacingPx - spanIndex * spacingPx / spans;
            outRect.right = (spanIndex + spanSize) * spacingPx / spans;
        }
        outRect.bottom = spacingPx;
        addEdges(outRect, view, parent, state, spacingPx + topPx, bottomPx);
    }
}
