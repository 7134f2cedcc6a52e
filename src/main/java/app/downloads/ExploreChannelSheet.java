/*
 * Shows a bottom sheet where the user names a channel group and ticks feed channels for it, then
 * saves it as a new group module or updates the group whose id was set. onCreate takes the
 * application context. onActivityCreated wires the toolbar, name field, save button and grid, then
 * starts LoadItemsTask. That task reads modules and feeds off the UI thread, orders them, and
 * turns each Feed module into a ChannelItem. When a group is being edited, it also fills in the
 * group's name and pre-ticks its saved members before handing the list to the adapter. Taps flip
 * an item's selection. Save runs SaveGroupTask, which stores the ticked module ids as JSON, closes
 * the sheet and notifies the listener. Orientation changes rebuild the grid and carry the scroll
 * position through listState.
 */
package app.downloads;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.view.ClearableEditText;
import com.appyet.view.FButton;
import com.appyet.view.GridSpacingDecoration;
import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.common.BackgroundTask;
import app.common.MediaTitleFormatter;
import app.feed.adapter.ExploreListAdapter;
import app.model.ChannelGroupData;
import app.feed.config.ThumbnailSettings;
import app.core.theme.ThemeHelper;
import app.util.ColorUtil;
import app.core.util.DimensionUtils;
import app.util.ErrorLogger;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import ke.news.kenya.R;

/**
 * State is held in public fields and is also reached through the static accessors at the bottom;
 * the inner tasks go through those accessors.
 */
public class ExploreChannelSheet extends BottomSheetDialogFragment implements ObservableScrollViewCallbacks {

    /**
     * Set in onCreate; nearly every other method dereferences it, so none of them may run before
     * onCreate.
     */
    public ApplicationContext context;

    // Data
    public List<com.appyet.data.Module> modules = null;
    /**
     * Keyed by module id and refilled on every load; if two feeds share a module id, the later one
     * replaces the earlier.
     */
    public Hashtable<Long, Feed> feedsByModuleId;

    /**
     * Null means a new group is being created; a non-null id means that module is being edited. It
     * must be set before onActivityCreated starts LoadItemsTask.
     */
    public Long moduleId;
    /**
     * Filled by LoadItemsTask only when a module with moduleId is found, so it stays null in
     * create mode.
     */
    public com.appyet.data.Module module;
    /**
     * Notified in SaveGroupTask.onPostExecute, after this sheet has dismissed itself.
     */
    public DismissListener listener;
    /**
     * The same list the adapter receives; the span lookup reads it to decide which rows span the
     * full width.
     */
    public List<ChannelItem> items;

    // View
    public ObservableRecyclerView recyclerView;
    public ExploreListAdapter adapter;
    /**
     * Scroll state of the layout manager, saved before a reload or in onSaveInstanceState and
     * restored into the next GridLayoutManager.
     */
    public Parcelable listState;

    /**
     * Recomputed on every updateGridLayout call from the current screen width.
     */
    public boolean isTablet;

    // Orientation
    public int lastOrientation = -1;

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // Hides the soft keyboard when a touch ends on the grid, so the group-name keyboard closes
        // once the user scrolls; nothing happens if no view has focus.
        InputMethodManager imm = (InputMethodManager)
                context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = getActivity().getCurrentFocus();
        if (null != view) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Required by ObservableScrollViewCallbacks; no action is taken here.
     */
    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    @Override
    public void onDownMotionEvent() {
    }

