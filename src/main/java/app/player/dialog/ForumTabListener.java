/*
 * Swaps the forum host's frame between a fresh ForumBrowseFragment and a ForumAccountFragment as
 * MainActivity's tabs are tapped, and reports which tab matches the frame's current content.
 */
package app.player.dialog;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.google.android.material.tabs.TabLayout;

import app.forum.account.ForumAccountFragment;
import app.forum.account.ForumBrowseFragment;
import app.forum.account.ForumBrowseHostFragment;
import ke.news.kenya.R;

/** The forum's tabs in MainActivity's tab strip: Browse (0) and Account (1) fill the host's frame. */
public class ForumTabListener implements TabLayout.OnTabSelectedListener {
    private final MainActivity activity;
    private final ForumBrowseHostFragment host;

    public ForumTabListener(MainActivity activity, ForumBrowseHostFragment host) {
        this.activity = activity;
        this.host = host;
    }

    /** The tab of the screen that the host's frame shows now. */
    public int getSelectedPosition() {
        // Any content other than ForumAccountFragment, including an empty frame, maps to Browse.
        return host.getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame) instanceof ForumAccountFragment ? 1 : 0;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        if (!host.isAdded()) {
            // Until the host is attached, the tap is ignored.
            return;
        }
        Fragment fragment = tab.getPosition() == 0 ? new ForumBrowseFragment() : new ForumAccountFragment();
        Bundle args = new Bundle();
        // The same id goes under both keys; ForumBrowseFragment reads ModuleId.
        args.putLong("ModuleId", host.moduleId);
        args.putLong("ARG_MODULE_ID", host.moduleId);
        fragment.setArguments(args);
        // replace drops whatever the frame held, so a Browse screen open deep in a topic is lost.
        host.getChildFragmentManager().beginTransaction()
                .replace(R.id.forum_browse_root_frame, fragment, fragment.getClass().getSimpleName())
                .commit();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    /** Tapping the shown tab again reloads its screen. */
    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        // A fresh fragment is built, so Browse starts again at the board level.
        onTabSelected(tab);
    }
}
