/*
 * Robolectric tests of forum private messages and conversations for a signed-in account, built on
 * ForumTestBase's activity, app, server and helpers. open() signs in and starts the chosen account
 * row's screen. scrollToEnd fakes the scroll that loads the next page, and options and menu
 * rebuild the options menu before it is read or clicked. The tests cover paging, opening, sending
 * and refreshing the inbox and sent box, and paging and replying in conversations. They also cover
 * the signature appended to each sent body, and how list screens react when the server answers
 * with an error on a first or a later page.
 */
package app.forum.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumNewMessageActivity;
import com.appyet.activity.forum.ForumSignInActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.TimeZone;

import app.core.data.forum.ConversationInfo;
import app.core.util.TimeFormatter;
import app.model.ForumMessage;
import ke.news.kenya.R;

@RunWith(RobolectricTestRunner.class)
public class ForumMessagesTest extends ForumTestBase {

    /** Signed in with the stored account, the account row opened. */
    private <T extends AppCompatActivity> T open(String row, Class<T> type) throws Exception {
        // The row is clicked on the main activity, but the screen it starts is read from the
        // application's shadow.
        openAccountSignedIn();
        click(activity, row);
        return next(type, shadowOf(app).getNextStartedActivity());
    }

    /**
     * Reports a scroll where the first visible row is 0 and the visible count equals the total.
     * The last row counts as visible, which is what loads the next page.
     */
    private static void scrollToEnd(ListView list) {
        int count = list.getAdapter().getCount();
        shadowOf(list).getOnScrollListener().onScroll(list, 0, count, count);
    }

    /**
     * invalidateOptionsMenu only schedules the rebuild, so the main looper is idled before the
     * menu is read.
     */
    private static Menu options(AppCompatActivity activity) {
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getOptionsMenu();
    }

    /**
     * Rebuilds the menu first so the clicked item reflects the screen's current state.
     */
    private static void menu(AppCompatActivity activity, int id) {
        options(activity);
        shadowOf(activity).clickMenuItem(id);
    }

