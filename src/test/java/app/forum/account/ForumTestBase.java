/*
 * Prepares each forum test: a local ForumServer is started and its URL stored in the settings
 * before MainActivity is built, then the Forum module is opened and the test waits for its list.
 * Subclasses drive the UI through await, which runs the main looper between short sleeps so
 * background work can land, and through text lookups over the visible view tree. The server is
 * stopped after every test.
 */
package app.forum.account;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.core.data.forum.ForumItem;
import app.core.data.forum.ForumState;
import ke.news.kenya.R;
import standin.forum.ForumServer;

/** The app started with its forum setting on the stand-in forum server, the Forum module open. */
public abstract class ForumTestBase {
    protected final ForumServer server = new ForumServer();
    protected ApplicationContext app;
    protected MainActivity activity;
    protected long moduleId;

    @Before
    public void openForum() throws Exception {
        server.start();
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // Stored before the activity is built and the module opened, so both see this server's
        // URL.
        app.settings.setForumBaseUrl(server.getBaseUrl());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With several Forum modules the last one wins; with none, moduleId stays 0.
        for (Module module : app.dataManager.getModules()) {
            if ("Forum".equals(module.getType())) {
                moduleId = module.getModuleId();
            }
        }
        activity.openModule("Forum", moduleId, null, true, true);
        await(() -> activity.findViewById(R.id.forum_list_view) != null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper, between waits for background work, until the condition holds. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // At most 1500 rounds with 20 ms sleeps, about 30 seconds plus looper time, before the
        // test fails.
        for (int i = 0; i < 1500; i++) {
            // Runs all tasks already queued on the main thread, so UI updates posted by background
            // work apply before the check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("Timed out");
    }

    /** The Account tab, once its cards show. */
    protected void openAccount() throws Exception {
        ((TabLayout) activity.findViewById(R.id.home_tab_pager_tab)).getTabAt(1).select();
        // Tab 1 is the Account tab; the wait ends once a shown TextView reading exactly Forum is
        // inside the content frame.
        await(() -> find(activity.findViewById(R.id.main_content_frame), "Forum") != null);
    }

    /** The Account tab signed in with the account stored for the forum. */
    protected void openAccountSignedIn() throws Exception {
        ForumState state = app.forumManager.getForumState(moduleId);
        // The credentials are stored for this forum's state before the tab opens, and seeing
        // Profile confirms the sign-in took effect.
        app.settings.setForumUserName(state, "amina");
        app.settings.setForumPassword(state, "jacaranda");
        openAccount();
        await(() -> shows(activity, "Profile"));
    }

    /** The activity that the app started last, started. */
    protected <T extends android.app.Activity> T next(Class<T> type, Intent intent) throws Exception {
        T started = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    protected static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        // A null adapter yields an empty list; a ForumItem titled Hello with content Hi becomes
        // Hello | Hi.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            titles.add(item instanceof ForumItem ? ((ForumItem) item).title + " | " + ((ForumItem) item).content : String.valueOf(item));
        }
        return titles;
    }

    protected static boolean shows(android.app.Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    /** Taps the row that holds the text. */
    protected static void click(android.app.Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        // The matched text is often inside the clickable row, so parents are climbed until one has
        // a click listener.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static View find(View view, String text) {
        // Only shown views match, meaning the view and all its ancestors are visible, and only on
        // exact text; Buttons count because they extend TextView.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        // The search is depth-first in child order, so the first match wins when the text appears
        // more than once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
