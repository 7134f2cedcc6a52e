/*
 * Shows an explore grid that mixes remote feed and podcast search results with the app's stored
 * modules, and lets the user add or remove them. LoadModulesTask reads modules and feeds from
 * appContext.dataManager and can also query FeedlyService, a directly typed feed URL and
 * ITunesService. It builds a flat list of ExploreItem rows, and its onPostExecute hands them to
 * HomeListAdapter3 after updateLayoutInternal has set up the grid. The searchTask field is shared
 * by onActivityCreated, onResume and onRefresh so only one tracked load runs at a time, and it is
 * cleared when a load finishes. Tapping an item flips its added flag, and AddModuleTask stores the
 * change, creating a Module and Feed for new results.
 */
package app.downloads;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.Module;
import com.appyet.feedly.FeedlySearchResponse;
import com.appyet.feedly.FeedlySearchResult;
import com.appyet.feedly.FeedlyService;
import com.appyet.itunes.ITunesSearchResponse;
import com.appyet.itunes.ITunesSearchResult;
import com.appyet.itunes.ITunesService;
import com.appyet.metadata.MetadataModule;
import com.appyet.view.ClearableEditText;
import com.appyet.view.GridSpacingDecoration;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;

import app.common.BackgroundTask;
import app.common.MediaTitleFormatter;
import app.feed.config.ThumbnailSettings;
import app.feed.adapter.HomeListAdapter3;
import app.helper.ConfigurationHelper;
import app.parser.xml.AtomParser;
import app.parser.xml.FeedResult;
import app.parser.xml.RdfParser;
import app.parser.xml.RssParser;
import app.util.ColorUtil;
import app.core.util.DimensionUtils;
import app.util.ErrorLogger;
import app.util.GuidUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import ke.news.kenya.R;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Acts as its own scroll callback for the recycler and its own refresh listener for the swipe
 * layout, so toolbar hiding and pull-to-refresh both route back into this class.
 */
public class ExploreFragment extends Fragment implements ObservableScrollViewCallbacks, SwipeRefreshLayout.OnRefreshListener {
    public ApplicationContext appContext;
    public MainActivity mainActivity;
    /**
     * Read from the "ModuleId" argument in onActivityCreated and written back as the last module
     * id in onResume.
     */
    public Long moduleId;
    public boolean isTablet;
    /**
     * Starts at -1, which matches no Configuration orientation value, and is set from the
     * resources in onActivityCreated; onResume and onConfigurationChanged compare against it to
     * decide whether the grid must be rebuilt.
     */
    public int orientation = -1;
    public MetadataModule metadataModule;
    public boolean grouped = false;
    public boolean showHeader = true;
    public MultiSwipeRefreshLayout swipeRefresh;
    public int refreshCount;
    /**
     * Layout manager state captured on save or before a grid rebuild, and applied to the next
     * GridLayoutManager in configureGrid.
     */
    public Parcelable listState;
    /**
     * Rows currently shown; getSpanSize reads it to decide which positions span the full width, so
     * it is replaced together with the adapter's items.
     */
    public List<ExploreItem> items;
    public ObservableRecyclerView recyclerView;
    public HomeListAdapter3 adapter;

    public List<Module> modules = null;
    /**
     * Maps module id to its Feed; rebuilt in each load and used to find the feed link and images
     * for every listed module.
     */
    public Hashtable<Long, Feed> feedMap;
    /**
     * Uses the looper of the thread that constructs the fragment; onRefresh posts the delayed
     * spinner stop through it.
     */
    public final Handler handler = new Handler();

    public MenuItem searchMenuItem = null;

