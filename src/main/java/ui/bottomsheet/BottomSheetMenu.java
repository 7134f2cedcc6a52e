/*
 * Builds a vertical stack of text rows from a menu resource, with an optional title row at the
 * top. The constructor fixes the text colour for a dark or light sheet. inflateMenu then adds one
 * tappable row per shown item, and each row passes its MenuItem to the listener given at
 * construction.
 */
package ui.bottomsheet;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import java.util.List;

import app.core.util.DimensionUtils;

/** A menu resource shown as the rows of a bottom sheet: icon and title; a tap goes to the listener. */
public class BottomSheetMenu extends LinearLayout {
    public enum Type { LIST }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    private final OnMenuItemClickListener listener;
    private final int textColor;

    public BottomSheetMenu(Context context, Type type, CharSequence title, OnMenuItemClickListener listener, boolean dark) {
        super(context);
        setOrientation(VERTICAL);
        this.listener = listener;
        textColor = dark ? Color.WHITE : 0xDE000000;
        // The title row gets no click listener, so tapping it does nothing.
        if (title != null) addView(row(title, null));
    }

    /** One row for each visible item of the menu whose id is not among hiddenIds. */
    public void inflateMenu(int menuRes, List<Integer> hiddenIds) {
        // The PopupMenu only supplies a Menu instance for MenuInflater to fill; the popup itself
        // is never shown.
        Menu menu = new PopupMenu(getContext(), this).getMenu();
        new MenuInflater(getContext()).inflate(menuRes, menu);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            // Skips items hidden in the resource and items whose ids the caller lists. hiddenIds
            // must not be null.
            if (!item.isVisible() || hiddenIds.contains(item.getItemId())) continue;
            TextView row = row(item.getTitle(), item.getIcon());
            row.setOnClickListener(v -> listener.onMenuItemClick(item));
            addView(row);
        }
    }

    private TextView row(CharSequence text, Drawable icon) {
        Context context = getContext();
        TextView row = new TextView(context);
        row.setText(text);
        row.setTextColor(textColor);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinHeight(DimensionUtils.dpToPx(context, 48));
        int padding = DimensionUtils.dpToPx(context, 16);
        row.setPadding(padding, 0, padding, 0);
        if (icon != null) {
            // Wrapping and then mutating gives a drawable whose tint does not spread to other
            // users of the same icon resource.
            Drawable tinted = DrawableCompat.wrap(icon).mutate();
            DrawableCompat.setTint(tinted, textColor);
            // The relative start slot puts the icon on the left in left-to-right layouts and on
            // the right in right-to-left ones.
            row.setCompoundDrawablesRelativeWithIntrinsicBounds(tinted, null, null, null);
            // The 32 dp gap separates the icon from the title text.
            row.setCompoundDrawablePadding(DimensionUtils.dpToPx(context, 32));
        }
        return row;
    }
}
