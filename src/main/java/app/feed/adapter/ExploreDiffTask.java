package app.feed.adapter;

import androidx.core.util.ObjectsCompat;
import androidx.recyclerview.widget.DiffUtil;

import app.downloads.ExploreChannelSheet;

import java.util.List;

/** Tile changes of the channel group editor (ExploreListAdapter): a tile is its type and guid (module id without one). */
public class ExploreDiffTask extends DiffUtil.Callback {
    private final List<ExploreChannelSheet.ChannelItem> newItems;
    private final List<ExploreChannelSheet.ChannelItem> oldItems;

    public ExploreDiffTask(List<ExploreChannelSheet.ChannelItem> newItems, List<ExploreChannelSheet.ChannelItem> oldItems) {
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
        ExploreChannelSheet.ChannelItem oldItem = oldItems.get(oldPosition);
        ExploreChannelSheet.ChannelItem newItem = newItems.get(newPosition);
        return ObjectsCompat.equals(oldItem.type, newItem.type) && (oldItem.guid != null || newItem.guid != null
                ? ObjectsCompat.equals(oldItem.guid, newItem.guid) : ObjectsCompat.equals(oldItem.moduleId, newItem.moduleId));
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        ExploreChannelSheet.ChannelItem oldItem = oldItems.get(oldPosition);
        ExploreChannelSheet.ChannelItem newItem = newItems.get(newPosition);
        return ObjectsCompat.equals(oldItem.name, newItem.name) && ObjectsCompat.equals(oldItem.statusLabel, newItem.statusLabel)
                && oldItem.selected == newItem.selected && ObjectsCompat.equals(oldItem.labels, newItem.labels);
    }
}