    /**
     * Removes index 0 until none remain, so a reload does not stack a second spacing decoration on
     * top of the first.
     */
    public final void clearItemDecorations() {
    while (recyclerView.getItemDecorationCount() > 0) {
        recyclerView.removeItemDecorationAt(0);
    }
}
/**
 * Width in dp is pixels divided by density. For example, 1080 px at density 3 gives 360 dp, a
 * phone with 3 columns. 1600 px at density 2 gives 800 dp, a tablet with 4 columns. Widths of 900
 * dp or more get 6 columns.
 */
public final void updateGridLayout() {
    Activity activity = getActivity();
    Display display = activity.getWindowManager().getDefaultDisplay();
    DisplayMetrics outMetrics = new DisplayMetrics();
    display.getMetrics(outMetrics);

    float density  = getResources().getDisplayMetrics().density;
    float dpWidth  = outMetrics.widthPixels / density;

    isTablet = dpWidth >= 600;

    // Only used when isTablet holds; phones always get 3 columns.
    int spanCount = dpWidth >= 900 ? 6 : 4;

    GridLayoutManager gridLayoutManager = new GridLayoutManager(context, isTablet ? spanCount : 3);

    gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            // Positions outside the loaded list, including any position before items is set, get a
            // single cell.
            if (items == null || position < 0 || position >= items.size())
                return 1;

            ChannelItem item = items.get(position);
            // Header, group and search rows span the whole row, for example all 3 columns on a
            // phone; every other item takes one cell.
            if (item.type != null &&
                    (item.type.equals("_HEADER") ||
                            item.type.equals("_GROUP")||
                            item.type.equals("_SEARCH"))) {
                return isTablet ? spanCount : 3;
            }
            return 1;
        }
    });

    // The saved state is applied before the manager is attached, so the grid reopens at the saved
    // scroll position.
    if (listState != null)
        gridLayoutManager.onRestoreInstanceState(listState);

    // Old decorations are cleared after attaching; refreshView adds the spacing decoration right
    // after this returns, leaving exactly one.
    recyclerView.setLayoutManager(gridLayoutManager);

    // Remove old decorations
    clearItemDecorations();
}
    /**
     * One grid cell. moduleId is null for synthetic rows such as the trailing _HEADER, so those
     * rows cannot be toggled or saved.
     */
    public class ChannelItem {
        public String name;
        public String statusLabel;
        public String icon;
        public List<String> images;
        public String type;
        public Long moduleId;
        public String guid;
        /**
         * Flipped by taps, set from saved group data on load, and read by SaveGroupTask.
         */
        public boolean selected;

        public ChannelItem(String name, String statusLabel, String type, Long moduleId, String icon, String guid, List<String> images, boolean selected) {
            this.name = name;
            this.statusLabel = statusLabel;
            this.icon = icon;
            this.images = images;
            this.type = type;
            this.moduleId = moduleId;
            this.guid = guid;
            this.selected = selected;
        }
    }

    /**
     * Reads the item from the adapter rather than from items. Only items with a module id flip,
     * and refreshItem redraws that cell.
     */
    public final void toggleItemSelection(int position)
    {
        ChannelItem item = adapter.getItem(position);
        if (item.moduleId != null)
        {
            item.selected = !item.selected;
            adapter.refreshItem(item);
        }
    }

    /**
     * A tap toggles selection; a long press is routed to onItemLongPressed.
     */
    public final void setupItemListeners() {
        RecyclerItemEvents.addTo(recyclerView)
                .setOnItemClickListener((dataSetRecyclerView, position, v) -> handleItemClick(dataSetRecyclerView, position, v));
        RecyclerItemEvents.addTo(recyclerView)
                .setOnItemLongClickListener((dataSetRecyclerView, position, v) -> handleItemLongClick(dataSetRecyclerView, position, v));
    }

    private void handleItemClick(RecyclerView parent, int position, View view)
    {
        toggleItemSelection(position);
    }

    /**
     * Forwards to onItemLongPressed, which does nothing, then returns true.
     */
    private boolean handleItemLongClick(RecyclerView parent, int position, View view) {

        onItemLongPressed(position);
        return true;
    }

    public final void onItemLongPressed(int position)
    {
    }

    /**
     * Implemented by the caller to learn that a save has finished.
     */
    public interface DismissListener
    {
        void dismiss();
    }

    public void setListener(DismissListener listener) {
        this.listener = listener;
    }

    /**
     * Call before the sheet is shown so that LoadItemsTask can pre-fill the name and selections of
     * the group being edited.
     */
    public void setModuleId(Long moduleId) {
        this.moduleId = moduleId;
    }


    /**
     * Returns early when detached. A reload, or a first call with no layout manager, rebuilds the
     * grid and adds 3 dp spacing with no edge padding. The adapter is created once with an empty
     * list and attached whenever the grid has none.
     */
    public final void refreshView(boolean isReload) {
        if (this.getActivity() == null)
            return;

        // Scroll state is captured here, before updateGridLayout replaces the manager; otherwise
        // the position would be lost on rotation.
        if (isReload && recyclerView.getLayoutManager() != null)
            listState = recyclerView.getLayoutManager().onSaveInstanceState();

        if (recyclerView.getLayoutManager() == null || isReload)
        {
            updateGridLayout();
            int spacing = DimensionUtils.dpToPx(context,3);
            int edgePadding = DimensionUtils.dpToPx(context,0);
            recyclerView.addItemDecoration(new GridSpacingDecoration(spacing, edgePadding, edgePadding));

        }

        // If adapter not created?
        if (adapter == null || recyclerView.getAdapter() == null) {
            // If we still don't have adapter, create it
            if (adapter == null) {
                // Icon-shape setting 1 picks the circular item layout and any other value the
                // square one; the real items arrive later from LoadItemsTask.onPostExecute.
                adapter = new ExploreListAdapter(context, this, new ArrayList<ChannelItem>(), context.settings.getIconShape() == 1 ? R.layout.explore_home_list_item_circle : R.layout.explore_home_list_item_square);
            }

            // Restore adapter to recyclerview
            if (recyclerView.getAdapter() == null && adapter != null) {
                recyclerView.setAdapter(adapter);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Any failure during setup is logged, and the sheet is left as far as it got.
        try {
            View view = this.getView();

            // Toolbar
            Toolbar toolbar = view.findViewById(R.id.explore_channel_group_toolbar);
            int actionBarColor = ColorUtil.parseColor(context.themeManager.getTheme().ActionBarBgColor);
            // A white action bar gets the light arrow drawables and any other colour the dark
            // ones; on API 17 and up, RTL layouts use the right-pointing arrow.
            if (actionBarColor == Color.WHITE) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && context.isRtl())
                    toolbar.setNavigationIcon(R.drawable.arrow_right_light);
                else
                    toolbar.setNavigationIcon(R.drawable.arrow_left_light);
            }
            else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && context.isRtl())
                    toolbar.setNavigationIcon(R.drawable.arrow_right_dark);
                else
                    toolbar.setNavigationIcon(R.drawable.arrow_left_dark);
            }

            ClearableEditText editText = getView().findViewById(R.id.explore_channel_group_name);
            // The clear icon sits at the start side of the text, which is the left for RTL.
            if (context.isRtl())
                editText.setClearIconLocation(ClearableEditText.Location.LEFT);
            else
                editText.setClearIconLocation(ClearableEditText.Location.RIGHT);

            if (context.themeManager.isDarkTheme())
                editText.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
            else
                editText.setTextColor(context.getResources().getColor(R.color.theme_light_title));

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            FButton saveButton = view.findViewById(R.id.explore_channel_group_save);
            saveButton.setButtonColor(context.themeManager.getPrimaryColor());
            // The name is trimmed first, so a blank or whitespace-only entry shows the required
            // error instead of saving.
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClearableEditText editText = getView().findViewById(R.id.explore_channel_group_name);
                    String name = editText.getText().toString().trim();
                    if (TextUtils.isEmpty(name))
                    {
                        editText.setError(getString(R.string.required));
                    }
                    else
                    {
                        new SaveGroupTask(name).execute();
                    }
                }
            });

            // Recorded so that onConfigurationChanged and onResume can tell when the orientation
            // has changed.
            lastOrientation = getActivity().getResources().getConfiguration().orientation;

            // RecyclerView item click
            recyclerView = view.findViewById(R.id.home_recycler);
            recyclerView.setHasFixedSize(true);
            // Listeners are set up here, once the recycler view has been found.
            setupItemListeners();

            // End of recyclerview setup
            recyclerView.setScrollViewCallbacks(this);
            recyclerView.setVerticalFadingEdgeEnabled(false);
            if (context.themeManager.isDarkTheme())
                view.findViewById(R.id.home_list_layout).setBackgroundColor(getResources().getColor(R.color.main_background_dark));
            else
                view.findViewById(R.id.home_list_layout).setBackgroundColor(getResources().getColor(R.color.card_background_light));

            // Started last because its onPreExecute reads recyclerView, which is assigned above.
            new LoadItemsTask().execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            ThemeHelper.applyTheme(getActivity());

            // Only an orientation change rebuilds the grid, and with reload true, so the column
            // count is recomputed and the scroll position kept.
            if (lastOrientation != newConfig.orientation) {
                lastOrientation = newConfig.orientation;
                refreshView(true);
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the application object to be an ApplicationContext.
        context = (ApplicationContext)getActivity().getApplicationContext();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // Each time the sheet is shown it opens fully expanded, skips the collapsed state, stays
        // hideable and cannot be dragged.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                FrameLayout bottomSheet = ((BottomSheetDialog) dialogInterface).findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                behavior.setSkipCollapsed(true);
                behavior.setHideable(true);
                behavior.setDraggable(false);
            }

        });
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the group bar tag takes the theme accent colour.
        View view = inflater.inflate(R.layout.explore_channel_group_list, null);
        view.findViewById(R.id.group_bar_tag).setBackgroundColor(context.themeManager.getAccentColor());
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        setMenuVisibility(true);

        // If the orientation changed while paused, refreshView runs with reload false. That keeps
        // any existing layout manager and only creates a missing manager or adapter.
        if (lastOrientation != getActivity().getResources().getConfiguration().orientation) {
            refreshView(false);
            lastOrientation = getActivity().getResources().getConfiguration().orientation;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under LIST_STATE_KEY, which onViewStateRestored reads back.
        if (recyclerView != null && recyclerView.getLayoutManager() != null)
        {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
            outState.putParcelable("LIST_STATE_KEY", listState);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // The restored state is applied by the next updateGridLayout call.
        if (savedInstanceState != null)
            listState = savedInstanceState.getParcelable("LIST_STATE_KEY");
    }

    /**
     * Writes the group in the background, then closes the sheet on completion.
     */
    public class SaveGroupTask extends BackgroundTask<Void, Void, Void> {
        public String groupName;
        public com.appyet.data.Module createdModule;

        public SaveGroupTask(String groupName) {
            this.groupName = groupName;
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... params) {
            ChannelGroupData data = new ChannelGroupData();
            data.moduleIds = new ArrayList<Long>();
            // Collects the ticked module ids in adapter order; rows without a module id are
            // skipped.
            for (ChannelItem item : getAdapter(ExploreChannelSheet.this).getItems())
                if (item.selected && item.moduleId != null)
                    data.moduleIds.add(item.moduleId);

            // With a module id the existing group is updated with the new name and members;
            // otherwise a new group module is inserted.
            if (getModuleId(ExploreChannelSheet.this) != null) {
                // Edit existing group
                context.dataManager.updateFeedGroup(getModuleId(ExploreChannelSheet.this),groupName,  new Gson().toJson(data));
            }
            else {
                // Create new group
                if (TextUtils.isEmpty(groupName)) {
                    // An empty name inserts nothing, yet onPostExecute still closes the sheet.
                    return null;
                }

                createdModule = new com.appyet.data.Module();
                createdModule.setType("FeedGroup");
                createdModule.setName(groupName);
                createdModule.setGroupName("CreatedByUser");
                createdModule.setSortOrder(0);
                // The guid is built from the name, for example the name News gives FeedGroup:News.
                createdModule.setGuid("FeedGroup:" + groupName);
                createdModule.setIcon(null);
                createdModule.setIsCheckable(true);
                createdModule.setIsExplorable(true);
                createdModule.setIsAdded(true);
                createdModule.setIsTab(true);
                createdModule.setIsCreatedByUser(true);
                // The same JSON shape is parsed back in LoadItemsTask.onPostExecute to pre-tick
                // members.
                createdModule.setJsonData(new Gson().toJson(data));

                context.dataManager.insertModule(createdModule);
            }

            return null;
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPostExecute(Void result) {

            // The sheet is closed first, then the listener is told, if one was set.
            ExploreChannelSheet.this.dismiss();
            if (getListener(ExploreChannelSheet.this) != null)
                getListener(ExploreChannelSheet.this).dismiss();
        }
    }

    /**
     * Builds the channel list off the UI thread and hands it to the adapter afterwards.
     */
    public class LoadItemsTask extends BackgroundTask<Void, Void, Void> {
        public List<ChannelItem> loadedItems;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Acts only when an adapter already exists but is detached from the grid; it then also
            // builds a layout manager if none is set.
            if (getRecyclerView(ExploreChannelSheet.this).getAdapter() == null && getAdapter(ExploreChannelSheet.this) != null) {
                getRecyclerView(ExploreChannelSheet.this).setAdapter(getAdapter(ExploreChannelSheet.this));

                if (getRecyclerView(ExploreChannelSheet.this).getLayoutManager() == null)
                    ExploreChannelSheet.this.updateGridLayout();
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                List<com.appyet.data.Module> allModules = context.dataManager.getModules();
                for (com.appyet.data.Module m : allModules)
                {
                    // Finds the module being edited; with a null moduleId nothing matches and
                    // module stays null.
                    if (m.getModuleId().equals(getModuleId(ExploreChannelSheet.this)))
                    {
                       setModule(ExploreChannelSheet.this, m);
                       break;
                    }
                }

                // Feeds
                List<Feed> feeds = context.dataManager.getFeeds();
                if (feedsByModuleId == null)
                    feedsByModuleId = new Hashtable<Long, Feed>();
                else
                    feedsByModuleId.clear();
                if (feeds != null) {
                    for (Feed feed : feeds)
                        feedsByModuleId.put(feed.getModuleId(), feed);
                }

                Hashtable<String, com.appyet.data.Module> moduleByGuid = new Hashtable<>();
                for (com.appyet.data.Module m : allModules)
                    moduleByGuid.put(m.getGuid(),m);

                List<com.appyet.data.Module> initFeedModules = new ArrayList<>();
                List<com.appyet.data.Module> allOtherTypeModules = new ArrayList<>();
                List<com.appyet.data.Module> allOtherStickOnTopModule = new ArrayList<>();
                List<com.appyet.data.Module> allOtherNotStickOnTopModule = new ArrayList<>();

                // Loop through allModules, process and split to correct sections
                for (com.appyet.data.Module module : allModules) {
                    // Feed modules are set aside so they can be placed as a block, either at the
                    // explore placeholder or at the front.
                    if (module.getType().equals("Feed"))
                        initFeedModules.add(module);
                    else
                        allOtherTypeModules.add(module);
                }

                setModules(ExploreChannelSheet.this, new ArrayList<com.appyet.data.Module>());
                for (com.appyet.data.Module m : allOtherTypeModules)
                {
                    // A placeholder whose guid matches the explore feed guid is replaced, at its
                    // own position, by every Feed module, each taking the placeholder's group
                    // name. Other placeholders are dropped. Non-placeholder modules are kept
                    // unless the user created them.
                    if (m.getType().equals("Placeholder"))
                    {
                        // When this placeholder is the explore feed placeholder,
                        // put all feed modules in this placeholder
                        if (context.metadata.MetadataSetting.ExploreFeedModuleGuid != null) {
                            if (m.getGuid().equals(context.metadata.MetadataSetting.ExploreFeedModuleGuid)) {
                                for (com.appyet.data.Module feedModule : initFeedModules) {
                                    // Set correct group name to feed module
                                    feedModule.setGroupName(m.getGroupName());
                                    getModules(ExploreChannelSheet.this).add(feedModule);
                                }

                                // Clear all feed modules and set it back to new arrangement
                                initFeedModules.clear();
                            }
                        }
                    }
                    else
                    {
                        if (!m.getIsCreatedByUser())
                            getModules(ExploreChannelSheet.this).add(m);
                    }
                }

                // Without a matching placeholder, the feeds go first. For example, Settings, Feed
                // A, Feed B becomes Feed A, Feed B, Settings.
                if (initFeedModules.size() > 0) {
                    // Placeholder guid is not set or not found, we are going to put all feed modules as 1st item
                    getModules(ExploreChannelSheet.this).addAll(0, initFeedModules);
                    initFeedModules.clear();
                }

                // Separate sticky or not added modules from the rest
                for (com.appyet.data.Module m : getModules(ExploreChannelSheet.this))
                {
                    // Sticky modules and modules not yet added move ahead of the rest, each group
                    // keeping its relative order.
                    if (m.getIsStickyOnTop())
                        allOtherStickOnTopModule.add(m);
                    else if (!m.getIsAdded())
                        allOtherStickOnTopModule.add(m);
                    else
                        allOtherNotStickOnTopModule.add(m);
                }

                getModules(ExploreChannelSheet.this).clear();
                getModules(ExploreChannelSheet.this).addAll(allOtherStickOnTopModule);
                getModules(ExploreChannelSheet.this).addAll(allOtherNotStickOnTopModule);

                // Process all modules to proper UI
                loadedItems = new ArrayList<ChannelItem>();
                if (getModules(ExploreChannelSheet.this) != null && getModules(ExploreChannelSheet.this).size() > 0) {
                    for (int i = 0; i < getModules(ExploreChannelSheet.this).size(); i++) {
                        com.appyet.data.Module module = getModules(ExploreChannelSheet.this).get(i);
                        // Only Feed modules become grid items. A missing icon becomes feed.webp,
                        // and .png names are rewritten, for example a.png becomes a.webp.
                        if (module.getType().equals("Feed"))
                        {
                            if (module.getIcon() == null) {
                                if (module.getType().equals("Feed"))
                                    module.setIcon("feed.webp");
                                else if (module.getType().equals("Downloads"))
                                    module.setIcon("download.webp");
                                else if (module.getType().equals("Sync"))
                                    module.setIcon("sync_now.webp");
                                else if (module.getType().equals("Themes"))
                                    module.setIcon("switch_theme.webp");
                                else if (module.getType().equals("Settings"))
                                    module.setIcon("settings.webp");
                                else if (module.getType().equals("Explore"))
                                    module.setIcon("explore.webp");
                                else if (module.getType().equals("Media"))
                                    module.setIcon("media_player.webp");
                                else
                                    module.setIcon("feed.webp");
                            }
                            else
                            {
                                if (module.getIcon().endsWith(".png")) // Force WebP
                                    module.setIcon(module.getIcon().replace(".png", ".webp"));
                            }

                            // Can be null when no feed carries this module id; it is passed on to
                            // getModuleImageUrls as is.
                            Feed feed = feedsByModuleId.get(module.getModuleId());
                            List<String> images = context.getModuleImageUrls(module, feed, ThumbnailSettings.ThumbnailSize.Launcher);
                            ChannelItem item = new ChannelItem(
                                    MediaTitleFormatter.format(context,module.getName()), // name
                                    module.getStatusLabel(),
                                    module.getType(),
                                    module.getModuleId(),
                                    module.getIcon(),
                                    module.getGuid(),
                                    images,
                                    false);

                            loadedItems.add(item);
                        }
                    }
                }

                // A trailing row with no module id spans the full width and can never be ticked.
                loadedItems.add(new ChannelItem("", null, "_HEADER", null, null, "_HEADER", null, false));


            } catch (Exception ex) {
                // A failure is only logged, so loadedItems may be partial, or still null if the
                // failure came before it was created.
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                // The view lookups below would fail once the fragment is detached.
                if (!ExploreChannelSheet.this.isAdded()) {
                    // Stop this call because the fragment is no longer added
                    return;
                }

                // In edit mode, fills in the group's name and ticks each saved member.
                if (getModule(ExploreChannelSheet.this) != null) {
                    ClearableEditText editText = getView().findViewById(R.id.explore_channel_group_name);
                    editText.setText(MediaTitleFormatter.format(context, getModule(ExploreChannelSheet.this).getName()));

                    ChannelGroupData data = new Gson().fromJson(getModule(ExploreChannelSheet.this).getJsonData(), ChannelGroupData.class);
                    if (data != null)
                    {
                        // Each saved id ticks the first item with that module id; ids with no
                        // matching item are ignored.
                        for (Long moduleId : data.moduleIds)
                        {
                            if (moduleId != null) {
                                for (ChannelItem item : loadedItems) {
                                    if (item.moduleId != null && item.moduleId.equals(moduleId))
                                    {
                                        item.selected = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                // Items are set before refreshView, so the span lookup sees the final list when
                // the grid is built.
                setItems(ExploreChannelSheet.this, loadedItems);

                // Creates a missing layout manager or adapter without reloading, then the adapter
                // receives the items.
                refreshAdapter(ExploreChannelSheet.this, false);
                if (getAdapter(ExploreChannelSheet.this) != null) {
                    getAdapter(ExploreChannelSheet.this).setItems(loadedItems);
                }

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * Static helpers that delegate to or expose the fragment's own members, used by the inner
     * tasks.
     */
    public static void refreshAdapter(ExploreChannelSheet frg, boolean reload) {
        frg.refreshView(reload);
    }

    public static void applyGridLayout(ExploreChannelSheet frg) {
        frg.updateGridLayout();
    }

    public static boolean isTablet(ExploreChannelSheet frg) {
        return frg.isTablet;
    }

    public static ExploreListAdapter getAdapter(ExploreChannelSheet frg) {
        return frg.adapter;
    }

    public static ObservableRecyclerView getRecyclerView(ExploreChannelSheet frg) {
        return frg.recyclerView;
    }

    public static Long getModuleId(ExploreChannelSheet frg) { return frg.moduleId; }
    public static com.appyet.data.Module getModule(ExploreChannelSheet frg) { return frg.module; }
    public static com.appyet.data.Module setModule(ExploreChannelSheet frg, com.appyet.data.Module module) { return frg.module = module; }


    public static List<com.appyet.data.Module> getModules(ExploreChannelSheet frg) { return frg.modules; }
    public static List<com.appyet.data.Module> setModules(ExploreChannelSheet frg, List<com.appyet.data.Module> modules) { return frg.modules = modules; }
    public static List<ChannelItem> getItems(ExploreChannelSheet frg) { return frg.items; }
    public static List<ChannelItem> setItems(ExploreChannelSheet frg, List<ChannelItem> items) { return frg.items = items; }
    public static DismissListener getListener(ExploreChannelSheet frg) { return frg.listener; }
}
