/*
 * Drives the article list fragment inside the running app against a local feed host, whose "news"
 * feed gets 60 extra items before the first start so the list must page. Each test opens a module
 * as the home screen does, or puts a fragment into the content frame itself, then waits through
 * loaded() until the list is idle and laid out at a fixed size. Tests cover paging and layouts,
 * preview without storing, refresh and sync, the player highlight, the article pager and the
 * long-press and toolbar menus. Articles are re-read from the database through stored() so
 * persisted flags are checked, and await advances the main looper clock between real sleeps.
 */
package app.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.google.android.exoplayer2.offline.Download;

import cn.pedant.SweetAlert.SweetAlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import ke.news.kenya.R;
import standin.feeds.FeedHostServer;

/** The article list from the app's start, over the feed host stand-in, synced on the first start. */
@RunWith(RobolectricTestRunner.class)
public class FeedArticleListFragmentTest {
    private final FeedHostServer host = new FeedHostServer();
    private ApplicationContext app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void firstStartSyncs() throws Exception {
        host.start();
        // Sixty extra items, "more-1" to "more-60", all with the same fixed publish date, make the
        // "news" feed span more than one page.
        for (int i = 1; i <= 60; i++) {
            FeedHostServer.Item item = item("more-" + i);
            item.pubDate = "2024-03-01T00:00:00Z";
            host.addItem("news", item);
        }
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        app.settings.setFeedHostUrl(host.getBaseUrl());
        // The activity is set up only after the feed host URL is stored, so the first-start sync
        // reads this host.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        await(() -> app.getActiveSyncCount() == 0);
    }

    private static FeedHostServer.Item item(String guid) {
        FeedHostServer.Item item = new FeedHostServer.Item();
        // The guid doubles as title and description, so a test can tell items apart by title.
        item.guid = guid;
        item.title = guid;
        item.description = guid;
        return item;
    }

