/*
 * Binds the shared player held by ApplicationContext to a bottom sheet view. onCreateView wires
 * each control to a player call. onViewCreated looks up the activity's sheet, registers this
 * fragment as the player's listener and draws the current state, and onDestroyView unregisters it.
 * The player callbacks onPlayerChanged and onCompletion show, hide or redraw the sheet. A
 * main-thread Handler runs a progress refresh every second while playing, and also runs the
 * one-shot sleep timer task. The sheet field is assigned only in onViewCreated, so the click
 * handlers and callbacks depend on that method having run.
 */
package com.appyet.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.appyet.manager.Player;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;

import java.util.Locale;

import app.core.util.TimeFormatter;
import app.downloads.PlaybackTimerSheet;
import ke.news.kenya.R;

/**
 * The player sheet in MainActivity's bottom_sheet_frame: collapsed it is the mini bar (title and
 * play/pause), expanded the full player (artwork, seek bar, skips, speed, sleep timer). It holds
 * the sleep timer that PlaybackTimerSheet sets.
 */
public class ExoMediaPlayerFragment extends Fragment implements Player.Listener {
    /**
     * The speed button steps through these values in order, and after 2.0x it wraps back to 0.75x.
     */
    private static final float[] SPEEDS = {0.75f, 1.0f, 1.25f, 1.5f, 2.0f};
    /**
     * The step, in milliseconds, by which increaseTimer and decreaseTimer move the timer end.
     */
    private static final long FIVE_MINUTES = 5 * 60 * 1000L;

    private ApplicationContext appContext;
    private BottomSheetBehavior<View> sheet;
    private TextView titleText;
    private ImageButton playButton;
    private SimpleDraweeView artwork;
    private SeekBar seekBar;
    private TextView positionText;
    private TextView durationText;
    private MaterialButton speedButton;

    /**
     * Both runnables are posted to this main-looper handler, so they touch the views and the
     * player on the UI thread, and removeCallbacks on this handler cancels them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean timerActive;
    /**
     * In end-of-episode mode no timed task is posted, and onCompletion clears the timer instead of
     * timerRunnable.
     */
    private boolean timerEndOfEpisode;
    /** SystemClock.uptimeMillis() at which the timer pauses playback. */
    private long timerEnd;

