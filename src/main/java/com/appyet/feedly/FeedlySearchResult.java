/*
 * Carries the fields of one feed from a search response, which are read only through getters, and
 * defines an ordering that callers can use to sort a list of results.
 */
package com.appyet.feedly;

/** One feed found by Feedly; results sort by subscribers, most first. */
public class FeedlySearchResult implements Comparable<FeedlySearchResult> {
    private String feedId;
    private String title;
    private String website;
    private Long subscribers;
    private String visualUrl;
    private String iconUrl;
    private String coverUrl;

    public String getFeedId() {
        return feedId;
    }

    public String getTitle() {
        return title;
    }

    public String getWebsite() {
        return website;
    }

    public Long getSubscribers() {
        return subscribers;
    }

    public String getVisualUrl() {
        return visualUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    @Override
    public int compareTo(FeedlySearchResult other) {
        // A missing subscriber count is treated as zero. Long.compare takes the arguments in
        // swapped order, so the order is descending: 500 against 20 gives a negative result, which
        // puts 500 first.
        long mine = subscribers == null ? 0 : subscribers;
        long theirs = other.subscribers == null ? 0 : other.subscribers;
        return Long.compare(theirs, mine);
    }
}
