package app.downloads;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/** Asks for the next page when the list is scrolled to within a few rows of its end. */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    private static final int THRESHOLD = 5;

    private final GridLayoutManager layoutManager;
    private int page;
    private int previousCount;

    public EndlessScrollListener(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public abstract void onLoadMore(int page);

    public void reset() {
        page = 0;
        previousCount = 0;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int count = layoutManager.getItemCount();
        // Once per growth of the list: a page that added nothing is not asked for again.
        if (count > previousCount && layoutManager.findLastVisibleItemPosition() + THRESHOLD >= count) {
            previousCount = count;
            onLoadMore(++page);
        }
    }
}
