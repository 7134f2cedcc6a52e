/*
 * Boots the full app against local feed, Feedly, iTunes and forum servers and saves a PNG of the
 * screen. After the start-up syncs finish, it can open one module chosen by the start.module
 * system property, first seeding the MediaStore for local media modules. It then lets the UI
 * settle, draws the decor view into a bitmap and writes it to the path in start.out, which
 * defaults to screen.png.
 */
package com.appyet;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.appyet.activity.MainActivity;
import com.appyet.data.Module;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import standin.feedly.FeedlyServer;
import standin.feeds.FeedHostServer;
import standin.itunes.ITunesServer;
import standin.forum.ForumServer;

/** The start command's runner (tools/start.sh): not a test, surefire does not pick it up. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
        FeedHostServer feedHost = new FeedHostServer();
        feedHost.start();
        app.settings.setFeedHostUrl(feedHost.getBaseUrl());
        // The Feedly and iTunes servers are built with the feed host's URL, which is read only
        // after that host has started.
        FeedlyServer feedly = new FeedlyServer(feedHost.getBaseUrl());
        feedly.start();
        app.settings.setFeedlyBaseUrl(feedly.getBaseUrl());
        ITunesServer iTunes = new ITunesServer(feedHost.getBaseUrl());
        iTunes.start();
        app.settings.setITunesBaseUrl(iTunes.getBaseUrl());
        ForumServer forumServer = new ForumServer();
        forumServer.start();
        app.settings.setForumBaseUrl(forumServer.getBaseUrl());
        // Fresco's native memory and JPEG transcoder do not load on the JVM host: Java buffers instead.
        Fresco.shutDown();
        Fresco.initialize(app, ImagePipelineConfig.newBuilder(app).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .experiment().setNativeCodeDisabled(true).build());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits up to 1500 rounds of 20 ms, about 30 seconds, while any sync is active; this wait
        // never fails, and on timeout the capture simply goes ahead.
        for (int i = 0; i < 1500 && app.getActiveSyncCount() > 0; i++) {
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        activity.updateUnreadCounts();
        // Granted before any module opens, so a local media module finds the storage permission
        // already held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        String name = System.getProperty("start.module", "");
        for (Module module : app.dataManager.getModules()) {
            // An empty property matches nothing, leaving the home screen in the capture; otherwise
            // a module matches on its name ignoring case or on its exact type, and the first match
            // wins.
            if (!name.isEmpty() && (name.equalsIgnoreCase(module.getName()) || name.equals(module.getType()))) {
                DeviceMedia.insertSamples(app, module.getType());
                activity.openModule(module.getType(), module.getModuleId(), module.getGuid(), true, true);
                break;
            }
        }
        // Sixty rounds of a 20 ms sleep plus 50 ms of looper time: about 1.2 s of real time and 3
        // s of main-thread clock for loads and animations.
        for (int i = 0; i < 60; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // The first draw starts the images' fade-in: draw again once it is over.
        root.draw(new Canvas(bitmap));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        root.draw(new Canvas(bitmap));
        String out = System.getProperty("start.out", "screen.png");
        // PNG is lossless, so the quality argument 100 has no effect; a relative path lands in the
        // working directory.
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Saved " + out);
    }
}