    @Test
    public void inboxPagesOpensAMessageAndSendsOneThatTheSentBoxShows() throws Exception {
        ForumMessageActivity messages = open("Messages", ForumMessageActivity.class);
        ListView list = messages.findViewById(R.id.list);
        // The inbox first shows 21 rows; reaching the end grows it to 25.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 21);
        scrollToEnd(list);
        await(() -> list.getAdapter().getCount() == 25);
        // Row 0 holds the newest message, number 25.
        ForumMessage top = (ForumMessage) list.getAdapter().getItem(0);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("chebet", ((TextView) row.findViewById(R.id.messageauthor)).getText().toString());
        assertEquals("Message number 25 about the meeting plans.", ((TextView) row.findViewById(R.id.shortcontent)).getText().toString());
        // An older message shows its date through formatDate.
        assertEquals(TimeFormatter.formatDate(app, top.date, TimeZone.getDefault()), ((TextView) row.findViewById(R.id.messagetime)).getText().toString());
        assertEquals(server.getBaseUrl() + "/avatars/chebet.png", top.avatarUrl);

        list.performItemClick(null, 0, 0);
        // Opening a message puts a forum list view in the same activity; its content row must
        // appear.
        await(() -> messages.findViewById(R.id.forum_list_view) != null
                && titles((ListView) messages.findViewById(R.id.forum_list_view)).toString().contains("Note 25 | Message number 25"));
        messages.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        // Composing is started for a result, so it is read from the messages screen's shadow.
        menu(messages, R.id.menu_new_message);
        Intent intent = shadowOf(messages).getNextStartedActivityForResult().intent;
        ForumNewMessageActivity compose = next(ForumNewMessageActivity.class, intent);
        ((EditText) compose.findViewById(R.id.forum_compose_to)).setText("amina, brian");
        ((EditText) compose.findViewById(R.id.forum_compose_subject)).setText("Bus times");
        ((EditText) compose.findViewById(R.id.forum_compose_body)).setText("The 7:40 is cancelled.");
        compose.findViewById(R.id.forum_compose_send).performClick();
        await(compose::isFinishing);
        // With two recipients, the second one's inbox on the test server must hold the new
        // subject.
        assertEquals("Bus times", server.box("brian", "INBOX").get(0).subject);
        ListView inbox = messages.findViewById(R.id.list);
        // The new message reaches the list only after a refresh.
        menu(messages, R.id.menu_refresh);
        await(() -> inbox.getAdapter().getCount() > 0 && inbox.getAdapter().getItem(0) instanceof ForumMessage && "Bus times".equals(((ForumMessage) inbox.getAdapter().getItem(0)).title));
        View today = inbox.getAdapter().getView(0, null, inbox);
        // A message from today shows its time through formatTime rather than a date.
        assertEquals(TimeFormatter.formatTime(app, ((ForumMessage) inbox.getAdapter().getItem(0)).date, TimeZone.getDefault()),
                ((TextView) today.findViewById(R.id.messagetime)).getText().toString());
        scrollToEnd(inbox);
        // After the refresh the paged total is one more than before.
        await(() -> inbox.getAdapter().getCount() == 26);

        // Tab 1 is the sent box; the list is looked up again because the tab switch shows a new
        // one.
        messages.tabs.getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        ListView sent = messages.findViewById(R.id.list);
        await(() -> sent.getAdapter() != null && sent.getAdapter().getCount() == 2);
        assertEquals("Bus times", ((ForumMessage) sent.getAdapter().getItem(0)).title);
        // In the sent box the author column shows the recipient.
        assertEquals("brian", ((TextView) sent.getAdapter().getView(1, null, sent).findViewById(R.id.messageauthor)).getText().toString());

        // Clearing the user makes the new message item go to sign-in instead of composing.
        app.forumManager.getForumState(moduleId).user = null;
        menu(messages, R.id.menu_new_message);
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void conversationsPageOpenGoToReplyAndStartOne() throws Exception {
        ForumConversationActivity conversations = open("Conversations", ForumConversationActivity.class);
        ListView list = conversations.findViewById(R.id.list);
        // Conversations first show 22 rows and one more after reaching the end.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 22);
        scrollToEnd(list);
        await(() -> list.getAdapter().getCount() == 23);

        // The conversation at position 2 hides the reply item.
        list.performItemClick(null, 2, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(options(conversations).findItem(R.id.menu_reply).isVisible());
        conversations.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        list.performItemClick(null, 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = conversations.findViewById(R.id.pager);
        // The conversation at position 1 opens as a pager of 3 pages.
        assertEquals(3, pager.getAdapter().getCount());
        await(() -> shows(conversations, "Conversation 22 starts here."));
        menu(conversations, R.id.menu_go_to);
        AlertDialog pages = (AlertDialog) ShadowDialog.getLatestDialog();
        // Page labels cover 10 posts each, so the third reads 21 to 30.
        assertEquals("Page 3 (21-30)", pages.getListView().getAdapter().getItem(2).toString());
        // Choosing the third entry moves the pager to index 2.
        shadowOf(pages.getListView()).performItemClick(2);
        assertEquals(2, pager.getCurrentItem());

        menu(conversations, R.id.menu_reply);
        Intent reply = shadowOf(conversations).getNextStartedActivityForResult().intent;
        ForumNewConversationActivity compose = next(ForumNewConversationActivity.class, reply);
        ((EditText) compose.findViewById(R.id.forum_compose_body)).setText("Count me in.");
        compose.findViewById(R.id.forum_compose_send).performClick();
        await(compose::isFinishing);
        // Result code 1 returned by hand makes the screen add the new post as a fourth page.
        shadowOf(conversations).receiveResult(reply, 1, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, pager.getAdapter().getCount());
        pager.setCurrentItem(3);
        await(() -> shows(conversations, "Count me in."));

        conversations.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        menu(conversations, R.id.menu_new_conversation);
        Intent start = shadowOf(conversations).getNextStartedActivityForResult().intent;
        compose = next(ForumNewConversationActivity.class, start);
        ((EditText) compose.findViewById(R.id.forum_compose_to)).setText("chebet");
        ((EditText) compose.findViewById(R.id.forum_compose_subject)).setText("Weekend plans");
        ((EditText) compose.findViewById(R.id.forum_compose_body)).setText("Hiking on Saturday?");
        compose.findViewById(R.id.forum_compose_send).performClick();
        await(compose::isFinishing);
        shadowOf(conversations).receiveResult(start, 1, null);
        ListView box = conversations.findViewById(R.id.list);
        // A started conversation shows up at position 1 of the list.
        await(() -> box.getAdapter() != null && box.getAdapter().getCount() > 1 && box.getAdapter().getItem(1) instanceof ConversationInfo
                && "Weekend plans".equals(((ConversationInfo) box.getAdapter().getItem(1)).title));
        scrollToEnd(box);
        await(() -> box.getAdapter().getCount() == 24);
        // Refresh drops back to the first page of 22 rows; reaching the end brings it to 24 again.
        menu(conversations, R.id.menu_refresh);
        await(() -> box.getAdapter().getCount() == 22);
        scrollToEnd(box);
        await(() -> box.getAdapter().getCount() == 24);
    }

    /**
     * Builds the compose screen from the intent, fills all three fields and waits for it to
     * finish.
     */
    private void send(Class<? extends ForumNewMessageActivity> type, Intent intent, String to, String body) throws Exception {
        ForumNewMessageActivity compose = next(type, intent);
        ((EditText) compose.findViewById(R.id.forum_compose_to)).setText(to);
        ((EditText) compose.findViewById(R.id.forum_compose_subject)).setText("Signed");
        ((EditText) compose.findViewById(R.id.forum_compose_body)).setText(body);
        compose.findViewById(R.id.forum_compose_send).performClick();
        await(compose::isFinishing);
    }

    @Test
    public void aMessageAConversationAndAReplyEndWithTheSignatureOfTheForum() throws Exception {
        openAccountSignedIn();
        // Writes the signature straight to the key that settings use for this module; commit()
        // stores it before the sends run.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("FORUM_SETTINGS_SIGNATURE_" + moduleId, "Amina, Nairobi").commit();
        // Base intent; copies of it are retargeted or given a conversation id for each send.
        Intent intent = new Intent(app, ForumNewConversationActivity.class).putExtra("ARG_MODULE_ID", moduleId);
        send(ForumNewMessageActivity.class, new Intent(intent).setClass(app, ForumNewMessageActivity.class), "brian", "See you.");
        // The body is followed by a blank line and then the signature.
        assertEquals("See you.\n\nAmina, Nairobi", server.box("brian", "INBOX").get(0).body);
        send(ForumNewConversationActivity.class, intent, "chebet", "Hiking?");
        // Fetching one conversation from offset 0 returns the one just started.
        String started = app.forumManager.getConversations(moduleId, 0, 1).data.conversations.get(0).id;
        assertEquals("Hiking?\n\nAmina, Nairobi", app.forumManager.getConversationPosts(moduleId, started, 0, 10).data.get(0).content);
        // An empty recipient with a conversation id sends a reply, which becomes post index 2 of
        // conversation 3.
        send(ForumNewConversationActivity.class, new Intent(intent).putExtra("ARG_CONVERSATION_ID", "3"), "", "Count me in.");
        assertEquals("Count me in.\n\nAmina, Nairobi", app.forumManager.getConversationPosts(moduleId, "3", 0, 10).data.get(2).content);
    }

    @Test
    public void anErrorOfTheServerShowsItsMessageAndAnEmptyList() throws Exception {
        openAccountSignedIn();
        // After this sync, list requests come back with a server error.
        app.forumManager.sync(moduleId);
        click(activity, "Messages");
        ForumMessageActivity messages = next(ForumMessageActivity.class, shadowOf(app).getNextStartedActivity());
        await(() -> "You are not signed in".equals(ShadowToast.getTextOfLatestToast()));
        // The error shows its message in a toast and leaves the empty view showing.
        assertTrue(messages.findViewById(R.id.empty).isShown());
    }

    @Test
    public void aLaterPageThatFailsKeepsTheRowsLoaded() throws Exception {
        ForumMessageActivity messages = open("Messages", ForumMessageActivity.class);
        click(activity, "Conversations");
        ForumConversationActivity conversations = next(ForumConversationActivity.class, shadowOf(app).getNextStartedActivity());
        ListView inbox = messages.findViewById(R.id.list);
        ListView box = conversations.findViewById(R.id.list);
        // Both screens load their first pages before the failure is set up.
        await(() -> inbox.getAdapter() != null && inbox.getAdapter().getCount() == 21 && box.getAdapter() != null && box.getAdapter().getCount() == 22);
        // Only the later pages are requested after the sync, so those are the requests that fail.
        app.forumManager.sync(moduleId);
        for (AppCompatActivity screen : new AppCompatActivity[] {messages, conversations}) {
            ListView list = screen.findViewById(R.id.list);
            scrollToEnd(list);
            await(() -> "You are not signed in".equals(ShadowToast.getTextOfLatestToast()));
            // Cleared so the next screen's wait has to see its own toast, not this one.
            ShadowToast.reset();
            // The rows already loaded stay shown and the empty view stays hidden.
            assertTrue(list.isShown());
            assertFalse(screen.findViewById(R.id.empty).isShown());
        }
    }
}