    @After
    public void stopHost() {
        host.stop();
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // For up to 1500 rounds, advances the main looper clock by 10 ms, checks the condition,
        // and otherwise sleeps 10 ms of real time so background work can go on.
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** Opens a module as the home screen does and waits for its list. */
    private FeedArticleListFragment open(String type, long moduleId) throws InterruptedException {
        activity.openModule(type, moduleId, null, true, true);
        return loaded();
    }

    private FeedArticleListFragment loaded() throws InterruptedException {
        // Idling commits any pending fragment transaction before the content fragment is looked up
        // by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        FeedArticleListFragment list = (FeedArticleListFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("ContentFrameFragment");
        // The list is ready once no refresh task is running and the adapter has been set.
        await(() -> list.refreshTask == null && list.mAdapter != null);
        layout(list.recyclerView);
        return list;
    }

    private static void layout(View view) {
        // Measures and lays out the view at a fixed 480 by 800 pixels so the RecyclerView creates
        // rows that findViewHolderForAdapterPosition can return.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    private static List<FeedItem> articles(FeedArticleListFragment list) {
        // The copy drops null entries, which the adapter keeps for non-article rows; the first
        // article sits at position 1.
        List<FeedItem> items = new ArrayList<>(list.mAdapter.getItems());
        items.removeIf(Objects::isNull);
        return items;
    }

    private FeedArticleListFragment preview(String link) throws InterruptedException {
        Bundle args = new Bundle();
        // Preview mode reads the feed from PreviewLink and shows PreviewTitle as its feed title.
        args.putString("DisplayType", "Preview");
        args.putString("PreviewLink", link);
        args.putString("PreviewTitle", "Tech preview");
        FeedArticleListFragment list = new FeedArticleListFragment();
        list.setArguments(args);
        // Goes on the back stack like a normal opened module so back returns to the previous
        // screen.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_content_frame, list, "ContentFrameFragment").addToBackStack(null).commit();
        return loaded();
    }

    private FeedItem stored(FeedItem item) {
        // Reloads the item from the database so the checks see persisted flags rather than the
        // in-memory copy.
        return app.dataManager.reloadFeedItems(Collections.singletonList(item)).get(0);
    }

    /** The rows of the sheet that a long press on the row opens. */
    private List<TextView> longPress(FeedArticleListFragment list, int position) {
        list.recyclerView.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        // Idling shows the bottom sheet dialog; its design_bottom_sheet's first child holds one
        // TextView per action, in menu order.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup menu = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog()
                .findViewById(com.google.android.material.R.id.design_bottom_sheet)).getChildAt(0);
        List<TextView> rows = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            rows.add((TextView) menu.getChildAt(i));
        }
        return rows;
    }

    private static List<String> titles(List<TextView> rows) {
        List<String> titles = new ArrayList<>();
        for (TextView row : rows) {
            titles.add(row.getText().toString());
        }
        return titles;
    }

    private void clickUndo() {
        // Idling shows the snackbar before its undo action is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
    }

    @Test
    public void listsAModulePageByPageInItsLayoutAndShowsTheEmptyText() throws Exception {
        FeedArticleListFragment news = open("Feed", 2L);
        // The first page holds 50 articles, and "news-3" is the first of them.
        assertEquals(50, articles(news).size());
        assertEquals("news-3", news.mAdapter.getItem(1).getGuid());
        assertEquals(R.layout.feeditem_list_item_classic_mg_card_light, news.mAdapter.listLayoutId);

        RecyclerView recycler = news.recyclerView;
        // GRID uses three columns and TILE two, each with its own item layout.
        news.onLayoutSelected("GRID");
        assertEquals(3, ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount());
        assertEquals(R.layout.feeditem_grid_item_classic_simple, news.mAdapter.listLayoutId);
        news.onLayoutSelected("TILE");
        assertEquals(2, ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount());
        layout(recycler);
        assertTrue(recycler.getChildCount() > 1);

        // Scrolling to the last row triggers the next page load; when endReached is set, all 63
        // articles are in the list.
        recycler.scrollToPosition(news.mAdapter.getItemCount() - 1);
        layout(recycler);
        await(() -> news.endReached);
        assertEquals(63, articles(news).size());

        FeedArticleListFragment starred = open("FeedQuery", 6L);
        // An empty query module shows the empty view and hides the list.
        assertEquals(View.VISIBLE, starred.mEmptyView.getVisibility());
        assertEquals(View.GONE, starred.recyclerView.getVisibility());
    }

    @Test
    public void theAllViewSearchesAndMarksItsArticlesRead() throws Exception {
        // Without arguments the fragment lists articles from all modules.
        FeedArticleListFragment all = new FeedArticleListFragment();
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_content_frame, all, "ContentFrameFragment").addToBackStack(null).commit();
        loaded();
        FeedItem newest = all.mAdapter.getItem(1);
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Marking all read asks for confirmation; the positive button applies it to every article
        // shown, including the newest.
        menu.performIdentifierAction(R.id.menu_mark_all_read, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        await(() -> stored(newest).getIsRead());

        // Submitting a query opens a new result list, so loaded() fetches that fragment rather
        // than reusing this one.
        all.onQueryTextSubmit("Fibre");
        assertEquals("Fibre network extended to two counties", articles(loaded()).get(0).getTitle());
    }

    @Test
    public void previewsAnUnsubscribedFeedWithoutStoringIt() throws Exception {
        int stored = app.dataManager.getAllFeedItems(500, 0).size();
        FeedArticleListFragment preview = preview(host.getBaseUrl() + "/feeds/tech.xml");
        List<FeedItem> items = articles(preview);
        assertEquals(3, items.size());
        assertEquals("Mobile money reaches more rural shops", items.get(0).getTitle());
        // Preview articles are not stored: they carry the id -1, and their feed is cached under -1
        // with the preview title.
        assertEquals(-1L, (long) items.get(0).getFeedItemId());
        assertEquals("Tech preview", app.feedCache.feedsById.get(-1L).getTitle());
        // The stored article count is unchanged, confirming nothing from the preview was saved.
        assertEquals(stored, app.dataManager.getAllFeedItems(500, 0).size());

        FeedArticleListFragment missing = preview(host.getBaseUrl() + "/feeds/missing.xml");
        // A feed that cannot be fetched shows the empty view.
        assertEquals(View.VISIBLE, missing.mEmptyView.getVisibility());
    }

    @Test
    public void pullToRefreshSyncsAndRowsFollowTheSyncAndThePlayer() throws Exception {
        FeedArticleListFragment tech = open("Feed", 3L);
        assertEquals(3, articles(tech).size());
        host.addItem("tech", item("tech-4"));
        // Pull to refresh syncs the channel, and the new item appears in the open list.
        tech.onRefresh();
        await(() -> articles(tech).size() == 4);

        host.addItem("tech", item("tech-5"));
        // A sync started from the sync manager also updates the list that is already open.
        app.syncManager.syncModule(null, true);
        await(() -> articles(tech).size() == 5);

        FeedArticleListFragment group = open("FeedGroup", 7L);
        FeedItem first = group.mAdapter.getItem(1);
        app.currentPlayingItemId = first.getFeedItemId();
        app.playbackState = 1;
        // Advancing the clock by a second lets the list notice the playing item and mark its row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        layout(group.recyclerView);
        assertTrue(first.isPlaying);
        assertEquals(View.VISIBLE, group.recyclerView.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.exo_media_player_playing).getVisibility());

        group.onRefresh();
        // Refreshing a group list reports the sync start with a toast.
        assertEquals(app.getString(R.string.sync_started), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingAnArticleOpensItAndPagesThroughTheList() throws Exception {
        FeedArticleListFragment news = open("Feed", 2L);
        FeedItem first = news.mAdapter.getItem(1);
        news.recyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ArticlePagerFragment article = (ArticlePagerFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("ContentFrameFragment");
        layout(article.pager);
        View page = article.pager.getChildAt(0);
        assertEquals(first.getTitle(), ((TextView) page.findViewById(R.id.article_title)).getText().toString());
        int[] title = new int[2];
        page.findViewById(R.id.article_title).getLocationInWindow(title);
        // The title's top must sit between 0 and 8 dp below the bottom of the app bar.
        int gap = title[1] - activity.findViewById(R.id.appBarLayout).getBottom();
        assertTrue("gap " + gap, gap >= 0 && gap <= 8 * app.getResources().getDisplayMetrics().density);
        assertEquals("Daily Headlines", ((TextView) page.findViewById(R.id.article_feed)).getText().toString());
        // Opening an article marks it read in the database.
        assertTrue(stored(first).getIsRead());
        page.findViewById(R.id.article_link).performClick();
        assertEquals(first.getLink(), shadowOf((WebView) page.findViewById(R.id.article_web)).getLastLoadedUrl());

        // Moving the pager near the end of its 50 loaded pages makes it load the rest, up to 63
        // articles, and the page shown is marked read.
        article.pager.setCurrentItem(49);
        await(() -> article.items.size() == 63);
        assertTrue(stored(article.items.get(49)).getIsRead());
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Back returns to the same list instance, not a new one.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment") == news);

        FeedArticleListFragment podcast = open("Media", 5L);
        FeedItem episode = podcast.mAdapter.getItem(1);
        // Registers a 20000 ms media file for the episode's enclosure URL so Robolectric's media
        // player can prepare it when play is tapped.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(episode.getEnclosureLink())),
                new ShadowMediaPlayer.MediaInfo(20000, 0));
        podcast.recyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ArticlePagerFragment episodePage = (ArticlePagerFragment) activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
        layout(episodePage.pager);
        episodePage.pager.getChildAt(0).findViewById(R.id.article_play).performClick();
        assertEquals(episode.getFeedItemId(), app.currentPlayingItemId);
    }

    @Test
    public void longPressOffersTheItemActions() throws Exception {
        FeedArticleListFragment news = open("Feed", 2L);
        FeedItem first = news.mAdapter.getItem(1);
        List<TextView> rows = longPress(news, 1);
        // An article row offers three actions in this order; the next lines use them by index.
        assertEquals(Arrays.asList("Star / unstar", "Mark read / unread", "Delete article"), titles(rows));
        rows.get(0).performClick();
        await(() -> stored(first).getIsStar());
        longPress(news, 1).get(1).performClick();
        await(() -> stored(first).getIsRead());
        longPress(news, 1).get(2).performClick();
        // Deleting removes the row at once; the stored item is flagged deleted until undo clears
        // the flag and puts it back at the same position.
        await(() -> news.mAdapter.getItem(1) != first);
        assertTrue(stored(first).getIsDeleted());
        clickUndo();
        await(() -> !stored(first).getIsDeleted() && first.equals(news.mAdapter.getItem(1)));

        FeedArticleListFragment group = open("FeedGroup", 7L);
        FeedItem tech = group.mAdapter.getItem(1);
        rows = longPress(group, 1);
        // Rows in a group list also offer "Go to channel", which opens the article's own channel.
        assertTrue(titles(rows).contains("Go to channel"));
        rows.get(titles(rows).indexOf("Go to channel")).performClick();
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment") != group);
        FeedArticleListFragment channel = loaded();
        assertEquals(3L, (long) channel.moduleId);
        assertTrue(articles(channel).contains(tech));

        FeedArticleListFragment podcast = open("Media", 5L);
        FeedItem episode = podcast.mAdapter.getItem(1);
        rows = longPress(podcast, 1);
        assertEquals(Arrays.asList("Star / unstar", "Mark read / unread", "Mark played / unplayed", "Download"), titles(rows));
        rows.get(2).performClick();
        // Marking an episode played stores a playback position and marks it read.
        await(() -> stored(episode).getEnclosureCurrentPosition() != null && stored(episode).getIsRead());
        longPress(podcast, 1).get(3).performClick();
        await(() -> {
            // Each poll advances the clock by a second so the download can progress until it
            // completes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return episode.DownloadState == Download.STATE_COMPLETED;
        });
        // After the download completes, the last action becomes "Delete download".
        assertEquals(Arrays.asList("Star / unstar", "Mark read / unread", "Mark played / unplayed", "Delete download"),
                titles(longPress(podcast, 1)));
    }

    @Test
    public void theMenuSearchesFiltersSortsSwitchesLayoutsMarksReadAndDeletes() throws Exception {
        FeedArticleListFragment tech = open("Feed", 3L);
        // Advancing the clock a little lets the toolbar menu settle before item visibility is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.menu_search).isVisible() && menu.findItem(R.id.menu_hide_read).isVisible());
        assertFalse(menu.findItem(R.id.menu_show_read).isVisible() || menu.findItem(R.id.menu_unsubscribe).isVisible());

        tech.onQueryTextSubmit("Fibre");
        FeedArticleListFragment search = loaded();
        assertEquals("Fibre network extended to two counties", articles(search).get(0).getTitle());
        // The submitted query is saved in the search suggestion provider; the test waits for
        // "Fibre" in the first row's query column.
        await(() -> {
            try (Cursor cursor = app.getContentResolver().query(
                    Uri.parse("content://ke.news.kenya.suggestion.provider/suggestions"), null, null, null, null)) {
                return cursor != null && cursor.moveToFirst() && "Fibre".equals(cursor.getString(cursor.getColumnIndex("query")));
            }
        });
        // An ACTION_SEARCH intent delivered to the activity runs a search for its query, as the
        // search widget would.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Lake"));
        assertEquals("Lake levels rise for a third year", articles(loaded()).get(0).getTitle());
        activity.onBackPressed();
        // Two back presses leave both search results and return to the original list.
        activity.onBackPressed();
        assertTrue(loaded() == tech);

        FeedItem newest = tech.mAdapter.getItem(1);
        app.dataManager.updateRead(newest, true);
        // Hiding read articles drops the one just marked read, leaving two, and swaps the menu
        // entry to show read; showing them brings back three.
        menu.performIdentifierAction(R.id.menu_hide_read, 0);
        await(() -> articles(tech).size() == 2);
        assertTrue(menu.findItem(R.id.menu_show_read).isVisible() && !menu.findItem(R.id.menu_hide_read).isVisible());
        menu.performIdentifierAction(R.id.menu_show_read, 0);
        await(() -> articles(tech).size() == 3);
        assertTrue(menu.findItem(R.id.menu_hide_read).isVisible() && !menu.findItem(R.id.menu_show_read).isVisible());

        menu.performIdentifierAction(R.id.menu_sortby, 0);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Picking the second sort choice reloads the list, putting a different article first.
        choices.performItemClick(null, 1, 1);
        loaded();
        assertEquals("Students build a farm weather app", tech.mAdapter.getItem(1).getTitle());

        menu.performIdentifierAction(R.id.menu_layout, 0);
        shadowOf(Looper.getMainLooper()).idle();
        View sheet = ((FeedLayoutDialog) activity.getSupportFragmentManager().findFragmentByTag("FeedLayoutDialog")).getView();
        sheet.findViewById(R.id.fabGrid).performClick();
        assertEquals("GRID", tech.mAdapter.layoutType);
        // Choosing grid changes both the shown layout and the layout stored on the module.
        assertEquals("GRID", app.dataManager.getModule(3L).getLayout());
        sheet.findViewById(R.id.bottom_sheet_apply_to_all).performClick();
        sheet.findViewById(R.id.bottom_sheet_save).performClick();
        assertEquals("GRID", app.settings.getDefaultLayout());
        // Applying to all and saving sets the default layout and clears the layout stored on other
        // modules.
        assertEquals(null, app.dataManager.getModule(2L).getLayout());

        menu.performIdentifierAction(R.id.menu_mark_all_read, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Marking all read leaves an unread count of zero for the module.
        await(() -> app.dataManager.countGroup(Collections.singletonList(3L)) == 0);

        FeedItem starred = tech.mAdapter.getItem(1);
        app.dataManager.updateStar(starred.getFeedItemId(), true);
        // With every article read, deleting all read leaves only the starred one; undo restores
        // all three.
        menu.performIdentifierAction(R.id.menu_deleteallread, 0);
        ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        await(() -> articles(tech).size() == 1);
        clickUndo();
        await(() -> articles(tech).size() == 3);
        // Deleting all also keeps only the starred article.
        menu.performIdentifierAction(R.id.menu_delete_all, 0);
        ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        await(() -> articles(tech).size() == 1 && articles(tech).get(0).equals(starred));
    }
}
