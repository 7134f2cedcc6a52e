/*
 * Shows a paged list of feed items in a RecyclerView and runs the actions taken on them.
 * onActivityCreated reads the display type from the arguments, and loadItems then runs
 * RefreshItemsTask. That task rebuilds the module and feed lookup tables, queries the first page,
 * adds null rows (unless the app is ad-free) and a leading null header, and passes the list to
 * setupLayout. setupLayout picks cell layouts, span counts and a GridLayoutManager from the
 * module's layout string. Scrolling runs LoadMoreTask to append 50-row pages, while a one-second
 * poll and sync broadcasts keep download, playback and read state current. Menus and dialogs start
 * BackgroundTask subclasses whose onPostExecute refreshes the adapter and clears the shared
 * spinner counter.
 */
package app.downloads;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SearchRecentSuggestionsProvider;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.common.BackgroundTask;
import app.common.MediaTitleFormatter;
import app.ui.MenuIconTinter;
import app.content.ArticleDisplay;
import app.feed.adapter.FeedItemAdapter;
import app.helper.ConfigurationHelper;
import app.model.ChannelGroupData;
import app.parser.xml.AtomParser;
import app.parser.xml.FeedResult;
import app.parser.xml.RdfParser;
import app.parser.xml.RssParser;
import app.player.dialog.BackHandler;
import app.player.dialog.MaxWidthBottomSheetDialog;
import app.core.sync.SyncBroadcastReceiver;
import app.core.sync.SearchSyncListener;
import app.util.ColorUtil;
import app.core.util.DimensionUtils;
import app.util.ErrorLogger;
import app.forum.account.ForumBrowseHostFragment;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.appyet.view.BottomSheetBehaviorEx;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import ke.news.kenya.R;

import ui.bottomsheet.BottomSheetMenu;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The fragment is its own listener for search, swipe refresh, scroll callbacks, back handling and
 * layout changes. The views wired in setupSearchView and onActivityCreated therefore call straight
 * back into this instance, and so does FeedLayoutDialog through onLayoutSelected.
 */
