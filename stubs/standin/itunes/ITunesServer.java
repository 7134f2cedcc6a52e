/*
 * Stand-in for the iTunes Search API (GET /search?media=podcast&term=): searches its own catalogue
 * of podcasts (stubs/resources/standin/itunes/podcasts.json) for the words of the term in a
 * podcast's name, artist and genre, and answers {"resultCount":n,"results":[{collectionName,
 * artistName, feedUrl, artworkUrl30, artworkUrl60, artworkUrl100, artworkUrl600}]}; other media
 * find nothing. Feeds and artwork are those of the feed host stand-in (standin.feeds.FeedHostServer)
 * whose base URL it is given.
 */
package standin.itunes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.search.CatalogueServer;

public class ITunesServer extends CatalogueServer<ITunesServer.Entry> {
    static class Entry {
        String collectionName, artistName, genre, feed, artwork;
    }

    static class Result {
        String collectionName, artistName, feedUrl, artworkUrl30, artworkUrl60, artworkUrl100, artworkUrl600;
    }

    public ITunesServer(String feedHostUrl) {
        super("/standin/itunes/podcasts.json", Entry.class, "/search", feedHostUrl);
    }

    @Override
    protected String text(Entry entry) {
        return entry.collectionName + " " + entry.artistName + " " + entry.genre;
    }

    @Override
    protected Object answer(Map<String, String> params) {
        List<Result> results = new ArrayList<>();
        if ("podcast".equals(params.get("media"))) {
            for (Entry entry : find(params.get("term"), 50)) {
                Result result = new Result();
                result.collectionName = entry.collectionName;
                result.artistName = entry.artistName;
                result.feedUrl = feedHost + entry.feed;
                // One picture on the feed host stands for every artwork size.
                result.artworkUrl30 = result.artworkUrl60 = result.artworkUrl100 = result.artworkUrl600 = feedHost + entry.artwork;
                results.add(result);
            }
        }
        Map<String, Object> answer = new HashMap<>();
        answer.put("resultCount", results.size());
        answer.put("results", results);
        return answer;
    }
}
