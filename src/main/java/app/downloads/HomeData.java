package app.downloads;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.Module;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.player.dialog.MaxWidthBottomSheetDialog;
import app.feed.adapter.HomeListAdapter;
import app.feed.config.ThumbnailSettings;
import app.model.ChannelGroupData;
import app.util.ColorUtil;
import app.core.util.DimensionUtils;
import app.util.ErrorLogger;
import app.core.theme.ThemeHelper;
import app.core.sync.SearchSyncListener;
import app.core.sync.SyncBroadcastReceiver;
import app.common.BackgroundTask;
import app.common.MediaTitleFormatter;
import app.ui.MenuIconTinter;
import ui.bottomsheet.BottomSheetMenu;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import ke.news.kenya.R;

/**
 * The Home Fragment
 */
public class HomeData extends Fragment implements ObservableScrollViewCallbacks, SwipeRefreshLayout.OnRefreshListener, SearchSyncListener, SearchView.OnQueryTextListener, SearchView.OnCloseListener, SearchView.OnSuggestionListener {

    public static String sharedKey = "gsegn443gfeg543";

    public final Handler handler = new Handler();

    public ObservableRecyclerView recyclerView;
    public ApplicationContext context;
    public Parcelable listState;
    public MainActivity activity;

    /**
     * Stays -1 until it is read in onActivityCreated.
     */
    public int orientation = -1;
    public boolean hidden = false;
    public Long moduleId;
    public boolean paused;
    public SearchView searchView;
    public MenuItem menuItem = null;
    public SyncBroadcastReceiver receiver;
    public HomeListAdapter adapter;
    public List<HomeItem> items;
    public List<Module> modules = null;
    public boolean loading = false;
    public boolean firstLoad = true;
    public MultiSwipeRefreshLayout swipeRefresh;
    /**
     * Counts loads started since the spinner was last stopped.
     */
    public int pendingRefreshCount;
    public boolean isTablet;
    public TextView appBarSearch;
    public AppBarLayout appBarLayout;

    public int layoutMode = 0;

    public MetadataModule homeModule;

    public LoadModulesTask loadTask;
    public Hashtable<Long, Long> queryCounts;
    public Hashtable<Long, Feed> feedsByModule;

    /**
     * One grid cell or divider. Divider rows have an empty title and no type.
     */
    public class HomeItem {
        public String title;
        public String statusLabel;
        public Long moduleId;
        public String icon;
        public boolean isDivider = false;
        public boolean isLast = false;
        public boolean sticky = false;
        public String type;
        public String guid;
        public List<String> images;
        public boolean createdByUser;

        public HomeItem(String title, String statusLabel, String type, Long moduleId, String icon, boolean isDivider, String guid, boolean sticky, List<String> images, boolean createdByUser) {
            this.title = title;
            this.statusLabel = statusLabel;
            this.isDivider = isDivider;
            this.icon = icon;
            this.images = images;
            this.type = type;
            this.moduleId = moduleId;
            this.guid = guid;
            this.sticky = sticky;
            this.createdByUser = createdByUser;
        }
    }
    
    /**
     * Returns true when the item may be modified, and showContextMenu offers "unsubscribe" only
     * then. User-created items always pass. When explore feeds are on, items with no metadata or
     * with explorable metadata pass. When they are off, only items with no metadata pass.
     */
    public final boolean isModifiable(HomeItem item) {
    	// User-created
    	if (item.createdByUser)
    		return true;

        MetadataModule m = context.moduleManager.getModuleByGuid(item.guid);
        if (context.moduleManager.isExploreAvailable() && context.metadata.MetadataSetting.IsAllowExploreFeed) {
            // Allow Explore Feed
            if (m == null) {
                // no metadata found, allow to be modified
                return true;
            } else if (m.IsExplorable) {
                // metadata marked as exploreable, allow to be modified
                return true;
            } else {
                // metadata not exploreable (protected), do not allow unsubscribe
                return false;
            }
        } else {
            // explore allowed is off, check if this is a metadata
            if (m == null) {
                // no metadata found, allow to be modified
                return true;
            } else {
                // metada found, do not allow modifying
                return false;
            }
        }
    }

