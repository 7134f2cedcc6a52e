/*
 * Keeps a map from media URI to the latest Download. The map is filled from the manager's current
 * downloads at construction and then kept up to date through the listener callbacks. Callers look
 * up, pause, resume or remove a download by its media URL string, which is parsed into the same
 * Uri used as the map key. getDownloads returns the live map itself, so callers see later updates.
 */
package com.appyet.exoplayer;

import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** The podcast downloads by media URL, kept up to date from the download manager. */
public class DownloadTracker implements DownloadManager.Listener {
    private final DownloadManager downloadManager;
    private final HashMap<Uri, Download> downloads = new HashMap<>();

    public DownloadTracker(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
        for (Download download : downloadManager.getCurrentDownloads()) {
            downloads.put(download.request.uri, download);
        }
        downloadManager.addListener(this);
    }

    public Map<Uri, Download> getDownloads() {
        return downloads;
    }

    public Download getDownload(String mediaUrl) {
        return downloads.get(Uri.parse(mediaUrl));
    }

    /** Fetches mediaUrl into the download folder as "title.extension", under the caller's id. */
    public void download(FragmentManager fragmentManager, String id, String title, String mediaUrl, String extension,
                         RenderersFactory renderersFactory) {
        // Replaces characters that are not allowed in file names with "_". For example, title
        // "A/B: Part 1" with extension "mp3" becomes "A_B_ Part 1.mp3". The name travels as UTF-8
        // bytes in the request's data.
        String fileName = title.replaceAll("[\\\\/:*?\"<>|\t\n]", "_") + "." + extension;
        downloadManager.addDownload(new DownloadRequest.Builder(id, Uri.parse(mediaUrl))
                .setData(fileName.getBytes(StandardCharsets.UTF_8)).build());
    }

    public void pause(String mediaUrl) {
        Download download = getDownload(mediaUrl);
        if (download != null) {
            // A non-zero stop reason stops the download; resume clears it with 0, the ExoPlayer
            // value for no stop reason.
            downloadManager.setStopReason(download.request.id, 1);
        }
    }

    public void resume(String mediaUrl) {
        Download download = getDownload(mediaUrl);
        if (download != null) {
            downloadManager.setStopReason(download.request.id, 0);
        }
    }

    public void remove(String mediaUrl) {
        Download download = getDownload(mediaUrl);
        if (download != null) {
            downloadManager.removeDownload(download.request.id);
        }
    }

    @Override
    public void onDownloadChanged(DownloadManager downloadManager, Download download, Exception finalException) {
        downloads.put(download.request.uri, download);
    }

    @Override
    public void onDownloadRemoved(DownloadManager downloadManager, Download download) {
        // Once the download is removed, getDownload returns null for that URL, so pause, resume
        // and remove then do nothing.
        downloads.remove(download.request.uri);
    }
}
