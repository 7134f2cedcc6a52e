/*
 * Drives the app's home screens under Robolectric against a local feed host that each test starts
 * before building MainActivity and stops afterwards. Setup points the app's settings at the host
 * and picks navigation mode "A" before the activity exists, then calls settle so background loads
 * and syncs finish before any assertion. Helpers reach the home tab fragment through the
 * "ContentFrameFragment" tag, turn the grid's items into titles with "|" for dividers, and scroll
 * a tile into view before touching it so its view holder exists. The tests cover grid counts and
 * tile menus, app bar placement, tile pictures, the tab pager as start screen, screens outside the
 * tabs and the module selector sheet.
 */
package app.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.Module;
import com.appyet.manager.PremiumManager;
import com.appyet.view.observablescrollview.ScrollState;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.common.BackgroundTask;
import ke.news.kenya.R;
import standin.feeds.FeedHostServer;

/** The home screens from the app's start: the tab pager, the module grid, the module selector. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own host, started in
     * startApp and stopped in stopHost.
     */
    private final FeedHostServer host = new FeedHostServer();
    private ApplicationContext app;
    private MainActivity activity;

    @Before
    public void startApp() throws Exception {
        // Started first so the base URL handed to the settings next already answers when the
        // activity's first sync runs.
        host.start();
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        app.settings.setFeedHostUrl(host.getBaseUrl());
        app.metadata.MetadataSetting.NavigationMode = "A"; // the grid lists every module, dividers too
        // setup() takes the activity through create, start, resume and visible, so it is on screen
        // before settle waits on its work.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
    }

    @After
    public void stopHost() {
        host.stop();
    }

    /** Lets the background loads and the sync finish, and the main thread run what they post. */
    private void settle() throws InterruptedException {
        // Several rounds, because work that finishes in one round may start further loads or syncs
        // that need a round of their own.
        for (int round = 0; round < 4; round++) {
            // An empty task whose FINISHED status the loop below waits for, together with the
            // app's active sync count.
            BackgroundTask<Void, Void, Void> marker = new BackgroundTask<Void, Void, Void>() {
                @Override
                public Void doInBackground(Void... params) {
                    return null;
                }
            };
            marker.execute();
            // Polls every 10 ms, at most 1500 times (about 15 s), running posted main-thread work
            // on each pass so the callbacks that end loads and syncs get to run.
            for (int i = 0; i < 1500 && (marker.getStatus() != BackgroundTask.TaskStatus.FINISHED || app.getActiveSyncCount() > 0); i++) {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper();
            }
            // Then moves the main looper's clock two seconds ahead, so work posted with a delay up
            // to that long also runs.
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        }
    }

    private HomeTabFragment homeTabs() {
        // The cast throws ClassCastException when another screen, such as an article list, fills
        // the content frame.
        return (HomeTabFragment) activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
    }

    private List<String> tabTitles() {
        List<String> titles = new ArrayList<>();
        // Reads the adapter again on each pass, so titles come from whichever pager is current.
        for (int i = 0; i < homeTabs().adapter.getCount(); i++) {
            titles.add(homeTabs().adapter.getPageTitle(i).toString());
        }
        return titles;
    }

    /** The bar's title, and the first tab of the strip (null: no strip). */
    private void assertBar(String title, String firstTab) {
        assertEquals(title, activity.getSupportActionBar().getTitle());
        TabLayout strip = activity.findViewById(R.id.home_tab_pager_tab);
        // A null firstTab means the tab frame must be GONE and the last check compares null with
        // null; otherwise the frame must be VISIBLE and tab 0's text must match.
        assertEquals(firstTab == null ? View.GONE : View.VISIBLE, activity.findViewById(R.id.home_tab_frame).getVisibility());
        assertEquals(firstTab, firstTab == null ? null : strip.getTabAt(0).getText().toString());
    }

    private static List<String> titles(HomeData home) {
        List<String> titles = new ArrayList<>();
        for (HomeData.HomeItem item : home.adapter.items) {
            // Dividers become "|" so a whole-list comparison also shows where each section breaks.
            titles.add(item.isDivider ? "|" : item.title);
        }
        return titles;
    }

    private static HomeData.HomeItem row(HomeData home, String title) {
        // indexOf gives -1 for a missing title, so get throws rather than returning a row; with
        // duplicate titles the first one wins.
        return home.adapter.items.get(titles(home).indexOf(title));
    }

    private Feed feed(HomeData home, String title) {
        for (Feed feed : app.dataManager.getFeeds()) {
            // Matches the feed to the grid row by module id; feed returns null when no feed has
            // that module.
            if (feed.getModuleId().equals(row(home, title).moduleId)) {
                return feed;
            }
        }
        return null;
    }

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * TextView whose whole text matches, or null.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The tile of a module, scrolled into view. */
    private View tile(HomeData home, String title) throws InterruptedException {
        int position = titles(home).indexOf(title);
        // Scrolls, then settles so the position is laid out; findViewHolderForAdapterPosition
        // returns null for a position not laid out, which would make the next line throw.
        home.recyclerView.scrollToPosition(position);
        settle();
        return home.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses a tile and picks an entry of its menu. */
    private void choose(HomeData home, String title, int entry) throws InterruptedException {
        tile(home, title).performLongClick();
        // The latest dialog is the tile's menu; its entry is found by the text it shows.
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(entry)).performClick();
        settle();
    }

    @Test
    public void homeGridShowsTheModulesWithTheirCountsAndActsOnThem() throws Exception {
        // Page 0 of the home pager is the module grid.
        HomeData home = (HomeData) homeTabs().adapter.fragments.get(0);
        assertEquals(Arrays.asList("|", "Starred", "|", "Tech & Science", "News", "Tech", "Science", "Podcast", "Forum",
                "About", "Explore", "Videos", "Music", "Pictures", "|"), titles(home));
        assertTrue(home.recyclerView.getChildCount() > 0);
        // The News row's label is its feed's unread count as text; Starred starts with no label at
        // all.
        assertEquals(String.valueOf(feed(home, "News").getUnreadCount()), row(home, "News").statusLabel);
        assertNull(row(home, "Starred").statusLabel);

        // A starred article counts in the Starred query once a pull to refresh has synced and reloaded.
        app.dataManager.updateStar(app.dataManager.getFeedItemsByModule(row(home, "News").moduleId, 1L, 0L).get(0).getFeedItemId(), true);
        // The star is written straight to the data manager, so it shows only after onRefresh syncs
        // and reloads the grid.
        home.onRefresh();
        settle();
        assertEquals("1", row(home, "Starred").statusLabel);

        choose(home, "News", R.string.menu_mark_all_read_title);
        assertNull(row(home, "News").statusLabel);
        assertEquals(0, feed(home, "News").getUnreadCount());
        choose(home, "Podcast", R.string.menu_sticky_on_top_title);
        // Sticky on top moves Podcast to index 2 of the title list.
        assertEquals(2, titles(home).indexOf("Podcast"));
        choose(home, "Tech", R.string.menu_unsubscribe_title);
        // Unsubscribe asks for confirmation first; this presses the confirm button of that dialog.
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        settle();
        assertFalse(titles(home).contains("Tech"));
        // Tech was a tab too: the strip drops it, with new pages.
        assertEquals(Arrays.asList("Home", "News", "Podcast", "Tech & Science"), tabTitles());
        // Fetched again, because the strip rebuilt its pages when Tech left and the earlier
        // HomeData belongs to the old pages.
        home = (HomeData) homeTabs().adapter.fragments.get(0);

        // Unread on top: Science (unread) before News (read).
        shadowOf(activity).clickMenuItem(R.id.menu_sortby);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        settle();
        assertTrue(titles(home).indexOf("Science") < titles(home).indexOf("News"));

        shadowOf(activity).clickMenuItem(R.id.menu_layout);
        settle();
        // The layout menu switches the grid to the circle tile layout.
        assertEquals(R.layout.home_list_item_circle, home.adapter.itemLayoutId);

        // The query is set without submitting it; "SCI" keeps Tech & Science and Science, ignoring
        // case, and the dividers stay.
        home.searchView.setQuery("SCI", false);
        assertEquals(Arrays.asList("|", "|", "Tech & Science", "Science", "|"), titles(home));
        home.searchView.setQuery("", false);
        // Unread on top also with no explore placeholder taking the feeds in.
        app.metadata.MetadataSetting.ExploreFeedModuleGuid = null;
        home.onRefresh();
        settle();
        assertTrue(titles(home).indexOf("Science") < titles(home).indexOf("News"));

        // Passes the scroll state UP directly, as at the end of an upward gesture, which hides the
        // toolbar.
        home.onUpOrCancelMotionEvent(ScrollState.UP);
        assertFalse(activity.isToolbarVisible());
        tile(home, "News").performClick();
        settle();
        // Tapping a feed tile replaces the tab pager in the content frame with that feed's article
        // list.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment") instanceof FeedArticleListFragment);
    }

    @Test
    public void theGridStartsJustBelowTheAppBarThatOnlyTheScreenHides() throws Exception {
        HomeData home = (HomeData) homeTabs().adapter.fragments.get(0);
        View bar = activity.findViewById(R.id.appBarLayout);
        int[] tile = new int[2];
        tile(home, "Starred").getLocationInWindow(tile);
        // Pixels between the bar's bottom and the tile's top must lie in 0..8 dp; at density 2
        // that allows up to 16 px.
        int gap = tile[1] - bar.getBottom();
        assertTrue("gap " + gap, gap >= 0 && gap <= 8 * activity.getResources().getDisplayMetrics().density);

        // A drag over the grid leaves the bar where it is; the grid's scroll state hides it.
        long now = SystemClock.uptimeMillis();
        // Presses at (100, 400), then moves up 20 px at a time from y 380 to y 220 in nine steps.
        home.recyclerView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 400, 0));
        for (int y = 380; y > 200; y -= 20) {
            home.recyclerView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        // The drag alone leaves the bar's top at 0.
        assertEquals(0, bar.getTop());
        home.onUpOrCancelMotionEvent(ScrollState.UP);
        settle();
        // Once hidden, the bar sits shifted up by the toolbar's whole height.
        assertEquals(-activity.findViewById(R.id.toolbar).getHeight(), bar.getTop());
    }

    @Test
    public void tilesShowTheirPictureWhole() throws Exception {
        View picture = tile((HomeData) homeTabs().adapter.fragments.get(0), "Tech").findViewById(R.id.home_item_thumb);
        Rect shown = new Rect();
        assertTrue(picture.getGlobalVisibleRect(shown));
        // The visible rect is as wide as the picture, so none of it is cut off sideways.
        assertEquals(picture.getWidth(), shown.width());
    }

    @Test
    public void homeTabsAreTheStartScreenAndSyncNowSyncsAll() throws Exception {
        // The user has made Videos a tab too, then goes Home.
        Module videos = app.dataManager.getModulesByGuid("3f6d2a10-1b2c-4d5e-8f90-000000000015").get(0);
        // Makes Videos both a tab and an added module before Home is opened again, so the strip
        // gains a sixth page.
        app.dataManager.setModuleTabAndAdded(videos.getModuleId(), true, true);
        activity.openModule("Home", app.homeModule.getModuleId(), app.homeModule.getGuid(), true, true);
        settle();
        HomeTabFragment tabs = homeTabs();
        assertEquals(Arrays.asList("Home", "News", "Tech", "Podcast", "Tech & Science", "Videos"), tabTitles());
        assertTrue(tabs.adapter.fragments.get(0) instanceof HomeData);
        assertTrue(tabs.adapter.fragments.get(1) instanceof FeedArticleListFragment);
        // The Videos page at index 5 is checked through getItem, which must build the local media
        // container.
        assertTrue(tabs.adapter.getItem(5) instanceof LocalMediaContainerFragment);
        assertEquals("Home", activity.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_tab_pager_tab).getVisibility());
        // Without a premium override the strip's "+" stays hidden; the next test shows it with
        // one.
        assertEquals(View.GONE, activity.findViewById(R.id.tablayout_add).getVisibility());
        tabs.viewPager.setCurrentItem(4);
        settle();
        assertEquals("Tech & Science", activity.getSupportActionBar().getTitle());
        // The tab's Mark all as read reloads the off-screen Home page too, which keeps the title.
        tabs.viewPager.setCurrentItem(1);
        settle();
        shadowOf(activity).clickMenuItem(R.id.menu_mark_all_read);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("News", activity.getSupportActionBar().getTitle());

        // Counts at most 100 articles, so the check of exactly one more relies on the host holding
        // fewer than that.
        int articles = app.dataManager.getAllFeedItems(100, 0).size();
        FeedHostServer.Item added = new FeedHostServer.Item();
        added.guid = "news-added";
        added.title = "Added";
        added.description = "An added article";
        // The item goes to the host's "news" feed only, so it can reach the app only through the
        // sync that follows.
        host.addItem("news", added);
        shadowOf(activity).clickMenuItem(R.id.menu_sync_now);
        settle();
        assertEquals(articles + 1, app.dataManager.getAllFeedItems(100, 0).size());

        // The group opened from the grid starts just below the bar: its header row is not the tab's taller one.
        tabs.viewPager.setCurrentItem(0);
        tile((HomeData) tabs.adapter.fragments.get(0), "Tech & Science").performClick();
        settle();
        int[] row = new int[2];
        ((FeedArticleListFragment) activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment")).recyclerView.getChildAt(1).getLocationInWindow(row);
        // Only an upper bound of 8 dp is checked for this gap.
        assertTrue(row[1] - activity.findViewById(R.id.appBarLayout).getBottom() <= 8 * activity.getResources().getDisplayMetrics().density);
    }

    @Test
    public void screensOutsideTheTabsShowTheirNameWithoutTheHomeTabs() throws Exception {
        // A paying user (the billing stand-in answers unpaid) sees the strip's "+": the tab editor.
        app.premiumManager = new PremiumManager() {
            @Override
            public boolean isPremium() {
                return true;
            }
        };
        activity.openModule("Home", app.homeModule.getModuleId(), app.homeModule.getGuid(), false, true);
        settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tablayout_add).getVisibility());
        // The "+" opens Explore as a plain screen without the strip; Back returns to Home with it.
        activity.findViewById(R.id.tablayout_add).performClick();
        settle();
        assertBar("Explore", null);
        activity.onBackPressed();
        settle();
        assertBar("Home", "Home");

        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // The module's Id, narrowed from long to int, is also the id of its toolbar menu item.
        int downloads = (int) app.moduleManager.getModuleByName("Downloads").Id;
        assertEquals("Downloads", menu.findItem(downloads).getTitle());
        // performIdentifierAction runs the item as a tap would.
        menu.performIdentifierAction(downloads, 0);
        settle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment") instanceof DownloadsFragment);
        assertBar("Downloads", null);
        activity.onBackPressed();
        settle();

        tile((HomeData) homeTabs().adapter.fragments.get(0), "Explore").performClick();
        settle();
        assertBar("Explore", null);
        activity.onBackPressed();
        settle();
        tile((HomeData) homeTabs().adapter.fragments.get(0), "Forum").performClick();
        settle();
        // The Forum screen brings its own strip, whose first tab shows the "browse" string.
        assertBar("Forum", activity.getString(R.string.browse));
        activity.onBackPressed();
        settle();
        assertBar("Home", "Home");
    }

    @Test
    public void moduleSelectorListsTheModulesThatMayBeTabsAndTogglesModulesOnly() throws Exception {
        activity.onAddTabClicked();
        settle();
        // Closed with Back while its list still loads, the selector goes away.
        CountDownLatch loading = new CountDownLatch(1);
        new BackgroundTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... params) {
                try {
                    // The 10 s timeout ends the wait even if countDown is never reached.
                    loading.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                return null;
            }
        }.execute();
        // The floating button opens a dialog; its add channel entry opens the selector sheet.
        activity.findViewById(R.id.float_action_button).performClick();
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.menu_add_channel_title)).performClick();
        ShadowLooper.idleMainLooper();
        ((ModuleSelectorSheet) activity.getSupportFragmentManager().findFragmentByTag("ModuleSelectorFragment")).getDialog().cancel();
        ShadowLooper.idleMainLooper();
        loading.countDown();
        settle();
        // After the load is released and settles, no fragment with the selector's tag remains, so
        // the late load did not bring the sheet back.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ModuleSelectorFragment"));

        activity.findViewById(R.id.float_action_button).performClick();
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.menu_add_channel_title)).performClick();
        settle();
        ModuleSelectorSheet sheet = (ModuleSelectorSheet) activity.getSupportFragmentManager().findFragmentByTag("ModuleSelectorFragment");
        List<String> rows = new ArrayList<>();
        for (ModuleSelectorSheet.ListItem item : sheet.adapter.getItems()) {
            // A "+" after a title marks a row that starts selected.
            rows.add(item.title + (item.selected ? "+" : ""));
        }
        assertEquals(Arrays.asList("Channels", "Starred", "Tech & Science", "Videos", "Music", "Pictures", "Podcast+", "News+", "Tech+", "Science", ""), rows);

        // Row 0 is the "Channels" header: clicking it leaves it unselected, while clicking Science
        // selects it.
        sheet.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        sheet.recyclerView.findViewHolderForAdapterPosition(rows.indexOf("Science")).itemView.performClick();
        assertFalse(sheet.adapter.getItem(0).selected);
        assertTrue(sheet.adapter.getItem(rows.indexOf("Science")).selected);
        // Four of nine: Podcast, News and Tech plus Science, out of the nine rows between the
        // header and the final empty row.
        assertEquals("Select (4/9)", sheet.selectButton.getText().toString());
    }
}
