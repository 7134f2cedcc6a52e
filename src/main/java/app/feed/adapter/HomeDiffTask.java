package app.feed.adapter;

import androidx.core.util.ObjectsCompat;
import androidx.recyclerview.widget.DiffUtil;

import app.downloads.ExploreFragment;

import java.util.List;

/** Row changes of the Explore grid (HomeListAdapter3): a row is its type and guid (module id without one). */
public class HomeDiffTask extends DiffUtil.Callback {
    private final List<ExploreFragment.ExploreItem> newItems;
    private final List<ExploreFragment.ExploreItem> oldItems;

    public HomeDiffTask(List<ExploreFragment.ExploreItem> newItems, List<ExploreFragment.ExploreItem> oldItems) {
        this.newItems = newItems;
        this.oldItems = oldItems;
    }

    @Override
    public int getOldListSize() {
        return oldItems.size();
    }

    @Override
    public int getNewListSize() {
        return newItems.size();
    }

    @Override
    public boolean areItemsTheSame(int oldPosition, int newPosition) {
        ExploreFragment.ExploreItem oldItem = oldItems.get(oldPosition);
        ExploreFragment.ExploreItem newItem = newItems.get(newPosition);
        return ObjectsCompat.equals(oldItem.type, newItem.type) && (oldItem.guid != null || newItem.guid != null
                ? ObjectsCompat.equals(oldItem.guid, newItem.guid) : ObjectsCompat.equals(oldItem.moduleId, newItem.moduleId));
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        ExploreFragment.ExploreItem oldItem = oldItems.get(oldPosition);
        ExploreFragment.ExploreItem newItem = newItems.get(newPosition);
        return ObjectsCompat.equals(oldItem.title, newItem.title) && ObjectsCompat.equals(oldItem.statusLabel, newItem.statusLabel)
                && oldItem.added == newItem.added && ObjectsCompat.equals(oldItem.images, newItem.images);
    }
}
