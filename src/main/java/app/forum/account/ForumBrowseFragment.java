/*
 * Walks a forum three levels deep in one list: boards, then a board's topics, then a topic's
 * posts. Which level shows is held by forumId and topicId. load fetches from the deepest id that
 * is set, a tap descends by filling the next id, and back clears the deepest one, each followed by
 * reload. While resumed it registers itself with MainActivity as the active fragment and clears
 * that on pause.
 */
package app.forum.account;

import android.os.Bundle;

import com.appyet.activity.MainActivity;

import java.util.List;

import app.core.data.forum.ForumItem;
import app.player.dialog.BackHandler;
import app.service.ServiceCalls.ServiceResult;

/** The forum's boards; a tapped board shows its topics, a tapped topic its posts; back goes up a level. */
public class ForumBrowseFragment extends ForumListFragment implements BackHandler {
    public long moduleId;
    /** The board and the topic open; null at the level above. */
    public String forumId;
    public String topicId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same id that ForumTabListener stores under ModuleId.
        moduleId = getArguments().getLong("ModuleId");
    }

    @Override
    public ServiceResult<List<ForumItem>> load() {
        if (topicId != null) {
            return appContext.forumManager.getPosts(moduleId, topicId);
        }
        if (forumId != null) {
            return appContext.forumManager.getTopics(moduleId, forumId);
        }
        return appContext.forumManager.getForums(moduleId);
    }

    @Override
    public void onItemSelected(ForumItem item) {
        if (forumId == null) {
            forumId = item.id;
        } else if (topicId == null) {
            topicId = item.id;
        } else {
            // At the posts level a tap changes nothing and skips the reload.
            return;
        }
        reload();
    }

    @Override
    public boolean onBackPressed() {
        if (!isAdded() || forumId == null) {
            // Returning false at the board level leaves back to the caller's own handling.
            return false;
        }
        if (topicId != null) {
            topicId = null;
        } else {
            forumId = null;
        }
        reload();
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setActiveFragment(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((MainActivity) getActivity()).setActiveFragment(null);
    }
}