public class FeedArticleListFragment extends Fragment
        implements SearchSyncListener,
        SearchView.OnQueryTextListener,
        SearchView.OnSuggestionListener,
        SearchView.OnCloseListener,
        SwipeRefreshLayout.OnRefreshListener,
        ObservableScrollViewCallbacks,
        BackHandler,
        FeedLayoutDialog.LayoutChangeListener {
    public static final Uri PIXEL_IMAGE_URI = Uri.parse("assets://html/pixel.webp");
    /**
     * Layout manager state saved by onPause, onConfigurationChanged, onResume and
     * onSaveInstanceState. The next GridLayoutManager that setupLayout builds restores it and then
     * sets it to null, so a saved state is applied at most once.
     */
    public Parcelable savedListState;
    public TabLayout tabLayout;
    public RelativeLayout tabFrame;
    public Module module;
    /**
     * Feed item id of the first fully visible row, captured in onConfigurationChanged.
     * scrollToAnchor scrolls to the row holding this id and resets it to null in its finally
     * block, whether or not a match was found.
     */
    public Long scrollAnchorId;
    /**
     * Set in onActivityCreated from the "DisplayType" argument, or All when that argument is
     * absent. It selects the query used by RefreshItemsTask, LoadMoreTask and DeleteReadTask, and
     * in Preview it hides most menu items and skips syncing.
     */
    public ArticleDisplay.DisplayType displayType;
    /**
     * Only set for Search. updateTitle shows it as the toolbar title in preference to the preview
     * title and module name, and the paging tasks pass it to searchFeedItems.
     */
    public String searchTerm;
    public TextView appBarSearch;
    public AppBarLayout appBarLayout;
    public EndlessScrollListener scrollListener;
    /**
     * Number of rows RefreshItemsTask asks for from offset 0. It is 50, or the adapter's current
     * item count (null rows included) when that is above 50, so a refresh keeps what was already
     * paged in. LoadMoreTask starts its offsets after this count.
     */
    public long pageSize;
    public String previewLink;
    public String previewTitle;
    public List<String> previewImages;
    /**
     * Guards updateItems so that only one UpdateItemsTask runs at a time. The task's onPostExecute
     * sets it back to null.
     */
    public UpdateItemsTask updateTask;
    public ApplicationContext appContext;

    // Search Menu
    public SearchView searchView;
    /**
     * Adapter shared by every task and by the layout code. showSortDialog sets it to null to force
     * a fresh adapter, and setupLayout replaces it whenever newAdapter is true.
     */
    public FeedItemAdapter mAdapter;
    public TextView mEmptyView;
    public SyncBroadcastReceiver syncReceiver;
    public ObservableRecyclerView recyclerView;
    /**
     * Held so that loadItems can skip starting a second refresh while one is running. The task
     * sets this field back to null at the end of onPostExecute.
     */
    public RefreshItemsTask refreshTask;
    public ArticleListOpener mListOpener;
    /**
     * Feed lookup by id, refilled by RefreshItemsTask, published as feedCache.feedsById and handed
     * to each new adapter. GotoChannelTask also reads it to find the module of an item's feed.
     */
    public Hashtable<Long, Feed> feedsById;
    /**
     * Module lookup by id, filled by RefreshItemsTask. The fragment's module field is resolved
     * from it through moduleId.
     */
    public Hashtable<Long, Module> modulesById;
    /**
     * Set in onCreate to 150 dp on tablets and 130 dp otherwise, converted to pixels with the
     * display metrics.
     */
    public int tileWidth; // px
    public MultiSwipeRefreshLayout swipeRefresh;
    public MainActivity mainActivity;
    /**
     * Added twice to each width threshold in setupLayout and insertPlaceholders. With gutterPx at
     * 0, the two-column threshold is 640 + 20 = 660 dp.
     */
    public int gutterPx; // px
    public int gridSpacing; // px
    public final Handler handler = new Handler();
    /**
     * Module whose items are listed. It stays null for the All view. When DisplayType is given, it
     * takes the "ModuleId" argument, which Bundle.getLong reads as 0 if that key is missing.
     */
    public Long moduleId = null;
    public MenuItem searchMenu = null;
    public boolean pauseOnScroll = false;
    public boolean pauseOnFling = true;
    /**
     * Counts spinner requests. showRefreshSpinner increments it and finishRefresh resets it to
     * zero; the delayed show only fires while it is above zero.
     */
    public int refreshCount = 0;
    /**
     * Item count after the last refresh or appended page, counting the null rows added to the
     * list.
     */
    public int loadCount = 0;
    public int orientation = -1;
    public LoadMoreTask loadTask = null;
    public boolean hideTabStrip = true;
    /**
     * Number of LoadMoreTask runs since the last refresh. RefreshItemsTask resets it to 0, and
     * openArticleList passes it on together with endReached.
     */
    public int pageIndex = 0;
    /**
     * True once a page comes back empty or shorter than 50 rows. LoadMoreTask then skips its
     * query, and RefreshItemsTask sets it back to false.
     */
    public boolean endReached = true;
    /**
     * Set in onPause. On the next onResume it triggers updateItems so that items changed elsewhere
     * are refreshed, and it is cleared again there.
     */
    public boolean paused = false;
    public Handler delayHandler = new Handler();
    /**
     * Posted one second after onResume. Each run of updateVisibleItems reposts it through the
     * fragment view, which gives a once-a-second poll.
     */
    public final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            updateVisibleItems();
        }
    };
    /**
     * Registered on the activity's bottom sheet in onResume and removed in onPause. When that
     * sheet becomes hidden or collapsed, the list is reloaded so it picks up changes made while
     * the sheet was open.
     */
    public BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            try {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    loadItems();
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    loadItems();
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
        }
    };

    /**
     * Runs from the delayed runnable in finishRefresh. It only touches the spinner when it is
     * actually refreshing.
     */
    private void hideSwipeSpinner() {
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Wired by setupItemClicks. A tap passes the adapter position to openArticleList, which hands
     * the whole item list and the paging state to the activity.
     */
    private void onItemClick(RecyclerView parent, int position, View view) {
        openArticleList(position);
    }

    /**
     * Wired by setupItemClicks. It opens the per-item bottom sheet and then returns true.
     */
    private boolean onItemLongClick(RecyclerView parent, int position, View view) {
        showItemMenu(position);
        return true;
    }

    /**
     * Called from onCreateOptionsMenu once the action view exists. The searchable info comes from
     * the hosting activity's component, so suggestions and the search config follow that activity.
     * This fragment receives submit, suggestion and close events.
     */
    public final void setupSearchView() {
        searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(getString(R.string.search));

        SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null) {
            SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
            searchView.setSearchableInfo(info);
        }

        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setOnSuggestionListener(this);
    }

    /**
     * Delays the spinner by 500 ms and shows it only if refreshCount is still above zero by then.
     * A task that calls finishRefresh within that window never shows a spinner. For example, a
     * toggle that starts (count 1) and finishes after 200 ms (count 0) leaves the spinner hidden.
     */
    public final void showRefreshSpinner() {
        refreshCount++;
        swipeRefresh.postDelayed(new Runnable() {
            @Override
            public void run() {
                // only show if not hidden already
                if (refreshCount > 0) {
                    swipeRefresh.setRefreshing(true);
                }
            }
        }, 500L);
    }

    /**
     * Lists the sort choices from the string array with the stored choice checked. Picking one
     * stores its index as the article sort order.
     */
    public final void showSortDialog() {
        try {
            CharSequence[] entries = getResources().getTextArray(R.array.sortarticleby_entries);
            new MaterialAlertDialogBuilder(getActivity())
                    .setSingleChoiceItems(entries, appContext.settings.getArticleSortOrder(),
                            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Setting the adapter to null and detaching it makes RefreshItemsTask's
                    // onPostExecute take the setupLayout(true, ...) path. That builds a new
                    // adapter holding the re-sorted rows instead of replacing items in the old
                    // one.
                    appContext.settings.setArticleSortOrder(which);
                    mAdapter = null;
                    recyclerView.setAdapter(null);
                    loadItems();
                    dialog.dismiss();
                }
            }).show();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Asks the sync manager to sync only this fragment's module, passing true as the second
     * argument. onRefresh uses it for modules of type Feed.
     */
    public final void syncModule() {
        appContext.syncManager.syncModule(moduleId, true);
    }

    /**
     * Each toggle starter runs its task for an adapter position. The task resolves the item on the
     * main thread in onPreExecute, writes to the database in the background, and refreshes that
     * row afterwards. Failures to start are only logged.
     */
    public final void startTogglePlayed(int playedPosition) {
        try {
            new TogglePlayedTask(playedPosition).execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Position is an adapter position, as given by showItemMenu or onContextItemSelected.
     */
    public final void startToggleRead(int readPosition) {
        try {
            new ToggleReadTask(readPosition).execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Same flow as the other toggles; ToggleStarTask may also mark the item unread, depending on
     * settings.
     */
    public final void startToggleStar(int starPosition) {
        try {
            new ToggleStarTask(starPosition).execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Must run only after registerSyncReceiver; onPause and onResume keep the two calls paired.
     */
    public final void unregisterSyncReceiver() {
        getActivity().unregisterReceiver(syncReceiver);
    }

    /**
     * Warning dialog whose confirm button runs UnsubscribeTask, which deactivates the module and
     * pops the back stack. Cancel or a tap outside only dismisses it.
     */
    public final void confirmUnsubscribe() {
        try {
            SweetAlertDialog pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            pDialog.setContentText(getResources().getString(R.string.confirm_message));
            pDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            pDialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            pDialog.setCancelable(true);
            pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    new UnsubscribeTask().execute();
                    sDialog.dismiss();
                }
            });
            pDialog.setCancelButton(getResources().getString(R.string.cancel),
                    new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismiss();
                        }
                    }
            );

            pDialog.show();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Checks only the rows between the first and last visible positions. For each real item it
     * copies download state and percent from the tracker when they differ, and it refreshes rows
     * whose playing flag or play state no longer match the app-wide current item. Each change
     * calls notifyItemChanged with the item as payload. The method reposts itself every second,
     * even after an exception.
     */
    public final void updateVisibleItems() {
        try {
            DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            GridLayoutManager lm = (GridLayoutManager) recyclerView.getLayoutManager();
            // There is no layout manager before setupLayout first runs, or right after
            // onConfigurationChanged or onLayoutSelected clears it. Returning here also skips the
            // repost at the end, so polling stops until onResume posts updateRunnable again.
            if (lm == null) {
                return;
            }
            int start = lm.findFirstVisibleItemPosition();
            int end = lm.findLastVisibleItemPosition();

            // Loop on adapter
            for (int i = start; i <= end; i++) {
                FeedItem item = mAdapter.getItem(i);
                // Skips the null header and null rows, and also preview items, whose ids are
                // negative.
                if (item == null || item.getFeedItemId() == null || item.getFeedItemId() < 0L) continue;
                if (item.getEnclosureLink() != null && downloadTracker != null) {
                    Download download = downloadTracker.getDownload(item.getMediaUrl());
                    if (download != null) {
                        // Only a change in state or percent triggers a rebind, so a download that
                        // is not progressing causes no redraw.
                        if (item.DownloadState != download.state || item.PercentDownloaded != download.getPercentDownloaded()) {
                            item.DownloadState = download.state;
                            item.PercentDownloaded = download.getPercentDownloaded();
                            mAdapter.notifyItemChanged(i, item);
                            ErrorLogger.debug("mAdapter: " + i);
                        }
                    } else if (item.DownloadState != -2 && item.DownloadState != -1) {
                        item.DownloadState = -1;
                        mAdapter.notifyItemChanged(i, item);
                        ErrorLogger.debug("mAdapter: " + i);
                    }
                }
                // Catches both directions: an item that just became the current playing one, and
                // one that stopped being it. Its row is then rebound.
                if (!item.isPlaying && item.getFeedItemId().equals(appContext.currentPlayingItemId) ||
                        item.isPlaying && !item.getFeedItemId().equals(appContext.currentPlayingItemId)) {
                    mAdapter.notifyItemChanged(i, item);
                    ErrorLogger.debug("mAdapter: " + i);
                }
                // For the item that is playing, a change in the global playback state (for example
                // play to pause) also forces a rebind.
                if (item.isPlaying && item.getFeedItemId().equals(appContext.currentPlayingItemId)
                        && item.playState != appContext.playbackState) {
                    mAdapter.notifyItemChanged(i, item);
                    ErrorLogger.debug("mAdapter: " + i);
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

        // Posting through the view ties the next poll to this fragment's view; when getView() is
        // null the polling chain ends.
        if (getView() != null) {
            getView().postDelayed(updateRunnable, 1000L);
        }
    }

    /**
     * Builds a new EndlessScrollListener over the current GridLayoutManager each time, so paging
     * always follows the manager that setupLayout just installed. Both branches create the same
     * listener.
     */
    public final void setupScrollListener() {
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            if (scrollListener == null) {
                scrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {
                        // Only one page load runs at a time. A new LoadMoreTask starts only when
                        // there is none yet, or the last one is pending or finished, so scroll
                        // events during a running load are dropped.
                        if (loadTask == null
                                || loadTask.getStatus() == BackgroundTask.TaskStatus.PENDING
                                || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                            loadTask = new LoadMoreTask();
                            loadTask.execute();
                        }
                    }
                };
            } else {
                scrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {
                        if (loadTask == null
                                || loadTask.getStatus() == BackgroundTask.TaskStatus.PENDING
                                || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                            loadTask = new LoadMoreTask();
                            loadTask.execute();
                        }
                    }
                };
            }
        }

        // Clears every other scroll listener before adding this one, so a listener bound to an
        // earlier layout manager no longer fires.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * Always removes index 0, because each removal shifts the remaining decorations down. The loop
     * ends when the count reaches zero.
     */
    public final void clearItemDecorations() {
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }
    }

    /**
     * Picks the column count from the screen width, then branches on module.getLayout(): grid and
     * tile, list, card magazine variants, flat card, or the default. Each branch sets the
     * background, builds a FeedItemAdapter when newAdapter is true, and builds a GridLayoutManager
     * only when none is set or isReset is true. Each matched branch returns after its own setup.
     * Only a null module or an unmatched layout string reaches the default block at the end.
     */
    public final void setupLayout(boolean newAdapter, List<FeedItem> itemList, boolean restoreAnchor, boolean isReset) {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;
        // Width in dp, found by dividing pixels by density. For example, 1080 px at density 2.625
        // gives about 411 dp.
        float dpWidth = outMetrics.widthPixels / density;
        int columns = 1;

        // magazine colum width, compatible with navigation drawer
        if (getActivity() != null) {
            // With gutterPx at 0 the threshold is 660 dp. A 411 dp phone keeps 1 column, while a
            // 1600 px screen at density 2 (800 dp) gets 2. The 980 dp check also gives 2.
            if (dpWidth >= 640 + 2 * gutterPx + 20) {
                columns = 2;
            }
            if (dpWidth >= 960 + 2 * gutterPx + 20) {
                columns = 2;
            }
        }

        if (module != null) {
            // An empty layout string is replaced by the default layout from settings and stored on
            // the module. Later equals calls then do not see null.
            if (TextUtils.isEmpty(module.getLayout())) {
                module.setLayout(appContext.settings.getDefaultLayout());
            }
            if (module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT") || module.getLayout().equals("TILE")) {
                // Set Background
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                // Three grid cells per column. One column gives 3 cells per row and two columns
                // give 6; TILE uses 2 per column instead, so 2 or 4.
                int spanCount = columns * 3;
                int cellLayout;

                if (module.getLayout().equals("GRID_COMPACT")) {
                    cellLayout = R.layout.feeditem_grid_item_classic_simple_compact;
                } else if (module.getLayout().equals("TILE")) {
                    spanCount = columns * 2;
                    cellLayout = R.layout.feeditem_tile_item_classic_simple;
                } else {
                    cellLayout = R.layout.feeditem_grid_item_classic_simple;
                }

                // Set Adapter
                if (newAdapter) {
                    mAdapter = new FeedItemAdapter(appContext, itemList, module, feedsById, modulesById,
                            cellLayout, -1, DimensionUtils.dpToPx(appContext, 6.0F), true, false,
                            module.getLayout(), getParentFragment() != null, spanCount + 1);
                    mAdapter.setHasStableIds(false);
                }

                // A repeat call with isReset false leaves the current manager, span lookup and
                // scroll listener in place. onConfigurationChanged and onLayoutSelected set the
                // manager to null first so that this block runs again.
                if (recyclerView.getLayoutManager() == null || isReset) {
                    // only change the layoutmanager the first time, or when configuation changes and we want to reset the grid layout
                    GridLayoutManager lm = new GridLayoutManager(appContext, spanCount);
                    final int fullSpan = spanCount;
                    // View types -2, -1 and 0 take the full row and every other type takes one
                    // cell. In GRID with 2 columns, full-row types take 6 spans while items fill 6
                    // cells per row. While mAdapter is null, every position takes one span.
                    lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (mAdapter == null) {
                                return 1;
                            }
                            int viewType = mAdapter.getItemViewType(position);
                            switch (viewType) {
                                case -2:
                                    return fullSpan;
                                case -1:
                                    return fullSpan;
                                case 0:
                                    return fullSpan;
                                default:
                                    return 1;
                            }
                        }
                    });

                    // restore saved layout manager type.
                    if (savedListState != null) {
                        // Restoring before setLayoutManager puts the new manager at the saved
                        // scroll position. Clearing the field afterwards stops a stale state from
                        // being applied to a later layout.
                        lm.onRestoreInstanceState(savedListState);
                        savedListState = null;
                    }
                    recyclerView.setLayoutManager(lm);

                    // setupScrollListener reads recyclerView.getLayoutManager(), so it must run
                    // after the new manager is set. Otherwise the paging listener would watch the
                    // old manager.
                    setupScrollListener();

                    clearItemDecorations();
                    getHeaderOffset();
                    // Click handlers are added again with each new layout manager.
                    setupItemClicks();

                    if (restoreAnchor) {
                        // Scrolls to the anchor row minus spanCount. For example, with the anchor
                        // at index 40 in a 3-wide grid, it scrolls to 37, one row of cells
                        // earlier.
                        scrollToAnchor(spanCount);
                    }
                }
                return;
            } else if (module.getLayout().equals("LIST") || module.getLayout().equals("LIST_RICH")) {
                // Set Background
                if (appContext.themeManager.isDarkTheme()) {
                    // Lists use the card background in the light theme, unlike the other layouts,
                    // which use the main background.
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.card_background_light);
                }

                // Set Adapter
                if (newAdapter) {
                    // LIST_RICH uses the extended rich row and LIST the plain rich row; both share
                    // the three-thumbnail variant.
                    mAdapter = new FeedItemAdapter(appContext, itemList, module, feedsById, modulesById,
                            module.getLayout().equals("LIST_RICH") ?
                                    R.layout.feeditem_list_item_classic_rich_ex
                                    : R.layout.feeditem_list_item_classic_rich,
                            R.layout.feeditem_list_item_classic_rich_3thumb, DimensionUtils.dpToPx(appContext, 4.0F),
                            false, true,
                            module.getLayout(), getParentFragment() != null, columns + 1);

                    mAdapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || isReset) {
                    // only change the layoutmanager the first time, or when configuation changes and we want to reset the grid layout
                    GridLayoutManager lm = new GridLayoutManager(appContext, columns);
                    // List layouts span only the column count, so there is one item per row on
                    // phones and two on wide screens. Full-row types take the whole width.
                    final int fullSpan = columns;
                    lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (mAdapter == null) {
                                return 1;
                            }
                            int viewType = mAdapter.getItemViewType(position);
                            switch (viewType) {
                                case -2:
                                    return fullSpan;
                                case -1:
                                    return fullSpan;
                                case 0:
                                    return fullSpan;
                                default:
                                    return 1;
                            }
                        }
                    });

                    // restore saved layout manager type.
                    if (savedListState != null) {
                        lm.onRestoreInstanceState(savedListState);
                        savedListState = null;
                    }
                    recyclerView.setLayoutManager(lm);

                    setupScrollListener();

                    clearItemDecorations();
                    getHeaderOffset();
                    setupItemClicks();

                    if (restoreAnchor) {
                        // Lists scroll to the anchor row itself, with no offset.
                        scrollToAnchor(0);
                    }
                }
                return;
            } else if (module.getLayout().equals("CARD_MAGAZINE")
                    || module.getLayout().equals("CARD_MAGAZINE_X2")
                    || module.getLayout().equals("CARD_MAGAZINE_X3")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                // Set Background
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                int spanCount;
                int layout;
                int layoutThumb;

                // Only the card magazine layout strings reach this block. Layouts without FLAT use
                // the card row and the others use the flat card row. X2 doubles the columns and X3
                // triples them, so X3 on a 2-column screen gives 6 spans, while the plain variants
                // keep the column count.
                if (!module.getLayout().contains("FLAT")) {
                    if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        layout = R.layout.feeditem_list_item_classic_mg_card_light;
                        layoutThumb = R.layout.feeditem_list_item_classic_mg_card_light;
                        spanCount = columns * 2;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                        layout = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                        layoutThumb = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                        spanCount = columns * 3;
                    } else {
                        layout = R.layout.feeditem_list_item_classic_mg_card_light;
                        layoutThumb = R.layout.feeditem_list_item_classic_mg_card_light;
                        spanCount = columns;
                    }
                } else {
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        layout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        layoutThumb = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        spanCount = columns * 2;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        layout = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                        layoutThumb = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                        spanCount = columns * 3;
                    } else {
                        layout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        layoutThumb = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        spanCount = columns;
                    }
                }

                // Set Adapter
                if (newAdapter) {
                    // The same resource is passed as both the normal and the thumbnail layout, so
                    // both row kinds look the same in magazine mode.
                    mAdapter = new FeedItemAdapter(appContext, itemList, module, feedsById, modulesById,
                            layout,
                            layoutThumb, DimensionUtils.dpToPx(appContext, 4.0F), false,
                            false, module.getLayout(), getParentFragment() != null, spanCount + 1);

                    mAdapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || isReset) {
                    // only change the layoutmanager the first time, or when configuation changes and we want to reset the grid layout
                    GridLayoutManager lm = new GridLayoutManager(appContext, spanCount);
                    final int fullSpan = spanCount;
                    lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (mAdapter == null) {
                                return 1;
                            }
                            int viewType = mAdapter.getItemViewType(position);
                            switch (viewType) {
                                case -2:
                                    return fullSpan;
                                case -1:
                                    return fullSpan;
                                case 0:
                                    return fullSpan;
                                default:
                                    return 1;
                            }
                        }
                    });

                    // restore saved layout manager type.
                    if (savedListState != null) {
                        lm.onRestoreInstanceState(savedListState);
                        savedListState = null;
                    }
                    recyclerView.setLayoutManager(lm);

                    setupScrollListener();

                    clearItemDecorations();
                    getHeaderOffset();
                    setupItemClicks();

                    if (restoreAnchor) {
                        // Scrolls to one row before the anchor.
                        scrollToAnchor(1);
                    }
                }
                return;
            } else if (module.getLayout().equals("CARD_FLAT")) {
                // Set Background
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                // Set Adapter
                if (newAdapter) {
                    // CARD_FLAT uses the stroked flat row and its three-thumbnail variant, with
                    // one span per column.
                    mAdapter = new FeedItemAdapter(appContext, itemList, module, feedsById, modulesById,
                            R.layout.feeditem_list_item_classic_nice_flat_stroke,
                            R.layout.feeditem_list_item_classic_nice_flat_stroke_3thumb,
                            DimensionUtils.dpToPx(appContext, 4.0F), false,
                            false, module.getLayout(), getParentFragment() != null, columns + 1);

                    mAdapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || isReset) {
                    // only change the layoutmanager the first time, or when configuation changes and we want to reset the grid layout
                    GridLayoutManager lm = new GridLayoutManager(appContext, columns);
                    final int fullSpan = columns;
                    lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (mAdapter == null) {
                                return 1;
                            }
                            int viewType = mAdapter.getItemViewType(position);
                            switch (viewType) {
                                case -2:
                                    return fullSpan;
                                case -1:
                                    return fullSpan;
                                case 0:
                                    return fullSpan;
                                default:
                                    return 1;
                            }
                        }
                    });

                    // restore saved layout manager type.
                    if (savedListState != null) {
                        lm.onRestoreInstanceState(savedListState);
                        savedListState = null;
                    }
                    recyclerView.setLayoutManager(lm);

                    setupScrollListener();

                    clearItemDecorations();
                    getHeaderOffset();
                    setupItemClicks();

                    if (restoreAnchor) {
                        scrollToAnchor(1);
                    }
                }
                return;
            }
        }

        // Set Background
        if (appContext.themeManager.isDarkTheme()) {
            // Reached when module is null, as in the All view, or when its layout string matches
            // none of the branches above.
            getView().setBackgroundResource(R.color.main_background_dark);
        } else {
            getView().setBackgroundResource(R.color.main_background_light);
        }

        // Set Adapter
        if (newAdapter) {
            // With no module, the adapter is given "LIST" as its layout name.
            mAdapter = new FeedItemAdapter(appContext, itemList, module, feedsById, modulesById,
                    R.layout.feeditem_list_item_classic_nice,
                    R.layout.feeditem_list_item_classic_nice_3thumb,
                    DimensionUtils.dpToPx(appContext, 4.0F), false,
                    true, module != null ? module.getLayout() : "LIST", getParentFragment() != null, columns + 1);

            mAdapter.setHasStableIds(false);
        }

        if (recyclerView.getLayoutManager() == null || isReset) {
            // only change the layoutmanager the first time, or when configuation changes and we want to reset the grid layout
            GridLayoutManager lm = new GridLayoutManager(appContext, columns);
            final int fullSpan = columns;
            lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (mAdapter == null) {
                        return 1;
                    }
                    int viewType = mAdapter.getItemViewType(position);
                    switch (viewType) {
                        case -2:
                            return fullSpan;
                        case -1:
                            return fullSpan;
                        case 0:
                            return fullSpan;
                        default:
                            return 1;
                    }
                }
            });

            // restore saved layout manager type.
            if (savedListState != null) {
                lm.onRestoreInstanceState(savedListState);
                savedListState = null;
            }
            recyclerView.setLayoutManager(lm);

            setupScrollListener();

            clearItemDecorations();
            getHeaderOffset();
            setupItemClicks();

            if (restoreAnchor) {
                // As in the other non-grid branches, scrolls to one row before the anchor.
                scrollToAnchor(1);
            }
        }
    }

    /**
     * With onlyRead false, the confirm button removes every unstarred item in the current view;
     * with true it removes only read ones. DeleteReadTask gets null items so that it queries the
     * rows itself. Its snackbar then offers an undo.
     */
    public void confirmDeleteAll(boolean onlyRead) {
        try {
            SweetAlertDialog pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            pDialog.setContentText(getResources().getString(R.string.confirm_message));
            pDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            pDialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            pDialog.setCancelable(true);
            pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    new DeleteReadTask(null, true, onlyRead).execute();
                    sDialog.dismiss();
                }
            });
            pDialog.setCancelButton(getResources().getString(R.string.cancel),
                    new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismiss();
                        }
                    }
            );

            pDialog.show();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Sets the deleted flag in memory before starting the task. A second request for the same item
     * finds the flag set and starts nothing more.
     */
    public void deleteItemAt(int position) {
        FeedItem item = feedItemAt(position);
        if (item == null) return;

        if (!item.getIsDeleted()) {
            item.setIsDeleted(true);
            new DeleteItemTask(item, true).execute();
        }
    }

    /**
     * Starts a download only when the tracker has none for the item's media URL. The request id is
     * the feed item id as text, which getDownloadIdList parses back into a Long. The snackbar
     * stays up for 6000 ms.
     */
    public void downloadItemAt(int position) {
        FeedItem item = feedItemAt(position);
        if (item == null) return;

        if (ExoDownLoadManger.getSingle() == null) return;

        DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        if (downloadTracker.getDownload(item.getMediaUrl()) == null) {
            downloadTracker.download(getFragmentManager(), item.getFeedItemId().toString(), item.getTitle(),
                    item.getMediaUrl(), "mp4", new DefaultRenderersFactory(getContext()));

            Snackbar startSnackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout),
                    getResources().getString(R.string.downloading) + ": " + item.getTitle(),
                    6000);
            appContext.themeManager.styleSnackbar(startSnackbar);
            startSnackbar.show();
            mainActivity.refreshAds();
        }
    }

    /**
     * Height of the bars above the list. In landscape it is 94 dp when nested in a parent fragment
     * and 48 dp otherwise; in portrait it is 102 and 56 dp. onResume adds it to the swipe
     * spinner's start and end positions.
     */
    public int getHeaderOffset() {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (getParentFragment() != null) {
                return DimensionUtils.dpToPx(appContext, 94.0F);
            } else {
                return DimensionUtils.dpToPx(appContext, 48.0F);
            }
        } else {
            if (getParentFragment() != null) {
                return DimensionUtils.dpToPx(appContext, 102.0F);
            } else {
                return DimensionUtils.dpToPx(appContext, 56.0F);
            }
        }
    }

    /**
     * Positions come straight from the adapter, including the null header and null rows, so
     * callers must handle a null result.
     */
    public final FeedItem feedItemAt(int position) {
        return mAdapter.getItem(position);
    }

    /**
     * Collects the ids of all downloads known to the tracker. Long.valueOf needs each request id
     * to be a decimal number, as downloadItemAt writes it. The Download view uses this list to
     * limit its query.
     */
    public final List<Long> getDownloadIdList() {
        ArrayList<Long> listOfIds = new ArrayList<>();
        for (Map.Entry<Uri, Download> entry : ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownloads()
                .entrySet()) {
            Download download = entry.getValue();
            if (download != null) {
                DownloadRequest request = download.request;
                if (request != null) {
                    listOfIds.add(Long.valueOf(request.id));
                }
            }
        }
        return listOfIds;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // The authority must match the app's suggestion provider. The mode stores only the query
        // line.
        new SearchRecentSuggestions(getActivity(), getActivity().getPackageName() + ".suggestion.provider", SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES)
                .saveRecentQuery(query, null);
        // Search results replace the main content frame instead of reloading this instance.
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        // Results open in a new instance of this fragment scoped to the same moduleId, if any. The
        // instance is retained across configuration changes and put on the back stack, so Back
        // returns here.
        Fragment fragment = new FeedArticleListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("DisplayType", "Search");
        if (moduleId != null)
            bundle.putLong("ModuleId", moduleId);
        bundle.putString("SearchTerm", query);
        bundle.putBoolean("HideTabStrip", true);
        fragment.setArguments(bundle);
        fragment.setRetainInstance(true);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
        transaction.addToBackStack(null);
        transaction.commit();
        // Collapses the expanded search action so the field closes once results open.
        if (searchMenu != null && searchMenu.isActionViewExpanded()) {
            searchMenu.collapseActionView();
        }
        return true;
    }

    /**
     * Back navigation is handed to the activity.
     */
    @Override
    public void onNavigateBack() {
        mainActivity.navigateBack();
    }

    /**
     * The suggestions adapter returns its cursor moved to the row. The text comes from the
     * standard first-line suggestion column.
     */
    public final String getSuggestionText(int position) {
        Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
        return cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
    }

    /**
     * Called from the bottom sheet's go-to-channel item, which is hidden except in FeedQuery and
     * FeedGroup modules.
     */
    public final void startGotoChannel(int itemPosition) {
        new GotoChannelTask(itemPosition).execute();
    }

    /**
     * Submitting with true re-enters onQueryTextSubmit, so a picked suggestion opens results the
     * same way a typed query does. Returning true marks the click as handled.
     */
    @Override
    public boolean onSuggestionClick(int position) {
        String suggestion = getSuggestionText(position);
        searchView.setQuery(suggestion, true);
        return true;
    }

    /**
     * Setting the counter to zero cancels any show still waiting in showRefreshSpinner. The
     * spinner is hidden 500 ms later.
     */
    public final void finishRefresh() {
        refreshCount = 0;
        swipeRefresh.postDelayed(() -> hideSwipeSpinner(), 500L);
    }

    /**
     * The spinner is forced off after one second whatever the sync does. Preview lists are only
     * reloaded. A Feed module syncs itself; other views start a sync of all modules (null id) only
     * when none is active, otherwise they just report that a sync has started.
     */
    @Override
    public void onRefresh() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000L);
        loadItems();
        if (displayType != ArticleDisplay.DisplayType.Preview) {
            if (module != null && module.getType().equals("Feed")) {
                syncModule();
            } else if (appContext.getActiveSyncCount() == 0) {
                Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
                appContext.syncManager.syncModule(null, true);
            } else {
                Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // View lookups here need both the fragment view from onCreateView and the activity's
            // app bar and tab views.
            View view = getView();
            appBarLayout = getActivity().findViewById(R.id.appBarLayout);
            tabLayout = getActivity().findViewById(R.id.home_tab_pager_tab);
            tabFrame = getActivity().findViewById(R.id.home_tab_frame);
            mEmptyView = view.findViewById(R.id.empty);
            if (appContext.themeManager.isDarkTheme()) {
                mEmptyView.setTextColor(getResources().getColor(R.color.theme_dark_footer));
            } else {
                mEmptyView.setTextColor(getResources().getColor(R.color.theme_light_footer));
            }
            recyclerView = view.findViewById(R.id.feeditem_recycler);
            // The recycler reports scroll events to this fragment through onUpOrCancelMotionEvent.
            // It shares the app-wide recycled view pool.
            recyclerView.setHasFixedSize(true);
            recyclerView.setScrollViewCallbacks(this);
            recyclerView.setVerticalFadingEdgeEnabled(false);
            recyclerView.setRecycledViewPool(appContext.recycledViewPool);
            swipeRefresh = view.findViewById(R.id.swipe_container);
            swipeRefresh.setOnRefreshListener(this);
            swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light,
                    android.R.color.holo_orange_light, android.R.color.holo_green_light);
            // The swipe-to-refresh gesture also works over the empty view, so an empty list can
            // still be refreshed.
            swipeRefresh.setSwipeableChildren(R.id.feeditem_recycler, R.id.feeditem_empty_container, R.id.empty);

            Bundle arguments = getArguments();
            if (arguments != null && arguments.containsKey("DisplayType")) {
                String type = arguments.getString("DisplayType");
                // Read whenever DisplayType is present. Without a "ModuleId" entry it becomes 0,
                // not null.
                moduleId = arguments.getLong("ModuleId");
                if (type.equals("Module")) {
                    displayType = ArticleDisplay.DisplayType.Module;
                } else if (type.equals("Search")) {
                    displayType = ArticleDisplay.DisplayType.Search;
                    searchTerm = arguments.getString("SearchTerm");
                } else if (type.equals("FeedQuery")) {
                    displayType = ArticleDisplay.DisplayType.FeedQuery;
                } else if (type.equals("Feed")) {
                    // A "Feed" argument is shown with the Module display type, so it uses the
                    // module-based query.
                    displayType = ArticleDisplay.DisplayType.Module;
                } else if (type.equals("FeedGroup")) {
                    displayType = ArticleDisplay.DisplayType.FeedGroup;
                } else if (type.equals("Preview")) {
                    displayType = ArticleDisplay.DisplayType.Preview;
                    previewLink = arguments.getString("PreviewLink");
                    previewTitle = arguments.getString("PreviewTitle");
                    previewImages = arguments.getStringArrayList("PreviewImages");
                } else if (type.equals("Download")) {
                    displayType = ArticleDisplay.DisplayType.Download;
                } else if (type.equals("Media")) {
                    displayType = ArticleDisplay.DisplayType.Media;
                }
            } else {
                // With no DisplayType argument, every item is listed and moduleId stays null.
                displayType = ArticleDisplay.DisplayType.All;
            }

            if (arguments != null && arguments.containsKey("HideTabStrip")) {
                hideTabStrip = arguments.getBoolean("HideTabStrip");
            } else {
                hideTabStrip = true;
            }
            // Defaults to hiding the activity's tab strip unless the arguments ask otherwise.
            if (hideTabStrip) {
                mainActivity.setTabStripVisibility(View.GONE);
            }
            // Inside HomeTabFragment the app bar is not reset here.
            if (!(getParentFragment() instanceof HomeTabFragment)) {
                mainActivity.prepareToolbar();
            }

            // Restores the pause-on-scroll and pause-on-fling flags saved in onSaveInstanceState.
            // Missing keys keep the field defaults.
            if (savedInstanceState != null && savedInstanceState.containsKey("STATE_PAUSE_ON_SCROLL")) {
                pauseOnScroll = savedInstanceState.getBoolean("STATE_PAUSE_ON_SCROLL", false);
            }
            if (savedInstanceState != null && savedInstanceState.containsKey("STATE_PAUSE_ON_FLING")) {
                pauseOnFling = savedInstanceState.getBoolean("STATE_PAUSE_ON_FLING", true);
            }

            appContext.analytics.trackScreen("FeedArticleList");
            // Recorded so that onConfigurationChanged and onResume can tell when the layout must
            // be rebuilt for a new orientation.
            orientation = getActivity().getResources().getConfiguration().orientation;

            // A null adapter means nothing has been loaded, so a query runs. Otherwise this
            // instance already holds items, for example when its view is rebuilt after a return
            // from the back stack, and the adapter is put back without querying.
            if (mAdapter == null) {
                loadItems();
            } else {
                setupLayout(false, null, false, false);
                if (mAdapter.getItemCount() == 0) {
                    mEmptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    mEmptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(mAdapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }
            paused = false;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onAttach(Context context) {
        // The activity must implement ArticleListOpener; otherwise attaching fails with a
        // ClassCastException naming the context.
        super.onAttach(context);
        try {
            mListOpener = (ArticleListOpener) getActivity();
        } catch (ClassCastException ex) {
            throw new ClassCastException(context.toString() + " must implement ArticleListOpener");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            ConfigurationHelper.apply(getActivity());
            if (recyclerView.getLayoutManager() != null && mAdapter != null) {
                // Stores the first fully visible item as the scroll anchor.
                FeedItem item = mAdapter.getItem(((GridLayoutManager) recyclerView.getLayoutManager())
                        .findFirstCompletelyVisibleItemPosition());
                if (item != null) {
                    scrollAnchorId = item.getFeedItemId();
                }
            }
            int newOrientation = newConfig.orientation;
            // Only a real orientation change resets the list. The scroll state is saved, and
            // clearing the layout manager makes setupLayout build a new one.
            if (newOrientation != orientation) {
                orientation = newOrientation;
                if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                    savedListState = recyclerView.getLayoutManager().onSaveInstanceState();
                }
                recyclerView.setLayoutManager(null);
                // Strips the old null rows and inserts them again for the new screen width, then
                // puts back the null header at index 0, in the same order RefreshItemsTask uses.
                if (mAdapter != null && mAdapter.getItems() != null && !appContext.adFree) {
                    insertPlaceholders(mAdapter.getItems(), true, false);
                    mAdapter.getItems().add(0, null);
                }
            }
            setupLayout(false, null, false, false);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        try {
            // Context-menu positions are passed through toItemPosition, which currently returns
            // them unchanged.
            int position = toItemPosition(menuInfo.position);
            if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                startToggleStar(position);
                return true;
            }
            if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                startToggleRead(position);
                return true;
            }
            if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                startTogglePlayed(position);
                return true;
            }
            if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                deleteItemAt(position);
                return true;
            }
            // Items not handled here go to the default handling, which also runs after an
            // exception.
            return super.onContextItemSelected(item);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application and activity are cast to the app's own types; other hosts would fail
        // here.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        mainActivity = (MainActivity) getActivity();
        // A new instance starts on page 0 with paging open and no scroll anchor.
        pageIndex = 0;
        endReached = false;
        scrollAnchorId = null;
        // Without this the options menu callbacks below would not be called for this fragment.
        setHasOptionsMenu(true);
        appContext.settings.reload();
        tileWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                appContext.getResources().getBoolean(R.bool.is_tablet) ? 150 : 130,
                appContext.getResources().getDisplayMetrics());
        gutterPx = DimensionUtils.dpToPx(appContext, 0.0F);
        gridSpacing = DimensionUtils.dpToPx(appContext, 2.0F);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            // Sets the header to the item's title. The delete entry is shown unless the item's
            // feed metadata forbids deletion; with no metadata, delete stays visible.
            FeedItem item = feedItemAt(toItemPosition(((AdapterView.AdapterContextMenuInfo) menuInfo).position));
            if (item == null) {
                return;
            }
            if (item.getTitle() != null) {
                menu.setHeaderTitle(item.getTitle());
            }
            MetadataModuleFeed feed = appContext.feedCache.metadataFeedsById.get(item.getFeed().getFeedId());
            getActivity().getMenuInflater().inflate(R.menu.feeditem_context_menu, menu);
            MenuItem deleteItem = menu.findItem(R.id.feeditem_context_menu_delete);
            if (feed != null) {
                deleteItem.setVisible(feed.IsAllowDelete);
            } else {
                deleteItem.setVisible(true);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.feeditem_option_menu, menu);
        try {
            searchMenu = menu.findItem(R.id.menu_search);
            // Search mode 1 shows the search action in the menu; onResume shows the app bar search
            // field for mode 2 instead.
            if (appContext.moduleManager.getSearchMode() == 1) {
                searchMenu.setVisible(true);
            }
            searchView = (SearchView) searchMenu.getActionView();
            setupSearchView();
            // white icon on a dark action bar, grey otherwise
            if (ColorUtil.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                searchMenu.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(appContext, searchMenu, R.color.white);
            } else {
                searchMenu.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(appContext, searchMenu, R.color.grey600);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Provides the recycler, swipe container and empty text that onActivityCreated looks up.
        return inflater.inflate(R.layout.feeditem, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (recyclerView != null) {
                // Detaching the adapter on destroy releases its views from the recycler.
                recyclerView.setAdapter(null);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onLowMemory() {
        // Clears the app-wide cache before passing the signal on.
        appContext.clearCache();
        super.onLowMemory();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_delete_all:
                confirmDeleteAll(false);
                break;
            case R.id.menu_deleteallread:
                confirmDeleteAll(true);
                break;
            // Hide-read and show-read store the setting and reload. Invalidating the menu makes
            // onPrepareOptionsMenu swap which of the two items is visible.
            case R.id.menu_hide_read:
                appContext.settings.setHideRead(true);
                loadItems();
                mainActivity.supportInvalidateOptionsMenu();
                break;
            case R.id.menu_layout:
                showLayoutDialog();
                break;
            case R.id.menu_mark_all_read:
                confirmMarkAllRead();
                break;
            case R.id.menu_search:
                getActivity().onSearchRequested();
                break;
            case R.id.menu_show_read:
                appContext.settings.setHideRead(false);
                loadItems();
                mainActivity.supportInvalidateOptionsMenu();
                break;
            case R.id.menu_sortby:
                showSortDialog();
                break;
            case R.id.menu_unsubscribe:
                confirmUnsubscribe();
                break;
            default:
                break;
        }
        // The call always falls through to the default handling, even for items handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Must mirror registerSyncReceiver in onResume. Unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterSyncReceiver();
        if (searchMenu != null && searchMenu.isActionViewExpanded()) {
            searchMenu.collapseActionView();
        }
        // Keeps the scroll position so that a layout rebuilt on return can restore it.
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            savedListState = recyclerView.getLayoutManager().onSaveInstanceState();
        }
        paused = true;
        // Removes pending runnables on delayHandler, including the poll posted by onResume if it
        // has not run yet.
        delayHandler.removeCallbacksAndMessages(null);
        ((BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity()
                .findViewById(R.id.bottom_sheet_frame))).removeBottomSheetCallback(bottomSheetCallback);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem showRead = menu.findItem(R.id.menu_show_read);
        MenuItem hideRead = menu.findItem(R.id.menu_hide_read);
        MenuItem unsubscribe = menu.findItem(R.id.menu_unsubscribe);
        MenuItem search = menu.findItem(R.id.menu_search);
        MenuItem markAllRead = menu.findItem(R.id.menu_mark_all_read);
        MenuItem deleteAll = menu.findItem(R.id.menu_delete_all);
        MenuItem deleteAllRead = menu.findItem(R.id.menu_deleteallread);
        MenuItem sortBy = menu.findItem(R.id.menu_sortby);
        MenuItem layout = menu.findItem(R.id.menu_layout);
        // Preview lists come from a parsed URL rather than the database, so read, search, delete,
        // sort and unsubscribe entries are hidden.
        if (displayType == ArticleDisplay.DisplayType.Preview) {
            showRead.setVisible(false);
            hideRead.setVisible(false);
            search.setVisible(false);
            markAllRead.setVisible(false);
            deleteAll.setVisible(false);
            deleteAllRead.setVisible(false);
            sortBy.setVisible(false);
            unsubscribe.setVisible(false);
        } else {
            showRead.setEnabled(true);
            hideRead.setEnabled(true);
            if (appContext.settings.isHideRead()) {
                showRead.setVisible(true);
                hideRead.setVisible(false);
            } else {
                showRead.setVisible(false);
                hideRead.setVisible(true);
            }
            // App-wide metadata flags can hide read filtering, deletion and layout switching
            // whatever the per-view state.
            if (!appContext.metadata.MetadataSetting.IsAllowHideRead) {
                showRead.setVisible(false);
                hideRead.setVisible(false);
            }
            if (!appContext.metadata.MetadataSetting.IsAllowDelete) {
                deleteAll.setVisible(false);
                deleteAllRead.setVisible(false);
            }
            unsubscribe.setVisible(false);
            // Layout switching needs a module to store the choice, so it is shown only when
            // moduleId is set.
            layout.setVisible(moduleId != null);
            if (!appContext.metadata.MetadataSetting.IsAllowSwitchLayout) {
                layout.setVisible(false);
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers this fragment as the activity's active one on every resume.
        mainActivity.setActiveFragment(this);
        if (appContext.settings.isHideRead()) {
            Toast.makeText(appContext, getString(R.string.read_hidden_hint), Toast.LENGTH_LONG).show();
        }
        setMenuVisibility(true);
        // Each resume expands the app bar and closes the open activity panel.
        appBarLayout.setExpanded(true);
        if (mainActivity.isPanelOpen()) {
            mainActivity.closePanel(null, false);
        }
        appBarSearch = getActivity().findViewById(R.id.app_bar_search);
        // The app bar search field is wired only outside ForumBrowseHostFragment and Preview. Tapping it
        // expands the menu search action.
        if (!(getParentFragment() instanceof ForumBrowseHostFragment) && displayType != ArticleDisplay.DisplayType.Preview) {
            if (appBarSearch != null) {
                appBarSearch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        searchMenu.expandActionView();
                    }
                });
                // Search mode 2 shows the app bar search field; any other mode hides it.
                if (appContext.moduleManager.getSearchMode() == 2) {
                    appBarSearch.setVisibility(View.VISIBLE);
                } else {
                    appBarSearch.setVisibility(View.GONE);
                }
            }
        } else if (appBarSearch != null) {
            appBarSearch.setVisibility(View.GONE);
        }
        // Must pair with unregisterSyncReceiver in onPause.
        registerSyncReceiver();
        appContext.screenTracker.setScreen(ArticleDisplay.ScreenType.FeedArticleView);
        // Compares against the orientation recorded at the last layout pass. On a mismatch it
        // saves the scroll state, runs setupLayout again and records the new orientation.
        if (orientation != getActivity().getResources().getConfiguration().orientation) {
            if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                savedListState = recyclerView.getLayoutManager().onSaveInstanceState();
            }
            setupLayout(false, null, false, false);
            orientation = getActivity().getResources().getConfiguration().orientation;
        }
        // The title is set again on each resume.
        updateTitle();
        // Refreshes the shown items in place after a pause, without a full reload.
        if (paused) {
            updateItems();
            paused = false;
        }
        ((BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity()
                .findViewById(R.id.bottom_sheet_frame))).addBottomSheetCallback(bottomSheetCallback);
        // Starts the one-second download and playback poll in updateVisibleItems.
        delayHandler.postDelayed(updateRunnable, 1000L);
        int startMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int endMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        int headerOffset = getHeaderOffset();
        // Moves the swipe spinner below the bars. In portrait without a parent fragment, it starts
        // at the start margin plus 56 dp.
        swipeRefresh.setProgressViewOffset(false, startMargin + headerOffset, headerOffset + endMargin);
        if (!appContext.adFree) {
            mainActivity.refreshAds();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("STATE_PAUSE_ON_SCROLL", pauseOnScroll);
        outState.putBoolean("STATE_PAUSE_ON_FLING", pauseOnFling);
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            // Saves the layout manager state under LIST_STATE_KEY; onViewStateRestored reads it
            // back into savedListState.
            savedListState = recyclerView.getLayoutManager().onSaveInstanceState();
            outState.putParcelable("LIST_STATE_KEY", savedListState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // Scrolling up hides the toolbar and media controller, and scrolling down shows them
        // again. The toolbar check avoids repeated hide or show calls.
        if (scrollState == ScrollState.UP) {
            if (mainActivity.isToolbarVisible()) {
                mainActivity.hideToolbar(null);
                appContext.mediaController.hide();
            }
        } else if (scrollState == ScrollState.DOWN && !mainActivity.isToolbarVisible()) {
            mainActivity.showToolbar(null);
            appContext.mediaController.show();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // The restored state is used by the next GridLayoutManager that setupLayout builds.
            savedListState = savedInstanceState.getParcelable("LIST_STATE_KEY");
        }
    }

    public void confirmMarkAllRead() {
        try {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        new MarkAllReadTask().execute();
                    }
                }
            };
            // Confirmation depends on a setting. Only the positive button runs MarkAllReadTask;
            // with confirmation off it runs at once.
            if (appContext.settings.isConfirmMarkAllRead()) {
                new MaterialAlertDialogBuilder(getActivity())
                        .setMessage(R.string.confirm_message)
                        .setPositiveButton(getString(R.string.ok), dialogClickListener)
                        .setNegativeButton(getString(R.string.cancel), dialogClickListener).show();
            } else {
                new MarkAllReadTask().execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onLayoutSelected(String layout) {
        // Stores the chosen layout string on the module object, reuses the current items, and fits
        // the null rows to the new layout's spacing before adding the header back.
        module.setLayout(layout);
        List<FeedItem> itemList = mAdapter.getItems();
        if (!appContext.adFree) {
            insertPlaceholders(itemList, true, false);
            itemList.add(0, null);
        }
        // Clearing both the adapter and the manager, then calling setupLayout with newAdapter and
        // isReset both true, gives a fresh adapter and a GridLayoutManager with the new span
        // count.
        recyclerView.setAdapter(null);
        recyclerView.setLayoutManager(null);
        setupLayout(true, itemList, false, true);
        if (mAdapter.getItemCount() == 0) {
            mEmptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            mEmptyView.setVisibility(View.GONE);
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(mAdapter);
            }
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /** The layout picked in the sheet is already applied by onLayoutSelected. */
    @Override
    public void onSaved() {
    }

    public final void scrollToAnchor(int offset) {
        try {
            // Scans every adapter row and scrolls to index minus offset for each match. For
            // example, with the anchor at 25 and offset 1, it scrolls to 24.
            if (scrollAnchorId != null && mAdapter != null) {
                for (int i = 0; i < mAdapter.getItemCount(); i++) {
                    FeedItem item = mAdapter.getItem(i);
                    if (item != null && item.getFeedItemId().equals(scrollAnchorId)) {
                        recyclerView.getLayoutManager().scrollToPosition(i - offset);
                    }
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        } finally {
            // The finally block clears the anchor even when no row matched or scrolling threw, so
            // it is used at most once.
            scrollAnchorId = null;
        }
    }

    @Override
    public void onSyncIntent(Intent intent) {
        try {
            // Sync broadcasts reload the list only while the fragment is visible. Hidden instances
            // rely on onResume's updateItems instead.
            if (isVisible()) {
                loadItems();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void openArticleList(int position) {
        // The page index and end flag go with the items, so the article view can keep paging where
        // this list stopped.
        mListOpener.openArticleList(mAdapter.getItems(), module, displayType,
                searchTerm, pageIndex, endReached, position, moduleId);
    }

    public final void showItemMenu(int position) {
        // No sheet opens without a module or in Preview.
        if (module == null) return;
        if (displayType == ArticleDisplay.DisplayType.Preview) {
            return;
        }

        // Feed metadata for the item's feed decides whether delete is offered, unless the app-wide
        // flag already forbids it.
        FeedItem item = feedItemAt(toItemPosition(position));
        if (item == null) return;

        MetadataModuleFeed metadataFeed = appContext.feedCache.metadataFeedsById.get(item.getFeed().getFeedId());

        int style = appContext.themeManager.isDarkTheme() ? R.style.BottomSheetDialogDark : R.style.BottomSheetDialogLight;

        MaxWidthBottomSheetDialog sheet = new MaxWidthBottomSheetDialog(getActivity(), style);

        // The sheet is dismissed before any action runs. Download delete, resume and pause go
        // through the media controller and then rebind the item's row.
        BottomSheetMenu bottomSheetMenu = new BottomSheetMenu(getActivity(), BottomSheetMenu.Type.LIST, null, new BottomSheetMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (sheet.isShowing()) {
                    sheet.dismiss();
                }
                if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                    startToggleStar(position);
                    return true;
                } else if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                    startToggleRead(position);
                    return true;
                } else if (menuItem.getItemId() == R.id.feeditem_context_menu_goto_channel) {
                    startGotoChannel(position);
                    return true;
                } else if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                    startTogglePlayed(position);
                } else if (menuItem.getItemId() == R.id.feeditem_context_menu_delete) {
                    deleteItemAt(position);
                    return true;
                } else if (menuItem.getItemId() == R.id.menu_media_download) {
                    downloadItemAt(position);
                    return true;
                } else if (menuItem.getItemId() == R.id.menu_delete) {
                    appContext.mediaController.deleteDownload(item);
                    mAdapter.refreshItem(item);
                    return true;
                } else if (menuItem.getItemId() == R.id.menu_resume) {
                    appContext.mediaController.resumeDownload(item);
                    mAdapter.refreshItem(item);
                    return true;
                } else if (menuItem.getItemId() == R.id.menu_pause) {
                    appContext.mediaController.pauseDownload(item);
                    mAdapter.refreshItem(item);
                }
                return true;
            }

        }, appContext.themeManager.isDarkTheme());
        List<Integer> invisibleMenus = new ArrayList<Integer>();

        if ((metadataFeed != null && !metadataFeed.IsAllowDelete) || !appContext.metadata.MetadataSetting.IsAllowDelete) {
            invisibleMenus.add(R.id.feeditem_context_menu_delete);
        }

        // Goto Channel
        if (!module.getType().equals("FeedQuery") && !module.getType().equals("FeedGroup")) {
            invisibleMenus.add(R.id.feeditem_context_menu_goto_channel);
        }

        // Download controls depend on the current download state
        if (item.getEnclosureLink() != null) {
            if (ExoDownLoadManger.getSingle() == null) {
                return;
            }
            Download download = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(item.getMediaUrl());
            if (download == null) {
                invisibleMenus.add(R.id.menu_resume);
                invisibleMenus.add(R.id.menu_pause);
                invisibleMenus.add(R.id.menu_delete);
            } else {
                invisibleMenus.add(R.id.menu_media_download);
                if (download.state == Download.STATE_DOWNLOADING) {
                    invisibleMenus.add(R.id.menu_resume);
                }
                int state = download.state;
                if (state == Download.STATE_FAILED || state == Download.STATE_STOPPED || state == Download.STATE_QUEUED) {
                    invisibleMenus.add(R.id.menu_pause);
                }
                if (download.state == Download.STATE_COMPLETED) {
                    invisibleMenus.add(R.id.menu_resume);
                    invisibleMenus.add(R.id.menu_pause);
                }
            }
        } else {
            // Items without an enclosure have nothing to download or play, so every download item
            // and the played toggle are hidden.
            invisibleMenus.add(R.id.menu_resume);
            invisibleMenus.add(R.id.menu_pause);
            invisibleMenus.add(R.id.menu_delete);
            invisibleMenus.add(R.id.menu_media_download);
            invisibleMenus.add(R.id.feeditem_context_menu_toggle_played);
        }

        // The separate download item is hidden once the tracker knows the media URL, and always
        // for items without an enclosure.
        boolean hideDownload;
        if (item.getEnclosureLink() != null) {
            if (ExoDownLoadManger.getSingle() == null) {
                return;
            }
            hideDownload = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(item.getMediaUrl()) != null;
        } else {
            hideDownload = true;
        }
        if (hideDownload) {
            invisibleMenus.add(R.id.menu_download);
        }

        // An app-wide metadata flag can hide every download control whatever the item's state.
        if (!appContext.metadata.MetadataSetting.IsAllowPodcastDownload) {
            invisibleMenus.add(R.id.menu_resume);
            invisibleMenus.add(R.id.menu_pause);
            invisibleMenus.add(R.id.menu_delete);
            invisibleMenus.add(R.id.menu_media_download);
        }

        bottomSheetMenu.inflateMenu(R.menu.feeditem_context_menu, invisibleMenus);
        if (appContext.themeManager.isDarkTheme()) {
            bottomSheetMenu.setBackgroundResource(R.drawable.menu_bottom_sheet_dark);
        } else {
            bottomSheetMenu.setBackgroundResource(R.drawable.menu_bottom_sheet_light);
        }
        // Skipping the collapsed state and expanding on show makes the whole menu visible at once.
        sheet.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog d = (BottomSheetDialog) dialog;
                FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        sheet.setContentView(bottomSheetMenu);
        sheet.setCanceledOnTouchOutside(true);
        sheet.setCancelable(true);
        sheet.show();
    }

    /**
     * The dialog gets the module and its id and calls back into this fragment. A chosen layout
     * arrives in onLayoutSelected.
     */
    public final void showLayoutDialog() {
        FeedLayoutDialog layoutDialog = FeedLayoutDialog.newInstance();

        layoutDialog.moduleId = moduleId;
        layoutDialog.module = module;

        layoutDialog.listener = this;
        layoutDialog.show(getActivity().getSupportFragmentManager(), "FeedLayoutDialog");

        layoutDialog.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
    }

    /**
     * Adds null rows to itemList, which the adapter renders as its own row type. removeNulls first
     * strips earlier nulls. span is the index of the first null for a new list, and spanInsert is
     * the number of items between nulls. loadMore with removeNulls false continues the spacing
     * from the end of the current adapter list.
     */
    public final void insertPlaceholders(List<FeedItem> itemList, boolean removeNulls, boolean loadMore) {
        if (removeNulls) {
            Iterator<FeedItem> iterator = itemList.iterator();
            while (iterator.hasNext()) {
                FeedItem feedItem = iterator.next();
                if (feedItem == null) {
                    iterator.remove();
                }
            }
        }
        int spanInsert = 10;
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;
        // Uses the same width thresholds as setupLayout, so both agree on the column count.
        int columns = 1;
        int span;

        // Magazine Layout & Tablet
        if (getActivity() != null) {
            if (dpWidth >= 640 + 2 * gutterPx + 20) {
                columns = 2;
                span = 2;
            } else {
                span = 1;
            }
            if (dpWidth >= 960 + 2 * gutterPx + 20) {
                columns = 2;
                span = 2;
            }
        } else {
            span = 1;
        }

        if (module != null) {
            if (TextUtils.isEmpty(module.getLayout())) {
                module.setLayout(appContext.settings.getDefaultLayout());
            }

            // With no module, or a layout outside the grid and magazine groups, spacing stays at
            // span = columns and spanInsert = 10.
            if (!module.getLayout().equals("GRID") &&
                    !module.getLayout().equals("GRID_COMPACT") &&
                    !module.getLayout().equals("TILE")) {
                if (module.getLayout().equals("CARD_MAGAZINE") ||
                        module.getLayout().equals("CARD_MAGAZINE_X2") ||
                        module.getLayout().equals("CARD_MAGAZINE_X3") ||
                        module.getLayout().equals("CARD_MAGAZINE_FLAT") ||
                        module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") ||
                        module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {

                    // Magazine X2 and X3 multiply the columns first. For example, X3 on one column
                    // gives span 3 and a null after every 15 items, while plain magazine layouts
                    // keep 10.
                    if (module.getLayout().contains("FLAT")) {
                        if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                            columns *= 2;
                            spanInsert = columns * 5;
                        } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                            columns *= 3;
                            spanInsert = columns * 5;
                        }
                    } else {
                        if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                            columns *= 2;
                            spanInsert = columns * 5;
                        } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                            columns *= 3;
                            spanInsert = columns * 5;
                        }
                    }
                    span = columns;
                }
            } else {
                // GRID and GRID_COMPACT on one column give span 3 and spanInsert 15. TILE gives
                // span 2 and spanInsert 10.
                span = columns * 3;
                spanInsert = span * 5;

                if (module.getLayout().equals("TILE")) {
                    columns *= 2;
                    spanInsert = columns * 5;
                    span = columns;
                }
            }
        }

        if (loadMore && !removeNulls) {
            // when appending to the adapter, first determine the modulo of the adapter based on all previously loaded items
            int index = (mAdapter.getItems().size() - span - 2) % (spanInsert + 1);
            if (itemList != null) {
                for (int i = spanInsert - index; i <= itemList.size(); i += spanInsert + 1) {
                    itemList.add(i, null); // NULL value will be translated into .TYPE_LOAD by the adapter
                }
            }
        } else if (itemList != null) {
            // for new lists, always add headers
            for (int i = span; i <= itemList.size(); i += spanInsert + 1) {
                itemList.add(i, null); // NULL value will be translated into .TYPE_LOAD by the adapter
            }
        }
    }

    public void loadItems() {
        try {
            // Only one refresh runs at a time. A call made while RefreshItemsTask is running is
            // dropped rather than queued.
            if (refreshTask == null || refreshTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                refreshTask = new RefreshItemsTask();
                refreshTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public void updateItems() {
        try {
            // Same single-run guard as loadItems, for the in-place update.
            if (updateTask == null || updateTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                updateTask = new UpdateItemsTask();
                updateTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public void updateTitle() {
        try {
            // Changes the title only when the app bar search view exists. Priority goes to the
            // search term, then the preview title, then the formatted module name.
            if (appBarSearch != null) {
                if (!TextUtils.isEmpty(searchTerm)) {
                    mainActivity.setToolbarTitle(searchTerm);
                } else if (!TextUtils.isEmpty(previewTitle)) {
                    mainActivity.setToolbarTitle(previewTitle);
                } else if (module != null) {
                    mainActivity.setToolbarTitle(MediaTitleFormatter.format(appContext, module.getName()));
                }
            }
        } catch (Exception ex) {
            // Exceptions with no message are not logged.
            if (ex.getMessage() != null) {
                ErrorLogger.log(ex);
            }
        }
    }

    public final void registerSyncReceiver() {
        // Creates a new receiver on each registration, filtered on the app's sync action. The
        // receiver routes broadcasts to onSyncIntent.
        syncReceiver = new SyncBroadcastReceiver(this);
        getActivity().registerReceiver(syncReceiver, new IntentFilter(appContext.syncAction));
    }

    public final void setupItemClicks() {
        // Taps open the article list and long presses open the item sheet.
        RecyclerItemEvents.addTo(recyclerView).setOnItemClickListener((parent, position, view) -> onItemClick(parent, position, view));
        RecyclerItemEvents.addTo(recyclerView).setOnItemLongClickListener((parent, position, view) -> onItemLongClick(parent, position, view));
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves typing to the SearchView's default handling, so nothing is
        // searched until submit.
        return false;
    }

    public final int toItemPosition(int position) {
        // Context-menu and sheet positions go through this identity mapping, so they are already
        // adapter positions.
        return position;
    }

    @Override
    public boolean onClose() {
        // Returning false keeps the SearchView's default close behaviour of clearing and
        // iconifying.
        return false;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    /**
     * Appends the next 50-row page for the current display type. The page is queried and its null
     * rows spaced on the background thread, and the result is appended in onPostExecute.
     * endReached is set when the page runs short.
     */
    public class LoadMoreTask extends BackgroundTask<Void, Void, Void> {

        // Item List
        public List<FeedItem> itemList;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Incremented before the endReached check, so pageIndex also grows when no query
                // runs.
                pageIndex++;

                if (mAdapter != null && !endReached) {
                    // The offset skips the rows fetched by the last refresh (pageSize) plus every
                    // 50-row page appended since. With pageSize 50 the offsets are 50, 100, 150.
                    long offset = pageSize + (pageIndex - 1) * 50L;
                    switch (displayType) {
                        // Media and Module use the same query, by module id.
                        case Media:
                        case Module:
                            itemList = appContext.dataManager.getFeedItemsByModule(moduleId, 50L, offset);
                            break;
                        case FeedGroup:
                            // The group's module ids are kept as JSON in the module; an empty or
                            // missing list leaves itemList null, which ends paging.
                            ChannelGroupData feedGroupData = new Gson().fromJson(module.getJsonData(), ChannelGroupData.class);
                            if (feedGroupData != null) {
                                if (feedGroupData.moduleIds != null && feedGroupData.moduleIds.size() > 0) {
                                    itemList = appContext.dataManager.getFeedItemsByGroup(feedGroupData, 50L, offset);
                                }
                            }
                            break;
                        case All:
                            itemList = appContext.dataManager.getAllFeedItems(50L, offset);
                            break;
                        case Search:
                            itemList = appContext.dataManager.searchFeedItems(searchTerm, 50L, offset);
                            break;
                        case FeedQuery:
                            itemList = appContext.feedCache.queryFeedItems(module, 50L, offset);
                            break;
                        case Download:
                            // Downloads list items that have an enclosure and are not deleted,
                            // limited to the tracker's download ids.
                            itemList = appContext.dataManager.getFeedItemsWhere("EnclosureLink is not null AND IsDeleted = 0",
                                    getDownloadIdList(), 50L, offset);
                            break;
                        default:
                            break;
                    }
                }

                // Placeholders for an appended page are spaced from the adapter's current size.
                // This must therefore run before appendItems in onPostExecute.
                if (!appContext.adFree) {
                    insertPlaceholders(itemList, false, true);
                }

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                // The fragment may have been detached while the query ran; then the page is
                // dropped.
                if (!isAdded()) {
                    return;
                }

                if (itemList != null && itemList.size() != 0) {
                    mAdapter.appendItems(itemList);
                    loadCount = mAdapter.getItemCount();

                    // The size check counts the null rows inserted above. A short page that gained
                    // nulls can therefore still count as 50 and leave paging open.
                    if (itemList.size() < 50L) {
                        endReached = true;
                    }
                } else {
                    endReached = true;
                }

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * Flips an item's star both in memory and in the database. The item is looked up in
     * onPreExecute on the main thread, so the position is read before the list can change.
     */
    public class ToggleStarTask extends BackgroundTask<Void, Void, Void> {
        public FeedItem starItem;
        public int starPosition;

        public ToggleStarTask(int position) {
            starPosition = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshSpinner();
            try {
                starItem = feedItemAt(starPosition);
                if (starItem == null) return;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // A position that held a null row, or no item, gives null here, and the task does
                // nothing in the background.
                if (starItem == null) {
                    return null;
                }

                if (starItem.getIsStar()) {
                    starItem.setIsStar(false);
                    appContext.dataManager.updateStar(starItem.getFeedItemId(), false);
                } else {
                    starItem.setIsStar(true);
                    appContext.dataManager.updateStar(starItem.getFeedItemId(), true);

                    // UnRead when Star
                    if (appContext.settings.isMarkUnreadOnStar()) {
                        starItem.setIsRead(false);
                        appContext.dataManager.updateRead(starItem, false);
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

            if (!isAdded()) {
                return;
            }

            // After the spinner counter is cleared, the row is rebound and the activity's unread
            // counts are refreshed.
            finishRefresh();

            mAdapter.refreshItem(starItem);
            mainActivity.updateUnreadCounts();
        }
    }

    /**
     * Flips the read flag of the item at a position, in memory and in the database. Then its row
     * and the unread counts are refreshed.
     */
    public class ToggleReadTask extends BackgroundTask<Void, Void, Void> {
        public FeedItem readItem;
        public int readPosition;

        public ToggleReadTask(int position) {
            readPosition = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshSpinner();
            try {
                readItem = feedItemAt(readPosition);
                if (readItem == null) return;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (readItem.getIsRead()) {
                    readItem.setIsRead(false);
                    appContext.dataManager.updateRead(readItem, false);
                } else {
                    readItem.setIsRead(true);
                    appContext.dataManager.updateRead(readItem, true);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {

            if (!isAdded()) {
                return;
            }

            finishRefresh();

            mAdapter.refreshItem(readItem);

            // Update UI
            mainActivity.updateUnreadCounts();
        }
    }

    /**
     * Toggles whether an item's enclosure counts as played, using its stored position and
     * duration. A finished item is reset to 0 and marked unread. Otherwise the position is moved
     * to the end, or set to 1 when the duration is unknown, and the item is marked read.
     */
    public class TogglePlayedTask extends BackgroundTask<Void, Void, Void> {
        public FeedItem playedItem;
        public int playedPosition;

        public TogglePlayedTask(int position) {
            playedPosition = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshSpinner();
            try {
                playedItem = feedItemAt(playedPosition);
                if (playedItem == null) return;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {

                // Example of the finished case: duration 300 with position 300. The position
                // becomes 0 and the item becomes unread.
                if (playedItem.getEnclosureCurrentPosition() != null
                        && playedItem.getEnclosureDuration() != null
                        && playedItem.getEnclosureDuration() > 0
                        && playedItem.getEnclosureDuration().equals(playedItem.getEnclosureCurrentPosition())) {
                    if (playedItem.getIsRead()) {
                        playedItem.setIsRead(false);
                        appContext.dataManager.updateRead(playedItem, false);
                    }

                    playedItem.setEnclosureCurrentPosition(0);
                    appContext.dataManager.updateEnclosurePosition(playedItem.getFeedItemId(), 0);
                } else {
                    // Known duration, not finished: duration 300 with position 120 becomes
                    // position 300, and the item is marked read.
                    if (playedItem.getEnclosureDuration() != null && playedItem.getEnclosureDuration() != 0) {
                        playedItem.setEnclosureCurrentPosition(playedItem.getEnclosureDuration());
                        if (!playedItem.getIsRead()) {
                            playedItem.setIsRead(true);
                            appContext.dataManager.updateRead(playedItem, true);
                        }
                    } else if (playedItem.getEnclosureCurrentPosition() != null && playedItem.getEnclosureCurrentPosition() > 0) {
                        playedItem.setEnclosureCurrentPosition(0);
                        if (playedItem.getIsRead()) {
                            playedItem.setIsRead(false);
                            appContext.dataManager.updateRead(playedItem, false);
                        }
                    } else {
                        // Unknown duration and no progress: position 1 marks the item played, and
                        // it is marked read.
                        playedItem.setEnclosureCurrentPosition(1);
                        if (!playedItem.getIsRead()) {
                            playedItem.setIsRead(true);
                            appContext.dataManager.updateRead(playedItem, true);
                        }
                    }

                    // One database write stores whichever position the three cases above chose.
                    appContext.dataManager.updateEnclosurePosition(playedItem.getFeedItemId(),
                            playedItem.getEnclosureCurrentPosition());
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {

            if (!isAdded()) {
                return;
            }

            finishRefresh();

            mAdapter.refreshItem(playedItem);

            // Update UI
            mainActivity.updateUnreadCounts();
        }
    }

    /**
     * Reloads everything for the first page. It rebuilds the module and feed tables, queries
     * pageSize rows from offset 0 (or parses a URL in Preview), clears item flags, and adds null
     * rows plus a leading null header. Then it swaps the list into the adapter or builds one.
     */
    public class RefreshItemsTask extends BackgroundTask<Void, Void, Void> {

        // Item List
        public List<FeedItem> itemList;

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            mEmptyView.setVisibility(View.GONE);

            showRefreshSpinner();

            // A refresh starts paging over, and resetting the scroll listener lets it ask for
            // pages again.
            pageIndex = 0;
            endReached = false;

            if (scrollListener != null) {
                scrollListener.reset();
            }

            // Keeps the list length across a refresh. For example, with 56 adapter rows the next
            // refresh asks for 56, and the first later page then starts at offset 56.
            if (mAdapter != null && mAdapter.getItemCount() > 50L) {
                pageSize = mAdapter.getItemCount();
            } else {
                pageSize = 50L;
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Reload Module
                List<Module> modules = appContext.dataManager.getModules();
                // Entries are overwritten by id but never removed while modules are returned. The
                // table is cleared only when the query gives null.
                if (modulesById == null) {
                    modulesById = new Hashtable<Long, Module>();
                }
                if (modules != null) {
                    for (Module m : modules) {
                        modulesById.put(m.getModuleId(), m);
                    }
                } else {
                    modulesById.clear();
                }
                // Resolves the fragment's module again, so a changed layout or name is picked up.
                if (moduleId != null) {
                    module = modulesById.get(moduleId);
                } else {
                    module = null;
                }

                // Reload Feeds
                List<Feed> feeds = appContext.dataManager.getFeeds();
                appContext.feedCache.feeds = feeds;
                if (feedsById == null) {
                    feedsById = new Hashtable<Long, Feed>();
                }
                // Metadata is matched to feeds by Guid, and the first match wins. Feeds without
                // matching metadata get no entry, which later code treats as deletion being
                // allowed.
                if (appContext.feedCache.metadataFeedsById == null) {
                    appContext.feedCache.metadataFeedsById = new Hashtable<Long, MetadataModuleFeed>();
                } else {
                    appContext.feedCache.metadataFeedsById.clear();
                }
                if (feeds != null) {
                    for (Feed feed : feeds) {
                        feedsById.put(feed.getFeedId(), feed);
                        for (MetadataModuleFeed metadataModuleFeed : appContext.metadata.MetadataModuleFeeds) {
                            if (metadataModuleFeed.Guid.equals(feed.getGuid())) {
                                appContext.feedCache.metadataFeedsById.put(feed.getFeedId(), metadataModuleFeed);
                                break;
                            }
                        }
                    }
                } else {
                    feedsById.clear();
                }
                appContext.feedCache.feedsById = feedsById;

                // Preview items take ids from -1 downward.
                long itemId = -1L;
                switch (displayType) {
                    case Media:
                    case Module:
                        // pageIndex was set to 0 in onPreExecute, so the limit equals pageSize.
                        itemList = appContext.dataManager.getFeedItemsByModule(moduleId, (pageIndex + 1) * pageSize, 0L);
                        break;
                    case FeedGroup: {
                        ChannelGroupData feedGroupData = new Gson().fromJson(module.getJsonData(), ChannelGroupData.class);
                        if (feedGroupData != null) {
                            if (feedGroupData.moduleIds != null && feedGroupData.moduleIds.size() > 0) {
                                itemList = appContext.dataManager.getFeedItemsByGroup(feedGroupData,
                                        (pageIndex + 1) * pageSize, 0L);
                            }
                        }
                        break;
                    }
                    case All:
                        itemList = appContext.dataManager.getAllFeedItems(pageSize * (pageIndex + 1), 0L);
                        break;
                    case Search:
                        itemList = appContext.dataManager.searchFeedItems(searchTerm, (pageIndex + 1) * pageSize, 0L);
                        break;
                    case FeedQuery:
                        itemList = appContext.feedCache.queryFeedItems(module, (pageIndex + 1) * pageSize, 0L);
                        break;
                    case Download:
                        itemList = appContext.dataManager.getFeedItemsWhere("EnclosureLink is not null AND IsDeleted = 0",
                                getDownloadIdList(), (pageIndex + 1) * pageSize, 0L);
                        break;
                    case Preview: {
                        Feed feed = new Feed();
                        feed.setLink(previewLink);
                        try {
                            // RSS Parser
                            FeedResult feedResult = new RssParser(appContext).parse(feed);
                            if (feedResult != null && feedResult.getStatus() == FeedResult.Status.Success) {
                                feedResult.getFeed().setFeedType(Feed.FeedTypeEnum.RSS);
                            }

                            // ATOM Parser
                            if (feedResult == null || feedResult.getStatus() == FeedResult.Status.Failed) {
                                feedResult = new AtomParser(appContext).parse(feed);
                                if (feedResult != null && feedResult.getStatus() == FeedResult.Status.Success) {
                                    feedResult.getFeed().setFeedType(Feed.FeedTypeEnum.ATOM);
                                }
                            }

                            // RDF Parser
                            if (feedResult == null || feedResult.getStatus() == FeedResult.Status.Failed) {
                                feedResult = new RdfParser(appContext).parse(feed);
                                if (feedResult != null && feedResult.getStatus() == FeedResult.Status.Success) {
                                    feedResult.getFeed().setFeedType(Feed.FeedTypeEnum.RDF);
                                }
                            }

                            if (feedResult != null && feedResult.getStatus() != FeedResult.Status.Failed
                                    && feedResult.getFeed() != null
                                    && feedResult.getFeed().getFeedItems() != null) {

                                // A NoChange result returns before the null header and rows are
                                // added, and itemList stays null.
                                if (feedResult.getStatus() == FeedResult.Status.NoChange) {
                                    return null;
                                }

                                itemList = feedResult.getFeed().getFeedItems();

                                module = new Module();
                                Feed previewFeed = new Feed();
                                previewFeed.setFeedId(-1L);
                                previewFeed.setLink(previewLink);
                                previewFeed.setTitle(previewTitle);
                                if (previewImages != null && previewImages.size() > 0) {
                                    previewFeed.setImageLink(previewImages.get(0));
                                }
                                appContext.feedCache.feedsById.put(previewFeed.getFeedId(), previewFeed);

                                for (FeedItem item : itemList) {
                                    item.setFeed(previewFeed);
                                    // Preview items get ids -1, -2, -3 in feed order, so the
                                    // guards for synthetic rows skip them.
                                    item.setFeedItemId(itemId);
                                    appContext.syncManager.attachFeed(previewFeed, item);
                                    itemId -= 1L;
                                }

                                // Runs the sync manager's item processing on the parsed items,
                                // passing false.
                                appContext.syncManager.processFeedItems(itemList, false);
                                break;
                            }
                            break;
                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                            break;
                        }
                    }
                    default:
                        break;
                }

                // A failed or empty query still gives an empty list, so the header and the
                // empty-view check below always have a list to work on.
                if (itemList == null) {
                    itemList = new ArrayList<FeedItem>();
                }

                loadCount = itemList.size();

                // Remove flag
                if (itemList != null) {
                    // Every item's flag is reset to None before display.
                    for (int i = 0; i < itemList.size(); i++) {
                        itemList.get(i).setFlag(FeedItem.FlagEnum.None);
                    }
                }

                if (!appContext.adFree) {
                    insertPlaceholders(itemList, false, false);
                }

                // The leading null is the header row. An adapter count of 1 therefore means no
                // items at all.
                itemList.add(0, null);

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!isAdded()) {
                    return;
                }

                // The spinner counter is cleared before the adapter is updated.
                finishRefresh();

                if (!(getParentFragment() instanceof HomeTabFragment)) {
                    updateTitle();
                }

                // An attached adapter gets its items swapped in place. Without one, for example
                // after showSortDialog or the first load, setupLayout builds adapter and layout
                // together.
                if (mAdapter != null && recyclerView.getAdapter() != null) {
                    mAdapter.replaceItems(itemList);
                } else {
                    setupLayout(true, itemList, false, false);
                }

                if (mAdapter.getItemCount() == 1) {
                    mEmptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    mEmptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(mAdapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            // Reset outside the try block, so the next loadItems can start even after an error.
            refreshTask = null;
        }
    }

    /**
     * Marks items read in the scope of the current view, then reloads the list and refreshes the
     * unread counts.
     */
    public class MarkAllReadTask extends BackgroundTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshSpinner();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Feed, Media and FeedGroup modules are marked read by module id. FeedQuery runs
                // the SQL of the metadata module whose Guid matches, and the first match ends the
                // task. Any other type, or no module as in the All view, marks only the items in
                // the adapter.
                if (module == null || !module.getType().equals("Feed") && !module.getType().equals("Media")
                        && !module.getType().equals("FeedGroup")) {
                    if (module != null && module.getType().equals("FeedQuery")) {
                        // Mark read through the module's SQL query
                        for (MetadataModuleFeedSql moduleFeedSql : appContext.metadata.MetadataModuleFeedSqls) {
                            for (MetadataModule metadataModule : appContext.metadata.MetadataModules) {
                                if (metadataModule.Id == moduleFeedSql.ModuleId
                                        && metadataModule.Guid.equals(module.getGuid())) {
                                    appContext.dataManager.executeQuery(moduleFeedSql.Query);
                                    return null;
                                }
                            }
                        }
                    } else {
                        appContext.dataManager.markFeedItemsRead(mAdapter.getItems());
                    }
                } else {
                    appContext.dataManager.markModuleRead(moduleId);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (!isAdded()) {
                return;
            }

            loadItems();
            finishRefresh();
            mainActivity.updateUnreadCounts();
        }
    }

    /**
     * Removes a single item. With deleteFromFeed true it also drops the row and shows an undo
     * snackbar. The undo runs the same task with false, which writes that value for the item and
     * reloads the list after 500 ms.
     */
    public class DeleteItemTask extends BackgroundTask<Void, Void, Void> {
        public FeedItem deletedItem;
        public final boolean deleteFromFeed;

        public DeleteItemTask(FeedItem item, boolean deleteFromFeed) {
            deletedItem = item;
            this.deleteFromFeed = deleteFromFeed;
        }

        private void undoDelete(View v) {
            new DeleteItemTask(deletedItem, false).execute();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshSpinner();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                MetadataModuleFeed metadataFeed = appContext.feedCache.metadataFeedsById.get(deletedItem.getFeed().getFeedId());
                // The delete is skipped when the feed's metadata forbids it; feeds without
                // metadata are allowed.
                if (metadataFeed == null || metadataFeed.IsAllowDelete) {
                    appContext.dataManager.deleteFeedItem(deletedItem, deleteFromFeed);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (!isAdded()) {
                return;
            }

            if (deleteFromFeed) {
                // The removed item is dropped both through the adapter and from the list it
                // returns.
                mAdapter.removeItem(deletedItem);

                List<FeedItem> feedItems = mAdapter.getItems();
                if (appContext.feedCache != null && feedItems != null) {
                    feedItems.remove(deletedItem);
                }

                // Show Message
                Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout),
                        "1 " + getResources().getString(R.string.deleted),
                        6000);
                appContext.themeManager.styleSnackbar(snackbar);
                snackbar.setAction(R.string.undo, v -> undoDelete(v));
                snackbar.show();

                mainActivity.refreshAds();
            } else {
                // The undo path reloads after 500 ms instead of editing the adapter, so the item
                // comes back from the database.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadItems();
                    }
                }, 500L);
            }

            finishRefresh();
            mainActivity.updateUnreadCounts();
        }
    }

    /**
     * Bulk delete for the current view. Given no list, it collects up to 50000 unstarred items
     * (only read ones when onlyRead) whose feeds allow deletion, and deletes them with the
     * removeFromFeed flag. Undo runs the task again with the same list and removeFromFeed false.
     */
    public class DeleteReadTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> viewItems;
        public int deletedCount = 0;
        public final boolean removeFromFeed;
        public List<FeedItem> selectedItems;
        public boolean onlyRead;
        public boolean hasInitialItems;

        public DeleteReadTask(List<FeedItem> items,
                              boolean removeFromFeed,
                              boolean onlyRead) {
            this.removeFromFeed = removeFromFeed;

            // A null list means the items are gathered in the background; a given list, as from
            // undo, is used as it is.
            if (items == null) {
                selectedItems = new ArrayList<FeedItem>();
                this.onlyRead = onlyRead;
                hasInitialItems = false;
            } else {
                selectedItems = items;
                this.onlyRead = onlyRead;
                hasInitialItems = true;
            }
        }

        private void undoDeleteAll(View v) {
            new DeleteReadTask(selectedItems, false, onlyRead).execute();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                showRefreshSpinner();
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (!hasInitialItems) {
                    switch (displayType) {
                        case Media:
                        case Module:
                            // 50000 rows from offset 0 is the widest query used in the class; each
                            // case matches the paging query of its display type.
                            viewItems = appContext.dataManager.getFeedItemsByModule(moduleId, 50000L, 0L);
                            break;
                        case FeedGroup:
                            ChannelGroupData feedGroupData = new Gson().fromJson(module.getJsonData(), ChannelGroupData.class);
                            if (feedGroupData != null) {
                                if (feedGroupData.moduleIds != null && feedGroupData.moduleIds.size() > 0) {
                                    viewItems = appContext.dataManager.getFeedItemsByGroup(feedGroupData, 50000L, 0L);
                                }
                            }
                            break;
                        case All:
                            viewItems = appContext.dataManager.getAllFeedItems(50000L, 0L);
                            break;
                        case Search:
                            viewItems = appContext.dataManager.searchFeedItems(searchTerm, 50000L, 0L);
                            break;
                        case FeedQuery:
                            viewItems = appContext.feedCache.queryFeedItems(module, 50000L, 0L);
                            break;
                        case Download:
                            viewItems = appContext.dataManager.getFeedItemsWhere("EnclosureLink is not null AND IsDeleted = 0",
                                    getDownloadIdList(), 50000L, 0L);
                            break;
                        default:
                            break;
                    }

                    // Starred items are never selected. With onlyRead false every unstarred item
                    // qualifies, otherwise only read ones.
                    for (FeedItem item : viewItems) {
                        if ((onlyRead == false || item.getIsRead())
                                && !item.getIsStar()) {

                            MetadataModuleFeed feed = appContext.feedCache.metadataFeedsById.get(item.getFeed().getFeedId());
                            if (feed == null || feed.IsAllowDelete) {
                                selectedItems.add(item);
                            }
                        }
                    }
                }

                if (selectedItems != null) {
                    // Deletes the whole selection in one call, which returns the count shown in
                    // the snackbar.
                    deletedCount = appContext.dataManager.deleteFeedItems(selectedItems, removeFromFeed);
                }

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!isAdded()) {
                    return;
                }

                // After a delete, the list is reloaded and the count is shown with an undo action;
                // the undo run only reloads.
                if (removeFromFeed) {
                    loadItems();
                    finishRefresh();
                    mainActivity.updateUnreadCounts();

                    // Show Message
                    Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout),
                            deletedCount + " " + getResources().getString(R.string.deleted),
                            6000);
                    appContext.themeManager.styleSnackbar(snackbar);
                    snackbar.setAction(R.string.undo, v -> undoDeleteAll(v));
                    snackbar.show();

                    mainActivity.refreshAds();
                } else {
                    loadItems();
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * Must be implemented by the hosting activity; onAttach casts to it. It receives the full item
     * list and paging state so that the article view opens at the chosen position.
     */
    public interface ArticleListOpener {
        void openArticleList(List<FeedItem> feedItems, Module module, ArticleDisplay.DisplayType displayType,
                             String searchTerm, int pageIndex, boolean endReached, int selectedItemPosition,
                             Long selectedModuleId);
    }

    /**
     * Finds the module that owns an item's feed and opens it. The module field here belongs to the
     * task and is separate from the fragment's module.
     */
    public class GotoChannelTask extends BackgroundTask<Void, Void, Void> {
        public Module module;
        public final int itemPosition;

        public GotoChannelTask(int position) {
            itemPosition = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                showRefreshSpinner();
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Get Module
                FeedItem item = mAdapter.getItem(itemPosition);

                if (item != null && item.getFeed() != null) {
                    // The feed is looked up in feedsById by the item's feed id, and its module id
                    // loads the module from the database. A missing feed or module leaves module
                    // null, and nothing opens.
                    Feed feed = feedsById.get(item.getFeed().getFeedId());
                    if (feed != null) {
                        module = appContext.dataManager.getModule(feed.getModuleId());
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
            try {
                if (!isAdded()) {
                    return;
                }

                if (module != null) {
                    // Opens the module through the activity with its type, id and Guid, passing
                    // true for both flags.
                    mainActivity.openModule(module.getType(), module.getModuleId(), module.getGuid(), true, true);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * Refreshes the items already shown, without changing the list's length or order. The
     * adapter's items are reloaded from the database and matched by id, and any differences are
     * copied into the shown objects. The list is redrawn only when something changed.
     */
    public class UpdateItemsTask extends BackgroundTask<Void, Void, Void> {
        // Item List
        public List<FeedItem> itemList;
        public Hashtable<Long, FeedItem> itemsById;
        public boolean itemsChanged;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            mEmptyView.setVisibility(View.GONE);
            showRefreshSpinner();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Reloads the items currently in the adapter, then indexes the results by feed
                // item id.
                itemList = appContext.dataManager.reloadFeedItems(mAdapter.getItems());
                itemsById = new Hashtable<Long, FeedItem>();
                for (FeedItem feedItem : itemList) {
                    itemsById.put(feedItem.getFeedItemId(), feedItem);
                }

                for (int i = 0; i < mAdapter.getItemCount(); i++) {
                    FeedItem shownItem = mAdapter.getItem(i);

                    // Null rows and preview items with negative ids are skipped.
                    if (shownItem != null && shownItem.getFeedItemId() != null && shownItem.getFeedItemId() >= 0L) {
                        FeedItem reloadedItem = itemsById.get(shownItem.getFeedItemId());
                        // When compare returns false, the reloaded values are copied into the
                        // shown item, and a single change is enough to redraw.
                        if (reloadedItem != null && !reloadedItem.compare(shownItem, appContext)) {
                            shownItem.applyChange(reloadedItem);
                            itemsChanged = true;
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

            try {
                if (!isAdded()) {
                    return;
                }

                finishRefresh();

                if (!(getParentFragment() instanceof HomeTabFragment)) {
                    updateTitle();
                }

                if (mAdapter != null && recyclerView.getAdapter() != null && itemsChanged) {
                    mAdapter.notifyDataSetChanged();
                }

                // As after a refresh, a count of 1 means only the header is left, and the empty
                // view is shown.
                if (mAdapter.getItemCount() == 1) {
                    mEmptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    mEmptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(mAdapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }

                // Runs setupLayout without a new adapter or reset; this rebuilds the layout
                // manager only when none is set.
                setupLayout(false, null, false, false);

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            updateTask = null;
        }
    }

    /**
     * Deactivates the current module in the database and runs cleanUp in the background, then pops
     * the back stack to leave the list. It shows no spinner.
     */
    public class UnsubscribeTask extends BackgroundTask<Void, Void, Void> {

        public UnsubscribeTask() {
        }

        @Override
        public Void doInBackground(Void... params) {
            appContext.dataManager.setModuleActive(moduleId, false);
            appContext.dataManager.cleanUp();
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }

            // Go to Previous Screen
            getActivity().getSupportFragmentManager().popBackStack();
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }
}
