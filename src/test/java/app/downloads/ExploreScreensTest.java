/*
 * Drives the Explore screens of the running app against local HTTP servers for the feed host,
 * Feedly search and iTunes search, whose base URLs go into the app settings before the activity
 * starts. The Explore tests open the channel catalogue, search it and tap rows to subscribe,
 * unsubscribe, preview or open channels. The editor tests open the channel and tab editor, toggle
 * tabs, drag rows, run the module selector and create, edit and delete a channel group. Helpers
 * read titles from the live adapters and bind rows by scrolling before they click. The shared
 * await loop keeps idling the main looper while background loads and syncs finish.
 */
package app.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.Module;
import com.appyet.fragment.adapter.ExploreChannelTabAdapter;
import com.appyet.view.ClearableEditText;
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
import java.util.function.BooleanSupplier;

import app.util.GuidUtil;
import ke.news.kenya.R;
import standin.feedly.FeedlyServer;
import standin.feeds.FeedHostServer;
import standin.itunes.ITunesServer;

/**
 * The Explore screens from the app's start, with the feed host and the Feedly and iTunes search
 * stand-ins: the channel catalogue and search (Explore module), and the channel and tab editor
 * opened by the "+" of the home tab bar, with its module selector and channel group editor.
 */
@RunWith(RobolectricTestRunner.class)
public class ExploreScreensTest {
    private final FeedHostServer host = new FeedHostServer();
    private FeedlyServer feedly;
    private ITunesServer iTunes;
    private ApplicationContext app;
    private MainActivity activity;
    private ExploreFragment explore;
    private RecyclerView list;

    @Before
    public void startApp() throws Exception {
        // The host starts first because the Feedly and iTunes servers are built on its base URL,
        // and all three URLs are stored in settings before the activity is built so the first sync
        // and every search reach these servers.
        host.start();
        feedly = new FeedlyServer(host.getBaseUrl());
        feedly.start();
        iTunes = new ITunesServer(host.getBaseUrl());
        iTunes.start();
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        app.settings.setFeedHostUrl(host.getBaseUrl());
        app.settings.setFeedlyBaseUrl(feedly.getBaseUrl());
        app.settings.setITunesBaseUrl(iTunes.getBaseUrl());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the start-up sync to end so later checks of stored modules and feeds do not
        // race it.
        await(() -> app.getActiveSyncCount() == 0);
    }

    @After
    public void stopServers() {
        host.stop();
        feedly.stop();
        iTunes.stop();
    }

    /** Explore, with the stored channel Science no longer added. */
    private void openExplore() {
        // Clearing Science's added flag gives the catalogue one channel in each state: Science not
        // added, Tech added.
        app.dataManager.setModuleAdded(module("Science").getModuleId(), false);
        activity.openModule("Explore", module("Explore").getModuleId(), null, true, true);
        // Idling commits the fragment transaction from openModule so content() returns the Explore
        // fragment.
        ShadowLooper.idleMainLooper();
        explore = (ExploreFragment) content();
        // The catalogue loads asynchronously, so the first use of titles() waits until Tech is
        // listed.
        await(() -> titles().contains("Tech"));
    }

    private void openEditor() {
        activity.onAddTabClicked();
        // The "+" handler swaps in the editor; idling commits it before its home_recycler list is
        // looked up.
        ShadowLooper.idleMainLooper();
        list = content().getView().findViewById(R.id.home_recycler);
        await(() -> names().contains("Science"));
    }

    @Test
    public void listsTheChannelsNotAddedFirstWithTheirAddedState() {
        openExplore();
        List<String> titles = titles();
        int science = titles.indexOf("Science");
        int tech = titles.indexOf("Tech");
        // The "Channels" header is directly followed by Science and then Tech, and position 1 is
        // the search row, typed "_SEARCH".
        assertEquals(titles.indexOf("Channels") + 1, science);
        assertEquals(science + 1, tech);
        assertFalse(explore.adapter.getItem(science).added);
        assertTrue(explore.adapter.getItem(tech).added);
        assertEquals("_SEARCH", explore.adapter.getItem(1).type);
    }

