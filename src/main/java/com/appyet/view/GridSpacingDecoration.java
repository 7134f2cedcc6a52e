package com.appyet.view;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/** Half the spacing around every grid cell; topPx above the first row, bottomPx below the last. */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    final int spacingPx;
    final int topPx;
    final int bottomPx;

    public GridSpacingDecoration(int spacingPx, int topPx, int bottomPx) {
        this.spacingPx = spacingPx;
        this.topPx = topPx;
        this.bottomPx = bottomPx;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int half = spacingPx / 2;
        outRect.set(half, half, half, half);
        addEdges(outRect, view, parent, state, topPx, bottomPx);
    }

    /** Adds topPx above a cell of the first row of a grid and bottomPx below one of its last row. */
    static void addEdges(Rect outRect, View view, RecyclerView parent, RecyclerView.State state, int topPx, int bottomPx) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) return;
        GridLayoutManager layoutManager = (GridLayoutManager) parent.getLayoutManager();
        GridLayoutManager.SpanSizeLookup lookup = layoutManager.getSpanSizeLookup();
        int spans = layoutManager.getSpanCount();
        int row = lookup.getSpanGroupIndex(position, spans);
        if (row == 0) outRect.top += topPx;
        if (row == lookup.getSpanGroupIndex(state.getItemCount() - 1, spans)) outRect.bottom += bottomPx;
    }
}
