// Stand-in for com.google.android.exoplayer2.offline.Download of ExoPlayer 2 (not served): one
// download's request, state and progress at a moment.
package com.google.android.exoplayer2.offline;

public final class Download {
    public static final int STATE_QUEUED = 0;
    public static final int STATE_STOPPED = 1;
    public static final int STATE_DOWNLOADING = 2;
    public static final int STATE_COMPLETED = 3;
    public static final int STATE_FAILED = 4;

    public final DownloadRequest request;
    public final int state;
    private final float percentDownloaded;

    public Download(DownloadRequest request, int state, float percentDownloaded) {
        this.request = request;
        this.state = state;
        this.percentDownloaded = percentDownloaded;
    }

    /** Percentage of the content fetched; -1 (C.PERCENTAGE_UNSET) while its length is unknown. */
    public float getPercentDownloaded() {
        return percentDownloaded;
    }
}
