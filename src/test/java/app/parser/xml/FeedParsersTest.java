/*
 * Parses four feeds served by a local FeedHostServer. Each feed is first given to a parser of
 * another format, which must report Failed, and then to its own parser, which must succeed with
 * the expected title and a first item carrying a link, guid, date and snippet. The last feed, a
 * podcast parsed as RSS, also has its enclosure checked.
 */
package app.parser.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.feeds.FeedHostServer;

@RunWith(RobolectricTestRunner.class)
public class FeedParsersTest {
    @Test
    public void rssAtomAndRdfParseAndAnotherKindFails() throws Exception {
        ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
        FeedHostServer host = new FeedHostServer();
        host.start();
        app.settings.setFeedHostUrl(host.getBaseUrl());
        try {
            FeedParser[] parsers = {new RssParser(app), new AtomParser(app), new RdfParser(app), new RssParser(app)};
            String[] names = {"news", "tech", "science", "podcast"};
            String[] titles = {"Daily Headlines", "Tech Notes", "Science Weekly", "Morning Talk"};
            FeedItem first = null;
            for (int i = 0; i < parsers.length; i++) {
                Feed feed = new Feed();
                feed.setLink("/feeds/" + names[i] + ".xml");
                // (i + 1) % 3 picks a mismatched parser: news gets Atom, tech gets RDF, science
                // gets the RSS parser at index 0, and podcast gets Atom again because 4 % 3 is 1.
                assertEquals(FeedResult.Status.Failed, parsers[(i + 1) % 3].parse(feed).getStatus());
                FeedResult result = parsers[i].parse(feed);
                assertEquals(names[i], FeedResult.Status.Success, result.getStatus());
                assertEquals(titles[i], result.getFeed().getTitle());
                first = result.getFeed().getFeedItems().get(0);
                assertNotNull(names[i], first.getLink());
                assertNotNull(names[i], first.getGuid());
                assertNotNull(names[i], first.getPubDate());
                assertNotNull(names[i], first.getSnippet());
            }
            // After the loop, first holds the podcast's first item, whose enclosure link is
            // absolute on the feed host and whose duration is 20000.
            assertEquals(host.getBaseUrl() + "/media/episode-2.wav", first.getEnclosureLink());
            assertEquals(Integer.valueOf(20000), first.getEnclosureDuration());
        } finally {
            host.stop();
        }
    }
}
