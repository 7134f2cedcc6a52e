package app.model;

import java.util.Date;
import java.util.List;

/** A private message of a box (get_box); content is its excerpt. */
public class ForumMessage {
    public String id;
    public String title;
    public String content;
    public String senderName;
    public List<ForumMessageUser> users;
    public Date date;
    public String avatarUrl;
}
