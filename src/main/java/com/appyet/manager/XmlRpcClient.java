/*
 * Builds an XML-RPC request body from Java values, posts it, and parses the answer back into Java
 * values. call writes each parameter through writeValue, sends the body with the stored cookie,
 * keeps the name=value part of any Set-Cookie it gets back, and scans the reply for its first
 * value element. readValue and readTyped call each other recursively to walk nested structs and
 * arrays, and each leaves the parser on the closing tag of what it read. A fault element that
 * comes before that value turns the value into an IOException instead of a result.
 */
package com.appyet.manager;

import android.util.Base64;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * XML-RPC over HTTP: each call is one POST of a methodCall. Structs come back as HashMap, arrays as
 * Object[], base64 as byte[], dateTime.iso8601 as Date. The session cookie is sent with each call
 * and replaced by the one the server sets.
 */
public class XmlRpcClient {
    private final String url;
    /**
     * Public and changed by call, so a caller can read the session value after a call and pass it
     * to a new client.
     */
    public String cookie;

    public XmlRpcClient(String url, String cookie) {
        this.url = url;
        this.cookie = cookie;
    }

    /** The answer of the method; a fault is thrown as an IOException with the fault's text. */
    public Object call(String method, Object... params) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><methodCall><methodName>")
                .append(method).append("</methodName><params>");
        for (Object param : params) {
            xml.append("<param>");
            writeValue(xml, param);
            xml.append("</param>");
        }
        xml.append("</params></methodCall>");

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The timeouts are in milliseconds: 15 s to connect and 30 s to read.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        // Output must be enabled before getOutputStream can be used to send the request body.
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        // Closing the stream ends the body before the response code is requested.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(xml.toString().getBytes(StandardCharsets.UTF_8));
        }
        // A status other than 200 throws before the cookie is read, so the stored cookie stays
        // unchanged.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException(method + ": HTTP " + connection.getResponseCode());
        }
        String setCookie = connection.getHeaderField("Set-Cookie");
        if (setCookie != null) {
            // Only the part before the first ";" is kept, which drops attributes: "sid=abc;
            // Path=/" becomes "sid=abc".
            cookie = setCookie.split(";")[0];
        }
        try (InputStream in = connection.getInputStream()) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            boolean fault = false;
            // The first value start tag decides the result. In a normal reply it is the one inside
            // params/param; after a fault tag it is the fault struct.
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getName().equals("fault")) {
                    fault = true;
                } else if (event == XmlPullParser.START_TAG && parser.getName().equals("value")) {
                    Object value = readValue(parser);
                    if (fault) {
                        // A fault's value is a struct, so it is read as a map and its faultString
                        // becomes the message.
                        throw new IOException(String.valueOf(((HashMap<?, ?>) value).get("faultString")));
                    }
                    return value;
                }
            }
        } catch (XmlPullParserException e) {
            // Malformed XML is reported as an IOException that names the method.
            throw new IOException(method + ": " + e.getMessage(), e);
        } finally {
            // Runs after a return or a throw as well, so the connection is released on every path
            // out of the try.
            connection.disconnect();
        }
        // Reached only when the document ends without any value element.
        throw new IOException(method + ": no answer");
    }

    /**
     * Any type not tested below, null included, is sent as a string built by String.valueOf.
     */
    private static void writeValue(StringBuilder xml, Object value) {
        xml.append("<value>");
        if (value instanceof byte[]) {
            xml.append("<base64>").append(Base64.encodeToString((byte[]) value, Base64.NO_WRAP)).append("</base64>");
        } else if (value instanceof Integer) {
            xml.append("<int>").append(value).append("</int>");
        } else if (value instanceof Boolean) {
            // Booleans go out as 1 or 0.
            xml.append("<boolean>").append((Boolean) value ? 1 : 0).append("</boolean>");
        } else if (value instanceof Object[]) {
            xml.append("<array><data>");
            for (Object item : (Object[]) value) {
                writeValue(xml, item);
            }
            xml.append("</data></array>");
        } else {
            // The ampersand is replaced first, so the ampersands that the "&lt;" replacement adds
            // are not escaped a second time.
            xml.append("<string>").append(String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;")).append("</string>");
        }
        xml.append("</value>");
    }

    /** Reads from a value's start tag to its end tag; a value without a type is a string. */
    private static Object readValue(XmlPullParser parser) throws XmlPullParserException, IOException {
        StringBuilder text = new StringBuilder();
        Object typed = null;
        boolean hasType = false;
        // Nested elements consume their own end tags inside readTyped, so the first END_TAG seen
        // here is the value's own closing tag.
        for (int event = parser.next(); event != XmlPullParser.END_TAG; event = parser.next()) {
            if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.START_TAG) {
                hasType = true;
                typed = readTyped(parser);
            }
        }
        // A value with a typed child returns that typed object; otherwise its gathered text is
        // returned as a string.
        return hasType ? typed : text.toString();
    }

    private static Object readTyped(XmlPullParser parser) throws XmlPullParserException, IOException {
        String type = parser.getName();
        if (type.equals("struct")) {
            HashMap<String, Object> struct = new HashMap<>();
            // Each outer pass steps onto a member, and the inner loop reads its name and value
            // until the member closes. The outer loop stops at the struct's end tag.
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                String name = null;
                Object member = null;
                while (parser.nextTag() == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("name")) {
                        name = parser.nextText();
                    } else {
                        member = readValue(parser);
                    }
                }
                // A member without a name is stored under a null key, and a repeated name
                // overwrites the earlier one.
                struct.put(name, member);
            }
            return struct;
        }
        if (type.equals("array")) {
            List<Object> items = new ArrayList<>();
            // Steps onto the data element; the loop then reads each value until the data closes,
            // and the nextTag after it moves to the array's end tag.
            parser.nextTag();
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                items.add(readValue(parser));
            }
            parser.nextTag();
            return items.toArray();
        }
        // nextText leaves the parser on the type's end tag, as readValue expects.
        String text = parser.nextText().trim();
        switch (type) {
            case "int":
            case "i4":
                return Integer.valueOf(text);
            case "boolean":
                // Only "1" is true; any other text, "true" included, reads as false.
                return text.equals("1");
            case "double":
                return Double.valueOf(text);
            case "base64":
                return Base64.decode(text, Base64.DEFAULT);
            case "dateTime.iso8601":
                try {
                    // The regex removes the colon from a trailing offset so the Z pattern can read
                    // it: "+02:00" becomes "+0200". A time with no offset fails to parse and is
                    // rethrown as an IOException.
                    return new SimpleDateFormat("yyyyMMdd'T'HH:mm:ssZ", Locale.US).parse(text.replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2"));
                } catch (ParseException e) {
                    throw new IOException(e);
                }
            default:
                // Covers the string type and any type not named above, returned as trimmed text.
                return text;
        }
    }
}
