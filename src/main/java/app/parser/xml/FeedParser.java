/*
 * Runs the fetch and the pull-parsing loop that every feed kind shares, and leaves the meaning of
 * elements to the subclass's readTag. The loop tracks the current item: an itemTag start opens
 * one, its end tag appends it to the feed's fresh list, and in between each start tag goes to
 * readTag with that item, or with null outside items. iTunes durations and Media RSS thumbnails
 * inside items are read here for every kind before readTag sees them. The response's ETag and
 * Last-Modified are saved on the feed only after a full parse, to be sent back on the next fetch.
 */
package app.parser.xml;

import android.util.Xml;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Fetches a feed's document with a conditional GET (the feed's ETag / Last-Modified; 304 gives
 * NoChange) and lets the parser of its kind read it into the feed and its items.
 */
public abstract class FeedParser {
    public static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";
    public static final String MEDIA = "http://search.yahoo.com/mrss/";
    public final ApplicationContext appContext;
    /** The namespace and name of this kind's root element, and the name of its item elements. */
    public final String namespace, root, itemTag;

    public FeedParser(ApplicationContext appContext, String namespace, String root, String itemTag) {
        this.appContext = appContext;
        this.namespace = namespace;
        this.root = root;
        this.itemTag = itemTag;
    }

    /** Reads one start tag into the feed (item null: outside the items) or into the item. */
    public abstract void readTag(XmlPullParser parser, String name, String ns, Feed feed, FeedItem item) throws Exception;

    public FeedResult parse(Feed feed) {
        HttpURLConnection connection = null;
        try {
            // Links of the metadata are relative to the feed host.
            String link = feed.getLink().startsWith("/") ? appContext.settings.getFeedHostUrl() + feed.getLink() : feed.getLink();
            connection = (HttpURLConnection) new URL(link).openConnection();
            // Allows 15 s to connect and 30 s for each read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Without stored validators, as on a first fetch, the server sends the whole document.
            if (feed.getETag() != null) {
                connection.setRequestProperty("If-None-Match", feed.getETag());
            }
            if (feed.getLastModified() != null) {
                connection.setRequestProperty("If-Modified-Since", feed.getLastModified());
            }
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                // The feed comes back as given, with its earlier items untouched.
                return new FeedResult(FeedResult.Status.NoChange, feed);
            }
            // Any other code, including other 2xx codes, counts as a failure.
            if (code != HttpURLConnection.HTTP_OK) {
                return new FeedResult(FeedResult.Status.Failed, null);
            }
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces on, getNamespace gives the URI that the subclasses compare against,
            // and "" for elements without one.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(connection.getInputStream(), null);
            parser.nextTag();
            // A document of another kind, such as RSS handed to AtomParser, fails here.
            if (!parser.getName().equals(root) || !parser.getNamespace().equals(namespace)) {
                return new FeedResult(FeedResult.Status.Failed, null);
            }
            feed.setFeedItems(new ArrayList<>());
            FeedItem item = null;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                String name = parser.getName();
                if (event == XmlPullParser.END_TAG && name.equals(itemTag)) {
                    feed.getFeedItems().add(item);
                    item = null;
                } else if (event == XmlPullParser.START_TAG) {
                    // The item's own start tag still falls through to readTag with the new item,
                    // which RdfParser uses to read rdf:about.
                    if (name.equals(itemTag)) {
                        item = new FeedItem();
                    }
                    if (item != null && name.equals("duration") && parser.getNamespace().equals(ITUNES)) {
                        item.setEnclosureDuration(parseDuration(parser.nextText()));
                    } else if (item != null && name.equals("thumbnail") && parser.getNamespace().equals(MEDIA)) {
                        item.setThumbnail(parser.getAttributeValue(null, "url"));
                    } else {
                        readTag(parser, name, parser.getNamespace(), feed, item);
                    }
                }
            }
            // A missing header stores null, so the next request omits it.
            feed.setETag(connection.getHeaderField("ETag"));
            feed.setLastModified(connection.getHeaderField("Last-Modified"));
            return new FeedResult(FeedResult.Status.Success, feed);
        } catch (Exception ex) {
            // The half-built list is dropped so no partial items reach the caller.
            feed.setFeedItems(null);
            return new FeedResult(FeedResult.Status.Failed, null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** RFC 822 dates (RSS) or ISO 8601 dates (Atom, RDF); null when neither. */
    public static Date parseDate(String text) {
        // Patterns are tried in order and the first that parses wins; Locale.US keeps English day
        // and month names parsing in any device language.
        for (String pattern : new String[]{"EEE, d MMM yyyy HH:mm:ss Z", "yyyy-MM-dd'T'HH:mm:ssX", "yyyy-MM-dd'T'HH:mm:ss.SSSX"}) {
            try {
                // A new formatter is made for each attempt, so none is shared between threads.
                return new SimpleDateFormat(pattern, Locale.US).parse(text.trim());
            } catch (ParseException ignored) {
            }
        }
        return null;
    }

    /** itunes:duration ("SS", "MM:SS" or "HH:MM:SS") in ms; null when it is none of these. */
    public static Integer parseDuration(String text) {
        int seconds = 0;
        try {
            // Each part shifts the total by 60: "1:02:03" gives ((1*60)+2)*60+3 = 3723 s, returned
            // as 3723000.
            for (String part : text.trim().split(":")) {
                seconds = seconds * 60 + Integer.parseInt(part);
            }
        } catch (NumberFormatException ex) {
            // Any non-numeric part, including empty text, lands here.
            return null;
        }
        return seconds * 1000;
    }
}
