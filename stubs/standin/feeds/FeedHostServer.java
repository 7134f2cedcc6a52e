/*
 * Stand-in for the RSS/Atom/RDF feed hosting that the app syncs from (the publishers' web servers):
 * an HTTP server on 127.0.0.1 (ephemeral port) serving, from its own data (feeds.json in
 * stubs/resources/standin/feeds), /feeds/<name>.xml as RSS 2.0, Atom 1.0 or RDF 1.0 documents,
 * /media/<file> enclosure sounds and pictures, and /articles/<guid>.html item pages. Documents carry
 * an ETag; If-None-Match with the same tag gives 304; anything else gives 404. addItem lets a run
 * add items between syncs.
 */
package standin.feeds;

import standin.StandInServer;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class FeedHostServer extends StandInServer {
    /** One article of a feed; pubDate is ISO-8601, duration in seconds (enclosure items). */
    public static class Item {
        public String guid, title, description, image, enclosure, pubDate;
        public int duration;
    }

    static class Channel {
        String format, title, description, image;
        List<Item> items;
    }

    static class Data {
        Map<String, String> colors;
        Map<String, Channel> feeds;
    }

    private final Data data;

    public FeedHostServer() {
        data = new Gson().fromJson(new InputStreamReader(
                FeedHostServer.class.getResourceAsStream("/standin/feeds/feeds.json"), StandardCharsets.UTF_8), Data.class);
    }

    /** Adds an item at the top of the feed named (news, tech, science, podcast). */
    public synchronized void addItem(String feed, Item item) {
        if (item.pubDate == null) {
            item.pubDate = Instant.now().toString();
        }
        data.feeds.get(feed).items.add(0, item);
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        String type = null;
        synchronized (this) {
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (path.startsWith("/feeds/") && name.endsWith(".xml") && data.feeds.containsKey(name.substring(0, name.length() - 4))) {
                Channel channel = data.feeds.get(name.substring(0, name.length() - 4));
                body = document(channel).getBytes(StandardCharsets.UTF_8);
                type = "application/" + channel.format + "+xml; charset=utf-8";
            } else if (path.startsWith("/media/") && data.colors.containsKey(name)) {
                body = png(Integer.parseInt(data.colors.get(name).substring(1), 16));
                type = "image/png";
            } else if (path.startsWith("/media/") && find(name, true) != null) {
                body = wav(find(name, true).duration);
                type = "audio/wav";
            } else if (path.startsWith("/articles/") && name.endsWith(".html") && find(name.substring(0, name.length() - 5), false) != null) {
                Item item = find(name.substring(0, name.length() - 5), false);
                body = ("<html><body><h1>" + esc(item.title) + "</h1>" + html(item) + "</body></html>").getBytes(StandardCharsets.UTF_8);
                type = "text/html; charset=utf-8";
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String etag = "\"" + Integer.toHexString(Arrays.hashCode(body)) + "\"";
        exchange.getResponseHeaders().set("ETag", etag);
        // Only a header exactly equal to the one current tag gives 304 here; a list of tags or *,
        // which HTTP servers match against the current tag, gets the full body instead.
        if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            exchange.sendResponseHeaders(304, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Item find(String key, boolean byEnclosure) {
        for (Channel channel : data.feeds.values()) {
            for (Item item : channel.items) {
                if (key.equals(byEnclosure ? item.enclosure : item.guid)) {
                    return item;
                }
            }
        }
        return null;
    }

    private String document(Channel channel) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        if (channel.format.equals("atom")) {
            // The feed element carries no id, updated or author here, unlike an Atom feed as RFC
            // 4287 defines it, which must have an id and an updated, and an author unless every
            // entry has one.
            xml.append("<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>").append(esc(channel.title))
                    .append("</title><subtitle>").append(esc(channel.description))
                    .append("</subtitle><link rel=\"alternate\" href=\"").append(base).append("/\"/><icon>")
                    .append(base).append("/media/").append(channel.image).append("</icon>");
            for (Item item : channel.items) {
                xml.append("<entry><id>").append(esc(item.guid)).append("</id><title>").append(esc(item.title))
                        .append("</title><link rel=\"alternate\" href=\"").append(link(item)).append("\"/><updated>")
                        .append(item.pubDate).append("</updated><summary type=\"html\">").append(esc(html(item)))
                        .append("</summary></entry>");
            }
            return xml.append("</feed>").toString();
        }
        if (channel.format.equals("rdf")) {
            xml.append("<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns=\"http://purl.org/rss/1.0/\"")
                    .append(" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><channel rdf:about=\"").append(base)
                    .append("/\"><title>").append(esc(channel.title)).append("</title><link>").append(base)
                    .append("/</link><description>").append(esc(channel.description)).append("</description><items><rdf:Seq>");
            for (Item item : channel.items) {
                xml.append("<rdf:li rdf:resource=\"").append(link(item)).append("\"/>");
            }
            xml.append("</rdf:Seq></items></channel>");
            for (Item item : channel.items) {
                xml.append("<item rdf:about=\"").append(link(item)).append("\"><title>").append(esc(item.title))
                        .append("</title><link>").append(link(item)).append("</link><description>").append(esc(html(item)))
                        .append("</description><dc:date>").append(item.pubDate).append("</dc:date></item>");
            }
            return xml.append("</rdf:RDF>").toString();
        }
        // The image element holds only a url here, unlike RSS 2.0, where an image also has its
        // required title and link.
        xml.append("<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>")
                .append(esc(channel.title)).append("</title><link>").append(base).append("/</link><description>")
                .append(esc(channel.description)).append("</description><image><url>").append(base).append("/media/")
                .append(channel.image).append("</url></image>");
        for (Item item : channel.items) {
            xml.append("<item><title>").append(esc(item.title)).append("</title><link>").append(link(item))
                    .append("</link><guid isPermaLink=\"false\">").append(esc(item.guid)).append("</guid><description>")
                    .append(esc(html(item))).append("</description><pubDate>")
                    .append(DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.parse(item.pubDate).atZone(ZoneOffset.UTC)))
                    .append("</pubDate>");
            if (item.enclosure != null) {
                xml.append("<enclosure url=\"").append(base).append("/media/").append(item.enclosure).append("\" type=\"audio/wav\" length=\"")
                        .append(44 + item.duration * 8000).append("\"/><itunes:duration>").append(item.duration / 60)
                        .append(String.format(":%02d", item.duration % 60)).append("</itunes:duration>");
            }
            xml.append("</item>");
        }
        return xml.append("</channel></rss>").toString();
    }

    private String link(Item item) {
        return base + "/articles/" + item.guid + ".html";
    }

    private String html(Item item) {
        return "<p>" + esc(item.description) + "</p>"
                + (item.image == null ? "" : "<p><img src=\"" + base + "/media/" + item.image + "\"/></p>");
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A tone of the given length: 8 kHz, 8-bit mono PCM. */
    private static byte[] wav(int seconds) {
        int samples = seconds * 8000;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        for (int i = 0; i < samples; i++) {
            wav.put((byte) (128 + 40 * Math.sin(2 * Math.PI * 440 * i / 8000)));
        }
        return wav.array();
    }
}
