package app.core.data.forum;

import java.util.Date;

/** One row of a forum list: a board, a topic, a post, a user or a message. */
public class ForumItem {
    public String id;
    public String title;
    public String author;
    public String content;
    public String avatarUrl;
    public Date date;
}
