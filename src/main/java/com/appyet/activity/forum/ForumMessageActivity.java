package com.appyet.activity.forum;

import androidx.fragment.app.Fragment;

/** Filled by issue 14. */
public class ForumMessageActivity extends ForumActivity {

    @Override
    public Fragment createFragment() {
        return new Fragment();
    }
}
