/*
 * Reads RSS 1.0 elements into the feed or the current item, using the section field to tell the
 * channel's title and link apart from the image's url. section is updated at each depth-2 tag, the
 * top-level children of rdf:RDF, and keeps its value until the next one.
 */
package app.parser.xml;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

/** RDF Site Summary 1.0: channel title, link and image; items with description and dc:date. */
public class RdfParser extends FeedParser {
    public static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    public static final String RSS1 = "http://purl.org/rss/1.0/";
    public static final String DC = "http://purl.org/dc/elements/1.1/";
    /** The top-level element being read: channel, image, item… */
    public String section = "";

    public RdfParser(ApplicationContext appContext) {
        super(appContext, RDF, "RDF", "item");
    }

    @Override
    public void readTag(XmlPullParser parser, String name, String ns, Feed feed, FeedItem item) throws Exception {
        // Depth 2 is a child of rdf:RDF, such as channel, image or item.
        if (parser.getDepth() == 2) {
            section = name;
        }
        // Outside items, only the channel's title and link and the image's url are taken; the
        // image's own title and link are ignored.
        if (item == null) {
            if (ns.equals(RSS1) && name.equals("title") && section.equals("channel")) {
                feed.setTitle(parser.nextText().trim());
            } else if (ns.equals(RSS1) && name.equals("link") && section.equals("channel")) {
                feed.setWebLink(parser.nextText().trim());
            } else if (ns.equals(RSS1) && name.equals("url") && section.equals("image")) {
                feed.setFavIcon(parser.nextText().trim());
            }
        } else if (ns.equals(RSS1) && name.equals("item")) {
            // Reached because FeedParser hands over the item's own start tag after creating the
            // item.
            item.setGuid(parser.getAttributeValue(RDF, "about"));
        } else if (ns.equals(RSS1) && name.equals("title")) {
            item.setTitle(parser.nextText().trim());
        } else if (ns.equals(RSS1) && name.equals("link")) {
            item.setLink(parser.nextText().trim());
        } else if (ns.equals(RSS1) && name.equals("description")) {
            item.setSnippet(parser.nextText());
        } else if (ns.equals(DC) && name.equals("date")) {
            item.setPubDate(parseDate(parser.nextText()));
        }
    }
}
