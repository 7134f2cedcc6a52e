/*
 * Loads one page of a conversation's posts into the shared forum list, using the module,
 * conversation, page and page size stored by the setters.
 */
package app.forum.account;

import java.util.List;

import app.core.data.forum.ForumItem;
import app.service.ServiceCalls.ServiceResult;

/** The posts of one page of a conversation. */
public class ConversationPageFragment extends ForumListFragment {
    /**
     * The setters must run before the view is created, because onViewCreated calls reload and load
     * reads these fields then.
     */
    public int pageSize;
    public int page;
    public Long moduleId;
    public String conversationId;

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setModuleId(Long moduleId) {
        this.moduleId = moduleId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    @Override
    public ServiceResult<List<ForumItem>> load() {
        return appContext.forumManager.getConversationPosts(moduleId, conversationId, page, pageSize);
    }
}