    /**
     * Resolves the application context and the hosting MainActivity; mainActivity stays null under
     * any other host, and later code styles that case with the intro colours, padding and title.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getActivity().getApplicationContext();

        if (getActivity() instanceof MainActivity)
            mainActivity = (MainActivity) getActivity();

        metadataModule = appContext.moduleManager.getModuleByName("Home");

        setHasOptionsMenu(true);
    }

    /**
     * Wires the recycler, swipe layout and colours once the view exists, then either reuses a load
     * already in progress or starts a new one. Any exception is logged and the rest of the setup
     * is skipped.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            View v = getView();


            moduleId = getArguments().getLong("ModuleId");
            orientation = getActivity().getResources().getConfiguration().orientation;

            recyclerView = v.findViewById(R.id.home_recycler);
            recyclerView.setHasFixedSize(true);

            bindClickListeners();

            recyclerView.setScrollViewCallbacks(this);
            recyclerView.setVerticalFadingEdgeEnabled(false);

            // Three cases: light theme inside MainActivity gets the light card colour, any other
            // host gets the intro colour whatever the theme, and dark theme inside MainActivity
            // gets the dark background.
            if(!appContext.themeManager.isDarkTheme() && mainActivity!=null){
                v.findViewById(R.id.home_list_layout).setBackgroundColor(getResources().getColor(R.color.card_background_light));
            }else if(mainActivity==null) {
                v.findViewById(R.id.home_list_layout).setBackgroundColor(getResources().getColor(R.color.intro_explore_background));
            }else{
                v.findViewById(R.id.home_list_layout).setBackgroundColor(getResources().getColor(R.color.main_background_dark));
            }


            swipeRefresh = v.findViewById(R.id.swipe_container);
            swipeRefresh.setOnRefreshListener(this);
            swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light,
                    android.R.color.holo_orange_light, android.R.color.holo_green_light);

            // getSwipeOffset is added to both the start and end margins, so the spinner sits below
            // the toolbar while its travel distance stays the same.
            int start = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
            int end = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
            int offset = getSwipeOffset();
            swipeRefresh.setProgressViewOffset(false, start + offset, end + offset);

            // Only when the search type is not "D" is the recycler registered as the swipe
            // layout's scrollable child; "D" also drops the search row in LoadModulesTask.
            if (!appContext.metadata.MetadataSetting.ExploreFeedSearchType.equals("D")) {
                swipeRefresh.setSwipeableChildren(R.id.home_recycler);
            }

            // When a load is still in progress, only the grid and adapter are set up here and that
            // load's onPostExecute fills them; otherwise a fresh load with no query starts.
            if (adapter == null) {
                if (searchTask != null && searchTask.getStatus() != BackgroundTask.TaskStatus.FINISHED) {
                    updateLayoutInternal(false);
                } else {
                    searchTask = new LoadModulesTask(null);
                    searchTask.execute();
                }
            }

            // Without MainActivity an intro padding view and a text title are shown, the title
            // coloured by ColorUtil.getContrastColor against the intro background so it stays
            // readable.
            if(mainActivity==null){
                View padding=v.findViewById(R.id.intro_padding);
                padding.setBackgroundColor(getResources().getColor(R.color.intro_explore_background));
                padding.setVisibility(View.VISIBLE);

                TextView explore=getView().findViewById(R.id.explore_toolbar);
                explore.setVisibility(View.VISIBLE);
                int color= getResources().getColor(R.color.intro_explore_background);
                SpannableString spannableTitle = new SpannableString(getResources().getString(R.string.explore));
                spannableTitle.setSpan(new ForegroundColorSpan(ColorUtil.getContrastColor(color)), 0, spannableTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                explore.setBackgroundColor(color);
                explore.setText(spannableTitle);
            }


        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.explore_channel_list, null);
    }

    /**
     * Reapplies configuration through ConfigurationHelper and rebuilds the grid only when the
     * orientation really changed, since column count depends on screen width.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
            ConfigurationHelper.apply(getActivity());

            if (orientation != newConfig.orientation) {
                orientation = newConfig.orientation;
                updateLayoutInternal(true);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * The search item hands off to the activity's search request; the call still returns the
     * superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_search) {
            getActivity().onSearchRequested();
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
    }

    /**
     * Starts a new query-less load unless a tracked one is still running, so the list is rebuilt
     * each time the fragment resumes. The orientation check catches a change that
     * onConfigurationChanged did not record.
     */
    @Override
    public void onResume() {
        super.onResume();

        setMenuVisibility(true);

        if (searchTask == null || searchTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
            searchTask = new LoadModulesTask(null);
            searchTask.execute();
        }

        if (orientation != getActivity().getResources().getConfiguration().orientation) {
            updateLayoutInternal(true);
            // Updating the field after the rebuild is fine because configureGrid reads the width
            // from the display, not from this field.
            orientation = getActivity().getResources().getConfiguration().orientation;
        }

        appContext.settings.setLastModuleId(moduleId);
    }

    /**
     * Releases the data manager before the fragment's own teardown.
     */
    @Override
    public void onDestroy() {
        appContext.dataManager.release();

        super.onDestroy();
    }

