package app.core.data.forum;

import java.util.HashMap;

/** One forum module: its server configuration, its session and its signed-in user. */
public class ForumState {
    public long moduleId;
    /** get_config's answer; null until loaded. */
    public HashMap<String, Object> config;
    /** The user shown as signed in; null when signed out. */
    public ForumUser user;
    /** The session: the server's cookie and the user that logged in on it. */
    public String cookie;
    public ForumUser sessionUser;

    public boolean isSignedIn() {
        return user != null;
    }

    public boolean isGuestSearchEnabled() {
        return isEnabled("guest_search");
    }

    public boolean isPeopleEnabled() {
        return isEnabled("guest_whosonline");
    }

    public boolean isStatisticsEnabled() {
        return isEnabled("stats");
    }

    public boolean isSignUpEnabled() {
        return isEnabled("inappreg");
    }

    public boolean isMessageEnabled() {
        return isEnabled("pm");
    }

    public boolean isConversationEnabled() {
        return isEnabled("conversation");
    }

    private boolean isEnabled(String key) {
        return config != null && Boolean.TRUE.equals(config.get(key));
    }
}
