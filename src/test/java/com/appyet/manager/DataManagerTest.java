/*
 * Checks DataManager against the database that MainActivity's start leaves behind, where the News,
 * Science and Tech feeds list no articles yet, so every count asserted is exactly what each test
 * adds. Before each test, start builds a fresh activity and takes the app's DataManager. Each test
 * then inserts articles through add, which finds the feed by title through feed and dates the
 * article now. The tests read results back through the same manager that changed them and match
 * articles by id through ids. A feed's getModuleId links it to the per-module queries.
 */
package com.appyet.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.model.ChannelGroupData;

/** Articles as the screens read and change them, after the app's first start. */
@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {
    private ApplicationContext app;
    private DataManager data;

    @Before
    public void start() {
        // setup() runs the activity through create, start and resume, so the app's first-start
        // work is done before the data manager is taken from its context.
        app = Robolectric.buildActivity(MainActivity.class).setup().get().appContext;
        data = app.dataManager;
    }

    /**
     * Looks a feed up by exact title among all feeds. A missing title fails the test, with that
     * title as the message, instead of returning null.
     */
    private Feed feed(String title) {
        for (Feed feed : data.getFeeds()) {
            if (feed.getTitle().equals(title)) {
                return feed;
            }
        }
        throw new AssertionError(title);
    }

    /**
     * Returns the same object it inserted, and the tests match its getFeedItemId against query
     * results, so they rely on insertFeedItem setting the id on it.
     */
    private FeedItem add(String feedTitle, String title) {
        FeedItem item = new FeedItem();
        item.setFeed(feed(feedTitle));
        item.setTitle(title);
        item.setPubDate(new Date());
        data.insertFeedItem(item);
        return item;
    }

    private List<Long> ids(List<FeedItem> items) {
        List<Long> ids = new ArrayList<>();
        for (FeedItem item : items) {
            ids.add(item.getFeedItemId());
        }
        return ids;
    }

    @Test
    public void starReadDeleteAndUndoStaySoAfterAReload() {
        FeedItem shown = add("News", "Parliament passes the budget");
        Long module = feed("News").getModuleId();

        // The star is set by id and the read flag by object, both in the database. The test then
        // expects compare to report the reloaded copy as differing from the one held in memory,
        // and applyChange to carry both flags over to it.
        data.updateStar(shown.getFeedItemId(), true);
        data.updateRead(shown, true);
        FeedItem reloaded = data.reloadFeedItems(Collections.singletonList(shown)).get(0);
        assertFalse(reloaded.compare(shown, app));
        shown.applyChange(reloaded);
        assertTrue(shown.getIsStar() && shown.getIsRead());

        // With true the article drops out of its module's list, which is then empty because
        // nothing else is in News. With false it comes back with its star and read flags kept and
        // no longer marked deleted.
        data.deleteFeedItem(shown, true);
        assertTrue(data.getFeedItemsByModule(module, 50L, 0L).isEmpty());
        data.deleteFeedItem(shown, false);
        FeedItem undone = data.getFeedItemsByModule(module, 50L, 0L).get(0);
        assertTrue(undone.getIsStar() && undone.getIsRead() && !undone.getIsDeleted());
    }

    @Test
    public void searchFindsArticlesByAWordOfTheirTitle() {
        // Only the Science title holds the word, so exactly one id is expected; the News article
        // checks that other titles are left out.
        FeedItem eclipse = add("Science", "Solar eclipse seen across the coast");
        add("News", "Budget debate continues");
        assertEquals(Collections.singletonList(eclipse.getFeedItemId()), ids(data.searchFeedItems("eclipse", 50L, 0L)));
    }

    @Test
    public void aFeedGroupListsTheArticlesOfItsMemberModules() {
        FeedItem tech = add("Tech", "New phone released");
        FeedItem science = add("Science", "Comet returns");
        add("News", "Rains expected");
        Module group = null;
        // If several modules are of type FeedGroup, the last one found is kept.
        for (Module m : data.getModules()) {
            if (m.getType().equals("FeedGroup")) {
                group = m;
            }
        }
        // The group's JSON names its member modules. The test expects these to be the Tech and
        // Science modules, so exactly two articles come back and the News one is not among them.
        ChannelGroupData members = new Gson().fromJson(group.getJsonData(), ChannelGroupData.class);
        List<Long> listed = ids(data.getFeedItemsByGroup(members, 50L, 0L));
        assertEquals(2, listed.size());
        assertTrue(listed.contains(tech.getFeedItemId()) && listed.contains(science.getFeedItemId()));
    }

    @Test
    public void aModulesUnreadCountFollowsReads() {
        FeedItem first = add("News", "Markets open higher");
        add("News", "Traffic update");
        Long module = feed("News").getModuleId();
        // Two new unread articles in an empty News feed give 2, reading one gives 1, and
        // markModuleRead brings it to 0. feed is called again each time, so the count comes from a
        // fresh getFeeds lookup and not from a held object.
        assertEquals(2, feed("News").getUnreadCount());
        data.updateRead(first, true);
        assertEquals(1, feed("News").getUnreadCount());
        data.markModuleRead(module);
        assertEquals(0, feed("News").getUnreadCount());
    }
}
