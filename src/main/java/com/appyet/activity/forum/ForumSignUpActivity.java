package com.appyet.activity.forum;

import app.service.ServiceCalls.ServiceResult;
import ke.news.kenya.R;

/** Registers an account on a forum module, then signs in with it. */
public class ForumSignUpActivity extends ForumSignInActivity {

    @Override
    protected int[] form() {
        return new int[]{R.layout.forum_sign_up, R.id.forum_sign_up_button, RESULT_OK};
    }

    @Override
    protected ServiceResult<?> register(String userName, String password, String email) {
        return appContext.forumManager.register(moduleId, userName, password, email);
    }
}
