package app.parser.xml;

import com.appyet.data.Feed;

/** What a parser made of a feed: the feed with its items, or why there is none. */
public class FeedResult {
    public enum Status {
        Success, Failed, NoChange
    }

    private final Status status;
    private final Feed feed;

    public FeedResult(Status status, Feed feed) {
        this.status = status;
        this.feed = feed;
    }

    public Status getStatus() {
        return status;
    }

    public Feed getFeed() {
        return feed;
    }
}
