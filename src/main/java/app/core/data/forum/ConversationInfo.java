package app.core.data.forum;

import java.util.Date;
import java.util.HashMap;

/** A private conversation (get_conversations). */
public class ConversationInfo {
    public String id;
    public String title;
    /** The id of the user who wrote last, a key of userInfo. */
    public String author;
    public Date date;
    /** The replies: the posts after the first. */
    public int postCount;
    public boolean isLocked;
    /** The participants by user id: "username" (byte[]) and "icon_url". */
    public HashMap<String, HashMap<String, Object>> userInfo;
}
