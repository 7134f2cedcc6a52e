/*
 * Lets DiffUtil match home grid rows between two lists and tell which changed. Rows with a module
 * id match by id and type; rows without one, such as dividers, match only by position.
 */
package app.feed.adapter;

import android.text.TextUtils;

import java.util.List;
import java.util.Objects;

import app.downloads.HomeData;

/** Tells DiffUtil which home grid rows stay between two lists: a module by id and type, an inner divider by its place. */
public class HomeItemDiffCallback extends ListPairDiffCallback<HomeData.HomeItem> {
    public HomeItemDiffCallback(List<HomeData.HomeItem> newList, List<HomeData.HomeItem> oldList) {
        super(newList, oldList);
    }

    @Override
    public boolean areItemsTheSame(int oldPosition, int newPosition) {
        HomeData.HomeItem oldItem = oldList.get(oldPosition);
        HomeData.HomeItem newItem = newList.get(newPosition);
        if (oldItem.moduleId == null || newItem.moduleId == null) {
            // Reached only when at least one id is null, so this is true only when both are null
            // and at the same index.
            return oldItem.moduleId == newItem.moduleId && oldPosition == newPosition;
        }
        // The same module under a different row type counts as a different row.
        return oldItem.moduleId.equals(newItem.moduleId) && TextUtils.equals(oldItem.type, newItem.type);
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        HomeData.HomeItem oldItem = oldList.get(oldPosition);
        HomeData.HomeItem newItem = newList.get(newPosition);
        // Title, status label and images decide whether a matched row is redrawn.
        return TextUtils.equals(oldItem.title, newItem.title) && TextUtils.equals(oldItem.statusLabel, newItem.statusLabel)
                && Objects.equals(oldItem.images, newItem.images);
    }
}
