/*
 * Looks modules up by scanning the metadata lists in order and returning the first match or null.
 * It also writes per-module layout choices to the Module table through the data manager's writable
 * database.
 */
package com.appyet.manager;

import android.content.ContentValues;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleWeb;

/** Lookups in the metadata's modules, and the stored layout of modules. */
public class ModuleManager {
    private final ApplicationContext context;

    public ModuleManager(ApplicationContext context) {
        this.context = context;
    }

    public MetadataModule getModuleByGuid(String guid) {
        for (MetadataModule module : context.metadata.MetadataModules) {
            // A null guid matches no module and gives null.
            if (module.Guid.equals(guid)) {
                return module;
            }
        }
        return null;
    }

    public MetadataModule getModuleByName(String name) {
        for (MetadataModule module : context.metadata.MetadataModules) {
            if (module.Name.equals(name)) {
                return module;
            }
        }
        return null;
    }

    /** The page of the Web module with this guid. */
    public MetadataModuleWeb getModuleWeb(String guid) {
        // Works in two steps: guid to metadata module, then the first web entry whose ModuleId
        // equals that module's Id.
        MetadataModule module = getModuleByGuid(guid);
        if (module != null) {
            for (MetadataModuleWeb web : context.metadata.MetadataModuleWebs) {
                if (web.ModuleId == module.Id) {
                    return web;
                }
            }
        }
        return null;
    }

    public boolean isExploreAvailable() {
        for (MetadataModule module : context.metadata.MetadataModules) {
            // The constant comes first, so a module with no Type is skipped rather than failing.
            if ("Explore".equals(module.Type)) {
                return true;
            }
        }
        return false;
    }

    public int getSearchMode() {
        return context.metadata.MetadataSetting.SearchMode;
    }

    public void setModuleLayout(Long moduleId, String layout) {
        ContentValues values = new ContentValues();
        values.put("Layout", layout);
        // The id is passed as text in the where argument; a null id becomes "null", which matches
        // no numeric id, so no row is updated.
        context.dataManager.getWritableDatabase().update("Module", values, "ModuleId = ?", new String[]{String.valueOf(moduleId)});
    }

    /** Every module falls back to the default layout of the settings. */
    public void resetModuleLayouts() {
        ContentValues values = new ContentValues();
        values.putNull("Layout");
        // A null where clause updates every row, setting Layout to SQL NULL.
        context.dataManager.getWritableDatabase().update("Module", values, null, null);
    }
}