    /**
     * Width in dp decides the grid. For example, 1080 px at density 2.625 is about 411 dp, which
     * gives a phone with 4 columns. Devices at 600 dp or wider count as tablets, and they get 6
     * columns only at 900 dp or wider.
     */
    public final void updateGridLayout() {
        // create new GridLayoutManager
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density  = getResources().getDisplayMetrics().density;
        float dpWidth  = outMetrics.widthPixels / density;

        isTablet = (dpWidth >= 600);
        final int span = (dpWidth >= 900) ? 6 : 4;

        final GridLayoutManager layoutManager = new GridLayoutManager(context, isTablet ? span : 4);

        // Dividers take the full row, every other item takes one cell
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (items != null && position >= 0 && position < items.size()) {
                    HomeItem item = items.get(position);
                    if (item.isDivider)
                        return isTablet ? span : 4;

                    else if (item.type != null && item.type.equals("Explore"))
                        return 1;
                }
                return 1;
            }
        });
        // Applied before the manager is attached, so scroll position survives a layout rebuild.
        if (listState != null) {
            layoutManager.onRestoreInstanceState(listState);
        }
        recyclerView.setLayoutManager(layoutManager);
        // Leaves the recycler with no decorations after every rebuild.
        clearItemDecorations();
    }

    public final void clearItemDecorations() {
        while (recyclerView.getItemDecorationCount() > 0)
            recyclerView.removeItemDecorationAt(0);
    }


    /**
     * Heights in dp: 48 in landscape and 56 in portrait, plus 50 when the tab bar is shown. Used
     * to offset the refresh spinner.
     */
    public int getToolbarHeight() {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (activity.hasTabBar())
                return DimensionUtils.dpToPx(context, 98);
            else
                return DimensionUtils.dpToPx(context, 48);
        } else {
            if (activity.hasTabBar())
                return DimensionUtils.dpToPx(context, 106);
            else
                return DimensionUtils.dpToPx(context, 56);
        }
    }

    private void hideSwipeRefresh() {
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    public class MarkFeedReadTask extends BackgroundTask<Void, Void, Void> {
        public HomeItem hi;

        public MarkFeedReadTask(HomeItem hi) {
            this.hi = hi;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (hi == null) {
                    // mark all read
                    context.dataManager.refreshAllFeeds();

                } else if (hi.type.equals("Feed") || hi.type.equals("Media")) {
                    // mark feed read
                    context.dataManager.markModuleRead(hi.moduleId);

                } else if (hi.type.equals("FeedGroup")) {
                    // mark feed group read
                    context.dataManager.markModuleRead(hi.moduleId);

                } else if (hi.type.equals("FeedQuery")) {
                    // mark feed query read
                    for (MetadataModuleFeedSql m : context.metadata.MetadataModuleFeedSqls) {
                        for (MetadataModule module : context.metadata.MetadataModules) {
                            // For a query item, only the first SQL query whose module Guid matches
                            // is refreshed, then the loop stops.
                            if (module.Id == m.ModuleId) {
                                if (module.Guid.equals(hi.guid)) {
                                    context.dataManager.executeQuery(m.Query);
                                    return null;
                                }
                            }
                        }
                    }
                }

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The fragment may have been detached while the task ran; without this check
            // getResources and the views would fail.
            if (!isAdded()) return;

            new LoadModulesTask().execute();
            activity.updateUnreadCounts();
        }
    }

    public class ToggleStickyTask extends BackgroundTask<Void, Void, Void> {
        public HomeItem hi;
        public int position;
        public Long id;

        public ToggleStickyTask(int position) {
            this.position = position;
            // The item and its id are read when the task is built, on the UI thread, so later list
            // changes don't redirect the toggle.
            hi = adapter.getItem(position);
            this.id = hi.moduleId;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (this.hi.sticky) {
                    // setSticky(false)
                    this.hi.sticky = false;
                    context.dataManager.setModuleSticky(this.id, false);
                    this.hi.sticky = false;
                } else {
                    // setSticky(true)
                    this.hi.sticky = true;
                    context.dataManager.setModuleSticky(this.id, true);
                    this.hi.sticky = true;
                }

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) return;

            new LoadModulesTask().execute();
        }
    }

    public class RemoveFeedTask extends BackgroundTask<Void, Void, Void> {

        public HomeItem hi;

        public RemoveFeedTask(HomeItem hi) {
            this.hi = hi;
        }

        @Override
        public void onPreExecute() {
            // The row is removed from the adapter on the UI thread before the database work
            // starts, so it disappears at once. reloadModules then rebuilds the list from storage.
            adapter.removeItem(hi);
        }

        @Override
        public Void doInBackground(Void... params) {
            context.dataManager.setModuleActive(hi.moduleId, false);
            // Only plain feeds clear the feed cache; Media and other types do not.
            if (hi.type.equals("Feed")) {
                context.dataManager.cleanUp();
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) return;

            reloadModules();
            // The module may have been a tab
            ((HomeTabFragment) getParentFragment()).new LoadTabsTask().execute();
        }
    }

    public class LoadModulesTask extends BackgroundTask<Void, Void, Void> {
        public ArrayList<HomeItem> sections;
        public boolean changed = false;

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            startRefresh();

            if (recyclerView.getAdapter() == null && adapter != null) {
                recyclerView.setAdapter(adapter);
                if (recyclerView.getLayoutManager() == null)
                    updateGridLayout();
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Get Sorting Pref 0 = Default, 1 = Unread Top
                boolean unreadTop = context.settings.getSortBy() == 1 ? true : false;

                List<Module> allModules = context.dataManager.getModules();
                List<Feed> feeds = context.dataManager.getFeeds();
                if (feedsByModule == null) feedsByModule = new Hashtable<Long, Feed>();
                else feedsByModule.clear();
                if (feeds != null) {
                    for (Feed f : feeds) {
                        // If two feeds share a module id, the later one in the list wins.
                        feedsByModule.put(f.getModuleId(), f);
                    }
                }

                if (queryCounts == null) queryCounts = new Hashtable<Long, Long>();
                else queryCounts.clear();
                // A query count is keyed by the stored module's id. The link runs from the SQL
                // entry to the metadata module with the same Id, then to the stored module with
                // the same Guid. Only the first stored module that matches is used.
                for (MetadataModuleFeedSql m : context.metadata.MetadataModuleFeedSqls) {
                    for (MetadataModule module : context.metadata.MetadataModules) {
                        if (module.Id == m.ModuleId) {
                            for (Module module2 : allModules) {
                                if (module.Guid.equals(module2.getGuid())) {
                                    queryCounts.put(module2.getModuleId(), context.dataManager.countQuery(m.Query));
                                    break;
                                }
                            }
                        }
                    }
                }

                // Update Labels on Modules
                if (allModules != null && allModules.size() > 0) {
                    for (int i = 0; i < allModules.size(); i++) {
                        Module m = allModules.get(i);
                        if (m.getType() != null) {
                            if (m.getType().equals("Feed") || m.getType().equals("Media")) {
                                Feed f = feedsByModule.get(m.getModuleId());
                                int unreadCount = 0;
                                if (f != null) {
                                    unreadCount += f.getUnreadCount();
                                }
                                // A feed's label is its unread count as text (12 unread gives
                                // "12") and is cleared at 0. changed is set only when the label
                                // actually differs; FeedQuery labels always set it.
                                if (m.getStatusLabel() != null) {
                                    if (unreadCount == 0) {
                                        m.setStatusLabel(null);
                                        changed = true;
                                    } else if (!m.getStatusLabel().equals(String.valueOf(unreadCount))) {
                                        m.setStatusLabel(String.valueOf(unreadCount));
                                        changed = true;
                                    }
                                } else {
                                    if (unreadCount != 0) {
                                        m.setStatusLabel(String.valueOf(unreadCount));
                                        changed = true;
                                    }
                                }

                            } else if (m.getType().equals("FeedQuery")) {
                                Long unreadCount = queryCounts.get(m.getModuleId());
                                if (unreadCount != null && unreadCount > 0) {
                                    m.setStatusLabel(String.valueOf(unreadCount));

                                } else {
                                    m.setStatusLabel(null);
                                }
                                changed = true;
                            }
                        }
                    }
                }

                List<Module> customModules = new ArrayList<>();
                List<Module> feedsWithoutLabel = new ArrayList<>();
                List<Module> feedsWithLabel = new ArrayList<>();
                List<Module> feedGroups = new ArrayList<>();
                List<Module> forums = new ArrayList<>();
                List<Module> listSticky = new ArrayList<>();
                List<Module> listItems = new ArrayList<>();

                for (Module m : allModules) {
                    if (m.getType().equals("Feed") || m.getType().equals("Media")) {
                        // With unread-on-top sorting, feeds with an unread label are kept apart
                        if (!unreadTop) {
                            feedsWithoutLabel.add(m);
                        } else {
                            if (TextUtils.isEmpty(m.getStatusLabel())) {
                                feedsWithoutLabel.add(m);
                            } else {
                                feedsWithLabel.add(m);
                            }
                        }
                    } else if (m.getType().equals("FeedGroup")) {
                        feedGroups.add(m);

                    } else if (m.getType().equals("Forum")) {
                        forums.add(m);

                    } else {
                        customModules.add(m);
                    }
                }

                for (Module m : feedGroups) {
                    ChannelGroupData data = new Gson().fromJson(m.getJsonData(), ChannelGroupData.class);
                    long unreadCount = context.dataManager.countGroup(data.moduleIds);
                    // A group label shows its unread count and is cleared at zero.
                    if (unreadCount > 0) {
                        m.setStatusLabel(String.valueOf(unreadCount));
                    } else {
                        m.setStatusLabel(null);
                    }
                }

                modules = new ArrayList<>();
                for (Module m : customModules) {
                    if (m.getType().equals("Placeholder")) {
                        // An explore-feed placeholder is replaced, at its own position, by all
                        // feed groups and then all feeds, each taking the placeholder's group
                        // name. The lists are then cleared so the prepends below skip them. The
                        // placeholder itself is never added.
                        if (context.metadata.MetadataSetting.ExploreFeedModuleGuid != null && m.getGuid().equals(context.metadata.MetadataSetting.ExploreFeedModuleGuid)) {
                            for (Module f : feedGroups) {
                                f.setGroupName(m.getGroupName());
                                modules.add(f);
                            }
                            feedGroups.clear();
                            // following section will add ExplorableFeed items
                            if (!unreadTop) {
                                for (Module f : feedsWithoutLabel) {
                                    f.setGroupName(m.getGroupName());
                                    modules.add(f);
                                }
                            } else {
                                for (Module f : feedsWithLabel) {
                                    f.setGroupName(m.getGroupName());
                                    modules.add(f);
                                }
                                for (Module f : feedsWithoutLabel) {
                                    f.setGroupName(m.getGroupName());
                                    modules.add(f);
                                }
                            }
                            feedsWithoutLabel.clear();
                            feedsWithLabel.clear();
                        }
                        // The same position-takeover rule applies to forums at the explore-forum
                        // placeholder.
                        if (context.metadata.MetadataSetting.ExploreForumModuleGuid != null && m.getGuid().equals(context.metadata.MetadataSetting.ExploreForumModuleGuid)) {
                            for (Module f : forums) {
                                f.setGroupName(m.getGroupName());
                                modules.add(f);
                            }
                            forums.clear();
                        }
                    } else {
                        // modules created by the user are not listed here
                        if (!m.getIsCreatedByUser())
                            modules.add(m);
                    }
                }
                // The prepends run in this order, so the list ends up as forums, then feeds, then
                // feed groups, then everything else. With unread-on-top, unlabelled feeds are
                // inserted first and labelled feeds land in front of them. Only modules not
                // already placed at an explore placeholder are prepended here.
                if (feedGroups.size() > 0) {
                    modules.addAll(0, feedGroups);
                    feedGroups.clear();
                }

                // following section will add Topfeed items
                if (!unreadTop) {
                    if (feedsWithoutLabel.size() > 0) {
                        modules.addAll(0, feedsWithoutLabel);
                        feedsWithoutLabel.clear();
                    }
                } else {
                    if (feedsWithoutLabel.size() > 0) {
                        modules.addAll(0, feedsWithoutLabel);
                        feedsWithoutLabel.clear();
                    }

                    if (feedsWithLabel.size() > 0) {
                        modules.addAll(0, feedsWithLabel);
                        feedsWithLabel.clear();
                    }
                }

                if (forums.size() > 0) {
                    modules.addAll(0, forums);
                    forums.clear();
                }

                // add Sticky On Top and into top position
                for (Module m : modules) {
                    if (m.getIsStickyOnTop()) {
                        listSticky.add(m);
                    } else {
                        listItems.add(m);
                    }
                }
                // This is a stable split: sticky modules move to the front, and both groups keep
                // the order built above.
                modules.clear();
                modules.addAll(listSticky);
                modules.addAll(listItems);

                sections = new ArrayList<>();
                // Leading divider with id -1. The trailing divider below uses -2, so the two edge
                // rows have distinct ids and can be told apart from inner "Divider" rows, whose id
                // is null.
                sections.add(new HomeItem("", null, null, -1L, null, true, null, false, null, false));

                loading = false;
                if (!loading) {
                    // load all module sections
                    if (modules != null && modules.size() > 0) {

                        HomeItem hi = null;
                        for (int i = 0; i < modules.size(); i++) {
                            // GroupDivider, Settings, Downloads, Themes, Sync and Home modules are
                            // always left out. In navigation mode "T", any other module is also
                            // left out unless it is launcher-visible, of type Explore or a
                            // channel the user has subscribed to.
                            Module m = modules.get(i);

                            // only these sections loaded in tabbar Nav mode
                            if (m.getType().equals("GroupDivider")
                                    || m.getType().equals("Settings")
                                    || m.getType().equals("Downloads")
                                    || m.getType().equals("Themes")
                                    || m.getType().equals("Sync")
                                    || m.getType().equals("Home")
                                    || (context.metadata.MetadataSetting.NavigationMode.equals("T") && !(
                                       m.getType().equals("Settings")
                                    || m.getType().equals("Downloads")
                                    || m.getType().equals("Sync")
                                    || m.getType().equals("Themes")
                                    || m.getType().equals("Explore")
                                    || m.getType().equals("GroupDivider")
                                    || m.getType().equals("Placeholder")
                                    || m.getType().equals("Home")
                                    || m.getIsHomeLauncherVisible()
                                    || m.getIsCreatedByUser() && m.getIsAdded()))) {
                                // do not print module if it is not LauncherVisible)
                            } else {

                                if (m.getType().equals("Divider")) {
                                    sections.add(new HomeItem("", null, null, null, null, true, null, false, null, false));
                                } else {
                                    // module section
                                    Feed feed = feedsByModule.get(m.getModuleId());
                                    ArrayList<String> images = context.getModuleImageUrls(m, feed, ThumbnailSettings.ThumbnailSize.Launcher);
                                    hi = new HomeItem(MediaTitleFormatter.format(context, m.getName()), m.getStatusLabel(), m.getType(), m.getModuleId(), m.getIcon(), false, m.getGuid(), m.getIsStickyOnTop(), images, m.getIsCreatedByUser());
                                    sections.add(hi);
                                }
                            }
                        }
                        // Marks the last module row added. hi still holds the last item created
                        // inside the loop, and divider rows never replace it.
                        if (hi != null)
                            hi.isLast = true;

                    }
                    loading = true;
                }

                sections.add(new HomeItem("", null, null, -2L, null, true, null, false, null, false));

            } catch (Exception e) {
                ErrorLogger.log(e);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!isAdded()) return;

                scheduleStopRefresh();

                // items keeps the full unfiltered list so the search filter always starts from the
                // latest load.
                items = sections;
                setupAdapter(false);
                if (adapter != null) adapter.updateItems(sections);
                updateTitle();
                // Clearing the reference lets reloadModules start the next load.
                loadTask = null;

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            int progressBarStartMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
            int progressBarEndMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
            int actionBarSize = getToolbarHeight();
            // Pushes the spinner below the toolbar. For example, 56 dp at density 3 is 168 px
            // added to both margins.
            swipeRefresh.setProgressViewOffset(false,
                    progressBarStartMargin + actionBarSize,
                    actionBarSize + progressBarEndMargin);
        }
    }

    public final void syncAll() {
        context.syncManager.syncModule(null, true);
    }

    public final void scheduleStopRefresh() {
        // Resetting to 0 rather than decrementing cancels every pending startRefresh check at
        // once, even if several loads overlap.
        pendingRefreshCount = 0;
        swipeRefresh.postDelayed(() -> hideSwipeRefresh(), 500);
    }

    public final void setupItemListeners() {
        RecyclerItemEvents.addTo(recyclerView).setOnItemClickListener((parent, position, v) -> onItemClick(parent, position, v));
        RecyclerItemEvents.addTo(recyclerView).setOnItemLongClickListener((parent, position, v) -> onItemLongClick(parent, position, v));
    }

    private boolean onItemLongClick(RecyclerView parent, int position, View v) {
        showContextMenu(position);
        return true;
    }

    private void onItemClick(RecyclerView parent, int position, View v) {
        openItem(position);
    }

    /**
     * With force, the scroll state is saved first so the rebuilt grid can restore it. The adapter
     * starts empty and is filled by updateItems.
     */
    public final void setupAdapter(boolean force) {
        if (getActivity() == null) return;

        if (force) {
            // save current list state if available
            if (recyclerView.getLayoutManager() != null)
                listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }

        // if getLayoutManager is not set create new GridLayoutManager
        if (recyclerView.getLayoutManager() == null || force)
            updateGridLayout();

        // if adapter is null created adapter and add it to recyclerView
        if (adapter == null || recyclerView.getAdapter() == null) {
            if (adapter == null) {
                // ListItem type
                int layoutId = context.settings.getIconShape() == 1 ? R.layout.home_list_item_circle : R.layout.home_list_item_square;
                adapter = new HomeListAdapter(context,
                        new ArrayList<>(),
                        layoutId, activity.hasTabBar());
                adapter.setHasStableIds(true);
            }
            if (recyclerView.getAdapter() == null && adapter != null) {
                recyclerView.setAdapter(adapter);
            }
        }
    }

    public final void toggleLayoutMode() {
        if (context.settings.getIconShape() == 0) {
            context.settings.setIconShape(1);
        } else {
            context.settings.setIconShape(0);
        }
        // Dropping the adapter makes setupAdapter build a new one with the newly chosen item
        // layout on the next load.
        adapter = null;
        recyclerView.setAdapter(adapter);
        new LoadModulesTask().execute();
    }

    public final void confirmMarkAllRead() {
        try {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // A null item means every feed is marked read.
                            new MarkFeedReadTask(null).execute();
                            break;
                    }
                }
            };

            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
            builder.setMessage(R.string.confirm_message)
                    .setPositiveButton(getString(R.string.ok), dialogClickListener)
                    .setNegativeButton(getString(R.string.cancel), dialogClickListener)
                    .show();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void markSectionRead(int position) {
        try {
            HomeItem hi = adapter.getItem(position);
            // Only these four types have unread state to clear.
            if (hi != null && (hi.type.equals("Feed") || hi.type.equals("FeedQuery") || hi.type.equals("FeedGroup") || hi.type.equals("Media"))) {
                new MarkFeedReadTask(hi).execute();
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void openItem(int position) {
        HomeItem hi = adapter.getItem(position);
        ((MainActivity) getActivity()).openModule(hi.type, hi.moduleId, hi.guid, true, true);
    }


    public final void showContextMenu(int position) {
        HomeItem hi = adapter.getItem(position);
        // Divider rows have no type, so long-pressing them shows nothing.
        if (hi.type == null)
            return;

        // create context menu
        int sheetTheme = context.themeManager.isDarkTheme() ? R.style.BottomSheetDialogDark : R.style.BottomSheetDialogLight;
        MaxWidthBottomSheetDialog dialog = new MaxWidthBottomSheetDialog(getActivity(), sheetTheme);

        BottomSheetMenu menuSheet = new BottomSheetMenu(getActivity(), BottomSheetMenu.Type.LIST, null, new BottomSheetMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (menuItem.getItemId() == R.id.home_context_menu_mark_all_read) {
                    markSectionRead(position);
                    return true;
                } else if (menuItem.getItemId() == R.id.home_context_menu_sticky_on_top || menuItem.getItemId() == R.id.home_context_menu_remove_from_top) {
                    toggleSticky(position);
                    return true;
                } else if (menuItem.getItemId() == R.id.home_context_menu_unsubscribe) {
                    confirmRemove(position);
                    return true;
                }
                return true;
            }
        }, context.themeManager.isDarkTheme());

        List<Integer> excluded = new ArrayList<>();
        // Only one of "sticky on top" and "remove from top" is ever offered, matching the item's
        // current state.
        if (hi.sticky) {
            excluded.add(R.id.home_context_menu_sticky_on_top);
        } else {
            excluded.add(R.id.home_context_menu_remove_from_top);
        }
        // Without a label there is nothing unread, so "mark read" is hidden.
        if (TextUtils.isEmpty(hi.statusLabel)) {
            excluded.add(R.id.home_context_menu_mark_all_read);
        }

        if (!isModifiable(hi)) {
            excluded.add(R.id.home_context_menu_unsubscribe);
        }

        menuSheet.inflateMenu(R.menu.home_context_menu, excluded);
        if (context.themeManager.isDarkTheme()) {
            menuSheet.setBackgroundResource(R.drawable.menu_bottom_sheet_dark);
        } else {
            menuSheet.setBackgroundResource(R.drawable.menu_bottom_sheet_light);
        }
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog d = (BottomSheetDialog) dialog;
                FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                // Opens fully expanded and skips the half-height state when dismissed.
                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        dialog.setContentView(menuSheet);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
    }

    public final void toggleSticky(int position) {
        try {
            new ToggleStickyTask(position).execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void confirmRemove(final int position) {
        try {
            final HomeItem hi = adapter.getItem(position);
            if (hi != null) {

                final SweetAlertDialog dialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
                dialog.setContentText(getResources().getString(R.string.confirm_message));
                dialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
                dialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
                dialog.setCancelable(true);
                dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        new RemoveFeedTask(hi).execute();
                        sweetAlertDialog.dismiss();
                    }
                });
                dialog.setCancelButton(getResources().getString(R.string.cancel).toUpperCase(), new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                    }
                });
                dialog.show();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            View v = getView();
            // Bundle.getLong returns 0 when "ModuleId" is absent. Missing arguments throw and are
            // only logged.
            moduleId = getArguments().getLong("ModuleId");

            orientation = getActivity().getResources().getConfiguration().orientation;

            appBarLayout = getActivity().findViewById(R.id.appBarLayout);

            recyclerView = v.findViewById(R.id.home_recycler);
            recyclerView.setHasFixedSize(true);
            setupItemListeners();
            recyclerView.setScrollViewCallbacks(this);
            recyclerView.setVerticalFadingEdgeEnabled(false);

            // Update Background color.
            if (context.themeManager.isDarkTheme()) {
                v.findViewById(R.id.home_list_layout).setBackgroundColor(getResources().getColor(R.color.main_background_dark));
            } else {
                v.findViewById(R.id.home_list_layout).setBackgroundColor(getResources().getColor(R.color.card_background_light));

            }
            // Refresh
            swipeRefresh = v.findViewById(R.id.swipe_container);
            swipeRefresh.setOnRefreshListener(this);
            swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
            swipeRefresh.setSwipeableChildren(R.id.home_recycler);

            // Must run after swipeRefresh and recyclerView are assigned, because the task's
            // onPreExecute calls startRefresh and touches the recycler.
            new LoadModulesTask().execute();

            paused = false;

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
            ThemeHelper.applyTheme(getActivity());

            // The grid is rebuilt only when orientation really changes, and force keeps the scroll
            // position.
            if (orientation != newConfig.orientation) {
                orientation = newConfig.orientation;
                setupAdapter(true);
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context and activity are set here, before onActivityCreated and every other use.
        context = (ApplicationContext) getActivity().getApplicationContext();
        activity = (MainActivity) getActivity();

        ThemeHelper.applyTheme(getActivity());

        homeModule = context.moduleManager.getModuleByName("Home");

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.home_option_menu, menu);

        try {
            menuItem = menu.findItem(R.id.menu_search);
            // Search mode 1 uses the toolbar search icon; mode 2 uses the app bar text field set
            // up in onResume.
            if (context.moduleManager.getSearchMode() == 1) {
                menuItem.setVisible(true);
            }
            searchView = (SearchView) menuItem.getActionView();
            setupSearchView();

            // Picks an icon tint that contrasts with the action bar background.
            if (ColorUtil.getContrastColor(context.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                menuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(context, menuItem, R.color.white);

            } else {
                menuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(context, menuItem, R.color.grey600);

            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    public final void setupSearchView() {
        searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(getString(R.string.search));
        SearchManager searchManager = (SearchManager) context.getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null) {
            SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
            searchView.setSearchableInfo(info);
        }

        // Listen for query text, close and suggestion events.
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setOnSuggestionListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.home_list, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_mark_all_read: {
                confirmMarkAllRead();
                break;
            }
            case R.id.menu_layout: {
                toggleLayoutMode();
                break;
            }
            case R.id.menu_sortby:
                showSortDialog();
                break;
            case R.id.menu_search: {
                getActivity().onSearchRequested();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }


    public final void showSortDialog() {
        try {
            CharSequence[] items = getResources().getTextArray(R.array.sorthomeby_entries);

            new MaterialAlertDialogBuilder(getActivity()).setSingleChoiceItems(items, context.settings.getSortBy(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int index) {
                    context.settings.setSortBy(index);
                    new LoadModulesTask().execute();
                    dialog.dismiss();

                }
            }).show();

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Makes onResume reload the list, since data may have changed while away.
        paused = true;

        // Pairs with registerSyncReceiver in onResume so that sync broadcasts are received only while
        // resumed.
        unregisterSyncReceiver();

        if (menuItem != null && menuItem.isActionViewExpanded()) {
            menuItem.collapseActionView();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.menu_layout);
        if (!context.metadata.MetadataSetting.IsAllowSwitchLayout) {
            item.setVisible(false);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        setMenuVisibility(true);

        appBarLayout.setExpanded(true);

        if (activity.isPanelOpen()) {
            activity.closePanel(null, false);
        }

        appBarSearch = getActivity().findViewById(R.id.app_bar_search);
        if (appBarSearch != null) {
            appBarSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // menuItem comes from onCreateOptionsMenu and is null until the menu has been
                    // created.
                    menuItem.expandActionView();
                }
            });
            if (context.moduleManager.getSearchMode() == 2) {
                appBarSearch.setVisibility(View.VISIBLE);
            } else {
                appBarSearch.setVisibility(View.GONE);
            }
        }

        registerSyncReceiver();

        // setup Adapter if orientation has changed
        if (orientation != getActivity().getResources().getConfiguration().orientation) {
            setupAdapter(false);
            orientation = getActivity().getResources().getConfiguration().orientation;
        }

        // The first resume after onActivityCreated finds paused false, so it doesn't start a
        // second load.
        if (paused) {
            new LoadModulesTask().execute();
            paused = false;
        }

        // Set this as last Module
        context.settings.setLastModuleId(moduleId);

        updateTitle();

        if (!context.isReady)
            activity.showStartupMessage();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
            // The key must match the one read in onViewStateRestored.
            outState.putParcelable("LIST_STATE_KEY", listState);
        }
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // Visibility is checked first so repeated gestures don't re-trigger the hide or show.
        if (scrollState == ScrollState.UP) {
            if (activity.isToolbarVisible()) {
                activity.hideToolbar(null);
                context.mediaController.hide();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!activity.isToolbarVisible()) {
                activity.showToolbar(null);
                context.mediaController.show();
            }
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable("LIST_STATE_KEY");
        }
    }


    public void updateTitle() {
        try {
            // The title is set only once the app bar search view has been found in onResume, and
            // only by the shown (resumed) page: the pager's off-screen pages reload too.
            if (homeModule != null && appBarSearch != null && isResumed()) {
                activity.setToolbarTitle(MediaTitleFormatter.format(context, homeModule.Name));
            }
        } catch (Exception ex) {
            // Exceptions without a message are dropped without logging.
            if (ex.getMessage() == null) return;
            ErrorLogger.log(ex);
        }
    }


    public void reloadModules() {
        try {
            // Starts a load only when none is running. The sort, sticky and mark-read paths create
            // tasks directly and bypass this check.
            if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                loadTask = new LoadModulesTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onSyncIntent(Intent intent) {
        try {
            boolean forced = false;
            if (intent.getExtras() != null) {
                if (intent.getExtras().containsKey("moduleid")) {
                    intent.getLongExtra("moduleid", -1);
                }
                forced = intent.getBooleanExtra("forced", false);
                intent.getBooleanExtra("SHOW_MESSAGE", true);
            }

            // Reloads only when sync is enabled, work is pending or the sync was forced, and the
            // fragment is visible.
            if (context.syncEnabled) {
                if (context.getActiveSyncCount() > 0 || forced) {
                    try {
                        if (isVisible()) {
                            reloadModules();
                        }
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void startRefresh() {
        // Each load started bumps this counter, but the spinner only shows if the counter is still
        // above zero one second later. scheduleStopRefresh resets it to 0, so a load that ends in
        // 300 ms never shows the spinner.
        pendingRefreshCount++;

        swipeRefresh.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pendingRefreshCount > 0) {
                    swipeRefresh.setRefreshing(true);
                }
            }
        }, 1000);
    }

    // Swipe-to-refresh: hide the indicator after a delay and start a sync
    @Override
    public void onRefresh() {
        // The spinner is hidden after one second no matter how long the sync takes.
        handler.postDelayed(new Runnable() {
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);

        syncAll();
    }

    public final void registerSyncReceiver() {
        // A new receiver is made on every resume, and unregisterSyncReceiver removes the most recent
        // one.
        receiver = new SyncBroadcastReceiver(this);
        getActivity().registerReceiver(receiver, new IntentFilter(context.syncAction));
    }

    public final void unregisterSyncReceiver() {
        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public boolean onSuggestionClick(int position) {
        return false;
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    // Filters the home items by title as the search text changes
    @Override
    public boolean onQueryTextChange(String newText) {
        if (items != null) {
            if(!TextUtils.isEmpty(newText)) {

                List<HomeItem> filteredHomeItemList = new ArrayList<>();
                for (HomeItem item : items) {
                    // Dividers are always kept so section breaks remain. Matching is a
                    // case-insensitive substring test, so "news" matches "Kenya News".
                    if (item.isDivider || TextUtils.isEmpty(newText) || item.title.toLowerCase().contains(newText.toLowerCase())) {
                        filteredHomeItemList.add(item);
                    }
                }
                adapter.updateItems(filteredHomeItemList);
            } else {
                // Empty text restores the full list from the last load.
                adapter.updateItems(items);
            }

        }
        return false;
    }

    @Override
    public boolean onClose() {
        return false;
    }

}
