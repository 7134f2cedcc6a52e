package com.appyet.activity.forum;

import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.service.ServiceCalls.ServiceResult;
import ke.news.kenya.R;

/**
 * Writes a private message to the users named (comma-separated); result 1 once sent. The body ends
 * with the forum's signature (Forum settings) when one is set.
 */
public class ForumNewMessageActivity extends ForumFormActivity {

    @Override
    protected int[] form() {
        return new int[]{R.layout.forum_compose, R.id.forum_compose_send, 1};
    }

    protected ServiceResult<?> post(String[] userNames, String subject, String body) {
        return appContext.forumManager.createMessage(moduleId, userNames, subject, body);
    }

    @Override
    protected Sending prepare() {
        final String[] userNames = text(R.id.forum_compose_to).split(",");
        final String subject = text(R.id.forum_compose_subject);
        String signature = PreferenceManager.getDefaultSharedPreferences(this).getString("FORUM_SETTINGS_SIGNATURE_" + moduleId, null);
        final String body = text(R.id.forum_compose_body) + (TextUtils.isEmpty(signature) ? "" : "\n\n" + signature);
        return new Sending() {
            @Override
            public ServiceResult<?> send() {
                return post(userNames, subject, body);
            }
        };
    }
}
