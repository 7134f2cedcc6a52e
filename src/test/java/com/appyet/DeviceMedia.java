package com.appyet;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

/** Puts files into the host's MediaStore (Robolectric's media provider), as the device would list them. */
public class DeviceMedia {
    /** A file in the top folder dir (e.g. "Movies/"), which is also its bucket name. */
    public static void insert(Context context, Uri table, String dir, String file, String bucketId, int duration, long albumId) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file);
        values.put("bucket_id", bucketId);
        values.put("duration", duration);
        values.put("album_id", albumId);
        context.getContentResolver().insert(table, values);
    }

    /** Two folders of the module type's kind for the start command (the host's MediaStore lists every kind in each table). */
    public static void insertSamples(Context context, String type) {
        if (type.equals("Local.Video")) {
            insert(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/", "holiday.mp4", "1", 95000, 0);
            insert(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "DCIM/", "birthday.mp4", "2", 42000, 0);
        } else if (type.equals("Local.Audio")) {
            insert(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/", "morning.mp3", "3", 185000, 1);
            insert(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Podcasts/", "interview.mp3", "4", 1260000, 2);
        } else if (type.equals("Local.Image")) {
            insert(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Pictures/", "market.jpg", "5", 0, 0);
            insert(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/", "river.jpg", "6", 0, 0);
        }
    }
}
