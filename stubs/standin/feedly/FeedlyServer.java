/*
 * Stand-in for the Feedly cloud feed search (GET /v3/search/feeds?query=&count=): searches its own
 * catalogue (stubs/resources/standin/feedly/feeds.json) for the words of the query in a feed's
 * title, description, website and feed URL, and answers {"results":[{feedId "feed/<url>", title,
 * website, subscribers, visualUrl, iconUrl, coverUrl}]}, at most count results. The feeds and
 * pictures are those of the feed host stand-in (standin.feeds.FeedHostServer) whose base URL it is given.
 */
package standin.feedly;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.search.CatalogueServer;

public class FeedlyServer extends CatalogueServer<FeedlyServer.Entry> {
    static class Entry {
        String title, description, feed, website, visual, icon, cover;
        long subscribers;
    }

    static class Result {
        String feedId, title, website, visualUrl, iconUrl, coverUrl;
        long subscribers;
    }

    public FeedlyServer(String feedHostUrl) {
        super("/standin/feedly/feeds.json", Entry.class, "/v3/search/feeds", feedHostUrl);
    }

    @Override
    protected String text(Entry entry) {
        return entry.title + " " + entry.description + " " + feedHost + entry.website + " " + feedHost + entry.feed;
    }

    @Override
    protected Object answer(Map<String, String> params) {
        String count = params.get("count");
        List<Result> results = new ArrayList<>();
        for (Entry entry : find(params.get("query"), count == null ? 20 : Integer.parseInt(count))) {
            Result result = new Result();
            result.feedId = "feed/" + feedHost + entry.feed;
            result.title = entry.title;
            result.website = feedHost + entry.website;
            result.subscribers = entry.subscribers;
            result.visualUrl = url(entry.visual);
            result.iconUrl = url(entry.icon);
            result.coverUrl = url(entry.cover);
            results.add(result);
        }
        Map<String, Object> answer = new HashMap<>();
        answer.put("results", results);
        return answer;
    }

    private String url(String path) {
        return path == null ? null : feedHost + path;
    }
}
