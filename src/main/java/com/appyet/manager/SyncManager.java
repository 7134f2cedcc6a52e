package com.appyet.manager;

import android.content.Intent;
import android.text.Html;
import app.util.ErrorLogger;
import app.util.GuidUtil;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.model.ChannelGroupData;
import app.parser.xml.AtomParser;
import app.parser.xml.FeedParser;
import app.parser.xml.FeedResult;
import app.parser.xml.RdfParser;
import app.parser.xml.RssParser;

/** Fetches the feeds of the modules in the background, stores their new articles and tells the screens. */
public class SyncManager {
    private static final Pattern IMAGE = Pattern.compile("<img[^>]+src\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    private final ApplicationContext appContext;
    /** One job at a time, so that two syncs never store the same article twice. */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "sync");
        thread.setDaemon(true);
        return thread;
    });
    /** Jobs queued or running (appContext.getActiveSyncCount()). */
    public final AtomicInteger activeJobs = new AtomicInteger();

    public SyncManager(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /** Syncs the feeds of a module (a FeedGroup: of its member modules; null: of every Feed and Media module). */
    public void syncModule(final Long moduleId, final boolean forced) {
        activeJobs.incrementAndGet();
        executor.execute(() -> {
            try {
                List<Long> moduleIds = getModuleIds(moduleId);
                for (Feed feed : appContext.dataManager.getFeeds()) {
                    if (moduleIds.contains(feed.getModuleId())) {
                        try {
                            syncFeed(feed);
                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                        }
                    }
                }
                Intent intent = new Intent(appContext.syncAction);
                intent.setPackage(appContext.getPackageName());
                if (moduleId != null) {
                    intent.putExtra("moduleid", moduleId.longValue());
                }
                intent.putExtra("forced", forced);
                intent.putExtra("SHOW_MESSAGE", forced);
                appContext.sendBroadcast(intent);
            } finally {
                activeJobs.decrementAndGet();
            }
        });
    }

    private List<Long> getModuleIds(Long moduleId) {
        List<Long> moduleIds = new ArrayList<>();
        for (Module module : appContext.dataManager.getModules()) {
            if (moduleId == null && ("Feed".equals(module.getType()) || "Media".equals(module.getType()))) {
                moduleIds.add(module.getModuleId());
            } else if (module.getModuleId().equals(moduleId) && "FeedGroup".equals(module.getType())) {
                ChannelGroupData group = new Gson().fromJson(module.getJsonData(), ChannelGroupData.class);
                if (group != null && group.moduleIds != null) {
                    moduleIds.addAll(group.moduleIds);
                }
            } else if (module.getModuleId().equals(moduleId)) {
                moduleIds.add(moduleId);
            }
        }
        return moduleIds;
    }

    /** Parses the feed (by its kind; unknown: RSS, then Atom, then RDF) and stores the articles not stored yet. */
    private void syncFeed(Feed feed) {
        FeedParser[] parsers = {new RssParser(appContext), new AtomParser(appContext), new RdfParser(appContext)};
        Feed.FeedTypeEnum[] types = {Feed.FeedTypeEnum.RSS, Feed.FeedTypeEnum.ATOM, Feed.FeedTypeEnum.RDF};
        for (int i = 0; i < parsers.length; i++) {
            if (feed.getFeedType() != null && feed.getFeedType() != types[i]) {
                continue;
            }
            FeedResult result = parsers[i].parse(feed);
            if (result.getStatus() == FeedResult.Status.NoChange) {
                return;
            }
            if (result.getStatus() == FeedResult.Status.Success) {
                feed.setFeedType(types[i]);
                List<FeedItem> items = new ArrayList<>();
                for (FeedItem item : feed.getFeedItems()) {
                    attachFeed(feed, item);
                    if (!appContext.dataManager.hasFeedItem(feed.getFeedId(), item.getGuid())) {
                        items.add(item);
                    }
                }
                processFeedItems(items, true);
                appContext.dataManager.updateFeed(feed);
                return;
            }
        }
    }

    /** Gives the item its feed; an item without a Guid is known by its Link. */
    public void attachFeed(Feed feed, FeedItem item) {
        item.setFeed(feed);
        if (item.getGuid() == null) {
            item.setGuid(item.getLink());
        }
    }

    /**
     * Derives what the lists show from the parsed description: the first three images as thumbnails
     * (a media:thumbnail first), the MD5 of the thumbnail, and the snippet as plain text of at most
     * 200 characters. save stores the items as new articles.
     */
    public void processFeedItems(List<FeedItem> items, boolean save) {
        for (FeedItem item : items) {
            String html = item.getSnippet() == null ? "" : item.getSnippet();
            List<String> images = new ArrayList<>();
            if (item.getThumbnail() != null) {
                images.add(item.getThumbnail());
            }
            Matcher matcher = IMAGE.matcher(html);
            while (matcher.find() && images.size() < 3) {
                images.add(matcher.group(1));
            }
            item.setThumbnail(images.size() > 0 ? images.get(0) : null);
            item.setThumbnail1(images.size() > 1 ? images.get(1) : null);
            item.setThumbnail2(images.size() > 2 ? images.get(2) : null);
            item.setThumbnailMD5(images.size() > 0 ? GuidUtil.create(images.get(0)) : null);
            String text = Html.fromHtml(html).toString().replace('\uFFFC', ' ').replaceAll("\\s+", " ").trim();
            item.setSnippet(text.length() > 200 ? text.substring(0, 200) : text);
            if (save) {
                appContext.dataManager.insertFeedItem(item);
            }
        }
    }
}
