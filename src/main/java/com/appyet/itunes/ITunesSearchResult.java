/*
 * Carries one podcast from a search response: its collection name, its feed URL and several
 * artwork URLs. The fields are filled by deserialization and read only through getters.
 */
package com.appyet.itunes;

/** One podcast found by the iTunes search. */
public class ITunesSearchResult {
    private String collectionName;
    private String feedUrl;
    private String artworkUrl30;
    private String artworkUrl60;
    private String artworkUrl100;
    private String artworkUrl600;

    public String getCollectionName() {
        return collectionName;
    }

    public String getFeedUrl() {
        return feedUrl;
    }

    public String getArtworkUrl30() {
        return artworkUrl30;
    }

    public String getArtworkUrl60() {
        return artworkUrl60;
    }

    public String getArtworkUrl100() {
        return artworkUrl100;
    }

    public String getArtworkUrl600() {
        return artworkUrl600;
    }
}
