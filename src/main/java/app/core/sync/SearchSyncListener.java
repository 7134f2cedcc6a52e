package app.core.sync;

import android.content.Intent;

/** A screen that reloads when a sync ends (the sync broadcast, appContext.syncAction). */
public interface SearchSyncListener {
    void onSyncIntent(Intent intent);
}