    @Test
    public void theLastChannelOfEachGroupEndsIt() {
        // Each pair is a channel name and its group: Extra gets two channels and More gets one, so
        // Extra Two and More One are the last of their groups.
        String[][] channels = {{"Extra One", "Extra"}, {"Extra Two", "Extra"}, {"More One", "More"}};
        for (String[] channel : channels) {
            Module module = new Module();
            module.setType("Web");
            module.setName(channel[0]);
            module.setGroupName(channel[1]);
            module.setGuid(channel[0]);
            module.setSortOrder(20);
            module.setIsExplorable(true);
            module.setIsAdded(true);
            module.setIsActive(true);
            app.dataManager.insertModule(module);
        }
        openExplore();
        // The channels are stored before Explore opens, and this waits until the last of them is
        // listed.
        await(() -> titles().contains("More One"));
        List<Boolean> ends = new ArrayList<>();
        for (String title : Arrays.asList("Science", "Tech", "Extra One", "Extra Two", "More One")) {
            ends.add(explore.adapter.getItem(titles().indexOf(title)).endsGroup);
        }
        // Science is false and Tech true, so Tech is the last channel of the group that holds
        // both; More One ends More even though it is that group's only channel.
        assertEquals(Arrays.asList(false, true, false, true, true), ends);
    }

    @Test
    public void searchesFeedlyAndITunesAsTheMetadataSaysAndReadsATypedFeedUrl() {
        openExplore();
        search("daily");
        await(() -> titles().contains("Morning Talk"));
        List<String> titles = titles();
        // Each result sits directly under its section header: Morning Talk under Podcasts and
        // Daily Headlines under Feeds.
        assertEquals(titles.indexOf("Podcasts") + 1, titles.indexOf("Morning Talk"));
        assertEquals(titles.indexOf("Feeds") + 1, titles.indexOf("Daily Headlines"));

        // Feedly only; pull to refresh searches the field's text again.
        app.metadata.MetadataSetting.ExploreFeedSearchType = "F";
        explore.onRefresh();
        // Morning Talk disappearing shows the refresh ran again without the podcast search.
        await(() -> !titles().contains("Morning Talk"));
        assertTrue(titles().contains("Daily Headlines"));

        // A feed URL that Feedly does not know is read from the feed host.
        search(host.getBaseUrl() + "/feeds/podcast.xml");
        await(() -> titles().contains("Morning Talk"));
        ExploreFragment.ExploreItem typed = explore.adapter.getItem(titles().indexOf("Morning Talk"));
        // The row found from a typed URL keeps that URL as its feed URL.
        assertEquals(host.getBaseUrl() + "/feeds/podcast.xml", typed.feedUrl);

        // A query in the keyword filter searches nothing, though Feedly lists a lottery feed.
        app.metadata.MetadataSetting.ExploreFeedSearchType = "B";
        search("Lottery");
        // An empty section is titled with its heading, " - " and the no-items text, so both
        // headings appearing this way means neither search returned rows.
        String none = " - " + app.getString(R.string.no_items);
        await(() -> titles().contains(app.getString(R.string.search_feed) + none));
        assertTrue(titles().contains(app.getString(R.string.search_podcast) + none));
        assertFalse(titles().contains("Lottery Results"));
    }

    @Test
    public void tapSubscribesToAFoundFeedWhichIsSyncedAndTapAgainUnsubscribes() {
        openExplore();
        search("kenya");
        await(() -> titles().contains("Daily Headlines"));
        row("Daily Headlines").performClick();
        // The stored module's guid is derived from the feed URL, which lets the test find the
        // module without knowing its id.
        String guid = GuidUtil.create(host.getBaseUrl() + "/feeds/news.xml");
        // Subscribing starts a sync, so the test waits for both the stored module and an idle sync
        // before reading the module's articles.
        await(() -> app.dataManager.getModulesByGuid(guid).size() == 1 && app.getActiveSyncCount() == 0);
        Module module = app.dataManager.getModulesByGuid(guid).get(0);
        assertTrue(module.getIsAdded());
        assertEquals("Feed", module.getType());
        await(() -> app.dataManager.getFeedItemsByModule(module.getModuleId(), 10, 0).size() == 3);
        // A long press opens the stored channel.
        row("Daily Headlines").performLongClick();
        ShadowLooper.idleMainLooper();
        // The ModuleId argument of the content fragment shows which channel was opened.
        assertEquals((long) module.getModuleId(), content().getArguments().getLong("ModuleId"));
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();

        // Home shows it with its unread count; a tap opens its articles.
        activity.onBackPressed();
        await(() -> grid().contains("Daily Headlines"));
        HomeData home = home();
        // The tile's status label carries the unread count, here the three synced articles.
        assertEquals("3", home.adapter.items.get(grid().indexOf("Daily Headlines")).statusLabel);
        tapTile(home.recyclerView, home.adapter.items, "Daily Headlines");
        assertEquals((long) module.getModuleId(), content().getArguments().getLong("ModuleId"));
        activity.onBackPressed();

        openExplore();
        search("kenya");
        await(() -> titles().contains("Daily Headlines"));
        row("Daily Headlines").performClick();
        // A second tap clears the stored module's added flag instead of deleting the module, so
        // getModulesByGuid still returns it.
        await(() -> !app.dataManager.getModulesByGuid(guid).get(0).getIsAdded());
        activity.onBackPressed();
        // size() > 2 makes sure the grid has loaded, because an empty grid would also lack Daily
        // Headlines.
        await(() -> grid().size() > 2 && !grid().contains("Daily Headlines"));
    }

