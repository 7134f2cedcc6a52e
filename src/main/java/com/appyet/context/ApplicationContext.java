package com.appyet.context;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.appyet.data.Feed;
import com.appyet.data.Module;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.manager.DataManager;
import com.appyet.manager.AppConfig;
import com.appyet.manager.FeedCache;
import com.appyet.manager.ForumManager;
import com.appyet.manager.ForumSession;
import com.appyet.manager.MediaController;
import com.appyet.manager.ModuleManager;
import com.appyet.manager.Player;
import com.appyet.manager.Settings;
import com.appyet.manager.SyncManager;
import com.appyet.manager.ThemeManager;
import com.appyet.metadata.Metadata;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;

import androidx.recyclerview.widget.RecyclerView;

import app.ads.AdManager;
import app.analytics.Analytics;
import app.analytics.ScreenTracker;
import app.core.data.FileManager;
import app.feed.config.ThumbnailSettings;

/** The Application: creates the managers that the screens reach through it. */
public class ApplicationContext extends Application {
    public Settings settings;
    public Metadata metadata;
    public DataManager dataManager;
    public ModuleManager moduleManager;
    public FeedCache feedCache;
    public ThemeManager themeManager;
    public MediaController mediaController;
    public SyncManager syncManager;
    /** The action of the broadcast that SyncManager sends when a sync ends. */
    public String syncAction;
    /** Screens reload on the sync broadcast. */
    public boolean syncEnabled = true;
    /** True once the first start has imported the metadata into the database. */
    public boolean isReady;
    /** The stored module of type Home. */
    public Module homeModule;
    /** Ads stand-in: no ads are shown. */
    public AdManager adManager, featuredMagazineAdManager, featuredListAdManager, magazineAdManager, listAdManager;
    /** Billing stand-in: unpaid, so the ad slots stay (and stay empty). */
    public boolean adFree;
    public ForumManager forumManager;
    public ForumSession forumSession = new ForumSession();
    public AppConfig config = new AppConfig();

    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this);
        settings = new Settings(this);
        try (Reader reader = new InputStreamReader(getAssets().open("metadata.json"), "UTF-8")) {
            metadata = new Gson().fromJson(reader, Metadata.class);
        } catch (Exception e) {
            throw new IllegalStateException("assets/metadata.json unreadable", e);
        }
        dataManager = new DataManager(this);
        moduleManager = new ModuleManager(this);
        feedCache = new FeedCache(this);
        themeManager = new ThemeManager(settings, metadata.Theme);
        mediaController = new MediaController();
        player = new Player(this);
        mediaController.player = player;
        adManager = new AdManager();
        featuredMagazineAdManager = new AdManager();
        featuredListAdManager = new AdManager();
        magazineAdManager = new AdManager();
        listAdManager = new AdManager();
        syncManager = new SyncManager(this);
        forumManager = new ForumManager(this);
        syncAction = getPackageName() + ".SYNC_DONE";
        fileManager = new FileManager(this);
        ExoDownLoadManger.init(this);
        isReady = settings.isReady();
        if (isReady) {
            findHomeModule();
        }
    }

    /** Keeps the stored Home module in homeModule. */
    public void findHomeModule() {
        for (Module module : dataManager.getModules()) {
            if ("Home".equals(module.getType())) {
                homeModule = module;
            }
        }
    }

    /** Sync jobs queued or running. */
    public int getActiveSyncCount() {
        return syncManager.activeJobs.get();
    }

    /** Images of a module tile, best first: launcher tiles start with the module icon, small icons with the feed's own. */
    public ArrayList<String> getModuleImageUrls(Module module, Feed feed, ThumbnailSettings.ThumbnailSize size) {
        ArrayList<String> urls = new ArrayList<>();
        if (feed != null) {
            if (feed.getFavIcon() != null && feed.getFavIcon().startsWith("http")) {
                urls.add(feed.getFavIcon());
            }
            if (feed.getImageLink() != null && feed.getImageLink().startsWith("http")) {
                urls.add(feed.getImageLink());
            }
        }
        if (module != null && module.getIcon() != null) {
            String icon = module.getIcon();
            String url = icon.startsWith("http") ? icon : "asset:///launcher/" + icon.replace(".png", ".webp");
            urls.add(size == ThumbnailSettings.ThumbnailSize.Launcher ? 0 : urls.size(), url);
        }
        return urls;
    }

    /** The fallback image of a media tile. */
    public String getDefaultImageUrl(String name) {
        return "asset:///launcher/image.webp";
    }

    public boolean isRtl() {
        return getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /** Screens start activities on the Application context: give them a task. */
    @Override
    public void startActivity(Intent intent) {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) == 0) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        super.startActivity(intent);
    }

    /** Billing stand-in: unpaid. */
    public com.appyet.manager.PremiumManager premiumManager = new com.appyet.manager.PremiumManager();
    /** The state of the page that the home pager shows. */
    public com.appyet.manager.ContentManager contentManager = new com.appyet.manager.ContentManager();

    /** The playback engine (player sheet, sleep timer). */
    public Player player;
    /** The article whose enclosure plays, or null; set by the player. */
    public Long currentPlayingItemId;
    /** 1 playing, 2 paused, 0 idle; set by the player. */
    public int playbackState;

    /** Row views shared by the article lists. */
    public RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool();

    {
        // Not their header rows (types -1, -2): each list's header is its own room for the app bar.
        recycledViewPool.setMaxRecycledViews(-1, 0);
        recycledViewPool.setMaxRecycledViews(-2, 0);
    }
    /** 2 = compact app bar: the header row of a list is 48 dp tall instead of 56 dp. */
    public int actionBarMode;
    /** Analytics stand-ins (stubs/app/analytics): they keep the last screen in memory. */
    public Analytics analytics = new Analytics();
    public ScreenTracker screenTracker = new ScreenTracker();

    /** On low memory: drops the decoded images held in memory. */
    public void clearCache() {
        Fresco.getImagePipeline().clearMemoryCaches();
    }

    /** Set while the image viewer shows, so the screen below skips its refresh on the next resume. */
    public boolean skipResumeRefresh;

    /** The files of the download folder (Downloads module). */
    public FileManager fileManager;
}
