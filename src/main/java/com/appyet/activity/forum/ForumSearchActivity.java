/*
 * Shows the forum posts that match a search query, with the query as the screen title. The title
 * comes from the activity's intent extra. The results fragment reads the module id and the query
 * from its own arguments and passes both to the forum manager's search.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.List;

import app.core.data.forum.ForumItem;
import app.forum.account.ForumListFragment;
import app.service.ServiceCalls.ServiceResult;

/** The posts that hold the words searched for. */
public class ForumSearchActivity extends ForumActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("ARG_SEARCH_QUERY"));
    }

    @Override
    public Fragment createFragment() {
        return new ResultsFragment();
    }

    public static class ResultsFragment extends ForumListFragment {
        @Override
        public ServiceResult<List<ForumItem>> load() {
            return appContext.forumManager.search(getArguments().getLong("ARG_MODULE_ID"), getArguments().getString("ARG_SEARCH_QUERY"));
        }
    }
}
