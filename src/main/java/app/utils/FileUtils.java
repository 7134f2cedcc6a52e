package app.utils;

import android.net.Uri;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Index of the image URIs already fetched in this run, keyed by the MD5 of the URI. */
public class FileUtils {
    private static final Map<String, String> cache = new ConcurrentHashMap<>();

    public static boolean isCached(Uri uri) {
        return cache.containsKey(getCacheKey(uri.toString()));
    }

    public static void putCacheEntry(String key, String value) {
        cache.put(key, value);
    }

    public static String getCacheKey(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
