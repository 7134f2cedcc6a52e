// Stand-in for com.google.android.exoplayer2.offline.DownloadManager of ExoPlayer 2 (not served).
// Fetches each request's uri over HTTP, one at a time on a background thread, into a plain file of
// the folder given, named by the request's data (UTF-8), instead of into a media cache. The index
// of downloads is kept in SharedPreferences, so downloads survive restarts (unfinished ones are
// queued again). Its members are called on the main thread, where listeners hear of every change.
// A stopped download starts over from the beginning when it is resumed.
package com.google.android.exoplayer2.offline;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DownloadManager {

    public interface Listener {
        default void onDownloadChanged(DownloadManager downloadManager, Download download, Exception finalException) {
        }

        default void onDownloadRemoved(DownloadManager downloadManager, Download download) {
        }
    }

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "downloads");
        thread.setDaemon(true);
        return thread;
    });

    private final File directory;
    private final SharedPreferences index;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Download> downloads = new LinkedHashMap<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public DownloadManager(Context context, File directory) {
        this.directory = directory;
        index = context.getSharedPreferences("exoplayer_downloads", Context.MODE_PRIVATE);
        for (String line : index.getString("index", "").split("\n")) {
            String[] fields = line.split("\t");
            if (fields.length == 5) {
                DownloadRequest request = new DownloadRequest.Builder(fields[0], Uri.parse(fields[1]))
                        .setData(fields[2].getBytes(StandardCharsets.UTF_8)).build();
                int state = Integer.parseInt(fields[3]);
                if (state == Download.STATE_QUEUED || state == Download.STATE_DOWNLOADING) {
                    addDownload(request);
                } else {
                    downloads.put(request.id, new Download(request, state, Float.parseFloat(fields[4])));
                }
            }
        }
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /** Every download of the index, finished ones included. */
    public synchronized List<Download> getCurrentDownloads() {
        return new ArrayList<>(downloads.values());
    }

    public synchronized void addDownload(DownloadRequest request) {
        update(new Download(request, Download.STATE_QUEUED, 0));
        // Fetching is handed to the worker from the main thread's queue, as a stop asked for in
        // the meantime is seen first.
        handler.post(() -> EXECUTOR.execute(() -> fetch(request.id)));
    }

    /** A reason other than 0 stops a queued or running download; 0 queues a stopped or failed one again. */
    public synchronized void setStopReason(String id, int stopReason) {
        Download download = downloads.get(id);
        if (download == null) {
            return;
        }
        if (stopReason != 0 && (download.state == Download.STATE_QUEUED || download.state == Download.STATE_DOWNLOADING)) {
            update(new Download(download.request, Download.STATE_STOPPED, download.getPercentDownloaded()));
        } else if (stopReason == 0 && (download.state == Download.STATE_STOPPED || download.state == Download.STATE_FAILED)) {
            addDownload(download.request);
        }
    }

    /** Forgets the download and deletes its file; a running fetch stops at its next block. */
    public synchronized void removeDownload(String id) {
        Download download = downloads.remove(id);
        if (download != null) {
            file(download.request).delete();
            save();
            for (Listener listener : listeners) {
                listener.onDownloadRemoved(this, download);
            }
        }
    }

    private File file(DownloadRequest request) {
        return new File(directory, new String(request.data, StandardCharsets.UTF_8));
    }

    private synchronized Download update(Download download) {
        Download previous = downloads.put(download.request.id, download);
        if (previous == null || previous.state != download.state) {
            save();
        }
        Runnable notify = () -> {
            Download current = getDownload(download.request.id);
            if (current != null) {
                for (Listener listener : listeners) {
                    listener.onDownloadChanged(this, current, null);
                }
            }
        };
        // Changes made on the main thread are told at once; the worker's go through the main
        // thread's queue, and tell the download as it is by then.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            notify.run();
        } else {
            handler.post(notify);
        }
        return download;
    }

    private synchronized Download getDownload(String id) {
        return downloads.get(id);
    }

    private void save() {
        StringBuilder lines = new StringBuilder();
        for (Download download : downloads.values()) {
            lines.append(download.request.id).append('\t').append(download.request.uri).append('\t')
                    .append(new String(download.request.data, StandardCharsets.UTF_8)).append('\t')
                    .append(download.state).append('\t').append(download.getPercentDownloaded()).append('\n');
        }
        index.edit().putString("index", lines.toString()).apply();
    }

    /** Runs on the worker; every step goes on only while its download is still the current one. */
    private void fetch(String id) {
        Download download;
        synchronized (this) {
            download = downloads.get(id);
            if (download == null || download.state != Download.STATE_QUEUED) {
                return;
            }
            download = update(new Download(download.request, Download.STATE_DOWNLOADING, 0));
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(download.request.uri.toString()).openConnection();
            directory.mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file(download.request))) {
                long length = connection.getContentLengthLong();
                long done = 0;
                byte[] buffer = new byte[16384];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    done += count;
                    synchronized (this) {
                        if (downloads.get(id) != download) {
                            if (!downloads.containsKey(id)) {
                                file(download.request).delete();
                            }
                            return;
                        }
                        download = update(new Download(download.request, Download.STATE_DOWNLOADING, length > 0 ? done * 100f / length : -1));
                    }
                }
            }
            finish(download, Download.STATE_COMPLETED, 100);
        } catch (IOException e) {
            finish(download, Download.STATE_FAILED, download.getPercentDownloaded());
        }
    }

    private synchronized void finish(Download download, int state, float percent) {
        if (downloads.get(download.request.id) == download) {
            update(new Download(download.request, state, percent));
        }
    }
}
