/*
 * Carries one local media folder or file between screens through a Parcel. The parcel constructor
 * and writeToParcel read and write the same eight fields in the same order and with the same
 * types. A new field has to be added to both, at the same position.
 */
package com.appyet.entity.mediastore;

import android.os.Parcel;
import android.os.Parcelable;

/** A MediaStore bucket (folder) or one of its files, as the local media screens list them. */
public class MediaStoreItem implements Parcelable {
    public String bucketId;
    public String name;
    public String path;
    /** 0 header row, 1 item. */
    public int itemType;
    /** The module type: Local.Video, Local.Audio or Local.Image. */
    public String mediaType;
    public int count;
    /** Milliseconds. */
    public int duration;
    public String thumbnailUrl;

    public MediaStoreItem() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; any mismatch would shift
     * every field after it.
     */
    protected MediaStoreItem(Parcel in) {
        bucketId = in.readString();
        name = in.readString();
        path = in.readString();
        itemType = in.readInt();
        mediaType = in.readString();
        count = in.readInt();
        duration = in.readInt();
        thumbnailUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(bucketId);
        dest.writeString(name);
        dest.writeString(path);
        dest.writeInt(itemType);
        dest.writeString(mediaType);
        dest.writeInt(count);
        dest.writeInt(duration);
        dest.writeString(thumbnailUrl);
    }

    @Override
    public int describeContents() {
        // No field is a file descriptor, so there are no content flags to report.
        return 0;
    }

    /**
     * Android uses this Creator to rebuild single items and arrays from a Parcel.
     */
    public static final Creator<MediaStoreItem> CREATOR = new Creator<MediaStoreItem>() {
        @Override
        public MediaStoreItem createFromParcel(Parcel in) {
            return new MediaStoreItem(in);
        }

        @Override
        public MediaStoreItem[] newArray(int size) {
            return new MediaStoreItem[size];
        }
    };
}
