/*
 * A bottom sheet that lets the user pick how feed items of one module are laid out, from thirteen
 * floating action buttons each tied to a layout key string. On creation it finds the module's
 * current layout, falling back to the app-wide default when the module has none, and highlights
 * the matching button. Each button click clears every highlight, highlights the clicked button,
 * stores the key in layout, tells the optional listener and saves the key for that module at once.
 * An apply-to-all toggle shows a save button, which makes the chosen key the app default, resets
 * per-module layouts, dismisses the sheet and calls onSaved.
 */
package app.downloads;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.appyet.data.Module;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.material.button.MaterialButton;

import ke.news.kenya.R;

/**
 * module and moduleId must be set by the caller before the view is created: onCreateView reads
 * module.getLayout(), and every click handler passes moduleId to setModuleLayout.
 */
public class FeedLayoutDialog extends StyledBottomSheet {
    /**
     * Read once in onCreateView for its stored layout key; a null or empty key falls through to
     * the settings default.
     */
    public Module module;
    /**
     * Key under which each click handler saves the chosen layout through moduleManager.
     */
    public Long moduleId;
    public FloatingActionButton listButton;
    public FloatingActionButton listRichButton;
    public FloatingActionButton cardFlatButton;
    public FloatingActionButton cardMagazineButton;
    public FloatingActionButton cardMagazineFlatButton;
    public FloatingActionButton cardMagazineX2Button;
    public FloatingActionButton cardMagazineFlatX2Button;
    public FloatingActionButton cardMagazineX3Button;
    public FloatingActionButton cardMagazineFlatX3Button;
    public FloatingActionButton cardListButton;
    public FloatingActionButton tileButton;
    public FloatingActionButton gridButton;
    public FloatingActionButton gridCompactButton;
    /**
     * Current layout key. It starts as the module's layout or the default, and each click handler
     * overwrites it. The save button writes whatever it holds at that moment.
     */
    public String layout;
    /**
     * Mirrors the apply-to-all toggle. Within this class it only drives the save button's
     * visibility.
     */
    public boolean applyToAll;
    public MaterialButton applyToAllButton;
    public MaterialButton saveButton;
    /**
     * Optional callback, checked for null before every use, so the sheet also works with no
     * listener.
     */
    public LayoutChangeListener listener;

    /**
     * onLayoutSelected fires on every button click with the new key. onSaved fires only after the
     * save button has applied the key as the default and dismissed the sheet.
     */
    public interface LayoutChangeListener {
        void onLayoutSelected(String layout);
        void onSaved();
    }

    public static FeedLayoutDialog newInstance() {
        return new FeedLayoutDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Set before super.onCreateDialog runs, so the value is already in place while the parent
        // builds the dialog.
        dimBackground = false;
        return super.onCreateDialog(savedInstanceState);
    }

