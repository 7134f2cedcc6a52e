/*
 * Shows a full-height bottom sheet that lists the app's modules in a grid, lets the user toggle
 * them, and hands the resulting rows to a SelectionListener. onActivityCreated wires the views and
 * starts LoadModulesTask. That task reads modules and feeds in the background, orders and filters
 * them, and builds ListItem rows between a group row and a footer row. Its onPostExecute stores
 * the rows, makes sure the adapter exists and gives the rows to it. Taps flip a row's selected
 * flag through toggleSelection. The grid's column count follows the screen width, and the grid is
 * rebuilt on rotation with the scroll position carried in listState.
 */
package app.downloads;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.Module;
import com.appyet.view.FButton;
import com.appyet.view.GridSpacingDecoration;
import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.feed.adapter.HomeListAdapter2;
import app.feed.config.ThumbnailSettings;
import app.core.util.DimensionUtils;
import app.util.ErrorLogger;
import app.helper.ConfigurationHelper;
import app.common.BackgroundTask;
import app.common.MediaTitleFormatter;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import ke.news.kenya.R;

/**
 * Callers set allowedTypes, selectable and the listener before the sheet is shown, because the
 * view setup and the load read them.
 */
public class ModuleSelectorSheet extends BottomSheetDialogFragment {
    public ApplicationContext appContext;
    /**
     * Scroll state of the grid's layout manager. It is saved before a forced rebuild or on
     * instance save, and reapplied whenever setupGridLayout builds a new manager.
     */
    public Parcelable listState;
    public ObservableRecyclerView recyclerView;
    public HomeListAdapter2 adapter;
    /**
     * Rows currently shown, assigned only in onPostExecute. The span lookup reads this field, so
     * before the first load finishes every position gets a span of one.
     */
    public List<ListItem> items;
    public boolean isTablet;
    /**
     * -1 means not yet known. It is set from the configuration in onActivityCreated and compared
     * in onResume and onConfigurationChanged to detect rotation.
     */
    public int orientation = -1;
    /**
     * Feeds keyed by module id and rebuilt on each load. If two feeds share a module id, the later
     * one in the list wins.
     */
    public Hashtable<Long, Feed> feedsById;
    /**
     * Ordered modules from the last load, including any that the allowedTypes filter later leaves
     * out of the rows.
     */
    public List<Module> modules = null;
    public FButton selectButton;

    /**
     * When true the select frame is shown and the button reports. When false the button is hidden
     * and onDismiss reports instead.
     */
    public boolean selectable = false;
    /**
     * A module is listed only when its type equals one of these strings exactly. The load loop
     * iterates this list for every module.
     */
    public List<String> allowedTypes;
    public SelectionListener listener;
    private void onItemClick(RecyclerView parent, int position, View v) {
        toggleSelection(position);
    }

