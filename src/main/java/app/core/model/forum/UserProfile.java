package app.core.model.forum;

import java.util.Date;
import java.util.List;

import app.core.model.ProfileDetailItem;

/** A forum user's profile (get_user_info); null fields were not given by the server. */
public class UserProfile {
    public String displayName;
    public String avatarUrl;
    public Boolean online;
    public Date lastActivity;
    public Date registeredOn;
    public Integer postCount;
    public Integer followingCount;
    public Integer followerCount;
    public List<ProfileDetailItem> customFields;
}