    /**
     * Inflates the sheet and themes its frame. It then wires the thirteen layout buttons and
     * highlights the current layout. Last, it sets up the apply-to-all toggle and the save button
     * and resets the toggle to unchecked.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.feeditem_switch_layout, container, false);

        // The rounded top background is picked by theme, so the frame matches dark or light mode.
        if (appContext.themeManager.isDarkTheme()) {
            rootView.findViewById(R.id.bottom_sheet_frame).setBackgroundResource(R.drawable.bottomsheet_top_rounded_shape_dark);
        } else {
            rootView.findViewById(R.id.bottom_sheet_frame).setBackgroundResource(R.drawable.bottomsheet_top_rounded_shape_light);
        }

        listButton = rootView.findViewById(R.id.fabList);
        listRichButton = rootView.findViewById(R.id.fabListRich);
        cardListButton = rootView.findViewById(R.id.fabCardList);
        cardFlatButton = rootView.findViewById(R.id.fabCardFlat);
        cardMagazineButton = rootView.findViewById(R.id.fabCardMag);
        cardMagazineFlatButton = rootView.findViewById(R.id.fabCardMagFlat);
        cardMagazineX2Button = rootView.findViewById(R.id.fabCardMagX2);
        cardMagazineFlatX2Button = rootView.findViewById(R.id.fabCardMagX2Flat);
        cardMagazineX3Button = rootView.findViewById(R.id.fabCardMagX3);
        cardMagazineFlatX3Button = rootView.findViewById(R.id.fabCardMagX3Flat);
        tileButton = rootView.findViewById(R.id.fabTile);
        gridButton = rootView.findViewById(R.id.fabGrid);
        gridCompactButton = rootView.findViewById(R.id.fabGridCompact);

        // An empty or null module layout means the module follows the app default. For example, an
        // empty module layout with a default of "GRID" highlights gridButton below.
        layout = module.getLayout();
        if (TextUtils.isEmpty(layout)) {
            layout = appContext.settings.getDefaultLayout();
        }

        // Only the pressed color is set here; setSelected(true) happens only in the click
        // handlers. A key that matches none of the thirteen strings leaves every button in its
        // layout-file color.
        if (layout.equals("LIST")) {
            listButton.setColorNormal(getResources().getColor(R.color.switch_layout_pressed));
        }
        else if (layout.equals("LIST_RICH")) {
            listRichButton.setColorNormal(getResources().getColor(R.color.switch_layout_pressed));
        }
        else if (layout.equals("CARD_LIST")) {
            cardListButton.setColorNormal(getResources().getColor(R.color.switch_layout_pressed));
        }
        else if (layout.equals("CARD_FLAT")) {
            cardFlatButton.setColorNormal(getResources().getColor(R.color.switch_layout_pressed));
        }
        else if (layout.equals("CARD_MAGAZINE")) {
            cardMagazineButton.setColorNormal(getResources().getColor(R.color.switch_layout_pressed));
        }
        else if (layout.equals("CARD_MAGAZINE_FLAT")) {
            cardMagazineFlatButton.setColorNormal(getResources().getColor(R.color.switch_layout_pressed));
        }
        else if (layout.equals("CARD_MAGAZINE_X2")) {
            cardMagazineX2Button.setColorNormal(getResources().getColor(R.color.switch_layout_pressed));
        }
        else if (layout.equals("CARD_MAGAZINE_FLAT_X2")) {
            cardMagazineFlatX2Button.setColorNormal(getResources().getColor(R.color.switch_layout_pressed));
        }
        else if (layout.equals("CARD_MAGAZINE_X3")) {
            cardMagazineX3Button.setColorNormal(getResources().getColor(R.color.switch_layout_pressed));
        }
        else if (layout.equals("CARD_MAGAZINE_FLAT_X3")) {
            cardMagazineFlatX3Button.setColorNormal(getResources().getColor(R.color.switch_layout_pressed));
        }
        else if (layout.equals("TILE")) {
            tileButton.setColorNormal(getResources().getColor(R.color.switch_layout_pressed));
        }
        else if (layout.equals("GRID")) {
            gridButton.setColorNormal(getResources().getColor(R.color.switch_layout_pressed));
        }
        else if (layout.equals("GRID_COMPACT")) {
            gridCompactButton.setColorNormal(getResources().getColor(R.color.switch_layout_pressed));
        }

        // Twelve buttons use the private select methods; listRichButton and cardListButton use the
        // inline lambdas below, which follow the same steps.
        listButton.setOnClickListener(this::selectList);
        // Same sequence as the select methods: clear all highlights, mark this button, store
        // "LIST_RICH", notify, then save it for the module.
        listRichButton.setOnClickListener(view -> {
            clearSelection();
            listRichButton.setSelected(true);
            layout = "LIST_RICH";
            listRichButton.setColorNormal(getResources().getColor(R.color.switch_layout_pressed));

            if (listener != null) {
                listener.onLayoutSelected(layout);
            }

            appContext.moduleManager.setModuleLayout(moduleId, layout);
        });

        // Inline handler for "CARD_LIST", identical in steps to the select methods.
        cardListButton.setOnClickListener(view -> {
            clearSelection();
            cardListButton.setSelected(true);
            layout = "CARD_LIST";
            cardListButton.setColorNormal(getResources().getColor(R.color.switch_layout_pressed));

            if (listener != null) {
                listener.onLayoutSelected(layout);
            }

            appContext.moduleManager.setModuleLayout(moduleId, layout);
        });

        // Each select method sets one fixed key, so the button-to-key mapping here must agree with
        // the strings checked in the highlighting chain above.
        cardFlatButton.setOnClickListener(this::selectCardFlat);
        cardMagazineButton.setOnClickListener(this::selectCardMagazine);
        cardMagazineFlatButton.setOnClickListener(this::selectCardMagazineFlat);
        cardMagazineX2Button.setOnClickListener(this::selectCardMagazineX2);
        cardMagazineFlatX2Button.setOnClickListener(this::selectCardMagazineFlatX2);
        cardMagazineX3Button.setOnClickListener(this::selectCardMagazineX3);
        cardMagazineFlatX3Button.setOnClickListener(this::selectCardMagazineFlatX3);
        tileButton.setOnClickListener(this::selectTile);
        gridButton.setOnClickListener(this::selectGrid);
        gridCompactButton.setOnClickListener(this::selectGridCompact);

        applyToAllButton = rootView.findViewById(R.id.bottom_sheet_apply_to_all);
        // The listener is added before saveButton is assigned. It only reads saveButton when the
        // toggle changes, which happens after onCreateView has returned.
        applyToAllButton.addOnCheckedChangeListener(new MaterialButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(MaterialButton button, boolean isChecked) {
                // Restyles the toggle for its new state. Calling setChecked with the state the
                // button already has does not change it, so this does not loop back into the
                // listener.
                updateApplyToAllState(isChecked);
                applyToAll = isChecked;
                // The save button is visible only while apply-to-all is checked. Its starting
                // visibility comes from the layout file.
                saveButton.setVisibility(applyToAll ? View.VISIBLE : View.GONE);
            }
        });

        // Tinted by theme the same way as the frame, so both buttons at the bottom of the sheet
        // share the dark or light palette.
        saveButton = rootView.findViewById(R.id.bottom_sheet_save);
        if (appContext.themeManager.isDarkTheme()) {
            saveButton.setBackgroundTintList(getResources().getColorStateList(R.color.bottomsheet_button_dark));
        } else {
            saveButton.setBackgroundTintList(getResources().getColorStateList(R.color.bottomsheet_button_light));
        }

        // The per-module layout was already saved by the last click. Save goes further and
        // promotes that key to the app-wide default.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the current layout field, so saving without clicking any button promotes
                // the module's starting layout, or the default itself.
                appContext.settings.setDefaultLayout(layout);
                // Runs after the new default is written. Modules left with no layout then fall
                // back to it through the empty check in onCreateView.
                appContext.moduleManager.resetModuleLayouts();
                // The sheet is dismissed before onSaved is called, so the listener runs with the
                // sheet already closing.
                FeedLayoutDialog.this.dismiss();
                if (listener != null) {
                    listener.onSaved();
                }
            }
        });

        // Starts the toggle unchecked with matching icon, tint and text colors, and applyToAll
        // keeps its default of false.
        updateApplyToAllState(false);

        return rootView;
    }

    /**
     * Resets all thirteen buttons to unselected with the normal color. Each handler calls it
     * before highlighting its own button, so at most one button shows as pressed after a click.
     */
    public final void clearSelection() {
        listButton.setSelected(false);
        listButton.setColorNormal(getResources().getColor(R.color.switch_layout_normal));
        listRichButton.setSelected(false);
        listRichButton.setColorNormal(getResources().getColor(R.color.switch_layout_normal));
        cardListButton.setSelected(false);
        cardListButton.setColorNormal(getResources().getColor(R.color.switch_layout_normal));
        cardFlatButton.setSelected(false);
        cardFlatButton.setColorNormal(getResources().getColor(R.color.switch_layout_normal));
        cardMagazineButton.setSelected(false);
        cardMagazineButton.setColorNormal(getResources().getColor(R.color.switch_layout_normal));
        cardMagazineFlatButton.setSelected(false);
        cardMagazineFlatButton.setColorNormal(getResources().getColor(R.color.switch_layout_normal));
        cardMagazineX2Button.setSelected(false);
        cardMagazineX2Button.setColorNormal(getResources().getColor(R.color.switch_layout_normal));
        cardMagazineFlatX2Button.setSelected(false);
        cardMagazineFlatX2Button.setColorNormal(getResources().getColor(R.color.switch_layout_normal));
        cardMagazineX3Button.setSelected(false);
        cardMagazineX3Button.setColorNormal(getResources().getColor(R.color.switch_layout_normal));
        cardMagazineFlatX3Button.setSelected(false);
        cardMagazineFlatX3Button.setColorNormal(getResources().getColor(R.color.switch_layout_normal));
        tileButton.setSelected(false);
        tileButton.setColorNormal(getResources().getColor(R.color.switch_layout_normal));
        gridButton.setSelected(false);
        gridButton.setColorNormal(getResources().getColor(R.color.switch_layout_normal));
        gridCompactButton.setSelected(false);
        gridCompactButton.setColorNormal(getResources().getColor(R.color.switch_layout_normal));
    }