    @Test
    public void aFoundFeedShowsItsSubscribersAndAPlusBadge() {
        openExplore();
        search("kenya");
        await(() -> titles().contains("Daily Headlines"));
        TextView subscribers = row("Daily Headlines").findViewById(R.id.home_item_subtitle);
        assertEquals(View.VISIBLE, subscribers.getVisibility());
        // The subtitle shows the found feed's subscriber count as a bare number.
        assertEquals("5200", subscribers.getText().toString());
        // A not-added feed gets a "+" badge and an added channel gets "√".
        assertEquals("+", badge(row("Daily Headlines")));
        assertEquals("√", badge(row("Tech")));
    }

    /** The text of the badge drawn over a row's picture; null when no badge is drawn. */
    private static String badge(View row) {
        // Drawing into a Robolectric shadow canvas records the text drawn on it, and the first
        // recorded text is taken as the badge.
        Canvas canvas = new Canvas();
        row.draw(canvas);
        return shadowOf(canvas).getTextHistoryCount() == 0 ? null : shadowOf(canvas).getDrawnTextEvent(0).text;
    }

    /** The badge of the sheet's tile that shows the name. */
    private static String tileBadge(ExploreChannelSheet sheet, String name) {
        int position = 0;
        // Scans the sheet's items until the name matches, so the name must be among them.
        while (!name.equals(sheet.adapter.getItem(position).name)) {
            position++;
        }
        // The matching tile must already be bound on screen, because
        // findViewHolderForAdapterPosition does not bind off-screen positions.
        return badge(sheet.recyclerView.findViewHolderForAdapterPosition(position).itemView);
    }

    /** The home grid page, once shown. */
    private HomeData home() {
        // Gives null until Home is the content fragment and its pager adapter exists; the grid
        // page is that adapter's first fragment.
        HomeTabFragment tabs = content() instanceof HomeTabFragment ? (HomeTabFragment) content() : null;
        return tabs == null || tabs.adapter == null ? null : (HomeData) tabs.adapter.fragments.get(0);
    }

    /** The titles of the home grid. */
    private List<String> grid() {
        List<String> titles = new ArrayList<>();
        // home() is re-checked on every pass, so while Home is absent or still loading the list is
        // empty instead of throwing, which lets await poll it.
        for (int i = 0; home() != null && home().adapter != null && i < home().adapter.items.size(); i++) {
            titles.add(home().adapter.items.get(i).title);
        }
        return titles;
    }

    @Test
    public void longPressPreviewsAChannelNotAddedAndOpensAnAddedOne() {
        openExplore();
        // A long press on a channel that is not added opens a preview of its feed link instead of
        // stored articles.
        row("Science").performLongClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Preview", content().getArguments().getString("DisplayType"));
        Long science = module("Science").getModuleId();
        // Only the feed that belongs to Science is checked; its link must be the one passed as
        // PreviewLink.
        for (Feed feed : app.dataManager.getFeeds()) {
            if (feed.getModuleId().equals(science)) {
                assertEquals(feed.getLink(), content().getArguments().getString("PreviewLink"));
            }
        }

        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        // After back, the Explore fragment is read again from the content frame and its list
        // awaited before row() binds a row.
        explore = (ExploreFragment) content();
        await(() -> titles().contains("Tech"));
        row("Tech").performLongClick();
        ShadowLooper.idleMainLooper();
        assertTrue(content() instanceof FeedArticleListFragment);
        assertEquals((long) module("Tech").getModuleId(), content().getArguments().getLong("ModuleId"));
    }

