// Stand-in for com.google.android.exoplayer2.offline.DownloadRequest of ExoPlayer 2 (not served):
// what to fetch (uri) under which id, with the caller's data.
package com.google.android.exoplayer2.offline;

import android.net.Uri;

public final class DownloadRequest {
    public final String id;
    public final Uri uri;
    public final byte[] data;

    private DownloadRequest(String id, Uri uri, byte[] data) {
        this.id = id;
        this.uri = uri;
        this.data = data;
    }

    public static class Builder {
        private final String id;
        private final Uri uri;
        private byte[] data = new byte[0];

        public Builder(String id, Uri uri) {
            this.id = id;
            this.uri = uri;
        }

        public Builder setData(byte[] data) {
            this.data = data;
            return this;
        }

        public DownloadRequest build() {
            return new DownloadRequest(id, uri, data);
        }
    }
}
