/*
 * Holds the shared feed list and its id-keyed tables in public fields that other code fills, and
 * runs the stored SQL of a FeedQuery module through the data manager.
 */
package com.appyet.manager;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/** The feeds that the article screens share, and the articles of FeedQuery modules. */
public class FeedCache {
    public List<Feed> feeds = new ArrayList<>();
    public Hashtable<Long, Feed> feedsById = new Hashtable<>();
    public Hashtable<Long, MetadataModuleFeed> metadataFeedsById = new Hashtable<>();

    private final ApplicationContext context;

    public FeedCache(ApplicationContext context) {
        this.context = context;
    }

    /** The articles that the metadata query of a FeedQuery module selects. */
    public List<FeedItem> queryFeedItems(Module module, long limit, long offset) {
        // Checks every SQL entry against every metadata module; the first entry whose ModuleId
        // belongs to a module with the same guid supplies the query, and limit and offset pass
        // through unchanged.
        for (MetadataModuleFeedSql sql : context.metadata.MetadataModuleFeedSqls) {
            for (MetadataModule metadataModule : context.metadata.MetadataModules) {
                if (metadataModule.Id == sql.ModuleId && metadataModule.Guid.equals(module.getGuid())) {
                    return context.dataManager.queryFeedItems(sql.Query, limit, offset);
                }
            }
        }
        // When no query matches, the result is an empty list, never null.
        return new ArrayList<>();
    }
}
