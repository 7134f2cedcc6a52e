package com.appyet.metadata;

/** A module as the metadata describes it; imported into the Module table on first start. */
public class MetadataModule {
    public long Id;
    public String Guid;
    public String Type;
    public String Name;
    public String Icon;
    public String GroupName;
    public int SortOrder;
    public String Layout;
    public boolean IsTab;
    public boolean IsAdded;
    public boolean IsStickyOnTop;
    public boolean IsExplorable;
    public boolean IsHomeLauncherVisible;
    /** FeedGroup: {"moduleIds":[…]} of metadata Ids, remapped to stored ids at import. */
    public String JsonData;
    /** Forum: the forum's address (default of settings.getForumBaseUrl). */
    public String Url;
}
