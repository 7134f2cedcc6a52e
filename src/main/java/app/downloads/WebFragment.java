/*
 * Shows one module's web page in a WebView wrapped by the AgentWeb library, inside the app's main
 * activity. The page is either a stored link or a bundled HTML asset. onCreate loads the module
 * record, its metadata and the action bar title. onViewCreated builds the AgentWeb and starts the
 * load. onActivityCreated sets the up arrow and the optional pull-to-refresh. The menu, search,
 * back and refresh callbacks then drive the same WebView. agentWeb is only assigned in
 * onViewCreated, so every handler that touches it relies on the view existing. The flags
 * pageFinished and urlOverridden are written by the WebView client and read when the menu is
 * prepared, to decide whether the cancel item shows.
 */
package app.downloads;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.appyet.data.Web;
import com.appyet.metadata.MetadataModuleWeb;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.just.agentweb.AbsAgentWebSettings;
import com.just.agentweb.AgentWeb;
import com.just.agentweb.DefaultWebClient;
import com.just.agentweb.IAgentWebSettings;
import com.just.agentweb.WebChromeClient;
import com.just.agentweb.WebListenerManager;
import com.just.agentweb.WebViewClient;

import app.ads.AdManager;
import app.downloads.controller.ActivityWebUiController;
import app.player.dialog.BackHandler;
import app.common.MediaTitleFormatter;
import app.ui.MenuIconTinter;
import app.util.ColorUtil;
import app.core.util.DimensionUtils;
import app.util.ErrorLogger;

import ke.news.kenya.R;

/**
 * Implements BackHandler so the activity can hand back presses to the WebView history first. Also
 * listens to its own SearchView and swipe-refresh layout.
 */
