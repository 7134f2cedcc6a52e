package com.appyet.manager;

import app.core.data.forum.ConversationInfo;

/** What the forum screens hand on to each other: the conversation opened last. */
public class ForumSession {
    public ConversationInfo conversation;
}
