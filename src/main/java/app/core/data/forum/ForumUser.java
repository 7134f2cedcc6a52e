package app.core.data.forum;

/** The signed-in user of a forum. */
public class ForumUser {
    public String userName;
    public String userId;
    public String avatarUrl;
}
