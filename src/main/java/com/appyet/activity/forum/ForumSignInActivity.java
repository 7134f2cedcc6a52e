package com.appyet.activity.forum;

import app.core.data.forum.ForumState;
import app.service.ServiceCalls.ServiceResult;
import ke.news.kenya.R;

/** Signs in to a forum module with user name and password and keeps them; RESULT_OK once signed in. */
public class ForumSignInActivity extends ForumFormActivity {

    @Override
    protected int[] form() {
        return new int[]{R.layout.forum_sign_in, R.id.forum_sign_in_button, RESULT_OK};
    }

    /** The step before signing in: none here (null); sign-up registers the account. */
    protected ServiceResult<?> register(String userName, String password, String email) {
        return null;
    }

    @Override
    protected Sending prepare() {
        final String userName = text(R.id.forum_user_name);
        final String password = text(R.id.forum_password);
        final String email = text(R.id.forum_email);
        return new Sending() {
            @Override
            public ServiceResult<?> send() {
                ServiceResult<?> result = register(userName, password, email);
                if (result != null && !result.success) {
                    return result;
                }
                ForumState state = appContext.forumManager.getForumState(moduleId);
                result = appContext.forumManager.signIn(userName, password);
                if (result.success) {
                    appContext.forumManager.loadUser(moduleId);
                    appContext.settings.setForumUserName(state, userName);
                    appContext.settings.setForumPassword(state, password);
                }
                return result;
            }
        };
    }
}
