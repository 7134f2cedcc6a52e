/*
 * Lets DiffUtil match module selector rows between two lists by module id and type, and redraw a
 * matched row when its title, selection or images change.
 */
package app.feed.adapter;

import android.text.TextUtils;

import java.util.List;
import java.util.Objects;

import app.downloads.ModuleSelectorSheet;

/** Tells DiffUtil which module selector rows stay between two lists: same module id and type. */
public class ListDiffCallback extends ListPairDiffCallback<ModuleSelectorSheet.ListItem> {
    public ListDiffCallback(List<ModuleSelectorSheet.ListItem> newList, List<ModuleSelectorSheet.ListItem> oldList) {
        super(newList, oldList);
    }

    @Override
    public boolean areItemsTheSame(int oldPosition, int newPosition) {
        ModuleSelectorSheet.ListItem oldItem = oldList.get(oldPosition);
        ModuleSelectorSheet.ListItem newItem = newList.get(newPosition);
        // Null ids are allowed: two rows with null ids and the same type count as the same row.
        return Objects.equals(oldItem.moduleId, newItem.moduleId) && TextUtils.equals(oldItem.type, newItem.type);
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        ModuleSelectorSheet.ListItem oldItem = oldList.get(oldPosition);
        ModuleSelectorSheet.ListItem newItem = newList.get(newPosition);
        // Toggling a row's selection alone is enough to rebind it.
        return TextUtils.equals(oldItem.title, newItem.title) && oldItem.selected == newItem.selected
                && Objects.equals(oldItem.images, newItem.images);
    }
}
