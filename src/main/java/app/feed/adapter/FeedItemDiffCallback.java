/*
 * Lets DiffUtil match articles between two lists by article id and redraw those that changed. Null
 * rows for the header and ad slots have no id, so they are matched only with a null in the same
 * position.
 */
package app.feed.adapter;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;

import java.util.List;
import java.util.Objects;

/** Compares two article lists for FeedItemAdapter.replaceItems; null rows (header, ad slots) match by position. */
public class FeedItemDiffCallback extends ListPairDiffCallback<FeedItem> {
    private final ApplicationContext context;

    public FeedItemDiffCallback(ApplicationContext context, List<FeedItem> newList, List<FeedItem> oldList) {
        super(newList, oldList);
        this.context = context;
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        FeedItem oldItem = oldList.get(oldItemPosition);
        FeedItem newItem = newList.get(newItemPosition);
        if (oldItem == null || newItem == null) {
            // A null and an article never match; two nulls match only at the same index, so a
            // moved ad slot counts as removed and inserted.
            return oldItem == newItem && oldItemPosition == newItemPosition;
        }
        return Objects.equals(oldItem.getFeedItemId(), newItem.getFeedItemId());
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        FeedItem oldItem = oldList.get(oldItemPosition);
        FeedItem newItem = newList.get(newItemPosition);
        if (oldItem == null || newItem == null) {
            return oldItem == newItem;
        }
        // Contents are equal only if the article's own compare accepts the old one and the titles
        // are equal.
        return newItem.compare(oldItem, context) && Objects.equals(newItem.getTitle(), oldItem.getTitle());
    }
}
