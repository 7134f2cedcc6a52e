/*
 * Robolectric tests of the forum account flow, built on ForumTestBase. That base class supplies
 * the activity, app, server, moduleId and helpers such as await, shows, click, next and
 * openAccount. The tests browse boards, topics and posts and check where the lists sit under the
 * app bar. They sign in with a wrong and a right password, sign out, sign up, and view profiles
 * and their pager pages. They also reach statistics, online people and search from the account
 * tab, and check that the forum signature setting is kept per module. Asynchronous results are
 * waited for by handing await a condition; started activities are read from the activity or
 * application shadow and built with next.
 */
package app.forum.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.viewpager.widget.ViewPager;

import com.appyet.activity.forum.ForumPeopleActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSettingsActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumSignUpActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.core.data.forum.ForumState;
import ke.news.kenya.R;

@RunWith(RobolectricTestRunner.class)
public class ForumAccountTest extends ForumTestBase {

    @Test
    public void browseShowsBoardsTopicsAndPostsAndTheAccountTabItsCard() throws Exception {
        // The same list view shows boards, then topics, then posts as items are clicked.
        ListView list = activity.findViewById(R.id.forum_list_view);
        await(() -> titles(list).toString().contains("General News"));
        // Position 0 with a null view and id 0 is enough to open the first board.
        list.performItemClick(null, 0, 0);
        await(() -> titles(list).toString().contains("Fuel prices this month"));
        // Position 1 in the topic list opens the topic whose post is checked next.
        list.performItemClick(null, 1, 0);
        await(() -> titles(list).toString().contains("I switched to the train for the daily commute."));
        // Back from the posts returns to the topic list, where another topic title must appear.
        activity.onBackPressed();
        await(() -> titles(list).toString().contains("Long rains and the roads"));

        openAccount();
        // Signed out, the account card offers sign in, sign up, people and statistics, but not
        // messages.
        assertTrue(shows(activity, "Sign in") && shows(activity, "Sign up") && shows(activity, "People") && shows(activity, "Statistics"));
        assertFalse(shows(activity, "Messages"));
    }

    @Test
    public void browseAndAccountStartJustBelowTheAppBarAndItsTabs() throws Exception {
        ListView list = activity.findViewById(R.id.forum_list_view);
        // Waits for a first row to exist, because an empty list has no child to measure.
        await(() -> list.getChildCount() > 0);
        assertJustBelowTheBar(list.getChildAt(0));
        openAccount();
        assertJustBelowTheBar(activity.findViewById(R.id.card_account));
    }

    /**
     * Passes when the view's top in window coordinates is 0 to 8 dp below the bottom of
     * home_tab_frame. At density 3 that is 0 to 24 px, and the failure message gives the gap
     * found.
     */
    private void assertJustBelowTheBar(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        int gap = at[1] - activity.findViewById(R.id.home_tab_frame).getBottom();
        // The upper bound is scaled by display density so the check holds on any screen.
        assertTrue("gap " + gap, gap >= 0 && gap <= 8 * activity.getResources().getDisplayMetrics().density);
    }

