/*
 * Robolectric tests of the Web module screen that the main activity opens. Setup picks a Web
 * module, and open() shows it and drains the main looper so its fragment is in place. The tests
 * check the URL that is loaded, the action bar title as the page reports titles, and the toolbar
 * menu that stops, steps through history, reloads and finds in the page. They also check pull to
 * refresh, the back key, the ad preload gate and the height of the progress line. FindingWebView
 * is registered in @Config, so each WebView made in these tests records its find and stop calls
 * for the assertions.
 */
package app.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.ads.AdManager;
import ke.news.kenya.R;

/** The Web module "About" of the metadata, opened from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebFragmentTest.FindingWebView.class)
public class WebFragmentTest {
    /** Robolectric's WebView, which also records the searches in the page and stops. */
    @Implements(WebView.class)
    public static class FindingWebView extends ShadowWebView {
        /**
         * Last text passed to findAllAsync; stays null until a search is typed.
         */
        String found;
        /**
         * One entry per findNext call, in call order: true for a forward step, false for a
         * backward one.
         */
        final List<Boolean> steps = new ArrayList<>();
        /**
         * Counts stopLoading calls; the cancel menu item is expected to raise it by one.
         */
        int stops;

        /**
         * Overrides the platform method so the query is kept rather than searched.
         */
        @Implementation
        protected void findAllAsync(String find) {
            found = find;
        }

        /**
         * Appends instead of stepping, so the test can compare the whole sequence at once.
         */
        @Implementation
        protected void findNext(boolean forward) {
            steps.add(forward);
        }

        /**
         * The override only counts the call.
         */
        @Implementation
        protected void stopLoading() {
            stops++;
        }
    }

    /**
     * Built fresh for each test by start(), with setup() driving it to the resumed state.
     */
    private MainActivity activity;
    private ApplicationContext app;
    /**
     * The Web module from the data manager; every test opens this one.
     */
    private Module module;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = activity.appContext;
        // Scans every module with no break, so if several are of type Web the last one is kept.
        for (Module m : app.dataManager.getModules()) {
            if (m.getType().equals("Web")) {
                module = m;
            }
        }
    }

    /**
     * Opens the module and idles the main looper so the posted fragment work runs before the
     * WebView is looked up; it returns the current R.id.web view, which may be a new instance
     * after each call.
     */
    private WebView open() {
        activity.openModule("Web", module.getModuleId(), module.getGuid(), true, true);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.web);
    }

    /**
     * Reads the title the support action bar shows at this moment.
     */
    private String barTitle() {
        return activity.getSupportActionBar().getTitle().toString();
    }

    @Test
    public void opensItsPageAndTheBarFollowsThePageTitle() {
        // Expected asset file name: "w", then the guid of the module's Web row, then ".html".
        String page = "w" + app.dataManager.getWebByModuleId(module.getModuleId()).getGuid() + ".html";
        WebView web = open();
        assertEquals("file:///android_asset/web/" + page, shadowOf(web).getLastLoadedUrl());
        assertEquals("About", barTitle());
        // Calls the chrome client directly, standing in for the page reporting its title.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "About Kenya News");
        assertEquals("About Kenya News", barTitle());
        // A bundled page without a title reports its file name: the module's name comes back.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, page);
        assertEquals("About", barTitle());

        // A Link module loads its link.
        app.dataManager.getWritableDatabase().execSQL("UPDATE Web SET Type = 'Link', Data = ? WHERE ModuleId = ?",
                new Object[]{"http://127.0.0.1:8080/about.html", module.getModuleId()});
        // Opening again after the row update is what applies the Link type; the expected URL is
        // the Data value just written.
        assertEquals("http://127.0.0.1:8080/about.html", shadowOf(open()).getLastLoadedUrl());

        // Opened with no module id: a blank page under an empty title.
        activity.openModule("Web", null, null, true, true);
        // Needed so the module switch commits before the new WebView is found.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("about:blank", shadowOf((WebView) activity.findViewById(R.id.web)).getLastLoadedUrl());
        assertEquals("", barTitle());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theUpArrowIsWhiteOnTheDarkBar() {
        // The module must be open so its toolbar has the up arrow set.
        open();
        Drawable arrow = ((Toolbar) activity.findViewById(R.id.toolbar)).getNavigationIcon();
        // Native graphics mode makes the draw produce real pixels; the middle pixel (12, 12) of a
        // 24 by 24 bitmap has to be opaque white.
        Bitmap drawn = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        arrow.setBounds(0, 0, 24, 24);
        arrow.draw(new Canvas(drawn));
        assertEquals(Color.WHITE, drawn.getPixel(12, 12));
    }

    @Test
    public void menuFindsInPageWalksTheHistoryPullRefreshesAndBackKeyGoesBackFirst() throws Exception {
        // Set on the first Web metadata entry before open(), because the setting has to be in
        // place when the module is opened.
        app.metadata.MetadataModuleWebs.get(0).IsAllowPullToRefresh = true;
        WebView web = open();
        // Returns the FindingWebView shadow that @Config attached to this WebView.
        FindingWebView shadow = Shadow.extract(web);
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Right after opening, with no page finished yet, cancel shows and back is hidden.
        assertTrue(menu.findItem(R.id.menu_cancel).isVisible());
        assertFalse(menu.findItem(R.id.menu_backward).isVisible());
        menu.performIdentifierAction(R.id.menu_cancel, 0);
        assertEquals(1, shadow.stops);

        // Two pages in the history, the second finished: back shows, cancel and forward do not.
        shadow.pushEntryToHistory("file:///android_asset/web/a.html");
        // Two pushed entries leave the history on the second, so back is possible and forward is
        // not.
        shadow.pushEntryToHistory("file:///android_asset/web/b.html");
        // Called by hand; this is the event that switches cancel off.
        shadow.getWebViewClient().onPageFinished(web, "file:///android_asset/web/b.html");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(menu.findItem(R.id.menu_cancel).isVisible());
        assertTrue(menu.findItem(R.id.menu_backward).isVisible());
        assertFalse(menu.findItem(R.id.menu_forward).isVisible());
        // Going back leaves the history on the first entry, so afterwards back hides and forward
        // shows.
        menu.performIdentifierAction(R.id.menu_backward, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(menu.findItem(R.id.menu_backward).isVisible());
        assertTrue(menu.findItem(R.id.menu_forward).isVisible());
        menu.performIdentifierAction(R.id.menu_forward, 0);
        menu.performIdentifierAction(R.id.menu_refresh, 0);
        // One goForward from the menu and one reload from menu_refresh.
        assertEquals(1, shadow.getGoForwardInvocations());
        assertEquals(1, shadow.getReloadInvocations());

        // Pull to refresh (the module allows it): the pull's release reloads, the spinner stops 1 s later.
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);
        // SwipeRefreshLayout offers no getter for its listener, so its private mListener field is
        // read by reflection; renaming that field inside the library would break this step.
        Field pulled = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pulled.setAccessible(true);
        // Puts the spinner in the state a real pull leaves it in, so the later check can see it
        // stop.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) pulled.get(swipe)).onRefresh();
        // Two reloads now: the one from menu_refresh and the one from this pull.
        assertEquals(2, shadow.getReloadInvocations());
        // Advances the looper clock by one second so the delayed spinner stop runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(swipe.isRefreshing());

        // Find in page: the typed text is searched, up and down step, closing hides them.
        menu.findItem(R.id.menu_search).expandActionView();
        SearchView search = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        // Submit is false, so only the text change reaches findAllAsync.
        search.setQuery("Kenya", false);
        assertEquals("Kenya", shadow.found);
        assertTrue(menu.findItem(R.id.menu_search_down).isVisible());
        // Down, then up, gives the steps [true, false].
        menu.performIdentifierAction(R.id.menu_search_down, 0);
        menu.performIdentifierAction(R.id.menu_search_up, 0);
        assertEquals(List.of(true, false), shadow.steps);
        // Clicks the search view's own close button; the up and down items must hide after it.
        search.findViewById(androidx.appcompat.R.id.search_close_btn).performClick();
        assertFalse(menu.findItem(R.id.menu_search_up).isVisible());
        assertFalse(menu.findItem(R.id.menu_search_down).isVisible());

        // The back key goes back in the page first, then leaves the screen.
        activity.onBackPressed();
        // The count is 2: one goBack came from the backward menu item and one from this back key.
        assertEquals(2, shadow.getGoBackInvocations());
        // With nothing left to go back to, the second back key leaves the screen for the home tab.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment") instanceof HomeTabFragment);
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void adGateAndAProgressLineOneDpHigh() {
        // A one-element array, because the anonymous AdManager can only change a captured final
        // reference.
        int[] preloads = {0};
        // Replaces the app's ad manager so each preload is counted.
        app.adManager = new AdManager() {
            @Override
            public void preload() {
                preloads[0]++;
            }
        };
        // The progress line is taken to be the first child of the WebView's parent.
        View line = ((ViewGroup) open().getParent()).getChildAt(0);
        assertEquals(0, preloads[0]);
        // At xxhdpi the density is 3, so 1 dp comes to 3 px.
        assertEquals(3, line.getLayoutParams().height);

        // With IsShowAd on, opening again has to preload exactly one ad.
        app.metadata.MetadataModuleWebs.get(0).IsShowAd = true;
        open();
        assertEquals(1, preloads[0]);
    }
}
