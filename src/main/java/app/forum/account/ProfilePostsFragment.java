/*
 * Loads one user's forum activity into the list, reading the module, user name, user id and
 * display mode from the arguments on every load.
 */
package app.forum.account;

import java.util.List;

import app.core.data.forum.ForumItem;
import app.feed.config.ThumbnailSettings;
import app.service.ServiceCalls.ServiceResult;

/** The topics a user started (DisplayMode StartedBy) or the posts they replied with (RepliedBy). */
public class ProfilePostsFragment extends ForumListFragment {

    @Override
    public ServiceResult<List<ForumItem>> load() {
        long moduleId = getArguments().getLong("ARG_MODULE_ID");
        String userName = getArguments().getString("ARG_USER_NAME");
        String userId = getArguments().getString("ARG_USER_ID");
        return appContext.forumManager.getUserPosts(moduleId, userName, userId,
                getArguments().getSerializable("ARG_DISPLAY_MODE") == ThumbnailSettings.DisplayMode.StartedBy);
    }
}
