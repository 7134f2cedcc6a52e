/*
 * Runs the app's first start against a local feed host and checks what sync stores.
 * firstStartSyncs starts the host and writes its base URL into the settings before MainActivity is
 * built, because the sync that setup starts must already reach this host. awaitSync then holds the
 * test until no sync is active. Each test changes the host's feeds or the Feed table, calls
 * syncModule, waits again, and reads the result through DataManager, RssParser or a registered
 * SyncBroadcastReceiver. stopHost shuts the host after each test.
 */
package com.appyet.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.core.sync.SyncBroadcastReceiver;
import app.parser.xml.FeedResult;
import app.parser.xml.RssParser;
import standin.feeds.FeedHostServer;

/** Sync from the feed host stand-in, started by the first start of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest {
    private final FeedHostServer host = new FeedHostServer();
    private ApplicationContext app;

    @Before
    public void firstStartSyncs() throws Exception {
        host.start();
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        app.settings.setFeedHostUrl(host.getBaseUrl());
        Robolectric.buildActivity(MainActivity.class).setup();
        awaitSync();
    }

    @After
    public void stopHost() {
        host.stop();
    }

    private void awaitSync() throws InterruptedException {
        // Polls every 20 ms for at most 1500 rounds, about 30 s, while any sync is active. A
        // timeout does not fail here; a slow sync shows up as a wrong result in the asserts.
        // Idling the main looper then runs whatever the sync posted to the main thread before the
        // asserts read it.
        for (int i = 0; i < 1500 && app.getActiveSyncCount() > 0; i++) {
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The description and the image name are what the first test expects back as the snippet and
     * as a thumbnail URL under the host's /media/ path.
     */
    private FeedHostServer.Item item(String guid) {
        FeedHostServer.Item item = new FeedHostServer.Item();
        item.guid = guid;
        item.title = "Added " + guid;
        item.description = "An added article";
        item.image = "news.png";
        return item;
    }

    @Test
    public void syncStoresTheArticlesAndASecondSyncOnlyTheNewOnes() throws Exception {
        // The first sync stored 10 articles. After news-4 is added, a forced sync with a null
        // module id must store only that one article, giving 11 and not a second copy of the rest,
        // and it must be listed first.
        assertEquals(10, app.dataManager.getAllFeedItems(100, 0).size());
        host.addItem("news", item("news-4"));
        app.syncManager.syncModule(null, true);
        awaitSync();
        List<FeedItem> items = app.dataManager.getAllFeedItems(100, 0);
        assertEquals(11, items.size());
        FeedItem added = items.get(0);
        assertEquals("news-4", added.getGuid());
        assertEquals("An added article", added.getSnippet());
        assertEquals(host.getBaseUrl() + "/media/news.png", added.getThumbnail());
    }

    @Test
    public void anUnchangedFeedGivesNoChange() {
        for (Feed feed : app.dataManager.getFeeds()) {
            // Feeds keep the host path as their link. This feed was synced at start and the host
            // is unchanged, so parsing it again gives NoChange.
            if (feed.getLink().equals("/feeds/news.xml")) {
                assertEquals(FeedResult.Status.NoChange, new RssParser(app).parse(feed).getStatus());
            }
        }
    }

    @Test
    public void aBrokenFeedLeavesTheOthersSynced() throws Exception {
        // Points the news feed at /feeds/missing.xml and adds one tech article. 11 means the 10
        // articles stored earlier stay and tech-4 is stored even though the news feed cannot be
        // read.
        app.dataManager.getWritableDatabase().execSQL("UPDATE Feed SET Link = '/feeds/missing.xml' WHERE Link = '/feeds/news.xml'");
        host.addItem("tech", item("tech-4"));
        app.syncManager.syncModule(null, true);
        awaitSync();
        assertEquals(11, app.dataManager.getAllFeedItems(100, 0).size());
    }

    @Test
    public void theSyncBroadcastReachesARegisteredReceiver() throws Exception {
        List<Intent> received = new ArrayList<>();
        // The receiver passes each Intent it gets to the list, and the filter uses the app's
        // syncAction, so only sync broadcasts are counted.
        app.registerReceiver(new SyncBroadcastReceiver(received::add), new IntentFilter(app.syncAction));
        app.syncManager.syncModule(2L, true);
        awaitSync();
        // Exactly one broadcast for the forced sync of module 2, carrying both values as extras.
        // The defaults -1 and false make a missing extra fail the asserts.
        assertEquals(1, received.size());
        assertEquals(2L, received.get(0).getLongExtra("moduleid", -1));
        assertTrue(received.get(0).getBooleanExtra("forced", false));
    }
}
