package com.appyet.metadata;

/** A feed of a metadata module; Link may be relative to the feed host (settings.getFeedHostUrl). */
public class MetadataModuleFeed {
    public String Guid;
    public long ModuleId;
    public String Link;
    public String Title;
    public String FavIcon;
    public boolean IsShowPublisher;
    public boolean IsShowPubDate;
    public boolean IsAllowDelete;
}