    @Test
    public void signInWithTheRightPasswordOnlyAndSignOutForgetsTheAccount() throws Exception {
        openAccount();
        click(activity, "Sign in");
        // Taken from the started-for-result list so the same intent can carry the result back at
        // the end of sign-in.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ForumSignInActivity signIn = next(ForumSignInActivity.class, intent);
        ((EditText) signIn.findViewById(R.id.forum_user_name)).setText("amina");
        ((EditText) signIn.findViewById(R.id.forum_password)).setText("wrong");
        signIn.findViewById(R.id.forum_sign_in_button).performClick();
        // A wrong password shows this toast and must leave the sign-in screen open.
        await(() -> "Wrong user name or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(signIn.isFinishing());

        ((EditText) signIn.findViewById(R.id.forum_password)).setText("jacaranda");
        signIn.findViewById(R.id.forum_sign_in_button).performClick();
        await(signIn::isFinishing);
        // Robolectric does not route activity results, so the sign-in result is delivered to the
        // account screen by hand.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, shadowOf(signIn).getResultIntent());
        await(() -> shows(activity, "amina"));
        // Once signed in, the card swaps sign in for messages, conversations and profile.
        assertTrue(shows(activity, "Messages") && shows(activity, "Conversations") && shows(activity, "Profile"));
        assertFalse(shows(activity, "Sign in"));
        // The account fragment sits in the child manager of the content frame fragment, under
        // forum_browse_root_frame.
        ForumAccountFragment account = (ForumAccountFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("ContentFrameFragment").getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame);
        // The avatar URL in the card header is built from the test server's base URL.
        assertEquals(server.getBaseUrl() + "/avatars/amina.png",
                ((ForumAccountFragment.ForumAccountCard.ForumAccountHeader) ((ForumAccountFragment.ForumAccountCard) account.accountCard.getCard()).getCardHeader()).avatarUrl);

        click(activity, "Sign out");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the card to show sign in again after the dialog's positive button confirms
        // sign out.
        await(() -> shows(activity, "Sign in"));
        ForumState state = app.forumManager.getForumState(moduleId);
        // Sign out must clear the stored user name as well as the signed-in flag.
        assertNull(app.settings.getForumUserName(state));
        assertFalse(app.forumManager.isSignedIn());
    }

    @Test
    public void signUpRegistersTheAccountAndSignsIn() throws Exception {
        openAccount();
        click(activity, "Sign up");
        ForumSignUpActivity signUp = next(ForumSignUpActivity.class, shadowOf(activity).getNextStartedActivityForResult().intent);
        ((EditText) signUp.findViewById(R.id.forum_user_name)).setText("esther");
        ((EditText) signUp.findViewById(R.id.forum_email)).setText("esther@example.org");
        ((EditText) signUp.findViewById(R.id.forum_password)).setText("baobab");
        signUp.findViewById(R.id.forum_sign_up_button).performClick();
        await(signUp::isFinishing);
        // Sign up leaves the new user both in the forum state and in the stored settings.
        assertEquals("esther", app.forumManager.getForumState(moduleId).user.userName);
        assertEquals("esther", app.settings.getForumUserName(app.forumManager.getForumState(moduleId)));
    }

    @Test
    public void profileShowsTheCardStartedTopicsAndRepliesOfTheStoredAccount() throws Exception {
        openAccountSignedIn();
        click(activity, "Profile");
        // The profile screen is started through the application context, so it is read from the
        // app's shadow.
        ForumProfileActivity profile = next(ForumProfileActivity.class, shadowOf(app).getNextStartedActivity());
        await(() -> shows(profile, "Amina Wanjiru"));
        assertTrue(shows(profile, "Yes") && shows(profile, "3") && shows(profile, "27") && shows(profile, "Nairobi"));
        // The text shown is cut short; a tap shows the full text in a toast.
        click(profile, "Long-distance runni...");
        assertEquals("Long-distance running, county politics and the matatu routes of the city", ShadowToast.getTextOfLatestToast());

        ViewPager pager = profile.findViewById(R.id.pager);
        // Page 1 of the pager lists the topics the user started.
        pager.setCurrentItem(1);
        await(() -> titles(pageList(profile, pager, 1)).toString().contains("Fuel prices this month"));
        // Page 2 lists replies only, so a started topic's title must be absent there.
        pager.setCurrentItem(2);
        await(() -> titles(pageList(profile, pager, 2)).toString().contains("Same on Mombasa Road; leave early."));
        assertFalse(titles(pageList(profile, pager, 2)).toString().contains("Fuel prices"));
    }

    /**
     * Finds a pager page by the "android:switcher:<pager id>:<position>" tag that
     * FragmentPagerAdapter gives its fragments. Until that page's fragment exists it returns an
     * empty new ListView, so the await condition fails and is tried again instead of throwing.
     */
    private static ListView pageList(ForumProfileActivity profile, ViewPager pager, int page) {
        ForumProfileTabsFragment tabs = (ForumProfileTabsFragment) profile.getSupportFragmentManager().findFragmentById(R.id.forum_activity_frame);
        ProfilePostsFragment posts = (ProfilePostsFragment) tabs.getChildFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + page);
        return posts == null ? new ListView(profile) : posts.listView;
    }