    /**
     * Click handler for "LIST". Order matters: clearSelection must run before the button is
     * highlighted, or the reset would wipe out the new highlight. The listener hears the key
     * before it is saved for moduleId.
     */
    private void selectList(View view) {
        clearSelection();
        listButton.setSelected(true);
        layout = "LIST";
        listButton.setColorNormal(getResources().getColor(R.color.switch_layout_pressed));

        if (listener != null) {
            listener.onLayoutSelected(layout);
        }

        appContext.moduleManager.setModuleLayout(moduleId, layout);
    }

    /**
     * Click handler for "TILE". For example, if "GRID" was highlighted, a tile click resets all
     * buttons, colors tileButton pressed, and sets layout to "TILE". It then calls
     * onLayoutSelected("TILE") and setModuleLayout(moduleId, "TILE").
     */
    private void selectTile(View view) {
        clearSelection();
        tileButton.setSelected(true);
        layout = "TILE";
        tileButton.setColorNormal(getResources().getColor(R.color.switch_layout_pressed));

        if (listener != null) {
            listener.onLayoutSelected(layout);
        }

        appContext.moduleManager.setModuleLayout(moduleId, layout);
    }

    /**
     * Click handler for "GRID", same steps as selectList.
     */
    private void selectGrid(View view) {
        clearSelection();
        gridButton.setSelected(true);
        layout = "GRID";
        gridButton.setColorNormal(getResources().getColor(R.color.switch_layout_pressed));

        if (listener != null) {
            listener.onLayoutSelected(layout);
        }

        appContext.moduleManager.setModuleLayout(moduleId, layout);
    }