public class WebFragment extends Fragment implements BackHandler,
        androidx.appcompat.widget.SearchView.OnQueryTextListener,
        androidx.appcompat.widget.SearchView.OnCloseListener,
        androidx.appcompat.widget.SearchView.OnSuggestionListener,
        SwipeRefreshLayout.OnRefreshListener {
    //region Fields
    public static final String TAG = WebFragment.class.getSimpleName();
    public ApplicationContext appContext;
    /**
     * Read from the "ModuleId" argument. Bundle.getLong gives 0 when the key is absent.
     */
    public Long moduleId;
    /**
     * Stored page for the module. When it is null, onViewCreated loads about:blank.
     */
    public Web web;
    public MainActivity mainActivity;
    /**
     * Last text typed into the search field, set to null when the search view closes.
     */
    public String query;
    public AgentWeb agentWeb;
    /**
     * True once the current load has finished with no navigation started mid-load. It hides the
     * cancel menu item and is reset on every page start or URL override.
     */
    public boolean pageFinished = false;
    /**
     * Set when a new navigation begins before the previous page finished. The next onPageFinished
     * then does not count as the final finish.
     */
    public boolean urlOverridden = false;
    /**
     * Module name colored for the action bar. It is used again whenever a page reports no usable
     * title.
     */
    public SpannableString title;
    public Module module;
    /**
     * Controls whether ads show and whether pull-to-refresh is set up. It stays null when the
     * module is not found.
     */
    public MetadataModuleWeb moduleMetadata;
    /**
     * The three search menu items are assigned in onCreateOptionsMenu. The search callbacks toggle
     * the up/down items, so they need the menu to exist first.
     */
    public MenuItem searchItem = null;
    public MenuItem searchUpItem = null;
    public MenuItem searchDownItem = null;
    /**
     * Only assigned when the metadata allows pull-to-refresh, since onActivityCreated skips the
     * setup otherwise.
     */
    public MultiSwipeRefreshLayout swipeRefresh;
    /**
     * Last known screen orientation, -1 until onCreate reads the current one. getTopInset depends
     * on it.
     */
    public int orientation = -1;
    // endregion

    //region Fragment Methods
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The web page takes the full area, so the tab strip and footer are hidden.
        mainActivity.setTabStripVisibility(View.GONE);
        mainActivity.setFooterVisibility(View.GONE);

        // Set Back Arrow
        if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // The up arrow is only restyled when there is a back stack entry to return to.
            final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            // A white contrast color means a dark bar, so the light arrow is used. Right-to-left
            // layouts need API 17 (JELLY_BEAN_MR1), and there the arrow points right.
            if (ColorUtil.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && appContext.isRtl())
                    actionBar.setHomeAsUpIndicator(R.drawable.arrow_right_light);
                else
                    actionBar.setHomeAsUpIndicator(R.drawable.arrow_left_light);

            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && appContext.isRtl())
                    actionBar.setHomeAsUpIndicator(R.drawable.arrow_right_dark);
                else
                    actionBar.setHomeAsUpIndicator(R.drawable.arrow_left_dark);
            }
        }

        // Pull to refresh
        if (moduleMetadata != null && moduleMetadata.IsAllowPullToRefresh) {
            swipeRefresh = getView().findViewById(R.id.swipe_container);
            swipeRefresh.setOnRefreshListener(this);
            swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);

            // Both spinner margins are pushed down by the top inset so the spinner appears below
            // the bars over the content. For example, in portrait without a tab bar each margin
            // grows by 56 dp in pixels.
            int spinnerStart = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
            int spinnerEnd = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
            int spinnerOffset = getTopInset();
            spinnerStart += spinnerOffset;
            spinnerEnd += spinnerOffset;
            swipeRefresh.setProgressViewOffset(false, spinnerStart, spinnerEnd);

            // R.id.web is the id onViewCreated gives the WebView, which runs before this method.
            // The layout can therefore find that child when deciding whether a swipe may start
            // refreshing.
            swipeRefresh.setSwipeableChildren(R.id.web);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only an actual orientation change recomputes the padding. orientation is updated first
        // because getTopInset reads it.
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
            // Set adjusted inset for web
            getView().findViewById(R.id.webagent_frame).setPadding(0, getTopInset(), 0, 0);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both casts assume the host is the app's ApplicationContext and MainActivity.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        mainActivity = (MainActivity) getActivity();
        orientation = getActivity().getResources().getConfiguration().orientation;

        moduleId = getArguments().getLong("ModuleId");
        web = appContext.dataManager.getWebByModuleId(moduleId);

        // Get Parent Module
        module = appContext.dataManager.getModule(moduleId);
        if (module != null) {
            // Get Module's metadata
            moduleMetadata = appContext.moduleManager.getModuleWeb(module.getGuid());
            // Ads are hidden only when metadata exists and says not to show them. A missing module
            // or missing metadata leaves ads as they are.
            if (moduleMetadata != null && !moduleMetadata.IsShowAd) {
                if (mainActivity != null)
                    mainActivity.hideAds();
            }
        }

        // When the module is missing, the formatter receives a null name.
        SpannableString s = new SpannableString(MediaTitleFormatter.format(appContext, module != null ? module.getName() : null));
        // The span covers the whole title, from 0 to its length, so all of it takes the color that
        // contrasts with the action bar background.
        s.setSpan(new ForegroundColorSpan(ColorUtil.getContrastColor(Color.parseColor(appContext.themeManager.getTheme().ActionBarBgColor))), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        title = s;
        mainActivity.getSupportActionBar().setTitle(s);

        setHasOptionsMenu(true);

        // Prepare the ad when the module shows ads
        if (module != null) {
            // Get Module's metadata
            MetadataModuleWeb metadata = appContext.moduleManager.getModuleWeb(module.getGuid());
            // Runs the same metadata lookup a second time, so the ad is preloaded only for modules
            // whose metadata asks for ads.
            if (metadata != null && metadata.IsShowAd) {
                if (mainActivity != null) {
                    AdManager adManager = appContext.adManager;
                    if (adManager != null)
                        adManager.preload();
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.web_fragment2_option_menu, menu);
        try {
            // Get the SearchView and set the searchable configuration
            searchUpItem = menu.findItem(R.id.menu_search_up);
            searchDownItem = menu.findItem(R.id.menu_search_down);
            searchItem = menu.findItem(R.id.menu_search);
            // searchView must be assigned before setupSearchView, which configures it and
            // registers this fragment as its listener.
            searchView = (SearchView) searchItem.getActionView();
            setupSearchView();
            searchItem.setIcon(R.drawable.magnify);
            // The tint matches the arrow logic in onActivityCreated: white icons on a dark bar,
            // grey600 otherwise.
            if (ColorUtil.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                MenuIconTinter.tint(appContext, searchItem, R.color.white);
                MenuIconTinter.tint(appContext, searchUpItem, R.color.white);
                MenuIconTinter.tint(appContext, searchDownItem, R.color.white);
            } else {
                MenuIconTinter.tint(appContext, searchItem, R.color.grey600);
                MenuIconTinter.tint(appContext, searchUpItem, R.color.grey600);
                MenuIconTinter.tint(appContext, searchDownItem, R.color.grey600);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.webagent, null);
    }

    @Override
    public void onDestroyView() {
        // The AgentWeb WebView is torn down before the view hierarchy is released.
        agentWeb.getWebLifeCycle().onDestroy();
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_search_down: {
                // Moves between the matches highlighted by findAllAsync in onQueryTextChange. true
                // searches forward and false searches backward.
                agentWeb.getWebCreator().getWebView().findNext(true);
                break;
            }

            case R.id.menu_search_up: {
                agentWeb.getWebCreator().getWebView().findNext(false);
                break;
            }

            case R.id.menu_backward: {
                // After navigating, the menu is invalidated so onPrepareOptionsMenu recomputes
                // whether back and forward remain available.
                agentWeb.back();
                ((AppCompatActivity) getActivity()).supportInvalidateOptionsMenu();
                break;
            }

            case R.id.menu_forward: {
                agentWeb.getWebCreator().getWebView().goForward();
                ((AppCompatActivity) getActivity()).supportInvalidateOptionsMenu();
                break;
            }

            case R.id.menu_refresh: {
                agentWeb.getWebCreator().getWebView().reload();
                ((AppCompatActivity) getActivity()).supportInvalidateOptionsMenu();
                break;
            }

            case R.id.menu_cancel: {
                agentWeb.getWebCreator().getWebView().stopLoading();
                ((AppCompatActivity) getActivity()).supportInvalidateOptionsMenu();
                break;
            }
        }
        // Every item, handled or not, is still passed to super, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Back and forward are shown only when the WebView exists and has history in that
        // direction.
        if (agentWeb.getWebCreator().getWebView() != null && agentWeb.getWebCreator().getWebView().canGoBack()) {
            menu.findItem(R.id.menu_backward).setVisible(true);
        } else {
            menu.findItem(R.id.menu_backward).setVisible(false);
        }

        if (agentWeb.getWebCreator().getWebView() != null && agentWeb.getWebCreator().getWebView().canGoForward()) {
            menu.findItem(R.id.menu_forward).setVisible(true);
        } else {
            menu.findItem(R.id.menu_forward).setVisible(false);
        }
        // Cancel stays visible while a load is running or an override is pending, and hides only
        // after a clean finish.
        if (pageFinished && !urlOverridden) {
            menu.findItem(R.id.menu_cancel).setVisible(false);
        } else {
            menu.findItem(R.id.menu_cancel).setVisible(true);
        }

        final MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
        final MenuItem cancelItem = menu.findItem(R.id.menu_cancel);
        final MenuItem forwardItem = menu.findItem(R.id.menu_forward);
        final MenuItem backwardItem = menu.findItem(R.id.menu_backward);
        // Icons are chosen by the theme mode, so the action bar color used elsewhere plays no part
        // here. Dark mode gets white tints and light arrows.
        if (appContext.themeManager.getThemeMode() == ColorUtil.ThemeMode.Dark) {
            refreshItem.setIcon(R.drawable.refresh);
            MenuIconTinter.tint(appContext, refreshItem, R.color.white);
            cancelItem.setIcon(R.drawable.close);
            MenuIconTinter.tint(appContext, cancelItem, R.color.white);
            forwardItem.setIcon(R.drawable.arrow_right_light);
            backwardItem.setIcon(R.drawable.arrow_left_light);
        } else {
            refreshItem.setIcon(R.drawable.refresh);
            MenuIconTinter.tint(appContext, refreshItem, R.color.grey600);
            cancelItem.setIcon(R.drawable.close);
            MenuIconTinter.tint(appContext, cancelItem, R.color.grey600);
            forwardItem.setIcon(R.drawable.arrow_right_dark);
            backwardItem.setIcon(R.drawable.arrow_left_dark);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        // Register with the activity
        if (getActivity() instanceof MainActivity)
            mainActivity.setActiveFragment(this);

        // The up button is enabled each time the fragment resumes.
        final ActionBar actionBar = mainActivity.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final View webFrame = view.findViewById(R.id.webagent_frame);
        String url;
        // A module id with no stored page (e.g. no ModuleId argument) shows a blank page.
        if (web == null)
            url = "about:blank";
        else if (web.getType().equals("Link"))
            url = web.getData();
        else
            url = "file:///android_asset/web/w" + web.getGuid() + ".html";

        // webagent_frame must be a LinearLayout because of the cast. The WebView fills it, and the
        // default progress indicator uses the link color with a height argument of 1. The clients
        // and settings are the fields and factory defined below. The configured URL loads through
        // ready().go(url).
        agentWeb = AgentWeb.with(this).setAgentWebParent((LinearLayout) webFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                .useDefaultIndicator(appContext.getResources().getColor(R.color.link), 1)
                .setAgentWebWebSettings(createWebSettings())
                .setWebViewClient(webViewClient)
                .setWebChromeClient(chromeClient)
                .setSecurityType(AgentWeb.SecurityType.STRICT_CHECK)
                .setAgentWebUIController(new ActivityWebUiController(getActivity()))
                .setMainFrameErrorView(R.layout.agentweb_error_page, -1)
                .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.ASK)
                .interceptUnkownUrl()
                .createAgentWeb()
                .ready()
                .go(url);

        // These settings are applied after the AgentWeb is built. They turn on JavaScript, fit
        // wide pages to the screen, and allow pinch zoom without showing zoom buttons.
        agentWeb.getWebCreator().getWebView().setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        agentWeb.getAgentWebSettings().getWebSettings().setJavaScriptEnabled(true);
        agentWeb.getAgentWebSettings().getWebSettings().setLoadWithOverviewMode(true);
        agentWeb.getAgentWebSettings().getWebSettings().setUseWideViewPort(true);
        agentWeb.getAgentWebSettings().getWebSettings().setBuiltInZoomControls(true);
        agentWeb.getAgentWebSettings().getWebSettings().setDisplayZoomControls(false);

        // Gives the WebView the id that onActivityCreated registers as the swipeable child.
        agentWeb.getWebCreator().getWebView().setId(R.id.web);
    }

    /**
     * The inset is the action bar height plus 50 dp when a tab bar is present. Landscape gives 48
     * or 98 dp and portrait gives 56 or 106 dp, converted to pixels.
     */
    public int getTopInset() {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (mainActivity.hasTabBar()) {
                return DimensionUtils.dpToPx(appContext, 98.0F);
            } else {
                return DimensionUtils.dpToPx(appContext, 48.0F);
            }
        } else {
            if (mainActivity.hasTabBar()) {
                return DimensionUtils.dpToPx(appContext, 106.0F);
            } else {
                return DimensionUtils.dpToPx(appContext, 56.0F);
            }
        }
    }
    //endregion

    //region AgentWeb
    public IAgentWebSettings createWebSettings() {
        // AgentWeb settings object that keeps the bound AgentWeb instance. Its downloader hook
        // returns null.
        return new AbsAgentWebSettings() {
            public AgentWeb agentWeb;

            @Override
            public void bindAgentWebSupport(AgentWeb agentWeb) {
                this.agentWeb = agentWeb;
            }

            @Override
            public WebListenerManager setDownloader(WebView webView, DownloadListener downloadListener) {
                return null;
            }
        };
    }

    public WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onReceivedTitle(WebView view, String titleStr) {
            super.onReceivedTitle(view, titleStr);
            try {
                final ActionBar actionBar = getMainActivity(WebFragment.this).getSupportActionBar();
                // Uses the page's own title unless it is empty or starts with "w"+guid, the
                // bundled asset's file stem. In those cases the module title is restored.
                if (!TextUtils.isEmpty(titleStr) && !titleStr.startsWith("w" + getWeb(WebFragment.this).getGuid())) {
                    actionBar.setTitle(titleStr);
                } else {
                    actionBar.setTitle(getTitle(WebFragment.this));
                }
            } catch (Exception ex) {
                // Only exceptions that carry a message are logged; others are dropped silently.
                if (ex.getMessage() != null)
                    ErrorLogger.log(ex);
            }
        }
    };

    public WebViewClient webViewClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // A navigation that starts before the previous page finished is marked as overridden,
            // e.g. a redirect during a load.
            if (!pageFinished) {
                urlOverridden = true;
            }
            pageFinished = false;

            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            // Trace of a redirect: the load starts with pageFinished false and the redirect sets
            // urlOverridden. The first finish leaves pageFinished false and clears urlOverridden.
            // The second finish sets pageFinished and refreshes the menu.
            if (!urlOverridden) {
                pageFinished = true;
            }

            if (pageFinished && !urlOverridden) {
                // The callback can arrive after the fragment has left its activity, so the null
                // check avoids invalidating a missing menu.
                if (getActivity() != null) {
                    ((AppCompatActivity) getActivity()).supportInvalidateOptionsMenu();
                }
            } else {
                urlOverridden = false;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Every new load shows the cancel item again the next time the menu is prepared.
            pageFinished = false;
        }
    };
    // endregion

    //region WebView SearchView
    public SearchView searchView;

    public final void setupSearchView() {
        // Text follows the view start and the locale's direction, which matches the RTL handling
        // of the up arrow.
        searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(getString(R.string.search));
        // Assumes current activity is the searchable activity
        SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
        // Searchable info comes from the current activity's component. Without the search service
        // this step is skipped.
        if (searchManager != null) {
            SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
            searchView.setSearchableInfo(searchableInfo);
        }
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setOnSuggestionListener(this);
    }

    // Query text changed: highlight the matches in the page
    @Override
    public boolean onQueryTextChange(String newText) {
        query = newText;

        // Highlights every match in the page as the user types. The up/down items then step
        // through them.
        agentWeb.getWebCreator().getWebView().findAllAsync(newText);
        // The match navigation items are shown only while there is text to search for.
        if (TextUtils.isEmpty(newText)) {
            searchUpItem.setVisible(false);
            searchDownItem.setVisible(false);

        } else {
            searchUpItem.setVisible(true);
            searchDownItem.setVisible(true);
        }
        // Returning false leaves SearchView's default handling in place.
        return false;
    }

    // Search closed: hide the match navigation items
    @Override
    public boolean onClose() {
        // Returning false lets SearchView perform its default close behavior after the match items
        // are hidden.
        query = null;
        searchUpItem.setVisible(false);
        searchDownItem.setVisible(false);
        return false;
    }

    @Override
    public boolean onSuggestionClick(int position) {
        // The suggestion and submit callbacks all return false, so SearchView handles these events
        // its default way.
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
    // endregion

    //region BackHandler Methods
    @Override
    public boolean onBackPressed() {
        // true means the WebView went back a page and the press is consumed. false lets the
        // activity handle it.
        if (agentWeb.back()) {
            return true;
        }
        return false;
    }
    // endregion

    //region Refresh Methods
    @Override
    public void onRefresh() {
        // The spinner is cleared after a fixed 1000 ms, whether or not the reload has finished.
        swipeRefresh.postDelayed(new Runnable() {
            @Override
            public void run() {
                getSwipeRefresh(WebFragment.this).setRefreshing(false);
            }
        }, 1000);
        agentWeb.getWebCreator().getWebView().reload();
    }
    // endregion

    //region Inner Helper Methods
    public static MainActivity getMainActivity(WebFragment w) {
        return w.mainActivity;
    }

    public static Web getWeb(WebFragment w) {
        return w.web;
    }

    public static SpannableString getTitle(WebFragment w) {
        return w.title;
    }

    public static MultiSwipeRefreshLayout getSwipeRefresh(WebFragment w) {
        return w.swipeRefresh;
    }
    // endregion
}
