/*
 * Talks XML-RPC to each Forum module's mobiquo endpoint and turns the decoded answers (maps,
 * arrays, byte[] text, dates) into forum, message and profile objects. Per-module ForumState
 * records hold the session cookie and the logged-in user. getForumState creates these records on
 * demand and also marks one as current, which is the one signIn, isSignedIn and reset use. Most
 * server calls go through request, which checks the server's result flag and then runs a per-call
 * reader lambda. call opens a new client for each request and carries the cookie into and out of
 * the state.
 */
package com.appyet.manager;

import android.text.TextUtils;

import com.appyet.context.ApplicationContext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import app.core.data.forum.ConversationInfo;
import app.core.data.forum.ConversationPage;
import app.core.data.forum.ForumItem;
import app.core.data.forum.ForumState;
import app.core.data.forum.ForumUser;
import app.core.model.ProfileDetailItem;
import app.core.model.forum.UserProfile;
import app.model.ForumMessage;
import app.model.ForumMessageUser;
import app.model.forum.ForumStatistics;
import app.service.ServiceCalls.ServiceResult;

/**
 * The forum client: mobiquo-style XML-RPC calls to each Forum module's server
 * (settings.getForumBaseUrl + /mobiquo/mobiquo.php), one session per forum. Calls without a module
 * id act on the forum whose state was asked for last.
 */
public class ForumManager {
    /**
     * Used only to look up each forum's base URL from the settings in call.
     */
    private final ApplicationContext appContext;
    /**
     * Holds one state per module id for the life of the manager; entries are never removed, so a
     * forum's cookie and users persist across screens.
     */
    private final HashMap<Long, ForumState> states = new HashMap<>();
    /**
     * Every getForumState call sets this, so any module-id method switches which forum signIn,
     * isSignedIn and reset act on; it is null until the first such call.
     */
    private ForumState current;

