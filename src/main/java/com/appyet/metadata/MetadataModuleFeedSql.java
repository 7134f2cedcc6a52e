package com.appyet.metadata;

/** The query of a FeedQuery module: a WHERE condition over FeedItem. */
public class MetadataModuleFeedSql {
    public long ModuleId;
    public String Query;
}
