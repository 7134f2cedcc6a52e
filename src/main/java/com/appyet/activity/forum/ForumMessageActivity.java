/*
 * Builds on ForumActivity: super.onCreate sets the toolbar and, on a fresh start, the inbox, and
 * onCreate then inserts inbox and sent tabs under the toolbar. A tab writes its box into the
 * intent and replaces the shown box; a tapped message goes on the back stack as a MessageFragment
 * that loads it through forumManager.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import java.util.List;

import app.core.data.forum.ForumItem;
import app.forum.account.ForumListFragment;
import app.forum.account.MessageBoxFragment;
import app.service.ServiceCalls.ServiceResult;
import ke.news.kenya.R;

/** The inbox and the sent box of a forum module, a tab each under the toolbar; a tapped message shows whole. */
public class ForumMessageActivity extends ForumActivity implements MessageBoxFragment.OnMessageBoxListener, TabLayout.OnTabSelectedListener {
    /**
     * Indexed by tab position: 0 is the inbox tab, 1 the sent tab.
     */
    private static final String[] BOXES = {"INBOX", "SENT"};
    public TabLayout tabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View toolbar = findViewById(R.id.toolbar);
        ViewGroup bar = (ViewGroup) toolbar.getParent();
        tabs = new TabLayout(this);
        tabs.addTab(tabs.newTab().setText(R.string.forum_inbox));
        // Added with selection set when ARG_BOX_ID is SENT; the listener comes after, so this
        // selection replaces no fragment.
        tabs.addTab(tabs.newTab().setText(R.string.forum_sent), BOXES[1].equals(getIntent().getStringExtra("ARG_BOX_ID")));
        tabs.addOnTabSelectedListener(this);
        // Index after the toolbar puts the tabs right below it in the same parent.
        bar.addView(tabs, bar.indexOfChild(toolbar) + 1);
    }

    @Override
    public Fragment createFragment() {
        getIntent().putExtra("ARG_BOX_ID", "INBOX");
        return new MessageBoxFragment();
    }

    /** The box of the tab replaces the one shown (and a message open over it). */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        getIntent().putExtra("ARG_BOX_ID", BOXES[tab.getPosition()]);
        Fragment box = new MessageBoxFragment();
        box.setArguments(getIntent().getExtras());
        // Drops an open message first, so back after the swap leaves the screen instead of showing
        // the old box's message.
        getSupportFragmentManager().popBackStack();
        getSupportFragmentManager().beginTransaction().replace(R.id.forum_activity_frame, box).commit();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public void onMessageSelected(Long moduleId, String boxId, String messageId) {
        Fragment fragment = new MessageFragment();
        Bundle args = new Bundle();
        args.putLong("ARG_MODULE_ID", moduleId);
        args.putString("ARG_BOX_ID", boxId);
        args.putString("ARG_MESSAGE_ID", messageId);
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.forum_activity_frame, fragment).addToBackStack(null).commit();
    }

    /**
     * load uses the three ids onMessageSelected put in its arguments.
     */
    public static class MessageFragment extends ForumListFragment {
        @Override
        public ServiceResult<List<ForumItem>> load() {
            return appContext.forumManager.getMessage(getArguments().getLong("ARG_MODULE_ID"),
                    getArguments().getString("ARG_BOX_ID"), getArguments().getString("ARG_MESSAGE_ID"));
        }
    }
}
