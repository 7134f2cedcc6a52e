package com.appyet.manager;

import android.net.Uri;
import android.view.View;

import com.appyet.data.FeedItem;
import com.appyet.entity.mediastore.MediaStoreItem;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.io.File;
import java.util.Collections;

import app.downloads.MediaPlayback;

/** The player's mini bar as the screens see it: moved out of the way while a list scrolls. */
public class MediaController {
    private View playerFrame;

    /** The player sheet (bottom_sheet_frame) of the running MainActivity. */
    public void attach(View playerFrame) {
        this.playerFrame = playerFrame;
    }

    public void hide() {
        if (playerFrame != null) {
            playerFrame.animate().translationY(BottomSheetBehavior.from(playerFrame).getPeekHeight());
        }
    }

    public void show() {
        if (playerFrame != null) {
            playerFrame.animate().translationY(0);
        }
    }

    public void deleteDownload(FeedItem item) {
        ExoDownLoadManger.getSingle().getExoDownloadTracker().remove(item.getMediaUrl());
    }

    public void resumeDownload(FeedItem item) {
        ExoDownLoadManger.getSingle().getExoDownloadTracker().resume(item.getMediaUrl());
    }

    public void pauseDownload(FeedItem item) {
        ExoDownLoadManger.getSingle().getExoDownloadTracker().pause(item.getMediaUrl());
    }

    /** The engine the playback members start; set by the ApplicationContext. */
    public Player player;
    private MediaPlayback.MediaSource mediaSource;

    /** Plays a downloaded file. */
    public void play(File file) {
        mediaSource = MediaPlayback.MediaSource.Feed;
        player.play(Uri.fromFile(file), file.getName(), null, null, 0);
    }

    /** Plays an article's enclosure from where it was left: the position that Player saved in the database. */
    public void play(FeedItem item) {
        mediaSource = MediaPlayback.MediaSource.Feed;
        player.release();
        for (FeedItem stored : player.appContext.dataManager.reloadFeedItems(Collections.singletonList(item))) {
            item.setEnclosureCurrentPosition(stored.getEnclosureCurrentPosition());
        }
        Integer position = item.getEnclosureCurrentPosition();
        player.play(Uri.parse(item.getEnclosureLink()), item.getTitle(), item.getThumbnail(), item.getFeedItemId(), position != null ? position : 0);
    }

    /** Plays a file of the device's MediaStore. */
    public void playLocalMedia(MediaStoreItem item) {
        mediaSource = MediaPlayback.MediaSource.Local;
        player.play(Uri.fromFile(new File(item.path)), item.name, item.thumbnailUrl, null, 0);
    }

    /** Where the last item played came from; null before any. */
    public MediaPlayback.MediaSource getMediaSource() {
        return mediaSource;
    }
}