    /**
     * Click handler for "GRID_COMPACT", same steps as selectList.
     */
    private void selectGridCompact(View view) {
        clearSelection();
        gridCompactButton.setSelected(true);
        layout = "GRID_COMPACT";
        gridCompactButton.setColorNormal(getResources().getColor(R.color.switch_layout_pressed));

        if (listener != null) {
            listener.onLayoutSelected(layout);
        }

        appContext.moduleManager.setModuleLayout(moduleId, layout);
    }

    /**
     * Click handler for "CARD_FLAT", same steps as selectList.
     */
    private void selectCardFlat(View view) {
        clearSelection();
        cardFlatButton.setSelected(true);
        layout = "CARD_FLAT";
        cardFlatButton.setColorNormal(getResources().getColor(R.color.switch_layout_pressed));

        if (listener != null) {
            listener.onLayoutSelected(layout);
        }

        appContext.moduleManager.setModuleLayout(moduleId, layout);
    }

    /**
     * Click handler for "CARD_MAGAZINE", same steps as selectList.
     */
    private void selectCardMagazine(View view) {
        clearSelection();
        cardMagazineButton.setSelected(true);
        layout = "CARD_MAGAZINE";
        cardMagazineButton.setColorNormal(getResources().getColor(R.color.switch_layout_pressed));

        if (listener != null) {
            listener.onLayoutSelected(layout);
        }

        appContext.moduleManager.setModuleLayout(moduleId, layout);
    }

    /**
     * Click handler for "CARD_MAGAZINE_FLAT", same steps as selectList.
     */
    private void selectCardMagazineFlat(View view) {
        clearSelection();
        cardMagazineFlatButton.setSelected(true);
        layout = "CARD_MAGAZINE_FLAT";
        cardMagazineFlatButton.setColorNormal(getResources().getColor(R.color.switch_layout_pressed));

        if (listener != null) {
            listener.onLayoutSelected(layout);
        }

        appContext.moduleManager.setModuleLayout(moduleId, layout);
    }

