/*
 * Stand-in for a forum's mobiquo XML-RPC endpoint (the forum module's server): an HTTP server on
 * 127.0.0.1 (ephemeral port) answering POST /mobiquo/mobiquo.php with the XML-RPC methods the app
 * calls, computed from its own users, boards, topics, messages, conversations and sessions
 * (forum.json in stubs/resources/standin/forum, with the counts of an archive that the board totals
 * add), which calls change in memory. Sessions are kept by
 * the cookie mobiquo_sess; GET /avatars/<user>.png serves the users' pictures (one colour each).
 */
package standin.forum;

import standin.StandInServer;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

public class ForumServer extends StandInServer {
    static class User {
        /** color: the user's picture, one colour (#RRGGBB); none without. */
        String id, name, password, displayName, registered, lastActivity, color;
        int following, followers;
        List<List<String>> fields = new ArrayList<>();
    }

    static class Board {
        String id, name, description;
    }

    static class Post {
        String id, author, content, time;
    }

    static class Topic {
        String id, forum, title;
        List<Post> posts;
    }

    public static class Message {
        public String id, from, subject, body, time;
        public List<String> to;
    }

    static class Conversation {
        String id, subject;
        boolean closed;
        List<String> participants;
        List<Post> posts;
    }

    static class Session {
        String id, user;
    }

    static class Data {
        Map<String, Object> config;
        /** Counts of the threads, posts and members that the archive holds beside the live data. */
        Map<String, Integer> archived;
        List<User> users;
        List<Board> forums;
        List<Topic> topics;
        List<Message> messages;
        List<Conversation> conversations;
        List<Session> sessions;
    }

    private final Data data;
    private final Map<String, Session> sessions = new HashMap<>();

    public ForumServer() {
        data = new Gson().fromJson(new InputStreamReader(
                ForumServer.class.getResourceAsStream("/standin/forum/forum.json"), StandardCharsets.UTF_8), Data.class);
        for (Session session : data.sessions) {
            sessions.put(session.id, session);
        }
    }