    @Test
    public void statisticsPeopleAndSearchFromTheAccountScreen() throws Exception {
        openAccount();
        click(activity, "Statistics");
        ForumStatisticsActivity statistics = next(ForumStatisticsActivity.class, shadowOf(app).getNextStartedActivity());
        // The statistics toolbar takes its background from the theme's ActionBarBgColor.
        assertEquals(Color.parseColor(app.themeManager.getTheme().ActionBarBgColor), ((ColorDrawable) statistics.findViewById(R.id.toolbar).getBackground()).getColor());
        // The counts are expected with grouping separators.
        await(() -> shows(statistics, "1,484"));
        assertTrue(shows(statistics, "12,838") && shows(statistics, "1,211"));

        click(activity, "People");
        ForumPeopleActivity people = next(ForumPeopleActivity.class, shadowOf(app).getNextStartedActivity());
        ListView online = people.findViewById(R.id.forum_list_view);
        await(() -> titles(online).toString().contains("brian"));
        // Exactly one user is online.
        assertEquals(1, online.getAdapter().getCount());
        online.performItemClick(null, 0, 0);
        // A tap on the online user starts that user's profile from the people screen.
        ForumProfileActivity profile = next(ForumProfileActivity.class, shadowOf(people).getNextStartedActivity());
        await(() -> shows(profile, "Brian Otieno"));
        // This profile must show the other user's own data, not the signed-in user's.
        assertTrue(shows(profile, "Kisumu") && !shows(profile, "Nairobi"));
        ViewPager pager = profile.findViewById(R.id.pager);
        pager.setCurrentItem(1);
        await(() -> titles(pageList(profile, pager, 1)).toString().contains("Long rains and the roads"));
        assertFalse(titles(pageList(profile, pager, 1)).toString().contains("Fuel prices"));

        // Rebuilding the menu and idling makes the search action view exist before it is read.
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search).getActionView();
        // Submit is true, so the query starts the search screen.
        search.setQuery("train", true);
        ForumSearchActivity results = next(ForumSearchActivity.class, shadowOf(app).getNextStartedActivity());
        ListView found = results.findViewById(R.id.forum_list_view);
        await(() -> found.getAdapter() != null);
        // Two results, and the expected title string puts a topic title and a post line in one
        // row.
        assertEquals(2, found.getAdapter().getCount());
        assertTrue(titles(found).toString().contains("Fuel prices this month | I switched to the train"));
    }

    @Test
    public void forumSettingsOpenFromTheAccountTabAndKeepTheSignaturePerForumModule() throws Exception {
        openAccountSignedIn();
        click(activity, "Forum settings");
        Intent intent = shadowOf(app).getNextStartedActivity();
        ForumSettingsActivity settings = next(ForumSettingsActivity.class, intent);
        ForumSettingsFragment fragment = (ForumSettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.forum_activity_frame);
        // Written through the preference held by the settings fragment.
        fragment.signaturePref.setText("Sent from Nairobi");

        // A second settings screen built from the same intent reads the saved text back.
        ForumSettingsActivity reopened = next(ForumSettingsActivity.class, intent);
        assertEquals("Sent from Nairobi", ((ForumSettingsFragment) reopened.getSupportFragmentManager()
                .findFragmentById(R.id.forum_activity_frame)).signaturePref.getText());
        // The next module id gives a null signature, so the value is stored per forum module.
        ForumSettingsActivity other = next(ForumSettingsActivity.class, new Intent(intent).putExtra("ARG_MODULE_ID", moduleId + 1));
        assertNull(((ForumSettingsFragment) other.getSupportFragmentManager().findFragmentById(R.id.forum_activity_frame)).signaturePref.getText());
    }
}
