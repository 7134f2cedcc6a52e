package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.List;

import app.core.data.forum.ForumItem;
import app.forum.account.ForumListFragment;
import app.forum.account.MessageBoxFragment;
import app.service.ServiceCalls.ServiceResult;
import ke.news.kenya.R;

/** The inbox of a forum module; a tapped message shows whole. */
public class ForumMessageActivity extends ForumActivity implements MessageBoxFragment.OnMessageBoxListener {

    @Override
    public Fragment createFragment() {
        getIntent().putExtra("ARG_BOX_ID", "INBOX");
        return new MessageBoxFragment();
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

    public static class MessageFragment extends ForumListFragment {
        @Override
        public ServiceResult<List<ForumItem>> load() {
            return appContext.forumManager.getMessage(getArguments().getLong("ARG_MODULE_ID"),
                    getArguments().getString("ARG_BOX_ID"), getArguments().getString("ARG_MESSAGE_ID"));
        }
    }
}
