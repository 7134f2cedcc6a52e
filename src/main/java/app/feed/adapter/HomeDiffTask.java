/*
 * Lets DiffUtil match rows of the Explore grid between two lists and tell which to redraw. A row
 * is identified by type plus guid, or by module id when neither row has a guid; its contents are
 * title, status label, added state and images.
 */
package app.feed.adapter;

import androidx.core.util.ObjectsCompat;

import app.downloads.ExploreFragment;

import java.util.List;

/** Row changes of the Explore grid (HomeListAdapter3): a row is its type and guid (module id without one). */
public class HomeDiffTask extends ListPairDiffCallback<ExploreFragment.ExploreItem> {
    public HomeDiffTask(List<ExploreFragment.ExploreItem> newItems, List<ExploreFragment.ExploreItem> oldItems) {
        // Note the order: the new list comes first, then the old one.
        super(newItems, oldItems);
    }

    @Override
    public boolean areItemsTheSame(int oldPosition, int newPosition) {
        ExploreFragment.ExploreItem oldItem = oldList.get(oldPosition);
        ExploreFragment.ExploreItem newItem = newList.get(newPosition);
        // Any guid decides: a row with guid "x" and one with none differ even if module ids agree;
        // with both guids null the module id is compared.
        return ObjectsCompat.equals(oldItem.type, newItem.type) && (oldItem.guid != null || newItem.guid != null
                ? ObjectsCompat.equals(oldItem.guid, newItem.guid) : ObjectsCompat.equals(oldItem.moduleId, newItem.moduleId));
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        ExploreFragment.ExploreItem oldItem = oldList.get(oldPosition);
        ExploreFragment.ExploreItem newItem = newList.get(newPosition);
        // Only title, status label, added flag and images cause a redraw.
        return ObjectsCompat.equals(oldItem.title, newItem.title) && ObjectsCompat.equals(oldItem.statusLabel, newItem.statusLabel)
                && oldItem.added == newItem.added && ObjectsCompat.equals(oldItem.images, newItem.images);
    }
}