    @Test
    public void listsTheChannelsSavesTheDraggedOrderAndTurnsTabsOnAndOff() {
        openEditor();
        List<String> names = names();
        // Channel groups such as "Tech & Science" are listed, while Downloads and blank names are
        // not.
        assertTrue(names.contains("Home") && names.contains("Tech & Science") && names.contains("Music"));
        assertFalse(names.contains("Downloads") || names.contains(""));

        // Each row's switch flips the module's tab flag, which is saved asynchronously.
        editorRow("Science").findViewById(R.id.explore_group_switch).performClick();
        await(() -> module("Science").getIsTab());
        editorRow("News").findViewById(R.id.explore_group_switch).performClick();
        await(() -> !module("News").getIsTab());

        // The handle drags the third row below the fourth; the new order is saved.
        list.scrollToPosition(0);
        ShadowLooper.idleMainLooper();
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(3);
        RecyclerView.ViewHolder second = list.findViewHolderForAdapterPosition(4);
        // The start, move and end calls act out a drag through the adapter's draggable module; the
        // end of the drag saves the order.
        editorAdapter().getDraggableModule().onItemDragStart(first);
        editorAdapter().getDraggableModule().onItemDragMoving(first, second);
        editorAdapter().getDraggableModule().onItemDragEnd(first);
        // After the swap, the name at index 2 has tab order 3 and the one at index 3 has tab order
        // 2.
        await(() -> module(names.get(2)).getTabOrder() == 3 && module(names.get(3)).getTabOrder() == 2);

        // Back on Home, the strip shows the tabs now on, in this order.
        activity.onBackPressed();
        // The strip shows only the modules whose tabs are on, in their saved order, so Science has
        // joined and News has left.
        await(() -> tabs().equals(Arrays.asList("Home", "Science", "Tech", "Podcast", "Tech & Science")));
    }

    private List<String> tabs() {
        List<String> tabs = new ArrayList<>();
        TabLayout strip = activity.findViewById(R.id.home_tab_pager_tab);
        // Stays empty until Home is the content fragment again, so await keeps polling after back.
        for (int i = 0; content() instanceof HomeTabFragment && i < strip.getTabCount(); i++) {
            tabs.add(strip.getTabAt(i).getText().toString());
        }
        return tabs;
    }

    @Test
    public void theModuleSelectorAddsTheSelectedAndRemovesTheUnselectedTabs() {
        openEditor();
        // The floating button opens a bottom sheet menu whose rows tap() finds by text.
        activity.findViewById(R.id.float_action_button).performClick();
        tap(R.string.menu_add_channel_title);
        ModuleSelectorSheet selector = (ModuleSelectorSheet) activity.getSupportFragmentManager().findFragmentByTag("ModuleSelectorFragment");
        // The selector loads its items asynchronously, so this waits for more than two before
        // tapping.
        await(() -> selector.adapter != null && selector.adapter.getItems().size() > 2);
        // Tapping toggles selection: Music becomes selected and News, preselected as a tab,
        // becomes unselected; dismissing the sheet applies the changes.
        tapTile(selector.recyclerView, selector.adapter.getItems(), "Music");
        tapTile(selector.recyclerView, selector.adapter.getItems(), "News");
        selector.dismiss();
        await(() -> module("Music").getIsAdded());
        await(() -> !module("News").getIsAdded());
        // Added, but not a tab: not preselected, and left as it was.
        assertTrue(module("Science").getIsAdded());
    }

    @Test
    public void createsEditsAndDeletesAChannelGroup() {
        openEditor();
        activity.findViewById(R.id.float_action_button).performClick();
        tap(R.string.menu_add_channel_group_title);
        ExploreChannelSheet sheet = openedSheet();
        ClearableEditText name = sheet.getView().findViewById(R.id.explore_channel_group_name);
        // Saving with an empty name stops at the required error on the name field.
        sheet.getView().findViewById(R.id.explore_channel_group_save).performClick();
        assertEquals(app.getString(R.string.required), name.getError().toString());

        name.setText("Morning Read");
        // A tile shows no badge until it is tapped, and a selected tile shows "√".
        assertNull(tileBadge(sheet, "News"));
        tapTile(sheet.recyclerView, sheet.adapter.getItems(), "News");
        assertEquals("√", tileBadge(sheet, "News"));
        tapTile(sheet.recyclerView, sheet.adapter.getItems(), "Science");
        sheet.getView().findViewById(R.id.explore_channel_group_save).performClick();
        await(() -> names().contains("Morning Read"));
        Module group = module("Morning Read");
        assertEquals("FeedGroup", group.getType());
        // The group stores its members as a moduleIds array in its JSON data, here News and then
        // Science.
        assertEquals("{\"moduleIds\":[" + module("News").getModuleId() + "," + module("Science").getModuleId() + "]}", group.getJsonData());

        // The row's extra button opens the row menu with edit and remove entries.
        editorRow("Morning Read").findViewById(R.id.explore_group_extra).performClick();
        tap(R.string.menu_edit_title);
        ExploreChannelSheet edit = openedSheet();
        assertEquals("Morning Read", ((TextView) edit.getView().findViewById(R.id.explore_channel_group_name)).getText().toString());
        tapTile(edit.recyclerView, edit.adapter.getItems(), "Tech");
        edit.getView().findViewById(R.id.explore_channel_group_save).performClick();
        // After the edit, Tech sits between News and Science in the ids instead of being appended
        // at the end.
        await(() -> module("Morning Read").getJsonData().equals("{\"moduleIds\":[" + module("News").getModuleId() + ","
                + module("Tech").getModuleId() + "," + module("Science").getModuleId() + "]}"));

        editorRow("Morning Read").findViewById(R.id.explore_group_extra).performClick();
        tap(R.string.menu_remove_title);
        // Removing asks for confirmation in a SweetAlert dialog; its confirm button deletes the
        // group.
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        await(() -> !names().contains("Morning Read"));
        // The group is deleted from the stored modules, not only hidden from the editor.
        assertNull(module("Morning Read"));
    }

