/*
 * Exercises the local media modules under Robolectric: test rows go into the MediaStore through
 * DeviceMedia.insert, MainActivity is built and the first module of a type is opened, and the
 * screen under test is the "LocalMediaRootFragment" inside the content frame's child fragments.
 * settle advances the main looper and sleeps in turn until the list shows an exact number of
 * laid-out children, or the empty view when zero are expected. rows reads chosen text views from
 * every child and sorts the results, so checks hold whatever order the grid uses. The tests cover
 * the permission request, folder counts, layout switching, opening folders, the image viewer's
 * intent, audio art and playback through the app's player.
 */
package app.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.appyet.activity.ImageViewerActivity;
import com.appyet.activity.MainActivity;
import com.appyet.DeviceMedia;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.appyet.entity.mediastore.MediaStoreItem;
import com.appyet.view.GridEqualSpacingDecoration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ke.news.kenya.R;

/** The local media modules: folders of the host's MediaStore, a folder's files, viewer and player. */
@RunWith(RobolectricTestRunner.class)
public class LocalMediaTest {
    /**
     * One application for the whole test class; open must run before anything uses controller or
     * activity.
     */
    private final ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Test
    public void videoFoldersAskPermissionCountToggleOpenAndPlay() {
        // Arguments are table, folder, file name, bucket id, duration in ms and album id; Movies
        // gets two videos in bucket "11" and DCIM one in "22".
        insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/", "beach.mp4", "11", 65000, 0);
        insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/", "boat.mp4", "11", 3000, 0);
        insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "DCIM/", "cat.mp4", "22", 1000, 0);
        open("Local.Video");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Before the permission is granted the list has no adapter.
        assertEquals(null, list().getAdapter());

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The pause and resume cycles come after the grant, so the screen resumes with the
        // permission in place.
        controller.pause().resume();
        controller.pause().resume();
        RecyclerView folders = settle(2);
        // Each row is a folder name and its count, joined and sorted.
        assertEquals("[DCIM 1, Movies 2]", rows(folders, R.id.media_file_name, R.id.media_folder_count));
        assertEquals("Videos", activity.getSupportActionBar().getTitle());
        // A folder is a tile, a third of the row: its name shows whole below its picture.
        TextView name = folders.getChildAt(1).findViewById(R.id.media_file_name);
        // The picture ends at or above the name's top, so the name sits below it on one line with
        // nothing ellipsized.
        assertTrue(folders.getChildAt(1).findViewById(R.id.media_file_image).getBottom() <= name.getTop());
        assertEquals(1, name.getLineCount());
        assertEquals(0, name.getLayout().getEllipsisCount(0));

