/*
 * Holds one article row, plus public display state for list rows. The stored fields have getters
 * and setters. DownloadState, PercentDownloaded, isPlaying and playState are plain public fields
 * that compare and applyChange do not touch. compare and applyChange work on the same five fields,
 * so a caller can check whether a reloaded copy differs and then copy just those fields in,
 * keeping the same object. equals and hashCode rest only on FeedItemId.
 */
package com.appyet.data;

import com.appyet.context.ApplicationContext;

import java.util.Date;
import java.util.Objects;

/** A row of the FeedItem table: one article (or podcast episode) of a feed. */
public class FeedItem {
    public enum ArticleStatusEnum {
        None, DownloadPending, DownloadCompleted
    }

    public enum FlagEnum {
        None
    }

    /** -2 not looked up yet, -1 no download, else the Download.STATE_* of its enclosure. */
    public int DownloadState = -2;
    /**
     * Download progress of the enclosure; compare, equals and hashCode do not read it.
     */
    public float PercentDownloaded;
    /**
     * isPlaying and playState are row display state; applyChange leaves them as they are.
     */
    public boolean isPlaying;
    public int playState;

    /**
     * Null for an unsaved item. In that case equals treats the item as equal only to itself.
     */
    private Long FeedItemId;
    /**
     * Holds the whole Feed object, not just its id.
     */
    private Feed Feed;
    private String Guid;
    private String Title;
    private String Link;
    private String Snippet;
    private Date PubDate;
    private boolean IsRead;
    private boolean IsStar;
    private boolean IsDeleted;
    private String EnclosureLink;
    private String EnclosureType;
    /**
     * EnclosureDuration and EnclosureCurrentPosition are boxed, so they can be null; compare uses
     * Objects.equals, so two nulls match.
     */
    private Integer EnclosureDuration;
    private Integer EnclosureCurrentPosition;
    private String Thumbnail;
    private String Thumbnail1;
    private String Thumbnail2;
    private String ThumbnailMD5;
    /**
     * Defaults to None so a new item starts with a non-null status.
     */
    private ArticleStatusEnum ArticleStatus = ArticleStatusEnum.None;
    private FlagEnum Flag = FlagEnum.None;

    public Long getFeedItemId() {
        return FeedItemId;
    }

    /**
     * Takes a primitive long that is boxed into the Long field, so this setter cannot reset the id
     * to null.
     */
    public void setFeedItemId(long feedItemId) {
        FeedItemId = feedItemId;
    }

    public Feed getFeed() {
        return Feed;
    }

    public void setFeed(Feed feed) {
        Feed = feed;
    }

    public String getGuid() {
        return Guid;
    }

    public void setGuid(String guid) {
        Guid = guid;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public String getLink() {
        return Link;
    }

    public void setLink(String link) {
        Link = link;
    }

    public String getSnippet() {
        return Snippet;
    }

    public void setSnippet(String snippet) {
        Snippet = snippet;
    }

    public Date getPubDate() {
        return PubDate;
    }

    public void setPubDate(Date pubDate) {
        PubDate = pubDate;
    }

    public boolean getIsRead() {
        return IsRead;
    }

    public void setIsRead(boolean isRead) {
        IsRead = isRead;
    }

    public boolean getIsStar() {
        return IsStar;
    }

    public void setIsStar(boolean isStar) {
        IsStar = isStar;
    }

    public boolean getIsDeleted() {
        return IsDeleted;
    }

    public void setIsDeleted(boolean isDeleted) {
        IsDeleted = isDeleted;
    }

    public String getEnclosureLink() {
        return EnclosureLink;
    }

    public void setEnclosureLink(String enclosureLink) {
        EnclosureLink = enclosureLink;
    }

    /** The media of a podcast item: its enclosure. */
    public String getMediaUrl() {
        return EnclosureLink;
    }

    public String getEnclosureType() {
        return EnclosureType;
    }

    public void setEnclosureType(String enclosureType) {
        EnclosureType = enclosureType;
    }

    public Integer getEnclosureDuration() {
        return EnclosureDuration;
    }

    public void setEnclosureDuration(Integer enclosureDuration) {
        EnclosureDuration = enclosureDuration;
    }

    public Integer getEnclosureCurrentPosition() {
        return EnclosureCurrentPosition;
    }

    public void setEnclosureCurrentPosition(Integer enclosureCurrentPosition) {
        EnclosureCurrentPosition = enclosureCurrentPosition;
    }

    public String getThumbnail() {
        return Thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        Thumbnail = thumbnail;
    }

    public String getThumbnail1() {
        return Thumbnail1;
    }

    public void setThumbnail1(String thumbnail1) {
        Thumbnail1 = thumbnail1;
    }

    public String getThumbnail2() {
        return Thumbnail2;
    }

    public void setThumbnail2(String thumbnail2) {
        Thumbnail2 = thumbnail2;
    }

    public String getThumbnailMD5() {
        return ThumbnailMD5;
    }

    public void setThumbnailMD5(String thumbnailMD5) {
        ThumbnailMD5 = thumbnailMD5;
    }

    public ArticleStatusEnum getArticleStatus() {
        return ArticleStatus;
    }

    public void setArticleStatus(ArticleStatusEnum articleStatus) {
        ArticleStatus = articleStatus;
    }

    public FlagEnum getFlag() {
        return Flag;
    }

    public void setFlag(FlagEnum flag) {
        Flag = flag;
    }

    /** True when the stored state that a row shows (read, star, deleted, position, download) is the same. */
    public boolean compare(FeedItem other, ApplicationContext context) {
        // Returns false for a null other. Example: two items that are both read and starred but
        // have positions 30 and null give false. A change in DownloadState or PercentDownloaded
        // alone still gives true.
        return other != null
                && IsRead == other.IsRead
                && IsStar == other.IsStar
                && IsDeleted == other.IsDeleted
                && Objects.equals(EnclosureCurrentPosition, other.EnclosureCurrentPosition)
                && ArticleStatus == other.ArticleStatus;
    }

    /** Copies the state that compare() looks at from a reloaded copy. */
    public void applyChange(FeedItem other) {
        // Throws NullPointerException on a null other, unlike compare. Fields outside compare's
        // five, such as the title or the display state, keep their current values.
        IsRead = other.IsRead;
        IsStar = other.IsStar;
        IsDeleted = other.IsDeleted;
        EnclosureCurrentPosition = other.EnclosureCurrentPosition;
        ArticleStatus = other.ArticleStatus;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FeedItem)) {
            return false;
        }
        FeedItem other = (FeedItem) o;
        // Two items are equal only when both ids are set and equal, so two distinct unsaved items
        // are never equal even though both hash to 0.
        return FeedItemId != null && FeedItemId.equals(other.FeedItemId);
    }

    @Override
    public int hashCode() {
        // Agrees with equals: items with the same id share a hash, and every item with a null id
        // hashes to 0.
        return FeedItemId != null ? FeedItemId.hashCode() : 0;
    }
}
