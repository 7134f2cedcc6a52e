/*
 * Reads RSS elements that have no namespace into the channel or the current item, telling the
 * channel's own fields apart from nested ones by depth.
 */
package app.parser.xml;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

/** RSS 2.0 (and 0.9x): channel title, link, image; items with enclosures. */
public class RssParser extends FeedParser {
    public RssParser(ApplicationContext appContext) {
        // "" matches a root rss element that has no namespace.
        super(appContext, "", "rss", "item");
    }

    @Override
    public void readTag(XmlPullParser parser, String name, String ns, Feed feed, FeedItem item) throws Exception {
        // Namespaced extensions such as dc or content are skipped here.
        if (!ns.isEmpty()) {
            return;
        }
        if (item == null) {
            // Depth 3 is rss/channel/title; an image's title sits at depth 4 and is not read.
            if (name.equals("title") && parser.getDepth() == 3) {
                feed.setTitle(parser.nextText().trim());
            } else if (name.equals("link") && parser.getDepth() == 3) {
                feed.setWebLink(parser.nextText().trim());
            } else if (name.equals("url") && parser.getDepth() == 4) {
                feed.setFavIcon(parser.nextText().trim());
            }
        } else if (name.equals("title")) {
            item.setTitle(parser.nextText().trim());
        } else if (name.equals("link")) {
            item.setLink(parser.nextText().trim());
        } else if (name.equals("guid")) {
            item.setGuid(parser.nextText().trim());
        } else if (name.equals("description")) {
            item.setSnippet(parser.nextText());
        } else if (name.equals("pubDate")) {
            item.setPubDate(parseDate(parser.nextText()));
        } else if (name.equals("enclosure")) {
            // Enclosure data is read from attributes, not text.
            item.setEnclosureLink(parser.getAttributeValue(null, "url"));
            item.setEnclosureType(parser.getAttributeValue(null, "type"));
        }
    }
}
