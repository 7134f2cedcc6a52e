package com.appyet.manager;

import android.view.View;

import com.appyet.data.FeedItem;
import com.appyet.exoplayer.ExoDownLoadManger;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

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
}
