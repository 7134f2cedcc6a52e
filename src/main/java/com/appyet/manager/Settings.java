/*
 * Reads and writes the app's preferences, each kept under a fixed key in one private
 * SharedPreferences file. Every getter reads the store anew and supplies its own default, and
 * every setter writes through apply(), so no value is cached in this object. The forum base URL is
 * the only value with a second source: when no override is stored, it is looked up in the
 * application's data and module managers. Forum user names and passwords are kept once per module,
 * under keys that end in the module id.
 */
package com.appyet.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.appyet.metadata.MetadataModule;

import app.core.data.forum.ForumState;
import app.feed.config.ThumbnailSettings;

/** The app's settings, kept in the SharedPreferences "settings". */
public class Settings {
    /**
     * The single store behind every getter and setter; reading it on each call is what lets
     * reload() do nothing.
     */
    private final SharedPreferences prefs;
    /**
     * Kept only so getForumBaseUrl can reach the application context and its managers.
     */
    private final Context context;

    public Settings(Context context) {
        this.context = context;
        // MODE_PRIVATE makes the file readable by this app only, and within one process the
        // platform hands back the same instance for the same name, so separate Settings objects
        // see each other's writes.
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public boolean isDarkTheme() {
        return prefs.getBoolean("DarkTheme", false);
    }

    public void setDarkTheme(boolean dark) {
        // apply() updates the in-memory values at once and writes to disk later, so a getter
        // called right after a setter already sees the new value.
        prefs.edit().putBoolean("DarkTheme", dark).apply();
    }

    /** The feed host that relative feed links of the metadata resolve against. */
    public String getFeedHostUrl() {
        // This default holds until setFeedHostUrl stores a value.
        return prefs.getString("FeedHostUrl", "http://127.0.0.1:8080");
    }

    public void setFeedHostUrl(String url) {
        prefs.edit().putString("FeedHostUrl", url).apply();
    }

    /** Values are read from the preferences on every call: nothing is held to re-read. */
    public void reload() {
    }

    /** True once the first start has imported the metadata. */
    public boolean isReady() {
        return prefs.getBoolean("IsReady", false);
    }

    public void setReady(boolean ready) {
        prefs.edit().putBoolean("IsReady", ready).apply();
    }

    /** 0 newest first, 1 oldest first. */
    public int getArticleSortOrder() {
        // The int is not range-checked, so any value stored by the setter comes back unchanged.
        return prefs.getInt("ArticleSortOrder", 0);
    }

    public void setArticleSortOrder(int sortOrder) {
        prefs.edit().putInt("ArticleSortOrder", sortOrder).apply();
    }

    public String getDefaultLayout() {
        return prefs.getString("DefaultLayout", "LIST");
    }

    public void setDefaultLayout(String layout) {
        prefs.edit().putString("DefaultLayout", layout).apply();
    }

    public boolean isHideRead() {
        return prefs.getBoolean("HideRead", false);
    }

    public void setHideRead(boolean hideRead) {
        prefs.edit().putBoolean("HideRead", hideRead).apply();
    }

    public boolean isConfirmMarkAllRead() {
        // Unlike the other flags, this one defaults to true.
        return prefs.getBoolean("ConfirmMarkAllRead", true);
    }

    public boolean isMarkUnreadOnStar() {
        return prefs.getBoolean("MarkUnreadOnStar", false);
    }

    /** Home modules: 0 default order, 1 unread on top. */
    public int getSortBy() {
        return prefs.getInt("SortBy", 0);
    }

    public void setSortBy(int sortBy) {
        prefs.edit().putInt("SortBy", sortBy).apply();
    }

    /** Module icons: 0 square, 1 circle. */
    public int getIconShape() {
        return prefs.getInt("IconShape", 0);
    }

    public void setIconShape(int shape) {
        prefs.edit().putInt("IconShape", shape).apply();
    }

    public ThumbnailSettings.LayoutStyle getLayoutStyle() {
        // valueOf throws IllegalArgumentException if the stored string names no LayoutStyle
        // constant; while nothing is stored, the name of ClassicRich is used.
        return ThumbnailSettings.LayoutStyle.valueOf(prefs.getString("LayoutStyle", ThumbnailSettings.LayoutStyle.ClassicRich.name()));
    }

    /** Local media: 0 list, 1 card. */
    public int getLayoutMode() {
        return prefs.getInt("LayoutMode", 0);
    }

    public void setLayoutMode(int mode) {
        prefs.edit().putInt("LayoutMode", mode).apply();
    }

    public Long getLastModuleId() {
        // A long preference cannot hold null, so -1 stands for "none": after setLastModuleId(null)
        // stores -1, this returns null. A real module id of -1 would also read back as null.
        long moduleId = prefs.getLong("LastModuleId", -1L);
        return moduleId == -1L ? null : moduleId;
    }

    public void setLastModuleId(Long moduleId) {
        // Null is written as -1, so the key stays present instead of being removed.
        prefs.edit().putLong("LastModuleId", moduleId == null ? -1L : moduleId).apply();
    }

    /** Downloads: 0 name, 1 date, 2 size. */
    public int getFileSortOrder() {
        return prefs.getInt("FileSortOrder", 0);
    }

    public void setFileSortOrder(int sortOrder) {
        prefs.edit().putInt("FileSortOrder", sortOrder).apply();
    }

    public String getFeedlyBaseUrl() {
        return prefs.getString("FeedlyBaseUrl", "http://cloud.feedly.com");
    }

    public void setFeedlyBaseUrl(String url) {
        prefs.edit().putString("FeedlyBaseUrl", url).apply();
    }

    public String getITunesBaseUrl() {
        return prefs.getString("ITunesBaseUrl", "https://itunes.apple.com");
    }

    public void setITunesBaseUrl(String url) {
        prefs.edit().putString("ITunesBaseUrl", url).apply();
    }

    /** The forum server of a Forum module: the setting when one is set, else the module's Url in the metadata. */
    public String getForumBaseUrl(long moduleId) {
        // One key serves every module, so a stored override wins whatever moduleId is passed.
        String url = prefs.getString("ForumBaseUrl", null);
        if (url != null) {
            return url;
        }
        // The cast requires the application object to be an ApplicationContext.
        ApplicationContext appContext = (ApplicationContext) context.getApplicationContext();
        Module module = appContext.dataManager.getModule(moduleId);
        // The stored Module is found by id, and its metadata entry is then found by the module's
        // Guid; a miss at either step yields null.
        MetadataModule metadataModule = module != null ? appContext.moduleManager.getModuleByGuid(module.getGuid()) : null;
        return metadataModule != null ? metadataModule.Url : null;
    }

    public void setForumBaseUrl(String url) {
        prefs.edit().putString("ForumBaseUrl", url).apply();
    }

    /** The account stored for a forum module; null when none. */
    public String getForumUserName(ForumState state) {
        // Keys are per module: for moduleId 7 the key is "ForumUserName_7".
        return prefs.getString("ForumUserName_" + state.moduleId, null);
    }

    /** null forgets it. */
    public void setForumUserName(ForumState state, String userName) {
        prefs.edit().putString("ForumUserName_" + state.moduleId, userName).apply();
    }

    public String getForumPassword(ForumState state) {
        return prefs.getString("ForumPassword_" + state.moduleId, null);
    }

    public void setForumPassword(ForumState state, String password) {
        // The password uses a key separate from the user name, built the same way, so each can be
        // set or cleared on its own.
        prefs.edit().putString("ForumPassword_" + state.moduleId, password).apply();
    }
}
