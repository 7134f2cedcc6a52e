/*
 * Wraps one SQLite file, opened through SQLiteOpenHelper, with four tables. Module holds channels
 * and their flags. Feed holds a module's feeds. FeedItem holds articles, which are soft-deleted
 * through IsDeleted. Web holds a module's page data. Feeds link to modules and articles to feeds
 * by id columns, so article queries reach a module through a FeedId IN (SELECT FeedId FROM Feed
 * WHERE ModuleId ...) subquery. Reads map cursor rows into new objects through the string, bool
 * and integer helpers. Writes build ContentValues and store the generated row id back into the
 * object passed in. Article lists pass through queryFeedItems, which adds ordering and
 * LIMIT/OFFSET paging.
 */
package com.appyet.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.data.Web;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.model.ChannelGroupData;

/** The app's store of modules, feeds, articles and web pages (one shared SQLite database). */
public class DataManager extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "appyet.db";
    /**
     * onUpgrade is empty, so raising this version runs no schema steps on existing databases.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Read for the hide-read and sort-order settings when article lists are built.
     */
    private final ApplicationContext context;

    public DataManager(ApplicationContext context) {
        // The file is opened lazily by the first getReadableDatabase or getWritableDatabase call,
        // and onCreate runs then if the file is new.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The flag columns are INTEGER 0/1 because SQLite has no boolean type. ContentValues
        // Booleans are stored as 1 or 0, and bool() reads any non-zero value as true.
        db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY AUTOINCREMENT, Guid TEXT, Type TEXT, Name TEXT,"
                + " Icon TEXT, GroupName TEXT, SortOrder INTEGER DEFAULT 0, Layout TEXT, JsonData TEXT, StatusLabel TEXT,"
                + " IsAdded INTEGER DEFAULT 0, IsTab INTEGER DEFAULT 0, TabOrder INTEGER DEFAULT 0, IsStickyOnTop INTEGER DEFAULT 0,"
                + " IsCreatedByUser INTEGER DEFAULT 0, IsExplorable INTEGER DEFAULT 0, IsCheckable INTEGER DEFAULT 0,"
                + " IsHomeLauncherVisible INTEGER DEFAULT 0, IsActive INTEGER DEFAULT 1)");
        db.execSQL("CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY AUTOINCREMENT, ModuleId INTEGER, Guid TEXT, Link TEXT,"
                + " WebLink TEXT, Title TEXT, FavIcon TEXT, ImageLink TEXT, FeedType TEXT, ETag TEXT, LastModified TEXT,"
                + " IsCreatedByUser INTEGER DEFAULT 0, IsTextRTL INTEGER DEFAULT 0, IsOpenLinkExtBrowser INTEGER DEFAULT 0,"
                + " IsShowPublisher INTEGER DEFAULT 0, IsShowPubDate INTEGER DEFAULT 0, IsModuleImageDefault INTEGER DEFAULT 0)");
        // PubDate holds epoch milliseconds from Date.getTime(). The enclosure duration and
        // position may be NULL, and integer() keeps that as null.
        db.execSQL("CREATE TABLE FeedItem (FeedItemId INTEGER PRIMARY KEY AUTOINCREMENT, FeedId INTEGER, Guid TEXT, Title TEXT,"
                + " Link TEXT, Snippet TEXT, PubDate INTEGER, IsRead INTEGER DEFAULT 0, IsStar INTEGER DEFAULT 0,"
                + " IsDeleted INTEGER DEFAULT 0, EnclosureLink TEXT, EnclosureType TEXT, EnclosureDuration INTEGER,"
                + " EnclosureCurrentPosition INTEGER, Thumbnail TEXT, Thumbnail1 TEXT, Thumbnail2 TEXT, ThumbnailMD5 TEXT,"
                + " ArticleStatus TEXT)");
        // This index serves the per-feed unread counts and the FeedId IN (...) filters used by
        // every article list.
        db.execSQL("CREATE INDEX FeedItem_FeedId ON FeedItem (FeedId)");
        db.execSQL("CREATE TABLE Web (WebId INTEGER PRIMARY KEY AUTOINCREMENT, ModuleId INTEGER, Guid TEXT, Type TEXT, Data TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The database is shared by the whole app: it is never closed. */
    public void release() {
    }

    // ---- Modules

    public List<Module> getModules() {
        return queryModules("SELECT * FROM Module WHERE IsActive = 1 ORDER BY SortOrder", null);
    }

    public List<Module> getExploreModules() {
        // Orders by TabOrder, which saveModuleOrder writes, and then by SortOrder to break ties.
        return queryModules("SELECT * FROM Module WHERE IsActive = 1 ORDER BY TabOrder, SortOrder", null);
    }

    public List<Module> getModulesByGuid(String guid) {
        // Also matches inactive modules, and can return several rows because the schema does not
        // make Guid unique.
        return queryModules("SELECT * FROM Module WHERE Guid = ?", new String[]{guid});
    }

    public Module getModule(Long moduleId) {
        // A missing id gives null rather than an exception.
        List<Module> modules = queryModules("SELECT * FROM Module WHERE ModuleId = ?", new String[]{String.valueOf(moduleId)});
        return modules.isEmpty() ? null : modules.get(0);
    }

    public void insertModule(Module module) {
        ContentValues values = new ContentValues();
        values.put("Guid", module.getGuid());
        values.put("Type", module.getType());
        values.put("Name", module.getName());
        values.put("Icon", module.getIcon());
        values.put("GroupName", module.getGroupName());
        values.put("SortOrder", module.getSortOrder());
        values.put("Layout", module.getLayout());
        values.put("JsonData", module.getJsonData());
        values.put("StatusLabel", module.getStatusLabel());
        values.put("IsAdded", module.getIsAdded());
        values.put("IsTab", module.getIsTab());
        values.put("TabOrder", module.getTabOrder());
        values.put("IsStickyOnTop", module.getIsStickyOnTop());
        values.put("IsCreatedByUser", module.getIsCreatedByUser());
        values.put("IsExplorable", module.getIsExplorable());
        values.put("IsCheckable", module.getIsCheckable());
        values.put("IsHomeLauncherVisible", module.getIsHomeLauncherVisible());
        values.put("IsActive", module.getIsActive());
        // insert returns the new row id, or -1 when the insert fails, and that value becomes the
        // module's id.
        module.setModuleId(getWritableDatabase().insert("Module", null, values));
    }

    public void deleteModule(Long moduleId) {
        // Only the Module row is removed; Feed and Web rows with this ModuleId are not touched
        // here.
        getWritableDatabase().delete("Module", "ModuleId = ?", new String[]{String.valueOf(moduleId)});
    }

    public void setModuleActive(Long moduleId, boolean active) {
        updateModule(moduleId, "IsActive", active);
    }

    public void setModuleSticky(Long moduleId, boolean sticky) {
        updateModule(moduleId, "IsStickyOnTop", sticky);
    }

    public void setModuleAdded(Long moduleId, boolean added) {
        updateModule(moduleId, "IsAdded", added);
    }

    /**
     * Each id is a separate update outside any transaction, so a failure partway leaves the
     * earlier ids already changed.
     */
    public void setModulesAdded(List<Long> moduleIds, boolean added) {
        for (Long moduleId : moduleIds) {
            setModuleAdded(moduleId, added);
        }
    }

    public void setModuleTab(Long moduleId, boolean tab) {
        updateModule(moduleId, "IsTab", tab);
    }

    /**
     * Both flags change in a single UPDATE, so no reader sees one flag changed without the other.
     */
    public void setModuleTabAndAdded(Long moduleId, boolean tab, boolean added) {
        ContentValues values = new ContentValues();
        values.put("IsTab", tab);
        values.put("IsAdded", added);
        getWritableDatabase().update("Module", values, "ModuleId = ?", new String[]{String.valueOf(moduleId)});
    }

    /**
     * Writes each id's list position as its TabOrder, so the first id gets 0 and the third gets 2.
     * The writes share one transaction, so a failure leaves the old order intact. Ids that are not
     * in the list keep their TabOrder.
     */
    public void saveModuleOrder(List<Long> moduleIds) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (int i = 0; i < moduleIds.size(); i++) {
                ContentValues values = new ContentValues();
                values.put("TabOrder", i);
                db.update("Module", values, "ModuleId = ?", new String[]{String.valueOf(moduleIds.get(i))});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Rewrites a module's name and JSON payload, such as a FeedGroup's JSON, which markModuleRead
     * parses into ChannelGroupData.
     */
    public void updateFeedGroup(Long moduleId, String name, String jsonData) {
        ContentValues values = new ContentValues();
        values.put("Name", name);
        values.put("JsonData", jsonData);
        getWritableDatabase().update("Module", values, "ModuleId = ?", new String[]{String.valueOf(moduleId)});
    }

    /** Drops the articles and feeds of unsubscribed modules. */
    public void cleanUp() {
        SQLiteDatabase db = getWritableDatabase();
        // Articles are deleted first because their subquery finds feeds through Feed.ModuleId,
        // which would match nothing once those Feed rows were gone. Module and Web rows stay.
        db.execSQL("DELETE FROM FeedItem WHERE FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId IN"
                + " (SELECT ModuleId FROM Module WHERE IsActive = 0))");
        db.execSQL("DELETE FROM Feed WHERE ModuleId IN (SELECT ModuleId FROM Module WHERE IsActive = 0)");
    }

    /**
     * The Boolean is stored as 1 or 0.
     */
    private void updateModule(Long moduleId, String column, boolean value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        getWritableDatabase().update("Module", values, "ModuleId = ?", new String[]{String.valueOf(moduleId)});
    }

    private List<Module> queryModules(String sql, String[] args) {
        List<Module> modules = new ArrayList<>();
        // try-with-resources closes the cursor even when a lookup throws; getColumnIndexOrThrow
        // throws if a column is missing.
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                Module m = new Module();
                m.setModuleId(c.getLong(c.getColumnIndexOrThrow("ModuleId")));
                m.setGuid(string(c, "Guid"));
                m.setType(string(c, "Type"));
                m.setName(string(c, "Name"));
                m.setIcon(string(c, "Icon"));
                m.setGroupName(string(c, "GroupName"));
                m.setSortOrder(c.getInt(c.getColumnIndexOrThrow("SortOrder")));
                m.setLayout(string(c, "Layout"));
                m.setJsonData(string(c, "JsonData"));
                m.setStatusLabel(string(c, "StatusLabel"));
                m.setIsAdded(bool(c, "IsAdded"));
                m.setIsTab(bool(c, "IsTab"));
                m.setTabOrder(c.getInt(c.getColumnIndexOrThrow("TabOrder")));
                m.setIsStickyOnTop(bool(c, "IsStickyOnTop"));
                m.setIsCreatedByUser(bool(c, "IsCreatedByUser"));
                m.setIsExplorable(bool(c, "IsExplorable"));
                m.setIsCheckable(bool(c, "IsCheckable"));
                m.setIsHomeLauncherVisible(bool(c, "IsHomeLauncherVisible"));
                m.setIsActive(bool(c, "IsActive"));
                modules.add(m);
            }
        }
        return modules;
    }

    // ---- Feeds and web pages

    /** Every feed with its count of unread articles. */
    public List<Feed> getFeeds() {
        List<Feed> feeds = new ArrayList<>();
        // The correlated subquery counts, per feed, the articles that are neither read nor
        // deleted; a feed with none gets 0 and is still listed.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT Feed.*, (SELECT COUNT(*) FROM FeedItem"
                + " WHERE FeedItem.FeedId = Feed.FeedId AND IsRead = 0 AND IsDeleted = 0) AS UnreadCount FROM Feed", null)) {
            while (c.moveToNext()) {
                Feed f = new Feed();
                f.setFeedId(c.getLong(c.getColumnIndexOrThrow("FeedId")));
                f.setModuleId(c.getLong(c.getColumnIndexOrThrow("ModuleId")));
                f.setGuid(string(c, "Guid"));
                f.setLink(string(c, "Link"));
                f.setWebLink(string(c, "WebLink"));
                f.setTitle(string(c, "Title"));
                f.setFavIcon(string(c, "FavIcon"));
                f.setImageLink(string(c, "ImageLink"));
                String feedType = string(c, "FeedType");
                // FeedType holds the enum constant's name, written through name() by insertFeed
                // and updateFeed; valueOf throws on any other text.
                f.setFeedType(feedType == null ? null : Feed.FeedTypeEnum.valueOf(feedType));
                f.setETag(string(c, "ETag"));
                f.setLastModified(string(c, "LastModified"));
                f.setIsCreatedByUser(bool(c, "IsCreatedByUser"));
                f.setIsTextRTL(bool(c, "IsTextRTL"));
                f.setIsOpenLinkExtBrowser(bool(c, "IsOpenLinkExtBrowser"));
                f.setIsShowPublisher(bool(c, "IsShowPublisher"));
                f.setIsShowPubDate(bool(c, "IsShowPubDate"));
                f.setIsModuleImageDefault(bool(c, "IsModuleImageDefault"));
                f.setUnreadCount(c.getInt(c.getColumnIndexOrThrow("UnreadCount")));
                feeds.add(f);
            }
        }
        return feeds;
    }

    public void insertFeed(Feed feed) {
        ContentValues values = new ContentValues();
        values.put("ModuleId", feed.getModuleId());
        values.put("Guid", feed.getGuid());
        values.put("Link", feed.getLink());
        values.put("WebLink", feed.getWebLink());
        values.put("Title", feed.getTitle());
        values.put("FavIcon", feed.getFavIcon());
        values.put("ImageLink", feed.getImageLink());
        // Stored by name so that getFeeds can turn it back into the enum with valueOf.
        values.put("FeedType", feed.getFeedType() == null ? null : feed.getFeedType().name());
        values.put("ETag", feed.getETag());
        values.put("LastModified", feed.getLastModified());
        values.put("IsCreatedByUser", feed.getIsCreatedByUser());
        values.put("IsTextRTL", feed.getIsTextRTL());
        values.put("IsOpenLinkExtBrowser", feed.getIsOpenLinkExtBrowser());
        values.put("IsShowPublisher", feed.getIsShowPublisher());
        values.put("IsShowPubDate", feed.getIsShowPubDate());
        values.put("IsModuleImageDefault", feed.getIsModuleImageDefault());
        feed.setFeedId(getWritableDatabase().insert("Feed", null, values));
    }

    /** Writes back what a sync learns of a feed: its title, links, kind and ETag / Last-Modified. */
    public void updateFeed(Feed feed) {
        // ModuleId, Guid, Link, ImageLink and the flag columns keep their inserted values.
        ContentValues values = new ContentValues();
        values.put("Title", feed.getTitle());
        values.put("WebLink", feed.getWebLink());
        values.put("FavIcon", feed.getFavIcon());
        values.put("FeedType", feed.getFeedType() == null ? null : feed.getFeedType().name());
        values.put("ETag", feed.getETag());
        values.put("LastModified", feed.getLastModified());
        getWritableDatabase().update("Feed", values, "FeedId = ?", new String[]{String.valueOf(feed.getFeedId())});
    }

    public Web getWebByModuleId(Long moduleId) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM Web WHERE ModuleId = ?",
                new String[]{String.valueOf(moduleId)})) {
            // Only the first row for the module is read, and the result is null when the module
            // has none.
            if (!c.moveToFirst()) {
                return null;
            }
            Web web = new Web();
            web.setWebId(c.getLong(c.getColumnIndexOrThrow("WebId")));
            web.setModuleId(c.getLong(c.getColumnIndexOrThrow("ModuleId")));
            web.setGuid(string(c, "Guid"));
            web.setType(string(c, "Type"));
            web.setData(string(c, "Data"));
            return web;
        }
    }

    public void insertWeb(Web web) {
        ContentValues values = new ContentValues();
        values.put("ModuleId", web.getModuleId());
        values.put("Guid", web.getGuid());
        values.put("Type", web.getType());
        values.put("Data", web.getData());
        // Stores the new row id, or -1 if the insert failed.
        web.setWebId(getWritableDatabase().insert("Web", null, values));
    }

    // ---- Articles

    public List<FeedItem> getFeedItemsByModule(Long moduleId, long limit, long offset) {
        // limit and offset page the list; queryFeedItemList adds the deleted and hide-read filters
        // and the sort order.
        return queryFeedItemList("FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)",
                new String[]{String.valueOf(moduleId)}, limit, offset);
    }

    public List<FeedItem> getFeedItemsByGroup(ChannelGroupData group, long limit, long offset) {
        // A group with no member list gets zero ids, which placeholders turns into IN (NULL); that
        // matches no row, so the result is empty.
        List<Long> moduleIds = group.moduleIds != null ? group.moduleIds : new ArrayList<Long>();
        return queryFeedItemList("FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId IN (" + placeholders(moduleIds.size()) + "))",
                strings(moduleIds), limit, offset);
    }

    public List<FeedItem> getAllFeedItems(long limit, long offset) {
        // Covers only the articles of active modules.
        return queryFeedItemList("FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId IN (SELECT ModuleId FROM Module WHERE IsActive = 1))",
                null, limit, offset);
    }

    public List<FeedItem> searchFeedItems(String term, long limit, long offset) {
        // The term is bound as an argument inside %...%, so a % or _ in it still acts as a LIKE
        // wildcard, and SQLite LIKE ignores case for ASCII letters.
        return queryFeedItemList("(Title LIKE ? OR Snippet LIKE ?)",
                new String[]{"%" + term + "%", "%" + term + "%"}, limit, offset);
    }

    public List<FeedItem> getFeedItemsWhere(String where, List<Long> ids, long limit, long offset) {
        // The where text becomes part of the SQL, and only the ids are bound. No deleted or read
        // filter is added, and an empty id list gives IN (NULL), which returns nothing.
        return queryFeedItems("(" + where + ") AND FeedItemId IN (" + placeholders(ids.size()) + ")", strings(ids),
                sortOrder(), limit, offset);
    }

    /** The same articles read again from the database, in the same order (nulls and synthetic ids skipped). */
    public List<FeedItem> reloadFeedItems(List<FeedItem> items) {
        List<FeedItem> reloaded = new ArrayList<>();
        for (FeedItem item : items) {
            if (item == null || item.getFeedItemId() == null || item.getFeedItemId() < 0L) {
                continue;
            }
            // Each id is a separate query with no ordering and limit 1. An id whose row is gone is
            // dropped, so the result can be shorter than the input.
            List<FeedItem> found = queryFeedItems("FeedItemId = ?", new String[]{String.valueOf(item.getFeedItemId())},
                    null, 1, 0);
            if (!found.isEmpty()) {
                reloaded.add(found.get(0));
            }
        }
        return reloaded;
    }

    /** Articles of a FeedQuery: the metadata's condition over FeedItem. */
    List<FeedItem> queryFeedItems(String query, long limit, long offset) {
        // Deleted rows are excluded and the newest article comes first whatever the sort setting
        // is; the hide-read setting is not applied.
        return queryFeedItems("IsDeleted = 0 AND (" + query + ")", null, "PubDate DESC", limit, offset);
    }

    public void insertFeedItem(FeedItem item) {
        ContentValues values = new ContentValues();
        // getFeed() must be set, because its FeedId is what links the article to its feed.
        values.put("FeedId", item.getFeed().getFeedId());
        values.put("Guid", item.getGuid());
        values.put("Title", item.getTitle());
        values.put("Link", item.getLink());
        values.put("Snippet", item.getSnippet());
        // A null date is stored as NULL, and the reader turns NULL back into null.
        values.put("PubDate", item.getPubDate() == null ? null : item.getPubDate().getTime());
        values.put("IsRead", item.getIsRead());
        values.put("IsStar", item.getIsStar());
        values.put("IsDeleted", item.getIsDeleted());
        values.put("EnclosureLink", item.getEnclosureLink());
        values.put("EnclosureType", item.getEnclosureType());
        values.put("EnclosureDuration", item.getEnclosureDuration());
        values.put("EnclosureCurrentPosition", item.getEnclosureCurrentPosition());
        values.put("Thumbnail", item.getThumbnail());
        values.put("Thumbnail1", item.getThumbnail1());
        values.put("Thumbnail2", item.getThumbnail2());
        values.put("ThumbnailMD5", item.getThumbnailMD5());
        // getArticleStatus() must not be null; it is stored by name so the reader can restore it
        // with valueOf.
        values.put("ArticleStatus", item.getArticleStatus().name());
        item.setFeedItemId(getWritableDatabase().insert("FeedItem", null, values));
    }

    /** True when the feed already holds (or held: deleted rows stay) an article with this Guid. */
    public boolean hasFeedItem(Long feedId, String guid) {
        // The count includes deleted rows, so a Guid whose article was deleted still counts as
        // present for any caller that checks here before inserting.
        return count("SELECT COUNT(*) FROM FeedItem WHERE FeedId = ? AND Guid = ?", new String[]{String.valueOf(feedId), guid}) > 0;
    }

    public void updateStar(Long feedItemId, boolean star) {
        // Stored as 1 or 0 through the Integer form of updateFeedItem.
        updateFeedItem(feedItemId, "IsStar", star ? 1 : 0);
    }

    public void updateRead(FeedItem item, boolean read) {
        updateFeedItem(item.getFeedItemId(), "IsRead", read ? 1 : 0);
    }

    public void updateEnclosurePosition(Long feedItemId, Integer position) {
        // A null position writes NULL, which integer() reads back as null.
        updateFeedItem(feedItemId, "EnclosureCurrentPosition", position);
    }

    /** deleted = false undoes a delete. */
    public void deleteFeedItem(FeedItem item, boolean deleted) {
        updateFeedItem(item.getFeedItemId(), "IsDeleted", deleted ? 1 : 0);
    }

    /**
     * Returns the number of rows actually changed, which can be smaller than the number of items
     * when an id no longer exists; the whole batch commits as one transaction.
     */
    public int deleteFeedItems(List<FeedItem> items, boolean deleted) {
        int count = 0;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (FeedItem item : items) {
                // updateFeedItem fetches the same writable database, so its updates join this
                // transaction.
                count += updateFeedItem(item.getFeedItemId(), "IsDeleted", deleted ? 1 : 0);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    public void markFeedItemsRead(List<FeedItem> items) {
        SQLiteDatabase db = getWritableDatabase();
        // One transaction makes the batch a single commit rather than one per item; null items and
        // items without ids are skipped.
        db.beginTransaction();
        try {
            for (FeedItem item : items) {
                if (item != null && item.getFeedItemId() != null) {
                    updateFeedItem(item.getFeedItemId(), "IsRead", 1);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Marks the articles of a module read; for a FeedGroup, those of its member modules. */
    public void markModuleRead(Long moduleId) {
        // A plain module marks its own feeds' articles. For a FeedGroup, the member list replaces
        // this id, because the group's articles belong to its member modules. A null group or
        // member list leaves an empty list, so IN (NULL) marks nothing.
        List<Long> moduleIds = new ArrayList<>();
        moduleIds.add(moduleId);
        Module module = getModule(moduleId);
        if (module != null && "FeedGroup".equals(module.getType())) {
            ChannelGroupData group = new Gson().fromJson(module.getJsonData(), ChannelGroupData.class);
            moduleIds = group != null && group.moduleIds != null ? group.moduleIds : new ArrayList<Long>();
        }
        // IsDeleted is not checked, so deleted articles are marked read too.
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE FeedId IN (SELECT FeedId FROM Feed"
                + " WHERE ModuleId IN (" + placeholders(moduleIds.size()) + "))", strings(moduleIds));
    }

    /** Marks every article read. */
    public void refreshAllFeeds() {
        // Updates every FeedItem row, deleted ones included, and fetches nothing.
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1");
    }

    /** Marks the articles of a metadata query read. */
    public void executeQuery(String query) {
        // query is a condition over FeedItem columns; the parentheses keep any OR in it grouped.
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE (" + query + ")");
    }

    /** Unread articles of a metadata query. */
    public Long countQuery(String query) {
        // The parentheses stop an OR in query from escaping the unread and not-deleted filters.
        return count("SELECT COUNT(*) FROM FeedItem WHERE IsRead = 0 AND IsDeleted = 0 AND (" + query + ")", null);
    }

    /** Unread articles of the modules' feeds. */
    public long countGroup(List<Long> moduleIds) {
        // A null list counts 0, and an empty list reaches IN (NULL), which also counts 0.
        if (moduleIds == null) {
            return 0L;
        }
        return count("SELECT COUNT(*) FROM FeedItem WHERE IsRead = 0 AND IsDeleted = 0 AND FeedId IN"
                + " (SELECT FeedId FROM Feed WHERE ModuleId IN (" + placeholders(moduleIds.size()) + "))", strings(moduleIds));
    }

    private long count(String sql, String[] args) {
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            // COUNT(*) always yields one row; the moveToFirst check only guards an empty cursor.
            return c.moveToFirst() ? c.getLong(0) : 0L;
        }
    }

    /**
     * Returns the number of rows updated, which is 0 or 1 for one id; deleteFeedItems adds these
     * up.
     */
    private int updateFeedItem(Long feedItemId, String column, Integer value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        return getWritableDatabase().update("FeedItem", values, "FeedItemId = ?", new String[]{String.valueOf(feedItemId)});
    }

    /** An article list: not deleted, unread only when read ones are hidden, sorted by the settings. */
    private List<FeedItem> queryFeedItemList(String where, String[] args, long limit, long offset) {
        // With hide-read on, a module list's condition becomes, for example, IsDeleted = 0 AND
        // IsRead = 0 AND FeedId IN (...).
        String filter = "IsDeleted = 0" + (context.settings.isHideRead() ? " AND IsRead = 0" : "");
        return queryFeedItems(filter + " AND " + where, args, sortOrder(), limit, offset);
    }

    private String sortOrder() {
        // A setting of 1 means oldest first; any other value gives newest first.
        return context.settings.getArticleSortOrder() == 1 ? "PubDate ASC" : "PubDate DESC";
    }

    private List<FeedItem> queryFeedItems(String where, String[] args, String orderBy, long limit, long offset) {
        List<FeedItem> items = new ArrayList<>();
        // FeedItemId DESC breaks ties between equal PubDates so that pages do not overlap, and a
        // null orderBy adds no ORDER BY. limit and offset are written into the text, so limit 20
        // with offset 40 returns the third page of 20.
        String sql = "SELECT * FROM FeedItem WHERE " + where
                + (orderBy != null ? " ORDER BY " + orderBy + ", FeedItemId DESC" : "")
                + " LIMIT " + limit + " OFFSET " + offset;
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                FeedItem item = new FeedItem();
                item.setFeedItemId(c.getLong(c.getColumnIndexOrThrow("FeedItemId")));
                // Only the feed's id is filled in; the other Feed fields stay unset.
                Feed feed = new Feed();
                feed.setFeedId(c.getLong(c.getColumnIndexOrThrow("FeedId")));
                item.setFeed(feed);
                item.setGuid(string(c, "Guid"));
                item.setTitle(string(c, "Title"));
                item.setLink(string(c, "Link"));
                item.setSnippet(string(c, "Snippet"));
                int pubDate = c.getColumnIndexOrThrow("PubDate");
                // A NULL PubDate stays null rather than becoming the epoch.
                item.setPubDate(c.isNull(pubDate) ? null : new Date(c.getLong(pubDate)));
                item.setIsRead(bool(c, "IsRead"));
                item.setIsStar(bool(c, "IsStar"));
                item.setIsDeleted(bool(c, "IsDeleted"));
                item.setEnclosureLink(string(c, "EnclosureLink"));
                item.setEnclosureType(string(c, "EnclosureType"));
                item.setEnclosureDuration(integer(c, "EnclosureDuration"));
                item.setEnclosureCurrentPosition(integer(c, "EnclosureCurrentPosition"));
                item.setThumbnail(string(c, "Thumbnail"));
                item.setThumbnail1(string(c, "Thumbnail1"));
                item.setThumbnail2(string(c, "Thumbnail2"));
                item.setThumbnailMD5(string(c, "ThumbnailMD5"));
                String status = string(c, "ArticleStatus");
                // A NULL status maps to None; any other text must be an ArticleStatusEnum name, or
                // valueOf throws.
                item.setArticleStatus(status == null ? FeedItem.ArticleStatusEnum.None : FeedItem.ArticleStatusEnum.valueOf(status));
                items.add(item);
            }
        }
        return items;
    }

    // ---- Cursor and argument helpers

    private static String string(Cursor c, String column) {
        // getString returns null for a NULL cell.
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    private static boolean bool(Cursor c, String column) {
        // getInt reads NULL as 0, so a NULL flag becomes false.
        return c.getInt(c.getColumnIndexOrThrow(column)) != 0;
    }

    private static Integer integer(Cursor c, String column) {
        int index = c.getColumnIndexOrThrow(column);
        // Unlike getInt, this keeps NULL distinct from 0.
        return c.isNull(index) ? null : c.getInt(index);
    }

    private static String placeholders(int count) {
        // Zero ids give the literal NULL because IN () is a syntax error in SQLite, while IN
        // (NULL) is valid and matches no row; three ids give ?,?,?.
        return count == 0 ? "NULL" : TextUtils.join(",", Collections.nCopies(count, "?"));
    }

    private static String[] strings(List<Long> ids) {
        // The arguments line up one to one with the placeholders, and each id is passed as its
        // decimal string.
        String[] args = new String[ids.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = String.valueOf(ids.get(i));
        }
        return args;
    }
}
