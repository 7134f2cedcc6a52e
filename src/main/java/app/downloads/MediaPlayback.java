package app.downloads;

/** Where the media that the player plays comes from. */
public class MediaPlayback {
    public enum MediaSource {
        /** A feed's enclosure, streamed or downloaded. */
        Feed,
        /** A file of the device's MediaStore. */
        Local
    }
}