    /**
     * Scrolling up hides the toolbar and media controller and scrolling down shows them, each only
     * when the toolbar is not already in that state; without MainActivity this part is skipped.
     * The soft keyboard is hidden on every up or cancel event through the focused view's window
     * token.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (mainActivity != null) {
            if (scrollState == ScrollState.UP) {
                if (mainActivity.isToolbarVisible()) {
                    mainActivity.hideToolbar(null);
                    appContext.mediaController.hide();
                }
            } else if (scrollState == ScrollState.DOWN) {
                if (!mainActivity.isToolbarVisible()) {
                    mainActivity.showToolbar(null);
                    appContext.mediaController.show();
                }
            }
        }

        InputMethodManager imm = (InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focusView = getActivity().getCurrentFocus();
        if (focusView != null) {
            imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        }

    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    /**
     * Layout manager state is saved under "LIST_STATE_KEY"; onViewStateRestored reads it back into
     * listState, which configureGrid then applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
            outState.putParcelable("LIST_STATE_KEY", listState);
        }


    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable("LIST_STATE_KEY");
        }

    }

    /**
     * Always removes index 0 until none remain, since each removal shifts the rest down.
     */
    public final void removeItemDecorations() {
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }
    }

    /**
     * Builds a GridLayoutManager sized from the display width in dp. Example: 1080 pixels at
     * density 2.625 is about 411 dp, a phone with 3 columns; 1280 pixels at density 2 is 640 dp, a
     * tablet with 4; 2000 pixels at density 2 is 1000 dp, 6 columns. isTablet is also read by
     * getSpanSize.
     */
    public final void configureGrid() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;

        isTablet = dpWidth >= 600;

        final int tabletSpanCount = dpWidth >= 900 ? 6 : 4;
        GridLayoutManager gridLayoutManager = new GridLayoutManager(appContext, isTablet ? tabletSpanCount : 3);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                // Header, group and search rows take the whole row
                if (items != null) {
                    // Positions outside the list, or rows with a null type, fall through to a
                    // single cell.
                    if (i >= 0 && i < items.size()) {
                        ExploreItem item = items.get(i);
                        if (item.type != null) {
                            // These three row types take the same span count the manager was built
                            // with, so each fills a line of its own.
                            if (item.type.equals("_HEADER") || item.type.equals("_GROUP") || item.type.equals("_SEARCH")) {
                                return isTablet ? tabletSpanCount : 3;
                            }
                        }
                    }
                }

                return 1;
            }
        });
        // Restored before the manager is attached so the saved scroll position carries over to the
        // new grid.
        if (listState != null) {
            gridLayoutManager.onRestoreInstanceState(listState);
        }
        recyclerView.setLayoutManager(gridLayoutManager);

        // When updateLayoutInternal rebuilds the grid it adds the spacing decoration back right
        // after this call, so rebuilds there do not stack spacing.
        removeItemDecorations();
    }

    /**
     * Toolbar height in dp plus 20 dp of padding: 86 + 20 = 106 dp in portrait and 78 + 20 = 98 dp
     * in landscape, then converted to pixels. It reads the orientation field, so orientation must
     * be set first.
     */
    public int getSwipeOffset() {
        int toolbar = 0;
        int progressBarPadding = 20;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            toolbar = 78;
        else
            toolbar = 86;

        return DimensionUtils.dpToPx(appContext, toolbar + progressBarPadding);
    }

    /**
     * Zeroes the counter that showRefresh increments and stops the spinner if it is running.
     */
    public final void resetRefresh() {
        refreshCount = 0;

        if (swipeRefresh.isRefreshing())
            swipeRefresh.setRefreshing(false);
    }

    /**
     * Rows without a module id, such as header, search and group rows, are ignored. The added flag
     * is flipped and redrawn at once, then AddModuleTask persists the new state for the same
     * ExploreItem instance.
     */
    public final void toggleSubscription(int position) {
        ExploreItem item = adapter.getItem(position);

        if (item.moduleId == null) return;

        item.added = !item.added;

        adapter.refreshItem(item);

        new AddModuleTask(item).execute();
    }

    /**
     * This task is not stored in searchTask, so it ignores the running-task checks in onResume and
     * onRefresh() and they ignore it.
     */
    public void search(String query) {
            new LoadModulesTask(query).execute();
    }

    private void onItemClick(RecyclerView rv, int position, View v) {
        toggleSubscription(position);
    }

    /**
     * Long press acts only on Feed rows; all others are consumed with no effect. An added feed
     * opens as a module in MainActivity, while a result not yet added opens a
     * FeedArticleListFragment preview built from its feed URL, title and images.
     */
    private boolean onItemLongClick(RecyclerView recyclerView, int position, View view) {
        ExploreItem item=adapter.getItem(position);
        if (!item.type.equals("Feed")) {
            return true;
        }

        if(item.added) {
            if (mainActivity != null) {
                mainActivity.openModule(item.type, item.moduleId, item.guid, true, true);
            }
        }else{
            // The preview replaces the main content frame and goes on the back stack;
            // commitAllowingStateLoss avoids an exception if the activity state was already saved.
            FragmentTransaction ft = getActivity().getSupportFragmentManager()
                    .beginTransaction();
            FeedArticleListFragment fragment = new FeedArticleListFragment();
            Bundle bundle = new Bundle();
            bundle.putString("DisplayType", "Preview");
            bundle.putString("PreviewLink", item.feedUrl);
            bundle.putString("PreviewTitle", item.title);
            bundle.putStringArrayList("PreviewImages", item.images);
            fragment.setArguments(bundle);
            fragment.setRetainInstance(true);
            ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out_instant);
            ft.addToBackStack("ContentFrameFragment");
            ft.replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
            ft.commitAllowingStateLoss();
        }

        return true;
    }

    /**
     * Short taps toggle the subscription; long taps open or preview the item.
     */
    public final void bindClickListeners() {
        RecyclerItemEvents.addTo(recyclerView).setOnItemClickListener(( rv, position, v) -> onItemClick(rv, position, v));
        RecyclerItemEvents.addTo(recyclerView).setOnItemLongClickListener((recyclerView, position, view) -> onItemLongClick(recyclerView, position, view));
    }

    /**
     * Counts each started load and shows the spinner; resetRefresh clears both.
     */
    public final void showRefresh() {
        refreshCount++;
        swipeRefresh.setRefreshing(true);
    }

    // Pull-to-refresh: repeats the search with the current text of the search field
    @Override
    public void onRefresh() {
        // The spinner is turned off after 1000 ms whether or not the load has finished;
        // onPostExecute also turns it off through resetRefresh.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);
        // A load starts only when no tracked one is running and the activity has a search_edittext
        // view; otherwise the pull starts nothing.
        if(searchTask==null ||searchTask!=null && searchTask.getStatus()==BackgroundTask.TaskStatus.FINISHED) {
            ClearableEditText editText = getActivity().findViewById(R.id.search_edittext);
            if (editText != null) {
                searchTask = new LoadModulesTask(editText.getText().toString().trim());
                searchTask.execute();
            }
        }
    }

    /**
     * One grid row. Modules and search results carry a type such as "Feed" and a module id; layout
     * rows use "_HEADER", "_SEARCH" and "_GROUP" with a null module id, which toggleSubscription
     * and getSpanSize key on.
     */
    public class ExploreItem {
        public String title;
        public String subtitle;
        public String statusLabel;
        public String icon;
        public String type;
        /**
         * Either a stored module id or, for a search result not yet stored, the String hashCode of
         * its feed URL widened to Long.
         */
        public Long moduleId;
        /**
         * Built with GuidUtil.create from the feed URL for search results, and matched against
         * stored module guids to tell which results are already added.
         */
        public String guid;
        // Set on the last item before the group name changes, and on the last item of the list
        public boolean endsGroup = false;
        public boolean stickyOnTop = false;
        public boolean added = false;
        public ArrayList<String> images;
        public boolean rtl=false;
        /**
         * Set only for ITunesService results; AddModuleTask gives such new modules the
         * "CARD_MAGAZINE_X2" layout.
         */
        public boolean cardLayout=false;

        public String website;
        public String feedUrl;

        public ExploreItem(String title, String subtitle,String statusLabel, String type, Long moduleId, String icon, String guid, boolean stickyOnTop, ArrayList<String> images, boolean added,boolean rtl,String website, String feedUrl,boolean cardLayout) {
            this.title = title;
            this.subtitle=subtitle;
            this.statusLabel=statusLabel;
            this.icon = icon;
            this.images=images;
            this.type = type;
            this.moduleId = moduleId;
            this.guid = guid;
            this.stickyOnTop = stickyOnTop;
            this.added = added;
            this.rtl=rtl;
            this.website=website;
            this.feedUrl=feedUrl;
            this.cardLayout=cardLayout;
        }
    }

    /**
     * Loads one Explore list for an optional query. onPreExecute shows the spinner and attaches an
     * existing adapter, doInBackground builds results, and onPostExecute publishes them to items
     * and the adapter.
     */
    public class LoadModulesTask extends BackgroundTask<Void, Void, Void> {
        public boolean hasError = false;
        public List<ExploreItem> results;
        public String query=null;

        public LoadModulesTask(String query) {
                this.query=query;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            showRefresh();

            // After the view is recreated the recycler can lack the adapter and layout manager
            // this fragment still holds, so they are attached before results arrive.
            if (recyclerView.getAdapter() == null && adapter != null) {
                recyclerView.setAdapter(adapter);

                if (recyclerView.getLayoutManager() == null)
                    configureGrid();
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                List<ExploreItem> podcastResults = new ArrayList<>();
                List<ExploreItem> feedResults = new ArrayList<>();

                List<Module> allModules = appContext.dataManager.getModules();
                List<Feed> feeds = appContext.dataManager.getFeeds();


                // Reused across loads and cleared, so each load sees only the current feeds; a
                // later feed with the same module id overwrites an earlier one.
                if (feedMap == null) {
                    feedMap = new Hashtable<>();
                } else {
                    feedMap.clear();
                }
                if (feeds != null) {
                    for (Feed feed : feeds) {
                        feedMap.put(feed.getModuleId(), feed);
                    }
                }
                // Keyed by guid so search results can be matched to stored modules through the
                // guid their feed URL produces.
                Hashtable<String, Module> moduleMap = new Hashtable<>();
                for (Module module : allModules) {
                    moduleMap.put(module.getGuid(), module);
                }

                // The keyword filter is a semicolon list compared case-insensitively with the
                // whole trimmed query. Example: filter "Foo;bar" and query " FOO " give "foo",
                // which is in ["foo", "bar"], so every remote search is skipped and the search
                // groups show only their no-items label.
                boolean isExclude=false;
                if (!TextUtils.isEmpty(query) &&  !TextUtils.isEmpty(appContext.metadata.MetadataSetting.SearchKeywordFilter)) {
                    List<String> excludeList = Arrays.asList(appContext.metadata.MetadataSetting.SearchKeywordFilter.toLowerCase().split(";"));
                    List<String> searchTerms=new ArrayList<>(excludeList);
                    isExclude=searchTerms.contains(query.trim().toLowerCase());

                }
                if (!isExclude) {

                    try {
                        // Feedly search runs for search types "B" and "F" with a non-empty query,
                        // passing the fixed second argument "1000", and results are sorted in
                        // FeedlySearchResult's natural order.
                        if (!TextUtils.isEmpty(query) && (appContext.metadata.MetadataSetting.ExploreFeedSearchType.equals("B") || appContext.metadata.MetadataSetting.ExploreFeedSearchType.equals("F"))) {
                            Response<FeedlySearchResponse> response = new Retrofit.Builder()
                                    .baseUrl(appContext.settings.getFeedlyBaseUrl())
                                    .addConverterFactory(GsonConverterFactory.create())
                                    .build()
                                    .create(FeedlyService.class)
                                    .search(query.trim(), "1000")
                                    .execute();
                            if (response != null && response.body() != null && response.body().getResults() != null && response.body().getResults().size() > 0) {
                                List<FeedlySearchResult> feedlySearchResults = response.body().getResults();
                                Collections.sort(feedlySearchResults);
                                for (FeedlySearchResult result : feedlySearchResults) {
                                    String feedUrl;
                                    // Feed ids may carry a "feed/" prefix, which is cut off:
                                    // "feed/X" becomes "X", and an id without the prefix is used
                                    // as it is.
                                    if (!result.getFeedId().startsWith("feed/"))
                                        feedUrl = result.getFeedId();
                                    else
                                        feedUrl = result.getFeedId().substring(5);

                                    final String guid = GuidUtil.create(feedUrl);

                                    // A result counts as added only if a module with the same guid
                                    // exists and its own added flag is set; a stored but removed
                                    // module still lends its id.
                                    boolean added = moduleMap.containsKey(guid);
                                    Module m = null;
                                    boolean isAdded = false;
                                    if (added) {
                                        m = moduleMap.get(guid);
                                        isAdded = m != null && m.getIsAdded();
                                    }

                                    // A result that fails to build is logged and skipped
                                    try {
                                        // The first non-empty of visual, icon and cover URL is
                                        // used, and the bundled feed image is always appended as a
                                        // fallback, so the list never ends up empty.
                                        ArrayList<String> images = new ArrayList<>();
                                        if (!TextUtils.isEmpty(result.getVisualUrl()))
                                            images.add(result.getVisualUrl());
                                        else if (!TextUtils.isEmpty(result.getIconUrl()))
                                            images.add(result.getIconUrl());
                                        else if (!TextUtils.isEmpty(result.getCoverUrl()))
                                            images.add(result.getCoverUrl());

                                        images.add("asset:///launcher/feed.webp");

                                        // Html.fromHtml strips markup and carriage returns and
                                        // line feeds are removed; the raw title is checked for
                                        // "direction:rtl" to mark right-to-left text. The
                                        // subscriber count becomes the subtitle.
                                        CharSequence cs = Html.fromHtml(result.getTitle());
                                        feedResults.add(new ExploreItem(cs.toString().replaceAll("(\\r|\\n)", ""), result.getSubscribers() == null ? null : result.getSubscribers().toString(), "+", "Feed", (m == null ? Long.valueOf(feedUrl.hashCode()) : m.getModuleId()), "feed.webp", guid, false, images, isAdded,result.getTitle().contains("direction:rtl"),result.getWebsite(),feedUrl,false));
                                    } catch (Exception e) {
                                        ErrorLogger.log(e);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                    try {

                        if (feedResults.size() == 0 && (query.startsWith("http://") || query.startsWith("https://"))) {
                            try {
                                Feed feed=new Feed();
                                feed.setLink(query);
                                // RssParser, then AtomParser, then RdfParser: a later parser runs
                                // only when the previous result is null or Failed, and a
                                // successful parse records the matching feed type.
                                FeedResult downloadResult = new RssParser(appContext).parse(feed);
                                if(downloadResult!=null && downloadResult.getStatus()== FeedResult.Status.Success)
                                    downloadResult.getFeed().setFeedType(Feed.FeedTypeEnum.RSS);
                                if (downloadResult == null || downloadResult.getStatus() == FeedResult.Status.Failed) {
                                    downloadResult = new AtomParser(appContext).parse(feed);
                                    if(downloadResult!=null && downloadResult.getStatus()== FeedResult.Status.Success)
                                        downloadResult.getFeed().setFeedType(Feed.FeedTypeEnum.ATOM);
                                }
                                if (downloadResult == null || downloadResult.getStatus() == FeedResult.Status.Failed) {
                                    downloadResult = new RdfParser(appContext).parse(feed);
                                    if(downloadResult!=null && downloadResult.getStatus()== FeedResult.Status.Success)
                                        downloadResult.getFeed().setFeedType(Feed.FeedTypeEnum.RDF);
                                }

                                if (downloadResult != null && downloadResult.getStatus() == FeedResult.Status.Success) {
                                    ArrayList<String> images = appContext.getModuleImageUrls(null, downloadResult.getFeed(), ThumbnailSettings.ThumbnailSize.Launcher);
                                    // The feed's own title is preferred, falling back to the query
                                    // text; the query also serves as guid source and feed URL, so
                                    // adding this item stores the URL as typed.
                                    String title = downloadResult.getFeed()==null || downloadResult.getFeed().getTitle() == null ? query : downloadResult.getFeed().getTitle();
                                    String guid = GuidUtil.create(query);

                                    boolean added = moduleMap.containsKey(guid);
                                    Module m = null;
                                    boolean isAdded = false;
                                    if (added) {
                                        m = moduleMap.get(guid);
                                        isAdded = m != null && m.getIsAdded();
                                    }
                                    feedResults.add(new ExploreItem(title,null, "+", "Feed", (m == null ? Long.valueOf(query.hashCode()) : m.getModuleId()), "feed.webp", guid, false, images, isAdded,query.contains("direction:rtl"),feed.getWebLink(),query,false));
                                }
                            } catch (Exception e) {
                                ErrorLogger.log(e);
                            }
                        }
                    }catch (Exception e) {
                        ErrorLogger.log(e);
                    }

                    try {
                        // Podcast search runs for types "B" and "P", passing "podcast" as the
                        // first argument to ITunesService.search.
                        if (!TextUtils.isEmpty(query) && (appContext.metadata.MetadataSetting.ExploreFeedSearchType.equals("B") || appContext.metadata.MetadataSetting.ExploreFeedSearchType.equals("P"))) {
                            Response<ITunesSearchResponse> response = new Retrofit.Builder()
                                    .baseUrl(appContext.settings.getITunesBaseUrl())
                                    .addConverterFactory(GsonConverterFactory.create())
                                    .build()
                                    .create(ITunesService.class)
                                    .search("podcast", query.trim())
                                    .execute();
                            if (response != null && response.body().getResults() != null && response.body().getResults().size() > 0) {
                                for (ITunesSearchResult result : response.body().getResults()) {
                                    String feedUrl = result.getFeedUrl();

                                    String guid = GuidUtil.create(feedUrl);

                                    boolean added = moduleMap.containsKey(guid);
                                    Module module = null;
                                    boolean isAdded = false;
                                    if (added) {
                                        module = moduleMap.get(guid);
                                        isAdded = module != null && module.getIsAdded();
                                    }

                                    // Artwork falls back from the 600 size through 100 and 60 to
                                    // 30; the chosen URL may still be null, and the bundled feed
                                    // image follows it.
                                    String artworkUrl = result.getArtworkUrl600();
                                    if (artworkUrl == null)
                                        artworkUrl = result.getArtworkUrl100();
                                    if (artworkUrl == null)
                                        artworkUrl = result.getArtworkUrl60();
                                    if (artworkUrl == null)
                                        artworkUrl = result.getArtworkUrl30();

                                    ArrayList<String> images = new ArrayList<>();
                                    images.add(artworkUrl);
                                    images.add("asset:///launcher/feed.webp");

                                    // Podcast rows have no subtitle or website, are never marked
                                    // right-to-left and set cardLayout.
                                    podcastResults.add(new ExploreItem(result.getCollectionName(), null, "+", "Feed", (module == null ? Long.valueOf(feedUrl.hashCode()) : module.getModuleId()), "feed.webp", guid, false, images, isAdded,false,null, feedUrl,true));
                                }
                            }
                        }
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }



                List<Module> feedModules = new ArrayList<Module>();
                List<Module> groupedModules = new ArrayList<Module>();
                List<Module> stickyModules = new ArrayList<Module>();
                List<Module> leftoverModules = new ArrayList<Module>();
                List<Module> forumModules = new ArrayList<Module>();
                List<Module> addedModules = new ArrayList<Module>();
                List<Module> unaddedModules = new ArrayList<Module>();

                // Modules are split by type; every type other than Feed, FeedGroup and Forum,
                // Placeholder included, goes to the leftover list in its original order.
                for (Module module : allModules) {
                    if (module.getType().equals("Feed")) {
                        feedModules.add(module);
                    } else if (module.getType().equals("FeedGroup")) {
                        groupedModules.add(module);
                    } else if (module.getType().equals("Forum")) {
                        forumModules.add(module);
                    } else {
                        leftoverModules.add(module);
                    }
                }

                modules = new ArrayList<>();

                // A Placeholder whose guid equals ExploreFeedModuleGuid is replaced by all
                // FeedGroup and then all Feed modules, each given the placeholder's group name;
                // one equal to ExploreForumModuleGuid is replaced by the Forum modules.
                // Placeholders are not listed themselves, and other leftover modules are listed
                // unless the user created them.
                for (Module groupModule : leftoverModules) {
                    if (groupModule.getType().equals("Placeholder")) {
                        if (appContext.metadata.MetadataSetting.ExploreFeedModuleGuid != null) {
                            if (groupModule.getGuid().equals(appContext.metadata.MetadataSetting.ExploreFeedModuleGuid)) {
                                for (Module groupedModule : groupedModules) {
                                    groupedModule.setGroupName(groupModule.getGroupName());

                                    modules.add(groupedModule);
                                }

                                // Cleared so the front inserts below do not add these modules a
                                // second time.
                                groupedModules.clear();

                                for (Module feedModule : feedModules) {
                                    feedModule.setGroupName(groupModule.getGroupName());

                                    modules.add(feedModule);
                                }

                                feedModules.clear();
                                unaddedModules.clear();
                            }
                        }

                        if (appContext.metadata.MetadataSetting.ExploreForumModuleGuid != null) {
                            if (groupModule.getGuid().equals(appContext.metadata.MetadataSetting.ExploreForumModuleGuid)) {
                                for (Module forumModule : forumModules) {
                                    forumModule.setGroupName(groupModule.getGroupName());

                                    modules.add(forumModule);
                                }

                                forumModules.clear();
                            }
                        }
                    } else {
                        if (!groupModule.getIsCreatedByUser())
                            modules.add(groupModule);
                    }
                }

                // Modules no placeholder consumed go to the front, each batch at index 0, so the
                // final order is forum, feed, then group modules. Example: leftover [L], groups
                // [G], feeds [F], forums [R] give [G, L], then [F, G, L], then [R, F, G, L].
                if (groupedModules.size() > 0) {
                    modules.addAll(0, groupedModules);
                    groupedModules.clear();
                }

                if (feedModules.size() > 0) {
                    modules.addAll(0, feedModules);
                    feedModules.clear();
                }

                if (forumModules.size() > 0) {
                    modules.addAll(0, forumModules);
                    forumModules.clear();
                }

                // Stable partition: sticky modules and modules not added stay in front in their
                // order, added ones follow. Example: [A added, B not added, C sticky] becomes [B,
                // C, A].
                for (Module m : modules) {
                    if (m.getIsStickyOnTop()) {
                        stickyModules.add(m);
                    } else {
                        if (!m.getIsAdded())
                            stickyModules.add(m);
                        else
                            addedModules.add(m);
                    }
                }

                modules.clear();
                modules.addAll(stickyModules);
                modules.addAll(addedModules);

                results=new ArrayList<>();

                // Fixed row order: header, search row unless type "D", podcast group and results
                // for "B" or "P", feed group and results for "B" or "F", the channel group row,
                // module rows, and a closing header.
                results.add(new ExploreItem("",null, null, "_HEADER", null, null, "_HEADER", false, null, false, false,null, null,false));
                if (!appContext.metadata.MetadataSetting.ExploreFeedSearchType.equals("D")) {
                    results.add(new ExploreItem("",null, null, "_SEARCH", null, null, "_SEARCH", false, null, false, false,null, null,false));
                }

                // With results the group row is followed by them; with none but a query the group
                // row alone carries the no-items label; with no query the group is left out.
                if (appContext.metadata.MetadataSetting.ExploreFeedSearchType.equals("B") || appContext.metadata.MetadataSetting.ExploreFeedSearchType.equals("P")) {
                    if (!isExclude && podcastResults.size() > 0) {
                        results.add(new ExploreItem(appContext.getResources().getString(R.string.search_podcast),null, "", "_GROUP", null, null,appContext.getResources().getString(R.string.search_podcast), false, null,false,false, null,null,false));
                        results.addAll(podcastResults);
                    } else if (!TextUtils.isEmpty(query)) {
                        results.add(new ExploreItem(appContext.getResources().getString(R.string.search_podcast) + " - " + getString(R.string.no_items),null, "", "_GROUP", null, null,appContext.getResources().getString(R.string.search_podcast), false, null,false,false, null,null,false));
                    }
                }
                if (appContext.metadata.MetadataSetting.ExploreFeedSearchType.equals("B") || appContext.metadata.MetadataSetting.ExploreFeedSearchType.equals("F")) {
                    if (!isExclude && feedResults.size() > 0) {
                        results.add(new ExploreItem(appContext.getResources().getString(R.string.search_feed),null, "", "_GROUP", null, null,appContext.getResources().getString(R.string.search_feed), false, null,false,false, null,null,false));
                        results.addAll(feedResults);
                    } else if (!TextUtils.isEmpty(query)) {
                        results.add(new ExploreItem(appContext.getResources().getString(R.string.search_feed) + " - " + getString(R.string.no_items),null, "", "_GROUP", null, null,appContext.getResources().getString(R.string.search_feed), false, null,false,false, null,null,false));
                    }
                }


                // The channel group row is added even when no module row follows it.
                results.add(new ExploreItem(appContext.getResources().getString(R.string.channel),null, "", "_GROUP", null, null,"_GROUP", false, null,false,false, null,null,false));


                if (modules != null && modules.size() > 0) {
                    // The group name starts as the first module's and follows each listed module
                    // that has one; a blank name counts as none.
                    String groupName = null;
                    ExploreItem lastItem = null;
                    groupName = modules.get(0).getGroupName();
                    if (groupName != null && groupName.trim().length() == 0) {
                        groupName = null;
                    }
                    // Utility and layout module types and modules not marked explorable are
                    // skipped, and they neither end a group nor change the tracked group name.
                    for (int i = 0; i < modules.size(); i++) {
                        Module module = modules.get(i);
                        if (!module.getType().equals("GroupDivider") && !module.getType().equals("Settings") && !module.getType().equals("Downloads") && !module.getType().equals("Themes") && !module.getType().equals("Sync") &&
                                !module.getType().equals("Home") && !module.getType().equals("Divider") && module.getIsExplorable()) {
                            String itemGroupName = module.getGroupName();

                            // A boundary needs both names non-blank and different, plus an earlier
                            // listed row. Example: names A, A, B mark the second A row as ending
                            // its group; blank names in between change nothing.
                            if (itemGroupName != null && itemGroupName.trim().length() > 0 && groupName != null && groupName.trim().length() > 0 && !itemGroupName.equals(groupName) && lastItem != null) {
                                lastItem.endsGroup = true;
                            }
                            if (itemGroupName != null && itemGroupName.trim().length() > 0)
                                groupName = itemGroupName;

                            // Missing icons get a per-type default file and ".png" names switch to
                            // ".webp", e.g. "news.png" becomes "news.webp"; the change is made on
                            // the Module object itself.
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
                                else if (module.getType().equals("Local.Video"))
                                    module.setIcon("video.webp");
                                else if (module.getType().equals("Local.Audio"))
                                    module.setIcon("audio.webp");
                                else if (module.getType().equals("Local.Image"))
                                    module.setIcon("image.webp");
                                else
                                    module.setIcon("feed.webp");
                            } else if (module.getIcon().endsWith(".png")) {
                                module.setIcon(module.getIcon().replace(".png", ".webp"));
                            }


                            // The feed may be absent from the map; getModuleImageUrls then receives null
                            // for it.
                            Feed feed = feedMap.get(module.getModuleId());
                            ArrayList<String> images = appContext.getModuleImageUrls(module, feed, ThumbnailSettings.ThumbnailSize.Launcher);


                            // Module rows take the formatted module name, status label, stored
                            // added flag, and the feed link as feed URL, which is null when no
                            // feed is mapped.
                            ExploreItem item = new ExploreItem(MediaTitleFormatter.format(appContext,module.getName()), null, module.getStatusLabel(), module.getType(), module.getModuleId(), module.getIcon(), module.getGuid(), module.getIsStickyOnTop(), images, module.getIsAdded(),false, null,feed == null ? null : feed.getLink(),false);
                            results.add(item);
                            lastItem = item;
                        }
                    }

                    // The last listed module closes the final group.
                    if (lastItem != null)
                        lastItem.endsGroup = true;
                }

                results.add(new ExploreItem("",null, null, "_HEADER", null, null, "_HEADER", false, null, false, false,null, null,false));

            } catch (Exception e) {
                // A failure is logged and results keeps whatever rows were built, or stays null if
                // the failure came before it was created.
                ErrorLogger.log(e);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void e) {
            super.onPostExecute(e);

            // Results are dropped once the fragment is no longer attached, since the steps below
            // need its views and resources.
            if (!ExploreFragment.this.isAdded()) return;

            try {
                resetRefresh();
                items = results;
                // items is set before the layout update so getSpanSize sees the new rows, and
                // updateLayoutInternal runs before setItems so an adapter exists.
                updateLayoutInternal(false);


                if (adapter != null)
                    adapter.setItems(results);

                 // Clearing the field lets onResume and onRefresh start the next load.
                 searchTask = null;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * Persists the added state of one ExploreItem: doInBackground updates or creates the stored
     * module, and onPostExecute syncs it when it is a feed.
     */
    public class AddModuleTask extends BackgroundTask<Void, Void, Void> {
        public ExploreItem item;

        public Module module;

        public AddModuleTask(ExploreItem item) {
            this.item = item;
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public void onProgressUpdate(Void... progressParams) {
        }

        @Override
        public Void doInBackground(Void... params) {
            // Matched by guid, so a result and a stored module built from the same feed URL share
            // one record; an existing module only has its added flag changed, removal included.
            List<Module> moduleByGuid=appContext.dataManager.getModulesByGuid(item.guid);
            if(moduleByGuid.size()>0){
                // Only the first module stored under this guid is updated
                Iterator<Module> iterator = moduleByGuid.iterator();
                if(iterator.hasNext()){
                    Module m = iterator.next();
                    m.getType().equals("Feed");
                    appContext.dataManager.setModuleAdded(m.getModuleId(), item.added);
                    module = m;
                }
            }else if(item.added){
                // The new module is marked added, explorable, checkable and created by the user,
                // in group "CreatedByUser" with sort order 0.
                Module feedModule = new Module();
                module = feedModule;
                feedModule.setType("Feed");
                feedModule.setName(item.title);
                feedModule.setGroupName("CreatedByUser");
                feedModule.setSortOrder(0);
                feedModule.setGuid(item.guid);
                feedModule.setIcon(item.icon);
                feedModule.setIsCheckable(true);
                feedModule.setIsExplorable(true);
                feedModule.setIsAdded(true);
                feedModule.setIsCreatedByUser(true);
                if(item.cardLayout)
                    feedModule.setLayout("CARD_MAGAZINE_X2");

                appContext.dataManager.insertModule(feedModule);

                // The Feed is built after insertModule and takes feedModule.getModuleId() as read
                // after that call, linking it to the new module; its favicon is the row's first
                // image.
                Feed feed = new Feed();
                feed.setIsCreatedByUser(true);
                feed.setGuid(item.guid);
                feed.setLink(item.feedUrl);
                feed.setModuleId(feedModule.getModuleId());
                feed.setTitle(item.title);
                feed.setIsTextRTL(item.rtl);
                feed.setIsOpenLinkExtBrowser(true);
                if(item.images!=null && item.images.size()>0)
                    feed.setFavIcon(item.images.get(0));

                appContext.dataManager.insertFeed(feed);

            }

            return null;

        }

        @Override
        public void onPostExecute(Void param) {
            // The item takes the stored module's id in place of the URL hash it was listed with.
            if (module != null)
                item.moduleId = module.getModuleId();
            // Only Feed modules are synced, with true as the second argument.
            if (module != null && module.getType().equals("Feed"))
                appContext.syncManager.syncModule(module.getModuleId(), true);
        }
    }

    /**
     * Sets up the grid and adapter as needed: with reset the current scroll state is kept and the
     * grid rebuilt, without it the grid is built only when missing. Returns at once when the
     * fragment has no activity.
     */
    public final void updateLayoutInternal(boolean reset) {
        if (getActivity() == null)
            return;

        if (reset) {
            if (recyclerView.getLayoutManager() != null) {
                listState = recyclerView.getLayoutManager().onSaveInstanceState();
            }
        }

        if (recyclerView.getLayoutManager() == null || reset) {
            configureGrid();

            // 3 dp between cells and 0 dp at the edges, added after configureGrid removed the old
            // decorations.
            int spacing = DimensionUtils.dpToPx(appContext, 3);
            int edgePadding = DimensionUtils.dpToPx(appContext, 0);
            recyclerView.addItemDecoration(new GridSpacingDecoration(spacing, edgePadding, edgePadding));
        }

        if (adapter == null || recyclerView.getAdapter() == null) {
            if (adapter == null) {

                // Created once with an empty list; icon shape 1 selects the circle item layout,
                // any other value the square one. The tab bar flag is false without MainActivity,
                // and the dark flag is true for a dark theme or when there is no MainActivity.
                adapter = new HomeListAdapter3(appContext, this, new ArrayList<>(), appContext.settings.getIconShape() == 1 ? R.layout.explore_home_list_item_circle : R.layout.explore_home_list_item_square, mainActivity==null?false:mainActivity.hasTabBar(), appContext.themeManager.isDarkTheme()||mainActivity==null);
            }

            if (recyclerView.getAdapter() == null) {
                if (adapter != null) {
                    recyclerView.setAdapter(adapter);
                }
            }
        }

    }

    /**
     * The tracked load; null or FINISHED means a new one may start, and every lifecycle method
     * above checks it before starting another.
     */
    public LoadModulesTask searchTask;
}
