/*
 * Checks that the first launch copies the bundled metadata into storage, one module and one feed
 * per metadata entry, and that a second onCreate and launch keep the same data. A second test sets
 * options and inserts a read item, restarts the app, and checks that the options persist and the
 * read item stays hidden.
 */
package com.appyet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.data.Web;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {
    @Test
    public void firstStartImportsTheMetadataOnce() throws Exception {
        ApplicationContext app = Robolectric.buildActivity(MainActivity.class).setup().get().appContext;
        int modules = app.metadata.MetadataModules.size();
        assertEquals(modules, app.dataManager.getModules().size());
        assertEquals(app.metadata.MetadataModuleFeeds.size(), app.dataManager.getFeeds().size());
        assertEquals("Home", app.homeModule.getType());
        Module webModule = null;
        for (Module m : app.dataManager.getModules()) {
            if (m.getType().equals("Web")) {
                webModule = m;
            }
        }
        Web web = app.dataManager.getWebByModuleId(webModule.getModuleId());
        // Opening throws if no asset is named after the module's guid, so the test fails without
        // one.
        app.getAssets().open("web/w" + web.getGuid() + ".html").close();

        // Second start: the app and its launcher come up again over the same storage.
        app.onCreate();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(app.isReady);
        // An unchanged count shows the restart did not import the modules a second time.
        assertEquals(modules, app.dataManager.getModules().size());
    }

    @Test
    public void settingsSurviveARestart() {
        ApplicationContext app = Robolectric.buildActivity(MainActivity.class).setup().get().appContext;
        Feed news = app.dataManager.getFeeds().get(0);
        FeedItem read = new FeedItem();
        read.setFeed(news);
        read.setTitle("Read yesterday");
        read.setPubDate(new Date());
        read.setIsRead(true);
        app.dataManager.insertFeedItem(read);
        app.settings.setHideRead(true);
        app.settings.setDefaultLayout("CARD_FLAT");
        app.settings.setIconShape(1);

        app.onCreate();
        assertTrue(app.settings.isHideRead());
        assertEquals("CARD_FLAT", app.settings.getDefaultLayout());
        assertEquals(1, app.settings.getIconShape());
        // With hide-read on, the read item is filtered out: the first page of up to 50 items from
        // offset 0 comes back empty.
        assertTrue(app.dataManager.getFeedItemsByModule(news.getModuleId(), 50L, 0L).isEmpty());
    }
}
