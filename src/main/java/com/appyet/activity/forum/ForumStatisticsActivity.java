/*
 * Hosts the forum statistics screen; createFragment returns a new statistics fragment on each
 * call.
 */
package com.appyet.activity.forum;

import androidx.fragment.app.Fragment;

import app.forum.account.ForumStatisticsFragment;

/** The board's totals. */
public class ForumStatisticsActivity extends ForumActivity {

    @Override
    public Fragment createFragment() {
        return new ForumStatisticsFragment();
    }
}