    /**
     * Click handler for "CARD_MAGAZINE_X2", same steps as selectList.
     */
    private void selectCardMagazineX2(View view) {
        clearSelection();
        cardMagazineX2Button.setSelected(true);
        layout = "CARD_MAGAZINE_X2";
        cardMagazineX2Button.setColorNormal(getResources().getColor(R.color.switch_layout_pressed));

        if (listener != null) {
            listener.onLayoutSelected(layout);
        }

        appContext.moduleManager.setModuleLayout(moduleId, layout);
    }

    /**
     * Click handler for "CARD_MAGAZINE_FLAT_X2", same steps as selectList.
     */
    private void selectCardMagazineFlatX2(View view) {
        clearSelection();
        cardMagazineFlatX2Button.setSelected(true);
        layout = "CARD_MAGAZINE_FLAT_X2";
        cardMagazineFlatX2Button.setColorNormal(getResources().getColor(R.color.switch_layout_pressed));

        if (listener != null) {
            listener.onLayoutSelected(layout);
        }

        appContext.moduleManager.setModuleLayout(moduleId, layout);
    }

    /**
     * Click handler for "CARD_MAGAZINE_X3", same steps as selectList.
     */
    private void selectCardMagazineX3(View view) {
        clearSelection();
        cardMagazineX3Button.setSelected(true);
        layout = "CARD_MAGAZINE_X3";
        cardMagazineX3Button.setColorNormal(getResources().getColor(R.color.switch_layout_pressed));

        if (listener != null) {
            listener.onLayoutSelected(layout);
        }

        appContext.moduleManager.setModuleLayout(moduleId, layout);
    }

    /**
     * Click handler for "CARD_MAGAZINE_FLAT_X3", same steps as selectList.
     */
    private void selectCardMagazineFlatX3(View view) {
        clearSelection();
        cardMagazineFlatX3Button.setSelected(true);
        layout = "CARD_MAGAZINE_FLAT_X3";
        cardMagazineFlatX3Button.setColorNormal(getResources().getColor(R.color.switch_layout_pressed));

        if (listener != null) {
            listener.onLayoutSelected(layout);
        }

        appContext.moduleManager.setModuleLayout(moduleId, layout);
    }

    /**
     * Styles the apply-to-all toggle from two inputs. The icon and background tint depend on both
     * checked and the theme, giving four combinations. Text and icon tint depend only on the
     * theme.
     */
    public void updateApplyToAllState(boolean checked) {
        if (checked) {
            applyToAllButton.setIconResource(R.drawable.check_circle_outline);
            if (appContext.themeManager.isDarkTheme()) {
                applyToAllButton.setBackgroundTintList(getResources().getColorStateList(R.color.bottomsheet_button_checked_dark));
            } else {
                applyToAllButton.setBackgroundTintList(getResources().getColorStateList(R.color.bottomsheet_button_checked_light));
            }
        } else {
            applyToAllButton.setIconResource(R.drawable.label_variant_outline);
            if (appContext.themeManager.isDarkTheme()) {
                applyToAllButton.setBackgroundTintList(getResources().getColorStateList(R.color.bottomsheet_button_unchecked_dark));
            } else {
                applyToAllButton.setBackgroundTintList(getResources().getColorStateList(R.color.bottomsheet_button_unchecked_light));
            }
        }

        // Applied for both states, so the toggle's text stays readable against whichever
        // background tint was just chosen.
        if (appContext.themeManager.isDarkTheme()) {
            applyToAllButton.setTextColor(getResources().getColor(R.color.bottomsheet_button_switch_text_dark));
            applyToAllButton.setIconTint(getResources().getColorStateList(R.color.bottomsheet_button_switch_text_dark));
        } else {
            applyToAllButton.setTextColor(getResources().getColor(R.color.bottomsheet_button_switch_text_light));
            applyToAllButton.setIconTint(getResources().getColorStateList(R.color.bottomsheet_button_switch_text_light));
        }

        // Done last so the checked flag matches the styling above. When called from the change
        // listener, the state is unchanged and no further callback follows.
        applyToAllButton.setChecked(checked);
    }

}
