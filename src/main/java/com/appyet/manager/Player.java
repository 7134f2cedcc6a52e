package com.appyet.manager;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;

import com.appyet.context.ApplicationContext;

import app.util.ErrorLogger;

/**
 * The playback engine: plays one item at a time through the framework MediaPlayer and keeps what
 * plays, its position and speed. appContext.currentPlayingItemId and playbackState (1 playing,
 * 2 paused, 0 idle) follow it, for the article rows.
 */
public class Player implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /** The player sheet, told of every change. */
    public interface Listener {
        void onPlayerChanged();

        /** The item played to its end. */
        void onCompletion();
    }

    public Listener listener;
    final ApplicationContext appContext;
    private MediaPlayer mediaPlayer;
    private boolean prepared;
    private boolean playWhenReady;
    private int startPosition;
    private String title;
    private String artworkUrl;
    private Long feedItemId;
    private float playbackSpeed = 1.0f;
    private boolean skipSilence;

    public Player(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /** Plays uri from startPosition (ms); feedItemId is the article whose enclosure it is, or null. */
    public void play(Uri uri, String title, String artworkUrl, Long feedItemId, int startPosition) {
        // The old item goes without an idle state in between: the sheet would hide and stop the new one.
        release();
        this.title = title;
        this.artworkUrl = artworkUrl;
        this.feedItemId = feedItemId;
        this.startPosition = startPosition;
        playWhenReady = true;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        appContext.currentPlayingItemId = feedItemId;
        appContext.playbackState = 1;
        try {
            mediaPlayer.setDataSource(appContext, uri);
            mediaPlayer.prepareAsync();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            stop();
            return;
        }
        notifyChanged();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        if (playWhenReady) {
            start();
        }
        notifyChanged();
    }

    private void start() {
        mediaPlayer.start();
        applyPlaybackSpeed();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        savePosition();
        playWhenReady = false;
        appContext.playbackState = 2;
        notifyChanged();
        if (listener != null) {
            listener.onCompletion();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        ErrorLogger.debug("MediaPlayer error " + what + "/" + extra);
        stop();
        return true;
    }

    public void pause() {
        if (mediaPlayer == null) {
            return;
        }
        playWhenReady = false;
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        savePosition();
        appContext.playbackState = 2;
        notifyChanged();
    }

    public void resume() {
        if (mediaPlayer == null) {
            return;
        }
        playWhenReady = true;
        if (prepared) {
            start();
        }
        appContext.playbackState = 1;
        notifyChanged();
    }

    /** Ends playback and forgets the item. */
    public void stop() {
        release();
        title = null;
        artworkUrl = null;
        feedItemId = null;
        appContext.currentPlayingItemId = null;
        appContext.playbackState = 0;
        notifyChanged();
    }

    /** Releases the engine of the current item, its position saved. */
    void release() {
        if (mediaPlayer != null) {
            savePosition();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }

    public void seekTo(int position) {
        if (prepared) {
            mediaPlayer.seekTo(Math.max(0, Math.min(position, mediaPlayer.getDuration())));
        } else {
            startPosition = position;
        }
        notifyChanged();
    }

    /** True while an item is loaded, playing or paused. */
    public boolean hasItem() {
        return mediaPlayer != null;
    }

    public boolean isPlaying() {
        return appContext.playbackState == 1;
    }

    public String getTitle() {
        return title;
    }

    public String getArtworkUrl() {
        return artworkUrl;
    }

    public int getPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : startPosition;
    }

    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    public float getPlaybackSpeed() {
        return playbackSpeed;
    }

    /** Stored; applyPlaybackSpeed() hands it to the engine. */
    public void setPlaybackSpeed(float playbackSpeed) {
        this.playbackSpeed = playbackSpeed;
    }

    public boolean isSkipSilence() {
        return skipSilence;
    }

    /** Stored only: the framework MediaPlayer cannot skip silence. */
    public void setSkipSilence(boolean skipSilence) {
        this.skipSilence = skipSilence;
    }

    /** Applies the stored speed while playing (a speed set while paused would start playback). */
    public void applyPlaybackSpeed() {
        if (prepared && mediaPlayer.isPlaying() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(playbackSpeed));
        }
    }

    private void savePosition() {
        if (feedItemId != null && prepared) {
            appContext.dataManager.updateEnclosurePosition(feedItemId, mediaPlayer.getCurrentPosition());
        }
    }

    private void notifyChanged() {
        if (listener != null) {
            listener.onPlayerChanged();
        }
    }
}
