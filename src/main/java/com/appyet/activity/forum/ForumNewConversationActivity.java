/*
 * Reuses the compose form: with ARG_CONVERSATION_ID in the intent, the recipient and subject
 * fields hide and a send replies with the body alone; without it, names, subject and body start a
 * new conversation.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.View;

import app.service.ServiceCalls.ServiceResult;
import ke.news.kenya.R;

/** Starts a conversation, or with ARG_CONVERSATION_ID replies to it; result 1 once sent. */
public class ForumNewConversationActivity extends ForumNewMessageActivity {
    public String conversationId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read after super.onCreate, once the layout whose fields it hides is set.
        conversationId = getIntent().getStringExtra("ARG_CONVERSATION_ID");
        if (conversationId != null) {
            setTitle(R.string.forum_reply);
            findViewById(R.id.forum_compose_to).setVisibility(View.GONE);
            findViewById(R.id.forum_compose_subject).setVisibility(View.GONE);
        }
    }

    @Override
    protected ServiceResult<?> post(String[] userNames, String subject, String body) {
        if (conversationId != null) {
            // userNames and subject go unused here.
            return appContext.forumManager.replyConversation(moduleId, conversationId, body);
        }
        return appContext.forumManager.newConversation(moduleId, userNames, subject, body);
    }
}
