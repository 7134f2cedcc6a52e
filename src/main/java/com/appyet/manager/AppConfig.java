package com.appyet.manager;

/** Fixed figures of the app. */
public class AppConfig {

    /** Posts on one page of a conversation. */
    public int getForumPageSize() {
        return 10;
    }
}
