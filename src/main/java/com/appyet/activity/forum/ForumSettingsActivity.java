/*
 * Hosts the forum module's preference screen; createFragment returns a new settings fragment on
 * each call.
 */
package com.appyet.activity.forum;

import androidx.fragment.app.Fragment;

import app.forum.account.ForumSettingsFragment;

/** The forum module's preferences. */
public class ForumSettingsActivity extends ForumActivity {

    @Override
    public Fragment createFragment() {
        return new ForumSettingsFragment();
    }
}
