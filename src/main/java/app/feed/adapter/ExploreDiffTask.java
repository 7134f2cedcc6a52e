/*
 * Lets DiffUtil match tiles of the channel group editor between an old and a new list, then decide
 * whether a matched tile must be redrawn. Identity comes from type plus guid, or module id when
 * neither tile has a guid; contents are the name, status label, selection and images.
 */
package app.feed.adapter;

import androidx.core.util.ObjectsCompat;

import app.downloads.ExploreChannelSheet;

import java.util.List;

/** Tile changes of the channel group editor (ExploreListAdapter): a tile is its type and guid (module id without one). */
public class ExploreDiffTask extends ListPairDiffCallback<ExploreChannelSheet.ChannelItem> {
    public ExploreDiffTask(List<ExploreChannelSheet.ChannelItem> newItems, List<ExploreChannelSheet.ChannelItem> oldItems) {
        // Note the order: the new list comes first, then the old one.
        super(newItems, oldItems);
    }

    @Override
    public boolean areItemsTheSame(int oldPosition, int newPosition) {
        ExploreChannelSheet.ChannelItem oldItem = oldList.get(oldPosition);
        ExploreChannelSheet.ChannelItem newItem = newList.get(newPosition);
        // The guid decides as soon as either tile has one: guid "x" against a null guid never
        // matches, even with equal module ids; two null guids fall back to module id.
        return ObjectsCompat.equals(oldItem.type, newItem.type) && (oldItem.guid != null || newItem.guid != null
                ? ObjectsCompat.equals(oldItem.guid, newItem.guid) : ObjectsCompat.equals(oldItem.moduleId, newItem.moduleId));
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        ExploreChannelSheet.ChannelItem oldItem = oldList.get(oldPosition);
        ExploreChannelSheet.ChannelItem newItem = newList.get(newPosition);
        // Any change to these four fields rebinds the tile; other fields are ignored.
        return ObjectsCompat.equals(oldItem.name, newItem.name) && ObjectsCompat.equals(oldItem.statusLabel, newItem.statusLabel)
                && oldItem.selected == newItem.selected && ObjectsCompat.equals(oldItem.images, newItem.images);
    }
}