    public ForumManager(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /**
     * Turns the decoded answer into the call's result type; request calls it only when the answer
     * carries no false result flag.
     */
    private interface AnswerReader<T> {
        T read(Object answer);
    }

    /**
     * Synchronized so that two threads asking for a new module id get the same state; current is
     * written here but read elsewhere without the lock.
     */
    public synchronized ForumState getForumState(long moduleId) {
        ForumState state = states.get(moduleId);
        if (state == null) {
            state = new ForumState();
            state.moduleId = moduleId;
            states.put(moduleId, state);
        }
        current = state;
        return state;
    }

    /**
     * Throws IO errors instead of wrapping them, and does not check the result flag: whatever map
     * get_config answers becomes state.config, and a non-map answer fails the cast.
     */
    @SuppressWarnings("unchecked")
    public void loadConfig(long moduleId) throws IOException {
        ForumState state = getForumState(moduleId);
        state.config = (HashMap<String, Object>) call(state, "get_config");
    }

    /** True while the forum's session is logged in. */
    public boolean isSignedIn() {
        // Returns false before any getForumState call and after reset; a login on another forum is
        // not seen until that forum becomes current.
        return current != null && current.sessionUser != null;
    }

    /** Logs the forum's session in; without a user name (no stored account) nothing is asked. */
    public ServiceResult<ForumUser> signIn(String userName, String password) {
        // current is read once so the user from the answer lands on the same state the login was
        // sent to, even if current changes meanwhile.
        ForumState state = current;
        // An empty or null name, or a null password, returns a fresh result with nothing set, and
        // no request is sent.
        if (TextUtils.isEmpty(userName) || password == null) {
            return new ServiceResult<>();
        }
        // Name and password are sent as UTF-8 byte arrays; call keeps whatever session cookie the
        // login answer sets on the state.
        ServiceResult<ForumUser> result = request(state, answer -> user((HashMap<?, ?>) answer),
                "login", bytes(userName), bytes(password));
        // A failed login leaves any earlier session user in place.
        if (result.success) {
            state.sessionUser = result.data;
        }
        return result;
    }

    /** The forum's user becomes the one its session logged in as (null when none). */
    public void loadUser(long moduleId) {
        ForumState state = getForumState(moduleId);
        // Makes no server call and only copies the session user, so it reflects the last
        // successful signIn on this forum.
        state.user = state.sessionUser;
    }

    /** Logs the session out on the server. */
    public boolean sync(long moduleId) {
        // The reader passes the answer through and only the success flag is returned; sessionUser
        // and the cookie stay set until reset clears them.
        return request(getForumState(moduleId), answer -> answer, "logout_user").success;
    }

    /** Forgets the session of the forum asked for last. */
    public void reset() {
        // Dropping the cookie makes the next call open a fresh server session; the state's user
        // and config are left as they are.
        current.cookie = null;
        current.sessionUser = null;
    }

    public ServiceResult<String> register(long moduleId, String userName, String password, String email) {
        // Returns the new account's user_id as text; a missing key gives null data while success
        // is still true.
        return request(getForumState(moduleId), answer -> text(((HashMap<?, ?>) answer).get("user_id")),
                "register", bytes(userName), bytes(password), bytes(email));
    }

    public ServiceResult<UserProfile> getUserProfile(long moduleId, String userName, String userId) {
        // The user name is sent as bytes and the id as a plain string, with each null replaced by
        // an empty string.
        return request(getForumState(moduleId), answer -> {
            HashMap<?, ?> info = (HashMap<?, ?>) answer;
            UserProfile profile = new UserProfile();
            profile.displayName = text(info.get("display_name"));
            profile.avatarUrl = text(info.get("icon_url"));
            // These casts expect the decoded XML-RPC types (boolean, dateTime, int) under these
            // keys.
            profile.online = (Boolean) info.get("is_online");
            profile.lastActivity = (Date) info.get("last_activity_time");
            profile.registeredOn = (Date) info.get("reg_time");
            profile.postCount = (Integer) info.get("post_count");
            profile.followingCount = (Integer) info.get("following_count");
            profile.followerCount = (Integer) info.get("follower_count");
            profile.customFields = new ArrayList<>();
            // Each entry of custom_fields_list is a struct whose name and value become one detail
            // row, in the server's order.
            for (Object field : (Object[]) info.get("custom_fields_list")) {
                ProfileDetailItem item = new ProfileDetailItem();
                item.label = text(((HashMap<?, ?>) field).get("name"));
                item.value = text(((HashMap<?, ?>) field).get("value"));
                profile.customFields.add(item);
            }
            return profile;
        }, "get_user_info", bytes(userName == null ? "" : userName), userId == null ? "" : userId);
    }

    public ServiceResult<ForumStatistics> getStatistics(long moduleId) {
        return request(getForumState(moduleId), answer -> {
            HashMap<?, ?> stat = (HashMap<?, ?>) answer;
            ForumStatistics statistics = new ForumStatistics();
            statistics.totalThreads = (Integer) stat.get("total_threads");
            statistics.totalPosts = (Integer) stat.get("total_posts");
            statistics.totalMembers = (Integer) stat.get("total_members");
            statistics.activeMembers = (Integer) stat.get("active_members");
            statistics.totalOnline = (Integer) stat.get("total_online");
            statistics.guestOnline = (Integer) stat.get("guest_online");
            return statistics;
        }, "get_board_stat");
    }

    /** The boards. */
    public ServiceResult<List<ForumItem>> getForums(long moduleId) {
        // get_forum answers a bare array; boards carry no author or date, so those keys are null
        // and the fields stay null.
        return request(getForumState(moduleId), answer -> items((Object[]) answer, "forum_id", "forum_name", null, "description", null),
                "get_forum");
    }

    /** The first 50 topics of a board. */
    public ServiceResult<List<ForumItem>> getTopics(long moduleId, String forumId) {
        // Start 0 and end 49 are both inclusive indexes, which gives at most 50 topics from the
        // answer's topics array.
        return request(getForumState(moduleId), answer -> items((Object[]) ((HashMap<?, ?>) answer).get("topics"),
                "topic_id", "topic_title", "topic_author_name", "short_content", "last_reply_time"),
                "get_topic", forumId, 0, 49);
    }

    /** The first 50 posts of a topic. */
    public ServiceResult<List<ForumItem>> getPosts(long moduleId, String topicId) {
        return request(getForumState(moduleId), answer -> items((Object[]) ((HashMap<?, ?>) answer).get("posts"),
                "post_id", "post_title", "post_author_name", "post_content", "post_time"),
                "get_thread", topicId, 0, 49);
    }

    public ServiceResult<List<ForumItem>> getOnlineUsers(long moduleId) {
        // Online users reuse the item shape: the user id becomes the id, username the title and
        // display_text the content.
        return request(getForumState(moduleId), answer -> items((Object[]) ((HashMap<?, ?>) answer).get("list"),
                "user_id", "username", null, "display_text", null),
                "get_online_users");
    }

    /** The first 50 posts that hold the words. */
    public ServiceResult<List<ForumItem>> search(long moduleId, String query) {
        // The query is sent as UTF-8 bytes; each hit's topic title fills the title field.
        return request(getForumState(moduleId), answer -> items((Object[]) ((HashMap<?, ?>) answer).get("posts"),
                "post_id", "topic_title", "post_author_name", "short_content", "post_time"),
                "search_post", bytes(query), 0, 49);
    }

    /** The topics a user started, or the posts they wrote in reply. */
    public ServiceResult<List<ForumItem>> getUserPosts(long moduleId, String userName, String userId, final boolean started) {
        // started picks the method as well as the id and date keys; the board name (forum_name)
        // fills the author field.
        return request(getForumState(moduleId), answer -> items((Object[]) answer, started ? "topic_id" : "post_id",
                "topic_title", "forum_name", "short_content", started ? "last_reply_time" : "post_time"),
                started ? "get_user_topic" : "get_user_reply_post", bytes(userName == null ? "" : userName), userId == null ? "" : userId);
    }

    /** A page (from 0) of a message box, INBOX or SENT. */
    public ServiceResult<List<ForumMessage>> getMessages(long moduleId, String boxId, int page, int pageSize) {
        // The range is inclusive: page 2 with pageSize 20 asks for entries 40 to 59.
        return request(getForumState(moduleId), answer -> {
            List<ForumMessage> messages = new ArrayList<>();
            for (Object entry : (Object[]) ((HashMap<?, ?>) answer).get("list")) {
                HashMap<?, ?> struct = (HashMap<?, ?>) entry;
                ForumMessage message = new ForumMessage();
                message.id = text(struct.get("msg_id"));
                message.title = text(struct.get("msg_subject"));
                message.content = text(struct.get("short_content"));
                message.senderName = text(struct.get("msg_from"));
                message.date = (Date) struct.get("sent_date");
                message.avatarUrl = text(struct.get("icon_url"));
                message.users = new ArrayList<>();
                // Only each recipient's username is kept.
                for (Object to : (Object[]) struct.get("msg_to")) {
                    ForumMessageUser user = new ForumMessageUser();
                    user.name = text(((HashMap<?, ?>) to).get("username"));
                    message.users.add(user);
                }
                messages.add(message);
            }
            return messages;
        }, "get_box", boxId, page * pageSize, page * pageSize + pageSize - 1);
    }

    /** One message, whole, as a single row. */
    public ServiceResult<List<ForumItem>> getMessage(long moduleId, String boxId, String messageId) {
        // The single struct is wrapped in an array so items can map it; the message id is sent
        // before the box id.
        return request(getForumState(moduleId), answer -> items(new Object[]{answer}, "msg_id", "msg_subject", "msg_from", "text_body", "sent_date"),
                "get_message", messageId, boxId);
    }

    /** Sends a message to the users named; the new message's id. */
    public ServiceResult<String> createMessage(long moduleId, String[] userNames, String subject, String body) {
        // Recipient names are trimmed and sent as byte arrays inside one array argument; subject
        // and body are sent as bytes.
        return request(getForumState(moduleId), answer -> text(((HashMap<?, ?>) answer).get("msg_id")),
                "create_message", names(userNames), bytes(subject), bytes(body));
    }

    /** A page (from 0) of the conversations, the latest first. */
    @SuppressWarnings("unchecked")
    public ServiceResult<ConversationPage> getConversations(long moduleId, int page, int pageSize) {
        return request(getForumState(moduleId), answer -> {
            ConversationPage conversationPage = new ConversationPage();
            conversationPage.conversations = new ArrayList<>();
            for (Object entry : (Object[]) ((HashMap<?, ?>) answer).get("list")) {
                HashMap<?, ?> struct = (HashMap<?, ?>) entry;
                ConversationInfo conversation = new ConversationInfo();
                conversation.id = text(struct.get("conv_id"));
                conversation.title = text(struct.get("conv_subject"));
                // The author field holds last_user_id, which is an id rather than a name.
                conversation.author = text(struct.get("last_user_id"));
                conversation.date = (Date) struct.get("last_conv_time");
                conversation.postCount = (Integer) struct.get("reply_count");
                // A conversation is locked only when can_reply is explicitly false or is_closed is
                // explicitly true; missing flags count as open.
                conversation.isLocked = Boolean.FALSE.equals(struct.get("can_reply")) || Boolean.TRUE.equals(struct.get("is_closed"));
                // Participants stay as the raw map of structs the server sent, keyed as the server
                // keys them.
                conversation.userInfo = (HashMap<String, HashMap<String, Object>>) struct.get("participants");
                conversationPage.conversations.add(conversation);
            }
            return conversationPage;
        }, "get_conversations", page * pageSize, page * pageSize + pageSize - 1);
    }

    /** A page (from 0) of a conversation's posts. */
    public ServiceResult<List<ForumItem>> getConversationPosts(long moduleId, String conversationId, int page, int pageSize) {
        return request(getForumState(moduleId), answer -> {
            Object[] list = (Object[]) ((HashMap<?, ?>) answer).get("list");
            // items keeps order one-to-one with list, so index i pairs each post with its raw
            // struct below; the title is always null here.
            List<ForumItem> posts = items(list, "msg_id", null, null, "msg_content", "post_time");
            HashMap<?, ?> participants = (HashMap<?, ?>) ((HashMap<?, ?>) answer).get("participants");
            for (int i = 0; i < posts.size(); i++) {
                // The author id is turned to text to look it up in the participants map; an
                // unknown id sets author and avatar to null, replacing what items read.
                HashMap<?, ?> author = (HashMap<?, ?>) participants.get(text(((HashMap<?, ?>) list[i]).get("msg_author_id")));
                posts.get(i).author = author == null ? null : text(author.get("username"));
                posts.get(i).avatarUrl = author == null ? null : text(author.get("icon_url"));
            }
            return posts;
        }, "get_conversation", conversationId, page * pageSize, page * pageSize + pageSize - 1);
    }

    /** Starts a conversation with the users named; its id. */
    public ServiceResult<String> newConversation(long moduleId, String[] userNames, String subject, String body) {
        return request(getForumState(moduleId), answer -> text(((HashMap<?, ?>) answer).get("conv_id")),
                "new_conversation", names(userNames), bytes(subject), bytes(body));
    }

    /** Adds a post to a conversation; its id. */
    public ServiceResult<String> replyConversation(long moduleId, String conversationId, String body) {
        return request(getForumState(moduleId), answer -> text(((HashMap<?, ?>) answer).get("msg_id")),
                "reply_conversation", conversationId, bytes(body));
    }

    /** One call: a failed answer (result false) or a fault gives the server's text as the message. */
    private <T> ServiceResult<T> request(ForumState state, AnswerReader<T> reader, String method, Object... params) {
        // Only the path through the reader sets success; the failure paths fill message alone.
        ServiceResult<T> result = new ServiceResult<>();
        try {
            Object answer = call(state, method, params);
            // Only a map whose result is exactly Boolean.FALSE counts as refused; a missing or
            // true result, or a non-map answer, goes to the reader.
            if (answer instanceof HashMap && Boolean.FALSE.equals(((HashMap<?, ?>) answer).get("result"))) {
                result.message = text(((HashMap<?, ?>) answer).get("result_text"));
                return result;
            }
            result.data = reader.read(answer);
            result.success = true;
        } catch (IOException e) {
            // Only IOException becomes a message; exceptions from the reader's casts reach the
            // caller.
            result.message = e.getMessage();
        }
        return result;
    }

    private Object call(ForumState state, String method, Object... params) throws IOException {
        // Each call gets a new client, seeded with the state's cookie and the module's base URL
        // from the settings.
        XmlRpcClient client = new XmlRpcClient(appContext.settings.getForumBaseUrl(state.moduleId) + "/mobiquo/mobiquo.php", state.cookie);
        try {
            return client.call(method, params);
        } finally {
            // The cookie is saved in finally so that whatever cookie the server set is kept even
            // when the call throws.
            state.cookie = client.cookie;
        }
    }

    /**
     * A null key or a missing entry gives a null field; icon_url is read for every row, and
     * dateKey must map to a Date.
     */
    private static List<ForumItem> items(Object[] list, String idKey, String titleKey, String authorKey, String contentKey, String dateKey) {
        List<ForumItem> items = new ArrayList<>();
        for (Object entry : list) {
            HashMap<?, ?> struct = (HashMap<?, ?>) entry;
            ForumItem item = new ForumItem();
            item.id = text(struct.get(idKey));
            item.title = text(struct.get(titleKey));
            item.author = text(struct.get(authorKey));
            item.content = text(struct.get(contentKey));
            item.avatarUrl = text(struct.get("icon_url"));
            item.date = (Date) struct.get(dateKey);
            items.add(item);
        }
        return items;
    }

    private static ForumUser user(HashMap<?, ?> struct) {
        ForumUser user = new ForumUser();
        user.userId = text(struct.get("user_id"));
        user.userName = text(struct.get("username"));
        user.avatarUrl = text(struct.get("icon_url"));
        return user;
    }

    /** A base64 (byte[]) or plain value as text; null stays null. */
    private static String text(Object value) {
        // byte[] values are decoded as UTF-8, and anything else uses toString, so an integer id 12
        // becomes "12".
        if (value instanceof byte[]) {
            return new String((byte[]) value, StandardCharsets.UTF_8);
        }
        return value == null ? null : value.toString();
    }

    private static Object[] names(String[] userNames) {
        // Each name is trimmed first, so " bob " is sent as the bytes of "bob".
        Object[] names = new Object[userNames.length];
        for (int i = 0; i < userNames.length; i++) {
            names[i] = bytes(userNames[i].trim());
        }
        return names;
    }

    private static byte[] bytes(String text) {
        // getUserProfile and getUserPosts replace null names with an empty string before calling
        // this.
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
