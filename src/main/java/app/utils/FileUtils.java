package app.utils;

import android.net.Uri;

import app.util.GuidUtil;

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
        return GuidUtil.create(value);
    }
}
