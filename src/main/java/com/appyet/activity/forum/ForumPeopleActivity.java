package com.appyet.activity.forum;

import androidx.fragment.app.Fragment;

import java.util.List;

import app.core.data.forum.ForumItem;
import app.forum.account.ForumListFragment;
import app.service.ServiceCalls.ServiceResult;

/** The users online. */
public class ForumPeopleActivity extends ForumActivity {

    @Override
    public Fragment createFragment() {
        return new PeopleFragment();
    }

    public static class PeopleFragment extends ForumListFragment {
        @Override
        public ServiceResult<List<ForumItem>> load() {
            return appContext.forumManager.getOnlineUsers(getArguments().getLong("ARG_MODULE_ID"));
        }
    }
}
