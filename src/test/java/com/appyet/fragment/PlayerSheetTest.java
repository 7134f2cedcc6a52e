/*
 * Each test launches MainActivity, inserts a feed item with an mp3 enclosure and registers a
 * one-hour duration for that URI with ShadowMediaPlayer. It then drives the bottom-sheet player
 * through clicks, dispatched touches and an advancing main looper clock. Helpers read the sheet's
 * state and title, open the timer sheet by its fragment tag and find the player fragment tagged
 * bottom_sheet_frame. The tests cover the mini bar for feed, downloaded and local media, resuming
 * from a saved position, staying visible across screens, the sleep timer, and the close action's
 * reset of speed and skip-silence.
 */
package com.appyet.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.entity.mediastore.MediaStoreItem;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.lantouzi.wheelview.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import app.downloads.LocalMediaContainerFragment;
import app.downloads.MediaPlayback;
import app.downloads.PlaybackTimerSheet;
import ke.news.kenya.R;

/** The player sheet and its sleep timer, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class PlayerSheetTest {
    private MainActivity activity;
    private ApplicationContext app;
    /**
     * The bottom sheet that holds the player; its BottomSheetBehavior supplies the sheet state.
     */
    private View frame;
    private FeedItem episode;

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = activity.appContext;
        frame = activity.findViewById(R.id.bottom_sheet_frame);
        episode = new FeedItem();
        episode.setFeed(app.dataManager.getFeeds().get(0));
        episode.setGuid("ep1");
        episode.setTitle("Episode one");
        episode.setEnclosureLink("http://127.0.0.1/ep1.mp3");
        app.dataManager.insertFeedItem(episode);
        // 3600000 ms is one hour, longer than any span these tests advance.
        media(Uri.parse(episode.getEnclosureLink()), 3600000);
    }

    private void media(Uri uri, int duration) {
        // The second MediaInfo argument is the preparation delay, 0 here; each source played needs
        // its own entry, as the download and the song below have.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(duration, 0));
    }

    private void idle(long seconds) {
        // Moves the main looper's clock forward, running every task due within that time; idle(0)
        // runs only what is due now.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    private int sheetState() {
        return BottomSheetBehavior.from(frame).getState();
    }

    private String title() {
        return ((TextView) frame.findViewById(R.id.media_player_title)).getText().toString();
    }

    private PlaybackTimerSheet openTimer() {
        frame.findViewById(R.id.media_player_timer).performClick();
        // Lets the click's fragment transaction commit so the sheet can be found by its tag.
        idle(0);
        return (PlaybackTimerSheet) activity.getSupportFragmentManager().findFragmentByTag("PlaybackTimerSheet");
    }

    private void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Down then up at 10 px inside the view's top-left corner, sent through the activity so
        // whichever view lies on top at that point receives it.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + 10, at[1] + 10, 0));
        }
    }

    private ExoMediaPlayerFragment player() {
        return (ExoMediaPlayerFragment) activity.getSupportFragmentManager().findFragmentByTag("bottom_sheet_frame");
    }

    @Test
    public void playsEnclosureDownloadAndLocalFileInTheMiniBar() {
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheetState());
        app.mediaController.play(episode);
        idle(5);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheetState());
        assertEquals("Episode one", title());
        assertEquals(episode.getFeedItemId(), app.currentPlayingItemId);
        assertEquals(1, app.playbackState);

        // The play button toggles playbackState between 1 and 2.
        frame.findViewById(R.id.media_player_play).performClick();
        assertEquals(2, app.playbackState);
        // Reloaded from storage: after 5 s of play the saved position must be at least 5000 ms.
        int saved = app.dataManager.reloadFeedItems(Collections.singletonList(episode)).get(0).getEnclosureCurrentPosition();
        assertTrue(saved >= 5000);
        frame.findViewById(R.id.media_player_play).performClick();
        assertEquals(1, app.playbackState);

        // Expanded, the top strip shows over the app bar: a tap on it collapses the sheet.
        frame.findViewById(R.id.media_player_title).performClick();
        idle(1);
        assertTrue(activity.isPanelOpen());
        // A real touch rather than performClick, so the click lands on whatever is drawn at the
        // title's position.
        tap(frame.findViewById(R.id.media_player_title));
        idle(1);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheetState());

        // The file is never written; only the media info for its URI is registered.
        File download = new File(app.getFilesDir(), "talk.mp3");
        media(Uri.fromFile(download), 60000);
        app.mediaController.play(download);
        idle(1);
        assertEquals("talk.mp3", title());
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheetState());
        assertEquals(1, app.playbackState);
        // A played file has no feed item id, yet its source still reports Feed, unlike the
        // MediaStore song below.
        assertNull(app.currentPlayingItemId);
        assertEquals(MediaPlayback.MediaSource.Feed, app.mediaController.getMediaSource());

        MediaStoreItem song = new MediaStoreItem();
        song.path = "/sdcard/Music/song.mp3";
        song.name = "Song";
        media(Uri.fromFile(new File(song.path)), 60000);
        app.mediaController.playLocalMedia(song);
        idle(1);
        assertEquals("Song", title());
        assertEquals(1, app.playbackState);
        assertEquals(MediaPlayback.MediaSource.Local, app.mediaController.getMediaSource());
    }

    @Test
    public void pausedEpisodePlaysAgainFromThere() {
        app.mediaController.play(episode);
        idle(5);
        frame.findViewById(R.id.media_player_play).performClick();
        // Hiding the sheet while paused drops the player's item, so the next play has to restore
        // the saved position.
        BottomSheetBehavior.from(frame).setState(BottomSheetBehavior.STATE_HIDDEN);
        idle(1);
        assertFalse(app.player.hasItem());
        app.mediaController.play(episode);
        idle(1);
        // Playback resumes at the 5000 ms or more reached before the pause rather than at zero.
        assertTrue(app.player.getPosition() >= 5000);
    }

    @Test
    public void miniPlayerStaysOnLocalMediaScreensAndAfter() {
        app.mediaController.play(episode);
        idle(1);
        // Clicking the title expands the sheet before the Local.Video module opens.
        frame.findViewById(R.id.media_player_title).performClick();
        idle(1);
        for (Module module : app.dataManager.getModules()) {
            if (module.getType().equals("Local.Video")) {
                activity.openModule(module.getType(), module.getModuleId(), module.getGuid(), true, true);
            }
        }
        idle(1);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment") instanceof LocalMediaContainerFragment);
        assertEquals(View.VISIBLE, frame.getVisibility());
        // The expanded sheet is collapsed but kept visible once the local media screen shows.
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheetState());
        assertEquals("Episode one", title());
        activity.onSupportNavigateUp();
        idle(1);
        assertEquals(View.VISIBLE, frame.getVisibility());
    }

    @Test
    public void sleepTimerCountsDownAndPausesPlayback() {
        app.mediaController.play(episode);
        idle(1);
        PlaybackTimerSheet timer = openTimer();
        TextView minutes = timer.getView().findViewById(R.id.media_player_speed_wheel_text);
        WheelView wheel = timer.getView().findViewById(R.id.media_player_speed_wheel);
        // The wheel starts at 30 min; index 1 is 5 min.
        assertEquals("30 min", minutes.getText().toString());
        wheel.selectIndex(1);
        assertEquals("5 min", minutes.getText().toString());
        timer.getView().findViewById(R.id.media_player_start).performClick();
        assertTrue(player().isTimerActive());

        timer = openTimer();
        TextView remaining = timer.getView().findViewById(R.id.media_player_timer_remaining);
        assertEquals(View.VISIBLE, timer.getView().findViewById(R.id.media_palyer_timer_on).getVisibility());
        // With the timer running, the sheet opens on its countdown, starting from the chosen
        // 05:00.
        assertEquals("05:00", remaining.getText().toString());
        // Plus adds five minutes, taking 05:00 to 10:00; minus takes them off again, and one
        // second of looper time then shows 04:59, so the countdown ticks every second.
        timer.getView().findViewById(R.id.media_player_timer_plus).performClick();
        assertEquals("10:00", remaining.getText().toString());
        timer.getView().findViewById(R.id.media_player_timer_minus).performClick();
        idle(1);
        assertEquals("04:59", remaining.getText().toString());

        // Closed by the back key, the sheet stops refreshing its countdown.
        timer.getDialog().onBackPressed();
        // 300 seconds covers the remaining 4:59, so the timer fires, leaving playbackState at 2
        // and the timer inactive, and the closed sheet has no tick pending.
        idle(5 * 60);
        assertEquals(2, app.playbackState);
        assertFalse(player().isTimerActive());
        assertFalse(timer.handler.hasCallbacks(timer.tickRunnable));
    }

    @Test
    public void endOfEpisodeTimerStopAndClose() {
        File download = new File(app.getFilesDir(), "short.mp3");
        media(Uri.fromFile(download), 60000);
        app.mediaController.play(download);
        idle(1);
        PlaybackTimerSheet timer = openTimer();
        timer.getView().findViewById(R.id.media_player_endofepisode).performClick();
        // End-of-episode mode disables the minutes wheel, and once the timer starts the plus
        // button is hidden.
        assertFalse(timer.getView().findViewById(R.id.media_player_speed_wheel).isEnabled());
        timer.getView().findViewById(R.id.media_player_start).performClick();
        assertTrue(player().isTimerEndOfEpisode());
        timer = openTimer();
        assertEquals(View.INVISIBLE, timer.getView().findViewById(R.id.media_player_timer_plus).getVisibility());
        timer.getView().findViewById(R.id.media_player_stop).performClick();
        assertFalse(player().isTimerActive());

        timer = openTimer();
        timer.getView().findViewById(R.id.media_player_endofepisode).performClick();
        timer.getView().findViewById(R.id.media_player_start).performClick();
        // 60 seconds matches the file's 60000 ms length, so the episode ends, the timer clears and
        // playbackState becomes 2.
        idle(60);
        assertFalse(player().isTimerActive());
        assertEquals(2, app.playbackState);

        TextView speed = frame.findViewById(R.id.media_player_speed);
        speed.performClick();
        // One click on the speed label gives 1.25x.
        assertEquals(1.25f, app.player.getPlaybackSpeed(), 0f);
        assertEquals("1.25x", speed.getText().toString());
        app.player.setSkipSilence(true);
        // The timer sheet's close button resets the speed to 1.0 and turns skip-silence off.
        openTimer().getView().findViewById(R.id.media_player_close).performClick();
        assertEquals(1.0f, app.player.getPlaybackSpeed(), 0f);
        assertFalse(app.player.isSkipSilence());
        assertEquals("1.0x", speed.getText().toString());
    }
}