    private void search(String text) {
        ClearableEditText field = activity.findViewById(R.id.search_edittext);
        field.setText(text);
        // Firing the IME search action on the field runs the same search as the keyboard's search
        // key.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private Fragment content() {
        // Whatever fragment currently fills the main content frame; screens are swapped in there.
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
    }

    private ExploreChannelTabAdapter editorAdapter() {
        return (ExploreChannelTabAdapter) list.getAdapter();
    }

    private ExploreChannelSheet openedSheet() {
        ShadowLooper.idleMainLooper();
        // The sheet is found by its tag, and its items load asynchronously, so this waits until it
        // lists more than one before returning.
        ExploreChannelSheet sheet = (ExploreChannelSheet) activity.getSupportFragmentManager().findFragmentByTag("ExploreChannelGroupFragment");
        await(() -> sheet.adapter != null && sheet.adapter.getItems().size() > 1);
        return sheet;
    }

    /** Taps the row of the latest bottom sheet menu that shows the text. */
    private void tap(int title) {
        // Idling first lets the menu dialog show; idling after the click lets the chosen action
        // run.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), app.getString(title)).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first search that checks a view before its children and returns the first TextView
     * whose text equals the given one, or null.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void tapTile(RecyclerView grid, List<?> items, String name) {
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            // The title is taken from whichever of the three item types the list holds; any other
            // type fails the cast.
            String title = item instanceof ExploreChannelSheet.ChannelItem ? ((ExploreChannelSheet.ChannelItem) item).name
                    : item instanceof HomeData.HomeItem ? ((HomeData.HomeItem) item).title : ((ModuleSelectorSheet.ListItem) item).title;
            if (name.equals(title)) {
                // Scrolling first binds the tile, because findViewHolderForAdapterPosition returns
                // null for positions not laid out.
                grid.scrollToPosition(i);
                ShadowLooper.idleMainLooper();
                grid.findViewHolderForAdapterPosition(i).itemView.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // A missing name fails the test instead of tapping nothing.
        throw new AssertionError("no tile " + name);
    }

    private View editorRow(String name) {
        // Editor positions run one ahead of the names() indexes, so a name at index 2 is at
        // adapter position 3.
        int position = names().indexOf(name) + 1;
        list.scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        // Empty until the editor list and its adapter exist, so await can poll this before the
        // editor opens.
        if (list != null && list.getAdapter() != null) {
            for (ExploreChannelTabFragment.ChannelItem item : editorAdapter().getData()) {
                names.add(item.name);
            }
        }
        return names;
    }

    private Module module(String name) {
        // Returns the first stored module with exactly this name, or null when none has it.
        for (Module module : app.dataManager.getModules()) {
            if (module.getName().equals(name)) {
                return module;
            }
        }
        return null;
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // Empty until the Explore adapter exists, so await can poll this while the catalogue
        // loads.
        if (explore.adapter != null) {
            for (ExploreFragment.ExploreItem item : explore.adapter.items) {
                titles.add(item.title);
            }
        }
        return titles;
    }

    private View row(String title) {
        int position = titles().indexOf(title);
        // Scrolls the row into view so its view holder is bound before it is read.
        explore.recyclerView.scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        return explore.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void await(BooleanSupplier condition) {
        // Checks the condition before each sleep, and for up to 1500 polls sleeps 20 ms and idles
        // the main looper so posted results are delivered.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            ShadowLooper.idleMainLooper();
        }
        // Asserting again turns a timeout into a test failure instead of letting the test go on.
        assertTrue(condition.getAsBoolean());
    }
}
