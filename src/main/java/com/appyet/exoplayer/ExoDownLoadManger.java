/*
 * Holds the single DownloadTracker, built around a DownloadManager whose files go to the app's
 * external Downloads directory. Each call to init builds a new instance and replaces the previous
 * one.
 */
package com.appyet.exoplayer;

import android.content.Context;
import android.os.Environment;

import com.google.android.exoplayer2.offline.DownloadManager;

/** The app's one podcast download manager; getSingle() is null until init (ApplicationContext.onCreate). */
public class ExoDownLoadManger {
    private static ExoDownLoadManger single;
    private final DownloadTracker downloadTracker;

    private ExoDownLoadManger(Context context) {
        downloadTracker = new DownloadTracker(
                new DownloadManager(context, context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)));
    }

    public static void init(Context context) {
        single = new ExoDownLoadManger(context);
    }

    public static ExoDownLoadManger getSingle() {
        return single;
    }

    public DownloadTracker getExoDownloadTracker() {
        return downloadTracker;
    }
}