    /** The messages of a user's box (INBOX: sent to them, SENT: sent by them), newest first. */
    public synchronized List<Message> box(String user, String boxId) {
        List<Message> box = new ArrayList<>();
        for (Message message : data.messages) {
            if (boxId.equals("SENT") ? message.from.equals(user) : message.to.contains(user)) {
                box.add(message);
            }
        }
        box.sort(Comparator.comparing((Message m) -> Instant.parse(m.time)).reversed());
        return box;
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        User pictured = path.startsWith("/avatars/") ? user(path.substring(9).replace(".png", ""), null) : null;
        if (pictured != null && pictured.color != null) {
            body = png(Integer.parseInt(pictured.color.substring(1), 16));
            exchange.getResponseHeaders().set("Content-Type", "image/png");
        } else if (path.equals("/mobiquo/mobiquo.php") && exchange.getRequestMethod().equals("POST")) {
            Session session = session(exchange);
            StringBuilder out = new StringBuilder("<?xml version=\"1.0\"?><methodResponse>");
            try {
                Element call = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(exchange.getRequestBody()).getDocumentElement();
                String method = call.getElementsByTagName("methodName").item(0).getTextContent().trim();
                List<Object> params = new ArrayList<>();
                for (Element param : children((Element) call.getElementsByTagName("params").item(0))) {
                    params.add(read(children(param).get(0)));
                }
                Object answer;
                synchronized (this) {
                    answer = answer(session, method, params);
                }
                out.append("<params><param>");
                write(out, answer);
                out.append("</param></params>");
            } catch (Exception e) {
                Map<String, Object> fault = new LinkedHashMap<>();
                fault.put("faultCode", 1);
                fault.put("faultString", String.valueOf(e.getMessage()));
                out.append("<fault>");
                write(out, fault);
                out.append("</fault>");
            }
            body = out.append("</methodResponse>").toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.getResponseHeaders().set("Set-Cookie", "mobiquo_sess=" + session.id + "; Path=/");
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The caller's session by its cookie; a caller without one gets a new guest session. */
    private synchronized Session session(HttpExchange exchange) {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie != null) {
            for (String part : cookie.split(";")) {
                Session session = sessions.get(part.trim().replace("mobiquo_sess=", ""));
                if (session != null) {
                    return session;
                }
            }
        }
        Session session = new Session();
        session.id = UUID.randomUUID().toString();
        sessions.put(session.id, session);
        return session;
    }

    private Object answer(Session session, String method, List<Object> params) {
        switch (method) {
            case "get_config":
                return data.config;
            case "login": {
                User user = user((String) params.get(0), null);
                if (user == null || !user.password.equals(params.get(1))) {
                    return failure("Wrong user name or password");
                }
                session.user = user.name;
                Map<String, Object> answer = success();
                answer.put("user_id", user.id);
                answer.put("username", bytes(user.name));
                answer.put("icon_url", avatar(user));
                return answer;
            }
            case "logout_user":
                session.user = null;
                return success();
            case "register": {
                if (!Boolean.TRUE.equals(data.config.get("inappreg"))) {
                    return failure("Registration is closed");
                }
                String name = ((String) params.get(0)).trim();
                if (name.isEmpty() || user(name, null) != null) {
                    return failure("The user name " + name + " is taken");
                }
                User user = new User();
                user.id = String.valueOf(data.users.size() + 1);
                user.name = name;
                user.displayName = name;
                user.password = (String) params.get(1);
                user.registered = user.lastActivity = Instant.now().toString();
                data.users.add(user);
                Map<String, Object> answer = success();
                answer.put("user_id", user.id);
                return answer;
            }
            case "get_user_info":
                return userInfo(params.isEmpty() || ((String) params.get(0)).isEmpty() && ((String) params.get(1)).isEmpty()
                        ? user(session.user, null) : user((String) params.get(0), (String) params.get(1)));
            case "get_board_stat":
                return boardStatistics();
            case "get_online_users":
                return onlineUsers();
            case "get_forum": {
                List<Object> boards = new ArrayList<>();
                for (Board board : data.forums) {
                    boards.add(struct("forum_id", board.id, "forum_name", bytes(board.name),
                            "description", bytes(board.description), "sub_only", false));
                }
                return boards;
            }
            case "get_topic":
                // Only the forum id, start and last are read: a fourth mode argument, with which
                // mobiquo picks sticky or announcement topics, is ignored, so every call lists all
                // of the board's topics.
                return topics((String) params.get(0), (Integer) params.get(1), (Integer) params.get(2));
            case "get_thread":
                return thread((String) params.get(0), (Integer) params.get(1), (Integer) params.get(2));
            case "search_post":
                if (session.user == null && !Boolean.TRUE.equals(data.config.get("guest_search"))) {
                    return failure("Please sign in to search");
                }
                return search((String) params.get(0), (Integer) params.get(1), (Integer) params.get(2));
            case "get_user_topic":
            case "get_user_reply_post":
                return userPosts(user((String) params.get(0), (String) params.get(1)), method.equals("get_user_topic"));
            default:
                return signedIn(session, method, params);
        }
    }

    /** The calls of a signed-in user: private messages and conversations. */
    private Object signedIn(Session session, String method, List<Object> params) {
        if (!method.matches("get_box|get_message|create_message|get_conversations|get_conversation|new_conversation|reply_conversation")) {
            throw new IllegalArgumentException("Unknown method " + method);
        }
        if (session.user == null) {
            return failure("You are not signed in");
        }
        switch (method) {
            case "get_box": {
                List<Message> box = box(session.user, (String) params.get(0));
                List<Object> list = new ArrayList<>();
                for (Message message : page(box, (Integer) params.get(1), (Integer) params.get(2))) {
                    list.add(message(message, "short_content", excerpt(message.body)));
                }
                return struct("result", true, "total_message_count", box.size(), "list", list);
            }
            case "get_message":
                for (Message message : box(session.user, (String) params.get(1))) {
                    if (message.id.equals(params.get(0))) {
                        return message(message, "text_body", bytes(message.body));
                    }
                }
                return failure("No such message");
            case "create_message": {
                List<String> to = new ArrayList<>();
                for (Object name : (List<?>) params.get(0)) {
                    if (user((String) name, null) == null) {
                        return failure("No user is called " + name);
                    }
                    to.add((String) name);
                }
                Message message = new Message();
                message.id = String.valueOf(data.messages.size() + 1);
                message.from = session.user;
                message.to = to;
                message.subject = (String) params.get(1);
                message.body = (String) params.get(2);
                message.time = Instant.now().toString();
                data.messages.add(message);
                return struct("result", true, "msg_id", message.id);
            }
            case "get_conversations":
                return conversations(session.user, (Integer) params.get(0), (Integer) params.get(1));
            case "get_conversation": {
                Conversation conversation = conversation(session.user, (String) params.get(0));
                if (conversation == null) {
                    return failure("No such conversation");
                }
                List<Object> list = new ArrayList<>();
                for (Post post : page(conversation.posts, (Integer) params.get(1), (Integer) params.get(2))) {
                    list.add(struct("msg_id", post.id, "msg_author_id", user(post.author, null).id,
                            "msg_content", bytes(post.content), "post_time", Instant.parse(post.time)));
                }
                return struct("conv_id", conversation.id, "conv_title", bytes(conversation.subject),
                        "participants", participants(conversation), "total_message_num", conversation.posts.size(),
                        "can_reply", !conversation.closed, "list", list);
            }
            case "new_conversation": {
                Conversation conversation = new Conversation();
                conversation.id = String.valueOf(data.conversations.size() + 1);
                conversation.participants = new ArrayList<>();
                conversation.participants.add(session.user);
                for (Object name : (List<?>) params.get(0)) {
                    if (user((String) name, null) == null) {
                        return failure("No user is called " + name);
                    }
                    conversation.participants.add((String) name);
                }
                conversation.subject = (String) params.get(1);
                conversation.posts = new ArrayList<>();
                data.conversations.add(conversation);
                addPost(conversation, session.user, (String) params.get(2));
                return struct("result", true, "conv_id", conversation.id);
            }
            default: {
                Conversation conversation = conversation(session.user, (String) params.get(0));
                if (conversation == null || conversation.closed) {
                    return failure("This conversation is closed");
                }
                return struct("result", true, "msg_id", addPost(conversation, session.user, (String) params.get(1)).id);
            }
        }
    }

    private Map<String, Object> userInfo(User user) {
        if (user == null) {
            return failure("No such user");
        }
        List<Object> fields = new ArrayList<>();
        for (List<String> field : user.fields) {
            fields.add(struct("name", bytes(field.get(0)), "value", bytes(field.get(1))));
        }
        int posts = 0;
        for (Topic topic : data.topics) {
            for (Post post : topic.posts) {
                posts += post.author.equals(user.name) ? 1 : 0;
            }
        }
        return struct("user_id", user.id, "username", bytes(user.name), "display_name", bytes(user.displayName),
                "icon_url", avatar(user), "is_online", isOnline(user.name),
                "last_activity_time", Instant.parse(user.lastActivity), "reg_time", Instant.parse(user.registered),
                "post_count", posts, "following_count", user.following, "follower_count", user.followers,
                "custom_fields_list", fields);
    }

    private Map<String, Object> boardStatistics() {
        int posts = 0;
        List<String> authors = new ArrayList<>();
        for (Topic topic : data.topics) {
            posts += topic.posts.size();
            for (Post post : topic.posts) {
                if (!authors.contains(post.author)) {
                    authors.add(post.author);
                }
            }
        }
        int guests = 0;
        for (Session session : sessions.values()) {
            guests += session.user == null ? 1 : 0;
        }
        return struct("total_threads", data.archived.get("threads") + data.topics.size(), "total_posts", data.archived.get("posts") + posts,
                "total_members", data.archived.get("members") + data.users.size(),
                "active_members", authors.size(), "total_online", onlineNames().size() + guests, "guest_online", guests);
    }

    private Map<String, Object> onlineUsers() {
        List<Object> list = new ArrayList<>();
        for (String name : onlineNames()) {
            User user = user(name, null);
            list.add(struct("user_id", user.id, "username", bytes(user.name), "display_text", bytes(user.displayName),
                    "icon_url", avatar(user)));
        }
        return struct("member_count", list.size(), "guest_count", sessions.size() - list.size(), "list", list);
    }

    private Map<String, Object> topics(String forumId, int start, int last) {
        List<Topic> board = new ArrayList<>();
        for (Topic topic : data.topics) {
            if (topic.forum.equals(forumId)) {
                board.add(topic);
            }
        }
        board.sort(Comparator.comparing((Topic t) -> Instant.parse(t.posts.get(t.posts.size() - 1).time)).reversed());
        List<Object> topics = new ArrayList<>();
        for (Topic topic : page(board, start, last)) {
            topics.add(topic(topic));
        }
        return struct("total_topic_num", board.size(), "topics", topics);
    }

    private Map<String, Object> thread(String topicId, int start, int last) {
        for (Topic topic : data.topics) {
            if (topic.id.equals(topicId)) {
                List<Object> posts = new ArrayList<>();
                for (Post post : page(topic.posts, start, last)) {
                    posts.add(post(topic, post, "post_content", post.content));
                }
                return struct("topic_id", topic.id, "topic_title", bytes(topic.title),
                        "total_post_num", topic.posts.size(), "posts", posts);
            }
        }
        return failure("No such topic");
    }

    private Map<String, Object> search(String words, int start, int last) {
        List<Object> found = new ArrayList<>();
        for (Topic topic : data.topics) {
            for (Post post : topic.posts) {
                if (post.content.toLowerCase(Locale.ROOT).contains(words.toLowerCase(Locale.ROOT).trim())) {
                    found.add(post(topic, post, "short_content", excerpt(post.content)));
                }
            }
        }
        return struct("total_post_num", found.size(), "posts", page(found, start, last));
    }

    /** A user's started topics (their first posts) or their replies (their other posts). */
    private Object userPosts(User user, boolean started) {
        if (user == null) {
            return failure("No such user");
        }
        List<Object> list = new ArrayList<>();
        for (Topic topic : data.topics) {
            for (Post post : topic.posts) {
                if (post.author.equals(user.name) && (post == topic.posts.get(0)) == started) {
                    list.add(started ? topic(topic) : post(topic, post, "short_content", excerpt(post.content)));
                }
            }
        }
        return list;
    }

    private Map<String, Object> conversations(String user, int start, int last) {
        List<Conversation> mine = new ArrayList<>();
        for (Conversation conversation : data.conversations) {
            if (conversation.participants.contains(user)) {
                mine.add(conversation);
            }
        }
        mine.sort(Comparator.comparing((Conversation c) -> Instant.parse(c.posts.get(c.posts.size() - 1).time)).reversed());
        List<Object> list = new ArrayList<>();
        for (Conversation conversation : page(mine, start, last)) {
            Post lastPost = conversation.posts.get(conversation.posts.size() - 1);
            list.add(struct("conv_id", conversation.id, "reply_count", conversation.posts.size() - 1,
                    "conv_subject", bytes(conversation.subject), "last_user_id", user(lastPost.author, null).id,
                    "last_conv_time", Instant.parse(lastPost.time), "can_reply", !conversation.closed,
                    "is_closed", conversation.closed, "participants", participants(conversation)));
        }
        return struct("result", true, "conversation_count", mine.size(), "list", list);
    }

    private Conversation conversation(String user, String id) {
        for (Conversation conversation : data.conversations) {
            if (conversation.id.equals(id) && conversation.participants.contains(user)) {
                return conversation;
            }
        }
        return null;
    }

    private Post addPost(Conversation conversation, String author, String content) {
        Post post = new Post();
        post.id = conversation.id + "-" + (conversation.posts.size() + 1);
        post.author = author;
        post.content = content;
        post.time = Instant.now().toString();
        conversation.posts.add(post);
        return post;
    }

    private Map<String, Object> participants(Conversation conversation) {
        Map<String, Object> participants = new LinkedHashMap<>();
        for (String name : conversation.participants) {
            User user = user(name, null);
            participants.put(user.id, struct("username", bytes(user.name), "icon_url", avatar(user)));
        }
        return participants;
    }

    private Map<String, Object> topic(Topic topic) {
        Post first = topic.posts.get(0);
        User author = user(first.author, null);
        return struct("topic_id", topic.id, "forum_name", bytes(board(topic.forum).name), "topic_title", bytes(topic.title),
                "topic_author_name", bytes(author.name), "icon_url", avatar(author),
                "short_content", excerpt(first.content), "reply_number", topic.posts.size() - 1,
                "last_reply_time", Instant.parse(topic.posts.get(topic.posts.size() - 1).time));
    }

    private Map<String, Object> post(Topic topic, Post post, String contentKey, Object content) {
        User author = user(post.author, null);
        return struct("post_id", post.id, "topic_id", topic.id, "topic_title", bytes(topic.title),
                "forum_name", bytes(board(topic.forum).name), "post_title", bytes(topic.title),
                "post_author_name", bytes(author.name), "post_author_id", author.id, "icon_url", avatar(author),
                contentKey, content instanceof String ? bytes((String) content) : content,
                "post_time", Instant.parse(post.time));
    }

    private Map<String, Object> message(Message message, String contentKey, byte[] content) {
        List<Object> to = new ArrayList<>();
        for (String name : message.to) {
            to.add(struct("username", bytes(name)));
        }
        return struct("msg_id", message.id, "msg_from", bytes(message.from), "msg_to", to,
                "msg_subject", bytes(message.subject), contentKey, content,
                "sent_date", Instant.parse(message.time), "icon_url", avatar(user(message.from, null)));
    }

    private Board board(String id) {
        for (Board board : data.forums) {
            if (board.id.equals(id)) {
                return board;
            }
        }
        return null;
    }

    /** A user by id when one is given, else by name. */
    private User user(String name, String id) {
        for (User user : data.users) {
            if (id != null && !id.isEmpty() ? user.id.equals(id) : user.name.equalsIgnoreCase(String.valueOf(name))) {
                return user;
            }
        }
        return null;
    }

    private List<String> onlineNames() {
        List<String> names = new ArrayList<>();
        for (Session session : sessions.values()) {
            if (session.user != null && !names.contains(session.user)) {
                names.add(session.user);
            }
        }
        return names;
    }

    private boolean isOnline(String name) {
        return onlineNames().contains(name);
    }

    private String avatar(User user) {
        return user.color != null ? base + "/avatars/" + user.name + ".png" : "";
    }

    private static <T> List<T> page(List<T> list, int start, int last) {
        return list.subList(Math.min(start, list.size()), Math.min(last + 1, list.size()));
    }

    private static byte[] excerpt(String text) {
        return bytes(text.length() > 100 ? text.substring(0, 100) : text);
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, Object> success() {
        return struct("result", true, "result_text", bytes(""));
    }

    private static Map<String, Object> failure(String text) {
        return struct("result", false, "result_text", bytes(text));
    }

    private static Map<String, Object> struct(Object... pairs) {
        Map<String, Object> struct = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            struct.put((String) pairs[i], pairs[i + 1]);
        }
        return struct;
    }

    /** A value's content: base64 is decoded to text, arrays to lists, other scalars to their text. */
    private static Object read(Element value) {
        List<Element> typed = children(value);
        if (typed.isEmpty()) {
            return value.getTextContent();
        }
        Element element = typed.get(0);
        switch (element.getTagName()) {
            case "base64":
                // Base64 is decoded as UTF-8 text, so such a parameter reaches answer as a String,
                // the same as a plain string; XML-RPC libraries give base64 as bytes.
                return new String(Base64.getMimeDecoder().decode(element.getTextContent().trim()), StandardCharsets.UTF_8);
            case "int":
            case "i4":
                return Integer.valueOf(element.getTextContent().trim());
            case "boolean":
                return element.getTextContent().trim().equals("1");
            case "array": {
                List<Object> items = new ArrayList<>();
                for (Element item : children(children(element).get(0))) {
                    items.add(read(item));
                }
                return items;
            }
            // Double, dateTime.iso8601 and struct values come back as their bare text content
            // here, unlike XML-RPC servers, which parse them into a number, a date and a map.
            default:
                return element.getTextContent();
        }
    }

    private static void write(StringBuilder out, Object value) {
        // Only an Integer is written as int. A Long or a Double goes out as a string, though
        // XML-RPC has a double type; Gson reads every number in the config map as a Double.
        String type = value instanceof Map ? "struct" : value instanceof List ? "array" : value instanceof byte[] ? "base64"
                : value instanceof Integer ? "int" : value instanceof Boolean ? "boolean"
                : value instanceof Instant ? "dateTime.iso8601" : "string";
        out.append("<value><").append(type).append('>');
        switch (type) {
            case "struct":
                for (Map.Entry<?, ?> member : ((Map<?, ?>) value).entrySet()) {
                    out.append("<member><name>").append(member.getKey()).append("</name>");
                    write(out, member.getValue());
                    out.append("</member>");
                }
                break;
            case "array":
                out.append("<data>");
                for (Object item : (List<?>) value) {
                    write(out, item);
                }
                out.append("</data>");
                break;
            case "base64":
                out.append(Base64.getEncoder().encodeToString((byte[]) value));
                break;
            case "boolean":
                out.append((Boolean) value ? 1 : 0);
                break;
            case "dateTime.iso8601":
                out.append(DateTimeFormatter.ofPattern("yyyyMMdd'T'HH:mm:ssxxx").withZone(ZoneOffset.UTC).format((Instant) value));
                break;
            default:
                out.append(String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;"));
        }
        out.append("</").append(type).append("></value>");
    }

    private static List<Element> children(Element parent) {
        List<Element> children = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                children.add((Element) node);
            }
        }
        return children;
    }
}