    /**
     * Always removes index 0 until none remain, since each removal shifts the rest down.
     */
    public final void clearItemDecorations() {
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }
    }

    /**
     * Builds a fresh GridLayoutManager from the display width in dp: under 600dp gives 3 columns,
     * 600 to under 900 gives 4, and 900 or more gives 6. For example, 1440 pixels at density 2 is
     * 720dp, so isTablet is true with 4 columns. It restores any saved scroll state and then
     * strips every decoration, so callers wanting spacing must add it afterwards, as setupRecycler
     * does.
     */
    public final void setupGridLayout() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float dpWidth = displayMetrics.widthPixels / metrics.density;
        isTablet = dpWidth >= 600;
        int tabletColumns = 0;
        if (dpWidth >= 900) {
            tabletColumns = 6;
        } else {
            tabletColumns = 4;
        }
        GridLayoutManager layoutManager = new GridLayoutManager(appContext, isTablet ? tabletColumns : 3);
        // Copied into an effectively final local so the anonymous lookup can capture it.
        int finalTabletColumns = tabletColumns;
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (items != null) {
                    if (position >= 0 && position < items.size()) {
                        ListItem item = items.get(position);
                        // Header, group and search rows span the full width so they sit alone on
                        // their line. Every other row, including positions outside the list, takes
                        // one cell.
                        if (item.type != null && (item.type.equals("_HEADER") || item.type.equals("_GROUP") || item.type.equals("_SEARCH"))) {
                            return isTablet ? finalTabletColumns : 3;
                        }
                    }
                }

                return 1;
            }
        });
        // Applied before the manager is attached so the new grid starts at the old scroll
        // position.
        if (listState != null) {
            layoutManager.onRestoreInstanceState(listState);
        }
        recyclerView.setLayoutManager(layoutManager);
        clearItemDecorations();
    }

    public final void setupItemClicks() {
        // Each tap is routed by adapter position to toggleSelection.
        RecyclerItemEvents.addTo(recyclerView).setOnItemClickListener((recyclerView, position, v) -> onItemClick(recyclerView, position, v));
    }

    // CLASS: Background task
    public class LoadModulesTask extends BackgroundTask<Void, Void, Void> {
        /**
         * Rows built in the background. They reach the fragment only in onPostExecute, so the UI
         * thread never sees a half-built list.
         */
        public List<ListItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // setup recycler if doesn't exist
            if (recyclerView.getAdapter() == null && adapter != null) {
                recyclerView.setAdapter(adapter);
                if (recyclerView.getLayoutManager() == null) {
                    setupGridLayout();
                }
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Load modules
                List<Module> allModules = appContext.dataManager.getModules();

                // Load feeds
                List<Feed> feeds = appContext.dataManager.getFeeds();
                if (feedsById == null) {
                    feedsById = new Hashtable<>();
                } else {
                    feedsById.clear();
                }

                if (feeds != null) {
                    for (Feed feed : feeds) {
                        feedsById.put(feed.getModuleId(), feed);
                    }
                }

                // Index modules by guid
                Hashtable<String, Module> modulesByGuid = new Hashtable<>();
                for (Module module : allModules) {
                    modulesByGuid.put(module.getGuid(), module);
                }

                // Build module list
                List<Module> defaultFeeds = new ArrayList<>();
                List<Module> defaultModules = new ArrayList<>();
                List<Module> feedItems = new ArrayList<>();
                List<Module> forumItems = new ArrayList<>();
                List<Module> stickyAndCustomItems = new ArrayList<>();
                List<Module> installedModules = new ArrayList<>();

                for (Module module : allModules) {
                    // Feed and FeedGroup modules are held aside so a placeholder can position
                    // them, and Forum modules likewise. Every other type stays in defaultModules
                    // in its stored order.
                    if (module.getType().equals("Feed") || module.getType().equals("FeedGroup")) {
                        defaultFeeds.add(module);
                    } else if (module.getType().equals("Forum")) {
                        forumItems.add(module);
                    } else {
                        defaultModules.add(module);
                    }
                }

                // Resolve placeholder
                modules = new ArrayList<>();
                for (Module module : defaultModules) {
                    // A placeholder is never listed itself. If its guid matches the configured
                    // explore feed or forum guid, the held modules take its group name and are
                    // inserted at its place. Clearing the held list afterwards keeps them from
                    // also being prepended below.
                    if (module.getType().equals("Placeholder")) {
                        if (appContext.metadata.MetadataSetting.ExploreFeedModuleGuid != null && module.getGuid().equals(appContext.metadata.MetadataSetting.ExploreFeedModuleGuid)) {
                            // convert child to normal module
                            for (Module child : defaultFeeds) {
                                child.setGroupName(module.getGroupName());
                                modules.add(child);
                            }

                            defaultFeeds.clear();
                            feedItems.clear();
                        }

                        if (appContext.metadata.MetadataSetting.ExploreForumModuleGuid != null && module.getGuid().equals(appContext.metadata.MetadataSetting.ExploreForumModuleGuid)) {
                            // convert child to normal modules
                            for (Module child : forumItems) {
                                child.setGroupName(module.getGroupName());
                                modules.add(child);
                            }

                            forumItems.clear();
                        }
                    } else {
                        // skip modules created by the user
                        if (module.getIsCreatedByUser()) {
                            continue;
                        }

                        modules.add(module);
                    }
                }

                // Add Feed modules to the top
                if (defaultFeeds.size() > 0) {
                    modules.addAll(0, defaultFeeds);
                    defaultFeeds.clear();
                }

                if (forumItems.size() > 0) {
                    modules.addAll(0, forumItems);
                    forumItems.clear();
                }

                // Build list by sticky on top first
                for (Module module : modules) {
                    if (module.getIsStickyOnTop()) {
                        stickyAndCustomItems.add(module);
                    } else if (!module.getIsAdded()) {
                        stickyAndCustomItems.add(module);
                    } else {
                        installedModules.add(module);
                    }
                }

                modules.clear();
                modules.addAll(stickyAndCustomItems);
                modules.addAll(installedModules);

                // build list
                items = new ArrayList<>();

                // Add header
                items.add(new ListItem(appContext.getResources().getString(R.string.channel), "", "_GROUP", null, null, "_GROUP", false, null, false, false));

                // Add modules
                if (modules != null && modules.size() > 0) {
                    // Tracks the last row actually added, so isLast marks the final allowed module
                    // rather than the final module in the ordered list.
                    ListItem lastItem = null;
                    for (int i = 0; i < modules.size(); i++) {
                        Module m = modules.get(i);

                        boolean allowed = false;
                        // A module matching any entry is allowed; matching more than one entry
                        // changes nothing.
                        for (String type: allowedTypes) {
                            if (type.equals(m.getType())) {
                                allowed = true;
                            }
                        }

                        if (!allowed) {
                            continue;
                        }

                        // A missing icon gets a default by type, and unknown types fall back to
                        // the feed icon. The icon is written back onto the Module object, not only
                        // onto the row.
                        if (m.getIcon() == null) {
                            if (m.getType().equals("Feed")) {
                                m.setIcon("feed.webp");
                            } else if (m.getType().equals("Downloads")) {
                                m.setIcon("download.webp");
                            } else if (m.getType().equals("Sync")) {
                                m.setIcon("sync_now.webp");
                            } else if (m.getType().equals("Themes")) {
                                m.setIcon("switch_theme.webp");
                            } else if (m.getType().equals("Settings")) {
                                m.setIcon("settings.webp");
                            } else if (m.getType().equals("Explore")) {
                                m.setIcon("explore.webp");
                            } else if (m.getType().equals("Media")) {
                                m.setIcon("media_player.webp");
                            } else if (m.getType().equals("Local.Video")) {
                                m.setIcon("video.webp");
                            } else if (m.getType().equals("Local.Audio")) {
                                m.setIcon("audio.webp");
                            } else if (m.getType().equals("Local.Image")) {
                                m.setIcon("image.webp");
                            } else {
                                m.setIcon("feed.webp");
                            }
                        } else {
                            // change png to webp
                            if (m.getIcon().endsWith(".png")) {
                                m.setIcon(m.getIcon().replace(".png", ".webp"));
                            }
                        }

                        // The map may have no entry for this module id, in which case feed is null
                        // when the image URLs are built.
                        Feed feed = feedsById.get(m.getModuleId());
                        ArrayList<String> images = appContext.getModuleImageUrls(m, feed, ThumbnailSettings.ThumbnailSize.Launcher);
                        // A row starts selected only when its module is both added and a tab, and
                        // toggleSelection flips from that state.
                        lastItem = new ListItem(MediaTitleFormatter.format(appContext, m.getName()), m.getStatusLabel(), m.getType(), m.getModuleId(), m.getIcon(), m.getGuid(), m.getIsStickyOnTop(), images, m.getIsAdded(), m.getIsAdded() && m.getIsTab());
                        items.add(lastItem);
                    }

                    if (lastItem != null) {
                        lastItem.isLast = true;
                    }
                }

                // Add footer
                items.add(new ListItem("", null, "_HEADER", null, null, "_HEADER", false, null, false, false));

            } catch (Exception ex) {
                // Failures are logged and the task still returns. items then holds the rows built
                // before the failure, or null if the failure came before the list was created.
                ErrorLogger.log(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                // The fragment may have been removed while loading. setupRecycler needs an
                // attached fragment, so the rows are dropped in that case.
                if (!ModuleSelectorSheet.this.isAdded()) {
                    return;
                }

                ModuleSelectorSheet.this.items = items;
                // Without forcing a rebuild, this creates the grid and adapter on the first load.
                // The new rows then replace the adapter's contents.
                setupRecycler(false);
                if (adapter != null) {
                    adapter.replaceItems(items);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    // CLASS: List item
    public class ListItem {
        public String title;
        public String subtitle;
        public String type;
        public String icon;
        public String guid;
        public Long moduleId;
        public boolean stickyOnTop;
        /**
         * Set only on the last module row of a load.
         */
        public boolean isLast = false;
        public List<String> images;
        public boolean added;
        /**
         * Flipped by toggleSelection and read by the listener from the full row list.
         */
        public boolean selected;

        /**
         * Argument order differs from field order: moduleId comes before icon here.
         */
        public ListItem(String title, String subtitle, String type, Long moduleId, String icon, String guid, boolean stickyOnTop, List<String> images, boolean added, boolean selected) {
            this.title = title;
            this.subtitle = subtitle;
            this.icon = icon;
            this.images = images;
            this.type = type;
            this.moduleId = moduleId;
            this.guid = guid;
            this.stickyOnTop = stickyOnTop;
            this.added = added;
            this.selected = selected;
        }
    }

    public final void toggleSelection(int position) {
        // Only module rows toggle and count; the header and footer rows have no module. For
        // example, five modules give "(1/5)" after one tap.
        ListItem item = adapter.getItem(position);
        if (item.moduleId == null) return;
        item.selected = !item.selected;
        adapter.updateItem(item);

        List<ListItem> currentItems = adapter.getItems();
        int count = 0;
        int total = 0;
        for (ListItem li : currentItems) {
            if (li.moduleId != null) total++;
            if (li.selected) {
                count++;
            }
        }

        // The label shows the selected count over the module-row count, both recounted from the
        // adapter's rows on every toggle.
        selectButton.setText(getString(R.string.select) + " (" + count + "/" + total + ")");
    }

    /**
     * Must be set before the load starts. The list is kept by reference.
     */
    public void setAllowedTypes(List<String> types) {
        this.allowedTypes = types;
    }

    public void setSelectionListener(SelectionListener listener) {
        this.listener = listener;
    }

    /**
     * With forceRecycler true it saves the scroll state first and always rebuilds the grid, as
     * after rotation. With false it builds the grid only when none exists. A rebuild re-adds 3dp
     * spacing with zero side insets, and the adapter is created or attached only if missing.
     */
    public final void setupRecycler(boolean forceRecycler) {
        if (getActivity() == null) {
            return;
        }

        // save recycler view scroll position
        if (forceRecycler && recyclerView.getLayoutManager() != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }

        // initialize list layout
        if (recyclerView.getLayoutManager() == null || forceRecycler) {
            setupGridLayout();

            int spacing = DimensionUtils.dpToPx(appContext, 3.0f);
            int left = DimensionUtils.dpToPx(appContext, 0.0f);
            recyclerView.addItemDecoration(new GridSpacingDecoration(spacing, left, left));
        }

        // setup adapter
        if (adapter == null || recyclerView.getAdapter() == null) {
            if (adapter == null) {
                // Each item uses the circle layout when the icon-shape setting is 1, otherwise the
                // square one.
                adapter = new HomeListAdapter2(appContext, new ArrayList<>(), appContext.settings.getIconShape() == 1 ? R.layout.explore_home_list_item_circle : R.layout.explore_home_list_item_square);
            }

            if (recyclerView.getAdapter() == null && adapter != null) {
                recyclerView.setAdapter(adapter);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)  {
        super.onActivityCreated(savedInstanceState);
        try {
            // initialize screen
            View main = getView();
            // The selectable flag must be set before this runs, since it decides once whether the
            // select frame shows.
            main.findViewById(R.id.module_selector_select_frame).setVisibility(selectable ? View.VISIBLE : View.GONE);
            orientation = getActivity().getResources().getConfiguration().orientation;

            // initialize recycler view
            this.recyclerView = main.findViewById(R.id.home_recycler);
            recyclerView.setHasFixedSize(true);
            setupItemClicks();

            recyclerView.setVerticalFadingEdgeEnabled(false);

            if (appContext.themeManager.isDarkTheme()) {
                main.findViewById(R.id.home_list_layout).setBackgroundColor(getResources().getColor(R.color.main_background_dark));
            } else {
                main.findViewById(R.id.home_list_layout).setBackgroundColor(getResources().getColor(R.color.card_background_light));
            }

            this.selectButton = main.findViewById(R.id.module_selector_select);
            selectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // In selectable mode the button hands every row, selected or not, to the
                    // listener and then closes the sheet. onDismiss skips reporting in this mode,
                    // so each dismissal reports at most once.
                    if (selectable && listener != null) {
                        listener.onModulesSelected(adapter.getItems());
                    }
                    dismiss();
                }
            });

            // load modules
            new LoadModulesTask().execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration c) {
        super.onConfigurationChanged(c);

        try {
            ConfigurationHelper.apply(getActivity());
            // Only an orientation change forces a rebuild. The column count is then recomputed
            // from the new width while listState keeps the scroll position.
            if (orientation != c.orientation) {
                orientation = c.orientation;
                setupRecycler(true);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext)getActivity().getApplicationContext();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog d = (BottomSheetDialog) dialog;
                FrameLayout bottomSheet = d.findViewById(com.google.android.material.R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                // The sheet opens fully expanded, skips the collapsed state and cannot be dragged
                // by the user.
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                behavior.setSkipCollapsed(true);
                behavior.setHideable(true);
                behavior.setDraggable(false);
            }
        });
        return dialog;
    }

    /**
     * Inflated without a parent, so the layout root's own layout parameters are not resolved
     * against a container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.module_selector_list, null);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Non-selectable mode reports on every dismissal, including back and outside touches,
        // once the load has created the adapter; before that nothing can have been selected.
        if (!selectable && listener != null && adapter != null) {
            listener.onModulesSelected(adapter.getItems());
        }
        super.onDismiss(dialog);

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        setMenuVisibility(true);

        // Detect orientation change
        if (orientation != getActivity().getResources().getConfiguration().orientation) {
            // This call does not force a rebuild, so it builds the grid only if none exists yet.
            // The stored orientation is updated afterwards.
            setupRecycler(false);
            orientation = getActivity().getResources().getConfiguration().orientation;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save recycler view scroll position
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            // Also kept in listState, so a later setupGridLayout within the same instance restores
            // it too.
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
            outState.putParcelable("LIST_STATE_KEY", listState);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // Held until the next setupGridLayout applies it to a new layout manager.
            listState = savedInstanceState.getParcelable("LIST_STATE_KEY");
        }
    }

    public interface SelectionListener {
        /**
         * Receives the adapter's whole row list, including the group and footer rows. Callers pick
         * out the rows whose selected flag is set.
         */
        public void onModulesSelected(List<ListItem> selectedItems);
    }
}
