/*
 * Holds one feed row as a plain bean, with one getter and setter per field and no checks or
 * conversions. Besides the source's identity and display flags, it carries an unread count and,
 * once set, the feed's list of items, so a feed can be passed around together with its articles.
 * ETag and LastModified hold the HTTP validator values as strings.
 */
package com.appyet.data;

import java.util.List;

/** A row of the Feed table: one RSS/Atom/RDF source of a module. */
public class Feed {
    /**
     * The format of a feed, held in FeedType; FeedType stays null until it is set.
     */
    public enum FeedTypeEnum {
        RSS, ATOM, RDF
    }

    /**
     * Boxed so that an unsaved feed can have no id: it is null until it is set.
     */
    private Long FeedId;
    /**
     * The id of the module this feed belongs to.
     */
    private Long ModuleId;
    private String Guid;
    private String Link;
    private String WebLink;
    private String Title;
    /**
     * ApplicationContext.getModuleImageUrls uses this as a tile image only when it starts with
     * "http", and tries it before ImageLink.
     */
    private String FavIcon;
    private String ImageLink;
    private FeedTypeEnum FeedType;
    /**
     * ETag and LastModified are HTTP cache validators, kept as the raw header strings.
     */
    private String ETag;
    private String LastModified;
    private boolean IsCreatedByUser;
    private boolean IsTextRTL;
    private boolean IsOpenLinkExtBrowser;
    private boolean IsShowPublisher;
    private boolean IsShowPubDate;
    private boolean IsModuleImageDefault;
    /**
     * Not computed from FeedItems: it holds whatever the caller last set.
     */
    private int UnreadCount;
    /**
     * Null until setFeedItems is called; the setter stores the given list reference as is.
     */
    private List<FeedItem> FeedItems;

    /**
     * Leaves every object field null, every boolean false and UnreadCount zero.
     */
    public Feed() {
    }

    public Long getFeedId() {
        return FeedId;
    }

    public void setFeedId(Long feedId) {
        FeedId = feedId;
    }

    public Long getModuleId() {
        return ModuleId;
    }

    public void setModuleId(Long moduleId) {
        ModuleId = moduleId;
    }

    public String getGuid() {
        return Guid;
    }

    public void setGuid(String guid) {
        Guid = guid;
    }

    public String getLink() {
        return Link;
    }

    public void setLink(String link) {
        Link = link;
    }

    public String getWebLink() {
        return WebLink;
    }

    public void setWebLink(String webLink) {
        WebLink = webLink;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public String getFavIcon() {
        return FavIcon;
    }

    public void setFavIcon(String favIcon) {
        FavIcon = favIcon;
    }

    public String getImageLink() {
        return ImageLink;
    }

    public void setImageLink(String imageLink) {
        ImageLink = imageLink;
    }

    public FeedTypeEnum getFeedType() {
        return FeedType;
    }

    public void setFeedType(FeedTypeEnum feedType) {
        FeedType = feedType;
    }

    public String getETag() {
        return ETag;
    }

    public void setETag(String eTag) {
        ETag = eTag;
    }

    public String getLastModified() {
        return LastModified;
    }

    public void setLastModified(String lastModified) {
        LastModified = lastModified;
    }

    public boolean getIsCreatedByUser() {
        return IsCreatedByUser;
    }

    public void setIsCreatedByUser(boolean isCreatedByUser) {
        IsCreatedByUser = isCreatedByUser;
    }

    public boolean getIsTextRTL() {
        return IsTextRTL;
    }

    public void setIsTextRTL(boolean isTextRTL) {
        IsTextRTL = isTextRTL;
    }

    public boolean getIsOpenLinkExtBrowser() {
        return IsOpenLinkExtBrowser;
    }

    public void setIsOpenLinkExtBrowser(boolean isOpenLinkExtBrowser) {
        IsOpenLinkExtBrowser = isOpenLinkExtBrowser;
    }

    public boolean getIsShowPublisher() {
        return IsShowPublisher;
    }

    public void setIsShowPublisher(boolean isShowPublisher) {
        IsShowPublisher = isShowPublisher;
    }

    public boolean getIsShowPubDate() {
        return IsShowPubDate;
    }

    public void setIsShowPubDate(boolean isShowPubDate) {
        IsShowPubDate = isShowPubDate;
    }

    public boolean getIsModuleImageDefault() {
        return IsModuleImageDefault;
    }

    public void setIsModuleImageDefault(boolean isModuleImageDefault) {
        IsModuleImageDefault = isModuleImageDefault;
    }

    public int getUnreadCount() {
        return UnreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        UnreadCount = unreadCount;
    }

    public List<FeedItem> getFeedItems() {
        return FeedItems;
    }

    public void setFeedItems(List<FeedItem> feedItems) {
        FeedItems = feedItems;
    }
}