        // The menu switches the rows to cards, as the metadata allows.
        assertEquals(3, ((GridLayoutManager) folders.getLayoutManager()).getSpanCount());
        shadowOf(activity).clickMenuItem(R.id.menu_layout);
        folders = settle(2);
        assertEquals(2, ((GridLayoutManager) folders.getLayoutManager()).getSpanCount());
        assertTrue(folders.getItemDecorationAt(0) instanceof GridEqualSpacingDecoration);
        // With switching disallowed, the layout item is hidden once the menu is rebuilt and the
        // looper idled.
        app.metadata.MetadataSetting.IsAllowSwitchLayout = false;
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_layout).isVisible());

        View movies = folders.getChildAt(0);
        // Child order is not fixed, so the Movies folder is found by its name.
        if (!((TextView) movies.findViewById(R.id.media_file_name)).getText().toString().equals("Movies")) {
            movies = folders.getChildAt(1);
        }
        movies.performClick();
        RecyclerView files = settle(2);
        assertEquals("Videos - Movies", activity.getSupportActionBar().getTitle());
        // 3000 ms and 65000 ms show as m:ss, "0:03" and "1:05".
        assertEquals("[0:03, 1:05]", rows(files, R.id.media_info_text));
        // Adapter item 1 and child 1 are taken to be the same file.
        assertPlays(((LocalMediaGridFragment) currentFragment()).adapter.getItem(1), files.getChildAt(1));

        activity.onBackPressed();
        // Back returns to the two folders.
        assertEquals(2, settle(2).getAdapter().getItemCount());
    }

    @Test
    public void imageFolderOpensTheViewerAtTheTappedImage() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        open("Local.Image");
        // No images exist yet, so settle(0) returns once the empty view shows.
        settle(0);
        assertEquals(View.VISIBLE, getView().findViewById(R.id.empty).getVisibility());

        for (String name : new String[] {"a.jpg", "b.jpg", "c.jpg"}) {
            insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Pictures/", name, "33", 0, 0);
        }
        // Pausing and resuming makes the screen load again and find the three inserted images.
        controller.pause().resume();
        settle(1).getChildAt(0).performClick();
        // One folder, then three files; the tap hits the second file.
        settle(3).getChildAt(1).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), intent.getComponent().getClassName());
        // Position 1 is the second of three images, shown by the viewer as "2 / 3".
        assertEquals(1, intent.getIntExtra("SELECTED_POSITION", -1));
        assertEquals(3, intent.getStringArrayListExtra("IMAGE_LINKS").size());
        assertTrue(intent.getBooleanExtra("SHOW_GALLERY_BUTTON", false));

        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
        assertEquals(1, ((ViewPager) viewer.findViewById(R.id.image_viewer_pager)).getCurrentItem());
        assertEquals("2 / 3", viewer.getSupportActionBar().getTitle());
    }

    @Test
    public void audioFolderShowsArtAndDurationAndPlays() {
        insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/", "song.mp3", "44", 120000, 7);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        open("Local.Audio");
        settle(1).getChildAt(0).performClick();
        RecyclerView files = settle(1);
        assertTrue(currentFragment() instanceof AudioImageGridFragment);
        // 120000 ms shows as "2:00".
        assertEquals("[2:00]", rows(files, R.id.media_folder_duration));
        // Album id 7 from the insert becomes the album art URI ending in 7.
        assertEquals("content://media/external/audio/albumart/7", ((AudioImageGridFragment) currentFragment()).adapter.getItem(0).thumbnailUrl);
        assertPlays(((AudioImageGridFragment) currentFragment()).adapter.getItem(0), files.getChildAt(0));
    }

    /** Taps a file's row: the player starts that file. */
    private void assertPlays(MediaStoreItem item, View row) {
        // Registers the file's source with ShadowMediaPlayer and gives its duration, so the shadow
        // player can prepare it when the row is tapped.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(new File(item.path))), new ShadowMediaPlayer.MediaInfo(item.duration, 0));
        row.performClick();
        assertEquals(item.name, app.player.getTitle());
        // Playback of a tapped row goes through the local media source.
        assertEquals(MediaPlayback.MediaSource.Local, app.mediaController.getMediaSource());
    }

    private void insert(Uri table, String dir, String file, String bucketId, int duration, long albumId) {
        DeviceMedia.insert(app, table, dir, file, bucketId, duration, albumId);
    }

    /** Starts the app and opens the first module of the type, as the home grid does. */
    private void open(String type) {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Opens only the first module of the type; when none matches, nothing is opened.
        for (Module module : app.dataManager.getModules()) {
            if (module.getType().equals(type)) {
                activity.openModule(type, module.getModuleId(), module.getGuid(), true, true);
                break;
            }
        }
        // Idling runs the fragment work that openModule posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment currentFragment() {
        Fragment container = activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
        // The local media screen lives in the content frame fragment's child fragment manager, not
        // the activity's.
        return container.getChildFragmentManager().findFragmentByTag("LocalMediaRootFragment");
    }

    private View getView() {
        return currentFragment().getView();
    }

    private RecyclerView list() {
        return getView().findViewById(R.id.recycler);
    }

    /** Lets the background load finish and lays out the list until it shows the expected rows. */
    private RecyclerView settle(int rows) {
        // Up to 1500 rounds of 20 ms of looper time plus 20 ms real sleep, about 30 s of wall time
        // at worst.
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The fragment or its view may not exist yet while the transaction is still pending.
            RecyclerView list = currentFragment() == null || getView() == null ? null : list();
            // Returns only at an exact child count; more or fewer rows keep it polling.
            if (list != null && list.getAdapter() != null && list.getChildCount() == rows) {
                return list;
            }
            // With zero rows expected the visible empty view also ends the wait, and the list
            // returned then may be null.
            if (rows == 0 && getView() != null && getView().findViewById(R.id.empty).getVisibility() == View.VISIBLE) {
                return list;
            }
            try {
                // The real sleep lets background loads progress, while idleFor only moves the
                // looper's clock.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Fails once every round has passed without the expected rows.
        throw new AssertionError("the list did not show " + rows + " rows");
    }

    /** The rows' texts of the given views, sorted. */
    private static String rows(RecyclerView list, int... ids) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            for (int id : ids) {
                // The chosen views' texts are joined with single spaces, as in "Movies 2".
                row.append(row.length() > 0 ? " " : "").append(((TextView) list.getChildAt(i).findViewById(id)).getText());
            }
            rows.add(row.toString());
        }
        // Sorting removes grid order from the comparison, giving strings such as "[DCIM 1, Movies
        // 2]".
        Collections.sort(rows);
        return rows.toString();
    }
}
