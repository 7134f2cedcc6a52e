/*
 * Lists the users online in a forum module and, on a tap, opens the profile screen for that user.
 * The module id comes from the fragment's ARG_MODULE_ID argument. It is used both to load the list
 * and to open the profile.
 */
package com.appyet.activity.forum;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import java.util.List;

import app.core.data.forum.ForumItem;
import app.forum.account.ForumListFragment;
import app.service.ServiceCalls.ServiceResult;

/** The users online; a tapped one opens their profile. */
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

        @Override
        public void onItemSelected(ForumItem item) {
            Intent intent = new Intent(appContext, ForumProfileActivity.class);
            intent.putExtra("ARG_MODULE_ID", getArguments().getLong("ARG_MODULE_ID"));
            // The row's title is passed on as the user name and its id as the user id.
            intent.putExtra("ARG_USER_NAME", item.title);
            intent.putExtra("ARG_USER_ID", item.id);
            startActivity(intent);
        }
    }
}
