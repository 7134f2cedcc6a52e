/*
 * Holds the new and old lists for a DiffUtil comparison and answers both size queries from them,
 * leaving item and content comparisons to subclasses.
 */
package app.feed.adapter;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

/** The two lists that a DiffUtil callback of the adapters compares. */
public abstract class ListPairDiffCallback<T> extends DiffUtil.Callback {
    public List<T> newList;
    public List<T> oldList;

    /**
     * Takes the new list first, then the old.
     */
    public ListPairDiffCallback(List<T> newList, List<T> oldList) {
        this.newList = newList;
        this.oldList = oldList;
    }

    @Override
    public int getOldListSize() {
        return oldList.size();
    }

    @Override
    public int getNewListSize() {
        return newList.size();
    }
}
