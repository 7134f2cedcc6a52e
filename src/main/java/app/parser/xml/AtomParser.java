/*
 * Reads Atom elements into the feed or the current entry as FeedParser's loop hands over each
 * start tag. Tags outside the Atom namespace are skipped, and link elements are sorted by their
 * rel attribute into page links and enclosures.
 */
package app.parser.xml;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

/** Atom 1.0: feed title, alternate link, icon; entries with summary/content and enclosure links. */
public class AtomParser extends FeedParser {
    public static final String ATOM = "http://www.w3.org/2005/Atom";

    public AtomParser(ApplicationContext appContext) {
        super(appContext, ATOM, "feed", "entry");
    }

    @Override
    public void readTag(XmlPullParser parser, String name, String ns, Feed feed, FeedItem item) throws Exception {
        if (!ns.equals(ATOM)) {
            return;
        }
        String rel = name.equals("link") ? parser.getAttributeValue(null, "rel") : null;
        // A link with no rel counts as alternate.
        boolean alternate = name.equals("link") && (rel == null || rel.equals("alternate"));
        if (item == null) {
            // Depth 2 is a direct child of feed, so titles nested deeper are not taken as the feed
            // title.
            if (name.equals("title") && parser.getDepth() == 2) {
                feed.setTitle(parser.nextText().trim());
            } else if (alternate) {
                feed.setWebLink(parser.getAttributeValue(null, "href"));
            } else if (name.equals("icon") || name.equals("logo") && feed.getFavIcon() == null) {
                feed.setFavIcon(parser.nextText().trim());
            }
        } else if (name.equals("title")) {
            item.setTitle(parser.nextText().trim());
        } else if (name.equals("id")) {
            item.setGuid(parser.nextText().trim());
        } else if (alternate) {
            item.setLink(parser.getAttributeValue(null, "href"));
        } else if (name.equals("link") && rel.equals("enclosure")) {
            item.setEnclosureLink(parser.getAttributeValue(null, "href"));
            item.setEnclosureType(parser.getAttributeValue(null, "type"));
        } else if (name.equals("summary") && item.getSnippet() == null || name.equals("content")) {
            item.setSnippet(parser.nextText());
        } else if (name.equals("published") || name.equals("updated") && item.getPubDate() == null) {
            item.setPubDate(parseDate(parser.nextText()));
        }
    }
}
