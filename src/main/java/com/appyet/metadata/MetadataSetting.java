package com.appyet.metadata;

/** App-wide switches of the metadata. */
public class MetadataSetting {
    public boolean IsAllowHideRead;
    public boolean IsAllowDelete;
    public boolean IsAllowSwitchLayout;
    public boolean IsAllowPodcastDownload;
    public boolean IsAllowExploreFeed;
    public boolean IsAllowExploreCreateGroup;
    public boolean IsAutoPlayGif;
    public boolean IsShowPlusOnHomeTabbar;
    public String ExploreFeedModuleGuid;
    public String ExploreForumModuleGuid;
    /** "B" Feedly and iTunes, "F" Feedly, "P" iTunes, "D" none. */
    public String ExploreFeedSearchType;
    /** Search words that are refused, ";"-separated. */
    public String SearchKeywordFilter;
    /** "T" = tabs. */
    public String NavigationMode;
    /** 1 = search icon in the menu, 2 = search field in the app bar. */
    public int SearchMode;
}
