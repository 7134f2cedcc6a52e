package com.appyet.activity.forum;

import androidx.fragment.app.Fragment;

import app.forum.account.ForumProfileTabsFragment;

/** A user's profile, started topics and replies. */
public class ForumProfileActivity extends ForumActivity {

    @Override
    public Fragment createFragment() {
        return new ForumProfileTabsFragment();
    }
}