    /**
     * Fires once at timerEnd; it clears the timer state first and then pauses playback.
     */
    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            stopTimer();
            appContext.player.pause();
        }
    };

    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // The position and seek bar show only in the expanded player.
            if (sheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                // The position and seek bar are refreshed only when the expanded view is showing.
                updateProgress();
            }
            // The runnable reschedules itself only while playing, so a pause ends the loop;
            // onPlayerChanged posts it again when it finds the player playing.
            if (appContext.player.isPlaying()) {
                handler.postDelayed(this, 1000L);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The app-wide context holds the shared player that every control here drives.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        View view = inflater.inflate(R.layout.media_player, container, false);
        titleText = view.findViewById(R.id.media_player_title);
        playButton = view.findViewById(R.id.media_player_play);
        artwork = view.findViewById(R.id.media_player_artwork);
        seekBar = view.findViewById(R.id.media_player_seekbar);
        positionText = view.findViewById(R.id.media_player_position);
        durationText = view.findViewById(R.id.media_player_duration);
        speedButton = view.findViewById(R.id.media_player_speed);

        // Tapping the title toggles the sheet: expanded goes to collapsed, and any other state
        // goes to expanded.
        titleText.setOnClickListener(v -> sheet.setState(sheet.getState() == BottomSheetBehavior.STATE_EXPANDED
                ? BottomSheetBehavior.STATE_COLLAPSED : BottomSheetBehavior.STATE_EXPANDED));
        playButton.setOnClickListener(v -> {
            if (appContext.player.isPlaying()) {
                appContext.player.pause();
            } else {
                appContext.player.resume();
            }
        });
        // Rewind steps back 10 seconds and forward skips 30 seconds from the current position;
        // both values are in milliseconds.
        view.findViewById(R.id.media_player_rewind).setOnClickListener(v -> appContext.player.seekTo(appContext.player.getPosition() - 10000));
        view.findViewById(R.id.media_player_forward).setOnClickListener(v -> appContext.player.seekTo(appContext.player.getPosition() + 30000));
        speedButton.setOnClickListener(v -> {
            // Finds the current speed in SPEEDS and picks the next one, wrapping at the end: at
            // 2.0 (index 4) the next index is (4+1)%5 = 0, which is 0.75. A speed that is not in
            // the list leaves next at 0, so the speed resets to 0.75.
            int next = 0;
            for (int i = 0; i < SPEEDS.length; i++) {
                if (SPEEDS[i] == appContext.player.getPlaybackSpeed()) {
                    next = (i + 1) % SPEEDS.length;
                }
            }
            appContext.player.setPlaybackSpeed(SPEEDS[next]);
            // Pushes the new speed to the engine and relabels the button.
            applyPlaybackSpeed();
        });
        view.findViewById(R.id.media_player_timer).setOnClickListener(v ->
                PlaybackTimerSheet.newInstance().show(getActivity().getSupportFragmentManager(), "PlaybackTimerSheet"));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // Seeks only when the drag ends, not on each progress change. The progress is in
                // milliseconds because updateProgress sets the max and progress from the player's
                // duration and position.
                appContext.player.seekTo(bar.getProgress());
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The sheet belongs to the activity's layout, not to this fragment's view, so it is looked
        // up here; every later use of sheet depends on this assignment.
        sheet = BottomSheetBehavior.from((View) getActivity().findViewById(R.id.bottom_sheet_frame));
        // When collapsed, only a strip as tall as a player button shows; this strip is the mini
        // bar.
        sheet.setPeekHeight(getResources().getDimensionPixelSize(R.dimen.player_button_size));
        sheet.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // Swiping the mini bar away ends playback.
                if (newState == BottomSheetBehavior.STATE_HIDDEN && appContext.player.hasItem()) {
                    // Reached only when an item is loaded, so the hide that onPlayerChanged
                    // performs when nothing is loaded does not trigger stop again.
                    appContext.player.stop();
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }
        });
        // Takes the player's single listener slot and replaces any earlier listener; onDestroyView
        // clears it.
        appContext.player.listener = this;
        applyPlaybackSpeed();
        // Draws the current speed and item at once, because no callback may arrive until the
        // player next changes.
        onPlayerChanged();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the progress loop so that it no longer writes to the destroyed views.
        handler.removeCallbacks(progressRunnable);
        // Clears the listener only if it is still this fragment, so a newer fragment that
        // registered in the meantime keeps its slot.
        if (appContext.player.listener == this) {
            appContext.player.listener = null;
        }
    }

    @Override
    public void onPlayerChanged() {
        Player player = appContext.player;
        // With nothing loaded the sheet hides, and nothing else is redrawn.
        if (!player.hasItem()) {
            sheet.setState(BottomSheetBehavior.STATE_HIDDEN);
            return;
        }
        // A newly loaded item reveals the mini bar, while a sheet that is already expanded or
        // collapsed keeps its state.
        if (sheet.getState() == BottomSheetBehavior.STATE_HIDDEN) {
            sheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        titleText.setText(player.getTitle());
        artwork.setImageURI(player.getArtworkUrl());
        playButton.setImageResource(player.isPlaying() ? R.drawable.pause : R.drawable.play);
        updateProgress();
        // Removing the runnable before posting it keeps exactly one progress loop, however often
        // this callback runs.
        handler.removeCallbacks(progressRunnable);
        if (player.isPlaying()) {
            handler.postDelayed(progressRunnable, 1000L);
        }
    }

    @Override
    public void onCompletion() {
        // Only end-of-episode mode ends when an item completes; a timed timer keeps running across
        // items.
        if (timerActive && timerEndOfEpisode) {
            stopTimer();
        }
    }

    /**
     * The seek bar works in milliseconds: max is the duration and progress is the position, so a
     * 90000 ms item at 45000 ms shows halfway.
     */
    private void updateProgress() {
        seekBar.setMax(appContext.player.getDuration());
        seekBar.setProgress(appContext.player.getPosition());
        positionText.setText(TimeFormatter.formatDuration(appContext.player.getPosition()));
        durationText.setText(TimeFormatter.formatDuration(appContext.player.getDuration()));
    }

    /** Hands the speed stored in the player to the engine and shows it. */
    public void applyPlaybackSpeed() {
        appContext.player.applyPlaybackSpeed();
        // The label is the float's string plus "x", so 1.5 shows "1.5x" and 1.0 shows "1.0x".
        speedButton.setText(appContext.player.getPlaybackSpeed() + "x");
    }

    public boolean isTimerActive() {
        return timerActive;
    }

    public boolean isTimerEndOfEpisode() {
        return timerEndOfEpisode;
    }

    /** Pauses playback after the minutes, or at the end of the current item when endOfEpisode. */
    public void startTimer(int minutes, boolean endOfEpisode) {
        // Any earlier timed task is removed first, so starting a timer replaces the previous one.
        timerActive = true;
        timerEndOfEpisode = endOfEpisode;
        handler.removeCallbacks(timerRunnable);
        // End-of-episode mode posts nothing and is ended by onCompletion. Otherwise, for example,
        // 15 minutes sets the end 900000 ms from now.
        if (!endOfEpisode) {
            scheduleTimer(SystemClock.uptimeMillis() + minutes * 60 * 1000L);
        }
    }

    public void stopTimer() {
        timerActive = false;
        timerEndOfEpisode = false;
        handler.removeCallbacks(timerRunnable);
    }

    /**
     * Only a timed timer can be moved, and each call adds five minutes to the current end rather
     * than to now.
     */
    public void increaseTimer() {
        if (timerActive && !timerEndOfEpisode) {
            scheduleTimer(timerEnd + FIVE_MINUTES);
        }
    }

    public void decreaseTimer() {
        if (timerActive && !timerEndOfEpisode) {
            // The end is pulled back five minutes but never earlier than now, so with 3 minutes
            // left the end becomes now and the timer fires at once.
            scheduleTimer(Math.max(SystemClock.uptimeMillis(), timerEnd - FIVE_MINUTES));
        }
    }

    /**
     * postAtTime takes a SystemClock.uptimeMillis() time, which is why every end is computed on
     * that clock. The end is recorded so that getTimerRemaining and the increase and decrease
     * steps measure from it, and the old post is removed so only one pause is pending.
     */
    private void scheduleTimer(long end) {
        timerEnd = end;
        handler.removeCallbacks(timerRunnable);
        handler.postAtTime(timerRunnable, end);
    }

    /** "mm:ss" left on the timer (to the end of the item in end-of-episode mode); null without a timer. */
    public String getTimerRemaining() {
        if (!timerActive) {
            return null;
        }
        // In end-of-episode mode this counts the item's remaining play time instead of the timer
        // clock.
        long remaining = timerEndOfEpisode ? appContext.player.getDuration() - appContext.player.getPosition()
                : timerEnd - SystemClock.uptimeMillis();
        // Rounds up to whole seconds and floors at zero: 61001 ms gives 62 s, shown as 01:02, and
        // an end already passed shows 00:00.
        long seconds = (Math.max(0, remaining) + 999) / 1000;
        // Locale.US keeps the digits ASCII whatever the device locale is.
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
