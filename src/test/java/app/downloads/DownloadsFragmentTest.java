/*
 * Runs the app's main activity under Robolectric against a local feed host server, checking the
 * Downloads screen and the podcast enclosure downloads. Before each test the host starts, the
 * settings point at it, and the activity is set up. Files are written straight into the app's
 * external downloads folder. Helpers open modules, idle the main looper, poll for conditions and
 * read the visible rows. A DownloadManager shadow answers queries with the enqueued ids and
 * titles, so running downloads can be listed and then cancelled. The last test goes through the
 * app's media controller and the ExoPlayer download classes instead.
 */
package app.downloads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.appyet.activity.ImageViewerActivity;
import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.google.android.exoplayer2.offline.Download;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import ke.news.kenya.R;
import standin.feeds.FeedHostServer;

/** The Downloads module, opened from the app's start, and the podcast downloads. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadsFragmentTest.ShadowDownloads.class)
public class DownloadsFragmentTest {
    /** Robolectric's download list answers 0 for every id: this one lists the ids and titles. */
    @Implements(DownloadManager.class)
    public static class ShadowDownloads extends ShadowDownloadManager {
        /**
         * Filled by runningDownload and read on every DownloadManager query.
         */
        static final List<Long> ids = new ArrayList<>();

        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            MatrixCursor cursor = new MatrixCursor(new String[]{DownloadManager.COLUMN_ID, DownloadManager.COLUMN_TITLE});
            for (long id : ids) {
                // Ids that no longer have a request, such as removed ones, are left out of the
                // cursor.
                if (getRequest(id) != null) {
                    cursor.addRow(new Object[]{id, shadowOf(getRequest(id)).getTitle()});
                }
            }
            return cursor;
        }
    }

    private final FeedHostServer host = new FeedHostServer();
    private ApplicationContext app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private File folder;

    @Before
    public void start() throws Exception {
        // The host runs and the settings point at its base URL before the activity is set up, so
        // whatever the activity loads at start comes from it.
        host.start();
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        app.settings.setFeedHostUrl(host.getBaseUrl());
        // The folder the Downloads screen lists; file() writes the test files here.
        folder = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stopHost() {
        host.stop();
    }

    private DownloadsFragment openDownloads() {
        activity.openModule("Downloads", null, null, true, true);
        idle();
        // Finds the opened module by the tag the activity gives its content frame fragment.
        return (DownloadsFragment) activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
    }

    private void idle() {
        // Runs the main-looper tasks due within 50 ms of simulated time, not real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 1500 rounds of 20 ms of real sleep, about 30 seconds, so background threads can
        // make progress between idles. The final assert turns a timeout into a failure.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private File file(String name, int size, long modified) throws Exception {
        File file = new File(folder, name);
        // Zero-filled contents of the given size. The tests pick sizes and times that differ, so
        // each sort order gives a distinct result.
        Files.write(file.toPath(), new byte[size]);
        file.setLastModified(modified);
        return file;
    }

    private List<String> rows(DownloadsFragment fragment) {
        List<String> names = new ArrayList<>();
        // An invisible list counts as having no rows, and only the laid-out children are read.
        if (fragment.recyclerView.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < fragment.recyclerView.getChildCount(); i++) {
                names.add(((TextView) fragment.recyclerView.getChildAt(i).findViewById(R.id.download_file_name)).getText().toString());
            }
        }
        return names;
    }

    private View row(DownloadsFragment fragment, String name) {
        // Assumes the row index equals the child index. An unknown name gives -1, and getChildAt
        // then returns null.
        return fragment.recyclerView.getChildAt(rows(fragment).indexOf(name));
    }

    /** Picks an entry of the list dialog shown last. */
    private void choose(int which) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The child view, position and id are all passed as which, so the list must already have
        // laid out its children.
        list.performItemClick(list.getChildAt(which), which, which);
        idle();
    }

    private void runningDownload(String title) {
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The URL is never fetched; the shadow only lists the request's id and title.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse("http://127.0.0.1/" + title)).setTitle(title);
        ShadowDownloads.ids.add(dm.enqueue(request));
    }

    @Test
    public void listsTheFolderSortedAsChosenOnceReadingIsAllowed() throws Exception {
        DownloadsFragment fragment = openDownloads();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Opening the screen before reading is allowed asks for the read permission with this
        // request code.
        assertEquals(1029, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, asked.requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // After the grant, the pause and resume cycle lets the screen load the still empty folder,
        // which shows the empty view.
        controller.pause().resume();
        await(() -> fragment.emptyView.getVisibility() == View.VISIBLE);

        file("b.wav", 300, 1_000_000L);
        file("c.png", 30, 3_000_000L);
        file("a.txt", 3, 2_000_000L);
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // Names a, b, c with sizes 3, 300, 30 and times 2M, 1M, 3M: after a refresh they appear in
        // name order.
        await(() -> rows(fragment).equals(Arrays.asList("a.txt", "b.wav", "c.png")));
        assertEquals(View.GONE, fragment.emptyView.getVisibility());

        shadowOf(activity).clickMenuItem(R.id.menu_sortby);
        // Entry 2 of the sort dialog gives b.wav, c.png, a.txt, which is largest size first (300,
        // 30, 3 bytes).
        choose(2);
        await(() -> rows(fragment).equals(Arrays.asList("b.wav", "c.png", "a.txt")));
        DownloadsFragment reopened = openDownloads();
        // The reopened screen shows the same order, so the chosen sort outlives the fragment.
        await(() -> rows(reopened).equals(Arrays.asList("b.wav", "c.png", "a.txt")));

        runningDownload("x.mp3");
        runningDownload("y.mp3");
        shadowOf(activity).clickMenuItem(R.id.menu_cancel_all);
        // Cancel all removes both enqueued requests from the download manager.
        assertEquals(0, shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    @Test
    public void tapOpensAFileByItsTypeAndLongPressSharesDeletesCancelsOrOpensAs() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File song = file("song.wav", 40, 1_000L);
        File picture = file("picture.png", 30, 2_000L);
        file("notes.pdf", 20, 3_000L);
        file("data.qz9", 10, 4_000L);
        DownloadsFragment fragment = openDownloads();
        await(() -> rows(fragment).size() == 4);

        // Every media source reports a 1000 ms duration and no preparation delay, so the player
        // can start on the wav file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        row(fragment, "song.wav").performClick();
        // Audio files play in the app's own player.
        assertEquals("song.wav", app.player.getTitle());

        row(fragment, "picture.png").performClick();
        // Images open ImageViewerActivity for a result, with a one-path list and position 0.
        Intent viewer = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(Arrays.asList(picture.getPath()), viewer.getStringArrayListExtra("IMAGE_LINKS"));
        assertEquals(0, viewer.getIntExtra("SELECTED_POSITION", -1));

        row(fragment, "notes.pdf").performClick();
        // A PDF goes through a chooser started from the application context. The wrapped view
        // intent carries the PDF MIME type and a content URI for the file.
        Intent view = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", view.getType());
        assertEquals("content://ke.news.kenya.provider/downloads/notes.pdf", view.getData().toString());

        row(fragment, "data.qz9").performClick();
        // An unknown extension asks what to open the file as; entry 1 opens it as audio.
        choose(1);
        assertEquals("audio/*", ((Intent) shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        row(fragment, "picture.png").performLongClick();
        // Entry 0 of the long-press menu shares the file with ACTION_SEND, using its content URI
        // as the stream.
        choose(0);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("content://ke.news.kenya.provider/downloads/picture.png", share.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        row(fragment, "song.wav").performLongClick();
        // For a file with no running download, entry 1 asks for confirmation. Confirming deletes
        // the file and its row, and the rest stay in name order.
        choose(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(song.exists());
        assertEquals(Arrays.asList("data.qz9", "notes.pdf", "picture.png"), rows(fragment));

        runningDownload("notes.pdf");
        row(fragment, "notes.pdf").performLongClick();
        // With a running download titled the same as the file, entry 1 removes that download's
        // request instead.
        choose(1);
        assertEquals(0, shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    private FeedArticleListFragment articleList() throws InterruptedException {
        idle();
        FeedArticleListFragment list = (FeedArticleListFragment) activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
        // Waits until the refresh has ended and the adapter exists. It then lays the list out at
        // 480 by 800 px so the rows get view holders.
        await(() -> list.refreshTask == null && list.mAdapter != null);
        list.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.recyclerView.layout(0, 0, 480, 800);
        return list;
    }

    private void poll(FeedArticleListFragment list) {
        // Advances the main looper by one simulated second, then lays the list out again so its
        // rows show the latest download state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.recyclerView.layout(0, 0, 480, 800);
    }

    @Test
    public void anArticleListDownloadsAnEnclosurePausesResumesListsAndDeletesIt() throws Exception {
        // Waits for every sync to end before opening the Media module.
        await(() -> app.getActiveSyncCount() == 0);
        activity.openModule("Media", 5L, null, true, true);
        FeedArticleListFragment podcast = articleList();
        // The same position, 1, is used for the item and for the download call, so both refer to
        // one episode.
        FeedItem episode = podcast.mAdapter.getItem(1);
        podcast.downloadItemAt(1);
        app.mediaController.pauseDownload(episode);
        poll(podcast);
        // Pausing right after the start leaves the episode stopped, and its row shows the download
        // badge.
        assertEquals(Download.STATE_STOPPED, episode.DownloadState);
        View badge = podcast.recyclerView.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.exo_media_player_download_wrap);
        assertEquals(View.VISIBLE, badge.getVisibility());

        app.mediaController.resumeDownload(episode);
        await(() -> {
            poll(podcast);
            return episode.DownloadState == Download.STATE_COMPLETED;
        });
        assertEquals(100f, episode.PercentDownloaded, 0f);
        // The expected file name is the episode title with colons replaced by underscores, plus
        // .mp4. Its length must equal the number of bytes the host serves for the media URL.
        File downloaded = new File(folder, episode.getTitle().replace(':', '_') + ".mp4");
        try (InputStream served = new URL(episode.getMediaUrl()).openStream()) {
            assertEquals(served.readAllBytes().length, downloaded.length());
        }

        // Initialises the singleton that getSingle reads below.
        ExoDownLoadManger.init(app);
        Bundle args = new Bundle();
        args.putString("DisplayType", "Download");
        FeedArticleListFragment downloadView = new FeedArticleListFragment();
        downloadView.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_content_frame, downloadView, "ContentFrameFragment").addToBackStack(null).commit();
        List<FeedItem> listed = new ArrayList<>(articleList().mAdapter.getItems());
        // Null adapter entries are dropped before the comparison, leaving only the downloaded
        // episode.
        listed.removeIf(Objects::isNull);
        assertEquals(Arrays.asList(episode), listed);

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        DownloadsFragment fragment = openDownloads();
        // The finished enclosure also shows up as a file on the Downloads screen.
        await(() -> rows(fragment).equals(Arrays.asList(downloaded.getName())));

        app.mediaController.deleteDownload(episode);
        // Deleting removes both the tracker's entry for the media URL and the file on disk.
        assertNull(ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(episode.getMediaUrl()));
        assertFalse(downloaded.exists());
    }
}
